package com.log.me.once.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.assist.AssistStructure;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.view.autofill.AutofillManager;

import com.log.me.once.R;
import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Input;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.LockoutHandler;

import stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The autofill service as the framework calls it for other apps and browsers. */
@RunWith(RobolectricTestRunner.class)
public class AutofillServiceTest extends AutofillTestSupport {
    /** J64: a vault login for an app is offered on that app's login screen and fills it. */
    @Test
    public void savedLoginIsOfferedForItsAppAndFillsIt() throws Exception {
        signIn("fill");
        saveSite("Shop", "android-app://" + SHOP, "ann@shop.example", "Sh0p-secret");
        // The app is left; its process ends, and the service starts alone from the device's database.
        Config.user = null;
        Config.loaded = false;

        OtherApp shop = loginScreen();
        FillResponse response = fill(shop.field(0).getAutofillId(), structure(shop, SHOP));

        assertEquals(1, response.getDatasets().size());
        Dataset dataset = response.getDatasets().get(0);
        assertNull(dataset.getAuthentication());
        assertEquals("Shop", shownText(dataset.getFieldPresentation(0), R.id.name));
        assertEquals("ann@shop.example", shownText(dataset.getFieldPresentation(0), R.id.username));
        assertNotNull(response.getSaveInfo());
        apply(dataset, shop);
        assertEquals("ann@shop.example", shop.field(0).getText().toString());
        assertEquals("Sh0p-secret", shop.field(1).getText().toString());
    }

    /** J65: with a lock set, the chosen login first asks for the PIN, then fills and is reported as a login. */
    @Test
    public void withALockTheLoginFillsAfterThePin() throws Exception {
        signIn("lock", a -> a.prefs().edit().putBoolean("lockOnExit", true).commit());
        Site site = saveSite("Shop", "android-app://" + SHOP, "bob@shop.example", "B0b-secret");

        OtherApp shop = loginScreen();
        AssistStructure structure = structure(shop, SHOP);
        Dataset locked = fill(shop.field(1).getAutofillId(), structure).getDatasets().get(0);
        assertNotNull(locked.getAuthentication());

        LoginRequestPushNotification lock = startPending(pendingIntent(locked.getAuthentication()),
                intent -> intent.putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, structure));
        assertTrue(LockoutHandler.LockInProgress);
        typePin(lock, "123456");
        Dataset unlocked = resultOf(lock).getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset.class);
        apply(unlocked, shop);
        assertEquals("bob@shop.example", shop.field(0).getText().toString());
        assertEquals("B0b-secret", shop.field(1).getText().toString());
        assertFalse(LockoutHandler.LockInProgress);
        waitUntil("the login event on the server", () -> server.state().sites.get(site.getId()).time > 0);
    }

    /** J66: a new login typed into another app becomes a site on the server, named after the app. */
    @Test
    public void loginTypedIntoAnotherAppBecomesASite() throws Exception {
        Account account = signIn("save");
        installApp(SHOP, "Shop");
        OtherApp shop = loginScreen();
        shop.field(0).setText("carol@shop.example");
        shop.field(1).setText("C4rol-secret");

        assertEquals("ok", save(structure(shop, SHOP)).answer);

        Store.Site saved = waitForServerSite(account, "Shop");
        assertEquals("android-app://" + SHOP, saved.url);
        assertEquals("carol@shop.example", serverInput(account, saved, Input.Username));
        assertEquals("C4rol-secret", serverInput(account, saved, Input.Password));
    }
}
