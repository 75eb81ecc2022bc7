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
 * The `DFOSecurityRoleDAO` class is responsible for managing data access operations related to security roles in a DFO (Dynamics 365 Finance and Operations) environment.
 * It extends the `DFOBaseDAO` class, inheriting basic functionality for data access operations.
 */
public class DFOSecurityRoleDAO extends DFOBaseDAO {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOSecurityRoleDAO.class);

    // Endpoint for SecurityRole entity in the API for interacting with DFO resource.
    private static final String SECURITY_ROLE_ENDPOINT = "/data/SecurityRoles";

    /**
     * This name appears in the update error message and is returned by getDataEntityName for the
     * transfer object lookup, so renaming it affects more than messages.
     */
    private static final String SECURITY_ROLE_DATA_ENTITY_NAME = "SecurityRole";

    /**
     * Constructor to initialize the Security Role Data Access Object.
     *
     * @param environmentBaseURL The base URL of the Dynamics 365 environment.
     * @param httpExecutor       Instance for making HTTP requests to DFO.
     * @param pageSize           The page size for data retrieval operations.
     * @throws Exception if an exception occurs during initialization.
     */
    public DFOSecurityRoleDAO(String environmentBaseURL, HttpRequestExecutor httpExecutor, Integer pageSize) throws Exception {
        super(environmentBaseURL, httpExecutor, pageSize);
    }

    /**
     * Retrieves the DFO API endpoint for security role operations.
     *
     * @return DFO Security Role API endpoint for data retrieval operations.
     */
    @Override
    String getDataEntityEndpoint() {
        return SECURITY_ROLE_ENDPOINT;
    }

    /**
     * Updates the DFO Security Role data entity.
     * <p>
     * Attempting to update a Security Role is not supported in this connector.
     * This method will always throw a ConnectorException when invoked.
     *
     * @param t The DFOTransferObject to be updated.
     * @return N/A (Throws ConnectorException).
     * @throws ConnectorException Always throws a ConnectorException as the update operation is not supported.
     */
    @Override
    public DFOTransferObject update(DFOTransferObject t) throws ConnectorException {
        // Throws before any request is built, so an update attempt never reaches DFO.
        throw new ConnectorException("Update operation for " + SECURITY_ROLE_DATA_ENTITY_NAME + " is not supported by the connector");
    }

    /**
     * Retrieves a Security Role by its unique identifier.
     *
     * @param id The unique identifier of the Security Role to retrieve.
     * @return The Security Role with the specified identifier.
     * @throws ConnectorException if an exception occurs during data retrieval.
     */
    @Override
    public DFOTransferObject getById(String id) throws ConnectorException {
        // Uses a fixed label rather than SECURITY_ROLE_DATA_ENTITY_NAME. The supplier builds the
        // message only when info logging is enabled.
        LOGGER.info(() -> "Getting Security Role by id: " + id);
        StringBuilder url = new StringBuilder(getResourceEndpointURL());
        // Addresses one record by key. For an id the helper leaves unchanged, such as ABC, the URL
        // ends in /data/SecurityRoles('ABC'). The id always passes through
        // prepareStringForHTTPCall before it is placed between the single quotes.
        url.append("('").append(DFOUTils.prepareStringForHTTPCall(id, true)).append("')");

        // The request is constructed directly here rather than through getHttpRequest.
        HttpRequest<?> legalEntitiesRequest = new HttpRequest<>(DFOConstants.HttpMethod.GET.name(),
                url.toString(),
                null,
                null,
                true);

        // The body is read as a raw Map and converted by parseResponse. executeQuery adds the
        // retry policy and wraps any failure in a ConnectorException.
        HttpResponse<Map> legalEntityResponse = DFOConnectionManager.executeQuery(
                Map.class, legalEntitiesRequest, getHttpExecutor());

        return parseResponse(legalEntityResponse);
    }

    /**
     * Retrieves the TransferObject name for reflection
     *
     * @return The DFO Security Role entity name.
     */
    @Override
    public String getDataEntityName() {
        return SECURITY_ROLE_DATA_ENTITY_NAME;
    }
}
