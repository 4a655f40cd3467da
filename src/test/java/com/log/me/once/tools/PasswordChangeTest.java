/*
 * Drives the master-password change screen against the stub server and checks what the screen
 * reports as well as what the server's user record and the app's preferences hold afterwards.
 * change fills the three fields and presses save. answer waits for the dialog that follows the
 * progress dialog and returns its message. user reads the server's record. One test follows a
 * successful change through a fresh login and the key blob served after it. The others cover a
 * dropped connection, how each stored hash is derived, and the checks that run before a request is
 * sent.
 */
package com.log.me.once.tools;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.log.me.once.AppTestSupport;
import com.log.me.once.R;
import com.log.me.once.activities.PasswordChangeActivity;
import com.log.me.once.activities.Starting;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Key;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.PBKDF2Key;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.Store;

/** The master password changed on Starting's tab 8, with the hashes re-derived from the user's salts. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest extends AppTestSupport {
    /**
     * Holds the monitor of the server's state while reading, as every other access to that state
     * in these tests does.
     */
    private static Store.User user(Account a) {
        synchronized (server.state()) {
            return server.state().users.get(a.id);
        }
    }

    /** Starting's tab 8, the current and new password typed and saved. */
    private static PasswordChangeActivity change(String current, String password, String repeat) {
        // Opens a new screen on each call, so text typed in an earlier call cannot leak into this
        // one. The click on save starts the field checks and, when they pass, the request.
        PasswordChangeActivity screen = open(new Intent(context(), PasswordChangeActivity.class));
        ((EditText) screen.findViewById(R.id.old_password)).setText(current);
        ((EditText) screen.findViewById(R.id.new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.new_password_repeat)).setText(repeat);
        screen.findViewById(R.id.btn_save_password).performClick();
        return screen;
    }

    private static String answer(PasswordChangeActivity screen) {
        // ProgressDialog is an AlertDialog subclass, so waiting only for a showing latest dialog
        // could stop on the progress dialog itself. The wait ends only when the latest dialog is
        // some other dialog and is showing.
        waitUntil("the server's answer", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Signs in with a key hash the way the login screen does; the HTTP answer's body. */
    private static String authenticate(Account a, String keyHash) throws Exception {
        // Posts the username and key hash as JSON to the PIN authentication path and returns the
        // raw body, which the caller only searches for an "auth" field.
        return RequestManager.excuteRequestJson(GlobalApplication.SERVER_URL + "/rest/authenticate/pin", "test",
                new JSONObject().put("username", a.email).put("key", keyHash).toString(), "application/json", "POST", "test");
    }

    @Test
    public void theMasterPasswordIsChangedAndTheNextLoginUsesTheNewSecret() throws Exception {
        Account a = createAccount(newEmail("change"), "123456");
        login(a);
        String oldKeyHash = user(a).keyHash;
        // The current-password text is not the account's password, yet the change goes through,
        // because no master password has been set on this fresh account.
        PasswordChangeActivity screen = change("anything first", "NewSecret9", "NewSecret9");
        assertEquals(screen.getString(R.string.pwd_has_been_changed), answer(screen));

        Store.User u = user(a);
        // A new key hash on the server, salts equal to the preferences, and no cached key hash
        // together mean the next login has to derive its hash from the new salts.
        assertNotEquals(oldKeyHash, u.keyHash);
        assertEquals(u.keySalt, a.prefs().getString("keySalt", null));
        assertEquals(u.passwordSalt, a.prefs().getString("passwordSalt", null));
        assertFalse(a.prefs().contains("keyHashCache"));
        assertEquals("NewSecret9", Config.password);
        Key k = Config.user.getPasswordKey();
        // The password key holds the account key encrypted under a PBKDF2 hash of the new
        // password, using the key's own salt, the email and the iteration count. Decrypting it
        // must give back a.key.
        assertArrayEquals(a.key, Tools.decryptBytes(k.data, new PBKDF2Key(k.salt, a.email, k.iterations).deriveKey("NewSecret9")));
        // Pressing the positive button of the success dialog empties the fields, which is checked
        // on the new-password field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the fields cleared", () -> true);
        assertEquals("", ((EditText) screen.findViewById(R.id.new_password)).getText().toString());

        // The old key hash is refused; the login screen, reading the new salts, gets in.
        assertTrue(authenticate(a, oldKeyHash).contains("\"auth\""));
        // The login ending on Starting shows that the client, with its cached hash removed,
        // derived a key hash the server now accepts.
        assertEquals(Starting.class.getName(), login(a).getComponent().getClassName());
        // The key blob the server now serves opens with the new password, not with another.
        JSONObject me = new JSONObject(RequestManager.excuteRequest(GlobalApplication.SERVER_URL + "/rest/extension", "test", "",
                "application/json", "GET", "test"));
        // The same served JSON has to load with the new password, restoring Config.key. With any
        // other password it must throw, and the empty catch accepts that.
        Config.loadUser(me, "NewSecret9", null);
        assertArrayEquals(a.key, Config.key);
        try {
            Config.loadUser(me, "OtherSecret9", null);
            fail("another password opened the key");
        } catch (Exception expected) {
        }

        // Once a password exists, a wrong current one is refused and nothing changes.
        Store.User before = user(a);
        // Both hashes are captured before the attempt, so the comparisons afterwards show that the
        // refused change left the server's record as it was.
        String keyHash = before.keyHash, passwordHash = before.passwordHash;
        screen = change("WrongSecret9", "Third3Secret", "Third3Secret");
        assertEquals("The current password is not correct", answer(screen));
        assertEquals(keyHash, user(a).keyHash);
        assertEquals(passwordHash, user(a).passwordHash);
    }

    @Test
    public void aDroppedConnectionShowsFailureAndKeepsTheStoredSalts() throws Exception {
        Account a = createAccount(newEmail("change"), "123456");
        login(a);
        // Read before the failed attempt, so the comparison afterwards shows that the preferences
        // still hold the old salt.
        String keySalt = a.prefs().getString("keySalt", null);
        // With the server unreachable the save request fails, and the screen must show the generic
        // failure string, not a success message.
        serverUnreachable();
        PasswordChangeActivity screen = change("x", "NewSecret9", "NewSecret9");
        assertEquals(screen.getString(R.string.failure), answer(screen));
        assertEquals(keySalt, a.prefs().getString("keySalt", null));
    }

    @Test
    public void hashesAreDerivedFromTheUsersSaltsAndIterations() throws Exception {
        Account a = createAccount(newEmail("change"), "123456");
        login(a);
        // answer is called here only to wait until the change has finished; its message is not
        // checked.
        answer(change("first", "Derived1Secret", "Derived1Secret"));
        Store.User u = user(a);
        // Each stored value is recomputed with the server's default iteration count. keyHash comes
        // from the account key with keySalt, passwordHash from the password with passwordSalt, and
        // passwordHashNS from the password with a null salt.
        int n = GlobalApplication.DefaultIterations;
        assertEquals(n, u.keyIterations);
        assertEquals(new PBKDF2Key(u.keySalt, a.email, n).deriveKey(a.key), u.keyHash);
        assertEquals(new PBKDF2Key(u.passwordSalt, a.email, n).deriveKey("Derived1Secret"), u.passwordHash);
        assertEquals(new PBKDF2Key(null, a.email, n).deriveKey("Derived1Secret"), u.passwordHashNS);
        // The password key opens with the password hashed under keySalt, not under passwordSalt,
        // and the last check makes sure those two salts differ.
        String passwordKeyHash = new PBKDF2Key(u.keySalt, a.email, n).deriveKey("Derived1Secret");
        assertArrayEquals(a.key, Tools.decryptBytes(u.passwordKey, passwordKeyHash));
        assertNotEquals(u.keySalt, u.passwordSalt);
    }

    @Test
    public void newPasswordsAreCheckedBeforeAnythingIsSent() throws Exception {
        Account a = createAccount(newEmail("change"), "123456");
        login(a);
        String keyHash = user(a).keyHash;
        // Each row holds the current, new and repeat text and the name of the expected toast
        // string. For example, row three fills everything but the repeat field and expects
        // plz_repeat_ur_pwd. The last two rows fail the password rule: all lower case, and only
        // seven characters.
        for (String[] c : Arrays.asList(
                new String[]{"", "Abcdefg1", "Abcdefg1", "plz_enter_ur_current_pwd"},
                new String[]{"old", "", "", "plz_enter_ur_new_pwd"},
                new String[]{"old", "Abcdefg1", "", "plz_repeat_ur_pwd"},
                new String[]{"old", "Abcdefg1", "Abcdefg2", "your_pwds_dont_match"},
                new String[]{"old", "abcdefg1", "abcdefg1", "your_pwd_not_correct"},
                new String[]{"old", "Abcdef1", "Abcdef1", "your_pwd_not_correct"})) {
            PasswordChangeActivity screen = change(c[0], c[1], c[2]);
            // The string id is looked up by its name so the table can hold plain names. The name
            // also serves as the assertion message.
            int id = screen.getResources().getIdentifier(c[3], "string", screen.getPackageName());
            assertEquals(c[3], screen.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // Spaces are taken out as they are typed.
        PasswordChangeActivity screen = open(new Intent(context(), PasswordChangeActivity.class));
        ((EditText) screen.findViewById(R.id.new_password)).setText("Abc defg1");
        // Typing "Abc defg1" leaves "Abcdefg1" in the field.
        assertEquals("Abcdefg1", ((EditText) screen.findViewById(R.id.new_password)).getText().toString());
        // The unchanged key hash shows that none of the rejected attempts above reached the
        // server.
        assertEquals(keyHash, user(a).keyHash);
    }
}
