// Stand-in for the identity-management host's API: an LDAP attribute type definition.
package branobex.tools.ldap;

public class AttributeDefinition {

    private final String name;
    private final String description;
    private final boolean multi;

    public AttributeDefinition(String name, String description, boolean multi) {
        this.name = name;
        this.description = description;
        this.multi = multi;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** True unless the attribute type is SINGLE-VALUE. */
    public boolean isMulti() {
        return multi;
    }

    /** Attribute type names are case-insensitive, so two definitions with the same name are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeDefinition && name != null
                && name.equalsIgnoreCase(((AttributeDefinition) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.toLowerCase().hashCode();
    }
}
