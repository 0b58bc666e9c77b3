/* Stand-in for the host IDE platform (not part of this extension): the content of a workspace itself. */
package oracle.ide.model;

public final class ApplicationContent {
    private final ContentSet allContents;

    ApplicationContent(ContentSet allContents) {
        this.allContents = allContents;
    }

    public static ApplicationContent getInstance(Workspace workspace) {
        return workspace.content;
    }

    public ContentSet getAllContents() {
        return allContents;
    }

    public ContentSet getContentSet(String key) {
        return allContents.child(key);
    }
}
