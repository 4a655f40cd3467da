/*
 * Robolectric tests of how the browser picks the stored site for a page and which form on it to
 * fill. Each test stores sites through the signed-in account and loads a page of the local test
 * site in a tab. It then checks three things: what the page engine reads back from the fields,
 * which forms reached the site, and which bridge calls the page made.
 */
package com.log.me.once.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.log.me.once.activities.Browser;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.Map;

/** Which stored site fits a page, and which of its fields are the login form. */
@RunWith(BrowserTestRunner.class)
public class PageRulesTest extends BrowserTestSupport {
    @Test
    public void thePagesOneSiteIsFilledAndSentOnlyWithSingleSignOn() throws Exception {
        // One site is on another host and one is on this host at another path. Only the second
        // fits the page, so its account is filled in without a chooser, and without single sign-on
        // nothing is sent.
        signIn();
        addSite("Elsewhere", "https://mail.example/login", "eve@mail.example", "eve-pw");
        addSite("Mail", site.url("/elsewhere-on-the-host"), "alice@mail.example", "alice-pw", 0);
        visit("/login");

        assertEquals(List.of("alice@mail.example", "alice-pw"), engine.values("input"));
        assertTrue(site.posts.isEmpty());
        assertTrue(engine.calls.stream().noneMatch(call -> call.startsWith("siteSelectUi")));
    }

    @Test
    public void theLoginFormIsTheVisibleOneWithOnePasswordField() throws Exception {
        site.page("/login", "<html><head><title>Sign in</title></head><body>"
                + "<form id=\"hidden\" action=\"/hidden\" method=\"post\" style=\"display:none\"><input name=\"login\"><input type=\"password\" name=\"secret\"></form>"
                + "<form id=\"join\" action=\"/join\" method=\"post\"><input type=\"email\" name=\"login\"><input type=\"password\" name=\"secret\">"
                + "<input type=\"password\" name=\"again\"><button>Join</button></form>"
                + "<form action=\"/session\" method=\"post\"><input name=\"nickname\"><input type=\"email\" name=\"user\">"
                + "<input type=\"password\" name=\"pass\"><input name=\"code\"><input type=\"submit\" name=\"go\" value=\"Sign in\"></form></body></html>");
        signIn();
        addSite("Mail", site.url("/login"), "bob@mail.example", "bob-pw").sso();
        openBrowser();
        engine.load(tabAt(site.url("/login")));

        // Of the three forms, the hidden one and the one with two password fields are passed over.
        // The third is sent with the account in its email and password fields, its other fields
        // empty, and its submit button's name and value.
        assertEquals(List.of(Map.of("nickname", "", "user", "bob@mail.example", "pass", "bob-pw", "code", "", "go", "Sign in")), site.posts);
    }

    @Test
    public void fieldsOutsideAnyFormAreALoginFormToo() throws Exception {
        site.page("/login", "<html><head><title>Sign in</title></head><body><div><input type=\"text\" id=\"who\">"
                + "<input type=\"password\" id=\"key\"></div></body></html>");
        signIn();
        addSite("Mail", site.url("/login"), "carol@mail.example", "carol-pw", 0);
        visit("/login");

        assertEquals(List.of("carol@mail.example", "carol-pw"), engine.values("input"));
    }

    /**
     * Opens the page as the user would, through a new tab and its address. load then runs the page
     * and the app's injected scripts.
     */
    private void visit(String path) throws Exception {
        Browser browser = openBrowser();
        newTab(browser);
        go(browser, site.url(path));
        engine.load(tabAt(site.url(path)));
    }
}
