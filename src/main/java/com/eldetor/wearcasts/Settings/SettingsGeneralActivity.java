/*
 * Shows the general settings screen: the activity sets up an edge-to-edge toolbar and hosts a
 * preference fragment. Its menu item flips pref_show_advanced_settings and recreates the activity,
 * so the fragment is rebuilt with or without the advanced category. The fragment disables
 * premium-only entries for non-premium users, hides the battery optimization entry once the app is
 * exempt, and reacts to some preference changes while it is resumed.
 */
package com.eldetor.wearcasts.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;

import base.BaseActivity;
import app.dialog.AlertBuilder;
import app.download.DownloadHelper;
import androidx.activity.result.contract.ActivityResultContracts;
import app.media.util.NotificationHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;

public final  class SettingsGeneralActivity extends BaseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate; the inset helpers below then pad the
        // toolbar and the container.
        androidx.activity.EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(2131558575);
        final MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(2131952359));

        final int bgColor = ThemeColors.getHeaderColor(this);
        DownloadHelper.applyToolbarTheme(this, toolbar, getWindow(), bgColor);
        findViewById(R.id.toolbar_container).setBackgroundColor(bgColor);
        DownloadHelper.applyTopInsets(toolbar);
        DownloadHelper.applyBottomPaddingListener(findViewById(R.id.container));

        // The fragment is replaced on every onCreate, including after recreate(), so it always
        // reads the current flags.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new GeneralPreferencesFragment())
                .commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is rebuilt from scratch each time, so its single label follows the current
        // advanced-settings flag, with one string when it is on and another when it is off.
        menu.clear();
        menu.add(1, R.id.advanced_settings, 1, getString(PrefsHelper.getBoolean2(this, "pref_show_advanced_settings") ? 2131952066 : 2131952065)).setShowAsAction(6);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else if (item.getItemId() ==R.id.advanced_settings) {
            // recreate() runs onCreate again, which builds a new fragment that reads the flipped
            // flag in onCreatePreferences.
            PrefsHelper.putValue(this, "pref_show_advanced_settings", ! PrefsHelper.getBoolean2(this, "pref_show_advanced_settings"));
            recreate();
        }
        // Both handled items still fall through to the super call.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Hears shared preference changes only between onResume and onPause.
     */
    public static class GeneralPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Set in onCreatePreferences and used by the change listener and the result callback,
         * which run only after it.
         */
        Activity activity;
        ActivityResultLauncher<Intent> ignoreBatteryLauncher;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            addPreferencesFromResource(2132148232);
            activity = getActivity();
            final boolean isAutoDownloadSupported = WearCastsUtils.isPremium(activity);

            //battery optimzations
            ignoreBatteryLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onBatteryOptimizationResult
            );

            // The launcher above is registered during creation, as the Activity Result API
            // requires. Here the entry is removed when the app is already exempt; otherwise
            // clicking it opens the system battery optimization settings.
            final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

            if (pm.isIgnoringBatteryOptimizations(activity.getPackageName()))
                ((PreferenceScreen)findPreference("settings_general")).removePreference(findPreference("pref_disable_battery_optimizations"));
            else
                findPreference("pref_disable_battery_optimizations").setOnPreferenceClickListener(this::openBatteryOptimizationSettings);

            // For non-premium users the three entries are disabled and get an explanatory summary
            // instead of being removed.
            if (! isAutoDownloadSupported) {
                findPreference("pref_auto_download").setSummary(activity.getString(2131952252));
                findPreference("pref_auto_download").setEnabled(false);

                findPreference("android_auto_enabled").setSummary(activity.getString(2131952252));
                findPreference("android_auto_enabled").setEnabled(false);

                findPreference("pref_playback_alt_controls").setSummary(activity.getString(2131952252));
                findPreference("pref_playback_alt_controls").setEnabled(false);
            }
            // With advanced settings hidden, three entries are removed from the advanced category,
            // and then the category itself is removed from the screen.
            if (!PrefsHelper.getBoolean2(activity, "pref_show_advanced_settings")) {
                PreferenceScreen screen = (PreferenceScreen)findPreference("settings_general");
                PreferenceCategory screen2 = (PreferenceCategory) findPreference("settings_general_advanced");
                screen2.removePreference(findPreference("pref_notification_watch_playback"));
                screen2.removePreference(findPreference("pref_playback_alt_controls"));


                screen2.removePreference(findPreference("pref_hide_download_option"));
                screen.removePreference(screen2);
            }

        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
            // Guards against a null or empty key before the comparisons below.
            if (!TextUtils.isEmpty(key)) {

                // The dialog appears only when the switch is turned on, not when it is turned off.
                if (key.equals("pref_playback_alt_controls") && PrefsHelper.getBoolean2(activity, "pref_playback_alt_controls")) {
                    AlertBuilder builder = new AlertBuilder(activity);
                    builder.setMessage(activity.getString(2131951786));
                    builder.setButton(activity.getString(2131952203), GeneralPreferencesFragment::dismissDialog).show();
                }

                if (key.equals("pref_hide_download_option")) {
                    PrefsHelper.putValue(activity, "refresh_vp", true);
                }
                // Any change of auto download, on or off, marks the alert as shown and sends the
                // keyword settings again.
                if (key.equals("pref_auto_download")) {
                    PrefsHelper.putValue(activity, "auto_download_alert_shown", true);
                    DownloadHelper.sendKeywordSettings(activity);
                }
                if (key.equals("pref_notification_watch_playback")) {

                    // Turning the switch off cancels the notification whose id comes from this
                    // resource integer.
                    if (! ((SwitchPreferenceCompat) findPreference("pref_notification_watch_playback")).isChecked())
                        NotificationHelper.cancelNotification(activity, getResources().getInteger(2131427415));
                }
            }
        }


        /**
         * Returning false leaves the click unhandled by this listener; the result callback checks
         * the exemption again.
         */
        private boolean openBatteryOptimizationSettings(final Preference preference) {

            final Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            ignoreBatteryLauncher.launch(intent);
            return false;
        }

        private void onBatteryOptimizationResult(final ActivityResult result) {

            final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

            // If the user granted the exemption in system settings, the entry is removed now;
            // otherwise it stays for another try.
            if (pm.isIgnoringBatteryOptimizations(activity.getPackageName()))
                ((PreferenceScreen)findPreference("settings_general")).removePreference(findPreference("pref_disable_battery_optimizations"));
        }



        /**
         * Closes the alert when its single button is pressed.
         */
        private static void dismissDialog(final DialogInterface dialog, final int which) {
           dialog.dismiss();
        }
    }
}
