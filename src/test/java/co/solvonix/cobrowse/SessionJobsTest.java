/*
 * Runs whole session lifecycles through the SDK while the backend plays the agent's side. The
 * lifecycles covered are registration and announcing, getting a code by hand, consent, agent
 * events, lost participants, socket reopening, network and expiry refetches, and listeners. Each
 * test drives the shared sdk, sends agent-side events with backend.sendEvent, and reads back what
 * the SDK sent with backend.messages. Work happens on other threads and on the main looper, so
 * assertions wait with await for a condition or run posted work with idle() or by advancing the
 * main looper's clock.
 */
package co.solvonix.cobrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The session jobs, run through the SDK against the backend stand-in, with the agent's side
 * played through the stand-in.
 */
public class SessionJobsTest extends SdkTest {

    @Test
    public void autoInitiateRegistersAndAnnouncesUntilFound() throws Exception {
        // With initialize's first flag set, the SDK registers and announces once the network is
        // up, with no getCode call.
        initialize(true, false);
        networkAvailable();
        // Announcements are replay-session messages on the domain channel. Waiting for two shows
        // they repeat while no agent has found the session.
        await("announced twice", () -> backend.messages("domain", "replay-session").size() >= 2);
        // The first registration carries device and app details. deviceName joins Build.BRAND and
        // Build.MODEL with one space, for example "Acme X1".
        JSONObject body = backend.registrations().get(0);
        assertEquals(CobrowseSession.deviceId, body.getString("deviceId"));
        assertEquals("Order 42", body.getString("reference"));
        assertEquals("co.solvonix.cobrowse", body.getString("appID"));
        assertEquals("Android", body.getString("platform"));
        assertEquals(Build.BRAND + " " + Build.MODEL, body.getString("deviceName"));
        assertEquals("1.0.0", body.getString("sdkVersion"));
        // The code the backend issued last is the session id the session manager holds, and the
        // announcement carries the same value as sessionID.
        String code = backend.lastCode();
        assertEquals(code, sdk.session.sessionManager.getSessionId());
        JSONObject announce = backend.messages("domain").get(0).getJSONObject("data");
        assertEquals(code, announce.getString("sessionID"));

        // An agent's check-availability-guest ends the announcing: the loop's executor is cleared,
        // and device-info goes out once on the session channel. One session-acknowledge also goes
        // to the domain channel.
        backend.sendEvent(code, "check-availability-guest", null);
        await("found", () -> sdk.session.executor == null && backend.messages(code, "device-info").size() == 1);
        assertEquals(1, backend.messages("domain", "session-acknowledge").size());
    }

    @Test
    public void codeIsShownAfterAFailedConnectAndCancelRequestEndsSession() {
        initialize(false, false);
        // The working client is kept so the second getCode can use it after the failing one.
        OkHttpClient client = sdk.client;
        sdk.client = new OkHttpClient.Builder().addInterceptor(chain -> {
            // A connect takes a moment to fail, long after getCode has posted the binding.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared, so the
                // thread's interrupted state is not lost.
                Thread.currentThread().interrupt();
            }
            throw new IOException("no route");
        }).build();
        // A failed connect clears connecting and leaves no session context bound, so nothing
        // lingers from the first attempt.
        sdk.getCode();
        await("connect failed", () -> !sdk.connecting);
        assertNull(sdk.sessionContext);

        sdk.client = client;
        // idle() runs the posted binding, so the context exists before the socket has opened. The
        // code is then shown with exactly one socket open for it.
        sdk.getCode();
        idle();
        assertNotNull(sdk.sessionContext);
        await("code shown", () -> shown(backend.lastCode()) && backend.openSockets(backend.lastCode()) == 1);

        // Cancel Request drops the context and socket and hides the code, but leaves the session
        // in PENDING rather than ENDED.
        click("Cancel Request");
        await("session ended", () -> sdk.sessionContext == null && sdk.session.socket == null);
        assertFalse(shown(backend.lastCode()));
        assertEquals(Constants.SessionState.PENDING, sdk.session.state);
    }

    @Test
    public void agentRequestAcceptedGoesActiveAndEndNowEnds() throws Exception {
        String code = activeSession();
        assertNotNull(find("Sharing this screen"));
        // An activity built after the session went active takes the overlay: its content view
        // becomes the overlay view's parent.
        FragmentActivity next = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertSame(next.findViewById(android.R.id.content), sdk.sessionContext.uiManager.overlayView.getParent());

        // Stop only asks for confirmation. Cancel keeps the session active, and End Now sends one
        // session-stop and removes the banner and the context.
        click("Stop");
        assertNotNull(find("Are you sure you want to end the session?"));
        click("Cancel");
        assertTrue(sdk.session.isActive());
        click("Stop");
        click("End Now");
        await("session-stop sent", () -> backend.messages(code, "session-stop").size() == 1);
        assertNull(find("Sharing this screen"));
        assertNull(sdk.sessionContext);
    }

    @Test
    public void getCodeIsRefusedWithAutoInitiateOrWhileActive() throws Exception {
        // After initialize with the first flag set, getCode binds no context and does not start
        // connecting.
        initialize(true, false);
        sdk.getCode();
        idle();
        assertNull(sdk.sessionContext);
        assertFalse(sdk.connecting);
        stopHost();
        startHost();

        // getCode is refused during an active session too. The registration count stays at the two
        // already made, so it posted nothing.
        activeSession();
        sdk.getCode();
        idle();
        assertFalse(sdk.connecting);
        assertEquals(2, backend.registrations().size());
    }

    @Test
    public void consentRejectedCancelledBusyOrTimedOut() throws Exception {
        String code = code();
        // An agent's session-selected asks the user for consent. Reject answers session-rejected
        // and returns the session to PENDING.
        backend.sendEvent(code, "session-selected", json("agentID", "agent-1"));
        await("consent asked", () -> find("Reject") != null);
        click("Reject");
        await("rejected", () -> backend.messages(code, "session-rejected").size() == 1);
        assertEquals(Constants.SessionState.PENDING, sdk.session.state);

        backend.sendEvent(code, "session-selected", json("agentID", "agent-2"));
        await("asked again", () -> find("Accept") != null);
        // A second session-selected while consent is still open is answered session-inprogress.
        // session-request-cancelled then returns the session to PENDING.
        backend.sendEvent(code, "session-selected", json("agentID", "agent-3"));
        await("busy", () -> backend.messages(code, "session-inprogress").size() == 1);
        backend.sendEvent(code, "session-request-cancelled", null);
        await("cancelled", () -> sdk.session.state == Constants.SessionState.PENDING);

        backend.sendEvent(code, "session-selected", json("agentID", "agent-4"));
        await("asked a third time", () -> sdk.session.state == Constants.SessionState.AUTHORIZING);
        // Advancing the main looper by 85 seconds passes the consent time limit. The SDK then
        // reports session-request-timeout, returns to PENDING and removes the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(85));
        await("timed out", () -> backend.messages(code, "session-request-timeout").size() == 1);
        assertEquals(Constants.SessionState.PENDING, sdk.session.state);
        assertNull(find("Accept"));
    }

    @Test
    public void agentEventsEndUpdateOrAreIgnored() throws Exception {
        String code = activeSession();
        // During an active session a new request gets session-request-inprogress, a different
        // event name from the session-inprogress sent during consent.
        backend.sendEvent(code, "session-selected", json("agentID", "agent-2"));
        await("busy", () -> backend.messages(code, "session-request-inprogress").size() == 1);
        // reference-updated stores the sanitized "Ticket 7" in the config, with tags dropped and
        // outer spaces trimmed, while the session manager keeps the raw text.
        backend.sendEvent(code, "reference-updated", json("reference", " <b>Ticket</b> 7 "));
        await("reference", () -> "Ticket 7".equals(sdk.config.getReference()));
        assertEquals(" <b>Ticket</b> 7 ", sdk.session.sessionManager.getReference());

        // The frame has the form of the backend's messages, but its session-stop names sessionID
        // 000000. Feeding it straight to the socket listener leaves the session active.
        String other = "{\"type\":1,\"target\":\"SendMessage\",\"arguments\":[\"agent\","
                + JSONObject.quote(json("event", "session-stop", "data", null).put("data", json("sessionID", "000000")).toString()) + "]}";
        sdk.session.socket.socketListener.onMessage(null, other);
        idle();
        assertTrue(sdk.session.isActive());

        // An agent's session-stop ends the session locally without the SDK sending session-stop
        // back.
        backend.sendEvent(code, "session-stop", null);
        await("stopped", () -> sdk.sessionContext == null && !sdk.session.isActive());
        assertNull(find("Sharing this screen"));
        assertTrue(backend.messages(code, "session-stop").isEmpty());
    }

    @Test
    public void agentGoneEndsAfterTimerUnlessBackAndClientGoneEndsAtOnce() throws Exception {
        String code = activeSession();
        // An agent connection joining then leaving starts participantTimer. Another agent joining
        // before it fires clears the timer.
        backend.sendEvent(code, "participant-joined", json("isAgent", "true", "connectionId", "a1"));
        backend.sendEvent(code, "disconnected", json("connectionId", "a1"));
        await("agent gone", () -> sdk.session.participantTimer != null);
        backend.sendEvent(code, "participant-joined", json("isAgent", "true", "connectionId", "a2"));
        await("agent back", () -> sdk.session.participantTimer == null);
        // Run directly, the refresh task keeps the session while an agent connection id is
        // recorded. Once agentConnectionId is null, one run ends the session and unbinds the
        // context.
        new SessionRefreshTask(sdk.session).run();
        assertTrue(sdk.session.isActive());
        sdk.session.agentConnectionId = null;
        new SessionRefreshTask(sdk.session).run();
        assertNull(sdk.sessionContext);
        stopHost();
        startHost();

        String next = activeSession();
        // A participant with isAgent "false" leaving ends the session at once, with no timer
        // involved.
        backend.sendEvent(next, "participant-joined", json("isAgent", "false", "connectionId", "c1"));
        backend.sendEvent(next, "disconnected", json("connectionId", "c1"));
        await("client gone", () -> sdk.sessionContext == null && !sdk.session.isActive());
    }

    @Test
    public void reopenedSocketReannouncesAndEndsWithoutAnswer() throws Exception {
        String code = activeSession();
        // Cancelling the underlying WebSocket drops the connection. The SDK reopens it and sends
        // check-availability once, and a session-reconnect answer within 3 seconds keeps the
        // session active.
        sdk.session.socket.socket.cancel();
        await("re-announced", () -> backend.messages(code, "check-availability").size() == 1);
        backend.sendEvent(code, "session-reconnect", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(sdk.session.isActive());

        // A second drop with no answer ends the session within 3 seconds of main looper time.
        sdk.session.socket.socket.cancel();
        await("re-announced again", () -> backend.messages(code, "check-availability").size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(sdk.sessionContext);
        assertFalse(sdk.session.isActive());
    }

    @Test
    public void offlineLoadWaitsForNetworkAndRefusedSocketIsDroppedAndFetchedAnew() throws Exception {
        // tries counts every request. While offline is set, the interceptor fails each one before
        // it reaches the backend.
        AtomicInteger tries = new AtomicInteger();
        AtomicBoolean offline = new AtomicBoolean(true);
        sdk.client = sdk.client.newBuilder().addInterceptor(chain -> {
            tries.incrementAndGet();
            if (offline.get()) throw new IOException("no network");
            return chain.proceed(chain.request());
        }).build();
        setNetwork(false);
        initialize(true, false);
        networkAvailable();
        await("load failed", () -> tries.get() == 1);
        // About 400 ms of sleeping and idling without a second try shows the failed load waits for
        // the network rather than retrying on a timer.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, tries.get());
        offline.set(false);
        setNetwork(true);

        networkAvailable();
        await("connected", () -> backend.lastCode() != null && backend.openSockets(backend.lastCode()) == 1);
        await("announcing", () -> sdk.session.executor != null);
        ScheduledExecutorService loop = sdk.session.executor;
        String first = backend.lastCode();
        // Expiring the code on the backend drops the socket and clears the executor. The saved
        // reference shows the loop was shut down, not merely forgotten.
        backend.expire(first);
        await("socket dropped", () -> sdk.session.socket == null);
        await("loop stopped", () -> sdk.session.executor == null);
        assertTrue(loop.isShutdown());

        networkAvailable();
        await("new session", () -> !first.equals(sdk.session.getValue("code")) && sdk.session.socket != null);
        // Only the second of the three posts names a sessionId, and its body is one key larger
        // than the first. The third, made after the refusal, asks for a session without one.
        List<JSONObject> posts = backend.registrations();
        assertEquals(3, posts.size());
        assertEquals(posts.get(0).length() + 1, posts.get(1).length());
        assertTrue(posts.get(1).has("sessionId"));
        assertFalse(posts.get(2).has("sessionId"));
        await("announced", () -> !backend.messages("domain", "replay-session").isEmpty());
    }

    @Test
    public void sessionNearExpiryIsFetchedAnew() {
        // A 60-second lifetime is short enough that the SDK fetches another session. The lifetime
        // is then raised to 30 minutes so the replacement lasts.
        backend.sessionLifetimeMs = 60_000;
        initialize(true, false);
        networkAvailable();
        await("first session", () -> !backend.registrations().isEmpty());
        backend.sessionLifetimeMs = 30 * 60_000;
        await("fetched anew", () -> backend.registrations().size() >= 2
                && backend.lastCode().equals(sdk.session.getValue("code")));
        // The second registration has no sessionId, so the SDK asked for a new session rather than
        // renewing the old one.
        assertFalse(backend.registrations().get(1).has("sessionId"));
    }

    @Test
    public void sessionLoadedAgainKeepsOneExpiryCheck() {
        initialize(true, false);
        // Each load installs a new expiryTimer. Timer.schedule throws IllegalStateException on a
        // cancelled java.util.Timer, so the loop proves the earlier timers were cancelled.
        Timer initial = sdk.session.expiryTimer;
        networkAvailable();
        await("loaded", () -> sdk.session.expiryTimer != initial);
        Timer first = sdk.session.expiryTimer;
        sdk.session.fetchSession(null);
        await("loaded again", () -> sdk.session.expiryTimer != first);
        for (Timer timer : new Timer[] {initial, first}) {
            assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
                public void run() { }
            }, 60_000));
        }
    }

    @Test
    public void listenersHearUpdatesAndDestroyClearsSession() throws Exception {
        List<String> heard = new ArrayList<>();
        String code = code();
        CobrowseSession session = sdk.session;
        // The listener records the session's state on each callback, for example "update
        // AUTHORIZING".
        session.sessionListeners.add(new SolvonixCobrowse.Delegate() {
            public void sessionDidUpdate(CobrowseSession s) { heard.add("update " + s.state); }
            public void sessionDidEnd(CobrowseSession s) { heard.add("end " + s.state); }
        });
        backend.sendEvent(code, "session-selected", json("agentID", "agent-1"));
        await("authorizing", () -> heard.contains("update AUTHORIZING"));
        SessionContext context = sdk.sessionContext;

        // destroy unbinds the context, empties the listeners and leaves the session manager with
        // no active session. bindSession then builds a new context for the same session.
        sdk.destroy();
        assertNull(sdk.sessionContext);
        assertTrue(session.sessionListeners.isEmpty());
        assertFalse(session.sessionManager.hasActiveSession());
        sdk.bindSession(session);
        assertNotNull(sdk.sessionContext);
        assertNotSame(context, sdk.sessionContext);

        session.sessionListeners.add(new SolvonixCobrowse.Delegate() {
            public void sessionDidUpdate(CobrowseSession s) { }
            public void sessionDidEnd(CobrowseSession s) { heard.add("end " + s.state); }
        });
        // The first listener was removed by destroy, so "end ENDED" can only come from the second.
        // endSession(false) also unbinds the context.
        session.endSession(false);
        assertTrue(heard.contains("end ENDED"));
        assertNull(sdk.sessionContext);
    }
}
