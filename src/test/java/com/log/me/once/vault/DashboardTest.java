/*
 * Drives the dashboard inside the Starting tab host against the stub server. It covers the tile
 * home screen, the Sites grid, list and folder views, search, the A–Z index, pull-to-refresh, and
 * changes pushed from the server through the messaging service. Each test seeds sites on the
 * server before logging in. Tiles are then pressed and the visible text collected with the shared
 * vault helpers, and that text, and at times the local database, is compared with what the server
 * holds.
 */
package com.log.me.once.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.log.me.once.R;
import com.log.me.once.activities.Dashboard;
import com.log.me.once.activities.DarkWebMonitoringActivity;
import com.log.me.once.activities.Starting;
import com.log.me.once.extension.AppDatabase;
import com.log.me.once.fcm.GCMIntentService;
import com.log.me.once.fragments.RiskyChartDialog;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Iterator;
import java.util.List;

/** The dashboard (tab 0 of the tab host) and its sync with the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class DashboardTest extends VaultTestSupport {

    @Test
    public void dashboardShowsTheVaultInEachView() throws Exception {
        Account a = createAccount(newEmail("dash"), "123456");
        siteOnServer(a, "Zeta mail", "https://mail.zeta.example/login", "zed", "pw-zeta");
        siteOnServer(a, "alpha bank", "https://alpha.example/", "al", "pw-alpha");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);

        List<String> home = visibleText(starting);
        // The home tiles count both seeded sites.
        assertTrue(home.toString(), home.contains("Total sites: 2"));
        assertTrue(home.toString(), home.containsAll(List.of("Sites", "Dark Web", "Generator", "Notes", "Wallet", "Recent")));

        // The risk chart is the server's page; a tap opens its details.
        ViewGroup chart = d.findViewById(R.id.chartWebLayout);
        // The chart layout's first child is the web view showing the server's chart page.
        View web = chart.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Only an UP event is dispatched; that alone must open the details dialog.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        waitUntil("the risk details", () -> d.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RiskyChartDialog));

        // Sites: the medium grid, by letter, then the detail list with addresses.
        tile(d, "Sites");
        List<String> grid = visibleText(starting);
        // Joining with "|" checks order as well as presence. Letter headers precede their sites,
        // sites sort without regard to case, and "alpha bank" is shown as "Alpha bank".
        assertTrue(grid.toString(), String.join("|", grid).contains("A|Alpha bank|Z|Zeta mail"));
        d.findViewById(R.id.listLayout).performClick();
        waitUntil("the list", () -> visibleText(starting).contains("https://mail.zeta.example/login"));

        ((EditText) d.findViewById(R.id.search_text)).setText("zet");
        // The wait ends once Alpha bank is filtered out, and the next line checks that the match
        // is still shown.
        waitUntil("the search", () -> !visibleText(starting).contains("Alpha bank"));
        assertTrue(visibleText(starting).contains("Zeta mail"));

        // The A-Z index holds one entry per letter.
        LinearLayout index = d.findViewById(R.id.sideIndex);
        // The index holds one child for each of the letters A and Z.
        assertEquals(2, index.getChildCount());

        // The drawer's view switch opens the tab host on the medium grid.
        d.findViewById(R.id.medium_icon).performClick();
        // Switching the view starts a new tab host, whose dashboard is checked below.
        Starting again = open(waitForNextActivity(d));
        Dashboard d2 = dashboard(again);
        assertEquals(View.VISIBLE, d2.findViewById(R.id.llGrid).getVisibility());
        assertEquals(View.GONE, d2.findViewById(R.id.llMobileDashboard).getVisibility());

        // Its home button goes back to the tiles, and a tile opens its screen.
        d2.findViewById(R.id.btndetailview).performClick();
        assertEquals(View.VISIBLE, d2.findViewById(R.id.llMobileDashboard).getVisibility());
        tile(d2, "Dark Web");
        // The Dark Web tile starts the dark web monitoring screen.
        assertEquals(DarkWebMonitoringActivity.class.getName(), waitForNextActivity(d2).getComponent().getClassName());
    }

    @Test
    public void pullToRefreshAndPushedChangesRedrawTheDashboard() throws Exception {
        Account a = createAccount(newEmail("sync"), "123456");
        // The returned site id is used later to delete the site on the server and to check the
        // local database.
        int alpha = siteOnServer(a, "Alpha", "https://alpha.example/", "al", "pw");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");

        // The server gains a site from another client; the user pulls the list down.
        int beta = siteOnServer(a, "Beta", "https://beta.example/", "be", "pw");
        View pull = d.findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        // The drag runs from y 100 to 900 in 60-pixel steps, each MOVE stamped y milliseconds
        // after the DOWN, and ends with an UP 1000 milliseconds after it.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
        for (int y = 120; y <= 900; y += 60)
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 150, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 150, 900, 0));
        // The pull starts the refresh; the layout tells its listener when its spinner animation
        // ends, which Robolectric does not play (it never calls View.onAnimationEnd).
        assertTrue(((SwipeRefreshLayout) pull).isRefreshing());
        d.onRefresh();
        // settle runs on each check of the condition, before the visible text is read.
        waitUntil("the pulled site", () -> {
            settle();
            return visibleText(starting).contains("Beta");
        });
        // The pulled site must also be stored in the local Room database under its server id.
        assertNotNull(AppDatabase.Companion.getInstance(context()).siteDao().getById(beta));

        // Another client deletes one site and adds one; the server's pushes reach this device.
        otherClient(a, "/rest/sites/" + alpha, "", "DELETE");
        siteOnServer(a, "Gamma", "https://gamma.example/", "ga", "pw");
        // The stub server's admin path lists the pushes queued for this device, keyed by the
        // device id in the preferences, or 0 if none is stored.
        JSONArray pushes = new JSONArray(RequestManager.excuteRequest(GlobalApplication.SERVER_URL_INIT + "/admin/push/"
                + a.prefs().getInt("deviceId", 0), "test", "", "application/json", "GET", "test"));
        // Every push object's fields become string entries of a RemoteMessage and are fed to the
        // service in the order the server listed them.
        GCMIntentService push = Robolectric.buildService(GCMIntentService.class).create().get();
        for (int i = 0; i < pushes.length(); i++) {
            Bundle data = new Bundle();
            for (Iterator<String> k = pushes.getJSONObject(i).keys(); k.hasNext(); ) {
                String key = k.next();
                data.putString(key, pushes.getJSONObject(i).getString(key));
            }
            push.onMessageReceived(new RemoteMessage(data));
        }
        waitUntil("the pushed changes", () -> {
            settle();
            List<String> text = visibleText(starting);
            return text.contains("Gamma") && !text.contains("Alpha");
        });
        // The deleted site must be gone from the local database as well as from the screen.
        assertTrue(AppDatabase.Companion.getInstance(context()).siteDao().getByIds(List.of(alpha)).isEmpty());
    }

    @Test
    public void searchFindsAnyPartOfTheNameInAnyCase() throws Exception {
        Account a = createAccount(newEmail("search"), "123456");
        siteOnServer(a, "Zeta mail", "https://mail.zeta.example/", "zed", "pw");
        siteOnServer(a, "Alpha bank", "https://alpha.example/", "al", "pw");
        siteOnServer(a, "Mailbox", "https://box.example/", "mb", "pw");
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");
        EditText search = d.findViewById(R.id.search_text);

        // "MAIL" in capitals must match "Zeta mail" and "Mailbox", at the end and at the start of
        // a name, but not "Alpha bank".
        search.setText("MAIL");
        settle();
        List<String> found = visibleText(starting);
        assertTrue(found.toString(), found.containsAll(List.of("Zeta mail", "Mailbox")));
        assertFalse(found.contains("Alpha bank"));

        // Clearing the search brings back every site.
        search.setText("");
        settle();
        assertTrue(visibleText(starting).containsAll(List.of("Zeta mail", "Mailbox", "Alpha bank")));
    }
    @Test
    public void cancellingTheFolderViewsAddMenuKeepsTheClipboard() throws Exception {
        Account a = createAccount(newEmail("folder"), "123456");
        // The site is placed in the Work group through the extra parameter, so it is reached
        // through the folder view.
        int work = GroupsTest.groupOnServer(a, "Work");
        siteOnServer(a, "Alpha", "https://alpha.example/", "al", "pw-alpha", "&group=" + work);
        Starting starting = loginToVault(a);
        Dashboard d = dashboard(starting);
        tile(d, "Sites");
        d.findViewById(R.id.listLayout).performClick();
        d.findViewById(R.id.folderLayout).performClick();
        tapItem(d.findViewById(R.id.grid_nested_folders), "Work");
        tapItem(d.findViewById(R.id.grid_nested_Group_sites), "Alpha");
        // The clipboard now holds Alpha's password.
        choose("Copy password");

        d.findViewById(R.id.imgAdd).performClick();
        // Cancelling the add menu must leave the copied password on the clipboard.
        choose("Cancel");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pw-alpha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
