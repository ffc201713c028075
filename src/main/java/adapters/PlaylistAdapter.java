package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.wearcasts.Activities.EpisodeActivity;
import com.eldetor.wearcasts.R;

import data.EpisodeDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * The episodes of a playlist (a playlist page, or the episode screen's "up next" rows): a tap opens the episode in
 * EpisodeActivity with the playlist's id. As a task (made with an Activity only) it loads the download queue.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> implements Callable<List<Episode>> {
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
    private final List<Episode> episodes;
    private final int playlistId;

    public PlaylistAdapter(Context context, List<Episode> episodes, int playlistId) {
        this.context = context;
        this.episodes = new ArrayList<>(episodes);
        this.playlistId = playlistId;
    }

    /** The download-queue task (pending, running, paused and failed downloads). */
    public PlaylistAdapter(Activity activity) {
        this(activity.getApplicationContext(), new ArrayList<>(), 0);
    }

    /** The same task, made from a service's Context (Maintenance). */
    public PlaylistAdapter(Context context) {
        this(context.getApplicationContext(), new ArrayList<>(), 0);
    }

    @Override
    public List<Episode> call() {
        return EpisodeDao.getDownloadQueue(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.watch_list_row, parent, false));
        holder.itemView.setOnClickListener(v -> openEpisode(holder.getBindingAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Episode episode = episodes.get(position);
        holder.titleView.setText(episode.getFormattedTitle());
        // Podcast episodes name their podcast; local files and radio stations have none.
        String podcastTitle = episode.getPodcast() != null ? episode.getPodcast().getTitle() : null;
        holder.subtitleView.setText(podcastTitle);
        holder.subtitleView.setVisibility(TextUtils.isEmpty(podcastTitle) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    /** Opens the episode; from the episode screen the new one takes the current one's place. */
    private void openEpisode(int position) {
        if (position == RecyclerView.NO_POSITION)
            return;
        Bundle bundle = new Bundle();
        bundle.putSerializable("episode", episodes.get(position));
        bundle.putInt("playlistid", playlistId);
        Intent intent = new Intent(context, EpisodeActivity.class).putExtras(bundle);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof EpisodeActivity)
            ((EpisodeActivity) context).finish();
    }
}
