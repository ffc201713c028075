/*
 * Loads artwork bitmaps for feed items, local audio files and image paths, falling back to a
 * bundled drawable resource when decoding yields nothing, and can wrap the result in a circular
 * drawable. Item artwork is chosen by comparing the item's getWidth with integer resources: local
 * files read art embedded in the audio named by getSummary, downloads decode the download file,
 * and other items decode the logo path from AppFiles. Bitmaps are decoded mutable so that
 * darkenBitmap can draw on them with a Canvas.
 */
package app.media.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.ItemTypeIds;
import com.eldetor.wearcastslibrary.ViewIds;

import java.io.File;

public abstract class ArtworkLoader {

    /**
     * Removes only the file getLogoPath selects, so with a positive podcastId the podcast
     * thumbnail is deleted and the episode logo stays.
     */
    public static void deleteLogoFile(Context context, int podcastId, int episodeId) {
        File logoFile = new File(AppFiles.getLogoPath(context, podcastId, episodeId));
        if (logoFile.exists()) {
            logoFile.delete();
        }
    }

    public static Bitmap getDefaultArtwork(Context context) {
        return loadDefaultBitmap(context, ViewIds.secondViewId);
    }

    public static Bitmap loadDefaultBitmap(Context context, int id) {
        return decodeResourceBitmap(context, id);
    }

    /**
     * inMutable is set so the bitmap can back a Canvas, which darkenBitmap needs; decodeResource
     * returns null when the resource is not a decodable image.
     */
    public static Bitmap decodeResourceBitmap(Context context, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
    }

    public static Bitmap decodeFileBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getArtwork(Context context, ItemInfo feedItem) {
        return getArtworkOrDefault(context, feedItem, ViewIds.secondViewId);
    }

    /**
     * Any exception, such as from a null feedItem, is caught and answered with the default bitmap.
     */
    public static Bitmap getArtworkOrDefault(Context context, ItemInfo feedItem, int defaultResId) {
        try {
            Bitmap bitmap;
            if (feedItem.getWidth() == context.getResources().getInteger(ItemTypeIds.localFileId)) {
                bitmap = loadAudioArtOrDefault(context, feedItem.getSummary(), defaultResId);
            }
            else {
                String path = (feedItem.getWidth() == context.getResources().getInteger(ItemTypeIds.downloadId) ? AppFiles.getDownloadFilePath(context, feedItem) : AppFiles.getLogoPathFor(context, feedItem));
                bitmap = decodeFileBitmap(path);
            }

            // decodeFile returns null for a missing or undecodable file, so this fallback, not the
            // catch, handles the usual missing-artwork case.
            if (bitmap == null) {
                bitmap = decodeResourceBitmap(context, defaultResId);
            }

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return loadDefaultBitmap(context, defaultResId);
        }
    }

    public static Bitmap loadFileBitmap(Context context, String path) {
        return loadFileBitmapOrDefault(context, path, ViewIds.secondViewId);
    }

    public static Bitmap loadFileBitmapOrDefault(Context context, String path, int defaultResId) {
        Bitmap bitmap = decodeFileBitmap(path);

        if (bitmap == null) {
            bitmap = decodeResourceBitmap(context, defaultResId);
        }

        return bitmap;
    }

    public static RoundedBitmapDrawable createRoundedDrawable(Context context, Bitmap bitmap) {
        return createRoundedDrawableOrDefault(context, bitmap, ViewIds.secondViewId);
    }

    public static RoundedBitmapDrawable createRoundedDrawableOrDefault(Context context, Bitmap bitmap, int defaultResId) {
        if (bitmap == null) {
            bitmap = loadDefaultBitmap(context, defaultResId);
        }

        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        // setCircular(true) crops the drawable to a circle when drawn.
        dr.setCircular(true);
        return dr;
    }

    public static RoundedBitmapDrawable getArtworkDrawable(Context context, ItemInfo feedItem) {
        return getArtworkDrawableOrDefault(context, feedItem, ViewIds.secondViewId);
    }

    public static RoundedBitmapDrawable getArtworkDrawableOrDefault(Context context, ItemInfo feedItem, int defaultResId) {
        // The default is applied twice, inside getArtworkOrDefault and again in
        // createRoundedDrawableOrDefault, so a null from either step still ends on defaultResId.
        return createRoundedDrawableOrDefault(context, getArtworkOrDefault(context, feedItem, defaultResId), defaultResId);
    }

    public static RoundedBitmapDrawable getFileDrawable(Context context, String path) {
        return createRoundedDrawableOrDefault(context, decodeFileBitmap(path), ViewIds.secondViewId);
    }

    public static RoundedBitmapDrawable getFileDrawableOrDefault(Context context, String path, int defaultResId) {
        return createRoundedDrawableOrDefault(context, decodeFileBitmap(path), defaultResId);
    }

    public static boolean hasLogoFile(Context context, ItemInfo feedItem) {
        return AppFiles.isExistingFile(AppFiles.getLogoPathFor(context, feedItem));
    }

    public static Bitmap darkenBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            // Fills the canvas with black at alpha 175 of 255, about 69 percent opacity, dimming
            // the image in place; Canvas throws if the bitmap is immutable.
            canvas.drawARGB(175, 0, 0, 0);
            canvas.drawBitmap(bitmap, new Matrix(), new Paint());
        }
        return bitmap;
    }

    /**
     * A defaultResId of 0 means no explicit default, and each fallback branch then uses the shared
     * default artwork from getDefaultArtwork.
     */
    public static Bitmap extractEmbeddedArt(Context context, File file, int defaultResId) {
        try {
            Bitmap retVal;

            if (file.exists()) {
                MediaMetadataRetriever mediaR = new MediaMetadataRetriever();
                try {
                    mediaR.setDataSource(file.getPath());
                    byte[] imgBytes = mediaR.getEmbeddedPicture();

                    if (imgBytes != null) {
                        // Embedded art is forced to 200 by 200 pixels regardless of aspect ratio;
                        // if decodeByteArray returns null, createScaledBitmap throws and the outer
                        // catch returns the default.
                        retVal = scaleBitmap(BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length), 200, 200);
                    }
                    else {
                        retVal = defaultResId != 0 ? decodeResourceBitmap(context, defaultResId) : getDefaultArtwork(context);
                    }
                } finally {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mediaR.release();
                    }
                    mediaR.release();
                }
            }
            else {
                retVal = defaultResId != 0 ? decodeResourceBitmap(context, defaultResId) : getDefaultArtwork(context);
            }

            return retVal;
        } catch (Exception e) {
            return defaultResId != 0 ? decodeResourceBitmap(context, defaultResId) : getDefaultArtwork(context);
        }
    }

    public static Bitmap loadAudioArt(Context context, String path) {
        // Uses firstViewId as its default, while the other single-argument helpers here use
        // secondViewId.
        return loadAudioArtOrDefault(context, path, ViewIds.firstViewId);
    }

    public static Bitmap loadAudioArtOrDefault(Context context, String path, int defaultResId) {
        // A null path skips file access and decodes defaultResId directly, so here a 0 id is not
        // swapped for the shared default as it is in extractEmbeddedArt.
        if (path != null) {
            return extractEmbeddedArt(context, new File(path), defaultResId);
        }
        else {
            return decodeResourceBitmap(context, defaultResId);
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Filtering is off, so scaling samples nearest pixels without smoothing.
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

}
