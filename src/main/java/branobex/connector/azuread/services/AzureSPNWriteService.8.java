package branobex.connector.azuread.services;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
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

// Creates and configures service principals and their applications in Azure AD,
// including SAML settings and sign-in URLs.
public class AzureSPNWriteService {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AzureSPNWriteService.class);


    /**
     * Method to configure basic SAML for an application/SPN
     * @param responseMap - Response from Azure which holds data about application/SPN created
     * @param attrRequests - List of all attribute requests
     * @param httpRequestExecutor - HttpRequestExecutor object
     */
    private void configureSAMLForApp(Map<String, Object> responseMap,
                                     List<ProvisioningPlan.AttributeRequest> attrRequests,
                                     HttpRequestExecutor httpRequestExecutor) {

        // Every failure in here, including the ConnectorException thrown below, is caught and only
        // logged as a warning, so SAML setup never fails the surrounding provisioning.
        try {
            //Extracting Application ObjectId
            Map<String, Object> applicationObject = Util.otom(responseMap.get("application"));
            String applicationId = Util.otos(applicationObject.get("id"));

            //Extracting SPN ObjectId
            Map<String, Object> spnObject = Util.otom(responseMap.get("servicePrincipal"));
            String spnId = Util.otos(spnObject.get("id"));

            // "v1.0" is appended with no separator, so the base URL must already end with "/".
            StringBuilder endpointBuilder = new StringBuilder(getEndpointBaseURL());
            endpointBuilder.append("v1.0").append("/servicePrincipals")
                    .append("/").append(spnId);

            //Configure saml mode using servicePrincipal
            Map<String, Object> samlConfigBody = new HashMap<>();
            // The sign-on mode is set on the service principal first; the SAML URLs are patched on
            // the application object only after this call succeeds.
            samlConfigBody.put("preferredSingleSignOnMode", "saml");
            HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.PATCH.toString(),
                    endpointBuilder.toString(), samlConfigBody);

            HttpResponse response = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);

            // A null response counts as a failure, so the URL step is skipped whenever the sign-on
            // mode was not confirmed.
            if (null == response || !response.isSuccessful()) {
                LOGGER.error(() -> "Error occurred while configuring sign in mode as saml :: " + AzureADFunctions.getErrorMessage(response));
                throw new ConnectorException("Error occurred while configuring sign in mode as saml :: " + AzureADFunctions.getErrorMessage(response));
            } else {

                //extract saml urls to be used for configuration
                List<ProvisioningPlan.AttributeRequest> samlURLRequests = attrRequests.stream().filter(attributeRequest ->
                        "spn_IdentifierUris".equalsIgnoreCase(attributeRequest.getName()) ||
                                "spn_RedirectUris".equalsIgnoreCase(attributeRequest.getName())).
                        collect(Collectors.toList());

                //Patch saml basic urls on application object
                configureBasicSAMLURLs(applicationId, samlURLRequests, httpRequestExecutor);

            }
        } catch (Exception e) {
            LOGGER.warn(() -> "Error occurred during SAML configuration of application ", e);
        }
    }


    /**
     * Method to configure basic SAML configuration-identifier URIs and redirect URIs to application object
     * @param applicationId - Application ObjectID
     * @param samlURLRequests - Attribute requests holding identifierURIs and redirectURIs
     * @param httpRequestExecutor - HttpRequestExecutor instance
     * @throws Exception - Exception is thrown
     */
    private void configureBasicSAMLURLs(String applicationId, List<ProvisioningPlan.AttributeRequest> samlURLRequests,
                                        HttpRequestExecutor httpRequestExecutor) throws Exception {

        ProvisioningResult result = new ProvisioningResult();

        // Each kind holds one value, so when several requests carry the same name, the last
        // non-empty one wins.
        String redirectURI = null, identifierURI = null;

        for (ProvisioningPlan.AttributeRequest attributeRequest : Util.safeIterable(samlURLRequests)) {

            // Requests with a null or empty value are ignored, so they never clear an existing
            // URL.
            if (Util.isNotNullOrEmpty(Util.otos(attributeRequest.getValue()))) {

                if ("spn_RedirectUris".equalsIgnoreCase(attributeRequest.getName())) {
                    redirectURI = Util.otos(attributeRequest.getValue());
                } else if ("spn_IdentifierUris".equalsIgnoreCase(attributeRequest.getName())) {
                    identifierURI = Util.otos(attributeRequest.getValue());
                }
            }
        }

        // If neither URL has a value, no request is sent and the method returns without error.
        if (Util.isNotNullOrEmpty(redirectURI) || Util.isNotNullOrEmpty(identifierURI)) {

            Map<String, Object> samlURLReqBody = prepareSAMLRequestBody(redirectURI, identifierURI);

            StringBuilder endpointBuilder = new StringBuilder(getEndpointBaseURL());
            // URLs go to the application object, addressed by its object id, not to the service
            // principal.
            endpointBuilder.append("v1.0")
                    .append("/applications")
                    .append("/").append(applicationId);

            HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.PATCH.toString(),
                    endpointBuilder.toString(), samlURLReqBody);

            HttpResponse response = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);

            if (null == response || !response.isSuccessful()) {
                LOGGER.error(() -> "Error occurred while configuring basic SAML URLs for application :: "
                        + AzureADFunctions.getErrorMessage(response));
                // One result instance is shared by all the SAML URL requests, so all of them are
                // marked failed together, even if only one URL was given.
                result.setStatus("failed");
                samlURLRequests.forEach(x -> x.setResult(result));
                throw new ConnectorException("Error occurred while configuring basic SAML URLs for application :: "
                        + AzureADFunctions.getErrorMessage(response));
            }
        }
    }


    /**
     * Method to construct request body to configure SAML on an application object
     * @param redirectURI - RedirectURIs
     * @param identifierURI - IdentifierURIs
     * @return - Map holding request body
     */
    private Map<String, Object> prepareSAMLRequestBody(String redirectURI, String identifierURI) {

        Map<String, Object> samlURLReqBody = new HashMap<>();

        if (Util.isNotNullOrEmpty(redirectURI)) {
            List<String> redirectURIs = new ArrayList<>();
            redirectURIs.add(redirectURI);

            Map<String, Object> webMap = new HashMap<>();
            // Redirect URIs sit inside the nested "web" object, while identifierUris is top-level.
            webMap.put("redirectUris", redirectURIs);
            samlURLReqBody.put("web", webMap);
        }

        if (Util.isNotNullOrEmpty(identifierURI)) {
            List<String> identifierURIs = new ArrayList<>();
            identifierURIs.add(identifierURI);
            samlURLReqBody.put("identifierUris", identifierURIs);
        }

        return samlURLReqBody;
    }


    /**
     * To form NativeID using application objectId and SPN ObjectId
     *
     * @param responseMap - Response from Azure which holds data about application/SPN created
     * @return - String holding nativeID formed
     */
    private String formNativeIdForTemplateApp(Map<String, Object> responseMap) {
        //Extracting Application ObjectId
        Map<String, Object> applicationObject = Util.otom(responseMap.get("application"));
        String applicationId = Util.otos(applicationObject.get("id"));

        //Extracting SPN ObjectId
        Map<String, Object> spnObject = Util.otom(responseMap.get("servicePrincipal"));
        String spnId = Util.otos(spnObject.get("id"));

        // The native id is "<spnObjectId>:<applicationObjectId>". For SPN "s1" and application
        // "a1" it gives "s1:a1". This order must match the id built during creation.
        return (spnId + ":" + applicationId);
    }

    /**
     * To create a new application - APPLICATION + SPN in AzureAD.
     *
     * @param req                 - AbstractRequest
     * @param attrRequests        - List of provisioning attribute requests to be performed
     * @param httpRequestExecutor - object of type HttpRequestExecutor holding connection details
     * @return ProvisioningResult - ProvisioningResult with success/failed status
     * @throws Exception - throws exception while making API call
     */
    private ProvisioningResult createCustomAppAndSPN(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests,
                                                     HttpRequestExecutor httpRequestExecutor) throws Exception {

        ProvisioningResult result = new ProvisioningResult();
        // This result starts as committed and is replaced by the result of updateSPN once both
        // objects exist.
        result.setStatus("committed");

        //Check if we receive spn_appDisplayName as attribute
        Optional<ProvisioningPlan.AttributeRequest> attributeRequestOptional = checkIfAttributeRequestPresent("spn_appDisplayName", attrRequests);

        if (attributeRequestOptional.isPresent()) {
            LOGGER.info(() -> "Starting with SPN Creation process.");

            //Use appDisplayName to create app with name as appDisplay name
            ProvisioningPlan.AttributeRequest appDisplayNameRequest = attributeRequestOptional.get();

            Map<String, Object> requestMap = new HashMap<>();

            if (Util.isNotNullOrEmpty(Util.otos(appDisplayNameRequest.getValue()))) {
                requestMap.put("displayName", Util.otos(appDisplayNameRequest.getValue()));

                //Create app also known as application object in AzureAD
                Map<String, Object> createAppResponse = createApplication(req, requestMap, httpRequestExecutor);

                // The response must contain "appId", because the service principal is created from
                // the appId, not from the application object id.
                if (!Util.isEmpty(createAppResponse) && createAppResponse.containsKey("appId")) {

                    //Application ObjectId
                    String applicationObjectId = Util.otos(createAppResponse.get("id"));

                    //AppId
                    String appId = Util.otos(createAppResponse.get("appId"));
                    //Create SPN using appId
                    Map<String, Object> createSPNResponse = executeCreateSPNEndpoint(req, appId, httpRequestExecutor);

                    if (!Util.isEmpty(Util.otos(createSPNResponse.get("id")))
                            && Util.isNotNullOrEmpty(applicationObjectId)) {

                        //Form native ID using SPN ObjectId: + App ObjectId
                        String nativeID = Util.otos(createSPNResponse.get("id")) +
                                ":" + applicationObjectId;

                        LOGGER.info(() -> "SPN created successfully with nativeID as " + nativeID + " proceeding with attribute requests if any.");

                        //Exclude spn_appDisplay name as it is already used during App creation
                        attrRequests = attrRequests.stream().filter(attrRequest -> !"spn_appDisplayName".
                                equalsIgnoreCase(attrRequest.getName())).collect(Collectors.toList());

                        //Perform remaining attribute requests if any
                        result = updateSPN(nativeID, attrRequests, req, httpRequestExecutor);
                    }
                } else {
                    LOGGER.error(() -> "Got null/empty response while creating application :: " + createAppResponse);
                    // In each failure branch the request is marked failed before the exception is
                    // thrown, so the caller sees the status on the request itself.
                    result.setStatus("failed");
                    req.setResult(result);
                    throw new ConnectorException("Got null/empty response while creating application :: " + createAppResponse);
                }
            } else {
                LOGGER.error(() -> "App Display name can not be empty or null");
                result.setStatus("failed");
                req.setResult(result);
                throw new ConnectorException("App Display name can not be empty or null");
            }
        } else {
            //No appDisplayName is received
            LOGGER.error(() -> "App Display name not supplied");
            result.setStatus("failed");
            req.setResult(result);
            throw new ConnectorException("App Display name not supplied");
        }

        return result;
    }

}
