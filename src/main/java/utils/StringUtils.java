package utils;

import app.media.util.TextHelper;
import app.media.util.WearCastsUtils;

import java.net.URL;

/**
 * Text helpers for the tiles: hands on to TextHelper.
 */
public abstract class StringUtils {
    public static String truncate(String input, int length) {
        return TextHelper.truncate(input, length);
    }

    /** The URL as text (null for none). */
    public static String toText(URL url) {
        return WearCastsUtils.urlToString(url);
    }

    /** The text without HTML markup, as it is stored. */
    public static String sanitize(String input) {
        return input == null ? null : TextHelper.stripHtml(input);
    }

    /**
     * A list of entries each followed by the separator ("AO.oBO.o" for separator "O.o"), as kept: empty for
     * none, and a last entry left without its separator gets it.
     */
    public static String escape(String input, String separator) {
        if (input == null || input.isEmpty())
            return "";
        return input.endsWith(separator) ? input : input + separator;
    }
}
