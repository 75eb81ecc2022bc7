package branobex.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.connector.microsoft.rest.objects.v1.AccessToken;

@SuppressWarnings({ "null", "deprecation" })
public class AzureADConnector extends AbstractIQserviceConnector {

	private String _skipToken;
	private boolean _partitionedAggregation;
	private List<Map<String, Object>> objectListSignInActivity;
	boolean _first;
	private String _objectType;
	private ArrayList<String> _schemaAttributes;
	private ArrayList<String> b2cSchemaAttributes;
	private HashMap<String, String> b2cSchemaAttributesMap;
	boolean shouldMembershipCollectorBeCalled;
	private ConfigurationDetails configDetails;
	private AccessTokenManager tokenManager;
	Map<String, Set> membershipData; //NOSONAR
	Map<String, Map> mailboxAttrData;
	List<String> exoAttrList;
	boolean isSharedMailboxAttrPresent;
	String iqserviceRequestID;
	private Map<String, Map<String, Object>> riskyUsersMap;
	Map<String, Object> roleAssignmentsCache;
	Map<String, Map<String, List<String>>> pimMembershipCache;
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);


	private Map<String, Map> performEXODataAggregation(List<Map<String, Object>> objectList) throws Exception {
		List<String> userObjectIDList = new ArrayList<>();
		Map mailboxAttributes = new HashMap<>();
		// Exchange data is fetched only when the schema has EXO_ attributes, or on the first page
		// when the sharedMailbox attribute is present. Otherwise an empty map is returned.
		if(!(branobex.tools.Util.isEmpty(exoAttrList))|| (_first && isSharedMailboxAttrPresent)) {
			for (Map<String, Object> userObject : objectList) {
				// Groups are identified by "id" and every other object type by "objectId".
				userObjectIDList.add((String) userObject.get(_objectType.equalsIgnoreCase("group") ? "id" : "objectId"));
			}
			Map responseDataMap = null;
			ExchangeOnlineRequestHandler exoRequestHandler = getExchangeOnlineRequestHandler(false);	
			exoRequestHandler.setObjectType(_objectType);
            if(branobex.tools.Util.isNotNullOrEmpty(iqserviceRequestID)) {
                exoRequestHandler.setIqserviceRequestID(iqserviceRequestID);
			} 
			else if(!branobex.tools.Util.isNotNullOrEmpty(iqserviceRequestID) && isIDN()) {
				exoRequestHandler.testConfiguration();
				iqserviceRequestID = exoRequestHandler.getIqserviceRequestID();
				setConnectorState("IQServiceRequestId", iqserviceRequestID);
				saveConnectorState();
            }
            // Only iterate fills responseDataMap. getObject writes Exchange attributes straight
            // into the first object, so mailboxAttrData is returned afterwards.
            if ("iterate".equals(getOperation())) {
				responseDataMap = exoRequestHandler.iterate(userObjectIDList, _first,
						_skipToken != null ? true : false);
				} else if ("getObject".equals(getOperation()) && !(branobex.tools.Util.isEmpty(objectList))) {
					if (configDetails.isPerformGetObjectForEXOAttributes())
						perfromGetObjectForExchangeAttribute(objectList.get(0), (String) objectList.get(0).get("objectId"));
					else	
						getExchangeAttributesFromDatabase(objectList.get(0), (String) objectList.get(0).get("objectId"));
				}
			if(responseDataMap != null && responseDataMap.containsKey("exoIQServiceError")
					&& responseDataMap.get("exoIQServiceError") != null) {
				addIQServiceError(getCurrentPageNumber(), (String) responseDataMap.get("exoIQServiceError"));
			}
			mailboxAttributes  =  responseDataMap != null ? (HashMap) responseDataMap.get("mailBoxAttributesMap") : mailboxAttrData;
			if (_first) {
				// Membership data is replaced only on the first page, so later pages keep what the
				// first page returned.
				membershipData =  responseDataMap != null ? (HashMap) responseDataMap.get("membershipData") : membershipData;
				if (logger.getInnerLogger().isDebugEnabled() &&
						membershipData!=null && !membershipData.isEmpty())
					membershipData.entrySet().stream().forEach(sharedMailboxMap -> logger.debug(()->sharedMailboxMap.getKey()+":"+sharedMailboxMap.getValue())); 
			}
		}
		return mailboxAttributes;
	}

	private List<String> getListOfEXOAttributeFromSchema(boolean removePrefix) {
		List<String> exchangeAttributes = new ArrayList<>();
		try {
			List<String> attributeList = getSchema(_objectType).getAttributeNames();
			// This flag is set as a side effect. If the schema is missing, it keeps its previous
			// value.
			isSharedMailboxAttrPresent = attributeList.contains("sharedMailbox");
			for (String attr : attributeList) {				
				if (attr.startsWith("EXO_")) {		
					exchangeAttributes.add(removePrefix ? attr.substring("EXO_".length()) : attr);
				}
			}
		} catch (SchemaNotDefinedException e) {
			logger.error(() -> "Schema for object type account not found");
		}
		// Returns null rather than an empty list when no EXO_ attribute exists.
		return exchangeAttributes.size() > 0 ? exchangeAttributes : null;
	}

	private boolean shouldMembershipCollectorBeCalled() {
		boolean shouldMembershipCollectorBeCalled = false;
		if(Util.isIdentityNow()) {
			// The flag lookup may return null, which is treated as disabled.
			boolean multiThreadedEnabled = (getFeatureFlagValue("CON_AZURE_ENABLE_MULTITHREADED_MEMBERSHIP_AGGREGATION", false)) != null ? getFeatureFlagValue("CON_AZURE_ENABLE_MULTITHREADED_MEMBERSHIP_AGGREGATION", false) : false;
			if(!multiThreadedEnabled) {
				logger.warn(() -> "Membership aggregation will be done using per user flow ");
				return shouldMembershipCollectorBeCalled;
			}
		}
		if (!"account".equals(_objectType)) {
			return shouldMembershipCollectorBeCalled;
		}
		// The bulk collector applies only to full, non-partitioned account aggregation.
		// Single-object reads fall back to the per-user lookup.
		if ("getObject".equals(getOperation()) || _partitionedAggregation) {
			return shouldMembershipCollectorBeCalled;
		}
		if (_schemaAttributes.contains("groups") || _schemaAttributes.contains("roles")
				|| _schemaAttributes.contains("servicePrincipals") || _schemaAttributes.contains("azureActiveRoles")
				|| _schemaAttributes.contains("azureEligibleRoles") || _schemaAttributes.contains("azureADActiveRoles")
				|| _schemaAttributes.contains("azureADEligibleRoles")) {
			shouldMembershipCollectorBeCalled = true;
		}
		return shouldMembershipCollectorBeCalled;
	}


	/**
	 * This method checks whether the PIMMembership should be cached during account or group aggregation and returns boolean value.
	 * 
	 * @return boolean
	 */
	
	public boolean shouldPIMMembershipBeCached() {
		return !getBooleanAttribute("skipPIMEntitlementCaching") && 
				("account".equals(_objectType) || "group".equals(_objectType)) && 
				!"getObject".equals(getOperation()) && 
				!_partitionedAggregation && containsPIMAttributesInSchema();
	}
	
	/**
	 * This method checks if PIM attributes exists in account or group schema
	 * and returns boolean value.
	 * 
	 * @return boolean
	 */
	private boolean containsPIMAttributesInSchema() {
		return _schemaAttributes.contains("azureActiveRoles") || _schemaAttributes.contains("azureEligibleRoles") 
				|| _schemaAttributes.contains("azureADActiveRoles") || _schemaAttributes.contains("azureADEligibleRoles");
	}

	private Map<String, Object> buildUserObject(Map<String, Object> map) throws Exception {
		if (_schemaAttributes.contains("assignedPlans") || _schemaAttributes.contains("assignedLicenses"))
			map = getLicense(map, false);
		// When the bulk collector is not in use, memberships are fetched here one user at a time.
		if (!shouldMembershipCollectorBeCalled && !configDetails.isSkipMemberships()) {
			collectMembershipDetailsForUserWithSingleThread(map);
		}
		if ((!branobex.tools.Util.isEmpty(pimMembershipCache)) && pimMembershipCache.containsKey(map.get("objectId"))) {
			map.putAll(pimMembershipCache.get(map.get("objectId")));
		}
		// roleAssignmentsCache must be non-null whenever the schema contains azureRoleAssignments.
		if(_schemaAttributes.contains("azureRoleAssignments") && roleAssignmentsCache.containsKey(map.get("objectId"))) {
			map.put("azureRoleAssignments", roleAssignmentsCache.get(map.get("objectId")));
		}
		// Risky-user data is keyed by userPrincipalName, not objectId.
		if (isRiskyUserAttributesAddedInAccountSchema() && !branobex.tools.Util.isEmpty(riskyUsersMap)
				&& null !=  map.get("userPrincipalName") && null != riskyUsersMap.get(map.get("userPrincipalName"))) {
			map.putAll(riskyUsersMap.get(map.get("userPrincipalName")));
		}
		if (_schemaAttributes.contains("lastSignInDateTime")
				|| _schemaAttributes.contains("lastNonInteractiveSignInDateTime")) {
			String lastSignInDateTime = null;
			String lastNonInteractiveSignInDateTime = null;

			// Sign-in data embedded in the object takes precedence. Otherwise the separately
			// fetched list is searched by objectId, and the last match wins.
			Map signInDetails = branobex.tools.Util.otom(map.get("signInActivity"));
			if (!branobex.tools.Util.isEmpty(signInDetails)) {
				lastSignInDateTime = branobex.tools.Util.otos(signInDetails.get("lastSignInDateTime"));
				lastNonInteractiveSignInDateTime = branobex.tools.Util
						.otos(signInDetails.get("lastNonInteractiveSignInDateTime"));
			} else if (!branobex.tools.Util.isEmpty(objectListSignInActivity)) {
				for (Map mapSignIn : objectListSignInActivity) {
					String objectId = branobex.tools.Util.otos(map.get("objectId"));
					String objectIdSignIn = branobex.tools.Util.otos(mapSignIn.get("objectId"));
					if (objectId.equals(objectIdSignIn)) {
						signInDetails = branobex.tools.Util.otom(mapSignIn.get("signInActivity"));
						if (!branobex.tools.Util.isEmpty(signInDetails)) {
							lastSignInDateTime = branobex.tools.Util.otos(signInDetails.get("lastSignInDateTime"));
							lastNonInteractiveSignInDateTime = branobex.tools.Util
									.otos(signInDetails.get("lastNonInteractiveSignInDateTime"));

						}
					}
				}
			}
			if (_schemaAttributes.contains("lastSignInDateTime")
					&& branobex.tools.Util.isNotNullOrEmpty(lastSignInDateTime)) {
				map.put("lastSignInDateTime", lastSignInDateTime);
			}
			if (_schemaAttributes.contains("lastNonInteractiveSignInDateTime")
					&& branobex.tools.Util.isNotNullOrEmpty(lastNonInteractiveSignInDateTime)) {
				map.put("lastNonInteractiveSignInDateTime", lastNonInteractiveSignInDateTime);
			}

		}
		// Iterate over a copy of the keys because entries are removed from the map inside the
		// loop.
		ArrayList<String> keySet = new ArrayList<String>(map.keySet());
		for (String key : keySet) {

			// This drops attributes missing from both schema lists, and null values. It runs
			// before the B2C rename, so B2C keys survive under their source names.
			if (!_schemaAttributes.contains(key) && !b2cSchemaAttributes.contains(key)) {
				map.remove(key);
			} else if (map.get(key) == null) {
				map.remove(key);
			}
		}
		// Each B2C key present is moved to the name that b2cSchemaAttributesMap gives it.
		for (String key : b2cSchemaAttributes) {
			if (map.containsKey(key)) {
				Object v = map.get(key);
				map.remove(key);
				map.put(b2cSchemaAttributesMap.get(key), v);
			}
		}
		// The manager object is reduced to its userPrincipalName. Without one, the attribute is
		// dropped.
		if (map.containsKey("manager")) {
			Map managerObject = (Map) map.get("manager");
			String managerUPN = (String) managerObject.get("userPrincipalName");
			if (branobex.tools.Util.isNotNullOrEmpty(managerUPN)) {
				map.put("manager", managerUPN);
			} else {
				map.remove("manager");
			}
		}
		if (map.containsKey("accountEnabled")) {
			// IIQDisabled is the inverse of accountEnabled: accountEnabled false gives IIQDisabled
			// true.
			map.put("IIQDisabled", !(boolean) map.get("accountEnabled"));
		}
		return map;
	}

	private boolean isRiskyUserAttributesAddedInAccountSchema() {
		
		return _schemaAttributes.contains("riskLevel") || _schemaAttributes.contains("riskState")
				|| _schemaAttributes.contains("riskDetail") || _schemaAttributes.contains("riskLastUpdatedDateTime");
	}
	public AccessToken generateAccessToken(String resourceAPI, boolean generateNewToken) throws Exception {
		AccessToken accessToken = new AccessToken();
		// Initialization must run before the token manager is used.
		initialize();
		tokenManager.setResourceAPI(resourceAPI);
		tokenManager.regenerateToken(generateNewToken);
		accessToken = tokenManager.getAccessToken();
		return accessToken;
	}

}
