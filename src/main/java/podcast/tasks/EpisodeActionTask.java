/*
 * Starts background image downloads for episodes whose image files are missing. It returns the
 * list positions for which the first kind of image was queued. In artwork mode it checks the
 * downloaded-file path and the logo path from SubscriptionStore, fetching both from the feed image
 * URL. Otherwise it checks ArtworkLoader's logo file and, for items with getPages() above zero,
 * the download path. Downloads go through WearCastsUtils.runAsync, so call returns before any file
 * is written, and the completion callbacks do nothing.
 */
package podcast.tasks;

import android.content.Context;
import android.content.res.Resources;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.ItemInfo;

import app.download.DownloadHelper;
import app.download.SubscriptionStore;
import app.media.util.AppFiles;
import app.media.util.ArtworkLoader;
import app.media.util.WearCastsUtils;
import app.task.DownloadImageTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class EpisodeActionTask implements Callable<List<Integer>> {
    private final Context context;
    private final boolean withArtwork;
    /**
     * A copy of the caller's list, presized to match, so iteration is unaffected by later changes
     * to the original.
     */
    private List<ItemInfo> items;

    public EpisodeActionTask(Context context, List<ItemInfo> items) {
        this.context = context;
        this.items = new ArrayList<>(items.size());
        this.items.addAll(items);
        this.withArtwork = false;
    }

    public EpisodeActionTask(Context context, List<ItemInfo> items, boolean withArtwork) {
        this.context = context;
        this.items = new ArrayList<>(items.size());
        this.items.addAll(items);
        this.withArtwork = withArtwork;
    }

    private static void onStatusDone(Void unused) {
    }

    private static void onThumbnailDone(Void unused) {
    }

    private static void onEpisodeDone(Void unused) {
    }

    private static void onArtworkDone(Void unused) {
    }

    @Override
    public List<Integer> call() {
        List<Integer> updatedIndices = new ArrayList<>();
        Resources resources = context.getResources();

        if (withArtwork) {
            int index = 0;
            for (ItemInfo item : items) {
                String thumbnailPath = SubscriptionStore.getDownloadedFilePath(context, item);
                if (!AppFiles.isExistingFile(thumbnailPath)) {
                    WearCastsUtils.runAsync(new DownloadImageTask(item.getCallback().getImageUrl(), thumbnailPath),
                            result -> onEpisodeDone((Void) result));
                    // Only a missing first image records the index; a missing logo alone queues a
                    // download without reporting the item.
                    updatedIndices.add(index);
                }

                String logoPath = SubscriptionStore.getLogoPath(context, item);
                if (!AppFiles.isExistingFile(logoPath)) {
                    // The logo is requested at the small thumbnail size from resources, while the
                    // first image is fetched with no size argument.
                    WearCastsUtils.runAsync(new DownloadImageTask(item.getCallback().getImageUrl(), logoPath, resources.getInteger(R.integer.podcast_thumbnail_size_small)),
                            result -> onThumbnailDone((Void) result));
                }
                index++;
            }
        } else {
            int index = 0;
            for (ItemInfo item : items) {
                if (!ArtworkLoader.hasLogoFile(context, item)) {
                    WearCastsUtils.runAsync(new DownloadImageTask(context, item),
                            result -> onStatusDone((Void) result));
                    updatedIndices.add(index);
                }

                // Items whose getPages() is zero or negative skip the second download entirely.
                if (item.getPages() > 0) {
                    String artworkPath = DownloadHelper.getDownloadPathFor(context, item);
                    if (!AppFiles.isExistingFile(artworkPath)) {
                        WearCastsUtils.runAsync(new DownloadImageTask(item.getCallback().getImageUrl(), artworkPath, resources.getInteger(R.integer.podcast_thumbnail_size_small)),
                                result -> onArtworkDone((Void) result));
                    }
                }
                index++;
            }
        }

        return updatedIndices;
    }
}
