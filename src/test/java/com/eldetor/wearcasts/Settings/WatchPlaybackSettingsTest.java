/*
 * Changes the watch playback settings on SettingsPlaybackActivity and checks both the stored
 * preferences and what the running MediaPlayerService does with them. A row is changed by a click,
 * by picking an option on the list or seconds screen that the row starts, or by typing seconds.
 * openFrom pauses and stops the settings screen and builds the picker from the row's intent; once
 * the picker finishes, back restarts and resumes the settings screen as Android would. On the
 * player side, the service's browser binder is bound, a MediaControllerCompat is connected to its
 * session and a play request is sent over the data layer, after which the looper is polled until
 * the session reports playing. setUp resets PrefsHelper's static cache and installs a synchronous
 * WorkManager; tearDown destroys a started service.
 */
package com.eldetor.wearcasts.Settings;

import com.eldetor.wearcasts.Activities.WatchEpisodeTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.media.util.WearCastsUtils;

import java.io.File;
import java.lang.reflect.Field;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.MediaSessionRouter;
import stubs.RealtimeAudioTrackShadow;

/**
 * The watch's playback settings, changed through SettingsPlaybackActivity's own rows (and the list and seconds
 * screens they open), then read where the player reads them: MediaPlayerService, which gets the watch's settings
 * as the phone's SyncService stores the "_settings_watch" item the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouter.SessionShadow.class, MediaSessionRouter.TransportShadow.class,
        MediaSessionRouter.ControllerShadow.class, RealtimeAudioTrackShadow.class})
public class WatchPlaybackSettingsTest {
    // The Robolectric application for this test; PrefsHelper, WorkManager and the bound service
    // all use this instance.
    private final Application context = RuntimeEnvironment.getApplication();
    // Holds the WAV files each test generates; JUnit deletes the folder after every test.
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    // Set by open(); the helpers read views through it and drive the screen's lifecycle with it.
    private ActivityController<SettingsPlaybackActivity> screen;
    // Non-null only in tests that started the player, which is what tells tearDown there is a
    // service to destroy.
    private ServiceController<MediaPlayerService> started;
    private MediaPlayerService service;
    // Connected to the service's session token in startPlayer; state() and the tests' transport
    // controls go through it.
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        // PrefsHelper keeps the first test's SharedPreferences in a static field: point it at this test's, as a fresh process would
        Field cached = PrefsHelper.class.getDeclaredField("prefs");
        cached.setAccessible(true);
        cached.set(null, null);
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Notification permission is granted up front, so posting notifications is allowed while
        // the service plays.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // host part: Robolectric's MediaPlayer plays only sounds it is told about (the volume sample R.raw.yippie)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() throws InterruptedException {
        if (started != null) {
            started.destroy();
            // The 300 ms of real time after destroy gives the player's background threads a chance
            // to wind down before the next test begins.
            Thread.sleep(300);
        }
    }

    /* the settings screens */

    SettingsPlaybackActivity open() {
        // setup() runs create through resume, so the rows and their summaries already show the
        // stored values.
        screen = Robolectric.buildActivity(SettingsPlaybackActivity.class).setup();
        return screen.get();
    }

    String text(int id) {
        // Reads the text currently displayed; an id that is not a TextView fails with a
        // ClassCastException.
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the row, which starts the list or seconds screen; returns that screen, started with the row's intent. */
    Activity openFrom(int rowId) throws Exception {
        screen.get().findViewById(rowId).performClick();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        // Fails when the tap started nothing.
        assertNotNull(next);
        // Pausing and stopping puts the settings screen in the background, so its onResume runs
        // again in back().
        screen.pause().stop();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(type, next).setup().get();
        // The 300 ms idle lets the picker lay out its list and run anything it posted during
        // setup.
        idle(300);
        return picker;
    }

    /** The picker has closed: Android brings the settings screen back to the front. */
    void back(Activity picker) {
        // The picker must finish itself once a choice is made; a picker left open fails here.
        assertTrue(picker.isFinishing());
        screen.restart().resume();
        idle(10);
    }

    /** Taps the option with this text in the list (f8.OptionsListAdapter rows) of the screen the row opens. */
    void pick(int rowId, String option) throws Exception {
        Activity picker = openFrom(rowId);
        // Seconds screens keep their options in a different list id from the other list screens.
        RecyclerView list = picker.findViewById(picker instanceof SettingsSecondsActivity ? R.id.settings_skip_times_list : R.id.settings_list_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and then idling lays the row out; findViewHolderForAdapterPosition returns
            // null for rows that are not laid out.
            list.scrollToPosition(i);
            idle(50);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Rows are matched by their radio button's text. The first match is clicked and the
            // picker closed, and when no row matches, the loop ends in the AssertionError.
            if (option.contentEquals(((RadioButton) row.itemView.findViewById(R.id.watch_option_radio)).getText())) {
                row.itemView.performClick();
                back(picker);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /** Types a value in the seconds screen's custom field and presses Done. */
    void typeSeconds(int rowId, String seconds) throws Exception {
        Activity picker = openFrom(rowId);
        EditText other = picker.findViewById(R.id.settings_seconds_other);
        other.setText(seconds);
        // Sends Done to the field as the keyboard's Done key would, which is what makes the screen
        // save the typed value.
        other.onEditorAction(EditorInfo.IME_ACTION_DONE);
        back(picker);
    }

    static void idle(long ms) {
        // Advances the main looper's fake clock by ms and runs whatever falls due; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /* the player, as PhonePlaybackTest drives it */

    void startPlayer() {
        // Only onCreate runs; the binder from onBind is registered for MediaPlayerService's
        // component, so a bindService to it receives this same instance.
        started = Robolectric.buildService(MediaPlayerService.class).create();
        service = started.get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // The controller reaches the session through its token, so state() reads the playback
        // state the service publishes.
        controller = new MediaControllerCompat(context, service.getSessionToken());
    }

    /** A 16-bit mono PCM WAV of a 440 Hz tone. */
    File audio(String name, int seconds) throws Exception {
        // Writing the WAV is left to WatchEpisodeTest's static helper; the file goes into this
        // test's temporary folder.
        return WatchEpisodeTest.audio(new File(folder.getRoot(), name), seconds);
    }

    /** The episode reaches the player as a play request of the watch's; its speed 0 means "the default speed". */
    void play(String title, int seconds) throws Exception {
        startPlayer();
        // The keys are the fields of a watch play request with auto_play set; playlistid carries
        // the local-file media type taken from the integer resource.
        HashMap<String, Object> map = new HashMap<>();
        map.put("_syncepisode_to_phone", true);
        map.put("auto_play", true);
        map.put("playlistid", context.getResources().getInteger(R.integer.media_type_local_file));
        map.put("title", title);
        map.put("episodeid", 41);
        map.put("podcastid", 7);
        map.put("playback_speed", 0f);
        map.put("podcast_title", "Garden Hour");
        // Spaces in the title become underscores in the file name, and seconds sets the clip
        // length, which bounds how far the skips can move.
        map.put("file_path", audio(title.replace(' ', '_') + ".wav", seconds).getPath());
        // The request goes through the data layer instead of a direct call on the service.
        WearCastsUtils.sendDataItem(context, "/watch_1", map);
        // Both the session's state and the player itself must report playing, within 10 s of real
        // time.
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && player().isPlaying(), 10_000);
    }

    void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        // The deadline is in real time. Each round advances the looper 5 ms of fake time and
        // sleeps 2 ms so the player's threads can run, and a condition that is already true
        // returns at once.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(5);
            Thread.sleep(2);
        }
    }

    int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // A session that has published no state yet reads as STATE_NONE instead of null.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    /** The service's player (a package-private field). */
    androidx.media3.exoplayer.ExoPlayer player() {
        try {
            Field field = MediaPlayerService.class.getDeclaredField("player");
            field.setAccessible(true);
            return (androidx.media3.exoplayer.ExoPlayer) field.get(service);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so callers need not declare a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    long position() {
        // The position in ms is taken from the player itself rather than from the session's last
        // published state.
        return player().getCurrentPosition();
    }

    void paid() {
        // the purchase as the watch stores it when the phone reports it
        PrefsHelper.putValue(context, "premium", true);
    }

    @Test
    public void skipTimesAndContinuousSkipSetOnTheScreenMoveThePlayer() throws Exception {
        paid();
        open();
        // The list choice is stored as the Integer 45, while the typed back skip is kept as the
        // String "25"; getAll() shows each value with its stored type.
        pick(R.id.settings_playback_skip_forward_layout, "45 seconds");
        typeSeconds(R.id.settings_playback_skip_back_layout, "25");
        assertEquals(45, PrefsHelper.getPrefs(context).getAll().get("pref_playback_skip_forward"));
        assertEquals("25", PrefsHelper.getPrefs(context).getAll().get("pref_playback_skip_back"));
        assertEquals("45 seconds", text(R.id.settings_playback_skip_forward_summary));
        assertEquals("25 seconds", text(R.id.settings_playback_skip_back_summary));

        play("Seeds in winter", 240);
        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
        // Worked numbers: from 60 s, fast-forward must land in [105 s, 110 s), and the rewind then
        // lands 20 to 25 s back, for example from 105 s to about 80 s.
        controls.seekTo(60_000);
        runUntil(() -> position() >= 60_000, 5_000);
        long before = position();
        controls.fastForward();
        runUntil(() -> position() >= before + 45_000, 5_000);
        // The 50 s bound leaves room for playback progress during the wait while ruling out a
        // second skip.
        assertTrue(position() < before + 50_000);
        long ahead = position();
        controls.rewind();
        runUntil(() -> position() < ahead - 20_000, 5_000);
        assertTrue(position() >= ahead - 25_000);

        // continuous skip: one fast-forward keeps skipping 45 s a second until pressed again
        screen.get().findViewById(R.id.settings_playback_skip_continuous_skip_layout).performClick();
        assertTrue(PrefsHelper.getBoolean2(context, "pref_playback_continuous_skip"));
        assertTrue(((android.widget.Checkable) screen.get().findViewById(R.id.settings_playback_skip_continuous_skip)).isChecked());
        long from = position();
        controls.fastForward();
        // Reaching 90 s past from with one press shows the skip repeats by itself.
        runUntil(() -> position() >= from + 90_000, 5_000);
        // The second press stops the repeat; over the following 3 s of looper time the position
        // must move less than 10 s, which allows ordinary playback but not another 45 s skip.
        controls.fastForward();
        idle(100);
        long stopped = position();
        for (int i = 0; i < 30; i++) { idle(100); Thread.sleep(2); }
        assertTrue(position() < stopped + 10_000);
    }

    @Test
    public void playbackSpeedAndDefaultVolumeSetOnTheScreenAreUsedByThePlayer() throws Exception {
        paid();
        AudioManager audio = context.getSystemService(AudioManager.class);
        open();
        pick(R.id.settings_playback_playback_speed_layout, "1.5x");
        assertEquals(1.5f, PrefsHelper.getFloat2(context, "pref_playback_speed"), 0f);
        assertEquals("1.5x", text(R.id.settings_playback_playback_speed_summary));

        // The default-volume row is hidden until the save-volume switch is turned on.
        assertFalse(shown(R.id.settings_playback_default_volume_layout));
        screen.get().findViewById(R.id.settings_playback_save_volume_level_layout).performClick();
        assertTrue(PrefsHelper.getBoolean2(context, "pref_playback_save_volume_level"));
        assertTrue(shown(R.id.settings_playback_default_volume_layout));
        SeekBar volume = screen.get().findViewById(R.id.settings_playback_default_volume);
        screen.pause().resume();
        idle(10);
        // After a pause and resume, the bar shows four steps below STREAM_MUSIC's maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 4, volume.getProgress());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
        // Start and stop tracking bracket the change the way a drag does; stopping writes the
        // level to the preference and applies it to STREAM_MUSIC.
        drag.onStartTrackingTouch(volume);
        volume.setProgress(7);
        drag.onStopTrackingTouch(volume);
        assertEquals(7, PrefsHelper.getInt2(context, "pref_default_volume_level"));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The stream is lowered to 2 before playing, so reading 7 afterwards shows the player
        // applied the saved level, and the request's speed 0 shows up as the chosen 1.5x.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        play("Night garden", 120);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0f);
    }

    @Test
    public void startRestartRotaryAndButtonChoicesAreSavedAndShown() throws Exception {
        paid();
        open();
        // The downloaded-only auto-start row stays hidden until auto-start itself is on.
        assertFalse(shown(R.id.settings_playback_auto_start_downloaded_layout));
        screen.get().findViewById(R.id.settings_playback_auto_start_layout).performClick();
        assertTrue(PrefsHelper.getBoolean2(context, "pref_playback_auto_start"));
        assertTrue(shown(R.id.settings_playback_auto_start_downloaded_layout));
        screen.get().findViewById(R.id.settings_playback_auto_start_downloaded_layout).performClick();
        assertTrue(PrefsHelper.getBoolean2(context, "pref_playback_auto_start_downloaded"));

        // auto-restart is on until turned off; its audio cues row goes with it
        assertTrue(shown(R.id.settings_playback_auto_restart_audio_cues_layout));
        screen.get().findViewById(R.id.settings_playback_auto_restart_layout).performClick();
        assertFalse(PrefsHelper.getBooleanWithDefault(context, "pref_playback_auto_restart", true));
        assertFalse(shown(R.id.settings_playback_auto_restart_audio_cues_layout));

        // Picking skip on the rotary input reveals the sensitivity row, which is then set on its
        // own picker.
        pick(R.id.settings_playback_rotary_input_layout, "Skip forward and back");
        assertEquals("Skip forward and back", text(R.id.settings_playback_rotary_input_summary));
        assertTrue(shown(R.id.settings_playback_rotary_input_sensitivity_layout));
        pick(R.id.settings_playback_rotary_input_sensitivity_layout, "Low");
        assertEquals("Low", text(R.id.settings_playback_rotary_input_sensitivity_summary));
        // These choices are stored as strings and read back as ints, the way the playback screens
        // read them; the expected numbers are the values the chosen options store.
        assertEquals(3, intOf("pref_playback_rotary_input"));
        assertEquals(3, intOf("pref_playback_rotary_input_sensitivity"));

        pick(R.id.settings_playback_secondary_button_single_layout, "Skip back");
        pick(R.id.settings_playback_secondary_button_double_layout, "Next episode");
        assertEquals(5, intOf("pref_playback_secondary_button"));
        assertEquals(3, intOf("pref_playback_secondary_button_double"));
    }

    /** Read as EpisodeActivity and MainActivity read these keys (q8.Prefs.getStringAsInt). */
    static int intOf(String key) {
        return q8.Prefs.getStringAsInt(RuntimeEnvironment.getApplication(), key, -1);
    }

    @Test
    public void anUnpaidUserFindsThePremiumRowsLocked() {
        // paid() is not called here, so this test does not set the premium key.
        open();
        int[] locked = {R.id.settings_playback_skip_forward_layout, R.id.settings_playback_skip_back_layout,
                R.id.settings_playback_playback_speed_layout, R.id.settings_playback_skip_continuous_skip_layout,
                R.id.settings_playback_save_volume_level_layout, R.id.settings_playback_rotary_input_layout};
        // Each locked row must be disabled. The touch goes through dispatchTouchEvent rather than
        // performClick, because performClick would call the listener even on a disabled view.
        for (int id : locked) {
            View row = screen.get().findViewById(id);
            assertFalse(row.isEnabled());
            tap(row);
        }
        // None of the taps started a picker, and neither locked switch wrote its key.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertFalse(PrefsHelper.getPrefs(context).contains("pref_playback_continuous_skip"));
        assertFalse(PrefsHelper.getPrefs(context).contains("pref_playback_save_volume_level"));
        // List rows and switch rows show different locked summaries.
        assertEquals(context.getString(R.string.premium_select_locked), text(R.id.settings_playback_skip_forward_summary));
        assertEquals(context.getString(R.string.premium_locked), text(R.id.settings_playback_skip_continuous_skip_summary));
        assertFalse(shown(R.id.settings_playback_default_volume_layout));
    }

    /** A finger's touch: a disabled row takes it without a click. */
    static void tap(View view) {
        // A DOWN and an UP at the same point 50 ms apart make a tap; a disabled View consumes them
        // without clicking, and the 100 ms idle lets any posted click run.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
    }
}
