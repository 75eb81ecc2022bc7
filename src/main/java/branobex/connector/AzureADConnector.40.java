package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.Application;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.Message;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

    private HttpResponseWrapper httpResponse = null;

    private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);

    private Map _jsonObject = null;

    private String responseErrorMsg = null;

    private ConfigurationDetails configDetails = new ConfigurationDetails();

    /**
     * Adds entitlement request to given account based on provided its type.
     *
     * @param updateAttributes modified attributes
     * @param nativeIdentifier id
     * @param item provisioning request
     * @param result provisioning result
     * @param attributeName attribute name
     * @throws Exception thrown when the provisioning error occurs
     */
    public void handleEntitlementReq(Map updateAttributes, String nativeIdentifier, AttributeRequest item, ProvisioningResult result, String attributeName) throws Exception {

        // One result object is shared by every value of the request. Errors and warnings from all
        // values therefore gather on the same item result.
        ProvisioningResult tempResult = new ProvisioningResult();
        tempResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
        String errorMsg = null;
        List<AttributeRequest> itemList = null;
        // A list value is split into one request per value, so each entitlement succeeds or fails
        // on its own.
        if (item.getValue() instanceof List) {
            List objectList = (List) item.getValue();
            itemList = handleListValue(objectList, item.getName(), item.getOperation());
        } else {
            itemList = new ArrayList<AttributeRequest>();
            itemList.add(item);
        }

        for (AttributeRequest temp : itemList) {

            if (attributeName.equalsIgnoreCase("groups")) {
                errorMsg = addRemoveEntitlement(updateAttributes, nativeIdentifier, temp, "group");
            } else if (attributeName.equalsIgnoreCase("roles")) {
                errorMsg = addRemoveEntitlement(updateAttributes, nativeIdentifier, temp, "role");
            } else if (attributeName.equalsIgnoreCase("servicePrincipals")) {
                errorMsg = addRemoveEntitlement(updateAttributes, nativeIdentifier, temp, "servicePrincipal");
            } else if (attributeName.equalsIgnoreCase("assignedLicenses")) {
                errorMsg = addRemoveSku(nativeIdentifier, temp);
            } else if (attributeName.equalsIgnoreCase("assignedPlans")) {
                errorMsg = addRemoveLicensePlan(nativeIdentifier, temp);
            }
            if (Util.isNotNullOrEmpty(errorMsg)) {
                // A distribution or mail-enabled group failure is only recorded for later
                // handling. The continue skips setting the item result and adding the error for
                // that value.
                if (attributeName.equalsIgnoreCase("groups") && getDistributionGroupSupportEnablementStatus()
                        && isDistributionGroupErrorMessage(errorMsg)) {
                    /*
                     If error caused due to addition of user to an distribution group or mail-enabled security group, then
                      add object details to the list of possible distribution groups here and not add to the result set
                    */
                    addToPossibleDistributionGroupsList(item, (String) temp.getValue());
                    continue;
                } else if (errorMsg.startsWith("WARN:")) {
                    tempResult.addWarning(errorMsg.substring("WARN:".length()));
                    errorMsg = null;
                } else {
                    tempResult.addError(errorMsg);
                    shouldRetry(null, errorMsg, tempResult);
                }
            }
            item.setResult(tempResult);
            result.addError(errorMsg);
        }
    }

    /**
     * Check provisioning errors has an distribution group error.
     *
     * @param itemErrors List containing provisioning errors
     * @return true has an distribution group error otherwise false
     */
    private boolean checkIfItemErrorsContainDistributionGroupError(List<Message> itemErrors) {

        boolean isDLError = false;
        // Stops at the first matching message. A null or empty list gives false.
        if (!Util.isEmpty(itemErrors)) {
            for (Message errMsg : itemErrors) {
                isDLError = isDistributionGroupErrorMessage(errMsg.toString());
                if (isDLError) {
                    //checked one error message is sufficient..
                    break;
                }
            }
        }
        return isDLError;
    }

    /**
     * Returns whether the error message states that the target group is a distribution group.
     *
     * @param errorMessage the error message string
     * @return whether the error message states that the target group is a distribution group.
     */
    private boolean isDistributionGroupErrorMessage(String errorMessage) {
        boolean isDLError = false;
        if (Util.isNotNullOrEmpty(errorMessage)) {
            // A configured error text replaces the built-in phrases completely, so only that text
            // is matched. A null or empty message is never treated as a distribution group error.
            if (Util.isNotNullOrEmpty(configDetails.getDistributionGroupError())) {
                isDLError = errorMessage.contains(configDetails.getDistributionGroupError());
            } else {
                isDLError = errorMessage.contains("mail-enabled security") || errorMessage.contains("distribution list");
            }
        }
        return isDLError;
    }

    /**
     * Sets otherMail value to user.
     *
     * @param nativeIdentifier native id
     * @param itemObject attribute request object
     * @param isModify if true, fetch the existing otherMail values and update accordingly
     * @param result provisioning result
     */
    private void setOtherMail(String nativeIdentifier, AttributeRequest itemObject, boolean isModify, ProvisioningResult result) {

        Object itemValue = itemObject.getValue();
        Operation op = itemObject.getOperation();
        List existingValue = null;
        List otherMails = new ArrayList();
        StringBuffer paramBuffer = new StringBuffer();
        try {
            String objectURL = getBaseUrl(nativeIdentifier, false);
            if (itemValue != null && itemValue instanceof String && Util.isNotNullOrEmpty(itemValue.toString())) {
                String stringVal = itemValue.toString();
                // A single string may hold several addresses separated by ';'. For example,
                // "a@x;b@x" becomes two entries.
                if (stringVal.contains(";")) {
                    String[] arrObj = stringVal.split(";");
                    otherMails.addAll(Arrays.asList(arrObj));
                } else {
                    otherMails.add(stringVal);
                }
            } else {
                // A value that is not a non-empty string is taken to already be a list of
                // addresses.
                otherMails = (List) itemValue;
            }
            // The PATCH body replaces the whole otherMails list, so on modify the current values
            // are read first and merged. processReadRequest fills _jsonObject, which is copied
            // before use.
            if (isModify) {
                processReadRequest(objectURL);
                Map fetchedObjectMap = new HashMap(_jsonObject);
                if (!Util.isEmpty(fetchedObjectMap) && fetchedObjectMap.containsKey("otherMails")) {
                    existingValue = (List) fetchedObjectMap.get("otherMails");
                }
            }

            // For Add, the existing values are appended after the requested ones, so the full list
            // is sent.
            if (op.equals(Operation.Add)) {

                if (!Util.isEmpty(existingValue)) {
                    otherMails.addAll(existingValue);
                }
            } else if (op.equals(Operation.Remove)) {

                // For Remove, each requested address is taken out of the current list and what
                // remains is sent. An address that is not present adds an error, but the PATCH is
                // still sent.
                if (!Util.isEmpty(existingValue)) {
                    for (String mail : (List<String>) otherMails) {

                        boolean found = false;
                        for (String strMail : (List<String>) existingValue) {
                            if (strMail.equalsIgnoreCase(mail)) {
                                found = true;
                            }
                            if (found) {
                                existingValue.remove(strMail);
                                break;
                            }
                        }
                        if (!found) {
                            result.addError("Existing otherMail list doesn't contain " + mail);
                        }
                    }
                    otherMails = existingValue;
                } else {
                    result.addError("Invalid operation, otherMails is not set for the user " + nativeIdentifier);
                    return;
                }
            }
            Map jsonObject = new HashMap();
            jsonObject.put("otherMails", otherMails);
            paramBuffer.append(JsonUtil.toJson(jsonObject));
            RequestDetails apiRequest = getRequestDetails("updateAccount", nativeIdentifier);
            int responseCode = executeProvisioningRequest(apiRequest.getEndpoint(), "PATCH", paramBuffer, false);
            // Only 204 counts as success. Any other code adds an error to the result instead of
            // throwing.
            if (responseCode != 204) {
                if (httpResponse != null) {
                    this.responseErrorMsg = httpResponse.getResponse();
                }
                String errorMsg = "Error occurred while setting 'otherMails' value. ResponseCode: " + responseCode + " "
                        + retrieveErrorMessage();
                logger.error(() -> {
                    return errorMsg;
                });
                result.addError(errorMsg);
            }
        } catch (Exception exp) {
            logger.error(() -> {
                return "Error occurred while setting 'otherMails'. ";
            }, exp);
            result.addError("Error occurred while setting 'otherMails. " + getExceptionMessage(exp));
        }
    }

    /**
     * Converts the list value of any attribute request to multiple attribute value requests.
     *
     * @param objectList list of values of a given attribute
     * @param name attribute name
     * @param op operation
     * @return List of attribute requests
     */
    private List<AttributeRequest> handleListValue(List<String> objectList, String name, Operation op) {

        List<AttributeRequest> listOfItem = new ArrayList<AttributeRequest>();
        for (String objValue : objectList) {

            // Null or empty values are dropped. An empty name yields an empty list, so no values
            // are provisioned.
            if (Util.isNotNullOrEmpty(objValue) && Util.isNotNullOrEmpty(name)) {
                AttributeRequest item = new AttributeRequest(name, op, objValue);
                listOfItem.add(item);
            }
        }
        return listOfItem;
    }

    /**
     * Function to convert any generic uuid formatx to GUID byte array format.
     *
     * @param uuid Standard UUID object
     * @return 16 bytes GUID byte array
     */
    private byte[] UuidToGuidByteArray(UUID uuid) {

        ByteBuffer bytebuffObj = ByteBuffer.wrap(new byte[16]);
        bytebuffObj.putLong(uuid.getMostSignificantBits());
        bytebuffObj.putLong(uuid.getLeastSignificantBits());
        byte[] guidFormatObj = bytebuffObj.array();

        // Copy over the UUID components and swap the bytes of the first three to GUID ordering
        byte swap;
        // GUIDs store the first three fields little-endian while ByteBuffer writes big-endian, so
        // bytes 0-3, 4-5 and 6-7 are reversed in place and bytes 8-15 stay as they are. For
        // example, 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66 88 99 aa
        // bb cc dd ee ff.
        swap = guidFormatObj[0]; guidFormatObj[0] = guidFormatObj[3]; guidFormatObj[3] = swap;
        swap = guidFormatObj[1]; guidFormatObj[1] = guidFormatObj[2]; guidFormatObj[2] = swap;
        swap = guidFormatObj[4]; guidFormatObj[4] = guidFormatObj[5]; guidFormatObj[5] = swap;
        swap = guidFormatObj[6]; guidFormatObj[6] = guidFormatObj[7]; guidFormatObj[7] = swap;

        return guidFormatObj;
    }

    /**
     * Returns the account schema for account requests, otherwise the group schema.
     */
    private Schema getSchema(AbstractRequest req) {

        // Any request that is not an AccountRequest uses the group schema.
        return ((req instanceof AccountRequest) ? getApplication().getSchema("account") : getApplication().getSchema("group"));
    }

    /**
     * Encodes passwords of application object required to update applications to AzureAD.
     *
     * @return Map containing encoded application schema
     * @throws Exception any exception occurs while encoding password
     */
    private Map<String, Object> EncodePasswords() throws Exception {

        Map app = new HashMap();
        // The application is deep-copied so that encoded values never overwrite the attributes of
        // the live application.
        Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
        List encryptedAttrs = appObj.getEncrpytedConfigAttributes();
        // Attributes that are decrypted before being encoded
        Set<String> passwordAttr = new HashSet<>();
        passwordAttr.add("exchangeUserPassword");
        app = appObj.getAttributes();
        for (String attr : (List<String>) encryptedAttrs) {
            // IQServicePassword is left unencoded and is only registered so that logs mask it.
            if ("IQServicePassword".equalsIgnoreCase(attr)) {
                LogContext.addSensitiveValue(app.get(attr));
            } else {
                // exchangeUserPassword is decrypted before encoding. Other encrypted attributes
                // are encoded exactly as they are stored.
                String encodedValue = passwordAttr.contains(attr)
                                    ? RPCService.encode(getDecryptedAttributeValue(String.valueOf(app.get(attr))))
                                    : RPCService.encode(String.valueOf(app.get(attr)));
                app.put(attr, encodedValue);
                LogContext.addSensitiveValue(encodedValue);
            }
        }
        return app;
    }

    /**
     * Sets error message in provisioning result.
     *
     * @param errorMSg error message
     * @param result provisioning result
     */
    public void setErrorMessage(String errorMSg, ProvisioningResult result) {

        result.addError(errorMSg);
        // Marks the whole result failed, not just one item.
        result.setStatus(ProvisioningResult.STATUS_FAILED);
        logger.error(() -> {
            return errorMSg;
        });
    }

    /**
     * Returns exception message.
     *
     * @param expObj Throwable
     * @return String representing the exception message
     */
    public String getExceptionMessage(Exception expObj) {

        String message = null;
        // The cause's text is preferred over the message. The exception's own toString is used
        // when both are missing.
        message = expObj.getCause() != null ? expObj.getCause().toString() :
                expObj.getMessage() != null ? expObj.getMessage() : expObj.toString();

        return message;
    }
}
