/*
 * Binds podcast ItemInfo entries to rows with a title, a description, artwork and a subscribe
 * button, loading missing descriptions and artwork on background tasks. Each holder records the
 * item it last showed in boundItem, and async callbacks compare that item by identity before
 * touching views, so a result that arrives after the row was recycled is dropped. Fetched
 * descriptions, image URLs and thumbnails are written back onto the item so later binds can skip
 * the fetch. A click opens a details dialog, the subscribe button adds the podcast after a
 * background check, and a long press offers removal.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialog.AlertBuilder;
import app.media.util.AppFiles;
import app.media.util.ArtworkLoader;
import app.media.util.TextHelper;
import app.media.util.WearCastsUtils;
import app.download.DownloadHelper;
import app.download.SubscriptionStore;
import app.melvatra.PodcastDialog;
import app.task.BackgroundTask;
import app.task.DownloadImageTask;
import app.task.LoadBitmapTask;
import app.task.LoadStationTask;

public final class PodcastListAdapter extends RecyclerView.Adapter {

    /**
     * Holds a row's views, looked up once when the row is inflated.
     */
    static class PodcastViewHolder extends RecyclerView.ViewHolder {
        final ImageView artworkView;

        final ConstraintLayout rowView;

        final ImageView subscribeButton;

        final TextView subtitleView;

        final TextView titleView;

        /**
         * The item most recently bound here; callbacks compare it by identity to tell whether the
         * row still shows their item.
         */
        ItemInfo boundItem;

        PodcastViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.podcast_row_title);
            subtitleView = view.findViewById(R.id.podcast_row_subtitle);
            subscribeButton = view.findViewById(R.id.podcast_row_subscribe);
            artworkView = view.findViewById(R.id.podcast_row_artwork);
            rowView = view.findViewById(R.id.podcast_row_layout);
        }
    }

    final Activity activity;

    /**
     * True sends artwork through a PNG file cache in the art directory; false keeps decoded
     * thumbnails on the items.
     */
    final boolean cacheArtwork;

    public final List items;

    final Resources resources;

    /**
     * URLs handed to each details dialog opened from a row click; the list stays empty when the
     * constructor gets null.
     */
    final List selectedItems = new ArrayList<>();


    public PodcastListAdapter(Activity activity, List podcasts, List selectedPodcastUrls, boolean cacheArtwork) {
        super();

        this.items = new ArrayList<ItemInfo>(podcasts.size());
        this.items.addAll(podcasts);
        this.activity = activity;
        this.resources = activity.getResources();

        if (selectedPodcastUrls != null) {
            this.selectedItems.clear();
            this.selectedItems.addAll(selectedPodcastUrls);
        }

        this.cacheArtwork = cacheArtwork;
    }

    private void applyArtworkFile(PodcastViewHolder viewHolder, String artworkFilePath) {
        viewHolder.artworkView.setImageDrawable(ArtworkLoader.getFileDrawableOrDefault(activity, artworkFilePath, R.drawable.default_station_artwork));
    }

    /**
     * Captures the bound item now, waits 2000 ms on the main handler and draws the file only if
     * the row still shows that item; the Void argument is not used.
     */
    private void scheduleApplyArtworkFile(PodcastViewHolder viewHolder, String artworkFilePath, Void unused) {
        ItemInfo boundItem = viewHolder.boundItem;
        WearCastsUtils.getMainHandler().postDelayed(() -> {
            if (viewHolder.boundItem == boundItem) {
                applyArtworkFile(viewHolder, artworkFilePath);
            }
        }, 2000);
    }

    /**
     * The thumbnail is stored even when the row has moved on, so the next bind of this item draws
     * it without loading again.
     */
    private void applyDownloadedBitmap(ItemInfo item, PodcastViewHolder viewHolder, Bitmap bitmap) {
        item.setThumbnail(bitmap);
        if (viewHolder.boundItem == item) {
            viewHolder.artworkView.setImageDrawable(ArtworkLoader.createRoundedDrawable(activity, bitmap));
        }
    }

    private void showArtworkFile(PodcastViewHolder viewHolder, String artworkFilePath) {
        viewHolder.artworkView.setImageDrawable(ArtworkLoader.getFileDrawableOrDefault(activity, artworkFilePath, R.drawable.default_station_artwork));
    }

    private void scheduleShowArtworkFile(PodcastViewHolder viewHolder, String artworkFilePath, Void unused) {
        ItemInfo boundItem = viewHolder.boundItem;
        WearCastsUtils.getMainHandler().postDelayed(() -> {
            if (viewHolder.boundItem == boundItem) {
                showArtworkFile(viewHolder, artworkFilePath);
            }
        }, 2000);
    }

    private void showBitmap(PodcastViewHolder viewHolder, Bitmap bitmap) {
        viewHolder.artworkView.setImageDrawable(ArtworkLoader.createRoundedDrawable(activity, bitmap));
    }

    /**
     * Without a feed image URL the row gets the default artwork; otherwise the image is downloaded
     * to the cache path and drawn through the delayed, guarded scheduleShowArtworkFile, with 150
     * passed to DownloadImageTask as it stands.
     */
    private void loadArtworkFromUrl(String artworkFilePath, PodcastViewHolder viewHolder, Feed feed) {
        if (feed.getImageUrl() == null) {
            viewHolder.artworkView.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.default_station_artwork));
        } else {
            DownloadImageTask downloadImageTask = new DownloadImageTask(feed.getImageUrl(), artworkFilePath, 150);
            ItemInfo boundItem = viewHolder.boundItem;
            WearCastsUtils.runAsync(downloadImageTask, (rowImage) -> {
                if (viewHolder.boundItem == boundItem) {
                    scheduleShowArtworkFile(viewHolder, artworkFilePath, rowImage);
                }
            });
        }
    }

    /**
     * Copies the feed's image URL onto the item, so a later bind without caching takes the
     * image-URL branch instead of fetching the feed again.
     */
    private void loadFeedArtwork(ItemInfo item, PodcastViewHolder viewHolder, Feed feed) {
        if (feed.getImageUrl() == null) {
            if (viewHolder.boundItem == item) {
                viewHolder.artworkView.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.default_station_artwork));
            }
        } else {
            item.getCallback().setImageUrl(feed.getImageUrl().toString());
            LoadBitmapTask loadBitmapTask = new LoadBitmapTask(activity, feed.getImageUrl(), R.drawable.default_station_artwork);
            WearCastsUtils.runAsync(loadBitmapTask, (rowImage) -> {
                if (viewHolder.boundItem == item) {
                    showBitmap(viewHolder, rowImage);
                }
            });
        }
    }

    /**
     * A non-empty description is saved on the item whichever row is showing it; an empty one only
     * shows the not-available text and is not saved, so the next bind fetches the feed again.
     */
    private void loadFeedTitle(ItemInfo item, PodcastViewHolder viewHolder, Feed feed) {
        String podcastDescription = feed.getDescription();
        if (TextUtils.isEmpty(podcastDescription)) {
            if (viewHolder.boundItem == item) {
                viewHolder.subtitleView.setText(activity.getString(R.string.not_available));
            }
        } else {
            item.getCallback().setDescription(podcastDescription);
            if (viewHolder.boundItem == item) {
                viewHolder.subtitleView.setText(feed.getDescription());
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * boundItem is set first, so every callback started below compares against this item.
     */
    public void bindPodcast(PodcastViewHolder viewHolder, int index) {
        ItemInfo item = (ItemInfo) items.get(index);
        viewHolder.boundItem = item;
        viewHolder.titleView.setText(item.getCallback().getTitle());
        viewHolder.titleView.setContentDescription(activity.getString(R.string.podcast_button, item.getCallback().getTitle()));

        // The feed is fetched only when the item lacks a description and has a feed URL; otherwise
        // the stored description, possibly empty, is shown.
        if (TextUtils.isEmpty(item.getCallback().getDescription()) && item.getCallback().getFeedUrl() != null) {
            LoadStationTask loadStationTask = new LoadStationTask(item.getCallback().getFeedUrl().toString());
            WearCastsUtils.runAsync(loadStationTask, (podcastFeed) -> loadFeedTitle(item, viewHolder, podcastFeed));
        } else {
            viewHolder.subtitleView.setText(item.getCallback().getDescription());
        }

        // Default artwork goes in first, so a recycled row never keeps the previous item's picture
        // while loading runs.
        viewHolder.artworkView.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.default_station_artwork));
        if (cacheArtwork) {
            // The cache file name is the title after stripPunctuation plus .png, placed in the art
            // directory.
            String outputPath = AppFiles.getArtDirPath(activity).concat(TextHelper.stripPunctuation(item.getCallback().getTitle()).concat(".png"));
            // A cached file is drawn at once; failing that, the image URL is downloaded, then the
            // feed is fetched for its URL, and with neither the default stays.
            if (new File(outputPath).exists()) {
                viewHolder.artworkView.setImageDrawable(ArtworkLoader.getFileDrawable(activity, outputPath));
            } else if (item.getCallback().getImageUrl() != null) {
                DownloadImageTask downloadImageTask = new DownloadImageTask(item.getCallback().getImageUrl(), outputPath, 150);
                // The bound item is checked when the download ends and again after the 2000 ms
                // delay.
                WearCastsUtils.runAsync(downloadImageTask, (rowImage) -> {
                    if (viewHolder.boundItem == item) {
                        scheduleApplyArtworkFile(viewHolder, outputPath, rowImage);
                    }
                });
            } else if (item.getCallback().getFeedUrl() != null) {
                LoadStationTask loadStationTask = new LoadStationTask(item.getCallback().getFeedUrl().toString());
                WearCastsUtils.runAsync(loadStationTask, (podcastFeed) -> {
                    if (viewHolder.boundItem == item) {
                        loadArtworkFromUrl(outputPath, viewHolder, podcastFeed);
                    }
                });
            } else {
                viewHolder.artworkView.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.default_station_artwork));
            }
        } else if (item.getCallback().getImageUrl() != null) {
            // Without caching, a thumbnail already on the item is reused; otherwise it is loaded
            // and saved on the item through applyDownloadedBitmap.
            if (item.getThumbnail() == null) {
                LoadBitmapTask loadBitmapTask = new LoadBitmapTask(activity, item.getCallback().getImageUrl(), R.drawable.default_station_artwork);
                WearCastsUtils.runAsync(loadBitmapTask, (rowThumbnail) -> applyDownloadedBitmap(item, viewHolder, rowThumbnail));
            } else {
                viewHolder.artworkView.setImageDrawable(ArtworkLoader.createRoundedDrawable(activity, item.getThumbnail()));
            }
        } else if (item.getCallback().getFeedUrl() != null) {
            // Last resort: fetch the feed to learn its image URL; with no feed URL either, the
            // default artwork stays.
            LoadStationTask loadStationTask = new LoadStationTask(item.getCallback().getFeedUrl().toString());
            WearCastsUtils.runAsync(loadStationTask, (podcastFeed) -> loadFeedArtwork(item, viewHolder, podcastFeed));
        }

        // The premium flag picks the filled icon; onSubscribeToggled sets it after a successful
        // subscribe.
        viewHolder.subscribeButton.setImageDrawable(WearCastsUtils.getDrawable(activity, item.getPremium() ? R.drawable.subscribe_found_size24 : R.drawable.subscribe_size24));
        viewHolder.subscribeButton.setContentDescription(activity.getString(R.string.subscribe_button, item.getCallback().getTitle()));
        viewHolder.subscribeButton.bringToFront();
    }

    @Override
    public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = WearCastsUtils.inflateViewInGroup(parent, R.layout.content_title_row);
        PodcastViewHolder viewHolder = new PodcastViewHolder(view);
        // Listeners are set once per holder and read the position at click time, so they follow
        // whatever item is bound later.
        viewHolder.subscribeButton.setOnClickListener(v -> onSubscribeClick(viewHolder, v));
        viewHolder.rowView.setOnClickListener(v -> onItemClick(viewHolder, v));
        viewHolder.rowView.setOnLongClickListener(v -> onItemLongClick(viewHolder, view, v));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        bindPodcast((PodcastViewHolder)holder, index);
    }

    private void onSubscribeClick(final PodcastViewHolder viewHolder, final View v) {
        BackgroundTask backgroundTask = new BackgroundTask(activity);
        // The BackgroundTask's Boolean result decides whether the subscription goes ahead.
        WearCastsUtils.runAsync(backgroundTask, (r) -> onSubscribeToggled(viewHolder, v, r));
    }

    private void onSubscribeToggled(PodcastViewHolder viewHolder, View view, Boolean dummy) {
        // Position is read after the task ends; -1 means the row left the adapter meanwhile.
        int index = viewHolder.getAdapterPosition();
        if (index > -1) {
            ItemInfo item = (ItemInfo) items.get(index);
            if (dummy) {
                // On success the item's premium flag is set and the row is rebound, which redraws
                // the subscribe icon from that flag; on failure the device also vibrates.
                if (DownloadHelper.addPodcast(activity, item)) {
                    WearCastsUtils.showSnackbar(view, activity.getString(R.string.subscribe_confirmation));
                    ((ItemInfo) items.get(index)).setPremium(Boolean.TRUE);
                    notifyItemChanged(index);
                    viewHolder.subscribeButton.setContentDescription(activity.getString(R.string.subscribed_button, item.getCallback().getTitle()));
                } else {
                    WearCastsUtils.showSnackbar(view, activity.getString(R.string.subscribe_error));
                    WearCastsUtils.vibrate(activity);
                }
            } else {
                WearCastsUtils.showSnackbar(view, activity.getString(R.string.subscribe_check_failed));
            }
        } else {
            WearCastsUtils.showSnackbar(view, activity.getString(R.string.error_occurred));
        }
    }

    private void onItemClick(PodcastViewHolder viewHolder, View v) {
        if (viewHolder.getAdapterPosition() > -1) {
            // The dialog gets the item at the row's current position and the shared selected-URL
            // list.
            PodcastDialog podcastDialog = PodcastDialog.newInstance((ItemInfo) items.get(viewHolder.getAdapterPosition()), selectedItems);
            podcastDialog.show(((FragmentActivity)(activity)).getSupportFragmentManager(), "external_podcast");
        } else {
            WearCastsUtils.showSnackbar(v, activity.getString(R.string.error_occurred));
        }
    }

    private boolean onItemLongClick(PodcastViewHolder viewHolder, View view, View v) {
        int index = viewHolder.getAdapterPosition();
        if (index > -1) {
            // Unless either premium check passes, reaching max_subscriptions shows the limit
            // message instead of the removal dialog.
            if (!WearCastsUtils.isPremium(activity)
                    && !WearCastsUtils.isPremiumSelected(activity)
                    && SubscriptionStore.getSubscriptionCount(activity) >= resources.getInteger(R.integer.max_subscriptions)) {
                WearCastsUtils.showSnackbar(view, activity.getString(R.string.podcast_limit));
            } else {
                AlertBuilder builder = new AlertBuilder(activity);
                builder.setTitle(activity.getString(R.string.podcast_remove));
                // The index captured at long-press time is what removePodcast receives.
                builder.setPositiveButton(activity.getString(R.string.podcast_remove_confirm), (dialog,view1) -> removePodcast(index, view, (DialogInterface)dialog, view1));
                builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, view1) -> dismissDialog((DialogInterface)dialog,view1));
                builder.show();
            }
        } else {
            WearCastsUtils.showSnackbar(v, activity.getString(R.string.error_occurred));
        }
        // Returns true in every branch, so the long press counts as handled.
        return true;
    }

    /**
     * Only the row's callback is copied onto a new ItemInfo, which is what deletePodcast receives.
     */
    private void removePodcast(int index, View view, DialogInterface dialog, int id) {
        ItemInfo item = new ItemInfo();
        item.setCallback(((ItemInfo) items.get(index)).getCallback());
        WearCastsUtils.showSnackbar(view, activity.getString(R.string.podcast_removed));
        SubscriptionStore.deletePodcast(activity, item);
    }

    private static void dismissDialog(DialogInterface dialog, int view) {
        dialog.dismiss();
    }

}
