// Stand-in for the connectors' shared library: URL-encoding helper for query strings.
package connector.common.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Percent-encodes a value for use inside a URL query (UTF-8). Spaces become "%20" rather than
     * "+", so the value reads the same whether the server decodes it as a form or as a URI.
     */
    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
