package o8;

import android.content.Context;

import java.util.List;

import database.LocalFileQueries;
import q8.Episode;

/**
 * The audio files sent from the phone, under the name Maintenance calls: hands on to LocalFileQueries.
 */
public abstract class FileDao {
    public static List<Episode> getLocalFiles(Context context, boolean newestFirst) {
        return LocalFileQueries.getFiles(context, newestFirst);
    }

    public static List<Episode> getLocalFilesToRemove(Context context) {
        return LocalFileQueries.getLocalFilesToRemove(context);
    }
}
