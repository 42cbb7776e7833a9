/*
 * Checks that an active session streams its screen to the agent as replay-event messages. Each
 * eventData is base64 around a CBOR byte string holding one frame: a JPEG, or H.264 output once an
 * AVC encoder is registered. The helpers build a known screen, decode the newest frame, and sample
 * its colour at a view's centre to check scaling and masking.
 */
package co.solvonix.cobrowse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.upokecenter.cbor.CBORObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The screen of an active session streamed to the agent, read back at the backend stand-in.
 */
public class StreamingTest extends SdkTest {
    /**
     * Set by showScreen; the masking checks sample it, and its parent reaches the red box.
     */
    private EditText field;

    /** A red box at the bottom left and a white input field at the bottom right. */
    private void showScreen() {
        FrameLayout root = new FrameLayout(activity.get());
        View box = new View(activity.get());
        box.setBackgroundColor(Color.RED);
        // Both views are 100 by 100 pixels, placed at the bottom corners.
        root.addView(box, new FrameLayout.LayoutParams(100, 100, Gravity.BOTTOM | Gravity.START));
        field = new EditText(activity.get());
        field.setBackgroundColor(Color.WHITE);
        root.addView(field, new FrameLayout.LayoutParams(100, 100, Gravity.BOTTOM | Gravity.END));
        activity.get().setContentView(root);
    }

    /** The bytes of a replay event: base64, then CBOR. */
    private static byte[] payload(JSONObject message) throws Exception {
        // Base64 with default flags is decoded first, then CBOR, whose byte string is the frame.
        String data = message.getJSONObject("data").getString("eventData");
        return CBORObject.DecodeFromBytes(Base64.decode(data, Base64.DEFAULT)).GetByteString();
    }

    private Bitmap lastFrame(String code) throws Exception {
        List<JSONObject> frames = backend.messages(code, "replay-event");
        // The last message holds the newest frame.
        byte[] jpeg = payload(frames.get(frames.size() - 1));
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The frame's colour at the centre of the view, the frame being the screen scaled down. */
    private static int colorAt(Bitmap frame, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The frame's width over the screen's gives the scale for both axes. At xhdpi the scale is
        // 0.5, so a view at x 0 and 100 wide is sampled at frame x 50 × 0.5 = 25.
        float scale = frame.getWidth() / (float) view.getResources().getDisplayMetrics().widthPixels;
        return frame.getPixel((int) ((at[0] + view.getWidth() / 2) * scale), (int) ((at[1] + view.getHeight() / 2) * scale));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void activeSessionStreamsJpegFramesToTheAgent() throws Exception {
        showScreen();
        String code = code();
        // A second of main looper time for a session that is not yet active produces no frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(backend.messages(code, "replay-event").isEmpty());

        activate(code);
        // Every frame carries the session code, the user id, connectTime, a msgcnt one higher than
        // the frame before, and a UTC timestamp ending in Z.
        await("frames", () -> backend.messages(code, "replay-event").size() >= 2);
        JSONObject data = backend.messages(code, "replay-event").get(0).getJSONObject("data");
        assertEquals(code, data.getString("sessionID"));
        assertEquals(sdk.session.sessionManager.getUserId(), data.getLong("user"));
        assertEquals(sdk.session.connectTime, data.getLong("connectTime"));
        assertEquals(data.getInt("msgcnt") + 1, backend.messages(code, "replay-event").get(1).getJSONObject("data").getInt("msgcnt"));
        assertTrue(data.getString("msgtime").matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));

        Bitmap frame = lastFrame(code);
        android.util.DisplayMetrics metrics = activity.get().getResources().getDisplayMetrics();
        assertEquals(2f, metrics.density, 0f);
        assertEquals(metrics.widthPixels / 2, frame.getWidth());
        assertEquals(metrics.heightPixels / 2, frame.getHeight());
        View box = ((FrameLayout) field.getParent()).getChildAt(0);
        // The box samples strongly red, and the field, unmasked here, samples white.
        assertTrue(Color.red(colorAt(frame, box)) > 200 && Color.green(colorAt(frame, box)) < 60);
        assertTrue(Color.green(colorAt(frame, field)) > 200);
    }

    @Test
    public void inputFieldsAreCoveredWhenMasked() throws Exception {
        showScreen();
        // With initialize's second flag set, the field's centre samples with low green, so it no
        // longer shows white.
        initialize(false, true);
        sdk.getCode();
        await("code shown", () -> shown(backend.lastCode()));
        String code = activate(backend.lastCode());
        await("frames", () -> !backend.messages(code, "replay-event").isEmpty());
        assertTrue(Color.green(colorAt(lastFrame(code), field)) < 60);
    }

    @Test
    public void avcEncoderStreamsH264AndStartsAfreshOnClose() throws Exception {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, H264Encoder.MIME_TYPE);
        // Registers an AVC encoder taking YUV420 semi-planar input. Its codec consumes all input
        // and writes only the marker, so a payload equal to the marker proves the frame went
        // through it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        byte[] marker = "h264".getBytes(StandardCharsets.US_ASCII);
        ShadowMediaCodec.addEncoder("avc.encoder", new ShadowMediaCodec.CodecConfig(1 << 20, 64, (in, out) -> {
            in.position(in.limit());
            out.put(marker);
        }));
        try {
            String code = activeSession();
            await("encoded frames", () -> !backend.messages(code, "replay-event").isEmpty());
            assertArrayEquals(marker, payload(backend.messages(code, "replay-event").get(0)));
            // The first protocol channel is the H.264 encoder, whose codec wrapper is kept for
            // comparison.
            H264Encoder encoder = (H264Encoder) sdk.sessionContext.protocol.channels.valueAt(0);
            CodecWrapper first = encoder.codec;

            // A fresh check-availability-guest makes the encoder take a new wrapper around a
            // different MediaCodec.
            backend.sendEvent(code, "check-availability-guest", null);
            await("new stream", () -> encoder.codec != null && encoder.codec != first);
            assertNotSame(first.codec, encoder.codec.codec);
        } finally {
            // Resets the codec shadows so later tests see no registered encoder.
            ShadowMediaCodecList.reset();
            ShadowMediaCodec.clearCodecs();
        }
    }
}
