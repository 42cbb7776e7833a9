/*
 * Writes through android.util.Log at one level per method, each call dropped unless the static
 * enabled flag is on.
 */
package co.solvonix.cobrowse;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log and quiet unless enabled.
 */
public abstract class Logger {
    /**
     * Set from CobrowseConfig.isEnableLogs() by SolvonixCobrowse.initialize.
     */
    public static boolean enabled;

    public static void debug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        if (enabled) Log.i(tag, message);
    }

    /**
     * log writes at the verbose level.
     */
    public static void log(String tag, String message) {
        if (enabled) Log.v(tag, message);
    }

    public static void warn(String tag, String message) {
        if (enabled) Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        if (enabled) Log.e(tag, message);
    }
}
