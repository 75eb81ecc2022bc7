package branobex.connector.azuread.oauth.client;

/** Constants of the OAuth2 token clients. */
public class OAuthClientConstants {

	/** The grants a token client is made for (see AccessTokenClientFactory); the names are the configured values. */
	public enum GrantType {
		CLIENT_CREDENTIALS, SAML_BEARER_ASSERTION, CERTIFICATE_CREDENTIALS, REFRESH_TOKEN
	}
}
