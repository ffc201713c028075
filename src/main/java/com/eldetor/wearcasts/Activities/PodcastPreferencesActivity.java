/*
 * Lets the user view and change one podcast's settings, exchanging messages with the watch over
 * the Wearable data layer. onCreate reads the podcast's id, title, URLs and playlists from the
 * intent extras, themes and wires the static form, then calls loadPodcastSettings, which sends a
 * request and starts a timeout timer. When the reply reaches onDataChanged, every row is filled
 * from its DataMap and given a listener that shares one preferencesMap with the others. Each
 * change puts one key into that map, sends the whole map with DownloadHelper.sendToPhone, and
 * writes the new value back into the DataMap so later dialogs show it. Data and capability
 * listeners are added in onResume and removed in onPause.
 */
package com.eldetor.wearcasts.Activities;

import listeners.AutoAssignPlaylistClickListener;
import listeners.DownloadCountClickListener;
import listeners.PlaybackSpeedClickListener;
import listeners.SortOrderClickListener;

import app.ui.adapters.RadioOptionAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.download.DownloadHelper;
import app.download.SubscriptionStore;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.media.util.TextHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;

/**
 * Edits one podcast's settings. A request goes out on load, the form is filled from the reply in
 * onDataChanged(), and each change is sent back as soon as it is made.
 */
public final class PodcastPreferencesActivity extends AppCompatActivity
        implements CapabilityClient.OnCapabilityChangedListener, DataClient.OnDataChangedListener {
    /**
     * Defaults to 0 and is replaced from the extras. It picks the theme color and the file removed
     * on thumbnail refresh, and goes into every outgoing request map.
     */
    Integer podcastId = 0;
    /**
     * Filled from the intent extras. The title drives the toolbar title, and all three rebuild the
     * Feed handed to SubscriptionStore on unsubscribe. podcastThumbUrl stays null when its extra
     * is absent.
     */
    String podcastTitle, podcastUrl, podcastThumbUrl;
    TextView emptyView;
    LinearLayout rootLayout;
    /**
     * Built once in onCreate, started by each loadPodcastSettings, and cancelled by any matching
     * reply in onDataChanged and by onPause.
     */
    CountDownTimer timeoutTimer;
    LinearProgressIndicator progressIndicator;
    Resources resources;
    NestedScrollView scrollView;
    /**
     * Comes from the extras with negative sort orders removed. Only entries with a positive sort
     * order become auto-assign options.
     */
    List<Category> playlists;
    final Context context = this;
    /**
     * The most recently shown option dialog. Every select and cancel handler dismisses through
     * this field, so only the latest dialog is reachable from here. It is null until the first
     * dialog opens.
     */
    AlertDialog optionsDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        resources = getResources();

        // Without extras there is no podcast id to ask about, so the activity reports it and
        // closes. The return keeps the rest of onCreate from running on a finishing activity.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            WearCastsUtils.showToast(context, getString(R.string.invalid_podcast));
            finish();
            return;
        }

        // Bundle.getInt returns 0 when the key is missing, so podcastId falls back to 0 rather
        // than failing.
        podcastId = bundle.getInt("podcastid");
        podcastTitle = bundle.getString("podcast_title");
        podcastUrl = bundle.getString("podcast_url");
        podcastThumbUrl = bundle.containsKey("podcast_thumb_url") ? bundle.getString("podcast_thumb_url") : null;

        // Unchecked cast of the serialized list. Because removeIf changes it in place on the next
        // line, the list delivered here must be modifiable.
        playlists = (List) bundle.getSerializable("playlists");

        // Drops every playlist with a negative sort order. A playlist with sort order 0 survives
        // here but is still skipped when the auto-assign options are built.
        playlists.removeIf(PodcastPreferencesActivity::isInvalidPlaylist);

        // The color is derived from podcastId. It must be known before setTheme, which has to run
        // before setContentView so the inflated layout uses the chosen theme.
        int themeColor = ThemeColors.getColorFromResource(context, podcastId, 0);
        // A dark podcast color gets the dark theme variant and a light one gets the Light variant,
        // so toolbar and text stay readable on it.
        setTheme(ThemeColors.isDarkColor(themeColor) ?
                R.style.AppTheme_NoActionBar :
                R.style.AppTheme_NoActionBar_Light
        );

        setContentView(R.layout.activity_podcast_preferences);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);

        MaterialCheckBox chkAdvanced = findViewById(R.id.advanced_settings);
        this.progressIndicator = findViewById(R.id.progressIndicator);
        this.emptyView = findViewById(R.id.emptyView);
        this.rootLayout = findViewById(R.id.rootLayout);
        this.scrollView = findViewById(R.id.scrollView);

        // The page background is themeColor passed through ThemeColors.blendColor with a factor of
        // 0.9f, while the header below uses themeColor unchanged.
        rootLayout.setBackgroundColor(ThemeColors.blendColor(context, themeColor, 0.9f));

        DownloadHelper.applyToolbarTheme(this, toolbar, getWindow(), themeColor);
        DownloadHelper.applyTopInsets(toolbar);

        findViewById(R.id.headerLayoutChild)
                .setBackgroundColor(themeColor);
        setSupportActionBar(toolbar);

        // setSupportActionBar on the previous line installs the toolbar, so getSupportActionBar is
        // non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        chkAdvanced.setTextColor(themeColor);

        // A single-state list that maps the enabled state to themeColor. It is shared by both
        // input boxes' outlines and the checkbox tint.
        ColorStateList tintList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled}

                },
                new int[]{
                        themeColor
                }
        );

        ((TextInputLayout) findViewById(R.id.podcast_name_layout))
                .setBoxStrokeColorStateList(tintList);

        ((TextInputLayout) findViewById(R.id.skip_time_layout))
                .setBoxStrokeColorStateList(tintList);

        chkAdvanced.setButtonTintList(tintList);

        // This container is hidden until a settings reply arrives, and onDataChanged makes it
        // visible again.
        findViewById(R.id.view_loading).setVisibility(View.GONE);

        // Wraps the title in double quotes after truncating it to the podcast_title_max_length
        // resource.
        setTitle("\"" + TextHelper.truncate(
                        podcastTitle,
                        resources.getInteger(R.integer.podcast_title_max_length)
                ) + "\" Settings"
        );

        findViewById(R.id.podcast_unsubscribe).setOnClickListener(this::onUnsubscribeClick);
        // CompoundButton toggles its checked state before the click listener runs, so
        // onAdvancedSettingsToggled reads the new value from chkAdvanced.
        chkAdvanced.setOnClickListener(v ->
                onAdvancedSettingsToggled(chkAdvanced, v)
        );

        // setChecked does not fire the OnClickListener. Restoring the saved state therefore
        // neither rewrites the preference nor sends anything.
        chkAdvanced.setChecked(PrefsHelper.getBoolean2(context, "pref_podcast_show_advanced_settings"));
        findViewById(R.id.podcast_refresh_thumb).setOnClickListener(this::onRefreshClick);

        TextInputEditText editText = findViewById(R.id.podcast_name);
        editText.setText(podcastTitle);
        // Handles the keyboard action on the name box. Validation and sending happen in
        // onPodcastNameEditorAction.
        editText.setOnEditorActionListener((textView, actionId, keyEvent) ->
                onPodcastNameEditorAction(editText, textView, actionId, keyEvent));

        // Cancels any earlier timer before a new one is assigned, so at most one timeout is ever
        // pending.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        // Shows the "no devices" state when the watch does not answer in time
        timeoutTimer = new CountDownTimer(resources.getInteger(R.integer.dialog_timeout), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                emptyView.setText(getString(R.string.no_wearos_devices));
                emptyView.setVisibility(View.VISIBLE);
                progressIndicator.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);

                WearCastsUtils.vibrate(context);
            }
        };

        // Must come after the timer is assigned, because loadPodcastSettings starts timeoutTimer.
        // Called any earlier, the null check there would skip the timeout entirely.
        loadPodcastSettings();

        int disabledTextColor = ThemeColors.getColorRes(context, R.color.disabled_text);

        // Pro-only options are greyed out for free users
        if (!WearCastsUtils.isPremium(context)) {
            // Disabled rows ignore clicks. They stay disabled after onDataChanged attaches click
            // listeners, because setOnClickListener does not re-enable a view.
            findViewById(R.id.download_count_label).setEnabled(false);
            findViewById(R.id.auto_assign_playlist_label).setEnabled(false);
            findViewById(R.id.auto_mark_played_label).setEnabled(false);
            findViewById(R.id.notification).setEnabled(false);
            findViewById(R.id.skip_time).setEnabled(false);

            ((TextView) findViewById(R.id.download_count)).setTextColor(disabledTextColor);
            ((TextView) findViewById(R.id.auto_assign_playlist)).setTextColor(disabledTextColor);
            ((TextView) findViewById(R.id.pr)).setTextColor(disabledTextColor);
            ((TextView) findViewById(R.id.ama)).setTextColor(disabledTextColor);
            ((TextView) findViewById(R.id.skip_time_title)).setTextColor(disabledTextColor);
            ((TextView) findViewById(R.id.notification)).setTextColor(disabledTextColor);
            ((TextView) findViewById(R.id.auto_download_label)).setTextColor(disabledTextColor);
        }

        // Playback speed is the one option open to either paid state. It is greyed out only when
        // both isPremium and isPremiumSelected are false.
        if (!WearCastsUtils.isPremium(context) && !WearCastsUtils.isPremiumSelected(context)) {
            ((TextView) findViewById(R.id.tpl)).setTextColor(disabledTextColor);
            ((TextView) findViewById(R.id.playback_speed)).setTextColor(disabledTextColor);
            findViewById(R.id.playback_speed_label).setEnabled(false);
        }

        // Applies the saved advanced-settings flag to the rows at once, before any reply arrives.
        updateAdvancedSettingsVisibility();
    }

    /**
     * On the Done action, stores the trimmed text under skip_time in the shared map and sends the
     * map. An empty box is sent as an empty string, since nothing is checked. Returning false lets
     * the keyboard's own Done handling run as well.
     */
    private boolean onSkipTimeEditorAction(TextInputEditText textBox, HashMap preferencesMap, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Trimming sends "  30 " as "30". The value travels as a string, while the reply
            // carries skip_time as an int.
            preferencesMap.put("skip_time", textBox.getText().toString().trim());
            DownloadHelper.sendToPhone(context, preferencesMap);

            WearCastsUtils.showSnackbar(rootLayout, getString(R.string.podcast_name_saved), 1000);
            textBox.clearFocus();
        }

        return false;
    }

    private void onNotificationToggled(HashMap preferencesMap, CompoundButton v, boolean isChecked) {
        // Stored as the strings "true" or "false", not as booleans. The map is shared, so each
        // send also repeats every key set earlier since the last reply, for example a sort_order
        // chosen before this toggle.
        preferencesMap.put("notification", isChecked ? "true" : "false");
        DownloadHelper.sendToPhone(context, preferencesMap);
    }

    /**
     * Adds auto_download_podcast to the shared map and sends it. The download-count row is shown
     * only while auto download is on.
     */
    private void onAutoDownloadToggled(HashMap preferencesMap, CompoundButton v, boolean isChecked) {
        preferencesMap.put("auto_download_podcast", isChecked ? "true" : "false");

        int visibility = isChecked ? View.VISIBLE : View.GONE;
        // Visibility is switched before sending, so the row reacts at once, even if the send goes
        // nowhere.
        findViewById(R.id.download_count_label).setVisibility(visibility);

        DownloadHelper.sendToPhone(context, preferencesMap);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        // The data layer can deliver several events in one buffer. Only changed items whose path
        // contains "/watch" are handled, and deletions are ignored.
        for (DataEvent dataEvent : dataEventBuffer) {
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED &&
                    dataEvent.getDataItem().getUri().getPath().contains("/watch")) {

                // Any matching item stops the no-devices timeout, including a thumbnail-refresh
                // reply, not only a settings reply.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }

                DataMap dataMap = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap();
                // A thumbnail-refresh result just shows its response text. A settings reply
                // rebuilds the whole form from the DataMap.
                if (dataMap.containsKey("_refresh_thumb_complete")) {
                    WearCastsUtils.showSnackbar(rootLayout, dataMap.getString("response"));
                } else if (dataMap.containsKey("_watch_podcast_settings")) {
                    // A new map is built for each reply and passed to every listener below, so all
                    // rows of one reply send the same map. Its three base keys mark the message as
                    // a saved podcast settings change for podcastId. The 4 is only an initial
                    // capacity.
                    HashMap preferencesMap = new HashMap(4);
                    preferencesMap.put("_phone_podcast_settings", Boolean.TRUE);
                    preferencesMap.put("podcastid", podcastId);
                    preferencesMap.put("save", Boolean.TRUE);

                    MaterialSwitch autoDownloadBtn = findViewById(R.id.auto_download);
                    // setSwitchPadding takes pixels, so the gap is 100 px whatever the screen
                    // density.
                    autoDownloadBtn.setSwitchPadding(100);
                    // The checked state is set before the listener is attached, so filling the
                    // form does not send anything. Reversing these two calls would send
                    // auto_download_podcast on every reply.
                    autoDownloadBtn.setChecked(dataMap.getBoolean("auto_download"));
                    autoDownloadBtn.setOnCheckedChangeListener((btn, isChecked) ->
                            onAutoDownloadToggled(preferencesMap, btn, isChecked));

                    findViewById(R.id.download_count_label)
                            .setVisibility(dataMap.getBoolean("auto_download") ? View.VISIBLE : View.GONE);

                    // Values and labels are parallel arrays. A row's text is found by matching the
                    // reply's int as a string against values and reading the same index in labels.
                    // For example, download_count 3 becomes "3", matches values index i, and shows
                    // labels[i].
                    List downloadCountValues = Arrays.asList(resources.getStringArray(R.array.episode_download_values));
                    List downloadCountLabels = Arrays.asList(resources.getStringArray(R.array.episode_download_labels));

                    // The click listener receives this activity, the reply's DataMap, both lists
                    // and the shared preferencesMap.
                    findViewById(R.id.download_count_label).setOnClickListener(
                            new DownloadCountClickListener(this, dataMap, downloadCountValues, downloadCountLabels, preferencesMap)
                    );

                    ((TextView) findViewById(R.id.download_count))
                            .setText((CharSequence) downloadCountLabels.get(downloadCountValues.indexOf(String.valueOf(dataMap.getInt("download_count")))));

                    List sortOrderValues = Arrays.asList(resources.getStringArray(R.array.sort_values));
                    List sortOrderLabels = Arrays.asList(resources.getStringArray(R.array.sort_labels));
                    // The value given to markSelectedById is the global sort-order preference from
                    // PrefsHelper, not this podcast's sort_order from the DataMap.
                    WearCastsUtils.markSelectedById(
                            sortOrderLabels,
                            sortOrderValues,
                            PrefsHelper.getInt2(context, "pref_display_episodes_sort_order")
                    );

                    findViewById(R.id.sort_order_label).setOnClickListener(
                            new SortOrderClickListener(this, dataMap, sortOrderValues, sortOrderLabels, preferencesMap)
                    );
                    ((TextView) findViewById(R.id.sort_order))
                            .setText((CharSequence) sortOrderLabels.get(sortOrderValues.indexOf(String.valueOf(dataMap.getInt("sort_order")))));


                    // Episode limit and auto-mark-played open their dialogs through lambdas here
                    // rather than through listener classes.
                    List episodeLimitValues = Arrays.asList(resources.getStringArray(R.array.episode_limit_values));
                    List episodeLimitLabels = Arrays.asList(resources.getStringArray(R.array.episode_limit_labels));
                    WearCastsUtils.markSelectedById(episodeLimitLabels, episodeLimitValues, PrefsHelper.getInt2(context, "pref_episode_limit"));
                    findViewById(R.id.episode_limit_label).setOnClickListener(v -> showEpisodeLimitDialog(dataMap, episodeLimitValues, episodeLimitLabels, preferencesMap, v));
                    ((TextView) findViewById(R.id.episode_limit)).setText(
                            (CharSequence) episodeLimitLabels.get(episodeLimitValues.indexOf(String.valueOf(dataMap.getInt("episode_limit"))))
                    );

                    List autoMarkPlayedValues = Arrays.asList(resources.getStringArray(R.array.auto_mark_played_values));
                    List autoMarkPlayedLabels = Arrays.asList(resources.getStringArray(R.array.auto_mark_played_labels));
                    WearCastsUtils.markSelectedById(autoMarkPlayedLabels, autoMarkPlayedValues, PrefsHelper.getInt2(context, "pref_episodes_auto_mark_played"));
                    findViewById(R.id.auto_mark_played_label).setOnClickListener(v -> showAutoMarkPlayedDialog(dataMap, autoMarkPlayedValues, autoMarkPlayedLabels, preferencesMap, v));
                    ((TextView) findViewById(R.id.auto_mark_played)).setText(
                            (CharSequence) autoMarkPlayedLabels.get(autoMarkPlayedValues.indexOf(String.valueOf(dataMap.getInt("auto_mark_played"))))
                    );

                    // Playback speed values are strings. The global float preference is formatted
                    // to match, so 1.5 becomes "1.5" plus "f", which is "1.5f".
                    List playbackSpeedValues = Arrays.asList(resources.getStringArray(R.array.playback_speed_values));
                    List playbackSpeedLabels = Arrays.asList(resources.getStringArray(R.array.playback_speed_labels));
                    WearCastsUtils.markSelectedByName(
                            playbackSpeedLabels,
                            playbackSpeedValues,
                            (String.valueOf(PrefsHelper.getFloat2(context, "pref_playback_speed")) + "f")
                    );
                    findViewById(R.id.playback_speed_label).setOnClickListener(
                            new PlaybackSpeedClickListener(this, dataMap, playbackSpeedValues, playbackSpeedLabels, preferencesMap)
                    );
                    ((TextView) findViewById(R.id.playback_speed)).setText(
                            (CharSequence) playbackSpeedLabels.get(playbackSpeedValues.indexOf(
                                    String.valueOf(dataMap.getString("playback_speed"))
                            ))
                    );

                    // Each playlist with a positive sort order becomes an option whose value is
                    // that sort order as a string.
                    List autoAssignValues = new ArrayList();
                    List autoAssignLabels = new ArrayList();
                    for (Category pCategory : (List<Category>) playlists) {
                        if (pCategory.getSortOrder() > 0) {
                            autoAssignValues.add(String.valueOf(pCategory.getSortOrder()));
                            autoAssignLabels.add(pCategory.getName());
                        }
                    }

                    // The Downloads entry is inserted at index 0 after the loop, so it is always
                    // the first option. Playlists with sort orders 2 and 5 give values
                    // [category_downloads_id, "2", "5"].
                    autoAssignValues.add(0, String.valueOf(resources.getInteger(R.integer.category_downloads_id)));
                    autoAssignLabels.add(0, getString(R.string.downloads));

                    findViewById(R.id.auto_assign_playlist_label).setOnClickListener(
                            new AutoAssignPlaylistClickListener(this, dataMap, autoAssignValues, autoAssignLabels, preferencesMap)
                    );

                    ((TextView) findViewById(R.id.auto_assign_playlist)).setText(
                            (CharSequence) autoAssignLabels.get(autoAssignValues.indexOf(
                                    String.valueOf(dataMap.getInt("auto_assign_playlist"))
                            ))
                    );


                    // Skip time is filled only when positive. For 0 or less the box keeps whatever
                    // it already shows, which is empty on the first reply.
                    TextInputEditText skipTime = findViewById(R.id.skip_time);

                    if (dataMap.getInt("skip_time") > 0)
                        skipTime.setText(String.valueOf(dataMap.getInt("skip_time")));

                    // The editor listener is replaced on each reply, so it always writes into the
                    // newest shared map.
                    skipTime.setOnEditorActionListener((textView, actionId, keyEvent) ->
                            onSkipTimeEditorAction(skipTime, preferencesMap, textView, actionId, keyEvent));

                    MaterialSwitch notificationBtn = findViewById(R.id.notification);
                    notificationBtn.setSwitchPadding(100);
                    // Checked before the listener is attached, for the same reason as the
                    // auto-download switch: filling the form must not send.
                    notificationBtn.setChecked(dataMap.getBoolean("notification"));
                    notificationBtn.setOnCheckedChangeListener((btn, isChecked) ->
                            onNotificationToggled(preferencesMap, btn, isChecked));


                    // Loading is done: the progress bar is hidden and the form container is shown.
                    progressIndicator.setVisibility(View.GONE);
                    findViewById(R.id.view_loading).setVisibility(View.VISIBLE);

                    // These run after the real values were written, so free users see the
                    // pro_feature text in place of the podcast's values.
                    if (!WearCastsUtils.isPremium(context)) {
                        ((TextView) findViewById(R.id.download_count)).setText(context.getString(R.string.pro_feature));
                        ((TextView) findViewById(R.id.auto_assign_playlist)).setText(context.getString(R.string.pro_feature));
                        ((TextView) findViewById(R.id.notification_summary)).setText(context.getString(R.string.pro_feature));
                        ((TextView) findViewById(R.id.auto_mark_played)).setText(context.getString(R.string.pro_feature));
                    }

                    if (!(WearCastsUtils.isPremium(context) || WearCastsUtils.isPremiumSelected(context)))
                        ((TextView) findViewById(R.id.playback_speed)).setText(context.getString(R.string.pro_feature));

                    // The form becomes visible only once a settings reply has been applied.
                    scrollView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Playback speed dialog. The adapter and the scroll position both use the raw playback_speed
     * string, and this dialog also makes btnOk visible.
     */
    private void showPlaybackSpeedDialog(DataMap dataMap, List values, List labels, HashMap preferencesMap, View v) {
        View dialogView = WearCastsUtils.inflateView(context, R.layout.dialog_listview);
        ListView listView = dialogView.findViewById(R.id.lvSubscriptions);

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(this::onPlaybackSpeedCancelClick);
        dialogView.findViewById(R.id.btnOk).setVisibility(View.VISIBLE);

        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);
        alertBuilder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.text_prompt)).setText(getString(R.string.playback_speed_title));
        dialogView.findViewById(R.id.text_prompt).setVisibility(View.VISIBLE);


        // The adapter is given the current value, the values and the labels. The clicked item is
        // read back through the ListView in the select handler.
        listView.setAdapter(new RadioOptionAdapter(
                context, dataMap.getString("playback_speed"), values, labels
        ));

        // Scrolls to the row one above the current value. Unlike the other dialogs, the current
        // value here is the raw getString() string.
        listView.setSelection(values.indexOf(dataMap.getString("playback_speed")) - 1);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onPlaybackSpeedSelected(listView, preferencesMap, dataMap, labels, values, parent, view, position, id));

        // show() returns the dialog, and keeping it in optionsDialog lets the cancel and select
        // handlers dismiss it.
        optionsDialog = alertBuilder.show();
    }

    /**
     * Auto-assign dialog. Unlike the playback speed, auto-mark-played, sort-order and
     * episode-limit dialogs, it leaves btnOk hidden.
     */
    private void showAutoAssignPlaylistDialog(DataMap dataMap, List values, List labels, HashMap preferencesMap, View v) {
        View dialogView = WearCastsUtils.inflateView(context, R.layout.dialog_listview);
        ListView listView = dialogView.findViewById(R.id.lvSubscriptions);

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(this::onAutoAssignPlaylistCancelClick);

        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);
        alertBuilder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.text_prompt)).setText(getString(R.string.auto_assign_dialog_prompt));
        dialogView.findViewById(R.id.text_prompt).setVisibility(View.VISIBLE);

        listView.setAdapter(new RadioOptionAdapter(
                context, String.valueOf(dataMap.getInt("auto_assign_playlist")), values, labels
        ));

        // The playlist id is read as an int and turned into a string so it matches the string
        // values built in onDataChanged.
        listView.setSelection(values.indexOf(String.valueOf(dataMap.getInt("auto_assign_playlist"))) - 1);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onAutoAssignPlaylistSelected(listView, preferencesMap, dataMap, labels, values, parent, view, position, id));

        optionsDialog = alertBuilder.show();
    }

    /**
     * Auto-mark-played dialog. It has the same structure as the episode-limit dialog, with its own
     * prompt and key.
     */
    private void showAutoMarkPlayedDialog(DataMap dataMap, List values, List labels, HashMap preferencesMap, View v) {
        View dialogView = WearCastsUtils.inflateView(context, R.layout.dialog_listview);
        ListView listView = dialogView.findViewById(R.id.lvSubscriptions);

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(this::onAutoMarkPlayedCancelClick);
        dialogView.findViewById(R.id.btnOk).setVisibility(View.VISIBLE);

        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);
        alertBuilder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.text_prompt)).setText(getString(R.string.auto_mark_played_dialog_prompt));
        dialogView.findViewById(R.id.text_prompt).setVisibility(View.VISIBLE);

        listView.setAdapter(new RadioOptionAdapter(
                context, String.valueOf(dataMap.getInt("auto_mark_played")), values, labels
        ));

        listView.setSelection(values.indexOf(String.valueOf(dataMap.getInt("auto_mark_played"))) - 1);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onAutoMarkPlayedSelected(listView, preferencesMap, dataMap, labels, values, parent, view, position, id));

        optionsDialog = alertBuilder.show();
    }

    /**
     * Download-count dialog. Like the auto-assign dialog, it leaves btnOk hidden.
     */
    private void showDownloadCountDialog(DataMap dataMap, List values, List labels, HashMap preferencesMap, View v) {
        View dialogView = WearCastsUtils.inflateView(context, R.layout.dialog_listview);
        ListView listView = dialogView.findViewById(R.id.lvSubscriptions);

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(this::onDownloadCountCancel);

        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);
        alertBuilder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.text_prompt)).setText(getString(R.string.download_count_dialog_prompt));
        dialogView.findViewById(R.id.text_prompt).setVisibility(View.VISIBLE);

        listView.setAdapter(new RadioOptionAdapter(
                context, String.valueOf(dataMap.getInt("download_count")), values, labels
        ));

        // If the current value sits at index 4, the list scrolls so row 3 is at the top, keeping
        // the marked row in view with one row above it.
        listView.setSelection(values.indexOf(String.valueOf(dataMap.getInt("download_count"))) - 1);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onDownloadCountSelected(listView, preferencesMap, dataMap, labels, values, parent, view, position, id));

        optionsDialog = alertBuilder.show();
    }

    /**
     * Dismisses whichever dialog optionsDialog currently holds.
     */
    private void onDownloadCountCancel(View v) {
        this.optionsDialog.dismiss();
    }

    /**
     * The clicked item is cast to String, so the adapter's items are the value strings. The value
     * is sent, written back into the DataMap, shown on the row, and then the dialog is closed.
     */
    private void onDownloadCountSelected(ListView listView, HashMap preferencesMap, DataMap dataMap, List labels, List values, AdapterView<?> parent, View view, int position, long id) {
        String selectedValue = (String) listView.getItemAtPosition(position);

        // The value goes into the shared map as a string, so the message also carries any keys set
        // earlier from this reply.
        preferencesMap.put("download_count", selectedValue);
        DownloadHelper.sendToPhone(context, preferencesMap);

        // Written back as an int so the next opening of this dialog marks and scrolls to the new
        // choice. "5" becomes 5, and String.valueOf gives back "5". The values must be integer
        // strings, or parseInt throws.
        dataMap.putInt("download_count", Integer.parseInt(selectedValue));

        ((TextView) findViewById(R.id.download_count))
                .setText((CharSequence) labels.get(values.indexOf(selectedValue)));

        this.optionsDialog.dismiss();
    }

    /**
     * Sort-order dialog. It marks and scrolls to the sort_order stored in the DataMap, which
     * starts as the reply's value.
     */
    private void showSortOrderDialog(DataMap dataMap, List values, List labels, HashMap preferencesMap, View v) {
        View dialogView = WearCastsUtils.inflateView(context, R.layout.dialog_listview);
        ListView listView = dialogView.findViewById(R.id.lvSubscriptions);

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(this::onSortOrderCancelClick);
        dialogView.findViewById(R.id.btnOk).setVisibility(View.VISIBLE);

        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);
        alertBuilder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.text_prompt)).setText(getString(R.string.display_episodes_sort_order));
        dialogView.findViewById(R.id.text_prompt).setVisibility(View.VISIBLE);

        listView.setAdapter(new RadioOptionAdapter(
                context, String.valueOf(dataMap.getInt("sort_order")), values, labels
        ));

        listView.setSelection(values.indexOf(String.valueOf(dataMap.getInt("sort_order"))) - 1);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onSortOrderSelected(listView, preferencesMap, dataMap, labels, values, parent, view, position, id));

        optionsDialog = alertBuilder.show();
    }

    private void showEpisodeLimitDialog(DataMap dataMap, List values, List labels, HashMap preferencesMap, View v) {
        View dialogView = WearCastsUtils.inflateView(context, R.layout.dialog_listview);
        ListView listView = dialogView.findViewById(R.id.lvSubscriptions);

        dialogView.findViewById(R.id.btnCancel).setOnClickListener(this::onEpisodeLimitCancelClick);
        dialogView.findViewById(R.id.btnOk).setVisibility(View.VISIBLE);

        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);
        alertBuilder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.text_prompt)).setText(getString(R.string.episode_limit_dialog_prompt));
        dialogView.findViewById(R.id.text_prompt).setVisibility(View.VISIBLE);

        listView.setAdapter(new RadioOptionAdapter(
                context, String.valueOf(dataMap.getInt("episode_limit")), values, labels
        ));

        listView.setSelection(values.indexOf(String.valueOf(dataMap.getInt("episode_limit"))) - 1);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onEpisodeLimitSelected(listView, preferencesMap, dataMap, labels, values, parent, view, position, id));

        optionsDialog = alertBuilder.show();
    }

    private void onPlaybackSpeedCancelClick(View v) {
        this.optionsDialog.dismiss();
    }

    private void onAutoAssignPlaylistCancelClick(View v) {
        this.optionsDialog.dismiss();
    }

    private void onAutoMarkPlayedCancelClick(View v) {
        this.optionsDialog.dismiss();
    }

    private void onSortOrderCancelClick(View v) {
        this.optionsDialog.dismiss();
    }

    private void onEpisodeLimitCancelClick(View v) {
        this.optionsDialog.dismiss();
    }

    /**
     * Sends episode_limit, then keeps the DataMap and the row text in step with the choice before
     * closing the dialog.
     */
    private void onEpisodeLimitSelected(ListView listView, HashMap preferencesMap, DataMap dataMap, List labels, List values, AdapterView<?> parent, View view, int position, long id) {
        String selectedValue = (String) listView.getItemAtPosition(position);

        preferencesMap.put("episode_limit", selectedValue);
        DownloadHelper.sendToPhone(context, preferencesMap);

        // Updating the DataMap keeps the next episode-limit dialog in step with the choice just
        // sent.
        dataMap.putInt("episode_limit", Integer.parseInt(selectedValue));

        ((TextView) findViewById(R.id.episode_limit)).setText(
                (CharSequence) labels.get(values.indexOf(selectedValue))
        );

        this.optionsDialog.dismiss();
    }

    /**
     * Sends sort_order, then keeps the DataMap and the row text in step before closing the dialog.
     */
    private void onSortOrderSelected(ListView listView, HashMap preferencesMap, DataMap dataMap, List labels, List values, AdapterView<?> parent, View view, int position, long id) {
        String selectedValue = (String) listView.getItemAtPosition(position);

        preferencesMap.put("sort_order", selectedValue);
        DownloadHelper.sendToPhone(context, preferencesMap);

        dataMap.putInt("sort_order", Integer.parseInt(selectedValue));

        ((TextView) findViewById(R.id.sort_order)).setText(
                (CharSequence) labels.get(values.indexOf(selectedValue))
        );

        this.optionsDialog.dismiss();
    }

    /**
     * Same steps as the other select handlers, except that the DataMap is updated with a string.
     */
    private void onPlaybackSpeedSelected(ListView listView, HashMap preferencesMap, DataMap dataMap, List labels, List values, AdapterView<?> parent, View view, int position, long id) {
        String selectedValue = (String) listView.getItemAtPosition(position);

        preferencesMap.put("playback_speed", selectedValue);
        DownloadHelper.sendToPhone(context, preferencesMap);

        // Playback speed is stored back as a string with putString(), with no parsing, to match how it is
        // read with getString().
        dataMap.putString("playback_speed", selectedValue);
        ((TextView) findViewById(R.id.playback_speed)).setText(
                (CharSequence) labels.get(values.indexOf(selectedValue))
        );

        this.optionsDialog.dismiss();
    }

    /**
     * Sends the chosen playlist's sort order. The Downloads entry sends category_downloads_id
     * instead.
     */
    private void onAutoAssignPlaylistSelected(ListView listView, HashMap preferencesMap, DataMap dataMap, List labels, List values, AdapterView<?> parent, View view, int position, long id) {
        String selectedValue = (String) listView.getItemAtPosition(position);

        preferencesMap.put("auto_assign_playlist", selectedValue);
        DownloadHelper.sendToPhone(context, preferencesMap);

        // Written back as an int to match the getInt reads in onDataChanged and in the auto-assign
        // dialog.
        dataMap.putInt("auto_assign_playlist", Integer.parseInt(selectedValue));
        ((TextView) findViewById(R.id.auto_assign_playlist)).setText(
                (CharSequence) labels.get(values.indexOf(selectedValue))
        );

        this.optionsDialog.dismiss();
    }

    /**
     * Sends auto_mark_played, then keeps the DataMap and the row text in step before closing the
     * dialog.
     */
    private void onAutoMarkPlayedSelected(ListView listView, HashMap preferencesMap, DataMap dataMap, List labels, List values, AdapterView<?> parent, View view, int position, long id) {
        String selectedValue = (String) listView.getItemAtPosition(position);

        preferencesMap.put("auto_mark_played", selectedValue);
        DownloadHelper.sendToPhone(context, preferencesMap);

        dataMap.putInt("auto_mark_played", Integer.parseInt(selectedValue));

        ((TextView) findViewById(R.id.auto_mark_played)).setText(
                (CharSequence) labels.get(values.indexOf(selectedValue))
        );

        this.optionsDialog.dismiss();
    }

    /**
     * Reads the saved preference rather than the checkbox, so callers must write the preference
     * first, as onAdvancedSettingsToggled does. Download count, auto-assign and auto download are
     * not in this set and stay visible.
     */
    void updateAdvancedSettingsVisibility() {
        int visibility = PrefsHelper.getBoolean2(context, "pref_podcast_show_advanced_settings") ?
                View.VISIBLE :
                View.GONE;

        findViewById(R.id.sort_order_label).setVisibility(visibility);
        findViewById(R.id.skip_time_container).setVisibility(visibility);
        findViewById(R.id.playback_speed_label).setVisibility(visibility);
        findViewById(R.id.episode_limit_label).setVisibility(visibility);
        findViewById(R.id.notification).setVisibility(visibility);
        findViewById(R.id.notification_summary).setVisibility(visibility);
        findViewById(R.id.podcast_refresh_thumb).setVisibility(visibility);
        findViewById(R.id.podcast_unsubscribe).setVisibility(visibility);
        findViewById(R.id.auto_mark_played_label).setVisibility(visibility);
    }

    /**
     * Predicate for removeIf in onCreate. Only a negative sort order counts as invalid, so zero
     * passes.
     */
    private static boolean isInvalidPlaylist(Category pCategory) {
        return pCategory.getSortOrder() < 0;
    }


    /**
     * Rebuilds a Feed from the title and URLs given in the extras, removes it through
     * SubscriptionStore, then sends a message flagged unsubscribe and no_refresh for podcastId.
     */
    private void onUnsubscribeConfirmed(DialogInterface dialog, int id) {
        ItemInfo itemInfo = new ItemInfo();

        Feed feed = new Feed();

        feed.setTitle(podcastTitle);
        feed.setFeedUrl(podcastUrl);
        feed.setImageUrl(podcastThumbUrl);

        itemInfo.setCallback(feed);

        SubscriptionStore.unsubscribe(context, itemInfo);
        HashMap preferencesMap = new HashMap(4);
        preferencesMap.put("_getsubscriptions", Boolean.TRUE);

        preferencesMap.put("podcastid", podcastId);
        preferencesMap.put("unsubscribe", Boolean.TRUE);
        preferencesMap.put("no_refresh", Boolean.TRUE);

        DownloadHelper.sendToPhone(context, preferencesMap);

        WearCastsUtils.showSnackbar(rootLayout, getString(R.string.subscription_removed));

        // Leaves 3500 ms for the snackbar to be read before the activity closes. Posting to the
        // main handler keeps finish on the UI thread.
        WearCastsUtils.getMainHandler().postDelayed(() -> this.finish(), 3500);
    }

    /**
     * Static because it only closes the dialog and touches no activity state.
     */
    private static void onUnsubscribeCancelled(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Free users may unsubscribe only while their subscription count is below
     * free_max_subscriptions. If that resource were 5, a count of 5 would fail 5 < 5 and show the
     * limit message instead of the dialog.
     */
    private void onUnsubscribeClick(View v) {
        if (WearCastsUtils.isPremium(context) ||
                SubscriptionStore.getSubscriptionCount(context) < resources.getInteger(R.integer.free_max_subscriptions)) {

            MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this);
            alertBuilder.setMessage(getString(R.string.unsubscribe_confirm));
            alertBuilder.setPositiveButton(getString(R.string.yes), (dialog, id) -> this.onUnsubscribeConfirmed(dialog, id));
            alertBuilder.setNegativeButton(getString(R.string.no), (dialog, id) -> onUnsubscribeCancelled(dialog, id));

            alertBuilder.show();
        } else {
            WearCastsUtils.showSnackbar(rootLayout, context.getString(R.string.free_limit_limit_message));
        }
    }

    /**
     * Saves the checkbox state, refreshes the rows, then sends the flag as a global setting. Its
     * key has no "pref_" prefix, and its value is read back from the just-written preference.
     */
    private void onAdvancedSettingsToggled(MaterialCheckBox chkAdvanced, View v) {
        PrefsHelper.putValue(context, "pref_podcast_show_advanced_settings", chkAdvanced.isChecked());
        updateAdvancedSettingsVisibility();

        // This map is not the per-reply preferencesMap, so the message carries only this flag.
        HashMap settingsMap = new HashMap(2);

        settingsMap.put("_settings_phone", Boolean.TRUE);
        settingsMap.put(
                "podcast_show_advanced_settings",
                PrefsHelper.getBoolean2(context, "pref_podcast_show_advanced_settings")
        );

        DownloadHelper.sendToPhone(context, settingsMap);
    }

    /**
     * Sends a refresh request for podcastId and at once deletes this podcast's downloaded file,
     * without waiting for a reply. The result arrives later in onDataChanged as
     * _refresh_thumb_complete.
     */
    private void onRefreshClick(View v) {
        WearCastsUtils.showSnackbar(rootLayout, getString(R.string.refreshing_thumbnail), 2000);

        HashMap requestMap = new HashMap(2);
        requestMap.put("_refresh_thumb", Boolean.TRUE);
        requestMap.put("podcastid", podcastId);
        DownloadHelper.sendToPhone(context, requestMap);

        DownloadHelper.deleteDownloadedFile(context, podcastId);
    }

    /**
     * On Done, an empty name or one longer than max_feed_length_from_phone only shows an error. A
     * valid name is sent in its own map with save set.
     */
    private boolean onPodcastNameEditorAction(TextInputEditText textBox, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            String podcastName = textBox.getText().toString();

            if (TextUtils.isEmpty(podcastName)) {
                WearCastsUtils.showSnackbar(rootLayout, getString(R.string.err_empty_podcast_name));
            } else if (podcastName.length() > resources.getInteger(R.integer.max_feed_length_from_phone)) {
                WearCastsUtils.showSnackbar(rootLayout, getString(
                        R.string.err_exceeding_podcast_name_length, resources.getInteger(R.integer.max_feed_length_from_phone)
                ));
            } else {
                HashMap preferencesMap = new HashMap(4);
                preferencesMap.put("_phone_podcast_settings", Boolean.TRUE);
                preferencesMap.put("podcast_name", podcastName);
                preferencesMap.put("save", Boolean.TRUE);
                preferencesMap.put("podcastid", podcastId);

                DownloadHelper.sendToPhone(context, preferencesMap);
                WearCastsUtils.showSnackbar(rootLayout, getString(R.string.podcast_name_saved), 2000);
                WearCastsUtils.hideKeyboard(this);

                // The new title uses single quotes and a fixed length of 25, not the
                // podcast_title_max_length resource used in onCreate.
                setTitle("'" + TextHelper.truncate(podcastName, 25) + "' Settings");
                textBox.setText(podcastName);
                textBox.clearFocus();
            }
        }

        // Returning false in every case lets the keyboard's own Done handling run as well.
        return false;
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // A non-empty getNodes() sends a new settings request and restarts the timer. An empty one shows
        // the same no-devices state as the timer's onFinish.
        if (!capabilityInfo.getNodes().isEmpty()) {
            loadPodcastSettings();
        } else {
            emptyView.setText(getString(R.string.no_wearos_devices));
            emptyView.setVisibility(View.VISIBLE);
            progressIndicator.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);

            WearCastsUtils.vibrate(context);
        }
    }

    /**
     * Shows only the progress bar, then asks for this podcast's settings. The form returns when
     * onDataChanged() gets the reply.
     */
    void loadPodcastSettings() {
        // Only the progress bar shows while a request is pending. Both the form and the empty
        // message are hidden.
        progressIndicator.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);

        HashMap requestMap = new HashMap(2);
        // Carries no save flag, which is what separates this read request from the save messages.
        requestMap.put("_phone_podcast_settings", Boolean.TRUE);
        requestMap.put("podcastid", podcastId);

        DownloadHelper.sendToPhone(context, requestMap);

        // The timer only starts here. If no reply reaches onDataChanged() within dialog_timeout, onFinish
        // swaps the form for the no-devices message.
        if (timeoutTimer != null) timeoutTimer.start();
    }


    @Override
    public void onPause() {
        super.onPause();

        if (timeoutTimer != null)
            timeoutTimer.cancel();

        // These undo the two addListener registrations made in onResume. Keep both pairs in step when
        // adding or removing one.
        Wearable.getDataClient(context).removeListener(this);
        // Removing the listeners stops onDataChanged and onCapabilityChanged from touching views
        // while the activity is paused.
        Wearable.getCapabilityClient(context).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added on every resume, so replies are received only while the activity is in the
        // foreground.
        Wearable.getDataClient(context).addListener(this);
        Wearable.getCapabilityClient(context).addListener(this, Uri.parse("wear://"), 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this activity and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Public entry points to the private dialog builders. Episode limit and auto-mark-played have
     * none, because their rows use lambdas in onDataChanged().
     */
    public static void openDownloadCountDialog(PodcastPreferencesActivity activity, DataMap dataMap, List episodeDownloadValues, List episodeDownloadLabels, HashMap preferencesMap, View v) {
        // The handlers write their choice back into the dataMap given here. Passing the DataMap
        // from onDataChanged keeps later dialogs showing the latest value.
        activity.showDownloadCountDialog(dataMap, episodeDownloadValues, episodeDownloadLabels, preferencesMap, v);
    }

    public static void openSortOrderDialog(PodcastPreferencesActivity activity, DataMap dataMap, List sortOrderValues, List sortOrderLabels, HashMap preferencesMap, View v) {
        // Delegates to the private sort-order builder. The lists should be the parallel value and
        // label lists from onDataChanged.
        activity.showSortOrderDialog(dataMap, sortOrderValues, sortOrderLabels, preferencesMap, v);
    }

    public static void openPlaybackSpeedDialog(PodcastPreferencesActivity activity, DataMap dataMap, List playbackSpeedValues, List playbackSpeedLabels, HashMap preferencesMap, View v) {
        // Delegates to the private playback speed builder, whose values are strings matched
        // against the DataMap's playback_speed string.
        activity.showPlaybackSpeedDialog(dataMap, playbackSpeedValues, playbackSpeedLabels, preferencesMap, v);
    }

    public static void openAutoAssignPlaylistDialog(PodcastPreferencesActivity activity, DataMap dataMap, List playlistValues, List playlistLabels, HashMap preferencesMap, View v) {
        // The lists are expected in the order built in onDataChanged, with the Downloads entry at
        // index 0.
        activity.showAutoAssignPlaylistDialog(dataMap, playlistValues, playlistLabels, preferencesMap, v);
    }
}
