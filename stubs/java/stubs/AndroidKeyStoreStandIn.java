// Stand-in written for this project's tests and example. It replaces the device's Android key
// store with an in-memory security provider named "AndroidKeyStore" holding real RSA key pairs.
package stubs;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Provider with KeyStore "AndroidKeyStore" and KeyPairGenerator "RSA" sharing one alias to key pair map. */
public final class AndroidKeyStoreStandIn extends Provider {
    private final Map<String, KeyPair> pairs = new ConcurrentHashMap<>();

    /** Creates the provider with an empty key map; see install(). */
    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
        // Services hand out SPI instances directly, so no class is looked up by name.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /** Registers one instance unless a provider named "AndroidKeyStore" is already present. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /** Puts a fresh key pair under this alias, replacing any earlier one. */
    public void replaceKeyPair(String alias) {
        pairs.put(alias, newPair());
    }

    private static KeyPair newPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Minimal X.509-typed certificate that only carries a public key. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        /**
         * Here getEncoded gives the public key's encoding and verify is unsupported, while the
         * Android key store returns a full self-signed X.509 certificate.
         */
        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "KeyCertificate[" + publicKey.getAlgorithm() + "]"; }
        @Override public PublicKey getPublicKey() { return publicKey; }
    }

    /** Key store view of the shared map. */
    private final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new UnsupportedOperationException("Only load(null) is supported");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = pairs.get(alias);
            // This private key is a software key whose encoding can be read, whereas Android key
            // store private keys give null from getEncoded.
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = pairs.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        @Override public void engineDeleteEntry(String alias) { pairs.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(pairs.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return pairs.containsKey(alias); }
        @Override public int engineSize() { return pairs.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return pairs.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * This stub throws for chains, while the Android key store returns the certificate chain
         * of each key entry.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream s, char[] p) { throw new UnsupportedOperationException(); }
    }

    /** Generates a 2048-bit RSA pair under the alias of a KeyPairGeneratorSpec. */
    private final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) throw new InvalidAlgorithmParameterException("Expected a KeyPairGeneratorSpec");
            // Only the alias is taken from the spec: the pair is always 2048-bit RSA here, whereas
            // the Android key store honours the spec's key size, subject and validity dates.
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public void initialize(int keysize, SecureRandom random) { throw new InvalidParameterException("Needs a KeyPairGeneratorSpec"); }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("Not initialized with a KeyPairGeneratorSpec");
            KeyPair pair = newPair();
            pairs.put(alias, pair);
            return pair;
        }
    }
}
