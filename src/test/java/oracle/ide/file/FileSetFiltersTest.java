/*
 * Tests the static factories of FileSetFilters and the FileSet class, building most filters from
 * PatternFilters through the patterns helper. The IDE is started once for the class, and after
 * each test the global ignore list is emptied so that patterns one test sets cannot leak into
 * another test's global filter. The tests check when a filter counts as accept-all and how
 * intersections and unions combine their members, name themselves, compare and judge files and
 * folders. They also check that the global filter is kept until the ignore list changes, and how a
 * FileSet normalises its root and judges URLs.
 */
package oracle.ide.file;

import static oracle.ide.file.FileSetFilters.getAcceptAllFilter;
import static oracle.ide.file.FileSetFilters.getFileSetFilter;
import static oracle.ide.file.FileSetFilters.getGlobalFilter;
import static oracle.ide.file.FileSetFilters.getIntersectionFilter;
import static oracle.ide.file.FileSetFilters.getUnionFilter;
import static oracle.ide.file.FileSetFilters.isAcceptAllFilter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import oracle.ide.Ide;
import oracle.ide.config.GlobalIgnoreList;
import oracle.ide.util.IntersectedFilters;
import oracle.ide.util.PatternFilters;
import oracle.javatools.data.HashStructure;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSetFiltersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startIde() throws Exception {
        TestIde.start(false);
    }

    @After
    public void emptyTheIgnoreList() {
        // Calling setPatterns with no arguments leaves the list empty;
        // theGlobalFilterIsRebuiltWhenTheIgnoreListChanges expects "a/x.bak" to be accepted before
        // it sets its own patterns, so that test depends on this reset.
        ignoreList().setPatterns();
    }

    private static GlobalIgnoreList ignoreList() {
        // The ignore list is read from the IDE settings under the key "global-ignore-list"; the
        // cast relies on the started IDE holding a GlobalIgnoreList there.
        return (GlobalIgnoreList) Ide.getSettings().getData("global-ignore-list");
    }

    /** A filter of "+pattern" includes and "-pattern" excludes. */
    private static FileSetFilter patterns(String... patterns) {
        // Each call builds a new PatternFilters on its own HashStructure, so filters from separate
        // calls share no state; the equality checks below compare such separately built filters.
        final PatternFilters filters = PatternFilters.getInstance(HashStructure.newInstance());
        for (String pattern : patterns) {
            // Only a leading "+" makes an include; any other pattern is an exclude, and its first
            // character is dropped either way.
            if (pattern.startsWith("+"))
                filters.addInclude(pattern.substring(1));
            else
                filters.addExclude(pattern.substring(1));
        }
        // Patterns keep the order they were added in: patterns("+a*", "+b*") shows up as "+a*+b*"
        // inside the merged identifier checked below.
        return getFileSetFilter(filters);
    }

    @Test
    public void aFilteredFileSetTableLeavesOutProjectFilesAndTheIgnoreList() throws Exception {
        final File root = tmp.newFolder("root");
        for (String path : new String[] { "a.txt", "b.java", "app.jws", "sub/c.txt", "sub/p.jpr", "tmp/d.txt" })
            TestIde.write(root, path, path);
        ignoreList().setPatterns("tmp/");

        // The root URL is given without a trailing slash; FileSet.getInstance adds one, as
        // fileSetsNormaliseTheirRootsAndJudgeUrlsByTheirFilter shows.
        final FileSet fileSet = FileSet.getInstance(new URL("file", "", root.getPath()),
                                                    patterns("+**/*.txt", "+**/*.jpr", "+*.jws"));
        final FileSetTable table = FileSetTable.getInstance(TestIde.storage(tmp.getRoot()), fileSet);

        assertEquals(new HashSet<>(Arrays.asList("a.txt", "sub/c.txt")), new HashSet<>(table.getFilePaths()));
    }

    @Test
    public void noPatternsOrALoneIncludeOfEverythingAcceptAll() {
        // A null filter of either kind gives the accept-all filter.
        assertTrue(isAcceptAllFilter(getFileSetFilter((PatternFilters) null)));
        assertTrue(isAcceptAllFilter(getFileSetFilter((IntersectedFilters) null)));
        assertTrue(isAcceptAllFilter(patterns()));
        assertTrue(isAcceptAllFilter(patterns("+**")));
        // A lone "+**" accepts all. Adding any exclude, having only an exclude, or having a
        // narrower include such as "+*" does not.
        assertFalse(isAcceptAllFilter(patterns("+**", "-*.bak")));
        assertFalse(isAcceptAllFilter(patterns("-**")));
        assertFalse(isAcceptAllFilter(patterns("+*")));
    }

    @Test
    public void intersectionsDropAcceptAllAndMergePatternFilters() {
        final FileSetFilter txt = patterns("+**/*.txt"), notB = patterns("-b*");

        // A one-member intersection returns that member itself, and accept-all members are
        // dropped, so intersecting with accept-all returns the other filter unchanged.
        assertSame(txt, getIntersectionFilter(txt));
        assertSame(txt, getIntersectionFilter(getAcceptAllFilter(), txt));
        assertSame(txt, getIntersectionFilter(txt, getAcceptAllFilter()));
        // An intersection with no members accepts everything.
        assertTrue(isAcceptAllFilter(getIntersectionFilter()));

        final FileSetFilter merged = getIntersectionFilter(getIntersectionFilter(txt, notB), patterns("+a*", "+b*"));
        assertEquals("+**/*.txt&&-b*&&+a*+b*", merged.getUniqueIdentifier());
        assertTrue(merged.acceptFile("a.txt"));
        assertFalse(merged.acceptFile("b.txt") || merged.acceptFile("a.java") || merged.acceptFile("c.txt"));
        assertEquals(getIntersectionFilter(txt, notB), getIntersectionFilter(txt, notB));

        // A member of another kind is checked in turn.
        final FileSetFilter serial = getIntersectionFilter(txt, getUnionFilter(patterns("+a*"), patterns("+c*")));
        // A union member stays a single member: its own identifier "+a*||+c*" follows the "&&",
        // and it is checked in turn with the others.
        assertEquals("+**/*.txt&&+a*||+c*", serial.getUniqueIdentifier());
        assertTrue(serial.acceptFile("a.txt") && serial.acceptFile("c.txt"));
        assertFalse(serial.acceptFile("b.txt") || serial.acceptFile("a.java"));
        assertEquals(serial, getIntersectionFilter(txt, getUnionFilter(patterns("+a*"), patterns("+c*"))));
        assertEquals(serial.hashCode(),
                     getIntersectionFilter(txt, getUnionFilter(patterns("+a*"), patterns("+c*"))).hashCode());
        // Member order is part of identity, so the same two members in the other order give an
        // unequal filter.
        assertNotEquals(serial, getIntersectionFilter(getUnionFilter(patterns("+a*"), patterns("+c*")), txt));
    }

    @Test
    public void unionsAcceptWhatAnyMemberAccepts() {
        final FileSetFilter txt = patterns("+**/*.txt"), src = patterns("+src/");

        // A union with the accept-all filter collapses to the accept-all instance itself.
        assertSame(getAcceptAllFilter(), getUnionFilter(txt, getAcceptAllFilter()));
        final FileSetFilter union = getUnionFilter(txt, src);
        // A file passes if either member accepts it; "doc/A.java" is neither a .txt file nor under
        // "src/", so it fails.
        assertTrue(union.acceptFile("doc/a.txt") && union.acceptFile("src/A.java"));
        assertFalse(union.acceptFile("doc/A.java"));
        assertTrue(union.acceptDirectory("src/") && union.acceptDirectory("doc/"));
        // Union members are joined with "||" in order, and swapping the members gives an unequal
        // filter.
        assertEquals("+**/*.txt||+src/", union.getUniqueIdentifier());
        assertEquals(union, getUnionFilter(txt, src));
        assertNotEquals(union, getUnionFilter(src, txt));
        final FileSetFilter none = getUnionFilter();
        // An empty union accepts nothing, the opposite of an empty intersection, which accepts
        // everything.
        assertFalse(none.acceptFile("a.txt") || none.acceptDirectory("a/"));
    }

    @Test
    public void foldersAreEnteredUnlessTheFiltersRuleThemOut() {
        // the filters tell "src/a/" true, "src/" undecided and "src/gen/" false
        final FileSetFilter src = patterns("+src/", "-src/gen/");
        // The added "-doc/" says nothing about "src/", so the merged filter must judge the "src"
        // folders exactly as the plain filter does.
        final FileSetFilter merged = getIntersectionFilter(src, patterns("-doc/"));
        for (FileSetFilter filter : Arrays.asList(src, merged)) {
            // An undecided folder such as "src/" is still entered; only a folder the patterns
            // exclude is refused.
            assertTrue(filter.acceptDirectory("src/a/") && filter.acceptDirectory("src/"));
            assertFalse(filter.acceptDirectory("src/gen/"));
        }
    }

    @Test
    public void theGlobalFilterIsRebuiltWhenTheIgnoreListChanges() {
        final FileSetFilter global = getGlobalFilter();
        // With the ignore list unchanged, the same instance is returned again.
        assertSame(global, getGlobalFilter());
        assertFalse(global.acceptFile("app.jws") || global.acceptFile("a/b/p.jpr"));
        // "a/p.jpr.txt" passes because the exclude only matches names ending in ".jpr", and
        // "a/x.bak" passes because nothing yet excludes it.
        assertTrue(global.acceptFile("a/p.jpr.txt") && global.acceptFile("a/x.bak"));

        ignoreList().setPatterns("**/*.bak", "CVS/");

        final FileSetFilter rebuilt = getGlobalFilter();
        // Changing the ignore list makes getGlobalFilter build a new filter.
        assertNotSame(global, rebuilt);
        // The rebuilt filter is the intersection of the fixed project-file patterns and the
        // ignore-list patterns, each starting from "+**".
        assertEquals("+**-**/*.jpr-**/*.jws&&+**-**/*.bak-CVS/", rebuilt.getUniqueIdentifier());
        assertFalse(rebuilt.acceptFile("a/x.bak") || rebuilt.acceptDirectory("CVS/") || rebuilt.acceptFile("p.jpr"));
        assertTrue(rebuilt.acceptFile("a/x.txt") && rebuilt.acceptDirectory("a/"));
    }

    @Test
    public void fileSetsNormaliseTheirRootsAndJudgeUrlsByTheirFilter() throws Exception {
        // A file URL ending in ".jar", or in ".ZIP" in upper case, becomes a "jar:" root ending in
        // "!/". A jar URL that already names a folder inside the archive is kept as it is.
        assertEquals(new URL("jar:file:/w/lib.jar!/"), FileSet.getInstance(new URL("file:/w/lib.jar")).getRoot());
        assertEquals(new URL("jar:file:/w/LIB.ZIP!/"), FileSet.getInstance(new URL("file:/w/LIB.ZIP")).getRoot());
        assertEquals(new URL("jar:file:/w/lib.jar!/a/"), FileSet.getInstance(new URL("jar:file:/w/lib.jar!/a/")).getRoot());
        // A file URL that names no archive gets a trailing slash.
        assertEquals(new URL("file:/w/dir/"), FileSet.getInstance(new URL("file:/w/dir")).getRoot());

        final FileSet set = FileSet.getInstance(new URL("file:/w/dir/"), patterns("+**/*.txt", "-gen/"));
        // A URL is contained when it lies under the root and the filter accepts it; the folder
        // "a/" counts even though the patterns only name .txt files.
        assertTrue(set.contains(new URL("file:/w/dir/a/b.txt")) && set.contains(new URL("file:/w/dir/a/")));
        // "file:/w/dir2/b.txt" starts with the same text as the root but is not under
        // "file:/w/dir/", so it is not contained.
        assertFalse(set.contains(new URL("file:/w/dir/a/b.java")) || set.contains(new URL("file:/w/dir/gen/"))
                    || set.contains(new URL("file:/w/dir2/b.txt")));
        assertEquals("a/", set.getRelativePath(new URL("file:/w/dir/a/")));
        // getRelativePath gives null both for a path the filter rejects (inside "gen/") and for a
        // URL outside the root.
        assertNull(set.getRelativePath(new URL("file:/w/dir/gen/b.txt")));
        assertNull(set.getRelativePath(new URL("file:/w/b.txt")));

        final FileSet same = FileSet.getInstance(new URL("file:/w/dir"), patterns("+**/*.txt", "-gen/"));
        // The root given without a slash normalises to the same root, so the two sets are equal
        // and hash alike.
        assertEquals(set, same);
        assertEquals(set.hashCode(), same.hashCode());
        assertNotEquals(set, FileSet.getInstance(new URL("file:/w/dir/"), patterns("+**/*.txt")));
        // intern gives one shared instance for equal sets.
        assertSame(set.intern(), same.intern());
    }
}
