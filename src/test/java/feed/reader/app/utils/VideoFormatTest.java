/*
 * Checks how video lists turn an ISO 8601 duration into clock text and shorten view counts with K,
 * M, B and T suffixes.
 */
package feed.reader.app.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The duration and view count texts of the video lists. */
@RunWith(RobolectricTestRunner.class)
public class VideoFormatTest {

    @Test
    public void formatDurationReadsIso8601Durations() {
        assertEquals("04:05", MyDateUtils.formatDuration("PT4M5S"));
        assertEquals("00:45", MyDateUtils.formatDuration("PT45S"));
        assertEquals("10:00", MyDateUtils.formatDuration("PT10M"));
        assertEquals("01:02:03", MyDateUtils.formatDuration("PT1H2M3S"));
        // Hours appear only when present, with zero-filled minutes; a day folds into hours, so
        // P1DT2H gives 26:00:00.
        assertEquals("02:00:09", MyDateUtils.formatDuration("PT2H9S"));
        assertEquals("26:00:00", MyDateUtils.formatDuration("P1DT2H"));
        assertEquals("00:00", MyDateUtils.formatDuration("P0D"));
        // Null, empty, clock text, unknown units, a missing P and trailing words all give "".
        for (String other : new String[]{null, "", "4:05", "PT4X", "T4M5S", "PT4M5S later"}) {
            assertEquals(other, "", MyDateUtils.formatDuration(other));
        }
    }

    @Test
    public void formatViewsShortensLargeCounts() {
        assertEquals("0", AppUtils.formatViews(0));
        assertEquals("999", AppUtils.formatViews(999));
        assertEquals("1.0K", AppUtils.formatViews(1000));
        assertEquals("1.2K", AppUtils.formatViews(1234));
        assertEquals("999.9K", AppUtils.formatViews(999_900));
        // Rounding can reach the next unit: 999999 is 999.999K, which at one decimal would be
        // 1000.0K, so it shows as 1.0M, while 999900 stays 999.9K.
        assertEquals("1.0M", AppUtils.formatViews(999_999));
        assertEquals("1.8M", AppUtils.formatViews(1_818_991));
        assertEquals("2.5B", AppUtils.formatViews(2_500_000_000L));
        assertEquals("7.0T", AppUtils.formatViews(7_000_000_000_000L));
        // T is the largest suffix, so counts past a thousand trillion keep growing in front of it.
        assertEquals("7000.0T", AppUtils.formatViews(7_000_000_000_000_000L));
    }
}
