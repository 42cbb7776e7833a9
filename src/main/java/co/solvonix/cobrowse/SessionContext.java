/*
 * Per-session object that builds the stream protocol, frame router, UI manager and redaction
 * manager for one CobrowseSession and registers itself as a session listener. The redaction
 * manager is added to the router's listeners, and this object to the protocol's activeKeys. Its
 * own listener callbacks only log.
 */
package co.solvonix.cobrowse;

import android.app.Application;

public final class SessionContext extends ContextHolder implements SessionListener {

   public final SessionUIManager uiManager;
   public final RedactionManager redactionManager;
   public final FrameRouter router;
   public final StreamProtocol protocol;

   public SessionContext(Application application, CobrowseSession session) {
      super(application, session);
      Logger.info("SessionContext", "SessionContext initialized.");
      session.sessionListeners.add(this);
      // Called directly so that the first update is logged before any session change arrives.
      this.sessionDidUpdate(session);
      this.protocol = new StreamProtocol(application, session);
      this.router = new FrameRouter(application, this.protocol);
      this.uiManager = new SessionUIManager(application, session);
      this.redactionManager = new RedactionManager(application, session);
      this.router.listeners.add(this.redactionManager);
      this.protocol.activeKeys.add(this);
   }

   @Override
   public final void sessionDidUpdate(CobrowseSession updatedSession) {
      Logger.debug("SessionContext", "Session updated: " + updatedSession);
   }

   @Override
   public final void sessionDidEnd(CobrowseSession updatedSession) {
      Logger.debug("SessionContext", "Session ended.");
   }
}
