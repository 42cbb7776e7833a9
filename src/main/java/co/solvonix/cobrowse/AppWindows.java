/*
 * Returns the root views of every window the process has added. On Android 10 (Q) and later it
 * uses the public WindowInspector. On older versions it reads the private mViews field of the
 * WindowManagerGlobal singleton by reflection. Any failure or unexpected field type yields an
 * empty list rather than an exception.
 */
package co.solvonix.cobrowse;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.inspector.WindowInspector;

import androidx.annotation.UiThread;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Obtains references to all windows created by the app
 */
public abstract class AppWindows {
    @SuppressLint("SoonBlockedPrivateApi")
    @UiThread
    public static List<View> getAppWindows() {
        // WindowInspector.getGlobalWindowViews is only available from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return WindowInspector.getGlobalWindowViews();
        } else {
            try {
                Class<?> wmgClass = Class.forName("android.view.WindowManagerGlobal");
                Method getter = wmgClass.getMethod("getInstance");
                Object wmg = getter.invoke(null);
                // getDeclaredField plus setAccessible is needed because mViews is private.
                Field viewsField = wmgClass.getDeclaredField("mViews");
                viewsField.setAccessible(true);
                Object viewsObj = viewsField.get(wmg);
                // The field has been a List on some versions and a View array on others. The list
                // object is returned as it is, not copied.
                if (viewsObj instanceof List<?>) {
                    return ((List<View>) viewsObj);
                } else if (viewsObj instanceof View[]) {
                    return Arrays.asList((View[]) viewsObj);
                } else {
                    // Null or unexpected data structure
                    return new ArrayList<>();
                }
            } catch (Exception e) {
                // Reflection failures are logged and the method falls through to an empty list.
                Logger.error("Windows", "Failed to obtain the list of app windows  " + e);
            }
            return new ArrayList<>();
        }

    }
}
