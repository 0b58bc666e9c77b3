package oracle.ide.file;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.ide.Ide;
import oracle.ide.config.EnvironOptions;
import oracle.ide.config.Preferences;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Dependable;
import oracle.ide.model.DependencyConfiguration;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.TechnologyScopeConfiguration;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFileSystem;
import oracle.ide.persistence.NameSpace;
import oracle.ide.persistence.Storage;
import oracle.ide.persistence.Storages;
import oracle.ide.util.PatternFilter;
import oracle.ide.util.PatternFilters;
import oracle.javatools.assembly.AssemblyException;
import oracle.javatools.assembly.AssemblyFactory;
import oracle.javatools.assembly.ObjectFactory;
import oracle.javatools.assembly.StringFactory;
import oracle.javatools.data.HashStructure;

/**
 * A persistent cache of project relative data, stored in a name space of the
 * workspace's application storage. Cached entries are checked against the
 * project and user timestamps before they are used.
 *
 * <p/>The following types are read by this class when an entry is missing
 * or stale:
 *
 * <ul> <li> {@link oracle.ide.model.ProjectContent}
 *      <li> {@link oracle.ide.model.DependencyConfiguration}
 *      <li> {@link oracle.ide.model.TechnologyScopeConfiguration}
 * </ul>
 */
public class ProjectCache
{
    protected static final Logger LOGGER =
        Logger.getLogger(ProjectCache.class.getName());

    private static final String NAMESPACE_NAME =
        "oracle.ide.file.ProjectCache";

    private static final String ALL_CONTENT_KEY = "all$";
    private static final String DEPENDENCY_KEY = "dep$";
    private static final String TECHNOLOGY_KEY = "tech$";

    /**
     * The timestamps that are used to indicate the last time that the
     * {@code invalidate} methods were called.
     */
    private static final NameSpace USER_TIMESTAMPS =
        NameSpace.getNameSpace("IdeProjectCacheTimestamps");

    /**
     * Caching is enabled only inside a running IDE, when the timestamp name space exists, and when
     * the system property does not disable it. This is evaluated once at class load and never
     * changes afterwards.
     */
    private static final boolean ENABLED =
        Ide.isRunning() && USER_TIMESTAMPS != null &&
        !Boolean.getBoolean("ide.project.cache.disabled");

    /**
     * {@code true} if cached entries must match the project timestamp even
     * for projects that are not loaded, {@code false} otherwise. The value is
     * taken from {@code EnvironOptions.getVerifyCachedFileData}.
     *
     * <p/>Modification rules: This field may only be modified while
     * synchronized on the class.
     */
    private static boolean verifyCache = false;

    private final AssemblyFactory fileSetFactory =
        new FileSetFactory();

    protected final AssemblyFactory pathFactory =
        new PathFactory();

    private final AssemblyFactory cachedPathFactory =
        new CacheEntryFactory<Path>(pathFactory);

    private final AssemblyFactory dependencyFactory =
        new CacheEntryFactory<Collection<Project>>(new DependencyFactory());

    private final AssemblyFactory technologyFactory =
        new CacheEntryFactory<String[]>(new TechnologyFactory());

    protected final Workspace workspace;
    protected final Storage storage;
    protected final NameSpace namespace;

    static
    {
        // The listener is registered only when caching is enabled. Its reload of verifyCache holds
        // the class lock because isVerifyCache reads it synchronized.
        if (isEnabled())
        {
            EnvironOptions envOptions =
                EnvironOptions.getInstance(Preferences.getPreferences());
            verifyCache = (envOptions != null) ?
                          envOptions.getVerifyCachedFileData() : false;

            /* IDE verifyCache preference may be updated */
            if (envOptions != null)
            {
                envOptions.addChangeListener(new ChangeListener()
                    {
                        @Override
                        public void stateChanged(ChangeEvent e)
                        {
                            synchronized (ProjectCache.class)
                            {
                                EnvironOptions envOptions =
                                    EnvironOptions.getInstance(Preferences.getPreferences());
                                verifyCache = (envOptions != null) ?
                                              envOptions.getVerifyCachedFileData() :
                                              false;
                            }
                        }
                    });
            }
        }
    }

    /**
     * Create a persistent cache instance that will use the given workspace.
     *
     * @param workspace the {@code Workspace} to use
     *
     * @return the cache instance
     */
    public static ProjectCache getInstance(Workspace workspace)
    {
        return new ProjectCache(workspace);
    }

    /**
     * Invalidate all {@code Projects} in the given {@code Workspace}.
     *
     * @param workspace the {@code Workspace} to use
     */
    public static void invalidate(Workspace workspace)
    {
        putUserTimestamp(workspace, System.currentTimeMillis());
    }

    /**
     * Invalidate the cache for each {@code Project} in the given
     * {@code Collection}.
     *
     * @param projects the {@code Collection} to use
     */
    public static void invalidate(Collection<Project> projects)
    {
        // One timestamp is shared by all the projects, so they are all invalidated at the same
        // instant.
        long timestamp = System.currentTimeMillis();

        for (Project project: projects)
        {
            putUserTimestamp(project, timestamp);
        }
    }

    /**
     * Invalidate the cache for the given {@link Project}.
     *
     * @param project the {@code Project} to use
     */
    public static void invalidate(Project project)
    {
        putUserTimestamp(project, System.currentTimeMillis());
    }

    private static long getUserTimestamp(String key)
    {
        if (USER_TIMESTAMPS != null)
        {
            byte[] record = USER_TIMESTAMPS.getRecord(key);

            if (record != null)
            {
                try
                {
                    // Stamps are stored as base 36 text in UTF-8, which is the inverse of
                    // putUserTimestamp. A record that is not a valid number would throw
                    // NumberFormatException here, because only the encoding exception is caught.
                    return Long.parseLong(new String(record, "UTF-8"), 36);
                }
                catch (UnsupportedEncodingException e)
                {
                    // ignore, treat as -1
                }
            }
        }
        return -1L;
    }

    private static void putUserTimestamp(String key, long timestamp)
    {
        if (USER_TIMESTAMPS != null)
        {
            try
            {
                // If encoding fails, no stamp is stored, so it keeps its old value or still reads
                // as -1.
                USER_TIMESTAMPS.putRecord(key,
                                          Long.toString(timestamp, 36).
                                          getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                /* ignore, the cached data will be ineligible to be accepted */
            }
        }
    }

    protected static long getUserTimestamp(Workspace workspace)
    {
        return getUserTimestamp(workspace.getURL().toString());
    }

    private static void putUserTimestamp(Workspace workspace, long timestamp)
    {
        putUserTimestamp(workspace.getURL().toString(), timestamp);
    }

    protected static long getUserTimestamp(Project project)
    {
        return getUserTimestamp(project.getURL().toString());
    }

    private static void putUserTimestamp(Project project, long timestamp)
    {
        putUserTimestamp(project.getURL().toString(), timestamp);
    }

    /**
     * Create a persistent cache instance that will use the given workspace.
     *
     * @param workspace the {@code Workspace} to use
     */
    protected ProjectCache(Workspace workspace)
    {
        this.workspace = workspace;

        if (workspace != null)
        {
            // The application storage is opened here and must be released by close. With no
            // workspace the cache holds no storage, and every read and write is skipped.
            this.storage = Storages.getApplicationStorage(workspace);
            this.storage.open();
            this.namespace = storage.getNameSpace(NAMESPACE_NAME);
        }
        else
        {
            this.storage = null;
            this.namespace = null;
        }
    }

    /**
     * Close the cache's name space and storage, if they exist.
     */
    public void close()
    {
        if (namespace != null)
        {
            this.namespace.close();
        }

        if (storage != null)
        {
            this.storage.close();
        }
    }

    /**
     * Returns the content roots of a project.
     *
     * @param project the {@code Project}
     * @return the {@code Path} content roots of the project
     *
     * @see #getContentPath(Project, String)
     */
    public Path getContentPath(Project project)
    {
        if (project == null)
        {
            return Path.getInstance();
        }

        // A null result means the entry is missing, stale, unreadable, or caching is off. In every
        // one of those cases the roots are recomputed and written back.
        Path path = getPath(project, ALL_CONTENT_KEY);

        if (path == null)
        {
            ContentSet content =
                ProjectContent.getInstance(loadProject(project)).getAllContents();
            path =
ContentSetRoot.asPath(ContentSetRoot.getContentSetRoots(project, content));
            // This replaces any stale or bad record under the same key.
            putPath(project, ALL_CONTENT_KEY, path);
        }

        return path;
    }

    /**
     * Returns the content roots of a project content group key.
     *
     * @param project the {@code Project}
     * @param contentSetKey the {@code String} key of the grouping
     * @return the {@code Path} of content roots
     *
     * @see #getContentPath(Project)
     */
    public Path getContentPath(Project project, String contentSetKey)
    {
        if (project == null)
        {
            return Path.getInstance();
        }

        // The group key is also used as the record prefix, so it shares a key space with "all$",
        // "dep$" and "tech$".
        Path path = getPath(project, contentSetKey);

        if (path == null)
        {
            ContentSet content =
                ProjectContent.getInstance(loadProject(project)).getContentSet(contentSetKey);
            path =
ContentSetRoot.asPath(ContentSetRoot.getContentSetRoots(project, content));
            putPath(project, contentSetKey, path);
        }

        return path;
    }

    /**
     * Get the directly dependent projects for the given project.
     *
     * @param project the {@code Project}
     *
     * @return the {@code Collection} of {@code Projects}
     */
    public Collection<Project> getDirectDependencies(Project project)
    {
        if (project == null)
        {
            return Collections.emptyList();
        }

        Collection<Project> dependencies = null;

        /* Try getting the list from the cached record. */
        if (isEnabled() && namespace != null)
        {
            byte[] record =
                namespace.getRecord(getProjectKey(project, DEPENDENCY_KEY));

            if (record != null)
            {
                try
                {
                    @SuppressWarnings("unchecked")
                    CacheEntry<Collection<Project>> cachedDependencies =
                        (CacheEntry<Collection<Project>>)
                        dependencyFactory.assemble(record);

                    if (isValid(project, cachedDependencies))
                    {
                        dependencies = cachedDependencies.getEntry();
                    }
                }
                catch (AssemblyException e)
                {
                    /* If the key maps to bad data, treat it as if nothing was
                     * found. The bad data will be replaced below with a new
                     * value.
                     */
                }
            }
        }

        if (dependencies == null)
        {
            dependencies = new ArrayList<Project>();

            DependencyConfiguration config =
                DependencyConfiguration.getInstance(loadProject(project));
            Collection<Dependable> dependables = config.getDependencyList();

            if (dependables != null)
            {
                for (Dependable dependency: dependables)
                {
                    Object source = dependency.getSource();

                    // Only dependencies whose source is a Project are kept. Other dependables are
                    // dropped.
                    if (source instanceof Project)
                    {
                        dependencies.add((Project) source);
                    }
                }
            }

            if (isEnabled() && namespace != null)
            {
                try
                {
                    // The entry records the stamps current at the moment it is written, so a later
                    // invalidate makes it stale.
                    CacheEntry<Collection<Project>> entry =
                        new CacheEntry<Collection<Project>>(dependencies,
                                                            project.getTimestamp(),
                                                            getUserTimestamp(workspace),
                                                            getUserTimestamp(project));
                    byte[] record = dependencyFactory.disassemble(entry);
                    namespace.putRecord(getProjectKey(project, DEPENDENCY_KEY),
                                        record);
                }
                catch (AssemblyException e)
                {
                }
            }
        }

        return dependencies;
    }

    /**
     * Get all of the {@code Project}s that the given {@code Project}
     * references.
     *
     * @param project the {@code Project}
     *
     * @return the {@code Collection} of {@code Projects}
     */
    public Collection<Project> getTransitiveDependencies(Project project)
        throws InterruptedException
    {
        // Identity maps are used because projects are compared by reference, matching the ==
        // checks used elsewhere in this class.
        Map<Project, Project> dependencies =
            new IdentityHashMap<Project, Project>();
        Map<Project, Project> alreadySeen =
            new IdentityHashMap<Project, Project>();
        // The start project is marked as seen before recursing. That keeps it out of the result
        // even when a cycle leads back to it, and stops the recursion on cycles.
        getDependenciesImpl(project, dependencies, alreadySeen);
        return dependencies.keySet();
    }

    /**
     * Get the projects of the workspace that directly depend on the given
     * project.
     *
     * @param project the {@code Project}
     *
     * @return the {@code Collection} of {@code Projects}
     */
    public Collection<Project> getDownstreamDependencies(Project project)
        throws InterruptedException
    {
        if (workspace == null)
        {
            return Collections.emptySet();
        }

        Collection<Project> downstream = new ArrayList<Project>();

        // Each project's direct dependencies come from the cache, and may be loaded on a miss.
        // Interrupts are checked between steps, so a long scan can be abandoned.
        for (Project p: workspace.projects())
        {
            checkInterrupt();

            for (Project d: getDirectDependencies(p))
            {
                checkInterrupt();

                // A project listing itself as a dependency is not reported. The break adds each
                // downstream project at most once.
                if ((d == project) && (p != project))
                {
                    downstream.add(p);
                    break;
                }
            }
        }

        return downstream;
    }

    /**
     * Get the technology scope keys for the {@link Project}.
     *
     * @param project the {@code Project}
     *
     * @return the {@code String[]} of technology scope keys
     */
    public String[] getTechnologyScopeKeys(Project project)
    {
        if (project == null)
        {
            return new String[0];
        }

        String[] technologyKeys = null;

        /* Try getting the array from the cached record. */
        if (isEnabled() && namespace != null)
        {
            byte[] record =
                namespace.getRecord(getProjectKey(project, TECHNOLOGY_KEY));

            if (record != null)
            {
                try
                {
                    @SuppressWarnings("unchecked")
                    CacheEntry<String[]> cachedTechnologyKeys =
                        (CacheEntry<String[]>) technologyFactory.assemble(record);

                    if (isValid(project, cachedTechnologyKeys))
                    {
                        technologyKeys = cachedTechnologyKeys.getEntry();
                    }
                }
                catch (AssemblyException e)
                {
                    /* If the key maps to bad data, treat it as if nothing was
                     * found. The bad data will be replaced below with a new
                     * value.
                     */
                }
            }
        }

        if (technologyKeys == null)
        {
            technologyKeys =
                TechnologyScopeConfiguration.getInstance(loadProject(project)).getTechnologyScope().getTechnologyKeys();

            if (isEnabled() && namespace != null)
            {
                try
                {
                    CacheEntry<String[]> entry =
                        new CacheEntry<String[]>(technologyKeys,
                                                 project.getTimestamp(),
                                                 getUserTimestamp(workspace),
                                                 getUserTimestamp(project));
                    byte[] record = technologyFactory.disassemble(entry);
                    namespace.putRecord(getProjectKey(project, TECHNOLOGY_KEY),
                                        record);
                }
                catch (AssemblyException e)
                {
                }
            }
        }

        return technologyKeys;
    }

    private void getDependenciesImpl(Project project,
                                     Map<Project, Project> dependencies,
                                     Map<Project, Project> alreadySeen)
                                       throws InterruptedException
    {
        // The recursion depth follows the length of the dependency chain.
        alreadySeen.put(project, project);

        for (Project dependency: getDirectDependencies(project))
        {
            checkInterrupt();

            if (!alreadySeen.containsKey(dependency))
            {
                dependencies.put(dependency, dependency);
                getDependenciesImpl(dependency, dependencies, alreadySeen);
            }
        }
    }

    protected Path getPath(Project project, String key)
    {
        Path path = null;

        if (isEnabled() && namespace != null)
        {
            byte[] record = namespace.getRecord(getProjectKey(project, key));

            if (record != null)
            {
                try
                {
                    @SuppressWarnings("unchecked")
                    CacheEntry<Path> cachedPath =
                        (CacheEntry<Path>) cachedPathFactory.assemble(record);

                    if (isValid(project, cachedPath))
                    {
                        path = cachedPath.getEntry();
                    }
                }
                catch (AssemblyException e)
                {
                    LOGGER.log(Level.FINE,
                              "Unable to get path from cache for " + key, e);
                }
            }
        }

        return path;
    }

    protected void putPath(Project project, String key, Path path)
    {
        if (isEnabled() && namespace != null)
        {
            try
            {
                CacheEntry<Path> entry =
                    new CacheEntry<Path>(path,
                                         project.getTimestamp(),
                                         getUserTimestamp(workspace),
                                         getUserTimestamp(project));
                byte[] record = cachedPathFactory.disassemble(entry);

                // A null record is not stored, so the key keeps its previous value.
                if (record != null)
                {
                    namespace.putRecord(getProjectKey(project, key), record);
                }
            }
            catch (AssemblyException e)
            {
                LOGGER.log(Level.FINE,
                          "Unable to put path into cache for " + key, e);
            }
        }
    }

    /**
     * This only logs the miss and hands back the same project. Callers route through it on every
     * cache miss.
     */
    protected Project loadProject(Project project)
    {
        if (isEnabled() && LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.fine("Cache miss for " +
                        URLFileSystem.getPlatformPathName(project.getURL()) +
                        ", loading project.");
        }

        return project;
    }

    protected Logger getLogger()
    {
        return LOGGER;
    }

    protected String getProjectKey(Project project, String key)
    {
        // The key puts the kind prefix ahead of the project's path relative to the storage. For
        // example, "dep$" followed by that path. This keeps different kinds of data for one
        // project under separate records.
        return key + getBaseProjectKey(project);
    }

    private String lastProjectKey;
    private Project lastProject;

    private String getBaseProjectKey(Project project)
    {
        // This caches only the most recently used project, compared by identity. Repeated lookups
        // for the same project skip the relative path computation. The field is unsynchronized
        // instance state.
        if (project != lastProject)
        {
            lastProjectKey = storage.getRelativePath(project.getURL());
            lastProject = project;
        }

        return lastProjectKey;
    }

    protected boolean isValid(Project project, CacheEntry entry)
    {
        // While file tables are being verified, every entry is rejected, so each value is
        // recomputed from the project.
        if (FileTable.VERIFY_FILE_TABLES)
        {
            return false;
        }
        else if ((isVerifyCache() || project.isLoaded()) &&
                 entry.getProjectTimestamp() != project.getTimestamp())
        {
            return false;
        }
        else
        {
            // An entry is accepted only if both invalidation stamps equal the current ones. Any
            // call to invalidate stores a new stamp, so every entry written before it is rejected,
            // and for a workspace that means every project in it. A missing stamp reads as -1, and
            // it matches only entries written while it was also missing.
            return (entry.getUserProjectTimestamp() ==
                    getUserTimestamp(project)) &&
                   (entry.getUserWorkspaceTimestamp() ==
                    getUserTimestamp(workspace));
        }
    }

    protected static boolean isEnabled()
    {
        return ENABLED;
    }

    private static synchronized boolean isVerifyCache()
    {
        return verifyCache;
    }

    private static void checkInterrupt() throws InterruptedException
    {
        // Thread.interrupted clears the flag before the exception is thrown.
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }
    }

    /**
     * An {@code AssemblyFactory} implementation that reads and writes a
     * {@code FileSet}. The filter is stored by its unique identifier.
     */
    private final class FileSetFactory
        extends ObjectFactory
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public byte getObjectCode()
        {
            // Each factory uses a different object code. These codes are part of the stored format
            // and must not change or collide.
            return (byte) -103;
        }

        /**
         * {@inheritDoc}
         *
         * @return a {@code FileSet} instance
         */
        @Override
        public Object assembleImpl(DataInput input)
                                    throws IOException, AssemblyException
        {
            String relativePath = (String) StringFactory.STRING_FACTORY.assemble(input);
            URL root = storage.getURL(relativePath);
            // The flag is read after the root and before the filters, in the same order
            // disassembleImpl writes them.
            boolean isAcceptAllFilter = input.readBoolean();

            if (isAcceptAllFilter)
            {
                return FileSet.getInstance(root);
            }
            else
            {
                int count = input.readInt();

                // No filters produce the same accept-all file set as the boolean flag does.
                if (count == 0)
                {
                    return FileSet.getInstance(root);
                }

                // The filters are read one by one, each in its toStr form, in the order
                // disassembleImpl writes them.
                List<PatternFilter> filters = new ArrayList<PatternFilter>();

                for (int i = 0; i < count; ++i)
                {
                    filters.add(PatternFilter.fromStr((String) StringFactory.STRING_FACTORY.assemble(input)));
                }

                PatternFilters patternFilters =
                    PatternFilters.getInstance(HashStructure.newInstance());
                patternFilters.setFilters(filters.toArray(new PatternFilter [filters.size()]));

                return FileSet.getInstance(root,
                                           FileSetFilters.getFileSetFilter(patternFilters));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void disassembleImpl(Object object, DataOutput output)
                                     throws IOException, ClassCastException,
                                            AssemblyException
        {
            FileSet fileSet = (FileSet) object;
            // Roots are stored relative to the storage, and assembleImpl resolves them back
            // through storage.getURL.
            String relativePath = storage.getRelativePath(fileSet.getRoot());
            StringFactory.STRING_FACTORY.disassemble(relativePath, output);
            FileSetFilter filter = fileSet.getFilter();

            if (FileSetFilters.isAcceptAllFilter(filter))
            {
                output.writeBoolean(true);
            }
            else
            {
                output.writeBoolean(false);
                PatternFilter[] filters =
                    ((FileSetFilters.PatternFiltersAdapter) filter).getPatternFilters().getFilters();
                output.writeInt(filters.length);

                for (PatternFilter patternFilter : filters)
                {
                    StringFactory.STRING_FACTORY.disassemble(patternFilter.toStr(), output);
                }
            }
        }
    }

    /**
     * An {@code AssemblyFactory} implementation that reads and writes a
     * {@code Path}.
     */
    private final class PathFactory
        extends ObjectFactory
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public byte getObjectCode()
        {
            return (byte) -104;
        }

        /**
         * {@inheritDoc}
         *
         * @return a {@code Path} instance
         */
        @Override
        public Object assembleImpl(DataInput input)
                                    throws IOException, AssemblyException
        {
            // The count comes first, then that many file sets. It mirrors disassembleImpl.
            int size = input.readInt();
            List<FileSet> list = new ArrayList<FileSet>(size);

            for (int i = 0; i < size; ++i)
            {
                list.add((FileSet) fileSetFactory.assemble(input));
            }

            return Path.getInstance(list);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void disassembleImpl(Object object, DataOutput output)
                                     throws IOException, ClassCastException,
                                            AssemblyException
        {
            Path path = (Path) object;
            output.writeInt(path.size());

            for (FileSet fileSet: path)
            {
                fileSetFactory.disassemble(fileSet, output);
            }
        }
    }

    /**
     * An {@code AssemblyFactory} implementation that reads and writes a
     * {@code Collection} of {@code Project} instances.
     */
    private final class DependencyFactory
        extends ObjectFactory
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public byte getObjectCode()
        {
            return (byte) -109;
        }

        /**
         * {@inheritDoc}
         *
         * @return a {@code Collection} of {@code Project} instances
         */
        @Override
        public Object assembleImpl(DataInput input)
                                    throws IOException, AssemblyException
        {
            int size = input.readInt();
            Collection<Project> dependencies = new ArrayList<Project>(size);

            for (int i = 0; i < size; ++i)
            {
                String relativePath = (String) StringFactory.STRING_FACTORY.assemble(input);
                URL url = storage.getURL(relativePath);

                try
                {
                    // A URL that does not resolve to a Project is silently dropped. The assembled
                    // list can therefore be shorter than the stored count.
                    Node node = NodeFactory.findOrCreate(url);

                    if (node instanceof Project)
                    {
                        dependencies.add((Project) node);
                    }
                }
                catch (IllegalAccessException e)
                {
                    /* Ignore, the project is left out of the result. */
                }
                catch (InstantiationException e)
                {
                }
            }

            return dependencies;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void disassembleImpl(Object object, DataOutput output)
                                     throws IOException, ClassCastException,
                                            AssemblyException
        {
            Collection<Project> dependencies = (Collection<Project>) object;
            output.writeInt(dependencies.size());

            for (Project project: dependencies)
            {
                URL url = project.getURL();
                String relativePath = storage.getRelativePath(url);
                StringFactory.STRING_FACTORY.disassemble(relativePath, output);
            }
        }
    }

    /**
     * An {@code AssemblyFactory} implementation that reads and writes an
     * {@code String[]} instance.
     */
    private final class TechnologyFactory
        extends ObjectFactory
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public byte getObjectCode()
        {
            return (byte) -110;
        }

        /**
         * {@inheritDoc}
         *
         * @return a {@code String[]} instance
         */
        @Override
        public Object assembleImpl(DataInput input)
                                    throws IOException, AssemblyException
        {
            int size = input.readInt();
            // A negative stored count would make this array allocation throw.
            String [] technologyKeys = new String [size];

            for (int i = 0; i < size; ++i)
            {
                technologyKeys[i] = (String) StringFactory.STRING_FACTORY.assemble(input);
            }

            return technologyKeys;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void disassembleImpl(Object object, DataOutput output)
                                     throws IOException, ClassCastException,
                                            AssemblyException
        {
            String [] technologyKeys = (String []) object;
            output.writeInt(technologyKeys.length);

            for (String key: technologyKeys)
            {
                StringFactory.STRING_FACTORY.disassemble(key, output);
            }
        }
    }

    /**
     * An {@code AssemblyFactory} implementation that reads and writes an
     * instance of {@link CacheEntry}.
     */
    protected final class CacheEntryFactory<E>
        extends ObjectFactory
    {
        private final AssemblyFactory factory;

        public CacheEntryFactory(AssemblyFactory factory)
        {
            this.factory = factory;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public byte getObjectCode()
        {
            // The entry wrapper shares a single code, whichever value factory it wraps.
            return (byte) -107;
        }

        /**
         * {@inheritDoc}
         *
         * @return a {@code CacheEntry} instance
         */
        @Override
        public Object assembleImpl(DataInput input)
                                    throws IOException, AssemblyException
        {
            // The three timestamps are read in the same order disassembleImpl writes them
            // (project, user workspace, user project), and the wrapped value follows them.
            // Reordering either side makes every stored record decode with its timestamps swapped.
            long projectTimestamp = input.readLong();
            long userWorkspaceTimestamp = input.readLong();
            long userProjectTimestamp = input.readLong();
            @SuppressWarnings("unchecked")
            E entry = (E) factory.assemble(input);
            return new CacheEntry<E>(entry,
                                     projectTimestamp,
                                     userWorkspaceTimestamp,
                                     userProjectTimestamp);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void disassembleImpl(Object object, DataOutput output)
                                     throws IOException, ClassCastException,
                                            AssemblyException
        {
            @SuppressWarnings("unchecked")
            CacheEntry<E> entry = (CacheEntry<E>) object;
            output.writeLong(entry.getProjectTimestamp());
            output.writeLong(entry.getUserWorkspaceTimestamp());
            output.writeLong(entry.getUserProjectTimestamp());
            // The wrapped value is written last, after the three timestamps.
            factory.disassemble(entry.getEntry(), output);
        }
    }

    /**
     * A project cache entry. The cached value is stored in {@code entry},
     * {@code projectTimestamp} stores the project timestamp that the entry
     * was assembled from, and {@code userWorkspaceTimestamp} and
     * {@code userProjectTimestamp} store the last invalidation times of the
     * workspace and project. An entry is valid if these match the current
     * values.
     */
    protected static final class CacheEntry<E>
    {
        private final E entry;
        private final long projectTimestamp;
        private final long userProjectTimestamp;
        private final long userWorkspaceTimestamp;

        public CacheEntry(E entry,
                          long projectTimestamp,
                          long userWorkspaceTimestamp,
                          long userProjectTimestamp)
        {
            this.entry = entry;
            this.projectTimestamp = projectTimestamp;
            this.userWorkspaceTimestamp = userWorkspaceTimestamp;
            this.userProjectTimestamp = userProjectTimestamp;
        }

        public E getEntry()
        {
            return this.entry;
        }

        public long getProjectTimestamp()
        {
            return this.projectTimestamp;
        }

        public long getUserWorkspaceTimestamp()
        {
            return this.userWorkspaceTimestamp;
        }

        public long getUserProjectTimestamp()
        {
            return this.userProjectTimestamp;
        }
    }
}
