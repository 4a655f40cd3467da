/*
 * Tests the credential provider by playing two parts: the system that brokers requests and the
 * calling app's server. Each test signs in a new account whose PIN is 123456. It calls the
 * provider service's begin methods for entries, then starts an entry's pending intent with the
 * request extra the system would add, and reads the credential or exception from the finished
 * screen's result intent. RelyingParty builds WebAuthn options and checks what comes back. It
 * parses the CBOR attestation, rebuilds the P-256 public key and verifies later assertion
 * signatures with it. Stub server state is read under its lock while the app's tasks may still be
 * writing it.
 */
package com.log.me.once.autofill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialOption;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.provider.BeginCreateCredentialRequest;
import androidx.credentials.provider.BeginCreateCredentialResponse;
import androidx.credentials.provider.BeginCreatePasswordCredentialRequest;
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest;
import androidx.credentials.provider.BeginGetCredentialOption;
import androidx.credentials.provider.BeginGetCredentialRequest;
import androidx.credentials.provider.BeginGetCredentialResponse;
import androidx.credentials.provider.BeginGetPasswordOption;
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption;
import androidx.credentials.provider.CreateEntry;
import androidx.credentials.provider.CredentialEntry;
import androidx.credentials.provider.PasswordCredentialEntry;
import androidx.credentials.provider.PublicKeyCredentialEntry;
import androidx.credentials.webauthn.Cbor;

import com.log.me.once.R;
import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.extension.Input;
import com.log.me.once.extension.Site;
import com.log.me.once.extension.Tools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.Store;

/** The Credential Manager provider as the system calls it for another app: passwords and passkeys. */
@RunWith(RobolectricTestRunner.class)
public class CredentialProviderTest extends AutofillTestSupport {
    /**
     * The relying party id that both RelyingParty's options and the server site checks use. The
     * registration and sign-in checks hash exactly these bytes.
     */
    static final String RP = "shop.example";

    /** A vault password is offered to the app that asks and handed to it. */
    @Test
    public void savedPasswordIsGivenToTheApp() throws Exception {
        signIn("password");
        // The site's URL names the SHOP package, and getEntries asks as caller(SHOP), so the app
        // asking matches the saved login.
        Site site = saveSite("Shop", "android-app://" + SHOP, "erin@shop.example", "Er1n-secret");

        GetPasswordOption option = new GetPasswordOption();
        // No allowed user ids are given, so nothing narrows the request to one user name. The
        // second string is the option's id.
        List<CredentialEntry> entries = getEntries(new BeginGetPasswordOption(Collections.emptySet(), option.getCandidateQueryData(), "password"));
        assertEquals(1, entries.size());
        PasswordCredentialEntry entry = (PasswordCredentialEntry) entries.get(0);
        assertEquals("erin@shop.example", entry.getUsername().toString());
        assertEquals("Shop", entry.getDisplayName().toString());

        // choose starts the entry with the app's password option added as the system's get
        // request, and got turns the screen's result into a Jetpack credential.
        PasswordCredential credential = (PasswordCredential) got(choose(entry.getPendingIntent(), option));
        assertEquals("erin@shop.example", credential.getId());
        assertEquals("Er1n-secret", credential.getPassword());
        // Handing out the password also reports a login to the server, seen when the site's time
        // there becomes positive.
        waitForLoginEvent(site.getId());
    }

    /** A passkey created for an app is stored as a site of the vault, and the app gets its public key. */
    @Test
    public void passkeyIsCreatedForTheAppAndSaved() throws Exception {
        Account account = signIn("passkey");
        RelyingParty shop = new RelyingParty();

        // "preferred" verification and no user action: register only works here if the screen
        // finishes without asking for the PIN.
        Registration registration = shop.register("preferred");

        // A credential id of 32 bytes, read from the authenticator data by register.
        assertEquals(32, registration.credentialId.length);
        Store.Site saved = waitForServerSite(account, "Shop (dave)");
        assertEquals(8, saved.type);
        assertEquals(RP, saved.domain);
        assertEquals("https://" + RP, saved.url);
        // The site's encrypted payload, decrypted with the account key, holds a passkey object
        // whose credentialId is the same base64url text the app received.
        JSONObject stored = new JSONObject(Tools.decrypt(saved.encrypted, account.key)).getJSONObject("passkey");
        assertEquals(b64(registration.credentialId), stored.getString("credentialId"));
    }

    /** The passkey is offered back to the app and, after the PIN, signs an assertion its public key verifies. */
    @Test
    public void passkeyIsOfferedBackAndItsAssertionVerifies() throws Exception {
        Account account = signIn("assert");
        RelyingParty shop = new RelyingParty();
        Registration registration = shop.register("preferred");
        // Waits for the vault too, not only the server, so the provider can find the passkey when
        // asked to sign.
        Store.Site site = waitForVaultSite(account, "Shop (dave)");

        // "required" verification makes the provider open its lock screen. The consumer types the
        // PIN, and signIn checks that the user verified bit is set.
        JSONObject assertion = shop.signIn(registration, "required", lockScreen -> typePin(lockScreen, "123456"));
        waitForLoginEvent(site.id);

        assertArrayEquals(registration.credentialId, unb64(assertion.getString("rawId")));
        // The user handle returned is the user id given at creation, still in base64url form.
        assertEquals(b64("dave-id".getBytes()), assertion.getJSONObject("response").getString("userHandle"));
    }

    /** A password an app offers is saved once; the same offer again is a duplicate. */
    @Test
    public void offeredPasswordIsSavedOnceThenReportedAsDuplicate() throws Exception {
        Account account = signIn("offer");
        installApp(SHOP, "Shop");
        CreatePasswordRequest offer = new CreatePasswordRequest("frank@shop.example", "Fr4nk-secret");

        // The first offer from the installed SHOP app goes through its single create entry and
        // comes back as response data, a Bundle.
        Object first = created(choose(onlyEntry(new BeginCreatePasswordCredentialRequest(caller(SHOP), offer.getCandidateQueryData())), offer));
        assertTrue(first instanceof Bundle);
        Store.Site saved = waitForVaultSite(account, "Shop (frank)");
        assertEquals("android-app://" + SHOP, saved.url);
        // The stored password is checked on the server after decryption with the account key, not
        // in the app's memory.
        assertEquals("Fr4nk-secret", serverInput(account, saved, Input.Password));

        // The same offer a second time must be refused with a cancellation and a toast, not stored
        // again.
        Object second = created(choose(onlyEntry(new BeginCreatePasswordCredentialRequest(caller(SHOP), offer.getCandidateQueryData())), offer));
        assertEquals(androidx.credentials.exceptions.CreateCredentialCancellationException.TYPE_CREATE_CREDENTIAL_CANCELLATION_EXCEPTION, second);
        assertTrue(ShadowToast.showedToast(context().getString(R.string.site_already_exists)));
        synchronized (server.state()) {
            // Exactly one site for this user on the server proves the duplicate left nothing
            // behind.
            assertEquals(1, server.state().sites.values().stream().filter(s -> s.userId == account.id).count());
        }
    }

    // ---- rules: which passkeys are offered, excluded credentials, algorithms, verification ----

    static int passkeysOffered(JSONObject options) throws Exception {
        // Counts the entries for a passkey request built from raw request JSON with empty
        // candidate data. One entry means the vault's passkey matched.
        return getEntries(new BeginGetPublicKeyCredentialOption(new Bundle(), "passkey", options.toString())).size();
    }

    /**
     * A passkey is offered only for its own RP id, and when allowCredentials is present, only if
     * its id is listed there.
     */
    @Test
    public void aPasskeyIsOfferedOnlyForItsRpAndWhenItsIdIsAllowed() throws Exception {
        Account account = signIn("allow");
        Registration registration = new RelyingParty().register("preferred");
        waitForVaultSite(account, "Shop (dave)");
        // No allowCredentials at first, so the RP id alone decides: 1 entry for shop.example, 0
        // for other.example.
        JSONObject request = new JSONObject().put("challenge", b64(random())).put("rpId", RP);

        assertEquals(1, passkeysOffered(request));
        assertEquals(0, passkeysOffered(new JSONObject(request.toString()).put("rpId", "other.example")));
        JSONObject allowed = new JSONObject().put("type", "public-key").put("id", b64(registration.credentialId));
        JSONObject unknown = new JSONObject().put("type", "public-key").put("id", b64(random()));
        // A list holding one unknown id and the real id still yields the passkey. A list of only
        // the unknown id yields nothing.
        assertEquals(1, passkeysOffered(new JSONObject(request.toString()).put("allowCredentials", new JSONArray().put(unknown).put(allowed))));
        assertEquals(0, passkeysOffered(new JSONObject(request.toString()).put("allowCredentials", new JSONArray().put(unknown))));
    }

    /**
     * A create request whose excludeCredentials lists an existing passkey is refused before any
     * PIN is asked.
     */
    @Test
    public void aPasskeyTheAppExcludesIsNotCreatedAgain() throws Exception {
        Account account = signIn("exclude");
        RelyingParty shop = new RelyingParty();
        Registration registration = shop.register("preferred");
        waitForVaultSite(account, "Shop (dave)");

        // "required" verification would normally open the lock screen, so a screen that finishes
        // at once shows the exclusion was checked first.
        JSONObject options = shop.creationOptions("required", new JSONArray().put(
                new JSONObject().put("type", "public-key").put("id", b64(registration.credentialId))));
        CreatePublicKeyCredentialRequest again = new CreatePublicKeyCredentialRequest(options.toString());
        LoginRequestPushNotification screen = choose(onlyEntry(new BeginCreatePublicKeyCredentialRequest(
                options.toString(), caller(SHOP), again.getCandidateQueryData())), again);
        assertTrue("no PIN is asked for an excluded passkey", screen.isFinishing());
        // The refusal arrives as a create exception of the unknown type in a RESULT_OK result,
        // which created reads.
        assertEquals(androidx.credentials.exceptions.CreateCredentialUnknownException.TYPE_CREATE_CREDENTIAL_UNKNOWN_EXCEPTION, created(screen));
        assertTrue(ShadowToast.showedToast("A passkey already exists for this app."));
        synchronized (server.state()) {
            assertEquals(1, server.state().sites.values().stream().filter(s -> s.userId == account.id).count());
        }
    }

    /** Only ES256 keys are made: an app that accepts only other algorithms gets none; no authenticator criteria is fine. */
    @Test
    public void onlyEs256PasskeysAreCreated() throws Exception {
        Account account = signIn("alg");
        RelyingParty shop = new RelyingParty();
        JSONObject rsaOnly = shop.creationOptions("preferred", new JSONArray());
        // Replaces the offered algorithms with COSE -257 only. -7, the ES256 value, is the one key
        // type the provider makes.
        rsaOnly.put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -257)));
        CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(rsaOnly.toString());
        LoginRequestPushNotification refused = choose(onlyEntry(new BeginCreatePublicKeyCredentialRequest(
                rsaOnly.toString(), caller(SHOP), request.getCandidateQueryData())), request);
        // The screen finishes with RESULT_CANCELED. created is not used here because resultOf
        // asserts RESULT_OK.
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        JSONObject plain = shop.creationOptions("preferred", new JSONArray());
        // Removing authenticatorSelection leaves no verification or resident key criteria. Listing
        // -257 before -7 shows that ES256 is still picked when it is not first.
        plain.remove("authenticatorSelection");
        plain.put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -257))
                .put(new JSONObject().put("type", "public-key").put("alg", -7)));
        // No user action is passed, so this registration must finish without a PIN screen.
        // register also asserts the key algorithm is -7.
        shop.register(plain, null);
        waitForServerSite(account, "Shop (dave)");
        synchronized (server.state()) {
            // One site in all: the refused RSA-only request stored nothing.
            assertEquals(1, server.state().sites.values().stream().filter(s -> s.userId == account.id).count());
        }
    }

    /** A site marked to ask first (flag 2048) hands its password out only after the PIN. */
    @Test
    public void aPasswordMarkedForVerificationNeedsThePin() throws Exception {
        // The site is saved directly through SiteUpdate instead of saveSite, because saveSite sets
        // no flags and this site needs flag 2048.
        signIn("verify");
        Site site = new Site();
        site.addFlag(2048);
        site.setName("Bank");
        site.login.setUrl("android-app://" + SHOP);
        site.login.inputs.add(new Input(Input.Username, "nia@shop.example"));
        site.login.inputs.add(new Input(Input.Password, "N1a-secret"));
        com.log.me.once.http.tasks.SiteUpdate update = new com.log.me.once.http.tasks.SiteUpdate(site, context());
        update.execute();
        waitUntil("the site to be saved", () -> update.getStatus() == android.os.AsyncTask.Status.FINISHED);

        GetPasswordOption option = new GetPasswordOption();
        PasswordCredentialEntry entry = (PasswordCredentialEntry) getEntries(
                new BeginGetPasswordOption(Collections.emptySet(), option.getCandidateQueryData(), "password")).get(0);
        // For this flagged site the screen stays open on the lock pad instead of answering at
        // once.
        LoginRequestPushNotification lock = choose(entry.getPendingIntent(), option);
        assertTrue(!lock.isFinishing());
        typePin(lock, "123456");
        // The password comes back only after the PIN typed above.
        assertEquals("N1a-secret", ((PasswordCredential) got(lock)).getPassword());
    }

    /** Signed out, the last user is offered; after the PIN a password or a passkey is saved with a fresh sign-in. */
    @Test
    public void signedOutTheLastUserSavesAfterThePin() throws Exception {
        Account account = signIn("signedout");
        installApp(SHOP, "Shop");
        // The saved token is dropped and the static sign-in state cleared, as noOneSignedIn does,
        // so the provider sees nobody signed in while the account's prefs remain.
        account.prefs().edit().remove("lastAuthToken").commit();
        com.log.me.once.extension.Config.user = null;
        com.log.me.once.extension.Config.loaded = false;
        com.log.me.once.extension.Config.key = null;
        com.log.me.once.helpers.GlobalApplication.AUTHTOKEN = "";

        CreatePasswordRequest offer = new CreatePasswordRequest("olga@shop.example", "Olg4-secret");
        // With nobody signed in, the create entry still leads to the lock screen, where the last
        // user's PIN signs in again.
        LoginRequestPushNotification lock = choose(onlyEntry(new BeginCreatePasswordCredentialRequest(caller(SHOP), offer.getCandidateQueryData())), offer);
        typePin(lock, "123456");
        assertTrue(created(lock) instanceof Bundle);
        // The stored password shows the save went through under the account restored by the PIN.
        assertEquals("Olg4-secret", serverInput(account, waitForServerSite(account, "Shop (olga)"), Input.Password));

        // The sign-in of that save keeps its token: the next create finds the user signed in again.
        com.log.me.once.extension.Config.user = null;
        // Only the user, loaded flag and saved token are cleared this time. The key and the
        // in-memory token from the PIN sign-in stay.
        com.log.me.once.extension.Config.loaded = false;
        account.prefs().edit().remove("lastAuthToken").commit();
        RelyingParty shop = new RelyingParty();
        // The consumer types the PIN in case a lock screen shows. The site of type 8 then appears
        // on the server.
        shop.register(shop.creationOptions("preferred", new JSONArray()), lockScreen -> typePin(lockScreen, "123456"));
        assertEquals(8, waitForServerSite(account, "Shop (dave)").type);
    }

    /**
     * Asserts the provider gives exactly one create entry and returns the pending intent the
     * system would start when it is picked.
     */
    static PendingIntent onlyEntry(BeginCreateCredentialRequest request) {
        List<CreateEntry> entries = createEntries(request);
        assertEquals(1, entries.size());
        return entries.get(0).getPendingIntent();
    }

    // ---- the calling app's server (relying party): registration and sign-in checks ----

    static String b64(byte[] data) {
        // WebAuthn JSON carries binary as base64url without padding, so ids and challenges are
        // compared in this form.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static byte[] unb64(String text) {
        // Java's URL decoder accepts text without padding, so values from b64 and from the
        // provider decode here.
        return Base64.getUrlDecoder().decode(text);
    }

    static byte[] random() {
        // 32 random bytes, used as challenges and as credential ids the vault cannot hold.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * What the relying party keeps from a registration: the credential id, and the public key that
     * later assertions must verify with.
     */
    static class Registration {
        byte[] credentialId;
        PublicKey publicKey;
    }

    /** The app's server side: it makes the challenges and checks what the authenticator answers. */
    static class RelyingParty {
        JSONObject creationOptions(String userVerification, JSONArray exclude) throws Exception {
            // Options ask for a resident key, ES256 only and no attestation. The user id is
            // "dave-id", and each call makes a fresh challenge.
            return new JSONObject()
                    .put("rp", new JSONObject().put("id", RP).put("name", "Shop"))
                    .put("user", new JSONObject().put("id", b64("dave-id".getBytes())).put("name", "dave@shop.example").put("displayName", "dave@shop.example"))
                    .put("challenge", b64(random()))
                    .put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)))
                    .put("timeout", 60000)
                    .put("excludeCredentials", exclude)
                    .put("authenticatorSelection", new JSONObject().put("residentKey", "required").put("userVerification", userVerification))
                    .put("attestation", "none");
        }

        Registration register(String userVerification) throws Exception {
            // Registers with no excluded credentials and no user action. If the screen stays open,
            // the null consumer fails the test.
            return register(creationOptions(userVerification, new JSONArray()), null);
        }

        /** Registers a passkey through the provider's create entry and keeps its public key. */
        Registration register(JSONObject options, java.util.function.Consumer<Activity> user) throws Exception {
            CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(options.toString());
            // The caller is SHOP, and the same options JSON goes both to the begin request and,
            // through the request, to the chosen entry.
            PendingIntent entry = onlyEntry(new BeginCreatePublicKeyCredentialRequest(options.toString(), caller(SHOP), request.getCandidateQueryData()));
            LoginRequestPushNotification screen = choose(entry, request);
            // A screen still open after onCreate waits for the user, so the consumer answers it; a
            // finished one already holds the result.
            if (!screen.isFinishing())
                user.accept(screen);
            Bundle data = (Bundle) created(screen);
            // The registration response JSON sits in the Bundle under the Credential Manager's
            // registration response key.
            JSONObject credential = new JSONObject(data.getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"));
            JSONObject response = credential.getJSONObject("response");

            // The client data must be a create ceremony that echoes this call's challenge, so an
            // old or foreign response fails.
            JSONObject clientData = new JSONObject(new String(unb64(response.getString("clientDataJSON"))));
            assertEquals("webauthn.create", clientData.getString("type"));
            assertEquals(options.getString("challenge"), clientData.getString("challenge"));

            @SuppressWarnings("unchecked")
            Map<Object, Object> attestation = (Map<Object, Object>) new Cbor().decode(unb64(response.getString("attestationObject")));
            ByteBuffer authData = ByteBuffer.wrap((byte[]) attestation.get("authData"));
            byte[] rpIdHash = new byte[32];
            authData.get(rpIdHash);
            // The first 32 bytes of authenticator data must be the SHA-256 of the RP id.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(RP.getBytes()), rpIdHash);
            assertEquals(0x40, authData.get() & 0x40); // attested credential data follows
            // Skips the 4-byte signature counter and the 16-byte AAGUID to reach the 2-byte
            // credential id length.
            authData.position(authData.position() + 4 + 16);
            Registration registration = new Registration();
            // ByteBuffer reads the length big-endian, the order the authenticator data uses. For a
            // 32-byte id the bytes are 0x00 0x20.
            registration.credentialId = new byte[authData.getShort()];
            authData.get(registration.credentialId);
            assertEquals(credential.getString("id"), b64(registration.credentialId));
            // Everything after the credential id is taken as the COSE key, so this parse expects
            // no extension data after it.
            byte[] cose = Arrays.copyOfRange(authData.array(), authData.position(), authData.limit());
            @SuppressWarnings("unchecked")
            Map<Object, Object> key = (Map<Object, Object>) new Cbor().decode(cose);
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            // The key is rebuilt on the P-256 curve (secp256r1), which ES256 uses.
            parameters.init(new ECGenParameterSpec("secp256r1"));
            // COSE labels -2 and -3 are the x and y coordinates. They are read as unsigned
            // big-endian integers, so a leading 1 bit does not make them negative.
            ECPoint point = new ECPoint(new BigInteger(1, (byte[]) key.get(-2L)), new BigInteger(1, (byte[]) key.get(-3L)));
            // COSE label 3 is the algorithm, and -7 is ES256.
            assertEquals(-7L, key.get(3L));
            registration.publicKey = KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
            return registration;
        }

        /**
         * Signs in with the registered passkey: the provider offers it for the app, the user picks
         * it (answering the lock screen if one comes), and the assertion must verify with the
         * public key kept at registration. Gives the credential JSON.
         */
        JSONObject signIn(Registration registration, String userVerification, java.util.function.Consumer<Activity> user) throws Exception {
            // allowCredentials names only this registration's id, so exactly one entry is expected
            // back.
            JSONObject options = new JSONObject()
                    .put("challenge", b64(random()))
                    .put("rpId", RP)
                    .put("allowCredentials", new JSONArray().put(new JSONObject().put("type", "public-key").put("id", b64(registration.credentialId))))
                    .put("userVerification", userVerification)
                    .put("timeout", 60000);
            GetPublicKeyCredentialOption option = new GetPublicKeyCredentialOption(options.toString());
            List<CredentialEntry> entries = getEntries(new BeginGetPublicKeyCredentialOption(option.getCandidateQueryData(), "passkey", options.toString()));
            assertEquals(1, entries.size());
            // The entry is started with the app's get option, as the system does when the user
            // picks it.
            LoginRequestPushNotification screen = choose(((PublicKeyCredentialEntry) entries.get(0)).getPendingIntent(), option);
            if (!screen.isFinishing())
                user.accept(screen);
            JSONObject credential = new JSONObject(((PublicKeyCredential) got(screen)).getAuthenticationResponseJson());
            JSONObject response = credential.getJSONObject("response");

            byte[] clientDataJson = unb64(response.getString("clientDataJSON"));
            // The client data must be a get ceremony echoing this sign-in's challenge.
            JSONObject clientData = new JSONObject(new String(clientDataJson));
            assertEquals("webauthn.get", clientData.getString("type"));
            assertEquals(options.getString("challenge"), clientData.getString("challenge"));
            byte[] authenticatorData = unb64(response.getString("authenticatorData"));
            // The authenticator data must again open with the SHA-256 of the RP id.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(RP.getBytes()), Arrays.copyOf(authenticatorData, 32));
            // Byte 32 is the flags byte. Bit 0x04 means the user was verified, and it is only
            // required when the request says "required".
            if (userVerification.equals("required"))
                assertEquals("user verified", 0x04, authenticatorData[32] & 0x04);

            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(registration.publicKey);
            // The signed message is the authenticator data followed by the SHA-256 of the client
            // data JSON. SHA256withECDSA reads the DER signature WebAuthn uses for ES256.
            verifier.update(authenticatorData);
            verifier.update(MessageDigest.getInstance("SHA-256").digest(clientDataJson));
            assertTrue("the assertion verifies with the registered key", verifier.verify(unb64(response.getString("signature"))));
            return credential;
        }
    }

    // ---- what the system does between the app and the provider ----

    static CredentialProviderService provider() {
        // A new service for each request, so no state is kept on the service object between
        // requests.
        return Robolectric.buildService(CredentialProviderService.class).create().get();
    }

    static List<CredentialEntry> getEntries(BeginGetCredentialOption option) {
        Object[] answer = new Object[1];
        // The request comes from SHOP. The receiver's answer is read right after the call with no
        // waiting, so the provider must answer before returning.
        provider().onBeginGetCredentialRequest(new BeginGetCredentialRequest(Collections.singletonList(option), caller(SHOP)),
                new CancellationSignal(), new OutcomeReceiver<BeginGetCredentialResponse, androidx.credentials.exceptions.GetCredentialException>() {
                    @Override
                    public void onResult(BeginGetCredentialResponse response) {
                        answer[0] = response;
                    }

                    @Override
                    public void onError(androidx.credentials.exceptions.GetCredentialException error) {
                        // An error is kept in the same slot so the assertion below prints it. If
                        // there is no answer at all, it prints "null".
                        answer[0] = error;
                    }
                });
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof BeginGetCredentialResponse);
        return ((BeginGetCredentialResponse) answer[0]).getCredentialEntries();
    }

    static List<CreateEntry> createEntries(BeginCreateCredentialRequest request) {
        Object[] answer = new Object[1];
        // Same pattern as getEntries: the create answer must arrive during the call, and an error
        // fails the assertion with its text.
        provider().onBeginCreateCredentialRequest(request, new CancellationSignal(),
                new OutcomeReceiver<BeginCreateCredentialResponse, androidx.credentials.exceptions.CreateCredentialException>() {
                    @Override
                    public void onResult(BeginCreateCredentialResponse response) {
                        answer[0] = response;
                    }

                    @Override
                    public void onError(androidx.credentials.exceptions.CreateCredentialException error) {
                        answer[0] = error;
                    }
                });
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof BeginCreateCredentialResponse);
        return ((BeginCreateCredentialResponse) answer[0]).getCreateEntries();
    }

    static android.service.credentials.CallingAppInfo frameworkCaller(String packageName) {
        // The framework's form of the caller, with the same made-up signing info as caller, so
        // both describe one app.
        return new android.service.credentials.CallingAppInfo(packageName, signingInfo(packageName));
    }

    /** The user picks an entry of a get request: the system starts it with the app's request. */
    static LoginRequestPushNotification choose(PendingIntent entry, CredentialOption option) {
        // The Jetpack option is rebuilt as a framework option from its type, request data and
        // candidate data, and wrapped in the get request extra. The returned screen's type is
        // inferred from the call site.
        return startPending(entry, intent -> intent.putExtra(
                android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST,
                new android.service.credentials.GetCredentialRequest(frameworkCaller(SHOP), Collections.singletonList(
                        new android.credentials.CredentialOption.Builder(option.getType(), option.getRequestData(),
                                option.getCandidateQueryData()).build()))));
    }

    /** The user picks an entry of a create request. */
    static LoginRequestPushNotification choose(PendingIntent entry, CreateCredentialRequest request) {
        // The create request goes in as the framework's create request extra with the request's
        // type and credential data.
        return startPending(entry, intent -> intent.putExtra(
                android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
                new android.service.credentials.CreateCredentialRequest(frameworkCaller(SHOP), request.getType(), request.getCredentialData())));
    }

    /** The credential the app receives. */
    static Credential got(Activity screen) {
        // resultOf waits for the screen to finish and asserts RESULT_OK before the get response
        // extra is read.
        android.credentials.Credential credential = resultOf(screen).getParcelableExtra(
                android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE,
                android.credentials.GetCredentialResponse.class).getCredential();
        // createFrom picks the Jetpack class from the type, so a password becomes a
        // PasswordCredential and a passkey a PublicKeyCredential.
        return Credential.createFrom(credential.getType(), credential.getData());
    }

    /** What the app receives for a create request: the response data, or the exception's type. */
    static Object created(Activity screen) {
        android.credentials.CreateCredentialResponse response = resultOf(screen).getParcelableExtra(
                android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE,
                android.credentials.CreateCredentialResponse.class);
        // A response extra means success, and its data Bundle is returned. Otherwise the exception
        // extra's type string is returned.
        if (response != null)
            return response.getData();
        // Both paths pass through resultOf, so a refusal must still finish with RESULT_OK to be
        // read here.
        return shadowOf(screen).getResultIntent().getParcelableExtra(android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION,
                android.credentials.CreateCredentialException.class).getType();
    }
}
