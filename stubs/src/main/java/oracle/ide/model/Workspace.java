/* Stand-in for the host IDE platform (not part of this extension): a workspace, holding projects and application content. */
package oracle.ide.model;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Workspace extends Node {
    final ApplicationContent content = new ApplicationContent(new ContentSet(this, null));
    private final List<Project> projects = new CopyOnWriteArrayList<>();

    Workspace(URL url) {
        super(url);
    }

    public Collection<Project> projects() {
        return List.copyOf(projects);
    }

    public void addProject(Project project) {
        project.setWorkspace(this);
        projects.add(project);
        notifyObservers(UpdateMessage.childAdded(project));
    }
}
