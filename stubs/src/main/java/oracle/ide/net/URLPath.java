/* Stand-in for the host IDE platform (not part of this extension): an ordered list of URLs without duplicates. */
package oracle.ide.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** URLs in the order added; hold {@link #iteratorLock()} while iterating if others may add. */
public class URLPath implements Iterable<URL> {

    private final List<URL> urls = new ArrayList<>();

    /** Adds the URL unless an equal one (by string form) is there. */
    public void add(URL url) {
        synchronized (urls) {
            for (URL u : urls) {
                if (URLFileSystem.equals(u, url)) {
                    return;
                }
            }
            urls.add(url);
        }
    }

    public int size() {
        synchronized (urls) {
            return urls.size();
        }
    }

    public Object iteratorLock() {
        return urls;
    }

    @Override
    public Iterator<URL> iterator() {
        return Collections.unmodifiableList(urls).iterator();
    }
}
