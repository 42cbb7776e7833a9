/*
 * Streams one display by polling on the main thread. start registers the source as an activity
 * observer and starts the loop. Each scheduleCapture call first reposts itself for 100 ms later,
 * then captures a frame when needed and hands it to the router. If the socket's queue is small
 * enough, it then makes sure the display has an encoder of the preferred type (H.264 when a codec
 * exists, otherwise JPEG) and encodes. A non-null pollTask marks the loop as running, and the
 * source must be a FrameGrabber.
 */
package co.solvonix.cobrowse;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.Nullable;

/**
 * Manages streaming of one display to the cobrowsing session
 */
public final class DisplayStreamer {
    public final Handler handler;
    public final Display display;
    public final FrameRouter router;
    public Runnable pollTask;
    @Nullable
    public FrameSource source;
    public Frame lastFrame;

    public DisplayStreamer(Display display, FrameRouter router) {
        this.handler = new Handler(Looper.getMainLooper());
        this.display = display;
        this.router = router;
    }

    /**
     * Starts streaming the subject display
     *
     * @param source The source for screen frames
     */
    public final synchronized void start(FrameSource source) {
        // Repeated starts are ignored while pollTask is set.
        if (pollTask == null) {
            this.source = source;
            FrameGrabber grabber = (FrameGrabber) source;
            ActivityTracker.observers.add(grabber);
            grabber.update();
            // Setting dirty and a zero captureTime makes the first tick capture.
            grabber.dirty = true;
            grabber.captureTime = 0L;
            pollTask = this::scheduleCapture;
            scheduleCapture();
        }
    }

    /**
     * Schedules capturing of the next frame
     */
    public final synchronized void scheduleCapture() {
        if (this.pollTask != null) {
            // Posting before the work keeps the 100 ms pace and keeps the loop alive even if a
            // later step throws.
            handler.postDelayed(this.pollTask, 100L);
            Frame frame = lastFrame;
            capture:
            {
                if (this.source != null) {
                    if (frame != null) {
                        FrameGrabber grabber = (FrameGrabber) this.source;
                        grabber.update();
                        long diff;
                        // Skips capture when captureTime is in the future, or when the grabber is
                        // clean and captureTime is exactly now or at least 1000 ms ago. Example:
                        // clean and captured 400 ms ago gives diff -400, which captures; 1500 ms
                        // ago skips. After a skip, frame is still lastFrame, so that older frame
                        // goes down the encode path again.
                        if (grabber.captureTime > System.currentTimeMillis()
                                || !grabber.dirty && ((diff = grabber.captureTime - System.currentTimeMillis()) >= 0L
                                || diff <= -1000L)) {
                            // Keep the previous frame
                            break capture;
                        }
                    }
                    if (this.router.canCapture(this.display)) {
                        frame = ((FrameGrabber) this.source).captureFrame(this.display);
                        this.router.onFrame(this.display, frame);
                    } else {
                        frame = null;
                    }
                } else {
                    frame = null;
                }
            }
            // With no frame, the 100 ms post is replaced by a 15 ms retry.
            if (frame == null) {
                handler.removeCallbacks(this.pollTask);
                handler.postDelayed(this.pollTask, 15);
            } else {
                lastFrame = frame;
                StreamProtocol proto = router.protocol;
                long queued = 0L;
                if (proto.socket != null && proto.socket.connected) {
                    if (proto.socket.connected && proto.socket.socket != null) {
                        queued = proto.socket.socket.queueSize();
                    } else {
                        Logger.warn("SignalRSocket", "Queue size requested but socket not connected");
                        // Long.MAX_VALUE pushes the queue above the limit, so nothing is encoded.
                        queued = Long.MAX_VALUE;
                    }
                    // Above 30000 queued the frame is not encoded, but lastFrame is still updated.
                    if (queued <= 30000L) {
                        String encoding = "image/jpeg";
                        FrameEncoder encoder = proto.channels.get(display.getDisplayId());
                        // Codec availability is checked on every tick.
                        if (!H264Encoder.findCodecs().isEmpty()) {
                            encoding = H264Encoder.MIME_TYPE;
                        } else {
                            Logger.error("H264FrameEncoder", "No codecs found for MIME type: " + H264Encoder.MIME_TYPE);
                        }
                        // The encoder is replaced when it is missing or uses another encoding;
                        // detach clears the old encoder's host.
                        if (encoder == null || !encoder.getEncodingName().equals(encoding)) {
                            if (encoder != null) {
                                encoder.detach();
                            }
                            if (encoding.equals(H264Encoder.MIME_TYPE)) {
                                encoder = new H264Encoder(proto);
                            } else {
                                encoder = new JpegEncoder(proto);
                            }
                            proto.channels.put(display.getDisplayId(), encoder);
                        }
                        // Frames are encoded only while getBacklog returns more than zero.
                        if (0L < encoder.getBacklog()) {
                            DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(display);
                            // 1/density maps pixels to density-independent pixels, capped at 1.
                            // Example: density 2.75 gives about 0.364, while density 0.75 gives
                            // 1.33, which is capped to 1.
                            float desired = 1.0F / metrics.density;
                            if (desired > 1f) {
                                desired = 1f;
                            }
                            frame.scale = desired;
                            encoder.encodeFrame(frame);
                        }
                    }
                }

            }
        }
    }
}
