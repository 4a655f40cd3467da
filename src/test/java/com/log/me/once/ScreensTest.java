/*
 * Logs a fresh account in and opens the tab host, then starts each screen from a fixed list of
 * intents in turn and checks that the manifest declares it and that it shows something. The
 * private start helper drives the lifecycle the way the system does: it creates the screen, and
 * only if onCreate did not finish it does it go on to resumed and visible. It then idles the main
 * looper, so that work posted during those callbacks has run before the check.
 */
package com.log.me.once;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.log.me.once.activities.AboutLogmeOnceForExternal;
import com.log.me.once.activities.AddNoteForSite;
import com.log.me.once.activities.AddSecureWalletActivity;
import com.log.me.once.activities.ForgotPasswordActivity;
import com.log.me.once.activities.FullScreenChartWebView;
import com.log.me.once.activities.GetPassCodeForFingerPrint;
import com.log.me.once.activities.HandleDeepLinking;
import com.log.me.once.activities.InnovativeActivityForExternal;
import com.log.me.once.activities.Passcode;
import com.log.me.once.activities.QrScanTutorial;
import com.log.me.once.activities.SecureWalletActivity;
import com.log.me.once.activities.SelectMethodActivity;
import com.log.me.once.activities.SplashActivityNew;
import com.log.me.once.autofill.ui.activity.AddNewData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The older version's screens that nothing in the built app opens: each is declared and opens without a crash,
 * for a signed-in user, with the intent its old caller built (a
 * push's data for SelectMethodActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestSupport {
    @Test
    public void unreachedOldScreensOpen() throws Exception {
        Account account = createAccount(newEmail("screens"), "123456");
        // Opening the tab host after login leaves the signed-in state that the screens are started
        // under.
        open(login(account));
        // Every intent names its class explicitly, so getComponent() below is set. The extras are
        // the input each screen is given, such as SelectMethodActivity's data, a JSON object
        // naming this account's e-mail.
        Intent[] intents = {
                new Intent(context(), SplashActivityNew.class),
                new Intent(context(), SelectMethodActivity.class).putExtra("data", "{\"username\":\"" + account.email + "\"}"),
                new Intent(context(), GetPassCodeForFingerPrint.class),
                new Intent(context(), HandleDeepLinking.class),
                new Intent(context(), AboutLogmeOnceForExternal.class),
                new Intent(context(), InnovativeActivityForExternal.class),
                new Intent(context(), FullScreenChartWebView.class),
                new Intent(context(), QrScanTutorial.class),
                new Intent(context(), Passcode.class),
                new Intent(context(), AddNoteForSite.class).putExtra("note", "door code 1234"),
                new Intent(context(), SecureWalletActivity.class),
                new Intent(context(), AddSecureWalletActivity.class).putExtra("isUpdateRequest", false),
                new Intent(context(), ForgotPasswordActivity.class).putExtra("email", "kim@example.com"),
                new Intent(context(), AddNewData.class).putExtra("PACKAGENAME", "com.shop.example")
                        .putExtra("lasturl", "com.shop.example").putExtra("username", "kim").putExtra("password", "Kim-secret"),
        };
        for (Intent intent : intents) {
            // For a class missing from the manifest, resolveActivity finds no match and returns
            // null, so an undeclared screen fails here with its name.
            assertNotNull(intent.getComponent().getClassName() + " is declared",
                    context().getPackageManager().resolveActivity(intent, 0));
            // start returns the screen even when it finished in onCreate, so the next-started
            // check below still applies to it.
            Activity screen = start(intent);
            // A screen shows its views, a dialog, or (HandleDeepLinking, SelectMethodActivity with one way to sign
            // in) the next screen.
            assertTrue(intent.getComponent().getClassName() + " shows nothing", !visibleText(screen).isEmpty()
                    || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    || shadowOf(screen).getNextStartedActivity() != null);
        }
    }

    /** As Android starts a screen: one that finishes in onCreate is not resumed. */
    private static Activity start(Intent intent) throws Exception {
        // Only create() runs first, so that isFinishing() can tell whether onCreate called
        // finish().
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // A screen that finished in onCreate stays only created, as Android would not resume it;
        // the rest go on through start, postCreate, resume and visible.
        if (!screen.get().isFinishing())
            screen.start().postCreate(null).resume().visible();
        // Runs the tasks posted to the main looper during the lifecycle, so their effects are
        // there for the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }
}
