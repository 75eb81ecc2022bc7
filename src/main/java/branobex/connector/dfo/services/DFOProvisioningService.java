package branobex.connector.dfo.services;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.azuread.oauth.client.OAuthConfigurationDetails;
import branobex.connector.dfo.DAORegistry;
import branobex.connector.dfo.DFOUTils;
import branobex.connector.dfo.DFOUserRoleUtil;
import branobex.connector.dfo.dataaccess.DFOBaseDAO;
import branobex.connector.dfo.dataaccess.DFOLegalEntityDAO;
import branobex.connector.dfo.dataaccess.DFOSecurityRoleDAO;
import branobex.connector.dfo.dataaccess.DFOSystemUsersDAO;
import branobex.connector.dfo.dataaccess.DFOUserRoleOrganizationDAO;
import branobex.connector.dfo.dataaccess.DFOUserSecurityRolesDAO;
import branobex.connector.dfo.model.DFOTransferObject;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;

/**
 *  This class holds the logic for performing provisioning operations on the given managed system
 *
 */
@SuppressWarnings({"rawtypes"})
public class DFOProvisioningService extends DFOBaseService {

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOProvisioningService.class);

	private static final String ERR_SUPPORTED_OBJECT_TYPES_FOR_PROV = "Dynamics 365 for Finance and Operations connector currently " +
			"supports provisioning operations for only Account objects";

	private static final String ERR_OPERATION_NOT_SUPPORTED = "Requested operation is not supported by the " +
			"Dynamcis 365 for Finance and Operations connector";

	/**
	 *  Reference to the associated user DAO implementation 
	 */
	private DFOSystemUsersDAO userDAO;

	/**
	 * Reference to the associated SecurityUserRole DAO implementation
	 */
	private DFOUserSecurityRolesDAO userRoleDAO;

	/**
	 * Reference to the associated SecurityUserRoleOrganization DAO implementation
	 */
	private DFOUserRoleOrganizationDAO userRoleOrgDAO;

	/**
	 * Reference to the associated SecurityRole DAO implementation
	 */
	private DFOSecurityRoleDAO securityRoleDAO;

	/**
	 * Reference to the associated LegalEntity DAO implementation
	 */
	private DFOLegalEntityDAO legalEntityDAO;

	/**
	 * Reference to the HTTP Executor implementation
	 */
	private HttpRequestExecutor httpRequestExecutor;

	/**
	 * @param oauthConfigurationDetails oauthConfigurationDetails object for OAuth authentication
	 * @param baseEnvironmentURL Base URL of the DFO instance
	 * @param pageSize Default page size to be used while fetching data
	 * @param grantType OAuth 2.0 grantType
	 * @param tokenManager Access token manager for handing oAuth token
	 * @throws ConnectorException if unable to initialize DAO for DFO entities
	 */
	public DFOProvisioningService(OAuthConfigurationDetails oauthConfigurationDetails, String baseEnvironmentURL,
			int pageSize, String grantType, AccessTokenManager tokenManager)
					throws ConnectorException {
		super(oauthConfigurationDetails, baseEnvironmentURL, pageSize, grantType, tokenManager);

		this.userDAO = null;
		this.userRoleDAO = null;
		this.userRoleOrgDAO = null;
		this.securityRoleDAO = null;
		this.legalEntityDAO = null;
		this.httpRequestExecutor = null;
		
		this.init();
	}

	/**
	 * Builds the right implementation for each DAO
	 * 
	 * @throws ConnectorException if unable to initialize DAO for DFO entities
	 */
	void init() throws ConnectorException {
		// The executor is built first because every DAO below is given this same instance. Closing
		// it in doProvision affects all of them.
		this.httpRequestExecutor = this.getHttpExecutor();
		this.userDAO = (DFOSystemUsersDAO) this.getDAOImpl(DAORegistry.DFO_SYSTEM_USER_DAO, this.httpRequestExecutor);
		this.userRoleDAO = (DFOUserSecurityRolesDAO) this.getDAOImpl(DAORegistry.DFO_USER_ROLE_DAO, this.httpRequestExecutor);
		this.userRoleOrgDAO = (DFOUserRoleOrganizationDAO) this.getDAOImpl(DAORegistry.DFO_USER_ROLE_ORG_DAO, this.httpRequestExecutor);
		this.securityRoleDAO = (DFOSecurityRoleDAO) this.getDAOImpl(DAORegistry.DFO_SECURITY_ROLE_DAO, this.httpRequestExecutor);
		this.legalEntityDAO = (DFOLegalEntityDAO) this.getDAOImpl(DAORegistry.DFO_LEGAL_ENTITY_DAO, this.httpRequestExecutor);
	}

	/**
	 * This method returns the implementation of the requested entity by using the
	 * DFOBaseDAO's static helper method
	 * @param daoImplRequired an enum of the requested entity
	 * @param executor HttpRequestExecutor instance which will handle the HTTP communication with DFO Server
	 * @return implementation of the requested entity for further interaction
	 * @throws ConnectorException
	 *
	 * @see branobex.connector.dfo.dataaccess.DFOBaseDAO#getDAOImplementationByType(String baseEnvironmentURL, HttpRequestExecutor executor, int defaultPageSize, DAORegistry daoEnumValue)
	 * @see branobex.connector.dfo.DAORegistry
	 */
	Object getDAOImpl(DAORegistry daoImplRequired, HttpRequestExecutor executor) throws ConnectorException {
		return DFOBaseDAO.getDAOImplementationByType(this.getBaseEnvironmentURL(),
				executor,
				this.getPageSize(),
				daoImplRequired);
	}

	/**
	 * Processes AccountRequests only: Enable and Disable change the user state,
	 * Modify performs Add / Remove entitlement operations for organizationRoles.
	 * Other operations and request types are marked as failed.
	 * The HTTP executor is closed once all requests are processed.
	 *
	 * @param requests List of Requests to be processed
	 */
	public void doProvision(final List<AbstractRequest> requests) throws ConnectorException {
		// A null or empty list processes nothing, and the executor is still closed.
		try {
			if(!Util.isEmpty(requests)) {
				for(AbstractRequest abstractRequest : Util.safeIterable(requests)) {
					ProvisioningResult provisioningResult = new ProvisioningResult();
					if(abstractRequest instanceof AccountRequest) {
						try {
							AccountRequest accountRequest = (AccountRequest) abstractRequest;
							ObjectOperation op = accountRequest.getOp();
							// A null op makes the switch throw NullPointerException. The catch
							// below records that as a failed result for this request only.
							switch (op) {
							case Enable:
								this.performUserStateChange(accountRequest, UserState.ENABLED);
								break;
							case Disable:
								this.performUserStateChange(accountRequest, UserState.DISABLED);
								break;
							case Modify:
								this.performEntitlementProvisioning(accountRequest);
								break;
							// Every operation other than Enable, Disable and Modify is reported as
							// FAILED without any call to the target.
							default:
								provisioningResult.addError(ERR_OPERATION_NOT_SUPPORTED + ": " + op.name());
								provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
								accountRequest.setResult(provisioningResult);
							}
						} catch (Exception e) {
							LOGGER.warn(() -> "Error occurred while performing provisioning operation for the AccountRequest: " + e.getMessage());
							provisioningResult.addError("Error occurred while performing provisioning operation for the " +
									"AccountRequest: " + e.getMessage());
							provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
							abstractRequest.setResult(provisioningResult);
						}
					} else {
						provisioningResult.addError(ERR_SUPPORTED_OBJECT_TYPES_FOR_PROV);
						provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
						abstractRequest.setResult(provisioningResult);
					}
				}
			}
		} finally {
			// Closed once after the whole batch, even when the loop throws, since all DAOs
			// share this executor.
			if(null != this.httpRequestExecutor) {
				this.httpRequestExecutor.close();
				LOGGER.debug(() -> "Successfully closed the HTTP executor object used for communication");
			}
		}
	}

	/**
	 *  This method updates the Enabled field to true / false to indicate user enable / disable operations
	 *  The accountRequest is updated with a provisioning result
	 *
	 * @param accountRequest AccountRequest from IIQ
	 * @param state ENABLED / DISABLED
	 *
	 * @see UserState
	 * @see branobex.object.ProvisioningPlan.AccountRequest
	 */
	void performUserStateChange(final AccountRequest accountRequest, final UserState state)
			throws ConnectorException {
		// Checked before the switch, which would otherwise throw NullPointerException on a null
		// state.
		if(null == state) {
			throw new ConnectorException("State cannot be null for user enable/disable operation");
		}
		Map payload = new HashMap();
		String userId = this.getNativeIdFromRequest(accountRequest);
		payload.put("UserID", userId);
		ProvisioningResult provResult = new ProvisioningResult();
		switch (state) {
		case ENABLED:
			LOGGER.info(() -> "Performing enable User operation for: " + userId);
			// The target receives the flag as the string "true" or "false", not as a boolean.
			payload.put("Enabled", "true");
			break;
		case DISABLED:
			LOGGER.info(() -> "Performing disable User operation for: " + userId);
			payload.put("Enabled", "false");
			break;
		default:
			LOGGER.warn(() -> "State: " + state + " is not supported during User enable/disable operation");
			throw new ConnectorException("State: " + state + " is not supported during User enable/disable operation");
		}
		DFOTransferObject result = this.userDAO.update(DFOTransferObject.buildWithPayload(payload));
		// Entitlement changes in the same request are applied only after the state update
		// succeeds. On failure none are attempted.
		if(result.isSuccessful()) {
			LOGGER.debug(() -> "Performing any entitlement processing if present in the Account Request");
			this.performEntitlementProvisioning(accountRequest);
			provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		} else {
			provResult.setStatus(ProvisioningResult.STATUS_FAILED);
			provResult.addError(result.getErrorString());
		}
		// This overwrites any account-level result set by performEntitlementProvisioning above. A
		// successful state change therefore reports COMMITTED even when every organizationRoles
		// request failed, and those failures stay only on the individual AttributeRequests.
		accountRequest.setResult(provResult);
	}

	/**
	 * Performs organizationRole entitlement provisioning operations for the AccountRequest:
	 *  i.e., ADD and REMOVE
	 *  Before the processing, the AttributeRequest is
	 *  validated to check whether non-null value is present and
	 *  processes each value object to apply the corresponding operation
	 *  Once done the ProvisioningResult of the AttributeRequest is updated
	 *
	 * @param accountRequest AccountRequest from IIQ
	 *
	 * @see branobex.object.ProvisioningPlan.AccountRequest
	 * @see branobex.object.ProvisioningPlan.AttributeRequest
	 * @see branobex.object.ProvisioningResult
	 */
	@SuppressWarnings("unchecked")
	public void performEntitlementProvisioning(final AccountRequest accountRequest)
			throws ConnectorException {
		String userId = this.getNativeIdFromRequest(accountRequest);
		boolean atleastOneRequestFulfilled = false;
		ProvisioningResult accountRequestResult = new ProvisioningResult();
		List<AttributeRequest> attributeRequests = accountRequest.getAttributeRequests("organizationRoles");
		List<String> attriubteRequestErrorList = new ArrayList<String>();
		boolean hasOrgRoleAttributeRequests = false;
		for (AttributeRequest attributeRequest : Util.safeIterable(attributeRequests)) {
			try {
				hasOrgRoleAttributeRequests = true;
				this.validateAttributeRequest(attributeRequest);
				List<String> entitlements = Util.otol((Object) attributeRequest.getValue());
				// A value that yields an empty list is rejected before any call to the target.
				if(Util.isEmpty(entitlements)) {
					throw new Exception("Received empty entitlement list in the attribute request. "
							+ "Cannot proceed with OrganizationRole provisioning");
				}
				for(String entitlement : Util.safeIterable(entitlements)) {
					// Values are applied in order. A failure stops the rest of this
					// AttributeRequest and marks it FAILED, but values already applied are not
					// undone.
					this.provisionOrganizationRole(userId, entitlement, attributeRequest.getOp());
				}
				// Also reached for operations other than Add and Remove, which
				// provisionOrganizationRole ignores. Such a request is marked COMMITTED without
				// any call to the target.
				ProvisioningResult attributeRequestResult = new ProvisioningResult();
				attributeRequestResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
				attributeRequest.setResult(attributeRequestResult);
				atleastOneRequestFulfilled = true;
			} catch (Exception e) {
				// The message is held in a local so the logging lambda can capture it.
				String error = e.getMessage();
				LOGGER.warn(() -> "Attribute request with assignment id: " +
						attributeRequest.getAssignmentId() + " failed with error: " + error);
				ProvisioningResult result = new ProvisioningResult();
				result.addError(error);
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				attriubteRequestErrorList.add(error);
				attributeRequest.setResult(result);
			}
		}
		// The account result is set only when at least one organizationRoles request exists. A
		// Modify without any leaves the AccountRequest with no result from this method.
		if(hasOrgRoleAttributeRequests) {
			// One successful AttributeRequest is enough for COMMITTED. Errors are copied to the
			// account result only when all of them failed, and null or empty messages are skipped.
			if(atleastOneRequestFulfilled) {
				accountRequestResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
			} else {
				attriubteRequestErrorList.stream().filter(error -> Util.isNotNullOrEmpty(error))
				.forEach(error -> accountRequestResult.addError(error));
				accountRequestResult.setStatus(ProvisioningResult.STATUS_FAILED);
			}
			accountRequest.setResult(accountRequestResult);
		}
	}

	/**
	 * Performs add or remove operation for the organizationRole entitlement
	 * based on the provided operation; other operations are ignored
	 *
	 * @param userId User name to be used with DFO REST APIs
	 * @param organizationRole OrganizationRole in 'LegalEntity_SecurityRole' format
	 * @param op Operation to be performed on the organizationRole
	 */
	void provisionOrganizationRole(final String userId, final String organizationRole,
			final Operation op) throws ConnectorException {
		// op was checked non-null by validateAttributeRequest, so this switch does not receive
		// null from performEntitlementProvisioning.
		switch (op) {
		case Add:
			this.handleAddOrganizationRole(userId, organizationRole);
			break;
		case Remove:
			this.handleRemoveOrganizationRole(userId, organizationRole);
			break;
		default:
			break;
		}
	}

	/**
	 * This method performs the logic for processing remove organizationRole
	 * operation for the requested entitlement
	 * If the LegalEntity part of the entitlement is 'all' then:
	 *   - Remove the 'SecurityRole' for the user
	 * If it is an organizationRole assigned at 'LegalEntity' level, then:
	 *   - Remove the SecUserRoleOrg entry
	 *   - Perform lookup again to check if there are any other entries for this SecurityUserRole
	 *   - If no entries exists then remove the SecurityRole
	 * 
	 * @param userId User name to be used with DFO REST APIs
	 * @param entitlement OrganizationRole in 'LegalEntity_SecurityRole' format
	 */
	void handleRemoveOrganizationRole(String userId, String entitlement) throws ConnectorException {
		// Index 0 is the LegalEntity part and index 1 the SecurityRole part of the
		// 'LegalEntity_SecurityRole' value.
		String[] split = DFOUTils.getOrganizationRoleIdSplit(entitlement);
		String legalEntityId = split[0];
		String securityRoleIdentifier = split[1];
		// "all" is matched ignoring case. Removing an "all" assignment deletes only the
		// SecurityUserRole, and no SecurityUserRoleOrganization rows are looked up or removed on
		// this path.
		if(legalEntityId.equalsIgnoreCase("all")) {
			this.addRemoveSecurityRoleForUser(securityRoleIdentifier, userId, "remove");
		} else {
			// The LegalEntity row is deleted before the lookup so the lookup sees only the
			// remaining scopes. Example: a user holding role R for legal entities A and B who
			// loses A_R keeps R, because the B row is still found. Losing B_R afterwards finds no
			// rows and removes R itself.
			this.addRemoveUserRoleForLegalEntity(userId, securityRoleIdentifier, legalEntityId, "remove");
			List<Map<String,Object>> userRoleOrgEntries = this.getSecurityUserRoleOrganizationEntries(userId, securityRoleIdentifier);
			if(Util.isEmpty(userRoleOrgEntries)) {
				this.addRemoveSecurityRoleForUser(securityRoleIdentifier, userId, "remove");
			}
		}
	}

	/**
	 * This method performs the logic for processing add organizationRole
	 * operation for the requested entitlement
	 * If the LegalEntity part of the entitlement is 'all' then:
	 *   - Fetch the SecurityUserRoleOrganization entries
	 *   - If there are entries remove all of them from there
	 *   - If there are no entries, add the SecurityRole to the user
	 * If it is an organizationRole assigned at 'LegalEntity' level, then:
	 *   - Check whether the LegalEntity is valid and available on the target
	 *   - Perform search to get the SecurityUserRole
	 *   - If exists add SecUserRoleOrg Entry
	 *   - If SecurityUserRole entry not present, then create this and add the SecUserRoleOrgEntry
	 *
	 * @param userId User name to be used with DFO REST APIs
	 * @param organizationRole OrganizationRole in 'LegalEntity_SecurityRole' format
	 */
	void handleAddOrganizationRole(final String userId, String organizationRole)
			throws ConnectorException {
		String[] split = DFOUTils.getOrganizationRoleIdSplit(organizationRole);
		String legalEntityId = split[0];
		String securityRoleIdentifier = split[1];
		if(legalEntityId.equalsIgnoreCase("all")) {
			// Check whether the user has the SecurityUserRoleOrg existing
			List<Map<String,Object>> userRoleOrgEntries = this.getSecurityUserRoleOrganizationEntries(userId, securityRoleIdentifier);
			// When scoped entries exist, only those entries are deleted and no SecurityUserRole
			// add is attempted. The add happens only when there are none.
			if(!Util.isEmpty(userRoleOrgEntries)) {
				String securityRole = DFOUTils.getOrganizationRoleIdSplit(organizationRole)[1];
				String existingCompanies = userRoleOrgEntries.stream().filter(m -> !Util.isEmpty(userRoleOrgEntries))
						.map(m -> Util.otos(m.get("OrganizationId")))
						.collect(Collectors.joining(", "));
				LOGGER.debug(() -> "Received request to assign ALL for the SecurityRole: " + securityRole +
						", Will be removing all existing companies:" + existingCompanies + " from the SecurityRole");
				// User has assignments
				// Remove them from the SecurityUserRoleOrganizations
				this.removeEntriesFromSecurityUserRoleOrganizations(userRoleOrgEntries, userId);
			} else {
				// Add SecurityUserRole entry
				this.addRemoveSecurityRoleForUser(securityRoleIdentifier, userId, "add");
			}
		} else {
			// Assigning the SecurityRole for a specific LegalEntity
			// Check whether the legalEntityId is valid
			if(!this.isValidLegalEntity(legalEntityId)) {
				// The legal entity is checked before any write, so an unknown id fails the
				// entitlement without creating a SecurityUserRole.
				throw new ConnectorException("The given LegalEntityId: " + legalEntityId + 
						" is not present on the Managed System");
			}
			// Perform GET on the user's SecurityUserRoles with SecurityRole and check for the response
			Map<String,Object> securityUserRole = this.getSecurityUserRoleEntry(userId, securityRoleIdentifier);
			if(!Util.isEmpty(securityUserRole)) {
				// Add SecurityUserRoleOrg entry
				this.addRemoveUserRoleForLegalEntity(userId, securityRoleIdentifier, legalEntityId, "add");
			} else if(Util.isEmpty(securityUserRole)){
				// Add the respective SecurityUserRole and proceed with legal entity assignment
				this.addRemoveSecurityRoleForUser(securityRoleIdentifier, userId, "add");
				// The SecurityUserRole is created just before the SecurityUserRoleOrganization row
				// that names it. If creating the row then fails, the role just added is left in
				// place.
				this.addRemoveUserRoleForLegalEntity(userId, securityRoleIdentifier, legalEntityId, "add");
			}
		}
	}

	/**
	 * Checks whether the given LegalEntityId is valid and available on the target
	 * @param legalEntityId LegalEntityId as present on the target
	 * @return TRUE if valid else FALSE
	 */
	boolean isValidLegalEntity(final String legalEntityId) {
		// Any exception during the lookup is logged and rethrown unchecked with its cause, so a
		// lookup failure is not reported as "not present on the Managed System".
		try {
			DFOTransferObject searchResult = this.legalEntityDAO.getById(legalEntityId);
			if(searchResult.isSuccessful()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			LOGGER.warn(() -> "Exception occurred while searching for LegalEntityId: " + legalEntityId);
			throw new IllegalStateException("Failed to search for LegalEntityId: " + legalEntityId +
					", Cause: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns a list of objects containing SecurityUserRoleOrganization entries
	 * for the given user with the particular securityRoleIdentifier
	 * 
	 * @param userId User name matching the UserID attribute of DFO's SystemUsers entity
	 * @param securityRoleIdentifier security role identifier as present on the managed system
	 * @return a list of objects containing SecurityUserRoleOrganization entries for the given user with the particular securityRoleIdentifier
	 * @throws ConnectorException
	 */
	List<Map<String, Object>> getSecurityUserRoleOrganizationEntries(String userId, String securityRoleIdentifier) throws ConnectorException  {
		// Builds one OData $filter on both keys, e.g. "$filter=UserId eq 'u1' and
		// SecurityRoleIdentifier eq 'r1'" for values the helper returns unchanged.
		StringBuilder filterBuilder = new StringBuilder(new String("$filter=UserId eq '<userid>'"
				.replace("<userid>", DFOUTils.prepareStringForHTTPCall(userId, false))))
				.append(" and ")
				.append("SecurityRoleIdentifier")
				.append(" eq ")
				.append("'")
				.append(DFOUTils.prepareStringForHTTPCall(securityRoleIdentifier, false))
				.append("'");
		List<String> filters = Arrays.asList(new String(filterBuilder.toString()));
		return DFOUserRoleUtil.callGetAllOnDAO(this.userRoleOrgDAO, filters);
	}

	/**
	 * Performs {@link branobex.connector.dfo.dataaccess.DFOUserSecurityRolesDAO} get request with
	 * filters on the SecurityRoleIdentifier and UserId attributes
	 * @param userId UserID
	 * @param securityRoleIdentifier SecurityRoleId
	 * @return SecurityUserRole matching the above conditions, null if none is found
	 * @throws ConnectorException if the search fails or returns more than one entry
	 */
	Map<String, Object> getSecurityUserRoleEntry(String userId, String securityRoleIdentifier) throws ConnectorException {
		Map<String,Object> entry = null;
		LOGGER.debug(() -> "Performing GET to search whether the User: " + userId + " has a SecurityRole with: " + securityRoleIdentifier);
		// Same two conditions as the organization lookup, in the opposite order.
		StringBuilder filterBuilder = new StringBuilder("$filter=")
				.append("SecurityRoleIdentifier")
				.append(" eq ")
				.append("'")
				.append(DFOUTils.prepareStringForHTTPCall(securityRoleIdentifier, false))
				.append("'")
				.append(" and ")
				.append("UserId")
				.append(" eq ")
				.append("'")
				.append(DFOUTils.prepareStringForHTTPCall(userId, false))
				.append("'");
		DFOTransferObject searchResult = this.userRoleDAO.getAll(Arrays.asList(filterBuilder.toString()), null);
		// Exactly one match returns the entry, and a successful search with no values returns
		// null. A failed search or more than one match throws, so callers treat null as "role not
		// yet assigned".
		if(searchResult.isSuccessful() && !Util.isEmpty(searchResult.getValues()) && searchResult.getValues().size() == 1) {
			entry =  searchResult.getValues().get(0);
		} else if(!searchResult.isSuccessful()) {
			throw new ConnectorException("Failed to search SecurityRole: "+ securityRoleIdentifier + 
					" for the User: " + userId + ", Error message: " + searchResult.getErrorString());
		} else if (!Util.isEmpty(searchResult.getValues()) && searchResult.getValues().size() > 1) {
			throw new ConnectorException("Invalid search result while searching for SecurityRole: "+
					securityRoleIdentifier + " for the User: " + userId);
		}
		return entry;
	}

	/**
	 * Deletes entries present in the SecurityUserRoleOrganization for the given SystemUser
	 * 
	 * @param userRoleOrgEntries user role organization entries
	 * @param userId User name matching the UserID attribute of DFO's SystemUsers entity
	 * @throws ConnectorException
	 */
	void removeEntriesFromSecurityUserRoleOrganizations(List<Map<String,Object>> userRoleOrgEntries, String userId) 
			throws ConnectorException {
		// Entries that fail the required attribute check are skipped, not reported. Deletion stops
		// at the first failed entry, and entries already deleted stay deleted.
		for(Map userRoleOrgEntry : userRoleOrgEntries) {
			if(DFOUTils.containsRequiredAttributes(userRoleOrgEntry, 
					Arrays.asList("SecurityRoleIdentifier", "OrganizationId", "UserId"), 
					"SecurityUserRoleOrganizations", userId)) {
				// The builder feeds only the trace and error text. The payload is what gets
				// deleted.
				StringBuilder builder = new StringBuilder();
				Map payload = new HashMap();
				builder.append("UserID").append(": ").append(userId);
				// The caller's userId is sent, not the UserId value read from the entry.
				payload.put("UserId", userId);
				builder.append("SecurityRoleIdentifier").append(": ").append(userRoleOrgEntry.get("SecurityRoleIdentifier"));
				payload.put("SecurityRoleIdentifier", Util.otos(userRoleOrgEntry.get("SecurityRoleIdentifier")));
				builder.append("OrganizationId").append(": ").append(userRoleOrgEntry.get("OrganizationId"));
				payload.put("OrganizationId", Util.otos(userRoleOrgEntry.get("OrganizationId")));
				builder.append("OrganizationType").append(": ").append(userRoleOrgEntry.get("OrganizationType"));
				payload.put("OrganizationType", Util.otos(userRoleOrgEntry.get("OrganizationType")));
				DFOTransferObject transferObject = DFOTransferObject.buildWithPayload(payload);
				DFOTransferObject result = this.userRoleOrgDAO.delete(transferObject);
				if(result.isSuccessful()) {
					LoggingUtil.trace(DFOProvisioningService.class, "Successfully removed Entry: {0} ", builder.toString());
				} else {
					throw new ConnectorException("Failed to remove entry: " + builder.toString() +
							", Error Message: " + result.getErrorString());
				}
			}
		}
	}

	/**
	 * Adds or removes SecurityRole to a SystemUser for the given SystemUser and SecurityRole combination.
	 * Depending on the value of operation attribute, the method will perform POST (Add) or DELETE (Remove)
	 * Also for Add operation if the SecurityRole identifier / name is correct, the name gets retrieved and sent
	 * as part of the request payload
	 * 
	 * @param securityRoleIdentifier a SecurityRole identifier / name (if known) to check and retrieve the same
	 * @param userId User name matching the UserID attribute of DFO's SystemUsers entity
	 * @param operation a restricted set of values "add" and "remove" to perform addition or removal of the given user and SecurityRole combination
	 * @throws ConnectorException
	 */
	void addRemoveSecurityRoleForUser(final String securityRoleIdentifier, final String userId, final String operation) 
			throws ConnectorException {
		LOGGER.debug(() -> "Performing  " + operation + " operation for User: " + userId + 
				" with SecurityRole: " + securityRoleIdentifier);
		String securityRoleName = "";
		List<String> errorList = new ArrayList<String>();
		try {
			// Only "add", in any case, takes the create path. Every other value of operation, not
			// just "remove", takes the delete path.
			if(operation.equalsIgnoreCase("add")) {
				// The role is looked up only for add, so an unknown identifier fails before
				// anything is created. The lookup's ConnectorException is caught below and folded
				// into the combined message.
				Map<String,Object> securityRoleEntry = this.getSecurityRoleEntry(securityRoleIdentifier);
				securityRoleName = Util.otos(securityRoleEntry.get("SecurityRoleName"));
			}
			Map payload = new HashMap();
			payload.put("UserId", userId);
			payload.put("SecurityRoleIdentifier", securityRoleIdentifier);
			if(operation.equalsIgnoreCase("add")) {
				payload.put("SecurityRoleName", securityRoleName);
			}
			DFOTransferObject result = null;
			DFOTransferObject transferObject = DFOTransferObject.buildWithPayload(payload);
			if(operation.equalsIgnoreCase("add")) {
				result = this.userRoleDAO.create(transferObject);
			} else {
				result = this.userRoleDAO.delete(transferObject);
			}
			if(!result.isSuccessful()) {
				errorList.add(result.getErrorString());
			}
		} catch (Exception e) {
			errorList.add(e.getMessage());
		}
		// Errors from an unsuccessful result and from exceptions are joined into one
		// ConnectorException, with null or empty messages dropped.
		if(!Util.isEmpty(errorList)) {
			StringBuilder errorBuilder = new StringBuilder("Failed to perform operation: ")
					.append(operation)
					.append(" for User: ")
					.append(userId)
					.append(" with SecurityRole: ")
					.append(securityRoleIdentifier)
					.append(" Error Details: ")
					.append(errorList.stream().filter(error -> !Util.isNullOrEmpty(error))
							.collect(Collectors.joining(", ")));
			throw new ConnectorException(errorBuilder.toString());
		}
	}

	/**
	 * Returns a Map containing SecurityRole entry for the requested SecurityRole Identifier / Id.
	 * The method looks up the SecurityRole by id through the {@link DFOSecurityRoleDAO} to retrieve
	 * the SecurityRole entry from the Managed System
	 * 
	 * @param securityRoleIdentifier a SecurityRole identifier / name (if known) to check and retrieve the same
	 * @return a Map containing SecurityRole entry for the requested SecurityRole Identifier / Id
	 * @throws ConnectorException
	 */
	Map<String, Object> getSecurityRoleEntry(final String securityRoleIdentifier) throws ConnectorException {
		Map<String,Object> entry = null;
		try {
			DFOTransferObject searchResult = this.securityRoleDAO.getById(securityRoleIdentifier);
			if(searchResult.isSuccessful()) {
				// A successful lookup is assumed to carry at least one value. An empty list throws
				// here and is reported through the same "Failed to find SecurityRole" error below.
				entry = searchResult.getValues().get(0);
			} else {
				throw new Exception(searchResult.getErrorString());
			}
		} catch (Exception e) {
			StringBuilder errorBuilder = new StringBuilder("Failed to find SecurityRole with Id: ")
					.append(securityRoleIdentifier)
					.append(", Cause: ")
					.append(e.getMessage());
			throw new ConnectorException(errorBuilder.toString());
		}
		return entry;
	}

	/**
	 * Performs POST (add) / DELETE (remove) operation for the given user, securityRoleIdentifier and legalEntityId combination.
	 * 
	 * @param userId User name matching the UserID attribute of DFO's SystemUsers entity
	 * @param securityRoleIdentifier a SecurityRole identifier / name (if known) to check and retrieve the same
	 * @param legalEntityId a LegalEntity identifier / name for which the SecurityRole has to be provioned / de-provisioned
	 * @param operation a restricted set of values "add" and "remove" to perform addition or removal of the given user, securityRoleIdentifier and legalEntityId combination
	 * @throws ConnectorException
	 */
	void addRemoveUserRoleForLegalEntity(final String userId, final String securityRoleIdentifier, final String legalEntityId, final String operation)
			throws ConnectorException {
		LOGGER.debug(() -> "Performing  " + operation + " operation for User: " + userId + 
				" with SecurityRole: " + securityRoleIdentifier + " for the LegalEntity: " + legalEntityId);
		Map payload = new HashMap();
		payload.put("UserId", userId);
		payload.put("SecurityRoleIdentifier", securityRoleIdentifier);
		payload.put("OrganizationId", legalEntityId);
		payload.put("OrganizationType", "LegalEntity");
		DFOTransferObject result = null;
		// Only "add", in any case, creates the row, and any other value deletes it.
		// OrganizationType is always "LegalEntity" in this payload.
		if(operation.equalsIgnoreCase("add")) {
			result= this.userRoleOrgDAO.create(DFOTransferObject.buildWithPayload(payload));
		} else {
			result= this.userRoleOrgDAO.delete(DFOTransferObject.buildWithPayload(payload));
		}
		if(!result.isSuccessful()) {
			StringBuilder errorBuilder = new StringBuilder("Failed operation: ")
					.append(operation)
					.append(" for user: ")
					.append(userId)
					.append(" while ")
					.append(operation)
					.append("ing ")
					.append("SecurityRole: ")
					.append(securityRoleIdentifier)
					.append(" for the LegalEntity: ")
					.append(legalEntityId)
					.append(". Error Message: ")
					.append(result.getErrorString());
			throw new ConnectorException(errorBuilder.toString());
		}
	}

	/**
	 * Validates the AttributeRequest object to check whether operation and value properties are present
	 * Also the name should not be null as this may lead to null pointer / illegal state issues
	 * @param attributeRequest AttributeRequest from IIQ
	 * @throws ConnectorException if the request is invalid
	 */
	void validateAttributeRequest(AttributeRequest attributeRequest) throws ConnectorException {
		// A rejected request is caught by performEntitlementProvisioning and marked FAILED on its
		// own, without stopping the others.
		if(attributeRequest.getValue() == null || 
				attributeRequest.getOp() == null ||
				attributeRequest.getName() == null) {
			StringBuilder errorBuilder = new StringBuilder("Invalid Attribute request received: ")
					.append("Value, Operation and Name properties from the AttributeRequest cannot be null. Received: ")
					.append("Name : ")
					.append(attributeRequest.getName())
					.append(" Value: ")
					.append(attributeRequest.getValue())
					.append(" Operation: ")
					.append(attributeRequest.getOperation());
			String error = errorBuilder.toString();
			throw new ConnectorException(error);
		}
	}

	/**
	 * Fetches the native identity from the request, if the value is null / empty
	 * then exception will be thrown.
	 * @param request AbstractRequest from IIQ
	 * @return nativeIdentity from the ProvisioningPlan/ AbstractRequest
	 * @throws ConnectorException
	 */
	String getNativeIdFromRequest(final AbstractRequest request) throws ConnectorException {
		String identity = request.getNativeIdentity();
		// Null and empty identities are both rejected before any payload is built, so no call
		// reaches the target without a user id.
		if(Util.isNullOrEmpty(identity)) {
			throw new InvalidRequestException("Received null native identity in the request",
					"Native Identity must be supplied in the request",null);
		} else {
			return identity;
		}
	}

	/**
	 * Enum that holds the possible user states: ENABLED, DISABLED
	 *
	 */
	enum UserState {
		ENABLED, DISABLED
	}
}
