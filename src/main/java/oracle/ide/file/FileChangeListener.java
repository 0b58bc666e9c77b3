package oracle.ide.file;

/**
 * This callback interface is used by {@link FileScope#refresh} methods.
 *
 * @see FileScope
 * @see FileChanges
 */
public interface FileChangeListener
{
    /**
     * Notifies the client that a {@link FileScope} has changed.
     *
     * @param scope The {@code FileScope} that was changed.
     * @param changes The changes made to this {@code FileScope}.
     */
    void filesChanged(FileScope scope, FileChanges changes);
}
