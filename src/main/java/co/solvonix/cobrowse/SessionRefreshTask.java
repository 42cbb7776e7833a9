package co.solvonix.cobrowse;

import android.text.TextUtils;

import java.util.TimerTask;

/**
 * A timer task that ends the session if no agent connection exists.
 *
 */
public final class SessionRefreshTask extends TimerTask {
    public final CobrowseSession session;

    public SessionRefreshTask(CobrowseSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        // A null or empty agentConnectionId means no agent; every run without one calls
        // endSessionAsync(false).
        boolean agentConnectionExists = !TextUtils.isEmpty(session.agentConnectionId);
        if (!agentConnectionExists) {
            this.session.endSessionAsync(false);
        }
    }
}
