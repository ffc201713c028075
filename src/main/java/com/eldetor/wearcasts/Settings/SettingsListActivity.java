/*
 * Shows a scrolling list of choices for one preference, with the key, default, title, option
 * values, labels and flags all taken from the launching intent's extras. onCreate reads the stored
 * value and hands it with those extras to an OptionsListAdapter. A scroll listener hides the
 * curved title once the first row leaves the top. After a 250 ms delay the list smooth-scrolls so
 * that the row matching the stored value is centered.
 */
package com.eldetor.wearcasts.Settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.CurvedTextView;

import com.eldetor.wearcasts.R;

import base.BaseActivity;

import f8.OptionsListAdapter;

import java.util.Objects;

import q8.CenteringSmoothScroller;
import q8.Prefs;
import q8.Episode;

import utils.AppUtils;

public class SettingsListActivity extends BaseActivity {
	/**
	 * Visibility depends only on the first visible adapter position: once row 1 is topmost the
	 * title is GONE, and scrolling back until row 0 shows again restores it.
	 */
	private static void updateTitleVisibility(CurvedTextView titleView, LinearLayoutManager linearLayoutManager, View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		final int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
		titleView.setVisibility((firstItemPosition == 0) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Walks optionValues with a running index and scrolls to the first match, e.g. a current value
	 * "30" at index 2 sets target 2. Objects.equals means a null current value matches only a null
	 * option, and when nothing matches no scroll starts.
	 */
	private void scrollToSelected(OptionsListAdapter adapter, String currentValue, LinearLayoutManager linearLayoutManager) {
		final RecyclerView.SmoothScroller smoothScroller = new CenteringSmoothScroller(this);
		int currentIndex = 0;
		for (String option:adapter.optionValues) {
			if (Objects.equals(currentValue, option)) {
				smoothScroller.setTargetPosition(currentIndex);
				linearLayoutManager.startSmoothScroll(smoothScroller);
				break;
			}
			currentIndex++;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_list_activity);

		final Bundle extras = getIntent().getExtras();

		// Requires the launching intent to carry extras; the preference key and the fallback
		// default both come from them.
		String key = extras.getString("key");
		// The stored value wins, and the "default" extra is used only when nothing is stored under
		// the key.
		String currentValue = Prefs.getString(this, key, extras.getString("default"));

		CurvedTextView titleView = findViewById(R.id.settings_list_title);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		RecyclerView listView = findViewById(R.id.settings_list_list);
		listView.setLayoutManager(linearLayoutManager);

		// When the title extra is missing or empty, the title from the layout stays.
		if(!TextUtils.isEmpty(extras.getString("title")))
			titleView.setText(extras.getString("title"));

		// Values and texts are parallel arrays, so index i of one labels index i of the other;
		// missing boolean extras read as false and a missing "item" gives a null Episode.
		OptionsListAdapter adapter = new OptionsListAdapter(this, extras.getString("key"), (Episode) extras.getSerializable("item"), currentValue, extras.getStringArray("options_values"), extras.getStringArray("options_text"), extras.getBoolean("numeric"), false, extras.getBoolean("generic_list"));
		listView.setAdapter(adapter);

		listView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> updateTitleVisibility(titleView, linearLayoutManager, v, scrollX, scrollY, oldScrollX, oldScrollY));
		// scroll to the current value once the list has been laid out
		AppUtils.getHandler().postDelayed(() -> scrollToSelected(adapter, currentValue, linearLayoutManager), 250);
	}
}
