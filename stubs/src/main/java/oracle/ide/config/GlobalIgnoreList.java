/* Stand-in for the host IDE platform (not part of this extension): the IDE's list of file patterns to ignore. */
package oracle.ide.config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.ide.Ide;
import oracle.ide.util.PatternFilters;
import oracle.javatools.data.HashStructure;

public final class GlobalIgnoreList {
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile List<String> patterns = List.of();

    /** The ignore list of the IDE settings as filters: everything included, the ignored patterns excluded. */
    public static PatternFilters getPatternFilters() {
        GlobalIgnoreList list = (GlobalIgnoreList) Ide.getSettings().getData("global-ignore-list");
        PatternFilters filters = PatternFilters.getInstance(HashStructure.newInstance());
        filters.addInclude("**");
        for (String pattern : list.patterns) {
            filters.addExclude(pattern);
        }
        return filters;
    }

    /** What the IDE's options dialog does: replaces the ignored patterns and tells the listeners. */
    public void setPatterns(String... newPatterns) {
        patterns = Arrays.asList(newPatterns.clone());
        for (ChangeListener listener : listeners) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }
}
