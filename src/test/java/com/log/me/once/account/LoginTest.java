/*
 * Drives the login screen against the stub server and checks what a login leaves behind: the
 * current user, the session token in memory and in the user's preferences, the registered device,
 * and a signing key whose public half the server holds. Further tests cover input refused before
 * any request, a business account, a second login screen, the drawer's actions including offline
 * mode, and logout. Server state is read while holding the store's monitor.
 */
package com.log.me.once.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.log.me.once.R;
import com.log.me.once.activities.HelpLogmeOnce;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.PasswordGeneratorActivityForExternal;
import com.log.me.once.activities.Starting;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Config;
import com.log.me.once.helpers.GlobalApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import stubserver.Store;

/** Login, the login screen's drawer, logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountSteps {
    /**
     * Counts the server's sessions for this user id, reading the map while holding the store's
     * monitor.
     */
    private static int sessionsOf(int userId) {
        synchronized (server.state()) {
            return (int) server.state().sessionsByToken.values().stream().filter(s -> s.userId == userId).count();
        }
    }

    @Test
    public void loggingInWithThePinOpensTheTabHostAndRegistersTheDevice() throws Exception {
        Account account = createAccount(newEmail("login"), "123456");
        // createAccount stored this user as lastUserId, which is why the screen comes up with the
        // e-mail already filled in.
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        // The last user's e-mail is filled in.
        assertEquals(account.email, ((EditText) login.findViewById(R.id.login_screen_email)).getText().toString());
        ((EditText) login.findViewById(R.id.login_screen_pin)).setText("123456");
        login.findViewById(R.id.login_screen_login).performClick();
        // nextScreen passes over any permission requests started before the tab host.
        nextScreen(login, Starting.class);

        SharedPreferences prefs = account.prefs();
        assertEquals(account.id, Config.user.getId());
        // The token kept as lastAuthToken is the one the app now sends, and the server maps it to
        // this user below.
        assertEquals(prefs.getString("lastAuthToken", null), GlobalApplication.AUTHTOKEN);
        assertTrue(SecurePreferences.create(SecurePreferences.GlobalName, context()).getStringSet("users", null)
                .contains(String.valueOf(account.id)));
        synchronized (server.state()) {
            Store.User user = server.state().users.get(account.id);
            // The device caches the key hash and salt that the server holds for this user.
            assertEquals(user.keyHash, prefs.getString("keyHashCache", null));
            assertEquals(user.keySalt, prefs.getString("keySalt", null));
            assertEquals(account.id, server.state().sessionsByToken.get(GlobalApplication.AUTHTOKEN).userId);

            // The server keeps the public half of the key the device signs its answers with.
            Store.Device device = server.state().devices.get(prefs.getInt("deviceId", 0));
            assertEquals(account.id, device.userId);
            // Signing with the private key the device stored (PKCS#8, Android Base64) and
            // verifying with the public key the server kept (X.509, JDK Base64) passes only if the
            // two are halves of one EC key pair.
            Signature sign = Signature.getInstance("SHA256withECDSA");
            sign.initSign(KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(prefs.getString("privateKey", ""), Base64.DEFAULT))));
            sign.update("challenge".getBytes());
            byte[] signature = sign.sign();
            PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(java.util.Base64.getDecoder().decode(device.publicKey)));
            Signature verify = Signature.getInstance("SHA256withECDSA");
            verify.initVerify(publicKey);
            verify.update("challenge".getBytes());
            assertTrue(verify.verify(signature));
        }
    }

    @Test
    public void anEmptyEmailOrAWrongPinIsRefusedWithoutAskingTheServer() throws Exception {
        // The stored PIN is 123456, so 654321 below is wrong.
        Account account = createAccount(newEmail("careful"), "123456");
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        EditText email = login.findViewById(R.id.login_screen_email), pin = login.findViewById(R.id.login_screen_pin);

        email.setText("");
        pin.setText("123456");
        login.findViewById(R.id.login_screen_login).performClick();
        assertEquals(login.getString(R.string.login_screen_email_empty), email.getError().toString());

        email.setText(account.email);
        pin.setText("654321");
        login.findViewById(R.id.login_screen_login).performClick();
        // Both errors are set right after the click, so each check runs on the device without
        // waiting for a reply.
        assertEquals(login.getString(R.string.login_screen_pin_wrong), pin.getError().toString());

        // Idling runs anything the clicks posted, so the missing next screen and the zero sessions
        // below mean no login was attempted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, sessionsOf(account.id));
        assertFalse(account.prefs().contains("lastAuthToken"));
    }

    @Test
    public void aBusinessAccountLogsInOnItsDomainsServer() throws Exception {
        // businessAccount exists only on the server, so the next lines store what the device keeps
        // after sign-up, plus the business domain.
        Account account = businessAccount(newEmail("clerk"), "Acme");
        account.pin = "121212";
        account.prefs().edit().putString("username", account.email).putString("domain", businessDomain()).putString("pin", account.pin)
                .putString("key", Base64.encodeToString(account.key, Base64.DEFAULT)).commit();
        SecurePreferences.create(SecurePreferences.GlobalName, context()).edit().putInt("lastUserId", account.id).commit();

        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        assertEquals(login.getString(R.string.login_screen_domain, businessDomain()),
                ((android.widget.TextView) login.findViewById(R.id.login_screen_domain)).getText().toString());
        logIn(account);
        assertEquals("https://" + businessDomain(), GlobalApplication.SERVER_URL);
        assertEquals(1, sessionsOf(account.id));
    }

    @Test
    public void theFirstLoginScreenResumesAfterASecondOneWasClosed() throws Exception {
        Account account = createAccount(newEmail("twice"), "123456");
        // With a domain stored, the screen shows the domain row for this prefilled e-mail.
        account.prefs().edit().putString("domain", businessDomain()).commit();
        ActivityController<LogMeOnceActivity> first = Robolectric.buildActivity(LogMeOnceActivity.class).setup();
        first.pause().stop();
        // A second login screen runs its whole life while the first is stopped; the first must
        // still react to its own fields afterwards.
        Robolectric.buildActivity(LogMeOnceActivity.class).setup().pause().stop().destroy();
        first.restart().start().resume();
        View domainRow = first.get().findViewById(R.id.login_screen_domain_row);
        assertEquals(View.VISIBLE, domainRow.getVisibility());
        ((EditText) first.get().findViewById(R.id.login_screen_email)).setText("");
        assertEquals(View.GONE, domainRow.getVisibility());
    }

    @Test
    public void theDrawerOffersTheGeneratorHelpReportLogsOfflineModeAndExit() throws Exception {
        Account account = createAccount(newEmail("offline"), "123456");
        // Logging in first leaves on the device the vault that offline mode opens later; a new
        // login screen is then opened for the drawer.
        logIn(account);
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        login.findViewById(R.id.login_screen_menu).performClick();

        login.findViewById(R.id.llPassGen).performClick();
        nextScreen(login, PasswordGeneratorActivityForExternal.class);
        login.findViewById(R.id.help_center).performClick();
        nextScreen(login, HelpLogmeOnce.class);

        login.findViewById(R.id.report).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does.
        Intent report = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertTrue(report.getData().toString().startsWith("mailto:support"));
        login.findViewById(R.id.send_logs).performClick();
        Intent logs = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, logs.getAction());
        assertNotNull(logs.getStringExtra(Intent.EXTRA_TEXT));

        try {
            login.findViewById(R.id.ll_OfflineMode).performClick();
            // Accepting the prompt turns offline mode on; idling runs what the click posted.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(GlobalApplication.getIsOfflineMode(login));
            // Offline, the PIN opens the vault kept on the device from the last login without asking the server.
            ((EditText) login.findViewById(R.id.login_screen_pin)).setText("123456");
            login.findViewById(R.id.login_screen_login).performClick();
            nextScreen(login, Starting.class);
            // There is still one session, the one from the earlier logIn, because the offline
            // login made none.
            assertEquals(1, sessionsOf(account.id));
        } finally {
            // Resets the static offline flag so that later tests in this JVM do not start offline.
            GlobalApplication.isOfflineMode = false;
        }

        LogMeOnceActivity again = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        again.findViewById(R.id.tv_logout).performClick();
        assertTrue(again.isFinishing());
    }

    /** Answers yes to the logout prompt; the login screen it opens. */
    private static void confirmLogout(android.app.Activity from) {
        // The latest alert dialog must be the logout prompt, which is checked by its message.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(from.getString(R.string.are_u_sure_want_to_logout), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextScreen(from, LogMeOnceActivity.class);
    }

    @Test
    public void backOnTheTabHostOrTheDrawersLogOutLogsOutToTheLoginScreen() throws Exception {
        Account account = createAccount(newEmail("leaving"), "123456");
        Starting tabHost = open(logIn(account));
        tabHost.onBackPressed();
        confirmLogout(tabHost);
        assertFalse(account.prefs().contains("lastAuthToken"));
        // Logout clears the token in both places, the saved lastAuthToken and the in-memory
        // AUTHTOKEN (now empty), and drops the current user.
        assertEquals("", GlobalApplication.AUTHTOKEN);
        assertNull(Config.user);

        // The drawer of the screen a tab shows.
        tabHost = open(logIn(account));
        // The current tab's activity is reachable because RealTabHost lets the real TabHost and
        // LocalActivityManager start it.
        android.app.Activity dashboard = tabHost.getLocalActivityManager().getCurrentActivity();
        dashboard.findViewById(R.id.tv_logout).performClick();
        // The prompt comes from the dashboard, and the login screen is started from it, not from
        // the tab host.
        confirmLogout(dashboard);
        assertFalse(account.prefs().contains("lastAuthToken"));
        assertNull(Config.user);
    }
}
