package co.solvonix.cobrowse;

import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Routes the frames of the device's default display: it lets them through only while the session
 * is active and hands each one to its listeners before DisplayStreamer encodes it.
 */
public final class FrameRouter implements FrameSink {
    final StreamProtocol protocol;
    public final HashSet<FrameSink> listeners = new HashSet<>();
    public final FrameGrabber grabber = new FrameGrabber();
    public final DisplayStreamer streamer;

    FrameRouter(Application application, StreamProtocol protocol) {
        this.protocol = protocol;
        DisplayManager displays = (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);
        this.streamer = new DisplayStreamer(displays.getDisplay(Display.DEFAULT_DISPLAY), this);
        streamer.start(grabber);
    }

    @Override
    public final boolean canCapture(Display display) {
        return protocol.session.isActive();
    }

    @Override
    public final void onFrame(Display display, @NonNull Frame frame) {
        for (FrameSink listener : new ArrayList<>(listeners)) {
            listener.onFrame(display, frame);
        }
    }

    /**
     * Stops the polling and releases what the grabber holds.
     */
    public final void stop() {
        synchronized (streamer) {
            if (streamer.pollTask != null) {
                streamer.handler.removeCallbacks(streamer.pollTask);
                streamer.pollTask = null;
            }
        }
        ActivityTracker.observers.remove(grabber);
        grabber.release();
    }
}
