// Stand-in for the identity-management host's API: an LDAP directory schema.
package branobex.tools.ldap;

import java.util.HashMap;
import java.util.Map;

public class Schema {

    /** Object classes by lower-cased name (LDAP names are case-insensitive). */
    private final Map<String, ObjectClass> objectClasses = new HashMap<String, ObjectClass>();

    void addObjectClass(String name, ObjectClass oc) {
        objectClasses.put(name.toLowerCase(), oc);
    }

    /** The object class of that name, or null when the schema has none. */
    public ObjectClass getObjectClass(String name) {
        return name == null ? null : objectClasses.get(name.toLowerCase());
    }
}
