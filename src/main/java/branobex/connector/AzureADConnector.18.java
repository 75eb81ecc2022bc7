package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.AccountMembershipCollector;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.connector.azuread.services.v2.AccountMembershipAggregator;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.Schema;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

	private ArrayList<String> _schemaAttributes;
	boolean isServicePlanObject;
	private ConfigurationDetails configDetails;
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);

	AzureTokenService tokenService; // Base class; can be used for Graph API or MS GRAPH API
	HttpRequestExecutor requestExecutor;
	//Azure PIM scope and instanceType attributes to consider during real-time aggregation requests
	List<String> azurePIMScopeToConsider, azurePIMInstanceTypes; 
	
	/**
	 * To populate resource url details required for REST Api connectivity
	 * into a Map that is stored in the configuration details
	 */
	private void populateResourceDetails() {
    	Map<String, String> resourceMap = new HashMap<String, String>();
    	String azureADResourceBase = getStringAttribute("azureADGraphResourceBase");
    	String azureResourceScope = Util.isNotNullOrEmpty(azureADResourceBase) ? azureADResourceBase : "https://graph.windows.net";
    	// With no configured value, the Azure AD Graph base and resource both fall back to the
    	// same host. The scope below is that host plus "/.default".
    	azureADResourceBase = Util.isNotNullOrEmpty(azureADResourceBase) ? azureADResourceBase : "https://graph.windows.net";
		resourceMap.put("azureADGraphResourceBase", azureADResourceBase);
		resourceMap.put("azureADGraphResource", azureResourceScope);
        resourceMap.put("azureADGraphScope", azureResourceScope + "/.default");
        
        String msGraphResourceBase = getStringAttribute("msGraphResourceBase");
    	String msGraphResourceScope = Util.isNotNullOrEmpty(msGraphResourceBase) ? msGraphResourceBase + "/.default" : "https://graph.microsoft.com/.default";
    	msGraphResourceBase = Util.isNotNullOrEmpty(msGraphResourceBase) ? msGraphResourceBase : "https://graph.microsoft.com";
		resourceMap.put("msGraphResourceBase", msGraphResourceBase);
        resourceMap.put("msGraphScope", msGraphResourceScope);
        
        String azureADTokenBase = getStringAttribute("azureADGraphTokenBase");
        azureADTokenBase = Util.isNotNullOrEmpty(azureADTokenBase) ? azureADTokenBase+"/" : "https://login.windows.net/";
        resourceMap.put("azureADGraphTokenBase", azureADTokenBase);
        
        String msGraphTokenBase = getStringAttribute("msGraphTokenBase");
        msGraphTokenBase = Util.isNotNullOrEmpty(msGraphTokenBase) ? msGraphTokenBase+"/" : "https://login.microsoftonline.com/";
        resourceMap.put("msGraphTokenBase", msGraphTokenBase);
        
		String managementResourceBase = getStringAttribute("azure-management-resource-base");
		managementResourceBase = Util.isNotNullOrEmpty(managementResourceBase) ? managementResourceBase : "https://management.azure.com";
		String managementResourceScope = Util.isNotNullOrEmpty(managementResourceBase) ? managementResourceBase + "/.default" : "https://management.azure.com/.default";
		resourceMap.put("managementAPIScope", managementResourceScope);
		resourceMap.put("managementAPIResourceBase", managementResourceBase);
		// The management API reuses the MS Graph token base, so this must stay after
		// msGraphTokenBase is resolved above.
		resourceMap.put("managementAPITokenBase", msGraphTokenBase); //management API uses the MS graph token base
        // configDetails must be set before this runs.
        configDetails.setResourceMap(resourceMap);
	}

	/**
	 * To fetch license names instead of license id and, if the config is set to fetch service-plans, fetch 
	 * service-plans using plan id (skuId, servicePlanId) mapping
	 * 
	 * When useID is true, a planIdToNameMap is added to omit the secondary lookup during get attribute call
	 * @param userMap 
	 * @param useID
	 * @return the updated user map
	 */
	private Map<String, Object> getLicense(Map<String, Object> userMap, boolean useID) {
		List<String> assignedLicenses = new ArrayList<String>();
		List<String> assignedPlansByName = new ArrayList<String>();
		Map<String, String> tempList = new HashMap<String, String>();
		List<Map<String, Object>> skulist = new ArrayList<Map<String, Object>>();
		Map<String, String> planObjectIdToNameMap = new HashMap<String, String>();
		Map<String, String> disabledLicenseWithSku = new HashMap<String, String>();

		if (userMap.containsKey("assignedLicenses")) {
			skulist = (List<Map<String, Object>>) userMap.get("assignedLicenses");

			ArrayList<String> disabledLicense = new ArrayList<>(), planSkus = new ArrayList<String>(), planNames = new ArrayList<>();
			Map<String, ArrayList<String>> disabledLicenseMap = new HashMap<String, ArrayList<String>>();
			if (!Util.isEmpty(skulist)) {
				for (Map<String, Object> obj : skulist) {

					String skuId = (String) obj.get("skuId");
					String name = getSkuName(skuId);
					if (Util.isNotNullOrEmpty(name)) {
						// Only skuIds whose name resolves are recorded. tempList is passed to
						// every plan-name lookup.
						tempList.put(skuId, name);
					}
					// With useID the license is keyed by skuId, otherwise by its name.
					// disabledLicenseMap uses the same key.
					String attr = skuId;
					if (!useID)
						attr = name;
					assignedLicenses.add(attr);
					if (obj.get("disabledPlans") != null) {
						ArrayList<String> disabledIds = (ArrayList<String>) obj.get("disabledPlans");
						disabledLicenseMap.put(attr, disabledIds);
						if (disabledIds.size() > 0) {
							for (String id : disabledIds) {
								if (Util.isNotNullOrEmpty(id)) {
									planSkus = getPlanName(tempList, id, skuId, null, false);

									if (!Util.isEmpty(planSkus)) {
										if (useID) {
											// With useID, each name returned for a plan maps back
											// to that plan id, and the id is added once per
											// returned name. For example, names [A, B] for id X
											// give A→X, B→X and add X twice.
											planNames.clear();
											for (int i = 0; i < planSkus.size(); i++) {
												planObjectIdToNameMap.put(planSkus.get(i), id);
												planNames.add(id);
											}
											disabledLicense.addAll(planNames);
										} else {
											disabledLicense.addAll(planSkus);
										}
									}

									if (Util.isNotNullOrEmpty(skuId)) {
										// Maps each disabled plan id to its skuId. Both this map
										// and tempList are filled here and read by the
										// assignedPlans lookups below, so this block must run
										// first.
										disabledLicenseWithSku.put(id, skuId);
									}
								}

							}

						}
					}
				}

				// The raw license objects are replaced when the schema wants them and at least one
				// was found. Otherwise they are removed.
				if (_schemaAttributes.contains("assignedLicenses") && assignedLicenses.size() > 0) {
					userMap.put("assignedLicenses", assignedLicenses);
				} else {
					userMap.remove("assignedLicenses");
				}

				if (_schemaAttributes.contains("disabledPlans") && disabledLicense.size() > 0) {
					userMap.put("disabledPlans", disabledLicense);
					userMap.put("disabledLicensePlanMap", disabledLicenseMap);
				}

			}

		}

		List<Map<String, Object>> skuObjectlist = null;
		if (userMap.containsKey("assignedPlans")) {
			ArrayList<String> planSkus = new ArrayList<String>(), planIds = new ArrayList<String>();
			skuObjectlist = (List<Map<String, Object>>) userMap.get("assignedPlans");
			if (!Util.isEmpty(skuObjectlist)) {
				Iterator<Map<String, Object>> itre = skuObjectlist.iterator();
				ArrayList<String> enabledLicense = new ArrayList<>();
				while (itre.hasNext()) {
					Map<String, Object> skuListObjectMap = itre.next();

					String servicePlanId = (String) skuListObjectMap.get("servicePlanId");
					if (isServicePlanObject) {
						// The last argument carries the service-plan-object setting into the
						// lookup.
						planSkus = getPlanName(tempList, servicePlanId, null, disabledLicenseWithSku, true);
					} else {
						planSkus = getPlanName(tempList, servicePlanId, null, disabledLicenseWithSku, false);
					}

					ArrayList<String> planNames = new ArrayList<>(planSkus);
					if (!Util.isEmpty(planSkus) && Util.isNotNullOrEmpty(servicePlanId)) {
						if (useID) {
							planIds.clear();
							for (int i = 0; i < planSkus.size(); i++) {
								planObjectIdToNameMap.put(planSkus.get(i), servicePlanId);
								planIds.add(servicePlanId);
							}
						}

						// Only plans whose capabilityStatus equals "Enabled" (case-insensitive)
						// reach assignedPlans and assignedPlanByName.
						if (skuListObjectMap.containsKey("capabilityStatus") && skuListObjectMap.get("capabilityStatus").toString().equalsIgnoreCase("Enabled")) {
							if (useID) {
								enabledLicense.addAll(planIds);
							} else {
								enabledLicense.addAll(planNames);
							}

							// assignedPlanByName always holds names, whatever useID is.
							assignedPlansByName.addAll(planNames);
						}
					}
				}
				// Raw plan objects are either replaced by the enabled list or removed.
				if (_schemaAttributes.contains("assignedPlans") && enabledLicense.size() > 0) {
					userMap.put("assignedPlans", enabledLicense);
				} else {
					userMap.remove("assignedPlans");
				}
			}
		}
		if (userMap.containsKey("provisionedPlans")) {
			// provisionedPlans is always stripped from the returned map.
			userMap.remove("provisionedPlans");
		}
		if (!Util.isEmpty(assignedPlansByName)) {
			userMap.put("assignedPlanByName", assignedPlansByName);
			logger.debug(() -> "ASSINGED_PLANS_BYNAME added to map");
		}
		// Added whenever useID is set, even if it is empty.
		if (useID) {
			userMap.put("planIdToNameMap", planObjectIdToNameMap);
		}
		return userMap;
	}

	/**
	 *
	 * REAL-TIME AGGREGATION CALL: Collects group, role, service principal,
	 * access package, channel and PIM membership details of a single user
	 * into the given map.
	 * 
	 * The resource API of the token service is switched per membership type
	 * when MS Graph API is not the configured default.
	 * 
	 * @param userMap
	 * @throws ConnectorException
	 */
	private void collectMembershipDetailsForUserWithSingleThread(Map<String, Object> userMap) throws ConnectorException {
		// The map must be non-empty and carry objectId. Otherwise nothing is collected and only a
		// warning is logged.
		if (!Util.isEmpty(userMap) && userMap.containsKey("objectId")) {
			String objectId = (String) userMap.get("objectId");
			//Initialize the request executor and token service first
			if(tokenService == null)
				tokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
			//Reuse the same generic executor across all API types
			if(requestExecutor == null)
				requestExecutor = new HttpRequestExecutor(tokenService);
			
			//Each of the below map entry value is a RequestDetails object that is built as a part of building individual request
			Map<String, RequestDetails>rtAggregationREquestMap= new HashMap<String, RequestDetails>();
			rtAggregationREquestMap.put("groupRoleType", getRequestDetails("groupMembership", objectId));
			rtAggregationREquestMap.put("servicePrincipalType", getRequestDetails("servicePrincipalMembership", objectId));
			// When roles need their own call, separate group and role requests are built in
			// addition to the combined one.
			if(isSeparateRoleCallRequired()) {
				rtAggregationREquestMap.put("groupType", getRequestDetails("onlyGroupMembership", objectId));
				rtAggregationREquestMap.put("roleType", getRequestDetails("roleMembership", objectId));
			}
			//Access package request details
			rtAggregationREquestMap.put("accessPackageType", getRequestDetails("accessPackageMembership", objectId));
			AccountMembershipCollector accountMembershipCollector = new AccountMembershipCollector(_schemaAttributes, requestExecutor, rtAggregationREquestMap, configDetails, null, tokenService);
	
			//Collect group/role membership and set resource API prior to executing the request
			if((_schemaAttributes.contains("groups") || _schemaAttributes.contains("roles"))) {
				//set the resource API if MS Graph is not set as default in the config
				if(!configDetails.getUseMSGraphAPI()) {
					// The token service is shared by every block below, and each block sets its
					// own resource API first because an earlier block may have switched it.
					// Service principals switch to the Azure AD API, so access packages must
					// switch back to MS Graph. When MS Graph is the configured default, no switch
					// is made.
					tokenService.changeResourceAPI(AzureConstants.RessourceAPI.MS_GRAPH_API);
					accountMembershipCollector.setTokenProvider(tokenService);
				}
				//If separate role call is required, then call collects appropriate data for separate group and role call required
				
				if(isSeparateRoleCallRequired()) {
					if (_schemaAttributes.contains("groups"))
						userMap.putAll(accountMembershipCollector.collectOnlyGroupMembershipDetails());
					if (_schemaAttributes.contains("roles")) {
						// The role schema must be set on the collector before role membership is
						// collected.
						Schema tempSchema = getSchema("role");
						accountMembershipCollector.setEntitlementSchema(tempSchema);
						userMap.putAll(accountMembershipCollector.collectRoleMembershipDetails());	
					}
				}
				else
					userMap.putAll(accountMembershipCollector.collectGroupMembershipDetails());
			}
			
			if(_schemaAttributes.contains("servicePrincipals")) {
				//switch to the Azure AD API if MS Graph is not set as default in the config
				if(!configDetails.getUseMSGraphAPI()) {
					tokenService.changeResourceAPI(AzureConstants.RessourceAPI.AZURE_AD_API);
					accountMembershipCollector.setTokenProvider(tokenService);
				}
				userMap.putAll(accountMembershipCollector.collectServicePrincipalMembership());
			}
			if(_schemaAttributes.contains("accessPackages") && configDetails.isAccessPackageManagementEnabled()) {
				//switch to the MS Graph API if MS Graph is not set as default in the config
				if(!configDetails.getUseMSGraphAPI()) {
					tokenService.changeResourceAPI(AzureConstants.RessourceAPI.MS_GRAPH_API);
					accountMembershipCollector.setTokenProvider(tokenService);
				}
				userMap.putAll(accountMembershipCollector.collectAccessPackageMembershipDetails());
			}
			//channel membership is not collected for the getObject operation
			if(!"getObject".equals(getOperation()) && _schemaAttributes.contains("channels") && configDetails.isEnableTeamGovernance())
				populateChannelMembershipDetailsInUser((List<String>) userMap.get("groups"),userMap);
			
			
			//Azure PIM membership population
			if(isPIMUseAllowed(configDetails)) { 
				// PIM attributes are fetched into userMap first, then processed in place.
				populatePIMMembershipForSingleUser(userMap);
				//Process the retrieved PIM attributes
				AccountMembershipAggregator accountMembershipAggregator = new AccountMembershipAggregator(this, null, "objectId");
				try
				{
					accountMembershipAggregator.processAzureADPIMAttributes(userMap);
				}
				finally
				{
					// The aggregator is closed even when processing throws.
					accountMembershipAggregator.close();
				}
			}
		} else {
			logger.warn(() -> "Invalid invocation of collectMembershipDetailsForUserWithSingleThread - Map cannot be empty and must contain objectId");
		}
	}

	/**
	 * Method to fetch PIM details for the input user
	 * @param userMap
	 */
	private void populatePIMMembershipForSingleUser(Map<String, Object> userMap) {
		if(_schemaAttributes.contains("azureEligibleRoles") || _schemaAttributes.contains("azureActiveRoles")) {
			AzurePIMRoleAssignmentService azurePIMRoleAssignmentService = getAzurePIMRoleAssignmentService(true);
			Map<String,Object> azurePIMRoleMembershipForUser = azurePIMRoleAssignmentService.getMembershipDetailsForUser((String) userMap.get("objectId"), azurePIMScopeToConsider, azurePIMInstanceTypes, null);
			// Only a non-empty PIM result is merged into the user map.
			if(!Util.isEmpty(azurePIMRoleMembershipForUser))
				userMap.putAll(azurePIMRoleMembershipForUser);
		}
	}
}
