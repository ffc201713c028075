/*
 * Runs the phone app's background tasks the way their callers do, through WearCastsUtils.runAsync.
 * Checks their effects on Robolectric's shadows of notifications, shortcuts, WorkManager,
 * DownloadManager, connectivity and the Wearable data client. The runAsync helper hands a task
 * over, then pumps the main looper with waitFor until the result callback has fired, so each test
 * reads results only after the task has finished. item builds ItemInfo objects that wrap a Feed,
 * queuedDownloads reads back what DownloadManager was asked for, and setWifi switches the active
 * network's transport. Preferences set by each test, above all premium, decide what the tasks do.
 */
package podcast.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eldetor.wearcasts.Activities.DirectoryActivity;
import com.eldetor.wearcasts.Activities.WatchlistActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.media.util.AppFiles;
import app.media.util.NotificationHelper;
import app.media.util.WearCastsUtils;
import stubs.LocalServer;

/** The phone's tasks, each run through WearCastsUtils.runAsync as their callers do. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneTasksTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Runs the task as the app does and waits for its result on the main looper. */
    @SuppressWarnings("unchecked")
    static <T> T runAsync(Callable<T> task) throws Exception {
        // The result is wrapped in an array, so a task that returns null still leaves a non-null
        // reference and ends the wait.
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The callback is delivered on the main looper, which waitFor has to idle.
        WearCastsUtils.runAsync(task, r -> result.set(new Object[]{r}));
        waitFor(() -> result.get() != null);
        return (T) result.get()[0];
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // At most 1000 rounds: each moves the main looper's clock 100 ms ahead and runs what is
        // due, then sleeps 5 ms of real time so background threads can progress, giving 100 s of
        // looper time in all.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // Checked once more after the loop, so a timeout fails with a message instead of passing
        // silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * podcastId goes into setPages and episodeId into setWidth; the Feed carries the title Podcast
     * n and the artwork URL, which may be null.
     */
    static ItemInfo item(int podcastId, int episodeId, String imageUrl) {
        Feed feed = new Feed();
        feed.setTitle("Podcast " + podcastId);
        feed.setImageUrl(imageUrl);
        ItemInfo item = new ItemInfo();
        item.setPages(podcastId);
        item.setWidth(episodeId);
        item.setTitle("Episode " + episodeId);
        item.setCallback(feed);
        return item;
    }

    private void setWifi(boolean wifi) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        // Replaces the active network's capabilities with ones that list only the chosen
        // transport.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Lists each request held by the shadow DownloadManager as title, source URI and destination
     * path; rows build up over a whole test, since nothing here removes them.
     */
    private List<String[]> queuedDownloads() {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = context.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                DownloadManager.Request request = shadowOf(context.getSystemService(DownloadManager.class))
                        .getRequest(c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
                rows.add(new String[]{String.valueOf(shadowOf(request).getTitle()), shadowOf(request).getUri().toString(),
                        new File(shadowOf(request).getDestination().getPath()).getPath()});
            }
        }
        return rows;
    }

    @After
    public void forgetPremium() {
        // premium decides what AutoDownloadTask and the premium report do, so it is removed after
        // each test.
        PrefsHelper.remove(context, "premium");
    }

    @Test
    public void startupPushesShortcutsSchedulesSyncsAndReportsPremiumStateToTheWatch() throws Exception {
        // With a synchronous executor, work requests are recorded as soon as StartupTask enqueues
        // them, so their states can be read right after.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        PrefsHelper.putValue(context, "pref_watchlist_auto_update", true);
        PrefsHelper.putValue(context, "pref_keywords_external", true);
        PrefsHelper.putValue(context, "pref_keywords", "garden");
        // A leftover count that the test expects startup to delete.
        PrefsHelper.putValue(context, "watchlist_keywords_count", 4);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        int ongoing = context.getResources().getInteger(R.integer.ongoing_notification);
        shadowOf(context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannel(context, ".downloads", R.string.app_name);
        // An ongoing notification is posted before startup so the test can see StartupTask clear
        // it.
        NotificationHelper.postNotification(context, NotificationHelper.newDefaultBuilder(context, ".downloads").setContentTitle("Downloading"), ongoing);
        assertNotNull(shadowOf(nm).getNotification(ongoing));
        List<DataMap> sent = new ArrayList<>();
        // Records every data item sent under a path beginning /phone_, in the order the events
        // arrive.
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            if (e.getDataItem().getUri().getPath().startsWith("/phone_")) sent.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));

        runAsync(new StartupTask(context));
        // Three sends are expected: the premium state, the watch settings request and the keyword
        // settings.
        waitFor(() -> sent.size() >= 3);

        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(context);
        assertEquals(2, shortcuts.size());
        // The test does not rely on shortcut order; it picks the search shortcut by id.
        ShortcutInfoCompat search = shortcuts.get(0).getId().equals("search") ? shortcuts.get(0) : shortcuts.get(1);
        ShortcutInfoCompat watchlist = search == shortcuts.get(0) ? shortcuts.get(1) : shortcuts.get(0);
        assertEquals(context.getString(R.string.title_search), search.getShortLabel().toString());
        assertEquals("search_podcasts", search.getIntent().getAction());
        assertEquals(DirectoryActivity.class.getName(), search.getIntent().getComponent().getClassName());
        assertEquals("shortcut_watchlist", watchlist.getIntent().getAction());
        assertEquals(WatchlistActivity.class.getName(), watchlist.getIntent().getComponent().getClassName());

        // first run: folders, syncs, volume, channels
        assertTrue(new File(AppFiles.getPodcastThumbDirPath(context)).isDirectory());
        assertTrue(new File(AppFiles.getEpisodeLogoDirPath(context)).isDirectory());
        WorkManager work = WorkManager.getInstance(context);
        // remote_content is enqueued here but not when visits already stand at 100, as the next
        // test checks.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("remote_content").get().get(0).getState());
        // The watchlist sync and external keyword jobs follow the two flags set at the start.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("periodic_sync_watchlist").get().get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("external_keywords").get().get(0).getState());
        int max = context.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The default volume is stored as four steps below the music stream maximum.
        assertEquals(max - 4, PrefsHelper.getInt2(context, "pref_default_volume_level"));
        assertNull(shadowOf(nm).getNotification(ongoing));
        assertNotNull(nm.getNotificationChannel(context.getPackageName() + ".newepisodes"));
        assertNotNull(nm.getNotificationChannel(context.getPackageName() + ".downloadscomplete"));
        // Starting from no stored visits, one start counts one visit.
        assertEquals(1, PrefsHelper.getVisits(context));
        assertFalse(PrefsHelper.hasPreference(context, "watchlist_keywords_count"));

        // to the watch: premium state (not premium here), then the settings request; the keyword settings after 5 s
        DataMap premium = sent.stream().filter(m -> m.containsKey("_premium")).findFirst().get();
        assertFalse(premium.getBoolean("full"));
        assertFalse(premium.getBoolean("select"));
        assertTrue(premium.getBoolean("silent"));
        // The premium state must reach the watch before the settings request.
        assertTrue(sent.indexOf(premium) < indexOf(sent, "_watch_settings"));
        assertFalse(PrefsHelper.getBoolean2(context, "premium"));
        DataMap keywords = sent.get(indexOf(sent, "_phone_settings"));
        // The keyword settings carry the pref_keywords value.
        assertEquals("garden", keywords.getString("keywords"));
    }

    /**
     * Gives the position of the first DataMap holding the key; a key that was never sent fails the
     * test with its name.
     */
    private static int indexOf(List<DataMap> sent, String key) {
        for (int i = 0; i < sent.size(); i++) {
            if (sent.get(i).containsKey(key)) return i;
        }
        throw new AssertionError(key + " not sent");
    }

    @Test
    public void laterStartsSkipTheFirstRunSetupAndVisitsStopAt100() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // 100 visits marks a later start, and the stored count must not grow past it.
        PrefsHelper.setVisits(context, 100);
        // Cleared so the assertion below can see that volume setup is skipped.
        PrefsHelper.remove(context, "pref_default_volume_level");

        runAsync(new StartupTask(context));

        assertEquals(100, PrefsHelper.getVisits(context));
        // Shortcuts are still pushed on a later start.
        assertEquals(2, ShortcutManagerCompat.getDynamicShortcuts(context).size());
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("remote_content").get().isEmpty());
        assertFalse(PrefsHelper.hasPreference(context, "pref_default_volume_level"));
    }

    @Test
    public void episodeArtworkIsFetchedForItemsWithoutIt() throws Exception {
        Path served = Files.createTempDirectory("art");
        // A 300×300 solid blue PNG, served over HTTP as the podcasts' artwork.
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(served.resolve("show.png").toFile())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (LocalServer server = new LocalServer(served, 0)) {
            ItemInfo missing = item(3, 30, server.url("show.png"));
            ItemInfo haveLogo = item(4, 40, server.url("show.png"));
            File logo4 = new File(AppFiles.getLogoPathFor(context, haveLogo));
            logo4.getParentFile().mkdirs();
            // Item 4 already has a one-byte logo file, so only item 3 lacks artwork.
            Files.writeString(logo4.toPath(), "x");

            List<Integer> requested = runAsync(new EpisodeActionTask(context, List.of(missing, haveLogo)));
            // The result lists the indices of the items whose artwork was requested, here only the
            // first.
            assertEquals(List.of(0), requested);

            File logo3 = new File(AppFiles.getLogoPathFor(context, missing));
            // Both items get a small thumbnail at their download path, item 4 included, even
            // though its logo already existed.
            File small3 = new File(app.download.DownloadHelper.getDownloadPathFor(context, missing));
            File small4 = new File(app.download.DownloadHelper.getDownloadPathFor(context, haveLogo));
            // written files are read whole: a file still being written does not decode
            waitFor(() -> BitmapFactory.decodeFile(logo3.getPath()) != null && BitmapFactory.decodeFile(small3.getPath()) != null
                    && BitmapFactory.decodeFile(small4.getPath()) != null);
            // The full logo keeps the served 300 px width, while the small ones are scaled to the
            // podcast_thumbnail_size_small resource.
            assertEquals(300, BitmapFactory.decodeFile(logo3.getPath()).getWidth());
            int small = context.getResources().getInteger(R.integer.podcast_thumbnail_size_small);
            assertEquals(small, BitmapFactory.decodeFile(small3.getPath()).getWidth());
            assertEquals(small, BitmapFactory.decodeFile(small4.getPath()).getWidth());
            // Item 4's existing logo is left as it was, still one byte.
            assertEquals(1, logo4.length());
        }
    }

    @Test
    public void autoDownloadQueuesMissingDownloadedEpisodesForPremiumUsers() throws Exception {
        // All three gates are open: premium, auto download on, and no Wi-Fi requirement.
        PrefsHelper.putValue(context, "premium", true);
        PrefsHelper.putValue(context, "pref_auto_download", true);
        PrefsHelper.putValue(context, "pref_auto_download_wifi", false);
        // setLimit takes a DownloadManager status and setImageUrl the episode's audio URL; nothing
        // is served on that port, and the test only looks at the queued request.
        ItemInfo queued = item(1, 11, null);
        queued.setImageUrl("http://localhost:8765/ep11.mp3");
        queued.setLimit(DownloadManager.STATUS_SUCCESSFUL);
        ItemInfo finished = item(1, 12, null);
        finished.setImageUrl("http://localhost:8765/ep12.mp3");
        finished.setLimit(DownloadManager.STATUS_SUCCESSFUL);
        // finished differs from queued only in being selected, which keeps it out of the queue.
        finished.setSelected(true);
        ItemInfo running = item(1, 13, null);
        running.setImageUrl("http://localhost:8765/ep13.mp3");
        // A running status keeps this one out.
        running.setLimit(DownloadManager.STATUS_RUNNING);
        ItemInfo onPhone = item(1, 14, null);
        onPhone.setImageUrl("http://localhost:8765/ep14.mp3");
        onPhone.setLimit(DownloadManager.STATUS_SUCCESSFUL);
        File file14 = AppFiles.getEpisodeFileById(context, 14);
        file14.getParentFile().mkdirs();
        // An episode file already on disk keeps episode 14 out.
        Files.writeString(file14.toPath(), "mp3");

        List<Integer> indices = runAsync(new AutoDownloadTask(context, List.of(finished, queued, running, onPhone)));

        // Indices refer to the list passed in (finished, queued, running, onPhone), so queued is
        // 1.
        assertEquals(List.of(1), indices);
        List<String[]> downloads = queuedDownloads();
        assertEquals(1, downloads.size());
        assertEquals("Episode 11", downloads.get(0)[0]);
        assertEquals("http://localhost:8765/ep11.mp3", downloads.get(0)[1]);
        // The request is titled with the episode title and writes to the file AppFiles gives for
        // episode id 11.
        assertEquals(AppFiles.getEpisodeFileById(context, 11).getPath(), downloads.get(0)[2]);
    }

    @Test
    public void autoDownloadNeedsPremiumTheSettingAndWifiWhenAsked() throws Exception {
        ItemInfo episode = item(1, 21, null);
        episode.setImageUrl("http://localhost:8765/ep21.mp3");
        episode.setLimit(DownloadManager.STATUS_SUCCESSFUL);
        List<ItemInfo> episodes = List.of(episode);

        PrefsHelper.putValue(context, "premium", false);
        PrefsHelper.putValue(context, "pref_auto_download", true);
        PrefsHelper.putValue(context, "pref_auto_download_wifi", false);
        // Not premium: nothing is queued although the setting is on.
        assertTrue(runAsync(new AutoDownloadTask(context, episodes)).isEmpty());

        PrefsHelper.putValue(context, "premium", true);
        PrefsHelper.putValue(context, "pref_auto_download", false);
        // Premium but the setting off: nothing.
        assertTrue(runAsync(new AutoDownloadTask(context, episodes)).isEmpty());

        PrefsHelper.putValue(context, "pref_auto_download", true);
        PrefsHelper.putValue(context, "pref_auto_download_wifi", true);
        setWifi(false);
        // Wi-Fi required while on cellular: nothing is returned and nothing is queued.
        assertTrue(runAsync(new AutoDownloadTask(context, episodes)).isEmpty());
        assertTrue(queuedDownloads().isEmpty());

        setWifi(true);
        assertEquals(List.of(0), runAsync(new AutoDownloadTask(context, episodes)));
        // Since rows build up over the test, a count of one proves the earlier runs queued
        // nothing.
        assertEquals(1, queuedDownloads().size());
    }

    @Test
    public void opmlStreamIsParsedIntoPodcasts() throws Exception {
        File opml = new File(context.getFilesDir(), "subs.opml");
        Files.writeString(opml.toPath(), "<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>Mine</title></head><body>"
                + "<outline text=\"Podcasts\"><outline type=\"rss\" text=\"Garden Hour\" xmlUrl=\"http://localhost:8765/garden.xml\"/>"
                + "<outline type=\"rss\" xmlUrl=\"http://localhost:8765/sky.xml\"/></outline></body></opml>");
        try (InputStream in = new FileInputStream(opml)) {
            // The task reads the stream inside the try, so the stream is closed only after the
            // result is back.
            List<ItemInfo> podcasts = runAsync(new StreamParseTask(in));
            assertEquals(2, podcasts.size());
            assertEquals("Garden Hour", podcasts.get(0).getCallback().getTitle());
            assertEquals("http://localhost:8765/garden.xml", podcasts.get(0).getCallback().getFeedUrl().toString());
            // The missing text gives a null title, not the N/A fallback that FeedParser uses.
            assertNull(podcasts.get(1).getCallback().getTitle());
            assertEquals("http://localhost:8765/sky.xml", podcasts.get(1).getCallback().getFeedUrl().toString());
        }
    }
}
