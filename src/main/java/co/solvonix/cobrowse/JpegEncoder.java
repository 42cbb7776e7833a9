package co.solvonix.cobrowse;

import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;

/**
 * Sends each new frame as one JPEG image.
 */
public final class JpegEncoder extends FrameEncoder {
    public final BitmapScaler scaler = new BitmapScaler();
    public Frame lastFrame;

    public JpegEncoder(@NonNull StreamHost host) {
        super(host);
    }

    @NonNull
    @Override
    public String getEncodingName() {
        return "image/jpeg";
    }

    /**
     * A frame already sent in this stream is not sent again.
     */
    @Override
    public void encodeFrame(@NonNull Frame frame) {
        if (host == null || !frame.dirty) {
            return;
        }
        Bitmap scaled = scaler.scaleBitmap(frame.bitmap, frame.scale, 1f, new Point(1, 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        frame.dirty = false;
        lastFrame = frame;
        ((StreamProtocol) host).sendReplayEvent(out.toByteArray());
    }

    @Override
    public int getBacklog() {
        return host != null ? 1 : 0;
    }

    /**
     * The next frame starts a fresh stream, so the last one is sent again.
     */
    @Override
    public void close() {
        if (lastFrame != null) {
            lastFrame.dirty = true;
        }
    }
}
