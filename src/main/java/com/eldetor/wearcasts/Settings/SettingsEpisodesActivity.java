/*
 * Shows the episode-list preferences and builds the swipe-action choices from the current
 * playlists. onCreate fills the swipeActionValues and swipeActionTexts arrays, wires the row
 * listeners and, for non-premium users, disables the swipe-action and center-on-playing rows and
 * shows a locked summary. onResume maps stored integers back to display text through parallel
 * value and text arrays and refreshes the switches. The list-type options open
 * SettingsListActivity with a key, options, a default and a title, and the boolean options toggle
 * inline through Prefs.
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

import java.util.List;

import o8.AppActions;
import data.PlaylistStore;

import q8.Prefs;
import q8.Playlist;

import utils.ColorUtils;
import utils.AppUtils;

public class SettingsEpisodesActivity extends BaseActivity {
	/**
	 * Parallel arrays, where index i of the values array is the stored value for the label at
	 * index i of the texts array. They are filled once in onCreate and read both by onResume and
	 * by openSwipeActionSettings.
	 */
	String[] swipeActionValues;
	String[] swipeActionTexts;

	private final Context context = this;
	private Resources resources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings_episodes);

		resources = getResources();

		List<Playlist> playlists = PlaylistStore.getPlaylists(context);

		// The length is the playlist count plus two fixed entries; with 3 playlists both arrays
		// have length 5, and indices 2 to 4 hold the playlists in list order.
		swipeActionValues = new String[playlists.size() + 2];
		swipeActionTexts = new String[playlists.size() + 2];

		// Two fixed options, followed by one option per playlist
		swipeActionValues[0] = "0";
		swipeActionTexts[0] = getString(R.string.settings_podcasts_episodes_swipe_action_option_toggle);

		swipeActionValues[1] = "-1";
		swipeActionTexts[1] = getString(R.string.settings_podcasts_episodes_swipe_action_option_download);

		// Index i maps to playlist i - 2, so the upper bound playlists.size() + 1 is the last
		// slot; with zero playlists the loop does not run and only the two fixed options remain.
		for (int i = 2; i <= playlists.size() + 1; i++) {
			swipeActionValues[i] = String.valueOf(playlists.get(i - 2).getId());
			swipeActionTexts[i] = getString(R.string.settings_podcasts_episodes_swipe_action_option_playlist, playlists.get(i - 2).getName());
		}

		findViewById(R.id.settings_episodes_limit_layout).setOnClickListener(this::openEpisodeLimitSettings);
		findViewById(R.id.settings_episodes_swipe_action_layout).setOnClickListener(this::openSwipeActionSettings);
		findViewById(R.id.settings_episodes_sort_order_layout).setOnClickListener(this::openSortOrderSettings);
		findViewById(R.id.settings_episodes_hide_played_layout).setOnClickListener(this::toggleHidePlayed);
		findViewById(R.id.settings_episodes_center_on_playing_layout).setOnClickListener(this::toggleCenterOnPlaying);
		findViewById(R.id.settings_episodes_remove_skip_layout).setOnClickListener(this::toggleRemoveSkip);

		// A disabled layout does not deliver clicks, so the listeners attached above never open
		// these settings for non-premium users.
		if (!AppUtils.isPremium(context)) {
			final int disabledTextColor = ColorUtils.getColor(context, R.color.preference_disabled);

			((TextView) findViewById(R.id.settings_episodes_swipe_action_summary)).setText(context.getString(R.string.premium_locked));
			findViewById(R.id.settings_episodes_swipe_action_layout).setEnabled(false);

			((TextView) findViewById(R.id.settings_episodes_swipe_action_label)).setTextColor(disabledTextColor);
			((TextView) findViewById(R.id.settings_episodes_swipe_action_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);

			((TextView) findViewById(R.id.settings_episodes_center_on_playing_summary)).setText(context.getString(R.string.premium_locked));
			findViewById(R.id.settings_episodes_center_on_playing_layout).setEnabled(false);

			((SwitchCompat) findViewById(R.id.settings_episodes_center_on_playing)).setTextColor(disabledTextColor);
			((TextView) findViewById(R.id.settings_episodes_center_on_playing_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.settings_episodes_limit_summary)).setText(resources.getStringArray(R.array.episode_limit_text)[AppActions.indexOf(resources.getStringArray(R.array.episode_limit_values), Integer.valueOf(Prefs.getInt(context, "pref_episode_limit", resources.getInteger(R.integer.default_episode_limit))))]);
		((TextView) findViewById(R.id.settings_episodes_sort_order_summary)).setText(resources.getStringArray(R.array.sort_order_episodes_global_text)[AppActions.indexOf(resources.getStringArray(R.array.sort_order_episodes_global_values), Integer.valueOf(Prefs.getInt(context, "pref_display_episodes_sort_order", resources.getInteger(R.integer.default_episodes_sort_order_global))))]);
		((SwitchCompat) findViewById(R.id.settings_episodes_hide_played)).setChecked(Prefs.getBoolean(context, "pref_episodes_hide_played"));
		((SwitchCompat) findViewById(R.id.settings_episodes_remove_skip)).setChecked(Prefs.getBoolean(context, "pref_episodes_remove_skip"));

		// Without premium this block is skipped, so onResume does not overwrite the locked summary
		// and disabled switch set in onCreate.
		if (AppUtils.isPremium(context)) {
			// When the key has never been stored, the summary keeps whatever text the layout
			// defines rather than showing the default action.
			if (Prefs.contains(context, "pref_episodes_swipe_action")) {
				((TextView) findViewById(R.id.settings_episodes_swipe_action_summary)).setText(swipeActionTexts[AppActions.indexOf(swipeActionValues, Integer.valueOf(Prefs.getInt(context, "pref_episodes_swipe_action", resources.getInteger(R.integer.default_left_swipe_action))))]);
			}

			((SwitchCompat) findViewById(R.id.settings_episodes_center_on_playing)).setChecked(Prefs.getBoolean(context, "pref_playlist_center_playing"));
		}
	}

	private void openSortOrderSettings(View v) {
		Intent intent = new Intent(context, SettingsListActivity.class);
		Bundle extras = new Bundle();
		extras.putString("key", "pref_display_episodes_sort_order");
		extras.putStringArray("options_values", resources.getStringArray(R.array.sort_order_episodes_global_values));
		extras.putStringArray("options_text", resources.getStringArray(R.array.sort_order_episodes_global_text));
		extras.putString("default", String.valueOf(resources.getInteger(R.integer.default_episodes_sort_order_global)));
		extras.putString("title", getString(R.string.settings_podcasts_label_episodes_sort));
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * The switch and the stored value are both derived from the value read before the write;
	 * moving the write above the setChecked call would leave the switch showing the opposite of
	 * the stored state.
	 */
	private void toggleHidePlayed(View v) {
		((SwitchCompat) findViewById(R.id.settings_episodes_hide_played)).setChecked(!Prefs.getBoolean(context, "pref_episodes_hide_played"));
		Prefs.setValue(context, "pref_episodes_hide_played", !Prefs.getBoolean(context, "pref_episodes_hide_played"));
		AppActions.refresh(context);
		AppUtils.notifySettingsChanged(context);
	}

	private void toggleCenterOnPlaying(View v) {
		((SwitchCompat) findViewById(R.id.settings_episodes_center_on_playing)).setChecked(!Prefs.getBoolean(context, "pref_playlist_center_playing"));
		Prefs.setValue(context, "pref_playlist_center_playing", !Prefs.getBoolean(context, "pref_playlist_center_playing"));
		AppActions.refresh(context);
		AppUtils.notifySettingsChanged(context);
	}

	private void toggleRemoveSkip(View v) {
		((SwitchCompat) findViewById(R.id.settings_episodes_remove_skip)).setChecked(!Prefs.getBoolean(context, "pref_episodes_remove_skip"));
		Prefs.setValue(context, "pref_episodes_remove_skip", !Prefs.getBoolean(context, "pref_episodes_remove_skip"));
		AppUtils.notifySettingsChanged(context);
	}

	private void openEpisodeLimitSettings(View v) {
		Intent intent = new Intent(context, SettingsListActivity.class);
		Bundle extras = new Bundle();
		extras.putString("key", "pref_episode_limit");
		extras.putStringArray("options_values", resources.getStringArray(R.array.episode_limit_values));
		extras.putStringArray("options_text", resources.getStringArray(R.array.episode_limit_text));
		extras.putString("default", String.valueOf(resources.getInteger(R.integer.default_episode_limit)));
		// Only this list is flagged numeric, which tells SettingsListActivity that the
		// episode-limit options are numbers.
		extras.putBoolean("numeric", true);
		extras.putString("title", getString(R.string.settings_podcast_episode_limit_title));
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * Passes the arrays built in onCreate rather than resource arrays, so the options include the
	 * per-playlist entries. The default is sent as a string, like the option values.
	 */
	private void openSwipeActionSettings(View v) {
		Intent intent = new Intent(context, SettingsListActivity.class);
		Bundle extras = new Bundle();

		extras.putString("key", "pref_episodes_swipe_action");
		extras.putStringArray("options_values", swipeActionValues);
		extras.putStringArray("options_text", swipeActionTexts);
		extras.putString("default", String.valueOf(resources.getInteger(R.integer.default_left_swipe_action)));
		extras.putString("title", getString(R.string.settings_podcasts_label_episodes_swipe_action));
		intent.putExtras(extras);
		startActivity(intent);
	}
}
