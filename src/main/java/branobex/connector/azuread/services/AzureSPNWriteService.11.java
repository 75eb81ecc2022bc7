package branobex.connector.azuread.services;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

/**
 * Issues Graph v1.0 DELETE and PATCH calls for service principals. On any failure it puts a FAILED
 * result on the request and then throws ConnectorException, so callers see the status even though
 * no result is returned.
 */
public class AzureSPNWriteService {

    /**
     * Read only to get the connector-level retainSPNAppAfterDelete flag. When null, that source
     * counts as false.
     */
    AzureADConnector azureADConnector;

    // logger
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AzureSPNWriteService.class);

    /**
     * Deletes SPN associated with nativeIdentifier
     *
     * @param request          AbstractRequest
     * @param nativeIdentifier Native Identifier (combination of SPNId and AppId)
     * @param myExecutor       HTTP Request Executor
     * @return ProvisioningResult
     * @throws Exception if the deletion fails
     */
    public ProvisioningResult deleteSPN(ProvisioningPlan.AbstractRequest request, String nativeIdentifier, HttpRequestExecutor myExecutor) throws Exception {
        // Initiate result
        ProvisioningResult provisioningResult = new ProvisioningResult();
        provisioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

        // Check null or empty for native identity
        if (Util.isNullOrEmpty(nativeIdentifier)) {
            throw new ConnectorException("Delete operation failed. Native identity is empty or null");
        }

        // Expects "spnId:appId". An identifier with no ':' throws ArrayIndexOutOfBoundsException
        // at ids[1], before any request is sent.
        final String[] ids = nativeIdentifier.split(":");
        final String spnId = ids[0];
        final String appId = ids[1];

        HttpRequest httpRequest = null;

        StringBuilder appSPNDeleteEndpoint = new StringBuilder();
        // Both branches build their endpoints from this same base plus "v1.0".
        appSPNDeleteEndpoint.append(getEndpointBaseURL()).append("v1.0");

        // Retain the application if the flag is set in the request arguments, attribute requests or connector configuration
        if (AzureSPNWriteService.this.shouldRetainApp(request)) {
            // The application object is kept, so only the service principal is removed.
            LOGGER.info(() -> "retainSPNAppAfterDelete flag is true, proceeding with the deletion of only SPN.");
            provisioningResult = deleteServicePrincipal(request, spnId, myExecutor);
        } else if (AzureUtils.isvalidUUID(appId)) {
            LOGGER.info(() -> "retainSPNAppAfterDelete flag is false, proceeding with the deletion of App and SPN.");
            // One DELETE on the application is the only request in this branch. The service
            // principal gets no separate call.
            appSPNDeleteEndpoint.append("/applications").append("/").append(appId);
            httpRequest = new HttpRequest(AzureConstants.HttpMethod.DELETE.toString(), appSPNDeleteEndpoint.toString());
            HttpResponse response = myExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
            if (null == response || (!response.isSuccessful())) {
                LOGGER.error(() -> "Error occurred while deleting application :: " + AzureADFunctions.getErrorMessage(response));
                provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
                // The FAILED result is attached to the request before the throw, so the request
                // still records the failure.
                request.setResult(provisioningResult);
                throw new ConnectorException("Error occurred while deleting application :: " + AzureADFunctions.getErrorMessage(response));
            }
            LOGGER.info(() -> "Application and SPN deleted successfully with nativeId as " + nativeIdentifier);
        } else {
            // An appId that is not a valid UUID is taken as an application in another tenant. It
            // cannot be deleted here, so only the service principal is removed.
            LOGGER.warn(() -> "retainSPNAppAfterDelete flag is false, but can not delete application as it is in external tenant, proceeding with deletion of service principal.");
            provisioningResult = deleteServicePrincipal(request, spnId, myExecutor);
        }
        // In the application branch this is still the COMMITTED result created at the top. In the
        // other branches it comes from deleteServicePrincipal.
        return provisioningResult;
    }

    /**
     * Method returns the boolean value of flag "retainSPNAppAfterDelete"
     *
     * @param request Abstract Request
     * @return true if the application is to be retained
     */
    private boolean shouldRetainApp(ProvisioningPlan.AbstractRequest request) {

        // set default as false
        boolean isRetainApp = false;
        // Sources are checked in order: request argument, then attribute requests, then connector
        // configuration. A true from any source wins. A later source is read only while the flag
        // is still false.
        isRetainApp = Util.otob(request.getArgument("retainSPNAppAfterDelete"));

        if (!isRetainApp && !Util.isEmpty(request.getAttributeRequests())) {
            for (ProvisioningPlan.AttributeRequest attr : Util.safeIterable(request.getAttributeRequests())) {
                if ("retainSPNAppAfterDelete".equalsIgnoreCase(attr.getName())) {
                    isRetainApp = Util.otob(attr.getValue());
                    // Only the first attribute request matching the name, ignoring case, is used.
                    break;
                }
            }
        }

        if (!isRetainApp) {
            isRetainApp = (azureADConnector != null && azureADConnector.getBooleanAttribute("retainSPNAppAfterDelete"));
        }
        return isRetainApp;
    }

    /**
     * Deletes Service Principal with spnId
     *
     * @param request    Abstract Request
     * @param spnId      Service Principal Id
     * @param myExecutor Http Request Executor
     * @return ProvisioningResult
     * @throws Exception if the deletion fails
     */
    private ProvisioningResult deleteServicePrincipal(ProvisioningPlan.AbstractRequest request, String spnId, HttpRequestExecutor myExecutor) throws Exception {
        ProvisioningResult provisioningResult = new ProvisioningResult();
        provisioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
        HttpRequest httpRequest = null;
        StringBuilder spnDeleteEndpoint = new StringBuilder();
        spnDeleteEndpoint.append(getEndpointBaseURL()).append("v1.0");
        // spnId is the first part of the native identifier, not the appId.
        spnDeleteEndpoint.append("/servicePrincipals").append("/").append(spnId);
        httpRequest = new HttpRequest(AzureConstants.HttpMethod.DELETE.toString(), spnDeleteEndpoint.toString());
        HttpResponse response = myExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
        if (null == response || (!response.isSuccessful())) {
            LOGGER.error(() -> "Error occurred while deleting service principal :: " + AzureADFunctions.getErrorMessage(response));
            provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
            request.setResult(provisioningResult);
            throw new ConnectorException("Error occurred while deleting service principal :: " + AzureADFunctions.getErrorMessage(response));
        }
        LOGGER.info(() -> "SPN deleted successfully with id as " + spnId);
        return provisioningResult;
    }

    /**
     * Method to enable/disable the service principal
     *
     * @param nativeIdentifier Native Identifier (combination of SPNId and AppId)
     * @param req              Abstract Request
     * @param myExecutor       Http Request Executor
     * @param status           true to enable, false to disable
     * @return ProvisioningResult
     * @throws ConnectorException if the operation fails
     */
    public ProvisioningResult enableDisableSPN(String nativeIdentifier, final ProvisioningPlan.AbstractRequest req, HttpRequestExecutor myExecutor, boolean status)
            throws ConnectorException {
        ProvisioningResult result;

        // Check null or empty for native identity
        if (Util.isNullOrEmpty(nativeIdentifier)) {
            LOGGER.error(() -> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        String spnId = AzureUtils.getSPNIdFromNativeId(nativeIdentifier);
        LOGGER.info(() -> "Starting enable/disable operation for SPN with id as " + spnId);
        try {

            StringBuilder spnEndpointEnableDisable = new StringBuilder();
            spnEndpointEnableDisable.append(getEndpointBaseURL()).append("v1.0");
            spnEndpointEnableDisable.append("/servicePrincipals").append("/").append(spnId);

            Map<String, Object> payLoad = new HashMap<>();
            // The PATCH body is {"accountEnabled": status}, so true enables and false disables.
            payLoad.put("accountEnabled", status);
            StringBuilder payLoadBuilder = new StringBuilder();
            payLoadBuilder.append(JsonUtil.toJson(payLoad));

            // Send request
            HttpRequest httpRequest = new HttpRequest(AzureConstants.HttpMethod.PATCH.toString(), spnEndpointEnableDisable.toString(), payLoadBuilder.toString());
            HttpResponse response = myExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
            // If the request was not successful
            if (null == response || (!response.isSuccessful())) {
                LOGGER.error(() -> "Error occurred while enabling/disabling service principal :: " + AzureADFunctions.getErrorMessage(response));
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                req.setResult(result);
                throw new ConnectorException("Error occurred while enabling/disabling service principal :: " + AzureADFunctions.getErrorMessage(response));
            }

            LOGGER.info(() -> "SPN enabled/disabled successfully with id as " + spnId + " proceeding with attribute requests if any.");

            // Apply any additional attribute requests
            List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();
            if (!Util.isEmpty(attrRequests)) {
                // The result from updateSPN replaces this one. A failure there arrives in the
                // catch below, but the accountEnabled change already made stays in place.
                return updateSPN(nativeIdentifier, attrRequests, req, myExecutor);
            }

        } catch (Exception e) { // In case of error. Set failed status
            // This also catches the ConnectorException thrown above. That failure is then logged
            // twice and wrapped again, with the original as its cause.
            LOGGER.error(() -> "Error occurred while enabling/disabling service principal :: ", e);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            req.setResult(result);
            throw new ConnectorException("Error occurred while enabling/disabling service principal :: ", e);
        }

        return result;
    }

}
