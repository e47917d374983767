/*
 * Stand-in for the device's Android keystore, which Robolectric lacks ("AndroidKeyStore not
 * found"). A JCA provider of that name, installed by the tests and the host, with the KeyStore
 * members that AgentStore calls and an EC KeyPairGenerator that takes a KeyGenParameterSpec. Each
 * key is made on the spec's ECGenParameterSpec and kept, with a self-signed certificate, under its
 * alias for the life of the process.
 */
package com.fenleria.agent;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
    static final Map<String, KeyStore.PrivateKeyEntry> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }
    static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn()); }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { KeyStore.PrivateKeyEntry entry = KEYS.get(alias); return entry == null ? null : entry.getPrivateKey(); }
        @Override public Certificate engineGetCertificate(String alias) { KeyStore.PrivateKeyEntry entry = KEYS.get(alias); return entry == null ? null : entry.getCertificate(); }
        /**
         * The Android keystore returns the stored certificate chain here; this stub throws.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }
        /**
         * Only the spec's alias and curve are used afterwards; the purposes, digests and validity
         * dates in the spec are not enforced, unlike in the Android keystore.
         */
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override public KeyPair generateKeyPair() {
            try {
                // The private key is an ordinary software key whose encoded bytes can be read,
                // while a private key from the Android keystore gives null from getEncoded.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC"); generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair(); String name = "CN=" + spec.getKeystoreAlias();
                KEYS.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { ManagementServerStandIn.issue(name, pair.getPrivate(), name, pair.getPublic(), false, null) }));
                return pair;
            } catch (Exception error) { throw new IllegalStateException(error); }
        }
    }
}
