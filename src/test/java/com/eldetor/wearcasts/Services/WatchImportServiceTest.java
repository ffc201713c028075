/*
 * Drives the watch's ImportService the way the phone does. Each test sends a key/value map with
 * DownloadHelper.sendToPhone or another DownloadHelper call, idles the main looper so the data
 * item reaches the service, then checks the watch's database, preferences, started activities or
 * toasts. Replies the watch writes under "/watch_" paths are gathered by the listener added in
 * setUp, and answer picks the newest one holding a key. Work that runs off the main thread, such
 * as feed fetches from the local server, is awaited with runUntil. The database singleton,
 * WorkManager and preferences are reset before each test so one test's rows and settings do not
 * reach the next.
 */
package com.eldetor.wearcasts.Services;

import com.eldetor.wearcasts.Activities.WatchEpisodeTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.download.DownloadHelper;
import app.media.util.AppFiles;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Settings.SettingsLandingActivity;
import com.eldetor.wearcasts.Settings.SettingsPlaylistsSelectActivity;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import data.EpisodeDao;
import data.PlaylistStore;
import database.DatabaseHelper;
import q8.Prefs;
import stubs.LocalServer;
import stubs.MediaSessionRouter;
import stubs.RealtimeAudioTrackShadow;
import utils.PrefKeys;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The watch's ImportService, handed the phone's commands as the phone writes them ("/phone_N" data items through the
 * data-layer stand-in): what it changes in the watch's database and settings, and what it answers on "/watch_N".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouter.SessionShadow.class, MediaSessionRouter.TransportShadow.class,
        MediaSessionRouter.ControllerShadow.class, RealtimeAudioTrackShadow.class})
public class WatchImportServiceTest {
    // Phone-side helpers and the watch's service run in this one process against this same
    // application, so they share one preference store and one database.
    private final Application context = RuntimeEnvironment.getApplication();
    // Filled by the setUp listener in arrival order and cleared only by the upload test, so a
    // later reply always sits after an earlier one and answer can take the last.
    private final List<DataMap> answers = new ArrayList<>();
    // Folder of RSS files written by feed; the server serves it on the app's port so feed URLs
    // resolve locally.
    private Path dir;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Drops the static singleton so getInstance builds a new helper for this test's
        // application; otherwise a helper from an earlier test would keep serving its old
        // database.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // Installs WorkManager's test instance so work the service enqueues, such as
        // "add_podcast", can be queried here.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // commit writes synchronously, so the cleared settings are in place before any item is
        // sent.
        PrefsHelper.getPrefs(context).edit().clear().commit();
        // Granted so code that checks notification permission before posting does not stop early.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        dir = Files.createTempDirectory("feeds");
        server = new LocalServer(dir, LocalServer.APP_PORT);
        // Each changed data item whose path starts with "/watch_" is turned into its DataMap and
        // kept; the phone's own "/phone_N" items fire on the same client and are skipped.
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            if (e.getDataItem().getUri().getPath().startsWith("/watch_")) answers.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
    }

    @After
    public void tearDown() throws InterruptedException {
        // The server goes first so no new request is answered while the remaining work drains.
        server.close();
        // The pause gives background threads time to post their results, which the following idle
        // then runs before the next test starts.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Writes a one-item RSS channel under name and returns its served URL; the channel link is the
    // name plus ".html", so for "garden.xml" the site URL stored later equals
    // server.url("garden.xml.html"), as subscribeByFeedUrl checks.
    private String feed(String name, String title) throws Exception {
        Files.writeString(dir.resolve(name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><link>http://localhost:8765/" + name + ".html</link><description>About " + title + "</description>"
                + "<item><title>First</title><enclosure url=\"http://localhost:8765/first.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        return server.url(name);
    }

    /** The phone's data item, as the phone's own screens build it (DownloadHelper.sendToPhone). */
    private void phone(Object... pairs) {
        // pairs alternates key and value: ("podcastid", 4, "save", true) gives two entries.
        HashMap<String, Object> map = new HashMap<>();
        // An odd count throws at pairs[i + 1], a non-String key throws ClassCastException, and a
        // repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        DownloadHelper.sendToPhone(context, map);
        // Idling makes the watch handle the item before phone returns, which is why tests can
        // assert right after a call without runUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last answer carrying this key. */
    private DataMap answer(String key) {
        // Every reply is scanned and found is overwritten on each match, so with two
        // "_opmlimportstatus" replies the second is returned; null when no reply has the key.
        DataMap found = null;
        for (DataMap map : answers) if (map.containsKey(key)) found = map;
        return found;
    }

    // The condition is checked before each pass, so one already true returns at once; otherwise
    // each pass advances the main looper 5 ms and sleeps 5 ms of real time so looper tasks and
    // background threads both move forward, failing with "timed out" once ms of wall-clock time
    // have passed.
    private static void runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(context).getDatabase();
    }

    // args are bound to the ? marks in where; a null where counts every row.
    private long count(String table, String where, String... args) {
        return DatabaseUtils.queryNumEntries(db(), table, where, args);
    }

    // Inserts straight into the table, so no feed is fetched and no work is queued.
    private int podcast(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // Spaces become underscores: "Garden Hour" gives a URL ending in "Garden_Hour.xml".
        values.put("url", "http://localhost:8765/" + title.replace(' ', '_') + ".xml");
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return (int) db().insert("tbl_podcasts", null, values);
    }

    // Goes through DatabaseHelper.insert rather than the raw database, with a fixed duration of
    // 60000.
    private int episode(int podcastId, String title) {
        ContentValues values = new ContentValues();
        values.put("pid", podcastId);
        values.put("title", title);
        // Same naming rule as podcast: "Seeds" gets "Seeds.wav", the URL
        // downloadQueuesTheEpisodeOnceANetworkIsUp finds in the download request.
        values.put("mediaurl", "http://localhost:8765/" + title.replace(' ', '_') + ".wav");
        values.put("duration", 60_000);
        return (int) DatabaseHelper.getInstance(context).insert(values);
    }

    // Builds the ItemInfo the phone sends for an episode: the episode id goes in through setWidth
    // and the media URL through setImageUrl. An id of 0 with a URL marks an episode the watch does
    // not hold, as addToPlaylistByIdsAndByImport uses it. Every item is tied through setCallback
    // to the same "Garden Hour" feed.
    private static ItemInfo item(int episodeId, String title, String mediaUrl) {
        ItemInfo info = new ItemInfo();
        info.setWidth(episodeId);
        info.setTitle(title);
        info.setImageUrl(mediaUrl);
        info.setImageName("Mon, 06 Jan 2025 08:00:00 GMT");
        Feed feed = new Feed();
        feed.setTitle("Garden Hour");
        feed.setFeedUrl("http://localhost:8765/garden.xml");
        info.setCallback(feed);
        return info;
    }

    @Test
    public void subscribeByFeedUrl() throws Exception {
        ItemInfo podcast = new ItemInfo();
        Feed feed = new Feed();
        feed.setTitle("Garden");
        feed.setFeedUrl(feed("garden.xml", "Garden Hour"));
        podcast.setCallback(feed);
        // addPodcast inserts the row synchronously, so the count below needs no wait.
        assertTrue(DownloadHelper.addPodcast(context, podcast));
        shadowOf(Looper.getMainLooper()).idle();

        // the row is there at once; the feed then gives it its description and site; the episodes' run is queued
        assertEquals(1, count("tbl_podcasts", "url = ?", server.url("garden.xml")));
        // Description and site URL come only from the fetched channel ("About Garden Hour" and the
        // ".html" link), so this waits for the fetch.
        runUntil(() -> count("tbl_podcasts", "description = ? AND site_url = ?", "About Garden Hour", server.url("garden.xml.html")) == 1, 5_000);
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("add_podcast").get().isEmpty());

        // the phone's OPML import sends podcasts the same way, flagged: the watch's run reports it complete
        assertTrue(DownloadHelper.importPodcasts(context, java.util.List.of(podcast), true));
        // The status is checked for null first because no reply exists until the import run has
        // ended.
        runUntil(() -> answer("_opmlimportstatus") != null && answer("_opmlimportstatus").getBoolean("complete"), 10_000);
    }

    @Test
    public void subscribeByOpmlAndAMalformedFile() throws Exception {
        // flat: the outlines sit directly under body, the first one included
        String opml = "<?xml version=\"1.0\"?><opml version=\"1.0\"><body>"
                + "<outline type=\"rss\" text=\"Garden Hour\" xmlUrl=\"" + feed("garden.xml", "Garden Hour") + "\"/>"
                + "<outline type=\"rss\" text=\"Sky Talk\" xmlUrl=\"" + feed("sky.xml", "Sky Talk") + "\"/></body></opml>";
        // The OPML travels as an Asset under "opml", alongside the "_opmlimport" flag.
        phone("_opmlimport", true, "opml", Asset.createFromBytes(opml.getBytes()));
        runUntil(() -> count("tbl_podcasts", null) == 2, 5_000);
        // Title comes from the outline's text attribute and the feed URL from its xmlUrl.
        assertEquals(1, count("tbl_podcasts", "title = ? AND url = ?", "Sky Talk", server.url("sky.xml")));
        // then the sync run the import starts tells the phone the import is complete
        runUntil(() -> answer("_opmlimportstatus") != null && answer("_opmlimportstatus").getBoolean("complete"), 10_000);
        assertFalse(answer("_opmlimportstatus").getBoolean("error"));

        // a file that is no OPML: nothing is added, the phone hears of the error
        phone("_opmlimport", true, "opml", Asset.createFromBytes("not an outline".getBytes()));
        // answer returns the newest status, so this waits for the second import's reply rather
        // than seeing the first one's complete flag.
        runUntil(() -> answer("_opmlimportstatus") != null && answer("_opmlimportstatus").getBoolean("error"), 5_000);
        // Still the two podcasts from the first import: the malformed file added none.
        assertEquals(2, count("tbl_podcasts", null));
    }

    @Test
    public void unsubscribeRemovesThePodcastAndAnswersTheList() throws Exception {
        // Two podcasts with one episode each, both in one playlist, so removing Garden Hour must
        // drop its episode and playlist link while Sky Talk's stay.
        int garden = podcast("Garden Hour"), sky = podcast("Sky Talk");
        int first = episode(garden, "Seeds"), kept = episode(sky, "Stars");
        int playlist = PlaylistStore.add(context, "Morning");
        PlaylistStore.addEpisode(context, playlist, first);
        PlaylistStore.addEpisode(context, playlist, kept);

        // The unsubscribe rides on a "_getsubscriptions" request, so the reply is the list after
        // the removal.
        phone("_getsubscriptions", true, "unsubscribe", true, "podcastid", garden);
        runUntil(() -> answer("_sendsubscriptions") != null, 5_000);
        assertEquals(0, count("tbl_podcasts", "id = ?", String.valueOf(garden)));
        assertEquals(0, count("tbl_podcast_episodes", "pid = ?", String.valueOf(garden)));
        // The one link left is Sky Talk's "Stars".
        assertEquals(1, count("tbl_playlists_xref", null));
        assertEquals(List.of("Sky Talk"), answer("_sendsubscriptions").getStringArrayList("podcasts_titles"));
    }

    @Test
    public void podcastSettingsAreAnsweredAndSaved() throws Exception {
        int garden = podcast("Garden Hour");
        // Per-podcast preferences are keyed "pref_" + id + suffix.
        Prefs.put(context, "pref_" + garden + "_auto_download", true);
        // Stored as the string "3"; the reply below carries it as the int 3.
        Prefs.put(context, "pref_" + garden + "_downloaded_episodes_count", "3");

        // asked: the podcast's values and the choices, with the speed the phone's screen cannot do without
        phone("_phone_podcast_settings", true, "podcastid", garden);
        // Read without waiting, so the reply is written while the item is being handled.
        DataMap settings = answer("_watch_podcast_settings");
        assertNotNull(settings);
        assertTrue(settings.getBoolean("auto_download"));
        assertEquals(3, settings.getInt("download_count"));
        // With no speed preference stored the answer is "0", and the offered values must include
        // it.
        assertEquals("0", settings.getString("playback_speed"));
        assertTrue(settings.getStringArrayList("playback_speed_values").contains(settings.getString("playback_speed")));

        // saved: the values become the podcast's preferences, a new name its title
        phone("_phone_podcast_settings", true, "podcastid", garden, "save", true, "auto_download_podcast", "false",
                "playback_speed", "1.5f", "skip_time", "30", "podcast_name", "Garden Hour Daily");
        // The string "false" is saved as a boolean false.
        assertFalse(Prefs.getBoolean(context, "pref_" + garden + "_auto_download"));
        assertEquals("1.5f", Prefs.getString(context, "pref_" + garden + "_playback_speed"));
        // skip_time "30" lands under the "_skip_start_time" key and reads back as the int 30.
        assertEquals(30, Prefs.getStringAsInt(context, "pref_" + garden + "_skip_start_time"));
        // podcast_name renames the row itself.
        assertEquals(1, count("tbl_podcasts", "title = ?", "Garden Hour Daily"));

        // the episodes by date, stored in the feed's order: newest first by default, oldest first as the podcast's
        // preferences set it, newest first again as the episode list's menu sets it
        for (String[] item : new String[][]{{"Feb 3", "2025-02-03 08:00:00"}, {"Jan 27", "2025-01-27 08:00:00"}, {"Jan 20", "2025-01-20 08:00:00"}})
            db().execSQL("UPDATE tbl_podcast_episodes SET pubDate = ? WHERE id = ?", new Object[]{item[1], episode(garden, item[0])});
        // The loop above inserted Feb 3, Jan 27, Jan 20 in that order, each given its pubDate
        // through the inline episode call, so the default answer lists newest first.
        phone("_getsubscriptionepisodes", true, "podcastid", garden);
        runUntil(() -> answer("_sendsubscriptionepisodes") != null, 5_000);
        assertEquals(List.of("Feb 3", "Jan 27", "Jan 20"), answer("_sendsubscriptionepisodes").getStringArrayList("episodes_titles"));
        // sort_order "2" saved as the podcast's preference turns the list to oldest first, so Jan
        // 20 leads.
        phone("_phone_podcast_settings", true, "podcastid", garden, "save", true, "sort_order", "2");
        phone("_getsubscriptionepisodes", true, "podcastid", garden);
        // An older reply already exists, so waiting on the first title is what shows the new reply
        // has arrived.
        runUntil(() -> answer("_sendsubscriptionepisodes").getStringArrayList("episodes_titles").get(0).equals("Jan 20"), 5_000);
        // The episode list's "_settings_phone" item with episodes_sort_order 1 for this podcast
        // brings newest first back.
        phone("_settings_phone", true, "episodes_sort_order", 1, "podcastid", garden);
        runUntil(() -> answer("_sendsubscriptionepisodes").getStringArrayList("episodes_titles").get(0).equals("Feb 3"), 5_000);
    }

    @Test
    public void phonePlaybackProgressAndEndReachTheWatch() throws Exception {
        int seeds = episode(podcast("Garden Hour"), "Seeds");
        int playlist = PlaylistStore.add(context, "Morning");
        PlaylistStore.addEpisode(context, playlist, seeds);

        phone("_sync_episode", true, "episodeid", seeds, "playlistid", playlist, "position", 30_000, "duration", 61_000);
        // Position, duration and last-played id are saved while the item is handled, so they are
        // checked at once.
        assertEquals(30_000, EpisodeDao.getColumnInt(context, seeds, "position"));
        assertEquals(61_000, EpisodeDao.getColumnInt(context, seeds, "duration"));
        assertEquals(seeds, Prefs.getInt(context, "last_episode_played"));

        // played to its end on the phone: marked played and gone from the playlist it played from
        phone("_sync_episode", true, "episodeid", seeds, "playlistid", playlist, "completed", true);
        // Marking played and leaving the playlist finish later, so both are waited for.
        runUntil(() -> EpisodeDao.getColumnInt(context, seeds, "finished") == 1, 5_000);
        runUntil(() -> count("tbl_playlists_xref", null) == 0, 5_000);
    }

    @Test
    public void keywordSettingsFromThePhone() throws Exception {
        PrefsHelper.putValue(context, "pref_keywords", "Roses,Frost");
        PrefsHelper.putValue(context, "pref_keywords_enable", true);
        PrefsHelper.putValue(context, "pref_keywords_auto_download", true);
        PrefsHelper.putValue(context, "pref_keywords_playlist_id", 5);
        // Phone and watch share this preference store, so clearing it right after sending means
        // every value read below came from the data item.
        DownloadHelper.sendKeywordSettings(context);
        PrefsHelper.getPrefs(context).edit().clear().commit();           // the watch's own settings, empty until told

        // Advances the looper's clock six seconds so handling posted with a delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Keywords are stored lowercased: "Roses,Frost" becomes "roses,frost".
        assertEquals("roses,frost", Prefs.getString(context, "pref_keywords"));
        assertTrue(Prefs.getBoolean(context, "pref_keywords_enable"));
        assertTrue(Prefs.getBoolean(context, "pref_keywords_auto_download"));
        assertEquals(5, Prefs.getInt(context, "pref_keywords_playlist_id"));
    }

    @Test
    public void addToPlaylistByIdsAndByImport() throws Exception {
        int garden = podcast("Garden Hour");
        int seeds = episode(garden, "Seeds");
        int playlist = PlaylistStore.add(context, "Morning");

        // an episode the watch has: its id goes to the playlist
        DownloadHelper.addEpisodeToPlaylist(context, item(seeds, "Seeds", null), playlist);
        // Idling lets the playlist insert finish before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("tbl_playlists_xref", "playlist_id = ? AND episode_id = ?", String.valueOf(playlist), String.valueOf(seeds)));

        // one it has not (a search result): it becomes a row of its own, then joins the playlist
        DownloadHelper.addEpisodeToPlaylist(context, item(0, "Frost care", "http://localhost:8765/frost.mp3"), playlist);
        shadowOf(Looper.getMainLooper()).idle();
        // The new row's id is assigned by the watch, so it is found by its media URL.
        Integer frost = EpisodeDao.getByMediaUrl(context, "http://localhost:8765/frost.mp3").getEpisodeId();
        // An episode without a podcast gets the resource value episode_with_no_podcast_id as its
        // pid.
        assertEquals(context.getResources().getInteger(R.integer.episode_with_no_podcast_id), EpisodeDao.getColumnInt(context, frost, "pid"));
        assertEquals(1, count("tbl_playlists_xref", "playlist_id = ? AND episode_id = ?", String.valueOf(playlist), String.valueOf(frost)));
    }

    @Test
    public void downloadQueuesTheEpisodeOnceANetworkIsUp() throws Exception {
        int seeds = episode(podcast("Garden Hour"), "Seeds");
        DownloadHelper.downloadEpisode(context, item(seeds, "Seeds", null));
        // Nothing is handed to DownloadManager yet; the request waits for a network.
        shadowOf(Looper.getMainLooper()).idle();

        // onAvailable is called on every registered callback with the active network, as Android
        // would when connectivity returns.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(connectivity.getActiveNetwork());
        // STATUS_PENDING means the episode was enqueued, and its download_id then finds the
        // request.
        runUntil(() -> EpisodeDao.getColumnInt(context, seeds, "download_status") == DownloadManager.STATUS_PENDING, 5_000);
        long downloadId = EpisodeDao.getColumnInt(context, seeds, "download_id");
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        // The request's URI is the episode's own media URL as episode built it.
        assertEquals("http://localhost:8765/Seeds.wav", shadowOf(shadowOf(downloads).getRequest(downloadId)).getUri().toString());
    }

    @Test
    public void reconnectedPhoneGetsThePendingDownloads() throws Exception {
        // Three parallel lists of pending downloads joined by "|"; "4|5" arrives as the two
        // entries "4" and "5".
        Prefs.put(context, "phone_download_episode_ids", "4|5");
        Prefs.put(context, "phone_download_episode_titles", "Seeds|Frost");
        Prefs.put(context, "phone_download_episode_media_urls", "http://localhost:8765/a.mp3|http://localhost:8765/b.mp3");
        ImportService service = Robolectric.buildService(ImportService.class).create().get();
        // A CapabilityInfo whose nodes are the currently connected nodes, telling the service the
        // phone is reachable again.
        CapabilityInfo phoneBack = () -> java.util.Set.copyOf(Wearable.getNodeClient(context).getConnectedNodes().getResult());
        service.onCapabilityChanged(phoneBack);
        shadowOf(Looper.getMainLooper()).idle();

        // the phone's SyncService reads these three lists by these names
        DataMap sent = answer("_auto_download");
        assertNotNull(sent);
        assertEquals(List.of("4", "5"), sent.getStringArrayList("episode_ids"));
        assertEquals(List.of("Seeds", "Frost"), sent.getStringArrayList("episode_titles"));
        assertEquals(List.of("http://localhost:8765/a.mp3", "http://localhost:8765/b.mp3"), sent.getStringArrayList("episode_media_urls"));
        // The ids preference is removed once sent, so a later reconnect does not send the same
        // list again.
        assertFalse(Prefs.contains(context, "phone_download_episode_ids"));
    }

    @Test
    public void uploadedFilesAreSavedInsideTheLocalFolderOnly() throws Exception {
        // The id 7 is echoed back in the progress reply.
        phone("_uploadfile", true, "id", 7, "filename", "talk.mp3", "file", Asset.createFromBytes(new byte[]{1, 2, 3}));
        runUntil(() -> answer("_fileuploadprogress") != null, 5_000);
        File saved = new File(PrefKeys.getLocalDirectory(context), "talk.mp3");
        // All three bytes of the asset were written.
        assertEquals(3, saved.length());
        DataMap done = answer("_fileuploadprogress");
        assertTrue(done.getBoolean("finished"));
        assertEquals(7, done.getInt("id"));
        assertEquals("talk.mp3", done.getString("file_name"));

        // a name that leaves the folder is not written; the phone hears of a failure, not of a finished file
        answers.clear();
        phone("_uploadfile", true, "id", 8, "filename", "../escape.mp3", "file", Asset.createFromBytes(new byte[]{1}));
        runUntil(() -> answer("_fileuploadprogress") != null, 5_000);
        // The folder's parent is where "../escape.mp3" would have landed.
        assertFalse(new File(new File(PrefKeys.getLocalDirectory(context)).getParentFile(), "escape.mp3").exists());
        assertFalse(answer("_fileuploadprogress").getBoolean("finished"));
    }

    @Test
    public void openSettingsStartsTheWatchScreen() {
        phone("_open_settings", true, "organize_playlists", true);
        // getNextStartedActivity removes the intent it returns, so the next call sees the
        // following start.
        Intent next = shadowOf(context).getNextStartedActivity();
        assertEquals(SettingsPlaylistsSelectActivity.class.getName(), next.getComponent().getClassName());
        phone("_open_settings", true);
        assertEquals(SettingsLandingActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playStartsTheEpisodeOnTheWatchPlayer() throws Exception {
        // The service's browser binder is registered for bindService, so components that connect
        // through MediaBrowserServiceCompat reach this instance, and the controller reads its
        // session's playback state.
        org.robolectric.android.controller.ServiceController<MediaPlayerService> started = Robolectric.buildService(MediaPlayerService.class).create();
        MediaPlayerService player = started.get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                player.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaControllerCompat controller = new MediaControllerCompat(context, player.getSessionToken());
        try {
            int garden = podcast("Garden Hour");
            int seeds = episode(garden, "Seeds");
            // An audio file written at the episode's file path, then marked successfully
            // downloaded so the player plays the file.
            WatchEpisodeTest.audio(AppFiles.getEpisodeFileById(context, seeds), 60);
            ContentValues downloaded = new ContentValues();
            downloaded.put("download_status", DownloadManager.STATUS_SUCCESSFUL);
            EpisodeDao.updateEpisode(context, seeds, downloaded);
            // The resource integer playlist_episodes is the playlist id sent with the request.
            int playlist = context.getResources().getInteger(R.integer.playlist_episodes);

            phone("_start_playback", true, "playlistid", playlist, "episodeid", seeds);
            runUntil(() -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 10_000);
            // currentEpisode carries the episode id in getWidth, as item sets it.
            assertEquals(seeds, player.currentEpisode.getWidth());

            // an episode without a media URL is not played: the watch says so
            ContentValues noUrl = new ContentValues();
            // episode always stores a media URL, so it is cleared afterwards.
            noUrl.putNull("mediaurl");
            int broken = episode(garden, "Broken");
            EpisodeDao.updateEpisode(context, broken, noUrl);
            phone("_start_playback", true, "playlistid", playlist, "episodeid", broken);
            assertEquals(context.getString(R.string.alert_media_url_error), ShadowToast.getTextOfLatestToast());
            // The refused episode leaves the current one in place.
            assertEquals(seeds, player.currentEpisode.getWidth());
        } finally {
            // Destroyed in finally so a failed assertion still stops the service.
            started.destroy();
        }
    }
}
