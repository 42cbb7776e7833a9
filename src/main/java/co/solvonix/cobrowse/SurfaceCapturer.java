/*
 * Draws the content of TextureView and SurfaceView children onto a canvas from cached bitmaps.
 * drawCapturedViews walks the view tree, paints each such view's last cached snapshot behind what
 * the canvas already holds, then queues a fresh snapshot on a background thread started on first
 * use, so each draw shows the frame taken during the previous pass. release stops that thread and
 * empties the cache; a later draw starts a new thread.
 */
package co.solvonix.cobrowse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.ConcurrentHashMap;

public final class SurfaceCapturer {
    /**
     * Snapshots keyed by the view's hashCode; written from the capture thread and read on the
     * drawing thread, hence the concurrent map.
     */
    public final ConcurrentHashMap<Integer, Bitmap> bitmapCache = new ConcurrentHashMap<>();
    public Handler captureHandler;
    public HandlerThread captureThread;

    public final boolean drawCapturedViews(View view, Canvas destination) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView)view;
            Bitmap cached;
            if ((cached = bitmapCache.get(texture.hashCode())) != null) {
                int[] location = new int[2];
                texture.getLocationOnScreen(location);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // DST_OVER paints the snapshot beneath existing pixels, so it shows only where the
                // destination is still transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

                // The view's own transform is applied first and then shifted to its screen
                // position: a view at (0, 240) has its snapshot drawn 240 px down.
                Matrix draw = new Matrix(texture.getMatrix());
                draw.postTranslate(location[0], location[1]);
                destination.drawBitmap(cached, draw, paint);
            }

            Runnable r = () -> {
                Bitmap bitmap;
                if ((bitmap = texture.getBitmap()) != null) {
                    bitmapCache.put(texture.hashCode(), bitmap);
                }
            };

            // Below Lollipop a hardware-accelerated TextureView is read synchronously on the
            // calling thread; every other case uses the capture thread.
            if (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    && texture.isHardwareAccelerated()
            ) {
                r.run();
            } else {
                if (captureThread == null) {
                    captureThread = new HandlerThread("SurfaceCapture");
                    captureThread.start();
                    captureHandler = new Handler(captureThread.getLooper());
                }
                captureHandler.post(r);
            }

            return true;
        } else if (view instanceof SurfaceView) {
            // SurfaceViews are read with PixelCopy, which needs API 24, so earlier versions report
            // nothing drawn.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return false;
            }
            SurfaceView surface = (SurfaceView)view;
            Bitmap cached;
            if ((cached = bitmapCache.get(surface.hashCode())) != null) {
                int[] location = new int[2];
                surface.getLocationOnScreen(location);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

                Matrix draw = new Matrix(surface.getMatrix());
                draw.postTranslate(location[0], location[1]);
                destination.drawBitmap(cached, draw, paint);
            }

            Runnable r = () -> {
                Bitmap bitmap;
                if ((bitmap = captureSurfaceView(surface)) != null) {
                    bitmapCache.put(surface.hashCode(), bitmap);
                }
            };
            if (captureThread == null) {
                captureThread = new HandlerThread("SurfaceCapture");
                captureThread.start();
                captureHandler = new Handler(captureThread.getLooper());
            }
            captureHandler.post(r);

            return true;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            // True when any descendant is a TextureView, or a SurfaceView on API 24 or later.
            boolean r = false;
            for (int c = 0; c < group.getChildCount(); c++) {
                r |= drawCapturedViews(group.getChildAt(c), destination);
            }
            return r;
        }
        return false;
    }

    public final void release() {
        if (captureThread != null) {
            captureThread.quit();
            captureThread = null;
            captureHandler = null;
        }
        bitmapCache.clear();
    }

    public final Bitmap captureSurfaceView(SurfaceView view) {
        try {
            // createBitmap throws IllegalArgumentException for a zero width or height, as for a
            // view not yet laid out, and null is returned so nothing is cached.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            // The result callback runs on the capture handler and only logs a failed copy; the
            // bitmap is returned without waiting for it.
            PixelCopy.request(view, bitmap, result -> {
                if (result != PixelCopy.SUCCESS) {
                    Logger.error("SurfaceCapture", "Cannot capture SurfaceView pixel data; result is " + result);
                }
            }, captureHandler);

            return bitmap;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
