/* Stand-in for the host IDE platform (not part of this extension): an immutable pair of two values. */
package oracle.javatools.util;

/** Two values held together. */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
