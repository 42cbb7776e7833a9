package co.solvonix.cobrowse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * SessionManager handles the initialization, storage, generation of session-related IDs, and persistence
 * of session data for the Solvonix Cobrowse SDK.
 * <p>
 * This class manages:
 * <ul>
 *   <li>Generating unique IDs for active session records</li>
 *   <li>Handling session and user references</li>
 *   <li>Saving and loading active session details from SharedPreferences</li>
 * </ul>
 */
public class SessionManager {

    /**
     * Unique identifier for the device/session.
     * <p>Stored in SharedPreferences under key "_cobrowse_device_id"</p>
     */
    public String deviceId;

    /**
     * Session identifier.
     * <p>Stored in SharedPreferences under key "_cobrowse_session_id"</p>
     */
    public String sessionId;

    /**
     * Internal session identifier.
     * <p>Stored in SharedPreferences under key "_cobrowse_session_identifier"</p>
     */
    public String sessionIdentifier;

    /**
     * Unique identifier for the user.
     * <p>Initialized to the creation time unless restored from a saved active session.</p>
     */
    public long userId;

    /**
     * Reference identifier for the session.
     * <p>Stored in SharedPreferences under key "_cobrowse_reference"</p>
     */
    public String reference;

    /**
     * Reference to the main application context.
     * Used for accessing SharedPreferences and other resources.
     */
    public final Application application;

    /**
     * Bound to the main looper. Both clear methods drop every callback and message still pending
     * on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Constructs a new SessionManager and loads any saved active session.
     *
     * @param application The Application context.
     */
    public SessionManager(Application application) {
        this.application = application;
        // The creation time serves as the user id unless loadSession() restores a saved one.
        userId = System.currentTimeMillis();

        // Runs after userId is set, so a saved active session's user id takes precedence.
        loadSession();
    }

    /**
     * Generates a pseudo-random UUID string based on current time and randomness.
     *
     * @return A generated UUID string.
     */
    public static String generateUuid(){
        long now = System.currentTimeMillis();
        final long nanoTime = System.nanoTime();
        final Random r = new Random();

        long timestamp = nanoTime / 1000;
        final String template = "xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx";
        char[] buf = template.toCharArray();

        for (int i = 0; i < buf.length; i++) {
            char letter = buf[i];
            long num = now > 0 ? now % 16 : timestamp % 16;
            if (now > 0) {
                now /= 16;
            } else {
                timestamp /= 16;
            }
            num = (num + r.nextInt(16)) % 16;

            switch (letter) {
                case 'x':
                    // num is always 0–15, so toHexString yields exactly one lowercase hex
                    // character.
                    buf[i] = Long.toHexString(num).charAt(0);
                    break;
                case 'y':
                    // This keeps the variant digit within 8–b. For example num = 13 gives (13 & 3)
                    // | 8 = 9, written as '9'.
                    long y = (num & 0x3) | 0x8;
                    buf[i] = Long.toHexString(y).charAt(0);
                    break;
                default:
                    break;
            }
        }

        return new String(buf);
    }

    /**
     * Saves the session details to SharedPreferences.
     *
     * @param reference The reference to associate with the session.
     */
    public void saveSession(String sessionId, String deviceId, String sessionIdentifier, String reference) {
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.sessionIdentifier = sessionIdentifier;

        // A null or empty reference falls back to "Visitor " plus the session id, e.g. "Visitor
        // 42".
        if(TextUtils.isEmpty(reference)) {
            reference = "Visitor " + this.sessionId;
        }

        this.reference = reference;

        // The fields are set before apply(), which writes to disk asynchronously, so getters see
        // new values at once.
        final SharedPreferences prefs = application.getSharedPreferences("SolvonixCobrowsePrefs", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("_cobrowse_device_id", deviceId)
                .putString("_cobrowse_session_id", this.sessionId)
                .putString("_cobrowse_session_identifier", this.sessionIdentifier)
                .putString("_cobrowse_reference", this.reference)
                .apply();
    }

    /**
     * Snapshots the current fields, so saveSession() must have run first. Each save gets a new
     * random id. Any exception is logged and nothing is stored.
     */
    public void saveActiveSession(JSONObject sessionInfo) {
        try {
            JSONObject activeSession = new JSONObject();
            Date date = new Date();
            // UTC is set on the shared DateFormats.utcFormat instance before formatting, so
            // activated_at is always UTC.
            DateFormat dateFormat = DateFormats.utcFormat;
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            activeSession.put("activated_at", dateFormat.format(date));
            activeSession.put("id", SessionManager.generateUuid());
            activeSession.put("region", SolvonixCobrowse.getInstance().config.getRegion());
            activeSession.put("sessionID", sessionId);
            activeSession.put("user", userId);
            activeSession.put("info", sessionInfo);
            activeSession.put("device_id", deviceId);
            activeSession.put("session_identifier", sessionIdentifier);
            activeSession.put("reference", reference);

            SharedPreferences prefs = application.getSharedPreferences("SolvonixCobrowsePrefs", Context.MODE_PRIVATE);
            prefs.edit().putString("_cobrowse_active_session", activeSession.toString()).apply();
        } catch (Exception e) {
            Logger.warn("SessionManager", "Failed to save active session: " + e.getMessage());
        }
    }

    /**
     * Loads the session details from the active session saved in SharedPreferences.
     */
    public void loadSession() {
        SharedPreferences sharedPreferences = application.getSharedPreferences("SolvonixCobrowsePrefs", Context.MODE_PRIVATE);
        // Only the active session JSON restores fields. The separate keys written by saveSession()
        // are not read here.
        String data = sharedPreferences.getString("_cobrowse_active_session", null);

        if(data != null) {
            try {
                final JSONObject activeSession = new JSONObject(data);

                // getString/getLong throw on a missing key. Fields read before the failing key
                // keep their restored values, and the rest keep their previous ones.
                this.sessionId = activeSession.getString("sessionID");
                this.deviceId = activeSession.getString("device_id");
                this.sessionIdentifier = activeSession.getString("session_identifier");
                this.reference = activeSession.getString("reference");
                this.userId = activeSession.getLong("user");
            } catch (Exception e) {
                Logger.warn("SessionManager", "Failed to load session: " + e.getMessage());
            }
        }
    }

    /**
     * Checks only that the key exists, not that its JSON parses.
     */
    public boolean hasActiveSession() {
        final SharedPreferences prefs = application.getSharedPreferences("SolvonixCobrowsePrefs", Context.MODE_PRIVATE);
        return prefs.contains("_cobrowse_active_session");
    }

    /**
     * Removes only the active session snapshot. The device id, session id, identifier, reference
     * keys and in-memory fields stay.
     */
    public void clearSession() {
        final SharedPreferences prefs = application.getSharedPreferences("SolvonixCobrowsePrefs", Context.MODE_PRIVATE);
        prefs.edit()
                .remove("_cobrowse_active_session")
                .apply();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Also blanks the identifier in memory and on disk. sessionId, deviceId and reference remain.
     */
    public void clearSessionWithSessionIdentifier() {
        this.sessionIdentifier = "";

        final SharedPreferences prefs = application.getSharedPreferences("SolvonixCobrowsePrefs", Context.MODE_PRIVATE);
        prefs.edit().remove("_cobrowse_session_identifier")
                .remove("_cobrowse_active_session")
                .apply();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Rewrites all four keys from the in-memory fields. A null field removes its key, since
     * SharedPreferences treats a null string as a removal.
     */
    public void updateReference(String reference) {
        this.reference = reference;

        final SharedPreferences prefs = application.getSharedPreferences("SolvonixCobrowsePrefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString("_cobrowse_device_id", this.deviceId)
                .putString("_cobrowse_session_id", this.sessionId)
                .putString("_cobrowse_session_identifier", this.sessionIdentifier)
                .putString("_cobrowse_reference", this.reference)
                .apply();
    }

    /**
     * Returns the device ID.
     */
    public String getDeviceId() { return deviceId; }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the session identifier.
     */
    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    /**
     * Returns the user ID.
     */
    public long getUserId() { return userId; }

    public String getReference() {
        return reference;
    }

    /**
     * Returns "{}" when no active session is stored, so callers can parse the result without a
     * null check.
     */
    public String getActiveSessionJson(){
        return this.application.getSharedPreferences("SolvonixCobrowsePrefs", Context.MODE_PRIVATE)
                .getString("_cobrowse_active_session", "{}");
    }
}
