// Stand-in for the identity-management host's API: thrown when credentials are rejected.
package branobex.connector;

public class AuthenticationFailedException extends ConnectorException {
    public AuthenticationFailedException(String msg) { super(msg); }
    public AuthenticationFailedException(Throwable t) { super(t); }
    public AuthenticationFailedException(String msg, Throwable t) { super(msg, t); }

    /** A failure described by a message (key or text with parameters). */
    public AuthenticationFailedException(branobex.tools.Message msg) { super(msg == null ? null : msg.getMessage()); }
}
