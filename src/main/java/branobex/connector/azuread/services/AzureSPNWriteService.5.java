package branobex.connector.azuread.services;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;

/**
 * Sends SPN and app update requests and, for operations listed in SPN_UPDATE_REQUESTS_FOR_SECRETS,
 * keeps the successful responses so the secrets can be read from them later.
 */
public class AzureSPNWriteService {

    private final static ConnectorLogger LOGGER;

    /** List of SPN update requests whose output must be parsed to retrieve secrets **/
    public final static List<String> SPN_UPDATE_REQUESTS_FOR_SECRETS;

    /** A list of SPN provisioning details for which response needs to be processed (to retrieve secrets) **/
    private List<SPNProvisioningDetails> provisioningRequestsWithSecretData;

    /**
     * Fulfil each change request for the SPN update: passwords, owners and basic attributes
     * of the app and the service principal.
     * @param httpRequestExecutor The executor that executes the update requests
     * @param paramData The map from operation keys to the SPN provisioning details of that operation
     */
    private void fulfilSPNUpdateAll(HttpRequestExecutor httpRequestExecutor, 
            Map<String, Object> paramData) {

        // Execute the update for the password
        fulfilSPNUpdate(httpRequestExecutor, paramData, "spnPasswordsToAdd", "password");
        // Each operation runs in this fixed order, and a failure in one operation does not stop
        // the later ones.
        fulfilSPNUpdate(httpRequestExecutor, paramData, "spnPasswordsToRemove", "password");

        fulfilSPNUpdate(httpRequestExecutor, paramData, "appPasswordsToAdd", "password");
        fulfilSPNUpdate(httpRequestExecutor, paramData, "appPasswordsToRemove", "password");

        // Execute the update for the owners
        fulfilSPNUpdate(httpRequestExecutor, paramData, "spnOwnersToAdd", "owner");
        fulfilSPNUpdate(httpRequestExecutor, paramData, "spnOwnersToRemove", "owner");

        // Execute the update for the app basic attributes
        fulfilSPNUpdate(httpRequestExecutor, paramData, "appBasicAttribute", "app attributes");
        // Execute the update for the SPN basic attributes
        fulfilSPNUpdate(httpRequestExecutor, paramData, "spnBasicAttribute", "SPN attributes");
    }

    /**
     * Fulfills the SPN update for the key specified in paramData
     * @param httpRequestExecutor The executor for executing the update requests
     * @param paramData The map from operation keys to the SPN provisioning details of that operation
     * @param operation The key in paramData that corresponds to the type of operation like password add/remove, spn basic, app basic etc
     * @param propertyName The type of object being managed in the SPN request, like password, basic attributes, etc.
     */
    private void fulfilSPNUpdate(HttpRequestExecutor httpRequestExecutor, Map<String, Object> paramData,
            String operation, final String propertyName) {
        // Operations missing from paramData are skipped. A value may be a list of details or a
        // single detail.
        if (paramData.containsKey(operation)) {
            LOGGER.info(() -> "Processing the request for SPN Update for operation : " + operation + " of property " + propertyName);
            Object data = paramData.get(operation);
            List<SPNProvisioningDetails> provisioningDetails = null;
            if (data instanceof List) {
                // This cast is unchecked, so every element of the list is assumed to be an
                // SPNProvisioningDetails.
                provisioningDetails = (List<SPNProvisioningDetails>)paramData.get(operation);
            } else {
                // single
                provisioningDetails = Collections.singletonList((SPNProvisioningDetails) paramData.get(operation));
            }

            for (SPNProvisioningDetails provDetail: Util.safeIterable(provisioningDetails)) {
                // Fail all the requests in case of failure
                try {
                    // Each detail is handled on its own, so one failed request does not stop the
                    // remaining details of the same operation.
                    executeRequestWithSPNDetails(httpRequestExecutor, provDetail, propertyName, operation);
                }catch(Exception ex) {
                    // Any exception fails every attribute request of this detail, using the
                    // exception message as the reason.
                    for (AttributeRequest req: Util.safeIterable(provDetail.requests)) {
                        failAttributeRequest(req, ex.getMessage());
                    }
                }
            }
        }
    }

    private void executeRequestWithSPNDetails(HttpRequestExecutor httpRequestExecutor, SPNProvisioningDetails provDetail,
                                              String propertyName, String operation) throws Exception {
        LOGGER.info(() -> "Executing the SPN update request...");
            // Now create the body for the request
            Map payload = null;
            // When the payload is empty, the request is sent with no body.
            if (Util.isNotNullOrEmpty(provDetail.getPayload()))
                payload = JsonUtil.toMap(provDetail.getPayload());

            // Create the request that is executed
            HttpRequest request = new HttpRequest(provDetail.httpMethod, provDetail.url, payload);
            // Transient failures with the default retry codes are retried before a response is
            // returned.
            request.setRetryCodes(AzureConstants.defaultRetryCodes);
            HttpResponse response = httpRequestExecutor.executeRequestWithRetry(request, HashMap.class);

            // A null response fails all requests of this detail, and nothing is queued for secret
            // parsing.
            if (response == null) {
                LOGGER.error(() -> "Null response received for the request : " + request.getUrl());
                // Fail all the requests
                for (AttributeRequest req: Util.safeIterable(provDetail.requests)) {
                    failAttributeRequest(req, "No response received from " + request.getUrl());
                }
                return;
            }

            // The failure reason combines the property name with the error text from the response.
            if (!response.isSuccessful()) {
                String errorMsg = AzureADFunctions.getErrorMessage(response);
                LOGGER.error(() -> "Error occurred in updating " + propertyName + ": " + errorMsg);
                // Mark the requests as a failure
                for (AttributeRequest req: Util.safeIterable(provDetail.requests)) {
                    failAttributeRequest(req, "Failed to update " + propertyName + ". " + errorMsg);
                }
            } else if(SPN_UPDATE_REQUESTS_FOR_SECRETS.contains(operation)) {
                // Only successful responses of secret-bearing operations are stored and queued.
                // The list must be non-null before any such operation runs.
                provDetail.setProvisioningResponse((Map) response.getResponse());
                provisioningRequestsWithSecretData.add(provDetail);
            }
    }

    /**
     * Creates the SPN, using the template app flow, the SPN-only flow or the custom app flow
     * depending on the attribute requests
     * @param req The request to use for obtaining the details of the provisioning request
     * @param attrRequests A list of attribute requests for the client ID 
     * @param httpRequestExecutor The executor for making the HTTP requests
     * @return The provisioning result of the chosen flow
     * @throws Exception If there is any failure in processing the request
     */
    public ProvisioningResult createSPN(final AbstractRequest req, final List <AttributeRequest> attrRequests,
                                        HttpRequestExecutor httpRequestExecutor) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        // The template flow takes precedence. A request that has spn_appTemplateName or
        // spn_appTemplateId together with spn_appId still uses the template flow. The custom flow
        // is the fallback when neither marker is present.
        if (isCreateTemplateAppRequest(attrRequests)) {
            //create template SPN flow
            result = createTemplateAppAndSPN(req, attrRequests, httpRequestExecutor);
        } else if (isCreateOnlySPNRequest(attrRequests)) {
            result = createOnlySPN(req, attrRequests, httpRequestExecutor);
        } else {
            //create Custom SPN flow
            result = createCustomAppAndSPN(req, attrRequests, httpRequestExecutor);
        }
        ProvisioningResult result2 = result;
        return result2;
    }

    private boolean isCreateOnlySPNRequest(List<AttributeRequest> attrRequests) {
        // Attribute names are compared case-insensitively and null entries are ignored. A null
        // list throws when stream() is called on it.
        boolean isCreateOnlySPNRequest = attrRequests.stream().filter(Objects::nonNull)
                .anyMatch(attributeRequest -> "spn_appId".equalsIgnoreCase(attributeRequest.getName()));
        return isCreateOnlySPNRequest;
    }

    private boolean isCreateTemplateAppRequest(List<AttributeRequest> attrRequests) {
        boolean isCreateTemplateAppRequest = attrRequests.stream().filter(Objects::nonNull)
                .anyMatch(attributeRequest -> "spn_appTemplateName".equalsIgnoreCase(attributeRequest.getName())
                        || "spn_appTemplateId".equalsIgnoreCase(attributeRequest.getName()));
        return isCreateTemplateAppRequest;
    }
}
