/*
 * Checks the help and information screens reached from the signed-in tab host and from the login
 * screen. It covers web pages loaded into WebViews, support mail handed to a chooser, the crash
 * handler's report and the version labels. Signed-in tests build a Starting host with signedInHost
 * and keep its controller in host, so a test can drive its lifecycle. Starting.tabHost then tells
 * which tab a click switched to. mailOffered and loaded read what a screen started or loaded
 * through its Robolectric shadow, and page loads are awaited with waitUntil instead of being read
 * once.
 */
package com.log.me.once.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.activities.Change_Passcode;
import com.log.me.once.activities.Dashboard;
import com.log.me.once.activities.HelpLogmeOnce;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.PlayTutoralVideoActivity;
import com.log.me.once.activities.ScoreCardWebView;
import com.log.me.once.activities.Setting;
import com.log.me.once.activities.Starting;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.TopExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Help centre, report and logs by mail, the crash report, the tutorial page, about, patents, innovations, the like page. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndInfoTest extends SignedInTest {
    /**
     * Controller of the latest signed-in host, kept so a test can pause and resume it after setup.
     */
    ActivityController<Starting> host;

    Starting signedInHost(String name) throws Exception {
        // signIn(name) supplies the starting intent for the named account, and setup runs the host
        // through to resumed.
        host = Robolectric.buildActivity(Starting.class, signIn(name)).setup();
        return host.get();
    }

    /** The mail a chooser the screen started offers, as the e-mail app would receive it. */
    static Intent mailOffered(Activity screen) {
        // Each call takes the next started activity off the shadow, so calls must follow the
        // clicks one for one and in the same order.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent itself travels inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String loaded(WebView webView) {
        // Null until the WebView has loaded something, which is why the waits compare through
        // equals on the expected string or wrap the result in String.valueOf.
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void helpCentreFromTheDrawerLoadsTheSupportSiteInTheScoreCardTab() throws Exception {
        Starting tabs = signedInHost("help");
        tabs.getCurrentActivity().findViewById(R.id.help_center).performClick();
        // Tab 14 hosts the score-card web view, used here for help; the detail button is expected
        // hidden on this page.
        assertEquals(14, Starting.tabHost.getCurrentTab());
        ScoreCardWebView help = (ScoreCardWebView) tabs.getCurrentActivity();
        assertEquals(help.getString(R.string.help), ((TextView) help.findViewById(R.id.txtTitle)).getText().toString());
        WebView page = help.findViewById(R.id.webView1);
        waitUntil("the help page", () -> "http://support.vendor.example/home".equals(loaded(page)));
        assertEquals(View.GONE, help.findViewById(R.id.btndetailview).getVisibility());
    }

    @Test
    public void helpBeforeLoginOpensFromTheLoginScreensMenuWithTheSessionCookie() throws Exception {
        // A session string left from an earlier sign-in, which the help screen is expected to set
        // as the logmeonce_session cookie for the server URL.
        GlobalApplication.resultOfAuthenticating = "earlier-session";
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        login.findViewById(R.id.help_center).performClick();
        // From the login screen, help opens as its own activity rather than a tab, so open brings
        // up the intent that was started.
        HelpLogmeOnce help = open(shadowOf(login).getNextStartedActivity());
        assertEquals(help.getString(R.string.help), ((TextView) help.findViewById(R.id.txtTitle)).getText().toString());
        WebView page = help.findViewById(R.id.wv_like);
        waitUntil("the support page", () -> "https://support.app-vendor.example/home".equals(loaded(page)));
        assertTrue(CookieManager.getInstance().getCookie(GlobalApplication.SERVER_URL).contains("logmeonce_session=earlier-session"));
    }

    @Test
    public void reportAndLogsGoBySupportMailFromBothDrawers() throws Exception {
        Starting tabs = signedInHost("report");
        Activity dashboard = tabs.getCurrentActivity();
        dashboard.findViewById(R.id.report).performClick();
        Intent report = mailOffered(dashboard);
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        // A mailto URI with the address and the spaces percent-encoded, and the device model
        // appended to the body.
        assertEquals("mailto:support%40vendor.example?subject=LogMeOnce&body=Sent%20from%20" + android.net.Uri.encode(Build.MODEL),
                report.getData().toString());

        dashboard.findViewById(R.id.send_logs).performClick();
        Intent logs = mailOffered(dashboard);
        assertEquals(Intent.ACTION_SEND, logs.getAction());
        assertEquals("support@vendor.example", logs.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(dashboard.getString(R.string.app_name) + " logs", logs.getStringExtra(Intent.EXTRA_SUBJECT));
        // The logs' body is expected to begin with the device details from getAndroidDetail.
        assertTrue(logs.getStringExtra(Intent.EXTRA_TEXT).startsWith(GlobalApplication.getAndroidDetail(dashboard)));

        // The login screen has the same two buttons, clicked here in the opposite order; its
        // report subject differs from the dashboard's.
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        login.findViewById(R.id.send_logs).performClick();
        assertEquals(Intent.ACTION_SEND, mailOffered(login).getAction());
        login.findViewById(R.id.report).performClick();
        assertEquals("mailto:support%40vendor.example?subject=AppSupport&body=Sent%20from%20" + android.net.Uri.encode(Build.MODEL),
                mailOffered(login).getData().toString());
    }

    @Test
    public void failedSignOnOffersToSendTheLogs() throws Exception {
        Dashboard dashboard = (Dashboard) signedInHost("ssofail").getCurrentActivity();
        // With no site selected, the context item's sign-on fails and the dashboard offers to send
        // the logs.
        GlobalApplication.selectedsite = null;
        dashboard.onContextItemSelected(new RoboMenuItem(0));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the offer leads to the logs mail; idling runs what the click queued on the
        // main looper before the chooser is read, and the tab must stay at 1.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_SEND, mailOffered(dashboard).getAction());
        assertEquals(1, Starting.tabHost.getCurrentTab());
    }

    @Test
    public void crashOnThePinScreenIsOfferedAsAReportThenPassedOn() throws Exception {
        // The default handler is replaced by one that records what it is passed and is restored in
        // finally, so the crash neither reaches the runner nor leaves this handler for later
        // tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = {null};
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn[0] = error);
        try {
            // The intent SignUp builds for the first PIN.
            Change_Passcode pin = open(new Intent(context(), Change_Passcode.class).putExtra("setLoginPin", true)
                    .putExtra("username", "new@mail.example").putExtra("key", "k"));
            // Opening the PIN screen is expected to install a TopExceptionHandler as the default
            // handler; the test calls it directly with a crash that has a cause.
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(installed instanceof TopExceptionHandler);
            RuntimeException crash = new RuntimeException("boom", new IllegalStateException("inner"));
            installed.uncaughtException(Thread.currentThread(), crash);

            Intent report = mailOffered(pin);
            assertEquals("Error report", report.getStringExtra(Intent.EXTRA_SUBJECT));
            String text = report.getStringExtra(Intent.EXTRA_TEXT);
            // Both the crash and its cause must appear in the report text, along with the app's
            // version.
            assertTrue(text.contains("java.lang.RuntimeException: boom") && text.contains("java.lang.IllegalStateException: inner"));
            assertTrue(text.contains("Version of App: 7.0.9"));
            assertTrue(pin.isFinishing());
            // The handler passes the very same Throwable on to the previous default handler, here
            // the recorder.
            assertSame(crash, passedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void tutorialFromTheEmptyVaultLoadsTheSupportPage() throws Exception {
        // These static switches decide which dashboard layout this test sees; only
        // isMobileDashboard is set back in finally.
        Dashboard.isMobileDashboard = false;
        Dashboard.doGrid = false;
        try {
            Dashboard dashboard = (Dashboard) signedInHost("tutorial").getCurrentActivity();
            ListView list = dashboard.findViewById(R.id.list_main);
            // The first row after the header views, built straight from the adapter, holds the
            // tutorial link.
            int welcome = list.getHeaderViewsCount();
            View row = list.getAdapter().getView(welcome, null, list);
            row.findViewById(R.id.text_name_play_video).performClick();
            PlayTutoralVideoActivity tutorial = open(shadowOf(dashboard).getNextStartedActivity());
            WebView page = tutorial.findViewById(R.id.webView1);
            waitUntil("the tutorial page", () -> String.valueOf(loaded(page)).startsWith("https://support.passkeeper.example/hc/en-us/sections/"));
        } finally {
            Dashboard.isMobileDashboard = true;
        }
    }

    @Test
    public void aboutInnovationsAndPatentsShowTheInstalledVersion() throws Exception {
        Starting tabs = signedInHost("about");
        // Tab 3 is the settings screen; the about row then switches to tab 4, innovations to tab
        // 5, and the patents link from innovations to tab 23.
        Starting.switchTab(3);
        Setting setting = (Setting) tabs.getCurrentActivity();
        setting.findViewById(R.id.setting_row_about).performClick();
        assertEquals(4, Starting.tabHost.getCurrentTab());
        // The about and patents labels have two spaces after Version, while innovations has one.
        assertEquals("Version  7.0.9", ((TextView) tabs.getCurrentActivity().findViewById(R.id.app_version)).getText().toString());

        Starting.switchTab(3);
        setting.findViewById(R.id.setting_row_innovations).performClick();
        assertEquals(5, Starting.tabHost.getCurrentTab());
        assertEquals("Version 7.0.9", ((TextView) tabs.getCurrentActivity().findViewById(R.id.version)).getText().toString());

        tabs.getCurrentActivity().findViewById(R.id.tv_patent_trademarks_disclaimer).performClick();
        assertEquals(23, Starting.tabHost.getCurrentTab());
        assertEquals("Version  7.0.9", ((TextView) tabs.getCurrentActivity().findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    public void likePageFromTheDrawerOpensTheProductPage() throws Exception {
        Starting tabs = signedInHost("like");
        tabs.getCurrentActivity().findViewById(R.id.facebook).performClick();
        // The like button restarts Starting instead of switching tab at once; the tab is checked
        // only after the host has been paused and resumed.
        assertEquals(Starting.class.getName(), shadowOf(tabs.getCurrentActivity()).getNextStartedActivity().getComponent().getClassName());
        host.pause().resume();
        assertEquals(6, Starting.tabHost.getCurrentTab());
        assertEquals("http://www.facebook.com/ExamplePage", loaded(tabs.getCurrentActivity().findViewById(R.id.wv_like)));
    }
}
