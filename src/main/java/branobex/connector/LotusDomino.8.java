package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;

import branobex.object.AttributeDefinition;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Pages through the shared collection dc. Each call handles at most pageSize documents and deletes
 * each one from the collection after reading it, so the next call's getFirstDocument starts where
 * the last page ended. stop is set once nothing remains.
 */
public class LotusDomino extends AbstractIQserviceConnector {

	private DocumentCollection dc;
	boolean stop;
	boolean fetchGroupsForAllUsernames;
	private int pageSize;

	private static ConnectorLogger log;

	private Map<String, Map<String, Object>> accounts;
	private Map<String, Map<String, Object>> groups;

	private void getAccounts() throws ConnectorException {

		{
			try {

				Document doc = dc.getFirstDocument();
				Document docTemp = null;
				java.util.Vector items = null;
				Map<String, Object> account = null;
				Item item = null;
				String fullName = "";
				AttributeDefinition attrDef = null;

				Name name = null;

				List<String> fullNameList = new ArrayList<String>();

				if (doc == null) {
					stop = true;
				} else {

					Schema schema = getSchema("account");

					// Accounts are keyed by FullName, so a later document with the same FullName
					// replaces the earlier entry.
					for (int i = 0; i < this.pageSize && dc.getCount() > 0 && doc != null; i++) {

						account = new HashMap<String, Object>();
						items = doc.getItems();
						// a document without FullName must not reuse the previous user's name
						fullName = "";

						// Populating FullName, UserName and CheckPassword
						// information in CORRECT order
						// Populating the FullName
						if (doc.getFirstItem("FullName") != null) {
							item = doc.getFirstItem("FullName");
							account = populateFullName(schema, item, account);
							if (account.get("FullName") != null) {
								fullName = (String) account.get("FullName");
							}
							// Taken out of the item list so the generic loop below does not map
							// FullName a second time.
							items.removeElement(item);
							// Populating the UserName
							account = populateUserName(schema, item, account);
							if (fetchGroupsForAllUsernames) {
								// With the flag set, groups are looked up for every value of the
								// FullName item, not only the one stored on the account.
								fullNameList = item.getValues();
							} else { 
								fullNameList.clear();
								fullNameList.add(fullName);
							}
						}

						final String displayFullName = fullName;
						log.debug(() -> "Populating the account attributes of the user: " + displayFullName);
						for (int j = 0; j < items.size(); j++) {
							item = (Item) items.get(j);
							try {
								if (!item.getName().equalsIgnoreCase("CheckPassword")) {
									// Getting all the other attributes defined
									// in Schema
									account = populateAttributeDetails(schema, item, account);
								} else {
									// Populating the CheckPassword
									account = validateCheckPassword(schema, item, account);
									// CheckPassword is validated first and then also mapped like
									// any other schema attribute.
									account = populateAttributeDetails(schema, item, account);
								}
							} catch (NotesException e) {
								// attribute cannot be read for whatever reason,
								// we can skip it
								final String itemName = item.getName(); // final
																		// for
																		// lambda
								log.error(
										() -> "Exception occurred while fetching the details of the attribute " + itemName + " for user :" + displayFullName + ". Skipping this attribute. " + e.getMessage());
							}

						}

						if (!account.isEmpty()) {
							// Documents with no FullName are dropped. Only accounts with a
							// non-empty NoteID reach the accounts map.
							if (!fullName.equalsIgnoreCase("")) {
								// Populating the Groups
								attrDef = schema.getAttributeDefinition("Groups");
								if (attrDef != null) {
									if (!fullNameList.isEmpty()) {
										account = populateAccountGroups(account, fullNameList, false);
									}
								}

								// populating NOTEID
								String noteID = doc.getNoteID();
								if (noteID != null && !noteID.equalsIgnoreCase("")) {
									account.put("NOTEID", noteID);
									accounts.put(fullName, account);
								}
							}
						}

						docTemp = doc;
						// The next document is read while the current one is still in the
						// collection. On the last slot of a page no next document is read, and the
						// loop ends on its counter.
						if (i < pageSize - 1) {

							// Get the next document in document collection
							doc = dc.getNextDocument();

						}

						// Delete Document from Document Collection
						try {
							if (docTemp != null) {
								dc.deleteDocument(docTemp);
							}

						} catch (NotesException e) {
							log.error(() -> "Exception during dc.deleteDocument - " + e.text);

						}

						// stop tells the caller the collection is exhausted, either because the
						// count reached zero or because there is no next document.
						if ((dc.getCount() == 0 || doc == null)) {
							log.info(() -> "inside if(dc.getCount() == 0), there are no more document/accounts present in document collection for aggregation");
							stop = true;
							break;
						}

					}

				}

			} catch (NotesException e) {
				// Only the Notes error text is passed on, and the original exception is not
				// chained.
				log.error(() -> "Notes Exception occurred in getAccounts() method. " + e.text);
				throw new ConnectorException(e.text);

			} catch (Exception e) {
				log.error(() -> "Exception occurred occurred in getAccounts() method." + e);
				throw new ConnectorException(e);
			}
		}
	}

	private void getGroups() throws GeneralException {

		{
			try {

				Document doc = dc.getFirstDocument();
				Document docTemp = null;
				java.util.Vector items = null;
				Map<String, Object> group = null;
				Item item = null;
				AttributeDefinition attrDef = null;
				Vector values = null;

				String value = "";
				String listName = null;
				if (doc == null) {
					this.stop = true;
				} else {

					Schema schema = this.getSchema("group");

					for (int i = 0; i < this.pageSize && dc.getCount() > 0 && doc != null; i++) {

						items = doc.getItems();
						group = new HashMap<String, Object>();

						// Populating the NoteID
						if (Util.isNotNullOrEmpty(doc.getNoteID())) {
							group.put("NOTEID", doc.getNoteID());
						}

						for (int j = 0; j < items.size(); j++) {

							item = (Item) items.get(j);

							// Populating the ListName
							if (item.getName().equalsIgnoreCase("ListName")) {

								listName = item.getValueString();
								group.put(item.getName(), listName);

							}

							// getGroupType
							else if (item.getName().equalsIgnoreCase("GroupType")) {

								// Codes 0 to 4 become readable labels. Any other code leaves
								// GroupType out of the group.
								if (item.getValueString().equalsIgnoreCase("0")) {

									value = "Multi-purpose";
									group.put(item.getName(), value);

								}
								if (item.getValueString().equalsIgnoreCase("1")) {
									value = "Mail only";
									group.put(item.getName(), value);
								}
								if (item.getValueString().equalsIgnoreCase("2")) {

									value = "Access Control List only";
									group.put(item.getName(), value);

								}
								if (item.getValueString().equalsIgnoreCase("3")) {

									value = "Deny List only";
									group.put(item.getName(), value);

								}
								if (item.getValueString().equalsIgnoreCase("4")) {
									value = "Servers only";
									group.put(item.getName(), value);
								}

							} else if (item.getName().equalsIgnoreCase("GroupName")) {
								group.put(item.getName(), item.getValueString());
							} else {
								// Populating the other attributes
								attrDef = schema.getAttributeDefinition(item.getName());
								// multi-valued attributes keep all their values
								if (attrDef != null && attrDef.isMulti()) {
									// Multi-valued schema attributes keep the whole value list.
									// All other items are stored as a single string.
									group.put(item.getName(), item.getValues());
								} else {
									group.put(item.getName(), item.getValueString());
								}

							}

						}

						if (!group.isEmpty()) {

							// Groups are keyed by ListName, so a duplicate ListName replaces the
							// earlier group.
							groups.put(listName, group);
						}

						docTemp = doc;
						if (i < pageSize - 1) {

							// Get the next document in document collection
							doc = dc.getNextDocument();

						}

						// Delete Document from Document Collection
						try {
							// A document already marked deleted is not deleted a second time.
							if (docTemp != null && !docTemp.isDeleted()) {
								dc.deleteDocument(docTemp);
							}

						} catch (NotesException e) {
							log.error(() -> "Exception during dc.deleteDocument - " + e.text);
						}

						if (dc.getCount() == 0 || doc == null) {

							log.info(() -> "inside if(dc.getCount() == 0), there are no more documents/groups present in document collection for aggregation");
							this.stop = true;
							break;

						}

					}
				}
			} catch (NotesException e) {
				log.error(() -> "Notes Exception occurred in getGroups() method." + e.text);
				throw new GeneralException(e.text);

			} catch (Exception e) {

				log.error(() -> "Exception occurred occurred in getGroups() method." + e);
				throw new GeneralException(e);
			}

		}
	}
}
