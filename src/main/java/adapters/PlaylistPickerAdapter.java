/*
 * Lists the user's playlists so one episode can be added to any of them. The list is read once
 * from PlaylistStore in the constructor, so a playlist created while the picker is open does not
 * appear. A row tap runs addToPlaylist, which stores the episode, redraws the tiles if that
 * playlist is the one the tile shows, confirms with a message and a vibration, then closes the
 * picker when the context is an EpisodeActivity.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.wearcasts.Activities.EpisodeActivity;
import com.eldetor.wearcasts.R;

import data.PlaylistStore;

import java.util.List;

import o8.AppActions;

import q8.Episode;
import q8.Playlist;
import q8.Prefs;

import utils.AppUtils;

/**
 * The episode screen's playlist picker: the user's playlists; a tap adds the episode to one and closes the picker
 * (EpisodeActivity.dismissAlert).
 */
public class PlaylistPickerAdapter extends RecyclerView.Adapter<PlaylistPickerAdapter.ViewHolder> {
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.watch_row_title);
            // The shared row layout has a subtitle line that playlists never fill, so it is hidden
            // once per holder rather than on every bind.
            view.findViewById(R.id.watch_row_subtitle).setVisibility(View.GONE);
        }
    }

    private final Context context;
    private final Episode episode;
    private final List<Playlist> playlists;

    public PlaylistPickerAdapter(Context context, Episode episode) {
        this.context = context;
        this.episode = episode;
        this.playlists = PlaylistStore.getPlaylists(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.watch_list_row, parent, false));
        // The position is read when the click happens, not when the holder is made, because a
        // holder is reused for other rows.
        holder.itemView.setOnClickListener(v -> addToPlaylist(holder.getBindingAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.titleView.setText(playlists.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    /** As the episode screen does for a single playlist: add, redraw the tile showing it, confirm. */
    private void addToPlaylist(int position) {
        // NO_POSITION comes when the row is being removed or the data is changing, so there is no
        // playlist to add to.
        if (position == RecyclerView.NO_POSITION)
            return;
        Playlist playlist = playlists.get(position);
        PlaylistStore.addEpisode(context, playlist.getId(), episode);
        if (playlist.getId() == Prefs.getStringAsInt(context, "pref_display_tile_screen"))
            AppUtils.refreshTiles(context);
        // The quantity 1 selects the singular form, and the format arguments are 1 and then the
        // playlist name.
        AppActions.showMessage(context, context.getResources().getQuantityString(R.plurals.alert_episode_playlist_added, 1, 1, playlist.getName()), 1000);
        AppUtils.vibrate(context);
        // From any other context the picker is not closed here.
        if (context instanceof EpisodeActivity)
            ((EpisodeActivity) context).dismissAlert();
    }
}
