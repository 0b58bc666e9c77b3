/* Stand-in for the host IDE platform (not part of this extension): the main window, a frame with the status bar. */
package oracle.ide;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

import oracle.ide.controls.StatusBar;

public final class IdeMainWindow {
    private final List<IdeActivationListener> listeners = new CopyOnWriteArrayList<>();
    private final StatusBar statusBar = new StatusBar();
    private JFrame frame;

    public void addIdeActivationListener(IdeActivationListener listener) {
        listeners.add(listener);
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    /** Shows the window (needs a display); its activation and deactivation reach the listeners. */
    public synchronized void show() {
        if (frame == null) {
            frame = new JFrame("IDE");
            frame.getContentPane().add(statusBar.getGUI(), BorderLayout.SOUTH);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowActivated(WindowEvent e) {
                    fireActivation(true);
                }

                @Override
                public void windowDeactivated(WindowEvent e) {
                    fireActivation(false);
                }
            });
            frame.setSize(480, 120);
        }
        frame.setVisible(true);
    }

    /** What the window does when it gains (true) or loses focus. */
    public void fireActivation(boolean activated) {
        IdeActivationEvent event = new IdeActivationEvent(this);
        for (IdeActivationListener listener : listeners) {
            if (activated) {
                listener.activated(event);
            } else {
                listener.deactivated(event);
            }
        }
    }
}
