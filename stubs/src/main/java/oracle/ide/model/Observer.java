/* Stand-in for the host IDE platform (not part of this extension): observes changes of a model object. */
package oracle.ide.model;

public interface Observer {
    void update(Object observed, UpdateMessage change);
}
