/*
 * Starts SplashActivity twice on a fresh install. It checks that the first launch goes to
 * IntroScreen and finishes, and that the second goes to NewDeviceSetupScreen. It then clicks Next
 * through IntroScreen's pager until the screen opens SplashAntiTheft. Each check reads the intent
 * the screen started from Robolectric's shadow.
 */
package com.log.me.once;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.log.me.once.activities.NewDeviceSetupScreen;
import com.log.me.once.activities.SplashActivity;
import com.log.me.once.activities.SplashAntiTheft;
import com.log.me.once.intro.IntroScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: a fresh install's launch and the first-run introduction. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {
    @Test
    public void freshInstallOpensTheIntroductionOnceThenDeviceSetUp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent first = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroScreen.class.getName(), first.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The second launch runs after the first in the same test, so it sees what the first
        // launch left stored and skips the introduction.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(NewDeviceSetupScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introductionEndsInTheOnboardingPages() {
        IntroScreen intro = Robolectric.buildActivity(IntroScreen.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.intro_pager);
        Button next = intro.findViewById(R.id.intro_next);
        // One click per page: with three pages, the first two clicks move from page 0 to page 2
        // and the third leaves the pager.
        int pages = pager.getAdapter().getCount();
        for (int i = 0; i < pages; i++)
            next.performClick();
        assertEquals(SplashAntiTheft.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
