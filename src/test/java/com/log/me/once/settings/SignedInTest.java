package com.log.me.once.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.log.me.once.AppTestSupport;
import com.log.me.once.activities.Setting;
import com.log.me.once.activities.Starting;
import com.log.me.once.helpers.GlobalApplication;

import org.junit.Before;


import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The settings area's tests start signed in: an account made the way SignUp makes it, then the login screen. */
abstract class SignedInTest extends AppTestSupport {
    Account account;

    /** A new process has no pending navigation; earlier tests in this JVM may have left some in the statics. */
    @Before
    public void noPendingNavigation() {
        Setting.doProfileSetting = Setting.doBrowserSetting = Setting.doCert = Setting.doInvite = false;
        Starting.goToBrowser = Starting.goToProfile = Starting.goToSettings = Starting.goToDashBoard = false;
        Starting.goToAboutUs = Starting.goToInnovative = Starting.goToFbLike = Starting.goTopasscode = false;
        GlobalApplication.Settings_cur_tab = "";
    }

    /**
     * FileProvider keeps the roots it read (the files directory) for the life of the process; each test here
     * has a new files directory, as a new install would, so the kept roots are dropped.
     */
    @Before
    public void freshFileProviderRoots() throws Exception {
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Signs a new account in through the login screen; returns the intent it opens the tab host with. */
    Intent signIn(String name) throws Exception {
        account = createAccount(newEmail(name), "123456");
        Intent host = login(account);
        org.junit.Assert.assertEquals(Starting.class.getName(), host.getComponent().getClassName());
        return host;
    }

    /**
     * Like waitUntil, while the device's clock moves on: Picasso's dispatcher thread hands a finished image to
     * the screen after a delay, which only runs once the (paused) clock passes it.
     */
    static void waitWhileTimePasses(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The intent Starting builds for one of its tabs. */
    static Intent tab(Class<?> screen) {
        return new Intent().setClass(context(), screen);
    }
}
