package oracle.ide.file;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryFileTableTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startIde() throws Exception {
        TestIde.start(false);
    }

    @Test
    public void listsTheFilesAndFoldersOfTwoLevels() throws Exception {
        final File root = tmp.newFolder("root");
        TestIde.write(root, "a.txt", "a");
        TestIde.write(root, "sub/b.txt", "b");
        TestIde.write(root, "sub/deep/c.txt", "c");

        final FileSetTable table = FileSetTable.getInstance(TestIde.storage(tmp.getRoot()),
                                                            FileSet.getInstance(TestIde.dirURL(root)));

        assertEquals(new HashSet<>(Arrays.asList("a.txt", "sub/b.txt", "sub/deep/c.txt")),
                     new HashSet<>(table.getFilePaths()));
        assertEquals(new HashSet<>(Arrays.asList("sub/", "sub/deep/")),
                     new HashSet<>(table.getDirectoryPaths()));
    }
}
