/* Stand-in for the host IDE platform (not part of this extension): spots folders reached twice through links in one folder walk. */
package oracle.ide.net;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the canonical URL of every folder of one walk below a root. A new detector is made
 * for each walk, since a folder seen in an earlier walk is no cycle.
 */
public final class SymlinkCycleDetector {

    private final Set<String> seen = new HashSet<>();

    private SymlinkCycleDetector() {
    }

    /** A new detector for one walk below {@code root}. */
    public static SymlinkCycleDetector getInstance(URL root) {
        return new SymlinkCycleDetector();
    }

    /**
     * True when {@code dir} leads to a folder already listed in this walk (through a link);
     * otherwise remembers it. The listing is not needed for this.
     */
    public synchronized boolean isSymlinkCycle(URL dir, URLFileSystem.FileInfo[] listing) {
        String canonical = URLFileSystem.canonicalize(dir).toString();
        if (!canonical.endsWith("/")) {
            canonical += "/";
        }
        return !seen.add(canonical);
    }
}
