/*
 * Keyword settings screen on the watch: an activity hosts a preference fragment that edits the
 * keyword list, the target playlist and the external-keyword and auto-download switches, then
 * pushes them to the phone. When online, the fragment runs a background check and, if it succeeds,
 * asks the phone for playlists. The reply arrives through the Wearable data layer in
 * onDataChanged, which refills the shared playlists list that the playlist summary and the picker
 * dialog both read. Preference edits and onPause both resend the keyword settings through
 * DownloadHelper. Leaving by back or up is refused while keywords are enabled but the keyword list
 * or playlist is incomplete.
 */
package com.eldetor.wearcasts.Settings;

import app.download.DownloadHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;
import app.task.BackgroundTask;
import app.ui.adapters.ChoiceListAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.PrefsHelper;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.dialog.AlertBuilder;

public final class SettingsKeywordsActivity extends base.BaseActivity {

    /**
     * The activity itself, kept in a field so the anonymous back callback can reach it, since
     * inside that callback this means the callback, not the activity.
     */
    final Context context = this;

    /**
     * The fragment implements both listeners itself, so the same instance is added to the shared
     * preferences and the Wearable DataClient in onResume and removed in onPause.
     */
    public static class KeywordsPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, DataClient.OnDataChangedListener {

        /**
         * Set in onCreatePreferences and used by every later callback, so those callbacks rely on
         * preference creation having run first.
         */
        Activity activity;
        Resources resources;
        /**
         * Categories received from the phone plus one virtual external-keywords entry. Each
         * category's sort order serves as the playlist id stored in pref_keywords_playlist_id. The
         * list is final and refilled in place, so the summary and the picker read the latest reply
         * without a new reference.
         */
        final List<Category> playlists = new ArrayList<>();
        ChoiceListAdapter playlistAdapter;
        /**
         * Held so the cancel buttons, item clicks and createPlaylist can dismiss the dialog that
         * opened them; each is null until its dialog is first shown.
         */
        androidx.appcompat.app.AlertDialog playlistDialog = null;
        androidx.appcompat.app.AlertDialog keywordDialog = null;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings_keywords);

            activity = getActivity();
            resources = activity.getResources();

            // Without a network the enable, watchlist and external switches are disabled, and the
            // keyword summary, the auto_start handling and the playlist request are all skipped.
            if (!app.media.util.HttpUtils.isNetworkAvailable(activity)) {
                findPreference("pref_keywords_enable").setEnabled(false);
                findPreference("pref_keywords_enable").setSummary(activity.getString(R.string.offline));

                findPreference("pref_keywords_watchlist").setEnabled(false);

                findPreference("pref_keywords_external").setEnabled(false);
                findPreference("pref_keywords_external").setSummary(activity.getString(R.string.offline));
            } else {
                // setup keywords list
                var keywordsPreference = (EditTextPreference)findPreference("pref_keywords");

                String keywords;
                // A missing or empty value shows the placeholder text instead of a blank summary;
                // a stored value is trimmed, e.g. " news, tech " is shown as "news, tech".
                if (keywordsPreference == null || TextUtils.isEmpty(keywordsPreference.getText()))
                    keywords = activity.getString(R.string.pref_keywords_none_text);
                else
                    keywords = keywordsPreference.getText().trim();

                keywordsPreference.setSummary(keywords);

                // An auto_start intent turns keywords on directly. The preference listener is only
                // registered later, in onResume, so it won't react to this setChecked, and the
                // external sync is scheduled here instead when that switch is on.
                if (Objects.equals(activity.getIntent().getAction(), "auto_start")) {
                    var enablePreference = (SwitchPreferenceCompat)findPreference("pref_keywords_enable");
                    enablePreference.setChecked(true);

                    var externalKeywordsPreference = (SwitchPreferenceCompat)findPreference("pref_keywords_external");
                    if (externalKeywordsPreference.isChecked())
                        DownloadHelper.scheduleExternalKeywordsSync(activity);
                }
                else if (!TextUtils.isEmpty(keywords))
                    keywordsPreference.setSummary(keywords);

                // The check runs off the main thread and hands a Boolean to onSyncResult; only
                // success leads to a playlist request.
                WearCastsUtils.runAsync(new BackgroundTask(activity), this::onSyncResult);
            }

            // Until onDataChanged has filled the playlists list, the picker opened here shows no
            // entries.
            findPreference("pref_keywords_playlist_id").setOnPreferenceClickListener(clicked -> showPlaylistPicker(clicked));

            var keywordsPreferenceFinal = (EditTextPreference)findPreference("pref_keywords");
            // Validates the entry itself instead of letting the framework store the raw value.
            // Non-empty text is split on commas and rejected with a snackbar above 20 pieces. For
            // example, "a,b,c" gives 3 and is saved, while 21 comma-separated words keep the old
            // value. Java's split drops trailing empty pieces, so "a,b," counts as 2. Clearing the
            // text stores null and shows the placeholder.
            keywordsPreferenceFinal.setOnPreferenceChangeListener((preference, newValue) -> {
                String text = (String) newValue;
                if (!TextUtils.isEmpty(text)) {
                    // check number of keywords, limit to 20
                    var keywords = text.split(",");
                    if (keywords.length > 20) {
                        WearCastsUtils.showSnackbar(getListView(), activity.getString(R.string.keywords_limit));
                    } else {
                        keywordsPreferenceFinal.setText(text);
                        keywordsPreferenceFinal.setSummary(text);
                    }
                } else {
                    keywordsPreferenceFinal.setText(null);
                    keywordsPreferenceFinal.setSummary(activity.getString(R.string.pref_keywords_none_text));
                }
                // The value is written here through setText only when it passes the limit, so that call
                // is the only place the new keywords are set.
                return false;
            });
        }

        /**
         * Callback of the background task started in onCreatePreferences: false shows a snackbar
         * asking to check the device; true asks the phone for its playlists, whose answer comes
         * back through onDataChanged.
         */
        private void onSyncResult(final Boolean result) {
            if (!result)
                WearCastsUtils.showSnackbar(getListView(), activity.getString(R.string.check_device));
            else {
                // send request to get playlists from phone
                DownloadHelper.requestPlaylists(activity);
            }
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            for (DataEvent event : dataEvents) {
                var dataItem = event.getDataItem();
                // Only items whose path contains /watch and whose map has _sendplaylists are
                // treated as a playlist reply; every other data event is ignored.
                if (dataItem.getUri().getPath().contains("/watch")) {
                    var map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                    if (map.containsKey("_sendplaylists")) {
                        // Cleared before refilling, so repeated replies, such as the one requested
                        // after creating a playlist, don't duplicate entries.
                        playlists.clear();
                        playlists.addAll(DownloadHelper.readPlaylistsFiltered(map, false));

                        // add virtual playlist for external keyword playlists
                        Category extCategory = new Category();
                        // The virtual entry takes the external-keywords sort order as its id, so
                        // choosing it in the picker stores that value and triggers the one-time
                        // auto-download notice in onPlaylistItemClick.
                        extCategory.setSortOrder(resources.getInteger(R.integer.external_keywords_sort_order));
                        extCategory.setName(activity.getString(R.string.pref_external_keywords_playlist_text));
                        playlists.add(extCategory);

                        // Now that names are known, the summary is refreshed from the stored id,
                        // which defaults to the all-playlists sort order when unset.
                        updatePlaylistSummary(PrefsHelper.getIntWithDefault(activity, "pref_keywords_playlist_id", resources.getInteger(R.integer.all_playlists_sort_order)));

                        // The keywords field is enabled once a playlist reply has been processed.
                        findPreference("pref_keywords").setEnabled(true);
                    }
                }
            }
        }

        @Override
        public void onPause() {
            // On every pause the current keyword settings go to the phone before both listeners
            // are detached. After that, data events and preference changes no longer reach this
            // fragment until it resumes.
            super.onPause();

            // send updates to phone
            DownloadHelper.sendKeywordSettings(activity);

            Wearable.getDataClient(activity).removeListener(this);
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Added here to pair with the removal in onPause, so each resume/pause cycle adds and
            // removes each listener once.
            Wearable.getDataClient(activity).addListener(this);
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // A null or empty key skips all per-key handling but still reaches the send at the end
            // of the method.
            if (!TextUtils.isEmpty(key)) {
                // reschedule the external keywords sync if user toggles the external keywords preference
                if (key.equals("pref_keywords_external") && getActivity() != null) {

                    // The external-keywords notice is shown only the first time the switch is
                    // toggled, in either direction; the stored flag suppresses it afterwards.
                    if (!PrefsHelper.getBoolean2(activity, "external_keywords_alert_shown")) {
                        var builder = new AlertBuilder(activity);
                        builder.setMessage(activity.getString(R.string.pref_keywords_external_notice))
                                .setPositiveButton(activity.getString(R.string.ok), (d, w) -> d.dismiss()).show();

                        PrefsHelper.putValue(activity, "external_keywords_alert_shown", true);
                    }

                    // External-keyword work is cancelled before any rescheduling, so turning the
                    // switch off stops the sync and turning it on schedules afresh.
                    DownloadHelper.cancelWorkByTag(getActivity().getApplicationContext(), "external_keywords");

                    var externalKeywordsPreference = (SwitchPreferenceCompat)findPreference("pref_keywords_external");
                    if (externalKeywordsPreference.isChecked())
                        DownloadHelper.scheduleExternalKeywordsSync(activity);
                }

                if (key.equals("pref_keywords_auto_download")) {
                    var downloadsPreference = (SwitchPreferenceCompat)findPreference("pref_keywords_auto_download");
                    // The auto-download notice appears only when the switch is turned on, and only
                    // once. Its flag is separate from the one used for the external-keywords
                    // playlist in onPlaylistItemClick.
                    if (downloadsPreference.isChecked() && !PrefsHelper.getBoolean2(activity, "external_keywords_auto_download2")) {
                        var builder = new AlertBuilder(activity);
                        builder.setMessage(activity.getString(R.string.pref_keywords_auto_downloads_notice))
                                .setPositiveButton(activity.getString(R.string.ok), (d, w) -> d.dismiss()).show();

                        PrefsHelper.putValue(activity, "external_keywords_auto_download2", true);
                    }
                }

                // cancel or reschedule the external keywords sync if user toggles the enable keywords preference
                if (key.equals("pref_keywords_enable")) {
                    var enablePreference = (SwitchPreferenceCompat)findPreference("pref_keywords_enable");
                    // Disabling keywords cancels the external sync. Enabling reschedules it only
                    // if the external switch is also on, the same rule the auto_start path
                    // applies.
                    if (!enablePreference.isChecked())
                        DownloadHelper.cancelWorkByTag(getActivity().getApplicationContext(), "external_keywords");
                    else {
                        var externalKeywordsPreference = (SwitchPreferenceCompat)findPreference("pref_keywords_external");
                        if (externalKeywordsPreference.isChecked())
                            DownloadHelper.scheduleExternalKeywordsSync(activity);
                    }
                }
            }

            // always send when values changed
            DownloadHelper.sendKeywordSettings(activity);
        }

        /**
         * Shows the name of the first category whose sort order equals the id. If none matches,
         * for example before any playlist reply has arrived, the default playlist text is shown.
         */
        void updatePlaylistSummary(final int playlistID) {
            for (Category category : playlists) {
                if (category.getSortOrder() == playlistID) {
                    findPreference("pref_keywords_playlist_id").setSummary(category.getName());
                    return;
                }
            }

            findPreference("pref_keywords_playlist_id").setSummary(getString(R.string.pref_keywords_playlist_default));
        }

        /**
         * Builds the picker afresh on each click, with the add button visible. A new adapter gets
         * the current playlists list and the stored playlist id, which defaults to the
         * all-playlists sort order. Returning false reports the click as not handled to the
         * preference framework.
         */
        private boolean showPlaylistPicker(final Preference preference) {
            var inflater = WearCastsUtils.inflateView(activity, R.layout.choice_list_dialog);
            inflater.findViewById(R.id.add_playlist_button).setVisibility(View.VISIBLE);
            // The picker's content view is passed along so createPlaylist and resetPlaylistAdapter
            // can show and hide the progress indicator inside it.
            inflater.findViewById(R.id.add_playlist_button).setOnClickListener(clicked -> showAddKeywordDialog(inflater, clicked));

            var builder = new AlertBuilder(activity);
            builder.setView(inflater);

            var listView = (ListView)inflater.findViewById(R.id.list_view);
            var cancelButton = inflater.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(clicked -> dismissPlaylistDialog(clicked));

            playlistAdapter = new ChoiceListAdapter(
                    activity,
                    playlists,
                    0,
                    PrefsHelper.getIntWithDefault(activity, "pref_keywords_playlist_id", activity.getResources().getInteger(R.integer.all_playlists_sort_order))
            );

            listView.setAdapter(playlistAdapter);
            listView.setOnItemClickListener((parent, clicked, position, id) ->
                    onPlaylistItemClick(listView, parent, clicked, position, id));

            playlistDialog = builder.show();
            return false;
        }

        /**
         * Choosing an entry with the all-playlists sort order saves nothing and keeps the dialog
         * open; the back and up handlers reject that value too. Any other entry is stored by sort
         * order and the dialog closes. For example, a category with sort order 5 stores 5 in
         * pref_keywords_playlist_id.
         */
        private void onPlaylistItemClick(ListView listView, AdapterView<?> adapterView, View clicked, int position, long id) {
            var category = (Category) listView.getItemAtPosition(position);
            if (category.getSortOrder() != resources.getInteger(R.integer.all_playlists_sort_order)) {
                PrefsHelper.putValue(activity, "pref_keywords_playlist_id", category.getSortOrder());
                updatePlaylistSummary(category.getSortOrder());

                // Show an auto-download message prompt
                if (category.getSortOrder() == resources.getInteger(R.integer.external_keywords_sort_order)
                    && !PrefsHelper.getBoolean2(activity, "external_keywords_auto_download")) {
                    var extBuilder = new AlertBuilder(activity);
                    extBuilder.setMessage(activity.getString(R.string.external_keywords_auto_download_notice))
                            .setPositiveButton(activity.getString(R.string.ok), (d, w) -> d.dismiss()).show();

                    PrefsHelper.putValue(activity, "external_keywords_auto_download", true);
                }

                playlistDialog.dismiss();
            }
        }

        /**
         * Opens a second dialog above the picker to name a new playlist. Typing is capped at
         * max_keyword_length characters by a length filter. Both the done key and the OK button
         * pass the trimmed text to createPlaylist. inflater is the picker's content view, not this
         * dialog's.
         */
        private void showAddKeywordDialog(View inflater, View clicked) {
            var dialogInflater = WearCastsUtils.inflateView(activity, R.layout.layout_dialog_input);

            TextInputLayout textInputLayout = dialogInflater.findViewById(R.id.dialog_input_layout);
            textInputLayout.setHint(activity.getString(R.string.new_playlist_alert_title));

            var cancelButton = dialogInflater.findViewById(R.id.dialog_cancel_button);
            cancelButton.setOnClickListener(cancledClicked -> dismissKeywordDialog(cancledClicked));

            var builder = new AlertBuilder(activity);
            builder.setView(dialogInflater);

            var editText = (TextInputEditText)dialogInflater.findViewById(R.id.dialog_input);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(resources.getInteger(R.integer.max_keyword_length))});

            WearCastsUtils.focusAndShowKeyboard(activity, editText);

            var okButton = dialogInflater.findViewById(R.id.ok_button);
            okButton.setOnClickListener(okClicked -> onKeywordSubmitted(editText, inflater, okClicked));

            editText.setOnEditorActionListener((v, actionId, event) -> onKeywordEditorAction(editText, inflater, v, actionId, event));

            keywordDialog = builder.show();
        }

        /**
         * Returns true only for the done action, so other editor actions keep their default
         * handling.
         */
        private boolean onKeywordEditorAction(TextInputEditText editText, View inflater, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                createPlaylist(editText.getText().toString().trim(), inflater);
                return true;
            }
            return false;
        }

        private void onKeywordSubmitted(TextInputEditText editText, View inflater, View clicked) {
            createPlaylist(editText.getText().toString().trim(), inflater);
        }

        private void dismissKeywordDialog(View clicked) {
            keywordDialog.dismiss();
        }

        private void dismissPlaylistDialog(View clicked) {
            playlistDialog.dismiss();
        }

        /**
         * An empty name is rejected with a toast, and a name longer than max_keyword_length with a
         * toast naming that limit. Otherwise an add-playlist request goes to the phone, the
         * keyboard and name dialog close, and the picker shows progress while a delayed refresh
         * runs.
         */
        void createPlaylist(final String playlistName, final View contentView) {
            if (TextUtils.isEmpty(playlistName))
                WearCastsUtils.showToast(activity, activity.getString(R.string.playlist_no_name));
            else if (playlistName.length() > resources.getInteger(R.integer.max_keyword_length))
                WearCastsUtils.showToast(activity, activity.getString(R.string.playlist_name_max, resources.getInteger(R.integer.max_keyword_length)));
            else {
                // send to phone to add playlist
                var data = new HashMap<String, Object>(4);
                data.put("_addnewplaylist", true);
                data.put("name", playlistName);
                data.put("refresh_vp", true);
                data.put("silent", true);

                DownloadHelper.sendToPhone(activity, data);
                WearCastsUtils.hideKeyboard(activity);

                contentView.findViewById(R.id.progress).setVisibility(View.VISIBLE);

                // Nothing confirms that the phone created the playlist, so the list is requested
                // again after 1000 ms; this delay is the only thing ordering the two steps.
                WearCastsUtils.getMainHandler().postDelayed(() -> finishPlaylistCreation(contentView), 1000);

                // dismiss dialog
                keywordDialog.dismiss();
            }
        }

        private void finishPlaylistCreation(View contentView) {
            // Asks the phone for the updated list, then waits another 2000 ms for onDataChanged to
            // refill it. The progress indicator therefore stays visible for about 3000 ms after
            // OK.
            DownloadHelper.requestPlaylists(activity);

            // reset adapter
            WearCastsUtils.getMainHandler().postDelayed(() -> resetPlaylistAdapter(contentView), 2000);
        }

        private void resetPlaylistAdapter(View contentView) {
            // Points the adapter at the playlists list, redraws it and hides the progress
            // indicator. If no reply arrived within the delays, the picker shows whatever the list
            // holds at that moment.
            playlistAdapter.items.clear();
            playlistAdapter.items = playlists;
            playlistAdapter.notifyDataSetChanged();

            contentView.findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate. Then the toolbar, top insets, bottom
        // padding and status-bar spacer all get the header color or insets before the fragment is
        // placed in settings_container.
        androidx.activity.EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_prefs_fragment);

        var toolbar = (MaterialToolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.pref_keywords_text));

        var color = ThemeColors.getHeaderColor(this);
        DownloadHelper.applyToolbarTheme(this, toolbar, getWindow(), color);
        DownloadHelper.applyTopInsets(toolbar);
        DownloadHelper.applyBottomPaddingListener(findViewById(R.id.settings_container));
        findViewById(R.id.status_bar_spacer).setBackgroundColor(color);

        // load settings fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_container, new KeywordsPreferenceFragment())
                .commit();

        // Back is always intercepted. With keywords enabled, leaving needs a stored keywords value
        // and a playlist id other than the all-playlists sort order; failing either gives a toast
        // and a vibration and keeps the screen open. With keywords disabled, the activity
        // finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (PrefsHelper.getBoolean2(context, "pref_keywords_enable")) {
                    // must have a keywords value set
                    if (!PrefsHelper.hasPreference(context, "pref_keywords")) {
                        WearCastsUtils.showToast(context, getString(R.string.pref_empty_value));
                        WearCastsUtils.vibrate(context);
                    }
                    else {
                        // must have a valid playlist setting
                        if (PrefsHelper.getIntWithDefault(context, "pref_keywords_playlist_id", context.getResources().getInteger(R.integer.all_playlists_sort_order))
                                == context.getResources().getInteger(R.integer.all_playlists_sort_order))
                        {
                            WearCastsUtils.showToast(context, getString(R.string.pref_keywords_error));
                            WearCastsUtils.vibrate(context);
                        }
                        else
                            finish();
                    }
                }
                else
                    finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up applies the same exit rules as the back callback and reports the item as handled even
        // when leaving is refused.
        if (item.getItemId() == android.R.id.home) {
            if (PrefsHelper.getBoolean2(context, "pref_keywords_enable")) {
                // must have a keywords value set
                if (!PrefsHelper.hasPreference(context, "pref_keywords")) {
                    WearCastsUtils.showToast(context, getString(R.string.pref_empty_value));
                    WearCastsUtils.vibrate(context);
                }
                else {
                    // must have a valid playlist setting
                    if (PrefsHelper.getIntWithDefault(context, "pref_keywords_playlist_id", context.getResources().getInteger(R.integer.all_playlists_sort_order))
                            == context.getResources().getInteger(R.integer.all_playlists_sort_order))
                    {
                        WearCastsUtils.showToast(context, getString(R.string.pref_keywords_error));
                        WearCastsUtils.vibrate(context);
                    }
                    else
                        finish();
                }
            }
            else
                finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
