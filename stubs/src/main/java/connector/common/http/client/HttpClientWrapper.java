// Stand-in for the connectors' shared library: the HTTP client the REST services configure per host and port.
package connector.common.http.client;

import java.io.IOException;
import java.util.Map;

import connector.common.http.client.impl.ApacheHttpClientWrapper;
import connector.common.http.exception.HttpException;

/**
 * The client the REST services hold; the calls are carried out by the Apache HttpClient based
 * client.
 */
public class HttpClientWrapper extends AbstractHttpClient {

    private final AbstractHttpClient client;

    private HttpClientWrapper(AbstractHttpClient client) {
        this.client = client;
    }

    /** Same arguments as {@link ApacheHttpClientWrapper#configure}. */
    public static HttpClientWrapper configure(String host, int port, boolean useProxy, String proxyHost,
            Integer proxyPort, Map<String, ?> options) throws HttpException {
        return new HttpClientWrapper(ApacheHttpClientWrapper.configure(host, port, useProxy, proxyHost, proxyPort, options));
    }

    @Override
    public HttpResponseWrapper execute(HttpRequestWrapper request) throws HttpException {
        return client.execute(request);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
