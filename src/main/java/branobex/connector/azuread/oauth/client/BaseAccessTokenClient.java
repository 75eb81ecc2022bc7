package branobex.connector.azuread.oauth.client;

import connector.common.logging.LogContext;
import connector.common.oauth2.TokenGeneratorFactory;

import java.util.Map;

import branobex.connector.ConnectorException;

/**
 * Each subclass supplies one OAuth flow: its request parameters, validation and credentials. The
 * token call itself is shared here.
 */
public abstract class BaseAccessTokenClient {

	protected OAuthConfigurationDetails configDetails;
	/**
	 * Claims parameter value, with a default claims request
	 */
	private String claimsParameter = "{\"access_token\":{\"xms_cc\":{\"values\":[\"cp1\"]}}}";;

	/**
	 * This only stores the details; subclasses read them when building parameters.
	 */
	public void setConfigDetails(OAuthConfigurationDetails configDetails) {
		this.configDetails = configDetails;
	}

	/**
	 * This will build paramter which needed to pass for token generation
	 * 
	 * @return Map<String, Object>
	 */
	public abstract Map<String, Object> buildTokenRequestParams();

	/**
	 * Validate the OAuth Mandatory params as per requested OAuth flow
	 * 
	 * @return true/false
	 * @throws ConnectorException
	 */
	public abstract boolean validate() throws ConnectorException;

	/**
	 * Build credentials as per request OAuth flow.
	 */
	public abstract void buildCredentials();

	/**
	 * Generates the access token based on the request OAuth flow.
	 * 
	 * @return Map<String, Object>
	 * @throws Exception
	 */
	public Map<String, Object> executeTokenRequest() throws Exception {

		Map<String, Object> tokenMap = null;
		tokenMap = TokenGeneratorFactory.getTokenInfo(buildTokenRequestParams());
		// Both tokens are registered as sensitive before the map is returned, so later log output
		// masks them. The refresh token is registered only when the response carries one.
		LogContext.addSensitiveValue(tokenMap.get("access_token"));
		if (tokenMap.get("refresh_token") != null) {
			LogContext.addSensitiveValue(tokenMap.get("refresh_token"));
		}
		return tokenMap;
	}

	/**
	 * @param claimsParameter the claimsParameter to set
	 */
	public void setClaimsParameter(String claimsParameter) {
		this.claimsParameter = claimsParameter;
	}

	/**
	 * @return the claimsParameter
	 */
	public String getClaimsParameter() {
		return claimsParameter;
	}

}
