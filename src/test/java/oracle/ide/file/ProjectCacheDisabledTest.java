/*
 * Checks that with ide.project.cache.disabled set to true, each new ProjectCache instance returns
 * a project's current technology keys and not a stored entry.
 */
package oracle.ide.file;

import static org.junit.Assert.assertArrayEquals;

import oracle.ide.config.EnvironOptions;
import oracle.ide.config.Preferences;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.TechnologyScopeConfiguration;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Its own class: ProjectCache reads the property once, when it loads. */
public class ProjectCacheDisabledTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startIde() throws Exception {
        // Must come before TestIde.start.
        System.setProperty("ide.project.cache.disabled", "true");
        TestIde.start(false);
    }

    @Test
    public void nothingIsReusedWhenTheCacheIsDisabled() throws Exception {
        // With verification off, ProjectCacheTest shows a stored entry being returned stale; here
        // the second key must still come through.
        EnvironOptions.getInstance(Preferences.getPreferences()).setVerifyCachedFileData(false);
        final Workspace workspace = (Workspace) NodeFactory.findOrCreate(URLFactory.newURL(TestIde.dirURL(tmp.getRoot()), "w.jws"));
        final Project project = (Project) NodeFactory.findOrCreate(URLFactory.newURL(TestIde.dirURL(tmp.getRoot()), "p.jpr"));
        workspace.addProject(project);
        // Keys 1, then 2: each round's new instance returns the key just set.
        for (String key : new String[] {"1", "2"}) {
            TechnologyScopeConfiguration.getInstance(project).setTechnologyKeys(key);
            final ProjectCache cache = ProjectCache.getInstance(workspace);
            assertArrayEquals(new String[] {key}, cache.getTechnologyScopeKeys(project));
            cache.close();
        }
    }
}
