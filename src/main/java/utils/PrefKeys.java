package utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.media.util.AppFiles;

import java.util.ArrayList;
import java.util.Objects;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import q8.Episode;

/**
 * The preference keys kept for a local file, and the file checks: hands on to AppFiles.
 */
public abstract class PrefKeys {
    public static String getPlaybackSpeedKey(String title) {
        return AppFiles.getSpeedPrefKey(title);
    }

    public static String getPositionKey(String title) {
        return AppFiles.getPositionPrefKey(title);
    }

    public static String getVolumeKey(String title) {
        return AppFiles.getVolumePrefKey(title);
    }

    public static boolean fileExists(String path) {
        return AppFiles.isExistingFile(path);
    }

    /** The file lies in the app's own storage, so the app may delete it without asking. */
    public static boolean isOwnedFile(Context context, String path) {
        if (path == null)
            return false;
        java.io.File own = context.getExternalFilesDir(null);
        return path.startsWith(context.getFilesDir().getAbsolutePath())
                || (own != null && path.startsWith(own.getAbsolutePath()));
    }

    /** The folder the audio files sent from the phone are kept in (the one LocalFileQueries reads), ending with a separator. */
    public static String getLocalDirectory(Context context) {
        String path = AppFiles.getCoverDirPath(context);
        return path.endsWith(java.io.File.separator) ? path : path + java.io.File.separator;
    }

    public static String getMediaDirectory(Context context) {
        return AppFiles.getEpisodeDirPath(context);
    }

    public static java.io.File[] listFiles(java.io.File directory) {
        return AppFiles.listRegularFiles(directory);
    }

    public static String getFileName(java.io.File file) {
        return file.getName();
    }

    public static boolean isDownloaded(Context context, Episode episode) {
        return AppFiles.hasEpisodeFile(context, episode);
    }

    /** Left out of the automatic downloads (the episode's own flag). */
    public static boolean isExcluded(Context context, Episode episode) {
        return episode.isExcluded();
    }

    public static String getDurationKey(String title) {
        return AppFiles.getDurationPrefKey(title);
    }

    /* The four keys kept for a local file, all starting "local_file_": volume, position, duration, speed. */

    public static String getLocalFileKey(String title) {
        return AppFiles.getVolumePrefKey(title);
    }

    public static String getLocalFilePositionKey(String title) {
        return AppFiles.getPositionPrefKey(title);
    }

    public static String getLocalFileDurationKey(String title) {
        return AppFiles.getDurationPrefKey(title);
    }

    public static String getLocalFileSpeedKey(String title) {
        return AppFiles.getSpeedPrefKey(title);
    }

    /** Where the podcasts' artwork is kept. */
    public static String getSourceArtPath(Context context) {
        return AppFiles.getArtDirPath(context);
    }

    /** Where the podcasts' thumbnails are kept. */
    public static String getThumbnailArtPath(Context context) {
        return AppFiles.getPodcastThumbDirPath(context);
    }

    /** Packs the files that exist into the zip file (each under its own name). */
    public static void zip(List<java.io.File> files, java.io.File zipFile) {
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (java.io.File file : files) {
                if (file == null || !file.isFile())
                    continue;
                out.putNextEntry(new ZipEntry(file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) > 0)
                        out.write(buffer, 0, read);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* Members the watch's storage settings call. */

    /** The folder of the audio files sent from the phone (the app's local files), as LocalFileQueries reads it. */
    public static String getLocalFilesPath(Context context) {
        return AppFiles.getCoverDirPath(context);
    }

    /** The folder the downloaded episodes are kept in (where StartDownloadTask saves them). */
    public static String getDownloadsPath(Context context) {
        return AppFiles.getEpisodeDirPath(context);
    }

    public static java.io.File[] getFiles(java.io.File directory) {
        return listFiles(directory);
    }

    /** The player has the file loaded (it keeps its path in last_local_file_played until it stops). */
    public static boolean isFileInUse(Context context, String path) {
        return path != null && Objects.equals(path, q8.Prefs.getString(context, "last_local_file_played"));
    }

    /**
     * The MediaStore entries of the files that still exist and are not in use (those the app could not delete
     * itself), for a system delete request.
     */
    public static List<Uri> getMediaUris(Context context, List<java.io.File> files) {
        List<Uri> uris = new ArrayList<>();
        Uri collection = MediaStore.Files.getContentUri("external");
        for (java.io.File file : files) {
            if (file == null || !file.exists() || isFileInUse(context, file.getPath()))
                continue;
            try (Cursor cursor = context.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getAbsolutePath()}, null)) {
                if (cursor != null && cursor.moveToFirst())
                    uris.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return uris;
    }
}
