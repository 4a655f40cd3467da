/*
 * Covers fingerprint pairing and fingerprint unlock in one test. Robolectric's BiometricManager is
 * told that authentication is possible, the keystore is installed, and PairingDialog.SkipDialog is
 * cleared so the pairing offer appears after login. The test accepts the offer and touches the
 * sensor through the Prompt shadow, then waits for the stub server's device record. It then forces
 * a lock and unlocks it by touch, checking the key that the lock screen returns.
 */
package com.log.me.once.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.util.Base64;

import com.log.me.once.R;
import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.activities.Starting;
import com.log.me.once.biometric.PairingDialog;
import com.log.me.once.helpers.LockoutHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

/** Pairing the fingerprint with the account after login, and unlocking the app with it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Biometrics.Prompt.class)
public class BiometricsTest extends PushTestSupport {

    @Test
    public void pairsTheFingerprintAfterLoginAndUnlocksWithIt() throws Exception {
        Biometrics.installKeystore();
        PairingDialog.SkipDialog = false;
        ((ShadowBiometricManager) Shadow.extract(context().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        Account a = createAccount(newEmail("finger"), "123456");
        Starting tabs = open(login(a));
        // The dashboard is the tab host's current activity, and the lock screen is later started
        // from it.
        Activity dashboard = tabs.getLocalActivityManager().getCurrentActivity();

        Dialog offer = ShadowDialog.getLatestDialog();
        // The presence of the OK button tells the pairing dialog apart from a dialog shown before
        // it.
        if (offer.findViewById(R.id.btnBiometricOk) == null) {
            // Once ad consent is known (an earlier run in this process), the full-screen ad comes
            // first; a tap closes it.
            offer.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            offer = ShadowDialog.getLatestDialog();
        }
        assertEquals(context().getString(R.string.add_my_fingerprint), ((android.widget.Button) offer.findViewById(R.id.btnBiometricOk)).getText().toString());
        offer.findViewById(R.id.btnBiometricOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // touch() returns true only if the app called authenticate, so this also proves the prompt
        // was raised. The following idle runs the success callback.
        assertTrue("the fingerprint prompt is up", Biometrics.Prompt.touch());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.prefs().contains("biometrics"));
        // The verification count is compared for equality, so the wait ends only at exactly 3.
        waitUntil("the server knows PIN and fingerprint verify on this device", () -> {
            synchronized (server.state()) {
                return server.state().devices.get(deviceId(a)).verifications == 3;
            }
        });

        // The lock screen asks for the fingerprint first.
        LockoutHandler.getInstance().startLockOnTime(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A zero timeout makes the lock due at once, and the lock screen the dashboard starts is
        // opened so that touch() can answer its prompt.
        LoginRequestPushNotification lock = open(shadowOf(dashboard).getNextStartedActivity());
        assertTrue(Biometrics.Prompt.touch());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isFinishing());
        // On a fingerprint unlock, the result extra must decode from Base64 to the account's key
        // byte for byte.
        assertArrayEquals(a.key, Base64.decode(shadowOf(lock).getResultIntent().getStringExtra("result"), Base64.DEFAULT));
        assertFalse(LockoutHandler.LockInProgress);
    }
}
