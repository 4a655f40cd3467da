/*
 * Covers creating an account from the sign-up form through the PIN pad to the welcome screen. It
 * also covers the pad's confirm-by-repeat and change-PIN modes, and the welcome screen's timed
 * hand-off to login. The sign-up test passes the pad's result back to the form by hand. It then
 * checks this install's preferences and the stub server's user record: the stored 32-byte key, its
 * PBKDF2 hash, and the copy of the key encrypted under the lower-cased answer. The two pad tests
 * set the static Change_Passcode.MODE before building the pad.
 */
package com.log.me.once.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.activities.Change_Passcode;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.SignUp;
import com.log.me.once.activities.WelcomeScreenActivity;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.extension.Tools;
import com.log.me.once.utils.PBKDF2Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.Store;

/** Sign-up, setting and changing the PIN, the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AccountSteps {
    /** SignUp as the device set-up opens it for an address the server doesn't know, with the form filled in. */
    private static SignUp signUpForm(String email, String firstName, String answer, String repeated) {
        // These are the extras the device set-up passes for an unknown address; the form takes the
        // address from the email extra.
        Intent intent = new Intent(context(), SignUp.class).putExtra("openLoginPage", true).putExtra("email", email);
        SignUp signUp = Robolectric.buildActivity(SignUp.class, intent).setup().get();
        ((EditText) signUp.findViewById(R.id.first_name_newcomer)).setText(firstName);
        ((Spinner) signUp.findViewById(R.id.questions_edit)).setSelection(1);
        ((EditText) signUp.findViewById(R.id.answer_newcomer)).setText(answer);
        ((EditText) signUp.findViewById(R.id.repeat_ans)).setText(repeated);
        // Runs pending main-thread work, such as the spinner's selection callback, before the
        // click reads the form.
        shadowOf(Looper.getMainLooper()).idle();
        signUp.findViewById(R.id.create_account_newcomer).performClick();
        return signUp;
    }

    @Test
    public void signUpRegistersTheKeyHashAndKeepsTheAccountWithThePinFromThePad() throws Exception {
        String email = signUpEmail("ann");
        SignUp signUp = signUpForm(email, "Ann", "Rex the Dog", "Rex the Dog");
        // The form starts the pad for a result, so the pad's answer comes back through the result
        // and not through a new screen.
        Intent pinIntent = shadowOf(signUp).getNextStartedActivityForResult().intent;
        Change_Passcode pad = open(pinIntent);
        typePin(pad, "246810");
        typePin(pad, "246810");
        // The second identical entry is what ends the pad.
        assertTrue(pad.isFinishing());
        // Robolectric does not deliver results between activities on its own, so the pad's code
        // and intent are handed to the form here.
        shadowOf(signUp).receiveResult(pinIntent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        nextScreen(signUp, WelcomeScreenActivity.class);

        // The new account's id is read from the global preferences, where sign-up stored it as the
        // last user.
        int id = SecurePreferences.create(SecurePreferences.GlobalName, context()).getInt("lastUserId", 0);
        SharedPreferences prefs = SecurePreferences.createByUserId(id, context());
        assertEquals(email, prefs.getString("username", null));
        assertEquals("246810", prefs.getString("pin", null));
        byte[] key = Base64.decode(prefs.getString("key", ""), Base64.DEFAULT);
        assertEquals(32, key.length);
        synchronized (server.state()) {
            Store.User user = server.state().users.get(id);
            assertEquals(email, user.username);
            // The server keeps a PBKDF2 hash of the key, built with its own salt, the address and
            // an iteration count. The check rebuilds the hash from the stored key.
            assertEquals(new PBKDF2Key(user.keySalt, email, user.keyIterations).deriveKey(key), user.keyHash);
            assertEquals("What was the name of your first pet?", user.forgotQuestion);
            // The answer, lower-cased, unlocks the key for a recovery.
            assertArrayEquals(key, Tools.decryptBytes(user.forgotKey, "rex the dog"));
        }
    }

    @Test
    public void anAddressWithDigitsInTheDomainAndALongEndingOpensThePinPad() {
        // The replace puts a digit into the domain part; the rest of the address, including its
        // ending, comes from newEmail.
        SignUp signUp = signUpForm(newEmail("tld").replace("@mail.", "@mail2."), "Ann", "Rex the Dog", "Rex the Dog");
        // The pad is started only when the form passes validation, so this shows the address was
        // accepted.
        assertNotNull(shadowOf(signUp).getNextStartedActivityForResult());
    }

    @Test
    public void theFormRefusesAMissingNameAndAShortOrUnrepeatedAnswer() {
        SignUp noName = signUpForm(signUpEmail("x"), "", "long enough", "long enough");
        // The toast is read right after each form, because the next form replaces the latest
        // toast.
        assertEquals(noName.getString(R.string.plz_enter_first_name), ShadowToast.getTextOfLatestToast());
        SignUp shortAnswer = signUpForm(signUpEmail("x"), "Al", "short", "short");
        assertEquals(shortAnswer.getString(R.string.security_ans_characters_length), ShadowToast.getTextOfLatestToast());
        // The repeat differs only in the case of its last letter, so the two answers are compared
        // case-sensitively.
        SignUp mismatch = signUpForm(signUpEmail("x"), "Al", "long enough", "long enougH");
        assertEquals("Your security answer doesn't match", ShadowToast.getTextOfLatestToast());
        // None of the refused forms started the pad.
        for (Activity form : new Activity[]{noName, shortAnswer, mismatch})
            assertNull(shadowOf(form).getNextStartedActivityForResult());
    }

    @Test
    public void aPinIsTakenOnlyWhenRepeatedWithTheSameDigits() {
        Change_Passcode.MODE = "set";
        Change_Passcode pad = Robolectric.buildActivity(Change_Passcode.class, new Intent(context(), Change_Passcode.class)
                .putExtra("setLoginPin", true).putExtra("username", "a@b.test").putExtra("key", "a2V5")).setup().get();
        typePin(pad, "111111");
        typePin(pad, "222222");
        // Two different entries, 111111 then 222222, leave the pad open with the wrong-PIN
        // message.
        assertEquals(pad.getString(R.string.wrong_pin), ((TextView) pad.findViewById(R.id.tvmessage)).getText().toString());
        assertFalse(pad.isFinishing());

        // After the mismatch, one more 111111 finishes the pad. The first entry is kept, and only
        // the repeat is asked for again.
        typePin(pad, "111111");
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // The pad returns the chosen PIN in its result intent, where the sign-up form reads it.
        assertEquals("111111", shadowOf(pad).getResultIntent().getStringExtra("pin"));
    }

    @Test
    public void changingThePinAsksForTheCurrentOneFirst() throws Exception {
        Account account = createAccount(newEmail("changer"), "123456");
        // As the security settings open it.
        Change_Passcode.MODE = "edit";
        Change_Passcode pad = Robolectric.buildActivity(Change_Passcode.class, new Intent(context(), Change_Passcode.class)
                .putExtra("email", account.email).putExtra("editLoginPin", true)).setup().get();
        // A wrong current PIN shows the wrong-PIN message and keeps the pad on that first step.
        typePin(pad, "000000");
        assertEquals(pad.getString(R.string.wrong_pin), ((TextView) pad.findViewById(R.id.tvmessage)).getText().toString());

        typePin(pad, "123456");
        // The correct current PIN moves the pad on to ask for the new one.
        assertEquals(pad.getString(R.string.enter_new_pin), ((TextView) pad.findViewById(R.id.tvmessage)).getText().toString());
        typePin(pad, "654321");
        typePin(pad, "654321");
        assertTrue(pad.isFinishing());
        // The new PIN replaces the old one in the account's preferences.
        assertEquals("654321", account.prefs().getString("pin", null));
    }

    @Test
    public void theWelcomeScreenOpensLoginForTheNewAccount() throws Exception {
        Account account = createAccount(newEmail("welcome"), "123456");
        WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
        // The circle drops (3.5 s) and the greeting grows (1 s); the screen then holds 3.5 s more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // Four seconds more makes 9 s, past the 8 s mark, so login has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        LogMeOnceActivity login = open(nextScreen(welcome, LogMeOnceActivity.class));
        assertTrue(welcome.isFinishing());
        // Login opens with the address of the account created above already filled in.
        assertEquals(account.email, ((EditText) login.findViewById(R.id.login_screen_email)).getText().toString());
    }
}
