/*
 * Drives the phone's settings activities under Robolectric and checks what each change leaves
 * behind. The checks cover SharedPreferences read through PrefsHelper, started activity intents,
 * WorkManager's unique periodic work and the data items put on the data layer. setUp resets
 * PrefsHelper's cached preferences, clears them and installs a synchronous test WorkManager. It
 * also registers a data listener that acts as the watch: it records each map put on a "/phone_"
 * path into sent and answers a playlists request with two playlists. Each test builds its
 * activity, reaches the preference fragment after idling the main looper, and changes values
 * through helpers that mimic a click or a list choice, idling the looper afterwards so listeners
 * and posted work run before the asserts.
 */
package com.eldetor.wearcasts.Settings;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import com.eldetor.wearcasts.Services.ImportService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.eldetor.wearcasts.Activities.AboutActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone's settings: the hub, general, watchlist and keywords screens, changed through their own preferences. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSettingsTest {
    /**
     * The Robolectric application for this test; setUp points PrefsHelper, WorkManager and the
     * data listener at this same instance.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /** What the phone put on the data layer ("/phone_" paths), in order. */
    private final List<DataMap> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // With the app's own import service turned off, the listener registered below is what
        // reacts to the phone's data items.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ImportService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0); // this test plays the watch
        // PrefsHelper keeps the first test's SharedPreferences in a static field; the screens' fragments use this
        // test's application: point PrefsHelper at it as a fresh process would
        Field cached = PrefsHelper.class.getDeclaredField("prefs");
        cached.setAccessible(true);
        // The first null is the target, since the field is static; the second clears the cached
        // value so the next getPrefs call loads preferences for this context.
        cached.set(null, null);
        // commit() writes synchronously, so the clear is finished before any settings activity is
        // built and reads its values.
        PrefsHelper.getPrefs(context).edit().clear().commit();
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread, so work a
        // screen enqueues on a click can be queried right after that click.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // the watch: answers a playlists request with two playlists
        Wearable.getDataClient(context).addListener(events -> {
            for (DataEvent event : events) {
                // Only items the phone writes are recorded; the listener's own reply goes to
                // "/watch/playlists" and is skipped, so it never answers itself.
                if (!event.getDataItem().getUri().getPath().startsWith("/phone_")) continue;
                DataMap map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                sent.add(map);
                // Ids and names are paired by index: 3 is Morning and 5 is Drive, which the
                // keywords test relies on when it picks the second row.
                if (map.containsKey("_getplaylists")) {
                    PutDataMapRequest answer = PutDataMapRequest.create("/watch/playlists");
                    answer.getDataMap().putBoolean("_sendplaylists", true);
                    // putIntegerArrayList takes an ArrayList, so the immutable List.of values are
                    // copied into one.
                    answer.getDataMap().putIntegerArrayList("playlist_ids", new ArrayList<>(List.of(3, 5)));
                    answer.getDataMap().putStringArrayList("playlist_names", new ArrayList<>(List.of("Morning", "Drive")));
                    Wearable.getDataClient(context).putDataItem(answer.asPutDataRequest());
                }
            }
        });
    }

    /**
     * Polls up to 500 rounds of a 10 ms sleep plus a main-looper drain, about 5 s of real time;
     * the sleep lets data-layer work on other threads finish and the idle delivers its callbacks,
     * and the final assert fails with "timed out" if done is still false.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Idles first so the activity's pending fragment transaction has run and findFragmentById can
     * see the fragment; the cast assumes the container holds a preference fragment.
     */
    private static PreferenceFragmentCompat fragment(AppCompatActivity activity, int container) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** What a list dialog does when an entry is picked. */
    private static void pick(ListPreference preference, String value) {
        // callChangeListener returns false when the screen's listener rejects the value, and then
        // nothing is stored, as with a real list dialog.
        if (preference.callChangeListener(value)) preference.setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(PreferenceFragmentCompat fragment, String key) {
        // findPreference returns null for a key not on the screen, so clicking an absent row fails
        // here with a NullPointerException.
        fragment.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedClass(AppCompatActivity activity) {
        // getNextStartedActivity removes the intent it returns, so successive calls read
        // activities in the order they were started; it fails with a NullPointerException if
        // nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Returns the last WorkInfo under the unique name whose state is not finished, or null when
     * there is none; cancelled and succeeded entries are skipped, so a cancelled schedule reads as
     * null.
     */
    private WorkInfo work(String uniqueName) throws Exception {
        WorkInfo found = null;
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get())
            if (!info.getState().isFinished()) found = info;
        return found;
    }

    private static SettingsActivity hub() {
        // setup() runs create, start, postCreate and resume, so anything the hub shows on resume,
        // such as the one-time alert, is already on screen.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void hubOpensScreensAndKeepsItsSwitches() {
        // Setting this flag makes the hub show its one-time keyword alert.
        PrefsHelper.putValue(context, "keywords_no_playlist_alert", true);
        SettingsActivity hub = hub();

        // the one-time alert: shown on resume, flag removed, its button opens the keyword settings
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertFalse(PrefsHelper.hasPreference(context, "keywords_no_playlist_alert"));
        alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsKeywordsActivity.class.getName(), startedClass(hub));

        // Each label starts one activity, and startedClass takes them off the queue in the order
        // they were clicked.
        hub.findViewById(R.id.settings_landing_general_label).performClick();
        assertEquals(SettingsGeneralActivity.class.getName(), startedClass(hub));
        hub.findViewById(R.id.settings_landing_watchlist_label).performClick();
        assertEquals(SettingsWatchlistActivity.class.getName(), startedClass(hub));
        hub.findViewById(R.id.settings_landing_keywords_label).performClick();
        assertEquals(SettingsKeywordsActivity.class.getName(), startedClass(hub));
        hub.findViewById(R.id.settings_landing_about_label).performClick();
        assertEquals(AboutActivity.class.getName(), startedClass(hub));
        // Robolectric does not launch started activities, so AboutActivity is built on its own;
        // the first child of its content root must be a TextView whose text begins with the app
        // name.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView aboutText = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(String.valueOf(aboutText.getText()).startsWith(context.getString(R.string.app_name)));

        // The advanced switch writes its preference on the click.
        hub.findViewById(R.id.settings_landing_show_advanced).performClick();
        assertTrue(PrefsHelper.getBoolean2(context, "pref_show_advanced_settings"));

        // no car app on this phone: the Android Auto switch stays off and disabled
        assertFalse(hub.findViewById(R.id.settings_landing_android_auto).isEnabled());
        // with the car app installed it toggles the setting
        PackageInfo gearhead = new PackageInfo();
        // A package with this name makes the car app count as installed; a second hub is built
        // because the first was set up before the package existed.
        gearhead.packageName = "com.google.android.projection.gearhead";
        shadowOf(context.getPackageManager()).installPackage(gearhead);
        SettingsActivity withCar = hub();
        // The advanced switch clicked on the first hub shows as checked on the new one, so its
        // state comes from the stored preference.
        assertTrue(((android.widget.CompoundButton) withCar.findViewById(R.id.settings_landing_show_advanced)).isChecked());
        withCar.findViewById(R.id.settings_landing_android_auto).performClick();
        assertTrue(PrefsHelper.getBoolean2(context, "android_auto_enabled"));
    }

    @Test
    public void generalKeepsPremiumOptionsLockedAndActsOnAdvancedOptions() {
        var controller = Robolectric.buildActivity(SettingsGeneralActivity.class).setup();
        PreferenceFragmentCompat general = fragment(controller.get(), R.id.container);

        // unpaid: the premium options are disabled with the explanation and a click changes nothing
        for (String key : new String[]{"pref_auto_download", "android_auto_enabled"}) {
            assertFalse(key, general.findPreference(key).isEnabled());
            assertEquals(context.getString(2131952252), String.valueOf(general.findPreference(key).getSummary()));
            click(general, key);
            assertFalse(key, PrefsHelper.getBoolean2(context, key));
        }
        // advanced options hidden until the menu shows them
        assertNull(general.findPreference("settings_general_advanced"));

        // the battery row opens the system screen and goes once the app is exempt
        click(general, "pref_disable_battery_optimizations");
        Intent battery = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, battery.getAction());
        // The power manager is made to report the app as exempt before the result arrives, so the
        // screen's result handling finds the exemption and removes the row.
        shadowOf(context.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        shadowOf(controller.get()).receiveResult(battery, 0, null);
        assertNull(general.findPreference("pref_disable_battery_optimizations"));

        // The options menu item stores the flag; the advanced group is then checked on a newly
        // built screen, which starts with the flag already set.
        shadowOf(controller.get()).clickMenuItem(R.id.advanced_settings);
        assertTrue(PrefsHelper.getBoolean2(context, "pref_show_advanced_settings"));
        general = fragment(Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get(), R.id.container);
        assertNotNull(general.findPreference("settings_general_advanced"));
        // The alternative playback controls start disabled inside the advanced group while no
        // other preference has been changed.
        assertFalse(general.findPreference("pref_playback_alt_controls").isEnabled());

        // Toggling the download-option row also sets refresh_vp.
        click(general, "pref_hide_download_option");
        assertTrue(PrefsHelper.getBoolean2(context, "refresh_vp"));

        // switching the watch playback notification off removes the one showing
        int id = context.getResources().getInteger(2131427415);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        nm.notify(id, new NotificationCompat.Builder(context, "x").setSmallIcon(android.R.drawable.ic_media_play).build());
        click(general, "pref_notification_watch_playback");
        // The default of true matches the switch starting on, so a single click turns it off.
        assertFalse(PrefsHelper.getBooleanWithDefault(context, "pref_notification_watch_playback", true));
        assertNull(shadowOf(nm).getNotification(id));
    }

    @Test
    public void watchlistReschedulesItsPeriodicSync() throws Exception {
        SettingsWatchlistActivity screen = Robolectric.buildActivity(SettingsWatchlistActivity.class).setup().get();
        PreferenceFragmentCompat watchlist = fragment(screen, R.id.settings_container);
        // No watchlist sync is scheduled before auto-update is switched on.
        assertNull(work("periodic_sync_watchlist"));

        // Turning auto-update on enqueues the unique periodic work with these defaults: every 6
        // hours, on an unmetered network and only while charging.
        click(watchlist, "pref_watchlist_auto_update");
        WorkInfo info = work("periodic_sync_watchlist");
        assertEquals(TimeUnit.HOURS.toMillis(6), info.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.UNMETERED, info.getConstraints().getRequiredNetworkType());
        assertTrue(info.getConstraints().requiresCharging());

        // Choosing 12 reschedules under the same unique name; the last unfinished entry now
        // repeats every 12 hours, and the summary follows the choice.
        pick((ListPreference) watchlist.findPreference("pref_watchlist_auto_update_interval"), "12");
        info = work("periodic_sync_watchlist");
        assertEquals(TimeUnit.HOURS.toMillis(12), info.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals("Every 12 hours", String.valueOf(watchlist.findPreference("pref_watchlist_auto_update_interval").getSummary()));

        // Wi-Fi-only starts on, so this click turns it off: the network requirement becomes any
        // connection while the chosen 12-hour interval is kept.
        click(watchlist, "pref_watchlist_auto_update_wifi");
        info = work("periodic_sync_watchlist");
        assertEquals(NetworkType.CONNECTED, info.getConstraints().getRequiredNetworkType());
        assertEquals(TimeUnit.HOURS.toMillis(12), info.getPeriodicityInfo().getRepeatIntervalMillis());

        // A second click turns auto-update off and cancels the work, so work() finds no unfinished
        // entry.
        click(watchlist, "pref_watchlist_auto_update");
        assertNull(work("periodic_sync_watchlist"));

        // grid columns follow the grid-view switch
        click(watchlist, "pref_watchlist_grid_view");
        assertFalse(watchlist.findPreference("pref_watchlist_gridview_columns").isEnabled());
    }

    @Test
    public void keywordsAreStoredSentToTheWatchAndScheduleTheExternalSearch() throws Exception {
        var controller = Robolectric.buildActivity(SettingsKeywordsActivity.class).setup();
        SettingsKeywordsActivity screen = controller.get();
        PreferenceFragmentCompat keywords = fragment(screen, R.id.settings_container);
        // The screen asks for playlists as it opens; the wait ends once that request is in sent,
        // and the extra idle delivers the listener's reply to the screen.
        runUntil(() -> sent.stream().anyMatch(m -> m.containsKey("_getplaylists")));
        shadowOf(Looper.getMainLooper()).idle();
        click(keywords, "pref_keywords_enable");

        EditTextPreference text = keywords.findPreference("pref_keywords");
        // As in pick, the text is stored only when the screen's change listener accepts it.
        if (text.callChangeListener("frost, comet")) text.setText("frost, comet");
        assertEquals("frost, comet", PrefsHelper.getString2(context, "pref_keywords"));
        assertEquals("frost, comet", String.valueOf(text.getSummary()));
        // more than 20 keywords are refused
        String many = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u";
        if (text.callChangeListener(many)) text.setText(many);
        assertEquals("frost, comet", PrefsHelper.getString2(context, "pref_keywords"));

        // leaving is refused while no playlist is chosen
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(context.getString(R.string.pref_keywords_error), ShadowToast.getTextOfLatestToast());

        // the picker lists the watch's playlists and the external-keywords playlist
        click(keywords, "pref_keywords_playlist_id");
        // Three rows: the two playlists the listener answered with plus the external-keywords one.
        // Row 1 stores id 5 and shows Drive as the summary.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, PrefsHelper.getInt2(context, "pref_keywords_playlist_id"));
        assertEquals("Drive", String.valueOf(keywords.findPreference("pref_keywords_playlist_id").getSummary()));

        // external keywords: a search every 4 days on Wi-Fi while charging
        click(keywords, "pref_keywords_external");
        WorkInfo external = work("external_keywords");
        assertEquals(TimeUnit.DAYS.toMillis(4), external.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.UNMETERED, external.getConstraints().getRequiredNetworkType());
        assertTrue(PrefsHelper.getBoolean2(context, "external_keywords_alert_shown"));

        // the settings reach the watch 5 s after the change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        DataMap settings = null;
        for (DataMap map : sent) if (map.containsKey("_phone_settings")) settings = map;
        assertEquals("frost, comet", settings.getString("keywords"));
        assertEquals(5, settings.getInt("playlistid"));
        assertTrue(settings.getBoolean("keywords_enable"));

        // removing the keywords clears them; leaving is refused again until keywords are off
        if (text.callChangeListener("")) text.setText("");
        assertFalse(PrefsHelper.hasPreference(context, "pref_keywords"));
        assertEquals(context.getString(R.string.pref_keywords_none_text), String.valueOf(text.getSummary()));
        // Keywords are still on but now empty, so the back press is refused with the empty-value
        // toast instead of the playlist error.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(context.getString(R.string.pref_empty_value), ShadowToast.getTextOfLatestToast());

        // keywords off cancels the external search; now leaving is allowed
        click(keywords, "pref_keywords_enable");
        assertNull(work("external_keywords"));
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
