/* Stand-in for the host IDE platform (not part of this extension): a project's properties changed. */
package oracle.ide.model;

import java.util.EventObject;

public final class ProjectChangeEvent extends EventObject {
    public ProjectChangeEvent(Project project) {
        super(project);
    }
}
