/*
 * Drives the app lock end to end under Robolectric. Each test creates an account and logs in
 * through the support methods, then brings up a Passcode or TouchIdActivity screen. It then
 * advances the main looper or feeds lifecycle calls until the lock screen is started, and opens
 * the lock screen from the intent the front screen last started. LockoutHandler's static fields
 * (LockInProgress, LockTimeMiliseconds, LockOnTime, LockOnExit) are read directly as the shared
 * lock state, so assertions on them must come after the looper idling that lets the timer or
 * interaction handlers run.
 */
package com.log.me.once.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.activities.Change_Passcode;
import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.activities.Passcode;
import com.log.me.once.activities.TouchIdActivity;
import com.log.me.once.helpers.LockoutHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app lock: its timer, lock on exit, the unlock screen, and the security settings that set them. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest extends PushTestSupport {

    /** A signed-in screen of the app in front (the passcode settings, tab 7). */
    private static ActivityController<Passcode> inFront() {
        // setup() runs create, start and resume, so the returned screen is resumed and in front
        // before a test idles the looper.
        return Robolectric.buildActivity(Passcode.class, new Intent(context(), Passcode.class)).setup();
    }

    /**
     * A 15-second lockOnTime is stored before login. Idling 14 seconds must start nothing, and the
     * 15th second must start the lock screen. The right PIN then closes it with RESULT_OK, clears
     * LockInProgress and re-arms the timer, which the last assertion checks as a deadline more
     * than 10 seconds ahead.
     */
    @Test
    public void locksAfterTheChosenTimeAndUnlocksWithThePin() throws Exception {
        Account a = createAccount(newEmail("timeout"), "123456");
        // commit() writes synchronously, so the value is in place before login(a) runs.
        a.prefs().edit().putInt("lockOnTime", 15).commit();
        login(a);
        Passcode screen = inFront().get();

        // The looper clock is advanced in two steps, 14 s then 1 s, so the test pins the lock to
        // the full 15 seconds rather than to some later moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LoginRequestPushNotification lock = open(shadowOf(screen).getNextStartedActivity());
        assertTrue(LockoutHandler.LockInProgress);

        typePin(lock, "123456");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertFalse(LockoutHandler.LockInProgress);
        assertTrue("the timer runs again", LockoutHandler.LockTimeMiliseconds > System.currentTimeMillis() + 10000);
    }

    @Test
    public void threeWrongPinsKeepTheAppLockedAndBackLeavesIt() throws Exception {
        Account a = createAccount(newEmail("attempts"), "123456");
        login(a);
        ActivityController<Passcode> below = inFront();
        Passcode screen = below.get();
        // A zero timeout is used so the lock is due at once; idling lets it fire and start the
        // lock screen from the front Passcode screen.
        LockoutHandler.getInstance().startLockOnTime(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen below is paused before the lock activity is built, so the lifecycle matches
        // the lock screen covering it.
        below.pause();
        ActivityController<LoginRequestPushNotification> lock = Robolectric.buildActivity(LoginRequestPushNotification.class,
                shadowOf(screen).getNextStartedActivity()).setup();

        // Two wrong PINs leave the lock screen open; the third closes it with an empty result
        // extra instead of a key.
        typePin(lock.get(), "111111");
        typePin(lock.get(), "222222");
        assertFalse(lock.get().isFinishing());
        typePin(lock.get(), "333333");
        assertTrue(lock.get().isFinishing());
        assertEquals("", shadowOf(lock.get()).getResultIntent().getStringExtra("result"));
        // Tearing the lock screen down and resuming the screen below imitates the user returning
        // to the app without having unlocked.
        lock.pause().stop().destroy();
        below.resume();

        // After three failures, the next user interaction with the looper idled must start the
        // lock screen again.
        screen.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals("the app is still locked", LoginRequestPushNotification.class.getName(), again.getComponent().getClassName());

        // Back on the lock screen offers to leave the app.
        LoginRequestPushNotification second = open(again);
        second.onBackPressed();
        // The positive button of the dialog raised by back confirms leaving, after which the lock
        // screen starts an intent in the HOME category.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(second).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * With lockOnExit stored, stopping and restarting the screen starts nothing by itself. Only
     * the next user interaction, once the looper runs, starts the lock screen.
     */
    @Test
    public void locksWhenTheAppIsLeft() throws Exception {
        Account a = createAccount(newEmail("exit"), "123456");
        a.prefs().edit().putBoolean("lockOnExit", true).commit();
        login(a);
        ActivityController<Passcode> screen = inFront();

        screen.pause().stop();
        screen.restart().start().resume();
        assertNull("no lock before the user touches the app again", shadowOf(screen.get()).getNextStartedActivity());
        screen.get().onUserInteraction();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginRequestPushNotification.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void securitySettingsSetTheLockAndPingTheDevice() throws Exception {
        Account a = createAccount(newEmail("security"), "123456");
        login(a);
        TouchIdActivity settings = open(new Intent(context(), TouchIdActivity.class));

        // The test expects context-menu item 3 to mean one minute. It checks the label, the stored
        // lockOnTime of 60, the handler's LockOnTime and a deadline more than 50 seconds ahead.
        settings.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("1 minute", ((TextView) settings.findViewById(R.id.txtTimeLock)).getText().toString());
        assertEquals(60, a.prefs().getInt("lockOnTime", 0));
        assertEquals(60, LockoutHandler.LockOnTime);
        assertTrue(LockoutHandler.LockTimeMiliseconds > System.currentTimeMillis() + 50000);

        Switch onExit = settings.findViewById(R.id.chekbox_passcode_lock_on_exit);
        // The switch is toggled from whatever state it starts in, so the test does not depend on
        // the default. The prefs lookup falls back to the opposite value, so a missing key cannot
        // pass.
        onExit.setChecked(!onExit.isChecked());
        assertEquals(onExit.isChecked(), a.prefs().getBoolean("lockOnExit", !onExit.isChecked()));
        assertEquals(onExit.isChecked(), LockoutHandler.LockOnExit);

        long before;
        // Server state is read under its lock, and the device's updated time is taken before the
        // click so the wait can detect a newer one.
        synchronized (server.state()) {
            before = server.state().devices.get(deviceId(a)).updated;
        }
        settings.findViewById(R.id.txtPingServer).performClick();
        // waitUntil repeats the check until the device record's updated time passes the value
        // saved before the click.
        waitUntil("the ping answered", () -> {
            synchronized (server.state()) {
                return server.state().devices.get(deviceId(a)).updated > before;
            }
        });
    }

    /**
     * Change_Passcode takes three PIN entries in order: the current PIN, the new one, and the new
     * one again. After the third entry the screen finishes and the stored pin holds the new value.
     */
    @Test
    public void changesThePinTheLockAsksFor() throws Exception {
        Account a = createAccount(newEmail("newpin"), "123456");
        login(a);
        TouchIdActivity settings = open(new Intent(context(), TouchIdActivity.class));

        settings.findViewById(R.id.txtChangePin).performClick();
        Change_Passcode change = open(shadowOf(settings).getNextStartedActivity());
        typePin(change, "123456");
        typePin(change, "246810");
        typePin(change, "246810");
        assertTrue(change.isFinishing());
        assertEquals("246810", a.prefs().getString("pin", ""));
    }

    @Test
    public void showsThePasscodeScreenAsItsCodeHasIt() {
        Passcode screen = inFront().get();
        // The list pins the screen's visible texts, in order, as visibleText reads them.
        assertEquals(java.util.List.of("Passcode", "Set the PIN that unlocks the app under Settings, PIN and Fingerprint.", "Ad"),
                visibleText(screen));
    }
}
