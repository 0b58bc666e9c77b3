/* Stand-in for the host IDE platform (not part of this extension): a map keyed by int. */
package oracle.ide.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A map from int keys to values (backed by a HashMap). */
public class IntHashMap {
    private final Map<Integer, Object> map = new HashMap<>();

    public IntHashMap() {
    }

    /** Stores the value and returns the one it replaces (or null). */
    public Object put(int key, Object value) {
        return map.put(key, value);
    }

    public boolean containsKey(int key) {
        return map.containsKey(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /** The keys, as a live view. */
    public Set<Integer> keySet() {
        return map.keySet();
    }
}
