// Stand-in for the identity-management host's API: the open-connector static helper functions.
package openconnector;

import java.util.Collection;
import java.util.Map;

public class Util {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
