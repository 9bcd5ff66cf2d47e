package feed.reader.app.utils;

import android.text.TextUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Feed and video dates are stored as text in one format, STORED_FORMAT in UTC, for example
 * "2024-03-05 14:07:09". parseAndFormatTimestamp writes it and timestampToMillis reads it back.
 */
public class MyDateUtils {

    private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FLIPPED_FORMAT = "dd-MM-yyyy HH:mm";

    /**
     * Patterns tried on normalized ISO 8601 text (Atom, RDF dc:date, YouTube publishedAt). Text
     * without a zone is read as UTC.
     */
    private static final String[] ISO_FORMATS = new String[]{
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            STORED_FORMAT,
            "yyyy-MM-dd"
    };

    /**
     * RFC 822 patterns (RSS pubDate), with or without the day name and seconds.
     */
    private static final String[] RFC_FORMATS = new String[]{
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "EEE, dd MMM yyyy HH:mm Z",
            "EEE, dd MMM yyyy HH:mm z",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm:ss z"
    };

    private static final Pattern DURATION_PATTERN =
            Pattern.compile("^P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?$");

    /**
     * Reads an RFC 822 or ISO 8601 date and returns it in the stored format. Returns an empty
     * string when the text matches none of the known patterns.
     */
    public static String parseAndFormatTimestamp(String timestamp) {
        Date date = parse(timestamp);
        if (date == null) {
            return "";
        }

        return newFormat(STORED_FORMAT).format(date);
    }

    /**
     * Milliseconds of a stored-format timestamp, or fallback when it cannot be read.
     */
    public static long timestampToMillis(String timestamp, long fallback) {
        Date date = parseExact(timestamp, STORED_FORMAT);
        return (date != null) ? date.getTime() : fallback;
    }

    /**
     * Turns a stored-format timestamp into day-first local time, for example "05-03-2024 15:07".
     * Returns an empty string when the text is not in the stored format.
     */
    public static String flipDateTime(String timestamp) {
        Date date = parseExact(timestamp, STORED_FORMAT);
        if (date == null) {
            return "";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(FLIPPED_FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * Formats an ISO 8601 duration with two-digit fields: "PT4M5S" gives "04:05" and "PT1H2M3S"
     * gives "01:02:03". Days are added to the hours. Returns an empty string for other text.
     */
    public static String formatDuration(String duration) {
        if (TextUtils.isEmpty(duration)) {
            return "";
        }

        Matcher m = DURATION_PATTERN.matcher(duration.trim());
        if (!m.matches()) {
            return "";
        }

        long hours = toLong(m.group(1)) * 24 + toLong(m.group(2));
        long minutes = toLong(m.group(3));
        long seconds = toLong(m.group(4));

        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private static long toLong(String s) {
        return TextUtils.isEmpty(s) ? 0L : Long.parseLong(s);
    }

    private static Date parse(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return null;
        }

        String text = timestamp.trim();
        Date date;

        if (text.matches("^\\d{4}-\\d{2}-\\d{2}.*")) {
            // Fractions of a second are dropped, "Z" becomes "+0000" and "+01:00" becomes "+0100",
            // so the RFC 822 zone letter can read them.
            String iso = text.replaceFirst("(\\d{2}:\\d{2}:\\d{2})[.,]\\d+", "$1")
                    .replaceFirst("[zZ]$", "+0000")
                    .replaceFirst("([+-]\\d{2}):?(\\d{2})$", "$1$2");

            for (String format : ISO_FORMATS) {
                date = parseExact(iso, format);
                if (date != null) {
                    return date;
                }
            }
        } else {
            for (String format : RFC_FORMATS) {
                date = parseExact(text, format);
                if (date != null) {
                    return date;
                }
            }
        }

        Timber.e("parse() error= unknown date format: %s", timestamp);
        return null;
    }

    /**
     * Parses the whole text with one pattern; null when it fails or leaves text unread.
     */
    private static Date parseExact(String text, String format) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        try {
            ParsePosition position = new ParsePosition(0);
            Date date = newFormat(format).parse(text.trim(), position);
            if (date != null && position.getIndex() == text.trim().length()) {
                return date;
            }
        } catch (Exception e) {
            Timber.e("parseExact() error= %s", e.getMessage());
        }

        return null;
    }

    private static SimpleDateFormat newFormat(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }
}
