package co.solvonix.cobrowse;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The {@code SolvonixCobrowse} class serves as the primary interface for integrating cobrowsing into your application.
 */
public class SolvonixCobrowse {
    /**
     * The callback interface for receiving session updates.
     */
    public interface Delegate extends SessionListener {
        /**
         * Called when a session is updated.
         *
         * @param session The updated session.
         */
        @Override
        void sessionDidUpdate(CobrowseSession session);

        /**
         * Called when a session ends.
         * @param cobrowseSession The session that ended.
         */
        @Override
        void sessionDidEnd(CobrowseSession cobrowseSession);
    }

    /**
     * Created eagerly. Every caller shares this one instance and its state.
     */
    public static final SolvonixCobrowse instance = new SolvonixCobrowse();

    public boolean initialized;
    public SessionContext sessionContext;
    public CobrowseSession session;
    public OkHttpClient client;
    public CobrowseConfig config;

    public boolean connecting = false;

    /**
     * Retrieves the singleton instance of {@code SolvonixCobrowse}.
     *
     * @return The singleton instance of {@code SolvonixCobrowse}.
     */
    public static SolvonixCobrowse getInstance() {
        return instance;
    }

    /**
     * Retrieves the version of the SDK.
     *
     * @return The SDK version as a string.
     */
    public static String getVersion() {
        return "1.0.0";
    }

    /**
     * Initializes the SDK with the provided configuration.
     *
     * @param configuration The configuration settings for the SDK.
     * @throws IllegalArgumentException If the license key is missing in the configuration.
     */
    public void initialize(CobrowseConfig configuration) {
        // The license is checked before anything is stored, so a rejected configuration leaves the
        // previous config and logging flag unchanged.
        if (TextUtils.isEmpty(configuration.getLicense()))
            throw new IllegalArgumentException("License Key is missing!");

        config = configuration;
        Logger.enabled = configuration.isEnableLogs();

        // initialized becomes true only when the posted markInitialized runs. Until then, getCode
        // and bindSession throw.
        MainThreads.mainHandler.post(this::markInitialized);
    }

    /**
     * Retrieves the cobrowsing code.
     *
     * This method should be used when automatic session initiation is disabled.
     * It validates the SDK's state, ensures no active session is in progress,
     * and sets up a new cobrowse session if all conditions are met.
     */
    public synchronized void getCode() {
        if (!initialized) {
            throw new RuntimeException("SDK must be initialized before creating a session.");
        }

        if (config.isAutoInitiate()) {
            Logger.warn(SolvonixCobrowse.class.getSimpleName(), "Auto initiate is enabled, you cannot use this feature!.");
            return;
        }

        // Refuses while a session is authorizing or active. The last clause applies even with no
        // session: a connect already in flight also blocks a new one.
        if (session != null && (session.state == Constants.SessionState.AUTHORIZING || session.isActive()) || connecting) {
            Logger.warn(SolvonixCobrowse.class.getSimpleName(), "You are already in a session!");
            return;
        }

        // Set before connecting. The connect callback clears it whether the connect succeeds or
        // fails.
        connecting = true;
        Application application = SolvonixCobrowseInitProvider.getApplicationInstance();

        if (!initialized) {
            throw new RuntimeException("SDK must be initialized before accessing network client.");
        }

        // The client is created once and reused by later sessions: it pings every 60 s and uses a
        // 2 s connect timeout.
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .pingInterval(60, TimeUnit.SECONDS)
                    .connectTimeout(2000, TimeUnit.MILLISECONDS)
                    .build();
        }

        CobrowseSession cobrowseSession = new CobrowseSession(application, client);
        cobrowseSession.fetchSession((error, result) -> {
            // A failed connect gives up the context bound to this session, so a later getCode
            // binds its own. After 1138 the session fetches anew and keeps it.
            if (error != null && !(error instanceof CodedError && ((CodedError) error).code == 1138)) {
                destroy();
            }

            connecting = false;
        });

        // Assigning the session and binding it are posted through MainThreads rather than done on
        // the calling thread.
        MainThreads.mainHandler.post(() -> {
            SolvonixCobrowse.this.session = cobrowseSession;
            bindSession(cobrowseSession);
        });
    }

    /**
     * Binds the provided session to this SDK instance.
     *
     * @param cobrowseSession The current session.
     */
    public final void bindSession(CobrowseSession cobrowseSession) {
        // Does nothing for a null session or when a context already exists. Only the first session
        // bound after a destroy gets a context.
        if (!initialized) {
            throw new RuntimeException("SDK must be initialized before setting a session.");
        }

        if (cobrowseSession != null && sessionContext == null) {
            Application application = SolvonixCobrowseInitProvider.getApplicationInstance();
            sessionContext = new SessionContext(application, cobrowseSession);
            SessionListener listener = new CobrowseSessionListener(this);
            cobrowseSession.sessionListeners.add(listener);
            // The new listener is given the current session state at once, without waiting for the
            // next update.
            listener.sessionDidUpdate(cobrowseSession);
        }
    }

    /**
     * Marks the SDK as initialized and creates a new session if none exists yet.
     */
    public final synchronized void markInitialized() {
        // Idempotent: a second call changes nothing. A session is created only if none is set yet.
        if (!initialized) {
            initialized = true;

            if (Logger.enabled) {
                Log.i(SolvonixCobrowse.class.getSimpleName(), "Initializing SolvonixCobrowse SDK v" + getVersion());
            }

            if (session == null) {
                Application application = SolvonixCobrowseInitProvider.getApplicationInstance();

                if (!initialized) {
                    throw new RuntimeException("SDK must be initialized before accessing network client.");
                }

                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .pingInterval(60, TimeUnit.SECONDS)
                            .connectTimeout(2000, TimeUnit.MILLISECONDS)
                            .build();
                }

                session = new CobrowseSession(application, client);
            }
        }
    }

    /**
     * Destroys the current session context and releases its resources.
     */
    public final synchronized void destroy() {
        if (sessionContext != null) {
            Logger.debug("SessionContext", "SessionContext destroy called.");

            FrameRouter router = sessionContext.router;
            RedactionManager redactionManager = sessionContext.redactionManager;
            router.listeners.remove(redactionManager);

            sessionContext.session.sessionListeners.remove(sessionContext);
            sessionContext.session.disconnect();

            router.stop();

            Log.v("CobrowseIO", "Destroying RedactionManager for activities: " + redactionManager.activities);

            redactionManager.session.sessionListeners.remove(redactionManager);
            ActivityTracker.observers.remove(redactionManager);

            // Iterates over a copy, so unregisterActivity can change the original set without
            // breaking the loop.
            for (Activity activity : new HashSet<>(redactionManager.activities)) {
                redactionManager.unregisterActivity(activity);
            }

            redactionManager.release();

            // No entry of this list can be handled here; any entry fails the cast.
            Iterator iterator = redactionManager.pending.iterator();
            if (iterator.hasNext()) {
                iterator.next().getClass();
                throw new ClassCastException();
            }

            SessionUIManager uiManager = sessionContext.uiManager;
            uiManager.session.sessionListeners.remove(uiManager);

            uiManager.sessionDidEnd(uiManager.session);
            ActivityTracker.observers.remove(uiManager);

            // Clears the session's listeners, stored data, id, token and start time, so nothing
            // carries over into a later session.
            CobrowseSession cobrowseSession = sessionContext.session;
            cobrowseSession.sessionListeners.clear();
            cobrowseSession.sessionManager.clearSession();
            cobrowseSession.sessionId = null;
            cobrowseSession.token = null;
            cobrowseSession.startedAt = 0;

            // With the context cleared, the next bindSession builds a fresh one.
            sessionContext = null;
        }
    }
}
