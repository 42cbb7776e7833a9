/*
 * A captured bitmap with a dirty flag and a scale; new frames start dirty at scale 1.
 */
package co.solvonix.cobrowse;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Frame {
    @NonNull
    public final Bitmap bitmap;
    public boolean dirty;
    public float scale;

    public Frame(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
        dirty = true;
        scale = 1f;
    }

    /**
     * Compares only width, height and scale, not pixels, and returns false for null.
     */
    public final boolean matchesFrame(@Nullable Frame other) {
        if (other == null) {
            return false;
        }
        return other.bitmap.getWidth() == this.bitmap.getWidth()
                && other.bitmap.getHeight() == this.bitmap.getHeight()
                && other.scale == this.scale;
    }
}
