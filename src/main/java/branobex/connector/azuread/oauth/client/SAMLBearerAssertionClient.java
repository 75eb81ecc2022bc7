/*
 * Builds the parameter map for a token request that uses a SAML assertion. The map pairs a SAML
 * request body, made by filling the user's name and password into a stored template, with the
 * assertion URL, the client details and the SAML 1.1 bearer grant type. Credentials come either
 * from the full constructor or from buildCredentials, which copies them from the inherited
 * configDetails. validate then requires seven of them to be non-empty. The token URL placed in the
 * map is read from configDetails, not from the tokenURL field.
 */
package branobex.connector.azuread.oauth.client;

import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureUtils;

public class SAMLBearerAssertionClient extends BaseAccessTokenClient {

    private static ConnectorLogger _logger = ConnectorLogger.getLogger(SAMLBearerAssertionClient.class);
	
    private String authURL;
    private String username;
    private String password;
    private String samlRequest;
    private String clientID;
    private String clientSecret;
    private String domain;
    private String grantType;
    private String scope;
    private String tokenURL;


    public SAMLBearerAssertionClient() {
        grantType = "SAML_BEARER_ASSERTION";
    }

    public SAMLBearerAssertionClient(String authURL, String username, String password, String samlRequest,
                            String clientID, String clientSecret, String domain, String grantType, String scope, String tokenURL) {
        // This fixed value is replaced by the grantType argument a few lines below, so a null
        // argument leaves the field null.
        this.grantType = "SAML_BEARER_ASSERTION";
        this.authURL = authURL;
        this.username = username;
        this.password = password;
        this.samlRequest = samlRequest;
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.domain = domain;
        this.grantType = grantType;
        this.scope = scope;
        this.tokenURL = tokenURL;
    }
	
    @Override
    public Map<String, Object> buildTokenRequestParams() {

		// username and password must be non-null by this point, because escapeXml calls replace on
		// them and would throw a NullPointerException. validate rejects null or empty values for
		// both.
		Map<String, Object> oauthParam = new HashMap<>();
		oauthParam.put("grant_type", grantType);
		oauthParam.put("saml_assertion_url", authURL);
		// The SAML request template carries $username$ and $password$ placeholders
		oauthParam.put("saml_request_body",
				samlRequest
				.replace("$username$", escapeXml(username))
				.replace("$password$", escapeXml(password)));
		oauthParam.put("token_url", configDetails.getTokenURL());
		oauthParam.put("client_id", clientID);
		oauthParam.put("client_secret", clientSecret);

		Map<String, Object> additionalParam = new HashMap<>();
		additionalParam.put("scope", scope);
		// This grant type sits in the nested map, separate from the top-level grant_type entry
		// that carries the field value.
		additionalParam.put("grant_type", "urn:ietf:params:oauth:grant-type:saml1_1-bearer");
		if (configDetails.getCaeFlag()) {
			additionalParam.put("claims", getClaimsParameter());
		}

		oauthParam.put("oauth_request_parameters", additionalParam);

		return oauthParam;
	}
	
	  @Override
	    public boolean validate() throws ConnectorException {

	        // Scope and token URL are not required. Any one of the seven checked values being
	        // empty throws instead of returning false.
	        if (AzureUtils.isNullOrEmpty(clientID)
	                || AzureUtils.isNullOrEmpty(clientSecret)
	                || AzureUtils.isNullOrEmpty(domain)
	                || AzureUtils.isNullOrEmpty(authURL)
	                || AzureUtils.isNullOrEmpty(password)
	                || AzureUtils.isNullOrEmpty(username)
	                || AzureUtils.isNullOrEmpty(samlRequest)) {
	            _logger.error(() -> "Configuration Validation for SAML Bearer Assertion Grant Type Failed : Required parameter is missing");
	            throw new ConnectorException("azuread_validation_err_missing_config_attr");
	        } else {
	            return true;
	        }
	    }
	  
	  @Override
		public void buildCredentials() {

		    // tokenURL and grantType are not reloaded here, so they keep whatever the constructor
		    // set.
		    this.clientID = configDetails.getClientID();
		    this.clientSecret = configDetails.getClientSecret();
		    this.authURL = configDetails.getAuthURL();
		    this.domain = configDetails.getDomain();
		    this.password = configDetails.getPassword();
		    this.username = configDetails.getUsername();
		    this.samlRequest = configDetails.getSamlRequest();
		    this.scope=configDetails.getScope();

		}

	  @Override
	  public String toString() {
		  // The password and client secret are masked. The SAML template is printed as stored,
		  // before its placeholders are filled.
		  return "SAMLBearerAssertionClient [authURL=" + authURL
				  + ", username=" + username
				  + ", password= ****"
				  + ", samlRequest=" + samlRequest
				  + ", clientID=" + clientID
				  + ", clientSecret= ****"
				  + ", domain=" + domain
				  + ", grantType=" + grantType
				  + ", scope=" + scope
				  + ", tokenURL=" + tokenURL + "]";
	  }
	  
 @Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Uses the same scheme as ClientCredentialsClient, with null counting as 0, over all
			// ten instance fields in alphabetical order.
			result = prime * result + ((authURL == null) ? 0 : authURL.hashCode());
			result = prime * result + ((clientID == null) ? 0 : clientID.hashCode());
			result = prime * result + ((clientSecret == null) ? 0 : clientSecret.hashCode());
			result = prime * result + ((domain == null) ? 0 : domain.hashCode());
			result = prime * result + ((grantType == null) ? 0 : grantType.hashCode());
			result = prime * result + ((password == null) ? 0 : password.hashCode());
			result = prime * result + ((samlRequest == null) ? 0 : samlRequest.hashCode());
			result = prime * result + ((scope == null) ? 0 : scope.hashCode());
			result = prime * result + ((tokenURL == null) ? 0 : tokenURL.hashCode());
			result = prime * result + ((username == null) ? 0 : username.hashCode());
			return result;
		}

	  private static String escapeXml(String value) {
		  // The ampersand must be replaced first. If it were replaced last, the "&lt;" produced
		  // from "<" would become "&amp;lt;". For example, the password a<b&c becomes
		  // a&lt;b&amp;c.
		  return value.replace("&", "&amp;")
				  .replace("<", "&lt;")
				  .replace(">", "&gt;")
				  .replace("\"", "&quot;")
				  .replace("'", "&apos;");
	  }
 
}
