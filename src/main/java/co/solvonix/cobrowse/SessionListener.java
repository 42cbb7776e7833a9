package co.solvonix.cobrowse;

/**
 * Callback for updates to a {@link CobrowseSession}.
 *
 */
public interface SessionListener {
    /**
     * Invoked when a session is updated.
     *
     * @param session A {@link CobrowseSession} instance.
     */
    void sessionDidUpdate(CobrowseSession session);

    /**
     * Invoked when a session ends.
     *
     * @param session A {@link CobrowseSession} instance.
     */
    void sessionDidEnd(CobrowseSession session);
}
