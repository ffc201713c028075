/*
 * Shows and edits the preferences for locally stored audio. onCreate attaches one click handler
 * per row, and it registers a single permission launcher. Depending on the Android version and
 * which storage or media permission is missing, it also shows a permission row that asks through
 * that launcher. Toggle handlers flip a boolean in Prefs, keep the matching switch in step and
 * call AppUtils.notifySettingChanged. List-valued options are handed to SettingsListActivity
 * through Bundle extras. onResume reloads every preference into the views, so a value picked in
 * SettingsListActivity appears when this screen returns to the front.
 */
package com.eldetor.wearcasts.Settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.eldetor.wearcasts.R;

import base.BaseActivity;

import o8.AppActions;

import q8.Prefs;

import utils.AppUtils;

public class SettingsFilesActivity extends BaseActivity {
	/**
	 * Alias for this activity, passed wherever Prefs, AppActions and AppUtils need a Context.
	 */
	private final Context context = this;
	/**
	 * Assigned in onCreate before any listener is attached; the list pickers, the filename-row
	 * check and onResume all read arrays and integers through it.
	 */
	private Resources resources;

	/**
	 * Callback of the RequestPermission launcher, receiving whether the one permission just asked
	 * for was granted. On grant the row is hidden and read_storage_alert_shown is recorded. On
	 * denial the row is made visible again so it can be tapped to ask once more.
	 */
	private void onStoragePermissionResult(Boolean granted) {
		if(granted) {
			AppActions.showToast(context, getString(R.string.saved));
			findViewById(R.id.settings_local_read_storage_permission_layout).setVisibility(View.GONE);
			Prefs.put(context, "read_storage_alert_shown", Boolean.TRUE);
		} else {
			findViewById(R.id.settings_local_read_storage_permission_layout).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the generic list picker for pref_local_sort_order. The values and text arrays are
	 * parallel: onResume finds the stored value's index in the first and shows the label at that
	 * index in the second. The default is sent as the string form of the integer resource.
	 */
	private void openSortOrderSettings(View v) {
		Intent intent = new Intent(context, SettingsListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("key", "pref_local_sort_order");
		bundle.putStringArray("options_values", resources.getStringArray(R.array.sort_order_playlist_local_values));
		bundle.putStringArray("options_text", resources.getStringArray(R.array.sort_order_playlist_local_text));
		bundle.putString("default", String.valueOf(resources.getInteger(R.integer.default_local_sort_order)));
		bundle.putString("title", getString(R.string.settings_podcasts_label_playlist_local_sort));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * The old value is read twice before anything is written, so the switch and the stored value
	 * both get the same inversion. The switch is set first; if the write came first, the second
	 * read would see the new value and set the switch back to the old state. The same order is
	 * used by every switch toggle here.
	 */
	private void toggleTransferIndicator(View v) {
		((SwitchCompat)findViewById(R.id.settings_local_transfer_indicator)).setChecked(!Prefs.getBoolean(context, "pref_local_transfer_indicator", true));
		Prefs.put(context, "pref_local_transfer_indicator", !Prefs.getBoolean(context, "pref_local_transfer_indicator", true));
		AppUtils.notifySettingChanged(context);
	}

	/**
	 * Each of the three request helpers launches the shared launcher for one permission, and the
	 * answer always arrives in onStoragePermissionResult, whichever helper was used. The view
	 * argument only matches the click-listener shape.
	 */
	private static void requestWriteStoragePermission(ActivityResultLauncher<String> launcher, View view) {
		launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static void requestReadStoragePermission(ActivityResultLauncher<String> launcher, View view) {
		launcher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private static void requestReadMediaAudioPermission(ActivityResultLauncher<String> launcher, View view) {
		launcher.launch(Manifest.permission.READ_MEDIA_AUDIO);
	}

	/**
	 * Same picker contract as the sort order, plus numeric set to true for this value list; the
	 * default comes from default_local_playback_speed.
	 */
	private void openPlaybackSpeedSettings(View v) {
		Intent intent = new Intent(context, SettingsListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("key", "pref_local_playback_speed");
		bundle.putStringArray("options_values", resources.getStringArray(R.array.playback_speed_podcast_values));
		bundle.putStringArray("options_text", resources.getStringArray(R.array.playback_speed_podcast_text));
		bundle.putString("default", String.valueOf(resources.getInteger(R.integer.default_local_playback_speed)));
		bundle.putBoolean("numeric", true);
		bundle.putString("title", getString(R.string.settings_podcasts_title_local_speed));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * The directory rows are checkboxes, which flip their own checked state on click, so only the
	 * preference is inverted here. Each directory preference defaults to true when unset.
	 */
	private void toggleAudiobooksDirectory(View v) {
		Prefs.put(context, "pref_local_directory_audiobooks", !Prefs.getBoolean(context, "pref_local_directory_audiobooks", true));
		AppUtils.notifySettingChanged(context);
	}

	private void toggleMusicDirectory(View v) {
		Prefs.put(context, "pref_local_directory_music", !Prefs.getBoolean(context, "pref_local_directory_music", true));
		AppUtils.notifySettingChanged(context);
	}

	private void togglePodcastsDirectory(View v) {
		Prefs.put(context, "pref_local_directory_podcasts", !Prefs.getBoolean(context, "pref_local_directory_podcasts", true));
		AppUtils.notifySettingChanged(context);
	}

	/**
	 * Besides flipping the switch and the preference, this toggle sets the restart_app flag and
	 * refreshes both content and player. When the screen was opened with the from_playlist extra
	 * set to true, home_id is first pointed at the local playlist.
	 */
	private void toggleSavePosition(View v) {
		((SwitchCompat)findViewById(R.id.settings_local_save_position)).setChecked(!Prefs.getBoolean(context, "pref_local_save_position", true));
		Prefs.put(context, "pref_local_save_position", !Prefs.getBoolean(context, "pref_local_save_position", true));
		if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("from_playlist"))
			Prefs.put(context, "home_id", resources.getInteger(R.integer.playlist_local));
		Prefs.put(context, "restart_app", Boolean.TRUE);
		AppActions.refreshContent(context);
		AppActions.refreshPlayer(context);
		AppUtils.notifySettingChanged(context);
	}

	/**
	 * This toggle and the skip toggle read their preference without an explicit default, so their
	 * first state is whatever Prefs returns for an unset key. Only content is refreshed, not the
	 * player.
	 */
	private void toggleDeleteOnEnd(View v) {
		((SwitchCompat)findViewById(R.id.settings_local_delete_onend)).setChecked(!Prefs.getBoolean(context, "pref_local_delete_onend"));
		Prefs.put(context, "pref_local_delete_onend", !Prefs.getBoolean(context, "pref_local_delete_onend"));
		AppActions.refreshContent(context);
		AppUtils.notifySettingChanged(context);
	}

	private void toggleDeleteOnSkip(View v) {
		((SwitchCompat)findViewById(R.id.settings_local_delete_on_skip)).setChecked(!Prefs.getBoolean(context, "pref_local_delete_skip"));
		Prefs.put(context, "pref_local_delete_skip", !Prefs.getBoolean(context, "pref_local_delete_skip"));
		AppActions.refreshContent(context);
		AppUtils.notifySettingChanged(context);
	}

	private void toggleSortFilenames(View v) {
		((SwitchCompat)findViewById(R.id.settings_local_sort_order_filenames)).setChecked(!Prefs.getBoolean(context, "pref_local_sort_filenames"));
		Prefs.put(context, "pref_local_sort_filenames", !Prefs.getBoolean(context, "pref_local_sort_filenames"));
		AppUtils.notifySettingChanged(context);
	}

	/**
	 * Called at the end of onResume, so a new sort order chosen in SettingsListActivity shows or
	 * hides the filename row when this screen comes back.
	 */
	private void updateSortFilenamesVisibility() {
		int sort_order = Prefs.getInt(context, "pref_local_sort_order", resources.getInteger(R.integer.default_local_sort_order));
		// The filename option is only shown for sort orders 10 and 15
		findViewById(R.id.settings_local_sort_order_filenames_layout).setVisibility(sort_order == 10 || sort_order == 15 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
		setContentView(R.layout.settings_files);
		// The Activity Result API requires registration before the activity is started. The
		// launcher is therefore created here and captured by the permission-row listeners below,
		// rather than being created on click.
		final ActivityResultLauncher<String> requestPermissionLauncher =
				registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onStoragePermissionResult);

		findViewById(R.id.settings_local_sort_order_layout).setOnClickListener(this::openSortOrderSettings);
		findViewById(R.id.settings_local_playback_speed_layout).setOnClickListener(this::openPlaybackSpeedSettings);
		findViewById(R.id.settings_local_directories_audiobooks).setOnClickListener(this::toggleAudiobooksDirectory);
		findViewById(R.id.settings_local_directories_music).setOnClickListener(this::toggleMusicDirectory);
		findViewById(R.id.settings_local_directories_podcasts).setOnClickListener(this::togglePodcastsDirectory);
		findViewById(R.id.settings_local_save_position_layout).setOnClickListener(this::toggleSavePosition);
		findViewById(R.id.settings_local_delete_onend_layout).setOnClickListener(this::toggleDeleteOnEnd);
		findViewById(R.id.settings_local_delete_on_skip_layout).setOnClickListener(this::toggleDeleteOnSkip);
		findViewById(R.id.settings_local_sort_order_filenames_layout).setOnClickListener(this::toggleSortFilenames);
		findViewById(R.id.settings_local_transfer_indicator_layout).setOnClickListener(this::toggleTransferIndicator);

		// The three tests run in order and at most one branch fires. On API 28 without write
		// access, the row asks for WRITE_EXTERNAL_STORAGE; if write is held, it falls through to
		// the read test, because 28 is not above S_V2. On API 30 the first test fails (not below
		// Q) and the row asks for READ_EXTERNAL_STORAGE if missing. On API 33 it asks for
		// READ_MEDIA_AUDIO. When the needed permission is held, the row keeps the visibility the
		// layout gave it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			findViewById(R.id.settings_local_read_storage_permission_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_local_read_storage_permission_layout).setOnClickListener(v -> requestWriteStoragePermission(requestPermissionLauncher, v));
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			findViewById(R.id.settings_local_read_storage_permission_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_local_read_storage_permission_layout).setOnClickListener(v -> requestReadStoragePermission(requestPermissionLauncher, v));
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			findViewById(R.id.settings_local_read_storage_permission_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.settings_local_read_storage_permission_layout).setOnClickListener(v -> requestReadMediaAudioPermission(requestPermissionLauncher, v));
		}
	}

	@Override
	public void onResume() {
		// Each summary looks up the stored value's position in the values array and shows the text
		// at the same position. The stored value is read as a string here, with the integer
		// default turned into its string form. The switches are reloaded with the same defaults
		// their toggles use.
		super.onResume();
		((TextView)findViewById(R.id.settings_local_sort_order_summary)).setText(resources.getStringArray(R.array.sort_order_playlist_local_text)
				[AppActions.indexOf(resources.getStringArray(R.array.sort_order_playlist_local_values), Prefs.getString(context, "pref_local_sort_order", String.valueOf(resources.getInteger(R.integer.default_local_sort_order))))]);
		((TextView)findViewById(R.id.settings_local_playback_speed_summary)).setText(resources.getStringArray(R.array.playback_speed_podcast_text)
				[AppActions.indexOf(resources.getStringArray(R.array.playback_speed_podcast_values), Prefs.getString(context, "pref_local_playback_speed", String.valueOf(resources.getInteger(R.integer.default_local_playback_speed))))]);
		((SwitchCompat)findViewById(R.id.settings_local_save_position)).setChecked(Prefs.getBoolean(context, "pref_local_save_position", true));
		((SwitchCompat)findViewById(R.id.settings_local_delete_onend)).setChecked(Prefs.getBoolean(context, "pref_local_delete_onend"));
		((SwitchCompat)findViewById(R.id.settings_local_delete_on_skip)).setChecked(Prefs.getBoolean(context, "pref_local_delete_skip"));
		((SwitchCompat)findViewById(R.id.settings_local_transfer_indicator)).setChecked(Prefs.getBoolean(context, "pref_local_transfer_indicator", true));
		((SwitchCompat)findViewById(R.id.settings_local_sort_order_filenames)).setChecked(Prefs.getBoolean(context, "pref_local_sort_filenames"));
		// The audiobooks checkbox is shown and loaded only on API 29 (Q) and above; below that it
		// is hidden and its preference is not read.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			findViewById(R.id.settings_local_directories_audiobooks).setVisibility(View.VISIBLE);
			((MaterialCheckBox)findViewById(R.id.settings_local_directories_audiobooks)).setChecked(Prefs.getBoolean(context, "pref_local_directory_audiobooks", true));
		} else {
			findViewById(R.id.settings_local_directories_audiobooks).setVisibility(View.GONE);
		}
		((MaterialCheckBox)findViewById(R.id.settings_local_directories_music)).setChecked(Prefs.getBoolean(context, "pref_local_directory_music", true));
		((MaterialCheckBox)findViewById(R.id.settings_local_directories_podcasts)).setChecked(Prefs.getBoolean(context, "pref_local_directory_podcasts", true));
		updateSortFilenamesVisibility();
	}
}
