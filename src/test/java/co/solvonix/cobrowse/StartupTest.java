/*
 * Checks what the SDK rests on before any session exists: the init provider with activity
 * tracking, and configuration. For configuration it checks that initialize stores the config and
 * creates the session only once posted main-thread work runs, along with licence validation and
 * reference sanitizing. It also covers how the session exposes its data, how the JSON HTTP layer
 * maps responses to errors, and how a dialog replaces one with the same tag.
 */
package co.solvonix.cobrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ProviderInfo;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Start-up, configure and initialize, and the rules they rest on.
 */
public class StartupTest extends SdkTest {

    @Test
    public void providerStoresApplicationAndTracksActivities() {
        // The provider keeps the Application, and ActivityTracker reports the resumed activity.
        assertSame(RuntimeEnvironment.getApplication(), SolvonixCobrowseInitProvider.getApplicationInstance());
        assertSame(activity.get(), ActivityTracker.getCurrentActivity());

        ActivityController<FragmentActivity> second = Robolectric.buildActivity(FragmentActivity.class).setup();
        assertSame(second.get(), ActivityTracker.getCurrentActivity());
        // Pausing the current activity leaves no current activity instead of falling back to the
        // earlier one. Resuming restores it, and destroying removes it from the live activities.
        second.pause();
        assertNull(ActivityTracker.getCurrentActivity());
        activity.pause().resume();
        assertSame(activity.get(), ActivityTracker.getCurrentActivity());
        activity.pause().stop().destroy();
        assertNull(ActivityTracker.getCurrentActivity());
        assertFalse(ActivityTracker.getLiveActivities().contains(activity.get()));
    }

    @Test
    public void libraryPackageAuthorityIsRefused() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "co.solvonix.cobrowse.blitzzcobrowseioinitprovider";
        // A provider created with this fixed authority fails with IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> Robolectric.buildContentProvider(SolvonixCobrowseInitProvider.class).create(info));
    }

    @Test
    public void initializeStoresConfigAndCreatesSessionOnMainThread() {
        CobrowseConfig config = new CobrowseConfig.Builder().setLicense("host-licence")
                .setReference("  <b>Order</b> 42 ").setAutoInitiate(false).build();
        // initialize posts its work: before idle() initialized is false and getCode throws.
        // Afterwards the same config object is kept and "  <b>Order</b> 42 " reads back as "Order
        // 42".
        sdk.initialize(config);
        assertFalse(sdk.initialized);
        assertThrows(RuntimeException.class, sdk::getCode);

        idle();
        assertTrue(sdk.initialized);
        assertSame(config, sdk.config);
        assertEquals("Order 42", sdk.config.getReference());
        assertNotNull(sdk.session);
        assertEquals(Constants.SessionState.PENDING, sdk.session.state);
    }

    @Test
    public void emptyLicenceIsRefusedAndNothingStored() {
        // The empty licence throws inside the call, and idling afterwards shows no config was
        // stored later.
        assertThrows(IllegalArgumentException.class,
                () -> sdk.initialize(new CobrowseConfig.Builder().setLicense("").build()));
        idle();
        assertNull(sdk.config);
        assertFalse(sdk.initialized);
    }

    @Test
    public void referenceKeepsWhatIsNoTagAndIsCut() {
        // A "<" that starts no tag is kept, null passes through, and 250 characters are cut to
        // 200.
        assertEquals("a < b", CobrowseConfig.sanitize("a < b"));
        assertNull(CobrowseConfig.sanitize(null));
        assertEquals(200, CobrowseConfig.sanitize("x".repeat(250)).length());
    }

    @Test
    public void getValueReturnsOnlyStrings() {
        initialize(false, false);
        CobrowseSession session = sdk.session;
        // getValue reads session.data. It gives null before any data, for the Integer 5 and for a
        // missing key, and text only for a String value.
        assertNull(session.getValue("code"));
        HashMap<String, Object> data = new HashMap<>();
        data.put("code", "123456");
        data.put("count", 5);
        session.data = data;
        assertEquals("123456", session.getValue("code"));
        assertNull(session.getValue("count"));
        assertNull(session.getValue("token"));
    }

    @Test
    public void httpErrorsAreMappedToCodedErrors() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The five responses answer the five calls in order. The 404 with code 1138 keeps that
            // code but gets a fixed message in place of "gone". The 500 keeps the HTTP status
            // rather than code 7 and uses the server's message.
            server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"error\":{\"code\":1138,\"message\":\"gone\"}}"));
            server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"error\":{\"code\":7,\"message\":\"boom\"}}"));
            // A top-level message is used when no error object exists. A 204 gives neither error
            // nor data, and a body that is not JSON gives an error that is not a CodedError.
            server.enqueue(new MockResponse().setResponseCode(400).setBody("{\"message\":\"bad\"}"));
            server.enqueue(new MockResponse().setResponseCode(204));
            server.enqueue(new MockResponse().setBody("not json"));
            List<Object[]> results = new ArrayList<>();
            JsonHttpRequest request = new JsonHttpRequest(new OkHttpClient(), (error, data) -> results.add(new Object[] {error, data}));
            ApiRequest call = new ApiRequest(server.url("/api/cobrowse/sessions"), new JSONObject(), new HashMap<>());
            for (int i = 0; i < 5; i++) request.execute(call);

            // Results are read right after the loop, so each execute has called back before
            // returning.
            assertEquals("CodedError{code=1138, message=Cobrowse session is invalid or expired.}", results.get(0)[0].toString());
            assertEquals("CodedError{code=500, message=boom}", results.get(1)[0].toString());
            assertEquals("CodedError{code=400, message=bad}", results.get(2)[0].toString());
            assertNull(results.get(3)[0]);
            assertNull(results.get(3)[1]);
            assertFalse(results.get(4)[0] instanceof CodedError);
            assertNotNull(results.get(4)[0]);
            // takeRequest returns the first request, which went out as a POST.
            assertEquals("POST", server.takeRequest().getMethod());
        }
    }

    @Test
    public void showDialogReplacesTheDialogWithTheSameTag() {
        // Showing a second end-consent dialog removes the first, so only one is added and it is
        // the one found by the tag.
        SessionEndConsentDialogFragment first = new SessionEndConsentDialogFragment();
        first.show(activity.get());
        idle();
        SessionEndConsentDialogFragment second = new SessionEndConsentDialogFragment();
        second.show(activity.get());
        idle();
        assertFalse(first.isAdded());
        assertTrue(second.isAdded());
        assertSame(second, activity.get().getSupportFragmentManager().findFragmentByTag("solvonix-cobrowse-end-consent-prompt"));
    }
}
