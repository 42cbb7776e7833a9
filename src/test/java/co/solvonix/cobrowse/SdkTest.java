package co.solvonix.cobrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.AndroidKeyStoreStandIn;
import stubs.CobrowseBackend;

/**
 * The host's part for every test: the provider created as Android would, the key store stand-in,
 * the backend stand-in reached through the SDK's OkHttpClient, and a FragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class SdkTest {
    public static final String AUTHORITY = "co.solvonix.cobrowse.host.solvonixcobrowseinitprovider";
    protected final SolvonixCobrowse sdk = SolvonixCobrowse.getInstance();
    protected CobrowseBackend backend;
    protected ActivityController<FragmentActivity> activity;

    @Before
    public void startHost() throws Exception {
        // The singleton outlives each test, so its state is reset by hand before the next one
        // starts.
        sdk.initialized = false;
        sdk.connecting = false;
        sdk.session = null;
        sdk.sessionContext = null;
        sdk.config = null;
        ActivityTracker.observers.clear();
        ActivityTracker.activities.clear();
        ActivityTracker.currentActivity = null;
        // Clears the cached device id so each test derives it again.
        CobrowseSession.deviceId = null;
        AndroidKeyStoreStandIn.install();
        backend = new CobrowseBackend();
        sdk.client = new OkHttpClient.Builder().addInterceptor(backend.interceptor()).build();
        setNetwork(true);
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(SolvonixCobrowseInitProvider.class).create(info);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
    }

    @After
    public void stopHost() {
        // Only a session that exists has an executor, socket and timer to stop.
        CobrowseSession session = sdk.session;
        if (session != null) {
            session.stopExecutor();
            session.stopSocket();
            session.expiryTimer.cancel();
        }
        sdk.destroy();
        backend.close();
    }

    /**
     * Tells the session's network callbacks that a network with internet is there (or not).
     */
    protected void setNetwork(boolean internet) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Without internet the capabilities stay empty, which reads as a network that cannot reach
        // the internet.
        if (internet) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    protected void networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls onAvailable on each registered callback directly, as the system would when a
        // network comes up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
    }

    protected void initialize(boolean autoInitiate, boolean mask) {
        sdk.initialize(new CobrowseConfig.Builder().setLicense("host-licence").setReference("Order 42")
                .setAutoInitiate(autoInitiate).setMaskAllInputFields(mask).build());
        // Runs the tasks initialize posted to the main looper.
        idle();
    }

    public static void idle() {
        // Runs only what is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock going with real time, until the condition holds (10 s at most).
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each round advances the looper clock 10 ms and sleeps 10 ms, so background threads
            // get real time too; the assert fails once 10 s have passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The shown view whose text is the given one, in any window of the app.
     */
    public static View find(String text) {
        // Idling first lets posted UI changes appear before the search.
        idle();
        for (View window : AppWindows.getAppWindows()) {
            View view = find(window, text);
            if (view != null) return view;
        }
        return null;
    }

    private static View find(View view, String text) {
        // A hidden view hides its subtree, so none of it matches.
        if (!view.isShown()) return null;
        // contentEquals compares the text as a CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                View found = find(((ViewGroup) view).getChildAt(c), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(String text) {
        View view = find(text);
        assertTrue("no " + text + " shown", view != null);
        view.performClick();
        idle();
    }

    /** The view showing the code, grouped as 123-456, or null. */
    public static View codeView(String code) {
        // For example, 123456 becomes 123-456; a code shorter than 3 characters throws.
        return find(code.substring(0, 3) + "-" + code.substring(3));
    }

    /** Whether the code dialog shows the code. */
    protected static boolean shown(String code) {
        return code != null && codeView(code) != null;
    }

    /** getCode, then waits until the code dialog shows the code. */
    protected String code() {
        initialize(false, false);
        sdk.getCode();
        await("code shown", () -> shown(backend.lastCode()));
        return backend.lastCode();
    }

    protected static JSONObject json(String... keyValues) throws Exception {
        JSONObject json = new JSONObject();
        // Takes key and value pairs; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) json.put(keyValues[i], keyValues[i + 1]);
        return json;
    }

    /** Code shown, the agent selects it, Accept tapped and the agent confirms. */
    protected String activeSession() throws Exception {
        return activate(code());
    }

    /**
     * The agent selects the shown code, Accept is tapped and the agent confirms. Accept itself,
     * before the agent confirms, must have acknowledged and sent the device info.
     */
    protected String activate(String code) throws Exception {
        backend.sendEvent(code, "session-selected", json("agentID", "agent-1"));
        await("consent asked", () -> find("Accept") != null);
        assertEquals(Constants.SessionState.AUTHORIZING, sdk.session.state);
        click("Accept");
        // After Accept the session is fetched a second time and the acknowledgement and device
        // info are sent, while the session is still not active.
        await("session fetched again and acknowledged", () -> backend.registrations().size() == 2 && !sdk.session.isActive()
                && !backend.messages("domain", "session-acknowledge").isEmpty() && !backend.messages(code, "device-info").isEmpty());
        // Only the session-reconnect event, as the agent's confirmation, makes the session active.
        backend.sendEvent(code, "session-reconnect", null);
        await("session active", () -> sdk.session.isActive());
        return code;
    }
}
