/*
 * Checks ContentSetScope for a project's content, for keyed project sets, and for a workspace and
 * its keyed sets. It covers one instance per key, listed files and folders, locate by relative
 * path, and the ADDED, REMOVED and MODIFIED changes listeners receive when set URLs change or a
 * refresh runs. makeModel creates a new workspace and project in each test's temporary folder.
 * ChangeCollector gathers deliveries, and paths are compared relative to that folder.
 */
package oracle.ide.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import oracle.ide.model.ApplicationContent;
import oracle.ide.model.ContentSet;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectChangeEvent;
import oracle.ide.model.ProjectChangeListener;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentSetScopeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Recreated before each test under that test's temporary root.
     */
    private Workspace workspace;
    private Project project;

    @BeforeClass
    public static void startIde() throws Exception {
        TestIde.start(false);
    }

    @Before
    public void makeModel() throws Exception {
        workspace = (Workspace) NodeFactory.findOrCreate(url("w.jws"));
        project = (Project) NodeFactory.findOrCreate(url("p.jpr"));
        workspace.addProject(project);
    }

    @Test
    public void projectScopeListsLocatesRefreshesAndFollowsTheContentPath() throws Exception {
        final File r1 = tmp.newFolder("r1"), r2 = tmp.newFolder("r2"), r3 = tmp.newFolder("r3");
        final File a = TestIde.write(r1, "a.txt", "a");
        TestIde.write(r1, "sub/b.txt", "b");
        // x.txt exists in both roots with different contents, so locate shows which root wins: r1,
        // listed first.
        TestIde.write(r1, "x.txt", "1");
        TestIde.write(r2, "x.txt", "2");
        TestIde.write(r2, "c.txt", "c");
        TestIde.write(r3, "d.txt", "d");
        ProjectContent.getInstance(project).getAllContents().setURLs(TestIde.dirURL(r1), TestIde.dirURL(r2));

        final ContentSetScope scope = ContentSetScope.getInstance(workspace, project);
        // A second getInstance with the same workspace and project returns the cached scope.
        assertSame(scope, ContentSetScope.getInstance(workspace, project));
        assertEquals(names("r1/a.txt", "r1/x.txt", "r1/sub/b.txt", "r2/c.txt", "r2/x.txt"), names(scope.getFiles()));
        // Only folders below a root are listed, with a trailing slash; r1 and r2 themselves are
        // not.
        assertEquals(names("r1/sub/"), names(scope.getDirectories()));
        assertEquals(url("r1/x.txt"), scope.locate("x.txt"));
        assertTrue(scope.contains(url("r2/c.txt")));
        assertFalse(scope.contains(url("r3/d.txt")));
        // Each root gets its own table; r3, not yet in the content, has none, so the lookup is
        // null.
        assertNotSame(scope.getFileTable(url("r1/a.txt")), scope.getFileTable(url("r2/c.txt")));
        assertNull(scope.getFileTable(url("r3/d.txt")));

        final ChangeCollector events = new ChangeCollector(TestIde.dirURL(tmp.getRoot()));
        scope.addFileChangeListener(events);
        // Replacing r2 with r3: r2's files arrive as REMOVED and d.txt as ADDED; await gathers
        // them even if split over several deliveries.
        ProjectContent.getInstance(project).getAllContents().setURLs(TestIde.dirURL(r1), TestIde.dirURL(r3));
        assertEquals(names("REMOVED r2/c.txt", "REMOVED r2/x.txt", "ADDED r3/d.txt"),
                     events.await(names("REMOVED r2/c.txt", "REMOVED r2/x.txt", "ADDED r3/d.txt")));
        assertEquals(url("r3/d.txt"), scope.locate("d.txt"));

        // Moving a's time back a minute makes it differ from the recorded one, so the refresh
        // reports a.txt as MODIFIED.
        a.setLastModified(a.lastModified() - 60_000);
        final ChangeCollector direct = new ChangeCollector(TestIde.dirURL(tmp.getRoot()));
        // The listener passed to refresh takes the change itself, checked through the first
        // delivery alone, while the scope's listener hears it too.
        scope.refresh(direct);
        assertEquals(names("MODIFIED r1/a.txt"), direct.next());
        // Only checks that the change is among what arrived for the scope listener, not that
        // nothing else did.
        assertTrue(events.await(names("MODIFIED r1/a.txt")).contains("MODIFIED r1/a.txt"));
    }

    @Test
    public void keyedAndWorkspaceScopesFollowTheirOwnContentSets() throws Exception {
        final File web = tmp.newFolder("web"), more = tmp.newFolder("more");
        final File app = tmp.newFolder("app"), lib = tmp.newFolder("lib");
        TestIde.write(web, "i.html", "i");
        TestIde.write(web, "s.css", "s");
        TestIde.write(more, "m.html", "m");
        TestIde.write(app, "x.txt", "app");
        TestIde.write(lib, "x.txt", "lib");
        TestIde.write(lib, "y.txt", "y");

        // a keyed project set keeps its own filters and follows the project-change event of its key
        final ContentSet webSet = ContentSet.getInstance(project, "web");
        // The include is set before the URLs, so s.css never shows in the "web" scope.
        webSet.getPatternFilters().addInclude("**/*.html");
        webSet.setURLs(TestIde.dirURL(web));
        final ContentSetScope webScope = ContentSetScope.getInstance(workspace, project, "web");
        assertNotSame(webScope, ContentSetScope.getInstance(workspace, project));
        assertEquals(names("web/i.html"), names(webScope.getFiles()));
        final ChangeCollector webEvents = new ChangeCollector(TestIde.dirURL(tmp.getRoot()));
        webScope.addFileChangeListener(webEvents);
        // Adding the "more" root reports its only HTML file as ADDED.
        webSet.setURLs(TestIde.dirURL(web), TestIde.dirURL(more));
        assertEquals(names("ADDED more/m.html"), webEvents.await(names("ADDED more/m.html")));

        // a listener that leaves on the project's change: the scope, told after it, is already inactive
        final ContentSetScope docsScope = ContentSetScope.getInstance(workspace, project, "docs");
        // On the "docs" project change, this listener removes webEvents from docsScope; nothing is
        // asserted, and the setURLs call below must simply complete without an exception.
        Project.addProjectChangeListener("docs", new ProjectChangeListener() {
            public void projectPropertiesChanged(ProjectChangeEvent event) {
                docsScope.removeFileChangeListener(webEvents);
            }
        });
        docsScope.addFileChangeListener(webEvents);
        // Changing the "docs" set raises the project change for that key.
        ContentSet.getInstance(project, "docs").setURLs(TestIde.dirURL(more));

        // the workspace scope walks the child sets after the set's own roots: the first root wins
        final ApplicationContent content = ApplicationContent.getInstance(workspace);
        // app and lib both hold x.txt, so the workspace scope's locate returns app's, its own
        // root, while y.txt comes from lib.
        content.getAllContents().setURLs(TestIde.dirURL(app));
        content.getContentSet("lib").setURLs(TestIde.dirURL(lib));
        final ContentSetScope wsScope = ContentSetScope.getInstance(workspace);
        assertNotSame(wsScope, ContentSetScope.getInstance(workspace, "lib"));
        assertEquals(url("app/x.txt"), wsScope.locate("x.txt"));
        assertEquals(url("lib/y.txt"), wsScope.locate("y.txt"));

        // a keyed workspace scope follows the workspace's "contentProvidersPath" property
        final ContentSetScope libScope = ContentSetScope.getInstance(workspace, "lib");
        assertEquals(names("lib/x.txt", "lib/y.txt"), names(libScope.getFiles()));
        final ChangeCollector libEvents = new ChangeCollector(TestIde.dirURL(tmp.getRoot()));
        libScope.addFileChangeListener(libEvents);
        // Pointing lib at app replaces both of lib's files; app/x.txt shares a name with a removed
        // file yet arrives as ADDED.
        content.getContentSet("lib").setURLs(TestIde.dirURL(app));
        assertEquals(names("REMOVED lib/x.txt", "REMOVED lib/y.txt", "ADDED app/x.txt"),
                     libEvents.await(names("REMOVED lib/x.txt", "REMOVED lib/y.txt", "ADDED app/x.txt")));
    }

    private URL url(String relativePath) {
        return URLFactory.newURL(TestIde.dirURL(tmp.getRoot()), relativePath);
    }

    /**
     * A URL's text minus the temporary root's URL prefix, e.g. "r1/a.txt".
     */
    private String name(URL url) {
        return url.toString().substring(TestIde.dirURL(tmp.getRoot()).toString().length());
    }

    private Set<String> names(Collection<URL> urls) {
        final Set<String> names = new HashSet<>();
        urls.forEach(u -> names.add(name(u)));
        return names;
    }

    /**
     * Expected names as a set, so order does not matter in comparisons.
     */
    private static Set<String> names(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }
}
