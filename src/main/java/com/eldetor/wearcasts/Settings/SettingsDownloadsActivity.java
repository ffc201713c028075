/*
 * Lets the user view and flip the download-related preferences, and opens a separate list screen
 * for the auto-delete choice. onCreate wires each row's click listener and hides the
 * Bluetooth-settings row when the device has no such settings. onResume re-reads every preference
 * through Prefs, so the switches and the auto-delete summary also pick up changes made on the list
 * screen. Each toggle handler updates its switch, writes the inverted preference, and then calls
 * AppUtils.notifySettingsChanged, sometimes together with AppActions.refresh or by setting an
 * alert-shown flag.
 */
package com.eldetor.wearcasts.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import com.eldetor.wearcasts.R;

import base.BaseActivity;

import o8.AppActions;

import q8.Prefs;

import utils.AppUtils;

public class SettingsDownloadsActivity extends BaseActivity {
	/**
	 * Kept as a field so the lambdas and handlers below can pass the activity as a Context without
	 * qualifying this.
	 */
	private final Context context = this;
	/**
	 * Assigned in onCreate, so it is only valid once onCreate has run; onResume and
	 * openAutoDeleteSettings depend on that ordering.
	 */
	private Resources resources;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings_downloads);

		resources = getResources();

		// The row is hidden, but its listener is still attached below; a view that is GONE
		// receives no clicks, so the handler cannot fire.
		if (!AppUtils.hasBluetoothSettings(context)) {
			findViewById(R.id.settings_downloads_open_bluetooth_settings_layout).setVisibility(View.GONE);
		}

		findViewById(R.id.settings_downloads_auto_download_missing_layout).setOnClickListener(this::toggleAutoDownloadMissing);
		findViewById(R.id.settings_downloads_high_bandwidth_auto_connect_layout).setOnClickListener(this::toggleHighBandwidthAutoConnect);
		findViewById(R.id.settings_downloads_complete_notification_layout).setOnClickListener(this::toggleCompleteNotification);
		findViewById(R.id.settings_downloads_all_not_downloaded_layout).setOnClickListener(this::toggleAllNotDownloaded);
		findViewById(R.id.settings_downloads_complete_sound_layout).setOnClickListener(this::toggleCompleteSound);
		findViewById(R.id.settings_downloads_open_bluetooth_settings_layout).setOnClickListener(this::toggleOpenBluetoothSettings);
		findViewById(R.id.settings_downloads_wifi_layout).setOnClickListener(this::toggleWifi);
		findViewById(R.id.settings_downloads_show_manager_phone_download_layout).setOnClickListener(this::toggleShowManagerPhoneDownload);
		findViewById(R.id.settings_downloads_auto_delete_layout).setOnClickListener(this::openAutoDeleteSettings);
	}

	@Override
	public void onResume() {
		super.onResume();
		((SwitchCompat) findViewById(R.id.settings_downloads_all_not_downloaded)).setChecked(Prefs.getBoolean(context, "pref_downloads_all_not_downloaded"));
		((SwitchCompat) findViewById(R.id.settings_downloads_high_bandwidth_auto_connect)).setChecked(Prefs.getBoolean(context, "pref_high_bandwidth_auto_connect_network"));
		((SwitchCompat) findViewById(R.id.settings_downloads_complete_notification)).setChecked(Prefs.getBooleanOrDefault(context, "pref_downloads_complete_notification", true));
		((SwitchCompat) findViewById(R.id.settings_downloads_complete_sound)).setChecked(Prefs.getBooleanOrDefault(context, "pref_download_complete_sound", true));
		((SwitchCompat) findViewById(R.id.settings_downloads_wifi)).setChecked(Prefs.getBoolean(context, "pref_download_wifi"));
		((SwitchCompat) findViewById(R.id.settings_downloads_auto_download_missing)).setChecked(Prefs.getBooleanOrDefault(context, "pref_download_auto_download_missing", true));
		((SwitchCompat) findViewById(R.id.settings_downloads_show_manager_phone_download)).setChecked(Prefs.getBooleanOrDefault(context, "pref_download_show_manager_phone_download", true));
		((SwitchCompat) findViewById(R.id.settings_downloads_open_bluetooth_settings)).setChecked(Prefs.getBoolean(context, "pref_download_open_bluetooth_settings"));

		((TextView) findViewById(R.id.settings_downloads_auto_delete_summary)).setText(resources.getStringArray(R.array.downloads_auto_delete_text)[AppActions.indexOf(resources.getStringArray(R.array.downloads_auto_delete_values), Integer.valueOf(Prefs.getInt(context, "pref_downloads_auto_delete", resources.getInteger(R.integer.default_downloads_auto_delete))))]);
	}

	/**
	 * Both the switch and the stored value are computed from the same stored value before it is
	 * written. If the write came first, the second read would see the new value and the switch
	 * would show the opposite state. An unset key counts as true here, so the first tap stores
	 * false.
	 */
	private void toggleAutoDownloadMissing(View layout) {
		((SwitchCompat) findViewById(R.id.settings_downloads_auto_download_missing)).setChecked(!Prefs.getBooleanOrDefault(context, "pref_download_auto_download_missing", true));
		Prefs.setValue(context, "pref_download_auto_download_missing", !Prefs.getBooleanOrDefault(context, "pref_download_auto_download_missing", true));
		AppActions.refresh(context);
		AppUtils.notifySettingsChanged(context);
		// Marks the alert flag as shown, so toggling this row counts as having seen it.
		Prefs.setValue(context, "auto_connect_network_alert_shown", true);
	}

	private void toggleHighBandwidthAutoConnect(View v) {
		((SwitchCompat) findViewById(R.id.settings_downloads_high_bandwidth_auto_connect)).setChecked(!Prefs.getBoolean(context, "pref_high_bandwidth_auto_connect_network"));
		Prefs.setValue(context, "pref_high_bandwidth_auto_connect_network", !Prefs.getBoolean(context, "pref_high_bandwidth_auto_connect_network"));
		AppUtils.notifySettingsChanged(context);
	}

	private void toggleCompleteNotification(View v) {
		((SwitchCompat) findViewById(R.id.settings_downloads_complete_notification)).setChecked(!Prefs.getBooleanOrDefault(context, "pref_downloads_complete_notification", true));
		Prefs.setValue(context, "pref_downloads_complete_notification", !Prefs.getBooleanOrDefault(context, "pref_downloads_complete_notification", true));
		AppUtils.notifySettingsChanged(context);
	}

	private void toggleAllNotDownloaded(View v) {
		((SwitchCompat) findViewById(R.id.settings_downloads_all_not_downloaded)).setChecked(!Prefs.getBoolean(context, "pref_downloads_all_not_downloaded"));
		Prefs.setValue(context, "pref_downloads_all_not_downloaded", !Prefs.getBoolean(context, "pref_downloads_all_not_downloaded"));
		// Setting the flag when the user toggles this option records that the related alert no
		// longer needs to be shown.
		Prefs.setValue(context, "auto_download_alert_shown", true);
		AppUtils.notifySettingsChanged(context);
		AppActions.refresh(context);
	}

	private void toggleCompleteSound(View v) {
		((SwitchCompat) findViewById(R.id.settings_downloads_complete_sound)).setChecked(!Prefs.getBooleanOrDefault(context, "pref_download_complete_sound", true));
		Prefs.setValue(context, "pref_download_complete_sound", !Prefs.getBooleanOrDefault(context, "pref_download_complete_sound", true));
		AppUtils.notifySettingsChanged(context);
		AppActions.refresh(context);
		// Android fixes a notification channel's sound once the channel exists, so deleting the
		// channel lets it be created again with the new sound preference.
		NotificationManagerCompat.from(getApplicationContext()).deleteNotificationChannel(getPackageName() + ".downloadscomplete");
	}

	private void toggleOpenBluetoothSettings(View v) {
		((SwitchCompat) findViewById(R.id.settings_downloads_open_bluetooth_settings)).setChecked(!Prefs.getBoolean(context, "pref_download_open_bluetooth_settings"));
		Prefs.setValue(context, "pref_download_open_bluetooth_settings", !Prefs.getBoolean(context, "pref_download_open_bluetooth_settings"));
		AppUtils.notifySettingsChanged(context);
		// Records that the Bluetooth-settings alert has been seen once the user toggles this
		// option.
		Prefs.setValue(context, "bluetooth_settings_alert_shown", true);
	}

	private void toggleWifi(View v) {
		((SwitchCompat) findViewById(R.id.settings_downloads_wifi)).setChecked(!Prefs.getBoolean(context, "pref_download_wifi"));
		Prefs.setValue(context, "pref_download_wifi", !Prefs.getBoolean(context, "pref_download_wifi"));
		AppUtils.notifySettingsChanged(context);
	}

	private void toggleShowManagerPhoneDownload(View v) {
		((SwitchCompat) findViewById(R.id.settings_downloads_show_manager_phone_download)).setChecked(!Prefs.getBooleanOrDefault(context, "pref_download_show_manager_phone_download", true));
		Prefs.setValue(context, "pref_download_show_manager_phone_download", !Prefs.getBooleanOrDefault(context, "pref_download_show_manager_phone_download", true));
		AppUtils.notifySettingsChanged(context);
	}

	/**
	 * SettingsListActivity receives the preference key, the parallel value and text arrays, the
	 * default as a string and a title. When that screen closes, onResume refreshes the summary
	 * from the stored integer. The two arrays must stay index-aligned: if the stored value matches
	 * the third entry of downloads_auto_delete_values, the summary shows the third entry of
	 * downloads_auto_delete_text.
	 */
	private void openAutoDeleteSettings(View v) {
		Intent intent = new Intent(context, SettingsListActivity.class);
		Bundle extras = new Bundle();
		extras.putString("key", "pref_downloads_auto_delete");
		extras.putStringArray("options_values", resources.getStringArray(R.array.downloads_auto_delete_values));
		extras.putStringArray("options_text", resources.getStringArray(R.array.downloads_auto_delete_text));
		extras.putString("default", String.valueOf(resources.getInteger(R.integer.default_downloads_auto_delete)));
		extras.putString("title", getString(R.string.settings_podcasts_label_downloads_auto_delete));
		intent.putExtras(extras);
		startActivity(intent);
	}
}
