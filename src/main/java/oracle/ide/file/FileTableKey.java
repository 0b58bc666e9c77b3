/*
 * Pairs a Storage with a FileSet so the two together can serve as one key in hash-based lookups.
 */
package oracle.ide.file;

import oracle.ide.persistence.Storage;

class FileTableKey
{
  private final Storage storage;
  private final FileSet fileSet;

  public FileTableKey(Storage storage, FileSet fileSet)
  {
    this.storage = storage;
    this.fileSet = fileSet;
  }

  public Storage getStorage()
  {
    return storage;
  }

  public FileSet getFileSet()
  {
    return fileSet;
  }

  @Override
  public int hashCode()
  {
    return 31 * fileSet.hashCode() + storage.hashCode();
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this) return true;
    if (!(o instanceof FileTableKey)) return false;
    FileTableKey other = (FileTableKey)o;
    // FileSet is compared by identity but Storage by equals, so two equal but distinct FileSet
    // objects give different keys.
    return fileSet == other.fileSet && storage.equals(other.storage);
  }

}
