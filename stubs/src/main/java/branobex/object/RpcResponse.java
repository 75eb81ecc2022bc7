// Stand-in for the identity-management host's API: a response from the Windows helper service (results, errors, messages, request id, complete flag).
package branobex.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RpcResponse implements java.io.Serializable {

    private String requestId;
    private boolean complete = true;
    private Map<String, Object> resultAttributes = new HashMap<String, Object>();
    private List<String> errors = new ArrayList<String>();
    private List<String> messages = new ArrayList<String>();

    public RpcResponse() {
    }

    /** Id the helper service gives a request that has more to return; sent back to fetch the rest. */
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /** False while the helper service has more results for the request. */
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public Map<String, Object> getResultAttributes() {
        return resultAttributes;
    }

    public void setResultAttributes(Map<String, Object> resultAttributes) {
        this.resultAttributes = resultAttributes;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public boolean hasMessages() {
        return messages != null && !messages.isEmpty();
    }
}
