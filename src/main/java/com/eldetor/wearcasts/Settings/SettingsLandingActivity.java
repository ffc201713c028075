/*
 * Top-level settings menu. Most rows open a category activity, a few edit a preference in place,
 * and several open SettingsListActivity with a Bundle describing one list-valued preference. The
 * pref_show_advanced_settings checkbox switches between a basic and an advanced block. Views
 * ending in _1 belong to the basic block and those ending in _2 to the advanced one.
 * updateAdvancedSettingsVisibility moves the checkbox below whichever block is visible and fills
 * that block's last-sync and battery-optimization rows. onCreate attaches listeners and premium
 * styling; onResume reloads labels, summaries and switches from Prefs, then runs the visibility
 * update.
 */
package com.eldetor.wearcasts.Settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.eldetor.wearcasts.R;

import base.BaseActivity;

import o8.AppActions;

import com.eldetor.wearcastslibrary.DateUtils;
import q8.Prefs;

import utils.AppUtils;
import utils.ColorUtils;

public class SettingsLandingActivity extends BaseActivity {
	/**
	 * Alias for this activity, used as the Context for Prefs, AppUtils and the intents below.
	 */
	private final Context context = this;
	private Resources resources;
	/**
	 * Kept as a field because the click handler and updateAdvancedSettingsVisibility both read it;
	 * its layout params are rewritten each time the visible block changes.
	 */
	private MaterialCheckBox showAdvancedCheckBox;

	private void openDownloadsSettings(View v) {
		startActivity(new Intent(context, SettingsDownloadsActivity.class));
	}

	private void openPlaybackSettings(View v) {
		startActivity(new Intent(context, SettingsPlaybackActivity.class));
	}

	private void openStorageSettings(View v) {
		startActivity(new Intent(context, SettingsStorageActivity.class));
	}

	private void openFilesSettings(View v) {
		startActivity(new Intent(context, SettingsFilesActivity.class));
	}

	/**
	 * Runs from onResume and after each tap on the advanced checkbox. The checkbox's topToBottom
	 * constraint is set to the id of whichever block is visible. setLayoutParams is then called so
	 * the changed params are applied to the view.
	 */
	private void updateAdvancedSettingsVisibility() {
		ConstraintLayout.LayoutParams showAdvancedCheckBoxLayoutParams = (ConstraintLayout.LayoutParams) showAdvancedCheckBox.getLayoutParams();
		if(Prefs.getBoolean(context, "pref_show_advanced_settings")) {
			findViewById(R.id.settings_landing_advanced_settings).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_landing_settings).setVisibility(View.GONE);
			showAdvancedCheckBoxLayoutParams.topToBottom = findViewById(R.id.settings_landing_advanced_settings).getId();
			findViewById(R.id.settings_landing_podcasts_last_sync_layout_2).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_landing_podcasts_last_sync_layout_1).setVisibility(View.GONE);
		} else {
			findViewById(R.id.settings_landing_advanced_settings).setVisibility(View.GONE);
			findViewById(R.id.settings_landing_settings).setVisibility(View.VISIBLE);
			showAdvancedCheckBoxLayoutParams.topToBottom = findViewById(R.id.settings_landing_settings).getId();
			findViewById(R.id.settings_landing_podcasts_last_sync_layout_2).setVisibility(View.GONE);
			findViewById(R.id.settings_landing_podcasts_last_sync_layout_1).setVisibility(View.VISIBLE);
		}
		showAdvancedCheckBox.setLayoutParams(showAdvancedCheckBoxLayoutParams);
		// A missing or empty sync date hides both sync rows, overriding the VISIBLE set just
		// above, so this check must stay after the block switch. Otherwise the string is read with
		// the pattern EEE MMM dd H:mm:ss z yyyy. The summary shows the formatted date, an at-sign
		// separator and the time in hh:mm a form, written into the summary of the block in view.
		String lastSyncDate = Prefs.getString(context, "last_podcast_sync_date");
		if(!TextUtils.isEmpty(lastSyncDate)) {
			((TextView) findViewById(Prefs.getBoolean(context, "pref_show_advanced_settings") ? R.id.settings_landing_last_updated_summary_2 : R.id.settings_landing_last_updated_summary_1)).setText(
					DateUtils.formatDate(lastSyncDate, "EEE MMM dd H:mm:ss z yyyy").concat(" @ ").concat(DateUtils.convertFormat(lastSyncDate, "EEE MMM dd H:mm:ss z yyyy", "hh:mm a")));
		} else {
			findViewById(R.id.settings_landing_podcasts_last_sync_layout_2).setVisibility(View.GONE);
			findViewById(R.id.settings_landing_podcasts_last_sync_layout_1).setVisibility(View.GONE);
		}
		// The battery row appears only on API 31 (S) and above, and only while the app is not
		// exempt from battery optimization. It is placed in the visible block, with its HTML label
		// and a click handler. When the app is exempt, or on older versions, both rows are hidden.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if(!powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
				if(Prefs.getBoolean(context, "pref_show_advanced_settings")) {
					((TextView) findViewById(R.id.settings_landing_battery_optimize_2)).setText(Html.fromHtml(context.getString(R.string.settings_label_battery_optimize), 0));
					findViewById(R.id.settings_landing_battery_optimize_layout_2).setVisibility(View.VISIBLE);
					findViewById(R.id.settings_landing_battery_optimize_layout_2).setOnClickListener(this::openBatteryOptimizationSettingsAdvanced);
				} else {
					((TextView) findViewById(R.id.settings_landing_battery_optimize_1)).setText(Html.fromHtml(context.getString(R.string.settings_label_battery_optimize), 0));
					findViewById(R.id.settings_landing_battery_optimize_layout_1).setVisibility(View.VISIBLE);
					findViewById(R.id.settings_landing_battery_optimize_layout_1).setOnClickListener(this::openBatteryOptimizationSettingsBasic);
				}

			} else {
				findViewById(R.id.settings_landing_battery_optimize_layout_1).setVisibility(View.GONE);
				findViewById(R.id.settings_landing_battery_optimize_layout_2).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.settings_landing_battery_optimize_layout_1).setVisibility(View.GONE);
			findViewById(R.id.settings_landing_battery_optimize_layout_2).setVisibility(View.GONE);
		}
	}

	/**
	 * Both battery handlers open the system list of battery optimization settings.
	 * notifySettingChanged is called as soon as the intent is sent, not when the user comes back.
	 */
	@SuppressLint("BatteryLife")
	private void openBatteryOptimizationSettingsAdvanced(View v) {
		startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		AppUtils.notifySettingChanged(context);
	}

	@SuppressLint("BatteryLife")
	private void openBatteryOptimizationSettingsBasic(View v) {
		startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		AppUtils.notifySettingChanged(context);
	}

	private void openDisplaySettings(View view) {
		startActivity(new Intent(context, SettingsDisplayActivity.class));
	}

	private void openPodcastsSettings(View view) { startActivity(new Intent(context, SettingsPodcastsActivity.class)); }

	/**
	 * Same Bundle contract as the other pickers: the preference key, parallel values and text
	 * arrays, the string form of the integer default, and a title.
	 */
	private void openPodcastsSortOrderList(View view) {
		Intent intent = new Intent(context, SettingsListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("key", "pref_display_podcasts_sort_order");
		bundle.putStringArray("options_values", resources.getStringArray(R.array.sort_order_podcasts_values));
		bundle.putStringArray("options_text", resources.getStringArray(R.array.sort_order_podcasts_text));
		bundle.putString("default", String.valueOf(resources.getInteger(R.integer.default_podcasts_sort_by)));
		bundle.putString("title", getString(R.string.settings_podcasts_label_podcast_sort));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * numeric is set to true for this value list; the two sort-order pickers leave it out.
	 */
	private void openEpisodeLimitList(View view) {
		Intent intent = new Intent(context, SettingsListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("key", "pref_episode_limit");
		bundle.putStringArray("options_values", resources.getStringArray(R.array.episode_limit_values));
		bundle.putStringArray("options_text", resources.getStringArray(R.array.episode_limit_text));
		bundle.putString("default", String.valueOf(resources.getInteger(R.integer.default_episode_limit)));
		bundle.putBoolean("numeric", true);
		bundle.putString("title", getString(R.string.settings_podcast_episode_limit_title));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * The switch is inverted before the inverted value is stored, both from the same earlier read;
	 * reversing the steps would leave the switch showing the old state. Any change also records
	 * auto_start_playback_alert_shown.
	 */
	private void toggleAutoStart(View view) {
		((SwitchCompat)findViewById(R.id.settings_landing_auto_start)).setChecked(!Prefs.getBoolean(context, "pref_playback_auto_start"));
		Prefs.put(context, "pref_playback_auto_start", !Prefs.getBoolean(context, "pref_playback_auto_start"));
		Prefs.put(context, "auto_start_playback_alert_shown", Boolean.TRUE);
		AppUtils.notifySettingChanged(context);
	}

	/**
	 * Ambient display defaults to true when unset. A change also sets restart_app and points
	 * home_id at the episodes playlist.
	 */
	private void toggleAmbientDisplay(View view) {
		((SwitchCompat)findViewById(R.id.settings_landing_disable_ambient)).setChecked(!Prefs.getBoolean(context, "pref_display_ambient_enable", true));
		Prefs.put(context, "pref_display_ambient_enable", !Prefs.getBoolean(context, "pref_display_ambient_enable", true));
		Prefs.put(context, "restart_app", Boolean.TRUE);
		Prefs.put(context, "home_id", resources.getInteger(R.integer.playlist_episodes));
		AppUtils.notifySettingChanged(context);
	}

	private void toggleHidePlayed(View view) {
		((SwitchCompat)findViewById(R.id.settings_landing_hide_played)).setChecked(!Prefs.getBoolean(context, "pref_episodes_hide_played"));
		Prefs.put(context, "pref_episodes_hide_played", !Prefs.getBoolean(context, "pref_episodes_hide_played"));
		AppActions.refreshContent(context);
		AppUtils.notifySettingChanged(context);
	}

	private void openPlaylistSortOrderList(View view) {
		Intent intent = new Intent(context, SettingsListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("key", "pref_playlist_custom_sort_order");
		bundle.putStringArray("options_values", resources.getStringArray(R.array.sort_order_playlist_custom_values));
		bundle.putStringArray("options_text", resources.getStringArray(R.array.sort_order_playlist_custom_text));
		bundle.putString("default", String.valueOf(resources.getInteger(R.integer.default_playlists_sort_by_custom)));
		bundle.putString("title", getString(R.string.settings_podcasts_title_playlist_custom_sort));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Non-premium users get the premium_locked message instead of the local-files screen.
	 */
	private void openFilesSettingsIfPremium(View v) {
		if(AppUtils.isPremium(context)) {
			startActivity(new Intent(context, SettingsFilesActivity.class));
		} else {
			AppUtils.showMessage(context, getString(R.string.premium_locked));
		}
	}

	/**
	 * The checkbox has already flipped itself when its click listener runs, so isChecked is the
	 * new value. It is stored before updateAdvancedSettingsVisibility reads the preference again.
	 */
	private void toggleAdvancedSettings(View v) {
		Prefs.put(context, "pref_show_advanced_settings", showAdvancedCheckBox.isChecked());
		AppUtils.notifySettingChanged(context);
		updateAdvancedSettingsVisibility();
	}

	private void openEpisodesSettings(View view) {
			startActivity(new Intent(context, SettingsEpisodesActivity.class));
	}

	private void openEpisodesSettingsFromLabel(View view) {
		startActivity(new Intent(context, SettingsEpisodesActivity.class));
	}

	private void openPlaylistsSettings(View view) {
		startActivity(new Intent(context, SettingsPlaylistsActivity.class));
	}

	private void openUpdatesSettings(View view) {
		startActivity(new Intent(context, SettingsUpdatesActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_landing);
		findViewById(R.id.settings_landing_phone_rows).setVisibility(View.GONE);   // the phone's rows and about share the layout
		findViewById(R.id.settings_landing_about_label).setVisibility(View.GONE);
		// Assigned before any listener is attached, since the list-picker handlers and onResume
		// read through it.
		resources = getResources();
		showAdvancedCheckBox = findViewById(R.id.settings_landing_show_advanced);
		findViewById(R.id.settings_landing_display_label).setOnClickListener(this::openDisplaySettings);
		findViewById(R.id.settings_landing_podcasts_label).setOnClickListener(this::openPodcastsSettings);
		// A view keeps a single click listener, so the second assignment to the episodes label
		// replaces the first; both open the same activity.
		findViewById(R.id.settings_landing_episodes_label).setOnClickListener(this::openEpisodesSettings);
		findViewById(R.id.settings_landing_episodes_label).setOnClickListener(this::openEpisodesSettingsFromLabel);
		findViewById(R.id.settings_landing_playlists_label).setOnClickListener(this::openPlaylistsSettings);
		findViewById(R.id.settings_landing_updates_label).setOnClickListener(this::openUpdatesSettings);
		findViewById(R.id.settings_landing_downloads_label).setOnClickListener(this::openDownloadsSettings);
		findViewById(R.id.settings_landing_playback_label).setOnClickListener(this::openPlaybackSettings);
		findViewById(R.id.settings_landing_storage_label).setOnClickListener(this::openStorageSettings);
		// Non-premium users see the local-files label greyed out: its start compound drawable is
		// tinted and its text coloured with preference_disabled. Premium users get the drawable's
		// color filter cleared.
		TextView localFilesTextView = findViewById(R.id.settings_landing_local_label);
		localFilesTextView.setOnClickListener(this::openFilesSettings);
		if(!AppUtils.isPremium(context)) {
			ColorUtils.setTint(localFilesTextView.getCompoundDrawablesRelative()[0], R.color.preference_disabled);
			localFilesTextView.setTextColor(ColorUtils.getColor(context, R.color.preference_disabled));
		} else {
			localFilesTextView.getCompoundDrawablesRelative()[0].clearColorFilter();
		}
		findViewById(R.id.settings_landing_podcasts_sort_order_layout).setOnClickListener(this::openPodcastsSortOrderList);
		findViewById(R.id.settings_landing_episode_limit_layout).setOnClickListener(this::openEpisodeLimitList);
		findViewById(R.id.settings_landing_auto_start_layout).setOnClickListener(this::toggleAutoStart);
		findViewById(R.id.settings_landing_disable_ambient_layout).setOnClickListener(this::toggleAmbientDisplay);
		findViewById(R.id.settings_landing_hide_played_layout).setOnClickListener(this::toggleHidePlayed);
		findViewById(R.id.settings_landing_playlists_sort_order_layout).setOnClickListener(this::openPlaylistSortOrderList);
		// Replaces the openFilesSettings listener set above, so taps on the local-files label
		// always pass through the premium check.
		localFilesTextView.setOnClickListener(this::openFilesSettingsIfPremium);
		// setChecked does not fire the click listener, so restoring the checked state here writes
		// nothing back to Prefs.
		showAdvancedCheckBox.setChecked(Prefs.getBoolean(context, "pref_show_advanced_settings"));
		showAdvancedCheckBox.setOnClickListener(this::toggleAdvancedSettings);
	}

	@Override
	public void onResume() {
		// The playlist sort row's label depends on premium status. Each summary finds the stored
		// integer in a values array and shows the text at the same index, so each values and text
		// pair must stay in the same order.
		super.onResume();
		((TextView)findViewById(R.id.settings_landing_playlists_sort_order)).setText(AppUtils.isPremium(context) ? getString(R.string.settings_playlists_label_custom_sort) : getString(R.string.settings_playlists_label_custom_sort_queue));
		((TextView)findViewById(R.id.settings_landing_playlists_sort_order_summary)).setText(resources.getStringArray(R.array.sort_order_playlist_custom_text)[
				AppActions.indexOf(resources.getStringArray(R.array.sort_order_playlist_custom_values), Prefs.getInt(context, "pref_playlist_custom_sort_order", resources.getInteger(R.integer.default_playlists_sort_by_custom)))]);
		((SwitchCompat)findViewById(R.id.settings_landing_hide_played)).setChecked(Prefs.getBoolean(context, "pref_episodes_hide_played"));
		((SwitchCompat)findViewById(R.id.settings_landing_disable_ambient)).setChecked(Prefs.getBoolean(context, "pref_display_ambient_enable", true));
		((SwitchCompat)findViewById(R.id.settings_landing_auto_start)).setChecked(Prefs.getBoolean(context, "pref_playback_auto_start"));
		((TextView)findViewById(R.id.settings_landing_episode_limit_summary)).setText(resources.getStringArray(R.array.episode_limit_text)[
				AppActions.indexOf(resources.getStringArray(R.array.episode_limit_values), Prefs.getInt(context, "pref_episode_limit", resources.getInteger(R.integer.default_episode_limit)))]);
		((TextView)findViewById(R.id.settings_landing_podcasts_sort_summary)).setText(resources.getStringArray(R.array.sort_order_podcasts_text)[
				AppActions.indexOf(resources.getStringArray(R.array.sort_order_podcasts_values), Prefs.getInt(context, "pref_display_podcasts_sort_order", resources.getInteger(R.integer.default_podcasts_sort_by)))]);
		// Runs last, so the block choice, last-sync text and battery rows are read fresh each time
		// the screen returns, including after the system battery screen.
		updateAdvancedSettingsVisibility();
	}
}
