package oracle.ide.file;

import java.net.URL;
import java.util.AbstractCollection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ide.net.URLKey;
import oracle.javatools.annotations.NotNull;
import oracle.javatools.util.NullArgumentException;

/**
 * Represents the changes in a file scope for a given version. The cookie
 * is a long value that identifies these changes.
 *
 * @see FileChangeListener#filesChanged
 */
public final class FileChanges extends AbstractCollection<FileChange>
{
    private int version;
    private long cookie;
    /**
     * Insertion order is kept, so iteration and the diff string follow the order in which changes
     * were added. Keys are URLKeys, one change per URL.
     */
    private final Map<URLKey, FileChange> changes = new LinkedHashMap<URLKey, FileChange>();

    /**
     * @param version Version of the expected FileChanges to be built.
     * @param cookie Cookie that identifies these changes.
     *
     * @post getVersion() == version
     */
    FileChanges(int version, long cookie)
    {
        this.version = version;
        this.cookie = cookie;
    }

    /**
     * Adds a FileChange.
     * @param change The FileChange to add.
     */
    void addImpl(FileChange change)
    {
        // A later change for the same URL replaces the earlier one but keeps the earlier one's
        // position in the order.
        changes.put(URLKey.getInstance(change.getURL()), change);
    }

    /**
     * Gets the FileChange for a given file, or return {@code null}
     * if the there isn't one.
     *
     * @param file The URL of the file for which we wish to find a change.
     * @return Either the FileChange for the given file, or {@code null}
     *         if there isn't one.
     * @throws NullArgumentException if {@code file} is {@code null}
     */
    public FileChange getChange(@NotNull URL file)
    {
        if (file == null) {
          throw new NullArgumentException("null file");
        }

        synchronized (changes) {
            return changes.get(URLKey.getInstance(file));
        }
    }

    /**
     * Gets a count of the file changes.
     * @return Number of file changes.
     */
    public int size()
    {
        synchronized (changes) {
            return changes.size();
        }
    }

    /**
     * Gets the version that produced these changes.
     * @return The version for which these changes were made. This is the
     *         same number passed into the constructor.
     */
    public int getVersion()
    {
        synchronized (changes) {
            return version;
        }
    }

    /**
     * Gets the cookie that identifies these changes.
     *
     * @return The cookie for the changes.
     */
    public long getCookie()
    {
        return cookie;
    }

    /**
     * Returns a typesafe iterator over the collection of changes.
     * @return An iterator.
     */
    public Iterator<FileChange> iterator()
    {
        // The iterator reads the map directly rather than a copy.
        return changes.values().iterator();
    }

    /**
     * Generates a diff like string of the changes. A "-" leading entry is
     * for removed files. A "!" leading entry is for modified files. A
     * "#" leading entry is for buffer modified files. A "+" leading entry
     * is for added files.
     *
     * @return The diff like string representing the changes.
     */
    String getDiffString()
    {
        // An empty set yields this fixed text instead of an empty string.
        if (changes.isEmpty()) {
            return "No changes";
        }

        // Entries are separated by the platform line separator, with none after the last entry.
        String lineSeparator = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();

        for (FileChange change: this) {

            // Separate entries with the line separator.
            if (builder.length() != 0) {
                builder.append(lineSeparator);
            }

            // There is no default case, so a type not listed here gets no prefix.
            switch (change.getChangeType()) {
                case ADDED:
                    builder.append("+");
                    break;
                case MODIFIED:
                    builder.append("!");
                    break;
                case BUFFER_MODIFIED:
                    builder.append("#");
                    break;
                case REMOVED:
                    builder.append("-");
                    break;
            }

            FileTable table = change.getFileTable();
            
            builder.append(table.getRelativePath(change.getURL()));
            
            long lastModified = change.getLastModified();
            // -1 means the time is absent. Otherwise the time is shown with Date.toString in the
            // default time zone.
            if (lastModified != -1) {
                builder.append(" [");
                builder.append(new Date(lastModified).toString());
                builder.append("]");
            }
        }

        return builder.toString();
    }
}
