/*
 * Computes one-time passwords from an HMAC-SHA1 of an 8-byte counter. The code either takes a
 * given secret and counter, or uses a site's stored time-based secret, and returns an empty string
 * when generation fails.
 */
package com.log.me.once.extension;

import com.log.me.once.utils.Base32;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HOTP {
    public static String gen(String secret, int count, int len) {
        try {
            return generateOTP(secret.getBytes(), count, len);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String gen(Site mySite) {
        try {
            // The secret is decrypted from the site's TOTP input and Base32-decoded. The counter
            // is the number of whole 30-second steps since the epoch, so 95 seconds gives 3.
            return generateOTP(Base32.decode(mySite.decrypt(mySite.login.inputs.getTotp(), "")), (long) Math.floor((System.currentTimeMillis() / 1000L) / 30L), 6);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static byte[] hmac_sha1(byte[] keyBytes, byte[] text) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac hmacSha1;
        try {
            hmacSha1 = Mac.getInstance("HmacSHA1");
        } catch (NoSuchAlgorithmException nsae) {
            hmacSha1 = Mac.getInstance("HMAC-SHA-1");
        }
        SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
        hmacSha1.init(macKey);
        return hmacSha1.doFinal(text);
    }

    public static String generateOTP(byte[] secret, long count, int len) throws NoSuchAlgorithmException, InvalidKeyException {
        // The counter is written big-endian, so count 3 becomes seven zero bytes followed by 0x03.
        byte[] text = new byte[8];
        long m = count;
        for (int i = 7; i >= 0; i--) {
            text[i] = (byte) (m & 0xff);
            m >>= 8;
        }
        byte[] hash = hmac_sha1(secret, text);
        // The low four bits of the last hash byte pick a start offset from 0 to 15. The four bytes
        // there, with the top bit cleared, form a non-negative int that is reduced modulo 10^len.
        int offset = hash[hash.length - 1] & 0xf;
        int otp = (((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | ((hash[offset + 3] & 0xff) << 0)) % (int) Math.pow(10.0D, len);
        String result;
        // Left-pads with zeros, so 1234 with len 6 gives "001234".
        for (result = Integer.toString(otp); result.length() < len; result = "0" + result) ;
        return result;
    }
}
