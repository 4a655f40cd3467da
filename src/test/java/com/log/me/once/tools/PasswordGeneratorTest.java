/*
 * Exercises the password generator reached from the drawer, from the add-site form and from the
 * login screen. It moves the length seek bar, the four character-set switches and the circular
 * dial, then reads the generated password and the crack-time text. settle advances the main looper
 * after each change so posted work runs. turn synthesizes a press and drags around the dial's
 * centre. strengthShown runs the script the hidden WebView was last given, through StrengthPage,
 * and reads the text that results. The last test calls the strength script directly on fixed
 * inputs to pin its ratings and times.
 */
package com.log.me.once.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.log.me.once.AppTestSupport;
import com.log.me.once.R;
import com.log.me.once.activities.AddApplication2;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.PasswordGeneratorActivity;
import com.log.me.once.activities.PasswordGeneratorActivityForExternal;
import com.log.me.once.activities.SecureNotesActivity;
import com.log.me.once.extension.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import stubserver.Store;

/** The password generator, logged in and before login, its strength meter, and the password taken back. */
@RunWith(RobolectricTestRunner.class)
public class PasswordGeneratorTest extends AppTestSupport {
    /** Lets the dial's opening sweep and the page lookups it posts run. */
    private static void settle() {
        // idleFor advances the paused main looper's clock by two seconds and runs whatever falls
        // due, including delayed posts, which a plain idle() would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Reads the password text view, which is empty when every character set is off, as
     * generationRules checks.
     */
    private static String password(Activity generator) {
        return ((TextView) generator.findViewById(R.id.txtPassword)).getText().toString();
    }

    /**
     * Only the seek bar is moved; any clamping is the screen's own, and generationRules sets 3 and
     * reads a password of 8.
     */
    private static void setLength(Activity generator, int length) {
        ((SeekBar) generator.findViewById(R.id.seekBarPassWordLength)).setProgress(length);
        settle();
    }

    private static void setSets(Activity generator, boolean upper, boolean lower, boolean digits, boolean symbols) {
        ((Switch) generator.findViewById(R.id.switchUpper)).setChecked(upper);
        ((Switch) generator.findViewById(R.id.switchLower)).setChecked(lower);
        ((Switch) generator.findViewById(R.id.switchDigits)).setChecked(digits);
        ((Switch) generator.findViewById(R.id.switchSymbols)).setChecked(symbols);
        settle();
    }

    /** Touches the dial at an angle (degrees, counter-clockwise from its right side) and drags it through the others. */
    private static void turn(Activity generator, double from, double... to) {
        // The touches lie on a circle about the dial's centre with a radius of half the smaller
        // half-side, so they stay well inside the view.
        View dial = generator.findViewById(R.id.imageView_ring);
        float cx = dial.getWidth() / 2f, cy = dial.getHeight() / 2f, r = Math.min(cx, cy) / 2;
        // Every event shares this one time stamp; only the event kinds and positions change along
        // the drag.
        long t = SystemClock.uptimeMillis();
        // Starting the index at -1 sends a DOWN at from first, then one MOVE for each later angle.
        for (int i = -1; i < to.length; i++) {
            double a = Math.toRadians(i < 0 ? from : to[i]);
            int action = i < 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Screen y grows downward, so the sine is subtracted. At 90 degrees the point is (cx,
            // cy - r), straight above the centre.
            dial.dispatchTouchEvent(MotionEvent.obtain(t, t, action, cx + r * (float) Math.cos(a), cy - r * (float) Math.sin(a), 0));
        }
        settle();
    }

    private static String strengthShown(Activity generator) throws Exception {
        // The hidden WebView is taken as the last child of the generator's main layout.
        ViewGroup main = generator.findViewById(R.id.llMainPassGen);
        // Runs the javascript: URL the app last loaded into that WebView. The page answers through
        // the app's "Android" interface, and idle then lets the app's update of the crack-time
        // text run.
        StrengthPage.runLastCall((WebView) main.getChildAt(main.getChildCount() - 1), context());
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) generator.findViewById(R.id.txtCrackTime)).getText().toString();
    }

    @Test
    public void theDrawersGeneratorFollowsLengthAndSetsShowsStrengthAndCopies() throws Exception {
        login(createAccount(newEmail("generator"), "123456"));
        SecureNotesActivity notes = open(new Intent(context(), SecureNotesActivity.class));
        // The drawer entry starts the generator, which the test opens from the next started
        // intent.
        notes.findViewById(R.id.ll_password_gen).performClick();
        PasswordGeneratorActivity generator = open(shadowOf(notes).getNextStartedActivity());
        settle();

        setLength(generator, 12);
        setSets(generator, true, true, false, false);
        // The password is the assertion message, so a failing match shows the actual text.
        assertTrue(password(generator), password(generator).matches("[A-Za-z]{12}"));
        assertEquals("Password length: 12", ((TextView) generator.findViewById(R.id.txtPasswordLength)).getText().toString());
        // 12 letters of both cases: 68 bits, half the key space at ten billion guesses a second.
        assertTrue(strengthShown(generator).matches("Approximate time to crack: \\d+ years"));
        // Twelve digits give 10^12 passwords. Half of that at ten billion guesses a second is
        // 5×10^11 / 10^10 = 50 seconds, the text expected below.
        setSets(generator, false, false, true, false);
        assertTrue(password(generator).matches("[0-9]{12}"));
        assertEquals("Approximate time to crack: 50 seconds", strengthShown(generator));

        // The copy icon puts the shown password into the clipboard's first item.
        generator.findViewById(R.id.imgCopyPass).performClick();
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(password(generator), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aGeneratedPasswordIsTakenBackIntoANewSite() throws Exception {
        Account a = createAccount(newEmail("generator"), "123456");
        login(a);
        AddApplication2 add = open(new Intent(context(), AddApplication2.class));
        ((EditText) add.findViewById(R.id.edName)).setText("Example shop");
        ((EditText) add.findViewById(R.id.edLink)).setText("https://shop.example.com");
        ((EditText) add.findViewById(R.id.edUsername)).setText("ann");
        // The add-site form's generator icon starts the generator for a result, which the test
        // then opens itself.
        add.findViewById(R.id.imgPassGenIcon).performClick();
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        PasswordGeneratorActivity generator = open(started.intent);
        settle();
        setLength(generator, 20);
        String generated = password(generator);
        assertEquals(20, generated.length());
        generator.findViewById(R.id.imgBack).performClick();
        // The result is handed back by hand from the generator's result code and intent. The form
        // must then put the generated password into its password field.
        shadowOf(add).receiveResult(started.intent, shadowOf(generator).getResultCode(), shadowOf(generator).getResultIntent());
        assertEquals(generated, ((EditText) add.findViewById(R.id.edPassword)).getText().toString());

        // Saving sends the site to the server, so the checks below read the server's state.
        add.findViewById(R.id.btnSave).performClick();
        waitUntil("the site saved", add::isFinishing);
        synchronized (server.state()) {
            // get() throws when no site belongs to this user, which fails the test.
            Store.Site site = server.state().sites.values().stream().filter(s -> s.userId == a.id).findFirst().get();
            assertEquals("Example shop", site.name);
            List<String> values = new ArrayList<>();
            // Each stored input value is encrypted with the account key. The generated password
            // must be among the decrypted values.
            for (JsonObject input : site.inputs)
                values.add(Tools.decrypt(input.get("value").getAsString(), a.key));
            assertTrue(values.toString(), values.contains(generated));
        }
    }

    @Test
    public void theLoginScreensGeneratorWorksBeforeLogin() throws Exception {
        // The login screen is built directly, without signing in, so the external generator
        // variant is the one under test.
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        login.findViewById(R.id.llPassGen).performClick();
        PasswordGeneratorActivityForExternal generator = open(shadowOf(login).getNextStartedActivity());
        settle();
        // Here the length follows the dial alone: turned 48 degrees counter-clockwise it stops at 15.
        turn(generator, 90, 90 + 48);
        assertEquals("Password length: 15", ((TextView) generator.findViewById(R.id.txtPasswordLength)).getText().toString());
        setSets(generator, false, true, false, false);
        // Lower case only with 15 characters is 26^15 ≈ 1.7×10^21 passwords. Half at 10^10 guesses
        // a second is about 8.4×10^10 seconds, roughly 2,660 years, shown as 2 thousand years.
        assertTrue(password(generator), password(generator).matches("[a-z]{15}"));
        assertEquals("Approximate time to crack: 2 thousand years", strengthShown(generator));
    }

    @Test
    public void theLoginScreensDialTurnedPast210DegreesSpringsBack() throws Exception {
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        login.findViewById(R.id.llPassGen).performClick();
        PasswordGeneratorActivityForExternal generator = open(shadowOf(login).getNextStartedActivity());
        // Lets the dial's opening sweep finish before the first touch.
        settle();
        // Counter-clockwise from the top in steps of 60, 60 and 90 degrees: 210 in all.
        turn(generator, 90, 150.5, 211, 301.5);
        // Back at rest, 48 degrees counter-clockwise stop at 15 again.
        turn(generator, 90, 90 + 48);
        // The same 48-degree turn giving 15 again shows the earlier 210-degree turn left the dial
        // where it started.
        assertEquals("Password length: 15", ((TextView) generator.findViewById(R.id.txtPasswordLength)).getText().toString());
    }

    @Test
    public void theDialTurnsAcrossItsRightSide() throws Exception {
        login(createAccount(newEmail("generator"), "123456"));
        PasswordGeneratorActivity generator = open(new Intent(context(), PasswordGeneratorActivity.class));
        settle();
        // From just below the dial's right side to above it: 48 degrees counter-clockwise, so 15.
        turn(generator, -9.75, 37.75);
        // The drag crosses the dial's right side, where an angle measured from that side passes
        // from just under 360 to just over 0. The length must still come out as for a turn
        // elsewhere.
        assertEquals("Password length: 15", ((TextView) generator.findViewById(R.id.txtPasswordLength)).getText().toString());
    }

    @Test
    public void generationRules() throws Exception {
        login(createAccount(newEmail("generator"), "123456"));
        PasswordGeneratorActivity generator = open(new Intent(context(), PasswordGeneratorActivity.class));
        settle();
        // The length never goes below 8.
        setLength(generator, 3);
        // A requested length of 3 still yields 8 characters.
        assertEquals(8, password(generator).length());
        setLength(generator, 30);
        // With upper case off, lower case letters still come (capitals are folded), and the reverse.
        setSets(generator, false, true, true, true);
        // The character class lists the eight symbols the generator draws from.
        assertTrue(password(generator).matches("[a-z0-9!@#$%^&*]{30}"));
        setSets(generator, true, false, false, true);
        assertTrue(password(generator).matches("[A-Z!@#$%^&*]{30}"));
        // With every set off there is no password, and turning the dial warns.
        setSets(generator, false, false, false, false);
        // With no set enabled, the password text is empty rather than keeping the last password.
        assertEquals("", password(generator));
        long t = SystemClock.uptimeMillis();
        // A single DOWN anywhere on the dial is enough to raise the warning dialog checked below.
        generator.findViewById(R.id.imageView_ring).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(generator.getString(R.string.plz_enable_one_policy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void strengthMeterRules() throws Exception {
        // The script is read once from assets and evaluated afresh for every case, so no case sees
        // state left by another.
        String script = StrengthPage.read(context());
        String[][] cases = {
                {"", "Very weak,less than a second"},
                {"abcdefgh", "Very weak,10 seconds"},
                {"Abcdefg1", "Weak,3 hours"},
                {"Abcdefg1!x", "Strong,94 years"},
                {"aB3$aB3$aB3$aB3$aB3$aB3$a", "Very strong,more than a billion years"}};
        for (String[] c : cases) {
            // A new Answers for each case keeps only that call's answers. The one-element expected
            // list means the page must answer exactly once, as "rating,time".
            StrengthPage.Answers answers = new StrengthPage.Answers();
            // By the crack-time model stated in the first generator test, "abcdefgh" is 26^8 ≈
            // 2.1×10^11 passwords. Half at 10^10 a second is about 10 seconds, matching the second
            // row.
            StrengthPage.run(script, "myFunction('" + c[0] + "')", answers);
            assertEquals(c[0], List.of(c[1]), answers.received);
        }
    }
}
