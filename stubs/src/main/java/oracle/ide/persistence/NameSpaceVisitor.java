/* Stand-in for the host IDE platform (not part of this extension): a callback over the records of a name space. */
package oracle.ide.persistence;

import java.io.IOException;

/** Visits the records of a {@link NameSpace}, one at a time. */
public interface NameSpaceVisitor {
    /** The walk goes on. */
    enum Status { CONTINUE }

    /** Called once per record. */
    Status visit(String key, byte[] data) throws IOException;
}
