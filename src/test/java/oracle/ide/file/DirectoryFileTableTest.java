/*
 * Tests FileSetTable over a directory. It covers which files and folders are listed, per-id data,
 * and locate before and after the table is built. It also checks the changes from refresh and
 * getChangesSince with their version and cookie, reading a saved table back in a second JVM,
 * silent timestamp updates, expiry and rebuild after corrupt storage, ids kept by files that
 * return, and a visitor's stop. The helpers at the end build each table with storage in the root's
 * parent, take the single delivery of getChangesSince, and map changes to relative path and type.
 */
package oracle.ide.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.ide.persistence.NameSpace;
import oracle.ide.persistence.Storage;
import oracle.ide.util.PatternFilters;
import oracle.javatools.data.HashStructure;
import oracle.javatools.util.Pair;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryFileTableTest {
    /** A time clearly different from any a file just written has. */
    static final long OLD_TIME = 1_000_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Also called from main when this class runs as the first JVM of the restart test.
     */
    @BeforeClass
    public static void startIde() throws Exception {
        TestIde.start(false);
    }

    @Test
    public void listsTheFilesAndFoldersOfTwoLevels() throws Exception {
        final File root = tmp.newFolder("root");
        TestIde.write(root, "a.txt", "a");
        TestIde.write(root, "sub/b.txt", "bb");
        TestIde.write(root, "sub/deep/c.txt", "c");
        // left out: names starting with ".", the file set's filter, the global filter
        TestIde.write(root, ".hidden.txt", "h");
        // A file inside a folder whose name starts with ".", left out like .hidden.txt.
        TestIde.write(root, ".git/d.txt", "d");
        TestIde.write(root, "sub/e.log", "e");
        // The .jpr and .jws files stand for the global filter: neither is listed, although the
        // pattern includes everything.
        TestIde.write(root, "p.jpr", "p");
        TestIde.write(root, "w.jws", "w");
        final PatternFilters patterns = PatternFilters.getInstance(HashStructure.newInstance());
        // Include "**" first, so only the *.log exclude removes anything.
        patterns.addInclude("**");
        patterns.addExclude("**/*.log");
        // Storage in the temporary root, the parent of root.
        final FileSetTable table = FileSetTable.getInstance(
            TestIde.storage(tmp.getRoot()),
            FileSet.getInstance(TestIde.dirURL(root), FileSetFilters.getFileSetFilter(patterns)));
        final URL b = url(root, "sub/b.txt");

        // not built yet: locate asks the disk through the filters
        assertEquals(b, table.locate("sub/b.txt"));
        // Before the table is built, filtered names are already null; locate goes to the disk
        // through the same filters.
        assertNull(table.locate("sub/e.log"));
        assertNull(table.locate("p.jpr"));

        // Only the three passing files; folders come with a trailing slash, and the root itself is
        // not a directory entry.
        assertEquals(set("a.txt", "sub/b.txt", "sub/deep/c.txt"), new HashSet<>(table.getFilePaths()));
        assertEquals(set("sub/", "sub/deep/"), new HashSet<>(table.getDirectoryPaths()));
        assertEquals(set(url(root, "a.txt"), b, url(root, "sub/deep/c.txt")),
                     new HashSet<>(table.getFiles()));
        assertEquals(set(url(root, "sub/"), url(root, "sub/deep/")), new HashSet<>(table.getDirectories()));

        // Per-id data for b: parent path "sub/" with its slash, name "b.txt", and length 2 from
        // the content "bb".
        final int id = table.getId(b);
        assertEquals(b, table.getURL(id));
        assertEquals("sub/b.txt", table.getRelativePath(id));
        assertEquals("sub/", table.getParentPath(id));
        assertEquals("b.txt", table.getFileName(id));
        assertEquals(2, table.getLength(id));
        final long time = new File(root, "sub/b.txt").lastModified();
        assertEquals(time, table.getLastModified(id));

        // built: locate answers from the table
        assertEquals(b, table.locate("sub/b.txt"));
        // Once built, the hidden, filtered and never-written names are all null alike.
        assertNull(table.locate(".hidden.txt"));
        assertNull(table.locate("p.jpr"));
        assertNull(table.locate("sub/none.txt"));

        final Set<String> visited = new HashSet<>();
        // Each visit joins parent path and name, e.g. "sub/" + "b.txt", so the visited set must
        // equal getFilePaths.
        table.visitFiles((fileId, parentPath, name, type) -> {
            visited.add(parentPath + name);
            return FileTableVisitor.Result.CONTINUE;
        });
        assertEquals(new HashSet<>(table.getFilePaths()), visited);
        // Parents are given as paths with a trailing slash, "" for the root; subfolder names come
        // back without one.
        assertEquals(set("sub"), new HashSet<>(table.getSubdirectories("")));
        assertEquals(set("deep"), new HashSet<>(table.getSubdirectories("sub/")));
        assertEquals(Arrays.asList("b.txt"), new ArrayList<>(table.getFiles("sub/")));
        assertEquals(Arrays.asList(b), new ArrayList<>(table.getFileUrls("sub/")));
        final List<Pair<URL, Long>> stamps = new ArrayList<>(table.getFileUrlsAndTimestamps("sub/"));
        assertEquals(1, stamps.size());
        assertEquals(b, stamps.get(0).first);
        assertEquals(time, (long) stamps.get(0).second);
    }

    @Test
    public void refreshAndChangesSinceReportAddedModifiedAndRemovedFiles() throws Exception {
        final File root = tmp.newFolder("root");
        TestIde.write(root, "a.txt", "a");
        final File b = TestIde.write(root, "b.txt", "b");
        final File c = TestIde.write(root, "c.txt", "c");
        final FileSetTable table = table(root);
        // Version 0 with cookie -1 asks for everything, so every file comes as ADDED and sets the
        // base version and cookie.
        final FileChanges first = changesSince(table, 0, -1);
        assertEquals(types("a.txt", "ADDED", "b.txt", "ADDED", "c.txt", "ADDED"), types(table, first));

        // b gets an old time, c is deleted and d is new; one refresh must bundle all three into
        // one delivery at the next version.
        assertTrue(b.setLastModified(OLD_TIME));
        assertTrue(c.delete());
        final File d = TestIde.write(root, "d.txt", "dd");
        final List<FileChanges> refreshed = new ArrayList<>();
        table.refresh((t, changes) -> refreshed.add(changes));

        assertEquals(1, refreshed.size());
        final FileChanges changes = refreshed.get(0);
        assertEquals(types("b.txt", "MODIFIED", "c.txt", "REMOVED", "d.txt", "ADDED"), types(table, changes));
        assertEquals(first.getVersion() + 1, changes.getVersion());
        final FileChange modified = changes.getChange(url(root, "b.txt"));
        assertEquals(table.getId(url(root, "b.txt")), modified.getId());
        assertEquals(OLD_TIME, modified.getLastModified());
        // A removed file carries -1 as its last-modified time.
        assertEquals(-1, changes.getChange(url(root, "c.txt")).getLastModified());
        final FileChange added = changes.getChange(url(root, "d.txt"));
        assertEquals(table.getId(url(root, "d.txt")), added.getId());
        assertEquals(d.lastModified(), added.getLastModified());

        // Asking from the first version with its cookie returns the same changes the refresh
        // delivered.
        assertEquals(types(table, changes), types(table, changesSince(table, first.getVersion(), first.getCookie())));
        // Already at the latest version, so the listener gets nothing and the helper returns null.
        assertNull(changesSince(table, changes.getVersion(), first.getCookie()));
        // Version 0 with a valid cookie lists the current files as ADDED; c, deleted, is absent.
        assertEquals(types("a.txt", "ADDED", "b.txt", "ADDED", "d.txt", "ADDED"),
                     types(table, changesSince(table, 0, first.getCookie())));
        // Version -1 reports every file the table has known as REMOVED, c included.
        assertEquals(types("a.txt", "REMOVED", "b.txt", "REMOVED", "c.txt", "REMOVED", "d.txt", "REMOVED"),
                     types(table, changesSince(table, -1, first.getCookie())));
    }

    @Test
    public void aSecondRunReadsTheSavedTableBackAndReportsWhatChangedMeanwhile() throws Exception {
        final File root = tmp.newFolder("root");
        // Sixty files, more than the 50 ids that the id test below finds in the first name block,
        // so the saved table spans several blocks.
        for (int i = 0; i < 60; i++) {
            TestIde.write(root, "f" + i + ".txt", "f");
        }
        // the first run, in another JVM with the same ide.system.dir, builds and saves the table
        final Process first = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dide.system.dir=" + System.getProperty("ide.system.dir"),
            "-cp", System.getProperty("java.class.path"),
            getClass().getName(), root.getPath())
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertTrue(first.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());
        final String output = new String(first.getInputStream().readAllBytes()).trim();
        // The last output line holds "version cookie", split on the space.
        final String[] versionAndCookie = output.substring(output.lastIndexOf('\n') + 1).split(" ");
        final int version = Integer.parseInt(versionAndCookie[0]);
        final long cookie = Long.parseLong(versionAndCookie[1]);

        // Changed while no table is running, so only the saved data can show what is new.
        assertTrue(new File(root, "f55.txt").setLastModified(OLD_TIME));
        assertTrue(new File(root, "f7.txt").delete());
        TestIde.write(root, "new.txt", "n");
        final FileSetTable table = table(root);

        // The table read back from storage reports exactly the three changes since the child's
        // version and cookie.
        assertEquals(types("f55.txt", "MODIFIED", "f7.txt", "REMOVED", "new.txt", "ADDED"),
                     types(table, changesSince(table, version, cookie)));
        // Still 60 files: f7 removed, new.txt added.
        assertEquals(60, table.getFilePaths().size());

        // After delete, the child's version and cookie expire, and a full request starts again at
        // FIRST_VERSION + 1.
        table.delete();
        assertExpired(table, version, cookie);
        assertEquals(FileTable.FIRST_VERSION + 1, changesSince(table, 0, -1).getVersion());
    }

    /** The first run of the restart test: builds and saves the table of args[0], prints its version and cookie. */
    public static void main(String[] args) throws Exception {
        startIde();
        final FileChanges saved = changesSince(table(new File(args[0])), 0, -1);
        System.out.println(saved.getVersion() + " " + saved.getCookie());
        // The parent checks for exit value 0 and then reads the printed line.
        System.exit(0);
    }

    @Test
    public void adjustTimestampsStoresTheDiskTimesWithoutReportingChanges() throws Exception {
        final File root = tmp.newFolder("root");
        final File a = TestIde.write(root, "a.txt", "a");
        TestIde.write(root, "b.txt", "b");
        final FileSetTable table = table(root);
        final FileChanges first = changesSince(table, 0, -1);

        // a's disk time changes; adjustTimestamps stores it, yet neither getChangesSince nor a
        // later refresh reports a change.
        assertTrue(a.setLastModified(OLD_TIME));
        table.adjustTimestamps();

        assertEquals(OLD_TIME, table.getLastModified(table.getId(url(root, "a.txt"))));
        assertNull(changesSince(table, first.getVersion(), first.getCookie()));
        final List<FileChanges> refreshed = new ArrayList<>();
        table.refresh((t, changes) -> refreshed.add(changes));
        assertTrue(refreshed.isEmpty());
    }

    @Test
    public void changesExpireForAWrongCookieAFutureVersionOrAVersionBeforeARebuild() throws Exception {
        final File root = tmp.newFolder("root");
        final File a = TestIde.write(root, "a.txt", "a");
        final AbstractFileSetTable table = (AbstractFileSetTable) table(root);
        final FileChanges first = changesSince(table, 0, -1);
        assertTrue(a.setLastModified(OLD_TIME));
        // A refresh without a listener still counts one version, hence version = first + 1 below.
        table.refresh(null);
        final int version = first.getVersion() + 1;
        final long cookie = first.getCookie();

        // A cookie other than the table's, or a version beyond the current one, expires; -2 is
        // rejected as an illegal argument rather than expired.
        assertExpired(table, first.getVersion(), cookie + 1);
        assertExpired(table, version + 1, cookie);
        try {
            table.getChangesSince(-2, cookie, (t, changes) -> fail());
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }

        // a corrupt name block: the next run rebuilds the table, older versions expire
        final String baseKey = table.getBaseNameSpaceKey();
        final Storage storage = table.getStorage();
        // Three bytes over name record "0", then uncache so the next getInstance reads the damaged
        // storage instead of the cached table.
        storage.getNameSpace(table.getNameNameSpaceKey(baseKey)).putRecord("0", new byte[] { 1, 2, 3 });
        FileSetTable.uncache(storage);
        final FileSetTable rebuilt = table(root);
        // The rebuilt table lists the disk again; every earlier version expires, and the new full
        // listing continues at version + 1 instead of restarting.
        assertEquals(Arrays.asList("a.txt"), new ArrayList<>(rebuilt.getFilePaths()));
        assertExpired(rebuilt, first.getVersion(), -1);
        assertExpired(rebuilt, version, cookie);
        final FileChanges again = changesSince(rebuilt, 0, -1);
        assertEquals(types("a.txt", "ADDED"), types(rebuilt, again));
        assertEquals(version + 1, again.getVersion());

        // a header of another format (the int after the object code) is rebuilt too
        final NameSpace data = storage.getNameSpace(table.getDataNameSpaceKey(baseKey));
        final byte[] header = data.getRecord("header");
        // Bumping byte 4 alters that int, so the stored header no longer matches the format the
        // table reads.
        header[4]++;
        data.putRecord("header", header);
        FileSetTable.uncache(storage);
        final FileSetTable rebuiltAgain = table(root);
        assertEquals(Arrays.asList("a.txt"), new ArrayList<>(rebuiltAgain.getFilePaths()));
        assertExpired(rebuiltAgain, again.getVersion(), again.getCookie());
    }

    @Test
    public void removedFilesAndFoldersAreReportedOnceAndKeepTheirIdsWhenTheyComeBack() throws Exception {
        final File root = tmp.newFolder("root");
        // 55 root files come first, so d/x.txt and d/e/y.txt get ids of 50 or more, checked below.
        for (int i = 0; i < 55; i++) {
            TestIde.write(root, "f" + i + ".txt", "f");
        }
        // listed after the root's files: ids in the second name block
        final File x = TestIde.write(root, "d/x.txt", "x");
        final File y = TestIde.write(root, "d/e/y.txt", "y");
        final FileSetTable table = table(root);
        final FileChanges first = changesSince(table, 0, -1);
        final int xId = table.getId(url(root, "d/x.txt"));
        final int yId = table.getId(url(root, "d/e/y.txt"));
        assertTrue(xId >= 50 && yId >= 50);
        final List<FileChanges> refreshed = new ArrayList<>();
        final FileChangeListener listener = (t, changes) -> refreshed.add(changes);

        // Files are deleted before their folders, since File.delete fails on a non-empty folder.
        assertTrue(y.delete() && y.getParentFile().delete() && x.delete() && x.getParentFile().delete());
        // a directory refresh of the root removes the files right in d/
        table.refreshDirectory(TestIde.dirURL(root), false, null, null);
        final FileChanges removed = changesSince(table, first.getVersion(), first.getCookie());
        assertEquals(types("d/x.txt", "REMOVED"), types(table, removed));
        assertEquals(xId, removed.getChange(url(root, "d/x.txt")).getId());
        // a full refresh removes the rest, and a file once only
        table.refresh(listener);
        // The second refresh finds nothing new, so refreshed holds one delivery: y is reported
        // once only.
        table.refresh(listener);
        assertEquals(1, refreshed.size());
        assertEquals(types("d/e/y.txt", "REMOVED"), types(table, refreshed.get(0)));
        assertEquals(yId, refreshed.get(0).getChange(url(root, "d/e/y.txt")).getId());
        // All 55 root files remain, and d/ and d/e/ are gone from the folder list.
        assertEquals(55, table.getFilePaths().size());
        assertTrue(table.getDirectoryPaths().isEmpty());

        // x.txt comes back as ADDED under its old id, and d/ reappears as a folder.
        TestIde.write(root, "d/x.txt", "x");
        table.refresh(listener);
        assertEquals(types("d/x.txt", "ADDED"), types(table, refreshed.get(1)));
        assertEquals(xId, refreshed.get(1).getChange(url(root, "d/x.txt")).getId());
        assertEquals(xId, table.getId(url(root, "d/x.txt")));
        assertEquals(Arrays.asList("d/"), new ArrayList<>(table.getDirectoryPaths()));
        assertEquals(Arrays.asList("d"), new ArrayList<>(table.getSubdirectories("")));
    }

    @Test
    public void aVisitorsStopEndsTheWalkOverSeveralNameBlocks() throws Exception {
        final File root = tmp.newFolder("root");
        for (int i = 0; i < 60; i++) {
            TestIde.write(root, "f" + i + ".txt", "f");
        }
        final AbstractFileSetTable table = (AbstractFileSetTable) table(root);
        assertEquals(60, table.getFilePaths().size());
        // A one-element array, so the lambda can count its visits.
        final int[] visits = new int[1];
        final FileTableVisitor stopAtThird = (id, parentPath, name, type) ->
            ++visits[0] == 3 ? FileTableVisitor.Result.STOP : FileTableVisitor.Result.CONTINUE;

        // The stop on the third visit ends the whole walk, both through the table and through
        // nameStore from the root folder id.
        table.visitFiles(stopAtThird);
        assertEquals(3, visits[0]);
        visits[0] = 0;
        table.nameStore.visitFiles(DirectoryFileTable.ROOT_DIRECTORY_ID, stopAtThird);
        assertEquals(3, visits[0]);
    }

    /**
     * Storage lives in the root's parent, the same place for the child JVM and the later table of
     * the restart test.
     */
    static FileSetTable table(File root) throws Exception {
        return FileSetTable.getInstance(TestIde.storage(root.getParentFile()),
                                        FileSet.getInstance(TestIde.dirURL(root)));
    }

    static URL url(File root, String relativePath) throws Exception {
        return new URL(TestIde.dirURL(root), relativePath);
    }

    @SafeVarargs
    static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** The changes getChangesSince hands its listener, or null when it gives none. */
    static FileChanges changesSince(FileTable table, int version, long cookie) throws Exception {
        final List<FileChanges> got = new ArrayList<>();
        table.getChangesSince(version, cookie, (t, changes) -> got.add(changes));
        // getChangesSince must deliver at most one FileChanges for each call.
        assertTrue(got.size() <= 1);
        return got.isEmpty() ? null : got.get(0);
    }

    /** Relative path to change type, from pairs of strings. */
    static Map<String, FileChange.Type> types(String... pathsAndTypes) {
        final Map<String, FileChange.Type> map = new HashMap<>();
        // Reads the arguments in pairs: a path, then its type name.
        for (int i = 0; i < pathsAndTypes.length; i += 2) {
            map.put(pathsAndTypes[i], FileChange.Type.valueOf(pathsAndTypes[i + 1]));
        }
        return map;
    }

    static Map<String, FileChange.Type> types(FileSetTable table, FileChanges changes) {
        final Map<String, FileChange.Type> map = new HashMap<>();
        for (FileChange change : changes) {
            // Keyed by the relative path, so expected maps written from paths and types compare
            // directly.
            map.put(table.getRelativePath(change.getURL()), change.getChangeType());
        }
        return map;
    }

    /**
     * Passes only on FileChangesExpiredException; any delivery or normal return fails.
     */
    static void assertExpired(FileTable table, int version, long cookie) throws Exception {
        try {
            table.getChangesSince(version, cookie, (t, changes) -> fail("changes " + changes));
            fail("version " + version + " did not expire");
        } catch (FileChangesExpiredException expected) {
            // expected
        }
    }
}
