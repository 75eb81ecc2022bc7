package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ExceptionHandler;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log;

    public static String ATTR_DN;
    public static String ATTR_SAMACCOUNT_NAME;
    public static String ATTR_OBJECT_GUID;
    public static String ATTR_MSDS_PRINCIPAL_NAME;

    private boolean _setAttributeLevelResult = false;

    private  boolean _createdAccountRolledback;

    boolean _isProvisioningFlow;

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException
    {
        LoggerUtil.setOperation("Provisioning");
        LoggerUtil.setNativeIdentity(plan.getNativeIdentity());
        // This stays set for the whole provisioning call. It is cleared only when processing
        // finishes without an exception.
        this._isProvisioningFlow = true;
        String strIQserviceHost = null;
        String strIQservicePort = null;
        String nativeIdentity = null;

        try
        {
            initADApplicationConfig();
            initConnectorConfigForSASLCommunication(false, null);
        }
        catch (ConnectorException e)
        {
            _log.error(() -> get_requestID() + " Exception occurred while initializing the AD application ", e);
            throw e;
        }

        AbstractIQserviceConnector.IQServiceInfo iqServiceInfo = getIQServiceInfoInstance();
        strIQserviceHost = iqServiceInfo.getIQServiceHost();
        int port = iqServiceInfo.getIQServicePort();
        // A port of 0 counts as absent, so the check below rejects it.
        strIQservicePort = (port != 0) ? String.valueOf(port) : null;
        // Both host and port are required. Without them the call fails before any request is
        // touched.
        if (Util.isNullOrEmpty(strIQserviceHost) || Util.isNullOrEmpty(strIQservicePort))
        {
            _log.error(() -> get_requestID() + " Cannot proceed with the Provisioning Operation. IQService details are not present.");
            throw new InvalidConfigurationException("con_AD_prov_error_missing_IQService_info");
        }

        if (null != plan)
        {
            try
            {
                List<ProvisioningPlan.AbstractRequest> listAllRequest = plan.getAllRequests();

                if (Util.size(listAllRequest) > 0)
                {
                    for (ProvisioningPlan.AbstractRequest next : listAllRequest)
                    {
                        // Each request gets a fresh result so errors and warnings never carry over
                        // between requests.
                        ProvisioningResult result = new ProvisioningResult();
                        RpcResponse rpcResponse = null;
                        try
                        {
                            validate(next);
                            final ProvisioningPlan.AbstractRequest req = next;
                            _log.info(() ->
                            {
                                StringBuilder startLogBuilder = new StringBuilder();
                                startLogBuilder.append(get_requestID()).append(" Starting with provisioning operation: ");
                                if (null != req && null != req.getOp() && Util.isNotNullOrEmpty(req.getOp().toString()))
                                    startLogBuilder.append(req.getOp().toString());
                                startLogBuilder.append(" for identity: ").append(req.getNativeIdentity());

                                return startLogBuilder.toString();
                            });


                            rpcResponse = handleObjectRequest(next);

                            // Validation warnings on the request's existing result are copied,
                            // because setResult below replaces that result.
                            if (null != next.getResult())
                            {
                                // return warnings during validation check

                                List message = next.getResult().getWarnings();
                                if (message != null && message.size() > 0)
                                {
                                    result.addWarning(message);
                                }
                            }
                        }
                        catch (Exception e)
                        {

                            _log.error(() -> get_requestID() + " Exception occurred in handling Object Request ", e);

                            // Once a created account has been rolled back, the exception escapes
                            // the loop instead of being recorded on this request. The outer
                            // handler then rethrows it unchanged if it is a ConnectorException.
                            if(_createdAccountRolledback){
                                throw e;
                            }

                            // wrap
                            ConnectorException excpConn = ExceptionHandler.handleExceptionForProvision(e, next.getType());
                            String strActualError = e.getMessage();
                            // A suggestion message, when present, replaces the raw error.
                            // Otherwise the detailed error is used, and failing that the exception
                            // message.
                            if (null != excpConn && null != excpConn.getPossibleSuggestion().getMessage())
                            {
                                result.addError(excpConn.getPossibleSuggestion());

                            }
                            else
                            {
                                if (null != excpConn && null != excpConn.getDetailedError())
                                {
                                    strActualError = excpConn.getDetailedError().toString();
                                }


                                result.addError(strActualError);

                            }

                            // A "Server is not operational" message always marks the request for
                            // retry. Any other error is left to shouldRetry to classify.
                            if (strActualError != null && strActualError.contains("Server is not operational")) {
                                result.setStatus("retry");
                            }else{
                                _log.debug(() -> get_requestID() + " Checking if the current exception is retryable");
                                shouldRetry(e, null, result);
                            }
                            List domainSettings = getADApplicationConfig().getDomainList();
                            String usersInDN;
                            // When the service account is in DN format, that message is added as
                            // an extra error so it shows alongside the failure.
                            if ((usersInDN = isServiceAccountInDNFormat(domainSettings)) != null && Util.isNotNullOrEmpty(usersInDN)) {
                                _log.error(()-> get_requestID() + " " + usersInDN);
                                result.addError(usersInDN);
                            }
                            next.setResult(result);

                            // Failed requests skip the object fetch and never get the committed
                            // status.
                            continue;
                        }

                        // Any type other than group or sharedMailbox is treated as an account.
                        String objectType = "account";
                        if ("group".equals(next.getType()))
                            objectType = "group";
                        else if("sharedMailbox".equals(next.getType())) {
                            objectType = "sharedMailbox";
                        }

                        // Only account Modify requests whose move/rename succeeded are refetched,
                        // using the new DN. A fetch failure is only logged and the request still
                        // commits.
                        if(("account".equals(objectType)) && ProvisioningPlan.ObjectOperation.Modify.equals(next.getOp()) && containsMoveRenameAttributeRequests(rpcResponse) && isMoveRenameSuccessful(rpcResponse)){
                            String updatedDistinguishedName = getDNAfterMoveRenameOperation(rpcResponse, next.getNativeIdentity());
                            try{
                                if(Util.isNotNullOrEmpty(updatedDistinguishedName)){
                                    branobex.object.ResourceObject ro = getObject(objectType, updatedDistinguishedName, null);
                                    if(ro != null) {
                                        result.setObject(processROForIDN(ro));
                                        _log.info(()-> "Move/Rename operation successful for account with DN : " + next.getNativeIdentity() + "  Updated DistinguishedName : " + updatedDistinguishedName);
                                    }
                                }else {
                                    _log.info(()-> "Move/Rename operation Unsuccessful for account with DN : " + next.getNativeIdentity());
                                }
                            } catch (Exception e) {
                                _log.warn(() -> get_requestID() + " Failed to fetch RO after Move/Rename operation " + e.getMessage());
                            }
                        }

                        // After a create, the object is read back so the result carries the
                        // directory's values.
                        if (ProvisioningPlan.ObjectOperation.Create.equals(next.getOp())) {
                            try {
                                nativeIdentity = next.getNativeIdentity();
                                // When the plan omitted the native identity, the DN is derived
                                // from the request.
                                if (Util.isNullOrEmpty(nativeIdentity)) {
                                    //Provision plan does not contains the nativeIdentity
                                    //Because this was optional. Need to built it
                                    nativeIdentity = getDNFromRequest(next, false);
                                }
                                final String loggingIdentity = nativeIdentity;
                                _log.debug(() -> get_requestID() + " Fetching the newly created object with identity: " + loggingIdentity);
                                branobex.object.ResourceObject ro = getObject(objectType, nativeIdentity, null);
                                updateROWithSMBEntitlements(ro, objectType, next);
                                ro.setIncomplete(false);
                                result.setObject(processROForIDN(ro));
                            } catch (ObjectNotFoundException e) {
                                _log.info(() -> get_requestID() + " ObjectNotFoundException might have been occurred due to replication issue.  Only setting the attributes that were part of provision Plan");

                                //ObjectNotFound Occurs - then instead of fetching Object only set the values that were part of Provision plan.
                                Map mapWithProvisionInfo = getMultiValuedParameters(next, objectType);

                                Schema schema = getSchema(objectType);
                                String displayAttr = schema.getDisplayAttribute();
                                String displayAttrVal = (String) mapWithProvisionInfo.get(displayAttr);

                                if (ADUtil.isNativeIdentityGUID(schema)) {
                                    // For GUID-identified schemas the native identity must be the
                                    // GUID, read from the IQService response under the lowercased
                                    // ATTR_OBJECT_GUID key, not the DN.
                                    nativeIdentity = (String) rpcResponse.getResultAttributes().get(ATTR_OBJECT_GUID.toLowerCase());
                                }

                                final String loggingIdentity = nativeIdentity;

                                _log.debug(() -> get_requestID() + " Building Resource Object for: " + loggingIdentity);
                                branobex.object.ResourceObject resourceObject = new branobex.object.ResourceObject(nativeIdentity, displayAttrVal, objectType);
                                for (Object obj : mapWithProvisionInfo.entrySet()) {
                                    resourceObject.setAttribute((String) ((Map.Entry) obj).getKey(), ((Map.Entry) obj).getValue());

                                    // Without a display value, build it as domain\samAccountName
                                    if (null == displayAttrVal && ATTR_SAMACCOUNT_NAME.equalsIgnoreCase((String) ((Map.Entry) obj).getKey()) && displayAttr.equalsIgnoreCase(ATTR_MSDS_PRINCIPAL_NAME)) {
                                        String domainName = getMsDsPrincipleName(next);
                                        String samAccountName = ((Map.Entry) obj).getValue().toString();
                                        // Every Unicode punctuation character is stripped before
                                        // building the display name, so a samAccountName of
                                        // "j.smith-1" becomes "jsmith1" and the display name
                                        // becomes domain\jsmith1.
                                        samAccountName = samAccountName.replaceAll("\\p{P}", "");
                                        resourceObject.setDisplayName(domainName + "\\" + samAccountName);
                                    }
                                }

                                result.setObject(processROForIDN(resourceObject));

                            }
                        }
                        else
                        {

                            Schema schema = getSchema(objectType);

                            if (ADUtil.isNativeIdentityGUID(schema))
                            {
                              try {
                                  _log.debug(()->get_requestID() + " Checking if the request is for Move or Rename operation");
                                  // Any attribute request naming one of these, compared
                                  // case-insensitively, counts as a move or rename.
                                  List<String> moveRenameAttrs = Arrays.asList(ATTR_DN, ATTR_SAMACCOUNT_NAME, "cn", "AC_newName", "AC_newParent");

                                  boolean isMVRN = Util.isEmpty(next.getAttributeRequests()) ? false : next.getAttributeRequests().stream()
                                          .anyMatch(attrReq -> moveRenameAttrs.stream().anyMatch(attr -> attrReq.getName().equalsIgnoreCase(attr)));


                                  // The option defaults to true when it is not configured.
                                  boolean fetchUpdatedAccountOnMoveRename = getAttributes().containsKey("fetchUpdatedAccountOnMoveRename") ? getBooleanAttribute("fetchUpdatedAccountOnMoveRename") : true;

                                  String distinguishedName = (String) rpcResponse.getResultAttributes().get(ATTR_DN);
                                  // The refetch needs the DN returned by IQService, because the
                                  // native identity here is a GUID.
                                  if (isMVRN && fetchUpdatedAccountOnMoveRename && Util.isNotNullOrEmpty(distinguishedName)) {
                                      //incase User is being Moved or Renamed.
                                      //Updated the Mapped DN with the Moved or Renamed User.
                                      _log.info(()->get_requestID() + " Detected move/ rename operation");
                                      _log.debug(() -> {
                                          StringBuilder builder =  new StringBuilder();
                                          builder.append(get_requestID()).append(" Getting the moved/ renamed object having guid : ").append(next.getNativeIdentity()).append(", with distinguishedName as: ").append(distinguishedName);
                                          return builder.toString();
                                      });

                                      branobex.object.ResourceObject ro = getObject(objectType, distinguishedName, null);
                                      updateROWithSMBEntitlements(ro, objectType, next);
                                      result.setObject(ro);
                                  }
                              } catch (Exception e) {
                                  _log.warn(() -> get_requestID() + " Failed to fetch RO after Move/Rename operation " + e.getMessage());
                              }
                            }
                            else if (ProvisioningPlan.ObjectOperation.Enable.equals(next.getOp()) || ProvisioningPlan.ObjectOperation.Disable.equals(next.getOp()))
                            {
                                //for disable/enable we need to get the Obj so we get change roaming profile set
                                if (!Util.isEmpty(rpcResponse.getResultAttributes()))
                                {
                                    //get from nativeIdentiy sent back from IQService
                                    nativeIdentity = (String) rpcResponse.getResultAttributes().get(ATTR_DN);
                                }

                                //get it from the request
                                if (Util.isNullOrEmpty(nativeIdentity))
                                    nativeIdentity = next.getNativeIdentity();


                                //finally go create the nativeIdentity
                                if (Util.isNullOrEmpty(nativeIdentity))
                                    nativeIdentity = getDNFromRequest(next, false);

                                // The identity is tried in order: DN from the response, the
                                // request's native identity, then a DN built from the request. If
                                // all are empty, no object is fetched.
                                if (Util.isNotNullOrEmpty(nativeIdentity))
                                {
                                    branobex.object.ResourceObject ro = getObject(objectType, nativeIdentity, null);
                                    result.setObject(ro);
                                }
                                else
                                {
                                    _log.debug(()->get_requestID()+"Escaping getObject call as nativeIdentity value was found empty");
                                }
                            }
                        }

                        // This is reached only when handleObjectRequest did not throw for this
                        // request.
                        result.setStatus("committed");
                        next.setResult(result);

                        // Attribute-level status is computed only for creates, and only when
                        // validateWarning reports warnings. An added error leaves the status as
                        // committed.
                        if(!_setAttributeLevelResult && ProvisioningPlan.ObjectOperation.Create.equals(next.getOp()) && validateWarning(next)) {
                            // Check if all the attributes are not fully updated yet then, Update the attributes status and
                            // mark status for failed attributes
                            boolean anyOneAttributeFailed = provideStatusAtAttributeLevel(next, objectType);

                            if(anyOneAttributeFailed) {
                                result.addError("Account created but some attributes are not updated properly.");
                                next.setResult(result);
                            }
                        }


                    }
                }
            }
            catch (Exception e)
            {
                // A rollback ConnectorException propagates as is. Anything else is logged and
                // wrapped with an empty object type.
                if(_createdAccountRolledback && e instanceof ConnectorException){
                    throw (ConnectorException)e;
                }else {
                    _log.error(() -> get_requestID() + " Exception occurred in handling Object Request. ", e);
                    ConnectorException excpConn = ExceptionHandler.handleExceptionForProvision(e, "");
                    throw excpConn;
                }
            }
        }
        this._isProvisioningFlow = false;
        // On normal completion this always returns null. Each outcome is stored on its request via
        // setResult.
        return null;
    }

}
