/*
 * A WebView that hosts the extension's page logic. Each constructor enables JavaScript and DOM
 * storage, exposes an Extension object to page scripts, and installs a WebViewClientUtil built
 * around that Extension. Native code reaches the page through invoke, which formats a call to the
 * content script and runs it on the UI thread via post. A client set from outside is chained
 * behind the internal client instead of replacing it. Detaching or destroying the view also
 * destroys the Extension.
 */
package com.log.me.once.extension;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class WebView extends android.webkit.WebView {
    WebViewClientUtil client;

    Extension extension;

    @SuppressLint("SetJavaScriptEnabled")
    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        // The Extension is assigned before the client is built, so the client receives that same
        // instance.
        this.addJavascriptInterface(extension = new Extension(context, this), "logmeonceBackground");
        super.setWebViewClient(client = new WebViewClientUtil(context, extension));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebView(Context context) {
        super(context);

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        this.addJavascriptInterface(extension = new Extension(context, this), "logmeonceBackground");
        super.setWebViewClient(client = new WebViewClientUtil(context, extension));
    }

    @JavascriptInterface
    public void post(final String javascript) {
        final WebView view = this;

        // This overload sits beside View.post(Runnable). JavaScript-interface calls arrive off the
        // UI thread, so the script is queued to the UI thread. It is wrapped in an immediately
        // invoked function so its local names do not leak into the page.
        this.post(new java.lang.Runnable() {
            @Override
            public void run() {
                final String script = "(function() { " + javascript + " })()";
                view.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.destroy();
    }

    @JavascriptInterface
    public void invoke(String method, String args) {
        // Only method is quoted. args, and windowId in the overload below, are inserted as raw
        // JavaScript and must already be valid expressions such as JSON text. For example, method
        // fill with args {"a":1} gives invoke("fill", {"a":1}).
        String script = String.format("window.logmeonceContentScript.invoke(%s, %s)", JSONObject.quote(method), args);
        this.post(script);
    }

    @JavascriptInterface
    public void invoke(String method, String windowId, String args) {
        String script = String.format("window.logmeonceContentScript.invoke(%s, %s, %s)", JSONObject.quote(method), windowId, args);
        this.post(script);
    }

    @Override
    @JavascriptInterface
    public void setWebViewClient(WebViewClient client) {
        // The given client is handed to the internal client as its next one instead of replacing
        // it on the WebView.
        this.client.setNextClient(client);
    }

    @Override
    public void destroy() {
        if (this.extension != null) {
            this.extension.destroy();
        }

        // Cleared so a later destroy, such as the one onDetachedFromWindow triggers, does not
        // destroy the Extension twice.
        this.extension = null;

        super.destroy();
    }

    private OnScrollChangedCallback mOnScrollChangedCallback;

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Offsets are passed unchanged to the callback when one is set.
        if (mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    public void setOnScrollChangedCallback(
            final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    /**
     * Implement in the activity/fragment/view that you want to listen to the webview
     */
    public static interface OnScrollChangedCallback {
        public void onScroll(int l, int t, int oldl, int oldt);
    }
}
