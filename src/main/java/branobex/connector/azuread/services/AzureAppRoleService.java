package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.model.v1.AzureServicePrincipal;
import branobex.connector.azuread.model.v1.AzureServicePrincipals;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * AzureAppRoleService is the service responsible for managing the Application roles related tasks.
 */
public class AzureAppRoleService extends AzureBaseService {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(AzureAppRoleService.class);

    /**
     * the default Microsoft GraphAPI version
     */
    private static final String DEFAULT_MSGRAPH_VERSION = "v1.0";

    /**
     * the default GraphAPI URL
     */
    private static final String DEFAULT_BASE_URL = "https://graph.microsoft.com/";

    /**
     * attributes selected from the service principals API
     */
    private static final String REQUIRED_API_ATTRIBUTES = "id,displayName,description,appRoles,servicePrincipalType";

    /**
     * standard attributes
     */
    private static final String ATTR_DESCRIPTION = "description";

    /**
     * service principal description
     */
    private static final String ATTR_SPN_DESCRIPTION = "spn_description";

    /**
     * app role description
     */
    private static final String ATTR_APP_ROLE_DESCRIPTION = "appRole_description";

    /**
     * allowed member types for the app role
     */
    private static final String ATTR_ALLOWED_MEMBER_TYPES = "allowedMemberTypes";

    /**
     * is the app role enabled
     */
    private static final String ATTR_IS_ENABLED = "isEnabled";

    /**
     * app role value
     */
    private static final String ATTR_VALUE = "value";

    /**
     * app role states
     */
    private static final String STATE_ENABLED = "enabled";
    private static final String STATE_DISABLED = "disabled";

    /**
     * Format string for native ID
     */
    private static final String PLACEHOLDER_ID = "%s:%s";

    /**
     * Format string for display name
     */
    private static final String PLACEHOLDER_DISPLAYNAME = "%s [on] %s";

    /**
     * Delimiter for native ID
     */
    private static final String DELIMITER_FOR_ID = ":";

    /**
     * Native ID
     */
    private static final String ATTR_ID = "id";

    /**
     * Display Name
     */
    private static final String ATTR_DISPLAYNAME = "displayName";

    /**
     * reference of AzureADConnector
     */
    private AzureADConnector connectorInstance = null;

    /**
     * Is this class initialized
     */
    private boolean isInited = false;

    /**
     * next page link used during aggregation
     */
    private String _nextLink = null;

    /**
     * filter used for service principals as application roles are fetched based on service principals
     */
    private String servicePrincipalFilter;

    /**
     * Application service principal type
     */
    private static final String APPLICATION_TYPE = "Application";

    /**
     * Default access role description
     */
    private static final String DEFAULT_APP_ROLE_DESCRIPTION = "This is the default access for this service principal";

    private static final String VALUE_TAG = "value";

    /**
     * Application role assignment identifier
     */
    private static final String ATTR_ROLE_ID = "appRoleId";

    private static final String LEGACY_TYPE = "Legacy";

    /**
     * Constructor
     *
     * @param requestExecutor   HTTP request service
     * @param connectorInstance connector whose configuration is used, may be null
     */
    public AzureAppRoleService(HttpRequestExecutor requestExecutor, AzureADConnector connectorInstance) {
        super(requestExecutor);
        setApiVersion(DEFAULT_MSGRAPH_VERSION);
        setType("applicationRole");
        this.connectorInstance = connectorInstance;
        if (connectorInstance != null) {
            String baseURL = connectorInstance.getStringAttribute("msGraphResourceBase");
            if (Util.isNotNullOrEmpty(baseURL)) {
                baseURL = baseURL.endsWith("/") ? baseURL : baseURL + "/";
                setEndpointBaseURL(baseURL);
            } else {
                setEndpointBaseURL(DEFAULT_BASE_URL);
            }
            // A configured filter replaces the default type filter in
            // buildEndpointURLForAggregation. Service principals of other types that it returns
            // are still discarded by buildAzureAppRoleObjects.
            this.servicePrincipalFilter = connectorInstance.getStringAttribute("spnAppRoleFilter");
        } else {
            setEndpointBaseURL(DEFAULT_BASE_URL);
        }
    }

    @Override
    public void init(Schema schema) {
        // Only the first schema is applied. Later calls keep the identity and display attributes
        // set then.
        if (!isInited) {
            setSchema(schema);
            super.setNativeIdentityAttr(getSchema().getIdentityAttribute());
            super.setDisplayAttribute(getSchema().getDisplayAttribute());
            isInited = true;
        }
    }

    /**
     * Iterate over service principals to fetch associated application roles.
     *
     * @param filter  not used
     * @param options not used
     * @throws ConnectorException When unable to fetch application roles.
     */
    @Override
    public Iterator<ResourceObject> iterate(String filter, Map<String, Object> options) throws ConnectorException, Exception {
        List<ResourceObject> azureAppRolesRO = new ArrayList<>();
        try {
            if (!isActivityCompleted()) {
                logger.debug(() -> "Calling list service principals api to fetch application roles in iterate " +
                        "operation in " + connectorInstance.getApplication().getName() + " application.");
                String endpoint = buildEndpointURLForAggregation();
                // Pages are fetched until one yields at least one role object or no next link
                // remains. A page may hold only service principals that are not Application or
                // Legacy, and a custom filter makes that common. Each call returns a single page's
                // objects, never the whole tenant.
                do {
                    AzureServicePrincipals azureServicePrincipals = AzureADFunctions.getAzureAppRoles(requestExecutor, endpoint, _nextLink);
                    List<AzureServicePrincipal> azureServicePrincipalList = azureServicePrincipals.getAzureServicePrincipals();
                    // _nextLink is a field, so the paging position survives between calls to
                    // iterate. It is read as the starting point on the next call. Resetting it
                    // here would restart aggregation from the first page.
                    _nextLink = azureServicePrincipals.getNextPageLink();
                    if (!Util.isEmpty(azureServicePrincipalList) && !isActivityCompleted()) {
                        // This assigns rather than appends, because only the objects of the latest
                        // fetched page are returned. The loop condition ensures this is only
                        // reached again while the list is still empty.
                        azureAppRolesRO = buildAzureAppRoleObjects(azureServicePrincipalList);
                    }
                } while (Util.isEmpty(azureAppRolesRO) && Util.isNotNullOrEmpty(_nextLink));
                // Aggregation ends only when the last page's link is empty. After that,
                // isActivityCompleted() makes later calls return an empty iterator without any
                // request. The executor is closed here, so nothing further should be sent through
                // it.
                if (Util.isNullOrEmpty(this._nextLink)) {
                    logger.info(() -> "Iteration over last page of app roles is complete, aggregation process " +
                            "is complete.");
                    setActivityCompleted(true);
                    requestExecutor.close();
                }
            }
        } catch (Exception ex) {
            // The executor is closed on any failure as well, so a failed aggregation does not
            // leave it open. The cause is wrapped in ConnectorException.
            requestExecutor.close();
            logger.error(() -> "Error occurred while aggregating AzureAD group of objectType " + this.getType(), ex);
            throw new ConnectorException(ex);
        }
        return azureAppRolesRO.iterator();
    }

    /**
     * Build ResourceObject for application roles of Application and Legacy service principals. For a
     * service principal without application roles, a default resource object is created with the
     * default access role.
     *
     * @param azureServicePrincipals List of AzureServicePrincipal Objects
     * @return the list of ResourceObject for application roles
     */
    private List<ResourceObject> buildAzureAppRoleObjects(List<AzureServicePrincipal> azureServicePrincipals) {
        List<ResourceObject> azureAppRolesObjects = new ArrayList<>();
        for (AzureServicePrincipal azureServicePrincipal : Util.safeIterable(azureServicePrincipals)) {
            // Only Application and Legacy service principals produce objects. This repeats the
            // default query filter, so results stay the same when a custom filter admits other
            // types.
            if (APPLICATION_TYPE.equalsIgnoreCase(azureServicePrincipal.getServicePrincipalType())
                    || LEGACY_TYPE.equalsIgnoreCase(azureServicePrincipal.getServicePrincipalType())) {
                if (!Util.isEmpty(azureServicePrincipal.getAppRoles())) {
                    for (Map appRole : Util.safeIterable(azureServicePrincipal.getAppRoles())) {
                        Map<String, Object> roMap = formAppRoleMap(appRole, azureServicePrincipal);
                        azureAppRolesObjects.add(new ResourceObject(Util.otos(roMap.get(getNativeIdentityAttr()))
                                , Util.otos(roMap.get(getDisplayAttribute())), getType(), roMap));
                    }
                } else {
                    // A service principal with no app roles still yields one default access
                    // object, for both Application and Legacy types.
                    Map<String, Object> roMap = formDefaultAccessRoleMap(azureServicePrincipal);
                    azureAppRolesObjects.add(new ResourceObject(Util.otos(roMap.get(getNativeIdentityAttr()))
                            , Util.otos(roMap.get(getDisplayAttribute())), getType(), roMap));
                }
            }
        }
        return azureAppRolesObjects;
    }

    /**
     * Form default access role for the service principal
     *
     * @param azureServicePrincipal AzureServicePrincipal object
     * @return the map containing values for default access role
     */
    private Map<String, Object> formDefaultAccessRoleMap(AzureServicePrincipal azureServicePrincipal) {
        Map<String, Object> roMap = new HashMap<>();
        // This uses the same fixed role ID that getObject compares against. Both literals must
        // stay identical, or a default access entry found in aggregation cannot be fetched again.
        roMap.put(ATTR_ID, String.format(PLACEHOLDER_ID, azureServicePrincipal.getId()
                , "00000000-0000-0000-0000-000000000000"));
        roMap.put(ATTR_DISPLAYNAME, String.format(PLACEHOLDER_DISPLAYNAME, "default access"
                , azureServicePrincipal.getDisplayName()));
        roMap.put(ATTR_SPN_DESCRIPTION, azureServicePrincipal.getDescription());
        roMap.put(ATTR_APP_ROLE_DESCRIPTION, DEFAULT_APP_ROLE_DESCRIPTION);
        roMap.put(ATTR_IS_ENABLED, true);
        return roMap;
    }

    /**
     * Form application role map for service principal
     *
     * @param appRole               Map representing application role
     * @param azureServicePrincipal AzureServicePrincipal Object
     * @return Map containing values for application role
     */
    private Map<String, Object> formAppRoleMap(Map<String, Object> appRole, AzureServicePrincipal azureServicePrincipal) {
        Map<String, Object> roMap = new HashMap<>();
        roMap.put(ATTR_SPN_DESCRIPTION, azureServicePrincipal.getDescription());
        // The native ID joins the service principal ID and the app role ID, for example "sp1" and
        // "r1" give "sp1:r1". getObject and provisioning split on ':' to recover both parts, so
        // the order must not change.
        roMap.put(ATTR_ID, String.format(PLACEHOLDER_ID, azureServicePrincipal.getId(), appRole.get(ATTR_ID)));
        // Gives display names like "Reader [on] Payroll" for role "Reader" on service principal
        // "Payroll".
        roMap.put(ATTR_DISPLAYNAME, String.format(PLACEHOLDER_DISPLAYNAME, appRole.get(ATTR_DISPLAYNAME)
                , azureServicePrincipal.getDisplayName()));
        // An empty description, member type list or value is left out of the map rather than
        // stored empty.
        if (!Util.isEmpty(Util.otos(appRole.get(ATTR_DESCRIPTION)))) {
            roMap.put(ATTR_APP_ROLE_DESCRIPTION, Util.otos(appRole.get(ATTR_DESCRIPTION)));
        }
        if (!Util.isEmpty(Util.otol(appRole.get(ATTR_ALLOWED_MEMBER_TYPES)))) {
            roMap.put(ATTR_ALLOWED_MEMBER_TYPES, Util.otol(appRole.get(ATTR_ALLOWED_MEMBER_TYPES)));
        }
        roMap.put(ATTR_IS_ENABLED, Util.otob(appRole.get(ATTR_IS_ENABLED)));
        if (!Util.isEmpty(Util.otos(appRole.get(ATTR_VALUE)))) {
            roMap.put(ATTR_VALUE, Util.otos(appRole.get(ATTR_VALUE)));
        }
        // Only attributes declared in the schema survive, so a key missing from the schema, for
        // example "value", is silently dropped. formDefaultAccessRoleMap does no such trimming.
        roMap.keySet().retainAll(getSchema().getAttributeNames());
        return roMap;
    }

    /**
     * Build URL for fetching application roles through service principals.
     *
     * @return url for fetching service principals
     * @throws UnsupportedEncodingException When unable to encode the query string
     */
    private String buildEndpointURLForAggregation() throws UnsupportedEncodingException {
        StringBuilder endpoint = new StringBuilder();
        endpoint.append(getEndpointBaseURL()).append(DEFAULT_MSGRAPH_VERSION).append("/servicePrincipals");
        endpoint.append("?$select=").append(REQUIRED_API_ATTRIBUTES);
        if (Util.isNotNullOrEmpty(servicePrincipalFilter)) {
            endpoint.append("&$filter=").append(URLEncoder.encode(servicePrincipalFilter, StandardCharsets.UTF_8.name()));
        } else {
            // The default filter matches the type check in buildAzureAppRoleObjects, so pages are
            // not filled with principals that would be dropped.
            endpoint.append("&$filter=").append(URLEncoder.encode("servicePrincipalType in ('Application', 'Legacy')"
                    , StandardCharsets.UTF_8.name()));
        }

        endpoint.append("&$count=true");
        return endpoint.toString();
    }

    @Override
    public Iterator<ResourceObject> iterateNextPage() throws ConnectorException {
        return null;
    }

    /**
     * This method is responsible for get operation of application role in the Azure tenant.
     *
     * @param identity the native identity of the Azure application role object
     * @param options  Map of get operation options which was used as the request to the target Connector
     * @return the ResourceObject from Azure
     * @throws ConnectorException      if unable to fetch the application role
     * @throws ObjectNotFoundException if unable to find the application role
     */
    @Override
    public ResourceObject getObject(String identity, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {
        ResourceObject resourceObject = null;
        try {
            if (!identity.contains(DELIMITER_FOR_ID)) {
                throw new ConnectorException("Invalid native ID for object type: " + getType());
            }
            // Only the first two parts are used, so "sp1:r1:x" is read as "sp1" and "r1". A
            // leading ':' leaves an empty service principal ID, which the next check rejects.
            String[] objectIds = identity.split(DELIMITER_FOR_ID);
            String servicePrincipalId = objectIds[0];
            String appRoleId = objectIds[1];
            if (Util.isEmpty(servicePrincipalId) || Util.isEmpty(appRoleId)) {
                logger.error(() -> "Either Service Principal ID or Application role ID is null");
                throw new ConnectorException("Get object failed, either Service Principal ID or " +
                        "Application role ID is null or empty");
            } else {
                String endpoint = buildEndpointURLForGetObject(servicePrincipalId);
                AzureServicePrincipals azureServicePrincipals = AzureADFunctions.getAzureAppRoles(requestExecutor, endpoint
                        , null);
                List<AzureServicePrincipal> azureServicePrincipalList = azureServicePrincipals.getAzureServicePrincipals();
                if (Util.isEmpty(azureServicePrincipalList)) {
                    logger.warn(() -> "No service principal found with id as " + servicePrincipalId);
                    throw new ObjectNotFoundException("No service principal found " +
                            "with id as  " + servicePrincipalId + ". ");
                } else if (azureServicePrincipalList.size() > 1) {
                    logger.error(() -> "More than one service principals found with native id as  " + servicePrincipalId);
                    throw new ConnectorException("More than one service principals found " +
                            "with native id as  " + servicePrincipalId);
                }
                AzureServicePrincipal azureServicePrincipal = azureServicePrincipalList.get(0);
                if (!Util.isEmpty(azureServicePrincipal.getAppRoles())) {
                    // The role ID is matched case-insensitively. If no role matches,
                    // resourceObject stays null and null is returned.
                    for (Map appRole : Util.safeIterable(azureServicePrincipal.getAppRoles())) {
                        if (appRoleId.equalsIgnoreCase(Util.otos(appRole.get(ATTR_ID)))) {
                            Map<String, Object> roMap = formAppRoleMap(appRole, azureServicePrincipal);
                            resourceObject = new ResourceObject(Util.otos(roMap.get(getNativeIdentityAttr()))
                                    , Util.otos(roMap.get(getDisplayAttribute())), getType(), roMap);
                            break;
                        }
                    }
                } else if ((APPLICATION_TYPE.equalsIgnoreCase(azureServicePrincipal.getServicePrincipalType())
                        || LEGACY_TYPE.equalsIgnoreCase(azureServicePrincipal.getServicePrincipalType()))
                        && "00000000-0000-0000-0000-000000000000".equalsIgnoreCase(appRoleId)) {
                    Map<String, Object> roMap = formDefaultAccessRoleMap(azureServicePrincipal);
                    resourceObject = new ResourceObject(Util.otos(roMap.get(getNativeIdentityAttr()))
                            , Util.otos(roMap.get(getDisplayAttribute())), getType(), roMap);
                }
            }
        } catch (Exception ex) {
            // ObjectNotFoundException is tested first so a not-found result keeps its own type for
            // the caller. Any other non-connector exception is rewrapped with its message only.
            if (ex instanceof ObjectNotFoundException) {
                logger.error(() -> "Get operation failed for application role object with native id :: "
                        + identity + " with exception ", ex);
                throw ((ObjectNotFoundException) ex);
            } else if (ex instanceof ConnectorException) {
                logger.error(() -> "Get operation failed for application role object with native id :: " + identity);
                throw ((ConnectorException) ex);
            } else {
                throw new ConnectorException(ex.getMessage());
            }
        }
        return resourceObject;
    }

    /**
     * Build URL for fetching single service principal
     *
     * @param id of service principal
     * @return url for fetching service principal
     * @throws UnsupportedEncodingException if unable to encode query string
     */
    private String buildEndpointURLForGetObject(String id) throws UnsupportedEncodingException {
        StringBuilder endpoint = new StringBuilder();
        endpoint.append(getEndpointBaseURL()).append(DEFAULT_MSGRAPH_VERSION).append("/servicePrincipals");
        endpoint.append("?$select=").append(REQUIRED_API_ATTRIBUTES);
        // The ID is inserted into the quoted filter and then URL-encoded. Exactly one match is
        // expected, and getObject rejects zero or several.
        endpoint.append("&$filter=").append(URLEncoder.encode(String.format("id eq '%s'", id)
                , StandardCharsets.UTF_8.name()));
        return endpoint.toString();
    }

    /**
     * Not supported for application roles; always returns null.
     * Use provision(list, objectId, httpRequestExecutor, isUserRequest) instead.
     *
     * @param abstractRequest The AbstractRequest containing provisioning details
     * @return null
     * @throws ConnectorException  When unable to perform provisioning
     * @throws GeneralException    When unable to perform the provisioning
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan.AbstractRequest abstractRequest)
            throws ConnectorException, GeneralException {
        return null;
    }

    /**
     * Assigns or removes application roles for a user or service principal.
     *
     * @param attributeRequests   AttributeRequests to process
     * @param objectId            nativeID of the user or service principal
     * @param httpRequestExecutor HTTP service used to look up existing app role assignments
     * @param isUserRequest       true for a user, false for a service principal
     * @throws Exception If unable to perform provisioning
     */
    public void provision(List<ProvisioningPlan.AttributeRequest> attributeRequests, String objectId
            , HttpRequestExecutor httpRequestExecutor, boolean isUserRequest) throws Exception {
        logger.info(() -> "Starting appRole provisioning operation for : " + objectId);
        for (ProvisioningPlan.AttributeRequest attributeRequest : Util.safeIterable(attributeRequests)) {
            ProvisioningResult result = new ProvisioningResult();
            try {
                List<String> appRoleIDList = Util.otol(attributeRequest.getValue());
                ProvisioningPlan.Operation operation = attributeRequest.getOp();
                // A missing operation fails only this attribute request. The catch below records
                // it as failed and the loop continues.
                if (operation == null) {
                    logger.warn(() -> "Invalid Request: operation not supported for request with name: " + attributeRequest.getName());
                    throw new InvalidRequestException("Invalid Request: operation not supported for request : " + attributeRequest.getName());
                }
                for (String applicationRoleId : Util.safeIterable(appRoleIDList)) {
                    HttpRequest httpRequest;
                    switch (operation) {
                        case Add:
                            logger.info(() -> "appRole with ID : " + applicationRoleId + " will be assigned to : " + objectId);
                            httpRequest = createHTTPRequestForAddEntitlement(objectId, applicationRoleId, isUserRequest);
                            break;
                        case Remove:
                            logger.info(() -> "appRole with ID : " + applicationRoleId + " will be removed from : " + objectId);
                            httpRequest = createHTTPRequestForRemoveEntitlement(objectId, applicationRoleId
                                    , isUserRequest, httpRequestExecutor);
                            break;
                        default:
                            logger.error(() -> "Operation not supported for entitlement provisioning. Operation : "
                                    + operation + ", not performed while provisioning Azure Application roles for user : "
                                    + objectId);
                            throw new Exception("Operation not supported for entitlement provisioning. Operation : "
                                    + operation + ", not performed while provisioning Azure Application roles for user : "
                                    + objectId);
                    }
                    if (httpRequest != null) {
                        // The assignment or removal itself always goes through this service's own
                        // executor. The executor passed in is used only for the assignment lookup
                        // during removal.
                        HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
                        if (null != response && response.isSuccessful()) {
                            // One ProvisioningResult covers every value in the request. A later
                            // failure overwrites "committed" with "failed", even if earlier values
                            // were already applied. Values after the failing one are not
                            // attempted, but other attribute requests still run.
                            result.setStatus("committed");
                            attributeRequest.setResult(result);
                        } else {
                            throw new Exception("Error occurred while application role assignment :: "
                                    + AzureADFunctions.getErrorMessage(response));
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(() -> "Failure occurred during application role assignment :: " + e.getMessage(), e);
                result.setStatus("failed");
                result.addError("Failure occurred during application role assignment :: " + e.getMessage());
                attributeRequest.setResult(result);
            }
        }
    }

    /**
     * Create the HTTP request for removing the application role from user or servicePrincipal
     *
     * @param objectId            ID of the user or service principal to remove the application role from.
     * @param applicationRoleId   Native ID of the application role in the format of servicePrincipal-id:app-role-id.
     * @param isUserRequest       true for a user, false for a service principal.
     * @param httpRequestExecutor executor used to look up the app role assignment.
     * @return the built HttpRequest.
     * @throws Exception if the request is invalid or the app role assignment cannot be found
     */
    protected HttpRequest<?> createHTTPRequestForRemoveEntitlement(String objectId, String applicationRoleId
            , boolean isUserRequest, HttpRequestExecutor httpRequestExecutor) throws Exception {
        validateRequestForApplicationRoleAddAndRemoval(objectId, applicationRoleId);
        // Removal needs the assignment's own ID, not the role ID, so it is looked up first. Any
        // lookup failure throws before a DELETE is built.
        String appRoleAssignmentId = fetchAppRoleAssignmentId(objectId, applicationRoleId, isUserRequest, httpRequestExecutor);
        if (Util.isNullOrEmpty(appRoleAssignmentId)) {
            throw new Exception("Could not find Application role Assignment Id for user/spn : " + objectId);
        }
        logger.info(() -> "Performing entitlement removal for user/spn : " + objectId +
                ", with applicationRole assignment id : " + appRoleAssignmentId);
        String endpoint = buildURLForAppRoleAssignments(objectId, isUserRequest);
        StringBuilder endpointBuilder = new StringBuilder(endpoint);
        endpointBuilder.append("/").append(appRoleAssignmentId);
        logger.debug(() -> "Endpoint for removing application role from user/spn is " + endpoint);
        return new HttpRequest<>(AzureConstants.HttpMethod.DELETE.toString(), endpointBuilder.toString());
    }

    /**
     * Fetch the appRoleAssignment Id for a given user or service principal in Microsoft graph.
     *
     * @param objectId            ID of the user or service principal.
     * @param applicationRoleId   Native ID of the application role in the format of servicePrincipal-id:app-role-id.
     * @param isUserRequest       true for a user, false for a service principal.
     * @param httpRequestExecutor executor used to run the HTTP request.
     * @return appRoleAssignmentId, the id of app role assignment for the given user and application role.
     * @throws Exception if unable to find appRoleAssignmentId.
     */
    protected String fetchAppRoleAssignmentId(String objectId, String applicationRoleId, boolean isUserRequest
            , HttpRequestExecutor httpRequestExecutor) throws Exception {
        String endpoint = buildURLForAppRoleAssignments(objectId, isUserRequest);
        String[] ids = applicationRoleId.split(":");
        String spnId = ids[0];
        String appRoleId = ids[1];
        StringBuilder endpointBuilder = new StringBuilder(endpoint);
        // The server-side filter narrows the results by the resource service principal only. The
        // app role is matched below, client-side and case-insensitively.
        endpointBuilder.append("?$filter=").append(URLEncoder.encode(String.format("resourceId eq %s", spnId), StandardCharsets.UTF_8.name()));
        HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), endpointBuilder.toString());
        HttpResponse response = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
        // Success with a non-empty body that contains "value" is the only path that returns. Every
        // other response falls through to the error below.
        if (null != response && response.isSuccessful() && !Util.isEmpty((Map) response.getResponse()) &&
                ((HashMap) response.getResponse()).containsKey(VALUE_TAG)) {
            List<Map> responseValue = (List<Map>) ((HashMap) response.getResponse()).get(VALUE_TAG);
            if (Util.isEmpty(responseValue)) {
                logger.error(() -> "Invalid response received while fetching the appRoleAssignmentId for user: " +
                        objectId + " and application role : " + applicationRoleId + ", the search returned empty by the filter.");
                throw new Exception("Invalid response received while fetching the appRoleAssignmentId for user: " +
                        objectId + " and application role : " + applicationRoleId + ", the search returned empty by the filter.");
            }
            // Entries without appRoleId are skipped. If several assignments match, the first one's
            // ID is used.
            List filteredResponseValue = (List) responseValue.stream().filter(map -> map.containsKey(ATTR_ROLE_ID)
                    && appRoleId.equalsIgnoreCase(Util.otos(map.get(ATTR_ROLE_ID)))).collect(Collectors.toList());
            if (Util.isEmpty(filteredResponseValue)) {
                logger.error(() -> "Unable to find the appRoleAssignmentId for user: " +
                        objectId + " and application role : " + applicationRoleId);
                throw new Exception("Unable to find the appRoleAssignmentId for user: " +
                        objectId + " and application role : " + applicationRoleId);
            }
            Map appRoleAssignmentObject = (Map) filteredResponseValue.get(0);
            return Util.otos(appRoleAssignmentObject.get(ATTR_ID));
        }
        String error = "";
        if (null != response && !response.isSuccessful()) {
            error = AzureADFunctions.getErrorMessage(response);
        } else {
            error = "Received empty response from source. Failed to get requested value.";
        }
        // The lambda needs an effectively final variable, and error is reassigned above.
        String finalError = error;
        logger.error(() -> "Failed to find appRoleAssignmentId for user/spn : " + objectId + " and application role : " +
                applicationRoleId + " Error occurred is :: " + finalError);
        throw new Exception("Failed to find appRoleAssignmentId for user/spn : " + objectId + " and " +
                "application role : " + applicationRoleId + " Error occurred is :: " + error);
    }

    /**
     * Create the HTTP request for adding the application role to user or servicePrincipal
     *
     * @param objectId          ID of the user or service principal to add the application role to.
     * @param applicationRoleId Native ID of the application role in the format of servicePrincipal-id:app-role-id.
     * @param isUserRequest     true for a user, false for a service principal.
     * @return the built HttpRequest.
     * @throws InvalidRequestException if the request is invalid
     */
    protected HttpRequest<?> createHTTPRequestForAddEntitlement(String objectId, String applicationRoleId
            , boolean isUserRequest) throws InvalidRequestException {
        validateRequestForApplicationRoleAddAndRemoval(objectId, applicationRoleId);
        String endpoint = buildURLForAppRoleAssignments(objectId, isUserRequest);
        // validateRequestForApplicationRoleAddAndRemoval has already required a ':' in the ID. The
        // first part becomes resourceId and the second becomes appRoleId in the POST body.
        String[] ids = applicationRoleId.split(":");
        String spnId = ids[0];
        String appRoleId = ids[1];
        Map requestBody = new HashMap();
        requestBody.put("principalId", objectId);
        requestBody.put("resourceId", spnId);
        requestBody.put(ATTR_ROLE_ID, appRoleId);
        logger.debug(() -> "Endpoint for adding application role to user/spn is " + endpoint);
        return new HttpRequest<>(AzureConstants.HttpMethod.POST.toString(), endpoint, requestBody);
    }

    /**
     * Constructs the URL for provisioning of application roles against users or servicePrincipals
     *
     * @param objectId      ID of user or SPN to assign the application role to.
     * @param isUserRequest true for a user, false for a service principal.
     * @return the application role assignment URL
     */
    protected String buildURLForAppRoleAssignments(String objectId, boolean isUserRequest) {
        StringBuilder endpoint = new StringBuilder();
        endpoint.append(getEndpointBaseURL()).append(DEFAULT_MSGRAPH_VERSION);
        if (isUserRequest) {
            endpoint.append("/users");
        } else {
            endpoint.append("/servicePrincipals");
        }
        // This gives, for example, ".../v1.0/users/u1/appRoleAssignments". Removal appends "/" and
        // the assignment ID to it.
        endpoint.append("/").append(objectId).append("/appRoleAssignments");
        return endpoint.toString();
    }

    /**
     * validate add and remove requests for application roles.
     *
     * @param nativeId          ID of the user or service principal
     * @param applicationRoleId native ID of the application role, must contain ':'
     * @throws InvalidRequestException if either value is empty or the role ID has no delimiter
     */
    protected void validateRequestForApplicationRoleAddAndRemoval(String nativeId, String applicationRoleId)
            throws InvalidRequestException {
        // The ':' check guards the later split of the role ID into service principal ID and app
        // role ID.
        if (Util.isNullOrEmpty(nativeId) || Util.isNullOrEmpty(applicationRoleId) ||
                !applicationRoleId.contains(":")) {
            throw new InvalidRequestException("Invalid Request in Provisioning Plan for application role assignment " +
                    "or removal.");
        }
    }
}
