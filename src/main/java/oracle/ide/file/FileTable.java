package oracle.ide.file;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.jcip.annotations.GuardedBy;

import oracle.ide.Ide;
import oracle.ide.config.EnvironOptions;
import oracle.ide.config.Preferences;
import oracle.ide.model.Workspace;
import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLKey;
import oracle.ide.performance.PerformanceLogger;
import oracle.ide.persistence.Storage;
import oracle.ide.persistence.Storages;
import oracle.javatools.annotations.NotNull;
import oracle.javatools.util.Maps;
import oracle.javatools.util.NullArgumentException;

/**
 * A scope for <code>FileChange</code>s. The abstract base
 * class for FileSetTable and JarFileTable.
 */
public abstract class FileTable implements FileScope
{
  public static final int FIRST_VERSION = 0;
  public static final int REMOVED_VERSION = -1;
  public static final int INVALID_FILE_ID = -1;

  protected final static Logger LOGGER = Logger.getLogger("oracle.ide.file");

  /**
   * The instance lock for activation counts and the cache lock are this set, so membership, counts
   * and cached lookups change together.
   */
  @GuardedBy("itself")
  private static final Set<FileTable> ACTIVE_TABLES = new HashSet<FileTable>();

  // Map of URLKey -> Set of FileTables that contain that URL
  private static final int CACHE_SIZE = 100;
  
  /**
   * Entries are derived from ACTIVE_TABLES and must be cleared whenever that set changes; the map
   * holds at most CACHE_SIZE keys.
   */
  @GuardedBy("ACTIVE_TABLES")
  private static final Map<URLKey, Set<FileTable>> ACTIVE_TABLE_CACHE =
    new Maps.CacheMap<>(CACHE_SIZE, Maps.CacheMap.NOT_CANONICAL);

  protected static final boolean IS_KAVA_TEST = Boolean.getBoolean("jbo.kava");
  private static final boolean REFRESH_AUTOMATICALLY = !IS_KAVA_TEST;

  /**
   * Whether cached file data is verified on startup. Outside an Ide session,
   * or when file tables are verified, this is always true; otherwise it
   * follows the environment's verify cached file data preference.
   */
  @GuardedBy("FileTable.class")
  private static boolean refreshOnStartup;

  static final boolean VERIFY_FILE_TABLES =
    Boolean.getBoolean("ide.file.table.verify");

  static
  {
    // Outside a running Ide, or when file tables are verified, the preference is never read, so
    // cached data is always checked at startup.
    if (Ide.isRunning() && !FileTable.VERIFY_FILE_TABLES)
    {
      EnvironOptions envOptions 
        = EnvironOptions.getInstance(Preferences.getPreferences());
      // A missing options object falls back to verifying, the conservative choice.
      refreshOnStartup = (envOptions == null)
                       ? true : envOptions.getVerifyCachedFileData();
      if (envOptions != null)
      {
        envOptions.addChangeListener
          (new ChangeListener() 
              {
                // Keeps the flag current when the preference changes; the write is made under the
                // class lock that getRefreshOnStartup also takes.
                public void stateChanged(ChangeEvent e) 
                  {
                    synchronized(FileTable.class)
                    {
                      EnvironOptions envOptions 
                        = EnvironOptions.getInstance(Preferences.getPreferences());
                      refreshOnStartup = (envOptions == null)
                                       ? true 
                                       : envOptions.getVerifyCachedFileData();
                    }
                  }
              }
          );
      }
    }
    else
    {
      refreshOnStartup = true;
    }
  }


  /**
   * Returns a set of active FileTables that contain the given URL.
   */
  static Set<FileTable> getActiveFileTablesContaining(URL url)
  {
    // We access the cached map for the updated set of file tables 
    // that contain this URL. If the cache is empty we have to fill it.
    Set<FileTable> tables;
    // The lookup and the fill happen under one lock, so a concurrent activate cannot clear the
    // cache between the scan and the put.
    synchronized (ACTIVE_TABLES)
    {
      final URLKey key = URLKey.getInstance(url);
      tables = ACTIVE_TABLE_CACHE.get(key);
      // A missing entry means not yet computed; an empty set is cached too, so URLs outside every
      // table are not rescanned each call.
      if (tables == null)
      {
        tables = new HashSet<FileTable>();
        for (FileTable table : ACTIVE_TABLES)
        {
          if (table.contains(url))
          {
            tables.add(table);
          }
        }
        ACTIVE_TABLE_CACHE.put(key, tables);
      }
    }
    // The returned set is the cached instance, so callers should only read it.
    return tables;
  }

  /**
   * Returns a set of active JarFileTables that use the jar file at
   * <code>jarFileURL</code>.
   */
  static Set<FileTable> getActiveFileTablesUsingJAR(URL jarFileURL)
  {
    // Not cached, unlike the URL lookup; every call scans all active tables.
    Set<FileTable> tables = new HashSet<FileTable>();
    synchronized (ACTIVE_TABLES)
    {
        for (FileTable table : ACTIVE_TABLES)
        {
            if (table instanceof JarFileTable)
            {
                JarFileTable jarTable = (JarFileTable) table;
                // Compared by the jar file itself, so a table is matched whatever entry path
                // inside the jar it was created from.
                if (URLFileSystem.equals(jarFileURL, jarTable.getJarFileURL()))
                {
                    tables.add(jarTable);
                }
            }
        }
    }

    return tables;
  }
  
  /**
   * Causes <code>directory</code> to be considered changed in every
   * active file table that contains it.
   */
  public static void invalidateDirectory(
    @NotNull URL directory
  , final boolean includeSubdirectories)
  {
    if (directory == null) throw new NullArgumentException("null directory");
    for (FileTable table : getActiveFileTablesContaining(directory))
    {
      table.invalidateDirectoryImpl(
        directory, includeSubdirectories, null, null);
    }
  }

  /**
   * Causes <code>directory</code> to be considered changed in every
   * active file table that contains it, passing along the rename hint.
   */
  public static void invalidateDirectory(
    @NotNull URL directory
  , @NotNull URL renameHintOldURL
  , @NotNull URL renameHintNewURL)
  {
    if (directory == null) throw new NullArgumentException("null directory");
    if (renameHintOldURL == null)
     throw new NullArgumentException("null renameHintOldURL");
    if (renameHintNewURL == null)
     throw new NullArgumentException("null renameHintNewURL");

    for (FileTable table : getActiveFileTablesContaining(directory))
    {
      table.invalidateDirectoryImpl(
        directory, false, renameHintOldURL, renameHintNewURL);
    }
  }

  /**
   * Causes the <code>file</code> to be considered changed in every
   * active file table that contains it.
   */
  public static void invalidateFile(@NotNull URL file, boolean isBufferChange)
  {
    if (file == null) throw new NullArgumentException("null file");
    for (FileTable table : getActiveFileTablesContaining(file))
    {
      table.invalidateFileImpl(file, isBufferChange);
    }
  }

  /**
   * Causes all of the active FileTables that use <code>jar</code> to be
   * considered changed.
   */
  public static void invalidateJar(@NotNull URL jar)
  {
    // If the supplied URL is a JAR URL, get the JAR file URL
    final URL jarFileUrl 
      = JarUtil.isJarURL(jar) ? JarUtil.getJarFileURL(jar) : jar;
    for (FileTable table : getActiveFileTablesUsingJAR(jarFileUrl))
    {
      table.invalidate();
    }
  }

  /**
   * Causes all JarFileTables to be considered changed.
   */
  public static void invalidateAllJars()
  {
    JarFileTable.invalidateJarFileTables();
  }

  protected static boolean getRefreshAutomatically()
  {
    return REFRESH_AUTOMATICALLY;
  }

  protected static synchronized boolean getRefreshOnStartup()
  {
    return refreshOnStartup;
  }

  /**
   * Copy-on-write lets listeners be invoked while others add or remove themselves without a
   * concurrent modification error.
   */
  protected final List<FileChangeListener> listeners
    = new CopyOnWriteArrayList<FileChangeListener>();
  protected final Storage storage;

  // The number of times the folder has been activated
  @GuardedBy("ACTIVE_TABLES")
  private int activationCount;

  protected FileTable(Storage storage)
  {
    this.storage = storage;
  }

  public void addFileChangeListener(FileChangeListener listener)
  {
    // Each listener really added counts as one activation, and each one really removed as one
    // deactivation, so a duplicate add does not unbalance the count.
    if (listeners.add(listener)) activate();
  }

  public void removeFileChangeListener(FileChangeListener listener)
  {
    if (listeners.remove(listener)) deactivate();
  }

  /**
   * Adds the FileTable to ACTIVE_TABLES in case it wasn't previously active
   * and invokes activateImpl().
   * WARNING: This method should NOT be overridden.
   * @see #activateImpl()
   */
  public void activate()
  {
    synchronized (ACTIVE_TABLES)
    {
      // Only the first activation registers the table; later calls just raise the count.
      if (activationCount++ == 0)
      {
        LOGGER.fine("Activating " + this);
        ACTIVE_TABLES.add(this);
        // We must clear all the cache entries as the new file table
        // might contain a URL previously invalid for this workspace.
        ACTIVE_TABLE_CACHE.clear();
        activateImpl();
      }
    }
  }
  
  /**
   * Subclass hook to perform specific activation.
   * @see #activate()
   */
  protected void activateImpl()
  {
    // Do nothing.
  }

  /**
   * Invokes deactivateImpl() and removes the FileTable from ACTIVE_TABLES 
   * in case the decremented activation count reaches zero.
   * WARNING: This method should NOT be overridden.
   * @see #deactivateImpl()
   */  
  public void deactivate()
  {
    synchronized (ACTIVE_TABLES)
    {
      // Reaching zero unregisters; a deactivate without a matching activate drives the count
      // negative and the table is never removed.
      if (--activationCount == 0)
      {
        LOGGER.fine("Deactivating " + this);
        // Runs before the table leaves ACTIVE_TABLES, the reverse of the activation order.
        deactivateImpl();
        ACTIVE_TABLES.remove(this);
        // We must clear all the entries: any of them could 
        // contain a URL included only in this file table.
        ACTIVE_TABLE_CACHE.clear();
      }
    }
  }
  
  /**
   * Subclass hook to perform specific deactivation.
   * @see #deactivate()
   */
  protected void deactivateImpl()
  {
    // Do nothing.
  }

  public Storage getStorage()
  {
    return storage;
  }

  public abstract String getStorageKey();

  public abstract void getChangesSince(
      int version, long statsTimestamp, @NotNull FileChangeListener listener) 
    throws InterruptedException, FileChangesExpiredException, IOException;

  public abstract int getId(@NotNull URL url) throws InterruptedException, IOException;
  public abstract URL getURL(int id) throws InterruptedException, IOException;

  public abstract long getLength(int id) throws InterruptedException, IOException;
  public abstract long getLastModified(int id) throws InterruptedException, IOException;

  public abstract String getRelativePath(URL url);

  public abstract void delete();

  /**
   * Refreshes the file table.
   * @throws IOException on problems with the file system.
   * @throws InterruptedException if interrupted while working
   */
  public void refresh() throws InterruptedException, IOException
  {
    // Passing null here is handled by the overload, which is declared elsewhere.
    refresh(null);
  }

  /**
   * Marks the content of this file table as out of date.
   */
  public abstract void invalidate();

  /**
   * This method is like Unix's "touch" command.  It will set the timestamps of
   * all the files in this file table to the current system time.
   * <p>
   * @throws InterruptedException if interrupted while working
   * @throws IOException if any of the timestamps can't be set
   */

  public abstract void adjustTimestamps() throws InterruptedException, IOException;

  /**
   * Causes the <code>file</code> to be considered changed in this file table.
   */
  protected abstract void invalidateFileImpl(URL file, boolean isBufferChange);

  /**
   * Causes <code>directory</code> to be considered changed in this file table.
   *
   * @param directory the method's argument
   */
  protected abstract void invalidateDirectoryImpl(URL directory,
                                                  boolean includeSubdirectories,
                                                  URL renameHintOldURL,
                                                  URL renameHintNewURL);
 
  /**
   * Thread-safe.
   * The following postcondition must be met:
   *   Before: either the file has changed or it has not
   *   After: either a FileChange has been logged or not
   *          If the file is unchanged then no FileChange was logged
   * @throws InterruptedException if interrupted while working
   */
  protected abstract void refreshFile(URL file, boolean isBufferChange) 
    throws InterruptedException, IOException;

  /**
   * Thread-safe.
   * The following postcondition must be met:
   *   Before: the list of a directory's members has either changed or not
   *   After: either a FileChange has been logged or not
   *          If the directory is listed differently then a FileChange was logged
   * @throws InterruptedException if interrupted while working
   */
  protected abstract void refreshDirectory(
    URL directory, boolean includeSubdirectories,
    URL renameHintOldURL, URL renameHintNewURL) 
  throws InterruptedException, IOException;

  /**
   * Invoke file change listeners.
   */
  protected void invokeListeners(FileChanges changes)
  {
    for (FileChangeListener listener : listeners)
    {
      invokeListener(listener, changes);
    }
  }

  /**
   * Invoke file change listeners.
   */
  protected void invokeListener(FileChangeListener listener,
                                FileChanges changes)
  {
    final String listenerClass = listener.getClass().getName();
    final long start = System.nanoTime();
    // One failing listener is logged and skipped so the remaining listeners still run.
    try
    {
      listener.filesChanged(this, changes);
    }
    catch (Throwable t)
    {
      LOGGER.log(Level.SEVERE, "Exception in listener " + listenerClass, t);
    } 
    finally
    {
      // Time is logged even when the listener throws.
      PerformanceLogger.get().log("FileTable.invokeListener",
                                  listenerClass,
                                  System.nanoTime() - start);
    }
  }

  /**
   * A FileScope must return all the active FileTables in its scope
   * @return a collection containing this single FileTable
   */
  public Collection<FileTable> getFileTables()
  {
    return Collections.singleton(this);
  }
  
  /**
   * A FileScope must return the FileTable's that it references
   * @return this FileTable if in the file set.
   * @see FileTable#contains(java.net.URL)
   */
  public FileTable getFileTable(URL url) 
  {
    return contains(url) ? this : null;
  }

  static void detachFileChangeListeners(Workspace workspace)
  {
    final Storage storage = Storages.getApplicationStorage(workspace);
    final Collection<FileTable> activeTables; 
    // Copied under the lock because removing listeners can deactivate a table and modify
    // ACTIVE_TABLES while it is iterated.
    synchronized (ACTIVE_TABLES)
    {  
      activeTables = new ArrayList<FileTable>(ACTIVE_TABLES);
    }
    for (FileTable table : activeTables)
    {
      // Matched by identity against the workspace's application storage.
      if (table.getStorage() == storage)
      {
        // Safe to remove while iterating because the list is copy-on-write; each removal
        // deactivates the table once.
        for (FileChangeListener listener : table.listeners)
        {
          table.removeFileChangeListener(listener);
        }
      }
    }
  }

  /**
   * Immutable snapshot of one change, bound to the table that created it.
   */
  protected final class FileChangeImpl implements FileChange
  {
    private final int id;
    private final URL url;
    private final URL renameHint;
    private final long lastModified;
    private final Type type;

    /**
     * Copies every field of an existing change but replaces its type.
     */
    FileChangeImpl(FileChange change, Type type)
    {
      this(change.getId(),
           change.getURL(),
           change.getRenameHint(),
           change.getLastModified(),
           type);
    }

    FileChangeImpl(int id,
                   URL url,
                   URL renameHint,
                   long lastModified,
                   Type type)
    {
      this.id = id;
      this.url = url;
      this.renameHint = renameHint;
      this.lastModified = lastModified;
      this.type = type;
    }

    public Type getChangeType()
    {
      return type;
    }

    public URL getRenameHint()
    {
      return renameHint;
    }

    public URL getURL()
    {
      return url;
    }

    public long getLastModified()
    {
      return lastModified;
    }

    public FileTable getFileTable()
    {
      return FileTable.this;
    }

    /**
     * Returns the id the file table issued to the changed file.
     */
    public int getId()
    {
      return id;
    }

    @Override
    public String toString()
    {
      return "FileChange[" + type + ":" + URLFileSystem.getPlatformPathName(url) + "]";
    }

  }
}
