/*
 * Checks that directory-backed FileSetTables with a change listener report changes without being
 * refreshed. The table helper reads each table's file list before any listener is added, so later
 * changes are measured against that list. One test makes changes on disk and follows the per-root
 * watcher thread until the last listener is removed. The other calls FileTable's static
 * invalidation methods and checks that two overlapping tables each hear of the changes with paths
 * relative to their own root.
 */
package oracle.ide.file;

import static oracle.ide.file.ChangeCollector.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 6: activated directory tables are told of changes without a call to refresh. */
public class LiveChangesTest {
    /**
     * Fixed last-modified time in milliseconds. Setting it gives a file a timestamp other than the
     * one the table recorded, which is how the tests make a MODIFIED change, in one case with no
     * change of content.
     */
    private static final long OLD = 1_500_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startIde() throws Exception {
        TestIde.start(false);
    }

    /**
     * Gets the table over root, kept in the application storage of a workspace file in storageDir,
     * and returns it with its file list already read.
     */
    static FileSetTable table(File storageDir, File root) throws Exception {
        final FileSetTable table = FileSetTable.getInstance(TestIde.storage(storageDir),
                                                            FileSet.getInstance(TestIde.dirURL(root)));
        table.getFilePaths(); // built before it is watched
        return table;
    }

    @Test
    public void changesOnDiskReachTheListenerUntilItIsRemoved() throws Exception {
        final File root = tmp.newFolder("root");
        final File a = TestIde.write(root, "a.txt", "a");
        TestIde.write(root, "sub/b.txt", "b");
        final FileSetTable table = table(tmp.getRoot(), root);
        final ChangeCollector listener = new ChangeCollector(TestIde.dirURL(root));
        table.addFileChangeListener(listener);

        TestIde.write(root, "a.txt", "changed");
        assertTrue(a.setLastModified(OLD));
        TestIde.write(root, "new.txt", "new");
        assertTrue(new File(root, "sub/b.txt").delete());
        TestIde.write(root, "sub2/c.txt", "c");
        // Each entry is the change kind and the path relative to root; the new folder sub2 shows
        // up only through its file. The set that await returns is compared with the one it was
        // given, so a mismatch shows what did arrive.
        final Set<String> expected = set("MODIFIED a.txt", "ADDED new.txt", "REMOVED sub/b.txt", "ADDED sub2/c.txt");
        assertEquals(expected, listener.await(expected));
        // the new folder is watched too
        TestIde.write(root, "sub2/d.txt", "d");
        assertEquals(set("ADDED sub2/d.txt"), listener.await(set("ADDED sub2/d.txt")));

        // the last listener removed: nothing is queued any more, the watcher stops
        assertTrue(watcherRunning(root));
        table.removeFileChangeListener(listener);
        // With no listener left, invalidating a new file inside the root must not queue a
        // validation on the table.
        final URL e = TestIde.write(root, "e.txt", "e").toURI().toURL();
        FileTable.invalidateFile(e, false);
        assertFalse(((DirectoryFileTable) table).hasPendingValidation());
        // The watcher thread ends in its own time, so its name is polled every 100 ms for up to 20
        // s before the final check.
        final long end = System.currentTimeMillis() + 20_000;
        while (watcherRunning(root) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(watcherRunning(root));
        // Neither the disk write of e.txt nor its invalidation was handed to the removed
        // collector.
        assertTrue(listener.deliveries.isEmpty());
    }

    /**
     * Finds the watcher of root by thread name alone: a live thread named DirectoryWatcher
     * followed by the root's directory URL.
     */
    static boolean watcherRunning(File root) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DirectoryWatcher " + TestIde.dirURL(root))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void invalidationsReachEveryActiveTableContainingTheURL() throws Exception {
        final File root = tmp.newFolder("root");
        TestIde.write(root, "a.txt", "a");
        final File b = TestIde.write(root, "sub/b.txt", "b");
        TestIde.write(root, "sub/old.txt", "old");
        final File d = TestIde.write(root, "sub/deep/d.txt", "d");
        final FileSetTable rootTable = table(tmp.getRoot(), root);
        final FileSetTable subTable = table(tmp.getRoot(), new File(root, "sub"));
        // changed before the tables are watched
        assertTrue(b.setLastModified(OLD));
        assertTrue(new File(root, "sub/old.txt").renameTo(new File(root, "sub/new.txt")));
        assertTrue(d.setLastModified(OLD)); // in a known subfolder: only a recursive refresh sees it
        TestIde.write(root, "z.txt", "z");
        final ChangeCollector rootListener = new ChangeCollector(TestIde.dirURL(root));
        final ChangeCollector subListener = new ChangeCollector(TestIde.dirURL(new File(root, "sub")));
        rootTable.addFileChangeListener(rootListener);
        subTable.addFileChangeListener(subListener);

        final URL sub = TestIde.dirURL(new File(root, "sub"));
        // false marks a disk change rather than a buffer change; b lies under both roots, so both
        // tables hear of it.
        FileTable.invalidateFile(b.toURI().toURL(), false);
        // The rename hint is reported on both sides: the removal of old.txt names new.txt, and the
        // addition of new.txt names old.txt.
        FileTable.invalidateDirectory(sub, new URL(sub, "old.txt"), new URL(sub, "new.txt"));
        FileTable.invalidateDirectory(sub, true);

        // one FileChanges each; z.txt, outside the invalidated folder, is not looked at
        assertEquals(set("MODIFIED sub/b.txt", "REMOVED sub/old.txt hint sub/new.txt",
                         "ADDED sub/new.txt hint sub/old.txt", "MODIFIED sub/deep/d.txt"), rootListener.next());
        // The same four changes reach the sub table, with paths relative to sub instead of to
        // root.
        assertEquals(set("MODIFIED b.txt", "REMOVED old.txt hint new.txt", "ADDED new.txt hint old.txt",
                         "MODIFIED deep/d.txt"), subListener.next());
        rootTable.removeFileChangeListener(rootListener);
        subTable.removeFileChangeListener(subListener);
    }
}
