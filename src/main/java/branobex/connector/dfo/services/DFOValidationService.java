package branobex.connector.dfo.services;

import connector.common.logging.ConnectorLogger;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.oauth.client.OAuthConfigurationDetails;
import branobex.connector.dfo.DAORegistry;
import branobex.connector.dfo.dataaccess.DFOBaseDAO;
import branobex.connector.dfo.dataaccess.DFOLegalEntityDAO;
import branobex.connector.dfo.model.DFOTransferObject;
import branobex.connector.dynamics365.D365ExceptionBucket;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.connector.microsoft.rest.objects.v1.AccessToken;
import branobex.tools.Util;

/**
 * Service implementation for validating DFO Entity retrieval
 */
public class DFOValidationService extends DFOBaseService
{
    /**
     * Constructor instantiates a DFOValidation Service object
     *
     * @param oauthConfigurationDetails OAuth 2.0 Configuration for the environment
     * @param baseEnvironmentURL        base URL for the environment
     * @param pageSize                  pageSize of the request
     * @param grantType                 grant type for the token request
     * @param tokenManager              access token manager for the environment
     */
    public DFOValidationService(OAuthConfigurationDetails oauthConfigurationDetails, String baseEnvironmentURL, int pageSize, String grantType, AccessTokenManager tokenManager)
    {
        super(oauthConfigurationDetails, baseEnvironmentURL, pageSize, grantType, tokenManager);
    }

    /**
     * Validate connector service by acquiring an AccessToken and attempting to connect to a single instance of the DFO Resource's implementation.
     *
     * @return true if the connector is OK; failures are reported by throwing an exception
     * @throws ConnectorException exception related to call failures, authentication related problem, or anything else that could go wrong
     */
    public boolean validateService() throws ConnectorException
    {
        // get the access token
        LOGGER.debug(() -> "Getting AccessToken from the AccessTokenManager");
        // Bucketizing the Token Manger call to make sure Connector handles the exception properly.
        AccessToken accessToken;
        try
        {
            accessToken = getTokenManager().getAccessToken();
        }
        catch (Exception e)
        {
            // The bucketed exception replaces the original one, and the token request is not
            // retried.
            throw D365ExceptionBucket.exceptionBucketing(e);
        }

        // if token is absent, throw connector exception indicating error in access token
        if (null == accessToken)
        {
            throw new ConnectorException("Access Token is null! Connector failed to create oAuth2.0 Access Token");
        }

        // The two values are read into final locals so the lazily built debug message captures
        // only them.
        final String type = accessToken.getType();
        final Long expiresIn = accessToken.getExpiresIn();
        LOGGER.debug(() -> "AccessToken received from the AccessTokenManager: Type: " + type + ", Expires in: " + expiresIn);

        //Generate an http executor
        LOGGER.debug(() -> "Using the generated AccessToken to confirm the valid authenticity");
        final HttpRequestExecutor executor = getHttpExecutor();
        DFOTransferObject transferObject = null;
        // There is no catch, so exceptions from the lookup propagate unchanged, while the executor
        // is still closed on both success and failure.
        try
        {
            // Try to load single DFO Entity from the FnO instance
            transferObject = getDaOObject(executor).getSingleObject();
        }
        finally
        {
            // The null check keeps the finally block from throwing a NullPointerException that
            // would replace any exception raised by the call.
            if (null != executor)
            {
                executor.close();
                LOGGER.debug(() -> "Successfully closed the HTTP executor object used for communication");
            }
        }

        // This is logged once the call returns, before the result is checked, so it does not mean
        // the token was accepted.
        LOGGER.info(() -> "Check for authenticity of the AccessToken completed using the generated AccessToken");

        //return true if OK response is obtained else throw exception
        if (transferObject.isSuccessful() && !Util.isEmpty(transferObject.getValues()))
        {
            final int responseSize = transferObject.getValues().size();
            LOGGER.debug(() -> "Call to the managed system was successful. Requested values received. Size: " + responseSize);
            return true;
        }
        else
        {
            // get error string
            LOGGER.debug(() -> "Call to the managed system was unsuccessful. Processing the error report.");
            // This branch also runs when the call succeeded but returned no values, so a reachable
            // environment with no records still fails validation.
            String errorMessage = transferObject.getErrorString();
            // A null or empty error string is replaced so the thrown exception always carries a
            // message.
            if (Util.isNullOrEmpty(errorMessage))
            {
                errorMessage = "Unknown Error Occurred"
                        + " :: "
                        + "Connector failed to connect to the Dynamics365 Finance and Operations Environment using the generated Access Token";
            }
            throw new ConnectorException(errorMessage);
        }
    }

    /**
     * Returns the DAO for DFO Legal Entity Resource
     *
     * @param executor HttpRequestExecutor that can be used to initialize the DAO
     * @return the instance of DAO concrete implementation for response transformation
     * @throws ConnectorException exception that occurred during object creation
     */
    public DFOLegalEntityDAO getDaOObject(final HttpRequestExecutor executor) throws ConnectorException
    {
        // Class.cast throws ClassCastException if the registry returns another DAO type, and
        // passes a null result through as null.
        return DFOLegalEntityDAO.class.cast(DFOBaseDAO.getDAOImplementationByType(
                getBaseEnvironmentURL(),
                executor,
                getPageSize(),
                DAORegistry.DFO_LEGAL_ENTITY_DAO
        ));
    }

    /**
     * Logger
     */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOValidationService.class);

}
