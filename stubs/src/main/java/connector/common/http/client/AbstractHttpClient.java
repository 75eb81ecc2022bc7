// Stand-in for the connectors' shared library: base type of the HTTP clients (execute a request, close).
package connector.common.http.client;

import java.io.Closeable;
import java.io.IOException;

import connector.common.http.exception.HttpException;

public abstract class AbstractHttpClient implements Closeable {

    /**
     * Sends the request and returns the response when its status is one the request accepts;
     * otherwise, or when the call fails, throws HttpException.
     */
    public abstract HttpResponseWrapper execute(HttpRequestWrapper request) throws HttpException;

    @Override
    public abstract void close() throws IOException;
}
