package branobex.connector.azuread.services;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

public class AzureSPNWriteService{
	private static final ConnectorLogger LOGGER;

	private static final List<String> SAML_ATTRIBUTES_TO_SKIP;

	private int createAppTemplateSPNDelay;

	/**
	 * Resolves a template display name to its ID by exact match. On an empty name, no match,
	 * several matches or a missing id, it stores a failed result on req and throws.
	 */
	protected String getTemplateIdFromName(ProvisioningPlan.AbstractRequest req, ProvisioningPlan.AttributeRequest templateNameRequest,
			HttpRequestExecutor httpRequestExecutor) throws Exception {
		// Each failure path puts a failed result on req before throwing, so the caller sees the
		// status even when an exception is raised.
		ProvisioningResult result = new ProvisioningResult();
		if (Util.isNullOrEmpty(Util.otos(templateNameRequest.getValue()))) {
			LOGGER.error(() -> "Template Name can not be empty or null");
			result.setStatus("failed");
			req.setResult(result);
			throw new ConnectorException("Template Name can not be empty or null");
		} else {
			String templateName = Util.otos(templateNameRequest.getValue());
			
			// Single quotes are doubled so the name stays inside the OData string literal
			StringBuilder endpointBuilder = new StringBuilder();
			// The whole filter expression is URL-encoded as UTF-8; a name like Bob's App is sent
			// as displayName eq 'Bob''s App' before encoding.
			endpointBuilder.append(getEndpointBaseURL()).append("v1.0").append("/applicationTemplates")
					.append("?$filter=").append(URLEncoder.encode(String.format("displayName eq '%s'", templateName.replace("'", "''")),
							StandardCharsets.UTF_8.toString()));
			
			HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), endpointBuilder.toString());

			@SuppressWarnings("unchecked")
			HttpResponse<HashMap> response = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
			
			checkForInvalidResponse(response, req);
			
			Map templateObject = fetchTemplateObjectFromResponse(response, req, templateName);
			
			// A template without a non-empty id is treated as a failure, not as a missing optional
			// field.
			if (templateObject.containsKey("id") && !Util.isNullOrEmpty(Util.otos(templateObject.get("id")))) {
				return Util.otos(templateObject.get("id"));
			} else {
				LOGGER.error(() -> "Null/empty template ID got for name as " + templateName);
				result.setStatus("failed");
				req.setResult(result);
				throw new ConnectorException("Null/empty template ID got for name as " + templateName);
			}

		}
	}

	private void checkForInvalidResponse(HttpResponse<HashMap> response, ProvisioningPlan.AbstractRequest req) throws ConnectorException {
		ProvisioningResult result = new ProvisioningResult();
		// A call succeeds only if the response is non-null, marked successful and has a non-empty
		// body; anything else fails the request.
		if (null != response && response.isSuccessful() && !Util.isEmpty(response.getResponse())) {
		} else {
			LOGGER.error(() -> "Error occurred while creating service principal :: "
					+ AzureADFunctions.getErrorMessage(response));
			result.setStatus("failed");
			req.setResult(result);
			throw new ConnectorException("Error occurred while creating service principal :: "
					+ AzureADFunctions.getErrorMessage(response));
		}
		return;
	}
	
	/**
	 * Check the app template response and fetch the single template object in it.
	 * 
	 * @return	the template object from app template work flow as a map
	 * @throws ConnectorException if no template or more than one template is found
	 */
	private Map<String, Object> fetchTemplateObjectFromResponse(HttpResponse<HashMap> response, ProvisioningPlan.AbstractRequest req, String templateName)
			throws ConnectorException {
		ProvisioningResult result = new ProvisioningResult();
		Map responseMap = Util.otom(response.getResponse());
		List responseValue = (List) responseMap.get("value");
		// A missing or empty value list counts as no match. Exactly one template is required, so
		// duplicate display names are rejected.
		if (Util.isEmpty(responseValue)) {
			LOGGER.error(() -> "No such application template found with name as " + templateName);
			result.setStatus("failed");
			req.setResult(result);
			throw new ConnectorException("No such application template found with name as " + templateName);
		} else if (responseValue.size() > 1) {
			LOGGER.error(() -> "More than one application templates found with name as " + templateName);
			result.setStatus("failed");
			req.setResult(result);
			throw new ConnectorException("More than one application templates found with name as " + templateName);
		} else {
			return (Map) responseValue.get(0);
		}
	}
	
	/**
	 * Creates the application and service principal from the given template and then
	 * updates the service principal with the remaining attribute requests.
	 */
	private ProvisioningResult createApplicationFromTemplate(ProvisioningPlan.AbstractRequest req,
			List<ProvisioningPlan.AttributeRequest> attrRequests, String templateId, HttpRequestExecutor httpRequestExecutor) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		Optional<ProvisioningPlan.AttributeRequest> attributeRequestOptional = checkIfAttributeRequestPresent(
				"spn_appDisplayName", attrRequests);
		// spn_appDisplayName is mandatory, and its value must be non-empty.
		if (attributeRequestOptional.isPresent()) {
			ProvisioningPlan.AttributeRequest appDisplayNameRequest = attributeRequestOptional.get();
			Map<String, String> requestMap = new HashMap<>();

			if (Util.isNotNullOrEmpty((Util.otos(appDisplayNameRequest.getValue())))) {
				requestMap.put("displayName", Util.otos(appDisplayNameRequest.getValue()));
			} else {
				LOGGER.error(() -> "App Display name can not be empty or null");
				result.setStatus("failed");
				req.setResult(result);
				throw new ConnectorException("App Display name can not be empty or null");
			}
			
			// The POST body is a single field: {"displayName": <app display name>}.
			final String params = JsonUtil.toJson(requestMap);
			
			StringBuilder endpointBuilder = new StringBuilder();
			endpointBuilder.append(getEndpointBaseURL()).append("v1.0")
					.append(String.format("/applicationTemplates/%s/instantiate", templateId));

			HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.POST.toString(), endpointBuilder.toString(), params);
			
			@SuppressWarnings("unchecked")
			HttpResponse<HashMap> response = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);

			if (null != response && response.isSuccessful() && !Util.isEmpty((Map) response.getResponse())) {
			} else {
				LOGGER.error(() -> "Error occurred while creating application :: "
						+ AzureADFunctions.getErrorMessage(response));
				result = new ProvisioningResult();
				result.setStatus("failed");
				req.setResult(result);
				throw new ConnectorException("Error occurred while creating application :: "
						+ AzureADFunctions.getErrorMessage(response));
			}

			LOGGER.info(() -> "Application and SPN created successfully from template during SPN creation process.");
			// The request is marked committed as soon as the app and SPN exist, before the SAML
			// setup and the SPN update run.
			result.setStatus("committed");
			req.setResult(result);

			// This instantiate response body is the only input for the SAML configuration and the
			// native ID.
			Map responseMap = Util.otom(response.getResponse());

			// Wait for the new application and SPN to become available for provisioning
			try {
				// The delay is set in seconds. The cast to long comes before multiplying, so large
				// values cannot overflow int; 30 gives 30000 ms.
				long sleepTime = (long) createAppTemplateSPNDelay * 1000L;
				LOGGER.info(() -> "Sleeping for " + createAppTemplateSPNDelay + " seconds after template app creation to get SPN and App available for provisioning");
				Thread.sleep(sleepTime);
			} catch (Exception e) {
				LOGGER.warn(() -> "Error occurred while sleeping after template app creation. ", e);
			}


			configureSAMLForApp(responseMap, attrRequests, httpRequestExecutor);

			String nativeId = formNativeIdForTemplateApp(responseMap);
			
			// SAML_ATTRIBUTES_TO_SKIP entries reach configureSAMLForApp but are removed here, so
			// the SPN update never receives them.
			attrRequests = attrRequests.stream().filter(attributeRequest -> {
				return !(SAML_ATTRIBUTES_TO_SKIP.contains(attributeRequest.getName()));
			}).collect(Collectors.toList());

			return updateSPN(nativeId, attrRequests, req, httpRequestExecutor);
		} else {
			LOGGER.error(() -> "Please provide all required fields");
			result = new ProvisioningResult();
			result.setStatus("failed");
			req.setResult(result);
			throw new ConnectorException("Please provide all required fields");
		}
	}

}
