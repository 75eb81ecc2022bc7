package branobex.connector.azuread.services;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;

/**
 * Write service class for Azure SPNs
 */
public class AzureSPNWriteService {

    AzureADConnector azureADConnector;
    private static final ConnectorLogger LOGGER = new ConnectorLogger(AzureSPNWriteService.class);

    /**
     * Executes a create SPN endpoint
     *
     * @param req                  Provisioning Request
     * @param appId                Application Id
     * @param httpRequestExecutor  HTTP request executor
     * @return Map                 Response received from the server
     * @throws Exception
     */
    protected Map<String, Object> executeCreateSPNEndpoint(ProvisioningPlan.AbstractRequest req, String appId, HttpRequestExecutor httpRequestExecutor) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        Map request = new HashMap();
        // The body carries only the application id, so the service principal is created for an
        // application that must already exist.
        request.put("appId", appId);
        String reqAsString = JsonUtil.toJson(request);
        final StringBuilder endpointBuilder = new StringBuilder();
        // This path is fixed to "v1.0", while the owner and password URLs use getVersion().
        endpointBuilder.append(getEndpointBaseURL()).append("v1.0").append("/servicePrincipals");
        HttpRequest httpRequest1 = new HttpRequest(AzureConstants.HttpMethod.POST.toString(), endpointBuilder.toString(), reqAsString);
        HttpResponse<HashMap> httpResponse2 = httpRequestExecutor.executeRequestWithRetry(httpRequest1, HashMap.class);
        checkForInvalidResponse(httpResponse2, req);
        return httpResponse2.getResponse();
    }

    /**
     * Executes a create application call and returns application object
     *
     * @param req                    Provisioning Request object
     * @param jsonReqObject          JSON object in map format
     * @param httpRequestExecutor    HTTP Request executor
     * @return one application object in map format
     * @throws Exception
     */
    private Map<String, Object> createApplication(ProvisioningPlan.AbstractRequest req, Map<String, Object> jsonReqObject, HttpRequestExecutor httpRequestExecutor) throws Exception {
        // A null or empty request map fails before any HTTP call is made.
        if (!Util.isEmpty(jsonReqObject)) {
            String reqAsString = JsonUtil.toJson(jsonReqObject);
            final StringBuilder endpointBuilder = new StringBuilder();
            endpointBuilder.append(getEndpointBaseURL()).append("v1.0").append("/applications");
            HttpRequest httpRequest = new HttpRequest(AzureConstants.HttpMethod.POST.toString(), endpointBuilder.toString(), reqAsString);
            HttpResponse<HashMap> httpResponse= httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);

            // A null response is treated the same as an unsuccessful one.
            if (null != httpResponse && httpResponse.isSuccessful()) {
                LOGGER.info(() -> "Application created successfully during SPN creation process.");
                return httpResponse.getResponse();
            }
            LOGGER.error(() -> "Error occurred while creating application :: " + AzureADFunctions.getErrorMessage(httpResponse));
            // Both failure paths set a failed result on the request before throwing, so the status
            // is recorded even if the caller catches the exception.
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus("failed");
            req.setResult(result);
            throw new ConnectorException("Error occurred while creating application :: " + AzureADFunctions.getErrorMessage(httpResponse));
        } else {
            LOGGER.error(() -> "Please provide all required fields");
            // Return failure result
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus("failed");
            req.setResult(result);
            throw new ConnectorException("Please provide all required fields");
        }
    }

    /**
     * Fetches existing application by calling getAzureADObject call and handles exception
     *
     * @param httpRequestExecutor    HTTP Request executor
     * @param endpointURLSuffix      Endpoint Base URL Suffix which outcomes object on success
     * @return Map                   Returns map of application in case of success. Null is returned in case of exception.
     */
    private Map getCurrentAppOrSPN(HttpRequestExecutor httpRequestExecutor, String endpointURLSuffix) {
        Map currentAppOrSPN = null;
        try {
            currentAppOrSPN = AzureADFunctions.getAzureADObject(httpRequestExecutor, endpointURLSuffix);
        } catch (Exception ex) {
            // Any lookup error is logged at info and turned into a null return, so callers cannot
            // tell "not found" from a failed call.
            LOGGER.info(() -> "Failed to find application/SPN object, URL " + endpointURLSuffix + ". Error message -" + ex.getMessage());
        }

        return currentAppOrSPN;
    }

    /**
     * This method will prepare a failure AttributeRequest Object
     *
     * @param attributeRequest Intended AttributeRequest
     * @param failureMessage   Error Message corresponding to the failure
     */
    private static void failAttributeRequest(ProvisioningPlan.AttributeRequest attributeRequest, String failureMessage) {
        // This replaces any result already set on the attribute request.
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("failed");
        result.addError(failureMessage);
        attributeRequest.setResult(result);
    }

    /**
     * This will prepare list of SPNProvisioningDetails to be consumed for processing
     *
     * @param spnId               ID of SPN for which update is to be done
     * @param spnOwnersToRemove   List of SPN Owners to be removed
     * @param item                Account AttributeRequest
     * @return List<SPNProvisioningDetails> set of Provisioning Details
     */
    private List<SPNProvisioningDetails> prepareOwnerDetailsToRemove(String spnId, List<SPNProvisioningDetails> spnOwnersToRemove, ProvisioningPlan.AttributeRequest item) {
        // "spn_app_owners", matched without regard to case, targets the application's owners.
        // Every other name targets the service principal's owners.
        String urlToUse = "spn_app_owners".equalsIgnoreCase(item.getName()) ?
                "%s%s/applications/%s/owners/%s/$ref" : "%s%s/servicePrincipals/%s/owners/%s/$ref";
        SPNProvisioningDetails spnOwner;
        for (String value : Util.safeIterable(Util.otol(item.getValue()))) {
            String ownerId = findOwnerId(value);
            // Create one DELETE per value. The list is created only when a value exists, so a null
            // list with no values comes back as null.
            spnOwner = new SPNProvisioningDetails("DELETE", String.format(urlToUse, getEndpointBaseURL(), getVersion(), spnId, ownerId), item);
            if (spnOwnersToRemove == null) {
                spnOwnersToRemove = new ArrayList<>();
            }
            spnOwnersToRemove.add(spnOwner);
        }

        return spnOwnersToRemove;
    }

    /**
     * This will fetch associated owner id from owner full details string
     *
     * @param value               Value to fetch owner id
     * @return String Owner id
     */
    private String findOwnerId(String value){
        String ownerId;
        if(Util.isNotNullOrEmpty(value)){
            String[] transformedArray = value.split(":");
            // Keep only the part after the last colon. "a:b:c" gives "c", and a value without a
            // colon is returned whole. Java's split drops trailing empty parts, so "a:" gives "a".
            ownerId = transformedArray[transformedArray.length - 1];
        } else {
            // A null or empty value is passed through unchanged into the DELETE URL.
            ownerId = value;
        }
        return ownerId;
    }

    /**
     * This will prepare list of SPNProvisioningDetails to be consumed for processing
     *
     * @param spnId             ID of SPN for which update is to be done
     * @param spnOwnersToAdd    List of SPN Owners to be added
     * @param item              Account AttributeRequest
     * @return List<SPNProvisioningDetails> set of Provisioning Details
     */
    private List<SPNProvisioningDetails> prepareOwnerDetailsToAdd(String spnId, List<SPNProvisioningDetails> spnOwnersToAdd, ProvisioningPlan.AttributeRequest item) {
        String urlToUse = "spn_app_owners".equalsIgnoreCase(item.getName()) ?
                "%s%s/applications/%s/owners/$ref" : "%s%s/servicePrincipals/%s/owners/$ref";
        SPNProvisioningDetails spnOwner;
        for (String value : Util.safeIterable(Util.otol(item.getValue()))) {
            spnOwner = new SPNProvisioningDetails("POST",
                    String.format(urlToUse, getEndpointBaseURL(), getVersion(), spnId), item);
            // Unlike removal, the raw value is used as the directory object id and is not passed
            // through findOwnerId.
            spnOwner.payloadAsMap.put("@odata.id", "https://graph.microsoft.com/v1.0/directoryObjects/" + value);
            // As with removal, a null list stays null when there are no values.
            if (spnOwnersToAdd == null) {
                spnOwnersToAdd = new ArrayList<>();
            }
            spnOwnersToAdd.add(spnOwner);
        }

        return spnOwnersToAdd;
    }

    /**
     * This will prepare list of SPNProvisioningDetails to be consumed for processing
     * in context of Password change.
     *
     * @param spnId                         ID of SPN for which update is to be done
     * @param spnPasswordCredentialsList    List of SPN PasswordCredentials to be managed
     * @param item                          Account AttributeRequest
     * @param spnPasswordUrl                Url to add or remove password
     * @return List<SPNProvisioningDetails> set of Provisioning Details
     */
    private List<SPNProvisioningDetails> updatePasswordProvisioningDetails(String spnId, List<SPNProvisioningDetails> spnPasswordCredentialsList, ProvisioningPlan.AttributeRequest item, String spnPasswordUrl) {
        // Unlike the owner lists, the password list is always returned non-null, even if every
        // value is null.
        if (spnPasswordCredentialsList == null) {
            spnPasswordCredentialsList = new ArrayList<>();
        }
        SPNProvisioningDetails spnPasswordCredentials;
        for (String value : Util.safeIterable(Util.otol(item.getValue()))) {
            spnPasswordCredentials = new SPNProvisioningDetails("POST",
                    String.format(spnPasswordUrl, getEndpointBaseURL(), getVersion(), spnId), item);
            if (value != null) {
                String valueToUpdate = value;
                // An "/addPassword" URL sends the whole value as the passwordCredential. Any other
                // URL sends only the value's keyId. For example, {"keyId":"k1","hint":"x"} becomes
                // {"keyId" : "k1"}.
                if (spnPasswordUrl.contains("/addPassword")) {
                    valueToUpdate = "{\"passwordCredential\":" + valueToUpdate + "}";
                } else {
                    Object keyId = fetchValueFromJSONString("keyId", valueToUpdate);
                    valueToUpdate = "{\"keyId\" : \"" + keyId + "\"}";
                }
                spnPasswordCredentials.jsonPayload = valueToUpdate;
                spnPasswordCredentialsList.add(spnPasswordCredentials);
            }
        }

        return spnPasswordCredentialsList;
    }

    /**
     * This will fetch and return value of provided key from JSON String.
     *
     * @param key       Key to search in JSON String
     * @param jsonValue String value of JSON Object to search key
     * @return Object value fetched from map
     */
    private Object fetchValueFromJSONString(String key, String jsonValue) {
        // The value must be JSON text that parses to a map; the key is then looked up at the top
        // level only.
        Map valueMap = JsonUtil.toMap(jsonValue);
        return Util.getValueFromMap(valueMap, key);

    }

    /**
     * This will populate provisioning details object by calculating required operation and provided value
     *
     * @param currentSPNProperties        Current properties of the SPN
     * @param spnBasicProvisioningDetails Provisioning details object to be updated
     * @param item                        Account AttributeRequest
     */
    private void populateProvisioningDetails(Map currentSPNProperties, SPNProvisioningDetails spnBasicProvisioningDetails, ProvisioningPlan.AttributeRequest item) throws ConnectorException {
        Object updatedFieldValue;
        String actualItemName = item.getName();
        // Check "spn_app_" before "spn_", because every "spn_app_" name also starts with "spn_".
        // For example, "spn_app_owners" becomes "owners" and "spn_displayName" becomes
        // "displayName"; if the order were swapped, the first would become "app_owners".
        String understandableName = actualItemName.startsWith("spn_app_") ?
                actualItemName.substring("spn_app_".length()) :
                actualItemName.startsWith("spn_") ?
                        actualItemName.substring("spn_".length()) : actualItemName;
        Object planValue = item.getValue();

        // logout and home page URLs are sent inside the "web" object
        if("spn_logoutUrl".equalsIgnoreCase(actualItemName) ||
                "spn_homepage".equalsIgnoreCase(actualItemName)){
            understandableName = "web";
            // Build a small JSON text so the value is sent under the "web" key. A value V becomes
            // {"homePageUrl": "V"}; it is parsed at the next step like any other JSON string
            // value.
            planValue = "spn_logoutUrl".equalsIgnoreCase(actualItemName) ?
                    String.format(" {\"%s\": \"%s\"}", "logoutUrl", planValue) :
                    String.format(" {\"%s\": \"%s\"}", "homePageUrl", planValue);
        }

        updatedFieldValue = convertJSONStringToObject(planValue);
        Schema accountSchema = azureADConnector.getSchema("account", false);
        // Use the delta calculation only when an account schema exists and marks the plan name as
        // multi-valued. The schema lookup uses the full plan name, while the current value is read
        // by the stripped name.
        if(null != accountSchema && accountSchema.isMultiValued(actualItemName)){
            List currentValue;
            currentValue = Util.otol(currentSPNProperties.get(understandableName));
            // If the SPN has no current value for this field, the delta is computed against an
            // empty list.
            if(currentValue == null){
                currentValue = new ArrayList();
            }
            putWithoutOverride(spnBasicProvisioningDetails.payloadAsMap, understandableName, calculateDeltaForMVFields(item, updatedFieldValue, currentValue));
        } else {
            putWithoutOverride(spnBasicProvisioningDetails.payloadAsMap, understandableName, updatedFieldValue);
        }
    }
}
