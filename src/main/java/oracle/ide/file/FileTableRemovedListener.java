package oracle.ide.file;

import oracle.ide.persistence.Storage;

/**
 * An interface that listener for the events indicating that a FileTable has been
 * removed.
 */
public interface FileTableRemovedListener
{
  /**
   * The callback method for when a FileTable with the given storageKey
   * based on the given Storage has been removed and will not be
   * loaded again unless the application is restarted.
   *
   * @param storage The Storage used by the file table that has been removed.
   * @param storageKey The string uniquely identifying a FileTable.
   */
  void fileTableRemoved(Storage storage, String storageKey);
}
