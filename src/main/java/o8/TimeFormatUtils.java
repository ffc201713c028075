package o8;

import android.content.Context;

import app.media.util.AppFiles;
import app.media.util.HttpUtils;
import app.media.util.TextHelper;

import database.LocalFileQueries;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import q8.Episode;

/**
 * Hands on to TextHelper (an episode's description with its airing time) and LocalFileQueries (a local file as an
 * episode) under the names the watch screens call. As a task (made with an episode) it downloads the artwork of
 * the episode's podcast feed into the thumbnail file the screens show for it (AppFiles.getLogoPathFor: the
 * podcast's thumbnail, or the episode's own for an episode without podcast); gives true when the file was written.
 */
public class TimeFormatUtils implements Callable<Boolean> {
    private final Context context;
    private final Episode episode;

    public TimeFormatUtils(Context context, Episode episode) {
        this.context = context.getApplicationContext();
        this.episode = episode;
    }

    public static String formatDescription(String description, String pubDate) {
        return TextHelper.formatDescription(description, pubDate);
    }

    public static Episode getLocalEpisode(Context context, String path) {
        return LocalFileQueries.getLocalEpisode(context, path);
    }

    @Override
    public Boolean call() {
        URL url = episode != null && episode.getChannel() != null ? episode.getChannel().getThumbnailUrl() : null;
        if (url == null) {
            return false;
        }
        File target = new File(AppFiles.getLogoPathFor(context, episode));
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File partial = new File(target.getPath() + ".part");
        try (InputStream in = HttpUtils.openStream(url.toString())) {
            if (in == null) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            return partial.length() > 0 && partial.renameTo(target);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (partial.exists()) {
                partial.delete();
            }
        }
    }
}
