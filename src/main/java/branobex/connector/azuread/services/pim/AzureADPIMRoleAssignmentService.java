/*
 * Handles Azure AD PIM directory roles for the connector, both by aggregating role definitions and
 * by provisioning active (assignment) and eligible roles for users through Microsoft Graph
 * schedule-request endpoints. Provisioning goes from provision into one of four public
 * create/remove methods, which all funnel into invokePIMEntitlementRequest; it builds one request
 * body per role id with createPIMRequest and POSTs it. Membership reads list a user's schedule
 * instances and keep only direct ones. Aggregation through iterate is paged and stateful: each
 * call fetches one page using the stored next link and marks the activity completed once no next
 * link remains.
 */
package branobex.connector.azuread.services.pim;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.model.v1.AzureADRoleDefinition;
import branobex.connector.azuread.model.v1.AzureADRoleDefinitions;
import branobex.connector.azuread.model.v1.pim.AzureADRoleInstance;
import branobex.connector.azuread.model.v1.pim.AzureADRoleInstances;
import branobex.connector.azuread.model.v1.pim.AzureADRoleRequest;
import branobex.connector.azuread.services.AzureBaseService;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;

/**
 * Azure AD PIM (Privileged Identity Management) Role assignment specific provisioning methods.
 */
public class AzureADPIMRoleAssignmentService extends AzureBaseService {
    private static final ConnectorLogger logger = ConnectorLogger.getLogger(AzureADPIMRoleAssignmentService.class);

    private static final String ATT_DISPLAY_NAME = "displayName";
    private static final String ATT_SCOPE = "scope";
    private static final String SCOPE_DIRECTORY = "Directory";
    private static final String DISPLAY_NAME_DELIMITER = " [on] ";
    private static final String ATT_ROLE_NAME = "roleName";
    /**
     * Set as the API version in the constructor, so Graph calls here use the beta path unless
     * something later changes it.
     */
    private static final String DEFAULT_MSGRAPH_VERSION = "beta";
    /**
     * Relative resource names handed to AzureADFunctions.listAzureADRoleInstanceForUser to read a
     * user's eligible or active role instances.
     */
    private static final String URI_REQUEST_ELIGIBILITY_INSTANCES = "roleEligibilityScheduleInstances";
    private static final String URI_REQUEST_ASSIGNMENT_INSTANCES = "roleAssignmentScheduleInstances";

    /**
     * Full request paths appended after base URL and version; createPIMRequest also takes segment
     * 3 of these paths as the schedule type.
     */
    private static final String URI_REQUEST_ASSIGNMENT_REQUESTS = "/roleManagement/directory/roleAssignmentScheduleRequests";
    private static final String URI_REQUEST_ELIGIBILITY_REQUESTS = "/roleManagement/directory/roleEligibilityScheduleRequests";
    private static final String ADMIN_ASSIGN_ACTION = "AdminAssign";

    private static final String ADMIN_REMOVE_ACTION = "AdminRemove";

    /**
     * Only attribute requests with these names, compared case-insensitively, are provisioned or
     * read; any other name is skipped.
     */
    private static final String SCHEMA_ATT_ACTIVE_ROLES = "azureADActiveRoles";
    private static final String SCHEMA_ATT_ELIGIBLE_ROLES = "azureADEligibleRoles";


    String DEFAULT_BASE_URL = "https://graph.microsoft.com/";

    /**
     * Paging state shared across iterate calls: the next link from the previous page, and the page
     * size passed on every role-definition fetch.
     */
    private String _nextLink = null;
    private int _pageSize = 0;


    private AzureADConnector connectorInstance = null;
    private String azureADRolesFilter;


    public AzureADPIMRoleAssignmentService(HttpRequestExecutor requestExecutor, AzureADConnector connectorInstance) {
        super(requestExecutor);

        setApiVersion(DEFAULT_MSGRAPH_VERSION);
        this.connectorInstance = connectorInstance;
        // Without a connector instance the configured base is empty, so the default base URL is
        // used.
        String baseURL = connectorInstance != null ? connectorInstance.getStringAttribute("msGraphResourceBase") : "";
        if (Util.isNotNullOrEmpty(baseURL)) {
            // A trailing slash is added because endpoints are built by plain concatenation of
            // base, version and path; a base ending in "/graph" would become "/graph/" before
            // "beta" is appended.
            baseURL = baseURL.endsWith("/") ? baseURL : baseURL + "/";
            setEndpointBaseURL(baseURL);
        } else {
            setEndpointBaseURL(DEFAULT_BASE_URL);
        }
        this._pageSize = 0;

    }

    public AzureADPIMRoleAssignmentService(HttpRequestExecutor requestExecutor, AzureADConnector connectorInstance, String azureADRolesFilter) {
        this(requestExecutor, connectorInstance);
        // Kept and passed to AzureADFunctions.getAzureADRoles on every page fetched by iterate.
        this.azureADRolesFilter = azureADRolesFilter;
    }

    /**
     * Method to provision/deprovision PIM role assignment and eligibility requests
     * for a user. Each matching attribute request is turned into PIM role requests
     * and the response is handled.
     *
     * @param abstractRequest Mandatory. The AbstractRequest object containing the attribute requests
     * @param userId          The unique identity of underlying System
     * @return ProvisioningResult returns a provisioning result
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan.AbstractRequest abstractRequest, String userId) {
        return provisionRoleAssignmentRequest(abstractRequest, userId);
    }

    private ProvisioningResult provisionRoleAssignmentRequest(ProvisioningPlan.AbstractRequest abstractRequest, String userId) {
        // Results are recorded per attribute request; the loop itself never stops early.
        for (ProvisioningPlan.AttributeRequest request : Util.safeIterable(abstractRequest.getAttributeRequests())) {
            // Attribute requests already marked failed, case-insensitively, are not retried here.
            if (request.getResult() != null && "failed"
                    .equalsIgnoreCase(request.getResult().getStatus())) continue;

            try {
                if (null != request && (SCHEMA_ATT_ACTIVE_ROLES.equalsIgnoreCase(request.getName())
                        || SCHEMA_ATT_ELIGIBLE_ROLES.equalsIgnoreCase(request.getName()))) {
                    // The request values become the role definition ids; the attribute name then
                    // picks the active or eligible endpoint and the operation picks assign or
                    // remove.
                    List<String> roleIds = AzureUtils.getRequestValuesAsList(request);
                    switch (request.getOp()) {
                        case Add:
                            if (SCHEMA_ATT_ACTIVE_ROLES.equalsIgnoreCase(request.getName()))
                                createPIMRoleAssignmentRequest(request, userId, roleIds);
                            else
                                createPIMRoleEligibilityRequest(request, userId, roleIds);
                            break;

                        case Remove:
                            if (SCHEMA_ATT_ACTIVE_ROLES.equalsIgnoreCase(request.getName()))
                                removePIMRoleAssignmentFromUser(request, userId, roleIds);
                            else
                                removePIMRoleEligibilityFromUser(request, userId, roleIds);
                            break;

                        default:
                            // Set and other operations end here and are caught below, so they mark
                            // only this attribute request as failed.
                            throw new InvalidRequestException("unsupported operation type for Azure AD PIM roles - " + request.getOp());
                    }
                }
            } catch (Exception ex) {
                // Any exception, including the unsupported-operation one, is written as an error
                // on this attribute request and the next request is still processed.
                AzureUtils.setErrorInRequest(request, "Failed to provision Azure AD PIM roles - " + ex.getMessage());
            }

        }//end of attr requests iteration

        // The abstract request's result is returned as it stands; the outcome of each role change
        // lives on its attribute request.
        return abstractRequest.getResult();

    }

    /**
     * This call can be invoked to create a PIM eligibility request for a user and a list of roles. This is identity-governance related operation
     */
    public void createPIMRoleEligibilityRequest(ProvisioningPlan.AttributeRequest request, String nativeIdentifier, List<String> roleIds) {
        invokePIMEntitlementRequest(request, nativeIdentifier, roleIds, URI_REQUEST_ELIGIBILITY_REQUESTS, ADMIN_ASSIGN_ACTION, true);
    }

    /**
     * This call can be invoked to create a PIM assignment request for a user and a list of roles. This is identity-governance related operation
     */
    public void createPIMRoleAssignmentRequest(ProvisioningPlan.AttributeRequest request, String nativeIdentifier, List<String> roleIds) {
        invokePIMEntitlementRequest(request, nativeIdentifier, roleIds, URI_REQUEST_ASSIGNMENT_REQUESTS, ADMIN_ASSIGN_ACTION, false);
    }

    /**
     * Remove PIM Role eligibility from a user.
     *
     * @param request          Attribute request to be provisioned.
     * @param nativeIdentifier UserId or User native identifier
     * @param roleIds          List of RoleDefinition Ids to be provisioned
     */
    public void removePIMRoleEligibilityFromUser(ProvisioningPlan.AttributeRequest request, String nativeIdentifier, List<String> roleIds) {
        invokePIMEntitlementRequest(request, nativeIdentifier, roleIds, URI_REQUEST_ELIGIBILITY_REQUESTS, ADMIN_REMOVE_ACTION, true);
    }

    /**
     * Remove PIM Role Assignment from a user.
     *
     * @param request          Attribute request to be provisioned.
     * @param nativeIdentifier UserId or User native identifier
     * @param roleIds          List of RoleDefinition Ids to be provisioned
     */
    public void removePIMRoleAssignmentFromUser(ProvisioningPlan.AttributeRequest request, String nativeIdentifier, List<String> roleIds) {
        invokePIMEntitlementRequest(request, nativeIdentifier, roleIds, URI_REQUEST_ASSIGNMENT_REQUESTS, ADMIN_REMOVE_ACTION, false);
    }

    /**
     * Get Azure AD Role memberships for user
     *
     * @param userId                      Target The unique identity of underlying System
     * @param azureADPIMSchemaAttributes  the list of attributes which need to be aggregated
     */

    public Map<String, List<String>> getMembershipDetailsForUser(String userId, List<String> azureADPIMSchemaAttributes) {
        // Keys are the caller's attribute names as given, so "azureadactiveroles" stays in that
        // spelling in the map.
        Map<String, List<String>> membershipMap = new HashMap<>();
        for (String pimEntitlement : Util.safeIterable(azureADPIMSchemaAttributes)) {
            try {
                List<String> azureADMemberships = new ArrayList<>();
                String restURI = null;
                // Eligible names read eligibility instances, active names read assignment
                // instances, and any other name skips to the next entry without a map entry.
                if (SCHEMA_ATT_ELIGIBLE_ROLES.equalsIgnoreCase(pimEntitlement))
                    restURI = URI_REQUEST_ELIGIBILITY_INSTANCES;
                else if (!SCHEMA_ATT_ACTIVE_ROLES.equalsIgnoreCase(pimEntitlement)) continue;
                else restURI = URI_REQUEST_ASSIGNMENT_INSTANCES;

                AzureADRoleInstances roleInstances = AzureADFunctions.listAzureADRoleInstanceForUser(requestExecutor, getApiVersion(), getEndpointBaseURL(), userId, restURI);
                // Role instances with a member type other than "Direct" are dropped here, so an
                // instance with another member type does not appear.
                azureADMemberships.addAll(prepareMembershipIdsFromRoleInstances(roleInstances.getRoleInstances()));

                // Attributes with no direct memberships get no key at all, not an empty list.
                if (!Util.isEmpty(azureADMemberships)) {
                    membershipMap.put(pimEntitlement, azureADMemberships);
                }

            } catch (Exception e) {
                // A failure for one attribute is only logged, so the other attribute is still
                // fetched and a partial map is returned.
                logger.warn(() -> "Error occurred while fetching Azure AD PIM Membership for user - " +
                        userId + ". " + e.getMessage());
            }
        }

        return membershipMap;
    }

    /**
     * Builds a list of role definition ids and keeps repeats, so two direct instances of the same
     * role yield that id twice.
     */
    private List<String> prepareMembershipIdsFromRoleInstances(List<AzureADRoleInstance> listOfRoleInstance) {
        List<String> membershipIds = new ArrayList<>();
        for (AzureADRoleInstance roleInstance : Util.safeIterable(listOfRoleInstance)) {
            if (!"Direct".equalsIgnoreCase(roleInstance.getMemberType())) continue;//For now, direct assignments only

            String roleId = roleInstance.getRoleDefinitionId();
            membershipIds.add(roleId);
        }
        return membershipIds;
    }

    @Override
    public Iterator<ResourceObject> iterate(String filter, Map<String, Object> options) throws Exception {
        List<ResourceObject> azureADRolesRO = null;
        List<AzureADRoleDefinition> azureADRoles = null;
        try {
            // When the activity is already completed no fetch is made, azureADRoles stays null and
            // an empty iterator is returned.
            if (!isActivityCompleted()) {
                AzureADRoleDefinitions roleDefinitions = AzureADFunctions.getAzureADRoles(requestExecutor, getApiVersion()
                        , getEndpointBaseURL(), this._pageSize, this._nextLink, azureADRolesFilter);
                azureADRoles = roleDefinitions.getRoleDefinitions();
                this._nextLink = roleDefinitions.getNextPageLink();
            }

            if (!Util.isEmpty(azureADRoles) && !isActivityCompleted()) {
                azureADRolesRO = buildRoleAssignmentObjects(azureADRoles);
            }

            // Checked after the page is built, so the final page is still returned before later
            // calls stop.
            if (Util.isNullOrEmpty(this._nextLink))
                setActivityCompleted(true);
        } catch (Exception e) {
            logger.error(() -> "Error occurred while aggregating AzureAD PIM roles   ", e);
            // Errors are logged and rethrown as ConnectorException, unlike provisioning, which
            // records them on the request.
            throw new ConnectorException(e);
        }
        //iterate all objects here.
        return (azureADRolesRO != null) ? azureADRolesRO.iterator() : Collections.emptyIterator();

    }

    @Override
    public Iterator<ResourceObject> iterateNextPage() throws ConnectorException {
        return null;
    }

    @Override
    public ResourceObject getObject(String identity, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
        return null;
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan.AbstractRequest abstractRequest) throws ConnectorException,
            GeneralException {
        return null;
    }

    /**
     * Build role assignment resource objects from the given role definitions
     *
     * @param roleDefinitions to be added in result list
     */
    private List<ResourceObject> buildRoleAssignmentObjects(List<AzureADRoleDefinition> roleDefinitions) {
        List<ResourceObject> azureADRoleAssignmentObjects = new ArrayList<>();
        for (AzureADRoleDefinition roleDef : roleDefinitions) {
            Map<String, Object> roleMap = JsonUtil.toMap(roleDef.toJson());
            // Narrowing happens before the three puts below, so only schema attributes of the
            // definition survive while roleName, displayName and scope are always present.
            roleMap.keySet().retainAll(this.getSchema().getAttributeNames());
            //Adding additional fields and arranging the map to match the account schema
            roleMap.put(ATT_ROLE_NAME, roleMap.get(ATT_DISPLAY_NAME));
            // A role named "Reader" gets roleName "Reader", displayName "Reader [on] Directory"
            // and scope "Directory".
            roleMap.put(ATT_DISPLAY_NAME, roleMap.get(ATT_DISPLAY_NAME) + DISPLAY_NAME_DELIMITER + SCOPE_DIRECTORY);
            roleMap.put(ATT_SCOPE, SCOPE_DIRECTORY);

            //add to resourceObject list
            azureADRoleAssignmentObjects.add(new ResourceObject((String) roleMap.get(getNativeIdentityAttr())
                    , (String) roleMap.get(getDisplayAttribute()), getType(), roleMap));

        }

        return azureADRoleAssignmentObjects;

    }

    /**
     * Provisions the requested attributes in the managed system.
     *
     * @param request          Attribute request to be provisioned.
     * @param nativeIdentifier Native Identifier of the account to be updated.
     * @param roleIds          List<String> of roleIds to be added or removed
     * @param endpointURI      The REST API endpoint URL
     */
    private void invokePIMEntitlementRequest(ProvisioningPlan.AttributeRequest request, String nativeIdentifier, List<String> roleIds,
                                             String endpointURI, String action, boolean eligibilityReq) {

        // Set when any role fails; it decides only whether a committed result is stored at the
        // end.
        boolean error = false;
        // With base "…/", version "beta" and the assignment path, the URL is base +
        // "beta/roleManagement/directory/roleAssignmentScheduleRequests".
        StringBuilder endpoint = new StringBuilder(getEndpointBaseURL());
        endpoint.append(getApiVersion()).append(endpointURI);

        // One POST per role id; a failing role does not stop the others from being sent.
        for (String value : roleIds) {

            try {
                AzureADRoleRequest pimRequest = createPIMRequest(value, nativeIdentifier, action, request.getArguments(),
                        eligibilityReq); //pimRequest ready to be executed

                HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.POST.toString(), endpoint.toString(), pimRequest);
                // Retries are left to executeRequestWithRetry, capped at two for each role
                // request.
                httpRequest.setMaxRetryCount(2);
                HttpResponse response = requestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);

                if (response.isSuccessful()) {
                    logger.debug(() -> "Role Operation " + action + " completed successfully for role  " + value + "on nativeIdentity id : " + nativeIdentifier);
                } else {
                    // A non-successful response becomes an exception so it is handled the same way
                    // as build or network errors below.
                    throw new ConnectorException("Fail to provision PIM membership change for user " + nativeIdentifier +
                            ", role Id " + value + ". " + AzureADFunctions.getErrorMessage(response));
                }

            } catch (Exception ex) {
                // Each failure adds its own error to the same attribute request, so several failed
                // roles leave several messages.
                AzureUtils.setErrorInRequest(request, ex.getMessage());
                error = true;
            }
        }// end of for loop
        // A committed result is stored only when every role succeeded; with an empty role id list
        // no call is made and the request is still committed.
        if (!error) {
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus("committed");
            request.setResult(result);
        }
    }

    private AzureADRoleRequest createPIMRequest(String requestedRole, String nativeId, String action, Attributes metadata,
                                                boolean eligibilityRequest) throws InvalidRequestException {

        // Validation happens before any HTTP call, so a blank role id or native id fails just that
        // role through the caller's catch.
        if (Util.isNullOrEmpty(requestedRole) || Util.isNullOrEmpty(nativeId))
            throw new InvalidRequestException("Invalid account native id or role id supplied. Role Id : "
                    + requestedRole + " Native ID " + nativeId);

        // Splitting "/roleManagement/directory/roleEligibilityScheduleRequests" on "/" gives an
        // empty first element, so index 3 is "roleEligibilityScheduleRequests".
        String type = eligibilityRequest ? URI_REQUEST_ELIGIBILITY_REQUESTS.split("/")[3]
                : URI_REQUEST_ASSIGNMENT_REQUESTS.split("/")[3];

        AzureADRoleRequest pimRequest = new AzureADRoleRequest();
        pimRequest.setAction(action);
        // The native id is trimmed only here, after the emptiness check on the untrimmed value.
        pimRequest.setPrincipalId(nativeId.trim());
        pimRequest.setRoleDefinitionId(requestedRole);
        // "/" is the directory-wide scope, matching the "Directory" scope shown on aggregated role
        // objects.
        pimRequest.setDirectoryScopeId("/");
        // The justification and schedule settings come from the attribute request's arguments.
        pimRequest.setJustification(AzureUtils.readJustificationFromRequest(metadata, nativeId));
        // Remove requests carry no schedule info; assign requests get one built from the request
        // arguments and the schedule type above.
        pimRequest.setScheduleInfo("AdminRemove".equalsIgnoreCase(action) ? null:
                AzureUtils.prepareScheduleInfo(metadata, type, (connectorInstance != null ?
                        connectorInstance.getStringAttribute(""): null)));

        return pimRequest;
    }

}
