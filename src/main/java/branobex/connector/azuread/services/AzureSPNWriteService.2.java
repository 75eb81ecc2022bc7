/*
 * Applies an update request to a service principal. It splits the native identity into its two ids
 * and groups the attribute requests with prepareParamDataForSPN. Each group key present in that
 * map is sent to its own service or connector handler, and fulfilSPNUpdateAll runs after them. It
 * may then read the object back, falling back to a minimal ResourceObject. Any exception inside
 * the main try becomes a failed result instead of propagating. azureADConnector and configDetails
 * must be assigned before updateSPN is called.
 */
package branobex.connector.azuread.services;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.pim.AzureADPIMRoleAssignmentService;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;

public class AzureSPNWriteService {

    /**
     * Connector used for schema lookup, the service factory, per-entitlement handling and turning
     * exceptions into error text; updateSPN dereferences it on most paths.
     */
    AzureADConnector azureADConnector;

    private final static ConnectorLogger LOGGER = ConnectorLogger.getLogger(AzureSPNWriteService.class);

    /**
     * Only read when building the AzureSPNService that fetches the updated object back.
     */
    ConfigurationDetails configDetails;

    public ProvisioningResult updateSPN(String spnNativeIdentity, List<ProvisioningPlan.AttributeRequest> attributeRequests,
                                        ProvisioningPlan.AbstractRequest abstractRequest, HttpRequestExecutor httpRequestExecutor) {

        ProvisioningResult result = new ProvisioningResult();
        // The result starts as committed; only the catch block at the end switches it to failed.
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        try {

            // Throwing here jumps to the outer catch, so the caller receives a failed result
            // rather than an exception.
            if (Util.isNullOrEmpty(spnNativeIdentity)) {
                LOGGER.error(() -> "Update operation failed. Native identity is empty or null");
                throw new ConnectorException("Update operation failed. Native identity is empty or null");
            }
            // native identity has the form "<spnId>:<appId>"
            String[] split = spnNativeIdentity.split(":");
            // For "abc:xyz", spnId is "abc" and appId is "xyz"; an identity without a colon makes
            // split[1] throw, which is reported as a failed update.
            String spnId = split[0];
            String appId = split[1];
            LOGGER.info(() -> "Starting SPN Update operation for SPN with id : " + spnId);

            // The keys of paramData decide which of the branches below run; a branch is skipped
            // entirely when its key is absent.
            Map<String, Object> paramData = prepareParamDataForSPN(attributeRequests, spnId, appId, httpRequestExecutor);

            if (paramData.containsKey("appRoleAssignments")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  appRoleAssignments for spn : " + spnId);
                AzureAppRoleService appRoleService = new AzureAppRoleService(httpRequestExecutor, azureADConnector);
                appRoleService.provision((List<ProvisioningPlan.AttributeRequest>) paramData.get("appRoleAssignments"), spnId, httpRequestExecutor, false);
            }

            if (paramData.containsKey("roles")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  roles for spn : " + spnId);
                // When the role schema is configured, the whole abstract request goes to the role
                // service. Otherwise each role request is handled one by one by the connector with
                // the full native identity and paramData.
                boolean isRoleSchemaConfigured = AzureADFunctions.isAzureADRoleSchemaObjectConfigured(azureADConnector.getSchema("account", false), azureADConnector.getSchema("role", false));
                if (isRoleSchemaConfigured) {
                    AzureBaseService azureRoleService = AzureServiceFactory.getService("role", azureADConnector);
                    try {
                        azureRoleService.provision(abstractRequest, spnId);
                    } finally {
                        // The finally block closes the role service even when provision throws.
                        if (null != azureRoleService) {
                            azureRoleService.close();
                        }
                    }
                } else {
                    List<ProvisioningPlan.AttributeRequest> roleRequestList = (List<ProvisioningPlan.AttributeRequest>) paramData.get("roles");
                    if (!branobex.tools.Util.isEmpty(roleRequestList)) {
                        for (ProvisioningPlan.AttributeRequest attributeReq : Util.safeIterable(roleRequestList)) {
                            azureADConnector.handleEntitlementReq(paramData, spnNativeIdentity, attributeReq, result, "roles");
                        }
                    }
                }
            }

            if (paramData.containsKey("groups")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  groups for spn : " + spnId);
                List<ProvisioningPlan.AttributeRequest> groupsToBeProvisioned = (List<ProvisioningPlan.AttributeRequest>) paramData.get("groups");
                // Unlike roles, group requests pass only spnId and a null paramData to
                // handleEntitlementReq.
                for (ProvisioningPlan.AttributeRequest attributeReq : Util.safeIterable(groupsToBeProvisioned)) {
                    azureADConnector.handleEntitlementReq(null, spnId, attributeReq, result, "groups");
                }
            }

            if (paramData.containsKey("azureRoleAssignments")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  azureRoleAssignments for spn : " + spnId);
                List<ProvisioningPlan.AttributeRequest> azureRoleAssignmentAttributeRequests = (List<ProvisioningPlan.AttributeRequest>) paramData.get("azureRoleAssignments");
                azureADConnector.handlingAzureRoleAssignmentAttribute(azureRoleAssignmentAttributeRequests, result, spnId);
            }

            if (paramData.containsKey("azureActiveRoles")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  azureActiveRoles for spn : " + spnId);
                AzurePIMRoleAssignmentService azurePIMMembershipService = AzureServiceFactory.getAzurePIMMembershipService(azureADConnector);
                try {
                    // Each PIM request writes its outcome to this local reqResult, not to the
                    // result returned by updateSPN.
                    ProvisioningResult reqResult = new ProvisioningResult();
                    List<ProvisioningPlan.AttributeRequest> groupAttributeRequests = (List<ProvisioningPlan.AttributeRequest>) paramData.get("azureActiveRoles");
                    for (ProvisioningPlan.AttributeRequest attrRequest : Util.safeIterable(groupAttributeRequests)) {
                        azurePIMMembershipService.createPIMRoleAssignmentRequest(attrRequest, reqResult, spnId);
                    }
                } finally {
                    // Closed in finally so the PIM service is released even if a request fails
                    // part-way.
                    azurePIMMembershipService.close();
                }
            }

            if (paramData.containsKey("azureADActiveRoles")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  azureADActiveRoles for spn : " + spnId);
                AzureADPIMRoleAssignmentService azureADPIMMembershipService = AzureServiceFactory.getAzureADPIMMembershipService(azureADConnector);
                try {
                    // Like the configured-role branch, this passes the whole abstract request
                    // rather than the grouped attribute requests.
                    azureADPIMMembershipService.provision(abstractRequest, spnId);
                } finally {
                    azureADPIMMembershipService.close();
                }
            }
            // Runs after all the entitlement branches and receives the same paramData map built
            // above.
            fulfilSPNUpdateAll(httpRequestExecutor, paramData);
            if (shouldPerformGet(abstractRequest)) {

                LOGGER.info(() -> "Building full RO after update for : " + spnId);
                AzureTokenService tokenService = new AzureTokenService(azureADConnector, AzureConstants.RessourceAPI.MS_GRAPH_API);
                AzureSPNService azureSPNService = AzureSPNService.getAzureSPNService(azureADConnector, configDetails, tokenService, httpRequestExecutor, true);

                // Rebuilds the same "<spnId>:<appId>" form that was split at the start, so the
                // lookup uses the identity the caller supplied.
                String nativeId = spnId + ":" + appId;
                ResourceObject ro = null;
                // fetch the full RO, falling back to a minimal one on failure
                try {
                    ro = azureSPNService.getObject(nativeId, httpRequestExecutor);
                } catch (Exception e) {
                    // A failed read is only logged as a warning; the update itself still counts as
                    // committed.
                    LOGGER.warn(() -> "Error occurred while getting the full RO for : " + nativeId + ", building RO  with minimal data. ");
                }
                // Both a null return and an exception lead to the minimal object. A fetched object
                // only has the secrets added.
                if (null == ro) {
                    ro = buildROWithMinimalDetails(abstractRequest, nativeId, attributeRequests);
                } else {
                    updateResourceObjectWithSecrets(ro);
                }
                result.setObject(ro);
            }

            // The result is attached to the request only on the success path; when an exception is
            // caught, the request is left without it.
            abstractRequest.setResult(result);
        } catch (Exception e) {
            LOGGER.error(() -> "Update operation failed for " + spnNativeIdentity, e);
            String errorMsg = "Update operation failed for " + spnNativeIdentity + ", Error: " + azureADConnector.getExceptionMessage(e);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(errorMsg);
        }
        return result;
    }

    /**
     * Builds a fallback object from the request itself. The spnId parameter actually receives the
     * full "<spnId>:<appId>" identity. A named, complete object is produced only for a Create
     * operation that carries a display name. Every other case gives an unnamed object marked
     * incomplete. Secrets are attached in both cases.
     */
    private ResourceObject buildROWithMinimalDetails(ProvisioningPlan.AbstractRequest abstractRequest, String spnId, List<ProvisioningPlan.AttributeRequest> attributeRequests) {

        ResourceObject ro = null;
        boolean isCreate = false;
        String displayName = "";
        if (ProvisioningPlan.ObjectOperation.Create.equals(abstractRequest.getOp())) {
            LOGGER.info(() -> " Building a minimal RO after create for " + spnId);
            isCreate = true;
        }

        // The first request whose name matches the filter supplies the display name. With no
        // match, or an empty or null list, it stays "".
        if (!Util.isEmpty(attributeRequests)) {
            Optional<ProvisioningPlan.AttributeRequest> displayNameReq = attributeRequests.stream().filter(attributeRequest -> "".equals(attributeRequest.getName())).findFirst();
            displayName = displayNameReq.isPresent() ? Util.otos(displayNameReq.get().getValue()) : "";
        }
        // Example: a Create request whose matching value is "App1" yields ResourceObject(nativeId,
        // "App1", "account"). Any Update request goes to the else branch regardless of its display
        // name.
        if (isCreate && Util.isNotNullOrEmpty(displayName)) {
            ro = new ResourceObject(spnId, displayName, "account");
            updateResourceObjectWithSecrets(ro);
        } else {
            LOGGER.info(() -> "Building minimal and incomplete RO for " + spnId + ", since it contained secrets");
            ro = new ResourceObject(spnId, "account");
            updateResourceObjectWithSecrets(ro);
            // Marking the object incomplete signals that it lacks most attributes and holds little
            // more than the identity and secrets.
            ro.setIncomplete(true);
        }
        return ro;
    }

}
