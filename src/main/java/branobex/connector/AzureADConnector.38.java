package branobex.connector;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Rule;

public class AzureADConnector extends AbstractIQserviceConnector {

    private ConfigurationDetails configDetails;
    private String responseErrorMsg;
    private HttpResponseWrapper httpResponse;
    private String _objectType;
    private String _filter;

    private static ConnectorLogger logger;
    Boolean _forceChangePwdNextLogOn;

    /**
     * This method is used to enable or disable the user
     *
     * @param identity nativeIdentifier
     * @param status   True or False
     * @throws Exception
     */
    void changeStatus(String identity, boolean status) throws IOException, Exception {
        initialize();
        String apiOperation = "enableDisable";
        RequestDetails apiRequest = getRequestDetails(apiOperation, identity);
        StringBuffer paramBuffer = new StringBuffer();
        Map reqObject = new HashMap();
        reqObject.put("accountEnabled", status);
        paramBuffer.append(JsonUtil.toJson(reqObject));
        int responseCode = executeProvisioningRequest(apiRequest.getEndpoint(), "PATCH", paramBuffer, false);
        // Only 204 counts as success; 404 is reported separately as a missing object.
        if (responseCode == 404) throw new ObjectNotFoundException();
        if (responseCode != 204) {
            // The response body is stored in responseErrorMsg before the error message is built.
            if (httpResponse != null) {
                responseErrorMsg = httpResponse.getResponse();
            }
            String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - " + retrieveErrorMessage();
            logger.error(() -> errorMsg);
            throw new ConnectorException(errorMsg);
        }
    }

    public ProvisioningResult setPassword(String id, ProvisioningPlan.AttributeRequest req) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        if (branobex.tools.Util.isNullOrEmpty(id)) {
            logger.error(() -> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        // An empty password is recorded as a failure on req's own result, and the caller receives
        // null rather than a result.
        if (branobex.tools.Util.isNullOrEmpty((String) req.getValue())) {
            String errormsg = "Password cannot be null or empty";
            logger.error(() -> errormsg);
            result.addError(errormsg);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            req.setResult(result);
            return null;
        }
        try {
            initialize();
            boolean forceChangePassword = false;
            // A forced change applies if the request sets preExpire or the connector flag is true;
            // a null flag counts as false.
            if ((req.getBoolean("preExpire")) || (_forceChangePwdNextLogOn != null && _forceChangePwdNextLogOn))
                forceChangePassword = true;
            RequestDetails req1 = getRequestDetails("changePassword", id);
            String objectURL = req1.getEndpoint();
            StringBuffer paramBuffer = new StringBuffer();
            Map passwordProfileObject = new HashMap();
            Map reqObject = new HashMap();
            reqObject.put("password", req.getValue());
            // The Graph API and the older API name this property differently.
            if (configDetails.getUseMSGraphAPI())
                reqObject.put("forceChangePasswordNextSignIn", forceChangePassword);
            else
                reqObject.put("forceChangePasswordNextLogin", forceChangePassword);
            // The body is nested: {"passwordProfile":{"password":...,"forceChange...":...}}.
            passwordProfileObject.put("passwordProfile", reqObject);
            paramBuffer.append(JsonUtil.toJson(passwordProfileObject));

            int responseCode = executeProvisioningRequest(objectURL, "PATCH", paramBuffer, false);
            // The ObjectNotFoundException catch comes before the generic Exception catch, so a 404
            // reaches the caller unwrapped rather than as a ConnectorException.
            if (responseCode == 404) throw new ObjectNotFoundException();
            if (responseCode != 204) {
                if (httpResponse != null)
                    responseErrorMsg = httpResponse.getResponse();
                String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - " + retrieveErrorMessage();
                logger.error(() -> errorMsg);
                throw new ConnectorException(errorMsg);
            }
            return result;
        } catch (IOException e) {
            if (httpResponse != null)
                responseErrorMsg = httpResponse.getResponse();
            String message = retrieveErrorMessage();
            logger.error(() -> "IOException occurred.  " + message, e);
            // When shouldRetry accepts the error, the result is returned instead of throwing.
            if (shouldRetry(e, message, result))
                return result;
            throw new ConnectorException("IOException occurred.  Error message - " + message);
        } catch (ObjectNotFoundException e) {
            logger.error(() -> "Object was not found", e);
            throw e;
        } catch (Exception e) {
            String message = getExceptionMessage(e);
            logger.error(() -> "Exception occurred.  " + message, e);
            if (shouldRetry(e, message, result))
                return result;
            throw new ConnectorException("Exception occurred.  Error message - " + message);
        }
    }

     /*This method is to include rules */
    private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
        // A present key with a null value only logs a warning; an absent key does nothing.
        if (getAttributes().containsKey("nativeRules")) {
            if (null != getAttributes().get("nativeRules")) {
                String strOperation = "";
                // Enable, disable and unlock share the modify rules. For example, "enable" selects
                // rule_type_before_modify and rule_type_after_modify.
                if (operation.equalsIgnoreCase("disable") || operation.equalsIgnoreCase("enable") || operation.equalsIgnoreCase("unlock"))
                    strOperation = "modify";
                else strOperation = operation;
                String strPreScriptType = "rule_type_before_" + strOperation;
                String strPostScriptType = "rule_type_after_" + strOperation;

                // nativeRules must hold an ArrayList of rule names; names with no Rule object are
                // skipped.
                for (Object strRuleName : (ArrayList) getAttributes().get("nativeRules")) {
                    Rule ruleObj = (Rule) this.getConnectorServices().getObject(Rule.class, (String) strRuleName);
                    if (ruleObj != null) {
                        Rule rule = (Rule) this.getConnectorServices().deepCopy(ruleObj);
                        Rule.Type ruleType = rule.getType();
                        // The stored password is decrypted and re-encoded on the copy returned by
                        // deepCopy, not on ruleObj.
                        String password = (String) rule.getAttributeValue("password");
                        if (password != null)
                            rule.setAttribute("password", RPCService.encode(this.getConnectorServices().decrypt(password)));
                        // Several rules of the same type overwrite each other, so the last
                        // matching name in nativeRules wins.
                        if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
                            Data.put("preScript", rule);
                        } else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType))
                            Data.put("postScript", rule);
                    }
                }
                Map app = new HashMap();
                app = EncodePasswords();
                Data.put("Application", app);
            } else {
                logger.warn(() -> "Value is missing for nativeRules key in application/source, Please configure appropriate value for it.");
            }
        }
    }

    private static String getSkipToken(String skipTokenString) {
        String s = "$skiptoken=";
        // The input must contain $skiptoken=; otherwise indexOf returns -1 and the cut starts at
        // index 10. For example, "x?$top=100&$skiptoken=abc&$filter=y" yields "abc".
        int skipTokensubstringIndex = skipTokenString.indexOf(s) + new String(s).length();
        skipTokenString = skipTokenString.substring(skipTokensubstringIndex);

        if (skipTokenString.contains("&$filter=")) {
            skipTokensubstringIndex = skipTokenString.indexOf("&$filter=");
            skipTokenString = skipTokenString.substring(0, skipTokensubstringIndex);
        }
        if (skipTokenString.contains("&$top=")) {
            skipTokensubstringIndex = skipTokenString.indexOf("&$top=");
            skipTokenString = skipTokenString.substring(0, skipTokensubstringIndex);
        }
        return skipTokenString;
    }

    private String getPartitionName(String operation, int i, int partitionCount, String _filter) {
        logger.debug(() -> "Inside getPartitionName");
        // i is zero-based, so i=0 with partitionCount 4 gives "partition 1 of 4".
        return capitalize(operation) + " partition " + (i + 1) + " of " + partitionCount + ". Filter = " + _filter;
    }

    private String getBaseUrl(String nativeIdentity, boolean getUserSkipPrincipalFilter) throws ConnectorException {
        String url = null;
        // An empty domain means the configuration was not loaded yet.
        if (branobex.tools.Util.isNullOrEmpty(configDetails.getDomain())) {
            initialize();
        }
        if (branobex.tools.Util.isNotNullOrEmpty(nativeIdentity)) {
            // UPN-style identities are URL-encoded before use in a path, e.g. '@' becomes "%40".
            if (AzureUtils.isUPNFormat(nativeIdentity)) {
                try {
                    nativeIdentity = URLEncoder.encode(nativeIdentity, StandardCharsets.UTF_8.name());
                    LoggingUtil.info(this.getClass(), "UPN nativeIdentity after encoding {0}", new Object[]{nativeIdentity});
                } catch (Exception e) {
                    throw new ConnectorException("Error Occurred while URL encoding the identity: " + nativeIdentity);
                }
            }
            // With the filter flag set, the account/group branches below are skipped. A null or
            // empty identity, or another object type, returns null.
            if (getUserSkipPrincipalFilter) {
                RequestDetails apiRequest = getRequestDetails("getUserWithFilter", nativeIdentity);
                url = apiRequest.getEndpoint().replace("<Filter>", "userPrincipalName");
            }
            // _objectType must be non-null here.
            if (!getUserSkipPrincipalFilter && _objectType.equalsIgnoreCase("account")) {
                url = getRequestDetails("getAccount", nativeIdentity).getEndpoint();
            } else if (!getUserSkipPrincipalFilter && _objectType.equalsIgnoreCase("group")) {
                url = getRequestDetails("getGroupObject", nativeIdentity).getEndpoint();
            }

        }
        return url;
    }

    private String checkSpecialCharacter(String id, String specialCharacter) {
        String returned;
        if (id.contains(specialCharacter)) {
            logger.info(() -> id + " has special character " + specialCharacter + " in the name. Adding escape character.");
            // Doubling the quote escapes it inside an OData string literal, e.g. O'Brien becomes
            // O''Brien.
            returned = id.replace(specialCharacter, specialCharacter + specialCharacter);
        } else {
            returned = id;
        }
        return returned;
    }

    private void constructGetObjectFilter(String _endpoint, String nidentityValue) {
        String filterString = null;
        nidentityValue = checkSpecialCharacter(nidentityValue, "'");
        if (_objectType.equalsIgnoreCase("group")) {
            // For example, "( mail eq 'a' )" is passed through prepareGroupFilter; other types
            // give "mail eq 'a'".
            filterString = "( " + _endpoint + " eq '" + nidentityValue + "' )";
            filterString = prepareGroupFilter(filterString);
        } else {
            filterString = _endpoint + " eq '" + nidentityValue + "'";
        }
        String searchString = getFilterStrings();
        if (branobex.tools.Util.isNotNullOrEmpty(searchString))
            filterString = filterString + " and ( " + searchString + " )";
        // If the result is empty, the previous _filter is kept.
        if (branobex.tools.Util.isNotNullOrEmpty(filterString)) _filter = filterString;
    }
}
