package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.List;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Dispatches each object request by its operation and has the RPC service treat the password
 * attribute as encrypted.
 */
public class LotusDomino extends AbstractIQserviceConnector {

    private static ConnectorLogger log;

    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {

        ProvisioningResult result = new ProvisioningResult();
        // The result is attached before any handler runs, so the request holds a result even if a
        // handler throws.
        objectReq.setResult(result);

        // Op must be non-null unless a password attribute is present; ops not matched below, such
        // as Lock, do nothing.
        ProvisioningPlan.ObjectOperation op = objectReq.getOp();
        // a password change in the plan is handled on its own, before any other operation

        ProvisioningPlan.AttributeRequest attrReqst = objectReq.getAttributeRequest("password");
        // With a password attribute only setPassword runs, even for Create or Delete, and the
        // request must be an AccountRequest or the cast fails.
        if (attrReqst != null) {
            log.debug(() -> "Before setPassword((AccountRequest) objectReq);");
            setPassword((ProvisioningPlan.AccountRequest) objectReq);
            log.debug(() -> "After setPassword((AccountRequest) objectReq);");
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Create)) {
            log.debug(() -> "Before create(objectReq);");
            create(objectReq);
            log.debug(() -> "After create(objectReq);");
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Delete)) {
            log.debug(() -> "Before delete(objectReq);");
            delete(objectReq);
            log.debug(() -> "After delete(objectReq);");
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Disable)) {
            // The status change runs before any attribute changes in the same request.
            log.debug(() -> "Before disable((AccountRequest)objectReq);");
            disable((ProvisioningPlan.AccountRequest) objectReq);
            log.debug(() -> "After disable((AccountRequest)objectReq);");
            // если есть атрибуты - модифицируем
            if (objectReq.getAttributeRequests() != null
                    && objectReq.getAttributeRequests().size() > 0) {

                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");
            }
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Enable)) {
            log.debug(() -> "Before enable((AccountRequest)objectReq);");
            enable((ProvisioningPlan.AccountRequest) objectReq);
            log.debug(() -> "After enable((AccountRequest)objectReq);");
            // если есть атрибуты - модифицируем
            if (objectReq.getAttributeRequests() != null
                    && objectReq.getAttributeRequests().size() > 0) {
                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");
            }
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Unlock)) {
            log.debug(() -> "Before unlock((AccountRequest)objectReq);");
            unlock((ProvisioningPlan.AccountRequest) objectReq);
            log.debug(() -> "After unlock((AccountRequest)objectReq);");
            // если есть атрибуты - модифицируем
            if (objectReq.getAttributeRequests() != null
                    && objectReq.getAttributeRequests().size() > 0) {
                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");
            }
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Modify)) {
            log.debug(() -> "Before modify(objectReq);");
            modify(objectReq);
            log.debug(() -> "After modify(objectReq);");
        }
    }

    /**
     * Throws with every error joined as CSV; hasErrors with a null or empty error list does not
     * throw.
     */
    private void processResponse(RpcResponse response) throws GeneralException {
        if (response.hasErrors()) {
            List errors = response.getErrors();
            if (errors != null && errors.size() > 0) {
                String errorsStr = Util.listToCsv(errors);
                throw new GeneralException("Error(s) reported back from the IQService. " + errorsStr);
            }
            List messages = response.getMessages();
            if (messages != null && messages.size() > 0)
                messages.addAll(messages);
        }
    }

    @Override
    protected RPCService getService() throws ConnectorException {
        RPCService service = super.getService();
        // Added on every call, so each service returned here carries password as an encrypted
        // attribute.
        service.addEncryptedAttribute("password");
        return service;
    }
}
