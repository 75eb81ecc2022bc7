package branobex.connector.azuread.model.v1;

/**
 * Credentials a token service can be built from. No caller reads them yet: a token service made
 * from credentials alone hands out no token (see AzureTokenService).
 */
public class AzureADCredentials {
}
