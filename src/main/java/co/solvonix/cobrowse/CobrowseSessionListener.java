/*
 * Ends the cobrowse instance it was given by calling destroy once a session ends; session updates
 * are ignored.
 */
package co.solvonix.cobrowse;

import androidx.annotation.NonNull;

public final class CobrowseSessionListener implements SessionListener {
    public final SolvonixCobrowse cobrowse;

    public CobrowseSessionListener(SolvonixCobrowse cobrowse) {
        this.cobrowse = cobrowse;
    }

    @Override
    public final void sessionDidUpdate(@NonNull CobrowseSession session) {
        // Session updates need no handling here
    }

    @Override
    public final void sessionDidEnd(@NonNull CobrowseSession session) {
        cobrowse.destroy();
    }
}
