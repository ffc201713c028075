package database;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import app.media.util.AppFiles;

import com.eldetor.wearcasts.R;

import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import q8.Episode;

/**
 * The audio files kept on the watch outside the podcasts (sent from the phone into the local folder, or in the public
 * audio folders), each given as an Episode: the file name as title, the path as local file, and the duration and
 * position saved under the file's "local_file_" preference keys.
 */
public abstract class LocalFileQueries {
    /** The folder the phone's files are saved in (where PrefKeys.getLocalDirectory points). */
    private static String getDirectory(Context context) {
        return AppFiles.getCoverDirPath(context);
    }

    /**
     * The local files: the app's folder and the public Audiobooks, Music and Podcasts folders whose box is ticked
     * (pref_local_directory_*), in the chosen order (pref_local_sort_order, as sort_order_playlist_local_values: title
     * A to Z 1 or Z to A 2, newest first 3, oldest first 4, else by name), or the newest first when newestFirst.
     */
    public static List<Episode> getFiles(Context context, boolean newestFirst) {
        List<Episode> episodes = new ArrayList<>();
        List<File> list = new ArrayList<>();
        addFiles(list, new File(getDirectory(context)));
        if (PrefsHelper.getBooleanOrDefault(context, "pref_local_directory_audiobooks", true))
            addFiles(list, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_AUDIOBOOKS));
        if (PrefsHelper.getBooleanOrDefault(context, "pref_local_directory_music", true))
            addFiles(list, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
        if (PrefsHelper.getBooleanOrDefault(context, "pref_local_directory_podcasts", true))
            addFiles(list, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS));
        Comparator<File> byName = Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER);
        switch (newestFirst ? 3 : PrefsHelper.getIntLenient(context, "pref_local_sort_order",
                context.getResources().getInteger(R.integer.default_local_sort_order))) {
            case 2: list.sort(byName.reversed()); break;
            case 3: list.sort(Comparator.comparingLong(File::lastModified).reversed()); break;
            case 4: list.sort(Comparator.comparingLong(File::lastModified)); break;
            default: list.sort(byName);
        }
        for (File file : list) {
            episodes.add(toEpisode(context, file));
        }
        return episodes;
    }

    private static void addFiles(List<File> list, File directory) {
        File[] files = AppFiles.listRegularFiles(directory);
        if (files != null) {
            list.addAll(Arrays.asList(files));
        }
    }

    /** The local file at the path as an Episode, or null when no file is there. */
    public static Episode getLocalEpisode(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        return file.isFile() ? toEpisode(context, file) : null;
    }

    private static Episode toEpisode(Context context, File file) {
        Episode episode = new Episode();
        String title = file.getName();
        episode.setTitle(title);
        // the id the watch's screens and the media tile know a local file by
        episode.setEpisodeId(context.getResources().getInteger(R.integer.local_episode_id));
        episode.setSummary(file.getAbsolutePath());
        episode.setChannel(new Feed());
        episode.setDuration(PrefsHelper.getIntLenient(context, AppFiles.getDurationPrefKey(title), 0));
        episode.setPosition(PrefsHelper.getIntLenient(context, AppFiles.getPositionPrefKey(title), 0));
        return episode;
    }

    /**
     * The local files, by name or newest first, at most limit of them (0 or less: all); the last flag, set
     * by every caller, gives each its saved position and duration, as getFiles does.
     */
    public static List<Episode> getLocalFiles(Context context, boolean newestFirst, int limit, boolean withPositions) {
        List<Episode> files = getFiles(context, newestFirst);
        return limit > 0 && files.size() > limit ? new ArrayList<>(files.subList(0, limit)) : files;
    }

    /**
     * The files the watch holds, sent to the phone after a clean-up: the phone removes its copies of any
     * other file it once sent (with their saved positions).
     */
    public static List<Episode> getLocalFilesToRemove(Context context) {
        return getFiles(context, false);
    }
}
