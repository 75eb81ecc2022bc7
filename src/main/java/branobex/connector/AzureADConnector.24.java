/*
 * Runs each request of a provisioning plan against the directory. For each request it can mask the
 * password and hand the request to a pre-script and a post-script through callIQService. It then
 * routes the request to a managed-identity service, to a channel or role service from
 * AzureServiceFactory, or to create, update, enable, disable or delete by operation. Every request
 * gets its own ProvisioningResult, and close() runs after each one. If a pre-script returned an
 * account request, the plan's account requests are replaced by the list collected during the loop.
 */
package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.AzureBaseService;
import branobex.connector.azuread.services.AzureManagedIdentityService;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class AzureADConnector extends AbstractIQserviceConnector {
     
	/**
	 * Set from the schema of the request being handled, so it holds the object type of the most
	 * recent request.
	 */
	private String _objectType;
	private static ConnectorLogger logger= ConnectorLogger.getInstance();
	private ConfigurationDetails configDetails = new ConfigurationDetails();
	/**
	 * Rebuilt at the start of every provision call from the "excludeAttributesFromProvisioning"
	 * list attribute.
	 */
	private ArrayList<String> excludeAttributeList;

	public ProvisioningResult provision(ProvisioningPlan plan)
			throws ConnectorException, GeneralException {
		// Runs before the plan is read, so configuration is in place for everything below.
		initialize();
		ProvisioningResult connectionResult = new ProvisioningResult();
		if (plan != null) {
			try {
				// Rendering failures are caught so that a plan that cannot be logged is still
				// provisioned.
				final String LogPlan=getLoggingPlan(plan).toXml();
				logger.info(()->"provisioning plan: \n" + LogPlan );
			} catch (Throwable t) {
				logger.error(() -> "Unable to serialize plan");
			}

			List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
			
			List <ProvisioningPlan.AccountRequest> tempAccRequest = new ArrayList();
			boolean isPreScriptConfigured=false;
			// Reset on each call so entries from an earlier plan do not carry over; a missing or
			// empty setting leaves it empty.
			excludeAttributeList = new ArrayList<String>();
			List lstExcludeAttribute = (ArrayList) getListAttribute("excludeAttributesFromProvisioning");
			if(!branobex.tools.Util.isEmpty(lstExcludeAttribute)) {
				Iterator it = lstExcludeAttribute.iterator();
				while(it.hasNext()) {
					excludeAttributeList.add((String)it.next());
				}
			}

			if (requests != null) {

				for (ProvisioningPlan.AbstractRequest req : requests) {

					ProvisioningResult result = null;
					try {
						
						String nativeID = req.getNativeIdentity();
						logger.info(()->"Handling provisioning request for id:" + nativeID);
						ProvisioningPlan.ObjectOperation op = req.getOp();

						// Checked before op.toString() is used below; the exception is caught
						// further down and recorded on this request only.
						if(null==op) {
							throw new ConnectorException("Operation is not set.Please provide valid operation.");
						}
						Map Data = new HashMap();
						// IncludeRules fills Data for this operation, and the "preScript" and
						// "postScript" keys decide whether each script runs.
						IncludeRules(op.toString(), Data);
						if (Data.containsKey("preScript")) {
						    logger.debug(()-> "Application has PreScript configured for the requested operation");
							String newPassword=getAndMaskPassword( req);
							
							Data.put("Request", req);

							RpcResponse iqserviceResponse = callIQService(Data,"runBeforeScript");
							if (iqserviceResponse != null) {
								Map responseAttrbutes = (Map) iqserviceResponse.getResultAttributes();
								if (!branobex.tools.Util.isEmpty(responseAttrbutes) && responseAttrbutes.get("updated_request") != null) {
									// A request returned by the script replaces the original for
									// the rest of this iteration: routing, result and collection
									// all use it.
									req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");

									if(req!=null && req instanceof ProvisioningPlan.AccountRequest) {
										// Once set, the flag stays true for the remaining requests
										// of this call.
										isPreScriptConfigured=true;
									}
								}
							}
							
							if (branobex.tools.Util.isNotNullOrEmpty(newPassword) && null != req.getAttributeRequest("password")) {
								req.getAttributeRequest("password").setValue(newPassword);
							}

						}
						
						Schema schema = getSchema(req);
						_objectType = schema.getObjectType();
						populateAttributeList(schema);

						// attribute requests used for create and update
						List attrRequests = req.getAttributeRequests();

						
						// Managed identities are provisioned through the resource management API.
						if (branobex.tools.Util.isNotNullOrEmpty(nativeID) && AzureUtils.isNativeIDManagedIdentity(nativeID)) {
							// get azure token
							AzureTokenService azureTokenService= new AzureTokenService(this,AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API);
							// This executor authenticates with a token for the resource management
							// API, not the default one.
							HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
							AzureManagedIdentityService azureManagedIdentityService=AzureManagedIdentityService.getAzureManagedIdentityService(this, configDetails);
							result = azureManagedIdentityService.provision(req,nativeID,httpRequestExecutor);
						}
						else if ("channel".equalsIgnoreCase(req.getType())) {
							AzureBaseService service = null;
							service = AzureServiceFactory.getService("channel",
									this);
							// The service is closed in finally even when init or provision throws.
							try {
								service.init(getSchema("channel"));
								result = service.provision(req);
							} finally {
								if (null != service)
									service.close();
							}
						}
						else if ("role".equalsIgnoreCase(req.getType())) {
							AzureBaseService service = null;
							service = AzureServiceFactory.getService("role",
									this);
							try {
								service.init(getSchema("role"));
								result = service.provision(req);
							} finally {
								if (null != service)
									service.close();
							}
						}
						else {
							// Requests that are not managed identities, channels or roles are
							// dispatched on their operation.
							if (op == ProvisioningPlan.ObjectOperation.Create) {
								result = create(req, attrRequests);
							} else if (op == null || op == ProvisioningPlan.ObjectOperation.Modify) {
								result = update(req, attrRequests);
							} else if (op == ProvisioningPlan.ObjectOperation.Enable) {
								result = enable(req);
							} else if (op == ProvisioningPlan.ObjectOperation.Disable) {
								result = disable(req);
							} else if (op == ProvisioningPlan.ObjectOperation.Delete) {
								result = delete(req);
							} else {
								throw new ConnectorException("Cannot determine action for object request");
							}
						}
						// For a failed result, its error messages are passed to shouldRetry in
						// order, stopping at the first one for which it returns true.
						if (result != null && result.getStatus() == "failed") {

							List errors = result.getErrors();
							for (Iterator iterator = branobex.tools.Util.safeIterable(errors).iterator(); iterator.hasNext();) {
								Message msg = (Message) iterator.next();
								if (shouldRetry(null, msg.getMessage(), result)) {
									break;
								}
							}
						}

						// The result is attached before the post-script runs, so the script
						// receives the outcome with the request.
						req.setResult(result);
						if (Data.containsKey("postScript")) {
							logger.debug(()-> "Application has PostScript configured for the requested operation");
							if(null!=req.getAttributeRequest("password")) {
								// The password is masked again so the post-script only ever sees
								// asterisks.
								req.getAttributeRequest("password").setValue("********");
							}

							Data.put("Request", req);
							RpcResponse iqserviceResponse = callIQService(Data,"runAfterScript");

							if (iqserviceResponse != null) {
								Map responseAttrbutes = (Map) iqserviceResponse.getResultAttributes();
								if (!branobex.tools.Util.isEmpty(responseAttrbutes) && responseAttrbutes.get("updated_request") != null) {
									req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");
								}
								// Script messages are added as warnings to this request's result,
								// and null or empty strings are skipped.
								if (iqserviceResponse.hasMessages()) {
									List resultMessages = iqserviceResponse.getMessages();
									for (Iterator i = resultMessages.iterator(); i.hasNext();) {
										String warn = (String) i.next();
										if (branobex.tools.Util.isNotNullOrEmpty(warn)) {
											result.addWarning(warn);
										}
									}
								}
							}
						}

					} catch (Throwable t) {
						// Any Throwable becomes an error result for this request, and the loop
						// moves on to the next request.
						result = new ProvisioningResult();
						result.addError(t);
						shouldRetry(null, t.getMessage(), result);

						req.setResult(result);
						connectionResult = result;
					} finally {
						//build the list for the account request
						if(req!=null && req instanceof ProvisioningPlan.AccountRequest) {
							// Every account request is collected, including one the script
							// replaced, so the list can stand in for the plan's own.
							tempAccRequest.add((ProvisioningPlan.AccountRequest) req);
						}
						close();
					}
					// the result of the last request is returned
					connectionResult = result;
				}
					// The plan is rewritten only when a pre-script returned an account request.
					if(isPreScriptConfigured) {
						plan.setAccountRequests(tempAccRequest);
						isPreScriptConfigured= false;
					}

					// The caller gets the result of the last request; an empty request list
					// returns the empty result created at the start.
					return connectionResult;
				}

				else {
					logger.error(()->"ProvisioningPlan dose not contain request object");
					throw new ConnectorException("ProvisioningPlan dose not contain request object");
				}
			} else {
				logger.error(()->"ProvisioningPlan is null");
				throw new ConnectorException("ProvisioningPlan is null");
			}
		  }
	
	/**
	 * Returns the clear-text password, or null when there is no password attribute, and leaves the
	 * mask on the request as a side effect.
	 */
	private String getAndMaskPassword(ProvisioningPlan.AbstractRequest req) {
		String newPassword=null;
		ProvisioningPlan.AttributeRequest pwdReq = req.getAttributeRequest("password");
		if (null!=pwdReq) {
			newPassword = (String) pwdReq.getValue();
			pwdReq.setValue("********");
	    }
		return newPassword;
	}

}
