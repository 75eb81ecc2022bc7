package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Objects;

import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.AzureSPNWriteService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;

public class AzureADConnector extends AbstractIQserviceConnector {

    private String _objectType;
    private ConfigurationDetails configDetails;
    public static final List<String> CREATE_SPN_ATTRS_LIST;
    private static ConnectorLogger logger;

    public ProvisioningResult create(final ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests)
            throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException {

        ProvisioningResult result = new ProvisioningResult();

        try {
            Schema schema = getSchema(req);
            _objectType = schema.getObjectType();

            setOperation("create");
            branobex.object.ResourceObject ro;
            String identityAttr_value = "";
            if(_objectType.equalsIgnoreCase("account")) {
                if(isProvisioningRequestForSPN(attrRequests)) {
                    // With the flag off, a failed result is returned instead of an exception.
                    if (!isSPNFeatureFlagEnabled()) {
                        logger.error(() -> {
                            String message = "Create operation can not be performed for service principal as feature flag CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false";
                            return message;
                        });
                        result = new ProvisioningResult();
                        result.setStatus("failed");
                        result.addError("Create operation can not be performed for service principal");
                        req.setResult(result);
                        return result;
                    }
                    AzureSPNWriteService azureSPNWriteService = new AzureSPNWriteService(this, this.configDetails);
                    AzureTokenService azureTokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
                    HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
                    try {
                        result = azureSPNWriteService.createSPN(req, attrRequests, httpRequestExecutor);
                    } finally {
                        // Closed in a finally block so the executor is released even when
                        // createSPN throws.
                        httpRequestExecutor.close();
                    }
                } else {
                    result = createAccount(req, attrRequests);
                }
            }else if(_objectType.equalsIgnoreCase("group")){
                result = createGroup(req, attrRequests);
            }

            // For an object type other than account or group, no create runs and the result is the
            // one built at the start.
            ro = result.getObject();
            if(ro!=null){
                identityAttr_value = ro.getIdentity();
                if(branobex.tools.Util.isNotNullOrEmpty(identityAttr_value)){
                    // Only accounts take the new identity as native identity; groups are left as
                    // they are.
                    if(_objectType.equalsIgnoreCase("account"))
                        req.setNativeIdentity(identityAttr_value);
                    String objectData = ro.toMap().toString();
                    logger.debug(() -> {
                        return objectData;
                    });
                }else{
                    logger.debug(() -> {
                        String message = "Identity attribute is null or empty for newly created object";
                        return message;
                    });
                }
            }else {
                logger.debug(() -> {
                    String message = "Get operation after create, returned null";
                    return message;
                });
                result.addWarning("Get operation after create, returned null");
            }

        } catch (ObjectAlreadyExistsException exp) {
            logger.error(() -> {
                String message = "Object alredy exists.";
                return message;
            }, exp);
            throw exp;
        }catch (Exception e) {
            String message = getExceptionMessage(e);
            logger.error(() -> {
                String modifiedMessage = "Exception occurred.  " + message;
                return modifiedMessage;
            }, e);
            // When shouldRetry returns true, the exception is not rethrown: the result is attached
            // to the request and returned instead.
            if(!shouldRetry(e, message, result)){
                throw new ConnectorException("Exception occurred.  Error message - "+message);
            }
            req.setResult(result);

        }finally {
            // Runs on every exit, including the early return when the flag is off and the rethrow
            // paths.
            close();
        }
        return result;
    }
    
    
    /**
     * If the provisioning request is for the ServicePrincipal(SPN) application
     * @param attrRequests attribute requests of the provisioning request
     * @return boolean indicating if the operation has to be performed on Service Principal(SPN)
     */
    public boolean isProvisioningRequestForSPN(final List<ProvisioningPlan.AttributeRequest> attrRequests) {
        // A null or empty list means not SPN, and null entries are skipped. A single attribute
        // named in CREATE_SPN_ATTRS_LIST routes the whole request to SPN creation.
        return !branobex.tools.Util.isEmpty(attrRequests) && attrRequests.stream()
                .filter(Objects::nonNull)
                .anyMatch(ar -> CREATE_SPN_ATTRS_LIST.contains(ar.getName()));
        
    }

}
