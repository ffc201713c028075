/*
 * Checks feed, episode and OPML parsing against real HTTP fetches from LocalServer, which serves a
 * temporary directory holding a full podcast feed and a title-less one and is closed after each
 * test. FeedParser turns a URL into a Feed, and EpisodeParser reads episodes from an ItemInfo that
 * carries that Feed through setCallback. OpmlParser works on any InputStream. The tests cover
 * sorting, duration, date and HTML handling, and the fallbacks for a missing title, a missing feed
 * or a stopped server.
 */
package com.eldetor.wearcastslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LocalServer;

/** A feed and an OPML file served by the local server stand-in, read through HttpUtils and the parsers. */
@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {
    private Path dir;
    private LocalServer server;

    static String item(String title, String date, String duration) {
        return "<item><title>" + title + "</title><description>&lt;p&gt;About " + title + "&lt;/p&gt;</description>"
                + "<pubDate>" + date + "</pubDate><itunes:duration>" + duration + "</itunes:duration>"
                + "<enclosure url=\"http://localhost/" + title + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    @Before
    public void serve() throws Exception {
        // Pubdates are normalized in the default time zone, so UTC makes the expected strings
        // match the GMT times in the feed.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        dir = Files.createTempDirectory("feeds");
        // Items are written out of date order (2, 16, then 9 June), and their durations use m:ss,
        // h:mm:ss and plain seconds.
        Files.writeString(dir.resolve("show.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Garden Hour</title><link>http://localhost/garden</link><description>&lt;b&gt;Plants&lt;/b&gt; weekly</description>"
                + "<itunes:image href=\"http://localhost/garden.png\"/>"
                + item("ep1", "Mon, 02 Jun 2025 08:00:00 GMT", "12:30") + item("ep3", "Mon, 16 Jun 2025 08:00:00 GMT", "1:02:03")
                + item("ep2", "Mon, 09 Jun 2025 08:00:00 GMT", "95") + "</channel></rss>");
        // No title element here, for the N/A fallback.
        Files.writeString(dir.resolve("untitled.xml"), "<rss><channel><link>http://localhost/x</link></channel></rss>");
        server = new LocalServer(dir, 0);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void feedAndEpisodesAreFetchedAndParsed() {
        Feed feed = FeedParser.parseFeed(server.url("show.xml"));
        assertEquals("Garden Hour", feed.getTitle());
        // The escaped b tags are decoded and removed, leaving only the text.
        assertEquals("Plants weekly", feed.getDescription());
        assertEquals("http://localhost/garden.png", feed.getImageUrl().toString());
        assertEquals(server.url("show.xml"), feed.getFeedUrl().toString());

        ItemInfo last = new ItemInfo();
        last.setCallback(feed);
        // A load count of 0 reads every item.
        List<ItemInfo> episodes = EpisodeParser.parseEpisodes(last, 0);
        assertEquals(3, episodes.size());
        // newest first, whatever the feed's order
        assertEquals("ep3", episodes.get(0).getTitle());
        assertEquals("ep2", episodes.get(1).getTitle());
        // getImageName holds the pubdate in yyyy-MM-dd HH:mm:ss form.
        assertEquals("2025-06-16 08:00:00", episodes.get(0).getImageName());
        // 1:02:03 is 3600 + 120 + 3 = 3723 s, 95 is plain seconds, and 12:30 is 12 × 60 + 30 = 750
        // s.
        assertEquals(3723000, episodes.get(0).getDuration());
        assertEquals(95000, episodes.get(1).getDuration());
        assertEquals(750000, episodes.get(2).getDuration());
        assertEquals("About ep3", episodes.get(0).getAuthor());
        assertEquals("http://localhost/ep3.mp3", episodes.get(0).getImageUrl().toString());
        // a watchlist episode: no podcast id of its own, stream id
        assertEquals(-5, episodes.get(0).getPages());
        assertEquals(-5, episodes.get(0).getWidth());

        // a load count stops reading after that many items (feed order), then sorts them
        List<ItemInfo> firstTwo = EpisodeParser.parseEpisodes(last, 2);
        assertEquals(2, firstTwo.size());
        assertEquals("ep3", firstTwo.get(0).getTitle());
        assertEquals("ep1", firstTwo.get(1).getTitle());
    }

    @Test
    public void missingTitleAndUnreachableFeedTakeTheFallbacks() {
        assertEquals("N/A", FeedParser.parseFeed(server.url("untitled.xml")).getTitle());
        // The supplied title wins even though show.xml has one of its own.
        assertEquals("My name", FeedParser.parseFeedWithFallbackTitle("My name", server.url("show.xml")).getTitle());

        String gone = server.url("gone.xml");
        // gone.xml is not in the served directory, yet a Feed still comes back with the fallback
        // title and the requested URL.
        Feed missing = FeedParser.parseFeed(gone);
        assertEquals("N/A", missing.getTitle());
        assertEquals(gone, missing.getFeedUrl().toString());
        ItemInfo last = new ItemInfo();
        last.setCallback(missing);
        // A feed that failed to load yields an empty list rather than an exception.
        assertTrue(EpisodeParser.parseEpisodes(last, 0).isEmpty());

        // With the server down the connection itself fails and the same fallback applies; the
        // @After close then runs a second time.
        server.close();
        assertEquals("N/A", FeedParser.parseFeed(gone).getTitle());
    }

    @Test
    public void opmlGivesOneFeedPerOutline() throws Exception {
        // The grouping outline has no xmlUrl and does not become an item of its own.
        String opml = "<?xml version=\"1.0\"?><opml version=\"2.0\"><head><title>subs</title></head><body>"
                + "<outline text=\"feeds\"><outline type=\"rss\" text=\"Garden Hour\" xmlUrl=\"" + server.url("show.xml") + "\"/>"
                + "<outline type=\"rss\" text=\"Night Sky\" xmlUrl=\"http://localhost/sky.xml\"/></outline></body></opml>";
        Files.writeString(dir.resolve("subs.opml"), opml);
        List<ItemInfo> items = OpmlParser.parseOpml(app.media.util.HttpUtils.openStream(server.url("subs.opml")));
        assertEquals(2, items.size());
        // The outline's text attribute becomes the feed title.
        assertEquals("Garden Hour", items.get(0).getCallback().getTitle());
        assertEquals(server.url("show.xml"), items.get(0).getCallback().getFeedUrl().toString());
        // sky.xml is not served, yet its URL is returned as written.
        assertEquals("http://localhost/sky.xml", items.get(1).getCallback().getFeedUrl().toString());

        assertTrue(OpmlParser.parseOpml(new ByteArrayInputStream("<opml version=\"2.0\"><body/></opml>".getBytes(StandardCharsets.UTF_8))).isEmpty());
        // An empty body and a zero-byte stream, which is not even XML, both give an empty list.
        assertTrue(OpmlParser.parseOpml(new ByteArrayInputStream(new byte[0])).isEmpty());
    }
}
