/*
 * Shows one playlist's episodes as a page of the watch's pager. newInstance stores the playlist id
 * in the arguments and onCreate reads it back. onResume records the id as the last viewed page and
 * calls refresh, which chooses a loader by comparing the id with the fixed playlist ids in the
 * resources and runs it off the main thread. showEpisodes then fills the list and hands the same
 * episodes to FeedListCache.
 */
package j8;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import adapters.PlaylistAdapter;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.FeedListCache;

import data.EpisodeDao;
import data.PlaylistStore;

import database.LocalFileQueries;

import java.util.List;
import java.util.concurrent.Callable;

import q8.Episode;
import q8.Prefs;

import r8.RadioEpisodesTask;

import utils.AppUtils;

/**
 * One page of the watch's pager per playlist: the playlist's episodes (a user playlist's in its order; the fixed
 * ones: new, latest, in progress, downloaded episodes, the local files and the radio stations). A tap opens the
 * episode in EpisodeActivity with the playlist's id.
 */
public class PlaylistFragment extends Fragment {
    /**
     * The arguments key that newInstance writes and onCreate reads.
     */
    private static final String ARG_PLAYLIST_ID = "playlistid";

    /**
     * Valid from onCreate on; every later step compares it with the resource ids.
     */
    private int playlistId;
    private WearableRecyclerView listView;
    private View progressView;
    private TextView emptyView;

    /**
     * The id goes into the arguments rather than a field, because the system recreates a fragment
     * from its arguments bundle.
     */
    public static PlaylistFragment newInstance(int playlistId) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PLAYLIST_ID, playlistId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlistId = requireArguments().getInt(ARG_PLAYLIST_ID);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.watch_fragment_list, container, false);
        listView = view.findViewById(R.id.watch_list);
        progressView = view.findViewById(R.id.watch_list_progress);
        emptyView = view.findViewById(R.id.watch_list_empty);
        listView.setEdgeItemsCenteringEnabled(true);
        listView.setLayoutManager(new WearableLinearLayoutManager(requireContext()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity reopens the page last viewed while it stays started.
        Prefs.put(requireContext(), "last_viewed_playlist", playlistId);
        refresh();
    }

    /** Loads the playlist's episodes again (off the main thread) and shows them. */
    public void refresh() {
        if (!isAdded())
            return;
        AppUtils.executeAsync(getLoader(requireActivity(), playlistId), this::showEpisodes);
    }

    /**
     * Checks the ids in order and the first match wins. For example, an id equal to playlist_local
     * gives LocalFileQueries.getFiles(context, false). The database loaders capture only the
     * application context; RadioEpisodesTask is the only loader given the activity.
     */
    private static Callable<List<Episode>> getLoader(Activity activity, int playlistId) {
        final Context context = activity.getApplicationContext();
        final Resources resources = activity.getResources();
        if (playlistId == resources.getInteger(R.integer.playlist_radio))
            return new RadioEpisodesTask(activity);
        if (playlistId == resources.getInteger(R.integer.playlist_local))
            return () -> LocalFileQueries.getFiles(context, false);
        if (playlistId == resources.getInteger(R.integer.playlist_downloads))
            return () -> EpisodeDao.getDownloadedEpisodes(context);
        if (playlistId == resources.getInteger(R.integer.playlist_new_episodes))
            return () -> EpisodeDao.getNewEpisodes(context);
        if (playlistId == resources.getInteger(R.integer.playlist_inprogress))
            return () -> EpisodeDao.getInProgressEpisodes(context);
        // The latest episodes page and the episodes page load the same list.
        if (playlistId == resources.getInteger(R.integer.playlist_latest_episodes) || playlistId == resources.getInteger(R.integer.playlist_episodes))
            return () -> EpisodeDao.getAllEpisodes(context);
        // An id that matches no fixed playlist is a user playlist, read from PlaylistStore.
        return () -> PlaylistStore.getEpisodes(context, playlistId, false);
    }

    private void showEpisodes(List<Episode> episodes) {
        // The load may finish after the fragment is detached or before its view exists; the result
        // is then dropped.
        if (!isAdded() || listView == null)
            return;
        progressView.setVisibility(View.GONE);
        // The local files page has its own empty text; every other page uses the playlist one.
        emptyView.setText(playlistId == getResources().getInteger(R.integer.playlist_local) ? R.string.text_no_files : R.string.watch_playlist_empty);
        emptyView.setVisibility(episodes.isEmpty() ? View.VISIBLE : View.GONE);
        // The adapter gets the playlist id so a tap can open the episode with it.
        listView.setAdapter(new PlaylistAdapter(requireContext(), episodes, playlistId));
        // The page's episodes: the player's queue when EpisodeActivity starts one of them (update_episodes).
        FeedListCache.getInstance().setCachedItems(episodes);
    }
}
