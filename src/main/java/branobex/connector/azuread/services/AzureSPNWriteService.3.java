package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;

public class AzureSPNWriteService {
    private static final ConnectorLogger LOGGER;
    /**
     *  Provisioning requests whose responses carry newly created secret data
     */
    private List<SPNProvisioningDetails> provisioningRequestsWithSecretData;

    /**
     * Copies newly created secrets from the recorded provisioning responses onto the resource
     * object. A null object or an empty request list leaves everything unchanged.
     */
    private void updateResourceObjectWithSecrets(ResourceObject resourceObject) {
        LOGGER.info(()-> " Updating the RO with secret data for further processing");
        if (null != resourceObject && !Util.isEmpty(this.provisioningRequestsWithSecretData)) {
            Map<String, String> spnPasswordCreated = new HashMap<>();
            Map<String, String> appPasswordCreated = new HashMap<>();

            for(SPNProvisioningDetails spnProvisioningDetails : provisioningRequestsWithSecretData){
                Map<String, Object> provisioningResponse = spnProvisioningDetails.getProvisioningResponse();
                if(!Util.isEmpty(provisioningResponse) && Util.isNotNullOrEmpty(spnProvisioningDetails.getSecretUpdateType())){
                    String keyId = Util.otos(provisioningResponse.get("keyId"));
                    String secretText = Util.otos(provisioningResponse.get("secretText"));
                    String displayName = Util.otos(provisioningResponse.get("displayName"));
                    // Keyed as displayName::keyId, e.g. "build::k1". A later response with the
                    // same pair replaces the earlier secret.
                    String key = displayName + "::" + keyId;
                    // The type was checked non-empty above, so the switch never sees null. Update
                    // types other than these two are ignored.
                    switch (spnProvisioningDetails.getSecretUpdateType()){
                        case "appPasswordsToAdd":
                            appPasswordCreated.put(key,secretText);
                            break;
                        case "spnPasswordsToAdd":
                            spnPasswordCreated.put(key,secretText);
                            break;
                    }
                }
            }
            // Set only when non-empty, so an existing attribute is never overwritten with an empty
            // map.
            if(!Util.isEmpty(spnPasswordCreated)) {
                LOGGER.debug(() -> "Added spnPasswordsCreated");
                resourceObject.setAttribute("spnPasswordsCreated", spnPasswordCreated);
            }
            if(!Util.isEmpty(appPasswordCreated)) {
                LOGGER.debug(() -> "Added appPasswordsCreated");
                resourceObject.setAttribute("appPasswordsCreated", appPasswordCreated);
            }
        }

    }
    /**
     * Get is performed only for create and for updates if SP has password or key credential.
     * If an update operation against SP does not add new password or key credential, then we can skip this step
     */
    private boolean shouldPerformGet(ProvisioningPlan.AbstractRequest request) {
        // A null request yields false.
        return (null != request && (ProvisioningPlan.ObjectOperation.Create.equals(request.getOp()) ||
                !Util.isEmpty(this.provisioningRequestsWithSecretData)));
    }
}
