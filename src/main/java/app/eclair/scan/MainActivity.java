/*
 * Hosts the local page in a WebView, sends the page's file-chooser requests to a system picker,
 * and hands each bridge call to one GeminiEngine after turning the JSON key list into an array.
 * onCreate builds the WebView, creates and attaches the engine, and registers the bridge, all
 * before the page is loaded. The WebView only exposes interfaces added before a load, so this
 * order lets the page reach "Eclair" from its first script. At most one chooser callback waits in
 * filePicked: onShowFileChooser sets it and onActivityResult clears it. onDestroy shuts the engine
 * down.
 */
package app.eclair.scan;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONArray;

/**
 * Le point d'entrée : la page file:///android_asset/index.html dans un WebView, un seul
 * GeminiEngine qui lui envoie ses callbacks, et le pont "Eclair" par lequel la page l'appelle.
 */
public class MainActivity extends Activity {

    /**
     * Request code that links onActivityResult back to the picker started here; results for any
     * other code are ignored.
     */
    private static final int PICK_PHOTOS = 1;

    private GeminiEngine engine;
    /** Le rappel du sélecteur de fichiers de la page, en attente du résultat. */
    private ValueCallback<Uri[]> filePicked;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                       FileChooserParams params) {
                // A chooser still waiting gets null, which the WebView reads as a cancel, so the
                // earlier callback is answered before a new one replaces it.
                if (filePicked != null) filePicked.onReceiveValue(null);
                filePicked = callback;
                Intent intent = params.createIntent();
                // Several files are allowed only when the page's input asks for them, meaning its
                // mode is MODE_OPEN_MULTIPLE.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                startActivityForResult(intent, PICK_PHOTOS);
                // Returning true tells the WebView that the app owns the chooser and will call the
                // callback itself.
                return true;
            }
        });
        setContentView(webView);
        engine = new GeminiEngine();
        engine.attach(webView);
        webView.addJavascriptInterface(new Bridge(), "Eclair");
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If no chooser is waiting, the result has nowhere to go, so it is dropped.
        if (requestCode != PICK_PHOTOS || filePicked == null) return;
        Uri[] uris = null;
        // A cancelled pick or missing data leaves uris null, and the page then sees the chooser as
        // cancelled.
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // Several picked files come in ClipData, while a single one may come only through
            // getData, so both paths are read. For example, three photos give an array of three
            // Uris.
            if (clip != null) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                uris = new Uri[]{data.getData()};
            }
        }
        filePicked.onReceiveValue(uris);
        // Cleared so that a later result cannot call an already answered callback a second time.
        filePicked = null;
    }

    @Override protected void onDestroy() {
        engine.shutdown();
        super.onDestroy();
    }

    /** Ce que la page appelle ; les clés arrivent en tableau JSON, qu'un pont ne sait pas passer en String[]. */
    class Bridge {
        /**
         * keysJson such as ["A","B"] reaches the engine as {"A","B"}.
         */
        @JavascriptInterface public void analyze(String id, String photosJson, String model, String keysJson) {
            engine.analyze(id, photosJson, model, keys(keysJson));
        }

        @JavascriptInterface public void analyzeItem(String id, int index, String pageJson, String model, String keysJson) {
            engine.analyzeItem(id, index, pageJson, model, keys(keysJson));
        }

        @JavascriptInterface public void release(String id) { engine.release(id); }

        @JavascriptInterface public void analyzeText(String id, String text, String model, String keysJson) {
            engine.analyzeText(id, text, model, keys(keysJson));
        }

        @JavascriptInterface public void testKey(String testId, String key) { engine.testKey(testId, key); }

        @JavascriptInterface public void cancel(String id) { engine.cancel(id); }

        /**
         * The values are held in RelayConfig's static fields, so they stay in place for the whole
         * process until setRelay is called again.
         */
        @JavascriptInterface public void setRelay(String url, String token) { RelayConfig.set(url, token); }
    }

    /** Un tableau JSON de chaînes en String[] ; ce qui ne se lit pas donne aucune clé. */
    private static String[] keys(String keysJson) {
        // A null or malformed string throws inside this block and lands in the catch, which
        // returns an empty array.
        try {
            JSONArray array = new JSONArray(keysJson);
            String[] keys = new String[array.length()];
            // The array keeps the JSON length, and blank entries are passed on unchanged; for
            // example [" "] gives one key made of a single space.
            for (int i = 0; i < keys.length; i++) keys[i] = array.optString(i, "");
            return keys;
        } catch (Exception ex) {
            return new String[0];
        }
    }
}
