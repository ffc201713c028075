/*
 * Settings screen for background podcast updates, with an enable switch, charging and Wi-Fi
 * conditions, an interval picker, sync on start and a manual sync button. Each toggle flips a
 * boolean in Prefs and mirrors it on its switch. The enable, charging and Wi-Fi toggles also call
 * scheduleSync, which cancels the "sync_podcasts" work and schedules it again only while updates
 * are enabled. onResume reads every value back from Prefs, so a choice made in the separate
 * interval picker shows once the user returns.
 */
package com.eldetor.wearcasts.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.eldetor.wearcasts.R;

import base.BaseActivity;

import o8.AppActions;
import o8.WorkCanceller;

import q8.Prefs;

import utils.AppUtils;

public class SettingsUpdatesActivity extends BaseActivity {
    private final Context context = this;
    private Resources resources;

    /**
     * Hides the interval, charging and Wi-Fi rows while updates are off. The default of true
     * matches every other read of "updatesEnabled", so a fresh install shows the rows.
     */
    private void updateSettingsVisibility() {
        if(Prefs.getBoolean(context, "updatesEnabled", true)) {
            findViewById(R.id.settings_updates_interval_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_updates_charging_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_updates_wifi_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.settings_updates_interval_layout).setVisibility(View.GONE);
            findViewById(R.id.settings_updates_charging_layout).setVisibility(View.GONE);
            findViewById(R.id.settings_updates_wifi_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Cancelling first means turning updates off leaves the named work cancelled, while turning
     * them on or changing a condition schedules it afresh.
     */
    private void scheduleSync() {
        WorkCanceller.cancelWork(context.getApplicationContext(), "sync_podcasts");
        if(Prefs.getBoolean(context, "updatesEnabled", true))
            WorkCanceller.schedulePodcastSync(context.getApplicationContext());
    }

    /**
     * Hands SettingsListActivity the preference key, parallel value and label arrays, a default
     * and a numeric flag. The choice is not returned here; onResume reads it back from Prefs.
     */
    private void openUpdateIntervalPicker(View v) {
        Intent intent = new Intent(context, SettingsListActivity.class);
        Bundle bnd = new Bundle();
        bnd.putString("key", "updateInterval");
        bnd.putStringArray("options_values", resources.getStringArray(R.array.interval_values));
        bnd.putStringArray("options_text", resources.getStringArray(R.array.interval_text));
        bnd.putString("default", String.valueOf(resources.getInteger(R.integer.default_update_interval)));
        bnd.putBoolean("numeric", true);
        bnd.putString("title", getString(R.string.settings_podcasts_label_updates_interval));
        intent.putExtras(bnd);
        startActivity(intent);
    }

    private void onSyncArtClick(View v) {
        postManualSync();
    }

    /**
     * Both reads of the stored value happen before the write, so the switch and the stored value
     * get the same negation: stored true leaves the switch unchecked and stores false. Visibility
     * and scheduling run after the write so they see the new value.
     */
    private void toggleUpdatesEnabled(View v) {
        ((SwitchCompat) findViewById(R.id.settings_updates_enable)).setChecked(!Prefs.getBoolean(context, "updatesEnabled", true));
        Prefs.putBoolean(context, "updatesEnabled", !Prefs.getBoolean(context, "updatesEnabled", true));
        updateSettingsVisibility();
        scheduleSync();
        AppUtils.performFeedback(context);
    }

    private void toggleCharging(View v) {
        ((SwitchCompat) findViewById(R.id.settings_updates_charging)).setChecked(!Prefs.getBoolean(context, "updateCharging", true));
        Prefs.putBoolean(context, "updateCharging", !Prefs.getBoolean(context, "updateCharging", true));
        scheduleSync();
        AppUtils.performFeedback(context);
    }

    private void toggleWifi(View v) {
        ((SwitchCompat) findViewById(R.id.settings_updates_wifi)).setChecked(!Prefs.getBoolean(context, "pref_updates_on_wifi", true));
        Prefs.putBoolean(context, "pref_updates_on_wifi", !Prefs.getBoolean(context, "pref_updates_on_wifi", true));
        scheduleSync();
        AppUtils.performFeedback(context);
    }

    /**
     * Reads with Prefs.isEnabled instead of getBoolean with a default, and unlike the other
     * toggles it does not reschedule the sync work.
     */
    private void toggleStartup(View v) {
        ((SwitchCompat) findViewById(R.id.settings_updates_startup)).setChecked(!Prefs.isEnabled(context, "syncOnStart"));
        Prefs.putBoolean(context, "syncOnStart", !Prefs.isEnabled(context, "syncOnStart"));
        AppUtils.performFeedback(context);
    }

    /**
     * Enqueues a one-time SyncArt job marked manual_sync under the unique name "manual_sync" with
     * KEEP, so a tap while an earlier manual sync is still pending or running queues no second
     * one. WorkCanceller.startManualSync is then called as well.
     */
    private void runManualSync() {
        WorkManager workManager = WorkManager.getInstance(context);

        OneTimeWorkRequest syncWork = new OneTimeWorkRequest.Builder(com.eldetor.wearcasts.Services.SyncArt.class)
                .setInputData(new Data.Builder()
                        .putBoolean("manual_sync", true)
                        .build())
                .build();

        workManager.enqueueUniqueWork("manual_sync",
                ExistingWorkPolicy.KEEP, syncWork);

        WorkCanceller.startManualSync(context);
        AppUtils.performFeedback(context);
    }

    private void postManualSync() {
        // Called from a click, which is already on the UI thread, so runOnUiThread runs the work
        // immediately rather than posting it.
        runOnUiThread(() -> runManualSync());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_updates);
        resources = getResources();

        findViewById(R.id.settings_updates_interval_layout).setOnClickListener(v -> openUpdateIntervalPicker(v));
        findViewById(R.id.settings_updates_sync_art_layout).setOnClickListener(v -> onSyncArtClick(v));
        findViewById(R.id.settings_updates_enable_layout).setOnClickListener(v -> toggleUpdatesEnabled(v));
        findViewById(R.id.settings_updates_charging_layout).setOnClickListener(v -> toggleCharging(v));
        findViewById(R.id.settings_updates_wifi_layout).setOnClickListener(v -> toggleWifi(v));
        findViewById(R.id.settings_updates_startup_layout).setOnClickListener(v -> toggleStartup(v));
    }

    @Override
    public void onResume() {
        // The interval summary looks up the stored interval in interval_values and takes the label
        // at the same index in interval_text, so the two arrays must stay parallel and the default
        // must be one of the values.
        super.onResume();
        ((TextView) findViewById(R.id.settings_updates_interval_summary))
                .setText(resources.getStringArray(R.array.interval_text)[AppActions.indexOf(resources.getStringArray(R.array.interval_values),
                        Prefs.getInt(context, "updateInterval", resources.getInteger(R.integer.default_update_interval)))]);
        ((SwitchCompat) findViewById(R.id.settings_updates_enable)).setChecked(Prefs.getBoolean(context, "updatesEnabled", true));
        ((SwitchCompat) findViewById(R.id.settings_updates_charging)).setChecked(Prefs.getBoolean(context, "updateCharging", true));
        ((SwitchCompat) findViewById(R.id.settings_updates_wifi)).setChecked(Prefs.getBoolean(context, "pref_updates_on_wifi", true));
        ((SwitchCompat) findViewById(R.id.settings_updates_startup)).setChecked(Prefs.isEnabled(context, "syncOnStart"));
        updateSettingsVisibility();
    }
}
