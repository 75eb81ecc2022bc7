// Stand-in for the identity-management host's API: the open-connector exception for an object that does not exist.
package openconnector;

public class ObjectNotFoundException extends RuntimeException {
    public ObjectNotFoundException() { super(); }
    public ObjectNotFoundException(String msg) { super(msg); }
}
