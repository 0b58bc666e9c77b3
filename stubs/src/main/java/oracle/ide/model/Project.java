/* Stand-in for the host IDE platform (not part of this extension): a project with content, dependencies and technologies. */
package oracle.ide.model;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Project extends Node {
    private static final Map<String, List<ProjectChangeListener>> CHANGE_LISTENERS = new ConcurrentHashMap<>();

    final ProjectContent content = new ProjectContent(new ContentSet(this, null));
    final DependencyConfiguration dependencies = new DependencyConfiguration(this);
    final TechnologyScopeConfiguration technologies = new TechnologyScopeConfiguration(this);
    private volatile Workspace workspace;
    private volatile long timestamp = System.currentTimeMillis();

    Project(URL url) {
        super(url);
    }

    /** Tells <code>listener</code> when the content set of <code>contentSetKey</code> changes in any project. */
    public static void addProjectChangeListener(String contentSetKey, ProjectChangeListener listener) {
        CHANGE_LISTENERS.computeIfAbsent(contentSetKey, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void removeProjectChangeListener(String contentSetKey, ProjectChangeListener listener) {
        List<ProjectChangeListener> listeners = CHANGE_LISTENERS.get(contentSetKey);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    /** The time the project's data last changed. */
    public long getTimestamp() {
        return timestamp;
    }

    public boolean isLoaded() {
        return isOpen();
    }

    /** The project file was read again: its data may have changed. */
    public void reload() {
        changed();
        notifyObservers(UpdateMessage.objectReloaded());
    }

    void setWorkspace(Workspace workspace) {
        this.workspace = workspace;
    }

    void changed() {
        timestamp = Math.max(System.currentTimeMillis(), timestamp + 1);
    }

    @Override
    void contentPathChanged(String contentSetKey) {
        changed();
        super.contentPathChanged(contentSetKey);
        List<ProjectChangeListener> listeners = contentSetKey == null ? null : CHANGE_LISTENERS.get(contentSetKey);
        if (listeners != null) {
            for (ProjectChangeListener listener : listeners) {
                listener.projectPropertiesChanged(new ProjectChangeEvent(this));
            }
        }
    }
}
