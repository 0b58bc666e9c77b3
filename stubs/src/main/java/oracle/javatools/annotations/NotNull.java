/* Stand-in for the host IDE platform (not part of this extension): marks a parameter that must not be null. */
package oracle.javatools.annotations;

import java.lang.annotation.Documented;

/** The annotated parameter must not be null. */
@Documented
public @interface NotNull {
}
