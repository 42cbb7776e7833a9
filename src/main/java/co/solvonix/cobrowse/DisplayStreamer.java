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
    public final CobrowseSession2 session;
    public Runnable pollTask;
    @Nullable
    public FrameSource source;
    public Frame lastFrame;

    public DisplayStreamer(Display display, CobrowseSession2 session) {
        // Bound to the main looper, so every capture and encode runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.display = display;
        this.session = session;
    }

    /**
     * Starts streaming the subject display
     *
     * @param source The source for screen frames
     */
    public final synchronized void start(FrameSource source) {
        // A non-null pollTask means streaming has started, so later calls are ignored. The source
        // must be a FrameGrabber, or the cast throws.
        if (pollTask == null) {
            this.source = source;
            FrameGrabber fg = (FrameGrabber) source;
            ActivityTracker.observers.add(fg);
            fg.update();
            // Marked dirty with a zero capture time so the first poll captures immediately.
            fg.dirty = true;
            fg.captureTime = 0L;
            pollTask = this::scheduleCapture;
            scheduleCapture();
        }
    }

    /**
     * Schedules capturing of the next frame
     */
    public final synchronized void scheduleCapture() {
        if (this.pollTask != null) {
            // Reposted before the work, so polling continues every 100 ms even when a capture is
            // skipped.
            handler.postDelayed(this.pollTask, 100L);
            Frame f = lastFrame;
            capture:
            {
                if (this.source != null) {
                    // Without a previous frame a capture is always attempted; a future captureTime
                    // keeps the previous frame.
                    if (f != null) {
                        FrameGrabber fas = (FrameGrabber) this.source;
                        fas.update();
                        long diff;
                        if (fas.captureTime > System.currentTimeMillis()
                                || !fas.dirty && ((diff = fas.captureTime - System.currentTimeMillis()) >= 0L
                                || diff <= -1000L)) {
                            // Keep the previous frame
                            break capture;
                        }
                    }
                    if (this.session.canCapture(this.display)) {
                        f = ((FrameGrabber) this.source).captureFrame(this.display);
                        this.session.onFrame(this.display, f);
                    } else {
                        f = null;
                    }
                } else {
                    f = null;
                }
            }
            if (f == null) {
                // No frame: the 100 ms post is cancelled and the poll retries after 15 ms instead.
                handler.removeCallbacks(this.pollTask);
                handler.postDelayed(this.pollTask, 15);
            } else {
                lastFrame = f;
                CobrowseSession2 sess = session;
                Display d = display;
                StreamProtocol proto = sess.protocol;
                long queued = 0L;
                // Frames are encoded only while the socket is connected and at most 30000 is
                // queued; an unconnected inner socket reports Long.MAX_VALUE, which skips the
                // frame.
                if (proto.socket != null && proto.socket.connected) {
                    if (proto.socket.connected && proto.socket.socket != null) {
                        queued = proto.socket.socket.queueSize();
                    } else {
                        Logger.warning("SignalRSocket", "Queue size requested but socket not connected");
                        queued = Long.MAX_VALUE;
                    }
                    if (queued <= 30000L) {
                        String encod = "image/jpeg";
                        StreamProtocol2 p = (StreamProtocol2) proto.channels.get(d.getDisplayId());
                        // H.264 is used whenever a codec is found, otherwise JPEG; the lookup runs
                        // on every frame.
                        if (!H264Encoder.findCodecs().isEmpty()) {
                            encod = "video/avc";
                        } else {
                            Logger.error("H264FrameEncoder", "No codecs found for MIME type: " + "video/avc");
                        }
                        // The channel's encoder is replaced when the chosen encoding changes; the
                        // old one is detached first.
                        if (p == null || !p.getEncodingName().equals(encod)) {
                            if (p != null) {
                                p.detach();
                            }
                            if (encod.equals("video/avc")) {
                                p = new H264Encoder(proto);
                            } else {
                                p = new JpegEncoder(proto);
                            }
                            proto.channels.put(d.getDisplayId(), p);
                        }
                        if (0L < p.getBacklog()) {
                            DisplayMetrics m = DisplayUtils.getDisplayMetrics(d);
                            // Scale is 1 / density, capped at 1: density 2.75 gives about 0.364,
                            // while density 0.75 gives 1.33, capped to 1.
                            float desired = 1.0F / m.density;
                            if (desired > 1f) {
                                desired = 1f;
                            }
                            f.scale = desired;
                            p.encodeFrame(f);
                        }
                    }
                }

            }
        }
    }
}
