/*
 * Drives the phone's media player service under Robolectric the way the watch and the phone's own
 * UI do, then checks the session, the player, notifications, widgets and media browsing. Each test
 * starts a fresh service in setup, binds it so browsers reach that same instance, and watches it
 * through a controller on its session token. Watch requests go in as data items under "/watch"
 * paths; answers and watch-bound actions come back under "/phone" paths. The main looper runs on a
 * fake clock while the player's threads run in real time, so every wait moves both clocks in small
 * alternating steps.
 */
package com.eldetor.wearcasts.Services;

import com.eldetor.wearcasts.Activities.WatchEpisodeTest;
import android.content.pm.PackageManager;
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
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.WidgetProvider;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.media.util.WearCastsUtils;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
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
import org.robolectric.shadow.api.Shadow;

import stubs.AppWidgetUpdateShadow;
import stubs.LocalServer;
import stubs.MediaSessionRouter;
import stubs.RealtimeAudioTrackShadow;

/**
 * The phone's player: the watch asks for an episode by a data item (SyncService hands it to MediaPlayerService's
 * session as "start_playback"), the phone's UI and widgets act through the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouter.SessionShadow.class, MediaSessionRouter.TransportShadow.class,
        MediaSessionRouter.ControllerShadow.class, RealtimeAudioTrackShadow.class, AppWidgetUpdateShadow.class})
public class PhonePlaybackTest {
    // The Robolectric application shared by every helper; notifications, preferences, the data
    // client and bindings all go through it.
    private final Application context = RuntimeEnvironment.getApplication();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    // Kept so teardown can destroy the same service instance that setup created.
    private org.robolectric.android.controller.ServiceController<MediaPlayerService> started;
    private MediaPlayerService service;
    private MediaControllerCompat controller;

    @Before
    public void startPlayerService() {
        // Switched off before the player service is created, so the setting holds for the whole
        // test.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ImportService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0); // this test plays the watch
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Only create() runs, not start, so the service lives from the bind and the session below.
        started = Robolectric.buildService(MediaPlayerService.class).create();
        service = started.get();
        // Any bindService for the player's component now gets this instance's browser binder, so
        // every MediaBrowserCompat built in a test, and anything else that binds the service,
        // talks to the same player.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Built on this instance's session token, so state(), the metadata and the transport
        // controls all read and act on the session that the watch's items drive.
        controller = new MediaControllerCompat(context, service.getSessionToken());
    }

    @After
    public void stopPlayerService() throws InterruptedException {
        // Destroying the service after each test releases its session and player; the sleep then
        // gives the player's real threads 300 ms of wall time before the next test sets up.
        started.destroy();
        Thread.sleep(300);
    }

    /** A 16-bit mono PCM WAV of a 440 Hz tone. */
    File audio(String name, int seconds) throws Exception {
        // Writes the tone into the rule's temporary folder, which is deleted after each test; the
        // test servers serve files from that folder's root.
        return WatchEpisodeTest.audio(new File(folder.getRoot(), name), seconds);
    }

    /** Runs the main looper (and with it the fake clock) until the condition holds; the player's threads are real. */
    void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        // The deadline is wall-clock time, not fake time, so how much fake time passes before a
        // timeout depends on how many steps fit into it.
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the first step, so a condition that already holds
        // returns at once without moving either clock.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step(5);
        }
    }

    void step(long ms) throws InterruptedException {
        // Runs everything due on the main looper within the next ms of fake time, then sleeps 2 ms
        // of real time so the player's threads can post their next results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(2);
    }

    int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // With no playback state yet, STATE_NONE is returned, so waits on STATE_PLAYING or
        // STATE_PAUSED stay false until the session publishes one.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    long position() {
        // Reads the player itself rather than the session's playback state, whose position is a
        // snapshot, so waits on position see the audio actually moving.
        return service.player.getCurrentPosition();
    }

    /** What the watch sends when the phone is to play its current episode. */
    HashMap<String, Object> watchEpisode(String title, int playlistId) {
        // The episode id 41, podcast id 7, speed 1.0 and podcast title "Garden Hour" are fixed;
        // callers add a file_path or url and may replace episodeid, as the unreachable-stream test
        // does with 42.
        HashMap<String, Object> map = new HashMap<>();
        map.put("_syncepisode_to_phone", true);
        map.put("auto_play", true);
        // The playlist id picks the source: media_type_local_file means a local file path, while
        // the streaming tests pass 12 together with a url.
        map.put("playlistid", playlistId);
        map.put("title", title);
        map.put("episodeid", 41);
        map.put("podcastid", 7);
        map.put("playback_speed", 1.0f);
        map.put("podcast_title", "Garden Hour");
        return map;
    }

    void watchSends(HashMap<String, Object> map) {
        // Every watch request goes out under "/watch_1"; items going the other way, to the watch,
        // show up under "/phone" paths in the listeners below.
        WearCastsUtils.sendDataItem(context, "/watch_1", map);
    }


    /** The watch asks the phone to play a local audio file, and the session reaches playing. */
    void watchPlaysLocal(String title, int seconds) throws Exception {
        // Spaces in the title become underscores in the file name, so "Night garden" is played
        // from Night_garden.wav.
        HashMap<String, Object> episode = watchEpisode(title, context.getResources().getInteger(R.integer.media_type_local_file));
        episode.put("file_path", audio(title.replace(' ', '_') + ".wav", seconds).getPath());
        watchSends(episode);
        // Waits for the session state and for the player itself, so a test that follows starts
        // with the audio actually running.
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && service.player.isPlaying(), 10_000);
    }

    /** Lets the fake clock run for a while, in steps that let the player's threads keep up. */
    void passTime(long ms) throws InterruptedException {
        // Fake time moves in 100 ms steps, each with a short real sleep; 61_000 ms is 610 steps,
        // and a length that is not a multiple of 100 rounds up, so 150 runs two steps, 200 ms.
        for (long t = 0; t < ms; t += 100) step(100);
    }

    Notification notification(int id) {
        // Returns null when that id was never posted or has been cancelled, which the sleep timer
        // checks rely on.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void watchPlaysLocalFileAndPhoneControlsIt() throws Exception {
        HashMap<String, Object> episode = watchEpisode("Seeds in winter", context.getResources().getInteger(R.integer.media_type_local_file));
        episode.put("file_path", audio("seeds.wav", 180).getPath());
        watchSends(episode);
        // The session reports the episode's title from the watch's item as its metadata title.
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING, 10_000);
        assertEquals("Seeds in winter", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        long start = position();
        // A position at least 300 ms past the first reading shows the audio advancing, not just
        // the state saying so.
        runUntil(() -> position() > start + 300, 5_000);

        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
        controls.pause();
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED, 5_000);
        assertFalse(service.player.isPlaying());
        controls.play();
        runUntil(() -> service.player.isPlaying(), 5_000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // Seeking to 60 s, the 30 s skip forward then needs at least 90 s; the skip back must land
        // below 80 s yet not before 60 s, so from about 90 s it goes back by the same 30 s.
        controls.seekTo(60_000);
        runUntil(() -> position() >= 60_000, 5_000);
        controls.fastForward();                       // the player's skip forward: 30 s on
        runUntil(() -> position() >= 90_000, 5_000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        controls.rewind();                            // and back
        runUntil(() -> position() < 80_000, 5_000);
        assertTrue(position() >= 60_000);

        // Waits for the player to be running again before the speed change.
        runUntil(() -> service.player.isPlaying(), 5_000);
        Bundle speed = new Bundle();
        // The custom action "playback_speed" reads its value from the "speed" float in the extras;
        // 1.5 must show up both in the session's state and in the player's parameters.
        speed.putFloat("speed", 1.5f);
        controls.sendCustomAction("playback_speed", speed);
        runUntil(() -> controller.getPlaybackState().getPlaybackSpeed() == 1.5f, 5_000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals(1.5f, service.player.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void watchPlaysStreamAndUnreachableStreamEndsInError() throws Exception {
        // The file is only written into the folder; the local server below serves that folder
        // root, and port 0 lets it take any free port.
        audio("episode41.wav", 120);
        // Closing the server at the end of this block is what makes the second stream unreachable.
        try (LocalServer server = new LocalServer(folder.getRoot().toPath(), 0)) {
            HashMap<String, Object> episode = watchEpisode("Pruning roses", 12);
            episode.put("url", server.url("episode41.wav"));
            watchSends(episode);
            runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING, 10_000);
            long start = position();
            runUntil(() -> position() > start + 300, 5_000);
            // The item's podcast title is published as the display subtitle of the session's
            // metadata.
            assertEquals("Garden Hour", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        }
        // the server is gone: the next stream can't be reached
        HashMap<String, Object> episode = watchEpisode("Pruning roses, part 2", 12);
        episode.put("episodeid", 42);
        // freePort returns a port that was free a moment ago and that nothing now listens on, so
        // the connection is refused.
        episode.put("url", "http://localhost:" + freePort() + "/episode42.wav");
        watchSends(episode);
        runUntil(() -> state() == PlaybackStateCompat.STATE_ERROR, 10_000);
        // The error state carries the app's stream_unreachable string, and the player is left not
        // playing.
        assertEquals(context.getString(R.string.stream_unreachable), controller.getPlaybackState().getErrorMessage().toString());
        assertFalse(service.player.isPlaying());
    }

    @Test
    public void sleepTimerEndsPlayback() throws Exception {
        // The timer length is set to 1; the test then lets 61 s of fake time pass, beyond its end.
        PrefsHelper.putValue(context, "sleep_timer_time", 1);
        android.media.AudioManager audio = context.getSystemService(android.media.AudioManager.class);
        // A known volume below the maximum is set and kept, so the lower value after the fade and
        // the restored value can both be compared with it.
        int volume = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) - 2;
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, volume, 0);
        watchPlaysLocal("Night garden", 240);
        controller.getTransportControls().sendCustomAction("sleep_timer_start", null);
        // Starting the timer posts notification 2010 and sets the sleep_timer_running preference.
        runUntil(() -> notification(2010) != null, 5_000);
        assertTrue(PrefsHelper.getBoolean2(context, "sleep_timer_running"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // 61 s in steps of 100 ms, so the fade and the timer's end run on the fake clock while the
        // player keeps up in real time.
        passTime(61_000);
        // the timer pauses, then reports STATE_NONE so that the phone's screens re-read the timer's end
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        assertFalse(service.player.isPlaying());
        assertFalse(PrefsHelper.getBoolean2(context, "sleep_timer_running"));
        assertNull(notification(2010));
        // the volume, faded over the last 30 s, comes back 3 s later
        assertTrue(audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) < volume);
        passTime(3_000);
        assertEquals(volume, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    @Test
    public void notificationShowsEpisodeAndItsStopActsThroughReceiver() throws Exception {
        audio("episode41.wav", 120);
        try (LocalServer server = new LocalServer(folder.getRoot().toPath(), 0)) {
            HashMap<String, Object> episode = watchEpisode("Pruning roses", 12);
            episode.put("url", server.url("episode41.wav"));
            watchSends(episode);
            runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING, 10_000);

            // The player runs as a foreground service, and its notification uses the
            // player_notification_id resource value as its id.
            Notification playing = shadowOf(service).getLastForegroundNotification();
            assertEquals(context.getResources().getInteger(R.integer.player_notification_id), shadowOf(service).getLastForegroundNotificationId());
            assertEquals("Pruning roses", playing.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Garden Hour", playing.extras.getString(Notification.EXTRA_TEXT));
            // The episode title, the podcast title and a media session token are all carried in
            // the notification's extras.
            assertNotNull(playing.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

            // the sleep timer's notification carries a Stop action, handled by NotificationReceiver
            controller.getTransportControls().sendCustomAction("sleep_timer_start", null);
            runUntil(() -> notification(2010) != null, 5_000);
            // The first action of the timer's notification is the Stop action.
            Notification.Action stop = notification(2010).actions[0];
            assertEquals(context.getString(R.string.action_stop), stop.title.toString());
            // Sending the action's PendingIntent delivers it as the system would, so the stop
            // passes through the receiver and not through the session.
            stop.actionIntent.send();
            runUntil(() -> notification(2010) == null, 5_000);
            assertFalse(PrefsHelper.getBoolean2(context, "sleep_timer_running"));
            // Letting the same 61 s pass as in sleepTimerEndsPlayback still leaves playback
            // running once the timer has been stopped.
            passTime(61_000);
            assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        }
    }

    @Test
    public void thePlaylistRowsPlayControlPausesAndResumesTheEpisodePlaying() throws Exception {
        audio("episode41.wav", 120);
        try (LocalServer server = new LocalServer(folder.getRoot().toPath(), 0)) {
            HashMap<String, Object> episode = watchEpisode("Pruning roses", 12);
            episode.put("url", server.url("episode41.wav"));
            watchSends(episode);
            runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING, 10_000);

            // setup() takes the activity to resumed, so its pages exist before the watch's lists
            // arrive.
            com.eldetor.wearcasts.Activities.ListsActivity lists = Robolectric.buildActivity(com.eldetor.wearcasts.Activities.ListsActivity.class).setup().get();
            HashMap<String, Object> playlists = new HashMap<>();
            playlists.put("_sendplaylists", true);
            // The watch's answer lists a single playlist, id 3 named "Morning", for the activity
            // to show.
            playlists.put("playlist_ids", new java.util.ArrayList<>(java.util.List.of(3)));
            playlists.put("playlist_names", new java.util.ArrayList<>(java.util.List.of("Morning")));
            watchSends(playlists);
            passTime(500);
            ((androidx.viewpager2.widget.ViewPager2) lists.findViewById(R.id.view_pager)).setCurrentItem(1, false);
            // Page 1 is selected without animation; the half-second pauses let the pager and its
            // adapter lay out on the fake clock.
            passTime(500);
            HashMap<String, Object> rows = new HashMap<>();
            rows.put("_sendplaylistepisodes", true);
            rows.put("playlistid", 3);
            // Playlist 3 holds one row for episode 41 with the same URL that is playing, so that
            // row is matched with the playing episode.
            rows.put("episodes_ids", new java.util.ArrayList<>(java.util.List.of(41)));
            rows.put("podcast_ids", new java.util.ArrayList<>(java.util.List.of(7)));
            rows.put("episodes_titles", new java.util.ArrayList<>(java.util.List.of("Pruning roses")));
            rows.put("episodes_mediaurls", new java.util.ArrayList<>(java.util.List.of(server.url("episode41.wav"))));
            watchSends(rows);
            androidx.recyclerview.widget.RecyclerView list = lists.findViewById(2131362404);
            // Waits for the list to lay out its single row before clicking.
            runUntil(() -> list.getChildCount() == 1, 5_000);

            // Clicking the row's button for the episode that is playing pauses it; a second click
            // resumes it.
            list.getChildAt(0).findViewById(R.id.download_button).performClick();
            runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED, 5_000);
            list.getChildAt(0).findViewById(R.id.download_button).performClick();
            runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING, 5_000);
        }
    }

    @Test
    public void widgetShowsEpisodeAndItsButtonsAct() throws Exception {
        // The shadow extracted from the app widget manager hosts a widget of the given provider
        // and layout and keeps the view it gets.
        AppWidgetUpdateShadow widgets = Shadow.extract(AppWidgetManager.getInstance(context));
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget_player);
        // Adding the widget sets the widget_added preference.
        assertTrue(PrefsHelper.getBoolean2(context, "widget_added"));

        watchPlaysLocal("Seeds in winter", 180);
        View view = widgets.getViewFor(widget);
        TextView title = view.findViewById(R.id.widget_title);
        // contentEquals is used because getText returns a CharSequence, not a String.
        runUntil(() -> "Seeds in winter".contentEquals(title.getText()), 10_000);

        view.findViewById(R.id.widget_play).performClick();
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED, 5_000);
        view.findViewById(R.id.widget_play).performClick();
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING, 5_000);
        long before = position();
        // The widget's next button skips at least 30 s ahead.
        view.findViewById(R.id.widget_next).performClick();
        runUntil(() -> position() >= before + 30_000, 5_000);
    }

    /** The watch's side of the car's browse: it answers the phone's requests with its playlists and their episodes. */
    void watchAnswersBrowseRequests() {
        // The listener sees every data item, so only paths under "/phone", the phone's requests,
        // are answered.
        com.google.android.gms.wearable.Wearable.getDataClient(context).addListener(events -> {
            for (com.google.android.gms.wearable.DataEvent event : events) {
                if (!event.getDataItem().getUri().getPath().startsWith("/phone")) continue;
                com.google.android.gms.wearable.DataMap request = com.google.android.gms.wearable.DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                HashMap<String, Object> answer = new HashMap<>();
                // A playlists request gets two playlists, ids 3 and 5, named "Morning" and
                // "Roses".
                if (request.containsKey("_getplaylists")) {
                    answer.put("_sendplaylists_auto", true);
                    answer.put("playlist_ids", new java.util.ArrayList<>(java.util.List.of(3, 5)));
                    answer.put("playlist_names", new java.util.ArrayList<>(java.util.List.of("Morning", "Roses")));
                } else if (request.containsKey("_getplaylistepisodes") && request.getInt("playlistid") == 5) {
                    answer.put("_sendplaylistepisodes_auto", true);
                    answer.put("episodes_ids", new java.util.ArrayList<>(java.util.List.of(41, 42)));
                    answer.put("podcast_ids", new java.util.ArrayList<>(java.util.List.of(7, 7)));
                    answer.put("episodes_titles", new java.util.ArrayList<>(java.util.List.of("Pruning", "Feeding")));
                    // Both titles and display titles are sent; the car's list shows the display
                    // titles, such as "Pruning roses".
                    answer.put("episodes_display_titles", new java.util.ArrayList<>(java.util.List.of("Pruning roses", "Feeding roses")));
                    answer.put("episodes_mediaurls", new java.util.ArrayList<>(java.util.List.of("http://localhost:8765/41.mp3", "http://localhost:8765/42.mp3")));
                } else continue;
                WearCastsUtils.sendDataItem(context, "/watch_2", answer);
            }
        });
    }

    java.util.List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parent) throws Exception {
        // The reference carries the children out of the callback, which may run off the test
        // thread.
        java.util.concurrent.atomic.AtomicReference<java.util.List<MediaBrowserCompat.MediaItem>> loaded = new java.util.concurrent.atomic.AtomicReference<>();
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String parentId, java.util.List<MediaBrowserCompat.MediaItem> items) { loaded.set(items); }
        });
        // Returns nothing until onChildrenLoaded has fired, waiting up to 10 s.
        runUntil(() -> loaded.get() != null, 10_000);
        // Unsubscribing after each load lets a later call for the same parent register a fresh
        // callback.
        browser.unsubscribe(parent);
        return loaded.get();
    }

    static String describe(java.util.List<MediaBrowserCompat.MediaItem> items) {
        StringBuilder text = new StringBuilder();
        for (MediaBrowserCompat.MediaItem item : items) {
            // Each item becomes id=title, with a trailing "/" when it is browsable, joined by
            // spaces; for playlist 3 that is "playlist_3=Morning/", and trim drops the last space.
            text.append(item.getMediaId()).append('=').append(item.getDescription().getTitle()).append(item.isBrowsable() ? "/" : "").append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void carBrowsesWatchPlaylistsAndTheirEpisodes() throws Exception {
        // Browsing for the car needs the android_auto_enabled preference.
        PrefsHelper.putValue(context, "android_auto_enabled", true);
        watchAnswersBrowseRequests();
        String car = "com.google.android.projection.gearhead";
        // Puts the car's package among those of this process's uid, so a connection made under
        // that package name matches the calling uid.
        shadowOf(context.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), context.getPackageName(), car);
        android.content.ContextWrapper carContext = new android.content.ContextWrapper(context) {
            // The browser takes its calling package from this context, so the service sees the
            // car's package name.
            @Override public String getPackageName() { return car; }
        };
        MediaBrowserCompat browser = new MediaBrowserCompat(carContext, new ComponentName(context, MediaPlayerService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        runUntil(browser::isConnected, 5_000);
        assertEquals("androidauto", browser.getRoot());

        // The root lists the subscriptions node first, then one browsable node per playlist from
        // the watch's answer, with ids formed as playlist_ plus the playlist id.
        assertEquals("subscriptions=Podcasts/ playlist_3=Morning/ playlist_5=Roses/", describe(children(browser, "androidauto")));
        java.util.List<MediaBrowserCompat.MediaItem> episodes = children(browser, "playlist_5");
        assertEquals("41=Pruning roses 42=Feeding roses", describe(episodes));
        // Each episode's media URI is its URL from episodes_mediaurls.
        assertEquals("http://localhost:8765/41.mp3", episodes.get(0).getDescription().getMediaUri().toString());

        // the phone's own screens connect too, but get nothing to browse
        MediaBrowserCompat own = new MediaBrowserCompat(context, new ComponentName(context, MediaPlayerService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        own.connect();
        runUntil(own::isConnected, 5_000);
        // Connecting under the app's own package gives the root "@empty@" instead of
        // "androidauto".
        assertEquals("@empty@", own.getRoot());
    }

    @Test
    public void notificationReceiverSendsWatchActionsAndKeepsLocalOnesLocal() throws Exception {
        java.util.List<com.google.android.gms.wearable.DataMap> toWatch = new java.util.ArrayList<>();
        // Collects every item the phone sends under a "/phone" path, in the order sent.
        com.google.android.gms.wearable.Wearable.getDataClient(context).addListener(events -> {
            for (com.google.android.gms.wearable.DataEvent event : events) {
                if (event.getDataItem().getUri().getPath().startsWith("/phone")) {
                    toWatch.add(com.google.android.gms.wearable.DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
                }
            }
        });
        PrefsHelper.putValue(context, "watchlist_keywords_count", 3);
        // The reset action removes the key outright, as the contains check below shows, rather
        // than setting it to zero.
        context.sendBroadcast(new Intent(context, com.eldetor.wearcasts.Receivers.NotificationReceiver.class).setAction("reset_watchlist_keywords_count"));
        // The add action carries a playlist id and an integer list of episode ids for the watch.
        context.sendBroadcast(new Intent(context, com.eldetor.wearcasts.Receivers.NotificationReceiver.class).setAction("add_playlist")
                .putExtra("playlist_id", 5).putIntegerArrayListExtra("episodeids", new java.util.ArrayList<>(java.util.List.of(41, 42))));
        // Two short steps of the main looper let both broadcasts and the data events they cause
        // run.
        step(10);
        step(10);

        assertFalse(PrefsHelper.getPrefs(context).contains("watchlist_keywords_count"));
        // Exactly one item reaches the watch, so the reset action is handled on the phone and
        // sends nothing.
        assertEquals(1, toWatch.size());
        com.google.android.gms.wearable.DataMap add = toWatch.get(0);
        // The add request also asks the watch to mark the episodes read.
        assertTrue(add.getBoolean("_addtoplaylist") && add.getBoolean("mark_read"));
        assertEquals(5, add.getInt("playlistid"));
        assertEquals(java.util.List.of(41, 42), add.getIntegerArrayList("episodeids"));
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket closes on return, leaving
        // that port with nothing listening.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
