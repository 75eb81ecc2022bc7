// Stand-in for the connectors' shared library: the client credentials handed to an OAuth2 token client.
package connector.common.oauth2.common.credentials;

/** The client's own identity at the token endpoint; each grant adds what it needs. */
public abstract class Credentials {

    private final String clientId;
    private final String clientSecret;

    protected Credentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
