package branobex.connector.azuread.oauth.client;

/**
 * This class provides the object of an appropriate client depending on the grant type.
 */
public class AccessTokenClientFactory {


    /**
     * Factory method that provides an appropriate client based on the grant type.
     *
     * @param grantType For which this factory method needs to retrieve the client object.
     * @param configDetails the oauth configuration details contains a group of configuration parameters related to oauth client.
     * @return the access token client.
     * @throws Exception if the grant type is not supported or the credentials cannot be built.
     */
    public static BaseAccessTokenClient getAccessTokenClient(String grantType, OAuthConfigurationDetails configDetails) throws Exception {

        BaseAccessTokenClient tokenClient = null;
        // A null grant type throws NullPointerException here, because a switch on a String
        // dereferences it. Matching is exact and case-sensitive.
        switch (grantType) {
            case "CLIENT_CREDENTIALS":
                tokenClient = new ClientCredentialsClient();
                break;
            case "SAML_BEARER_ASSERTION":
                tokenClient = new SAMLBearerAssertionClient();
                break;
            case "CERTIFICATE_CREDENTIALS":
                tokenClient = new CertificateCredentialsClient();
                break;
            // The refresh-token grant is handled by the auth code client.
            case "REFRESH_TOKEN":
                tokenClient = new AuthCodeClient();
                break;
            default:
                throw new Exception("azuread_validation_err_incorrect_grant_type" + ": " + grantType);
        }
        // Config details must be set before buildCredentials, which reads every credential from
        // them.
        if (tokenClient != null) {
            tokenClient.setConfigDetails(configDetails);
            tokenClient.buildCredentials();
        }
        return tokenClient;
    }

}
