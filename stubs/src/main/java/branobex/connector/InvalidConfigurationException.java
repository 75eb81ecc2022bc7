// Stand-in for the identity-management host's API: thrown when the application's configuration is wrong or incomplete.
package branobex.connector;

public class InvalidConfigurationException extends ConnectorException {
    public InvalidConfigurationException() { super(); }
    public InvalidConfigurationException(String msg) { super(msg); }
    public InvalidConfigurationException(Throwable t) { super(t); }
    public InvalidConfigurationException(String msg, Throwable t) { super(msg, t); }

    /** A failure with a suggestion text for the administrator (none when null). */
    public InvalidConfigurationException(String msg, String possibleSuggestion, Throwable t) { super(msg, possibleSuggestion, t); }
}
