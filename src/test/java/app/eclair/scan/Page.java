package app.eclair.scan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page's part under Robolectric, where a WebView runs no JavaScript: builds MainActivity,
 * holds the bridge it registered as "Eclair", and runs the main looper one task at a time so that
 * every callback the engine evaluates is kept, in order, as "onName(arguments)".
 */
final class Page {

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    final ShadowWebView shadow = shadowOf(webView);
    final MainActivity.Bridge bridge = (MainActivity.Bridge) shadow.getJavascriptInterface("Eclair");
    final List<String> callbacks = new ArrayList<String>();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private String last = shadow.getLastEvaluatedJavascript();

    /** Runs the looper until a callback named in names arrives, or timeoutMs passes; returns that callback or null. */
    String until(long timeoutMs, String... names) throws InterruptedException {
        List<String> wanted = Arrays.asList(names);
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle()) { Thread.sleep(10); continue; }
            looper.runOneTask();
            String js = shadow.getLastEvaluatedJavascript();
            // Each evaluated script is a new string, so a new one differs by reference even when
            // its text repeats the one before.
            if (js == null || js == last) continue;
            last = js;
            String call = js.substring(js.indexOf("&&window.") + "&&window.".length());
            callbacks.add(call);
            if (wanted.contains(call.substring(0, call.indexOf('(')))) return call;
        }
        return null;
    }

    /** The JSON object argument of the last kept callback with that name, or null. */
    JSONObject last(String name) throws Exception {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            String call = callbacks.get(i);
            if (call.startsWith(name + "(")) return new JSONObject(call.substring(name.length() + 1, call.length() - 1));
        }
        return null;
    }

    void close() { controller.pause().stop().destroy(); }
}
