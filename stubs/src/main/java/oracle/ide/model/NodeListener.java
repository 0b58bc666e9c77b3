/* Stand-in for the host IDE platform (not part of this extension): an adapter told of node events. */
package oracle.ide.model;

import java.net.URL;

public class NodeListener {
    public void nodeOpened(NodeEvent e) {
    }

    public void nodeWillClose(NodeEvent e) {
    }

    public void nodeClosed(NodeEvent e) {
    }

    public void nodeDeleted(NodeEvent e) {
    }

    public void nodeRenamed(NodeEvent e, URL oldURL, URL newURL) {
    }

    public void nodeReverted(NodeEvent e) {
    }
}
