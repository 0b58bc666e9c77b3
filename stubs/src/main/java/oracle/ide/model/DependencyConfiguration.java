/* Stand-in for the host IDE platform (not part of this extension): the dependencies of a project. */
package oracle.ide.model;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DependencyConfiguration {
    private final Project project;
    private final List<Dependable> dependencies = new CopyOnWriteArrayList<>();

    DependencyConfiguration(Project project) {
        this.project = project;
    }

    public static DependencyConfiguration getInstance(Project project) {
        return project.dependencies;
    }

    public Collection<Dependable> getDependencyList() {
        return dependencies;
    }

    /** What the IDE does when the user adds a dependency: the project changes. */
    public void addDependency(Dependable dependency) {
        dependencies.add(dependency);
        project.changed();
    }
}
