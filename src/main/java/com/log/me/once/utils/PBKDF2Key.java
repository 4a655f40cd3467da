package com.log.me.once.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBKDF2 (RFC 8018) with HMAC-SHA256, as used for the key hashes the server compares
 * (keyHash, keyHashCache, keyHashCurrent) and for password hashes.
 * <ul>
 * <li>salt: the given salt (its text as UTF-8; a null salt counts as "") followed by the user name,
 * lower-cased and trimmed;</li>
 * <li>iterations: as given (GlobalApplication.DefaultIterations for new hashes);</li>
 * <li>output: 256 bits, encoded as standard Base64 without line breaks (44 characters).</li>
 * </ul>
 * A text password is taken as its UTF-8 bytes, so deriveKey(String) equals the platform's
 * PBKDF2WithHmacSHA256; deriveKey(byte[]) takes raw key bytes (the 32-byte master key) as the
 * password.
 */
public class PBKDF2Key {
    private static final int KEY_BITS = 256;

    private final byte[] salt;
    private final int iterations;

    public PBKDF2Key(String salt, String name, int iterations) {
        String s = (salt != null ? salt : "") + (name != null ? name.toLowerCase(Locale.ROOT).trim() : "");
        this.salt = s.getBytes(StandardCharsets.UTF_8);
        this.iterations = iterations;
    }

    public String deriveKey(String password) throws GeneralSecurityException {
        return deriveKey(password.getBytes(StandardCharsets.UTF_8));
    }

    public String deriveKey(byte[] password) throws GeneralSecurityException {
        if (iterations <= 0)
            throw new GeneralSecurityException("Iteration count must be positive");

        Mac mac = Mac.getInstance("HmacSHA256");
        // HMAC needs a non-empty key spec; an empty password is padded by HMAC to the same value
        // as a single zero byte.
        mac.init(new SecretKeySpec(password.length > 0 ? password : new byte[1], "HmacSHA256"));

        int hLen = mac.getMacLength();
        int blocks = (KEY_BITS / 8 + hLen - 1) / hLen;
        byte[] out = new byte[KEY_BITS / 8];
        for (int block = 1; block <= blocks; block++) {
            mac.update(salt);
            mac.update(new byte[]{(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            byte[] u = mac.doFinal();
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < t.length; j++)
                    t[j] ^= u[j];
            }
            int offset = (block - 1) * hLen;
            System.arraycopy(t, 0, out, offset, Math.min(hLen, out.length - offset));
        }
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
