package oracle.ideimpl.file;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the file table implementation.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Returns a new map from the values of <code>map</code> back to their keys. The result is a
     * copy, not a view: later changes to <code>map</code> do not show in it.
     */
    public static <K, V> Map<V, K> reverse(final Map<K, V> map) {
        // When two keys map to equal values, only one of them survives: the one that HashMap
        // iteration reaches last.
        final Map<V, K> reversed = new HashMap<V, K>();
        for (final Map.Entry<K, V> entry : map.entrySet()) {
            reversed.put(entry.getValue(), entry.getKey());
        }
        return reversed;
    }
}
