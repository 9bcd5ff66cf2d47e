/*
 * Checks MyDateUtils both ways: RSS and Atom date texts parsed into the stored UTC form, and
 * stored text read back as millis or shown in the default time zone.
 */
package feed.reader.app.utils;

import org.junit.Test;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/**
 * Feed dates are stored as "yyyy-MM-dd HH:mm:ss" in UTC; the list and the updated column read
 * them back.
 */
public class MyDateUtilsTest {

    private static final String STORED = "2018-06-05 09:30:00";

    @Test
    public void rssAndAtomDatesAreStoredInUtcAndUnknownTextGivesNothing() {
        // Each text names the same instant: 11:30 +0200, 05:30 EDT and 04:30-05:00 all convert to
        // 09:30 UTC, while missing seconds, fractions, surrounding spaces and the stored form
        // itself are accepted.
        String[] sameMoment = {
                "Tue, 05 Jun 2018 09:30:00 +0000",
                "Tue, 05 Jun 2018 11:30:00 +0200",
                "Tue, 5 Jun 2018 05:30:00 EDT",
                "Tue, 05 Jun 2018 09:30 GMT",
                "05 Jun 2018 09:30:00 +0000",
                "2018-06-05T09:30:00Z",
                "2018-06-05T11:30:00.123+02:00",
                "2018-06-05T04:30-05:00",
                " 2018-06-05T09:30:00 ",
                STORED};
        for (String text : sameMoment) {
            assertEquals(text, STORED, MyDateUtils.parseAndFormatTimestamp(text));
        }
        assertEquals("2018-06-05 00:00:00", MyDateUtils.parseAndFormatTimestamp("2018-06-05"));

        // Empty, null, words, trailing text and a date without a time all give "" rather than an
        // exception.
        for (String text : new String[]{"", null, "yesterday", "2018-06-05T09:30:00 and more", "Tue, 05 Jun 2018"}) {
            assertEquals(text, "", MyDateUtils.parseAndFormatTimestamp(text));
        }
    }

    @Test
    public void storedDatesReadBackAsMillisAndFlipToLocalTime() {
        assertEquals(1528191000000L, MyDateUtils.timestampToMillis(STORED, -1L));
        // Only the stored format is read; anything else gives the caller's fallback.
        assertEquals(-1L, MyDateUtils.timestampToMillis("Tue, 05 Jun 2018 09:30:00 +0000", -1L));
        assertEquals(-1L, MyDateUtils.timestampToMillis(null, -1L));

        TimeZone zone = TimeZone.getDefault();
        try {
            // Berlin is two hours ahead of UTC in June, so 09:30 shows as 11:30 with the day
            // first; the finally restores the zone for other tests.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            assertEquals("05-06-2018 11:30", MyDateUtils.flipDateTime(STORED));
            assertEquals("", MyDateUtils.flipDateTime("05-06-2018 11:30"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
