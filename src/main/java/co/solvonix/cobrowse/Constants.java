/*
 * Declares the four session states as one enum nested in a constants holder.
 */
package co.solvonix.cobrowse;

public final class Constants {
    public enum SessionState {
        PENDING,
        AUTHORIZING,
        ACTIVE,
        ENDED
    }
}
