/*
 * Checks PBKDF2Key against the JDK's PBKDF2WithHmacSHA256. It then checks that string and raw-byte
 * passwords give the same hash, that a null salt counts as an empty one, and that the iteration
 * count changes the result.
 */
package com.log.me.once.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import com.log.me.once.utils.PBKDF2Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** The key hash sign-up registers and login, recovery and re-authentication send. */
@RunWith(RobolectricTestRunner.class)
public class KeyHashTest {
    @Test
    public void theKeyHashIsPbkdf2OverTheSaltAndTheTrimmedLowerCasedName() throws Exception {
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
                "pässword".toCharArray(), "salt-ann@mail.test".getBytes(StandardCharsets.UTF_8), 1000, 256)).getEncoded();
        assertEquals(Base64.encodeToString(expected, Base64.NO_WRAP), new PBKDF2Key("salt-", " Ann@Mail.TEST ", 1000).deriveKey("pässword"));

        // Raw key bytes are the password as they are; a missing salt counts as empty.
        assertEquals(new PBKDF2Key("", "a@b.test", 10).deriveKey("key"),
                new PBKDF2Key(null, "a@b.test", 10).deriveKey("key".getBytes(StandardCharsets.UTF_8)));
        assertNotEquals(new PBKDF2Key("s", "a@b.test", 10).deriveKey("key"), new PBKDF2Key("s", "a@b.test", 11).deriveKey("key"));
    }
}
