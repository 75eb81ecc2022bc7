package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Session;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.ProvisioningPlan;
import branobex.tools.Util;

/**
 * Connector for Lotus Domino. The shown part applies group adds and removes from a provisioning
 * plan through the Domino administration process.
 */
public class LotusDomino extends AbstractIQserviceConnector
{
	private String serverName;
	private Session session;
	private Database database;
	@SuppressWarnings("rawtypes")
	private DocumentCollection      dc;
	/**
	 * Must be set before handleGroupRequest runs. It is the only member name sent to
	 * addGroupMembers, and it counts toward the size estimate.
	 */
	private String userFullName;
	/**
	 * Byte limit for a group's Members item. Zero or less turns off both the group lookup and the
	 * size check, so groups are added without being searched.
	 */
	private int memberSize;
	private static ConnectorLogger 	log;
	private Map<String, Map<String, Object>> groups;
	/**
	 * Static trace points, one per traced method or debug message. Each is turned into a JoinPoint
	 * through Factory.makeJP.
	 */
	private static JoinPoint.StaticPart handleGroupRequestPoint;
	private static JoinPoint.StaticPart afterRemoveAccountPoint;
	private static JoinPoint.StaticPart removedFromGroupPoint;
	private static JoinPoint.StaticPart removeConnectionStartPoint;
	private static JoinPoint.StaticPart afterAddAccountPoint;
	private static JoinPoint.StaticPart addedToGroupPoint;
	private static JoinPoint.StaticPart addingToGroupsPoint;
	private static JoinPoint.StaticPart adminProcessCreatedPoint;
	private static JoinPoint.StaticPart addConnectionStartPoint;
	private static JoinPoint.StaticPart groupNotFoundPoint;
	private static JoinPoint.StaticPart groupTooLargePoint;
	private static JoinPoint.StaticPart memberAttributeSizePoint;
	private static JoinPoint.StaticPart afterSearchPoint;
	private static JoinPoint.StaticPart beforeSearchPoint;
	private static JoinPoint.StaticPart fullNameNullPoint;

	// Handle group requests from the plan for real time group changes
	private void handleGroupRequest(ProvisioningPlan.AccountRequest accountReq) throws Exception{
		// The join point carries accountReq so the entry trace records the argument.
		JoinPoint joinPoint = Factory.makeJP(handleGroupRequestPoint, this, this, accountReq);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
			if (accountReq != null) 
			{
				List attrReq = accountReq.getAttributeRequests();
				ListIterator iterator = attrReq.listIterator();
				ProvisioningPlan.AttributeRequest attrRequest = null;
				// Checked before any request is examined. A missing full name fails the whole call
				// even when the plan holds only group removals or no group requests at all.
				if (Util.isNullOrEmpty(userFullName))
				{
					log.debug(() -> {

						JoinPoint joinPoint1 = Factory.makeJP(fullNameNullPoint, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
							String string = "User's Full Name is null.  Could not add entitlement";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
							return string;
						}
						catch (Throwable t) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
							throw t;
						}
					});
					throw new ConnectorException("User's Full Name is null.  Could not add entitlement");
				}

				// Handled group requests are removed from the plan
				while (iterator.hasNext()) 
				{
					attrRequest = (ProvisioningPlan.AttributeRequest) iterator.next();
					// Only "Groups" requests, matched case-insensitively, are handled. All other
					// attribute requests are left in the list.
					if (attrRequest.getOp().equals(ProvisioningPlan.Operation.Add) && attrRequest.getName().equalsIgnoreCase("Groups"))
					{
						Object group = attrRequest.getValue();
						List groupList = new ArrayList();
						// A single value is wrapped in a new list. A List value is used as the
						// same object.
						if (group instanceof List)
							groupList = (List) group;
						else
							groupList.add(group);

						if(memberSize > 0) 
						{
							for(int i = 0; i < groupList.size(); i++) 
							{
								log.debug(() -> {

									JoinPoint joinPoint1 = Factory.makeJP(beforeSearchPoint, null, null);
									try {
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
										String string = "Before search";
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
										return string;
									}
									catch (Throwable t) {
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
										throw t;
									}
								});
								// Search each requested group, escaping it for the formula
								String groupName = String.valueOf(groupList.get(i));
								// Backslashes must be doubled before quotes are escaped. Otherwise
								// the backslash added for each quote would be doubled too. For
								// example, a"b\c becomes a\"b\\c inside the quoted formula.
								dc = database.search("ListName = \"" + groupName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" );
								log.debug(() -> {

									JoinPoint joinPoint1 = Factory.makeJP(afterSearchPoint, null, null);
									try {
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
										String string = "After search";
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
										return string;
									}
									catch (Throwable t) {
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
										throw t;
									}
								});
								// Only the first matching document is inspected.
								Document docGroup = dc.getFirstDocument();
								Vector items = null;
								Vector members = null;
								if(docGroup != null) 
								{
									items = docGroup.getItems();
									for (int j=0; j<items.size(); j++) 
									{
										Item item = (Item) items.get(j);
										if (item.getName().equalsIgnoreCase("Members")) 
										{
											members = item.getValues();
											break;
										}
									}
									// If the Members item is missing or empty, the size check is
									// skipped and the add goes ahead.
									if(members != null && !members.isEmpty()) 
									{
										// Reject the add when the Members item would reach memberSize bytes
										String memberString = members.toString();
										memberString += userFullName;
										byte[] utf8Bytes = memberString.getBytes("UTF-8");
										final int memberLength = utf8Bytes.length;
										log.debug(() -> {
											JoinPoint joinPoint1 = Factory.makeJP(memberAttributeSizePoint, null, null, Conversions.intObject(memberLength));
											try {
												ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
												String string = "group Members attribute size is - " + memberLength;
												ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
												return string;
											}
											catch (Throwable t) {
												ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
												throw t;
											}
										});
										// Reaching the limit exactly is also rejected. With
										// memberSize 7, the 7-byte example above fails.
										if (memberLength >= memberSize) 
										{
											log.debug(() -> {

												JoinPoint joinPoint1 = Factory.makeJP(groupTooLargePoint, null, null);
												try {
													ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
													String string = "Member cannot be added to group, group size too large";
													ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
													return string;
												}
												catch (Throwable t) {
													ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
													throw t;
												}
											});
											// Every group in this request is checked before any is
											// changed, so a size or lookup failure leaves all of
											// them unmodified.
											throw new ConnectorException("Member cannot be added to group, group size too large.");
										}

									}
								} else 
								{
									log.debug(() -> {

										JoinPoint joinPoint1 = Factory.makeJP(groupNotFoundPoint, null, null, group);
										try {
											ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
											String string = "Group " + group + " not found";
											ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
											return string;
										}
										catch (Throwable t) {
											ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
											throw t;
										}
									});
									throw new ConnectorException("Group " + group + " not found");
								}
							}
						}
						log.debug(() -> {

							JoinPoint joinPoint1 = Factory.makeJP(addConnectionStartPoint, null, null);
							try {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
								String string = "Inside Add connection, before add account to group";
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
								return string;
							}
							catch (Throwable t) {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
								throw t;
							}
						});
						// One administration process for this request, bound to serverName.
						AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
						log.debug(() -> {

							JoinPoint joinPoint1 = Factory.makeJP(adminProcessCreatedPoint, null, null);
							try {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
								String string = "AdministrationProcess created successfully";
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
								return string;
							}
							catch (Throwable t) {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
								throw t;
							}
						});
						// The same one-element vector is reused for every group.
						Vector members = new Vector();
						members.add(userFullName);
						log.debug(() -> {

							JoinPoint joinPoint1 = Factory.makeJP(addingToGroupsPoint, null, null);
							try {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
								String string = "Adding user to groups";
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
								return string;
							}
							catch (Throwable t) {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
								throw t;
							}
						});
						for (int i=0; i<groupList.size(); i++) 
						{
							// Group values must be Strings here, or the cast throws. If a later
							// group fails, the groups before it in the list have already been
							// submitted.
							adminProcess.addGroupMembers((String)groupList.get(i), members);
							String displaygroup = (String)groupList.get(i);
							log.debug(() -> {

								JoinPoint joinPoint1 = Factory.makeJP(addedToGroupPoint, null, null, displaygroup);
								try {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
									String string = "Added user to group - " + displaygroup;
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
									return string;
								}
								catch (Throwable t) {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
									throw t;
								}
							});
						}
						log.debug(() -> {

							JoinPoint joinPoint1 = Factory.makeJP(afterAddAccountPoint, null, null);
							try {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
								String string = "After add account to group";
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
								return string;
							}
							catch (Throwable t) {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
								throw t;
							}
						});
						// Dropped from the list only after every group was submitted. A failure
						// above leaves the request in place.
						iterator.remove();
					} else {
						if (attrRequest.getOp().equals(ProvisioningPlan.Operation.Remove) && attrRequest.getName().equalsIgnoreCase("Groups")) 
						{
							log.debug(() -> {

								JoinPoint joinPoint1 = Factory.makeJP(removeConnectionStartPoint, null, null);
								try {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
									String string = "Inside Remove connection, before remove account from group";
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
									return string;
								}
								catch (Throwable t) {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
									throw t;
								}
							});
							Object group = attrRequest.getValue();
							List groupList;
							// A null value removes nothing, but the request is still dropped from
							// the list below.
							if(group != null) 
							{
								groupList = new ArrayList();
								if (group instanceof List) 
								{
									groupList = (List) group;
								} else 
								{
									// A value that is neither a List nor a String fails this cast.
									groupList.add((String) group);
								}
								for (String groups : (List<String>) groupList) 
								{
									// Removal does no existence or size check, unlike the add
									// path.
									removeConnection(groups);
									log.debug(() -> {

										JoinPoint joinPoint1 = Factory.makeJP(removedFromGroupPoint, null, null, groups);
										try {
											ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
											String string = "Removed user to group - " + groups;
											ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
											return string;
										}
										catch (Throwable t) {
											ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
											throw t;
										}
									});
								}
								log.debug(() -> {

									JoinPoint joinPoint1 = Factory.makeJP(afterRemoveAccountPoint, null, null);
									try {
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint1);
										String string = "After remove account from group";
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint1, string);
										return string;
									}
									catch (Throwable t) {
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint1, t);
										throw t;
									}
								});
							}
							// Runs whether or not a value was present.
							iterator.remove();
						}
					}
				}
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);

		}
		catch (Throwable t) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
			throw t;
		}
	}
}
