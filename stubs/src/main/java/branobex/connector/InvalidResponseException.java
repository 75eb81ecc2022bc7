// Stand-in for the identity-management host's API: thrown when the target system answers with something the connector cannot use.
package branobex.connector;

public class InvalidResponseException extends ConnectorException {
    public InvalidResponseException(String msg) { super(msg); }
}
