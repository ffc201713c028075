/*
 * Provides the settings screen for what is drawn in ambient mode: each row toggles one boolean in
 * Prefs, mirrors it on the row's SwitchCompat and usually refreshes widgets. onCreate wires a
 * click listener to every row and, when AppUtils.isPremium is false, disables or hides all rows
 * except the ambient on/off row, showing the premium_locked text instead. onResume reloads every
 * switch and the two color summaries from Prefs, and refreshVisibility then works out which rows
 * show from the master ambient flag and the options they depend on. Weather display needs coarse
 * location permission; enabling it schedules a unique periodic "weather_worker" job through
 * WorkManager, and disabling it cancels that job.
 */
package com.eldetor.wearcasts.Settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.Weather;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import o8.AppActions;
import o8.WorkCanceller;

import q8.Prefs;

import utils.AppUtils;
import utils.ColorUtils;

public class SettingsDisplayAmbientActivity extends BaseActivity {
	/**
	 * The activity itself, captured when the field is initialised; it is passed to Prefs,
	 * permission checks, WorkManager and widget refreshes.
	 */
	private final Context context = this;
	/**
	 * Set in onCreate, so onResume, the color pickers and enqueueWeatherWork depend on onCreate
	 * having run first.
	 */
	private Resources resources;
	/**
	 * Registered in onCreate because the Activity Result API requires registration before the
	 * activity is started; toggleWeather launches it when the location permission is missing.
	 */
	private ActivityResultLauncher<String> permissionRequestLauncher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call below, or every lookup returns
		// null.
		setContentView(R.layout.settings_display_ambient);
		resources = getResources();

		// The click target for each option is the whole row layout, not the switch inside it;
		// every handler sets the switch itself from the stored preference, so the switch is
		// display only.
		findViewById(R.id.settings_display_disable_ambient_layout).setOnClickListener(v -> toggleAmbientEnabled(v));
		findViewById(R.id.settings_display_ambient_color_layout).setOnClickListener(v -> openAmbientColorPicker(v));
		findViewById(R.id.settings_display_ambient_progress_color_label_layout).setOnClickListener(v -> openProgressColorPicker(v));
		findViewById(R.id.settings_display_ambient_weather_layout).setOnClickListener(v -> toggleWeather(v));
		findViewById(R.id.settings_display_ambient_weather_celsius_layout).setOnClickListener(v -> toggleWeatherCelsius(v));
		findViewById(R.id.settings_display_ambient_weather_humidity_layout).setOnClickListener(v -> toggleWeatherHumidity(v));
		findViewById(R.id.settings_display_ambient_weather_feels_like_layout).setOnClickListener(v -> toggleWeatherFeelsLike(v));
		findViewById(R.id.settings_display_ambient_dynamic_colors_layout).setOnClickListener(v -> toggleDynamicColors(v));
		findViewById(R.id.settings_display_ambient_weather_alerts_layout).setOnClickListener(v -> toggleWeatherAlerts(v));
		findViewById(R.id.settings_display_ambient_weather_alerts_vibrate_layout).setOnClickListener(v -> toggleWeatherAlertsVibrate(v));
		findViewById(R.id.settings_display_ambient_clock_layout).setOnClickListener(v -> toggleAmbientClock(v));
		findViewById(R.id.settings_display_ambient_date_layout).setOnClickListener(v -> toggleAmbientDate(v));
		findViewById(R.id.settings_display_ambient_progress_layout).setOnClickListener(v -> toggleAmbientProgress(v));
		findViewById(R.id.settings_display_ambient_battery_level_layout).setOnClickListener(v -> toggleAmbientBatteryLevel(v));

		// Locked branch: the disabled rows keep their listeners, but a disabled view does not
		// deliver clicks, so their handlers cannot run. The ambient on/off row stays enabled.
		if (!AppUtils.isPremium(context)) {
			// Resolved once and reused for every locked label.
			final int disabledColor = ColorUtils.getColor(context, R.color.preference_disabled);
			findViewById(R.id.settings_display_ambient_weather_layout).setEnabled(false);
			((TextView) findViewById(R.id.settings_display_ambient_weather)).setTextColor(disabledColor);
			((TextView) findViewById(R.id.settings_display_ambient_weather_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
			((TextView) findViewById(R.id.settings_display_ambient_weather_summary)).setText(context.getString(R.string.premium_locked));
			// The weather sub-options are removed from the layout entirely rather than greyed out,
			// so only the locked weather row shows.
			findViewById(R.id.settings_display_ambient_weather_celsius_layout).setVisibility(View.GONE);
			findViewById(R.id.settings_display_ambient_weather_humidity_layout).setVisibility(View.GONE);
			findViewById(R.id.settings_display_ambient_weather_feels_like_layout).setVisibility(View.GONE);
			findViewById(R.id.settings_display_ambient_weather_alerts_layout).setVisibility(View.GONE);
			findViewById(R.id.settings_display_ambient_weather_alerts_vibrate_layout).setVisibility(View.GONE);
			((TextView) findViewById(R.id.settings_display_ambient_color_summary)).setText(context.getString(R.string.premium_locked));
			findViewById(R.id.settings_display_ambient_color_layout).setEnabled(false);
			((TextView) findViewById(R.id.settings_display_ambient_dynamic_colors)).setTextColor(disabledColor);
			((TextView) findViewById(R.id.settings_display_ambient_color_label)).setTextColor(disabledColor);
			((TextView) findViewById(R.id.settings_display_ambient_color_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
			((TextView) findViewById(R.id.settings_display_ambient_dynamic_colors_summary)).setText(context.getString(R.string.premium_locked));
			findViewById(R.id.settings_display_ambient_dynamic_colors_layout).setEnabled(false);
			((TextView) findViewById(R.id.settings_display_ambient_dynamic_colors)).setTextColor(disabledColor);
			((TextView) findViewById(R.id.settings_display_ambient_dynamic_colors_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
			((TextView) findViewById(R.id.settings_display_ambient_progress_color_summary)).setText(context.getString(R.string.premium_locked));
			findViewById(R.id.settings_display_ambient_progress_color_label_layout).setEnabled(false);
			((TextView) findViewById(R.id.settings_display_ambient_progress_color_label)).setTextColor(disabledColor);
			((TextView) findViewById(R.id.settings_display_ambient_progress_color_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
			findViewById(R.id.settings_display_ambient_clock_layout).setEnabled(false);
			((TextView) findViewById(R.id.settings_display_ambient_clock)).setTextColor(disabledColor);
			((TextView) findViewById(R.id.settings_display_ambient_clock_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
			((TextView) findViewById(R.id.settings_display_ambient_clock_summary)).setText(context.getString(R.string.premium_locked));
			findViewById(R.id.settings_display_ambient_date_layout).setEnabled(false);
			((TextView) findViewById(R.id.settings_display_ambient_date)).setTextColor(disabledColor);
			((TextView) findViewById(R.id.settings_display_ambient_date_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
			((TextView) findViewById(R.id.settings_display_ambient_date_summary)).setText(context.getString(R.string.premium_locked));
			findViewById(R.id.settings_display_ambient_progress_layout).setEnabled(false);
			((TextView) findViewById(R.id.settings_display_ambient_progress)).setTextColor(disabledColor);
			((TextView) findViewById(R.id.settings_display_ambient_progress_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
			((TextView) findViewById(R.id.settings_display_ambient_progress_summary)).setText(context.getString(R.string.premium_locked));
			findViewById(R.id.settings_display_ambient_battery_level_layout).setEnabled(false);
			((TextView) findViewById(R.id.settings_display_ambient_battery_level)).setTextColor(disabledColor);
			((TextView) findViewById(R.id.settings_display_ambient_battery_level_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
			((TextView) findViewById(R.id.settings_display_ambient_battery_level_summary)).setText(context.getString(R.string.premium_locked));
		}
		else {
			// Unlocked branch: these four summaries are only given text in the locked branch, so
			// here they are removed. The color summaries stay and are filled in onResume.
			findViewById(R.id.settings_display_ambient_date_summary).setVisibility(View.GONE);
			findViewById(R.id.settings_display_ambient_clock_summary).setVisibility(View.GONE);
			findViewById(R.id.settings_display_ambient_progress_summary).setVisibility(View.GONE);
			findViewById(R.id.settings_display_ambient_battery_level_summary).setVisibility(View.GONE);
		}

		// Turns ambient weather on once the location permission has been granted
		permissionRequestLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> {
			// On denial nothing happens, so the preference and the switch stay off. On grant, the
			// job is scheduled before the preference is written, and the four weather sub-rows are
			// shown directly instead of through refreshVisibility.
			if (result) {
				enqueueWeatherWork();

				findViewById(R.id.settings_display_ambient_weather_celsius_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.settings_display_ambient_weather_humidity_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.settings_display_ambient_weather_feels_like_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.settings_display_ambient_weather_alerts_layout).setVisibility(View.VISIBLE);
				((SwitchCompat) findViewById(R.id.settings_display_ambient_weather)).setChecked(true);
				// Persisting the flag here makes later onResume and refreshVisibility calls treat
				// weather as on.
				Prefs.put(context, "pref_display_weather_ambient", true);
				AppUtils.refreshWidgets(context);
			}
		});
	}

	@Override
	public void onResume() {
		// Only the ambient on/off switch after the premium block is synced for every user; all
		// other switches and summaries are reloaded only when isPremium is true, because locked
		// users see fixed locked text.
		super.onResume();

		// Each color summary maps the stored int back to a label: AppActions.indexOf finds its
		// position in ambient_color_values, and that same position is read from
		// ambient_color_text. For example, a stored value at index 2 shows the label at index 2.
		// Clock, date and progress default to true when unset; the other switches use the
		// single-argument getBoolean.
		if (AppUtils.isPremium(context)) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// If the permission was revoked while the screen was away, the weather key is
				// dropped, so the switch below reads the missing-key value instead of a stale
				// true.
				Prefs.remove(context, "pref_display_weather_ambient");
			}

			((TextView) findViewById(R.id.settings_display_ambient_color_summary)).setText(resources.getStringArray(R.array.ambient_color_text)[AppActions.indexOf(resources.getStringArray(R.array.ambient_color_values), Prefs.getInt(context, "pref_display_ambient_color", resources.getInteger(R.integer.default_ambient_color)))]);
			((TextView) findViewById(R.id.settings_display_ambient_progress_color_summary)).setText(resources.getStringArray(R.array.ambient_color_text)[AppActions.indexOf(resources.getStringArray(R.array.ambient_color_values), Prefs.getInt(context, "pref_display_ambient_progress_color", resources.getInteger(R.integer.default_ambient_progress_color)))]);
			((SwitchCompat) findViewById(R.id.settings_display_ambient_weather)).setChecked(Prefs.getBoolean(context, "pref_display_weather_ambient"));
			((SwitchCompat) findViewById(R.id.settings_display_ambient_weather_celsius)).setChecked(Prefs.getBoolean(context, "pref_display_weather_celsius"));
			((SwitchCompat) findViewById(R.id.settings_display_ambient_weather_humidity)).setChecked(Prefs.getBoolean(context, "pref_display_weather_humidity"));
			((SwitchCompat) findViewById(R.id.settings_display_ambient_weather_feels_like)).setChecked(Prefs.getBoolean(context, "pref_display_weather_feels_like"));
			((SwitchCompat) findViewById(R.id.settings_display_ambient_weather_alerts)).setChecked(Prefs.getBoolean(context, "pref_display_weather_alerts"));
			((SwitchCompat) findViewById(R.id.settings_display_ambient_clock)).setChecked(Prefs.getBoolean(context, "pref_display_ambient_clock", true));
			((SwitchCompat) findViewById(R.id.settings_display_ambient_date)).setChecked(Prefs.getBoolean(context, "pref_display_ambient_date", true));
			((SwitchCompat) findViewById(R.id.settings_display_ambient_progress)).setChecked(Prefs.getBoolean(context, "pref_display_ambient_progress", true));
			((SwitchCompat) findViewById(R.id.settings_display_ambient_dynamic_colors)).setChecked(Prefs.getBoolean(context, "pref_display_ambient_dynamic_colors"));
			((SwitchCompat) findViewById(R.id.settings_display_ambient_battery_level)).setChecked(Prefs.getBoolean(context, "pref_display_ambient_battery_level"));
			((SwitchCompat) findViewById(R.id.settings_display_ambient_weather_alerts_vibrate)).setChecked(Prefs.getBoolean(context, "pref_display_weather_alerts_vibrate"));
			// Runs after every switch is set, so row visibility reflects the same preference
			// values the switches now show.
			refreshVisibility();
		}

		((SwitchCompat) findViewById(R.id.settings_display_disable_ambient)).setChecked(Prefs.getBoolean(context, "pref_display_ambient_enable", true));
	}

	// Shows or hides the ambient options depending on which settings are currently on
	private void refreshVisibility() {
		// Does nothing for locked users, leaving the disabled or hidden layout from onCreate in
		// place.
		if (AppUtils.isPremium(context)) {
			// Defaults to true, matching the switch default used in onResume and
			// toggleAmbientEnabled.
			boolean ambientEnabled = Prefs.getBoolean(context, "pref_display_ambient_enable", true);
			int visibility = ambientEnabled ? View.VISIBLE : View.GONE;
			// First pass: every ambient row and the weather category follow the master flag alone;
			// the dependent rows are then overwritten by the narrower rules below.
			findViewById(R.id.settings_display_ambient_weather_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_weather_celsius_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_weather_humidity_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_weather_feels_like_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_weather_alerts_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_color_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_progress_color_label_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_clock_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_date_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_battery_level_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_progress_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_progress_layout).setVisibility(visibility);
			findViewById(R.id.settings_display_category_weather).setVisibility(visibility);
			findViewById(R.id.settings_display_ambient_dynamic_colors_layout).setVisibility(visibility);
			// Weather sub-rows need both the master flag and weather on; for example, ambient on
			// with weather off gives GONE for celsius, humidity, feels-like and alerts.
			findViewById(R.id.settings_display_ambient_weather_celsius_layout).setVisibility(ambientEnabled && Prefs.getBoolean(context, "pref_display_weather_ambient") ? View.VISIBLE : View.GONE);
			findViewById(R.id.settings_display_ambient_weather_humidity_layout).setVisibility(ambientEnabled && Prefs.getBoolean(context, "pref_display_weather_ambient") ? View.VISIBLE : View.GONE);
			findViewById(R.id.settings_display_ambient_weather_feels_like_layout).setVisibility(ambientEnabled && Prefs.getBoolean(context, "pref_display_weather_ambient") ? View.VISIBLE : View.GONE);
			findViewById(R.id.settings_display_ambient_weather_alerts_layout).setVisibility(ambientEnabled && Prefs.getBoolean(context, "pref_display_weather_ambient") ? View.VISIBLE : View.GONE);
			// The vibrate row is the only one needing three flags: ambient, weather and alerts all
			// true. It has no entry in the first pass, so it keeps whatever visibility it had
			// until this line sets it.
			findViewById(R.id.settings_display_ambient_weather_alerts_vibrate_layout).setVisibility(ambientEnabled && Prefs.getBoolean(context, "pref_display_weather_ambient") && Prefs.getBoolean(context, "pref_display_weather_alerts") ? View.VISIBLE : View.GONE);
			// The main color row shows only if ambient is on, at least one of date, clock or
			// battery level is on, and dynamic colors is off. With date and clock both false and
			// battery level false it is GONE, even with dynamic colors off.
			findViewById(R.id.settings_display_ambient_color_layout).setVisibility(ambientEnabled && (Prefs.getBoolean(context, "pref_display_ambient_date", true) || Prefs.getBoolean(context, "pref_display_ambient_clock", true) || Prefs.getBoolean(context, "pref_display_ambient_battery_level")) && !Prefs.getBoolean(context, "pref_display_ambient_dynamic_colors") ? View.VISIBLE : View.GONE);
			// The progress color row depends only on the progress bar being on and dynamic colors
			// being off, besides the master flag.
			findViewById(R.id.settings_display_ambient_progress_color_label_layout).setVisibility(ambientEnabled && Prefs.getBoolean(context, "pref_display_ambient_progress", true) && !Prefs.getBoolean(context, "pref_display_ambient_dynamic_colors") ? View.VISIBLE : View.GONE);
		}
	}

	private void enqueueWeatherWork() {
		// The weather job only runs while the device has a network connection.
		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();
		// The repeat interval is read as a whole number of hours from resources and tagged
		// "weather_worker" as well.
		PeriodicWorkRequest.Builder updateBuilder = new PeriodicWorkRequest.Builder(Weather.class, resources.getInteger(R.integer.worker_weather_update_hours), TimeUnit.HOURS)
				.setConstraints(constraints)
				.addTag("weather_worker");
		// Enqueued under a unique name with UPDATE, so calling this repeatedly from the toggles
		// keeps a single scheduled job whose spec is updated instead of adding duplicates. The
		// same name is what toggleWeather cancels.
		WorkManager.getInstance(context).enqueueUniquePeriodicWork("weather_worker", ExistingPeriodicWorkPolicy.UPDATE, updateBuilder.build());
		AppUtils.refreshWidgets(context);
	}

	/**
	 * Shared toggle pattern: the switch is set to the negation of the stored value, then the
	 * preference is written with that same negation. Both reads happen before the write, so they
	 * agree; putting the write first would leave the switch showing the old state.
	 */
	private void toggleAmbientEnabled(View v) {
		((SwitchCompat) findViewById(R.id.settings_display_disable_ambient)).setChecked(!Prefs.getBoolean(context, "pref_display_ambient_enable", true));
		Prefs.put(context, "pref_display_ambient_enable", !Prefs.getBoolean(context, "pref_display_ambient_enable", true));
		// Re-evaluates every dependent row against the new master flag.
		refreshVisibility();
		// Sets the restart_app flag and stores the playlist_episodes resource integer under
		// home_id; both keys are read by code elsewhere.
		Prefs.put(context, "restart_app", true);
		Prefs.put(context, "home_id", resources.getInteger(R.integer.playlist_episodes));
		AppUtils.refreshWidgets(context);
	}

	/**
	 * Opens ColorPickerActivity with the preference key to store into, the parallel value and
	 * label arrays, the default as a String and a title. The new choice shows when onResume runs
	 * again on return.
	 */
	private void openAmbientColorPicker(View v) {
		final Intent i = new Intent(context, ColorPickerActivity.class);
		final Bundle extras = new Bundle();
		extras.putString("key", "pref_display_ambient_color");
		extras.putStringArray("options_values", resources.getStringArray(R.array.ambient_color_values));
		extras.putStringArray("options_text", resources.getStringArray(R.array.ambient_color_text));
		extras.putString("default", String.valueOf(resources.getInteger(R.integer.default_ambient_color)));
		extras.putString("title", getString(R.string.settings_display_ambient_color));
		i.putExtras(extras);
		startActivity(i);
	}

	/**
	 * Clock is one of the three options that keep the main color row visible, so visibility is
	 * recomputed after the write.
	 */
	private void toggleAmbientClock(View v) {
		((SwitchCompat) findViewById(R.id.settings_display_ambient_clock)).setChecked(!Prefs.getBoolean(context, "pref_display_ambient_clock", true));
		Prefs.put(context, "pref_display_ambient_clock", !Prefs.getBoolean(context, "pref_display_ambient_clock", true));
		AppUtils.refreshWidgets(context);
		refreshVisibility();
	}

	/**
	 * Date, like clock, defaults to true and counts toward showing the main color row.
	 */
	private void toggleAmbientDate(View v) {
		((SwitchCompat) findViewById(R.id.settings_display_ambient_date)).setChecked(!Prefs.getBoolean(context, "pref_display_ambient_date", true));
		Prefs.put(context, "pref_display_ambient_date", !Prefs.getBoolean(context, "pref_display_ambient_date", true));
		AppUtils.refreshWidgets(context);
		refreshVisibility();
	}

	/**
	 * Progress controls whether the progress color row can show.
	 */
	private void toggleAmbientProgress(View v) {
		((SwitchCompat) findViewById(R.id.settings_display_ambient_progress)).setChecked(!Prefs.getBoolean(context, "pref_display_ambient_progress", true));
		Prefs.put(context, "pref_display_ambient_progress", !Prefs.getBoolean(context, "pref_display_ambient_progress", true));
		AppUtils.refreshWidgets(context);
		refreshVisibility();
	}

	/**
	 * Battery level uses the single-argument getBoolean, unlike the clock, date and progress
	 * toggles, which default to true; it is the third option that keeps the main color row
	 * visible.
	 */
	private void toggleAmbientBatteryLevel(View v) {
		((SwitchCompat) findViewById(R.id.settings_display_ambient_battery_level)).setChecked(!Prefs.getBoolean(context, "pref_display_ambient_battery_level"));
		Prefs.put(context, "pref_display_ambient_battery_level", !Prefs.getBoolean(context, "pref_display_ambient_battery_level"));
		AppUtils.refreshWidgets(context);
		refreshVisibility();
	}

	/**
	 * Same launch as openAmbientColorPicker, but for the progress color key, its own default and
	 * title, while sharing the same value and label arrays.
	 */
	private void openProgressColorPicker(View v) {
		final Intent i = new Intent(context, ColorPickerActivity.class);
		final Bundle extras = new Bundle();
		extras.putString("key", "pref_display_ambient_progress_color");
		extras.putStringArray("options_values", resources.getStringArray(R.array.ambient_color_values));
		extras.putStringArray("options_text", resources.getStringArray(R.array.ambient_color_text));
		extras.putString("default", String.valueOf(resources.getInteger(R.integer.default_ambient_progress_color)));
		extras.putString("title", getString(R.string.settings_display_ambient_progress_color));
		i.putExtras(extras);
		startActivity(i);
	}

	/**
	 * Without permission only the request is launched and no preference changes; the launcher
	 * callback turns weather on if access is granted. The refreshVisibility call at the end still
	 * runs against the unchanged preferences.
	 */
	private void toggleWeather(View v) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissionRequestLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		else {
			((SwitchCompat) findViewById(R.id.settings_display_ambient_weather)).setChecked(!Prefs.getBoolean(context, "pref_display_weather_ambient"));
			// The switch above was already set from the same read, so the isChecked test below
			// matches the value written here.
			Prefs.put(context, "pref_display_weather_ambient", !Prefs.getBoolean(context, "pref_display_weather_ambient"));

			if (((SwitchCompat) findViewById(R.id.settings_display_ambient_weather)).isChecked()) {
				enqueueWeatherWork();
				findViewById(R.id.settings_display_ambient_weather_celsius_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.settings_display_ambient_weather_humidity_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.settings_display_ambient_weather_feels_like_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.settings_display_ambient_weather_alerts_layout).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.settings_display_ambient_weather_celsius_layout).setVisibility(View.GONE);
				findViewById(R.id.settings_display_ambient_weather_humidity_layout).setVisibility(View.GONE);
				findViewById(R.id.settings_display_ambient_weather_feels_like_layout).setVisibility(View.GONE);
				findViewById(R.id.settings_display_ambient_weather_alerts_layout).setVisibility(View.GONE);
				// Cancels the job by the same unique name enqueueWeatherWork schedules under.
				WorkCanceller.cancelUniqueWork(context, "weather_worker");
				// Turning weather off passes three alert ids (snow, rain, high temperature) to
				// Prefs.setDisabledAlerts.
				List<String> disabledAlerts = new ArrayList<>();
				disabledAlerts.add("weather_alert_snow");
				disabledAlerts.add("weather_alert_rain");
				disabledAlerts.add("weather_alert_high_temp");
				Prefs.setDisabledAlerts(context, disabledAlerts);
			}
		}
		// Runs in every path and makes the final visibility follow the stored flags, including the
		// vibrate row, which the branches above do not touch.
		refreshVisibility();
		AppUtils.refreshWidgets(context);
	}

	/**
	 * Each weather display option re-enqueues the job; enqueueWeatherWork also refreshes widgets,
	 * so no separate refresh is needed here.
	 */
	private void toggleWeatherCelsius(View v) {
		((SwitchCompat) findViewById(R.id.settings_display_ambient_weather_celsius)).setChecked(!Prefs.getBoolean(context, "pref_display_weather_celsius"));
		Prefs.put(context, "pref_display_weather_celsius", !Prefs.getBoolean(context, "pref_display_weather_celsius"));
		enqueueWeatherWork();
	}

	private void toggleWeatherHumidity(View v) {
		((SwitchCompat) findViewById(R.id.settings_display_ambient_weather_humidity)).setChecked(!Prefs.getBoolean(context, "pref_display_weather_humidity"));
		Prefs.put(context, "pref_display_weather_humidity", !Prefs.getBoolean(context, "pref_display_weather_humidity"));
		enqueueWeatherWork();
	}

	private void toggleWeatherFeelsLike(View v) {
		((SwitchCompat) findViewById(R.id.settings_display_ambient_weather_feels_like)).setChecked(!Prefs.getBoolean(context, "pref_display_weather_feels_like"));
		Prefs.put(context, "pref_display_weather_feels_like", !Prefs.getBoolean(context, "pref_display_weather_feels_like"));
		enqueueWeatherWork();
	}

	/**
	 * Turning dynamic colors on hides both color picker rows through refreshVisibility.
	 */
	private void toggleDynamicColors(View v) {
		((SwitchCompat) findViewById(R.id.settings_display_ambient_dynamic_colors)).setChecked(!Prefs.getBoolean(context, "pref_display_ambient_dynamic_colors"));
		Prefs.put(context, "pref_display_ambient_dynamic_colors", !Prefs.getBoolean(context, "pref_display_ambient_dynamic_colors"));
		AppUtils.refreshWidgets(context);
		refreshVisibility();
	}

	/**
	 * refreshVisibility runs before the branch, so the vibrate row shows or hides as soon as
	 * alerts change.
	 */
	private void toggleWeatherAlerts(View v) {
		((SwitchCompat) findViewById(R.id.settings_display_ambient_weather_alerts)).setChecked(!Prefs.getBoolean(context, "pref_display_weather_alerts"));
		Prefs.put(context, "pref_display_weather_alerts", !Prefs.getBoolean(context, "pref_display_weather_alerts"));
		refreshVisibility();

		// Off passes four ids, adding high humidity to the three used in toggleWeather, and
		// refreshes widgets directly. On re-enqueues the job, which refreshes widgets itself.
		if (!((SwitchCompat) findViewById(R.id.settings_display_ambient_weather_alerts)).isChecked()) {
			List<String> disabledAlerts = new ArrayList<>();
			disabledAlerts.add("weather_alert_snow");
			disabledAlerts.add("weather_alert_rain");
			disabledAlerts.add("weather_alert_high_temp");
			disabledAlerts.add("weather_high_humidity");
			Prefs.setDisabledAlerts(context, disabledAlerts);
			AppUtils.refreshWidgets(context);
		}
		else {
			enqueueWeatherWork();
		}
	}

	/**
	 * Only the switch, the preference and the widgets change here; no row's visibility depends on
	 * this flag.
	 */
	private void toggleWeatherAlertsVibrate(View v) {
		((SwitchCompat) findViewById(R.id.settings_display_ambient_weather_alerts_vibrate)).setChecked(!Prefs.getBoolean(context, "pref_display_weather_alerts_vibrate"));
		Prefs.put(context, "pref_display_weather_alerts_vibrate", !Prefs.getBoolean(context, "pref_display_weather_alerts_vibrate"));
		AppUtils.refreshWidgets(context);
		refreshVisibility();
	}
}
