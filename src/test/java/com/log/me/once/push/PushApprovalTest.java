/*
 * Each test has the stub server create a login request of one type through its /admin endpoints.
 * The test then delivers the push or scans the code and answers the request on the
 * LoginRequestPushNotification screen. The server's request record, looked up by challenge, is
 * what the tests judge by: its status leaves pending for approved or denied. On approval it holds
 * the account key encrypted with the request's secret, which the test decrypts and compares.
 * GCMIntentService's static fields expose the picture and countdown state left by the last push.
 */
package com.log.me.once.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.util.Base64;

import com.log.me.once.R;
import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.activities.QRScannerActivity;
import com.log.me.once.extension.Tools;
import com.log.me.once.fcm.GCMIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zbar.ZBarScannerView;
import stubserver.Store;

/** Answering login, 2FA, fingerprint and PIN requests of other clients, by push or by a scanned code. */
@RunWith(RobolectricTestRunner.class)
public class PushApprovalTest extends PushTestSupport {
    /**
     * The record is looked up under the server state's lock, and its fields are then read by the
     * caller outside that lock.
     */
    private static Store.LoginRequest request(String challenge) {
        synchronized (server.state()) {
            return server.state().loginRequests.get(challenge);
        }
    }

    /** The request notification the push put up, opened as the user taps it. */
    private static LoginRequestPushNotification tapNotification() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be up. The saved intent of its content PendingIntent is
        // opened as a tap would open it.
        assertEquals(1, shown.size());
        return open(shadowOf(shown.get(0).contentIntent).getSavedIntent());
    }

    @Test
    public void approvesAPinRequestWithTheRightPinOnly() throws Exception {
        Account a = createAccount(newEmail("approve"), "123456");
        login(a);
        // The server's reply supplies the challenge and secret used later. Only a pin-request push
        // may reach the device.
        JSONObject asked = new JSONObject(call("POST", "/admin/login-request", form("username", a.email, "type", "pin")));
        assertEquals(List.of("pin-request"), deliverPushes(deviceId(a)));

        LoginRequestPushNotification screen = tapNotification();
        shadowOf(Looper.getMainLooper()).idle();
        // A Personal licence gets no details of where the request came from on the second page.
        assertEquals("", ((TextView) screen.findViewById(R.id.txtEmail)).getText().toString());
        // A wrong PIN only shows a toast, and the request stays pending on the server.
        typePin(screen, "654321");
        assertEquals(context().getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("pending", request(asked.getString("challenge")).status);

        typePin(screen, "123456");
        String challenge = asked.getString("challenge");
        // The answer arrives later, so the status is polled. Any non-pending status ends the wait,
        // so a wrong outcome fails the next assertion instead of timing out.
        waitUntil("the answer recorded", () -> !request(challenge).status.equals("pending"));
        Store.LoginRequest answered = request(challenge);
        assertEquals("approved", answered.status);
        assertEquals("pin", answered.verified);
        assertEquals(deviceId(a), (int) answered.answeredBy);
        // The requesting client gets the master key, encrypted with the request's secret.
        assertArrayEquals(a.key, Tools.decryptBytes(answered.secretBlob, Base64.decode(asked.getString("secret"), Base64.DEFAULT)));
        waitUntil("the request screen closed", screen::isFinishing);
    }

    @Test
    public void approvesAWebLoginFromAScannedCode() throws Exception {
        Account a = createAccount(newEmail("qr"), "123456");
        login(a);
        JSONObject code = new JSONObject(call("POST", "/admin/qr-login", form("username", a.email)));

        QRScannerActivity scanner = open(new Intent(context(), QRScannerActivity.class));
        // The server's code text is fed to the scanner view, and the activity the scanner starts
        // next is the request screen.
        ZBarScannerView.showCode(code.getString("qr"));
        LoginRequestPushNotification screen = open(waitForNextActivity(scanner));
        typePin(screen, "123456");
        String challenge = code.getString("challenge");
        waitUntil("the answer recorded", () -> request(challenge).status.equals("approved"));
        assertArrayEquals(a.key, Tools.decryptBytes(request(challenge).secretBlob,
                Base64.decode(code.getString("secret"), Base64.URL_SAFE)));
    }

    @Test
    public void deniesALoginRequestFromTheNotification() throws Exception {
        Account a = createAccount(newEmail("deny"), "123456");
        login(a);
        JSONObject asked = new JSONObject(call("POST", "/admin/login-request", form("username", a.email, "type", "login")));
        assertEquals(List.of("login-request"), deliverPushes(deviceId(a)));

        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The first notification action must be the deny action. Its saved intent is opened
        // directly, with no screen in between, and a denied request carries no secretBlob.
        assertEquals(context().getString(R.string.push_deny), shown.actions[0].title.toString());
        open(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        String challenge = asked.getString("challenge");
        waitUntil("the denial recorded", () -> request(challenge).status.equals("denied"));
        assertNull(request(challenge).secretBlob);
    }

    @Test
    public void theServerRefusesAnAnswerSignedWithAnotherKey() throws Exception {
        Account a = createAccount(newEmail("forged"), "123456");
        login(a);
        JSONObject asked = new JSONObject(call("POST", "/admin/login-request", form("username", a.email, "type", "login")));
        deliverPushes(deviceId(a));
        // A fresh P-256 key pair is generated, and its PKCS#8-encoded private key replaces the
        // stored privateKey, so the answer is signed with a key the server was never given.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
        generator.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        a.prefs().edit().putString("privateKey", Base64.encodeToString(generator.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP)).commit();

        LoginRequestPushNotification screen = tapNotification();
        screen.findViewById(R.id.txtAccept).performClick();
        // The refusal appears as a toast, while the request stays pending and the screen stays
        // open.
        waitUntil("the refusal shown", () -> "Invalid signature".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("pending", request(asked.getString("challenge")).status);
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void aRequestWithoutAPictureShowsNoneOfTheRequestBefore() throws Exception {
        Account a = createAccount(newEmail("picture"), "123456");
        login(a);
        // The first push carries an image URL, and imgFile becoming non-null shows the picture was
        // saved.
        deliver(Map.of("command", "login-request", "data", new JSONObject().put("username", a.email)
                .put("image", server.baseUrl() + "/images/requester.png").toString()));
        waitUntil("the picture saved", () -> GCMIntentService.imgFile != null);
        tapNotification();

        // A second push without an image must leave both picture fields null, so nothing carries
        // over from the earlier request.
        deliver(Map.of("command", "2fa-request", "data", new JSONObject().put("username", a.email).toString()));
        assertNull(GCMIntentService.imgFile);
        assertNull(GCMIntentService.largeIconBitmap);
    }

    @Test
    public void dismissingARequestStopsItsCountdown() throws Exception {
        Account a = createAccount(newEmail("dismiss"), "123456");
        login(a);
        call("POST", "/admin/login-request", form("username", a.email, "type", "2fa"));
        assertEquals(List.of("2fa-request"), deliverPushes(deviceId(a)));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The countdown must have started before the notification's deleteIntent is fired as a
        // swipe-away would fire it. That must reset prog to 0, and after 1.5 s it must still be 0.
        waitUntil("the countdown running", () -> GCMIntentService.prog > 0);

        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, GCMIntentService.prog);
        Thread.sleep(1500);
        assertEquals("no more ticks", 0, GCMIntentService.prog);
    }
}
