/*
 * Bridges page script and the app: methods marked as JavaScript interfaces update the shared
 * Config lists and user, open a remember-password popup or a site chooser, and run HTTP requests
 * on background threads. Each request's outcome is handed to the view as a script call string
 * tagged with the caller's id. The constructor registers a receiver for the browser's pause and
 * resume broadcasts, and destroy must be called to unregister it. The popup state in remember and
 * rememberData is shared between the receiver and passwordManagerUi.
 */
package log.me.once.extension;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.PopupWindow;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;

import log.me.once.R;
import log.me.once.helpers.GlobalApplication;
import log.me.once.windows.RememberPassword;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Extension {
    private static final String TAG = "Extension";
    private static final String COOKIE_SESSION = "logmeonce_session";
    /**
     * Registered in the constructor; set to null in destroy so that a second destroy call does not
     * unregister it again.
     */
    private BroadcastReceiver browserReceiver;
    private Context context;
    /**
     * Set only by synchronize; it is null when the page sends null or the string "null".
     */
    public JSONObject passwordForm;
    /**
     * Popup data saved on pause so the popup can be rebuilt on resume; null when nothing is
     * pending.
     */
    private JSONObject rememberData;
    /**
     * The popup currently shown, or null; the dismiss listener resets it so that the next call
     * creates a new popup.
     */
    private RememberPassword remember;
    private WebView view;

    public Extension(Context context, WebView view) {
        this.context = context;
        this.view = view;
        IntentFilter filter = new IntentFilter();
        filter.addAction("log.me.once.activities.Browser.onPause");
        filter.addAction("log.me.once.activities.Browser.onResume");
        this.browserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On pause the open popup's data is saved before the popup is dismissed, and
                // remember is cleared in either case, so a resume can rebuild the popup from
                // scratch.
                if (intent.getAction().equals("log.me.once.activities.Browser.onPause")) {
                    if (Extension.this.remember != null) {
                        Extension.this.rememberData = Extension.this.remember.getData();
                        Extension.this.remember.dismissOnUiThread();
                    }
                    Extension.this.remember = null;
                }
                else if (intent.getAction().equals("log.me.once.activities.Browser.onResume")) {
                    // Rebuilds the popup once and then clears the saved data, so later resumes do
                    // not show it again.
                    if (Extension.this.rememberData != null) {
                        try {
                            Extension.this.passwordManagerUi(Extension.this.rememberData);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Extension.this.rememberData = null;
                    }
                }
            }
        };
        context.registerReceiver(this.browserReceiver, filter);
    }

    @JavascriptInterface
    public void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Keys other than the five handled here are ignored. Login items are matched by id and logout
     * items by host; the site and never keys need Config.user to be loaded.
     */
    @JavascriptInterface
    public void synchronize(String key, String value) throws JSONException {
        if (key.equals("loginItem")) {
            Config.loginList.replace(new JSONObject(value));
        }
        else if (key.equals("logoutItem")) {
            Config.logoutList.replace(new JSONObject(value));
        }
        else if (key.equals("passwordForm")) {
            this.passwordForm = value == null || value.equals("null") ? null : new JSONObject(value);
        }
        else if (key.equals("site")) {
            Config.user.sites.replace(new Site(value));
        }
        else if (key.equals("never")) {
            Config.user.setNever(new JSONObject(value));
        }
    }

    /**
     * An id with no matching site does nothing.
     */
    @JavascriptInterface
    public void sso(int id) throws Exception {
        Site site = Config.user.sites.getById(id);
        if (site != null) {
            site.sso();
        }
    }

    /**
     * If a popup is already open it is reloaded with the new data instead of opening a second one.
     * Otherwise a popup is created, its completion is wired back to the view, and its dismissal
     * clears remember.
     */
    @JavascriptInterface
    public void passwordManagerUi(JSONObject data) throws JSONException {
        if (this.remember != null) {
            this.remember.load(data);
        }
        else {
            this.remember = new RememberPassword(this.context, data);
            this.remember.setComplete(new RememberPassword.CompleteListener() {
                @Override
                public void onComplete(JSONObject data) {
                    Extension.this.view.invoke("savePManager", "document", data.toString());
                }
            });
            this.remember.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    Extension.this.remember = null;
                }
            });
            this.remember.show(this.view);
        }
    }

    @JavascriptInterface
    public void passwordManagerUi(String arguments) throws JSONException {
        passwordManagerUi(new JSONObject(arguments));
    }

    /**
     * Sorts the sites by lower-cased name and builds the labels in that same order, so the
     * dialog's index which picks the matching entry from sites. For a site with id 5 the payload
     * is "{id: 5, force: true}".
     */
    @JavascriptInterface
    public void siteSelectUi(String arguments) throws JSONException {
        final SiteList sites = SiteList.toList(new JSONObject(arguments).getJSONArray("sites"));
        Collections.sort(sites, new Comparator<ParentGroup>() {
            public int compare(ParentGroup lhs, ParentGroup rhs) {
                return ((Site) lhs).getName().toLowerCase().compareTo(((Site) rhs).getName().toLowerCase());
            }
        });
        CharSequence[] items = new CharSequence[sites.size()];
        for (int i = 0; i < sites.size(); i++) {
            items[i] = ((Site) sites.get(i)).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.select_account_to_login);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Extension.this.view.invoke("loginSite", "document", String.format("{id: %s, force: true}", ((Site) sites.get(which)).getId()));
            }
        });
        // Dismissing through this button starts no login.
        builder.setNegativeButton("Do not login", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * The arguments are parsed on the calling thread, so malformed JSON or a missing url throws to
     * the page before any thread starts. The request then runs on a new thread, and the id is
     * echoed back so the script can match the reply.
     */
    @JavascriptInterface
    public void ajax(final int id, String arguments) throws Exception {
        final JSONObject obj = new JSONObject(arguments);
        final String url = obj.getString("url");
        // A missing type means GET, and any value other than exactly "POST" is also sent as GET.
        final String type = obj.has("type") ? obj.getString("type") : "GET";
        final String data = obj.has("data") ? obj.getString("data") : null;
        new Thread(new Runnable() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                // Script posted back to the page; stays null only if a non-Exception throwable escapes
                String message = null;
                try {
                    HttpRequestBase request;
                    if (type == null || !type.equals("POST")) {
                        request = new HttpGet(url + (data != null ? url.indexOf("?") > 0 ? "&" + data : "?" + data : ""));
                    }
                    else {
                        HttpPost post = new HttpPost(url);
                        post.setEntity(new StringEntity(data));
                        request = post;
                    }
                    HttpContext httpContext = new BasicHttpContext();
                    // Each request gets an empty cookie store, so no cookies are carried from one
                    // request to the next.
                    httpContext.setAttribute("http.cookie-store", new BasicCookieStore());
                    request.setHeader("Accept", "application/x-logmeonce-binary");
                    // The trailing "/" in the check means a URL that only shares the prefix, such
                    // as the server URL followed by ".other", gets neither the session cookie nor
                    // the token. This branch needs Config.user; if it is null, the exception goes
                    // to the error path.
                    if (url.startsWith(GlobalApplication.SERVER_URL + "/")) {
                        request.setHeader("Cookie", "logmeonce_session=" + Config.user.getSession());
                        request.setHeader("Authorization", "Token " + GlobalApplication.AUTHTOKEN);
                    }
                    request.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    request.setHeader("User-Agent", GlobalApplication.userAgent);
                    request.setHeader("X-LogmeOnce-Extension", obj.optString("version"));
                    HttpResponse response = client.execute(request, httpContext);
                    JSONArray responseArray = new JSONArray();
                    InputStream inputStream = response.getEntity().getContent();
                    // Copies the body one byte at a time as integers from 0 to 255, e.g. a body of
                    // "OK" becomes [79,75].
                    while (true) {
                        int i = inputStream.read();
                        if (i == -1) {
                            break;
                        }
                        responseArray.put(i);
                    }
                    inputStream.close();
                    JSONObject responseObject = new JSONObject();
                    responseObject.put("response", responseArray);
                    // A status of 400 or more is reported as an error that still carries the body,
                    // with the quoted reason phrase as the message.
                    if (response.getStatusLine().getStatusCode() >= 400) {
                        message = "window.logmeonceContentScript.ajax.error(" + id + ", " + responseObject + ", " + JSONObject.quote(String.valueOf(response.getStatusLine().getReasonPhrase())) + ", {});";
                    }
                    else {
                        message = "window.logmeonceContentScript.ajax.success(" + id + ", " + responseObject + ");";
                    }
                }
                catch (Exception exception) {
                    // Any exception gives an error with an empty response; a null message becomes
                    // the text "null" through String.valueOf.
                    message = "window.logmeonceContentScript.ajax.error(" + id + ", {}, " + JSONObject.quote(String.valueOf(exception.getMessage())) + ", {});";
                }
                finally {
                    // Runs on success and on failure alike, so the connection manager is shut down
                    // and the page receives a reply either way.
                    client.getConnectionManager().shutdown();
                    Extension.this.view.post(message);
                }
            }
        }).start();
    }

    /**
     * Calling this again is harmless, because the first call clears the receiver field.
     */
    @JavascriptInterface
    public void destroy() {
        if (this.browserReceiver != null) {
            this.context.unregisterReceiver(this.browserReceiver);
        }
        this.browserReceiver = null;
    }
}
