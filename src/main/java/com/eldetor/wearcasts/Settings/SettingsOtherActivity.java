/*
 * Shows the extra playback settings (rotary input and sensitivity, reminder time and seconds, auto
 * sleep timer hours, saved volume level) and keeps them in step with PrefsStore. onCreate disables
 * the premium cards for basic users and attaches each card's click listener. Some listeners flip a
 * boolean pref in place. Others pack a key, parallel value and text arrays, a default and a title
 * into a Bundle and open SettingsListActivity or SettingsSecondsActivity. onResume reads the prefs
 * back into summaries and switches, then updateSettingsVisibility shows or hides the dependent
 * cards. A toggle that first creates its pref stores a view id that the scroll listener uses to
 * highlight the newly revealed setting.
 */
package com.eldetor.wearcasts.Settings;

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

import base.BaseSettingsActivity;

import app.ui.binding.UiHelper;

import store.PrefsStore;

import utils.AppUtils;
import utils.ColorUtils;

public final class SettingsOtherActivity extends BaseSettingsActivity {
	/**
	 * Alias of the activity, used as the Context for PrefsStore calls and from the anonymous
	 * listeners.
	 */
	final Context context = this;
	/**
	 * Assigned in onCreate, so every method that reads it must run after onCreate has started.
	 */
	Resources resources;
	AudioManager audioManager;
	SeekBar volumeSeekBar;
	/**
	 * Stays null until the first volume drag ends; it is released before a replacement is created
	 * and again in onPause.
	 */
	MediaPlayer previewPlayer;
	
	
	/**
	 * Flips the auto sleep timer pref and sets the switch to the new value first, so the two
	 * agree. For example, if the stored value is true, the switch becomes unchecked and false is
	 * written.
	 */
	private void toggleAutoSleepTimer(View v) {
		final SwitchCompat autoSwtich = this.findViewById(R.id.sleepTimerAutoSwitch);
		
		autoSwtich.setChecked(!PrefsStore.getBoolean(context, "pref_playback_auto_sleep_timer"));
		
		//highlight the sleep timer start setting the first time it is shown
		if (!PrefsStore.contains(context, "pref_playback_auto_sleep_timer")) {
			PrefsStore.put(context, "highlight_setting_view_id", R.id.sleepTimerHoursStart);
		}
		
		// The pref is read again here and still holds the old value, so its negation is the same
		// value the switch was set to above.
		PrefsStore.put(context, "pref_playback_auto_sleep_timer", !PrefsStore.getBoolean(this.context, "pref_playback_auto_sleep_timer"));
		AppUtils.notifySettingsChanged(this.context);
		
		UiHelper.refreshWidgets(context);
		// Runs after the write so the start and end hour cards follow the new value.
		this.updateSettingsVisibility();
	}
	
	
	/**
	 * Same flip pattern as the sleep timer toggle, applied to the save volume level pref and its
	 * level card.
	 */
	private void toggleSaveVolumeLevel(View v) {
		final SwitchCompat autoSwtich = this.findViewById(R.id.saveVolumeSwitch);
		
		autoSwtich.setChecked(!PrefsStore.getBoolean(context, "pref_playback_save_volume_level"));
		
		//highlight the volume level setting the first time it is shown
		if (!PrefsStore.contains(context, "pref_playback_save_volume_level")) {
			PrefsStore.put(context, "highlight_setting_view_id", R.id.volumeCardLevel);
		}
		
		PrefsStore.put(context, "pref_playback_save_volume_level", !PrefsStore.getBoolean(this.context, "pref_playback_save_volume_level"));
		// Set on every toggle, whichever way the switch moves.
		PrefsStore.put(context, "volume_save_alert_shown", true);
		
		this.updateSettingsVisibility();
		AppUtils.notifySettingsChanged(this.context);
		UiHelper.refreshWidgets(context);
	}
	
	
	/**
	 * Opens the generic list picker. options_values and options_text are parallel arrays, so the
	 * entry at an index in one labels the entry at the same index in the other. The default is
	 * passed as a String.
	 */
	private void openReminderTimeSettings(View v) {
		Intent settingIntent = new Intent(context, SettingsListActivity.class);
		Bundle bundle = new Bundle();
		String[] savedValues = this.resources.getStringArray(R.array.pref_playback_reminder_times_values);
		String[] displayTexts = this.resources.getStringArray(R.array.pref_playback_reminder_times);
		int defaultValue = this.resources.getInteger(R.integer.default_pref_playback_reminder_time);
		String title = this.getString(R.string.pref_playback_reminder_time_title);
		
		bundle.putString("key", "pref_playback_reminder_time");
		bundle.putStringArray("options_values", savedValues);
		bundle.putStringArray("options_text", displayTexts);
		bundle.putString("default", String.valueOf(defaultValue));
		bundle.putString("title", title);
		
		settingIntent.putExtras(bundle);
		this.startActivity(settingIntent);
	}
	
	
	/**
	 * The seconds picker gets no option arrays, only the key, a default and the seconds flag.
	 * savedValue holds the resource default, not the stored pref.
	 */
	private void openReminderSecondsSettings(View v) {
		Intent settingIntent = new Intent(context, SettingsSecondsActivity.class);
		Bundle bundle = new Bundle();
		int savedValue = this.resources.getInteger(R.integer.default_pref_playback_reminder_time_seconds);
		
		bundle.putString("key", "pref_playback_reminder_time_seconds");
		bundle.putString("default", String.valueOf(savedValue));
		bundle.putBoolean("seconds", true);
		
		settingIntent.putExtras(bundle);
		this.startActivity(settingIntent);
	}
	
	
	/**
	 * Uses the same sleep times arrays as the end hour picker, so both hours share one set of
	 * options.
	 */
	private void openSleepStartSettings(View v) {
		Intent settingIntent = new Intent(context, SettingsListActivity.class);
		Bundle bundle = new Bundle();
		String[] savedValues = this.resources.getStringArray(R.array.pref_playback_sleep_times_values);
		String[] displayTexts = this.resources.getStringArray(R.array.pref_playback_sleep_times);
		int defaultValue = this.resources.getInteger(R.integer.default_pref_playback_auto_sleep_timer_start);
		String title = this.getString(R.string.pref_auto_sleep_time_start_title);
		
		bundle.putString("key", "pref_playback_auto_sleep_timer_start");
		bundle.putStringArray("options_values", savedValues);
		bundle.putStringArray("options_text", displayTexts);
		bundle.putString("default", String.valueOf(defaultValue));
		bundle.putString("title", title);
		
		settingIntent.putExtras(bundle);
		this.startActivity(settingIntent);
		
		// startActivity returns at once, so this refresh runs before a choice is made in the
		// opened picker.
		UiHelper.refreshWidgets(context);
	}
	
	
	private void openSleepEndSettings(View v) {
		Intent settingIntent = new Intent(context, SettingsListActivity.class);
		Bundle bundle = new Bundle();
		String[] savedValues = this.resources.getStringArray(R.array.pref_playback_sleep_times_values);
		String[] displayTexts = this.resources.getStringArray(R.array.pref_playback_sleep_times);
		int defaultValue = this.resources.getInteger(R.integer.default_pref_playback_auto_sleep_timer_end);
		String title = this.getString(R.string.pref_auto_sleep_time_start_title);
		
		bundle.putString("key", "pref_playback_auto_sleep_timer_end");
		bundle.putStringArray("options_values", savedValues);
		bundle.putStringArray("options_text", displayTexts);
		bundle.putString("default", String.valueOf(defaultValue));
		bundle.putString("title", title);
		
		settingIntent.putExtras(bundle);
		this.startActivity(settingIntent);
		
		UiHelper.refreshWidgets(context);
	}
	
	
	/**
	 * The title follows the same large screen check that onCreate uses to relabel the rotary card.
	 */
	private void openRotaryInputSettings(View v) {
		Intent settingIntent = new Intent(context, SettingsListActivity.class);
		Bundle bundle = new Bundle();
		String[] savedValues = this.resources.getStringArray(R.array.pref_playback_rotary_input_values);
		String[] displayTexts = this.resources.getStringArray(R.array.pref_playback_rotary_input_options);
		int defaultValue = this.resources.getInteger(R.integer.default_pref_playback_rotary_input);
		String title = this.getString(AppUtils.isLargeScreen() ? R.string.pref_large_rotary_input_title : R.string.pref_rotary_input_title);
		
		bundle.putString("key", "pref_playback_rotary_input");
		bundle.putStringArray("options_values", savedValues);
		bundle.putStringArray("options_text", displayTexts);
		bundle.putString("default", String.valueOf(defaultValue));
		bundle.putString("title", title);
		
		settingIntent.putExtras(bundle);
		this.startActivity(settingIntent);
	}
	
	
	/**
	 * Of all the launchers, this is the only one that adds the numeric flag to its Bundle.
	 */
	private void openRotarySensitivitySettings(View v) {
		Intent settingIntent = new Intent(context, SettingsListActivity.class);
		Bundle bundle = new Bundle();
		String[] savedValues = this.resources.getStringArray(R.array.pref_playback_rotary_input_sensitivity_values);
		String[] displayTexts = this.resources.getStringArray(R.array.pref_playback_rotary_input_sensitivity_options);
		int defaultValue = this.resources.getInteger(R.integer.default_pref_playback_rotary_input_sensitivity);
		String title = this.getString(R.string.pref_rotary_input_sensititivity_title);
		
		bundle.putString("key", "pref_playback_rotary_input_sensitivity");
		bundle.putStringArray("options_values", savedValues);
		bundle.putStringArray("options_text", displayTexts);
		bundle.putString("default", String.valueOf(defaultValue));
		bundle.putString("title", title);
		bundle.putBoolean("numeric", true);
		
		settingIntent.putExtras(bundle);
		this.startActivity(settingIntent);
	}
	
	
	/**
	 * Called from the scroll listener with the prefs captured in onCreate. It only checks while
	 * the list scrolls down and at positions divisible by 5. For example, a move from 12 to 15
	 * checks, but a move from 15 to 13 or from 12 to 14 does not. This method never removes the
	 * highlight key itself.
	 */
	private void highlightSettingOnScroll(SharedPreferences preferences, NestedScrollView scrollView, View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		//only check while scrolling down, on every fifth scroll position
		if (scrollY > oldScrollY && scrollY % 5 == 0 && preferences.contains("highlight_setting_view_id")) {
			final int viewId = preferences.getInt("highlight_setting_view_id", 0);
			final View settingView = this.findViewById(viewId);
			
			UiHelper.highlightView(context, settingView, scrollView);
		}
	}
	
	
	/**
	 * Shows or hides the dependent cards from current prefs. The rotary speed, reminder seconds
	 * and sleep hour cards are handled only for premium users. For basic users those stay as
	 * onCreate left them. The volume level rows are handled for everyone.
	 */
	void updateSettingsVisibility() {
		if (AppUtils.isPremium(context)) {
			// The speed card appears only once a rotary input mode has been saved and its value is
			// above 1. For example, 2 shows the card, while 1 or a missing key hides it.
			if (PrefsStore.contains(context, "pref_playback_rotary_input") && PrefsStore.getInt(context, "pref_playback_rotary_input", resources.getInteger(R.integer.default_pref_playback_rotary_input)) > 1) {
				this.findViewById(R.id.rotarySpeedCard).setVisibility(View.VISIBLE);
			}
			else {
				this.findViewById(R.id.rotarySpeedCard).setVisibility(View.GONE);
			}
			
			//reminder
			if (PrefsStore.getInt(context, "pref_playback_reminder_time", resources.getInteger(R.integer.default_pref_playback_reminder_time)) != resources.getInteger(R.integer.default_pref_playback_reminder_time)) {
				this.findViewById(R.id.reminderSecondsCard).setVisibility(View.VISIBLE);
			}
			else {
				this.findViewById(R.id.reminderSecondsCard).setVisibility(View.GONE);
			}
			
			//sleep timer
			if (PrefsStore.getBoolean(context, "pref_playback_auto_sleep_timer")) {
				this.findViewById(R.id.sleepTimerHoursStart).setVisibility(View.VISIBLE);
				this.findViewById(R.id.sleepTimerHoursEnd).setVisibility(View.VISIBLE);
			}
			else {
				this.findViewById(R.id.sleepTimerHoursStart).setVisibility(View.GONE);
				this.findViewById(R.id.sleepTimerHoursEnd).setVisibility(View.GONE);
			}
		}
		
		if (PrefsStore.getBoolean(context, "pref_playback_save_volume_level")) {
			this.findViewById(R.id.volumeCardLevel).setVisibility(View.VISIBLE);
			this.findViewById(R.id.volumeSeekBar).setVisibility(View.VISIBLE);
		}
		else {
			this.findViewById(R.id.volumeCardLevel).setVisibility(View.GONE);
			this.findViewById(R.id.volumeSeekBar).setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, and the fields used by the
		// other methods are filled here.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings_other_activity);
		
		this.resources = this.getResources();
		this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		this.volumeSeekBar = this.findViewById(R.id.volumeSeekBar);
		final NestedScrollView scrollView = this.findViewById(R.id.settings_other_scroll);
		final SharedPreferences preferences = PrefsStore.getPrefs(context);
		final SettingsOtherActivity activity = this;
		
		// The seek bar range is the music stream's own index range, so its progress can be passed
		// straight to setStreamVolume when a drag ends.
		this.volumeSeekBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		this.volumeSeekBar.setProgressTintList(ColorStateList.valueOf(ColorUtils.getColor(context, R.color.theme_accent)));
		
		final int disabledColor = ColorUtils.getColor(context, R.color.gray);
		
		// Basic users get greyed titles, premium notice summaries and disabled cards. A disabled
		// view does not dispatch clicks, so the listeners attached below do nothing on these
		// cards. The reminder seconds, sleep hours, volume level and rotary speed rows are hidden
		// instead.
		if (!AppUtils.isPremium(context)) {
			((TextView) this.findViewById(R.id.reminderTimeTitle)).setTextColor(disabledColor);
			this.findViewById(R.id.reminderTimeCard).setEnabled(false);
			((TextView) this.findViewById(R.id.reminderTimeSummary)).setTextAppearance(R.style.WearCasts_Disabled);
			((TextView) this.findViewById(R.id.reminderTimeSummary)).setText(this.context.getString(R.string.premium_mode_setting));
			this.findViewById(R.id.reminderSecondsCard).setVisibility(View.GONE);
			((TextView) this.findViewById(R.id.sleepTimerAutoSwitch_summary)).setText(this.context.getString(R.string.premium_mode_setting));
			this.findViewById(R.id.sleepTimerAutoCard).setEnabled(false);
			((SwitchCompat) this.findViewById(R.id.sleepTimerAutoSwitch)).setTextColor(disabledColor);
			((TextView) this.findViewById(R.id.sleepTimerAutoSwitch_summary)).setTextAppearance(R.style.WearCasts_Disabled);
			this.findViewById(R.id.sleepTimerHoursStart).setVisibility(View.GONE);
			this.findViewById(R.id.sleepTimerHoursEnd).setVisibility(View.GONE);
			this.findViewById(R.id.saveVolumeCard).setEnabled(false);
			((SwitchCompat) this.findViewById(R.id.saveVolumeSwitch)).setTextColor(disabledColor);
			((TextView) this.findViewById(R.id.saveVolumeSwitch_summary)).setTextAppearance(R.style.WearCasts_Disabled);
			((TextView) this.findViewById(R.id.saveVolumeSwitch_summary)).setText(this.context.getString(R.string.premium_mode_setting));
			this.findViewById(R.id.volumeCardLevel).setVisibility(View.GONE);
			((TextView) this.findViewById(R.id.rotaryInputTitle)).setTextColor(disabledColor);
			((TextView) this.findViewById(R.id.pref_rotary_input_summary_number)).setTextAppearance(R.style.WearCasts_Disabled);
			((TextView) this.findViewById(R.id.pref_rotary_input_summary_number)).setText(this.context.getString(R.string.premium_mode_setting));
			this.findViewById(R.id.rotaryInputCard).setEnabled(false);
			this.findViewById(R.id.rotarySpeedCard).setVisibility(View.GONE);
		}
		
		// Listeners are attached for all users; premium gating comes only from the enabled state
		// and visibility set above.
		this.findViewById(R.id.rotaryInputCard).setOnClickListener((v) -> {
			this.openRotaryInputSettings(v);
		});
		
		this.findViewById(R.id.rotarySpeedCard).setOnClickListener((v) -> {
			this.openRotarySensitivitySettings(v);
		});

		this.findViewById(R.id.reminderTimeCard).setOnClickListener((v) -> {
			this.openReminderTimeSettings(v);
		});
		
		this.findViewById(R.id.reminderSecondsCard).setOnClickListener((v) -> {
			this.openReminderSecondsSettings(v);
		});
		
		this.findViewById(R.id.sleepTimerHoursStart).setOnClickListener((v) -> {
			this.openSleepStartSettings(v);
		});
		
		this.findViewById(R.id.sleepTimerHoursEnd).setOnClickListener((v) -> {
			this.openSleepEndSettings(v);
		});
		
		this.findViewById(R.id.sleepTimerAutoCard).setOnClickListener((v) -> {
			this.toggleAutoSleepTimer(v);
		});
		
		this.findViewById(R.id.saveVolumeCard).setOnClickListener((v) -> {
			this.toggleSaveVolumeLevel(v);
		});
		
		// onProgressChanged is empty, so moving the thumb changes nothing until the touch ends.
		this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
			    
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
				AppUtils.notifySettingsChanged(activity.context);
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				//save volume level
				PrefsStore.put(context, "pref_default_volume_level", seekbar.getProgress());
				
				UiHelper.refreshWidgets(context);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekbar.getProgress(), 0);
				// A new player is made on every drag end; the previous one is released first and
				// the latest one is kept for onPause to release.
				if (previewPlayer != null) {
					previewPlayer.release();
				}
				previewPlayer = MediaPlayer.create(activity.context, R.raw.high_tick);
				previewPlayer.start();
			}
		});
		
		// Hands every scroll change to highlightSettingOnScroll along with the prefs captured
		// above.
		scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				activity.highlightSettingOnScroll(preferences, scrollView, v, scrollX, scrollY, oldScrollX, oldScrollY);
			}
		});
		
		// On large screens the rotary title is swapped. The summary is swapped only for premium
		// users, because basic users already show the premium notice set above.
		if (AppUtils.isLargeScreen()) {
			((TextView) this.findViewById(R.id.rotaryInputTitle)).setText(this.getString(R.string.pref_large_rotary_input_title));
			
			if (AppUtils.isPremium(context)) {
				((TextView) this.findViewById(R.id.pref_rotary_input_summary_number)).setText(this.getString(R.string.pref_large_rotary_input_summary));
			}
		}
	}
	
	
	@Override
	public void onPause() {
		// Releases the preview player when the screen is left; the field keeps its reference, so
		// the next drag end releases it again before replacing it.
		super.onPause();
		
		if (this.previewPlayer != null) {
			this.previewPlayer.release();
		}
	}
	
	
	@Override
	public void onResume() {
		// Runs again after each picker opened from this screen closes, which refreshes every
		// summary with the value just chosen.
		super.onResume();
		
		if (AppUtils.isPremium(context)) {
			//rotary input
			if (PrefsStore.contains(context, "pref_playback_rotary_input")) {
				// Each summary is found by looking up the stored value's index in the values array
				// and showing the text at that same index. For example, a value matching values[2]
				// shows options[2].
				String[] savedValues = this.resources.getStringArray(R.array.pref_playback_rotary_input_values);
				String[] displayTexts = this.resources.getStringArray(R.array.pref_playback_rotary_input_options);
				
				((TextView) this.findViewById(R.id.pref_rotary_input_summary_number)).setText(displayTexts[UiHelper.indexOfValue(savedValues, PrefsStore.getString(context, "pref_playback_rotary_input", String.valueOf(this.resources.getInteger(R.integer.default_pref_playback_rotary_input))))]);
				
				String[] savedValuesSensitivity = this.resources.getStringArray(R.array.pref_playback_rotary_input_sensitivity_values);
				String[] displayTextsSensitivity = this.resources.getStringArray(R.array.pref_playback_rotary_input_sensitivity_options);
				
				((TextView) this.findViewById(R.id.rotarySpeed)).setText(displayTextsSensitivity[UiHelper.indexOfValue(savedValuesSensitivity, PrefsStore.getString(context, "pref_playback_rotary_input_sensitivity", String.valueOf(this.resources.getInteger(R.integer.default_pref_playback_rotary_input_sensitivity))))]);
			}
			
			//reminder
			if (PrefsStore.getInt(context, "pref_playback_reminder_time", resources.getInteger(R.integer.default_pref_playback_reminder_time)) != resources.getInteger(R.integer.default_pref_playback_reminder_time)) {
				// Reached only when the reminder time differs from the default; the default shows
				// the "never" text instead.
				String[] savedValues = this.resources.getStringArray(R.array.pref_playback_reminder_times_values);
				String[] displayTexts = this.resources.getStringArray(R.array.pref_playback_reminder_times);
				
				((TextView) this.findViewById(R.id.reminderTimeSummary)).setText(displayTexts[UiHelper.indexOfValue(savedValues, PrefsStore.getInt(context, "pref_playback_reminder_time", resources.getInteger(R.integer.default_pref_playback_reminder_time)))]);
			}
			else {
				((TextView) this.findViewById(R.id.reminderTimeSummary)).setText(resources.getString(R.string.reminder_time_description_never));
			}
			
			//reminder seconds in use
			if (PrefsStore.contains(context, "pref_playback_reminder_time_seconds")) {
				((TextView) this.findViewById(R.id.reminderSecondsSummary)).setText(String.valueOf(PrefsStore.getInt(context, "pref_playback_reminder_time_seconds", resources.getInteger(R.integer.default_pref_playback_reminder_time_seconds))).concat(" ").concat(context.getString(R.string.seconds)));
			}
			else {
				((TextView) this.findViewById(R.id.reminderSecondsSummary)).setText(resources.getString(R.string.reminder_seconds_description_none));
			}
			
			//sleep timer
			String[] savedValues = this.resources.getStringArray(R.array.pref_playback_sleep_times_values);
			// The start hour goes into sleepTimerStartTime and the end hour into
			// sleepTimerSummary, using the same arrays for both.
			String[] displayTexts = this.resources.getStringArray(R.array.pref_playback_sleep_times);
			
			((TextView) this.findViewById(R.id.sleepTimerStartTime)).setText(displayTexts[UiHelper.indexOfValue(savedValues, PrefsStore.getString(context, "pref_playback_auto_sleep_timer_start", String.valueOf(this.resources.getInteger(R.integer.default_pref_playback_auto_sleep_timer_start))))]);
			((TextView) this.findViewById(R.id.sleepTimerSummary)).setText(displayTexts[UiHelper.indexOfValue(savedValues, PrefsStore.getString(context, "pref_playback_auto_sleep_timer_end", String.valueOf(this.resources.getInteger(R.integer.default_pref_playback_auto_sleep_timer_end))))]);
			
			//save volume level in use
			((SwitchCompat) this.findViewById(R.id.saveVolumeSwitch)).setChecked(PrefsStore.getBoolean(context, "pref_playback_save_volume_level"));
			
			((SwitchCompat) this.findViewById(R.id.sleepTimerAutoSwitch)).setChecked(PrefsStore.getBoolean(context, "pref_playback_auto_sleep_timer"));
		}
		
		// With no saved level, the default is four steps below the stream maximum. For example, a
		// maximum of 15 gives 11.
		this.volumeSeekBar.setProgress(PrefsStore.getIntValue(context, "pref_default_volume_level", this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 4));
		// Runs last so card visibility matches the prefs that were just read.
		this.updateSettingsVisibility();
	}
}
