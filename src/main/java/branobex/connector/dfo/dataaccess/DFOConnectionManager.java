package branobex.connector.dfo.dataaccess;

import branobex.connector.ConnectorException;
import branobex.connector.dfo.DFOConstants;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;

public abstract class DFOConnectionManager {

    public DFOConnectionManager() {
    }

    /**
     * Executes the given HTTP request and parses its response.
     *
     * @param targetClass    The Java class to which the response will be mapped
     * @param httprReq       The HttpRequest object representing the HTTP request to be executed
     * @param executorObject The HttpRequestExecutor instance handling the execution of HTTP requests
     * @param <K>            The target class type for response parsing
     * @return An HttpResponse instance containing the parsed response
     * @throws ConnectorException if an error occurs during request execution or response parsing
     * @throws ConnectorException fatal error if the connection manager receives a null HttpRequestExecutor object
     */
    static <K> HttpResponse<K> executeQuery(final Class<K> targetClass,
                                            final HttpRequest<?> httprReq, final HttpRequestExecutor executorObject) throws ConnectorException {
        // Checked before the try block, so this fatal message reaches the caller unchanged instead
        // of being wrapped with the prefix below.
        if (null == executorObject) {
            throw new ConnectorException("FATAL :: Internal Connector Error, connection manager received null HTTP executor object");
        }

        HttpResponse<K> response = null;

        try {
            // The retry policy is set on the caller's own request object, so every request sent
            // through here retries the retryable codes up to 3 times.
            httprReq.setRetryCodes(DFOConstants.RETRYABLE_CODES);
            httprReq.setMaxRetryCount(3);
            response = executorObject.executeRequestWithRetry(httprReq, targetClass);

        } catch (Exception e) {
            throw new ConnectorException("Error Occurred while executing the HTTP request: " + e.getMessage(), e);
        }

        return response;
    }
}
