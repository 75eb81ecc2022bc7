package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Connector class to perform  Create, Update, Delete operations
 */
public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {

    private Set<String> _siteCollections;
    private String _accessToken;
    private boolean _isCreateOperation;
    private boolean _isCreateOpSuccess;
    private boolean _isDeleteGrpOP;
    private ApacheHttpWrapperAdapter httpAdapter;
    private static ConnectorLogger _log;

    public ProvisioningResult create(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests) throws ConnectorException {

        ProvisioningResult result = new ProvisioningResult();

            try {
                Schema schema = getSchema(req);
                String objectType = schema.getObjectType();
                String objectID = "";
                String nativeIdentity = null;

                if (objectType.equalsIgnoreCase("account")) {
                    for (ProvisioningPlan.AttributeRequest attReq : Util.safeIterable(attrRequests)) {
                        String name = attReq.getName();
                        if (name.equalsIgnoreCase("userName")) {
                            String value = (String) attReq.getValue();
                            if (Util.isNotNullOrEmpty(value)) {
                                // The last non-empty "userName" value wins. It is trimmed and then
                                // given the fixed prefix, so " alice " becomes
                                // "i:0#.f|membership|alice".
                                nativeIdentity = "i:0#.f|membership|" + value.trim();
                            }

                        }
                    }

                    // An account cannot be created without a "userName" value, so the request is
                    // rejected before any REST call is made.
                    if (Util.isEmpty(nativeIdentity)){
                        throw new InvalidRequestException("error_User_Name_empty");
                    }

                    String userID = nativeIdentity;
                    _log.debug(()->"Native Identity after adding prefix - " + userID);

                    // This flag tells updateAccount to read the account back after the membership
                    // calls. updateAccount clears the flag again only on that read-back path.
                    _isCreateOperation = true;
                    result = updateAccount(nativeIdentity, attrRequests);
                }
                else if (objectType.equalsIgnoreCase("group")) {

                    result = createGroup(req, attrRequests);
                }
                // A group create that did not get a 201 response, or an account whose read-back
                // failed, has no object here. That case ends in the warning below instead of
                // setting the native identity.
                ResourceObject object = result.getObject();

                if (null != object) {
                    objectID = object.getIdentity();

                    if (Util.isNotNullOrEmpty(objectID)) {
                        req.setNativeIdentity(objectID);
                        String objectMapData = "Object " + nativeIdentity + "created with RO : " + object.toMap().toString();
                        _log.debug(()->objectMapData);
                    } else {
                        _log.debug(()->"Identity attribute is null or empty for newly created object");
                    }
                }
                else {
                _log.warn(()->"Get operation after create, returned null");
                result.addWarning("error_Get_Return_null");
                }

            }catch (Exception e) {
                String message = getExceptionMessage(e);
                _log.error(()->"Exception occurred.  " +message);

                // When shouldRetry returns true, the exception is not rethrown. The result is
                // attached to the request instead.
                if (!shouldRetry(e, message, result)) {
                    throw new ConnectorException("Exception occurred.  Error message - " + message);
                }

                // Set result for request
                req.setResult(result);
            }
            // Return provisioning result
            return result;
        }


    /**
     * adds or removes the user's group memberships via REST API calls
     *
     * @param nativeIdentifier native Id of the user
     * @param items attributes need to be updated for the user
     */
    public ProvisioningResult updateAccount(String nativeIdentifier, List<ProvisioningPlan.AttributeRequest> items) throws Exception{

        ProvisioningResult proResult = new ProvisioningResult();
        List<String> reqGroups = new ArrayList<String>();
        proResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
            if (Util.isNullOrEmpty(nativeIdentifier)) {
                SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_Native_Identity_empty"));
            }

            for (ProvisioningPlan.AttributeRequest item : Util.safeIterable(items)) {

                // Only the "Groups" attribute is processed, matched case-sensitively. Every other
                // attribute is skipped without any error.
                if(!item.getName().equals("Groups")){
                    continue;
                }

                ProvisioningResult result = new ProvisioningResult();
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                _log.debug(()->"Operation requested - " + item.getOperation());

                // A single group value is wrapped in a one-element list, so both shapes go through
                // the same loop.
                List<String> valueList = null;
                if (item.getValue() instanceof List) {
                    valueList = (List<String>) item.getValue();
                } else {
                    valueList = new ArrayList<String>();
                    valueList.add((String) item.getValue());
                }

                for (String lstItem : Util.safeIterable(valueList)) {
                    _log.debug(()->"Processing group membership - " + lstItem);
                    int responseCode = 400;
                    ProvisioningPlan.Operation op = item.getOperation();
                    Map jsonReqObject;

                    if (op.equals(ProvisioningPlan.Operation.Set)) {
                        result.setStatus(ProvisioningResult.STATUS_FAILED);
                        result.addError("error_Operation_Set_not_supported");
                        item.setResult(result);
                    }

                    // Add sends "odata.type" and "LoginName". Remove sends only "loginName" in
                    // lower camel case. Any other operation sends an empty map.
                    jsonReqObject = getAccountJSONObject(nativeIdentifier, op);
                    HttpURLConnection urlConnection = null;

                    try {
                        StringBuffer paramBuffer = new StringBuffer();
                        paramBuffer.append(JsonUtil.toJson(jsonReqObject));
                        URL url = new URL(getURLEncoded(GetGrpRestAPIUrl(lstItem, op)));
                        responseCode = SPOConnectionManager.processPOSTRequest(url, "POST", paramBuffer, getHttpAdapter(), _accessToken,
                                true, false);
                        // Only groups whose POST did not throw are recorded. These later feed
                        // listOfSitesFromGroupId.
                        _isCreateOpSuccess = true;
                        reqGroups.add(lstItem);
                    } catch (Exception e) {

                        // A failure for one group is stored on the attribute request and the loop
                        // goes on with the next group. proResult stays committed unless the outer
                        // catch runs.
                        String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: " + getExceptionMessage(e);
                        result.setStatus(ProvisioningResult.STATUS_FAILED);
                        result.addError(errorMsg);
                        item.setResult(result);

                    } finally {
                        if (null != urlConnection){
                            {
                                urlConnection.disconnect();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: " + getExceptionMessage(e);
            proResult.setStatus(ProvisioningResult.STATUS_FAILED);
            proResult.addError(errorMsg);
        }

        // proResult only holds errors from the outer catch, such as an empty native identity.
        // Failures for single groups do not make this check fail.
        if(!Util.isEmpty(proResult.getErrors())){
            proResult.setStatus(ProvisioningResult.STATUS_FAILED);
        }

        else if (_isCreateOperation && _isCreateOpSuccess) {
            try {
                listOfSitesFromGroupId(reqGroups);
                ResourceObject object = new ResourceObject();
                object = getObject("account", nativeIdentifier, null);
                proResult.setObject(object);
            } catch (Exception e) {
                proResult.addWarning("Error occurred while fetching user " + nativeIdentifier + " - " + e.getMessage());
            }finally {
                // setting get back to false
                _isCreateOperation = false;
                _isCreateOpSuccess = false;

                //clearing the attribute data for further operations
                if (!Util.isEmpty(_siteCollections))
                    _siteCollections.clear();
            }
        }

        return proResult;
    }

    /**
     * The site collection URL is formed from each group URL and collected for further operations
     * @param reqGroups contains a list of group URLs from which the site collection URLs are taken
     */
    private void listOfSitesFromGroupId(List<String> reqGroups) {

        if(!Util.isEmpty(reqGroups)){

            for (String group: Util.safeIterable(reqGroups)){
                String url = null;

                if(Util.isNotNullOrEmpty(group)) {
                    // Everything from the character before "_api" onward is dropped. For example,
                    // "/sites/a/_api/web/sitegroups/GetById(5)" gives "/sites/a".
                    int index = group.indexOf("_api");
                    // Group URLs without "_api" add no site collection.
                    if (index >= 0) {
                        url = group.substring(0, index - 1);
                        if (url.contains(" ")) {
                            // When a space is present, the whole URL is lowercased, not just the
                            // spaces.
                            url = url.toLowerCase().replace(" ", "%20");
                        }
                        // _siteCollections is a Set, so several groups on the same site add it
                        // only once.
                        _siteCollections.add(url);
                    }
                }
            }
        }
    }

    /**
     * Process the provided provisioning request and forms the JSON body for account.
     * @param nativeIdentifier native Id of the user
     * @param op contains an operation value (Add or Remove)
     */
    private Map getAccountJSONObject(String nativeIdentifier, ProvisioningPlan.Operation op) {

        Map jsonReqObject = new HashMap();

        if (op.equals(ProvisioningPlan.Operation.Add)) {
            jsonReqObject.put("odata.type", "SP.User");
            jsonReqObject.put("LoginName", nativeIdentifier);
        } else if (op.equals(ProvisioningPlan.Operation.Remove)) {
            jsonReqObject.put("loginName", nativeIdentifier);
        }

        return jsonReqObject;
    }

    /**
     * Process the provided provisioning request and provides the provisioning endpoint URL as per op mentioned
     * @param groupUrl contains a group url for which REST API endpoint URL needs to be formed
     * @param op contains an operation value (Add or Remove)
     */
    private String GetGrpRestAPIUrl(String groupUrl,ProvisioningPlan.Operation op) throws Exception {

        String grpApiURL = null;
        if (groupUrl.contains("GetById")) {
            // The URL is split around "GetById". For example, ".../sitegroups/GetById(5)" gives
            // url ".../sitegroups" and grpID "(5)". The character just before "GetById" is
            // dropped.
            String url = groupUrl.substring(0, groupUrl.indexOf("GetById") - 1);
            String grpID = groupUrl.substring(groupUrl.indexOf("("));
            // A null op means a call on the group itself rather than on its members. The delete
            // flag picks "removebyid" over a plain lookup by id.
            if(op==null && _isDeleteGrpOP){
                grpApiURL = url + "/removebyid" + grpID;
            }
            else if (op==null){
                grpApiURL = url + grpID;
            }
            else if (op == ProvisioningPlan.Operation.Remove) {
                // Remove posts to "removeByLoginName". Add, and every other non-null op, posts to
                // "/users".
                grpApiURL = url + grpID + "/users/removeByLoginName";
            }
            else
                grpApiURL = url + grpID + "/users";

            if (Util.isNotNullOrEmpty(grpApiURL) && grpApiURL.contains(" ")) {
                    grpApiURL = grpApiURL.toLowerCase().replace(" ", "%20");
            }
        } else {
            // In updateAccount this exception is caught for each group, so only that group is
            // marked failed.
            throw new Exception("GetById string expected in Group Url");
        }

        return grpApiURL;
    }

    /**
     * creates a new group at the provided group collection via REST API calls
     *
     * @param request maintains all the information processed from input
     * @param attrRequests collects the attribute information sent by user
     */
    public ProvisioningResult createGroup(ProvisioningPlan.AbstractRequest request,  List<ProvisioningPlan.AttributeRequest> attrRequests) {


        ProvisioningResult result = new ProvisioningResult();
        ResourceObject ro = null;

        try {
            int responseCode = 400;
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            String url = null, title = null;
            for (ProvisioningPlan.AttributeRequest req : Util.safeIterable(attrRequests)) {
                if ("SiteCollection".equalsIgnoreCase(req.getName())) {
                    url = (String) req.getValue();
                } else if ("Title".equalsIgnoreCase(req.getName())) {
                    title = (String) req.getValue();
                }
            }

            // Both "SiteCollection" and "Title" are required. If either attribute appears more
            // than once, its last value wins.
            if (Util.isEmpty(url) || Util.isEmpty(title)) {
                throw new InvalidRequestException("error_required_attribute_missing");
            }

            try {
                Map jsonReqObject = null;

                jsonReqObject = getGroupJsonObject(attrRequests);
                StringBuffer paramBuffer = new StringBuffer();
                paramBuffer.append(JsonUtil.toJson(jsonReqObject));
                // The group is created under the site collection's "/_api/web/sitegroups"
                // endpoint.
                URL conUrl = new URL(getURLEncoded(url) + "/_api/web/sitegroups");
                _log.debug(()->"REST API URL string - " + conUrl.toString());

                responseCode = SPOConnectionManager.processPOSTRequest(conUrl, "POST", paramBuffer, getHttpAdapter(), _accessToken,
                        true, false);

                // Only a 201 response is parsed. Any other code leaves the result committed with
                // no object, and create then adds a warning.
                if (responseCode == 201) {

                    String response =  httpAdapter.getResponseMessage();

                    if (Util.isNotNullOrEmpty(response)) {
                        Map _jsonObject = (Map) JsonUtil.parseJson(response);
                        ro = createGroupResourceObject(_jsonObject);

                        if (ro!=null){
                            result.setObject(ro);
                        }
                    }
                }

            }catch (Exception e) {
                // Request, parse and URL errors end up here. The outer catch below only handles
                // the missing-attribute check.
                String errorMsg = "Create operation failed for group - " + title + ", Error: " + getExceptionMessage(e);
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError(errorMsg);
                request.setResult(result);
                _log.error(()->e.getMessage(),e);

            }

        } catch (Exception e) {
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(e.getMessage());
            request.setResult(result);
            _log.error(()->e.getMessage(),e);
        }
        return result;
    }
}
