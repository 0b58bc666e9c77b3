/* Stand-in for the host IDE platform (not part of this extension): an ordered set of include/exclude patterns kept in a HashStructure. */
package oracle.ide.util;

import java.util.Arrays;

import oracle.javatools.data.HashStructure;

/**
 * Include and exclude patterns ({@link PatternFilter}) kept in a {@link HashStructure}. A path is
 * included when an include matches it (or there are no includes at all) and no exclude does.
 * Paths are relative with '/' separators; a trailing '/' (a directory path) is ignored.
 */
public final class PatternFilters {
    private static final String FILTERS_KEY = "patternFilters";

    private final HashStructure structure;

    private PatternFilters(HashStructure structure) {
        this.structure = structure;
    }

    /** The filters kept in the structure (a new structure has none). */
    public static PatternFilters getInstance(HashStructure structure) {
        return new PatternFilters(structure);
    }

    /** The filters in order (empty, never null, when there are none). */
    public PatternFilter[] getFilters() {
        PatternFilter[] filters = (PatternFilter[]) structure.getObject(FILTERS_KEY);
        return filters == null ? new PatternFilter[0] : filters.clone();
    }

    /** Replaces the filters. */
    public void setFilters(PatternFilter[] filters) {
        structure.putObject(FILTERS_KEY, filters.clone());
    }

    public boolean containsFilters() {
        return getFilters().length > 0;
    }

    public void addInclude(String pattern) {
        add(new PatternFilter(pattern, true));
    }

    public void addExclude(String pattern) {
        add(new PatternFilter(pattern, false));
    }

    private void add(PatternFilter filter) {
        synchronized (structure) {
            PatternFilter[] filters = getFilters();
            PatternFilter[] added = Arrays.copyOf(filters, filters.length + 1);
            added[filters.length] = filter;
            structure.putObject(FILTERS_KEY, added);
        }
    }

    /** Whether the path is included: an include matches (or none exist) and no exclude does. */
    public boolean isIncluded(String path) {
        String[] names = PatternFilter.split(path);
        boolean anyInclude = false;
        boolean included = false;
        for (PatternFilter filter : getFilters()) {
            if (filter.isInclude()) {
                anyInclude = true;
                included = included || filter.matches(names);
            } else if (filter.matches(names)) {
                return false;
            }
        }
        return included || !anyInclude;
    }

    /**
     * What the filters say about everything below the directory: FALSE when nothing below it can
     * be included, TRUE when everything below it is, else TRI_STATE.
     */
    public TriStateBoolean inferFromFilters(String dirPath) {
        String[] dir = PatternFilter.split(dirPath);
        boolean anyInclude = false;
        boolean someIncluded = false;
        boolean allIncluded = false;
        boolean someExcluded = false;
        for (PatternFilter filter : getFilters()) {
            if (filter.isInclude()) {
                anyInclude = true;
                someIncluded = someIncluded || filter.canMatchBelow(dir);
                allIncluded = allIncluded || filter.coversBelow(dir);
            } else if (filter.coversBelow(dir)) {
                return TriStateBoolean.FALSE;
            } else {
                someExcluded = someExcluded || filter.canMatchBelow(dir);
            }
        }
        if (!anyInclude) {
            someIncluded = true;
            allIncluded = true;
        }
        if (!someIncluded) {
            return TriStateBoolean.FALSE;
        }
        return allIncluded && !someExcluded ? TriStateBoolean.TRUE : TriStateBoolean.TRI_STATE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PatternFilters
            && Arrays.equals(getFilters(), ((PatternFilters) o).getFilters());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getFilters());
    }

    /** The filters' {@code toStr()} forms joined with no separator. */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (PatternFilter filter : getFilters()) {
            builder.append(filter.toStr());
        }
        return builder.toString();
    }
}
