package com.log.me.once.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.log.me.once.AppTestSupport;
import com.log.me.once.R;
import com.log.me.once.activities.LogMeOnceActivity;
import com.log.me.once.activities.Starting;
import com.log.me.once.content.SecurePreferences;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.helpers.RequestManager;

import com.log.me.once.utils.PBKDF2Key;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.net.URLEncoder;
import java.security.SecureRandom;

/** Steps the account tests share: the PIN pad, the next screen, logging in, a second install, the server's admin calls. */
abstract class AccountSteps extends AppTestSupport {
    private static final int[] DIGITS = {R.id.txtZero, R.id.txtOne, R.id.txtTwo, R.id.txtThree, R.id.txtFour,
            R.id.txtFive, R.id.txtSix, R.id.txtSeven, R.id.txtEight, R.id.txtNine};

    /** An address SignUp's own check takes (its top-level domain has two to four letters). */
    static String signUpEmail(String name) {
        return newEmail(name).replace(".example", ".test");
    }

    /** Types the digits on Change_Passcode's keypad. */
    static void typePin(Activity pad, String pin) {
        for (char c : pin.toCharArray())
            pad.findViewById(DIGITS[c - '0']).performClick();
    }

    /** The next started screen of this class, passing over others started before it (permission requests). */
    static Intent nextScreen(Activity from, Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName() + " from " + from.getClass().getSimpleName(), () -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null)
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
                    return (found[0] = next) != null;
            return false;
        });
        return found[0];
    }

    /** Logs in as the account's user does (AppTestSupport.login, passing over screens opened before); the tab host's intent. */
    static Intent logIn(Account account) {
        LogMeOnceActivity login = Robolectric.buildActivity(LogMeOnceActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_screen_email)).setText(account.email);
        ((EditText) login.findViewById(R.id.login_screen_pin)).setText(account.pin);
        login.findViewById(R.id.login_screen_login).performClick();
        return nextScreen(login, Starting.class);
    }

    /** The account made on another device: on the server only, this install knows nothing of it. */
    static Account elsewhere(String email, String pin) throws Exception {
        Account account = createAccount(email, pin);
        account.prefs().edit().clear().commit();
        SecurePreferences.create(SecurePreferences.GlobalName, context()).edit().clear().putLong("appInstalled", 1).commit();
        return account;
    }

    /** A call to the server's stand-ins for e-mail and the user's other clients. */
    static JSONObject admin(String path, Object... fields) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < fields.length; i += 2)
            body.put((String) fields[i], fields[i + 1]);
        return new JSONObject(RequestManager.excuteRequestJson(GlobalApplication.SERVER_URL_INIT + path, "test",
                body.toString(), "application/json", "POST", "test"));
    }

    /** The host string of a business domain on the server (another name for this machine than localhost). */
    static String businessDomain() {
        return "127.0.0.1:" + server.port();
    }

    /** A business account of this company on the server only, made with the app-level login as SignUp makes accounts. */
    static Account businessAccount(String email, String company) throws Exception {
        Account account = new Account() {
        };
        account.email = email;
        account.key = new byte[32];
        new SecureRandom().nextBytes(account.key);
        JSONObject app = new JSONObject(RequestManager.excuteRequest(GlobalApplication.SERVER_URL_INIT + "/rest/authenticate", "test",
                "username=" + GlobalApplication.app_hash1 + "&password=" + GlobalApplication.app_hash2, "application/json", "POST", "test"));
        GlobalApplication.AUTHTOKEN = app.getString("token");
        String created = RequestManager.excuteRequest(GlobalApplication.SERVER_URL_INIT + "/rest/user", "test", "username=" + email
                + "&firstName=Bo&iterations=1000&keySalt=s&keyHash=" + URLEncoder.encode(new PBKDF2Key("s", email, 1000).deriveKey(account.key), "UTF-8")
                + "&domain=" + businessDomain() + "&company=" + company, "application/json", "POST", "test");
        GlobalApplication.AUTHTOKEN = "";
        account.id = new JSONObject(created).getInt("id");
        return account;
    }

    /** Taps the row with this title on the ActionSheet the activity shows. */
    static void tapSheetRow(Activity activity, String title) {
        waitUntil("the row " + title, () -> findButton(activity.getWindow().getDecorView(), title) != null);
        findButton(activity.getWindow().getDecorView(), title).performClick();
    }

    private static Button findButton(View view, String title) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(title))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        return null;
    }
}
