package co.solvonix.cobrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The session jobs, run through the SDK against the backend stand-in, with the agent's side
 * played through the stand-in.
 */
public class SessionJobsTest extends SdkTest {

    /** Whether the code dialog shows the code, grouped as 123-456 or as it came. */
    private static boolean shown(String code) {
        return code != null && (find(code) != null || find(code.substring(0, 3) + "-" + code.substring(3)) != null);
    }

    /** getCode, then waits until the code dialog shows the code. */
    private String code() {
        initialize(false, false);
        sdk.getCode();
        await("code shown", () -> shown(backend.lastCode()));
        return backend.lastCode();
    }

    private static JSONObject json(String... keyValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) json.put(keyValues[i], keyValues[i + 1]);
        return json;
    }

    /** Code shown, the agent selects it, Accept tapped and the agent confirms. */
    private String activeSession() throws Exception {
        String code = code();
        backend.sendEvent(code, "session-selected", json("agentID", "agent-1"));
        await("consent asked", () -> find("Accept") != null);
        assertEquals(Constants.SessionState.AUTHORIZING, sdk.session.state);
        click("Accept");
        await("session fetched again", () -> backend.registrations().size() == 2 && !sdk.session.isActive());
        backend.sendEvent(code, "session-reconnect", null);
        await("session active", () -> sdk.session.isActive());
        return code;
    }

    @Test
    public void autoInitiateRegistersAndAnnouncesUntilFound() throws Exception {
        initialize(true, false);
        networkAvailable();
        await("announced twice", () -> backend.messages("domain", "replay-session").size() >= 2);
        JSONObject body = backend.registrations().get(0);
        assertEquals(CobrowseSession.deviceId, body.getString("deviceId"));
        assertEquals("Order 42", body.getString("reference"));
        assertEquals("co.solvonix.cobrowse", body.getString("appID"));
        assertEquals("Android", body.getString("platform"));
        assertEquals(Build.BRAND + " " + Build.MODEL, body.getString("deviceName"));
        assertEquals("1.0.0", body.getString("sdkVersion"));
        String code = backend.lastCode();
        assertEquals(code, sdk.session.sessionManager.getSessionId());
        JSONObject announce = backend.messages("domain").get(0).getJSONObject("data");
        assertEquals(code, announce.getString("sessionID"));

        backend.sendEvent(code, "check-availability-guest", null);
        await("found", () -> sdk.session.executor == null && backend.messages(code, "device-info").size() == 1);
        assertEquals(1, backend.messages("domain", "session-acknowledge").size());
    }

    @Test
    public void codeIsShownAndCancelRequestEndsSession() {
        initialize(false, false);
        sdk.getCode();
        idle();
        assertNotNull(sdk.sessionContext);
        await("code shown", () -> shown(backend.lastCode()) && backend.openSockets(backend.lastCode()) == 1);

        click("Cancel Request");
        await("session ended", () -> sdk.sessionContext == null && sdk.session.socket == null);
        assertFalse(shown(backend.lastCode()));
        assertEquals(Constants.SessionState.PENDING, sdk.session.state);
    }

    @Test
    public void agentRequestAcceptedGoesActiveAndEndNowEnds() throws Exception {
        String code = activeSession();
        assertFalse(backend.messages("domain", "session-acknowledge").isEmpty());
        assertFalse(backend.messages(code, "device-info").isEmpty());
        assertNotNull(find("Sharing this screen"));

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
}
