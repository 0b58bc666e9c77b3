package oracle.ide.file;

import java.net.URL;

/**
 * Represents a file change in the IDE.
 */
public interface FileChange
{
    /**
     * The type of file change.
     */
    public static enum Type
    {
        /**
         * getDiffString maps ADDED to "+", REMOVED to "-", MODIFIED to "!" and BUFFER_MODIFIED to
         * "#". A new constant would get no prefix there.
         */
        ADDED, REMOVED, MODIFIED, BUFFER_MODIFIED;
    }

    /**
     * Returns the type of change.
     *
     * @return the {@link Type} of change
     */
    public Type getChangeType();

    /**
     * Returns the file URL.
     *
     * @return the file URL
     */
    public URL getURL();

    /**
     * Returns the file ID from the containing {@link FileTable}.
     *
     * @return the file ID
     */
    public int getId();

    /**
     * Returns the rename hint in URL form.
     *
     * @return a rename hint; may be {@code null}
     */
    public URL getRenameHint();

    /**
     * Returns the last modified time of the file.
     *
     * @return the last modified time, or -1 if it isn't present
     */
    public long getLastModified();

    /**
     * Returns the {@link FileTable} containing the changes.
     *
     * @return the {@link FileTable}
     */
    public FileTable getFileTable();
}
