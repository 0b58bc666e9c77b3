/* Stand-in for the host IDE platform (not part of this extension): a map whose values are held weakly. */
package oracle.javatools.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache whose values are held weakly: a value no longer used elsewhere may be collected, and
 * its key then reads as absent. Not synchronized; callers lock around it.
 */
public class WeakCache<K, V> {
    private final Map<K, Value<K, V>> map = new HashMap<>();
    private final ReferenceQueue<V> queue = new ReferenceQueue<>();

    public WeakCache() {
    }

    public V get(K key) {
        expunge();
        Value<K, V> ref = map.get(key);
        return ref == null ? null : ref.get();
    }

    /** Stores the value and returns the one it replaces (null if none or collected). */
    public V put(K key, V value) {
        expunge();
        Value<K, V> old = map.put(key, new Value<>(key, value, queue));
        return old == null ? null : old.get();
    }

    private void expunge() {
        Object ref;
        while ((ref = queue.poll()) != null) {
            Value<?, ?> value = (Value<?, ?>) ref;
            if (map.get(value.key) == value) {
                map.remove(value.key);
            }
        }
    }

    private static final class Value<K, V> extends WeakReference<V> {
        private final K key;

        Value(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            this.key = key;
        }
    }
}
