/*
 * Starts the app by hand from system properties. It sets the relay, then runs exactly one job: a
 * key test if eclair.testKey is set, otherwise a photo batch if eclair.photos is set, otherwise a
 * text request. It waits for an ending callback (onAllDone, onFatal or onKeyTest), then prints
 * every callback it kept.
 */
package app.eclair.scan;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here: `mvn -B test -Dtest=Launch -Declair.…` (see README). Builds MainActivity,
 * does the page's part through its "Eclair" bridge (the relay, then one request) and prints every
 * callback the engine evaluates until the request ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test public void run() throws Exception {
        Page page = new Page();
        page.bridge.setRelay(System.getProperty("eclair.relay", ""), System.getProperty("eclair.token", ""));
        // The comma list becomes a JSON array of strings; an unset property gives [""].
        String keys = new JSONArray(System.getProperty("eclair.keys", "").split(",")).toString();
        String model = System.getProperty("eclair.model", "flash");
        String photos = System.getProperty("eclair.photos");
        String text = System.getProperty("eclair.text");
        String id = "launch";
        if (System.getProperty("eclair.testKey") != null) {
            page.bridge.testKey(id, System.getProperty("eclair.testKey"));
        } else if (photos != null) {
            JSONArray batch = new JSONArray();
            for (String path : photos.split(",")) {
                // The type comes from the extension: ".png" means PNG, anything else is sent as
                // JPEG.
                String mime = path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
                batch.put(new JSONObject().put("b64", Base64.getEncoder().encodeToString(
                        Files.readAllBytes(Paths.get(path.trim())))).put("mime", mime).put("text", ""));
            }
            page.bridge.analyze(id, batch.toString(), model, keys);
        } else {
            page.bridge.analyzeText(id, text == null ? "" : text, model, keys);
        }
        // eclair.cancel is a wait in milliseconds: after that time, or an earlier end, the job is
        // cancelled and then given 3 s to send a last callback.
        long cancelAfter = Long.parseLong(System.getProperty("eclair.cancel", "0"));
        if (cancelAfter > 0) {
            page.until(cancelAfter, "onAllDone", "onFatal", "onKeyTest");
            page.bridge.cancel(id);
            System.out.println("cancel(" + id + ")");
            page.until(3000, "onAllDone", "onFatal", "onKeyTest");
        } else {
            // Without a cancel, the run waits at most ten minutes.
            page.until(600000, "onAllDone", "onFatal", "onKeyTest");
        }
        for (String call : page.callbacks) System.out.println(call);
        page.close();
    }
}
