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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J1 start-up, J2 configure and initialize, and the rules they rest on.
 */
public class StartupTest extends SdkTest {

    @Test
    public void providerStoresApplicationAndTracksActivities() {
        assertSame(RuntimeEnvironment.getApplication(), SolvonixCobrowseInitProvider.getApplicationInstance());
        assertSame(activity.get(), ActivityTracker.getCurrentActivity());

        ActivityController<FragmentActivity> second = Robolectric.buildActivity(FragmentActivity.class).setup();
        assertSame(second.get(), ActivityTracker.getCurrentActivity());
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
        assertThrows(IllegalStateException.class,
                () -> Robolectric.buildContentProvider(SolvonixCobrowseInitProvider.class).create(info));
    }

    @Test
    public void initializeStoresConfigAndCreatesSessionOnMainThread() {
        CobrowseConfig config = new CobrowseConfig.Builder().setLicense("host-licence")
                .setReference("  <b>Order</b> 42 ").setAutoInitiate(false).build();
        sdk.initialize(config);
        assertFalse(sdk.initialized);
        assertThrows(RuntimeException.class, sdk::getCode);

        idle();
        assertTrue(sdk.initialized);
        assertSame(config, sdk.config);
        assertEquals("Order 42", sdk.config.getReference());
        assertNotNull(sdk.session);
        assertEquals(Constants.SessionState.PENDING, sdk.session.state);
        assertEquals("1.0.0", SolvonixCobrowse.getVersion());
    }

    @Test
    public void emptyLicenceIsRefusedAndNothingStored() {
        assertThrows(IllegalArgumentException.class,
                () -> sdk.initialize(new CobrowseConfig.Builder().setLicense("").build()));
        idle();
        assertNull(sdk.config);
        assertFalse(sdk.initialized);
    }

    @Test
    public void referenceIsTrimmedStrippedAndCut() {
        assertEquals("Order 42", CobrowseConfig.sanitize(" <i>Order</i> <br/>42 "));
        assertEquals("a < b", CobrowseConfig.sanitize("a < b"));
        assertNull(CobrowseConfig.sanitize(null));
        assertEquals(200, CobrowseConfig.sanitize("x".repeat(250)).length());
    }
}
