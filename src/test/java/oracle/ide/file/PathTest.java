/*
 * Exercises Path, an ordered list of FileSets without duplicates, and LibraryPaths. Paths are
 * built from a system property, from a string with a chosen separator, from a legacy URLPath or
 * from FileSets. Folder entries become directory URLs and archive entries become jar roots.
 * Lookups by URL go to the first FileSet that accepts the URL, a path holding a filtered set
 * cannot turn back into a URLPath, and the list methods refuse or skip a FileSet already present.
 */
package oracle.ide.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.ide.net.URLFactory;
import oracle.ide.net.URLPath;
import oracle.ide.util.PatternFilters;
import oracle.javatools.data.HashStructure;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PathTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startIde() throws Exception {
        TestIde.start(false);
    }

    private static List<URL> roots(Iterable<FileSet> path) {
        final List<URL> roots = new ArrayList<>();
        for (FileSet fileSet : path)
            roots.add(fileSet.getRoot());
        return roots;
    }

    /**
     * Builds a FileSet on url whose filter includes only the given patterns; with none it accepts
     * every file, as the second set in the first-accepting test shows.
     */
    private static FileSet set(String url, String... includes) throws Exception {
        final PatternFilters filters = PatternFilters.getInstance(HashStructure.newInstance());
        for (String include : includes)
            filters.addInclude(include);
        return FileSet.getInstance(new URL(url), FileSetFilters.getFileSetFilter(filters));
    }

    @Test
    public void aPathPropertyOfAFolderAndAnArchiveGivesTablesOverBoth() throws Exception {
        final File dir = tmp.newFolder("classes").getCanonicalFile();
        TestIde.write(dir, "a/A.class", "A");
        // lib.jar is never created: the jar root and the containment check below come from the
        // path string alone.
        final File jar = new File(tmp.getRoot().getCanonicalFile(), "lib.jar");
        // Entries: the folder, a blank entry, the jar; the blank one yields no FileSet.
        System.setProperty("test.class.path",
                           dir + File.pathSeparator + " " + File.pathSeparator + jar);

        final Path path = Path.getPath("test.class.path");

        final URL jarRoot = URLFactory.newJarURL(jar, null);
        assertEquals(Arrays.asList(TestIde.dirURL(dir), jarRoot), roots(path));
        assertTrue(path.contains(URLFactory.newURL(jarRoot, "b/B.class")));
        assertEquals("a/A.class", path.toRelativePath(new File(dir, "a/A.class").toURI().toURL()));
        assertEquals(path, Path.getInstance(path.toURLPath()));
        // A table over the first entry lists the one class file, relative to the folder.
        assertEquals(Collections.singletonList("a/A.class"),
                     new ArrayList<>(FileSetTable.getInstance(TestIde.storage(tmp.getRoot()), path.get(0))
                                                 .getFilePaths()));
    }

    @Test
    public void pathStringsSplitOnALiteralSeparatorSkippingBlanksAndRepeats() throws Exception {
        final File dir = tmp.newFolder("d").getCanonicalFile();
        final File zip = new File(dir, "lib.ZIP");

        // With '|' as separator the string reads folder, blank, zip, empty, folder: blank and
        // empty entries are dropped, the repeated folder is kept once, and the upper-case .ZIP
        // still becomes a jar root.
        final Path path = Path.toPath(dir + "| |" + zip + "||" + dir, '|');

        assertEquals(Arrays.asList(TestIde.dirURL(dir), URLFactory.newJarURL(zip, null)), roots(path));
        assertTrue(Path.getPath("test.unset.path").isEmpty());
    }

    @Test
    public void onlyUnfilteredPathsBecomeUrlPaths() throws Exception {
        final URLPath legacy = new URLPath();
        legacy.add(new URL("file:/w/classes"));
        legacy.add(new URL("file:/w/lib.jar"));

        final Path path = Path.getInstance(legacy);

        // Neither location exists, so the choice between folder and archive rests on the names:
        // classes gains a trailing slash and lib.jar becomes a jar root.
        assertEquals(Arrays.asList(new URL("file:/w/classes/"), new URL("jar:file:/w/lib.jar!/")), roots(path));
        final List<URL> back = new ArrayList<>();
        path.toURLPath().forEach(back::add);
        assertEquals(roots(path), back);
        // A FileSet with an include pattern makes the path filtered, so the conversion fails with
        // IllegalStateException.
        path.add(set("file:/w/src/", "**/*.java"));
        assertThrows(IllegalStateException.class, path::toURLPath);
    }

    @Test
    public void theFirstFileSetThatAcceptsAUrlGivesItsRelativePath() throws Exception {
        final Path path = Path.getInstance(set("file:/w/", "**/*.java"), set("file:/w/sub/"));

        // sub/A.java passes the first set, so its path is relative to /w/. sub/a.txt fails that
        // filter and falls to the second set, giving a.txt. /w/a.txt passes neither, giving null.
        assertEquals("sub/A.java", path.toRelativePath(new URL("file:/w/sub/A.java")));
        assertEquals("a.txt", path.toRelativePath(new URL("file:/w/sub/a.txt")));
        assertNull(path.toRelativePath(new URL("file:/w/a.txt")));
        assertFalse(path.contains(new URL("file:/w/a.txt")));
        assertTrue(path.contains(new URL("file:/w/other/")));
        assertFalse(path.contains(new URL("file:/x/A.java")));
    }

    @Test
    public void aPathKeepsDuplicatesOut() throws Exception {
        final FileSet a = set("file:/w/a/"), b = set("file:/w/b/"), c = set("file:/w/c/");
        final Path path = Path.getInstance(a, b, a);

        assertEquals(Arrays.asList(a, b), path);
        // A set equal to a, whose root lacks the trailing slash, is a duplicate: add returns false
        // instead of throwing.
        assertFalse(path.add(set("file:/w/a")));
        assertThrows(IllegalArgumentException.class, () -> path.add(0, b));
        assertThrows(IllegalArgumentException.class, () -> path.set(0, b));
        // c goes in at 0 before a is refused, so the list is left as c, a, b.
        assertThrows(IllegalArgumentException.class, () -> path.addAll(0, Arrays.asList(c, a)));
        assertEquals(Arrays.asList(c, a, b), path);
        // Replacing a with an equal set at its own index is allowed and returns the old instance.
        assertSame(a, path.set(1, set("file:/w/a/")));
        // The cast selects the List contains(Object) overload rather than the lookup by URL.
        assertTrue(path.contains((Object) a));
        assertEquals(c, path.remove(0));
        // Only c is new, so it moves to the end: a, b, c.
        assertTrue(path.addAll(Arrays.asList(b, c, a)));
        assertEquals(Arrays.asList(a, b, c), path);
        // retainAll leaves c; then a is added, removed and added again, ending as c, a.
        assertTrue(path.retainAll(Arrays.asList(c)));
        assertTrue(path.add(a));
        assertTrue(path.removeAll(Arrays.asList(a)));
        assertTrue(path.add(a));
        assertEquals(Arrays.asList(c, a), path);
        path.clear();
        assertTrue(path.add(c));
    }

    @Test
    public void libraryPathsAreEqualByNameSourcePathAndClassPath() throws Exception {
        final Path src = Path.getInstance(set("file:/w/src/")), classes = Path.getInstance(set("file:/w/classes/"));
        final LibraryPaths lib = LibraryPaths.getInstance("lib", src, classes);

        // Roots without trailing slashes give equal paths, so the two instances are equal and hash
        // alike.
        final LibraryPaths same = LibraryPaths.getInstance("lib", Path.getInstance(set("file:/w/src")),
                                                           Path.getInstance(set("file:/w/classes")));
        assertEquals(lib, same);
        assertEquals(lib.hashCode(), same.hashCode());
        // Swapping the source and class paths gives an unequal instance.
        assertNotEquals(lib, LibraryPaths.getInstance("lib", classes, src));
        assertNotEquals(lib, LibraryPaths.getInstance("other", src, classes));
        assertNotEquals(lib, LibraryPaths.getInstance("lib", src, Path.getInstance()));
        assertEquals(LibraryPaths.getInstance(null, src, classes), LibraryPaths.getInstance("", src, classes));
    }
}
