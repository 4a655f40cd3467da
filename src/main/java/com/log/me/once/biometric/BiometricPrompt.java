/*
 * Wraps the AndroidX biometric prompt so that a successful fingerprint unlocks an AES key in the
 * Android Keystore, which then wraps or unwraps an app-supplied key. Pairing sets the cipher to
 * encrypt, and the pairing callback encrypts the supplied key and puts the 16-byte IV in front.
 * Later, setProtectedKey splits that blob, authenticate sets the cipher to decrypt with the stored
 * IV, and the authentication callback recovers the key. The prompt and its callback share the IV
 * and the activity context, so setProtectedKey must run before authenticate for decryption to
 * happen.
 */
package com.log.me.once.biometric;

import android.content.Context;
import android.content.Intent;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.log.me.once.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.ArrayUtils;

public class BiometricPrompt extends androidx.biometric.BiometricPrompt
{
    private static final String TAG = BiometricPrompt.class.getSimpleName();
    /**
     * Keystore alias of the single wrapping key. When pairing regenerates the key under this
     * alias, blobs made with the old key can no longer be decrypted.
     */
    private static final String KEY_NAME = "lmo_key";

    private FragmentActivity activity;
    private AuthenticationCallback callback;
    /**
     * IV from the latest pair() or setProtectedKey() call. authenticate uses its presence to
     * choose decryption over encryption.
     */
    private byte[] protectedInitializationVector;


    @SuppressWarnings("Convert2Lambda")
    public static abstract class KeyPairingCallback extends AuthenticationCallback
    {
        protected byte[] key;

        public KeyPairingCallback(String key) { this.key = Base64.decode(key, Base64.DEFAULT); }

        public KeyPairingCallback(final byte[] key) { this.key = key; }

        public void onPairingSucceeded(byte[] encryptedKey) { Log.i(TAG, "PairingSucceeded"); }

        @Override
        public void onAuthenticationSucceeded(AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            try {
                // The cipher comes from the prompt already unlocked by the fingerprint and set to
                // encrypt, so doFinal wraps the key. With PKCS7 a 32-byte key becomes 48 bytes,
                // and adding the 16-byte IV gives a 64-byte blob.
                byte[] encryptedKey = result.getCryptoObject().getCipher().doFinal(key);
                // pair() stored iv on this callback. Putting it first gives the layout that
                // setProtectedKey expects.
                encryptedKey = ArrayUtils.addAll(iv, encryptedKey);
                onPairingSucceeded(encryptedKey);
            } catch (Exception ex) {
                Log.e(TAG, "Encryption failed: " + ex.getMessage());
                onKeyError(ex.getMessage());
            }
        }

        /**
         * BiometricPairing calls this when no strong biometric is enrolled. The default does
         * nothing, so subclasses must launch the intent themselves.
         */
        public void onEnrollIntent(Intent enrollIntent)
        {

        }

    }

    @SuppressWarnings("Convert2Lambda")
    public static abstract class KeyAuthenticationCallback extends AuthenticationCallback
    {

        public void onKeySucceeded(final byte[] key) { Log.i(TAG, "KeySucceeded"); }

        private byte[] protectedKey;
        private byte[] unprotectedKey;

        protected void setProtectedKey(final byte[] key) { protectedKey = key; }

        protected void setUnprotectedKey(final byte[] key) { unprotectedKey = key; }

        @Override
        public void onAuthenticationSucceeded(AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // An unprotected key skips decryption entirely. The cipher was then set to encrypt and
            // only proves that the user authenticated.
            if(unprotectedKey != null) {
                onKeySucceeded(unprotectedKey);
            } else {
                try {
                    // Decrypts with the IV that setProtectedKey gave the prompt. Any exception
                    // from doFinal goes to onKeyError instead of onKeySucceeded.
                    byte[] key = result.getCryptoObject().getCipher().doFinal(protectedKey);
                    onKeySucceeded(key);
                } catch (Exception ex) {
                    Log.e(TAG, "Decryption failed: " + ex.getMessage());
                    onKeyError(ex.getMessage());
                }
            }
        }
    }

    public static abstract class AuthenticationCallback extends androidx.biometric.BiometricPrompt.AuthenticationCallback
    {

        /**
         * Set by the BiometricPrompt constructor and by PairingDialog. The dialogs this callback
         * shows need it.
         */
        Context context;
        byte[] iv;

        protected void setIV(final byte[] iv) { this.iv = iv; }

        protected void setContext(Context context) { this.context = context; }

        public void onKeyInvalidated()
        {
            Log.e(TAG, "KeyInvalidated error");
            new InvalidatedDialog(context).show();
        }

        public void onKeyError(String error)
        {
            Log.e(TAG, "KeyError: " + error);
            new ErrorDialog(context, error).show();
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);

            Log.e(TAG, "AuthenticationError: code: " + errorCode + " - error: " + errString);

            // Hardware, lockout, credential and update errors show an ErrorDialog with the system
            // message. ERROR_NO_BIOMETRICS shows the invalidated-key dialog. All other codes, such
            // as the user cancelling, are only logged.
            switch(errorCode)
            {
                case ERROR_HW_UNAVAILABLE:
                case ERROR_NO_SPACE:
                case ERROR_LOCKOUT:
                case ERROR_VENDOR:
                case ERROR_LOCKOUT_PERMANENT:
                case ERROR_HW_NOT_PRESENT:
                case ERROR_NO_DEVICE_CREDENTIAL:
                case ERROR_SECURITY_UPDATE_REQUIRED:
                    new ErrorDialog(context, errString.toString()).show();
                    break;

                case ERROR_NO_BIOMETRICS:
                    new InvalidatedDialog(context).show();
                    break;

                default:
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            Log.e(TAG, "AuthenticationFailed");
        }
    }

    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        super(activity, executor, callback);
        this.activity = activity;
        this.callback = callback;
        // The callback needs the activity to show its error dialogs, so the context is set before
        // any prompt can run.
        this.callback.setContext(activity);
    }

    public void pair(androidx.biometric.BiometricPrompt.PromptInfo promptInfo)
    {
        Cipher cipher;
        try {
            cipher = getCipher();
            try {
                // If the key was invalidated, for example by enrolling a new fingerprint, pairing
                // quietly makes a fresh key under the same alias instead of failing.
                cipher.init(Cipher.ENCRYPT_MODE, getOrGenerateSecretKey());
            } catch (KeyPermanentlyInvalidatedException ex) {
                cipher.init(Cipher.ENCRYPT_MODE, generateSecretKey());
            }
            // Reading the IV before the prompt works because Cipher.init in ENCRYPT_MODE picks a
            // random IV. The callback needs this IV to build the blob.
            protectedInitializationVector = cipher.getIV();
            callback.setIV(protectedInitializationVector);
        } catch (Exception ex) {
            callback.onKeyError(ex.getMessage());
            return;
        }
        super.authenticate(promptInfo, new androidx.biometric.BiometricPrompt.CryptoObject(cipher));
    }

    public void pair() { pair(getDefaultPromptInfo()); }

    @Override
    public void authenticate(androidx.biometric.BiometricPrompt.PromptInfo promptInfo)
    {
        final Cipher cipher;
        try {
            cipher = getCipher();
            try {
                // With an IV from setProtectedKey, the cipher decrypts the stored blob. Without
                // one, it is set to encrypt, which serves the unprotected-key path.
                if(protectedInitializationVector != null) {
                    final AlgorithmParameterSpec spec = new IvParameterSpec(protectedInitializationVector);
                    cipher.init(Cipher.DECRYPT_MODE, getOrGenerateSecretKey(), spec);
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, getOrGenerateSecretKey());
                }
            } catch (KeyPermanentlyInvalidatedException e) {
                // Unlike pair, authenticate does not regenerate an invalidated key, since the
                // stored blob could not be decrypted with a new one. The callback shows the
                // invalidated dialog instead.
                callback.onKeyInvalidated();
                return;
            }
        } catch (Exception e) {
            callback.onKeyError(e.getMessage());
            return;
        }
        super.authenticate(promptInfo, new androidx.biometric.BiometricPrompt.CryptoObject(cipher));
    }

    public void authenticate() { authenticate(getDefaultPromptInfo()); }

    /**
     * Set protected key. Used for decryption.
     * @param key IV (first 16 bytes) followed by the encrypted key, as Base64 encoded string.
     */
    public void setProtectedKey(final String key)
    {
        // Must be called before authenticate. The callback must be a KeyAuthenticationCallback, or
        // the cast below throws ClassCastException.
        byte[] protectedKey = Base64.decode(key, Base64.DEFAULT);
        // The first 16 bytes are the AES-block-sized IV written by the pairing callback. A 64-byte
        // blob yields a 16-byte IV and 48 bytes of ciphertext.
        protectedInitializationVector = Arrays.copyOfRange(protectedKey, 0, 16);
        protectedKey = Arrays.copyOfRange(protectedKey, 16, protectedKey.length);
        ((KeyAuthenticationCallback)callback).setProtectedKey(protectedKey);
    }

    /**
     * Set unprotected key.
     * @param key Plain key as Base64 encoded string.
     */
    @Deprecated
    public void setUnprotectedKey(final String key)
    {
        // The decoded key goes to the callback as is and bypasses the keystore cipher. The same
        // cast rule as in setProtectedKey applies.
        final byte[] unprotectedKey = Base64.decode(key, Base64.DEFAULT);
        ((KeyAuthenticationCallback)callback).setUnprotectedKey(unprotectedKey);
    }

    /**
     * The library requires a negative button when device credentials are not allowed, so one is
     * always set, labelled with the shared cancel string.
     */
    private androidx.biometric.BiometricPrompt.PromptInfo getDefaultPromptInfo() {
        return new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                .setDescription(activity.getResources().getString(R.string.biometrics_prompt_description))
                .setTitle(activity.getResources().getString(R.string.biometrics_prompt_title))
                .setNegativeButtonText(activity.getResources().getString(R.string.cancel))
                .build();
    }

    private SecretKey generateSecretKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {

        // The key needs user authentication for every use and is invalidated when new biometrics
        // are enrolled. That invalidation is what raises KeyPermanentlyInvalidatedException in
        // pair and authenticate.
        final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .build();

        final KeyGenerator keyGenerator;
        keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }

    private SecretKey getOrGenerateSecretKey() throws UnrecoverableKeyException, CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException {
        SecretKey secretKey = getSecretKey();

        if (secretKey != null) {
            return secretKey;
        } else {
            return generateSecretKey();
        }
    }

    private SecretKey getSecretKey() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException {
        final KeyStore keyStore;
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, with a null parameter, before any lookup. getKey
        // returns null while the alias does not exist yet, which makes getOrGenerateSecretKey
        // create the key.
        keyStore.load(null);
        return ((SecretKey)keyStore.getKey(KEY_NAME, null));
    }

    private Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        // The AES/CBC/PKCS7Padding transformation must match the block mode and padding the key
        // was generated with, or init fails.
        return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    }
}
