// Stand-in for the identity-management host's API: thrown when a request given to the connector is not valid.
package branobex.connector;

public class InvalidRequestException extends ConnectorException {
    public InvalidRequestException() { super(); }
    public InvalidRequestException(String msg) { super(msg); }

    /** A failure with a suggestion text for the administrator (none when null). */
    public InvalidRequestException(String msg, String possibleSuggestion, Throwable t) { super(msg, possibleSuggestion, t); }
}
