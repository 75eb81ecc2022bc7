// Stand-in for the connectors' shared library: the response of an HTTP call (status, body, headers).
package connector.common.http.client;

import java.util.Map;

public class HttpResponseWrapper {

    private final int status;
    private final String response;
    private final Map<String, String> headers;

    public HttpResponseWrapper(int status, String response, Map<String, String> headers) {
        this.status = status;
        this.response = response;
        this.headers = headers;
    }

    public int getStatus() {
        return status;
    }

    /** The body as text, or null when the response carried no body. */
    public String getResponse() {
        return response;
    }

    /** The response headers; names are compared without case. */
    public Map<String, String> getHeaders() {
        return headers;
    }
}
