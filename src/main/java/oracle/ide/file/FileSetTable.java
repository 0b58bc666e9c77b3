package oracle.ide.file;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFileSystem;
import oracle.ide.persistence.Storage;
import oracle.javatools.annotations.NotNull;
import oracle.javatools.util.Maps;
import oracle.javatools.util.NullArgumentException;
import oracle.javatools.util.Pair;

/**
 * <i>This class is considered PRIVATE.</i>
 * <p>
 * Each <code>FileSetTable</code> object tracks <code>URL</code> references to
 * files contained in a particular <code>FileSet</code>. A
 * <code>FileSetTable</code> detects and caches changes in those files for
 * the caller. Concrete subclasses of <code>FileSetTable</code> are
 * responsible for detecting such changes.
 * <p>
 * All filesystem paths within a file table are relative with respect to the
 * <code>FileSet</code> root.
 * See also the other <code>FileSetTable</code> implementations:
 * {@code DirectoryFileTable} and
 * {@code JarFileTable}.
 *
 * @see FileSet
 *
 * @hidden <i>This class is considered PRIVATE.</i>
 */
public abstract class FileSetTable extends FileTable
{
  /*
   * INSTANCES caches tables by storage and file set.
   */

  @GuardedBy("itself")
  private static final Maps.CacheMap<FileTableKey,FileSetTable> INSTANCES =
    new Maps.CacheMap<FileTableKey,FileSetTable>(new Maps.UnboundedCacheStrategy<FileTableKey,FileSetTable>
                                            (100, 0.75f,
                                             Maps.CacheMap.Canonicity.CANONICAL,
                                             Maps.CacheMap.Strength.SOFT));

  /** The particular fileset being tracked. */
  protected final FileSet fileSet;


  /**
   * Module factory method.
   *
   * @param storage the <code>Storage</code> reference
   * @param fileSet the <code>FileSet</code> reference
   *
   * @return the <code>FileSetTable</code> reference
   */
  public static FileSetTable getInstance(final @NotNull Storage storage,
                                         @NotNull FileSet fileSet)
  {
    if (storage == null)
      throw new NullArgumentException("null storage");
    if (fileSet == null)
      throw new NullArgumentException("null file set");

    // Interning the file set, the key lookup and the put all happen under one lock, so concurrent
    // callers with equal keys get the same table.
    synchronized(INSTANCES)
    {
      // Interning first gives equal file sets a single canonical instance in the key and in the
      // table.
      fileSet = fileSet.intern();
      FileTableKey key = new FileTableKey(storage, fileSet);
      FileSetTable table = INSTANCES.get(key);
      // The cache holds values softly, so a table can be collected under memory pressure and
      // rebuilt here later.
      if (table == null)
      {
        // we need to see if a JAR or a directory
        if (JarUtil.isJarURL(fileSet.getRoot()))
        {
          table = new JarFileTable(storage, fileSet);
        }
        else
        {
          table = new DirectoryFileTable(storage, fileSet);
        }

        INSTANCES.put(key, table);
      }

      return table;
    }
  }


  /** Uncaches any tables within the specified {@code Storage} that are
   * cached already.
   *
   * @param storage the {@code Storage}
   */
  static void uncache(final Storage storage)
  {
    synchronized(INSTANCES)
    {
      // Matching keys are collected first and evicted afterwards, so the map is never changed
      // while its entry set is being iterated.
      final Collection<FileTableKey> keysToEvict =
        new ArrayList<FileTableKey>();
      for (Map.Entry<FileTableKey, FileSetTable> entry : INSTANCES.entrySet())
      {
        // A null storage argument throws a NullPointerException here.
        if (storage.equals(entry.getKey().getStorage()))
          keysToEvict.add(entry.getKey());
      }
      for (FileTableKey key : keysToEvict)
        INSTANCES.evict(key);
    }
  }


  /**
   * Creates a new, empty <code>FileSetTable</code> for the
   * specified <code>FileSet</code>.
   * Subclasses provide useful methods for accessing and
   * visiting the tracked files.
   *
   * @param storage the associated <code>Storage</code> reference
   * @param fileSet the associated <code>FileSet</code> reference
   */
  protected FileSetTable(Storage storage, FileSet fileSet)
  {
    super(storage);
    this.fileSet = fileSet;
  }

  /**
   * Returns this table's {@code FileSet}.
   *
   * @return the {@code FileSet}
   */
  public FileSet getFileSet()
  {
    return this.fileSet;
  }


  /**
   * Returns the path of canonicalURL relative to this file set's root. The resulting relative
   * paths are the form the other methods of this table work with.
   */
  public String getRelativePath(URL canonicalURL)
  {
    return URLFileSystem.toRelativeSpec(canonicalURL, this.fileSet.getRoot(),
                                        true);
  }

  /** 
   * Returns the relative path for the file at the specified index. 
   *
   * @param index of the fileset entry to retrieve
   * @return relative path of the specified entry
   * @throws InterruptedException if the current thread is interrupted
   * @throws IOException if there is an exception retrieving the file path
   */
  public abstract String getRelativePath(int index)
    throws InterruptedException, IOException;


  /**
   * Returns the parent path for the file at the specified index.
   * <p>
   * The return value is relative to the root of the {@code FileSet}
   * and does not have a trailing path separator
   * character ('/"), unless the file is in the root directory.
   *
   * @param index the zero-based index that specifies which file to return
   *
   * @return The parent path for the file at the specified index.
   *
   * @throws InterruptedException if the current thread is interrupted
   * @throws IOException if there is an exception retrieving the file path
   */
  public abstract String getParentPath(int index)
    throws InterruptedException, IOException;


  /** 
   * Returns the filename (no relative path) for the file that is at 
   * the specified index. 
   * @param index of the fileset entry to retrieve
   * @return the file name of the specified entry
   * @throws InterruptedException if the current thread is interrupted
   * @throws IOException if there is an exception retrieving the file path
   */
  public abstract String getFileName(int index)
    throws InterruptedException, IOException;

  /**
   * Returns a collection of all the file paths in this table.  The relative
   * paths are returned and are appropriate to be passed into getRelativePath().
   *
   * @return all file paths
   *
   * @throws IOException if there is an exception retrieving the paths.
   * @throws InterruptedException if the current thread is interrupted
   */
  public abstract Collection<String> getFilePaths()
    throws IOException, InterruptedException;

  /**
   * Returns a collection of all the directory paths in this table (that is,
   * all directories contained within the fileset that match the fileset
   * filters.).  The relative paths are returned and are appropriate to be
   * passed into getRelativePath(), getParentPath(), and getFileName().
   *
   * @return all paths
   *
   * @throws IOException if there is an exception retrieving the paths.
   * @throws InterruptedException if the current thread is interrupted
   */
  public abstract Collection<String> getDirectoryPaths()
    throws IOException, InterruptedException;

  /**
   * Returns a collection of the subdirectory names (not relative paths) found
   * within the given relative path of the current fileset.   
   *
   * @param dirPath relative path, appropriate to be passed to getParentPath()
   * @return all subdirectory names found within the given relative path
   *
   * @throws IOException if there is an exception retrieving the paths.
   * @throws InterruptedException if the current thread is interrupted
   */
  public abstract Collection<String> getSubdirectories(String dirPath)
    throws IOException, InterruptedException;

  /**
   * Returns a collection of the file names (not relative paths) found within
   * the given relative path of the current fileset.
   *
   * @param dirPath relative path, appropriate to be passed to getParentPath()
   * @return all file names found within the given relative path
   *
   * @throws IOException if there is an exception retrieving the paths.
   * @throws InterruptedException if the current thread is interrupted
   */
  public abstract Collection<String> getFiles(String dirPath)
    throws IOException, InterruptedException;

  /**
   * Returns a collection of the file URLs found within the given relative
   * path of the current fileset.
   *
   * @param dirPath relative path, appropriate to be passed to getParentPath()
   * @return all file URLs found within the given relative path
   *
   * @throws IOException if there is an exception retrieving the paths.
   * @throws InterruptedException if the current thread is interrupted
   */
  public abstract Collection<URL> getFileUrls(String dirPath)
    throws IOException, InterruptedException;

  /**
   * Returns a collection of Pairs of the file URLs and their last
   * modification times found within the given relative
   * path of the current fileset.
   *
   * @param dirPath relative path, appropriate to be passed to getParentPath()
   * @return all file URLs and their last modification times found within the given relative path
   *
   * @throws IOException if there is an exception retrieving the paths.
   * @throws InterruptedException if the current thread is interrupted
   */
  public abstract Collection<Pair<URL, Long>> getFileUrlsAndTimestamps(String dirPath)
    throws IOException, InterruptedException;

  /**
   * Visits the files in the file set.
   *
   * @param visitor the visitor to notify each file path
   *
   * @throws IOException if there is an exception retrieving the paths.
   * @throws InterruptedException if the current thread is interrupted
   */
  public abstract void visitFiles(FileTableVisitor visitor)
    throws IOException, InterruptedException;


  /** See base class comments. */
  public boolean contains(URL url)
  {
    return this.fileSet.contains(url);
  }

  /** See base class comments. */
  @Override
  public String getStorageKey()
  {
    // The storage is opened around the key computation and always closed again in the finally
    // block, even if key building throws.
    this.storage.open();
    try
    {
      return getBaseNameSpaceKey();
    }
    finally
    {
      this.storage.close();
    }
  }

  /**
   * Returns the portion of the storage key that uniquely identifies the 
   * underlying storage (independent of the storage's current  
   * opened/closed state.)
   * The base class implementation appends the relative file set root path
   * to the associated filter set unique identifier.
   *
   * @return base name space key, independent of the storage's current  
   * opened/closed state
   */
  protected String getBaseNameSpaceKey()
  {
    return this.storage.getRelativePath(this.fileSet.getRoot()) +
             this.fileSet.getFilter().getUniqueIdentifier();
  }

  /**
   * Thread.interrupted clears the interrupt flag, so throwing InterruptedException here is what
   * carries the interrupt on to the caller.
   */
  protected static void checkInterrupt()
    throws InterruptedException
  {
    if (Thread.interrupted())
      throw new InterruptedException();
  }


  public String toString()
  {
    return this.fileSet.toString() + "@" + this.storage.toString();
  }
  
  protected FileSetFilter getFilter()
  {
    // Every table also applies the global filter. Because getIntersectionFilter drops an
    // accept-all partner, a file set with an accept-all filter gets exactly the global filter.
    return FileSetFilters.getIntersectionFilter(
              this.fileSet.getFilter(),
              FileSetFilters.getGlobalFilter());
  }
}
