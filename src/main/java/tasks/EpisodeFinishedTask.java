package tasks;

import android.content.Context;
import android.text.TextUtils;

import data.EpisodeDao;
import data.PlaylistStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import o8.AppActions;
import q8.Episode;
import q8.Prefs;

/**
 * What follows the end of an episode played on the phone ("_sync_episode" with completed or a user skip): a local
 * file is deleted (the caller only asks when the delete-on-end or delete-on-skip setting is on); an episode of the
 * database is marked played when it was completed, and leaves the playlist it played from when it was skipped (with
 * the remove-on-skip setting) or completed (unless the remove-on-end setting is off). Gives the episodes removed.
 */
public class EpisodeFinishedTask implements Callable<List> {
    private final Context context;
    private final Episode episode;
    private final int playlistId;
    private final String localFile;
    private final boolean skipped;

    public EpisodeFinishedTask(Context context, Episode episode, int playlistId, String localFile, boolean skipped) {
        this.context = context.getApplicationContext();
        this.episode = episode;
        this.playlistId = playlistId;
        this.localFile = localFile;
        this.skipped = skipped;
    }

    @Override
    public List call() {
        List<Episode> removed = new ArrayList<>();
        if (!TextUtils.isEmpty(localFile)) {
            AppActions.deleteLocalFile(context, localFile);
            if (episode != null) {
                removed.add(episode);
            }
            return removed;
        }
        if (episode == null) {
            return removed;
        }
        if (!skipped) {
            EpisodeDao.markPlayed(context, episode, true);
        }
        boolean remove = skipped ? Prefs.getBoolean(context, "pref_episodes_remove_skip")
                : Prefs.getBoolean(context, "pref_remove_playlist_onend", true);
        if (playlistId > 0 && remove) {
            PlaylistStore.removeEpisode(context, playlistId, episode.getEpisodeId());
            removed.add(episode);
        }
        return removed;
    }
}
