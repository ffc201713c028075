package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.wear.widget.drawer.WearableNavigationDrawerView;

import java.util.ArrayList;
import java.util.List;

import models.NavItem;
import utils.AppUtils;

/**
 * The episode screen's navigation drawer: one page per NavItem, with its label and icon. The items are a copy the
 * caller refills (items) before notifyDataSetChanged.
 */
public class NavDrawerAdapter extends WearableNavigationDrawerView.WearableNavigationDrawerAdapter {
    private final Context context;
    public final List<NavItem> items;

    public NavDrawerAdapter(Context context, List<NavItem> items) {
        this.context = context;
        this.items = new ArrayList<>(items);
    }

    @Override
    public CharSequence getItemText(int pos) {
        return items.get(pos).getTitle();
    }

    @Override
    public Drawable getItemDrawable(int pos) {
        return AppUtils.getDrawable(context, items.get(pos).getIcon());
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
