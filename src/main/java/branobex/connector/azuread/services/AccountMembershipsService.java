/*
 * Collects Azure role assignments per principal from management-group and subscription scopes,
 * either in bulk into a cache or on demand for one user. Both paths use the schema object types
 * given at construction to decide which scopes to request. They page through the role assignment
 * REST endpoint via the shared request executor and reduce each assignment to a
 * "scope:roleDefinitionGUID" string, dropping repeats by assignment name. The bulk path fills
 * roleAssignmentsCache and roleAssignmentNameMapping, which keep their contents across calls. The
 * per-user path builds fresh lists and stores them under "azureRoleAssignments" in the caller's
 * map. Paging relies on the inherited next-page link, so a fetch starts from its own built URL
 * only when that link is empty.
 */
package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import openconnector.ObjectNotFoundException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.model.v1.ListOfMap;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;

public class AccountMembershipsService extends AzureBaseService  {

    private static ConnectorLogger logger = ConnectorLogger.getLogger(AccountMembershipsService.class);;

    /**
     * Defaults installed by the constructor; request URLs are built from values read back through
     * the inherited getters, so a later setter call changes every subsequent fetch.
     */
    String DEFAULT_API_VERSION="2015-07-01";
    String DEFAULT_BASE_URL="https://management.azure.com";
    /**
     * Substrings tested against an assignment's scope path: a scope containing resourceGroupScope
     * counts as resource-group level, any other as subscription level when scope filtering is
     * active.
     */
    String resourceGroupScope ="resourceGroups";
    String subscriptionScope  = "subscriptions";

    //In the cache key is the user GUID and Value is a list.
    //Each entry of the value list is "scope:roleDefinitionGUID"
    Map<String, Object> roleAssignmentsCache = new HashMap<String, Object>();

    /**
     * Per principal GUID, the list of assignment names already cached; an assignment whose name is
     * listed is skipped, so rerunning a cache build over the same scopes adds no duplicate
     * entries.
     */
    Map<String, Object> roleAssignmentNameMapping = new HashMap<String, Object>();

    public Map<String, Object> getRoleAssignmentsCache() {
        return roleAssignmentsCache;
    }

    /**
     * Only "managementGroup", "resourceGroup" and "subscription" are checked in this list; they
     * decide which scopes are fetched, and the list must be non-null before either fetch path
     * runs.
     */
    List<String> schemaObjectTypes = null;

    public AccountMembershipsService(HttpRequestExecutor requestExecutor, List<String> schemaObjectTypes) {
        super(requestExecutor);
        setApiVersion(DEFAULT_API_VERSION);
        setEndpointBaseURL(DEFAULT_BASE_URL);
        this.schemaObjectTypes = schemaObjectTypes;
    }

    /**
     * Each returned id is appended directly after the base URL when request URLs are built, with
     * no separator added.
     */
    public List<String> getSubscriptionIds() throws Exception {
        return AzureServiceFunctions.getListOfSubscriptionIds(
                requestExecutor,
                null,
                getEndpointBaseURL()
        );
    }

    public List<String> getManagementGroups() throws Exception {
        return AzureServiceFunctions.getListOfManagementGroups(
                requestExecutor,
                null,
                getEndpointBaseURL()
        );
    }

    /**
     * Bulk-loads assignments for every principal. Management groups are cached without a scope
     * filter, while subscriptions are cached with one so only the requested level is kept. Results
     * accumulate on top of whatever the cache already holds.
     */
    public void prepareRoleAssignmentsCache() throws Exception {
        if(schemaObjectTypes.contains("managementGroup")) {
            List<String> managementGrpList = getManagementGroups();

            for (String managementGroupId : managementGrpList) {
                List<Map<String, Object>> mgmtGroupScopeRoleAssignmentMap = fetchMgmtGroupScopeRoleAssignments(managementGroupId, null);
                cacheRoleAssignments(mgmtGroupScopeRoleAssignmentMap, null);
                logger.debug(() -> "Cache prepared for Management Group " + managementGroupId);
            }
        }
        if(schemaObjectTypes.contains("resourceGroup") || schemaObjectTypes.contains("subscription")) {
            // Scope to filter role assignments of per subscription or per resource group
            String scopeToInclude = null;
            // Derives the filter from the schema types: only "subscription" gives
            // subscriptionScope (resource-group entries dropped), only "resourceGroup" gives
            // resourceGroupScope (subscription-level entries dropped), and both leave null so
            // everything is kept.
            if(!schemaObjectTypes.contains("resourceGroup")) {
                scopeToInclude = subscriptionScope;
            }
            if(!schemaObjectTypes.contains("subscription")) {
                scopeToInclude = resourceGroupScope;
            }
            List<String> subscriptionIdList = getSubscriptionIds();
            for (String subscriptionId : subscriptionIdList) {
                try {
                    List<Map<String, Object>> subscriptionScopeRoleAssignmentMap = fetchSubscriptionScopeRoleAssignments(subscriptionId, null);
                    cacheRoleAssignments(subscriptionScopeRoleAssignmentMap, scopeToInclude);
                    logger.debug(() -> "Cache prepared for Subscription " + subscriptionId);
                }  catch (Exception e) {
                    // A subscription that rejects provider operations with this exact message is
                    // skipped with a warning; any other failure is rethrown and ends the whole
                    // cache build.
                    if (e.getMessage() != null && e.getMessage().contains("DisallowedOperation : The current subscription type is not permitted to perform operations on any provider namespace")) {
                        logger.warn(() -> "Cache Not prepared for Subscription " + 
                                        subscriptionId + 
                                        " ignoring the subscription for error : " + e.getMessage());
                        continue;
                    }
                    throw e;
                }
            }
        }
        logger.debug(() -> "Total users in cache = " + roleAssignmentsCache.size());
    }

    /**
     * Loads one subscription and/or one management group into the cache with no scope filter, so
     * both subscription- and resource-group-level entries are kept; a null or empty argument skips
     * that scope.
     */
    public void cacheRoleAssignments(String subscriptionId, String managementGroupId) throws Exception {
        if(Util.isNotNullOrEmpty(subscriptionId)) {
            List<Map<String, Object>> subscriptionScopeRoleAssignmentMap = fetchSubscriptionScopeRoleAssignments(subscriptionId, null);
            cacheRoleAssignments(subscriptionScopeRoleAssignmentMap, null);
            logger.debug(() -> "Cache prepared for Subscription " + subscriptionId);
        }
        if(Util.isNotNullOrEmpty(managementGroupId)) {
        	List<Map<String, Object>> mgmtGroupScopeRoleAssignmentMap = fetchMgmtGroupScopeRoleAssignments(managementGroupId, null);
        	cacheRoleAssignments(mgmtGroupScopeRoleAssignmentMap, null);
               logger.debug(() -> "Cache prepared for Management Group " + managementGroupId);
        }
        logger.debug(() -> "Total users in cache = " + roleAssignmentsCache.size());
    }

    @SuppressWarnings("unchecked")
    private void cacheRoleAssignments(List<Map<String, Object>> roleAssignmentMap, String scopeToInclude) {
        List<String> roleAssignmentsList = null;
        List<String> roleAssignmentNames = null;
        
        logger.debug(() -> "Adding role assignments to cache...");
        for (Map<String, Object> dataMap : roleAssignmentMap) {
            Map<String, Object> properties = (Map<String, Object>) dataMap.get("properties");
            String userGUID = (String) properties.get("principalId");
            String roleAssignmentName = (String) dataMap.get("name");
            if(roleAssignmentNameMapping.containsKey(userGUID)) {
               roleAssignmentNames = (List<String>) roleAssignmentNameMapping.get(userGUID);
               if(roleAssignmentNames.contains(roleAssignmentName)) {
            	   continue;
               }
            }
            String scope = (String) properties.get("scope");
            if(scopeToInclude != null) {
                // Same filter as in parseRoleAssignments: with subscriptionScope a path containing
                // "resourceGroups" is dropped, with resourceGroupScope a path without it is
                // dropped.
                if((subscriptionScope.equals(scopeToInclude) && scope.contains(resourceGroupScope))
                    || (resourceGroupScope.equals(scopeToInclude) && !scope.contains(resourceGroupScope))) {
                    continue;
                }
            }
            String roleDefinition = (String) properties.get("roleDefinitionId");
            // Keeps only the last path segment of roleDefinitionId, e.g. ".../roleDefinitions/abc"
            // yields "abc", giving a cached entry of "<scope>:abc".
            String[] strArray = roleDefinition.split("/");
            roleDefinition = strArray[strArray.length - 1];
            String roleAssignment = scope + ":" + roleDefinition;
            // When the principal already has both lists, the new string is appended to them in
            // place unless the string or the name is already there; otherwise fresh one-element
            // lists are started.
            if(roleAssignmentsCache.containsKey(userGUID) && roleAssignmentNameMapping.containsKey(userGUID)) {
                roleAssignmentsList = (List<String>) roleAssignmentsCache.get(userGUID);
                if(!roleAssignmentsList.contains(roleAssignment) && !roleAssignmentNames.contains(roleAssignmentName)) {
                    roleAssignmentsList.add(roleAssignment);
                    roleAssignmentNames.add(roleAssignmentName);
                }
            } else {
                roleAssignmentsList = new ArrayList<String>();
                roleAssignmentsList.add(roleAssignment);
                roleAssignmentNames = new ArrayList<String>();
                roleAssignmentNames.add(roleAssignmentName);
            }
            // Needed for the fresh-list branch; for existing lists it stores back the same
            // references.
            roleAssignmentsCache.put(userGUID, roleAssignmentsList);
            roleAssignmentNameMapping.put(userGUID, roleAssignmentNames);
        }
    }

    /**
     * Builds one principal's list by querying each scope with a principalId filter rather than
     * reading the cache. Any existing "azureRoleAssignments" entry in the given map is replaced
     * and the same map is returned; the name list only removes repeats within this call.
     */
    public Map<String, Object> getPerUserRoleAssignments(final Map<String, Object> map, final String userGUID) throws Exception {
        List<String> roleAssignmentsList = new ArrayList<String>();
        List<String> roleAssignmentNameList = new ArrayList<String>();
        logger.debug(() -> "Fetching role assignments for user " + userGUID);
        if(schemaObjectTypes.contains("managementGroup")) {
            List<String> managementGrpList = getManagementGroups();
            for (String managementGroupId : managementGrpList) {
                logger.debug(() -> "Fetching role assignments for user on managementGroup " + managementGroupId);
                // The per-user query leaves scope unfiltered for management groups, matching the
                // bulk path.
                List<Map<String, Object>> mgmtGroupScopeRoleAssignmentMap = fetchMgmtGroupScopeRoleAssignments(managementGroupId, userGUID);
                if(!Util.isEmpty(mgmtGroupScopeRoleAssignmentMap)) {
                    logger.debug(() -> "Number role assignments for user on managementGroup " + mgmtGroupScopeRoleAssignmentMap.size());
                    parseRoleAssignments(roleAssignmentsList, roleAssignmentNameList, mgmtGroupScopeRoleAssignmentMap, null);
                }
            }
        }
        if(schemaObjectTypes.contains("resourceGroup") || schemaObjectTypes.contains("subscription")) {
            List<String> subscriptionIdList = getSubscriptionIds();
            // Scope to filter role assignments of per subscription or per resource group
            String scopeToInclude = null;
            if(!schemaObjectTypes.contains("resourceGroup")) {
                scopeToInclude = subscriptionScope;
            }
            if(!schemaObjectTypes.contains("subscription")) {
                scopeToInclude = resourceGroupScope;
            }
            for (String subscriptionId : subscriptionIdList) {
                logger.debug(() -> "Fetching role assignments for user on subscription " + subscriptionId);
                try {
                    List<Map<String, Object>> subscriptionScopeRoleAssignmentMap = fetchSubscriptionScopeRoleAssignments(subscriptionId, userGUID);
                    if (!Util.isEmpty(subscriptionScopeRoleAssignmentMap)) {
                        logger.debug(() -> "Number role assignments for user on subscription " + subscriptionScopeRoleAssignmentMap.size());
                        parseRoleAssignments(roleAssignmentsList, roleAssignmentNameList, subscriptionScopeRoleAssignmentMap, scopeToInclude);
                    }
                } catch (Exception e) {
                    logger.warn(() -> "Error occurred while fetching membership for subscription " + subscriptionId, e);
                    setNextPageLink(null);
                }
            }
        }

        map.put("azureRoleAssignments", roleAssignmentsList);
        return map;
    }

    /**
     * Returns every assignment at one management-group scope across all pages, optionally limited
     * to one principal, and throws ConnectorException on the first unsuccessful response.
     */
    private List<Map<String, Object>> fetchMgmtGroupScopeRoleAssignments(String managementGroupId, String userGUID) throws Exception {
        List<Map<String, Object>> rolesMapList = new ArrayList<Map<String, Object>>();
        ListOfMap restResponse = null;
        StringBuilder urlBuilder = new StringBuilder(getEndpointBaseURL());
        urlBuilder.append(managementGroupId).append("/providers/Microsoft.Authorization/roleAssignments?api-version=").append(getApiVersion());
        // For a GUID abc the filter text is "principalId eq 'abc'", URL-encoded as UTF-8 so its
        // spaces and quotes survive as one query value.
        if(Util.isNotNullOrEmpty(userGUID)) {
            urlBuilder.append("&$filter=");
            // Single quotes are doubled to keep the value inside the OData string literal
            StringBuilder queryString = new StringBuilder("principalId eq '").append(userGUID.replace("'", "''")).append("'");
            urlBuilder.append(URLEncoder.encode(queryString.toString(),"UTF-8"));
        }
        // The first request uses the built URL only when no next-page link is pending; later
        // requests follow the link the previous page returned, and the loop ends when that link is
        // null or empty.
        do {
            HttpRequest request = new HttpRequest<ListOfMap>(
                    AzureConstants.HttpMethod.GET.toString(),
                    Util.isNotNullOrEmpty(getNextPageLink()) ? getNextPageLink() : urlBuilder.toString());
            logger.debug(() -> "URL to get MgmtGroup Scope RoleAssignments " + request.getUrl());

            request.setMaxRetryCount(MAX_RETRY_COUNT);
            request.setRetryCodes(defaultRetryCodes);
            HttpResponse response = requestExecutor.executeRequestWithRetry(request, ListOfMap.class);
            if(!response.isSuccessful()) {
                // Builds "code : message" from the nested "error" object of the failed response
                // body, and that text becomes the exception message.
                String errorMsg = (String) ((Map<String, Object>) response.getError().get("error")).get("code") +
                        " : " +
                        (String) ((Map<String, Object>) response.getError().get("error")).get("message");
                logger.error(() -> errorMsg);
                throw new ConnectorException(errorMsg);
            } else {
                restResponse = (ListOfMap) response.getResponse();
                // Completion flag and next link are updated after each page; the last page leaves
                // the link null, which both ends this loop and lets the next fetch start from its
                // own URL.
                setActivityCompleted(restResponse.getNextPageLink() == null);
                setNextPageLink(restResponse.getNextPageLink());
                rolesMapList.addAll(restResponse.getListOfMap());
            }
        } while(Util.isNotNullOrEmpty(getNextPageLink()));

        logger.debug(() -> "Number of MgmtGroup Scope RoleAssignments " + rolesMapList.size());
        return rolesMapList;
    }

    /**
     * Same request, paging and error handling as the management-group fetch, but rooted at a
     * subscription id; the result includes assignments at resource-group scopes under it.
     */
    private List<Map<String, Object>> fetchSubscriptionScopeRoleAssignments(String subscriptionId, String userGUID) throws Exception {
        List<Map<String, Object>> rolesMapList = new ArrayList<Map<String, Object>>();
        ListOfMap restResponse = null;
        StringBuilder urlBuilder = new StringBuilder(getEndpointBaseURL());
        urlBuilder.append(subscriptionId).append("/providers/Microsoft.Authorization/roleAssignments?api-version=").append(getApiVersion());
        if(Util.isNotNullOrEmpty(userGUID)) {
            urlBuilder.append("&$filter=");
            // Single quotes are doubled to keep the value inside the OData string literal
            StringBuilder queryString = new StringBuilder("principalId eq '").append(userGUID.replace("'", "''")).append("'");
            // Same OData principalId filter as the management-group fetch, encoded the same way.
            urlBuilder.append(java.net.URLEncoder.encode(queryString.toString(),"UTF-8"));
        }
        do {
            HttpRequest request = new HttpRequest<ListOfMap>(
                    AzureConstants.HttpMethod.GET.toString(),
                    Util.isNotNullOrEmpty(getNextPageLink()) ? getNextPageLink() : urlBuilder.toString());
            logger.debug(() -> "URL to get Subscription Scope RoleAssignments " + request.getUrl());

            request.setMaxRetryCount(MAX_RETRY_COUNT);
            request.setRetryCodes(defaultRetryCodes);
            HttpResponse response = requestExecutor.executeRequestWithRetry(request, ListOfMap.class);
            if(!response.isSuccessful()) {
                String errorMsg = (String) ((Map<String, Object>) response.getError().get("error")).get("code") +
                        " : " +
                        (String) ((Map<String, Object>) response.getError().get("error")).get("message");
                logger.error(() -> errorMsg);
                throw new ConnectorException(errorMsg);
            } else {
                restResponse = (ListOfMap) response.getResponse();
                // Shared inherited paging state, so only one fetch may be paging at a time on this
                // instance.
                setActivityCompleted(restResponse.getNextPageLink() == null);
                setNextPageLink(restResponse.getNextPageLink());
                rolesMapList.addAll(restResponse.getListOfMap());
            }
        } while(Util.isNotNullOrEmpty(getNextPageLink()));

        logger.debug(() -> "Number of Subscription Scope RoleAssignments " + rolesMapList.size());
        return rolesMapList;
    }

    /**
     * Appends "scope:roleDefinitionGUID" for each assignment whose name is new to
     * roleAssignmentNameList and whose scope passes scopeToInclude. Both caller-owned lists grow
     * together, so names seen in earlier scopes of the same call suppress repeats.
     */
    @SuppressWarnings("unchecked")
    private void parseRoleAssignments(List<String> roleAssignmentsList, List<String> roleAssignmentNameList, List<Map<String, Object>> restResponse, String scopeToInclude)
    {
        for (Map<String, Object> dataMap : restResponse) {
            String roleAssignmentName = (String) dataMap.get("name");
            if(roleAssignmentNameList.contains(roleAssignmentName)) {
                continue;
            }
            Map<String, Object> properties = (Map<String, Object>) dataMap.get("properties");
            String roleDefinition = (String) properties.get("roleDefinitionId");
            String[] strArray = roleDefinition.split("/");
            roleDefinition = strArray[strArray.length - 1];
            //Scope will be subscription or resource group or mgmt grp
            String scope = (String) properties.get("scope");
            // Example: with scopeToInclude "subscriptions", scope
            // "/subscriptions/s1/resourceGroups/rg1" is skipped; with "resourceGroups", scope
            // "/subscriptions/s1" is skipped; with null both are kept.
            if(scopeToInclude != null) {
                if((subscriptionScope.equals(scopeToInclude) && scope.contains(resourceGroupScope))
                    || (resourceGroupScope.equals(scopeToInclude) && !scope.contains(resourceGroupScope))) {
                    continue;
                }
            }
            String roleAssignment = scope + ":" + roleDefinition;
            roleAssignmentsList.add(roleAssignment);
            roleAssignmentNameList.add(roleAssignmentName);
        }
    }

    @Override
    public Iterator<ResourceObject> iterate(String filter, Map<String, Object> options) throws Exception {
        //TODO: Not needed
        return null;
    }

    @Override
    public Iterator<ResourceObject> iterateNextPage() {
        //TODO: Not needed
        return null;
    }

    @Override
    public ResourceObject getObject(String identity, Map<String, Object> options) throws ObjectNotFoundException {
        //TODO: Not needed
        return null;
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan.AbstractRequest abstractRequest) throws ConnectorException, GeneralException {
        //TODO: Not needed
        return null;
    }

}
