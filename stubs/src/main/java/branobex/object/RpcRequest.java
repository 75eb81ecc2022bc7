// Stand-in for the identity-management host's API: a request to the Windows helper service (service, method, arguments, request id).
package branobex.object;

import java.util.HashMap;
import java.util.Map;

public class RpcRequest implements java.io.Serializable {

    private final String serviceName;
    private final String method;
    private final Map<String, Object> arguments;
    private String requestId;

    public RpcRequest(String serviceName, String method, Map<String, Object> arguments) {
        this.serviceName = serviceName;
        this.method = method;
        this.arguments = arguments != null ? arguments : new HashMap<String, Object>();
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    /** Id of a request already started on the helper service (paged iteration); null for a new one. */
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
