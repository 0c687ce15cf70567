package astral.projection.essentials.dubapps;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date helper for RSS, YouTube and podcasts. {@link #now()} gives the sortable UTC form
 * "yyyy-MM-dd HH:mm:ss" that the providers store and compare as text; {@link #parse(String)} reads
 * that form, RFC-822 dates (RSS pubDate) and ISO-8601 dates (Atom, YouTube), or returns null.
 */
public final class DateParser {

    public static final String SORTABLE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // Tried in order; a pattern matches only when it reads the whole string.
    private static final String[] PATTERNS = {
            SORTABLE_FORMAT,
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "EEE, dd MMM yyyy HH:mm z",
            "dd MMM yyyy HH:mm:ss z",
            "dd MMM yyyy HH:mm z",
            "EEE, dd MMM yy HH:mm:ss z",
            "EEE, dd MMM yyyy HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    /** The current time as UTC "yyyy-MM-dd HH:mm:ss", which sorts as text. */
    public static String now() {
        return format(new Date());
    }

    /** The given time in the sortable UTC form of {@link #now()}. */
    public static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(SORTABLE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** Reads the sortable form, RFC-822 and ISO-8601 dates; null when the text is none of them. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return null;
        }
        // ISO-8601 fractions of a second ("2020-04-12T10:00:00.123Z") are dropped.
        s = s.replaceFirst("^(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1");
        // RFC-822 "UT" is GMT.
        s = s.replaceFirst(" UT$", " GMT");
        for (String pattern : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        return null;
    }

    /** A short relative span such as "5 min. ago" or "Apr 12", at minute resolution. */
    public static String formatRelative(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    }
}
