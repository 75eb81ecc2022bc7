package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.AzureAppRoleService;
import branobex.connector.azuread.services.AzureBaseService;
import branobex.connector.azuread.services.AzureMFAService;
import branobex.connector.azuread.services.AzureRoleAssignmentService;
import branobex.connector.azuread.services.AzureSPNWriteService;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.connector.azuread.services.pim.AzureADPIMRoleAssignmentService;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;

public class AzureADConnector extends AbstractIQserviceConnector {

	private int _createAccountTimelag;
	@SuppressWarnings("unused")
	private HttpResponseWrapper httpResponse;
	private String _immutableID;
	boolean _isFederatedDomain;
	boolean _fetchLatestObject;
	private String _objectType;


	private String responseErrorMsg;

	private ConfigurationDetails configDetails;

	private static ConnectorLogger logger;

	/**
	 * Updates an account, service principal or group, chosen by the object type and the native
	 * identity. Accounts and groups return their own result, while a service principal's result is
	 * returned as built here.
	 */
	public ProvisioningResult update(AbstractRequest req, List<AttributeRequest> items) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		initialize();
		String nativeIdentifier = req.getNativeIdentity();
		setOperation("update");
		if (_objectType.equalsIgnoreCase("account")) {
			if(AzureUtils.isNativeIDSPN(nativeIdentifier)) {
				// With the feature flag off, the request fails without any call for the service
				// principal.
				if (!isSPNFeatureFlagEnabled()) {
					logger.error(() -> {
						return "Modify operation can not be performed for service principal as feature flag CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false";
					});
					result = new ProvisioningResult();
					result.setStatus("failed");
					result.addError("Modify operation can not be performed for service principal");
					req.setResult(result);
				} else {
					AzureSPNWriteService azureSPNWriteService = new AzureSPNWriteService(this, configDetails);
					AzureTokenService azureTokenService = new AzureTokenService(this,
							AzureConstants.RessourceAPI.MS_GRAPH_API);
					HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
					try {
						result = azureSPNWriteService.updateSPN(nativeIdentifier, items, req, httpRequestExecutor);
					}finally {
						httpRequestExecutor.close();
					}
				}
			} else {
				ProvisioningResult provisioningResult = updateAccount(nativeIdentifier, items, false, req);
				return provisioningResult;
			}
		} else if (_objectType.equalsIgnoreCase("group")) {
			try {
				ProvisioningResult provisioningResult = updateGroup(nativeIdentifier, items, req);
				return provisioningResult;
			} catch (IOException e) {
				result.setStatus("failed");
				result.addError(e.getMessage());
			} catch (ObjectNotFoundException objExp) {
				// Rethrown so a missing object reaches the caller as an exception. Every other
				// failure becomes a failed result.
				throw objExp;
			} catch (Exception e) {
				result.setStatus("failed");
				result.addError(e.getMessage());
			} finally {
				// The connector is closed after any group update, whether it succeeds or fails.
				this.close();
			}
		}
		// Object types other than account and group reach here with a result that has no status
		// set.
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ProvisioningResult updateAccount(String nativeIdentifier,
			List<AttributeRequest> items, boolean isCreateOperation,
			AbstractRequest req) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");
		boolean isEntitlementReq = false;

		try {

			if (branobex.tools.Util.isNullOrEmpty(nativeIdentifier)) {
				throw new ConnectorException("Update operation failed. Native identity is empty or null");
			}

			Map updateAttributes=new HashMap<>();

			_fetchLatestObject = getBooleanAttribute("fetchLatestObject");

			updateAttributes = prepareParamDataForAccount(items, false);
			isEntitlementReq = (Boolean) updateAttributes.get("isEntitlementReq");
	
			result = performAttributeUpdateForAccount(updateAttributes, nativeIdentifier, result);

			// Roles go through the dedicated role service when both the account and role schemas
			// are configured. Otherwise each role item is handled one by one.
			if(updateAttributes.containsKey("roles")) {
				//When both Account and Role is present in schema we ll use dedicated Role service to perform the provisioning act
				if (AzureADFunctions.isAzureADRoleSchemaObjectConfigured(getSchema("account",false),getSchema("role",false))) {

					AzureBaseService service = AzureServiceFactory.getService("role", this);

					try {
						service.provision(req, nativeIdentifier);
					}finally {
						if(null != service) {
							service.close();
						}

					}

				}else {
					List<AttributeRequest> roleList = (List<AttributeRequest>) updateAttributes.get("roles");
					if (!branobex.tools.Util.isEmpty(roleList)) {
						for (AttributeRequest item : branobex.tools.Util.safeIterable(roleList)) {
							handleEntitlementReq(updateAttributes, nativeIdentifier, item, result, "roles");
						}
					}
				}
			}
			// The channels entry is a flag, so provisioning runs only when it is true. The sleep
			// step runs before the channel service.
			if (updateAttributes.containsKey("channels") && ((boolean) updateAttributes.get("channels"))) {
				sleepIfRequiredForChannels(updateAttributes, req);
				AzureBaseService service = AzureServiceFactory.getService("channel", this);
				service.init(this.getSchema("channel"));
				service.provision(req, nativeIdentifier);
			}
			// Presence of the key alone triggers this step. The AD PIM step below also needs its
			// value to be true.
			if(updateAttributes.containsKey("azurePIMRequestPresent")) {
				AzurePIMRoleAssignmentService service=AzureServiceFactory.getAzurePIMMembershipService(this);
				try {
					service.provision(req, nativeIdentifier);
				}finally {
					service.close();
				}
			}
			if(updateAttributes.containsKey("azureADPIMRequestPresent") && ((boolean)updateAttributes.get("azureADPIMRequestPresent"))) {
				AzureADPIMRoleAssignmentService service=AzureServiceFactory.getAzureADPIMMembershipService(this);
				try {
					service.provision(req, nativeIdentifier);
				}finally {
					service.close();
				}
			}
			if(updateAttributes.containsKey("accessPackages")) {

				AzureBaseService service=AzureServiceFactory.getService("accessPackage", this);

				try {
					service.provision(req, nativeIdentifier);
				}finally {
					if(null != service) {
						service.close();
					}
				}

			}
			if(updateAttributes.containsKey("mfaAttributes")) {
				AzureMFAService azureMFAService = AzureMFAService.getAzureMFAService(this, configDetails);
				AzureTokenService azureTokenService = new AzureTokenService(this,
						AzureConstants.RessourceAPI.MS_GRAPH_API);
				HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
				try {
					azureMFAService.provision((List) updateAttributes.get("mfaAttributes"), nativeIdentifier,
							httpRequestExecutor, false);
				}finally {
					httpRequestExecutor.close();
				}
			}
			if(updateAttributes.containsKey("appRoleAssignments")) {
				AzureTokenService azureTokenService = new AzureTokenService(this,
						AzureConstants.RessourceAPI.MS_GRAPH_API);
				HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
				AzureAppRoleService azureAppRoleService = new AzureAppRoleService(httpRequestExecutor, this);
				try {
					azureAppRoleService.provision(
							(List) updateAttributes.get("appRoleAssignments"),
							nativeIdentifier, httpRequestExecutor, true);
				} finally {
					httpRequestExecutor.close();
				}
			}

		} catch (ObjectNotFoundException objexp) {
			logger.error(() ->{return "Object was not found"; },objexp);
			throw objexp;
		} catch (Exception e) {
			logger.error(() ->{return "Update operation failed for "+nativeIdentifier; },e);
			String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: "
					+ getExceptionMessage(e);
			result.setStatus("failed");
			result.addError(errorMsg);
		}

		// The account is read back only when no error was recorded. Any recorded error turns the
		// overall status to failed, even though it began as committed.
		if (branobex.tools.Util.isEmpty(result.getErrors())) {

			if (isCreateOperation  || _fetchLatestObject) {
				branobex.object.ResourceObject object = new branobex.object.ResourceObject();
				try {
					// Waits the configured lag in seconds before reading the account back. For
					// example, a lag of 5 gives 5000 ms. An interrupt is only logged, and the read
					// still goes ahead.
					Thread.sleep(this._createAccountTimelag * 1000);
				} catch (InterruptedException e) {
					logger.error(() ->{return e; });
				}
				object = this.getObject("account", nativeIdentifier, null);
				result.setObject(object);

			}
		} else {
			result.setStatus("failed");
		}

		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ProvisioningResult performAttributeUpdateForAccount(Map updateAttributes, String nativeIdentifier,
			ProvisioningResult result) throws Exception {
		List<AttributeRequest> failedPlans = null;

		List<AttributeRequest> licensePlans = (List<AttributeRequest>) updateAttributes.get("assignedPlans");
		List<AttributeRequest> skuList = (List<AttributeRequest>) updateAttributes.get("assignedLicenses");
		List<AttributeRequest> groups = (List<AttributeRequest>) updateAttributes.get("groups");
		List<AttributeRequest> servicePrincipalList = (List<AttributeRequest>) updateAttributes.get("servicePrincipals");
		List<AttributeRequest> exoAttributes = (List<AttributeRequest>) updateAttributes.get("exoAttributeData");
		AttributeRequest otherMails = (AttributeRequest) updateAttributes.get("otherMails");
		AttributeRequest passwordReq = (AttributeRequest) updateAttributes.get("password");
		AttributeRequest managerAttributeRequest = (AttributeRequest) updateAttributes.get("manager");
		List<AttributeRequest> azureRoleAssignmentRequest =(List<AttributeRequest>) updateAttributes.get("azureRoleAssignments");

		List<AttributeRequest> itemList = new ArrayList<AttributeRequest>();
		Map<String, Object> jsonReqObject = new HashMap<>();
		StringBuffer params = new StringBuffer();

		String objectUrl = getRequestDetails("updateAccount", nativeIdentifier).getEndpoint();
		int responseCode;

		jsonReqObject = (Map<String, Object>) updateAttributes.get("primaryData");

		if (jsonReqObject == null) {
			jsonReqObject = new HashMap<>();
		}

		// For a federated domain an immutable ID is generated when none is held. It is sent only
		// if one exists after that.
		if (_isFederatedDomain) {
			if (branobex.tools.Util.isNullOrEmpty(_immutableID)) {
				generateImmutableID();
			}

			if (branobex.tools.Util.isNotNullOrEmpty(_immutableID)) {
				jsonReqObject.put("immutableId", _immutableID);
			}
		}

		// Set the password from the plan's password request, or on create from the primary data
		if (passwordReq != null) {
			setPassword(nativeIdentifier, passwordReq);
		} else if (jsonReqObject.get("password") != null) {
			// A password in the primary data is moved to a separate call only on create. On other
			// operations it stays in the body and is sent with the PATCH.
			if("create".equals(this.getOperation())) {
				passwordReq = new AttributeRequest("password", jsonReqObject.get("password"));
				setPassword(nativeIdentifier, passwordReq);
				// Removed so the PATCH body does not carry the password or its sign-in flag a
				// second time.
				jsonReqObject.remove("password");
				if( jsonReqObject.containsKey("forceChangePasswordNextSignIn"))
					jsonReqObject.remove("forceChangePasswordNextSignIn");
			}
		}

		// No PATCH is sent when there are no primary attributes. A request that holds only
		// entitlements goes straight to the membership steps.
		if (!jsonReqObject.isEmpty()) {

			// Map attribute names for the MS Graph API
			if (configDetails.getUseMSGraphAPI()) {
				jsonReqObject = AzureUtils.performAttributeReplacement(jsonReqObject,"account");
			}

			params.append(JsonUtil.toJson(jsonReqObject));

			responseCode = executeProvisioningRequest(objectUrl, "PATCH", params, false);
			// Only 204 counts as success. A 404 raises ObjectNotFoundException, which update and
			// updateAccount rethrow instead of recording as a failed result.
			if (responseCode != 204) {
				if (responseCode == 404) {
					if (httpResponse != null) {
						responseErrorMsg = httpResponse.getResponse();
					}

					throw new ObjectNotFoundException(this.retrieveErrorMessage());
				} else {
					throw new ConnectorException(this.retrieveErrorMessage());
				}
			}
		}

		// Membership and license steps run only after the primary PATCH has succeeded, because any
		// failure there throws first.
		if (!branobex.tools.Util.isEmpty(groups)) {
			for (AttributeRequest item : groups) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item, result, "groups");
			}
		}

		if (!branobex.tools.Util.isEmpty(servicePrincipalList)) {
			for (AttributeRequest item : servicePrincipalList) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item, result, "servicePrincipals");
			}

		}

		if (!branobex.tools.Util.isEmpty(licensePlans)) {

			for (AttributeRequest item : licensePlans) {

				if (item.getValue() instanceof List) {
					List<String> valueList = (List<String>) item.getValue();
					itemList = handleListValue(valueList, item.getName(), item.getOperation());
				} else {
					itemList = new ArrayList<>();
					itemList.add(item);
				}
				for (AttributeRequest singleitem : itemList) {
					handleEntitlementReq(updateAttributes, nativeIdentifier, singleitem, result, "assignedPlans");
					// Only the first error of a plan is checked for the service plan dependency
					// message. Such plans are set aside and retried after the other plans have
					// been handled.
					if (!branobex.tools.Util.isEmpty(singleitem.getResult().getErrors())
							&& singleitem.getResult().getErrors().get(0).getMessage().contains("depends on the service plan")) {

						if (branobex.tools.Util.isEmpty(failedPlans)) {
							failedPlans = new ArrayList<>();
						}
						failedPlans.add(singleitem);
					}
				}
			}

			if (!branobex.tools.Util.isEmpty(failedPlans)) {
				// Each pass retries only the plans that still fail. The number of passes is capped
				// at the first count of failed plans. For example, 3 failed plans give at most 3
				// passes, even if some still fail.
				int retryCount = failedPlans.size();
				while (!branobex.tools.Util.isEmpty(failedPlans) && retryCount > 0 ) {
					failedPlans = executeFailedPlans(nativeIdentifier,result,failedPlans);
					retryCount--;
				}
			}

		}

		if (!branobex.tools.Util.isEmpty(skuList)) {
			for (AttributeRequest item : skuList) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item, result, "assignedLicenses");
			}
		}

		if (otherMails != null) {
			setOtherMail(nativeIdentifier, otherMails, true, result);
		}
		if(null!=managerAttributeRequest){
			handlingManagerAttribute(managerAttributeRequest,result,nativeIdentifier);
		}
		
		if(null !=exoAttributes || this.getPossibleDistributionGroups()!=null) {
			// On create, Exchange attributes and distribution groups are not provisioned. Every
			// such request shares one failed result, and the same error is added to the overall
			// result.
			if("create".equals(this.getOperation())) {				
				if(!branobex.tools.Util.isEmpty(this.getPossibleDistributionGroups())) {					
					exoAttributes = exoAttributes!=null?exoAttributes:new ArrayList<AttributeRequest>();
					exoAttributes.addAll(this.getPossibleDistributionGroups().keySet());
				}
				
				String errMsg = "Exchange Attribute / Shared Mailbox / Distribution and Mail-Enabled Security Group provisioning is only applicable during Update ";
				ProvisioningResult itemResult = new ProvisioningResult();
				itemResult.setStatus("failed");
				itemResult.addError(errMsg);
				result.addError(errMsg);
				for(AttributeRequest req : branobex.tools.Util.safeIterable(exoAttributes)) {
					req.setResult(itemResult);
				}
			}else {
				updateEXOAttributes(exoAttributes, nativeIdentifier,result);
			}
		}

		if(null!= azureRoleAssignmentRequest && !branobex.tools.Util.isEmpty(azureRoleAssignmentRequest)) {
			handlingAzureRoleAssignmentAttribute(azureRoleAssignmentRequest,result,nativeIdentifier);
		}
		return result;

	}
	
	/**
	 * This service uses a token for the resource management API, not Microsoft Graph.
	 */
	public void handlingAzureRoleAssignmentAttribute(List<AttributeRequest> azureRoleAssignmentRequest,ProvisioningResult result,String nativeIdentifier) throws Exception {
		AzureRoleAssignmentService azureRoleAssignmentService = new AzureRoleAssignmentService(
				new HttpRequestExecutor(new AzureTokenService(this, AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API)),
				null);
		azureRoleAssignmentService.updateAzureRoleAssignment(azureRoleAssignmentRequest, nativeIdentifier,result);
	}

}
