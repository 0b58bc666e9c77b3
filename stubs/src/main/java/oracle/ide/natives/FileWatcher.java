/* Stand-in for the host IDE platform (not part of this extension): watches one file for changes with java.nio.file.WatchService. */
package oracle.ide.natives;

import java.io.IOException;
import java.net.URL;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.net.URLFileSystem;

/**
 * Watches one local file through its folder on a daemon thread, and tells its listener when the
 * file is created, modified or deleted (or when the folder's events overflowed).
 */
public final class FileWatcher {

    /** Receives the events of a watcher, on the watcher's thread. */
    public interface FileListener {

        void fileUpdate(FileEvent event);

        /** The watcher stopped by itself (the file's folder went away). */
        void watchCancelled(FileEvent event);
    }

    /** A change of the watched file. */
    public static final class FileEvent {
        private final URL fileURL;

        FileEvent(URL fileURL) {
            this.fileURL = fileURL;
        }

        /** The URL the watcher was created for. */
        public URL getFileURL() {
            return fileURL;
        }
    }

    private static final Logger LOG = Logger.getLogger(FileWatcher.class.getName());

    private final URL fileURL;
    private final Path name;
    private final FileListener listener;
    private final WatchService service;
    private volatile boolean stopped;

    private FileWatcher(URL fileURL, Path file, FileListener listener) throws IOException {
        this.fileURL = fileURL;
        this.name = file.getFileName();
        this.listener = listener;
        this.service = file.getFileSystem().newWatchService();
        try {
            file.getParent().register(service, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            service.close();
            throw e;
        }
    }

    /** Starts watching the local file of {@code file}; null when its folder cannot be watched. */
    public static FileWatcher createFileWatcher(URL file, FileListener listener) {
        FileWatcher watcher;
        try {
            watcher = new FileWatcher(file, Paths.get(URLFileSystem.getPlatformPathName(file)).toAbsolutePath(),
                listener);
        } catch (IOException e) {
            LOG.log(Level.FINE, "Cannot watch " + file, e);
            return null;
        }
        Thread thread = new Thread(watcher::run, "FileWatcher " + file);
        thread.setDaemon(true);
        thread.start();
        return watcher;
    }

    /** Stops the watcher's thread and closes its watch service; the listener is not called. */
    public static void destroyFileWatcher(FileWatcher watcher) {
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
                boolean changed = false;
                for (WatchEvent<?> event : key.pollEvents()) {
                    changed |= event.kind() == StandardWatchEventKinds.OVERFLOW || name.equals(event.context());
                }
                if (changed && !stopped) {
                    try {
                        listener.fileUpdate(new FileEvent(fileURL));
                    } catch (RuntimeException e) {
                        LOG.log(Level.WARNING, "File listener failed", e);
                    }
                }
                if (!key.reset()) {
                    if (!stopped) {
                        stopped = true;
                        listener.watchCancelled(new FileEvent(fileURL));
                    }
                    service.close();
                }
            }
        } catch (ClosedWatchServiceException | InterruptedException | IOException e) {
            // stopped
        }
    }
}
