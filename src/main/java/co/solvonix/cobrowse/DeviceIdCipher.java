/*
 * Keeps a device id in app-private shared preferences, encrypted with RSA/ECB/PKCS1Padding under a
 * key pair held in the AndroidKeyStore at one fixed alias. storeDeviceId calls encryptDeviceId,
 * which gets the store through getKeyStore and encrypts with getPublicKey, then commits the Base64
 * text. decryptDeviceId reverses this with getPrivateKey. getKeyStore creates the key pair on
 * first use and recreates it when either half is missing. Failures surface as null or false rather
 * than exceptions to callers of the two public store and decrypt methods.
 */
package co.solvonix.cobrowse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;

/**
 * Stores the device id in shared preferences, encrypted with an RSA key pair from the Android key store.
 */
public final class DeviceIdCipher {
    public static DeviceIdCipher instance;

    /**
     * Returns null both when nothing is stored and when any step fails, such as bad Base64 or a
     * key that cannot decrypt the data, so callers cannot tell an absent id from an unreadable
     * one.
     */
    public final synchronized String decryptDeviceId(Application context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("co.solvonix.cobrowse", Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("_cobrowse_device_id", null);

        if (deviceId == null) return null;

        try {
            byte[] encryptedData = Base64.decode(deviceId.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // If getKeyStore has just generated a new pair, the old ciphertext was made with a
            // different public key, so doFinal throws and this method returns null.
            KeyStore keyStore = getKeyStore(context);
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(keyStore));

            byte[] decryptedData = cipher.doFinal(encryptedData);
            return  new String(decryptedData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the result of commit(), which writes synchronously. A null deviceId or any exception
     * rethrown by encryptDeviceId is caught here and yields false.
     */
    public final synchronized boolean storeDeviceId(Application context, String deviceId) {
        // Must match the key read in decryptDeviceId, or stored ids are never found.
        String deviceIdKey = "_cobrowse_device_id";

        try {
            String encryptedDeviceIdString = encryptDeviceId(context, deviceId);

            SharedPreferences sharedPreferences = context.getSharedPreferences("co.solvonix.cobrowse", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(deviceIdKey, encryptedDeviceIdString);
            return editor.commit();
        } catch (Exception e) {
            return false;
        }
    }

    private static final String SUBJECT = "CN=cobrowse";
    /**
     * The same alias is used for generation, lookup and deletion, so changing it orphans any
     * existing pair and makes stored ids unreadable.
     */
    private static final String KEY_ALIAS = "co.solvonix.cobrowse";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALGORITHM = "RSA";

    @SneakyThrows
    public final String encryptDeviceId(Application context, String deviceId) {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        KeyStore keyStore = getKeyStore(context);
        cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(keyStore));

        byte[] encryptedData = cipher.doFinal(deviceId.getBytes(StandardCharsets.UTF_8));
        // Base64.DEFAULT output is ASCII with line breaks. Decoding with the same flag in
        // decryptDeviceId accepts them.
        return new String(Base64.encode(encryptedData, Base64.DEFAULT));
    }

    /**
     * load(null) is required before an AndroidKeyStore instance can be queried. It throws the
     * listed checked exceptions rather than hiding them.
     */
    public final synchronized KeyStore getKeyStore(Application context)  throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);

        boolean entryExists = keyStore.containsAlias(KEY_ALIAS);

        // A key pair missing either half is replaced
        if (entryExists) {
            PrivateKey privateKey = getPrivateKey(keyStore);
            PublicKey publicKey = getPublicKey(keyStore);
            if (privateKey == null || publicKey == null) {
                keyStore.deleteEntry(KEY_ALIAS);
                entryExists = false;
            }
        }

        if (!entryExists) {
            generateKeyPair(context);
        }

        return keyStore;
    }

    @SneakyThrows
    public final synchronized void generateKeyPair(Application context) {
        // The generated self-signed certificate is valid from now until 1000 years ahead.
        // KeyPairGeneratorSpec needs both dates, plus a subject and a serial number.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1000);

        KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEY_ALIAS)
                .setSubject(new X500Principal(SUBJECT))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM, KEYSTORE_PROVIDER);
        kpg.initialize(keyPairGeneratorSpec);
        // The returned pair is discarded. The provider stores it in the key store under KEY_ALIAS,
        // where the getters find it.
        kpg.generateKeyPair();
    }

    /**
     * The public half is read from the certificate stored with the pair. The method returns null
     * when no certificate exists under the alias.
     */
    public final synchronized PublicKey getPublicKey(KeyStore keyStore) throws KeyStoreException {
        PublicKey publicKey = null;
        Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
        if (certificate != null) {
            publicKey = certificate.getPublicKey();
        }
        return publicKey;
    }

    /**
     * Asks for the entry with no password and returns null if it is absent or is not a private
     * key.
     */
    public final synchronized PrivateKey getPrivateKey(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        PrivateKey privateKey = null;
        Key key = keyStore.getKey(KEY_ALIAS, null);
        if (key instanceof PrivateKey) {
            privateKey = (PrivateKey) key;
        }
        return privateKey;
    }
}
