/* Stand-in for the host IDE platform (not part of this extension): a map key for URLs, equal by string form. */
package oracle.ide.net;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/** Wraps a URL with equality on its string form (URL.equals may look up hosts). */
public final class URLKey {

    private static final Map<URLKey, WeakReference<URLKey>> POOL = new WeakHashMap<>();

    private final URL url;
    private final String spec;

    private URLKey(URL url) {
        this.url = url;
        this.spec = url.toString();
    }

    /** The key of {@code url}; null for null. */
    public static URLKey getInstance(URL url) {
        return url == null ? null : new URLKey(url);
    }

    /** The one pooled key equal to this one, while it is in use. */
    public URLKey intern() {
        synchronized (POOL) {
            WeakReference<URLKey> ref = POOL.get(this);
            URLKey pooled = ref == null ? null : ref.get();
            if (pooled == null) {
                pooled = this;
                POOL.put(this, new WeakReference<>(this));
            }
            return pooled;
        }
    }

    public URL toURL() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof URLKey && spec.equals(((URLKey) o).spec);
    }

    @Override
    public int hashCode() {
        return spec.hashCode();
    }

    @Override
    public String toString() {
        return spec;
    }
}
