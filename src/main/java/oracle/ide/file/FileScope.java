package oracle.ide.file;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import oracle.javatools.annotations.NotNull;
import oracle.javatools.annotations.Nullable;

/**
 * Models a set of files without necessarily determining mutual relationships
 * between them.
 *
 * @see FileSet
 * @see FileTable
 */
public interface FileScope
{
    /**
     * Adds a {@link FileChangeListener}
     *
     * @param listener The {@link FileChangeListener} to add.
     * @see #refresh()
     */
    public void addFileChangeListener(@NotNull FileChangeListener listener);

    /**
     * Removes a FileChangeListener.
     *
     * @param listener The FileChangeListener to remove.
     * @see FileScope#addFileChangeListener
     */
    public void removeFileChangeListener(@NotNull FileChangeListener listener);

    /**
     * Returns the {@link FileTable} objects contained in this scope.
     *
     * @return The set of FileTables in this scope.
     *
     * @see #getFileTable
     */
    public Collection<FileTable> getFileTables();

    /**
     * Search the {@code FileScope} for a {@link FileTable} whose root
     * directory matches the specified {@code URL}.
     *
     * @param directoryURL    The {@code URL} of the directory to be searched.
     *                        The {@code URL}'s path
     *                        must indicate a directory.  For example, "file:/a/b/"
     *                        indicates a directory, while "file:/a/b" doesn't.
     *
     * @return A root directory match will be returned if in this {@code FileScope}
     * or {@code null} if not.
     */
    public FileTable getFileTable(URL directoryURL);

    /**
     * Determines whether the specified {@code URL} belongs
     * in this {@code FileScope}.
     *
     * @param url The URL to test.
     * @return {@code true} if the URL belongs to this {@code FileScope}
     * or {@code false} if not.
     */
    public boolean contains(URL url);

    /**
     * Locates the URL, if any, that best matches the given name.
     *
     * @param name The given name to search.
     * @return The matching URL or {@code null}.
     * @throws IOException if the location process can't access the file system
     * @throws InterruptedException if the location process is interrupted
     *
     * @see #contains
     */
    public URL locate(String name) throws IOException, InterruptedException;

    /**
     * Gets the plain files in this {@code FileScope}.
     *
     * @return The set of files for this {@code FileScope}.
     *
     * @see #getDirectories
     */
    public Collection<URL> getFiles() throws IOException, InterruptedException;

    /**
     * Gets the directories in this {@code FileScope}.
     *
     * @return The set of directories for this {@code FileScope}.
     *
     * @see #getFiles
     */
    public Collection<URL> getDirectories() throws IOException, InterruptedException;

    /**
     * Refresh just the files in this {@code FileScope}.
     *
     * Note: If you need file changes, you should use
     * {@link #refresh(FileChangeListener)}.
     *
     * @throws IOException if the refresh process can't access the file system.
     * @throws InterruptedException if the refresh process is interrupted.
     *
     * @see #getFiles
     * @see #getDirectories
     * @see #refresh(FileChangeListener)
     */
    public void refresh() throws InterruptedException, IOException;

    /**
     * Update the file items in this FileScope without bumping the version.
     *
     * @throws IOException if the refresh process can't access the file system.
     * @throws InterruptedException if the refresh process is interrupted.
     *
     * @see #refresh()
     * @see #refresh(FileChangeListener)
     */
    public void update() throws InterruptedException, IOException;

    /**
     * Refresh the files in this {@code FileScope} and notify
     * your FileChangeListener of any changes.
     *
     * @param client your FileChangeListener.
     *
     * @throws IOException if the refresh process can't access the file system
     * @throws InterruptedException if the refresh process is interrupted
     *
     * @see #getFiles
     * @see #getDirectories
     */
    public void refresh(@Nullable FileChangeListener client) throws InterruptedException, IOException;
}
