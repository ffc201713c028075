/*
 * Robolectric tests for the watch's download flow. They cover DownloadActivity,
 * DownloadManagerActivity, UpdateActivity and a BandwidthWaiter posted against EpisodeActivity.
 * Each test starts with a new database helper, cleared prefs, one podcast row and an active
 * network that reports only Bluetooth. It then seeds episode rows and DownloadManager entries
 * through the helper methods. Settings screens are answered by handing a result back through
 * ShadowActivity.receiveResult, and dialogs are answered by clicking their yes or no view. Time
 * moves forward through main-looper idling (idleFor) or wall-clock polling (runUntil, started), so
 * delayed posts and background threads both get to finish.
 */
package com.eldetor.wearcasts.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.drawer.WearableActionDrawerView;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;

import data.EpisodeDao;
import database.DatabaseHelper;
import q8.Episode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Notification;
import android.content.ComponentName;
import androidx.media.MediaBrowserServiceCompat;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import org.robolectric.android.controller.ServiceController;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.DownloadRowsShadow;

/**
 * The watch's download screens: DownloadActivity (Wi-Fi, Bluetooth settings, then the episodes are queued), the
 * download manager over the watch's database and DownloadManager, UpdateActivity and the high-bandwidth waits.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDownloadScreensTest {
    /**
     * Action expected on the Wi-Fi screen intent that the activities start for a result; tests
     * compare the first started-for-result intent against it.
     */
    static final String ADD_NETWORK = "com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Row id of the podcast inserted in setUp; every episode row points to it through "pid", and
     * UpdateActivity receives it as the "podcastid" extra.
     */
    private long podcastId;

    @Before
    public void setUp() {
        // Clearing the static singleton makes getInstance below build a new helper for this test's
        // application instead of returning one kept from an earlier test.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // commit writes synchronously, so the cleared prefs are in place before any activity reads
        // them.
        PrefsHelper.getPrefs(context).edit().clear().commit();
        ContentValues podcast = new ContentValues();
        podcast.put("title", "Garden Hour");
        podcast.put("url", "http://localhost:8765/garden.xml");
        podcastId = DatabaseHelper.getInstance(context).getDatabase().insert("tbl_podcasts", null, podcast);
        // Every test begins with only a Bluetooth transport, so the screens under test find no
        // Wi-Fi and first ask for the Wi-Fi screen.
        network(NetworkCapabilities.TRANSPORT_BLUETOOTH);
    }

    @After
    public void tearDown() {
        // RUNNING is static on the shadow, so progress seeded in one test would otherwise still be
        // there in the next.
        DownloadRowsShadow.RUNNING.clear();
    }

    /**
     * Inserts an episode for the setUp podcast and returns its id cut to int, the type
     * EpisodeDao.getEpisode takes; tests pass status 0 and downloadId 0 for an episode that has
     * not been queued.
     */
    int episodeRow(String title, int status, long downloadId) {
        ContentValues values = new ContentValues();
        values.put("pid", podcastId);
        values.put("title", title);
        values.put("mediaurl", "http://localhost:8765/" + title + ".mp3");
        values.put("download_status", status);
        values.put("download_id", downloadId);
        return (int) DatabaseHelper.getInstance(context).insert(values);
    }

    /** A download queued in DownloadManager; Robolectric's ids start at 0, the system's at 1, so 0 is passed over. */
    long enqueued(String title) {
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        long id = downloads.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://localhost:8765/" + title + ".mp3")).setTitle(title));
        if (id > 0) return id;
        // The removed id-0 entry would otherwise stay in DownloadManager and be counted by the
        // empty-query check in the cancel-all test; the recursive call then gets id 1.
        downloads.remove(id);
        return enqueued(title);
    }

    /**
     * Reloads the row on every call, so runUntil conditions see status changes written by
     * background work.
     */
    int status(int episodeId) {
        return EpisodeDao.getEpisode(context, episodeId).getDownloadStatus();
    }

    /**
     * Replaces the capabilities of the current active network, so afterwards only the given
     * transport is reported.
     */
    void network(int transport) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    void bluetooth(boolean on) {
        // Switches the shadowed default adapter; with it on, the screens also open Bluetooth
        // settings before downloading.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(on);
    }

    /**
     * Polls the condition. Each round runs 5 ms of main-looper time and sleeps 2 ms of real time
     * so background threads can progress. The limit is wall-clock time, and running out throws
     * AssertionError so the test fails.
     */
    void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(2);
        }
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every delayed post that falls
     * due, so long timeouts pass without real waiting.
     */
    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Clicks the view in the most recent dialog, then drains the main looper so work posted by the
     * click handler runs before the next assertion.
     */
    void clickDialog(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the title of the latest yes/no dialog; callers compare it with the string resource of
     * the prompt they expect.
     */
    String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_yesno_title)).getText().toString();
    }

    /**
     * Checks every toast shown during the test, not just the latest, so a toast followed by
     * another still counts.
     */
    boolean toasted(int stringId) {
        return ShadowToast.showedToast(context.getString(stringId));
    }

    /** The next activity the screen started by its class (the settings screens it opened are passed over), or null. */
    Intent started(ShadowActivity screen, Class<?> screenClass) throws InterruptedException {
        return started(screen, screenClass, 5_000);
    }

    /**
     * Each getNextStartedActivity call consumes one intent, so intents for other classes are
     * dropped on the way. When the queue is empty it advances the looper 5 ms and sleeps 2 ms.
     * Returning null after ms of wall time lets short limits such as 300 assert that nothing was
     * started.
     */
    Intent started(ShadowActivity screen, Class<?> screenClass, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Intent intent = screen.getNextStartedActivity();
            if (intent == null) {
                idleFor(5);
                Thread.sleep(2);
            } else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screenClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    DownloadActivity download(ArrayList<Episode> episodes, boolean fromPhone) {
        // The "episodes" extra is only added when a list is given, so a null list tests the screen
        // with the extra absent.
        Intent intent = new Intent(context, DownloadActivity.class).putExtra("phone_download", fromPhone);
        if (episodes != null) intent.putExtra("episodes", episodes);
        // setup runs the lifecycle through resume, so the screen's first settings request has
        // already been made when this returns.
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    @Test
    public void downloadScreenGetsWifiAndBluetoothThenQueuesAndOpensTheManager() throws Exception {
        // Both rows start at status 0 with no download id, the not-yet-queued state.
        int a = episodeRow("frost", 0, 0), b = episodeRow("thaw", 0, 0);
        bluetooth(true);
        DownloadActivity activity = download(new ArrayList<>(List.of(EpisodeDao.getEpisode(context, a), EpisodeDao.getEpisode(context, b))), true);
        ShadowActivity screen = shadowOf(activity);

        // Only Bluetooth is up, so the first request is the Wi-Fi screen.
        Intent wifi = screen.getNextStartedActivityForResult().intent;
        assertEquals(ADD_NETWORK, wifi.getAction());
        // Wi-Fi is switched on before the result comes back, so the screen's check after RESULT_OK
        // finds it.
        network(NetworkCapabilities.TRANSPORT_WIFI);
        screen.receiveResult(wifi, Activity.RESULT_OK, null);
        idleFor(10);
        // Bluetooth is on, so the next request is Bluetooth settings; answering with
        // RESULT_CANCELED still lets the queueing go on.
        Intent bluetoothSettings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, bluetoothSettings.getAction());
        screen.receiveResult(bluetoothSettings, Activity.RESULT_CANCELED, null);

        // Queued rows carry DownloadManager.STATUS_PENDING, and a positive download id shows a
        // real DownloadManager entry was made.
        runUntil(() -> status(a) == DownloadManager.STATUS_PENDING && status(b) == DownloadManager.STATUS_PENDING, 5_000);
        assertTrue(EpisodeDao.getEpisode(context, b).getDownloadId() > 0);
        Intent manager = started(screen, DownloadManagerActivity.class);
        assertEquals(DownloadManagerActivity.class.getName(), manager.getComponent().getClassName());
        assertTrue(manager.getBooleanExtra("phone_download", false));
        // The screen finishes after a delay; one second of looper time covers it.
        idleFor(1_000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadScreenWithoutEpisodesClosesWhenNoNetworkComesBack() throws Exception {
        DownloadActivity activity = download(null, true);
        assertEquals(ADD_NETWORK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // No result is ever delivered for the Wi-Fi screen. After 21 s of looper time the screen
        // has given up and finished without opening the manager.
        idleFor(20_000);
        idleFor(1_000);
        assertTrue(activity.isFinishing());
        assertNull(started(shadowOf(activity), DownloadManagerActivity.class, 300));
    }

    @Test
    public void downloadScreenRules() throws Exception {
        int a = episodeRow("frost", 0, 0);
        ArrayList<Episode> episodes = new ArrayList<>(List.of(EpisodeDao.getEpisode(context, a)));
        // Wi-Fi settings left without a network: the screen closes and nothing is queued.
        DownloadActivity cancelled = download(episodes, true);
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idleFor(1_000);
        assertTrue(cancelled.isFinishing());
        // Status 0 shows nothing was queued for the episode.
        assertEquals(0, status(a));

        // Wi-Fi chosen but never connected: once the check time is over the episodes are queued all the same.
        DownloadActivity noWifi = download(episodes, true);
        shadowOf(noWifi).receiveResult(shadowOf(noWifi).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // At 29 s nothing is queued yet, so the check time is longer than that. The next 1.5 s
        // (30.5 s in all) crosses it, and the queueing follows.
        idleFor(29_000);
        assertEquals(0, status(a));
        idleFor(1_500);
        runUntil(() -> status(a) == DownloadManager.STATUS_PENDING, 5_000);
        idleFor(1_000);
        assertTrue(noWifi.isFinishing());
        // The manager is not opened when queueing follows a failed Wi-Fi wait.
        assertNull(started(shadowOf(noWifi), DownloadManagerActivity.class, 300));

        // With the manager turned off for phone downloads a toast tells the download started instead.
        PrefsHelper.putValue(context, "pref_download_show_manager_phone_download", false);
        // Wi-Fi is already up, and the no_bluetooth extra is passed, so the only expected request
        // is the Wi-Fi one answered below.
        network(NetworkCapabilities.TRANSPORT_WIFI);
        DownloadActivity noManager = Robolectric.buildActivity(DownloadActivity.class, new Intent(context, DownloadActivity.class)
                .putExtra("episodes", episodes).putExtra("phone_download", true).putExtra("no_bluetooth", true)).setup().get();
        shadowOf(noManager).receiveResult(shadowOf(noManager).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        runUntil(() -> toasted(R.string.alert_episode_download_start), 5_000);
        assertNull(started(shadowOf(noManager), DownloadManagerActivity.class, 300));

        // No Wi-Fi settings screen on the watch, Wi-Fi already up and Bluetooth on: Bluetooth settings open.
        shadowOf(context).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "BluetoothSettings");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(settings);
        android.content.IntentFilter filter = new android.content.IntentFilter(Settings.ACTION_BLUETOOTH_SETTINGS);
        // Implicit intents only resolve to filters with CATEGORY_DEFAULT, so without it the
        // registered activity would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(settings, filter);
        bluetooth(true);
        DownloadActivity noWifiScreen = download(episodes, true);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(noWifiScreen).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Waits until the adapter is set and exactly that many row views are laid out, so later child
     * indexes refer to rows that exist.
     */
    DownloadManagerActivity manager(int rows) throws InterruptedException {
        DownloadManagerActivity activity = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.download_manager_list);
        runUntil(() -> list.getAdapter() != null && list.getChildCount() == rows, 5_000);
        return activity;
    }

    String rowText(DownloadManagerActivity activity, int position, int viewId) {
        RecyclerView list = activity.findViewById(R.id.download_manager_list);
        // position is a child index among laid-out views; the tests read it as list order.
        return ((TextView) list.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    /**
     * Calls the click listener directly with the drawer's item rather than opening the drawer,
     * checks that the right confirmation appears, then confirms with yes.
     */
    void menu(DownloadManagerActivity activity, int itemId, int confirmText) {
        WearableActionDrawerView drawer = activity.findViewById(R.id.download_manager_drawer);
        assertNotNull(drawer.getMenu().findItem(itemId));
        activity.onMenuItemClick(drawer.getMenu().findItem(itemId));
        assertEquals(context.getString(confirmText), dialogTitle());
        clickDialog(R.id.alert_dialog_yes);
    }

    @Test
    public void downloadManagerListsTheQueueWithProgressThenCancelsAllAndClearsTheFailed() throws Exception {
        long runningId = enqueued("frost"), pendingId = enqueued("thaw");
        // With 250 of 1000 seeded for the running entry, the first row's bar is expected at 25.
        DownloadRowsShadow.RUNNING.put(runningId, new long[]{250, 1000});
        int running = episodeRow("frost", DownloadManager.STATUS_RUNNING, runningId), pending = episodeRow("thaw", DownloadManager.STATUS_PENDING, pendingId);
        // The successful row is not listed, which is why manager waits for three rows: running,
        // pending and failed, in that order.
        int failed = episodeRow("gale", DownloadManager.STATUS_FAILED, 0), done = episodeRow("calm", DownloadManager.STATUS_SUCCESSFUL, 0);
        DownloadManagerActivity activity = manager(3);
        // Failed downloads bring the one-time offer to open Bluetooth settings for downloads.
        assertEquals(context.getString(R.string.confirm_bluetooth_settings), dialogTitle());
        clickDialog(R.id.alert_dialog_no);
        assertTrue(rowText(activity, 0, R.id.watch_row_title).contains("frost"));
        assertEquals(context.getString(R.string.watch_download_running), rowText(activity, 0, R.id.watch_row_subtitle));
        ProgressBar progress = ((RecyclerView) activity.findViewById(R.id.download_manager_list)).getChildAt(0).findViewById(R.id.watch_row_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(25, progress.getProgress());
        assertEquals(context.getString(R.string.watch_download_pending), rowText(activity, 1, R.id.watch_row_subtitle));
        assertEquals(context.getString(R.string.watch_download_failed), rowText(activity, 2, R.id.watch_row_subtitle));

        menu(activity, R.id.menu_download_manager_cancel_all, R.string.alert_downloads_cancel_all);
        // Cancel all resets the running and pending rows to 0 and removes their DownloadManager
        // entries. The failed and successful rows keep their status.
        runUntil(() -> status(running) == 0 && status(pending) == 0, 5_000);
        assertEquals(DownloadManager.STATUS_FAILED, status(failed));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, status(done));
        try (android.database.Cursor rows = context.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
            assertEquals(0, rows.getCount());
        }
        // A failed download is left, so the list shows it again a moment later.
        idleFor(3_500);
        RecyclerView list = activity.findViewById(R.id.download_manager_list);
        runUntil(() -> list.getChildCount() == 1, 5_000);
        assertFalse(activity.isFinishing());

        menu(activity, R.id.menu_download_manager_clear_failed, R.string.alert_downloads_clear_failed);
        // Clearing the last row closes the screen, and the failed row goes back to status 0.
        runUntil(activity::isFinishing, 5_000);
        assertEquals(0, status(failed));
        assertTrue(toasted(R.string.alert_downloads_all_failed_cleared));
    }

    @Test
    public void restartWaitsForANetworkBluetoothAndBandwidthThenClearAllEmptiesTheQueue() throws Exception {
        int failed = episodeRow("gale", DownloadManager.STATUS_FAILED, 0), pending = episodeRow("thaw", DownloadManager.STATUS_PENDING, enqueued("thaw"));
        // Marks the Bluetooth-settings offer as already shown, so no dialog opens on launch,
        // unlike the previous test.
        PrefsHelper.putValue(context, "download_manager_error_error_shown", true);
        bluetooth(true);
        DownloadManagerActivity activity = manager(2);
        ShadowActivity screen = shadowOf(activity);

        menu(activity, R.id.menu_download_manager_restart_all, R.string.alert_downloads_restart_all);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Restart registers exactly one network callback; the test fires onAvailable by hand to
        // say a network arrived.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(cm.getActiveNetwork());
        Intent bluetoothSettings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, bluetoothSettings.getAction());
        screen.receiveResult(bluetoothSettings, Activity.RESULT_OK, null);
        // Only the Bluetooth link: it waits for a fast network, then downloads over the current one.
        idleFor(100);
        // Timeline on a Bluetooth-only link: the wait toast within 100 ms, the row still failed at
        // 10.1 s, and after 11.1 s the row queued with an id and the failure toast. Three seconds
        // later the start toast appears.
        assertTrue(toasted(R.string.alert_waiting_high_bandwidth));
        idleFor(10_000);
        assertEquals(DownloadManager.STATUS_FAILED, status(failed));
        idleFor(1_000);
        runUntil(() -> status(failed) == DownloadManager.STATUS_PENDING, 5_000);
        assertTrue(EpisodeDao.getEpisode(context, failed).getDownloadId() > 0);
        assertTrue(toasted(R.string.alert_failed_high_bandwidth));
        idleFor(3_000);
        assertTrue(toasted(R.string.alert_episode_download_start));

        // Clear all resets both the failed and the pending row to 0 and closes the screen.
        menu(activity, R.id.menu_download_manager_clear_all, R.string.alert_downloads_clear_all);
        runUntil(activity::isFinishing, 5_000);
        assertEquals(0, status(failed));
        assertEquals(0, status(pending));
        assertTrue(toasted(R.string.alert_downloads_all_cleared));
    }

    @Test
    public void updateScreenAsksForANetworkAndQueuesThePodcastSync() throws Exception {
        // The executor drops every runnable, so enqueued work stays enqueued and its info and
        // input can be read.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(r -> { }).build());
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(context, UpdateActivity.class).putExtra("podcastid", (int) podcastId)).setup().get();
        // Bluetooth only, so the screen reports no network. The first yes leads to the
        // auto-connect prompt, and yes there stores true in that pref.
        assertEquals(context.getString(R.string.alert_episode_network_notfound), dialogTitle());
        clickDialog(R.id.alert_dialog_yes);
        assertEquals(context.getString(R.string.alert_episode_network_notfound_disable_prompt), dialogTitle());
        clickDialog(R.id.alert_dialog_yes);
        assertTrue(q8.Prefs.getBoolean(context, "pref_high_bandwidth_auto_connect_network"));
        Intent wifi = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ADD_NETWORK, wifi.getAction());
        shadowOf(activity).receiveResult(wifi, Activity.RESULT_OK, null);

        // A podcast id in the intent makes the screen enqueue unique work named
        // "manual_sync_podcasts" with that id and the phone-sync flag.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("manual_sync_podcasts").get();
        assertEquals(1, work.size());
        Data input = input(work.get(0));
        assertTrue(input.getBoolean("phone_episodes_sync", false));
        assertEquals((int) podcastId, input.getInt("podcastid", 0));
        // The screen closes after a delay; two seconds of looper time cover it.
        idleFor(2_000);
        assertTrue(activity.isFinishing());
    }

    Data input(WorkInfo info) {
        // Looks up the stored work spec by the WorkInfo's id to get the input Data the work was
        // enqueued with.
        return WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString()).input;
    }

    @Test
    public void updateScreenRules() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(r -> { }).build());
        // Declining the first prompt removes the update notification and queues nothing.
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("updates", "Updates", NotificationManager.IMPORTANCE_DEFAULT));
        // The notification is posted under the id the app reads from this resource, so the test
        // can see the screen remove it.
        int notificationId = context.getResources().getInteger(R.integer.podcast_update_notification);
        notifications.notify(notificationId, new Notification.Builder(context, "updates").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        // No podcastid extra is given for either screen in this test.
        UpdateActivity declined = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        clickDialog(R.id.alert_dialog_no);
        idleFor(2_000);
        assertTrue(declined.isFinishing());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Without a podcast the whole update is queued, and "no" to auto-connect stores nothing.
        UpdateActivity whole = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        clickDialog(R.id.alert_dialog_yes);
        clickDialog(R.id.alert_dialog_no);
        assertFalse(q8.Prefs.getBoolean(context, "pref_high_bandwidth_auto_connect_network"));
        shadowOf(whole).receiveResult(shadowOf(whole).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Without a podcast the work is found by the SyncWorker class-name tag with phone_update
        // set, and no "manual_sync_podcasts" work exists.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag(com.eldetor.wearcasts.Services.SyncWorker.class.getName()).get();
        assertEquals(1, work.size());
        assertTrue(input(work.get(0)).getBoolean("phone_update", false));
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("manual_sync_podcasts").get().isEmpty());
    }

    @Test
    public void episodeScreenWaitsForBandwidthThenChecksTheDownloadNetwork() throws Exception {
        int id = episodeRow("frost", 0, 0);
        // The created service's binder is registered for bindService, so EpisodeActivity's bind to
        // MediaPlayerService connects.
        ServiceController<MediaPlayerService> player = Robolectric.buildService(MediaPlayerService.class).create();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                player.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        EpisodeActivity activity = Robolectric.buildActivity(EpisodeActivity.class, new Intent(context, EpisodeActivity.class)
                .putExtra("episode", EpisodeDao.getEpisode(context, id))).setup().get();
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        // The waiter is posted straight onto the main looper with the timeout read from resources,
        // so its timing can be driven by idleFor.
        handler.post(new BandwidthWaiter(activity, new int[]{0}, handler, context.getResources().getInteger(R.integer.high_bandwidth_timeout_seconds)));
        idleFor(100);
        assertTrue(toasted(R.string.alert_waiting_high_bandwidth));
        idleFor(10_000);
        // The failure toast appears between 10.1 s and 11.1 s of looper time, not before.
        assertFalse(toasted(R.string.alert_failed_high_bandwidth));
        idleFor(1_000);
        assertTrue(toasted(R.string.alert_failed_high_bandwidth));
        // The first download's notice about downloading on the charger.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.alert_high_bandwidth_charger_downloading),
                ((TextView) dialog.findViewById(R.id.alert_dialog_choices_title)).getText().toString());
        idleFor(3_000);
        // The start toast follows three seconds after the charger notice.
        assertTrue(toasted(R.string.alert_episode_download_start));
        // The service is destroyed at the end of the test.
        player.destroy();
    }

    @Test
    public void aTappedFailedRowIsRetriedAloneOnceANetworkComes() throws Exception {
        // Both rows start as failed with no download id.
        int first = episodeRow("gale", DownloadManager.STATUS_FAILED, 0), second = episodeRow("hail", DownloadManager.STATUS_FAILED, 0);
        PrefsHelper.putValue(context, "download_manager_error_error_shown", true);
        DownloadManagerActivity activity = manager(2);
        ((RecyclerView) activity.findViewById(R.id.download_manager_list)).getChildAt(1).performClick();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Fires the single registered network callback to say a network arrived.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(cm.getActiveNetwork());
        // Bluetooth is off, so the download starts at once.
        runUntil(() -> status(second) == DownloadManager.STATUS_PENDING, 5_000);
        idleFor(100);
        assertEquals(DownloadManager.STATUS_FAILED, status(first));
        // Once the retry starts, the network callback is unregistered, and the first row stays
        // failed.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        idleFor(1_000);
        // After a second of looper time the list refreshes to show the first row failed and the
        // tapped one pending.
        assertEquals(context.getString(R.string.watch_download_failed), rowText(activity, 0, R.id.watch_row_subtitle));
        assertEquals(context.getString(R.string.watch_download_pending), rowText(activity, 1, R.id.watch_row_subtitle));
    }

    @Test
    public void aRowThatDownloadManagerReportsFailedIsRetriedAndItsNetworkWaitEndsWithTheScreen() throws Exception {
        long id = enqueued("gale");
        // Shadow.extract returns the custom shadow registered for DownloadManager; its request for
        // the id is then marked failed.
        DownloadRowsShadow rows = org.robolectric.shadow.api.Shadow.extract(context.getSystemService(DownloadManager.class));
        shadowOf(rows.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        // The database says running, but the screen shows the row as failed, taking
        // DownloadManager's status.
        int row = episodeRow("gale", DownloadManager.STATUS_RUNNING, id);
        PrefsHelper.putValue(context, "download_manager_error_error_shown", true);
        bluetooth(true);
        org.robolectric.android.controller.ActivityController<DownloadManagerActivity> screen = Robolectric.buildActivity(DownloadManagerActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.download_manager_list);
        runUntil(() -> list.getChildCount() == 1, 5_000);
        assertEquals(context.getString(R.string.watch_download_failed), rowText(screen.get(), 0, R.id.watch_row_subtitle));
        list.getChildAt(0).performClick();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Tapping the failed row registers one network callback to wait for a network.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

        // Leaving the screen ends the wait: once its time is up nothing opens and nothing is queued.
        screen.pause().stop().destroy();
        // 31 s is past the wait's limit; no settings screen was requested and the row keeps its
        // database status.
        idleFor(31_000);
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
        assertEquals(DownloadManager.STATUS_RUNNING, status(row));
    }
}
