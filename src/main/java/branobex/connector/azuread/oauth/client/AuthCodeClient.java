/*
 * Holds the settings for getting an access token with a refresh token. The fields come either from
 * the five-argument constructor or from buildCredentials, which copies them from the inherited
 * configDetails. buildTokenRequestParams then packs them into a parameter map, and validate checks
 * that the required ones are present.
 */
package branobex.connector.azuread.oauth.client;

import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Map;

import branobex.connector.azuread.AzureUtils;

/**
 * This class is used to obtain the access token with the REFRESH_TOKEN (Auth Code) grant type.
 */
public class AuthCodeClient extends BaseAccessTokenClient {

    private String clientID;

    private String clientSecret;

    private String tokenURL;

    private String scope;

    private String refreshToken;

    private String domain;

    private String grantType = "REFRESH_TOKEN";

    private static ConnectorLogger _logger = ConnectorLogger.getLogger(AuthCodeClient.class);

    /**
     * Param less constructor of Auth Code Client
     */
    public AuthCodeClient() {

    }

    /**
     * Constructor with explicitly given credentials.
     *
     * @param clientID the client id
     * @param clientSecret the client secret
     * @param tokenURL the token endpoint URL
     * @param scope the requested scope
     * @param refreshToken the refresh token
     */
    public AuthCodeClient(String clientID, String clientSecret, String tokenURL, String scope, String refreshToken) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.tokenURL = tokenURL;
        this.scope = scope;
        this.refreshToken = refreshToken;
    }

    /**
     * Overwrites any values given to the constructor, and needs configDetails to be set first,
     * otherwise reading it throws a NullPointerException.
     */
    @Override
    public void buildCredentials() {

        this.clientID = configDetails.getClientID();
        this.clientSecret = configDetails.getClientSecret();
        this.tokenURL = configDetails.getTokenURL();
        this.refreshToken = configDetails.getRefreshToken();
        this.scope = configDetails.getScope();
    }

    @Override
    public Map<String, Object> buildTokenRequestParams() {
        Map<String, Object> oauthParams = new HashMap<>();
        // Sends the stored value "REFRESH_TOKEN" as the grant type.
        oauthParams.put("grant_type", grantType);
        oauthParams.put("token_url", tokenURL);
        oauthParams.put("client_id", clientID);
        oauthParams.put("client_secret", clientSecret);
        oauthParams.put("refresh_token", refreshToken);

        Map<String, Object> additionalParams = new HashMap<>();
        additionalParams.put("scope", scope);

        // The claims entry from getClaimsParameter is added only when the configuration's CAE flag
        // is true; otherwise the nested map holds just the scope.
        if (configDetails.getCaeFlag()) {
            additionalParams.put("claims", getClaimsParameter());
        }
        // Keeps scope and claims in a nested map, apart from the core credential entries.
        oauthParams.put("oauth_request_parameters", additionalParams);
        return oauthParams;
    }

    @Override
    public boolean validate() throws branobex.connector.ConnectorException {

        // Only the client ID, secret and refresh token are required, so an empty scope or token
        // URL passes this check.
        if (!AzureUtils.isNullOrEmpty(clientID) && !AzureUtils.isNullOrEmpty(clientSecret)
                && !AzureUtils.isNullOrEmpty(refreshToken)) {
            return true;
        } else {
            _logger.error(() -> {
                return "Configuration Validation for Auth Code (Refresh Token) Grant Type Failed : Required parameter is missing";
            });
            throw new branobex.connector.ConnectorException("azuread_validation_err_missing_config_attr");
        }
    }
}
