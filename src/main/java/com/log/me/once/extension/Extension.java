/*
 * Bridges page scripts in the custom WebView to the app. Calls into synchronize update the shared
 * Config lists and user. sso and siteSelectUi start logins, and passwordManagerUi shows a
 * save-password popup. ajax runs HTTP requests on a background thread and posts a script callback
 * with the result. A broadcast receiver registered in the constructor hides the popup when the
 * browser pauses and shows it again on resume; destroy unregisters that receiver.
 */
package com.log.me.once.extension;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.PopupWindow;

import com.log.me.once.R;
import com.log.me.once.helpers.GlobalApplication;
import com.log.me.once.windows.RememberPassword;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Extension
{
    private static final String TAG = "Extension";
    private static final String COOKIE_SESSION = "logmeonce_session";

    /**
     * Last password form the page reported; it becomes null when the page sends null or "null".
     */
    public JSONObject passwordForm;
    private WebView view;
    private Context context;
    /**
     * Popup currently shown, or null; the dismiss listener clears it.
     */
    private RememberPassword remember;
    private BroadcastReceiver browserReceiver;
    /**
     * Popup data saved on pause, used to rebuild the popup on resume.
     */
    private JSONObject rememberData;

    public Extension(Context c, WebView v)
    {
        context = c;
        view = v;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("log.me.once.activities.Browser.onPause");
        intentFilter.addAction("log.me.once.activities.Browser.onResume");

        browserReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The popup's data is saved before dismissing, since the popup object itself is
                // dropped.
                if (intent.getAction().equals("log.me.once.activities.Browser.onPause"))
                {
                    if (remember != null)
                    {
                        rememberData = remember.getData();
                        remember.dismissOnUiThread();
                    }

                    remember = null;
                }
                else if (intent.getAction().equals("log.me.once.activities.Browser.onResume"))
                {
                    // Reshows the saved popup once, then drops the data, so a later resume without
                    // a new pause does nothing.
                    if (rememberData != null)
                    {
                        try
                        {
                            passwordManagerUi(rememberData);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        rememberData = null;
                    }
                }
            }
        };

        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            c.registerReceiver(browserReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            c.registerReceiver(browserReceiver, intentFilter);
    }

    @JavascriptInterface
    public void log(String str)
    {
        Log.i(TAG, str);
    }

    /**
     * Dispatches on key and ignores unknown keys. The site and never cases need Config.user to be
     * loaded.
     */
    @JavascriptInterface
    public void synchronize(String key, String data) throws JSONException
    {
        if (key.equals("loginItem"))
        {
            Config.loginList.replace(new JSONObject(data));
        }
        else if (key.equals("logoutItem"))
        {
            Config.logoutList.replace(new JSONObject(data));
        }
        else if (key.equals("passwordForm"))
        {
            passwordForm = (data == null || data.equals("null")) ? null : new JSONObject(data);
        }
        else if (key.equals("site"))
        {
            Site s = new Site(data);
            Config.user.sites.replace(s);
        }
        else if (key.equals("never"))
        {
            Config.user.setNever(new JSONObject(data));
        }
    }

    /**
     * Calls sso on the user's site with this id; an unknown id does nothing.
     */
    @JavascriptInterface
    public void sso(int id) throws Exception
    {
        Site s = Config.user.sites.getById(id);

        if (s != null)
            s.sso();
    }

    /**
     * If a popup is already open, it is reloaded with the new data instead of opening a second
     * one. Otherwise a new one is built: its result goes to the page's savePManager call, and its
     * dismissal clears remember so the next call builds afresh.
     */
    @JavascriptInterface
    public void passwordManagerUi(JSONObject result) throws JSONException
    {
        if (remember != null)
        {
            remember.load(result);
        }
        else
        {
            remember = new RememberPassword(context, result);
            remember.setComplete(new RememberPassword.CompleteListener()
            {
                @Override
                public void onComplete(JSONObject result)
                {
                    view.invoke("savePManager", "document", result.toString());
                }
            });
            remember.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    remember = null;
                }
            });
            remember.show(view);
        }
    }

    /**
     * Text form of the call above. It parses the string and delegates, so a malformed string
     * throws JSONException.
     */
    @JavascriptInterface
    public void passwordManagerUi(String str) throws JSONException
    {
        passwordManagerUi(new JSONObject(str));
    }

    /**
     * Shows a chooser of the given sites sorted by lower-cased name. Picking one asks the page to
     * log in to that site with force set.
     */
    @JavascriptInterface
    public void siteSelectUi(String dataUn) throws JSONException
    {
        JSONObject data = new JSONObject(dataUn);
        final SiteList sites = SiteList.toList(data.getJSONArray("sites"));
        Collections.sort(sites, new Comparator<ParentGroup>()
        {
            public int compare(ParentGroup b1, ParentGroup b2)
            {
                Site s1 = (Site)b1;
                Site s2 = (Site)b2;

                return s1.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
            }
        });
        final CharSequence[] siteItems = new CharSequence[sites.size()];

        // Labels are built from the sorted list, so the dialog's index which points at the same
        // site in sites.
        for (int i = 0; i < sites.size(); i++)
        {
            siteItems[i] = sites.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_account_to_login);
        builder.setItems(siteItems, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Example: a chosen site with id 42 sends the text {id: 42, force: true}.
                view.invoke("loginSite", "document",
                        String.format("{id: %s, force: true}", sites.get(which).getId()));
            }
        });
        // The negative button only closes the dialog.
        builder.setNegativeButton("Do not login", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ;
            }
        });
        builder.show();
    }

    /**
     * Parses url, type (GET by default) and data, then sends the request on a new thread so the
     * calling script is not blocked. The id is echoed in the callback so the page can match the
     * reply.
     */
    @JavascriptInterface
    public void ajax(final int id, String funcS) throws Exception
    {
        JSONObject func = new JSONObject(funcS);
        String url = func.getString("url");
        String type = func.has("type") ? func.getString("type") : "GET";
        String data = func.has("data") ? func.getString("data") : null;

        new Thread(new Runnable()
        {
            public void run()
            {
                HttpClient client = new DefaultHttpClient();
                HttpContext ctx = null;
                String cmd = null;

                try
                {
                    // For GET, data goes into the query. With url h/x?a=1 and data b=2 the request
                    // is h/x?a=1&b=2, and with h/x it is h/x?b=2. For POST, data becomes the body
                    // instead.
                    HttpUriRequest request = (type != null && type.equals("POST")) ?
                            new HttpPost(url) : new HttpGet(url + ((data != null) ? (url.indexOf("?") > 0) ? "&" + data : "?" + data : ""));
                    ctx = new BasicHttpContext();
                    // A fresh cookie store for each request, so cookies do not carry over between
                    // calls.
                    ctx.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());

                    request.setHeader("Accept", "application/x-logmeonce-binary");
                    // The session cookie and auth token are sent only to URLs starting with
                    // SERVER_URL followed by a slash.
                    if (url.startsWith(GlobalApplication.SERVER_URL + "/"))
                    {
                        request.setHeader("Cookie", COOKIE_SESSION + "=" + Config.user.getSession());
                        request.setHeader("Authorization", "Token " + GlobalApplication.AUTHTOKEN);
                    }
                    request.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    request.setHeader("User-Agent", GlobalApplication.userAgent);
                    request.setHeader("X-LogmeOnce-Extension", func.optString("version"));

                    if (type != null && type.equals("POST"))
                        ((HttpPost)request).setEntity(new StringEntity(data));

                    HttpResponse response = client.execute(request, ctx);
                    JSONArray buffer = new JSONArray();

                    InputStream inputStream = response.getEntity().getContent();
                    int i;

                    // The body is read one byte at a time into a JSON array of ints from 0 to 255,
                    // so binary content reaches the page as numbers.
                    while ((i = inputStream.read()) != -1)
                        buffer.put(i);
                    inputStream.close();

                    JSONObject iResp = new JSONObject();
                    iResp.put("response", buffer);

                    // Status 400 or above goes to the error callback with the quoted reason
                    // phrase; any other status goes to success.
                    if (response.getStatusLine().getStatusCode() >= 400)
                    {
                        cmd = "window.logmeonceContentScript.ajax.error("+ id +", " + iResp + ", " + JSONObject.quote(String.valueOf(response.getStatusLine().getReasonPhrase())) + ", {});";
                    }
                    else
                    {
                        cmd = "window.logmeonceContentScript.ajax.success("+ id +", " + iResp + ");";
                    }
                }
                catch (Exception e)
                {
                    // Exceptions also end in the error callback, with an empty response object.
                    // String.valueOf turns a null message into "null".
                    cmd = "window.logmeonceContentScript.ajax.error("+ id +", {}, " + JSONObject.quote(String.valueOf(e.getMessage())) + ", {});";
                }
                finally
                {
                    // Runs whether the request succeeded or failed, so the page gets a callback
                    // for this id either way.
                    client.getConnectionManager().shutdown();
                    view.post(cmd);
                }
            }
        }).start();
    }

    /**
     * Clearing the field after unregistering makes a repeated call do nothing instead of
     * unregistering twice.
     */
    @JavascriptInterface
    public void destroy()
    {
        if (browserReceiver != null)
            context.unregisterReceiver(browserReceiver);
        browserReceiver = null;
    }
}
