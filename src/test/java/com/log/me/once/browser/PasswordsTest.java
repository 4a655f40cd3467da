/*
 * Robolectric tests of what follows when a password is typed into a page and its form is sent. The
 * app's popup offers to remember or change the password. Its buttons either save the site locally
 * and on the stub server, or mark the host so it is never offered again. sendForm drives the page
 * through the page engine, offers counts the passwordManagerUi bridge calls, and values reads a
 * site's login inputs in order.
 */
package com.log.me.once.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.activities.Browser;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Input;
import com.log.me.once.extension.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/** Passwords typed into pages: offered for saving and kept as sites. */
@RunWith(BrowserTestRunner.class)
public class PasswordsTest extends BrowserTestSupport {
    @Test
    public void aPasswordTypedIntoANewPageIsOfferedAndBecomesASite() throws Exception {
        Account account = signIn();
        Browser browser = openBrowser();
        newTab(browser);
        go(browser, site.url("/login"));
        engine.load(tabAt(site.url("/login")));

        engine.type("input[name=login]", "carol@mail.example");
        engine.type("input[name=secret]", "carol-pw");
        engine.click("button");
        // The offer is the latest popup window the app showed, and its text names the typed user
        // and the page's host.
        PopupWindow offer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(offer.isShowing());
        assertEquals("Would you like LogMeOnce to remember password for \"carol@mail.example\" on 127.0.0.1?",
                ((TextView) offer.getContentView().findViewById(R.id.rememberText)).getText().toString());
        offer.getContentView().findViewById(R.id.saveButton).performClick();
        // Saving posts scripts back to the page; settle runs them before the stored site is read.
        engine.settle();

        // The newly saved site is the last one in the user's list.
        Site saved = Config.user.sites.get(Config.user.sites.size() - 1).decrypt();
        assertEquals(site.url("/login"), saved.login.getUrl());
        assertEquals(List.of("carol@mail.example", "carol-pw"), values(saved));
        synchronized (server.state()) {
            Store.Site stored = server.state().sites.get(saved.getId());
            assertEquals(account.id, stored.userId);
            assertEquals("127.0.0.1", stored.name);
        }
    }

    @Test
    public void aNewPasswordForAStoredAccountIsOfferedAsAChange() throws Exception {
        signIn();
        Site alice = addSite("Mail", site.url("/login"), "alice@mail.example", "old-pw", 0);
        // The user name is left as the app filled it from the stored account, so only the password
        // differs. The offer is therefore a change, and saving updates that same site rather than
        // adding one.
        sendForm("/login", null, "new-pw");

        PopupWindow offer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Would you like LogMeOnce to change password for \"alice@mail.example\" on 127.0.0.1?",
                ((TextView) offer.getContentView().findViewById(R.id.rememberText)).getText().toString());
        offer.getContentView().findViewById(R.id.saveButton).performClick();
        engine.settle();

        assertEquals(List.of("alice@mail.example", "new-pw"), values(Config.user.sites.getById(alice.getId()).decrypt()));
        synchronized (server.state()) {
            assertEquals(1, server.state().sites.values().stream().filter(s -> s.userId == Config.user.getId()).count());
        }
    }

    @Test
    public void neverAndAFailedLoginAreNotOfferedAgain() throws Exception {
        // A form sent to /retry gets the login page back, which the app treats as a failed login,
        // so nothing is offered.
        site.page("POST /retry", BrowserTestSupport.LOGIN_PAGE.replace("/session", "/retry"))
                .page("/retry", BrowserTestSupport.LOGIN_PAGE.replace("/session", "/retry"));
        signIn();
        sendForm("/retry", "dave@mail.example", "typo-pw");
        assertEquals(0, offers());

        sendForm("/login", "dave@mail.example", "dave-pw");
        assertEquals(1, offers());
        // Never records the host. The same login sent again then makes no new offer, and no site
        // is saved.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.neverButton).performClick();
        engine.settle();
        sendForm("/login", "dave@mail.example", "dave-pw");

        assertEquals(1, offers());
        assertTrue(Config.user.toJson().getJSONObject("never").getBoolean("127.0.0.1"));
        assertEquals(0, Config.user.sites.size());
    }

    /**
     * One browser per test, reused by each sendForm call so that every form opens in a new tab of
     * it.
     */
    private Browser browser;

    /** The user opens a page in a new tab, types into its form (user name null: as filled) and sends it. */
    private void sendForm(String path, String username, String password) throws Exception {
        if (browser == null)
            browser = openBrowser();
        newTab(browser);
        go(browser, site.url(path));
        engine.load(tabAt(site.url(path)));
        if (username != null)
            engine.type("input[name=login]", username);
        engine.type("input[name=secret]", password);
        engine.click("button");
    }

    private int offers() {
        // Counts offers among the recorded bridge calls, each kept as the method name followed by
        // its arguments.
        return (int) engine.calls.stream().filter(call -> call.startsWith("passwordManagerUi")).count();
    }

    static List<String> values(Site site) {
        List<String> values = new ArrayList<>();
        for (Input input : site.login.inputs)
            values.add(input.getValue());
        return values;
    }
}
