// Stand-in for the identity-management host's API: thrown when the target system does not answer in time.
package branobex.connector;

public class TimeoutException extends ConnectorException {
    public TimeoutException() { super(); }
    public TimeoutException(Throwable t) { super(t); }
}
