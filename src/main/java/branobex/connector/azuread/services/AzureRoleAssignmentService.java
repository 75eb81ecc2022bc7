/*
 * Lists and changes Azure role assignments through the Azure management REST endpoint. iterate
 * hands listing to a RoleAssignmentAggregator that is created on the first call and reused
 * afterwards. For adds and removes, each request value is a scope:roleDefinitionId string. An add
 * derives a name-based UUID, checks with a GET that the name is free, then PUTs the assignment. A
 * remove finds the existing assignment name by filtering on the principal across result pages,
 * then DELETEs it. Each value's outcome is set on its AttributeRequest and merged into the shared
 * ProvisioningResult.
 */
package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import openconnector.ObjectNotFoundException;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.model.v1.ListOfMap;
import branobex.connector.azuread.model.v1.RoleDefinitions;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;

/**
 * This class collects Azure Directory objects and 
 * provide and relate the required methods for role assignment operations
 */

@SuppressWarnings({ "unchecked" })
public class AzureRoleAssignmentService extends AzureBaseService {

	// When this is null or empty, iterate returns an empty iterator and never builds an
	// aggregator.
	List<String> azureObjectTypesInSchema = null;  // Azure object types in schema
	RoleDefinitions roleDefinitionsCache = null;
	String managementGroupId  =  null;
	// Kept between iterate calls so the aggregator's progress carries over from one call to the
	// next.
	RoleAssignmentAggregator serviceIterator;


	// Keys for prepareEndpoint's switch; a string switch compares with equals, so the case of
	// these values must match what callers pass.
	private final static String GET_ROOT_MGMT_GRP_ID  =  "get_root_mgmt_grp_id";
	private final static String GET_SUBSCRIPTION_IDS  =  "get_subscription_ids";
	private final static String GET_ROLE_DEFNITIONS  =  "get_role_definitions";
	private final static String CREATE_ROLE_ASSIGNMENT  =  "Create";
	private final static String DELETE_ROLE_ASSIGNMENT  =  "Delete";
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureRoleAssignmentService.class);

	public AzureRoleAssignmentService( HttpRequestExecutor requestExecutor, List<String> azureObjectTypesInSchema ) {
		super(requestExecutor);
		setType("azureRoleAssignment");
		// The create, delete and lookup URLs use this version, while the management-group and
		// role-definition URLs carry their own fixed versions.
		setApiVersion("2018-07-01");
		setEndpointBaseURL("https://management.azure.com");
		setApiVersionAttribute("role-assignment-api-version");
		setFilterAttribute(null);
		setComplexAttrMapping(null);
		roleDefinitionsCache = new RoleDefinitions();
		this.azureObjectTypesInSchema = azureObjectTypesInSchema;
	
	}

	/**
	 * prepareEndpoint method reutrn the Endpoint URL for different operations
	 */

	private String prepareEndpoint( String nativeIdentity, String operation ) throws ConnectorException {
		StringBuilder urlBuilder  =  new StringBuilder(getEndpointBaseURL());
		switch ( operation ) {
		case GET_ROOT_MGMT_GRP_ID:
			urlBuilder.append("/providers/Microsoft.Management/managementGroups?api-version=2020-05-01");
			break;
		// Nothing is appended, so this operation yields the base URL alone.
		case GET_SUBSCRIPTION_IDS:

			break;
		case GET_ROLE_DEFNITIONS:
			urlBuilder.append("/providers/Microsoft.Management/managementGroups/")
			.append(nativeIdentity)
			.append("/providers/Microsoft.Authorization/roleDefinitions?api-version=2018-07-01");
			
			break;
		case CREATE_ROLE_ASSIGNMENT:
			urlBuilder.append("{scope}")
			.append("/providers/Microsoft.Authorization/roleAssignments/")
			.append(nativeIdentity)
			.append("?api-version=")
			.append(getApiVersion());

			break;
		case DELETE_ROLE_ASSIGNMENT:
			// Here nativeIdentity is the scope, and the caller substitutes the assignment name for
			// the placeholder.
			urlBuilder.append(nativeIdentity)
			.append("/providers/Microsoft.Authorization/roleAssignments/{roleAssigmentName}")
			.append("?api-version=")
			.append(getApiVersion());			
			break;
		default:
			throw new ConnectorException("Operation not supported");
		}

		logger.debug(() -> "Operation : " + operation + ", Endpoint URL :  " + urlBuilder.toString());
		return urlBuilder.toString();
	}

	/**
	 * This method Lists role assignemnts
	 */


	@Override
	public Iterator<ResourceObject> iterate( String filter, Map<String, Object> options ) throws ConnectorException, Exception {
		Iterator<ResourceObject> azureResourceItr = null;
		// The aggregator is built once per listing run; the first-call flag is cleared before
		// construction so later calls reuse it.
		if ( !Util.isEmpty(azureObjectTypesInSchema) ) {
			if ( isFirstCall() ) {
				setFirstCall(false);
				serviceIterator = new RoleAssignmentAggregator(requestExecutor, super.defaultRetryCodes, getEndpointBaseURL(), azureObjectTypesInSchema);
			}
			azureResourceItr = serviceIterator.collectAzureRoleAssignemntObjects();
			// Mirrors the aggregator's completion flag so the caller can tell when no more pages
			// will come.
			setActivityCompleted(serviceIterator.isActivityCompleted());
		}
		// Substitutes an empty iterator so callers never receive null from this method.
		return azureResourceItr != null ? azureResourceItr : Collections.<ResourceObject> emptyIterator();
	}

	/**
	 * This method does nothing.
	 *
	 *@return null
	 */
	@Override
	public Iterator<ResourceObject> iterateNextPage() throws ConnectorException {
		Iterator<ResourceObject> resourceObjItr = null;
		return resourceObjItr;
	}


	/**
	 * This method does nothing.
	 *
	 * @param identity not used
	 * @param options not used
	 * @return null
	 */

	@Override
	public ResourceObject getObject( String identity, Map<String, Object> options ) throws ConnectorException, ObjectNotFoundException {
		ResourceObject obj = null;
		return obj;

	}

	/**
	 * This method does nothing.
	 * 
	 * @param abstractRequest Obtains ProvisioningPlan.AbstractRequest object.
	 *
	 * @return null
	 */
	@Override
	public ProvisioningResult provision( AbstractRequest abstractRequest ) throws ConnectorException, GeneralException {
		ProvisioningResult result = null;
		return result;
	}

	// Mutates and returns the passed-in result; requests with a null value are skipped, and a
	// non-String value is treated as a list of assignment strings, each handled separately.
	public ProvisioningResult updateAzureRoleAssignment( List<AttributeRequest> azureRoleAssignmentRequest, String nativeIdentifier, ProvisioningResult result ) throws ConnectorException {
		logger.debug(() -> "Provisioning Plan processing initiated for identity " + nativeIdentifier);
		for (AttributeRequest req : azureRoleAssignmentRequest) {
			// The enum name is compared case-insensitively in addRemoveRoleAssignment, so only Add
			// and Remove lead to an API call.
			String op = req.getOperation().name();
			if ( null != req.getValue() ) {
				if ( req.getValue() instanceof String ) {
					addRemoveRoleAssignment(op, req, (String) req.getValue(), result, nativeIdentifier);
				}
				else {
					List<String> roleAssigmentIdList = (List<String>) req.getValue();
					for (String roleAssignmentId : roleAssigmentIdList) {
						addRemoveRoleAssignment(op, req, roleAssignmentId, result, nativeIdentifier);
					}
				}
			}
		}
		return result;
	}


	private void addRemoveRoleAssignment( String op, AttributeRequest request, String roleAssignmentId, ProvisioningResult result, String nativeIdentifier ) throws ConnectorException {

		logger.debug(() -> "Azure Role Assignment Operation " + op + " on native Identity " + nativeIdentifier);
		if ( op.equalsIgnoreCase(Operation.Add.toString()) ) {
			createRoleAssignment(request, roleAssignmentId, result, nativeIdentifier);
		}
		else if ( op.equalsIgnoreCase(Operation.Remove.toString()) ) {
			deleteRoleAssignment(request, roleAssignmentId, result, nativeIdentifier);
		}
		else {
			// Unsupported operations write the error and failed status straight onto the shared
			// result and attach that shared object to the request.
			result.addError("Operation " + op + " is not Supported for Azure Role Assignment");
			result.setStatus("failed");
			request.setResult(result);
		}
	}


	/**
	 * This method creates Role assignment for an identity.
	 * @param roleAssignemntID Role Assignment in the form scope:roleDefinitionId
	 * @throws ConnectorException
	 */

	private void createRoleAssignment( AttributeRequest azureRoleAssignmentRequest, String roleAssignemntID, ProvisioningResult result, String nativeIdentifier ) throws ConnectorException {

		// Each value gets its own result that starts as committed and is downgraded to failed on
		// any error.
		ProvisioningResult reqResult  =  new ProvisioningResult();
		String roleAssignmentName  =  null;
		String scope  =  null;
		String roleDefinitionId  =  null;

		reqResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		if ( Util.isNotNullOrEmpty(roleAssignemntID) ) {
			// The value must contain a colon, or array[1] throws; only the first two
			// colon-separated parts are used.
			String[] array  =  roleAssignemntID.split(":");
			scope  =  array[0];
			roleDefinitionId  =  array[1];
		}
		// Try up to four generated names until one is not yet in use
		for (int index  =  1; index < 5; index++) {

			// The name is deterministic: nameUUIDFromBytes builds a name-based UUID, so the same
			// scope, role, principal and index always give the same UUID. For example,
			// /subscriptions/s1, d1 and p1 give the input /subscriptions/s1_d1_p1_1 on the first
			// pass.
			String sampleId  =  scope + "_" + roleDefinitionId + "_" + nativeIdentifier + "_" + index;
			roleAssignmentName  =  UUID.nameUUIDFromBytes(sampleId.getBytes()).toString();

			// The first candidate that the GET check reports as absent is kept.
			if ( isUniqueRoleAssignmentId(scope, roleAssignmentName) ) {
				break;
			}
			// After the fourth candidate is rejected, the name is cleared to null so the failure
			// branch below runs. On earlier passes the value is simply overwritten by the next
			// candidate.
			roleAssignmentName  =  index  ==  4 ? null : roleAssignmentName;
		}

		logger.debug(() -> "Add role Assignment operation for User " + nativeIdentifier);
		if ( Util.isNotNullOrEmpty(roleAssignmentName) ) {

			Map<String, Object> jsonReqObject  =  new HashMap<>();
			// The role definition is addressed under the same scope as the assignment.
			jsonReqObject.put("roleDefinitionId", scope + "/providers/Microsoft.Authorization/roleDefinitions/" + roleDefinitionId);
			jsonReqObject.put("principalId", nativeIdentifier);

			Map<String, Object> jsonObject  =  new HashMap<>();
			jsonObject.put("properties", jsonReqObject);

			try {

				// The generated UUID goes in the URL path, so a retried PUT targets the same
				// assignment name.
				HttpRequest httpRequest  =  new HttpRequest<>(AzureConstants.HttpMethod.PUT.toString(), prepareEndpoint(roleAssignmentName, CREATE_ROLE_ASSIGNMENT).replace("{scope}", scope));
				httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
				httpRequest.setRetryCodes(defaultRetryCodes);
				httpRequest.setParams(jsonObject);

				HttpResponse response  =  requestExecutor.executeRequestWithRetry(httpRequest, Map.class);

				logger.debug(() -> "Response Code Recieved "  +  response.getResponseCode());
				if ( !response.isSuccessful() ) {

					// Assumes an error body of the form {"error":{"code","message"}}; any
					// exception raised while reading it is caught below and recorded as the
					// failure message.
					String errorMsg  =  ((Map<String, String>) response.getError().get("error")).get("code") + " : "
							+  ((Map<String, String>) response.getError().get("error")).get("message");
					logger.error(() -> errorMsg);
					reqResult.addError(errorMsg);
					reqResult.setStatus("failed");
				}
				else {
					logger.debug(() -> "Create Role Assignment Operation completed successfully with  nativeIdentity id : " + nativeIdentifier);
				}
			}
			catch ( Exception e ) {
				String message  =  e.getLocalizedMessage();
				logger.error(() -> "Exception occurred in Create Role Assigment - " + message, e);
				reqResult.addError(message);
				reqResult.setStatus("failed");
			}
		}
		else {
			logger.error(() -> "Exception occurred in Create Role Assigment - failed to generate unique RoleAssignment Name");
			reqResult.addError("Failed to generate unique Role Assignment Name");
			reqResult.setStatus("failed");
		}
		// The per-value result is set on the request before being merged, so each AttributeRequest
		// reports only its own outcome.
		azureRoleAssignmentRequest.setResult(reqResult);
		addToSharedResult(result, reqResult);
	}

	/**
	 * Errors are added to the shared result. Once its status is failed it stays failed, so a
	 * later successful assignment does not hide an earlier failure.
	 */
	private void addToSharedResult( ProvisioningResult result, ProvisioningResult reqResult ) {
		if ( !Util.isEmpty(reqResult.getErrors()) ) {
			if ( Util.isEmpty(result.getErrors()) ) {
				// The errors are copied into a new list, so later addAll calls on the shared list
				// do not alter this request's own result.
				result.setErrors(new ArrayList<>(reqResult.getErrors()));
			}
			else {
				result.getErrors().addAll(reqResult.getErrors());
			}
		}
		if ( !"failed".equals(result.getStatus()) ) {
			result.setStatus(reqResult.getStatus());
		}
	}

	// Only a 404 reply counts as free. Any other code, such as 200 for an existing assignment or a
	// server error, and any exception, counts as taken, so each such reply uses up one of the four
	// naming attempts.
	private boolean isUniqueRoleAssignmentId( String scope, String roleAssignmentId ) {
		boolean uniqueResult  =  true;
		String url  =  getEndpointBaseURL() + scope + "/providers/Microsoft.Authorization/roleAssignments/" + roleAssignmentId + "?api-version=" + getApiVersion();
		try {

			// Unlike the PUT and DELETE requests, this GET sets no retry count or retry codes of
			// its own.
			HttpRequest request  =  new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), url);
			HttpResponse response  =  requestExecutor.executeRequestWithRetry(request, Map.class);
			uniqueResult  =  response.getResponseCode()  ==  HTTP_NOT_FOUND ? true : false;
		}
		catch ( Exception e ) {
			String message  =  e.getLocalizedMessage();
			logger.error(() -> "Exception occurred in  isUniqueRoleAssignmentId method - " + message, e);
			uniqueResult  =  false;
		}
		return uniqueResult;
	}


	private void deleteRoleAssignment( AttributeRequest azureRoleAssignmentRequest, String roleAssignmentId, ProvisioningResult result, String nativeidentity ) throws ConnectorException {
		ProvisioningResult reqResult  =  new ProvisioningResult();
		String roleAssignmentName  =  null;
		String scope  =  null;
		String roleDefinitionId  =  null;
		reqResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		if ( Util.isNotNullOrEmpty(roleAssignmentId) ) {
			String[] array  =  roleAssignmentId.split(":");
			scope  =  array[0];
			roleDefinitionId  =  array[1];
		}
		// Returns the real assignment name, the marker NOT_FOUND, or a message beginning with
		// ERROR.
		roleAssignmentName  =  getRoleAssignmentName(scope, roleDefinitionId, nativeidentity);

		logger.debug(() -> "Remove Role Assignment for user  " + nativeidentity);
		if ( roleAssignmentName.contains("ERROR") ) {
			reqResult.addError("Remove Role Assignment Operation Failed with  : " + roleAssignmentName);
			reqResult.setStatus("failed");
		}
		else if ( roleAssignmentName.equals("NOT_FOUND") ) {
			reqResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		}
		else {
			try {
				// The scope fills the nativeIdentity slot of the delete URL, and the looked-up
				// name replaces the placeholder.
				HttpRequest httpRequest  =  new HttpRequest<>(AzureConstants.HttpMethod.DELETE.toString(),
						prepareEndpoint(scope, DELETE_ROLE_ASSIGNMENT)
						.replace("{roleAssigmentName}", roleAssignmentName));
				httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
				httpRequest.setRetryCodes(defaultRetryCodes);
				HttpResponse response  =  requestExecutor.executeRequestWithRetry(httpRequest, Map.class);
				if ( !response.isSuccessful() ) {

					String errorMsg  =  ((Map<String, String>) response.getError().get("error")).get("code")
							+ " : "
							+ ((Map<String, String>) response.getError().get("error")).get("message");
					logger.error(() -> errorMsg);
					reqResult.addError(errorMsg);
					reqResult.setStatus("failed");
				}
				else {
					logger.debug(() -> "Remove Role Assignment Operation completed successfully with RoleAssigment id ");
				}
			}
			catch ( Exception e ) {
				String message  =  e.getLocalizedMessage();
				logger.error(() -> "Exception occurred in Remove Role Assignment - " + message, e);
				reqResult.addError(message);
				reqResult.setStatus("failed");
			}
		}
		azureRoleAssignmentRequest.setResult(reqResult);
		addToSharedResult(result, reqResult);
	}


	private String getRoleAssignmentName( String scope, String roleDefinitionID, String userId ) throws ConnectorException {
		// Stays NOT_FOUND unless a matching assignment is found or a request fails.
		String roleAssignmentName  =  "NOT_FOUND";
		String expectedRoleDefinitionId  =  "/providers/Microsoft.Authorization/roleDefinitions/" + roleDefinitionID;
		boolean foundRoleAssignmentName  =  false;
		String url  =  getEndpointBaseURL() + scope + "/providers/Microsoft.Authorization/roleAssignments?api-version=" + getApiVersion();
		try {
			// The listing is narrowed to the principal by an OData filter; the URL-encoded form of
			// principalId eq 'p1' is appended as $filter. If encoding throws, the error is only
			// logged and the unfiltered URL is used.
			String queryParam  =  "principalId eq '" + userId + "'";
			url  =  url
					+ "&$filter="
					+ URLEncoder.encode(queryParam, "UTF-8");
		}
		catch ( Exception e ) {
			String message  =  e.getLocalizedMessage();
			logger.error(() -> "Exception occurred in while fetching Role Assigment name for delete operation - " + message, e);
		}
		String nextPageLink  =  null;
		do {
			// The first request uses the built URL; later ones follow the server-supplied
			// next-page link, which already holds its query.
			HttpRequest request  =  new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), nextPageLink != null ? nextPageLink : url);
			try {
				HttpResponse response  =  requestExecutor.executeRequestWithRetry(request, ListOfMap.class);
				if ( response.isSuccessful() ) {
					ListOfMap restResponse  =  (ListOfMap) response.getResponse();
					List<Map<String, Object>> mapList  =  restResponse.getListOfMap();
					for (Map<String, Object> obj : mapList) {
						// The role definition ID from the server is a full path that includes its
						// scope, so the match below is a containment test on the /providers/...
						// suffix, combined with a case-insensitive scope comparison.
						Map<String, String> tempObjectMap  =  new HashMap<>((Map<String, String>) obj.get("properties"));
						String roleDefId  =  tempObjectMap.get("roleDefinitionId");
						String scopeOfRoleDef  =  tempObjectMap.get("scope");
						if ( roleDefId.contains(expectedRoleDefinitionId) && scopeOfRoleDef.equalsIgnoreCase(scope) ) {
							roleAssignmentName  =  (String) obj.get("name");
							foundRoleAssignmentName  =  true;
							// Only the first matching assignment is taken; the flag below also
							// stops paging.
							break;
						}
					}
					if ( foundRoleAssignmentName ) {
						break;
					}
					// Paging ends when the response carries no next-page link.
					nextPageLink  =  restResponse.getNextPageLink() != null ? restResponse.getNextPageLink(): null;
				}
				else {
					String errorMsg  =  ((Map<String, String>) response.getError().get("error")).get("code")
							+ " : "
							+ ((Map<String, String>) response.getError().get("error")).get("message");
					logger.error(() -> errorMsg);
					// An error string replaces any earlier value and stops paging, so
					// deleteRoleAssignment reports a failure.
					roleAssignmentName  =  "ERROR : " + errorMsg;
					nextPageLink  =  null;
				}
			}
			catch ( Exception e ) {
				String message  =  e.getLocalizedMessage();
				logger.error(() -> "Exception occurred in while fetching Role Assigment name for delete operation - " + message, e);
				roleAssignmentName  =  "ERROR : " + message;
				nextPageLink  =  null;
			}
		} while ( Util.isNotNullOrEmpty(nextPageLink) );
		return roleAssignmentName;
	}
}
