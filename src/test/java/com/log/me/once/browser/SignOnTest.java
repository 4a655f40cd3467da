/*
 * Robolectric tests of signing in to a page with stored accounts. Opening a vault site with single
 * sign-on posts that site's own credentials, and a page that fits two accounts asks which one to
 * use.
 */
package com.log.me.once.browser;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.log.me.once.activities.Browser;
import com.log.me.once.extension.Site;

import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One-tap sign-on and choosing the account for a page. */
@RunWith(BrowserTestRunner.class)
public class SignOnTest extends BrowserTestSupport {
    @Test
    public void aVaultSiteOpensAndSignsInWithItsOwnAccount() throws Exception {
        signIn();
        addSite("Mail (Alice)", site.url("/login"), "alice@mail.example", "alice-pw");
        Site bob = addSite("Mail (Bob)", site.url("/login"), "bob@mail.example", "bob-pw");
        openBrowser();

        // Both sites share the login URL; sso on Bob's site must fill in and send Bob's account,
        // not the first match.
        bob.sso();
        engine.load(tabAt(site.url("/login")));

        assertEquals(1, site.posts.size());
        assertEquals(Map.of("login", "bob@mail.example", "secret", "bob-pw"), site.posts.get(0));
        assertTrue("the vault's own login is no password to offer", engine.calls.stream().noneMatch(call -> call.contains("passwordForm")));
    }

    @Test
    public void aPageWithTwoAccountsAsksWhichOneToUse() throws Exception {
        signIn();
        addSite("Mail", site.url("/login"), "bob@mail.example", "bob-pw");
        addSite("Mail", site.url("/login"), "alice@mail.example", "alice-pw");
        Browser browser = openBrowser();

        newTab(browser);
        go(browser, site.url("/login"));
        engine.load(tabAt(site.url("/login")));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        List<String> accounts = new ArrayList<>();
        for (CharSequence item : shadowOf(chooser).getItems())
            accounts.add(item.toString());
        assertTrue(site.posts.isEmpty());
        // The chooser lists Alice before Bob even though Bob was added first, so item 1 is Bob.
        // Nothing is sent until an item is picked.
        assertEquals(List.of("Mail (alice@mail.example)", "Mail (bob@mail.example)"), accounts);
        shadowOf(chooser).clickOnItem(1);
        // The choice posts scripts to the page; settle runs them, which fills in and sends the
        // form.
        engine.settle();

        assertEquals(List.of(Map.of("login", "bob@mail.example", "secret", "bob-pw")), site.posts);
    }
}
