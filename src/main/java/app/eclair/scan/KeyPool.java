package app.eclair.scan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Les clés Gemini d'une requête, nettoyées comme GeminiEngine.sanitizeKey, sans doublon et dans
 * l'ordre donné. Une clé au quota se repose jusqu'à une date ; current rend la première clé qui ne
 * se repose pas. Les trois workers partagent la même instance, d'où les méthodes synchronisées.
 */
class KeyPool {

    private final List<String> keys = new ArrayList<String>();
    /** Fin du repos de chaque clé au repos ; current retire celles dont le repos est fini. */
    private final Map<String, Long> restUntil = new HashMap<String, Long>();

    KeyPool(String[] raw) {
        if (raw == null) return;
        for (String value : raw) {
            String key = GeminiEngine.sanitizeKey(value);
            if (!key.isEmpty() && !keys.contains(key)) keys.add(key);
        }
    }

    synchronized int size() { return keys.size(); }

    /** La première clé, dans l'ordre, qui ne se repose pas à now ; null si toutes se reposent. */
    synchronized String current(long now) {
        for (Iterator<Long> it = restUntil.values().iterator(); it.hasNext(); ) {
            if (it.next() <= now) it.remove();
        }
        for (String key : keys) {
            if (!restUntil.containsKey(key)) return key;
        }
        return null;
    }

    /** Met la clé au repos jusqu'à now + ms. */
    synchronized void cool(String key, long ms, long now) { restUntil.put(key, now + ms); }

    /** La fin de repos la plus proche ; Long.MAX_VALUE quand aucune clé ne se repose. */
    synchronized long earliestReadyAt() {
        long earliest = Long.MAX_VALUE;
        for (long until : restUntil.values()) earliest = Math.min(earliest, until);
        return earliest;
    }

    synchronized int coolingCount(long now) {
        int count = 0;
        for (long until : restUntil.values()) if (until > now) count++;
        return count;
    }

    synchronized int indexOf(String key) { return keys.indexOf(key); }
}
