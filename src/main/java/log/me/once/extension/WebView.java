/*
 * Extends the platform WebView with JavaScript and DOM storage turned on, an Extension exposed to
 * page scripts as a JavaScript interface, and a WebViewClientUtil installed as its fixed client.
 * Scripts and invoke calls are wrapped and run on the UI thread, and clients passed to
 * setWebViewClient are chained behind the fixed one. The view destroys itself and its Extension
 * when detached from the window, and reports scroll changes to one optional callback.
 */
package log.me.once.extension;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

public class WebView extends android.webkit.WebView {
    Extension extension;
    WebViewClientUtil client;

    public WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        super.getSettings().setJavaScriptEnabled(true);
        super.getSettings().setDomStorageEnabled(true);
        super.addJavascriptInterface(this.extension = new Extension(context, this), "logmeonceBackground");
        // Calls through super, so the overriding setWebViewClient below is bypassed and the fixed
        // client is installed.
        super.setWebViewClient(this.client = new WebViewClientUtil(context, this.extension));
    }

    public WebView(Context context) {
        super(context);
        super.getSettings().setJavaScriptEnabled(true);
        super.getSettings().setDomStorageEnabled(true);
        super.addJavascriptInterface(this.extension = new Extension(context, this), "logmeonceBackground");
        super.setWebViewClient(this.client = new WebViewClientUtil(context, this.extension));
    }

    @JavascriptInterface
    public void post(final String javascript) {
        final WebView view = this;
        // Bridge calls from page scripts arrive off the UI thread, so the script is queued on the
        // view's thread before it is evaluated.
        post(new Runnable() {
            @Override
            public void run() {
                // Wrapping in an immediately called function keeps the script's variables out of
                // the page's global scope.
                String js = "(function() { " + javascript + " })()";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(js, null);
                } else {
                    view.loadUrl("javascript:" + js);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once detached, the view is destroyed and cannot be shown again.
        this.destroy();
    }

    @JavascriptInterface
    public void invoke(String method, String value) {
        // method is placed inside single quotes and value is inserted as raw script, so value must
        // already be a valid expression, e.g. invoke("x", "{\"a\":1}") runs invoke('x', {"a":1}).
        post(String.format("window.logmeonceContentScript.invoke('%s', %s)", method, value));
    }

    @JavascriptInterface
    public void invoke(String method, String value, String options) {
        post(String.format("window.logmeonceContentScript.invoke('%s', %s, %s)", method, value, options));
    }

    @Override
    @JavascriptInterface
    public void setWebViewClient(WebViewClient webViewClient) {
        // Never replaces the fixed client; the given one becomes its next client.
        this.client.setNextClient(webViewClient);
    }
    @Override
    public void destroy() {
        if (extension != null) extension.destroy();
        // Cleared so a second destroy does not tear down the Extension again.
        extension = null;
        super.destroy();
    }
    public interface OnScrollChangedCallback {
        void onScroll(int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedCallback mOnScrollChangedCallback;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    public void setOnScrollChangedCallback( final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }
}
