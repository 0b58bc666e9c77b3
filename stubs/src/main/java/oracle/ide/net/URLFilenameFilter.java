/* Stand-in for the host IDE platform (not part of this extension): a filter on entry names for folder listings. */
package oracle.ide.net;

import java.net.URL;

public interface URLFilenameFilter {

    boolean accept(URL directory, String name);
}
