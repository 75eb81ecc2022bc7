/*
 * Reads Azure management scopes (management groups, subscriptions and their resource groups) and
 * turns each role definition on each scope into a resource object whose id is "scope:roleId".
 * Provisioning goes the other way. An id is split back into scope and role and sent as a PIM
 * eligibility or active-assignment schedule request by PUT. If the request name is already taken,
 * a new name is generated and the PUT is retried. Iteration is paged per scope. The first iterate
 * call fills entityStack, and later calls pop from it and from resourceGroupStack until both are
 * empty. Membership lookups cache the scope ids and the scopes that were rejected, so later users
 * skip them.
 */
package branobex.connector.azuread.services.pim;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.model.v1.ManagedEntity;
import branobex.connector.azuread.model.v1.ResourceGroup;
import branobex.connector.azuread.model.v1.ResourceGroups;
import branobex.connector.azuread.model.v1.RoleDefinition;
import branobex.connector.azuread.model.v1.RoleDefinitions;
import branobex.connector.azuread.model.v1.pim.AzureRoleInstance;
import branobex.connector.azuread.model.v1.pim.AzureRoleInstances;
import branobex.connector.azuread.model.v1.pim.RoleRequest;
import branobex.connector.azuread.model.v1.pim.ScheduleInfo;
import branobex.connector.azuread.services.AzureBaseService;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.connector.azuread.services.AzureServiceFunctions;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;

public class AzurePIMRoleAssignmentService extends AzureBaseService {
	
	final String ATTR_ID = "id";//NOSONAR
	final String ATTR_DISPLAY_NAME = "displayName";//NOSONAR
	final String ATTR_SCOPE = "scope";//NOSONAR
	final String ATTR_ROLE_NAME = "roleName";//NOSONAR
	final String ATTR_IS_BUILTIN = "isBuiltIn";//NOSONAR
	final String DEFAULT_API_VERSION = "2020-10-01-preview",
		DEFAULT_BASE_URL = "https://management.azure.com";//NOSONAR
	final String TYPE_MGMT_GROUP = "Microsoft.Management/managementGroups",//NOSONAR
		TYPE_SUBSCRIPTION = "/subscriptions",//NOSONAR
		TYPE_RESOURCE_GROUP = "Microsoft.Resources/resourceGroups";//NOSONAR
	final String INVALID_SUB_ERROR = "400 DisallowedOperation";//NOSONAR
	final String REQUEST_TYPE_ADMIN_ASSIGN = "AdminAssign",//NOSONAR
		REQUEST_TYPE_ADMIN_REMOVE = "AdminRemove";//NOSONAR
	final String TYPE_ELIGIBILITY_REQUEST = "roleEligibilityScheduleRequests",//NOSONAR
		TYPE_ASSIGNMENT_REQUEST = "roleAssignmentScheduleRequests";//NOSONAR
	/**
	 * Placeholders in order: base URL, scope path, request collection (one of the two
	 * *ScheduleRequests constants), generated request name, API version.
	 */
	String ROLE_PROVISIONING_ENDPOINT = "%s/%s/providers/Microsoft.Authorization/%s/%s?api-version=%s";//NOSONAR

	/**
	 * Serves three lookups. Connector object names map to Azure types or request collections,
	 * request collections map to the connector attribute holding their default expiry, and Azure
	 * types map back to object names. All ten keys are distinct, so Collectors.toMap does not
	 * throw on a duplicate.
	 */
	private Map<String, String> objectTypeMapping = Arrays.stream(new String[][] { 
		{ "resourceGroups", TYPE_RESOURCE_GROUP }, //NOSONAR
		{ "subscriptions", TYPE_SUBSCRIPTION	}, //NOSONAR
		{ "managementGroups", TYPE_MGMT_GROUP },//NOSONAR
		{ "azureActiveRoles", TYPE_ASSIGNMENT_REQUEST },//NOSONAR
		{ "azureEligibleRoles", TYPE_ELIGIBILITY_REQUEST },//NOSONAR
		{ TYPE_ELIGIBILITY_REQUEST, "eligibleRoleExpiresAfter" },//NOSONAR
		{ TYPE_ASSIGNMENT_REQUEST, "activeRoleExpiresAfter" },//NOSONAR
		{ TYPE_RESOURCE_GROUP, "resourceGroups"	}, //NOSONAR
		{ TYPE_SUBSCRIPTION, "subscriptions" },//NOSONAR
		{ TYPE_MGMT_GROUP, "managementGroups" } //NOSONAR
	}).collect(Collectors.toMap(keyMapper -> keyMapper[0], valueMapper -> valueMapper[1]));
	
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzurePIMRoleAssignmentService.class);//NOSONAR
	
	/**
	 * entityStack holds scopes still to be read; resourceGroupStack holds resource groups found
	 * under subscriptions, which are queued only after entityStack drains.
	 */
	Stack<ManagedEntity> entityStack = null, resourceGroupStack = null;
	/**
	 * Starts with all three Azure types; setObjectsToBeCollected can only shrink it through
	 * retainAll.
	 */
	public Set<String> entitiesToCollect = new HashSet<String>(Arrays.asList(TYPE_SUBSCRIPTION, TYPE_MGMT_GROUP, TYPE_RESOURCE_GROUP));//NOSONAR
	/**
	 * scopeIDs caches the scope list across getMembershipDetailsForUser calls; invalidSubs holds
	 * scopes that answered with INVALID_SUB_ERROR so they are not queried again by this instance.
	 */
	List<String> scopeIDs = null, invalidSubs = null;//NOSONAR
	AzureADConnector connectorInstance = null;
	String azureRolesFilter;//NOSONAR

	public AzurePIMRoleAssignmentService(HttpRequestExecutor requestExecutor, String apiVersion, String endpointBaseURL, String type, List<String> objects) {
		super(requestExecutor);
		setApiVersion(apiVersion);
		setEndpointBaseURL(endpointBaseURL);
		setType(type);
		setObjectsToBeCollected(objects);
	}

	/**
	 * When objects is empty, the connector's pimAzureObjects attribute decides which types are
	 * collected.
	 */
	public AzurePIMRoleAssignmentService(HttpRequestExecutor requestExecutor, List<String> objects, AzureADConnector connectorInstance) {
		super(requestExecutor);
		this.connectorInstance = connectorInstance;
		setApiVersion(DEFAULT_API_VERSION);
		// A null connector gives "", which fails the not-empty check, so DEFAULT_BASE_URL is used.
		String baseUrl = this.connectorInstance != null ? connectorInstance.getStringAttribute("azure-management-resource-base") : "";
		if (Util.isNotNullOrEmpty(baseUrl))
			setEndpointBaseURL(baseUrl);
		else
			setEndpointBaseURL(DEFAULT_BASE_URL);
		if(Util.isEmpty(objects))
			setObjectsToBeCollected(connectorInstance.getAttribute("pimAzureObjects") != null ? (List<String>) connectorInstance.getAttribute("pimAzureObjects") : null);
		else
			setObjectsToBeCollected(objects);
	}

	public AzurePIMRoleAssignmentService(HttpRequestExecutor requestExecutor, List<String> objects, AzureADConnector connectorInstance, String azureRolesFilter) {
		this(requestExecutor, objects, connectorInstance);
		this.azureRolesFilter = azureRolesFilter;
	}

	/**
	 * Only attribute requests named in AZURE_PIM_MEMBERSHIP_ATTRS are handled. Each one can set
	 * the shared reqResult status, so a single non-committed item makes the whole result
	 * non-committed.
	 */
	@Override
	public ProvisioningResult provision(AbstractRequest abstractRequest, String userId) {
		ProvisioningResult reqResult = new ProvisioningResult();
		
		List<AttributeRequest> azureRoleAssignmentRequests = abstractRequest.getAttributeRequests();
		for(AttributeRequest attrRequest : Util.safeIterable(azureRoleAssignmentRequests)) {
			if(AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(attrRequest.getName()))
				createPIMRoleAssignmentRequest(attrRequest, reqResult, userId);
		}
		return reqResult;
	}

	public ProvisioningResult provisionRoleAssignmentRequest(List<AttributeRequest> azureRoleAssignmentRequest, ProvisioningResult result, String nativeIdentifier) {
		// Returns the given result unchanged
		return result;
	}

	/**
	 * Always sends an Add for one String value. The request collection comes from the attribute
	 * name, e.g. "azureEligibleRoles" maps to roleEligibilityScheduleRequests.
	 */
	public void createPIMRoleEligibilityRequest(AttributeRequest azureRoleAssignmentRequest, ProvisioningResult result, String nativeIdentifier) {
		String type = objectTypeMapping.get(azureRoleAssignmentRequest.getName());
		String pimRoleAssignmentId = (String)azureRoleAssignmentRequest.getValue();
		
		try {
			ProvisioningResult itemResult = createRoleAssignment(nativeIdentifier, pimRoleAssignmentId, type,
					azureRoleAssignmentRequest.getArguments(), ProvisioningPlan.Operation.Add);
			// A committed item leaves the overall status as it was, so an earlier failure is not
			// overwritten.
			if(!"committed".equals(itemResult.getStatus()))
				result.setStatus(itemResult.getStatus());
			azureRoleAssignmentRequest.setResult(itemResult);
		} catch(Exception ex) {
			String errorMessage = "[createPIMRoleEligibilityRequest] role : " + pimRoleAssignmentId + " for id:" + nativeIdentifier + " failed : " + ex.getMessage();
			ProvisioningResult itemResult = new ProvisioningResult();
			itemResult.setStatus(ProvisioningResult.STATUS_FAILED);
			itemResult.addError(errorMessage);
			azureRoleAssignmentRequest.setResult(itemResult);
			result.setStatus(ProvisioningResult.STATUS_FAILED);
		}
	}

	/**
	 * The value may be a List or a single String, and each id gets its own request. The request's
	 * own operation is passed on, so Remove produces AdminRemove.
	 */
	public void createPIMRoleAssignmentRequest(AttributeRequest azureRoleAssignmentRequest, ProvisioningResult result, String nativeIdentifier) {
		List<String> pimRoleAssignmentIDs = new ArrayList<>();
		if(azureRoleAssignmentRequest.getValue() instanceof List)
			pimRoleAssignmentIDs.addAll((List<String>)azureRoleAssignmentRequest.getValue());
		else
			pimRoleAssignmentIDs.add((String)azureRoleAssignmentRequest.getValue());
			
		// Keeps the first non-committed result. Example: if ids A then B are sent, A fails and B
		// commits, the attribute result stays A's failure and the overall status stays failed.
		ProvisioningResult failedItemResult = null;
		for(String pimRoleAssignmentId : pimRoleAssignmentIDs) {
			try {
				ProvisioningResult itemResult = createRoleAssignment(nativeIdentifier, pimRoleAssignmentId, 
					objectTypeMapping.get(azureRoleAssignmentRequest.getName()), 
					null != azureRoleAssignmentRequest.getArguments() ? azureRoleAssignmentRequest.getArguments() : null, 
					azureRoleAssignmentRequest.getOperation());
				if(!"committed".equals(itemResult.getStatus()))
					result.setStatus(itemResult.getStatus());
				if(!"committed".equals(itemResult.getStatus()) && failedItemResult == null)
					failedItemResult = itemResult;
				azureRoleAssignmentRequest.setResult(failedItemResult != null ? failedItemResult : itemResult);
			} catch(Exception ex) {
				String errorMessage = "[createPIMRoleAssignmentRequest] role : " + pimRoleAssignmentId + " for id:" + nativeIdentifier + " failed : " + ex.getMessage();
				ProvisioningResult itemResult = new ProvisioningResult();
				itemResult.setStatus(ProvisioningResult.STATUS_FAILED);
				itemResult.addError(errorMessage);
				if(failedItemResult == null)
					failedItemResult = itemResult;
				azureRoleAssignmentRequest.setResult(failedItemResult);
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
		}
	}
	
	public void removePIMRoleEligibilityFromUser(AttributeRequest azureRoleAssignmentRequest, ProvisioningResult result, String nativeIdentifier) {
		// No-op
	}

	public void removePIMRoleAssignmentFromUser(AttributeRequest azureRoleAssignmentRequest, ProvisioningResult result, String nativeIdentifier) {
		// No-op
	}

	/**
	 * 
	 * @param principalId Azure ID of User
	 * @param roleAssignmentId A concatenation of scope and role ID of role to assign which is same as value of <code>id</code> of collected PIM object
	 * @param type roleEligibilityScheduleRequests or roleAssignmentScheduleRequests depending on the type of PIM membership to be created.
	 * @param scheduleInfo Map containing parameter values required to build ScheduleInfo and RoleRequest.
	 * @param op Operation of the request; Remove creates an AdminRemove request, anything else an AdminAssign request.
	 * @return Object of ProvisioningResult which contains status of the provisioning operation.
	 * @throws Exception
	 */
	private ProvisioningResult createRoleAssignment(String principalId, String roleAssignmentId, String type, Map<String, Object> scheduleInfo, ProvisioningPlan.Operation op) throws Exception {
		String roleDefinitionId, endpoint = null, roleRequestName = null;//NOSONAR
		ProvisioningResult reqResult = new ProvisioningResult();
		// Starts as committed; only a non-409 error response below changes it to failed.
		reqResult.setStatus("committed");
		// The id must contain exactly one colon. Example: "/subscriptions/s1:r1" gives scope
		// "/subscriptions/s1" and role "r1", so the definition id becomes
		// "/subscriptions/s1/providers/Microsoft.Authorization/roleDefinitions/r1". Zero or two
		// colons throw.
		String[] roleAssignmentData = roleAssignmentId.split(":");
		
		if(roleAssignmentData.length != 2)
			throw new ConnectorException("Invalid Role Assignment ID");
		
		String scope = roleAssignmentData[0], roleId = roleAssignmentData[1];
		roleDefinitionId = scope + "/providers/Microsoft.Authorization/roleDefinitions/" + roleId;
		
		// Build the role request
		RoleRequest roleRequest = new RoleRequest();
		roleRequest.setRoleDefinitionId(roleDefinitionId);
		roleRequest.setPrincipalId(principalId);
		// Remove sends AdminRemove with no schedule (next line); any other operation sends
		// AdminAssign.
		roleRequest.setRequestType(Operation.Remove.equals(op) ? REQUEST_TYPE_ADMIN_REMOVE : REQUEST_TYPE_ADMIN_ASSIGN);
		roleRequest.setJustification(AzureUtils.readJustificationFromRequest(scheduleInfo, principalId));
		// The default expiry is read from the connector attribute that objectTypeMapping pairs
		// with the request collection: eligibleRoleExpiresAfter or activeRoleExpiresAfter.
		roleRequest.setScheduleInfo(Operation.Remove.equals(op) ? null : AzureUtils.prepareScheduleInfo(scheduleInfo, type, null != connectorInstance ? connectorInstance.getStringAttribute(objectTypeMapping.get(type)) : null));
		int counter = 0;
		// Each pass builds a new name from the counter. A 409 increments the counter and loops
		// again, and any other response ends the loop after one PUT.
		while (true) {
			roleRequestName = AzureServiceFunctions.generateRoleAssignmentName(scope, roleId, principalId, counter, op.toString());
			endpoint = String.format(ROLE_PROVISIONING_ENDPOINT, getEndpointBaseURL(), scope, type, roleRequestName, getApiVersion());

			// Add the role assignment to Azure
			HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.PUT.toString(), endpoint);
			httpRequest.setParams(roleRequest);
			HttpResponse response = this.requestExecutor.executeRequestWithRetry(httpRequest, Map.class);
			logger.debug(() -> { return "Response Code Received " + response.getResponseCode(); });
			// 409: request name already in use, retry with the next generated name
			if(response.getResponseCode() == 409) {
				final String logRoleRequestName = roleRequestName;
				logger.debug(() -> { return "Request failed for roleRequestName " + logRoleRequestName; });
				counter++;
				// With a limit of N, the Nth consecutive 409 throws, so at most N PUTs are sent.
				if (counter == MAX_RETRY_COUNT) {
					throw new ConnectorException("Retry count exceeded for request name generation ");
				}
 
				if (counter < MAX_RETRY_COUNT) {
					continue;
				}
			} else if(!response.isSuccessful()) {
				String errorMsg = AzureADFunctions.getErrorMessage(response);
				logger.error(() -> { return errorMsg; });
				reqResult.addError(errorMsg);
				reqResult.setStatus("failed");
			} else {
				logger.debug(() -> { return "Create Role Assignment Operation completed successfully for role  " + roleDefinitionId + "on nativeIdentity id : " + principalId; });
			}
		    break;
		}
		
		return reqResult;
	}
	
	private ScheduleInfo prepareScheduleInfo(Map<String, Object> schedule, String type) {
		ScheduleInfo scheduleInfo = new ScheduleInfo();
		boolean requestedDurationProvided = false;
		
		// Add start
		if(!Util.isEmpty(schedule)) {
			for(Entry<String, Object> scheduleEntry : schedule.entrySet()) {
				if("startDateTime".equals(scheduleEntry.getKey()))
					scheduleInfo.setStartDateTime((String)scheduleEntry.getValue());
				else if("endDateTime".equals(scheduleEntry.getKey())) {
					scheduleInfo.setExpirationDateTime((String)scheduleEntry.getValue());
					scheduleInfo.setExpirationType("AfterDateTime");
					requestedDurationProvided = true;
				}
				
				if("duration".equals(scheduleEntry.getKey())) {
					requestedDurationProvided = true;
					scheduleInfo.setExpirationDuration((String)scheduleEntry.getValue());
					scheduleInfo.setExpirationType("AfterDuration");
				}
			}
		}

		// Pick default duration if not provided
		if(!requestedDurationProvided) {
			scheduleInfo.setExpirationType("AfterDuration");
			scheduleInfo.setExpirationDuration(TYPE_ELIGIBILITY_REQUEST.equals(type) ? "P365D" : "P180D");
		}
		return scheduleInfo;
	}

	/**
	 * Each call returns the objects of one scope, namely the first popped scope whose role listing
	 * yields a list. Activity is marked complete once both stacks are empty.
	 */
	@Override
	public Iterator<ResourceObject> iterate(String filter, Map<String, Object> options) throws ConnectorException, Exception {
		List<ResourceObject> azureRoleAssignmentList = null;
		
		// On the first call, scopes are listed using the optional pimManagedEntityFilter. This
		// path needs a non-null connectorInstance.
		if(isFirstCall()) {
			String managedEntityFilter = null;
			if(null != connectorInstance.getAttribute("pimManagedEntityFilter"))
				managedEntityFilter = (String)connectorInstance.getAttribute("pimManagedEntityFilter");
			Map<String, List<ManagedEntity>> managedEntities = AzureServiceFunctions.listAzureManagedEntities(requestExecutor, null, getEndpointBaseURL(), managedEntityFilter);
			
			if(Util.isEmpty(managedEntities)) {
				logger.warn(() -> { return "No/Zero Managed Entity found on the configured tenant."; });
				setActivityCompleted(true);
				return Collections.emptyIterator();
			}

			Set<String> keys = managedEntities.keySet();
			entityStack = new Stack<>();
			// Map keys are compared with Azure type strings, so only scopes of the configured
			// types are queued.
			for(String key : Util.safeIterable(keys)) {
				if(entitiesToCollect.contains(key))
					entityStack.addAll(managedEntities.get(key));
			}
			
			setFirstCall(false);
			
			// An empty stack here means the configured objects matched none of the listed scope
			// types.
			if(entityStack.isEmpty()) {
				logger.error(() -> { return " At least one Azure Object should be configured . Check/Update 'pim-azure-objects' in configurations "; });
				throw new InvalidConfigurationException("At least one Azure Object should be configured . Check/Update 'pim-azure-objects' in configurations ");
			}
		}
		
		// Stack order is LIFO, so the scope added last is read first.
		do {
			ManagedEntity entity = entityStack.pop(); 
			String scopeId = entity.getId();
			RoleDefinitions roleDefinitions = null;

			try {
				// When resource groups are wanted, each popped subscription adds its resource
				// groups to the second stack.
				if(entitiesToCollect.contains(TYPE_RESOURCE_GROUP) && entity.getType().equals(TYPE_SUBSCRIPTION)) {
					if(resourceGroupStack == null) {
						resourceGroupStack = new Stack<>();
					}
					resourceGroupStack.addAll(getResourceGroupOfSubscriptionAsManagedEntity(entity.getId()));
				}
				
				if(entitiesToCollect.contains(entity.getType())) {
					roleDefinitions = AzureServiceFunctions.listRoleDefinitionsForAzureScope(requestExecutor, null, getEndpointBaseURL(), scopeId, this.azureRolesFilter);
					if (roleDefinitions != null && roleDefinitions.getRoleDefinitions() != null)
						azureRoleAssignmentList = buildRoleAssignmentObjects(entity, roleDefinitions.getRoleDefinitions());
				}
			} catch(ConnectorException e) {
				logger.warn(() -> { return "Role Definition for scope " + scopeId + " failed"; });
			}
			// When the top-level scopes run out, the collected resource groups become the next
			// level. The activity ends only when neither stack has entries.
			if(entityStack.isEmpty()) {
				if(resourceGroupStack != null && !resourceGroupStack.isEmpty()) {
					entityStack.addAll(resourceGroupStack);
					resourceGroupStack.clear();
				} else {
					setActivityCompleted(true);
				}
			}
		} while(!entityStack.isEmpty() && null == azureRoleAssignmentList);

		return (azureRoleAssignmentList != null) ? azureRoleAssignmentList.iterator() : Collections.emptyIterator();
	}
	
	@Override
	public Iterator<ResourceObject> iterateNextPage() throws ConnectorException {
		return null;
	}

	@Override
	public ResourceObject getObject(String identity, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		return null;
	}

	@Override
	public ProvisioningResult provision(AbstractRequest abstractRequest) throws ConnectorException, GeneralException {
		return null;
	}
	
	/**
	 * Builds one object per role definition. Example: definition ".../roleDefinitions/r1" named
	 * "Owner" on entity "/subscriptions/s1" called "Sub One" gives id "/subscriptions/s1:r1" and
	 * display name "Owner [on] Sub One". That id has the exact form createRoleAssignment splits.
	 */
	private List<ResourceObject> buildRoleAssignmentObjects(ManagedEntity entity, List<RoleDefinition> roleDefinitions) {
		List<ResourceObject> azureRoleAssignmentObjects = new ArrayList<>();
		
		for(RoleDefinition roleDef : roleDefinitions) {
			String roleId = roleDef.getId();
			roleId = roleId.substring(roleId.lastIndexOf("/")+1);
			
			String id = entity.getId() + ":" + roleId;
			String displayName = roleDef.getRoleName() + " [on] " + entity.getDisplayName();
			
			Map<String, Object> attrMap = new HashMap<>();
			attrMap.put(ATTR_ID, id);
			attrMap.put(ATTR_DISPLAY_NAME, displayName);
			attrMap.put(ATTR_SCOPE, entity.getDisplayName());
			attrMap.put(ATTR_ROLE_NAME, roleDef.getRoleName());
			attrMap.put(ATTR_IS_BUILTIN, roleDef.isBuiltIn());
			
			// The native identity and display name are looked up in attrMap by the configured
			// attribute names, so they are null unless those names are among the five keys set
			// above.
			azureRoleAssignmentObjects.add(new ResourceObject((String)attrMap.get(getNativeIdentityAttr()), (String)attrMap.get(getDisplayAttribute()), getType(), attrMap));
		}
		
		return azureRoleAssignmentObjects;
	}
	
	/**
	 * Wraps each resource group as a ManagedEntity typed TYPE_RESOURCE_GROUP, so iterate can treat
	 * it as a scope. Any failure is logged and yields an empty list.
	 */
	private List<ManagedEntity> getResourceGroupOfSubscriptionAsManagedEntity(String subscriptionId){
		List<ManagedEntity> resourceGroupList = new ArrayList<>();
		ResourceGroups resourceGroups;
		try {
			resourceGroups = AzureServiceFunctions.listResourceGroupsForSubscription(requestExecutor, null, getEndpointBaseURL(), subscriptionId);
			if(resourceGroups!= null && !Util.isEmpty(resourceGroups.getResourceGroups())) {
				for(ResourceGroup rg : resourceGroups.getResourceGroups()) {
					ManagedEntity entity = new ManagedEntity();
					entity.setId(rg.getId());
					entity.setDisplayName(rg.getName());
					entity.setType(TYPE_RESOURCE_GROUP);
					resourceGroupList.add(entity);
				}
			}
		} catch (Exception e) {
			logger.warn(() -> { return " get Resource Group Of Subscription as managed entity failed " + e.getMessage(); } , e);
		}
		return resourceGroupList;
	}

	/**
	 * Names are translated through objectTypeMapping, e.g. ["subscriptions"] becomes
	 * ["/subscriptions"]. Unknown names become null and match nothing, so ["foo"] empties the set
	 * and iterate then throws InvalidConfigurationException. Null or empty input leaves the set
	 * unchanged, and repeated calls intersect.
	 */
	@Override
	public void setObjectsToBeCollected(List<String> objects) {
		if(!Util.isEmpty(objects)) {
			List<String> retainList = new ArrayList<>();
			for(String r : objects) {
				retainList.add(objectTypeMapping.get(r));
			} 
			if(!Util.isEmpty(retainList)) {
				entitiesToCollect.retainAll(retainList);
			}
		}
	}
	
	/**
	 * Builds a map from instance type to membership ids of the form "scope:roleId". Instance types
	 * with no memberships get no entry. Any unexpected error ends the work and returns whatever
	 * was gathered.
	 */
	public Map<String, List<String>> getMembershipDetailsForUser(String userId, List<String> scopeToConsider, List<String> instanceTypes, List<String> scopesIDs) {
		Map<String, List<String>> membershipMap = new HashMap<>();
		
		if (invalidSubs == null) {
			invalidSubs = new ArrayList<String>();
		}
		
		try {
			// Managed entities are listed only when the caller passes no scopes and nothing is
			// cached yet. A caller-supplied list replaces the cache.
			if(Util.isEmpty(scopesIDs) && Util.isEmpty(scopeIDs)) {
				scopeIDs = new ArrayList<>();
				Map<String, List<ManagedEntity>> managedEntities = AzureServiceFunctions.listAzureManagedEntities(requestExecutor, null, getEndpointBaseURL(), null);
				if(!Util.isEmpty(managedEntities)) {
					Set<String> keys = managedEntities.keySet();
					for(String key : Util.safeIterable(keys)) {
						// Here scopeToConsider holds connector object names. Each Azure type key
						// is mapped back to its object name, e.g. "/subscriptions" becomes
						// "subscriptions", before it is checked.
						if(!Util.isEmpty(scopeToConsider) && !scopeToConsider.contains(objectTypeMapping.get(key))) {
							continue;
						}
	
						List<ManagedEntity> entitiesOfType = managedEntities.get(key);
						for(ManagedEntity entity : Util.safeIterable(entitiesOfType)) {
							scopeIDs.add(entity.getId());
						}
					}
				}
			} else if(!Util.isEmpty(scopesIDs)) {
				scopeIDs = scopesIDs;
			}
			
			for(String instanceType : Util.safeIterable(instanceTypes)) {
				List<String> azureMemberships = new ArrayList<>();
				
				for (String subscriptionId : Util.safeIterable(scopeIDs)) {
					// A scope flagged invalid is skipped for every instance type and every later
					// user handled by this instance.
					if (!invalidSubs.contains(subscriptionId)) {
						try {
							// Fetch user membership for scope
							AzureRoleInstances roleInstances = AzureServiceFunctions.listAzureRoleInstanceForUserOnScope(requestExecutor, null, getEndpointBaseURL(), subscriptionId, userId, instanceType);
							azureMemberships.addAll(prepareMembershipIdsFromRoleInstances(roleInstances.getAzureRoleInstances(), scopeToConsider));
						} catch (ConnectorException e) {
							// Only errors whose message contains INVALID_SUB_ERROR blacklist the
							// scope; other errors are logged and the scope is tried again next
							// time.
							if (Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains(INVALID_SUB_ERROR)) {
								invalidSubs.add(subscriptionId);
							}
							logger.warn(() -> { return "Error occurred while fetching membership for subscription " + subscriptionId; }, e);
						}
					}
				}
				
				if(!Util.isEmpty(azureMemberships)) {
					membershipMap.put(instanceType, azureMemberships);
					logger.debug(() -> { return "Membership details found for user :" + userId + " Instance Type : " + instanceType;});
					logger.debug(() -> { return "Membership details: " + azureMemberships;});
				}
			}
		} catch(Exception e) {
			logger.warn(() -> { return "Error occurred while fetching Azure Memberships for user " + userId; }, e);
		}
		
		return membershipMap;
	}

	/**
	 * Keeps only instances whose member type is "Direct". When a scope filter is given, an
	 * instance is kept only if its scopeType is in the filter. Example: scope "/subscriptions/s1"
	 * with definition ".../roleDefinitions/r1" gives "/subscriptions/s1:r1". Duplicates are
	 * dropped and first-seen order is kept.
	 */
	public List<String> prepareMembershipIdsFromRoleInstances(List<AzureRoleInstance> listOfRoleInstance, List<String> scopesToConsider) {
		String roleId;
		String resourceScope;
		List<String> membershipIds = new ArrayList<>();
		if(!Util.isEmpty(listOfRoleInstance)) {
			for(AzureRoleInstance roleInstance : listOfRoleInstance){
				String scopeType = roleInstance.getScopeType();
				
				if(!"Direct".equals(roleInstance.getMemberType()))
					continue;
				
				if(Util.isEmpty(scopesToConsider) || (!Util.isEmpty(scopesToConsider) && scopesToConsider.contains(scopeType))) {
					roleId = roleInstance.getRoleDefinitionId();
					roleId = roleId.substring(roleId.lastIndexOf("/")+1);
					resourceScope = roleInstance.getScope();
					String membershipId = resourceScope + ":" + roleId;
					if(!membershipIds.contains(membershipId))
						membershipIds.add(membershipId);
				}
			}
		}
		return membershipIds;
	}

	@Override
	public List<String> getSubscriptionIDList() throws Exception {
		// Delegates to the shared helper, using this service's executor and base URL.
		return AzureServiceFunctions.getListOfSubscriptionIds(requestExecutor, null, getEndpointBaseURL());
	}
}
