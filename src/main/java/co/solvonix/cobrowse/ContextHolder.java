/*
 * Abstract base that gives subclasses the Application and the CobrowseSession, both fixed at
 * construction.
 */
package co.solvonix.cobrowse;

import android.app.Application;

public abstract class ContextHolder {

   public final Application application;
   public final CobrowseSession session;

   public ContextHolder(Application application, CobrowseSession session) {
      this.application = application;
      this.session = session;
   }
}
