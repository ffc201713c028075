package app.media.util;

import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.ItemInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Static methods to assist with manipulation of strings
 */
public abstract class TextHelper {
    /**
     * Removes html tags from a given string
     * @param html Text from HTML
     * @return The string with html removed
     */
    public static String stripHtml(String html) {
        // Returns null for null or empty input, unlike fromHtml, which returns "". U+FFFC is the
        // placeholder that HTML parsing leaves for images. The "&amp;" replacement handles text
        // that was escaped twice.
        if(!TextUtils.isEmpty(html))
            return fromHtml(html).replace("\uFFFC", "").replace("&amp;", "&");
        else
            return null;
    }

    /**
     * Remove punctuation and any other non-characters with a regular expression
     * @param input Input string
     * @return The given string with punctuation removed
     */
    public static String stripPunctuation(String input) { return stripPunctuationVariant(input, false); }

    public static String stripPunctuationVariant(String input, boolean mustIncludeApostrophes) {
        if (TextUtils.isEmpty(input))
            return input;
        else {
            //the second pattern also removes spaces
            String regex = mustIncludeApostrophes? "[':,.–!&‘)(#’|{\"}_-]" : "[ ':,.–!&‘)(’#|{\"}_-]";
            return input.replaceAll(regex, "");
        }
    }

    public static String describeEvent(ItemInfo itemInfo) { return formatDescription(itemInfo.getDescription(), itemInfo.getImageName()); }

    public static String formatDescription(String description, String timeAiredRaw) {
        if(!TextUtils.isEmpty(timeAiredRaw)) {
            //include year if year is not the current year
            if(DateUtils.isSameDayAsNow(timeAiredRaw)) {
                // An airing earlier today gets a prefix such as "Today @ 3:05 PM - ". A later
                // airing today keeps the description unprefixed and only fills in a missing one.
                if(DateUtils.parseDateTime(timeAiredRaw).until(LocalDateTime.now(), ChronoUnit.MINUTES) >= 0) {
                    timeAiredRaw = "Today @".concat(DateUtils.reformatDateTime(timeAiredRaw, "yyyy-MM-dd HH:mm:ss", " h:mm a - "));
                    description = timeAiredRaw.concat(TextUtils.isEmpty(description)? "(no description provided)" : description);
                }
                else if(TextUtils.isEmpty(description))
                    description = "(no description provided)";
            }
            else {
                // For example, this gives "MMMM d - " within the current year and "MMM d, yyyy - "
                // otherwise. A null or empty time returns the description unchanged, even if it is
                // null.
                timeAiredRaw = DateUtils.reformatDateTime(timeAiredRaw, "yyyy-MM-dd HH:mm:ss", DateUtils.isInCurrentYear(timeAiredRaw) ? "MMMM d" : "MMM d, yyyy").concat(" - ");
                description = timeAiredRaw.concat(TextUtils.isEmpty(description)? "(no description provided)" : description);
            }
        }

        return description;
    }

    /**
     * Determine if a given string is a valid URL
     * @param url String to check
     * @return true - Valid<br />
     *         false - Not valid
     */
    public static boolean isValidUrl(String url){
        try{
            //try to create an instance of the URL object and URI
            URL validate = new URL(url);
            // The URL constructor accepts some strings that URI parsing rejects, such as those
            // containing spaces, so both checks are needed.
            validate.toURI();
            return true;
        }
        catch (Exception ex) {
            //only false if the url is not well formed with scheme (http, https, etc) or domain
            return false;
        }
    }

    /**
     * Read a stream and store the data as a string
     * @param inputStream Stream to read
     * @return Data in the stream as a string
     */
    public static String readStream(InputStream inputStream) {
        if(inputStream != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder stringBuilder = new StringBuilder();

                String line;

                // readLine drops line terminators, so lines are joined with nothing between them.
                // Any exception yields null.
                while ((line = reader.readLine()) != null)
                    stringBuilder.append(line);

                inputStream.close();
                reader.close();

                return stringBuilder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String fromHtml(String data) {
        return TextUtils.isEmpty(data)? "" : HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    //capitalize the first letter of each word
    public static String toTitleCase(String givenString){
        // Null input throws. Only the first character after a space character is changed; the rest
        // keep their case.
        StringBuilder titleCase = new StringBuilder(givenString.length());
        boolean nextTitleCase = true;

        for (char c : givenString.toCharArray()) {
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true;
            }
            else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }

            titleCase.append(c);
        }

        return titleCase.toString();
    }

    //truncate input after given length
    public static String truncate(String input, int length) {
        // The result can be up to length + 3 characters. For example, truncate("abcdef", 3) gives
        // "abc...". A negative length throws.
        if(!TextUtils.isEmpty(input) && input.length() > length)
            input = input.substring(0, length) + "...";

        return input;
    }
}
