/*
 * Lets the user add podcasts from the phone and send content to a paired watch. A typed feed URL
 * is fetched with FetchPodcastTask, checked with CheckEpisodesTask and then stored. An OPML file
 * is sent to the watch as a data layer asset, and an OPML export is requested and then written and
 * shared. Premium users can also send a picked or shared audio or video file with FileUploadTask.
 * Watch replies reach onDataChanged, which updates the views bound in onCreate. That listener and
 * the capability listener are registered only between onResume and onPause. The
 * "last_file_upload_date" preference, read in several handlers, blocks a new upload while a recent
 * one still counts as running.
 */
package com.eldetor.wearcasts.Activities;

import app.download.DownloadHelper;
import java.util.Map;
import java.util.HashMap;
import base.BaseActivity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.wearable.Asset;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.eldetor.wearcasts.R;

import common.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.eldetor.wearcastslibrary.DateUtils;
import util.PodcastItem;
import util.PreferenceUtils;

import tasks.CheckEpisodesTask;
import tasks.FetchPodcastTask;
import tasks.WatchConnectedTask;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import utils.CommonUtils;
import helpers.FileUtils;

/**
 * Acts as its own capability and data listener, so watch events update these views directly.
 */
public class UserAddActivity extends BaseActivity implements CapabilityClient.OnCapabilityChangedListener, DataClient.OnDataChangedListener {

    /**
     * Set to this in onCreate and used wherever a Context or Activity is needed, including inside
     * async callbacks.
     */
    private Activity activity;
    private EditText podcastTitleInput;
    private EditText podcastLinkInput;
    private LinearLayout podcastListLayout;
    private LinearLayout exportOpmlLayout;
    /**
     * Progress bar for the OPML import; it is shown while the watch reports import stages and
     * hidden on error or completion.
     */
    private ProgressBar importProgressBar;
    private MaterialButton importOpmlButton;
    private TextView opmlImportText;
    private TextView opmlImportStatus;
    private MaterialButton importPodcastButton;
    private TextView mainTip;
    private LinearLayout importWatchStatusLayout;
    /**
     * The upload button, summary and progress bar are driven by uploadFile, by updateUploadState
     * and by "_fileuploadprogress" events from the watch.
     */
    private MaterialButton premiumUploadButton;
    private TextView premiumUploadSummary;
    private ProgressBar premiumUploadProgress;

    /**
     * Non-premium users only get a locked message; premium users see an alert and the export
     * request is sent.
     */
    private void onExportOpmlClick(View view) {
        if(!CommonUtils.isPremium(this))
            CommonUtils.showSnackBar(podcastListLayout, exportOpmlLayout, getString(R.string.premium_locked));
        else {
            CommonUtils.showSnackBar(podcastListLayout, exportOpmlLayout, getString(R.string.alert_export_opml));
            // The export data arrives later as "_opml_export" and is written to a file in onDataChanged().
            DownloadHelper.sendToPhone(this, new HashMap<>(Map.of("_opml_export_request", true))); //request export data
        }
    }

    /**
     * Opens the feed validator URL from resources in whatever app handles ACTION_VIEW; it becomes
     * the tip's click target when a feed check fails.
     */
    private void openValidatorSite(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.rss_validator_url))));
    }

    /**
     * Second callback of the add flow: a result of 0 from CheckEpisodesTask is treated as failure,
     * and any other value stores the podcast.
     */
    private void onPodcastAddResult(PodcastItem podcast, Integer result) {
        if(result == 0) {
            SpannableString validateError = new SpannableString(getString(R.string.error_no_episode));
            // Underlines from character 49 to the end of the error text, which makes that part
            // look like a link; the string must be at least 49 characters long or setSpan throws.
            validateError.setSpan(new UnderlineSpan(), 49, validateError.length(), 0);
            this.mainTip.setText(validateError);
            this.mainTip.setTextSize(16.0f);
            // The tip now opens the validator site; the success branch resets the text and size
            // but does not remove this listener or the red color.
            this.mainTip.setOnClickListener(this::openValidatorSite);
            this.mainTip.setTextColor(ContextCompat.getColor(this.activity, R.color.wc_red));
        }
        else {
            // The podcast is stored only after its episode check succeeds, and the inputs are
            // cleared afterwards so the next entry starts empty.
            Utilities.addPodcast(this.activity, podcast);
            CommonUtils.showSnackBar(this.podcastListLayout, this.exportOpmlLayout, getString(R.string.alert_podcast_added));
            this.podcastTitleInput.setText(null);
            this.podcastLinkInput.setText(null);
            this.mainTip.setText(getString(R.string.tip_2));
            this.mainTip.setTextSize(14.0f);
        }
    }

    /**
     * First callback of the add flow: chains the fetched feed into an episode check, whose result
     * goes to onPodcastAddResult.
     */
    private void onFeedFetched(PodcastItem podcast) {
        CommonUtils.executeAsync(new CheckEpisodesTask(podcast), result -> this.onPodcastAddResult(podcast, result));
    }

    /**
     * Checks the link, shows a toast and stops on any error, and otherwise starts the async fetch.
     */
    private void onAddPodcastClick(View view) {
        Activity alertActivity;
        int errorMsgId = 0;

        // The title may end up null, and it is passed to FetchPodcastTask as is; only the link is
        // checked.
        String title = this.podcastTitleInput.getText() != null ? this.podcastTitleInput.getText().toString().trim() : null;
        String link = this.podcastLinkInput.getText().toString().trim();

        // An empty or all-whitespace link fails before any URL check runs.
        if (link.length() <= 0)
            errorMsgId = R.string.validation_empty_url;
        else {
            if (!link.startsWith("http")) link = "http://" + link;
            if (!CommonUtils.isValidUrl(link))
                errorMsgId = R.string.validation_invalid_url;
        }

        // A non-zero id means one of the checks failed; the method returns before the keyboard is
        // hidden or any network task starts.
        if (errorMsgId != 0) {
            alertActivity = this.activity;
            Utilities.showToast(alertActivity, getString(errorMsgId));
            return;
        }

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        CommonUtils.showSnackBar(this.podcastListLayout, this.exportOpmlLayout, getString(R.string.alert_users_add_fetching_feed));
        final String link1 = link;
        final String title1 = title;
        CommonUtils.executeAsync(new FetchPodcastTask(title1, link1), podcast -> this.onFeedFetched(podcast));
    }

    /**
     * OK handler of the one-time Wi-Fi alert; it does the same as the later path in
     * onImportOpmlClick: hide the bar and open the picker for any MIME type.
     */
    private void onOpmlWifiAlertOk(DialogInterface dialog, int which) {
        this.importProgressBar.setVisibility(View.GONE);
        this.opmlFileLauncher.launch("*/*");
        dialog.dismiss();
    }

    /**
     * The flag is saved as soon as the alert is shown, not when OK is pressed; after dismissing it
     * without OK, the next click goes straight to the file picker.
     */
    private void onImportOpmlClick(View view) {
        if(!PreferenceUtils.getBoolean(this.activity, "opml_import_wifi_alert_shown")) {
            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this, R.style.CustomAlertDialog);
            alert.setMessage(getString(R.string.alert_opml_import_wifi));
            alert.setPositiveButton(getString(R.string.ok), (dialog, which) -> this.onOpmlWifiAlertOk(dialog, which)).show();
            PreferenceUtils.setValue(this.activity, "opml_import_wifi_alert_shown", Boolean.TRUE);
        }
        else {
            this.importProgressBar.setVisibility(View.GONE);
            this.opmlFileLauncher.launch("*/*");
        }
    }

    /**
     * Callback of WatchConnectedTask on resume: a connected watch hides the warning layout. A null
     * result would throw when unboxed.
     */
    private void setWatchStatusVisible(Boolean paired) {
        importWatchStatusLayout.setVisibility(paired ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the upload UI to its starting state, works out a display name, starts FileUploadTask
     * and copies the content into the app's local directory.
     */
    private void uploadFile(Uri uri) {
        try {
            premiumUploadSummary.setText(getString(R.string.text_file_upload_ini));
            premiumUploadSummary.setTextColor(getColor(R.color.wc_white));
            premiumUploadSummary.setVisibility(View.VISIBLE);
            mainTip.setVisibility(View.GONE);
            premiumUploadProgress.setVisibility(View.VISIBLE);

            // Stays empty when the URI is neither content nor file, or when the resolver query
            // finds no row.
            String fileName = "";
            if (uri.toString().startsWith("content://")) {
                try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        fileName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    }
                }
            } else if (uri.toString().startsWith("file://")) {
                // For file URIs the whole URI string is used as a path; getName keeps only the
                // text after the last separator.
                fileName = new File(uri.toString()).getName();
            }

            // The upload task starts before the local copy below. The copy itself runs on a
            // background thread, not inside the task.
            CommonUtils.executeAsync(new FileUploadTask(activity, uri, fileName), ignoreResult -> {});

            // The file name is later appended to this path string without adding a separator.
            String path = FileUtils.getLocalDirectory(activity);
            File fileDir = new File(path);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            // Opened here so that a missing file throws on this thread and reaches the outer
            // catch; the copy thread then owns the stream and closes it.
            InputStream inputStream = getContentResolver().openInputStream(uri);
            //keep only the last path segment so the copy stays inside the directory
            File file = new File(path + new File(fileName).getName());

            // Copies in 4096-byte chunks; the loop ends when read returns 0 or -1, and errors are
            // only logged.
            new Thread(() -> {
                try (InputStream input = inputStream;
                     FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int read;

                    while ((read = input.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, read);
                    }

                    fileOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the URI points into this app's own storage: a content URI from its own
     * ".provider" authority, or a file URI inside the data directory. Other schemes and null
     * return false.
     */
    private boolean isAppPrivateUri(Uri uri) {
        if (uri == null)
            return false;
        if ("content".equalsIgnoreCase(uri.getScheme()))
            return getPackageName().concat(".provider").equals(uri.getAuthority());
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file URI with no path, or one whose path cannot be resolved, counts as private, so
            // updateUploadState rejects it.
            if (uri.getPath() == null)
                return true;
            try {
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                String target = new File(uri.getPath()).getCanonicalPath();
                // Compares canonical paths, so "..", and links resolved by getCanonicalPath,
                // cannot escape the check. With dataDir "/data/user/0/pkg",
                // "/data/user/0/pkg/files/a" matches, but "/data/user/0/pkg2" does not, because a
                // separator is appended.
                return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads only when WatchConnectedTask reports a connected watch; otherwise it shows the watch
     * warning.
     */
    private void onFileUploadReady(Uri uri, Boolean watchReady) {
        if(watchReady)
            uploadFile(uri);

        importWatchStatusLayout.setVisibility(watchReady ? View.GONE : View.VISIBLE);
    }

    /**
     * GetContent returns null when the user cancels the picker; in that case nothing happens.
     */
    private void onFileSelected(Uri uri) {
        if (uri != null)
            CommonUtils.executeAsync(new WatchConnectedTask(this), watchReady -> this.onFileUploadReady(uri, watchReady));
    }

    /**
     * Callback of the connectivity check started in onCreate. It sets the three buttons' enabled
     * state, handles a SEND intent this activity was started with, and restores the upload UI
     * while a recent upload still counts as running.
     */
    private void updateUploadState(Boolean unlocked) {
        importPodcastButton.setEnabled(unlocked);
        importOpmlButton.setEnabled(unlocked);
        premiumUploadButton.setEnabled(unlocked);

        // Only a SEND intent with a MIME type takes this path; a normal launch just shows the
        // podcast list.
        if("android.intent.action.SEND".equals(activity.getIntent().getAction()) && activity.getIntent().getType() != null) {
            if(activity.getIntent().getType().contains("audio/") || activity.getIntent().getType().contains("video/")) {
                boolean in_progress = false;
                podcastListLayout.setVisibility(View.VISIBLE);
                mainTip.setVisibility(View.VISIBLE);
                String lastUploadDate = PreferenceUtils.getString(activity, "last_file_upload_date");

                if(lastUploadDate != null) {
                    // Parses the stored upload date with the same pattern used in
                    // onUploadFileClick, then compares it with now.
                    Date newerDate = DateUtils.normalizeDate(DateUtils.parseDate(lastUploadDate, "EEEE MMM d HH:mm:ss z yyyy"));
                    Date oldestDate = new Date();

                    long difference = DateUtils.timeDifference(newerDate, oldestDate);

                    // A difference under 5 from DateUtils.timeDifference counts as an upload still
                    // in progress; anything larger clears both upload notifications and the stored
                    // date.
                    if(difference < 5) {
                        in_progress = true;
                        CommonUtils.showSnackBar(podcastListLayout, exportOpmlLayout, getString(R.string.alert_file_upload_inprogress));
                    }
                    else {
                        CommonUtils.cancelNotification(activity,getResources().getInteger(R.integer.file_uploading_notification));
                        CommonUtils.cancelNotification(activity,getResources().getInteger(R.integer.file_upload_complete_notification));
                        PreferenceUtils.removeValue(activity, "last_file_upload_date");
                    }

                }
                else {
                    CommonUtils.cancelNotification(activity,getResources().getInteger(R.integer.file_uploading_notification));
                    CommonUtils.cancelNotification(activity,getResources().getInteger(R.integer.file_upload_complete_notification));
                }

                // A SEND intent is expected to carry extras; the shared stream URI is read from
                // EXTRA_STREAM.
                Uri sharedUri = (Uri) activity.getIntent().getExtras().get(Intent.EXTRA_STREAM);
                // Shared URIs that are missing or point into this app's own storage are refused
                // with a general error.
                if(!in_progress && (sharedUri == null || isAppPrivateUri(sharedUri))) {
                    CommonUtils.showSnackBar(podcastListLayout, exportOpmlLayout, getString(R.string.general_error));
                }
                else if(!in_progress) {
                    premiumUploadSummary.setText(getString(R.string.text_file_upload_ini));
                    premiumUploadSummary.setTextColor(getColor(R.color.wc_white));
                    premiumUploadSummary.setVisibility(View.VISIBLE);
                    mainTip.setVisibility(View.GONE);
                    premiumUploadProgress.setVisibility(View.VISIBLE);
                    uploadFile(sharedUri);
                }
            } else if (unlocked) {
                TextView urlInput = findViewById(R.id.tv_import_podcast_link);
                urlInput.setText(activity.getIntent().getStringExtra(Intent.EXTRA_TEXT));
                podcastListLayout.setVisibility(View.VISIBLE);
            }
            else
                CommonUtils.showSnackBar(podcastListLayout, exportOpmlLayout, getString(R.string.button_text_no_device));
        }
        else
            podcastListLayout.setVisibility(View.VISIBLE);

        // Runs for every launch. If the audio branch above cleared a stale date, this block is
        // skipped; a recent date restores the in-progress UI.
        String lastUploadDate = PreferenceUtils.getString(activity, "last_file_upload_date");
        if(lastUploadDate != null) {
            Date newerDate = DateUtils.normalizeDate(DateUtils.parseDate(lastUploadDate, "EEEE MMM d HH:mm:ss z yyyy"));
            Date oldestDate = new Date();

            long difference = DateUtils.timeDifference(newerDate, oldestDate);
            if(difference < 5) {
                premiumUploadSummary.setText(getString(R.string.text_file_upload_ini));
                premiumUploadSummary.setTextColor(getColor(R.color.wc_white));
                premiumUploadSummary.setVisibility(View.VISIBLE);
                mainTip.setVisibility(View.GONE);
                premiumUploadProgress.setVisibility(View.VISIBLE);
            }
            else
                PreferenceUtils.removeValue(activity, "last_file_upload_date");
        }
        mainTip.setText(getString(R.string.tip_2));
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity is started, as registerForActivityResult requires.
     */
    final ActivityResultLauncher<String> fileUploadLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onFileSelected);

    /**
     * Sends the chosen OPML file to the watch as an asset at "/phone_opmlimport", then shows the
     * first import stage in the views and in an ongoing notification.
     */
    private void onOpmlUploadReady(Uri uri, Boolean watchReady) {
        if(watchReady) {
            PutDataMapRequest request = PutDataMapRequest.create("/phone_opmlimport");
            // The OPML file travels to the watch as an asset with "_opmlimport". Progress comes back
            // as "_opmlimportstatus" and is handled in onDataChanged().
            request.getDataMap().putBoolean("_opmlimport", true);
            // Asset.createFromUri passes the content URI to the data layer, so the file itself is
            // not read here.
            request.getDataMap().putAsset("opml", Asset.createFromUri(uri));
            CommonUtils.sendToWatch(this.activity, request);
            this.opmlImportStatus.setTextColor(ContextCompat.getColor(this.activity, R.color.wc_white));
            this.importProgressBar.setVisibility(View.VISIBLE);
            this.importProgressBar.setIndeterminate(true);
            this.mainTip.setVisibility(View.GONE);
            this.opmlImportText.setGravity(Gravity.START);
            this.opmlImportText.setVisibility(View.VISIBLE);
            this.opmlImportStatus.setGravity(Gravity.START);
            this.opmlImportStatus.setVisibility(View.VISIBLE);
            this.opmlImportText.setText(getString(R.string.text_importing_opml_sent));
            this.opmlImportStatus.setText(getString(R.string.text_importing_opml_start));

            NotificationManagerCompat manager = NotificationManagerCompat.from(this.getApplicationContext());
            String channelId = getPackageName().concat(".opmlimport");
            // Creating a channel with an id that already exists does not make a second channel, so
            // this can run on every import.
            manager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.notification_channel_opml_import), NotificationManager.IMPORTANCE_LOW));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            // The ongoing notification times out after the configured time, in case no completion
            // event comes.
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.notification_opml))
                    .setContentText(getString(R.string.text_importing_opml_sent))
                    .setOngoing(true)
                    .setTimeoutAfter(getResources().getInteger(R.integer.notification_timeout))
                    .build();
            // Posted under the fixed id from notification_opml_ongoing, so a later import replaces
            // the previous notification.
            manager.notify(getResources().getInteger(R.integer.notification_opml_ongoing), builder.build());
        }

        importWatchStatusLayout.setVisibility(watchReady ? View.GONE : View.VISIBLE);
    }

    /**
     * Ignores a cancelled picker; otherwise the send waits for the watch connectivity check.
     */
    private void onOpmlSelected(Uri uri) {
        if (uri != null)
            CommonUtils.executeAsync(new WatchConnectedTask(this), watchReady -> this.onOpmlUploadReady(uri, watchReady));
    }

    /**
     * Used by onImportOpmlClick and onOpmlWifiAlertOk; field initializers run before onCreate
     * wherever they appear in the class.
     */
    final ActivityResultLauncher<String> opmlFileLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::onOpmlSelected);

    @Override
    public void onCapabilityChanged(CapabilityInfo dataItemBuffer) {
        // Only the first data item is consulted. With no items, or when its isNearby() is false, the
        // watch status warning is shown.
        if (dataItemBuffer.getNodes().size() > 0) {
            Iterator<Node> it = dataItemBuffer.getNodes().iterator();
            if (!it.hasNext())
                return;
            if (it.next().isNearby()) {
                importWatchStatusLayout.setVisibility(View.GONE);
                // The watch is reachable, so the warning is hidden and "refresh_vp" is saved as
                // true before returning.
                PreferenceUtils.setValue(activity, "refresh_vp", Boolean.TRUE);
                return;
            }
        }
        importWatchStatusLayout.setVisibility(View.VISIBLE);
        CommonUtils.showWatchNotConnected(this);
    }

    /**
     * Opens the file picker for any MIME type after the user accepts the first-time transfer limit
     * alert.
     */
    private void onFileUploadAlertOk(DialogInterface dialog, int which) {
        fileUploadLauncher.launch("*/*");
        dialog.dismiss();
    }

    /**
     * The alert's other button opens the tutorial screen instead of the picker.
     */
    private void onFileUploadTutorialClick(DialogInterface dialog, int which) {
        startActivity(new Intent(activity, TutorialActivity.class));
        dialog.dismiss();
    }

    /**
     * After the premium check, the first click only shows the transfer limit alert, whose buttons
     * decide what happens next. Later clicks open the picker only if no upload counts as running.
     */
    private void onUploadFileClick(View view) {
        if(!CommonUtils.isPremium(this)) //premium locked
            CommonUtils.showSnackBar(podcastListLayout, exportOpmlLayout, getString(R.string.premium_locked));
        else {
            if(!PreferenceUtils.getBoolean(activity, "file_upload_transfer_alert_shown")) {
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this, R.style.CustomAlertDialog);
                alert.setMessage(getString(R.string.alert_file_transfer_limit));
                alert.setPositiveButton(getString(R.string.ok), (dialog, which) -> this.onFileUploadAlertOk(dialog, which));
                alert.setNegativeButton(getString(R.string.read_tutorial), (dialog, which) -> this.onFileUploadTutorialClick(dialog, which))
                        .show();
                PreferenceUtils.setValue(activity, "file_upload_transfer_alert_shown", Boolean.TRUE);
            }
            else {
                String lastUploadDate = PreferenceUtils.getString(activity, "last_file_upload_date");
                // With no stored date, old upload notifications are cleared before picking so that
                // outdated status is not left showing.
                if(lastUploadDate == null) {
                    CommonUtils.cancelNotification(activity,getResources().getInteger(R.integer.file_uploading_notification));
                    CommonUtils.cancelNotification(activity,getResources().getInteger(R.integer.file_upload_complete_notification));
                    fileUploadLauncher.launch("*/*");
                }
                else{
                    Date newerDate = DateUtils.normalizeDate(DateUtils.parseDate(lastUploadDate, "EEEE MMM d HH:mm:ss z yyyy"));
                    Date oldestDate = new Date();

                    long difference = DateUtils.timeDifference(newerDate, oldestDate);

                    // Uses the same under-5 rule as updateUploadState; a stale date is removed and
                    // the picker opens.
                    if(difference < 5) {
                        CommonUtils.showSnackBar(podcastListLayout, exportOpmlLayout, getString(R.string.alert_file_upload_inprogress));
                    }
                    else {
                        CommonUtils.cancelNotification(activity,getResources().getInteger(R.integer.file_uploading_notification));
                        CommonUtils.cancelNotification(activity,getResources().getInteger(R.integer.file_upload_complete_notification));
                        PreferenceUtils.removeValue(activity, "last_file_upload_date");
                        fileUploadLauncher.launch("*/*");
                    }
                }
            }
        }
    }

    /**
     * Handles changed data items whose path contains "/watch", choosing between OPML import
     * status, upload progress and OPML export data by key; deleted items are ignored.
     */
    @Override
    public void onDataChanged(DataEventBuffer eventBuffer) {
        Iterator it = eventBuffer.iterator();
        while (it.hasNext()) {
            DataEvent event = (DataEvent) it.next();
            String path = event.getDataItem().getUri().getPath();
            DataMapItem result = DataMapItem.fromDataItem(event.getDataItem());
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // The checks run in order podcasts, error, episodes, art, complete; an item
                // holding several of these keys shows only the first match.
                if(path.contains("/watch") && result.getDataMap().containsKey("_opmlimportstatus")) { //opml import status
                    this.opmlImportStatus.setTextColor(ContextCompat.getColor(this.activity, R.color.wc_white));
                    if (result.getDataMap().containsKey("podcasts")) {
                        this.importProgressBar.setVisibility(View.VISIBLE);
                        this.opmlImportText.setGravity(Gravity.START);
                        this.opmlImportText.setVisibility(View.VISIBLE);
                        this.opmlImportStatus.setGravity(Gravity.START);
                        this.opmlImportStatus.setVisibility(View.VISIBLE);
                        this.opmlImportText.setText(getString(R.string.text_importing_opml_sent));
                        this.opmlImportStatus.setText(getString(R.string.text_importing_opml_parsing, result.getDataMap().getString("podcast_title")));
                    }
                    else if (result.getDataMap().containsKey("error")) {
                        this.importProgressBar.setVisibility(View.GONE);
                        this.opmlImportText.setVisibility(View.GONE);
                        this.opmlImportStatus.setVisibility(View.VISIBLE);
                        this.opmlImportStatus.setText(getString(R.string.text_importing_opml_error));
                    }
                    else if (result.getDataMap().containsKey("episodes")) {
                        this.importProgressBar.setVisibility(View.VISIBLE);
                        this.opmlImportText.setGravity(Gravity.START);
                        this.opmlImportText.setVisibility(View.VISIBLE);
                        this.opmlImportStatus.setGravity(Gravity.START);
                        this.opmlImportStatus.setVisibility(View.VISIBLE);
                        this.opmlImportText.setText(getString(R.string.text_importing_opml_sent));
                        this.opmlImportStatus.setText(getString(R.string.text_importing_opml_episodes, result.getDataMap().getString("podcast_title_episodes")));
                    }
                    else if (result.getDataMap().containsKey("art")) {
                        this.importProgressBar.setVisibility(View.VISIBLE);
                        this.opmlImportText.setGravity(Gravity.START);
                        this.opmlImportText.setVisibility(View.VISIBLE);
                        this.opmlImportStatus.setGravity(Gravity.START);
                        this.opmlImportStatus.setVisibility(View.VISIBLE);
                        this.opmlImportText.setText(getString(R.string.text_importing_opml_sent));
                        this.opmlImportStatus.setText(getString(R.string.text_importing_opml_art, result.getDataMap().getString("podcast_title_art")));
                    }
                    else if (result.getDataMap().containsKey("complete")) {
                        this.importProgressBar.setVisibility(View.GONE);
                        this.opmlImportText.setVisibility(View.INVISIBLE);
                        this.opmlImportStatus.setVisibility(View.VISIBLE);
                        this.opmlImportStatus.setGravity(Gravity.CENTER_HORIZONTAL);
                        this.opmlImportStatus.setText(getString(R.string.text_importing_opml_complete));
                        this.opmlImportStatus.setTextColor(ContextCompat.getColor(this.activity, R.color.wc_accent));
                    }
                }
                else if(path.contains("/watch") && result.getDataMap().containsKey("_fileuploadprogress")) { //upload file progress
                    // Only the "finished" key changes the UI; other progress items are ignored
                    // here.
                    if(result.getDataMap().containsKey("finished")) {
                        this.premiumUploadSummary.setText(activity.getString(R.string.upload_file_summary_unlocked));
                        this.premiumUploadSummary.setTextColor(getColor(R.color.wc_white));
                        this.premiumUploadProgress.setVisibility(View.GONE);
                        this.mainTip.setVisibility(View.VISIBLE);
                    }
                }
                else if(path.contains("/watch") && result.getDataMap().containsKey("_opml_export")) { //opml export result
                    // Titles and URLs are parallel lists paired by index, so the URL list needs at
                    // least as many entries as the title list.
                    ArrayList<String> titles = result.getDataMap().getStringArrayList("opml_titles");
                    ArrayList<String> urls = result.getDataMap().getStringArrayList("opml_urls");
                    StringBuilder opml = new StringBuilder();
                    opml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>")
                            .append("<opml version=\"1.0\"><head><title>Wear Casts Podcasts</title></head><body>")
                            .append("<outline text=\"feeds\">");

                    // "&" is escaped first so later entities are not escaped twice: A & "B"
                    // becomes A &amp; &quot;B&quot;.
                    for (int i = 0, j = titles.size() - 1; i <= j; i++)
                        opml.append("<outline type=\"rss\" text=\"").append(titles.get(i).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\" xmlUrl=\"").append(urls.get(i).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\" />");

                    opml.append("</outline></body></opml>");

                    File dir = activity.getExternalFilesDir(null);
                    try {
                        // Deletes earlier files ending in "opml" so only the newest export is
                        // kept; any error in this cleanup is ignored.
                        if (dir != null && dir.listFiles() != null)
                            for (File file : dir.listFiles()) {
                                if (file.getName().endsWith("opml"))
                                    file.delete();
                            }
                    } catch (Exception ignored) {}

                    // The name ends in today's date in yyyy_MM_dd form, so two exports on the same
                    // day write to the same file.
                    File newFile = new File(dir, "Wear_Casts_OPML_" + DateUtils.formatDate(new Date(), "yyyy_MM_dd") + ".opml");
                    try {
                        try (FileOutputStream writer = new FileOutputStream(newFile)) {
                            // getBytes uses the platform default charset, which is UTF-8 on
                            // Android and matches the XML header.
                            writer.write(opml.toString().getBytes());
                        }

                        // Uses the same ".provider" authority that isAppPrivateUri treats as
                        // private.
                        Uri uri = FileProvider.getUriForFile(activity, getPackageName().concat(".provider"), newFile);
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.setType("text/plain");
                        // Grants read and write access to each activity that can handle the share,
                        // in addition to the flags set on the intent.
                        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        activity.startActivity(Intent.createChooser(share, "OPML"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        CommonUtils.showSnackBar(this.podcastListLayout, this.exportOpmlLayout, getString(R.string.general_error));
                    }
                }
            }
        }
    }

    /**
     * Views are bound and click handlers set before the async connectivity check, because its
     * callback, updateUploadState, uses those fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(getString(R.string.page_title_import));
        this.activity = this;

        this.premiumUploadProgress = findViewById(R.id.pb_premium_upload_file_progress);
        this.premiumUploadSummary = findViewById(R.id.tv_premium_upload_file_summary);
        this.premiumUploadButton = findViewById(R.id.btn_premium_upload_file);
        this.importProgressBar = findViewById(R.id.import_opml_progress_bar);
        this.importOpmlButton = findViewById(R.id.btn_import_opml);
        this.opmlImportText = findViewById(R.id.import_opml_text);
        this.opmlImportStatus = findViewById(R.id.import_opml_text_status);
        this.podcastTitleInput = findViewById(R.id.tv_import_podcast_title);
        this.podcastLinkInput = findViewById(R.id.tv_import_podcast_link);
        this.importWatchStatusLayout = findViewById(R.id.import_watch_status);
        this.podcastListLayout = findViewById(R.id.podcast_list_layout);

        MaterialButton exportOpmlButton = findViewById(R.id.btn_export_opml);
        this.exportOpmlLayout = findViewById(R.id.btn_export_opml_layout);
        // Premium users see the unlocked upload summary; other users see no summary until an
        // upload starts.
        if(!CommonUtils.isPremium(this)) { //not premium
            this.premiumUploadSummary.setVisibility(View.GONE);
        }
        else {
            this.premiumUploadSummary.setVisibility(View.VISIBLE);
            this.premiumUploadSummary.setText(activity.getString(R.string.upload_file_summary_unlocked));
        }

        this.importPodcastButton = findViewById(R.id.btn_import_podcast);
        this.mainTip = findViewById(R.id.main_tip);
        this.premiumUploadButton.setOnClickListener(this::onUploadFileClick);
        exportOpmlButton.setOnClickListener(this::onExportOpmlClick);
        this.importPodcastButton.setOnClickListener(this::onAddPodcastClick);
        this.importOpmlButton.setOnClickListener(this::onImportOpmlClick);
        CommonUtils.executeAsync(new WatchConnectedTask(this), this::updateUploadState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's up arrow is handled here; it closes the screen.
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        finish();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes both listeners added in onResume, so watch events do not update views while the
        // activity is paused.
        Wearable.getCapabilityClient(this).removeListener(this);
        Wearable.getDataClient(this.activity).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Wearable.getDataClient(this.activity).addListener(this);
        Wearable.getCapabilityClient(this).addListener(this, Uri.parse("wear://"), 1);
        // Checks the connection on each resume, because the watch may have connected or
        // disconnected while paused.
        CommonUtils.executeAsync(new WatchConnectedTask(this), this::setWatchStatusVisible);
    }
}
