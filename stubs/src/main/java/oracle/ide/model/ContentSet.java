/* Stand-in for the host IDE platform (not part of this extension): a set of content roots with pattern filters and child sets by key. */
package oracle.ide.model;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.net.URLPath;
import oracle.ide.util.PatternFilters;
import oracle.javatools.data.HashStructure;

public final class ContentSet {
    private final Node owner;
    private final String key;
    private final PatternFilters filters = PatternFilters.getInstance(HashStructure.newInstance());
    private final List<ContentSet> children = new CopyOnWriteArrayList<>();
    private volatile URLPath urlPath = new URLPath();

    ContentSet(Node owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    /** The content set of <code>key</code> in the project's content. */
    public static ContentSet getInstance(Project project, String key) {
        return ProjectContent.getInstance(project).getContentSet(key);
    }

    public URLPath getURLPath() {
        return urlPath;
    }

    public PatternFilters getPatternFilters() {
        return filters;
    }

    public int countContentSets() {
        return children.size();
    }

    public ContentSet getContentSet(int index) {
        return children.get(index);
    }

    /** What the IDE does when the user edits the content path: replaces the roots and tells the owner's listeners. */
    public void setURLs(URL... urls) {
        URLPath path = new URLPath();
        for (URL url : urls) {
            path.add(url);
        }
        urlPath = path;
        owner.contentPathChanged(key);
    }

    synchronized ContentSet child(String childKey) {
        for (ContentSet child : children) {
            if (child.key.equals(childKey)) {
                return child;
            }
        }
        ContentSet child = new ContentSet(owner, childKey);
        children.add(child);
        return child;
    }
}
