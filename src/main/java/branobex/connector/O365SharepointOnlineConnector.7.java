package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Message;
import branobex.tools.Util;

// This file shows part 7 of the class O365SharepointOnlineConnector. This part holds the group
// provisioning code: updating and deleting SharePoint groups, building the group JSON body, and
// adding or removing Azure AD group memberships, with the logging that goes with each step.
// Members used here but declared in other parts:
//   private ApacheHttpWrapperAdapter getHttpAdapter()
//   public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException
//   public String getExceptionMessage(Exception expObj)
//   public ProvisioningResult updateAccount(String nativeIdentifier, List<ProvisioningPlan.AttributeRequest> items) throws Exception
//   private String GetGrpRestAPIUrl(String groupUrl, ProvisioningPlan.Operation op) throws Exception
//   public String getURLEncoded(String url) throws UnsupportedEncodingException
//   public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {

    private String _accessToken;
    private boolean _isDeleteGrpOP = false; // Is this delete group request

    /************************************* ConnectorLogger ****************************/

    private static ConnectorLogger _log;

    /**
     * Each static part identifies one traced method or one logging lambda for the tracing aspect.
     */
    private static JoinPoint.StaticPart ajc$tjp_34;
    private static JoinPoint.StaticPart ajc$tjp_35;
    private static JoinPoint.StaticPart ajc$tjp_36;
    private static JoinPoint.StaticPart ajc$tjp_37;
    private static JoinPoint.StaticPart ajc$tjp_38;
    private static JoinPoint.StaticPart ajc$tjp_51;
    private static JoinPoint.StaticPart ajc$tjp_52;
    private static JoinPoint.StaticPart ajc$tjp_53;
    private static JoinPoint.StaticPart ajc$tjp_54;
    private static JoinPoint.StaticPart ajc$tjp_55;
    private static JoinPoint.StaticPart ajc$tjp_56;
    private static JoinPoint.StaticPart ajc$tjp_57;
    private static JoinPoint.StaticPart ajc$tjp_58;
    private static JoinPoint.StaticPart ajc$tjp_59;
    private static JoinPoint.StaticPart ajc$tjp_60;

    // Update group operation
    public ProvisioningResult updateGroup(final String nativeIdentity, final List<AttributeRequest> attrRequests) {
        // The join point carries the arguments so that entry tracing records them. The outer catch
        // reports any Throwable before rethrowing it, so every exit is traced.
        JoinPoint point = Factory.makeJP(ajc$tjp_34, this, this, nativeIdentity, attrRequests);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            ProvisioningResult result = new ProvisioningResult();

            try {
                HttpURLConnection urlConnection = null;
                int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
                // The status starts as committed, and each catch block downgrades it to failed.
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);

                if (Util.isEmpty(nativeIdentity))
                    throw new InvalidRequestException("error_Native_Identity_empty");

                // Azure AD membership changes run before the group's own attributes are posted.
                // Their failures are recorded on that AttributeRequest's result, not in the result
                // returned here. An exception thrown out of them skips the POST and fails the
                // whole update.
                for (AttributeRequest req : Util.safeIterable(attrRequests)) {
                    if ("Azure AD Groups".equalsIgnoreCase(req.getName()))
                        addRemoveAzureADGroups(nativeIdentity, req);
                }

                try {
                    Map jsonReqObject = null;

                    jsonReqObject = getGroupJsonObject(attrRequests);

                    // Setup parameters for processing the REST API call to update the group.
                    StringBuffer paramBffr = new StringBuffer();
                    paramBffr.append(JsonUtil.toJson(jsonReqObject));

                    URL conUrl = new URL(GetGrpRestAPIUrl(nativeIdentity, null));
                    // The message is built lazily and only when debug logging is on. A failure
                    // while building it is traced and rethrown.
                    _log.debug(() -> {
                        JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_60, null, null, conUrl);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodEntry(lambdaPoint);
                            String msg = "REST API URL string - " + conUrl.toString();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodExit(lambdaPoint, msg);
                            return msg;
                        } catch (Throwable t) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodThrow(lambdaPoint, t);
                            throw t;
                        }
                    });

                    urlConnection = (HttpURLConnection) conUrl.openConnection();
                    responseCode = SPOConnectionManager.processPOSTRequest(
                                                                           conUrl,
                                                                           "POST",
                                                                           paramBffr,
                                                                           getHttpAdapter(),
                                                                           _accessToken,
                                                                           true,
                                                                           true);

                } catch (Exception e) {
                    // This inner catch covers building the body and URL and sending the request,
                    // and its message names the group. Failures outside it, such as an empty
                    // identity, reach the outer catch with only the exception message.
                    final String errorMsg = "Update operation failed for group - " + nativeIdentity + ", Error: "
                            + getExceptionMessage(e);
                    result.setStatus(ProvisioningResult.STATUS_FAILED);
                    result.addError(errorMsg);
                    _log.error(() -> {
                        JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_59, null, null, e);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodEntry(lambdaPoint);
                            String msg = e.getMessage();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodExit(lambdaPoint, msg);
                            return msg;
                        } catch (Throwable t) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodThrow(lambdaPoint, t);
                            throw t;
                        }
                    }, e);
                } finally {
                    // The connection is always released, whether or not the request succeeded.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            } catch (Exception e) {
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError(e.getMessage());
                _log.error(() -> {
                    JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_58, null, null, e);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodEntry(lambdaPoint);
                        String msg = e.getMessage();
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodExit(lambdaPoint, msg);
                        return msg;
                    } catch (Throwable t) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodThrow(lambdaPoint, t);
                        throw t;
                    }
                }, e);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e1) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
            throw e1;
        }
    }

    // Delete group operation
    public ProvisioningResult deleteGroup(final AbstractRequest req) {
        JoinPoint point = Factory.makeJP(ajc$tjp_35, this, this, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            ProvisioningResult result = new ProvisioningResult();

            try {
                String nativeIdentity = null;
                nativeIdentity = req.getNativeIdentity();

                if (Util.isEmpty(nativeIdentity))
                    throw new InvalidRequestException("error_Native_Identity_empty");

                int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;

                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                // Setup parameters for processing the REST API call to delete the group.
                StringBuffer paramBffr = new StringBuffer();
                HttpURLConnection _urlConnection = null;
                try {
                    // The flag is instance state. It is raised before the URL is built and the
                    // request sent, and the outer finally lowers it on every path, including when
                    // the identity check fails.
                    _isDeleteGrpOP = true;
                    // Unlike the update call, the delete URL is URL-encoded before use.
                    URL conUrl = new URL(getURLEncoded(GetGrpRestAPIUrl(nativeIdentity, null)));
                    _log.debug(() -> {
                        JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_57, null, null, conUrl);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodEntry(lambdaPoint);
                            String msg = "REST API URL string - " + conUrl.toString();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodExit(lambdaPoint, msg);
                            return msg;
                        } catch (Throwable t) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodThrow(lambdaPoint, t);
                            throw t;
                        }
                    });
                    _urlConnection = (HttpURLConnection) conUrl.openConnection();
                    responseCode = SPOConnectionManager.processPOSTRequest(
                                                                           conUrl,
                                                                           "POST",
                                                                           paramBffr,
                                                                           getHttpAdapter(),
                                                                           _accessToken,
                                                                           false,
                                                                           false);

                } catch (Exception e) {
                    final String errorMsg = "Delete operation failed for group - " + nativeIdentity + ", Error: "
                            + getExceptionMessage(e);
                    result.setStatus(ProvisioningResult.STATUS_FAILED);
                    result.addError(errorMsg);
                    _log.error(() -> {
                        JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_56, null, null, e);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodEntry(lambdaPoint);
                            String msg = e.getMessage();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodExit(lambdaPoint, msg);
                            return msg;
                        } catch (Throwable t) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodThrow(lambdaPoint, t);
                            throw t;
                        }
                    }, e);
                } finally {
                    if (_urlConnection != null)
                        _urlConnection.disconnect();
                }
            } catch (Exception e) {
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError(e.getMessage());
                _log.error(() -> {
                    JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_55, null, null, e);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodEntry(lambdaPoint);
                        String msg = e.getMessage();
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodExit(lambdaPoint, msg);
                        return msg;
                    } catch (Throwable t) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodThrow(lambdaPoint, t);
                        throw t;
                    }
                }, e);
            } finally {
                _isDeleteGrpOP = false;
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e1) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
            throw e1;
        }
    }

    /**
     * Builds the update body from the attribute requests. Only Boolean and non-empty String values
     * are used, and all values are written as strings, including "true" and "false". If a name is
     * repeated, its last request wins.
     */
    private Map getGroupJsonObject(final List<AttributeRequest> attrRequests) {
        JoinPoint point = Factory.makeJP(ajc$tjp_36, this, this, attrRequests);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map jsonReqObject = new HashMap();

            for (AttributeRequest req : Util.safeIterable(attrRequests)) {
                String value = null;
                String name = req.getName();
                Object objVal = req.getValue();

                if (objVal != null) {
                    if (objVal instanceof Boolean)
                        value = String.valueOf(objVal);
                    else if (objVal instanceof String)
                        value = (String) req.getValue();

                    if (Util.isNotNullOrEmpty(value)) {
                        // These two are handled elsewhere: the site collection is not a group
                        // field, and Azure AD groups go through addRemoveAzureADGroups.
                        if ("SiteCollection".equalsIgnoreCase(name) || "Azure AD Groups".equalsIgnoreCase(name)) // skip SiteCollection and Azure AD Groups
                            continue;
                        else if ("Title".equalsIgnoreCase(name))
                            jsonReqObject.put("Title", value);
                        else if ("AllowMembersEditMembership".equalsIgnoreCase(name)) {
                            // "Group Members" means members may edit membership. Any other value
                            // sends "false".
                            if ("Group Members".equalsIgnoreCase(value))
                                jsonReqObject.put(name, "true");
                            else
                                jsonReqObject.put(name, "false");
                        } else if ("OnlyAllowMembersViewMembership".equalsIgnoreCase(name)) {
                            // Here the mapping is inverted: "Everyone" means viewing is not
                            // limited to members, so "false" is sent. Any other value sends
                            // "true".
                            if ("Everyone".equalsIgnoreCase(value))
                                jsonReqObject.put(name, "false");
                            else
                                jsonReqObject.put(name, "true");
                        }
                        // Yes/No values are sent as true/false
                        else if ("Yes".equalsIgnoreCase(value))
                            jsonReqObject.put(name, "true");
                        else if ("No".equalsIgnoreCase(value))
                            jsonReqObject.put(name, "false");
                        else
                            jsonReqObject.put(name, value);
                    }
                }
            }
            // The type marker is added even when no attribute qualified. Because it is put last,
            // it overrides any request that happens to be named "odata.type".
            jsonReqObject.put("odata.type", "SP.Group");
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, jsonReqObject);
            return jsonReqObject;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    // Add/remove AzureAD group operation
    private void addRemoveAzureADGroups(final String groupUrl, final AttributeRequest req) {
        JoinPoint point = Factory.makeJP(ajc$tjp_37, this, this, groupUrl, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // This result is attached to the request only when at least one group failed.
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            List errorMsg = null;
            String tempMsg = null;

            Map mapOfGroups = getRequestedAzureGroupMap(groupUrl, req);

            // The keys come only from getRequestedAzureGroupMap, so they are always "Add" or
            // "Remove".
            for (String key : (Iterable<String>) (Iterable) Util.safeIterable(mapOfGroups.keySet())) {
                List azureGroups = (List) mapOfGroups.get(key);
                for (String group : (Iterable<String>) (Iterable) Util.safeIterable(azureGroups)) {
                    String grpLoginName = null;
                    try {
                        AttributeRequest grpReq = new AttributeRequest();
                        grpReq.setName("Groups");

                        if (key.equalsIgnoreCase("Add"))
                            grpReq.setOperation(ProvisioningPlan.Operation.Add);
                        else if (key.equalsIgnoreCase("Remove"))
                            grpReq.setOperation(ProvisioningPlan.Operation.Remove);

                        grpReq.setValue(groupUrl);

                        List lstReq = new ArrayList();
                        lstReq.add(grpReq);

                        ProvisioningResult tempResult = new ProvisioningResult();

                        // The login name is enclosed in brackets
                        int index = group.indexOf('[');
                        if (index >= 0)
                            grpLoginName = group.substring(index + 1, group.length() - 1);
                        else
                            grpLoginName = group;

                        if (Util.isNullOrEmpty(grpLoginName)) {
                            _log.error(() -> {
                                JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_54, null, null);
                                try {
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                            .traceMethodEntry(lambdaPoint);
                                    String msg = "LoginName not found";
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                            .traceMethodExit(lambdaPoint, msg);
                                    return msg;
                                } catch (Throwable t) {
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                            .traceMethodThrow(lambdaPoint, t);
                                    throw t;
                                }
                            });
                            throw new InvalidRequestException("error_Azure_group_login_name_missing");
                        }

                        // This is a final copy so the logging lambda can capture it; grpLoginName
                        // itself is reassigned above.
                        String groupLoginName = grpLoginName;
                        _log.debug(() -> {
                            JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_53, null, null, groupLoginName);
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodEntry(lambdaPoint);
                                String msg = "Azure AD group LoginName - " + groupLoginName;
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodExit(lambdaPoint, msg);
                                return msg;
                            } catch (Throwable t) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodThrow(lambdaPoint, t);
                                throw t;
                            }
                        });

                        // Each Azure AD group is provisioned as an account whose identity is its
                        // login name. Its single "Groups" request adds or removes it in the
                        // SharePoint group named by groupUrl.
                        tempResult = updateAccount(grpLoginName, lstReq);

                        List lstMsg = new ArrayList();

                        // Errors are taken from the returned result first. Only if it has none is
                        // the result attached to the "Groups" request consulted.
                        if (tempResult != null && !Util.isEmpty(tempResult.getErrors())) {
                            lstMsg = tempResult.getErrors();
                        } else {
                            tempResult = ((AttributeRequest) lstReq.get(0)).getResult();
                            if (tempResult != null && !Util.isEmpty(tempResult.getErrors()))
                                lstMsg = tempResult.getErrors();
                        }

                        if (!Util.isEmpty(lstMsg)) {
                            for (Message error : tempResult.getErrors()) {
                                if (Util.isNullOrEmpty(tempMsg))
                                    tempMsg = error.toString() + "\t";
                                else
                                    tempMsg += error.toString() + "\t";
                            }
                        }

                    } catch (Exception e) {

                        _log.error(() -> {
                            JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_52, null, null,
                                    new Object[] { req, group, e });
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodEntry(lambdaPoint);
                                String msg = "Failed to " + req.getOperation().toString() + " Azure AD group "
                                        + group + " - " + e.getMessage();
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodExit(lambdaPoint, msg);
                                return msg;
                            } catch (Throwable t) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodThrow(lambdaPoint, t);
                                throw t;
                            }
                        });

                        // Messages are joined with a tab after each one. A failing group does not
                        // stop the rest of the loop, so every failure ends up in the one message.
                        if (Util.isNullOrEmpty(tempMsg))
                            tempMsg = e.getMessage() + "\t";
                        else
                            tempMsg += e.getMessage() + "\t";
                    }
                }
            }
            // The request's result is replaced only when something failed. Otherwise it is left
            // untouched.
            if (Util.isNotNullOrEmpty(tempMsg)) {
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError(tempMsg);
                req.setResult(result);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e1) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
            throw e1;
        }
    }

    // Get the azure groups of a group in a map [Add/Remove, List of Azure Groups]
    private Map<String, List<String>> getRequestedAzureGroupMap(final String groupUrl, final AttributeRequest req) {
        JoinPoint point = Factory.makeJP(ajc$tjp_38, this, this, groupUrl, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map azureGroups = new HashMap();
            ResourceObject ro = null;
            List addAzureGroups = new ArrayList();
            List existingAzureADGroups = new ArrayList();
            List requestedAzureADGroups = new ArrayList();

            Object objVal = req.getValue();
            ProvisioningPlan.Operation op = req.getOperation();

            // Only a String or a List is read. Any other value type leaves the requested list
            // empty.
            if (objVal instanceof String) {
                requestedAzureADGroups.add((String) objVal);
            } else if (objVal instanceof List)
                requestedAzureADGroups.addAll((List<String>) objVal);

            // For an explicit Add or Remove, the requested groups are passed through unchanged
            // with no lookup. The key is present even when the list is empty.
            if (op == ProvisioningPlan.Operation.Add) {
                addAzureGroups.addAll(requestedAzureADGroups);
                azureGroups.put("Add", requestedAzureADGroups);
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, azureGroups);
                return azureGroups;
            } else if (op == ProvisioningPlan.Operation.Remove) {
                azureGroups.put("Remove", requestedAzureADGroups);
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, azureGroups);
                return azureGroups;
            } else {

                try {
                    ro = getObject("group", groupUrl, null);
                } catch (ConnectorException e) {
                    _log.error(() -> {
                        JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_51, null, null, e);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodEntry(lambdaPoint);
                            String msg = "Failed to get existing Azure AD Groups - " + e.getMessage();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodExit(lambdaPoint, msg);
                            return msg;
                        } catch (Throwable t) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodThrow(lambdaPoint, t);
                            throw t;
                        }
                    });
                }

                if (ro != null)
                    existingAzureADGroups = (List) ro.get("Azure AD Groups");

                // A null value requests nothing, so every existing group ends up under "Remove".
                if (objVal != null) {
                    if (!Util.isEmpty(existingAzureADGroups)) {
                        // For example, existing [A, B] and requested [B, C] give Add [C] and
                        // Remove [A]. Groups already present are dropped from the existing list so
                        // that they are not removed.
                        for (String group : (Iterable<String>) (Iterable) Util.safeIterable(requestedAzureADGroups)) {
                            if (!existingAzureADGroups.contains(group))
                                addAzureGroups.add(group);
                            else
                                existingAzureADGroups.remove(group); // if it exists then we need to remove it from existing azure group attribute.
                        }
                    } else if (!Util.isEmpty(requestedAzureADGroups))
                        addAzureGroups.addAll(requestedAzureADGroups);
                }

                // On this path a key is only added when its list is non-empty, so the map may hold
                // one key, both keys, or none.
                if (!Util.isEmpty(existingAzureADGroups))
                    azureGroups.put("Remove", existingAzureADGroups);

                if (!Util.isEmpty(addAzureGroups))
                    azureGroups.put("Add", addAzureGroups);

                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, azureGroups);
                return azureGroups;

            }
        } catch (Throwable e1) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
            throw e1;
        }
    }

}
