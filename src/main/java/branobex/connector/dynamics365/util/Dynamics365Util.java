/*
 * Static helpers for the Dynamics 365 connector: one builds a readable message from an HTTP error
 * response, the other percent-encodes text.
 */
package branobex.connector.dynamics365.util;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import branobex.connector.microsoft.rest.objects.v1.HttpResponse;

/**
 * Common helper methods for the Dynamics 365 connector.
 */
public class Dynamics365Util {
    private final static ConnectorLogger _log = ConnectorLogger.getLogger(Dynamics365Util.class);


    /**
     * Builds "<responseCode> <code> : <message>" when the "error" entry is itself a map, e.g. "404
     * NotFound : Record missing"; any other entry, including null, is appended as is. A null
     * response or an empty error map returns an empty string.
     */
    public static <T> String getErrorMessage(HttpResponse<T> response) {
        StringBuilder errorBuilder = new StringBuilder();
        if (response != null) {
            try {

                Map<?, ?> errorMap = response.getError();
                if (!Util.isEmpty(errorMap)) {
                    Object errorDetails = errorMap.get("error");
                    if (errorDetails instanceof Map) {
                        errorBuilder.append(response.getResponseCode() + " " + ((Map<?, ?>) errorDetails).get("code"))
                                .append(" : ").append(((Map<?, ?>) errorDetails).get("message"));
                    } else {
                        errorBuilder.append(errorDetails);
                    }
                }
            } catch (Exception ex) {
                // Failures are logged and swallowed, so the caller still gets the text built
                // before the failure, possibly empty.
                _log.debug(() -> "Failed to read error details from response " + ex.getMessage());
            }

        }
        return errorBuilder.toString();
    }

    /**
     * URL-encodes the value, then restores spaces as %20 and leaves ! ' ( ) ~ unescaped.
     */
    public static String getEncoded(String str) throws UnsupportedEncodingException {
        // "a b!" encodes to "a+b%21", then becomes "a%20b!"; a literal plus was already encoded as
        // %2B, so it is not turned into %20.
        return URLEncoder.encode(str, StandardCharsets.UTF_8.toString()).replaceAll("\\+", "%20")
                .replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")")
                .replaceAll("\\%7E", "~");
    }

}
