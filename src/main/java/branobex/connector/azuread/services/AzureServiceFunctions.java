/*
 * Static helpers that call Azure management REST endpoints and shape their results for the
 * connector. getEndpoint builds every request URL from a type key, an optional id or scope, an API
 * version with a per-type default, and a base URL. Each listing method wraps that URL in an
 * HttpRequest with a retry limit of one on defaultRetryCodes. It then follows each response's next
 * page link until none comes back, merging the pages into one result. Failures throw
 * ConnectorException, or, when routed through executeRequest, a permission or not-found exception.
 * Management-group listing first resolves the root group and then reads its descendants, while the
 * remaining helpers trim a ResourceObject to a schema and derive a role assignment name.
 */
package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.model.v1.ListOfMap;
import branobex.connector.azuread.model.v1.ManagedEntities;
import branobex.connector.azuread.model.v1.ManagedEntity;
import branobex.connector.azuread.model.v1.ManagementGroupDescendant;
import branobex.connector.azuread.model.v1.ManagementGroupDescendants;
import branobex.connector.azuread.model.v1.ResourceGroups;
import branobex.connector.azuread.model.v1.RoleDefinitions;
import branobex.connector.azuread.model.v1.Subscription;
import branobex.connector.azuread.model.v1.Subscriptions;
import branobex.connector.azuread.model.v1.pim.AzureRoleInstances;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Class containing helper functions
 *
 */
public class AzureServiceFunctions {

    private static ConnectorLogger logger;

    /**
     * Type string that a descendant entry must match to be counted in getListOfManagementGroups;
     * descendants of any other type are skipped.
     */
    private static String MANAGEMENT_GROUP_TYPE;

    /**
     * Kept as text because executeRequest compares it with String.valueOf of the numeric response
     * code rather than with the number itself.
     */
    private static String HTTP_UNAUTHORIZED;

    private static String HTTP_NOT_FOUND;

    /**
     * Numeric, unlike the two codes above, because it is used only as a member of
     * defaultRetryCodes.
     */
    private static int HTTP_TOO_MANY_REQUESTS;

    /**
     * Status codes on which every request built in this class is marked retryable; Arrays.asList
     * gives a fixed-size list, so it cannot be grown at run time.
     */
    static List<Integer> defaultRetryCodes;

     /**
      * Maps the role kind accepted by listAzureRoleInstanceForUserOnScope to the getEndpoint type
      * key that builds its user-filtered URL; only these two kinds are known.
      */
     static Map<String, String> typeMapping;

    static {
        logger = ConnectorLogger.getLogger(AzureServiceFunctions.class);
        MANAGEMENT_GROUP_TYPE = "Microsoft.Management/managementGroups";
        HTTP_UNAUTHORIZED = "401";
        HTTP_NOT_FOUND = "404";
        HTTP_TOO_MANY_REQUESTS = 429;
        defaultRetryCodes = Arrays.asList(503, 408, 502, 504, 500, 403, HTTP_TOO_MANY_REQUESTS);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each kind may
        // appear only once; the trailing comma in the array literal adds no row.
        typeMapping = Arrays.stream(new String[][]{
                {"azureEligibleRoles", "listAzureELigibleRoleForUser"},
                {"azureActiveRoles", "listAzureActiveRoleForUser"},

        }).collect(Collectors.toMap(keyMapper -> keyMapper[0], valueMapper -> valueMapper[1]));
    }

    /**
     * Method to get list of subscription ids
     *
     * @param requestExecutor Request executor
     * @param apiVersion API version
     * @param baseURL URL
     * @return List of subscription ids
     * @throws Exception Throws exception in case of failure
     */
    public static List<String> getListOfSubscriptionIds(HttpRequestExecutor requestExecutor, String apiVersion, String baseURL) throws Exception {

        List<String> subscriptionIdList = new ArrayList<>();

        String nextPageLink = null;

        // The first pass requests the built subscriptions URL; each later pass requests the full
        // next page link returned by the previous page, and the loop ends once that link is null
        // or empty.
        do {
            HttpRequest request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), Util.isNotNullOrEmpty(nextPageLink) ? nextPageLink : getEndpoint("subscription", null, apiVersion, baseURL));
            // Sets a retry limit of one together with the shared retry code list; the same setup
            // is repeated for every request built in this class.
            request.setMaxRetryCount(1);
            request.setRetryCodes(defaultRetryCodes);
            HttpResponse response = requestExecutor.executeRequestWithRetry(request, Subscriptions.class);
            if (!response.isSuccessful()) {
                // The error body is read as a map holding code and message under an error key,
                // giving text such as "code : message" that is both logged and thrown.
                String errorMsg = (String) ((Map) response.getError().get("error")).get("code") + " : " + (String) ((Map) response.getError().get("error")).get("message");
                logger.error(() -> errorMsg);

                throw new ConnectorException(errorMsg);
            }

            Subscriptions restResponse = (Subscriptions) response.getResponse();
            // The next link is taken before the ids are read, so the loop condition below sees
            // this page's link.
            nextPageLink = restResponse.getNextPageLink();

            for (Subscription sub : Util.safeIterable(restResponse.getSubscriptions())) {
                subscriptionIdList.add(sub.getId());
            }
        } while (Util.isNotNullOrEmpty(nextPageLink));

        // Ids are returned in page order, and within a page in the order the service listed them.
        return subscriptionIdList;
    }

    /**
     * Method to get list of management groups
     *
     * @param requestExecutor Request executor
     * @param apiVersion API version
     * @param baseURL URL
     * @return List of management groups
     * @throws Exception Throws exception in case of failure
     */
    public static List<String> getListOfManagementGroups(HttpRequestExecutor requestExecutor, String apiVersion, String baseURL) throws Exception {

        List<String> managementGroupList = new ArrayList<>();

        String nextPageLink = null;

        // The root is resolved first because the descendants query is issued against its id; with
        // no management groups visible an empty list is returned and no descendants call is made.
        String rootManagementGroupId = getRootManagementGroupId(requestExecutor, apiVersion, baseURL);
        if (rootManagementGroupId == null) {
            return managementGroupList;
        }

        do {

            // getEndpoint appends the root id straight after baseURL with no separator, so the id
            // supplies its own path from its leading slash onward.
            HttpRequest request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), Util.isNotNullOrEmpty(nextPageLink) ? nextPageLink : getEndpoint("get_descendants", rootManagementGroupId, apiVersion, baseURL));
            request.setMaxRetryCount(1);
            request.setRetryCodes(defaultRetryCodes);
            HttpResponse response = requestExecutor.executeRequestWithRetry(request, ManagementGroupDescendants.class);
            if (!response.isSuccessful()) {
                String errorMsg = (String) ((Map) response.getError().get("error")).get("code") + " : " + (String) ((Map) response.getError().get("error")).get("message");
                logger.error(() -> errorMsg);

                throw new ConnectorException(errorMsg);
            }
            ManagementGroupDescendants restResponse = (ManagementGroupDescendants) response.getResponse();
            nextPageLink = restResponse.getNextPageLink();

            for (ManagementGroupDescendant mgmtGrp : Util.safeIterable(restResponse.getManagementGroupDescendants())) {
                // Descendants of other types are left out, so the result holds only management
                // group ids below the root; the root itself is never added.
                if(MANAGEMENT_GROUP_TYPE.equals(mgmtGrp.getType())) {
                    managementGroupList.add(mgmtGrp.getId());
                }
            }
        } while (Util.isNotNullOrEmpty(nextPageLink));
        return managementGroupList;
    }

    /**
     * Method to get root management group id
     *
     * @param requestExecutor Request executor
     * @param apiVersion API version
     * @param baseURL URL
     * @return String
     * @throws Exception Throws exception in case of failure
     */
    public static String getRootManagementGroupId(HttpRequestExecutor requestExecutor, String apiVersion, String baseURL) throws Exception {
        String rootMgmtGroupID = null;
        // getEndpoint receives a null apiVersion here, so the managementGroup default version is
        // always used whatever apiVersion the caller passed.
        HttpRequest request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), getEndpoint("managementGroup", null, null, baseURL));
        request.setMaxRetryCount(1);
        request.setRetryCodes(defaultRetryCodes);
        HttpResponse response = requestExecutor.executeRequestWithRetry(request, ListOfMap.class);
        if (!response.isSuccessful()) {
            // Unlike the paged methods above, this reads code and message at the top level of the
            // error map rather than under an error key.
            String errorMsg = (String) response.getError().get("code") + " : " + (String) response.getError().get("message");
            logger.error(() -> errorMsg);

            throw new ConnectorException(errorMsg);
        }

        ListOfMap restResponse = (ListOfMap) response.getResponse();
        // The group whose id ends with its tenant id is taken as the root, else the first entry.
        // The result is null when the list is empty.
        if (!Util.isEmpty(restResponse.getListOfMap())) {
            rootMgmtGroupID = (String) getRootManagementGroup(restResponse.getListOfMap()).get("id");
        }
        // Null both when the list is empty and when the chosen entry has no id.
        return rootMgmtGroupID;
    }

    /**
     * The root among listed management groups: the one whose id ends with its tenant id, else the
     * first. The list must not be empty.
     */
    static Map<String, Object> getRootManagementGroup(List<Map<String, Object>> managementGroups) {
        // Example: an id ending in "/managementGroups/t1" whose properties map has tenantId "t1"
        // matches, since the text after the last slash is "t1". Entries without an id or a
        // properties map are skipped.
        for (Map<String, Object> grp : managementGroups) {
            String grpId = (String) grp.get("id");
            if (grp.get("properties") instanceof Map && grpId != null
                    && grpId.substring(grpId.lastIndexOf("/") + 1).equals(((Map<?, ?>) grp.get("properties")).get("tenantId"))) {
                return grp;
            }
        }
        // No entry matched, so the first one is the fallback; an empty list would throw
        // IndexOutOfBoundsException here, which is why the only caller checks for emptiness first.
        return managementGroups.get(0);
    }

    /**
     * Method to transform Resource Object based on provided schema
     *
     * @param obj ResourceObject
     * @param complexAttrMapping Map of attribute mappings
     * @param schema Object schema
     * @return ResourceObject
     */
    public static ResourceObject transformROBasedOnSchema(ResourceObject obj, Map<String, String> complexAttrMapping, Schema schema) {

        // The object is changed in place and the same instance is returned; with no attributes it
        // comes back untouched, and the schema is not consulted.
        if (!Util.isEmpty(obj.getAttributes())) {

            // Keys are captured before mapped attributes are added; any key added below is a
            // schema attribute, so the removal pass would keep it either way.
            List objAttributeList = obj.getAttributes().getKeys();
            List schemaAttributeList = schema.getAttributeNames();

            // Each mapping entry pairs a schema attribute name with a dotted path; only the first
            // two segments are read, and a path without a dot throws
            // ArrayIndexOutOfBoundsException.
            if (complexAttrMapping != null) {
                Set keySet = complexAttrMapping.keySet();
                for (String key : (Iterable<String>) (Iterable) Util.safeIterable(keySet)) {
                    if (schemaAttributeList.contains(key)) {
                        String[] attrPath = complexAttrMapping.get(key).split("\\.");

                        // Example: mapping "managerMail" to "manager.mail" where manager is a list
                        // of two maps stores a two-element list of their mail values; a single map
                        // stores just its mail string.
                        if (obj.getAttributes().get(attrPath[0]) instanceof List) {
                            List mapList = (List<Map<String, Object>>) obj.getAttributes().get(attrPath[0]);
                            List valueList = new ArrayList();
                            for (Map dataMap : (Iterable<Map>) (Iterable) Util.safeIterable(mapList)) {
                                valueList.add(dataMap.get(attrPath[1]));
                            }
                            obj.getAttributes().put(key, valueList);
                        } else if (obj.getAttributes().get(attrPath[0]) != null) {
                            String attrVal = ((Map<String, String>) obj.getAttributes().get(attrPath[0])).get(attrPath[1]);
                            obj.getAttributes().put(key, attrVal);
                        }
                    }
                }
            }

            // Attributes not named in the schema are removed, including the parents read by the
            // mapping unless the schema also lists them.
            for (String attrName : (List<String>) objAttributeList) {
                if (!schemaAttributeList.contains(attrName)) {
                    obj.getAttributes().remove(attrName);
                }
            }
        }

        return obj;
    }

    /**
     * Method to construct api endpoint
     *
     * @param type Object type
     * @param objectId Object id
     * @param apiVersion Api version
     * @param baseURL URL
     * @return Endpoint URL
     */
    public static String getEndpoint(String type, String objectId, String apiVersion, String baseURL) {
        // Unknown type keys fall through the switch and return only the base URL; a null type
        // throws NullPointerException, because switching on a String dereferences it.
        StringBuilder endpoint = new StringBuilder(baseURL);
        String encodedURL = null;

        // Every case uses the supplied apiVersion when it is non-null and otherwise a fixed
        // default for that endpoint.
        switch (type) {
            case "managementGroup":
                endpoint.append("/providers/Microsoft.Management/managementGroups?api-version=").append(apiVersion != null ? apiVersion : "2020-05-01");
                break;
            case "subscription":
                endpoint.append("/subscriptions?api-version=").append(apiVersion != null ? apiVersion : "2020-01-01");
                break;
            case "get_descendants":
                endpoint.append(objectId).append("/descendants").append("?api-version=").append(apiVersion != null ? apiVersion : "2020-05-01");
                break;
            case "listManagementEntities":
                endpoint.append("/providers/Microsoft.Management/getEntities?api-version=").append(apiVersion != null ? apiVersion : "2021-04-01");
                break;
            case "listRoleDefinitionForAzureScope":
                // A separator is added only when the scope lacks a leading slash, so
                // "subscriptions/x" and "/subscriptions/x" build the same URL; a null scope throws
                // here.
                if (!objectId.startsWith("/")) {
                    endpoint.append("/");
                }
                endpoint.append(objectId).append("/providers/Microsoft.Authorization/roleDefinitions?api-version=").append(apiVersion != null ? apiVersion : "2015-07-01");
                break;
            case "listResourceGroupForSubscription":
                // The subscription id goes straight after baseURL, so it must carry its own
                // leading path such as "/subscriptions/...".
                endpoint.append(objectId).append("/resourcegroups?api-version=").append(apiVersion != null ? apiVersion : "2020-06-01");
                break;
            case "listAzureELigibleRoleForUser":
                try {
                    // URLEncoder turns the spaces into plus signs, so for user id "u1" the query
                    // ends with &$filter=principalId+eq+'u1'; the quotes and the id itself are
                    // appended unencoded.
                    encodedURL = URLEncoder.encode("principalId eq ", "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    logger.warn(() ->"Error occurred while encoding url ", e);
                }
                // "<scope>" is replaced by the caller with the actual scope
                endpoint.append("<scope>").append("/providers/Microsoft.Authorization/roleEligibilityScheduleInstances?api-version=").append((apiVersion != null ? apiVersion : "2020-10-01-preview") + "&$filter=" + encodedURL + "'" + objectId + "'");
                break;
            case "listAzureActiveRoleForUser":
                try {
                    // Same filter construction as the eligible case, but against assignment
                    // schedule instances, which hold active roles.
                    encodedURL = URLEncoder.encode("principalId eq ", "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    logger.warn(() ->"Error occurred while encoding url ", e);
                }
                endpoint.append("<scope>").append("/providers/Microsoft.Authorization/roleAssignmentScheduleInstances?api-version=").append((apiVersion != null ? apiVersion : "2020-10-01-preview") + "&$filter=" + encodedURL + "'" + objectId + "'");
                break;
            case "listAzureEligibleRoleForScope":
                // The scope is appended straight after baseURL with no slash check, unlike the
                // role definition case.
                endpoint.append(objectId).append("/providers/Microsoft.Authorization/roleEligibilityScheduleInstances?api-version=").append(apiVersion != null ? apiVersion : "2020-10-01-preview");
                break;
            case "listAzureActiveRoleForScope":
                endpoint.append(objectId).append("/providers/Microsoft.Authorization/roleAssignmentScheduleInstances?api-version=").append(apiVersion != null ? apiVersion : "2020-10-01-preview");
                break;
        }

        // An api-version parameter is always present for known types, so callers append further
        // options with an ampersand.
        return endpoint.toString();
    }

    /**
     * Runs one request, with or without the executor's retry handling, and returns a map holding
     * the HttpResponse under "responseObject" and the next page link under "nextPageLink". The
     * link is read only when nextPageLinkAttribute is non-empty, and then the response body must
     * be a HashMap; every caller here passes null, so they read the link from their typed body
     * instead. It returns only on success; any failure is logged and thrown.
     */
    public static <T> HashMap<String, Object> executeRequest(HttpRequest<?> request, Class<T> targetObject, boolean executeWithRetry, Object param, String nextPageLinkAttribute, HttpRequestExecutor requestExecutor) throws Exception {

        String nextPageLink = null;
        HttpResponse response = null;
        HashMap responseMap = new HashMap();

        if (executeWithRetry) {
            response = requestExecutor.executeRequestWithRetry(request, targetObject);
        } else {
            response = requestExecutor.executeRequest(request, targetObject);
        }

        if (response.isSuccessful()) {


            if (branobex.tools.Util.isNotNullOrEmpty(nextPageLinkAttribute)) {
                nextPageLink = (String)((HashMap) response.getResponse()).get(nextPageLinkAttribute);
            }
            responseMap.put("responseObject",response);
            responseMap.put("nextPageLink", nextPageLink);

        } else {
            String errorMsg = AzureADFunctions.getErrorMessage(response);
            String logMsg = errorMsg;
            logger.warn(() ->logMsg);

            // The numeric code is turned into text to match the string constants: 401 becomes
            // InsufficientPermissionException, 404 ObjectNotFoundException, and every other
            // failure, 403 included, a plain ConnectorException.
            if (HTTP_UNAUTHORIZED.equals(String.valueOf(response.getResponseCode()))) {
                throw new InsufficientPermissionException(errorMsg);
            }
            if (HTTP_NOT_FOUND.equals(String.valueOf(response.getResponseCode()))) {
                throw new ObjectNotFoundException(errorMsg);
            }
            throw new ConnectorException(errorMsg);
        }

        return responseMap;
    }

    /**
     * Method to list all the azure entities for different managed entities subscription, resourceGroup, managementGroup, tenant
     *
     * @param requestExecutor
     * @param apiVersion
     * @param baseURL
     * @param filter
     * @return Map of managed entities
     * @throws Exception Throws exception in case of failure
     */
    public static Map<String, List<ManagedEntity>> listAzureManagedEntities(HttpRequestExecutor requestExecutor, String apiVersion, String baseURL, String filter) throws Exception {
        // When no page has entities, this map stays empty.
        Map<String, List<ManagedEntity>> groupedManagedEntities = new HashMap<>();

        String nextPageLink = null;

        // Each pass rebuilds the first-page URL, but only the first pass sends it; later passes
        // send the returned next link as is, without appending the filter again.
        do {
            StringBuffer endpoint = new StringBuffer();
            endpoint.append(getEndpoint("listManagementEntities", null, apiVersion, baseURL));

            if (Util.isNotNullOrEmpty(filter)) {
                // The caller's filter is URL-encoded in UTF-8 and appended as an OData $filter
                // option after the api-version.
                endpoint.append("&$filter=").append(URLEncoder.encode(filter, StandardCharsets.UTF_8.name()));
            }

            // The entities query is sent as POST, unlike every other request in this class.
            HttpRequest request = new HttpRequest<>(AzureConstants.HttpMethod.POST.toString(), nextPageLink != null ? nextPageLink : endpoint.toString());
            request.setMaxRetryCount(1);
            request.setRetryCodes(defaultRetryCodes);
            HttpResponse response = new HttpResponse<>();

            // Failures surface as exceptions from executeRequest, so the response read below is
            // always a successful one.
            HashMap responseMap = AzureServiceFunctions.<ManagedEntities>executeRequest(request, ManagedEntities.class, true, null, null, requestExecutor);

            response = (HttpResponse) responseMap.get("responseObject");

                ManagedEntities restResponse = (ManagedEntities) response.getResponse();
                // The typed body is read without a null check, so a successful response must carry
                // a body here.
                nextPageLink = restResponse.getNextPageLink();
                if (!Util.isEmpty(restResponse.getManagedEntities())) {
                    // Only entities whose own or inherited permission equals "delete" are kept,
                    // grouped by type. Each page's entities are added to those of the pages before.
                    restResponse.getManagedEntities().stream()
                            .filter(entity -> "delete".equals(entity.getPermissions()) || "delete".equals(entity.getInheritedPermissions()))
                            .forEach(entity -> groupedManagedEntities.computeIfAbsent(entity.getType(), type -> new ArrayList<>()).add(entity));
                }
        } while (nextPageLink != null);
        // Keys are entity types as reported by the service, each holding its kept entities in page
        // order.
        return groupedManagedEntities;
    }

    /**
     * Method to list role definitions at scope level
     * @param requestExecutor
     * @param apiVersion
     * @param baseURL
     * @param scope
     * @param azureRolesFilter
     * @throws Exception
     */
    public static RoleDefinitions listRoleDefinitionsForAzureScope(HttpRequestExecutor requestExecutor, String apiVersion, String baseURL, String scope, String azureRolesFilter) throws Exception {
        // The first non-empty page's list becomes the result's list, and later pages are appended
        // to that same list object.
        RoleDefinitions roleDefinitions = new RoleDefinitions();
        String nextPageLink = null;

        do {
            StringBuffer endpoint = new StringBuffer();
            endpoint.append(getEndpoint("listRoleDefinitionForAzureScope", scope, apiVersion, baseURL));

            if (Util.isNotNullOrEmpty(azureRolesFilter)) {
                endpoint.append("&$filter=").append(URLEncoder.encode(azureRolesFilter, StandardCharsets.UTF_8.name()));
            }

            HttpRequest request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), nextPageLink != null ? nextPageLink : endpoint.toString());
            request.setMaxRetryCount(1);
            request.setRetryCodes(defaultRetryCodes);
            HttpResponse response = new HttpResponse<>();
            HashMap responseMap = AzureServiceFunctions.<RoleDefinitions>executeRequest(request, RoleDefinitions.class, true, null, null, requestExecutor);

            response = (HttpResponse) responseMap.get("responseObject");
                RoleDefinitions restResponse = (RoleDefinitions) response.getResponse();
                // A missing body ends paging instead of failing, and contributes no definitions.
                nextPageLink = restResponse != null ? restResponse.getNextPageLink() : null;
                if (restResponse != null && !Util.isEmpty(restResponse.getRoleDefinitions())) {
                    // A null result list means no earlier page has contributed yet.
                    if (roleDefinitions.getRoleDefinitions() != null) {
                        roleDefinitions.getRoleDefinitions().addAll(restResponse.getRoleDefinitions());
                    } else {
                        roleDefinitions.setRoleDefinitions(restResponse.getRoleDefinitions());
                    }
                }
        } while (nextPageLink != null);
        // Holds a null list when no page returned any definitions.
        return roleDefinitions;
    }

    /**
     * Method to list resource groups for a subscription
     * @param requestExecutor
     * @param apiVersion
     * @param baseURL
     * @param subscriptionId
     * @throws Exception
     */
    public static ResourceGroups listResourceGroupsForSubscription(HttpRequestExecutor requestExecutor, String apiVersion, String baseURL, String subscriptionId) throws Exception {
        // Built empty and filled across pages; returned with a null or empty list when the
        // subscription has no groups.
        ResourceGroups resourceGroups = new ResourceGroups();
        String nextPageLink = null;

        do {
            HttpRequest request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), nextPageLink != null ? nextPageLink : getEndpoint("listResourceGroupForSubscription", subscriptionId, apiVersion, baseURL));
            request.setMaxRetryCount(1);
            request.setRetryCodes(defaultRetryCodes);
            HttpResponse response = new HttpResponse<>();

            HashMap responseMap = AzureServiceFunctions.<ResourceGroups>executeRequest(request, ResourceGroups.class, true, null, null, requestExecutor);

            response = (HttpResponse) responseMap.get("responseObject");

                ResourceGroups restResponse = (ResourceGroups) response.getResponse();
                nextPageLink = restResponse != null ? restResponse.getNextPageLink() : null;
                if (restResponse != null && !Util.isEmpty(restResponse.getResourceGroups())) {
                    // An empty as well as a null list is replaced outright by the page's list;
                    // later pages are appended to that list.
                    if (Util.isEmpty(resourceGroups.getResourceGroups())) {
                        resourceGroups.setResourceGroups(restResponse.getResourceGroups());
                    } else {
                        resourceGroups.getResourceGroups().addAll(restResponse.getResourceGroups());
                    }
                }
        } while (nextPageLink != null);
        return resourceGroups;
    }

    /**
     * Method to list azure role instances for a user
     *
     * @param requestExecutor
     * @param apiVersion
     * @param baseURL
     * @param scope
     * @param userId
     * @param type
     * @throws Exception
     */
    public static AzureRoleInstances listAzureRoleInstanceForUserOnScope(HttpRequestExecutor requestExecutor, String apiVersion, String baseURL, String scope, String userId, String type) throws Exception {
        // The type must be a key of typeMapping; any other value gives getEndpoint a null type and
        // a NullPointerException.
        AzureRoleInstances roleInstances = new AzureRoleInstances();
        String nextPageLink = null;

        do {
            // The user-filtered URL is built first and its "<scope>" placeholder then replaced, so
            // scope "/subscriptions/s1" and user "u1" give baseURL, then the scope, then the
            // schedule-instances path with &$filter=principalId+eq+'u1'.
            String endpoint = getEndpoint(typeMapping.get(type), userId, apiVersion, baseURL).replace("<scope>", scope);

            HttpRequest request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), nextPageLink != null ? nextPageLink : endpoint);
            request.setMaxRetryCount(1);
            request.setRetryCodes(defaultRetryCodes);
            HttpResponse response = new HttpResponse<>();
            HashMap responseMap = AzureServiceFunctions.<AzureRoleInstances>executeRequest(request, AzureRoleInstances.class, true, null, null, requestExecutor);

            response = (HttpResponse) responseMap.get("responseObject");
                AzureRoleInstances restResponse = (AzureRoleInstances) response.getResponse();
                // A missing body ends paging the same way as in the other list methods.
                nextPageLink = restResponse != null ? restResponse.getNextPageLink() : null;
                if (restResponse != null && !Util.isEmpty(restResponse.getAzureRoleInstances())) {
                    if (Util.isEmpty(roleInstances.getAzureRoleInstances())) {
                        roleInstances.setAzureRoleInstances(restResponse.getAzureRoleInstances());
                    } else {
                        roleInstances.getAzureRoleInstances().addAll(restResponse.getAzureRoleInstances());
                    }
                }
        } while (nextPageLink != null);
        // Holds a null or empty list when the user has no instances of this kind at the scope.
        return roleInstances;
    }

    /**
     * Method to list role instances for a scope
     *
     * @param requestExecutor
     * @param apiVersion
     * @param baseURL
     * @param scope
     * @param type
     * @throws Exception
     */
    public static AzureRoleInstances listAzureRoleInstanceForScope(HttpRequestExecutor requestExecutor, String apiVersion, String baseURL, String scope, String type) throws Exception {
        AzureRoleInstances roleInstances = new AzureRoleInstances();
        String nextPageLink = null;

        do {
            // The type goes to getEndpoint unchanged, so it must be listAzureEligibleRoleForScope
            // or listAzureActiveRoleForScope; any other known key builds a different URL, and an
            // unknown one leaves just the base URL.
            String endpoint = getEndpoint(type, scope, apiVersion, baseURL);

            HttpRequest request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), nextPageLink != null ? nextPageLink : endpoint);
            request.setMaxRetryCount(1);
            request.setRetryCodes(defaultRetryCodes);
            HttpResponse response = new HttpResponse<>();
            HashMap responseMap = AzureServiceFunctions.<AzureRoleInstances>executeRequest(request, AzureRoleInstances.class, true, null, null, requestExecutor);

            response = (HttpResponse) responseMap.get("responseObject");
                AzureRoleInstances restResponse = (AzureRoleInstances) response.getResponse();
                nextPageLink = restResponse != null ? restResponse.getNextPageLink() : null;
                if (restResponse != null && !Util.isEmpty(restResponse.getAzureRoleInstances())) {
                    if (Util.isEmpty(roleInstances.getAzureRoleInstances())) {
                        roleInstances.setAzureRoleInstances(restResponse.getAzureRoleInstances());
                    } else {
                        roleInstances.getAzureRoleInstances().addAll(restResponse.getAzureRoleInstances());
                    }
                }
        } while (nextPageLink != null);
        // Instances from all pages are returned in one list, in page order.
        return roleInstances;
    }

    /**
     * Method to create id for role assignment
     * @param scope
     * @param roleDefinitionId
     * @param nativeIdentifier
     * @param count
     * @param operation
     */
    public static String generateRoleAssignmentName(String scope, String roleDefinitionId, String nativeIdentifier, int count, String operation) {
        String roleAssignmentName = null;

        // The seed joins every input with the current time in milliseconds, so equal inputs give a
        // new name in a later millisecond, while equal inputs within one millisecond give the same
        // name.
        String sampleId = scope + "_" + roleDefinitionId + "_" + nativeIdentifier + "_" + count + "_" + operation + "_" + System.currentTimeMillis();

        // nameUUIDFromBytes hashes the seed into a name-based version 3 UUID, so the result is a
        // standard UUID string whatever the seed's length; getBytes uses the platform default
        // charset.
        roleAssignmentName = UUID.nameUUIDFromBytes(sampleId.getBytes()).toString();

        return roleAssignmentName;
    }
}
