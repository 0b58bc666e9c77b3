/*
 * Checks that after the add-in's initialize, the "file" and "jar" helpers that URLFileSystem finds
 * are FileSystemMonitor instances, and that a table listing runs while the status bar indicator
 * names the calling thread. A ClickingHelper is registered under the file helper before
 * initialize, so the monitor wraps it. Inside its ls, ClickingHelper polls the indicator button on
 * the Swing thread and clicks it. The test then reads the tooltip it caught and the records that a
 * Handler gathered from the indicator's logger.
 */
package oracle.ide.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import oracle.ide.Ide;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemHelper;
import oracle.ide.net.URLFileSystemHelperDecorator;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 13: file and jar calls pass the activity indicator in the status bar. */
public class ActivityIndicatorTest {
    /**
     * A new temporary folder for each test, holding both the listed directory and the table's
     * storage.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Messages published to the indicator's logger; a copy-on-write list, so the test thread sees
     * records added from any thread.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startIde() throws Exception {
        // Set before the IDE starts and before the add-in is initialized; the helper below expects
        // the indicator as component 0 of the status bar toolbar.
        System.setProperty("file.system.activity.indicator", "true");
        TestIde.start(true);
        // The test expects exactly one message, produced by the click, naming ClickingHelper.ls in
        // the stack it logs.
        Logger.getLogger("oracle.ideimpl.file.FileSystemActivityIndicator").addHandler(new Handler() {
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    /** A file helper that, inside a listing, clicks the indicator once it names the listing thread. */
    private static final class ClickingHelper extends URLFileSystemHelperDecorator {
        /**
         * Set on the event thread and read by the polling loop and later by the test thread, hence
         * volatile.
         */
        volatile String tooltipInside;

        ClickingHelper(URLFileSystemHelper helper) {
            super(helper);
        }

        @Override
        public URLFileSystem.FileInfo[] ls(URL url) {
            final JButton button = (JButton) Ide.getStatusBar().getToolbar().getComponent(0);
            // The thread name in quotes, as the tooltip text wraps it.
            final String name = "\"" + Thread.currentThread().getName() + "\"";
            try {
                // At most 200 polls, 50 ms apart (about 10 seconds), ending once a tooltip is
                // caught; if none names this thread, ls goes on unclicked and the tooltip
                // assertion fails.
                for (int i = 0; i < 200 && tooltipInside == null; i++) {
                    // invokeAndWait reads and clicks the button on the event thread and blocks
                    // this thread meanwhile, so the listing is still in progress when the click
                    // happens.
                    SwingUtilities.invokeAndWait(() -> {
                        if (button.getToolTipText().contains(name)) {
                            tooltipInside = button.getToolTipText();
                            button.doClick();
                        }
                    });
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // ls declares no checked exception, so interruption or invocation failures are
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return super.ls(url);
        }
    }

    @Test
    public void fileCallsPassTheIndicator() throws Exception {
        final URLFileSystemHelper fileHelper = URLFileSystem.findHelper("file");
        final ClickingHelper clicking = new ClickingHelper(fileHelper);
        // Registered before initialize, so the monitor that initialize installs for "file" finds
        // this helper and wraps it.
        URLFileSystem.registerHelper("file", clicking);

        new FileChangeAddin().initialize();

        assertEquals("FileSystemMonitor", URLFileSystem.findHelper("file").getClass().getSimpleName());
        assertEquals("FileSystemMonitor", URLFileSystem.findHelper("jar").getClass().getSimpleName());
        final File dir = tmp.newFolder("d");
        TestIde.write(dir, "a.txt", "abc");

        // a table's listing passes the indicator: its tooltip names the thread, a click logs its stack
        final FileSetTable table = FileSetTable.getInstance(TestIde.storage(tmp.getRoot()),
                                                            FileSet.getInstance(TestIde.dirURL(dir)));
        // Building the table lists dir on this test thread through ClickingHelper.ls, which is why
        // the expected tooltip uses the current thread's name.
        assertEquals(1, table.getFilePaths().size());
        assertEquals("File system activity on \"" + Thread.currentThread().getName() + "\"", clicking.tooltipInside);
        assertTrue(String.valueOf(LOG), LOG.size() == 1 && LOG.get(0).contains(ClickingHelper.class.getName() + ".ls"));
    }
}
