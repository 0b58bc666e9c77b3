/* Stand-in for the host IDE platform (not part of this extension): one node per URL, typed by the file's extension. */
package oracle.ide.model;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NodeFactory {
    private static final Map<String, Node> NODES = new ConcurrentHashMap<>();

    private NodeFactory() {
    }

    /** The node of <code>url</code>, or null when none was made. */
    public static Node find(URL url) {
        return NODES.get(url.toString());
    }

    /** The node of <code>url</code>: a Workspace for .jws, a Project for .jpr, else a TextNode. */
    public static Node findOrCreate(URL url) throws IllegalAccessException, InstantiationException {
        return NODES.computeIfAbsent(url.toString(), spec -> {
            if (spec.endsWith(".jws")) {
                return new Workspace(url);
            }
            return spec.endsWith(".jpr") ? new Project(url) : new TextNode(url);
        });
    }

    public static Iterator<Node> getOpenNodes() {
        return NODES.values().stream().filter(Node::isOpen).iterator();
    }

    static void renamed(URL oldURL, Node node) {
        NODES.remove(oldURL.toString(), node);
        NODES.put(node.getURL().toString(), node);
    }

    static void removed(Node node) {
        NODES.remove(node.getURL().toString(), node);
    }
}
