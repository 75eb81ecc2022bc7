// Stand-in for the identity-management host's API: thrown when the object asked for does not exist on the target.
package branobex.connector;

public class ObjectNotFoundException extends ConnectorException {
    public ObjectNotFoundException() { super(); }
    public ObjectNotFoundException(String msg) { super(msg); }
    public ObjectNotFoundException(Throwable t) { super(t); }
    public ObjectNotFoundException(String msg, Throwable t) { super(msg, t); }
}
