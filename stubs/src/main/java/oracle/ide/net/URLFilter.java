/* Stand-in for the host IDE platform (not part of this extension): a filter on URLs for folder listings. */
package oracle.ide.net;

import java.net.URL;

public interface URLFilter {

    boolean accept(URL url);
}
