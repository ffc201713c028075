/*
 * Turns a URL into a Bitmap for a Callable run off the main thread. The String constructor goes
 * through WearCastsUtils.parseUrl. call() hands the URL and size to DownloadImageTask.download,
 * and falls back to decoding defaultResId with ArtworkLoader.
 */
package app.task;

import android.content.Context;
import android.graphics.Bitmap;

import app.media.util.ArtworkLoader;
import app.media.util.WearCastsUtils;

import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Downloads a picture, scaled to size x size when a size is given; the default drawable when it can't be had.
 */
public class LoadBitmapTask implements Callable<Bitmap> {
    private final Context context;
    private final URL url;
    private final int defaultResId;
    /**
     * The three-argument constructor passes 0 here.
     */
    private final int size;

    public LoadBitmapTask(Context context, URL url, int defaultResId) {
        this(context, url, defaultResId, 0);
    }

    public LoadBitmapTask(Context context, String url, int defaultResId, int size) {
        this(context, WearCastsUtils.parseUrl(url), defaultResId, size);
    }

    public LoadBitmapTask(Context context, URL url, int defaultResId, int size) {
        this.context = context;
        this.url = url;
        this.defaultResId = defaultResId;
        this.size = size;
    }

    @Override
    public Bitmap call() throws Exception {
        // A null URL skips the download. An exception from the download is not caught and ends
        // call(), while a null result falls through to the default drawable.
        Bitmap bitmap = url == null ? null : DownloadImageTask.download(url, size);
        return bitmap != null ? bitmap : ArtworkLoader.decodeResourceBitmap(context, defaultResId);
    }
}
