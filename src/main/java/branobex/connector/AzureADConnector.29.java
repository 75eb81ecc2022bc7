package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.connector.azuread.services.pim.AzureADPIMRoleAssignmentService;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {
    private HttpResponseWrapper httpResponse;
    private Map _jsonObject;
    private static String DEFAULT_MS_VERSION;
    private ArrayList<String> excludeAttributeList;
    private String responseErrorMsg;
    private ConfigurationDetails configDetails;
    private static ConnectorLogger logger;

    /**
     * Creates a group (security, Office 365 or distribution group) from the given attribute requests.
     */
    public ProvisioningResult createGroup(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items) throws Exception {
        ProvisioningResult provResult;
        provResult = new ProvisioningResult();
        provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
        StringBuffer param = new StringBuffer();
        Map jsonReqObject = new HashMap();
        StringBuffer url = new StringBuffer("");
        boolean securityGroup = true;
        boolean teams = false;
        boolean addOwnerAsMember = false;
        boolean distributionGroup = false;
        boolean pimEnabledGroup = false;
        boolean assignedToRole = false;
        boolean azureADPIMMemberShip = false;
        boolean azurePIMMemberShip = false;
        List owners = new ArrayList();
        List exchangeGrpAttributes = new ArrayList();
        AttributeRequest teamsReq = null;
        String groupTypeValue = null;
        initialize();
        for (ProvisioningPlan.AttributeRequest item : (List<AttributeRequest>) items) {
            Object value = item.getValue();
            String key = item.getName();
            if (key.equalsIgnoreCase("displayName")) {
                // The value must be a String; any other type fails on the cast before the empty
                // check.
                if (Util.isNotNullOrEmpty((String) value)) {
                    jsonReqObject.put(item.getName(), value.toString().trim());
                } else {
                    logger.error(() -> "Display name can not be empty or null");
                    throw new ConnectorException("Display name can not be empty or null");
                }
            } else if (key.equalsIgnoreCase("mailNickname")) {
                if (Util.isNotNullOrEmpty((String) value)) {
                    jsonReqObject.put(item.getName(), value.toString().trim());
                } else {
                    logger.error(() -> "Mail nickname can not be empty or null");
                    throw new ConnectorException("Mail nickname can not be empty or null");
                }
            } else {
                // isAssignableToRole is still passed on to the request body below
                if (key.equalsIgnoreCase("isAssignableToRole") && (Boolean) value) {
                    assignedToRole = true;
                }
                if (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(key)) {
                    azurePIMMemberShip = true;
                } else if (AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(key)) {
                    azureADPIMMemberShip = true;
                } else if ("groupTypes".equalsIgnoreCase(key)) {
                    // An empty groupTypes value is ignored, so the security default applies.
                    if (Util.isNotNullOrEmpty((String) value)) {
                        if ("Security".equalsIgnoreCase((String) value)) {
                            securityGroup = true;
                        } else if ("Office365".equalsIgnoreCase((String) value)) {
                            securityGroup = false;
                        } else if (AzureConstants.GroupTypes.DISTRIBUTION_LIST.toString().equalsIgnoreCase((String) value) || "MailEnabledSecurity".equalsIgnoreCase((String) value)) {
                            distributionGroup = true;
                            jsonReqObject.put("groupTypes", (String) value);
                        } else {
                            throw new ConnectorException("Invalid group type." +
                                    "Create operation not applicable for provided group type");
                        }
                    }
                } else if ("teamsEnabled".equalsIgnoreCase(key)) {
                    teamsReq = item;
                    teams = (Boolean) value;
                } else if ("addOwnerAsMember".equalsIgnoreCase(key)) {
                    addOwnerAsMember = (Boolean) value;
                } else if ("owners".equalsIgnoreCase(key) && value != null) {
                    owners.add(item);
                } else {
                    if (key.startsWith("EXO_")) {
                        exchangeGrpAttributes.add(item);

                    }
                    // EXO_ attributes are collected for the Exchange Online path and still go into
                    // the Graph body unless excluded.
                    if (value != null && !excludeAttributeList.contains(key)) {
                        if (value instanceof String) {
                            value = value.toString().trim();
                        }
                        jsonReqObject.put(item.getName(), value);
                    }
                }
            }
        }

        if (distributionGroup) {
            jsonReqObject.put("owners", owners);
            jsonReqObject.put("addOwnerAsMember", addOwnerAsMember);
            jsonReqObject.put("exoGrpAttributes",exchangeGrpAttributes);
            // Distribution and mail-enabled security groups return here. None of the Graph POST,
            // owner, Teams or PIM steps below run for them. owners holds the AttributeRequest
            // objects, not bare values.
            return createDistributionGroupUsingExchangeOnlineRequestHandler(jsonReqObject, items);
        }

        // Security groups are neither mail-enabled nor sent with groupTypes. This is also the
        // default when no groupTypes value is given.
        if (securityGroup) {
            jsonReqObject.put("mailEnabled", false);
            jsonReqObject.put("securityEnabled", true);
            jsonReqObject.remove("groupTypes");
        } else {
            // An Office 365 group with Teams must have at least one owner request with a non-null
            // value.
            if (teams && Util.isEmpty(owners)) {
                throw new ConnectorException("Atleast one owner is required to create O365 Group with Teams");
            }
            jsonReqObject.put("mailEnabled", true);
            // A role-assignable Office 365 group is sent as security-enabled as well as
            // mail-enabled.
            if(assignedToRole){
                jsonReqObject.put("securityEnabled", true);
            }else{
                jsonReqObject.put("securityEnabled", false);
            }
            List groupTypes = new ArrayList();
            groupTypes.add("Unified");
            jsonReqObject.put("groupTypes", groupTypes);
        }
        if (jsonReqObject.isEmpty()) {
            throw new ConnectorException("Please provide all required fields");
        }
        param.append(JsonUtil.toJson(jsonReqObject));
        url.append(this.configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION);
        url.append("groups");
        int resCode = executeProvisioningRequest(url.toString(), "POST", param, false);
        // Only 201 Created counts as success. Any other code fails the whole create, with the
        // response body used for the error text.
        if (resCode != 201) {
            if (this.httpResponse != null) {
                responseErrorMsg = this.httpResponse.getResponse();
            }
            String failureMessage = "HTTP not ended OK.  Response Code - " + resCode + " Error - . " + retrieveErrorMessage();
            logger.error(() -> failureMessage);
            throw new ConnectorException(failureMessage);
        }
        String createdObjectId = null;
        Map createdObjectJson = _jsonObject;
        if (!Util.isEmpty(createdObjectJson)) {
            createdObjectId = (String) createdObjectJson.get("id");
        }

        if (!Util.isEmpty(owners)) {
            Object ownerValue = null;
            // ownerList is created once, outside the loop, so it grows across owner requests. For
            // two requests holding "a" and "b", the first call sends [a] and the second sends [a,
            // b].
            List ownerList = new ArrayList();
            for (AttributeRequest owner : (List<AttributeRequest>) owners) {
                ownerValue = owner.getValue();
                if (ownerValue instanceof List && !Util.isEmpty((List) ownerValue)) {
                    ownerList.addAll((List) ownerValue);
                } else if (Util.isNotNullOrEmpty((String) ownerValue)) {
                    ownerList.add((String) ownerValue);
                }
                ProvisioningResult ownerRes = addRemoveGroupOwner(createdObjectId, ownerList, "POST", "owners");
                owner.setResult(ownerRes);
                // A failed owner assignment adds only a warning. The group stays created and the
                // overall status stays committed.
                if (!ProvisioningResult.STATUS_COMMITTED.equals(ownerRes.getStatus())) {
                    provResult.addWarning(" Group '" + createdObjectJson.get("displayName") + "' is created but Owner assignment failed");
                }
                //on group creation also add owner as member
                if(addOwnerAsMember){
                    addGroupMember(owner, createdObjectId, ownerRes);
                }
            }
        }

        if (teams && !securityGroup) {
            ProvisioningResult teamsResult = createTeamForO365Group(createdObjectId,
                    new StringBuffer(this.configDetails.getTeamsConfiguration()));
            teamsReq.setResult(teamsResult);
            if (!ProvisioningResult.STATUS_COMMITTED.equals(teamsResult.getStatus())) {
                provResult.addWarning("Group '" + createdObjectJson.get("displayName") + "' is created  but Teams activation failed failed ");
            }
        } else if (teams && securityGroup) {
            ProvisioningResult teamsResult = new ProvisioningResult();
            teamsResult.setStatus(ProvisioningResult.STATUS_FAILED);
            teamsResult.addError("Enabling Teams is only supported for Office 365 group type");
            teamsReq.setResult(teamsResult);
        }


        //Azure pim group addition
        pimEnabledGroup  = (isPIMUseAllowed(configDetails) && assignedToRole) && (azurePIMMemberShip || azureADPIMMemberShip);
        ResourceObject groupObject = new ResourceObject();
        // A null or empty id, for example from an empty response body, skips the wait, PIM
        // provisioning and the read-back of the new group.
        if (Util.isNotNullOrEmpty(createdObjectId)) {
            //Wait for the configured time lag before working on the new group
            try {
                //with PIM the time lag is at least 24 seconds, even if a smaller one is configured
                int timeLag = pimEnabledGroup && configDetails.getCreateGroupTimelag() < 24 ? 24 : configDetails.getCreateGroupTimelag();
                Thread.sleep(timeLag * 1000);
            } catch (InterruptedException e) {
                logger.debug(() -> e);
            }
            if(pimEnabledGroup){
                // The PIM requests are rebuilt on a clone so the caller's plan keeps its values.
                // Per-attribute results are copied back to req afterwards.
                AbstractRequest clonedPlanRequest = req.cloneRequest();
                for(AttributeRequest attReq : Util.safeIterable(clonedPlanRequest.getAttributeRequests())){
                    if(attReq != null && (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(attReq.getName()) || AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(attReq.getName())) &&
                            Operation.Set.equals(attReq.getOp())){
                        buildPIMRequest(attReq,createdObjectId,Collections.EMPTY_MAP);
                    }
                }
                String LogPlan = clonedPlanRequest.toXml();
                logger.info(() -> {
                    String strLogMsg = "Updated Provisioning Request for PIM Attributes: \n" + LogPlan;
                    return strLogMsg;
                });
                if(azurePIMMemberShip){
                    AzurePIMRoleAssignmentService azurePimService = AzureServiceFactory.getAzurePIMMembershipService(this);
                    try {
                        req.setResult(azurePimService.provision(clonedPlanRequest,createdObjectId));
                    } finally {
                        // The service is closed even when provisioning throws.
                        azurePimService.close();
                    }
                }

                if(azureADPIMMemberShip){
                    AzureADPIMRoleAssignmentService azureADPimService = AzureServiceFactory.getAzureADPIMMembershipService(this);
                    try {
                        // When both PIM membership kinds are requested, this result replaces the
                        // one set by the Azure PIM service above.
                        req.setResult(azureADPimService.provision(clonedPlanRequest,createdObjectId));
                    } finally {
                        azureADPimService.close();
                    }
                }

                AzureUtils.setAttributeRequestResults(req,clonedPlanRequest);
            }

            provResult.setObject(getObject("group", createdObjectId, null));
            // teamsReq is never null here, because teams can only be true after the teamsEnabled
            // request was seen.
            if (teams && !securityGroup && ProvisioningResult.STATUS_COMMITTED.equals(teamsReq.getResult().getStatus())) {
                provResult.getObject().setAttribute("teamsEnabled", true);
            }

            ResourceObject retunableObject = provResult.getObject();
            // Only PIM attributes whose requests committed are copied onto the returned group
            // object.
            if(pimEnabledGroup){
                for(AttributeRequest attRequest : Util.safeIterable(req.getAttributeRequests())){
                    if(attRequest != null && (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(attRequest.getName()) ||
                            AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(attRequest.getName())) &&
                            ProvisioningResult.STATUS_COMMITTED.equals(attRequest.getResult().getStatus())){
                        retunableObject.setAttribute(attRequest.getName(),attRequest.getValue());
                    }
                }
            }

        }
        return provResult;
    }

    /**
     * Reads the stored PIM membership attributes of the group's managed attribute for this
     * application. Any failure is logged and yields an empty map.
     */
    private Map<String,Object> getPIMAttributesFromIIQDatabase(String groupDn) {
        Map<String,Object> attributeValueMap = Collections.emptyMap() ;
        try{
            List<String> attrsToFetch = new ArrayList<>();
            Map<String, Object> queryParams = new HashMap<>();
            queryParams.put("value", groupDn);
            queryParams.put("type", "group");
            queryParams.put("application", getApplication());
            attrsToFetch.addAll(AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS);
            attrsToFetch.addAll(AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS);
            // A ClassNotFoundException here is caught by the generic handler below, and the result
            // stays empty.
            Class<?> managedAttrClass = Class.forName("branobex.object.ManagedAttribute");
            attributeValueMap = (Map<String, Object>)getConnectorServices().getAttributes(managedAttrClass, queryParams, attrsToFetch);
        }catch (SchemaNotDefinedException e) {
            logger.error(() -> "Schema for object type group not found");
        }catch(Exception ce){
            if(ce instanceof UnsupportedOperationException){
                logger.info(() -> ce.getMessage());
            }else{
                logger.info(() -> " Exception occurred while fetching PIM Attributes using ConnectorServices"+ce.getMessage());
            }

        }
        if(!attributeValueMap.isEmpty()){
            for(Map.Entry<String, Object> entry : attributeValueMap.entrySet()){
                if(entry.getValue() != null && entry.getValue() instanceof String){
                    // A single String value becomes a one-element list, so callers always get list
                    // values for present attributes.
                    entry.setValue(new ArrayList<>(Arrays.asList(entry.getValue().toString())));
                }
            }
            logger.info(() -> "PIM membership for groups populated from Database");
        }
        return attributeValueMap;
    }
}
