// Stand-in for the connectors' shared library: the error an HTTP call raises (status code, response body as message, response headers).
package connector.common.http.exception;

import java.util.Map;

/**
 * Raised when a call ends with a status its request does not accept (the message is then the
 * response body), or when the call fails on the wire (error code 0, or the status already read
 * when the body could not be read; the message is then the cause's message).
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final Map<String, String> responseHeaders;

    public HttpException(int errorCode, String message, Map<String, String> responseHeaders, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.responseHeaders = responseHeaders;
    }

    /** The HTTP status of the failed call, or 0 when no status was received. */
    public int getErrorCode() {
        return errorCode;
    }

    /** The response headers (names compared without case), or null when no response came. */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }
}
