/* Stand-in for the host IDE platform (not part of this extension): receives file system events for a watched URL. */
package oracle.ide.net;

public interface URLFileSystemListener {

    void notifyEvent(URLFileSystemEvent event);
}
