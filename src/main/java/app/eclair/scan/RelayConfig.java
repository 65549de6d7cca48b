package app.eclair.scan;

/**
 * Mode relais, réglé à l'exécution par la page : avec une URL, GeminiEngine envoie toutes les
 * requêtes Gemini et Groq au serveur relais avec le jeton en en-tête ; sans URL, elles vont
 * directement aux API publiques.
 */
public final class RelayConfig {

    private static volatile String url = "";
    private static volatile String token = "";

    private RelayConfig() {}

    /** Une URL vide coupe le mode relais ; la barre finale est retirée, les appelants ajoutent "/gemini/…". */
    public static void set(String relayUrl, String relayToken) {
        String clean = relayUrl == null ? "" : relayUrl.trim();
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        url = clean;
        token = relayToken == null ? "" : relayToken.trim();
    }

    public static boolean enabled() { return !url.isEmpty(); }

    public static String url() { return url; }

    public static String token() { return token; }
}
