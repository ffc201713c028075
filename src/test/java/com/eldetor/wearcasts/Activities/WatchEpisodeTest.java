/*
 * Drives the watch's episode screen end to end under Robolectric. Each test starts a real
 * MediaPlayerService and registers its binder so the screen's bind reaches that instance. It then
 * seeds database rows, preferences and WAV files and opens EpisodeActivity with the extras a
 * playlist row sends. Actions go through button clicks, action-drawer items and the latest
 * dialog's yes button. Results are read back from the session's playback state, the service's
 * private player and currentEpisode fields, the database and the preferences. runUntil alternates
 * main-looper idling with real sleeps, so both queued UI callbacks and the player's own threads
 * can advance.
 */
package com.eldetor.wearcasts.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.drawer.WearableActionDrawerView;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcasts.Settings.SettingsListActivity;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.media.util.AppFiles;
import data.EpisodeDao;
import data.LocalEpisodes;
import data.PlaylistStore;
import database.DatabaseHelper;
import q8.Episode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.MediaSessionRouter;
import stubs.RealtimeAudioTrackShadow;

/**
 * The watch's episode screen, opened as a playlist page's row opens it, playing through MediaPlayerService and acting
 * on the episode's rows, files and preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouter.SessionShadow.class, MediaSessionRouter.TransportShadow.class,
        MediaSessionRouter.ControllerShadow.class, RealtimeAudioTrackShadow.class})
public class WatchEpisodeTest {
    private final Application context = RuntimeEnvironment.getApplication();
    // Kept so stop can destroy the service, and only after the screen has been wound down.
    private ServiceController<MediaPlayerService> started;
    private MediaPlayerService service;
    // A controller of the test's own on the service's session token, so state() reads the session
    // directly and not through the screen.
    private MediaControllerCompat controller;
    // Stays null until open runs, so stop only winds down a screen that was actually built.
    private ActivityController<EpisodeActivity> screen;

    @Before
    public void start() {
        // Clears the DatabaseHelper singleton so getInstance builds a new helper for this test's
        // Application rather than reusing one from an earlier test.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // Granted up front so the service's notification path runs as it would where the user
        // allowed notifications.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The service is only created, never started with an intent; the screen reaches it by
        // binding.
        started = Robolectric.buildService(MediaPlayerService.class).create();
        service = started.get();
        // Robolectric hands this binder to any bindService for the service's component, so the
        // screen's media browser connects to this very instance; the registration must exist
        // before open.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Built on the session token right after create, so tests can poll the session's state
        // from the first click on.
        controller = new MediaControllerCompat(context, service.getSessionToken());
        // Both first-run flags are set as already handled before any screen opens.
        PrefsHelper.putValue(context, "auto_start_playback_alert_shown", true);
        PrefsHelper.putValue(context, "initialDownload", false);
    }

    @After
    public void stop() throws InterruptedException {
        // The screen goes first so it disconnects from the service before the service is
        // destroyed.
        if (screen != null) screen.pause().stop().destroy();
        started.destroy();
        // A real-time pause after destroying the service, letting its background threads settle
        // before the next test starts.
        Thread.sleep(300);
    }

    /** A 16-bit mono PCM WAV of a 440 Hz tone. */
    public static File audio(File file, int seconds) throws Exception {
        // 8000 samples per second, and n is the sample count; for example, 180 seconds gives
        // 1,440,000 samples, or 2,880,000 data bytes.
        int rate = 8000, n = rate * seconds;
        // A 44-byte WAV header plus two bytes per 16-bit sample, in the little-endian order RIFF
        // uses.
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 36 + data bytes counts everything after the first 8 bytes. The 16-byte fmt
        // chunk holds PCM format 1, one channel, the sample rate, a byte rate of rate*2, block
        // align 2 and 16 bits per sample, followed by the data chunk's length.
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n * 2);
        // Sample i of a 440 Hz sine at amplitude 8000, well inside the signed 16-bit range.
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(i * 2 * Math.PI * 440 / rate) * 8000));
        // Creates the episode or cover directory if it does not exist yet, since Files.write does
        // not make parents.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** A podcast and its episode in the watch's database; downloaded ones get their WAV at the episode file path. */
    int episodeRow(String title, boolean downloaded) throws Exception {
        ContentValues podcast = new ContentValues();
        podcast.put("title", "Garden Hour");
        podcast.put("url", "http://localhost:8765/garden.xml");
        // Every call inserts a new podcast row, so each episode made here gets a parent podcast of
        // its own.
        long pid = DatabaseHelper.getInstance(context).getDatabase().insert("tbl_podcasts", null, podcast);
        ContentValues values = new ContentValues();
        values.put("pid", pid);
        values.put("title", title);
        // Spaces become underscores; for example, "Feeding roses" gives .../Feeding_roses.wav, the
        // URL the download assertion expects.
        values.put("mediaurl", "http://localhost:8765/" + title.replace(' ', '_') + ".wav");
        // 180,000 ms, matching the 180-second WAV written for downloaded rows.
        values.put("duration", 180_000);
        // Downloaded rows carry DownloadManager's success status and others 0, the same value
        // episodeActions expects after a cancel.
        values.put("download_status", downloaded ? DownloadManager.STATUS_SUCCESSFUL : 0);
        // The returned id keys the episode file path, the per-episode speed preference and the
        // cross-reference rows.
        int id = (int) DatabaseHelper.getInstance(context).insert(values);
        // The WAV is written where AppFiles places this id's file, so the row's downloaded status
        // has real audio behind it.
        if (downloaded) audio(AppFiles.getEpisodeFileById(context, id), 180);
        return id;
    }

    /** Opens the screen with the intent a playlist page's row builds (adapters.PlaylistAdapter). */
    EpisodeActivity open(Episode episode, int playlistId) throws InterruptedException {
        Bundle bundle = new Bundle();
        // The extras "episode" and "playlistid" carry the Episode object and the page's playlist
        // id.
        bundle.putSerializable("episode", episode);
        bundle.putInt("playlistid", playlistId);
        // setup() takes the screen through create, start, postCreate, resume and visible.
        screen = Robolectric.buildActivity(EpisodeActivity.class, new Intent(context, EpisodeActivity.class).putExtras(bundle)).setup();
        EpisodeActivity activity = screen.get();
        // A screen that finishes during creation, as with a missing local file, never connects, so
        // waiting for its controller would only time out.
        if (!activity.isFinishing())
            runUntil(() -> ReflectionHelpers.getField(activity, "mediaController") != null, 5_000);
        return activity;
    }

    void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        // The deadline is wall-clock. Each pass advances the paused main looper by 5 ms and then
        // sleeps 2 ms of real time for threads off the looper.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(2);
        }
    }

    int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // A session that has not yet published a state counts as STATE_NONE, not a null
        // dereference.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    long position() {
        return player().getCurrentPosition();
    }

    androidx.media3.common.Player player() {
        // Reads the service's private field; it can be null before a player is built, which
        // missingFiles allows for.
        return ReflectionHelpers.getField(service, "player");
    }

    static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so a button left unwired
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** The yes button of the dialog shown last. */
    static void yes() {
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_yes).performClick());
    }

    /** An action drawer item, chosen as the drawer's menu reports it. */
    static boolean menu(EpisodeActivity activity, int id) {
        // Returns false when the drawer's menu lacks the item, which lets runUntil poll until an
        // item such as sleep-timer stop appears.
        MenuItem item = ((WearableActionDrawerView) activity.findViewById(R.id.drawer_action_episode)).getMenu().findItem(id);
        return item != null && activity.onMenuItemClick(item);
    }

    int xrefRows(int episodeId) {
        // Counts every playlist that holds the episode, through its cross-reference rows.
        try (Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT playlist_id FROM tbl_playlists_xref WHERE episode_id = ?", new String[]{String.valueOf(episodeId)})) {
            return c.getCount();
        }
    }

    @Test
    public void playbackControls() throws Exception {
        // Both preferences are set before the screen opens; the seek-bar steps further down rely
        // on the seek bar being there.
        PrefsHelper.putValue(context, "premium", true);
        PrefsHelper.putValue(context, "pref_display_show_seekbar", true);
        int id = episodeRow("Pruning roses", true);
        // The key is built from the row id. The value is stored as the string "1.5f", and the
        // later assertion shows it reaching the player as 1.5.
        PrefsHelper.putValue(context, "pref_" + id + "_playback_speed", "1.5f");   // the episode's speed, as its chooser saves it
        // With one inserted row, get(0) is that row. Passing the episodes playlist id opens it the
        // way the episodes page would.
        EpisodeActivity activity = open(EpisodeDao.getAllEpisodes(context).get(0), context.getResources().getInteger(R.integer.playlist_episodes));   // as a page lists it

        click(activity, R.id.episode_play_pause);
        // Up to 10 s because the first start includes preparing the file. Both the session state
        // and the player itself must report playing.
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && player().isPlaying(), 10_000);
        // Zero tolerance: the saved per-episode speed must arrive exactly.
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0f);
        assertEquals(id, ((com.eldetor.wearcastslibrary.ItemInfo) ReflectionHelpers.getField(service, "currentEpisode")).getEpisodeId());
        // Pause and then resume through the same button, each waited on before the next click.
        click(activity, R.id.episode_play_pause);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED, 5_000);
        click(activity, R.id.episode_play_pause);
        runUntil(() -> player().isPlaying(), 5_000);
        // a call (focus lost for a while, then back) with resume after a call off: it stays paused
        PrefsHelper.putValue(context, "pref_playback_auto_restart", false);
        // The listener from the service's most recent focus request, driven directly to act out a
        // call.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(context.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // 500 ms of looper time gives any delayed resume a chance to run before the state is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        click(activity, R.id.episode_play_pause);
        runUntil(() -> player().isPlaying(), 5_000);

        // the seek bar, dragged to one minute and let go
        SeekBar seekBar = activity.findViewById(R.id.episode_seekbar);
        // Start and stop tracking imitate a drag. The progress set between them is in
        // milliseconds, so 60,000 is one minute.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(60_000);
        drag.onStopTrackingTouch(seekBar);
        runUntil(() -> position() >= 60_000, 5_000);
        // The thresholds leave room for playback moving on: forward from about 60 s must pass 90
        // s, and back must then drop under 80 s.
        click(activity, R.id.episode_skip_forward_image);
        runUntil(() -> position() >= 90_000, 5_000);
        click(activity, R.id.episode_skip_back_image);
        runUntil(() -> position() < 80_000, 5_000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        AudioManager audio = context.getSystemService(AudioManager.class);
        // Half the maximum leaves room for one step down and two up; for example, a maximum of 15
        // gives 7, then 6, then 8.
        int volume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        click(activity, R.id.episode_volume_down);
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(activity, R.id.episode_volume_up);
        click(activity, R.id.episode_volume_up);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // speed: the chooser opens on the podcast's speed
        click(activity, R.id.episode_playback_speed);
        // The speed button starts SettingsListActivity instead of changing the speed in place, and
        // passes the episode as extra "item".
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsListActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(id, ((Episode) chooser.getSerializableExtra("item")).getEpisodeId());
        // Written as a float this time, and before the result is delivered, so the screen's return
        // handling sees 2.0.
        PrefsHelper.putValue(context, "pref_" + id + "_playback_speed", 2.0f);   // the chooser's pick reaches the player
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        runUntil(() -> player().getPlaybackParameters().speed == 2.0f, 5_000);
        assertTrue(PrefsHelper.getIntLenient(context, "listen_time_monthly_seconds", 0) > 0);   // the seconds played so far

        // sleep timer: the chooser's pick reaches the player
        assertTrue(menu(activity, R.id.menu_sleep_timer_start));
        Intent timer = shadowOf(activity).getNextStartedActivity();
        // The sleep-timer chooser is opened with key "pref_sleep_timer".
        assertEquals("pref_sleep_timer", timer.getStringExtra("key"));
        // These two preferences imitate what the chooser saves when one minute is picked.
        PrefsHelper.putValue(context, "sleep_timer_time", 1);
        PrefsHelper.putValue(context, "sleep_timer_option_selected", true);
        shadowOf(activity).receiveResult(timer, Activity.RESULT_OK, null);
        runUntil(() -> PrefsHelper.getBoolean2(context, "sleep_timer_running"), 5_000);
        // The selected flag is consumed once the timer starts.
        assertFalse(PrefsHelper.getPrefs(context).contains("sleep_timer_option_selected"));
        // The stop item is polled until it appears and its click returns true; the next line then
        // waits for the running flag to clear.
        runUntil(() -> menu(activity, R.id.menu_sleep_timer_stop), 5_000);
        runUntil(() -> !PrefsHelper.getBoolean2(context, "sleep_timer_running"), 5_000);
    }

    @Test
    public void episodeActions() throws Exception {
        // A row that is not downloaded, so the download button has work to do later.
        int id = episodeRow("Feeding roses", false);
        int morning = PlaylistStore.add(context, "Morning");
        EpisodeActivity activity = open(EpisodeDao.getEpisode(context, id), morning);

        // with one playlist the episode goes straight in; a second tap offers to take it out
        click(activity, R.id.episode_add_playlist);
        // With a single playlist there is no picker, and one tap adds exactly one cross-reference
        // row.
        assertEquals(1, xrefRows(id));
        click(activity, R.id.episode_add_playlist);
        yes();
        // The removal is polled, not asserted at once, since it may finish after the click
        // returns.
        runUntil(() -> xrefRows(id) == 0, 5_000);
        // with two, the picker lists them and a row adds to its playlist
        int drive = PlaylistStore.add(context, "Drive");
        click(activity, R.id.episode_add_playlist);
        RecyclerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.episodes_add_playlist_list);
        // Measured and laid out by hand because the dialog's list gets no layout pass; without it
        // getChildAt returns null.
        picker.measure(0, 0);
        picker.layout(0, 0, 400, 800);
        assertEquals(2, picker.getAdapter().getItemCount());
        // The second row is Drive, as the assertion shows, so the picker lists playlists in
        // creation order here.
        picker.getChildAt(1).performClick();
        assertEquals(drive, PlaylistStore.getPlaylistForEpisode(context, id).getId());

        // download: once a network is up the request is queued and the row is pending
        click(activity, R.id.episode_download_image);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The download waits for a network; calling onAvailable on each registered callback
        // reports one as up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(connectivity.getActiveNetwork());
        runUntil(() -> EpisodeDao.getColumnInt(context, id, "download_status") == DownloadManager.STATUS_PENDING, 5_000);
        // The stored download id is read as an int and then used to look up the DownloadManager
        // request.
        long downloadId = EpisodeDao.getColumnInt(context, id, "download_id");
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        assertEquals("http://localhost:8765/Feeding_roses.wav", shadowOf(shadowOf(downloads).getRequest(downloadId)).getUri().toString());
        // cancelling it (the download button, yes) forgets it
        runUntil(() -> activity.findViewById(R.id.episode_download_progress).getVisibility() == View.VISIBLE, 5_000);   // the screen shows the download
        click(activity, R.id.episode_download_image);
        yes();
        // Checked straight after yes, without polling: the cancel resets both the status and the
        // id.
        assertEquals(0, EpisodeDao.getColumnInt(context, id, "download_status"));
        assertEquals(0, EpisodeDao.getColumnInt(context, id, "download_id"));

        // mark played from the action drawer: the row is finished and the screen closes
        assertTrue(menu(activity, R.id.menu_mark_played));
        yes();
        assertEquals(1, EpisodeDao.getColumnInt(context, id, "finished"));
        // The screen closes after a delay, so 1.5 s of looper time passes before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localFilePlaysAndIsDeleted() throws Exception {
        // A local file is one placed under the cover directory path; its file name keys its saved
        // position.
        File file = audio(new File(AppFiles.getCoverDirPath(context), "Birdsong.wav"), 120);
        // A saved position of 1000 ms that the delete must remove with the file.
        PrefsHelper.putValue(context, AppFiles.getPositionPrefKey("Birdsong.wav"), 1000);
        EpisodeActivity activity = open(LocalEpisodes.getEpisode(context, file.getPath()), context.getResources().getInteger(R.integer.playlist_local));
        click(activity, R.id.episode_play_pause);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && player().isPlaying(), 10_000);
        // Playing a local file records its full path as the last local file played.
        assertEquals(file.getPath(), PrefsHelper.getPrefs(context).getString("last_local_file_played", null));

        assertTrue(menu(activity, R.id.menu_delete_local_file));
        yes();
        assertFalse(file.exists());
        assertFalse(PrefsHelper.getPrefs(context).contains(AppFiles.getPositionPrefKey("Birdsong.wav")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingFiles() throws Exception {
        // a downloaded episode whose file is gone: the player reports it and the screen offers the download again
        PrefsHelper.putValue(context, "pref_auto_download", true);
        int id = episodeRow("Pruning roses", true);
        // The row still says downloaded, but its file is deleted.
        AppFiles.getEpisodeFileById(context, id).delete();
        EpisodeActivity activity = open(EpisodeDao.getEpisode(context, id), context.getResources().getInteger(R.integer.playlist_episodes));
        click(activity, R.id.episode_play_pause);
        runUntil(() -> state() == PlaybackStateCompat.STATE_ERROR, 5_000);
        // The session reports the missing file as an error with the message "ioexception".
        assertEquals("ioexception", controller.getPlaybackState().getErrorMessage().toString());
        // The player may be null if it was never built, and either way it must not be playing.
        assertTrue(player() == null || !player().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.episode_download_image).getVisibility());
        // Closed here so the second open replaces screen, and stop only has that one left to
        // destroy.
        screen.pause().stop().destroy();

        // a local file that is gone: the screen shows the error and closes
        File file = audio(new File(AppFiles.getCoverDirPath(context), "Gone.wav"), 1);
        Episode gone = LocalEpisodes.getEpisode(context, file.getPath());
        file.delete();
        EpisodeActivity second = open(gone, context.getResources().getInteger(R.integer.playlist_local));
        // open skipped its wait because this screen finished during creation.
        assertTrue(second.isFinishing());
    }

    /** The nav drawer's next hands the shown episode to the idle player (update_episode) before it skips. */
    @Test
    public void navDrawerNextHandsEpisodeToPlayer() throws Exception {
        int id = episodeRow("Pruning roses", true);
        EpisodeActivity activity = open(EpisodeDao.getEpisode(context, id), context.getResources().getInteger(R.integer.playlist_episodes));
        androidx.wear.widget.drawer.WearableNavigationDrawerView nav = activity.findViewById(R.id.drawer_nav_episode);
        // Selecting drawer position 2 without smooth scrolling triggers its action at once.
        nav.setCurrentItem(2, false);
        runUntil(() -> ReflectionHelpers.getField(service, "currentEpisode") != null, 5_000);
        assertEquals(id, ((com.eldetor.wearcastslibrary.ItemInfo) ReflectionHelpers.getField(service, "currentEpisode")).getEpisodeId());
        // The service was handed the episode but left stopped, so nothing started playing.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }
}
