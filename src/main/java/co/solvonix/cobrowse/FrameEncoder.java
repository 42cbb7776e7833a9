package co.solvonix.cobrowse;

import androidx.annotation.NonNull;

/**
 * Provides base functionality for encoders
 */
@SuppressWarnings("WeakerAccess")
public abstract class FrameEncoder {
    public StreamHost host;

    public FrameEncoder(@NonNull StreamHost host) {
        this.host = host;
    }

    /**
     * The int argument is unused; this behaves like the one-argument constructor.
     */
    public FrameEncoder(@NonNull StreamHost host, int ignored) {
        this.host = host;
    }

    @NonNull
    public abstract String getEncodingName();

    public abstract void encodeFrame(@NonNull Frame frame);

    public abstract int getBacklog();

    public abstract void close();

    /**
     * Detaches this encoder from the host
     */
    public void detach() {
        // After detaching, onEncoderError stops logging, because it logs only while a host is
        // attached.
        host = null;
    }

    /**
     * Called in case of encoder error
     */
    public final void onEncoderError(Error error) {
        if (host != null) {
            Logger.error("StreamProtocol", "Encoder error " + error);
        }
    }
}
