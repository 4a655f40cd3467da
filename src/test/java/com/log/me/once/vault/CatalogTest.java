/*
 * Covers two ways a site enters the vault. The first picks an entry from the server's catalogue
 * and completes the add-site form. The second protects an app the package manager reports as
 * installed. Each test creates an account and signs into the vault, saves, and then checks the
 * server's copy, decrypted through serverValue, and the text the tab host shows after it resumes.
 * The Config qualifier runs each test on a 360 by 1400 dp screen.
 */
package com.log.me.once.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import com.log.me.once.R;
import com.log.me.once.activities.AddApplication2;
import com.log.me.once.activities.AppCatalogActivity;
import com.log.me.once.activities.Dashboard;
import com.log.me.once.activities.DetectedAppCatalogActivity;
import com.log.me.once.activities.Starting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

/** Sites from the catalogue and from the apps installed on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CatalogTest extends VaultTestSupport {

    @Test
    public void cataloguePickBecomesASite() throws Exception {
        Account a = createAccount(newEmail("cat"), "123456");
        // The seeded site means the vault is not empty when the Sites tile is pressed, unlike in
        // the second test.
        siteOnServer(a, "Alpha", "https://alpha.example/", "al", "pw");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");

        d.findViewById(R.id.addSite).performClick();
        AppCatalogActivity catalogue = open(waitForNextActivity(d));
        AdapterView<?> grid = catalogue.findViewById(R.id.gv_catalog);
        // Waits until the adapter exists and holds 20 entries. The filter below then narrows that
        // count to one for "quick".
        waitUntil("the catalogue", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 20);
        ((EditText) catalogue.findViewById(R.id.et_catalog)).setText("quick");
        assertEquals(1, grid.getAdapter().getCount());
        // The click on position 0 passes no view; the adapter position alone picks the entry.
        grid.performItemClick(null, 0, 0);

        AddApplication2 add = open(waitForNextActivity(catalogue));
        // The form opens with the name and link of the chosen catalogue entry already filled in.
        assertEquals("QuickShop", ((EditText) add.findViewById(R.id.edName)).getText().toString());
        assertEquals("https://quickshop.example.com/account", ((EditText) add.findViewById(R.id.edLink)).getText().toString());
        ((EditText) add.findViewById(R.id.edUsername)).setText("shopper");
        ((EditText) add.findViewById(R.id.edPassword)).setText("cart-pw");
        add.findViewById(R.id.btnSave).performClick();
        waitUntil("the saved site", add::isFinishing);
        Store.Site saved = serverSite(a, "QuickShop");
        // Input 0 of the saved site holds the username, decrypted from the server's copy.
        assertEquals("shopper", serverValue(a, saved, 0));
        // Resuming the tab host makes it draw the vault again, now with the new site.
        resume(starting);
        assertTrue(visibleText(starting).contains("QuickShop"));
    }

    @Test
    public void installedAppOnAnEmptyVaultBecomesASite() throws Exception {
        Account a = createAccount(newEmail("detect"), "123456");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.instagram.android";
        // Registers the package with Robolectric's package manager, so the app's scan of installed
        // apps finds it.
        shadowOf(context().getPackageManager()).installPackage(installed);
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);

        // On this empty vault the Sites tile leads to the detected-apps screen, which the test
        // opens.
        tile(d, "Sites");
        DetectedAppCatalogActivity detected = open(waitForNextActivity(d));
        AdapterView<?> list = detected.findViewById(R.id.gv_catalog);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The save dialog suggests the account's email as the app's user name.
        assertEquals(a.email, ((EditText) dialog.findViewById(R.id.et_app_user_email)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_app_user_password)).setText("insta-pw");
        dialog.findViewById(R.id.btn_save_app).performClick();
        // Waits on the server rather than the screen, since the save goes out as a request.
        waitUntil("the protected app", () -> serverSite(a, "instagram.com") != null);
        Store.Site saved = serverSite(a, "instagram.com");
        assertEquals("https://www.instagram.com", saved.url);
        // Input 1 of the saved site holds the typed password.
        assertEquals("insta-pw", serverValue(a, saved, 1));

        detected.findViewById(R.id.btn_protect_pwd).performClick();
        // The protect button loads the saved site into the in-memory vault; the wait ends once it
        // holds exactly one site.
        waitUntil("the site in the vault", () -> com.log.me.once.extension.Config.user.sites.size() == 1);
        resume(starting);
        assertTrue(visibleText(starting).toString(), visibleText(starting).contains("instagram.com"));
    }
}
