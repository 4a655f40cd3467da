/*
 * Derives AES keys and encrypts and decrypts strings and bytes with them. Key text is reduced to
 * bytes char by char and hashed with SHA-256. The user key comes from the user's key field,
 * optionally unlocked with Config.password, and a site key is unlocked with the user key or with a
 * shared key from the user's share object. Ciphertexts are Base64 text holding a flag byte, an
 * optional CRC32 of the plaintext, a 16-byte IV, 16 skipped bytes and the AES-CBC data, and
 * encrypt writes the layout decrypt reads.
 */
package log.me.once.extension;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Common helpers used in utils
 */
public class Tools {
    /**
     * Gets key for encryption
     */
    public static String key (User user) throws Exception {
        if (user.getKey() == null || user.getKey().length() <= 0) throw new Exception("AES-256 key is not available");
        // Parts are separated by single spaces; with only one part, the first and last part are
        // the same string.
        String [] key = user.getKey().split(" ");
        return !user.hasDirectory() && Config.password != null ? // user does not have directory, decrypt the first key part with the password
                decrypt(key [0], Config.password) : binaryToString(Base64.decode(key [key.length - 1], Base64.DEFAULT)); // otherwise the last key part is the Base64 encoded key
    }

    /**
     * Gets key for site
     */
    public static String key (Site site) throws Exception {
        // Both checks run before any branch, so every path needs a logged-in user with a non-empty
        // key, even the one that decrypts with the password.
        if (Config.user == null) throw new Exception("User is not logged");
        if (Config.user.getKey() == null || Config.user.getKey().length() <= 0) throw new Exception("AES-256 key is not available");
        JSONObject share = Config.user.getShare();
        // The share object maps user ids, as decimal strings, to encrypted keys; when the current
        // user's own entry exists it is decrypted with key(Config.user) and used in place of that
        // key.
        return site != null && site.getKey() != null ? // site has its own key, encrypted with the user's key
                decrypt (site.getKey(), share != null && share.has(Integer.toString(Config.user.getId())) ? decrypt (share.getString(Integer.toString(Config.user.getId())), key(Config.user)) : key(Config.user)) :
                (
                        (
                                site != null && site.hasUser() && site.getKey() == null && site.getUser() != Config.user.getId() && share != null && share.has(Integer.toString(site.getUser()))
                        ) ? // site shared by another user, decrypt that user's shared key with the password
                                decrypt (share.getString(Integer.toString(site.getUser())), Config.password) : ( // otherwise use the user's shared key if present
                                share != null && share.has(Integer.toString(Config.user.getId())) ? decrypt (share.getString(Integer.toString(Config.user.getId())), key(Config.user)) :
                                key(Config.user) // fall back to the user's own key
                        )
                );
    }

    /**
     * Decrypts string having key
     */
    public static String decrypt(String _input, String _key) throws Exception {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The key text is not Base64 decoded; its chars are truncated to bytes and hashed, so
            // any string gives a 32-byte AES-256 key.
            byte[] hash = digest.digest(Tools.stringToBinary(_key));
            byte[] buffer = Base64.decode(_input, Base64.DEFAULT);
            int i, j = 0;
            byte[] crc = null;
            // A nonzero first byte means a CRC follows: CRC at bytes 1 to 4, IV at 5 to 20, data
            // from 37, so at least 38 bytes are needed; a zero byte gives IV at 1 to 16 and data
            // from 33, needing 34.
            if (buffer[j] != 0) {
                if (buffer.length < 38) throw new Exception("AES-256 decryption: input is too short");
                i = j + 1;
                j = i + 4;
                crc = Arrays.copyOfRange(buffer, i, j);
            } else {
                if (buffer.length < 34) throw new Exception("AES-256 decryption: input is too short");
                j = j + 1;
            }
            i = j;
            j = i + 16;
            byte[] iv = Arrays.copyOfRange(buffer, i, j);
            i = j;
            j = i + 16;
            // The 16 bytes after the IV are skipped, so the data starts at j, not i.
            byte[] data = Arrays.copyOfRange(buffer, j, buffer.length);

            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKeySpec newKey = new SecretKeySpec(hash, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivspec);
            byte[] decrypted = cipher.doFinal(data);

            // The CRC covers the decrypted plaintext and is compared as a big-endian int, matching
            // what encrypt wrote with intToByteArray.
            if (crc != null) {
                CRC32 checksum = new CRC32();
                checksum.update(decrypted);
                if (ByteBuffer.wrap(crc).getInt() != (int) checksum.getValue()) throw new Exception("AES-256 decryption: CRC check failed");
            }
            return binaryToString(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Same parsing and checks as decrypt, but returns the raw plaintext bytes without converting
     * them to a string and without logging on failure.
     */
    public static byte[] decryptTogetBytes (String _input, String _key) throws Exception {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(Tools.stringToBinary(_key));
            byte[] buffer = Base64.decode(_input, Base64.DEFAULT);
            int i, j = 0;
            byte[] crc = null;
            if (buffer[j] != 0) {
                if (buffer.length < 38) throw new Exception("AES-256 decryption: input is too short");
                i = j + 1;
                j = i + 4;
                crc = Arrays.copyOfRange(buffer, i, j);
            } else {
                if (buffer.length < 34) throw new Exception("AES-256 decryption: input is too short");
                j = j + 1;
            }
            i = j;
            j = i + 16;
            byte[] iv = Arrays.copyOfRange(buffer, i, j);
            i = j;
            j = i + 16;
            byte[] data = Arrays.copyOfRange(buffer, j, buffer.length);

            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKeySpec newKey = new SecretKeySpec(hash, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivspec);
            byte[] decrypted = cipher.doFinal(data);

            if (crc != null) {
                CRC32 checksum = new CRC32();
                checksum.update(decrypted);
                if (ByteBuffer.wrap(crc).getInt() != (int) checksum.getValue()) throw new Exception("AES-256 decryption: CRC check failed");
            }
            return decrypted;
    }
    /**
     * Encrypts string having key
     */
    public static String encrypt(String _input, String _key) throws Exception {
        return encrypt (stringToBinary (_input), _key);
    }

    public static String encrypt(byte[] data, String _key) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(stringToBinary(_key));
        byte[] iv = new byte[16];
        // A fresh random IV per call makes two encryptions of the same input differ.
        new SecureRandom().nextBytes(iv);

        IvParameterSpec ivspec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivspec);
        byte[] encrypted = cipher.doFinal(data);
        // 37 header bytes: flag, 4-byte CRC, 16-byte IV and 16 bytes left zero that decrypt skips.
        byte[] oportable = new byte[37 + encrypted.length];
        // Flag 1 tells decrypt that a CRC follows.
        oportable[0] = 1;
        int i = 1;
        CRC32 checksum = new CRC32();
        // The CRC is taken over the plaintext, not the ciphertext.
        checksum.update(data);

        for (byte b : intToByteArray ((int) checksum.getValue())) oportable[i++] = b;
        for (byte b : iv) oportable[i++] = b;
        // Leaves the 16 skipped bytes at their initial zero.
        i += 16;
        for (byte b : encrypted) oportable[i++] = b;
        return Base64.encodeToString(oportable, Base64.DEFAULT);
    }

    public static byte[] stringToBinary (String _input) {
        byte[] buffer = new byte[0];
        try {
            // Each char keeps only its low 8 bits, so chars above 255 do not round-trip; a null
            // input is caught and yields an empty array.
            buffer = new byte[_input.length()];
            for (int i = 0; i < _input.length(); i++) {
                buffer[i] = (byte) _input.charAt(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    public static String binaryToString (byte[] buffer) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            // Reads each byte as unsigned, e.g. byte -1 becomes char 255, undoing stringToBinary
            // for chars up to 255.
            if (buffer [i] < 0) {
                s.append((char)(buffer[i] + 256));
            } else {
                s.append((char)(buffer[i]));
            }
        }
        return s.toString();
    }
    protected static byte[] intToByteArray(int value) {
        byte[] ret = new byte[4];
        // Big-endian order, e.g. 0x01020304 gives {1, 2, 3, 4}, the order ByteBuffer.getInt reads
        // back.
        ret[3] = (byte) (value & 0xFF);
        ret[2] = (byte) ((value >> 8) & 0xFF);
        ret[1] = (byte) ((value >> 16) & 0xFF);
        ret[0] = (byte) ((value >> 24) & 0xFF);
        return ret;
    }
}
