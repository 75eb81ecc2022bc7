/*
 * Creates and deletes SecurityUserRoleOrganizations records by building HTTP requests with the
 * inherited helpers. Create sends the transfer object's payload as the body of a POST to the
 * entity's resource URL. Delete instead turns four payload values into a composite-key path and
 * sends a DELETE with no body. Both run the request through DFOConnectionManager.executeQuery with
 * the shared executor and return parseResponse's result. Update and getById always throw
 * ConnectorException.
 */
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
 * DAO class for the SecurityUserRoleOrganizations data entity.
 * Supports create and delete operations.
 * 
 * @see DFOBaseDAO
 */
public class DFOUserRoleOrganizationDAO extends DFOBaseDAO {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOUserRoleOrganizationDAO.class);

	/**
	 * Relative path that getDataEntityEndpoint returns for this entity.
	 */
	private static final String USER_ROLE_ORG_ENDPOINT = "/data/SecurityUserRoleOrganizations";

	private static final String DFO_USER_ROLE_ORG_DATA_ENTITY_NAME = "SecurityUserRoleOrganizations";

	/**
	 * Qualified enum type name written directly before the quoted OrganizationType value in the
	 * delete key, forming a typed enum literal rather than a plain string.
	 */
	private static final String DFO_ORGANIZATION_TYPE_ENUM = "Microsoft.Dynamics.DataEntities.OMInternalOrganizationType";

	/**
	 * Parametrized constructor
	 * 
	 * @param environmentBaseURL - the D365FO environment url (OData endpoint)
	 * @param httpExecutor HTTP Executor wrapper
	 * @param pageSize  - number of entities per page
	 * @throws Exception
	 */
	public DFOUserRoleOrganizationDAO(String environmentBaseURL, HttpRequestExecutor httpExecutor, Integer pageSize)
			throws Exception {
		super(environmentBaseURL, httpExecutor, pageSize);
	}

	@Override
	public DFOTransferObject create(DFOTransferObject transferObject) throws ConnectorException {
		LOGGER.debug(() -> {
			return "Performing POST on: " + this.getDataEntityName() + " with the given payload: "
					+ transferObject.getPayload();
		});
		String dataEntityResourceEndpointURL = this.getResourceEndpointURL();

		// The payload map goes out unchanged as the request body, so it must already hold the
		// entity's field names.
		HttpRequest httpRequest = this.getHttpRequest(DFOConstants.HttpMethod.POST.name(), dataEntityResourceEndpointURL,
				transferObject.getPayload(), null, false);

		HttpResponse jsonObjectHttpResponse = DFOConnectionManager.executeQuery(Map.class, httpRequest,
				this.getHttpExecutor());
		return parseResponse(jsonObjectHttpResponse);
	}

	@Override
	public DFOTransferObject delete(DFOTransferObject transferObject) throws ConnectorException {
		LOGGER.debug(() -> {
			return "Performing DELETE on: " + this.getDataEntityName() + " with the given payload: "
					+ transferObject.getPayload();
		});

		String dataEntityResourceEndpointURL = this.getResourceEndpointURL();

		// The entity has a composite key, so the record is addressed as
		// (UserId='..',SecurityRoleIdentifier='..',OrganizationId='..',OrganizationType=<enum type>'..')
		Map keysToQueryParams = transferObject.getPayload();

		// With UserId u1, SecurityRoleIdentifier r1, OrganizationId o1 and OrganizationType Legal,
		// the result is the resource URL followed by
		// (UserId='u1',SecurityRoleIdentifier='r1',OrganizationId='o1',OrganizationType=<enum
		// type>'Legal'). Only the first three values pass through prepareStringForHTTPCall, while
		// OrganizationType is appended as given. A missing OrganizationType therefore appears as
		// the text null. A non-String value under any key throws ClassCastException.
		StringBuilder dataEntityWithKeys = new StringBuilder(dataEntityResourceEndpointURL).append("(")
		.append("UserId").append("=").append("'")
		.append(DFOUTils.prepareStringForHTTPCall((String) keysToQueryParams.get("UserId"),true))
		.append("'").append(",").append("SecurityRoleIdentifier").append("=").append("'")
		.append(DFOUTils.prepareStringForHTTPCall((String) keysToQueryParams.get("SecurityRoleIdentifier"),true))
		.append("'").append(",").append("OrganizationId").append("=").append("'")
		.append(DFOUTils.prepareStringForHTTPCall((String) keysToQueryParams.get("OrganizationId"),true))
		.append("'").append(",").append("OrganizationType").append("=")
		.append(DFO_ORGANIZATION_TYPE_ENUM).append("'")
		.append((String) keysToQueryParams.get("OrganizationType")).append("'")
		.append(")");

		// The record is identified only by the key path, so no body is sent.
		HttpRequest httpRequest = this.getHttpRequest(DFOConstants.HttpMethod.DELETE.name(), dataEntityWithKeys.toString(), null,
				null, false);

		HttpResponse jsonObjectHttpResponse = DFOConnectionManager.executeQuery(Map.class, httpRequest,
				this.getHttpExecutor());

		return parseResponse(jsonObjectHttpResponse);
	}

	@Override
	String getDataEntityEndpoint() {
		return USER_ROLE_ORG_ENDPOINT;
	}

	/**
	 * Always throws whatever the input, so changing an assignment takes a delete followed by a
	 * create.
	 */
	@Override
	public DFOTransferObject update(DFOTransferObject t) throws ConnectorException {
		// SecurityUserRoleOrganizations do not support update operation
		throw new ConnectorException(
				"Update operation for " + DFO_USER_ROLE_ORG_DATA_ENTITY_NAME + " is not supported by the connector");
	}

	/**
	 * Throws for every id, since one string cannot carry the four-part composite key.
	 */
	@Override
	public DFOTransferObject getById(String id) throws ConnectorException {
		// this is a custom DAO and doesn't support getById in this manner
		throw new ConnectorException("The DAO class doesn't support getById operation");
	}

	@Override
	public String getDataEntityName() {
		return DFO_USER_ROLE_ORG_DATA_ENTITY_NAME;
	}

}
