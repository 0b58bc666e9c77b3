/* Stand-in for the host IDE platform (not part of this extension): hands out the Storage of a workspace or project. */
package oracle.ide.persistence;

import java.util.IdentityHashMap;
import java.util.Map;

import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

public final class Storages {
    private static final Map<Node, Storage> STORAGES = new IdentityHashMap<>();

    private Storages() {
    }

    /** The storage of the workspace (the same instance each call). */
    public static Storage getApplicationStorage(Workspace workspace) {
        return get(workspace, "application");
    }

    /** The storage of the project (the same instance each call). */
    public static Storage getProjectStorage(Project project) {
        return get(project, "project");
    }

    private static synchronized Storage get(Node node, String kind) {
        return STORAGES.computeIfAbsent(node, n -> new Storage(n, kind));
    }
}
