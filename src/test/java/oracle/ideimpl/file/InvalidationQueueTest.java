package oracle.ideimpl.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import oracle.ide.net.URLKey;

import org.junit.Test;

/** The rules the delayed refresh of directory tables rests on (job 6). */
public class InvalidationQueueTest {

    /**
     * All URLs sit under file:/q/, the prefix that files() strips.
     */
    static URL url(String path) throws Exception {
        return new URL("file:/q/" + path);
    }

    /** The queue's record for a folder. */
    static InvalidationRecord record(InvalidationQueue queue, String dir) throws Exception {
        for (InvalidationRecord rec : queue) {
            if (rec.getDirectory().equals(url(dir))) {
                return rec;
            }
        }
        return null;
    }

    /** The record's files and flags as "path=flag", sorted (a folder invalidation files a null key). */
    static String files(InvalidationRecord rec) {
        final Map<String, Boolean> files = new TreeMap<>();
        for (Map.Entry<URLKey, Boolean> e : rec.getFiles().entrySet()) {
            if (e.getKey() != null) {
                files.put(e.getKey().toString().substring("file:/q/".length()), e.getValue());
            }
        }
        return files.toString();
    }

    /**
     * Pairs of from and to paths. An odd count throws.
     */
    static Map<URLKey, URLKey> hints(String... fromTo) throws Exception {
        final Map<URLKey, URLKey> hints = new HashMap<>();
        for (int i = 0; i < fromTo.length; i += 2) {
            hints.put(URLKey.getInstance(url(fromTo[i])), URLKey.getInstance(url(fromTo[i + 1])));
        }
        return hints;
    }

    @Test
    public void invalidationsOfOneFolderMergeIntoOneRecord() throws Exception {
        final InvalidationQueue queue = new InvalidationQueue();
        // true means the queue changed, and false means the invalidation was already covered.
        assertTrue(queue.invalidateFile(url("d/a"), false));
        assertFalse(queue.invalidateFile(url("d/a"), false));
        // a buffer change is covered by a disk change of the same file, not the other way round
        assertTrue(queue.invalidateFile(url("d/a"), true));
        assertTrue(queue.invalidateFile(url("d/b"), true));
        assertFalse(queue.invalidateFile(url("d/b"), true));
        // The disk change replaces the buffer flag, so d/b ends as false.
        assertTrue(queue.invalidateFile(url("d/b"), false));
        assertTrue(queue.invalidateFile(url("d/c"), true));
        // All three files are in d/, so they share one record.
        assertEquals(1, queue.size());
        InvalidationRecord rec = record(queue, "d/");
        assertEquals("{d/a=false, d/b=false, d/c=true}", files(rec));
        assertFalse(rec.isDirectoryInvalid());

        assertTrue(queue.invalidateDirectory(url("d/"), false, null, null));
        assertFalse(queue.invalidateDirectory(url("d/"), false, null, null));
        // a record without rename hints does not cover a rename
        assertTrue(queue.invalidateDirectory(url("d/"), false, url("d/x"), url("d/y")));
        assertFalse(queue.invalidateDirectory(url("d/"), false, url("d/x"), url("d/y")));
        // Becoming recursive counts as new, and the earlier rename hint stays.
        assertTrue(queue.invalidateDirectory(url("d/"), true, null, null));
        rec = record(queue, "d/");
        assertTrue(rec.isDirectoryInvalid() && rec.isRecursive());
        assertEquals(hints("d/x", "d/y"), rec.getRenameHints());
        assertEquals(1, queue.size());
    }

    @Test
    public void renameHintsChainAcrossMerges() throws Exception {
        // a -> b, then b -> c: a -> c; an unrelated x -> y is kept beside it
        final InvalidationQueue queue = new InvalidationQueue();
        queue.invalidateDirectory(url("d/"), false, url("d/a"), url("d/b"));
        queue.invalidateDirectory(url("d/"), false, url("d/b"), url("d/c"));
        queue.invalidateDirectory(url("d/"), false, url("d/x"), url("d/y"));
        assertEquals(hints("d/a", "d/c", "d/x", "d/y"), record(queue, "d/").getRenameHints());

        // drained records merged back under newer ones chain the same way (older first)
        final InvalidationQueue drained = queue.drain();
        assertTrue(queue.isEmpty());
        queue.invalidateDirectory(url("d/"), false, url("d/c"), url("d/e"));
        queue.invalidateFile(url("f/g"), false);
        // The drained record is older, so its a -> c chains onto the newer c -> e.
        queue.mergeFrom(drained);
        assertEquals(2, queue.size());
        assertEquals(hints("d/a", "d/e", "d/x", "d/y"), record(queue, "d/").getRenameHints());
        // The drained queue still holds its record after mergeFrom.
        assertEquals(1, drained.size());
    }

    @Test
    public void coalesceFoldsFoldersUnderARecursiveOne() throws Exception {
        final InvalidationQueue queue = new InvalidationQueue();
        queue.invalidateDirectory(url("d/"), true, null, null);
        queue.invalidateFile(url("d/sub/a"), true);
        queue.invalidateDirectory(url("d/sub/deep/"), false, url("d/sub/deep/x"), url("d/sub/deep/y"));
        queue.invalidateDirectory(url("e/"), false, null, null);
        queue.invalidateFile(url("e/sub/b"), false);
        queue.invalidateFile(url("dd/c"), false);
        // d/ is recursive, so the records of d/sub/ and d/sub/deep/ fold into it, and their files
        // and rename hints move over.
        queue.coalesce();

        // Left: d/, e/, e/sub/ and dd/.
        assertEquals(4, queue.size());
        final InvalidationRecord d = record(queue, "d/");
        assertTrue(d.isDirectoryInvalid() && d.isRecursive());
        // The rename source is filed as a disk change.
        assertEquals("{d/sub/a=true, d/sub/deep/x=false}", files(d));
        assertEquals(hints("d/sub/deep/x", "d/sub/deep/y"), d.getRenameHints());
        // a folder invalidated without its subfolders keeps their records apart
        assertEquals("{e/sub/b=false}", files(record(queue, "e/sub/")));
        // dd/ starts with the same letter as d/ but is not under it.
        assertEquals("{dd/c=false}", files(record(queue, "dd/")));
    }
}
