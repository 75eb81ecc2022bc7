/*
 * Reads one account or group from a Domino database, turns the matching document's items into an
 * attribute map and converts that map to a ResourceObject whose UUID is the note ID. getObject
 * calls init only when no valid session exists, and recycles the session in finally only when this
 * call opened it. Accounts are looked up by note ID and fall back to getObjectFullName with the
 * abbreviated identity. Groups are found by a ListName query. The instance fields session,
 * database, dc, formula, userFullName and vectorFullName carry state between this method and its
 * helpers.
 */
package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class LotusDomino  extends AbstractIQserviceConnector{

	private static ConnectorLogger log = ConnectorLogger
			.getLogger(LotusDomino.class.getName());

	private static final String GROUPS = "Groups";

	private static final String LISTNAME = "ListName";

	private static final String CHECK_PASSWORD = "CheckPassword";

	private static final String FULL_NAME = "FullName";

	private static final String DISABLED = "IIQDisabled";

	private static final String GROUPNAME = "GroupName";

	/**
	 * When true, group membership is looked up for every FullName value; when false, only for the
	 * abbreviated name taken from the item's value string.
	 */
	boolean fetchGroupsForAllUsernames = false;

	/**
	 * Compared case-insensitively: "N" runs database.search, "Y" sets formula and calls
	 * getFTSearch, and any other value runs neither search.
	 */
	private String indxDb;

	private Session session;

	private Database database;

	/**
	 * Assigned only on the "Y" group path, just before getFTSearch is called.
	 */
	private String formula;

	/**
	 * Holds the result of the most recent group search, kept on the instance rather than locally.
	 */
	private DocumentCollection dc;

	private String userFullName;

	private Vector<String> vectorFullName;
	
	
 /**
 * This function fetch the objects.

 * @param objectType the object type, "account" or "group"
 * @param identity the note ID of an account or the list name of a group
 * @param options the options
 * @return the object found, or null for any other object type
 * @throws SchemaNotDefinedException
 * @throws ObjectNotFoundException
 * @throws ConnectionFailedException
 * @throws ConnectorException
 * 
 */
public ResourceObject getObject(final String objectType, final String identity,
			final Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException,
			ConnectionFailedException, ConnectorException {
		// Records whether this call created the session, so the finally block recycles only that
		// session and leaves an already valid session open.
		boolean isSessionOpened = false;
		try {
			if ((session == null) || (!session.isValid())) {
				log.debug(() -> {return "Before init";});
				init();
				isSessionOpened = true;
			}
			Schema schema = getSchema(objectType);
			AttributeDefinition attr = null;
			// Starts empty, so group membership is skipped for accounts that have no FullName
			// item.
			List<String> vectorFullName2 = new ArrayList<String>();

			if (objectType.equalsIgnoreCase("account")) {
				log.debug(() -> {return "Identity attribute - " + identity;});
					// A null result means the identity is not a known note ID, and the method
					// falls back to a name lookup below.
					Document doc = database.getDocumentByID(identity); 
					if(doc != null) {
						log.debug(() -> {return "After doc != null";});
						Vector items = null;
						Map<String, Object> account = new HashMap<String, Object>();
						items = doc.getItems();
						for (int x = 0; x < items.size(); x++) {
							Item item = (Item) items.get(x);
							try{
								if (item.getName().equalsIgnoreCase(FULL_NAME)) {
									Name name = null;
									// Turns a hierarchical name into its short form, so a value
									// like CN=Ann Lee/O=Acme becomes Ann Lee/Acme.
									name = session.createName(item.getValueString());
									userFullName = name.getAbbreviated();
									account.put(item.getName(), userFullName);
									account = populateUserName(schema, item, account);
								vectorFullName = new Vector<String>();
								vectorFullName = doc.getItemValue(FULL_NAME);
								if (fetchGroupsForAllUsernames) {
									// Both variables refer to the same Vector, so group lookup
									// sees every FullName value.
									vectorFullName2 = vectorFullName;
								} else {
									vectorFullName2.clear();
									vectorFullName2.add(userFullName);
								}
	
								// stops at the first disabled name
								for (int i = 0; i < vectorFullName.size(); i++) {
									int isDisabled = 0;
	
									// A result above zero marks the account disabled, and the loop
									// then stops because one disabled name is enough.
									isDisabled = checkIfDisabled((String) vectorFullName.get(i));
	
									if (isDisabled > 0) {
											account.put(DISABLED, true);
											log.debug(() -> {return "User is disabled";});
											break;
										}
								}
	
							} else if (item.getName().equalsIgnoreCase(
									CHECK_PASSWORD)) {
								// The CheckPassword item is validated first and then also stored
								// like any other attribute.
								account = validateCheckPassword(schema, item,
										account);
								account = populateAttributeDetails(schema, item,
										account);
							} else {
								account = populateAttributeDetails(schema, item,
										account);
							}
						} catch (NotesException e) {
							// A failure on one item is logged and the loop moves on, so one bad
							// item does not lose the whole account.
							String itemName = item.getName();
							log.error(() -> {return "Exception occurred while fetching the details of the attribute "
									+ itemName + ". Skipping this attribute. " +e.getMessage();});
						}
					}
						attr = schema.getAttributeDefinition(GROUPS);
						// Groups are added only when the schema defines a Groups attribute and at
						// least one name was collected.
						if (attr != null && !vectorFullName2.isEmpty()) {
							account = populateAccountGroups(account, vectorFullName2,
								false);
					}
					// An empty map, for example a document with no readable items, falls through
					// to the lookup by abbreviated name.
					if (account.size() > 0) {
							account.put("NOTEID", doc.getNoteID());
							ResourceObject ro = defaultTransformObject(schema,
									account);
							ro.setUuid(doc.getNoteID());
							return ro;
					}
					Name name = session.createName(identity);
					return getObjectFullName(objectType, name.getAbbreviated(), options);
				} else {
					Name name = session.createName(identity);
					return getObjectFullName(objectType, name.getAbbreviated(), options);
				}
			} else if (objectType.equalsIgnoreCase("group")) {

				// escape backslashes and quotes for the quoted string literal
				String listName = identity == null ? null
						: identity.replace("\\", "\\\\").replace("\"", "\\\"");
				if(indxDb.equalsIgnoreCase("N")){
					log.debug(() -> {return "Before search";});
					// The escaping keeps quotes inside the literal, so an identity of Sales"East
					// gives the query ListName = "Sales\"East".
					dc = database.search("ListName = \"" + listName + "\"");
					log.debug(() -> {return "After search";});
				}else if(indxDb.equalsIgnoreCase("Y")) {
					formula = "[ListName] = \"" + listName + "\"";
					log.debug(() -> {return "Before getFTSearch";});
					 dc = getFTSearch();
					 log.debug(() -> {return "After getFTSearch";});
				}
					
					 Document doc = dc.getFirstDocument();
					 Vector items = null;
					 Map<String, Object> account = new HashMap<String, Object>();
					 Vector values = null;
					 // No matching group ends in ObjectNotFoundException, which the handler below
					 // logs and wraps again.
					 if (doc == null) {
						throw new ObjectNotFoundException();
					}
					items = doc.getItems();
					account.put("NOTEID", doc.getNoteID());
					for (int x = 0; x < items.size(); x++) {
						Item item = (Item) items.get(x);
						// Values "0" to "4" are replaced with readable labels, and any other
						// GroupType value adds no entry.
						if (item.getName().equalsIgnoreCase("GroupType")) {
							if (item.getValueString().equalsIgnoreCase("0")) {
								account.put(item.getName(), "Multi-purpose");
							}
							if (item.getValueString().equalsIgnoreCase("1")) {
								account.put(item.getName(), "Mail only");
							}
							if (item.getValueString().equalsIgnoreCase("2")) {
								account.put(item.getName(), "Access Control List only");
							}
							if (item.getValueString().equalsIgnoreCase("3")) {
								account.put(item.getName(), "Deny List only");
							}
							if (item.getValueString().equalsIgnoreCase("4")) {
								account.put(item.getName(), "Servers only");
							}
						} else if (item.getName().equalsIgnoreCase(GROUPNAME)) {
							account.put(item.getName(), item.getValueString());
						} else if (item.getName().equalsIgnoreCase(LISTNAME)) {
						account.put(item.getName(), item.getValueString());
						} else {
							// Items the schema does not mark as multi-valued are stored as one
							// string, while multi-valued items keep the full Vector from
							// getValues.
							attr = schema.getAttributeDefinition(item.getName());
							if ((attr == null) || (!attr.isMulti())) {
							account.put(item.getName(), item.getValueString());
					}
					else {
						account.put(item.getName(), item.getValues());
					}
					}
				}
					 
				  if (account.size() > 0) 
				  { 
					  account.put("NOTEID", doc.getNoteID());
					  ResourceObject ro =defaultTransformObject(schema, account);
					  ro.setUuid(doc.getNoteID());
					  return ro; 
				  } 
					else 
					{ 
						throw new ObjectNotFoundException(); 
					} 
			}

		} catch (NotesException e) {
			log.error(() ->{return "Notes Exception occurred."+e.text;});
			// For Notes error id 4323, the method retries as an account lookup by the raw identity
			// with null options, and every other id becomes a ConnectorException carrying e.text.
			if(e.id == 4323)
			{ // 4323 may come from a forgot password operation
				log.debug(()->{return "Can be a forgot Password operation" +e;});
				return getObjectFullName("account", identity, null);
			} else {
				throw new ConnectorException(e.text);
			}
		} catch (ObjectNotFoundException e1) {
			String e1Get = e1.getMessage();
			log.error(() ->{return "Notes Exception occurred for object not found" + e1Get;});
			throw new ObjectNotFoundException(e1);
		} catch (Exception e2) {
			log.error(()->{return "Exception occurred." +e2;});
			throw new ConnectorException(e2);
		} finally {
			// Errors during recycle are only logged, so they never replace the returned object or
			// the exception already being thrown.
			try {
				if (isSessionOpened && (session != null)) {
					session.recycle();
					log.debug(()->{return "Session closed successfully";});
				}
			} catch (NotesException e) {
				log.error(()->{return "Notes Exception occurred while closing session " +e.text;});
			} catch (Exception ex) {
				log.error(()->{return "Exception occurred while closing session " +ex;});
			}
		}
		return null;
	}
	
}
