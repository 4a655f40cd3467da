/*
 * Drives, under Robolectric, the two ways a fresh install takes over an account that already
 * exists on the server. One is recovery, once the e-mail is confirmed and the security question
 * answered; the other is pairing, by scanning a code that carries a token and a key. Both flows
 * begin with the device set-up look-up and end in setNewPinAndLogIn. That helper sets a new PIN on
 * the pad, checks that this install stored the account's id, address, PIN and key, and then logs
 * in with the new PIN. The recovery test shortens the stub server's poll timeout and restores it
 * in a finally block.
 */
package com.log.me.once.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.log.me.once.R;
import com.log.me.once.activities.Change_Passcode;
import com.log.me.once.activities.ConfirmTokenActivity;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.NewDeviceSetupScreen;
import com.log.me.once.activities.QRScannerActivity;
import com.log.me.once.activities.RecoverAccountActivity;
import com.log.me.once.activities.WelcomeScreenActivity;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.SecureRandom;
import java.time.Duration;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** Recovering the account on a second install, pairing it by a scanned code. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest extends AccountSteps {
    /**
     * Runs before each test because loginName is static and would otherwise keep a value set in an
     * earlier test of the same run.
     */
    @Before
    public void freshProcess() {
        // No login screen of an earlier test is alive in this install's process.
        LogMeOnceActivity.loginName = null;
    }

    /**
     * Types the address and presses the "already have an account" button, then returns the screen
     * so the caller can check which screen it started.
     */
    private static NewDeviceSetupScreen lookUp(String email) {
        NewDeviceSetupScreen setUp = Robolectric.buildActivity(NewDeviceSetupScreen.class).setup().get();
        ((EditText) setUp.findViewById(R.id.editEmail)).setText(email);
        setUp.findViewById(R.id.btnAlreadyHaveAcct).performClick();
        return setUp;
    }

    /** A new PIN on the pad the recovery or pairing opened; the account is then this device's. */
    private static void setNewPinAndLogIn(Intent padIntent, Account account, String newPin) {
        // The pad comes from the intent that the recovery or the scanner started, not from one
        // built here.
        Change_Passcode pad = open(padIntent);
        // The pad takes a PIN only when it is entered twice with the same digits, so both entries
        // are needed before it moves on.
        typePin(pad, newPin);
        typePin(pad, newPin);
        nextScreen(pad, WelcomeScreenActivity.class);

        // The global preferences record which user was last active and the set of user ids this
        // install knows.
        SharedPreferences global = SecurePreferences.create(SecurePreferences.GlobalName, context());
        assertEquals(account.id, global.getInt("lastUserId", 0));
        assertTrue(global.getStringSet("users", null).contains(String.valueOf(account.id)));
        assertEquals(newPin, account.prefs().getString("pin", null));
        assertEquals(account.email, account.prefs().getString("username", null));
        // The key is stored as Base64, and it must decode to exactly the bytes the account was
        // created with.
        assertArrayEquals(account.key, Base64.decode(account.prefs().getString("key", ""), Base64.DEFAULT));

        // logIn uses account.pin, so it is updated here before login; otherwise logIn would use
        // the old PIN.
        account.pin = newPin;
        logIn(account);
    }

    @Test
    public void aSecondInstallRecoversTheAccountOnceTheEmailIsConfirmedAndTheAnswerGiven() throws Exception {
        // The account starts with PIN 111111, and each flow replaces it with a new PIN on this
        // install.
        Account account = elsewhere(newEmail("lost"), "111111");
        // With a 300 ms timeout, polls that go unconfirmed expire within the one-second wait below
        // instead of holding it up. The finally block puts back the 25 s value.
        server.setRecoveryPollTimeout(Duration.ofMillis(300));
        try {
            NewDeviceSetupScreen setUp = lookUp(account.email);
            ConfirmTokenActivity confirm = open(nextScreen(setUp, ConfirmTokenActivity.class));
            // Unconfirmed, each poll times out and the next one starts.
            long later = System.currentTimeMillis() + 1000;
            // At 300 ms per poll, one second covers about three polls that time out unconfirmed.
            waitUntil("a few polls", () -> System.currentTimeMillis() > later);
            // The screen is still open, so a poll that times out starts the next poll and does not
            // end the confirmation.
            assertFalse(confirm.isFinishing());
            // Confirming through the admin endpoint lets the next poll succeed, and the screen
            // then moves on to the question.
            admin("/admin/recovery/confirm", "username", account.email);
            RecoverAccountActivity recover = open(nextScreen(confirm, RecoverAccountActivity.class));
            assertEquals("First pet?", ((TextView) recover.findViewById(R.id.txtQuestion)).getText().toString());

            ((EditText) recover.findViewById(R.id.editAnswer)).setText("cat");
            recover.findViewById(R.id.btnRecoverAccount).performClick();
            // A wrong answer keeps the screen open and puts the error on the answer field's
            // layout.
            assertEquals(recover.getString(R.string.wrong_answer), ((TextInputLayout) recover.findViewById(R.id.inputLayoutAnswer)).getError());

            ((EditText) recover.findViewById(R.id.editAnswer)).setText(" Rex ");
            // The answer is accepted with spaces around it, and the pad opened next finishes the
            // takeover.
            recover.findViewById(R.id.btnRecoverAccount).performClick();
            setNewPinAndLogIn(nextScreen(recover, Change_Passcode.class), account, "975310");
        } finally {
            // Restores the default timeout even if an assertion above failed, so later tests keep
            // their long polls.
            server.setRecoveryPollTimeout(Duration.ofSeconds(25));
        }
    }

    @Test
    public void aSecondInstallPairsByScanningTheCodeTheOtherDeviceShows() throws Exception {
        Account account = elsewhere(newEmail("paired"), "111111");
        // A random 32-byte key travels inside the code. The server's pairing record holds the
        // account key encrypted under it.
        byte[] qrKey = new byte[32];
        new SecureRandom().nextBytes(qrKey);
        // The pairing is registered with the account key encrypted under the code's key, and the
        // server returns the token that the code names.
        String token = admin("/admin/pair", "username", account.email, "secret", Tools.encrypt(account.key, qrKey)).getString("token");
        // The code joins the scheme, the token and the URL-safe Base64 of the code's key,
        // separated by a slash.
        String code = "lmo-pair://" + token + "/" + java.util.Base64.getUrlEncoder().encodeToString(qrKey);

        // The look-up sees the pairing under way and opens the scanner, its please-wait dialog closed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the pairing under way, the look-up goes to the scanner and not to e-mail
        // confirmation.
        Intent scan = nextScreen(lookUp(account.email), QRScannerActivity.class);
        // The please-wait dialog that the look-up showed must be closed by the time the scanner
        // opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        QRScannerActivity scanner = open(scan);
        // Hands the code to the scanner view as though the camera had read it.
        ZBarScannerView.showCode(code);
        // A valid code opens the PIN pad, and setNewPinAndLogIn checks that the account's key
        // arrived intact.
        setNewPinAndLogIn(nextScreen(scanner, Change_Passcode.class), account, "864200");

        // The code works once.
        QRScannerActivity again = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
        // The same code again, shown to a second scanner after the first one has been used.
        ZBarScannerView.showCode(code);
        // The refusal arrives asynchronously, so the test waits for its toast.
        waitUntil("the refusal", () -> "This pairing code is not valid any more".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the scanner stays open so another code can be tried.
        assertFalse(again.isFinishing());
    }
}
