/*
 * Imports podcast subscriptions in two ways and exports them as an OPML file. A typed feed URL is
 * confirmed in a dialog, fetched by LoadStationTask, wrapped in an ItemInfo and filtered by
 * FilterListTask; DownloadHelper.addPodcast runs if the filtered list is not empty. A picked OPML
 * file goes through a BackgroundTask gate, is parsed by StreamParseTask into a selectable list,
 * and the selected items go to DownloadHelper.importPodcasts while an ongoing notification shows
 * progress. Data changes on "/watch" paths either update the status of a running import or carry
 * the subscription lists, which are written to an OPML file and offered through a share chooser.
 * The export menu item only sends the request that later produces that data.
 */
package com.eldetor.wearcasts.Activities;

import base.BaseActivity;

import app.ui.adapters.SelectableEpisodeAdapter;

import podcast.tasks.StreamParseTask;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;

import app.download.DownloadHelper;
import app.download.LocalFileUtils;

import app.task.BackgroundTask;
import app.task.FilterListTask;
import app.task.LoadStationTask;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.media.util.NotificationHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;

/**
 * The same instance is added as capability and data listener in onResume and removed in onPause.
 */
public final class ImportActivity extends BaseActivity implements CapabilityClient.OnCapabilityChangedListener, DataClient.OnDataChangedListener {
    /**
     * pickerLayout is bound to R.id.empty_layout, while emptyLayout is bound to
     * R.id.opml_status_layout and holds the status text and progress indicator.
     */
    LinearLayout snackbarAnchor, emptyLayout, pickerLayout;
    TextView statusText;
    TextInputEditText titleInput, urlInput;
    CircularProgressIndicator progressIndicator;
    final Activity context = this;
    MaterialButton importButton, chooseFileButton, confirmButton;
    SelectableEpisodeAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Registered in onCreate, used by launchFilePicker and set to null in onDestroy.
     */
    androidx.activity.result.ActivityResultLauncher filePickerLauncher;

    private void showHelp(View view) {
        WearCastsUtils.openUrl(context, getString(R.string.txt_help_url));
    }

    /**
     * Receives FilterListTask's list for the feed fetched by URL. A non-empty list leads to
     * addPodcast. Success clears and unfocuses both inputs, while failure shows an error and
     * vibrates. Either way the status layout is hidden. An empty list shows the help text instead,
     * hides the progress and confirm button, and makes the status text open the help URL.
     */
    private void onFeedsLoaded(ItemInfo item, List feeds) {
        if(!feeds.isEmpty()) {
            if(DownloadHelper.addPodcast(context, item)) {
                WearCastsUtils.showSnackbar(snackbarAnchor, getString(R.string.msg_import_started));
                titleInput.setText(null);
                urlInput.setText(null);
                titleInput.clearFocus();
                urlInput.clearFocus();
            }
            else {
                WearCastsUtils.showSnackbar(snackbarAnchor, getString(R.string.msg_import_failed));
                WearCastsUtils.vibrate(context);
            }
            emptyLayout.setVisibility(View.GONE);
        }
        else {
            SpannableString spannableString = new SpannableString(getString(R.string.txt_import_help));
            // Underlines from character index 42 to the end. The help string must be at least 42
            // characters long, or setSpan throws IndexOutOfBoundsException.
            spannableString.setSpan(new UnderlineSpan(), 42, spannableString.length(), 0);
            statusText.setText(spannableString);
            emptyLayout.setVisibility(View.VISIBLE);
            progressIndicator.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            statusText.setOnClickListener(this::showHelp);
        }
    }

    /**
     * The parsed Feed is attached to a fresh ItemInfo. The same item is captured for
     * onFeedsLoaded, so addPodcast receives the object that FilterListTask worked on.
     */
    private void onOpmlParsed(Feed callback) {
        ItemInfo item = new ItemInfo();
        item.setCallback(callback);
        WearCastsUtils.runAsync(new FilterListTask(item, 1), given -> this.onFeedsLoaded(item, (List) given));
    }

    /**
     * Positive action of the URL dialog. It shows the status layout with progress, then starts the
     * chain LoadStationTask, onOpmlParsed, FilterListTask, onFeedsLoaded. The dialog closes at
     * once, while the tasks keep running.
     */
    private void importFromUrl(String title, String urlString, DialogInterface dialog, int id) {
        WearCastsUtils.hideKeyboard(context);
        emptyLayout.setVisibility(View.VISIBLE);
        progressIndicator.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.msg_fetching_opml));
        WearCastsUtils.runAsync(new LoadStationTask(title, urlString), given -> this.onOpmlParsed((Feed) given));
        dialog.dismiss();
    }

    /**
     * Negative action of the URL dialog: it opens TutorialActivity with action "faq".
     */
    private void openFaqFromUrlDialog(DialogInterface dialog, int id) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.setAction("faq");
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Blank fields stay null. The URL is trimmed before cleanUrl. The list and confirm button are
     * hidden before any check. The checks run in order: an empty URL, then an invalid URL, then a
     * too-long title, and only when all pass does the confirmation dialog appear. The title is
     * optional. With a limit of 60, for example, a 61-character title shows the limit message and
     * nothing is fetched.
     */
    private void onImportClicked(View view) {
        String title = null;
        String url = null;
        if(!TextUtils.isEmpty(titleInput.getText())) {
            title = titleInput.getText().toString().trim();
        }

        if(!TextUtils.isEmpty(urlInput.getText())) {
            url = WearCastsUtils.cleanUrl(urlInput.getText().toString().trim());
        }
        recyclerView.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        statusText.setText(null);

        if(!TextUtils.isEmpty(url))
        {
            if(WearCastsUtils.isValidUrl(url))
            {
                if(!TextUtils.isEmpty(title) && title.length() > getResources().getInteger(R.integer.max_import_title_length)) {
                    WearCastsUtils.showMessage(context, getString(R.string.txt_title_import_limit, getResources().getInteger(R.integer.max_import_title_length)));
                }
                else
                {
                    com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
                    builder.setMessage(getString(R.string.txt_opml_return));
                    // The lambdas below need effectively final values, and title and url are
                    // reassigned above, so final copies are taken.
                    final String finalTitle = title;
                    final String finalUrl = url;
                    builder.setPositiveButton(getString(R.string.btn_open), (dialog, id) -> importFromUrl(finalTitle, finalUrl, dialog, id));
                    builder.setNegativeButton(getString(R.string.txt_faqhelp), (dialog, id) -> openFaqFromUrlDialog(dialog, id)).show();
                }
            }
            else
            {
                WearCastsUtils.showMessage(context, getString(R.string.txt_fetch_url));
            }
        }
        else {
            WearCastsUtils.showMessage(context, getString(R.string.txt_import_empty));
        }
    }

    /**
     * Passes false to getFilePickerIntent, unlike the true used on the file transfer screen.
     */
    private void launchFilePicker(View view) {
        filePickerLauncher.launch(LocalFileUtils.getFilePickerIntent(false));
    }

    /**
     * Receives the BackgroundTask Boolean from onResume. For true, both import buttons are enabled
     * and coloured, and pickerLayout is hidden. For false, both are disabled and grey, and
     * pickerLayout is shown.
     */
    private void updateControls(Boolean result) {
        chooseFileButton.setEnabled(result);
        importButton.setEnabled(result);
        importButton.setTextColor(ThemeColors.getColorRes(context, result ? R.color.selected_tab : R.color.setting_grey));
        chooseFileButton.setTextColor(ThemeColors.getColorRes(context, result ? R.color.selected_tab : R.color.setting_grey));
        pickerLayout.setVisibility(result ? View.GONE : View.VISIBLE);
    }

    /**
     * Hands the adapter's current selection to importPodcasts, then shows progress. The
     * notification channel is created before the builder that uses the same ".opmlimportstarted"
     * id, and the ongoing notification is posted under an id from an integer resource.
     */
    private void confirmOpmlImport(DialogInterface dialog, int id) {
        DownloadHelper.importPodcasts(context, adapter.selectedItems, true);
        emptyLayout.setVisibility(View.VISIBLE);
        progressIndicator.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.msg_import_opml_started));
        NotificationHelper.createChannelWithImportance(context, ".opmlimportstarted", R.string.app_name, 2);
        NotificationCompat.Builder builder = NotificationHelper.newBuilderWithOption(context, ".opmlimportstarted", false);
        builder
                .setContentTitle(getString(R.string.import_notification_progress))
                .setContentText(getString(R.string.msg_importing_episodes))
                .setOngoing(true);
        NotificationHelper.showNotification(context, builder, getResources().getInteger(R.integer.notification_opml_import));
        dialog.dismiss();
    }

    private void openFaqFromDialog(DialogInterface dialog, int id) {
        Intent intent = new Intent(this.context, TutorialActivity.class);
        intent.setAction("faq");
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Scrolls so the list's top sits 150 pixels below the top of the scroll view, leaving some
     * content above it visible.
     */
    private void scrollToList() {
        NestedScrollView scrollView = findViewById(R.id.scroll_layout);
        scrollView.smoothScrollTo(0, recyclerView.getTop() - 150);
    }

    /**
     * A non-empty parse result replaces the adapter with a new SelectableEpisodeAdapter, so each
     * file load starts with a new selection. The scroll is posted 500 ms later so the newly shown
     * RecyclerView has been laid out and getTop() is meaningful. An empty result shows the failure
     * message.
     */
    private void showOpmlList(List episodes) {
        if(!episodes.isEmpty()) {
            adapter = new SelectableEpisodeAdapter(episodes);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            WearCastsUtils.getMainHandler().postDelayed(this::scrollToList, 500);
        }
        else {
            statusText.setText(getString(R.string.msg_import_opml_failed));
            emptyLayout.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            progressIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * When the BackgroundTask Boolean is true, the UI switches to loading state and the picked Uri
     * is opened and parsed off the main thread. A failure to open the stream is caught here and
     * shows the same failure state as an empty parse. pickerLayout's visibility follows the
     * Boolean in both cases.
     */
    private void readOpmlFile(ActivityResult result, Boolean permissionGranted) {
        if(permissionGranted) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            progressIndicator.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.msg_loading_opml));
            confirmButton.setVisibility(View.GONE);
            try {
                InputStream opmlInput = this.getContentResolver().openInputStream(result.getData().getData());
                WearCastsUtils.runAsync(new StreamParseTask(opmlInput), given -> this.showOpmlList((List) given));
            }
            catch(Exception e) {
                statusText.setText(getString(R.string.msg_import_opml_failed));
                emptyLayout.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                progressIndicator.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
        pickerLayout.setVisibility(permissionGranted ? View.GONE : View.VISIBLE);
    }

    /**
     * A cancelled picker (any code other than RESULT_OK) is ignored. Otherwise reading the file
     * waits for the BackgroundTask result.
     */
    private void onFilePicked(ActivityResult result) {
        if(result.getResultCode() == RESULT_OK) {
            WearCastsUtils.runAsync(new BackgroundTask(context), given -> this.readOpmlFile(result, (Boolean) given));
        }
    }

    /**
     * Reads adapter.selectedItems, so an adapter must already exist from showOpmlList. An empty
     * selection shows a snackbar and opens no dialog.
     */
    private void onImportAllClicked(View view) {
        if(!adapter.selectedItems.isEmpty())
        {
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
            builder.setMessage(getString(R.string.txt_opml_return));
            builder.setPositiveButton(getString(R.string.btn_open), (dialog, id) -> confirmOpmlImport(dialog, id));
            builder.setNegativeButton(getString(R.string.txt_faqhelp), (dialog, id) -> openFaqFromDialog(dialog, id)).show();
        }
        else
        {
            WearCastsUtils.showSnackbar(snackbarAnchor, getString(R.string.msg_no_episodes));
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // Non-empty capabilityInfo.getNodes() enables both import buttons and hides the picker layout.
        // Empty disables them, marks them red, shows the picker layout and vibrates.
        if(!capabilityInfo.getNodes().isEmpty()) {
            chooseFileButton.setEnabled(true);
            importButton.setEnabled(true);
            importButton.setTextColor(ThemeColors.getColorRes(context, R.color.selected_tab));
            chooseFileButton.setTextColor(ThemeColors.getColorRes(context, R.color.selected_tab));
            pickerLayout.setVisibility(View.GONE);
        }
        else {
            chooseFileButton.setEnabled(false);
            importButton.setEnabled(false);
            importButton.setTextColor(ThemeColors.getColorRes(context, R.color.setting_red));
            chooseFileButton.setTextColor(ThemeColors.getColorRes(context, R.color.setting_red));
            pickerLayout.setVisibility(View.VISIBLE);
            WearCastsUtils.vibrate(context);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for(DataEvent dataEvent : dataEventBuffer) {
            // Every event whose path contains "/watch" is read, whatever its getType() value.
            if(dataEvent.getDataItem().getUri().getPath().contains("/watch")) {
                DataMap map = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap();
                // progress of an import running on the watch
                if(map.containsKey("_opmlimportstatus") ) {
                    // Only the first true flag applies, checked in the order error, episodes,
                    // complete. DataMap.getBoolean returns false for absent keys, so a map with
                    // only "complete" set hides the status layout.
                    if(map.getBoolean("error")) {
                        statusText.setText(getString(R.string.msg_import_opml_failed));
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    else if(map.getBoolean("episodes")) {
                        statusText.setText(getString(R.string.msg_import_opml_complete, map.getString("podcast_title_episodes")));
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    else if(map.getBoolean("complete")) {
                        emptyLayout.setVisibility(View.GONE);
                    }
                }
                else {
                    // the watch sent its subscriptions: write them as an OPML file and share it
                    if(map.containsKey("_opml_export")) {
                        // titles and urls are parallel lists paired by index, so urls needs at
                        // least as many entries as titles.
                        ArrayList<String> titles = map.getStringArrayList("opml_titles");
                        ArrayList<String> urls = map.getStringArrayList("opml_urls");
                        StringBuilder opmlBuilder = new StringBuilder();
                        opmlBuilder.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><opml version=\"1.0\"><head><title>Wear Casts Podcasts</title></head><body>");
                        opmlBuilder.append("<outline text=\"feeds\">");
                        // count is the last index, and the loop runs through it inclusively. Three
                        // titles give count 2 and three outlines; an empty list gives -1 and none.
                        int count = titles.size()-1;
                        for(int i = 0; i <= count; i++) {
                            // "&" is replaced first so the entities added for quotes and "<" are
                            // not escaped again: a"b becomes a&quot;b, not a&amp;quot;b.
                            opmlBuilder.append("<outline type=\"rss\" text=\"").append(titles.get(i).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\" xmlUrl=\"").append(urls.get(i).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append("\" />");
                        }
                        opmlBuilder.append("</outline></body></opml>");

                        // Every file in the app's external files directory whose name ends in
                        // "opml" is deleted before the new export is written.
                        File directory = getExternalFilesDir(null);
                        if(directory != null)
                        {
                            try {
                                if(directory.listFiles() != null) {
                                    for (File file : directory.listFiles()) {
                                        if (file.getName().endsWith("opml")) {
                                            file.delete();
                                        }
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                // removing earlier exports is best effort only
                            }
                        }

                        // The name carries the current date in yyyy_MM_dd form, so exports made on
                        // different days get different names.
                        File file = new File(directory, "Wear_Casts_OPML_" + DateUtils.formatNowWithPattern("yyyy_MM_dd") + ".opml");
                        try {
                            try (FileOutputStream output = new FileOutputStream(file)) {
                                // getBytes() uses the platform default charset, which is UTF-8 on
                                // Android and matches the declared encoding.
                                output.write(opmlBuilder.toString().getBytes());
                            }
                            // The authority, package name plus ".provider", must match a
                            // FileProvider declared for this app, or getUriForFile throws
                            // IllegalArgumentException and the failure snackbar shows.
                            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            // The chooser's target is not known in advance, so read and write
                            // access to the Uri is granted to every activity that can handle this
                            // send intent.
                            List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for(ResolveInfo resolveInfo : resInfoList) {
                                this.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            this.startActivity(Intent.createChooser(intent, "OPML"));
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            WearCastsUtils.showSnackbar(snackbarAnchor, getString(R.string.msg_export_opml_failed));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.content_import);
        MaterialToolbar toolbar = findViewById(R.id.opml_toolbar);
        setSupportActionBar(toolbar);
        this.setTitle(getString(R.string.menu_import));
        int color = ThemeColors.getHeaderColor(this);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DownloadHelper.applyToolbarTheme(this, toolbar, this.getWindow(), color);

        this.emptyLayout = findViewById(R.id.opml_status_layout);
        this.chooseFileButton = findViewById(R.id.opml_choose_button);
        this.statusText = findViewById(R.id.opml_status);
        this.titleInput = findViewById(R.id.opml_text);
        this.urlInput = findViewById(R.id.opml_url);
        this.pickerLayout = findViewById(R.id.empty_layout);
        this.snackbarAnchor = findViewById(R.id.opml_snackbar_anchor);
        this.importButton = findViewById(R.id.opml_import_button);
        this.progressIndicator = findViewById(R.id.opml_progress);
        this.confirmButton = findViewById(R.id.opml_confirm_button);
        this.recyclerView = findViewById(R.id.opml_recycler_view);
        ((SimpleItemAnimator) this.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        findViewById(R.id.opml_header_layout).setBackgroundColor(color);
        DownloadHelper.applyTopInsets(toolbar);
        DownloadHelper.applyBottomPaddingInsets(pickerLayout);

        this.confirmButton.setOnClickListener(this::onImportAllClicked);
        this.importButton.setOnClickListener(this::onImportClicked);
        this.chooseFileButton.setOnClickListener(this::launchFilePicker);

        // a feed address shared as text fills the URL field
        Intent intent = getIntent();
        // Only a SEND intent with a MIME type containing "text/" is used, and its EXTRA_TEXT goes
        // into the URL field without starting an import.
        if(intent.getType() != null && Objects.equals(intent.getAction(), Intent.ACTION_SEND))
        {
            if(intent.getType().contains("text/")) {
                ((TextView) this.findViewById(R.id.opml_url)).setText(intent.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        // Registered during onCreate, because registerForActivityResult must be called before the
        // activity is STARTED.
        filePickerLauncher = this.registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> this.onFilePicked((ActivityResult) result));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Returning true makes the menu, including the export item, shown.
        WearCastsUtils.inflateMenu(menuInflater, R.menu.menu_opml, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        filePickerLauncher = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity. Both branches still fall through to super, whose return
        // value is used.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        else if(item.getItemId() == R.id.export_opml)
        {
            // Only a request goes to the watch here. The file is built later in onDataChanged, when data with
            // "_opml_export" comes back.
            WearCastsUtils.showSnackbar(snackbarAnchor, getString(R.string.msg_exporting_opml));
            HashMap<String, Object> dataMap = new HashMap<>(1);
            dataMap.put("_opml_export_request", true);
            // The map carries the single key "_opml_export_request". The exported lists come back
            // later in onDataChanged under "_opml_export".
            DownloadHelper.sendToPhone(context, dataMap);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Unregistering here means watch callbacks reach this activity only while it is in the
        // foreground.
        super.onPause();
        Wearable.getCapabilityClient(this).removeListener(this);
        Wearable.getDataClient(context).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Wearable.getDataClient(context).addListener(this);
        Wearable.getCapabilityClient(this).addListener(this, Uri.parse("wear://"), 1);
        // The listeners are added first, then the button state is recomputed from a fresh
        // BackgroundTask result each time the activity resumes.
        WearCastsUtils.runAsync(new BackgroundTask(context), given -> this.updateControls((Boolean) given));
    }

}
