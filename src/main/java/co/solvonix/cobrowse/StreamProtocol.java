/*
 * Sends encoded screen frames of a cobrowse session to the server as JSON replay events over the
 * session's SignalR socket. It follows the session: each update takes the session's current socket
 * and registers a listener there that closes every frame encoder when a guest-availability message
 * arrives, and the end of the session tears everything down through destroy. It also keeps a
 * window-focus listener on the foreground activity's decor view and registers with the process
 * lifecycle, which has to happen on the main thread.
 */
package co.solvonix.cobrowse;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewTreeObserver;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.upokecenter.cbor.CBORObject;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import okio.ByteString;

import org.json.JSONObject;

final class StreamProtocol extends ContextHolder implements SessionListener, ActivityTracker.Observer, ViewTreeObserver.OnWindowFocusChangeListener, StreamHost, LifecycleObserver {
    public final SessionManager sessionManager;
    public final SparseArray<FrameEncoder> channels = new SparseArray<>();
    public SignalRClient socket;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean destroyed;
    public final HashSet<Object> activeKeys = new HashSet<>();
    /**
     * Shared by all instances and not reset by destroy, it numbers replay events from 1 upward
     * across sessions.
     */
    public static int messageCount = 1;

    public StreamProtocol(Application context, CobrowseSession session) {
        super(context, session);

        this.sessionManager = session.sessionManager;
        session.sessionListeners.add(this);

        socket = session.socket;
        requestAvailableGuests();

        ActivityTracker.observers.add(this);

        // Lifecycle observers must be added on the main thread; when posted, the destroyed check
        // skips registration if destroy ran before the post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        } else {
            mainHandler.post(() -> {
                if (!destroyed) {
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
                }
            });
        }
    }

    public final void destroy() {
        // Zero makes the next replay event stamp a new connect time.
        session.connectTime = 0L;
        destroyed = true;
        // Observer removal also has to run on the main thread; nulling the handler afterwards
        // makes a later destroy called off the main thread skip the post.
        Runnable stopRef = () -> {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            mainHandler = null;
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopRef.run();
        } else if (mainHandler != null) {
            mainHandler.post(stopRef);
        }

        session.sessionListeners.remove(this);
        ActivityTracker.observers.remove(this);
        // Takes the focus listener off the current window, as a switch away from it would.
        onActivityChanged(null, ActivityTracker.getCurrentActivity());
        activeKeys.clear();
        for (int c = 0; c < channels.size(); c++) {
            channels.valueAt(c).detach();
        }

        channels.clear();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onBackground() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onForeground() {

    }

    @Override
    public final void onActivityChanged(Activity newActivity, Activity currentActivity) {
        // The old activity loses the focus listener and the new one gains it; destroy passes null
        // as the new activity so the listener is only removed.
        if (currentActivity != null) {
            currentActivity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        }
        if (newActivity != null) {
            newActivity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(this);
        }

    }

    public final void sendReplayEvent(byte[] frameData) {
        try {
            if (frameData != null && socket != null) {
                // The frame bytes are written as one CBOR byte string and then base64-encoded for
                // the JSON body.
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                CBORObject.FromObject(frameData).WriteTo(os);
                String frameString = ByteString.of(os.toByteArray()).base64();
                Date now = new Date();
                DateFormat timestampFormat = DateFormats.timestampFormat;
                // The format object is shared, so its time zone is set to UTC on every call before
                // formatting.
                timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String currentTime = timestampFormat.format(now);
                JSONObject eventData = new JSONObject();
                eventData.put(
                    "event",
                    "replay-event"
                );
                eventData.put(
                        "region",
                        SolvonixCobrowse
                                .getInstance()
                                .config
                                .getRegion()
                );
                JSONObject data = new JSONObject()
                        .put("active_session",
                                sessionManager.getActiveSessionJson());
                // the connect time is stamped on the first replay event after a (re)connect
                if (session.connectTime == 0L) {
                    session.connectTime = System.currentTimeMillis();
                }
                // countOfReplyEvent and msgcnt get the same number because the post-increment runs
                // after msgcnt reads it: with messageCount at 5 both are 5 and the counter becomes
                // 6.
                eventData.put("data", data
                        .put("connectTime",
                                session.connectTime)
                        .put("countOfReplyEvent",
                                messageCount)
                        .put("msgcnt",
                                messageCount++)
                        .put("msgtime",
                                currentTime)
                        .put("sessionID",
                                session.getValue("code"))
                        .put("user",
                                sessionManager.getUserId())
                        .put("eventData",
                                frameString)

                );
                // The message goes to the group named by the session manager's session id.
                socket.sendGroupMessage(eventData.toString(), sessionManager.getSessionId());
            } else {
                // A missing frame or socket is only logged, and only when logging is enabled.
                if (Logger.enabled) {
                    Log.i("StreamProtocol", "Encoder or Socket return null frame");
                }
            }
        } catch (Exception ex) {
            // Any failure while building or sending is logged and swallowed, so the frame is
            // dropped and the caller is not told.
            Logger.error("onEncodedFrameData", String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Notifies the protocol of this session being updated
     */
    @Override
    public final void sessionDidUpdate(CobrowseSession session) {
        // The session may carry a new socket after reconnecting, so the field is refreshed and the
        // guest listener registered on it.
        socket = session.socket;
        requestAvailableGuests();
    }

    @Override
    public final void sessionDidEnd(CobrowseSession session) {
        destroy();
    }

    public final void requestAvailableGuests() {
        if (socket != null) {
            socket.addListener("check-availability-guest",
                this::onAvailableGuests);
        }
    }

    public final void onAvailableGuests(Map message) {
        try {
            // The message content is not read; each encoder is closed but stays in the array, and
            // the first exception ends the loop with a warning.
            for (int c = 0; c < channels.size(); c++) {
                channels.valueAt(c).close();
            }
        } catch (Exception e) {
            Logger.warn("StreamProtocol", "Error check available guest event: " + e.getMessage());
        }
    }

}
