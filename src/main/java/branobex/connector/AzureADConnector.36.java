package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Updates an existing group: plain attributes go in one PATCH, and owners, Teams, PIM membership
 * and EXO_ attributes each take their own path. The overall result stays committed unless an
 * exception escapes, and failures are recorded on individual items.
 */
public class AzureADConnector extends AbstractIQserviceConnector {

private ArrayList<String> excludeAttributeList;

	private String responseErrorMsg;

	
	private ConfigurationDetails configDetails;
	
	private static ConnectorLogger logger;


	/**
	 * @param nativeIdentifier (String) native Identity
	 * @param items (List<AttributeRequest>) items which are requested for provisioning
	 * @param req (AbstractRequest) The request 
	 * @return Provisioning result showing the success or failure of operation
	 * @description updateGroup method modifies the details of existing group
	 */
	public ProvisioningResult updateGroup(String nativeIdentifier, List<AttributeRequest> items, AbstractRequest req) throws IOException, Exception {

		if(Util.isNullOrEmpty(nativeIdentifier)) {
			throw new ConnectorException("Operation failed. Native identity is empty or null");
		}
		
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		String objectUrl = getRequestDetails("updateGroup", nativeIdentifier).getEndpoint();
		StringBuffer params = new StringBuffer();
		Map<String, Object> jsonReqObject = new HashMap<>();
		List<AttributeRequest> owners = new ArrayList<>();
		List<AttributeRequest> nativeGroupAttributes =  new ArrayList<>();
		List<AttributeRequest> exoGrpAttributes =  new ArrayList<>();
		AttributeRequest teamsAttribute = null;
		boolean ownerPresent = false;
		boolean createTeam = false;
		boolean addOwnerAsMember = false; 
		boolean isAssignableToRole = false;
		boolean azurePIMMembershipAssignment = false;
		boolean azureADPIMMembershipAssignment = false;
		
		String reqType = "POST";
		int responseCode;

		// Each special attribute is routed and skipped with continue, so only the remaining
		// attributes reach the PATCH body.
		for(AttributeRequest item : items) {
			Object itemValue = item.getValue();
			
			if("memberOf".equalsIgnoreCase(item.getName())) {
				ProvisioningResult res = new ProvisioningResult();
				res.setStatus(ProvisioningResult.STATUS_FAILED);
				res.addError("Provisioning operation to modify MemberOf attribute of groups is not supported");
				item.setResult(res);
				continue;
			}
			else if("owners".equalsIgnoreCase(item.getName())) {
				owners.add(item);
				ownerPresent = true;
				continue;
			}
			else if("teamsEnabled".equalsIgnoreCase(item.getName())) {
				teamsAttribute = item;
				// The value must be a Boolean, because the cast unboxes it.
				createTeam = (boolean) itemValue;
				continue;
			}
			else if("addOwnerAsMember".equalsIgnoreCase(item.getName())) {
				addOwnerAsMember =(boolean) itemValue;
				continue;
			} 
			else if (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(item.getName())){
				azurePIMMembershipAssignment=true;
				continue;
			}
			else if (AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(item.getName())){
				azureADPIMMembershipAssignment=true;
				continue;
			} 
			else if (item.getName().startsWith("EXO_")){
				exoGrpAttributes.add(item);
				continue;
			}
			
				
			// Null values and names in excludeAttributeList are left out without setting any item
			// result.
			if(null != itemValue && !excludeAttributeList.contains(item.getName())){
				jsonReqObject.put(item.getName(), itemValue);
				nativeGroupAttributes.add(item);
			}

		}

		// Stays 0 when nothing is PATCHed, so the check below then always runs.
		responseCode = 0;
		// This local shadows the field of the same name, which this method leaves unchanged.
		String responseErrorMsg = null;

		if(!jsonReqObject.isEmpty()) {
			params.append(JsonUtil.toJson(jsonReqObject));
			responseCode = processRequest(objectUrl, "PATCH", params, false);
		}

		// 204 means the PATCH succeeded. EXO_ attributes cannot go through the PATCH, so they
		// force this branch too.
		if(responseCode != 204 || !exoGrpAttributes.isEmpty()) {
			
			responseErrorMsg = retrieveErrorMessage();			
			
			// Hands the whole request to the Exchange Online handler and returns at once, so
			// owners, Teams and PIM are not processed here.
			if((400 == responseCode && isDistributionGroupErrorMessage(responseErrorMsg) && getDistributionGroupSupportEnablementStatus()) || (jsonReqObject.isEmpty() && !exoGrpAttributes.isEmpty())){
				// Add all the extended attribute requests to the json object
				jsonReqObject.put("owners", owners);
				jsonReqObject.put("addOwnerAsMember", addOwnerAsMember);
				jsonReqObject.put("exoGrpAttributes", exoGrpAttributes);
				return updateDistributionGroupUsingExchangeOnlineRequestHandler(jsonReqObject, items, nativeIdentifier);				
			}else {

				ProvisioningResult res = new ProvisioningResult();
				String errorMsg ="Response Code - "+responseCode + " Error - "+ responseErrorMsg;
				res.setStatus(ProvisioningResult.STATUS_FAILED);
				res.addError(errorMsg);

				// When nothing was PATCHed this list is empty, so only the logging and the
				// not-found checks below take effect.
				for(AttributeRequest item : nativeGroupAttributes) {
					item.setResult(res);
				}
				
				logger.error(() -> errorMsg);
				
				// Only these not-found cases throw. Any other failure falls through and the
				// remaining steps still run.
				if(errorMsg.contains("Invalid object identifier")) {
					throw new ObjectNotFoundException();
				}else if(responseCode == 404) {//Object Not Found
					throw new ObjectNotFoundException(errorMsg);
				}

			}
		}
		if(ownerPresent ) {
			List<String> errorMessagesList = new ArrayList();
			boolean isDistributionGroup=false;
			for(ProvisioningPlan.AttributeRequest item : owners) {
				try {
					ProvisioningResult ownerResult = manageGroupOwners(item, nativeIdentifier);
					// Stops at the first distribution-group error. Owners handled earlier in this
					// loop keep the results already set on them.
					if ((getDistributionGroupSupportEnablementStatus()) && (checkIfItemErrorsContainDistributionGroupError(ownerResult.getErrors()))){
						isDistributionGroup=true;
						break;
					} else {
						item.setResult(ownerResult);
						// The owner is added as a member only when adding them was committed, and
						// never on Remove.
						if(addOwnerAsMember && "committed".equalsIgnoreCase(ownerResult.getStatus()) && !item.getOperation().equals(ProvisioningPlan.Operation.Remove))
							addGroupMember(item,nativeIdentifier,ownerResult);// Add the owner as group member
					}
				}
				catch(Exception e) {
					ProvisioningResult itemResult = new ProvisioningResult();
					itemResult.addError("Add/Remove owner failed : "+e.getMessage());
					item.setResult(itemResult);
				}
			}
			// The Exchange Online handler then receives every item, including owners already
			// handled above.
			if (isDistributionGroup && (getDistributionGroupSupportEnablementStatus())){
				// Add all the extended attribute requests to the json object
				jsonReqObject.put("owners", owners);
				jsonReqObject.put("addOwnerAsMember", addOwnerAsMember);
				jsonReqObject.put("exoGrpAttributes", exoGrpAttributes);
				
				return updateDistributionGroupUsingExchangeOnlineRequestHandler(jsonReqObject, items, nativeIdentifier);		
			}
		}

		if(createTeam ){
			if(ownerPresent) {
				// Waits 15 seconds after owner changes before the team is created, and registers
				// "Team owner not found" as an error to retry.
				Thread.sleep(15000);
				configDetails.addProvisioningRetryError("Team owner not found");
			}
			ProvisioningResult teamsAttributeResult = createTeamForO365Group(nativeIdentifier,new StringBuffer(configDetails.getTeamsConfiguration()));

			// Not null here, because createTeam is only set from this item.
			teamsAttribute.setResult(teamsAttributeResult);
		}else if(teamsAttribute != null) {
			// teamsEnabled=false cannot switch Teams off, so the item is failed.
			ProvisioningResult res = new ProvisioningResult();
			res.setStatus(ProvisioningResult.STATUS_FAILED);
			res.addError("Teams can not be deactivated . To deactivate Teams delete Office 365 group. ");
			teamsAttribute.setResult(res);
		}
		
		//Azure PIM Handled Here
		
		if ((isPIMUseAllowed(configDetails)) && ((azurePIMMembershipAssignment) || (azureADPIMMembershipAssignment))){
			List<AttributeRequest> removeRequestsList = new ArrayList();
			List<AttributeRequest> setRequestsList = new ArrayList();          
			Map<String,Object> fetchedObjectMap = Collections.EMPTY_MAP;
            AbstractRequest newRequest = req.cloneRequest();
            // Current PIM values are read from the database only when some attribute request is a
            // Set.
            boolean fetchPIMAttributesfromDatabase = false;
            for (AttributeRequest attrRequest : Util.safeIterable(req.getAttributeRequests())) {
                if (attrRequest != null && attrRequest.getOp().equals(Operation.Set)) {
                	fetchPIMAttributesfromDatabase = true;
                	break;
                }
            }
            if (fetchPIMAttributesfromDatabase)
				fetchedObjectMap = getPIMAttributesFromIIQDatabase(nativeIdentifier);
            // Works on the clone, so req keeps its original requests. Each PIM Set is replaced by
            // the request buildPIMRequest derives from it, when it returns one.
            for (AttributeRequest attrRequest : Util.safeIterable(newRequest.getAttributeRequests())) {
               
                if (attrRequest != null && (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(attrRequest.getName()) || AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(attrRequest.getName()))) {
                    if (Operation.Set.equals(attrRequest.getOp())) {
                        AttributeRequest removeRequest = buildPIMRequest(attrRequest, nativeIdentifier, fetchedObjectMap);
                        if (removeRequest != null) {
                            removeRequestsList.add(removeRequest);
                        }
                    }
                    if (Operation.Set.equals(attrRequest.getOp())) {
                        setRequestsList.add(attrRequest);
                    }
                }
            }
            if (!removeRequestsList.isEmpty()) {
                newRequest.addAll(removeRequestsList);
            }
            if (!setRequestsList.isEmpty()) {
                for (AttributeRequest setReq : setRequestsList) {
                    // The Sets are removed after the loop, so the clone's request list is not
                    // changed while it is being iterated.
                    newRequest.remove(setReq);
                }
            }
	        String LogPlan = newRequest.toXml();
            logger.info(()->{
                String loggedText = "Updated Provisioning Request for PIM Attributes: \n" + LogPlan;
                return loggedText;
            });
			if (azurePIMMembershipAssignment){
				AzurePIMRoleAssignmentService service = AzureServiceFactory.getAzurePIMMembershipService(this);
				try{
					req.setResult(service.provision(newRequest, nativeIdentifier));
				} finally{
					service.close();
				}
			}
			// If both PIM kinds are present, this result replaces the one set just above.
			if (azureADPIMMembershipAssignment){
				AzureADPIMRoleAssignmentService service = AzureServiceFactory.getAzureADPIMMembershipService(this);
				try{
					req.setResult(service.provision(newRequest, nativeIdentifier));
				} finally{
					service.close();
				}
			}
		// Copies the per-attribute results from the clone back onto req.
		AzureUtils.setAttributeRequestResults(req,newRequest);
		}

		// After owner changes the group is re-read, and committed PIM values are laid over it so
		// the returned object shows them.
		if(ownerPresent){
			ResourceObject object = new ResourceObject();
			Map options = new HashMap<String, Object>();
			options.put("operation", "create");

			object = getObject("group", nativeIdentifier, options);
			if ((azurePIMMembershipAssignment) || (azureADPIMMembershipAssignment)){
				for (AttributeRequest attrRequest : Util.safeIterable(req.getAttributeRequests())) {
					if (((attrRequest != null && AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(attrRequest.getName()) || AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(attrRequest.getName())) && (ProvisioningResult.STATUS_COMMITTED.equals(attrRequest.getResult().getStatus())))) {
						object.setAttribute(attrRequest.getName(), attrRequest.getValue());
					}
				}
			}
			result.setObject(object);
		}
		return result;

	}

}
