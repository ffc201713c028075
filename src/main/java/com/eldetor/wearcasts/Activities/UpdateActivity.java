/*
 * Asks the user, on a watch that lacks a usable network, to open the Wi-Fi settings, then queues a
 * SyncWorker job through WorkManager. onCreate shows a yes/no prompt and starts a 20-second timer.
 * A yes swaps that prompt for a second one about auto-connect, and either answer there opens the
 * add-network screen through settingsLauncher. An OK result from settings runs startSync. Any
 * other result, a no on the first prompt, or the timer running out reaches closeAfterDelay, which
 * cancels the timer, dismisses the prompt held in the dialog field and finishes the activity two
 * seconds later.
 */
package com.eldetor.wearcasts.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.work.Data;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.SyncWorker;

import base.BaseComponentActivity;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import q8.Prefs;

import utils.AppUtils;
import app.media.util.NotificationHelper;

public final class UpdateActivity extends BaseComponentActivity {
    private final Activity activity = this;
    /**
     * Holds the prompt currently on screen; onNetworkPromptAccepted replaces it with the second
     * prompt so closeAfterDelay dismisses whichever one is up.
     */
    private Dialog dialog;
    /**
     * Read from the "podcastid" extra. It stays 0 when the intent has no extras, so startSync then
     * runs a full phone update instead of a single podcast sync.
     */
    private int podcastId;
    private ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * Built in onCreate before any handler can use it. closeAfterDelay, onSettingsResult and
     * startSync each cancel it, so it cannot fire closeAfterDelay again after the flow has ended.
     */
    private CountDownTimer timeoutTimer;

    private void closeAfterDelay() {
        // Dialog and window calls are posted to the UI thread whatever thread calls this. The
        // isShowing check skips a prompt that is already closed.
        runOnUiThread(() -> {
            timeoutTimer.cancel();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The activity finishes 2000 ms later through the main handler, not at once.
            AppUtils.getMainHandler().postDelayed(this::finish, 2000);
        });
    }

    private void onSettingsResult(ActivityResult result) {
        timeoutTimer.cancel();
        // -1 is Activity.RESULT_OK, so a successful return from settings starts the sync. Back,
        // cancel or any other code closes the activity.
        if (result.getResultCode() == -1) {
            startSync();
        } else {
            closeAfterDelay();
        }
    }

    private void onAutoConnectAccepted(Dialog dialog, View view) {
        AppUtils.updateNetworkState(activity);
        // Stores consent to auto-connect before opening settings. The declined path opens the same
        // screen without storing it.
        Prefs.putValue(activity, "pref_high_bandwidth_auto_connect_network", true);
        // The result comes back in onSettingsResult, which chooses between syncing and closing.
        settingsLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
        dialog.dismiss();
    }

    private void onAutoConnectDeclined(Dialog dialog, View view) {
        settingsLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
        dialog.dismiss();
    }

    private void onNetworkPromptAccepted(View view) {
        View inflate = View.inflate(activity, R.layout.alert_dialog_yesno, null);
        // This local dialog shadows the field. The first prompt in the field is dismissed
        // below, then the field takes this prompt so closeAfterDelay closes it.
        Dialog dialog = new Dialog(activity);
        ((TextView) inflate.findViewById(R.id.alert_dialog_yesno_title)).setText(activity.getString(R.string.alert_episode_network_notfound_disable_prompt));
        inflate.findViewById(R.id.alert_dialog_yes).setOnClickListener(view2 -> onAutoConnectAccepted(dialog, view2));
        inflate.findViewById(R.id.alert_dialog_no).setOnClickListener(view2 -> onAutoConnectDeclined(dialog, view2));
        dialog.setContentView(inflate);
        dialog.show();
        this.dialog.dismiss();
        this.dialog = dialog;
    }

    private void onNetworkPromptDeclined(View view) {
        dialog.dismiss();
        // No sync will run, so the podcast update notification is removed, using the id from the
        // integer resource.
        NotificationHelper.cancelNotification(activity, getResources().getInteger(R.integer.podcast_update_notification));
        closeAfterDelay();
    }

    private void startSync() {
        timeoutTimer.cancel();
        AppUtils.updateNetworkState(activity);
        Data.Builder dataBuilder = new Data.Builder();
        // A positive id queues a per-podcast episode sync as unique work named
        // "manual_sync_podcasts". APPEND chains it after any such work already queued instead of
        // replacing that work. Zero or below sends a plain "phone_update" job with no uniqueness.
        if (podcastId > 0) {
            dataBuilder.putBoolean("phone_episodes_sync", true);
            dataBuilder.putInt("podcastid", podcastId);
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class).setInputData(dataBuilder.build()).build();
            WorkManager.getInstance(activity).enqueueUniqueWork("manual_sync_podcasts", androidx.work.ExistingWorkPolicy.APPEND, request);
        } else {
            dataBuilder.putBoolean("phone_update", true);
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class).setInputData(dataBuilder.build()).build();
            WorkManager.getInstance(activity).enqueue(request);
        }
        // The activity closes as soon as the work is queued and does not wait for SyncWorker to
        // run.
        closeAfterDelay();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_download);
        if (getIntent().getExtras() != null) // Null check
            podcastId = getIntent().getExtras().getInt("podcastid");

        // Registered during onCreate, before the activity starts, as the Activity Result API
        // requires.
        settingsLauncher = this.registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), (this::onSettingsResult));

        // 20 s in total with 1 s ticks. Ticks do nothing; only onFinish acts.
        timeoutTimer = new CountDownTimer(20000L, 1000) {
            public void onTick(long j) {
            }

            public void onFinish() {
                closeAfterDelay();
            }
        };
        try {
            // Keeps the screen awake while the prompt waits; closeAfterDelay clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            View inflate = View.inflate(activity, R.layout.alert_dialog_yesno, null);
            dialog = new Dialog(this);
            ((TextView) inflate.findViewById(R.id.alert_dialog_yesno_title)).setText(getString(R.string.alert_episode_network_notfound));
            inflate.findViewById(R.id.alert_dialog_yes).setOnClickListener(this::onNetworkPromptAccepted);
            inflate.findViewById(R.id.alert_dialog_no).setOnClickListener(this::onNetworkPromptDeclined);
            dialog.setContentView(inflate);
            dialog.show();
            AppUtils.updateNetworkState(activity);
        } catch (Exception e) {
            // If building or showing the prompt throws, the settings screen opens directly and the
            // prompt step is skipped.
            settingsLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
        }
        // Cancelling and then starting restarts the countdown from 20 s. It keeps running while
        // the user answers the prompt or is in settings.
        timeoutTimer.cancel();
        timeoutTimer.start();
    }
}
