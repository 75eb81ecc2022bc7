/*
 * Gathers a client ID, secret, token URL and scope, either from constructor arguments or from the
 * inherited configDetails, and turns them into the nested parameter map for a client credentials
 * token request. The grant type is fixed in both constructors. buildCredentials overwrites the
 * other four fields, so after the no-argument constructor it has to run before validate and
 * buildTokenRequestParams. The resource and claims entries are read from configDetails each time
 * the map is built, not from fields.
 */
package branobex.connector.azuread.oauth.client;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureUtils;

public class ClientCredentialsClient extends BaseAccessTokenClient {

    private static ConnectorLogger _logger = ConnectorLogger.getLogger(ClientCredentialsClient.class);

    private String clientID;
    private String clientSecret;
    private String domain;
    private String grantType;
    private String tokenURL;
    private String scope;


    public ClientCredentialsClient() {
        grantType = "CLIENT_CREDENTIALS";

    }

    public ClientCredentialsClient(String clientID, String clientSecret, String tokenURL, String scope) {
        grantType = "CLIENT_CREDENTIALS";
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.tokenURL = tokenURL;
        this.scope = scope;
    }


    @Override
    public void buildCredentials() {

        this.clientID = configDetails.getClientID();
        this.clientSecret = configDetails.getClientSecret();
        this.tokenURL = configDetails.getTokenURL();
        this.scope = configDetails.getScope();
    }


    @Override
    public Map<String, Object> buildTokenRequestParams() {

        // Top-level keys describe the token endpoint and the client; values that belong in the
        // request form itself go in the nested map stored under oauth_request_parameters.
        Map<String, Object> oauthParam = new HashMap<String, Object>();

        oauthParam.put("grant_type", grantType);
        oauthParam.put("token_url", tokenURL);
        oauthParam.put("client_id", clientID);
        oauthParam.put("client_secret", clientSecret);

        Map<String, Object> additionalParam = new HashMap<String, Object>();
        additionalParam.put("scope", scope);
        // The resource key is added only when the resource tenant ID is neither null nor empty, so
        // in other cases it is absent rather than blank.
        if (Util.isNotNullOrEmpty(configDetails.getResourceTenantId())) {
            additionalParam.put("resource", configDetails.getResourceTenantId());
        }
        // Claims are included only when the CAE flag in configDetails is set; their value comes
        // from the base class.
        if (configDetails.getCaeFlag()) {
            additionalParam.put("claims", getClaimsParameter());
        }
        oauthParam.put("oauth_request_parameters", additionalParam);
        return oauthParam;
    }

    @Override
    public boolean validate() throws ConnectorException {

        // Only the client ID and secret are checked, so token URL and scope may still be null. A
        // failure is reported by exception, so this method never returns false.
        if (AzureUtils.isNullOrEmpty(clientID)
                || AzureUtils.isNullOrEmpty(clientSecret)) {
            _logger.error(() -> "Configuration Validation for SAML Bearer Assertion Grant Type Failed : Required parameter is missing");
            throw new ConnectorException("azuread_validation_err_missing_config_attr");
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0, yet the running value is still multiplied by 31. The position of
        // each field therefore still affects the result.
        result = prime * result + ((clientID == null) ? 0 : clientID.hashCode());
        result = prime * result + ((clientSecret == null) ? 0 : clientSecret.hashCode());
        result = prime * result + ((domain == null) ? 0 : domain.hashCode());
        result = prime * result + ((grantType == null) ? 0 : grantType.hashCode());
        result = prime * result + ((scope == null) ? 0 : scope.hashCode());
        result = prime * result + ((tokenURL == null) ? 0 : tokenURL.hashCode());
        return result;
    }


    @Override
    public String toString() {
        // The secret is replaced by asterisks so the string can be logged without exposing it.
        return "ClientCredentials [clientID=" + clientID + ", clientSecret= ****" + ", domain=" + domain + ", grantType=" + grantType
                + ", tokenURL=" + tokenURL + ", scope=" + scope + "]";
    }


}
