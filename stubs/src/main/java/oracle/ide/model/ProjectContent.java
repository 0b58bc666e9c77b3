/* Stand-in for the host IDE platform (not part of this extension): the content of a project. */
package oracle.ide.model;

public final class ProjectContent {
    private final ContentSet allContents;

    ProjectContent(ContentSet allContents) {
        this.allContents = allContents;
    }

    public static ProjectContent getInstance(Project project) {
        return project.content;
    }

    public ContentSet getAllContents() {
        return allContents;
    }

    public ContentSet getContentSet(String key) {
        return allContents.child(key);
    }
}
