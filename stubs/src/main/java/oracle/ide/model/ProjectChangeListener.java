/* Stand-in for the host IDE platform (not part of this extension): told when a project's properties change. */
package oracle.ide.model;

public class ProjectChangeListener {
    public void projectPropertiesChanged(ProjectChangeEvent event) {
    }
}
