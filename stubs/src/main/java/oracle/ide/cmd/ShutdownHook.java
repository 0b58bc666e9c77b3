/* Stand-in for the host IDE platform (not part of this extension): a part that takes part in the IDE's exit. */
package oracle.ide.cmd;

public interface ShutdownHook {
    /** Whether the IDE may exit now. */
    boolean canShutdown();

    /** Called once when the IDE exits. */
    void shutdown();
}
