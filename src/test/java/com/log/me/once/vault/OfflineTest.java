/*
 * Checks offline mode in one scenario. An online login caches the vault, and a switch to offline
 * mode still shows it. A site added offline waits in a queue in the account's preferences instead
 * of reaching the server. After switching back online and logging in, the queued request reaches
 * the server. toggleOffline works from the login screen's drawer, so it runs on a freshly built
 * login screen before each login.
 */
package com.log.me.once.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.log.me.once.R;
import com.log.me.once.activities.AddApplication2;
import com.log.me.once.activities.Dashboard;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.Starting;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Offline mode: the cached vault shows, and changes wait in a queue until the dashboard is online. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class OfflineTest extends VaultTestSupport {

    /** The login screen's drawer entry that switches offline mode. */
    static void toggleOffline(LogMeOnceActivity login) {
        // The switch is a toggle confirmed by the dialog's positive button, so the second call in
        // the test brings the app back online.
        login.findViewById(R.id.ll_OfflineMode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the mode", () -> true);
    }

    @Test
    public void siteAddedOfflineReachesTheServerOnceOnline() throws Exception {
        Account a = createAccount(newEmail("offline"), "123456");
        siteOnServer(a, "Alpha", "https://alpha.example/", "al", "pw");
        // The first login is online, so the vault holding Alpha is there for the offline login
        // that follows the logout.
        logout(dashboard(loginToVault(a)));

        LogMeOnceActivity screen = loginScreen();
        toggleOffline(screen);
        Starting starting = login(screen, a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");
        assertTrue("the cached vault", visibleText(starting).contains("Alpha"));

        d.findViewById(R.id.llBtnMenu_dashboard).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.miAddSite, 0);
        AddApplication2 add = open(waitForNextActivity(d));
        ((EditText) add.findViewById(R.id.edName)).setText("Written offline");
        ((EditText) add.findViewById(R.id.edLink)).setText("https://offline.example/");
        ((EditText) add.findViewById(R.id.edUsername)).setText("off");
        ((EditText) add.findViewById(R.id.edPassword)).setText("line");
        add.findViewById(R.id.btnSave).performClick();
        waitUntil("the queued change", add::isFinishing);
        // Offline, saving still finishes the editor, but the server has no such site and
        // offline_requests holds exactly one JSON entry.
        assertNull(serverSite(a, "Written offline"));
        assertEquals(1, new JSONArray(a.prefs().getString("offline_requests", "[]")).length());

        logout(d);
        screen = loginScreen();
        toggleOffline(screen);
        login(screen, a);
        // The queued request is sent after the online login, so the server is polled; input 1, the
        // password, must decrypt to the typed value, and the queue preference ends empty.
        waitUntil("the replayed change", () -> serverSite(a, "Written offline") != null);
        assertEquals("line", serverValue(a, serverSite(a, "Written offline"), 1));
        assertTrue(a.prefs().getString("offline_requests", "").isEmpty());
    }
}
