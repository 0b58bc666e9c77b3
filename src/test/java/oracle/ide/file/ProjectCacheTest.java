/*
 * Tests ProjectCache over a workspace whose projects live under the temporary folder: content
 * paths, direct, transitive and downstream dependencies, technology keys, and when a stored entry
 * is reused. Each test starts with a new workspace and with verification of cached file data off,
 * so a stored entry is returned without checking the project. assertTech opens a new cache
 * instance for each check and closes it, which makes reuse across instances visible.
 */
package oracle.ide.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import oracle.ide.config.EnvironOptions;
import oracle.ide.config.Preferences;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Dependable;
import oracle.ide.model.DependencyConfiguration;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.TechnologyScopeConfiguration;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Workspace workspace;

    @BeforeClass
    public static void startIde() throws Exception {
        TestIde.start(false);
    }

    @Before
    public void makeWorkspace() throws Exception {
        workspace = (Workspace) NodeFactory.findOrCreate(url("ws/w.jws"));
        setVerify(false);
    }

    @Test
    public void givesContentPathsDependenciesAndTechnologies() throws Exception {
        final Project p = project("p"), q = project("q"), r = project("r");
        final ContentSet content = ProjectContent.getInstance(p).getAllContents();
        content.getPatternFilters().addInclude("**/*.java");
        // The unnamed content of p: java files under src/, a folder beside ws/.
        content.setURLs(url("src/"));
        ContentSet.getInstance(p, "web").setURLs(url("web/"));
        // p depends on q and on itself; with q on r and r back on p, this forms a cycle.
        depend(p, q, p);
        depend(q, r);
        depend(r, p);
        DependencyConfiguration.getInstance(r).addDependency(new Dependable("not a project"));
        TechnologyScopeConfiguration.getInstance(p).setTechnologyKeys("Java", "Web");

        final ProjectCache cache = ProjectCache.getInstance(workspace);
        // The filtered src/ set comes before the web/ set of the named content set.
        assertEquals(Path.getInstance(FileSet.getInstance(url("src/"),
                                                          FileSetFilters.getFileSetFilter(content.getPatternFilters())),
                                      FileSet.getInstance(url("web/"))),
                     cache.getContentPath(p));
        assertEquals(Path.getInstance(FileSet.getInstance(url("web/"))), cache.getContentPath(p, "web"));
        // Direct dependencies keep their order and include p itself.
        assertEquals(Arrays.asList(q, p), cache.getDirectDependencies(p));
        // The Dependable that is not a project is left out of r's list.
        assertEquals(Arrays.asList(p), cache.getDirectDependencies(r));
        // the cycle p -> q -> r -> p ends, and p itself is left out
        assertEquals(new HashSet<>(Arrays.asList(q, r)), new HashSet<>(cache.getTransitiveDependencies(p)));
        // p depends on itself, which does not make it downstream of itself
        assertEquals(Arrays.asList(r), cache.getDownstreamDependencies(p));
        assertArrayEquals(new String[] {"Java", "Web"}, cache.getTechnologyScopeKeys(p));
        cache.close();
    }

    @Test
    public void storedEntriesAreReusedUntilTheProjectOrAnInvalidateMakesThemStale() throws Exception {
        final Project p = project("p"), r = project("r");
        // Afterwards each project's stored entry says 1, while the project now says 2.
        for (Project project : Arrays.asList(p, r)) {
            keys(project, "1");
            assertTech("1", project);
            keys(project, "2");
        }
        // a new instance reads the stored entry: the project is neither loaded nor verified
        assertTech("1", p);
        // With verification on, the stale entry is noticed and 2 is returned.
        setVerify(true);
        assertTech("2", p);
        setVerify(false);
        keys(p, "3");
        // Opening the project makes the next instance read the keys again, giving 3; once it is
        // closed, the change to 4 is not seen.
        p.open();
        assertTech("3", p);
        p.close();
        keys(p, "4");
        assertTech("3", p);
        // invalidate(p) drops only p's entry: r below still gives its stored 1 until the whole
        // workspace is invalidated.
        ProjectCache.invalidate(p);
        assertTech("4", p);

        assertTech("1", r);
        ProjectCache.invalidate(workspace);
        assertTech("2", r);

        // an unreadable record is a miss and is written again
        final ProjectCache cache = ProjectCache.getInstance(workspace);
        // r's technology record is overwritten with three arbitrary bytes; namespace and
        // getProjectKey are reached from within the package.
        cache.namespace.putRecord(cache.getProjectKey(r, "tech$"), new byte[] {1, 2, 3});
        keys(r, "5");
        // The current key 5 is returned and stored, so after the change to 6 a new instance still
        // gives 5.
        assertArrayEquals(new String[] {"5"}, cache.getTechnologyScopeKeys(r));
        keys(r, "6");
        assertTech("5", r);
        cache.close();
    }

    @Test
    public void fileSetRecordsKeepTheirRootsAndPatternFilters() throws Exception {
        final Project p = project("p");
        final ContentSet content = ProjectContent.getInstance(p).getAllContents();
        content.getPatternFilters().addInclude("**/*.java");
        content.getPatternFilters().addExclude("gen-out/**");
        // Both roots share the unnamed content's filter; res becomes a third FileSet with no
        // patterns.
        content.setURLs(url("ws/src/"), url("outside/"));
        ContentSet.getInstance(p, "res").setURLs(url("ws/res/"));
        final ProjectCache first = ProjectCache.getInstance(workspace);
        final Path written = first.getContentPath(p);
        first.close();

        // The URLs change after the first instance wrote its entry; with verification off, the
        // second instance must return what was written.
        content.setURLs(url("ws/other/"));
        final ProjectCache second = ProjectCache.getInstance(workspace);
        final Path read = second.getContentPath(p);
        second.close();
        assertEquals(written, read);
        final FileSetFilter filter = read.get(0).getFilter();
        assertTrue(filter.acceptFile("a/B.java"));
        assertFalse(filter.acceptFile("gen-out/B.java"));
        assertTrue(filter.acceptFile("out/B.java"));
        assertTrue(FileSetFilters.isAcceptAllFilter(read.get(2).getFilter()));
    }

    private void assertTech(String expected, Project project) {
        final ProjectCache cache = ProjectCache.getInstance(workspace);
        assertArrayEquals(new String[] {expected}, cache.getTechnologyScopeKeys(project));
        cache.close();
    }

    /**
     * Project files sit in ws/ beside w.jws and are added to the workspace.
     */
    private Project project(String name) throws Exception {
        final Project project = (Project) NodeFactory.findOrCreate(url("ws/" + name + ".jpr"));
        workspace.addProject(project);
        return project;
    }

    private static void depend(Project project, Project... dependencies) {
        for (Project dependency : dependencies) {
            DependencyConfiguration.getInstance(project).addDependency(new Dependable(dependency));
        }
    }

    private static void keys(Project project, String... keys) {
        TechnologyScopeConfiguration.getInstance(project).setTechnologyKeys(keys);
    }

    private static void setVerify(boolean verify) {
        EnvironOptions.getInstance(Preferences.getPreferences()).setVerifyCachedFileData(verify);
    }

    /**
     * URLs are relative to the temporary folder, not to ws/.
     */
    private URL url(String relativePath) {
        return URLFactory.newURL(TestIde.dirURL(tmp.getRoot()), relativePath);
    }
}
