/*
 * Shows each label as a radio-button row, building a fresh row through getOptionView for both
 * views and checking the row whose value equals selectedValue.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.eldetor.wearcasts.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.media.util.WearCastsUtils;

public final class RadioOptionAdapter extends ArrayAdapter {

    final String selectedValue;

    public final List values;

    final List labels;


    public RadioOptionAdapter(Context context, List values, List labels) {
        super(context, 0, values);

        // With no selection, Objects.equals matches only a null value, so normally no row is
        // checked.
        this.selectedValue = null;

        this.values = new ArrayList(values.size());
        this.values.addAll(values);

        // labels is read at the same position as values, and the row count comes from values, so
        // labels needs at least as many entries.
        this.labels = new ArrayList(labels.size());
        this.labels.addAll(labels);
    }

    public RadioOptionAdapter(Context context, String selectedValue, List values, List labels) {
        super(context, 0, values);

        this.selectedValue = selectedValue;

        this.values = new ArrayList(values.size());
        this.values.addAll(values);

        this.labels = new ArrayList(labels.size());
        this.labels.addAll(labels);
    }

    View getOptionView(int position, ViewGroup parent) {
        // convertView is ignored; each call inflates a new row.
        View row = WearCastsUtils.inflateViewInGroup(parent, R.layout.option_row);

        MaterialRadioButton radioButton = row.findViewById(R.id.radio);
        radioButton.setText((CharSequence)labels.get(position));
        // Objects.equals tolerates a null on either side, unlike calling equals on selectedValue.
        radioButton.setChecked(Objects.equals(selectedValue, values.get(position)));

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getOptionView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getOptionView(position, parent);
    }

}
