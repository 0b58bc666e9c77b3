package oracle.ide.file;

import oracle.ide.Addin;
import oracle.ide.net.TraceFileSystemAccess;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemHelper;
import oracle.ide.net.URLFileSystemHelperDecorator;
import oracle.ideimpl.file.FileSystemActivityIndicator;

/**
 * Addin that initializes the file changes mechanism. The mechanism is
 * installed as soon as this addin's initialize() method is called.
 */
final class FileChangeAddin implements Addin
{
    /**
     * This is true unless the system property ide.file.table.helper.enabled is "true". The file
     * table helper is installed only when that property is set.
     */
    private static final boolean FILE_HELPER_DISABLED =
        !Boolean.getBoolean("ide.file.table.helper.enabled");

    @Override
    public void initialize()
    {
        FileSystemShutdownHook.install();
        IdeEventListener.install();

        if (!FILE_HELPER_DISABLED) {
            // Insert the file table helper after the last decorator that comes
            // before the trace file system access or the underlying helper.
            URLFileSystemHelper fileHelper = URLFileSystem.findHelper("file");

            if (fileHelper != null) {
                URLFileSystemHelperDecorator dependent = null;
                URLFileSystemHelper current = fileHelper;

                // Walk down the decorator chain, stopping at TraceFileSystemAccess or the first
                // non-decorator. The last decorator passed is where the new helper goes.
                while (current instanceof URLFileSystemHelperDecorator &&
                    !(current instanceof TraceFileSystemAccess)) {
                    dependent = (URLFileSystemHelperDecorator)current;

                    current = dependent.getHelper();
                }

                if (dependent != null) {
                    dependent.insertNextDecorator(new FileTableFileSystemHelper(fileHelper));
                } else {
                    URLFileSystem.registerHelper("file",
                        new FileTableFileSystemHelper(fileHelper));
                }
            }
        }

        // The activity indicator is installed only when this system property is "true".
        if (Boolean.getBoolean("file.system.activity.indicator")) {
            FileSystemActivityIndicator.install();
        }
    }
}
