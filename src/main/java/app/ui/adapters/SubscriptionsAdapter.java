/*
 * Shows subscribed podcasts in a RecyclerView, either as a grid or as a single-column list. The
 * constructor reads three settings once from preferences: the layout, whether manual ordering is
 * on, and the column count. bindItem then rebuilds each row from its ItemInfo and those settings:
 * artwork size, overlay, tinted background, progress ring and new-episode badge. Taps and long
 * presses go through toggleSelection, which keeps selectedItems and each item's selected flag in
 * step. While nothing is selected, a tap opens the episode list instead. In list mode with manual
 * order, pressing a row's handle hands the holder to dragHelper, moveItem swaps rows during the
 * drag, and saveOrder sends the resulting sequence out.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.eldetor.wearcasts.Activities.EpisodeListActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.eldetor.wearcastslibrary.ViewHolderAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.download.DownloadHelper;
import app.media.util.ArtworkLoader;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;
import listeners.DragStartListener;

public final class SubscriptionsAdapter extends RecyclerView.Adapter<SubscriptionsAdapter.SubscriptionHolder> {
    /**
     * The adapter's own copy of the list passed in. Indexes here are the adapter positions used by
     * every callback, and moveItem reorders this list in place.
     */
    public final List<ItemInfo> podcasts;
    /**
     * Holds the items whose selected flag is set, kept in step by toggleSelection. While it is
     * non-empty, a plain tap changes the selection instead of opening the podcast.
     */
    public final List selectedItems = new ArrayList();
    /**
     * Picks both the layout inflated in onCreateViewHolder and the branch taken in bindItem.
     * Holders created earlier keep whichever layout was current when they were made.
     */
    public boolean gridMode;
    /**
     * True only when the stored sort order equals the manual-order integer resource. It shows the
     * reorder handle, and only list layouts have it wired.
     */
    public boolean reorderMode;

    final Activity activity;
    final DragStartListener changeListener;
    /**
     * Receives the holder whenever a press lands on that row's reorder handle.
     */
    final ViewHolderAction dragHelper;
    /**
     * Grid column count. bindItem has sizes only for 2, 3, 4 and 5. Any other value leaves artwork
     * size, margins, ring scale and badge text size as the layout or an earlier bind left them.
     */
    final Integer columns;
    /**
     * Passed unchanged to the episode list screen on every tap that navigates.
     */
    final List playlists;
    final Resources resources;
    /**
     * The activity's bottom navigation view, used to place snackbars. findViewById gives null if
     * the activity has no view with that id.
     */
    final View anchorView;

    public SubscriptionsAdapter(Activity activity, List<ItemInfo> items, List playlists, DragStartListener changeListener, ViewHolderAction dragHelper) {
        this.activity = activity;
        this.resources = activity.getResources();
        // Only the list is copied; the ItemInfo objects are shared with the caller. Selection
        // flags set here are therefore visible on the caller's objects, but reordering here does
        // not touch the caller's list.
        this.podcasts = new ArrayList(items.size());
        this.podcasts.addAll(items);
        this.playlists = new ArrayList(playlists.size());
        this.playlists.addAll(playlists);
        this.changeListener = changeListener;
        this.dragHelper = dragHelper;

        this.selectedItems.clear();

        this.gridMode = PrefsHelper.getBooleanWithDefault(activity, "pref_subscriptions_grid", true);

        // The stored sort order falls back to the pref_reorder integer resource. Manual mode is on
        // only when that value equals the order_manual resource.
        this.reorderMode = PrefsHelper.getIntWithDefault(activity, "pref_podcasts_sort_order", this.resources.getInteger(R.integer.pref_reorder)) == this.resources.getInteger(R.integer.order_manual);

        // When the preference is unset, the column count falls back to the
        // subscriptions_gridview_columns_default integer resource.
        this.columns = PrefsHelper.getIntWithDefault(activity, "pref_subscriptions_gridview_columns", this.resources.getInteger(R.integer.subscriptions_gridview_columns_default));

        this.anchorView = activity.findViewById(R.id.bottom_navigation);
    }

    private void onItemClick(SubscriptionHolder holder, View view) {
        // getAdapterPosition returns -1 (NO_POSITION) while the holder is being removed or its
        // position waits on a layout pass. Such taps only show a short message.
        int index = holder.getAdapterPosition();

        if (index > -1) {
            // Once any item is selected, further taps add to or remove from the selection instead
            // of navigating.
            if (!this.selectedItems.isEmpty()) {
                toggleSelection(index);
            } else {
                // The extras carry the tapped podcast, this adapter's playlist copy and the
                // podcast playlist id. WearCastsUtils turns them into the intent for
                // EpisodeListActivity.
                HashMap extras = new HashMap(3);
                extras.put("podcast", this.podcasts.get(holder.getAdapterPosition()));
                extras.put("playlists", this.playlists);
                extras.put("playlistid", this.resources.getInteger(R.integer.playlists_podcastid));
                this.activity.startActivity(WearCastsUtils.createIntentWithExtras(this.activity, EpisodeListActivity.class, extras));
            }
        } else {
            WearCastsUtils.showSnackbar(view, this.anchorView, this.activity.getString(R.string.almost));
        }
    }

    private boolean onItemLongClick(SubscriptionHolder holder, View view) {
        int index = holder.getAdapterPosition();

        if (index > -1) {
            toggleSelection(index);
        } else {
            WearCastsUtils.showSnackbar(view, this.anchorView, this.activity.getString(R.string.almost));
        }
        // Returning true consumes the long press, so the click listener does not also fire for the
        // same gesture.
        return true;
    }

    /**
     * A press on the handle passes the holder to dragHelper and vibrates once. Returning false
     * leaves the event unconsumed.
     */
    private boolean onItemTouch(SubscriptionHolder holder, View view, MotionEvent event) {
        // Only ACTION_DOWN is acted on, so the drag starts as soon as the finger lands on the
        // handle. Later move and up events pass through untouched.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.dragHelper.apply(holder);
            WearCastsUtils.vibrate(this.activity, 20);
        }
        return false;
    }

    /**
     * Rebuilds every visual state of the row at position from the item and the adapter's modes.
     * Holders are recycled, so most states are set on both branches of each condition; otherwise
     * values from an earlier item would stay.
     */
    public void bindItem(SubscriptionHolder holder, int position) {
        ItemInfo podcast = this.podcasts.get(position);

        holder.artwork.setImageDrawable(ArtworkLoader.getArtworkDrawable(this.activity, podcast));

        // In list layouts the title carries the label, so the artwork is hidden from accessibility
        // services.
        if (!this.gridMode) {
            holder.titleView.setText(podcast.getChannel().getTitle());
            holder.titleView.setVisibility(View.VISIBLE);
            // The spoken label reads as an unselect or select action depending on the item's
            // current selected flag.
            holder.titleView.setContentDescription(this.activity.getString(podcast.isSelected() ? R.string.unselect_item : R.string.select_item, podcast.getChannel().getTitle()));
            holder.artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (this.reorderMode) {
                holder.reorderHandle.setVisibility(View.VISIBLE);
                holder.reorderHandle.setContentDescription(this.activity.getString(R.string.reorder_handle_label, podcast.getChannel().getTitle()));
            } else {
                holder.reorderHandle.setVisibility(View.GONE);
            }
        } else {
            holder.artwork.setContentDescription(this.activity.getString(R.string.select_item, podcast.getChannel().getTitle()));
            // Grid layouts show no title, so the artwork itself takes accessibility focus and
            // carries the select or unselect label.
            holder.artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            holder.artwork.setContentDescription(this.activity.getString(podcast.isSelected() ? R.string.unselect_item : R.string.select_item, podcast.getChannel().getTitle()));

            //accommodate multiple columns
            ViewGroup.LayoutParams artworkLayoutParam = holder.artwork.getLayoutParams();
            ViewGroup.MarginLayoutParams itemLayoutMargins = (ViewGroup.MarginLayoutParams) holder.itemLayout.getLayoutParams();
            // Each column count maps to one square artwork size and matching side margins. For
            // example, columns == 3 uses the medium artwork size, grid_border_3 on the left and
            // right, and the title top margin as the bottom margin.
            if (this.columns == 2) {
                artworkLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_normal_size);
                artworkLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_normal_size);
                itemLayoutMargins.setMargins(this.resources.getDimensionPixelSize(R.dimen.grid_border_2), 0, this.resources.getDimensionPixelSize(R.dimen.grid_border_2), this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_title_top_margin));
            } else if (this.columns == 3) {
                artworkLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_medium_size);
                artworkLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_medium_size);
                itemLayoutMargins.setMargins(this.resources.getDimensionPixelSize(R.dimen.grid_border_3), 0, this.resources.getDimensionPixelSize(R.dimen.grid_border_3), this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_title_top_margin));
            } else if (this.columns == 4) {
                artworkLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_small_size);
                artworkLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_small_size);
                itemLayoutMargins.setMargins(this.resources.getDimensionPixelSize(R.dimen.grid_border_4), 0, this.resources.getDimensionPixelSize(R.dimen.grid_border_4), this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_title_top_margin));
            } else if (this.columns == 5) {
                artworkLayoutParam.height = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_smallest_size);
                artworkLayoutParam.width = this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_artwork_smallest_size);
                itemLayoutMargins.setMargins(this.resources.getDimensionPixelSize(R.dimen.grid_border_5), 0, this.resources.getDimensionPixelSize(R.dimen.grid_border_5), this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_title_top_margin));
            }
            // Setting the params back on the views requests a layout pass, so the new sizes and
            // margins take effect.
            holder.itemLayout.setLayoutParams(itemLayoutMargins);
            holder.artwork.setLayoutParams(artworkLayoutParam);
        }

        // The resource is set as the background and then cast to AnimationDrawable, so it must be
        // an animation-list drawable. start() then runs the badge animation.
        if (podcast.isNew()) {
            holder.newIndicator.setBackgroundResource(R.drawable.badge_drawable_animation_length);
            ((AnimationDrawable) holder.newIndicator.getBackground()).start();
            holder.newIndicator.setVisibility(View.VISIBLE);
        } else {
            // Clearing the background on a recycled holder drops any animation left from the
            // previous item.
            holder.newIndicator.setBackground(null);
            holder.newIndicator.setVisibility(View.GONE);
        }

        // The overlay follows a fixed priority. New items get the new overlay; otherwise updating
        // or in-progress items get the played overlay. Remaining grid items get a gradient, and
        // list rows get none.
        if (podcast.isNew()) {
            holder.artwork.setForeground(WearCastsUtils.getDrawable(this.activity, R.drawable.new_item_overlay));
        } else if (podcast.getChannel().isUpdating() || podcast.isInProgress()) {
            holder.artwork.setForeground(WearCastsUtils.getDrawable(this.activity, R.drawable.played_item_overlay));
        } else if (this.gridMode) {
            holder.artwork.setForeground(WearCastsUtils.getDrawable(this.activity, R.drawable.sub_artwork_gradient));
        } else {
            holder.artwork.setForeground(null);
        }

        // mutate gives this row its own drawable state, so the tint set below does not spread to
        // other rows loaded from the same resource.
        Drawable background = DrawableCompat.wrap(WearCastsUtils.getDrawable(this.activity, R.drawable.podcast_container));
        background.mutate();
        holder.itemLayout.setBackground(background);
        // Background tint follows a priority order: selected first, then new items in list mode,
        // then the grid colour. Plain list rows fall back to the content background.
        if (podcast.isSelected()) {
            DrawableCompat.setTint(background, ThemeColors.getColorRes(this.activity, R.color.subscription_background_selected));
        } else {
            if (!this.gridMode && podcast.isNew()) {
                DrawableCompat.setTint(background, ThemeColors.getColorRes(this.activity, R.color.subscription_background_has_new));
            } else if (this.gridMode) {
                DrawableCompat.setTint(background, ThemeColors.getColorRes(this.activity, R.color.content_background_grid_item));
            } else {
                DrawableCompat.setTint(background, ThemeColors.getColorRes(this.activity, R.color.content_background));
            }
        }

        //progress ring
        if (podcast.getChannel().isUpdating() || podcast.isInProgress()) {
            holder.progressRing.setIndicatorColor(ThemeColors.getPaletteColorForItem(this.activity, podcast));
            holder.progressRing.setVisibility(View.VISIBLE);
            //scale the ring to the grid column size
            if (this.gridMode) {
                // Fewer columns mean larger cells, so the ring scales up: 1.96 at 2 columns down
                // to 1.22 at 5. In list mode the ring keeps whatever scale the view already has.
                if (this.columns == 5) {
                    holder.progressRing.setScaleX(1.22f);
                    holder.progressRing.setScaleY(1.22f);
                } else if (this.columns == 4) {
                    holder.progressRing.setScaleX(1.46f);
                    holder.progressRing.setScaleY(1.46f);
                } else if (this.columns == 3) {
                    holder.progressRing.setScaleX(1.72f);
                    holder.progressRing.setScaleY(1.72f);
                } else if (this.columns == 2) {
                    holder.progressRing.setScaleX(1.96f);
                    holder.progressRing.setScaleY(1.96f);
                }
            }
        } else {
            holder.progressRing.setVisibility(View.GONE);
        }

        //set indicator
        if (podcast.getNewCount() > 0) {
            if (podcast.getNewCount() < 10) {
                holder.badgeView.setPadding(this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_new_indicator_padding_small), this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_new_indicator_padding_small), this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_new_indicator_padding_small), this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_new_indicator_padding_small));
            } else {
                holder.badgeView.setPadding(this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_new_indicator_padding), this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_new_indicator_padding), this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_new_indicator_padding), this.resources.getDimensionPixelSize(R.dimen.subscriptions_list_new_indicator_padding));
            }
            if (this.gridMode) {
                if (podcast.getNewCount() < 10) {
                    if (this.columns == 2) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_xlarge));
                    } else if (this.columns == 3) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_normal));
                    } else if (this.columns == 4) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_smaller));
                    } else if (this.columns == 5) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_smallest));
                    }
                } else if (podcast.getNewCount() < 100) {
                    if (this.columns == 2) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_normal));
                    } else if (this.columns == 3) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_small));
                    } else if (this.columns == 4) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_smallest));
                    } else if (this.columns == 5) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_xsmall));
                    }
                } else {
                    if (this.columns == 2) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_small));
                    } else if (this.columns == 3) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_smallest));
                    } else if (this.columns == 4) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_tiny));
                    } else if (this.columns == 5) {
                        holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_xtiny));
                    }
                }
            } else {
                if (podcast.getNewCount() < 10) {
                    holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_normal));
                } else if (podcast.getNewCount() < 100) {
                    holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_smaller));
                } else {
                    holder.badgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.watchlist_new_indicator_text_size_smallest));
                }
            }
            // Counts of 100 or more display as the fixed text 99+. The content description still
            // states the exact count.
            holder.badgeView.setText(podcast.getNewCount() < 100 ? String.valueOf(podcast.getNewCount()) : "99+");
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.badgeView.setContentDescription(this.activity.getString(R.string.new_episodes_count_label, podcast.getNewCount(), podcast.getChannel().getTitle()));
            // Grid layouts use the small dot background and list layouts the round one.
            holder.badgeView.setBackground(WearCastsUtils.getDrawable(this.activity, this.gridMode ? R.drawable.new_indicator_dot_small : R.drawable.new_indicator_round));
        } else {
            // With no new episodes the badge is hidden and its background cleared, on either
            // branch.
            if (!this.gridMode && this.reorderMode) {
                holder.badgeView.setBackground(null);
                holder.badgeView.setVisibility(View.GONE);
            } else {
                holder.badgeView.setVisibility(View.GONE);
                holder.badgeView.setBackground(null);
            }
        }
    }

    @Override
    public SubscriptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is picked by gridMode when the holder is created, not at bind time.
        View inflatedView = WearCastsUtils.inflateViewInGroup(parent, this.gridMode ? R.layout.list_subscriptions : R.layout.list_subscriptions_item);
        final SubscriptionHolder result = new SubscriptionHolder(inflatedView);

        // The listeners capture the holder, not a position, and read its adapter position only
        // when they fire. This keeps them correct after moves and rebinds.
        result.itemLayout.setOnClickListener(view -> SubscriptionsAdapter.this.onItemClick(result, view));
        result.itemLayout.setOnLongClickListener(view -> SubscriptionsAdapter.this.onItemLongClick(result, view));

        // Only list layouts get the handle's touch listener; grid holders never start a drag from
        // here.
        if (!this.gridMode) {
            result.reorderHandle.setOnTouchListener((view, event) -> SubscriptionsAdapter.this.onItemTouch(result, view, event));
        }

        return result;
    }

    /**
     * Builds parallel lists of podcast ids and 1-based orders in the current list sequence. For
     * example, [A, B, C] gives ids [A, B, C] and orders [1, 2, 3]. The map is flagged with
     * _reorder_podcasts, passed to DownloadHelper.sendToPhone, and confirmed with a vibration.
     */
    public void saveOrder(int retryCount) {
        ArrayList podcastIds = new ArrayList(this.podcasts.size());
        ArrayList order = new ArrayList(this.podcasts.size());
        for (int i = 0; i < this.podcasts.size(); i++) {
            ItemInfo podcast = this.podcasts.get(i);
            podcastIds.add(podcast.getPodcastId());
            order.add(i + 1);
        }
        HashMap reorderRequest = new HashMap(3);
        reorderRequest.put("_reorder_podcasts", true);
        reorderRequest.put("podcast_ids", podcastIds);
        reorderRequest.put("orders", order);

        DownloadHelper.sendToPhone(this.activity, reorderRequest);

        WearCastsUtils.vibrate(this.activity, 20);
    }

    /**
     * Swaps the two entries rather than shifting those between them: moving 0 to 2 in [A, B, C]
     * gives [C, B, A]. For adjacent positions a swap equals a move. Both ends are then marked
     * changed, so their rows are rebound with fresh content.
     */
    public void moveItem(int from, int to) {
        Collections.swap(this.podcasts, from, to);
        notifyItemMoved(from, to);
        notifyItemChanged(from);
        notifyItemChanged(to);
    }

    /**
     * Flips the item's selected flag and adds it to or removes it from selectedItems to match.
     * changeListener is told first, and then the row is rebound so its tint and label reflect the
     * new state.
     */
    void toggleSelection(int position) {
        ItemInfo podcast = podcasts.get(position);

        if (podcast.isSelected()) {
            podcast.setSelected(false);
            this.selectedItems.remove(podcast);
        } else {
            podcast.setSelected(true);
            this.selectedItems.add(podcast);
        }
        this.changeListener.onSelectionChanged();
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return this.podcasts.size();
    }

    @Override
    public void onBindViewHolder(SubscriptionHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Looks up all row views once per holder, using the same ids for grid and list layouts. A
     * layout that lacks one of these ids leaves that field null. bindItem touches titleView and
     * reorderHandle only in list mode.
     */
    static class SubscriptionHolder extends RecyclerView.ViewHolder {
        final ConstraintLayout itemLayout;
        final TextView titleView;
        final TextView badgeView;
        final ImageView artwork;
        final ImageView reorderHandle;
        final ImageView newIndicator;
        final CircularProgressIndicator progressRing;

        SubscriptionHolder(View view) {
            super(view);

            this.titleView = view.findViewById(R.id.title);
            this.artwork = view.findViewById(R.id.artwork);
            this.badgeView = view.findViewById(R.id.unplayed_badge);
            this.itemLayout = view.findViewById(R.id.list_item_layout);
            this.reorderHandle = view.findViewById(R.id.reorder_handle);
            this.newIndicator = view.findViewById(R.id.new_indicator);
            this.progressRing = view.findViewById(R.id.progress_ring);
        }
    }
}
