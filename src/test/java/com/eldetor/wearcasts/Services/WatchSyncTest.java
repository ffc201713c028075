/*
 * Robolectric tests that drive the watch's podcast and artwork syncs end to end against a local
 * HTTP server serving RSS files written into a temporary directory. Each test seeds the shared
 * database and preferences, triggers a sync through WorkManager's test driver, a phone data item
 * or a settings click, and then fakes network arrival or lets a timeout pass by advancing the main
 * looper. Results are read back from database rows, preferences, posted notifications, started
 * activities and the data maps the watch sends to the phone. setUp must run first, since it clears
 * the state that the helpers and assertions depend on.
 */
package com.eldetor.wearcasts.Services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Settings.SettingsUpdatesActivity;
import com.eldetor.wearcastslibrary.Feed;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.eldetor.wearcasts.Activities.DownloadActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.util.AppFiles;
import data.PodcastQueries;
import database.DatabaseHelper;
import o8.WorkCanceller;
import q8.Episode;
import q8.Prefs;
import stubs.LocalServer;

/** The watch's podcast sync (SyncWorker, NetworkWaitTimer, PeriodicSyncTask, NetworkSyncTask) and artwork sync (SyncArt, SyncTimeoutTimer). */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the data listener registered in setUp with every "/watch_" data map, in the order
     * they arrive.
     */
    private final List<DataMap> sentToPhone = new ArrayList<>();
    private Path dir;
    private LocalServer server;

    /**
     * Writes an RSS file named name into the served directory and returns its server URL. Each
     * episode becomes an item whose enclosure URL puts underscores in place of spaces, so "Frost
     * care" becomes "Frost_care.mp3". The channel image points at the same name with ".xml"
     * swapped for ".png", and the channel description repeats the title.
     */
    private String feed(String name, String title, String... episodes) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String episode : episodes)
            items.append("<item><title>").append(episode).append("</title><description>About ").append(episode)
                    .append("</description><pubDate>Mon, 16 Jun 2025 08:00:00 GMT</pubDate><enclosure url=\"http://localhost:8765/")
                    .append(episode.replace(' ', '_')).append(".mp3\" type=\"audio/mpeg\"/></item>");
        Files.writeString(dir.resolve(name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><link>http://localhost:8765/</link><description>" + title + "</description><image><url>"
                + server.url(name.replace(".xml", ".png")) + "</url></image>" + items + "</channel></rss>");
        return server.url(name);
    }

    /** A subscription in the watch's database (PodcastQueries, as ImportService stores the phone's); gives its id. */
    private int podcast(String title, String rss, String thumbnail) {
        Episode podcast = new Episode();
        Feed feed = new Feed();
        feed.setTitle(title);
        feed.setRssUrl(rss);
        feed.setThumbnailUrl(thumbnail);
        podcast.setChannel(feed);
        PodcastQueries.insertPodcasts(context, List.of(podcast));
        for (Episode p : PodcastQueries.getPodcasts(context)) if (title.equals(p.getChannel().getTitle())) return p.getPodcastId();
        throw new AssertionError(title);
    }

    /**
     * Writes an episode row straight through DatabaseHelper so a test can preset its download
     * status; returns the id that insert gives back.
     */
    private long episode(int podcastId, String title, String mediaUrl, int downloadStatus) {
        ContentValues values = new ContentValues();
        values.put("pid", podcastId);
        values.put("title", title);
        values.put("mediaurl", mediaUrl);
        values.put("download_status", downloadStatus);
        return DatabaseHelper.getInstance(context).insert(values);
    }

    /**
     * Runs raw SQL and flattens each row into column values joined by "|", so one row of title and
     * new reads as "Seeds|1". A null column becomes the text "null" through StringBuilder.append.
     */
    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * idRes is an integer resource holding the notification id, not the id itself, so it is
     * resolved before the shadow lookup.
     */
    private Notification posted(int idRes) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(context.getResources().getInteger(idRes));
    }

    /**
     * Returns the last recorded map that contains key, or null if none does, so later messages
     * override earlier ones with the same key.
     */
    private DataMap sent(String key) {
        DataMap found = null;
        for (DataMap map : sentToPhone) if (map.containsKey(key)) found = map;
        return found;
    }

    /** The network the worker waits for comes up: each callback registered for it is told. */
    private void networkAvailable() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Iterates over a copy because a callback may unregister itself inside onAvailable, which
        // would otherwise change the list during the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            callback.onAvailable(cm.getActiveNetwork());
    }

    /** What the phone sends the watch ("/phone_N"), read by ImportService. */
    private void fromPhone(Consumer<DataMap> fill) {
        PutDataMapRequest request = PutDataMapRequest.create("/phone_1");
        fill.accept(request.getDataMap());
        Wearable.getDataClient(context).putDataItem(request.asPutDataRequest());
        // Data listeners are delivered on the main looper, so idling it lets ImportService and the
        // test's own listener see the item before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
     * posted callbacks run, and fails with "timed out" if done is still false.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        // Without this grant the notifications that posted() reads would not be recorded.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Preferences and the DatabaseHelper singleton outlive a single test, so both are emptied
        // before each test to keep earlier rows and flags from leaking in.
        Prefs.getPreferences(context).edit().clear().commit();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        for (String table : new String[]{"tbl_podcasts", "tbl_podcast_episodes", "tbl_playlists", "tbl_playlists_xref"})
            db.delete(table, null, null);
        // A SynchronousExecutor runs enqueued work inline, so only constraints and initial delays,
        // set through the test driver, hold work back.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Only paths starting with "/watch_" are kept, so the test's own "/phone_1" items never
        // appear in sentToPhone.
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            if (e.getDataItem().getUri().getPath().startsWith("/watch_")) sentToPhone.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
        dir = Files.createTempDirectory("feeds");
        server = new LocalServer(dir, 0); // the feed and artwork URLs are in the rows the test stores, so any free port
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void periodicSyncStoresNewEpisodesNotifiesAndQueuesDownloads() throws Exception {
        int garden = podcast("Garden Hour", feed("garden.xml", "Garden Hour", "Frost care", "Seeds", "Stored"), null);
        episode(garden, "Stored", "http://localhost:8765/Stored.mp3", 0);
        // Status 16 marks a failed download; the sync is expected to reset it to 0.
        long failed = episode(garden, "Broken", "http://localhost:8765/Broken.mp3", 16);
        Prefs.put(context, "pref_" + garden + "_auto_download", true);

        // the periodic schedule the update settings set, run by WorkManager's test driver
        WorkCanceller.schedulePodcastSync(context);
        // The unique work must exist after scheduling, so get(0) fails loudly if
        // schedulePodcastSync did not enqueue "sync_podcasts".
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("sync_podcasts").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());
        runUntil(() -> sent("_new_episodes_notification") != null);

        // ORDER BY title = 'Broken' puts the Broken row last, since the comparison is 0 for the
        // others and 1 for it, and then sorts by id. "Stored" was already stored, so only "Frost
        // care" and "Seeds" are new and flagged 1.
        assertEquals(List.of("Stored|0", "Frost care|1", "Seeds|1", "Broken|0"),
                rows("SELECT title, new FROM tbl_podcast_episodes ORDER BY title = 'Broken', id"));
        DataMap told = sent("_new_episodes_notification");
        assertTrue(told.getBoolean("new_episodes"));
        // The titles come back in the reverse of their feed order, and the count is 2 because
        // "Stored" was already in the database.
        assertEquals(List.of("Seeds", "Frost care"), told.getStringArrayList("new_episodes_titles"));
        assertEquals(2, told.getInt("new_episodes_count"));
        assertFalse(told.getBoolean("download_to_watch"));
        assertEquals(2, Prefs.getInt(context, "new_episode_count"));
        assertNotNull(Prefs.getString(context, "last_podcast_sync_date"));
        assertEquals("2 new episodes", String.valueOf(posted(R.integer.new_episodes_watch_notification_id).extras.getCharSequence(Notification.EXTRA_TITLE)));

        // the failed download was cleared (PeriodicSyncTask); once the network is there the new episodes download
        runUntil(() -> rows("SELECT download_status FROM tbl_podcast_episodes WHERE id = " + failed).equals(List.of("0")));
        networkAvailable();
        // Downloads wait for networkAvailable(); status 1 is expected only on the two new
        // episodes.
        runUntil(() -> rows("SELECT title FROM tbl_podcast_episodes WHERE download_status = 1 ORDER BY id").equals(List.of("Frost care", "Seeds")));
    }
    @Test
    public void phoneUpdateWithoutNetworkHandsTheDownloadsToDownloadActivity() throws Exception {
        int garden = podcast("Garden Hour", feed("garden.xml", "Garden Hour", "Frost care", "Seeds"), null);
        episode(garden, "Stored", "http://localhost:8765/Stored.mp3", 0);
        Prefs.put(context, "pref_" + garden + "_auto_download", true);

        // the phone asks the watch to update its podcasts; ImportService gets a network and queues the sync
        fromPhone(map -> map.putBoolean("_updatepodcasts", true));
        networkAvailable();
        runUntil(() -> sent("_new_episodes_notification") != null);
        assertTrue(sent("_new_episodes_notification").getBoolean("new_episodes"));
        // The progress message carries the podcast's title.
        assertEquals("Updating Garden Hour", sent("_message").getString("message"));
        assertTrue(Prefs.getBoolean(context, "refresh_vp"));

        // no network comes for the downloads: when the wait times out DownloadActivity gets the episodes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), started.getComponent().getClassName());
        List<String> titles = new ArrayList<>();
        for (Episode e : (List<Episode>) started.getSerializableExtra("episodes")) titles.add(e.getTitle());
        assertEquals(List.of("Frost care", "Seeds"), titles);
        // After the timeout the network callback has been unregistered, leaving none behind.
        assertTrue(shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }
    @Test
    public void artSyncFromTheUpdateSettingsFetchesArtworkAfterTheNetworkWait() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        Files.write(dir.resolve("garden.png"), png);
        int garden = podcast("Garden Hour", feed("garden.xml", "Garden Hour", "Frost care"), server.url("garden.png"));
        // Path where the artwork for this podcast id is expected to land; it is compared later
        // against the served bytes.
        File art = new File(AppFiles.getLogoPath(context, garden, 0));

        // "sync artwork" in the update settings queues SyncArt, which waits for a network
        SettingsUpdatesActivity activity = Robolectric.buildActivity(SettingsUpdatesActivity.class).setup().get();
        activity.findViewById(R.id.settings_updates_sync_art_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No "_delete_thumbs" before the wait ends shows that the sync is still waiting for a
        // network.
        assertNull(sent("_delete_thumbs"));

        // none comes within the wait, but the watch is connected: the sync runs anyway
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(sent("_delete_thumbs").getBoolean("_delete_thumbs"));
        // Waits until the date is stored and the file has the served length, so the byte
        // comparison below does not read a partial file.
        runUntil(() -> Prefs.getString(context, "last_thumbnail_sync_date") != null && art.length() == png.length);
        assertArrayEquals(png, Files.readAllBytes(art.toPath()));
        // The finished notification is expected only after three more seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(context.getString(R.string.alert_sync_art_finished),
                String.valueOf(posted(R.integer.sync_art_notification).extras.getCharSequence(Notification.EXTRA_TITLE)));
        // after the artwork the podcasts' details are read again from their feeds (OpmlImportTask)
        runUntil(() -> "Garden Hour".equals(PodcastQueries.getPodcast(context, garden).getChannel().getDescription()));
    }
    @Test
    public void podcastRefreshFromThePhoneReportsKeywordMatches() throws Exception {
        int garden = podcast("Garden Hour", feed("garden.xml", "Garden Hour", "Frost care", "Seeds"), null);
        episode(garden, "Stored", "http://localhost:8765/Stored.mp3", 0);
        Prefs.put(context, "pref_keywords_enable", true);
        Prefs.put(context, "pref_keywords", "frost");
        // Starts the keyword count at 2 so the assertions show it is incremented, not replaced.
        Prefs.put(context, "new_keywords_count", 2);

        // the phone asks for the podcast's episodes to be updated; once a network is there the podcast is synced
        fromPhone(map -> {
            map.putBoolean("_getsubscriptionepisodes", true);
            map.putBoolean("update_episodes", true);
            map.putInt("podcastid", garden);
        });
        networkAvailable();
        // Only a network has to arrive for the sync to run and report through "_message".
        runUntil(() -> sent("_message") != null);

        assertEquals("2 new episodes", sent("_message").getString("message"));
        // One new episode, "Frost care", matches "frost" despite the capital letter, so the count
        // goes from 2 to 3.
        assertEquals(3, sent("_keywords_alert").getInt("new_keywords_count"));
        assertEquals(3, Prefs.getInt(context, "new_keywords_count"));
        assertEquals("3 new episodes match your keywords",
                String.valueOf(posted(R.integer.podcasts_keyword).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // An update of one podcast reports through "_message" and the keyword alert, not through
        // the new-episodes notification.
        assertNull(sent("_new_episodes_notification"));
    }
    @Test
    public void nothingNewIsReportedAndTheArtSyncStopsOffline() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        Files.write(dir.resolve("garden.png"), png);
        // The feed lists only "Stored", which is already stored, so the sync finds nothing new.
        int garden = podcast("Garden Hour", feed("garden.xml", "Garden Hour", "Stored"), server.url("garden.png"));
        episode(garden, "Stored", "http://localhost:8765/Stored.mp3", 0);
        Prefs.put(context, "pref_" + garden + "_auto_download", true);

        // a phone update that finds nothing new tells the phone so, and waits for no network
        fromPhone(map -> map.putBoolean("_updatepodcasts", true));
        networkAvailable();
        runUntil(() -> sent("_new_episodes_notification") != null);
        assertFalse(sent("_new_episodes_notification").getBoolean("new_episodes"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No new episodes", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // With nothing new, no network callback is left waiting for downloads.
        assertTrue(shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());

        // offline, the artwork sync gives up when its wait times out
        shadowOf(context.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        Robolectric.buildActivity(SettingsUpdatesActivity.class).setup().get().findViewById(R.id.settings_updates_sync_art_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Real time lets any background work started by the timeout finish before the looper is
        // drained and the absence of effects is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sent("_delete_thumbs"));
        assertNull(Prefs.getString(context, "last_thumbnail_sync_date"));
        assertFalse(new File(AppFiles.getLogoPath(context, garden, 0)).exists());
        // Giving up must not start an activity either.
        assertNull(shadowOf(context).getNextStartedActivity());
    }
    @Test
    public void opmlImportFetchesTheEpisodesThenTheArtwork() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 4, 5};
        Files.write(dir.resolve("garden.png"), png);
        // OPML with a single rss outline nested under a folder outline whose xmlUrl is the served
        // feed.
        String opml = "<?xml version=\"1.0\"?><opml version=\"1.0\"><body><outline text=\"Feeds\"><outline text=\"Garden Hour\" type=\"rss\" xmlUrl=\""
                + feed("garden.xml", "Garden Hour", "Frost care", "Seeds") + "\"/></outline></body></opml>";

        // the phone sends an OPML file: ImportService adds its podcasts and queues SyncWorker, then SyncArt
        fromPhone(map -> {
            map.putBoolean("_opmlimport", true);
            map.putAsset("opml", Asset.createFromBytes(opml.getBytes(StandardCharsets.UTF_8)));
        });
        // "complete" marks the end of the import, after the episodes have been stored.
        runUntil(() -> sent("complete") != null);
        assertEquals("Garden Hour", sent("podcast_title_episodes").getString("podcast_title_episodes"));
        // After the import only the first episode is flagged new; "Seeds" is stored with new = 0.
        assertEquals(List.of("Frost care|1", "Seeds|0"), rows("SELECT title, new FROM tbl_podcast_episodes ORDER BY id"));
        assertTrue(Prefs.getBoolean(context, "refresh_vp"));

        // the podcast's details are read from its feed; the artwork comes once the network does, without a new thumbnail sync
        int garden = PodcastQueries.getPodcasts(context).get(0).getPodcastId();
        // The thumbnail URL is null until the details have been read from the feed's image
        // element.
        runUntil(() -> PodcastQueries.getPodcast(context, garden).getChannel().getThumbnailUrl() != null);
        File art = new File(AppFiles.getLogoPath(context, garden, 0));
        // The artwork is not fetched before a network arrives.
        assertFalse(art.exists());
        networkAvailable();
        runUntil(() -> art.length() == png.length);
        assertArrayEquals(png, Files.readAllBytes(art.toPath()));
        // The artwork arrives without a "_delete_thumbs" message, so no full thumbnail sync took
        // place.
        assertNull(sent("_delete_thumbs"));
    }
}
