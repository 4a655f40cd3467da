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

/** Passwords typed into pages: offered for saving and kept as sites (J75). */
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
        PopupWindow offer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(offer.isShowing());
        assertEquals("Would you like LogMeOnce to remember password for \"carol@mail.example\" on 127.0.0.1?",
                ((TextView) offer.getContentView().findViewById(R.id.rememberText)).getText().toString());
        offer.getContentView().findViewById(R.id.saveButton).performClick();
        engine.settle();

        Site saved = Config.user.sites.get(Config.user.sites.size() - 1).decrypt();
        assertEquals(site.url("/login"), saved.login.getUrl());
        assertEquals(List.of("carol@mail.example", "carol-pw"), values(saved));
        synchronized (server.state()) {
            Store.Site stored = server.state().sites.get(saved.getId());
            assertEquals(account.id, stored.userId);
            assertEquals("127.0.0.1", stored.name);
        }
    }

    static List<String> values(Site site) {
        List<String> values = new ArrayList<>();
        for (Input input : site.login.inputs)
            values.add(input.getValue());
        return values;
    }
}
