/*
 * Wraps a WebViewClient so that each finished page other than about:blank gets one JavaScript
 * bundle, built from asset scripts plus runtime settings, injected into it. Every callback except
 * the SSL error is then passed first to an optional next client set through setNextClient, and
 * then to the WebViewClient base. Callbacks that return a value return the next client's answer
 * when one is set, and the base's answer otherwise. Asset text is read once per file name and kept
 * in a static map shared by all instances.
 */
package com.log.me.once.extension;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import com.log.me.once.activities.Dashboard;
import com.log.me.once.helpers.GlobalApplication;

/**
 * Extends WebViewClient.
 * <p>
 * All function calls will be forwarded to new WebViewClient, but for an SSL error, which the
 * dashboard's check answers.
 * The class extends WebViewClient to add Log.me Once specific code.
 */
public class WebViewClientUtil extends WebViewClient {

    /**
     * Chars read per call; a 40000-char asset is read as 32768, then 7232, then -1 at the end.
     */
    private static final int BUFFER = 32768;
    private static final String TAG = "Extension WebViewClient";

    /**
     * Keyed by the path relative to the "extension/" asset folder, lives for the process and is
     * never cleared.
     */
    private static final HashMap<String, String> stringCache = new HashMap<>();

    private Context context = null;
    private Extension extension = null;
    /**
     * While null, callbacks get only the base WebViewClient behaviour.
     */
    private WebViewClient nextClient = null;

    public WebViewClientUtil(Context context, Extension extension) {
        this.context = context;
        this.extension = extension;
    }

    public void setNextClient(WebViewClient nextClient) {
        this.nextClient = nextClient;
    }

    /**
     * Returns the cached text or reads the whole asset; a missing asset throws IOException and
     * caches nothing, so a later call tries again.
     */
    protected String include(String f) throws IOException {

        if (stringCache.containsKey(f)) {
            return stringCache.get(f);
        }

        InputStreamReader reader = new InputStreamReader(context.getAssets().open("extension/" + f));

        StringBuilder sb = new StringBuilder();

        char[] buffer = new char[BUFFER];

        int current;
        // read returns -1 only at end of stream, so a short read just appends fewer chars and
        // loops again.
        while ((current = reader.read(buffer)) >= 0) {
            sb.append(buffer, 0, current);
        }

        reader.close();

        stringCache.put(f, sb.toString());

        return stringCache.get(f);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        try {

            // A null url throws here, is caught below, and forwarding still happens.
            if (!url.equals("about:blank")) {

                // The outer immediately invoked function keeps the included scripts' top-level
                // names out of the page scope. The object defined by the earlier scripts gets its
                // load replaced by a wrapper that sets browser fields, the server URL with a
                // trailing slash and the password form, runs the jQuery asset, then calls the old
                // load with the config JSON. extension.passwordForm is spliced in as raw script
                // source, so it must be a valid JavaScript expression.
                String js = "(function() {"
                        + include("components/sjcl.js")
                        + include("content/crypto.js")
                        + include("content/logmeonce.js")
                        + include("content/tools.js")
                        + include("content/mobile.js")
                        + "logmeonce.load = function(override) { return function() {"
                        + "this.browser.background = window.logmeonceBackground;"
                        + "this.browser.logs = true;"
                        + "this.browser.type = 'android';"
                        + "this.server = '" + GlobalApplication.SERVER_URL + "/';"
                        + "this.passwordForm = " + extension.passwordForm + ";"
                        + include("components/jquery-1.8.3.min.js")
                        + "override.call(this, " + Config.toJson() + ");"
                        + "}}(logmeonce.load);})()";

                // evaluateJavascript exists from KitKat on; older versions run the code as a
                // javascript: URL, and both ignore the result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(js, null);
                } else {
                    view.loadUrl("javascript:" + js);
                }
            }

        } catch (Exception e) {
            // Any failure, such as a missing asset, is only logged; the page stays without the
            // script.
            Log.e(TAG, "onPageFinished: " + e);
        }

        // Forwarding runs after the injection attempt, whether or not it succeeded.
        if (nextClient != null) nextClient.onPageFinished(view, url);
        super.onPageFinished(view, url);

    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (nextClient != null) nextClient.doUpdateVisitedHistory(view, url, isReload);
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (nextClient != null) nextClient.onFormResubmission(view, dontResend, resend);
        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (nextClient != null) nextClient.onLoadResource(view, url);
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (nextClient != null) nextClient.onPageStarted(view, url, favicon);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (nextClient != null) nextClient.onReceivedError(view, errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (nextClient != null) nextClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (nextClient != null) nextClient.onReceivedLoginRequest(view, realm, account, args);
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The dashboard's SSL check alone answers the handler, with the user's choice. The
        // WebViewClient default, in the next client or in super, would cancel it first.
        Dashboard.checkSSLError(context, handler, error);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (nextClient != null) nextClient.onScaleChanged(view, oldScale, newScale);
        super.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (nextClient != null) nextClient.onUnhandledKeyEvent(view, event);
        super.onUnhandledKeyEvent(view, event);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // With a next client set, its answer is final and the base is never asked; null lets the
        // WebView load normally.
        if (nextClient != null) return nextClient.shouldInterceptRequest(view, url);
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (nextClient != null) return nextClient.shouldOverrideKeyEvent(view, event);
        return super.shouldOverrideKeyEvent(view, event);
    }

    /**
     * True from the next client stops the WebView from loading the URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (nextClient != null) return nextClient.shouldOverrideUrlLoading(view, url);
        return super.shouldOverrideUrlLoading(view, url);
    }

}
