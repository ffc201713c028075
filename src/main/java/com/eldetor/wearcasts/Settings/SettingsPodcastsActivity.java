/*
 * Podcast settings screen with two rows: one opens SettingsListActivity to pick the sort order,
 * the other flips pref_hide_empty, refreshes the podcasts and notifies that settings changed.
 * onResume re-reads both preferences, so a sort order chosen in the list screen appears on return.
 */
package com.eldetor.wearcasts.Settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.eldetor.wearcasts.R;

import base.BaseActivity;

import o8.AppActions;

import q8.Prefs;

import utils.AppUtils;

public class SettingsPodcastsActivity extends BaseActivity {
	private final Activity activity = this;
	private Resources resources;

	/**
	 * The extras use the names SettingsListActivity reads, with the integer default resource sent
	 * as a string.
	 */
	private void openSortOrder(View v){
		final Intent intent = new Intent(activity, SettingsListActivity.class);
		final Bundle data = new Bundle();
		data.putString("key", "pref_display_podcasts_sort_order");
		data.putStringArray("options_values", resources.getStringArray(R.array.sort_order_podcasts_values));
		data.putStringArray("options_text", resources.getStringArray(R.array.sort_order_podcasts_text));
		data.putString("default", String.valueOf(resources.getInteger(R.integer.default_podcasts_sort_by)));
		data.putString("title", getString(R.string.settings_podcasts_label_podcast_sort));
		intent.putExtras(data);
		startActivity(intent);
	}

	/**
	 * The switch is set from the negated old flag before the write, so the switch and the stored
	 * value flip together; the refresh then runs with the new value already stored.
	 */
	private void toggleHideEmpty(View v){
		((SwitchCompat) findViewById(R.id.settings_podcasts_hide_empty)).setChecked(!Prefs.getFlag(activity, "pref_hide_empty"));
		Prefs.put(activity, "pref_hide_empty", !Prefs.getFlag(activity, "pref_hide_empty"));
		AppActions.refreshPodcasts(activity);
		AppUtils.notifySettingsChanged(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_podcasts);
		resources = getResources();

		findViewById(R.id.settings_podcasts_sort_order_layout).setOnClickListener(this::openSortOrder);
		findViewById(R.id.settings_podcasts_hide_empty_layout).setOnClickListener(this::toggleHideEmpty);
	}

	@Override
	public void onResume(){
		// The sort summary finds the stored int in the values array and reads the same index from
		// the text array, so those two arrays must stay parallel.
		super.onResume();

		((SwitchCompat) findViewById(R.id.settings_podcasts_hide_empty)).setChecked(Prefs.getBoolean(activity, "pref_hide_empty", false));
		((TextView) findViewById(R.id.settings_podcasts_sort_order_summary)).setText(resources.getStringArray(R.array.sort_order_podcasts_text)[AppActions.indexOf(resources.getStringArray(R.array.sort_order_podcasts_values), Prefs.getInt(activity, "pref_display_podcasts_sort_order", resources.getInteger(R.integer.default_podcasts_sort_by)))]);
	}
}
