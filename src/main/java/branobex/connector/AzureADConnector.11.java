package branobex.connector;
import connector.common.Util;
import connector.common.http.HttpUtils;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.pim.PIMRequestOrchestrator;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Schema;

public class AzureADConnector extends AbstractIQserviceConnector {

    private Map _jsonObject;
    private static String DEFAULT_MS_VERSION;
    boolean isManagedIdentityAggregation;
    boolean isSPNAggregation;
    boolean isUserAgg;

    private List<String> OOTB_MANAGED_IDENTITY_SCHEMA_ATTRIBUTES;

    private List<String> OOTB_SPN_SCHEMA_ATTRIBUTES;

    private List<String> OOTB_ENTITLEMENTS_ATTRIBUTES;

    private ArrayList<String> _schemaAttributes;
    private ConfigurationDetails configDetails;
    List<String> exoAttrList;
    boolean isSharedMailboxAttrPresent;
    private Map<String, Map<String, Object>> riskyUsersMap;
    private Map<String, List<String>> privateChannelMembershipCache;
    private Map<String, List<String>> standardChannelMapping;
    private static ConnectorLogger logger;

    /**
     * Returns true only when the schema has an attribute outside accountEnabled, the entitlement,
     * managed identity and SPN lists, and the managedidentity_ and spn_ prefixes. An empty schema
     * gives false. The prefix checks are case-sensitive.
     */
    private boolean isAccountAggNeeded(Schema schema) {
        List<String> schemaAttributes = schema.getAttributeNames();
        boolean requiredOtherThanEntitlement = false;
        for (String schemaAttribute : schemaAttributes) {
            if ("accountEnabled".equals(schemaAttribute)) {
                continue;
            }
            if (OOTB_ENTITLEMENTS_ATTRIBUTES.contains(schemaAttribute)) {
                continue;
            }
            if (OOTB_MANAGED_IDENTITY_SCHEMA_ATTRIBUTES.contains(schemaAttribute)) {
                continue;
            }
            if (OOTB_SPN_SCHEMA_ATTRIBUTES.contains(schemaAttribute)) {
                continue;
            }
            if (schemaAttribute.startsWith("managedidentity_")) {
                continue;
            }
            if (schemaAttribute.startsWith("spn_")) {
                continue;
            }
            requiredOtherThanEntitlement = true;
            break;
        }
        return requiredOtherThanEntitlement;
    }
    private boolean isAggregationOfRequestedObjectConfigured (String objectType) {
        boolean isConfigured = false;
        // AZURE_OBJECTS and PIM_OBJECTS are matched case-sensitively, while the named types below
        // ignore case. role and applicationRole need no setting.
        if (AzureServiceFactory.AZURE_OBJECTS.contains(objectType)
                && getAzureManagementEnablementStatus()) {
            isConfigured = true;
        } else if ("channel".equalsIgnoreCase(objectType)
                && this.configDetails.isEnableTeamGovernance()) {
            isConfigured = true;
        } else if (PIMRequestOrchestrator.PIM_OBJECTS.contains(objectType)
                && isPIMUseAllowed(this.configDetails)) {
            isConfigured = true;
        } else if ("role".equalsIgnoreCase(objectType)) {
            isConfigured = true;// always configured
        } else if ("accessPackage".equalsIgnoreCase(objectType)
                && configDetails.isAccessPackageManagementEnabled()) {
            isConfigured = true;
        }else if ("applicationRole".equalsIgnoreCase(objectType)) {
            isConfigured = true;// always configured
        }
        return isConfigured;
    }
    /**
     * Fetches risky user details, either for a single user or page by page
     * for all users, and stores them in the risky users map.
     */
    private void populateRiskyUsersDetails(final String riskyUsersURL, final String userId)
            throws Exception {
        StringBuilder urlBuilder = null;
        //For next page call
        if (branobex.tools.Util.isNotNullOrEmpty(riskyUsersURL)) {
            processReadRequest(riskyUsersURL);
        } else {
            //For first call
            urlBuilder = new StringBuilder(configDetails
                    .getResourceBase("msGraph"));
            StringBuilder queryString = new StringBuilder();
            urlBuilder.append(DEFAULT_MS_VERSION);

            if (branobex.tools.Util.isNotNullOrEmpty(userId)) {// we are calling this method
                // for single user
                urlBuilder.append("identityProtection/riskyUsers").
                        append("?$filter=");
                queryString.append("id eq '");
                // single quotes are doubled inside an OData string literal
                queryString.append(userId.replace("'", "''"));
                queryString.append("'");
                // The single-user request sends no $top, so the page size only applies when
                // listing all risky users.
                urlBuilder.append(HttpUtils.encode(
                        queryString.toString()));
            } else { //we are calling this method for listing risky users(start of the aggregation)
                urlBuilder.append("identityProtection/riskyUsers").
                        append("?$filter=");
                queryString.append("isDeleted eq false");
                urlBuilder.
                        append(HttpUtils.encode(queryString.toString())).
                        append("&$top="+configDetails.getRiskyUserAPIPageSize());
            }
            processReadRequest(urlBuilder.toString());
        }
        //Process the response
        Map<String,Object> objectMap = new HashMap<String, Object>(
                _jsonObject);
        // The page is copied and _jsonObject cleared before any recursive call, because the next
        // processReadRequest refills _jsonObject and would otherwise mix with or overwrite this
        // page's data.
        _jsonObject.clear();
        //Add the risky users details present in this page to the list
        if (!branobex.tools.Util.isEmpty(objectMap)) {
            List<Map<String, Object>> objectList = null;
            objectList = (List<Map<String, Object>>) objectMap.get("value");
            if (!branobex.tools.Util.isEmpty(objectList)) {
                for (Map<String, Object> riskyUserObj : objectList) {
                    updateRiskyUsersMap(riskyUserObj);
                }
            }
            String nextPage = (String) objectMap
                    .get("@odata.nextLink");
            if (branobex.tools.Util.isNotNullOrEmpty(nextPage)) {
                // Recursion goes one level deeper per page, and the nextLink is used as-is since
                // it already carries the filter and page size. An empty response, or one without a
                // nextLink, ends the chain.
                populateRiskyUsersDetails(nextPage, null);// recursive call
            }
        }
    }

    /**
     * Puts the details of risky users in a map which can be later accessed.
     * @param riskyUserObj risky user object as returned by the service
     */
    private void updateRiskyUsersMap(Map<String, Object> riskyUserObj) {
        if (branobex.tools.Util.isEmpty(riskyUsersMap)){
            riskyUsersMap = new HashMap<String,Map<String,Object>>();
        }
        Map<String,Object> detailsMap = new HashMap<String,Object>();
        String userPrincipalName = (String) riskyUserObj
                .get("userPrincipalName");
        // Entries without a userPrincipalName are dropped, since the principal name is the map
        // key. A later entry with the same name replaces the earlier one.
        if (!branobex.tools.Util.isNullOrEmpty(userPrincipalName)) {
            detailsMap.putAll(riskyUserObj);
            // These fields are removed because the key already identifies the user, so only the
            // risk details are stored.
            detailsMap.remove("id");
            detailsMap.remove("userDisplayName");
            detailsMap.remove("userPrincipalName");
            riskyUsersMap.put(userPrincipalName, detailsMap);
            logger.debug(()-> "Risk data added for user : " + userPrincipalName);
        }
    }

    /**
     * Returns null for any type other than account and group. The attribute name depends on
     * whether the MS Graph API is in use.
     */
    public String getDeltaLinkAttribute(String objectType) {
        String deltaLink = null;
        switch (objectType) {
            case "account":
                deltaLink = this.configDetails.getUseMSGraphAPI()
                        ? "accountDeltaToken"
                        : "accountDeltaLink";
                break;
            case "group":
                deltaLink = this.configDetails.getUseMSGraphAPI()
                        ? "groupDeltaToken"
                        : "groupDeltaLink";
                break;
            default:
                break;
        }
        return deltaLink;
    }

    @Override
    public List<Partition> getIteratorPartitions(String objectType,
                                                 int suggestedPartitionCount,
                                                 Filter filter,
                                                 Map<String, Object> ops)
            throws ConnectorException {
        logger.debug(() -> "Inside getIteratorPartitions");
        // Runs before getDeltaLinkAttribute, which reads configDetails.
        initialize();

        final String deltaLinkAttribute = getDeltaLinkAttribute(objectType);
        // The delta path is taken only when delta aggregation is requested and a stored delta link
        // exists. Otherwise a full aggregation follows.
        if (branobex.tools.Util.getBoolean(ops, "deltaAggregation") &&
                getStringAttribute(deltaLinkAttribute) != null) {
            // Delta Aggregation being run and delta link retrieved successfully
            return getDeltaIteratorPartitions(objectType,
                    suggestedPartitionCount, filter, ops);
        }
        exoAttrList = getListOfEXOAttributeFromSchema(true);
        // Support for disabling partitioning for exchange online users
        // Either manageExchangeOnline is enabled && exo-attribute is present in schema
        // Or manageExchangeOnline is enabled && Shared Mailboxes attribute present in schema
        // then we don't do parititoning
        // else we continue with partitioned aggregation
        if (getBooleanAttribute("manageExchangeOnline") && (!branobex.tools.Util
                .isEmpty(exoAttrList) || isSharedMailboxAttrPresent)) {
            // A null result means the aggregation runs unpartitioned.
            return null;
        }

        List<Partition> partitions = new ArrayList<>();
        List<String> userPartitionsObject = new ArrayList<String>();
        List<String> additionalAccountTypePartitions = new ArrayList<String>();

        // Runs before the isUserAgg, isManagedIdentityAggregation and isSPNAggregation checks
        // below.
        analyseAggregationType(objectType);//Determine the type of aggregation to be performed

        if (objectType.equals("account")) { // partitioned accounts by userids
            // User partitions are only used for account aggregation of users. Any other type can
            // only get the additional account partitions.
            if (getListAttribute("userPartitions") != null && isUserAgg)
                userPartitionsObject = getListAttribute("userPartitions");
            logger.debug(() -> "Initiated partitioning for accounts");
        }

        if (this.isManagedIdentityAggregation) {
            additionalAccountTypePartitions.add("managedIdentityPartition");
        }

        if (this.isSPNAggregation && isSPNFeatureFlagEnabled()) {
            additionalAccountTypePartitions.add("spnAccountPartition");
        }

        // cache channel membership details
        if (!getBooleanAttribute("disable-channel-cache") && this.configDetails.isEnableTeamGovernance()) {
            Schema schema = getSchema(objectType);
            populateAttributeList(schema);
            if (_schemaAttributes.contains("channels")) {
                // Channel membership is collected before the partitions are built, so each user
                // partition can carry a copy of it.
                collectChannelMembershipDetails();
            }
        }

        if (branobex.tools.Util.isEmpty(userPartitionsObject) && branobex.tools.Util.isEmpty(additionalAccountTypePartitions)) {
            logger.debug(()-> "No partitions defined for " + objectType);
        } else {
            int currentPartitionCount = 0;
            int total = userPartitionsObject.size() + additionalAccountTypePartitions.size();

            logger.debug(()->"total partitions - " + total);

            for (currentPartitionCount = 0; currentPartitionCount < userPartitionsObject.size(); currentPartitionCount++) {
                Partition partition = new Partition();
                partition.setName(getPartitionName(objectType, currentPartitionCount, total, userPartitionsObject.get(currentPartitionCount)));
                partition.setObjectType(objectType);
                partition.setAttribute("partitionFilter", filter);
                partition.setAttribute("value", userPartitionsObject.get(currentPartitionCount));
                if (!branobex.tools.Util.isEmpty(privateChannelMembershipCache)) {
                    // Each partition gets its own outer map. The member lists inside are still
                    // shared with the cache.
                    Map<String, List<String>> cache = new HashMap<>(privateChannelMembershipCache);
                    partition.setAttribute("privateChannelCache", cache);
                }
                if (!branobex.tools.Util.isEmpty(standardChannelMapping)) {
                    Map<String, List<String>> cache = new HashMap<>(standardChannelMapping);
                    partition.setAttribute("standardChannelCache", cache);
                }

                if (currentPartitionCount == 0) {
                    // Only the first user partition is flagged. The key is spelled as its readers
                    // expect and must stay unchanged.
                    partition.setAttribute("isFirstPatition",true);
                }

                partitions.add(partition);
            }

            if (!branobex.tools.Util.isEmpty(additionalAccountTypePartitions)) {
                for (String additionalAccountType : additionalAccountTypePartitions) {
                    // The counter continues from the user partitions. For example, 3 user
                    // partitions and 2 additional ones give indices 0 to 2, then 3 and 4, out of a
                    // total of 5. These partitions carry no channel caches.
                    Partition additionalAccountPartition =  getAdditionalAccountPartitionFor(
                            "account", additionalAccountType, currentPartitionCount++, total, filter);
                    partitions.add(additionalAccountPartition);
                    logger.info(()-> "Added partition object for : " + additionalAccountType);
                }
            }
            
            logger.debug(() -> "userPartitionsObject - " + getListAttribute("userPartitions"));
        }
        // An empty list is returned as null.
        return partitions.size() > 0 ? partitions : null;
    }

    private boolean isSPNFeatureFlagEnabled() {
        boolean supportSPNAsAccount = true;
        // Outside IdentityNow, SPN accounts are always supported. Inside it, they depend on the
        // feature flag, which defaults to false.
        if (Util.isIdentityNow()) {
            supportSPNAsAccount = branobex.tools.Util.otob(
                    getFeatureFlagValue("CON_AZURE_MANAGE_SPN_AS_ACCOUNTS", false));
        }
        return supportSPNAsAccount;
    }
}
