/*
 * Shows each Category as a radio-button row, building a fresh row through getRowView for both the
 * closed and the drop-down view, collapsing the row whose sort order equals hiddenId and checking
 * the one whose sort order equals selectedId.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Category;

import java.util.ArrayList;
import java.util.List;

import app.media.util.WearCastsUtils;

public final class ChoiceListAdapter extends ArrayAdapter {

    public List items;

    final int hiddenId;

    final int selectedId;


    public ChoiceListAdapter(Context context, List items) {
        super(context, 0, items);

        // A private copy backs the rows, while the list given to super still decides the row
        // count, so both must stay the same length.
        this.items = new ArrayList<Category>();
        this.items.clear();
        this.items.addAll(items);

        // Zero turns hiding off, since getRowView only hides when hiddenId is nonzero.
        hiddenId = 0;
        selectedId = 0;
    }

    public ChoiceListAdapter(Context context, List items, int hiddenId, int selectedId) {
        super(context, 0, items);

        this.items = new ArrayList<Category>();
        this.items.clear();
        this.items.addAll(items);

        this.hiddenId = hiddenId;
        this.selectedId = selectedId;
    }


    View getRowView(int index, ViewGroup parent) {
        View row = WearCastsUtils.inflateViewInGroup(parent, R.layout.content_choice_row);
        // The hidden row is still returned, as a gone view of height 1, so positions keep matching
        // items.
        if (hiddenId != 0 && hiddenId == ((Category)items.get(index)).getSortOrder()) {
            row.setVisibility(View.GONE);
            row.getLayoutParams().height = 1;
        } else {
            MaterialRadioButton radioButton = row.findViewById(R.id.radio_button);
            radioButton.setText(((Category) items.get(index)).getName());
            radioButton.setChecked(selectedId == ((Category) items.get(index)).getSortOrder());
            row.setVisibility(View.VISIBLE);
        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, parent);
    }

}
