/*
 * Turns Azure management groups, subscriptions and resource groups into "azureRoleAssignment"
 * resource objects, one for each pairing of a scope with a role definition read at that scope. A
 * caller calls collectAzureRoleAssignemntObjects repeatedly and checks isActivityCompleted between
 * calls. Each call pops scope types off schemaObjectStack and issues page requests until some
 * objects are gathered or the work ends. The single nextPageLink field holds the paging position
 * of whichever type is current, so a type is left only once its pages run out. Subscription ids
 * gathered on the way feed the resource group pass, which reads them one subscription at a time.
 */
package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.model.v1.ListOfMap;
import branobex.connector.azuread.model.v1.ManagementGroupDescendant;
import branobex.connector.azuread.model.v1.ManagementGroupDescendants;
import branobex.connector.azuread.model.v1.ResourceGroup;
import branobex.connector.azuread.model.v1.ResourceGroups;
import branobex.connector.azuread.model.v1.RoleDefinition;
import branobex.connector.azuread.model.v1.RoleDefinitions;
import branobex.connector.azuread.model.v1.Subscription;
import branobex.connector.azuread.model.v1.Subscriptions;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ResourceObject;

public class RoleAssignmentAggregator {
    final String ATTR_ID = "id";
    final String ATTR_DISPLAY_NAME = "displayName";
    final String ATTR_RESOURCE = "resource";
    final String ATTR_ROLE_NAME = "roleName";
    final String GET_DESCENDANTS = "get_descendants";
    final String GET_ROLE_DEFINITIONS = "get_role_definitions";
    static final String MANAGEMENT_GROUP_TYPE = "Microsoft.Management/managementGroups";
    HttpRequestExecutor requestExecutor;
    /**
     * Paging link of the current type's list request. Null means the current list has no page
     * left, which lets the loop pop the next type and lets the resource group pass pop the next
     * subscription.
     */
    String nextPageLink;
    /**
     * Reused buffer for the role definitions of one scope. Callers clear it before each fetch so
     * that definitions from an earlier scope are not paired with the next one.
     */
    RoleDefinitions roleDefintions;
    String baseURL;
    List<ResourceObject> azureRoleAssignmentList;
    /**
     * Scope types still to visit, popped as managementGroup, then subscription, then
     * resourceGroup, leaving out any type the schema lacks.
     */
    Stack<String> schemaObjectStack = null;
    /**
     * Subscription ids whose resource groups are still to be read. It stays null unless
     * resourceGroup is in the schema; when it exists, the subscription pass also pushes onto it.
     */
    Stack<String> subscriptionIdStack = null;
    String currentObjectType = null;
    /**
     * Subscription whose resource groups are being paged. It is kept across calls so that a
     * pending next page is read for the same subscription.
     */
    String currentSubscriptionId = null;
    String rootManagementGroupId = null;
    List<String> subscriptionIdList = null;
    String rootManagementGroupDisplayName = null;
    /**
     * Set on every request as its retry limit, together with retryCodes.
     */
    int MAX_RETRY_COUNT = 3;
    List<Integer> retryCodes;
    boolean resourceGroupAggCompleted = true; // this is to handle the paging of res grps across subscriptions
    /**
     * retainAll in the constructor keeps this order whatever order the schema lists the types in.
     * Because the entries are pushed in this order, the last entry is popped first.
     */
    List<String> stackOrder = new ArrayList<>(Arrays.asList("resourceGroup", "subscription",
            "managementGroup"));
    private static ConnectorLogger logger = ConnectorLogger
            .getLogger(AzureRoleAssignmentService.class);
    private final String DELETED_STATE = "Deleted";
    private final String DISABLED_STATE = "Disabled";

    RoleAssignmentAggregator(HttpRequestExecutor requestExecutor,
                             List<Integer> retryCodes, String baseURL,
                             List<String> azureObjectTypesInSchema) {
        this.requestExecutor = requestExecutor;
        this.retryCodes = retryCodes;
        this.baseURL = baseURL;
        azureRoleAssignmentList = new ArrayList<>();
        schemaObjectStack = new Stack<>();

        // Example: a schema with subscription and resourceGroup leaves [resourceGroup,
        // subscription], so subscription is popped first and fills subscriptionIdStack before any
        // resource group is read.
        stackOrder.retainAll(azureObjectTypesInSchema);
        schemaObjectStack.addAll(stackOrder);
        if (azureObjectTypesInSchema.contains("resourceGroup")) {
            subscriptionIdStack = new Stack<>();
        }
        // Starts as an empty, non-null list so that clear and addAll work on the first fetch.
        roleDefintions = new RoleDefinitions();
        roleDefintions.setRoleDefinitions(new ArrayList<>());
        logger.info(() -> "Role Assignment Aggregator initialzed for objects : "
                + azureObjectTypesInSchema);
    }

    public void setRootManagementGroupId(String groupId) {
        this.rootManagementGroupId = groupId;
    }

    public void setRetryCodes(List<Integer> retryCodes) {
        this.retryCodes = retryCodes;
    }

    public boolean isActivityCompleted() {
        // resourceGroupAggCompleted starts true, so schemas without resource groups never wait on
        // it.
        return schemaObjectStack.empty() && nextPageLink == null && resourceGroupAggCompleted;
    }

    public Iterator<ResourceObject> collectAzureRoleAssignemntObjects() throws Exception {
        do {
            // A new type is popped only when the current type has no page pending; otherwise the
            // same type runs again and reads its next page. Once the stack is empty, the last type
            // stays current.
            if ((currentObjectType == null || nextPageLink == null)
                    && !schemaObjectStack.empty()) {
                currentObjectType = schemaObjectStack.pop();
            }
            logger.info(() -> "Current object for Azure Role Assignment " + currentObjectType);

            // No default is needed, because stackOrder only ever holds these three values.
            switch (currentObjectType) {
                case "managementGroup":
                    iterateManagementGroupsRolesAssignments();
                    break;
                case "subscription":
                    iterateSubscriptionRolesAssignments();
                    break;
                case "resourceGroup":
                    // Cleared here and set back to true by the resource group pass after the last
                    // page of its last subscription. This keeps isActivityCompleted false between
                    // subscriptions, where nextPageLink is briefly null.
                    resourceGroupAggCompleted = false;
                    iterateResourceGroupRolesAssignments();
                    break;
            }
        } while (!isActivityCompleted() && !(azureRoleAssignmentList.iterator().hasNext())); // an empty batch would end the aggregation
        Iterator<ResourceObject> iterator = azureRoleAssignmentList.iterator();
        return iterator;

    }

    /*
     * To iterate the objects of type as management group.
     */
    private void iterateManagementGroupsRolesAssignments() throws Exception {
        // This runs on every page and overwrites rootManagementGroupId with the root among the
        // listed groups, replacing any value set through the setter.
        populateManagementGroupDetails();
        // No listed group leaves no root, so no management group is read.
        if (rootManagementGroupId == null) {
            return;
        }
        // The first page goes to the root group's descendants endpoint; later calls follow
        // nextPageLink.
        HttpRequest<ManagementGroupDescendants> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(),
                Util.isNotNullOrEmpty(nextPageLink) ? nextPageLink : getEndpoint(GET_DESCENDANTS, rootManagementGroupId));

        request.setMaxRetryCount(MAX_RETRY_COUNT);
        request.setRetryCodes(retryCodes);

        HttpResponse<ManagementGroupDescendants> response = requestExecutor
                .executeRequestWithRetry(request, ManagementGroupDescendants.class);
        // On failure, the code and message of the body's "error" map are joined as "code :
        // message", logged and thrown. This ends the run; every request in this class does the
        // same.
        if (!response.isSuccessful()) {
            String errorMsg = ((Map<String, Object>) response.getError().get("error")).get("code") + " : "
                    + ((Map<String, Object>) response.getError().get("error")).get("message");
            logger.error(() -> errorMsg);
            throw new ConnectorException(errorMsg);
        }
        ManagementGroupDescendants restResponse = response.getResponse();
        // Must be read before nextPageLink is overwritten, since a null link before the request is
        // what marks the first page.
        boolean firstPage = nextPageLink == null;
        nextPageLink = restResponse.getNextPageLink();

        //Add root management group details in the response list.
        ManagementGroupDescendant mgmtGrpDes = new ManagementGroupDescendant();
        // Added so the root group's own role definitions are read along with those of its
        // descendants.
        mgmtGrpDes.setId(rootManagementGroupId);
        mgmtGrpDes.setDisplayName(rootManagementGroupDisplayName);
        mgmtGrpDes.setType(MANAGEMENT_GROUP_TYPE);
        if (!firstPage) {
            // the root was added with the first page
        } else if (restResponse.getManagementGroupDescendants() != null) {
            restResponse.getManagementGroupDescendants().add(mgmtGrpDes);
        } else {
            // With no descendants, the root still gets a list of its own.
            List<ManagementGroupDescendant> descendants = new ArrayList<>();
            descendants.add(mgmtGrpDes);
            restResponse.setManagementGroups(descendants);
        }

        for (ManagementGroupDescendant grp : Util.safeIterable(restResponse.getManagementGroupDescendants())) {
            roleDefintions.getRoleDefinitions().clear();
            // Entries of any other type are skipped here; only management groups are paired with
            // role definitions in this pass.
            if (!MANAGEMENT_GROUP_TYPE.equalsIgnoreCase(grp.getType())) {
                continue;
            }

            fetchandPopulateRoleDefinitions(grp.getId());

            for (RoleDefinition roleDef : Util.safeIterable(roleDefintions.getRoleDefinitions())) {
                // Example: group id "/providers/Microsoft.Management/managementGroups/mg1" with
                // role definition name "r1" gives the id
                // "/providers/Microsoft.Management/managementGroups/mg1:r1", and the display name
                // becomes the role name, then " [on] ", then the group's display name.
                String id = grp.getId() + ":" + roleDef.getName();
                String displayName = roleDef.getRoleName() + " [on] " + grp.getDisplayName();
                Map<String, Object> attrMap = new HashMap<>();
                attrMap.put(ATTR_ID, id);
                attrMap.put(ATTR_DISPLAY_NAME, displayName);
                attrMap.put(ATTR_RESOURCE, grp.getDisplayName());
                attrMap.put(ATTR_ROLE_NAME, roleDef.getRoleName());
                azureRoleAssignmentList.add(new ResourceObject(id, displayName, "azureRoleAssignment", attrMap));
            }

        }
    }

    /*
     * To iterate the objects of type as subscription.
     */
    private void iterateSubscriptionRolesAssignments() throws Exception {
        HttpRequest<Subscriptions> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(),
                Util.isNotNullOrEmpty(nextPageLink) ? nextPageLink : getEndpoint("subscription", null));

        request.setMaxRetryCount(MAX_RETRY_COUNT);
        request.setRetryCodes(retryCodes);

        HttpResponse<Subscriptions> response = requestExecutor
                .executeRequestWithRetry(request, Subscriptions.class);
        if (!response.isSuccessful()) {
            String errorMsg = ((Map<String, Object>) response.getError().get("error")).get("code") + " : "
                    + ((Map<String, Object>) response.getError().get("error")).get("message");
            logger.error(() -> errorMsg);
            throw new ConnectorException(errorMsg);
        }
        Subscriptions restResponse = response.getResponse();
        nextPageLink = restResponse.getNextPageLink();

        for (Subscription sub : Util.safeIterable(restResponse.getSubscriptions())) {
            // Deleted or Disabled subscriptions, matched ignoring case, are skipped before any
            // role definition request, so they never reach subscriptionIdStack.
            if (DELETED_STATE.equalsIgnoreCase(sub.getState()) || DISABLED_STATE.equalsIgnoreCase(sub.getState())) {
                logger.warn(
                        () -> "Skipping the subscription with id " + sub.getId() + " because of the subscription status : " + sub.getState());
                continue;
            }
            roleDefintions.getRoleDefinitions().clear();
            try {
                fetchandPopulateRoleDefinitions(sub.getId());
            } catch (Exception e) {
                String DISALLOWED_OPERATION_EXCEPTION =
                        "DisallowedOperation : The current subscription type is not permitted to perform "
                                + "operations on any provider namespace";
                // Skip the subscriptions events like failed subscriptions
                if (e.getMessage() != null && e.getMessage().contains(DISALLOWED_OPERATION_EXCEPTION)) {
                    logger.warn(() -> "Skipping the subscription with id " + sub.getId()
                            + " because of error : " + e.getMessage());
                } else {
                    throw e;
                }
                continue;
            }
            // Only subscriptions whose role definitions were read are queued. When this pass
            // leaves the stack non-empty, the resource group pass does not list subscriptions
            // again.
            if (subscriptionIdStack != null) {
                subscriptionIdStack.add(sub.getId());
            }

            for (RoleDefinition roleDef : roleDefintions.getRoleDefinitions()) {
                String id = sub.getId() + ":" + roleDef.getName();
                String displayName = roleDef.getRoleName() + " [on] " + sub.getDisplayName();
                Map<String, Object> attrMap = new HashMap<>();
                attrMap.put(ATTR_ID, id);
                attrMap.put(ATTR_DISPLAY_NAME, displayName);
                attrMap.put(ATTR_RESOURCE, sub.getDisplayName());
                attrMap.put(ATTR_ROLE_NAME, roleDef.getRoleName());
                azureRoleAssignmentList.add(new ResourceObject(id, displayName, "azureRoleAssignment", attrMap));
            }
        }
    }

    /*
     * To iterate the objects of type as resource group and it will be following below subscription sequence
     */
    private void iterateResourceGroupRolesAssignments() throws Exception {
        if (Util.isEmpty(subscriptionIdStack) && nextPageLink == null) { // not while the last subscription has pages left
            // Reached when neither the subscription pass nor an earlier call left ids and no page
            // is pending. All subscriptions are then listed, with no state filter.
            populateSubscriptionIds();
        }
        logger.info(() -> "Subscription to be aggregated : " + subscriptionIdStack.size());
        if (!Util.isEmpty(subscriptionIdStack) || nextPageLink != null) {
            //pop the subscriptionId when nextPage is null (i.e new request is not in progress)
            currentSubscriptionId = (nextPageLink == null) ? subscriptionIdStack.pop() : currentSubscriptionId;

            HttpRequest<ResourceGroups> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(),
                    Util.isNotNullOrEmpty(nextPageLink) ? nextPageLink : getEndpoint("resourceGroup", currentSubscriptionId));

            request.setMaxRetryCount(MAX_RETRY_COUNT);
            request.setRetryCodes(retryCodes);

            HttpResponse<ResourceGroups> response = requestExecutor
                    .executeRequestWithRetry(request, ResourceGroups.class);
            if (!response.isSuccessful()) {
                String errorMsg = ((Map<String, Object>) response.getError().get("error")).get("code") + " : "
                        + ((Map<String, Object>) response.getError().get("error")).get("message");
                logger.error(() -> errorMsg);
                throw new ConnectorException(errorMsg);
            }
            ResourceGroups restResponse = response.getResponse();
            nextPageLink = restResponse.getNextPageLink();

            for (ResourceGroup resGrp : Util.safeIterable(restResponse.getResourceGroups())) {
                roleDefintions.getRoleDefinitions().clear();
                // Each resource group on the page costs at least one role definition request of
                // its own.
                fetchandPopulateRoleDefinitions(resGrp.getId());

                for (RoleDefinition roleDef : roleDefintions.getRoleDefinitions()) {
                    String id = resGrp.getId() + ":" + roleDef.getName();
                    // Resource groups are labelled by name, while the object id keeps the full
                    // resource group id.
                    String displayName = roleDef.getRoleName() + " [on] " + resGrp.getName();
                    Map<String, Object> attrMap = new HashMap<>();
                    attrMap.put(ATTR_ID, id);
                    attrMap.put(ATTR_DISPLAY_NAME, displayName);
                    attrMap.put(ATTR_RESOURCE, resGrp.getName());
                    attrMap.put(ATTR_ROLE_NAME, roleDef.getRoleName());
                    azureRoleAssignmentList.add(new ResourceObject(id, displayName, "azureRoleAssignment", attrMap));
                }
            }
            // Each call reads one page of one subscription. Example: with two single-page
            // subscriptions, the first call leaves one id on the stack, and the second call
            // empties it and sets the flag.
            if (nextPageLink == null && subscriptionIdStack.empty()) {
                resourceGroupAggCompleted = true;
            }
        } else {
            resourceGroupAggCompleted = true; // no subscription at all
        }
    }

    /*
     * To fetch subscription ids. This step is required because to fetch role definitions we need subscription
     * id and if we need to iterate Resource group objects
     */
    private void populateSubscriptionIds() throws Exception {
        // Only called while the field nextPageLink is null, so this request always starts at the
        // subscription list endpoint.
        HttpRequest<Subscriptions> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(),
                Util.isNotNullOrEmpty(nextPageLink) ? nextPageLink : getEndpoint("subscription", null));

        request.setMaxRetryCount(MAX_RETRY_COUNT);
        request.setRetryCodes(retryCodes);

        // This local link shadows the field. Reading every subscription page here therefore leaves
        // the resource group paging state untouched.
        String nextPageLink = null;
        do {
            HttpResponse<Subscriptions> response = requestExecutor
                    .executeRequestWithRetry(request, Subscriptions.class);
            if (!response.isSuccessful()) {
                String errorMsg = ((Map<String, Object>) response.getError().get("error")).get("code") + " : "
                        + ((Map<String, Object>) response.getError().get("error")).get("message");
                logger.error(() -> errorMsg);
                throw new ConnectorException(errorMsg);
            }

            Subscriptions restResponse = response.getResponse();
            nextPageLink = restResponse.getNextPageLink();

            for (Subscription sub : Util.safeIterable(restResponse.getSubscriptions())) {
                // Ids are pushed in listing order, so the last subscription listed is the first
                // whose resource groups are read.
                subscriptionIdStack.add(sub.getId());
            }

            // request the next page of subscriptions
            if (Util.isNotNullOrEmpty(nextPageLink)) {
                request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), nextPageLink);
                request.setMaxRetryCount(MAX_RETRY_COUNT);
                request.setRetryCodes(retryCodes);
            }
        } while (Util.isNotNullOrEmpty(nextPageLink));
    }

    private void fetchandPopulateRoleDefinitions(String scope) throws Exception {
        // Another local link: every role definition page for the scope is read within this one
        // call, so the field's paging state is not touched.
        String nextPageLink = null;
        do {
            HttpRequest<RoleDefinitions> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(),
                    (nextPageLink != null) ? nextPageLink : getEndpoint(GET_ROLE_DEFINITIONS, scope));
            request.setMaxRetryCount(MAX_RETRY_COUNT);
            request.setRetryCodes(retryCodes);

            HttpResponse<RoleDefinitions> response = requestExecutor
                    .executeRequestWithRetry(request, RoleDefinitions.class);

            if (!response.isSuccessful()) {
                String errorMsg = ((Map<String, Object>) response.getError().get("error")).get("code") + " : "
                        + ((Map<String, Object>) response.getError().get("error")).get("message");
                logger.error(() -> errorMsg);
                throw new ConnectorException(errorMsg);
            }

            RoleDefinitions data = response.getResponse();
            nextPageLink = data.getNextPageLink();

            if (!Util.isEmpty(data.getRoleDefinitions())) {
                // Pages are appended to the shared buffer, so callers must clear it first. A null
                // buffer list is replaced by this page's list, and later pages then append to that
                // list.
                if (roleDefintions.getRoleDefinitions() != null) {
                    roleDefintions.getRoleDefinitions().addAll(data.getRoleDefinitions());
                } else {
                    roleDefintions.setRoleDefinitions(data.getRoleDefinitions());
                }
            }
        } while (Util.isNotNullOrEmpty(nextPageLink));
    }

    /**
     * Makes one request for the management group list, without paging. An empty list leaves the
     * root id and display name as they were.
     */
    private void populateManagementGroupDetails() throws Exception {
        String rootMgmtGroupID = null;
        HttpRequest<ListOfMap> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(),
                getEndpoint("managementGroup", null));
        request.setMaxRetryCount(MAX_RETRY_COUNT);
        request.setRetryCodes(retryCodes);
        HttpResponse<ListOfMap> response = requestExecutor
                .executeRequestWithRetry(request, ListOfMap.class);
        if (!response.isSuccessful()) {
            String errorMsg = ((Map<String, Object>) response.getError().get("error")).get("code") + " : "
                    + ((Map<String, Object>) response.getError().get("error")).get("message");
            logger.error(() -> errorMsg);
            throw new ConnectorException(errorMsg);
        }
        ListOfMap restResponse = response.getResponse();
        if (!Util.isEmpty(restResponse.getListOfMap())) {
            // The group whose id ends with its tenant id is taken as the root management group,
            // else the first entry. Its display name is read from properties.displayName and its
            // id from the top-level id.
            Map<String, Object> rootGroup = AzureServiceFunctions.getRootManagementGroup(restResponse.getListOfMap());
            rootManagementGroupDisplayName = (String) ((Map<String, Object>) rootGroup.get("properties")).get("displayName");
            rootManagementGroupId = (String) rootGroup.get("id");
        }
    }

    /**
     * Ids are appended straight after baseURL with no separator, so scope ids must be full
     * resource paths that begin with "/". Any type not listed returns baseURL alone.
     */
    private String getEndpoint(String type, String objectId) {
        StringBuilder endpoint = new StringBuilder(baseURL);
        switch (type) {
            case "managementGroup":
                endpoint.append("/providers/Microsoft.Management/managementGroups?api-version=2020-05-01");
                break;
            case "subscription":
                endpoint.append("/subscriptions?api-version=2020-01-01");
                break;
            case GET_DESCENDANTS:
                endpoint.append(objectId).append("/descendants").append("?api-version=2020-05-01");
                break;
            case "resourceGroup":
                endpoint.append(objectId).append("/resourcegroups?api-version=2020-06-01");
                break;
            case GET_ROLE_DEFINITIONS:
                endpoint.append(objectId).append("/providers/Microsoft.Authorization/roleDefinitions?api-version=2018-07-01");
                break;
        }
        return endpoint.toString();
    }
}
