package com.log.me.once.vault;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.log.me.once.AppTestSupport;
import com.log.me.once.R;
import com.log.me.once.activities.Dashboard;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.Starting;
import com.log.me.once.extension.HOTP;
import com.log.me.once.extension.Tools;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;
import com.log.me.once.utils.PBKDF2Key;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Store;

/** The vault's tests: a user logged in to the tab host, and sites another client of theirs saved. */
abstract class VaultTestSupport extends AppTestSupport {

    /** The dashboard's view choice lives in statics: each test starts as a new app process would. */
    @Before
    public void freshProcess() {
        Dashboard.isMobileDashboard = true;
        Dashboard.doGrid = false;
        Dashboard.isAppDetection = true;
        Dashboard.isNotCancelled = true;
        GlobalApplication.isOfflineMode = false;
        hosts.clear();
    }

    /** Logs in on the login screen with the PIN, as the user would, and opens the tab host it starts. */
    static Starting loginToVault(Account a) {
        return login(loginScreen(), a);
    }

    static LogMeOnceActivity loginScreen() {
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        while (shadowOf(login).getNextStartedActivity() != null)
            ; // screens started before this login
        return login;
    }

    static Starting login(LogMeOnceActivity login, Account a) {
        ((EditText) login.findViewById(R.id.login_screen_pin)).setText(a.pin);
        login.findViewById(R.id.login_screen_login).performClick();
        Intent next = waitForNextActivity(login);
        return host(next);
    }

    private static final Map<Starting, ActivityController<Starting>> hosts = new HashMap<>();

    /** Opens the tab host an intent names, keeping hold of its lifecycle. */
    static Starting host(Intent intent) {
        assertEquals(Starting.class.getName(), intent.getComponent().getClassName());
        ActivityController<Starting> controller = Robolectric.buildActivity(Starting.class, intent).setup();
        hosts.put(controller.get(), controller);
        return controller.get();
    }

    static <T extends Activity> T tab(Starting starting) {
        @SuppressWarnings("unchecked")
        T current = (T) starting.getCurrentActivity();
        return current;
    }

    static Dashboard dashboard(Starting starting) {
        return tab(starting);
    }

    /** Saves a site the way the user's other client would: values encrypted with the master key. Its id. */
    static int siteOnServer(Account a, String name, String url, String user, String password) throws Exception {
        return siteOnServer(a, name, url, user, password, "");
    }

    /** The same with more of the site form (inputs from index 2, note, passkey...). */
    static int siteOnServer(Account a, String name, String url, String user, String password, String more) throws Exception {
        String form = "name=" + enc(name) + "&url=" + enc(url)
                + "&inputs[0][flags]=3&inputs[0][type]=text&inputs[0][name]=user&inputs[0][value]=" + enc(Tools.encrypt(user, a.key))
                + "&inputs[1][flags]=5&inputs[1][type]=password&inputs[1][name]=pass&inputs[1][value]=" + enc(Tools.encrypt(password, a.key)) + more;
        return new JSONObject(otherClient(a, "/rest/sites", form, "POST")).getInt("id");
    }

    /** A request from the user's other client, with a session of its own. */
    static String otherClient(Account a, String path, String form, String method) throws Exception {
        String saved = GlobalApplication.AUTHTOKEN;
        try {
            JSONObject salts = new JSONObject(RequestManager.excuteRequest(GlobalApplication.SERVER_URL_INIT
                    + "/rest/authenticate/salts?username=" + enc(a.email), "test", "", "application/json", "GET", "test"));
            String keyHash = new PBKDF2Key(salts.optString("keySalt"), a.email, salts.getInt("keyIterations")).deriveKey(a.key);
            JSONObject login = new JSONObject().put("username", a.email).put("key", keyHash);
            GlobalApplication.AUTHTOKEN = "";
            GlobalApplication.AUTHTOKEN = new JSONObject(RequestManager.excuteRequestJson(GlobalApplication.SERVER_URL_INIT
                    + "/rest/authenticate/pin", "test", login.toString(), "application/json", "POST", "test")).getString("token");
            return RequestManager.excuteRequest(GlobalApplication.SERVER_URL_INIT + path, "test", form, "application/json", method, "test");
        } finally {
            GlobalApplication.AUTHTOKEN = saved;
        }
    }

    /** Lets the main looper run a few frames, so views just shown are laid out. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps a dashboard tile by its title. */
    static void tile(Dashboard d, String title) {
        settle();
        GridView tiles = d.findViewById(R.id.grid_mobile_dashboard);
        for (int i = 0; i < tiles.getChildCount(); i++)
            if (title.equals(((TextView) tiles.getChildAt(i).findViewById(R.id.tv_name_mobile_dashboard)).getText().toString())) {
                tiles.getChildAt(i).findViewById(R.id.img_mmobile_dashboard).performClick();
                waitUntil("the tile's work", () -> true);
                return;
            }
        throw new AssertionError("no tile " + title);
    }

    /** Taps a site in the medium grid (sections of site grids), which opens its menu. */
    static void tapSite(Dashboard d, String name) {
        settle();
        ListView sections = d.findViewById(R.id.llGrid);
        for (int i = 0; i < sections.getChildCount(); i++) {
            GridView sites = sections.getChildAt(i).findViewById(R.id.gvsites);
            for (int j = 0; sites != null && j < sites.getChildCount(); j++)
                if (name.equals(((TextView) sites.getChildAt(j).findViewById(R.id.text_name)).getText().toString())) {
                    sites.getChildAt(j).performClick();
                    waitUntil("the menu", () -> true);
                    return;
                }
        }
        throw new AssertionError("no site " + name + " in " + visibleText(d));
    }

    /** Taps the item of a list or grid that shows this text. */
    static void tapItem(AdapterView<?> list, String text) {
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> shown = new ArrayList<>();
            texts(list.getChildAt(i), shown);
            if (shown.contains(text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                waitUntil("the tap's work", () -> true);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Chooses an entry of the menu or list dialog showing last. */
    static void choose(String title) {
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                waitUntil("the choice's work", () -> true);
                return;
            }
        throw new AssertionError("no entry " + title + " in " + dialogText());
    }

    private static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** The texts of the dialog showing last. */
    static List<String> dialogText() {
        List<String> texts = new ArrayList<>();
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Logs out from the drawer. */
    static void logout(Activity screen) {
        screen.findViewById(R.id.tv_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the logout", () -> true);
    }

    /** Hands the result a screen opened for a result finished with back to the screen that asked. */
    static void returnResult(Activity to, Intent request, Activity from) {
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The tab host comes back to the front, as when a screen opened over it finishes. */
    static void resume(Starting starting) {
        hosts.get(starting).pause().resume();
        settle();
    }

    /** The site as the server holds it. */
    static Store.Site serverSite(int id) {
        synchronized (server.state()) {
            return server.state().sites.get(id);
        }
    }

    /** The server's site of this account with this name, or null. */
    static Store.Site serverSite(Account a, String name) {
        synchronized (server.state()) {
            return server.state().sites.values().stream().filter(s -> s.userId == a.id && name.equals(s.name)).findFirst().orElse(null);
        }
    }

    /** A value of a site's input as the server holds it, decrypted with the master key. */
    static String serverValue(Account a, Store.Site site, int input) throws Exception {
        return Tools.decrypt(site.inputs.get(input).get("value").getAsString(), a.key);
    }

    /** RFC 6238's key "12345678901234567890" in Base32, as a site's one-time-code input holds it. */
    static final String TOTP_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    /** The code for that key now: HOTP (checked against RFC 4226's vectors) of the 30-second step. */
    static String totpNow() throws Exception {
        return HOTP.generateOTP("12345678901234567890".getBytes(), System.currentTimeMillis() / 1000 / 30, 6);
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
