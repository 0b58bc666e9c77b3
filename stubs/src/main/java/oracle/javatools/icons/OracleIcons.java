/* Stand-in for the host IDE platform (not part of this extension): hands out blank icons in place of the IDE's art. */
package oracle.javatools.icons;

import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class OracleIcons {
    private OracleIcons() {
    }

    /** Returns a blank (transparent) 16x16 icon for any name. */
    public static Icon getIcon(String name) {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), name);
    }
}
