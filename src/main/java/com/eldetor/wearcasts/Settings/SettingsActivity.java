/*
 * Settings landing screen: onCreate wires each label to open the general, watchlist, keywords or
 * about screen, and hooks a checkbox and an Android Auto switch to boolean preferences in Prefs.
 * onResume then sets those controls from the stored values each time the screen comes back, so
 * changes made elsewhere show up. When the "keywords_no_playlist_alert" flag is set, onResume
 * shows an alert once, clears the flag, and offers a button that opens the keywords screen.
 */
package com.eldetor.wearcasts.Settings;

import q8.Prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.eldetor.wearcasts.Activities.AboutActivity;
import com.eldetor.wearcasts.R;

import utils.ThemeUtils;
import utils.AndroidAutoUtils;

import base.BaseActivity;

import dialogs.AlertDialogBuilder;

public class SettingsActivity extends BaseActivity
{
	private final Context context = this;
	
	
	private void openGeneralSettings(View v) {
		startActivity(new Intent(context, SettingsGeneralActivity.class));
	}
	
	
	private void openWatchlistSettings(View v) {
		startActivity(new Intent(context, SettingsWatchlistActivity.class));
	}

	
	private void openKeywordsSettings(View v) {
		startActivity(new Intent(context, SettingsKeywordsActivity.class));
	}
	
	
	private void openAboutActivity(View v)
	{
		startActivity(new Intent(context, AboutActivity.class));
	}
	
	
	private void toggleShowAdvancedSettings(View v)
	{
		MaterialCheckBox showAdvancedSettings = findViewById(R.id.settings_landing_show_advanced);
		// The checkbox has already flipped when the click arrives, so its new state is stored as
		// is, with no inversion.
		Prefs.setBoolean(context, "pref_show_advanced_settings", showAdvancedSettings.isChecked());
	}
	
	
	private void toggleAndroidAuto(View v) {
		// This flips the stored value rather than reading the switch, so it stays in step with the
		// switch only because onResume sets the switch from this same key.
		Prefs.setBoolean(context, "android_auto_enabled", !Prefs.getBoolean(context, "android_auto_enabled"));
	}
	
	
	private static void dismissDialog(DialogInterface dialog, int i) {
		dialog.dismiss();
	}
	
	
	/**
	 * Starts the keywords screen before dismissing, so the alert's positive button leads the user
	 * straight to where the missing playlist can be set.
	 */
	private void openKeywordsSettingsAndDismiss(DialogInterface dialog, int i)
	{
		startActivity(new Intent(context, SettingsKeywordsActivity.class));
		dialog.dismiss();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_landing);
		
		getWindow().setStatusBarColor(ThemeUtils.getThemeColor(context));
		actionBar().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getThemeColor(context)));
		actionBar().setDisplayHomeAsUpEnabled(true);
		actionBar().setTitle(getString(R.string.menu_text_settings));
		
		findViewById(R.id.settings_landing_general_label).setOnClickListener(v -> openGeneralSettings(v));
		findViewById(R.id.settings_landing_watchlist_label).setOnClickListener(v -> openWatchlistSettings(v));
		findViewById(R.id.settings_landing_keywords_label).setOnClickListener(v -> openKeywordsSettings(v));
		findViewById(R.id.settings_landing_about_label).setOnClickListener(v -> openAboutActivity(v));
		findViewById(R.id.settings_landing_show_advanced).setOnClickListener(v -> toggleShowAdvancedSettings(v));
		
		SwitchCompat androidAuto = findViewById(R.id.settings_landing_android_auto);
		
		// On unsupported devices the switch is disabled and gets no listener, so the Android Auto
		// preference cannot be changed from this screen.
		if (AndroidAutoUtils.isAndroidAutoSupported(context))
		{
			androidAuto.setEnabled(true);
			androidAuto.setOnClickListener(v -> toggleAndroidAuto(v));
		}
		else {
			androidAuto.setEnabled(false);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow enabled in onCreate arrives with this id; finishing returns to whatever
		// screen opened this one.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (Prefs.getBoolean(context, "keywords_no_playlist_alert"))
		{
			AlertDialogBuilder builder = new AlertDialogBuilder(context, R.style.CustomAlertDialog);
			builder.setMessage(context.getString(R.string.alert_keywords_no_playlst));
			
			builder.setNegativeButton(context.getString(R.string.cancel), (dialog, i) -> dismissDialog(dialog, i));
			builder.setPositiveButton(context.getString(R.string.go_back), (dialog, i) -> openKeywordsSettingsAndDismiss(dialog, i)).show();
			
			// The alert is shown only once
			Prefs.remove(context, "keywords_no_playlist_alert");
		}
		
		// Without support the switch keeps the state its layout gives it, whatever the stored
		// preference holds.
		if (AndroidAutoUtils.isAndroidAutoSupported(context)) {
			((SwitchCompat) findViewById(R.id.settings_landing_android_auto)).setChecked(Prefs.getBoolean(context, "android_auto_enabled"));
		}
		
		// Read again on every resume, so coming back from a sub-screen shows the current stored
		// value.
		MaterialCheckBox showAdvancedSettings = findViewById(R.id.settings_landing_show_advanced);
		showAdvancedSettings.setChecked(Prefs.getBoolean(context, "pref_show_advanced_settings"));
	}
}
