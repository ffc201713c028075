/*
 * Shows watchlist episodes in a RecyclerView as a grid or a list. The layout, date visibility and
 * column count are read from preferences once in the constructor. Each bind recomputes the row
 * from its ItemInfo: date text, artwork, overlay, background tint, badge visibility and, in grid
 * mode, sizes and margins for the column count. While any item is selected, taps and long presses
 * change the selection through toggleSelection. Otherwise a tap resets the episode's new value in
 * SubscriptionStore and opens the episode list. That screen receives the playlists and media URLs
 * the owner placed on the public fields. moveItem swaps two rows.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.wearcasts.Activities.EpisodeListActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.download.SubscriptionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.media.util.ArtworkLoader;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;
import listeners.DragStartListener;

public final class WatchlistAdapter extends RecyclerView.Adapter<WatchlistAdapter.WatchlistHolder> {
    public final Integer columns;
    /**
     * Public and reassignable. It holds ItemInfo episodes, cast on each read, and its order sets
     * the adapter positions.
     */
    public List podcasts;
    /**
     * Starts empty; whatever the owner stores here is passed as-is to the episode list screen on a
     * tap.
     */
    public List playlists = new ArrayList();
    public final List selectedItems = new ArrayList();
    /**
     * Also starts empty and travels with the tap to the episode list under the media_urls key.
     */
    public ArrayList mediaUrls = new ArrayList();

    final Activity activity;
    final Resources resources;
    final DragStartListener changeListener;
    /**
     * When false, the date view is hidden for every row, whatever the episode holds.
     */
    final boolean showDate;
    final boolean gridView;

    public WatchlistAdapter(Activity activity, List items, DragStartListener changeListener) {
        this.activity = activity;
        this.resources = activity.getResources();
        this.podcasts = new ArrayList(items.size());
        this.podcasts.addAll(items);
        this.changeListener = changeListener;
        this.selectedItems.clear();
        this.showDate = PrefsHelper.getBooleanWithDefault(activity, "pref_watchlist_show_date", true);
        this.gridView = PrefsHelper.getBooleanWithDefault(activity, "pref_watchlist_grid_view", true);
        // The fallback column count is parsed from a string resource, so Integer.parseInt throws
        // NumberFormatException if that string is not a whole number.
        this.columns = PrefsHelper.getIntLenient(activity, "pref_watchlist_gridview_columns", Integer.parseInt(this.resources.getString(R.string.watchlist_gridview_columns_default)));
    }

    private void onItemClick(WatchlistHolder holder, View view) {
        int index = holder.getAdapterPosition();

        // A position of -1 (NO_POSITION) means the holder is being removed or waiting on layout.
        // Such taps only show a message.
        if (index > -1) {
            if (!this.selectedItems.isEmpty()) {
                toggleSelection(index);
            } else {
                ItemInfo item = (ItemInfo) this.podcasts.get(index);
                //reset the new flag
                SubscriptionStore.updateEpisodeValue(this.activity, item.getEpisodeId(), "new", 0);
                // Four extras go to EpisodeListActivity: the episode, the playlists, the media
                // URLs and the watchlist playlist id.
                HashMap extras = new HashMap(4);
                extras.put("podcast", item);
                extras.put("playlists", this.playlists);
                extras.put("media_urls", this.mediaUrls);
                extras.put("playlistid", this.resources.getInteger(R.integer.playlists_watchlistid));
                this.activity.startActivity(WearCastsUtils.createIntentWithExtras(this.activity, EpisodeListActivity.class, extras));
            }
        } else {
            WearCastsUtils.showMessage(view, this.activity.getString(R.string.almost));
        }
    }

    private boolean onItemLongClick(WatchlistHolder holder, View view) {
        int index = holder.getAdapterPosition();

        if (index > -1) {
            toggleSelection(index);
        } else {
            WearCastsUtils.showMessage(view, this.activity.getString(R.string.almost));
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /**
     * Keeps the episode's selected flag and selectedItems in step. The listener is told, then the
     * row is rebound with the selected or plain look.
     */
    void toggleSelection(int position) {
        ItemInfo episode = (ItemInfo) this.podcasts.get(position);
        if (episode.isSelected()) {
            episode.setSelected(false);
            this.selectedItems.remove(episode);
        } else {
            episode.setSelected(true);
            this.selectedItems.add(episode);
        }
        this.changeListener.onSelectionChanged();
        notifyItemChanged(position);
    }

    public void bindItem(WatchlistHolder holder, int position) {
        //set episode info
        ItemInfo episode = (ItemInfo) this.podcasts.get(position);

        // The date shows only when the setting is on and the episode has one. The stored date and
        // two patterns are handed to DateUtils for the displayed text.
        if (this.showDate && episode.getDate() != null) {
            holder.dateView.setText(DateUtils.formatRelativeDateWithPatterns(episode.getDate(), "yyyy-MM-dd HH:mm:ss", "MM/dd/yy"));
            holder.dateView.setVisibility(View.VISIBLE);
        } else {
            holder.dateView.setVisibility(View.GONE);
        }

        // SubscriptionStore picks the artwork source for the episode, and ArtworkLoader turns it
        // into the drawable.
        holder.artwork.setImageDrawable(ArtworkLoader.getArtworkDrawable(this.activity, SubscriptionStore.getArtworkSource(this.activity, episode)));

        //artwork overlay and indicator
        int titleColorId = ThemeColors.getColorRes(this.activity, R.color.content_primary_text);

        // mutate keeps this row's tint from being shared with other rows that load the same
        // drawable resource.
        Drawable background = DrawableCompat.wrap(WearCastsUtils.getDrawable(this.activity, R.drawable.podcast_container));
        background.mutate();
        holder.container.setBackground(background);

        // There are three mutually exclusive looks. Selected rows get the overlay and selected
        // tint with the badge hidden. Highlighted rows show the badge with the overlay. Plain rows
        // hide the badge and get a gradient only in grid mode.
        if (episode.isSelected()) {
            holder.artwork.setForeground(WearCastsUtils.getDrawable(this.activity, R.drawable.selected_item_overlay));
            DrawableCompat.setTint(background, ThemeColors.getColorRes(this.activity, R.color.subscription_background_selected));
            holder.dateView.setTextColor(titleColorId);
            holder.badgeView.setVisibility(View.GONE);
        } else if (episode.isHighlighted()) {
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.artwork.setForeground(WearCastsUtils.getDrawable(this.activity, R.drawable.selected_item_overlay));
            holder.artwork.setContentDescription(this.activity.getString(R.string.select_item_cl_label, episode.getChannel().getTitle()));
            holder.artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            DrawableCompat.setTint(background, ThemeColors.getColorRes(this.activity, gridView ? R.color.grid_item_background_tall : R.color.content_background));
            holder.dateView.setTextColor(ThemeColors.getColorRes(this.activity, R.color.content_secondary_text));
        } else {
            holder.artwork.setForeground(gridView ? WearCastsUtils.getDrawable(this.activity, R.drawable.sub_artwork_gradient) : null);
            // Padding is reset here because a recycled holder may carry padding set for an earlier
            // item.
            holder.artwork.setPadding(0, 0, 0, 0);
            holder.artwork.setContentDescription(this.activity.getString(R.string.item_cl_label, episode.getChannel().getTitle()));
            holder.artwork.setImportantForAccessibility(gridView ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.dateView.setTextColor(ThemeColors.getColorRes(this.activity, R.color.content_secondary_text));
            DrawableCompat.setTint(background, ThemeColors.getColorRes(this.activity, gridView ? R.color.content_background_grid_item : R.color.content_background));
            holder.badgeView.setVisibility(View.GONE);
        }

        // The date's top margin differs between grid and list layouts. Both branches set it, and
        // it is written back at the end.
        ViewGroup.MarginLayoutParams dateMargins = (ViewGroup.MarginLayoutParams) holder.dateView.getLayoutParams();

        if (this.gridView) {
            dateMargins.setMargins(0, resources.getDimensionPixelSize(R.dimen.watchlist_grid_item_date_top_margin), 0, 0);
            //accommodate multiple columns
            ViewGroup.LayoutParams artworkLayoutParam = holder.artwork.getLayoutParams();
            // Both this and labelContainerMargins come from the badge's getLayoutParams, so the
            // size and the margins below edit the same object.
            ViewGroup.LayoutParams indicatorLayoutParam = holder.badgeView.getLayoutParams();
            ViewGroup.MarginLayoutParams containerMargins = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
            ViewGroup.MarginLayoutParams labelContainerMargins = (ViewGroup.MarginLayoutParams) holder.badgeView.getLayoutParams();
            // Each column count sets badge size, badge margins, artwork size, date text size and
            // container side margins. For example, columns == 4 uses the small badge and artwork
            // sizes, a bottom-only badge margin and grid_border_4 on both sides.
            if (this.columns == 2) {
                indicatorLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_size_large);
                indicatorLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_size_large);
                artworkLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_normal_size);
                artworkLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_normal_size);
                labelContainerMargins.setMargins(0, 0, this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_margin_large), this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_margin_large));

                holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_date_text_size_normal));
                containerMargins.setMargins(this.resources.getDimensionPixelSize(R.dimen.grid_border_2), 0, this.resources.getDimensionPixelSize(R.dimen.grid_border_2), this.resources.getDimensionPixelSize(R.dimen.grid_item_bottom_margin));
            } else if (this.columns == 3) {
                indicatorLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_size_medium);
                indicatorLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_size_medium);
                labelContainerMargins.setMargins(0, 0, this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_margin_medium), this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_margin_medium_bottom));
                artworkLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_medium_size);
                artworkLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_medium_size);
                holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_xlarge));
                containerMargins.setMargins(this.resources.getDimensionPixelSize(R.dimen.grid_border_3), 0, this.resources.getDimensionPixelSize(R.dimen.grid_border_3), this.resources.getDimensionPixelSize(R.dimen.grid_item_bottom_margin));
            } else if (this.columns == 4) {
                indicatorLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_size_small);
                indicatorLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_size_small);
                labelContainerMargins.setMargins(0, 0, 0, this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_margin_medium));
                artworkLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_small_size);
                artworkLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_small_size);
                holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_normal));
                containerMargins.setMargins(this.resources.getDimensionPixelSize(R.dimen.grid_border_4), 0, this.resources.getDimensionPixelSize(R.dimen.grid_border_4), this.resources.getDimensionPixelSize(R.dimen.grid_item_bottom_margin));
            } else if (this.columns == 5) {
                indicatorLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_size_xsmall);
                indicatorLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.watchlist_new_indicator_size_xsmall);
                artworkLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_smallest_size);
                artworkLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_smallest_size);
                labelContainerMargins.setMargins(0, 0, 0, 0);
                holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_small));

                containerMargins.setMargins(this.resources.getDimensionPixelSize(R.dimen.grid_border_5), 0, this.resources.getDimensionPixelSize(R.dimen.grid_border_5), this.resources.getDimensionPixelSize(R.dimen.grid_item_bottom_margin));
            }
            // Setting the params back requests a layout pass so the new sizes and margins apply.
            holder.container.setLayoutParams(containerMargins);
            holder.artwork.setLayoutParams(artworkLayoutParam);
            holder.badgeView.setLayoutParams(indicatorLayoutParam);
            holder.badgeView.setLayoutParams(labelContainerMargins);
        } else {
            // List layouts show the channel title in the primary text colour, with the item label
            // as its description.
            holder.titleView.setText(episode.getChannel().getTitle());
            holder.titleView.setContentDescription(this.activity.getString(R.string.item_cl_label, episode.getChannel().getTitle()));
            holder.titleView.setTextColor(titleColorId);
            dateMargins.setMargins(0, resources.getDimensionPixelSize(R.dimen.watchlist_list_item_date_top_margin), 0, 0);
        }
        holder.dateView.setLayoutParams(dateMargins);
    }

    @Override
    public WatchlistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is chosen by gridView when the holder is created.
        View inflatedView = WearCastsUtils.inflateViewInGroup(parent, this.gridView ? R.layout.list_watchlist : R.layout.list_watchlist_item);
        final WatchlistHolder result = new WatchlistHolder(inflatedView);

        // The listeners capture the holder and read its current adapter position when they fire,
        // so moves do not leave them pointing at stale rows.
        result.container.setOnClickListener(view -> WatchlistAdapter.this.onItemClick(result, view));
        result.container.setOnLongClickListener(view -> WatchlistAdapter.this.onItemLongClick(result, view));

        return result;
    }

    /**
     * Swaps the two entries and reports only a move, so both rows keep their bound content and
     * just change places. Moving 0 to 2 in [A, B, C] gives [C, B, A].
     */
    public void moveItem(int from, int to) {
        Collections.swap(this.podcasts, from, to);
        notifyItemMoved(from, to);
    }

    @Override
    public int getItemCount() {
        return podcasts.size();
    }

    @Override
    public void onBindViewHolder(WatchlistHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Looks up each row view once by id. Grid and list layouts share the same ids, so one holder
     * class serves both.
     */
    static class WatchlistHolder extends RecyclerView.ViewHolder {
        final ImageView artwork;
        final TextView dateView;
        final TextView titleView;
        final TextView badgeView;
        final ConstraintLayout container;

        WatchlistHolder(View view) {
            super(view);

            artwork = view.findViewById(R.id.watchlist_artwork);
            container = view.findViewById(R.id.watchlist_item_layout);
            dateView = view.findViewById(R.id.date);
            titleView = view.findViewById(R.id.watchlist_title);
            badgeView = view.findViewById(R.id.label_container); //actually an indicator
        }
    }
}
