/* Stand-in for the host IDE platform (not part of this extension): cache maps (bounded LRU, or values held softly). */
package oracle.javatools.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Maps {
    private Maps() {
    }

    /**
     * A cache map. {@code CacheMap(bound, canonicity)} keeps at most {@code bound} entries and drops
     * the least recently used; {@code CacheMap(UnboundedCacheStrategy)} has no bound and holds
     * values softly (a collected value reads as absent). Keys are
     * compared with {@code equals} in either case. Not synchronized; callers lock around it.
     */
    public static class CacheMap<K, V> extends AbstractMap<K, V> {
        public enum Canonicity { CANONICAL, NOT_CANONICAL }

        public enum Strength { SOFT }

        public static final Canonicity NOT_CANONICAL = Canonicity.NOT_CANONICAL;

        private final Map<K, Object> map;
        private final boolean soft;
        private final ReferenceQueue<V> queue = new ReferenceQueue<>();

        /** A least-recently-used map holding at most {@code bound} entries. */
        public CacheMap(final int bound, Canonicity canonicity) {
            this.soft = false;
            this.map = new LinkedHashMap<K, Object>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, Object> eldest) {
                    return size() > bound;
                }
            };
        }

        /** An unbounded map holding its values softly. */
        public CacheMap(UnboundedCacheStrategy<K, V> strategy) {
            this.soft = true;
            this.map = new LinkedHashMap<>(strategy.initialCapacity, strategy.loadFactor);
        }

        @Override
        public V get(Object key) {
            expunge();
            return unwrap(map.get(key));
        }

        @Override
        public V put(K key, V value) {
            expunge();
            return unwrap(map.put(key, soft ? new SoftValue<>(key, value, queue) : value));
        }

        @Override
        public V remove(Object key) {
            expunge();
            return unwrap(map.remove(key));
        }

        /** Drops the entry for the key and returns its value (null if none). */
        public V evict(K key) {
            return remove(key);
        }

        @Override
        public void clear() {
            map.clear();
            expunge();
        }

        @Override
        public int size() {
            expunge();
            return map.size();
        }

        /** A view over the live entries; iteration works on a snapshot. */
        @Override
        public Set<Map.Entry<K, V>> entrySet() {
            return new AbstractSet<Map.Entry<K, V>>() {
                @Override
                public int size() {
                    return CacheMap.this.size();
                }

                @Override
                public Iterator<Map.Entry<K, V>> iterator() {
                    expunge();
                    List<Map.Entry<K, V>> live = new ArrayList<>();
                    for (Map.Entry<K, Object> e : map.entrySet()) {
                        V value = unwrap(e.getValue());
                        if (value != null) {
                            live.add(new SimpleEntry<K, V>(e.getKey(), value));
                        }
                    }
                    return live.iterator();
                }
            };
        }

        @SuppressWarnings("unchecked")
        private V unwrap(Object stored) {
            if (stored instanceof SoftValue) {
                return ((SoftValue<K, V>) stored).get();
            }
            return (V) stored;
        }

        private void expunge() {
            Object ref;
            while ((ref = queue.poll()) != null) {
                SoftValue<?, ?> value = (SoftValue<?, ?>) ref;
                if (map.get(value.key) == value) {
                    map.remove(value.key);
                }
            }
        }

        private static final class SoftValue<K, V> extends SoftReference<V> {
            private final K key;

            SoftValue(K key, V value, ReferenceQueue<V> queue) {
                super(value, queue);
                this.key = key;
            }
        }
    }

    /**
     * How an unbounded {@link CacheMap} is built. The canonicity and strength are accepted but
     * change nothing here: keys are always compared with equals, and values are held softly.
     */
    public static class UnboundedCacheStrategy<K, V> {
        private final int initialCapacity;
        private final float loadFactor;

        public UnboundedCacheStrategy(int initialCapacity, float loadFactor,
                                      CacheMap.Canonicity canonicity, CacheMap.Strength strength) {
            this.initialCapacity = initialCapacity;
            this.loadFactor = loadFactor;
        }
    }
}
