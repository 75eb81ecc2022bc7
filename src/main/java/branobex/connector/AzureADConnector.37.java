package branobex.connector;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.request.RequestDetails;
import branobex.connector.azuread.services.AzureSPNWriteService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

/**
 * Provisioning connector whose delete, enable and disable treat a service principal account
 * separately from other accounts and groups. A service principal is handled only when the feature
 * flag is on.
 */
public class AzureADConnector extends AbstractIQserviceConnector
{
    private HttpResponseWrapper httpResponse;
    private Map _jsonObject;
    private String _objectType;
    private String responseErrorMsg;
    private ConfigurationDetails configDetails;
    private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);

    /**
     * A null or empty native identity is rejected before any request. A 404 surfaces as
     * ObjectNotFoundException. Only 204 counts as success; any other code fails unless the retry
     * check accepts it.
     */
    public ProvisioningResult delete(ProvisioningPlan.AbstractRequest req) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException
    {
        ProvisioningResult result;
        RequestDetails apiRequest = null;

        logger.debug(() -> "Inside delete");
        String nativeIdentifier = req.getNativeIdentity();

        // User can't delete with null/empty native identity
        if (branobex.tools.Util.isNullOrEmpty(nativeIdentifier)) {
            logger.error(() -> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
            //Delete a User/Group from Azure
            if (_objectType.equalsIgnoreCase(Connector.TYPE_ACCOUNT)) {

                // Service principal as account: deleted only when the feature flag allows it
                if (AzureUtils.isNativeIDSPN(nativeIdentifier)) {
                    if (!isSPNFeatureFlagEnabled()) {
                        logger.error(() -> "Delete operation can not be performed for service principal as feature flag"
                                + " CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false");
                        // A new result replaces the committed one, so the caller sees FAILED with
                        // one error. It is both set on the request and returned.
                        result = new ProvisioningResult();
                        result.setStatus(ProvisioningResult.STATUS_FAILED);
                        result.addError("Delete operation can not be performed for service principal");
                        req.setResult(result);
                        return result;
                    }
                    AzureSPNWriteService azureSPNWriteService = new AzureSPNWriteService(this, configDetails);
                    AzureTokenService azureTokenService = new AzureTokenService(this,
                            AzureConstants.RessourceAPI.MS_GRAPH_API);
                    HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
                    // The executor is closed even if deleteSPN throws. The outer finally still
                    // calls close() after this return.
                    try {
                        return azureSPNWriteService.deleteSPN(req, nativeIdentifier, httpRequestExecutor);
                    }
                    finally {
                        httpRequestExecutor.close();
                    }
                }
                apiRequest = getRequestDetails("deleteAccount", nativeIdentifier);
            }
            else if (_objectType.equalsIgnoreCase(Connector.TYPE_GROUP))
                apiRequest = getRequestDetails("deleteGroup", nativeIdentifier);

            int responseCode = executeProvisioningRequest(apiRequest.getEndpoint(), "DELETE", null, false);

            // 404 is checked before the 204 test so callers can tell a missing object apart from a
            // failed delete.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                throw new ObjectNotFoundException();
            // Any code other than 204 goes to the error path, including other 2xx codes.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                String responseMsg = retrieveErrorMessage();

                if (_objectType.equalsIgnoreCase(Connector.TYPE_GROUP) &&
                        getDistributionGroupSupportEnablementStatus() &&
                        isDistributionGroupErrorMessage(responseMsg)) {
                    // For a group that Graph refuses to delete as a distribution group, the
                    // Exchange Online handler's reply replaces the error. Only a case-insensitive
                    // "success" clears it.
                    responseMsg = deleteDistributionGroupExchangeOnlineRequestHandler(nativeIdentifier);
                }
                if(!"success".equalsIgnoreCase(responseMsg)) {
                    String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - . " + responseMsg;
                    logger.error(() -> errorMsg);
                    throw new ConnectorException(errorMsg);
                }
            }
        }
        catch(ObjectNotFoundException e) {
            logger.error(() -> "Object was not found", e);
            throw e;
        }
        catch(Exception e) {
            String message = getExceptionMessage(e);
            logger.error(() -> "Exception occurred.  " + message, e);

            //Check if retry
            if (shouldRetry(e, message, result)) {
                req.setResult(result);
                return result;
            } else
                throw new ConnectorException("Exception occurred.  Error message - " + message);
        }
        finally {
            // Runs on every path, including the service principal return and the retry return.
            close();
        }

        return result;
    }

    /**
     * A service principal account is enabled through the service principal service. Everything
     * else goes through enableDisable.
     */
    public ProvisioningResult enable(ProvisioningPlan.AbstractRequest req) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        String nativeIdentifier = req.getNativeIdentity();

        if (Connector.TYPE_ACCOUNT.equals(_objectType) && AzureUtils.isNativeIDSPN(nativeIdentifier)) {
            if (!isSPNFeatureFlagEnabled()) {
                logger.error(() -> "Enable operation can not be performed for service principal as feature flag"
                            + " CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false");
                result = new ProvisioningResult();
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError("Enable operation can not be performed for service principal");
                req.setResult(result);
                return result;
            }
            AzureSPNWriteService azureSPNWriteService = new AzureSPNWriteService(this, configDetails);
            AzureTokenService azureTokenService = new AzureTokenService(this,
                    AzureConstants.RessourceAPI.MS_GRAPH_API);
            HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
            try {
                return azureSPNWriteService.enableDisableSPN(nativeIdentifier, req, httpRequestExecutor,true);
            }
            finally {
                httpRequestExecutor.close();
            }
        } else {
            return enableDisable(req,nativeIdentifier,true);
        }

    }

    /**
     * Mirrors enable, passing false as the target status.
     */
    public ProvisioningResult disable(ProvisioningPlan.AbstractRequest req) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        String nativeIdentifier = req.getNativeIdentity();

        if (Connector.TYPE_ACCOUNT.equals(_objectType) && AzureUtils.isNativeIDSPN(nativeIdentifier)) {
            if (!isSPNFeatureFlagEnabled()) {
                logger.error(() -> "Disable operation can not be performed for service principal as feature flag"
                            + " CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false");
                result = new ProvisioningResult();
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError("Disable operation can not be performed for service principal");
                req.setResult(result);
                return result;
            }
            AzureSPNWriteService azureSPNWriteService = new AzureSPNWriteService(this, configDetails);
            AzureTokenService azureTokenService = new AzureTokenService(this,
                    AzureConstants.RessourceAPI.MS_GRAPH_API);
            HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
            try {
                return azureSPNWriteService.enableDisableSPN(nativeIdentifier, req, httpRequestExecutor,false);
            }
            finally {
                httpRequestExecutor.close();
            }
        } else {
            return enableDisable(req,nativeIdentifier,false);
        }
    }


    /**
     * Reads the current object first. For accounts, the status change is sent only when
     * accountEnabled differs from the requested value, so repeating a request sends no second
     * change. Any attribute requests are then applied and their result is returned.
     */
    public ProvisioningResult enableDisable(ProvisioningPlan.AbstractRequest req, String nativeIdentifier, boolean status) throws Exception {
        // User can't enable/ disable  with null/empty native identity
        if (branobex.tools.Util.isNullOrEmpty(nativeIdentifier)) {
            logger.error(() -> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        // Called before the read so the request below has its setup.
        initialize();

        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
           RequestDetails apiRequest = getRequestDetails("enableDisable", nativeIdentifier);
           processReadRequest(apiRequest.getEndpoint());
           // Later steps work on a copy of the fetched object.
           Map fetchedObjectMap = new HashMap(_jsonObject);
           if( Connector.TYPE_ACCOUNT.equals(_objectType) ) {
                Boolean currentStatus = (Boolean) fetchedObjectMap.get("accountEnabled");
                if (status != currentStatus) {
                    //Enable/disable account in azure systems based on incoming request and current status.
                    AzureADConnector.this.changeStatus(nativeIdentifier, status);
                }
           }
           List attributeReq = req.getAttributeRequests();
           if (!branobex.tools.Util.isEmpty(attributeReq)) {
               // The update result replaces the committed result built above.
               result = update(req, attributeReq);
           }
        }
        catch (IOException e) {
            // The raw response body is captured before the message is built.
            if(httpResponse != null)
               responseErrorMsg = httpResponse.getResponse();
            String message = retrieveErrorMessage();
            logger.error(() -> "Exception occurred.  " + message, e);

            //Check if retry
            if (shouldRetry(e, message, result)) {
                req.setResult(result);
                return result;
            } else
                throw new ConnectorException("Exception occurred.  Error message - " + message);
        }
        catch(ObjectNotFoundException e) {
            logger.error(() -> "Object was not found", e);
            throw e;
        }
        catch(Exception e) {
            String message = getExceptionMessage(e);
            logger.error(() -> "Exception occurred.  " + message, e);

            //Check if retry
            if (shouldRetry(e, message, result)) {
                req.setResult(result);
                return result;
            } else
                throw new ConnectorException("Exception occurred.  Error message - " + message);
        }
        finally {
            // Runs after every outcome, including the retry return.
            close();
        }

        return result;
    }

}
