package oracle.ide.file;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Collects the changes a table or scope tells, for tests to wait on. */
final class ChangeCollector implements FileChangeListener {
    /**
     * Unbounded, so delivery never blocks the thread that reports changes. Tests take from it with
     * a time limit.
     */
    final BlockingQueue<FileChanges> deliveries = new LinkedBlockingQueue<>();
    private final String base;

    ChangeCollector(URL base) {
        this.base = base.toString();
    }

    public void filesChanged(FileScope scope, FileChanges changes) {
        deliveries.add(changes);
    }

    /** "TYPE path" (with " hint path" for a rename hint) of each change, paths relative to the base. */
    Set<String> describe(Collection<FileChange> changes) {
        final Set<String> result = new TreeSet<>();
        for (FileChange c : changes) {
            final URL hint = c.getRenameHint();
            // Assumes every URL and rename hint starts with the base. A shorter URL throws and a
            // foreign one gives a wrong path.
            result.add(c.getChangeType() + " " + c.getURL().toString().substring(base.length()) +
                       (hint == null ? "" : " hint " + hint.toString().substring(base.length())));
        }
        return result;
    }

    /** The next FileChanges told (bounded wait), described. */
    Set<String> next() throws InterruptedException {
        // Waits up to 20 seconds and returns null when nothing was delivered.
        final FileChanges changes = deliveries.poll(20, TimeUnit.SECONDS);
        return changes == null ? null : describe(changes);
    }

    /** Waits (bounded) until the changes told since the last call hold all of {@code expected}. */
    Set<String> await(Set<String> expected) throws InterruptedException {
        final Set<String> got = new TreeSet<>();
        final long end = System.currentTimeMillis() + 20_000;
        // Stops once everything expected has arrived or 20 seconds have passed. The result can
        // hold more than expected, and polling every 500 ms keeps the deadline checked.
        while (!got.containsAll(expected) && System.currentTimeMillis() < end) {
            final FileChanges changes = deliveries.poll(500, TimeUnit.MILLISECONDS);
            if (changes != null) {
                got.addAll(describe(changes));
            }
        }
        return got;
    }

    /** Waits (bounded) for exactly the {@code expected} changes. */
    void assertChanges(String... expected) throws InterruptedException {
        // Fails on missing changes after the timeout and also on any extra change arriving in the
        // same deliveries.
        assertEquals(set(expected), await(set(expected)));
    }

    static Set<String> set(String... items) {
        return new TreeSet<>(Arrays.asList(items));
    }
}
