/*
 * Builds the on-disk paths the app uses for episode audio, downloads, artwork, cache and temp
 * files, and derives preference keys for local files from a path. Most paths are the external
 * files directory followed by a directory name from string resources. Artwork and audio files are
 * named by numeric id, so parseLeadingId turns a file name back into the id that cleanUpStaleFiles
 * matches against the caller's lists of live podcast, episode and logo ids. listRegularFiles
 * supplies that cleanup with the non-directory entries of each folder. ItemInfo fields serve as
 * ids here: getWidth as the episode id, getPages as the podcast id and getCategory as the download
 * file name.
 */
package app.media.util;

import android.content.Context;
import android.text.TextUtils;

import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.ProductIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public abstract class AppFiles {

    /**
     * True only for a non-empty path naming something that exists; a directory also counts because
     * only existence is checked.
     */
    public static boolean isExistingFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    // Files are named "<id>.<ext>"; returns 0 when the name has no numeric prefix
    public static int parseLeadingId(String name) {
        // Worked example: "42.png" gives 42. A name without a dot makes indexOf return -1 so
        // substring throws, and a non-numeric prefix makes parseInt throw; both are caught and
        // yield 0, as does a null name.
        try {
            return Integer.parseInt(name.substring(0, name.indexOf(".")));
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns null rather than an empty array when dir is null or missing, so every caller must
     * null-check; listFiles itself also returns null when dir is not a readable directory.
     */
    public static File[] listRegularFiles(File dir) {
        if (dir != null && dir.exists()) {
            return dir.listFiles(file -> isRegularFile(file));
        }
        return null;
    }

    public static File[] listRegularFilesAt(String path) {
        return listRegularFiles(new File(path));
    }

    /**
     * Anything that is not a directory passes the filter, so hidden and special files are listed
     * too.
     */
    private static boolean isRegularFile(File file) {
        return !file.isDirectory();
    }

    // Deletes files whose id is no longer known, plus invalid or oversized image files
    public static void cleanUpStaleFiles(Context context, ArrayList<Integer> allPodcastIds, ArrayList<Integer> allEpisodeIds, ArrayList<Integer> allLogoIds) {
        WearCastsUtils.logDebug(context, "file cleanup started");

        // Both podcast passes are skipped when allPodcastIds is null or empty, so an empty id list
        // never wipes the podcast thumbnails and logos.
        if (allPodcastIds != null && !allPodcastIds.isEmpty()) {
            File[] podcastFiles = listRegularFilesAt(getPodcastThumbDirPath(context));

            if (podcastFiles != null) {
                for (File file : podcastFiles) {
                    boolean isKeep = false;
                    // Each file is compared by a linear scan of the id list, with the Integer
                    // unboxed for the comparison. A name without a numeric prefix parses to 0 and
                    // is kept only if 0 is among the ids.
                    for (Integer id : allPodcastIds) {
                        if (id == parseLeadingId(file.getName())) {
                            isKeep = true;
                            break;
                        }
                    }

                    if (!isKeep) {
                        file.delete();
                        WearCastsUtils.logDebug(context, "podcast thumb deleted", file.getPath());
                    }
                    else if (Objects.equals(file.getName(), "0") || file.getName().contains("-") || file.length() > 500000 || file.length() == 0) {
                        file.delete();
                    }
                }
            }

            File[] podcastLogoFiles = listRegularFilesAt(getPodcastLogoDirPath(context));

            if (podcastLogoFiles != null) {
                for (File file : podcastLogoFiles) {
                    boolean isKeep = false;
                    for (Integer id : allPodcastIds) {
                        if (id == parseLeadingId(file.getName())) {
                            isKeep = true;
                            break;
                        }
                    }

                    if (!isKeep) {
                        file.delete();
                        WearCastsUtils.logDebug(context, "podcast logo deleted", file.getPath());
                    }
                    else if (Objects.equals(file.getName(), "0") || file.getName().contains("-") || file.length() > 500000 || file.length() == 0) {
                        file.delete();
                    }
                }
            }

        }

        // The episode-logo pass and the episode-audio pass below both run only when allLogoIds is
        // non-empty; the episode-audio pass also needs a non-empty allEpisodeIds.
        if (allLogoIds != null && !allLogoIds.isEmpty()) {
            // Episode logo files are matched against allLogoIds, the ids of the images, not
            // against the episode ids.
            File[] episodeFiles = listRegularFilesAt(getEpisodeLogoDirPath(context));

            if (episodeFiles != null) {
                for (File file : episodeFiles) {
                    boolean isKeep = false;
                    for (Integer id : allLogoIds) {
                        if (id == parseLeadingId(file.getName())) {
                            isKeep = true;
                            break;
                        }
                    }
                    if (!isKeep) {
                        file.delete();
                        WearCastsUtils.logDebug(context, "episode logo deleted", file.getPath());
                    }
                    else if (Objects.equals(file.getName(), "0") || file.getName().contains("-") || file.length() > 500000 || file.length() == 0) {
                        file.delete();
                    }
                }
            }

            File folder = new File(getEpisodeDirPath(context));

            // Audio files are matched against allEpisodeIds, and only the name checks apply below,
            // so a large audio file is never removed for its size.
            if (folder.exists() && allEpisodeIds != null && !allEpisodeIds.isEmpty()) {
                File[] files = listRegularFiles(folder);

                if (files != null) {
                    for (File file : files) {
                        boolean isKeep = false;
                        for (Integer id : allEpisodeIds) {
                            if (id == parseLeadingId(file.getName())) {
                                isKeep = true;
                                break;
                            }
                        }

                        if (!isKeep) {
                            file.delete();
                            WearCastsUtils.logDebug(context, "File cleanup delete file 1", file.getPath());
                        }
                        else if (Objects.equals(file.getName(), "0") || file.getName().contains("-")) {
                            file.delete();
                            WearCastsUtils.logDebug(context, "File cleanup delete file 2", file.getPath());
                        }
                    }
                }
            }
        }

        // Temp and cache files get no id check and are removed only by the name and size rules;
        // e.g. an empty file or a 600 KB one goes, a 100 KB "5.png" stays.
        File[] tempCoverFiles = listRegularFilesAt(getTempDirPath(context));

        if (tempCoverFiles != null) {
            for (File file : tempCoverFiles) {
                if (Objects.equals(file.getName(), "0") || file.getName().contains("-") || file.length() > 500000 || file.length() == 0) {
                    file.delete();
                }
            }
        }

        File[] cacheFiles = listRegularFilesAt(getCacheDirPath(context));

        if (cacheFiles != null) {
            for (File file : cacheFiles) {
                if (Objects.equals(file.getName(), "0") || file.getName().contains("-") || file.length() > 500000 || file.length() == 0) {
                    file.delete();
                }
            }
        }

        WearCastsUtils.logDebug(context, "file cleanup ended");
    }

    /**
     * Plain string concatenation onto the directory's path, which has no trailing separator, so
     * each directory resource string has to begin with a separator to form a child path.
     */
    public static String getArtDirPath(Context context) {
        return context.getExternalFilesDir(null) + context.getString(ProductIds.artDirectory);
    }

    /**
     * Unlike getEpisodeFileById, this does not prefix the external files directory, so the result
     * is just the resource directory string followed by "<id>.mp3".
     */
    public static String getEpisodeFilePath(Context context, int id) {
        return context.getString(ProductIds.episodesDirectory).concat(id + ".mp3");
    }

    public static String getEpisodeLogoDirPath(Context context) {
        return context.getExternalFilesDir(null) + context.getString(ProductIds.episodeLogosDirectory);
    }

    /**
     * The four preference-key builders below prepend fixed prefixes to this key, so the duration,
     * speed, position and volume entries for one path share the same suffix.
     */
    public static  String getFileKey(String path) {
        return TextHelper.stripPunctuation(path);
    }

    public static String getCoverDirPath(Context context) {
        return context.getExternalFilesDir(null) + context.getString(ProductIds.coversDirectory);
    }

    public static String getDurationPrefKey(String key) {
        return "local_file_duration_".concat(getFileKey(key));
    }

    public static String getSpeedPrefKey(String key) {
        return "local_file_playback_speed_".concat(getFileKey(key));
    }

    public static String getPositionPrefKey(String key) {
        return "local_file_position_".concat(getFileKey(key));
    }

    public static String getVolumePrefKey(String key) {
        return "local_file_volume_level".concat(getFileKey(key));
    }

    public static String getEpisodeDirPath(Context context) {
        return context.getExternalFilesDir(null) + context.getString(ProductIds.episodesDirectory);
    }

    /**
     * The directory path is joined directly to "<id>.mp3", e.g. id 42 gives the episodes directory
     * followed by "42.mp3", so the directory string also has to end with a separator.
     */
    public static File getEpisodeFileById(Context context, int episodeId) {
        return new File(getEpisodeDirPath(context).concat(episodeId + ".mp3"));
    }

    public static File getEpisodeFile(Context context, ItemInfo episode) {
        return getEpisodeFileById(context, episode.getWidth());
    }

    public static String getPodcastLogoDirPath(Context context) {
        return context.getExternalFilesDir(null) + context.getString(ProductIds.podcastLogosDirectory);
    }

    public static String getPodcastThumbDirPath(Context context) {
        return context.getExternalFilesDir(null) + context.getString(ProductIds.podcastThumbsDirectory);
    }

    public static String getDownloadDirPath(Context context) {
        return context.getExternalFilesDir(null) + context.getString(ProductIds.downloadsDirectory);
    }

    /**
     * The item's getCategory value is used as the file name inside the downloads directory.
     */
    public static String getDownloadFilePath(Context context, ItemInfo episode) {
        return resolveDownloadPath(context, episode.getCategory());
    }

    public static String resolveDownloadPath(Context context, String param) {
        return getDownloadDirPath(context).concat(param);
    }

    public static String getImageFileName(int fileName) {
        return fileName + ".png";
    }

    /**
     * A positive podcastId selects the podcast thumbnail, e.g. (12, 99) gives the thumbs directory
     * plus "12.png"; zero or a negative id falls back to the episode logo, here the episode-logos
     * directory plus "99.png".
     */
    public static String getLogoPath(Context context, int podcastId, int episodeId) {
        return podcastId > 0 ? getPodcastThumbDirPath(context).concat(getImageFileName(podcastId)) : getEpisodeLogoDirPath(context).concat(getImageFileName(episodeId));
    }

    public static String getLogoPathFor(Context context, ItemInfo episode) {
        return getLogoPath(context, episode.getPages(), episode.getWidth());
    }

    public static String getCacheDirPath(Context context) {
        return context.getExternalFilesDir(null) + context.getString(ProductIds.cacheDirectory);
    }

    public static String getTempDirPath(Context context) {
        return context.getExternalFilesDir(null) + context.getString(ProductIds.tempDirectory);
    }

    public static boolean episodeFileExists(Context context, int episodeId) {
        return getEpisodeFileById(context, episodeId).exists();
    }

    public static boolean hasEpisodeFile(Context context, ItemInfo episode) {
        return episodeFileExists(context, episode.getWidth());
    }

}
