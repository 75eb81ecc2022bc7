package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;

/**
 * Active Directory connector
 * 
 */
@SuppressWarnings("unchecked")
public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log;

    private boolean _setAttributeLevelResult;

    String _createdOnServer;

    /**
     * Copies the result that IQService reported for the exch_externalEmailAddress attribute onto
     * the outgoing targetAddress attribute request. Only the first match on each side is used, and
     * nothing changes when either side lacks it or the response result is null. Any exception is
     * logged as a warning and swallowed, so provisioning goes on.
     */
    private void setResultForExternalMailAddress(ProvisioningPlan.AbstractRequest objectReq,RpcResponse response) {
        try {
            // Getting the returned result from IQ request
            ProvisioningPlan.AbstractRequest objectReqResponse= null;
            if (response.getResultAttributes() != null) {
                objectReqResponse = (ProvisioningPlan.AbstractRequest)response.getResultAttributes().get(
                        "returnRequest");
            }
            // With no returnRequest this falls back to an empty list, so the method does nothing.
            List<ProvisioningPlan.AttributeRequest> attrReqsResponse = objectReqResponse != null?objectReqResponse.getAttributeRequests():new ArrayList<>();
            //Get the actual request that we send over
            List<ProvisioningPlan.AttributeRequest> actualAttrRequests = objectReq.getAttributeRequests();
            if(!Util.isEmpty(attrReqsResponse)){
                Optional<ProvisioningPlan.AttributeRequest> extMailRequestOptional =attrReqsResponse
                        .stream()
                        .filter(Objects::nonNull)
                        .filter(attributeRequest ->
                                "exch_externalEmailAddress".equalsIgnoreCase(attributeRequest.getName())).findFirst();
                if(extMailRequestOptional.isPresent() && !Util.isEmpty(actualAttrRequests)){
                    // If request is found, extract the result from it.
                    ProvisioningPlan.AttributeRequest extMailRequest = extMailRequestOptional.get();
                    if(extMailRequest.getResult() != null){
                        // If attributeResult is found, find the equivalent attributeRequest of targetAddress
                        Optional<ProvisioningPlan.AttributeRequest> newExtMailRequestOptional = actualAttrRequests
                                .stream()
                                .filter(Objects::nonNull)
                                .filter(attributeRequest ->
                                        "targetAddress".equalsIgnoreCase(attributeRequest.getName())).findFirst();
                        if (newExtMailRequestOptional.isPresent()){
                            //  set the attributeResult received from the IQ response
                            ProvisioningPlan.AttributeRequest newExtMailRequest = newExtMailRequestOptional.get();
                            newExtMailRequest.setResult(extMailRequest.getResult());
                        }
                    }
                }

            }
        }
        catch (Exception ex){
            _log.warn(() -> "Exception occurred while setting result of externalEmailAddress request", ex);
        }
    }

    /**
     * Adds the IQService default timeout flag to the request data, unless this is a
     * create operation with rollback on error enabled.
     * @param data
     * @param op
     */
    private void addIQServiceDefaultTimeoutIfRequired(Map<String, Object> data, ProvisioningPlan.ObjectOperation op){
        // A null operation, as passed from updateExchangeAttribute, never matches Create, so only
        // the IdentityNow and feature-flag test decides whether the timeout flag is added.
        if(null != op && op.equals(ProvisioningPlan.ObjectOperation.Create)
                && getBooleanAttribute("rollbackCreatedAccountOnError")) {
            _log.debug(() -> "Operation Create :: Default timeout will be ignored for provisioning operations to handle rollback." );

        }
        else if(Util.isIdentityNow() && getADApplicationConfig().isIqserviceTimeoutFFEnabled()){
            data.put("ADD_IQSERVICE_AD_DEFAULT_TIMEOUT",true);
        }
    }

    /**
     * This workaround is added in to set the value of the attributes related to
     * exchange after the mailbox is converted to linked mailbox
     *
     * This function retry the operation in order to set the exchange only
     * attributes for the account which is converted to master to linked mailbox
     *
     * @param req : The Account Request
     * @param nativeIdentity : nativeIdentity of the account
     * @param app : AppMap for the AD Application
     * @param iqServiceResp : Response from IQService
     * @throws Exception
     */
    private boolean performRetryToUpdateExchAttributesIfNeeded(ProvisioningPlan.AbstractRequest req , String nativeIdentity,
                                                               Map<String, Object> app, RpcResponse iqServiceResp)
            throws Exception {
        boolean result = false;

        // Every precondition must hold or the retry is skipped with a debug log, and the method
        // returns false.
        if(getResourceForestUtility().isResourceForestConfigured() && Util.isIdentityNow() && null != req
                && !Util.isEmpty(req.getAttributeRequests()) && !Util.isNullOrEmpty(nativeIdentity) && null != iqServiceResp ){

            // if the account creation is not success,  terminate the other operations
            if(Util.isNullOrEmpty(_createdOnServer)){
                _log.debug(() -> "Failed to create the master account, skipping the retry for updating the exchange attributes");
            }
            else if(!iqServiceResp.hasErrors()){
                List<ProvisioningPlan.AttributeRequest> exchangeAttributeRequests = getExchangeAttributeRequests(req);
                if(!Util.isEmpty(exchangeAttributeRequests)){
                    boolean hasMailNickname = false;
                    boolean hasShadowAccountRequest = false;
                    // Considering "mailnickname" and "shadowAccountDN" as the mandatory attributes for running the exchange update request
                    for(ProvisioningPlan.AttributeRequest attrReq : Util.safeIterable(exchangeAttributeRequests)){
                        if(Util.isNotNullOrEmpty(attrReq.getName())){
                            if("mailnickname".equalsIgnoreCase(attrReq.getName().trim()) && Util.isNotNullOrEmpty(Util.otos(attrReq.getValue()))){
                                hasMailNickname = true;
                            }
                            if("shadowAccountDN".trim().equalsIgnoreCase(attrReq.getName().trim()) && Util.isNotNullOrEmpty(Util.otos(attrReq.getValue()))){
                                hasShadowAccountRequest = true;
                            }
                        }
                    }
                    //If both attribute requests are present then make the request to provision
                    if(hasMailNickname && hasShadowAccountRequest){
                        // Exceptions from the update, including the GeneralException for an empty
                        // app map, propagate to the caller.
                        boolean updatedExchAttr = updateExchangeAttribute(nativeIdentity,exchangeAttributeRequests, app);

                        // Returns true only when the update succeeded and attribute-level results
                        // are enabled. A successful update with _setAttributeLevelResult off still
                        // returns false.
                        if(updatedExchAttr && _setAttributeLevelResult){
                            result = true;
                            // update the result status of the exchnage attribute requests
                            ProvisioningPlan.AbstractRequest returnRequest = iqServiceResp.getResultAttributes()!= null?(ProvisioningPlan.AbstractRequest)iqServiceResp.getResultAttributes().get("returnRequest"):null;
                            if(returnRequest != null ){
                                List<ProvisioningPlan.AttributeRequest> responseAttrRequests = returnRequest.getAttributeRequests();
                                if(!Util.isEmpty(responseAttrRequests)){
                                    // Every response attribute request that matches any exchange
                                    // request is marked committed. A missing result is created so
                                    // the status has somewhere to go.
                                    for(ProvisioningPlan.AttributeRequest exchAttrReq : exchangeAttributeRequests){
                                        for(ProvisioningPlan.AttributeRequest responseAttrReq : responseAttrRequests){
                                            if(isEqualAttrReq(responseAttrReq,exchAttrReq)){
                                                // set the attribute
                                                ProvisioningResult provResult = responseAttrReq.getResult();
                                                if(null == provResult){
                                                    provResult = new ProvisioningResult();
                                                }
                                                provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                                                responseAttrReq.setResult(provResult);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            _log.debug(() -> "Skipping the retry operation as the required data is not available OR this is not IDN environment OR resource forest is not configured for the application");
        }
        return result;
    }

    /**
     * Never returns null. If an exception occurs, for example a null attribute name, it is logged
     * at debug level and the requests collected so far are returned.
     */
    private List<ProvisioningPlan.AttributeRequest> getExchangeAttributeRequests(ProvisioningPlan.AbstractRequest req){
        List<ProvisioningPlan.AttributeRequest> exchangeAttributeRequests = new ArrayList<>();
        try{
            if(null != req) {
                List<String> exchList = new ArrayList<>();
                if (!Util.isEmpty(req.getAttributeRequests())) {
                    String exchAttriubteString = getStringAttribute("exchangeAttributes");
                    if (Util.isNotNullOrEmpty(exchAttriubteString)) {
                        exchList.addAll(Arrays.asList(exchAttriubteString.split(",")));
                    }
                    // These defaults are always added to the configured comma-separated
                    // exchangeAttributes.
                    exchList.addAll(Arrays.asList("mailnickname",
                            "Exch_ExternalEmailAddress",
                            "msExchHideFromAddressLists", "shadowAccountDN"));

                    // Blank entries are dropped and the rest lowercased so they can be compared
                    // with the lowercased, trimmed request names.
                    exchList = exchList.stream().filter(s -> Util.isNotNullOrEmpty(s)).map(String::toLowerCase).collect(Collectors.toList());

                    for(ProvisioningPlan.AttributeRequest attrReq : Util.safeIterable(req.getAttributeRequests())){
                        String attrReqName = attrReq.getName().toLowerCase().trim();
                        // Any name starting with exch_ counts as an exchange attribute even when
                        // it is not listed.
                        if((attrReqName.startsWith("exch_") || exchList.contains(attrReqName))){
                            exchangeAttributeRequests.add(attrReq);
                        }
                    }
                }
            }
        }
        catch (Exception ex){
            _log.debug(() -> "Error occurred while filtering the exchange related attribute requests");
        }
        return exchangeAttributeRequests;
    }

    /**
     * This function makes the IQService call to update the exchange attribute
     *
     * @param nativeIdentity : nativeIdentity of the account
     * @throws Exception
     */
    private boolean updateExchangeAttribute(String nativeIdentity , List<ProvisioningPlan.AttributeRequest> exchangeAttributeRequests, Map<String, Object> app)
            throws Exception {

        _log.debug(()->"Re-triggering the request with modify operation to update the exchange attriubte requests during Linked Mail box creation for master DN: " +  nativeIdentity);

        // Rejects empty input by throwing rather than returning false.
        if(Util.isNullOrEmpty(nativeIdentity) || Util.isEmpty(exchangeAttributeRequests)
                || Util.isEmpty(app)){

            throw new GeneralException("Invalid data received to update exchange attributes. Skipping exchange update workaround");
        }

        //Create an account request to update exchange attributes
        ProvisioningPlan.AccountRequest req = new ProvisioningPlan.AccountRequest();
        req.setNativeIdentity(nativeIdentity);
        // The exchange attributes are re-sent as a Modify on the account that was already created.
        req.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
        req.setAttributeRequests(exchangeAttributeRequests);

        //Create the request to execute
        Map data = new HashMap();
        data.put("Application", app);
        data.put("Request", req);


        RPCService service = getService();

        // With attribute-level results enabled, errors are not checked by the service, so success
        // is judged only by the response's error list below.
        if(_setAttributeLevelResult){
            service.checkForErrors(false);
        }

        // The timeout decision depends only on the IdentityNow and feature-flag test, since no
        // operation is passed.
        addIQServiceDefaultTimeoutIfRequired(data, null);

        // Formulate the request parameters
        RpcRequest rpcReq = new RpcRequest("ADConnector", "provision", data);

        RpcResponse resp = service.execute(rpcReq);

        boolean result = false;

        //If the rpc response is not null and operation is success then set the result to true
        if(null != resp && Util.isEmpty(resp.getErrors())){
            result = true;
        }
        return result;

    }

}
