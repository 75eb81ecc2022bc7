// Stand-in for the identity-management host's API: one slice of an aggregation, with the values the connector needs to iterate it.
package branobex.object;

import java.io.Serializable;

public class Partition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String objectType;
    private Attributes<String, Object> attributes = new Attributes<String, Object>();

    public Partition() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Object get(String name) {
        return attributes.get(name);
    }

    /** Sets a value; a null value removes it. */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public String toString() {
        return name != null ? name : objectType + " partition";
    }
}
