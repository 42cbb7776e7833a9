/*
 * Checks that the device id sent at registration is stored only in encrypted form and is read back
 * from preferences once the cached id is cleared. After the key store's key pair changes, it
 * checks that a new id replaces it and is stored anew.
 */
package co.solvonix.cobrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.Security;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStandIn;

/**
 * One device id, stored encrypted with the key store's RSA key and read back.
 */
public class DeviceIdTest extends SdkTest {

    /**
     * The stored form as it sits in preferences, or null.
     */
    private static String stored() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("co.solvonix.cobrowse", Context.MODE_PRIVATE);
        return prefs.getString("_cobrowse_device_id", null);
    }

    @Test
    public void deviceIdIsStoredEncryptedAndReadBackUntilTheKeyChanges() throws Exception {
        initialize(true, false);
        networkAvailable();
        await("registered", () -> !backend.registrations().isEmpty());
        String id = backend.registrations().get(0).getString("deviceId");
        String encrypted = stored();
        assertFalse(encrypted.contains(id));

        // Clearing the cache makes getDeviceId read the stored value.
        CobrowseSession.deviceId = null;
        assertEquals(id, CobrowseSession.getDeviceId(RuntimeEnvironment.getApplication()));

        ((AndroidKeyStoreStandIn) Security.getProvider("AndroidKeyStore")).replaceKeyPair("co.solvonix.cobrowse");
        CobrowseSession.deviceId = null;
        String fresh = CobrowseSession.getDeviceId(RuntimeEnvironment.getApplication());
        assertNotEquals(id, fresh);
        assertNotEquals(encrypted, stored());
        CobrowseSession.deviceId = null;
        assertEquals(fresh, CobrowseSession.getDeviceId(RuntimeEnvironment.getApplication()));
    }
}
