/*
 * Robolectric tests for the Setting screen inside the Starting tab host: its section list, the
 * certificate, profile, browser and invitation sections, the rows that switch tabs, and the
 * MyProfile summary. settings() signs in, builds the host, switches to tab 3 and keeps the
 * ActivityController in host. fromDrawer then clicks an entry, checks that it started Starting
 * again, and pauses and resumes the host so the requested section is applied to the Setting it now
 * shows. shown() reports whether a section view is VISIBLE, and that is how the tests tell which
 * section is open.
 */
package com.log.me.once.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.security.KeyChain;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.log.me.once.R;
import com.log.me.once.activities.MyProfile;
import com.log.me.once.activities.Setting;
import com.log.me.once.activities.Starting;
import com.log.me.once.extension.Config;
import com.log.me.once.http.tasks.ExtensionLoad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/** The Setting screen (tabs 2 and 3), its sections, and the profile summary it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends SignedInTest {

    /**
     * Set by settings(); fromDrawer and the header test pause and resume it, so settings() must
     * run first.
     */
    ActivityController<Starting> host;

    /** The tab host after login, on its Settings tab (3, the one goToSettings selects). */
    Setting settings() throws Exception {
        host = Robolectric.buildActivity(Starting.class, signIn("settings")).setup();
        Starting.switchTab(3);
        return (Setting) host.get().getCurrentActivity();
    }

    /** A drawer entry on the settings screen, then the tab host brought forward as the entry asks. */
    Setting fromDrawer(Setting setting, int entry) {
        setting.findViewById(entry).performClick();
        // A drawer entry does not change the section itself but starts the tab host again.
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(Starting.class.getName(), next.getComponent().getClassName());
        // Pausing and resuming lets the host act on what the entry requested; the Setting returned
        // is the one on the host's current tab.
        host.pause().resume();
        return (Setting) host.get().getCurrentActivity();
    }

    static boolean shown(Setting setting, int section) {
        return setting.findViewById(section).getVisibility() == View.VISIBLE;
    }

    @Test
    public void certificateFromTheDrawerIsDownloadedLockedWithTheChosenPasswordAndHandedToTheInstaller() throws Exception {
        Setting setting = settings();
        // Before any entry is chosen, the section list is what shows.
        assertTrue(shown(setting, R.id.setting_sections));
        setting = fromDrawer(setting, R.id.certificate);
        assertTrue(shown(setting, R.id.setting_cert));

        ((EditText) setting.findViewById(R.id.setting_cert_password)).setText("s3cret!");
        ((EditText) setting.findViewById(R.id.setting_cert_password2)).setText("s3cret!");
        setting.findViewById(R.id.setting_download_cert).performClick();
        // The certificate download is asynchronous, so the installer intent is waited for rather
        // than read at once.
        Intent install = waitForNextActivity(setting);

        // The action is taken from KeyChain's own install intent instead of a literal.
        assertEquals(KeyChain.createInstallIntent().getAction(), install.getAction());
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // Loading the PKCS12 bytes with the chosen password proves the file is locked with it,
        // since a wrong password makes load throw.
        p12.load(new ByteArrayInputStream(install.getByteArrayExtra(KeyChain.EXTRA_PKCS12)), "s3cret!".toCharArray());
        String alias = p12.aliases().nextElement();
        X509Certificate certificate = (X509Certificate) p12.getCertificate(alias);
        assertEquals("CN=" + account.email, certificate.getSubjectX500Principal().getName());
        // The first alias must hold both the certificate, whose subject is CN set to the account
        // email, and its private key.
        assertTrue(p12.isKeyEntry(alias));
        assertEquals(account.email, install.getStringExtra(KeyChain.EXTRA_NAME));
    }

    @Test
    public void certificatePasswordsMustBeGivenAndAgree() throws Exception {
        Setting setting = settings();
        // The certificate row opens the section directly, without the drawer.
        setting.findViewById(R.id.setting_row_cert).performClick();
        EditText password = setting.findViewById(R.id.setting_cert_password), again = setting.findViewById(R.id.setting_cert_password2);
        setting.findViewById(R.id.setting_download_cert).performClick();
        // With both fields empty, the error goes on the first field.
        assertEquals(setting.getString(R.string.setting_cert_password_empty), password.getError());
        password.setText("one");
        again.setText("two");
        setting.findViewById(R.id.setting_download_cert).performClick();
        assertEquals(setting.getString(R.string.setting_cert_password_mismatch), again.getError());
        // Differing values put the mismatch error on the second field, and the installer never
        // starts.
        assertNull(shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void profileNamesAreSavedOnTheServerAndComeBackWithTheVault() throws Exception {
        Setting setting = fromDrawer(settings(), R.id.profile);
        assertTrue(shown(setting, R.id.setting_profile));
        EditText first = setting.findViewById(R.id.setting_first_name), last = setting.findViewById(R.id.setting_last_name);
        // The section is filled from the account, whose first name starts as Test.
        assertEquals("Test", first.getText().toString());

        first.setText("Zoë");
        last.setText("Bergström");
        setting.findViewById(R.id.setting_save_profile).performClick();
        // Saving is asynchronous, and the saved toast marks its end.
        waitUntil("the profile saved", () -> setting.getString(R.string.setting_profile_saved).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state()) {
            assertEquals("Zoë", server.state().users.get(account.id).firstName);
            assertEquals("Bergström", server.state().users.get(account.id).lastName);
        }

        // The vault loaded again (pull to refresh) carries the names the server now holds.
        Config.user.setProfile("", "", null);
        // A one-element array lets the callback, run when ExtensionLoad finishes, set the flag the
        // wait polls.
        boolean[] loaded = {false};
        new ExtensionLoad(setting, () -> loaded[0] = true).execute();
        waitUntil("the vault loaded", () -> loaded[0]);
        // The display name joins the first and last names with one space.
        assertEquals("Zoë Bergström", Config.user.getDisplayName());
    }

    @Test
    public void browserSectionKeepsTheCookieAndCacheChoicesAndClearsCookies() throws Exception {
        Setting setting = fromDrawer(settings(), R.id.browser);
        assertTrue(shown(setting, R.id.setting_browser));
        CheckBox cookies = setting.findViewById(R.id.setting_save_cookies), cache = setting.findViewById(R.id.setting_save_cache);
        // Both choices start checked in a new account.
        assertTrue(cookies.isChecked() && cache.isChecked());
        cookies.performClick();
        // The defaults passed to getBoolean are the opposite of the expected values, so each
        // assertion fails if the key was never written.
        assertFalse(account.prefs().getBoolean("browserSaveCookie", true));
        assertTrue(account.prefs().getBoolean("browserSaveCache", false));

        CookieManager.getInstance().setCookie("https://site.example", "sid=1");
        setting.findViewById(R.id.setting_clear_cookies).performClick();
        // A cookie set just before must be gone after clearing, and the toast confirms it.
        assertNull(CookieManager.getInstance().getCookie("https://site.example"));
        assertEquals(setting.getString(R.string.setting_cookies_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitationGoesByMailToThePickedContactsEvenWhenTheSearchHidesThem() throws Exception {
        Application app = (Application) context();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        RoboCursor contacts = new RoboCursor();
        // Two email rows answer the contacts query, the second with no display name; READ_CONTACTS
        // is granted above so the section can run it.
        contacts.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI));
        contacts.setResults(new Object[][]{{"Ann", "ann@mail.example", null}, {null, "bob@mail.example", null}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, contacts);

        Setting setting = settings();
        setting.findViewById(R.id.setting_row_invite).performClick();
        GridView grid = setting.findViewById(R.id.setting_contacts);
        assertEquals(2, grid.getAdapter().getCount());
        setting.findViewById(R.id.setting_send_invite).performClick();
        // Sending with nobody picked only shows the pick-contact toast.
        assertEquals(setting.getString(R.string.setting_pick_contact), ShadowToast.getTextOfLatestToast());

        // Ann is picked at position 0; after the search, bob is alone at position 0 and is picked
        // too, while Ann stays picked though hidden.
        grid.performItemClick(null, 0, 0);
        ((EditText) setting.findViewById(R.id.setting_search_contact)).setText("bob");
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        setting.findViewById(R.id.setting_send_invite).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(setting).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Recipients appear in pick order, joined by a comma, with each @ percent-encoded.
        assertTrue(mail.getData().toString().startsWith("mailto:ann%40mail.example,bob%40mail.example?subject="));
    }

    @Test
    public void listRowsOpenTheirTabsAndTheProfileHeaderOpensTheProfileTab() throws Exception {
        Setting setting = settings();
        // Each pair is a list row and the tab it must switch to; for example the rate row goes to
        // 22, the rate-us tab.
        int[][] rowsAndTabs = {{R.id.setting_row_security, 19}, {R.id.setting_row_rate, 22}, {R.id.setting_row_about, 4}};
        for (int[] row : rowsAndTabs) {
            // The host goes back to tab 3 before each click, so every row is clicked from the
            // settings tab.
            Starting.switchTab(3);
            setting.findViewById(row[0]).performClick();
            assertEquals(row[1], Starting.tabHost.getCurrentTab());
        }
        Starting.switchTab(3);
        setting.findViewById(R.id.setting_row_profile).performClick();
        setting.findViewById(R.id.setting_row_password).performClick();
        // The profile row opens a sub-list whose password row switches to tab 8.
        assertEquals(8, Starting.tabHost.getCurrentTab());

        Starting.switchTab(3);
        setting.findViewById(R.id.setting_back).performClick();
        // Back returns to the section list.
        assertTrue(shown(setting, R.id.setting_sections));
        setting.findViewById(R.id.ll_profile_top).performClick();
        host.pause().resume();
        // The profile header asks for tab 2, which shows its profile section once the host has
        // paused and resumed.
        assertEquals(2, Starting.tabHost.getCurrentTab());
        assertTrue(shown((Setting) host.get().getCurrentActivity(), R.id.setting_profile));
    }

    @Test
    public void myProfileSummarisesTheAccountAndItsEditLeadsBackToTheProfileSection() throws Exception {
        Setting setting = settings();
        setting.findViewById(R.id.setting_row_profile).performClick();
        setting.findViewById(R.id.setting_row_my_profile).performClick();
        MyProfile profile = open(shadowOf(setting).getNextStartedActivity());
        // The email, the plan label and 25% must all be among the texts the summary shows.
        assertTrue(visibleText(profile).containsAll(Arrays.asList(account.email, "Premium(Free)", "25%")));
        assertEquals("Test", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString().trim());

        profile.findViewById(R.id.btn_edit).performClick();
        assertEquals(Starting.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Edit requests the profile section through static flags; goToSettings is reset
        // afterwards, since statics outlive the test.
        assertTrue(Starting.goToSettings && Setting.doProfileSetting);
        Starting.goToSettings = false;
    }
}
