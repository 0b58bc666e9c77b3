/* Stand-in for the host IDE platform (not part of this extension): a toolbar. */
package oracle.ide.controls;

import javax.swing.JToolBar;

public class Toolbar extends JToolBar {
    public Toolbar() {
        setFloatable(false);
    }
}
