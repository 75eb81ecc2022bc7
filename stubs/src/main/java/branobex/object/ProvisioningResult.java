// Stand-in for the identity-management host's API: the outcome of a provisioning request (status, errors, warnings, resulting object).
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import branobex.tools.Message;

public class ProvisioningResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String STATUS_COMMITTED = "committed";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_RETRY = "retry";

    private String status;
    private List<Message> errors;
    private List<Message> warnings;
    private ResourceObject object;

    public ProvisioningResult() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isCommitted() {
        return STATUS_COMMITTED.equals(status);
    }

    public boolean isFailed() {
        return STATUS_FAILED.equals(status);
    }

    public List<Message> getErrors() {
        return errors;
    }

    public void setErrors(List<Message> errors) {
        this.errors = errors;
    }

    /** A null message records nothing (connectors pass on a step's error message, null when it worked). */
    public void addError(String error) {
        if (error != null) {
            addError(new Message(Message.Type.Error, error));
        }
    }

    /** Records the error's message (its class name when it has none). */
    public void addError(Throwable error) {
        String text = error.getMessage() != null ? error.getMessage() : error.toString();
        addError(new Message(Message.Type.Error, text));
    }

    public void addError(Message error) {
        if (errors == null) {
            errors = new ArrayList<Message>();
        }
        errors.add(error);
    }

    public List<Message> getWarnings() {
        return warnings;
    }

    public void addWarning(String warning) {
        addWarning(new Message(Message.Type.Warn, warning));
    }

    public void addWarning(Message warning) {
        if (warnings == null) {
            warnings = new ArrayList<Message>();
        }
        warnings.add(warning);
    }

    /** Adds each warning of the list (messages as they are, anything else by its text). */
    public void addWarning(List<?> list) {
        if (list == null) {
            return;
        }
        for (Object o : list) {
            if (o instanceof Message) {
                addWarning((Message) o);
            } else if (o != null) {
                addWarning(o.toString());
            }
        }
    }

    public ResourceObject getObject() {
        return object;
    }

    public void setObject(ResourceObject object) {
        this.object = object;
    }
}
