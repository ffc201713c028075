package utils;

import app.media.util.TextHelper;

/**
 * Text helpers for the tiles: hands on to TextHelper.
 */
public abstract class StringUtils {
    public static String truncate(String input, int length) {
        return TextHelper.truncate(input, length);
    }
}
