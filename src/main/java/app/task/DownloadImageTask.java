/*
 * Fetches an image over HTTP, decodes it, optionally scales it to a square, and writes it as a PNG
 * to a given path. The constructors differ only in how the URL, path and size are supplied. The
 * item form takes the feed's image URL and the path from AppFiles.getLogoPathFor, with no scaling.
 * call writes nothing when the URL is null or the data cannot be decoded.
 */
package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.media.util.AppFiles;
import app.media.util.ArtworkLoader;
import app.media.util.HttpUtils;

import com.eldetor.wearcastslibrary.ItemInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Downloads a picture into a PNG file, scaled to size x size when a size is given; an episode's picture goes to its
 * logo file.
 */
public class DownloadImageTask implements Callable<Void> {
    private final URL url;
    private final String outputPath;
    /**
     * Side length in pixels; 0 or less keeps the size as downloaded.
     */
    private final int size;

    public DownloadImageTask(URL url, String outputPath) {
        this(url, outputPath, 0);
    }

    public DownloadImageTask(URL url, String outputPath, int size) {
        this.url = url;
        this.outputPath = outputPath;
        this.size = size;
    }

    public DownloadImageTask(Context context, ItemInfo item) {
        // The item must have a feed from getCallback. If that feed has no image URL, call does
        // nothing.
        this(item.getCallback().getImageUrl(), AppFiles.getLogoPathFor(context, item), 0);
    }

    static Bitmap download(URL url, int size) throws Exception {
        try (InputStream stream = HttpUtils.openStream(url.toString())) {
            // A null stream or data that cannot be decoded gives null, which call treats as
            // nothing to save.
            Bitmap bitmap = stream == null ? null : BitmapFactory.decodeStream(stream);
            return bitmap != null && size > 0 ? ArtworkLoader.scaleBitmap(bitmap, size, size) : bitmap;
        }
    }

    @Override
    public Void call() throws Exception {
        Bitmap bitmap = url == null ? null : download(url, size);
        if (bitmap != null) {
            File file = new File(outputPath);
            // Missing directories are created first so the output file can be opened, so the path
            // needs a parent.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the encoder ignores the quality of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return null;
    }
}
