/* Stand-in for the host IDE platform (not part of this extension): one dependency of a project. */
package oracle.ide.model;

public final class Dependable {
    private final Object source;

    public Dependable(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
