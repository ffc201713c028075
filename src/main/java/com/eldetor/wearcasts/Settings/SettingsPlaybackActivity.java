/*
 * Shows the playback settings screen and keeps each row in step with the stored preferences.
 * onCreate locks rows by premium tier and by the watch's hardware button count, gives each row a
 * handler, and sets up the default-volume seek bar and a scroll listener. onResume rereads the
 * preferences to fill summaries and switch states, then calls updateVisibilities, which shows or
 * hides rows that depend on other settings. Toggle handlers flip a boolean preference, set the
 * switch to match and call AppUtils.notifySettingsChanged. Open handlers start
 * SettingsListActivity or SettingsSecondsActivity with a Bundle naming the preference key and its
 * default, and for lists the parallel value and text arrays.
 */
package com.eldetor.wearcasts.Settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaTileService;

import base.BaseActivity;

import androidx.wear.input.WearableButtons;

import androidx.wear.tiles.TileService;

import o8.AppActions;

import q8.Prefs;

import utils.ColorUtils;
import utils.AppUtils;

public class SettingsPlaybackActivity extends BaseActivity {
    /**
     * Refers to this activity itself. Every Prefs, AppUtils and AppActions call in the class
     * passes it as the context.
     */
    private final Context context = SettingsPlaybackActivity.this;
    /**
     * Plays the sample sound after the volume seek bar is released. A new player is created on
     * each release and freed before the next sample or in onPause.
     */
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Its range runs from 0 to the music stream's maximum volume, so its progress can go straight
     * to AudioManager.setStreamVolume without scaling.
     */
    private SeekBar volumeSeekBar;
    /**
     * Cached in onCreate and read by onResume, updateVisibilities and the open handlers for
     * arrays, integers and strings, so none of them may run before onCreate.
     */
    private Resources resources;

    /**
     * Kept as fields because onResume later fills them with the chosen secondary button actions
     * and makes them visible.
     */
    private TextView singleButtonSummary;
    private TextView doubleButtonSummary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_playback);

        resources = getResources();

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        volumeSeekBar = findViewById(R.id.settings_playback_default_volume);
        // Matches the seek bar's range to the device's music stream levels. With a maximum of 15,
        // progress runs from 0 to 15.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgressTintList(ColorStateList.valueOf(ColorUtils.getColor(context, R.color.wc_accent)));

        TextView singleButtonLabel = findViewById(R.id.settings_playback_secondary_button_single_label);
        TextView doubleButtonLabel = findViewById(R.id.settings_playback_secondary_button_double_label);
        singleButtonSummary = findViewById(R.id.settings_playback_secondary_button_single_summary);
        doubleButtonSummary = findViewById(R.id.settings_playback_secondary_button_double_summary);

        // Shared grey used for the labels of every row locked below.
        int disabledColor = ColorUtils.getColor(context, R.color.preference_disabled);

        // Without premium, each premium row is disabled, its label greyed and its summary replaced
        // with the locked message. A disabled layout does not perform clicks on touch, so the
        // listeners attached further down for these rows do not fire.
        if (!AppUtils.isPremium(context)) {
            ((TextView)findViewById(R.id.settings_playback_skip_continuous_skip_summary)).setText(context.getString(R.string.premium_locked));
            findViewById(R.id.settings_playback_skip_continuous_skip_layout).setEnabled(false);

            ((SwitchCompat)findViewById(R.id.settings_playback_skip_continuous_skip)).setTextColor(disabledColor);
            ((TextView)findViewById(R.id.settings_playback_skip_continuous_skip_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);

            findViewById(R.id.settings_playback_save_volume_level_layout).setEnabled(false);
            ((SwitchCompat)findViewById(R.id.settings_playback_save_volume_level)).setTextColor(disabledColor);
            ((TextView)findViewById(R.id.settings_playback_save_volume_level_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
            ((TextView)findViewById(R.id.settings_playback_save_volume_level_summary)).setText(context.getString(R.string.premium_locked));
            // The default volume row, the reminder seconds row and the rotary sensitivity row are
            // hidden outright rather than disabled.
            findViewById(R.id.settings_playback_default_volume_layout).setVisibility(View.GONE);

            ((TextView)findViewById(R.id.settings_playback_rotary_input)).setTextColor(disabledColor);
            ((TextView)findViewById(R.id.settings_playback_rotary_input_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
            ((TextView)findViewById(R.id.settings_playback_rotary_input_summary)).setText(context.getString(R.string.premium_locked));

            ((TextView)findViewById(R.id.settings_playback_reminder_time)).setTextColor(disabledColor);
            findViewById(R.id.settings_playback_reminder_time_layout).setEnabled(false);
            ((TextView)findViewById(R.id.settings_playback_reminder_time_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
            ((TextView)findViewById(R.id.settings_playback_reminder_time_summary)).setText(context.getString(R.string.premium_locked));
            findViewById(R.id.settings_playback_reminder_time_seconds_layout).setVisibility(View.GONE);
            findViewById(R.id.settings_playback_rotary_input_layout).setEnabled(false);
            findViewById(R.id.settings_playback_rotary_input_sensitivity_layout).setVisibility(View.GONE);

            // Both secondary button rows stay visible but locked, with their summaries showing the
            // locked text.
            singleButtonSummary.setText(context.getString(R.string.premium_locked));
            singleButtonSummary.setTextAppearance(R.style.PreferenceSummaryDisabled);
            singleButtonLabel.setTextColor(disabledColor);
            findViewById(R.id.settings_playback_secondary_button_single_layout).setEnabled(false);

            findViewById(R.id.settings_playback_secondary_button_double_layout).setEnabled(false);
            doubleButtonLabel.setTextColor(disabledColor);
            doubleButtonSummary.setText(context.getString(R.string.premium_locked));
            doubleButtonSummary.setTextAppearance(R.style.PreferenceSummaryDisabled);

        }
        else {
            // For premium users the secondary button summaries start hidden. onResume shows each
            // one only once a value for it has been stored.
            singleButtonSummary.setVisibility(View.GONE);
            doubleButtonSummary.setVisibility(View.GONE);
        }

        // Alternative controls, skip lengths and playback speed are open to either premium tier,
        // so they are locked only when the user has neither.
        if (!AppUtils.isPremium(context) && !AppUtils.isPremiumSelect(context)) {
            ((TextView)findViewById(R.id.settings_playback_alt_controls_summary)).setText(context.getString(R.string.premium_select_locked));
            findViewById(R.id.settings_playback_alt_controls_layout).setEnabled(false);
            ((SwitchCompat)findViewById(R.id.settings_playback_alt_controls)).setTextColor(disabledColor);
            ((TextView)findViewById(R.id.settings_playback_alt_controls_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);

            ((TextView)findViewById(R.id.settings_playback_skip_back_summary)).setText(context.getString(R.string.premium_select_locked));
            findViewById(R.id.settings_playback_skip_back_layout).setEnabled(false);
            ((TextView)findViewById(R.id.settings_playback_skip_back_label)).setTextColor(disabledColor);
            ((TextView)findViewById(R.id.settings_playback_skip_back_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);

            ((TextView)findViewById(R.id.settings_playback_skip_forward_summary)).setText(context.getString(R.string.premium_select_locked));
            findViewById(R.id.settings_playback_skip_forward_layout).setEnabled(false);
            ((TextView)findViewById(R.id.settings_playback_skip_forward_label)).setTextColor(disabledColor);
            ((TextView)findViewById(R.id.settings_playback_skip_forward_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);

            ((TextView)findViewById(R.id.settings_playback_playback_speed_summary)).setText(context.getString(R.string.premium_select_locked));
            ((TextView)findViewById(R.id.settings_playback_playback_speed_label)).setTextColor(disabledColor);
            ((TextView)findViewById(R.id.settings_playback_playback_speed_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
            findViewById(R.id.settings_playback_playback_speed_layout).setEnabled(false);

        }
        else {
            // These five rows get click listeners only when at least one tier is active. Otherwise
            // tapping them does nothing.
            findViewById(R.id.settings_playback_playback_speed_layout).setOnClickListener(this::openPlaybackSpeed);
            findViewById(R.id.settings_playback_skip_back_layout).setOnClickListener(this::openSkipBack);
            findViewById(R.id.settings_playback_reminder_time_layout).setOnClickListener(this::openReminderTime);
            findViewById(R.id.settings_playback_reminder_time_seconds_layout).setOnClickListener(this::openReminderTimeSeconds);
            findViewById(R.id.settings_playback_skip_forward_layout).setOnClickListener(this::openSkipForward);
        }
        // The remaining rows always get listeners. For the rows disabled above, the disabled state
        // keeps the listener from running on touch.
        findViewById(R.id.settings_playback_secondary_button_single_layout).setOnClickListener(this::openSecondaryButton);
        findViewById(R.id.settings_playback_secondary_button_double_layout).setOnClickListener(this::openSecondaryButtonDouble);

        findViewById(R.id.settings_playback_rotary_input_layout).setOnClickListener(this::openRotaryInputSettings);
        findViewById(R.id.settings_playback_rotary_input_sensitivity_layout).setOnClickListener(this::openRotaryInputSensitivity);
        findViewById(R.id.settings_playback_alt_controls_layout).setOnClickListener(this::toggleAltControls);
        findViewById(R.id.settings_playback_auto_start_layout).setOnClickListener(this::toggleAutoStart);
        findViewById(R.id.settings_playback_skip_continuous_skip_layout).setOnClickListener(this::toggleContinuousSkip);
        findViewById(R.id.settings_playback_auto_restart_layout).setOnClickListener(this::toggleAutoRestart);
        findViewById(R.id.settings_playback_auto_restart_audio_cues_layout).setOnClickListener(this::toggleAutoRestartAudioCues);
        findViewById(R.id.settings_playback_auto_start_downloaded_layout).setOnClickListener(this::toggleAutoStartDownloaded);
        findViewById(R.id.settings_playback_save_volume_level_layout).setOnClickListener(this::toggleSaveVolumeLevel);

        // Only releasing the thumb has an effect. Dragging and setProgress calls from onResume go
        // to the empty callbacks, so they neither save nor play anything.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Listeners are notified once the new level is saved in onStopTrackingTouch.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the chosen level only when the finger lifts, so dragging does not write
                // one preference per step. The level is stored before notifyingSettingsChanged and
                // updatePlayback are called.
                Prefs.put(context, "pref_default_volume_level", seekBar.getProgress());
                AppUtils.notifySettingsChanged(context);
                AppActions.updatePlayback(context);

                // Applies the level to the music stream at once with no flags, so no system volume
                // panel appears. A short sample is then played at that level so the user can hear
                // it.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
                // Frees the previous sample player before creating the next one, so repeated
                // releases do not leave players running.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = MediaPlayer.create(context, R.raw.yippie);
                mediaPlayer.start();
            }
        });

        // Read once here and captured by the scroll listener, so each scroll event checks the
        // highlight id without looking up the preferences again.
        final NestedScrollView scrollView = findViewById(R.id.settings_playback_scrollview);
        final SharedPreferences preferences = Prefs.getPreferences(context);

        scrollView.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollHighlight(preferences, scrollView, v, scrollX, scrollY, oldScrollX, oldScrollY));

        // When the watch is not known to have all buttons, rows are trimmed by the reported
        // hardware button count. With none, the buttons section, both rotary rows and both
        // secondary button rows are hidden. With one, the rotary rows stay but the buttons section
        // and the secondary button rows go.
        if (!AppUtils.hasAllButtons(context)) {
            int showButtons = WearableButtons.getButtonCount(context);
            if (showButtons == 0) {
                findViewById(R.id.settings_playback_buttons).setVisibility(View.GONE);
                findViewById(R.id.settings_playback_rotary_input_layout).setVisibility(View.GONE);
                findViewById(R.id.settings_playback_rotary_input_sensitivity_layout).setVisibility(View.GONE);
                findViewById(R.id.settings_playback_secondary_button_single_layout).setVisibility(View.GONE);
                findViewById(R.id.settings_playback_secondary_button_double_layout).setVisibility(View.GONE);
            }
            else if (showButtons == 1) {
                findViewById(R.id.settings_playback_buttons).setVisibility(View.GONE);
                findViewById(R.id.settings_playback_secondary_button_single_layout).setVisibility(View.GONE);
                findViewById(R.id.settings_playback_secondary_button_double_layout).setVisibility(View.GONE);
            }

            // On Samsung watches the buttons section and secondary button rows are hidden, and the
            // rotary row gets a Samsung title. Its summary is replaced only for premium users,
            // because for others it already shows the locked message set above.
            if (AppUtils.isSamsung()) {
                findViewById(R.id.settings_playback_buttons).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.settings_playback_rotary_input)).setText(getString(R.string.settings_playback_rotary_input_samsung));
                if (AppUtils.isPremium(context)) {
                    ((TextView) findViewById(R.id.settings_playback_rotary_input_summary)).setText(getString(R.string.settings_playback_rotary_input_summary_samsung));
                }
                findViewById(R.id.settings_playback_secondary_button_single_layout).setVisibility(View.GONE);
                findViewById(R.id.settings_playback_secondary_button_double_layout).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the sample player when the screen leaves the foreground.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Premium summaries and switches are refreshed only for premium users. For others the
        // locked text set in onCreate stays in place.
        if (AppUtils.isPremium(context)) {
            // A non-default reminder time is shown by its label. The stored value's position in
            // the values array picks the entry at the same position in the text array, so the two
            // arrays must stay in the same order. For example, a value stored as the third values
            // entry shows the third text entry. The default shows the generic summary instead.
            if (Prefs.getInt(context, "pref_playback_reminder_time", resources.getInteger(R.integer.default_playback_reminder_time)) != resources.getInteger(R.integer.default_playback_reminder_time)) {
                ((TextView)findViewById(R.id.settings_playback_reminder_time_summary)).setText(resources.getStringArray(R.array.playback_restart_time_text)[AppActions.indexOf(resources.getStringArray(R.array.playback_restart_time_value), Prefs.getInt(context, "pref_playback_reminder_time", resources.getInteger(R.integer.default_playback_reminder_time)))]);
            }
            else {
                ((TextView)findViewById(R.id.settings_playback_reminder_time_summary)).setText(resources.getString(R.string.settings_playback_reminder_time_summary));
            }

            // Shows the stored count with the word for seconds, such as "45" followed by it, only
            // once a value exists. Before that, the generic summary is shown.
            if (Prefs.contains(context, "pref_playback_reminder_time_seconds")) {
                ((TextView)findViewById(R.id.settings_playback_reminder_time_seconds_summary)).setText(String.valueOf(Prefs.getInt(context, "pref_playback_reminder_time_seconds", resources.getInteger(R.integer.default_playback_reminder_time_seconds))) + " " + context.getString(R.string.seconds));
            }
            else {
                ((TextView)findViewById(R.id.settings_playback_reminder_time_seconds_summary)).setText(resources.getString(R.string.settings_playback_reminder_time_seconds_summary));
            }

            // The sensitivity summary is set together with the rotary action, and only when a
            // rotary action has been stored. Otherwise both keep the text from the layout.
            if (Prefs.contains(context, "pref_playback_rotary_input")) {
                ((TextView)findViewById(R.id.settings_playback_rotary_input_summary)).setText(resources.getStringArray(R.array.rotary_input_actions_text)[AppActions.indexOf(resources.getStringArray(R.array.rotary_input_actions_values), Prefs.getString(context, "pref_playback_rotary_input", String.valueOf(resources.getInteger(R.integer.default_rotary_input))))]);

                ((TextView)findViewById(R.id.settings_playback_rotary_input_sensitivity_summary)).setText(resources.getStringArray(R.array.rotary_input_sensitivity_text)[AppActions.indexOf(resources.getStringArray(R.array.rotary_input_sensitivity_values), Prefs.getString(context, "pref_playback_rotary_input_sensitivity", String.valueOf(resources.getInteger(R.integer.default_rotary_input_sensitivity))))]);
            }

            // Secondary button summaries are filled only on watches with buttons. Each one becomes
            // visible only after its own preference has been stored, undoing the GONE set in
            // onCreate.
            if (AppUtils.hasAllButtons(context) || (WearableButtons.getButtonCount(context) > 0)) {
                if (Prefs.contains(context, "pref_playback_secondary_button")) {
                    singleButtonSummary.setText(resources.getStringArray(R.array.secondary_button_actions_text)[AppActions.indexOf(resources.getStringArray(R.array.secondary_button_actions_values), Prefs.getString(context, "pref_playback_secondary_button", String.valueOf(resources.getInteger(R.integer.default_secondary_button_single))))]);
                    singleButtonSummary.setVisibility(View.VISIBLE);
                }
                if (Prefs.contains(context, "pref_playback_secondary_button_double")) {
                    doubleButtonSummary.setText(resources.getStringArray(R.array.secondary_button_actions_text)[AppActions.indexOf(resources.getStringArray(R.array.secondary_button_actions_values), Prefs.getString(context, "pref_playback_secondary_button_double", String.valueOf(resources.getInteger(R.integer.default_secondary_button_double))))]);
                    doubleButtonSummary.setVisibility(View.VISIBLE);
                }
            }


            ((SwitchCompat)findViewById(R.id.settings_playback_save_volume_level)).setChecked(Prefs.getBoolean(context, "pref_playback_save_volume_level"));
            ((SwitchCompat)findViewById(R.id.settings_playback_skip_continuous_skip)).setChecked(Prefs.getBoolean(context, "pref_playback_continuous_skip"));
        }

        // Skip lengths default to 30 seconds. A stored value of 0 or less leaves the summary as
        // laid out instead of showing a number.
        if (AppUtils.isPremium(context) || AppUtils.isPremiumSelect(context)) {
            int seconds = Prefs.getInt(context, "pref_playback_skip_back", 30);
            if (seconds > 0) {
                ((TextView) findViewById(R.id.settings_playback_skip_back_summary)).setText(String.valueOf(seconds) + " " + context.getString(R.string.seconds));
            }

            seconds = Prefs.getInt(context, "pref_playback_skip_forward", 30);
            if (seconds > 0) {
                ((TextView) findViewById(R.id.settings_playback_skip_forward_summary)).setText(String.valueOf(seconds) + " " + context.getString(R.string.seconds));
            }

            // Playback speed is stored as a string and mapped to its label through the same
            // parallel-array lookup as the reminder time. The fallback "1.0f" matches the default
            // passed to the picker.
            if (Prefs.contains(context, "pref_playback_speed")) {
                ((TextView)findViewById(R.id.settings_playback_playback_speed_summary)).setText(resources.getStringArray(R.array.playback_speed_text)[AppActions.indexOf(resources.getStringArray(R.array.playback_speed_values), Prefs.getString(context, "pref_playback_speed", "1.0f"))]);
            }
            else {
                ((TextView)findViewById(R.id.settings_playback_playback_speed_summary)).setText(resources.getString(R.string.settings_podcasts_label_playback_speed_summary));
            }

            ((SwitchCompat) findViewById(R.id.settings_playback_alt_controls)).setChecked(Prefs.getBoolean(context, "pref_playback_alt_controls"));
        }

        ((SwitchCompat) findViewById(R.id.settings_playback_auto_restart)).setChecked(Prefs.getBooleanOrDefault(context, "pref_playback_auto_restart", true));
        ((SwitchCompat) findViewById(R.id.settings_playback_auto_restart_audio_cues)).setChecked(Prefs.getBooleanOrDefault(context, "pref_playback_auto_restart_audio_cues", true));

        ((SwitchCompat) findViewById(R.id.settings_playback_auto_start)).setChecked(Prefs.getBoolean(context, "pref_playback_auto_start"));
        ((SwitchCompat) findViewById(R.id.settings_playback_auto_start_downloaded)).setChecked(Prefs.getBoolean(context, "pref_playback_auto_start_downloaded"));
        // With no stored level the seek bar starts four steps below the maximum, so a maximum of
        // 15 gives 11. Setting progress here does not save anything, because only
        // onStopTrackingTouch writes the preference.
        volumeSeekBar.setProgress(Prefs.getInteger(context, "pref_default_volume_level", audioManager.getStreamMaxVolume((AudioManager.STREAM_MUSIC)) - 4));

        // Runs after the summaries and switches are set, so dependent rows match the values just
        // read, including changes made in the picker screens opened from here.
        updateVisibilities();
    }

    /**
     * Opens the seconds picker for the forward skip length. It passes the preference key, the
     * default "30" as a string and the "seconds" flag set to true. onResume shows the chosen value
     * when this screen is resumed.
     */
    private void openSkipForward(View v) {
        Intent intent = new Intent(context, SettingsSecondsActivity.class);
        Bundle b = new Bundle();
        b.putString("key", "pref_playback_skip_forward");
        b.putString("default", "30");
        b.putBoolean("seconds", true);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Opens the list picker for the single-press action. The values and text arrays go as a pair,
     * and the default is the resource integer converted to a string to match the string values.
     */
    private void openSecondaryButton(View v) {
        Intent i = new Intent(context, SettingsListActivity.class);
        Bundle b = new Bundle();
        b.putString("key", "pref_playback_secondary_button");
        b.putStringArray("options_values", resources.getStringArray(R.array.secondary_button_actions_values));
        b.putStringArray("options_text", resources.getStringArray(R.array.secondary_button_actions_text));
        b.putString("default", String.valueOf(resources.getInteger(R.integer.default_secondary_button_single)));
        b.putString("title", getString(R.string.settings_playback_title_secondary_button));
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Same as the single-press picker but for the double-press key, with its own default and
     * title. Both share one pair of action arrays.
     */
    private void openSecondaryButtonDouble(View v) {
        Intent i = new Intent(context, SettingsListActivity.class);
        Bundle b = new Bundle();
        b.putString("key", "pref_playback_secondary_button_double");
        b.putStringArray("options_values", resources.getStringArray(R.array.secondary_button_actions_values));
        b.putStringArray("options_text", resources.getStringArray(R.array.secondary_button_actions_text));
        b.putString("default", String.valueOf(resources.getInteger(R.integer.default_secondary_button_double)));
        b.putString("title", getString(R.string.settings_playback_title_secondary_button_double));
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Opens the seconds picker for the backward skip length with the same default of 30 used by
     * onResume.
     */
    private void openSkipBack(View v) {
        Intent intent = new Intent(context, SettingsSecondsActivity.class);
        Bundle b = new Bundle();
        b.putString("key", "pref_playback_skip_back");
        b.putString("default", "30");
        b.putBoolean("seconds", true);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Opens the list picker for the reminder time. After a choice, onResume relabels it and
     * updateVisibilities shows the seconds row when the value differs from the default.
     */
    private void openReminderTime(View v) {
        Intent intent = new Intent(context, SettingsListActivity.class);
        Bundle b = new Bundle();
        b.putString("key", "pref_playback_reminder_time");
        b.putStringArray("options_values", resources.getStringArray(R.array.playback_restart_time_value));
        b.putStringArray("options_text", resources.getStringArray(R.array.playback_restart_time_text));
        b.putString("default", String.valueOf(resources.getInteger(R.integer.default_playback_reminder_time)));
        b.putString("title", getString(R.string.settings_playback_reminder_time));
        intent.putExtras(b);
        startActivity(intent);
    }
    /**
     * Opens the seconds picker for the reminder seconds. Its default comes from the same resource
     * integer onResume falls back to.
     */
    private void openReminderTimeSeconds(View v) {
        Intent intent = new Intent(context, SettingsSecondsActivity.class);
        Bundle b = new Bundle();
        b.putString("key", "pref_playback_reminder_time_seconds");
        b.putString("default", String.valueOf(resources.getInteger(R.integer.default_playback_reminder_time_seconds)));
        b.putBoolean("seconds", true);
        intent.putExtras(b);
        startActivity(intent);
    }

    // While scrolling down, brings the setting stored under "highlight_setting_view_id" into focus
    private void onScrollHighlight(SharedPreferences preferences, NestedScrollView scrollView, View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Acts only on downward scrolls whose position is a multiple of 5 pixels, which limits how
        // often the highlight call runs. The contains check keeps the fallback id 0 from ever
        // being looked up.
        if (scrollY > oldScrollY && scrollY % 5 == 0) {
            if (preferences.contains("highlight_setting_view_id")) {
                int id = preferences.getInt("highlight_setting_view_id", 0);
                AppActions.highlightView(context, findViewById(id), scrollView);
            }
        }
    }
    /**
     * Opens the list picker for playback speed with the "numeric" flag set. The default "1.0f" is
     * the same string onResume uses when reading the preference.
     */
    private void openPlaybackSpeed(View v) {
        Intent intent = new Intent(context, SettingsListActivity.class);
        Bundle b = new Bundle();
        b.putString("key", "pref_playback_speed");
        b.putStringArray("options_values", resources.getStringArray(R.array.playback_speed_values));
        b.putStringArray("options_text", resources.getStringArray(R.array.playback_speed_text));
        b.putString("default", "1.0f");
        b.putBoolean("numeric", true);
        b.putString("title", getString(R.string.settings_podcasts_label_playback_speed));
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * The switch is set to the inverse of the stored value and then the inverse is stored, so both
     * show the new state. The preference is read again after writing, so the check below sees the
     * new value.
     */
    private void toggleAltControls(View v) {
        ((SwitchCompat)findViewById(R.id.settings_playback_alt_controls)).setChecked(!Prefs.getBoolean(context, "pref_playback_alt_controls"));
        Prefs.put(context, "pref_playback_alt_controls", !Prefs.getBoolean(context, "pref_playback_alt_controls"));
        // Asks the system to refresh the media tile so it picks up the changed control setting.
        TileService.getUpdater(context).requestUpdate(MediaTileService.class);
        AppActions.updatePlayback(context);
        AppUtils.notifySettingsChanged(context);

        // Only turning the option on shows the notice dialog. Turning it off shows nothing.
        if (Prefs.getBoolean(context, "pref_playback_alt_controls")) {
            View view = View.inflate(context, R.layout.alert_dialog_ok, null);
            final Dialog mDialog = new Dialog(context);
            ((TextView)view.findViewById(R.id.alert_dialog_ok_title)).setText(context.getString(R.string.alert_alt_control));
            view.findViewById(R.id.alert_dialog_ok).setOnClickListener(view1 -> dismissDialog(mDialog, view1));
            mDialog.setContentView(view);
            mDialog.show();
        }
    }

    /**
     * Closes the notice opened by toggleAltControls when its OK view is tapped.
     */
    private static void dismissDialog(Dialog mDialog, View view1) {
        mDialog.dismiss();
    }

    /**
     * Flips auto start, then lets updateVisibilities show or hide the downloaded-only row that
     * depends on it.
     */
    private void toggleAutoStart(View v) {
        ((SwitchCompat)findViewById(R.id.settings_playback_auto_start)).setChecked(!Prefs.getBoolean(context, "pref_playback_auto_start"));
        // Checked before the preference is written, so it is true only on the first toggle ever.
        // That first time, the newly shown downloaded-only row is stored as the highlight target
        // for onScrollHighlight.
        if (!Prefs.contains(context, "pref_playback_auto_start")) {
            Prefs.put(context, "highlight_setting_view_id", R.id.settings_playback_auto_start_downloaded_layout);
        }

        Prefs.put(context, "pref_playback_auto_start", !Prefs.getBoolean(context, "pref_playback_auto_start"));
        // Set on every toggle, not only the first.
        Prefs.put(context, "auto_start_playback_alert_shown", true);
        updateVisibilities();
        AppUtils.notifySettingsChanged(context);
    }

    /**
     * Flips continuous skip, then notifies and updates playback so the new skip setting is passed
     * on.
     */
    private void toggleContinuousSkip(View v) {
        ((SwitchCompat)findViewById(R.id.settings_playback_skip_continuous_skip)).setChecked(!Prefs.getBoolean(context, "pref_playback_continuous_skip"));
        Prefs.put(context, "pref_playback_continuous_skip", !Prefs.getBoolean(context, "pref_playback_continuous_skip"));
        AppUtils.notifySettingsChanged(context);
        AppActions.updatePlayback(context);
    }

    /**
     * Auto restart counts as on when never stored, so the first tap turns it off.
     * updateVisibilities then hides or shows the audio cues row.
     */
    private void toggleAutoRestart(View v) {
        ((SwitchCompat)findViewById(R.id.settings_playback_auto_restart)).setChecked(!Prefs.getBooleanOrDefault(context, "pref_playback_auto_restart", true));
        Prefs.put(context, "pref_playback_auto_restart", !Prefs.getBooleanOrDefault(context, "pref_playback_auto_restart", true));
        updateVisibilities();
        AppUtils.notifySettingsChanged(context);
    }

    /**
     * Uses the same default of true as onResume, so the switch and the stored value flip together
     * even before the key exists.
     */
    private void toggleAutoRestartAudioCues(View v) {
        ((SwitchCompat)findViewById(R.id.settings_playback_auto_restart_audio_cues)).setChecked(!Prefs.getBooleanOrDefault(context, "pref_playback_auto_restart_audio_cues", true));
        Prefs.put(context, "pref_playback_auto_restart_audio_cues", !Prefs.getBooleanOrDefault(context, "pref_playback_auto_restart_audio_cues", true));
        AppUtils.notifySettingsChanged(context);
    }

    /**
     * Flips auto start for downloaded episodes. This row is only visible while auto start itself
     * is on.
     */
    private void toggleAutoStartDownloaded(View v) {
        ((SwitchCompat)findViewById(R.id.settings_playback_auto_start_downloaded)).setChecked(!Prefs.getBoolean(context, "pref_playback_auto_start_downloaded"));
        Prefs.put(context, "pref_playback_auto_start_downloaded", !Prefs.getBoolean(context, "pref_playback_auto_start_downloaded"));
        AppUtils.notifySettingsChanged(context);
    }

    /**
     * Flips saving of the volume level. updateVisibilities then shows or hides the default volume
     * row and seek bar.
     */
    private void toggleSaveVolumeLevel(View v) {
        ((SwitchCompat)findViewById(R.id.settings_playback_save_volume_level)).setChecked(!Prefs.getBoolean(context, "pref_playback_save_volume_level"));

        // Same first-toggle rule as auto start: the key is absent only before the first toggle,
        // and then the default volume row becomes the highlight target.
        if (!Prefs.contains(context, "pref_playback_save_volume_level")) {
            Prefs.put(context, "highlight_setting_view_id", R.id.settings_playback_default_volume_layout);
        }
        Prefs.put(context, "pref_playback_save_volume_level", !Prefs.getBoolean(context, "pref_playback_save_volume_level"));
        Prefs.put(context, "volume_save_alert_shown", true);
        updateVisibilities();
        AppUtils.notifySettingsChanged(context);

        // Playback is updated last, after the preference and the notification, so it follows the
        // new setting.
        AppActions.updatePlayback(context);
    }

    /**
     * Opens the list picker for rotary sensitivity with the "numeric" flag set. onResume reads
     * this key as a string.
     */
    private void openRotaryInputSensitivity(View v) {
        Intent i = new Intent(context, SettingsListActivity.class);
        Bundle b = new Bundle();
        b.putString("key", "pref_playback_rotary_input_sensitivity");
        b.putStringArray("options_values", resources.getStringArray(R.array.rotary_input_sensitivity_values));
        b.putStringArray("options_text", resources.getStringArray(R.array.rotary_input_sensitivity_text));
        b.putString("default", String.valueOf(resources.getInteger(R.integer.default_rotary_input_sensitivity)));
        b.putString("title", getString(R.string.settings_playback_title_rotary_input_sensitivity));
        b.putBoolean("numeric", true);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Opens the list picker for the rotary action. The title is the Samsung one on Samsung
     * watches, matching the row title set in onCreate.
     */
    private void openRotaryInputSettings(View v) {
        Intent i = new Intent(context, SettingsListActivity.class);
        Bundle b = new Bundle();
        b.putString("key", "pref_playback_rotary_input");
        b.putStringArray("options_values", resources.getStringArray(R.array.rotary_input_actions_values));
        b.putStringArray("options_text", resources.getStringArray(R.array.rotary_input_actions_text));
        b.putString("default", String.valueOf(resources.getInteger(R.integer.default_rotary_input)));
        b.putString("title", getString((AppUtils.isSamsung() ? R.string.settings_playback_rotary_input_samsung : R.string.settings_playback_rotary_input)));
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Works out each dependent row's visibility from the current preferences. It can run any
     * number of times, since each branch sets its rows to VISIBLE or GONE. It is called from
     * onResume and after toggles that affect other rows.
     */
    private void updateVisibilities() {
        findViewById(R.id.settings_playback_auto_start_downloaded_layout).setVisibility(Prefs.getBoolean(context, "pref_playback_auto_start") ? View.VISIBLE : View.GONE);

        // For users without premium this block is skipped, so the reminder seconds and sensitivity
        // rows keep the GONE set in onCreate.
        if (AppUtils.isPremium(context)) {
            // The seconds row applies only when a non-default reminder time is stored. With the
            // default it stays hidden.
            if (Prefs.getInt(context, "pref_playback_reminder_time", resources.getInteger(R.integer.default_playback_reminder_time)) != resources.getInteger(R.integer.default_playback_reminder_time)) {
                findViewById(R.id.settings_playback_reminder_time_seconds_layout).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.settings_playback_reminder_time_seconds_layout).setVisibility(View.GONE);
            }

            // Sensitivity is shown only for a stored rotary action above 1. With nothing stored
            // the row stays hidden, whatever the default is.
            if (Prefs.contains(context, "pref_playback_rotary_input") && Prefs.getInt(context, "pref_playback_rotary_input", resources.getInteger(R.integer.default_rotary_input)) > 1) {
                findViewById(R.id.settings_playback_rotary_input_sensitivity_layout).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.settings_playback_rotary_input_sensitivity_layout).setVisibility(View.GONE);
            }
        }

        // Both the row and the seek bar itself are switched, following the save-volume preference.
        if (Prefs.getBoolean(context, "pref_playback_save_volume_level")) {
            findViewById(R.id.settings_playback_default_volume_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_playback_default_volume).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.settings_playback_default_volume_layout).setVisibility(View.GONE);
            findViewById(R.id.settings_playback_default_volume).setVisibility(View.GONE);
        }

        // Audio cues depend on auto restart, which counts as on when never stored, so the cues row
        // stays visible until auto restart is turned off.
        findViewById(R.id.settings_playback_auto_restart_audio_cues_layout).setVisibility(Prefs.getBooleanOrDefault(context, "pref_playback_auto_restart", true) ? View.VISIBLE : View.GONE);
    }
}
