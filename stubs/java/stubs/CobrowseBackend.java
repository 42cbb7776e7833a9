// Stand-in written for this project's tests and example. It replaces the outside cobrowse backend
// (the REST session endpoint and the SignalR hub) and the agent's console with a local
// MockWebServer on 127.0.0.1.
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues cobrowse sessions over REST, serves their SignalR sockets, records what the device sends
 * and lets a test act as the agent.
 */
public final class CobrowseBackend implements Closeable {
    private static final String API_HOST = "api-ga.vendor.example";
    private static final String SOCKET_HOST = "cobrowse-socket.example";
    private static final String RS = String.valueOf((char) 30);
    private static final DateTimeFormatter EXPIRE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** Lifetime given to newly issued sessions, in milliseconds. */
    public volatile long sessionLifetimeMs = 30 * 60 * 1000L;

    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final Object lock = new Object();
    private final Map<String, Session> sessionsById = new HashMap<>();
    private final Map<String, Session> sessionsByCode = new HashMap<>();
    private final Map<String, List<JSONObject>> messagesByGroup = new HashMap<>();
    private final List<JSONObject> registrations = new ArrayList<>();
    private String lastCode;

    /** One issued session and the sockets opened with its token. */
    private static final class Session {
        String code, sessionId, token;
        long expireAt;
        boolean expired;
        final List<WebSocket> sockets = new ArrayList<>();

        boolean live() { return !expired && System.currentTimeMillis() < expireAt; }
    }

    /** Starts the server on 127.0.0.1 with a free port. */
    public CobrowseBackend() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String route = request.getMethod() + " " + request.getRequestUrl().encodedPath();
                if (route.equals("POST /api/cobrowse/sessions")) return register(request.getBody().readUtf8());
                if (route.equals("GET /socket")) return upgrade(request.getRequestUrl().queryParameter("access_token"));
                return error(404, 404, "Not found");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Application interceptor that sends requests for the two backend hosts to this server. */
    public Interceptor interceptor() {
        return chain -> {
            HttpUrl url = chain.request().url();
            if (!url.host().equals(API_HOST) && !url.host().equals(SOCKET_HOST)) {
                return chain.proceed(chain.request());
            }
            HttpUrl local = url.newBuilder().scheme("http").host("127.0.0.1").port(server.getPort()).build();
            return chain.proceed(chain.request().newBuilder().url(local).build());
        };
    }

    /** Sends an agent event to every open socket of the session with this code. */
    public void sendEvent(String code, String event, JSONObject data) {
        String record;
        try {
            JSONObject copy = data == null ? new JSONObject() : new JSONObject(data.toString());
            copy.put("sessionID", code);
            String payload = new JSONObject().put("event", event).put("data", copy).toString();
            record = new JSONObject().put("type", 1).put("target", "SendMessage")
                    .put("arguments", new JSONArray().put("agent").put(payload)).toString() + RS;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        for (WebSocket socket : sockets(code)) socket.send(record);
    }

    /** What the device sent to this group so far, in arrival order. */
    public List<JSONObject> messages(String group) {
        synchronized (lock) { return new ArrayList<>(messagesByGroup.getOrDefault(group, new ArrayList<>())); }
    }

    /** What the device sent to this group so far with this "event". */
    public List<JSONObject> messages(String group, String event) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject message : messages(group)) {
            if (message.optString("event").equals(event)) result.add(message);
        }
        return result;
    }

    /** The session request bodies received so far. */
    public List<JSONObject> registrations() {
        synchronized (lock) { return new ArrayList<>(registrations); }
    }

    /** Code of the most recently issued session, or null. */
    public String lastCode() {
        synchronized (lock) { return lastCode; }
    }

    /** Number of sockets of this session that are open now. */
    public int openSockets(String code) {
        return sockets(code).size();
    }

    /** Expires the session: its sessionId gets error 1138, its token is refused, its sockets are closed. */
    public void expire(String code) {
        List<WebSocket> open;
        synchronized (lock) {
            Session session = sessionsByCode.get(code);
            if (session == null) return;
            session.expired = true;
            open = new ArrayList<>(session.sockets);
            session.sockets.clear();
        }
        for (WebSocket socket : open) socket.close(1001, "expired");
    }

    /** Shuts the server down. */
    @Override
    public void close() {
        try { server.shutdown(); } catch (IOException ignored) { /* already stopped */ }
    }

    private List<WebSocket> sockets(String code) {
        synchronized (lock) {
            Session session = sessionsByCode.get(code);
            return session == null ? new ArrayList<>() : new ArrayList<>(session.sockets);
        }
    }

    private MockResponse register(String text) {
        try {
            JSONObject body = new JSONObject(text);
            synchronized (lock) {
                registrations.add(body);
                String id = body.isNull("sessionId") ? "" : body.optString("sessionId");
                Session session = id.isEmpty() ? issue() : sessionsById.get(id);
                if (session == null || !session.live()) return error(404, 1138, "Session not found or expired");
                return json(200, new JSONObject().put("code", session.code).put("sessionId", session.sessionId)
                        .put("token", session.token).put("expireAt", EXPIRE_FORMAT.format(Instant.ofEpochMilli(session.expireAt))));
            }
        } catch (JSONException e) {
            return error(400, 400, "Malformed JSON body");
        }
    }

    /** Called with the lock held. */
    private Session issue() {
        Session session = new Session();
        do {
            session.code = String.valueOf(100000 + random.nextInt(900000));
        } while (sessionsByCode.containsKey(session.code) && sessionsByCode.get(session.code).live());
        session.sessionId = UUID.randomUUID().toString();
        session.token = UUID.randomUUID().toString().replace("-", "");
        session.expireAt = System.currentTimeMillis() + sessionLifetimeMs;
        sessionsById.put(session.sessionId, session);
        sessionsByCode.put(session.code, session);
        lastCode = session.code;
        return session;
    }

    private MockResponse upgrade(String token) {
        synchronized (lock) {
            for (Session session : sessionsById.values()) {
                if (session.token.equals(token) && session.live()) return new MockResponse().withWebSocketUpgrade(new HubListener(session));
            }
        }
        return error(401, 401, "Invalid or expired access token");
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse error(int status, int code, String message) {
        try {
            return json(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Server side of one hub socket. */
    private final class HubListener extends WebSocketListener {
        private final Session session;
        private volatile boolean handshaken;

        HubListener(Session session) { this.session = session; }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (lock) { session.sockets.add(socket); }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            for (String raw : text.split(RS)) {
                if (raw.trim().isEmpty()) continue;
                try {
                    JSONObject record = new JSONObject(raw);
                    // Any handshake record gets an empty success reply here, whatever protocol or
                    // version it names, and a repeated handshake is answered again; a SignalR
                    // server answers a protocol it does not support with an error in the handshake
                    // response instead.
                    if (record.has("protocol")) {
                        handshaken = true;
                        socket.send("{}" + RS);
                    } else if (handshaken && record.optInt("type") == 1 && "SendMessageToGroup".equals(record.optString("target"))) {
                        JSONArray args = record.getJSONArray("arguments");
                        JSONObject message = new JSONObject(args.get(0).toString());
                        synchronized (lock) { messagesByGroup.computeIfAbsent(args.getString(2), g -> new ArrayList<>()).add(message); }
                    }
                } catch (JSONException ignored) { /* not a record this hub understands */ }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            forget(socket);
            socket.close(1000, null);
        }

        @Override public void onClosed(WebSocket socket, int code, String reason) { forget(socket); }
        @Override public void onFailure(WebSocket socket, Throwable t, Response response) { forget(socket); }

        private void forget(WebSocket socket) {
            synchronized (lock) { session.sockets.remove(socket); }
        }
    }
}
