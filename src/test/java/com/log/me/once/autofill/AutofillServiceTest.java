/*
 * Tests drive the app's autofill service the way the framework does for another app. A sign-in and
 * stored sites prepare the vault, and a fake app screen is turned into an assist structure. Fill
 * and save requests then go to the service, and the returned datasets, save info, started
 * activities and the stub server's stored sites are checked against the screen's field texts.
 * Tests read and write static state such as Config.user, Config.loaded,
 * LockoutHandler.LockInProgress, LockoutHandler.LockTimeMiliseconds and
 * GlobalApplication.AUTHTOKEN directly. The helpers offered, offeredTo and texts turn responses
 * and screens into plain lists that assertions compare.
 */
package com.log.me.once.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.service.autofill.SaveInfo;
import android.service.autofill.ValueFinder;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.view.autofill.AutofillManager;

import com.log.me.once.R;
import com.log.me.once.activities.AddApplication2;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.LoginRequestPushNotification;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.extension.Config;
import com.log.me.once.extension.Input;
import com.log.me.once.extension.Site;
import com.log.me.once.helpers.LockoutHandler;

import stubserver.Store;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The autofill service as the framework calls it for other apps and browsers. */
@RunWith(RobolectricTestRunner.class)
public class AutofillServiceTest extends AutofillTestSupport {
    /** A vault login for an app is offered on that app's login screen and fills it. */
    @Test
    public void savedLoginIsOfferedForItsAppAndFillsIt() throws Exception {
        signIn("fill");
        saveSite("Shop", "android-app://" + SHOP, "ann@shop.example", "Sh0p-secret");
        // The app is left; its process ends, and the service starts alone from the device's database.
        Config.user = null;
        Config.loaded = false;

        OtherApp shop = loginScreen();
        // The request focuses the first field, and the structure names SHOP as its package, which
        // is what the service matches against the android-app URL saved above.
        FillResponse response = fill(shop.field(0).getAutofillId(), structure(shop, SHOP));

        assertEquals(1, response.getDatasets().size());
        Dataset dataset = response.getDatasets().get(0);
        // No lock was set at sign-in, so the dataset carries no authentication and can be applied
        // at once; the next test shows the locked case.
        assertNull(dataset.getAuthentication());
        // The presentation for the first field shows the site's name and user name in separate
        // views, read back here by their ids.
        assertEquals("Shop", shownText(dataset.getFieldPresentation(0), R.id.name));
        assertEquals("ann@shop.example", shownText(dataset.getFieldPresentation(0), R.id.username));
        // Save info comes back even when a stored login matched, so an edited login can still be
        // saved; the validator test below checks when saving is actually offered.
        assertNotNull(response.getSaveInfo());
        // One dataset fills both fields, although the request focused only the first.
        apply(dataset, shop);
        assertEquals("ann@shop.example", shop.field(0).getText().toString());
        assertEquals("Sh0p-secret", shop.field(1).getText().toString());
    }

    /** With a lock set, the chosen login first asks for the PIN, then fills and is reported as a login. */
    @Test
    public void withALockTheLoginFillsAfterThePin() throws Exception {
        // The lockOnExit preference is committed during sign-in, before the site is saved, so the
        // service puts a lock in front of the dataset it builds.
        signIn("lock", a -> a.prefs().edit().putBoolean("lockOnExit", true).commit());
        Site site = saveSite("Shop", "android-app://" + SHOP, "bob@shop.example", "B0b-secret");

        OtherApp shop = loginScreen();
        AssistStructure structure = structure(shop, SHOP);
        // Focusing the password field instead of the user name still yields the site's dataset,
        // here wrapped in an authentication.
        Dataset locked = fill(shop.field(1).getAutofillId(), structure).getDatasets().get(0);
        assertNotNull(locked.getAuthentication());

        // The assist structure is added to the intent as the framework adds it, so the PIN screen
        // can build the unlocked dataset from it.
        LoginRequestPushNotification lock = startPending(pendingIntent(locked.getAuthentication()),
                intent -> intent.putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, structure));
        assertTrue(LockoutHandler.LockInProgress);
        typePin(lock, "123456");
        // The unlocked dataset comes back in the activity's result under
        // EXTRA_AUTHENTICATION_RESULT, the key the framework reads after authentication.
        Dataset unlocked = resultOf(lock).getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset.class);
        apply(unlocked, shop);
        assertEquals("bob@shop.example", shop.field(0).getText().toString());
        assertEquals("B0b-secret", shop.field(1).getText().toString());
        assertFalse(LockoutHandler.LockInProgress);
        // The login report is awaited for this site's id rather than asserted at once.
        waitForLoginEvent(site.getId());
    }

    /** A new login typed into another app becomes a site on the server, named after the app. */
    @Test
    public void loginTypedIntoAnotherAppBecomesASite() throws Exception {
        Account account = signIn("save");
        // The app is registered with the label "Shop", and the saved site is later looked up under
        // that label.
        installApp(SHOP, "Shop");
        OtherApp shop = loginScreen();
        shop.field(0).setText("carol@shop.example");
        shop.field(1).setText("C4rol-secret");

        // "ok" only acknowledges the save request; the site reaches the server later, which is why
        // the next line waits for it.
        assertEquals("ok", save(structure(shop, SHOP)).answer);

        Store.Site saved = waitForServerSite(account, "Shop");
        assertEquals("android-app://" + SHOP, saved.url);
        assertEquals("carol@shop.example", serverInput(account, saved, Input.Username));
        assertEquals("C4rol-secret", serverInput(account, saved, Input.Password));
    }

    // ---- matching: which sites an app or a page is offered ----

    /** Names of the sites a response offers. */
    static List<String> offered(FillResponse response) {
        // A null response and a response without datasets both give an empty list, so "nothing
        // offered" compares equal to an empty list in either case.
        List<String> names = new ArrayList<>();
        if (response != null && response.getDatasets() != null)
            for (Dataset dataset : response.getDatasets())
                names.add(shownText(dataset.getFieldPresentation(0), R.id.name));
        return names;
    }

    /**
     * Builds a two-field screen (a text user name and a password), optionally inside a web page
     * for webDomain, sends a fill request focused on the user name, and returns the offered site
     * names; offeredTo(SHOP, null) in the test below gives ["Shop app"].
     */
    static List<String> offeredTo(String packageName, String webDomain) throws Exception {
        OtherApp app = otherApp(a -> {
            // A null domain leaves the screen as a native app screen with no page.
            if (webDomain != null)
                a.page(webDomain);
            a.field("User name", TEXT);
            a.field("Password", PASSWORD);
        });
        return offered(fill(app.field(0).getAutofillId(), structure(app, packageName)));
    }

    /**
     * Three saved sites, one app URL and two web URLs, are checked against package names and page
     * domains; each assertion lists the single site expected, or none.
     */
    @Test
    public void appsAndBrowserPagesAreOfferedOnlyTheirOwnSites() throws Exception {
        Account account = signIn("match");
        saveSite("Shop app", "android-app://" + SHOP, "gus@shop.example", "G-1");
        saveSite("Shop web", "https://shop.example/login", "gus@shop.example", "G-2");
        saveSite("Other web", "https://other.example/", "gus@other.example", "G-3");

        assertEquals(Arrays.asList("Shop app"), offeredTo(SHOP, null));
        // A package whose name only starts with SHOP's name does not match the android-app URL.
        assertEquals(Arrays.asList(), offeredTo(SHOP + "ping", null));
        // A listed browser is matched by the page's address, and by its own package.
        assertEquals(Arrays.asList("Shop web"), offeredTo("com.android.chrome", "shop.example"));
        assertEquals(Arrays.asList("Shop web"), offeredTo("org.mozilla.firefox", "www.shop.example"));
        // An app that is no listed browser is not matched by a page it shows.
        assertEquals(Arrays.asList(), offeredTo("com.example.reader", "shop.example"));

        OtherApp own = loginScreen();
        // A fill request coming from this app's own package gets no response at all, not just an
        // empty one.
        assertNull(fill(own.field(0).getAutofillId(), structure(own, "log.me.once")));

        // Signed out (the token is gone), the service offers nothing, even from the device's database.
        account.prefs().edit().remove("lastAuthToken").commit();
        Config.user = null;
        Config.loaded = false;
        // With the token removed and the cached configuration cleared, even a matching app is
        // offered nothing.
        assertEquals(Arrays.asList(), offeredTo(SHOP, null));
    }

    /** Fields are found by autofill hints first, then by input type, hint text and ids; card and search fields are left alone. */
    @Test
    public void loginFieldsAreFoundByHintsAndInputTypes() throws Exception {
        signIn("parse");
        saveSite("Shop", "android-app://" + SHOP, "hal@shop.example", "H4l-secret");

        OtherApp hinted = otherApp(a -> {
            a.field("Search", TEXT);
            a.field("Card", TEXT, View.AUTOFILL_HINT_CREDIT_CARD_NUMBER);
            a.field("Who", TEXT, View.AUTOFILL_HINT_USERNAME);
            a.field("Secret", TEXT, View.AUTOFILL_HINT_PASSWORD);
        });
        // The request focuses the field hinted as user name; the text-typed field hinted as
        // password is filled as the password, while the search box and the card-hinted field stay
        // empty.
        apply(fill(hinted.field(2).getAutofillId(), structure(hinted, SHOP)).getDatasets().get(0), hinted);
        assertEquals(Arrays.asList("", "", "hal@shop.example", "H4l-secret"), texts(hinted));

        // An e-mail field stands for the user name; a search box before the password is no user name.
        OtherApp typed = otherApp(a -> {
            a.field("Search", TEXT);
            a.field("Your address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // The password field has no hint text and is found by its input type alone.
            a.field("", PASSWORD);
        });
        apply(fill(typed.field(1).getAutofillId(), structure(typed, SHOP)).getDatasets().get(0), typed);
        assertEquals(Arrays.asList("", "hal@shop.example", "H4l-secret"), texts(typed));

        // Without an e-mail field, the plain text field before the password is taken as the user name.
        OtherApp plain = otherApp(a -> {
            a.field("Search", TEXT);
            a.field("Login", TEXT);
            // The hint text "PIN" does not stop the field from being taken as the password, since
            // its input type is the password type.
            a.field("PIN", PASSWORD);
        });
        apply(fill(plain.field(2).getAutofillId(), structure(plain, SHOP)).getDatasets().get(0), plain);
        assertEquals(Arrays.asList("", "hal@shop.example", "H4l-secret"), texts(plain));
    }

    /**
     * Returns every field's text in screen order, so an assertion shows which fields were filled
     * and which kept "".
     */
    static List<String> texts(OtherApp app) {
        List<String> texts = new ArrayList<>();
        for (EditText field : app.fields)
            texts.add(field.getText().toString());
        return texts;
    }

    /** The framework offers to save only a login that differs from every stored one (the save info's validator). */
    @Test
    public void savingIsOfferedOnlyForALoginThatDiffers() throws Exception {
        signIn("validate");
        saveSite("Shop", "android-app://" + SHOP, "ivy@shop.example", "Ivy.secret+1");
        OtherApp shop = loginScreen();
        // The save info asks for a password save, and its validator decides whether the framework
        // offers to save at all.
        SaveInfo saveInfo = fill(shop.field(0).getAutofillId(), structure(shop, SHOP)).getSaveInfo();
        assertEquals(SaveInfo.SAVE_DATA_TYPE_PASSWORD, saveInfo.getType());
        // Stands in for the framework's value lookup: returns the current text of the field with
        // the given autofill id, or null for an id not on the screen.
        ValueFinder typed = id -> {
            for (EditText field : shop.fields)
                if (field.getAutofillId().equals(id))
                    return AutofillValue.forText(field.getText());
            return null;
        };

        shop.field(0).setText("IVY@shop.example");
        shop.field(1).setText("Ivy.secret+1");
        // The stored login with its user name in different case counts as the same login, so no
        // save is offered.
        assertFalse(saveInfo.getValidator().isValid(typed));
        shop.field(1).setText("Ivy.secret+2");
        // Changing only the password's last character makes the login differ.
        assertTrue(saveInfo.getValidator().isValid(typed));
        shop.field(1).setText("Ivy.secret+");
        // A password that is a prefix of the stored one also differs, so the whole value is
        // compared.
        assertTrue(saveInfo.getValidator().isValid(typed));
    }

    // ---- saving: update, two-step screens, and handing over to the app ----

    @Test
    public void aNewPasswordForAKnownUserNameUpdatesItsSite() throws Exception {
        Account account = signIn("update");
        Site site = saveSite("Shop", "android-app://" + SHOP, "jay@shop.example", "Old-pass");
        OtherApp shop = loginScreen();
        // The upper-case user name still matches the stored site, so the save updates that site
        // rather than adding one.
        shop.field(0).setText("JAY@shop.example");
        shop.field(1).setText("New-pass");

        assertEquals("ok", save(structure(shop, SHOP)).answer);

        Store.Site stored;
        // The stored site is taken from the server's state while holding its lock, so its password
        // can be polled below.
        synchronized (server.state()) {
            stored = server.state().sites.get(site.getId());
        }
        waitUntil("the new password on the server", () -> {
            try {
                // serverInput throws checked exceptions, which this condition cannot declare, so
                // any failure is rethrown as an AssertionError.
                return "New-pass".equals(serverInput(account, stored, Input.Password));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        synchronized (server.state()) {
            // Exactly one site for this account proves the save updated the existing site and
            // added none.
            assertEquals(1, server.state().sites.values().stream().filter(s -> s.userId == account.id).count());
        }
    }

    /** A save the server refuses for an expired session drops the stored token, so the next save asks for a login. */
    @Test
    public void anExpiredSessionDropsTheTokenInsteadOfSaving() throws Exception {
        Account account = signIn("expired");
        // The stub server's admin endpoint expires the session of the account with this e-mail, so
        // the next save is refused.
        RequestManager.excuteRequest(server.baseUrl() + "/admin/expire", "test",
                "username=" + URLEncoder.encode(account.email, "UTF-8"), "application/json", "POST", "test");
        OtherApp shop = loginScreen();
        shop.field(0).setText("pat@shop.example");
        shop.field(1).setText("P4t-secret");

        // The save is still acknowledged with "ok"; the refusal only shows afterwards as a toast.
        assertEquals("ok", save(structure(shop, SHOP)).answer);
        waitUntil("the refusal", () -> ShadowToast.showedToast(context().getString(R.string.changes_failed)));
        assertFalse(account.prefs().contains("lastAuthToken"));
        assertTrue(GlobalApplication.AUTHEXPIRED);
        // With the token dropped, a second save does not reach the server and starts the app's
        // login screen instead.
        assertEquals("ok", save(structure(shop, SHOP)).answer);
        assertEquals(LogMeOnceActivity.class.getName(), shadowOf((Application) context()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The user name on one screen, the password on the next: the framework keeps the first screen for the second. */
    @Test
    public void aTwoScreenLoginIsSavedWithTheFirstScreensUserName() throws Exception {
        Account account = signIn("twostep");
        // The first screen holds only a field hinted as an e-mail address.
        OtherApp first = otherApp(a -> a.field("Email", TEXT, View.AUTOFILL_HINT_EMAIL_ADDRESS));
        first.field(0).setText("kim@shop.example");
        AssistStructure firstScreen = structure(first, SHOP);
        SaveInfo delayed = fill(first.field(0).getAutofillId(), firstScreen).getSaveInfo();
        assertEquals(SaveInfo.SAVE_DATA_TYPE_USERNAME, delayed.getType());
        // The delay flag makes the framework keep this screen's data and pass it along with the
        // next screen's request.
        assertEquals(SaveInfo.FLAG_DELAY_SAVE, delayed.getFlags());

        OtherApp second = otherApp(a -> a.field("Password", PASSWORD));
        second.field(0).setText("K1m-secret");
        AssistStructure secondScreen = structure(second, SHOP);
        // Both structures are passed as the framework passes earlier screens, and the required ids
        // span the two screens in screen order.
        SaveInfo both = fill(second.field(0).getAutofillId(), firstScreen, secondScreen).getSaveInfo();
        assertEquals(Arrays.asList(first.field(0).getAutofillId(), second.field(0).getAutofillId()), Arrays.asList(both.getRequiredIds()));

        assertEquals("ok", save(firstScreen, secondScreen).answer);
        // No app was installed here, so the site is looked up under the package name.
        Store.Site saved = waitForServerSite(account, SHOP);
        assertEquals("kim@shop.example", serverInput(account, saved, Input.Username));
        assertEquals("K1m-secret", serverInput(account, saved, Input.Password));
        // The mask checks only the bit with value 256 in the saved site's flags and ignores the
        // others.
        assertEquals(256, saved.flags & 256);
    }

    /** A password the app shows only as dots goes to the site editor; with nobody signed in, to the login screen first. */
    @Test
    public void aMaskedPasswordOrNoSignedInUserHandsTheLoginToTheApp() throws Exception {
        Account account = signIn("handover");
        OtherApp shop = loginScreen();
        shop.field(0).setText("lee@shop.example");
        // The password field shows only bullet characters, as an app does when it masks a
        // password.
        shop.field(1).setText("\u2022\u2022\u2022\u2022\u2022");
        assertEquals("ok", save(structure(shop, SHOP)).answer);
        // Instead of a server save, the site editor is started with the login it could read.
        Intent editor = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(AddApplication2.class.getName(), editor.getComponent().getClassName());
        Site site = editor.getParcelableExtra("site", Site.class);
        assertEquals("android-app://" + SHOP, site.login.getUrl());
        assertEquals("lee@shop.example", site.login.inputs.getUsername().getValue());
        // The user name is handed on, while the masked password is handed on as null.
        assertNull(site.login.inputs.getPassword().getValue());

        account.prefs().edit().remove("lastAuthToken").commit();
        Config.user = null;
        Config.loaded = false;
        // Signing out clears the stored token, the cached configuration and the in-memory token,
        // so the service finds no signed-in user.
        GlobalApplication.AUTHTOKEN = "";
        shop.field(1).setText("Lee-secret");
        assertEquals("ok", save(structure(shop, SHOP)).answer);
        Intent login = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(LogMeOnceActivity.class.getName(), login.getComponent().getClassName());
        // The login screen receives the app's package in the "autofill" extra so the login can be
        // handed on after sign-in.
        assertEquals(SHOP, login.getStringExtra("autofill"));

        // After the login the tab host hands the login on to the site editor.
        LogMeOnceActivity screen = Robolectric.buildActivity(LogMeOnceActivity.class, login).setup().get();
        ((EditText) screen.findViewById(R.id.login_screen_pin)).setText(account.pin);
        screen.findViewById(R.id.login_screen_login).performClick();
        // After the PIN login the next activity, the tab host, is opened, and it is that activity
        // which starts the site editor.
        Activity tabs = open(waitForNextActivity(screen));
        Intent handedOn = shadowOf(tabs).getNextStartedActivity();
        assertEquals(AddApplication2.class.getName(), handedOn.getComponent().getClassName());
        // This time the password was typed in plain text, so the editor receives it.
        assertEquals("Lee-secret", handedOn.getParcelableExtra("site", Site.class).login.inputs.getPassword().getValue());
    }

    // ---- the lock in front of a dataset ----

    @Test
    public void withinTheLockTimeTheLoginFillsAtOnceAndAWrongPinFillsNothing() throws Exception {
        // A lock-on-time preference of 300 is set instead of lockOnExit, so the lock depends on
        // the time since the last unlock.
        Account account = signIn("locktime", a -> a.prefs().edit().putInt("lockOnTime", 300).commit());
        saveSite("Shop", "android-app://" + SHOP, "max@shop.example", "M4x-secret");
        OtherApp shop = loginScreen();
        AssistStructure structure = structure(shop, SHOP);
        Dataset locked = fill(shop.field(0).getAutofillId(), structure).getDatasets().get(0);

        LoginRequestPushNotification passThrough = startPending(pendingIntent(locked.getAuthentication()),
                intent -> intent.putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, structure));
        // The first request passes through without a PIN and returns the dataset at once.
        assertNotNull(resultOf(passThrough).getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset.class));

        // Putting LockoutHandler.LockTimeMiliseconds in the past makes the lock time count as
        // elapsed, so the next request shows the PIN screen.
        LockoutHandler.LockTimeMiliseconds = System.currentTimeMillis() - 1;
        LoginRequestPushNotification lock = startPending(pendingIntent(locked.getAuthentication()),
                intent -> intent.putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, structure));
        // Three wrong PINs end the request without filling.
        for (int i = 0; i < 3; i++)
            typePin(lock, "654321");
        Intent result = resultOf(lock);
        assertNull(result.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset.class));
        assertEquals("", result.getStringExtra("result"));
    }
}
