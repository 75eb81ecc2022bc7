// Stand-in for the identity-management host's API: the base of the exceptions a connector throws to the host.
package branobex.connector;

import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * A connector failure. Besides its message it may carry a detailed error and a possible
 * suggestion (message keys or texts with parameters) that the host shows to the administrator.
 */
public class ConnectorException extends GeneralException {

    private Message detailedError;
    private Message possibleSuggestion;

    public ConnectorException() { super(); }
    public ConnectorException(String msg) { super(msg); }
    public ConnectorException(Throwable t) { super(t); }
    public ConnectorException(String msg, Throwable t) { super(msg, t); }

    /** A failure with a suggestion text for the administrator (none when null). */
    public ConnectorException(String msg, String possibleSuggestion, Throwable t) {
        super(msg, t);
        if (possibleSuggestion != null) {
            setPossibleSuggestion(possibleSuggestion);
        }
    }

    public Message getDetailedError() {
        return detailedError;
    }

    public void setDetailedError(String key, Object... args) {
        this.detailedError = new Message(Message.Type.Error, key, args);
    }

    public Message getPossibleSuggestion() {
        return possibleSuggestion;
    }

    public void setPossibleSuggestion(String key, Object... args) {
        this.possibleSuggestion = new Message(Message.Type.Info, key, args);
    }
}
