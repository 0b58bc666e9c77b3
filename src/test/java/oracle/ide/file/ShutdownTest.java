package oracle.ide.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import oracle.ide.cmd.ExitCommand;
import oracle.ide.model.Project;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 14: the IDE's exit shuts the file system down once and the JVM hook then does nothing;
 * without the IDE's exit, the JVM hook does it. Each case runs in a JVM of its own.
 */
public class ShutdownTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theIdeExitOrElseTheJvmHookShutsDownOnce() throws Exception {
        // ide-exit reopens the project after the IDE's exit, so the table stays active only if the
        // JVM hook does not shut down a second time.
        assertEquals("tables active at exit: true", runHost("ide-exit"));
        assertEquals("tables active at exit: false", runHost("jvm-hook"));
    }

    /** Runs {@link #main} in a new JVM (for a minute at most) and returns the last line it printed. */
    private String runHost(String mode) throws Exception {
        final File log = tmp.newFile(mode + ".log");
        // Same Java and class path. A separate system folder for each mode keeps the two hosts
        // apart.
        final Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            "-Dide.system.dir=" + tmp.newFolder(mode + "-system"),
            ShutdownTest.class.getName(), mode, tmp.newFolder(mode).getPath())
            .redirectErrorStream(true).redirectOutput(log).start();
        // A host that hangs is killed, and its log is shown.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("the host did not end: " + Files.readString(log.toPath()));
        }
        final String output = Files.readString(log.toPath()).trim();
        // The whole log is the message if the exit code is not 0.
        assertEquals(output, 0, process.exitValue());
        // The host's hook prints last, and all earlier output is ignored.
        return output.substring(output.lastIndexOf('\n') + 1);
    }

    /**
     * The host: opens a project, so that its table is active, and ends by the IDE's exit or by the
     * JVM's. After the IDE's exit it opens the project again: a second shutdown by the JVM hook
     * would deactivate the table again. A hook of its own prints whether the table is still active
     * once the file system's JVM hook has ended.
     */
    public static void main(String[] args) throws Exception {
        TestIde.start(false);
        new FileChangeAddin().initialize();

        final URL dirURL = TestIde.dirURL(new File(args[1]));
        final Project project = TestIde.openProject(dirURL, dirURL);

        if (args[0].equals("ide-exit")) {
            ExitCommand.shutdown();
            // Reopening after the exit makes the table active again.
            project.close();
            project.open();
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // Hooks run at the same time: wait (5 s at most) for the file system's hook to end
                // or for the tables to go inactive.
                try {
                    for (int i = 0; i < 250 && !FileTable.getActiveFileTablesContaining(dirURL).isEmpty(); i++) {
                        for (Thread thread : Thread.getAllStackTraces().keySet()) {
                            // Matched by class-name prefix, so subclasses and nested classes of
                            // the hook are found too.
                            if (thread.getClass().getName().startsWith(FileSystemShutdownHook.class.getName())) {
                                thread.join(20000);
                                // Once the hook has been joined, the outer loop ends.
                                i = 250;
                            }
                        }
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    // Nothing is printed, so the last-line check in runHost fails.
                    return;
                }
                System.out.println("tables active at exit: " +
                                   !FileTable.getActiveFileTablesContaining(dirURL).isEmpty());
            }
        });
    }
}
