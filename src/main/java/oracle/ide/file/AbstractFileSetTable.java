/*
 * Keeps a persistent table of the files and directories in a file set, stored in two storage
 * namespaces (names, and per-file data plus header and info records), and answers queries about
 * paths, ids, URLs, lengths, timestamps and changes. Every query goes through a run overload. The
 * NameOperation form answers straight from the in-memory name store under the instance lock when
 * it is loaded and no validation is pending. Otherwise a Session is opened: it reads the header
 * and info records, loads both stores, lets the subclass refresh, runs the operation and saves if
 * anything changed. An InvalidFileTableException inside a session triggers recover, which wipes
 * both namespaces and retries once. Changes gathered in the session delta are logged and handed to
 * registered listeners on a shared scheduler after the lock is released.
 */
package oracle.ide.file;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import net.jcip.annotations.GuardedBy;

import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.persistence.NameSpace;
import oracle.ide.persistence.Storage;
import oracle.javatools.annotations.Nullable;
import oracle.javatools.assembly.AssemblyException;
import oracle.javatools.assembly.AssemblyFactory;
import oracle.javatools.assembly.ObjectFactory;
import oracle.javatools.util.Executors;
import oracle.javatools.util.NullArgumentException;
import oracle.javatools.util.Pair;

import org.openide.util.RequestProcessor;

abstract class AbstractFileSetTable extends FileSetTable {
  /**
   * Written into every header record; Session.open rejects a data namespace whose header has
   * another format, which sends the table through recover and a full rebuild.
   */
  private static final int FORMAT = 5;
  /**
   * Record keys inside the data namespace; the header holds format and version, the info holds the
   * Info fields.
   */
  private static final String HEADER_KEY = "header";
  private static final String INFO_KEY = "info";
  
  /**
   * Stateless converters between Header/Info objects and the byte records kept under HEADER_KEY
   * and INFO_KEY.
   */
  private static final AssemblyFactory HEADER_FACTORY =
    new HeaderAssemblyFactory();
  private static final AssemblyFactory INFO_FACTORY =
    new InfoAssemblyFactory();

  /**
   * One value per load of this class, stamped into new Info records and compared in
   * isFullRefreshRequired so refresh-on-startup fires once per IDE process.
   */
  protected static final long IDE_SESSION_KEY = getIdeSessionKey();
  
  protected static final int DELAY = 2;
  protected static final TimeUnit DELAY_UNIT = TimeUnit.SECONDS;
  /**
   * Throughput of one means at most one task runs at a time, so listener notifications queued by
   * invokeListenersLater run one after another.
   */
  protected static final ScheduledExecutorService SCHEDULER =
    new RequestProcessor("File Table Refresh", 1, true);

  /**
   * When set, locate always consults the file table instead of checking the
   * file system directly while the table has not been built yet.
   */
  private static final boolean FORCE_CACHED_LOCATE =
    Boolean.getBoolean("ide.file.table.locate.force.cached");

  /**
   * Volatile because invokeListenersLater reads it from any thread without holding the instance
   * lock.
   */
  protected volatile static boolean shutdown = false;

  private static long getIdeSessionKey() {
    return System.nanoTime();
  }
  
  /**
   * Sets the flag first so no new notifications are queued, then runs each task handed back by the
   * shutdown on the calling thread so pending notifications still reach their listeners, then
   * waits up to five seconds for a task already running. An interrupt just ends the wait.
   */
  static void shutdown() {
    try {
      shutdown = true;
      for (Runnable r : Executors.shutdownNow(SCHEDULER)) {
        r.run();
      }
      SCHEDULER.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // ignore
    }
  }

  // lock instance access by multiple threads
  protected final ReentrantLock lock = new ReentrantLock();  
  /**
   * Cached between sessions; null means not loaded. delete and recover clear it, and Session.open
   * clears it when the store changed on disk, so the next access reloads it.
   */
  @GuardedBy("lock")
  protected NameStore nameStore;
    
  
  protected AbstractFileSetTable(Storage storage, FileSet fileSet) {
    super(storage, fileSet);
  }


  //*************************************************************************
  // Contractual methods
  //*************************************************************************
  
  public void update() throws InterruptedException, IOException {
    // The empty operation is run only for its side effect: if the name store is not loaded, run
    // falls back to a full session, which builds or refreshes the table.
    try {
      // creates the static table if it does not already exist
      run(new NameOperation<Void>() {
        public Void run() {
          return null;
        }
      });
    } catch (InterruptedException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      // ignore other exceptions for this fire and forget operation
    }
  }

  /**
   * Entries whose change type is REMOVED stay in the name store, so they are filtered out here;
   * the array index doubles as the file id passed to getFileChangeType.
   */
  public Collection<String> getFilePaths() 
                   throws IOException, InterruptedException {
    try {
      return run(new NameOperation<Collection<String>>() {
        public Collection<String> run() throws Exception {
          String[] paths = nameStore.getFilePaths();
          Collection<String> files = new ArrayList<String>(paths.length);
          for (int i = 0; i < paths.length; i++) {
            if (nameStore.getFileChangeType(i) != FileChange.Type.REMOVED) {
              files.add(paths[i]);
            }
          }
          
          return files;
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  /**
   * An InvalidFileTableException from the lookup is turned into null inside the operation, so it
   * never reaches run and never triggers recover; the next two getters do the same.
   */
  public String getRelativePath(final int id) 
                   throws InterruptedException, IOException {
    try {
      return run(new NameOperation<String>() {
        public String run() throws Exception {
          try {
            return nameStore.getFilePath(id);
          } catch (InvalidFileTableException e) {
            return null;
          }
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  public String getParentPath(final int id) 
                   throws InterruptedException, IOException {
    try {
      return run(new NameOperation<String>() {
        public String run() throws Exception {
          try {
            return nameStore.getParentPath(id);
          } catch (InvalidFileTableException e) {
            return null;
          }
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  public String getFileName(final int id) 
                   throws InterruptedException, IOException {
    try {
      return run(new NameOperation<String>() {
        public String run() throws Exception {
          try {
            return nameStore.getFileName(id);
          } catch (InvalidFileTableException e) {
            return null;
          }
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  /**
   * Same filter as getFilePaths, but each relative path is mapped through the subclass getURL; the
   * capacity of 500 only sizes the list.
   */
  public Collection<URL> getFiles() throws IOException, InterruptedException {
    try {
      return run(new NameOperation<Collection<URL>>() {
        public Collection<URL> run() throws Exception {
          Collection<URL> files = new ArrayList<URL>(500);
          final String[] paths = nameStore.getFilePaths();
          for (int i = 0; i < paths.length; i++) {
            if (nameStore.getFileChangeType(i) != FileChange.Type.REMOVED) {
              files.add(getURL(paths[i]));
            }
          }
          
          return files;
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Directory ids are one higher than their index in getDirectoryPaths: paths[0] is checked as
   * directory id 1, paths[4] as id 5.
   */
  public Collection<String> getDirectoryPaths() 
                   throws IOException, InterruptedException {
    try {
      return run(new NameOperation<Collection<String>>() {
        public Collection<String> run() throws Exception {
          String[] paths = nameStore.getDirectoryPaths();
          Collection<String> directories = new ArrayList<String>(paths.length);
          for (int i = 0; i < paths.length; i++) {
            if (!nameStore.isDirectoryRemoved(i + 1)) {
              directories.add(paths[i]);
            }
          }
          
          return directories;
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Same offset-by-one check as getDirectoryPaths, with each path mapped to a URL.
   */
  public Collection<URL> getDirectories() 
                   throws IOException, InterruptedException {
    try {
      return run(new NameOperation<Collection<URL>>() {
        public Collection<URL> run() throws Exception {
          Collection<URL> directories = new ArrayList<URL>(500);
          final String[] paths = nameStore.getDirectoryPaths();
          for (int i = 0; i < paths.length; i++) {
            if (!nameStore.isDirectoryRemoved(i + 1)) {
              directories.add(getURL(paths[i]));
            }
          }
          
          return directories;
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * getDirectoryId returns -1 for an unknown directory, which gives an immutable empty set rather
   * than an error.
   */
  public Collection<String> getSubdirectories(final String relativePath) 
                   throws IOException, InterruptedException {
    try {
      return run(new NameOperation<Collection<String>>() {
        public Collection<String> run() throws Exception {
          final int id = nameStore.getDirectoryId(relativePath);
          if (id == -1) {
            return Collections.emptySet();
          }
          
          return nameStore.getSubdirectories(id);
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  /**
   * The session is passed as null because this converter only needs the file name.
   */
  public Collection<String> getFiles(final String relativePath) 
                   throws IOException, InterruptedException {
    try {
      return run(new NameOperation<Collection<String>>() {
        public Collection<String> run() throws Exception {
          return getFilesImpl(null, relativePath, new FileConverter<String>() {
              public String convert(Session session, int id,
                                    String parentPath, String fileName) 
                     throws InvalidFileTableException {
                return fileName;
              } 
          });
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  /**
   * Each URL is built from the parent path and name joined as one relative path.
   */
  public Collection<URL> getFileUrls(final String relativePath) 
                   throws IOException, InterruptedException {
    try {
      return run(new NameOperation<Collection<URL>>() {
        public Collection<URL> run() throws Exception {
          return getFilesImpl(null, relativePath, new FileConverter<URL>() {
              public URL convert(Session session, int id,
                                 String parentPath, String fileName) 
                     throws InvalidFileTableException {
                return getURL(parentPath + fileName);
              }            
          });
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  /**
   * Uses the full Operation form instead of NameOperation because timestamps live in the data
   * store, so this call always opens a session and refreshes first.
   */
  public Collection<Pair<URL, Long>> 
    getFileUrlsAndTimestamps(final String relativePath) 
                   throws IOException, InterruptedException {
    try {
      return run(new Operation<Collection<Pair<URL, Long>>>() {
        public Collection<Pair<URL, Long>> run(final Session session) 
                       throws Exception {
          return getFilesImpl(session, relativePath,
                              new FileConverter<Pair<URL, Long>>() {
              public Pair<URL, Long> convert(Session session, int id,
                                      String parentPath, String fileName) 
                     throws InvalidFileTableException {
                return new Pair<URL, Long>(getURL(parentPath + fileName),
                                           session.dataStore.getLastModified(id));
              }            
          });
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  /**
   * Maps one visited file to a result element; an InvalidFileTableException it throws is carried
   * out of the visit by getFilesImpl.
   */
  private interface FileConverter<V> {
    V convert(Session session, int id, String parentPath, String fileName) 
      throws InvalidFileTableException;
  }
  
  /**
   * The visitor callback cannot throw checked exceptions, so a converter failure is stored, the
   * visit is stopped, and throwIfInvalid rethrows it after visitFiles returns. The failure then
   * reaches run, which can recover. An unknown directory (-1) yields an empty set.
   */
  private <T> Collection<T> getFilesImpl(Session session, String relativePath,
                                         final FileConverter<T> converter)
                                         throws InvalidFileTableException {
    final int id = nameStore.getDirectoryId(relativePath);
    if (id == -1) {
      return Collections.emptySet();
    }
    
    final Collection<T> result = new ArrayList<T>(50);
    class GetFilesVisitor implements FileTableVisitor {
      private InvalidFileTableException e;
      
      public void throwIfInvalid() throws InvalidFileTableException {
        if (e != null) {
          throw e;
        }
      }
      
      public Result visitFile(int id, String parentPath, String fileName,
                              FileChange.Type type) {
        try {
          if (type != FileChange.Type.REMOVED) {
            result.add(converter.convert(session, id, parentPath, fileName));
          }
          
          return Result.CONTINUE;
        } catch (InvalidFileTableException e) {
          this.e = e;
          return Result.STOP;
        }
      }
        
    };

    final GetFilesVisitor visitor = new GetFilesVisitor();
    nameStore.visitFiles(id, visitor);
    visitor.throwIfInvalid();
    
    return result;
  }

  /**
   * The visitor sees every entry in the name store, including those typed REMOVED, because no
   * filtering happens here.
   */
  public void visitFiles(final FileTableVisitor visitor) 
                   throws IOException, InterruptedException {
    try {
      run(new NameOperation<Void>() {
        public Void run() throws Exception {
          nameStore.visitFiles(visitor);
          return null;
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  public void getChangesSince(final int version, final long cookie,
                              final FileChangeListener listener) 
                              throws IOException, FileChangesExpiredException,
                                     InterruptedException {
    // Of the negative versions, only REMOVED_VERSION is accepted; the listener must be non-null
    // because changes are delivered to it directly.
    if (version < 0 && version != REMOVED_VERSION) {
      throw new IllegalArgumentException("invalid file table version " + 
                                         version);
    }
    
    if (listener == null) {
      throw new NullArgumentException("null listener");
    }
    
    getChangesSinceImpl(version, cookie, listener);
  }
  
  /**
   * The listener is invoked synchronously while the instance lock is held, unlike the deferred
   * delivery to registered listeners.
   */
  private void getChangesSinceImpl(final int version, final long cookie,
                                   final FileChangeListener listener) 
                                   throws IOException, 
                                          FileChangesExpiredException,
                                          InterruptedException {
    try {
      run(new Operation<Void>() {
        public Void run(Session session) throws Exception {
          // check the cookie but assume a version of 0 is valid regardless of
          // the cookie
          if (version != FIRST_VERSION && 
              cookie != -1L &&
              cookie != session.info.cookie) {
            throw new FileChangesExpiredException("Cookie mismatch: expected=" + 
                                                  cookie + ", actual=" + 
                                                  session.info.cookie);
          }
          // lastInvalidVersion is set by recover, so versions handed out before a rebuild are
          // refused instead of getting a delta built from the new table.
          if (version != FIRST_VERSION && 
              version != REMOVED_VERSION &&
              version <= session.info.lastInvalidVersion) {
            throw new FileChangesExpiredException(version, 
                                                  session.info.lastInvalidVersion);
          }
          
          // Changes found by this session's refresh will be saved under version + 1, so that
          // number counts as current. Example: header version 7 with pending changes gives 8; a
          // request for 9 is refused, a request for 8 gets nothing, and a request for 5 gets every
          // entry whose stored version exceeds 5.
          final int currentVersion = session.hasChanges ? 
                                       session.version + 1 : 
                                       session.version;
          if (version > currentVersion) {
            throw new FileChangesExpiredException("Version " + version + 
                                                  " is greater than file table version " + 
                                                  currentVersion + " for " + 
                                                  AbstractFileSetTable.this);
          }
          
          if (version != currentVersion) {
            final FileChanges delta = new FileChanges(currentVersion, session.info.cookie);
            // Scans every id in the name store and compares its data-store version; checkInterrupt
            // lets a long scan be cancelled.
            for (int i = 0; i < nameStore.getSize(); i++) {
              checkInterrupt();
              if (session.dataStore.getVersion(i) > version) {
                final FileChange change = getFileChange(session, i);
                if (version == FIRST_VERSION) {
                  // version 0 requests everything, therefore every file that
                  // is present is an ADD regardless of its local type
                  if (change.getChangeType() != FileChange.Type.REMOVED) {
                    delta.addImpl(new FileChangeImpl(change, FileChange.Type.ADDED));
                  }
                } else if (version == REMOVED_VERSION) {
                  // version -1 reports everything as REMOVEs
                  if (change.getChangeType() != FileChange.Type.REMOVED) {
                    delta.addImpl(new FileChangeImpl(change, FileChange.Type.REMOVED));
                  } else {
                    delta.addImpl(change);
                  }
                } else {
                  delta.addImpl(change);
                }
              }
            }
            
            // An empty delta is not delivered, so the listener is only called when something
            // changed.
            if (delta.size() > 0) {
              invokeListener(listener, delta);
            }
          }
          
          return null;
        }
      });
    } catch (FileChangesExpiredException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Holds the lock and opens storage around removing both namespaces; clearing nameStore forces
   * the next query through a session, which finds no header and rebuilds from version 0.
   */
  public void delete() {
    lock.lock();
    try {
      storage.open();
      try {
        final String baseKey = getBaseNameSpaceKey();
        final String nameKey = getNameNameSpaceKey(baseKey);
        final String dataKey = getDataNameSpaceKey(baseKey);

        storage.deleteNameSpace(nameKey);
        storage.deleteNameSpace(dataKey);
        nameStore = null;
      } finally {
        storage.close();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Until the name store is built, the file system is checked directly, filtered by the table's
   * filter (the file set's and the global one), to avoid building the whole table for a single
   * lookup. tryLock keeps this path non-blocking; if the lock is busy the table is treated as not
   * built.
   */
  public URL locate(final String relativePath) throws IOException, InterruptedException {
    if (relativePath == null) {
      throw new NullArgumentException("null relative path");
    }

    // The system property turns off the direct file-system shortcut, so lookups always use the
    // table.
    if (!FORCE_CACHED_LOCATE) {
      boolean nameStoreBuilt = false;
        
      // first, try to check with as little work as possible
      if (lock.tryLock()) {
        try {
          nameStoreBuilt = nameStore != null;
        } finally {
          lock.unlock();
        }
      }

      // With no built table, a path is found only if the filter accepts it and the file exists on
      // disk; nothing is added to the table.
      if (!nameStoreBuilt) {
        if (getFilter().acceptFile(relativePath)) {
          final URL url = getURL(relativePath);
          if (URLFileSystem.exists(url)) {
            return url;
          }
        }
        
        return null;
      }
    }
    
    try {    
      return run(new NameOperation<URL>() {
        public URL run() throws Exception {
          // Once built, a path is found only if it has an id and is not marked REMOVED.
          final int id = nameStore.getFileId(relativePath);
          if (id != -1 && nameStore.getFileChangeType(id) != FileChange.Type.REMOVED) {
            return getURL(relativePath);
          }
          
          return null;
        }
      });
    } catch (InterruptedException e) {
      throw e;
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * A URL with no relative path in this set maps to INVALID_FILE_ID; otherwise the name store id
   * is returned, which may be -1 for an unknown path.
   */
  public int getId(final URL url) throws IOException, InterruptedException {
    if (url == null) {
      throw new NullArgumentException("null url");
    }

    try {
      return run(new NameOperation<Integer>() {
        public Integer run() throws Exception {
          final String relativePath = getRelativePath(url);
          return relativePath == null ? 
                   INVALID_FILE_ID : 
                   nameStore.getFileId(relativePath);
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  /**
   * Delegates to the subclass getFileURL; an invalid id gives null instead of starting recovery.
   */
  public URL getURL(final int id) throws IOException, InterruptedException {
    try {
      return run(new NameOperation<URL>() {
        public URL run() throws Exception {
          try {
            return getFileURL(id);
          } catch (InvalidFileTableException e) {
            return null;
          }
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Lengths live in the data store, so this needs a full session; -1 is returned when the id is
   * invalid.
   */
  public long getLength(final int id) throws IOException, InterruptedException {
    try {
      return run(new Operation<Long>() {
        public Long run(Session session) throws Exception {
          try {
            return session.dataStore.getLength(id);
          } catch (InvalidFileTableException e) {
            return -1L;
          }
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  /**
   * Same pattern as getLength, reading the stored timestamp instead, with -1 for an invalid id.
   */
  public long getLastModified(final int id) 
                   throws IOException, InterruptedException {
    try {
      return run(new Operation<Long>() {
        public Long run(Session session) throws Exception {
          try {
            return session.dataStore.getLastModified(id);
          } catch (InvalidFileTableException e) {
            return -1L;
          }
        }
      });
    } catch (IOException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  /**
   * FullRefreshOperation makes isFullRefreshRequired return true. A given listener receives the
   * delta synchronously from the operation; registered listeners still get it later through
   * invokeListenersLater.
   */
  public void refresh(@Nullable final FileChangeListener listener) 
                throws InterruptedException, IOException {
    try {
      // force a full refresh; the changes are only computed when a listener
      // is given
      final boolean runOnlyIfBuilt = false;
      final boolean isDeltaRequired = listener != null;
      run(new FullRefreshOperation(listener), runOnlyIfBuilt, 
          isDeltaRequired);
    } catch (InterruptedException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      // log stack trace and ignore other exceptions
      LOGGER.log(Level.SEVERE,
                 "Unexpected exception in file table " + this, 
                 e);
    }
  }
  
  /**
   * With runOnlyIfBuilt set, runImpl returns early when the table is not built and no listeners
   * are registered, so this never triggers a first build on its own.
   */
  public void adjustTimestamps() throws InterruptedException, IOException {
    try {
      // only run if the table is already built
      final boolean runOnlyIfBuilt = true;
      run(new Operation<Void>() {
        public Void run(Session session) throws Exception {
          // update the stored timestamps of all files whose timestamp on disk
          // differs
          final String[] paths = nameStore.getFilePaths();
          for (int i = 0; i < paths.length; i++) {
            if (nameStore.getFileChangeType(i) != FileChange.Type.REMOVED) {
              final URL url = getURL(paths[i]);
              final long lastModified = URLFileSystem.lastModified(url);
              // A differing timestamp is stored with the current session version and the unchanged
              // length; setting hasChanges makes runImpl save, which raises the header version.
              final long storedValue = session.dataStore.getLastModified(i);
              if (lastModified != storedValue) {
                final long length = session.dataStore.getLength(i);
                session.dataStore.setLastModified(i, session.version, lastModified, 
                                                  length, false);
                session.hasChanges = true;
              }
            }
          }
          
          return null;
        }
      }, runOnlyIfBuilt, false);
    } catch (InterruptedException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      // log stack trace and ignore other exceptions
      LOGGER.log(Level.SEVERE,
                 "Unexpected exception in file table " + this, 
                 e);
    }
  }
  
  /**
   * Namespace keys are the base key plus a suffix: base "abc" gives "abcname" here and "abcdata"
   * below.
   */
  protected String getNameNameSpaceKey(String baseKey) {
    return baseKey + "name";
  }

  protected String getDataNameSpaceKey(String baseKey) {
    return baseKey + "data";
  }
  
  /**
   * Maps a file id to its URL; used for URLs in change records and by getURL(int).
   */
  protected abstract URL getFileURL(int id) throws InvalidFileTableException;

  
  /*
   * Returns the URL for the specified relative path.
   */
  protected abstract URL getURL(String relativePath) throws InvalidFileTableException;
  
  /**
   * Looks up a child directory by parent id and name and adds it when missing (-1). Calling it
   * again with the same pair returns the same id. Adding marks the session changed so the new
   * entry gets saved.
   */
  protected int getOrCreateDirectoryId(final Session session, int parentId, 
                                       String name) 
                                       throws InvalidFileTableException {
    int dirId = nameStore.getDirectoryId(parentId, name);
    if (dirId == -1) {
      dirId = nameStore.addDirectory(parentId, name);
      session.hasChanges = true;
    }
    
    return dirId;
  }

  /**
   * Builds a change record from the current URL, the stored timestamp and the stored change type
   * of one id.
   */
  private FileChange getFileChange(final Session session, int id) 
                                   throws InvalidFileTableException {
    final URL url = getFileURL(id);
    final long lastModified = session.dataStore.getLastModified(id);
    final FileChange.Type type = nameStore.getFileChangeType(id);
    return new FileChangeImpl(id, url, null, lastModified, type);
  }
  
  protected interface Operation<V> {
    V run(Session session) throws Exception;
  }
  
  /**
   * Storage is opened here and closed in endSession; the Session namespaces are only obtained
   * later by Session.open, which needs storage already open.
   */
  protected Session startSession() throws IOException, InterruptedException {
    storage.open();
    return new Session();
  }
  
  /**
   * Namespaces are closed before storage, the reverse of the order they were opened.
   */
  protected void endSession(Session session) {
    session.close();
    storage.close();
  }
  
  /**
   * Discards both namespaces and the cached name store, then reopens the session on empty storage.
   * The info record is recreated with a new cookie, marked dirty so the next refresh is full, and
   * lastInvalidVersion is set to the version read before the failure so clients holding older
   * versions get FileChangesExpiredException instead of an incomplete delta. The header keeps that
   * version, so the rebuilt table goes on after it; both records are saved because the retry
   * opens the session again.
   */
  protected void recover(Session session) 
                 throws IOException, InterruptedException {
    // Captured before close, because the reopen below reads no header and would report version 0.
    final int invalidVersion = session.version;
    session.close();
    
    final String baseKey = getBaseNameSpaceKey();
    final String nameKey = getNameNameSpaceKey(baseKey);
    final String dataKey = getDataNameSpaceKey(baseKey);
    storage.deleteNameSpace(nameKey);
    storage.deleteNameSpace(dataKey);
    // Nulling nameStore and info makes Session.open build a fresh empty name store and a new Info
    // with a new cookie; it also lets the finally in open see a failed step and release the
    // namespaces.
    nameStore = null;
    session.info = null;
    // A delta is collected again only if the failed attempt was collecting one.
    session.open(session.delta != null);
    session.info.dirty = true;
    // changes from before the rebuild are no longer valid
    session.info.lastInvalidVersion = invalidVersion;
    saveHeader(session.dataNameSpace, new Header(FORMAT, invalidVersion));
    session.saveInfo();
    session.hasChanges = true;
    session.wasRefreshed = false;
  }
  
  /**
   * State for one locked pass over the table; created by startSession, filled by open, and
   * released by close and endSession.
   */
  protected class Session {
    protected NameSpace nameNameSpace;
    protected NameSpace dataNameSpace;
    protected Info info;
    protected DataStore dataStore;
    /**
     * Header version read by open; save writes version + 1 but leaves this field unchanged.
     */
    protected int version;
    /**
     * Non-null only when open was asked for a delta; it is numbered version + 1, the version save
     * will write.
     */
    protected FileChanges delta;
    /**
     * Set by refresh and operations when they modify a store; runImpl saves only when it is true.
     */
    protected boolean hasChanges;
    protected boolean wasRefreshed;
    /**
     * Captured when the session is created, so one session uses one filter throughout.
     */
    protected final FileSetFilter filter = getFilter();

    /**
     * Order matters: the header is checked first, then info, then the name store, and the data
     * store is sized from the name store. The finally releases both namespaces if any of header,
     * info or name store was not set.
     */
    void open(boolean isDeltaRequired) throws IOException {
      final String baseKey = getBaseNameSpaceKey();
      final String nameKey = getNameNameSpaceKey(baseKey);
      final String dataKey = getDataNameSpaceKey(baseKey);
      nameNameSpace = storage.getNameSpace(nameKey);
      if (nameNameSpace == null) {
        throw new IOException("null namespace for " + nameKey);
      }
      
      dataNameSpace = storage.getNameSpace(dataKey);
      if (dataNameSpace == null) {
        // The name namespace is already open, so it is closed before failing on the missing data
        // namespace.
        nameNameSpace.close();
        throw new IOException("null namespace for " + dataKey);
      }
      
      Header header = null;
      try {
        // assert the data space is still at the expected format and retrieve
        // its version
        header = getHeader(dataNameSpace);
        // A format mismatch becomes InvalidFileTableException, which run catches to recover and
        // rebuild.
        if (header.format != FORMAT) {
          throw new InvalidFileTableException(String.format("File table format mistmatch for %s.  Expected format version %d, actual format version %d.",
                                              AbstractFileSetTable.this.toString(),
                                              FORMAT, header.format));
        }
        
        version = header.version;
        
        info = getInfo(dataNameSpace);
        
        // reload the name store whenever it has changed on disk
        if (nameStore != null && nameStore.hasChangedOnDisk(nameNameSpace)) {
          nameStore = null;
        }
        if (nameStore == null) {
          nameStore = NameStore.getInstance(AbstractFileSetTable.this, nameNameSpace);
        }
        
        // initialize the data store with the size from the name store
        dataStore = DataStore.getInstance(dataNameSpace, nameStore.getSize());
        if (isDeltaRequired) {
          delta = new FileChanges(version + 1, info.cookie);
        }
      } finally {
        // if any of the stores could not be initialized, release the
        // namespaces
        if (header == null || info == null || nameStore == null) {
          dataNameSpace.close();
          dataNameSpace = null;
          nameNameSpace.close();
          nameNameSpace = null;
        }
      }
    }
  
    /**
     * Writes data, then names, then a header with the next version and the info with dirty
     * cleared. Example: a session opened at version 4 stores header version 5.
     */
    void save() throws InvalidFileTableException {
      if (dataStore != null) {
        dataStore.save();
      }
      if (nameStore != null) {
        nameStore.save(nameNameSpace);
      }
      
      if (dataNameSpace != null) {
        saveHeader(dataNameSpace, new Header(FORMAT, version + 1));
        info.dirty = false;
        AbstractFileSetTable.this.saveInfo(dataNameSpace, info);
      }
    }
    
    /**
     * Writes the info record only, leaving the header and the dirty flag alone.
     */
    void saveInfo() throws InvalidFileTableException {
      AbstractFileSetTable.this.saveInfo(dataNameSpace, info);
    }
    
    /**
     * The name store stays cached in memory; only its reverse map is dropped. Namespace fields are
     * nulled so a second close is harmless, as when recover closes the session and endSession
     * closes it again.
     */
    void close() {
      if (nameStore != null) {
        // clear the reverse map to free up memory
        nameStore.clearReverseMap();
      }
      
      if (nameNameSpace != null) {
        nameNameSpace.close();
        nameNameSpace = null;
      }
      if (dataNameSpace != null) {
        dataNameSpace.close();
        dataNameSpace = null;
      }
    }
  }
  
  /**
   * Runs against the in-memory name store without a session; used by run(NameOperation), which may
   * run it twice.
   */
  protected interface NameOperation<V> {
    V run() throws Exception;
  }
  
  /**
   * runImpl skips processing buffered IDE events for operations of this type.
   */
  protected interface RefreshOperation extends Operation<Void> {
    // marker interface
  }
  
  /**
   * Buffered IDE events are applied before reading. The lock is released before falling back, and
   * the session form takes it again. An InvalidFileTableException on the fast path is dropped, and
   * the operation runs again in a session that can recover.
   */
  protected <T> T run(final NameOperation<T> operation) throws Exception {
    // use the in memory names directly when they are loaded and valid,
    // otherwise fall back to the complete operation form
    lock.lockInterruptibly();
    try {
      IdeEventListener.processBufferEvents(this);
      // Kava test runs always use the complete operation form
      if (!IS_KAVA_TEST) {
        if (nameStore != null && !hasPendingValidation()) {
          return operation.run();
        }
      }
    } catch(InvalidFileTableException e) {
      // allow an InvalidFileTableException to fall through to the more complete
      // rebuild logic
    } finally {
      lock.unlock();
    }
    
    return run(new Operation<T>() {
      public T run(Session session) throws Exception {
        return operation.run();
      }
    });
  }

  /**
   * While true, NameOperations bypass the cached name store and go through a session with refresh.
   */
  protected abstract boolean hasPendingValidation();
  
  /**
   * Defaults: refresh even if not built, no forced delta, refresh allowed.
   */
  protected <T> T run(final Operation<T> operation) throws Exception {
    return run(operation, false, false);
  }
  
  protected <T> T run(final Operation<T> operation, boolean runOnlyIfBuilt,
                      final boolean isDeltaRequired) throws Exception {
    return run(operation, runOnlyIfBuilt, isDeltaRequired, false);
  }

  /**
   * The delta is read after endSession even when the operation throws, so changes already found
   * are still logged and sent. Both happen after unlock, so listeners never run under this lock.
   */
  protected <T> T run(final Operation<T> operation, boolean runOnlyIfBuilt,
                      final boolean isDeltaRequired,
                      final boolean doNotRefresh) throws Exception {
    FileChanges delta = null;
    lock.lockInterruptibly();
    try {
      final Session session = startSession();
      try {
        return run(session, operation, runOnlyIfBuilt, isDeltaRequired, 
                   doNotRefresh);
      } finally {
        endSession(session);
        delta = session.delta;
      }

    } finally {
      lock.unlock();
      
      if (delta != null && delta.size() > 0) {
        // delegate to logger here so the IDE is not uselessly bogged down
        // when trace is off
        logChanges(delta);
        invokeListenersLater(delta);
      }
    }
  }
  
  /**
   * The diff string is only built when FINEST logging is enabled.
   */
  private void logChanges(FileChanges delta) {
    if (LOGGER.isLoggable(Level.FINEST)) {
      final StringBuilder builder = new StringBuilder();
      builder.append("Changes found in ");
      builder.append(this);
      builder.append(System.getProperty("line.separator"));
      builder.append(delta.getDiffString());
      LOGGER.finest(builder.toString());
    }  
  }
  
  /**
   * Listeners are copied at submit time, so later registrations miss this batch. Nothing is queued
   * after shutdown, and a rejected submit is dropped.
   */
  private void invokeListenersLater(final FileChanges changes) {
    if (!shutdown) {
      final Collection<? extends FileChangeListener> copy = 
        new ArrayList<FileChangeListener>(listeners);
      try {
        SCHEDULER.submit(new Runnable() {
          public void run() {
            for (FileChangeListener listener : copy) {
              invokeListener(listener, changes);
            }
          }
        });
      } catch (RejectedExecutionException e) {
        // scheduler already shut down
      }
    }
  }

  /**
   * Exactly one retry: the first InvalidFileTableException triggers recover and a second runImpl
   * on the same session object; a second one is wrapped in IOException.
   */
  private <T> T run(final Session session, final Operation<T> operation,
                    boolean runOnlyIfBuilt, 
                    final boolean isDeltaRequired,
                    final boolean doNotRefresh) throws Exception {
    try {
      return runImpl(session, operation, runOnlyIfBuilt, isDeltaRequired, 
                     doNotRefresh);
    } catch (InvalidFileTableException e) {
      recover(session);
      try {
        return runImpl(session, operation, runOnlyIfBuilt, isDeltaRequired, 
                       doNotRefresh);
      } catch (InvalidFileTableException ee) {
        throw new IOException(ee);
      }
    }
  }

  /**
   * Order of steps: open, skip when not built, apply buffered events, refresh, run the operation,
   * then save if changes are pending.
   */
  private <T> T 
    runImpl(final Session session, final Operation<T> operation, 
            boolean runOnlyIfBuilt,
            final boolean isDeltaRequired, final boolean doNotRefresh) 
          throws Exception {

    // the isDeltaRequired parameter forces changes to be computed; otherwise
    // they are only computed for finest logging or when listeners are
    // registered
    session.open(isDeltaRequired || isDeltaRequired());
    // Registered listeners override runOnlyIfBuilt, so the table is built anyway when someone is
    // waiting for changes.
    if (runOnlyIfBuilt && !isBuilt(session) && listeners.isEmpty()) {
      return null;
    }

    // refresh operations do not process the buffered events
    if (!(operation instanceof RefreshOperation)) {
      IdeEventListener.processBufferEvents(this);
    }
    
    if (!doNotRefresh) {
      refresh(session, operation);
    }
    
    // do not save a table that was found to be invalid
    boolean tableInvalid = false;
    // Other exceptions still save changes made so far; only an invalid table is left unsaved,
    // since recover is about to wipe it.
    try {
      return operation.run(session);
    } catch (InvalidFileTableException e) {
      tableInvalid = true;
      throw e;
    } finally {
      // save any changes
      if (!tableInvalid && session.hasChanges) {
        session.save();
      }
    }
  }

  /**
   * A delta is collected when FINEST logging is on or any listener is registered.
   */
  private boolean isDeltaRequired() {
    return LOGGER.isLoggable(Level.FINEST) || !listeners.isEmpty();
  }
  
  /**
   * Version 0 means no save has ever written a header; a dirty info means the last rebuild has not
   * completed a save yet.
   */
  private boolean isBuilt(Session session) {
    return session.version != 0 && !session.info.dirty;
  }

  protected abstract void refresh(Session session, Operation<?> operation) 
    throws InvalidFileTableException, InterruptedException, IOException;

  //*************************************************************************
  // Records
  //*************************************************************************
  
  private Header getHeader(NameSpace namespace) 
                   throws InvalidFileTableException {
    try {
      byte[] data = namespace.getRecord(HEADER_KEY);
      if (data != null) {
        return (Header) HEADER_FACTORY.assemble(data);
      } else {
        return new Header();
      }
    } catch (AssemblyException e) {
      throw new InvalidFileTableException("Unable to read file table header record for " + 
                                          this, e);
    }
  }
  
  private void saveHeader(NameSpace namespace, Header header) 
                 throws InvalidFileTableException {
    try {
      namespace.putRecord(HEADER_KEY, HEADER_FACTORY.disassemble(header));
    } catch (AssemblyException e) {
      throw new InvalidFileTableException("Unable to save file table header record for " + 
                                          this, e);
    }
  }
  
  /**
   * A missing record gives a new Info with the current session key and a new cookie.
   */
  private Info getInfo(NameSpace namespace) 
                 throws InvalidFileTableException {
    try {
      byte[] data = namespace.getRecord(INFO_KEY);
      if (data != null) {
        return (Info) INFO_FACTORY.assemble(data);
      } else {
        return new Info();
      }
    } catch (AssemblyException e) {
      throw new InvalidFileTableException("Unable to read file table info record for " + 
                                          this, e);
    }
  }
  
  private void saveInfo(NameSpace namespace, Info info) 
                 throws InvalidFileTableException {
    try {
      namespace.putRecord(INFO_KEY, INFO_FACTORY.disassemble(info));
    } catch (AssemblyException e) {
      throw new InvalidFileTableException("Unable to save file table info record for " + 
                                          this, e);
    }
  }

  /**
   * Checks in order and returns at the first match: never built, dirty, an explicit full refresh,
   * a stored IDE session key differing from this process's key when refresh on startup is on, then
   * regression runs.
   */
  protected boolean isFullRefreshRequired(Session session, 
                                          Operation<?> operation) {
    if (session.version == 0) {
      // the table has never been built
      return true;
    }
    
    if (session.info.dirty) {
      // the table was marked dirty
      return true;
    }
    
    if (operation instanceof FullRefreshOperation) {
      return true;
    }
    
    if (getRefreshOnStartup()) {
      // refresh once per IDE session when refresh on startup is enabled
      if (session.info.ideSessionKey != IDE_SESSION_KEY) {
        return true;
      }
    }
    
    // force a full refresh in regression mode
    if (IS_KAVA_TEST) {
      return true;
    }
    
    return false;
  }

  /**
   * Only a node that is loaded with a positive timestamp counts; every other case, including a
   * zero timestamp, gives -1.
   */
  protected final long getNodeLastModified(URL file) {
    long timestamp = -1;
    final Node node = NodeFactory.find(file);
    if (node != null) {
      timestamp = node.getTimestampLoadedUnsafe();
      if (timestamp > 0) {
        // for files loaded as nodes, use the loaded timestamp
        return timestamp;
      }
    }
    
    return -1;
  }
  
  /**
   * Thread.interrupted clears the interrupt flag, so the interrupt is carried on by the exception
   * instead.
   */
  protected static void checkInterrupt() throws InterruptedException {
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }
  }
  
  /**
   * Field values round-trip through InfoAssemblyFactory. The defaults are not dirty,
   * lastInvalidVersion -1, jarTimeStamp -1, this process's session key, a new cookie, and no node
   * timestamps.
   */
  protected static final class Info {
    protected boolean dirty;
    protected boolean hasNodeTimestamps;
    protected long jarTimeStamp;
    protected long ideSessionKey;
    protected long cookie;
    protected int lastInvalidVersion;
    
    Info() {
      this(false, -1, -1, IDE_SESSION_KEY, generateCookie(), false);
    }

    Info(boolean dirty, int lastInvalidVersion, long jarTimeStamp,
         long ideSessionKey, long cookie, boolean hasNodeTimestamps) {
      this.dirty = dirty;
      this.lastInvalidVersion = lastInvalidVersion;
      this.jarTimeStamp = jarTimeStamp;
      this.ideSessionKey = ideSessionKey;
      this.cookie = cookie;
      this.hasNodeTimestamps = hasNodeTimestamps;
    }
  }
  
  protected static final class Header {
    private int format;
    private int version;
    
    Header() {
      this(FORMAT, 0);
    }
    
    Header(int format, int version) {
      this.format = format;
      this.version = version;
    }
  }
  
  private static final class InfoAssemblyFactory extends ObjectFactory {
    public byte getObjectCode() {
      return (byte) 0xb7;
    }
    
    /**
     * Reads a boolean, an int, three longs and a boolean, in the exact order disassembleImpl
     * writes them; changing one side without the other breaks reading of stored records.
     */
    public Object assembleImpl(DataInput input) 
                  throws IOException, AssemblyException {
      final boolean dirty = input.readBoolean();
      final int lastInvalidVersion = input.readInt();
      final long jarTimeStamp = input.readLong();
      final long ideSessionKey = input.readLong();
      final long cookie = input.readLong();
      final boolean hasNodeTimestamps = input.readBoolean();
      return new Info(dirty, lastInvalidVersion, jarTimeStamp, ideSessionKey,
                      cookie, hasNodeTimestamps);
    }
    
    public void disassembleImpl(Object object, DataOutput output) 
                  throws IOException, ClassCastException, AssemblyException {
      final Info info = (Info) object;
      output.writeBoolean(info.dirty);
      output.writeInt(info.lastInvalidVersion);
      output.writeLong(info.jarTimeStamp);
      output.writeLong(info.ideSessionKey);
      output.writeLong(info.cookie);
      output.writeBoolean(info.hasNodeTimestamps);
    }
  }
  
  private static final class HeaderAssemblyFactory extends ObjectFactory {
    public byte getObjectCode() {
      return (byte) 0xbb;
    }
    
    /**
     * Two ints, format then version, in the same order disassembleImpl writes them.
     */
    public Object assembleImpl(DataInput input) 
                  throws IOException, AssemblyException {
      int format = input.readInt();
      int version = input.readInt();
      return new Header(format, version);
    }
    
    public void disassembleImpl(Object object, DataOutput output) 
                  throws IOException, ClassCastException, AssemblyException {
      Header header = (Header) object;
      output.writeInt(header.format);
      output.writeInt(header.version);
    }
  }
  
  /**
   * Forces a full refresh through the instanceof check in isFullRefreshRequired and, as a
   * RefreshOperation, skips buffered events. Its run only forwards the refresh's delta to its own
   * listener.
   */
  protected final class FullRefreshOperation implements RefreshOperation {
    private final FileChangeListener listener;
    
    public FullRefreshOperation(FileChangeListener listener) {
      this.listener = listener;
    }
    
    public Void run(AbstractFileSetTable.Session session) throws Exception {
      // pass the changes found by the refresh to the listener
      if (listener != null && session.delta != null && session.delta.size() > 0) {
        invokeListener(listener, session.delta);      
      }
      
      return null;
    }
  }

  /**
   * A new cookie is made whenever a new Info is created, as after recover, so cookies held by
   * clients stop matching and getChangesSince refuses them.
   */
  private static long generateCookie() {
    // have to rely on something that counts ticks in order to ensure
    // unique ids across instances of the IDE being run -- but this is
    // not guaranteed and likey depends on the operating system
    return System.nanoTime();
  }
}
