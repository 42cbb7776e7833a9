package co.solvonix.cobrowse;

import android.view.Display;

import androidx.annotation.NonNull;

/**
 * Entity that is able to render a display stream
 */
public interface FrameSink {
    /**
     * Lets the sink decline a display before a frame is produced.
     */
    boolean canCapture(Display display);

    /**
     * Reports a new frame from a FrameSource
     *
     * @param display The display associated with this frame
     * @param frame   The frame
     */
    void onFrame(Display display, @NonNull Frame frame);
}
