/* Stand-in for the host IDE platform (not part of this extension): the checked error of reading or writing stored objects. */
package oracle.javatools.assembly;

/** Thrown when an object cannot be assembled from, or disassembled to, its stored bytes. */
public class AssemblyException extends Exception {
    public AssemblyException(String message) {
        super(message);
    }

    public AssemblyException(Throwable cause) {
        super(cause);
    }
}
