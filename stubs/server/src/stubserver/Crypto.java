// A stand-in for the app's own server, written from the app's calls: random tokens and the device signature check.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** 20 random bytes as lower-case hex: safe in paths, cookies and as the host of lmo-login:// or lmo-pair:// codes. */
    static String token() {
        return HexFormat.of().formatHex(randomBytes(20));
    }

    /**
     * A device key as registered: Base64 (line breaks allowed) of the X.509 SubjectPublicKeyInfo
     * DER of an EC P-256 key. Throws for anything else.
     */
    static ECPublicKey publicKey(String base64) throws GeneralSecurityException {
        byte[] der;
        try {
            der = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not Base64");
        }
        ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        if (key.getParams().getCurve().getField().getFieldSize() != 256)
            throw new GeneralSecurityException("not a P-256 key");
        return key;
    }

    /**
     * Checks an answer's signature the way LoginRequestPushNotification makes it: SHA256withECDSA
     * over the UTF-8 of deviceId + challenge, sent as BigInteger(1, der).toString(16), which
     * drops leading zeros, so the hex is left-padded to an even length first.
     */
    static boolean verify(String publicKey, String message, String hexSignature) {
        try {
            String hex = hexSignature.trim();
            if (hex.length() % 2 == 1)
                hex = "0" + hex;
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(publicKey(publicKey));
            s.update(message.getBytes(StandardCharsets.UTF_8));
            return s.verify(HexFormat.of().parseHex(hex));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
