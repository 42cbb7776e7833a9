/*
 * Watches connectivity for one CobrowseSession. When a network appears it refetches the session,
 * and only losing a network is logged.
 */
package co.solvonix.cobrowse;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * A callback to detect network connectivity changes and update the session accordingly.
 *
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final CobrowseSession session;

    public NetworkChangeCallback(CobrowseSession session) {
        this.session = session;
    }

    @Override
    public void onAvailable(Network network) {
        Logger.debug("Session", "Network is Available");
        // The fetch runs only if the socket is absent or disconnected and either auto-initiate is
        // configured or a session is active. The result is handed to MainThreads.dispatchCallback
        // with null as its first argument.
        if ((session.socket == null || !session.socket.connected) && (SolvonixCobrowse.getInstance().config.isAutoInitiate() || session.sessionManager.hasActiveSession())) {
            session.fetchSession((error, result) -> MainThreads.dispatchCallback(null, error, result));
        }
    }

    @Override
    public void onLost(Network network) {
        Logger.debug("Session", "Network lost");
    }
}
