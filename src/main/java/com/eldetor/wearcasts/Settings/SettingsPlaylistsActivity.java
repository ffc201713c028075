/*
 * Playlist settings screen: rows open the playlist organiser, or a SettingsListActivity for the
 * custom sort order or the episode playlist count, and two rows flip boolean preferences. Each
 * toggle writes the flipped value and calls notifySettingsChanged; the remove-on-end toggle also
 * calls syncPreferences. onResume re-reads the preferences into the switches and summaries, so a
 * value chosen in the list screen shows up on return. The episode playlist and its count are
 * premium-only: onCreate disables that row for non-premium users, and updateEpisodeCountSummary
 * shows the count row only when the user is premium and the playlist is enabled.
 */
package com.eldetor.wearcasts.Settings;

import android.content.Context;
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

import utils.ColorUtils;
import utils.AppUtils;

public class SettingsPlaylistsActivity extends BaseActivity {
	/**
	 * The activity itself, used as the Context for Prefs and AppUtils calls.
	 */
	private final Context context = this;
	/**
	 * Set in onCreate before any click handler or onResume reads it.
	 */
	private Resources resources;

	/**
	 * The summary label is found by locating the stored int in the value array with
	 * AppActions.indexOf and reading the same index from the text array, so the two arrays must
	 * stay parallel and in the same order.
	 */
	private void updateEpisodeCountSummary() {
		if (AppUtils.isPremium(context) && Prefs.getBoolean(context, "pref_display_episode_playlist", true)) {
			findViewById(R.id.settings_playlists_episode_playlist_count_layout).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.settings_playlists_episode_playlist_count_summary)).setText(resources.getStringArray(R.array.playlist_episode_count_text)[AppActions.indexOf(resources.getStringArray(R.array.playlist_episode_count_value), Prefs.getInt(context, "pref_display_episode_playlist_count", resources.getInteger(R.integer.default_episode_playlist_count)))]);
		} else {
			findViewById(R.id.settings_playlists_episode_playlist_count_layout).setVisibility(View.GONE);
		}
	}

	private void openOrganize(View v) {
		startActivity(new Intent(context, SettingsPlaylistsSelectActivity.class));
	}

	/**
	 * The extras use exactly the names SettingsListActivity reads; the integer default resource is
	 * sent as a string because that screen reads the default with getString.
	 */
	private void openCustomSortOrder(View v) {
		final Intent intent = new Intent(context, SettingsListActivity.class);
		final Bundle data = new Bundle();
		data.putString("key", "pref_playlist_custom_sort_order");
		data.putStringArray("options_values", resources.getStringArray(R.array.sort_order_playlist_custom_values));
		data.putStringArray("options_text", resources.getStringArray(R.array.sort_order_playlist_custom_text));
		data.putString("default", String.valueOf(resources.getInteger(R.integer.default_playlists_sort_by_custom)));
		data.putString("title", getString(R.string.settings_podcasts_title_playlist_custom_sort));
		intent.putExtras(data);
		startActivity(intent);
	}

	/**
	 * Same extras as the custom sort order, plus numeric set to true, which SettingsListActivity
	 * passes on to its adapter.
	 */
	private void openEpisodeCount(View v) {
		final Intent intent = new Intent(context, SettingsListActivity.class);
		final Bundle data = new Bundle();
		data.putString("key", "pref_display_episode_playlist_count");
		data.putStringArray("options_values", resources.getStringArray(R.array.playlist_episode_count_value));
		data.putStringArray("options_text", resources.getStringArray(R.array.playlist_episode_count_text));
		data.putString("default", String.valueOf(resources.getInteger(R.integer.default_episode_playlist_count)));
		data.putString("title", getString(R.string.settings_display_title_episode_playlist_count));
		data.putBoolean("numeric", true);
		intent.putExtras(data);
		startActivity(intent);
	}

	/**
	 * The switch is set to the negated stored value before the write, so both reads return the old
	 * value and switch and preference end in the same flipped state; writing first would make the
	 * switch show the old state.
	 */
	private void toggleEpisodePlaylist(View v) {
		((SwitchCompat) findViewById(R.id.settings_playlists_episode_playlist)).setChecked(!Prefs.getBoolean(context, "pref_display_episode_playlist", true));
		Prefs.put(context, "pref_display_episode_playlist", !Prefs.getBoolean(context, "pref_display_episode_playlist", true));
		AppUtils.notifySettingsChanged(context);
		// The count row's visibility depends on the flag just flipped, so it is recomputed here.
		updateEpisodeCountSummary();
	}

	/**
	 * Uses the same flip-before-write order as the episode playlist toggle, then syncs preferences
	 * before notifying.
	 */
	private void toggleRemoveOnEnd(View v) {
		((SwitchCompat) findViewById(R.id.settings_playlists_remove_onend)).setChecked(!Prefs.getBoolean(context, "pref_remove_playlist_onend", true));
		Prefs.put(context, "pref_remove_playlist_onend", !Prefs.getBoolean(context, "pref_remove_playlist_onend", true));
		AppActions.syncPreferences(context);
		AppUtils.notifySettingsChanged(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_playlists);
		// Cached before the handlers below or onResume can use it.
		resources = getResources();

		findViewById(R.id.settings_playlists_organize_layout).setOnClickListener(this::openOrganize);
		findViewById(R.id.settings_playlists_custom_sort_order_layout).setOnClickListener(this::openCustomSortOrder);
		findViewById(R.id.settings_playlists_episode_playlist_count_layout).setOnClickListener(this::openEpisodeCount);
		findViewById(R.id.settings_playlists_episode_playlist_layout).setOnClickListener(this::toggleEpisodePlaylist);
		findViewById(R.id.settings_playlists_remove_onend_layout).setOnClickListener(this::toggleRemoveOnEnd);

		// For non-premium users the summary shows the locked text, the row is disabled so its
		// toggle handler does not run on taps, and the colours are greyed; premium users get no
		// summary at all.
		if (!AppUtils.isPremium(context)) {
			((TextView) findViewById(R.id.settings_playlists_episode_playlist_summary)).setText(context.getString(R.string.premium_locked));
			findViewById(R.id.settings_playlists_episode_playlist_layout).setEnabled(false);
			((SwitchCompat) findViewById(R.id.settings_playlists_episode_playlist)).setTextColor(ColorUtils.getColor(context, R.color.preference_disabled));
			((TextView) findViewById(R.id.settings_playlists_episode_playlist_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
			findViewById(R.id.settings_playlists_episode_playlist_count_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.settings_playlists_episode_playlist_summary).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The switch is synced only for premium users. The custom sort label below depends on
		// premium status, and its summary uses the same parallel-array lookup as the count
		// summary.
		if (AppUtils.isPremium(context))
			((SwitchCompat) findViewById(R.id.settings_playlists_episode_playlist)).setChecked(Prefs.getBoolean(context, "pref_display_episode_playlist", true));
		((TextView) findViewById(R.id.settings_playlists_custom_sort_order_label)).setText(getString(AppUtils.isPremium(context) ? R.string.settings_playlists_label_custom_sort : R.string.settings_playlists_label_custom_sort_queue));
		((TextView) findViewById(R.id.settings_playlists_custom_sort_order_summary)).setText(resources.getStringArray(R.array.sort_order_playlist_custom_text)[AppActions.indexOf(resources.getStringArray(R.array.sort_order_playlist_custom_values), Prefs.getInt(context, "pref_playlist_custom_sort_order", resources.getInteger(R.integer.default_playlists_sort_by_custom)))]);

		((SwitchCompat) findViewById(R.id.settings_playlists_remove_onend)).setChecked(Prefs.getBoolean(context, "pref_remove_playlist_onend", true));

		// Runs on every resume, so a count picked in SettingsListActivity is shown once the user
		// comes back.
		updateEpisodeCountSummary();
	}
}
