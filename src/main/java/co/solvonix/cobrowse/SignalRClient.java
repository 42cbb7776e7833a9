/*
 * Keeps an OkHttp WebSocket to a SignalR hub, sends group messages over it and fans incoming
 * messages out to listeners registered by type. The socket opens as soon as the client is
 * constructed, using the request from requestProvider and the shared socketListener.
 * scheduleReconnect and disconnect share a lock over socket and reconnectTimer: disconnect nulls
 * the socket and cancels the timer, so no reconnect is scheduled afterwards. Handlers registered
 * with addListener always run on the main thread, posted through mainHandler.
 */
package co.solvonix.cobrowse;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import org.json.JSONObject;

public final class SignalRClient {
    public final Handler mainHandler;
    public final OkHttpClient client;
    public final RequestProvider requestProvider;
    public WebSocket socket;
    /**
     * sendGroupMessage reads this flag and drops messages while it is false.
     */
    public boolean connected = false;
    public final Object lock = new Object();
    public final HashMap<String, Set<EventHandler>> listeners = new HashMap<>();
    public final HashSet<Runnable> openHandlers = new HashSet<>();
    public final HashSet<FailureCallback> failureHandlers = new HashSet<>();
    /**
     * The ASCII record separator (0x1E) ends every message in SignalR's JSON hub protocol.
     */
    public final String recordSeparator = String.valueOf((char) 30);
    public int reconnectAttempts = 0;
    public double maxReconnectDelayMs = 30_000;
    public Timer reconnectTimer;
    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * socket is opened below.
     */
    public final SignalRListener socketListener = new SignalRListener(this);

    public SignalRClient(OkHttpClient client, RequestProvider requestProvider) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.client = client;
        this.requestProvider = requestProvider;
        this.socket = client.newWebSocket(requestProvider.createRequest(), socketListener);
    }

    public static void scheduleReconnect(SignalRClient client) {
        synchronized(client.lock) {
            // A null socket means disconnect has run. A non-null timer means a reconnect is
            // already pending, so at most one is scheduled at a time.
            if (client.socket == null || client.reconnectTimer != null) {
               return;
            }

            client.reconnectTimer = new Timer();
            final ReconnectTask task = new ReconnectTask(client);
            // The counter is read before it is incremented, so the first reconnect uses attempt 0.
            final int attempt = client.reconnectAttempts;
            client.reconnectAttempts++;

            // Exponential backoff with random jitter, capped at the maximum delay
            final double base = 300;
            final double power = 1.2;
            // For attempt 0, base times attempt is 0, so the delay is 0 ms and the reconnect is
            // immediate. For attempt 1, 300^1.2 is about 939 ms, which the jitter stretches to
            // between 939 and about 1408 ms. The 30000 ms cap applies once the computed delay
            // passes it.
            final double delay = Math.pow(base * attempt, power) * (1 + Math.random() * 0.5);
            final double backoffMs = Math.min(delay, client.maxReconnectDelayMs);

            client.reconnectTimer.schedule(task, (long) backoffMs);
        }
    }

    public final void sendGroupMessage(String message, String group) {
        if(this.connected && this.socket != null) {
            HashMap<String, Object> data = new HashMap<>();
            // The hub method receives the message, a fixed "guest_user" name and the group, in
            // that order.
            data.put("arguments", Arrays.asList(message, "guest_user", group));
            data.put("invocationId", "1");
            data.put("target", "SendMessageToGroup");
            // Type 1 is a SignalR Invocation message. The invocationId is always the fixed "1".
            data.put("type", 1);

            final String json = new JSONObject(data).toString();
            Logger.debug("SignalRSocket", json);

            this.socket.send(json + recordSeparator);
        } else {
            Logger.debug("SignalRSocket", "Cannot send group message: not connected or socket is null");
        }
    }

    public final void disconnect() {
        synchronized(this.lock) {
            // With the listeners cleared, any later dispatchMessage finds no handlers.
            this.listeners.clear();
            this.failureHandlers.clear();
            this.openHandlers.clear();

            if (this.socket != null) {
                // Close code 1001 is the WebSocket "going away" status.
                this.socket.close(1001, "client disconnect");
                this.socket = null;
            }

            if (this.reconnectTimer != null) {
                this.reconnectTimer.cancel();
                this.reconnectTimer.purge();
                this.reconnectTimer = null;
            }
        }
    }

    public final void addListener(String key, EventHandler handler) {
        Set<EventHandler> list = this.listeners.get(key);

        // The set is created on the first registration for a key. Because it is a HashSet, adding
        // the same handler twice keeps a single entry.
        if(list == null) {
            list = new HashSet<>();
            this.listeners.put(key, list);
        }

        list.add(handler);
    }

    public final void dispatchMessage(String type, JSONObject data) {
        final HashMap<String, Object> converted = new HashMap<String, Object>();
        // The JSON is copied once into a HashMap, and every handler receives that same map.
        data.keys().forEachRemaining(k -> converted.put(k, data.opt(k)));

        Set<EventHandler> handlers = this.listeners.get(type);
        if(handlers != null) {
            for(final EventHandler handler : handlers) {
                // Each handler is posted separately to the main looper, so handlers run after this
                // method returns, in HashSet iteration order.
                this.mainHandler.post(() -> handler.onEvent(converted));
            }
        }
    }
}
