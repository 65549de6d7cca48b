package app.eclair.scan;

/**
 * Clés Groq du mode direct. Aucune n'est livrée : sans clé, le texte va directement à Gemini ; en
 * mode relais, c'est le relais qui tient les siennes.
 */
final class GroqKey {

    static final String[] KEYS = {};

    private GroqKey() {}
}
