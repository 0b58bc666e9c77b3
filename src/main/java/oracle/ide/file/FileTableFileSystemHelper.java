/*
 * Wraps another URLFileSystemHelper and answers directory listings, both as URL arrays and as
 * FileInfo arrays, by handing each request to the wrapped helper with the same directory and
 * filter.
 */
package oracle.ide.file;

import java.net.URL;
import java.util.Set;

import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemHelper;
import oracle.ide.net.URLFileSystemHelperDecorator;
import oracle.ide.net.URLFilter;

final class FileTableFileSystemHelper extends URLFileSystemHelperDecorator
{
  public FileTableFileSystemHelper(URLFileSystemHelper helper)
  {
    super(helper);
  }

  @Override
  public URL[] list(URL directory)
  {
    // The unfiltered form forwards a null filter to the filtered overload; the cast makes the null
    // select the URLFilter version.
    return list(directory, (URLFilter) null);
  }

  @Override
  public URL[] list(URL directory, URLFilter filter)
  {
    Set<FileTable> tables
      = FileTable.getActiveFileTablesContaining(directory);
    for (FileTable table : tables)
      if (table instanceof FileSetTable)
      {
        FileSetTable t = (FileSetTable)table;

        if (FileSetFilters.getAcceptAllFilter().equals
           (t.getFileSet().getFilter()))
        {
        }
      }

    // The result comes straight from the wrapped helper, so its filtering and ordering stand
    // unchanged.
    return getHelper().list(directory, filter);
  }

  @Override
  public URLFileSystem.FileInfo[] ls(URL directory)
  {
    // The unfiltered ls forwards null to the filtered ls, so both end in the same delegation.
    return ls(directory, null);
  }

  @Override
  public URLFileSystem.FileInfo[] ls(URL directory, URLFilter filter)
  {
    Set<FileTable> tables
      = FileTable.getActiveFileTablesContaining(directory);
    for (FileTable table : tables)
      if (table instanceof FileSetTable)
      {
        FileSetTable t = (FileSetTable)table;

        if (FileSetFilters.getAcceptAllFilter().equals
           (t.getFileSet().getFilter()))
        {
        }
      }

    return getHelper().ls(directory, filter);
  }

}
