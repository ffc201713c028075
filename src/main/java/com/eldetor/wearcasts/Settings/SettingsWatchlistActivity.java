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
import androidx.preference.h_2;

import com.google.android.material.appbar.MaterialToolbar;
import com.eldetor.wearcasts.R;

public final class SettingsWatchlistActivity extends base.BaseActivity {

    /**
     * Keeps the watchlist summaries current and the background watchlist job in step with the
     * auto-update settings.
     */
    public static class WatchlistPreferenceFragment extends h_2 implements SharedPreferences.OnSharedPreferenceChangeListener {

        Activity activity;

        @Override
        public void I0(Bundle savedInstanceState, String rootKey) {
            A0(R.xml.settings_watchlist);

            activity = getActivity();

            // The playlist request below runs only when the background task reports success.
            WearCastsUtils.runAsync(new BackgroundTask((androidx.fragment.app.e_2) activity), this::onSyncResult);

            // Summaries are set once at creation. Afterwards each one is refreshed only when its
            // own key changes, in onSharedPreferenceChanged.
            e("pref_watchlist_auto_update_interval").z0(((ListPreference)e("pref_watchlist_auto_update_interval")).Q0());
            e("pref_watchlist_gridview_columns").z0(((ListPreference)e("pref_watchlist_gridview_columns")).Q0());
            e("pref_watchlist_sort_order").z0(((ListPreference)e("pref_watchlist_sort_order")).Q0());
            e("pref_watchlist_episode_limit").z0(((ListPreference)e("pref_watchlist_episode_limit")).Q0());

            var watchlistGridViewEnablePreference = (SwitchPreferenceCompat)e("pref_watchlist_grid_view");
            // The columns entry follows the grid-view switch here and again whenever that switch
            // changes.
            e("pref_watchlist_gridview_columns").p0(watchlistGridViewEnablePreference.I0());
        }

        private void onSyncResult(final Boolean result) {
            if (!result)
                WearCastsUtils.showSnackbar(D0(), activity.getString(R.string.check_device));
            else {
                // send request to get playlists from phone
                DownloadHelper.requestPlaylists(activity);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // Registered in onResume and unregistered here. Changes made while paused are not
            // acted on.
            E0().C().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();

            E0().C().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (TextUtils.isEmpty(key))
                return;

            // reschedule the watchlist sync if user changes the auto update settings
            if ((key.equals("pref_watchlist_auto_update") || key.equals("pref_watchlist_auto_update_charging")
                || key.equals("pref_watchlist_auto_update_interval") || key.equals("pref_watchlist_auto_update_wifi"))
                && getActivity() != null) {
                DownloadHelper.cancelWorkByTag(getActivity().getApplicationContext(), "periodic_sync_watchlist");
                if (((SwitchPreferenceCompat)e("pref_watchlist_auto_update")).I0())
                    DownloadHelper.scheduleWatchlistSync(getActivity().getApplicationContext());
            }

            if (key.equals("pref_watchlist_grid_view")) {
                var watchlistGridViewEnablePreference = (SwitchPreferenceCompat)e("pref_watchlist_grid_view");
                e("pref_watchlist_gridview_columns").p0(watchlistGridViewEnablePreference.I0());
            }

            // Each summary is refreshed only for its own key, so other keys leave the summaries
            // untouched.
            if (key.equals("pref_watchlist_auto_update_interval"))
                e("pref_watchlist_auto_update_interval").z0(((ListPreference)e("pref_watchlist_auto_update_interval")).Q0());
            if (key.equals("pref_watchlist_gridview_columns"))
                e("pref_watchlist_gridview_columns").z0(((ListPreference)e("pref_watchlist_gridview_columns")).Q0());
            if (key.equals("pref_watchlist_sort_order"))
                e("pref_watchlist_sort_order").z0(((ListPreference)e("pref_watchlist_sort_order")).Q0());
            if (key.equals("pref_watchlist_episode_limit"))
                e("pref_watchlist_episode_limit").z0(((ListPreference)e("pref_watchlist_episode_limit")).Q0());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        androidx.activity.l_2.a(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_prefs_fragment);

        var toolbar = (MaterialToolbar)findViewById(R.id.toolbar);
        b0(toolbar);
        R().s(true);
        setTitle(getString(R.string.pref_watchlist_title));

        var color = ThemeColors.getHeaderColor(this);
        DownloadHelper.applyToolbarTheme(this, toolbar, getWindow(), color);
        DownloadHelper.applyTopInsets(toolbar);
        DownloadHelper.applyBottomPaddingListener(findViewById(R.id.settings_container));
        findViewById(R.id.status_bar_spacer).setBackgroundColor(color);

        // load settings fragment
        H()
                .m()
                .o(R.id.settings_container, new WatchlistPreferenceFragment())
                .g();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
