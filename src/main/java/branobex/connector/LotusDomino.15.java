package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;

/**
 * Lotus Domino Identity IQ Provisioning Connector
 * 
 */
public class LotusDomino extends AbstractIQserviceConnector {

	private Session session;
	private String userFullName;
	private static ConnectorLogger log;

	/**
	 * One ProvisioningResult is shared by every request in the plan. It stays committed unless a
	 * failure or an error changes it, and a failure in any request shows on all of them.
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ObjectNotFoundException {

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		try {

			if (plan != null) {
				/* Create a deep copy, so we do not modify the actual plan */
				ProvisioningPlan planToLog = (ProvisioningPlan) getConnectorServices().deepCopy(plan);
				List<AbstractRequest> objects = planToLog.getAllRequests();

				/* Mask password values in the copy before it is logged */
				if (   Util.size(objects) > 0) {
					for (AbstractRequest req : objects) {
						List<AttributeRequest> attRequests = req.getAttributeRequests();
						if ((attRequests != null) && (attRequests.size() > 0)) {
							ListIterator<AttributeRequest> it = attRequests.listIterator();
							while (it.hasNext()) {
								AttributeRequest att = (AttributeRequest) it.next();
								// Names are matched without regard to case. "*password*" is
								// compared as literal text, not as a pattern.
								if ("password".equalsIgnoreCase(att.getName()) || "*password*".equalsIgnoreCase(att.getName())) {
									att.setValue("*****");
									if (att.getArgs() != null && att.getArgs().containsKey("currentPassword")) {
										att.getArgs().put("currentPassword", "*****");
									}
								}
								if ("UserIDFilePassword".equalsIgnoreCase(att.getName())) {
									att.setValue("*****");
								}
								if ("CertifierPassword".equalsIgnoreCase(att.getName())) {
									att.setValue("*****");
								}
								if ("AC_certifierPassword".equalsIgnoreCase(att.getName())) {
									att.setValue("*****");
								}
								if ("AC_currentCertifierPassword".equalsIgnoreCase(att.getName())) {
									att.setValue("*****");
								}
								if ("IDFilePassword".equalsIgnoreCase(att.getName())) {
									att.setValue("*****");
								}
								if ("AC_targetCertifierPassword".equalsIgnoreCase(att.getName())) {
									att.setValue("*****");
								}
								
								if ("IDFileCurrentPassword".equalsIgnoreCase(att.getName())) {
									att.setValue("*****");
								}
								
							}
						}
						
					}
				}

				final String planToXML = planToLog.toXml();
				log.debug(() -> "Provisioning plan: " + planToXML);

				List<AbstractRequest> objectsTest = plan.getAllRequests();
				boolean isSetOp = false;
				java.util.List<String> groupList = new ArrayList<String>();
				
				ProvisioningPlan.ObjectOperation op = null;
				log.debug(() ->"Before init");
				init();

				if (   Util.size(objectsTest) > 0) {
					for (AbstractRequest objectT : objectsTest) {

						try {
							// Requests are handled on a clone, but the outcome is still attached
							// to the original request below.
							AbstractRequest object = (AbstractRequest) objectT.cloneRequest();
							op = (ProvisioningPlan.ObjectOperation) object.getOp();
							// Every request other than Create looks the object up by native
							// identity before any change is made.
							if (! (op.equals(ProvisioningPlan.ObjectOperation.Create))) {
								if (object.isAccountRequest()) {
									// For get operation, it always look for native identity(full name)
									getObject("account", object.getNativeIdentity(), null);
								} else if (object.isGroupRequest()) {
									getObject("group", object.getNativeIdentity(), null);
								}
							}

							AttributeRequest request = object.getAttributeRequest("Groups");
							if (request != null) {
								if (op.equals(ProvisioningPlan.ObjectOperation.Create)) {
									create(object);
								} else {
									ProvisioningPlan.Operation operation = request.getOp();
									// A Set on Groups is not applied here. The non-null values of
									// the request's attributes are collected and applied once
									// after the loop.
									if (operation.equals(ProvisioningPlan.Operation.Set)) {
										log.debug(() ->"Set Operation");
										isSetOp = true;
										List<AttributeRequest> attRequests = object.getAttributeRequests();
										if (attRequests != null) {
								        	
											ListIterator<AttributeRequest> it = attRequests.listIterator();
											while (it.hasNext()) {
												AttributeRequest att = (AttributeRequest) it.next();
												String attrValue = (String) att.getValue();
												if (attrValue != null) {
													groupList.add((String) att.getValue());
												}
											}
								        	log.debug(() ->"Size of groupList - " + groupList.size());
										}

									} else {
										handleGroupRequest((AccountRequest)object);
										if (!(object.isEmpty())) {
											handleObjectRequest(object);
										}

									}
								}
							} else {
								handleObjectRequest(object);
							}
							
							// After a create, modify runs on the same request. Its failure only
							// adds a warning, and the account name is still reported.
							if (op.equals(ProvisioningPlan.ObjectOperation.Create)) {
								try {
									log.debug(() ->"Before modify operation");
									modify(object);
									log.debug(() ->"After modify operation");
								} catch (Exception e) {
									result.addWarning(e.getMessage());
								}
								if (object.isAccountRequest()) {
									result.setObject(getObjectFullName("account", userFullName, null));
								}
							}
						} catch (ObjectNotFoundException e) {
							String message = e.getMessage();
							log.debug(() ->e.getMessage() + message);

							result.setStatus("failed");
							// The outer handler catches this, so the remaining requests and the
							// deferred Set are skipped.
							throw new ObjectNotFoundException("Object does not exist");
						} catch (Exception e) {
							log.debug(() ->e.getMessage() + e);
							
							result.addError(e.toString());
							// Other failures add an error and let the loop go on with the next
							// request.
							shouldRetry(e, null, result);
						}
						objectT.setResult(result);
					}
					// This runs once for all collected groups, with whatever userFullName holds at
					// this point.
					if (isSetOp == true) {
						handleSetRequest(userFullName, groupList);
					}
				}
			}
		} catch (Exception e) {
			log.error(() ->e.getMessage() + e);
			
			result.addError(e.toString());
			shouldRetry(e, null, result);
		} finally {
			// The session is recycled whatever the outcome, and a failure while closing is only
			// logged.
			try {
				if (session != null) {
					session.recycle();
					log.debug(() -> "Session closed successfully");
				}
			} catch (NotesException e) {
				log.error(() -> "Notes Exception occurred closing  session for Provisioing operation " + e.text);
			} catch (Exception e) {
				log.error(() -> "Exception occurred closing session for Provisioing operation " + e);
			}
		}
		return result;
	}
	
}
