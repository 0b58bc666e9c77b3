/* Stand-in for the host IDE platform (not part of this extension): a plain keyed store of settings values. */
package oracle.javatools.data;

import java.util.HashMap;
import java.util.Map;

/** A map of named values (for example the filters of a PatternFilters). */
public class HashStructure {
    private final Map<String, Object> values = new HashMap<>();

    public static HashStructure newInstance() {
        return new HashStructure();
    }

    /** Returns the value stored under the key, or null. */
    public synchronized Object getObject(String key) {
        return values.get(key);
    }

    /** Stores the value under the key, replacing any earlier one. */
    public synchronized void putObject(String key, Object value) {
        values.put(key, value);
    }
}
