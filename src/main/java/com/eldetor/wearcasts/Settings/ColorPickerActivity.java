/*
 * Shows a single-choice list for one string preference. The preference key, default value,
 * optional title and the parallel value and label arrays all come from the launching intent's
 * extras. The saved value, or the default, is handed to OptionsAdapter together with the arrays. A
 * delayed task smooth-scrolls the list to the saved value's row. When a title is supplied, it is
 * visible only while the list's first item is on screen.
 */
package com.eldetor.wearcasts.Settings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.CurvedTextView;

import com.eldetor.wearcasts.R;

import base.BaseActivity;

import f8.OptionsAdapter;

import java.util.Objects;

import q8.CenteringSmoothScroller;
import q8.Prefs;

import utils.AppUtils;

public class ColorPickerActivity extends BaseActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String preferenceValue;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_color_picker);

        // The intent must carry extras. "key" names the preference, and "default" is used when
        // that preference has no value.
        preferenceValue = Prefs.getString(this, getIntent().getExtras().getString("key"), getIntent().getExtras().getString("default"));

        CurvedTextView title = this.findViewById(R.id.color_picker_list_title);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        RecyclerView recyclerView = this.findViewById(R.id.color_picker_list);
        recyclerView.setLayoutManager(manager);

        // Without a title, the header is hidden and no scroll listener is installed, so it stays
        // hidden.
        if (getIntent().getExtras().getString("title") != null) {
            title.setText(getIntent().getExtras().getString("title"));
            title.setVisibility(View.VISIBLE);
            recyclerView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                    updateTitleVisibility(title, manager, v, scrollX, scrollY, oldScrollX, oldScrollY));
        } else {
            title.setVisibility(View.GONE);
        }

        OptionsAdapter adapter = new OptionsAdapter(this, getIntent().getExtras().getString("key"), preferenceValue,
                getIntent().getExtras().getStringArray("options_values"), getIntent().getExtras().getStringArray("options_text"));
        recyclerView.setAdapter(adapter);

        final RecyclerView.SmoothScroller smoothScroller = new CenteringSmoothScroller(this);

        // The scroll is posted 250 ms later through AppUtils' handler, after onCreate has
        // returned.
        AppUtils.getHandler().postDelayed(() -> scrollToSelected(adapter, preferenceValue, smoothScroller, manager), 250);
    }

    /**
     * Walks adapter.values and scrolls to the first entry equal to the saved value. With values
     * ["a","b","c"] and a saved "b", the target position is 1. If nothing matches, including a
     * null saved value against non-null entries, no scroll happens.
     */
    private static void scrollToSelected(OptionsAdapter adapter, String preferenceValue, RecyclerView.SmoothScroller smoothScroller, LinearLayoutManager manager) {
        int selectedPosition = 0;
        for (String value: adapter.values) {
            if (Objects.equals(preferenceValue, value)) {
                smoothScroller.setTargetPosition(selectedPosition);
                manager.startSmoothScroll(smoothScroller);
                break;
            }
            selectedPosition++;
        }
    }

    /**
     * Only the first visible item position matters here, and the scroll offsets passed in are
     * ignored.
     */
    private static void updateTitleVisibility(CurvedTextView title, LinearLayoutManager manager, View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        title.setVisibility(manager.findFirstVisibleItemPosition() == 0 ? View.VISIBLE : View.GONE);
    }
}
