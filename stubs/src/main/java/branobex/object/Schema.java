// Stand-in for the identity-management host's API: an object type's schema of an application.
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an ordered list of attribute definitions for one object type and answers lookups over it.
 * A lookup tries exact names across all definitions before any internal-or-name match. Adding a
 * definition that matches an existing one replaces it in place, so it keeps its position.
 */
public class Schema implements Serializable {

    private static final long serialVersionUID = 1L;

    private String objectType;
    private String nativeObjectType;
    private String identityAttribute;
    private String displayAttribute;
    private String hierarchyAttribute;
    private List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();

    public Schema() {
    }

    /** The schema is named by its object type. */
    public String getName() {
        return objectType;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getNativeObjectType() {
        return nativeObjectType;
    }

    public void setNativeObjectType(String nativeObjectType) {
        this.nativeObjectType = nativeObjectType;
    }

    public String getIdentityAttribute() {
        return identityAttribute;
    }

    public void setIdentityAttribute(String identityAttribute) {
        this.identityAttribute = identityAttribute;
    }

    public String getDisplayAttribute() {
        return displayAttribute;
    }

    public void setDisplayAttribute(String displayAttribute) {
        this.displayAttribute = displayAttribute;
    }

    public String getHierarchyAttribute() {
        return hierarchyAttribute;
    }

    public void setHierarchyAttribute(String hierarchyAttribute) {
        this.hierarchyAttribute = hierarchyAttribute;
    }

    public List<AttributeDefinition> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeDefinition> attributes) {
        this.attributes = attributes != null ? attributes : new ArrayList<AttributeDefinition>();
    }

    /** Adds a definition, replacing one of the same name. */
    public void addAttributeDefinition(AttributeDefinition def) {
        if (def == null) {
            return;
        }
        AttributeDefinition old = getAttributeDefinition(def.getName());
        if (old != null) {
            attributes.set(attributes.indexOf(old), def);
        } else {
            attributes.add(def);
        }
    }

    /** The definition with this name (or internal name); null when there is none. */
    public AttributeDefinition getAttributeDefinition(String name) {
        if (name == null) {
            return null;
        }
        for (AttributeDefinition def : attributes) {
            if (name.equals(def.getName())) {
                return def;
            }
        }
        for (AttributeDefinition def : attributes) {
            if (name.equals(def.getInternalOrName())) {
                return def;
            }
        }
        return null;
    }

    public List<String> getAttributeNames() {
        List<String> names = new ArrayList<String>();
        for (AttributeDefinition def : attributes) {
            names.add(def.getName());
        }
        return names;
    }

    public List<String> getAttributeInternalOrNames() {
        List<String> names = new ArrayList<String>();
        for (AttributeDefinition def : attributes) {
            names.add(def.getInternalOrName());
        }
        return names;
    }

    public List<String> getEntitlementAttributeNames() {
        List<String> names = new ArrayList<String>();
        for (AttributeDefinition def : attributes) {
            if (def.isEntitlement()) {
                names.add(def.getName());
            }
        }
        return names;
    }

    public boolean isMultiValued(String name) {
        AttributeDefinition def = getAttributeDefinition(name);
        return def != null && def.isMulti();
    }
}
