/*
 * Checks PrefsHelper's typed write-and-read round trip, its lenient int reads and the defaults it
 * returns after removal. Checks DateUtils' conversions between RFC 1123 dates, normalized
 * timestamps, duration strings and milliseconds, and its hour range that wraps past midnight.
 */
package com.eldetor.wearcastslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsAndDatesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesAreWrittenAndReadBack() {
        HashMap<String, Object> values = new HashMap<>();
        values.put("pref_auto_download", true);
        values.put("pref_header_color", "7");
        values.put("pref_episode_limit", 25);
        values.put("pref_playback_speed", 1.5f);
        values.put("last_viewed_feed", "http://localhost/show.xml");
        // The map mixes Boolean, String, Integer and Float values, and each is read back below
        // with the getter for its type.
        PrefsHelper.putAll(context, values);

        assertTrue(PrefsHelper.getBoolean2(context, "pref_auto_download"));
        assertEquals("http://localhost/show.xml", PrefsHelper.getString2(context, "last_viewed_feed"));
        assertEquals(25, PrefsHelper.getInt2(context, "pref_episode_limit"));
        assertEquals(1.5f, PrefsHelper.getFloat2(context, "pref_playback_speed"), 0f);
        // an int stored as text and an int stored as int both read as int
        assertEquals(7, PrefsHelper.getIntLenient(context, "pref_header_color", 0));
        assertEquals(25, PrefsHelper.getIntLenient(context, "pref_episode_limit", 0));
        // A missing key gives the default passed in.
        assertEquals(3, PrefsHelper.getIntLenient(context, "pref_missing", 3));

        List<String> names = new ArrayList<>(List.of("pref_auto_download", "pref_episode_limit"));
        PrefsHelper.removeAll(context, names);
        // hasPreference shows the key is gone, which the default true alone could not prove, since
        // the stored value was also true.
        assertFalse(PrefsHelper.hasPreference(context, "pref_auto_download"));
        assertTrue(PrefsHelper.getBooleanWithDefault(context, "pref_auto_download", true));
        // With 25 removed, the default 9 comes back.
        assertEquals(9, PrefsHelper.getIntWithDefault(context, "pref_episode_limit", 9));
    }

    @Test
    public void datesAndDurationsAreFormattedAndParsed() {
        // Normalized output is in the default zone, so UTC fixes the expected strings.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("2025-06-10 14:30:00", DateUtils.normalizeRfc1123Date("Tue, 10 Jun 2025 14:30:00 GMT"));
        // 14:30 at +0200 is 12:30 UTC.
        assertEquals("2025-06-10 12:30:00", DateUtils.normalizeRfc1123Date("Tue, 10 Jun 2025 14:30:00 +0200"));
        // Text that is not an RFC 1123 date gives null.
        assertNull(DateUtils.normalizeRfc1123Date("next tuesday"));

        // 125000 ms is 125 s, shown as 2:05 with no hour field below one hour; from one hour up
        // the hours appear, and 46800000 ms shows as 13 hours without wrapping.
        assertEquals("2:05", DateUtils.formatDuration(125000));
        assertEquals("1:02:03", DateUtils.formatDuration(3723000));
        assertEquals("1:00:00", DateUtils.formatDuration(3600000));
        assertEquals("13:00:00", DateUtils.formatDuration(46800000));
        assertEquals(3723000, DateUtils.parseDurationMillis("1:02:03"));
        // Two fields are minutes and seconds, 2 × 60 + 3 = 123 s; one field is seconds;
        // non-numeric text gives 0.
        assertEquals(123000, DateUtils.parseDurationMillis("02:03"));
        assertEquals(90000, DateUtils.parseDurationMillis("90"));
        assertEquals(0, DateUtils.parseDurationMillis("aa:bb"));

        assertEquals("10/06/2025", DateUtils.reformatDateTime("2025-06-10 14:30:00", "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy"));
        // 14:30 to 16:00 is 90 minutes.
        assertEquals(90, DateUtils.minutesBetween(DateUtils.parseDateTime("2025-06-10 14:30:00"), DateUtils.parseDateTime("2025-06-10 16:00:00")));

        // the sleep window wraps past midnight
        assertTrue(DateUtils.isHourInRange(2, 22, 6));
        assertTrue(DateUtils.isHourInRange(22, 22, 6));
        assertFalse(DateUtils.isHourInRange(6, 22, 6));
        assertFalse(DateUtils.isHourInRange(12, 22, 6));
    }
}
