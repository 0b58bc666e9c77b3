package oracle.ide.file;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import oracle.ide.model.ApplicationContent;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLKey;
import oracle.ide.util.PatternFilters;
import oracle.javatools.annotations.NotNull;
import oracle.javatools.util.Maps;
import oracle.javatools.util.NullArgumentException;

/**
 * <p>
 * An association between a {@code URL} and a {@link FileSetFilter}.
 * Conceptually, a {@code ContentSetRoot} instance identifies dynamic content
 * (files) managed by the IDE.
 * </p>
 * @see FileSet
 */
public final class ContentSetRoot {
    private static final int CACHE_SIZE = 100;
    
    /**
     * Reference counts of roots from open projects. The cache below is cleared only when a root
     * first appears or its last reference goes away.
     */
    @GuardedBy("itself")
    private static final Map<ContentSetRoot, Integer> openProjectRoots = new HashMap<ContentSetRoot, Integer>();
    
    @GuardedBy("openProjectRoots")
    private static final Map<URLKey, Collection<ContentSetRoot>> cache = new Maps.CacheMap<URLKey, Collection<ContentSetRoot>>(CACHE_SIZE, Maps.CacheMap.NOT_CANONICAL);
    
    private final Project project;
    private final FileSet fileSet;
    
    public static Collection<ContentSetRoot> getContentSetRoots(@NotNull Workspace workspace) {
        if (workspace == null) throw new NullArgumentException("null workspace");
        return getContentSetRoots(workspace, ApplicationContent.getInstance(workspace).getAllContents());
    }
    
    /**
     * The workspace argument is only checked for null. Roots built here have a null project.
     */
    public static Collection<ContentSetRoot> getContentSetRoots(@NotNull Workspace workspace, @NotNull ContentSet contentSet) {
        if (workspace == null) throw new NullArgumentException("null workspace");
        return getContentSetRootsImpl(null, contentSet);
    }
    
    public static Collection<ContentSetRoot> getContentSetRoots(@NotNull Project project) {
        if (project == null) throw new NullArgumentException("null project");
        return getContentSetRoots(project, ProjectContent.getInstance(project).getAllContents());
    }
    
    public static Collection<ContentSetRoot> getContentSetRoots(@NotNull Project project, @NotNull ContentSet contentSet) {
        if (project == null) throw new NullArgumentException("null project");
        if (contentSet == null) throw new NullArgumentException("null content set");
        return getContentSetRootsImpl(project, contentSet);
    }
    
    /**
     * Walks the content-set tree breadth-first and creates one root per URL on each set's path,
     * using that set's own pattern filters. The result is in traversal order and may contain
     * duplicates.
     */
    private static Collection<ContentSetRoot> getContentSetRootsImpl(Project project, ContentSet contentSet) {
        final ArrayList<ContentSetRoot> roots = new ArrayList<ContentSetRoot>();
        final LinkedList<ContentSet> sets = new LinkedList<ContentSet>();
        sets.add(contentSet);
        
        while (!sets.isEmpty()) {
            final ContentSet current = sets.removeFirst();
            final PatternFilters filters = current.getPatternFilters();
            
            for (URL url : current.getURLPath()) {
                roots.add(new ContentSetRoot(project, FileSet.getInstance(url, FileSetFilters.getFileSetFilter(filters))));
            }
            
            final int count = current.countContentSets();
            
            for (int i = 0; i < count; i++) {
                sets.add(current.getContentSet(i));
            }
        }
        
        roots.trimToSize();
        return Collections.unmodifiableList(roots);
    }
    
    /**
     * Constructs a physical {@link Path path} from the supplied {@code Collection}
     * of {@code ContentSetRoot}s.
     * 
     * @param roots a {@code Collection} of {@code ContentSetRoot}s
     * @return a physical {@link Path path}
     * 
     * @throws NullArgumentException if {@code roots} is {@code null}
     */
    public static Path asPath(Collection<ContentSetRoot> roots) {
        if (roots == null) throw new NullArgumentException("null roots");
        
        final List<FileSet> fileSets = new ArrayList<FileSet>(roots.size());
        
        for (ContentSetRoot root : roots) {
            fileSets.add(root.asFileSet());
        }
        
        return Path.getInstance(fileSets);
    }
    
    /**
     * Each add must be balanced by a removeOpenProjectRoot call. Two adds and one remove leave the
     * root registered with a count of 1.
     */
    static void addOpenProjectRoot(ContentSetRoot root) {
        synchronized(openProjectRoots) {
            final Integer count = openProjectRoots.get(root);
            
            if (count != null) {
                openProjectRoots.put(root, count + 1);
            } else {
                openProjectRoots.put(root, 1);
                cache.clear();
            }
        }
    }
    
    /**
     * Removing a root that is not registered does nothing, so the count can never go below zero.
     */
    static void removeOpenProjectRoot(ContentSetRoot root) {
        synchronized(openProjectRoots) {
            final Integer count = openProjectRoots.get(root);
            
            if (count != null) {
                if (count == 1) {
                    openProjectRoots.remove(root);
                    cache.clear();
                } else {
                    openProjectRoots.put(root, count - 1);
                }
            }
        }
    }
    
    /**
     * The method returns a {@code Collection} of zero or more
     * {@code ContentSetRoot}s that represent <em>open projects</em> whose
     * {@linkplain Project#getContentSet() content}  contains the supplied
     * {@code URL}. That is, it identifies the files of the open projects to which
     * the supplied {@code url} <em>may</em> resolve. The
     * {@code ContentSetRoot}s may, or may not, have the same
     * {@linkplain #getFilter() filter} as each other or as that used by 
     * IDE components.
     * 
     * @param url a {@code URL}, presumably a reference to project content.
     * 
     * @return a {@code Collection} of zero or more {@code ContentSetRoot}
     *         instances.
     * 
     * @throws NullArgumentException if {@code url} is {@code null}
     */
    public static Collection<ContentSetRoot> getContentSetRootsContaining(@NotNull URL url) {
        // The URLKey is computed outside the lock. Lookup and fill both happen under the same lock
        // that guards the open-root counts.
        if (url == null) throw new NullArgumentException("null url");
        final URLKey key = URLKey.getInstance(url);
        
        synchronized(openProjectRoots) {
            final Collection<ContentSetRoot> cachedRoots = cache.get(key);
            
            if (cachedRoots != null) {
                // The cached list is returned as is and shared with other callers, so callers must
                // not modify it.
                return cachedRoots;
            } else {
                final ArrayList<ContentSetRoot> roots = new ArrayList<ContentSetRoot>();
                
                for (ContentSetRoot root : openProjectRoots.keySet()) {
                    if (root.contains(url)) roots.add(root);
                }
                roots.trimToSize();
                cache.put(key, roots);
                return roots;
            }
        }
    }
    
    /**
     * The method returns a {@code Collection} of zero or more
     * {@code ContentSetRoot}s that represent those where the
     * {@code project}'s {@linkplain Project#getContentSet() content}  contains
     * the supplied {@code URL}. That is, it identifies the files of the supplied
     * {@code project} to which the supplied {@code url} <em>may</em> resolve.
     * The {@code ContentSetRoot}s may, or may not, have the same
     * {@linkplain #getFilter() filter} as each other or as that used by 
     * IDE components.
     * 
     * @param project a project, presumably an open project.
     * @param url a {@code URL}, presumably a reference to project content.
     * 
     * @return a {@code Collection} of zero or more {@code ContentSetRoot}
     *         instances.
     * 
     * @throws NullArgumentException if {@code project} or {@code url} is
     *                               {@code null}
     */
    public static Collection<ContentSetRoot> getContentSetRootsContaining(@NotNull Project project, @NotNull URL url) {
        // Unlike the open-roots variant, this recomputes every time from the project's content and
        // uses no cache.
        if (project == null) throw new NullArgumentException("null project");
        if (url == null) throw new NullArgumentException("null url");
        final ArrayList<ContentSetRoot> roots = new ArrayList<ContentSetRoot>();
        
        for (ContentSetRoot root : getContentSetRoots(project)) {
            if (root.contains(url)) roots.add(root);
        }
        
        return roots;
    }
    
    public static ContentSetRoot getInstance(Project project, FileSet fileSet) {
        return new ContentSetRoot(project, fileSet);
    }
    
    private ContentSetRoot(Project project, FileSet fileSet) {
        this.project = project;
        this.fileSet = fileSet;
    }
    
    /**
     * Returns the <em>open</em> {@link Project project} whose
     * {@link Project#getContentSet() content} corresponds to this
     * {@code ContentSetRoot}, or {@code null} if none exists.
     * 
     * @return The <em>open</em> {@linkplain Project project}, or {@code null}
     * 
     * @see Project
     */
    public Project getProject() { return project; }
    
    /**
     * Returns the {@link URL} of this root.
     * 
     * @return The root URL.
     */
    public URL getURL() { return fileSet.getRoot(); }
    
    /**
     * Returns the {@link FileSetFilter filter} applied to this root.
     * 
     * @return the {@linkplain FileSetFilter filter} applied to the root URL
     */
    public FileSetFilter getFilter() { return fileSet.getFilter(); }
    
    /**
     * The method returns {@code true} if the supplied {@code url} is
     * contained in this {@code ContentSetRoot}'s file set.
     * @return {@code true} if this {@code ContentSetRoot} contains the supplied
     *          {@code url}
     */
    public boolean contains(URL url) { return fileSet.contains(url); }
    
    /**
     * Converts this {@code ContentSetRoot} into a physical, {@link FileSet}
     * representation, losing the {@link Project} information it may
     * aggregate.
     */
    public FileSet asFileSet() { return fileSet; }
    
    @Override
    public int hashCode() {
        // The project is part of equality, so the same file set under two projects gives two
        // distinct roots. Roots without a project hash to the file set's hash.
        int hashCode = fileSet.hashCode();
        if (project != null) hashCode = hashCode * 31 + project.hashCode();
        return hashCode;
    }
    
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof ContentSetRoot)) return false;
        final ContentSetRoot other = (ContentSetRoot)object;
        return (this.project == null ? other.project == null : this.project.equals(other.project)) &&
                this.fileSet.equals(other.fileSet);
    }
}
