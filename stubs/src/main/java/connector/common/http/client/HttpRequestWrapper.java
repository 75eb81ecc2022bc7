// Stand-in for the connectors' shared library: one HTTP request (method, URL, headers, body, success status patterns).
package connector.common.http.client;

import java.util.Map;

public class HttpRequestWrapper {

    public enum Type { GET, POST, PUT, PATCH, DELETE }

    private final Type type;
    private final String url;
    private final Map<String, String> headers;
    private final String body;
    private final String[] successCodes;

    /**
     * @param successCodes statuses the caller accepts, each an exact code ("204") or a pattern
     *                     where '*' stands for any digits ("2*"); any other status is raised as an
     *                     HttpException
     */
    public HttpRequestWrapper(Type type, String url, Map<String, String> headers, String body, String[] successCodes) {
        this.type = type;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.successCodes = successCodes;
    }

    public Type getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    /** True when the status matches one of the success codes (2xx when none are given). */
    public boolean isSuccess(int status) {
        String code = String.valueOf(status);
        if (successCodes == null || successCodes.length == 0) {
            return status >= 200 && status < 300;
        }
        for (String pattern : successCodes) {
            if (pattern != null && code.matches(pattern.trim().replace("*", "\\d*"))) {
                return true;
            }
        }
        return false;
    }
}
