/*
 * Encodes frames to H.264 with the first AVC encoder that MediaCodecList reports, running
 * MediaCodec in async mode with an H264CodecCallback. encodeFrame keeps only the newest dirty
 * frame in pendingFrame. feedInputBuffers scales that frame, converts it to the codec's color
 * layout and copies it into a free input buffer taken from availableInputBuffers.
 * handleOutputBuffer copies each encoded buffer out and sends it through the host as a replay
 * event. A frame of another size or scale restarts the codec, and any error stops it, so the next
 * frame starts a new one.
 */
package co.solvonix.cobrowse;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Streams frames as H.264 through the device's AVC encoder, run in async mode on the main
 * thread's handler.
 */
public final class H264Encoder extends FrameEncoder {
    public static final String MIME_TYPE = "video/avc";
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Indexes of free input buffers, used first in first out; cleared with the codec, since an
     * index belongs to one codec instance.
     */
    public final LinkedList<Integer> availableInputBuffers = new LinkedList<>();
    public final BitmapScaler scaler = new BitmapScaler();
    public CodecWrapper codec;
    /**
     * Chosen in startCodec; feedInputBuffers picks its pixel converter by it.
     */
    public int colorFormat;
    /**
     * The frame that set the stream's size, and the newest one waiting for an input buffer.
     */
    public Frame streamFrame;
    public Frame pendingFrame;
    /**
     * The last frame queued to the codec; close marks it dirty so it is encoded again.
     */
    public Frame lastFrame;

    public H264Encoder(@NonNull StreamHost host) {
        super(host);
    }

    /**
     * The device's encoders for video/avc.
     */
    public static List<MediaCodecInfo> findCodecs() {
        List<MediaCodecInfo> codecs = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Decoders add no types, so only encoders are kept.
            for (String type : info.isEncoder() ? info.getSupportedTypes() : new String[0]) {
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    codecs.add(info);
                }
            }
        }
        return codecs;
    }

    @NonNull
    @Override
    public String getEncodingName() {
        return MIME_TYPE;
    }

    /**
     * A frame of another size or scale than the stream's starts a new stream.
     */
    @Override
    public void encodeFrame(@NonNull Frame frame) {
        // A frame already queued has dirty false and is skipped, as is every frame once detached.
        if (host == null || !frame.dirty) {
            return;
        }
        if (codec == null || !frame.matchesFrame(streamFrame)) {
            startCodec(frame);
        }
        // Replaces a frame still waiting for a buffer, so only the newest is encoded.
        pendingFrame = frame;
        feedInputBuffers();
    }

    public final Bitmap scale(Frame frame) {
        // Codecs take sizes in multiples of 16.
        return scaler.scaleBitmap(frame.bitmap, frame.scale, 1f, new Point(16, 16));
    }

    public final void startCodec(Frame frame) {
        // Stopping first drops the old codec's buffer indexes and waiting frame.
        stopCodec();
        Bitmap scaled = scale(frame);
        try {
            // get(0) throws when no AVC encoder exists; the catch turns that into an encoder error
            // with no codec running.
            MediaCodecInfo info = findCodecs().get(0);
            // I420 planar unless the codec lists semi-planar or 32-bit ABGR; the first of those
            // two in the codec's list wins.
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            for (int format : info.getCapabilitiesForType(MIME_TYPE).colorFormats) {
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888) {
                    colorFormat = format;
                    break;
                }
            }
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, scaled.getWidth(), scaled.getHeight());
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // 1 Mbit/s, 10 frames per second and a key frame every 2 seconds.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 1_000_000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            MediaCodec mediaCodec = MediaCodec.createByCodecName(info.getName());
            // The callback is set before configure, as MediaCodec's async mode requires.
            mediaCodec.setCallback(new H264CodecCallback(this));
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            codec = new CodecWrapper(mediaCodec, 0);
            streamFrame = frame;
        } catch (Exception e) {
            handleError(new Error("Cannot start encoder", e));
        }
    }

    public final void stopCodec() {
        if (codec != null) {
            codec.stopAndRelease();
            codec = null;
        }
        availableInputBuffers.clear();
        pendingFrame = null;
    }

    /**
     * Fills a free input buffer with the waiting frame in the codec's color layout.
     */
    public final void feedInputBuffers() {
        while (codec != null && pendingFrame != null && !availableInputBuffers.isEmpty()) {
            int index = availableInputBuffers.removeFirst();
            Bitmap scaled = scale(pendingFrame);
            int width = scaled.getWidth();
            int height = scaled.getHeight();
            // One int per pixel: a 320x240 frame gives 76800 ints.
            int[] pixels = new int[width * height];
            scaled.getPixels(pixels, 0, width, 0, 0, width, height);
            byte[] data;
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888) {
                ImageConverter.toRgbx(pixels, data = new byte[width * height * 4], width, height);
            } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                // NV12 and I420 take 1.5 bytes per pixel, a full-size luma plane plus quarter-size
                // chroma, so 320x240 needs 115200 bytes; RGBX takes 4 per pixel.
                ImageConverter.toNv12(pixels, data = new byte[width * height * 3 / 2], width, height);
            } else {
                ImageConverter.toI420(pixels, data = new byte[width * height * 3 / 2], width, height);
            }
            try {
                ByteBuffer buffer = codec.codec.getInputBuffer(index);
                buffer.clear();
                buffer.put(data);
                // Presentation time in microseconds, from nanoTime divided by 1000.
                codec.codec.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, 0);
                // Cleared only after queueing succeeds; on a failure the frame stays dirty.
                pendingFrame.dirty = false;
                lastFrame = pendingFrame;
                pendingFrame = null;
            } catch (RuntimeException e) {
                // handleError stops the codec, which nulls codec and pendingFrame and so ends the
                // loop.
                handleError(new Error("Cannot queue frame", e));
            }
        }
    }

    public static void handleOutputBuffer(H264Encoder encoder, int index, MediaCodec.BufferInfo info) {
        // Output from a codec already stopped is dropped.
        if (encoder.codec == null) {
            return;
        }
        try {
            ByteBuffer buffer = encoder.codec.codec.getOutputBuffer(index);
            byte[] data = new byte[info.size];
            // Reads info.size bytes starting at info.offset.
            buffer.position(info.offset);
            buffer.get(data);
            // The buffer is given back before sending, so the codec can reuse it.
            encoder.codec.codec.releaseOutputBuffer(index, false);
            // Empty buffers are not sent, nor is anything after detach.
            if (data.length > 0 && encoder.host != null) {
                ((StreamProtocol) encoder.host).sendReplayEvent(data);
            }
        } catch (RuntimeException e) {
            encoder.handleError(new Error("Cannot read encoded frame", e));
        }
    }

    public static void handleOutputFormatChanged(H264Encoder encoder, MediaFormat format) {
        // The codec's config (SPS and PPS) follows as an ordinary output buffer, so nothing else is kept.
        Logger.debug("H264FrameEncoder", "Stream of " + encoder.getEncodingName() + " started");
    }

    public final void handleError(Error error) {
        // Logs while attached, then stops the codec; since codec is then null, the next dirty
        // frame starts a new one.
        onEncoderError(error);
        stopCodec();
    }

    /**
     * Free input buffers; before the codec starts, one frame is taken to start it.
     */
    @Override
    public int getBacklog() {
        if (host == null) {
            return 0;
        }
        return codec == null ? 1 : availableInputBuffers.size();
    }

    /**
     * Ends the stream: the next frame starts a new codec, and the last frame is sent again.
     */
    @Override
    public void close() {
        stopCodec();
        if (lastFrame != null) {
            lastFrame.dirty = true;
        }
    }

    @Override
    public void detach() {
        super.detach();
        // Also releases the codec, which the base detach leaves running.
        stopCodec();
    }
}
