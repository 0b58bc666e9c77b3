/*
 * Value key made of a required workspace, an optional project and an optional content-set name.
 * Each factory allocates a new key, so lookups depend on equals and hashCode rather than identity.
 */
package oracle.ide.file;

import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

public final class ContentSetKey {
    private final Workspace workspace;
    private final Project project;
    private final String contentSetKey;
    
    public static ContentSetKey getInstance(Workspace workspace) {
        return new ContentSetKey(workspace, null, null);
    }
    
    public static ContentSetKey getInstance(Workspace workspace, String contentSetKey) {
        return new ContentSetKey(workspace, null, contentSetKey);
    }
    
    public static ContentSetKey getInstance(Workspace workspace, Project project) {
        return new ContentSetKey(workspace, project, null);
    }
    
    public static  ContentSetKey getInstance(Workspace workspace, Project project, String contentSetKey) {
        return new ContentSetKey(workspace, project, contentSetKey);
    }
    
    private ContentSetKey(Workspace workspace, Project project, String contentSetKey) {
        this.workspace = workspace;
        this.project = project;
        this.contentSetKey = contentSetKey;
    }
    
    @Override
    public boolean equals(Object o) {
        // A null project or name equals only another null; workspace is dereferenced directly, so
        // it must not be null.
        if (o == this) return true;
        if (!(o instanceof ContentSetKey)) return false;
        
        final ContentSetKey other = (ContentSetKey) o;
        return (this.project == null ? other.project == null : this.project.equals(other.project)) &&
               this.workspace.equals(other.workspace) &&
               (this.contentSetKey == null ? other.contentSetKey == null : this.contentSetKey.equals(other.contentSetKey));        
    }
    
    @Override
    public int hashCode() {
        // Null fields are skipped, which keeps hashes equal for equal keys. Example: a key with
        // only a workspace hashes to 651 plus the workspace's hash (31 × 21 = 651).
        int hashCode = 21;
        
        if (project != null) hashCode = 31 * hashCode + project.hashCode();
        hashCode = 31 * hashCode + workspace.hashCode();
        if (contentSetKey != null) hashCode = 31 * hashCode + contentSetKey.hashCode();
        
        return hashCode;
    }
}
