/*
 * Forwards the codec's asynchronous callbacks to the encoder by posting each event to the
 * encoder's handler, so input queuing, output draining, error handling and format changes run on
 * that handler's thread rather than the codec's callback thread.
 */
package co.solvonix.cobrowse;

import android.media.MediaCodec;
import android.media.MediaFormat;

public final class H264CodecCallback extends MediaCodec.Callback {
    public final H264Encoder encoder;

    public H264CodecCallback(H264Encoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public final void onInputBufferAvailable(MediaCodec codec, int index) {
        encoder.handler.post(() -> {
            // The index is queued before feeding, so feedInputBuffers can use this newly freed
            // buffer.
            encoder.availableInputBuffers.add(index);
            encoder.feedInputBuffers();
        });
    }

    @Override
    public final void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        encoder.handler.post(() -> H264Encoder.handleOutputBuffer(encoder, index, info));
    }

    @Override
    public final void onError(MediaCodec codec, MediaCodec.CodecException error) {
        // Logged right away on the callback thread, before the posted handling runs.
        Logger.error("H264FrameEncoder", "Codec error: " + error.getMessage());
        encoder.handler.post(() -> encoder.handleError(new Error("Codec error", error)));
    }

    @Override
    public final void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        Logger.debug("H264FrameEncoder", "Output format changed: " + format);
        encoder.handler.post(() -> H264Encoder.handleOutputFormatChanged(encoder, format));
    }
}
