/*
 * Checks how ContentSetRoot derives roots from a project's content sets, and which open projects
 * claim a URL. Two projects cover the same folder. p2 excludes *.txt by pattern and adds a "web"
 * set. The test compares p2's roots with a Path of filtered file sets, then opens and closes the
 * nodes to show that lookups without a project count only open projects, each with its own root.
 */
package oracle.ide.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import oracle.ide.model.ContentSet;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentSetRootTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startIde() throws Exception {
        // Started without UI once for the class; the listener is installed before any node is
        // opened or closed below.
        TestIde.start(false);
        IdeEventListener.install();
    }

    @Test
    public void openProjectsRegisterTheRootsThatContainAURL() throws Exception {
        final File root = tmp.newFolder("root"), web = tmp.newFolder("web");
        final URL a = TestIde.write(root, "a.txt", "a").toURI().toURL();
        final URL b = TestIde.write(root, "B.java", "b").toURI().toURL();
        final Workspace workspace = (Workspace) NodeFactory.findOrCreate(url("w.jws"));
        final Project p1 = (Project) NodeFactory.findOrCreate(url("p1.jpr"));
        final Project p2 = (Project) NodeFactory.findOrCreate(url("p2.jpr"));
        workspace.addProject(p1);
        workspace.addProject(p2);
        ProjectContent.getInstance(p1).getAllContents().setURLs(TestIde.dirURL(root));
        final ContentSet p2Content = ProjectContent.getInstance(p2).getAllContents();
        // The exclude is added before setURLs, so p2's root over the shared folder leaves out
        // a.txt: a belongs only to p1, while B.java belongs to both.
        p2Content.getPatternFilters().addExclude("**/*.txt");
        p2Content.setURLs(TestIde.dirURL(root));
        ContentSet.getInstance(p2, "web").setURLs(TestIde.dirURL(web));

        // the roots of a project: its own set first, then the child sets, each with its filters
        final Collection<ContentSetRoot> p2Roots = ContentSetRoot.getContentSetRoots(p2);
        // The expected order is p2's own set with its pattern filter, then the "web" set, which
        // has no filter.
        assertEquals(Path.getInstance(FileSet.getInstance(TestIde.dirURL(root),
                                                          FileSetFilters.getFileSetFilter(p2Content.getPatternFilters())),
                                      FileSet.getInstance(TestIde.dirURL(web))),
                     ContentSetRoot.asPath(p2Roots));
        // The lookup with a project works on closed projects too: a.txt fails p2's filter, B.java
        // passes it.
        assertEquals(0, ContentSetRoot.getContentSetRootsContaining(p2, a).size());
        assertEquals(1, ContentSetRoot.getContentSetRootsContaining(p2, b).size());

        // only open projects count, each with its own root
        assertEquals(0, ContentSetRoot.getContentSetRootsContaining(b).size());
        workspace.open();
        p1.open();
        assertEquals(1, ContentSetRoot.getContentSetRootsContaining(b).size());
        p2.open();
        // Only p1 holds a.txt, so the one root found is p1's.
        assertSame(p1, ContentSetRoot.getContentSetRootsContaining(a).iterator().next().getProject());
        assertEquals(1, ContentSetRoot.getContentSetRootsContaining(a).size());
        assertEquals(2, ContentSetRoot.getContentSetRootsContaining(b).size());
        // Closing p1 drops its root: b is left with p2 only, and a.txt, which only p1 held, has
        // none.
        p1.close();
        final Collection<Project> left = new ArrayList<>();
        ContentSetRoot.getContentSetRootsContaining(b).forEach(r -> left.add(r.getProject()));
        assertEquals(1, left.size());
        assertTrue(left.contains(p2));
        assertEquals(0, ContentSetRoot.getContentSetRootsContaining(a).size());
    }

    /**
     * Places the .jws and .jpr nodes directly in the temporary root.
     */
    private URL url(String relativePath) {
        return URLFactory.newURL(TestIde.dirURL(tmp.getRoot()), relativePath);
    }
}
