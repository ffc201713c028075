package utils;

import android.app.Activity;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import app.media.util.ArtworkLoader;

import com.eldetor.wearcastslibrary.ItemInfo;

/**
 * Hands on to ArtworkLoader under the name the older episode list calls.
 */
public abstract class ImageUtils {
    public static RoundedBitmapDrawable getThumbnail(Activity activity, ItemInfo item) {
        return ArtworkLoader.getArtworkDrawable(activity, item);
    }
}
