// Stand-in for the identity-management host's API: thrown when the connector cannot reach the target system.
package branobex.connector;

public class ConnectionFailedException extends ConnectorException {
    public ConnectionFailedException(String msg) { super(msg); }
    public ConnectionFailedException(String msg, Throwable t) { super(msg, t); }
}
