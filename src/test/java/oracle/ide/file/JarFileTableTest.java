/*
 * Tests JarFileTable, the table FileSetTable.getInstance builds for a FileSet over a jar. The
 * tests cover listing, lookups by path and by id, entry times and lengths, the changes between two
 * versions of a rewritten jar, and tables rooted at a folder inside the jar. They also check how
 * active and inactive tables learn of a rewrite. The jar helper writes each archive with given
 * entry times and then sets the file's own time, and each rewrite below uses a later file time
 * than the one before.
 */
package oracle.ide.file;

import static oracle.ide.file.ChangeCollector.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import oracle.ide.net.URLFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarFileTableTest {
    /**
     * Default entry time and base file time; the rewrites add 10_000, 20_000 and 30_000 ms to it.
     */
    private static final long T = 1_600_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startIde() throws Exception {
        TestIde.start(false);
    }

    /** Writes a jar of "name" or "name@time" entries (time T by default) and sets the jar's file time. */
    static File jar(File file, long fileTime, String... entries) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (String e : entries) {
                // "name@time" splits into the entry name and its time; a name without "@" gets T.
                final String[] nameTime = e.split("@");
                final JarEntry entry = new JarEntry(nameTime[0]);
                entry.setTime(nameTime.length > 1 ? Long.parseLong(nameTime[1]) : T);
                out.putNextEntry(entry);
                // Folder entries (ending in "/") are empty; a file entry holds its own name, so
                // its length equals the name's length, for example 9 for "pkg/b.txt".
                out.write(nameTime[0].endsWith("/") ? new byte[0] : nameTime[0].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        // assertTrue fails the test if the file system refuses the time.
        assertTrue(file.setLastModified(fileTime));
        return file;
    }

    @Test
    public void listsAJarAndReportsTheChangesOfItsRewrite() throws Exception {
        final File file = jar(tmp.newFile("x.jar"), T, "a.txt", "pkg/", "pkg/b.txt", "pkg/sub/c.txt");
        final FileSetTable table = FileSetTable.getInstance(TestIde.storage(tmp.getRoot()),
                                                            FileSet.getInstance(file.toURI().toURL()));
        assertTrue(table instanceof JarFileTable);

        assertEquals(new HashSet<>(Arrays.asList("a.txt", "pkg/b.txt", "pkg/sub/c.txt")),
                     new HashSet<>(table.getFilePaths()));
        // Only "pkg/" is a real folder entry, yet "pkg/sub/", implied by "pkg/sub/c.txt", is
        // listed too.
        assertEquals(new HashSet<>(Arrays.asList("pkg/", "pkg/sub/")), new HashSet<>(table.getDirectoryPaths()));
        // getSubdirectories gives bare names without a slash, and getFiles gives only the direct
        // children of the folder.
        assertEquals(Arrays.asList("pkg"), new ArrayList<>(table.getSubdirectories("")));
        assertEquals(Arrays.asList("b.txt"), new ArrayList<>(table.getFiles("pkg/")));
        final URL b = table.locate("pkg/b.txt");
        // The URL is "jar:", the jar's file URL, "!/" and the entry path; an entry not in the jar
        // gives null.
        assertEquals("jar:" + file.toURI().toURL() + "!/pkg/b.txt", b.toString());
        assertNull(table.locate("pkg/none.txt"));
        final int id = table.getId(b);
        assertEquals(b, table.getURL(id));
        assertEquals(T, table.getLastModified(id));
        // The entry's id leads back to the same URL, its time is T and its length is the 9 bytes
        // written.
        assertEquals("pkg/b.txt".length(), table.getLength(id));

        final ChangeCollector collector = new ChangeCollector(URLFactory.newJarURL(file, null));
        final FileChanges[] seen = new FileChanges[1];
        // Asking with version 0 and cookie -1 returns the table's current version and cookie,
        // saved here as the point to ask from later.
        table.getChangesSince(0, -1, (scope, changes) -> seen[0] = changes);
        final int version = seen[0].getVersion();
        final long cookie = seen[0].getCookie();
        // In the rewrite, a.txt gets a time 4000 ms later, pkg/sub/c.txt is left out and d.txt is
        // new, while pkg/b.txt keeps its time and so is not reported.
        jar(file, T + 10_000, "a.txt@" + (T + 4000), "pkg/", "pkg/b.txt", "d.txt");
        table.refresh((scope, changes) -> seen[0] = changes);
        final Set<String> expected = set("ADDED d.txt", "MODIFIED a.txt", "REMOVED pkg/sub/c.txt");
        assertEquals(expected, collector.describe(seen[0]));
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "pkg/b.txt", "d.txt")), new HashSet<>(table.getFilePaths()));
        seen[0] = null;
        table.getChangesSince(version, cookie, (scope, changes) -> seen[0] = changes);
        // Asking from the saved version and cookie gives the same set of changes that the refresh
        // delivered.
        assertEquals(expected, collector.describe(seen[0]));
    }

    @Test
    public void aFolderInsideTheJarListsOnlyItsEntriesRelativeToIt() throws Exception {
        // "pkgs/d.txt" starts with the same letters as "pkg/" but lies outside it, so the table
        // must not list it.
        final File file = jar(tmp.newFile("x.jar"), T, "a.txt", "pkg/", "pkg/b.txt", "pkg/sub/c.txt", "pkgs/d.txt");
        final FileSetTable table = FileSetTable.getInstance(TestIde.storage(tmp.getRoot()),
            FileSet.getInstance(URLFactory.newJarURL(file, "pkg/")));

        // before the table is built, locate asks the jar itself
        assertEquals(URLFactory.newJarURL(file, "pkg/sub/c.txt"), table.locate("sub/c.txt"));
        // A path is taken relative to "pkg/", so "a.txt" at the top of the jar is not found.
        assertNull(table.locate("a.txt"));
        // the "pkg/" entry itself is no file of the table
        assertEquals(new HashSet<>(Arrays.asList("b.txt", "sub/c.txt")), new HashSet<>(table.getFilePaths()));
        // Folder paths are also relative to "pkg/", so "pkg/sub/" is listed as "sub/".
        assertEquals(Arrays.asList("sub/"), new ArrayList<>(table.getDirectoryPaths()));
        assertEquals(Arrays.asList("c.txt"), new ArrayList<>(table.getFiles("sub/")));
    }

    @Test
    public void activeTablesPickUpARewrittenJar() throws Exception {
        final File file = jar(tmp.newFile("x.jar"), T, "a.txt");
        final JarFileTable table = (JarFileTable) FileSetTable.getInstance(TestIde.storage(tmp.getRoot()),
            FileSet.getInstance(URLFactory.newJarURL(file, null)));
        final ChangeCollector listener = new ChangeCollector(URLFactory.newJarURL(file, null));
        // Reading the paths builds the table before the listener is added.
        table.getFilePaths();

        // the file watcher of the activated table sees the rewrite
        table.addFileChangeListener(listener);
        jar(file, T + 10_000, "a.txt", "b.txt");
        assertEquals(set("ADDED b.txt"), listener.next());

        // rewritten while inactive (no watcher): invalidateJar, given an entry's URL, schedules the refresh
        table.removeFileChangeListener(listener);
        jar(file, T + 20_000, "a.txt", "b.txt", "c.txt");
        table.addFileChangeListener(listener);
        // The URL passed names an entry inside the jar, not the jar itself.
        FileTable.invalidateJar(URLFactory.newJarURL(file, "a.txt"));
        assertTrue(table.hasPendingValidation());
        assertEquals(set("ADDED c.txt"), listener.next());

        // invalidateAllJars: the next read refreshes
        table.removeFileChangeListener(listener);
        jar(file, T + 30_000, "a.txt", "b.txt");
        table.addFileChangeListener(listener);
        // Still 3: while inactive the table has not read the rewrite down to two entries.
        assertEquals(3, table.getFilePaths().size());
        FileTable.invalidateAllJars();
        assertTrue(table.hasPendingValidation());
        // The read runs the pending refresh, which clears the pending state and delivers the
        // removal of c.txt.
        assertEquals(2, table.getFilePaths().size());
        assertFalse(table.hasPendingValidation());
        assertEquals(set("REMOVED c.txt"), listener.next());
        // both at once: the one refresh also records the jar-wide invalidation
        FileTable.invalidateAllJars();
        table.invalidate();
        table.getFilePaths();
        // After both invalidations a single read leaves nothing pending.
        assertFalse(table.hasPendingValidation());
        table.removeFileChangeListener(listener);
    }
}
