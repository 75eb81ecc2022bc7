// Stand-in for the identity-management host's API: an LDAP object class definition.
package branobex.tools.ldap;

import java.util.ArrayList;
import java.util.List;

public class ObjectClass {

    public enum Type { ABSTRACT, STRUCTURAL, AUXILIARY }

    private final String name;
    private final Type type;
    private final List<String> supers;
    private final List<AttributeDefinition> attributes;

    ObjectClass(String name, Type type, List<String> supers, List<AttributeDefinition> attributes) {
        this.name = name;
        this.type = type;
        this.supers = supers;
        this.attributes = attributes;
    }

    public Type getType() {
        return type;
    }

    /** Names of the direct super classes (SUP). */
    public List<String> getSupers() {
        return supers;
    }

    /** The class's own required and optional attributes (MUST then MAY), without those of its supers. */
    public List<AttributeDefinition> getAllAttributes() {
        return new ArrayList<AttributeDefinition>(attributes);
    }

    @Override
    public String toString() {
        return name;
    }
}
