/*
 * Supplies OAuth access tokens for a Dynamics 365 connector and caches them in the connector's
 * attributes and persisted state. getAccessToken first builds the OAuth configuration, either from
 * the constructor or from connector attributes with additional-config fallbacks. It then reuses
 * the saved token if it is complete, unexpired and was issued for a configuration with the same
 * hash code. Otherwise generateToken asks a grant-type-specific client for a new token and writes
 * it back. invalidateToken drops the cached token so that the next getAccessToken call generates a
 * fresh one.
 */
package branobex.connector.dynamics365.oauth;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.azuread.oauth.client.AccessTokenClientFactory;
import branobex.connector.azuread.oauth.client.BaseAccessTokenClient;
import branobex.connector.azuread.oauth.client.OAuthConfigurationDetails;
import branobex.connector.dynamics365.D365ExceptionBucket;
import branobex.connector.microsoft.rest.objects.v1.AccessToken;
import branobex.connector.microsoft.rest.service.TokenProvider;
import branobex.object.Attributes;

/**
 * Token provider whose state comes from the wrapped connector instance. The configuration hash
 * stored alongside a token ties the cached token to the configuration it was issued for.
 */
@Untraced
public class AccessTokenManager implements TokenProvider {

    private static ConnectorLogger _log = ConnectorLogger.getLogger(AccessTokenManager.class);

    /**
     * Token most recently returned or generated; it is rebuilt on every getAccessToken call.
     */
    AccessToken accessToken = null;
    AbstractConnector connectorInstance = null;
    OAuthConfigurationDetails oauthConfig = null;
    /**
     * Holds fallback values for the token URL, tenant ID and scope. It starts as an empty map so
     * lookups never run on null.
     */
    Map<String, Object> _additionalConfig = new HashMap<String, Object>();
    /**
     * An empty value means the grant type is read from the connector's grantType attribute when a
     * token is generated.
     */
    String grantType = "";

    /**
     * Attribute and state keys. The accessToken_* keys are written by generateToken and read back
     * by isValidAccessToken and getAccessToken.
     */
    public class ConnectionConstants {
        public static final String CLIENT_ID = "clientID";
        public static final String CLIENT_SECRET = "clientSecret";
        public static final String AUTH_URL = "authURL";
        public static final String TOKEN_URL = "tokenUrl";
        public static final String DEFAULT_TOKEN_URL_PREFIX = "https://login.microsoftonline.com/";
        public static final String DEFAULT_TOKEN_URL_SUFIX = "/oauth2/v2.0/token";
        public static final String TENANT_ID = "tenantID";
        public static final String SCOPE = "scope";
        public static final String AZURE_TOKEN_URL = "azureadTokenURL";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String AUTH_TYPE = "authType";
        public static final String API_VERSION = "api-version";
        public static final String GRANT_TYPE = "grantType";
        public static final String CONFIG_HASH = "tokenHash";
        public static final String ENCRYPTED_ATTR = "encrypted";
        public static final String ENABLE_TOKEN_REUSE = "enableTokenReuse";
        public static final String CERTIFICATE = "clientCertificate";
        public static final String PRIVATE_KEY = "private_key";
        public static final String PRIVATE_KEY_PASSWORD = "privateKeyPassword";
        public static final String REFRESH_TOKEN = "refresh_token";
        public static final String ACCESS_TOKEN = "accessToken";
        public static final String ACCESS_TOKEN_TYPE = "accessToken_type";
        public static final String ACCESS_TOKEN_VALIDITY = "accessToken_validity";
        public static final String ACCESS_TOKEN_CONFIG_HASHCODE = "accessToken_configHashCode";

    }

    public AccessTokenManager(AbstractConnector connInstance, Map<String, Object> additionalConfig) {
        this.connectorInstance = connInstance;
        // A null or empty map keeps the default empty map rather than replacing it.
        if (!Util.isEmpty(additionalConfig))
            _additionalConfig = additionalConfig;
    }

    /**
     * A non-null oauthConfigDetails here makes initConfig skip building the configuration from
     * attributes. A non-empty grantType likewise skips the attribute lookup in generateToken.
     */
    public AccessTokenManager(AbstractConnector connInstance, Map<String, Object> additionalConfig,
            OAuthConfigurationDetails oauthConfigDetails, String grantType) {
        this(connInstance, additionalConfig);
        this.oauthConfig = oauthConfigDetails;
        this.grantType = grantType;
    }

    /**
     * Builds the configuration lazily, only once per instance. It must run before
     * isValidAccessToken, which calls hashCode on it.
     */
    private void initConfig() throws Exception {
        if (oauthConfig == null)
            this.oauthConfig = setOAuthConfigurationDetails();
    }

    private OAuthConfigurationDetails setOAuthConfigurationDetails() throws Exception {
        OAuthConfigurationDetails oAuthConfigurationDetails = new OAuthConfigurationDetails();
        oAuthConfigurationDetails.setClientID(connectorInstance.getStringAttribute(ConnectionConstants.CLIENT_ID));
        oAuthConfigurationDetails.setClientSecret(connectorInstance.getStringAttribute(ConnectionConstants.CLIENT_SECRET));
        oAuthConfigurationDetails.setGrantType(connectorInstance.getStringAttribute(ConnectionConstants.GRANT_TYPE));
        // The token URL attribute wins over the additional-config entry. An empty attribute string
        // is still chosen because only null is tested, and it then falls through to the
        // tenant-based default below.
        String tokenUrl = (connectorInstance.getStringAttribute(ConnectionConstants.TOKEN_URL) != null)
        ? connectorInstance.getStringAttribute(ConnectionConstants.TOKEN_URL)
                : (_additionalConfig.get(ConnectionConstants.TOKEN_URL) != null)? (String)_additionalConfig.get(ConnectionConstants.TOKEN_URL) : null;

                // With no token URL, one is derived from the tenant ID, which is looked up with
                // the same attribute-first order. For example, tenant "abc" gives the prefix
                // constant, "abc" and the suffix constant joined together. A missing tenant fails
                // with a ConnectorException.
                if (Util.isNullOrEmpty(tokenUrl)) {
                    String tenantID = (connectorInstance.getStringAttribute(ConnectionConstants.TENANT_ID) != null)? connectorInstance.getStringAttribute(ConnectionConstants.TENANT_ID) :
                        (_additionalConfig != null)? ( (_additionalConfig.get(ConnectionConstants.TENANT_ID) != null)? 
                                (String)_additionalConfig.get(ConnectionConstants.TENANT_ID) : null ): null; 

                        if(Util.isNotNullOrEmpty(tenantID)) {
                        	tokenUrl = ConnectionConstants.DEFAULT_TOKEN_URL_PREFIX + tenantID + ConnectionConstants.DEFAULT_TOKEN_URL_SUFIX;
                        } else {
                        	throw new ConnectorException("Tenant name is required for the authentication");
                        }
                }    
                oAuthConfigurationDetails.setTokenURL(tokenUrl);

                String scope = connectorInstance.getStringAttribute(ConnectionConstants.SCOPE);
                // Scope falls back to additional config only when the attribute is null or empty.
                // If both are absent, scope stays as the attribute value.
                if(Util.isNullOrEmpty(scope)) {
                	if (_additionalConfig != null && _additionalConfig.get(ConnectionConstants.SCOPE) != null)
                		scope = (String)_additionalConfig.get(ConnectionConstants.SCOPE);    	
                }
                oAuthConfigurationDetails.setScope(scope);
                oAuthConfigurationDetails.setRefreshToken(connectorInstance.getStringAttribute(ConnectionConstants.REFRESH_TOKEN));
                oAuthConfigurationDetails.setPrivateKey(connectorInstance.getStringAttribute(ConnectionConstants.PRIVATE_KEY));
                oAuthConfigurationDetails.setPrivateKeyPassword(connectorInstance.getStringAttribute(ConnectionConstants.PRIVATE_KEY_PASSWORD));
                oAuthConfigurationDetails.setCertificate(connectorInstance.getStringAttribute(ConnectionConstants.CERTIFICATE));
                oAuthConfigurationDetails.setAuthURL(connectorInstance.getStringAttribute(ConnectionConstants.AUTH_URL));

                return oAuthConfigurationDetails;
    }

    /**
     * An unresolvable grant type throws before the try block, so that error is not rewritten by
     * the exception bucketing below.
     */
    private void generateToken() throws Exception {
        if (Util.isNullOrEmpty(grantType)) {
            grantType = connectorInstance.getStringAttribute(ConnectionConstants.GRANT_TYPE);
        }
        if (Util.isNullOrEmpty(grantType)) {
            throw new ConnectorException("grantType cannot be null");
        }
        try {            
            // The factory picks a client implementation by grant type. validate runs before the
            // request so a client can reject an incomplete configuration first.
            BaseAccessTokenClient tokenClient = AccessTokenClientFactory.getAccessTokenClient(grantType, oauthConfig);
            tokenClient.validate();
            accessToken = new AccessToken(tokenClient.executeTokenRequest());
            // The token is written both to live attributes, which isValidAccessToken reads, and to
            // connector state, which saveConnectorState persists. The configuration hash is stored
            // with it so a later configuration change invalidates the cached token.
            Attributes<String, Object> connAtrributes = connectorInstance.getAttributes();
            connAtrributes.put(ConnectionConstants.ACCESS_TOKEN, accessToken.getToken());
            connAtrributes.put(ConnectionConstants.ACCESS_TOKEN_TYPE, accessToken.getType());
            connAtrributes.put(ConnectionConstants.ACCESS_TOKEN_VALIDITY,
                    getAccessTokenValidity(accessToken.getExpiresIn()));
            connAtrributes.put(ConnectionConstants.ACCESS_TOKEN_CONFIG_HASHCODE, oauthConfig.hashCode());

            connectorInstance.setConnectorState(ConnectionConstants.ACCESS_TOKEN, accessToken.getToken());
            connectorInstance.setConnectorState(ConnectionConstants.ACCESS_TOKEN_TYPE, accessToken.getType());
            connectorInstance.setConnectorState(ConnectionConstants.ACCESS_TOKEN_VALIDITY,
                    getAccessTokenValidity(accessToken.getExpiresIn()));
            connectorInstance.setConnectorState(ConnectionConstants.ACCESS_TOKEN_CONFIG_HASHCODE, oauthConfig.hashCode());
            connectorInstance.saveConnectorState();
        } catch (Exception e) {
            // Prefers a readable message parsed from a SOAP or JSON error body, falling back to
            // the raw exception message. The error is then rethrown as a bucketed
            // InvalidConfigurationException.
            String msg = extractErrorMessage(e.getMessage());
            msg = (Util.isNotNullOrEmpty(msg))? msg : e.getMessage();
            _log.error(() -> "Exception occurred while generating access token", e);
            throw D365ExceptionBucket.exceptionBucketing(new InvalidConfigurationException(msg));
        }
    }

    /**
     * Converts a lifetime in seconds to an absolute expiry in epoch milliseconds, as a string. For
     * example, expiresIn 3600 at epoch 1,000,000 ms gives "4600000".
     */
    private String getAccessTokenValidity(Long expiresIn) {
        final String valid = String.valueOf(Instant.now().plusSeconds(expiresIn).toEpochMilli());
        _log.debug(() -> "Access token will be valid till:" + valid);
        return valid;
    }

    /**
     * A saved token is usable only if token, type and validity are all present and the expiry lies
     * strictly in the future. The builder only collects a debug trace of the decision.
     */
    private boolean isValidAccessToken() {
        StringBuilder builder = new StringBuilder();
        builder.append("Saved Access Token validation starts [");

        boolean isValid = false;
        String accessTokenValidity = connectorInstance.getStringAttribute(ConnectionConstants.ACCESS_TOKEN_VALIDITY);
        // Checking for valid parameters
        isValid = Util.isNotNullOrEmpty(connectorInstance.getStringAttribute(ConnectionConstants.ACCESS_TOKEN))
        		&& Util.isNotNullOrEmpty(connectorInstance.getStringAttribute(ConnectionConstants.ACCESS_TOKEN_TYPE))
                && Util.isNotNullOrEmpty(accessTokenValidity)
                && ((Long.valueOf(accessTokenValidity) - Instant.now().toEpochMilli()) > 0);

        builder.append(isValid ? "Valid" : "Invalid").append(" token found in configuration.");

        // Compares the current configuration's hash, as a string, with the one stored at
        // generation time. A mismatch forces regeneration even for an unexpired token.
        if (isValid) {
            isValid = String.valueOf(oauthConfig.hashCode())
                    .equals(connectorInstance.getStringAttribute(ConnectionConstants.ACCESS_TOKEN_CONFIG_HASHCODE));
            builder.append("Hashcode comparison of configuration ").append(isValid ? "Passed." : "Failed.");
        }
        builder.append("] ").append("Validation check ").append(isValid ? "Passed" : "Failed");
        _log.debug(() -> builder.toString());

        return isValid;
    }

    @Override
    @SensitiveTraceReturn
    public AccessToken getAccessToken() throws Exception {
        initConfig();

        if ( isValidAccessToken() )
        {
            // The reused token carries only its value and type; no expiry is set on this object.
            accessToken = new AccessToken();
            accessToken.setToken(connectorInstance.getStringAttribute(ConnectionConstants.ACCESS_TOKEN));
            accessToken.setType(connectorInstance.getStringAttribute(ConnectionConstants.ACCESS_TOKEN_TYPE));
            _log.debug(() -> "Access token is created from the saved data in configuration");
        }
        else 
        {
            _log.debug(() -> "No existing or valid token found, generating new access token");
            generateToken();
        }

        // Registers the token with the logging context as sensitive before returning it.
        LogContext.addSensitiveValue(accessToken);
        return accessToken;
    }

    /**
     * Pulls an error summary out of a SOAP fault or JSON error body. The raw input is returned
     * when neither form yields a message, and also on any parsing failure. A null input therefore
     * returns null.
     */
    public static String extractErrorMessage(String messageObject) {
        // Getting the error from response
        String errMsg = null;
        try {
            if (messageObject.contains("<s:Envelope")) {
                String reason = null;
                // Takes the text between the Subcode tag and its closing tags, then drops
                // everything up to the first ">" to skip the inner Value tag. For example,
                // "<s:Subcode><s:Value>a:Code</s:Value></s:Subcode>" yields "a:Code".
                if (messageObject.contains("<s:Subcode>")) {
                    String temp = messageObject.substring(
                            messageObject.indexOf("<s:Subcode>") + "<s:Subcode>".length(),
                            messageObject.indexOf("</s:Value></s:Subcode>"));
                    errMsg = temp.substring(temp.indexOf(">") + 1, temp.length());
                }
                if (messageObject.contains("<s:Reason>")) {
                    String temp = messageObject.substring(
                            messageObject.indexOf("<s:Reason>") + "<s:Reason>".length(),
                            messageObject.indexOf("</s:Text></s:Reason>"));
                    reason = temp.substring(temp.indexOf(">") + 1, temp.length());
                    // Reason text is appended to the subcode, giving "a:Code: reason", or used
                    // alone when no subcode was found.
                    errMsg = (errMsg == null) ? reason : errMsg + ": " + reason;
                }

            } else if (messageObject.contains("{") && messageObject.contains("}")) {
                // Parses only from the first "{" to the first "}", so a nested object yields
                // malformed JSON and falls back to the raw message. For example,
                // {"error":"invalid_client","error_description":"x"} gives "invalid_client: x". A
                // missing key also throws and falls back.
                Map<String, Object> parsedMap = JsonUtil.toMap(messageObject.substring(
                        messageObject.indexOf("{"), messageObject.indexOf("}") + 1));
                errMsg = parsedMap.get("error").toString() + ": "
                        + parsedMap.get("error_description").toString();
            }
            if (errMsg == null) {
                errMsg = messageObject;
            }
        } catch (Exception e) {
            errMsg = messageObject;
        }
        return errMsg;
    }

    /**
     * Clears the in-memory token and the cached attribute entries, leaving the persisted connector
     * state as it is. The next getAccessToken finds no saved token in the attributes and generates
     * a new one.
     */
    @Override
    public void invalidateToken() {
        accessToken = null;
        Attributes<String, Object> connAtrributes = connectorInstance.getAttributes();
        // remove saved token details from connector attributes
        if (!Util.isEmpty(connAtrributes)) {
            connAtrributes.remove(ConnectionConstants.ACCESS_TOKEN);
            connAtrributes.remove(ConnectionConstants.ACCESS_TOKEN_TYPE);
            connAtrributes.remove(ConnectionConstants.ACCESS_TOKEN_VALIDITY);
            connAtrributes.remove(ConnectionConstants.ACCESS_TOKEN_CONFIG_HASHCODE);
        }
    }

}
