// Stand-in for the identity-management host's API: thrown when the connecting account lacks the rights for an operation.
package branobex.connector;

public class InsufficientPermissionException extends ConnectorException {
    public InsufficientPermissionException() { super(); }
    public InsufficientPermissionException(String msg) { super(msg); }
}
