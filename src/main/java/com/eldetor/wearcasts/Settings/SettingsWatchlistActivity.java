/*
 * Watchlist settings screen: an activity themes its toolbar and hosts a preference fragment whose
 * list summaries show each list's chosen entry. On creation the fragment runs a background check
 * and, on success, asks the phone for playlists. While resumed it listens for preference changes.
 * Auto-update changes cancel the periodic watchlist sync and reschedule it when auto-update is on,
 * the grid-view switch enables the column setting, and list edits refresh their summaries.
 */
package com.eldetor.wearcasts.Settings;

import app.download.DownloadHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;
import app.task.BackgroundTask;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.eldetor.wearcasts.R;

public final class SettingsWatchlistActivity extends base.BaseActivity {

    public static class WatchlistPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        Activity activity;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings_watchlist);

            activity = getActivity();

            // The check reports a Boolean to onSyncResult, which either shows a snackbar or
            // requests playlists from the phone.
            WearCastsUtils.runAsync(new BackgroundTask((androidx.fragment.app.FragmentActivity) activity), this::onSyncResult);

            // Summaries show the entry labels rather than the stored values, so each list displays
            // its readable choice; onSharedPreferenceChanged repeats this per key after edits.
            findPreference("pref_watchlist_auto_update_interval").setSummary(((ListPreference)findPreference("pref_watchlist_auto_update_interval")).getEntry());
            findPreference("pref_watchlist_gridview_columns").setSummary(((ListPreference)findPreference("pref_watchlist_gridview_columns")).getEntry());
            findPreference("pref_watchlist_sort_order").setSummary(((ListPreference)findPreference("pref_watchlist_sort_order")).getEntry());
            findPreference("pref_watchlist_episode_limit").setSummary(((ListPreference)findPreference("pref_watchlist_episode_limit")).getEntry());

            var watchlistGridViewEnablePreference = (SwitchPreferenceCompat)findPreference("pref_watchlist_grid_view");
            // The column count only applies to the grid, so it is enabled only while the grid-view
            // switch is on.
            findPreference("pref_watchlist_gridview_columns").setEnabled(watchlistGridViewEnablePreference.isChecked());
        }

        private void onSyncResult(final Boolean result) {
            if (!result)
                WearCastsUtils.showSnackbar(getListView(), activity.getString(R.string.check_device));
            else {
                // send request to get playlists from phone
                DownloadHelper.requestPlaylists(activity);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // The change listener is attached only between onResume and onPause, so changes made
            // while paused are not handled here.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();

            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // A null or empty key has nothing to match, so the method returns early.
            if (TextUtils.isEmpty(key))
                return;

            // reschedule the watchlist sync if user changes the auto update settings
            if ((key.equals("pref_watchlist_auto_update") || key.equals("pref_watchlist_auto_update_charging")
                || key.equals("pref_watchlist_auto_update_interval") || key.equals("pref_watchlist_auto_update_wifi"))
                && getActivity() != null) {
                // Any of the four auto-update keys cancels the periodic sync first. It is
                // scheduled again only when auto-update is on, so a changed interval, charging or
                // Wi-Fi setting is applied by fresh scheduling, and switching auto-update off
                // leaves no sync scheduled.
                DownloadHelper.cancelWorkByTag(getActivity().getApplicationContext(), "periodic_sync_watchlist");
                if (((SwitchPreferenceCompat)findPreference("pref_watchlist_auto_update")).isChecked())
                    DownloadHelper.scheduleWatchlistSync(getActivity().getApplicationContext());
            }

            if (key.equals("pref_watchlist_grid_view")) {
                var watchlistGridViewEnablePreference = (SwitchPreferenceCompat)findPreference("pref_watchlist_grid_view");
                findPreference("pref_watchlist_gridview_columns").setEnabled(watchlistGridViewEnablePreference.isChecked());
            }

            // Each list summary is refreshed only for its own key, so the shown label follows the
            // new choice.
            if (key.equals("pref_watchlist_auto_update_interval"))
                findPreference("pref_watchlist_auto_update_interval").setSummary(((ListPreference)findPreference("pref_watchlist_auto_update_interval")).getEntry());
            if (key.equals("pref_watchlist_gridview_columns"))
                findPreference("pref_watchlist_gridview_columns").setSummary(((ListPreference)findPreference("pref_watchlist_gridview_columns")).getEntry());
            if (key.equals("pref_watchlist_sort_order"))
                findPreference("pref_watchlist_sort_order").setSummary(((ListPreference)findPreference("pref_watchlist_sort_order")).getEntry());
            if (key.equals("pref_watchlist_episode_limit"))
                findPreference("pref_watchlist_episode_limit").setSummary(((ListPreference)findPreference("pref_watchlist_episode_limit")).getEntry());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        androidx.activity.EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_prefs_fragment);

        var toolbar = (MaterialToolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.pref_watchlist_title));

        var color = ThemeColors.getHeaderColor(this);
        DownloadHelper.applyToolbarTheme(this, toolbar, getWindow(), color);
        DownloadHelper.applyTopInsets(toolbar);
        DownloadHelper.applyBottomPaddingListener(findViewById(R.id.settings_container));
        findViewById(R.id.status_bar_spacer).setBackgroundColor(color);

        // load settings fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_container, new WatchlistPreferenceFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike the keywords screen, up leaves without checking any setting.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
