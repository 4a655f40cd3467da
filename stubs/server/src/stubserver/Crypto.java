// A stand-in for the app's own server, written from the app's calls: random tokens, the device signature check and client certificates.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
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

    /**
     * A new client key with its self-signed certificate for the given name, made by the JDK's keytool
     * (the JDK has no public API for writing certificates) in a key store that is read back and deleted.
     */
    static KeyStore.PrivateKeyEntry clientCertificate(String name) throws Exception {
        Path dir = Files.createTempDirectory("x509");
        Path file = dir.resolve("client.p12");
        String storePassword = token();
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=" + name.replaceAll("[,+=<>#;\\\\\"]", ""), "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", storePassword, "-keypass", storePassword)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0)
                throw new IllegalStateException("keytool failed: " + output);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in, storePassword.toCharArray());
            }
            return (KeyStore.PrivateKeyEntry) store.getEntry("client",
                    new KeyStore.PasswordProtection(storePassword.toCharArray()));
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    /** The key and its certificate as a PKCS#12 file, key and file locked with the password. */
    static byte[] pkcs12(KeyStore.PrivateKeyEntry entry, String alias, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(alias, entry.getPrivateKey(), password.toCharArray(), entry.getCertificateChain());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }
}
