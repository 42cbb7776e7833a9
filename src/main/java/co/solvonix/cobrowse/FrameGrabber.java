package co.solvonix.cobrowse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Draws every window of the app, at its place on the screen, into one frame of the display's
 * real size. A redraw of the tracked window or a change of activity marks the frame dirty.
 */
public final class FrameGrabber implements FrameSource, ActivityTracker.Observer {
    public boolean dirty;
    public long captureTime;
    public View trackedWindow;
    public final SurfaceCapturer surfaceCapturer = new SurfaceCapturer();
    public final ViewTreeObserver.OnDrawListener drawListener = () -> dirty = true;

    /**
     * Follows the current activity's window, so that its redraws reach drawListener.
     */
    public final void update() {
        Activity activity = ActivityTracker.getCurrentActivity();
        track(activity != null ? activity.getWindow().getDecorView() : null);
    }

    public final void track(View window) {
        if (window != trackedWindow) {
            if (trackedWindow != null) {
                trackedWindow.getViewTreeObserver().removeOnDrawListener(drawListener);
            }
            if (window != null) {
                window.getViewTreeObserver().addOnDrawListener(drawListener);
            }
            trackedWindow = window;
            dirty = true;
        }
    }

    public final Frame captureFrame(Display display) {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(display);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] location = new int[2];
        for (View window : AppWindows.getAppWindows()) {
            if (window.getVisibility() != View.VISIBLE) {
                continue;
            }
            window.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            window.draw(canvas);
            canvas.restore();
            // TextureView and SurfaceView content is drawn in screen coordinates.
            surfaceCapturer.drawCapturedViews(window, canvas);
        }
        captureTime = System.currentTimeMillis();
        dirty = false;
        return new Frame(bitmap);
    }

    @Override
    public final void onActivityChanged(Activity newActivity, Activity previous) {
        dirty = true;
    }

    public final void release() {
        track(null);
        surfaceCapturer.release();
    }
}
