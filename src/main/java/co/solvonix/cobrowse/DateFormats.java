package co.solvonix.cobrowse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared formats in UTC: utcFormat writes activated_at in the form SessionExpiryTask parses, and
 * timestampFormat writes a replay event's msgtime.
 */
public abstract class DateFormats {
    public static final DateFormat utcFormat = utc("yyyy-MM-dd HH:mm:ss");
    public static final DateFormat timestampFormat = utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private static DateFormat utc(String pattern) {
        DateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
