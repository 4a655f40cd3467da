/*
 * Robolectric tests of the dark-web monitoring screens against the stub server. Addresses are
 * added through the list screen's dialog or by a direct REST call, then listed, verified, scanned,
 * monitored, deleted and shown offline; the score card's WebView must carry the session cookie.
 * Server work finishes off the main thread, so the helpers poll with waitUntil until no progress
 * dialog is showing, then idle the main looper briefly for the posted results. stored reads the
 * server's record under its state lock to check flags, scans and breaches.
 */
package com.log.me.once.darkweb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.log.me.once.AppTestSupport;
import com.log.me.once.R;
import com.log.me.once.activities.DarkWebMonitoringActivity;
import com.log.me.once.activities.DetailBreachActivity;
import com.log.me.once.activities.ScoreCardWebView;
import com.log.me.once.dark_web_monitoring.DialogDetailDarkWeb;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.models.DarkWebMonitoringEmails;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import stubserver.Store;

/** Addresses monitored on the dark web, their scans and breaches, and the score card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class DarkWebTest extends AppTestSupport {
    /**
     * The offline flag is static and outlives a test, so resetting it here keeps the next test
     * online.
     */
    @After
    public void online() {
        GlobalApplication.isOfflineMode = false;
    }

    private static List<String> shown(android.app.Activity activity) {
        // Idles the main looper for 100 ms so posted work and redraws land before the visible text
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return visibleText(activity);
    }

    private static void waitForDialogs() {
        // The wait ends when there is no dialog, when the latest dialog is dismissed, or when it
        // is not a progress dialog. The 100 ms idle that follows lets the answer's callbacks reach
        // the views.
        waitUntil("the server's answer", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starting's tab 27, once its list has arrived. */
    private static DarkWebMonitoringActivity openMonitoring() {
        // Opening starts the list request; waiting for its progress dialog to close keeps later
        // lookups away from a half-filled list.
        DarkWebMonitoringActivity screen = open(new Intent(context(), DarkWebMonitoringActivity.class));
        waitForDialogs();
        return screen;
    }

    private static Store.DarkwebAddress stored(Account a, String address) {
        // The stub server's state is shared with its request threads, so it is read under its own
        // lock. A null result means that user has no such address.
        synchronized (server.state()) {
            return server.state().darkweb.values().stream().filter(d -> d.userId == a.id && d.address.equals(address)).findFirst().orElse(null);
        }
    }

    /** The row of an address, once the list shows it (a refresh may still be on its way). */
    private static View row(DarkWebMonitoringActivity screen, String address) {
        RecyclerView list = screen.findViewById(R.id.rv_dark_web_monitoring);
        // A one-element array lets the lambda hand back the row, because a captured local must be
        // effectively final.
        View[] found = new View[1];
        waitUntil(address + " to be listed", () -> {
            shown(screen);
            for (int i = 0; i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i).findViewById(R.id.txtEmails)).getText().toString().equals(address))
                    return (found[0] = list.getChildAt(i)) != null;
            return false;
        });
        return found[0];
    }

    private static void addAddress(DarkWebMonitoringActivity screen, String address) {
        screen.findViewById(R.id.add_email).performClick();
        shown(screen);
        // The add dialog is the fragment tagged "dialog"; calling shown first lets it attach its
        // view.
        View dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        ((EditText) dialog.findViewById(R.id.edt_add_email)).setText(address);
        dialog.findViewById(R.id.btn_add_email).performClick();
        waitForDialogs();
    }

    /** The detail dialog of a listed address (tapping its row loads it). */
    private static View openDetail(DarkWebMonitoringActivity screen, String address) {
        // Tapping the row's llNextPage loads the address and then shows the detail dialog under
        // the same tag.
        row(screen, address).findViewById(R.id.llNextPage).performClick();
        waitForDialogs();
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    private static void tapScan(View detail) {
        // Each scan tap sends a request whose answer the checks rely on, so it waits for the
        // progress dialog to close.
        detail.findViewById(R.id.scan_btn).performClick();
        waitForDialogs();
    }

    /** An address another client of the user added. */
    private static void addedElsewhere(String address) {
        // Adds the address by a direct JSON POST to the darkweb email endpoint, so the screen
        // first sees it in the list it loads.
        com.log.me.once.helpers.RequestManager.excuteRequestJson(GlobalApplication.SERVER_URL + "/rest/darkweb/email", "test",
                "{\"address\":\"" + address + "\"}", "application/json", "POST", "test");
    }

    @Test
    public void monitoredAddressesAreListedAndKeptForOfflineUse() throws Exception {
        login(createAccount(newEmail("darkweb"), "123456"));
        addedElsewhere("carol@example.net");
        addedElsewhere("someone@example.org");
        DarkWebMonitoringActivity screen = openMonitoring();
        // "Verify email address and scan" is the breach text of a row that has not been verified
        // and scanned.
        assertTrue(shown(screen).containsAll(Arrays.asList("carol@example.net", "someone@example.org", "Verify email address and scan")));

        GlobalApplication.isOfflineMode = true;
        // With the offline flag set, a new screen still lists both addresses, taken from what the
        // online visit kept.
        assertTrue(shown(open(new Intent(context(), DarkWebMonitoringActivity.class))).containsAll(Arrays.asList("carol@example.net", "someone@example.org")));
    }

    @Test
    public void anAddressIsAddedOnlyWhenWellFormed() throws Exception {
        Account a = createAccount(newEmail("darkweb"), "123456");
        login(a);
        DarkWebMonitoringActivity screen = openMonitoring();
        // The empty input gets plz_enter_email and the malformed ones get your_email_not_correct,
        // each shown as the field's error while the dialog stays open.
        for (String bad : new String[]{"", "not-an-address", "ann@"}) {
            screen.findViewById(R.id.add_email).performClick();
            shown(screen);
            DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
            EditText field = dialog.getView().findViewById(R.id.edt_add_email);
            field.setText(bad);
            dialog.getView().findViewById(R.id.btn_add_email).performClick();
            assertEquals(screen.getString(bad.isEmpty() ? R.string.plz_enter_email : R.string.your_email_not_correct), field.getError().toString());
            assertTrue(dialog.getDialog().isShowing());
            // Each refused dialog is dismissed so the next pass opens a fresh one under the same
            // tag.
            dialog.dismiss();
        }
        synchronized (server.state()) {
            // None of the refused inputs reached the server.
            assertTrue(server.state().darkweb.values().stream().noneMatch(d -> d.userId == a.id));
        }
        addAddress(screen, "dave@example.com");
        // Flags are bits. Going by the rows described in flagsDecideWhatARowAndItsDetailOffer (17
        // own, verified and monitored; 9 verified and removable; 8 unverified and removable), 8
        // marks removable, 1 verified and 16 monitored, so a new address is 8.
        assertEquals(8, stored(a, "dave@example.com").flags);
        assertTrue(shown(screen).contains("dave@example.com"));
    }

    @Test
    public void anAddressAddedTwiceIsRefusedWithAMessage() throws Exception {
        login(createAccount(newEmail("darkweb"), "123456"));
        DarkWebMonitoringActivity screen = openMonitoring();
        addAddress(screen, "dave@example.com");
        // There is no toast after the first add, so the later toast comes from the duplicate
        // alone.
        assertNull(ShadowToast.getTextOfLatestToast());
        addAddress(screen, "dave@example.com");
        assertEquals("Email could not be added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAddressIsVerifiedScannedAndMonitored() throws Exception {
        Account a = createAccount(newEmail("darkweb"), "123456");
        login(a);
        DarkWebMonitoringActivity screen = openMonitoring();
        addAddress(screen, "alice@example.com");
        addAddress(screen, "nobody@example.com");
        View detail = openDetail(screen, "alice@example.com");
        Switch monitoring = detail.findViewById(R.id.chekbox_web_monitoring);

        // Unverified: monitoring stays off, and a scan asks for verification first.
        monitoring.setChecked(true);
        // Turning the switch on for an unverified address is undone at once.
        assertFalse(monitoring.isChecked());
        tapScan(detail);
        // The first tap only asks for verification; the stored flags become 8|1 and no scan time
        // is set.
        assertEquals("Please check your inbox to verify your email address",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(8 | 1, stored(a, "alice@example.com").flags);
        assertNull(stored(a, "alice@example.com").scanned);

        tapScan(detail);
        // The second tap scans, and three breaches are stored for the address.
        assertEquals(Arrays.asList("QuickShop", "PhotoBoard", "GameHub Forum"), stored(a, "alice@example.com").breached);
        monitoring.setChecked(true);
        waitForDialogs();
        // Turning monitoring on adds 16 to the stored flags, and turning it off removes 16 again.
        assertEquals(8 | 1 | 16, stored(a, "alice@example.com").flags);
        monitoring.setChecked(false);
        waitForDialogs();
        assertEquals(8 | 1, stored(a, "alice@example.com").flags);

        detail.findViewById(R.id.img_back).performClick();
        // Back closes the detail, and refresh reloads the list so the rows show the new scan
        // results.
        screen.findViewById(R.id.btnRefresh).performClick();
        waitForDialogs();
        // After the refresh, the row shows the breach count (3 here), while the address never
        // scanned still asks for verification.
        assertEquals("Found in 3 data breach", ((TextView) row(screen, "alice@example.com").findViewById(R.id.txtBreach)).getText().toString());
        assertEquals("Verify email address and scan", ((TextView) row(screen, "nobody@example.com").findViewById(R.id.txtBreach)).getText().toString());
    }

    @Test
    public void aMonitoringChangeThatFailsPutsTheSwitchBackOnce() throws Exception {
        Account a = createAccount(newEmail("darkweb"), "123456");
        login(a);
        DarkWebMonitoringActivity screen = openMonitoring();
        addAddress(screen, "alice@example.com");
        View detail = openDetail(screen, "alice@example.com");
        // Two taps: the first asks for verification and the second scans, as in the test above,
        // before the switch is used.
        tapScan(detail);
        tapScan(detail);
        Switch monitoring = detail.findViewById(R.id.chekbox_web_monitoring);

        // The server can't be reached.
        serverUnreachable();
        monitoring.setChecked(true);
        // The failed request puts the switch back off and shows the generic error toast.
        waitUntil("the switch put back", () -> !monitoring.isChecked());
        assertEquals(screen.getString(R.string.error_ocurred), ShadowToast.getTextOfLatestToast());

        // The address was removed elsewhere: the refusal is shown, and putting the switch back sends nothing.
        GlobalApplication.SERVER_URL = server.baseUrl();
        synchronized (server.state()) {
            server.state().darkweb.remove(stored(a, "alice@example.com").id);
        }
        monitoring.setChecked(true);
        waitUntil("the refusal", () -> "Address not found".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(monitoring.isChecked());
        // Putting the switch back must not start a request, so no progress dialog is left showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void theDetailStillWorksWhenTheScreenIsRecreated() throws Exception {
        Account a = createAccount(newEmail("darkweb"), "123456");
        login(a);
        ActivityController<DarkWebMonitoringActivity> controller = Robolectric.buildActivity(DarkWebMonitoringActivity.class,
                new Intent(context(), DarkWebMonitoringActivity.class)).setup();
        waitForDialogs();
        addAddress(controller.get(), "alice@example.com");
        openDetail(controller.get(), "alice@example.com");
        // Recreating the activity restores the detail fragment under its tag, and scanning from
        // the restored view must still reach the server.
        controller.recreate();
        waitForDialogs();
        tapScan(((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog")).getView());
        assertEquals("Please check your inbox to verify your email address",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(8 | 1, stored(a, "alice@example.com").flags);
    }

    @Test
    public void theBreachesOfAScannedAddressAreListed() throws Exception {
        Account a = createAccount(newEmail("darkweb"), "123456");
        login(a);
        DarkWebMonitoringActivity screen = openMonitoring();
        for (String address : new String[]{"bob@example.org", "nobody@example.com"}) {
            addAddress(screen, address);
            View detail = openDetail(screen, address);
            tapScan(detail);
            // Each address gets two taps: the first asks for verification and the second scans.
            tapScan(detail);
            detail.findViewById(R.id.img_back).performClick();
        }
        screen.findViewById(R.id.btnRefresh).performClick();
        waitForDialogs();

        View clean = openDetail(screen, "nobody@example.com");
        assertEquals("No data breach", ((TextView) clean.findViewById(R.id.txtBreach)).getText().toString());
        // With no breaches, the detail hides the link to the breach list.
        assertEquals(View.GONE, clean.findViewById(R.id.txtShowDetail).getVisibility());
        clean.findViewById(R.id.img_back).performClick();

        View breached = openDetail(screen, "bob@example.org");
        breached.findViewById(R.id.txtShowDetail).performClick();
        // The link fires an intent for the breach screen; that intent is taken from the shadow and
        // started so the screen's text can be read.
        DetailBreachActivity breaches = open(shadowOf(screen).getNextStartedActivity());
        waitForDialogs();
        List<String> text = shown(breaches);
        assertTrue(text.toString(), text.containsAll(Arrays.asList("bob@example.org", "Found data in 2 breaches",
                "QuickShop", "quickshop.example.com", "2019-03-14", "FitTrack", "2021-06-21")));
        // PhotoBoard, a breach not in bob's list, is not shown.
        assertFalse(text.contains("PhotoBoard"));
    }

    @Test
    public void aMonitoredAddressIsDeletedOnceConfirmed() throws Exception {
        Account a = createAccount(newEmail("darkweb"), "123456");
        login(a);
        addedElsewhere("erin@example.org");
        addedElsewhere("frank@example.net");
        DarkWebMonitoringActivity screen = openMonitoring();
        row(screen, "erin@example.org").findViewById(R.id.removeFromList).performClick();
        // The negative button cancels, and the address stays on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(stored(a, "erin@example.org"));

        row(screen, "erin@example.org").findViewById(R.id.removeFromList).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button deletes the address on the server; the list is read only after that
        // request has finished.
        waitUntil("the address deleted", () -> stored(a, "erin@example.org") == null);
        waitForDialogs();
        List<String> text = shown(screen);
        assertFalse(text.contains("erin@example.org"));
        assertTrue(text.contains("frank@example.net"));
    }

    @Test
    public void flagsDecideWhatARowAndItsDetailOffer() throws Exception {
        Account a = createAccount(newEmail("darkweb"), "123456");
        login(a);
        // As the server last listed them: the account's own address (verified, monitored, not removable),
        // a verified removable one never scanned, and an unverified removable one.
        a.prefs().edit().putString("offline_darkweb_list", "{\"emails\":["
                + "{\"id\":1,\"address\":\"own@example.com\",\"flags\":17,\"scanned\":1700000000,\"breached\":[\"QuickShop\"]},"
                + "{\"id\":2,\"address\":\"checked@example.com\",\"flags\":9,\"breached\":[]},"
                + "{\"id\":3,\"address\":\"new@example.com\",\"flags\":8,\"breached\":[]}]}").commit();
        // Offline, the screen builds its rows from the list just stored in the account's
        // preferences.
        GlobalApplication.isOfflineMode = true;
        DarkWebMonitoringActivity screen = open(new Intent(context(), DarkWebMonitoringActivity.class));

        View own = row(screen, "own@example.com"), checked = row(screen, "checked@example.com"), fresh = row(screen, "new@example.com");
        // Flag 8 decides removal: the own address lacks it, so its remove button is hidden.
        assertEquals(View.GONE, own.findViewById(R.id.removeFromList).getVisibility());
        assertEquals(View.VISIBLE, checked.findViewById(R.id.removeFromList).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.txtScan).getVisibility());
        // scanned is in seconds: 1700000000 is shown as the date of 1700000000000 ms, formatted in
        // English as month, day, year and 12-hour time.
        assertEquals(new java.text.SimpleDateFormat("MMM dd yyyy, hh:mm a", java.util.Locale.ENGLISH).format(new java.util.Date(1700000000000L)),
                ((TextView) own.findViewById(R.id.txtScan)).getText().toString());
        assertEquals(View.VISIBLE, checked.findViewById(R.id.txtScan).getVisibility());
        // Only the unverified address has no scan line; the verified but never-scanned one shows
        // it.
        assertEquals(View.GONE, fresh.findViewById(R.id.txtScan).getVisibility());
        assertEquals("Found in 1 data breach", ((TextView) own.findViewById(R.id.txtBreach)).getText().toString());
        assertEquals("Verify email address and scan", ((TextView) checked.findViewById(R.id.txtBreach)).getText().toString());

        // The detail dialog: monitored shows the switch on; an unverified address without breaches shows dashes.
        DialogDetailDarkWeb ownDetail = new DialogDetailDarkWeb(new Gson().fromJson(
                "{\"id\":1,\"address\":\"own@example.com\",\"flags\":17,\"scanned\":1700000000,\"breached\":[\"QuickShop\"]}",
                DarkWebMonitoringEmails.class));
        // Each detail dialog is built straight from its JSON model and shown under its own tag, so
        // both can be open.
        ownDetail.show(screen.getSupportFragmentManager(), "own");
        shown(screen);
        assertTrue(((Switch) ownDetail.getView().findViewById(R.id.chekbox_web_monitoring)).isChecked());
        assertEquals(View.VISIBLE, ownDetail.getView().findViewById(R.id.txtShowDetail).getVisibility());
        DialogDetailDarkWeb freshDetail = new DialogDetailDarkWeb(new Gson().fromJson(
                "{\"id\":3,\"address\":\"new@example.com\",\"flags\":8,\"breached\":[]}", DarkWebMonitoringEmails.class));
        freshDetail.show(screen.getSupportFragmentManager(), "fresh");
        shown(screen);
        assertFalse(((Switch) freshDetail.getView().findViewById(R.id.chekbox_web_monitoring)).isChecked());
        assertEquals("-", ((TextView) freshDetail.getView().findViewById(R.id.txtBreach)).getText().toString());
        assertEquals(View.GONE, freshDetail.getView().findViewById(R.id.txtShowDetail).getVisibility());
    }

    @Test
    public void theScoreCardLoadsWithTheSessionCookie() throws Exception {
        login(createAccount(newEmail("darkweb"), "123456"));
        // On a device the screen's own WebView allows CookieSyncManager.getInstance(); Robolectric's does not.
        CookieSyncManager.createInstance(context());
        ScoreCardWebView.help = false;
        ScoreCardWebView card = open(new Intent(context(), ScoreCardWebView.class));
        String page = GlobalApplication.SERVER_URL + "/scorecard/?layout=empty";
        WebView web = card.findViewById(R.id.webView1);
        // The page loads after the screen's setup, so the test waits until the WebView's last
        // loaded URL is the score card with the empty layout.
        waitUntil("the score card loaded", () -> page.equals(shadowOf(web).getLastLoadedUrl()));
        String cookie = CookieManager.getInstance().getCookie(GlobalApplication.SERVER_URL);
        // The cookie set for the server holds the session token saved at login.
        assertEquals("logmeonce_session=" + GlobalApplication.resultOfAuthenticating, cookie);
        assertEquals(card.getString(R.string.my_score_card), ((TextView) card.findViewById(R.id.txtTitle)).getText().toString());

        // What the WebView gets from the server with that cookie, and without it.
        HttpsURLConnection withCookie = (HttpsURLConnection) new URL(page).openConnection();
        withCookie.setRequestProperty("Cookie", cookie);
        assertEquals(200, withCookie.getResponseCode());
        try (InputStream in = withCookie.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Security score"));
        }
        // Without the cookie the server answers 401, so the cookie is what lets the WebView's
        // request through.
        assertEquals(401, ((HttpsURLConnection) new URL(page).openConnection()).getResponseCode());
    }
}
