/*
 * Shows how much space the app's local media and its downloads take, and lets the user delete
 * either set. On each resume, updateStorageUsage adds up sizes and entry counts for the app's
 * local-files folder, the public Podcasts and Music folders and, from Android Q, Audiobooks, then
 * fills the labels and two progress bars. Tapping the local-files row goes to
 * confirmDeleteLocalFiles, which either sends a system media delete request through
 * deleteRequestLauncher or shows a yes/no dialog that leads to deleteFilesAndDismiss. Tapping the
 * downloads row confirms and then runs DeleteAllDownloadsTask, whose count reaches
 * onDownloadsDeleted. pendingDeleteCount carries the number to report from a delete request to its
 * result callback.
 */
package com.eldetor.wearcasts.Settings;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.eldetor.wearcasts.R;

import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import o8.AppActions;
import data.EpisodeDao;

import tasks.DeleteAllDownloadsTask;

import utils.AppUtils;
import utils.PrefKeys;

public class SettingsStorageActivity extends BaseActivity {
    private final Context context = this;
    private Resources resources;
    /**
     * Set in onCreate, because the Activity Result API requires registration before the activity
     * is started; launching before onCreate would hit a null field.
     */
    private ActivityResultLauncher<androidx.activity.result.IntentSenderRequest> deleteRequestLauncher;
    /**
     * Number of files named in the success toast once the system delete request returns; every
     * path that launches a request sets it first.
     */
    private int pendingDeleteCount;

    /**
     * The count for each folder is the length of the array from PrefKeys.getFiles, while the size
     * comes from AppActions.getDirectorySize on that folder's path. A folder that is missing, or
     * whose listing is null, adds nothing to either total.
     */
    private void updateStorageUsage() {
        File appStorage = new File(PrefKeys.getLocalFilesPath(context));
        File podcastsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

        long localSize = 0;
        long localCount = 0;

        if(appStorage.exists()) {
            File[] files = PrefKeys.getFiles(appStorage);
            if(files != null) {
                localSize += AppActions.getDirectorySize(PrefKeys.getLocalFilesPath(context));
                localCount += files.length;
            }
        } else
            appStorage.mkdirs();

        if(podcastsDir.exists()) {
            File[] files = PrefKeys.getFiles(podcastsDir);
            if(files != null) {
                localSize += AppActions.getDirectorySize(podcastsDir.getPath());
                localCount += files.length;
            }
        }

        if(musicDir.exists()) {
            File[] files = PrefKeys.getFiles(musicDir);
            if(files != null) {
                localSize += AppActions.getDirectorySize(musicDir.getPath());
                localCount += files.length;
            }
        }

        // DIRECTORY_AUDIOBOOKS exists only from API 29, so older devices skip this folder.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            File audiobooksDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_AUDIOBOOKS);
            if(audiobooksDir.exists()) {
                File[] files = PrefKeys.getFiles(audiobooksDir);
                if(files != null) {
                    localSize += AppActions.getDirectorySize(audiobooksDir.getPath());
                    localCount += files.length;
                }
            }
        }

        long downloadSize = 0;
        long downloadCount = 0;
        File downloadsDir = new File(PrefKeys.getDownloadsPath(context));
        if(downloadsDir.exists()) {
            File[] files = PrefKeys.getFiles(downloadsDir);
            if(files != null) {
                // Assigned rather than added, since the downloads total covers this single folder.
                downloadSize = AppActions.getDirectorySize(PrefKeys.getDownloadsPath(context));
                downloadCount = files.length;
            }
        }

        ((TextView) findViewById(R.id.settings_delete_files_label))
            .setText(context.getString(R.string.settings_label_local_delete_files, localCount));
        ((TextView) findViewById(R.id.settings_delete_files_summary))
            .setText(Formatter.formatShortFileSize(context, localSize));
        ((TextView) findViewById(R.id.settings_delete_downloads_label))
            .setText(context.getString(R.string.settings_podcasts_label_downloads_delete_all, downloadCount));
        ((TextView) findViewById(R.id.settings_delete_downloads_summary))
            .setText(Formatter.formatShortFileSize(context, downloadSize));
        ((TextView) findViewById(R.id.settings_podcasts_category))
            .setText(context.getString(R.string.settings_podcasts_settings_title_storage,
                Formatter.formatShortFileSize(context, localSize + downloadSize)));

        // Both bars share one maximum, the free space on external storage in KB, so each bar shows
        // its size against free space rather than total capacity; for example 512 MB of downloads
        // with 2 GB free gives progress 524288 out of 2097152, a quarter of the bar.
        LinearProgressIndicator downloadsProgressBar = findViewById(R.id.settings_storage_downloads);
        LinearProgressIndicator fileProgressBar = findViewById(R.id.settings_storage_files);
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // sizes in KB so that large byte counts fit into an int
        int max = (int) (stat.getAvailableBytes() / 1024);

        downloadsProgressBar.setMax(max);
        fileProgressBar.setMax(max);
        downloadsProgressBar.setProgress((int) (downloadSize / 1024));
        fileProgressBar.setProgress((int) (localSize / 1024));
    }

    /**
     * Used by confirmDeleteLocalFiles to decide whether the dialog-free system request path may be
     * taken.
     */
    private boolean isFileInUse(File file) {
        return PrefKeys.isFileInUse(context, file.getPath());
    }

    /**
     * Deletes what AppActions.deleteFiles can delete and keeps its count. On Android R and later,
     * it then requests MediaStore URIs for the same list and launches a consent request, so the
     * toast waits for onDeleteRequestResult and reports direct deletions plus requested URIs: 3
     * deleted directly and 2 URIs give 5. With no URIs, or below R, the toast is shown at once.
     * The dialog is dismissed on every path, including after an error.
     */
    private void deleteFilesAndDismiss(List files, Dialog dialog, View v) {
        int fileCount = AppActions.deleteFiles(context, files);
        pendingDeleteCount = fileCount;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // remaining media files need the user's consent to be deleted
            List<Uri> uris = PrefKeys.getMediaUris(context, files);

            try {
                if(uris.size() > 0) {
                    pendingDeleteCount += uris.size();
                    PendingIntent pi = MediaStore.createDeleteRequest(context.getContentResolver(), uris);
                    deleteRequestLauncher.launch(new androidx.activity.result.IntentSenderRequest.Builder(pi.getIntentSender()).build());
                } else {
                    AppActions.showToast(context,
                        resources.getQuantityString(R.plurals.files_deleted, pendingDeleteCount, pendingDeleteCount));
                }
            } catch(Exception e) {
                // A failure to build or launch the request only shows a generic error; files
                // already deleted stay deleted.
                AppUtils.showErrorMessage(context, context.getString(R.string.general_error));
                e.printStackTrace();
            }
        } else {
            AppActions.showToast(context,
                resources.getQuantityString(R.plurals.files_deleted, fileCount, fileCount));
        }

        dialog.dismiss();
    }

    private static void dismissDeleteConfirmation(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Gathers the top-level entries of the same folders that updateStorageUsage measures; null
     * listings are skipped, and the app folder is checked for existence before listing.
     */
    private void confirmDeleteLocalFiles(View v) {
        File appStorage = new File(PrefKeys.getLocalFilesPath(context));
        File[] podcastFiles = PrefKeys.getFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS));
        File[] musicFiles = PrefKeys.getFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));

        List files = new ArrayList();
        File[] appFiles = appStorage.exists() ? PrefKeys.getFiles(appStorage) : null;
        if(appFiles != null)
            files.addAll(Arrays.asList(appFiles));
        if(podcastFiles != null)
            files.addAll(Arrays.asList(podcastFiles));
        if(musicFiles != null)
            files.addAll(Arrays.asList(musicFiles));
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            File[] audiobookFiles = PrefKeys.getFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_AUDIOBOOKS));
            if(audiobookFiles != null)
                files.addAll(Arrays.asList(audiobookFiles));
        }

        // On R and later, when no collected file is in use, the system consent screen serves as
        // the confirmation and the in-app dialog is skipped. Older versions, or any file in use,
        // go through the yes/no dialog instead. An empty list passes noneMatch, yields no URIs and
        // ends in the general error message.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
           && files.stream().noneMatch(file -> isFileInUse((File) file))) {
            List<Uri> uris = PrefKeys.getMediaUris(context, files);

            try {
                if(uris.size() > 0) {
                    // Overwritten rather than added, because nothing was deleted directly on this
                    // path.
                    pendingDeleteCount = uris.size();
                    PendingIntent pi = MediaStore.createDeleteRequest(context.getContentResolver(), uris);
                    deleteRequestLauncher.launch(new androidx.activity.result.IntentSenderRequest.Builder(pi.getIntentSender()).build());
                } else {
                    AppUtils.showErrorMessage(context, context.getString(R.string.general_error));
                }
            } catch(Exception e) {
                AppUtils.showErrorMessage(context, context.getString(R.string.general_error));
                e.printStackTrace();
            }
        } else {
            // Built from the shared yes/no layout: "yes" deletes the collected list, "no" only
            // closes the dialog.
            View lView = View.inflate(context, R.layout.alert_dialog_yesno, null);
            Dialog dialog = new Dialog(context);

            ((TextView) lView.findViewById(R.id.alert_dialog_yesno_title))
                .setText(context.getString(R.string.confirm_local_delete_all));
            lView.findViewById(R.id.alert_dialog_yes)
                 .setOnClickListener(cbView -> deleteFilesAndDismiss(files, dialog, cbView));
            lView.findViewById(R.id.alert_dialog_no)
                 .setOnClickListener(view -> dismissDeleteConfirmation(dialog, view));

            dialog.setContentView(lView);
            dialog.show();
            AppUtils.performFeedback(context);
        }
    }

    /**
     * Callback of the asynchronous downloads task with its deleted-file count. It resets
     * download_status on all episodes through EpisodeDao, even when the count is zero, then
     * reports, logs the event and recomputes usage so the labels drop to the new sizes before the
     * dialog closes.
     */
    private void onDownloadsDeleted(Dialog dialog, Integer fileCount) {
        ContentValues values = new ContentValues();
        values.put("download_status", resources.getInteger(R.integer.download_status_not_downloaded));
        EpisodeDao.updateAllEpisodes(context, values);

        if(fileCount > 0) {
            AppActions.showToast(context,
                resources.getQuantityString(R.plurals.downloads_deleted, fileCount, fileCount));
        } else {
            AppActions.showMessage(context, context.getString(R.string.alert_no_downloads_deleted));
        }

        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("_delete_all_downloads", true);
        AppActions.logEvent(context, parameters);
        updateStorageUsage();
        dialog.dismiss();
    }

    /**
     * The confirmation dialog stays open until the task's callback dismisses it.
     */
    private void deleteAllDownloads(Dialog dialog, View v) {
        AppUtils.executeAsync(new DeleteAllDownloadsTask(context),
            count -> onDownloadsDeleted(dialog, count));
    }

    private static void dismissDownloadsConfirmation(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void confirmDeleteDownloads(View v) {
        View lView = View.inflate(context, R.layout.alert_dialog_yesno, null);
        Dialog dialog = new Dialog(context);

        ((TextView) lView.findViewById(R.id.alert_dialog_yesno_title))
            .setText(context.getString(R.string.confirm_delete_all_downloads));
        lView.findViewById(R.id.alert_dialog_yes)
             .setOnClickListener(cbView -> deleteAllDownloads(dialog, cbView));
        lView.findViewById(R.id.alert_dialog_no)
             .setOnClickListener(view -> dismissDownloadsConfirmation(dialog, view));

        dialog.setContentView(lView);
        dialog.show();
        AppUtils.performFeedback(context);
    }

    /**
     * Only RESULT_OK shows the toast; if the user declines the system request, nothing is shown.
     */
    private void onDeleteRequestResult(ActivityResult result) {
        if(result.getResultCode() == RESULT_OK) {
            AppActions.showToast(context,
                resources.getQuantityString(R.plurals.files_deleted, pendingDeleteCount, pendingDeleteCount));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_storage);
        resources = getResources();

        findViewById(R.id.settings_delete_files_layout)
            .setOnClickListener(v -> confirmDeleteLocalFiles(v));
        findViewById(R.id.settings_delete_downloads_layout)
            .setOnClickListener(v -> confirmDeleteDownloads(v));
        deleteRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> onDeleteRequestResult(result));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume, so the figures are current again after returning from
        // another screen.
        updateStorageUsage();
    }
}
