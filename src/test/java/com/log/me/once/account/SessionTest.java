/*
 * Checks where a launch from the splash screen sends a user, and how the session token is kept,
 * restored and renewed. The token lives in the per-user preferences and in GlobalApplication's
 * static fields. Several tests clear Config.user or AUTHTOKEN by hand to stand for a new process,
 * then check that the app loads them again. The stub server expires a session on request.
 * siteOnServer reads the server's site records under the state's lock to tell whether a save
 * reached it.
 */
package com.log.me.once.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.log.me.once.R;
import com.log.me.once.activities.AddApplication2;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.SplashActivity;
import com.log.me.once.activities.Starting;
import com.log.me.once.autofill.AutofillSiteUpdate;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.models.UserVerified;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launch's routes; keeping, restoring and renewing the session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AccountSteps {
    /**
     * Builds the splash screen and returns the intent it started, with nextScreen checking that
     * its class is the expected one.
     */
    private static Intent launch(Class<? extends android.app.Activity> expected) {
        return nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get(), expected);
    }

    /**
     * The lock is taken on the same object the other tests lock, so the sites map is not read
     * while it is being changed.
     */
    private static boolean siteOnServer(int userId, String name) {
        synchronized (server.state()) {
            return server.state().sites.values().stream().anyMatch(s -> s.userId == userId && name.equals(s.name));
        }
    }

    @Test
    public void aUserWithoutATokenIsSentToLogin() throws Exception {
        // The account was created but never logged in, so no token is stored, and the launch must
        // go to login.
        createAccount(newEmail("tokenless"), "123456");
        launch(LogMeOnceActivity.class);
    }

    @Test
    public void aRelaunchRestoresTheSessionUntilTheServerExpiresIt() throws Exception {
        Account account = createAccount(newEmail("back"), "123456");
        logIn(account);
        // The user object is cleared so the relaunch has to load it again from the stored session.
        Config.user = null;

        launch(Starting.class);
        // Matching ids show that the relaunch restored the session from the stored token.
        assertEquals(account.id, Config.user.getId());

        // Once the server has expired the token, the same launch goes to login, and the stored
        // token is dropped.
        admin("/admin/expire", "username", account.email);
        launch(LogMeOnceActivity.class);
        assertFalse(account.prefs().contains("lastAuthToken"));
    }

    @Test
    public void theTabHostReloadsTheUserWhenItsProcessComesBack() throws Exception {
        Account account = createAccount(newEmail("restored"), "123456");
        Intent tabs = logIn(account);
        // The tab host is built from the intent login returned, and the state it saves is kept for
        // the recreation below.
        ActivityController<Starting> before = Robolectric.buildActivity(Starting.class, tabs).setup();
        Bundle saved = new Bundle();
        before.saveInstanceState(saved);
        // The token is kept to check that the recreated host restores the same value and does not
        // just create a new one.
        String token = GlobalApplication.AUTHTOKEN;

        // A new process: nothing in memory.
        Config.user = null;
        GlobalApplication.AUTHTOKEN = "";
        // Recreating from the saved bundle is the path taken when the process comes back; it must
        // reload both the user and the token.
        Robolectric.buildActivity(Starting.class, tabs).setup(saved);
        assertEquals(account.id, Config.user.getId());
        assertEquals(token, GlobalApplication.AUTHTOKEN);
    }

    @Test
    public void aSaveAfterExpiryLogsInAgainWithTheCachedKeyHashOnlyForAVerifiedUser() throws Exception {
        Account account = createAccount(newEmail("renewed"), "123456");
        logIn(account);
        // The token from before expiry; a renewal must replace it.
        String expired = account.prefs().getString("lastAuthToken", null);
        admin("/admin/expire", "username", account.email);

        Site verified = new Site();
        verified.setName("Verified save");
        verified.login.setUrl("https://shop.example");
        // The UserVerified carries the account id, which lets the save log in again after the
        // server refuses the expired token.
        new AutofillSiteUpdate(verified, context(), new UserVerified(account.id, "pin")).execute();
        waitUntil("the site on the server", () -> siteOnServer(account.id, "Verified save"));
        String renewed = account.prefs().getString("lastAuthToken", null);
        // A renewed token differs from the expired one, and it is kept both in preferences and in
        // the static field.
        assertNotEquals(expired, renewed);
        assertEquals(renewed, GlobalApplication.AUTHTOKEN);

        // Without a verification the expired session drops the token.
        admin("/admin/expire", "username", account.email);
        Site unverified = new Site();
        unverified.setName("Unverified save");
        unverified.login.setUrl("https://shop.example");
        // The same kind of save as above, but with no UserVerified, so there is no renewal and the
        // session ends.
        new AutofillSiteUpdate(unverified, context()).execute();
        // The expiry is handled in the background, so the test waits for the static flag.
        waitUntil("the session dropped", () -> GlobalApplication.AUTHEXPIRED);
        assertFalse(account.prefs().contains("lastAuthToken"));
        assertNull(GlobalApplication.AUTHTOKEN);
        assertFalse(siteOnServer(account.id, "Unverified save"));
        // The unverified save was lost, and the earlier verified one is still on the server.
        assertTrue(siteOnServer(account.id, "Verified save"));
    }

    @Test
    public void aSiteSavedWithAnExpiredSessionLogsOut() throws Exception {
        Account account = createAccount(newEmail("expired"), "123456");
        logIn(account);
        // The editor opens with the session valid; the form is filled before the server expires
        // it.
        AddApplication2 editor = Robolectric.buildActivity(AddApplication2.class, new Intent(context(), AddApplication2.class)).setup().get();
        ((EditText) editor.findViewById(R.id.edName)).setText("Shop");
        ((EditText) editor.findViewById(R.id.edLink)).setText("https://shop.example");
        ((EditText) editor.findViewById(R.id.edUsername)).setText("ann");
        ((EditText) editor.findViewById(R.id.edPassword)).setText("secret");
        // The expiry happens after the form is filled and before Save, so only the save request
        // meets it.
        admin("/admin/expire", "username", account.email);

        editor.findViewById(R.id.btnSave).performClick();
        // An expired session at save time sends the user to login and clears the stored token, and
        // the site is not created.
        nextScreen(editor, LogMeOnceActivity.class);
        assertFalse(account.prefs().contains("lastAuthToken"));
        assertFalse(siteOnServer(account.id, "Shop"));
    }
}
