// Stand-in for the identity-management host's API: annotation marking a class that is not to be traced.
package branobex.tools;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Untraced {
}
