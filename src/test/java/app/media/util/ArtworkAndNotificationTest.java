/*
 * Checks that ArtworkLoader reads a PNG into a circular drawable whose palette colour matches its
 * pixels, and that missing files fall back to the default artwork. It also checks how ThemeColors
 * turns the header setting into a colour, and how NotificationHelper posts, shortens and cancels a
 * notification. Native graphics mode is used so that bitmaps really encode and decode, and colours
 * are compared with a tolerance on each channel.
 */
package app.media.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtworkAndNotificationTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Each RGB channel must differ by less than 12, so 230 against 241 passes and 230 against 242
     * fails. Alpha is ignored, and the failure message prints both colours as six hex digits.
     */
    static void assertNear(int expected, int actual) {
        assertTrue(String.format("#%06X vs #%06X", expected & 0xffffff, actual & 0xffffff),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void pictureIsLoadedRoundedAndColoured() throws Exception {
        // A solid 40 by 40 image has one colour, so the palette must report that colour.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(230, 40, 30));
        File file = new File(context.getFilesDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        RoundedBitmapDrawable drawable = ArtworkLoader.getFileDrawable(context, file.getPath());
        // The drawable is circular and keeps the file's 40 pixel width.
        assertTrue(drawable.isCircular());
        assertEquals(40, drawable.getBitmap().getWidth());
        assertNear(Color.rgb(230, 40, 30), ThemeColors.getPaletteColor(context, drawable.getBitmap()));
        assertNear(Color.rgb(230, 40, 30), ThemeColors.getAdaptiveIconColor(context, drawable));

        // a missing file falls back to the default artwork, and its colour
        Bitmap fallback = ArtworkLoader.loadFileBitmap(context, new File(context.getFilesDir(), "none.png").getPath());
        assertNotNull(fallback);
        // A null bitmap gives the default colour.
        assertNear(Color.rgb(103, 58, 183), ThemeColors.getPaletteColor(context, null));
        ItemInfo episode = new ItemInfo();
        // An item of the download media type whose file is missing gets artwork as wide as the
        // fallback.
        episode.setWidth(context.getResources().getInteger(R.integer.media_type_download));
        episode.setCategory("missing.mp3");
        assertEquals(fallback.getWidth(), ArtworkLoader.getArtwork(context, episode).getWidth());

        // the header colour setting, stored as text, picks the theme colour
        PrefsHelper.putValue(context, "pref_header_color", "5");
        assertEquals(context.getColor(R.color.header_theme_5), ThemeColors.getHeaderColor(context));
        // The value 12 is outside the themes it maps, so the default header colour comes back.
        assertEquals(context.getColor(R.color.header_theme_default), ThemeColors.getThemeColor(context, 12));
    }

    @Test
    public void notificationIsPostedAndCancelled() {
        // Granting the permission lets the post go through on recent API levels.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannel(context, "downloads", R.string.app_name);
        NotificationCompat.Builder builder = NotificationHelper.newDefaultBuilder(context, "downloads")
                .setContentTitle("Garden Hour")
                .setStyle(NotificationHelper.createLinesStyle(List.of("a", "b", "c", "d", "e", "f", "g", "h")));
        NotificationHelper.postNotification(context, builder, 42);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getNotification(42);
        // The channel id is the package name with "downloads" appended.
        assertEquals(context.getPackageName() + "downloads", posted.getChannelId());
        assertEquals("Garden Hour", posted.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Eight lines become six entries: the first five lines, then "+3 more" standing for the
        // remaining three.
        assertEquals(6, lines.length);
        assertEquals("+3 more", lines[5].toString());
        // A count of 1 uses the singular wording.
        assertEquals("1 episode downloaded", NotificationHelper.getSummaryText(context, 1, 0));

        NotificationHelper.cancelNotification(context, 42);
        // Cancelling id 42 leaves no notification posted.
        assertEquals(0, shadowOf(manager).size());
    }
}
