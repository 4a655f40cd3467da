package com.log.me.once;

import android.app.Activity;
import android.content.Intent;

import com.log.me.once.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/**
 * The start (README): the backend replacement on https://localhost:8443 (a free port if taken), then the
 * manifest's launcher activity under Robolectric, following the screens it opens; each screen's activity and
 * visible text are printed and its picture is written to target/screens/. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestSupport {
    @Before
    @Override
    public void pointAppAtServer() throws Exception {
        try {
            server = new StubServer(8443, System.getProperty("test.tls.keystore"));
            server.start();
        } catch (java.io.IOException portTaken) {
            server = null;
        }
        super.pointAppAtServer();
        System.out.println("server: " + server.baseUrl());
    }

    @Test
    public void start() throws Exception {
        // The launcher only routes: it keeps the system splash up and finishes at once.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        System.out.println("screen 0: " + splash.getClass().getName());
        Intent first = shadowOf(splash).getNextStartedActivity();
        Activity screen = first != null ? open(first) : null;
        for (int n = 1; screen != null && n <= 10; n++) {
            String name = screen.getClass().getSimpleName();
            System.out.println("screen " + n + ": " + screen.getClass().getName());
            System.out.println("  text: " + visibleText(screen));
            File png = new File("target/screens/" + n + "-" + name + ".png");
            savePng(screen, png);
            System.out.println("  picture: " + png);
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next != null && screen.isFinishing() ? open(next) : null;
        }
    }
}
