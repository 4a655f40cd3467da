/*
 * Walks the onboarding pages and the device set-up look-up. The typed address decides the next
 * screen: sign-up for an unknown address, an error for an empty or malformed one, a sheet of
 * choices for a business account, confirmation for a recovery, or login for an account this
 * install already lists. Some assertions read the stub server's recoveries under its lock to tell
 * whether a look-up started a recovery.
 */
package com.log.me.once.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.log.me.once.R;
import com.log.me.once.activities.ConfirmTokenActivity;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.NewDeviceSetupScreen;
import com.log.me.once.activities.SignUp;
import com.log.me.once.activities.SplashAntiTheft;
import com.log.me.once.activities.SplashMugShot;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.models.Branding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The onboarding pages, setting up this device by looking up the account. */
@RunWith(RobolectricTestRunner.class)
public class SetUpTest extends AccountSteps {
    /**
     * Types the address and presses the "already have an account" button, then returns the screen
     * so the test can read its error or the screen it started.
     */
    private static NewDeviceSetupScreen lookUp(String email) {
        NewDeviceSetupScreen setUp = Robolectric.buildActivity(NewDeviceSetupScreen.class).setup().get();
        ((EditText) setUp.findViewById(R.id.editEmail)).setText(email);
        setUp.findViewById(R.id.btnAlreadyHaveAcct).performClick();
        return setUp;
    }

    @Test
    public void onboardingPagesAskForThePhoneStateAndLeadToDeviceSetUp() {
        // The first onboarding page; its button leads to the page that asks for the phone state.
        SplashAntiTheft antiTheft = Robolectric.buildActivity(SplashAntiTheft.class).setup().get();
        antiTheft.findViewById(R.id.btn_next_splash_anti_theft).performClick();
        SplashMugShot mugShot = open(nextScreen(antiTheft, SplashMugShot.class));

        // The page asks for the phone state at once; once it is granted the page moves on by itself.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(mugShot).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded in the shadow application, then delivered to the page by calling
        // its result callback directly.
        shadowOf(mugShot.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        mugShot.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // With the permission granted, the page moves on to device set-up without any further tap.
        open(nextScreen(mugShot, NewDeviceSetupScreen.class));
    }

    @Test
    public void aNewAddressIsOfferedSignUp() {
        String email = newEmail("newcomer");
        // An address the server does not know leads to sign-up, and the address is passed along so
        // it need not be typed again.
        Intent signUp = nextScreen(lookUp(email), SignUp.class);
        assertEquals(email, signUp.getStringExtra("email"));
    }

    @Test
    public void anEmptyOrMalformedAddressIsRefused() {
        // A blank address is refused locally, and the error shows at once without a server round
        // trip.
        NewDeviceSetupScreen empty = lookUp(" ");
        assertEquals(empty.getString(R.string.plz_enter_email), ((TextInputLayout) empty.findViewById(R.id.inputLayoutEmail)).getError());

        // The server answers 403 for what is not an e-mail address.
        NewDeviceSetupScreen malformed = lookUp("not-an-address");
        // The malformed address does reach the server, so the error appears only after the
        // asynchronous reply.
        waitUntil("the refusal", () -> ((TextInputLayout) malformed.findViewById(R.id.inputLayoutEmail)).getError() != null);
        // No screen is started after the refusal.
        assertNull(shadowOf(malformed).getNextStartedActivity());
    }

    @Test
    public void aBusinessAccountIsChosenFromTheSheetAndBrandsTheRecovery() throws Exception {
        String email = newEmail("staff");
        // Only the business account's id is needed, to find its recovery on the server.
        int id = businessAccount(email, "Acme").id;

        NewDeviceSetupScreen setUp = lookUp(email);
        // Picks the sheet row labelled with the business domain.
        tapSheetRow(setUp, businessDomain());
        Intent confirm = nextScreen(setUp, ConfirmTokenActivity.class);

        // Choosing the business row passes the domain on, points the app at that domain's server,
        // and applies its branding before confirmation.
        assertEquals(businessDomain(), confirm.getStringExtra("domain"));
        assertEquals("https://" + businessDomain(), GlobalApplication.SERVER_URL);
        assertEquals("Acme", Branding.getInstance().getCompany());
        synchronized (server.state()) {
            // The look-up started a recovery for that business user on the server.
            assertTrue(server.state().recoveries.values().stream().anyMatch(r -> r.userId == id));
        }

        // Without a personal account the sheet also offers to create one.
        NewDeviceSetupScreen again = lookUp(email);
        // The "Click here" row leads to sign-up with the same address.
        tapSheetRow(again, "Click here");
        assertEquals(email, nextScreen(again, SignUp.class).getStringExtra("email"));
    }

    @Test
    public void anAccountThisDeviceKnowsGoesStraightToLogin() throws Exception {
        Account account = createAccount(newEmail("known"), "112233");
        // This install lists the account among its users, but no last user is set.
        SecurePreferences.create(SecurePreferences.GlobalName, context()).edit()
                .remove("lastUserId").putStringSet("users", Collections.singleton(String.valueOf(account.id))).commit();

        NewDeviceSetupScreen setUp = lookUp(account.email);
        nextScreen(setUp, LogMeOnceActivity.class);
        // The look-up marks the known account as last user and goes straight to login.
        assertEquals(account.id, SecurePreferences.create(SecurePreferences.GlobalName, context()).getInt("lastUserId", 0));
        synchronized (server.state()) {
            // No recovery was started for an account this install already holds.
            assertFalse(server.state().recoveries.values().stream().anyMatch(r -> r.userId == account.id));
        }
    }
}
