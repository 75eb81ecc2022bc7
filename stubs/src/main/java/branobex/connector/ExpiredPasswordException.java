// Stand-in for the identity-management host's API: thrown when authentication fails because the password has expired.
package branobex.connector;

import branobex.object.ResourceObject;

public class ExpiredPasswordException extends AuthenticationFailedException {

    /** The account whose password expired, when the connector could read it. */
    private ResourceObject resourceObject;

    public ExpiredPasswordException(String msg) { super(msg); }
    public ExpiredPasswordException(String msg, Throwable t) { super(msg, t); }

    public ResourceObject getResourceObject() { return resourceObject; }

    public void setResourceObject(ResourceObject resourceObject) { this.resourceObject = resourceObject; }
}
