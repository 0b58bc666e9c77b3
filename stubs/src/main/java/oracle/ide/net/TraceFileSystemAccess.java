/* Stand-in for the host IDE platform (not part of this extension): the tracing decorator type; here it only forwards. */
package oracle.ide.net;

/** A decorator the host may put in a helper chain to trace file access; it forwards every call. */
public class TraceFileSystemAccess extends URLFileSystemHelperDecorator {

    public TraceFileSystemAccess(URLFileSystemHelper helper) {
        super(helper);
    }
}
