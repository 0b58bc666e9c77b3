/* Stand-in for the host IDE platform (not part of this extension): the intersection of several pattern-filter sets. */
package oracle.ide.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Several {@link PatternFilters}; a path is included only when every one of them includes it. */
public final class IntersectedFilters {
    private final List<PatternFilters> members;

    public IntersectedFilters(PatternFilters... filters) {
        this(Arrays.asList(filters.clone()));
    }

    private IntersectedFilters(List<PatternFilters> members) {
        this.members = members;
    }

    /** A new instance holding these members followed by {@code filters}. */
    public IntersectedFilters intersectWith(PatternFilters filters) {
        List<PatternFilters> joined = new ArrayList<>(members);
        joined.add(filters);
        return new IntersectedFilters(joined);
    }

    /** A new instance holding these members followed by the other's. */
    public IntersectedFilters intersectWith(IntersectedFilters other) {
        List<PatternFilters> joined = new ArrayList<>(members);
        joined.addAll(other.members);
        return new IntersectedFilters(joined);
    }

    public boolean isIncluded(String path) {
        for (PatternFilters filters : members) {
            if (!filters.isIncluded(path)) {
                return false;
            }
        }
        return true;
    }

    /** FALSE if any member says FALSE, TRUE if all say TRUE, else TRI_STATE. */
    public TriStateBoolean inferFromFilters(String dirPath) {
        boolean allTrue = true;
        for (PatternFilters filters : members) {
            TriStateBoolean answer = filters.inferFromFilters(dirPath);
            if (answer == TriStateBoolean.FALSE) {
                return TriStateBoolean.FALSE;
            }
            allTrue = allTrue && answer.isTrue();
        }
        return allTrue ? TriStateBoolean.TRUE : TriStateBoolean.TRI_STATE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntersectedFilters && members.equals(((IntersectedFilters) o).members);
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }

    /** The members' {@code toString()} forms joined with "&&". */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < members.size(); i++) {
            if (i > 0) {
                builder.append("&&");
            }
            builder.append(members.get(i));
        }
        return builder.toString();
    }
}
