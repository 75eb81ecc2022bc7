/*
 * Gathers an account's memberships (groups, roles, service principals, access packages and, for
 * managed identities, associated resources) from paged REST endpoints, and merges them into a
 * caller-supplied account map when run as a Callable. call() checks which request kinds are
 * present in the request-details map and runs the matching collector. Each collector builds a
 * request from the configured endpoint, follows the returned next-page link until none remains,
 * and turns response items into string entitlement values. The collectors share the executor and
 * configuration, and when the Graph API flag is off each one switches the executor's token
 * provider before every request. Each collector catches its own exceptions and returns only what
 * it had stored, so one failing collector does not stop the others.
 */
package branobex.connector.azuread;

import connector.common.logging.ConnectorLogger;
import connector.common.logging.EnableTracingLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import branobex.connector.AzureADConnector;
import branobex.connector.azuread.request.RequestDetails;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.connector.microsoft.rest.service.TokenProvider;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * This class extends the operation for fetching user-memberships (fetching a user's group, role memberships), as well as
 * group-memberships (i.e. a group's role memberships) in Branobex.
 * The class therefore not only collects user's group, and role memberships, but also group's role memberships.
 * The reason why we cannot differentiate a group's memberships from user's group memberships is that the resulting
 * account object based on which the membership operation runs in Branobex extends all entitlements present in an application.
 * The operation at present fetches group and role memberships from the configured request endpoints.
 * The result is set in the account map passed to instance.
 */
@EnableTracingLog
public class AccountMembershipCollector implements Callable<Map<String, Object>>  {

	/**
	 * Names of the account attributes being collected; groups and roles are only gathered when
	 * "groups" or "roles" appears here.
	 */
	List<String> schemaAttributes;
	HttpRequestExecutor executor;
	/**
	 * Keyed by request kind (for example "groupRoleType" or "roleType"); the presence of a key
	 * decides which collector call() runs, and that entry's endpoint is the first-page URL.
	 */
	Map<String, RequestDetails> requestDetailsMap;
	TokenProvider tokenProvider;
	/**
	 * Read only by the role collector; when its identity attribute is displayName, roles are
	 * reported by name instead of by role definition id.
	 */
	Schema entitlementSchema;
	
	ConfigurationDetails configDetails;
	/**
	 * Mutated in place by call() and returned as its result, so the caller's map receives the
	 * collected keys.
	 */
	Map<String, Object> accountMap;
	Map<String, String> attributeMapping;
	String nextPageAttribute, collectionType;
	
	private static final String ACCESS_PACKAGE_NATIVE_ID_DELIMITER = ":";
	/**
	 * Keys read from each access-package assignment item: the nested package map, the nested
	 * assignment policy map, and the package's hidden flag.
	 */
	private static final String ACCESS_PACKAGE = "accessPackage";
	private static final String ACCESS_PACKAGE_ASSIGNMENT_POLICY = "assignmentPolicy";
	private static final String ACCESS_PACKAGE_IS_HIDDEN = "isHidden";
	private static final String DELIMITER_FOR_ASSOCIATED_RESOURCES = ":";
	/**
	 * Request header name added to service-principal group requests in
	 * collectOnlyGroupMembershipDetails.
	 */
	private static final String CONSISTENCY_LEVEL = "ConsistencyLevel";
	
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AccountMembershipCollector.class);


	/**
	 * Constructor
	 * 
	 * @param schemaAttributes
	 * @param executor
	 * @param requestDetails
	 * @param config
	 * @param accountMap
	 * @param tokenProvider
	 */
	public AccountMembershipCollector(List<String> schemaAttributes, HttpRequestExecutor executor,
			Map<String, RequestDetails> requestDetails, ConfigurationDetails config, Map<String, Object> accountMap,
			TokenProvider tokenProvider) {
		
		// Sets everything call() reads except the entitlement schema, which stays null unless the
		// seven-argument constructor or its setter supplies it.
		this.schemaAttributes = schemaAttributes;
		this.executor = executor;
		this.requestDetailsMap = requestDetails;
		this.configDetails = config;
		this.accountMap = accountMap;
		this.tokenProvider = tokenProvider;
	}

	/**
	 * Constructor
	 * @param schemaAttributes
	 * @param executor
	 * @param config
	 */
	public AccountMembershipCollector(List<String> schemaAttributes, HttpRequestExecutor executor, ConfigurationDetails config) {
		
		// Only the schema attributes, executor and configuration are set here; the request-details
		// map, account map and token provider stay null, and there is no setter for the first two.
		this.schemaAttributes = schemaAttributes;
		this.executor = executor;
		this.configDetails = config;
	}
	
	public AccountMembershipCollector(List<String> schemaAttributes, HttpRequestExecutor executor,
			Map<String, RequestDetails> requestDetails, ConfigurationDetails config, Map<String, Object> accountMap,
			TokenProvider tokenProvider, Schema entitlementSchema) {
		
		// Delegates to the six-argument constructor and adds the schema used for role naming;
		// without it, roles are reported by role definition id.
		this(schemaAttributes, executor, requestDetails, config, accountMap, tokenProvider);
		this.entitlementSchema = entitlementSchema;
	}

	/**
	 * Setter for TokenProvider
	 * 
	 * @param tokenProvider the tokenProvider to set
	 */
	public void setTokenProvider(TokenProvider tokenProvider) {
		// This provider is pushed onto the shared executor before each request whenever the
		// configuration does not use the Graph API.
		this.tokenProvider = tokenProvider;
	}

	
	/**
	 * @param entitlementSchema the entitlementSchema to set
	 */
	public void setEntitlementSchema(Schema entitlementSchema) {
		this.entitlementSchema = entitlementSchema;
	}

	/**
	 * Call method for the Callable implementation
	 */
	@Override
	public Map<String, Object> call() throws Exception {
		
		// Fetch group and role membership for an user
		if(requestDetailsMap.containsKey("groupRoleType"))
		{
			// The combined group-and-role request takes priority: when it is present, the
			// group-only and role-only requests in the else branch are skipped even if they are
			// configured.
			accountMap.putAll(collectGroupMembershipDetails());
		}
		else {
			// Fetch group membership for a group
			if(requestDetailsMap.containsKey("groupType") || requestDetailsMap.containsKey("managedIdentityGroupType") || requestDetailsMap.containsKey("servicePrincipalGroupType")) {
				// Any one of three group request keys triggers the group-only collector, which
				// chooses a single endpoint among them.
				accountMap.putAll(collectOnlyGroupMembershipDetails());
			}
			
			// Fetch role membership
			if (requestDetailsMap.containsKey("roleType")) {
				accountMap.putAll(collectRoleMembershipDetails());
			}
		}
		
		// Fetch service principal details
		if(requestDetailsMap.containsKey("servicePrincipalType")) {
			// Runs independently of the branch above, so service principal, access package and
			// associated resource collection can be added to either group path.
			accountMap.putAll(collectServicePrincipalMembership());
		}

		// Fetch access package details
		if(requestDetailsMap.containsKey("accessPackageType")) {
			accountMap.putAll(collectAccessPackageMembershipDetails());
		}
		
		/*
		 * Fetch associated resources available for a managed-identity only when the associatedResource request-details configuration is available
		 */
		if(requestDetailsMap.containsKey("miAssociatedResourceType")) {
			accountMap.putAll(collectAssociatedResourceDetails());
		}
		
		// Returns the same map instance that was passed in; keys from collectors that found
		// nothing are left as they were, because empty results add no keys.
		return accountMap;
	}
	
	
	/**
	 * This method fetches the associated resources list for the configured request and returns it as
	 * entitlement values
	 */
	protected Map<String, Object> collectAssociatedResourceDetails() {
		
		String associatedResourceName = null;
		Map associatedResource = null;
		
		HashMap<String, Object> membershipDetails = new HashMap<String, Object>();
		List<Map<String, Object>> objectList = null;
		List<String> associatedResourcesList = new ArrayList<String>();
		String nextLink = null;
		
		// The key is known to be present because call() checked it before calling this method.
		String associatedResourcesURI = requestDetailsMap.get("miAssociatedResourceType").getEndpoint();
		HttpRequest httpRequest = null;
		HttpResponse response = null;
		String requestEndpoint = null;

		try {
			
			do {

				// The first request uses the configured endpoint; every later one uses the full
				// next-page URL from the previous response.
				requestEndpoint = associatedResourcesURI;
				if(nextLink != null) {
					requestEndpoint = nextLink;
				}
				
				// Unlike the other collectors, this endpoint is queried with POST.
				httpRequest = new HttpRequest(AzureConstants.HttpMethod.POST.toString(), requestEndpoint);
				httpRequest= AzureADFunctions.populateRequestProperties(httpRequest, configDetails);
				response = executor.executeRequestWithRetry(httpRequest, HashMap.class);
				
				// A null or failed response stops paging, but values gathered from earlier pages
				// are still returned below.
				if(response == null) {
					String requestURL = httpRequest.getUrl();
					logger.error(() -> "Null response received for the request : " +requestURL);
					break;
				}else if (!response.isSuccessful()) {
					String errorMsg = AzureADFunctions.getErrorMessage(response);
					logger.error(() -> errorMsg);
					break;
				} else {

					HashMap<Object, Object> responseMap = (HashMap<Object, Object>)  response.getResponse();
					objectList = new ArrayList<Map<String, Object>>();
					if(responseMap != null) {
						// This endpoint reports its next page under "nextLink", not
						// "@odata.nextLink" as the other collectors read it; a missing body clears
						// the link and ends the loop.
						nextLink = (String) responseMap.get("nextLink");
						objectList = (List<Map<String, Object>>) responseMap.get("value");
					}else {
						nextLink = null;
					}

					if(!Util.isEmpty(objectList)) {				
						// Parse the list received in response
						
						for(Iterator iterate = objectList.iterator(); iterate.hasNext();) {
							associatedResourceName = null;
							associatedResource = (Map) iterate.next();
							// Items that lack either "type" or "name" are skipped rather than
							// producing a partial value.
							if(!Util.isEmpty(associatedResource) && associatedResource.containsKey("type") && associatedResource.containsKey("name")) {
								// The value joins the two fields with a colon, for example type
								// "T" and name "N" give "T:N".
								associatedResourceName = (String) associatedResource.get("type") + ":" + (String)associatedResource.get("name");
								associatedResourcesList.add(associatedResourceName);
							}
						}
					}
				} 
			} while(nextLink != null);

			if(associatedResourcesList.size() > 0) {
				// The key is only added when something was found, so putAll in call() leaves any
				// existing value in the account map untouched.
				membershipDetails.put("managedIdentity_associatedResources", associatedResourcesList);
			}
		}catch(Exception e) {
			logger.warn(() -> "Exception occurred in fetching associated resources details for managed identity ", e);
		}
		
		return membershipDetails;
	}

	/**
	 * This method fetches the group and role memberships for the configured request and returns them as
	 * entitlement values
	 */
	public Map<String, Object> collectGroupMembershipDetails() {
		
		String status = "Done";
		HashMap<String, Object> membershipDetails = new HashMap<String, Object>();
		List groupList = new ArrayList(), roleList = new ArrayList();
		String nextLink = null;
		
		String groupMembershipURI = (requestDetailsMap.get("groupRoleType")).getEndpoint();
		HttpRequest httpRequest = null;
		HttpResponse response = null;
		String requestEndpoint = null;

		try {
			
			do {

				requestEndpoint = groupMembershipURI;
				if(nextLink != null) {
					requestEndpoint = nextLink;
				}
				
				// GET on the combined endpoint; each returned item is either a group or a
				// directory role, told apart by its @odata.type.
				httpRequest = new HttpRequest(AzureConstants.HttpMethod.GET.toString(), requestEndpoint);
				httpRequest= AzureADFunctions.populateRequestProperties(httpRequest, configDetails);
				// The executor is shared by all collectors, so the token provider is swapped on it
				// before each request when the Graph API is not in use.
				if(!configDetails.getUseMSGraphAPI()) {
					executor.changeTokenProvider(tokenProvider);
				}
				response = executor.executeRequestWithRetry(httpRequest, HashMap.class);

				// The error body is read as a map under "error" with "code" and "message", logged
				// as "code : message"; paging then stops with what was gathered.
				if (!response.isSuccessful()) {
					String errorMsg = (String)((Map)response.getError().get("error")).get("code") + " : " + (String)((Map)response.getError().get("error")).get("message") ;
					logger.error(() -> errorMsg);
					break;
				} else {

					HashMap<Object, Object> responseMap = (HashMap<Object, Object>)  response.getResponse();
					// A null next link ends the do-while after this page is processed.
					nextLink = (String) responseMap.get("@odata.nextLink");
					List<Map<String, Object>> objectList = (List<Map<String, Object>>) responseMap.get("value");

					if(!Util.isEmpty(objectList)) {
						// Parse the list received in response
						String objectNativeID = null, objectType = null ;
						for(Iterator iterate = objectList.iterator(); iterate.hasNext();) {
							objectNativeID = null;
							objectType = null;
							Map  groupsMap = (Map) iterate.next();
							objectNativeID = (String)groupsMap.get("id");
							objectType = (String)groupsMap.get("@odata.type");
							
							// Groups must be requested in the schema, typed as graph groups and
							// pass isValidGroup; they are stored by object id.
							if(schemaAttributes.contains("groups") && objectType.equalsIgnoreCase("#microsoft.graph.group")) {
								boolean validGroup = isValidGroup(groupsMap);
								
								if(validGroup) 
									groupList.add(objectNativeID);
							}
								
							// Directory roles are stored by their display name, not by id.
							if(schemaAttributes.contains("roles") && objectType.equalsIgnoreCase("#microsoft.graph.directoryRole"))
								roleList.add((String)groupsMap.get("displayName"));
						}
					}
				} 

			} while(nextLink != null);

			// Each key is only added when non-empty, so an account with no roles gets no "roles"
			// entry.
			if(roleList.size() > 0) {
				membershipDetails.put("roles", roleList);
			}

			if(groupList.size() > 0) {
				membershipDetails.put("groups", groupList);
			}
		}catch(Exception e) {
			logger.warn(() -> "Exception occured ", e);
			status = "failed";
		}

		return membershipDetails;
	}

	/**
	 * Fetches the Service Principals to which an Azure ID is member of
	 */
	public Map<String, Object> collectServicePrincipalMembership() {
		
		HashMap<String, Object> membershipDetails = new HashMap<String, Object>();

		String servicePrincipalURI = (requestDetailsMap.get("servicePrincipalType")).getEndpoint();
		String status = "Done", nextLink =null;
		HttpRequest httpRequest = null;
		HttpResponse response = null;
		String requestEndpoint = null;
		// A set is used because several assignments can point to the same resource; two
		// assignments to one resourceId yield one entry.
		Set<String> servicePrincipals = new HashSet<String>();
		
		try {			
			do {

				requestEndpoint = servicePrincipalURI;
				if(nextLink != null) {
					requestEndpoint = nextLink;
				}
				
				httpRequest = new HttpRequest(AzureConstants.HttpMethod.GET.toString(), requestEndpoint);
				httpRequest= AzureADFunctions.populateRequestProperties(httpRequest, configDetails);
				if(!configDetails.getUseMSGraphAPI()) {
					executor.changeTokenProvider(tokenProvider);
				}
				response = executor.executeRequestWithRetry(httpRequest, HashMap.class);
				
				if (!response.isSuccessful()) {
					String errorMsg = (String)((Map)response.getError().get("error")).get("code") + " : " + (String)((Map)response.getError().get("error")).get("message") ;
					logger.error(() -> errorMsg);
					break;
				} else {

					HashMap<Object, Object> responseMap = (HashMap<Object, Object>)  response.getResponse();
					nextLink = (String) responseMap.get("@odata.nextLink");
					List<Map<String, Object>> objectList = null;
					
					objectList = (List<Map<String, Object>>) responseMap.get("value");
					if(!Util.isEmpty(objectList)) {
						for(Iterator iterate = objectList.iterator(); iterate.hasNext();) {
							Map  groupsMap = (Map) iterate.next();
							// Only the resourceId of each item is kept, which identifies the
							// service principal the account is assigned to.
							servicePrincipals.add((String)groupsMap.get("resourceId"));
						}
					}
				}		
			} while(nextLink != null);

			if(servicePrincipals.size() > 0)
				membershipDetails.put("servicePrincipals", servicePrincipals.stream().collect(Collectors.toList()));

		}  catch(Exception e) {
			logger.warn(() -> "Exception occured ", e);
			status = "failed";
		}

		return membershipDetails;
	}

	/**
	 * Checks whether or not the group object needs to be included while aggregation based on the attributes set in the configuration for
	 * aggregation of specific type of groups.
	 * @param groupsMap
	 * @return true if the group is to be included
	 */
	protected boolean isValidGroup(Map groupsMap) {
	
		// Check whether or not to include mail-enabled security groups
		
		boolean validGroup = false;
		
		// Both flags must be present as booleans; unboxing a missing value throws, which the
		// calling collector catches, ending its collection.
		boolean mailEnabled = (boolean)groupsMap.get("mailEnabled"), securityEnabled = (boolean)groupsMap.get("securityEnabled");
		List groupTypes = (List) groupsMap.get("groupTypes");
		
		// Checks run in order and the first match wins: for example, a mail-enabled security group
		// with skipping turned on, not Unified, reaches the last check and fails it because
		// mailEnabled is true; a Unified group with O365 management off that is not
		// security-enabled matches nothing and is excluded.
		if(configDetails.isAggregateAllGroups()) {
			validGroup = true;
		}else if(!configDetails.isSkipMailEnabledGroup() && mailEnabled && securityEnabled) {
			validGroup = true;
		} else if(configDetails.isManageO365Groups() && !Util.isEmpty(groupTypes) && groupTypes.contains("Unified")) {
			validGroup = true;
		} else if(!mailEnabled && securityEnabled) {
			validGroup = true;
		}
		
		return validGroup;
	}

	/**
	 * This method fetches the role memberships for the configured request and returns them as
	 * entitlement values
	 */
	public Map<String, Object> collectRoleMembershipDetails() {

		HashMap<String, Object> membershipDetails = new HashMap<String, Object>();
		List roleList = new ArrayList();
		String nextLink = null;
		
		String roleMembershipURI = requestDetailsMap.get("roleType").getEndpoint();
		HttpRequest httpRequest = null;
		HttpResponse response = null;
		String requestEndpoint = null;
		List<Map<String, Object>> objectList = null;
		
		try 
		{

			do {
				requestEndpoint = roleMembershipURI;
				if(nextLink != null) {
					requestEndpoint = nextLink;
				}
				
				httpRequest = new HttpRequest(AzureConstants.HttpMethod.GET.toString(), requestEndpoint);
				httpRequest= AzureADFunctions.populateRequestProperties(httpRequest, configDetails);
				
				// Retry on the response codes configured for role memberships
				httpRequest.setRetryCodes(AzureADConnector.RETRYABLE_RESPONSE_CODE_FOR_ROLE_MEMBERSHIPS.stream().collect(Collectors.toList()));
				
				if(!configDetails.getUseMSGraphAPI()) {
					executor.changeTokenProvider(tokenProvider);
				}
				response = executor.executeRequestWithRetry(httpRequest, HashMap.class);
				
				if(!response.isSuccessful()) {
					String errorMessage = (String)((Map)response.getError().get("error")).get("code") + " : " + (String)((Map)response.getError().get("error")).get("message") ;
					logger.error(() -> errorMessage);
					break;
				}
				else {					
					HashMap<Object, Object> responseHashMap = (HashMap<Object, Object>)  response.getResponse();
					// An empty list is the default so a missing response body yields no roles for
					// this page.
					objectList = new ArrayList<Map<String, Object>>();
					if(responseHashMap != null) {
						nextLink = (String) responseHashMap.get("@odata.nextLink");
						objectList = (List<Map<String, Object>>) responseHashMap.get("value");
					}

					if(!Util.isEmpty(objectList)) {
						for(Iterator iterate = objectList.iterator(); iterate.hasNext();) {
							
							Map  roleAssignment = (Map) iterate.next();		
							String roleDefinitionId;
							
							// Role values are only built when "roles" is a requested schema
							// attribute; otherwise pages are still fetched but nothing is kept.
							if(schemaAttributes.contains("roles")) {
								// If the role name is set as the identity attribute, use the display name
								// of the role definition
								if(entitlementSchema != null && "displayName".equalsIgnoreCase(entitlementSchema.getIdentityAttribute())) {
									Map<String, Object> roleDefinition = Util.otom(roleAssignment.get("roleDefinition"));
									if(!Util.isEmpty(roleDefinition)) {
										roleList.add(Util.otos(roleDefinition.get("displayName")));
									}
								} else {
									roleDefinitionId = Util.otos(roleAssignment.get("roleDefinitionId"));
									roleList.add(roleDefinitionId);
								}
							}
						}
					}
				}
			} while(nextLink != null);
			
			if(!roleList.isEmpty()) {
				membershipDetails.put("roles", roleList);
			}
			
		} catch(Exception e) {
			logger.warn(() -> "Exception occurred in fetching role membership details for user ", e);
		}
		
		return membershipDetails;
	}
	

	/**
	 * This method fetches the group memberships for the configured request (Only for the group azureId)
	 * 
	 * @return map to collect the entitlement values
	 */
	public Map<String, Object> collectOnlyGroupMembershipDetails() {

		HashMap<String, Object> membershipDetails = new HashMap<String, Object>();
		List groupList = new ArrayList();
		String nextLink = null;
		
		String groupMembershipURI = "";
		// Endpoint precedence is managed identity first, then service principal, then plain group;
		// only one endpoint is queried per call.
		if(requestDetailsMap.containsKey("managedIdentityGroupType")) {
			groupMembershipURI = (requestDetailsMap.get("managedIdentityGroupType")).getEndpoint();
		} else if(requestDetailsMap.containsKey("servicePrincipalGroupType")) {
			groupMembershipURI = (requestDetailsMap.get("servicePrincipalGroupType")).getEndpoint();
		} else {
			groupMembershipURI = (requestDetailsMap.get("groupType")).getEndpoint();
		}
		HttpRequest httpRequest = null;
		HttpResponse response = null;
		String requestEndpoint = null;
		
		try {
			do {				
				requestEndpoint = groupMembershipURI;
				if(nextLink != null) {
					requestEndpoint = nextLink;
				}
				
				httpRequest = new HttpRequest(AzureConstants.HttpMethod.GET.toString(), requestEndpoint);
				httpRequest= AzureADFunctions.populateRequestProperties(httpRequest, configDetails);
				
				// The header is added whenever the service-principal group key exists, even when
				// the managed-identity endpoint was chosen above; it is written into the
				// properties map that populateRequestProperties produced.
				if(requestDetailsMap.containsKey("servicePrincipalGroupType")) {
					Map requestProperties = new HashMap();
					requestProperties = httpRequest.getRequestProperties();
					requestProperties.put(CONSISTENCY_LEVEL, "eventual");
					httpRequest.setRequestProperties(requestProperties);	
				}	
				if(!configDetails.getUseMSGraphAPI()) {
					executor.changeTokenProvider(tokenProvider);
				}
				response = executor.executeRequestWithRetry(httpRequest, HashMap.class);
				
				if(!response.isSuccessful()) {
					String errorMessage = (String)((Map)response.getError().get("error")).get("code") + " : " + (String)((Map)response.getError().get("error")).get("message") ;
					logger.error(() -> errorMessage);
					break;
				}
				else {
					
					HashMap<Object, Object> responseHashMap = (HashMap<Object, Object>)  response.getResponse();
					
					List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
					if(responseHashMap != null) {
						nextLink = (String) responseHashMap.get("@odata.nextLink");
						objectList = (List<Map<String, Object>>) responseHashMap.get("value");
					}

					if(!Util.isEmpty(objectList)) {
						for (Iterator iterate = objectList.iterator(); iterate.hasNext();) {
							
							String objectNativeID = null;
							Map groupsMap = (Map) iterate.next();
							objectNativeID = (String)groupsMap.get("id");
							
							// Unlike the combined collector, no @odata.type check is made here:
							// every returned item is treated as a group, filtered only by
							// isValidGroup.
							if(schemaAttributes.contains("groups")) {
								boolean validGroup = isValidGroup(groupsMap);

								if(validGroup) 
									groupList.add(objectNativeID);
							}
						}
					}
				}
				
				} while(nextLink != null);

			if(!groupList.isEmpty()) {
				membershipDetails.put("groups", groupList);
			}
			
		} catch(Exception e) {
			logger.warn(() -> "Exception occurred in fetching group membership details for user ", e);
		}
		
		return membershipDetails;
	}
	
	/**
	 * Fetches the access packages assigned to an Azure ID
	 */
	public Map<String, Object> collectAccessPackageMembershipDetails() {
		
		HashMap<String, Object> membershipDetails = new HashMap<String, Object>();
		List accessPackagesList = new ArrayList();
		String nextLink = null;
		
		String accessPackageMembershipURI = (requestDetailsMap.get("accessPackageType")).getEndpoint();
		HttpRequest httpRequest = null;
		HttpResponse response = null;
		String requestEndpoint = null;
		
		try {
			
			do {

				requestEndpoint = accessPackageMembershipURI;
				if(nextLink != null) {
					requestEndpoint = nextLink;
				}
				
				httpRequest = new HttpRequest(AzureConstants.HttpMethod.GET.toString(), requestEndpoint);
				httpRequest= AzureADFunctions.populateRequestProperties(httpRequest, configDetails);
				
				if(!configDetails.getUseMSGraphAPI()) {
					executor.changeTokenProvider(tokenProvider);
				}
				response = executor.executeRequestWithRetry(httpRequest, HashMap.class);
				
				// Null and failed responses both stop paging; values from earlier pages are kept.
				if(response == null) {
					String requestURL = httpRequest.getUrl();
					logger.error(() -> "Null response received for the request : " +requestURL);
					break;
				}else if (!response.isSuccessful()) {
					String errorMessage = AzureADFunctions.getErrorMessage(response);
					logger.error(() -> errorMessage);
					break;
				} else {			
					// Util.otom and Util.otos convert the body and link from plain objects; a
					// missing body clears the link so the loop ends.
					Map responseMap = Util.otom(response.getResponse());
					List<Map<String, Object>> objectList = new ArrayList<Map<String, Object>>();
					if(responseMap != null) {
						nextLink = Util.otos(responseMap.get("@odata.nextLink"));
						objectList = (List<Map<String, Object>>) responseMap.get("value");
					}else {
						nextLink = null;
					}
						
					if(!Util.isEmpty(objectList)) {
						
						// Hidden packages are removed before parsing unless the configuration
						// enables their aggregation.
						if(!configDetails.isAggregationOfHiddenAccessPackagesEnabled()) {
							objectList = filterHiddenAccessPackages(objectList);
						}
						
						for(Map accessPackagesMap : Util.safeIterable(objectList)) {
							// An item counts only when both nested maps, the access package and
							// the assignment policy, are present and non-empty.
							if(!Util.isEmpty(accessPackagesMap) && !Util.isEmpty(Util.otom(accessPackagesMap.get(ACCESS_PACKAGE))) && 
									!Util.isEmpty(Util.otom(accessPackagesMap.get(ACCESS_PACKAGE_ASSIGNMENT_POLICY)))) {
								String accessPackageId = Util.otos(Util.otom(accessPackagesMap.get(ACCESS_PACKAGE)).get("id"));
								String assignmentPolicyId = Util.otos(Util.otom(accessPackagesMap.get(ACCESS_PACKAGE_ASSIGNMENT_POLICY)).get("id"));
								// Each value pairs package id and policy id with a colon, for
								// example package "p1" with policy "q1" gives "p1:q1".
								accessPackagesList.add(accessPackageId +":" +assignmentPolicyId);
							}
						}
					}	
				} 
			} while(Util.isNotNullOrEmpty(nextLink));
				
			if(!accessPackagesList.isEmpty()) {
				membershipDetails.put("accessPackages", accessPackagesList);
			}
			
		} catch(Exception e) {
			logger.warn(() -> "Exception occurred in fetching access package membership details for user ", e);
		}
		
		return membershipDetails;
	}
	
	/**
	 * Filters out hidden access packages from the given evaluated membership.
	 * @param objectList
	 * @return the list without hidden access packages, or the given list if filtering fails
	 */
	private List<Map<String, Object>> filterHiddenAccessPackages(List<Map<String, Object>> objectList) {
		
		// Starts as the input list so that if the stream throws, the unfiltered list is returned.
		List<Map<String, Object>> filteredList = objectList;

		try {
			
			filteredList = objectList.stream()
		            .filter(map -> {
		            	// Items are kept only when their accessPackage map is non-empty and its
		            	// isHidden value converts to false through Util.otob; for example an item
		            	// with isHidden true is dropped, and an item with no accessPackage map is
		            	// dropped too.
		            	return !Util.isEmpty(Util.otom(map.get(ACCESS_PACKAGE))) && !Util.otob(Util.otom(map.get(ACCESS_PACKAGE)).get(ACCESS_PACKAGE_IS_HIDDEN));
		            	}
		    ).collect(Collectors.toList());
			
		} catch(Exception e) {
			// The warning is logged and the original list is returned, so a filtering error leaves
			// hidden packages in the result.
			logger.warn(() -> "Exception occured in filtering hidden access packages entitlements ", e);
		}
		
		return filteredList;
	}
}
