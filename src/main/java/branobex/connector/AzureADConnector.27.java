package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.AzureAppRoleService;
import branobex.connector.azuread.services.AzureBaseService;
import branobex.connector.azuread.services.AzureMFAService;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.connector.azuread.services.pim.AzureADPIMRoleAssignmentService;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;

/**
 * Connector that creates Azure AD accounts as guest invitations, B2C users or member users, then
 * applies follow-up assignments and reads the new account back.
 */
public class AzureADConnector extends AbstractIQserviceConnector {

	/**
	 * Wait in seconds, used for the sleeps after account creation and before channel membership.
	 */
	private int _createAccountTimelag;
	 /**
	  * Create responses are read from this map; the object id of the new account is taken from it.
	  */
	 private Map _jsonObject;
	 
	   	private ConfigurationDetails configDetails;
	 private static String DEFAULT_MS_VERSION;
	private static ConnectorLogger logger;
	private String _immutableID;
	 boolean _isFederatedDomain;

	/**
	 * Only an HTTP 201 from the create call counts as success. Every later step then uses the id
	 * of the new object, which is null when the response map is empty.
	 */
	public ProvisioningResult createAccount(AbstractRequest req,
			List<AttributeRequest> items) throws Exception
	{
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		int responseCode = 400;
		String newObjectId = null;
		boolean createMemberUser = true;

		initialize(); 
		
		List<AttributeRequest> _groupAttributeRequests = new ArrayList<AttributeRequest>();
		
    	Map paramData = new HashMap<String, Object>();
    	
    	paramData = prepareParamDataForAccount(items, true);
    	
		if(paramData.containsKey("GuestUserData"))
		{
    		responseCode = sendInvitation((Map)paramData.get("GuestUserData"));
			createMemberUser = false;
    	}
		else if(paramData.containsKey("B2CUserData"))
    	{   
    		String accType = (String) paramData.get("accountType");
    		responseCode = createB2CUser((Map)paramData.get("B2CUserData"), accType);
			createMemberUser = false;
		}
    	else
    	{    		
    		responseCode = createUser((Map)paramData.get("primaryData"));
    	}

		// Any other code, including other 2xx codes, ends the call with an exception before any
		// assignment is made.
		if (responseCode != 201) {
			
			String responseMsg = retrieveErrorMessage();
			final String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - "
					+ responseMsg;			
			logger.error(() -> errorMsg);
			
			String alredyExistError = "Another object with the same value for property userPrincipalName already exists";
			String federatedUserError = "Another object with the same value for property immutableId already exists";
    		// The match is a case-insensitive substring test on the error text. A duplicate
    		// userPrincipalName or immutableId becomes ObjectAlreadyExistsException so callers can
    		// tell an existing account from other failures.
    		if (Util.isNotNullOrEmpty(responseMsg) && (responseMsg.toLowerCase().contains(alredyExistError.toLowerCase()) || responseMsg.toLowerCase().contains(federatedUserError.toLowerCase()))) {
    			ConnectorException obj = new ObjectAlreadyExistsException(responseMsg, null);  
    			
                throw obj;
    		} else {
    			throw new ConnectorException(errorMsg);
    		}
				
		}
		else {		
			Map newObjectMap = _jsonObject;			
			if (Util.isEmpty(newObjectMap)) {
				// No response object, the new object id stays null
			} else {		
				if(createMemberUser || paramData.containsKey("B2CUserData"))
				{
					// Member and B2C create responses carry the id as "objectId"; an invitation
					// response nests it as invitedUser.id.
					newObjectId = (String) newObjectMap.get("objectId");
				}
				else
				{
					Map invitedUserMap = (Map) newObjectMap.get("invitedUser");
					newObjectId = (String) invitedUserMap.get("id");
				}
				
			}
			if (createMemberUser)
			{
				paramData.put("primaryData", null);
				// Primary data is cleared after create, so reset the flags.
				_isFederatedDomain = false;
				_immutableID = null;
			}
			
		}

		if (paramData.containsKey("updateAttribute")) {

			try {
				
				// Role, PIM, MFA and app role assignments wait at least 24 seconds after user creation
				int sleepTimeAfterUserCreation = Util.isEmpty((List)paramData.get("azureRoleAssignments")) && !Util.otob(paramData.get("azurePIMRequestPresent")) &&
						 Util.isEmpty((List)paramData.get("mfaAttributes")) && Util.isEmpty((List)paramData.get("appRoleAssignments")) || _createAccountTimelag >= 24 ? _createAccountTimelag : 24;
				
				
				// The wait is _createAccountTimelag when no role, PIM, MFA or app role assignment
				// is requested, else the larger of it and 24. With a lag of 10 and an MFA request
				// this is 24 s; with a lag of 30 it is 30 s.
				Thread.sleep(sleepTimeAfterUserCreation * 1000);
				
			} catch (InterruptedException ex) {
				final InterruptedException sleepException = ex;
				logger.debug(()-> sleepException);
			}

			// The result object is replaced by the one the attribute update returns.
			result = performAttributeUpdateForAccount(paramData, newObjectId,
					result);
		
		
		// This step and every assignment step below sit inside the updateAttribute block, so none
		// of them runs unless that key is present.
		if (paramData.containsKey("roles")) {

			/* use the role service when the role schema object is configured */
			boolean isAGRoleSchemaSupported = AzureADFunctions.isAzureADRoleSchemaObjectConfigured(getSchema("account", false), getSchema("role", false));
			// With the role schema configured, the whole request goes to the role service;
			// otherwise each roles request is handled one by one.
			if(isAGRoleSchemaSupported) {
				AzureBaseService agService = AzureServiceFactory.getService("role", this);
				try {
					agService.provision(req, newObjectId);
				} finally {
					if (null != agService) {
						agService.close();
					}
				}
			} else {
				List<AttributeRequest> roleList = (List<AttributeRequest>) paramData.get("roles");
				if(!Util.isEmpty(roleList))
				{
					for(AttributeRequest roleAttReq : Util.safeIterable(roleList))
					{
						handleEntitlementReq(paramData, newObjectId, roleAttReq, result, "roles");
					}
				}
				
			}
		}
		
		if (paramData.containsKey("channels") && (Boolean)paramData.get("channels")) {			
			
			// Wait before adding channel memberships, if required
			sleepIfRequiredForChannels(paramData, req);						
			
			AzureBaseService channelService = AzureServiceFactory.getService("channel", this);
			channelService.init(this.getSchema("channel"));
	    	channelService.provision(req, newObjectId);
		}

		// Handle PIM role requests
		if(paramData.containsKey("azurePIMRequestPresent"))
		{
			// Runs whenever the key exists, whatever its value. The Azure AD PIM branch below also
			// needs the value to be true.
			AzurePIMRoleAssignmentService pimService = AzureServiceFactory.getAzurePIMMembershipService(this);
			try {
				pimService.provision(req, newObjectId);

			} finally {
				//closing objects
				pimService.close();
			}
		}
		
		
		// Azure AD PIM provisioning
		if(paramData.containsKey("azureADPIMRequestPresent") && (Boolean) paramData.get("azureADPIMRequestPresent"))
		{
			AzureADPIMRoleAssignmentService pimService = AzureServiceFactory.getAzureADPIMMembershipService(this);
			try {
				pimService.provision(req, newObjectId);
			} finally {
				//closing objects
				pimService.close();
			}
		}
		
		// Handle access package requests
		if(paramData.containsKey("accessPackages"))
		{
			AzureBaseService packageService = AzureServiceFactory.getService("accessPackage", this);
			try {
				packageService.provision(req, newObjectId);

			} finally {
				//closing objects
				if (null != packageService) {
					packageService.close();
				}
			}
		}
		
        // Handle MFA assigned to the user during creation
		
		if(paramData.containsKey("mfaAttributes"))
		{
     	    // Both the MFA and the app role steps build their own Graph token and executor, closed
     	    // in finally even when provisioning throws.
     	    AzureMFAService azureMFAService = AzureMFAService.getAzureMFAService(this, configDetails);
     	    AzureTokenService tokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
     	    HttpRequestExecutor reqExecutor = new HttpRequestExecutor(tokenService);
     	    try {
     	    	azureMFAService.provision((List<AttributeRequest>)paramData.get("mfaAttributes"), newObjectId, reqExecutor, true);
     	    	
     	    } finally
     	    {
     	    	reqExecutor.close();
     	    }
		}
		
		// Handle app role assignments assigned to the user during creation

		if(paramData.containsKey("appRoleAssignments"))
		{
			
     	    AzureTokenService tokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
     	    HttpRequestExecutor reqExecutor = new HttpRequestExecutor(tokenService);
     	    AzureAppRoleService appRoleService = new AzureAppRoleService(reqExecutor , this);

     	    try {
     		    appRoleService.provision((List<AttributeRequest>)paramData.get("appRoleAssignments"),newObjectId,reqExecutor,true);
     	    	
     	    } finally
     	    {
     	    	reqExecutor.close();
     	    }
		}
		}
		
		branobex.object.ResourceObject object = new branobex.object.ResourceObject();
		Map options = new HashMap<String, Object>();
		options.put("operation", "create");
		
		// Wait before reading the new account back
		try {
			// This second wait always runs, so with attribute updates the total delay is at least
			// twice the lag.
			Thread.sleep(_createAccountTimelag * 1000);
		} catch (InterruptedException ex) {
			final InterruptedException sleepException = ex;
			logger.debug(()-> sleepException);
		}
		object = getObject("account", newObjectId,
				options);

		// Azure role assignments committed for the new account
		
		if(paramData.containsKey("updateAttribute"))
		{
			// Only role requests whose result is committed are reported. String values are added
			// singly and list values in full; other value types are dropped.
			if(!Util.isEmpty((List) paramData.get("azureRoleAssignments")))
			{
				List providedRoles = (List) paramData.get("azureRoleAssignments");
				List finalRoleAssigned = new ArrayList();
				for(ProvisioningPlan.AttributeRequest roleAttReq : (List<ProvisioningPlan.AttributeRequest>)providedRoles)
				{					
						String roleRequeststatus = roleAttReq.getResult().getStatus();
						if(ProvisioningResult.STATUS_COMMITTED.equalsIgnoreCase(roleRequeststatus))
						{
	                        if(roleAttReq.getValue() instanceof String)
	                        {
	                              finalRoleAssigned.add((String)roleAttReq.getValue());
	                        }
	                        if(roleAttReq.getValue() instanceof List)
	                        {
	                              finalRoleAssigned.addAll((ArrayList)roleAttReq.getValue());
	                        }
	                        
						}			
				}
				
				// Replaces whatever the read-back returned for this attribute with the committed
				// values.
				object.put("azureRoleAssignments", finalRoleAssigned);				
			} 
		}
		
		// Channel memberships committed for the new account
		if(paramData.containsKey("updateAttribute") && paramData.containsKey("channels") && (Boolean)paramData.get("channels")) {
			List finalChannelMemberships = new ArrayList();
			// Channel and access package results come from the request's own attribute requests,
			// not from paramData.
			List<AttributeRequest> groupAttReqList = req.getAttributeRequests();
			for(ProvisioningPlan.AttributeRequest channelAttReq : Util.safeIterable(groupAttReqList))
			{
				if("channels".equals(channelAttReq.getName()))
				{					
					String status = channelAttReq.getResult().getStatus();
					if(ProvisioningResult.STATUS_COMMITTED.equalsIgnoreCase(status))
					{						
							if(channelAttReq.getValue() instanceof String)
		                    {
		                           finalChannelMemberships.add((String)channelAttReq.getValue());
		                    }
		                    if(channelAttReq.getValue() instanceof List)
		                    {
		                          finalChannelMemberships.addAll((ArrayList)channelAttReq.getValue());
		                    }
					}					
				}
			}
			
			object.put("channels", finalChannelMemberships);
		}
		
		// Access packages committed for the new account
		if (paramData.containsKey("updateAttribute") && paramData.containsKey("accessPackages") && !Util.isEmpty((List)paramData.get("accessPackages")) ) {
			List finalAccessPackageAssignments = new ArrayList();
			
			List<AttributeRequest> groupAttReqList = req.getAttributeRequests();
			for(ProvisioningPlan.AttributeRequest accessPkgAttReq : Util.safeIterable(groupAttReqList))
			{
				if("accessPackages".equals(accessPkgAttReq.getName()))
				{
					String status = accessPkgAttReq.getResult().getStatus();
					if(ProvisioningResult.STATUS_COMMITTED.equalsIgnoreCase(status))
					{
						if(accessPkgAttReq.getValue() instanceof String)
	                    {
	                           finalAccessPackageAssignments.add((String)accessPkgAttReq.getValue());
	                    }
	                    if(accessPkgAttReq.getValue() instanceof List)
	                    {
	                          finalAccessPackageAssignments.addAll(Util.otol(accessPkgAttReq.getValue()));
	                    }
						
					}
					
				}
			}
			object.put("accessPackages", finalAccessPackageAssignments);
		}
		
		result.setObject(object);
		return result;
	}

	
	/**
     * Sleep if required before provisioning channel membership, that is when a requested
     * channel value starts with the value of a group being added.
     */
	private void sleepIfRequiredForChannels(Map<String,Object> _updateAttRequestMap, AbstractRequest req) {
		
		boolean sleepRequired = false;
		    
        List<String> groupList = new ArrayList<String>();
        List<String> channelList = new ArrayList<String>();
		try {
			// Groups			
            List<AttributeRequest> groupReqList = (List<AttributeRequest>) _updateAttRequestMap.get("groups");

            if (!Util.isEmpty(groupReqList))
            {							                          
                for (AttributeRequest singleGroupReq : groupReqList) 
                {
					if (Operation.Add.equals(singleGroupReq.getOperation()) &&
						Objects.nonNull(singleGroupReq.getValue()))
					{
						groupList.addAll(Util.otol(singleGroupReq.getValue()));
					}                    
                }
            
				// Channels
				if (!Util.isEmpty(groupList)) { 
					List<AttributeRequest> channelReqList = req.getAttributeRequests("channels");
				
			        for (AttributeRequest singleChannelReq : Util.safeIterable(channelReqList)) 
			        {
						if (Operation.Add.equals(singleChannelReq.getOperation()) &&
							Objects.nonNull(singleChannelReq.getValue()))
						{
							channelList.addAll(Util.otol(singleChannelReq.getValue()));
						}                    
			        }
					
					for (String channelVal : channelList) {
						for (String groupVal : groupList) {
							if (Objects.nonNull(channelVal) && channelVal.startsWith(groupVal)) {
								sleepRequired = true;
								break;
							}
						}
						if (sleepRequired)
							break;
					}
				}
            }
		} catch (Exception e) {
			final Exception exception = e;
			logger.debug(() -> "Error in deciding need of sleep for channel assignment " + exception.getMessage());
		}
		
		if (sleepRequired) {
			try {
				logger.info(() -> "Adding sleep of " + _createAccountTimelag + "seconds.");
				Thread.sleep(_createAccountTimelag * 1000);
			} catch (InterruptedException ex) {
				final InterruptedException sleepException = ex;
				logger.debug(()-> sleepException);
			}
		}	
	}
	
	/**
	 * Posts a guest invitation and returns the HTTP code. A null or empty map, or a missing email
	 * or redirect URL, throws ConnectorException before any request is sent.
	 */
	private int sendInvitation(Map jsonReqObject) throws Exception {
		if (jsonReqObject != null && !Util.isEmpty(jsonReqObject)) {
			StringBuffer params = new StringBuffer();
			StringBuffer strBuffer = new StringBuffer("");
			String _invitedUserEmail = jsonReqObject.get("invitedUserEmailAddress") != null ? (String) jsonReqObject.get("invitedUserEmailAddress") : null;
			String _inviteRedirectUrl = jsonReqObject.get("inviteRedirectUrl") != null ? (String) jsonReqObject.get("inviteRedirectUrl") : null;	
			
			if(Util.isNullOrEmpty(_invitedUserEmail)) {
				throw new ConnectorException("Invited User Email can't be empty");
			}
			if(Util.isNullOrEmpty(_inviteRedirectUrl)) {
				throw new ConnectorException("Invited Redirect URL can't be empty");
			}
			
			// The default is written into the caller's map, so it is part of the posted JSON.
			if(jsonReqObject.get("invitedUserType") == null)
				jsonReqObject.put("invitedUserType", "Guest");
			// No separator is added here, so DEFAULT_MS_VERSION has to supply any slash before
			// "invitations".
			strBuffer.append(configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION);
			strBuffer.append("invitations");

			if (!jsonReqObject.isEmpty())
				params.append(JsonUtil.toJson(jsonReqObject));
			
		    // Runs before the POST, so whatever it throws stops the invitation.
		    checkIfB2BUserExist(_invitedUserEmail);
			
			int responseCode = executeProvisioningRequest(
					strBuffer.toString(), "POST", params, false); 
				
			return responseCode;
		} else {
			throw new ConnectorException("Please provide required fields");
		}
	}
	
	
		
}
