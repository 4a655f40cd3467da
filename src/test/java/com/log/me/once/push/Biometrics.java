/*
 * Gives the tests the Android keystore and fingerprint prompt. A JCA provider named
 * AndroidKeyStore is installed, and its KeyStore and AES KeyGenerator share one static
 * alias-to-key map, so a key the app generates under a KeyGenParameterSpec alias can later be
 * loaded by that alias. Prompt shadows BiometricPrompt.authenticate so that it only records the
 * crypto object, executor and callback. touch() later completes that pending request through the
 * recorded executor. installKeystore must run before the app asks for the keystore, and touch()
 * only answers after authenticate has been called.
 */
package com.log.me.once.push;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * The phone's biometric hardware and Android keystore, which Robolectric lacks: a keystore that
 * keeps generated AES keys by alias, and a fingerprint prompt that hands the app's cipher back
 * when the user touches the sensor (Robolectric's own prompt drops it).
 */
final class Biometrics {
    /**
     * This single map backs both Store and Generator. Being static, it keeps keys across tests in
     * the same process until an alias is deleted.
     */
    private static final Map<String, SecretKey> keys = new HashMap<>();

    static void installKeystore() {
        // The null check keeps repeated calls from adding a second provider. Insertion at position
        // 1 puts it ahead of every other provider, so the AndroidKeyStore and AES lookups resolve
        // here first.
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.insertProviderAt(new Provider("AndroidKeyStore", "1", "test keystore") {
                {
                    // The provider maps service names to SPI class names that the JCA instantiates
                    // by reflection, so Store and Generator are public with no-argument
                    // constructors.
                    put("KeyStore.AndroidKeyStore", Store.class.getName());
                    put("KeyGenerator.AES", Generator.class.getName());
                }
            }, 1);
    }

    /**
     * Only secret-key entries are kept: certificate lookups return null, and load and store do
     * nothing, so the map is unaffected by keystore reloads.
     */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * The password and chain are ignored, and a key that is not a SecretKey fails the cast
         * with ClassCastException.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) { }
        /**
         * Only this init form records the alias, and its spec must be a KeyGenParameterSpec or the
         * cast fails. The other init forms leave the alias unchanged.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { alias = ((KeyGenParameterSpec) params).getKeystoreAlias(); }
        @Override protected void engineInit(int keysize, SecureRandom random) { }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // SunJCE is named explicitly because this provider sits at position 1, so a plain
                // getInstance("AES") would return this Generator again and recurse. The real
                // 256-bit key is then filed under the alias given at init.
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(256);
                SecretKey key = aes.generateKey();
                keys.put(alias, key);
                return key;
            } catch (Exception e) {
                // The exception is wrapped as unchecked because engineGenerateKey declares no
                // checked exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The system's fingerprint prompt: it waits for touch() and then hands the app its crypto object back. */
    @Implements(BiometricPrompt.class)
    public static class Prompt {
        /**
         * These fields are static so that touch() can reach the request recorded by whichever
         * prompt instance called authenticate; a later authenticate replaces it.
         */
        private static BiometricPrompt.CryptoObject crypto;
        private static Executor executor;
        private static BiometricPrompt.AuthenticationCallback callback;

        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                BiometricPrompt.AuthenticationCallback callback) {
            // Nothing is invoked here, so the request stays pending until touch(). The
            // cancellation signal is not kept.
            Prompt.crypto = crypto;
            Prompt.executor = executor;
            Prompt.callback = callback;
        }

        /** The enrolled finger on the sensor; false when no prompt is up. */
        static boolean touch() {
            if (callback == null)
                return false;
            // The callback is copied and the field cleared before dispatch, so one request is
            // answered once and a second touch() returns false.
            BiometricPrompt.AuthenticationCallback answer = callback;
            // AuthenticationResult is built by reflection around the recorded crypto object, which
            // is how the app gets its cipher back.
            BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                    ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto), ClassParameter.from(int.class, 2));
            callback = null;
            // The success callback runs on the app's own executor, so a test whose executor posts
            // to the main thread must idle the main looper afterwards.
            executor.execute(() -> answer.onAuthenticationSucceeded(result));
            return true;
        }
    }
}
