package branobex.connector.azuread;

import connector.common.JsonUtil;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.AzureADConnector;
import branobex.connector.azuread.oauth.client.AccessTokenClientFactory;
import branobex.connector.azuread.oauth.client.BaseAccessTokenClient;
import branobex.connector.azuread.oauth.client.CertificateCredentialsClient;
import branobex.connector.azuread.oauth.client.OAuthConfigurationDetails;
import branobex.connector.microsoft.rest.objects.v1.AccessToken;
import branobex.tools.Util;

/**
 * This class generates the OAuth 2 access token used for authentication
 * against the configured resource API.
 */
@Untraced
public class AccessTokenManager {

	private Map<String, Object> tokenInfo;

	private Map<String, Object> tokenDetails;

	private String resourceAPI = "azureADGraph";

	private AzureADConnector connectorObject;

	private ConfigurationDetails configDetails;

	private boolean isTestConnection = false;

	private boolean regenerateToken = false;

	/**
	 * Hash of the configuration captured at construction; isTokenValid treats a cached token as
	 * stale once configDetails reports a different hash.
	 */
	private int configHash;

	private boolean saveConnectorState = true;


	private boolean updateRefreshTokenInApp = false;

	private int tokenRequestRetryCount;

	private boolean isUpdateRefreshTokenInApp() {
		return updateRefreshTokenInApp;
	}

	public void setUpdateRefreshTokenInApp(boolean updateRefreshTokenInApp) {
		this.updateRefreshTokenInApp = updateRefreshTokenInApp;
	}

	public void regenerateToken(boolean regenerateToken) {
		this.regenerateToken = regenerateToken;
	}

	public boolean isTestConnection() {
		return isTestConnection;
	}

	public void setTestConnection(boolean isTestConnection) {
		this.isTestConnection = isTestConnection;
	}

	public void setResourceAPI(String resourceAPI) {
		this.resourceAPI = resourceAPI;
	}

	public boolean isSaveConnectorState() {
		return saveConnectorState;
	}

	public void setSaveConnectorState(boolean saveConnectorState) {
		this.saveConnectorState = saveConnectorState;
	}

	private static ConnectorLogger logger = ConnectorLogger.getLogger(AccessTokenManager.class);

	private AccessTokenManager (ConfigurationDetails configDetails) {
		this.configDetails = configDetails;
		tokenInfo = configDetails.getTokenInfo();
		configHash = configDetails.hashCode();

	}

	private AccessTokenManager (AzureADConnector connectorObj, ConfigurationDetails configDetails) {
		this.connectorObject = connectorObj;
		this.configDetails = configDetails;
		this.tokenInfo = configDetails.getTokenInfo();
		this.configHash = configDetails.hashCode();
	}

	/**
	 * Without a connector object the manager still issues tokens but never writes them to
	 * connector state.
	 */
	public static AccessTokenManager getTokenManager (AzureADConnector connectorObj, ConfigurationDetails configDetails) {
		return connectorObj != null ? new AccessTokenManager(connectorObj, configDetails) : new AccessTokenManager(configDetails);
	}

	/**
	 * - Gets the token from the connector level map (tokenInfo).
	 * - If the token is :
	 *        1. null,
	 *        2. expired,
	 *        3. forced to be regenerated, or
	 *        4. requested for a test connection
	 *
	 * a new access token is generated and, if enabled, saved in the connector state.
	 *
	 * The tokenInfo map is keyed by the resource API name; each entry holds the
	 * token details including the "expires_at" value used to check validity.
	 *
	 * @return the access token
	 * @throws Exception if the token could not be generated
	 */
	@SensitiveTraceReturn
	public AccessToken getAccessToken() throws Exception {
		// tokenInfo holds one token-details map per resource API name, so each API keeps its own
		// token.
		tokenDetails = null != tokenInfo ? (Map<String, Object>)tokenInfo.get(resourceAPI) : null;
		String accessToken = null != tokenDetails ? (String)tokenDetails.get("access_token") : null;

		// Generate a new token if 1. Token not available, 2. Token is expired, 3. force regenerate token, 4. test connection
		// The isTokenValid() method matches the config object's Hash value with connector level Hash value
		// and then fetches the "expires_at" value from the tokenDetails map
		if(regenerateToken||null == accessToken||!isTokenValid()|| isTestConnection) {
			// This replaces tokenDetails, so the fields read below come from the new token.
			tokenDetails = generateToken();
			accessToken = (String)tokenDetails.get("access_token");
			// A manager built without a connector object cannot persist state, so nothing is saved
			// in that case.
			if(connectorObject != null && saveConnectorState) {
				setAndSaveConnectorState();
			}
		}
		// track OAuth Token value
		LogContext.addSensitiveValue(accessToken);

		// Build the Access Token object from the token details.
		AccessToken token = new AccessToken();
		token.setAudience(resourceAPI);
		token.setToken(accessToken);
		// The expires_in and expires_at entries must be stored as Long for these casts to succeed.
		token.setExpiresIn((Long)tokenDetails.get("expires_in"));
		token.setExpiresAt((Long)tokenDetails.get("expires_at"));
		token.setRefreshToken((String)tokenDetails.get("refresh_token"));
		token.setScope((String)tokenDetails.get("scope"));
		token.setType((String)tokenDetails.get("token_type"));
		token.setSamlAssertion((String)tokenDetails.get("assertion"));

		// track token string output
		String tokenLog = token.toString();
		// The access token was registered as a sensitive value before this log line is written.
		logger.debug(() -> "Access Token : " + tokenLog);

		return token;
	}

	/**
	 * This method generates the Access Token for the current resource API using the configured grant type.
	 * 
	 * @return the token details
	 * @throws Exception if the token request fails
	 */
	@SensitiveTraceReturn
	private Map<String, Object> generateToken() throws Exception {
		// The counter is reset on every generation, so the claims retry runs at most once per
		// token request.
		tokenRequestRetryCount = 0;
		Map<String, Object> tokenMap = null;
		try {
			// The token URL must be stored before the request is built, because
			// setOAuthConfigurationDetails reads it back from configDetails.
			configDetails.setTokenURL(resourceAPI, getTokenURL());
			// An empty claims string means no claims parameter is sent.
			tokenMap = getTokenMap("");

		} catch(Exception e){
			tokenMap = getRetryResponse(e);
		}
		return tokenMap;	
	}

	/**
	 * A second attempt is made only with CAE enabled, when the cause is an HttpException with
	 * response headers and a 401 code, and only on the first failure. Every other path throws a
	 * new Exception that carries only the extracted message, not the original exception as cause.
	 */
	private Map<String, Object> getRetryResponse(Exception e) throws Exception {
		Map<String, Object> tokenMap = null;
		String msg = extractErrorMessage(e.getMessage());
		if (configDetails.getCaeFlag() && e.getCause() instanceof HttpException) {
			HttpException httpException = (HttpException) e.getCause();
			if (!Util.isEmpty(httpException.getResponseHeaders()) && 401 == Util.otoi(httpException.getErrorCode())) {
				Map<String,String> responseHeaders = httpException.getResponseHeaders();
				tokenRequestRetryCount++;
				if (tokenRequestRetryCount == 1) {
					// The retry is skipped when the 401 response headers carry no claims value.
					String claims = AzureUtils.getClaimValue(responseHeaders);
					if (Util.isNotNullOrEmpty(claims)) {
						try {
							logger.info(() -> "Retrying token request with claims as " + claims);
							tokenMap = getTokenMap(claims);
							return tokenMap;
						} catch (Exception exception) {
							msg = extractErrorMessage(exception.getMessage());
							throw new Exception(msg);
						}
					} else {
						throw new Exception(msg);
					}
				} else {
					throw new Exception(msg);
				}
			} else {
				throw new Exception(msg);
			}
		}
		throw new Exception(msg);
	}

	/**
	 * A new client is created for each request and validated before the token call is made.
	 */
	private Map<String, Object> getTokenMap(String claims) throws Exception {
		OAuthConfigurationDetails oAuthConfigurationDetails = setOAuthConfigurationDetails();
		BaseAccessTokenClient tokenClient = AccessTokenClientFactory.getAccessTokenClient(configDetails.getGrantType(),
				oAuthConfigurationDetails);
		if (Util.isNotNullOrEmpty(claims)) {
			tokenClient.setClaimsParameter(claims);
		}
		tokenClient.validate();
		return tokenClient.executeTokenRequest();
	}

	@SensitiveTraceReturn
	public String getAssertionForJWTGrantType() throws Exception {
		// This follows the same URL step as generateToken, so the JWT assertion targets the same
		// token endpoint.
		configDetails.setTokenURL(resourceAPI, getTokenURL());
		CertificateCredentialsClient client = new CertificateCredentialsClient();
		client.setConfigDetails(setOAuthConfigurationDetails());
		client.buildCredentials();
		return client.getJWTAssertion();
	}

	/**
	 * Values are copied from configDetails at call time; the token URL and scope are the ones for
	 * the current resource API.
	 */
	private OAuthConfigurationDetails setOAuthConfigurationDetails() {
		OAuthConfigurationDetails oAuthConfigurationDetails = new OAuthConfigurationDetails();
		oAuthConfigurationDetails.setClientID(configDetails.getClientID());
		oAuthConfigurationDetails.setClientSecret(configDetails.getClientSecret());
		oAuthConfigurationDetails.setDomain(configDetails.getDomain());
		oAuthConfigurationDetails.setTokenURL(configDetails.getTokenURL(resourceAPI));
		oAuthConfigurationDetails.setScope(configDetails.getScope(resourceAPI));
		oAuthConfigurationDetails.setRefreshToken(configDetails.getRefreshToken());
		oAuthConfigurationDetails.setPrivateKey(configDetails.getPrivatekey());
		oAuthConfigurationDetails.setPrivateKeyPassword(configDetails.getPrivatekeyPassword());
		oAuthConfigurationDetails.setCertificate(configDetails.getCertificate());
		oAuthConfigurationDetails.setAuthURL(configDetails.getAuthURL());
		oAuthConfigurationDetails.setUsername(configDetails.getUsername());
		oAuthConfigurationDetails.setPassword(configDetails.getPassword());
		oAuthConfigurationDetails.setSamlRequest(configDetails.getSamlRequestBody());
		oAuthConfigurationDetails.setCaeFlag(configDetails.getCaeFlag());
		return oAuthConfigurationDetails;
	}

	/**
	 * This method stores the token details in the connector state and saves it.
	 */

	@SuppressWarnings("unchecked")
	private void setAndSaveConnectorState() {
		boolean setConectorState=false;
		if(!isTestConnection) {
			// The null checks let the state be built even when no token map or token cache exists
			// yet.
			if(tokenDetails == null) {
				tokenDetails = new HashMap<String, Object>();
			} 
			if(tokenInfo == null) {
				tokenInfo = new HashMap<String, Object>();
			}
			// The grant type is stored with the token so the cached entry records how it was
			// issued.
			tokenDetails.put("authType", configDetails.getGrantType());
			tokenInfo.put(resourceAPI, tokenDetails);
			configDetails.setTokenInfo(tokenInfo);

			// set and save refresh token
			if(isUpdateRefreshTokenInApp() && tokenDetails.get("refresh_token")!=null) {
				configDetails.setRefreshToken((String) tokenDetails.get("refresh_token"));
				connectorObject.setConnectorState("refresh_token", tokenDetails.get("refresh_token"));
				// Changing the refresh token changes the configuration hash, so it is recomputed
				// and written back; otherwise isTokenValid would reject the token just saved.
				configHash = configDetails.hashCode();
				configDetails.setConfigHash(configHash);
				setConectorState=true;
				logger.warn(()->"Updating app/source for Refresh Token details ");
			}

			// store oauth_token in the state if token reutilization is enabled. 

			if(configDetails.isEnableTokenReutilization()) {
				connectorObject.setConnectorState("oauth_token_info", JsonUtil.toJson(tokenInfo));
				// The stored hash is the one for the current configuration, including any updated
				// refresh token.
				connectorObject.setConnectorState("tokenHash", configDetails.hashCode());
				setConectorState=true;
				logger.warn(()->"Updating app/source for OAuth Token details ");
			}

		}
		else {	
			// Test connections clear the cached tokens, so the next normal call has to request a
			// new token.
			configDetails.setTokenInfo(null);	
			if(configDetails.isEnableTokenReutilization()) {
				connectorObject.setConnectorState("oauth_token_info", null);
				setConectorState=true;
				logger.warn(()->"Updating app/source for cleaning OAuth Token details ");
			}
		}

		// Putting it under encrypted state
		String encryptedAttr = connectorObject.getStringAttribute("encrypted");
		// Names are matched by substring, so any existing entry containing a name counts as
		// present. For example, an existing list of "clientCertificate" becomes
		// "clientCertificate,oauth_token_info,password,privateKeyPassword,private_key,refresh_token,exchangeUserPassword".
		// State is marked for saving whenever this list is non-empty, even if nothing was
		// appended.
		if(Util.isNotNullOrEmpty(encryptedAttr)) {
			StringBuilder newEncrypted = new StringBuilder(encryptedAttr);		
			if(encryptedAttr.indexOf("oauth_token_info") == -1) {
				newEncrypted.append(",").append("oauth_token_info").append(",").append("password");
			}
			if(encryptedAttr.indexOf("clientCertificate") == -1) {
				newEncrypted.append(",").append("clientCertificate");
			}
			if(encryptedAttr.indexOf("privateKeyPassword") == -1) {
				newEncrypted.append(",").append("privateKeyPassword");
			}
			if(encryptedAttr.indexOf("private_key") == -1) {
				newEncrypted.append(",").append("private_key");
			}
			if(encryptedAttr.indexOf("refresh_token") == -1) {
				newEncrypted.append(",").append("refresh_token");
			}
			if(encryptedAttr.indexOf("exchangeUserPassword") == -1) {
				newEncrypted.append(",").append("exchangeUserPassword");
			}

			connectorObject.setConnectorState("encrypted", newEncrypted.toString());
			setConectorState=true;
			logger.warn(()->"Updating app/source for encrypted attributes");
		}
		// All updates above are persisted with one save call.
		if(setConectorState) {
			connectorObject.saveConnectorState();	
			setConectorState=false;
		}
	}

	/**
	 * This method validates the token expiry by fetching the "expires_at" key from the
	 * token details, provided the configuration hash has not changed.
	 *
	 * @return true if the token has not expired
	 */
	private boolean isTokenValid() {
		// expires_at is epoch milliseconds. With expires_at 1000 and a current time of 999, the
		// token is valid; at 1000 it is expired. A hash mismatch always makes the token invalid.
		if(null != tokenDetails && configDetails.getConfigHash() == configHash)
			return Calendar.getInstance().getTimeInMillis() < (Long)tokenDetails.get("expires_at");
		else
			return false;
	}

	/**
	 * This method is used to fetch the respective Token URL required for different API.
	 * @return the token URL
	 */
	private String getTokenURL() {
		// A configured token URL always wins. Otherwise client credentials for APIs other than
		// msGraph and managementAPI use the token base plus domain plus
		// "/oauth2/token?api-version=" plus the version. Every other case uses the msGraph base
		// plus domain plus "/oauth2/v2.0/token".
		String tokenURL = null;
		
		if (Util.isNotNullOrEmpty(configDetails.getTokenURL(resourceAPI))) {
			tokenURL = configDetails.getTokenURL(resourceAPI);
		} else {
			if ("CLIENT_CREDENTIALS".equals(configDetails.getGrantType())
					&& !"msGraph".equals(resourceAPI)
					&& !"managementAPI".equals(resourceAPI)) {
				StringBuilder temp = new StringBuilder(configDetails.getTokenBase(resourceAPI));
				temp.append(configDetails.getDomain()).append("/oauth2/token?")
						.append("api-version=" + configDetails.getApiVersion());
				tokenURL = temp.toString();
			} else {
				StringBuilder temp = new StringBuilder(configDetails.getTokenBase("msGraph"));
				temp.append(configDetails.getDomain()).append("/oauth2/v2.0/token");
				tokenURL = temp.toString();
			}
		}
		return tokenURL;	
	}

	/**
	 * Extracts a readable error message from a SOAP fault or JSON error response.
	 * Falls back to the original message if nothing can be extracted.
	 *
	 * @param messageObject the raw error message
	 * @return the extracted error message
	 */
	private String extractErrorMessage(String messageObject) {
		// Any parsing failure, including a null message, falls back to returning the input
		// unchanged.
		String errMsg = null;
		try {
			if(messageObject.contains("<s:Envelope")) {
				String code = null;
				String reason = null;
				if(messageObject.contains("<s:Subcode>")) {
					// For example, "<s:Subcode><s:Value>a:Code</s:Value></s:Subcode>" yields
					// "a:Code".
					String temp = messageObject.substring(messageObject.indexOf("<s:Subcode>")+"<s:Subcode>".length(),messageObject.indexOf("</s:Value></s:Subcode>"));
					errMsg = temp.substring(temp.indexOf(">")+1, temp.length());
				}
				if(messageObject.contains("<s:Reason>")) {
					String temp = messageObject.substring(messageObject.indexOf("<s:Reason>")+"<s:Reason>".length(),messageObject.indexOf("</s:Text></s:Reason>"));
					reason = temp.substring(temp.indexOf(">")+1, temp.length());
					errMsg = (errMsg == null) ? reason : errMsg +": "+reason;
				}
			} else if(messageObject.contains("{")&& messageObject.contains("}")) {
				// Only the text up to the first closing brace is parsed. Nested JSON or a missing
				// "error" or "error_description" key fails here and falls back to the raw message.
				Map<String, Object> parsedMap = JsonUtil.toMap(messageObject.substring(messageObject.indexOf("{"),messageObject.indexOf("}")+1));	
				errMsg = parsedMap.get("error").toString()+": "+ parsedMap.get("error_description").toString();
			}
			if(errMsg==null) {
				errMsg = messageObject;								
			}
		}
		catch(Exception e) {
			errMsg = messageObject;	
		}
		return errMsg;
	}
}
