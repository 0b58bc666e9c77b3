/* Stand-in for the host IDE platform (not part of this extension): watches a folder tree for changes with java.nio.file.WatchService. */
package oracle.ide.natives;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.net.URLFileSystem;

/**
 * Watches a local folder and every folder below it (new ones too) on a daemon thread, and tells
 * its listener of entries created (1), deleted (2) and modified (3), named by their path relative
 * to the root with '/' separators; folder names end in "/". Entries found in a new folder are
 * told as created, since they may have appeared before the folder was watched. Renames come as a
 * delete and a create. Events lost to an overflow are not told.
 */
public final class DirectoryWatcher {

    /** Receives the events of a watcher, on the watcher's thread. */
    public interface DirectoryListener {

        void directoryUpdate(DirectoryEvent event);

        /** The watcher stopped by itself (its root went away). */
        void watchCancelled(DirectoryEvent event);
    }

    /** One change below the watched root. */
    public static final class DirectoryEvent {
        private final int eventType;
        private final String fileName;

        DirectoryEvent(int eventType, String fileName) {
            this.eventType = eventType;
            this.fileName = fileName;
        }

        /** 1 created, 2 deleted, 3 modified; 0 for the event of watchCancelled. */
        public int getEventType() {
            return eventType;
        }

        /** The path relative to the root, e.g. "sub/a.txt" or "sub/"; "" for watchCancelled. */
        public String getFileName() {
            return fileName;
        }

        /** The former name of a renamed entry; always null here, renames come as delete and create. */
        public String getOldFileName() {
            return null;
        }
    }

    private static final Logger LOG = Logger.getLogger(DirectoryWatcher.class.getName());

    private final Path root;
    private final DirectoryListener listener;
    private final WatchService service;
    /** The watched folders; only the watcher's thread uses it once started. */
    private final Map<Path, WatchKey> watched = new HashMap<>();
    private final WatchKey rootKey;
    private volatile boolean stopped;

    private DirectoryWatcher(Path root, DirectoryListener listener) throws IOException {
        this.root = root;
        this.listener = listener;
        this.service = root.getFileSystem().newWatchService();
        try {
            rootKey = register(root);
            watchTree(root, false);
        } catch (IOException e) {
            service.close();
            throw e;
        }
    }

    /** Starts watching the folder of the file: URL {@code root}; null when it cannot be watched. */
    public static DirectoryWatcher createDirectoryWatcher(URL root, DirectoryListener listener) {
        DirectoryWatcher watcher;
        try {
            watcher = new DirectoryWatcher(Paths.get(URLFileSystem.getPlatformPathName(root)).toAbsolutePath(),
                listener);
        } catch (IOException e) {
            LOG.log(Level.FINE, "Cannot watch " + root, e);
            return null;
        }
        Thread thread = new Thread(watcher::run, "DirectoryWatcher " + root);
        thread.setDaemon(true);
        thread.start();
        return watcher;
    }

    /** Stops the watcher's thread and closes its watch service; the listener is not called. */
    public static void destroyDirectoryWatcher(DirectoryWatcher watcher) {
        watcher.stopped = true;
        try {
            watcher.service.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }

    private void run() {
        try {
            while (!stopped) {
                WatchKey key = service.take();
                Path dir = (Path) key.watchable();
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() != StandardWatchEventKinds.OVERFLOW) {
                        handle(event.kind(), dir.resolve((Path) event.context()));
                    }
                }
                if (!key.reset() && key == rootKey) {
                    if (!stopped) {
                        stopped = true;
                        listener.watchCancelled(new DirectoryEvent(0, ""));
                    }
                    service.close();
                }
            }
        } catch (ClosedWatchServiceException | InterruptedException | IOException e) {
            // stopped
        }
    }

    private void handle(WatchEvent.Kind<?> kind, Path child) throws IOException {
        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
            boolean dir = Files.isDirectory(child);
            report(1, child, dir);
            if (dir) {
                watchTree(child, true);
            }
        } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            // A deleted folder is known by its watch; its key went invalid with it.
            report(2, child, watched.remove(child) != null);
        } else {
            report(3, child, Files.isDirectory(child));
        }
    }

    /**
     * Watches {@code top} and the folders below it (links not followed; registering a watched
     * folder again keeps its key), telling their entries as created if asked.
     */
    private void watchTree(Path top, boolean tellEntries) throws IOException {
        Files.walkFileTree(top, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (tellEntries && !dir.equals(top)) {
                    report(1, dir, true);
                }
                try {
                    register(dir);
                    return FileVisitResult.CONTINUE;
                } catch (IOException e) {
                    return FileVisitResult.SKIP_SUBTREE; // gone meanwhile or not readable
                }
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (tellEntries) {
                    report(1, file, attrs.isDirectory());
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private WatchKey register(Path dir) throws IOException {
        WatchKey key = dir.register(service, StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
        watched.put(dir, key);
        return key;
    }

    private void report(int type, Path path, boolean dir) {
        if (stopped) {
            return;
        }
        String name = root.relativize(path).toString().replace(File.separatorChar, '/');
        try {
            listener.directoryUpdate(new DirectoryEvent(type, dir ? name + "/" : name));
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Directory listener failed", e);
        }
    }
}
