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
 * The `DFOLegalEntityDAO` class is responsible for executing legal entity specific operations.
 * This class extends the `DFOBaseDAO` class, inheriting basic functionality for data access operations.
 */
public class DFOLegalEntityDAO extends DFOBaseDAO {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOLegalEntityDAO.class);

    // Endpoint for LegalEntity entity in the API for interacting with DFO resource.
    private static final String lEGAL_ENTITY_ENDPOINT = "/data/LegalEntities";

    /**
     * This name appears in log and error messages and is returned by getDataEntityName for the
     * transfer object lookup, so changing it affects more than messages.
     */
    private static final String DFO_LEGAL_ENITITY_NAME = "LegalEntity";
    /**
     * Constructor to initialize the Legal Entity Data Access Object.
     *
     * @param environmentBaseURL The base URL of the Dynamics 365 environment.
     * @param httpExecutor       Instance for making HTTP requests to DFO.
     * @param pageSize           The page size for data retrieval operations.
     * @throws Exception if an exception occurs during initialization.
     */
    public DFOLegalEntityDAO(String environmentBaseURL, HttpRequestExecutor httpExecutor, Integer pageSize) throws Exception {
        super(environmentBaseURL, httpExecutor, pageSize);
    }

    /**
     * Retrieves the DFO API endpoint for legal entity operations.
     *
     * @return DFO Legal Entity API endpoint for data retrieval operations.
     */
    @Override
    String getDataEntityEndpoint() {
        return lEGAL_ENTITY_ENDPOINT;
    }

    /**
     * Updates the DFO Legal Entities data entity.
     * <p>
     * Attempting to update a Legal Entity is not supported in this connector.
     * This method will always throw a ConnectorException when invoked.
     *
     * @param t The DFOTransferObject to be updated.
     * @return N/A (Throws ConnectorException).
     * @throws ConnectorException Always throws a ConnectorException as the update operation is not supported.
     */
    @Override
    public DFOTransferObject update(DFOTransferObject t) throws ConnectorException {
        // Throws before any request is built, so an update attempt never reaches DFO.
        throw new ConnectorException("Update operation for " + DFO_LEGAL_ENITITY_NAME + " is not supported by the connector");
    }

    /**
     * Retrieves a Legal Entity by its unique identifier.
     *
     * @param id The unique identifier of the Legal Entity to retrieve.
     * @return The Legal Entity with the specified identifier.
     * @throws ConnectorException if an exception occurs during data retrieval.
     */

    @Override
    public DFOTransferObject getById(String id) throws ConnectorException {
        // The supplier form builds the message only when info logging is enabled.
        LOGGER.info(() -> "Getting " + DFO_LEGAL_ENITITY_NAME + " by id: " + id);
        StringBuilder url = new StringBuilder(getResourceEndpointURL());
        // Addresses one record by key. For an id the helper leaves unchanged, such as ABC, the URL
        // ends in /data/LegalEntities('ABC'). The id always passes through
        // prepareStringForHTTPCall before it is placed between the single quotes.
        url.append("('").append(DFOUTils.prepareStringForHTTPCall(id, true)).append("')");

        HttpRequest<?> legalEntitiesRequest = getHttpRequest(DFOConstants.HttpMethod.GET.name(),
                url.toString(),
                null,
                null,
                true);

        // The body is read as a raw Map and turned into a transfer object by parseResponse.
        // executeQuery adds the retry policy and wraps any failure in a ConnectorException.
        HttpResponse<Map> legalEntityResponse = DFOConnectionManager.executeQuery(
                Map.class, legalEntitiesRequest, getHttpExecutor());

        return parseResponse(legalEntityResponse);
    }

    /**
     * Retrieves the TransferObject name for reflection
     *
     * @return The DFO Legal Entity entity name.
     */
    @Override
    public String getDataEntityName() {
        return DFO_LEGAL_ENITITY_NAME;
    }
}
