package co.solvonix.cobrowse.example;

import static co.solvonix.cobrowse.SdkTest.await;
import static co.solvonix.cobrowse.SdkTest.click;
import static co.solvonix.cobrowse.SdkTest.codeView;
import static co.solvonix.cobrowse.SdkTest.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import co.solvonix.cobrowse.CobrowseConfig;
import co.solvonix.cobrowse.SolvonixCobrowse;
import co.solvonix.cobrowse.SolvonixCobrowseInitProvider;

import com.upokecenter.cbor.CBORObject;

import java.util.Base64;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.AndroidKeyStoreStandIn;
import stubs.CobrowseBackend;

/**
 * The example host app: embeds the SDK as an Android app would (its provider, an activity, a
 * network), points it at the local backend stand-in and walks one session as the user and the
 * agent would. Robolectric is the Android host; run with mvn -q test -Pexample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        // With no stream set, Robolectric does not echo Android log output, so the console shows
        // just the numbered steps.
        ShadowLog.stream = null;
        AndroidKeyStoreStandIn.install();
        CobrowseBackend backend = new CobrowseBackend();
        SolvonixCobrowse sdk = SolvonixCobrowse.getInstance();
        // The SDK makes its own client only when none is set: this one reaches the stand-in.
        sdk.client = new OkHttpClient.Builder().addInterceptor(backend.interceptor()).build();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities holding only NET_CAPABILITY_INTERNET are set for the active network, so the
        // SDK sees a network with internet.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        ProviderInfo info = new ProviderInfo();
        info.authority = "com.example.host.solvonixcobrowseinitprovider";
        // Creates the init provider with an authority, as Android does when the app starts.
        Robolectric.buildContentProvider(SolvonixCobrowseInitProvider.class).create(info);
        Robolectric.buildActivity(FragmentActivity.class).setup();

        // autoInitiate is false; the run asks for a code itself with the getCode call below.
        sdk.initialize(new CobrowseConfig.Builder().setLicense("example-licence")
                .setReference("Example order 7").setAutoInitiate(false).build());
        await("SDK initialized", () -> sdk.initialized);
        sdk.getCode();
        await("code shown", () -> backend.lastCode() != null && codeView(backend.lastCode()) != null);
        String code = backend.lastCode();
        System.out.println("1. code shown to the user: " + ((TextView) codeView(code)).getText());

        backend.sendEvent(code, "session-selected", new JSONObject().put("agentID", "agent-1"));
        System.out.println("2. the agent selects session " + code);
        await("consent dialog", () -> find("Accept") != null);
        System.out.println("3. consent dialog shown, state " + sdk.session.state + "; the user taps Accept");
        click("Accept");

        // After Accept the session is fetched a second time but is not yet active; only the
        // session-reconnect event sent next makes it active.
        await("session fetched again", () -> backend.registrations().size() == 2 && !sdk.session.isActive());
        backend.sendEvent(code, "session-reconnect", null);
        await("session active", () -> sdk.session.isActive());
        System.out.println("4. the agent confirms, state " + sdk.session.state);

        await("share banner", () -> find("Sharing this screen") != null);
        System.out.println("5. banner shown: Sharing this screen");

        await("frames at the backend", () -> !backend.messages(code, "replay-event").isEmpty());
        List<JSONObject> frames = backend.messages(code, "replay-event");
        // eventData is Base64 of a CBOR byte string that holds the JPEG bytes, so it is unpacked
        // in that order.
        String eventData = frames.get(0).getJSONObject("data").getString("eventData");
        byte[] jpeg = CBORObject.DecodeFromBytes(Base64.getDecoder().decode(eventData)).GetByteString();
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // BitmapFactory returns null when the bytes are no decodable image.
        assertNotNull("first frame is no image", frame);
        System.out.println("6. frames received by the agent: " + frames.size() + ", first JPEG "
                + frame.getWidth() + "x" + frame.getHeight() + " (" + jpeg.length + " bytes)");

        click("Stop");
        System.out.println("7. the user taps Stop: the end dialog asks to end the session");
        click("End Now");
        await("session-stop at the backend", () -> backend.messages(code, "session-stop").size() == 1);
        assertTrue("session context kept", sdk.sessionContext == null && find("Sharing this screen") == null);
        System.out.println("8. End Now tapped: session-stop received, banner gone, state " + sdk.session.state);

        backend.close();
        sdk.session.stopSocket();
    }
}
