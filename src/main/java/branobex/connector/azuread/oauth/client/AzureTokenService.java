/*
 * Supplies an AccessToken from whichever source the chosen constructor set. getAccessToken tries
 * the connector first, then the OAuth configuration, then the token manager. When none of these is
 * set, as after the credentials-only constructor, it returns null. The resource API is read only
 * by the connector and manager paths, and changeResourceAPI lets a later call target a different
 * one.
 */
package branobex.connector.azuread.oauth.client;

import java.util.HashMap;
import java.util.Map;

import branobex.connector.AzureADConnector;
import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.model.v1.AzureADCredentials;
import branobex.connector.microsoft.rest.objects.v1.AccessToken;
import branobex.connector.microsoft.rest.service.TokenProvider;

public class AzureTokenService implements TokenProvider {
	private AzureADConnector azureADConectorInstance;
	private AzureADCredentials azureADCredentials;
	private AzureConstants.RessourceAPI resourceAPI;
	private OAuthConfigurationDetails configurationDetails;
	private OAuthClientConstants.GrantType granType;
	AccessTokenManager azureTokenManager;
	
	public AzureTokenService(AzureADConnector azureADConectorInstance,AzureConstants.RessourceAPI resourceAPI){
		this.azureADConectorInstance = azureADConectorInstance;
		this.resourceAPI = resourceAPI;
	}

	public AzureTokenService(AccessTokenManager tokenManager,AzureConstants.RessourceAPI resourceAPI){
		this.azureTokenManager = tokenManager;
		this.resourceAPI = resourceAPI;
	}
	
	public AzureTokenService(AzureADCredentials azureADCredentials){
		this.azureADCredentials = azureADCredentials;
	}
	
	public AzureTokenService(OAuthConfigurationDetails configurationDetails, OAuthClientConstants.GrantType grantType) {
		this.configurationDetails = configurationDetails;
		this.granType = grantType;
	}

	/**
	 * Only the connector and token-manager paths read this, so it has no effect on
	 * OAuth-configuration tokens.
	 */
	public void changeResourceAPI(AzureConstants.RessourceAPI resourceAPI) {
		this.resourceAPI = resourceAPI;
	}
	
	@Override
	public AccessToken getAccessToken() throws Exception {
		AccessToken accessToken = null;
		// The order of checks sets precedence if more than one source is set; resourceAPI must be
		// non-null here or toString throws.
		if(azureADConectorInstance != null){
			accessToken = azureADConectorInstance.generateAccessToken(resourceAPI.toString(), false);
		} else if (configurationDetails != null) {
			accessToken = genrateAccessTokenUsingOAuthConfiguration();
		} else if(azureTokenManager != null) {
			// Pushed into the manager on every call so that a changeResourceAPI applies to the
			// next token fetched.
			azureTokenManager.setResourceAPI(resourceAPI.toString());
			accessToken = azureTokenManager.getAccessToken();
		}
		return accessToken;
	}

	/**
	 * Builds a client for the grant type, checks its required parameters, runs the token request,
	 * and copies the response entries into an AccessToken.
	 */
	private AccessToken genrateAccessTokenUsingOAuthConfiguration() throws Exception {
		Map<String, Object> tokenMap = new HashMap<String, Object>();
		BaseAccessTokenClient accessTokenClient = 
				AccessTokenClientFactory.getAccessTokenClient(granType.toString(), this.configurationDetails);
		accessTokenClient.validate();
		tokenMap = accessTokenClient.executeTokenRequest();
		AccessToken accessToken = new AccessToken();
		// The audience comes from the configured scope, while the scope field below is filled from
		// the "assertion" entry.
		accessToken.setAudience(this.configurationDetails.getScope());
		accessToken.setToken((String) tokenMap.get("access_token"));
		// The "expires_at" value must be a Long or absent, or this cast throws ClassCastException.
		accessToken.setExpiresIn((Long) tokenMap.get("expires_at"));
		accessToken.setRefreshToken((String) tokenMap.get("refresh_token"));
		accessToken.setScope((String) tokenMap.get("assertion"));
		accessToken.setType((String) tokenMap.get("token_type"));
		return accessToken;
	}
}
