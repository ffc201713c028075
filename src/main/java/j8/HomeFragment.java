/*
 * Lists the subscribed podcasts on the watch's first pager page. onCreateView inflates the shared
 * list layout; onResume records this page as the last viewed and calls refresh, which loads the
 * podcasts through PodcastQueries off the main thread and passes them to showPodcasts.
 * showPodcasts hides the progress view, shows the empty text only for an empty list and sets a new
 * PodcastAdapter each time. A row tap records the podcast as last opened and starts
 * EpisodeListActivity with the podcast and the episodes playlist id.
 */
package j8;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.eldetor.wearcasts.Activities.EpisodeListActivity;
import com.eldetor.wearcasts.R;

import data.PodcastQueries;

import java.util.ArrayList;
import java.util.List;

import q8.Episode;
import q8.Prefs;

import utils.AppUtils;

/**
 * The watch's home page (the pager's first page): the subscribed podcasts, each with its count of new episodes. A
 * tap opens the podcast's episodes (EpisodeListActivity, given the podcast and the podcasts' playlist id).
 */
public class HomeFragment extends Fragment {
    /**
     * Set in onCreateView; until then they are null, and showPodcasts checks listView so a result
     * that arrives with no view is dropped.
     */
    private WearableRecyclerView listView;
    private View progressView;
    private TextView emptyView;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.watch_fragment_list, container, false);
        listView = view.findViewById(R.id.watch_list);
        progressView = view.findViewById(R.id.watch_list_progress);
        emptyView = view.findViewById(R.id.watch_list_empty);
        // The first and last rows can scroll to the middle of a round screen, and
        // WearableLinearLayoutManager's default callback curves the rows along the edge.
        listView.setEdgeItemsCenteringEnabled(true);
        listView.setLayoutManager(new WearableLinearLayoutManager(requireContext()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity reopens the page last viewed while it stays started.
        Prefs.put(requireContext(), "last_viewed_playlist", getResources().getInteger(R.integer.playlist_episodes));
        // Runs on every resume, so the new-episode counts are read again when the user comes back
        // from a podcast's episodes.
        refresh();
    }

    /** Loads the podcasts again (off the main thread) and shows them. */
    public void refresh() {
        // refresh is public and can be called while the fragment is detached, where requireContext
        // would throw.
        if (!isAdded())
            return;
        // The application context goes to the background loader, so the load holds no reference to
        // the fragment or its activity.
        final Context context = requireContext().getApplicationContext();
        AppUtils.executeAsync(() -> PodcastQueries.getListedPodcasts(context), this::showPodcasts);
    }

    private void showPodcasts(List<Episode> podcasts) {
        // The load finishes later; by then the fragment may be detached or have no view.
        if (!isAdded() || listView == null)
            return;
        // Hidden on the first result; later refreshes leave it hidden.
        progressView.setVisibility(View.GONE);
        emptyView.setText(R.string.text_no_podcasts);
        emptyView.setVisibility(podcasts.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new PodcastAdapter(requireContext(), podcasts));
    }

    /** One row per podcast: its title and how many new episodes it has. */
    private static class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.ViewHolder> {
        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            final TextView subtitleView;

            ViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.watch_row_title);
                subtitleView = view.findViewById(R.id.watch_row_subtitle);
            }
        }

        private final Context context;
        private final List<Episode> podcasts;

        PodcastAdapter(Context context, List<Episode> podcasts) {
            this.context = context;
            // A copy, so positions and getItemCount stay in step with the rows even if the
            // caller's list changes.
            this.podcasts = new ArrayList<>(podcasts);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.watch_list_row, parent, false));
            // The listener is set once per holder and reads the position only at click time, so a
            // recycled holder opens the podcast it currently shows.
            holder.itemView.setOnClickListener(v -> openPodcast(holder.getBindingAdapterPosition()));
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Episode podcast = podcasts.get(position);
            holder.titleView.setText(podcast.getTitle());
            int newCount = podcast.getCount();
            // With a count of 3 the subtitle is the formatted string with 3 and is shown; with 0
            // or less its text is cleared and the row has no subtitle line.
            holder.subtitleView.setText(newCount > 0 ? context.getString(R.string.watch_podcast_new_count, newCount) : null);
            holder.subtitleView.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return podcasts.size();
        }

        /** What EpisodeListActivity reads: the podcast (its id and Feed) and the playlist its episodes are played from. */
        private void openPodcast(int position) {
            // NO_POSITION comes when the row is no longer bound to the adapter, and the tap is
            // ignored.
            if (position == RecyclerView.NO_POSITION)
                return;
            Episode podcast = podcasts.get(position);
            Prefs.put(context, "last_opened_podcast", podcast.getPodcastId());
            Bundle args = new Bundle();
            args.putInt("playlistid", context.getResources().getInteger(R.integer.playlist_episodes));
            args.putSerializable("podcast", podcast);
            context.startActivity(new Intent(context, EpisodeListActivity.class).putExtras(args));
        }
    }
}
