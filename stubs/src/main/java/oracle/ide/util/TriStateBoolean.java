/* Stand-in for the host IDE platform (not part of this extension): a yes / no / cannot-decide answer. */
package oracle.ide.util;

/** True, false, or "cannot decide" (tri-state). */
public enum TriStateBoolean {
    TRUE, FALSE, TRI_STATE;

    public boolean isTrue() {
        return this == TRUE;
    }

    /** True when the answer could not be decided. */
    public boolean isTriState() {
        return this == TRI_STATE;
    }
}
