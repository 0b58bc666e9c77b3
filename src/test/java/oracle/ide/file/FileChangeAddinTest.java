package oracle.ide.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;

import oracle.ide.net.TraceFileSystemAccess;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemHelperDecorator;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 1: the start installs the IDE event listener and the file table helper (ShutdownTest: the hooks). */
public class FileChangeAddinTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startIde() throws Exception {
        // Set before the IDE starts so the setting is in place for the start and for the
        // initialize call below.
        System.setProperty("ide.file.table.helper.enabled", "true");
        TestIde.start(false);
    }

    @Test
    public void initializeInstallsTheMechanism() throws Exception {
        // The trace access wrapped in a decorator gives initialize a chain to splice into; the
        // asserts below check the table helper lands between the two.
        final URLFileSystemHelperDecorator decorator =
            new URLFileSystemHelperDecorator(new TraceFileSystemAccess(URLFileSystem.findHelper("file")));
        URLFileSystem.registerHelper("file", decorator);

        new FileChangeAddin().initialize();

        // the file table helper goes after the last decorator before the trace access
        assertTrue(decorator.getHelper() instanceof FileTableFileSystemHelper);
        assertTrue(((URLFileSystemHelperDecorator) decorator.getHelper()).getHelper()
                   instanceof TraceFileSystemAccess);
        final File dir = tmp.newFolder("p");
        TestIde.write(dir, "a.txt", "a");
        final URL dirURL = TestIde.dirURL(dir);
        // A listing through the rebuilt chain must still reach the disk and return the file just
        // written.
        assertEquals(URLFactory.newURL(dirURL, "a.txt"), URLFileSystem.ls(dirURL)[0].getURL());

        // the IDE event listener activates the tables of an opened project
        TestIde.openProject(dirURL, dirURL);
        assertFalse(FileTable.getActiveFileTablesContaining(dirURL).isEmpty());
    }
}
