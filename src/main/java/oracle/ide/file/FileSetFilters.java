package oracle.ide.file;

import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.jcip.annotations.GuardedBy;

import oracle.ide.Ide;
import oracle.ide.config.GlobalIgnoreList;
import oracle.ide.util.IntersectedFilters;
import oracle.ide.util.PatternFilter;
import oracle.ide.util.PatternFilters;
import oracle.ide.util.TriStateBoolean;
import oracle.javatools.data.HashStructure;

/**
 * {@code FileSetFilters} is the hub for all {@link FileSetFilter} instances.
 * <p>
 * When a {@code FileSetFilter} creator needs a new filter instance, they should
 * ask {@code FileSetFilters} for instance of the appropriate implementation
 * instead of instantiating it directly.
 * <p>
 * The main advantage of this approach is it guarantees the set of filters created
 * are composed from a known set of stateless components. This also permits
 * canonicalized instances. This "discipline" allows for safe and efficient filter
 * caching.
 *
 * @see FileSetFilter
 */
public final class FileSetFilters
{
  private static final FileSetFilter ACCEPT_ALL_FILTER = new AcceptAllFilter();

  @GuardedBy("FileSetFilters.class")
  private static FileSetFilter globalFilter;


  /**
   * Returns the filter that accepts every file and directory.
   *
   * @return the "accept all" filter
   */
  public static FileSetFilter getAcceptAllFilter()
  {
    return ACCEPT_ALL_FILTER;
  }

  /**
   * Determines whether the specified filter is the "accept all" filter.
   *
   * @param filter the {@code FileSetFilter} to inspect
   *
   * @return <code>true</code> if {@code filter} is the "accept all" filter.
   */
  public static boolean isAcceptAllFilter(final FileSetFilter filter)
  {
    return ACCEPT_ALL_FILTER.equals(filter);
  }

  /**
   * Composes a new filter that will match the filters supplied. When such a
   * filter matches a file or directory, it checks every child filter of the
   * collection and will only return <code>true</code> when
   * every child filter does. 
   *
   * @param filters the filter instances to include in the returned filter
   *
   * @return the new intersection filter
   */
  public static FileSetFilter getIntersectionFilter(final FileSetFilter ... filters)
  {
    // If there's only one filter, there's nothing to do.
    if (filters.length == 1)
      return filters[0];
    
    // Shortcut for combining one filter with the AcceptAllFilter.
    if ((filters.length == 2) && (ACCEPT_ALL_FILTER == filters[0]))
      return filters[1];
    // These shortcuts compare by identity, which works because ACCEPT_ALL_FILTER is the only
    // AcceptAllFilter ever created. With three or more filters, an accept-all entry is left in the
    // list.
    if ((filters.length == 2) && (ACCEPT_ALL_FILTER == filters[1]))
      return filters[0];
    
    // Brute-force optimization.  If all of the filters passed in were
    // either (or both) PatternFiltersAdapter or IntersectedFiltersAdapter,
    // then create a new IntersectedFiltersAdapter that will be a single
    // underlying IntersectedFilters instance.  This will bypass the
    // creation of an IntersectionFilter object that will require
    // checking all filters serially.
    //
    // On the other hand, if a single filter of a different type is
    // encountered, then let the legacy code path handle it.
    boolean useIntersectedFilters = true;
    // Any filter that is neither adapter type sends the call down the serial IntersectionFilter
    // path. An empty argument array leaves the flag true, reaches the adapter branch with a null
    // IntersectedFilters, and returns the accept-all filter.
    for (FileSetFilter filter : filters)
      if (!(filter instanceof PatternFiltersAdapter) &&
          !(filter instanceof IntersectedFiltersAdapter))
        useIntersectedFilters = false;
    if (useIntersectedFilters)
    {
      // Stays null until the first adapter is seen. The first PatternFilters is wrapped and the
      // first IntersectedFilters is used as is; each later one is merged in with intersectWith.
      IntersectedFilters intersectedFilters = null;
      for (FileSetFilter filter : filters)
        if (filter instanceof PatternFiltersAdapter)
          if (intersectedFilters == null)
            intersectedFilters =
              new IntersectedFilters(((PatternFiltersAdapter)filter).getPatternFilters());
          else
            intersectedFilters =
              intersectedFilters.intersectWith(((PatternFiltersAdapter)filter).getPatternFilters());
        else if (filter instanceof IntersectedFiltersAdapter)
          if (intersectedFilters == null)
            intersectedFilters = ((IntersectedFiltersAdapter)filter).getIntersectedFilters();
          else
            intersectedFilters =
              intersectedFilters.intersectWith(((IntersectedFiltersAdapter)filter).getIntersectedFilters());
      // A null result, possible only for an empty argument array, maps to the accept-all filter.
      return getFileSetFilter(intersectedFilters);
    }
    
    // Create just one filter.
    return new IntersectionFilter(filters);
  }

  /**
   * Builds a filter that accepts a path when any child filter accepts it. Children are checked in
   * the order given, and the first acceptance wins.
   */
  public static FileSetFilter getUnionFilter(final FileSetFilter ... filters)
  {
    // A union containing the 'accept all' filter accepts everything
    for (FileSetFilter filter : filters)
    {
      // A single accept-all member makes the whole union accept everything, so the shared instance
      // is returned and no UnionFilter is built.
      if (filter == ACCEPT_ALL_FILTER)
        return ACCEPT_ALL_FILTER;
    }

    // An empty argument array produces a union that rejects every file and directory.
    return new UnionFilter(filters);
  }

  /**
   * Returns the global fileset filter.
   *
   * @return the global fileset filter
   */
  public static synchronized FileSetFilter getGlobalFilter()
  {
    // The filter is built lazily and cached. The static listener resets it to null under the same
    // class lock whenever the global ignore list changes, so the next call rebuilds it with the
    // current ignore patterns.
    if (globalFilter == null)
    {
      PatternFilters projectWorkspaceFilter =
        PatternFilters.getInstance(HashStructure.newInstance());
      // Including "**" and then excluding workspace and project files keeps .jws and .jpr files
      // out of every file set.
      projectWorkspaceFilter.addInclude("**");
      projectWorkspaceFilter.addExclude("**/*.jpr");
      projectWorkspaceFilter.addExclude("**/*.jws");
      // Intersecting with the ignore list means a path must pass both the workspace rule and the
      // global ignore patterns.
      globalFilter = getFileSetFilter(new IntersectedFilters(projectWorkspaceFilter,
                                                             GlobalIgnoreList.getPatternFilters()));
    }

    return globalFilter;
  }


  /** Retrieves a new {@code FileSetFilter} instance. */
  public static FileSetFilter getFileSetFilter(final PatternFilters filters)
  {
    // A null argument or an empty pattern set filters nothing, so the canonical accept-all
    // instance is returned.
    if ((filters == null) || !filters.containsFilters())
      return ACCEPT_ALL_FILTER;

    PatternFilter[] filterArray = filters.getFilters();

    // Paranoid, as containsFilters() should have done this already.
    if ((filterArray == null) || (filterArray.length == 0))
      return ACCEPT_ALL_FILTER;

    // A single include of "**" behaves exactly like accept-all, so it is collapsed into the shared
    // instance. This keeps equality checks and isAcceptAllFilter working for it.
    if ((filterArray.length != 1) ||
        !filterArray[0].isInclude() ||
        !"**".equals(filterArray[0].getPattern()))
    {
      return new PatternFiltersAdapter(filters);
    }
    return ACCEPT_ALL_FILTER;
  }

  /**
   * Returns a new {@code FileSetFilter} instance for the given
   * {@code IntersectedFilters}.
   *
   * @param filter the {@code IntersectedFilters} to use to construct the
   * returned {@code FileSetFilter}
   *
   * @return a new {@code FileSetFilter} 
   */
  public static FileSetFilter getFileSetFilter(final IntersectedFilters filter)
  {
    // A null argument is treated as "no restriction".
    if (filter == null)
      return ACCEPT_ALL_FILTER;
    return new IntersectedFiltersAdapter(filter);
  }

  private FileSetFilters()
  {
    super();
  }


  /** Clears the cached global filter whenever the global ignore list changes. */
  static
  {
    // Only add the change listener if we're actually running.
    if (Ide.isRunning())
    {
      // Assumes the settings hold a GlobalIgnoreList under this key. A missing entry would make
      // the addChangeListener call fail during class initialization.
      final GlobalIgnoreList ignore =
        (GlobalIgnoreList)Ide.getSettings().getData("global-ignore-list");

      // Flush our cached filter when the global ignore list changes.
      ignore.addChangeListener(new ChangeListener()
      {
        public void stateChanged(final ChangeEvent e)
        {
          // Takes the same lock as the synchronized getGlobalFilter, so a rebuild in progress is
          // never half-reset.
          synchronized(FileSetFilters.class)
          {
            globalFilter = null;
          }
        }
      });
    }
  }

  private static final class AcceptAllFilter implements FileSetFilter
  {
    public boolean acceptFile(final String path)
    {
      return true;
    }

    public boolean acceptDirectory(final String path)
    {
      return true;
    }

    public String getUniqueIdentifier()
    {
      // This identifier becomes part of storage keys through getBaseNameSpaceKey, so it must stay
      // stable.
      return "**";
    }

    public String toString()
    {
      return getUniqueIdentifier();
    }
  }

  private static final class IntersectionFilter implements FileSetFilter
  {
    private final FileSetFilter[] filters;

    private IntersectionFilter(final FileSetFilter ... filters)
    {
      super();
      // The varargs array is stored without copying. Changing the caller's array later changes
      // this filter, its hash code and its equality.
      this.filters = filters;
    }   
    
    public boolean acceptFile(final String path)
    {
      for (FileSetFilter filter : filters)
      {
        if (!filter.acceptFile(path))
          return false;
      }
      return true;
    }

    public boolean acceptDirectory(final String path)
    {
      for (FileSetFilter filter : filters)
      {
        if (!filter.acceptDirectory(path))
          return false;
      }
      return true;
    }

    public String getUniqueIdentifier()
    {
      StringBuilder builder = new StringBuilder();
      // Joins child identifiers with "&&". For example, children "a" and "b" give "a&&b".
      for (int i = 0; i < filters.length; i++)
      {
        builder.append(filters[i].getUniqueIdentifier());
        if (i < (filters.length - 1))
          builder.append("&&");
      }
      return builder.toString();
    }

    public int hashCode()
    {
      // The hash depends on child order, consistent with the order-sensitive Arrays.equals used in
      // equals.
      int hashCode = 17;
      for (FileSetFilter filter : filters)
        hashCode = 31*hashCode + filter.hashCode();
      return hashCode;
    }

    public boolean equals(final Object o)
    {
      if (o == this)
        return true;
      if (!(o instanceof IntersectionFilter))
        return false;
      IntersectionFilter other = (IntersectionFilter) o;
      return Arrays.equals(filters, other.filters);
    }

    public String toString()
    {
      return getUniqueIdentifier();
    }
  }

  private static final class UnionFilter implements FileSetFilter
  {
    private final FileSetFilter[] filters;

    private UnionFilter(final FileSetFilter ... filters)
    {
      super();
      this.filters = filters;
    }

    public boolean acceptFile(final String path)
    {
      for (FileSetFilter filter : filters)
      {
        if (filter.acceptFile(path))
          return true;
      }
      return false;
    }

    public boolean acceptDirectory(final String path)
    {
      for (FileSetFilter filter : filters)
      {
        if (filter.acceptDirectory(path))
          return true;
      }
      return false;
    }

    public String getUniqueIdentifier()
    {
      StringBuilder builder = new StringBuilder();
      // Joins child identifiers with "||". For example, children "a" and "b" give "a||b".
      for (int i = 0; i < filters.length; i++)
      {
        builder.append(filters[i].getUniqueIdentifier());
        if (i < (filters.length - 1))
          builder.append("||");
      }
      return builder.toString();
    }

    public int hashCode()
    {
      int hashCode = 17;
      for (FileSetFilter filter : filters)
        hashCode = 31*hashCode + filter.hashCode();
      return hashCode;
    }

    public boolean equals(final Object o)
    {
      if (o == this)
        return true;
      if (!(o instanceof UnionFilter))
        return false;
      UnionFilter other = (UnionFilter) o;
      return Arrays.equals(filters, other.filters);
    }

    public String toString()
    {
      return getUniqueIdentifier();
    }
  }

  static final class PatternFiltersAdapter implements FileSetFilter
  {
    private final PatternFilters filters;

    private PatternFiltersAdapter(final PatternFilters filters)
    {
      this.filters = filters;
    }

    PatternFilters getPatternFilters()
    {
      return filters;
    }

    public boolean acceptFile(final String path)
    {
      return this.filters.isIncluded(path);
    }

    public boolean acceptDirectory(final String path)
    {
      // A directory is accepted when inference says true or cannot decide, so undecided
      // directories are still traversed in case they contain matching files.
      TriStateBoolean tsb = this.filters.inferFromFilters(path);
      return tsb.isTrue() || tsb.isTriState();
    }

    public String getUniqueIdentifier()
    {
      PatternFilter[] filterArray = this.filters.getFilters();
      if (filterArray != null)
      {
        StringBuilder buffer = new StringBuilder();
        // The identifier is the concatenation of each pattern's toStr with no separator.
        for (PatternFilter filter : filterArray)
          buffer.append(filter.toStr());
        return buffer.toString();
      }
      return "";
    }

    public int hashCode()
    {
      return this.filters.hashCode();
    }

    public boolean equals(final Object o)
    {
      if (o == this)
        return true;
      if (!(o instanceof PatternFiltersAdapter))
        return false;
      PatternFiltersAdapter other = (PatternFiltersAdapter) o;
      return this.filters.equals(other.filters);
    }

    public String toString()
    {
      return getUniqueIdentifier();
    }
  }
  
  private static final class IntersectedFiltersAdapter implements FileSetFilter
  {
    private final IntersectedFilters filters;

    private IntersectedFiltersAdapter(final IntersectedFilters filters)
    {
      this.filters = filters;
    }

    private IntersectedFilters getIntersectedFilters()
    {
      return filters;
    }

    public boolean acceptFile(final String path)
    {
      return this.filters.isIncluded(path);
    }

    public boolean acceptDirectory(final String path)
    {
      // Same rule as PatternFiltersAdapter: an undecided directory is still descended into.
      TriStateBoolean tsb = this.filters.inferFromFilters(path);
      return tsb.isTrue() || tsb.isTriState();
    }

    public String getUniqueIdentifier()
    {
      return this.filters.toString();
    }

    public int hashCode()
    {
      return this.filters.hashCode();
    }

    public boolean equals(final Object o)
    {
      if (o == this)
        return true;
      if (!(o instanceof IntersectedFiltersAdapter))
        return false;
      IntersectedFiltersAdapter other = (IntersectedFiltersAdapter) o;
      return this.filters.equals(other.filters);
    }

    public String toString()
    {
      return getUniqueIdentifier();
    }
  }
}
