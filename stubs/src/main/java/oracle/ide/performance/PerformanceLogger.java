/* Stand-in for the host IDE platform (not part of this extension): performance timings, logged at FINE. */
package oracle.ide.performance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PerformanceLogger {
    private static final PerformanceLogger INSTANCE = new PerformanceLogger();
    private static final Logger LOGGER = Logger.getLogger("oracle.ide.performance");

    private final Map<String, Long> starts = new ConcurrentHashMap<>();

    public static PerformanceLogger get() {
        return INSTANCE;
    }

    public void log(String key, String detail, long nanos) {
        LOGGER.log(Level.FINE, "{0} {1}: {2} ms", new Object[] {key, detail, nanos / 1000000L});
    }

    public void startTiming(String key) {
        starts.put(key, System.nanoTime());
    }

    public void stopTiming(String key, String message) {
        Long start = starts.remove(key);
        if (start != null) {
            log(key, message, System.nanoTime() - start);
        }
    }
}
