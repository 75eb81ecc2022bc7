package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.AccountMembershipsService;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.connector.azuread.spn.AzureAppRoleAssignmentCollector;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class AzureADConnector extends AbstractIQserviceConnector {

    private List<Map<String, Object>> objectListSignInActivity;
    private static String DEFAULT_MSGRAPH_VERSION;
    boolean isGroupAggregation;
    private boolean isGroupAggregationInExecution;
    private String _objectType;
    private ConfigurationDetails configDetails;
    Map<String, Set> membershipData;
    Map<String, Map> mailboxAttrData;
    List<String> exoAttrList;
    boolean isSharedMailboxAttrPresent;
    private static ConnectorLogger logger;
    AzureTokenService tokenService;

    /**
     * Returns null when either argument is empty or when any step fails, because errors are logged
     * and not rethrown.
     */
    private ResourceObject performGetForHierarchyGroup(String objectType, String hierarchyMemberID, Map<String, Object> options) throws ConnectorException {
        ResourceObject groupProvisioningObj = null;
        HttpRequestExecutor httpRequestExecutor = null;

        if (!branobex.tools.Util.isNullOrEmpty(objectType) && !branobex.tools.Util.isNullOrEmpty(hierarchyMemberID)) {

            logger.info(() -> "Get for hierarchy member of group is intercepted during aggregation. " + "Member ID : " + hierarchyMemberID);

            try {
                init();
                StringBuilder endpoint = new StringBuilder();
                String baseURL = configDetails.getResourceBase("msGraph");
                endpoint.append(baseURL);

                if (!baseURL.endsWith("/")) {
                    endpoint.append("/");
                }
                // With a base of "B" and no trailing slash this builds "B/" + version + "/groups/"
                // + member ID, so there is exactly one slash between the parts.
                endpoint.append(DEFAULT_MSGRAPH_VERSION).append("/").append("groups").append("/")
                        .append(hierarchyMemberID);

                AzureTokenService azureTokenService = new AzureTokenService(this,
                        AzureConstants.RessourceAPI.MS_GRAPH_API);
                httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
                Map getHierarchyGroupResponse = AzureADFunctions.getAzureADObject(httpRequestExecutor, endpoint.toString());
                groupProvisioningObj = buildGroupResourceObject(getHierarchyGroupResponse);

            } catch (Exception e) {
                logger.warn(() -> " GetObject for hierarchy member of group was intercepted and failed. Hierarchy member ID : " + hierarchyMemberID + ", error : " + e.getMessage());
            } finally {
                // The executor is closed even when the fetch or the object build throws.
                if (null != httpRequestExecutor) {
                    httpRequestExecutor.close();
                }
            }
        } else {
            logger.warn(() -> "Invalid Get request received during group aggregation with hierarchy details for identity : " + hierarchyMemberID + ", objectType: " + objectType);
        }
        return groupProvisioningObj;
    }

    private ResourceObject buildGroupResourceObject(Map userObj) {
        ResourceObject groupProvisioningObj = null;

        // An empty or null response gives null rather than an object with no identity.
        if (branobex.tools.Util.isEmpty(userObj)) {
            return groupProvisioningObj;
        }
        userObj = buildGroupObject(userObj);
        
        try {
            // If the conversion throws, the map from buildGroupObject is used as it is.
            userObj = AzureUtils.convertEmptyToNull(userObj);
        } catch (Exception e) {
            logger.error(() -> "Error occurred while converting empty values to null -", e);
        }

        String groupName = (String) userObj.get("displayName");
        String nativeID = (String) userObj.get("objectId");
        // The native ID comes from "objectId" and the display name from "displayName". Both may be
        // null if the response lacks them.
        groupProvisioningObj = new ResourceObject(nativeID, groupName, _objectType, userObj);

        return groupProvisioningObj;

    }

    private boolean isGetForGroupHierarchy(String objectType) {
        // True only for a group get that happens while group aggregation is both enabled and
        // running.
        boolean isHierarchyAvailable = "group".equalsIgnoreCase(objectType) && isGroupAggregation
                && isGroupAggregationInExecution;
        if (isHierarchyAvailable) {
            try {
                Schema schema = this.getSchema("group", false);
                if (null != schema && branobex.tools.Util.isNotNullOrEmpty(schema.getHierarchyAttribute())) {
                    String hierarchyAttribute = schema.getHierarchyAttribute();
                    List<String> attributes = schema.getAttributeNames();
                    // The hierarchy attribute must also be one of the group schema's attribute
                    // names, not just be configured.
                    isHierarchyAvailable = attributes.contains(hierarchyAttribute);
                } else {
                    isHierarchyAvailable = false;
                }
            } catch (Exception e) {
                // If the schema cannot be read, the request is treated as a normal get.
                isHierarchyAvailable = false;
            }
        }
        return isHierarchyAvailable;
    }

    private Map<String, Object> fetchAppRoleAssignmentsOfUser(Map<String, Object> objectsFetched, String objectId,
            HttpRequestExecutor httpRequestExecutor) {
        // This copies the caller's map so it is not changed. The copy is shallow, so nested values
        // are still shared.
        Map<String, Object> userData = new HashMap<>(objectsFetched);
        try {
            String baseURL = configDetails.getResourceBase(AzureConstants.RessourceAPI.MS_GRAPH_API.toString());
            baseURL = baseURL + "/";
            AzureAppRoleAssignmentCollector appRoleAssignmentCollector = AzureAppRoleAssignmentCollector.
                    getInstanceBuilder(httpRequestExecutor, this, baseURL, configDetails, "users").build();
            List<Map<String, Object>> appRoleAssignmentData = appRoleAssignmentCollector
                    .fetchAzureAppRoleAssignmentsForAccount(objectId);
            if (!branobex.tools.Util.isEmpty(appRoleAssignmentData)) {
                // The key is added only when at least one assignment is returned. An empty result
                // leaves the map without it.
                userData.put("appRoleAssignments", appRoleAssignmentData);
            }
        } catch (Exception e) {
            logger.warn(() -> "Unable to fetch appRoleAssignments for user ", e);
        }
        return userData;
    }

    protected void fetchSignInActivityOfUser(String userGUID) {
        try {
            logger.debug(() -> "Giving additional beta call to fetch sign in activity for user " + userGUID + " in "
                    + this.getApplication().getName() + " application");
            List<String> userIds = new ArrayList<>();
            userIds.add(userGUID);
            String baseUrl = getBaseUrlBasedOnConfiguredEndpoints();

            // This resets the list before each fetch so one user's sign-in data is not kept for
            // the next.
            objectListSignInActivity = new ArrayList<>();
            fetchSignInActivityForUsers(userIds, baseUrl);
        } catch (Exception e) {
            logger.warn(() -> "Failed to fetch sign in activity data of user " + userGUID + " in "
                    + this.getApplication().getName() + " application ", e);
        }
    }
    
    private void fetchAzureRoleAssignmentForAccount(Map<String, Object> userData, String userGUID) {
        try {
            AccountMembershipsService membershipsService = AzureServiceFactory.getMembershipService(this);
            membershipsService.getPerUserRoleAssignments(userData, userGUID);
        } catch (Exception e) {
            // Any failure, including in creating the service, is logged and not rethrown.
            logger.warn(() -> "Azure Membership Service creation failed : ", e);
        }
    }

    private void perfromGetObjectForExchangeAttribute(Map<String, Object> objectsFetched, String objectIdentity)
            throws Exception {
        // The Exchange lookup runs only if the schema has Exchange attributes or the shared
        // mailbox attribute is present.
        exoAttrList = getListOfEXOAttributeFromSchema(true);

        if (!branobex.tools.Util.isEmpty(exoAttrList) || isSharedMailboxAttrPresent) {
            String userPrincipalName = (String) objectsFetched.get("userPrincipalName");
            Map<String, Object> map = null;
            // Fetch from Exchange Online only when no mailbox data is cached and this is not an update
            if (branobex.tools.Util.isEmpty(mailboxAttrData) && !"update".equals(getOperation())) {
                ExchangeOnlineRequestHandler exoRequest = this.getExchangeOnlineRequestHandler(false);
                map = exoRequest.getObject(objectIdentity);
            }
            // If a live response has no "mailBoxAttributesMap", nothing is merged and the cached
            // data is not used either.
            Map<String, Map> result = map != null ? (HashMap) map.get("mailBoxAttributesMap") : mailboxAttrData;
            if (!branobex.tools.Util.isEmpty(result)) {
                if (result.containsKey(userPrincipalName)) {
                    Map<String, Object> individualUserMap = result.get(userPrincipalName);
                    // putAll overwrites any keys that already exist with the Exchange values.
                    objectsFetched.putAll(individualUserMap);
                }
            }
            if (!"update".equals(getOperation()) && map != null) {
                // Membership data is replaced only from a live response. Otherwise the earlier
                // membershipData is kept.
                membershipData = (Map<String, Set>) map.get("membershipData");
            }
            if (membershipData != null && membershipData.containsKey(userPrincipalName)) {
                objectsFetched.put("sharedMailbox", membershipData.get(userPrincipalName));
            }
        }
    }
}
