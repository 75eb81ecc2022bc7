package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;

/**
 * Connector for Lotus Domino. Some HTTP password changes are made directly through the Notes
 * session; other password operations are sent to IQService as an RPC request.
 */
public class LotusDomino extends AbstractIQserviceConnector
{
    private String hostName;
    private String serverName;
    private Session session;
    private Database database;
    /**
     * The user's name for the password-check session and the native identity sent to IQService.
     * setPassword never derives it from accountReq, so it must already name the target user.
     */
    private String userFullName;
    /**
     * Attribute names whose values are encoded before they go to IQService, even when the request
     * is not flagged secret.
     */
    private static final List<String> ATTR_SECRET;
    
    private static ConnectorLogger log;
    
    /**
     * Makes an HTTP password change locally when it can. Otherwise it sends a request for an HTTP
     * change, password reset or ID file to IQService. The result is set only if one of these
     * options is present, and only when no exception escapes.
     */
    private void setPassword(final ProvisioningPlan.AccountRequest accountReq) throws ConnectorException, ObjectNotFoundException, GeneralException, NotesException {
        ProvisioningResult provResult = new ProvisioningResult();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        ProvisioningPlan.AttributeRequest httpPass = accountReq.getAttributeRequest("HTTP_PASSWORD_CHANGE");
        ProvisioningPlan.AttributeRequest resetPass = accountReq.getAttributeRequest("RESET_PASSWORD");
        ProvisioningPlan.AttributeRequest idFilePath = accountReq.getAttributeRequest("IDFilePath");
        ProvisioningPlan.AttributeRequest validateHttpPassword = accountReq.getAttributeRequest("ValidateHttpPassword");
        ProvisioningPlan.AbstractRequest accC = null;
        try {
            // Defaults, encoded values, mail fields and the new native identity are all applied to
            // accC. accountReq keeps its native identity for the document lookups below.
            accC = (ProvisioningPlan.AbstractRequest)this.getConnectorServices().deepCopy(accountReq);
        }
        catch (Exception e) {
            throw new ConnectorException("Exception during account request deepCopy - " + e);
        }
        // With no password option requested, default to an HTTP password change
        if (httpPass == null && resetPass == null && idFilePath == null) {
            final ProvisioningPlan.AttributeRequest httpPassChange = new ProvisioningPlan.AttributeRequest();
            httpPassChange.setName("HTTP_PASSWORD_CHANGE");
            httpPassChange.setValue((Object)"Yes");
            final List<ProvisioningPlan.AttributeRequest> attrReq = (List<ProvisioningPlan.AttributeRequest>)accC.getAttributeRequests();
            attrReq.add(httpPassChange);
            accC.setAttributeRequests((List)attrReq);
        }
        // Read again from accC so the defaulted "Yes" is seen. resetPass and idFilePath still come
        // from accountReq.
        httpPass = accC.getAttributeRequest("HTTP_PASSWORD_CHANGE");
        boolean httpSelfChange = false;
        if (httpPass != null || resetPass != null || idFilePath != null) {
            if (httpPass != null && httpPass.getValue().equals("Yes")) {
                final ProvisioningPlan.AttributeRequest passwordReq = accountReq.getAttributeRequest("password");
                final Attributes passAttributes = passwordReq.getArguments();
                if (passAttributes != null && (passAttributes.get("preExpire") != null || passAttributes.get("currentPassword") != null)) {
                    // With preExpire present, nothing is changed here and httpSelfChange stays
                    // false, so the change goes to IQService below.
                    if (passAttributes.get("preExpire") == null && passAttributes.get("currentPassword") != null) {
                        // Validation is skipped only when ValidateHttpPassword is "NO", ignoring
                        // case. Absent or any other value means validate.
                        if (validateHttpPassword == null || !"NO".equalsIgnoreCase((String)validateHttpPassword.getValue())) {
                            final String currentPassword = (String)passAttributes.get("currentPassword");
                            Session userSession = null;
                            try {
                                // Opening a session as the user validates the current password
                                LotusDomino.log.debug(() -> "Before createSession for user");
                                userSession = NotesFactory.createSession(this.hostName, this.userFullName, currentPassword);
                                if (userSession == null) {
                                    LotusDomino.log.error(() -> "User Session is null, throwing an exception - Invalid User Name/Password");
                                    throw new ConnectorException("Invalid User Name/Password");
                                }
                                // This session only proves the current password, so it is released
                                // at once.
                                userSession.recycle();
                                LotusDomino.log.debug(() -> "User session closed successfully");
                            }
                            catch (Exception e2) {
                                LotusDomino.log.error(() -> "Exception occurred during user session creation - " + e2);
                                // This also wraps the ConnectorException from the null-session
                                // check, so callers see one message form for both failures.
                                throw new ConnectorException("Exception during Change Password - " + e2);
                            }
                            // The change itself runs on the connector's own session, not on the
                            // user's.
                            final AdministrationProcess adminProcess = this.session.createAdministrationProcess(this.serverName);
                            LotusDomino.log.info(() -> "AdministrationProcess created successfully");
                            final String str = adminProcess.changeHTTPPassword(this.userFullName, currentPassword, (String)passwordReq.getValue());
                            LotusDomino.log.debug(() -> "After adminProcess.changeHTTPPassword - " + str);
                        }
                        else {
                            // With validation disabled, the new value is written straight into the
                            // HTTPPassword item of the user's document.
                            try {
                                final Document doc = this.database.getDocumentByID(accountReq.getNativeIdentity());
                                if (doc != null) {
                                    doc.replaceItemValue("HTTPPassword", (String)passwordReq.getValue());
                                    doc.save(true, true);
                                    doc.recycle();
                                }
                            }
                            catch (Exception e3) {
                                LotusDomino.log.error(() -> "Exception occurred during change password - " + e3);
                                throw new ConnectorException("Exception during Change Password - " + e3);
                            }
                        }
                        // Marks the HTTP change as done, so the IQService branch does not repeat
                        // it.
                        httpSelfChange = true;
                    }
                }
                else {
                    // With no preExpire or currentPassword arguments, the password is written
                    // directly without validation.
                    try {
                        final Document doc = this.database.getDocumentByID(accountReq.getNativeIdentity());
                        if (doc != null) {
                            doc.replaceItemValue("HTTPPassword", (String)passwordReq.getValue());
                            doc.save(true, true);
                            doc.recycle();
                        }
                    }
                    catch (Exception e3) {
                        LotusDomino.log.error(() -> "Exception occurred during change password - " + e3);
                        throw new ConnectorException("Exception during Change Password - " + e3);
                    }
                    httpSelfChange = true;
                }
            }
            // Reached for an HTTP change not made locally, a reset set to "Yes", or any ID file
            // path, whatever its value.
            if ((httpPass != null && !httpSelfChange && httpPass.getValue().equals("Yes")) || (resetPass != null && resetPass.getValue().equals("Yes")) || idFilePath != null) {
                // IQService receives the full name rather than the document ID used for local
                // lookups.
                accC.setNativeIdentity(this.userFullName);
                final List<ProvisioningPlan.AttributeRequest> attrRequests = (List<ProvisioningPlan.AttributeRequest>)accC.getAttributeRequests();
                // Encode secret values before they are sent to IQService
                if (attrRequests != null && attrRequests.size() > 0) {
                    final ListIterator<ProvisioningPlan.AttributeRequest> iterator = attrRequests.listIterator();
                    while (iterator.hasNext()) {
                        final ProvisioningPlan.AttributeRequest attrReqs = iterator.next();
                        // currentPassword sits in the request's arguments, not its value, so it
                        // needs its own encoding. It is replaced under the same key.
                        if (attrReqs.getName().toString().equals("password")) {
                            final Attributes passAttributes = attrReqs.getArguments();
                            if (passAttributes != null && passAttributes.containsKey("currentPassword")) {
                                final String encodedValue = RPCService.encode((String)passAttributes.get("currentPassword"));
                                passAttributes.remove("currentPassword");
                                passAttributes.put("currentPassword", encodedValue);
                            }
                        }
                        if (LotusDomino.ATTR_SECRET.contains(attrReqs.getName().toString()) || attrReqs.isSecret()) {
                            final String encodedValue = RPCService.encode(attrReqs.getValue().toString());
                            attrReqs.setValue((Object)encodedValue);
                        }
                    }
                }
                if (idFilePath != null) {
                    final ProvisioningPlan.AttributeRequest attachIDFile = accountReq.getAttributeRequest("ATTACH_ID_TO_MAIL");
                    if (attachIDFile != null) {
                        LotusDomino.log.debug(() -> "Attach ID is Yes");
                        ProvisioningPlan.AttributeRequest mailServerReq = accountReq.getAttributeRequest("MailServer");
                        ProvisioningPlan.AttributeRequest mailFileReq = accountReq.getAttributeRequest("MailFile");
                        String mailServer = "";
                        String mailFile = "";
                        // Fill in the mail server and mail file from the user's document
                        if (mailServerReq == null || mailFileReq == null) {
                            LotusDomino.log.debug(() -> "Mail Server and Mail File are null");
                            Document userDocument;
                            // Uses accountReq, because accC's native identity was already replaced
                            // with the full name.
                            userDocument = this.database.getDocumentByID(accountReq.getNativeIdentity());
                            if (userDocument == null) {
                                LotusDomino.log.error(() -> "Object does not exist");
                                throw new ObjectNotFoundException();
                            }
                            final Vector items = userDocument.getItems();
                            // Item names match without regard to case. If several items match, the
                            // last one wins.
                            for (int j = 0; j < items.size(); ++j) {
                                final Item item = (Item)items.get(j);
                                if (item.getName().equalsIgnoreCase("MailServer")) {
                                    mailServer = item.getValueString();
                                }
                                if (item.getName().equalsIgnoreCase("MailFile")) {
                                    mailFile = item.getValueString();
                                }
                            }
                            // An item that is absent leaves its value empty, which counts as
                            // missing.
                            if (mailFile == null || mailFile.isEmpty() || mailServer == null || mailServer.isEmpty()) {
                                LotusDomino.log.error(() -> "Mail Server and Mail File values are not present in the document");
                                throw new ConnectorException("Please check if Mail Server and Mail File values are present for this user");
                            }
                            mailServerReq = new ProvisioningPlan.AttributeRequest();
                            mailServerReq.setName("MailServer");
                            mailServerReq.setValue((Object)mailServer);
                            mailFileReq = new ProvisioningPlan.AttributeRequest();
                            mailFileReq.setName("MailFile");
                            mailFileReq.setValue((Object)mailFile);
                            final List<ProvisioningPlan.AttributeRequest> attrReq2 = (List<ProvisioningPlan.AttributeRequest>)accC.getAttributeRequests();
                            attrReq2.add(mailServerReq);
                            attrReq2.add(mailFileReq);
                            LotusDomino.log.debug(() -> "Before account.setAttributeRequests(attrReq)");
                            accC.setAttributeRequests((List)attrReq2);
                            LotusDomino.log.debug(() -> "After account.setAttributeRequests(attrReq)");
                        }
                    }
                }
                dataMap.put("Request", (Object)accC);
                try {
                    // Runs only after dataMap holds the request, keyed by the operation name.
                    this.IncludeRules(accC.getOp().toString(), dataMap);
                }
                catch (Exception e3) {
                    LotusDomino.log.error(() -> "Exception occurred during including rules - " + e3);
                    throw new ConnectorException("Exception occurred during including rules - " + e3);
                }
                // A copy, so encoding the password does not alter the connector's own
                // configuration.
                final Map application = new HashMap(this.getAttributes());
                if (application.get("password") != null) {
                    final String encodedValue2 = RPCService.encode(application.get("password").toString());
                    application.put("password", encodedValue2);
                }
                dataMap.put("Application", (Object)application);
                LotusDomino.log.debug(() -> "Before getService();");
                final RPCService service = this.getService();
                LotusDomino.log.debug(() -> "After getService();");
                final RpcRequest request = new RpcRequest("LotusDominoConnector", "provision", (Map)dataMap);
                LotusDomino.log.debug(() -> "Before service.execute(request);");
                RpcResponse response = null;
                response = service.execute(request);
                LotusDomino.log.debug(() -> "After service.execute(request);");
                this.processResponse(response);
            }
            // provResult is never filled, so this records an empty result for both the local path
            // and the IQService path.
            accountReq.setResult(provResult);
        }
    }
}
