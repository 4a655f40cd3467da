package com.log.me.once.browser;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A tab's page engine in the WebView's place (Robolectric's WebView runs no page): node runs
 * engine.js, which reads the page, runs its scripts and the scripts the app injects, and hands on
 * the calls they make on window.logmeonceBackground. Those are made here on the tab's bridge
 * object, on the main thread, and what the app then posts to the page (WebView.post, i.e.
 * evaluateJavascript) goes back to it.
 */
final class PageEngine implements AutoCloseable {
    private final Process node;
    private final BufferedWriter in;
    private final BufferedReader out;
    private WebView tab;
    private int ajaxOpen;
    /** The bridge calls made so far, as "method" followed by its arguments in JSON. */
    final List<String> calls = new ArrayList<>();

    PageEngine() throws Exception {
        File script = new File(PageEngine.class.getResource("engine.js").toURI());
        node = new ProcessBuilder("node", script.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        in = new BufferedWriter(new OutputStreamWriter(node.getOutputStream(), StandardCharsets.UTF_8));
        out = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8));
    }

    /** The tab finishes loading its address: the page is read, the browser told, the app's scripts run. */
    void load(WebView tab) throws Exception {
        this.tab = tab;
        String url = shadowOf(tab).getLastLoadedUrl();
        JSONArray bridge = new JSONArray();
        for (Method m : bridge().getClass().getMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class))
                bridge.put(m.getName());
        shadowOf(tab).getWebViewClient().onPageStarted(tab, url, null);
        String title = run(new JSONObject().put("cmd", "open").put("url", url).put("bridge", bridge)).optString("title");
        if (shadowOf(tab).getWebChromeClient() != null)
            shadowOf(tab).getWebChromeClient().onReceivedTitle(tab, title);
        String before = shadowOf(tab).getLastEvaluatedJavascript();
        shadowOf(tab).getWebViewClient().onPageFinished(tab, url);
        String injected = shadowOf(tab).getLastEvaluatedJavascript();
        assertNotSame("the app injects its scripts into " + url, before, injected);
        run(new JSONObject().put("cmd", "eval").put("js", injected));
    }

    /** The user types into a field of the page. */
    void type(String selector, String value) throws Exception {
        run(new JSONObject().put("cmd", "type").put("selector", selector).put("value", value));
    }

    /** The user taps an element of the page. */
    void click(String selector) throws Exception {
        run(new JSONObject().put("cmd", "click").put("selector", selector));
    }

    /** What the page's fields hold (a checkbox as "true"/"false"). */
    List<String> values(String selector) throws Exception {
        JSONArray values = run(new JSONObject().put("cmd", "values").put("selector", selector)).getJSONArray("values");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < values.length(); i++)
            list.add(values.getString(i));
        return list;
    }

    /** Runs in the page what the app posted to it since the last command (say, after a popup's answer). */
    void settle() throws Exception {
        Deque<String> posted = new ArrayDeque<>();
        collect(posted);
        while (!posted.isEmpty())
            run(new JSONObject().put("cmd", "eval").put("js", posted.poll()));
    }

    private Object bridge() {
        Object bridge = shadowOf(tab).getJavascriptInterface("logmeonceBackground");
        assertNotNull("the tab has the app's bridge", bridge);
        return bridge;
    }

    /**
     * Sends a command and works through what the page does until it is idle: bridge calls, the
     * scripts the app posts back (waiting for the server's answers to ajax calls), and the page a
     * form goes to, which the tab then loads. Returns the command's own answer (loaded, values).
     */
    private JSONObject run(JSONObject command) throws Exception {
        Deque<String> posted = new ArrayDeque<>();
        String navigation = null;
        JSONObject answer = null;
        send(command);
        while (true) {
            String line = out.readLine();
            if (line == null)
                fail("the page engine stopped");
            JSONObject event = new JSONObject(line);
            switch (event.getString("event")) {
                case "bridge":
                    call(event.getString("method"), event.getJSONArray("args"), posted);
                    break;
                case "navigate":
                    navigation = event.getString("url");
                    break;
                case "error":
                    fail("page error: " + event.getString("message"));
                    break;
                case "idle":
                    long deadline = System.currentTimeMillis() + 20000;
                    while (posted.isEmpty() && ajaxOpen > 0 && System.currentTimeMillis() < deadline) {
                        Thread.sleep(10);
                        collect(posted);
                    }
                    if (posted.isEmpty()) {
                        if (ajaxOpen > 0)
                            fail("the app never answered the page's ajax call");
                        if (navigation != null) {
                            tab.loadUrl(navigation);
                            load(tab);
                        }
                        return answer;
                    }
                    send(new JSONObject().put("cmd", "eval").put("js", posted.poll()));
                    break;
                default:
                    answer = event;
            }
        }
    }

    private void send(JSONObject command) throws Exception {
        in.write(command.toString());
        in.newLine();
        in.flush();
    }

    /** Calls a @JavascriptInterface method the way the WebView's bridge does: by name, with strings and numbers. */
    private void call(String method, JSONArray args, Deque<String> posted) throws Exception {
        calls.add(method + args);
        Object bridge = bridge();
        for (Method m : bridge.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(method) || !m.isAnnotationPresent(JavascriptInterface.class) || types.length != args.length())
                continue;
            Object[] values = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                Object arg = args.isNull(i) ? null : args.get(i);
                if (types[i] == int.class && arg instanceof Number)
                    values[i] = ((Number) arg).intValue();
                else if (types[i] == String.class && (arg == null || arg instanceof String))
                    values[i] = arg;
                else
                    fits = false;
            }
            if (!fits)
                continue;
            if (method.equals("ajax"))
                ajaxOpen++;
            m.invoke(bridge, values);
            collect(posted);
            return;
        }
        fail("the app's bridge has no " + method + " for " + args);
    }

    /** Runs the main looper's due tasks one by one, keeping each script the tab evaluates. */
    private void collect(Deque<String> posted) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(tab).getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String now = shadowOf(tab).getLastEvaluatedJavascript();
            if (now != last) {
                posted.add(now);
                if (now.contains("logmeonceContentScript.ajax."))
                    ajaxOpen--;
                last = now;
            }
        }
    }

    @Override
    public void close() {
        node.destroy();
    }
}
