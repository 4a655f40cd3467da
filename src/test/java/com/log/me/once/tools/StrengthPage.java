package com.log.me.once.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Robolectric's WebView runs no JavaScript: this runs the page the generator's hidden WebView loaded
 * (assets/password.html) in Rhino, with the script the app last handed to that WebView, and delivers the
 * page's Android.androidCall(...) to the interface the app registered under "Android", as a WebView would.
 */
final class StrengthPage {
    /** Forwards the page's calls to the app's @JavascriptInterface object. */
    public static final class Bridge {
        private final Object target;

        Bridge(Object target) {
            this.target = target;
        }

        public void androidCall(String result) throws Exception {
            Method m = target.getClass().getMethod("androidCall", String.class);
            m.setAccessible(true);
            m.invoke(target, result);
        }
    }

    /** Keeps what the page answers. */
    public static final class Answers {
        final java.util.List<String> received = new java.util.ArrayList<>();

        public void androidCall(String result) {
            received.add(result);
        }
    }

    /** Runs the javascript: URL the app last loaded into the page; returns what the page answered. */
    static void runLastCall(WebView page, android.content.Context app) throws Exception {
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:"));
        run(read(app), url.substring("javascript:".length()), new Bridge(shadowOf(page).getJavascriptInterface("Android")));
    }

    static String read(android.content.Context app) throws Exception {
        try (InputStream in = app.getAssets().open("password.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"));
        }
    }

    static void run(String script, String call, Object android) {
        Context js = Context.enter();
        try {
            js.setOptimizationLevel(-1);
            ScriptableObject scope = js.initStandardObjects();
            ScriptableObject.putProperty(scope, "Android", Context.javaToJS(android, scope));
            js.evaluateString(scope, script, "password.html", 1, null);
            js.evaluateString(scope, call, "call", 1, null);
        } finally {
            Context.exit();
        }
    }
}
