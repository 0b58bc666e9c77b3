/* Stand-in for the host IDE platform (not part of this extension): the IDE's start arguments. */
package oracle.ide;

public final class IdeArgs {
    private final boolean createUI;

    IdeArgs(boolean createUI) {
        this.createUI = createUI;
    }

    public boolean getCreateUI() {
        return createUI;
    }
}
