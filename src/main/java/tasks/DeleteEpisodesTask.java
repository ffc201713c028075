package tasks;

import android.content.Context;

import data.PlaylistStore;

import java.util.List;
import java.util.concurrent.Callable;

import o8.AppActions;
import q8.Episode;

/**
 * The phone's "delete episodes" menu action on a list: each episode's downloaded file is deleted (it is marked not
 * downloaded), and on a user playlist (id above 0) the episode also leaves that playlist.
 */
public class DeleteEpisodesTask implements Callable<Void> {
    private final Context context;
    private final List<Episode> episodes;
    private final int playlistId;

    public DeleteEpisodesTask(Context context, List<Episode> episodes, int playlistId) {
        this.context = context.getApplicationContext();
        this.episodes = episodes;
        this.playlistId = playlistId;
    }

    @Override
    public Void call() {
        for (Episode episode : episodes) {
            if (episode == null) {
                continue;
            }
            AppActions.deleteDownload(context, episode);
            if (playlistId > 0) {
                PlaylistStore.removeEpisode(context, playlistId, episode.getEpisodeId());
            }
        }
        return null;
    }
}
