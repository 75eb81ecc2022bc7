package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {

	private String _accessToken;
	private static ConnectorLogger _log;
	
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
		ProvisioningResult connectionResult = new ProvisioningResult();
		if (plan != null) {
			try {
				// Only the logging form of the plan is serialized, and a failure to serialize
				// never stops provisioning.
				final String planToXml = ProvisioningPlan.getLoggingPlan(plan).toXml();
				_log.debug(() -> {
					return "provisioning plan: \n" + planToXml;
				});
			} catch (Throwable ex) {
				_log.error(() -> {
					return "Unable to serialize plan";
				});
			}

			List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
			List<ProvisioningPlan.AccountRequest> tempAccRequest = new ArrayList<ProvisioningPlan.AccountRequest>();
			boolean isPreScriptConfigured = false;
			if (requests != null) {
				// The token is fetched only when none is held yet; a failure here is printed and
				// provisioning still goes ahead.
				if (Util.isNullOrEmpty(_accessToken)) {
					try {
						initialise();
						generateAccessToken();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				for (ProvisioningPlan.AbstractRequest req : Util.safeIterable(requests)) {
					ProvisioningPlan.ObjectOperation operation = req.getOp();
					Schema schema = getSchema(req);
					String objectType = schema.getObjectType();
					// These checks run outside the try block, so an unsupported operation ends the
					// whole plan instead of failing just this request.
					if ((operation == ProvisioningPlan.ObjectOperation.Delete
							&& objectType.equalsIgnoreCase("account"))
							|| operation == ProvisioningPlan.ObjectOperation.Enable
							|| operation == ProvisioningPlan.ObjectOperation.Disable) {
						throw new ConnectorException(operation.toString() + " operation is not supported by the connector");
					}

					ProvisioningResult result = null;
					try {
						String nativeIdentity = req.getNativeIdentity(); // Id of the account/group to be
																			// updated
						_log.info(() -> {
							return "Handling provisioning request for id:" + nativeIdentity;
						});

						ProvisioningPlan.ObjectOperation op = req.getOp();

						Map<String, Object> Data = new HashMap<String, Object>();
						IncludeRules(op.toString(), Data);

						if (Data.containsKey("preScript")) {
							_log.debug(() -> {
								return "Application has PreScript configured for the requested operation";
							});
							Data.put("Request", (Object) req);
							
							RpcResponse iqserviceResponse = callIQService(Data, "runBeforeScript");
							if (null != iqserviceResponse) {
								Map responseAttrbutes = iqserviceResponse.getResultAttributes();
								if (!Util.isEmpty(responseAttrbutes)) {
									if (responseAttrbutes.get("updated_request") != null) {
										// From here the script's request drives this iteration:
										// attribute requests and the target identity come from it,
										// but op and objectType still come from the original
										// request.
										req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");
										if (req != null && req instanceof ProvisioningPlan.AccountRequest) {
											isPreScriptConfigured = true;
										}
									}
								}
							}
						}

						List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();

						if (op == ProvisioningPlan.ObjectOperation.Create) {
							result = create(req, attrRequests);
							if (result.isFailed()) {
								_log.info(() -> {
									return "Create Account operation failed";
								});
							}
						} else if (op == null || op == ProvisioningPlan.ObjectOperation.Modify) {
							if (objectType.equalsIgnoreCase("account")) {
								result = updateAccount(req.getNativeIdentity(), attrRequests);
								if (result.isFailed()) {
									_log.info(() -> {
										return "Update Account operation failed";
									});
								}
							} else {
								result = updateGroup(req.getNativeIdentity(), attrRequests);
								if (result.isFailed()) {
									_log.info(() -> {
										return "Update Group operation failed";
									});
								}
							}
						} else if (op == ProvisioningPlan.ObjectOperation.Delete) {
							// Only group deletes get here, because account deletes are rejected
							// above.
							result = deleteGroup(req);
						}

						if (result.isCommitted()) {
							_log.info(() -> {
								return "Account Updated Successfully";
							});
						}

						if (result != null && result.getStatus() == "failed") {
							List<Message> errors = result.getErrors();
							for (Message msg : errors) {
								// Stop at the first error that should be retried
								if (shouldRetry(null, msg.getMessage(), result)) {
									break;
								}
							}
						}

						// The result is set before the post-script runs, so the script receives
						// the outcome together with the request.
						req.setResult(result);
						if (Data.containsKey("postScript")) {
							_log.debug(() -> {
								return "Application has PostScript configured for the requested operation";
							});
							Data.put("Request", (Object) req);
							RpcResponse iqserviceResponse = callIQService(Data, "runAfterScript");
							if(null != iqserviceResponse) {
								Map responseAttrbutes = iqserviceResponse.getResultAttributes();
								if (!Util.isEmpty(responseAttrbutes)) {
									if (responseAttrbutes.get("updated_request") != null) {
										req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");
									}
								}
								if(iqserviceResponse.hasMessages() == true){
									List<String> resultMessages = (List<String>) iqserviceResponse.getMessages();
									for (String warn : resultMessages) {
										if (Util.isNotNullOrEmpty(warn)) {
											result.addWarning(warn);
										}
									}
								}
							}
						}
					} catch (Throwable t) {
						// Any failure becomes an error result on this request, and the loop moves
						// on to the next one.
						result = new ProvisioningResult();
						result.addError(t);
						shouldRetry(null, t.getMessage(), result);
						req.setResult(result);
						connectionResult = result;
						final Throwable threwable = t;
						_log.error(() -> {
							return threwable.getMessage();
						});
					} finally {
						// This collects req as it stands after any pre- or post-script replaced
						// it, which is the version written back to the plan.
						if (req != null && req instanceof ProvisioningPlan.AccountRequest) {
							tempAccRequest.add((ProvisioningPlan.AccountRequest) req);
						}
						closeHttpClient();
					}
					// The method returns the result of the last request only; each request's own
					// result is kept on that request.
					connectionResult = result;
				}
              	// The plan's account requests are replaced only when a pre-script returned an
              	// account request, so the plan carries the script's versions; requests that are
              	// not account requests are never in this list.
              	if (isPreScriptConfigured) {
					plan.setAccountRequests(tempAccRequest);
					isPreScriptConfigured = false;
				}
			} else {
				_log.error(() -> {
					return "ProvisioningPlan does not contain request object";
				});
				throw SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_plan_without_request"));

			}

		} else {
			_log.error(() -> {
				return "ProvisioningPlan is null";
			});
			throw SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_plan_without_request"));
		}
		return connectionResult;
	}
	
	/**
	 * An AccountRequest maps to the account schema and every other request type maps to the group
	 * schema.
	 */
	private Schema getSchema(ProvisioningPlan.AbstractRequest req) {
		Schema schema;
		if (req instanceof ProvisioningPlan.AccountRequest) {
			schema = getApplication().getSchema("account");
		} else {
			schema = getApplication().getSchema("group");
		}
		return schema;
	}
	
	
    /**
     * This method executes RPC type of service in client server 
     * framework for scriptexecutor. 
     * 
     * @param attributes 
     * @param scriptType
     * @return RpcResponse
     * @throws Exception
     */
    public RpcResponse callIQService(Map<String, Object> attributes, String scriptType) throws Exception {
        final RPCService service = getService();
        final RpcRequest request = new RpcRequest("ScriptExecutor", scriptType, attributes);
        final RpcResponse response = service.execute(request);
        return response;
    }
    
	/**
	 * This Method includes the attached rules of the operation and encodes 
	 * the password of rule/app , later pass it to the IQService using map object
	 */
	private void IncludeRules(String operation, Map<String,Object> Data) throws Exception {
		String strOperation="";
		if (getAttributes().containsKey("nativeRules")) {
			strOperation = operation;
			
			// Keys are built from the operation name, for example "rule_type_before_Create", and
			// compared ignoring case; when several rules match, the last one wins.
			String strPreScriptType = "rule_type_before_" + strOperation;
			String strPostScriptType = "rule_type_after_" + strOperation;

			for (Object strRuleName : (ArrayList<Object>) getAttributes().get("nativeRules")) {
				Rule ruleObj = (Rule) this.getConnectorServices().getObject(Rule.class, (String) strRuleName);
				if (ruleObj != null) {
					// The rule is deep-copied, so the password replacement below is made on the
					// copy and not on the rule object that was looked up.
					Rule rule = (Rule) this.getConnectorServices().deepCopy(ruleObj);
					Rule.Type ruleType = rule.getType();
					String password = (String) rule.getAttributeValue("password");
					if (password != null) {
						rule.setAttribute("password",
								RPCService.encode(getConnectorServices().decrypt(password)));
					}

					if ((ruleType.getMessageKey()).equalsIgnoreCase(strPreScriptType)) {
						Data.put("preScript", rule);
					} else if ((ruleType.getMessageKey()).equalsIgnoreCase(strPostScriptType)) {
						Data.put("postScript", rule);
					}
				}
			}
			// The Application entry is added only when nativeRules is configured.
			Map<String, Object> app = new HashMap<String, Object>();
			app = EncodePasswords();
			Data.put("Application", app);
		}
	}

	/**
	 * This Method encodes the password and client secret in a copy of the application attributes
	 */
	private Map<String,Object> EncodePasswords() throws Exception{
		Map<String, Object> app = new HashMap<String, Object>();
		Application appObj = (Application) this.getConnectorServices().deepCopy(getApplication());
		app = appObj.getAttributes();
		if (app.get("password") != null) {
			String encodedValue = RPCService.encode((app.get("password")).toString());
			app.put("password", encodedValue);
		}
		if (app.get("client_Secret") != null) {
			String encodedValue = RPCService.encode((app.get("client_Secret")).toString());
			app.put("client_Secret", encodedValue);
		}
		return app;
	}
	
	/**
	 * The cause is preferred over the exception's own message, and toString is the fallback when
	 * there is no message.
	 */
	public String getExceptionMessage(Exception expObj) {
		String message = null;
		if (expObj.getCause() != null) {
			message = expObj.getCause().toString();
		} else if (expObj.getMessage() != null) {
			message = expObj.getMessage();
		} else {
			message = expObj.toString();
		}

		return message;
	}

	
}
