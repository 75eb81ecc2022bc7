/*
 * Obtains an OAuth 2.0 access token for a SharePoint Online connector and writes related state
 * back into the connector. getAccessToken is the entry point: for client or certificate credential
 * grants it first calls setTenantInfo. setTenantInfo sends an unauthenticated GET to the site's
 * client.svc endpoint and reads the tenant and resource ids from the 401 challenge header.
 * generateToken then builds an OAuthConfigurationDetails from the shared
 * ApplicationConfigurationDetails and runs the token request through a grant-specific client.
 * saveRefreshToken then stores any new refresh token, the grant type and the names of encrypted
 * attributes in connector state.
 */
package branobex.connector.sharepointonline.sharepointauthentication;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import branobex.connector.ApacheHttpWrapperAdapter;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.O365SharepointOnlineConnector;
import branobex.connector.azuread.oauth.client.AccessTokenClientFactory;
import branobex.connector.azuread.oauth.client.BaseAccessTokenClient;
import branobex.connector.azuread.oauth.client.OAuthConfigurationDetails;
import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.tools.Untraced;

/**
 *
 * This class is responsible for identifying grant type and generating Access
 * Token accordingly.
 *
 */
@Untraced
public class AccessTokenManager {

	private static ConnectorLogger _log = ConnectorLogger.getLogger(AccessTokenManager.class);

	/**
	 * Response map from the latest token request; each getAccessToken call replaces it, and
	 * saveRefreshToken reads its refresh_token entry.
	 */
	private Map<String, Object> tokenDetails;
	/**
	 * Shared with setTenantInfo and generateToken, which both read and write it (tenant id,
	 * resource tenant id, token URL), so for the credential grants setTenantInfo must run first.
	 */
	private ApplicationConfigurationDetails appConfigDetails;
	private O365SharepointOnlineConnector spoConnector;
	/**
	 * When true, saveRefreshToken stores a returned refresh token; it starts false and is set true
	 * for the REFRESH_TOKEN grant.
	 */
	boolean updateRefreshTokenInApp;

	/**
	 * Parameterized Constructor
	 *
	 * @param appConfigDetails
	 * @param spoConnector
	 */
	public AccessTokenManager(ApplicationConfigurationDetails appConfigDetails,O365SharepointOnlineConnector spoConnector) {
		this.updateRefreshTokenInApp = false;
		this.appConfigDetails = appConfigDetails;
		this.spoConnector=spoConnector;
	}

	/**
	 * @return the updateRefreshTokenInApp
	 */
	private boolean isUpdateRefreshTokenInApp() {
		return updateRefreshTokenInApp;
	}

	/**
	 * @param updateRefreshTokenInApp the updateRefreshTokenInApp to set
	 */
	public void setUpdateRefreshTokenInApp(boolean updateRefreshTokenInApp) {
		this.updateRefreshTokenInApp = updateRefreshTokenInApp;
	}

	/**
	 * This is factory method to provide AccessToken Manager instance.
	 *
	 * @param appConfigDetails
	 * @param spoConnector
	 * @return a new AccessTokenManager
	 */
	public static AccessTokenManager getAccessTokenManager(ApplicationConfigurationDetails appConfigDetails,O365SharepointOnlineConnector spoConnector) {
		return new AccessTokenManager(appConfigDetails,spoConnector);
	}

	/**
	 * This method generates a new access token and returns it.
	 *
	 * @return Oauth2.0 access token
	 * @throws Exception
	 */
	public String getAccessToken() throws Exception {
		String accessToken = null;
		// The value read here is overwritten below before it is returned, so each call requests a
		// new token rather than reusing the previous one.
		if (null != tokenDetails) {
			Object accessTokenObj = tokenDetails
					.get("access_token");
			if (null != accessTokenObj) {
				accessToken = (String) accessTokenObj;
			}
		}

		// Only these two grants discover tenant and resource ids from the domain; other grants use
		// whatever tenant id the configuration already holds.
		if(appConfigDetails.getGrantType().equals("CLIENT_CREDENTIALS") || appConfigDetails.getGrantType().equals("CERTIFICATE_CREDENTIALS")) {
			try {
				setTenantInfo();
			} catch (Exception e) {
				_log.error(() -> "Exception while fetching tenant id " + e.getMessage());
				throw new ConnectorException(e.getMessage());
			}
		}

		tokenDetails = generateToken();

		accessToken = (String) tokenDetails.get("access_token");
		// State is saved before the token is returned, so a failure while saving means no token is
		// returned.
		saveRefreshToken();
		LogContext.addSensitiveValue(accessToken);
		return accessToken;
	}

	/**
	 * Persists token-related state after a token request, in this order: refresh token, grant
	 * type, encrypted attribute list.
	 */
	public void saveRefreshToken() {

		if (appConfigDetails.getGrantType().equals("REFRESH_TOKEN")) {
			setUpdateRefreshTokenInApp(true);
		}
		
		if (appConfigDetails.getGrantType().equals("REFRESH_TOKEN")) {
			setUpdateRefreshTokenInApp(true);
		}
		// A response without refresh_token leaves the stored refresh token unchanged.
		if (isUpdateRefreshTokenInApp() && null != tokenDetails.get("refresh_token")) {
			appConfigDetails.setRefreshToken((String) tokenDetails.get("refresh_token"));
			spoConnector.setConnectorState("refresh_token", tokenDetails.get("refresh_token"));
			spoConnector.saveConnectorState();
			_log.warn(()->"Updating app/source for Refresh Token details ");
		}
		
		// The grant type is recorded only while the attribute is empty; an existing value is never
		// overwritten.
		if (Util.isNullOrEmpty((String) spoConnector.getAttribute("grantType"))) {
			spoConnector.setConnectorState("grantType", appConfigDetails.getGrantType());
			spoConnector.saveConnectorState();
		}
		// Appends each missing sensitive name to the comma-separated list, e.g. "password" becomes
		// "password,clientCertificate,privateKeyPassword,client_Secret,private_key,refresh_token".
		// Matching is by substring, so a longer name containing one of these counts as present. An
		// empty or absent list is left as is. State is saved even if nothing was appended.
		String encrypted = spoConnector.getStringAttribute("encrypted");
		if (Util.isNotNullOrEmpty(encrypted)) {
			StringBuilder encryptedBuilder = new StringBuilder(encrypted);
			if (encrypted.indexOf("clientCertificate") == -1) {
				encryptedBuilder.append(",").append("clientCertificate");
			}
			if (encrypted.indexOf("privateKeyPassword") == -1) {
				encryptedBuilder.append(",").append("privateKeyPassword");
			}
			if (encrypted.indexOf("client_Secret") == -1) {
				encryptedBuilder.append(",").append("client_Secret");
			}
			if (encrypted.indexOf("private_key") == -1) {
				encryptedBuilder.append(",").append("private_key");
			}
			if (encrypted.indexOf("refresh_token") == -1) {
				encryptedBuilder.append(",").append("refresh_token");
			}
			spoConnector.setConnectorState("encrypted", encryptedBuilder.toString());
			spoConnector.saveConnectorState();
			_log.warn(()->"Updating app/source for encrypted attributes");
		}
	}
	
	/**
	 * Fills tenant id and resource tenant id in the configuration from the domain's authentication
	 * challenge; throws an invalid-domain error when either cannot be found.
	 */
	public void setTenantInfo() throws ConnectorException {
		
		_log.debug(()->"setting tenant and resource information");

		ApacheHttpWrapperAdapter httpAdapter = null;
		String authHeader = "";
		// Only a default; processGETRequest overwrites it before it is checked.
		int responseCode = 400;

        try {
            URL getTenantInfoURL = new URL("https://<domain>/_vti_bin/client.svc/".replace("<domain>", appConfigDetails.getSharepointDomain()));

            //Open Connection
            httpAdapter = new ApacheHttpWrapperAdapter();
            responseCode = SPOConnectionManager.processGETRequest(getTenantInfoURL, httpAdapter,null);

            int code = responseCode;
            _log.info(()-> "Setting tenant info request Completed with response code "+code);
            
            // An unauthenticated request is expected to be challenged with 401
            if(responseCode!=401) {
            	throw SPOConnectionManager.exceptionBucketing(new InvalidConfigurationException("error_invalid_domain"));
            }
            
            authHeader = httpAdapter.getHeaderField("WWW-Authenticate");
                
            if(Util.isNotNullOrEmpty(authHeader)) {
				// Example: `Bearer realm="t1",client_id="r1"` splits into two parts; the text
				// after the first '=' with quotes removed gives tenant "t1" and resource "r1". A
				// later part containing the same key overwrites an earlier one.
				List<String> splitHeader = Arrays.asList(authHeader.split(","));
				splitHeader.forEach(s -> {
					if(s.contains("realm")) {
						appConfigDetails.setTenantId(s.substring(s.indexOf("=")+1).replace("\"",""));
					}
					if(s.contains("client_id")) {
						appConfigDetails.setResourceTenantId(s.substring(s.indexOf("=")+1).replace("\"",""));
					}
				});
            }

            // A missing header or either missing id gives the same invalid-domain error.
            if(Util.isNullOrEmpty(appConfigDetails.getTenantId()) || Util.isNullOrEmpty(appConfigDetails.getResourceTenantId())) {
                throw SPOConnectionManager.exceptionBucketing(new InvalidConfigurationException("error_invalid_domain"));
            }

        } catch (Exception e) {
        	_log.error(() -> "Exception "+e.getMessage());
			// Exceptions thrown inside the try are also caught here, so they pass through
			// exceptionBucketing again.
			throw SPOConnectionManager.exceptionBucketing(e);
        } finally {
        	// Runs on every path once the adapter exists, including the error paths.
        	if(null!=httpAdapter) { httpAdapter.close(); }
        }
	}
	
	/**
	 * This method is responsible for generating new Oauth 2.0 - Access Token.
	 *
	 * @return generated access token details
	 *
	 * @throws Exception
	 */
	private Map<String, Object> generateToken() throws Exception {
		Map<String, Object> tokenDetailsInfo = null;
        try {
        	// The token URL is set from the tenant id, which is why setTenantInfo must precede
        	// this for the credential grants.
        	appConfigDetails.setTokenURL(appConfigDetails.getTenantId());
			_log.info(() -> "URL to get access token : "+appConfigDetails.getTokenURL());
			OAuthConfigurationDetails oAuthConfigurationDetails = setOAuthConfigurationDetails();
			BaseAccessTokenClient tokenClient = AccessTokenClientFactory
					.getAccessTokenClient(
							appConfigDetails.getGrantType(),
							oAuthConfigurationDetails);
			// Validation runs before the request; any failure in either step is rethrown as
			// InvalidConfigurationException carrying only the original message.
			tokenClient.validate();
			tokenDetailsInfo = tokenClient.executeTokenRequest();
		} catch (Exception e) {
			throw SPOConnectionManager.exceptionBucketing(new InvalidConfigurationException(e.getMessage()));
		}

		return tokenDetailsInfo;
	}

	/**
	 * Constructs the OAuthConfigurationDetails DTO which is used by various
	 * clients to get the Oauth 2.0 access token
	 *
	 * @return DTO for OauthConfigurationDetails
	 */
	private OAuthConfigurationDetails setOAuthConfigurationDetails() {
		OAuthConfigurationDetails oAuthConfigurationDetails = new OAuthConfigurationDetails();
		// With a tenant id, client "abc" and tenant "t1" give "abc@t1"; otherwise the plain client
		// id is used.
		if (Util.isNotNullOrEmpty(appConfigDetails.getTenantId())) {
			oAuthConfigurationDetails.setClientID(appConfigDetails.getClientID()
					+ "@" + appConfigDetails.getTenantId());
		}else {
			oAuthConfigurationDetails.setClientID(appConfigDetails.getClientID());
		}
		oAuthConfigurationDetails.setClientSecret(appConfigDetails.getClientSecret());
		oAuthConfigurationDetails.setDomain(appConfigDetails.getSharepointDomain());
		oAuthConfigurationDetails.setTokenURL(appConfigDetails.getTokenURL());
		oAuthConfigurationDetails.setScope("https://"+appConfigDetails.getSharepointDomain()+"/"+".default");
		oAuthConfigurationDetails.setRefreshToken(appConfigDetails.getRefreshToken());
		oAuthConfigurationDetails.setPrivateKey(appConfigDetails.getPrivateKey());
		oAuthConfigurationDetails.setPrivateKeyPassword(appConfigDetails.getPrivateKeyPassword());
		oAuthConfigurationDetails.setCertificate(appConfigDetails.getCertificate());
		oAuthConfigurationDetails.setAuthURL(appConfigDetails.getAuthURL());
		oAuthConfigurationDetails.setUsername(appConfigDetails.getUsername());
		oAuthConfigurationDetails.setPassword(appConfigDetails.getPassword());
		oAuthConfigurationDetails.setSamlRequest(appConfigDetails.getSamlRequest());
		// Combines resource id, domain and tenant, e.g. "r1", "example.sharepoint.com" and "t1"
		// give "r1/example.sharepoint.com@t1".
		oAuthConfigurationDetails.setResourceTenantId(appConfigDetails.getResourceTenantId()+"/"+appConfigDetails.getSharepointDomain()+"@"+appConfigDetails.getTenantId());
		return oAuthConfigurationDetails;
	}
	
}
