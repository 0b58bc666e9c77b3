/*
 * Checks that the two kinds of stored file-table records read back what was written. A NameBlock
 * of file or folder names is filled in memory, turned into bytes with toByteArray and parsed again
 * with getFileNameBlock or getDirectoryNameBlock. A DataStore is saved into a NameSpace of
 * temporary storage and reopened by getInstance with the count of entries to read; it is then
 * extended, changed and saved again to check a second round trip.
 */
package oracle.ide.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import oracle.ide.persistence.NameSpace;
import oracle.ide.util.IntHashMap;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The stored records of a file table read back what was written. */
public class FileTableRecordsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startIde() throws Exception {
        TestIde.start(false);
    }

    @Test
    public void nameBlocksKeepNamesParentsAndChangeTypes() throws Exception {
        // The file block starts from empty arrays and a count of 0; each add appends one entry.
        final NameBlock files = NameBlock.getFileBlock(new int[0], new String[0], new FileChange.Type[0], 0);
        // a known extension is stored as an index, anything else whole
        final String[] names = { "A.java", "x.tar.xml", "MANIFEST.MF", "notes.mf", "README" };
        for (int i = 0; i < names.length; i++) {
            // The parents i % 3 give 0, 1, 2, 0, 1, the order checked after the read.
            files.add(i % 3, names[i]);
        }
        // Only ids 1 to 3 get a type, so ids 0 and 4 must read back as ADDED.
        files.setType(1, FileChange.Type.REMOVED);
        files.setType(2, FileChange.Type.MODIFIED);
        files.setType(3, FileChange.Type.BUFFER_MODIFIED);

        final NameBlock readFiles = NameBlock.getFileNameBlock(files.toByteArray());
        assertArrayEquals(names, readFiles.getNames());
        assertArrayEquals(new int[] { 0, 1, 2, 0, 1 }, readFiles.getParentIds());
        assertArrayEquals(new FileChange.Type[] { FileChange.Type.ADDED, FileChange.Type.REMOVED,
                                                  FileChange.Type.MODIFIED, FileChange.Type.BUFFER_MODIFIED,
                                                  FileChange.Type.ADDED }, readFiles.getTypes());
        // new String makes a separate instance, so locate must match the name by content;
        // "notes.mf" under parent 0 is entry 3.
        assertEquals(3, readFiles.locate(0, new String("notes.mf")));

        final NameBlock dirs = NameBlock.getEmptyDirectoryBlock();
        dirs.add(0, "");
        dirs.add(0, "src");
        // Two entries named "src" under parents 0 and 1; locate(1, "src") must pick the second (id
        // 2) by its parent.
        dirs.add(1, "src");
        dirs.setType(1, FileChange.Type.REMOVED);
        final NameBlock readDirs = NameBlock.getDirectoryNameBlock(dirs.toByteArray());
        assertArrayEquals(new int[] { 0, 0, 1 }, readDirs.getParentIds());
        assertEquals(FileChange.Type.REMOVED, readDirs.getType(1));
        assertEquals(2, readDirs.locate(1, new String("src")));
        // the room the adds left past the last entry holds no entries
        final IntHashMap visited = new IntHashMap();
        visited.put(0, dirs);
        // With only id 0 in the visited map, the false flag gives id 1 alone and the true flag
        // gives ids 1 and 2.
        assertEquals(new HashSet<>(Arrays.asList(1)), dirs.getUnvisited(visited, 0, false).keySet());
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), dirs.getUnvisited(visited, 0, true).keySet());
    }

    @Test
    public void dataBlocksKeepTheirEntriesAcrossSavesOfFullAndPartBlocks() throws Exception {
        final NameSpace namespace = TestIde.storage(tmp.getRoot()).getNameSpace("data");
        // A count of 0 opens an empty store; the later counts of 45 and 46 tell getInstance how
        // many entries to read back.
        final DataStore store = DataStore.getInstance(namespace, 0);
        // 45 entries: two full blocks of 20 and a part block of 5
        for (int id = 0; id < 45; id++) {
            // Entry 44 stores -1 for both time and length. Even ids get true as the last argument,
            // so isNodeTimestamp(20) is true and isNodeTimestamp(21) is false.
            store.add(id, id == 44 ? -1 : 0x0123456789ABCDEFL + id, id == 44 ? -1 : id * 1000L, id % 2 == 0);
        }
        store.save();

        final DataStore read = DataStore.getInstance(namespace, 45);
        // Entry 21 sits in the second full block and must keep its time, its length (21 * 1000),
        // its version and its flag.
        assertEquals(0x0123456789ABCDEFL + 21, read.getLastModified(21));
        assertEquals(21000, read.getLength(21));
        assertEquals(21, read.getVersion(21));
        assertTrue(!read.isNodeTimestamp(21) && read.isNodeTimestamp(20));
        assertEquals(-1, read.getLastModified(44));
        assertEquals(-1, read.getLength(44));
        // the part block read back takes more entries
        read.add(7, 123, 4, true);
        // Only the new time of entry 3 (-5) is checked after the save.
        read.setLastModified(3, 8, -5, 6, false);
        read.save();

        // A count of 46 covers the added entry. Entry 39 in the second full block and entry 44
        // must come through the second save unchanged.
        final DataStore again = DataStore.getInstance(namespace, 46);
        assertEquals(44, again.getVersion(44));
        assertEquals(123, again.getLastModified(45));
        assertTrue(again.isNodeTimestamp(45));
        assertEquals(-5, again.getLastModified(3));
        assertEquals(0x0123456789ABCDEFL + 39, again.getLastModified(39));
    }
}
