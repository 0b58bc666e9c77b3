package oracle.ide.file;

/**
 * Thrown when the changes for a version of a {@link FileScope} have expired.
 *
 * @see FileScope
 */
public class FileChangesExpiredException extends Exception
{
    public FileChangesExpiredException()
    {
    }

    public FileChangesExpiredException(String message)
    {
        super(message);
    }

    /**
     * For version 7 and last expired version 9, the message reads "Version 7 has expired.  Last
     * expired version was 9."
     */
    FileChangesExpiredException(int version, int lastExpiredVersion)
    {
        super("Version " + version + " has expired.  Last expired version was "+
              lastExpiredVersion + ".");
    }
}
