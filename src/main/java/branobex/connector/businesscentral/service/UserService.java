package branobex.connector.businesscentral.service;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.BusinessCentralConnector;
import branobex.connector.BusinessCentralConnector.Constants;
import branobex.connector.BusinessCentralConnector.HttpMethod;
import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidRequestException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.businesscentral.model.v1.BaseListModel;
import branobex.connector.businesscentral.model.v1.PermissionSet;
import branobex.connector.businesscentral.model.v1.User;
import branobex.connector.businesscentral.model.v1.UserGroup;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.connector.dynamics365.util.Dynamics365Util;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class UserService {

	/**
	 * The resource url for executing the APIs
	 */	
	String _resourceUrl;
	
	/**
	 * The company name
	 */
	String _companyName;
	
	
	BusinessCentralConnector _conInstance;
	HttpRequestExecutor _executorObject;
	
	
	private static final ConnectorLogger _log = ConnectorLogger.getLogger(UserService.class);

	private static final String RESOURCE_USERS = "/users";
	
	public static final String OBJECT_TYPE_USER = "account";
	
	public static final String INIT_NEXT_PAGE_LINK = "firstPage";
	
			
	private static final String GROUP_ENTITLMENT_ATTRIBUTE = "userGroupMembers";
	private static final String PERMISSION_ENTITLMENT_ATTRIBUTE = "userPermissions";
	private static final String USER_IDENTIFIER = "userSecurityId";
	private static final String USER_DISPLAY_NAME_ATTRIBUTE = "userName";
	private static final String PERMISSION_SET_ENTITLMENT_COMPANY = "company";
	private static final String GROUP_ENTITLMENT_COMPANY = "companyName";
	private static final String ALL_COMPANY_IDENTIFIER = "ALL";
	private static final String USER_STATE_ATTRIBUTE = "state";
	private static final String USER_STATUS_DISABLED = "Disabled";
	
	// Assign UserPermission to the User
	private static final String USER_PERMISSION_ASSIGNMENT_URI = "(%s)/userPermissions?company=%s";
	
	// Assign UserGroup to the User
	private static final String USER_GROUP_ASSIGNMENT_URI = "(%s)/userGroupMembers?company=%s";
	
	// URI for removing Permission
	private static final String USER_PERMISSION_REMOVAL_URI = "(%s)/userPermissions(%s)?company=%s";
	
	// URI for fetching details of Permission
	private static final String USER_PERMISSION_GET_URI = "(%s)/userPermissions?company=%s";
	private static final String USER_PERMISSION_GET_URI_FILTER = "roleId eq '%s' and company eq '%s'";
	
	// URI for removing Group
	private static final String USER_GROUP_REMOVAL_URI = "(%s)/userGroupMembers(%s)?company=%s";
	
	// URI for fetching details of Group
	private static final String USER_GROUP_GET_URI = "(%s)/userGroupMembers?company=%s";
	private static final String USER_GROUP_GET_URI_FILTER = "code eq '%s' and companyName eq '%s'";
	
	
	// Retainable fields for fetching object details.
	private static final String RESOURCE_USER_WITH_EXPAND_QUERY = "?company=%s&$expand=userPermissions,userGroupMembers";
	
	/**
	 * For example, id "U1" and company "C1" give
	 * "(U1)?company=C1&$expand=userPermissions,userGroupMembers". The expand brings the membership
	 * lists that processEntitlementAttributes turns into native ids.
	 */
	private static final String RESOURCE_USER_GET_OBJECT = "(%s)" + RESOURCE_USER_WITH_EXPAND_QUERY;

	private static final String RESOURCE_USER_UPDATE = "(%s)?company=%s";
	
	/**
	 * Same text as GROUP_ENTITLMENT_ATTRIBUTE. Aggregation writes entitlements under that one and
	 * provisioning matches request names against this one, so the two must stay equal.
	 */
	private static final String GROUP_ENTITLEMENT_ATTRIBUTE = "userGroupMembers";

	/**
	 * Same text as PERMISSION_ENTITLMENT_ATTRIBUTE, and must stay equal to it for the same reason.
	 */
	private static final String PERMISSION_ENTITLEMENT_ATTRIBUTE = "userPermissions";
		
	private static final String EXP_ALREADY_ASSIGNED_USERGROUP = "The record in table User Group Member already exists";
	private static final String EXP_ALREADY_ASSIGNED_PERMISSIONSET = "The record in table Access Control already exists";
	
	private static final String EXP_DONT_HAVE_RIGHTS = "You don't have rights to manage the";
	private static final String EXP_RIGHTS_NOT_GRANTED = "You have not been granted rights";
	
	private static final String EXP_ENT_OBJECT_NOT_FOUND = "that cannot be found in the related table";
	
	
	/**
	 * This constructor leaves the executor and company name unset; init fills both.
	 */
	public UserService(BusinessCentralConnector _conInstance) {
		super();
		this._conInstance = _conInstance;
	}
		
	public UserService(BusinessCentralConnector _conInstance, HttpRequestExecutor executor, String companyName) {
		super();
		this._conInstance = _conInstance;
		_executorObject = executor;
		_companyName = companyName;
	}
	
	public void init() throws ConnectorException {
		if (_executorObject == null) {
			_executorObject = new HttpRequestExecutor(_conInstance.getAccessTokeManager());
		}
		
		// A company name given to the constructor skips the lookup; otherwise one is fetched
		// without forcing.
		if(Util.isNullOrEmpty(_companyName)) {
			updateCompanyName(false);
		}
				
		formResourceUrl();
	}

	private Map<String, Object> populateUserMap(User account, List<String> schemaAttributes) {
		
		// Copied into a new HashMap so retainAll changes a map owned here, not the one JsonUtil
		// returned.
		Map<String, Object> userMap = new HashMap<String, Object>(JsonUtil.toMap(account.toJson()));
				
		userMap.keySet().retainAll(schemaAttributes);
		
		return userMap;
	}

	/**
	 * Builds iterator for provided schema object type
	 * 
	 * @param schema
	 * @return
	 */
	public AbstractObjectIterator<ResourceObject> getIterator(Schema schema) {
		return new UserIterator(schema);
	}

	/**
	 * Get the user resource for the mentioned nativeIdentity
	 * 
	 * @param nativeIdentity
	 *            accountId
	 * @param options
	 *            Map<String, Object> option params
	 * @throws Exception
	 * @return ResourceObject
	 */
	public ResourceObject getObject(String nativeIdentity, Map<String, Object> options) throws Exception {

		try {
			
			// Getting user details for the provided securityId
			String resourceUrl = _resourceUrl.concat(String.format(RESOURCE_USER_GET_OBJECT,
					nativeIdentity.trim(),
					Dynamics365Util.getEncoded(_companyName)));

			HttpRequest httpReq = new HttpRequest(HttpMethod.GET.name(), resourceUrl, null, null, true);
			httpReq.setRetryCodes(Constants.RETRYABLE_CODES);
			httpReq.setMaxRetryCount(3);
			
			HttpResponse<User> response = executeRequestWithRetry(httpReq, User.class, "?company=" + Dynamics365Util.getEncoded(_companyName));

			User user = null;

			/*
			 * If response is not successful, check if error is because user was not
			 * found, throw a Not Found Exception, else throw general purpose All other
			 */

			if (!response.isSuccessful()) {
				// A stale company name was already retried once inside executeRequestWithRetry, so
				// a 404 here is reported as the user not being found.
				if (404 == response.getResponseCode()) {
					_log.warn(() -> "No User found with id as  " + nativeIdentity);
					throw new ObjectNotFoundException(nativeIdentity + " not found !" + Dynamics365Util.getErrorMessage(response));					
				} else {
					throw new ConnectorException(
							"Get User failed." + Dynamics365Util.getErrorMessage(response));
				}
			}

			_log.info(() -> "Call to get user  succeeded : " + nativeIdentity);
			
			// Receiving User object from successful API Call
			user = response.getResponse();
			
			//Retrieving Schema attributes and Account object and populating values from object.
		    Map<String, Object> userMap = populateUserMap(user,_conInstance.getSchema(OBJECT_TYPE_USER).getAttributeInternalOrNames());
		    		    
	        // Retrieving Resource object displayname mapping attribute
	        String displayAttribute = _conInstance.getSchema(OBJECT_TYPE_USER).getDisplayAttribute();
	        
	        //	Process entitlement attributes to create native Identity for each entitlement 
	        processEntitlementAttributes(userMap);
	        
	        //updating IIQDisabled state
	        updateIIQDisabledState(userMap);
	        
			return new ResourceObject(nativeIdentity.trim(), (String) userMap.get(displayAttribute),
					OBJECT_TYPE_USER, userMap);
			
		} finally {
			// Each public operation closes the shared executor when it ends, whether it succeeded
			// or threw.
			if (_executorObject != null) {
				_executorObject.close();
			}
		}
		
	}
	
	/**
	 * Enable user with ID as read from Provisioning Plan
	 * 
	 * @param req AbstractRequest give details about user and requested operation
	 */
	public void enable(AbstractRequest req) {
		try {
			
			// Attribute requests in the same plan run only after the state change succeeded.
			if (performUserStateChange(req, "Enabled")) {
				_log.info(() -> "Enable operation succeeded, proceeding with other attribute requests." );
				performEntitlementAssignment(req);
			}
		} finally {
			if (_executorObject != null) {
				_executorObject.close();
			}
		}
	}
	
	/**
	 * Disable user with ID as read from Provisioning Plan
	 * 
	 * @param req AbstractRequest give details about user and requested operation
	 */
	public void disable(AbstractRequest req) {
		try {			
			if (performUserStateChange(req, USER_STATUS_DISABLED)) {
				_log.info(() -> "Disable operation succeeded, proceeding with other attribute requests." );
				performEntitlementAssignment(req);
			}			
		} finally {
			if (_executorObject != null) {
				_executorObject.close();
			}
		}
	}

	/**
	 * Changing state of user to enabled/disabled as requested
	 * 
	 * @param req AbstractRequest give details about user and requested operation
	 * 
	 * @param state requested state to change user
	 * 
	 * @return boolean 
	 */
	private boolean performUserStateChange(AbstractRequest req, String state) {
		
		boolean success = false;
		ProvisioningResult result = new ProvisioningResult();
		try {
			checkNativeID(req);
			String identity = req.getNativeIdentity();
			
			String resourceUrl = _resourceUrl.concat(String.format(RESOURCE_USER_UPDATE, Dynamics365Util.getEncoded(identity.trim()),
					Dynamics365Util.getEncoded(_companyName)));
			 
			User userToUpdate = new User();
			userToUpdate.setState(state);
			_log.info(() -> "API endpoint for state change " + resourceUrl + " with payload " +  userToUpdate.toJson() );
			Map<String,String> requestHeader = new HashMap<String,String>(); 
			// If-Match "*" matches any current version of the record, so the PATCH needs no ETag
			// fetched first.
			requestHeader.put("If-Match", "*");
			
			HttpRequest httpReq = new HttpRequest(HttpMethod.PATCH.name(), resourceUrl, userToUpdate, requestHeader, false);
			httpReq.setRetryCodes(Constants.RETRYABLE_CODES);
			httpReq.setMaxRetryCount(3);
			
			HttpResponse<User> response = executeRequestWithRetry(httpReq, User.class, "?company=" + Dynamics365Util.getEncoded(_companyName));

			/*
			 * If response is not successful, check if error is because user was not
			 * found, throw a Not Found Exception, else throw general purpose All other
			 */

			if (!response.isSuccessful()) {
				if (404 == response.getResponseCode()) {
					_log.warn(() -> "No User found with id as  " + identity);
					throw new ObjectNotFoundException(identity + " not found !" + Dynamics365Util.getErrorMessage(response));					
				} else {
					throw new ConnectorException(
							"Call to change state of user failed :" + Dynamics365Util.getErrorMessage(response));
				}
			}

			_log.info(() -> "Call to change state of user succeeded : " + identity);
			
			// Receiving User object from successful API Call
			response.getResponse();
					 				 
			result.setStatus(ProvisioningResult.STATUS_COMMITTED);
			req.setResult(result);
			
			success = true;
			
		} catch (Exception ex) {
			// Failures are recorded on the request and reported as false instead of thrown. This
			// way enable and disable skip the entitlement requests after a failed state change.
			_log.error(() -> "Enable/Disable operation failed. " + ex.getMessage());
			result = new ProvisioningResult();
			result.addError("User state change failed. " + ex.getMessage());
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			req.setResult(result);			
		}
		return success;
	}

		
	/**
	 * Assign Entitlements for user mentioned in provisioning plan
	 * 
	 * @param accountRequest AbstractRequest
	 * 
	 * @return boolean True when provisioning is successful for atleast one request
	 * 
	 */
	public boolean performEntitlementAssignment(AbstractRequest accountRequest) {
		boolean atleastOneRequestFulfilled = false;
		String identity = accountRequest.getNativeIdentity();
		try {
			for (AttributeRequest req : Util.safeIterable(accountRequest.getAttributeRequests())) {

				// Get one or multiple User attributes in the request.
				List<String> entitlements = null;
				try {
					entitlements = getRequestValuesAsList(req);
				} catch (InvalidRequestException ex) {
					_log.debug(() -> "Input validation failed on attribute request " + ex.getMessage());
					// An invalid value, operation or name on any attribute request ends the whole
					// loop and returns false, even when earlier attribute requests were already
					// provisioned. Later requests are not attempted.
					return false;
				}

				
				// The name is non-null here because getRequestValuesAsList rejected null names; a
				// switch on a null String would throw.
				switch (req.getName()) {

				case GROUP_ENTITLEMENT_ATTRIBUTE:
					/*
					 * Entitlement is attribute of type userGroups. Hence execute the POST or
					 * DELETE call to assign/unassign user group
					 * 
					 */
					for (String groupIdentity : Util.safeIterable(entitlements)) 
					{
						try {
							boolean success = provisionUserGroup(identity, groupIdentity, req);
							if (success) {
								atleastOneRequestFulfilled = true;								
							}
						} catch (Exception ex) {													
							_log.debug(() -> "User group /removal failed for "
									+ groupIdentity
									+ ". Skipping any further group request part of the same attribute request, if any." + ex.getMessage());
							// The first failure stops the remaining values of this attribute
							// request only; later attribute requests still run. The request holds
							// a single result, so it ends up showing the failing value or, if none
							// failed, the last success.
							break;
						}
					}
					break;
					
				case PERMISSION_ENTITLEMENT_ATTRIBUTE:
					/*
					 * Entitlement is attribute of type userPermissions. Hence execute the POST or
					 * DELETE call to assign/unassign permission set
					 * 
					 */
					for (String permissionIdentity : Util.safeIterable(entitlements)) 
					{
						try {
							boolean success = provisionPermissionSet(identity, permissionIdentity, req);
							if (success) {
								atleastOneRequestFulfilled = true;								

							}
						} catch (Exception ex) {																			
							_log.debug(() -> "User permission set assignment/removal failed. Skipping any further permission request part of the same attribute request, if any." + ex.getMessage());
							break;
						}
					}
					break;
				default:
					// An unsupported attribute name marks only that request as failed, and the
					// loop goes on.
					setErrorInRequest(req, "Provisioning operation is not supported for attribute " + req.getName());
				}
			}
		} finally {
			if (_executorObject != null) {
				_executorObject.close();
			}
		}

		return atleastOneRequestFulfilled;

	}
	
	
	/**
	 * Validate request and return value for request as list
	 * 
	 * @param req attributeRequest
	 *
	 * @throws InvalidRequestException
	 */
	private List<String> getRequestValuesAsList(AttributeRequest req) throws InvalidRequestException {
		// Get one or multiple Group in the request.
		Object value = req.getValue();
		// The value is checked first, so value.toString() below never sees null.
		nullPropertyCheck(req, value, "Value must be supplied in attribute request !!");
		nullPropertyCheck(req, req.getOp(), "Operation type must be supplied in attribute request !!");
		nullPropertyCheck(req, req.getName(), "Name must be supplied in attribute request !!");
		List<String> entitlements = null;

		// A single String becomes a one-element list so both shapes go through the same loop.
		if (value instanceof String) {
			entitlements = new ArrayList<String>();
			entitlements.add((String) value);

		} else if (value instanceof List) {
			// A List value is used as it is; its elements are taken as strings without checking.
			entitlements = (List<String>) value;
		} else {
			setErrorInRequest(req, "Unsupported value type !!" + value.toString());
			throw new InvalidRequestException("Unsupported value type !!" + value.toString());
		}
		return entitlements;
	}
	
	
	/**
	 * Error handling for AttributeRequest
	 * 
	 * @param req attributeRequest
	 * 
	 * @param obj object to validate for null
	 * 
	 * @param message Error message to set
	 * 
	 * @throws InvalidRequestException
	 */
	private void nullPropertyCheck(AttributeRequest req, Object obj, String message) throws InvalidRequestException {
		if (obj == null) {
			setErrorInRequest(req, message);

			throw new InvalidRequestException(message);
		}
	}
	
	/**
	 * Set the error after request processing in the AttributeRequest Object
	 * 
	 * @param req attributeRequest
	 * 
	 * @param message Error message to set
	 * 
	 */
	private void setErrorInRequest(AttributeRequest req, String message) {
		ProvisioningResult result = new ProvisioningResult();
		_log.error(() -> message);
		result.addError(message);
		result.setStatus(ProvisioningResult.STATUS_FAILED);
		req.setResult(result);
	}
	
	/**
	 * Assign Group for user by making API call
	 * 
	 * @param identity identity string of user
	 * 
	 * @param value String modified value
	 * 
	 * @param req AttributeRequest
	 * 
	 * @return boolean True when provisioning is successful for the request
	 * 
	 */
	private boolean provisionUserGroup(String identity, String value, AttributeRequest req)	throws Exception {
		boolean success = false;
		ProvisioningResult result = new ProvisioningResult();
		try {
			String[] tokens = UserGroupService.fetchCompanyAndUserGroup(value);
			// The value must give exactly two parts: the company, then the group code.
			if (tokens == null || tokens.length != 2) {
				throw new InvalidRequestException(
						" Invalid value supplied for user group. Expected value is <company>::<code>");
			}
			
			UserGroup grp = new UserGroup();
			if (ALL_COMPANY_IDENTIFIER.equals(tokens[0])) {
				// "ALL" is the marker aggregation uses for an empty company name, so it is sent as
				// an empty company.
				grp.setCompanyName("");
			} else {
				grp.setCompanyName(tokens[0]);
			}
			grp.setCode(tokens[1]);

			HttpRequest httpReq = prepareRequestForGroupProvisioning(identity, req, grp);
			httpReq.setRetryCodes(Constants.RETRYABLE_CODES);
			httpReq.setMaxRetryCount(3);
			
			HttpResponse<User> response = executeRequestWithRetry(httpReq, User.class, "?company=" + Dynamics365Util.getEncoded(_companyName));

			if (!response.isSuccessful()) {
				if (404 == response.getResponseCode()) {
					_log.warn(() -> "No User/Group found with User id as  " + identity + " OR Group " + value);
					throw new ObjectNotFoundException("User " + identity + "and/or User Group " + value
							+ " not found !" + Dynamics365Util.getErrorMessage(response));
				} else {
					throw new ConnectorException("Call to assign/remove user group failed : " + value + " - user id " + identity
							+ " " + Dynamics365Util.getErrorMessage(response));
				}
			}
			_log.info(() -> "Call to assign/remove user group succeeded : " + value + "- user id " + identity);
			
			// Receiving User object from successful API Call
			 
			response.getResponse();		
			
			result.setStatus(ProvisioningResult.STATUS_COMMITTED);
			req.setResult(result);			
			success = true;
		} catch (Exception ex) {

			// Bucketing exception and sending a decent message back when permissions are already assigned
			ConnectorException exceptionBucket = exceptionBucketing(ex);
			
			_log.error(() -> "UserGroup assignment/removal failed. ERROR : " + exceptionBucket.getMessage());
			
			result = new ProvisioningResult();
			result.addError("UserGroup assignment/removal failed. ERROR : " + exceptionBucket.getMessage());
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			req.setResult(result);
			// The failure is recorded on the request and then rethrown, so
			// performEntitlementAssignment skips the remaining values of this attribute request.
			throw exceptionBucket;
		}
		return success;
	}

	/**
	 * Prepare the API Request for assignment/removal of groups
	 * 
	 * @param identity String identity string of user
	 * 
	 * @param req AttributeRequest
	 * @param grp UserGroup Object for provisioning
	 * 
	 * @return HttpRequest Object for assignment/removal of groups
	 * 
	 */
	HttpRequest prepareRequestForGroupProvisioning(String identity, AttributeRequest req,  UserGroup grp) throws Exception {
		HttpRequest httpReq;
		String httpMethod = null;
		String resourceUrl = null;
		if (req.getOp() == Operation.Add) {
			httpMethod = HttpMethod.POST.name();
			resourceUrl = _resourceUrl.concat(String.format(USER_GROUP_ASSIGNMENT_URI,
					Dynamics365Util.getEncoded(identity.trim()), Dynamics365Util.getEncoded(_companyName)));
			String loggingURL = resourceUrl;
			_log.info(() -> "API endpoint for group assignment " + loggingURL + " with payload " +  grp.toJson() );
			httpReq = new HttpRequest(httpMethod, resourceUrl, grp, null, false);
		} else if (req.getOp() == Operation.Remove) {
			// Removal needs the membership record id, so a lookup GET runs before the DELETE. An
			// absent membership ends in ObjectNotFoundException.
			String id = getUserGroupMemberId(grp, identity);
			httpMethod = HttpMethod.DELETE.name();
			resourceUrl = _resourceUrl.concat(String.format(USER_GROUP_REMOVAL_URI,
					Dynamics365Util.getEncoded(identity.trim()), id,
					Dynamics365Util.getEncoded(_companyName)));
			String loggingURL = resourceUrl;
			_log.info(() -> "API endpoint for group removal " + loggingURL );

			httpReq = new HttpRequest(httpMethod, resourceUrl, null, null, false);
		} else {
			throw new InvalidRequestException("Unsupported Operation '" + req.getOp()
					+ "' on Attribute Request. Supported operations are ADD and REMOVE.");
		}
		return httpReq;
	}

	/**
	 * Assign Permission set for user by making API call
	 * 
	 * @param identity identity string of user
	 * 
	 * @param value String modified value
	 * 
	 * @param req AttributeRequest
	 * 
	 * @return boolean True when provisioning is successful for the request
	 * 
	 */
	private boolean provisionPermissionSet(String identity, String value, AttributeRequest req) throws Exception {
		
		boolean success = false;
		ProvisioningResult result = new ProvisioningResult();
		try {
			String[] tokens = PermissionSetService.tokenizeNativeIdentity(value);
			// The value must give exactly four parts, company, role id, scope and app id, in that
			// order; preparePermissionObjectForProvisioning reads them by position.
			if (tokens == null || tokens.length != 4) {
				throw new InvalidRequestException(
						" Invalid value supplied for permission set. Expected value is <company>::<id>::<scope>::<appId>");
			}
			
			PermissionSet permission = preparePermissionObjectForProvisioning(tokens);
			
			HttpRequest httpReq = prepareRequestForPermissionProvisioning(identity, req, permission);
			httpReq.setRetryCodes(Constants.RETRYABLE_CODES);
			httpReq.setMaxRetryCount(3);
			
			HttpResponse<User> response = executeRequestWithRetry(httpReq, User.class, "?company=" + Dynamics365Util.getEncoded(_companyName));

			if (!response.isSuccessful()) {
				if (404 == response.getResponseCode()) {
					_log.warn(() -> "No User found with id as  " + identity);
					throw new ObjectNotFoundException("User " + identity + " and/or PermissionSet " + value
							+ " not found !" + Dynamics365Util.getErrorMessage(response));
				} else {
					throw new ConnectorException(					
							"Call to assign/remove permission set failed : " + value + " - user id " + identity
							+ " " + Dynamics365Util.getErrorMessage(response));
				}
			}
			_log.info(() -> "Call to assign/remove permission set succeeded : " + value + " - user id " + identity);
			
			// Receiving User object from successful API Call
			 
			response.getResponse();			
			
			result.setStatus(ProvisioningResult.STATUS_COMMITTED);
			req.setResult(result);			
			success = true;
		} catch (Exception ex) {			
			// Bucketing exception and sending a decent message back when permissions are already assigned
			ConnectorException exceptionBucket = exceptionBucketing(ex);;
			_log.error(() -> "PermissionSet assignment failed " + exceptionBucket.getMessage());
			
			result = new ProvisioningResult();	
			result.addError("PermissionSet assignment failed. Error : " + exceptionBucket.getMessage());
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			req.setResult(result);
			throw exceptionBucket;
		}
		
		return success;
		
	}
	
	private PermissionSet preparePermissionObjectForProvisioning(String[] tokens) {
		PermissionSet permission = new PermissionSet();

		if (ALL_COMPANY_IDENTIFIER.equals(tokens[0])) {
			permission.setCompany("");
		} else {
			permission.setCompany(tokens[0]);
		}
		permission.setRoleId(tokens[1]);
		permission.setScope(tokens[2]);
		permission.setAppId(tokens[3]);
		
		return permission;
	}

	/**
	 * Prepare the API Request for assignment/removal of Permission
	 * 
	 * @param identity String identity string of user
	 * 
	 * @param req AttributeRequest
	 * @param permission PermissionSet Object for provisioning
	 * 
	 * @return HttpRequest Object for assignment/removal of Permission
	 * 
	 */
	HttpRequest prepareRequestForPermissionProvisioning(String identity, AttributeRequest req, PermissionSet permission) throws Exception {
		
		HttpRequest httpReq;
		String httpMethod = null;
		String resourceUrl = null;
		if (req.getOp() == Operation.Add) {
			httpMethod = HttpMethod.POST.name();
			resourceUrl = _resourceUrl.concat(String.format(USER_PERMISSION_ASSIGNMENT_URI,
					Dynamics365Util.getEncoded(identity.trim()), Dynamics365Util.getEncoded(_companyName)));
			String finalURL = resourceUrl;
			_log.info(() -> "API endpoint for permission set assignment " + finalURL + " with payload " + permission.toJson() );
			httpReq = new HttpRequest(httpMethod, resourceUrl, permission, null, false);
		} else if (req.getOp() == Operation.Remove) {
			// As with groups, the assignment record id is looked up first; an absent assignment
			// ends in ObjectNotFoundException.
			String id = getUserPermissionId(permission,identity);
			httpMethod = HttpMethod.DELETE.name();
			resourceUrl = _resourceUrl.concat(String.format(USER_PERMISSION_REMOVAL_URI,
					Dynamics365Util.getEncoded(identity.trim()), id, Dynamics365Util.getEncoded(_companyName)));
			String finalURL = resourceUrl;
			_log.info(() -> "API endpoint for permission set assignment " + finalURL );
			httpReq = new HttpRequest(httpMethod, resourceUrl, null, null, false);
		} else {
			throw new InvalidRequestException(
					"Unsupported Operation on Attribute Request " +	req.getOp() + ". Supported operations are ADD and REMOVE.");
		}
		return httpReq;
	}
	
	/**
	 * update the company name to latest available value and expire the cache.
	 * @throws ConnectorException
	 */
	public void updateCompanyName(boolean forced) throws ConnectorException {		
		_log.info(() -> "Finding a company to invoke BC APIs");
			
		CompanyService companServiceObj = new CompanyService(_conInstance);		
		
		try {
			// forced is passed through to CompanyService; executeRequestWithRetry passes true
			// after a 404 naming a missing company.
			_companyName = companServiceObj.getSingleCompanyFromAppOrAPI(forced);
		} catch(Exception exp){
			throw new ConnectorException(exp);
		}
	}
	
	/**
	 * Execute the API with retry enabled
	 * 
	 * @param request
	 * @param targetObject
	 * @param companyparam
	 * @return
	 * @throws Exception
	 */
	public <T> HttpResponse<T> executeRequestWithRetry(HttpRequest<?> request, Class<T> targetObject, String companyparam) throws Exception {
		
		HttpResponse response = _executorObject.executeRequestWithRetry(request, targetObject);
		
		boolean retryNeeded = isCachedCompanyNameExpired(response);
		if(retryNeeded) {
			//Update the cached company name
			updateCompanyName(true);
			
			// The rewrite happens only where companyparam appears word for word in the URL.
			// Callers pass "?company=" plus the cached name encoded as in their URLs; a URL without
			// that exact text is sent again unchanged. The request is repeated at most once, and the second
			// response is returned whatever it holds.
			request.setUrl(request.getUrl().replace(companyparam, "?company=" + Dynamics365Util.getEncoded(_companyName)));
			
			//Retry the API Call with updated company name		
			response = _executorObject.executeRequestWithRetry(request, targetObject);
		}
		
		return response;
	}

	/**
	 * Get permissionset assignment record id to perform DELETE operation for provided permission set
	 * 
	 * @param permissionObj
	 * @param userid
	 * @return String
	 */
	private String getUserPermissionId(PermissionSet permissionObj, String userid) throws Exception {
		String id = null;
		String httpMethod = HttpMethod.GET.name();
		// For example, roleId "R1" and company "C1" give "roleId eq 'R1' and company eq 'C1'",
		// which is encoded as a whole and appended as $filter.
		String filterString = String.format(USER_PERMISSION_GET_URI_FILTER, permissionObj.getRoleId(),
				permissionObj.getCompany() !=  null ? permissionObj.getCompany() : "''");
		String resourceUrl = _resourceUrl
				.concat(String.format(USER_PERMISSION_GET_URI, Dynamics365Util.getEncoded(userid.trim()), Dynamics365Util.getEncoded(_companyName)))
				.concat("&$filter=").concat(Dynamics365Util.getEncoded(filterString));
		
		_log.info(() -> "API endpoint for permission set assignment " + resourceUrl );

		HttpRequest httpReq = new HttpRequest(httpMethod, resourceUrl, null, null, false);
		httpReq.setRetryCodes(Constants.RETRYABLE_CODES);
		httpReq.setMaxRetryCount(3);
		
		BaseListModel<Map<String, Object>> resultObj = null;
		Class userPermissionsListClass = (new BaseListModel<Map<String, Object>>()).getClass();
		HttpResponse<BaseListModel<Map<String, Object>>> response = executeRequestWithRetry(httpReq,
				userPermissionsListClass, "?company=" + Dynamics365Util.getEncoded(_companyName));
		Map<String, Object> singlePermissionSetobject = null;

		if (response.isSuccessful()) {
			_log.debug(() -> "Call to get user's permissionSet succeeded : " + permissionObj.getRoleId());
			resultObj = response.getResponse();

			// throw not found error if there is no record of permission set found
			if (resultObj == null || Util.isEmpty(resultObj.getValueList())) {
				_log.error(() -> "No userPermissions asginement found with id as  " + permissionObj.getRoleId());
				throw new ObjectNotFoundException(permissionObj.getRoleId() + " not found !");
			} else {

				// treating this as a single element list for the time being, iterate if for some
				// reason there is more than one record
				singlePermissionSetobject = resultObj.getValueList().iterator().next();
				if (!Util.isEmpty(singlePermissionSetobject) && singlePermissionSetobject.containsKey("id")) {
					id = (String) singlePermissionSetobject.get("id");
				}
			}
		} else {
			throw new ConnectorException(
					"Call to get user's permissionSetr failed." + Dynamics365Util.getErrorMessage(response));
		}
		return id;
	}
	
	/**
	 * Get UserGroupMember record id to perform DELETE operation for provided user group
	 * 
	 * @param userGroupObj
	 * @param userid
	 * @return String
	 */
	private String getUserGroupMemberId(UserGroup userGroupObj, String userid) throws Exception {
		String id = null;
		String httpMethod = HttpMethod.GET.name();
		// For example, code "SALES" and company "C1" give "code eq 'SALES' and companyName eq
		// 'C1'".
		String filterString = String.format(USER_GROUP_GET_URI_FILTER, userGroupObj.getCode(),
				userGroupObj.getCompanyName() != null ? userGroupObj.getCompanyName() : "''");
		String resourceUrl = _resourceUrl.concat(String.format(USER_GROUP_GET_URI, Dynamics365Util.getEncoded(userid.trim()), Dynamics365Util.getEncoded(_companyName)))
				.concat("&$filter=").concat(Dynamics365Util.getEncoded(filterString));
		
		_log.info(() -> "API endpoint for permission set assignment " + resourceUrl );

		HttpRequest httpReq = new HttpRequest(httpMethod, resourceUrl, null, null, false);
		httpReq.setRetryCodes(Constants.RETRYABLE_CODES);
		httpReq.setMaxRetryCount(3);
		
		BaseListModel<Map<String, Object>> resultObj = null;
		Class userPermissionsListClass = (new BaseListModel<Map<String, Object>>()).getClass();
		HttpResponse<BaseListModel<Map<String, Object>>> response = executeRequestWithRetry(httpReq,
				userPermissionsListClass, "?company=" + Dynamics365Util.getEncoded(_companyName));
		Map<String, Object> singleUserGroupObject = null;

		if (response.isSuccessful()) {
			_log.info(() -> "Call to get user's userGroup membership succeeded : " + userGroupObj.getCode());
			resultObj = response.getResponse();

			// throw not found error if there is no record of user group membership found
			if (resultObj == null || Util.isEmpty(resultObj.getValueList())) {
				_log.error(() -> "No userGroups asginement found with userGroup code as  " + userGroupObj.getCode());
				throw new ObjectNotFoundException(userGroupObj.getCode() + " not found !");
			} else {

				// treating this as a single element list for the time being, iterate if for some
				// reason there is more than one record
				singleUserGroupObject = resultObj.getValueList().iterator().next();
				if (!Util.isEmpty(singleUserGroupObject) && singleUserGroupObject.containsKey("id")) {
					id = (String) singleUserGroupObject.get("id");
				}
			}
		} else {
			throw new ConnectorException(
					"Call to get user's userGroups membershipr failed." + Dynamics365Util.getErrorMessage(response));
		}
		return id;
	}
	
	/**
	 * form connector specific resource URL
	 */
	private void formResourceUrl() {

		// A custom API URL takes precedence and gets "/users" appended directly, so one ending in
		// "/api" becomes ".../api/users". Otherwise, tenant "T" and environment "E" give a path
		// ending in "/v2.0/T/E/api/microsoft/automation/v2.0/users".
		_resourceUrl = Util.isNotNullOrEmpty(_conInstance.getCustomApiURL()) ? _conInstance.getCustomApiURL() + RESOURCE_USERS
				: "https://api.businesscentral.dynamics.com/v2.0/" + _conInstance.getTenantId() + "/"
						+ _conInstance.getEnvName() + "/api/microsoft/automation/v2.0" + RESOURCE_USERS;
	}
	
	/**
	 * converts the map of entitlments attached to user into a list of keys for
	 * aggregating entitlments attached to the user object.
	 * 
	 * @param attributeMap
	 */
	private void processEntitlementAttributes(Map<String, Object> attributeMap) {
		
		List<String> groups = new ArrayList<String>();
		List<String> permissionSets = new ArrayList<String>();
				
		// list type key for userGroups
		List<Map> grpMembershipMap = (List<Map>) attributeMap.get(GROUP_ENTITLMENT_ATTRIBUTE);
		for (Map<String, Object> grpMap : Util.safeIterable(grpMembershipMap)) {

			if (grpMap != null && grpMap.containsKey("code")
					&& grpMap.containsKey(GROUP_ENTITLMENT_COMPANY)) {

				String companyName = (String) grpMap.get(GROUP_ENTITLMENT_COMPANY);
				// An empty or missing company becomes "ALL", which provisionUserGroup turns back
				// into an empty company name. For example, companyName "C1" and code "SALES" give
				// "C1::SALES".
				String nativeId = (Util.isNotNullOrEmpty(companyName) ? companyName : ALL_COMPANY_IDENTIFIER) + "::" + grpMap.get("code");
				groups.add(nativeId);
			} else {
				_log.info(() -> "Mandatory keys missing from an entitlement map ");
				continue;
			}
		}

		// list type key for userPermissions
		List<Map> permissionMembershipMap = (List<Map>) attributeMap.get(PERMISSION_ENTITLMENT_ATTRIBUTE);
		for (Map<String, Object> permissionMap : Util.safeIterable(permissionMembershipMap)) {
			String[] keysArray = { "roleId", PERMISSION_SET_ENTITLMENT_COMPANY, "scope", "appId" };
			if (permissionMap != null) {
				boolean exists = Arrays.stream(keysArray).allMatch(permissionMap::containsKey);
				if(exists) {
					StringBuilder permissionNativeId = new StringBuilder();
					String companyName = (String)permissionMap.get(PERMISSION_SET_ENTITLMENT_COMPANY);
					// For example, roleId "R1", company "C1", scope "System" and appId "A1" give
					// "C1::R1::System::A1"; an empty company gives "ALL::R1::System::A1". This is
					// the four-part value provisionPermissionSet expects back.
					permissionNativeId.append(Util.isNotNullOrEmpty(companyName) ? companyName : ALL_COMPANY_IDENTIFIER)
						.append("::")
						.append(permissionMap.get("roleId"))
						.append("::")
						.append(permissionMap.get("scope"))
						.append("::")
						.append(permissionMap.get("appId"));
					permissionSets.add(permissionNativeId.toString());					
				} else {
					_log.info(() -> "Mandatory keys missing from a PermissionSet entitlement map ");
				}
			}
		}

		// Both lists are always written, even when empty or when the schema filter removed the
		// source lists, so every returned object carries both entitlement attributes.
		attributeMap.put(GROUP_ENTITLMENT_ATTRIBUTE,groups);
		attributeMap.put(PERMISSION_ENTITLMENT_ATTRIBUTE,permissionSets);					
	}
	
	/**
	 * Setting IIQDisabled state of user
	 * 
	 * @param attributeMap
	 */
	private void updateIIQDisabledState(Map<String, Object> attributeMap) {
		// The match ignores case and only ever adds IIQDisabled as true, so an enabled user gets
		// no IIQDisabled entry. The state value must be a String.
		if(attributeMap.containsKey(USER_STATE_ATTRIBUTE) && USER_STATUS_DISABLED.equalsIgnoreCase(((String)attributeMap.get(USER_STATE_ATTRIBUTE)))) {
			attributeMap.put("IIQDisabled", new Boolean(true));
		}		
	}
	
	/**
	 * verify is the request has the nativeID populated or not.
	 * 
	 * @param req
	 * @throws InvalidRequestException
	 */
	private void checkNativeID(AbstractRequest req) throws InvalidRequestException {
		String identity = req.getNativeIdentity();
		if (Util.isNullOrEmpty(identity)) {
			throw new InvalidRequestException("Native Identity must be supplied in the provisioning plan");
		}
	}
	
	/**
	 * use the error message to identify the invalid/expired company name and
	 * reset cache
	 * 
	 * @return
	 */
	private <T> boolean isCachedCompanyNameExpired(HttpResponse<T> response) {
		boolean invalid = false;
		if(response!=null) {
			if(404==response.getResponseCode()) {
				String error = Dynamics365Util.getErrorMessage(response);
				// String.matches must cover the whole message, and "." does not cross line breaks.
				// So only a single-line 404 message with "The company" followed by "does not
				// exist" counts as a stale company name. Any other 404 goes back to the caller as
				// a normal not-found.
				if(Util.isNotNullOrEmpty(error)  && error.matches(".*The company.*does not exist.*")) {
					_log.info(()->"cached company name does not exist anymore. Error using cached company " + error);
					invalid = true;
				}
			}
		}
		return invalid;		
	}
	
	/**
	 * Processing exception generated during POST operation for provisioning requests
	 * 
	 * @param exception 
	 * @return ConnectorException
	 */
	public ConnectorException exceptionBucketing(Exception exception) {
		
		ConnectorException conException = null;
		if (exception.getMessage() != null) {
			String exceptionMessage = exception.getMessage();
			// Substrings of the service's message are checked in this order. Text matching none
			// falls through and is returned as the original ConnectorException or wrapped in one.
			// A null message skips the matching.
			if (exceptionMessage.contains(EXP_ALREADY_ASSIGNED_PERMISSIONSET) || exceptionMessage.contains(EXP_ALREADY_ASSIGNED_USERGROUP)) {
				InvalidRequestException invaliRequestExp = new InvalidRequestException();
				invaliRequestExp.setDetailedError(exceptionMessage);
				invaliRequestExp.setPossibleSuggestion("d365_bc_requested_ent_already_exists");
				return invaliRequestExp;
			} else if (exceptionMessage.contains(EXP_ENT_OBJECT_NOT_FOUND)) {
				InvalidRequestException invaliRequestExp = new InvalidRequestException();
				invaliRequestExp.setDetailedError(exceptionMessage);
				invaliRequestExp.setPossibleSuggestion("d365_bc_requested_ent_not_found");
				return invaliRequestExp;
			} else if(exceptionMessage.contains(EXP_DONT_HAVE_RIGHTS) || exceptionMessage.contains(EXP_RIGHTS_NOT_GRANTED)) {
				InsufficientPermissionException insufficientPermissionExp = new InsufficientPermissionException();
				insufficientPermissionExp.setDetailedError(exceptionMessage);
				insufficientPermissionExp.setPossibleSuggestion("d365_bc_insufficient_rights");
				return insufficientPermissionExp;
			}
		}
		
		if(exception instanceof ConnectorException) {
			conException = (ConnectorException) exception;
		} else {
			conException = new ConnectorException(exception.getMessage(),exception);
		}		
		return conException;
	}
		
	/**
	 * Iterator class for User API.
	 */
	private class UserIterator extends AbstractObjectIterator<ResourceObject> {

		Iterator<Map<String, Object>> _currentIterator = Collections.emptyIterator();

		/**
		 * "firstPage" means no page has been requested yet; it is never sent as a URL.
		 */
		String nextPageLink = INIT_NEXT_PAGE_LINK;

		public UserIterator(Schema schema) {
			super(schema);
		}

		@Override
		public boolean hasNext() {
			if (!Util.isEmpty(_currentIterator)) {
				return true;
			}
			try {
				_currentIterator = this.getNextPage();
			} catch (Exception exp) {
				_log.error(() -> {
					return "Exception occurred while fetching next page";
				}, exp);
				// hasNext cannot throw checked exceptions, so the failure is wrapped to stop
				// aggregation.
				throw new RuntimeException(exp);
			}
			// A page that comes back with no users ends iteration here, even if it carried a next
			// link.
			return !Util.isEmpty(_currentIterator);
		}

		/**
		 * gets the page.
		 * @throws Exception 
		 * 
		 * @throws ConnectorException
		 */
		private Iterator<Map<String, Object>> getNextPage() throws Exception {			
			Iterator<Map<String, Object>> userListIterator = Collections.emptyIterator();

			
			HttpResponse response;
			HttpRequest httpReq;
			String requestUrl;

			Map<String, String> parameters = new HashMap<String, String>();

			if (Util.isNotNullOrEmpty(nextPageLink) && !INIT_NEXT_PAGE_LINK.equals(nextPageLink)) {
				// The service-wide _resourceUrl keeps the base users URL. nextPageLink has three
				// states: the "firstPage" sentinel builds the first query, any other non-empty
				// text is followed as given, and null or empty ends aggregation.
				requestUrl = nextPageLink;
				_log.info(()->"Aggregating next set of data with the next page link: "+nextPageLink);
			}else if (Util.isNullOrEmpty(nextPageLink)) {
				_log.info(()->"No more pages left to aggregate.");
				return userListIterator;
			} else { 
				requestUrl = _resourceUrl.concat(String.format(
						RESOURCE_USER_WITH_EXPAND_QUERY, Dynamics365Util.getEncoded(_companyName)));
				_log.info(()->"Started aggregating userGroup object fetching first set of data - "+requestUrl);
			}

			Map<String, String> requestHeader = new HashMap<String, String>();
			// Prefer odata.maxpagesize asks the service for at most that many users per page;
			// further pages arrive through the next link.
			String pagingHeader = "odata.maxpagesize=" + String.valueOf(_conInstance.getPageSize());
			requestHeader.put("Prefer", pagingHeader);

			httpReq = new HttpRequest(HttpMethod.GET.name(), requestUrl, parameters, requestHeader, true);

			httpReq.setRetryCodes(Constants.RETRYABLE_CODES);
			httpReq.setMaxRetryCount(3);
			
			// Generic arguments are erased, so this is the raw BaseListModel class and the cast
			// only satisfies the compiler.
			Class<BaseListModel<Map<String, Object>>> groupListClass = (Class<BaseListModel<Map<String, Object>>>) (new BaseListModel<Map<String, Object>>()).getClass();
			
			response = executeRequestWithRetry(httpReq, groupListClass, "?company=" + Dynamics365Util.getEncoded(_companyName));

			if (response != null && response.isSuccessful() && response.getResponse() != null) {
				BaseListModel<Map<String, Object>> resultObj = (BaseListModel<Map<String, Object>>) response
						.getResponse();

				if (response.getResponse() != null) {
					
					List<Map<String, Object>> userList = resultObj.getValueList();
					if (!Util.isEmpty(userList)) {																		
						_log.info(() -> "Total user received in current call " + userList.size());						
						userListIterator = userList.iterator();						
					}
					nextPageLink = resultObj.getNextLink();
				}
				return userListIterator;

			} else {
				throw new ConnectorException("User Aggregation failed. Error: " + Dynamics365Util.getErrorMessage(response));
			}
		}

		@Override
		public void close() {
			if (_executorObject != null) {
				_executorObject.close();
			}
		}

		@Override
		public ResourceObject next() {
			ResourceObject roToReturn = null;
			// This reads only from the current page, so hasNext must have been called first to
			// load it.
			Map<String, Object> attributeMap = _currentIterator.next();
			if(attributeMap!=null) {
				String identity = (String)attributeMap.get(USER_IDENTIFIER);
				String displayName = (String)attributeMap.get(USER_DISPLAY_NAME_ATTRIBUTE);
				
				_log.debug(()->"Creating Resource Object for the user :"+ displayName + " "+ identity);
				
		        String displayAttribute = getSchema().getDisplayAttribute();
		        String nativeIdAttribute = getSchema().getIdentityAttribute();
		        // Attributes outside the schema are dropped before entitlements and state are
		        // processed. "state" must be a schema attribute for IIQDisabled to be set, and the
		        // identity attribute must be in the schema or the object gets a null native
		        // identity.
		        attributeMap.keySet().retainAll(getSchema().getAttributeInternalOrNames());		        		       
		        	       
		        //	Process entitlement attributes to create native Identity for each entitlement 
		        processEntitlementAttributes(attributeMap);
		        
		        //updating IIQDisabled state
		        updateIIQDisabledState(attributeMap);
			        
				roToReturn = new ResourceObject((String) attributeMap.get(nativeIdAttribute),
						(String) attributeMap.get(displayAttribute), OBJECT_TYPE_USER, attributeMap);
			}
			
			return roToReturn;
		}

	}
}
