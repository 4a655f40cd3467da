package com.log.me.once.browser;

import static org.junit.Assert.assertEquals;

import com.log.me.once.extension.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** One-tap sign-on (J19) and choosing the account for a page (J76). */
@RunWith(RobolectricTestRunner.class)
public class SignOnTest extends BrowserTestSupport {
    @Test
    public void aVaultSiteOpensAndSignsInWithItsOwnAccount() throws Exception {
        signIn();
        addSite("Mail (Alice)", site.url("/login"), "alice@mail.example", "alice-pw");
        Site bob = addSite("Mail (Bob)", site.url("/login"), "bob@mail.example", "bob-pw");
        openBrowser();

        bob.sso();
        engine.load(tabAt(site.url("/login")));

        assertEquals(1, site.posts.size());
        assertEquals(Map.of("login", "bob@mail.example", "secret", "bob-pw"), site.posts.get(0));
    }
}
