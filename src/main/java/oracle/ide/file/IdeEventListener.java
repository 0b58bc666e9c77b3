/*
 * Keeps file tables and project caches in step with the IDE's node model by turning node open,
 * delete, rename, revert and close events into FileTable invalidations. One lazily created
 * instance registers for every node type and replays nodeOpened for nodes that are already open.
 * Edits in each opened text node are queued by URL and drained by a 200 ms non-repeating Swing
 * timer that restarts on each change. For each open workspace it pins the application storage and
 * keeps a WorkspaceListener. For each workspace and project pair it keeps a ProjectListener that
 * activates and deactivates the FileTable of each content set root as the project's roots change.
 * On will-close a workspace's project listeners are disposed; on close its workspace listener is
 * detached and its storage is uncached and unpinned.
 */
package oracle.ide.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.Timer;

import net.jcip.annotations.GuardedBy;

import oracle.ide.Ide;
import oracle.ide.IdeActivationEvent;
import oracle.ide.IdeActivationListener;
import oracle.ide.IdeMainWindow;
import oracle.ide.model.Node;
import oracle.ide.model.NodeEvent;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.NodeListener;
import oracle.ide.model.Observer;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.ide.model.UpdateMessage;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLKey;
import oracle.ide.persistence.Storage;
import oracle.ide.persistence.Storages;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferListener;

final class IdeEventListener extends NodeListener implements IdeActivationListener {
  /**
   * Swing timer delay in milliseconds; a burst of edits is reported as one invalidation 200 ms
   * after the last keystroke.
   */
  private static final int BUFFER_EVENT_DELAY = 200;

  /**
   * Created on first install and read through getInstance, which synchronizes on the class.
   */
  private static IdeEventListener INSTANCE;

  /**
   * At most one ProjectListener per workspace and project pair, because both creating paths look
   * the key up before putting a new listener.
   */
  @GuardedBy("itself")
  private static final Map<ProjectListenerKey, ProjectListener> projectListeners =
    new HashMap<ProjectListenerKey, ProjectListener>();

  @GuardedBy("itself")
  private static final Map<Workspace, WorkspaceListener> workspaceListeners =
    new HashMap<Workspace, WorkspaceListener>();

  /**
   * Stateless, so one instance is attached to every project that a WorkspaceListener tracks.
   */
  private static final Observer reloadProjectListener = new ReloadProjectListener();

  /**
   * Holds the storage pinned when a workspace opened, so it can be uncached and unpinned when that
   * workspace closes or at shutdown.
   */
  @GuardedBy("itself")
  private static final Map<Workspace, Storage> applicationStorages = new HashMap<Workspace, Storage>();

  private final Timer          bufferEventTimer;
  /**
   * Used as a concurrent set: each key maps to itself, so repeated edits to one URL collapse into
   * a single pending entry.
   */
  private final ConcurrentMap<URLKey, URLKey> bufferEvents = new ConcurrentHashMap<URLKey, URLKey>();

  /**
   * Calling this again after the first call has no effect, because getInstance returns the
   * existing instance.
   */
  static void install () {
    getInstance(true);
  }

  /**
   * Flushes pending buffer changes at once instead of waiting for the timer; does nothing if
   * install was never called.
   */
  public static void processBufferEvents () {
    IdeEventListener listener = getInstance(false);
    if (listener != null)
      listener.processBufferEventsImpl();
  }

  /**
   * Drains the queue: each key is removed before the filter check, so URLs the global filter
   * rejects are dropped, not kept. Keys added while iterating either appear in this pass or stay
   * queued for the next timer run.
   */
  private void processBufferEventsImpl () {
    if (bufferEvents.isEmpty())
      return;

    Iterator<URLKey> iterator = bufferEvents.keySet().iterator();
    URL url;

    while (iterator.hasNext()) {
      url = iterator.next().toURL();
      iterator.remove();

      if (!FileSetFilters.getGlobalFilter().acceptFile(url.getPath()))
        continue;

      // buffer changed
      FileTable.invalidateFile(url, true);
    }
  }

  /**
   * Applies pending changes to one table only and leaves them queued, so the later global drain
   * still invalidates every table.
   */
  static void processBufferEvents (FileTable table) {
    IdeEventListener listener = getInstance(false);
    if (listener != null)
      listener.processBufferEventsImpl(table);
  }

  /**
   * Skips URLs the table does not hold, so a pending edit in an unrelated file does not touch this
   * table.
   */
  private void processBufferEventsImpl (FileTable table) {
    URL url;
    for (URLKey urlKey : bufferEvents.keySet()) {
      url = urlKey.toURL();
      if (!FileSetFilters.getGlobalFilter().acceptFile(url.getPath()))
        continue;

      // ignore this buffer, if it is not part of the fileTable
      if (!table.contains(url))
        continue;

      // buffer changed
      table.invalidateFileImpl(url, true);
    }
  }

  /**
   * Each call pushes the timer deadline back, e.g. edits at 0, 150 and 300 ms trigger a single
   * drain at about 500 ms.
   */
  private void bufferChanged (URL url) {
    URLKey urlKey = URLKey.getInstance(url);
    bufferEvents.put(urlKey, urlKey);
    bufferEventTimer.restart();
  }

  private static synchronized IdeEventListener getInstance (boolean create) {
    if ((INSTANCE == null) && create) {
      INSTANCE = new IdeEventListener();
    }

    return INSTANCE;
  }

  /**
   * Treats every open node as about to close, so dirty nodes are invalidated and workspaces drop
   * their project listeners. Every pinned application storage is then unpinned, even when no
   * instance exists.
   */
  static void shutdown () {
    IdeEventListener listener = getInstance(false);

    if (listener != null) {
      for(Iterator<Node> i = NodeFactory.getOpenNodes(); i.hasNext();) {
        listener.nodeWillClose(i.next());
      }
    }

    synchronized (applicationStorages) {
      for (Map.Entry<Workspace, Storage> e: applicationStorages.entrySet()) {
        e.getValue().unpin();
      }

      applicationStorages.clear();
    }
  }

  /**
   * The timer is set not to repeat, so one restart yields one drain. Activation events are only
   * subscribed when the IDE runs with a UI and has a main window.
   */
  private IdeEventListener () {
    bufferEventTimer = new Timer(BUFFER_EVENT_DELAY, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        processBufferEventsImpl();
      }
    });
    bufferEventTimer.setRepeats(false);

    if (Ide.getIdeArgs().getCreateUI()) {
      IdeMainWindow mainWindow = Ide.getMainWindow();
      if (mainWindow != null)
        mainWindow.addIdeActivationListener(this);
    }

    // register for events of all node types
    Node.addNodeListenerForTypeHierarchy(Node.class, this);

    // handle already open nodes
    class NodeRunnable implements Runnable {
      private Node node;

      public void run () {
        if (node.isOpen())
          nodeOpened(node);
      }
    }

   NodeRunnable r = new NodeRunnable();

    for(Iterator<Node> i = NodeFactory.getOpenNodes(); i.hasNext();) {
      r.node = i.next();
      r.node.runUnderReadLock(r);
    }
  }


  //------------------------------- NodeListener --------------------------------
  
  public void nodeOpened (NodeEvent e) {
    // Every node event handler checks isEnabled; the replay in the constructor calls the private
    // nodeOpened directly and skips that check.
    if (isEnabled()) {
      nodeOpened(e.getNode());
    }
  }

  /**
   * Invalidates the parent directory rather than the file itself; a URL with no parent invalidates
   * nothing.
   */
  public void nodeDeleted (NodeEvent e) {
    if (isEnabled()) {
      URL nodeURL = e.getNodeURL();
      URL parent  = URLFileSystem.getParent(nodeURL);
      if (parent != null)
        FileTable.invalidateDirectory(parent, false);
    }
  }

  /**
   * Both URLs are passed through to FileTable along with the directory; a null old parent skips
   * that directory.
   */
  public void nodeRenamed (NodeEvent e, URL oldURL, URL newURL) {
    if (isEnabled()) {
      URL oldParent = URLFileSystem.getParent(oldURL);
      URL newParent = URLFileSystem.getParent(newURL);
      if (oldParent != null)
        FileTable.invalidateDirectory(oldParent, oldURL, newURL);
      // When a node moves between directories, both parents are invalidated, each with the same
      // old-to-new rename hint. A rename within one directory invalidates it only once.
      if (newParent != null && !URLFileSystem.equals(oldParent, newParent))
        FileTable.invalidateDirectory(newParent, oldURL, newURL);
    }
  }

  public void nodeReverted (NodeEvent e) {
    if (isEnabled()) {
      nodeReverted(e.getNode());
    }
  }

  @Override
  public void nodeWillClose (NodeEvent e) {
    if (isEnabled()) {
      nodeWillClose(e.getNode());
    }
  }

  @Override
  public void nodeClosed (NodeEvent e) {
    if (isEnabled()) {
      nodeClosed(e.getNode());
    }
  }


  //------------------------------ IdeActivationListener --------------------------------

  public void activated (IdeActivationEvent e) {
    // Every time the IDE window is activated, every jar known to FileTable is invalidated;
    // deactivation does nothing.
    FileTable.invalidateAllJars();
  }

  public void deactivated (IdeActivationEvent e) {}

  //----------------------------- End IdeActivationListener -----------------------------
  

  private void nodeOpened (Node node) {
    // The type checks are independent, not else-if, so a node of several types gets each handling.
    // Every opened node also ends with a non-buffer invalidation of its own file.
    if (node instanceof Project) {
      projectOpened((Project) node);
    }

    if (node instanceof Workspace) {
      workspaceOpened((Workspace) node);
    }

    if (node instanceof TextNode) {
      textNodeOpened((TextNode) node);
    }

    invalidateNode(node, false);
  }

  /**
   * A reverted project only clears its ProjectCache entry; any other node invalidates its file.
   */
  private void nodeReverted (Node node) {
    if (node instanceof Project)
      projectReverted((Project) node);
    else
      invalidateNode(node, false);
  }

  /**
   * A dirty node is handled like a revert before it closes. A workspace's project listeners are
   * disposed here, before nodeClosed detaches its workspace listener.
   */
  private void nodeWillClose (Node node) {
    if (node.isDirty())
      nodeReverted(node);

    if (node instanceof Workspace) {
      workspaceWillClose((Workspace) node);
    }
  }

  private void nodeClosed (Node node) {
    if (node instanceof Project) {
      projectClosed((Project) node);
    }

    if (node instanceof Workspace) {
      workspaceClosed((Workspace) node);
    }
  }

  /**
   * One tracker per opened text node, registered as a node listener too so it can follow renames
   * and remove itself on close.
   */
  private void textNodeOpened (TextNode node) {
    TextBufferTracker tracker = new TextBufferTracker(node);
    node.addTextBufferListener(tracker);
    node.addNodeListener(tracker);
  }

  /**
   * With a non-null workspace getStorage returns the application storage. The lookup before
   * creating matches WorkspaceListener.update, so whichever path runs first creates the listener.
   */
  private void projectOpened (Project project) {
    Workspace workspace = project.getWorkspace();
    // project may not yet belong to a workspace
    if (workspace != null) {
        Storage storage = getStorage(workspace, project);
        synchronized (projectListeners) {
            ProjectListenerKey projectKey = new ProjectListenerKey(workspace, project);
            ProjectListener listener = projectListeners.get(projectKey);
            if (listener == null) {
                listener = new ProjectListener(storage, project);
                projectListeners.put(projectKey, listener);
            }
        }
    }
  }

  /**
   * With a workspace only that pair's listener is disposed. Without one, every entry is scanned
   * and each listener whose key holds this very project instance, compared by identity, is
   * disposed and removed.
   */
  private void projectClosed (Project project) {
    synchronized (projectListeners) {
        // project may be in multiple workspaces
        Workspace workspace = project.getWorkspace();
        if (workspace != null) {
            ProjectListenerKey projectKey = new ProjectListenerKey(workspace, project);
            ProjectListener listener = projectListeners.remove(projectKey);
            if (listener != null)
                listener.dispose();
        } else {
            Iterator<Map.Entry<ProjectListenerKey, ProjectListener>> projectListenersItr =
                projectListeners.entrySet().iterator();
            while (projectListenersItr.hasNext()) {
                Map.Entry<ProjectListenerKey, ProjectListener> entry = projectListenersItr.next();
                ProjectListenerKey projectKey = entry.getKey();
                if (projectKey.project == project) {
                    entry.getValue().dispose();
                    projectListenersItr.remove();
                }
            }
        }
    }
  }

   private void projectReverted (Project project) {
    ProjectCache.invalidate(project); 
  }

   /**
    * put replaces any earlier entry for the workspace. The new WorkspaceListener attaches itself
    * to the workspace and the reload listener to its current projects.
    */
   private void workspaceOpened (Workspace workspace) {
    synchronized (applicationStorages) {
      Storage storage = Storages.getApplicationStorage(workspace);
      storage.pin();
      applicationStorages.put(workspace, storage);
    }

    synchronized (workspaceListeners) {
      WorkspaceListener listener = new WorkspaceListener(workspace);
      workspaceListeners.put(workspace, listener);
    }
  }

   /**
    * Builds the same key as the creating paths, so only listeners for this workspace's current
    * projects are disposed.
    */
   private void workspaceWillClose (Workspace workspace) {
       // unregister all ProjectListeners for the workspace
       synchronized (projectListeners) {
           for (Project project : workspace.projects()) {
               ProjectListenerKey projectKey = new ProjectListenerKey(workspace, project);
               ProjectListener listener = projectListeners.remove(projectKey);
               if (listener != null)
                   listener.dispose();
           }
       }
   }

  /**
   * The listener is removed under the map lock but detached outside it. The storage is uncached
   * from FileSetTable before its pin is released.
   */
  private void workspaceClosed (Workspace workspace) {
    final WorkspaceListener listener;
    synchronized (workspaceListeners) {
      listener = workspaceListeners.remove(workspace);
    }

    if (listener != null) {
      listener.detach();
    }

    FileTable.detachFileChangeListeners(workspace);

    synchronized (applicationStorages) {
      Storage storage = applicationStorages.remove(workspace);

      if (storage != null) {
        FileSetTable.uncache(storage);

        storage.unpin();
      }
    }
  }

  /**
   * Boolean.getBoolean is true only when the system property jbo.kava holds "true", ignoring case;
   * then all node events are ignored.
   */
  private static boolean isEnabled () {
    return !Boolean.getBoolean("jbo.kava");
  }

  /**
   * Nodes without a URL, or whose path the global filter rejects, are skipped.
   */
  private static void invalidateNode(Node node, boolean isBufferChange) {
    URL url = node.getURL();
    if (url == null || !FileSetFilters.getGlobalFilter().acceptFile(url.getPath()))
      return;

    FileTable.invalidateFile(url, isBufferChange);
  }

  /**
   * A null workspace falls back to the project's own storage; otherwise the workspace's
   * application storage is shared by all its projects.
   */
  private static Storage getStorage (Workspace workspace, Project project) {
    return (workspace == null) ? Storages.getProjectStorage(project) : 
           Storages.getApplicationStorage(workspace);
  }

  /**
   * Not static, so it can queue changes through the enclosing listener's bufferChanged. Edits made
   * during a reload or compound edit are not reported one by one; the end of each bracket reports
   * once.
   */
  private class TextBufferTracker extends NodeListener implements TextBufferListener {
    /**
     * Updated on rename so changes queued later carry the node's current URL.
     */
    private URL url;

    private boolean inCompoundEdit;
    private boolean reloading;

    public TextBufferTracker(TextNode node) {
      this.url = node.getURL();
    }

    public void nodeRenamed(NodeEvent e, URL oldURL, URL newURL) {
      url = newURL;
    }

    /**
     * Unregisters from both buffer and node, ending this tracker's life with the node.
     */
    public void nodeClosed(NodeEvent e) {
      ((TextNode) e.getNode()).removeTextBufferListener(this);
      e.getNode().removeNodeListener(this);
    }

    //--- TextBufferListener ---
    public void insertUpdate(TextBuffer buffer, int offset, int count, char[] insertedData) {
      // A single insert outside any bracket queues its URL at once.
      if (!reloading && !inCompoundEdit) {
        bufferChanged(url);
      }
    }

    public void removeUpdate(TextBuffer buffer, int offset, int count, char[] removedData) {
      if (!reloading && !inCompoundEdit) {
        bufferChanged(url);
      }
    }

    /**
     * Other attribute codes are ignored. Each finish clears its flag and queues the URL once for
     * the whole batch.
     */
    public void attributeUpdate(TextBuffer buffer, int attribute) {
      switch (attribute) {
        case 3: // reload started
          reloading = true;
          break;
        case 4: // reload finished
          reloading = false;
          bufferChanged(url);
          break;
        case 6: // compound edit started
          inCompoundEdit = true;
          break;
        case 7: // compound edit finished
          inCompoundEdit = false;
          bufferChanged(url);
          break;
      }
    }
  } // class TextBufferTracker


  /**
   * Observes one project for one workspace pair and keeps the content set roots whose FileTables
   * it has activated. Each activation is matched by a deactivation in updateRoots or dispose.
   */
  private static final class ProjectListener implements Observer {

    /**
     * Storage used to look up the FileSetTable instance for each root's file set.
     */
    private final Storage storage;
    private final Project project;

    @GuardedBy("this")
    private final Set<ContentSetRoot> activeRoots = new HashSet<ContentSetRoot>();

    /**
     * Callers construct it while holding the projectListeners lock, and updateRoots then takes
     * this object's lock; updates take locks in the same order.
     */
    public ProjectListener (Storage storage, Project project) {
      this.storage = storage;
      this.project = project;
      project.attach(this);

      updateRoots(); // register the content set roots of project
    }

    /**
     * Stops observing the project, then deactivates every active table and drops each root from
     * the open-project roots, leaving activeRoots empty.
     */
    private void dispose() {

        projectListeners.remove(this.project);

        // Unregister as a change-listener for the project.
        project.detach(this);

        synchronized (this) {
          for (ContentSetRoot root : activeRoots) {
            FileTable fileTable = FileSetTable.getInstance(storage, root.asFileSet());
            fileTable.deactivate();
            ContentSetRoot.removeOpenProjectRoot(root);
          }
          activeRoots.clear();
        }
    }

    /**
     * Child changes invalidate only the parent directory of each added or removed node, in each
     * root that holds it. Example: adding a node at src/a/B.java invalidates src/a in every root
     * containing src/a, passing the node's URL.
     */
    public void update (Object observed, UpdateMessage change) {
      int id = change.getMessageID();

      if (id == UpdateMessage.CHILD_ADDED || id == UpdateMessage.CHILD_REMOVED) {
        // update all open project FileSets that contain one of the affected nodes
        List<?> list = (id == UpdateMessage.CHILD_ADDED) ?
                            change.getAddObjects() : change.getRemoveObjects();
        for (Object o : list) {
            if (o instanceof Node) {
                Node node = (Node) o;
                URL dir = URLFileSystem.getParent(node.getURL());

                // don't bother updating file tables
                // with a directory that should be ignored always
                if (dir != null && FileSetFilters.getGlobalFilter().acceptDirectory(dir.getPath())) {
                    // check that the parent of the node is contained in a root to prevent finding
                    // every root in the project
                    for (ContentSetRoot root: ContentSetRoot.getContentSetRootsContaining(project, dir)) {
                        FileTable fileTable = FileSetTable.getInstance(storage, root.asFileSet());
                        fileTable.invalidateDirectoryImpl(dir, false, node.getURL(), null);
                    }
                }
            }
        }
      }
      else if (id == UpdateMessage.PROPERTY_SET) {
        // Roots are only recomputed when the content providers path changes; the ProjectCache
        // entry is cleared for any property change.
        if (change.containsProperty("contentProvidersPath")) {
          synchronized (projectListeners) {
            updateRoots();
          }
        }
        ProjectCache.invalidate(project);
      }
      else if (id == UpdateMessage.STRUCTURE_CHANGED) {
        // no modified objects reported: invalidate all roots
        if (change.getModifyObjects().isEmpty()) {
          for (ContentSetRoot root : ContentSetRoot.getContentSetRoots(project)) {
            FileSetTable.getInstance(storage, root.asFileSet()).invalidate();
          }
        }

        synchronized (projectListeners) {
          updateRoots();
        }

        ProjectCache.invalidate(project);
      }
    }

    /**
     * Diffs the project's current roots against the active set. Example: active {A, B} and current
     * {B, C} activates C, deactivates A and leaves B alone.
     */
    private synchronized void updateRoots() {

      // find newly added and newly removed roots
      Collection<ContentSetRoot> newRoots = ContentSetRoot.getContentSetRoots(project);
      // A copy, because activeRoots changes inside both loops and the copy keeps the old set for
      // the diff.
      Collection<ContentSetRoot> oldRoots = new ArrayList<ContentSetRoot>(activeRoots);

      // activate new roots
      for (ContentSetRoot root: newRoots) {
        if (!oldRoots.contains(root)) {
          // register new root with the open projects
          FileSet fs =             root.asFileSet().intern();
          FileTable fileTable =    FileSetTable.getInstance(storage, fs);
          fileTable.activate();

          // create ContentSetRoot for activeRoots _after_ activate; this way each event gets
          // either fired on the active, or the new FileTable.
          // ContentSetRoot represents the root of an open project
          root = ContentSetRoot.getInstance(project, fs);
          ContentSetRoot.addOpenProjectRoot(root);
          activeRoots.add(root);

        }
      }

      // deactivate removed roots
      for (ContentSetRoot root: oldRoots) {
        if (!newRoots.contains(root)) {
          FileTable fileTable = FileSetTable.getInstance(storage, root.asFileSet());
          fileTable.deactivate();
          ContentSetRoot.removeOpenProjectRoot(root);
          activeRoots.remove(root);
        }
      }
    }
  } // private static class ProjectListener


  /**
   * Map key pairing a workspace, which may be null, with a project, which must not be null because
   * hashCode dereferences it.
   */
  private static final class ProjectListenerKey {
    private final Workspace workspace;
    private final Project   project;

    ProjectListenerKey(Workspace workspace, Project project) {
      this.workspace = workspace;
      this.project = project;
    }

    @Override
    public int hashCode() {
      // Example: project hash 7 and workspace hash 2 give 7 * 31 + 2 = 219; a null workspace gives
      // just 7.
      int hash = project.hashCode();
      return this.workspace == null ? hash : (hash * 31) + this.workspace.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o == this)
        return true;
      if (!(o instanceof ProjectListenerKey))
        return false;

      ProjectListenerKey other = (ProjectListenerKey) o;

      // Workspaces compare null-safely and projects by equals, so a key built fresh at close time
      // finds the one put at open time.
      return (this.workspace == null ? other.workspace == null : this.workspace.equals(other.workspace)) &&
              other.project.equals(this.project);
    }
  }

  /**
   * Observe the list of projects in the workspace to attach/detach
   * listeners when new projects are added/removed.
   */
  private static final class WorkspaceListener implements Observer {

    private final Workspace workspace;

    /**
     * Projects currently carrying the reload listener; add returning false prevents attaching
     * twice. Iteration is wrapped in a lock on the set itself.
     */
    private final Set<Project> projects = Collections.synchronizedSet(new HashSet<Project>());

    public WorkspaceListener (Workspace workspace) {
      this.workspace = workspace;

      // register ourself as a Workspace observer
      workspace.attach(this);
      // register all already existing Project observers
      attachProjectListeners();
    }

    public void detach () {
      workspace.detach(this);

      detachProjectListeners();
    }

    /**
     * Only projects not yet in the set are attached, so calling it again adds none twice.
     */
    private void attachProjectListeners () {
      Collection<Project> attachTo = workspace.projects();

      synchronized (this.projects) {
        for (Project project : attachTo) {
          if (this.projects.add(project))
            project.attach(IdeEventListener.reloadProjectListener);
        }
      }
    }

    /**
     * Detaches every tracked project and empties the set, so a later attach starts from scratch.
     */
    private void detachProjectListeners () {
      synchronized (this.projects) {
        for (Project project : this.projects) {
          project.detach(IdeEventListener.reloadProjectListener);
        }
        this.projects.clear();
      }
    }

    /**
     * Added projects get the reload listener and, if missing, a ProjectListener for this workspace
     * pair. Removed projects only lose the reload listener; their ProjectListener is not disposed
     * here.
     */
    public void update (Object observed, UpdateMessage change) {
      int id = change.getMessageID();

      // attach new Project objects

      if (id == UpdateMessage.CHILD_ADDED) {
        for (Object o: change.getAddObjects()) {
            if (o instanceof Project) {
                Project project = (Project) o;
                if (this.projects.add(project)) {
                    project.attach(IdeEventListener.reloadProjectListener);
                    Workspace workspace = (Workspace)observed;
                    Storage storage = getStorage(workspace, project);
                    synchronized (projectListeners) {
                        ProjectListenerKey projectKey = new ProjectListenerKey(workspace, project);
                        ProjectListener listener = projectListeners.get(projectKey);
                        if (listener == null) {
                            listener = new ProjectListener(storage, project);
                            projectListeners.put(projectKey, listener);
                        }
                    }
                }
           }
        }
      }
      else if (id == UpdateMessage.CHILD_REMOVED) {
        for (Object o: change.getRemoveObjects()) {
            if (o instanceof Project) {
                Project project = (Project) o;
                if (this.projects.remove(project)) {
                    project.detach(IdeEventListener.reloadProjectListener);
                }
            }
        }
      }

      // A reloaded workspace may hold different project objects, so tracking is rebuilt from its
      // current project list.
      if (id == UpdateMessage.OBJECT_RELOADED) {
        // reinstall project listeners after workspace reload
        detachProjectListeners();
        attachProjectListeners();
      }
    }

  } // private static class WorkspaceListener

  /**
   * Casts the observed object to Project; it is only attached to projects by WorkspaceListener.
   */
  private static final class ReloadProjectListener implements Observer {
    public void update (Object observed, UpdateMessage change) {
      int id = change.getMessageID();

      if (id == UpdateMessage.OBJECT_RELOADED) {
        ProjectCache.invalidate((Project) observed);
      }
    }
  } // private static class ReloadProjectListener

} // class IdeEventListener
