/*
 * Drives IDE events and checks their effect on file tables, content-set roots and the project
 * cache. The events are node renames and deletes, text buffer edits, reverts and closes, project
 * content and structure changes, a workspace close and a main window activation. The IDE is
 * started once and FileChangeAddin is initialised, so its listener is in place before any project
 * opens. Each test gets a fresh "my src" folder; openProject opens a project over it and hangs a
 * ChangeCollector on the project's ContentSetScope, whose assertChanges then checks what was
 * delivered.
 */
package oracle.ide.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import oracle.ide.Ide;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.TextNode;
import oracle.ide.model.UpdateMessage;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;
import oracle.ide.persistence.Storages;
import oracle.javatools.buffer.TextBuffer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 12: IDE node, buffer, project and workspace events reach the file tables. */
public class IdeEventListenerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File src;
    private URL srcURL;
    /**
     * workspace and project stay null until openProject runs in a test.
     */
    private Workspace workspace;
    private Project project;

    @BeforeClass
    public static void startIde() throws Exception {
        TestIde.start(true);
        // Initialising after start puts the IDE event listener in place before any test opens a
        // project.
        new FileChangeAddin().initialize();
    }

    @Before
    public void makeSourceFolder() {
        // a name with a space: node renames and deletes work on the IDE's raw-path URLs
        src = new File(tmp.getRoot(), "my src");
        src.mkdirs();
        srcURL = TestIde.dirURL(src);
    }

    /** Opens a workspace with a project whose content is the folder "my src". */
    private ChangeCollector openProject() throws Exception {
        final URL base = TestIde.dirURL(tmp.getRoot());
        project = TestIde.openProject(base, srcURL);
        workspace = project.getWorkspace();

        final ChangeCollector changes = new ChangeCollector(srcURL);
        final ContentSetScope scope = ContentSetScope.getInstance(workspace, project);
        // The scope's files are read once before the collector is added, so its tables are built
        // before the events under test happen.
        scope.getFiles();
        scope.addFileChangeListener(changes);
        return changes;
    }

    private TextNode node(String relativePath) throws Exception {
        // The cast relies on the node factory giving a TextNode for the .txt files these tests
        // use.
        return (TextNode) NodeFactory.findOrCreate(URLFactory.newURL(srcURL, relativePath));
    }

    @Test
    public void openProjectRootsSeeRenamesAndDeletesOfNodes() throws Exception {
        TestIde.write(src, "a/x.txt", "x");
        new File(src, "b").mkdir();
        final File y = TestIde.write(src, "c/y.txt", "y");
        // the root's table lists y.txt, which then goes while no watcher looks: only the node's
        // delete can tell it
        final Workspace ws = (Workspace) NodeFactory.findOrCreate(URLFactory.newURL(TestIde.dirURL(tmp.getRoot()), "w.jws"));
        // Building the workspace's table for the folder lists "c/y.txt" before the file is deleted
        // on disk.
        FileSetTable.getInstance(Storages.getApplicationStorage(ws), FileSet.getInstance(srcURL)).getFiles();
        Files.delete(y.toPath());
        final ChangeCollector changes = openProject();

        final URL x = URLFactory.newURL(srcURL, "a/x.txt");
        final Collection<ContentSetRoot> roots = ContentSetRoot.getContentSetRootsContaining(x);
        // Exactly one content-set root covers the file, it belongs to the opened project, and
        // exactly one active table contains the file.
        assertEquals(1, roots.size());
        assertSame(project, roots.iterator().next().getProject());
        assertEquals(1, FileTable.getActiveFileTablesContaining(x).size());

        node("a/x.txt").rename(URLFactory.newURL(srcURL, "b/x.txt"));
        // A rename comes as an ADDED and a REMOVED, each giving the other path as its hint.
        changes.assertChanges("ADDED b/x.txt hint a/x.txt", "REMOVED a/x.txt hint b/x.txt");

        node("c/y.txt").delete();
        // Only the node's delete can tell the table that y.txt went, since the file was already
        // gone on disk before the project opened.
        changes.assertChanges("REMOVED c/y.txt");
    }

    @Test
    public void bufferEditsRevertsAndClosesOfDirtyNodes() throws Exception {
        TestIde.write(src, "z.txt", "z");
        final TextNode node = node("z.txt");
        node.open();
        final ChangeCollector changes = openProject();
        final TextBuffer buffer = node.getTextBuffer();

        buffer.insert(0, "a");
        buffer.insert(1, "b");
        buffer.remove(0, 1);
        // Two inserts and a remove on the open buffer come out as a single BUFFER_MODIFIED
        // delivery.
        changes.assertChanges("BUFFER_MODIFIED z.txt");

        buffer.fireAttributeUpdate(TextBuffer.COMPOUND_EDIT_STARTED);
        buffer.insert(0, "c");
        // The 2.6 second pause lies inside the compound edit; both inserts still give one
        // delivery, and the poll then finds nothing more within 3 seconds.
        Thread.sleep(2600);
        buffer.insert(0, "d");
        buffer.fireAttributeUpdate(TextBuffer.COMPOUND_EDIT_FINISHED);
        changes.assertChanges("BUFFER_MODIFIED z.txt");
        assertNull(changes.deliveries.poll(3, TimeUnit.SECONDS));

        node.revert();
        // A revert is reported as MODIFIED rather than BUFFER_MODIFIED.
        changes.assertChanges("MODIFIED z.txt");

        buffer.insert(0, "e");
        changes.assertChanges("BUFFER_MODIFIED z.txt");
        node.close();
        // Closing the node after an unsaved edit is also reported as MODIFIED.
        changes.assertChanges("MODIFIED z.txt");
    }

    @Test
    public void projectChangesUpdateRootsAndInvalidateTheCache() throws Exception {
        openProject();
        final File more = tmp.newFolder("more");
        final URL moreFile = TestIde.write(more, "m.txt", "m").toURI().toURL();
        // The project cache's user timestamp is read before each change, and assertNewStamp checks
        // that each change moved it.
        long stamp = ProjectCache.getUserTimestamp(project);

        ProjectContent.getInstance(project).getAllContents().setURLs(srcURL, TestIde.dirURL(more));
        // Adding the "more" folder to the project content makes exactly one active table cover
        // "m.txt"; removing it again leaves none.
        assertEquals(1, FileTable.getActiveFileTablesContaining(URLFactory.newURL(TestIde.dirURL(more), "m.txt")).size());
        stamp = assertNewStamp(stamp);

        ProjectContent.getInstance(project).getAllContents().setURLs(srcURL);
        assertTrue(FileTable.getActiveFileTablesContaining(URLFactory.newURL(TestIde.dirURL(more), "m.txt")).isEmpty());
        stamp = assertNewStamp(stamp);

        project.notifyObservers(UpdateMessage.structureChanged());
        stamp = assertNewStamp(stamp);

        project.reload();
        assertNewStamp(stamp);
    }

    private long assertNewStamp(long old) throws InterruptedException {
        final long stamp = ProjectCache.getUserTimestamp(project);
        assertNotEquals(old, stamp);
        // The 5 ms pause spaces each change from the next before its stamp is compared.
        Thread.sleep(5);
        return stamp;
    }

    @Test
    public void closingTheWorkspaceDetachesAndUncachesItsTables() throws Exception {
        openProject();
        final URL file = URLFactory.newURL(srcURL, "f.txt");
        final FileSetTable table = FileSetTable.getInstance(Storages.getApplicationStorage(workspace),
                                                            FileSet.getInstance(srcURL));
        // The workspace's table for the folder is the one the scope uses, so it has exactly one
        // listener before the close.
        assertEquals(1, table.listeners.size());

        workspace.close();
        assertTrue(table.listeners.isEmpty());
        assertTrue(FileTable.getActiveFileTablesContaining(file).isEmpty());
        // After the close the table has lost its listeners, no active table contains the file, and
        // getInstance builds a new table rather than returning the cached one.
        assertNotSame(table, FileSetTable.getInstance(Storages.getApplicationStorage(workspace),
                                                      FileSet.getInstance(srcURL)));
    }

    @Test
    public void activatingTheIdeRefreshesJarTables() throws Exception {
        final File jar = tmp.newFile("lib.jar");
        writeJar(jar, "a.txt");
        final URL jarURL = URLFactory.newJarURL(jar, null);
        final FileSetTable table = FileSetTable.getInstance(TestIde.storage(tmp.getRoot()),
                                                            FileSet.getInstance(jarURL));
        // Nothing activates this table, so it has no watcher.
        assertEquals(1, table.getFiles().size());

        // the table is inactive: no watcher sees the rewrite, and its listing stays as it was
        writeJar(jar, "a.txt", "b.txt");
        assertEquals(1, table.getFiles().size());
        // Activating the main window makes the table reread the jar, so the listing grows to two
        // files.
        Ide.getMainWindow().fireActivation(true);
        assertEquals(2, table.getFiles().size());
    }

    private static void writeJar(File jar, String... entries) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String entry : entries) {
                final JarEntry jarEntry = new JarEntry(entry);
                // Every entry gets the same fixed time in both writes.
                jarEntry.setTime(1_000_000_000_000L);
                out.putNextEntry(jarEntry);
                out.write(entry.getBytes());
            }
        }
    }
}
