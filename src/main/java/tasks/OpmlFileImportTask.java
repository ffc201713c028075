package tasks;

import android.content.Context;

import asynctasks.AssetInputTask;

import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.OpmlParser;
import com.google.android.gms.wearable.Asset;

import data.PodcastQueries;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Imports the OPML file the phone sent as an asset ("_opmlimport"): its outlines (OpmlParser) become podcasts of
 * the watch (those whose feed URL it has not yet). Gives false when the file held no feed or could not be read;
 * the episodes and artwork are then fetched by the SyncWorker and SyncArt runs the caller starts.
 */
public class OpmlFileImportTask implements Callable<Boolean> {
    private final Context context;
    private final Asset asset;

    public OpmlFileImportTask(Context context, Asset asset) {
        this.context = context.getApplicationContext();
        this.asset = asset;
    }

    @Override
    public Boolean call() {
        if (asset == null) {
            return false;
        }
        List<Episode> podcasts = new ArrayList<>();
        try (InputStream stream = new AssetInputTask(context, asset).call().getInputStream()) {
            for (Object object : OpmlParser.parseOpml(stream)) {
                Feed feed = ((ItemInfo) object).getCallback();
                if (feed == null || feed.getFeedUrl() == null) {
                    continue;
                }
                Episode podcast = new Episode();
                podcast.setTitle(feed.getTitle());
                podcast.setChannel(feed);
                podcasts.add(podcast);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (podcasts.isEmpty()) {
            return false;
        }
        PodcastQueries.insertPodcasts(context, podcasts);
        return true;
    }
}
