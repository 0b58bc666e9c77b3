/* Stand-in for the host IDE platform (not part of this extension): the IDE main window gained or lost focus. */
package oracle.ide;

import java.util.EventObject;

public final class IdeActivationEvent extends EventObject {
    public IdeActivationEvent(IdeMainWindow source) {
        super(source);
    }
}
