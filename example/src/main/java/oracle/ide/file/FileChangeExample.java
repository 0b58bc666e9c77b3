package oracle.ide.file;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import oracle.ide.Ide;
import oracle.ide.cmd.ExitCommand;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;

/**
 * Plays the host IDE's part: starts the IDE, loads the extension, opens a workspace with one
 * project over the folder given as argument, prints the project's files and then each change as
 * it arrives. End of input exits through the IDE's exit.
 */
public final class FileChangeExample {
    public static void main(String[] args) throws Exception {
        // Canonical form gives the folder URL no "." or ".." segments. With no argument, the
        // working directory is watched.
        final File folder = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        // A headless JVM starts the IDE without a UI, and only a UI run shows the main window.
        final boolean createUI = !GraphicsEnvironment.isHeadless();
        Ide.startup(createUI);
        if (createUI) {
            Ide.getMainWindow().show();
        }
        // The extension is initialized only after the IDE has started and before the workspace and
        // project open.
        new FileChangeAddin().initialize();

        final URL folderURL = URLFactory.newDirURL(folder);
        final Workspace workspace = (Workspace) NodeFactory.findOrCreate(new URL(folderURL, "example.jws"));
        final Project project = (Project) NodeFactory.findOrCreate(new URL(folderURL, "example.jpr"));
        // The project's whole content is the watched folder, with the workspace and project files
        // inside it.
        ProjectContent.getInstance(project).getAllContents().setURLs(folderURL);
        workspace.addProject(project);
        workspace.open();
        project.open();

        final ContentSetScope scope = ContentSetScope.getInstance(workspace, project);
        for (URL url : scope.getFiles()) {
            System.out.println(url.getPath());
        }
        scope.addFileChangeListener(new FileChangeListener() {
            public void filesChanged(FileScope changed, FileChanges changes) {
                for (FileChange change : changes) {
                    final URL hint = change.getRenameHint();
                    System.out.println(change.getChangeType() + " " + change.getURL().getPath() +
                                       (hint == null ? "" : " (renamed, other name " + hint.getPath() + ")"));
                }
            }
        });
        System.out.println("Watching " + folder + "; end input (Ctrl-D) to exit.");

        try {
            // Blocks the main thread until end of input. A read failure is treated like end of
            // input.
            while (System.in.read() != -1) {
                // wait for the end of input
            }
        } catch (IOException e) {
            // no input: exit
        }
        // Leaves through the IDE's exit rather than returning from main.
        ExitCommand.exit();
    }
}
