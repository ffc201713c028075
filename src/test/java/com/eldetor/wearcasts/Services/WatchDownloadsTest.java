/*
 * Runs the watch's download and sync code end to end under Robolectric. Each test seeds episode
 * rows and preferences, then either sends a phone command on the data layer or starts the watch's
 * main screen. It then checks episode rows, recorded DownloadManager requests, WorkManager
 * entries, started activities and the data maps the watch sends back. Two clocks are in play:
 * runUntil polls in real time while stepping the paused main looper a little at a time, and
 * explicit idleFor calls jump the main looper 31, 61 or 70 seconds so that pending timers fire. A
 * network arriving is simulated by calling onAvailable on whatever callbacks are registered, and
 * tests that need scheduled work or the power receiver call startWatch first.
 */
package com.eldetor.wearcasts.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import androidx.media.MediaBrowserServiceCompat;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eldetor.wearcasts.Activities.DownloadActivity;
import com.eldetor.wearcasts.Activities.DownloadManagerActivity;
import com.eldetor.wearcasts.Activities.MainActivity;
import com.eldetor.wearcasts.Activities.UpdateActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.media.util.AppFiles;
import app.media.util.WearCastsUtils;
import data.EpisodeDao;
import data.PlaylistStore;
import database.DatabaseHelper;
import q8.Prefs;

/**
 * The watch's downloads and podcast updates the phone asks for (ImportService with its timers and network callbacks):
 * they wait for the requested network, start once it comes and take the fallback when it does not; and the watch's own
 * background downloads and clean-up as its start screen sets them up (AppActions.schedule): the periodic Maintenance
 * worker in its night window, and ChargingReceiver when power is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDownloadsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    private final DownloadManager downloads = context.getSystemService(DownloadManager.class);
    /**
     * Filled by the data-layer listener added in setUp with the data map of every item whose path
     * starts with "/watch_". Tests search it with streams instead of by position, so messages the
     * watch sends for other reasons do not break them.
     */
    final List<DataMap> sent = new ArrayList<>();
    /**
     * Set only by startWatch, so it stays null in tests that never start the watch; that is why
     * tearDown checks it before destroying the service.
     */
    private ServiceController<MediaPlayerService> player;

    @Before
    public void setUp() {
        // Each test starts with empty podcast, episode and playlist tables. Without this, rows
        // from an earlier test would change counts such as the single downloaded episode that one
        // test expects.
        for (String table : new String[]{"tbl_podcasts", "tbl_podcast_episodes", "tbl_playlists", "tbl_playlists_xref"})
            DatabaseHelper.getInstance(context).getDatabase().delete(table, null, null);
        PrefsHelper.getPrefs(context).edit().clear().commit();
        // With the SynchronousExecutor, enqueued work runs on the calling thread. TestDriver calls
        // therefore finish the worker before returning, and the assertions right after them see
        // its effects.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The listener sees every data item that changes. Only paths starting with "/watch_" are
        // kept, so the "/phone_1" commands the tests send themselves never land in sent.
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            if (e.getDataItem().getUri().getPath().startsWith("/watch_")) sent.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
        // By default the active network reports Wi-Fi, so code that checks the transport finds a
        // connection unless a test changes it with network().
        network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** The watch's start screen, with the player service it binds. */
    void startWatch() {
        // The service is created here and its binder registered for its component name, so that
        // when the start screen binds to MediaPlayerService it gets this instance instead of an
        // unresolved bind.
        player = Robolectric.buildService(MediaPlayerService.class).create();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                player.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // setup() takes the activity through create, start and resume, which is where the tests
        // expect scheduling and receiver registration to happen.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (player != null) player.destroy();
        // Pauses 200 ms of real time after each test so that threads started by the code under
        // test have time to finish before the next setUp deletes rows.
        Thread.sleep(200);
    }

    /**
     * A negative transport leaves the capabilities empty, which the tests use as "offline", for
     * example network(-1). The active network object stays the same; only the capabilities
     * reported for it change.
     */
    void network(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (transport >= 0) shadowOf(caps).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
    }

    static int episode(String title, int downloadStatus) {
        ContentValues podcast = new ContentValues();
        podcast.put("title", "Garden Hour");
        podcast.put("url", "http://localhost:8765/garden.rss");
        long pid = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase().insert("tbl_podcasts", null, podcast);
        ContentValues values = new ContentValues();
        values.put("pid", pid);
        values.put("title", title);
        values.put("mediaurl", "http://localhost:8765/" + title.replace(' ', '_') + ".mp3");
        values.put("download_status", downloadStatus);
        return (int) DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert(values);
    }

    /** The phone's command, as its DownloadHelper puts it on the data layer. */
    void phone(HashMap<String, Object> data) throws InterruptedException {
        // The wait succeeds only once the watch has registered a network callback, meaning the
        // command is now waiting for a network. If a command never registers one, the wait throws
        // AssertionError after 5 s.
        WearCastsUtils.sendDataItem(context, "/phone_1", data);
        runUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty(), 5_000);
    }

    static HashMap<String, Object> map(Object... keyValues) {
        HashMap<String, Object> map = new HashMap<>();
        // Reads arguments as key, value pairs, and a later duplicate key overwrites an earlier
        // one. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    void networkArrives() {
        // Loops over a copy because the handlers unregister themselves inside onAvailable, as the
        // empty-callback assertions after this call show. Iterating the live list while it shrinks
        // would fail.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks()))
            callback.onAvailable(connectivity.getActiveNetwork());
    }

    /**
     * The timeout is measured on the real clock, while each round moves the main looper only 5 ms.
     * A 5_000 wait runs at most about 2500 rounds of at least 2 ms each, so it advances the looper
     * by roughly 12.5 s at most and never reaches a 60-second timer.
     */
    void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(2);
        }
    }

    String requestedUrl(int episodeId) {
        // Looks up the request by the id stored in the episode's download_id column. The result is
        // null when the shadow recorded no request under that id.
        DownloadManager.Request request = shadowOf(downloads).getRequest(EpisodeDao.getColumnInt(context, episodeId, "download_id"));
        return request == null ? null : shadowOf(request).getUri().toString();
    }

    Intent nextActivity(Class<?> cls) {
        Intent intent;
        // Consumes started-activity intents until one matches, discarding the intents for other
        // classes on the way. A later call will therefore not see activities that were skipped
        // here.
        while ((intent = shadowOf(context).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
        return null;
    }

    @Test
    public void phoneDownloadStartsWhenTheNetworkComes() throws Exception {
        // Status 0 is the row's starting state. The assertions after the command show that nothing
        // is downloaded until onAvailable arrives, even though the reported transport is already
        // Wi-Fi.
        int id = episode("Seeds in winter", 0);
        phone(map("_phone_menu_action", true, "download", true, "episodeid", id));
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        assertEquals(0, EpisodeDao.getColumnInt(context, id, "download_status"));   // nothing before the network

        networkArrives();
        runUntil(() -> EpisodeDao.getColumnInt(context, id, "download_status") == DownloadManager.STATUS_PENDING, 5_000);
        assertEquals("http://localhost:8765/Seeds_in_winter.mp3", requestedUrl(id));
        DownloadManager.Request request = shadowOf(downloads).getRequest(EpisodeDao.getColumnInt(context, id, "download_id"));
        assertEquals(AppFiles.getEpisodeFileById(context, id), new File(shadowOf(request).getDestination().getPath()));   // the file the player reads
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());          // the request is given back
        // 70 s goes past the 61 s that makes the download screen open in the next test, so its
        // absence here shows that no fallback is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));             // and its timer cancelled
        assertNull(nextActivity(DownloadActivity.class));
    }

    @Test
    public void phoneDownloadWithoutNetworkOpensDownloadScreenOrHandsBackToPhone() throws Exception {
        int id = episode("Pruning", 0);
        phone(map("_phone_menu_action", true, "download", true, "episodeid", id));
        // No onAvailable is delivered here, so after 61 s of main-looper time the fallback runs
        // and opens the download screen, flagged as a phone download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Intent intent = nextActivity(DownloadActivity.class);
        assertNotNull(intent);
        assertTrue(intent.getBooleanExtra("phone_download", false));
        assertEquals(id, ((q8.Episode) ((List<?>) intent.getSerializableExtra("episodes")).get(0)).getEpisodeId());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        // the screen cannot open and no network is up: the phone is asked to download
        shadowOf(context).checkActivities(true);
        // With checkActivities on, starting an activity that cannot be resolved throws. Disabling
        // DownloadActivity therefore makes the first fallback fail, and the offline network makes
        // the code hand the download back to the phone.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, DownloadActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        network(-1);
        phone(map("_phone_menu_action", true, "download", true, "episodeid", id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // findFirst().get() throws NoSuchElementException when no map carries _auto_download,
        // which fails the test. Episode ids travel as strings, and download_id staying 0 shows
        // that no local request was made.
        DataMap toPhone = sent.stream().filter(m -> m.getBoolean("_auto_download")).findFirst().get();
        assertEquals(List.of(String.valueOf(id)), toPhone.getStringArrayList("episode_ids"));
        assertEquals(List.of("http://localhost:8765/Pruning.mp3"), toPhone.getStringArrayList("episode_media_urls"));
        assertEquals(0, EpisodeDao.getColumnInt(context, id, "download_id"));
    }

    @Test
    public void highBandwidthDownloadWaitsForWifi() throws Exception {
        int id = episode("Compost", 0);
        Prefs.put(context, "pref_download_open_bluetooth_settings", true);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Registering a resolver entry makes ACTION_BLUETOOTH_SETTINGS resolvable. The assertion
        // reads the very next started activity, so the settings screen must be the first activity
        // launched after the command.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "BluetoothSettings";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), settings);
        network(NetworkCapabilities.TRANSPORT_BLUETOOTH);

        phone(map("_phone_menu_action", true, "download", true, "episodeid", id));
        networkArrives();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(context).getNextStartedActivity().getAction());
        assertEquals(0, EpisodeDao.getColumnInt(context, id, "download_id"));        // still on the phone's Bluetooth
        // Only the reported transport changes; no further onAvailable is delivered. The download
        // still starts within 5 s once the capabilities say Wi-Fi.
        network(NetworkCapabilities.TRANSPORT_WIFI);
        runUntil(() -> EpisodeDao.getColumnInt(context, id, "download_status") == DownloadManager.STATUS_PENDING, 5_000);
        assertEquals("http://localhost:8765/Compost.mp3", requestedUrl(id));
    }

    @Test
    public void phoneUpdatesQueueTheSyncOrOpenTheUpdateScreen() throws Exception {
        phone(map("_updatepodcasts", true));
        networkArrives();
        WorkManagerImpl work = WorkManagerImpl.getInstance(context);
        List<WorkInfo> syncs = WorkManager.getInstance(context).getWorkInfosByTag(SyncWorker.class.getName()).get();
        assertEquals(1, syncs.size());
        // WorkInfo does not expose a request's input data, so the input is read from the work spec
        // stored in WorkManagerImpl's database.
        assertTrue(work.getWorkDatabase().workSpecDao().getWorkSpec(syncs.get(0).getId().toString()).input.getBoolean("phone_update", false));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        // one podcast's episodes, no network in time but connected: the sync is queued under its name
        phone(map("_getsubscriptionepisodes", true, "update_episodes", true, "podcastid", 7));
        // Here onAvailable is never delivered, but Wi-Fi is still reported. After 31 s the update
        // takes its timeout path and is enqueued as the unique work "manual_sync_podcasts",
        // carrying podcastid 7 in its input.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        List<WorkInfo> podcastSync = WorkManager.getInstance(context).getWorkInfosForUniqueWork("manual_sync_podcasts").get();
        assertEquals(1, podcastSync.size());
        assertEquals(7, work.getWorkDatabase().workSpecDao().getWorkSpec(podcastSync.get(0).getId().toString()).input.getInt("podcastid", 0));

        // offline: the update screen opens for that podcast
        network(-1);
        phone(map("_getsubscriptionepisodes", true, "update_episodes", true, "podcastid", 7));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Intent update = nextActivity(UpdateActivity.class);
        assertNotNull(update);
        assertEquals(7, update.getIntExtra("podcastid", 0));
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().size() > 0);

        // nor can that screen open: the phone is told the update found no network
        shadowOf(context).checkActivities(true);
        // Disabling UpdateActivity while checkActivities is on makes the update screen fail to
        // start. The watch then sends an alert map whose message is the no-connection string and
        // whose podcast_update_complete flag is true.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, UpdateActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        phone(map("_updatepodcasts", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        runUntil(() -> sent.stream().anyMatch(m -> m.getBoolean("_alert_from_watch")), 5_000);
        DataMap alert = sent.stream().filter(m -> m.getBoolean("_alert_from_watch")).findFirst().get();
        assertEquals(context.getString(R.string.notification_updates_no_connection), alert.getString("message"));
        assertTrue(alert.getBoolean("podcast_update_complete"));
    }

    /**
     * Creates an empty file at the path the app uses for that episode, making parent directories
     * as needed. An existing file is left as it is, because createNewFile then returns false.
     */
    static File file(int episodeId) throws Exception {
        File file = AppFiles.getEpisodeFileById(RuntimeEnvironment.getApplication(), episodeId);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    static void published(int episodeId, int daysAgo) {
        ContentValues values = new ContentValues();
        // The date is written in local time in the pattern the rows use. For example, daysAgo 10
        // stores the current time of day ten days back.
        values.put("pubDate", LocalDateTime.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
                .update("tbl_podcast_episodes", values, "id = ?", new String[]{String.valueOf(episodeId)});
    }

    /** The default time zone that makes the clock read the given hour now. */
    static TimeZone zoneAt(int hour) {
        // The offset is wrapped into the range -12 to +14. For example, at 20:xx UTC, hour 2 gives
        // 2 - 20 = -18, which becomes +6, so the local time reads 02:xx. The minutes always match
        // UTC because only whole hours are shifted.
        int offset = hour - LocalDateTime.now(ZoneOffset.UTC).getHour();
        if (offset < -12) offset += 24;
        if (offset > 14) offset -= 24;
        return TimeZone.getTimeZone(ZoneOffset.ofHours(offset));
    }

    @Test
    public void maintenanceCleansUpAtNightAndQueuesPlaylistDownloads() throws Exception {
        int old = episode("Old roses", DownloadManager.STATUS_SUCCESSFUL), fresh = episode("Fresh seeds", DownloadManager.STATUS_SUCCESSFUL);
        published(old, 10);
        published(fresh, 1);
        // The stray file belongs to an id with no row, and the "-part" file sits beside the real
        // downloads. Both are expected to go in the night run, while the day run must leave
        // everything.
        File oldFile = file(old), freshFile = file(fresh), stray = file(99999), partial = new File(oldFile.getParent(), "12-part.mp3");
        partial.createNewFile();
        int queued = episode("Owls", 0);
        PlaylistStore.addEpisode(context, PlaylistStore.add(context, "Morning"), queued);
        // With the setting at "7", the episode published 10 days ago is removed and the one
        // published 1 day ago is kept, as the assertions after the night run check.
        Prefs.put(context, "pref_downloads_auto_delete", "7");
        Prefs.put(context, "pref_downloads_all_not_downloaded", true);
        // TimeZone.setDefault changes the zone for the whole JVM, so the original is restored in
        // finally to keep later tests on their own clock.
        TimeZone zone = TimeZone.getDefault();
        try {
            startWatch();      // the watch's start schedules it
            WorkInfo maintenance = WorkManager.getInstance(context).getWorkInfosForUniqueWork("maintenance").get().get(0);
            TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);

            TimeZone.setDefault(zoneAt(14));                              // by day it leaves everything
            // Both driver calls run the periodic worker at once on the test thread. The zone set
            // just before decides whether the worker sees day or night.
            driver.setInitialDelayMet(maintenance.getId());
            assertTrue(oldFile.exists() && stray.exists());
            assertEquals(0, shadowOf(connectivity).getNetworkCallbacks().size());

            TimeZone.setDefault(zoneAt(2));                               // at night it cleans up
            driver.setPeriodDelayMet(maintenance.getId());
            assertFalse(oldFile.exists());
            // Deleting the file also resets the row's status to 0, and the phone is told which ids
            // went through a map with the "delete" flag.
            assertEquals(0, EpisodeDao.getColumnInt(context, old, "download_status"));
            assertTrue(freshFile.exists());
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, EpisodeDao.getColumnInt(context, fresh, "download_status"));
            assertFalse(stray.exists());
            assertFalse(partial.exists());
            runUntil(() -> sent.stream().anyMatch(m -> m.getBoolean("delete")), 5_000);
            DataMap deleted = sent.stream().filter(m -> m.getBoolean("delete")).findFirst().get();
            assertEquals(List.of(String.valueOf(old)), deleted.getStringArrayList("episode_ids"));

            // the playlist episode not downloaded waits for Wi-Fi (with the silent download request)
            runUntil(() -> shadowOf(connectivity).getNetworkCallbacks().size() == 2, 5_000);
            networkArrives();
            runUntil(() -> EpisodeDao.getColumnInt(context, queued, "download_status") == DownloadManager.STATUS_PENDING, 5_000);
            assertEquals("http://localhost:8765/Owls.mp3", requestedUrl(queued));
            runUntil(() -> shadowOf(connectivity).getNetworkCallbacks().isEmpty(), 5_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
            assertNull(nextActivity(DownloadActivity.class));             // the fallback timer was stopped

            // set to delete once played: the file of a finished episode goes, and its row says so
            Prefs.put(context, "pref_downloads_auto_delete", "0");
            EpisodeDao.updateValue(context, fresh, "finished", 1);
            driver.setPeriodDelayMet(maintenance.getId());
            assertFalse(freshFile.exists());
            runUntil(() -> EpisodeDao.getColumnInt(context, fresh, "download_status") == 0, 5_000);

            // the playlist episode is queued again and this time no network comes: the download screen opens
            runUntil(() -> shadowOf(connectivity).getNetworkCallbacks().size() == 2, 5_000);
            // No onAvailable is delivered this time. After 61 s the download screen opens with
            // no_bluetooth set, listing the playlist episode.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            Intent screen = nextActivity(DownloadActivity.class);
            assertTrue(screen.getBooleanExtra("no_bluetooth", false));
            assertEquals(queued, ((q8.Episode) ((List<?>) screen.getSerializableExtra("episodes")).get(0)).getEpisodeId());
            assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());    // only the silent download's request stays
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void chargingDownloadsPlaylistOrQueuedEpisodes() throws Exception {
        // The failed episode is not on any playlist. Which of the two episodes downloads shows
        // which path the charging receiver took.
        int failed = episode("Swifts", DownloadManager.STATUS_FAILED), listed = episode("Compost", 0);
        PlaylistStore.addEpisode(context, PlaylistStore.add(context, "Drive"), listed);
        startWatch();          // the watch's start registers the receiver

        // the playlist's episodes not downloaded come first, and the download manager opens
        Prefs.put(context, "pref_downloads_all_not_downloaded", true);
        // With the all-not-downloaded setting on, only the playlist's episode becomes pending and
        // the failed one keeps its status. The DownloadManagerActivity screen is then started.
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty(), 5_000);
        networkArrives();
        runUntil(() -> EpisodeDao.getColumnInt(context, listed, "download_status") == DownloadManager.STATUS_PENDING, 5_000);
        assertEquals(DownloadManager.STATUS_FAILED, EpisodeDao.getColumnInt(context, failed, "download_status"));
        runUntil(() -> nextActivity(DownloadManagerActivity.class) != null, 5_000);

        // without that setting, the queued (here failed) ones download again, silently
        Prefs.put(context, "pref_downloads_all_not_downloaded", false);
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty(), 5_000);
        networkArrives();
        runUntil(() -> EpisodeDao.getColumnInt(context, failed, "download_status") == DownloadManager.STATUS_PENDING, 5_000);
        assertEquals("http://localhost:8765/Swifts.mp3", requestedUrl(failed));
        // The silent_downloads preference is set on this path, and no DownloadManagerActivity
        // appears even after 2 s more of main-looper time.
        assertTrue(Prefs.getBoolean(context, "silent_downloads"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(nextActivity(DownloadManagerActivity.class));

        // no network comes: the download screen gets them
        DatabaseHelper.getInstance(context).getDatabase().execSQL("UPDATE tbl_podcast_episodes SET download_status = 16");
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The broadcast is handled during this idle. With no onAvailable, the fallback runs and
        // the download screen receives both episodes, after which the callback is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Intent screen = nextActivity(DownloadActivity.class);
        assertNotNull(screen);
        assertTrue(screen.getBooleanExtra("no_bluetooth", false));
        assertEquals(2, ((List<?>) screen.getSerializableExtra("episodes")).size());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void theWatchStartSchedulesThePodcastSyncAndSyncsWhenAsked() throws Exception {
        startWatch();
        WorkManager work = WorkManager.getInstance(context);
        // Starting the watch enqueues the unique work "sync_podcasts", but not the manual sync.
        // The manual sync is enqueued only when syncOnStart is true and the start screen is set up
        // again.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("sync_podcasts").get().get(0).getState());
        assertTrue(work.getWorkInfosForUniqueWork("manual_sync_podcasts").get().isEmpty());
        Prefs.putBoolean(context, "syncOnStart", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(work.getWorkInfosForUniqueWork("manual_sync_podcasts").get().isEmpty());
    }

    @Test
    public void aDownloadTheSystemCompletesIsRecordedListedAndNotQueuedAgain() throws Exception {
        // A temporary directory holds a 2048-byte file named after only one of the two episodes,
        // so one download can succeed and the other cannot.
        java.nio.file.Path served = java.nio.file.Files.createTempDirectory("served");
        java.nio.file.Files.write(served.resolve("Compost.mp3"), new byte[2048]);
        int done = episode("Compost", 0), missing = episode("Swifts", 0);
        startWatch();
        new tasks.StartDownloadTask(context, EpisodeDao.getEpisode(context, done)).call();
        new tasks.StartDownloadTask(context, EpisodeDao.getEpisode(context, missing)).call();
        // the system downloads both (one URL is not served) and reports each complete
        try (stubs.LocalServer server = new stubs.LocalServer(served, stubs.LocalServer.APP_PORT)) {
            stubs.DownloadRowsShadow.finish(context);
        }
        // Running the main looper lets the app handle the completion reports, which turns the
        // served episode's status to successful and the missing one's to failed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, EpisodeDao.getColumnInt(context, done, "download_status"));
        assertEquals(DownloadManager.STATUS_FAILED, EpisodeDao.getColumnInt(context, missing, "download_status"));
        assertEquals(1, EpisodeDao.getDownloadedEpisodes(context).size());
        File file = AppFiles.getEpisodeFileById(context, done);
        // The file length matches the 2048 bytes served, which shows the downloaded data ended up
        // at the episode's own path.
        assertEquals(2048, file.length());

        // charging queues the failed one again; the downloaded one and its file stay
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty(), 5_000);
        networkArrives();
        runUntil(() -> EpisodeDao.getColumnInt(context, missing, "download_status") == DownloadManager.STATUS_PENDING, 5_000);
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, EpisodeDao.getColumnInt(context, done, "download_status"));
        assertEquals(2048, file.length());
    }
}
