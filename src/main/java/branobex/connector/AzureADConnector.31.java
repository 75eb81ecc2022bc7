package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

public class AzureADConnector extends AbstractIQserviceConnector {

    /**
     * HttpResponseWrapper for making HTTP calls
     */
    private HttpResponseWrapper httpResponse;
    /**
     * Map for storing json string to convert to Object.
     */
    private Map _jsonObject;
    private static String DEFAULT_MS_VERSION;
    /**
     * Variable to store response for further processing
     */
    private String responseErrorMsg;

    /**
     * Variable to store connector configuration
     */
    private ConfigurationDetails configDetails;

    /**
     * Instance of ConnectorLogger
     */
    private static ConnectorLogger logger;

    /**
     * Manages owner of a group
     * 
     * @param item
     *            AttributeRequest provisioning item
     * @param groupId
     *            ID of the group to manage ownership
     * @return ProvisioningResult
     * @throws ConnectorException
     *             Connector exception
     * @throws IOException
     *             IO exception
     * @see ProvisioningResult
     */
    private ProvisioningResult manageGroupOwners(ProvisioningPlan.AttributeRequest item, String groupId)
            throws ConnectorException, IOException {

        // Starts as "failed", so any operation other than Add, Remove or Set returns a failed
        // result. So does a Set that finds nothing to add or remove.
        ProvisioningResult itemResult = new ProvisioningResult();
        itemResult.setStatus("failed");

        List ownerReceived = new ArrayList();
        String reqType = "POST";
        Object value = item.getValue();
        // A null or empty value is accepted only for Set, where it clears all owners. Add and
        // Remove need at least one owner.
        if ((value == null || (value instanceof List && branobex.tools.Util.isEmpty((List)value))) && !item.getOperation().equals(ProvisioningPlan.Operation.Set)) {
            throw new ConnectorException("Invalid value/operation for owner");
        }

        // A list value is copied whole. Any single non-list value is treated as a String owner.
        if (value instanceof List && !branobex.tools.Util.isEmpty((List)value)) {
            ownerReceived.addAll((List)value);
        }
        else if (!(value instanceof List) && branobex.tools.Util.isNotNullOrEmpty((String)value)) {
            ownerReceived.add((String)value);
        }
        if (item.getOperation().equals(ProvisioningPlan.Operation.Add)) {
            reqType = "POST";
            itemResult = addRemoveGroupOwner(groupId, ownerReceived, reqType, "owners");
        }
        else if (item.getOperation().equals(ProvisioningPlan.Operation.Remove)) {
            reqType = "DELETE";
            // Remove takes principal names and translates each through the name-to-id map before
            // the DELETE.
            Map existingOwnersMap = getOwnersOfGroup(groupId);
            List toRemove = new ArrayList();
            for (String owner : (List<String>) ownerReceived) {
                toRemove.add(existingOwnersMap.get(owner));
            }
            itemResult = addRemoveGroupOwner(groupId, toRemove, reqType, "owners");
            item.setResult(itemResult);
        }
        else if (item.getOperation().equals(ProvisioningPlan.Operation.Set)) {
            // Set accepts owners as principal names (anything containing an @) or as object ids.
            // Names are checked against the map keys and ids against its values.
            String UPNregex = "^(.+)@(.+)$";
            Map existingOwnersMap = getOwnersOfGroup(groupId);
            Set ownersPresent = existingOwnersMap.keySet();
            List ownersPresentObjectIdList = new ArrayList(existingOwnersMap.values());
            Set ownersPresentObjectId = new HashSet(ownersPresentObjectIdList);

            List toAdd = new ArrayList();
            List toRemove = new ArrayList();
            boolean upnOwnerPresent = false;
            Pattern pattern = Pattern.compile(UPNregex);
            for (String s : (List<String>)ownerReceived) {
                Matcher matcher = pattern.matcher(s);
                if (matcher.matches()) {
                    // A single principal-name value anywhere in the received list makes the
                    // removal pass below compare by principal name for the whole list, even if
                    // other entries are object ids.
                    upnOwnerPresent = true;
                    //Add if not present
                    if (!ownersPresent.contains(s))
                        toAdd.add(s);
                }
                else {
                    if (!ownersPresentObjectId.contains(s))
                        toAdd.add(s);
                }
            }
            if (!branobex.tools.Util.isEmpty(toAdd)) {
                reqType = "POST";
                itemResult = addRemoveGroupOwner(groupId, toAdd, reqType, "owners");
                item.setResult(itemResult);
            }
            //check for removal
            if (upnOwnerPresent) {
                // For name-based removal, each current owner whose principal name is not in the
                // received list is removed by its object id. Example: current {a@x -> 1, b@x -> 2}
                // and received [a@x, c@x] give toAdd [c@x] and toRemove [2].
                Iterator itr = ownersPresent.iterator();
                while (itr.hasNext()) {
                    String temp = (String) itr.next();
                    if (!ownerReceived.contains(temp)) {
                        toRemove.add(existingOwnersMap.get(temp));
                    }
                }
            }
            else {
                // For id-based removal, each current owner id not in the received list is removed.
                // An empty received list therefore removes every current owner.
                Iterator itr = ownersPresentObjectId.iterator();
                while (itr.hasNext()) {
                    String s = (String) itr.next();
                    if (!ownerReceived.contains(s)) {
                        toRemove.add(s);
                    }
                }
            }

            if (!branobex.tools.Util.isEmpty(toRemove)) {
                reqType = "DELETE";
                itemResult = addRemoveGroupOwner(groupId, toRemove, reqType, "owners");
                // When the removal status matches the earlier addition status, the addition's
                // result object is kept on the item; otherwise the removal result replaces it.
                // Either way the item's status ends up as the removal status, and the method
                // returns the removal result.
                String previousResult = item.getResult() != null ? item.getResult().getStatus(): null;
                if (!itemResult.getStatus().equalsIgnoreCase(previousResult != null? previousResult : "")) {
                    item.setResult(itemResult);
                }
            }
        }
        return itemResult;
    }


    /**
     * Maps each owner's userPrincipalName to its object id from the "value" list of the owners
     * read. The map is empty when that list is missing or empty.
     */
    private Map<String, String> getOwnersOfGroup(String groupId) throws ConnectorException, IOException {
        Map owners = new HashMap();
        Map object;
        List objectList;

        String url = getRequestDetails("getGroupOwners", groupId).getEndpoint();

        processReadRequest(url);

        // Copied because _jsonObject is shared by every read and is reset by later requests.
        object = new HashMap(_jsonObject);
        objectList = (List)object.get("value");

        if (!branobex.tools.Util.isEmpty(objectList)) {
            for (Iterator iterator = objectList.iterator(); iterator.hasNext(); ) {
                Map map = (Map)iterator.next();
                owners.put((String)map.get("userPrincipalName"), (String)map.get("id"));
            }
        }

        return owners;
    }

    /**
     * Add or remove entitlments from user/servicePrincipal
     * 
     * @param updateAttributes
     *            Update Attributes
     * @param nativeID
     *            ID of the account to manage the entitlement
     * @param item
     *            AttributeRequest provisioning item
     * @param objectType
     *            Entitlement type
     * @param accountType
     *            Account type, set when the account is a service principal
     * @return String
     * @throws Exception
     *             Generic exception
     * @see ProvisioningResult
     */
    public String addRemoveEntitlement(Map updateAttributes, String nativeID, ProvisioningPlan.AttributeRequest item,
            String objectType, String accountType) throws Exception {

        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");

        // Returns null on success, otherwise an error message. Exceptions are caught and folded
        // into that message, so callers must check the return value.
        String errorMsg = null;
        int responseCode = 400;

        RequestDetails req;
        String userUrl = null;
        String reqType;
        StringBuffer urlBuffer;
        StringBuffer paramBuffer = null;
        String spnRoleId = "";

        try {

            ProvisioningPlan.Operation op = item.getOperation();
            reqType = "POST";

            if (op.equals(ProvisioningPlan.Operation.Remove)) {
                reqType = "DELETE";
            }

            //Get the ID of the object(role/group) to add or remove
            String entitleMentName = (String)item.getValue();
            String objectName = entitleMentName;

            urlBuffer = new StringBuffer(
                    configDetails.getResourceBase("azureADGraph") + "/" + configDetails.getDomain() + "/"
                            + "directoryRoles" + "/");

            if (objectType.equalsIgnoreCase("role")) {
                req = getRequestDetails("addRole", null);
                // Values not shaped like an 8-4-4-4-12 identifier are treated as role names and
                // resolved to an id. An empty result means the role was not found.
                String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
                if (!Pattern.matches(UUIDPattern, entitleMentName)) {
                    entitleMentName = getRoleId(entitleMentName);
                }
                if (branobex.tools.Util.isNullOrEmpty(entitleMentName)) {
                    throw new ConnectorException("Requested role is invalid : " + objectName);
                }
                String endpoint = req.getEndpoint();
                endpoint = endpoint.replace("<RoleId>", entitleMentName);
                urlBuffer = new StringBuffer(endpoint);

                if (reqType.equalsIgnoreCase("POST")) {
                    Map jsonObject = new HashMap();
                    if (branobex.tools.Util.isNotNullOrEmpty(nativeID)) {
                        if (branobex.tools.Util.isNotNullOrEmpty(accountType)) {
                            String spnId = AzureUtils.getSPNIdFromNativeId(nativeID);
                            req = getRequestDetails("addRoleToSPNReqBody", spnId);
                        }
                        else {
                            req = getRequestDetails("addRoleReqBody", nativeID);
                        }
                        userUrl = req.getEndpoint();
                    }
                    // The body key is "@odata.id" for Microsoft Graph and "url" otherwise. Both
                    // carry the same member URL, which stays null when nativeID is empty.
                    if (configDetails.getUseMSGraphAPI()) {
                        jsonObject.put("@odata.id", userUrl);
                    }
                    else {
                        jsonObject.put("url", userUrl);
                    }
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
                }
                else if (reqType.equalsIgnoreCase("DELETE")) {
                    if (branobex.tools.Util.isNotNullOrEmpty(accountType)) {
                        String spnId = AzureUtils.getSPNIdFromNativeId(nativeID);
                        req = getRequestDetails("removeRole", spnId);
                    }
                    else {
                        req = getRequestDetails("removeRole", nativeID);
                    }
                    endpoint = req.getEndpoint();
                    endpoint = endpoint.replace("<RoleId>", entitleMentName);
                    urlBuffer = new StringBuffer(endpoint);
                }
            }
            else if (objectType.equalsIgnoreCase("servicePrincipal")) {
                if (branobex.tools.Util.isNotNullOrEmpty(nativeID)) {

                    // An explicit servicePrincipalRoleId in the update attributes takes precedence
                    // over the cached appRoles lookup.
                    if (!branobex.tools.Util.isEmpty(updateAttributes))
                        spnRoleId = (String)updateAttributes.get("servicePrincipalRoleId");

                    req = getRequestDetails("addServicePrincipal", nativeID);
                    urlBuffer = new StringBuffer(req.getEndpoint());
                    if (reqType.equalsIgnoreCase("POST")) {
                        Map jsonObject = new HashMap();
                        jsonObject.put("principalId", nativeID);
                        jsonObject.put("resourceId", entitleMentName);

                        if (branobex.tools.Util.isNotNullOrEmpty(spnRoleId)) {
                            jsonObject.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", spnRoleId);
                        }
                        else {
                            jsonObject.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", getDefaultRoleId(entitleMentName));
                        }
                        paramBuffer = new StringBuffer((JsonUtil.toJson(jsonObject)));
                    }
                    else if (reqType.equalsIgnoreCase("DELETE")) {

                        // DELETE targets the app role assignment, not the role, so its id must be
                        // found first. If none is found there is nothing to revoke, and an error
                        // is thrown.
                        String appRoleAssignmentId = fetchAppRoleAssignmentId(nativeID, entitleMentName);
                        // app role assignment id is not found
                        if (branobex.tools.Util.isNullOrEmpty(appRoleAssignmentId)) {
                            throw new ConnectorException(
                                    "Revoked object references do not exist for the following modified properties: " + nativeID);
                        }
                        req = getRequestDetails("removeServicePrincipal", nativeID);
                        String endpoint = req.getEndpoint();
                        endpoint = endpoint.replace("<RoleAssignmentId>", appRoleAssignmentId);
                        urlBuffer = new StringBuffer(endpoint);
                    }
                }
            }
            else {
                // Any object type other than role or servicePrincipal is handled as group
                // membership.
                if (branobex.tools.Util.isNotNullOrEmpty(nativeID)) {
                    userUrl = configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION + "directoryObjects/"
                            + nativeID;
                }

                urlBuffer = new StringBuffer(
                        configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION + "groups" + "/");
                urlBuffer.append(entitleMentName);
                urlBuffer.append("/members/");
                if (reqType.equalsIgnoreCase("POST")) {
                    // Adding posts a body to members/$ref. Removing addresses members/{id}/$ref
                    // with no body. Example: POST .../groups/G/members/$ref versus DELETE
                    // .../groups/G/members/U/$ref.
                    urlBuffer.append("$ref");
                    Map jsonObject = new HashMap();
                    jsonObject.put("@odata.id", userUrl);
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
                }
                else if (reqType.equalsIgnoreCase("DELETE")) {
                    urlBuffer.append(nativeID);
                    urlBuffer.append("/$ref");
                }
            }

            responseCode = executeProvisioningRequest(urlBuffer.toString(), reqType, paramBuffer, false);

            //Try by adding default role id if there was a failure while adding with passed role.
            if ((responseCode == 400) && (objectType.equalsIgnoreCase("servicePrincipal")
                    && branobex.tools.Util.isNullOrEmpty(spnRoleId) && reqType.equalsIgnoreCase("POST"))) {
                // check if error occurred was specific
                String errorMessage = retrieveErrorMessage();
                if ((errorMessage.contains("Permission being assigned was not found on application"))) {
                    Map jsonObject = new HashMap();
                    jsonObject.put("principalId", nativeID);
                    jsonObject.put("resourceId", entitleMentName);
                    jsonObject.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", getDefaultRoleIdFromManagedSystem(entitleMentName));
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
                    responseCode = executeProvisioningRequest(urlBuffer.toString(), reqType, paramBuffer, false);
                }
            }
            // Only 201 and 204 count as success. A 404 is prefixed with "ObjectNotFoundException"
            // so callers can tell it apart by text.
            if (responseCode != 204 && responseCode != 201) {
                if (httpResponse != null)
                    responseErrorMsg = httpResponse.getResponse();
                errorMsg = "Provisioning failed for " + nativeID + ". Entitlement ID: " + objectName + " .Response Code - "
                        + responseCode + " Error -  " + retrieveErrorMessage();
                // The lambda needs an effectively final copy of the message.
                final String logMsg = errorMsg;
                logger.debug(() -> logMsg);
                if (responseCode == 404) {
                    errorMsg = "ObjectNotFoundException " + errorMsg;
                }
            }
        }
        catch (Exception e) {
            errorMsg = "Exception occurred while processing group provisioning request. " + getExceptionMessage(e);
            logger.error(() -> "Exception occurred while processing group provisioning request. ", e);
        }
        return errorMsg;
    }

    /**
     * For roles, a native id that AzureUtils recognises as a service principal gets the "spn"
     * account type, so role calls use the service principal id.
     */
    public String addRemoveEntitlement(Map updateAttributes, String nativeID, ProvisioningPlan.AttributeRequest item,
            String objectType) throws Exception {
        String result = null;
        if(objectType.equalsIgnoreCase("role") && AzureUtils.isNativeIDSPN(nativeID)) {
            result = addRemoveEntitlement(updateAttributes,nativeID, item, objectType, "spn");
        } else {
            result = addRemoveEntitlement(updateAttributes,nativeID, item, objectType, null);
        }

        return result;

    }

    private String getDefaultRoleIdFromManagedSystem(String entitleMentName) throws ConnectorException, IOException {

        RequestDetails req;
        req = getRequestDetails("getAppRolesServicePrincipal", null);
        String endpoint = req.getEndpoint();
        endpoint = endpoint.replace("<ServicePrincipalId>", entitleMentName);
        StringBuffer urlBuffer = new StringBuffer(endpoint);
        // Returned unchanged when the response has no appRoles or the list is empty.
        String defaultRoleId = "00000000-0000-0000-0000-000000000000";
        // Cleared before the read so a map left by an earlier request is never taken as this
        // response. Cleared again afterwards so the next caller does not see it.
        _jsonObject = null;
        processReadRequest(urlBuffer.toString());
        Map objectMap;
        objectMap = new HashMap(_jsonObject);
        _jsonObject = null;
        if (!branobex.tools.Util.isEmpty(objectMap)) {
            List keySet = new ArrayList(objectMap.keySet());
            for (String attributeName : (List<String>)keySet) {
                // The attribute name is matched ignoring case.
                if (attributeName.equalsIgnoreCase("appRoles")) {
                    List appRoleList = (List)objectMap.get(attributeName);
                    if (!branobex.tools.Util.isEmpty(appRoleList)) {
                        // take the first app role
                        for (Iterator it = appRoleList.iterator(); it.hasNext(); ) {
                            Map appRoleMap = (Map)it.next();
                            defaultRoleId = (String)appRoleMap.get("id");
                            break;
                        }
                    }
                }
            }
        }
        return defaultRoleId;
    }

    /**
     * Get the application role ID for a service principal from the cached
     * appRoles attribute, or the default role ID if none is found
     * 
     * @param entitleMentName
     *            ID of the service principal
     * @return ID of the application role
     * @throws ConnectorException
     *             Connector exception
     * @throws IOException
     *             IO exception
     */
    private String getDefaultRoleId(String entitleMentName) throws ConnectorException, IOException {
        // Returned unless the cached appRoles map, keyed by service principal id, holds a
        // non-empty role id for this entitlement.
        String defaultRoleId = "00000000-0000-0000-0000-000000000000";

        //If cached appRoles attribute is present, use it to get application role id.
        if (null != getAttribute("appRoles")) {
            Map spnRolesMap = (Map)getAttribute("appRoles");
            String roleId = (String)spnRolesMap.get(entitleMentName);

            if (branobex.tools.Util.isNotNullOrEmpty(roleId))
                defaultRoleId = roleId;
        }
        return defaultRoleId;
    }


}
