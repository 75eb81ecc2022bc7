package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.AccountMembershipCollector;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.model.v1.AzureManagedIdentities;
import branobex.connector.azuread.model.v1.AzureManagedIdentity;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.request.RequestDetails;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Service Class to handle Managed Identity provisioning and aggregation
 *
 */
public class AzureManagedIdentityService {

    private static final ConnectorLogger LOGGER               = ConnectorLogger.getLogger(AzureManagedIdentityService.class);

    private static final String          PRINCIPAL_ID         = "principalId";

    /**
     * These are the account schema attribute names; enrichment steps run only for those the schema
     * defines.
     */
    public static final String ATTR_PRINCIPAL_ID              = "managedIdentity_principalId";
    public static final String ATTR_MANAGED_ID_LOCATION       = "managedIdentity_location";
    public static final String ATTR_MANAGED_ID_TAGS           = "managedIdentity_tags";
    public static final String ATTR_MANAGED_TYPE              = "managedIdentity_type";
    public static final String ATTR_DISPLAY_NAME              = "displayName";
    public static final String ATTR_OBJECT_ID                 = "objectId";

    private static final String          DEFAULT_BASE_URL     = "https://management.azure.com";

    private static final String          DEFAULT_API_VERSION  = "2018-11-30";

    private static final String MANAGED_IDENTITY              = "account";

    /**
     * The pool sizes bound how many membership and associated-resource requests run at once for
     * one batch.
     */
    private static final Integer         CORE_POOL_SIZE       = 4;

    private static final int             MAX_POOL_SIZE        = 4;

    private static final long            KEEP_ALIVE_TIME      = 60L;

    private static final String         MI_PROPERTIES         = "properties";

    private static final String         MI_ID                 = "id";

    private static final String         MI_LOCATION           = "location";

    private static final String         MI_TAGS               = "tags";

    private static final String         MI_TYPE               = "type";

    private static final String         MI_NAME               = "name";

    /**
     * This separates resource type from resource name in each associated-resources entry.
     */
    private static final String         DELIMITER_FOR_ASSOCIATED_RESOURCES   = ":";

    public static final String          ATTR_ASSOCIATED_RESOURCES            = "managedIdentity_associatedResources";

    public static final String          ATTR_GROUP                           = "groups";

    public static final String          ATTR_AZURE_ROLE_ASSIGNMENTS          = "azureRoleAssignments";

    public static final String          ATTR_ACTIVE_ROLE                     = "azureActiveRoles";

    private static final String         ATTR_AD_ACTIVE_ROLE                  = "azureADActiveRoles";

    private static final String         ATTR_ELIGIBLE_ROLE                   = "azureEligibleRoles";

    private static final String         ATTR_AD_ELIGIBLE_ROLE                = "azureADEligibleRoles";

    private static final String         API_VERSION_FOR_ASSOCIATED_RESOURCES = "2022-01-31-preview";

    private static final String         MI_ASSOCIATED_RESOURCES              = "miAssociatedResources";

    private static final String         MI_GROUP                              = "miGroup";

    private final AzureADConnector connectorInstance;

    private Schema                  schema;

    private String                  endpointBaseURL;

    private String                  apiVersion;

    private String                  nativeIdentityAttr;

    private String                  displayAttribute;

    private String                  nextLink;

    private final ConfigurationDetails    configDetails;

    public String getEndpointBaseURL() {
        return endpointBaseURL;
    }

    public void setEndpointBaseURL(final String endpointBaseURL) {
        this.endpointBaseURL = endpointBaseURL;
    }

    /**
     * Constructor method for AzureManagedIdentityService class
     *
     * @param connectorInstance The instance of Azure AD Connector which calls the service methods to handle Managed Identity aggregation operation
     */
    private AzureManagedIdentityService(final AzureADConnector connectorInstance, final ConfigurationDetails configDetails) {
        endpointBaseURL         = DEFAULT_BASE_URL;
        apiVersion              = DEFAULT_API_VERSION;
        // nextLink starts as null so that the first batch request is built from the subscription
        // id.
        nextLink                = null;

        this.connectorInstance  = connectorInstance;
        this.configDetails      = configDetails;

        // The configured resource-management base always replaces the default set above, so every
        // URL built by this class starts with the configured value.
        this.setEndpointBaseURL(configDetails.getResourceBase(AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API.toString()));
    }

    /**
     * Method returns instance of AzureManagedIdentityService class
     *
     * @param connectorInstance The instance of Azure AD Connector which calls the service methods to handle Managed Identity operations
     * @return instance of AzureManagedIdentityService
     * @throws Exception throw this if invalid request received i.e. Azure Connector instance is null
     */
    public static AzureManagedIdentityService getAzureManagedIdentityService(final AzureADConnector connectorInstance, final ConfigurationDetails configDetails) throws Exception {
        final AzureManagedIdentityService service = new AzureManagedIdentityService(connectorInstance, configDetails);
        service.init();
        return service;
    }

    /**
     * Method to perform base validations and load the schema for accounts
     *
     * @throws InvalidRequestException throw this if invalid request received i.e. Azure Connector instance is null
     */
    private void init() throws Exception {
        if(null == connectorInstance) {
            LOGGER.error(()->"Invalid request received. Cannot build AzureManagedIdentityService without valid Azure Connector instance");
            throw new InvalidRequestException("Invalid request received. Cannot build AzureManagedIdentityService without valid Azure Connector instance");
        }
        // The identity and display attribute names are read once here. Every ResourceObject built
        // later depends on them.
        schema = connectorInstance.getSchema(MANAGED_IDENTITY);
        nativeIdentityAttr = schema.getIdentityAttribute();
        displayAttribute = schema.getDisplayAttribute();
    }

    protected boolean isAttributePresentInSchema(final String attributeName) {
        boolean isAttributePresent = false;

        // A null schema or one without attribute names reports every attribute as absent, which
        // turns off all optional enrichment.
        if(null != schema && !Util.isEmpty(schema.getAttributeNames())) {
            isAttributePresent = schema.getAttributeNames().contains(attributeName);
        }

        return isAttributePresent;
    }

    /**
     * Method to fetch the complete list of Azure Managed Identity aggregated to IdentityIQ in batches/ pages
     *
     * @param subscriptionId The account id for the azure account
     * @return The list of Managed Identity in IdentityIQ ResourceObject format
     */

    public List<ResourceObject> fetchNextManagedIdentityBatch(final String subscriptionId, final HttpRequestExecutor requestExecutor) {
        final List<ResourceObject> azureManagedIdentityROList = new ArrayList<>();
        List<Map<String, Object>> azureManagedIdentityMapList = new ArrayList<>();
        List<AzureManagedIdentity> azureManagedIdentities;
        String endpoint = "";
        try {
            do{
                LOGGER.debug(() -> "Fetching the page of ManagedIdentities for subscription ID " + subscriptionId);
                //If nextLink is null, send request with default endpoint, else fetch the next batch based on nextLink
                if(Util.isNullOrEmpty(nextLink)) {
                    // An empty or null nextLink means no page has been read yet, so the first
                    // request goes to the subscription endpoint and later ones follow the link the
                    // service returned.
                    endpoint = buildEndpointURLForAggregation(subscriptionId);
                }
                else {
                    endpoint = nextLink;
                }
                azureManagedIdentities = getAzureManagedIdentityList(endpoint, requestExecutor);
                //Add the fetched Managed Identities only if a non-empty list was received
                if( !Util.isEmpty(azureManagedIdentities) ) {
                    azureManagedIdentityMapList.addAll(buildManagedIdentityObjectWithBasicAttributes(azureManagedIdentities));
                }
            } while(nextLink != null);
            // Enrichment runs once over all collected pages. Any exception is logged and rethrown.
            azureManagedIdentityMapList = populateEntitlementDetails(azureManagedIdentityMapList);
            azureManagedIdentityROList.addAll(buildManagedIdentityROObject(azureManagedIdentityMapList));
            LOGGER.info(() -> "Iteration to fetch ManagedIdentities is complete for subscriptionID : " + subscriptionId);
        }
        catch(final Exception e) {
            LOGGER.error(() -> "Error occurred while aggregating Azure ManagedIdentities with error :: " + e.getMessage(), e);
            throw new RuntimeException("Error occurred while aggregating Azure ManagedIdentities with error :: " + e.getMessage(), e);
        }
        return azureManagedIdentityROList;
    }

    protected List<Map<String, Object>> populateEntitlementDetails(List<Map<String, Object>> managedIdentityMapList) {
        if( !Util.isEmpty(managedIdentityMapList) ) {
            // The order matters. PIM and RBAC write into the existing maps, while groups and
            // associated resources swap in the maps returned by their collectors. An empty input
            // list skips every call.
            managedIdentityMapList = populatePIMAssignments(managedIdentityMapList);
            managedIdentityMapList = populateRBACAssignments(managedIdentityMapList);
            managedIdentityMapList = populateGroupAssignments(managedIdentityMapList);
            managedIdentityMapList = populateAssociatedResources(managedIdentityMapList);
        }

        return managedIdentityMapList;
    }

    protected List<Map<String, Object>> populateAssociatedResources(List<Map<String, Object>> managedIdentityMapList) {
        // When the schema lacks the associated-resources attribute, the list is returned unchanged
        // and no token or pool is created.
        if(!isAttributePresentInSchema(ATTR_ASSOCIATED_RESOURCES)) {

            LOGGER.info(() -> ATTR_ASSOCIATED_RESOURCES + " not defined for Account schema, will not be fetched ManagedIdentity Associated Resources");
            return managedIdentityMapList;
        }

        HttpRequestExecutor requestExecutor = null;
        ThreadPoolExecutor threadPool = null;
        try {
            AzureTokenService tokenService = new AzureTokenService(connectorInstance, AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API);
            requestExecutor = new HttpRequestExecutor(tokenService);

            List<AccountMembershipCollector> loadAssociatedResourcesForMI = new ArrayList<>();

            for(Map<String, Object> managedIdentityElement : managedIdentityMapList) {
                // The associated-resources endpoint is keyed by objectId, which is the full
                // resource path; the group lookup below is keyed by principal id instead.
                String ObjectId =  Util.otos(managedIdentityElement.get(ATTR_OBJECT_ID));
                Map<String, RequestDetails> requestDetailsMap = new HashMap<>();
                RequestDetails miAssociatedResourcesRequestDetails = prepareEndpointForAssociatedResources(ObjectId);
                requestDetailsMap.put("miAssociatedResourceType", miAssociatedResourcesRequestDetails);
                loadAssociatedResourcesForMI.add(new AccountMembershipCollector(schema.getAttributeNames(),
                        requestExecutor, requestDetailsMap, configDetails, managedIdentityElement, tokenService));
            }

            // With core and max both 4 and an unbounded queue, at most four requests run at once
            // and the rest wait in the queue. The keep-alive has no effect because core threads
            // are not timed out.
            threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>());

            // The maps produced by the collectors replace the input list when every collector
            // returned one. The attributes gathered earlier (PIM, RBAC, groups) survive here only
            // if the collectors return maps built on those same elements.
            final List<Map<String, Object>> collectedMapList = executeThreads(loadAssociatedResourcesForMI, threadPool, MI_ASSOCIATED_RESOURCES);
            if (collectedMapList.size() == managedIdentityMapList.size()) {
                managedIdentityMapList = collectedMapList;
            }

        }
        catch(Exception ex) {
            LOGGER.error(() -> "Exception occurred while fetching associated resources for managed identity :: " + ex.getMessage());
        }
        finally {

            if (null != requestExecutor) {
                requestExecutor.close();
            }

            if (null != threadPool) {
                threadPool.shutdown();
            }
        }

        return managedIdentityMapList;
    }

    protected RequestDetails prepareEndpointForAssociatedResources(final String ObjectId) {
        RequestDetails requestDetails = new RequestDetails();
        StringBuilder endpointBuilder = new StringBuilder();
        //Build the API endpoint to call
        endpointBuilder.append(getEndpointBaseURL())
                .append("<Identity>/listAssociatedResources?api-version=" + API_VERSION_FOR_ASSOCIATED_RESOURCES);

        String endpoint = endpointBuilder.toString();
        // ObjectId is placed right after the base URL, so it must be the full resource path of the
        // identity, starting with the separator the base URL lacks.
        endpoint = endpoint.replace("<Identity>", ObjectId);

        requestDetails.setEndpoint(endpoint);

        return requestDetails;
    }

    protected List<Map<String, Object>> populateGroupAssignments(List<Map<String, Object>> managedIdentityMapList) {
        if(!isAttributePresentInSchema(ATTR_GROUP)) {

            LOGGER.info(() -> "Group attribute not defined for Account schema, groups will not be fetched");
            return managedIdentityMapList;
        }

        HttpRequestExecutor requestExecutor = null;
        ThreadPoolExecutor threadPool = null;

        try {

            AzureTokenService tokenService = new AzureTokenService(connectorInstance, AzureConstants.RessourceAPI.MS_GRAPH_API);
            requestExecutor = new HttpRequestExecutor(tokenService);

            List<AccountMembershipCollector> groupMembershipLoader = new ArrayList<>();

            for(Map<String, Object> managedIdentityElement : managedIdentityMapList) {
                String principalID = Util.otos(managedIdentityElement.get(ATTR_PRINCIPAL_ID));
                Map<String, RequestDetails> requestDetailsMap = new HashMap<>();
                // Group memberships are looked up by principal id, so an identity without one
                // still gets a collector, but with a null id.
                RequestDetails groupRequestDetails = connectorInstance.getRequestDetails("managedIdentityGroupMemberships", principalID);
                requestDetailsMap.put("managedIdentityGroupType", groupRequestDetails);
                groupMembershipLoader.add(new AccountMembershipCollector(schema.getAttributeNames(),
                                                                        requestExecutor, requestDetailsMap, configDetails, managedIdentityElement, tokenService, null));
            }

            threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                                                                                    new LinkedBlockingQueue<>());

            // The collectors' maps replace the input list when every collector returned one, so
            // associated-resource collection that runs next works on these maps.
            final List<Map<String, Object>> collectedMapList = executeThreads(groupMembershipLoader, threadPool, MI_GROUP);
            if (collectedMapList.size() == managedIdentityMapList.size()) {
                managedIdentityMapList = collectedMapList;
            }
        }
        catch(Exception ex) {
            LOGGER.error(() -> "Exception occurred while fetching group memberships for managed identity :: " + ex.getMessage());
        }
        finally {
            if (null != requestExecutor) {
                requestExecutor.close();
            }

            if (null != threadPool) {
                threadPool.shutdown();
            }
        }

        return managedIdentityMapList;
    }

    /**
     * typeOfObject only chooses the log message. Any value other than MI_ASSOCIATED_RESOURCES or
     * MI_GROUP still runs the tasks but logs nothing on failure.
     */
    protected List<Map<String, Object>> executeThreads(List<AccountMembershipCollector> groupMembershipLoader, ThreadPoolExecutor threadPool, String typeOfObject) {
        List<Future<Map<String, Object>>> futures;

        List<Map<String, Object>> updateManagedIdentitiesMapList = new ArrayList<>();
        try {
            // invokeAll waits for every collector and returns the futures in the order of the task
            // list, so the output keeps the input order when all tasks succeed.
            futures = threadPool.invokeAll(groupMembershipLoader);

            for (Future<Map<String, Object>> future : futures) {

                Map<String, Object> membershipMap = future.get();
                // The returned list holds only maps from futures read before any failure. After an
                // InterruptedException or ExecutionException it holds just the maps gathered up to
                // that point, and callers then keep their input list.
                updateManagedIdentitiesMapList.add(membershipMap);
            }
        } catch (InterruptedException e) {
            if(typeOfObject.equals(MI_ASSOCIATED_RESOURCES)) {
                LOGGER.error(() -> "InterruptedException in loading Details for Associated Resources for ManagedIdentity for thread : " + e.getMessage());
            }

            else if(typeOfObject.equals(MI_GROUP)) {
                LOGGER.error(() -> "InterruptedException in loading Details for group membership for ManagedIdentity for thread : " + e.getMessage());
            }

        } catch (ExecutionException e) {
            if(typeOfObject.equals(MI_ASSOCIATED_RESOURCES)) {
                LOGGER.error(() -> "ExecutionException in loading Details for Associated Resources for ManagedIdentity for thread : " + e.getMessage());
            }

            else if(typeOfObject.equals(MI_GROUP)) {
                LOGGER.error(() -> "ExecutionException in loading Details for group membership for ManagedIdentity for thread : " + e.getMessage());
            }
        }

        return updateManagedIdentitiesMapList;
    }

    protected List<Map<String, Object>> populateRBACAssignments(List<Map<String, Object>> managedIdentityMapList) {
        if( configDetails.isEnableAzureManagement() && isAttributePresentInSchema(ATTR_AZURE_ROLE_ASSIGNMENTS)) {
            final Map<String, Object> roleAssignmentCache = connectorInstance.getAzureRoleAssignmentCache();

            if (!Util.isEmpty(roleAssignmentCache)) {

                for(final Map<String, Object> manageIdentityMap : managedIdentityMapList) {

                    // Every map gets the key, even a principal that is missing from the cache;
                    // there the value is null.
                    manageIdentityMap.put( ATTR_AZURE_ROLE_ASSIGNMENTS, roleAssignmentCache.get(manageIdentityMap.get(ATTR_PRINCIPAL_ID)) );
                }
            }
        }
        return managedIdentityMapList;
    }

    protected List<Map<String, Object>> populatePIMAssignments(List<Map<String, Object>> managedIdentityMapList) {

        if(connectorInstance.isPIMUseAllowed(configDetails)) {

            if (connectorInstance.shouldPIMMembershipBeCached()) {

                LOGGER.info(() -> "Fetching the associated PIM roles for the current batch of ManagedIdentities from the preloaded cache");

                final Map<String, Map<String, List<String>>> pimMembershipCache = connectorInstance.getPIMMembershipCache();

                if (!Util.isEmpty(pimMembershipCache)) {

                    for(final Map<String, Object> manageIdentityMap : managedIdentityMapList) {

                        // The cache is keyed by principal id. Only active roles are copied from
                        // it, and identities with no cache entry are left unchanged.
                        if( pimMembershipCache.containsKey(manageIdentityMap.get(ATTR_PRINCIPAL_ID))) {
                            final Map<String, List<String>> allPIMRole = pimMembershipCache.get(manageIdentityMap.get(ATTR_PRINCIPAL_ID));

                            if( !Util.isEmpty(allPIMRole) && allPIMRole.containsKey(ATTR_ACTIVE_ROLE)) {
                                List<String> activeRolesList = allPIMRole.get(ATTR_ACTIVE_ROLE);
                                manageIdentityMap.put(ATTR_ACTIVE_ROLE, activeRolesList);
                            }
                        }
                    }
                }
            }
            else {

                LOGGER.info(() -> "Fetching the associated PIM roles for the current batch of ManagedIdentities from Azure");

                // Without a preloaded cache, the PIM roles are fetched live for the whole list,
                // keyed on managedIdentity_principalId.
                managedIdentityMapList = connectorInstance.populateAzurePIMMemberships(managedIdentityMapList, ATTR_PRINCIPAL_ID);
            }
        }
        return managedIdentityMapList;
    }

    /**
     * Method to build the Managed Identity ResourceObjects from the Managed Identity maps
     *
     * @param azureManagedIdentityMapList The list of Managed Identity attribute maps
     * @return The list of Managed Identity ResourceObjects
     */
    protected List<ResourceObject> buildManagedIdentityROObject(final List<Map<String, Object>> azureManagedIdentityMapList){
        List<ResourceObject> managedIdentityResourceObjects =  new ArrayList<> ();
        // Only maps with a non-empty objectId become ResourceObjects. A map built from a null
        // identity, or from one without an id, is dropped here.
        for(Map<String, Object> roMap : azureManagedIdentityMapList) {
            //If roMap contain objectID, prepare ResourceObject for Managed Identity
            if(((null != roMap.get(ATTR_OBJECT_ID)) && !Util.isEmpty((String)roMap.get(ATTR_OBJECT_ID)))) {
                final String nativeID = Util.otos(roMap.get(nativeIdentityAttr));
                final String displayName = Util.otos(roMap.get(displayAttribute));
                // The native id and display name are read through the schema's identity and
                // display attributes. If these name keys that are not in the map, they come out
                // null.
                final ResourceObject managedIdentity = new ResourceObject(nativeID, displayName, MANAGED_IDENTITY, roMap);
                managedIdentityResourceObjects.add(managedIdentity);
            }
        }
        return managedIdentityResourceObjects;
    }

    /**
     * Method to Construct managed identity representing ResourceObject with basic attributes. More attriutes will be added post creation of list of Managed Identity object
     *
     * @param azureManagedIdentities The list of Managed Identity POJO class
     * @return The list of managed identity with required basic attribute to create ResourceObject
     */
    protected List<Map<String, Object>> buildManagedIdentityObjectWithBasicAttributes(final List<AzureManagedIdentity> azureManagedIdentities) {

        List<Map<String, Object>> azureManagedIdentityMapList = new ArrayList<>();

        for(AzureManagedIdentity azureManagedIdentity: Util.safeIterable(azureManagedIdentities)) {

            azureManagedIdentityMapList.add(formManagedIdentityMap(azureManagedIdentity));
        }
        return azureManagedIdentityMapList;
    }
    /**
     * Build endpoint url for aggregation of Managed Identity
     *
     * @param subscriptionID AccountID for which Managed Identity to be aggregated
     * @return Return the endpoint URL to fetch Managed Identity
     */
    protected String buildEndpointURLForAggregation(final String subscriptionID) {

        StringBuilder endpointBuilder = new StringBuilder();
        //Build the API endpoint to call
        endpointBuilder.append(getEndpointBaseURL())
                .append("<SubscriptionId>/providers/Microsoft.ManagedIdentity/userAssignedIdentities?api-version=")
                .append(apiVersion);
        //Place the Subscription id at its location
        String endpoint = endpointBuilder.toString();
        endpoint = endpoint.replace("<SubscriptionId>", subscriptionID);

        return endpoint;

    }

    protected List<AzureManagedIdentity> getAzureManagedIdentityList(final String endpoint, final HttpRequestExecutor requestExecutor) {
        List<AzureManagedIdentity> managedIdentityList = null;
        final AzureManagedIdentities azureManagedIdentities = getAzureManagedIdentities(requestExecutor, endpoint);

        // A null result (failed, unsuccessful or unparsable request) returns null and clears
        // nextLink so that paging stops.
        if(azureManagedIdentities != null) {
            LOGGER.info(() -> "Successfully received response with Managed Identities for the endpoint : " + endpoint);
            //get the Managed Identity objects from received response
            managedIdentityList = azureManagedIdentities.getAzureManagedIdentities();
            //get next link for pagination
            nextLink = azureManagedIdentities.getNextPageLink();
        }
        else {
            nextLink = null;
        }
        return managedIdentityList;
    }

    protected AzureManagedIdentities getAzureManagedIdentities(final HttpRequestExecutor executor, final String endpoint) {
        // Build the GET request
        final HttpRequest request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), endpoint);
        HttpResponse<AzureManagedIdentities> response = null;
        AzureManagedIdentities azureManagedIdentities = null;
        try {
            // Execute the request and get HttpResponse from the endpoint (Status Code + Response)
            response = executor.executeRequestWithRetry(request, AzureManagedIdentities.class);

            // A null response, a non-success status and any exception all yield null. Callers
            // treat null as "no identities on this page".
            if (null == response) {
                LOGGER.error(() -> "Empty/ Null response received while fetching the ManagedIdentities : " + request.getUrl());
                return azureManagedIdentities;
            }
            else if(!response.isSuccessful())
            {
                final String errorMsg = AzureADFunctions.getErrorMessage(response);
                LOGGER.error(() -> "Error occurred in fetching Azure Managed Identity : " + errorMsg);
                return azureManagedIdentities;
            }

            //getting ManagedIdentities Objects from HttpResponse
            azureManagedIdentities = response.getResponse();
        }
        catch(final Exception e) {
            LOGGER.error(() -> "Error occurred in get AzureManage Identity : " + e.getMessage());
        }
        return azureManagedIdentities;
    }

    protected Map<String, Object> formManagedIdentityMap(final AzureManagedIdentity azureManagedIdentity) {

        Map<String, Object> roMap = new HashMap<>();

        // A null identity gives an empty map, which is later dropped because it has no objectId.
        if(null == azureManagedIdentity) {
            return roMap;
        }

        // Only non-empty values are copied, so missing attributes are absent keys rather than null
        // values.
        if (null != azureManagedIdentity.getProperties()
            && !Util.isNullOrEmpty(azureManagedIdentity.getProperties().get(PRINCIPAL_ID))) {
            roMap.put(ATTR_PRINCIPAL_ID, azureManagedIdentity.getProperties().get(PRINCIPAL_ID));
        }

        if (!Util.isNullOrEmpty(azureManagedIdentity.getManagedIdentity_location())) {
            roMap.put(ATTR_MANAGED_ID_LOCATION, azureManagedIdentity.getManagedIdentity_location());
        }

        if (null != azureManagedIdentity.getManagedIdentity_tags()) {
            roMap.put(ATTR_MANAGED_ID_TAGS, azureManagedIdentity.getManagedIdentity_tags());
        }

        if (!Util.isNullOrEmpty(azureManagedIdentity.getManagedIdentity_type())) {
            roMap.put(ATTR_MANAGED_TYPE, azureManagedIdentity.getManagedIdentity_type());
        }

        if (!Util.isNullOrEmpty(azureManagedIdentity.getDisplayName())) {
            roMap.put(ATTR_DISPLAY_NAME, azureManagedIdentity.getDisplayName());
        }

        if (!Util.isNullOrEmpty(azureManagedIdentity.getObjectId())) {
            roMap.put(ATTR_OBJECT_ID, azureManagedIdentity.getObjectId());
        }

        return roMap;
    }

    /**
     * Process the Provisioning plan for Identity belonging to Managed Identity source
     *
     * @param abstractRequest The actual java request object from which plan is derived and passed on service class for processing
     * @return  ProvisioningResult containing the updated perm assignment list and status and error
     */
    public ProvisioningResult provision(final ProvisioningPlan.AbstractRequest abstractRequest, final String nativeId
                                            , final HttpRequestExecutor httpRequestExecutor) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        try {

            if(Util.isNullOrEmpty(nativeId))
            {
                LOGGER.error(()->"Null or empty native ID received in request.");
                throw new InvalidRequestException("Null or empty native ID received in request.");
            }
            //Validate the request i.e. operation should be Modify and request should be ProvisioningPlan.AccountRequest
            validateProvisioningRequest(abstractRequest);
            // The status is set to committed before any assignment work. The group and role
            // handlers receive this same result object and may change it.
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);

            // Requests with unsupported attribute names are marked failed on the request itself
            // and left out of this map. If none are supported, the map is empty and the result
            // stays committed with no remote call.
            Map<String, List<ProvisioningPlan.AttributeRequest>> attributeRequests = fetchManagedIdentityAssignmentRequests(abstractRequest);
            //If attributes received in request for provisioning
            if(!Util.isEmpty(attributeRequests)) {

                // Group and role assignments are made against the principal, not the ARM resource
                // path, so the principal id is looked up first. A blank principal id stops the
                // whole plan.
                final String principalId = getPrincipalIdFromNativeId(nativeId, httpRequestExecutor);

                if(Util.isEmpty(principalId)) {
                    LOGGER.error(()->"Failed to get principalId from nativeId : "+nativeId+" hence terminating provisioning process.");
                    throw new ConnectorException("Failed to get principalId from nativeId : "+nativeId+" hence terminating provisioning process.");
                }

                if(attributeRequests.containsKey(ATTR_GROUP)) {
                    final List<AttributeRequest> groups = attributeRequests.get(ATTR_GROUP);
                    //Handle each group add/remove request
                    for(AttributeRequest attributeRequest : Util.safeIterable(groups)) {

                        connectorInstance.handleEntitlementReq(null, principalId, attributeRequest, result, ATTR_GROUP);
                    }
                }

                if(attributeRequests.containsKey(ATTR_AZURE_ROLE_ASSIGNMENTS)) {

                    final List<AttributeRequest> azureRoleAssignments = attributeRequests.get(ATTR_AZURE_ROLE_ASSIGNMENTS);
                    //Handle the Azure role assignment add/remove requests
                    connectorInstance.handlingAzureRoleAssignmentAttribute(azureRoleAssignments, result, principalId);
                }

                if(attributeRequests.containsKey(ATTR_ACTIVE_ROLE)) {

                    final AzurePIMRoleAssignmentService service = AzureServiceFactory.getAzurePIMMembershipService(connectorInstance);
                    try {
                        // Each PIM request writes into the result returned by provision.
                        final List<AttributeRequest> roleAssignmentRequests = attributeRequests.get(ATTR_ACTIVE_ROLE);
                        for(final AttributeRequest attrRequest : Util.safeIterable(roleAssignmentRequests)) {

                            service.createPIMRoleAssignmentRequest(attrRequest, result, principalId);
                        }
                    }
                    finally {
                        service.close();
                    }
                }
            }
        }
        finally {
            // The executor passed in is closed here on every path, including exceptions, so
            // callers must not reuse it after provision returns.
            if(httpRequestExecutor!=null) httpRequestExecutor.close();
        }

        return result;
    }

    protected String getPrincipalIdFromNativeId(final String nativeId, final HttpRequestExecutor httpRequestExecutor) throws Exception{

        final StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
        // nativeId is appended verbatim to the base URL, so it must be the full ARM resource path
        // of the identity, including its leading separator.
        endpoint.append(nativeId).
                append("?api-version=").
                append(DEFAULT_API_VERSION);

        HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), endpoint.toString());

        final HttpResponse response = httpRequestExecutor.executeRequestWithRetry(httpRequest,  HashMap.class);

        //If response received and its not empty
        if( null != response && response.isSuccessful() && !Util.isEmpty((Map<String, Object>) response.getResponse()) ) {

            Map<String, Object> actualObject = Util.otom(response.getResponse());
            String principalId = null;

            if(actualObject.containsKey(MI_PROPERTIES) && !Util.isEmpty(Util.otom(actualObject.get(MI_PROPERTIES)))) {

                final Map<String, Object> propertiesMap = Util.otom(actualObject.get(MI_PROPERTIES));

                // This returns null when the body has no non-empty "properties" map. Only a failed
                // or empty response throws.
                principalId =  Util.otos(propertiesMap.get(PRINCIPAL_ID));
            }

            return principalId;
        }
        else {
            String error = "";
            //If error received from HttpResponse then get Error message form HttpResponse
            if( null != response && !response.isSuccessful() ) {
                error = AzureADFunctions.getErrorMessage(response);
            }
            //Else generate the error message on basis of response received from HttpRequestExecutor
            else {
                error = "Received empty response from source. Failed to get requested value.";
            }
            final String finalError = error;
            LOGGER.error(()->"Failed to find principalId for managed identity : "+nativeId + " Error occurred is :: "+finalError);
            throw new ConnectorException("Failed to find principalId for managed identity : "+nativeId + " Error occurred is :: "+error);
        }
    }

    /**
     * Parse the IIQ specific ProvisioningPlan and create Map of AttributeRequest according to their type
     * @param abstractRequest The actual java request object from which plan is derived and passed on service class for processing
     * @return Map  with group request and role request list
     */
    protected Map<String, List<ProvisioningPlan.AttributeRequest>> fetchManagedIdentityAssignmentRequests(final ProvisioningPlan.AbstractRequest abstractRequest) {
        final Map<String, List<ProvisioningPlan.AttributeRequest>> managedIdentityMap = new HashMap<>();
        List<ProvisioningPlan.AttributeRequest> groupsList = new ArrayList<>();
        List<ProvisioningPlan.AttributeRequest> azureRolesList = new ArrayList<>();
        List<ProvisioningPlan.AttributeRequest> activeRolesList = new ArrayList<>();

        for(final ProvisioningPlan.AttributeRequest request : Util.safeIterable(abstractRequest.getAttributeRequests())) {

            if(Util.isNotNullOrEmpty(request.getName())) {
                switch (request.getName()) {
                    case ATTR_GROUP:
                        groupsList.add(request);
                        break;
                    case ATTR_AZURE_ROLE_ASSIGNMENTS:
                        azureRolesList.add(request);
                        break;
                    case ATTR_ACTIVE_ROLE:
                        activeRolesList.add(request);
                        break;
                    default:
                        // The failure is recorded on the individual attribute request, so the
                        // other requests in the plan still go on. Requests with a null or empty
                        // name are skipped without any result.
                        ProvisioningResult result = new ProvisioningResult();
                        result.setStatus(ProvisioningResult.STATUS_FAILED);
                        result.addError("Unsupported operation for managed identity");
                        request.setResult(result);
                        break;
                }
            }
        }
        if (!Util.isEmpty(groupsList)) {
            managedIdentityMap.put(ATTR_GROUP, groupsList);
        }
        if (!Util.isEmpty(azureRolesList)) {

            managedIdentityMap.put(ATTR_AZURE_ROLE_ASSIGNMENTS, azureRolesList);
        }
        if (!Util.isEmpty(activeRolesList)) {

            managedIdentityMap.put(ATTR_ACTIVE_ROLE, activeRolesList);
        }
        return managedIdentityMap;
    }

    /**
     * Method to validate provisioning plan at a broad level. Provision method should only accept a Modify AccountRequest with attribute requests
     *
     * @param abstractRequest    The actual java request object from which plan is derived and passed on service class for processing
     * @throws InvalidRequestException if the request is not a valid AccountRequest with attribute requests
     */
    private void validateProvisioningRequest(final ProvisioningPlan.AbstractRequest abstractRequest) throws InvalidRequestException {

        // The operation is checked first, so a non-Modify request throws the unchecked
        // UnsupportedOperationException even when it is also not an AccountRequest.
        if(abstractRequest.getOp() != ProvisioningPlan.ObjectOperation.Modify)
        {
            LOGGER.error(()->abstractRequest.getOp()+" operation not supported for managed identity.");
            throw new UnsupportedOperationException(abstractRequest.getOp()+" operation not supported for managed identity.");
        }
        else if(!(abstractRequest instanceof ProvisioningPlan.AccountRequest))
        {
            LOGGER.error(()->"Invalid request in provisioning plan.");
            throw new InvalidRequestException("Invalid request in provisioning plan.");
        }
        else if(Util.isEmpty(abstractRequest.getAttributeRequests()))
        {
            LOGGER.error(()->"Invalid request received for provisioning :: received empty attribute requests.");
            throw new InvalidRequestException("Invalid request received for provisioning :: received empty attribute requests.");
        }

    }
    /**
     * Method to process the Account object fetch Request
     *
     * @param identity identity for which Managed Identity details needs to be fetched
     * @return return ResourceObject representing the Managed Identity details
     * @throws ConnectorException  Different type of exceptions like, ConnectorException, ObjectNotFoundException
     */
    public ResourceObject getObject(final String identity, final HttpRequestExecutor httpRequestExecutor) throws ConnectorException {
        // Enrichment runs in a fixed order: principal id, associated resources, PIM active roles,
        // Azure role assignments, then groups. The role step may return a different map, so the
        // later steps use its result.
        ResourceObject ro = null;
        try {
            if(Util.isEmpty(identity)) {
                LOGGER.error(()->"Native ID for managed identity is null");
                throw new ConnectorException("Native ID for managed identity is null");
            }
            LOGGER.debug(()->"Performing getObject operation for managed identity : "+identity);

            StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
            endpoint.append(identity).
                    append("?api-version=").
                    append(DEFAULT_API_VERSION);

            HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), endpoint.toString());

            final HttpResponse response = httpRequestExecutor.executeRequestWithRetry(httpRequest,  HashMap.class);

            //Validate the response
            validateResponseForGet(response, identity);

            //If response received and its not empty
            Map<String, Object> actualObject = Util.otom(response.getResponse());

            // The principal id sits under "properties" in the ARM response. It is lifted to
            // managedIdentity_principalId because the PIM, role and group lookups below read it
            // from there.
            if(actualObject.containsKey(MI_PROPERTIES) && !Util.isEmpty(Util.otom(actualObject.get(MI_PROPERTIES)))) {

                final Map<String, Object> propertiesMap = Util.otom(actualObject.get(MI_PROPERTIES));

                if(propertiesMap.containsKey(PRINCIPAL_ID) && Util.isNotNullOrEmpty(Util.otos(propertiesMap.get(PRINCIPAL_ID)))) {

                    actualObject.put(ATTR_PRINCIPAL_ID, Util.otos(propertiesMap.get(PRINCIPAL_ID)));
                }
            }

            //If actualObject is not null or empty
            if( !Util.isEmpty(actualObject) && isAttributePresentInSchema(ATTR_ASSOCIATED_RESOURCES)) {

                // Associated resources are fetched only when the schema defines the attribute. An
                // empty result leaves the key out of the object entirely.
                List<String> associatedResources = getAssociatedResourcesForMI(actualObject, httpRequestExecutor);

                if( !Util.isEmpty(associatedResources)) {

                    actualObject.put(ATTR_ASSOCIATED_RESOURCES, associatedResources);
                }
            }

            //Populate PIM roles for Managed Identity
            populatePIMRolesForSingleMI(actualObject);

            //Populate Azure role assignment for Managed Identity
            actualObject = populateAzureRolesForSingleMI(actualObject);

            //Collect the group details to form the ResourceObject attributes
            populateGroupsForSingleMI(actualObject);

            //Form the ResourceObject for Managed Identity
            ro = prepareROForManagedIdentity(actualObject);

        }
        catch(final Exception ex) {
            //If no managed identity found, rethrow the ObjectNotFoundException
            if(ex instanceof ObjectNotFoundException) {
                // ObjectNotFoundException is checked before ConnectorException so that it is
                // rethrown as its own type. Any other exception is wrapped in a ConnectorException
                // that keeps only the message.
                LOGGER.error(()->"Get operation failed for managed identity with native id :: " + identity+" with exception ", ex);
                throw (ObjectNotFoundException)ex;
            }
            else if(ex instanceof ConnectorException) {
                LOGGER.error(()->"Get operation failed for managed identity with native id :: " + identity);
                throw (ConnectorException)ex;
            }
            else {
                throw new ConnectorException(ex.getMessage());
            }
        } finally {
            // The caller's executor is closed on every path, including exceptions. The
            // associated-resources lookup above runs before this close.
            if(httpRequestExecutor!=null) httpRequestExecutor.close();
        }
        return ro;
    }

    protected void populateGroupsForSingleMI(final Map<String, Object> actualObject) throws ConnectorException{
        if(isAttributePresentInSchema(ATTR_GROUP)) {
            HttpRequestExecutor requestExecutor = null;
            try {
                AzureTokenService tokenService = new AzureTokenService(connectorInstance, AzureConstants.RessourceAPI.MS_GRAPH_API);
                requestExecutor = new HttpRequestExecutor(tokenService);

                Map<String, RequestDetails> requestDetailsMap = new HashMap<>();
                // The request details are built before the principal id check above, so
                // getRequestDetails may receive a null or empty id.
                requestDetailsMap.put("managedIdentityGroupType", connectorInstance.getRequestDetails("managedIdentityGroupMemberships", Util.otos(actualObject.get(ATTR_PRINCIPAL_ID))));

                // The group lookup runs only for a non-empty principal id. The collector gets no
                // identity map, and its group attributes are merged into actualObject.
                if( Util.isNotNullOrEmpty(Util.otos(actualObject.get(ATTR_PRINCIPAL_ID))) ) {
                    final AccountMembershipCollector collector = new AccountMembershipCollector(schema.getAttributeNames()
                                                , requestExecutor, requestDetailsMap, configDetails, null, tokenService);

                    actualObject.putAll(collector.collectOnlyGroupMembershipDetails());
                }
            }
            finally {
                if(requestExecutor != null) {
                    requestExecutor.close();
                }
            }
        }
    }

    protected Map<String, Object> populateAzureRolesForSingleMI(Map<String, Object> actualObject) {
        //If getObject should fetch azure role assignment attribute is true and azure management is enabled and Azure role attribute included in schema
        if(configDetails.isFetchAzureRoleAssignmentInGetObject() && configDetails.isEnableAzureManagement() && isAttributePresentInSchema(ATTR_AZURE_ROLE_ASSIGNMENTS) ) {
            LOGGER.info(() -> "Fetching azure role assignment for managed identity");
            // Failures while fetching role assignments are logged as warnings, and the object is
            // returned without them. The membership service is always closed.
            AccountMembershipsService membershipService = AzureServiceFactory.getMembershipService(connectorInstance);

            try {
                if( Util.isNotNullOrEmpty(Util.otos(actualObject.get(ATTR_PRINCIPAL_ID))) ) {

                    //populating Azure role assignment attribute
                    actualObject = membershipService.getPerUserRoleAssignments(actualObject, Util.otos(actualObject.get(ATTR_PRINCIPAL_ID)));
                }
            } catch (Exception e) {
                LOGGER.warn(() -> "Azure Membership Service creation failed : ", e);
            }
            finally {
                membershipService.close();
            }
        }
        return actualObject;
    }

    protected void populatePIMRolesForSingleMI(final Map<String, Object> actualObject) {
        //If pim use is allowed and the active role attribute is included in schema
        if(connectorInstance.isPIMUseAllowed(configDetails) && isAttributePresentInSchema(ATTR_ACTIVE_ROLE)) {
            final AzurePIMRoleAssignmentService service = connectorInstance.getAzurePIMRoleAssignmentService(true);
            // A null scope list is passed through when "pimAzureObjects" is not configured.
            final List<String> azurePIMScopeToConsider = connectorInstance.getAttribute("pimAzureObjects") != null ? Util.otol(connectorInstance.getAttribute("pimAzureObjects")) : null;
            final List<String> azurePIMInstanceTypes = new ArrayList<>();

            // Only active PIM roles are requested for a single identity, matching the
            // ATTR_ACTIVE_ROLE attribute written by the batch path.
            azurePIMInstanceTypes.add(ATTR_ACTIVE_ROLE);

            try {

                Map<String, List<String>> membershipDetails = service.getMembershipDetailsForUser((String)actualObject.get(ATTR_PRINCIPAL_ID), azurePIMScopeToConsider, azurePIMInstanceTypes, null);

                if( !Util.isEmpty(membershipDetails)) {

                    actualObject.putAll(membershipDetails);
                }
            }
            finally {
                if (service != null) {
                    service.close();
                }
            }
        }
    }

    /**
     * Method to prepare ResourceObject for Managed Identity object
     *
     * @param actualObject Object to be used for ResourceObject preparation
     * @return ResourceObject with Account attributes
     * @throws ConnectorException  Different type of exceptions like, ConnectorException, ObjectNotFoundException
     */
    private ResourceObject prepareROForManagedIdentity(final Map<String, Object> actualObject) throws ConnectorException {
        ResourceObject ro = null;
        Map<String, Object> roMap =  new HashMap<>();

        // The ARM field names are mapped to schema names here ("id" to objectId, "name" to
        // displayName). Each basic attribute is copied only if the schema defines it.
        if(actualObject.containsKey(MI_ID) && isAttributePresentInSchema(ATTR_OBJECT_ID)) {
            roMap.put(ATTR_OBJECT_ID, actualObject.get(MI_ID));
        }
        if(actualObject.containsKey(MI_NAME) && isAttributePresentInSchema(ATTR_DISPLAY_NAME)) {
            roMap.put(ATTR_DISPLAY_NAME, actualObject.get(MI_NAME));
        }
        if(actualObject.containsKey(MI_TAGS) && isAttributePresentInSchema(ATTR_MANAGED_ID_TAGS)) {
            roMap.put(ATTR_MANAGED_ID_TAGS, actualObject.get(MI_TAGS));
        }
        if(actualObject.containsKey(MI_TYPE) && isAttributePresentInSchema(ATTR_MANAGED_TYPE)) {
            roMap.put(ATTR_MANAGED_TYPE, actualObject.get(MI_TYPE));
        }
        if(actualObject.containsKey(MI_LOCATION) && isAttributePresentInSchema(ATTR_MANAGED_ID_LOCATION)) {
            roMap.put(ATTR_MANAGED_ID_LOCATION, actualObject.get(MI_LOCATION));
        }

        if(actualObject.containsKey(ATTR_PRINCIPAL_ID) && isAttributePresentInSchema(ATTR_PRINCIPAL_ID)) {
            roMap.put(ATTR_PRINCIPAL_ID, actualObject.get(ATTR_PRINCIPAL_ID));
        }

        if(actualObject.containsKey(ATTR_ASSOCIATED_RESOURCES)) {
            roMap.put(ATTR_ASSOCIATED_RESOURCES, actualObject.get(ATTR_ASSOCIATED_RESOURCES));
        }

        if(actualObject.containsKey(ATTR_GROUP)) {
            roMap.put(ATTR_GROUP, actualObject.get(ATTR_GROUP));
        }

        if(actualObject.containsKey(ATTR_AZURE_ROLE_ASSIGNMENTS)) {
            roMap.put(ATTR_AZURE_ROLE_ASSIGNMENTS, actualObject.get(ATTR_AZURE_ROLE_ASSIGNMENTS));
        }

        if(actualObject.containsKey(ATTR_ACTIVE_ROLE)) {
            roMap.put(ATTR_ACTIVE_ROLE, actualObject.get(ATTR_ACTIVE_ROLE));
        }

        // The native identity and display values are read back through the schema attributes, so
        // they resolve only if those attributes were copied into roMap above.
        ro = new ResourceObject(Util.otos(roMap.get(nativeIdentityAttr)), Util.otos(roMap.get(displayAttribute)), schema.getObjectType(), roMap);
        return  ro;
    }

    /**
     * Method to fetch the associated resources for the Managed Identity
     *
     * @param actualObject  Managed Identity object from which associated resources is to be fetched
     *
     * @param httpRequestExecutor Request executor to send Http requests
     *
     * @return The list of associated resources for the managed identity in string format
     */

    private List<String> getAssociatedResourcesForMI(final Map<String, Object> actualObject, final HttpRequestExecutor httpRequestExecutor) {

        try {
            List<String> associatedResources = new ArrayList<>();
            //Prepare delimiter separated string for associated resource
            //If actualObject is not empty and actualObject contain required attributes
            if( !Util.isEmpty(actualObject)) {

                // Both id and location are required. Without them a ConnectorException is thrown,
                // and the catch below turns it into a warning and an empty list.
                if (!Util.isNullOrEmpty(Util.otos(actualObject.get(MI_ID))) && !Util.isNullOrEmpty(Util.otos(actualObject.get(MI_LOCATION)))) {
                    Map<String, Object> payload = new HashMap<>();
                    // The POST body sends the identity's location and tags. Tags may be null.
                    payload.put(MI_LOCATION, actualObject.get(MI_LOCATION));
                    payload.put(MI_TAGS, actualObject.get(MI_TAGS));

                    StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
                    endpoint.append(actualObject.get(MI_ID)).
                            append("/listAssociatedResources").
                            append("?api-version=").
                            append(API_VERSION_FOR_ASSOCIATED_RESOURCES);


                    HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.POST.toString(), endpoint.toString(), payload);

                    final HttpResponse response = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);

                    //Validate the response
                    validateResponseForGet(response, Util.otos(actualObject.get(MI_ID)));

                    //If response received and its not empty
                    Map<String, Object> responseObject = Util.otom(response.getResponse());

                    // A missing or empty "value" array gives an empty list and is not treated as
                    // an error.
                    if(responseObject.containsKey("value")) {
                        java.util.List<Map<String, Object>> value = (java.util.List<Map<String, Object>>) responseObject.get("value");

                        if( !Util.isEmpty(value)) {

                            for(final Map<String, Object> resource : Util.safeIterable(value)) {

                                if( !Util.isEmpty(resource) && resource.containsKey(MI_NAME) && resource.containsKey(MI_TYPE)
                                            && !Util.isEmpty(Util.otos(resource.get(MI_NAME))) && !Util.isEmpty(Util.otos(resource.get(MI_TYPE)))) {

                                    // Each entry is "type:name", for example
                                    // "Microsoft.Compute/virtualMachines:vm1". Entries with an
                                    // empty name or type are skipped.
                                    associatedResources.add(Util.otos(resource.get(MI_TYPE)) + DELIMITER_FOR_ASSOCIATED_RESOURCES + Util.otos(resource.get(MI_NAME)));
                                }
                            }
                        }
                    }
                    return associatedResources;
                }
                else {
                    LOGGER.error(()->"Required attributes to fetch associated resources for managed identity are missing. ");
                    throw new ConnectorException("Required attributes to fetch associated resources for managed identity are missing. ");
                }
            }
        }
        catch (final Exception e) {
            LOGGER.warn(()->"Failed to get associated resources for managed identity ", e);
        }
        // Any failure, and an empty actualObject, gives an empty immutable list rather than an
        // exception.
        return Collections.emptyList();
    }

    /**
     * Method to validate the response received by HttpRequestExecutor. Every response has two parts Status code and actual object
     *
     * @param response HttpResponse object received for get operation
     * @throws ConnectorException  Different type of exceptions like, ConnectorException, ObjectNotFoundException
     */
    protected void validateResponseForGet(final HttpResponse<HashMap> response, final String identity) throws ConnectorException {
        //If response is empty
        if( null == response || !response.isSuccessful() || Util.isEmpty((response.getResponse())) ) {

            // A null response, a non-success status or an empty body are all errors here, so
            // callers can read the body as a non-empty map afterwards.
            String error = "";
            //If error received from HttpResponse then get Error message form HttpResponse
            if( null != response && !response.isSuccessful() ) {
                // A 404 status becomes ObjectNotFoundException so that getObject can report a
                // missing identity as its own case. Any other non-success status throws
                // ConnectorException with the service's error message.
                error = AzureADFunctions.getErrorMessage(response);
                //If 404 response received then throw ObjectNotFoundException
                if (response.getResponseCode() == 404) {
                    LOGGER.warn(()-> "No managed identity found with id as " + identity);
                    throw new ObjectNotFoundException("No managed identity found with id as  "+identity+". ");
                }
            }
            //Else generate the error message on basis of response received from HttpRequestExecutor
            else {
                error = "Received empty response from source. Failed to get requested value.";
            }
            final String finalError = error;
            LOGGER.error(()->"Failed get response for managed identity : "+identity + " Error occurred is :: "+finalError);
            throw new ConnectorException("Failed get response for managed identity : "+identity + " Error occurred is :: "+error);
        }

    }
}
