/*
 * Manages Microsoft Graph directory role definitions and the assignment of those roles to
 * principals. Aggregation pages through role definitions using a next-page link kept on the
 * instance. getObject looks up one definition through an OData filter on the schema's identity
 * attribute. provision sends Create, Modify and Delete either to role-definition calls or, for
 * account requests, to POST or DELETE calls on roleAssignments. When the identity attribute is
 * displayName, names are first resolved to definition ids through getObject. init must run before
 * any method that reads the schema.
 */
package branobex.connector.azuread.services;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import branobex.connector.azuread.AzureConstants.HttpMethod;
import branobex.connector.azuread.model.v1.AzureDirectoryRole;
import branobex.connector.azuread.model.v1.AzureDirectoryRoles;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Holds paging state (_nextLink) and init state, so one instance serves a single aggregation run
 * and a single schema.
 */
public class AzureADDirectoryRolesService extends AzureBaseService {

    /**
     * Appended straight after the base URL, which is why the constructor forces that URL to end in
     * "/".
     */
    private static final String DEFAULT_MSGRAPH_VERSION = "v1.0";
    private static final ConnectorLogger logger = connector.common.logging.ConnectorLogger
            .getLogger(AzureADDirectoryRolesService.class);
    public static final List<Integer> RETRYABLE_CODES = Arrays.asList(401, 503, 500, 429);
    private static final String URI_REQUEST_ROLE_ASSIGNMENT = "/roleManagement/directory/roleAssignments";
    private static final String URI_REQUEST_ROLE_DEFINITION = "/roleManagement/directory/roleDefinitions";
    String DEFAULT_BASE_URL = "https://graph.microsoft.com/";
    /**
     * Set on every request this class builds, before it is passed to executeRequestWithRetry.
     */
    private static final int ROLE_MAX_RETRY_COUNT = 3;
    /**
     * A null or empty value makes the next list call fetch the first page; after each page it
     * holds the link returned for the following page.
     */
    private String _nextLink = null;
    private AzureADConnector connectorInstance = null;
    private boolean isInited = false;
    /**
     * Passed unchanged to the list call in iterate; it stays null when the two-argument
     * constructor is used.
     */
    private String directoryRolesFilter;
    private static final String ATT_ID = "id";
    private static final String ATT_DISPLAY_NAME = "displayName";
    private static final String ATT_ROLE_PERMISSIONS ="rolePermissions";
    private static final String ATT_IS_BUILT_IN ="isBuiltIn";
    private static final String ATT_ALLOWED_RESOURCE_ACTIONS = "allowedResourceActions";


    public AzureADDirectoryRolesService(HttpRequestExecutor requestExecutor, AzureADConnector connectorInstance) {
        super(requestExecutor);
        setApiVersion(DEFAULT_MSGRAPH_VERSION);
        setType("role");
        this.connectorInstance = connectorInstance;
        String baseURL = connectorInstance != null ? connectorInstance.getStringAttribute("msGraphResourceBase") : "";
        if (Util.isNotNullOrEmpty(baseURL)) {
            baseURL = baseURL.endsWith("/") ? baseURL : baseURL + "/";
            super.setEndpointBaseURL(baseURL);
        } else {
            super.setEndpointBaseURL(DEFAULT_BASE_URL);
        }
    }

    public AzureADDirectoryRolesService(HttpRequestExecutor requestExecutor, AzureADConnector connectorInstance, String directoryRolesFilter) {
        this(requestExecutor, connectorInstance);
        this.directoryRolesFilter = directoryRolesFilter;
    }

    @Override
    public void init(Schema schema) {
        // Only the first call stores the schema and copies its identity and display attributes;
        // later calls with another schema are ignored.
        if (!isInited) {
            setSchema(schema);
            super.setNativeIdentityAttr(getSchema().getIdentityAttribute());
            super.setDisplayAttribute(getSchema().getDisplayAttribute());
        }
        isInited = true;
    }

    /**
     * Each call fetches at most one page of role definitions, starting from the _nextLink saved by
     * the previous call. The stored directoryRolesFilter is used for the list call, not the filter
     * argument, and options are not read. The caller keeps calling until the activity is marked
     * completed.
     */
    @Override
    public Iterator<ResourceObject> iterate(String filter, Map<String, Object> options) throws ConnectorException,
            Exception {
        List<AzureDirectoryRole> azureADRoles = null;
        List<ResourceObject> azureADRolesRO = null;
        try {
            if (!isActivityCompleted()) {
                logger.debug(() -> "Calling list roles api to fetch roles in iterate operation in "
                        + connectorInstance.getApplication().getName() + " application.");
                AzureDirectoryRoles roleDefinitions = AzureADFunctions.getAzureDirectoryRoles(requestExecutor, getApiVersion(), getEndpointBaseURL(), _nextLink, directoryRolesFilter);
                azureADRoles = roleDefinitions.getRoleDefinitions();
                _nextLink = roleDefinitions.getNextPageLink();
            }
            // The completion check is repeated here because the list call above may be skipped
            // once a run has already finished.
            if (!Util.isEmpty(azureADRoles) && !isActivityCompleted()) {
                azureADRolesRO = buildAzureRoleObjects(azureADRoles);
            }
            // A page without a next link ends the run, so later calls return an empty iterator and
            // send no request.
            if (Util.isNullOrEmpty(_nextLink)) {
                setActivityCompleted(true);
            }
        } catch (Exception e) {
            logger.error(() -> "Error occurred while aggregating AzureAD group of objectType " + getType(), e);
            throw new ConnectorException(e);
        }

        Iterator<ResourceObject> ret = (azureADRolesRO != null) ? azureADRolesRO.iterator() : Collections.emptyIterator();
        return ret;
    }

    /**
     * Converts each role model to its JSON map and keeps only the keys named in the schema. For
     * that reason, rolePermissions is flattened in createROForRole only when the schema lists it.
     */
    private List<ResourceObject> buildAzureRoleObjects(List<AzureDirectoryRole> roleDefinitions) {
        List<ResourceObject> azureADRoleObjects = new ArrayList<>();
        roleDefinitions.forEach(roleDef -> {
            Map<String, Object> roleMap = JsonUtil.toMap(roleDef.toJson());
            roleMap.keySet().retainAll(getSchema().getAttributeNames());
            azureADRoleObjects.add(createROForRole(roleMap));
        });
        return azureADRoleObjects;
    }

    @Override
    public Iterator<ResourceObject> iterateNextPage() throws ConnectorException {
        return null;
    }

    /**
     * Builds a single filtered GET on roleDefinitions against the schema's identity attribute. For
     * example, identity "Ops's" with a displayName identity gives "$filter=displayName" followed
     * by the URL-encoded form of " eq 'Ops''s'". URLEncoder form-encodes spaces as "+", and the
     * attribute name and "$filter=" are not encoded.
     */
    @Override
    public ResourceObject getObject(String identity, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
        try {
            String endpoint = "/roleManagement/directory/roleDefinitions?$filter=";
            endpoint = getEndpointBasedOnNativeId(endpoint);
            // Single quotes inside an OData string literal are escaped by doubling them
            String request = getEndpointBaseURL() + getApiVersion() + endpoint +
                    URLEncoder.encode(" eq " + String.format("'%s'", identity == null ? null : identity.replace("'", "''")), "UTF-8");

            HttpRequest httpRequest = new HttpRequest(HttpMethod.GET.toString(), request);
            httpRequest.setMaxRetryCount(ROLE_MAX_RETRY_COUNT);

            HttpResponse<AzureDirectoryRoles> response = requestExecutor.executeRequestWithRetry(httpRequest, AzureDirectoryRoles.class);
            if (response.isSuccessful()) {
                logger.info(() -> "Call to get role succeeded for the request " + request);
                // getROForRole decides between not found, ambiguous and a single match.
                return getROForRole(response, identity);
            } else if (404 == response.getResponseCode()) {
                logger.warn(() -> "No role found with id as  " + identity);
                throw new ObjectNotFoundException("No role found with id as  " + identity + ". " + AzureADFunctions.getErrorMessage(response));
            }
            throw new ConnectorException("Call to get role failed :" + AzureADFunctions.getErrorMessage(response));
        } catch (Exception ex) {
            // Not-found errors pass through unchanged, other ConnectorExceptions are logged and
            // rethrown, and any other exception is wrapped using only its message.
            if (ex instanceof ObjectNotFoundException) {
                throw (ObjectNotFoundException) ex;
            } else if (ex instanceof ConnectorException) {
                logger.error(() -> "Get operation failed for role object with native id :: " + identity);
                throw (ConnectorException) ex;
            } else {
                throw new ConnectorException(ex.getMessage());
            }
        }
    }

    /**
     * Requires exactly one role definition in the response. An empty list throws
     * ObjectNotFoundException and two or more throw ConnectorException. A single match is
     * converted through buildAzureRoleObjects.
     */
    protected ResourceObject getROForRole(HttpResponse<AzureDirectoryRoles> response, String identity) throws ConnectorException {

        AzureDirectoryRoles roleDefinitions = response.getResponse();
        List<ResourceObject> azureADRolesRO = null;
        List<AzureDirectoryRole> azureADRoles = roleDefinitions.getRoleDefinitions();
        if (azureADRoles.isEmpty()) {
            logger.warn(() -> "No role found with id as " + identity);
            throw new ObjectNotFoundException("No role found with id as  " + identity + ". " + AzureADFunctions.getErrorMessage(response));
        } else if (azureADRoles.size() > 1) {
            logger.error(() -> "More than one role found with native id as  " + identity);
            throw new ConnectorException("More than one role found with native id as  " + identity);
        }

        if (!Util.isEmpty(azureADRoles)) {
            azureADRolesRO = buildAzureRoleObjects(azureADRoles);
        }
        return azureADRolesRO!=null? azureADRolesRO.get(0):null;
    }

    /**
     * The comparison ignores case, and any identity attribute other than displayName falls back to
     * id. An endpoint ending in "$filter=" thus becomes "$filter=displayName" or "$filter=id".
     */
    protected String getEndpointBasedOnNativeId(String endpoint) {

        String nativeId = getSchema().getIdentityAttribute();
        if (ATT_DISPLAY_NAME.equalsIgnoreCase(nativeId)) {
            endpoint = endpoint + ATT_DISPLAY_NAME;
        } else {
            endpoint = endpoint + ATT_ID;
        }
        return endpoint;
    }

    /**
     * An AccountRequest means granting or revoking directory roles for the principal in nativeId;
     * any other request acts on a role definition. Create on an AccountRequest goes to assignment
     * only when nativeId is present; otherwise a definition is created. Modify on an
     * AccountRequest always goes to assignment, so a missing nativeId fails there with
     * InvalidRequestException.
     */
    @Override
    public ProvisioningResult provision(AbstractRequest abstractRequest, String nativeId) throws ConnectorException, GeneralException {

        if (abstractRequest == null) {
            throw new InvalidRequestException("Null request in provisioning plan.");
        }

        switch (abstractRequest.getOp()) {

            case Create:
                if (abstractRequest instanceof AccountRequest && Util.isNotNullOrEmpty(nativeId)) {
                    handleEntitlementProvisioningToAccount(abstractRequest, nativeId);
                } else {
                    createRole(abstractRequest);
                }
                break;
            case Modify:
                if (abstractRequest instanceof AccountRequest) {
                    handleEntitlementProvisioningToAccount(abstractRequest, nativeId);
                } else {
                    if (Util.isNullOrEmpty(nativeId)) {
                        nativeId = abstractRequest.getNativeIdentity();
                    }
                    modifyRole(abstractRequest, nativeId);
                }
                break;
            case Delete:
                deleteRole(abstractRequest);
                break;
            // Other operations change nothing and return whatever result the request already
            // holds.
            default:
                break;
        }

        // Account-request handling records results on each attribute request, so the value
        // returned here is whatever result the request itself already held.
        return abstractRequest.getResult();
    }

    /**
     * PATCHes a role definition with the supported attribute requests of the request. Bad input
     * throws InvalidRequestException, while HTTP and conversion failures are recorded as a failed
     * result on the request.
     */
    protected void modifyRole(AbstractRequest abstractRequest, String nativeId) throws ConnectorException {

        // A null nativeId together with empty attribute requests produces the message suffix " ::
        // nativeId not received :: received empty attribute requests".
        if (null == abstractRequest || Util.isNullOrEmpty(nativeId) || Util.isEmpty(abstractRequest.getAttributeRequests())) {
            logger.error(() -> "Invalid request received for role modification");
            StringBuilder errorBuilder = new StringBuilder();
            if (Util.isNullOrEmpty(nativeId)) {
                errorBuilder.append(" :: nativeId not received");
            } else {
                errorBuilder.append(" :: for group :: ").append(nativeId);
            }
            if (null == abstractRequest) {
                errorBuilder.append(" :: received null request");
            } else if (Util.isEmpty(abstractRequest.getAttributeRequests())) {
                errorBuilder.append(" :: received empty attribute requests");
            }
            throw new InvalidRequestException("Invalid request received for provisioning :: " + errorBuilder);
        }

        // Unsupported attribute requests are dropped here, and each one gets its own failed
        // result.
        List<AttributeRequest> attributeRequest = this.filterSupportedRequestsForRoleModify(abstractRequest, getNativeIdentityAttr(), getSchema().getAttributeNames());
        boolean validRequest = false;
        if (!Util.isEmpty(attributeRequest)) {
            // Collectors.toMap throws IllegalStateException when two attribute requests share a
            // name and NullPointerException on a null value. Both are recorded as a failed result.
            Map<String, Object> role;
            try {
                // Attribute names become the keys of the PATCH body, for example {description=new
                // text}.
                role = attributeRequest.stream().collect(Collectors.
                        toMap(AttributeRequest::getName, AttributeRequest::getValue));
            } catch (RuntimeException e) {
                setModifyFailedResult(abstractRequest, nativeId, e);
                return;
            }
            if (!Util.isEmpty(role)) {
                try {
                    // The PATCH path needs the definition id, so a display-name identity is looked
                    // up first through getObject.
                    if (ATT_DISPLAY_NAME.equalsIgnoreCase(getNativeIdentityAttr())) {
                        nativeId = getRoleDefinitionIdForRole(nativeId);
                    }
                    StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
                    endpoint.append(getApiVersion()).append(URI_REQUEST_ROLE_DEFINITION).append("/");
                    endpoint.append(nativeId);
                    HttpRequest httpRequest = new HttpRequest(HttpMethod.PATCH.toString(), endpoint.toString(), role);
                    httpRequest.setMaxRetryCount(ROLE_MAX_RETRY_COUNT);
                    logger.info(() -> "API endpoint to modify role: " + endpoint);
                    // Set once the request is built, so a failed send keeps the exception result
                    // instead of being replaced by the generic result below.
                    validRequest = true;

                    HttpResponse<Void> response = requestExecutor.executeRequestWithRetry(httpRequest, Void.class);
                    if (null == response || !response.isSuccessful()) {
                        if (404 == response.getResponseCode()) {
                            // Thrown inside the try, so a not-found response ends up recorded by
                            // setModifyFailedResult rather than propagating.
                            throw new ObjectNotFoundException("No role found with native id as  " + nativeId
                                    + ". " + AzureADFunctions.getErrorMessage(response));
                        }
                        throw new ConnectorException("Call to modify role failed for :" + nativeId + " with error :: "
                                + AzureADFunctions.getErrorMessage(response));
                    } else {
                        ProvisioningResult result = new ProvisioningResult();
                        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        abstractRequest.setResult(result);
                        String loggingNativeId = nativeId;
                        logger.info(() -> "Call to modify role succeeded for :: " + loggingNativeId);
                    }
                } catch (Exception e) {
                    setModifyFailedResult(abstractRequest, nativeId, e);
                }
            }
        }
        // Reached when every attribute request was filtered out or the built map was empty. The
        // request then gets a failed result naming the role.
        if (!validRequest) {
            String loggingNativeId = nativeId;
            logger.warn(() -> "No suitable attribute requests received for role modification :: " + loggingNativeId);
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError("No suitable attribute requests received for role modification :: " + loggingNativeId);
            abstractRequest.setResult(result);
        }
    }

    /**
     * Logs the error and replaces any earlier result on the request with a failed one that carries
     * the exception message.
     */
    private void setModifyFailedResult(AbstractRequest abstractRequest, String nativeId, Exception e) {
        logger.error(() -> "An exception occurred while modifying role : " + nativeId + " Error :: " + e.getMessage(), e);
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_FAILED);
        result.addError("An exception occurred while modifying role : " + nativeId + " Error :: " + e.getMessage());
        abstractRequest.setResult(result);
    }

    /**
     * Keeps the attribute requests whose name matches a supported attribute, ignoring case. Each
     * rejected one is marked failed on the attribute request itself, so the caller still sees why
     * it was skipped. A null request or empty attribute list yields an empty list.
     */
    protected List<AttributeRequest> filterSupportedRequestsForRoleModify(AbstractRequest abstractRequest,
                                                                          String nativeIdentityAttr, List<String> schemaAttributes) {
        if (null == abstractRequest || Util.isEmpty(abstractRequest.getAttributeRequests())) {
            return Collections.<AttributeRequest>emptyList();
        }

        List<String> supportedAttributesToModify = getSupportedAttributesInModify(nativeIdentityAttr, schemaAttributes);
        List<AttributeRequest> filteredAttributeRequests = new ArrayList<>();
        for (AttributeRequest attributeRequest : Util.safeIterable(abstractRequest.getAttributeRequests())) {
            if (supportedAttributesToModify.stream().anyMatch(supportedAttributeToModify ->
                    supportedAttributeToModify.equalsIgnoreCase(attributeRequest.getName()))) {
                filteredAttributeRequests.add(attributeRequest);
            } else {
                ProvisioningResult result = new ProvisioningResult();
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError("Attribute :: " + attributeRequest.getName() + " is not supported for modify role requests");
                attributeRequest.setResult(result);
            }
        }
        return filteredAttributeRequests;
    }

    /**
     * Copies the schema attributes and removes rolePermissions and isBuiltIn, plus displayName
     * when it is the identity. For example, schema [id, displayName, description, rolePermissions,
     * isBuiltIn] with a displayName identity leaves [id, description]. These removals use
     * List.remove, which matches exact case.
     */
    protected List<String> getSupportedAttributesInModify(String nativeIdentityAttr, List<String> schemaAttributes) {
        // With no identity attribute or no schema attributes, nothing is supported, so every
        // modify attribute request is rejected.
        if (Util.isNullOrEmpty(nativeIdentityAttr) || Util.isEmpty(schemaAttributes)) {
            return Collections.<String>emptyList();
        }

        List<String> supportedAttributesForRoleModify = new ArrayList<>();
        supportedAttributesForRoleModify.addAll(schemaAttributes);
        if (ATT_DISPLAY_NAME.equalsIgnoreCase(nativeIdentityAttr)) {
            supportedAttributesForRoleModify.remove(ATT_DISPLAY_NAME);
        }
        supportedAttributesForRoleModify.remove(ATT_ROLE_PERMISSIONS);
        supportedAttributesForRoleModify.remove(ATT_IS_BUILT_IN);
        return supportedAttributesForRoleModify;
    }

    /**
     * Sends one roleAssignments call per role value found in each "roles" attribute request. Add
     * becomes a POST and Remove a DELETE of the matching assignment. Each attribute request gets
     * its own result. A failure on one role value stops the remaining values of that attribute
     * request, but the other attribute requests are still processed.
     */
    protected void handleEntitlementProvisioningToAccount(AbstractRequest abstractRequest, String principalId) throws ConnectorException {

        if (null == abstractRequest || Util.isNullOrEmpty(principalId) || Util.isEmpty(abstractRequest.getAttributeRequests())) {
            logger.error(() -> "Invalid request received for account modification");
            StringBuilder errorBuilder = new StringBuilder();
            if (Util.isNullOrEmpty(principalId)) {
                errorBuilder.append(" :: nativeId not received");
            } else {
                errorBuilder.append(" :: for user :: ").append(principalId);
            }
            if (null == abstractRequest) {
                errorBuilder.append(" :: received null request");
            } else if (Util.isEmpty(abstractRequest.getAttributeRequests())) {
                errorBuilder.append(" :: received empty attribute requests");
            }
            throw new InvalidRequestException("Invalid request received for provisioning :: " + errorBuilder);
        }

        List<AttributeRequest> roleList = this.fetchRoleAssignmentAttributeRequests(abstractRequest);
        if (!Util.isEmpty(roleList)) {
            for (AttributeRequest entitlementRequest : Util.safeIterable(roleList)) {
                // One result is shared by all role values of this attribute request. It is marked
                // committed after each success, and a later failure overwrites it as failed.
                ProvisioningResult result = new ProvisioningResult();
                try {
                    List<String> roleIdList = Util.otol(entitlementRequest.getValue());
                    Operation operation = entitlementRequest.getOp();
                    String roleDefinitionId = null;
                    HttpRequest<?> httpRequest;
                    HttpResponse<HashMap> response;
                    for (String curRoleId : Util.safeIterable(roleIdList)) {

                        StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
                        endpoint.append(getApiVersion()).append(URI_REQUEST_ROLE_ASSIGNMENT);

                        // Resolves a display name to a definition id when the identity is
                        // displayName; otherwise the value is used as it stands.
                        roleDefinitionId = prepareRoleDefinitionId(curRoleId, getNativeIdentityAttr(), principalId);
                        switch (operation) {
                            case Add:
                                httpRequest = createHTTPRequestForAddEntitlement(principalId, roleDefinitionId,
                                        endpoint.toString());
                                break;
                            case Remove:
                                httpRequest = createHTTPRequestForRemoveEntitlement(principalId, roleDefinitionId,
                                        endpoint.toString());
                                break;
                            // Only Add and Remove are handled. Any other operation fails this
                            // attribute request through the catch below.
                            default:
                                throw new Exception("Operation not supported for entitlement provisioning. Operation : "
                                        + operation + " , not performed while provisioning Azure AD Roles for user : " + principalId);
                        }
                        // The builders return null when an argument is empty, for example when a
                        // role name resolves to no id; that role value is then skipped without a
                        // result change.
                        if (null != httpRequest) {
                            String loggingRoleDefId = roleDefinitionId;
                            logger.info(() -> "Performing entitlement provisioning :: Operation :" + operation
                                    + " for user : " + principalId + ", with role : " + loggingRoleDefId);

                            httpRequest.setMaxRetryCount(ROLE_MAX_RETRY_COUNT);
                            response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
                            if (null != response && response.isSuccessful()) {
                                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                                entitlementRequest.setResult(result);
                            } else {
                                throw new Exception("Error occurred while role assignment :: "
                                        + AzureADFunctions.getErrorMessage(response));
                            }
                        }
                    }
                } catch (Exception e) {

                    logger.error(() -> "Failure occurred during role assignment :: " + e.getMessage(), e);
                    result.setStatus(ProvisioningResult.STATUS_FAILED);
                    result.addError("Failure occurred during role assignment :: " + e.getMessage());
                    entitlementRequest.setResult(result);
                }
            }
        }
    }

    /**
     * Selects only the attribute requests named "roles", ignoring case; a null request yields an
     * empty list.
     */
    protected List<AttributeRequest> fetchRoleAssignmentAttributeRequests(AbstractRequest abstractRequest) {

        if (null == abstractRequest) {
            return Collections.<AttributeRequest>emptyList();
        }

        List<AttributeRequest> roleList = new ArrayList<>();
        for (AttributeRequest request : abstractRequest.getAttributeRequests()) {
            if ("roles".equalsIgnoreCase(request.getName())) {
                roleList.add(request);
            }
        }
        return roleList;
    }

    /**
     * Checks that the principal, the role value and the identity attribute are all present, then
     * turns a role display name into its definition id. Lookup failures are rethrown with the
     * principal in the message and the original exception kept as the cause.
     */
    protected String prepareRoleDefinitionId(String roleDefinitionId, String nativeIdentityAttr, String principalId) throws Exception {

        if (Util.isNullOrEmpty(principalId) || Util.isNullOrEmpty(roleDefinitionId)
                || Util.isNullOrEmpty(nativeIdentityAttr)) {
            throw new Exception("Possible reasons for failure: 1) Invalid UserID or RoleDefinitionID 2) NativeIdentity for Role Schema not configured properly ");
        }
        try {
            // Roles identified by display name are resolved to their role definition id
            if (Util.isNotNullOrEmpty(roleDefinitionId) && ATT_DISPLAY_NAME.equalsIgnoreCase(nativeIdentityAttr)) {
                roleDefinitionId = getRoleDefinitionIdForRole(roleDefinitionId);
            }
        } catch (Exception e) {
            throw new Exception("Received invalid or ambiguous role assignment for the user: " + principalId + " Error :: " + e.getMessage(), e);
        }
        return roleDefinitionId;
    }


    /**
     * Builds the POST body {roleDefinitionId, principalId, directoryScopeId}. In Graph, a
     * directoryScopeId of "/" makes the assignment tenant-wide. Any empty argument returns null
     * instead of a request.
     */
    protected HttpRequest<?> createHTTPRequestForAddEntitlement(String principalId, String roleDefinitionId,
                                                                String endpoint) throws Exception {

        HttpRequest<?> request = null;
        if (Util.isNullOrEmpty(principalId) || Util.isNullOrEmpty(roleDefinitionId)
                || Util.isNullOrEmpty(endpoint)) {
            return request;
        }
        String directoryScopeId = "/";

        Map<String, String> roleAssignmentPayload = new HashMap<String, String>();
        roleAssignmentPayload.put("roleDefinitionId", roleDefinitionId);
        roleAssignmentPayload.put("principalId", principalId);
        roleAssignmentPayload.put("directoryScopeId", directoryScopeId);
        request = new HttpRequest<Map<String, String>>(HttpMethod.POST.toString(), endpoint,
                roleAssignmentPayload);
        return request;
    }

    /**
     * Removing a role needs the assignment id, not the definition id, so the matching assignment
     * is found first. The DELETE then goes to "<roleAssignments URL>/<assignmentId>". A missing id
     * throws, and empty arguments return null.
     */
    protected HttpRequest<?> createHTTPRequestForRemoveEntitlement(String principalId, String roleDefinitionId,
                                                                   String url) throws Exception {

        HttpRequest<?> request = null;
        if (Util.isNullOrEmpty(principalId) || Util.isNullOrEmpty(roleDefinitionId)
                || Util.isNullOrEmpty(url)) {
            return request;
        }

        String roleAssignmentId = getRoleAssignmentIdFor(principalId, roleDefinitionId);

        if (Util.isNullOrEmpty(roleAssignmentId)) {
            throw new Exception("Could not find Role Assignment Id for user : " + principalId
                    + ", and Role Definition Id " + roleDefinitionId);
        }
        String loggingRoleAssignmentId = roleAssignmentId;
        logger.info(() -> "Performing entitlement removal for user : " + principalId + ", with role assignment id : "
                + loggingRoleAssignmentId);
        StringBuilder endpoint = new StringBuilder(url);
        endpoint.append("/").append(roleAssignmentId);
        request = new HttpRequest<>(HttpMethod.DELETE.toString(), endpoint.toString(), null);
        return request;
    }


    /**
     * Resolves through getObject, which filters on the schema's identity attribute, so a name is
     * only matched when that attribute is displayName. An empty name returns null, and no match
     * surfaces as the ObjectNotFoundException thrown by getObject.
     */
    protected String getRoleDefinitionIdForRole(String roleDisplayName) throws Exception {

        if (Util.isNullOrEmpty(roleDisplayName)) {
            return null;
        }
        String id = null;
        logger.info(() -> "Fetching role definition id for role name: " + roleDisplayName);
        ResourceObject roleObject = this.getObject(roleDisplayName, null);
        if (null != roleObject) {
            id = Util.otos(roleObject.get(ATT_ID));
            String loggingId = id;
            logger.info(() -> "Received role definition id as : " + loggingId + " for role with name: " + roleDisplayName);
        }
        return id;
    }

    /**
     * Queries roleAssignments for the single assignment joining this principal and role definition
     * and returns its id. Zero or several matches, an unsuccessful call and an empty body all
     * throw.
     */
    protected String getRoleAssignmentIdFor(String principalId, String roleDefinitionId) throws Exception {

        String roleAssignmentId = "";
        StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
        endpoint.append(getApiVersion()).append(URI_REQUEST_ROLE_ASSIGNMENT);

        HttpRequest<?> httpRequest = createHTTPRequestToFindRoleAssignmentId(principalId, roleDefinitionId, endpoint.toString());
        if (null == httpRequest) {
            throw new Exception("Fatal :: Internal Unknown Server Error !!!");
        }
        logger.info(() -> "Fetching role assignment id for role definition id: " + roleDefinitionId +
                " and user :: " + principalId);

        HttpResponse<Map> response = requestExecutor.executeRequestWithRetry(httpRequest, Map.class);
        // A usable response must be successful and carry a non-empty body that contains a "value"
        // key.
        if (null != response && response.isSuccessful() && !Util.isEmpty(response.getResponse())
                && response.getResponse().containsKey("value")) {
            List<Map<String, Object>> responseValue = (List<Map<String, Object>>)response.getResponse().get("value");

            if (Util.isEmpty(responseValue) || responseValue.size() > 1) {
                throw new Exception("Invalid response received while fetching the roleAssignment id for user: "
                        + principalId +
                        " and roleDefinitionId : " + roleDefinitionId +
                        ", the search either returned empty or more that 1 values were returned by the filter.");
            }

            Map<String, Object> assignmentEntry = responseValue.get(0);
            roleAssignmentId = Util.otos(assignmentEntry.get(ATT_ID));
            return roleAssignmentId;
        } else {
            // An unsuccessful response reports Graph's error message. A null response, or a
            // successful one with no body or no "value" key, reports the generic empty-response
            // text.
            String error = "";
            if(null != response && !response.isSuccessful()) {
                error = AzureADFunctions.getErrorMessage(response);
            } else {
                error = "Received empty response from source. Failed to get requested value.";
            }
            throw new Exception("Failed to find roleAssignmentId for user : " + principalId
                    + " and role : " + roleDefinitionId + " Error occurred is :: "
                    + error);
        }
    }

    /**
     * Builds a GET whose filter joins both ids. For example, principal "u1" and role "r1" give
     * "(principalId eq 'u1') and (roleDefinitionId eq 'r1')", which is then URL-encoded as a
     * whole. Any empty argument returns null.
     */
    protected HttpRequest<?> createHTTPRequestToFindRoleAssignmentId(String principalId, String roleDefinitionId,
                                                                     String endpoint) throws Exception {

        HttpRequest<?> request = null;
        if (Util.isNullOrEmpty(principalId) || Util.isNullOrEmpty(roleDefinitionId)
                || Util.isNullOrEmpty(endpoint)) {
            return request;
        }
        StringBuilder endpointBuilder = new StringBuilder(endpoint);
        endpointBuilder.append("?").append("$filter=");

        // Single quotes inside OData string literals are escaped by doubling them
        StringBuilder filterBuilder = new StringBuilder();
        filterBuilder.append("(").append("principalId eq '").append(principalId.replace("'", "''")).append("')")
                .append(" and (");
        filterBuilder.append("roleDefinitionId eq '").append(roleDefinitionId.replace("'", "''")).append("')");

        endpointBuilder.append(URLEncoder.encode(filterBuilder.toString(), StandardCharsets.UTF_8.toString()));
        request = new HttpRequest<>(HttpMethod.GET.toString(), endpointBuilder.toString(), null);
        request.setMaxRetryCount(ROLE_MAX_RETRY_COUNT);
        return request;
    }

    /**
     * Without a nativeId, Create always creates a role definition. Modify on an AccountRequest
     * then fails validation, and Modify on any other request takes the request's own native
     * identity.
     */
    @Override
    public ProvisioningResult provision(AbstractRequest abstractRequest) throws ConnectorException, GeneralException {
        return provision(abstractRequest, null);
    }

    /**
     * @param roleMap the role attributes
     * @return role as RO
     */
    protected ResourceObject createROForRole(Map<String, Object> roleMap) {

        // Graph returns rolePermissions as objects, each holding an allowedResourceActions list.
        // These are flattened into one list of actions, so [{allowedResourceActions:[a,b]},
        // {allowedResourceActions:[c]}] becomes [a,b,c]. Entries with no actions add nothing.
        if (roleMap.get(ATT_ROLE_PERMISSIONS) != null) {
            List<Map<String, Object>> rolePermissions = (List<Map<String, Object>>) roleMap.get(ATT_ROLE_PERMISSIONS);
            List<Object> allowedResourceActions = new ArrayList<>();
            for (Map<String, Object> rolePermission : rolePermissions) {
                if(!Util.isEmpty(Util.otol(rolePermission.get(ATT_ALLOWED_RESOURCE_ACTIONS)))) {
                    allowedResourceActions.addAll(Util.otol(rolePermission.get(ATT_ALLOWED_RESOURCE_ACTIONS)));
                }
            }
            roleMap.put(ATT_ROLE_PERMISSIONS,allowedResourceActions);
        }
        // Identity and display values are read from the map using the schema's attribute names. If
        // the schema filter removed those keys, they come out null.
        ResourceObject ro = new ResourceObject((String) roleMap.get(getNativeIdentityAttr()),
                (String) roleMap.get(getDisplayAttribute()), getType(), roleMap);
        return ro;
    }

    /**
     * POSTs a new role definition built from the attribute requests and stores the created role,
     * converted to a ResourceObject, on the result. Every failure, including validation, is
     * recorded as a failed result on the request rather than thrown.
     */
    private void createRole(AbstractRequest request){

        ProvisioningResult result = new ProvisioningResult();
        List<AttributeRequest> roleAttributes = request.getAttributeRequests();
        Map<String,Object> permissionMap = new HashMap<>();
        List<Object> listOfPermissions = new ArrayList<>();

        try {
            // Two attribute requests with the same name make toMap throw IllegalStateException,
            // and a null value makes it throw NullPointerException. Both are caught below and
            // recorded as a failed result.
            Map<String, Object> role = roleAttributes.stream()
                    .collect(Collectors.toMap(AttributeRequest::getName, AttributeRequest::getValue));
            // Read before validation so that the 404 log line can name the role.
            String displayName = Util.otos(role.get(ATT_DISPLAY_NAME));
            ValidateRequestForCreateRole(role);
            // Rewraps the flat permission list into Graph's shape: ["a","b"] becomes
            // [{allowedResourceActions:[a,b]}].
            permissionMap.put(ATT_ALLOWED_RESOURCE_ACTIONS,Util.otol(role.get(ATT_ROLE_PERMISSIONS)));
            listOfPermissions.add(permissionMap);
            role.put(ATT_ROLE_PERMISSIONS,listOfPermissions);
            // Attributes outside the schema are dropped from the POST body, including
            // rolePermissions if the schema does not list it.
            role.keySet().retainAll(getSchema().getAttributeNames());

            StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
            endpoint.append(getApiVersion()).append(URI_REQUEST_ROLE_DEFINITION);

            HttpRequest httpRequest = new HttpRequest(HttpMethod.POST.toString(), endpoint.toString(), role);
            httpRequest.setMaxRetryCount(ROLE_MAX_RETRY_COUNT);
            logger.info(() -> "API endpoint to create role" + endpoint);
            HttpResponse<HashMap> response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
            if (response.isSuccessful()) {
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                Map<String,Object> roleCreated = (Map<String, Object>) response.getResponse();
                // The created role is trimmed to schema attributes, and createROForRole flattens
                // its permissions back into a single list.
                roleCreated.keySet().retainAll(getSchema().getAttributeNames());
                result.setObject(createROForRole(roleCreated));
                request.setResult(result);
            } else if(404 == response.getResponseCode()) {
                logger.warn(() -> "No role found with displayName as  " + displayName);
                throw new ObjectNotFoundException("No role found with displayName as  " + role.get(ATT_DISPLAY_NAME) + ". "
                        + AzureADFunctions.getErrorMessage(response));
            } else {
                throw new ConnectorException("Call to create role failed :" + AzureADFunctions.getErrorMessage(response));
            }

        }catch (Exception e) {
            logger.error(() -> "Role create operation failed. ", e);
            result.addError("Role create operation failed. " + e.getMessage());
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            request.setResult(result);
        }
    }

    /**
     * DELETEs a role definition by the request's native identity. For a displayName identity, the
     * definition is first fetched to get its id. Failures, including a missing native identity or
     * an unknown role, are recorded on the request.
     */
    private void deleteRole(AbstractRequest request) {
        ProvisioningResult result = new ProvisioningResult();
        String nativeId = request.getNativeIdentity();
        String nativeIdType = getSchema().getIdentityAttribute();
        try {
            validateNativeIdForRole(nativeId);

            StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
            endpoint.append(getApiVersion()).append(URI_REQUEST_ROLE_DEFINITION).append("/");

            // This comparison is exact-case, unlike the case-insensitive displayName checks
            // elsewhere in this class.
            if (ATT_DISPLAY_NAME.equals(nativeIdType)) {
                ResourceObject resourceObject = getObject(nativeId, null);
                HashMap listOfAttr = resourceObject.getAttributes();
                // The attribute map is trimmed to the schema, so the id is present only when the
                // schema lists "id".
                endpoint.append((String) listOfAttr.get(ATT_ID));
            } else {
                endpoint.append(nativeId);
            }
            HttpRequest httpRequest = new HttpRequest(HttpMethod.DELETE.toString(), endpoint.toString());
            httpRequest.setMaxRetryCount(ROLE_MAX_RETRY_COUNT);
            logger.info(() -> "API endpoint for Delete role" + endpoint);

            HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, Void.class);
            if (response.isSuccessful()) {
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                request.setResult(result);
                logger.info(() -> "Call to delete role succeeded : " + nativeId);
            } else if (404 == response.getResponseCode()) {
                logger.warn(() -> "No role found with id as  " + nativeId);
                throw new ObjectNotFoundException(nativeId + " not found !" + AzureADFunctions.getErrorMessage(response));
            } else {
                throw new ConnectorException("Call to delete role failed :" + AzureADFunctions.getErrorMessage(response));
            }
        } catch (Exception ex) {
            logger.error(() -> "Role delete operation failed. ", ex);
            result.addError("Role delete operation failed. " + ex.getMessage());
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            request.setResult(result);
        }
    }

    /**
     * Rejects a null or empty native identity with InvalidRequestException before any URL is
     * built.
     */
    private void validateNativeIdForRole(String nativeId) throws InvalidRequestException {
        if (Util.isNullOrEmpty(nativeId)) {
            throw new InvalidRequestException(
                    "Native ID is mandatory to perform role provisioning operations.");
        }
    }

    /**
     * Requires a non-empty displayName and a non-null rolePermissions value. An empty permissions
     * list still passes and is wrapped as a permission entry with no actions.
     */
    private void ValidateRequestForCreateRole(Map<String, Object> role) throws InvalidRequestException {
        if (Util.isNullOrEmpty(Util.otos(role.get(ATT_DISPLAY_NAME)))) {
            throw new InvalidRequestException(
                    "displayName is mandatory to create a role.");
        }else if (role.get(ATT_ROLE_PERMISSIONS) == null) {
            throw new InvalidRequestException(
                    "role Permissions are required to create role");
        }
    }

}
