/*
 * Turns one object request from a provisioning plan into a single remote "provision" call to the
 * IQService and writes the outcome back onto that request. handleObjectRequest prepares a trimmed
 * copy of the application attributes and a deep copy of the request, then normalises attribute
 * values using template and schema type lists and resolves the native identity to a distinguished
 * name. It sends both maps in one RpcRequest and reads the response to record per-domain servers,
 * roll back partial account creates and set results. Instance fields keep the
 * attribute-level-result flag and the domain-to-server map between calls.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import branobex.connector.activedirectory.ADUtil;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Field;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.object.Template;
import branobex.object.Template.Usage;

/**
 * Raw List and Map types are used throughout, so unchecked warnings are silenced for the whole
 * class.
 */
@SuppressWarnings({"unchecked", "unused"})
public class ADLDAPConnector extends LDAPConnector{

    // One static logger is shared by all instances; messages are passed as lambdas and usually
    // prefixed with get_requestID().
    private static ConnectorLogger _log = new ConnectorLogger(ADLDAPConnector.class);

    // Attribute name matched case-insensitively when splitting group membership requests and when
    // reading memberOf entitlement metadata.
    public static String ATTR_MEMBER_OF = "memberOf";
    
    // Requests with this name, matched case-insensitively, get their value converted by
    // handleAccountExpire before sending.
    public static String ATTR_ACCOUNT_EXPIRES = "accountExpires";
    
    /** Flag to find if setting Account-Group Result to true */
    private boolean _setAttributeLevelResult;
    /** String to keep the server on which object was created */
    String _createdOnServer;
    /** Map for storing the server on which object was created along with the domain dn*/
    Map<String, String> _serverMap = new HashMap<String, String>();
    /** Map to store the memberOf mapping */
    Map<String, Object> _memberOfMapping;

    // Set to true only after rollbackCreatedAccount reports success for a partially created
    // account; nothing in this class resets it.
    private boolean _createdAccountRolledback;



    /**
     * Function called by default for provisioning Operation on any object
     * @param objectReq
     */
    private RpcResponse handleObjectRequest(AbstractRequest objectReq) throws Exception {
        // Attribute map of a deep copy of the application; removals and overrides below change
        // only this copy, never the connector's application.
        Map App = null;
        // Payload of the remote call: "Application" and "Request" are added here, and
        // IncludeRules, populateExistingSMBMembership and the timeout helper may add further
        // entries.
        Map Data = new HashMap<String, Map<String, Object>>();

        // Because the copy is what gets sent, the connector's own application keeps
        // backUpAttributes, host and authorizationType as configured.
        Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
        App = appObj.getAttributes();

        if (null != App) {
            // backUpAttributes is dropped so it is not sent with the request.
            App.remove("backUpAttributes");
            // The check reads the connector's application, not the copy, and removes host from the
            // copy only when it equals this exact host name.
            if ( "host.example.com".equals(getStringAttribute("host")) ) {
                App.remove("host");
            }
            // On IdentityNow the copy always asks for simple authorization, whatever the
            // application holds.
            if(Util.isIdentityNow()){
                App.put("authorizationType","simple");
            }

        }

        // Runs after the removals above and before the exchange version and DN attribute
        // adjustments, on the map that becomes Data's "Application".
        EncodePasswords(App);
        // Any exchange version other than DEFAULT, 2007 or 2010 is sent as 2013
        if (App.get("exchangeversion") != null 
                    && !"DEFAULT".equalsIgnoreCase(App.get("exchangeversion").toString())
                    && !"|2007|2010|".contains("|" + App.get("exchangeversion").toString() + "|")) {
                    
            // Examples: "2016" becomes "2013"; "2010" and "default" stay as they are; "201"
            // becomes "2013" because "|201|" is not a substring of "|2007|2010|".
            App.put("exchangeversion", "2013");
        }

        // Non-string values such as a Boolean true are sent as their string form, e.g. "true".
        if(App.get("enforcePasswordPolicy")!=null && !(App.get("enforcePasswordPolicy") instanceof String))
            App.put("enforcePasswordPolicy", App.get("enforcePasswordPolicy").toString());



        /*
        * Remove white space from the DN attributes of the application.
        */
        App = ADUtil.removeSpacesFromAppDNAttributes(App);
        // The cleaned map is stored under "Application"; later changes to App, such as reading
        // timeZone, see the same object.
        Data.put("Application", App);

        /*
        * Check whether provided app's setAttributeLevelResult set to true
        * If yes, split the memberOf attribute requests to set the attribute level result.
        */
        String strSetAttributeLevelResult = (String) App.get("setAttributeLevelResult");

        // The field changes only when the attribute is a non-empty string; otherwise it keeps
        // whatever an earlier call on this instance left in it.
        if (Util.isNotNullOrEmpty(strSetAttributeLevelResult)){
            _setAttributeLevelResult = Util.atob(strSetAttributeLevelResult);
        }

        /* For a GUID based schema, a create request with a distinguishedName gets no native identity */
        String objectType = "account";
        // Requests without a type are looked up with the "account" schema.
        if (objectReq.getType() != null){
            objectType = objectReq.getType();
        }
        Schema schema = this.getApplication().getSchema(objectType);
        // Clearing the native identity here makes the create branch below build the DN from the
        // request through getDNFromRequest.
        if (ADUtil.isNativeIdentityGUID(schema)) {
            if (ProvisioningPlan.ObjectOperation.Create.equals(objectReq.getOp())) {
                if ( null != objectReq.getAttributeRequest("distinguishedName")) {
                    _log.debug(()->  "Setting NativeIdentity as null for Create operation");
                    objectReq.setNativeIdentity(null);
                }
            }
        }

        // Splits a list-valued memberOf request into one request per group, so each group can
        // later get its own result.
        if (_setAttributeLevelResult) {
            List attrRequests = objectReq.getAttributeRequests();
            if(null != attrRequests) {
                // Counting down from the starting size limits the loop to the requests present
                // when it began, and removing at the current index never shifts an index still to
                // be visited.
                int nAttrReq = attrRequests.size();
                while(--nAttrReq >=0) {
                    ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest)attrRequests.get(nAttrReq);
                    if(ATTR_MEMBER_OF.equalsIgnoreCase(attrReq.getName())) {
                        // Only a value whose class is exactly ArrayList is split; other list types
                        // and single strings pass through unchanged.
                        if (attrReq.getValue() != null && ArrayList.class.equals(attrReq.getValue().getClass())) {
                            ArrayList listGrpName = new ArrayList();
                            listGrpName = (ArrayList)attrReq.getValue();

                            Iterator grpitr = listGrpName.iterator();
                            while(grpitr.hasNext()){
                                //Create a new attribute request for each group
                                String grp = (String) grpitr.next();
                                // Example: memberOf Add ["A","B"] becomes two Add requests valued
                                // "A" and "B", each marked assignment "false", and the original
                                // request is removed.
                                AttributeRequest newAttrReq = new AttributeRequest();
                                newAttrReq.setName(attrReq.getName());
                                newAttrReq.setValue(grp);
                                newAttrReq.setOp(attrReq.getOp());
                                newAttrReq.put("assignment", "false");
                                objectReq.add(newAttrReq);
                            }
                            objectReq.remove(attrReq);
                        }
                    }
                }
            }
        }


        // Work on a copy of the request, since its native identity is changed below
        ProvisioningPlan.AbstractRequest req =  (ProvisioningPlan.AbstractRequest)getConnectorServices().deepCopy(objectReq);
        // The templates are scanned after the operation is decided so the matching template usage
        // is known.
        List temp = this.getApplication().getTemplates();
        ListIterator itr =null;
        if(temp!=null)
        itr = temp.listIterator();
        ArrayList booleanAttributeList = new ArrayList();
        ArrayList stringAttributeList = new ArrayList();
        Usage obj=null;
        Field fd;

        if(req.getOp()==null){
            // A missing operation is handled as Modify for every step that follows, including the
            // Usage choice and the error check switch.
            req.setOp(ProvisioningPlan.ObjectOperation.Modify);
        }

        // The operation is logged from the copy, so a Create turned into Modify below is logged as
        // Create.
        LoggerUtil.setOperation(req.getOp().toString());

        if (ProvisioningPlan.ObjectOperation.Create.equals(req.getOp())) {
            obj = Usage.Create;
            /* Only treat the request as create request if it carries a password
            * (a contact objectType, or a distinguishedName for groups).
            * All other requests are treated as update requests and the
            * attribute level result is appended accordingly.*/
            if (this._setAttributeLevelResult) {
                // Example: a group create without a distinguishedName request, or an account
                // create with neither password nor objectType "contact", is sent as a Modify with
                // Update usage.
                boolean isCreateRequest = false;
                // The check reads the caller's request, which has the same attribute requests as
                // the copy req.
                if("group".equals(objectReq.getType())) {
                    //group type request can be identified by distinguishedName attribute
                    List objAttrReqs = objectReq.getAttributeRequests();
                    for (Iterator itrReq = objAttrReqs.iterator(); itrReq.hasNext();) {
                        ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest) itrReq.next();
                        if ("distinguishedName".equals(attrReq.getName())) {
                            isCreateRequest = true;
                            break;
                        }
                    }
                } else {
                    List objAttrReqs = objectReq.getAttributeRequests();
                    for (Iterator itrReq = objAttrReqs.iterator(); itrReq.hasNext();) {
                        ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest) itrReq.next();
                        /* A contact is created without a password */
                        if ("password".equals(attrReq.getName()) ||
                                ("objectType".equalsIgnoreCase(attrReq.getName()) &&
                                        "contact".equalsIgnoreCase(String.valueOf(attrReq.getValue())))) {
                            isCreateRequest = true;
                            break;
                        }
                    }
                }
                if (!isCreateRequest) {
                    req.setOp(ProvisioningPlan.ObjectOperation.Modify);
                    obj = Usage.Update;
                } else {
                    obj = Usage.Create;
                }
            }

            // An empty native identity is replaced by a DN built from the request; when one is
            // given, distinguishedName and cn requests are removed so they are not sent alongside
            // it.
            if (Util.isNullOrEmpty(req.getNativeIdentity())) {
                String dn = getDNFromRequest(req, true);
                req.setNativeIdentity(dn);
            } else {
                /* Remove the DistinguishedName and cn attribute if passed in the plan */
                if (null != req.getAttributeRequest("distinguishedName")) {
                    req.remove(req.getAttributeRequest("distinguishedName"));
                }

                if (null != req.getAttributeRequest("cn")) {
                    req.remove(req.getAttributeRequest("cn"));
                }
            }
        } else if (ProvisioningPlan.ObjectOperation.Modify.equals(req.getOp())) {
            obj = Usage.Update;
        } else if (ProvisioningPlan.ObjectOperation.Delete.equals(req.getOp())) {
            // For any other operation, such as Enable or Disable, obj stays null, so no template
            // matches and only schema types are collected.
            obj = Usage.Delete;
        }
        // Collect the attribute types of the first template matching the operation
        while(itr!=null && itr.hasNext()){
            Template temp1 = (Template) itr.next();
            if(!temp1.getUsage().equals(obj)){
                continue;
            }
            List Fields = temp1.getFields();
            ListIterator itrField = Fields.listIterator();
            while(itrField.hasNext()) {
                fd = (Field) itrField.next();
                if (fd != null) {
                    if (fd.isType("boolean")) {
                        booleanAttributeList.add(fd.getName());
                    } else if (fd.isType("string")) {
                        stringAttributeList.add(fd.getName());
                    }
                }
            }
            break;
        }

        // Get the schema object for 'group', 'sharedMailbox' or 'account'
        Schema objSchema = null;
        // The schema supplies further boolean and string attribute names; a missing group schema
        // is tolerated, a missing sharedMailbox schema is not.
        if ("group".equals(objectReq.getType())) {
            LoggerUtil.setObjectType("group");
            objSchema = getApplication().getSchema("group");
        } else if ("sharedMailbox".equalsIgnoreCase(objectReq.getType())) {
            LoggerUtil.setObjectType("sharedMailbox");
            objSchema = getApplication().getSchema("sharedMailbox");
            if (objSchema == null) {
                String error = "Shared Mailbox schema not found in the application";
                _log.error(()->error);
                // Thrown before any remote call, so nothing has been provisioned for this request.
                throw new ConnectorException(error);
            }
        } else {
            LoggerUtil.setObjectType("account");
            objSchema = getApplication().getAccountSchema();
        }

        // Populate the boolean as well as string attribute for the specific object Schema
        if (objSchema != null) {
            // Schema names use getInternalOrName, template names use getName; a name may land in a
            // list twice, which only affects contains checks.
            List schemaAtt = objSchema.getAttributes();
            ListIterator itrSchema = schemaAtt.listIterator();
            while (itrSchema.hasNext()) {
                AttributeDefinition temp2 = (AttributeDefinition) itrSchema.next();
                if (temp2 != null) {
                    if (temp2.isType("boolean")) {
                        booleanAttributeList.add(temp2.getInternalOrName());
                    } else if (temp2.isType("string")) {
                        stringAttributeList.add(temp2.getInternalOrName());
                    }
                }
            }
        }

        _log.debug(()-> get_requestID() + " Checking for presence of special attribute requests");
        // Called before the attribute list is read, so the loop below sees the request as it
        // leaves that call.
        setSpecialAttstoAttrReq(req);

        List attrRequests = req.getAttributeRequests();
        if (attrRequests != null && attrRequests.size() > 0) {
            ListIterator iterator = attrRequests.listIterator();
            while (iterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest) iterator.next();
                // Encode passwords and secrets.
                if ("password".equalsIgnoreCase(attrReq.getName()) ||
                        attrReq.isSecret()) {
                    if (null != attrReq.getValue()) {
                        String strValue = RPCService.encode(attrReq.getValue().toString());
                        attrReq.setValue(strValue);
                    } else {
                        Exception ex = new Exception("Null value for attribute " + attrReq.getName());
                        throw(ex);
                    }
                }

                // Values of boolean attributes are converted to Boolean
                if (booleanAttributeList.contains(attrReq.getName())) {
                    // Matching uses the exact attribute name, so only names spelled as in the
                    // template or schema are converted.
                    attrReq.setValue(Util.otob(attrReq.getValue()));
                }

                if ("password".equalsIgnoreCase(attrReq.getName())) {
                    // Any non-null SkipPreExpire application value removes the preExpire argument
                    // from the password request.
                    if(this.getApplication().getAttributeValue("SkipPreExpire") != null)
                        attrReq.remove("preExpire");

                    if(attrReq.getArguments() != null && attrReq.getArguments().containsKey("currentPassword")) {
                        // The currentPassword argument is cast to String and encoded the same way
                        // as the password value.
                        String currentPassword = RPCService.encode((String)attrReq.getArguments().get("currentPassword"));
                        attrReq.getArguments().put("currentPassword", currentPassword);
                    }
                }

                if(ATTR_ACCOUNT_EXPIRES.equalsIgnoreCase(attrReq.getName()))
                {
                    // With the default-epoch setting the value is converted as "epoch"; otherwise
                    // the application's timeZone is used, and an empty one leaves the value
                    // untouched.
                    String timeZone = this.isAccountExpiresDefaultEpoch() ? "epoch":Util.otos(this.getApplication().getAttributes().get("timeZone"));
                    if(Util.isNotNullOrEmpty(timeZone))
                    {
                        attrReq.setValue(handleAccountExpire(attrReq.getValue(), timeZone));
                    }

                }
                if("shadowAccountDN".equalsIgnoreCase(attrReq.getName()))
                {
                    String shadowAccDN = Util.otos(attrReq.getValue());
                    // Empty or missing shadowAccountDN values are left as they are; others lose
                    // spaces without a case change.
                    if (Util.isNotNullOrEmpty(shadowAccDN)) {
                        shadowAccDN = removeSpacesFromDNWithoutCaseChange(shadowAccDN);
                        attrReq.setValue(shadowAccDN);
                    }
                }
                
                // Rename targetAddress to exch_externalEmailAddress when 
                // an exchange configuration is present
                if (!Util.isEmpty(getADApplicationConfig().getExchangeConfigList()) && 
                        "targetAddress".equalsIgnoreCase(attrReq.getName())) {

                    // The same exchange configuration condition later triggers
                    // setResultForExternalMailAddress on the caller's request.
                    attrReq.setName("exch_externalEmailAddress");
                }
            }
        }

        /* For a GUID based group schema, update the entitlement attribute
         requests with the memberOf values from the provisioning metadata
         */
        if (ADUtil.isNativeIdentityGUID(appObj.getSchema("group"))) {
            Map valuesMap = null;
            Map metadata = null;
            Map entitlementValuesMap = null;
            if (!Util.isEmpty(Util.otom(req.getArgument("provisioningMetaData")))) {
                metadata = Util.otom(req.getArgument("provisioningMetaData"));
                //map containing memberOfValues
                if (metadata.containsKey("entitlementAttributes")) {
                    valuesMap = Util.otom(metadata.get("entitlementAttributes"));
                    if (!Util.isEmpty(valuesMap) && valuesMap.containsKey("memberOf")) {
                        entitlementValuesMap = Util.otom(valuesMap.get("memberOf"));
                    }
                }
            }
            if(null == entitlementValuesMap){
                _log.debug(()-> get_requestID() + " Metadata received is empty");
                // Falling back to an empty map means updateEntitlementProvisioningAttrRequests
                // always receives a non-null map.
                entitlementValuesMap = Collections.emptyMap();
            }
            updateEntitlementProvisioningAttrRequests(req, entitlementValuesMap);
        }

        // The XML is built once into a final local so the logging lambda can capture it.
        final String reqXml = req.toXml();
        _log.diag(()-> get_requestID()+ " Provisioning plan to be executed: " +  reqXml);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(get_requestID()).append(" NativeIdentity received in the request: " + req.getNativeIdentity());

        // Resolve the distinguished name for the native identity
        String nativeIdentity = getDistinguishedName(req.getNativeIdentity(), (Map)req.getArgument("provisioningMetaData"));
        req.setNativeIdentity(removeSpacesFromDNWithoutCaseChange(nativeIdentity));
        strBuilder.append(", ").append("nativeIdentity after change: " + req.getNativeIdentity());
        _log.info(()-> strBuilder.toString());
        Data.put("Request", req);

        // Add the existing shared mailbox membership to the request data
        populateExistingSMBMembership(req, objectReq.getNativeIdentity(), Data);

        this.IncludeRules(req.getOp().toString(), Data);

        // Switch off the error check of the service for attribute level results,
        // rollback checks and modify, enable, disable and unlock requests
        RPCService service = getService();
        // The rollback check is decided before sending so the same answer both switches off error
        // checking and later gates the rollback.
        boolean rollbakcCheckNeeded = isRollbackCheckNeededOnError(req);
        if (_setAttributeLevelResult || rollbakcCheckNeeded ||
                Arrays.asList(ProvisioningPlan.ObjectOperation.Modify, ProvisioningPlan.ObjectOperation.Enable,
                    ProvisioningPlan.ObjectOperation.Disable, ProvisioningPlan.ObjectOperation.Unlock).contains(req.getOp())) {
            // With checking off, errors are left in the response for the rollback and result
            // handling below to read.
            service.checkForErrors(false);
        }
        
        addIQServiceDefaultTimeoutIfRequired(Data, req.getOp());

        RpcRequest request = new RpcRequest("ADConnector", "provision", Data);
        _log.debug(()-> get_requestID() + " Forwarding the provisioning request to the IQService for processing");
        // A null response skips all result handling and ends in the ConnectorException thrown at
        // the bottom.
        RpcResponse response = service.execute(request);
        Map attrs = null;
        if (null != response) {
            // The result attributes may carry the createdOnServer value and the groupDCs
            // mapping of domains to servers; keep them for later use.
            attrs = response.getResultAttributes();
            if (!Util.isEmpty(response.getMessages())) {
                _log.info(()-> get_requestID() + " Logging extra messages received from the IQService: " + response.getMessages().stream().collect(Collectors.joining(", ")));
            }
            if (!Util.isEmpty(attrs)) {
                // Keys are lowercased DNs, so lookups in _serverMap ignore case; the object's own
                // domain gets createdOnServer even when that value is null.
                String domainDN = ADUtil.getDomainDNFromSearchDN(req.getNativeIdentity());
                _log.debug(()-> get_requestID() + " Domain DN for the native identity is " + domainDN);
                _createdOnServer = (String) attrs.get("createdOnServer");
                // Remember the server the object was created on for its domain
                _serverMap.put(domainDN.toLowerCase(), _createdOnServer);

                Map groupDCs = Util.otom(attrs.get("groupDCs"));
                if (!Util.isEmpty(groupDCs)) {
                    // Add the group domain controllers that are not in the server map yet
                    for (String groupDomainDN : (Set<String>) groupDCs.keySet()) {
                        // Example: with "dc=a,dc=com" already mapped, a groupDCs entry
                        // "DC=A,DC=COM" is skipped, so the createdOnServer value for that domain
                        // wins; entries with null servers are skipped too.
                        if (groupDCs.get(groupDomainDN) != null &&
                                !_serverMap.containsKey(groupDomainDN.toLowerCase())) {
                            _serverMap.put(groupDomainDN.toLowerCase(), groupDCs.get(groupDomainDN).toString());
                        }
                    }
                }

                if (_createdOnServer != null) {
                    _log.info(()-> get_requestID() + " _createdOnServer: " + _createdOnServer);
                }

                if (!Util.isEmpty(groupDCs)) {
                    _log.info(()-> get_requestID() + " Got " + groupDCs.size() + " group DCs after provisioning ");
                    // One line is built per domain in groupDCs, and the joined list is logged as a
                    // single entry.
                    _log.info(()-> {
                        List<String> logList = new ArrayList<>();
                        for (String domain : (Set<String>) groupDCs.keySet()) {
                            logList.add(" Got " + groupDCs.get(domain) + " for domain " + domain);
                        }
                        String logString = logList.stream().filter(Util::isNotNullOrEmpty).collect(Collectors.joining(", "));
                        logString = get_requestID() + " Printing groupDCs received: " + logString;
                        return logString;
                    });
                }
            }

            // Roll back an account that was created only partially
            if (rollbakcCheckNeeded && isPartialSuccessForCreateAccount(response)) {
                // If the rollback fails, no exception is thrown here and the response is processed
                // normally.
                boolean success = rollbackCreatedAccount(req);
                if (success) {
                    _createdAccountRolledback = true;
                    String errorMessage = "Errors returned from IQService. Account creation rolledback due to partial success. ";
                    // Errors are preferred over messages; only one of the two lists is appended,
                    // as comma separated values.
                    if (response.hasErrors()) {
                        List errors = response.getErrors();
                        if (Util.size(errors) > 0){
                            errorMessage += Util.listToCsv(errors);
                        }
                    } else if (response.hasMessages()) {
                        List warnings = response.getMessages();
                        if (Util.size(warnings) > 0 ){
                            errorMessage += Util.listToCsv(warnings);
                        }
                    }
                    throw new ConnectorException(errorMessage);
                }
            }

            // Retry updating the exchange attributes of a linked mailbox if needed
            try {
                // Runs after any rollback exception, so a rolled-back create never reaches the
                // retry.
                boolean retrySuccessful = performRetryToUpdateExchAttributesIfNeeded(req, nativeIdentity, App, response);
                if (retrySuccessful) {
                    _log.info(() -> "Successfully updated the exchange attributes during the Linked mailbox creation in the retry operation for: "
                            + nativeIdentity);
                }
            } catch (Exception e) {
                // A failed retry is only logged
                _log.warn(()-> "Error occurred while updating the exchange attributes during Linked mailbox creation during the retry operation");
            }

            if (!Util.isEmpty(this.getADApplicationConfig().getExchangeConfigList())) {
                this.setResultForExternalMailAddress(objectReq, response);
            }
            
            // Set the result of the request
            if (_setAttributeLevelResult) {
                // Results go onto the caller's objectReq, not the copy req, so the caller sees
                // them.
                this.setAttributeLevelResult(objectReq, response, true, null);
            } else {
                ProvisioningResult provResult = processResponse(response, objectReq);
                objectReq.setResult(provResult);
            }


            /* Update the dates in the request for the configured time zone */
            String timeZone = this.isAccountExpiresDefaultEpoch() ? "epoch":Util.otos(App.get("timeZone"));
            this.updateDateInRequest(objectReq, timeZone);
            // Reset the group membership map
            _memberOfMapping = null;

            // Reached only for a non-null response; a successful rollback has already left by its
            // exception.
            return response;
        }
        final StringBuilder errorStringBuilder = new StringBuilder("Received null/ empty response from the IQService. ");
        errorStringBuilder.append("This can occur if IQService responded with an empty " +
                "response or an internal error during communication");
        final String errorString = errorStringBuilder.toString();
        _log.error(()-> errorString);
        // Thrown after logging, for a null response only.
        throw new ConnectorException(errorString);
    }

}
