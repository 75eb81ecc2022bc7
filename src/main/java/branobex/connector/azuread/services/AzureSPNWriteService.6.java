package branobex.connector.azuread.services;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

public class AzureSPNWriteService {

	AzureADConnector azureADConnector;

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AzureSPNWriteService.class);
	ConfigurationDetails configDetails;

	/**
	 * This method will create only SPN in Azure AD and will be responsible for
	 * calling SPN creation api
	 */
	protected ProvisioningResult createOnlySPN(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests,
			HttpRequestExecutor httpRequestExecutor) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		// Only the first case-insensitive match is used; later duplicates are ignored.
		final Optional<ProvisioningPlan.AttributeRequest> attributeRequestOptional = checkIfAttributeRequestPresent("spn_appId", attrRequests);

		if (attributeRequestOptional.isPresent()) {

			LOGGER.info(
					() -> "Starting with SPN Creation process for multi-tenant app.");
			// Creating SPN for multi tenant App on the basis of "appId"
			final ProvisioningPlan.AttributeRequest appIdRequest = attributeRequestOptional.get();
			final String appId = Util.otos(appIdRequest.getValue());
			if (Util.isNullOrEmpty(appId)) 
			{
				LOGGER.error(() -> "App ID can not be empty or null");
				// The failed result is attached to the request before throwing, so it is recorded
				// even though the exception propagates.
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				req.setResult(result);
				throw new ConnectorException("App ID can not be empty or null");
			}
			Map<String, Object> createSPNResponse = executeCreateSPNEndpoint(req, appId, httpRequestExecutor);
			// spn_appId was used for the creation, so it is not passed on to the update
			attrRequests = (attrRequests.stream().filter(attrRequest -> !"spn_appId".equalsIgnoreCase(attrRequest.getName()))).collect(Collectors.toList());
			
			// id and appOwnerOrganizationId from the response are needed for the native identity
			if (Util.isEmpty(Util.otos(createSPNResponse.get("id")))
					|| Util.isEmpty(Util.otos(createSPNResponse.get("appOwnerOrganizationId")))) { 
				// No ID present in response - Nothing can be done
				result.setStatus(ProvisioningResult.STATUS_COMMITTED);
				req.setResult(result);
				// One result object is shared by every remaining attribute request.
				ProvisioningResult attrResult = new ProvisioningResult();
				attrResult.setStatus(ProvisioningResult.STATUS_FAILED);
				LOGGER.error(() -> "There is issue in attribute request provisioning due to null/empty spn id or appOwnerOrganizationId. ");
				attrResult.addError("There is issue in attribute request provisioning due to null/empty spn id or appOwnerOrganizationId. ");
				attrRequests.forEach(attributeRequest -> attributeRequest.setResult(attrResult));
				return result;
			}
			else {
				try {
					String nativeID;
					Map<String, Object> servicePrincipalMap = new HashMap<>();
					// Resolve the main app object id used in the native identity
					fetchAppObjectIdInMap(servicePrincipalMap, appId, createSPNResponse, httpRequestExecutor);
					// The map is local, so mainAppObjectId can only come from
					// buildSPNAppAttributesForSingleObject.
					if (servicePrincipalMap.containsKey("mainAppObjectId") && Util.isNotNullOrEmpty(Util.otos(servicePrincipalMap.get("mainAppObjectId")))) {
						String applicationId = Util.otos(servicePrincipalMap.get("mainAppObjectId"));
						// The native identity is "<spn id>:<main app object id>", e.g. id "a1" and
						// object id "b2" give "a1:b2".
						nativeID =  Util.otos(createSPNResponse.get("id"))+ ":" + applicationId;
						LOGGER.info(() -> "SPN created successfully with nativeID as " + nativeID + " proceeding with attribute requests if any.");
					}
					else {
						// When no main app object id was resolved, the suffix is "EXT", e.g.
						// "a1:EXT".
						nativeID =  Util.otos(createSPNResponse.get("id")) + ":" + "EXT";
						LOGGER.info(() -> "SPN created successfully with nativeID as " + nativeID + " proceeding with attribute requests if any.");
					}

					result = updateSPN(nativeID, attrRequests, req, httpRequestExecutor);
				}
				catch (Exception e) {
					// This handles failures from the lookup and from updateSPN. Since updateSPN
					// threw before returning, this is still the initial result, and the created
					// SPN is kept as committed.
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
					req.setResult(result);
					ProvisioningResult attrResult = new ProvisioningResult();
					attrResult.setStatus(ProvisioningResult.STATUS_FAILED);
					LOGGER.error(() -> "There is issue in attribute request provisioning due to failure in native ID generation ", e);
					attrResult.addError("There is issue in attribute request provisioning due to failure in native ID generation " + e.getMessage());
					attrRequests.forEach(attributeRequest -> attributeRequest.setResult(attrResult));
					return result;
				}
			}
			return result;
		} else {
			LOGGER.error(() -> "App ID not supplied");
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			req.setResult(result);
			throw new ConnectorException("App ID not supplied");
		}
	}

	
	/**
	 * This method puts the app object id and main app id into the service principal map
	 */
	private void fetchAppObjectIdInMap(Map<String, Object> servicePrincipalMap, String appId,
			Map<String, Object> createSPNResponse, HttpRequestExecutor httpRequestExecutor) throws Exception {
		// A fresh Microsoft Graph token service is built on each call.
		AzureTokenService azureTokenService = new AzureTokenService(azureADConnector, AzureConstants.RessourceAPI.MS_GRAPH_API);
		AzureSPNService azureSPNService = AzureSPNService.getAzureSPNService(azureADConnector, configDetails, azureTokenService, httpRequestExecutor, true);
		// These keys are seeded before the call so it can look up the application that owns the
		// created SPN.
		servicePrincipalMap.put("spn_appId", appId);
		servicePrincipalMap.put("spn_appOwnerOrganizationId", Util.otos(createSPNResponse.get("appOwnerOrganizationId")));
		azureSPNService.buildSPNAppAttributesForSingleObject(servicePrincipalMap, null, httpRequestExecutor, null);
	}

	/**
	 * This method will check if attribute is present in Attribute request or not
	 * @param attributeToCheck
	 * @param attrRequests
	 * @return the first matching attribute request, if any
	 */
	private Optional<ProvisioningPlan.AttributeRequest> checkIfAttributeRequestPresent(String attributeToCheck, List<ProvisioningPlan.AttributeRequest> attrRequests) 
	{
		// Get the attribute request with the given name from the input
		return attrRequests.stream()
				.filter(attrRequest -> attributeToCheck.equalsIgnoreCase(attrRequest.getName()))
				.findFirst();
	}

	/**
	 * This method will create App with the specified template and creates SPN for
	 * that app.
	 */
	protected ProvisioningResult createTemplateAppAndSPN(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests,
			HttpRequestExecutor httpRequestExecutor) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		final Optional<ProvisioningPlan.AttributeRequest> templateIdRequestOptional = checkIfAttributeRequestPresent("spn_appTemplateId", attrRequests);
		final Optional<ProvisioningPlan.AttributeRequest> templateNameRequestOptional = checkIfAttributeRequestPresent("spn_appTemplateName", attrRequests);
		String templateId;
		LOGGER.info(
				() -> "Starting with SPN and app Creation process for template app.");
		// A template id takes precedence, and the name is consulted only when no id attribute
		// exists. If neither is present, the result is returned with no status set.
		if (templateIdRequestOptional.isPresent()) {
			final ProvisioningPlan.AttributeRequest tempIdRequest = templateIdRequestOptional.get();
			// Get the templateId and instantiate it.
			templateId = Util.otos(tempIdRequest.getValue());
			if (Util.isNullOrEmpty(templateId)) 
			{
				LOGGER.error(() -> "Template ID can not be empty or null");
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				req.setResult(result);
				throw new ConnectorException("Template ID can not be empty or null");
			}
			// The full list is passed on, including the template attribute itself.
			result = createApplicationFromTemplate(req, attrRequests, templateId, httpRequestExecutor);
		} else if (templateNameRequestOptional.isPresent()) {

			// Resolve the template ID from the given template name
			final ProvisioningPlan.AttributeRequest templateNameRequest = templateNameRequestOptional.get();
			templateId = getTemplateIdFromName(req, templateNameRequest, httpRequestExecutor);
			result = createApplicationFromTemplate(req, attrRequests, templateId, httpRequestExecutor);
		}
		return result;
	}

}
