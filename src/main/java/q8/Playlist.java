package q8;

import com.eldetor.wearcastslibrary.Category;

/**
 * The watch's playlist (a row of tbl_playlists): a Category with its own id beside its sort order, since the
 * watch's pages set both.
 */
public class Playlist extends Category {
    private int id;

    @Override
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
}
