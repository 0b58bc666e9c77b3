/* Stand-in for the host IDE platform (not part of this extension): executor helpers. */
package oracle.javatools.util;

import java.util.List;
import java.util.concurrent.ExecutorService;

public final class Executors {
    private Executors() {
    }

    /** Stops the service and returns the tasks that were still waiting to run. */
    public static List<Runnable> shutdownNow(ExecutorService service) {
        return service.shutdownNow();
    }
}
