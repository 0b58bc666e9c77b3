/* Stand-in for the host IDE platform (not part of this extension): the IDE's exit, which runs the shutdown hooks. */
package oracle.ide.cmd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExitCommand {
    private static final List<ShutdownHook> HOOKS = new CopyOnWriteArrayList<>();

    private ExitCommand() {
    }

    public static void addShutdownHook(ShutdownHook hook) {
        HOOKS.add(hook);
    }

    /**
     * Asks every hook whether the IDE may exit; when all agree, shuts each down once and returns
     * true.
     */
    public static boolean shutdown() {
        for (ShutdownHook hook : HOOKS) {
            if (!hook.canShutdown()) {
                return false;
            }
        }
        for (ShutdownHook hook : HOOKS) {
            hook.shutdown();
        }
        HOOKS.clear();
        return true;
    }

    /** The IDE's exit: shuts the hooks down, then ends the JVM. */
    public static void exit() {
        if (shutdown()) {
            System.exit(0);
        }
    }
}
