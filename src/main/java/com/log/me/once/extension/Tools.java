/*
 * Encrypts and decrypts data with AES-256 and works out which key opens a given site. Every raw
 * key is hashed with SHA-256 to 32 bytes before use. Ciphertext travels as Base64 text whose first
 * byte names the format, so decryptBytes reads what encrypt writes and also a legacy CBC layout.
 * key walks the user's share map and groups, unwrapping one encrypted key with the one before it
 * until it reaches the site key. Strings become bytes at one byte per char unless some char is
 * above 255.
 */
package com.log.me.once.extension;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Tools {
    /**
     * Format tags written as the first byte of encrypted data and passed to encrypt to choose the
     * mode.
     */
    public static int AES_256_CBC = 1;
    public static int AES_256_GCM = 2;

    /**
     * Uses the logged-in user and master key from Config; throws when either is unset.
     */
    public static byte[] key(Site site) throws Exception {
        if (Config.user == null || Config.key == null)
            throw new Exception("User is not logged");

        return key(site, Config.user, Config.key);
    }

    public static byte[] key(Site site, User user, byte[] key) throws Exception {
        // share maps user ids, as decimal strings, to keys encrypted under the current key. If the
        // user's own id has an entry, it replaces the starting key before anything else.
        JSONObject share = user.hasShare() ? user.getShare() : new JSONObject();
        if (share.has(Integer.toString(user.getId()))) {
            key = Tools.decryptBytes(share.getString(Integer.toString(user.getId())), key);
        }

        // With a site key there are three paths. A keyed group unwraps the group key, which then
        // opens the site key. A shared site user unwraps that user's key, which opens it.
        // Otherwise the current key opens it directly.
        if ((site != null) && (site.getKey() != null)) {
            // Only the site's first group id is tried, and only when the user holds a group with
            // that id that has a key.
            if (site.hasUser() && (site.getGroupId() != null) && (site.getGroupId().size() > 0)
                    && user.groups.stream().filter(group -> group.getId() == site.getGroupId().get(0) && group.hasKey()).count() > 0) {

                Group group = user.groups.stream().filter(g -> g.getId() == site.getGroupId().get(0) && g.hasKey()).findFirst().get();
                byte[] groupKey = Tools.decryptBytes(group.getKey(), key);
                return Tools.decryptBytes(site.getKey(), groupKey);

            } else if (site.hasUser() && share.has(Integer.toString(site.getUser()))) {
                // If the user has an owner other than the site's user, the owner's share entry is
                // unwrapped first and opens the site user's entry; otherwise the current key opens
                // it.
                byte[] userKey = (user.hasOwner() && (user.getOwner() != site.getUser()))
                        ? Tools.decryptBytes(share.getString(Integer.toString(user.getOwner())), key)
                        : key;
                byte[] siteUserKey = Tools.decryptBytes(share.getString(Integer.toString(site.getUser())), userKey);
                return decryptBytes(site.getKey(), siteUserKey);
            } else {
                return decryptBytes(site.getKey(), key);
            }
        } else if (site != null && site.hasUser() && share.has(Integer.toString(site.getUser()))) {
            final byte[] userKey = (user.hasOwner() && (user.getOwner() != site.getUser()))
                    ? Tools.decryptBytes(share.getString(Integer.toString(user.getOwner())), key)
                    : key;

            return Tools.decryptBytes(share.getString(Integer.toString(site.getUser())), userKey);
        }

        // With no site, or nothing to unwrap, the user key is returned, possibly already replaced
        // from share.
        return key;
    }

    public static String decrypt(String _input, String _key) throws Exception {
        return decrypt(_input, stringToBinary(_key));
    }

    /**
     * The bytes are decoded as UTF-8; the catch builds one char per byte, the inverse of
     * stringToBinary.
     */
    public static String decrypt(String _input, byte[] _key) throws Exception {
        final byte[] data = decryptBytes(_input, _key);
        try {
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Fallback to ASCII encoding
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                result.append((char) data[i]);
            }
            return result.toString();
        }
    }

    public static byte[] decryptBytes(String _input, String _key) throws Exception {
        return decryptBytes(_input, stringToBinary(_key));
    }

    /*
        AES-256-CBC / AES-256-GCM decryption
        +--------------------------+-----------------+---------------+-----------+----------------------+
        | 0x00 (legacy AES-256-CBC)| IV (byte[16])   | byte[16]      |           | ciphertext (byte[N]) |
        +--------------------------+-----------------+---------------+-----------+----------------------+
        | 0x01 (AES-256-CBC)       | CRC32 (byte[4]) | IV (byte[16]) | byte[16]  | ciphertext (byte[N]) |
        +--------------------------+-----------------+---------------+-----------+----------------------+
        | 0x02 (AES-256-GCM)       | IV (byte[16])   |                           | ciphertext (byte[N]) |
        +--------------------------+-----------------+---------------------------+----------------------+
    */
    public static byte[] decryptBytes(String _input, byte[] _key) throws Exception {
        // A key of any length is hashed to the 32 bytes AES-256 needs; encrypt hashes the same
        // way, so both sides must pass the same raw key.
        final byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(_key);

        final byte[] data = Base64.decode(_input, Base64.DEFAULT);
        int offset = 1;
        byte[] salt = new byte[16];
        byte[] crcBytes = null;
        Cipher cipher;

        if (data[0] == 0) { /* Legacy AES-256-CBC mode */
            // Each minimum leaves at least one ciphertext byte after the header: legacy needs more
            // than 1+16+16 = 33 bytes, tag 1 more than 1+4+16+16 = 37, and tag 2 more than 1+16 =
            // 17.
            if (data.length <= (offset + salt.length + 16))
                throw new Exception("AES-256 decryption: input is too short");

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            System.arraycopy(data, offset, salt, 0, salt.length);
            // 16 reserved bytes follow the IV
            offset += salt.length + 16;
        } else if (data[0] == AES_256_CBC) {
            if (data.length <= (offset + salt.length + 20))
                throw new Exception("AES-256 decryption: input is too short");

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            crcBytes = new byte[4];
            System.arraycopy(data, offset, crcBytes, 0, 4);
            offset += crcBytes.length;
            System.arraycopy(data, offset, salt, 0, salt.length);
            // 16 reserved bytes follow the IV
            offset += salt.length + 16;
        } else if (data[0] == AES_256_GCM) {
            if (data.length <= (offset + salt.length))
                throw new Exception("AES-256 decryption: input is too short");

            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            System.arraycopy(data, offset, salt, 0, salt.length);
            offset += salt.length;
        } else {
            throw new Exception("AES-256 decryption: unknown cipher");
        }

        // Everything after the header is ciphertext; for GCM this includes the authentication tag,
        // which doFinal verifies.
        final byte[] input = Arrays.copyOfRange(data, offset, data.length);
        final IvParameterSpec iv = new IvParameterSpec(salt);

        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyHash, "AES"), iv);

        byte[] plainText = cipher.doFinal(input);

        // Only tag 1 carries a CRC32 of the plaintext. It is stored big-endian, and ByteBuffer
        // reads big-endian by default, matching encrypt. A mismatch, such as a wrong key that
        // still yields valid padding, throws.
        if (crcBytes != null) {
            CRC32 crc32 = new CRC32();
            crc32.update(plainText);
            ByteBuffer expected = ByteBuffer.wrap(crcBytes);
            if (expected.getInt() != (int) crc32.getValue()) {
                throw new Exception("AES-256 decryption: CRC check failed");
            }
        }

        return plainText;
    }

    public static String encrypt(String input, String key) throws Exception {
        return encrypt(input, stringToBinary(key));
    }

    public static String encrypt(byte[] input, String _key) throws Exception {
        return encrypt(input, stringToBinary(_key));
    }

    /**
     * Encodes one byte per char unless any char is above 255, in which case the whole string is
     * UTF-8. For example, "é" (233) becomes the single byte 0xE9, while a single "€" (8364) makes
     * the entire input UTF-8.
     */
    public static String encrypt(String input, byte[] key) throws Exception {
        byte[] input_bytes = null;

        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) > 255) {
                input_bytes = input.getBytes(StandardCharsets.UTF_8);
                break;
            }
        }

        if (input_bytes == null) {
            input_bytes = stringToBinary(input);
        }

        return encrypt(input_bytes, key);
    }

    /**
     * Defaults to the CBC format with its CRC header.
     */
    public static String encrypt(byte[] input, byte[] _key) throws Exception {
        return encrypt(input, _key, AES_256_CBC);

    }

    public static String encrypt(byte[] input, byte[] _key, int cipher) throws Exception {
        final byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(_key);
        byte[] salt = new byte[16];

        // A fresh random 16-byte IV on each call, so encrypting the same input twice gives
        // different output.
        new SecureRandom().nextBytes(salt);
        final IvParameterSpec iv = new IvParameterSpec(salt);
        SecretKeySpec sks = new SecretKeySpec(keyHash, "AES");

        Cipher aes;

        // Size of the header preceding the ciphertext
        int headerSize;

        if (cipher == AES_256_CBC) {
            aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // 37 = tag 1 + CRC 4 + IV 16 + 16 reserved bytes, which stay zero from array creation.
            headerSize = 37;
        } else if (cipher == AES_256_GCM) {
            aes = Cipher.getInstance("AES/GCM/NoPadding");
            // 17 = tag 1 + IV 16.
            headerSize = 17;
        } else {
            throw new Exception("AES-256 encryption: unknown cipher");
        }

        aes.init(Cipher.ENCRYPT_MODE, sks, iv);
        byte[] cipherInput = aes.doFinal(input);

        byte[] data = new byte[cipherInput.length + headerSize];
        byte[] crcBytesData = new byte[4];

        int offset = 1;

        // Set cipher
        data[0] = (byte) cipher;
        if (cipher == AES_256_CBC) {
            CRC32 crc32 = new CRC32();
            crc32.update(input);
            int value = (int) crc32.getValue();
            // Writes the CRC most significant byte first, using shifts of 24, 16, 8 and 0 bits;
            // for example, 0x12345678 becomes 12 34 56 78.
            crcBytesData[0] = (byte) ((value >> (Integer.BYTES - 1) * 8) & 0xFF);
            crcBytesData[1] = (byte) ((value >> (Integer.BYTES - 2) * 8) & 0xFF);
            crcBytesData[2] = (byte) ((value >> (Integer.BYTES - 3) * 8) & 0xFF);
            crcBytesData[3] = (byte) ((value >> (Integer.BYTES - 4) * 8) & 0xFF);
            System.arraycopy(crcBytesData, 0, data, offset, crcBytesData.length);
            offset += crcBytesData.length;

        }

        // The IV goes right after the tag, or after the CRC in CBC. The ciphertext starts at
        // headerSize, which in CBC skips the reserved bytes.
        System.arraycopy(salt, 0, data, offset, salt.length);
        System.arraycopy(cipherInput, 0, data, headerSize, cipherInput.length);

        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * Keeps only the low 8 bits of each char; for example, 'A' (65) becomes 0x41. Key strings
     * passed to the String overloads go through this too.
     */
    protected static byte[] stringToBinary(String input) {
        byte[] message = new byte[input.length()];
        for (int i = 0; i < input.length(); i++) {
            message[i] = (byte) input.charAt(i);
        }
        return message;
    }
}
