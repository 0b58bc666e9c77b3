package oracle.ide.file;

/**
 * A file set filter hides uninteresting files from a file set.
 */
public interface FileSetFilter
{
    /**
     * Does the filter accept the specified directory relative path?
     *
     * @param path The relative path of the directory.
     * @return true if accepted, false otherwise.
     */
    public boolean acceptDirectory(String path);

    /**
     * Does the filter accept the specified file relative path?
     *
     * @param path The relative path of the file.
     * @return true if accepted, false otherwise.
     */
    public boolean acceptFile(String path);

    /**
     * Returns a unique identifier associated with this filter. The identifier
     * is not required to be descriptive.
     * 
     * @return a unique identifier
     */
    String getUniqueIdentifier();
}
