/*
 * Robolectric tests that drive the watch's settings screens through their own rows and list
 * pickers. Each test then checks three places: the stored preference, the summary or switch the
 * screen shows again, and the code that reads the value (PlaylistStore, PodcastQueries,
 * EpisodeFinishedTask, the WorkManager unique work, WearCastsUtils.shouldAutoSleep). Every helper
 * acts on the activity held in screen, so open or an explicit buildActivity assignment must come
 * first. The main looper is paused and only moves when idle advances it, so each click or pick is
 * followed by an idle before anything is asserted. setUp empties the shared tables and preference
 * cache, and installs a synchronous test WorkManager so work states can be read right after a tap.
 */
package com.eldetor.wearcasts.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.drawer.WearableActionDrawerView;
import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.media.util.WearCastsUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import data.EpisodeDao;
import data.PlaylistStore;
import data.PodcastQueries;
import database.DatabaseHelper;
import q8.Episode;
import q8.Playlist;
import q8.Prefs;
import tasks.EpisodeFinishedTask;
import utils.EpisodeStateUtils;
import utils.PrefKeys;

/**
 * The watch's playlist, organizer, podcast, storage, update and "other" settings screens: each setting changed
 * through the screen's own rows (and the list screen they open) is stored, shown, and followed where the watch
 * reads it (the watch database, the scheduled podcast sync, the end of an episode, the auto sleep timer).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsSavedAndReadTest {
    /**
     * A fresh application for each test; the database singleton and PrefsHelper's static cache
     * still hold objects from earlier tests, which is why setUp resets them.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The screen under test; text, shown, click, pick and tapDrawerItem all read from it, and pick
     * pauses and restarts it around the picker.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        // Emptying these tables lets each test predict ids and names from zero, e.g. the organizer
        // test expects exactly "Playlist 1".."Playlist 3" after seeding two and adding one.
        for (String table : new String[]{"tbl_podcasts", "tbl_podcast_episodes", "tbl_playlists", "tbl_playlists_xref"})
            DatabaseHelper.getInstance(context).getDatabase().delete(table, null, null);   // the open database outlives each test's application
        // Nulling the static field through reflection makes the next PrefsHelper call build its
        // preferences against this test's application; renaming the field would make setUp throw
        // NoSuchFieldException.
        Field cached = PrefsHelper.class.getDeclaredField("prefs");   // and PrefsHelper keeps the first test's preferences
        cached.setAccessible(true);
        cached.set(null, null);
        // With the SynchronousExecutor, enqueue and cancel take effect inline, so sync() sees
        // ENQUEUED or CANCELLED immediately after a click.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // host part: Robolectric's MediaPlayer plays only sounds it is told about (the volume tick R.raw.high_tick)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /* the screens, as the watch opens them */

    <T extends Activity> T open(Class<T> type) {
        // setup() runs create, start, postCreate, resume and visible; the idle then lets tasks the
        // screen posted while starting run before the test reads its views.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        screen = controller;
        idle(10);
        return controller.get();
    }

    /**
     * Throws ClassCastException if the id is not a TextView; returns the text currently displayed,
     * not the stored value.
     */
    String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /**
     * Both INVISIBLE and GONE count as not shown.
     */
    boolean shown(int id) {
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * performClick runs the row's listener synchronously; the 10 ms idle then drains work the
     * listener posted to the main looper.
     */
    void click(int id) {
        screen.get().findViewById(id).performClick();
        idle(10);
    }

    /** Taps the row, picks the option with this text in the list screen it opens, and comes back. */
    void pick(int rowId, String option) {
        // getNextStartedActivity consumes the intent the row started, so a second call in the same
        // test would not see it again.
        click(rowId);
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertNotNull(next);
        // The settings screen goes to the background as it would behind a real picker, so
        // restart().resume() below re-runs its onResume and refreshes the summaries.
        screen.pause().stop();
        // The picker is built with the row's own intent so it receives the same extras (key,
        // options) the screen sent.
        Activity picker = Robolectric.buildActivity(SettingsListActivity.class, next).setup().get();
        idle(300);
        RecyclerView list = picker.findViewById(R.id.settings_list_list);
        // RecyclerView binds only rows near the viewport, so each position is scrolled to and
        // idled before findViewHolderForAdapterPosition, which otherwise returns null for an
        // unbound row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(50);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (option.contentEquals(((RadioButton) row.itemView.findViewById(R.id.watch_option_radio)).getText())) {
                row.itemView.performClick();
                // A picked option must close the picker; if it stays open the test fails here
                // rather than reading a stale summary.
                assertTrue(picker.isFinishing());
                screen.restart().resume();
                idle(10);
                return;
            }
        }
        // Reached when no row's radio text equals the option, e.g. a wording change in the option
        // strings.
        throw new AssertionError("no option " + option);
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then;
        // idle(1600) is how the delayed download-all offer is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void paid() {
        // Only the boolean is written; screens that check it read it when they bind or when a row
        // is tapped.
        PrefsHelper.putValue(context, "premium", true);   // as the watch stores the purchase the phone reports
    }

    static List<String> names(List<Playlist> playlists) {
        List<String> names = new ArrayList<>();
        for (Playlist playlist : playlists) names.add(playlist.getName());
        return names;
    }

    /** The organizer's drawer item is tapped (the drawer hands it to the screen's listener). */
    void tapDrawerItem(int drawerId, int itemId) {
        // Instead of opening the drawer, the menu item is looked up and handed to the activity's
        // listener; the cast throws ClassCastException if the activity does not implement
        // OnMenuItemClickListener.
        WearableActionDrawerView drawer = screen.get().findViewById(drawerId);
        MenuItem item = drawer.getMenu().findItem(itemId);
        ((MenuItem.OnMenuItemClickListener) screen.get()).onMenuItemClick(item);
        idle(10);
    }

    /** Drags the first row below the third, as ItemTouchHelper drives its callback, and drops it. */
    void dragFirstToThird(int listId) throws Exception {
        RecyclerView list = screen.get().findViewById(listId);
        // A 400 by 2000 pixel layout gives the list room to bind view holders for positions 0 to
        // 2, which the drag below needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
        // The two organizers keep their ItemTouchHelper in differently named private fields; the
        // choice follows the activity's class.
        Field helperField = screen.get().getClass().getDeclaredField(screen.get() instanceof SettingsPlaylistsOrganize ? "touchHelper" : "itemTouchHelper");
        helperField.setAccessible(true);
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        // mCallback is ItemTouchHelper's private copy of the callback the activity supplied, so
        // calling it runs the activity's own move and drop code.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(helperField.get(screen.get()));
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(0);
        // The same holder is moved past position 1 and then past position 2, as a drag crossing
        // two rows would, so [A, B, C] becomes [B, C, A].
        callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(1));
        callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(2));
        // clearView is called when a drag ends; the tests expect the new order in the database
        // only after it.
        callback.clearView(list, dragged);
    }

    @Test
    public void playlistSettingsAreSavedAndTheEndOfAnEpisodeFollowsThem() throws Exception {
        paid();
        open(SettingsPlaylistsActivity.class);
        // The picker stores the chosen option as an int: "Shortest first" reads back as 3.
        pick(R.id.settings_playlists_custom_sort_order_layout, "Shortest first");
        assertEquals("Shortest first", text(R.id.settings_playlists_custom_sort_order_summary));
        assertEquals(3, Prefs.getInt(context, "pref_playlist_custom_sort_order", -1));
        // a playlist's episodes follow the chosen order: by duration, or by date
        int walk = PlaylistStore.add(context, "Walk");
        // Durations and publish dates are chosen so the three orders differ: Long is newest and
        // longest, Short oldest and shortest, and they are added in the order Long, Short, Middle.
        for (String[] row : new String[][]{{"Long", "300", "2026-01-03"}, {"Short", "100", "2026-01-01"}, {"Middle", "200", "2026-01-02"}}) {
            ContentValues episode = new ContentValues();
            episode.put("title", row[0]);
            episode.put("duration", Integer.parseInt(row[1]));
            episode.put("pubDate", row[2] + " 08:00:00");
            // insert returns the new row id as a long; addEpisode takes an int.
            PlaylistStore.addEpisode(context, walk, (int) DatabaseHelper.getInstance(context).insert(episode));
        }
        assertEquals(List.of("Short", "Middle", "Long"), titles(PlaylistStore.getEpisodes(context, walk, false)));
        // Stored as text here, as the phone's import stores it, while the picker stored an int, so
        // getEpisodes has to read both forms: "1" gives newest first (Long, Middle, Short).
        Prefs.put(context, "pref_playlist_custom_sort_order", "1");
        assertEquals(List.of("Long", "Middle", "Short"), titles(PlaylistStore.getEpisodes(context, walk, false)));
        Prefs.put(context, "pref_playlist_custom_sort_order", "0");
        // With "0" the order matches the order the episodes were added to the playlist.
        assertEquals(List.of("Long", "Short", "Middle"), titles(PlaylistStore.getEpisodes(context, walk, false)));
        pick(R.id.settings_playlists_episode_playlist_count_layout, "10 episodes");
        assertEquals("10 episodes", text(R.id.settings_playlists_episode_playlist_count_summary));
        click(R.id.settings_playlists_episode_playlist_layout);
        assertFalse(Prefs.getBoolean(context, "pref_display_episode_playlist", true));
        // Turning the episode playlist off also hides its count row, which only matters while the
        // playlist is shown.
        assertFalse(shown(R.id.settings_playlists_episode_playlist_count_layout));

        // remove-on-end off: a finished episode stays in its playlist (EpisodeFinishedTask)
        int drive = PlaylistStore.add(context, "Drive");
        ContentValues values = new ContentValues();
        values.put("title", "Roses");
        values.put("mediaurl", "http://localhost:8765/Roses.mp3");
        int roses = (int) DatabaseHelper.getInstance(context).insert(values);
        PlaylistStore.addEpisode(context, drive, roses);
        click(R.id.settings_playlists_remove_onend_layout);
        assertFalse(Prefs.getBoolean(context, "pref_remove_playlist_onend", true));
        // With remove-on-end off, the finished task's result is empty and the episode stays in
        // Drive.
        assertEquals(0, new EpisodeFinishedTask(context, EpisodeDao.getEpisode(context, roses), drive, null, false).call().size());
        assertEquals(1, PlaylistStore.getEpisodes(context, drive, false).size());
        click(R.id.settings_playlists_remove_onend_layout);
        // The second tap turns the setting back on; now the result holds one entry and Drive is
        // left empty.
        assertEquals(1, new EpisodeFinishedTask(context, EpisodeDao.getEpisode(context, roses), drive, null, false).call().size());
        assertEquals(0, PlaylistStore.getEpisodes(context, drive, false).size());
    }

    @Test
    public void bothOrganizersAddAndReorderPlaylistsInTheWatchDatabase() throws Exception {
        paid();
        // Seeds playlists named "Playlist 1" and "Playlist 2", so the drawer's add produces
        // "Playlist 3".
        PlaylistStore.addPlaylist(context, 1);
        PlaylistStore.addPlaylist(context, 2);
        open(SettingsPlaylistsActivity.class);
        click(R.id.settings_playlists_organize_layout);
        Intent organize = shadowOf(screen.get()).getNextStartedActivity();
        // Built directly from the organize intent (not through pick), and stored in screen so the
        // drawer and drag helpers act on it.
        screen = Robolectric.buildActivity(SettingsPlaylistsSelectActivity.class, organize).setup();
        tapDrawerItem(R.id.drawer_nav_organize_playlists, R.id.menu_drawer_organize_playlists_add);
        assertEquals(List.of("Playlist 1", "Playlist 2", "Playlist 3"), names(PlaylistStore.getPlaylists(context)));
        assertEquals(context.getString(R.string.alert_playlist_added), ShadowToast.getTextOfLatestToast());
        // The toast shows first; the download-all offer is posted later, so 1600 ms of looper time
        // is needed before it exists.
        idle(1600);   // the download-all offer follows the toast
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.alert_dialog_yes).performClick();
        assertTrue(Prefs.getBoolean(context, "pref_downloads_all_not_downloaded"));
        dragFirstToThird(R.id.settings_playlists_select_list);
        // Dragging the first row below the third turns [1, 2, 3] into [2, 3, 1] in PlaylistStore's
        // order, not only on screen.
        assertEquals(List.of("Playlist 2", "Playlist 3", "Playlist 1"), names(PlaylistStore.getPlaylists(context)));
        // The drop also sets refresh_vp.
        assertTrue(Prefs.getBoolean(context, "refresh_vp"));

        // the older organizer does the same on its own views
        screen = Robolectric.buildActivity(SettingsPlaylistsOrganize.class).setup();
        tapDrawerItem(R.id.player_action_drawer, R.id.menu_add);
        // The older organizer appends its new playlist after the reordered three.
        assertEquals(List.of("Playlist 2", "Playlist 3", "Playlist 1", "Playlist 4"), names(PlaylistStore.getPlaylists(context)));
        assertEquals(context.getString(R.string.playlist_added), ShadowToast.getTextOfLatestToast());
        dragFirstToThird(R.id.settings_string_list);
        // The same drag on [2, 3, 1, 4] moves only the first of the top three: [3, 1, 2, 4].
        assertEquals(List.of("Playlist 3", "Playlist 1", "Playlist 2", "Playlist 4"), names(PlaylistStore.getPlaylists(context)));
    }

    @Test
    public void podcastSettingsAreSavedAndReadWhicheverWayTheyWereStored() {
        // No paid() here: the podcast rows are expected to work without premium.
        open(SettingsPodcastsActivity.class);
        pick(R.id.settings_podcasts_sort_order_layout, "Latest episode first");
        assertEquals("Latest episode first", text(R.id.settings_podcasts_sort_order_summary));
        // "Latest episode first" is stored as the int 3.
        assertEquals(3, Prefs.getInt(context, "pref_display_podcasts_sort_order", -1));
        click(R.id.settings_podcasts_hide_empty_layout);
        assertTrue(Prefs.getBoolean(context, "pref_hide_empty", false));
        assertTrue(((android.widget.Checkable) screen.get().findViewById(R.id.settings_podcasts_hide_empty)).isChecked());
        // the phone's settings arrive as text (ImportService): the screen reads them as numbers
        Prefs.put(context, "pref_display_podcasts_sort_order", "2");
        screen.pause().resume();
        assertEquals("Title (Z to A)", text(R.id.settings_podcasts_sort_order_summary));

        // the podcasts are listed in the chosen order
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        // Apple Grower has the single newest episode with no new flag, Zebra Facts one new episode
        // in between, and Brook Notes two new episodes, both the oldest.
        String[][] rows = {{"Apple Grower", "2026-03-01 08:00:00", "0"}, {"Brook Notes", "2026-01-01 08:00:00", "1"},
                {"Brook Notes", "2026-01-02 08:00:00", "1"}, {"Zebra Facts", "2026-02-01 08:00:00", "1"}};
        java.util.Map<String, Long> ids = new java.util.HashMap<>();
        for (String[] row : rows) {
            ContentValues podcast = new ContentValues();
            podcast.put("title", row[0]);
            ContentValues episode = new ContentValues();
            // computeIfAbsent inserts the podcast row only the first time a title appears, so both
            // Brook Notes episodes share one pid.
            episode.put("pid", ids.computeIfAbsent(row[0], title -> db.insert("tbl_podcasts", null, podcast)));
            episode.put("pubDate", row[1]);
            episode.put("new", Integer.parseInt(row[2]));
            DatabaseHelper.getInstance(context).insert(episode);
        }
        // Under "2" the listing is by title descending.
        assertEquals(List.of("Zebra Facts", "Brook Notes", "Apple Grower"), titles(PodcastQueries.getListedPodcasts(context)));
        Prefs.put(context, "pref_display_podcasts_sort_order", "3");
        // Under "3" the podcast whose latest episode is newest comes first: Apple, then Zebra,
        // then Brook.
        assertEquals(List.of("Apple Grower", "Zebra Facts", "Brook Notes"), titles(PodcastQueries.getListedPodcasts(context)));
        Prefs.put(context, "pref_display_podcasts_sort_order", "4");
        // Under "4" the order follows the count of new episodes, highest first: Brook 2, Zebra 1,
        // Apple 0.
        assertEquals(List.of("Brook Notes", "Zebra Facts", "Apple Grower"), titles(PodcastQueries.getListedPodcasts(context)));
    }

    /**
     * Also used by the other test class, and for podcast listings, which come back as a List of
     * Episode.
     */
    static List<String> titles(List<Episode> episodes) {
        List<String> titles = new ArrayList<>();
        for (Episode episode : episodes) titles.add(episode.getTitle());
        return titles;
    }

    @Test
    public void storageShowsWhatIsKeptAndDeletesDownloadsAndLocalFiles() throws Exception {
        File downloads = new File(PrefKeys.getDownloadsPath(context));
        File local = new File(PrefKeys.getLocalFilesPath(context));
        downloads.mkdirs();
        local.mkdirs();
        // Two downloads totalling 300 000 + 200 000 bytes, so the screen should count 2 and show
        // the formatted size of 500 000.
        Files.write(new File(downloads, "1.mp3").toPath(), new byte[300_000]);
        Files.write(new File(downloads, "2.mp3").toPath(), new byte[200_000]);
        File playing = new File(local, "talk.mp3");
        Files.write(playing.toPath(), new byte[100_000]);
        Files.write(new File(local, "song.mp3").toPath(), new byte[100_000]);
        ContentValues values = new ContentValues();
        values.put("title", "Roses");
        // A row marked as downloaded, to check that deleting all downloads resets its
        // download_status to 0.
        values.put("download_status", 2);
        int roses = (int) DatabaseHelper.getInstance(context).insert(values);

        open(SettingsStorageActivity.class);
        assertEquals("Delete all downloads (2)", text(R.id.settings_delete_downloads_label));
        assertEquals("Delete local files (2)", text(R.id.settings_delete_files_label));
        assertEquals(android.text.format.Formatter.formatShortFileSize(context, 500_000), text(R.id.settings_delete_downloads_summary));

        click(R.id.settings_delete_downloads_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_yes).performClick();
        // Waits up to 200 rounds of 10 ms of looper time plus 10 ms of real sleep for the
        // background delete to post its new count.
        for (int i = 0; i < 200 && !text(R.id.settings_delete_downloads_label).endsWith("(0)"); i++) {   // the delete runs off the main thread
            idle(10);
            Thread.sleep(10);
        }
        assertEquals(0, downloads.list().length);
        assertEquals("Delete all downloads (0)", text(R.id.settings_delete_downloads_label));
        assertEquals(0, EpisodeDao.getColumnInt(context, roses, "download_status"));

        // the player's file stays; the other goes after the question, and the count is shown
        Prefs.put(context, "last_local_file_played", playing.getPath());
        click(R.id.settings_delete_files_layout);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_yes).performClick();
        idle(10);
        assertTrue(playing.exists());
        assertEquals(1, local.list().length);
        assertEquals(context.getResources().getQuantityString(R.plurals.files_deleted, 1, 1), ShadowToast.getTextOfLatestToast());
    }

    WorkInfo sync() throws Exception {
        // Returns the last WorkInfo listed for the unique sync work, or null when none was ever
        // enqueued.
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("sync_podcasts").get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    @Test
    public void updateSettingsScheduleThePodcastSyncAsChosen() throws Exception {
        open(SettingsUpdatesActivity.class);
        // The interval is kept by the scheduled work: "Every 6 hours" must show as a repeat of 6 ×
        // 3 600 000 = 21 600 000 ms.
        pick(R.id.settings_updates_interval_layout, "Every 6 hours");
        assertEquals("Every 6 hours", text(R.id.settings_updates_interval_summary));
        // After this tap the sync work must no longer require charging, while still requiring an
        // unmetered network.
        click(R.id.settings_updates_charging_layout);
        WorkInfo work = sync();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertFalse(work.getConstraints().requiresCharging());
        assertEquals(NetworkType.UNMETERED, work.getConstraints().getRequiredNetworkType());
        assertEquals(6 * 3_600_000L, work.getPeriodicityInfo().getRepeatIntervalMillis());
        // The wifi row's tap relaxes the network constraint from UNMETERED to CONNECTED on the
        // rescheduled work.
        click(R.id.settings_updates_wifi_layout);
        assertEquals(NetworkType.CONNECTED, sync().getConstraints().getRequiredNetworkType());
        click(R.id.settings_updates_startup_layout);
        assertTrue(Prefs.getBoolean(context, "syncOnStart"));

        // updates off: the rows go, the sync is cancelled and the watch counts updates as off
        click(R.id.settings_updates_enable_layout);
        assertFalse(shown(R.id.settings_updates_interval_layout));
        assertEquals(WorkInfo.State.CANCELLED, sync().getState());
        assertTrue(EpisodeStateUtils.isSyncDisabled(context));

        // Syncing art enqueues both manual unique works, even with scheduled updates off.
        click(R.id.settings_updates_sync_art_layout);
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("manual_sync").get().isEmpty());
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("manual_sync_podcasts").get().isEmpty());
    }

    @Test
    public void otherSettingsAreSavedAndTheAutoSleepTimerFollowsThem() {
        paid();
        AudioManager audio = context.getSystemService(AudioManager.class);
        open(SettingsOtherActivity.class);
        // The start and end hour rows stay hidden until the auto sleep timer is on.
        assertFalse(shown(R.id.sleepTimerHoursStart));
        click(R.id.sleepTimerAutoCard);
        assertTrue(Prefs.getBoolean(context, "pref_playback_auto_sleep_timer"));
        // The tap also stores the start row's view id under highlight_setting_view_id.
        assertEquals(R.id.sleepTimerHoursStart, Prefs.getInt(context, "highlight_setting_view_id", 0));
        assertTrue(shown(R.id.sleepTimerHoursStart));
        int hour = LocalDateTime.now().getHour();
        // The window is set from the current hour to the next, wrapping 23 to 00 with % 24, so
        // shouldAutoSleep, which reads the clock now, must be true.
        pick(R.id.sleepTimerHoursStart, String.format("%02d:00", hour));
        pick(R.id.sleepTimerHoursEnd, String.format("%02d:00", (hour + 1) % 24));
        assertEquals(String.format("%02d:00", hour), text(R.id.sleepTimerStartTime));
        assertTrue(WearCastsUtils.shouldAutoSleep(context));

        pick(R.id.reminderTimeCard, "After 15 minutes");
        assertEquals("After 15 minutes", text(R.id.reminderTimeSummary));
        // Picking a reminder time shows its seconds row.
        assertTrue(shown(R.id.reminderSecondsCard));
        pick(R.id.rotaryInputCard, "Change the volume");
        assertEquals("Change the volume", text(R.id.pref_rotary_input_summary_number));
        // Choosing volume for rotary input shows the rotary speed row.
        assertTrue(shown(R.id.rotarySpeedCard));

        click(R.id.saveVolumeCard);
        assertTrue(Prefs.getBoolean(context, "pref_playback_save_volume_level"));
        SeekBar volume = screen.get().findViewById(R.id.volumeSeekBar);
        assertTrue(shown(R.id.volumeSeekBar));
        // The listener is called by hand around setProgress, as a finger drag would; the value is
        // expected stored and applied on release.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(volume);
        volume.setProgress(5);
        drag.onStopTrackingTouch(volume);
        assertEquals(5, Prefs.getInt(context, "pref_default_volume_level", 0));
        // The saved level is also pushed to the music stream volume.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        click(R.id.sleepTimerAutoCard);
        // Turning the auto timer off again makes shouldAutoSleep false and hides the hour rows.
        assertFalse(WearCastsUtils.shouldAutoSleep(context));
        assertFalse(shown(R.id.sleepTimerHoursEnd));
    }

    @Test
    public void unpaidUsersFindTheOrganizerAndOtherSettingsLocked() {
        // Without paid(), adding a playlist in either organizer is refused and the count stays at
        // the one seeded here.
        PlaylistStore.addPlaylist(context, 1);
        screen = Robolectric.buildActivity(SettingsPlaylistsOrganize.class).setup();
        tapDrawerItem(R.id.player_action_drawer, R.id.menu_add);
        assertEquals(1, PlaylistStore.getPlaylists(context).size());
        assertEquals(context.getString(R.string.premium_mode_setting), ShadowToast.getTextOfLatestToast());
        screen = Robolectric.buildActivity(SettingsPlaylistsSelectActivity.class).setup();
        tapDrawerItem(R.id.drawer_nav_organize_playlists, R.id.menu_drawer_organize_playlists_add);
        assertEquals(1, PlaylistStore.getPlaylists(context).size());

        open(SettingsOtherActivity.class);
        // Unpaid, the auto sleep card is disabled, the reminder summary shows the premium message
        // and no picker has been started.
        assertFalse(screen.get().findViewById(R.id.sleepTimerAutoCard).isEnabled());
        assertEquals(context.getString(R.string.premium_mode_setting), text(R.id.reminderTimeSummary));
        assertFalse(shown(R.id.rotarySpeedCard));
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void theDownloadAllOfferComesOnceAndNotWhenDownloadingAllIsOn() {
        paid();
        screen = Robolectric.buildActivity(SettingsPlaylistsOrganize.class).setup();
        tapDrawerItem(R.id.player_action_drawer, R.id.menu_add);
        idle(1600);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        // Declining the offer leaves downloading all turned off.
        offer.findViewById(R.id.dialogButtonNo).performClick();
        assertFalse(Prefs.getBoolean(context, "pref_downloads_all_not_downloaded"));
        // Clearing the dialog record makes getLatestDialog return null unless a new dialog is
        // shown.
        ShadowDialog.reset();
        tapDrawerItem(R.id.player_action_drawer, R.id.menu_add);
        idle(1600);
        // The offer is made once: a second add after declining shows nothing.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, PlaylistStore.getPlaylists(context).size());

        // Even with the shown flag cleared, no offer appears while downloading all is already on.
        Prefs.put(context, "auto_download_alert_shown", false);
        Prefs.put(context, "pref_downloads_all_not_downloaded", true);
        tapDrawerItem(R.id.player_action_drawer, R.id.menu_add);
        idle(1600);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
