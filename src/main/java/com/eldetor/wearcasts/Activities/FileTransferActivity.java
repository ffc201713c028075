/*
 * Queues local media files for transfer to a connected watch and keeps the screen's controls in
 * step with whether a watch is reachable. Files enter the queue in two ways: the system file
 * picker, whose result goes through a BackgroundTask before handlePickedFiles adds each Uri, and
 * an audio or video share intent handled in onCreate. Both paths note the queue size before
 * adding, start a LoadUploadTask only when that size was zero, and then call
 * LocalFileUtils.processQueue. refreshState recomputes the buttons; it runs on resume, after a
 * clear, after picking, and one second after each matching watch data change. The capability and
 * data listeners are added in onResume and removed in onPause.
 */
package com.eldetor.wearcasts.Activities;

import base.BaseActivity;

import podcast.tasks.LoadUploadTask;

import app.task.BackgroundTask;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.download.DownloadHelper;
import app.download.LocalFileUtils;
import app.media.util.NotificationHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements both Wearable listener interfaces so this one instance can be registered in onResume
 * and unregistered in onPause.
 */
public final class FileTransferActivity extends BaseActivity implements CapabilityClient.OnCapabilityChangedListener, DataClient.OnDataChangedListener {
    LinearLayout emptyLayout, snackbarAnchor;
    Resources resources;
    /**
     * Alias for this, used by lambdas and helper calls that need an Activity or Context.
     */
    final Activity context = this;
    /**
     * Set in onCreate by registerForActivityResult and set to null in onDestroy; launchFilePicker
     * uses it in between.
     */
    androidx.activity.result.ActivityResultLauncher filePickerLauncher;
    MaterialButton clearButton, addButton;

    /**
     * Receives the Boolean from the BackgroundTask started in refreshState. For true, both buttons
     * are enabled in the selected colour and the empty layout is hidden. For false, both are
     * disabled and grey, and the empty layout is shown.
     */
    private void updateControls(Boolean result) {
        addButton.setEnabled(result);
        clearButton.setEnabled(result);
        addButton.setTextColor(ThemeColors.getColorRes(context, result ? R.color.selected_tab : R.color.setting_grey));
        clearButton.setTextColor(ThemeColors.getColorRes(context, result ? R.color.selected_tab : R.color.setting_grey));
        emptyLayout.setVisibility(result ? View.GONE : View.VISIBLE);
    }

    private void openTutorial(View view) {
        startActivity(new Intent(context, TutorialActivity.class));
    }

    /**
     * Positive action of the clear dialog: it deletes every queued local file and cancels three
     * notifications whose ids come from integer resources. refreshState then runs, so the clear
     * button hides because the file list is now empty.
     */
    private void onClearConfirmed(DialogInterface dialog, int id) {
        LocalFileUtils.deleteAll(context);
        NotificationHelper.cancelNotification(context, resources.getInteger(R.integer.notification_local_upload));
        NotificationHelper.cancelNotification(context, resources.getInteger(R.integer.notification_file_sync));
        NotificationHelper.cancelNotification(context, resources.getInteger(R.integer.notification_file_watch_cleanup));
        refreshState();
        dialog.dismiss();
    }

    /**
     * Negative action of the clear dialog; it only closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void showClearDialog(View view) {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        builder.setMessage(getString(R.string.txt_clear_local));
        builder.setPositiveButton(getString(R.string.menu_delete), (dialog, id) -> onClearConfirmed(dialog, id));
        builder.setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> dismissDialog(dialog, id)).show();
    }

    /**
     * Passes true to getFilePickerIntent, while ImportActivity passes false for its own picker.
     */
    private void launchFilePicker(View view) {
        filePickerLauncher.launch(LocalFileUtils.getFilePickerIntent(true));
    }

    /**
     * Empty consumer for the LoadUploadTask started in onCreate, because runAsync is always given
     * a callback.
     */
    private static void ignoreResultA(Boolean result) {}

    /**
     * Empty consumer for the LoadUploadTask started from handlePickedFiles.
     */
    private static void ignoreResultB(Boolean result) {}

    /**
     * Does nothing unless the BackgroundTask delivered true. A multi-selection arrives as ClipData
     * and is added item by item. A single pick has no ClipData, so its Uri is read from getData().
     * The queue count is read before anything is added, because an upload is started only when
     * that count was zero.
     */
    private void handlePickedFiles(ActivityResult result, Boolean permissionGranted) {
        if(permissionGranted) {
            int start = LocalFileUtils.getFileCount(context);
            ClipData clip = result.getData().getClipData();
            if(clip != null) {
                // The snackbar count matches the picked count: picking 3 files shows the plural
                // message with quantity 3.
                int itemCount = clip.getItemCount();
                for(int i = 0; i < itemCount; i++) {
                    ClipData.Item item = clip.getItemAt(i);
                    Uri uri = item.getUri();
                    LocalFileUtils.addFile(context, uri);
                }
                // The preference defaults to true. The first batch ever added shows the 5000 ms
                // training snackbar and stores false, so that batch gets no count message; later
                // batches show the count.
                if(PrefsHelper.getBooleanWithDefault(context, "file_transfer_first", true)) {
                    WearCastsUtils.showTimedSnackbar(snackbarAnchor, context.getString(R.string.txt_fasttraining_files), 5000);
                    PrefsHelper.putValue(context, "file_transfer_first", false);
                }
                else {
                    WearCastsUtils.showSnackbar(snackbarAnchor, resources.getQuantityString(R.plurals.msg_files_transferred, itemCount, itemCount));
                }
            }
            else {
                LocalFileUtils.addFile(context, result.getData().getData());
                if(PrefsHelper.getBooleanWithDefault(context, "file_transfer_first", true)) {
                    WearCastsUtils.showTimedSnackbar(snackbarAnchor, context.getString(R.string.txt_fasttraining_files), 5000);
                    PrefsHelper.putValue(context, "file_transfer_first", false);
                }
                else {
                    WearCastsUtils.showSnackbar(snackbarAnchor, resources.getQuantityString(R.plurals.msg_files_transferred, 1, 1));
                }
            }
            // the upload only has to be started when the queue was empty before
            if(start == 0) {
                WearCastsUtils.runAsync(new LoadUploadTask(context), FileTransferActivity::ignoreResultB);
            }
            // processQueue runs after every batch, whether or not a new upload task was started
            // above.
            LocalFileUtils.processQueue(context);
            refreshState();
        }
    }

    /**
     * A cancelled picker (any code other than RESULT_OK) is ignored. Otherwise the picker result
     * waits for the BackgroundTask's Boolean before it is handled.
     */
    private void onPickerResult(ActivityResult result) {
        if(result.getResultCode() == RESULT_OK) {
            WearCastsUtils.runAsync(new BackgroundTask(this), given -> this.handlePickedFiles(result, (Boolean) given));
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // A non-empty node set enables the add button and restores both colours. An empty set
        // disables the add button, colours both buttons red, shows the empty layout and vibrates.
        // The clear button's enabled state is not touched here, only its colour.
        if(!capabilityInfo.getNodes().isEmpty()) {
            addButton.setEnabled(true);
            addButton.setTextColor(ThemeColors.getColorRes(context, R.color.selected_tab));
            clearButton.setTextColor(ThemeColors.getColorRes(context, R.color.selected_tab));
            emptyLayout.setVisibility(View.GONE);
        }
        else {
            addButton.setEnabled(false);
            emptyLayout.setVisibility(View.VISIBLE);
            addButton.setTextColor(ThemeColors.getColorRes(context, R.color.setting_red));
            clearButton.setTextColor(ThemeColors.getColorRes(context, R.color.setting_red));
            WearCastsUtils.vibrate(context);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for(DataEvent dataEvent : dataEventBuffer) {
            // Only changed events (TYPE_CHANGED) whose path contains "/watch" trigger a refresh. Each
            // such event posts its own refresh, delayed 1000 ms on the main handler so it runs on
            // the UI thread.
            if(dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                if(dataEvent.getDataItem().getUri().getPath().contains("/watch")) {
                    WearCastsUtils.getMainHandler().postDelayed(this::refreshState, 1000);
                }
            }
        }
    }

    /**
     * The clear button's visibility is decided right away from the queued file list, while the
     * enabled state and colours wait for the asynchronous BackgroundTask result passed to
     * updateControls.
     */
    void refreshState() {
        clearButton.setVisibility(LocalFileUtils.getFiles(context).isEmpty() ? View.GONE : View.VISIBLE);
        WearCastsUtils.runAsync(new BackgroundTask(context), given -> this.updateControls((Boolean) given));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge is enabled before super.onCreate and setContentView, so the window is
        // configured before any view is inflated.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        resources = this.getResources();
        this.setContentView(R.layout.content_file_transfer);
        MaterialToolbar toolbar = findViewById(R.id.toolbar_favorite);
        setSupportActionBar(toolbar);
        this.setTitle(this.getString(R.string.menu_transfer));
        int color = ThemeColors.getHeaderColor(this.context);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DownloadHelper.applyToolbarTheme(this, toolbar, this.getWindow(), color);
        this.emptyLayout = findViewById(R.id.empty_layout);
        this.snackbarAnchor = findViewById(R.id.snackbar_anchor);
        this.addButton = findViewById(R.id.files_add_button);
        this.clearButton = findViewById(R.id.files_clear_button);

        DownloadHelper.applyTopInsets(toolbar);
        DownloadHelper.applyBottomPaddingInsets(emptyLayout);

        findViewById(R.id.header_layout).setBackgroundColor(color);
        CharSequence displayString = getText(R.string.txt_transfer_files_instructions);
        // A missing preference reads as "" and so never matches. Lower-casing with Locale.ROOT
        // makes "Samsung" and "SAMSUNG" both add the Samsung-specific text. Concatenating onto the
        // CharSequence turns it into a plain String.
        if (PrefsHelper.getStringWithDefault(this, "watch_manufacturer", "")
                .toLowerCase(Locale.ROOT)
                .contains("samsung")) {
            displayString = displayString + getString(R.string.txt_transfer_files_instructions_samsung);
        }
        // When file transfer is unsupported, a note built from the required-version integer
        // resource is appended after a blank line.
        if (!WearCastsUtils.isFileTransferSupported(this)) {
            displayString = displayString + "\n\n" +
                    getString(
                            R.string.txt_filetransfer_android_version,
                            resources.getInteger(R.integer.android_required_version)
                    );
        }
        findViewById(R.id.file_transfer_text).setOnClickListener(this::openTutorial);
        ((TextView) this.findViewById(R.id.file_transfer_text)).setText(displayString);

        this.clearButton.setOnClickListener(this::showClearDialog);
        this.addButton.setOnClickListener(this::launchFilePicker);

        // media shared from other apps is queued for transfer to the watch
        Intent intent = this.getIntent();
        // Only SEND or SEND_MULTIPLE intents that carry a MIME type are considered, and only types
        // containing "audio/" or "video/" are queued.
        if(intent.getType() != null && (Objects.equals(intent.getAction(), Intent.ACTION_SEND_MULTIPLE) || Objects.equals(intent.getAction(), Intent.ACTION_SEND))) {
            if(intent.getType().contains("audio/") || intent.getType().contains("video/")) {
                int start = LocalFileUtils.getFileCount(context);

                Bundle bundle = intent.getExtras();
                // SEND_MULTIPLE delivers an ArrayList under EXTRA_STREAM. When that is null, the
                // extra is read as a single Uri instead. That single-file case uses a timed 5000
                // ms snackbar, and the list case uses a plain one.
                ArrayList<Uri> uris = bundle.getParcelableArrayList(Intent.EXTRA_STREAM);
                if(uris != null) {
                    for(Uri uri : uris) {
                        LocalFileUtils.addFile(this, uri);
                    }
                    WearCastsUtils.showSnackbar(snackbarAnchor, resources.getQuantityString(R.plurals.msg_files_transferred, uris.size(), uris.size()));
                }
                else {
                    Uri file = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                    LocalFileUtils.addFile(this, file);
                    WearCastsUtils.showTimedSnackbar(snackbarAnchor, resources.getQuantityString(R.plurals.msg_files_transferred, 1, 1), 5000);
                }
                // Same rule as for picked files: the upload task starts only when the queue was
                // empty before these additions.
                if(start == 0) {
                    WearCastsUtils.runAsync(new LoadUploadTask(context), FileTransferActivity::ignoreResultA);
                }
                LocalFileUtils.processQueue(context);
            }
        }

        // Registered at the end of onCreate. registerForActivityResult must be called before the
        // activity reaches STARTED, so this cannot move to onResume.
        this.filePickerLauncher = this.registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> this.onPickerResult((ActivityResult) result));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.filePickerLauncher = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing both listeners here means capability and data callbacks only reach this
        // activity between onResume and onPause.
        Wearable.getCapabilityClient(this).removeListener(this);
        Wearable.getDataClient(this).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controls are recomputed before the listeners are re-added, so state that changed
        // while paused is picked up on return.
        refreshState();
        Wearable.getCapabilityClient(this).addListener(this, Uri.parse("wear://"), 1);
        Wearable.getDataClient(this).addListener(this);
    }

}
