package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.regex.Pattern;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import branobex.connector.activedirectory.ADUtil;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class ADLDAPConnector extends LDAPConnector {
    private static ConnectorLogger _log;
    private static JoinPoint.StaticPart ajc$tjp_118;
    private static JoinPoint.StaticPart ajc$tjp_119;
    private static JoinPoint.StaticPart ajc$tjp_120;
    private static JoinPoint.StaticPart ajc$tjp_121;
    private static JoinPoint.StaticPart ajc$tjp_122;
    private static JoinPoint.StaticPart ajc$tjp_123;
    private static JoinPoint.StaticPart ajc$tjp_124;
    private static JoinPoint.StaticPart ajc$tjp_125;
    private static JoinPoint.StaticPart ajc$tjp_126;
    private static JoinPoint.StaticPart ajc$tjp_127;
    private static JoinPoint.StaticPart ajc$tjp_338;
    private static JoinPoint.StaticPart ajc$tjp_339;
    private static JoinPoint.StaticPart ajc$tjp_340;
    private static JoinPoint.StaticPart ajc$tjp_341;
    private static JoinPoint.StaticPart ajc$tjp_342;
    private static JoinPoint.StaticPart ajc$tjp_343;
    private static JoinPoint.StaticPart ajc$tjp_344;

    /**
     * Returns true only when the "returnRequest" in the response is an account request with at
     * least one attribute request, and one of them is AC_NewName or AC_NewParent. A null response,
     * a missing returned request or an empty attribute list all give false.
     */
    private boolean containsMoveRenameAttributeRequests(RpcResponse rpcResponse) {
        // Each call is reported to the tracing aspect on entry, on exit with its result, and on
        // any throwable before it is rethrown. The log lambdas follow the same pattern, but their
        // tracing runs only when the logger actually builds the message.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_118, this, this, rpcResponse);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean containsMoveRename = false;
            if (rpcResponse != null) {
                ProvisioningPlan.AccountRequest returnedAcctReq = (ProvisioningPlan.AccountRequest)this.getValueFromResponseAttributes(rpcResponse, "returnRequest");
                if (null != returnedAcctReq && !Util.isEmpty(returnedAcctReq.getAttributeRequests())) {
                    ProvisioningPlan.AttributeRequest newNameRequest = returnedAcctReq.getAttributeRequest("AC_NewName");
                    ProvisioningPlan.AttributeRequest newParentRequest = returnedAcctReq.getAttributeRequest("AC_NewParent");
                    if (null != newParentRequest || null != newNameRequest) {
                        _log.info(() -> {
                            JoinPoint logJoinPoint = Factory.makeJP(ajc$tjp_344, null, null);
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                                String message = "Account request contains move/rename operation request.";
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, message);
                                return message;
                            }
                            catch (Throwable throwable) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, throwable);
                                throw throwable;
                            }
                        });
                        containsMoveRename = true;
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(containsMoveRename));
            return containsMoveRename;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * A failed status on the returned account request makes the whole move/rename count as
     * unsuccessful, whatever its attribute requests say.
     */
    private boolean isMoveRenameSuccessful(RpcResponse rpcResponse) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_119, this, this, rpcResponse);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean moveRenameSuccessful = false;
            if (null != rpcResponse) {
                ProvisioningPlan.AccountRequest returnedAcctReq = (ProvisioningPlan.AccountRequest)this.getValueFromResponseAttributes(rpcResponse, "returnRequest");
                if (null != returnedAcctReq
                        && !(null != returnedAcctReq.getResult() && "failed".equalsIgnoreCase(returnedAcctReq.getResult().getStatus()))) {
                    ProvisioningPlan.AttributeRequest newNameRequest = returnedAcctReq.getAttributeRequest("AC_NewName");
                    ProvisioningPlan.AttributeRequest newParentRequest = returnedAcctReq.getAttributeRequest("AC_NewParent");
                    // Success needs at least one of the two requests to be present and not failed,
                    // because a missing request counts as failed. For example, AC_NewName with no
                    // result and AC_NewParent absent gives true. Both absent gives false.
                    boolean moveRenameSuccessStatus = !this.isAttributeRequestFailed(newNameRequest) || !this.isAttributeRequestFailed(newParentRequest);
                    _log.info(() -> {
                        JoinPoint logJoinPoint = Factory.makeJP(ajc$tjp_343, (Object)null, (Object)null, (Object)Conversions.booleanObject(moveRenameSuccessStatus));
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                            String message = "Move/Rename operation status is : " + moveRenameSuccessStatus;
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, message);
                            return message;
                        }
                        catch (Throwable throwable) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, throwable);
                            throw throwable;
                        }
                    });
                    moveRenameSuccessful = moveRenameSuccessStatus;
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(moveRenameSuccessful));
            return moveRenameSuccessful;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * A null request counts as failed. A request with no result counts as not failed. Only a
     * result whose status equals "failed", ignoring case, counts as failed.
     */
    private boolean isAttributeRequestFailed(ProvisioningPlan.AttributeRequest attributeRequest) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_120, this, this, attributeRequest);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean accountAttributeRequestStatus;
            if (null == attributeRequest) {
                accountAttributeRequestStatus = true;
            } else if (null != attributeRequest && null != attributeRequest.getResult()) {
                String status = attributeRequest.getResult().getStatus();
                accountAttributeRequestStatus = "failed".equalsIgnoreCase(status);
            } else {
                accountAttributeRequestStatus = false;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(accountAttributeRequestStatus));
            return accountAttributeRequestStatus;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Checks each attribute request against the attributes of the object returned in the request's
     * result. Each mismatch gets a new "failed" result. Returns true if any attribute was marked
     * this way.
     */
    private boolean provideStatusAtAttributeLevel(ProvisioningPlan.AbstractRequest req, String objectType) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_121, this, this, req, objectType);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean anyOneAttributeFailed = false;
            try {
                _log.debug(() -> {
                    JoinPoint logJoinPoint = Factory.makeJP(ajc$tjp_342, this, this);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                        String message = get_requestID() + " Updating the attribute level result in the request";
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, message);
                        return message;
                    }
                    catch (Throwable throwable) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, throwable);
                        throw throwable;
                    }
                });
                // With no returned object there is nothing to compare against, so no attribute is
                // marked and the method returns false.
                Attributes spAttrs = null;
                if (req != null && req.getResult() != null && req.getResult().getObject() != null && req.getResult().getObject().getAttributes() != null) {
                    spAttrs = req.getResult().getObject().getAttributes();
                }
                // Any exception thrown from here on, including one from a null request or a
                // missing schema, is caught and logged at info level, and the method returns
                // whatever was flagged before the exception.
                List<ProvisioningPlan.AttributeRequest> attrReqs = req.getAttributeRequests();
                Schema objSchema = this.getApplication().getSchema(objectType);
                List<String> excludeAttributesFromProvisioning = (List<String>)Util.safeIterable(this.getAttributes().getList("excludeAttributesFromProvisioning"));
                if (spAttrs != null) {
                    for (ProvisioningPlan.AttributeRequest attrReq : (Iterable<ProvisioningPlan.AttributeRequest>)(Iterable)Util.safeIterable(attrReqs)) {
                        // Attributes listed in the application's excludeAttributesFromProvisioning
                        // are skipped. The names are matched ignoring case.
                        boolean excludeAttr = excludeAttributesFromProvisioning.stream().anyMatch(attr -> {
                            JoinPoint matchJoinPoint = Factory.makeJP(ajc$tjp_341, null, null, attrReq, attr);
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(matchJoinPoint);
                                boolean matches = attrReq.getName().toLowerCase().equals(attr.toLowerCase());
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(matchJoinPoint, Conversions.booleanObject(matches));
                                return matches;
                            }
                            catch (Throwable throwable) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(matchJoinPoint, throwable);
                                throw throwable;
                            }
                        });
                        if (excludeAttr) continue;
                        boolean failThisAttribute = false;
                        // primaryGroupDN is checked against memberOf rather than against its own
                        // returned value. It fails only when memberOf is non-empty and does not
                        // contain the value.
                        if ("primaryGroupDN".equalsIgnoreCase(attrReq.getName()) && attrReq.getValue() != null) {
                            failThisAttribute = this.checkIfValuePresentInMemberOf(spAttrs, attrReq.getValue().toString());
                        } else if ("memberOf".equalsIgnoreCase(attrReq.getName())) {
                            failThisAttribute = this.compareMemberOf(attrReq, spAttrs);
                        } else if (!failThisAttribute && objSchema.getAttributeNames().contains(attrReq.getName()) && (!spAttrs.containsKey(attrReq.getName()) || this.compareValueInROAndReq(spAttrs, attrReq))) {
                            failThisAttribute = true;
                        }
                        if (!failThisAttribute) continue;
                        // This replaces any result the attribute request already had.
                        ProvisioningResult setAttrResult = new ProvisioningResult();
                        setAttrResult.setStatus("failed");
                        attrReq.setResult(setAttrResult);
                        anyOneAttributeFailed = true;
                    }
                }
            }
            catch (Exception e) {
                _log.info(() -> {
                    JoinPoint logJoinPoint = Factory.makeJP(ajc$tjp_340, this, this, e);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                        String message = get_requestID() + " Unable to set Attribute level result for the provisioning operation: " + e.getMessage();
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, message);
                        return message;
                    }
                    catch (Throwable throwable) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, throwable);
                        throw throwable;
                    }
                });
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(anyOneAttributeFailed));
            return anyOneAttributeFailed;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Only Add and Set operations are checked, so Remove and other operations never mark memberOf
     * as failed. A String value is checked directly. For a List value, the first entry missing
     * from the returned memberOf ends the loop. Any other value type gives false.
     */
    private boolean compareMemberOf(ProvisioningPlan.AttributeRequest attrReq, Attributes<String, Object> spAttrs) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_122, this, this, attrReq, spAttrs);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean anyValueMissing = false;
            if (ProvisioningPlan.Operation.Add.equals(attrReq.getOperation()) || ProvisioningPlan.Operation.Set.equals(attrReq.getOperation())) {
                if (attrReq.getValue() instanceof String) {
                    anyValueMissing = this.checkIfValuePresentInMemberOf(spAttrs, attrReq.getValue().toString());
                } else if (attrReq.getValue() instanceof List) {
                    List memberOfDetails = (List)attrReq.getValue();
                    for (Object memberOfDetail : Util.safeIterable(memberOfDetails)) {
                        if (!this.checkIfValuePresentInMemberOf(spAttrs, (String)memberOfDetail)) continue;
                        anyValueMissing = true;
                        break;
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(anyValueMissing));
            return anyValueMissing;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns true when memberOf is present in the attributes but holds no entry equal to the given value.
     */
    private boolean checkIfValuePresentInMemberOf(Attributes<String, Object> spAttrs, String attrReq) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_123, this, this, spAttrs, attrReq);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean valueMissing = false;
            // An absent or empty memberOf yields false, so nothing is reported missing when the
            // object returned no memberOf at all. A null or empty value never matches, so it is
            // reported missing whenever memberOf has entries.
            if (!Util.isEmpty(spAttrs.getList("memberOf"))) {
                List<String> memberOf = spAttrs.getList("memberOf");
                valueMissing = memberOf.stream().noneMatch(memberOfEntry -> {
                    JoinPoint matchJoinPoint = Factory.makeJP(ajc$tjp_339, null, null, attrReq, memberOfEntry);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(matchJoinPoint);
                        boolean matches = Util.isNotNullOrEmpty(attrReq) && memberOfEntry.equalsIgnoreCase(attrReq.toLowerCase());
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(matchJoinPoint, Conversions.booleanObject(matches));
                        return matches;
                    }
                    catch (Throwable throwable) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(matchJoinPoint, throwable);
                        throw throwable;
                    }
                });
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(valueMissing));
            return valueMissing;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns true only when the returned attributes map the request's name to null while the
     * request carries a non-null value. Two non-null values are never compared.
     */
    private boolean compareValueInROAndReq(Attributes<String, Object> spAttrs, ProvisioningPlan.AttributeRequest attrReq) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_124, this, this, spAttrs, attrReq);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean differentVal = false;
            if (attrReq != null && spAttrs.get(attrReq.getName()) == null && attrReq.getValue() != null) {
                differentVal = true;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(differentVal));
            return differentVal;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * True whenever the result carries a warnings list, even an empty one.
     */
    private boolean validateWarning(ProvisioningPlan.AbstractRequest req) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_125, this, this, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean hasWarnings = req != null && req.getResult() != null && req.getResult().getWarnings() != null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(hasWarnings));
            return hasWarnings;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Throws GeneralException when neither a native identity nor a non-empty distinguishedName
     * value is supplied. Throws InvalidRequestException when the chosen identity has no "dc="
     * component.
     */
    private void validate(ProvisioningPlan.AbstractRequest req) throws Exception {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_126, this, this, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            if (Util.isNullOrEmpty(req.getNativeIdentity()) && (null == req.getAttributeRequest("distinguishedName") || Util.isNullOrEmpty(Util.otos(req.getAttributeRequest("distinguishedName").getValue())))) {
                throw new GeneralException("Native Identity should not be null or empty");
            }
            String nativeIdentity = null;
            // For Create, a distinguishedName attribute request takes precedence over the native
            // identity. For every other operation, the native identity wins and distinguishedName
            // is the fallback.
            nativeIdentity = null != req.getOp() && ProvisioningPlan.ObjectOperation.Create.equals(req.getOp()) ? (req.getAttributeRequest("distinguishedName") != null ? Util.otos(req.getAttributeRequest("distinguishedName").getValue()) : (Util.isNotNullOrEmpty(req.getNativeIdentity()) ? req.getNativeIdentity() : null)) : (Util.isNotNullOrEmpty(req.getNativeIdentity()) ? req.getNativeIdentity() : Util.otos(req.getAttributeRequest("distinguishedName").getValue()));
            // The DN-shape check is skipped when the schema uses a GUID native identity, except
            // for Create, whose identity is always a DN.
            if (!ADUtil.isNativeIdentityGUID(this.getSchema(req)) || null != req.getOp() && ProvisioningPlan.ObjectOperation.Create.equals(req.getOp())) {
                // Flag 2 is Pattern.CASE_INSENSITIVE, so "DC=", "dc=" and "dc =" all pass.
                Pattern pattern = Pattern.compile("(dc)(\\s)*=", 2);
                if (!pattern.matcher(nativeIdentity).find()) {
                    String nativeIdentityStr = nativeIdentity;
                    _log.error(() -> {
                        JoinPoint logJoinPoint = Factory.makeJP(ajc$tjp_338, null, null, nativeIdentityStr);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                            String message = "Supplied nativeIdentity " + nativeIdentityStr + " is invalid!!";
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, message);
                            return message;
                        }
                        catch (Throwable throwable) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, throwable);
                            throw throwable;
                        }
                    });
                    throw new InvalidRequestException("Invalid name: " + nativeIdentityStr + ", provided nativeIdentity is not a valid distinguishedName");
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the first domain component of the native identity, in lower case. For example,
     * "CN=svc,OU=Apps,DC=corp,DC=local" becomes "corp".
     */
    private String getMsDsPrincipleName(ProvisioningPlan.AbstractRequest req) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_127, this, this, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String domainName = req.getNativeIdentity();
            // The reluctant match removes text only up to the first "dc=". If there is no "dc=",
            // the string is left as is, and the first RDN is returned, such as "cn=svc".
            String getDcString = domainName.toLowerCase().replaceFirst("(.*?)dc=", "");
            String dcName = getDcString.split("\\,")[0];
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, dcName);
            return dcName;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }
}
