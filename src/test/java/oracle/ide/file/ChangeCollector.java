package oracle.ide.file;

import static org.junit.Assert.assertNotNull;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Collects the changes a scope delivers, for tests to wait on. */
final class ChangeCollector implements FileChangeListener {
    private final BlockingQueue<String> changes = new LinkedBlockingQueue<>();
    private final URL base;

    ChangeCollector(URL base) {
        this.base = base;
    }

    public void filesChanged(FileScope scope, FileChanges delivered) {
        for (FileChange change : delivered) {
            final URL hint = change.getRenameHint();
            changes.add(change.getChangeType() + " " + relative(change.getURL()) +
                        (hint == null ? "" : " hint " + relative(hint)));
        }
    }

    private String relative(URL url) {
        return url.toString().substring(base.toString().length());
    }

    /** Waits up to 20 s for <code>count</code> changes and returns them sorted. */
    List<String> await(int count) throws InterruptedException {
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final String change = changes.poll(20, TimeUnit.SECONDS);
            assertNotNull("missing change after " + result, change);
            result.add(change);
        }
        Collections.sort(result);
        return result;
    }

    /** The changes that arrived so far, after a short pause for stragglers. */
    List<String> rest() throws InterruptedException {
        Thread.sleep(3000);
        final List<String> result = new ArrayList<>();
        changes.drainTo(result);
        return result;
    }
}
