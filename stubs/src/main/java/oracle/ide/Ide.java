/* Stand-in for the host IDE platform (not part of this extension): the running IDE, started by the host program. */
package oracle.ide;

import oracle.ide.config.IdeSettings;
import oracle.ide.controls.StatusBar;

public final class Ide {
    private static final IdeSettings SETTINGS = new IdeSettings();
    private static volatile boolean running;
    private static volatile IdeArgs ideArgs = new IdeArgs(false);
    private static volatile IdeMainWindow mainWindow;

    private Ide() {
    }

    /**
     * Starts the IDE; the main window and its status bar exist only with a UI. Call it before the
     * extension's classes load: their static initialisers ask whether the IDE runs.
     */
    public static synchronized void startup(boolean createUI) {
        ideArgs = new IdeArgs(createUI);
        mainWindow = createUI ? new IdeMainWindow() : null;
        running = true;
    }

    public static boolean isRunning() {
        return running;
    }

    public static IdeArgs getIdeArgs() {
        return ideArgs;
    }

    public static IdeSettings getSettings() {
        return SETTINGS;
    }

    public static IdeMainWindow getMainWindow() {
        return mainWindow;
    }

    public static StatusBar getStatusBar() {
        IdeMainWindow window = mainWindow;
        return window == null ? null : window.getStatusBar();
    }
}
