/*
 * Runs watch features started from outside any screen and checks what they leave behind. The
 * listen-rewards run is started by a "/phone_2" data item and judged by the "/watch" replies
 * collected in setUp, the log and preferences. The weather worker runs through WorkManager's test
 * driver or directly through TestWorkerBuilder, with a location set on the fused client. The tile
 * and Bluetooth tests start MediaPlayerService, register its binder and follow its session through
 * a MediaControllerCompat. Preferences and five tables are emptied before each test, and the
 * server, purchases, location and player are torn down after it.
 */
package com.eldetor.wearcasts.Services;

import com.eldetor.wearcasts.Activities.WatchEpisodeTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.billingclient.api.BillingClient;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Settings.SettingsDisplayAmbientActivity;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.media.util.AppFiles;
import database.DatabaseHelper;
import o8.AppActions;
import q8.Prefs;
import stubs.LocalServer;
import stubs.MediaSessionRouter;
import stubs.RealtimeAudioTrackShadow;

/**
 * The watch's listen-rewards payout run, its ambient weather, the random-episode tile and the Bluetooth auto-start,
 * each started as the app or Android starts it, against the local server stand-in and MediaPlayerService's session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouter.SessionShadow.class, MediaSessionRouter.TransportShadow.class,
        MediaSessionRouter.ControllerShadow.class, RealtimeAudioTrackShadow.class})
public class WatchRewardsWeatherTileTest {
    private final Application context = RuntimeEnvironment.getApplication();
    // Its root is the served folder, deleted by JUnit after each test.
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    // Stays null until serve is first called, so tests without network start no server.
    private LocalServer server;
    // Every reply under a "/watch" path, in arrival order.
    private final List<DataMap> toPhone = new ArrayList<>();
    // Set only by startPlayer; tearDown destroys it when set.
    private org.robolectric.android.controller.ServiceController<MediaPlayerService> started;
    private MediaPlayerService service;
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        PrefsHelper.getPrefs(context).edit().clear().commit();
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The prefix "/watch" is broader than the other test's "/watch_".
        Wearable.getDataClient(context).addListener(events -> events.forEach(e -> {
            if (e.getDataItem().getUri().getPath().startsWith("/watch")) toPhone.add(DataMapItem.fromDataItem(e.getDataItem()).getDataMap());
        }));
        // Rows are deleted instead of replacing the singleton; the rewards table is among them, so
        // payoutRows starts at zero.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        for (String table : new String[]{"tbl_podcasts", "tbl_podcast_episodes", "tbl_playlists", "tbl_playlists_xref", DatabaseHelper.TABLE_USAGE_REWARDS})
            db.delete(table, null, null);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Cleared so a premium bought by buyPremium does not carry into the next test.
        BillingClient.setTestPurchases(List.of());
        // A null location leaves the next weather run without a fix.
        FusedLocationProviderClient.setLocation(context, null);
        // The pause lets background threads post their results, which idle then runs before the
        // player is destroyed.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        if (started != null) started.destroy();
        if (server != null) server.close();
    }

    /** The folder served at the app's URLs. */
    void serve(String path, String text) throws Exception {
        // The server starts against the folder root on the first call; later calls only add files.
        if (server == null) server = new LocalServer(folder.getRoot().toPath(), LocalServer.APP_PORT);
        Path file = folder.getRoot().toPath().resolve(path);
        // Creates nested folders, such as "v1/oauth2" for the token file.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    // Same loop as in the import tests, with a 2 ms real sleep per pass.
    void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(2);
        }
    }

    /* Listen rewards */

    static final String REWARDS = "listen_rewards/3VLpu5F";

    // The rewards config JSON: price "0.01" per minute, the minimum payout as a string,
    // payout_days "14", and token and payout URLs on the local server; disable true switches
    // rewards off remotely.
    static String rewardsConfig(boolean disable, String minimumPayout) {
        return "{\"limit_minutes\": 6000, \"clientid\": \"client33\", \"secret\": \"s33cret\","
                + " \"paypal_token_url\": \"http://localhost:8765/v1/oauth2/token.json\","
                + " \"paypal_payout_url\": \"http://localhost:8765/v1/payments/payouts\","
                + " \"paypal_payout_subject\": \"Your listen rewards\", \"paypal_payout_body\": \"You earned %s\","
                + " \"price\": \"0.01\", \"disable\": " + disable + ", \"minimum_payout\": \"" + minimumPayout + "\", \"payout_days\": \"14\"}";
    }

    /** The phone asks for a payout: its "/phone_N" item reaches the watch's ImportService, which starts the run. */
    void phoneAsksForPayout() {
        // Built directly rather than through DownloadHelper, under the "/phone_2" path.
        PutDataMapRequest request = PutDataMapRequest.create("/phone_2");
        request.getDataMap().putBoolean("_listen_rewards_payout", true);
        // The data layer reports a put only when the item's content changes, so a fresh nanoTime
        // lets a repeated request still reach the service.
        request.getDataMap().putLong("time", System.nanoTime());
        Wearable.getDataClient(context).putDataItem(request.asPutDataRequest());
        // Idling runs the whole run before returning, which is why the tests assert right after
        // the call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> payoutStatuses() {
        List<String> out = new ArrayList<>();
        // Statuses in the order sent, so one request gives a one-element list.
        for (DataMap map : toPhone) if (map.containsKey("payout_status")) out.add(map.getString("payout_status"));
        return out;
    }

    long payoutRows() {
        // Rows in the usage rewards table, where paid-out periods are recorded.
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), DatabaseHelper.TABLE_USAGE_REWARDS);
    }

    static String logged() {
        StringBuilder out = new StringBuilder();
        // All log messages joined, so the payout request body can be searched.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) out.append(item.msg);
        return out.toString();
    }

    @Test
    public void rewardsRunTotalsTheMonthAndThePayoutIsRefused() throws Exception {
        // Only the config and the token are served.
        serve(REWARDS, rewardsConfig(false, "1.00"));
        serve("v1/oauth2/token.json", "{\"access_token\": \"token-1\"}");
        Prefs.put(context, "premium_plus", true);
        // 30000 s is 500 minutes, at 0.01 a minute 5.00, above the 1.0 minimum, so a payout is
        // tried with value "5.0".
        Prefs.put(context, "listen_time_monthly_seconds", 30_000);           // 500 minutes at 0.01: 5.00
        Prefs.put(context, "listen_time_minimum_payout", 1.0f);
        Prefs.put(context, "listen_rewards_email_address", "ann@example.com");

        phoneAsksForPayout();

        assertEquals(List.of("payout_error"), payoutStatuses());
        String log = logged();                                              // the request went out and was refused
        // The log holds the request's receiver and value and the refusal.
        assertTrue(log, log.contains("\"receiver\": \"ann@example.com\"") && log.contains("\"value\": \"5.0\"") && log.contains("NOT_AUTHORIZED"));
        // A refused payout records nothing: no row, the monthly seconds kept, no total saved.
        assertEquals(0, payoutRows());
        assertEquals(30_000, Prefs.getInt(context, "listen_time_monthly_seconds"));
        assertFalse(Prefs.contains(context, "listen_time_total_seconds"));
        // Price and payout days are copied from the config into preferences.
        assertEquals(0.01f, Prefs.getFloat(context, "listen_time_current_price"), 1e-6);
        assertEquals(14, Prefs.getInt(context, "listen_time_payout_days"));
        // The last message is the rewards update, whose last_run_date matches the stored last run.
        DataMap update = toPhone.get(toPhone.size() - 1);
        assertTrue(update.getBoolean("_listen_rewards_watch"));
        assertEquals("ann@example.com", update.getString("email"));
        assertEquals(30_000, update.getInt("monthly_seconds"));
        assertEquals(14, update.getInt("payout_days"));
        assertEquals(Prefs.getString(context, "listen_rewards_last_run"), update.getString("last_run_date"));
    }

    @Test
    public void rewardsRunReportsUnderMinimumNoEmailMissingConfigAndStopsWhenTurnedOff() throws Exception {
        serve(REWARDS, rewardsConfig(false, "1.00"));
        Prefs.put(context, "premium_plus", true);
        Prefs.put(context, "listen_time_minimum_payout", 1.0f);
        // 3000 s is 50 minutes, 0.50 at 0.01, under the 1.00 minimum.
        Prefs.put(context, "listen_time_monthly_seconds", 3_000);            // 50 minutes: 0.50
        phoneAsksForPayout();
        assertEquals(List.of("under_minimum"), payoutStatuses());

        toPhone.clear();
        Prefs.put(context, "listen_time_monthly_seconds", 30_000);
        // No email preference was ever set, so with 5.00 due the run stops at no_email_payout.
        phoneAsksForPayout();
        assertEquals(List.of("no_email_payout"), payoutStatuses());

        toPhone.clear();
        Files.delete(folder.getRoot().toPath().resolve(REWARDS));           // the config cannot be fetched
        phoneAsksForPayout();
        assertEquals(List.of("payout_error"), payoutStatuses());
        // Only the error status is sent, with no rewards update after it.
        assertEquals(1, toPhone.size());

        serve(REWARDS, rewardsConfig(true, "1.00"));                         // the service turns rewards off
        phoneAsksForPayout();
        // A config with disable true is stored as the remote-disabled preference.
        assertTrue(Prefs.getBoolean(context, "listen_time_rewards_remote_disabled"));
        toPhone.clear();
        phoneAsksForPayout();                                                // from then on nothing is fetched or sent
        assertEquals(List.of(), toPhone);

        Prefs.remove(context, "listen_time_rewards_remote_disabled");
        // With the remote flag gone, a missing premium_plus alone keeps the run from fetching or
        // sending.
        Prefs.remove(context, "premium_plus");                               // not a Plus account: rewards are off
        phoneAsksForPayout();
        assertEquals(List.of(), toPhone);
        assertEquals(0, payoutRows());
    }

    /* Weather */

    static String weather(double tempF, double tempC, int rain, int humidity) {
        // Twenty-four identical hours carrying the given rain and humidity, never snow; feels-like
        // is temp + 4 °F and + 2 °C, so 95.4 °F feels like 99.4.
        StringBuilder hours = new StringBuilder();
        for (int h = 0; h < 24; h++)
            hours.append(h > 0 ? "," : "").append("{\"temp_f\": ").append(tempF).append(", \"will_it_snow\": 0, \"will_it_rain\": ")
                    .append(rain).append(", \"humidity\": ").append(humidity).append("}");
        return "{\"current\": {\"temp_f\": " + tempF + ", \"temp_c\": " + tempC + ", \"feelslike_f\": " + (tempF + 4)
                + ", \"feelslike_c\": " + (tempC + 2) + ", \"humidity\": " + humidity + "},"
                + " \"forecast\": {\"forecastday\": [{\"hour\": [" + hours + "]}]}}";
    }

    void at(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The location the fused client reports for this context until tearDown sets it back to
        // null.
        FusedLocationProviderClient.setLocation(context, location);
    }

    void buyPremium() throws InterruptedException {
        // Adds the one-time premium product as a test purchase, runs the checker and waits until
        // AppUtils.isPremium reports true.
        BillingClient.setTestPurchases(List.of(new com.android.billingclient.api.Purchase(BillingClient.ProductType.INAPP,
                context.getString(R.string.productId_premium_onetime), "t1")));
        new com.eldetor.wearcastslibrary.BillingPurchaseChecker(context).call();
        runUntil(() -> utils.AppUtils.isPremium(context), 5_000);
    }

    @Test
    public void ambientWeatherTurnedOnFetchesTheWeatherHereAndSetsTheAlert() throws Exception {
        serve("weather/current.json", weather(95.4, 35.2, 1, 40));
        at(51.5, -0.12);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        buyPremium();
        SettingsDisplayAmbientActivity settings = Robolectric.buildActivity(SettingsDisplayAmbientActivity.class).setup().get();
        // The clicks turn on ambient weather and its alerts as a user would.
        settings.findViewById(R.id.settings_display_ambient_weather_layout).performClick();
        settings.findViewById(R.id.settings_display_ambient_weather_alerts_layout).performClick();

        // The settings screen enqueues the unique work "weather_worker"; marking its constraints
        // and period delay met lets it run now.
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("weather_worker").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(work.getId());
        runUntil(() -> Prefs.contains(context, "current_weather_temp") && Prefs.contains(context, "weather_alert_rain"), 10_000);

        // No Celsius preference, so 95.4 °F is stored as 95.
        assertEquals(95, Prefs.getInt(context, "current_weather_temp"));
        // Feels-like is stored only when its display preference is on, and it is off here.
        assertFalse(Prefs.contains(context, "current_weather_feels_like"));
        // will_it_rain 1 sets the rain alert and 95 °F the high-temperature alert; humidity 40
        // raises no humidity alert.
        assertTrue(Prefs.getBoolean(context, "weather_alert_rain") && Prefs.getBoolean(context, "weather_alert_high_temp"));
        assertFalse(Prefs.getBoolean(context, "weather_alert_snow") || Prefs.getBoolean(context, "weather_alert_low_temp")
                || Prefs.getBoolean(context, "weather_high_humidity"));
        ImageView alert = new ImageView(context);
        // updateWeatherAlert shows the icon because an alert is set.
        AppActions.updateWeatherAlert(context, alert);
        assertEquals(View.VISIBLE, alert.getVisibility());
    }

    WorkInfo.State retryState() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("weather_retry_worker").get();
        // The latest retry run's state, or null when no retry was ever enqueued.
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    @Test
    public void weatherWithoutAFixRetriesAtMostThreeTimesAndAFixCancelsTheRetryAndReadsTheOptions() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Prefs.put(context, "current_weather_temp", 70);                     // an earlier reading
        // Run directly, with no location set in this test.
        androidx.work.testing.TestWorkerBuilder.from(context, Weather.class).build().doWork();
        shadowOf(Looper.getMainLooper()).idle();
        // A run without a fix drops the earlier reading and counts its first retry.
        assertFalse(Prefs.contains(context, "current_weather_temp"));
        assertEquals(1, Prefs.getInt(context, "weather_retry_count"));
        assertEquals(WorkInfo.State.ENQUEUED, retryState());

        // At 3 the next failure clears the count and cancels the retry instead of queuing another.
        Prefs.put(context, "weather_retry_count", 3);                        // the third retry found no fix either
        androidx.work.testing.TestWorkerBuilder.from(context, Weather.class).build().doWork();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Prefs.contains(context, "weather_retry_count"));
        assertEquals(WorkInfo.State.CANCELLED, retryState());

        // With the count gone, a failure starts over by queuing a retry.
        androidx.work.testing.TestWorkerBuilder.from(context, Weather.class).build().doWork();   // a retry is queued again
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkInfo.State.ENQUEUED, retryState());
        serve("weather/current.json", weather(20.0, -6.7, 0, 85));
        at(60.2, 24.9);
        // Celsius, feels-like and humidity display preferences on for the run with a fix.
        Prefs.put(context, "pref_display_weather_celsius", true);
        Prefs.put(context, "pref_display_weather_feels_like", true);
        Prefs.put(context, "pref_display_weather_humidity", true);
        androidx.work.testing.TestWorkerBuilder.from(context, Weather.class).build().doWork();
        runUntil(() -> Prefs.contains(context, "current_weather_temp"), 10_000);
        // -6.7 °C is stored as -7, feels-like -6.7 + 2 = -4.7 as -5, humidity as 85.
        assertEquals(-7, Prefs.getInt(context, "current_weather_temp"));
        assertEquals(-5, Prefs.getInt(context, "current_weather_feels_like"));
        assertEquals(85, Prefs.getInt(context, "current_weather_humidity"));
        assertFalse(Prefs.contains(context, "weather_alert_low_temp"));      // alerts are off
        // A run with a fix clears the retry count and cancels the queued retry.
        runUntil(() -> !Prefs.contains(context, "weather_retry_count"), 5_000);
        assertEquals(WorkInfo.State.CANCELLED, retryState());
    }

    /* The random-episode tile and the Bluetooth auto-start, on MediaPlayerService's session */

    void startPlayer() {
        // Same setup as the import tests' play test: binder registered for bindService, controller
        // on the session.
        started = Robolectric.buildService(MediaPlayerService.class).create();
        service = started.get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        controller = new MediaControllerCompat(context, service.getSessionToken());
    }

    int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // STATE_NONE stands in until the session has published any state.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    int downloadedEpisode(int podcastId, String title) throws Exception {
        int id = WatchTilesTest.episode(podcastId, title, 8);
        // Audio written at the episode's file path so it can be played from the watch.
        WatchEpisodeTest.audio(AppFiles.getEpisodeFileById(context, id), 60);
        return id;
    }

    @Test
    public void randomEpisodeTileTappedPlaysAPlayableEpisode() throws Exception {
        startPlayer();
        buyPremium();
        int podcast = WatchTilesTest.podcast("Garden Hour");
        int seeds = downloadedEpisode(podcast, "Seeds in winter"), roses = downloadedEpisode(podcast, "Pruning roses");
        RandomEpisodeTileService tile = Robolectric.buildService(RandomEpisodeTileService.class).create().get();

        // An empty clicked id only renders the layout, listing its click and image ids; nothing
        // starts.
        assertEquals(List.of("click:tile_play", "image:image_play"), WatchTilesTest.describe(WatchTilesTest.request(tile, "")));
        shadowOf(Looper.getMainLooper()).idle();                             // the tile's browser connects; nothing tapped yet
        assertEquals(PlaybackStateCompat.STATE_NONE, state());

        // "tile_play" as the clicked id; a position past 300 shows audio is advancing, not just a
        // state set.
        WatchTilesTest.request(tile, "tile_play");
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && service.player.getCurrentPosition() > 300, 10_000);
        // The pick is random, so either episode passes.
        assertTrue(List.of(seeds, roses).contains(service.currentEpisode.getWidth()));
    }

    @Test
    public void randomEpisodeTileWithoutEpisodesSaysSoAndIsLockedWithoutPremium() throws Exception {
        startPlayer();
        WatchTilesTest.episode(WatchTilesTest.podcast("Garden Hour"), "Heard already", 8);
        // The only episode is marked played, and premium was never bought in this test.
        DatabaseHelper.getInstance(context).getDatabase().execSQL("UPDATE tbl_podcast_episodes SET finished = 1");
        RandomEpisodeTileService tile = Robolectric.buildService(RandomEpisodeTileService.class).create().get();
        // Without premium the tile shows only the locked text.
        assertEquals(List.of("text:" + context.getString(R.string.premium_locked_tile)),
                WatchTilesTest.describe(WatchTilesTest.request(tile, "tile_play")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.alert_tile_random_no_episodes), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
    }

    // The device address placed on the auto-start list.
    static final String HEADPHONES = "00:11:22:AA:BB:CC";

    void headphonesConnect(String address) throws InterruptedException {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        // The broadcast Android sends when a Bluetooth device connects, carrying the device.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));     // the receiver waits 2.5 s before it resumes
    }

    @Test
    public void headphonesConnectingResumeTheLastEpisode() throws Exception {
        startPlayer();
        int episodeId = downloadedEpisode(WatchTilesTest.podcast("Garden Hour"), "Seeds in winter");
        Prefs.put(context, "pref_playback_bluetooth_auto_start", true);
        // The list is comma-separated and holds HEADPHONES among other entries.
        Prefs.put(context, "auto_start_bluetooth_devices", "Buds," + HEADPHONES);
        // Last playlist and last episode point to the downloaded episode, which the resume picks
        // up.
        Prefs.put(context, "last_playlist_played", context.getResources().getInteger(R.integer.playlist_episodes));
        Prefs.put(context, "last_episode_played", episodeId);

        headphonesConnect(HEADPHONES);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && service.player.getCurrentPosition() > 300, 10_000);
        assertEquals(episodeId, service.currentEpisode.getWidth());
    }

    @Test
    public void headphonesResumeOnlyWhenAllowedAndKnownThenTheLocalFileAndLeaveAPausedSessionAlone() throws Exception {
        startPlayer();
        // A local file in the cover folder, remembered as the last local file; no last episode is
        // set.
        File local = WatchEpisodeTest.audio(new File(AppFiles.getCoverDirPath(context), "birdsong.wav"), 60);
        Prefs.put(context, "last_local_file_played", local.getPath());
        Prefs.put(context, "auto_start_bluetooth_devices", HEADPHONES);
        headphonesConnect(HEADPHONES);                                       // auto-start is off
        Prefs.put(context, "pref_playback_bluetooth_auto_start", true);
        headphonesConnect("66:77:88:DD:EE:FF");                              // not on the list
        // Neither earlier connection started playback.
        assertEquals(PlaybackStateCompat.STATE_NONE, state());

        headphonesConnect(HEADPHONES);                                       // the local file comes before any episode
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && service.player.getCurrentPosition() > 300, 10_000);
        assertTrue(service.isLocalFile);
        // The current episode's summary carries the file's path.
        assertEquals(local.getAbsolutePath(), service.currentEpisode.getSummary());

        headphonesConnect(HEADPHONES);                                       // connected again while playing: paused
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED, 5_000);
        headphonesConnect(HEADPHONES);                                       // and a paused episode is left as it is
        // The sleep and idle let any delayed action run before checking that the session is still
        // paused.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }
}
