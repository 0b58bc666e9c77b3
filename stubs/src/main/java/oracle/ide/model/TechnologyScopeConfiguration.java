/* Stand-in for the host IDE platform (not part of this extension): the technologies a project uses. */
package oracle.ide.model;

public final class TechnologyScopeConfiguration {
    private final Project project;
    private volatile TechnologyScope scope = new TechnologyScope(new String[0]);

    TechnologyScopeConfiguration(Project project) {
        this.project = project;
    }

    public static TechnologyScopeConfiguration getInstance(Project project) {
        return project.technologies;
    }

    public TechnologyScope getTechnologyScope() {
        return scope;
    }

    /** What the IDE does when the user picks the project's technologies: the project changes. */
    public void setTechnologyKeys(String... keys) {
        scope = new TechnologyScope(keys.clone());
        project.changed();
    }
}
