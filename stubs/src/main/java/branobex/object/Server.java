// Stand-in for the identity-management host's API: a host server (a task server of the host cluster) with its settings.
package branobex.object;

import java.io.Serializable;

public class Server implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private boolean inactive;
    private Attributes<String, Object> attributes = new Attributes<String, Object>();

    public Server() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    /** A numeric setting of the server (for example maxRequestThreads); 0 when unset. */
    public int getInt(String name) {
        return attributes.getInt(name, 0);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
