/* Stand-in for the host IDE platform (not part of this extension): the main window's status bar with its toolbar. */
package oracle.ide.controls;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

public final class StatusBar {
    private final Toolbar toolbar = new Toolbar();
    private final JPanel panel = new JPanel(new BorderLayout());

    public StatusBar() {
        panel.add(new JLabel(" "), BorderLayout.CENTER);
        panel.add(toolbar, BorderLayout.EAST);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public Component getGUI() {
        return panel;
    }
}
