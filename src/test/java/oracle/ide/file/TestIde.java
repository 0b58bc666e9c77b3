package oracle.ide.file;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import oracle.ide.Ide;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;
import oracle.ide.persistence.Storage;
import oracle.ide.persistence.Storages;

/**
 * Plays the host for tests: starts the stand-in IDE with its system folder in a temporary folder,
 * before the extension's classes load.
 */
final class TestIde {
    private TestIde() {
    }

    /**
     * Only the first call makes a temporary system folder and registers its removal, and only if
     * no folder was given, as the hosts of ShutdownTest get one by -D.
     */
    static synchronized void start(boolean createUI) throws IOException {
        if (System.getProperty("ide.system.dir") == null) {
            final java.nio.file.Path dir = Files.createTempDirectory("ide-system");
            System.setProperty("ide.system.dir", dir.toString());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> removeAfterTheFileSystem(dir)));
        }
        Ide.startup(createUI);
    }

    /** Removes the system folder when the JVM ends, after the file system's own JVM hook, if any. */
    private static void removeAfterTheFileSystem(java.nio.file.Path dir) {
        try {
            // all hooks have started by then
            Thread.sleep(100);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Matched by prefix, which also catches nested subclasses of the hook.
                if (thread.getClass().getName().startsWith(FileSystemShutdownHook.class.getName())) {
                    thread.join(10_000);
                }
            }
            try (Stream<java.nio.file.Path> paths = Files.walk(dir)) {
                // Deepest paths first, so each folder is empty when it is deleted. Failed deletes
                // are ignored.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        } catch (InterruptedException | IOException e) {
            // the folder stays
        }
    }

    static URL dirURL(File dir) {
        return URLFactory.newDirURL(dir);
    }

    static File write(File dir, String relativePath, String text) throws IOException {
        final File file = new File(dir, relativePath);
        // Parents are made so that relative paths like sub/b.txt work.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Opens a workspace in <code>dir</code> with one project whose content is <code>content</code>,
     * as the IDE does; returns the project.
     */
    static Project openProject(URL dir, URL content) throws Exception {
        final Workspace workspace = (Workspace) NodeFactory.findOrCreate(URLFactory.newURL(dir, "w.jws"));
        final Project project = (Project) NodeFactory.findOrCreate(URLFactory.newURL(dir, "p.jpr"));
        ProjectContent.getInstance(project).getAllContents().setURLs(content);
        workspace.addProject(project);
        workspace.open();
        project.open();
        return project;
    }

    /** The application storage of a workspace file in <code>dir</code>. */
    static Storage storage(File dir) throws Exception {
        final Workspace workspace =
            (Workspace) NodeFactory.findOrCreate(URLFactory.newURL(dirURL(dir), "test.jws"));
        return Storages.getApplicationStorage(workspace);
    }
}
