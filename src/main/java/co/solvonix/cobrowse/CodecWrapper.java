package co.solvonix.cobrowse;

import android.media.MediaCodec;

public final class CodecWrapper {
    public final int trackIndex;
    public final MediaCodec codec;

    public CodecWrapper(MediaCodec codec, int trackIndex) {
        this.codec = codec;
        this.trackIndex = trackIndex;
    }

    public final void stopAndRelease() {
        // If stop throws IllegalStateException, the exception is logged, never rethrown, and the
        // codec is still released.
        try {
            codec.stop();
        } catch (IllegalStateException e) {
            Logger.error("H264FrameEncoder", "Failed to stop/release codec: " + e.getMessage());
        }
        codec.release();
    }
}
