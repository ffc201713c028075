/*
 * Lets the user pick a seconds value for the preference named by the "key" extra, either from a
 * preset list or by typing a custom value. Keys containing "_skip_start_time" use their own preset
 * values and labels. onCreate marks the stored value as custom when it is not among the presets,
 * and after 250 ms it either scrolls to the custom field or centers the matching preset row.
 * Pressing Done in the field stores the typed text under the key, sets custom_start_set and closes
 * the screen.
 */
package com.eldetor.wearcasts.Settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.wearcasts.R;

import base.BaseActivity;

import f8.OptionsListAdapter;

import java.util.Arrays;
import java.util.Objects;

import o8.AppActions;

import q8.CenteringSmoothScroller;
import q8.Prefs;

import utils.AppUtils;

public class SettingsSecondsActivity extends BaseActivity {
	private final Context context = this;
	/**
	 * Set in onCreate from the extras and read later when Done is pressed in the custom field.
	 */
	private String key;

	private void scrollToOtherLabel(NestedScrollView scrollView) {
		scrollView.smoothScrollTo(0, findViewById(R.id.settings_seconds_other_label).getTop());
	}

	/**
	 * post queues the scroll behind the view's pending work, so the label's getTop reflects a
	 * finished layout.
	 */
	private void scheduleScrollToOtherLabel(NestedScrollView scrollView) {
		scrollView.post(() -> scrollToOtherLabel(scrollView));
	}

	/**
	 * The first option equal to the value becomes the scroll target, e.g. a match at index 3
	 * centers row 3; with no match nothing scrolls.
	 */
	private void scrollToCurrentValue(String[] options, String value, LinearLayoutManager linearLayoutManager) {
		final RecyclerView.SmoothScroller smoothScroller = new CenteringSmoothScroller(context);
		int currentIndex = 0;
		for (String option: options) {
			if (Objects.equals(value, option)) {
				smoothScroller.setTargetPosition(currentIndex);
				linearLayoutManager.startSmoothScroll(smoothScroller);
				break;
			}
			currentIndex++;
		}
	}

	/**
	 * Only the Done action is handled and consumed by returning true; any other action returns
	 * false so default handling goes on. Empty text shows a validation error and keeps the screen
	 * open.
	 */
	private boolean onOtherValueAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			String value = null;
			if (!TextUtils.isEmpty(view.getText()))
				value = view.getText().toString();

			if (TextUtils.isEmpty(value)) {
				AppActions.showError(context, context.getString(R.string.validation_no_value));
			} else {
				// The text is stored as typed, and custom_start_set is raised only on this custom
				// path, never when a preset row is chosen.
				Prefs.put(context, key, value);
				Prefs.put(context, "custom_start_set", true);
				AppUtils.notifySettingsChanged(context);
				finish();
			}

			return true;
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_seconds_activity);
		final Resources resources = getResources();

		((TextView) findViewById(R.id.settings_seconds_other_label)).setText(getString(R.string.custom).concat(": "));

		final NestedScrollView scrollView = findViewById(R.id.settings_skip_times_scrollview);
		scrollView.setNestedScrollingEnabled(false);

		key = getIntent().getExtras().getString("key");
		String currentValue = Prefs.getString(context, key, getIntent().getExtras().getString("default"));
		// The same key test picks both the values and the texts below, so values and labels always
		// come from matching arrays.
		String[] optionValues = resources.getStringArray(key.contains("_skip_start_time") ? R.array.seconds_start_values : R.array.seconds_values);
		// a value outside the preset list was entered in the custom field
		boolean isCustom = !Arrays.asList(optionValues).contains(currentValue);

		final RecyclerView listView = findViewById(R.id.settings_skip_times_list);
		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
		listView.setLayoutManager(linearLayoutManager);

		// numeric is fixed to false, while the seconds and generic_list extras are passed through
		// and read as false when absent.
		final OptionsListAdapter adapter = new OptionsListAdapter(this, key, null, currentValue, optionValues, resources.getStringArray(key.contains("_skip_start_time") ? R.array.seconds_start_text : R.array.seconds_text), false, getIntent().getExtras().getBoolean("seconds"), getIntent().getExtras().getBoolean("generic_list"));
		listView.setAdapter(adapter);
		AppUtils.getHandler().postDelayed(() -> {
			if (isCustom)
				scheduleScrollToOtherLabel(scrollView);
			else
				scrollToCurrentValue(optionValues, currentValue, linearLayoutManager);
		}, 250);

		final EditText otherField = findViewById(R.id.settings_seconds_other);
		// The custom field is prefilled only for a stored value outside the presets: a stored
		// value of "0" that is not a preset leaves the field empty.
		if (isCustom && !currentValue.equals("0"))
			otherField.setText(currentValue);

		otherField.setOnEditorActionListener(this::onOtherValueAction);
	}
}
