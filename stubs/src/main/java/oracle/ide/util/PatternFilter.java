/* Stand-in for the host IDE platform (not part of this extension): one ant-style include or exclude pattern. */
package oracle.ide.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One include or exclude pattern over relative paths with '/' separators, ant style: {@code **}
 * stands for any number of folders (zero too), {@code *} for any characters within one name and
 * {@code ?} for one character. A pattern ending in '/' means everything below that folder. Empty
 * names (leading, trailing or doubled '/') are ignored in patterns and paths alike.
 */
public final class PatternFilter {
    private final String pattern;
    private final boolean include;
    private final String[] segments;

    PatternFilter(String pattern, boolean include) {
        this.pattern = pattern;
        this.include = include;
        this.segments = split(pattern.endsWith("/") ? pattern + "**" : pattern);
    }

    /** Parses the form written by {@link #toStr()}: {@code +pattern} or {@code -pattern}. */
    public static PatternFilter fromStr(String str) {
        return new PatternFilter(str.substring(1), str.charAt(0) == '+');
    }

    public boolean isInclude() {
        return include;
    }

    public String getPattern() {
        return pattern;
    }

    /** {@code +pattern} for an include, {@code -pattern} for an exclude. */
    public String toStr() {
        return (include ? "+" : "-") + pattern;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PatternFilter)) {
            return false;
        }
        PatternFilter other = (PatternFilter) o;
        return include == other.include && pattern.equals(other.pattern);
    }

    @Override
    public int hashCode() {
        return pattern.hashCode() * 2 + (include ? 1 : 0);
    }

    /** The non-empty names of a '/'-separated path. */
    static String[] split(String path) {
        List<String> names = new ArrayList<>();
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    /** Whether the pattern matches the whole path. */
    boolean matches(String[] path) {
        return states(path)[segments.length];
    }

    /** Whether the pattern can match some path strictly below the directory. */
    boolean canMatchBelow(String[] dir) {
        boolean[] states = states(dir);
        for (int i = 0; i < segments.length; i++) {
            if (states[i]) {
                return true;
            }
        }
        return false;
    }

    /** Whether the pattern matches every path strictly below the directory. */
    boolean coversBelow(String[] dir) {
        boolean[] states = states(dir);
        for (int i = 0; i < segments.length; i++) {
            if (states[i] && matchesAnyNonEmpty(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pattern positions reachable after matching the names of the path: states[i] means
     * segments[0..i) matched all of them.
     */
    private boolean[] states(String[] path) {
        int n = segments.length;
        boolean[] states = new boolean[n + 1];
        states[0] = true;
        skipDoubleStars(states);
        for (String name : path) {
            boolean[] next = new boolean[n + 1];
            for (int i = 0; i < n; i++) {
                if (states[i]) {
                    if (segments[i].equals("**")) {
                        next[i] = true;
                    } else if (matchesName(segments[i], name)) {
                        next[i + 1] = true;
                    }
                }
            }
            skipDoubleStars(next);
            states = next;
        }
        return states;
    }

    /** A "**" may match no names at all, so the position after it is reachable too. */
    private void skipDoubleStars(boolean[] states) {
        for (int i = 0; i < segments.length; i++) {
            if (states[i] && segments[i].equals("**")) {
                states[i + 1] = true;
            }
        }
    }

    /** Whether segments[from..] matches every non-empty list of names. */
    private boolean matchesAnyNonEmpty(int from) {
        boolean doubleStar = false;
        int singleStars = 0;
        for (int i = from; i < segments.length; i++) {
            if (segments[i].equals("**")) {
                doubleStar = true;
            } else if (segments[i].equals("*")) {
                singleStars++;
            } else {
                return false;
            }
        }
        return doubleStar && singleStars <= 1;
    }

    /** Matches one name against a pattern with '*' and '?'. */
    private static boolean matchesName(String pattern, String name) {
        int p = 0;
        int s = 0;
        int star = -1;
        int mark = 0;
        while (s < name.length()) {
            if (p < pattern.length()
                && (pattern.charAt(p) == '?' || pattern.charAt(p) == name.charAt(s))) {
                p++;
                s++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                mark = s;
            } else if (star >= 0) {
                p = star + 1;
                s = ++mark;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}
