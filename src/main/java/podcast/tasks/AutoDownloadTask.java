/*
 * Picks which episodes from a given list should start downloading and returns their positions in
 * that list. It starts nothing and returns an empty list unless premium is active and
 * auto-download is on. When the Wi-Fi-only preference is on, Wi-Fi must also be connected.
 */
package podcast.tasks;

import android.content.Context;

import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.download.DownloadHelper;
import app.media.util.AppFiles;
import app.media.util.DownloadUtils;
import app.media.util.HttpUtils;
import app.media.util.WearCastsUtils;

public final class AutoDownloadTask implements Callable<List<Integer>> {
    private final Context context;
    /**
     * A copy of the constructor argument, so later changes to the caller's list do not change what
     * this task iterates.
     */
    private final List<ItemInfo> episodes = new ArrayList<>();

    public AutoDownloadTask(Context context, List<ItemInfo> episodes) {
        this.context = context;
        this.episodes.clear();
        this.episodes.addAll(episodes);
    }

    @Override
    public List<Integer> call() {
        List<Integer> downloadedIndices = new ArrayList<>();
        if (!WearCastsUtils.isPremium(context) ||
                !PrefsHelper.getBoolean2(context, "pref_auto_download") ||
                PrefsHelper.getBoolean2(context, "pref_auto_download_wifi") && !HttpUtils.isWifiConnected(context)) {
            return downloadedIndices;
        }

        int index = 0;
        for (ItemInfo item : episodes) {
            if (DownloadUtils.isSuccessful(item) && !item.getSelected() && !AppFiles.episodeFileExists(context, item.getWidth())) {
                DownloadHelper.playEpisodeMedia(context, item, false);
                // The recorded index is the item's position in the list given to the constructor,
                // not a running count of started downloads.
                downloadedIndices.add(index);
            }
            index++;
        }
        return downloadedIndices;
    }
}
