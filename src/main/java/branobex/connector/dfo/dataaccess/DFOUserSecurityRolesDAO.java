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
 * This DAO class is responsible for performing a API actions for the SecurityUserRoles.
 */
public class DFOUserSecurityRolesDAO extends DFOBaseDAO {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOUserSecurityRolesDAO.class);

    private static final String USER_SECURITY_ROLES_ENDPOINT = "/data/SecurityUserRoles";
    private static final String DFO_USER_SECURITY_ROLE_ENTITY_NAME = "SecurityUserRole";

    /**
     * Constructor.
     *
     * @param environmentBaseURL the environment base URL
     * @param httpExecutor        the HTTP request executor
     * @param pageSize           the page size to set for the DAO
     * @throws Exception thrown with any error occurs
     */
    public DFOUserSecurityRolesDAO(String environmentBaseURL, HttpRequestExecutor httpExecutor, Integer pageSize) throws Exception {
        super(environmentBaseURL, httpExecutor, pageSize);
    }

    /**
     * @see DFOBaseDAO#create
     */
    @Override
    public DFOTransferObject create(DFOTransferObject transferObject) throws ConnectorException {

        LOGGER.debug(() -> {
            return "Performing POST on: " + getDataEntityName() + " with the given payload: " + transferObject.getPayload();
        });

        // Build request URL for calling API
        String url = getResourceEndpointURL();

        // Execute request
        HttpRequest httpRequest = getHttpRequest(DFOConstants.HttpMethod.POST.name(), url, transferObject.getPayload(), null, false);
        // The payload goes to the plain entity set URL, because the new assignment has no key yet.
        HttpResponse httpResponse = DFOConnectionManager.executeQuery(Map.class, httpRequest, getHttpExecutor());

        // Fill transfer object with the response
        return parseResponse(httpResponse);
    }

    /**
     * the DFO API doesn't provide a way to delete role object -- only remove the assigned role from user,
     * so this method for achieving the same, we required only two identifiers of the role and user
     * to perform the remove action.
     *
     * @see DFOBaseDAO#delete
     */
    @Override
    public DFOTransferObject delete(DFOTransferObject transferObject) throws ConnectorException {

        LOGGER.debug(() -> {
            return "Performing DELETE on: " + getDataEntityName() + " with the given payload: " + transferObject.getPayload();
        });

        // Address the entry by its composite key of user id and security role identifier
        Map userObjectPayload = transferObject.getPayload();
        StringBuilder endpointBuilder = new StringBuilder(getResourceEndpointURL());

        // The key is appended to the resource endpoint URL as
        // UserId='…',SecurityRoleIdentifier='…' in parentheses. Both values go through
        // prepareStringForHTTPCall so they fit inside the quotes. For example, with UserId "jdoe"
        // and SecurityRoleIdentifier "R1", and the helper leaving them unchanged, the result is
        // …/data/SecurityUserRoles(UserId='jdoe',SecurityRoleIdentifier='R1'). Both payload values
        // are cast to String, so a value of another type fails with ClassCastException.
        endpointBuilder.append("(")
                .append("UserId")
                .append("=")
                .append("'" + DFOUTils.prepareStringForHTTPCall(((String) userObjectPayload.get("UserId")), true) + "'")
                .append(",")
                .append("SecurityRoleIdentifier")
                .append("=")
                .append("'" + DFOUTils.prepareStringForHTTPCall(((String) userObjectPayload.get("SecurityRoleIdentifier")), true) + "'")
                .append(")");

        // Build request URL for calling API
        String url = endpointBuilder.toString();

        // Execute request
        HttpRequest httpRequest = getHttpRequest(DFOConstants.HttpMethod.DELETE.name(), url, null, null, false);
        // Only the assignment named by the key is removed. The request sends no body.
        HttpResponse httpResponse = DFOConnectionManager.executeQuery(Map.class, httpRequest, getHttpExecutor());

        // Fill transfer object with the response
        return parseResponse(httpResponse);
    }

    /**
     * @see DFOBaseDAO#getDataEntityEndpoint()
     */
    @Override
    String getDataEntityEndpoint() {
        return USER_SECURITY_ROLES_ENDPOINT;
    }

    /**
     * @throws ConnectorException always thrown a Connector Exception as method doesn't supported
     * @see DFOBaseDAO#getById(String)
     */
    @Override
    public DFOTransferObject getById(String id) throws ConnectorException {
        // Single entries are never fetched here. Callers get this exception whatever id they pass.
        throw new ConnectorException("The DAO class doesn't support getById operation");
    }


    @Override
    public String getDataEntityName() {
        // Within this class the entity name only appears in debug messages.
        return DFO_USER_SECURITY_ROLE_ENTITY_NAME;
    }
}
