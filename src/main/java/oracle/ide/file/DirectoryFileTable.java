package oracle.ide.file;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import net.jcip.annotations.GuardedBy;

import oracle.ide.natives.DirectoryWatcher;
import oracle.ide.net.SymlinkCycleDetector;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemEvent;
import oracle.ide.net.URLFileSystemListener;
import oracle.ide.net.URLKey;
import oracle.ide.performance.PerformanceLogger;
import oracle.ide.persistence.Storage;
import oracle.ide.util.IntHashMap;
import oracle.ideimpl.file.InvalidationQueue;
import oracle.ideimpl.file.InvalidationRecord;
import oracle.ideimpl.file.Utils;

/**
 * File table implementation for file sets under directory roots.
 */
final class DirectoryFileTable extends AbstractFileSetTable {

    /**
     * Parent directory id passed, with an empty name, when fullRefresh obtains the root
     * directory's id from getOrCreateDirectoryId.
     */
    static final int ROOT_DIRECTORY_ID = 0;

    /**
     * Delayed invalidation is on unless the system property oracle.ide.file.immediate.invalidation
     * is "true"; when it is off, each invalidation calls refreshFile or refreshDirectory directly
     * instead of going through the queue.
     */
    private static final boolean DELAYED_INVALIDATION =
        !Boolean.getBoolean("oracle.ide.file.immediate.invalidation");

    /**
     * Set in activateImpl and cleared in deactivateImpl, both synchronized on this table, which is
     * what the guard annotation refers to.
     */
    @GuardedBy("this")
    private DirectoryFileSystemListener directoryFileSystemListener;
    
    /**
     * Guards queue, lastScheduledRefresh and active. An explicit lock allows hasPendingValidation
     * to use tryLock without blocking and processInvalidationQueue to acquire it interruptibly.
     */
    private final ReentrantLock invalidationLock = new ReentrantLock();
    /**
     * Pending invalidation records; processInvalidationQueue swaps them out with drain and merges
     * any unprocessed records back with mergeFrom.
     */
    @GuardedBy("invalidationLock")
    private InvalidationQueue queue = new InvalidationQueue();
    /**
     * Future of the most recently scheduled RefreshTask; replaced on every reschedule and
     * consulted by hasPendingValidation and CancelRefreshOperation.
     */
    @GuardedBy("invalidationLock")
    private Future lastScheduledRefresh;
    /**
     * True between activateImpl and CancelRefreshOperation; while false, delayed invalidations are
     * dropped instead of queued, so nothing is scheduled for an inactive table.
     */
    @GuardedBy("invalidationLock")
    private boolean active;

    DirectoryFileTable(Storage storage, FileSet fileSet) {
        super(storage, fileSet);        
    }
    
    @Override
    public void invalidate() {
        // Invalidates the whole root recursively with no rename hints; the root URL must be a
        // directory path because invalidateDirectoryImpl asserts it.
        invalidateDirectoryImpl(fileSet.getRoot(), true, null, null);
    }

    @Override
    protected synchronized void activateImpl() {
        
        // active is raised before the listener and watcher are registered, so events arriving as
        // soon as they are registered get queued rather than dropped.
        invalidationLock.lock();
        try {
            this.active = true;
        } finally {
            invalidationLock.unlock();
        }
        
        // register listener for filesystem events
        URL root = fileSet.getRoot();
        // One listener object serves both as the URLFileSystem listener and as the
        // DirectoryWatcher callback target, so both event sources end in the same invalidation
        // methods.
        directoryFileSystemListener = new DirectoryFileSystemListener();
        URLFileSystem.addURLFileSystemListener(root, directoryFileSystemListener);         
        
        // create a watcher for native file change events
        if (getRefreshAutomatically() && 
            URLFileSystem.isLocal(root)) {
            
            // A native watcher is only created for local roots and only when automatic refresh is
            // on; otherwise changes arrive solely through URLFileSystem events.
            DirectoryWatcher watcher =  DirectoryWatcher.createDirectoryWatcher(root, directoryFileSystemListener);
            directoryFileSystemListener.setDirectoryWatcher(watcher);
        }       
    }

    @Override
    protected synchronized void deactivateImpl() {
        // unregister listener for filesystem events
        URLFileSystem.removeURLFileSystemListener(fileSet.getRoot(), directoryFileSystemListener);

        // remove the native watcher
        if (getRefreshAutomatically()) {            
            // Guarded by the same condition as watcher creation; removeDirectoryWatcher does
            // nothing when no watcher was set or when watchCancelled already cleared it.
            directoryFileSystemListener.removeDirectoryWatcher();
        }
        
        // release listener
        directoryFileSystemListener = null;   
        
        // cancel pending refresh operations
        try {
            // Marks the table inactive and cancels any scheduled refresh, waiting for one that is
            // already running; failures are swallowed so deactivation finishes regardless.
            run(new CancelRefreshOperation(), false, false, true);
        } catch (Exception e) {    
            // ignore
        }
    }

    @Override
    protected void invalidateFileImpl(URL file, boolean isBufferChange) {
        // Only file URLs belong here; directory URLs must go through invalidateDirectoryImpl,
        // which asserts the opposite.
        assert !URLFileSystem.isDirectoryPath(file);
        try {
            if (DELAYED_INVALIDATION) {
                invalidationLock.lock();
                try {
                    // The record is queued only while active, and a new RefreshTask is scheduled
                    // only when queue.invalidateFile returns true; reschedule runs under
                    // invalidationLock as it requires.
                    if (active && queue.invalidateFile(file, isBufferChange)) {
                        reschedule();
                    }
                } finally {
                    invalidationLock.unlock();
                }
            } else {
                try {
                    // Immediate mode: the refresh happens on the calling thread and any failure is
                    // ignored, so event delivery is never interrupted by a refresh error.
                    refreshFile(file, isBufferChange);
                } catch (Exception e) {   
                    // ignore
                }
            }
        } catch (RejectedExecutionException e) {
            try {
                // Reached when the scheduler rejects the RefreshTask; the file refresh is then
                // handed to run directly so the change is not lost.
                run(new RefreshFileOperation(file, isBufferChange), true, false);
            } catch (Exception e1) {
               // ignore
            }
        }
    }

    @Override
    protected void invalidateDirectoryImpl(URL directory, boolean includeSubdirectories, URL renameHintOldURL, URL renameHintNewURL) {
        assert URLFileSystem.isDirectoryPath(directory);
        try {
            if (DELAYED_INVALIDATION) { 
                invalidationLock.lock();
                try {
                    // Same flow as invalidateFileImpl: queue while active, reschedule only when
                    // the queue reports true, fall back to a direct RefreshDirectoryOperation if
                    // scheduling is rejected.
                    if (active && queue.invalidateDirectory(directory, includeSubdirectories, renameHintOldURL, renameHintNewURL)) {
                        reschedule();
                    }
                } finally {
                    invalidationLock.unlock();
                }
            } else {
                try {
                    refreshDirectory(directory, includeSubdirectories, renameHintOldURL, renameHintNewURL);
                } catch (Exception e) {   
                    // ignore
                }
            }
        } catch (RejectedExecutionException e) {
            try {        
                run(new RefreshDirectoryOperation(directory, includeSubdirectories, renameHintOldURL, renameHintNewURL), true, false);
            } catch (Exception e1) {
                // ignore
            }
        }
    }

    /**
     * Debounces refreshes: the previous task is cancelled without interrupting it and a new one is
     * scheduled DELAY after this call, so a burst of invalidations is handled by a single run. For
     * example, invalidations at time 0 and at DELAY/2 leave one task due at 1.5 × DELAY. Callers
     * must hold invalidationLock. If schedule throws, the field keeps the cancelled future and the
     * caller's RejectedExecutionException handler takes over.
     */
    private void reschedule() throws RejectedExecutionException {
        if (lastScheduledRefresh != null) {
            lastScheduledRefresh.cancel(false);
        } 
        RefreshTask task = new RefreshTask();
        lastScheduledRefresh = SCHEDULER.schedule(task, DELAY, DELAY_UNIT);

    }

    @Override
    protected final boolean hasPendingValidation() {
        // Never blocks: when the lock is busy, because records are being queued, drained or
        // merged, work is reported as pending.
        if (invalidationLock.tryLock()) {
            try {
                // Pending means a scheduled task that has not finished or records still waiting in
                // the queue.
                return (lastScheduledRefresh != null && !lastScheduledRefresh.isDone()) || !queue.isEmpty();
            } finally {
                invalidationLock.unlock();
            }
        } else {
            return true;
        }

    }

    /**
     * Called before a full refresh, which makes every queued record obsolete; acquiring
     * interruptibly lets a cancelled refresh stop here.
     */
    private final void clearInvalidationQueue() throws InterruptedException {
        invalidationLock.lockInterruptibly();
        try {
            queue.clear();
        } finally {
            invalidationLock.unlock();
        }
    }

    private void processInvalidationQueue(Session session) throws InterruptedException, IOException {
        InvalidationQueue localQueue = null;
        // The lock is held only to swap the queue out, so new invalidations can be queued while
        // the drained records are processed without the lock.
        invalidationLock.lockInterruptibly();
        try {
            if (session.wasRefreshed) {
                // the session was fully refreshed, so the pending
                // invalidations are obsolete
                queue.clear();
            } else {
                // otherwise drain the queue into a local to be used
                // during the operation
                localQueue = queue.drain();
            }
        } finally {
            invalidationLock.unlock();
        }

        // only process the local queue if we grabbed it
        if (localQueue != null) {
            try {
                // coalesce the entries in the queue to make sure that no
                // mutually redundant entries exist.
                localQueue.coalesce();
                // loop through all queued invalidation records.
                // each entry is removed once it has been processed
                // or when an error occurred during its processing;
                // an interrupted entry stays queued
                for (Iterator<InvalidationRecord> iterator = localQueue.iterator(); iterator.hasNext();) {
                    // Records are handled one by one; an unprocessed tail remains in localQueue
                    // and is merged back in the finally block below.
                    InvalidationRecord record = iterator.next();
                    try {
                        // Single-file records refresh each listed file with its own buffer-change
                        // flag; other records refresh their directory non-recursively or
                        // recursively, passing along the record's buffer changes and rename hints.
                        if (record.isSingleFileInvalid()) {
                            for (Map.Entry<URLKey, Boolean> file : record.getFiles()
                                                                         .entrySet()) {
                                new RefreshFileOperation(file.getKey().toURL(),           
                                                         file.getValue()).run(session);
                            }
                        } else {
                            new RefreshDirectoryOperation(record.getDirectory(),
                                                          record.isRecursive(),
                                                          record.getFiles(),
                                                          record.getRenameHints()).run(session);                      
                        }
                        // Removal after success is what keeps a record out of the merge-back; an
                        // InterruptedException skips this line, so that record is retried later.
                        iterator.remove();
                    } catch (InterruptedException e) {
                        // rethrow interruption but allow 
                        // the finally block to 
                        // restore the queue.
                        throw e;
                    } catch (IOException e) {
                        // remove the entry that caused the error
                        iterator.remove();
                        throw e;
                    } catch (Exception e) {
                        // remove the entry that caused the error
                        iterator.remove();
                        // Other failures are wrapped so callers only see InterruptedException or
                        // IOException; RefreshTask ignores IOException, so the failing record is
                        // dropped while the rest wait for the next run.
                        throw new IOException(e);
                    }
                    // Checked between records; if it throws, the record just handled is already
                    // removed and only the untouched remainder is merged back.
                    checkInterrupt();
                }
            } finally {
                // regardless if any error has occurred or if the thread has been
                // interrupted merge the unprocessed invalidations of the local
                // queue back into the main queue so that processing will
                // be resumed the next time.
                if (!localQueue.isEmpty()) {
                    // Plain lock instead of lockInterruptibly because this path often runs with
                    // the interrupt flag set, and the unprocessed records must be merged back
                    // regardless.
                    invalidationLock.lock();
                    try {
                        queue.mergeFrom(localQueue);
                    } finally {
                        invalidationLock.unlock();
                    }
                }
            }
        }

    }

    @Override
    protected void refreshFile(URL file, boolean isBufferChange) throws InterruptedException,
                                                                       IOException {
        try {
            // InterruptedException and IOException propagate to the caller; any other exception is
            // logged as SEVERE and swallowed.
            run(new RefreshFileOperation(file, isBufferChange));
        } catch (InterruptedException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected exception in file table " + this, e);
        }
    }

    @Override
    protected void refreshDirectory(URL directory,
                                    boolean includeSubdirectories,
                                    URL renameHintOldURL,
                                    URL renameHintNewURL) throws InterruptedException, IOException {
        try {
            run(new RefreshDirectoryOperation(directory,
                                              includeSubdirectories,
                                              renameHintOldURL,
                                              renameHintNewURL));
        } catch (InterruptedException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected exception in file table " + this, e);
        }
    }

    @Override
    protected URL getFileURL(int id) throws InvalidFileTableException {
        // INVALID_FILE_ID yields null; any other id is resolved through its stored root-relative
        // path.
        return (id == INVALID_FILE_ID)
               ? null
               : getURL(nameStore.getFilePath(id));
    }

    @Override
    protected URL getURL(String path) throws InvalidFileTableException {
        URL root = fileSet.getRoot();
        String rootPath = root.getPath();
        // Paths are root-relative, so the path handed to replacePathPart is plain concatenation: a
        // root path "/proj/" with "src/A.java" gives "/proj/src/A.java".
        return URLFactory.replacePathPart(root, rootPath + path);
    }

    private void fullRefresh(Session session) throws InvalidFileTableException {        

        PerformanceLogger.get()
                         .startTiming("DirectoryFileTable.fullRefresh");
        try {
            // The dirty flag is saved before any work, so a walk cut short by shutdown or an
            // exception leaves the stored info marked dirty.
            session.info.dirty = true;
            session.saveInfo();

            if (shutdown) {
                shutdownMessage(this);
                return;
            }

            // Reset here and set again by the walk whenever a file's node timestamp differs from
            // its disk timestamp.
            session.info.hasNodeTimestamps = false;
            // Visited directories are only tracked when session.version > 0, and only then does
            // the walk end with removeUnvisited.
            IntHashMap visited =
                session.version > 0 ? new IntHashMap() : null;
            int rootId =
                getOrCreateDirectoryId(session, ROOT_DIRECTORY_ID, "");

            SymlinkCycleDetector cycleDetector =
                SymlinkCycleDetector.getInstance(fileSet.getRoot());
            // Starts a recursive walk with no buffer changes and no rename hints, so a full
            // refresh reports plain MODIFIED, ADDED and REMOVED changes without hints.
            refresh(session, fileSet.getRoot(), rootId, "", visited, true,
                    Collections.emptyMap(), Collections.emptyMap(),
                    cycleDetector);

            if (visited != null) {
                // Drops directories the walk never reached and reports their ids as REMOVED
                // through removeAll.
                removeUnvisited(session, visited);
            }
            session.info.dirty = false;
            // Records which IDE session produced the stored node timestamps, which
            // refreshNodeTimestamps compares on later sessions.
            session.info.ideSessionKey = IDE_SESSION_KEY;

            if (!session.hasChanges) {
                // without changes, save the cleared dirty flag now
                session.saveInfo();
            }
            // Makes later work in this session skip: RefreshFileOperation and
            // RefreshDirectoryOperation return at once, and processInvalidationQueue clears the
            // queue instead of draining it.
            session.wasRefreshed = true;

        } finally {
            PerformanceLogger.get().stopTiming("DirectoryFileTable.fullRefresh",
                                               "Refreshed " + this);
        }
    }


    /**
     * Walks one directory listing and, when asked, its subtree. Files are matched by name against
     * the stored entries for relativePath; matched names are removed from that map, so the names
     * left after the loop are files no longer on disk and are reported REMOVED. Subdirectories are
     * collected and walked after the files and removals of this directory are done.
     */
    private void refresh(Session session, URL dir, int dirId,
                         String relativePath, IntHashMap visited,
                         boolean recurse, Map<URLKey, Boolean> bufferChanges,
                         Map<URLKey, URLKey> renameHints,
                         SymlinkCycleDetector cycleDetector) throws InvalidFileTableException {
        if (shutdown) {
            shutdownMessage(this);
            return;
        }

        // A null listing skips the directory completely, including marking it visited; a symlink
        // cycle also stops the walk here before anything is recorded.
        URLFileSystem.FileInfo[] infos = URLFileSystem.ls(dir);
        if (infos != null) {
            if (cycleDetector != null) {
                if (cycleDetector.isSymlinkCycle(dir, infos)) {
                    return;
                }
            }
            if (visited != null) {
                visited.put(dirId, session);
            }
            // Names are removed from this map as they are found on disk, which is what the removal
            // loop below depends on.
            Map<String, Integer> entries = nameStore.getFileMap(relativePath);
            
            // Built lazily from renameHints, only once an added file is actually seen in this
            // directory.
            Map<URLKey, URLKey> reversedRenameHints = null;
            
            // sub directories are processed after the files
            Collection<URLFileSystem.FileInfo> subdirs = new ArrayList<URLFileSystem.FileInfo>();              
                    
            for (URLFileSystem.FileInfo info : infos) {
                if (shutdown) {
                    shutdownMessage(this);
                    return;
                }
                // With recurse every subdirectory is deferred for walking; without it only
                // subdirectories the name store does not know yet are walked, while known ones are
                // just marked visited so the scoped removeUnvisited keeps them.
                if (info.isDirectory()) {
                    if (recurse) {
                        subdirs.add(info);
                    } else {
                        URL url = info.getURL();
                        String name = URLFileSystem.getFileName(url);
                        // Names starting with "." are never entered into the table, neither as
                        // directories nor as files.
                        if (!name.startsWith(".")) {                            
                            int subdirId = 
                                nameStore.getDirectoryId(dirId, name);
                            if (subdirId == -1) {                             
                                subdirs.add(info);
                            } else {
                                visited.put(subdirId, session);                                   
                            }
                        }
                    }
                } else {
                    URL url = info.getURL();
                    String name = URLFileSystem.getFileName(url);
                    if (!name.startsWith(".")) {
                        FileSetFilter filter = session.filter;
                        if (filter.acceptFile(relativePath + name)) {
                            // A node timestamp of -1 means none, and the disk time is used;
                            // otherwise the node time wins and is flagged when it differs.
                            // Example: disk 1000, node 1200 gives 1200 flagged as a node
                            // timestamp; disk 1000, node 1000 gives 1000 unflagged.
                            long nodeLastModified = 
                                getNodeLastModified(url);
                            boolean isNodeTimestamp = false;
                            
                            long lastModified;
                            
                            if (nodeLastModified == -1) {
                                lastModified = info.lastModified();
                            } else {
                                lastModified = nodeLastModified;
                                if (info.lastModified() != nodeLastModified) {
                                    session.info.hasNodeTimestamps = true;
                                    isNodeTimestamp = true;
                                }
                            }
                            
                            Integer idInteger = entries
                                    .remove(name);
                            int id =
                                (idInteger == null) ? -1 : idInteger.intValue();
                            
                            // Known, live file: a record is written only when the timestamp
                            // changed, stamped with session.version + 1.
                            if (id != -1 &&
                                nameStore.getFileChangeType(id) != FileChange.Type.REMOVED) {                                   
                                long oldLastModified =
                                    session.dataStore.getLastModified(id);
                                if (oldLastModified != lastModified) {                                        
                                    session.dataStore.setLastModified(id,
                                                                      session.version +
                                                                      1,
                                                                      lastModified,
                                                                      info.length(),
                                                                      isNodeTimestamp);
                                    Boolean b =
                                        bufferChanges.get(URLKey.getInstance(url));
                                    // A file present in bufferChanges with true is reported as
                                    // BUFFER_MODIFIED; absent or false means MODIFIED.
                                    boolean isBufferChange = (b == null)
                                                             ? false
                                                             : b.booleanValue();
                                    FileChange.Type type =
                                        isBufferChange ? FileChange.Type.BUFFER_MODIFIED
                                                       : FileChange.Type.MODIFIED;
                                    nameStore.setFileChangeType(id,
                                                                type);
                                    if (session.delta != null) {
                                        session.delta.addImpl(new FileTable.FileChangeImpl(id,
                                                                                           url,
                                                                                           null,
                                                                                           lastModified,
                                                                                           type));
                                    }
                                    session.hasChanges = true;
                                }
                            } else {  
                                // An id whose last state was REMOVED is reused and reported as
                                // ADDED again; a name with no id gets a new one from
                                // nameStore.addFile and a new data store entry.
                                if (id != -1) {
                                    nameStore.setFileChangeType(id,
                                                                FileChange.Type.ADDED);
                                    session.dataStore.setLastModified(id,
                                                                      session.version +
                                                                      1,
                                                                      lastModified,
                                                                      info.length(),
                                                                      isNodeTimestamp);

                                } else {
                                    id =
                                            nameStore.addFile(dirId, new String(name));
                                    session.dataStore.add(session.version +
                                                          1, lastModified, info.length(),
                                                          isNodeTimestamp);
                                }
                                
                                if (reversedRenameHints == null) {
                                    reversedRenameHints = 
                                        Utils.reverse(renameHints);
                                }
                                
                                // The added file's URL is looked up in the reversed hints, so a
                                // renamed file's ADDED change can carry its counterpart URL as the
                                // hint.
                                URLKey hintKey = reversedRenameHints.get(URLKey.getInstance(url));

                                URL hint = hintKey == null ? null : hintKey.toURL();

                                if (session.delta != null) {                                     
                                    session.delta.addImpl(new FileTable.FileChangeImpl(id,
                                                                                       url,
                                                                                       hint,
                                                                                       lastModified,
                                                                                       FileChange.Type.ADDED));
                                }
                                session.hasChanges = true;
                            }
                        }
                    }
                }

            }

            // Leftover entries are files that vanished; entries already marked REMOVED are skipped
            // so each deletion is reported once.
            for (Map.Entry<String, Integer> entry : entries.entrySet()) {
                int id = entry.getValue();
                if (nameStore.getFileChangeType(id) !=
                    FileChange.Type.REMOVED) {
                    
                    // A timestamp and length of -1 mark the entry as gone at version + 1.
                    session.dataStore.setLastModified(id,
                                                      session.version + 1, -1,
                                                      -1, false);
                    URL url =
                        URLFactory.newURL(dir, entry.getKey());
                    
                    // renameHints is keyed by the old URL, so for a rename the REMOVED change of
                    // the old file carries the new URL as its hint.
                    URLKey hintKey = renameHints.get(URLKey.getInstance(url)); 
                    
                    URL hint = hintKey == null ? null : hintKey.toURL();
                    
                    if (session.delta != null) {
                        session.delta.addImpl(new FileTable.FileChangeImpl(id,
                                                                           url,
                                                                           hint,
                                                                           -1,
                                                                           FileChange.Type.REMOVED));
                    }
                    nameStore.setFileChangeType(id,
                                                FileChange.Type.REMOVED);
                    session.hasChanges = true;
                }
            }
            for (URLFileSystem.FileInfo info : subdirs) {
                if (shutdown) {
                    shutdownMessage(this);
                    return;
                }
                URL url = info.getURL();
                String name = URLFileSystem.getFileName(url);
                if (!name.startsWith(".")) {
                    // Directory paths end with "/": relativePath "src/" and name "pkg" give
                    // "src/pkg/", which the filter checks and which becomes the child's
                    // relativePath.
                    String path = relativePath + name + "/";
                    FileSetFilter filter = session.filter;
                    if (filter.acceptDirectory(path)) {
                        int subdirId =
                            getOrCreateDirectoryId(session, dirId,
                                                   new String(name));
                        // Recursion shares visited, buffer changes, rename hints and the cycle
                        // detector with this level.
                        refresh(session, info.getURL(), subdirId, path,
                                visited, recurse, bufferChanges, renameHints,
                                cycleDetector);
                    }
                }
            }
        }
    }


    void removeUnvisited(Session session,
                         IntHashMap visited) throws InvalidFileTableException {
        // Full-tree variant: every id the name store returns for directories missing from visited
        // is reported as REMOVED.
        removeAll(session, nameStore.removeUnvisited(visited));
    }


    void removeUnvisited(Session session, IntHashMap visited,
                         int dirId,
                         boolean recurse) throws InvalidFileTableException {
        // Scoped variant used by RefreshDirectoryOperation, limited to dirId and, when recurse is
        // true, its subtree.
        removeAll(session, nameStore.removeUnvisited(visited, dirId, recurse));
    }

    void removeAll(Session session,
                   IntHashMap remove) throws InvalidFileTableException {
        // An empty result leaves session.hasChanges untouched; otherwise each id gets -1 timestamp
        // and length at version + 1 and a REMOVED change in the delta.
        if (!remove.isEmpty()) {
            session.hasChanges = true;
            Set<Integer> removeSet = remove.keySet();
            for (int id : removeSet) {
                session.dataStore.setLastModified(id, session.version + 1,
                                                  -1, -1, false);
                if (session.delta != null) {
                    session.delta.addImpl(new FileTable.FileChangeImpl(id,
                                                                       getFileURL(id),
                                                                       null,
                                                                       -1,
                                                                       FileChange.Type.REMOVED));
                }
            }
        }
    }

    @Override
    protected void refresh(Session session,
                           Operation operation) throws InvalidFileTableException, InterruptedException,
                                                       IOException {
        // A full refresh supersedes queued records, so the queue is cleared first. Otherwise node
        // timestamps are refreshed, and non-refresh operations also drain pending invalidations so
        // they see current data; RefreshOperation instances skip this, including
        // ProcessInvalidationOperation, which drains the queue itself.
        if (isFullRefreshRequired(session, operation)) {
            clearInvalidationQueue();
            fullRefresh(session);
        } else {     
            refreshNodeTimestamps(session);
            
            if (!(operation instanceof RefreshOperation)) {
                processInvalidationQueue(session);
            }
        }
    }

    private void refreshNodeTimestamps(Session session) throws InvalidFileTableException {
        // Runs only when stored timestamps include node timestamps written under a different IDE
        // session key; setting the key first makes this a one-time pass per session.
        if (session.info.hasNodeTimestamps
            && session.info.ideSessionKey != IDE_SESSION_KEY) {
            session.info.hasNodeTimestamps = false;
            session.info.ideSessionKey = IDE_SESSION_KEY;
            session.hasChanges = true;

            // Every index below nameStore.getSize() is treated as a file id; only entries whose
            // stored timestamp came from a node are re-read.
            for (int i = 0; i < nameStore.getSize(); i++) {
                if (shutdown) {
                    shutdownMessage(this);
                    return;
                }
                if (session.dataStore.isNodeTimestamp(i)) {
                    URL url = getFileURL(i);
                    
                    long lastModified = URLFileSystem.lastModified(url);
                    long nodeLastModified = 
                        getNodeLastModified(url);
                    
                    boolean isNodeTimestamp = false;
                    
                    // Keeps the node time only if one exists and still differs from disk. Example:
                    // stored node time 1200, no node now (-1), disk 1000 gives 1000 with the flag
                    // cleared.
                    if (nodeLastModified != -1 &&
                        lastModified != nodeLastModified) {
                        
                        lastModified = nodeLastModified;
                        isNodeTimestamp = true;
                        session.info.hasNodeTimestamps = true;
                    }
                    
                    session.dataStore.setLastModified(i,
                                                      session.version + 1,
                                                      lastModified,
                                                      URLFileSystem.getLength(url),
                                                      isNodeTimestamp);
                }
            }
        }
    }

    private void shutdownMessage(Object source) {
        LOGGER.fine("Refresh of " + source.getClass() + "(" + source +
                    ") aborted due to shutdown.");
    }

    private final class RefreshFileOperation implements RefreshOperation {

        private final URL file;
        private final boolean isBufferChange;

        public RefreshFileOperation(URL file, boolean isBufferChange) {
            this.file = file;
            this.isBufferChange = isBufferChange;
        }

        @Override
        public Void run(Session session) throws Exception {
            // A full refresh in this session already covered the file, so repeating the work is
            // skipped.
            if (session.wasRefreshed) {
                // the current session already did a full refresh
                return null;
            }
            // Dirty is persisted first so an aborted refresh leaves the table marked dirty.
            session.info.dirty = true;
            session.saveInfo();

            if (shutdown) {
                shutdownMessage(this);
                return null;
            }


            // process this file                    
            boolean isNodeTimestamp = false;
            
            long nodeLastModified = getNodeLastModified(file);
            long lastModified;
                        
            // For a buffer change with a node timestamp, that time is used unconditionally;
            // otherwise the disk time is used unless a different node time exists.
            if (isBufferChange && 
                nodeLastModified != -1) {
                
                lastModified = nodeLastModified;
                session.info.hasNodeTimestamps = true;
                isNodeTimestamp = true;                 
            } else {
                
                lastModified = URLFileSystem.lastModified(file);
                if (nodeLastModified != -1 &&
                    lastModified != nodeLastModified) {
                    
                    lastModified = nodeLastModified;
                    session.info.hasNodeTimestamps = true;
                    isNodeTimestamp = true;
                }
            }

            String relativePath = fileSet.getRelativePath(file);
            // An id of -1 means the file is not yet in the table.
            int id = nameStore.getFileId(relativePath);
            
            if (id != -1) {
                long oldLastModified =
                    session.dataStore.getLastModified(id);
                
                // An unchanged timestamp produces no record and no change.
                if (oldLastModified != lastModified) {
                    long length = URLFileSystem.getLength(file);
                    session.dataStore.setLastModified(id,
                                                      session.version + 1,
                                                      lastModified, length, isNodeTimestamp);
                    FileChange.Type type =
                        isBufferChange ? FileChange.Type.BUFFER_MODIFIED
                                       : FileChange.Type.MODIFIED;

                    nameStore.setFileChangeType(id, type);

                    if (session.delta != null) {
                        session.delta.addImpl(new FileTable.FileChangeImpl(id,                                                
                                                                           file,
                                                                           null,
                                                                           lastModified,
                                                                           type));
                    }

                    session.hasChanges = true;
                }
            } else {
                // A lastModified of -1 is treated as a missing file and ignored; a present but
                // unknown file triggers a non-recursive refresh of its parent within this session
                // so it is added with the right directory id.
                if (lastModified != -1) {
                    // the file exists but is not known to this table yet,
                    // refresh the parent directory to be sure
                    URL directory = URLFileSystem.getParent(file);
                    new RefreshDirectoryOperation(directory,                                                             
                                   false, file, null).run(session);                                                
                }
            }

            // Dirty is cleared in memory; with changes, the info is left for the session to
            // persist together with them.
            session.info.dirty = false;
            if (!session.hasChanges) {
                // without changes, save the cleared dirty flag now
                session.saveInfo();
            }
            
            return null;
        }

    }

    private final class RefreshDirectoryOperation implements RefreshOperation {

        private final URL directory;
        private final boolean recurse;
        private final Map<URLKey, Boolean> bufferChanges;
        /**
         * Keyed by old URL with the new URL as value; refresh uses it directly for REMOVED changes
         * and reversed for ADDED changes.
         */
        private final Map<URLKey, URLKey> renameHints;
        
        /**
         * Constructor used for initiating the refresh of a single directory,
         * setting up a temporary rename hint if the refresh was triggered due
         * to a rename/move operation.
         * 
         * @param directory the directory
         * @param recurse if this is true the entire subtree below this directory is refreshed
         * @param file the file which triggered the refresh
         * @param renameHint the new URL of the renamed file, or null
         */
        public RefreshDirectoryOperation(URL directory, boolean recurse,
                                         URL file, URL renameHint) {            
                                        
            this.directory = directory;
            this.recurse = recurse;

            this.bufferChanges = Collections.emptyMap();
            
            if (renameHint != null) {
                renameHints = new HashMap<URLKey, URLKey>();
                // Single-entry hint map from the triggering file's URL to the rename target.
                renameHints.put(URLKey.getInstance(file), URLKey.getInstance(renameHint));
            } else {
                renameHints = Collections.emptyMap();
            }
        }


        /**
         * Constructor used when processing a delayed directory refresh operation
         * that could involve several directories, each of which may have a number
         * of rename/move hints and can have files that have been modified via the editor
         */
        public RefreshDirectoryOperation(URL directory, boolean recurse,
                                         Map<URLKey, Boolean> bufferChanges,
                                         Map<URLKey, URLKey> renameHints) {

            this.directory = directory;
            this.recurse = recurse;

            this.bufferChanges = bufferChanges;
            this.renameHints = renameHints;
        }

        @Override
        public Void run(Session session) throws Exception {
            if (session.wasRefreshed) {
                // the current session already did a full refresh
                return null;
            }
            session.info.dirty = true;
            session.saveInfo();

            if (shutdown) {
                shutdownMessage(this);
                return null;
            }


            // A directory outside the file set yields a null relative path and nothing is
            // refreshed.
            String relativePath =
                fileSet.getRelativePath(directory);
            if (relativePath != null) {
                // When no directory id is found, nothing is walked; otherwise relativePath is
                // replaced by the stored path of the directory returned, so the walk starts at
                // that directory, which may differ from the one requested.
                int dirId = nameStore.getClosestDirectoryId(relativePath);
                if (dirId != -1) {
                    // only do refresh operation on existing directories.
                    IntHashMap visited = new IntHashMap();
                    relativePath = nameStore.getDirectoryPath(dirId);
                    URL root = fileSet.getRoot();
                    String rootPath = root.getPath();
                    // Rebuilds the directory URL from the root and the stored path, as getURL
                    // does, so walk and stored paths agree.
                    URL url =
                        URLFactory.replacePathPart(root, rootPath + relativePath);
                    refresh(session, url, dirId, relativePath, visited,
                            recurse, bufferChanges, renameHints, 
                            SymlinkCycleDetector.getInstance(root));

                    // Removal of unvisited subdirectories is limited to dirId and, with recurse,
                    // its subtree, and happens only when session.version > 0.
                    if (session.version > 0) {
                        removeUnvisited(session, visited, dirId, recurse);
                    }
                }
            }

            session.info.dirty = false;
            if (!session.hasChanges) {
                // without changes, save the cleared dirty flag now
                session.saveInfo();
            }

            return null;
        }

    }

    private final class CancelRefreshOperation implements Operation<Void> {

        /**
         * Cancels any pending refreshes that 
         * have not been executed when the table
         * is deactivated.
         * 
         * If a refresh has already started, this
         * method blocks until it has completed.
         */
        @Override
        public Void run(Session session) throws Exception {
            
            // set active to false so any events that
            // arrive will not be queued
            
            invalidationLock.lock();
            try {
                // Set under the same lock used by the invalidation methods, so once this returns
                // no later event can queue a record or schedule a task.
                active = false;
                if (lastScheduledRefresh != null) {
                    // cancel(true) interrupts a task that is already running; get then waits for
                    // it to end.
                    lastScheduledRefresh.cancel(true);
                    // block until the task has completed
                    try {
                        lastScheduledRefresh.get();
                    } catch (CancellationException e) {
                        // ignore
                    } catch (ExecutionException e) {
                        // ignore
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that get cleared so the caller can still see
                        // the interruption.
                        Thread.currentThread().interrupt();
                    }
                    // Whenever a refresh had been scheduled, the info is marked dirty and saved,
                    // whether or not that refresh ran.
                    session.info.dirty = true;
                    session.saveInfo();
                }
            }finally {
                invalidationLock.unlock();
            }

            return null;
        }
    }

    private final class DirectoryFileSystemListener implements URLFileSystemListener,                                                       
                                                               DirectoryWatcher.DirectoryListener {
        
        /**
         * Guarded by this listener's monitor; set after watcher creation and cleared by
         * watchCancelled.
         */
        private DirectoryWatcher watcher;

        private DirectoryFileSystemListener() {
            super();
        }
            
        private synchronized void setDirectoryWatcher(DirectoryWatcher watcher) {
            this.watcher = watcher;
        }
        
        private synchronized void removeDirectoryWatcher() {
            if (watcher != null) {
                // Destroys the watcher only while it is still set; after watchCancelled the field
                // is null and nothing happens.
                DirectoryWatcher.destroyDirectoryWatcher(watcher);
            }
        }
        
        public void notifyEvent(URLFileSystemEvent event) {

            // Event types 1, 3, 10 and 11 invalidate the parent directory non-recursively with the
            // URL as old-URL hint; type 2 invalidates only the file; types 4 and 12 invalidate
            // both parents with the same old/new pair. Other types are ignored.
            switch (event.getEventType()) {
            case 1:
            case 3:
            case 10:
            case 11:
                {
                    URL url = event.getURL();
                    if (accept(url)) {
                        URL parent = URLFileSystem.getParent(url);
                        invalidateDirectoryImpl(parent, false, url, null);
                    } 
                }
                break;
            case 2:
                {
                    URL url = event.getURL();
                    if (accept(url)) {
                        invalidateFileImpl(url, false);
                    }
                }
                break;
            case 4:
            case 12: 
                {
                    URL oldUrl = event.getOldURL();
                    URL newUrl = event.getURL();
                    // Old and new parents are invalidated separately, as either may lie outside
                    // the file set; when both are inside, both get the same rename pair.
                    if (accept(oldUrl)) {
                        URL parent =
                            URLFileSystem.getParent(oldUrl);
                        invalidateDirectoryImpl(parent, false, oldUrl,
                                                newUrl);
                    }

                    if (accept(newUrl)) {
                        URL parent =
                            URLFileSystem.getParent(newUrl);
                        invalidateDirectoryImpl(parent, false, oldUrl,
                                                newUrl);
                    }
                }
                break;
            }
        }

        public void directoryUpdate(DirectoryWatcher.DirectoryEvent event) {

            // Watcher types 1 and 2 invalidate the parent directory, type 3 the file itself, and
            // type 4 both parents of a rename; names arrive relative to the root.
            switch (event.getEventType()) {
            case 1:
            case 2:
                {
                    URL url = getFileUrl(event.getFileName());
                    if (accept(url)) {
                        URL parent = URLFileSystem.getParent(url);
                        invalidateDirectoryImpl(parent, false, url, null);
                    } 
                }
                break;
                
            case 3:
                {
                    URL url = getFileUrl(event.getFileName());
                    // Directory paths are excluded because invalidateFileImpl asserts that it only
                    // receives files.
                    if (!URLFileSystem.isDirectoryPath(url) && accept(url)) {
                        invalidateFileImpl(url, false);
                    }
                    
                }
                break;
                
            case 4:
                {
                    URL oldUrl = getFileUrl(event.getOldFileName());
                    URL newUrl = getFileUrl(event.getFileName());
                    if (accept(oldUrl)) {
                        URL parent =
                            URLFileSystem.getParent(oldUrl);
                        invalidateDirectoryImpl(parent, false, oldUrl,
                                                newUrl);
                    }

                    if (accept(newUrl)) {
                        URL parent =
                            URLFileSystem.getParent(newUrl);
                        invalidateDirectoryImpl(parent, false, oldUrl,
                                                newUrl);
                    }
                }
                break;
            }
        }
        
        public synchronized void watchCancelled(DirectoryWatcher.DirectoryEvent event) {           
             // Clearing the field keeps removeDirectoryWatcher from destroying a watcher that has
             // already been cancelled.
             this.watcher = null;
        }
        
        private boolean accept(URL url) {
            // Rejects null URLs, URLs outside the file set and paths refused by the global filter.
            return (url != null) &&
                fileSet.contains(url) &&
                FileSetFilters.getGlobalFilter()
                              .acceptFile(url.getPath());                        
    
        }
        
        private URL getFileUrl(String relativePath) {
            // Backslashes become slashes before resolving against the root, so "src\A.java"
            // resolves like "src/A.java".
            return URLFactory.newURL(fileSet.getRoot(),                                     
                                     relativePath.replace('\\', '/'));
        }
    }

    /**
     * Declared a RefreshOperation so refresh(Session, Operation) does not drain the queue a second
     * time before this operation drains it itself.
     */
    private final class ProcessInvalidationOperation implements RefreshOperation {

        @Override
        public Void run(Session session) throws Exception {           
            
            processInvalidationQueue(session);
            
            return null;
        }
    }


    private final class RefreshTask implements Runnable {
        @Override
        public void run() {
            try {
                // Runs queue processing as a RefreshOperation; interruptions come from
                // cancellation, and after an IOException the failing record is gone while the rest
                // are back in the queue.
                DirectoryFileTable.this.run(new ProcessInvalidationOperation(), true, false);
            } catch (InterruptedException e) {
                // ignore (tasks can be cancelled)
            } catch (IOException e) {
                // ignore; the remaining invalidations are
                // processed by the next scheduled refresh task.
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unexpected exception in file table " + DirectoryFileTable.this, e);
            }
        }

    }
}
