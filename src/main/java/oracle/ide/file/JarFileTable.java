package oracle.ide.file;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipError;

import net.jcip.annotations.GuardedBy;

import oracle.ide.natives.FileWatcher;
import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemEvent;
import oracle.ide.net.URLFileSystemListener;
import oracle.ide.net.URLKey;
import oracle.ide.net.URLTempFile;
import oracle.ide.performance.PerformanceLogger;
import oracle.ide.persistence.Storage;
import oracle.javatools.buffer.ReadWriteLock;

/**
 * Default {@code FileTable} implementation that operates over a Jar file.
 */
final class JarFileTable extends AbstractFileSetTable {

    /**
     * When {@code true}, the inherited table filter is applied to JAR
     * contents; otherwise the filter of the corresponding {@code FileSet}
     * is used as is.
     * <p>
     * Controlled by the system property {@code oracle.ide.file.filter.jars},
     * which is {@code false} by default.
     */
    private static final boolean FILTER_JAR_FILES =
            Boolean.getBoolean("oracle.ide.file.filter.jars");

    /**
     * Time of the last invalidation of all jar file tables.
     */
    @GuardedBy("JarFileTable.class")
    private static long lastJarInvalidation = -1L;

    /**
     * Resets last jar invalidation timestamp.
     * <p>
     * Tables compare this timestamp with the value seen at their last check
     * to decide whether a validation is pending.
     */
    public static synchronized void invalidateJarFileTables() {
        // Each table records this value in lastTimestampCheck when it checks for a full refresh. A
        // later call makes hasPendingValidation report true until that table refreshes again.
        JarFileTable.lastJarInvalidation = System.currentTimeMillis();
    }


    private static synchronized long getLastJarInvalidation() {
        return JarFileTable.lastJarInvalidation;
    }

    /**
     * Constructs a {@code JarFileTable} using the jar over which table will
     * operate.
     *
     * @param storage the storage which is used to store {@code FileTable} data.
     * @param fileSet the {@code FileSet} to list, describing how path names
     *        in this {@code JarFileTable} will be resolved to URLs (see
     *        {@link FileTable})
     */
    JarFileTable(Storage storage, FileSet fileSet) {
        super(storage, fileSet);

        // fileSet root is something like jar:file:///c:/foo.jar!/foo/bar/baz
        this.jarFileURL = JarUtil.getJarFileURL(fileSet.getRoot());

        // See if this file set only covers a subset of the jar entries.
        // If the result of getJarFileURL is not the same as the root
        // this means we are dealing with a subset.
        if (!URLFileSystem.equals(this.jarFileURL, fileSet.getRoot())) {
            // The initial url is the root of the file set. We subtract
            // the jar file URL from the fileset root URL to arrive at
            // the subset path fragment.
            String qualifiedRootPath = fileSet.getRoot().getPath();
            int start = qualifiedRootPath.indexOf('!'); // start of relative path

            // A root such as "file:/c:/a!b.jar!/x/" has a '!' that is not followed by '/', so the
            // first match would point inside the jar name. The substring below skips the two
            // characters of "!/".
            if (start == -1 ||
                qualifiedRootPath.charAt(start + 1) != '/') {
                // The first '!' is not the jar separator (for example it is
                // part of the jar name), so search for "!/" instead.
                start = qualifiedRootPath.indexOf("!/");
            }

            // Once we found the ending, we substitute out the root of the
            // file set URL, which is actually the root of the jar file, and
            // we are left with the relative path.
            this.rootPath = qualifiedRootPath.substring(start + 2);
        } else {
            // A null rootPath means the file set covers the whole jar, and entry names are used
            // unchanged.
            this.rootPath = null;
        }
    }

    /**
     * Returns the URL of the jar file (location of the jar).
     *
     * @return the URL of the jar file (location of the jar).
     */
    public URL getJarFileURL() {
        return this.jarFileURL;
    }

    @Override
    public void invalidate() {
        // Tables that are not active ignore invalidation, so no refresh is scheduled after
        // deactivation has cancelled the pending one.
        this.invalidationLock.lock();
        try {
            if (this.active) {
                this.invalid = true;
                reschedule();
            }
        } finally {
            this.invalidationLock.unlock();
        }
    }

    @Override
    protected void invalidateFileImpl(URL file, boolean isBufferChange) {
        invalidate();
    }

    @Override
    protected void invalidateDirectoryImpl(URL directory,
                                           boolean includeSubdirectories,
                                           URL renameHintOldURL,
                                           URL renameHintNewURL) {
        // Only the rename hints are kept, because a jar table always rebuilds its whole listing.
        // The directory argument plays no part.
        addDirectoryInvalidation(renameHintOldURL, renameHintNewURL, true);
    }

    @Override
    protected synchronized void activateImpl() {
        // The active flag is set under invalidationLock because invalidate and
        // CancelRefreshOperation read and clear it under the same lock.
        this.invalidationLock.lock();
        try {
            this.active = true;
        } finally {
            this.invalidationLock.unlock();
        }

        // Listen for changes to the jar file through its parent directory,
        // and watch the jar itself when it is local and refreshed
        // automatically.
        URL parentDir = URLFileSystem.getParent(this.jarFileURL);
        // A jar URL without a parent gets no listener. deactivateImpl repeats the same null check
        // so it never touches a listener that was not created.
        if (parentDir != null) {
            this.fileSystemListener = new FileSystemListener();
            URLFileSystem.addURLFileSystemListener(
                  parentDir, this.fileSystemListener);

            if (this.getRefreshAutomatically()) {
                if (URLFileSystem.isLocal(this.jarFileURL)) {
                    FileWatcher watcher = FileWatcher.createFileWatcher(
                            this.jarFileURL, this.fileSystemListener);
                    this.fileSystemListener.setFileWatcher(watcher);
                }
            }
        }
    }

    @Override
    protected synchronized void deactivateImpl() {
        URL parentDir = URLFileSystem.getParent(this.jarFileURL);
        if (parentDir != null) {
            if (this.getRefreshAutomatically()) {
                // This relies on getRefreshAutomatically returning the same value as it did at
                // activation, since the watcher is only created in that case. removeFileWatcher
                // tolerates the case where the jar was not local and no watcher was set.
                this.fileSystemListener.removeFileWatcher();
            }
            URLFileSystem.removeURLFileSystemListener(
                  parentDir, this.fileSystemListener);

            try {
                // The cancel runs as an operation so that it can clear the active flag and wait
                // for the scheduled refresh inside a session. Any failure is ignored so that
                // deactivation always completes.
                run(new CancelRefreshOperation(), false, false, true);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void refreshFile(URL file, boolean isBufferChange)
            throws InterruptedException, IOException {
        this.invalidationLock.lock();
        try {
            // The flag is set without checking active, so an explicit refresh of an inactive table
            // still rebuilds the listing.
            this.invalid = true;
        } finally {
            this.invalidationLock.unlock();
        }
        refresh(null);
    }

    @Override
    protected void refreshDirectory(URL directory,
                                    boolean includeSubdirectories,
                                    URL renameHintOldURL,
                                    URL renameHintNewURL)
            throws InterruptedException, IOException {
        addDirectoryInvalidation(renameHintOldURL, renameHintNewURL, false);
        refresh(null);
    }

    @Override
    protected void refresh(Session session, Operation<?> operation)
            throws InvalidFileTableException, InterruptedException, IOException {
        boolean localInvalid;
        Map<URLKey, URLKey> localRenameHints;
        // The flag and hints are swapped out under the lock, so an invalidation that arrives
        // during the refresh is kept for the next pass rather than lost.
        this.invalidationLock.lock();
        try {
            localInvalid = this.invalid;
            localRenameHints = this.renameHints;
            this.invalid = false;
            this.renameHints = new HashMap<URLKey, URLKey>();
        } finally {
            this.invalidationLock.unlock();
        }

        // Even when nothing was invalidated, a changed jar timestamp forces a rebuild.
        // isFullRefreshRequired also stores the new timestamp in the session, so it runs first.
        if (isFullRefreshRequired(session, operation) || localInvalid) {
            refreshImpl(session, localRenameHints);
        }
    }

    @Override
    protected boolean isFullRefreshRequired(Session session,
                                            Operation<?> operation) {
        this.invalidationLock.lock();
        try {
            // The global invalidation time is recorded before the jar is examined, so an
            // invalidateJarFileTables call made during the refresh still shows as pending
            // afterwards.
            this.lastTimestampCheck = getLastJarInvalidation();
        } finally {
            this.invalidationLock.unlock();
        }
        // Retrieve file time from URLFileSystem
        long timeStamp = URLFileSystem.lastModified(this.jarFileURL);
        if (timeStamp != session.info.jarTimeStamp) {
            session.info.jarTimeStamp = timeStamp;
            session.hasChanges = true;
            return true;
        }
        return false;
    }

    @Override
    protected final boolean hasPendingValidation() {
        // tryLock is used so that this method never blocks. A busy lock is treated as pending
        // work.
        if (this.invalidationLock.tryLock()) {
            try {
                return this.invalid
                    || this.lastTimestampCheck != getLastJarInvalidation();
            } finally {
                this.invalidationLock.unlock();
            }
        }
        // Can't acquire the lock - refresh must be running
        return true;
    }

    @Override
    protected URL getFileURL(int fileId) throws InvalidFileTableException {
        // -1 is the id used for a file that does not exist, and it maps to null.
        return (fileId == INVALID_FILE_ID) ? null
             : URLFactory.newURL(this.fileSet.getRoot(), nameStore.getFilePath(fileId));
    }

    @Override
    protected URL getURL(String fileName) throws InvalidFileTableException {
        return getJarURL(fileName);
    }

    @Override
    protected FileSetFilter getFilter() {
        // By default the file set's own filter is used, so the table's wider filter does not hide
        // jar entries.
        if (FILTER_JAR_FILES) {
            return super.getFilter();
        } else {
            return this.fileSet.getFilter();
        }
    }

    private void refreshImpl(Session session, Map<URLKey, URLKey> renameHints)
            throws InvalidFileTableException {
        PerformanceLogger.get().startTiming("JarFileTable.fullRefresh");
        try {
            // The per-jar read lock keeps the jar from changing through JarUtil while its entries
            // are enumerated.
            ReadWriteLock lock = JarUtil.getLock(this.jarFileURL);
            lock.readLock();
            // fileMap starts with every known file path. Each entry found in the jar is removed
            // from it, so whatever is left at the end belongs to files that no longer exist.
            final Map<String,Integer> fileMap = this.nameStore.getFileMap();
            try {
                // Instead of using a jar connection, we download the jar, if
                // necessary.
                //
                if (this.tempFile == null) {
                    // The temp file is created once and reused on later refreshes. For a remote
                    // jar it is the downloaded copy.
                    this.tempFile = new URLTempFile(this.jarFileURL);
                }

                File file = this.tempFile.getFile();
                if (file == null) {
                    throw new IOException ("Unable to download JAR to temp file");
                }
                JarFile jar = new JarFile(file);

                try {
                    int currentDirId = 0;
                    // This makes sure the root directory, id 0, exists before any entry is
                    // attached to it.
                    getOrCreateDirectoryId(session, 0, "");
                    String previousCurrentDir = "";
                    Enumeration<JarEntry> e = jar.entries();
                    while (e.hasMoreElements()) {
                        JarEntry entry = e.nextElement();
                        String name = entry.getName();
                        // With a subset root such as "oracle/", the entry "oracle/x.bar" becomes
                        // "x.bar"; "foo/bar" and the "oracle/" entry itself are skipped.
                        if (this.rootPath != null) {
                            if (name.startsWith(this.rootPath) && !name.equals(this.rootPath)) {
                                name = name.substring(this.rootPath.length());
                            } else {
                                // Skip entries not relevant to the file set root
                                continue;
                            }
                        }

                        if (name.endsWith("/")) {
                            if (session.filter.acceptDirectory(name)) {
                                String[] paths = NameStore.split(name, '/');
                                int dirId = 0;
                                int pathIndex = 0;

                                // The first loop walks the directories that already exist. The
                                // second loop adds only the remaining missing segments, so a known
                                // path such as "a/b/" adds nothing.
                                for (; pathIndex < paths.length; pathIndex++) {
                                    int id =
                                        this.nameStore.getDirectoryId(
                                            dirId, paths[pathIndex]);
                                    if (id != -1) {
                                        dirId = id;
                                    } else {
                                        break;
                                    }
                                }

                                for (; pathIndex < paths.length; pathIndex++) {
                                    dirId = this.nameStore.addDirectory(
                                        dirId, new String(paths[pathIndex]));
                                    session.hasChanges = true;
                                }

                                // The last directory is cached, because jar entries usually list a
                                // directory just before its files, and this lets the path lookup
                                // below be skipped.
                                previousCurrentDir = name;
                                currentDirId = dirId;
                            }
                        } else if (session.filter.acceptFile(name)) {
                            long timestamp = entry.getTime();
                            long size = entry.getSize();
                            Integer idInteger = fileMap.remove(name);
                            int fileId = (idInteger == null) ? -1 : idInteger;
                            // A file last marked REMOVED that shows up again is reported as ADDED,
                            // with its old id reused.
                            if (fileId == -1 ||
                                this.nameStore.getFileChangeType(fileId)
                                    == FileChange.Type.REMOVED) {

                                if (fileId == -1) {
                                    // The full relative name is kept for building the URL, because
                                    // name is cut down to the last path segment below.
                                    String entryName = name;
                                    int dirId = 0;
                                    String pathPart = "";
                                    int pos = name.lastIndexOf('/');
                                    if (pos != -1) {
                                        pathPart = name.substring(0, pos + 1);
                                        name = name.substring(pos + 1);
                                        if (!pathPart.equals(previousCurrentDir)) {
                                            dirId = 0;
                                            String[] paths = NameStore.split(pathPart, '/');
                                            int pathIndex = 0;
                                            for (; pathIndex < paths.length;
                                                 pathIndex++) {
                                                int id =
                                                    this.nameStore.getDirectoryId(
                                                        dirId, paths[pathIndex]);
                                                if (id != -1) {
                                                    dirId = id;
                                                } else {
                                                    break;
                                                }
                                            }
                                            for (; pathIndex < paths.length;
                                                 pathIndex++) {
                                                dirId = this.nameStore.addDirectory(
                                                    dirId,
                                                    new String(paths[pathIndex]));
                                                session.hasChanges = true;
                                            }
                                        } else {
                                            dirId = currentDirId;
                                        }
                                        previousCurrentDir = pathPart;
                                        currentDirId = dirId;
                                    }
                                    fileId = this.nameStore.addFile(dirId, new String(name));
                                    // Data is stamped with version + 1, the version this refresh
                                    // produces.
                                    session.dataStore.add(session.version + 1, timestamp, size, false);
                                    if (session.delta != null) {
                                        URL url = getJarURL(entryName);
                                        URLKey key = URLKey.getInstance(url);
                                        URLKey hintKey = renameHints.get(key);
                                        URL hint = hintKey == null ? null : hintKey.toURL();
                                        session.delta.addImpl(
                                                new FileTable.FileChangeImpl(
                                                        fileId, url, hint, timestamp,
                                                        FileChange.Type.ADDED));
                                    }
                                    session.hasChanges = true;
                                } else {
                                    this.nameStore.setFileChangeType(fileId,
                                                                     FileChange.Type.ADDED);
                                    session.dataStore.setLastModified(fileId, session.version + 1, timestamp, size, false);
                                    if (session.delta != null) {
                                        URL url = getJarURL(name);
                                        URLKey key = URLKey.getInstance(url);
                                        URLKey hintKey = renameHints.get(key);
                                        URL hint = hintKey == null ? null : hintKey.toURL();
                                        session.delta.addImpl(
                                                new FileTable.FileChangeImpl(
                                                        fileId, url, hint, timestamp,
                                                        FileChange.Type.ADDED));
                                    }
                                    session.hasChanges = true;
                                }
                            } else {
                                long oldTimestamp = session.dataStore.getLastModified(fileId);
                                // Only the entry time is compared. A change in size alone, with
                                // the same time, is not reported.
                                if (oldTimestamp != timestamp) {
                                    session.dataStore.setLastModified(fileId, session.version + 1, timestamp, size, false);
                                    if (session.delta != null) {
                                        session.delta.addImpl(
                                                new FileTable.FileChangeImpl(
                                                        fileId, getJarURL(name), null,
                                                        timestamp,
                                                        FileChange.Type.MODIFIED));
                                    }
                                    this.nameStore.setFileChangeType(fileId, FileChange.Type.MODIFIED);
                                    session.hasChanges = true;
                                }
                            }
                        }
                    }
                } finally {
                    jar.close();
                }
            } catch (ZipError exception) {
                // exception while reading opening the jar/zip.
            } catch (IOException exception) {
                // exception while reading opening the jar/zip.
            } finally {
                lock.readUnlock();
            }

            // The non-removed file entries that remain in fileMap
            // were not part of the jar, and so should become hidden.
            for (Map.Entry<String,Integer> entry : fileMap.entrySet()) {
                int fileId = entry.getValue();
                if (this.nameStore.getFileChangeType(fileId) != FileChange.Type.REMOVED) {
                    // Timestamp and size -1 mark a removed file. The id stays in the name store so
                    // that it can be reused if the file comes back.
                    session.dataStore.setLastModified(fileId, session.version + 1, -1, -1, false);
                    if (session.delta != null) {
                        URL url = getJarURL(entry.getKey());
                        URLKey key = URLKey.getInstance(url);
                        URLKey hintKey = renameHints.get(key);
                        URL hint = hintKey == null ? null : hintKey.toURL();
                        session.delta.addImpl(
                                new FileTable.FileChangeImpl(
                                        fileId, url, hint, -1,
                                        FileChange.Type.REMOVED));
                    }
                    this.nameStore.setFileChangeType(fileId, FileChange.Type.REMOVED);
                    session.hasChanges = true;
                }
            }
        } finally {
            PerformanceLogger.get().stopTiming(
                    "JarFileTable.fullRefresh", "Refreshed " + this);
        }
    }

    private void addDirectoryInvalidation(URL renameHintOldURL,
                                          URL renameHintNewURL,
                                          boolean reschedule) {
        this.invalidationLock.lock();
        try {
            // Calls from refreshDirectory pass false for reschedule and record the hints even when
            // the table is inactive, because that refresh runs right away.
            if (this.active || !reschedule) {
                this.invalid = true;

                URLKey oldKey = URLKey.getInstance(renameHintOldURL);
                URLKey newKey = URLKey.getInstance(renameHintNewURL);
                // The hint is stored in both directions, so the change for either the old URL or
                // the new URL can name its counterpart.
                this.renameHints.put(oldKey, newKey);
                this.renameHints.put(newKey, oldKey);

                if (reschedule) {
                    reschedule();
                }
            }
        } finally {
            this.invalidationLock.unlock();
        }
    }

    private void reschedule() {
        try {
            // Bursts of invalidations are merged: each call cancels the pending refresh and starts
            // the delay again.
            if (this.lastScheduledRefresh != null) {
                this.lastScheduledRefresh.cancel(false);
            }
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        // An empty operation is enough, because running any operation triggers
                        // refresh, which picks up the invalid flag.
                        JarFileTable.this.run(new Operation<Void>() {
                            public Void run(Session session)
                                    throws Exception {
                                return null;
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            };
            this.lastScheduledRefresh =
                SCHEDULER.schedule(r, DELAY, DELAY_UNIT);
        } catch (RejectedExecutionException e) {
            // Cannot schedule on executor
            // this can happen during shutdown
            try {
                // If the scheduler rejects the task, the refresh runs on the calling thread
                // instead, and any errors are ignored.
                refresh(null);
            } catch (Exception e1) {
            }
        }
    }

    private URL getJarURL(String fileName) {
        StringBuilder buffer = new StringBuilder(100);
        buffer.append(this.jarFileURL.toString());
        buffer.append("!/");
        if (this.rootPath != null) {
            buffer.append(this.rootPath);
        }
        buffer.append(fileName);
        try {
            // This produces for example "jar:file:/c:/a.jar!/oracle/x.bar". A malformed result
            // gives null.
            return new URL("jar", "", buffer.toString());
        } catch (MalformedURLException exception) {
            return null;
        }
    }

    /*
     * Listens for events from the URLFileSystem and FileWatcher that affect
     * this file table. Events are tracked when they concern the jar file
     * itself, either as its current or as its previous location.
     */
    private final class FileSystemListener
            implements URLFileSystemListener, FileWatcher.FileListener {

        private FileWatcher watcher;

        void setFileWatcher(FileWatcher watcher) {
            this.watcher = watcher;
        }

        void removeFileWatcher() {
            if (this.watcher != null) {
                FileWatcher.destroyFileWatcher(this.watcher);
            }
        }

        public void notifyEvent(URLFileSystemEvent event) {
            int eventType = event.getEventType();
            switch (eventType) {
            // This branch and the one below handle the same way every event that concerns the jar
            // itself.
            case 1:
            case 3:
                URL deletedURL = event.getURL();
                if (URLFileSystem.equals(deletedURL, jarFileURL)) {
                    invalidate();
                }
                break;
            case 2:
                URL modifiedURL = event.getURL();
                if (URLFileSystem.equals(modifiedURL, jarFileURL)) {
                    invalidate();
                }
                break;
            // A rename is checked against both the old and the new URL, so moving the jar away and
            // moving a jar into its place both cause a refresh.
            case 4:
                // Invalidate on rename if the jar itself was renamed (either
                // from or to).
                URL oldURL = event.getOldURL();
                URL newURL = event.getURL();
                if (URLFileSystem.equals(oldURL, jarFileURL) ||
                    URLFileSystem.equals(newURL, jarFileURL)) {
                    invalidate();
                }
                break;
            }
        }

        public void fileUpdate(FileWatcher.FileEvent wfe) {
            URL file = wfe.getFileURL();
            if (URLFileSystem.equals(file, jarFileURL)) {
                invalidate();
            }
        }

        public void watchCancelled(FileWatcher.FileEvent wfe) {
        }
    }

    private final class CancelRefreshOperation
            implements Operation<Void> {

        @Override
        public Void run(Session session)
                throws Exception {
            JarFileTable.this.invalidationLock.lock();
            try {
                // Will signal upcoming refresh not to sink its teeth
                JarFileTable.this.active = false;
                if (JarFileTable.this.lastScheduledRefresh != null) {
                    // The refresh is interrupted. This operation holds the table lock, so a refresh
                    // that has started waits for it interruptibly and stops; get does not wait for
                    // a cancelled task. Its outcome, whether cancelled or failed, is ignored.
                    JarFileTable.this.lastScheduledRefresh.cancel(true);
                    try {
                        JarFileTable.this.lastScheduledRefresh.get();
                    } catch (CancellationException e) {
                    } catch (ExecutionException e) {
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so that the caller can still see it.
                        Thread.currentThread().interrupt();
                    }
                    // Force a save
                    session.info.dirty = true;
                    session.saveInfo();
                }
            } finally {
                JarFileTable.this.invalidationLock.unlock();
            }
            return null;
        }
    }


    // The URL of the jar file, e.g. file:///c:/servant.jar.
    private final URL jarFileURL;

    // The path of the file set root if it covers a subset of the
    // jar entries, e.g. if a root is jar:/c:/jarfile.jar!/oracle
    // and a.jar contains several entries, including foo/bar,
    // oracle/x.bar, and oracle/y.baz, and only /oracle entries
    // are to be included, then rootPath would be
    // "oracle/", and "x.bar" and "y.baz" would be returned as
    // file names.
    private final String rootPath;

    private final ReentrantLock invalidationLock = new ReentrantLock();

    @GuardedBy("invalidationLock")
    private boolean invalid;

    @GuardedBy("invalidationLock")
    private Map<URLKey,URLKey> renameHints = new HashMap<URLKey,URLKey>();

    @GuardedBy("invalidationLock")
    private Future lastScheduledRefresh;

    @GuardedBy("invalidationLock")
    private long lastTimestampCheck;

    // tracks changes to jar on disk
    @GuardedBy("this")
    private FileSystemListener fileSystemListener;

    // temp file through which the jar is read
    private URLTempFile tempFile;

    @GuardedBy("invalidationLock")
    private boolean active;
}
