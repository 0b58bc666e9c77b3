/* Stand-in for the host IDE platform (not part of this extension): a callback over the records of a name space. */
package oracle.ide.persistence;

import java.io.IOException;

/** Visits the records of a {@link NameSpace}, one at a time. */
public interface NameSpaceVisitor {
    /** Whether the walk goes on. */
    enum Status { CONTINUE, STOP }

    /** Called once per record; any answer but CONTINUE ends the walk. */
    Status visit(String key, byte[] data) throws IOException;
}
