/*
 * Obtains an OAuth access token by authenticating with a JWT client assertion that carries the
 * SHA-1 thumbprint of an X.509 certificate. buildCredentials copies settings from configDetails
 * into the fields, and validate then rejects missing ones, so buildCredentials must run before
 * validate and buildTokenRequestParams. executeTokenRequest passes the attribute map from
 * buildTokenRequestParams to the inner JWTClientBuilder. The builder turns that map into
 * JwtGrantCredentials and form parameters, runs the token client and flattens the token into a
 * map. Its build override rewrites the form into a client_credentials request with a
 * client_assertion. The token, thumbprint and assertion are each registered with LogContext as
 * sensitive values.
 */
package branobex.connector.azuread.oauth.client;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.client.OAuth2JwtClient;
import connector.common.oauth2.common.credentials.Credentials;
import connector.common.oauth2.common.credentials.JwtGrantCredentials;
import connector.common.oauth2.common.token.OAuthToken;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureUtils;

/**
 * The Class CertificateCredentialsClient.
 */
public class CertificateCredentialsClient extends BaseAccessTokenClient
{
    
    /**
     * The Client id.
     */
    private String clientId;

    /**
     * Sent as the client_secret form parameter; validate does not require it, so it may be null.
     */
    private String clientSecret;

    /**
     * The scope.
     */
    private String scope;
    
    /**
     * The private key.
     */
    private String privateKey;

    /**
     * The private key password.
     */
    private String privateKeyPassword;

    /**
     * The certificate.
     */
    private String certificate;

    /**
     * The domain.
     */
    private String domain;
    
    /**
     * The grant type.
     */
    private String grantType;
       
    
    /**
     * The logger.
     */
    private static ConnectorLogger _log = ConnectorLogger.getLogger(branobex.connector.azuread.oauth.client.CertificateCredentialsClient.class);
    
    /**
     * Instantiates a new certificate credentials client.
     */
    public CertificateCredentialsClient() {
        super();
        // Within this class grantType is only read by toString and hashCode.
        this.grantType = "CLIENT_CREDENTIALS";
    }
    
    /**
     * Build credentials.
     */
    @Override
    public void buildCredentials() {
                // Each value is read from the inherited configDetails; nothing is trimmed or
                // checked here, so validate must follow before a request is built.
                this.clientId = configDetails.getClientID();
                this.domain = configDetails.getDomain();
                this.privateKey = configDetails.getPrivateKey();
                this.privateKeyPassword = configDetails.getPrivateKeyPassword();
                this.certificate = configDetails.getCertificate();
                this.clientSecret = configDetails.getClientSecret();
                this.scope = configDetails.getScope();
    }
    
    /**
     * Validate.
     *
     * @return true, if successful
     * @throws ConnectorException the connector exception
     */
    @Override
    public boolean validate() throws ConnectorException {
            
            // Four settings are mandatory; scope, domain and clientSecret may be empty and still
            // pass.
            if(AzureUtils.isNullOrEmpty(clientId) || AzureUtils.isNullOrEmpty(privateKey) ||
                    AzureUtils.isNullOrEmpty(privateKeyPassword) || AzureUtils.isNullOrEmpty(certificate)){
                // The log line and exception key name no field, so the caller cannot tell which of
                // the four was missing.
                _log.error(()->"Configuration Validation for Certificate Credentials Grant Type Failed : Required parameter is missing");
                throw new ConnectorException("azuread_validation_err_missing_config_attr");
            }
            return true;
      }
    
    /**
     * Builds the token request params.
     *
     * @return the map
     */
    @Override
    public Map<String, Object> buildTokenRequestParams() {            
            // The keys placed here are the ones JWTClientBuilder reads back: token_url, client_id,
            // oAuthJwtHeader, oAuthJwtPayload, private_key, private_key_password and
            // oauth_request_parameters.
            Map<String, Object> JWTRequest = new HashMap<>();
            // The token URL serves both as the JWT audience and as the endpoint the request is
            // posted to.
            String Audience = configDetails.getTokenURL();
            // Epoch seconds are used by truncating milliseconds; a clock of 1,000,999 ms gives
            // 1000.
            long now = new Date().getTime() / 1000;
            String thumbprint;
            try {
                // The thumbprint is computed from the certificate field, which keeps the
                // certificate text. If parsing fails, the request is not built.
                thumbprint = base64EncodedValue(certificate);
            } catch (Exception e) {
                _log.error(()->"Certificate not generated because : ", e);
                // The checked parsing failure is rethrown unchecked so the method keeps its
                // exception-free signature.
                throw new IllegalStateException("Certificate thumbprint could not be generated", e);
            }

            Map<String, String> header = new HashMap<String, String>();
            header.put("alg", "RS256");
            header.put("typ", "JWT");
            // x5t carries the certificate thumbprint so the server can find the matching public
            // key.
            header.put("x5t", thumbprint);

            Map<String, String> payload = new HashMap<String, String>();
            payload.put("iss", clientId);
            payload.put("sub", clientId);
            payload.put("aud", Audience);
            // exp is the fixed string "15" rather than a value derived from now.
            // prepareJwtCredentials lifts it out of the payload and hands it to
            // JwtGrantCredentials as its own argument.
            payload.put("exp", String.valueOf(15L));
            payload.put("iat", String.valueOf(now));
            payload.put("nbf", String.valueOf(now));
            // Copying the header entries leaves alg, typ and x5t in the payload as well.
            // prepareJwtCredentials removes only iss, aud, sub and exp, so these stay among the
            // extra claims.
            payload.putAll(header);
            
            JWTRequest.put("token_url", Audience);
            JWTRequest.put("grant_type", "JWT_BEARER");
            JWTRequest.put("client_id", clientId);
            JWTRequest.put("oAuthJwtHeader", header);
            JWTRequest.put("oAuthJwtPayload", payload);
            JWTRequest.put("private_key", privateKey);
            JWTRequest.put("private_key_password", privateKeyPassword);

            Map<String, String> additionalParams = new HashMap<String, String>();

            // These entries become form body parameters through prepareAdditionalBodyParams, and
            // each value must be a String to survive its cast.
            additionalParams.put("client_id", clientId);
            additionalParams.put("client_secret", clientSecret);
            additionalParams.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
            additionalParams.put("scope", this.scope);
            // The claims parameter is added only when the CAE flag is set; otherwise the form
            // carries no claims entry at all.
            if(configDetails.getCaeFlag()){
        		additionalParams.put("claims", getClaimsParameter());
        	}

            JWTRequest.put("oauth_request_parameters", additionalParams);

            return JWTRequest;
    }

    
    /**
     * Execute token request.
     *
     * @return the map
     */
    @Override
    public Map<String, Object> executeTokenRequest() throws Exception {
        Map<String, Object> tokenMap = null;
        
        // Each call builds a fresh builder with forceRefresh false, so no builder state is kept
        // between token requests.
        JWTClientBuilder jwtBuilder = new JWTClientBuilder(false);
        try {
            tokenMap = jwtBuilder.getOAuthClient(buildTokenRequestParams());
            // The token is registered as sensitive before anything else is logged, so later log
            // output can mask it.
            LogContext.addSensitiveValue(tokenMap.get("access_token"));
            _log.info(()->"Request completed and Access token generated Successfully");
        } catch (Exception e1) {

            _log.error(()->"Exception while generating access token ", e1);
            // Any failure, including a bad certificate, is rethrown as ConnectorException. The
            // message holds only the exception's text, and the original is not attached as the
            // cause.
            throw new ConnectorException("Exception : " + e1);
        }
        return tokenMap;
    }
    
    /**
     * Gets the base 64 encoded value of X.509 thumbprint
     *
     * @param certificate
     * @return String
     * @throws CertificateException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    private String base64EncodedValue(String certificate)
            throws CertificateException, UnsupportedEncodingException, NoSuchAlgorithmException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // The certificate text is turned into UTF-8 bytes for CertificateFactory, so the field
        // must hold a textual encoding such as PEM.
        Certificate cc = factory.generateCertificate(
                new ByteArrayInputStream(certificate.getBytes("utf-8")));
        MessageDigest digester = MessageDigest.getInstance("SHA-1");
        // The digest covers the DER encoding from getEncoded. SHA-1 yields 20 bytes, which encode
        // comes out as 27 URL-safe characters with no padding.
        String base64EncodedValue = encode(digester.digest(cc.getEncoded()));
        LogContext.addSensitiveValue(base64EncodedValue);
        return base64EncodedValue;
    }
    
    /**
     * The Class JWTClientBuilder.
     * Helper class for token generation by form parameters.
     */
    public class JWTClientBuilder extends OAuth2JwtClient.OAuth2JwtBuilder {

        /**
         * Instantiates a new JWT client builder.
         *
         * @param forceRefresh the force refresh
         */
        public JWTClientBuilder(boolean forceRefresh) {
            // forceRefresh is passed on unchanged to OAuth2JwtBuilder.
            super(forceRefresh);
        }

        /**
         * This method build the request params for JWT client to generate access token.
         *
         * @throws Exception the exception
         */
        @Override
        protected void build() throws Exception {
            // The superclass fills requestParams first, and the edits below then overwrite or
            // rename its entries.
            super.build();
            // This overrides whatever grant type the superclass wrote.
            requestParams.put("grant_type",
                    "client_credentials");

            // The signed JWT is moved from the assertion key to client_assertion, which pairs with
            // the client_assertion_type form parameter. If no assertion was present, null is
            // stored under client_assertion.
            String assertion = (String)requestParams.get("assertion");
            requestParams.remove("assertion");
            requestParams.put("client_assertion", assertion);
            // Any client_secret entry left after super.build() is dropped, so authentication rests
            // on the assertion alone.
            requestParams.remove("client_secret");
        }
        
        /**
         * Prepares the token client builder and executes it as per params in map. 
         * Returns a map containing json response of token.
         *
         * @param oauth2Attributes the oauth 2 attributes
         * @return the OAuth 2 client
         * @throws Exception the exception
         */
        public Map<String, Object> getOAuthClient(Map<String, Object> oauth2Attributes) throws Exception {
        	Map<String, Object> tokenMap = null;
            // The request runs on a new JWTClientBuilder, not on this instance. The enclosing
            // builder only serves as the entry point, while the new one applies the build
            // override.
            BaseTokenClient.OAuth2TokenClientBuilder builder = new JWTClientBuilder(false);
            Map<String, Object> oauthParameters = (Map<String, Object>) oauth2Attributes
                    .get("oauth_request_parameters");

            // Prepare and Set Credentials
            Credentials oauthCredentails = prepareJwtCredentials(oauth2Attributes);
            builder.setOAuthCredentials(oauthCredentails);

            // Set TokenURL
            builder.setTokenUrl((String) oauth2Attributes.get("token_url"));

            // Prepare form parameters and add in Builder
            prepareAdditionalBodyParams(builder, oauthParameters);

            // Prepare Token Client
            BaseTokenClient tokenGenerator = builder.init();

            // Initiate Request for getting Token

            OAuthToken token = tokenGenerator.needsRefresh() ? tokenGenerator.generateToken() : tokenGenerator.getToken();
            LogContext.addSensitiveValue(token.getAccessToken());
            // The token is flattened into five keys: access_token, token_type, scope, expires_in
            // and expires_at.
            tokenMap = new HashMap<>();
            tokenMap.put("access_token", token.getAccessToken());
            tokenMap.put("token_type", token.getTokenType());
            tokenMap.put("scope", token.getScope());
            tokenMap.put("expires_in", token.getExpiresIn());
            tokenMap.put("expires_at", token.getExpiresAt());

            return tokenMap;

        }
        
        
        /**
         * Prepare additional params.
         *
         * @param builder the builder
         * @param oauthParameters the oauth parameters
         */
        private void prepareAdditionalBodyParams(BaseTokenClient.OAuth2TokenClientBuilder builder, Map<String, Object> oauthParameters) {

            // Prepare form parameters and Add in Builder
            if (!Util.isEmpty(oauthParameters)) {
                // Each value is cast to String, so a non-String value in the map raises
                // ClassCastException.
                for (Map.Entry<String, Object> oauthParams : oauthParameters.entrySet()) {
                    builder.addRequestParameter(oauthParams.getKey(), (String)oauthParams.getValue());
                }
            }
        }
        
        /**
         * Prepare Jwt credentials.
         *
         * @param oauth2Attributes the oauth2Attributes for jwt
         * @return the credentials
         */
        private Credentials prepareJwtCredentials(Map<String, Object> oauth2Attributes){
            // The payload is copied into a new map, so the removals below leave the caller's map
            // untouched.
            Map<String, Object> oauthJwtPayload = (Map<String, Object>) oauth2Attributes.get("oAuthJwtPayload");
            Map<String, String> jwtPayload = new HashMap<String, String>();
            // The raw cast relies on every payload value being a String, which holds for maps
            // built by buildTokenRequestParams.
            jwtPayload.putAll((Map<String, String>)(Map) oauthJwtPayload);
            
            String issuer = jwtPayload.get("iss");
            String audience = jwtPayload.get("aud");
            String subject = jwtPayload.get("sub");
            String exp = jwtPayload.get("exp");

            // Removing the four standard claims leaves only the extra claims for the jwtPayload
            // argument. From buildTokenRequestParams these are iat, nbf, alg, typ and x5t.
            jwtPayload.remove("iss");
            jwtPayload.remove("aud");
            jwtPayload.remove("sub");
            jwtPayload.remove("exp");

            // buildTokenRequestParams puts no top-level client_secret key, so for its maps the
            // secret argument here is null; the secret travels only inside
            // oauth_request_parameters.
            JwtGrantCredentials credentials = new JwtGrantCredentials(
                    (String) oauth2Attributes.get("client_id"), 
                    (String) oauth2Attributes.get("client_secret"), 
                    issuer, 
                    audience, 
                    subject, 
                    exp, 
                    (String) oauth2Attributes.get("private_key"), 
                    (String) oauth2Attributes.get("private_key_password"), 
                    (Map<String, String>) oauth2Attributes.get("oAuthJwtHeader"), 
                    jwtPayload
                    );
            return credentials;
        }
        
        @SensitiveTraceReturn
        public String prepareJWTAssertion(Map<String, Object> oauth2Attributes)throws Exception {
            // Builds the same credentials a token request would use, then signs them through the
            // inherited constructJWTAssertion.
            Credentials credentails = prepareJwtCredentials(oauth2Attributes);
            String jwtAssertion = constructJWTAssertion((JwtGrantCredentials)credentails);
            LogContext.addSensitiveValue(jwtAssertion);
            return jwtAssertion;
            
        }

    }
    
    /**
     * Returns a signed assertion without going through getOAuthClient. Because the parameters are
     * rebuilt, iat and nbf take the current time of this call.
     */
    @SensitiveTraceReturn
    public String getJWTAssertion() throws Exception{
        JWTClientBuilder builder = new JWTClientBuilder(false);
        // This calls buildTokenRequestParams() again, which recomputes the thumbprint from the
        // certificate field.
        return builder.prepareJWTAssertion(buildTokenRequestParams());
    }

    /**
     * Encode.
     *
     * @param value the value
     * @return the string
     */
    @SensitiveTraceReturn
    private String encode(byte[] value) {
        // Uses the URL-safe alphabet with padding stripped, as the x5t header expects.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
    
    @Override
    public String toString() {
        // The four secret fields are printed as fixed masks, while clientId, scope, domain and
        // grantType appear in clear.
        return "CertificateCredentialsClient  clientId=" +  clientId + ", scope=" + scope
                + ", privateKey=*********, privateKeyPassword=********, certificate=*****, domain=" + domain
                + ", clientSecret= ****, grantType=" + grantType + "]";
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier scheme: each field folds in as result = 31 * result +
        // fieldHash, and a null field adds 0. Int overflow simply wraps.
        final int prime = 31;
        int result = 1;
        // The hash covers secrets and the certificate field.
        result = (prime * result) + ((this.certificate == null) ? 0 : this.certificate.hashCode());
        result = (prime * result) + ((this.clientId == null) ? 0 : this.clientId.hashCode());
        result = (prime * result) + ((this.domain == null) ? 0 : this.domain.hashCode());
        result = (prime * result) + ((this.grantType == null) ? 0 : this.grantType.hashCode());
        result = (prime * result) + ((this.privateKey == null) ? 0 : this.privateKey.hashCode());
        result = (prime * result) + ((this.privateKeyPassword == null) ? 0 : this.privateKeyPassword.hashCode());
        result = (prime * result) + ((this.scope == null) ? 0 : this.scope.hashCode());
        result = (prime * result) + ((this.clientSecret == null) ? 0 : this.clientSecret.hashCode());
        return result;
    }
}
