/*
 * Callback for an Error, plus optional details that may be null.
 */
package co.solvonix.cobrowse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ErrorListener {
    void onError(@NonNull Error error, @Nullable Object details);
}
