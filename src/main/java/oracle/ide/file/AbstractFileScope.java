/*
 * Keeps one file table per file set of the subclass's path, but only while at least one listener
 * is registered. The first listener calls activate() and wires every table to one internal
 * listener that forwards table changes to all registered listeners. Removing the last listener
 * undoes this through deactivate(). Subclasses report path changes through notifyPathChanged,
 * which rewires tables under the lock and queues added and removed events on a shared executor.
 * Query methods work on a snapshot from getFileTables, which looks tables up from getPath() when
 * no listener is attached.
 */
package oracle.ide.file;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import oracle.ide.performance.PerformanceLogger;
import oracle.ide.persistence.Storage;
import oracle.javatools.util.NullArgumentException;

import org.openide.util.RequestProcessor;

/**
 * Basic implementation of a {@linkplain FileScope scope}, making it easy to
 * develop scopes that provide sensible lifecycle hooks.
 */
public abstract class AbstractFileScope implements FileScope {
    /**
     * Shared by every scope instance; with a throughput of 1, event-delivery tasks from all scopes
     * run one at a time.
     */
    private static final ExecutorService SCHEDULER = createTaskScheduler();
    
    private static final Logger LOGGER =
        Logger.getLogger("oracle.ide.file");
    
    /**
     * The monitor of this list also guards fileTableListener and fileTables. Both are non-null
     * from the first successful add until the remove that empties the list. Duplicates are
     * allowed: a listener added twice is called twice per change and needs two removals.
     */
    @GuardedBy("itself")
    private final List<FileChangeListener> listeners = new ArrayList<FileChangeListener>(3);
    /**
     * The same instance must be passed to removeFileChangeListener on each table, so it is kept
     * rather than recreated.
     */
    @GuardedBy("listeners")
    private FileChangeListener fileTableListener;
    /**
     * The record of which file sets are currently wired; notifyPathChanged rebuilds the old path
     * from it.
     */
    @GuardedBy("listeners")
    private Set<FileSetTable> fileTables;
    
    /**
     * The third argument lets RequestProcessor interrupt a running task when it is cancelled.
     */
    private static ExecutorService createTaskScheduler() {
        return new RequestProcessor("File Scope Event Delivery", 1, true);
    }
    
    /**
     * Both are called while holding the listeners lock: activate on the first add, deactivate on
     * the removal that empties the list.
     */
    protected abstract void activate();
    protected abstract void deactivate();
    /**
     * getStorage and getPath are asked again on every table lookup, so their answers may change
     * between calls.
     */
    protected abstract Storage getStorage();
    protected abstract Path getPath();
    
    protected Logger getLogger() { return LOGGER; }
    
    /**
     * Compares the path the current tables were built from with the path reported now. Tables for
     * file sets that were added get the internal listener, and tables for file sets that were
     * dropped lose it. Added and removed events are then delivered asynchronously. Once the last
     * listener is gone, fileTables is null and there is nothing to compare, so nothing is done.
     */
    protected final void notifyPathChanged() {
        final Storage storage = getStorage();
        final Path oldPath;
        final Path newPath = getPath();
        final Set<FileTable> added = new HashSet<FileTable>();
        final Set<FileTable> removed = new HashSet<FileTable>();
        final FileChangeListener localListener;
        
        // getStorage and getPath were called before taking the lock, so subclass code does not run
        // under it.
        synchronized(listeners) { 
            if (fileTables == null) return;
            oldPath = getPathFromTables();
            // A local copy lets the removed tables be detached after the lock is released, even if
            // the last listener is removed meanwhile and the field becomes null.
            localListener = fileTableListener; 
            
            // Example: old path {A, B} and new path {B, C}. C's table is wired and lands in added,
            // A's table lands in removed, and B is untouched.
            for (FileSet fileSet : newPath) {
                if (!oldPath.contains(fileSet)) {
                    final FileSetTable table = FileSetTable.getInstance(storage, fileSet);
                    table.addFileChangeListener(fileTableListener);
                    fileTables.add(table);
                    added.add(table);
                }
            }
   
            for (FileSet fileSet : oldPath) {
                if (!newPath.contains(fileSet)) {
                    final FileSetTable table = FileSetTable.getInstance(storage, fileSet);
                    // The removal takes effect only if the looked-up table equals the one stored
                    // when it was added.
                    fileTables.remove(table);
                    removed.add(table);
                }
            }
        }    
        
        // Removed tables are unlistened outside the lock, and only if a
        // listener was attached.
        if (!removed.isEmpty() && localListener != null) {
            for (FileTable table : removed) {
               table.removeFileChangeListener(localListener);
            }
        }
        
        // Events go out on the scheduler thread, not the caller's, and only when the set of tables
        // actually changed.
        if (!added.isEmpty() || !removed.isEmpty()) {
            runLater(new Runnable() {
                public void run() {
                    try {
                        deliverAddedAndRemovedEvents(added, removed);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that checkInterrupt cleared before throwing.
                        Thread.currentThread().interrupt();
                    }
                }
            });
        }
    }
    
    public void addFileChangeListener(FileChangeListener listener) {
        if (listener == null) throw new NullArgumentException("null listener");
        
        synchronized(listeners) {
            // Only the first listener triggers activation and table wiring; later listeners only
            // join the list.
            if (listeners.isEmpty()) {
                activate();
                
                fileTableListener = new FileChangeListener() {
                    @Override
                    public void filesChanged(FileScope scope, FileChanges changes) {
                        // The scope argument is ignored; invokeListener passes this scope to each
                        // registered listener.
                        invokeListeners(changes);
                    }
                };
                
                fileTables = new HashSet<FileSetTable>();
                final Storage storage = getStorage();
                
                for (FileSet fileSet : getPath()) {
                    final FileSetTable table = FileSetTable.getInstance(storage, fileSet);
                    table.addFileChangeListener(fileTableListener);
                    fileTables.add(table);
                }
            }
            
            listeners.add(listener);
        }
    }
    
    public void removeFileChangeListener(FileChangeListener listener) {
        if (listener == null) throw new NullArgumentException("null listener");
        
        synchronized(listeners) {
            // A listener that was never added makes remove return false, and nothing else happens.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                deactivate();
                        
                for (FileTable table : fileTables) {
                    table.removeFileChangeListener(fileTableListener);
                }
                
                fileTableListener = null;
                fileTables = null;
            }
        }
    }
    
    /* 
     * within a synchronized block we just copy the fileTables collection;
     * looking up file tables for the path is done outside the
     * synchronized block
     */
    public Collection<FileTable> getFileTables() {
        // Each call returns a new list, so callers can iterate without the lock. When no listener
        // is attached, the tables are looked up but not wired to any listener.
        final Collection<FileTable> localFileTables;
        
        synchronized(listeners) {
            if (fileTables != null) {
                localFileTables = new ArrayList<FileTable>(fileTables);
            } else {
                localFileTables = null;
            }
        }
        
        final Collection<FileTable> copy = new ArrayList<FileTable>();
        
        if (localFileTables == null) {
            final Storage storage = getStorage();
            
            for (FileSet fileSet : getPath()) {
               copy.add(FileSetTable.getInstance(storage, fileSet));
            }
        } else {
            copy.addAll(localFileTables);
        }
        
        return copy;
    }
    
    public FileTable getFileTable(URL url) {
        // Returns the first match in iteration order, which is hash-set order while active and
        // path order otherwise; null if no table matches.
        for (FileTable table : getFileTables()) {
            if (table.contains(url)) return table;
        }
        
        return null;
    }
    
    public boolean contains(URL url) {
        for (FileTable table : getFileTables()) {
            if (table.contains(url)) return true;
        }
        
        return false;
    }
    
    public URL locate(String relativePath) throws InterruptedException, IOException {
        // Returns the first table's non-null answer and checks for interruption before each table.
        for (FileTable table : getFileTables()) {
            checkInterrupt();
            URL url = table.locate(relativePath);
            
            if (url != null) {
                return url;
            }
        }
        
        return null;
    }
    
    public Collection<URL> getFiles() throws IOException, InterruptedException {
        // Results from all tables are concatenated without removing duplicates, so overlapping
        // file sets can repeat a URL.
        final ArrayList<URL> urls = new ArrayList<URL>(100);
        
        for (FileTable table : getFileTables()) {
            urls.addAll(table.getFiles());
        }
        
        return Collections.unmodifiableCollection(urls);
    }
    
    public Collection<URL> getDirectories() throws IOException, InterruptedException {
        final ArrayList<URL> urls = new ArrayList<URL>(100);
        
        for (FileTable table : getFileTables()) {
            urls.addAll(table.getDirectories());
        }
        
        return Collections.unmodifiableCollection(urls);
    }
    
    public void refresh() throws InterruptedException, IOException {
        // Passes a null listener to each table's refresh.
        refresh(null);
    }
    
    public void refresh(FileChangeListener listener) throws InterruptedException, IOException {
        for (FileTable table : getFileTables()) {
            checkInterrupt();
            table.refresh(listener);
        }
    }
    
    public void update() throws InterruptedException, IOException {
        // Unlike refresh, this does not check for interruption between tables.
        for (FileTable table : getFileTables()) {
            table.update();
        }
    }
    
    private void invokeListeners(FileChanges changes) {
        final List<FileChangeListener> copy;
        
        synchronized(listeners) {
            // Works on a snapshot so that listeners can add or remove themselves during delivery,
            // and no foreign code runs while the lock is held.
            copy = new ArrayList<FileChangeListener>(listeners);
        }
        
        for (FileChangeListener listener : copy) {
            invokeListener(listener, changes);
        }
    }
    
    private void invokeListener(FileChangeListener listener, FileChanges changes) {
        String listenerClass = listener.getClass().getName();
        long start = System.nanoTime();
        
        // Every Throwable is caught and logged, so one failing listener does not stop delivery to
        // the rest.
        try {
            listener.filesChanged(this, changes);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Exception in listener " + listenerClass, t);
        } finally {
            // Runs in finally, so elapsed nanoseconds are logged even when the listener fails.
            PerformanceLogger.get().log(
                "ProjectContentScope.invokeListener", 
                listenerClass, 
                System.nanoTime() - start);
        }
    }
    
    /**
     * Removed tables are reported first, then added ones. Each table replays its changes since
     * REMOVED_VERSION or FIRST_VERSION to fileTableListener, which forwards them to the listeners.
     * A failure with one table is logged and the loop moves on; interruption stops the rest.
     */
    private void deliverAddedAndRemovedEvents(Collection<FileTable> added, Collection<FileTable> removed) throws InterruptedException {
        for (FileTable table : removed) {
            checkInterrupt();

            try {
                table.getChangesSince(FileTable.REMOVED_VERSION, -1L, fileTableListener);
            } catch (InterruptedException e) {
                throw e;
            } catch (FileChangesExpiredException e) {
                getLogger().log(Level.SEVERE, "Should never receive FileChangesExpiredExcpetion for REMOVED_VERSION", e);
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Unable to deliver removed events for " + table, e);
            }
        }
        
        for (FileTable table : added) {
            checkInterrupt();
            
            try {
                table.getChangesSince(FileTable.FIRST_VERSION, -1L, fileTableListener);
            } catch (InterruptedException e) {
                throw e;
            } catch (FileChangesExpiredException e) {
                getLogger().log(Level.SEVERE, "Should never receive FileChangesExpiredExcpetion for FIRST_VERSION", e);
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Unable to deliver added events for " + table, e);
            }
        }
    }
    
    private Path getPathFromTables() {
        // Caller must hold the listeners lock and fileTables must be non-null; the order of file
        // sets follows hash-set iteration.
        final Path path = Path.getInstance(fileTables.size());

        for (FileSetTable table : fileTables) {
            path.add(table.getFileSet());
        }
        
        return path;
    }
    
    private static void runLater(Runnable r) {
        SCHEDULER.execute(r);
    }
    
    private static void checkInterrupt() throws InterruptedException {
        // Thread.interrupted clears the flag before the exception is thrown.
        if (Thread.interrupted()) throw new InterruptedException();
    }
}
