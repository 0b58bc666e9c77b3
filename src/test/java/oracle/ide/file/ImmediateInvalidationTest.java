/*
 * With the system property set before the IDE starts, invalidateFile refreshes a directory table
 * at once instead of leaving a validation pending. The test builds the table through
 * LiveChangesTest.table, gives a file a new time, invalidates it and then checks both the table's
 * pending state and the listener's delivery.
 */
package oracle.ide.file;

import static oracle.ide.file.ChangeCollector.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 6 with -Doracle.ide.file.immediate.invalidation=true (read when DirectoryFileTable loads). */
public class ImmediateInvalidationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startIde() throws Exception {
        // The property is set before TestIde.start, so it is already in place when the IDE starts.
        System.setProperty("oracle.ide.file.immediate.invalidation", "true");
        TestIde.start(false);
    }

    @Test
    public void anInvalidationRefreshesAtOnce() throws Exception {
        final File root = tmp.newFolder("root");
        final File a = TestIde.write(root, "a.txt", "a");
        final FileSetTable table = LiveChangesTest.table(tmp.getRoot(), root);
        // The new time differs from the one the table listed, so the refresh sees a change;
        // assertTrue fails the test if the file system refuses the time.
        assertTrue(a.setLastModified(1_500_000_000_000L));
        final ChangeCollector listener = new ChangeCollector(TestIde.dirURL(root));
        table.addFileChangeListener(listener);

        FileTable.invalidateFile(a.toURI().toURL(), false);
        // nothing left queued or scheduled: the refresh has run
        assertFalse(((DirectoryFileTable) table).hasPendingValidation());
        // The listener receives a single MODIFIED for the file whose time was changed.
        assertEquals(set("MODIFIED a.txt"), listener.next());
        // Removing the listener leaves the table without it once the test ends.
        table.removeFileChangeListener(listener);
    }
}
