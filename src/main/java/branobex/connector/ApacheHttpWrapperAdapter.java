/*
 * Wraps an HTTP client behind a stateful, chainable request builder: callers set the endpoint,
 * headers and body, then call an execute method, which returns the status code and keeps the
 * message, headers and code for the getters. execute builds a request wrapper and makes sure a
 * client exists for the endpoint's host and port. It rebuilds the client after close or when the
 * host or port changes, then runs the request and clears the body and headers so each call must
 * set them again. The timeouts are read only when a client is built, so later changes take effect
 * only after a rebuild.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.http.client.AbstractHttpClient;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.client.impl.ApacheHttpClientWrapper;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApacheHttpWrapperAdapter {

    /**
     * The three timeout fields are copied into requestProperties only when
     * configureClientIfRequired builds a new client.
     */
    private int socketTimeoutInMilliSeconds;
    private int idleConnectionTimeoutInMilliSeconds;
    private int connectionTimeoutInMilliSeconds;
    private String requestBody;
    private String responseMessage;
    private String endpointURL;
    private Map<String, String> requestHeaders;
    private Map<String, Object> requestProperties;
    private Map<String, String> responseHeaders;
    private int responseCode;
    /**
     * Passed unchanged to every request wrapper; the constructors set these four patterns and no
     * setter changes them.
     */
    private String[] successCodes;
    private AbstractHttpClient client;
    /**
     * Host and port of the endpoint the current client was built for; when the host is unset, the
     * host and port comparison does not force a rebuild.
     */
    private String currentHost;
    private int currentPort;
    /**
     * Set by close so the next execute builds a fresh client even if the endpoint is unchanged.
     */
    boolean isClientClosed;

    private static ConnectorLogger logger = ConnectorLogger.getLogger(ApacheHttpWrapperAdapter.class);

    public ApacheHttpWrapperAdapter() {
        this.socketTimeoutInMilliSeconds = 180000;
        this.idleConnectionTimeoutInMilliSeconds = 60000;
        this.connectionTimeoutInMilliSeconds = 180000;
        this.requestBody = null;
        this.responseMessage = null;
        this.endpointURL = null;
        this.requestHeaders = new HashMap<String, String>();
        this.requestProperties = new HashMap<String, Object>();
        this.responseHeaders = new HashMap<String, String>();
        this.successCodes = new String[]{"2*", "3*", "4*", "5*"};
        this.currentPort = 0;
        this.isClientClosed = false;
    }

    /**
     * Because currentHost starts unset, the supplied client is reused for any endpoint until close
     * is called or a host is set.
     */
    public ApacheHttpWrapperAdapter(AbstractHttpClient client) {
        this.socketTimeoutInMilliSeconds = 180000;
        this.idleConnectionTimeoutInMilliSeconds = 60000;
        this.connectionTimeoutInMilliSeconds = 180000;
        this.requestBody = null;
        this.responseMessage = null;
        this.endpointURL = null;
        this.requestHeaders = new HashMap<String, String>();
        this.requestProperties = new HashMap<String, Object>();
        this.responseHeaders = new HashMap<String, String>();
        this.successCodes = new String[]{"2*", "3*", "4*", "5*"};
        this.currentPort = 0;
        this.isClientClosed = false;
        this.client = client;
    }

    private void configureClientIfRequired() throws MalformedURLException, HttpException {
        // An invalid endpoint fails here, before the existing client is touched.
        final URL url = new URL(this.endpointURL);
        if (isClientClosed || client == null || (Util.isNotNullOrEmpty(this.currentHost) && (!this.currentHost.equals(url.getHost()) || this.currentPort != url.getPort()))) {

            // close any previous client if exists
            if (client != null) {
                try {
                    // A failed close is only logged, so a new client is still built.
                    client.close();
                } catch (final IOException e) {
                    logger.warn(() -> "Error occurred while closing existing Apache Client " + e.getMessage(), e);
                }
            }

            // These keys overwrite any same-named entries the caller put in requestProperties; the
            // caller's other entries go to configure unchanged.
            requestProperties.put("http.socket.timeout", this.socketTimeoutInMilliSeconds);
            requestProperties.put("http.connection.timeout", this.connectionTimeoutInMilliSeconds);
            requestProperties.put("http.idle.connection.timeout", this.idleConnectionTimeoutInMilliSeconds);
            try {
                this.client = ApacheHttpClientWrapper.configure(url.getHost(), url.getPort(), false, null, null, requestProperties);
            } catch (HttpException e) {
                logger.error(() -> "Apache Http Client Creation failed");
                // The error is logged and rethrown, and currentHost and currentPort keep their
                // earlier values.
                throw e;
            }
            this.currentHost = url.getHost();
            this.currentPort = url.getPort();
            this.isClientClosed = false;
        }
    }

    /**
     * Type.valueOf matches the enum name exactly, so an unknown or wrongly cased type throws
     * IllegalArgumentException. GET requests are sent without the body even if one was set.
     */
    private HttpRequestWrapper createHttpRequestWrapper(final String requestType) {

        final HttpRequestWrapper httpRequest = new HttpRequestWrapper(HttpRequestWrapper.Type.valueOf(requestType),
                this.endpointURL,
                this.requestHeaders,
                HttpRequestWrapper.Type.GET.toString().equals(requestType) ? null : this.requestBody,
                this.successCodes);

        return httpRequest;
    }

    public int getSocketTimeoutInMilliSeconds() {
        return socketTimeoutInMilliSeconds;
    }

    public ApacheHttpWrapperAdapter setSocketTimeoutInMilliSeconds(int socketTimeoutInMilliSeconds) {
        this.socketTimeoutInMilliSeconds = socketTimeoutInMilliSeconds;
        return this;
    }

    public int getIdleConnectionTimeoutInMilliSeconds() {
        return idleConnectionTimeoutInMilliSeconds;
    }

    public ApacheHttpWrapperAdapter setIdleConnectionTimeoutInMilliSeconds(int idleConnectionTimeoutInMilliSeconds) {
        this.idleConnectionTimeoutInMilliSeconds = idleConnectionTimeoutInMilliSeconds;
        return this;
    }

    /**
     * Writes into the same header map as setRequestHeader, so the value goes out as a header.
     */
    public ApacheHttpWrapperAdapter addRequestParameter(String paramName, String paramValue) {
        requestHeaders.put(paramName, paramValue);
        return this;
    }

    public ApacheHttpWrapperAdapter setRequestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * The given map is stored as is; execute clears it after each request.
     */
    public ApacheHttpWrapperAdapter setRequestHeaders(final Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
        return this;
    }

    public ApacheHttpWrapperAdapter setRequestHeader(final String paramName, final String paramValue) {
        requestHeaders.put(paramName, paramValue);
        return this;
    }

    public Map<String, Object> getRequestProperties() {
        return requestProperties;
    }

    /**
     * The replacement map gets the three timeout keys written into it at the next client rebuild.
     */
    public void setRequestProperties(Map<String, Object> requestProperties) {
        this.requestProperties = requestProperties;
    }

    public int getConnectionTimeoutInMilliSeconds() {
        return connectionTimeoutInMilliSeconds;
    }

    public ApacheHttpWrapperAdapter setConnectionTimeoutInMilliSeconds(int connectionTimeoutInMilliSeconds) {
        this.connectionTimeoutInMilliSeconds = connectionTimeoutInMilliSeconds;
        return this;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, String> getResponseHeaders() {
        // Falls back to an empty map when no headers were stored.
        return Util.isEmpty(responseHeaders) ? Collections.emptyMap() : responseHeaders;
    }

    public ApacheHttpWrapperAdapter setEndpointURL(String endpointURL) {
        this.endpointURL = endpointURL;
        return this;
    }

    /**
     * Returns null when the key is absent, including before any request has run.
     */
    public String getHeaderField(final String key) {
        final String result = getResponseHeaders().get(key);
        return result;
    }

    public String getCurrentHost() {
        return currentHost;
    }

    /**
     * Changing the recorded host or port changes whether the next execute rebuilds the client.
     */
    public void setCurrentHost(String currentHost) {
        this.currentHost = currentHost;
    }

    public int getCurrentPort() {
        return currentPort;
    }

    public void setCurrentPort(int currentPort) {
        this.currentPort = currentPort;
    }

    public int executeGet() throws MalformedURLException, HttpException {
        return execute(HttpRequestWrapper.Type.GET.toString());
    }

    public int executePost() throws MalformedURLException, HttpException {
        return execute(HttpRequestWrapper.Type.POST.toString());
    }

    public int executePatch() throws MalformedURLException, HttpException {
        return execute(HttpRequestWrapper.Type.PATCH.toString());
    }

    public int executePut() throws MalformedURLException, HttpException {
        return execute(HttpRequestWrapper.Type.PUT.toString());
    }

    public int executeDelete() throws MalformedURLException, HttpException {
        return execute(HttpRequestWrapper.Type.DELETE.toString());
    }

    /**
     * Resets the response state and builds the request. It then ensures a matching client and runs
     * the request, copying status, body text and headers from the response. If the client returns
     * null, the code stays 0 and the message stays null.
     */
    public int execute(String requestType) throws MalformedURLException, HttpException {
        this.responseMessage = null;
        this.responseCode = 0;
        // Clears the previous call's results so an exception path cannot leave stale values.
        this.responseHeaders.clear();

        // Built before the client is configured, so a bad request type fails without opening or
        // closing connections.
        final HttpRequestWrapper httpRequest = createHttpRequestWrapper(requestType);
        try {
            configureClientIfRequired();
            final HttpResponseWrapper responseWrapper = this.client.execute(httpRequest);
            if (responseWrapper != null) {
                this.responseMessage = responseWrapper.getResponse();
                this.responseHeaders = Util.isEmpty(responseWrapper.getHeaders()) ? Collections.emptyMap() : responseWrapper.getHeaders();
                this.responseCode = responseWrapper.getStatus();
            }
        } catch (HttpException e) {
            // A nonzero error code is treated as a response. For example, code 404 returns 404
            // with the exception message as responseMessage, while code 0 is rethrown.
            this.responseCode = e.getErrorCode();
            if (this.responseCode == 0) {
                throw e;
            } else {
                this.responseMessage = e.getMessage();
            }
        } finally {
            // Runs on success and failure alike, so the body and headers never carry over to the
            // next request.
            requestBody = null;
            requestHeaders.clear();
        }

        return this.responseCode;
    }

    /**
     * Keeps the client reference and only sets the flag, which forces a rebuild on the next
     * execute. If close throws, the warning is logged and the flag stays false.
     */
    public void close() {
        try {
            if (client != null) {
                client.close();
            }
            this.isClientClosed = true;
        } catch (IOException e) {
            logger.warn(() -> "Error occurred while closing existing Apache Client " + e.getMessage(), e);
        }
    }
}
