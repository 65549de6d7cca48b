/*
 * Turns photos of pages, or typed text, into lists of numbered questions with short answers by
 * calling the Gemini generateContent API, with text tried first on a Groq chat completion
 * endpoint, and reports progress to a WebView through JavaScript callbacks. The public entry
 * points parse the request, build a KeyPool and a Job, then queue each page on a three-thread
 * pool. Workers go through readPage, callText or callWithRetries, which send HTTP requests,
 * normalize the JSON reply into a questions array and may run a second fill pass for answers that
 * are still placeholders. The jobs map, keyed by request id, is shared between callers and
 * workers, and each Job carries a cancel flag, counters and the open connections so cancel or
 * shutdown can abort requests in flight. Every callback is posted to the main looper before
 * evaluateJavascript runs.
 */
package app.eclair.scan;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moteur natif d'analyse : envoie les photos à Gemini (le texte passe d'abord
 * par Groq), JSON imposé par schéma, 3 requêtes parallèles, retries avec
 * rotation de clés, callbacks vers le WebView pour la sortie progressive
 * (chaque photo s'affiche dès son retour).
 */
public class GeminiEngine {

    /**
     * The only two model ids that reach request URLs: normalizeModel maps any input to one of
     * them, and callText uses both, in this order reversed, as Gemini fallbacks for text.
     */
    public static final String DEFAULT_MODEL = "gemini-3.5-flash";
    public static final String MODEL_LITE = "gemini-3.5-flash-lite";

    /**
     * Ends with a slash so that send can append the model name and ":generateContent", while
     * testKey strips that slash to reach the model listing.
     */
    private static final String API_ROOT = "https://generativelanguage.googleapis.com/v1beta/models/";
    private static final String GROQ_URL = "https://api.groq.com/openai/v1/chat/completions";
    /**
     * Shared by the Gemini and Groq connections; testKey keeps this connect timeout but uses its
     * own 30 s read timeout instead of the 90 s one below.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 90000;

    // En mode relais, les requêtes passent par le serveur relais ;
    // sinon, l'API directe.
    private static String geminiRoot() {
        // Evaluated on every call, so a change in relay mode applies to the next request without
        // recreating the engine.
        return RelayConfig.enabled() ? RelayConfig.url() + "/gemini/v1beta/models/" : API_ROOT;
    }

    private static String groqUrl() {
        return RelayConfig.enabled() ? RelayConfig.url() + "/groq/openai/v1/chat/completions"
                : GROQ_URL;
    }

    /**
     * Adds the relay token header only in relay mode; direct calls carry just the provider key.
     */
    private static void relayHeader(HttpURLConnection conn) {
        if (RelayConfig.enabled()) conn.setRequestProperty("x-eclair-token", RelayConfig.token());
    }
    /**
     * Sent as max_tokens in each Groq request body built by sendGroq.
     */
    private static final int GROQ_MAX_TOKENS = 6000;

    // Modèles Groq essayés dans l'ordre pour le texte.
    static final String[] GROQ_MODELS = {
            "openai/gpt-oss-120b"
    };

    /**
     * One system prompt shared by the Gemini image body, the Gemini text body, the fill pass and
     * the Groq system message; the JSON shape it asks for is the one schema() enforces and
     * extractQuestions reads.
     */
    private static final String SYSTEM_PROMPT =
            "Tu es Éclair, un correcteur instantané pour des photos de devoirs, quiz et documents. "
            + "Tu repères TOUTES les questions visibles sur la page et tu donnes la réponse finale de chacune, courte et exacte.\n\n"
            + "EXHAUSTIVITÉ — RÈGLE NUMÉRO UN\n"
            + "- Parcours la page de haut en bas, ligne par ligne, et traite chaque item numéroté ou distinct : "
            + "1., 2., a), b), –, •, Exercice 3, #4, Q5, etc. Une entrée par item.\n"
            + "- N'omets AUCUNE question : même en bas de page, en petit, en marge, barrée ou partiellement visible, elle doit avoir son entrée.\n"
            + "- Une question avec plusieurs sous-parties (a, b, c) donne une entrée par sous-partie.\n"
            + "- Une grille, un tableau ou une liste à puces : chaque ligne ou cellule qui pose une question est une entrée.\n"
            + "- Ne fusionne jamais deux questions. Ne saute jamais une question sous prétexte que la réponse est évidente, répétitive ou déjà donnée.\n"
            + "- Avant de répondre, compte les items repérés et vérifie que le JSON en contient autant.\n\n"
            + "CHAMPS\n"
            + "- \"number\" : exactement l'étiquette imprimée, sans point final (ex. \"1\", \"3\", \"4 b\", \"Exercice 2 – b\", \"#4\"). "
            + "S'il n'y a aucune étiquette, mets la position de l'item sur la page (\"1\", \"2\", …).\n"
            + "- \"question\" : l'énoncé recopié fidèlement, sans le reformuler ni le traduire, en gardant les choix A) B) C) D) s'ils sont courts. "
            + "Ignore les titres, en-têtes, consignes générales et numéros de page.\n"
            + "- \"answer\" : la réponse finale seule, dans la langue de la question, 12 mots maximum, sans explication ni phrase d'introduction. "
            + "QCM : \"B — Canberra\". Vrai/faux : \"Vrai\" ou \"Faux\". Calcul : le résultat (\"x = 5\", \"12 cm²\"). Date : l'année ou la date exacte. Nom : le nom exact.\n"
            + "- \"answer\" n'est JAMAIS vide et ne contient JAMAIS \"À vérifier\", \"N/A\", \"?\" ou \"réponse inconnue\". "
            + "Même sans certitude, donne la réponse la plus plausible et la plus précise d'après l'énoncé, la photo et tes connaissances. "
            + "Une question de compréhension, de thème, de titre ou de problème social se répond par une idée concrète, jamais par une hésitation.\n"
            + "- Pour un classement, une chronologie ou un ordre à établir, reconstruis l'ordre réel (histoire, procédé, calcul) au lieu de recopier l'ordre imprimé.\n"
            + "- Si une question est réellement illisible, garde son entrée et écris \"Illisible\" comme réponse.\n"
            + "- Ne renvoie une liste vide que si la page ne contient réellement aucune question.\n\n"
            + "Réponds uniquement avec un objet JSON valide de la forme "
            + "{\"questions\":[{\"number\":\"...\",\"question\":\"...\",\"answer\":\"...\"}]}.";

    /**
     * User turn for image pages; buildBody pairs it with the inline image data in the same
     * message.
     */
    private static final String USER_PROMPT =
            "Analyse toute cette page. Traite chaque question visible, dans l'ordre, sans en oublier aucune.";

    // Consigne complète placée dans le message utilisateur pour le corps de repli.
    private static final String MINIMAL_PROMPT = SYSTEM_PROMPT + "\n\n" + USER_PROMPT
            + " Réponds uniquement par un objet JSON dont la clé racine est \"questions\", "
            + "chaque élément ayant exactement les clés \"number\", \"question\" et \"answer\". "
            + "Pas de tableau à la racine, pas de texte autour.";

    /**
     * User turn for text pages, used by sendGroq and by the non-fallback Gemini text body, with
     * the page text appended after a blank line.
     */
    private static final String TEXT_USER_PROMPT =
            "Analyse ce texte. Traite chaque question visible, dans l'ordre, sans en oublier aucune.\n\n"
            + "RAPPEL : ne regroupe jamais plusieurs items imprimés dans une seule entrée. "
            + "Pour une consigne du type « classe ces événements », donne une entrée par lettre "
            + "(a, b, c…) avec sa position finale dans l'ordre. "
            + "Chaque ligne de la liste imprimée est une question à part entière. "
            + "Ignore les lignes vides et celles qui ne contiennent qu'un numéro.";

    /**
     * Lower bound only: callWithRetries raises the attempt budget with the number of keys.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Matched after isPlaceholder lower-cases, collapses whitespace and drops one trailing dot; it
     * also holds the "à vérifier" text that extractQuestions writes for empty answers and
     * "illisible", so both end up in the fill pass.
     */
    private static final Set<String> PLACEHOLDERS = new HashSet<String>(Arrays.asList(
            "", "à vérifier", "a verifier", "verifier", "vérifier", "n/a", "na",
            "null", "?", "réponse inconnue", "reponse inconnue", "illisible",
            "-", "—"));

    /**
     * Set by attach; while it is null, eval drops every callback but the HTTP work still runs.
     */
    private WebView webView;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Concurrent because callers add and cancel entries while workers remove finished ones from
     * pool threads.
     */
    private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
    /**
     * Three fixed threads, so at most three pages or key tests run at once and the rest wait in
     * the queue; daemon threads do not keep the process alive on their own.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3, new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "eclair-gemini-" + counter.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Jitter for retry pauses, shared by all workers.
     */
    private final Random random = new Random();

    public void attach(WebView webView) { this.webView = webView; }

    /**
     * Cancels every job first so their connections are disconnected, then shutdownNow interrupts
     * sleeping workers; after this the pool rejects new tasks, so the engine cannot be reused.
     */
    public void shutdown() {
        for (Job job : jobs.values()) job.cancel();
        jobs.clear();
        pool.shutdownNow();
    }

    /**
     * The job is removed before being cancelled; its workers then return on the cancel flag
     * without sending a result, so that request gets no further onPhotoResult or onAllDone.
     */
    public void cancel(String requestId) {
        Job job = jobs.remove(requestId);
        if (job != null) job.cancel();
    }

    /**
     * Analyse de tout le lot. Chaque photo émet onPhotoStart puis onPhotoResult
     * dès qu'elle revient ; onAllDone à la fin avec les totaux.
     */
    public void analyze(final String requestId, String photosJson, String modelName, String[] keys) {
        final JSONArray photos;
        // An unparseable batch is reported as finished with zero successes and one failure,
        // without any per-photo callback.
        try { photos = new JSONArray(photosJson); }
        catch (Exception ex) { sendAllDone(requestId, 0, 1); return; }
        final int total = photos.length();
        // An empty batch finishes at once with 0 ok and 0 failed.
        if (total == 0) { sendAllDone(requestId, 0, 0); return; }

        // Normalized so only one of the two known model ids is used in the URL.
        final String safeModel = sanitizeModel(modelName);
        final KeyPool keyPool = new KeyPool(keys);
        // A missing key is reported through onFatal, not onAllDone, and no job is registered.
        if (keyPool.size() == 0) {
            sendFatal(requestId, "Clé API manquante.");
            return;
        }
        // total is the photo count; the worker whose finishOne returns it sends the single
        // onAllDone. The job is registered before any task is queued so cancel can already find
        // it.
        final Job job = new Job(total);
        jobs.put(requestId, job);
        Log.i("EclairGemini", "analyse " + total + " photo(s), modèle=" + safeModel
                + ", clés=" + keyPool.size());

        // Malformed entries are handled on the calling thread but still go through finishOne, so
        // totals add up; with 3 entries where entry 1 is not an object, failed becomes 1 and done
        // 1 here, and the two workers bring done to 3.
        for (int i = 0; i < total; i++) {
            JSONObject item;
            try { item = photos.getJSONObject(i); }
            catch (Exception ex) {
                job.failed.incrementAndGet();
                sendResult(requestId, i, Result.error("Photo illisible.", 0));
                // If every entry is malformed, the last one handled here sends onAllDone itself.
                if (job.finishOne() == total) { jobs.remove(requestId); sendAllDone(requestId, job.ok.get(), job.failed.get()); }
                continue;
            }
            // Missing fields fall back to an empty image, JPEG and empty text; readPage then picks
            // the route from what is present.
            final String b64 = item.optString("b64", "");
            final String mime = item.optString("mime", "image/jpeg");
            final String text = item.optString("text", "").trim();
            final int index = i;
            pool.execute(new Runnable() {
                @Override public void run() {
                    // Checked before onPhotoStart and again after readPage, so a cancelled page
                    // never touches the counters or sends a result.
                    if (job.cancelled.get()) return;
                    sendStart(requestId, index);
                    Result result = readPage(requestId, job, keyPool, safeModel, text, b64, mime);
                    if (job.cancelled.get()) return;
                    if (result.ok) job.ok.incrementAndGet(); else job.failed.incrementAndGet();
                    sendResult(requestId, index, result);
                    // incrementAndGet is atomic, so exactly one worker sees done equal to total
                    // and sends onAllDone, even when all three threads finish together.
                    if (job.finishOne() == total) {
                        jobs.remove(requestId);
                        sendAllDone(requestId, job.ok.get(), job.failed.get());
                    }
                }
            });
        }
    }

    /** Analyse d'une page précise (re-scan), indépendamment du reste du lot. */
    public void analyzeItem(final String requestId, final int index, String pageJson,
                            String modelName, String[] keys) {
        JSONObject page;
        try {
            page = new JSONObject(pageJson);
        } catch (Exception ex) {
            // A page that fails to parse is reported as a failed result at its index rather than
            // through onFatal.
            sendResult(requestId, index, Result.error("Page illisible.", 0));
            return;
        }
        final String text = page.optString("text", "").trim();
        final String b64 = page.optString("b64", "");
        final String mime = page.optString("mime", "image/jpeg");
        final String safeModel = sanitizeModel(modelName);
        final KeyPool keyPool = new KeyPool(keys);
        if (keyPool.size() == 0) {
            sendFatal(requestId, "Clé API manquante.");
            return;
        }
        final Job job;
        // Locks the map so two re-scans with the same id share one Job; the map being concurrent
        // does not make this get followed by put atomic.
        synchronized (jobs) {
            Job existing = jobs.get(requestId);
            if (existing == null) {
                // A total of Integer.MAX_VALUE is never reached because re-scans never call
                // finishOne; the job only lends its cancel flag and connection list, and release
                // removes it.
                existing = new Job(Integer.MAX_VALUE);
                jobs.put(requestId, existing);
            }
            job = existing;
        }
        pool.execute(new Runnable() {
            @Override public void run() {
                if (job.cancelled.get()) return;
                sendStart(requestId, index);
                Result result = readPage(requestId, job, keyPool, safeModel, text, b64, mime);
                if (job.cancelled.get()) return;
                // Only the per-page result is sent; the counters and onAllDone are left alone.
                sendResult(requestId, index, result);
            }
        });
    }

    /**
     * Drops the job without cancelling it, so requests already running still finish and deliver
     * their results.
     */
    public void release(String requestId) { jobs.remove(requestId); }

    /** Réponse à une saisie manuelle, sans photo. */
    public void analyzeText(final String requestId, String text, String modelName, String[] keys) {
        // Null text becomes empty and is then caught by the empty check below.
        final String clean = text == null ? "" : text.trim();
        final String safeModel = sanitizeModel(modelName);
        final KeyPool keyPool = new KeyPool(keys);
        // The empty-text check runs before the key check, so an empty question reports this
        // message even when no key is set.
        if (clean.isEmpty()) {
            sendFatal(requestId, "Écris d'abord une question.");
            return;
        }
        if (keyPool.size() == 0) {
            sendFatal(requestId, "Clé API manquante.");
            return;
        }
        // A total of 1 means the single result, always at index 0, is followed right away by
        // onAllDone.
        final Job job = new Job(1);
        jobs.put(requestId, job);
        Log.i("EclairGemini", "analyse texte, " + clean.length() + " caractères, clés=" + keyPool.size());

        pool.execute(new Runnable() {
            @Override public void run() {
                if (job.cancelled.get()) return;
                sendStart(requestId, 0);
                // Goes straight to callText, so typed text never falls back to image reading.
                Result result = callText(requestId, job, keyPool, safeModel, clean);
                if (job.cancelled.get()) return;
                if (result.ok) job.ok.incrementAndGet(); else job.failed.incrementAndGet();
                sendResult(requestId, 0, result);
                if (job.finishOne() == 1) {
                    jobs.remove(requestId);
                    sendAllDone(requestId, job.ok.get(), job.failed.get());
                }
            }
        });
    }

    /**
     * Builds the Gemini body for a text page: in normal mode a system instruction,
     * TEXT_USER_PROMPT plus the text, and a response schema; in fallback mode the system
     * instruction and schema are dropped and MINIMAL_PROMPT carries every rule inside the user
     * turn.
     */
    private String buildTextBody(String model, String text, boolean fallback) throws Exception {
        JSONObject root = new JSONObject();
        if (!fallback) {
            JSONObject systemInstruction = new JSONObject();
            JSONArray parts = new JSONArray();
            parts.put(new JSONObject().put("text", SYSTEM_PROMPT));
            systemInstruction.put("parts", parts);
            root.put("system_instruction", systemInstruction);
        }

        JSONArray contents = new JSONArray();
        JSONObject user = new JSONObject();
        user.put("role", "user");
        JSONArray parts = new JSONArray();
        String prompt = fallback ? MINIMAL_PROMPT : TEXT_USER_PROMPT;
        parts.put(new JSONObject().put("text", prompt + "\n\n" + text));
        user.put("parts", parts);
        contents.put(user);
        root.put("contents", contents);

        JSONObject generation = new JSONObject();
        generation.put("temperature", 0.1);
        // Output is capped at 8192 tokens; a reply cut off by this cap is recovered by salvage in
        // extractQuestions.
        generation.put("maxOutputTokens", 8192);
        generation.put("responseMimeType", "application/json");
        if (!fallback) {
            generation.put("responseSchema", schema());
            // Budget de réflexion à 0 hors modèles lite.
            if (model != null && !model.contains("lite")) {
                generation.put("thinkingConfig", new JSONObject().put("thinkingBudget", 0));
            }
        }
        root.put("generationConfig", generation);
        return root.toString();
    }

    /** Vérifie une clé en listant les modèles accessibles. */
    public void testKey(String testId, String apiKey) {
        // sanitizeKey strips one pair of surrounding quotes and all whitespace, so a pasted key
        // with spaces or quotes is tested as cleaned.
        final String clean = sanitizeKey(apiKey);
        if (clean.isEmpty()) {
            sendKeyTest(testId, false, "Clé vide.", 0);
            return;
        }
        pool.execute(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                try {
                    String base = geminiRoot();
                    // Removing the trailing slash of "…/models/" gives the model listing endpoint;
                    // pageSize=1 keeps the reply small, so count below is the size of that
                    // returned page.
                    URL url = new URL(base.substring(0, base.length() - 1) + "?pageSize=1");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("x-goog-api-key", clean);
                    relayHeader(conn);
                    conn.setRequestProperty("Accept", "application/json");
                    int code = conn.getResponseCode();
                    // Error bodies come from the error stream so friendly can read the server
                    // message.
                    InputStream stream = code >= 200 && code < 300
                            ? conn.getInputStream() : conn.getErrorStream();
                    String body = readBody(stream);
                    if (code == 200) {
                        int count = 0;
                        try {
                            // A 200 reply whose body does not parse is still reported as a valid
                            // key with a count of 0.
                            JSONArray models = new JSONObject(body).optJSONArray("models");
                            count = models == null ? 0 : models.length();
                        } catch (Exception ignored) {}
                        sendKeyTest(testId, true, "Clé valide.", count);
                    } else {
                        sendKeyTest(testId, false, friendly(code, body), 0);
                    }
                } catch (Exception ex) {
                    // Connection and URL exceptions are mapped by networkMessage to a timeout or
                    // no-connection message.
                    sendKeyTest(testId, false, networkMessage(ex), 0);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    // --- Interne ---

    private interface BodyBuilder { String build(boolean fallback) throws Exception; }

    /**
     * Keeps a page's image so the fill pass can send the photo again; text pages pass null and the
     * fill pass then works from the question text alone.
     */
    private static class FillSource {
        final String b64, mime;
        FillSource(String b64, String mime) { this.b64 = b64; this.mime = mime; }
    }

    /**
     * A success carries the parsed questions and a failure an error message; ms is the elapsed
     * time that sendResult forwards to the WebView.
     */
    private static class Result {
        final boolean ok;
        final JSONArray questions;
        final String error;
        final long ms;
        private Result(boolean ok, JSONArray questions, String error, long ms) {
            this.ok = ok; this.questions = questions; this.error = error; this.ms = ms;
        }
        static Result ok(JSONArray questions, long ms) { return new Result(true, questions, null, ms); }
        static Result error(String error, long ms) { return new Result(false, null, error, ms); }
    }

    /**
     * One per request id, shared by every worker of that request and by cancel.
     */
    private static class Job {
        final int total;
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final AtomicInteger done = new AtomicInteger(0);
        final AtomicInteger ok = new AtomicInteger(0);
        final AtomicInteger failed = new AtomicInteger(0);
        /**
         * Iterating a synchronized list needs its lock held, which is why cancel wraps its loop in
         * a synchronized block.
         */
        final List<HttpURLConnection> connections = Collections.synchronizedList(new ArrayList<HttpURLConnection>());
        Job(int total) { this.total = total; }
        /**
         * Returns the count after this increment; callers compare it with the expected total to
         * detect the last page.
         */
        int finishOne() { return done.incrementAndGet(); }
        void cancel() {
            // The flag is set before the disconnect loop, so a connection opened after this sees
            // it in send or sendGroq and closes itself.
            cancelled.set(true);
            synchronized (connections) {
                for (HttpURLConnection c : connections) {
                    // Disconnecting makes a blocked read fail; send then reports code 0 and the
                    // retry loop stops on the cancel flag.
                    try { c.disconnect(); } catch (Exception ignored) {}
                }
                connections.clear();
            }
        }
    }

    /**
     * Texte : Groq d'abord. Si Groq ne couvre pas assez de questions, Gemini
     * lite puis flash relisent le texte et le résultat le plus complet est
     * gardé ; les réponses manquantes passent ensuite par un second passage.
     */
    private Result callText(String requestId, Job job, KeyPool keyPool, String model, String text) {
        // Timing starts before Groq, so ms covers Groq, the Gemini fallbacks and the fill pass.
        long start = System.currentTimeMillis();
        // Rough coverage target: 1200 characters give 4, 300 characters give the floor of 3, and
        // 6000 characters are capped at 20.
        int wanted = expectedQuestions(text);
        // Null means Groq was skipped, cancelled or gave up; a non-null result always holds a
        // parsed array.
        Result result = callGroq(job, text);
        // The Groq result is accepted as soon as it has at least as many questions as the
        // estimate.
        if (result != null && result.questions.length() >= wanted) return result;

        if (result != null) {
            Log.i("EclairGroq", "couverture " + result.questions.length() + "/" + wanted + " → relecture Gemini");
        }
        // Lite first, then the default model; the loop stops as soon as a kept result reaches the
        // estimate.
        String[] fallbackModels = {MODEL_LITE, DEFAULT_MODEL};
        String lastError = "Les moteurs texte n'ont pas répondu.";
        for (final String fallbackModel : fallbackModels) {
            // && binds tighter than ||, so the loop stops when cancelled, or when a result exists
            // and is already long enough.
            if (job.cancelled.get() || result != null && result.questions.length() >= wanted) break;
            Result fallback = callWithRetries(requestId, job, keyPool, fallbackModel,
                    new BodyBuilder() { @Override public String build(boolean f) throws Exception {
                        return buildTextBody(fallbackModel, text, f);
                    }});
            if (!fallback.ok) {
                lastError = fallback.error;
            } else if (result == null || fallback.questions.length() > result.questions.length()) {
                result = fallback;
            }
        }
        // An error is returned only when Groq gave nothing and neither Gemini model succeeded; the
        // message comes from the last failing Gemini call.
        if (result == null) return Result.error(lastError, System.currentTimeMillis() - start);
        List<JSONObject> missing = missingAnswers(result.questions);
        if (!missing.isEmpty() && keyPool.size() > 0 && !job.cancelled.get()) {
            // callWithRetries may already have filled a Gemini result; this pass covers a Groq
            // result or whatever is still blank, using the page model and no image.
            JSONArray filled = fillAnswers(job, keyPool, model, missing, null);
            mergeAnswers(result.questions, filled);
        }
        return Result.ok(result.questions, System.currentTimeMillis() - start);
    }

    /** Nombre de questions attendu d'après la longueur du texte (entre 3 et 20). */
    private static int expectedQuestions(String text) {
        if (text == null) return 3;
        // Whitespace runs are collapsed before measuring, then length divided by 250 is clamped to
        // the 3–20 range.
        return Math.max(3, Math.min(20, text.replaceAll("\\s+", " ").trim().length() / 250));
    }

    private static String exhaustedMessage(long waitMs) {
        if (waitMs <= 0) return "Toutes les clés ont atteint leur quota. Réessaie dans un instant.";
        // Rounds up to whole minutes with a floor of one: 61 s gives (61000 + 59999) / 60000 = 2
        // min, and 1 ms gives 1 min.
        long minutes = Math.max(1, (waitMs + 59999) / 60000);
        return "Toutes les clés ont atteint leur quota. Réessaie dans " + minutes + " min.";
    }

    /**
     * Une page : s'il y a du texte, il passe par callText ; sinon l'image
     * part à Gemini.
     */
    private Result readPage(String requestId, Job job, KeyPool keyPool, String model,
                            String text, String b64, String mime) {
        // Text has priority over the image whenever both are present.
        if (!text.isEmpty()) {
            Result result = callText(requestId, job, keyPool, model, text);
            // Texte lu sans aucune question : on relit l'image si elle existe.
            if (result.ok && result.questions.length() <= 0 && b64.length() >= 32) {
                Log.i("EclairGemini", "texte sans question → relecture de l'image");
                Result vision = callWithRetries(requestId, job, keyPool, model, b64, mime);
                // The image result replaces the text result only if it finds at least one
                // question; otherwise the empty text result is returned.
                if (vision.ok && vision.questions.length() > 0) return vision;
            }
            return result;
        }
        if (b64.length() < 32) return Result.error("Photo vide ou illisible.", 0);
        return callWithRetries(requestId, job, keyPool, model, b64, mime);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Groq — le moteur du texte (sans image). Les photos restent sur Gemini.
    ////////////////////////////////////////////////////////////////////////////

    private Result callGroq(Job job, String text) {
        // Text under 24 characters returns null, so callText goes straight to Gemini.
        if (text == null || text.trim().length() < 24) return null;
        // In relay mode a single placeholder key stands in, the bearer header is set to it in
        // sendGroq and relayHeader adds the relay token.
        String[] keys = RelayConfig.enabled() ? new String[]{"relay"} : GroqKey.KEYS;
        if (keys == null || keys.length == 0) return null;
        long startAt = System.currentTimeMillis();
        String lastError = "inconnue";
        for (String model : GROQ_MODELS) {
            for (int a = 0; a < 2; a++) {
                if (job.cancelled.get()) return null;
                // Attempt 0 uses the first key and attempt 1 the second when it exists; with one
                // key both attempts reuse it.
                String key = keys[Math.min(a, keys.length - 1)];
                key = sanitizeKey(key);
                // An empty key after cleaning stops this model's attempts.
                if (key.isEmpty()) break;
                HttpResult response = sendGroq(job, key, model, text);
                // Null means the job was cancelled while the connection was set up.
                if (response == null) return null;
                if (response.code == 200) {
                    try {
                        // Groq content is read by the same extractQuestions as Gemini output, so
                        // both produce the same entry format.
                        JSONArray questions = extractQuestions(groqText(response.body));
                        long ms = System.currentTimeMillis() - startAt;
                        Log.i("EclairGroq", model + " : " + questions.length() + " question(s) en " + ms + " ms");
                        return Result.ok(questions, ms);
                    } catch (Exception parse) {
                        lastError = "Réponse illisible.";
                        break; // inutile de réessayer le JSON bancal
                    }
                }
                lastError = friendly(response.code, response.body);
                Log.i("EclairGroq", model + " HTTP " + response.code + " — " + lastError);
                // Code 0 comes from the exception path in sendGroq; any other status outside this
                // list ends the attempts for this model.
                boolean transientError = response.code == 429 || response.code == 0
                        || response.code == 408 || response.code >= 500;
                if (!transientError) break;
                // A pause of 500 to 799 ms before the second attempt.
                try { Thread.sleep(500 + random.nextInt(300)); }
                catch (InterruptedException stop) { Thread.currentThread().interrupt(); return null; }
            }
        }
        Log.i("EclairGroq", "abandon (" + lastError + ")");
        // Null tells callText to fall back to the Gemini models.
        return null;
    }

    private HttpResult sendGroq(Job job, String apiKey, String model, String text) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("model", model);
            JSONArray messages = new JSONArray();
            // The messages mirror the Gemini text body: the shared system prompt, then the text
            // prompt and the page text.
            messages.put(new JSONObject().put("role", "system").put("content", SYSTEM_PROMPT));
            messages.put(new JSONObject().put("role", "user")
                    .put("content", TEXT_USER_PROMPT + "\n\n" + text));
            body.put("messages", messages);
            body.put("temperature", 0.1);
            body.put("max_tokens", GROQ_MAX_TOKENS);
            body.put("reasoning_effort", "low");
            // Asks Groq for a JSON object reply, the counterpart of the Gemini responseMimeType
            // setting.
            body.put("response_format", new JSONObject().put("type", "json_object"));

            conn = (HttpURLConnection) new URL(groqUrl()).openConnection();
            // Registered before the cancel check, so a cancel racing with this call either finds
            // the connection in the list or is seen right here.
            job.connections.add(conn);
            if (job.cancelled.get()) {
                conn.disconnect();
                return null;
            }
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization",
                    "Bearer " + (RelayConfig.enabled() ? "relay" : apiKey));
            conn.setRequestProperty("User-Agent", "Eclair/1.8.0 (Android)");
            relayHeader(conn);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The exact body length is declared up front, so the body is streamed with a known
            // length.
            conn.setFixedLengthStreamingMode(payload.length);
            OutputStream output = conn.getOutputStream();
            output.write(payload);
            output.flush();
            output.close();

            int code = conn.getResponseCode();
            InputStream stream = code >= 200 && code < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            String response = readBody(stream);
            long retryAfterMs = 0;
            // Only a whole number of seconds is understood: "120" gives 120000 ms, while a date
            // form fails to parse and leaves 0.
            String retryAfter = conn.getHeaderField("Retry-After");
            if (retryAfter != null) {
                try { retryAfterMs = Long.parseLong(retryAfter.trim()) * 1000L; }
                catch (NumberFormatException ignored) {}
            }
            return new HttpResult(code, response, retryAfterMs);
        } catch (Exception ex) {
            // Any failure becomes code 0 with a synthetic body, which callGroq treats as transient
            // and friendly reports as a timeout.
            return new HttpResult(0, "{\"error\":{\"message\":\"network\"}}", 0);
        } finally {
            // Every path unregisters and disconnects the connection; removing null from the list
            // simply finds nothing.
            job.connections.remove(conn);
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the first choice's message content, falling back to its reasoning field when content
     * is blank; each missing piece throws, and callGroq counts that as an unreadable reply.
     */
    private static String groqText(String body) throws Exception {
        JSONArray choices = new JSONObject(body).optJSONArray("choices");
        if (choices == null || choices.length() == 0) throw new Exception("No choice");
        JSONObject message = choices.getJSONObject(0).optJSONObject("message");
        if (message == null) throw new Exception("No message");
        String text = message.optString("content", "");
        if (text.trim().isEmpty()) text = message.optString("reasoning", "");
        if (text.trim().isEmpty()) throw new Exception("Empty content");
        return text;
    }

    private static boolean isQuota(int code, String body) {
        // 429 always counts as quota; other codes count only when the body mentions exhaustion, or
        // quota together with a 403.
        if (code == 429) return true;
        if (body == null) return false;
        String text = body.toLowerCase();
        return text.contains("resource_exhausted") || text.contains("quota exceeded")
                || (code == 403 && text.contains("quota"));
    }

    /**
     * Essais avec rotation de clés. Sur quota atteint, la clé est mise au
     * repos (le Retry-After du serveur, sinon 65 s) et l'essai passe à la
     * clé suivante sans attendre. Les erreurs transitoires (5xx, 408, réseau)
     * déclenchent un ré-essai après une courte pause ; un rejet 400 sans
     * problème de clé relance une fois avec le corps de repli.
     */
    private Result callWithRetries(String requestId, Job job, KeyPool keyPool, String model, String b64, String mime) {
        // The image overload passes the photo as FillSource so the fill pass can look at the page
        // again.
        return callWithRetries(requestId, job, keyPool, model, new BodyBuilder() {
            @Override public String build(boolean fallback) throws Exception {
                return buildBody(model, b64, mime, fallback);
            }
        }, new FillSource(b64, mime));
    }

    private Result callWithRetries(String requestId, Job job, KeyPool keyPool, String model, BodyBuilder body) {
        // Text bodies pass no FillSource, so their fill pass sends questions only.
        return callWithRetries(requestId, job, keyPool, model, body, null);
    }

    private Result callWithRetries(String requestId, Job job, KeyPool keyPool, String model,
                                   BodyBuilder body, FillSource fillSource) {
        long start = System.currentTimeMillis();
        // Au moins 3 essais, même avec une seule clé.
        int maxTry = Math.max(MAX_ATTEMPTS, keyPool.size() * 3 + 2);
        int tried = 0;
        boolean useFallback = false;
        String lastError = "Erreur inconnue.";

        while (tried < maxTry) {
            if (job.cancelled.get()) return Result.error("Annulé", 0);

            long now = System.currentTimeMillis();
            // A null key is handled below as every key resting.
            String key = keyPool.current(now);
            if (key == null) {
                // Toutes les clés sont au quota : on attend la plus proche
                // si c'est raisonnable, sinon on abandonne.
                long readyAt = keyPool.earliestReadyAt();
                // Long.MAX_VALUE means no ready time is known, so wait becomes 0 and the exhausted
                // message is used.
                long wait = readyAt == Long.MAX_VALUE ? 0 : readyAt - now;
                if (wait > 0 && wait <= 15000) {
                    try {
                        // The extra 150 ms makes sure the nearest key is ready when the loop asks
                        // again.
                        Thread.sleep(wait + 150);
                        continue; // recommence sans décompter d'essai
                    } catch (InterruptedException ex) {
                        // After an interrupt the loop falls through to break with the previous
                        // lastError.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    lastError = exhaustedMessage(wait);
                }
                break;
            }

            tried++;
            // Once useFallback is set it stays set for every later attempt of this call.
            HttpResult response = callOnce(job, key, model, body, useFallback);
            if (response == null) { // annulé pendant l'appel
                lastError = "Annulé";
                break;
            }

            if (response.code == 200) {
                try {
                    // Only parseQuestions can throw here; fillAnswers catches its own errors and
                    // returns null, which mergeAnswers ignores.
                    JSONArray questions = parseQuestions(response.body);
                    List<JSONObject> missing = missingAnswers(questions);
                    if (!missing.isEmpty()) {
                        Log.i("EclairGemini", "réponses manquantes: " + missing.size() + "/" + questions.length());
                        // The fill pass draws from the same key pool and can put a key to rest,
                        // which later attempts and other pages then see.
                        JSONArray filled = fillAnswers(job, keyPool, model, missing, fillSource);
                        mergeAnswers(questions, filled);
                        Log.i("EclairGemini", "après second passage: "
                                + missingAnswers(questions).size() + " manquante(s)");
                    }
                    return Result.ok(questions, System.currentTimeMillis() - start);
                } catch (Exception parse) {
                    lastError = "Réponse illisible. Réessaie.";
                    // A malformed reply uses up an attempt but is retried with no pause.
                    continue; // nouvel essai tout de suite
                }
            }
            lastError = friendly(response.code, response.body);
            boolean transientError = false;
            if (isQuota(response.code, response.body)) {
                // Retry-After du serveur (borné à une heure), sinon 65 s.
                long cooldown = response.retryAfterMs > 0
                        ? Math.min(response.retryAfterMs, 3600000L) : 65000L;
                if (keyPool.size() > 1) {
                    // La clé suivante repartira sans attendre.
                    keyPool.cool(key, cooldown, now);
                    Log.i("EclairGemini", "clé en quota, bascule vers une autre ("
                            + keyPool.coolingCount(now) + "/" + keyPool.size() + ")");
                    // Tells the page the index of the key put to rest and the pool size.
                    eval("window.onKeySwitch&&window.onKeySwitch(" + keyPool.indexOf(key)
                            + "," + keyPool.size() + ")");
                } else {
                    // Seule clé : courte pause avant de réessayer.
                    long pause = Math.min(Math.max(cooldown, 1500), 8000);
                    try { Thread.sleep(pause); }
                    catch (InterruptedException ex) { Thread.currentThread().interrupt(); break; }
                }
            } else {
                // A 400 that does not mention a key problem gets one free retry with the plain
                // fallback body; a second 400 ends the loop below.
                if (response.code == 400 && !useFallback && !isKeyProblem(response.body)) {
                    // Rejet 400 sans problème de clé : une relance immédiate
                    // avec le corps de repli, sans consommer d'essai.
                    tried--;
                    useFallback = true;
                    continue;
                }
                if (response.code == 0 || response.code == 408 || response.code >= 500) {
                    transientError = true;
                }
                // Any other error, such as 401, 404 or a 400 after the fallback, stops at once
                // with its friendly message.
                if (!transientError) break;
                // Erreur transitoire : backoff court avant le prochain essai.
                long backoff = 900L * Math.min(tried, 4) + random.nextInt(350);
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return Result.error(lastError, System.currentTimeMillis() - start);
    }

    /**
     * Code 0 stands for a failure before any HTTP status, with a synthetic JSON error body.
     */
    private static class HttpResult {
        final int code;
        final String body;
        final long retryAfterMs;
        HttpResult(int code, String body, long retryAfterMs) { this.code = code; this.body = body; this.retryAfterMs = retryAfterMs; }
    }

    private HttpResult callOnce(Job job, String apiKey, String model, BodyBuilder body, boolean fallback) {
        try {
            // A body that fails to build is reported as a network error, so callWithRetries treats
            // it as transient and retries.
            String json = body.build(fallback);
            return send(job, apiKey, model, json);
        } catch (Exception ex) {
            return new HttpResult(0, "{\"error\":{\"message\":\"network\"}}", 0);
        }
    }

    private HttpResult send(Job job, String apiKey, String model, String jsonBody) {
        HttpURLConnection conn = null;
        long start = System.currentTimeMillis();
        try {
            // The model id is appended to the root as "<model>:generateContent".
            URL url = new URL(geminiRoot() + model + ":generateContent");
            conn = (HttpURLConnection) url.openConnection();
            // Same registration order as in sendGroq, so a concurrent cancel is never missed.
            job.connections.add(conn);
            if (job.cancelled.get()) {
                conn.disconnect();
                return null;
            }
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("x-goog-api-key", apiKey);
            conn.setRequestProperty("User-Agent", "Eclair/1.0 (Android)");
            relayHeader(conn);
            byte[] bytes = jsonBody.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String response = readBody(stream);
            Log.d("EclairGemini", "HTTP " + code + " en " + (System.currentTimeMillis() - start) + " ms");
            long retryAfterMs = 0;
            String retryAfter = conn.getHeaderField("Retry-After");
            if (retryAfter != null) {
                // Only whole seconds parse; "30" gives 30000 ms and anything else leaves 0.
                try { retryAfterMs = Long.parseLong(retryAfter.trim()) * 1000L; } catch (NumberFormatException ignored) {}
            }
            return new HttpResult(code, response, retryAfterMs);
        } catch (SocketTimeoutException ex) {
            // A timeout differs from other failures only in its body message; friendly maps both
            // to the same text for code 0.
            return new HttpResult(0, "{\"error\":{\"message\":\"timeout\"}}", 0);
        } catch (IOException ex) {
            return new HttpResult(0, "{\"error\":{\"message\":\"network\"}}", 0);
        } catch (Exception ex) {
            return new HttpResult(0, "{\"error\":{\"message\":\"network\"}}", 0);
        } finally {
            // Runs on every path, including cancel and exceptions, so the job never keeps a closed
            // connection.
            job.connections.remove(conn);
            if (conn != null) conn.disconnect();
        }
    }

    // --- Corps de requête ---

    private String buildBody(String model, String b64, String mime, boolean fallback) throws Exception {
        // Normal mode carries the system instruction and schema; fallback mode puts MINIMAL_PROMPT
        // in the user turn and keeps only the JSON mime type.
        JSONObject root = new JSONObject();
        if (!fallback) {
            JSONObject systemInstruction = new JSONObject();
            JSONArray parts = new JSONArray();
            parts.put(new JSONObject().put("text", SYSTEM_PROMPT));
            systemInstruction.put("parts", parts);
            root.put("system_instruction", systemInstruction);
        }

        JSONArray contents = new JSONArray();
        JSONObject user = new JSONObject();
        user.put("role", "user");
        JSONArray parts = new JSONArray();
        // En repli, l'instruction complète passe dans le message utilisateur.
        String prompt = fallback ? MINIMAL_PROMPT : USER_PROMPT;
        parts.put(new JSONObject().put("text", prompt));
        JSONObject inline = new JSONObject();
        // A null or empty mime type falls back to JPEG.
        inline.put("mime_type", mime == null || mime.isEmpty() ? "image/jpeg" : mime);
        inline.put("data", b64);
        parts.put(new JSONObject().put("inline_data", inline));
        user.put("parts", parts);
        contents.put(user);
        root.put("contents", contents);

        JSONObject generation = new JSONObject();
        generation.put("temperature", 0.1);
        generation.put("maxOutputTokens", 8192);
        generation.put("responseMimeType", "application/json");
        // The schema and the zero thinking budget are only sent in normal mode, and lite models
        // never get a thinkingConfig.
        if (!fallback) {
            generation.put("responseSchema", schema());
            // Désactive la « réflexion » hors modèles lite.
            if (model != null && !model.contains("lite")) {
                generation.put("thinkingConfig", new JSONObject().put("thinkingBudget", 0));
            }
        }
        root.put("generationConfig", generation);
        return root.toString();
    }

    /**
     * Root object with a required "questions" array whose items require the string fields number,
     * question and answer, matching what extractQuestions reads first.
     */
    private JSONObject schema() throws Exception {
        JSONObject number = new JSONObject().put("type", "STRING");
        JSONObject question = new JSONObject().put("type", "STRING");
        JSONObject answer = new JSONObject().put("type", "STRING");

        JSONObject properties = new JSONObject();
        properties.put("number", number);
        properties.put("question", question);
        properties.put("answer", answer);

        JSONArray required = new JSONArray();
        required.put("number");
        required.put("question");
        required.put("answer");

        JSONObject itemSchema = new JSONObject();
        itemSchema.put("type", "OBJECT");
        itemSchema.put("properties", properties);
        itemSchema.put("required", required);

        JSONArray items = new JSONArray();
        items.put(itemSchema);
        JSONObject array = new JSONObject();
        array.put("type", "ARRAY");
        array.put("items", items);

        JSONObject rootSchema = new JSONObject();
        rootSchema.put("type", "OBJECT");
        rootSchema.put("properties", new JSONObject().put("questions", array));
        rootSchema.put("required", new JSONArray().put("questions"));
        return rootSchema;
    }

    // --- Lecture des réponses ---

    private static String candidateText(String body) throws Exception {
        // Only the first candidate is read; a missing content block throws with its finishReason
        // in the message.
        JSONArray candidates = new JSONObject(body).optJSONArray("candidates");
        if (candidates == null || candidates.length() == 0) throw new Exception("No candidate");
        JSONObject candidate = candidates.getJSONObject(0);
        JSONObject content = candidate.optJSONObject("content");
        if (content == null) {
            String reason = candidate.optString("finishReason", "");
            throw new Exception("No content " + reason);
        }
        JSONArray parts = content.optJSONArray("parts");
        if (parts == null) throw new Exception("No parts");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            // Parts flagged as thought are skipped so reasoning text does not end up in the JSON.
            if (part.optBoolean("thought", false)) continue;
            String chunk = part.optString("text", "");
            // Text parts are joined because the JSON can be split across several parts.
            if (!chunk.isEmpty()) text.append(chunk);
        }
        String result = text.toString().trim();
        if (result.isEmpty()) throw new Exception("Empty text");
        return result;
    }

    private JSONArray parseQuestions(String body) throws Exception {
        return extractQuestions(candidateText(body));
    }

    /** Lit un texte JSON de questions (partagé entre Gemini et Groq). */
    private JSONArray extractQuestions(String text) throws Exception {
        // stripFences already trims the text to the outermost braces or brackets.
        String cleaned = stripFences(text);
        JSONArray source = null;
        try {
            JSONObject object = new JSONObject(cleaned);
            // A valid object without a "questions" array leaves source null and ends in the "No
            // questions" exception below.
            source = object.optJSONArray("questions");
        } catch (Exception parseError) {
            // Un document coupé en plein milieu garde presque tout : on
            // récupère jusqu'au dernier objet question intact.
            String rebuilt = salvage(cleaned);
            if (rebuilt != null) {
                try { source = new JSONObject(rebuilt).optJSONArray("questions"); }
                catch (Exception ignored) {}
            }
            if (source == null) {
                // Repli : un tableau brut à la racine.
                int start = cleaned.indexOf('[');
                int end = cleaned.lastIndexOf(']');
                if (start >= 0 && end > start) {
                    try { source = new JSONArray(cleaned.substring(start, end + 1)); }
                    catch (Exception ignored) {}
                }
            }
            // The original parse error is rethrown when neither recovery worked.
            if (source == null) throw parseError;
        }
        if (source == null) throw new Exception("No questions");

        JSONArray result = new JSONArray();
        // At most 40 entries are kept from a single reply.
        int max = Math.min(source.length(), 40);
        for (int i = 0; i < max; i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            // Alternate key names are accepted in order; the number is capped at 24 characters and
            // loses a trailing dot, so "3." becomes "3".
            String number = cleanText(firstString(item, "number", "numéro", "numero", "label", "item", "n"), 24);
            if (number.endsWith(".")) number = number.substring(0, number.length() - 1).trim();
            String question = cleanText(firstString(item, "question", "énoncé", "enonce"), 420);
            String answer = cleanText(firstString(item, "answer", "réponse", "reponse"), 220);
            // Entries with neither question nor answer are dropped without taking a position.
            if (question.isEmpty() && answer.isEmpty()) continue;
            // Entrées parasites : numéros seuls, en-têtes.
            if (isNoiseQuestion(question)) continue;
            // The generated label counts kept entries: a blank question kept third becomes
            // "Question 3".
            if (question.isEmpty()) question = "Question " + (result.length() + 1);
            // The placeholder written here is in PLACEHOLDERS, so the entry is picked up by
            // missingAnswers for the fill pass.
            if (answer.isEmpty()) answer = "À vérifier";
            if (number.isEmpty()) number = String.valueOf(result.length() + 1);
            result.put(new JSONObject().put("number", number).put("question", question).put("answer", answer));
        }
        return result;
    }

    private static boolean isNoiseQuestion(String question) {
        String value = question.trim();
        if (value.isEmpty()) return false; // question vide : pas du bruit
        // Matches one or two digits with an optional dot or parenthesis, such as "12", "3." or "4
        // )", but not "123".
        if (value.matches("^\\d{1,2}\\s*[.)]?\\s*$")) return true; // numéro seul
        String lower = value.toLowerCase();
        if (lower.equals("part a") || lower.equals("part b")) return true;
        if (lower.startsWith("directions") || lower.startsWith("name:")
                || lower.startsWith("date:") || lower.startsWith("nom :")) return true;
        return false;
    }

    /**
     * Cleaned like the PLACEHOLDERS set: "N/A." becomes "n/a"; any value under two characters,
     * such as "5", also counts as missing.
     */
    private static boolean isPlaceholder(String value) {
        if (value == null) return true;
        String v = value.replaceAll("\\s+", " ").trim().toLowerCase();
        if (v.endsWith(".")) v = v.substring(0, v.length() - 1).trim();
        if (v.length() < 2) return true;
        return PLACEHOLDERS.contains(v);
    }

    /**
     * Returns the entries themselves, so their number and question go into the fill prompt and
     * mergeAnswers later writes into the same array.
     */
    private static List<JSONObject> missingAnswers(JSONArray questions) {
        List<JSONObject> missing = new ArrayList<JSONObject>();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject item = questions.optJSONObject(i);
            if (item != null && isPlaceholder(item.optString("answer", ""))) missing.add(item);
        }
        return missing;
    }

    /**
     * Second passage ciblé : redemande au modèle la réponse des seules
     * questions laissées en blanc.
     */
    private JSONArray fillAnswers(Job job, KeyPool keyPool, String model,
                                  List<JSONObject> missing, FillSource fillSource) {
        // Null covers every failure: nothing to fill, cancel, no usable key, a refused non-quota
        // reply or any exception.
        if (missing.isEmpty() || job.cancelled.get()) return null;
        try {
            String json = buildFillBody(model, missing, fillSource);
            // One key allows one try, two or more allow two.
            int tries = Math.min(2, Math.max(1, keyPool.size()));
            for (int i = 0; i < tries; i++) {
                long keyNow = System.currentTimeMillis();
                String key = keyPool.current(keyNow);
                if (key == null) return null;
                HttpResult response = send(job, key, model, json);
                if (response == null) return null; // annulé
                if (response.code == 200) return parseAnswers(response.body);
                Log.i("EclairGemini", "fill pass refusée: HTTP " + response.code);
                if (!isQuota(response.code, response.body)) return null;
                // The refused key rests for 60 s, so the next loop round gets a different key from
                // current.
                keyPool.cool(key, 60000L, keyNow);
            }
            return null;
        } catch (Exception ex) {
            Log.i("EclairGemini", "fill pass error: " + ex.getMessage());
            return null;
        }
    }

    private String buildFillBody(String model, List<JSONObject> missing, FillSource fillSource) throws Exception {
        JSONObject root = new JSONObject();
        JSONObject systemInstruction = new JSONObject();
        JSONArray sysParts = new JSONArray();
        sysParts.put(new JSONObject().put("text", SYSTEM_PROMPT));
        systemInstruction.put("parts", sysParts);
        root.put("system_instruction", systemInstruction);

        // The prompt lists each missing entry as "- [number] question" and asks for an answers
        // array keyed by those numbers.
        StringBuilder prompt = new StringBuilder(
                "Voici des questions déjà repérées sur une page. Donne la réponse finale de chacune, "
                + "même s'il faut la déduire du contexte ou de tes connaissances générales. "
                + "Aucune réponse vide, aucun « À vérifier ».\n\n");
        for (JSONObject item : missing) {
            String number = item.optString("number", "");
            String question = item.optString("question", "");
            prompt.append("- [").append(number).append("] ").append(question).append('\n');
        }
        prompt.append("\nRéponds uniquement par un objet JSON de la forme ")
                .append("{\"answers\":[{\"number\":\"...\",\"answer\":\"...\"}]}.");

        JSONArray contents = new JSONArray();
        JSONObject user = new JSONObject();
        user.put("role", "user");
        JSONArray parts = new JSONArray();
        parts.put(new JSONObject().put("text", prompt.toString()));
        // The image is attached only when the fill source carries one, which is the image route of
        // callWithRetries.
        if (fillSource != null && fillSource.b64 != null) {
            JSONObject inline = new JSONObject();
            inline.put("mime_type", fillSource.mime == null || fillSource.mime.isEmpty()
                    ? "image/jpeg" : fillSource.mime);
            inline.put("data", fillSource.b64);
            parts.put(new JSONObject().put("inline_data", inline));
        }
        user.put("parts", parts);
        contents.put(user);
        root.put("contents", contents);

        JSONObject generation = new JSONObject();
        generation.put("temperature", 0.2);
        generation.put("maxOutputTokens", 4096);
        generation.put("responseMimeType", "application/json");
        generation.put("responseSchema", answersSchema());
        if (model != null && !model.contains("lite")) {
            generation.put("thinkingConfig", new JSONObject().put("thinkingBudget", 0));
        }
        root.put("generationConfig", generation);
        return root.toString();
    }

    /**
     * Root object with a required "answers" array whose items require number and answer strings,
     * matching what parseAnswers and mergeAnswers read.
     */
    private JSONObject answersSchema() throws Exception {
        JSONObject item = new JSONObject();
        item.put("type", "OBJECT");
        JSONObject props = new JSONObject();
        props.put("number", new JSONObject().put("type", "STRING"));
        props.put("answer", new JSONObject().put("type", "STRING"));
        item.put("properties", props);
        item.put("required", new JSONArray().put("number").put("answer"));

        JSONArray items = new JSONArray().put(item);
        JSONObject array = new JSONObject();
        array.put("type", "ARRAY");
        array.put("items", items);

        JSONObject rootSchema = new JSONObject();
        rootSchema.put("type", "OBJECT");
        rootSchema.put("properties", new JSONObject().put("answers", array));
        rootSchema.put("required", new JSONArray().put("answers"));
        return rootSchema;
    }

    private JSONArray parseAnswers(String body) throws Exception {
        // If the whole text is not an object, the span from the first "{" to the last "}" is
        // tried; a failure there throws, and fillAnswers catches it.
        String text = stripFences(candidateText(body));
        JSONObject object = null;
        try {
            object = new JSONObject(text);
        } catch (Exception ex) {
            int start = text.indexOf('{');
            int end = text.lastIndexOf('}');
            if (start >= 0 && end > start) object = new JSONObject(text.substring(start, end + 1));
        }
        return object == null ? null : object.optJSONArray("answers");
    }

    /** Colle les nouvelles réponses dans les questions encore vides. */
    private static void mergeAnswers(JSONArray questions, JSONArray answers) {
        // Null or empty answers leave the questions untouched.
        if (answers == null || answers.length() == 0) return;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            if (question == null || !isPlaceholder(question.optString("answer", ""))) continue;
            String number = question.optString("number", "").trim();
            JSONObject match = null;
            for (int j = 0; j < answers.length(); j++) {
                JSONObject candidate = answers.optJSONObject(j);
                if (candidate == null) continue;
                String candidateNumber = candidate.optString("number", "").trim();
                // Numbers are compared trimmed and case-insensitively, and the first matching
                // answer wins.
                if (candidateNumber.equalsIgnoreCase(number)) { match = candidate; break; }
            }
            // Pairing by position applies only when the answer list is as long as the whole
            // question list, as when every entry was missing.
            if (match == null && answers.length() == questions.length()) {
                match = answers.optJSONObject(i);
            }
            if (match == null) continue;
            // The new answer is cleaned and capped at 220 characters; if it is still a placeholder
            // the old value stays.
            String fill = cleanText(match.optString("answer", ""), 220);
            if (!isPlaceholder(fill)) {
                try { question.put("answer", fill); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Reconstruit un JSON tronqué : garde tout jusqu'au dernier objet
     * question refermé correctement. Renvoie null si rien n'est sauvable.
     */
    private static String salvage(String text) {
        // Without a "questions" key followed by "[" nothing is recovered.
        int key = text.indexOf("\"questions\"");
        if (key < 0) return null;
        int array = text.indexOf('[', key);
        if (array < 0) return null;
        // Le tableau commence au tout premier crochet après la clé.
        int depth = 0;
        int lastClose = -1;
        boolean inString = false;
        boolean escaped = false;
        // Quotes and backslash escapes are tracked so brackets inside string values do not change
        // the depth.
        for (int i = array; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (inString) {
                if (escaped) escaped = false;
                else if (ch == '\\') escaped = true;
                else if (ch == '"') inString = false;
                continue;
            }
            if (ch == '"') inString = true;
            else if (ch == '{' || ch == '[') depth++;
            else if (ch == '}' || ch == ']') {
                depth--;
                // On ne coupe qu'entre deux objets frères (profondeur 1).
                if (ch == '}' && depth == 1) lastClose = i;
            }
        }
        if (lastClose < 0) return null;
        // For a reply cut off as {"questions":[{"a":"x"},{"a":"y it keeps the first object and
        // returns {"questions":[{"a":"x"}]}.
        return "{\"questions\":" + text.substring(array, lastClose + 1) + "]}";
    }

    /**
     * Returns the first non-blank value among the given keys; org.json gives numeric values back
     * as text, so a number 3 becomes "3".
     */
    private static String firstString(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "");
            if (value != null && !value.trim().isEmpty()) return value;
        }
        return "";
    }

    private static String stripFences(String text) {
        String trimmed = text.trim();
        // A fenced reply such as "```json" then the JSON then "```" loses its opening line and
        // closing fence.
        if (trimmed.startsWith("```")) {
            int firstLine = trimmed.indexOf('\n');
            if (firstLine > 0) trimmed = trimmed.substring(firstLine + 1);
            if (trimmed.endsWith("```")) trimmed = trimmed.substring(0, trimmed.length() - 3);
            trimmed = trimmed.trim();
        }
        int start = trimmed.indexOf('{');
        int arrayStart = trimmed.indexOf('[');
        if (start < 0) start = arrayStart;
        else if (arrayStart >= 0) start = Math.min(start, arrayStart);
        // The result is cut from the first "{" or "[" to the last "}" or "]", dropping any text
        // around the JSON.
        int end = Math.max(trimmed.lastIndexOf('}'), trimmed.lastIndexOf(']'));
        if (start >= 0 && end > start) trimmed = trimmed.substring(start, end + 1);
        return trimmed.trim();
    }

    private static String cleanText(String value, int max) {
        if (value == null) return "";
        // Drops Markdown bold, underline and backticks, then one leading bullet, collapses
        // whitespace and truncates to max characters.
        value = value.replace("**", "").replace("__", "").replace("`", "");
        value = value.replaceAll("^\\s*[-•*]\\s*", "");
        value = value.replaceAll("\\s+", " ").trim();
        if (value.length() > max) value = value.substring(0, max).trim();
        return value;
    }

    private static boolean isKeyProblem(String body) {
        if (body == null) return false;
        String lower = body.toLowerCase();
        return lower.contains("api key") || lower.contains("api_key")
                || lower.contains("credential") || lower.contains("permission denied");
    }

    private static String friendly(int code, String rawBody) {
        String message = "";
        try {
            JSONObject error = new JSONObject(rawBody == null ? "" : rawBody).optJSONObject("error");
            if (error != null) message = error.optString("message", "");
        } catch (Exception ignored) {}
        String lower = message.toLowerCase();
        // Checks run in order: a 400 naming the key comes first, then fixed texts by status, then
        // the server message.
        if (code == 400 && (lower.contains("api key") || lower.contains("api_key"))) return "Clé API invalide.";
        if (code == 401 || code == 403) return "Clé refusée. Vérifie qu'elle est active.";
        if (code == 404) return "Modèle indisponible. Choisis un autre moteur dans les réglages.";
        if (code == 429) return "Trop de requêtes. Laisse Gemini respirer un instant.";
        if (code == 408 || code == 0) return "Délai dépassé. Vérifie ta connexion.";
        if (code >= 500) return "Gemini est saturé. Réessaie dans un instant.";
        if (code == 400) {
            String clean = message.replaceAll("\\s+", " ").trim();
            if (clean.isEmpty()) return "Requête refusée par Gemini (400).";
            // Other 400 replies show the server message, capped at 180 characters, because it
            // describes the rejected request.
            if (clean.length() > 180) clean = clean.substring(0, 180) + "…";
            return clean;
        }
        if (!message.isEmpty()) {
            String clean = message.replaceAll("\\s+", " ").trim();
            // Remaining codes show the server message capped at 100 characters, or just the code
            // when the body has none.
            if (clean.length() > 100) clean = clean.substring(0, 100) + "…";
            return "Erreur Gemini : " + clean;
        }
        return "Erreur Gemini (" + code + ").";
    }

    private static String networkMessage(Exception ex) {
        // Only the exception message is checked, and any message containing "timeout" gets the
        // timeout text.
        String exMessage = ex.getMessage() == null ? "" : ex.getMessage().toLowerCase();
        return exMessage.contains("timeout") ? "Délai dépassé. Vérifie ta connexion." : "Pas de connexion à Gemini.";
    }

    /** Accepte n'importe quelle forme reçue et la ramène à un modèle connu. */
    public static String normalizeModel(String model) {
        if (model == null) return DEFAULT_MODEL;
        // Any input containing "lite", such as "Flash-Lite", gives the lite model; everything
        // else, including null, gives the default.
        String cleaned = model.trim().toLowerCase();
        if (cleaned.contains("lite")) return MODEL_LITE;
        return DEFAULT_MODEL;
    }

    private static String sanitizeModel(String model) {
        return normalizeModel(model);
    }

    static String sanitizeKey(String value) {
        if (value == null) return "";
        String out = value.trim();
        // One pair of surrounding quotes is removed, then every whitespace character, so " \"AB
        // CD\" " becomes "ABCD".
        if (out.startsWith("\"") && out.endsWith("\"") && out.length() > 1) {
            out = out.substring(1, out.length() - 1).trim();
        }
        return out.replaceAll("\\s+", "");
    }

    private static String readBody(InputStream stream) throws IOException {
        // A null stream, such as an error reply with no body, reads as an empty string.
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, read);
            // Reading stops once roughly two million characters have been collected.
            if (builder.length() > 2_000_000) break;
        }
        reader.close();
        return builder.toString();
    }

    // --- Callbacks vers le WebView ---

    private void sendStart(String requestId, int index) {
        // quote turns the request id into a JavaScript string literal; the window.onPhotoStart&&
        // guard makes a missing handler a no-op.
        eval("window.onPhotoStart&&window.onPhotoStart(" + JSONObject.quote(requestId) + "," + index + ")");
    }

    private void sendResult(String requestId, int index, Result result) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("requestId", requestId);
            payload.put("index", index);
            payload.put("ok", result.ok);
            payload.put("ms", result.ms);
            if (result.ok) payload.put("questions", result.questions);
            else payload.put("error", result.error);
            // The payload's JSON text is a valid JavaScript object literal, so it is passed to the
            // handler as is.
            eval("window.onPhotoResult&&window.onPhotoResult(" + payload.toString() + ")");
        } catch (Exception ignored) {}
    }

    private void sendAllDone(String requestId, int ok, int failed) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("requestId", requestId);
            payload.put("ok", ok);
            payload.put("failed", failed);
            eval("window.onAllDone&&window.onAllDone(" + payload.toString() + ")");
        } catch (Exception ignored) {}
    }

    private void sendFatal(String requestId, String message) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("requestId", requestId);
            payload.put("message", message);
            eval("window.onFatal&&window.onFatal(" + payload.toString() + ")");
        } catch (Exception ignored) {}
    }

    private void sendKeyTest(String testId, boolean ok, String message, int count) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("testId", testId);
            payload.put("ok", ok);
            payload.put("message", message);
            payload.put("count", count);
            eval("window.onKeyTest&&window.onKeyTest(" + payload.toString() + ")");
        } catch (Exception ignored) {}
    }

    private void eval(final String js) {
        // Callbacks are dropped while no WebView is attached; otherwise they are posted so
        // evaluateJavascript runs on the main thread.
        if (webView == null) return;
        main.post(new Runnable() {
            @Override public void run() {
                try { webView.evaluateJavascript(js, null); } catch (Exception ignored) {}
            }
        });
    }
}
