package tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.media.util.AppFiles;
import app.media.util.ArtworkLoader;

import data.EpisodeDao;
import database.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Unsubscribes the watch from podcasts (the phone's "_getsubscriptions" with "unsubscribe"): each podcast's
 * downloaded files and artwork are deleted, its episodes leave the playlists and the database, and the podcast row
 * goes. Gives true when at least one podcast was removed.
 */
public class UnsubscribeTask implements Callable<Boolean> {
    private final Context context;
    private final ArrayList<Integer> podcastIds;

    public UnsubscribeTask(Context context, ArrayList<Integer> podcastIds) {
        this.context = context.getApplicationContext();
        this.podcastIds = podcastIds;
    }

    @Override
    public Boolean call() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        int removed = 0;
        for (Integer podcastId : podcastIds) {
            List<Episode> episodes = EpisodeDao.getPodcastEpisodes(context, podcastId);
            for (Episode episode : episodes) {
                File file = AppFiles.getEpisodeFile(context, episode);
                if (file.exists()) {
                    file.delete();
                }
                ArtworkLoader.deleteLogoFile(context, 0, episode.getEpisodeId());
            }
            ArtworkLoader.deleteLogoFile(context, podcastId, 0);
            String[] args = {String.valueOf(podcastId)};
            db.beginTransaction();
            try {
                db.delete("tbl_playlists_xref", "episode_id IN (SELECT id FROM tbl_podcast_episodes WHERE pid = ?)", args);
                db.delete("tbl_podcast_episodes", "pid = ?", args);
                removed += db.delete("tbl_podcasts", "id = ?", args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return removed > 0;
    }
}
