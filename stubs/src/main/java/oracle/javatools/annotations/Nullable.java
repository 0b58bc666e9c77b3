/* Stand-in for the host IDE platform (not part of this extension): marks a parameter that may be null. */
package oracle.javatools.annotations;

import java.lang.annotation.Documented;

/** The annotated parameter may be null. */
@Documented
public @interface Nullable {
}
