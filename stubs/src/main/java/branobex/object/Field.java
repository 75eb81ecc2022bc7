// Stand-in for the identity-management host's API: a field of a provisioning template.
package branobex.object;

import java.io.Serializable;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String type;

    public Field() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
