/* Stand-in for the host IDE platform (not part of this extension): told when the IDE is activated or deactivated. */
package oracle.ide;

public interface IdeActivationListener {
    void activated(IdeActivationEvent e);

    void deactivated(IdeActivationEvent e);
}
