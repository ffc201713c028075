/*
 * Runs the watchlist refresh and the keyword searches against RSS feeds written to a temp folder
 * and served by LocalServer, then checks the database rows, notifications, preferences and data
 * items that result. The phone's import service is disabled, and a data listener gathers items
 * under /phone_ paths into sentToWatch so the test can read what would reach the watch. feed
 * writes a feed file and returns its served URL, podcast seeds the watchlist table, and rows,
 * posted and sent read the outcome back. Workers run either through WorkManager's test driver or
 * directly via doWork.
 */
package com.eldetor.wearcasts.Services;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.database.DatabaseHelper;
import app.download.DownloadHelper;
import app.media.util.AppFiles;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import podcast.tasks.KeywordSearchTask;
import stubs.LocalServer;

/** The watchlist refresh (SyncWatchlist) and the keyword searches (SyncWatchlist, ExternalKeywords, KeywordSearchTask). */
@RunWith(RobolectricTestRunner.class)
public class WatchlistAndKeywordsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener from setUp in arrival order; sent() searches it.
     */
    private final List<DataMap> sentToWatch = new ArrayList<>();
    private Path dir;
    private LocalServer server;

    static String item(String title, String description, String date) {
        // Each item gets a fixed 10:00 duration and an mp3 enclosure named after the title, with
        // spaces turned into underscores. So "Frost care" gives Frost_care.mp3, the media URL the
        // sync test expects.
        return "<item><title>" + title + "</title><description>" + description + "</description><pubDate>" + date + "</pubDate>"
                + "<itunes:duration>10:00</itunes:duration><enclosure url=\"http://localhost:8765/" + title.replace(' ', '_') + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    private String feed(String name, String title, String... items) throws Exception {
        // Titles and items go into the XML unescaped, so they must already be valid XML text.
        Files.writeString(dir.resolve(name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>" + title + "</title><link>http://localhost:8765/" + name + ".html</link><description>About " + title + "</description>"
                + String.join("", items) + "</channel></rss>");
        // The returned URL is the value stored as the podcast's url.
        return server.url(name);
    }

    /** A watchlist podcast in the phone's database, with its stored latest episode's date when given. */
    private long podcast(String title, String url, String storedPubDate) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        long id = DatabaseHelper.open(context).getDatabase().insert("tbl_podcasts", null, values);
        // The extra row is titled "stored" and acts as the podcast's latest known episode, with a
        // pubDate in "yyyy-MM-dd HH:mm:ss" form; null leaves the podcast with no episode.
        if (storedPubDate != null) {
            values = new ContentValues();
            values.put("pid", id);
            values.put("title", "stored");
            values.put("pubDate", storedPubDate);
            DatabaseHelper.open(context).getDatabase().insert("tbl_podcast_episodes", null, values);
        }
        return id;
    }

    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DatabaseHelper.open(context).getDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Columns are joined with "|", and a SQL NULL prints as "null"; a title with its
                // new flag reads as "Frost care|1".
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private Notification posted(int idRes) {
        // Returns null when nothing with that id was posted, which the tests assert for notices
        // that must not appear.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(context.getResources().getInteger(idRes));
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private DataMap sent(String key) {
        DataMap found = null;
        // Returns the last collected map holding the key, so a later send wins; null when none
        // arrived.
        for (DataMap map : sentToWatch) if (map.containsKey(key)) found = map;
        return found;
    }

    private void keywordSettings(String keywords) {
        // Sets premium, the keyword list, target playlist 5 and the enable switch; other keyword
        // options keep whatever the test set before.
        PrefsHelper.putValue(context, "premium", true);
        PrefsHelper.putValue(context, "pref_keywords", keywords);
        PrefsHelper.putValue(context, "pref_keywords_playlist_id", 5);
        PrefsHelper.putValue(context, "pref_keywords_enable", true);
    }

    @Before
    public void setUp() throws Exception {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ImportService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0); // this test plays the watch
        // UTC keeps the clock time of a GMT pubDate when it is stored, so 08:00:00 GMT reads back
        // as 08:00:00.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PrefsHelper.getPrefs(context).edit().clear().commit();
        // Clears the three tables the tests read, including stored keyword matches.
        for (String table : new String[]{"tbl_podcasts", "tbl_podcast_episodes", "tbl_keywords_external"}) {
            DatabaseHelper.open(context).getDatabase().delete(table, null, null);
        }
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            if (e.getDataItem().getUri().getPath().startsWith("/phone_")) sentToWatch.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
        // A fresh temp folder for each test, served on the app's port.
        dir = Files.createTempDirectory("feeds");
        server = new LocalServer(dir, LocalServer.APP_PORT);
    }

    @After
    public void tearDown() {
        // Closing the server frees the port for the next test's server.
        server.close();
    }

    @Test
    public void periodicSyncStoresNewEpisodesAndQueuesKeywordMatches() throws Exception {
        // Garden Hour has two items newer than its stored date and one equal to it; Night Sky has
        // two items and nothing stored.
        String garden = feed("garden.xml", "Garden Hour", item("Frost care", "Roses in winter", "Mon, 16 Jun 2025 08:00:00 GMT"),
                item("Seeds", "Sowing", "Mon, 09 Jun 2025 08:00:00 GMT"), item("Stored", "Older", "Mon, 02 Jun 2025 08:00:00 GMT"));
        String sky = feed("sky.xml", "Night Sky", item("Comets", "Tails", "Tue, 10 Jun 2025 20:00:00 GMT"), item("Moon", "Craters", "Tue, 03 Jun 2025 20:00:00 GMT"));
        podcast("Garden Hour", garden, "2025-06-02 08:00:00");
        podcast("Night Sky", sky, null);
        keywordSettings("frost,comet");
        // Turns on keyword matching during the watchlist sync.
        PrefsHelper.putValue(context, "pref_keywords_watchlist", true);

        // the app's periodic schedule, run by WorkManager's test driver
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        DownloadHelper.scheduleWatchlistSync(context);
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("periodic_sync_watchlist").get().get(0);
        // Marking the constraints and the initial delay as met lets the periodic work run now
        // instead of on its schedule.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());
        shadowOf(Looper.getMainLooper()).idle();

        // each podcast's latest episode is stored: updated (and marked new) for Garden Hour, inserted for Night Sky
        assertEquals(List.of("Garden Hour|Frost care|http://localhost:8765/Frost_care.mp3|2025-06-16 08:00:00|1",
                        "Night Sky|Comets|http://localhost:8765/Comets.mp3|2025-06-10 20:00:00|0"),
                rows("SELECT p.title, e.title, e.mediaurl, e.pubDate, e.new FROM tbl_podcasts p JOIN tbl_podcast_episodes e ON e.pid = p.id ORDER BY p.title"));
        // The count is Garden Hour's 2 newer items plus both Night Sky items, since nothing was
        // stored for it: 2 + 2 = 4. Even so, only one row per podcast remains, holding its newest
        // episode.
        assertEquals("4 new episodes in your watchlist", text(posted(R.integer.watchlist_notification_id), Notification.EXTRA_BIG_TEXT));
        // Every watchlist feed URL is saved under watchlist_rss_urls.
        assertEquals(Set.of(garden, sky), context.getSharedPreferences("watchlist", 0).getStringSet("watchlist_rss_urls", null));

        // the keyword matches go to the watch's keyword playlist, with a notification and a running count
        assertEquals(List.of("Frost care", "Comets"), sent("_episodesimport").getStringArrayList("episodes_titles"));
        assertEquals(5, sent("_episodesimport").getInt("playlistid"));
        // The running count equals the two matches.
        assertEquals(2, PrefsHelper.getInt2(context, "watchlist_keywords_count"));
        assertEquals("[2 episodes match your keywords]", String.valueOf(List.of(posted(R.integer.watchlist_keywords_notification_id).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))));
    }

    @Test
    public void externalKeywordSearchSkipsFollowedPodcastsAndNotifies() throws Exception {
        // Each feed tests a different exclusion: the watch will report Garden Hour, Night Sky is
        // in the saved watchlist URLs, and Moon Club is in the watchlist table. Only Orchard Talk
        // should count.
        String garden = feed("garden.xml", "Garden Hour", item("Frost care", "Roses in winter", "Mon, 16 Jun 2025 08:00:00 GMT"));
        String sky = feed("sky.xml", "Night Sky", item("Frost on the moon", "Cold", "Tue, 17 Jun 2025 20:00:00 GMT"));
        // Orchard Talk's four Frost items are listed out of date order, with Frost four the
        // oldest, so keeping the newest three drops it; Apples has no keyword.
        feed("orchard.xml", "Orchard Talk", item("Frost one", "a", "Mon, 16 Jun 2025 08:00:00 GMT"), item("Frost two", "b", "Mon, 09 Jun 2025 08:00:00 GMT"),
                item("Frost four", "d", "Mon, 26 May 2025 08:00:00 GMT"), item("Frost three", "c", "Mon, 02 Jun 2025 08:00:00 GMT"), item("Apples", "e", "Mon, 19 May 2025 08:00:00 GMT"));
        // followed on the phone: one podcast already in the watchlist feed list, one only just added to the watchlist table
        String moon = feed("moon.xml", "Moon Club", item("Frost at night", "Dark", "Wed, 18 Jun 2025 20:00:00 GMT"));
        podcast("Moon Club", moon, null);
        keywordSettings("frost");
        context.getSharedPreferences("watchlist", 0).edit().putStringSet("watchlist_rss_urls", new HashSet<>(List.of(sky))).commit();

        // the worker asks the watch for its subscriptions; the watch answers with its feeds
        ListenableWorker worker = TestListenableWorkerBuilder.from(context, ExternalKeywords.class).build();
        // doWork returns success after sending the request; the search runs only once the watch
        // answers.
        assertEquals(ListenableWorker.Result.success(), ((Worker) worker).doWork());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("_getsubscriptions").getBoolean("_getsubscriptions"));
        // Plays the watch's reply, which lists only Garden Hour's feed.
        SyncServiceTest.fromWatch(context, "_sendsubscriptions", "podcasts_rss_urls", List.of(garden));
        // The keyword notification is the sign that the search has finished.
        SyncServiceTest.runUntil(() -> posted(R.integer.notification_id_keywords) != null);

        // matches from podcasts followed on the watch or the phone's watchlist are left out; the newest three are kept
        assertEquals(List.of("Frost one|Orchard Talk|2025-06-16 08:00:00", "Frost two|Orchard Talk|2025-06-09 08:00:00", "Frost three|Orchard Talk|2025-06-02 08:00:00"),
                rows("SELECT title, podcast_title, pubDate FROM tbl_keywords_external ORDER BY id"));
        assertEquals("3 episodes match your keywords", text(posted(R.integer.notification_id_keywords), Notification.EXTRA_BIG_TEXT));
        assertEquals(List.of("Frost one", "Frost two", "Frost three"), sent("_episodesimport").getStringArrayList("episodes_titles"));
        // iskeyword marks the import as keyword results.
        assertTrue(sent("_episodesimport").getBoolean("iskeyword"));
        assertEquals(5, sent("_episodesimport").getInt("playlistid"));

        // the worker stopped listening once answered
        assertFalse(Wearable.getDataClient(context).removeListener((ExternalKeywords) worker).getResult());
    }

    @Test
    public void manualAndImportRunsReportProgressAndDoNotMarkImportsNew() throws Exception {
        // The feed has one item newer than the stored date and one equal to it.
        String garden = feed("garden.xml", "Garden Hour", item("Frost care", "Roses", "Mon, 16 Jun 2025 08:00:00 GMT"), item("Stored", "Old", "Mon, 02 Jun 2025 08:00:00 GMT"));
        podcast("Garden Hour", garden, "2025-06-02 08:00:00");
        // logos are downloaded again after 90 days: the temp folder is emptied
        File temp = new File(AppFiles.getTempDirPath(context), "old.png");
        temp.getParentFile().mkdirs();
        Files.writeString(temp.toPath(), "x");
        // 100 days back is past the 90-day limit, so logos are due again. 100L keeps the product
        // in long arithmetic: 100*24*3600*1000 = 8.64e9, which is beyond the int range.
        String longAgo = new Date(System.currentTimeMillis() - 100L * 24 * 3600 * 1000).toString();
        PrefsHelper.putValue(context, "last_logo_update_date", longAgo);

        // manual_update marks a run started by the user, which reports progress.
        Worker manual = TestListenableWorkerBuilder.from(context, SyncWatchlist.class).setInputData(new Data.Builder().putBoolean("manual_update", true).build()).build();
        assertEquals(ListenableWorker.Result.success(), manual.doWork());
        // the progress notification ends as "updated" (same id); no new-episode notice outside periodic runs
        Notification done = posted(R.integer.watchlist_update_notification_id);
        assertEquals("Watchlist updated", text(done, Notification.EXTRA_TITLE));
        // A progress maximum of 0 means the finished notification carries no progress bar.
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(posted(R.integer.watchlist_notification_id));
        // A manual run still marks the stored episode as new.
        assertEquals(List.of("Frost care|1"), rows("SELECT title, new FROM tbl_podcast_episodes"));
        assertFalse(temp.exists());
        // The run rewrites the logo update date.
        assertNotEquals(longAgo, PrefsHelper.getString2(context, "last_logo_update_date"));

        // an import stores the latest episode without marking it new
        DatabaseHelper.open(context).getDatabase().execSQL("UPDATE tbl_podcast_episodes SET pubDate = '2025-06-02 08:00:00'");
        Worker importing = TestListenableWorkerBuilder.from(context, SyncWatchlist.class).setInputData(new Data.Builder().putBoolean("import_watchlist", true).build()).build();
        importing.doWork();
        assertEquals(List.of("Frost care|0"), rows("SELECT title, new FROM tbl_podcast_episodes"));
        assertEquals("Watchlist imported", text(posted(R.integer.watchlist_update_notification_id), Notification.EXTRA_TITLE));
    }

    @Test
    public void itemsWithoutDescriptionEnclosureOrDateDoNotStopTheSync() throws Exception {
        // The second item has no description and no enclosure, and the third has no description
        // and no date; the sync must still finish.
        String garden = feed("garden.xml", "Garden Hour", item("Frost care", "Roses", "Mon, 16 Jun 2025 08:00:00 GMT"),
                "<item><title>Frost notes</title><pubDate>Thu, 12 Jun 2025 08:00:00 GMT</pubDate></item>",
                "<item><title>Seeds</title><enclosure url=\"http://localhost:8765/Seeds.mp3\" type=\"audio/mpeg\"/></item>");
        podcast("Garden Hour", garden, "2025-06-02 08:00:00");
        keywordSettings("frost");
        PrefsHelper.putValue(context, "pref_keywords_watchlist", true);

        Worker manual = TestListenableWorkerBuilder.from(context, SyncWatchlist.class).setInputData(new Data.Builder().putBoolean("manual_update", true).build()).build();
        assertEquals(ListenableWorker.Result.success(), manual.doWork());
        shadowOf(Looper.getMainLooper()).idle();
        // Only Frost care is stored and sent, although Frost notes is newer than the stored date
        // and matches by title.
        assertEquals(List.of("Frost care|1"), rows("SELECT title, new FROM tbl_podcast_episodes"));
        assertEquals(List.of("Frost care"), sent("_episodesimport").getStringArrayList("episodes_titles"));
    }

    @Test
    public void keywordSearchKeepsToItsSettings() throws Exception {
        feed("orchard.xml", "Orchard Talk", item("Frost one", "a", "Mon, 16 Jun 2025 08:00:00 GMT"), item("Frosty morning", "b", "Thu, 12 Jun 2025 08:00:00 GMT"),
                item("Apples", "frost damage", "Sat, 14 Jun 2025 08:00:00 GMT"), item("Frost two", "c", "Mon, 09 Jun 2025 08:00:00 GMT"),
                item("Frost three", "d", "Mon, 02 Jun 2025 08:00:00 GMT"));
        // garden.xml is never written in this test; the list is only what is passed as the
        // subscribed feeds.
        List<String> subscribed = List.of(server.url("garden.xml"));

        // no premium, no search
        keywordSettings("frost");
        PrefsHelper.putValue(context, "premium", false);
        // The task is run directly with call(), without a worker.
        new KeywordSearchTask(context, subscribed).call();
        assertTrue(rows("SELECT id FROM tbl_keywords_external").isEmpty());
        assertNull(posted(R.integer.notification_id_keywords));

        // whole words only ("Frosty" is not "frost"), titles only (a match in the description does not count)
        PrefsHelper.putValue(context, "premium", true);
        // Both options stay on for the rest of this test.
        PrefsHelper.putValue(context, "pref_keywords_whole_worlds", true);
        PrefsHelper.putValue(context, "pref_keywords_titles_only", true);
        // With the notification off, no keyword notification is posted even when there are
        // matches.
        PrefsHelper.putValue(context, "pref_keywords_show_notification", false);
        new KeywordSearchTask(context, subscribed).call();
        // Frosty morning fails the whole-word rule and Apples matches only in its description,
        // which leaves three Frost items.
        assertEquals(List.of("Frost one", "Frost two", "Frost three"), rows("SELECT title FROM tbl_keywords_external ORDER BY id"));
        assertNull(posted(R.integer.notification_id_keywords));

        // a keyword with a single match keeps it
        DatabaseHelper.open(context).getDatabase().delete("tbl_keywords_external", null, null);
        // keywordSettings leaves whole-word and titles-only on, so "apples" must match a word in a
        // title, which only the Apples item does.
        keywordSettings("apples");
        new KeywordSearchTask(context, subscribed).call();
        assertEquals(List.of("Apples"), rows("SELECT title FROM tbl_keywords_external ORDER BY id"));
    }
}
