/* Stand-in for the host IDE platform (not part of this extension): the error for a null argument. */
package oracle.javatools.util;

/** Thrown when a method is passed null where a value is required. */
public class NullArgumentException extends IllegalArgumentException {
    public NullArgumentException(String message) {
        super(message);
    }
}
