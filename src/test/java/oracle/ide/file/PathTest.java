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
        final File jar = new File(tmp.getRoot().getCanonicalFile(), "lib.jar");
        System.setProperty("test.class.path",
                           dir + File.pathSeparator + " " + File.pathSeparator + jar);

        final Path path = Path.getPath("test.class.path");

        final URL jarRoot = URLFactory.newJarURL(jar, null);
        assertEquals(Arrays.asList(TestIde.dirURL(dir), jarRoot), roots(path));
        assertTrue(path.contains(URLFactory.newURL(jarRoot, "b/B.class")));
        assertEquals("a/A.class", path.toRelativePath(new File(dir, "a/A.class").toURI().toURL()));
        assertEquals(path, Path.getInstance(path.toURLPath()));
        assertEquals(Collections.singletonList("a/A.class"),
                     new ArrayList<>(FileSetTable.getInstance(TestIde.storage(tmp.getRoot()), path.get(0))
                                                 .getFilePaths()));
    }
}
