/*
 * Runs on a timer and clears an inactive session whose expiry timestamp is less than three minutes
 * away. expiresAt is parsed as UTC in yyyy-MM-dd HH:mm:ss form. Any failure cancels the session's
 * expiry timer, so checks stop.
 */
package co.solvonix.cobrowse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TimerTask;

/**
 * A timer task that clears the session when it expires in less than three minutes.
 *
 */
public final class SessionExpiryTask extends TimerTask {
    public final String expiresAt;
    public final CobrowseSession session;

    public SessionExpiryTask(CobrowseSession session, String expiresAt) {
        this.session = session;
        this.expiresAt = expiresAt;
    }

    @Override
    public void run() {
        try {
            // An active session is never cleared by this task.
            if (session.isActive()) {
                return;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date parsedDate = dateFormat.parse(expiresAt);

            if (parsedDate == null) throw new ParseException("Parsed date is null", 0);

            long timeLeftMillis = parsedDate.getTime() - System.currentTimeMillis();
            // Integer division truncates toward zero. For example, 2 min 59 s left gives 2 and is
            // cleared, 3 min 10 s gives 3 and is kept, and 90 s past expiry gives -1 and is
            // cleared.
            long timeLeftInMinutes = timeLeftMillis / (1000 * 60);

            if (timeLeftInMinutes < 3) {
                Logger.debug("Session", "Session expiring in " + timeLeftInMinutes + " minutes");
                this.session.clearSession();
            }
        } catch (Exception e) {
            Logger.debug("Session", "Failed to check session expiration: " + e.getMessage());
            this.session.expiryTimer.cancel();
        }
    }
}
