// Stand-in for the identity-management host's API: the definition of one schema or configuration attribute.
package branobex.object;

import java.io.Serializable;

public class AttributeDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_STRING = "string";
    public static final String TYPE_SECRET = "secret";
    public static final String TYPE_BOOLEAN = "boolean";

    private String name;
    private String internalName;
    private String type = TYPE_STRING;
    private String description;
    private boolean required;
    private Object defaultValue;
    private boolean multi;
    private boolean managed;
    private String schemaObjectType;
    private boolean entitlement;

    public AttributeDefinition() {
    }

    public AttributeDefinition(String name, String type, String description) {
        this(name, type, description, false, null);
    }

    public AttributeDefinition(String name, String type, String description, boolean required) {
        this(name, type, description, required, null);
    }

    public AttributeDefinition(String name, String type, String description, boolean required, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.required = required;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    /** The name the target system knows the attribute by: the internal name when set, else the name. */
    public String getInternalOrName() {
        return (internalName != null && !internalName.isEmpty()) ? internalName : name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isType(String t) {
        return type != null && type.equalsIgnoreCase(t);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isMulti() {
        return multi;
    }

    public boolean isMultiValued() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setMultiValued(boolean multi) {
        this.multi = multi;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    /** For an attribute that refers to objects of another schema: that schema's object type. */
    public String getSchemaObjectType() {
        return schemaObjectType;
    }

    public void setSchemaObjectType(String schemaObjectType) {
        this.schemaObjectType = schemaObjectType;
    }

    boolean isEntitlement() {
        return entitlement;
    }

    public void setEntitlement(boolean entitlement) {
        this.entitlement = entitlement;
    }
}
