// Stand-in for the identity-management host's API: a provisioning template (the fields used for create, update or delete).
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Template implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The operation a template applies to. */
    public enum Usage { Create, Update, Delete }

    private Usage usage;
    private List<Field> fields = new ArrayList<Field>();

    public Template() {
    }

    public Usage getUsage() {
        return usage;
    }

    public void setUsage(Usage usage) {
        this.usage = usage;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields != null ? fields : new ArrayList<Field>();
    }
}
