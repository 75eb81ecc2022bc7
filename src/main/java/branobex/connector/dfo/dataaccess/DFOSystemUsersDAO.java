package branobex.connector.dfo.dataaccess;

import connector.common.logging.ConnectorLogger;

import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.dfo.DFOConstants;
import branobex.connector.dfo.DFOUTils;
import branobex.connector.dfo.model.DFOTransferObject;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;

/**
 * IdentityNow DFO System User data access object. DataAccess class should be used ONLY for communication with the resource (DFO)
 */
public class DFOSystemUsersDAO extends DFOBaseDAO {
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOSystemUsersDAO.class);

    /**
     * Create Connection for DFOSystemUsersDAO
     *
     * @param environmentBaseURL base URL to the DFO server
     * @param httpExecutor       custom HTTP request executor to pass to the connector.
     * @param pageSize           user page size.
     */
    public DFOSystemUsersDAO(String environmentBaseURL, HttpRequestExecutor httpExecutor, Integer pageSize) throws Exception {
        super(environmentBaseURL, httpExecutor, pageSize);
    }

    /**
     * Endpoint to get data entities of the DFO System Users
     */
    @Override
    String getDataEntityEndpoint() {
        return SYSTEM_USER_ENDPOINT;
    }

    /**
     * Method to fetch user data transfer object by its ID
     * @param id the id of the requested user
     * @return user data transfer object
     * @throws ConnectorException in case of exception raised while building or executing the HTTP call
     */
    @Override
    public DFOTransferObject getById(String id) throws ConnectorException {

        LOGGER.info(() -> "Getting SystemUser by id: " + id);

        StringBuilder urlBuilder = new StringBuilder(getResourceEndpointURL());
        // The id is escaped and wrapped in quotes inside parentheses as a key segment, so id
        // "admin" yields "<resource endpoint>('admin')". A raw id containing a quote or
        // parenthesis would change the path, so keep the escaping call.
        urlBuilder.append("(").append("'").append(DFOUTils.prepareStringForHTTPCall(id, true)).append("')");
        String url = urlBuilder.toString();

        HttpRequest httpRequest = getHttpRequest(DFOConstants.HttpMethod.GET.name(), url, null, null, true);
        // The body is read as a Map and handed to parseResponse, which builds the single returned
        // transfer object.
        HttpResponse legalEntityResponse = DFOConnectionManager.executeQuery(Map.class, httpRequest, getHttpExecutor());
        return parseResponse(legalEntityResponse);
    }

    /**
     * Return user data object entity string
     * @return {@value #DFO_SYSTEM_USER_ENTITY_NAME}
     */
    @Override
    public String getDataEntityName() {
        return DFO_SYSTEM_USER_ENTITY_NAME;
    }


    /**
     * @return this operation is not supported by DAO, creation of users is done from Azure Active Directory
     */
    @Override
    public DFOTransferObject create(DFOTransferObject transferObject) throws ConnectorException {
        // Creation always fails here, so callers must not route new users through this DAO.
        throw new ConnectorException("User creation is possible only through Azure Active Directory");
    }

    /**
     * @return this operation is not supported by DAO, deletion of users is done from Azure Active Directory
     */
    @Override
    public DFOTransferObject delete(DFOTransferObject t) throws ConnectorException {
        // Deletion always fails in the same way; this DAO only reads users.
        throw new ConnectorException("User deletion is possible only through Azure Active Directory");
    }

    /**
     * This relative path is returned by getDataEntityEndpoint and is the base of every system user
     * URL.
     */
    private static final String SYSTEM_USER_ENDPOINT = "/data/SystemUsers";
    private static final String DFO_SYSTEM_USER_ENTITY_NAME = "SystemUser";
}
