package f8;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.wearcasts.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import database.DatabaseHelper;
import q8.ItemDragListener;
import q8.Playlist;
import q8.Prefs;

/**
 * The rows of the playlist organizer (SettingsPlaylistsSelectActivity): one row per playlist, in its order. A long
 * press starts dragging the row (through the screen's ItemDragListener); a dropped row's new order is stored in
 * tbl_playlists and the start screen reloads its playlist pages.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.watch_row_title);
            view.findViewById(R.id.watch_row_subtitle).setVisibility(View.GONE);
        }
    }

    private final Activity activity;
    private final ItemDragListener dragListener;
    /** The playlists shown, in the rows' order; the screen refills it after adding one. */
    public final List<Playlist> playlists;

    public PlaylistAdapter(Activity activity, List<Playlist> playlists, ItemDragListener dragListener) {
        this.activity = activity;
        this.playlists = new ArrayList<>(playlists);
        this.dragListener = dragListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.watch_list_row, parent, false));
        holder.itemView.setOnLongClickListener(v -> {
            dragListener.startDrag(holder);
            return true;
        });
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

    /** A dragged row passes another: the two change places. */
    public void moveRow(int from, int to) {
        if (from < 0 || to < 0 || from >= playlists.size() || to >= playlists.size())
            return;
        if (from < to) {
            for (int i = from; i < to; i++)
                Collections.swap(playlists, i, i + 1);
        } else {
            for (int i = from; i > to; i--)
                Collections.swap(playlists, i, i - 1);
        }
        notifyItemMoved(from, to);
    }

    /** A dragged row was dropped: each playlist's sort order becomes its row (1 for the first). */
    public void saveOrder() {
        SQLiteDatabase db = DatabaseHelper.getInstance(activity).getDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < playlists.size(); i++) {
                Playlist playlist = playlists.get(i);
                playlist.setSortOrder(i + 1);
                ContentValues values = new ContentValues();
                values.put("sort_order", i + 1);
                db.update("tbl_playlists", values, "id = ?", new String[]{String.valueOf(playlist.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Prefs.put(activity, "refresh_vp", true);
    }
}
