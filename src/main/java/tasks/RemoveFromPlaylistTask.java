package tasks;

import android.content.Context;

import data.PlaylistStore;

import java.util.concurrent.Callable;

import o8.AppActions;

import q8.Episode;

/**
 * Takes the episode out of a playlist; the start screen reloads its playlist pages when it shows again.
 */
public class RemoveFromPlaylistTask implements Callable<Void> {
    private final Context context;
    private final Episode episode;
    private final int playlistId;

    public RemoveFromPlaylistTask(Context context, Episode episode, int playlistId) {
        this.context = context.getApplicationContext();
        this.episode = episode;
        this.playlistId = playlistId;
    }

    @Override
    public Void call() {
        PlaylistStore.removeEpisode(context, playlistId, episode.getEpisodeId());
        AppActions.refresh(context);
        return null;
    }
}
