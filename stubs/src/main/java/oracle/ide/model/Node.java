/* Stand-in for the host IDE platform (not part of this extension): an IDE document for a URL, with its life-cycle events. */
package oracle.ide.model;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import oracle.ide.net.URLFileSystem;

public class Node {
    private static final List<Object[]> TYPE_LISTENERS = new CopyOnWriteArrayList<>();

    private final List<NodeListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private volatile URL url;
    private volatile boolean open;
    private volatile boolean dirty;
    private volatile long timestampLoaded;

    Node(URL url) {
        this.url = url;
    }

    /** Tells <code>listener</code> of the events of every node of <code>type</code> or a subtype. */
    public static void addNodeListenerForTypeHierarchy(Class<?> type, NodeListener listener) {
        TYPE_LISTENERS.add(new Object[] {type, listener});
    }

    public URL getURL() {
        return url;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void runUnderReadLock(Runnable runnable) {
        lock.readLock().lock();
        try {
            runnable.run();
        } finally {
            lock.readLock().unlock();
        }
    }

    public void addNodeListener(NodeListener listener) {
        listeners.add(listener);
    }

    public void removeNodeListener(NodeListener listener) {
        listeners.remove(listener);
    }

    public void attach(Observer observer) {
        observers.add(observer);
    }

    public void detach(Observer observer) {
        observers.remove(observer);
    }

    /** The time of the file when it was loaded, or of the last edit of its buffer; 0 when not loaded. */
    public long getTimestampLoadedUnsafe() {
        return timestampLoaded;
    }

    public void notifyObservers(UpdateMessage change) {
        for (Observer observer : observers) {
            observer.update(this, change);
        }
    }

    // What the IDE does to its documents.

    public void open() {
        if (!open) {
            timestampLoaded = Math.max(0L, URLFileSystem.lastModified(url));
            open = true;
            fire(l -> l.nodeOpened(new NodeEvent(this, url)));
        }
    }

    public void close() {
        fire(l -> l.nodeWillClose(new NodeEvent(this, url)));
        open = false;
        dirty = false;
        timestampLoaded = 0L;
        fire(l -> l.nodeClosed(new NodeEvent(this, url)));
    }

    /** Moves the file on disk, if there is one, and tells the listeners. */
    public void rename(URL newURL) throws IOException {
        URL oldURL = url;
        if (Files.exists(path(oldURL))) {
            Files.move(path(oldURL), path(newURL));
        }
        url = newURL;
        NodeFactory.renamed(oldURL, this);
        fire(l -> l.nodeRenamed(new NodeEvent(this, newURL), oldURL, newURL));
    }

    /** Deletes the file on disk and tells the listeners. */
    public void delete() throws IOException {
        Files.deleteIfExists(path(url));
        NodeFactory.removed(this);
        fire(l -> l.nodeDeleted(new NodeEvent(this, url)));
    }

    /** Drops unsaved changes, loads the file again and tells the listeners. */
    public void revert() {
        dirty = false;
        timestampLoaded = Math.max(0L, URLFileSystem.lastModified(url));
        fire(l -> l.nodeReverted(new NodeEvent(this, url)));
    }

    void markDirty() {
        dirty = true;
        timestampLoaded = Math.max(System.currentTimeMillis(), timestampLoaded + 1);
    }

    /** The content path of one of this node's content sets changed. */
    void contentPathChanged(String contentSetKey) {
        notifyObservers(UpdateMessage.propertySet("contentProvidersPath"));
    }

    private void fire(Consumer<NodeListener> event) {
        for (Object[] entry : TYPE_LISTENERS) {
            if (((Class<?>) entry[0]).isInstance(this)) {
                event.accept((NodeListener) entry[1]);
            }
        }
        for (NodeListener listener : listeners) {
            event.accept(listener);
        }
    }

    private static java.nio.file.Path path(URL url) {
        return Paths.get(URLFileSystem.getPlatformPathName(url));
    }
}
