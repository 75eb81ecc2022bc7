package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import java.util.List;
import java.util.Map;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.tools.GeneralException;

public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log;

    public ProvisioningResult processResponse(final RpcResponse response) throws GeneralException {
        return processResponse(response, null);
    }

    private ProvisioningResult processResponse(final RpcResponse response,
            final ProvisioningPlan.AbstractRequest objRequest) throws GeneralException {
        List<String> errors = response.getErrors();
        List<String> lstWarnings;

        // Any error fails the request unless the response's result attributes flag that at least
        // one attribute request was fulfilled.
        if (errors != null && errors.size() > 0) {
            boolean partialSuccess = false;
            if (response.getResultAttributes() != null) {
                partialSuccess = Util.otob(response.getResultAttributes().get("atleastOneAttrReqFulfilled"));
            }

            // The thrown message joins every error as comma-separated values; the log line adds
            // the request ID.
            if (!partialSuccess) {
                String str = Util.listToCsv(errors);
                final String str1 = str;
                _log.error(() -> get_requestID() + " Error(s) reported back from the IQService - " + str1);
                throw new GeneralException("Error(s) reported back from the IQService - " + str);
            } else {
                // On partial success only the first error is recorded at attribute level.
                // objRequest is always null when called through the public overload.
                try {
                    setAttributeLevelResult(objRequest, response, false, errors.get(0));
                    response.getErrors().clear(); // clear errors if  partial Success
                } catch (Exception ex) {
                    // A failure here is only logged, so the partial success still returns a
                    // result.
                    _log.info(() -> "Error in setting result at attribute level in case of partial success"+ex.getMessage());

                }
            }
        }

        ProvisioningResult provResult = new ProvisioningResult();

        List<String> messages = response.getMessages();

        // IQService messages are passed on as warnings, never as errors.
        if (messages != null && messages.size() > 0) {
            lstWarnings = messages;
            for (String warn : lstWarnings) {
                provResult.addWarning(warn);


            }
        }
        return provResult;
    }

    private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
        if (getAttributes().containsKey("nativeRules")) {
            String strOperation = "";
            // Enable, disable and unlock are attribute changes, so they pick up the before/after
            // rules for modify.
            if ("disable".equalsIgnoreCase(operation) ||
                    "enable".equalsIgnoreCase(operation) ||
                    "unlock".equalsIgnoreCase(operation)) {
                strOperation = "modify";
            } else {
                strOperation = operation;
            }

            String strPreScriptType = "rule_type_before_" + strOperation;
            String strPostScriptType = "rule_type_after_" + strOperation;

            // If several rules match one slot, the last one listed wins.
            for (Object strRuleName : Util.safeIterable(getAttributes().getList("nativeRules"))) {
                Rule ruleObj = (Rule) getConnectorServices()
                        .getObject(Rule.class, (String) strRuleName);
                if (ruleObj != null) {
                    // The copy gets the encoded password, so the stored rule keeps its own value.
                    Rule rule = (Rule) getConnectorServices().deepCopy(ruleObj);

                    Rule.Type ruleType = rule.getType();

                    String pass = (String) rule.getAttributeValue("password");
                    if (pass != null) {
                        rule.setAttribute("password", RPCService.encode(getDecryptedAttributeValue(pass)));
                    }

                    // Rules whose type matches neither key are ignored.
                    if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
                        Data.put("preScript", rule);
                    } else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
                        Data.put("postScript", rule);
                    }
                }
            }
        }
    }

    /**
     * Changes the given map in place, replacing each password with its RPC-encoded form.
     */
    void EncodePasswords(Map<String, Object> App) throws GeneralException {

        String password = "password";
        String forestAdminPassword = "forestAdminPassword";

        if (App.get(password) != null) {

            String pass = App.get(password).toString();
            pass = getDecryptedAttributeValue(pass);

            String encodedPassword = RPCService.encode(pass);
            App.put(password, encodedPassword);
        }
        if (App.get(forestAdminPassword) != null) {

            String forestadminpass = App.get(forestAdminPassword).toString();
            String encodedForestPassword = RPCService.encode(forestadminpass);
            App.put(forestAdminPassword, encodedForestPassword);

        }
        String[] configNameList = {"domainSettings", "exchangeSettings", "forestSettings"};
        for (String configName : configNameList) {
            if (App.get(configName) != null) {
                // Create list of maps, encode each configuration element
                String encodedPassword;
                boolean bUpdated = false;
                List<Map<String, Object>> lst = (List<Map<String, Object>>) App.get(configName);
                if (lst != null) {
                    for (Map config : lst) {
                        if (config.containsKey("password")) {
                            String configPassword = (String) config.get("password");
                            if (configPassword != null) {
                                configPassword = getDecryptedAttributeValue(configPassword);
                            }
                            encodedPassword = RPCService.encode(configPassword);
                            // The encoded value is registered as sensitive so log output can mask
                            // it.
                            LogContext.addSensitiveValue(encodedPassword);
                            config.put("password", encodedPassword);
                            bUpdated = true;
                        }
                    }
                    // The list was already changed in place; putting it back just makes the update
                    // explicit.
                    if (bUpdated) {
                        App.put(configName, lst);
                    }
                }

            }

        }

    }

}
