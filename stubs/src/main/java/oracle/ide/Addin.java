/* Stand-in for the host IDE platform (not part of this extension): the contract of an extension the IDE loads. */
package oracle.ide;

public interface Addin {
    /** Called once by the IDE after it loads the extension. */
    void initialize();
}
