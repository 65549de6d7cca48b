/*
 * Drives the app through MainActivity's bridge in relay mode, pointed at a local HttpServer. The
 * server logs each request as "path key" and answers 401 when the token header is not "tok".
 * Otherwise the current script picks the status, the body and an optional Retry-After, and a
 * script that throws becomes a 500. Each test sets script before calling the bridge, then pumps
 * the main looper with Page.until and reads callback arguments with Page.last. Teardown closes the
 * activity, stops the server and turns relay mode off, because RelayConfig is static and would
 * otherwise carry into the next test.
 */
package app.eclair.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job through MainActivity's bridge, in relay mode against a server inside the test whose
 * replies each test scripts; the page's callbacks are what is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /** A scripted reply: the request's path, key and body give the status, body and Retry-After. */
    interface Script { String[] reply(String path, String key, String body) throws Exception; }

    private HttpServer server;
    /**
     * Volatile because server threads read the script while the test thread replaces it in the
     * middle of a test.
     */
    private volatile Script script;
    /**
     * Server threads append to this list while the test thread reads and clears it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private Page page;

    @Before public void start() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back at setRelay.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The whole body is read before replying so that scripts can match on what it
            // contains.
            in.transferTo(buffer);
            String body = buffer.toString(StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().toString();
            String key = exchange.getRequestHeaders().getFirst("x-goog-api-key");
            requests.add(path + " " + key);
            String[] reply;
            try {
                // Only requests that carry the token given to setRelay below reach the script.
                reply = "tok".equals(exchange.getRequestHeaders().getFirst("x-eclair-token"))
                        ? script.reply(path, key, body) : new String[]{"401", "{}"};
            } catch (Exception ex) {
                reply = new String[]{"500", "{}"};
            }
            // An optional third element becomes the Retry-After header; for example
            // {"429","{}","120"} asks for 120 seconds.
            if (reply.length > 2) exchange.getResponseHeaders().add("Retry-After", reply[2]);
            byte[] out = reply[1].getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent in advance, so a body with accented text is framed
            // correctly.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        page = new Page();
        // The trailing slash is stripped by RelayConfig.set, which is why the logged paths start
        // "/gemini/…" with a single slash.
        page.bridge.setRelay("http://127.0.0.1:" + server.getAddress().getPort() + "/", "tok");
    }

    @After public void stop() {
        page.close();
        server.stop(0);
        RelayConfig.set("", "");
    }

    /**
     * Wraps text the way a Gemini reply carries it: candidates[0].content.parts[0].text.
     */
    private static String gemini(String text) throws Exception {
        return new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("content",
                new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", text)))))).toString();
    }

    /**
     * For example, questions(2, "42") gives {"questions":[…]} holding two entries numbered "1" and
     * "2", each with answer "42".
     */
    private static String questions(int count, String answer) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 1; i <= count; i++) {
            list.put(new JSONObject().put("number", String.valueOf(i)).put("question", "Question numéro " + i + " ?")
                    .put("answer", answer));
        }
        return new JSONObject().put("questions", list).toString();
    }

    private static final String IMAGE = "aGVsbG8gd29ybGQgaGVsbG8gd29ybGQgaGVsbG8gd29ybGQ=";
    private static final String KEYS = "[\"A\",\"B\"]";

    /**
     * Waits up to 20 s for one of done, then returns the questions of the most recent
     * onPhotoResult.
     */
    private JSONArray answered(String... done) throws Exception {
        page.until(20000, done);
        return page.last("onPhotoResult").getJSONArray("questions");
    }

    @Test public void scansABatchOfPhotos() throws Exception {
        script = (path, key, body) -> new String[]{"200", gemini(questions(2, "42"))};
        String photo = new JSONObject().put("b64", IMAGE).put("mime", "image/png").toString();
        page.bridge.analyze("r", "[" + photo + "," + photo + "]", "Flash", KEYS);
        page.until(20000, "onAllDone");
        JSONObject done = page.last("onAllDone");
        assertEquals(2, done.getInt("ok"));
        assertEquals(0, done.getInt("failed"));
        assertEquals(2, page.callbacks.stream().filter(c -> c.startsWith("onPhotoStart")).count());
        assertEquals("42", page.last("onPhotoResult").getJSONArray("questions").getJSONObject(1).getString("answer"));
        // The first request uses key A, and the model "Flash" shows up in the path as
        // gemini-3.5-flash.
        assertTrue(requests.get(0).startsWith("/gemini/v1beta/models/gemini-3.5-flash:generateContent A"));

        // An empty batch still ends with onAllDone and no failures, while non-JSON photos count as
        // one failure.
        page.bridge.analyze("empty", "[]", "Flash", KEYS);
        page.until(5000, "onAllDone");
        assertEquals(0, page.last("onAllDone").getInt("failed"));
        page.bridge.analyze("bad", "not json", "Flash", KEYS);
        page.until(5000, "onAllDone");
        assertEquals(1, page.last("onAllDone").getInt("failed"));
        // A key list holding only a blank key ends the job with onFatal instead of sending any
        // request.
        page.bridge.analyze("nokey", "[" + photo + "]", "Flash", "[\" \"]");
        page.until(5000, "onFatal");
        assertEquals("Clé API manquante.", page.last("onFatal").getString("message"));
    }

    @Test public void rescansOnePageAndReleasesIt() throws Exception {
        script = (path, key, body) -> new String[]{"200", gemini(questions(1, "Paris"))};
        // The page index 3 is expected back unchanged in the result, and "Flash-Lite" selects the
        // lite model.
        page.bridge.analyzeItem("item", 3, new JSONObject().put("b64", IMAGE).toString(), "Flash-Lite", KEYS);
        page.until(20000, "onPhotoResult");
        assertEquals(3, page.last("onPhotoResult").getInt("index"));
        assertTrue(requests.get(0).contains("gemini-3.5-flash-lite:generateContent"));
        page.bridge.release("item");
        // Unreadable page JSON is reported as an error on that page rather than through onFatal.
        page.bridge.analyzeItem("item2", 0, "{broken", "Flash", KEYS);
        page.until(5000, "onPhotoResult");
        assertEquals("Page illisible.", page.last("onPhotoResult").getString("error"));
    }

    @Test public void answersTypedTextWithGroqThenGemini() throws Exception {
        String text = "1. Combien font deux plus deux ?\n2. Capitale de la France ?\n3. Auteur des Misérables ?";
        script = (path, key, body) -> new String[]{"200", new JSONObject().put("choices", new JSONArray()
                .put(new JSONObject().put("message", new JSONObject().put("content", questions(3, "4"))))).toString()};
        page.bridge.analyzeText("t1", text, "Flash", KEYS);
        assertEquals(3, answered("onAllDone").length());
        // A single Groq request is expected here, so Gemini is not called once Groq's reply has
        // three questions.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).startsWith("/groq/openai/v1/chat/completions"));

        // Groq finds too few questions: Gemini lite reads the text again and its longer list wins.
        requests.clear();
        // The reply depends on the path: one question from Groq, three from Gemini.
        script = (path, key, body) -> new String[]{"200", path.startsWith("/groq")
                ? new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("message",
                        new JSONObject().put("content", questions(1, "4"))))).toString()
                : gemini(questions(3, "Hugo"))};
        page.bridge.analyzeText("t2", text, "Flash", KEYS);
        assertEquals(3, answered("onAllDone").length());
        assertTrue(requests.get(1).contains("gemini-3.5-flash-lite:generateContent"));

        // Blank text is refused with onFatal before any request is made.
        page.bridge.analyzeText("t3", "  ", "Flash", KEYS);
        page.until(5000, "onFatal");
        assertEquals("Écris d'abord une question.", page.last("onFatal").getString("message"));
    }

    @Test public void testsKeys() throws Exception {
        script = (path, key, body) -> "A".equals(key)
                ? new String[]{"200", "{\"models\":[{\"name\":\"m\"}]}"}
                : new String[]{"400", "{\"error\":{\"message\":\"API key not valid.\"}}"};
        // The spaces and quotes around A are expected to be cleaned off, because the server logs
        // the key as plain A.
        page.bridge.testKey("k1", " \"A\" ");
        page.until(10000, "onKeyTest");
        assertEquals(1, page.last("onKeyTest").getInt("count"));
        assertTrue(page.last("onKeyTest").getBoolean("ok"));
        assertEquals("/gemini/v1beta/models?pageSize=1 A", requests.get(0));
        page.bridge.testKey("k2", "Z");
        page.until(10000, "onKeyTest");
        assertEquals("Clé API invalide.", page.last("onKeyTest").getString("message"));
        // An empty key gets the "Clé vide." message.
        page.bridge.testKey("k3", "");
        page.until(5000, "onKeyTest");
        assertEquals("Clé vide.", page.last("onKeyTest").getString("message"));
    }

    @Test public void cancelStopsAJob() throws Exception {
        // The 1.5 s delay keeps the request in flight, so cancel arrives between onPhotoStart and
        // any result.
        script = (path, key, body) -> { Thread.sleep(1500); return new String[]{"200", gemini(questions(1, "1"))}; };
        page.bridge.analyze("c", "[{\"b64\":\"" + IMAGE + "\"}]", "Flash", KEYS);
        page.until(5000, "onPhotoStart");
        page.bridge.cancel("c");
        // Null means neither a result nor onAllDone came within 3 s of the cancel.
        assertNull(page.until(3000, "onPhotoResult", "onAllDone"));
    }

    @Test public void rotatesKeysOnQuota() throws Exception {
        // Key A always gets a 429 with Retry-After 30, so only key B can answer.
        script = (path, key, body) -> "A".equals(key)
                ? new String[]{"429", "{\"error\":{\"status\":\"RESOURCE_EXHAUSTED\"}}", "30"}
                : new String[]{"200", gemini(questions(1, "B répond"))};
        page.bridge.analyzeText("q", "Quelle heure est-il ?", "Flash", KEYS);
        assertEquals("B répond", answered("onAllDone").getJSONObject(0).getString("answer"));
        assertTrue(page.callbacks.contains("onKeySwitch(0,2)"));

        // Every key resting for two minutes: the page is told when to try again.
        script = (path, key, body) -> new String[]{"429", "{}", "120"};
        page.bridge.analyzeText("q2", "Quelle heure est-il ?", "Flash", KEYS);
        page.until(20000, "onAllDone");
        assertEquals("Toutes les clés ont atteint leur quota. Réessaie dans 2 min.",
                page.last("onPhotoResult").getString("error"));
    }

    @Test public void readsHardReplies() throws Exception {
        // A 400 that names no key problem is sent once more with the fallback body, without a schema.
        script = (path, key, body) -> body.contains("responseSchema")
                ? new String[]{"400", "{\"error\":{\"message\":\"Invalid schema\"}}"}
                : new String[]{"200", gemini(questions(1, "Oui"))};
        page.bridge.analyzeText("f", "Est-ce vrai ?", "Flash", KEYS);
        assertEquals("Oui", answered("onAllDone").getJSONObject(0).getString("answer"));
        // Lite then flash (one question is under the three expected), each refused then resent.
        assertEquals(4, requests.size());

        // A reply cut off mid-JSON keeps its whole questions.
        script = (path, key, body) -> new String[]{"200", gemini(questions(2, "Oui").replaceAll("\\}\\]\\}$", "").substring(0, 110))};
        page.bridge.analyzeText("s", "Est-ce vrai ?", "Flash", KEYS);
        assertEquals(1, answered("onAllDone").length());

        // Placeholder answers go through a fill pass and are merged by number.
        script = (path, key, body) -> new String[]{"200", gemini(body.contains("\"answers\"")
                ? "{\"answers\":[{\"number\":\"2\",\"answer\":\"Rempli\"}]}"
                : questions(2, "N/A"))};
        page.bridge.analyzeText("p", "Est-ce vrai ?", "Flash", KEYS);
        JSONArray filled = answered("onAllDone");
        assertEquals("Rempli", filled.getJSONObject(1).getString("answer"));
        // Question 1 keeps its own answer, which shows the fill pass merges by number and not by
        // position.
        assertFalse("Rempli".equals(filled.getJSONObject(0).getString("answer")));
    }
}
