/* Stand-in for the host IDE platform (not part of this extension): the persistent store of one workspace or project. */
package oracle.ide.persistence;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.ide.model.Node;

/**
 * The store of one workspace or project: named {@link NameSpace}s in a folder under
 * {@code ide.system.dir} named after the node's URL. Paths are stored relative to the folder that
 * holds the node's file. Get instances from {@link Storages}.
 */
public final class Storage {
    private final Node node;
    private final Path dir;
    private final Map<String, NameSpace> nameSpaces = new HashMap<>();

    Storage(Node node, String kind) {
        this.node = node;
        this.dir = NameSpace.systemDir().resolve(kind + "-" + NameSpace.hash(node.getURL().toString()));
    }

    /** Nothing to do: every write already goes to disk. Every open is matched by a close. */
    public void open() {
    }

    public void close() {
    }

    /** Nothing to do: the storage stays usable. Every pin is matched by an unpin. */
    public void pin() {
    }

    public void unpin() {
    }

    /** The name space of that key (the same instance until it is deleted). */
    public synchronized NameSpace getNameSpace(String key) {
        return nameSpaces.computeIfAbsent(key, k -> new NameSpace(dir.resolve(NameSpace.hash(k)), this));
    }

    /** Deletes the name space and all its records. */
    public synchronized void deleteNameSpace(String key) {
        nameSpaces.remove(key);
        new NameSpace(dir.resolve(NameSpace.hash(key)), this).delete();
    }

    /**
     * The URL relative to the folder of the node's file, or the whole URL when it is not under
     * that folder. {@link #getURL(String)} reverses it.
     */
    public String getRelativePath(URL url) {
        String base = baseURL();
        String spec = url.toString();
        if (spec.startsWith(base) && !hasScheme(spec.substring(base.length()))) {
            return spec.substring(base.length());
        }
        return spec;
    }

    /** The URL for a path from {@link #getRelativePath(URL)}. */
    public URL getURL(String relativePath) throws IOException {
        return new URL(hasScheme(relativePath) ? relativePath : baseURL() + relativePath);
    }

    /** The node's URL up to and including its last '/'. */
    private String baseURL() {
        String spec = node.getURL().toString();
        return spec.substring(0, spec.lastIndexOf('/') + 1);
    }

    private static boolean hasScheme(String spec) {
        return spec.matches("[A-Za-z][A-Za-z0-9+.-]*:.*");
    }
}
