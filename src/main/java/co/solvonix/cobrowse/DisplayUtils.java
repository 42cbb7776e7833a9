/*
 * Reads a display's metrics into a new DisplayMetrics; getRealMetrics reports the full size,
 * including system decoration areas.
 */
package co.solvonix.cobrowse;

import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;

public abstract class DisplayUtils {
    @NonNull
    public static DisplayMetrics getDisplayMetrics(@NonNull Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return metrics;
    }
}
