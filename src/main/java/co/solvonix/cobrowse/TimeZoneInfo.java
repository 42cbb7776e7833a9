/*
 * Describes the default time zone as GMT offset, display name and ID.
 */
package co.solvonix.cobrowse;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Obtains time zone information
 */
public abstract class TimeZoneInfo {
    /**
     * @return A descriptive string describing time zone
     */
    public static String describeTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        String id = tz.getID();
        String display = tz.getDisplayName();
        int offset = tz.getOffset(System.currentTimeMillis());
        // Integer division truncates toward zero, and the minutes use the absolute value.
        int hours = offset / 3600000;
        int minutes = Math.abs((offset / 60000) % 60);
        // Example: an offset of 19800000 ms gives hours 5 and minutes 30, so the result is
        // "GMT+5:30".
        String gmt = String.format(Locale.US, "GMT%+02d:%02d", hours, minutes);
        return gmt + " (" + display + "), " + id;
    }
}
