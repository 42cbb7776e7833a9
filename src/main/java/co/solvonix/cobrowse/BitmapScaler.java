/*
 * Shrinks bitmaps to a target zoom and reuses output bitmaps from a pool that is matched by width,
 * height and config, to avoid a new allocation per frame. scaleBitmap halves the source repeatedly
 * while the remaining factor is below one half, then makes one final scale. A bitmap returned by
 * either method stays in the pool, so the next call needing the same size and config erases and
 * redraws it.
 */
package co.solvonix.cobrowse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Scales down bitmaps into physically same size bitmaps to avoid memory allocation thrashing
 */
public final class BitmapScaler {
    /**
     * Only ever grows: one entry for each distinct size and config ever produced.
     */
    @NonNull
    public final HashSet<Bitmap> bitmapPool = new HashSet<>();

    @NonNull
    public final Bitmap scaleBitmap(@NonNull Bitmap source, float zoomFactor, float desiredZoom, @NonNull Point alignment) {
        // Capping means the result is never larger than the source.
        if (zoomFactor > desiredZoom) {
            zoomFactor = desiredZoom;
        }
        float halfDesired = desiredZoom / 2f;
        // Example: zoomFactor 0.2 and desiredZoom 1 halve to 0.5 and then to 0.25, and a final
        // scale of 0.2/0.25 = 0.8 gives a total of 0.5 × 0.5 × 0.8 = 0.2.
        if (halfDesired > zoomFactor) {
            // If the source image is much larger than target then first half it in size then scale down
            Bitmap halved = scaleAligned(source, 0.5f, new Point(1, 1));
            return scaleBitmap(halved, zoomFactor, halfDesired, alignment);
        }
        float scale = zoomFactor / desiredZoom;
        return scaleAligned(source, scale, alignment);
    }

    @NonNull
    public final Bitmap scaleAligned(@NonNull Bitmap source, float zoom, @NonNull Point sizeMultiple) {
        int scaledWidth = (int) (source.getWidth() * zoom);
        // Rounds down to a multiple. Example: width 1080 at zoom 0.5 gives 540, and a multiple of
        // 16 trims it to 528, a horizontal scale of about 0.489. The multiples must be positive,
        // and the rounded size must stay above zero or createBitmap throws.
        scaledWidth -= scaledWidth % sizeMultiple.x;
        float horizontalScale = (float) (scaledWidth) / (float) source.getWidth();
        int scaledHeight = (int) (source.getHeight() * zoom);
        scaledHeight -= scaledHeight % sizeMultiple.y;
        float verticalScale = (float) (scaledHeight) / (float) source.getHeight();

        Bitmap.Config clr = source.getConfig();
        Bitmap output = null;

        Iterator<Bitmap> bitmaps = bitmapPool.iterator();
        while (bitmaps.hasNext()) {
            Bitmap b = bitmaps.next();
            if (b.getWidth() == scaledWidth && b.getHeight() == scaledHeight && b.getConfig() == clr) {
                output = b;
                break;
            }
        }

        if (output == null) {
            output = Bitmap.createBitmap(scaledWidth, scaledHeight, clr);
            bitmapPool.add(output);
        }

        // A reused bitmap still holds the last image, and drawing over it would blend with that
        // image.
        output.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(output);
        // Separate horizontal and vertical factors let the drawing fill the size that was rounded
        // down.
        canvas.scale(horizontalScale, verticalScale);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        canvas.drawBitmap(source, 0, 0, paint);
        return output;
    }
}
