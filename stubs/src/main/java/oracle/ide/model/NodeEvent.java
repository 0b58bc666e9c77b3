/* Stand-in for the host IDE platform (not part of this extension): an event of a node's life. */
package oracle.ide.model;

import java.net.URL;
import java.util.EventObject;

public final class NodeEvent extends EventObject {
    private final URL nodeURL;

    public NodeEvent(Node node, URL nodeURL) {
        super(node);
        this.nodeURL = nodeURL;
    }

    public Node getNode() {
        return (Node) getSource();
    }

    public URL getNodeURL() {
        return nodeURL;
    }
}
