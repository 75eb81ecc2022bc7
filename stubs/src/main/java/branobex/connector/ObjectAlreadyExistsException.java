// Stand-in for the identity-management host's API: thrown when an object to create exists already.
package branobex.connector;

public class ObjectAlreadyExistsException extends ConnectorException {
    public ObjectAlreadyExistsException(String msg) { super(msg); }
    public ObjectAlreadyExistsException(String msg, Throwable t) { super(msg, t); }
}
