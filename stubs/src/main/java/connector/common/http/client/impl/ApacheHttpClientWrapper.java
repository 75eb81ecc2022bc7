// Stand-in for the connectors' shared library: the HTTP client built on Apache HttpClient 4.5.
package connector.common.http.client.impl;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import connector.common.http.client.AbstractHttpClient;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;

/**
 * Sends requests over http or https (the request URL decides) through one pooled Apache client.
 */
public class ApacheHttpClientWrapper extends AbstractHttpClient {

    private final CloseableHttpClient client;
    private final PoolingHttpClientConnectionManager connections;
    private final long idleTimeoutMillis;

    private ApacheHttpClientWrapper(CloseableHttpClient client, PoolingHttpClientConnectionManager connections,
            long idleTimeoutMillis) {
        this.client = client;
        this.connections = connections;
        this.idleTimeoutMillis = idleTimeoutMillis;
    }

    /**
     * Builds a client for the target host and port (the callers keep one client per target; each
     * request carries its full URL).
     *
     * @param useProxy  callers always pass false (no proxy); a proxy is not supported here
     * @param options   "http.socket.timeout", "http.connection.timeout" and
     *                  "http.idle.connection.timeout", in milliseconds, as numbers or text; an
     *                  absent one leaves the client's default
     */
    public static ApacheHttpClientWrapper configure(String host, int port, boolean useProxy, String proxyHost,
            Integer proxyPort, Map<String, ?> options) throws HttpException {
        if (useProxy) {
            throw new HttpException(0, "Proxy connections are not supported (proxy " + proxyHost + ":" + proxyPort
                    + " for " + host + ":" + port + ")", null, null);
        }
        RequestConfig.Builder config = RequestConfig.custom();
        Integer socketTimeout = intOption(options, "http.socket.timeout");
        if (socketTimeout != null) {
            config.setSocketTimeout(socketTimeout);
        }
        Integer connectTimeout = intOption(options, "http.connection.timeout");
        if (connectTimeout != null) {
            config.setConnectTimeout(connectTimeout);
            config.setConnectionRequestTimeout(connectTimeout);
        }
        Integer idleTimeout = intOption(options, "http.idle.connection.timeout");

        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager();
        // the callers run requests from several threads on one client
        connections.setDefaultMaxPerRoute(20);
        connections.setMaxTotal(50);
        CloseableHttpClient client = HttpClients.custom()
                .setConnectionManager(connections)
                .setDefaultRequestConfig(config.build())
                .build();
        return new ApacheHttpClientWrapper(client, connections, idleTimeout == null ? -1 : idleTimeout);
    }

    private static Integer intOption(Map<String, ?> options, String name) throws HttpException {
        Object value = options == null ? null : options.get(name);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new HttpException(0, "Invalid value for " + name + ": " + value, null, e);
        }
    }

    @Override
    public HttpResponseWrapper execute(HttpRequestWrapper request) throws HttpException {
        HttpRequestBase httpRequest = toApacheRequest(request);
        if (idleTimeoutMillis >= 0) {
            connections.closeExpiredConnections();
            connections.closeIdleConnections(idleTimeoutMillis, TimeUnit.MILLISECONDS);
        }
        int status = 0;
        Map<String, String> headers = null;
        try (CloseableHttpResponse response = client.execute(httpRequest)) {
            status = response.getStatusLine().getStatusCode();
            headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Header header : response.getAllHeaders()) {
                // a repeated header is kept as one comma-separated value
                headers.merge(header.getName(), header.getValue(), (a, b) -> a + ", " + b);
            }
            HttpEntity entity = response.getEntity();
            String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (!request.isSuccess(status)) {
                throw new HttpException(status, body, headers, null);
            }
            return new HttpResponseWrapper(status, body, headers);
        } catch (IOException e) {
            // status is still 0 when nothing was received; otherwise the body could not be read
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            throw new HttpException(status, message, headers, e);
        }
    }

    private static HttpRequestBase toApacheRequest(HttpRequestWrapper request) throws HttpException {
        URI uri;
        try {
            uri = URI.create(escapeUnsafeCharacters(request.getUrl()));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new HttpException(0, "Invalid URL: " + request.getUrl(), null, e);
        }
        String body = request.getBody();
        HttpRequestBase httpRequest;
        switch (request.getType()) {
            case GET:
                httpRequest = new HttpGet(uri);
                break;
            case POST:
                httpRequest = new HttpPost(uri);
                break;
            case PUT:
                httpRequest = new HttpPut(uri);
                break;
            case PATCH:
                httpRequest = new HttpPatch(uri);
                break;
            default:
                httpRequest = (body == null || body.isEmpty()) ? new HttpDelete(uri) : new DeleteWithBody(uri);
                break;
        }
        if (request.getHeaders() != null) {
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                // the client computes the length of the body itself
                if (header.getKey() != null && header.getValue() != null
                        && !"Content-Length".equalsIgnoreCase(header.getKey())) {
                    httpRequest.setHeader(header.getKey(), header.getValue());
                }
            }
        }
        if (body != null && httpRequest instanceof HttpEntityEnclosingRequestBase) {
            // the Content-Type comes from the request headers
            ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        return httpRequest;
    }

    /** Percent-encodes the characters a URI may not hold literally (spaces, quotes, braces...). */
    private static String escapeUnsafeCharacters(String url) {
        StringBuilder escaped = new StringBuilder();
        url.codePoints().forEach(c -> {
            if (c <= ' ' || "\"<>{}|\\^`".indexOf(c) >= 0 || c >= 0x7f) {
                for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
                    escaped.append(String.format("%%%02X", b & 0xff));
                }
            } else {
                escaped.appendCodePoint(c);
            }
        });
        return escaped.toString();
    }

    private static final class DeleteWithBody extends HttpEntityEnclosingRequestBase {
        DeleteWithBody(URI uri) {
            setURI(uri);
        }

        @Override
        public String getMethod() {
            return HttpDelete.METHOD_NAME;
        }
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
