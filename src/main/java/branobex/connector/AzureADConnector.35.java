package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;

public class AzureADConnector extends AbstractIQserviceConnector{
    private static ConnectorLogger logger;

    private Map _jsonObject;
    private HttpResponseWrapper httpResponse;
    private String responseErrorMsg;
    private ConfigurationDetails configDetails;

    String iqserviceRequestID;

    Map<String,Set> membershipData;
    Map<String,Map> mailboxAttrData;
    List<String> exoAttrList;

    public void updateEXOAttributes(List<ProvisioningPlan.AttributeRequest> attributeReqList, String nativeIdentity,
                                    ProvisioningResult provResult) {
        try{
            // The attribute list is re-read from the schema on every call.
            this.exoAttrList = getListOfEXOAttributeFromSchema(true);
            ExchangeOnlineRequestHandler exchangeOnlineAPIRequest = getExchangeOnlineRequestHandler(false);

        if(iqserviceRequestID != null ) {
            exchangeOnlineAPIRequest.setIqserviceRequestID(iqserviceRequestID);
        }

            exchangeOnlineAPIRequest.setMakeOneRequestPerExchangeAttr(this.configDetails.isMakeOneRequestPerExchangeAttr());
            if(getPossibleDistributionGroups()!=null){
                exchangeOnlineAPIRequest.setPossibleDLGroupsMap(this.getPossibleDistributionGroups());
            }
            // The membership and mailbox maps from the handler are kept on the connector for later
            // use.
            Map resMap = exchangeOnlineAPIRequest.perfromUpdate(attributeReqList, nativeIdentity, provResult);
            this.membershipData = (Map) resMap.get("membershipData");
            this.mailboxAttrData = (Map) resMap.get("mailBoxAttributesMap");

        }catch(Exception e){
            // Any failure is logged and recorded on the result instead of being thrown.
            logger.error(() -> "Error Occurred in updateEXOAttributes :", e);
            provResult.addError(e.getMessage());
        }
    }

    public void updateManager(String managerID, String nativeIdentifier, String actionType, ProvisioningResult provResult) throws Exception{
        logger.debug(() -> "Assigning Manager to the user");
        // Starts at 400 so that a request that is never sent or that throws falls into the error
        // branch.
        int statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
        String httpMethod  = "PUT";
        String manager = managerID;

        // The result starts as failed; only a 204 response below turns it into committed.
        provResult.setStatus(ProvisioningResult.STATUS_FAILED);

        // Only "Remove", in any case, sends DELETE; every other action, including null, sends PUT.
        if(null!= actionType && actionType.equalsIgnoreCase("Remove")){
            httpMethod = "DELETE";
        }

        // A manager id containing the "#EXT#" marker is treated as an external user and replaced
        // by its objectId before the request is built.
        if(managerID.contains("#EXT#")){
            // if manager is an external user, get objectId of the external user
            boolean b2bUserId = true;
            manager = getUserProperty(managerID,"objectId",b2bUserId);
        }

        RequestDetails uriDetails = getRequestDetails("updateManager", nativeIdentifier);
        StringBuffer requestBody = new StringBuffer();
        final Map jsonReqObject = new HashMap();
        RequestDetails requestDetails = getRequestDetails("updateManagerRequestURL", manager);

        // The body names the manager by reference: "@odata.id" when the Graph API is configured,
        // "url" otherwise.
        if(configDetails.getUseMSGraphAPI()) {
            jsonReqObject.put("@odata.id", requestDetails.getEndpoint());
        }else{
            jsonReqObject.put("url", requestDetails.getEndpoint());
        }

        try {
            if(!jsonReqObject.isEmpty()) {
                requestBody.append(JsonUtil.toJson(jsonReqObject));
                statusCode = executeProvisioningRequest(uriDetails.getEndpoint(), httpMethod, requestBody, false);
            }
        } catch (Exception e) {
            logger.error(() -> "Exception While Assigning Manager ", e);
            provResult.addError("Operation Failed :  "+e.getMessage());
        }

        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT){
            logger.debug(() ->
                    "Manager Attribute Assignment for user : " + nativeIdentifier + "completed"
            );
            provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

        }else if(statusCode == HttpURLConnection.HTTP_NOT_FOUND){
            String retrievedErrMsg = retrieveErrorMessage();

            // On this 404 the manager value is looked up by mail (or by userPrincipalName when it
            // carries "#EXT#"), and the update is re-run with the objectId found.
            if(retrievedErrMsg.contains("does not exist or one of its queried reference-property objects are not present")){
                String managerObjId = getUserProperty(manager,"objectId",true);
                if(provResult.getStatus() == ProvisioningResult.STATUS_FAILED){
                    try {
                        updateManager(managerObjId, nativeIdentifier, actionType, provResult);
                        provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                    }catch (Exception e){
                        final String errMsg = retrieveErrorMessage();
                        if(branobex.tools.Util.isNotNullOrEmpty(errMsg)){
                            logger.error(() -> errMsg);
                        }else{
                            logger.error(() -> "Update manager request failed with ",e);
                        }
                        throw e;
                    }
                }
            }
        }else{
            // Keeps the raw response body in responseErrorMsg before the error text is built.
            if(null!= httpResponse){
                this.responseErrorMsg = httpResponse.getResponse();
            }
            final String errorMsg = "Error occurred while setting 'Manager' value. ResponseCode: "+statusCode + " " + retrieveErrorMessage();
            logger.error(() -> errorMsg);
            provResult.addError(errorMsg);
        }
    }

    public void handlingManagerAttribute(ProvisioningPlan.AttributeRequest managerAttributeRequest, ProvisioningResult provisioningResult, String nativeIdentifier) throws Exception{
        if(null != managerAttributeRequest) {
            String op = managerAttributeRequest.getOperation().name();
            String managerID = (String) managerAttributeRequest.getValue();
            // An empty value or the literal "null" is rejected for Add and Remove.
            if ((branobex.tools.Util.isNullOrEmpty(managerID) || managerID.equalsIgnoreCase("null")) && (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Remove")) ) {
                provisioningResult.addError("Operation failed. Ensure that the Manager attribute and the User Object ID have valid values");
            } else {
                // An empty value on Set or Modify clears the manager: the current one is read and
                // removed with DELETE. A user with no manager needs no request and is committed
                // directly.
                if(branobex.tools.Util.isNullOrEmpty(managerID) && (op.equalsIgnoreCase("Set") || op.equalsIgnoreCase("Modify"))){
                    String responseManager = this.getUserProperty(nativeIdentifier,"manager", false );
                    if(null != responseManager){
                        this.updateManager(responseManager,nativeIdentifier,"Remove",provisioningResult);
                    }else{
                        provisioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                    }
                }else {
                    this.updateManager(managerID, nativeIdentifier, op, provisioningResult);
                }
            }

        }
    }

    public String getUserProperty(String nativeIdentifier, String propertyName, boolean b2bUser) throws Exception {
        String propertyValue = null;
        String urlEndpoint = null;
        nativeIdentifier = checkSpecialCharacter(nativeIdentifier, "'");
        if (b2bUser) {
            String filter = "mail";
            // External users are matched on userPrincipalName and URL-encoded, because a raw '#'
            // would start a URL fragment. All other ids are matched on mail.
            if (nativeIdentifier.contains("#EXT#")) {
                nativeIdentifier = URLEncoder.encode(nativeIdentifier, StandardCharsets.UTF_8.name());
                filter = "userPrincipalName";
            }
            RequestDetails uriDetails = getRequestDetails("getUserWithFilter", nativeIdentifier);
            // The endpoint template carries a "<Filter>" placeholder for the property to match on.
            urlEndpoint = uriDetails.getEndpoint().replace("<Filter>",filter);
        } else {
            urlEndpoint = getBaseUrl(nativeIdentifier,false);
        }

        try {
            processReadRequest(urlEndpoint);
            Map tempObjectMap = new HashMap(this._jsonObject);
            if (tempObjectMap == null || tempObjectMap.size() < 1) {
                final String logMsg = "Object " + nativeIdentifier + " not found";
                logger.error(() -> logMsg);
                throw new ObjectNotFoundException(logMsg);
            }
            List accList = null;
            // A filtered query returns its matches as a "value" list; the first match is used.
            if (b2bUser) {
                if(!branobex.tools.Util.isEmpty((List) tempObjectMap.get("value"))) {
                    tempObjectMap = (Map) ((List) tempObjectMap.get("value")).get(0);
                }else{
                    String msg = "Object " + nativeIdentifier + " not found";
                    throw(new ObjectNotFoundException(msg));
                }
            }
            // An absent property leaves the result null rather than throwing.
            if(tempObjectMap.containsKey(propertyName)) {
                // The manager comes back as a nested object, so its objectId is returned instead
                // of the object.
                if("manager".equalsIgnoreCase(propertyName)){
                    Map managerObject = (Map) tempObjectMap.get(propertyName);
                    propertyValue = (String) managerObject.get("objectId");
                }else {
                    propertyValue = (String) tempObjectMap.get(propertyName);
                }
            }
        } catch (ObjectNotFoundException onfe) {
            // rethrowing the exception as-is
            throw onfe;
        } catch (Exception e) {
            logger.error(() -> "Exception while fetching User properties ", e);
            throw new Exception("Exception while fetching User properties " + " " + e.getMessage());
        }

        return propertyValue;
    }

    public List<ProvisioningPlan.AttributeRequest> executeFailedPlans(String nativeIdentifier, ProvisioningResult updatePlanResult, List<ProvisioningPlan.AttributeRequest> assignedPlans) throws Exception {
        List<ProvisioningPlan.AttributeRequest> servicePlans = null;
        for (int i = assignedPlans.size() - 1; i >= 0; i--) {
            // Each item gets a fresh result that starts committed, so only errors from this retry
            // count.
            final ProvisioningResult result = new ProvisioningResult();
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            ProvisioningPlan.AttributeRequest item = assignedPlans.get(i);
            handleEntitlementReq(null, nativeIdentifier, item, result, "assignedPlans");
            // Items whose own first error says they depend on a service plan are collected and
            // returned to the caller.
            if (!branobex.tools.Util.isEmpty(item.getResult().getErrors())
                    && ((Message) item.getResult().getErrors().get(0)).getMessage().contains("depends on the service plan")) {
                // The list is created lazily, so null is returned when no item has that
                // dependency.
                if(branobex.tools.Util.isEmpty(servicePlans)){
                    servicePlans = new ArrayList<>();
                }
                servicePlans.add(item);
            }
            // When the retry succeeds, dependency errors naming this item's value are dropped from
            // the plan result. All other errors are re-added as text.
            if (result.getErrors()==null
                    || (result.getErrors()!=null && result.getErrors().isEmpty())) {
                List<Message> planResError = new ArrayList<>();
                planResError = updatePlanResult.getErrors();
                updatePlanResult.setErrors(null);
                for (Message planResErr : planResError) {
                    String error = planResErr.toString();
                    if(!(error.contains(item.getValue().toString()) && error.contains("depends on the service plan"))) {
                        updatePlanResult.addError(error);
                    }
                }
            }
        }
        return servicePlans;
    }

}
