/*
 * Builds a per-user map of privileged role memberships by fanning out parallel collectors over a
 * shared thread pool and merging what they return. Azure resource roles are collected first, with
 * one collector per instance type and per managed entity scope, over the resource management API.
 * Directory roles are then collected, with one collector per instance type, over the Graph API.
 * Each collector returns its raw user/membership pairs keyed by instance type. The pairs are
 * concatenated across collectors and then folded into userId -> instanceType -> distinct
 * membership IDs.
 */
package branobex.connector.azuread.services.pim;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import branobex.connector.AzureADConnector;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.model.v1.ManagedEntity;
import branobex.connector.azuread.model.v1.pim.AzureADRoleInstance;
import branobex.connector.azuread.model.v1.pim.AzureADRoleInstances;
import branobex.connector.azuread.model.v1.pim.AzureRoleInstance;
import branobex.connector.azuread.model.v1.pim.AzureRoleInstances;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.AzureServiceFunctions;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;

public class PIMMembershipCache {

	/**
	 * Used only when the connector leaves the matching base-URL attribute empty.
	 */
	String DEFAULT_AZURE_BASE_URL = "https://management.azure.com";
	String DEFAULT_AZURE_AD_BASE_URL = "https://graph.microsoft.com";
	/**
	 * Path segment passed with the directory base URL on every directory role request.
	 */
	String DEFAULT_MSGRAPH_VERSION = "/beta";
	String azureBaseURL;
	String azureADBaseURL;
	
	AzureADConnector connectorInstance;
	List<String> schemaAttributes;
	ThreadPoolExecutor threadPool = null;

	private static ConnectorLogger logger;

	final String TYPE_MGMT_GROUP = "Microsoft.Management/managementGroups";
	final String TYPE_SUBSCRIPTION = "/subscriptions";
	final String TYPE_RESOURCE_GROUP = "Microsoft.Resources/resourceGroups";

	/**
	 * Translates managed entity type keys into the short scope names that configured scopes are
	 * compared against, e.g. "Microsoft.Resources/resourceGroups" -> "resourceGroups".
	 */
	private Map<String, String> objectTypeMapping = Arrays.stream(
			new String[][] { { TYPE_RESOURCE_GROUP, "resourceGroups" }, { TYPE_SUBSCRIPTION, "subscriptions" },
					{ TYPE_MGMT_GROUP, "managementGroups" } })
			.collect(Collectors.toMap(keyMapper -> keyMapper[0], valueMapper -> valueMapper[1]));

	static {
		logger = ConnectorLogger.getLogger(PIMMembershipCache.class);
	}

	/**
	 * The thread pool is only borrowed and is never shut down here. The caller keeps ownership of
	 * it.
	 */
	public PIMMembershipCache(AzureADConnector connectorInstance, List<String> schemaAttributes,
			ThreadPoolExecutor threadPool) {

		// A null or empty attribute falls back to the default, so both base URLs are always
		// non-empty after construction.
		azureADBaseURL = (Util.isNotNullOrEmpty((String) connectorInstance.getStringAttribute("msGraphResourceBase")))
				? (String) connectorInstance.getStringAttribute("msGraphResourceBase")
				: DEFAULT_AZURE_AD_BASE_URL;

		azureBaseURL = (Util.isNotNullOrEmpty(connectorInstance.getStringAttribute("azure-management-resource-base")))
				? (String) connectorInstance.getStringAttribute("azure-management-resource-base")
				: DEFAULT_AZURE_BASE_URL;

		this.connectorInstance = connectorInstance;
		this.schemaAttributes = schemaAttributes;
		this.threadPool = threadPool;
	}

	/**
	 * Returns a fresh map on every call; users without any collected membership are absent from
	 * it. Both branches write into the same map, so a user holding both Azure and directory roles
	 * ends up with one inner map holding up to four instance-type keys. Types missing from the
	 * schema attributes are never requested.
	 */
	public Map<String, Map<String, List<String>>> prepareMembershipMap(List<String> configuredScopes) {

		// Map to collect cache data on each thread
		Map<String, Map<String, List<String>>> membershipCache = new HashMap<>();
		List<String> azurePIMInstanceTypes = new ArrayList<>();

		// Create hashmap for caching all the instances
		azurePIMInstanceTypes = new ArrayList<>();

		if (this.schemaAttributes.contains("azureEligibleRoles")) {
			azurePIMInstanceTypes.add("azureEligibleRoles");
		}

		if (this.schemaAttributes.contains("azureActiveRoles")) {
			azurePIMInstanceTypes.add("azureActiveRoles");
		}

		// The Azure branch runs only if at least one Azure type was requested. Its failures are
		// logged inside and do not stop the directory branch below.
		if (azurePIMInstanceTypes.size() > 0) {
			this.prepareAzurePIMMembershipData(azurePIMInstanceTypes, membershipCache, configuredScopes);
		}

		// The list is reused for the directory types, so it must be emptied before they are added.
		azurePIMInstanceTypes.clear();

		if (this.schemaAttributes.contains("azureADActiveRoles")) {
			azurePIMInstanceTypes.add("azureADActiveRoles");
		}

		if (this.schemaAttributes.contains("azureADEligibleRoles")) {
			azurePIMInstanceTypes.add("azureADEligibleRoles");
		}

		if (azurePIMInstanceTypes.size() > 0) {
			this.prepareAzureADPIMMembershipData(azurePIMInstanceTypes, membershipCache);
		}

		return membershipCache;
	}

	/**
	 * 
	 * @param azureADPIMInstanceTypes
	 * @param membershipCache
	 */
	private void prepareAzureADPIMMembershipData(List<String> azureADPIMInstanceTypes,
			Map<String, Map<String, List<String>>> membershipCache) {
		List<PIMMembershipCollector> membershipCollector = new ArrayList<>();
		HttpRequestExecutor azureADRequestExecutor = null;
		PIMMembershipCollector collector = null;

		try {

			// A failure while obtaining the token aborts this branch before any collector exists
			// and leaves the cache untouched.
			AzureTokenService tokenService = new AzureTokenService(this.connectorInstance,
					AzureConstants.RessourceAPI.MS_GRAPH_API);
			tokenService.getAccessToken();
			azureADRequestExecutor = new HttpRequestExecutor(tokenService);

			// Directory collectors get a null scope because the directory request is tenant-wide.
			for (String instanceType : azureADPIMInstanceTypes) {
				collector = new PIMMembershipCollector(instanceType, null, this.azureADBaseURL, azureADRequestExecutor);
				membershipCollector.add(collector);
			}

			this.executeCollectorAndProcessData(membershipCache, membershipCollector);
		} catch (Exception e) {
			logger.warn(() -> "[prepareAzureADPIMMembershipData ] Membership data collection failed : " + e.getMessage(),
					e);
		} finally {
			// Closing here is possible because the executor has already waited for every collector
			// that shares this request executor.
			if (azureADRequestExecutor != null) {
				azureADRequestExecutor.close();
			}
		}
	}

	/**
	 * 
	 * @param azurePIMInstanceTypes
	 * @param membershipCache
	 * @param configuredScopes
	 */
	private void prepareAzurePIMMembershipData(List<String> azurePIMInstanceTypes,
			Map<String, Map<String, List<String>>> membershipCache, List<String> configuredScopes) {
		List<PIMMembershipCollector> membershipCollector = new ArrayList<>();
		PIMMembershipCollector collector = null;
		HttpRequestExecutor azureRequestExecutor = null;

		try {

			AzureTokenService tokenService = new AzureTokenService(this.connectorInstance,
					AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API);
			tokenService.getAccessToken();
			azureRequestExecutor = new HttpRequestExecutor(tokenService);

			// Retrieve all the enabled Managed Entities from the Azure environment.
			Map<String, List<ManagedEntity>> managedEntities = AzureServiceFunctions.listAzureManagedEntities(azureRequestExecutor, null, this.azureBaseURL, null);

			// An empty or null result skips collection entirely, so no Azure role keys are added
			// for any user.
			if (!Util.isEmpty(managedEntities)) {

				Set<String> keys = managedEntities.keySet();

				// Create PIMMembershipCollector using multiple instance types
				for (String instanceType : Util.safeIterable(azurePIMInstanceTypes)) {
					// Iterate on each type
					for (String key : Util.safeIterable(keys)) {
						if (Util.isEmpty(configuredScopes)) {
							this.addCollectors(managedEntities.get(key), instanceType, azureRequestExecutor, membershipCollector);
						} else {
							// A key absent from objectTypeMapping maps to null and is skipped
							// unless null appears among the configured scopes. For example,
							// configured scopes ["subscriptions"] drop both resource groups and
							// management groups.
							if (configuredScopes.contains(objectTypeMapping.get(key))) {
								this.addCollectors(managedEntities.get(key), instanceType, azureRequestExecutor, membershipCollector);
							}
						}
					}
				}

				this.executeCollectorAndProcessData(membershipCache, membershipCollector);
			} else {
				logger.warn(
						() -> "No/Zero Managed Entity found on the configured tenant.");
			}
		} catch (Exception e) {
			logger.warn(() -> "[prepareAzurePIMMembershipData ] Membership data collection failed : " + e.getMessage(),
					e);
		} finally {
			if (azureRequestExecutor != null) {
				azureRequestExecutor.close();
			}
		}
	}

	/**
	 * Add the PIMMEmbership objects in the collector based on the instance type.
	 * 
	 * @param entities
	 * @param instanceType
	 * @param azureRequestExecutor
	 * @param membershipCollector
	 */
	private void addCollectors(List<ManagedEntity> entities, String instanceType, HttpRequestExecutor azureRequestExecutor, List<PIMMembershipCollector> membershipCollector) {
		PIMMembershipCollector collector;
		
		// Each entity's id becomes the collector's scope in the per-scope role request.
		for (ManagedEntity entity: entities) {
			collector = new PIMMembershipCollector(instanceType, entity.getId(), this.azureBaseURL, azureRequestExecutor);
			membershipCollector.add(collector);
		}
	}

	/**
	 * 
	 * @param membershipCache
	 * @param membershipCollector
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	private void executeCollectorAndProcessData(Map<String, Map<String, List<String>>> membershipCache,
			List<PIMMembershipCollector> membershipCollector) throws InterruptedException, ExecutionException {
		// invokeAll blocks until every collector has finished, so all results are complete before
		// merging. If any collector threw, get() raises an ExecutionException that reaches the
		// caller's catch, and processing is skipped for the whole batch.
		List<Future<Map<String, List<MembershipInfo>>>> futures = this.threadPool.invokeAll(membershipCollector);
		Map<String, List<MembershipInfo>> dataHolder = new HashMap<>();

		// This is on separate loop, as master thread should wait for all other thread to finish the execution
		for (Future<Map<String, List<MembershipInfo>>> future : futures) {
			// Membership data collected based on the instancetype
			Map<String, List<MembershipInfo>> data = future.get();

			// A null result means that collector found no direct memberships, or its request
			// failed and was logged.
			if (data != null) {
				Iterator<String> iterator = data.keySet().iterator();

				while (iterator.hasNext()) {
					String key = iterator.next();

					// Membership data collected from the different threads is collected based on the
					// instance type
					// At this point, membership data(userId>membership) is a bit raw.
					if (dataHolder.containsKey(key)) {
						// Merging only concatenates lists, so duplicates are kept here and removed
						// during processing.
						dataHolder.get(key).addAll(data.get(key));
					} else {
						// A collector's map holds just its own type, so putAll adds only that one
						// key. The collector's list becomes the shared accumulator for later
						// collectors of the same type.
						dataHolder.putAll(data);
					}
				}
			}
		}

		// Process the collected membership data
		this.processMembershipData(membershipCache, dataHolder);
	}

	/**
	 * This method prepares the membership data based on the user account and only one copy of data per category(instance type) gets saved.
	 * So if user has 2 duplicate membership of Azure Role GUID, only one gets saved in the membership map i.e. membershipCache.
	 * @param membershipCache
	 * @param dataHolder
	 */
	private void processMembershipData(Map<String, Map<String, List<String>>> membershipCache, Map<String, List<MembershipInfo>> dataHolder) {
		// Each lookup of whether an ID is already present scans that user's list for the type, so
		// cost grows with the square of a user's memberships per type. Insertion order of the
		// first occurrences is kept.
		Iterator<String> iterator = dataHolder.keySet().iterator();

		while (iterator.hasNext()) {

			String key = iterator.next();
			List<MembershipInfo> memerbshipInfo = dataHolder.get(key);

			for (MembershipInfo membershipInfo : memerbshipInfo) {
				// User Account not found on the membership map
				if (!membershipCache.containsKey(membershipInfo.getUserId())) {
					List<String> membershipIDs = new ArrayList<>();
					membershipIDs.add(membershipInfo.getMembershipId());

					Map<String, List<String>> dataMap = new HashMap<>();
					dataMap.put(key, membershipIDs);

					membershipCache.put(membershipInfo.getUserId(), dataMap);
				} else {
					// User Account found on the membership map
					if (membershipCache.get(membershipInfo.getUserId()).containsKey(key)) { 
						// Duplicate data check
						if (!membershipCache.get(membershipInfo.getUserId()).get(key)
								.contains(membershipInfo.membershipId)) {
							membershipCache.get(membershipInfo.getUserId()).get(key).add(membershipInfo.membershipId);
						}
					} else {
						List<String> membershipIDs = new ArrayList<>();
						membershipIDs.add(membershipInfo.getMembershipId());
						membershipCache.get(membershipInfo.getUserId()).put(key, membershipIDs);
					}
				}
			}
		}
	}

	/**
	 * This class will be used to save the membership information of a particular user. This class will then help to iterate over the user
	 * eligibility and active role instance data to prepare the collector
	 *
	 */
	class MembershipInfo {
		String userId; 
		String membershipId;
		
		public MembershipInfo(String userId, String membershipId) {
			super();
			this.userId = userId;
			this.membershipId = membershipId;
		}

		public String getUserId() {
			return userId;
		}
		
		public void setUserId(String userId) {
			this.userId = userId;
		}
		
		public String getMembershipId() {
			return membershipId;
		}
		
		public void setMembershipId(String membershipId) {
			this.membershipId = membershipId;
		}
	}
	
	/**
	 * Collects the role memberships of one instance type (and, for Azure roles, one scope).
	 */
	public class PIMMembershipCollector implements Callable<Map<String, List<MembershipInfo>>> {
		String type;
		String scope;
		String baseURL;
		HttpRequestExecutor requestExecutor;

		String URI_REQUEST_ELIGIBILITY_INSTANCES = "roleEligibilityScheduleInstances";
		String URI_REQUEST_ASSIGNMENT_INSTANCES = "roleAssignmentScheduleInstances";

		/**
		 * Azure types map to operation names passed to the per-scope listing, while directory
		 * types map to the request segment for schedule instances.
		 */
		Map<String, String> typeMapping = Arrays.stream(
				new String[][] { { "azureEligibleRoles", "listAzureEligibleRoleForScope" },
						{ "azureActiveRoles", "listAzureActiveRoleForScope" },
						{ "azureADActiveRoles", URI_REQUEST_ASSIGNMENT_INSTANCES },
						{ "azureADEligibleRoles", URI_REQUEST_ELIGIBILITY_INSTANCES } })
				.collect(Collectors.toMap(keyMapper -> keyMapper[0], valueMapper -> valueMapper[1]));

		/**
		 * Decides which of the two collection paths call() takes; any other type is treated as a
		 * directory type.
		 */
		List<String> azureType = Arrays.asList("azureEligibleRoles", "azureActiveRoles");

		public PIMMembershipCollector(String type, String scope, String baseURL, HttpRequestExecutor requestExecutor) {
			this.type = type;
			this.scope = scope;
			this.requestExecutor = requestExecutor;
			this.baseURL = baseURL;
		}

		@Override
		public Map<String, List<MembershipInfo>> call() throws Exception {
			Map<String, List<MembershipInfo>> collectedData = null;
			// Holds the memberships collected for this collector's type and scope
			List<MembershipInfo> membershipList = new ArrayList<>();

			if (this.azureType.contains(this.type)) {
				this.prepareAzureMembershipMap(membershipList);
			} else {
				this.prepareAzureADMembershipMap(membershipList);
			}

			if (!Util.isEmpty(membershipList)) {
				collectedData = new HashMap<>();
				collectedData.put(type, membershipList);
			}

			return collectedData;
		}

		/**
		 * 
		 * @param membershipList
		 */
		private void prepareAzureADMembershipMap(List<MembershipInfo> membershipList) {
			// Uses the outer directory base URL and fixed version rather than this collector's
			// baseURL field.
			AzureADRoleInstances azureRoleInstances = null;
			
			try {
				azureRoleInstances = AzureADFunctions.listAzureADRoleInstance(this.requestExecutor,
						DEFAULT_MSGRAPH_VERSION, azureADBaseURL, typeMapping.get(this.type));

				if (azureRoleInstances != null) {

					List<AzureADRoleInstance> listOfInstance = azureRoleInstances.getRoleInstances();
					String roleId = null;
					String userId = null;

					for (AzureADRoleInstance roleInstance : Util.safeIterable(listOfInstance)) {
						// Only members of the "Direct" type are kept; every other member type is
						// skipped.
						if (!"Direct".equals(roleInstance.getMemberType())) {
							continue;
						}
						roleId = roleInstance.getRoleDefinitionId();
						userId = roleInstance.getPrincipalId();
						// Eligibility and assignment don't really matters in preparing membership
						MembershipInfo membership = new MembershipInfo(userId, roleId);
						membershipList.add(membership);
					}
				}
			} catch (Exception e) {
				logger.warn(() -> "[prepareAzureADMembershipMap ] Azure AD Membership map preparation failed : "
						+ e.getMessage(), e);
			}
		}

		/**
		 * Collects the direct Azure role memberships for this scope as "scope:roleId" entries.
		 * @param membershipList
		 */
		private void prepareAzureMembershipMap(List<MembershipInfo> membershipList) {
			AzureRoleInstances azureRoleInstances = null;
			
			try {
				// A null response leads to a NullPointerException on the next line. That exception
				// is caught below, and the collector yields no data.
				azureRoleInstances = AzureServiceFunctions.listAzureRoleInstanceForScope(this.requestExecutor, null,
						this.baseURL, this.scope, this.typeMapping.get(this.type));
				List<AzureRoleInstance> listOfInstance = azureRoleInstances.getAzureRoleInstances();

				if (!Util.isEmpty(listOfInstance)) {

					String memberShipID = null;
					String userId = null;
					String resourceScope = null;
					String roleId = null;

					for (AzureRoleInstance roleInstance : listOfInstance) {
						if (!"Direct".equals(roleInstance.getMemberType())) {
							continue;
						}

						userId = roleInstance.getPrincipalId();
						// Handling roleID
						roleId = roleInstance.getRoleDefinitionId();
						// Keeps only the text after the last "/", e.g. ".../roleDefinitions/abc"
						// gives "abc". With no "/" the index is -1 + 1 = 0 and the whole id is
						// kept.
						roleId = roleId.substring(roleId.lastIndexOf("/") + 1);

						// Handling resourceScope
						resourceScope = roleInstance.getScope();
						// Prefixing the scope keeps the same role at different scopes distinct,
						// e.g. "/subscriptions/s1:abc" and "/subscriptions/s2:abc" survive
						// deduplication as two entries.
						memberShipID = resourceScope + ":" + roleId;
						
						MembershipInfo membership = new MembershipInfo(userId, memberShipID);
						membershipList.add(membership);
					}
				}
			} catch (Exception e) {
				logger.warn(() -> "[prepareAzureMembershipMap ] Azure Membership map preparation failed : "
						+ e.getMessage(), e);
			}
		}
	}
}
