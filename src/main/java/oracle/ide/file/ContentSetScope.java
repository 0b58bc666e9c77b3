package oracle.ide.file;

import java.util.Collection;

import net.jcip.annotations.GuardedBy;

import oracle.ide.model.ApplicationContent;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Observer;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectChangeEvent;
import oracle.ide.model.ProjectChangeListener;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.UpdateMessage;
import oracle.ide.model.Workspace;
import oracle.ide.persistence.Storage;
import oracle.ide.persistence.Storages;
import oracle.javatools.util.NullArgumentException;
import oracle.javatools.util.WeakCache;

/**
 * A {@link FileScope file scope} that encapsulates a {@link ContentSet content
 * set} and its underlying {@linkplain FileTable file tables}, presenting them
 * as a composite view.
 * 
 * @see FileSet
 * @see FileTable
 */
public final class ContentSetScope extends AbstractFileScope {
    /**
     * Scopes are canonical per key while referenced, so two calls with equal arguments return the
     * same instance and share its listeners and observers. The lock covers the whole lookup and
     * insert, so no duplicate scope is ever created.
     */
    @GuardedBy("itself")
    private static final WeakCache<ContentSetKey, ContentSetScope> INSTANCES = new WeakCache<ContentSetKey, ContentSetScope>();
    
    private final Workspace workspace;
    private final Project project;
    private final String contentSetKey;
    /**
     * Set in activate and cleared in deactivate. These fields are only touched under the listeners
     * lock of the base class.
     */
    private WorkspaceObserver workspaceObserver;
    private ProjectObserver projectObserver;
        
    /**
     * Returns an instance of a scope representing the super-set of all content
     * in a workspace.
     * 
     * @param workspace An open workspace.
     * 
     * @return an instance of a {@code ContentSetScope}
     * 
     * @throws NullArgumentException if {@code workspace} is {@code null}
     */
    public static ContentSetScope getInstance(Workspace workspace) {
        if (workspace == null) throw new NullArgumentException("null workspace");
        
        synchronized(INSTANCES) {
            final ContentSetKey key = ContentSetKey.getInstance(workspace);
            ContentSetScope scope = INSTANCES.get(key);
            
            if (scope == null) {
                scope = new ContentSetScope(workspace, null, null);
                INSTANCES.put(key, scope);
            }
            
            return scope;
        }
    }
    
    /**
     * Returns an instance of a scope representing a {@link ContentSet content set}
     * in a workspace
     * 
     * @param workspace An open workspace
     * @param contentSetKey A key used to identify a content set within the
     *                      workspace's allcontent set.
     * 
     * @return an instance of a {@code ContentSetScope}
     * 
     * @throws NullArgumentException if {@code workspace} or {@code contentSetKey} are {@code null}
     */
    public static ContentSetScope getInstance(Workspace workspace, String contentSetKey) {
        if (workspace == null) throw new NullArgumentException("null workspace");
        if (contentSetKey == null) throw new NullArgumentException("null content set key");
        
        synchronized(INSTANCES) {
            final ContentSetKey key = ContentSetKey.getInstance(workspace, contentSetKey);
            ContentSetScope scope = INSTANCES.get(key);
            
            if (scope == null) {
                scope = new ContentSetScope(workspace, null, contentSetKey);
                INSTANCES.put(key, scope);
            }
            
            return scope;
        }
    }
    
    /**
     * Returns an instance of a scope representing a {@link ContentSet content set}
     * in a project.
     * 
     * @param workspace An open workspace
     * @param project An open project
     * 
     * @return an instance of a {@code ContentSetScope}
     * 
     * @throws NullArgumentException if {@code workspace} or {@code project} are {@code null}
     */
    public static ContentSetScope getInstance(Workspace workspace, Project project) {
        if (workspace == null) throw new NullArgumentException("null workspace");
        if (project == null) throw new NullArgumentException("null project");
        
        synchronized(INSTANCES) {
            final ContentSetKey key = ContentSetKey.getInstance(workspace, project);
            ContentSetScope scope = INSTANCES.get(key);
            
            if (scope == null) {
                scope = new ContentSetScope(workspace, project, null);
                INSTANCES.put(key, scope);
            }
            
            return scope;
        }
    }
    
    /**
     * Returns an instance of a scope representing a {@link ContentSet content set}
     * in a project
     * 
     * @param workspace An open workspace
     * @param project An open project
     * @param contentSetKey A key used to identify a content set within the
     *                      project's content set.
     * 
     * @return an instance of a {@code ContentSetScope}
     * 
     * @throws NullArgumentException if {@code workspace}, {@code project}
     *                               or {@code contentSetKey} are {@code null}
     */
    public static ContentSetScope getInstance(Workspace workspace, Project project, String contentSetKey) {
        if (workspace == null) throw new NullArgumentException("null workspace");
        if (project == null) throw new NullArgumentException("null project");
        if (contentSetKey == null) throw new NullArgumentException("null content set key");
        
        synchronized(INSTANCES) {
            final ContentSetKey key = ContentSetKey.getInstance(workspace, project, contentSetKey);
            ContentSetScope scope = INSTANCES.get(key);
            
            if (scope == null) {
                scope = new ContentSetScope(workspace, project, contentSetKey);
                INSTANCES.put(key, scope);
            }
            
            return scope;
        }
    }
    
   
    private ContentSetScope(Workspace workspace, Project project, String contentSetKey) {
        this.workspace = workspace;
        this.project = project;
        this.contentSetKey = contentSetKey;
    }
    
    /**
     * Returns the workspace that was used to create this scope.
     * 
     * @return the workspace that was used to create this scope
     */
    public Workspace getWorkspace() { return workspace; }
    
    /**
     * Returns the <em>open</em> project that was used to create this scope, or
     * {@code null} if this scope represents application content.
     * 
     * @return the <em>open</em> project that was used to create this scope,
     *         or {@code null}
     */
    public Project getProject() { return project; }
    
    /**
     * Returns the content set to which this scope pertains.
     * 
     * @return the content set to which this scope pertains.
     */
    public ContentSet getContentSet() {
        // The content set is resolved again on each call, so later changes to the workspace or
        // project content are picked up.
        if (project == null) {
            return contentSetKey == null ?
                ApplicationContent.getInstance(workspace).getAllContents() :
                ApplicationContent.getInstance(workspace).getContentSet(contentSetKey);
        } else {
            return contentSetKey == null ?
                ProjectContent.getInstance(project).getAllContents() :
                ContentSet.getInstance(project, contentSetKey);
        }
    }
    
    @Override
    protected void activate() {
        // Workspace scopes watch workspace properties. Project scopes watch either the project
        // object or changes to the named content set key.
        if (project == null) {
            workspaceObserver = new WorkspaceObserver();
            workspace.attach(workspaceObserver);
        } else {
            projectObserver = new ProjectObserver();
            
            if (contentSetKey == null) {
                project.attach(projectObserver);
            } else {
                Project.addProjectChangeListener(contentSetKey, projectObserver);
            }
        }
    }
    
    @Override
    protected void deactivate() {
        // Each observer is detached only if it was attached, so deactivate is harmless for
        // whichever branch activate did not take.
        if (workspaceObserver != null) {
            workspace.detach(workspaceObserver);
            workspaceObserver = null;
        }
        
        if (projectObserver != null) {
            if (contentSetKey == null) {
                project.detach(projectObserver);
            } else {
                Project.removeProjectChangeListener(contentSetKey, projectObserver);
            }
            
            projectObserver = null;
        }
    }
    
    @Override
    protected Storage getStorage() {
        // Application storage is always used, including for project scopes, so the same file set
        // gets the same table instance across scopes.
        return Storages.getApplicationStorage(workspace);
    }
    
    @Override
    protected Path getPath() {
        final Collection<ContentSetRoot> roots =
            project == null ? ContentSetRoot.getContentSetRoots(workspace, getContentSet()) :
                              ContentSetRoot.getContentSetRoots(project, getContentSet());
        final Path path = Path.getInstance(roots.size());
        
        for (ContentSetRoot root : roots) {
            path.add(root.asFileSet());
        }
        
        return path;
    }
        
    private final class WorkspaceObserver implements Observer {
        public void update(Object observed, UpdateMessage change) {
            // Only a change to the contentProvidersPath property can change the path. Other
            // property updates are ignored.
            if (change.getMessageID() == UpdateMessage.PROPERTY_SET &&
                change.containsProperty("contentProvidersPath")) {
                notifyPathChanged();
            }
        }
    }
    
    private final class ProjectObserver extends ProjectChangeListener implements Observer {
        public final void projectPropertiesChanged(ProjectChangeEvent event) {
            notifyPathChanged();
        }
        
        public void update(Object observed, UpdateMessage change) {
            if (change.getMessageID() == UpdateMessage.PROPERTY_SET &&
                change.containsProperty("contentProvidersPath")) {
                notifyPathChanged();
            }
        }
    }
}
