/*
 * Robolectric tests for the remaining settings screens (landing, display, ambient, downloads,
 * episodes, local files) and the list, seconds and colour pickers they open. Each choice is made
 * on the screen's own rows, then checked three ways: as stored, as shown again in the summary or
 * switch, and where the app reads it back. stored() returns the raw preference object, so the
 * tests also pin the stored type: a Boolean, an Integer or a String. openFrom finds the picker
 * class from the started intent, while picker() builds a picker from a hand-made intent so its
 * reading of pre-stored values can be tested on its own. The MediaPlayerService built by the
 * ambient test is kept in player so tearDown can destroy it.
 */
package com.eldetor.wearcasts.Settings;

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
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import data.EpisodeDao;
import data.PlaylistStore;
import database.DatabaseHelper;
import o8.AppActions;
import q8.Prefs;

/**
 * The watch's settings screens (landing, display, ambient display, downloads, episodes, local files) with the list,
 * seconds and colour pickers they open: each choice is made on the screen's own rows, saved, shown again as the
 * screen's summary or switch, and read back where the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsScreensTest {
    /**
     * A new application per test; the database and PrefsHelper's preferences outlive it, which is
     * why setUp clears them.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> screen;
    /**
     * Set only by the ambient test, which needs MainActivity bound to a running player service.
     */
    private ServiceController<MediaPlayerService> player;

    @Before
    public void setUp() {
        for (String table : new String[]{"tbl_playlists", "tbl_playlists_xref"})
            DatabaseHelper.getInstance(context).getDatabase().delete(table, null, null);   // the open database outlives each test's application
        // commit() writes synchronously, so the cleared preferences are in place before the test
        // reads any default.
        PrefsHelper.getPrefs(context).edit().clear().commit();   // and so do the preferences PrefsHelper keeps
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void tearDown() {
        // Ends the service's lifecycle; null whenever the test never created one.
        if (player != null) player.destroy();
    }

    <T extends Activity> T open(Class<T> type) {
        // Unlike the sibling class, no idle follows setup; later clicks and picks idle on their
        // own.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        screen = controller;
        return controller.get();
    }

    View view(int id) {
        return screen.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    boolean checked(int id) {
        return ((Checkable) view(id)).isChecked();
    }

    void click(int id) {
        view(id).performClick();
        idle(10);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Object stored(String key) {
        // The raw stored object, or null when the key is absent, so assertEquals(true, ...) fails
        // if the value was stored as the text "true".
        return PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).getAll().get(key);
    }

    /** Taps the row; returns the picker it starts, started with the row's intent. */
    Activity openFrom(int rowId) throws Exception {
        click(rowId);
        // Consumes the intent the row started; the test fails here if the row started nothing.
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertNotNull(next);
        screen.pause().stop();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(type, next).setup().get();
        // 300 ms of looper time lets the picker fill its list before its rows are searched.
        idle(300);
        return picker;
    }

    static RecyclerView list(Activity picker) {
        // Each picker type keeps its options in a different RecyclerView id.
        return picker.findViewById(picker instanceof SettingsSecondsActivity ? R.id.settings_skip_times_list
                : picker instanceof ColorPickerActivity ? R.id.color_picker_list : R.id.settings_list_list);
    }

    /** The picker's row showing this option. */
    static RecyclerView.ViewHolder row(Activity picker, String option) {
        RecyclerView list = list(picker);
        // Scrolls to each position and idles before asking for its holder, since unbound rows
        // return null; the first row whose radio text matches wins.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(50);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (option.contentEquals(((RadioButton) row.itemView.findViewById(R.id.watch_option_radio)).getText()))
                return row;
        }
        throw new AssertionError("no option " + option);
    }

    static boolean isChecked(Activity picker, String option) {
        // Reads the radio state, so it shows which option the picker opened on.
        return ((RadioButton) row(picker, option).itemView.findViewById(R.id.watch_option_radio)).isChecked();
    }

    /** Taps the option in the picker the row opens; the picker closes and the screen comes back to the front. */
    void pick(int rowId, String option) throws Exception {
        Activity picker = openFrom(rowId);
        row(picker, option).itemView.performClick();
        back(picker);
    }

    void back(Activity picker) {
        // The picker must finish itself (or be finished by the caller); the screen then restarts
        // and resumes so its summaries are read again.
        assertTrue(picker.isFinishing());
        screen.restart().resume();
        idle(10);
    }

    void paid() {
        PrefsHelper.putValue(context, "premium", true);
    }

    @Test
    public void landingTogglesAdvancedGroupAndSummariesAreSavedAndRead() throws Exception {
        // The landing's last-update summaries are built from this stored date and are expected to
        // contain " @ ".
        Prefs.put(context, "last_podcast_sync_date", new Date(0).toString());
        open(SettingsLandingActivity.class);
        // Both rows used only on the phone must be hidden on the watch.
        assertFalse(shown(R.id.settings_landing_phone_rows) || shown(R.id.settings_landing_about_label));   // the phone's rows
        assertTrue(shown(R.id.settings_landing_settings));
        assertFalse(shown(R.id.settings_landing_advanced_settings));
        assertTrue(text(R.id.settings_landing_last_updated_summary_1).contains(" @ "));

        click(R.id.settings_landing_auto_start_layout);
        // This row turns ambient display off, so its key reads false and the switch unchecked,
        // while the other two read true.
        click(R.id.settings_landing_disable_ambient_layout);
        click(R.id.settings_landing_hide_played_layout);
        assertEquals(true, stored("pref_playback_auto_start"));
        assertEquals(false, stored("pref_display_ambient_enable"));
        assertEquals(true, stored("pref_episodes_hide_played"));
        // These toggles also set restart_app.
        assertEquals(true, stored("restart_app"));
        assertTrue(checked(R.id.settings_landing_auto_start));
        assertFalse(checked(R.id.settings_landing_disable_ambient));
        assertTrue(checked(R.id.settings_landing_hide_played));

        pick(R.id.settings_landing_episode_limit_layout, "25 episodes");
        pick(R.id.settings_landing_podcasts_sort_order_layout, "Title (Z to A)");
        assertEquals("25 episodes", text(R.id.settings_landing_episode_limit_summary));
        assertEquals("Title (Z to A)", text(R.id.settings_landing_podcasts_sort_summary));
        // the episode limit is what the episode store keeps for a podcast with no limit of its own
        assertEquals(25, EpisodeDao.getEpisodeLimit(context, 3));

        // Showing advanced settings swaps the main group for the advanced one, and the last-sync
        // row moves to its second copy.
        click(R.id.settings_landing_show_advanced);
        assertEquals(true, stored("pref_show_advanced_settings"));
        assertFalse(shown(R.id.settings_landing_settings));
        assertTrue(shown(R.id.settings_landing_advanced_settings));
        assertTrue(shown(R.id.settings_landing_podcasts_last_sync_layout_2));
        assertFalse(shown(R.id.settings_landing_podcasts_last_sync_layout_1));
        assertTrue(text(R.id.settings_landing_last_updated_summary_2).contains(" @ "));
        click(R.id.settings_landing_display_label);
        assertEquals(SettingsDisplayActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void displayChoicesAndColourPickerAreSavedAndTheThemeIsUsed() throws Exception {
        paid();
        // (playlist ids 1 and 2 are also the phone's own home screens: the phone, which shares this process's
        // preferences, drops those when it stores the watch's settings)
        PlaylistStore.add(context, "Drive");
        PlaylistStore.add(context, "Walk");
        // Morning is added third; its id is what the home screen choice must store.
        int morning = PlaylistStore.add(context, "Morning");
        open(SettingsDisplayActivity.class);
        pick(R.id.settings_display_home_screen_layout, "'Morning'");
        pick(R.id.settings_display_tile_screen_layout, "In progress");
        pick(R.id.settings_display_theme_layout, "Dark");
        pick(R.id.settings_display_header_color_layout, "Olive");
        // The home screen value is read with getIntFromString, so the playlist id is stored as
        // text.
        assertEquals(morning, Prefs.getIntFromString(context, "pref_display_home_screen", -1));
        assertEquals("'Morning'", text(R.id.settings_display_home_screen_summary));
        assertEquals("In progress", text(R.id.settings_display_tile_screen_summary));
        assertEquals("Dark", text(R.id.settings_display_theme_summary));
        // The header colour is stored as the int 3 for "Olive".
        assertEquals(3, Prefs.getInt(context, "pref_header_color", -1));
        assertEquals("Olive", text(R.id.settings_display_header_color_summary));
        // the colour picker opens on the stored colour
        Activity picker = openFrom(R.id.settings_display_header_color_layout);
        assertTrue(isChecked(picker, "Olive"));
        assertFalse(isChecked(picker, "Rose"));
        // Backing out of a picker without choosing: finish() by hand, then back() restores the
        // screen.
        picker.finish();
        back(picker);

        for (int row : new int[]{R.id.settings_display_disable_colors_layout, R.id.settings_display_show_downloaded_episodes_layout,
                R.id.settings_display_hide_paging_indicator_layout, R.id.settings_display_hide_seekbar_layout})
            click(row);
        for (String key : new String[]{"pref_display_dynamic_text_colors", "pref_display_show_downloaded_episodes", "pref_paging_indicator",
                "pref_display_show_seekbar", "restart_app"})
            assertEquals(key, true, stored(key));
        // The switches are re-read on resume, showing they come from storage rather than from the
        // clicks.
        screen.pause().resume();
        assertTrue(checked(R.id.settings_display_disable_colors) && checked(R.id.settings_display_show_downloaded_episodes)
                && checked(R.id.settings_display_hide_paging_indicator) && checked(R.id.settings_display_show_seekbar));
        // the screens take their theme from here
        assertEquals(1, AppActions.getThemeId(context));
    }

    @Test
    public void ambientClockColourAndWeatherChoicesAreSavedAndTheAmbientScreenFollowsThem() throws Exception {
        paid();
        open(SettingsDisplayAmbientActivity.class);
        assertTrue(checked(R.id.settings_display_ambient_clock));
        pick(R.id.settings_display_ambient_color_layout, "Light blue");
        pick(R.id.settings_display_ambient_progress_color_label_layout, "Green");
        // The ambient colour is stored as the colour int of the "Light blue" option.
        assertEquals(-11549705, stored("pref_display_ambient_color"));
        assertEquals("Light blue", text(R.id.settings_display_ambient_color_summary));
        assertEquals("Green", text(R.id.settings_display_ambient_progress_color_summary));

        click(R.id.settings_display_ambient_dynamic_colors_layout);
        assertEquals(true, stored("pref_display_ambient_dynamic_colors"));
        // With dynamic colours on, both colour rows are hidden, since the picked colours are not
        // used.
        assertFalse(shown(R.id.settings_display_ambient_color_layout));
        assertFalse(shown(R.id.settings_display_ambient_progress_color_label_layout));

        // weather: without the location permission a tap only asks for it
        click(R.id.settings_display_ambient_weather_layout);
        // Without the permission the tap writes nothing, so the key is still absent.
        assertNull(stored("pref_display_weather_ambient"));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.settings_display_ambient_weather_layout);
        assertEquals(true, stored("pref_display_weather_ambient"));
        // The alerts row appears with weather on; its vibrate row waits until alerts are on too.
        assertTrue(shown(R.id.settings_display_ambient_weather_alerts_layout));
        assertFalse(shown(R.id.settings_display_ambient_weather_alerts_vibrate_layout));
        // Turning weather on enqueues the unique weather work; turning it off cancels it.
        assertEquals(WorkInfo.State.ENQUEUED, weather().get(0).getState());
        click(R.id.settings_display_ambient_weather_alerts_layout);
        assertTrue(shown(R.id.settings_display_ambient_weather_alerts_vibrate_layout));
        click(R.id.settings_display_ambient_weather_layout);
        assertEquals(false, stored("pref_display_weather_ambient"));
        assertEquals(WorkInfo.State.CANCELLED, weather().get(0).getState());

        click(R.id.settings_display_ambient_clock_layout);
        assertEquals(false, stored("pref_display_ambient_clock"));
        assertFalse(checked(R.id.settings_display_ambient_clock));
        // Turning dynamic colours off makes the home screen use the two colours picked above.
        click(R.id.settings_display_ambient_dynamic_colors_layout);   // off again: the colours picked above
        click(R.id.settings_display_ambient_date_layout);
        Prefs.put(context, "current_weather_temp", 21);   // what the weather worker stored before the weather was turned off
        // A sticky battery broadcast (80 of 100) gives the home screen a battery level to show or
        // hide.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        // the watch's home screen in ambient mode leaves out the clock, date, weather and battery level, in the picked colours
        player = Robolectric.buildService(MediaPlayerService.class).create();
        MediaPlayerService service = player.get();
        // Robolectric hands this binder to any bindService call for the player service, so
        // MainActivity connects to the service created above.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, MediaPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        com.eldetor.wearcasts.Activities.MainActivity home = Robolectric.buildActivity(com.eldetor.wearcasts.Activities.MainActivity.class).setup().get();
        com.google.android.wearable.compat.WearableActivityController.setAmbient(home, true);
        idle(100);
        // With the clock switched off and weather off, the clock, the bottom info line and the
        // battery text are all GONE in ambient mode.
        assertEquals(View.GONE, home.findViewById(R.id.main_ambient_clock).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.main_ambient_bottom_info).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.main_ambient_battery_level_text).getVisibility());
        TextView clock = home.findViewById(R.id.main_ambient_clock);
        // Polls up to 100 rounds of 10 ms sleep and 10 ms of looper time for the colour applied
        // from a background read.
        for (int i = 0; i < 100 && clock.getCurrentTextColor() != -11549705; i++) {   // the colours are read off the main thread
            Thread.sleep(10);
            idle(10);
        }
        assertEquals(-11549705, clock.getCurrentTextColor());
        // The progress ring's first indicator colour must be the value for the "Green" pick.
        assertEquals(-8271996, ((com.google.android.material.progressindicator.CircularProgressIndicator) home.findViewById(R.id.main_progress_ambient)).getIndicatorColor()[0]);

        // ambient mode off hides every ambient option
        click(R.id.settings_display_disable_ambient_layout);
        assertEquals(false, stored("pref_display_ambient_enable"));
        assertFalse(shown(R.id.settings_display_ambient_clock_layout));
        assertFalse(shown(R.id.settings_display_ambient_weather_layout));
    }

    List<WorkInfo> weather() throws Exception {
        // The test reads index 0, assuming a single entry under this unique name.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("weather_worker").get();
    }

    @Test
    public void downloadSwitchesAndAutoDeleteAreSavedAndShownAgain() throws Exception {
        open(SettingsDownloadsActivity.class);
        // these four are on until turned off
        int[] onByDefault = {R.id.settings_downloads_complete_notification, R.id.settings_downloads_complete_sound,
                R.id.settings_downloads_auto_download_missing, R.id.settings_downloads_show_manager_phone_download};
        // With nothing stored, these four switches start checked.
        for (int id : onByDefault) assertTrue(checked(id));
        // Maps each switch id to the row that toggles it, since the rows, not the switches, carry
        // the click listeners.
        for (int id : onByDefault) click(id == R.id.settings_downloads_complete_notification ? R.id.settings_downloads_complete_notification_layout
                : id == R.id.settings_downloads_complete_sound ? R.id.settings_downloads_complete_sound_layout
                : id == R.id.settings_downloads_auto_download_missing ? R.id.settings_downloads_auto_download_missing_layout
                : R.id.settings_downloads_show_manager_phone_download_layout);
        click(R.id.settings_downloads_wifi_layout);
        click(R.id.settings_downloads_high_bandwidth_auto_connect_layout);
        click(R.id.settings_downloads_all_not_downloaded_layout);
        for (String key : new String[]{"pref_downloads_complete_notification", "pref_download_complete_sound",
                "pref_download_auto_download_missing", "pref_download_show_manager_phone_download"})
            assertEquals(key, false, stored(key));
        // The two alert_shown flags are expected alongside the three switches these taps turned
        // on.
        for (String key : new String[]{"pref_download_wifi", "pref_high_bandwidth_auto_connect_network", "pref_downloads_all_not_downloaded",
                "auto_download_alert_shown", "auto_connect_network_alert_shown"})
            assertEquals(key, true, stored(key));

        pick(R.id.settings_downloads_auto_delete_layout, "After 2 days");
        assertEquals("After 2 days", text(R.id.settings_downloads_auto_delete_summary));
        for (int id : onByDefault) assertFalse(checked(id));
        assertTrue(checked(R.id.settings_downloads_wifi) && checked(R.id.settings_downloads_all_not_downloaded));
        // read as the clean-up worker reads it
        assertEquals(2, Prefs.getInt(context, "pref_downloads_auto_delete", -5));
    }

    @Test
    public void episodeChoicesAreSavedAndTheSortOrderIsUsed() throws Exception {
        paid();
        int drive = PlaylistStore.add(context, "Drive");
        open(SettingsEpisodesActivity.class);
        // Swipe options name the user's playlists; "Add to Drive" must store Drive's playlist id.
        pick(R.id.settings_episodes_swipe_action_layout, "Add to Drive");
        pick(R.id.settings_episodes_sort_order_layout, "Oldest first");
        pick(R.id.settings_episodes_limit_layout, "10 episodes");
        assertEquals("Add to Drive", text(R.id.settings_episodes_swipe_action_summary));
        assertEquals(drive, Prefs.getInt(context, "pref_episodes_swipe_action", 0));
        assertEquals("Oldest first", text(R.id.settings_episodes_sort_order_summary));
        assertEquals("10 episodes", text(R.id.settings_episodes_limit_summary));
        click(R.id.settings_episodes_hide_played_layout);
        click(R.id.settings_episodes_center_on_playing_layout);
        click(R.id.settings_episodes_remove_skip_layout);
        for (String key : new String[]{"pref_episodes_hide_played", "pref_playlist_center_playing", "pref_episodes_remove_skip"})
            assertEquals(key, true, stored(key));
        // After a resume the three switches are still checked, so they are read from storage.
        screen.pause().resume();
        assertTrue(checked(R.id.settings_episodes_hide_played) && checked(R.id.settings_episodes_center_on_playing)
                && checked(R.id.settings_episodes_remove_skip));
        // a podcast without its own order lists its episodes oldest first
        assertEquals("[pubDate] ASC", EpisodeDao.getSortOrder(context, 4));
    }

    @Test
    public void localFileChoicesAndTheStoragePermissionAreSavedAndShown() throws Exception {
        paid();
        // files the phone sent, and files in the public Music and Podcasts folders
        java.io.File local = new java.io.File(utils.PrefKeys.getLocalFilesPath(context)), older = new java.io.File(local, "b.mp3");
        java.io.File music = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "c.mp3");
        java.io.File podcasts = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "a.mp3");
        for (java.io.File file : new java.io.File[]{older, music, podcasts}) {
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), new byte[10]);
        }
        podcasts.setLastModified(older.lastModified() + 60_000);
        open(SettingsFilesActivity.class);
        assertTrue(shown(R.id.settings_local_read_storage_permission_layout));
        pick(R.id.settings_local_sort_order_layout, "Title Z to A");
        // "Title Z to A" lists all three folders by name descending: c, b, a.
        assertEquals(List.of("c.mp3", "b.mp3", "a.mp3"), WatchSettingsSavedAndReadTest.titles(database.LocalFileQueries.getFiles(context, false)));
        pick(R.id.settings_local_playback_speed_layout, "1.5x");
        assertEquals("Title Z to A", text(R.id.settings_local_sort_order_summary));
        assertEquals("1.5x", text(R.id.settings_local_playback_speed_summary));
        // The speed is stored as a float: "1.5x" reads back as 1.5.
        assertEquals(1.5f, PrefsHelper.getFloat2(context, "pref_local_playback_speed"), 0f);
        assertTrue(checked(R.id.settings_local_save_position) && checked(R.id.settings_local_directories_music));
        click(R.id.settings_local_save_position_layout);
        click(R.id.settings_local_delete_onend_layout);
        click(R.id.settings_local_delete_on_skip_layout);
        click(R.id.settings_local_transfer_indicator_layout);
        // The Music switch itself is clicked; it stores false for pref_local_directory_music, and
        // c.mp3 drops out of the listing.
        click(R.id.settings_local_directories_music);
        for (String key : new String[]{"pref_local_save_position", "pref_local_transfer_indicator", "pref_local_directory_music"})
            assertEquals(key, false, stored(key));
        for (String key : new String[]{"pref_local_delete_onend", "pref_local_delete_skip", "restart_app"})
            assertEquals(key, true, stored(key));
        screen.pause().resume();
        assertFalse(checked(R.id.settings_local_save_position) || checked(R.id.settings_local_directories_music));
        assertTrue(checked(R.id.settings_local_delete_onend));
        // the Music folder is no longer listed; the others, newest first
        pick(R.id.settings_local_sort_order_layout, "Newest first");
        // Newest first puts a.mp3 (modified 60 s later) ahead of b.mp3; c.mp3 is gone with the
        // Music folder.
        assertEquals(List.of("a.mp3", "b.mp3"), WatchSettingsSavedAndReadTest.titles(database.LocalFileQueries.getFiles(context, false)));

        // the audio permission asked from the row: granted, the row goes
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        click(R.id.settings_local_read_storage_permission_layout);
        idle(10);
        // Once the permission is granted, tapping the row hides it and marks
        // read_storage_alert_shown.
        assertFalse(shown(R.id.settings_local_read_storage_permission_layout));
        assertEquals(true, stored("read_storage_alert_shown"));
    }

    /** A picker started as the settings screens start it. */
    static Activity picker(Class<? extends Activity> type, String key, String defaultValue, boolean seconds) {
        // The intent carries the extras the screens send: key, default, seconds, and numeric as
        // the opposite of seconds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("key", key).putExtra("default", defaultValue)
                .putExtra("seconds", seconds).putExtra("numeric", !seconds);
        android.content.res.Resources r = RuntimeEnvironment.getApplication().getResources();
        // The seconds picker builds its own presets; the other pickers get option arrays: the
        // episode-limit arrays for pref_episode_limit, the ambient colour arrays for any other
        // key.
        if (type != SettingsSecondsActivity.class) {
            intent.putExtra("options_values", r.getStringArray(key.equals("pref_episode_limit") ? R.array.episode_limit_values : R.array.ambient_color_values));
            intent.putExtra("options_text", r.getStringArray(key.equals("pref_episode_limit") ? R.array.episode_limit_text : R.array.ambient_color_text));
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(300);
        return activity;
    }

    @Test
    public void pickersOpenOnTheStoredValueWhicheverWayItWasStoredAndRefuseAnEmptyCustomValue() {
        // stored as a number, by the phone's copy of the settings, shown checked in the list
        PrefsHelper.putValue(context, "pref_episode_limit", 50);
        Activity list = picker(SettingsListActivity.class, "pref_episode_limit", "0", false);
        assertTrue(isChecked(list, "50 episodes"));
        assertFalse(isChecked(list, "No limit"));
        // nothing stored: the colour picker opens on its default
        Activity colours = picker(ColorPickerActivity.class, "pref_display_ambient_color", "-1", false);
        assertTrue(isChecked(colours, "White"));

        // a custom number of seconds (stored as text) comes back in the custom field, no preset checked
        Prefs.put(context, "pref_playback_skip_back", "25");
        Activity seconds = picker(SettingsSecondsActivity.class, "pref_playback_skip_back", "30", true);
        EditText other = seconds.findViewById(R.id.settings_seconds_other);
        assertEquals("25", other.getText().toString());
        assertFalse(isChecked(seconds, "30 seconds"));
        other.setText("");
        // Done on an empty custom field keeps the picker open and leaves the stored text "25"
        // unchanged.
        other.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(seconds.isFinishing());
        assertEquals("25", stored("pref_playback_skip_back"));
        row(seconds, "45 seconds").itemView.performClick();
        assertTrue(seconds.isFinishing());
        // A preset tap closes the picker and stores the Integer 45, replacing the earlier String.
        assertEquals(45, stored("pref_playback_skip_back"));

        // a start time offers "Off" (0), stored as no custom value
        Activity start = picker(SettingsSecondsActivity.class, "pref_7_skip_start_time", "0", true);
        assertTrue(isChecked(start, "Off"));
        assertEquals("", ((EditText) start.findViewById(R.id.settings_seconds_other)).getText().toString());
    }

    @Test
    public void withoutPremiumTheLockedRowsSayItAndDoNothing() {
        open(SettingsDisplayActivity.class);
        String locked = context.getString(R.string.premium_locked);
        // Each pair is a locked row and its summary: the row is disabled and the summary shows the
        // premium-locked text.
        for (int[] row : new int[][]{{R.id.settings_display_theme_layout, R.id.settings_display_theme_summary},
                {R.id.settings_display_tile_screen_layout, R.id.settings_display_tile_screen_summary},
                {R.id.settings_display_header_color_layout, R.id.settings_display_header_color_summary},
                {R.id.settings_display_disable_colors_layout, R.id.settings_display_disable_colors_summary},
                {R.id.settings_display_hide_seekbar_layout, R.id.settings_display_show_seekbar_summary}}) {
            assertFalse(view(row[0]).isEnabled());
            assertEquals(locked, text(row[1]));
        }
        // The home screen choice stays open without premium.
        assertTrue(view(R.id.settings_display_home_screen_layout).isEnabled());

        open(SettingsEpisodesActivity.class);
        assertFalse(view(R.id.settings_episodes_swipe_action_layout).isEnabled());
        assertEquals(locked, text(R.id.settings_episodes_center_on_playing_summary));
        // Even with a swipe action stored, the unpaid summary still shows the locked text after a
        // resume.
        Prefs.put(context, "pref_episodes_swipe_action", -1);
        screen.pause().resume();
        assertEquals(locked, text(R.id.settings_episodes_swipe_action_summary));

        open(SettingsDisplayAmbientActivity.class);
        assertFalse(view(R.id.settings_display_ambient_weather_layout).isEnabled());
        assertFalse(shown(R.id.settings_display_ambient_weather_celsius_layout));
        assertEquals(locked, text(R.id.settings_display_ambient_clock_summary));
        // The one ambient row left open still stores its value unpaid.
        click(R.id.settings_display_disable_ambient_layout);   // the one row left open
        assertEquals(false, stored("pref_display_ambient_enable"));

        // the landing's local files: a message instead of the screen, until paid
        open(SettingsLandingActivity.class);
        click(R.id.settings_landing_local_label);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertEquals(locked, ShadowToast.getTextOfLatestToast());
        // The premium flag is read when the row is tapped, so paying without reopening the landing
        // opens the local files screen.
        paid();
        click(R.id.settings_landing_local_label);
        assertEquals(SettingsFilesActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
