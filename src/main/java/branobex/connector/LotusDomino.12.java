package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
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
import branobex.object.Schema;

public class LotusDomino extends AbstractIQserviceConnector {

    boolean fetchGroupsForAllUsernames;
    private Session session;

    private Database database;
    /**
     * Set to true once every pending note ID has been processed.
     */
    boolean stop;
    boolean first;
    private String userFullName;
    private Vector<String> vectorFullName;
    private int pageSize;
    /**
     * The ID list is consumed in place by getDeltaData, which removes each ID once it has been
     * handled.
     */
    List<Integer> noteIDs;

    private static ConnectorLogger log;

    /**
     * Maps to hold account and group objects.
     */
    private Map<String, Map<String, Object>> accounts;
    private Map<String, Map<String, Object>> groups;

    /**
     * Method to get delta changes
     * @param objectType       Specify whether changes are being requested for account/group
     * @return Map of key and value pairs containing delta changes
     * @throws ConnectorException
     */

    private Map<String, Map<String, Object>> getDeltaData(String objectType) throws ConnectorException {
        int noteID = 0;
        String noteIDString = "";

         /*
          * Default result for delta data
          */
        Map result = null;
        AttributeDefinition attrDef = null;
        Vector formVector = null;
        Vector items = null;
        List fullNameList = new ArrayList();
        List isFirst = new ArrayList();

        try {
            log.debug(() -> "Inside getDeltaData");
            Schema schema = getSchema(objectType);

            /*
             * Check object type
             */

            if (objectType.equalsIgnoreCase("account")) {
                /*
                 * Delta data request is for user
                 */

                DocumentCollection dcTemp = null;
                Document doc = null;
                Name name = null;
                Vector formAccount = null;
                formAccount = new Vector();
                formAccount.add("Person");

                Map<String, Object> account = null;
                Item item = null;
                account = new HashMap<String, Object>();

                //Start iterating account entries
                ListIterator iterate = noteIDs.listIterator();

                // The page ends once accounts holds pageSize entries. This branch does not clear
                // accounts, so entries already held count toward the limit.
                while (iterate.hasNext() && accounts.size() < pageSize) {
                	log.debug(() -> "Inside while loop");
                	noteID =  (Integer) iterate.next();
                	// Copied into an effectively final local so the logging lambda can capture it.
                	int displayNoteId = noteID;
                	log.debug(() -> "noteID - "+ displayNoteId);
                	// getDocumentByID takes the note ID as a hex string; for example, 2310 becomes
                	// "906".
                	noteIDString = Integer.toHexString(noteID);
                	String displayNoteIDString = noteIDString;
                	log.debug(() -> "noteIDString - "+ displayNoteIDString);
                	try {
                		doc = database.getDocumentByID(noteIDString);
                	} catch (NotesException e) {
                		// Only a lost-session error leads to a reconnect, and the read is retried
                		// just once. A second failure, or any other NotesException, reaches the
                		// outer catch and becomes a ConnectorException.
                		if (!e.text.contains("Session closed due to communications failure")) {
                			throw e;
                		}
                		// Reconnect and retry once after a lost session
                		init();
                		doc = database.getDocumentByID(noteIDString);
                	}
                	account = new HashMap<String, Object>();
                    if (doc != null) {
                    	log.debug(() -> "Inside doc != null");
                        formVector = null;
                        formVector = doc.getItemValue("Form");
                        // The Form item must equal a one-element vector holding exactly "Person",
                        // since Vector.equals compares size and each element in order. Other notes
                        // add nothing to accounts but are still removed from noteIDs below.
                        if (formVector.equals(formAccount)){
                        	log.debug(() -> "Inside formAccount");
                        	items = doc.getItems();
                        	for (int j = 0; j < items.size(); j++) {
                        		item = (Item) items.get(j);
                        		try {
		                            if (item.getName().equalsIgnoreCase("FullName")){
		                                    name = null;
		                                    /* Create a name-object for the object of type name */
		                                    name = session.createName(item.getValueString());
		                                    /* Keep the abbreviated form of the name */
		                                    userFullName = null;
		                                    userFullName = name.getAbbreviated();
	
		                                    account.put(item.getName(), userFullName);
		                                    account = populateUserName(schema, item, account);
	
		                                    vectorFullName = null;
		                                    vectorFullName = new Vector<String>();
		                                    vectorFullName = doc.getItemValue("FullName");
		                                    // With the flag set, group lookup uses every FullName
		                                    // value the document holds. Otherwise it uses only the
		                                    // abbreviated primary name.
		                                    if (fetchGroupsForAllUsernames) {	
			                                    fullNameList = vectorFullName;
		                                    } else {
		                                    	fullNameList.clear();
			                                    fullNameList.add(userFullName);
		                                    }
		                                    
		                                        log.debug(() -> "userFullName - "+ userFullName);
		                                    // A match on any FullName value marks the account
		                                    // disabled, and the first match ends the search.
		                                    for (int k = 0; k < vectorFullName.size(); k++) {
		                                    	int pos = k;
		                                    	if (checkIfDisabled((String) vectorFullName.get(pos)) > 0) {
		                                    		account.put("IIQDisabled", true);
		                                    		log.debug(() -> "User is disabled");
		                                    		break;
		                                    	}
		                                    }
		                            } else if (item.getName().equalsIgnoreCase("CheckPassword")) {
		                                    // CheckPassword goes through validateCheckPassword
		                                    // first and then through the generic attribute
		                                    // mapping.
		                                    account = validateCheckPassword(schema, item, account);
		                                    account = populateAttributeDetails(schema, item, account);
		                            } else {
		                                    account = populateAttributeDetails(schema, item, account);
		                            }
                        		} catch (NotesException ne) {
                        			String itemName = item.getName();
                        			log.error(() -> "Exception occurred while fetching the details of the attribute "
                        					+ itemName + ". Skipping this attribute. " + ne.getMessage());
                        		}
                        	}
                            attrDef = schema.getAttributeDefinition("Groups");
                            // Groups are looked up only when the schema defines "Groups" and a
                            // name has been collected.
                            if (attrDef != null  && !fullNameList.isEmpty()) {
                            	account = populateAccountGroups(account, fullNameList, false);
                            }
                            
                            // An empty account aborts the whole call, because the outer handler
                            // rethrows the ObjectNotFoundException.
                            if (account.size() > 0) {
                                account.put("NOTEID", doc.getNoteID());
                                accounts.put(doc.getNoteID(), account);
                            } else {
                                throw new ObjectNotFoundException();
                            }
                        }
                    } else {
                    	log.debug(() -> "Inside doc == null");
                        // A note ID that no longer resolves to a document is reported as a
                        // deletion, keyed by its hex ID string.
                        account.put("NOTEID", noteIDString);
                        account.put("isDeleted", true);
                        accounts.put(noteIDString, account);
                    }
                    //Calculation completed, remove note-id from list
                    iterate.remove();
                }

                // stop is set only when noteIDs is used up. If the page filled first, it stays as
                // it was so the caller asks for another page.
                if (!iterate.hasNext()) {
                	log.debug(() -> "Before stop = true");
                    stop = true;
                   
                }
                first = false;
                result = accounts;
            } else if (objectType.equalsIgnoreCase("group")) {
                /*
                 * Delta data request is for Group
                 */
                groups.clear();
                Vector formGroup = null;
                formGroup = new Vector();
                formGroup.add("Group");

                Map group = new HashMap();
                Document doc = null;
                Item item = null;

                String listName = "";
              
                Vector values = null;
                
                //Start iterating group entries
                ListIterator iterate = noteIDs.listIterator();

                while (iterate.hasNext() && groups.size() < pageSize) {
                	log.debug(() -> "Inside while loop");
                	noteID =  (Integer) iterate.next();
                	int displayNoteId = noteID;
                	log.debug(() -> "noteID - "+ displayNoteId);
                	noteIDString = Integer.toHexString(noteID);
                	String displayNoteIDString = noteIDString;
                	log.debug(() -> "noteIDString - "+ displayNoteIDString);
                	// Group reads have no reconnect retry, so a lost session fails the call.
                	doc = database.getDocumentByID(noteIDString);
                	
                	log.debug(() -> "After getDocumentByID");
                	group = new HashMap();
                	
                    if (doc != null) {
                    	log.debug(() -> "After doc != null");
                        formVector = null;
                        formVector = doc.getItemValue("Form");
                        if (formVector.equals(formGroup)){
                        	items = doc.getItems();
                            group.put("NOTEID", doc.getNoteID());

                            for (int j = 0; j < items.size(); j++) {
                            	item = (Item) items.get(j);
                                if (item.getName().equalsIgnoreCase("ListName")) {
                                    listName = item.getValueString();
                                    String displayListName = listName;
                                    log.debug(() -> "listName - "+ displayListName);                                
                                    group.put(item.getName(), listName);

                                } else if (item.getName().equalsIgnoreCase("GroupType")) {
                                    // Only codes 0 to 4 are mapped; any other GroupType value
                                    // leaves no GroupType entry.
                                    if (item.getValueString().equalsIgnoreCase("0"))
                                        group.put(item.getName(), "Multi-purpose");
                                    if (item.getValueString().equalsIgnoreCase("1"))
                                        group.put(item.getName(),"Mail only");
                                    if (item.getValueString().equalsIgnoreCase("2"))
                                        group.put(item.getName(),"Access Control List only");
                                    if (item.getValueString().equalsIgnoreCase("3"))
                                        group.put(item.getName(),"Deny List only");
                                    if (item.getValueString().equalsIgnoreCase("4"))
                                        group.put(item.getName(),"Servers only");
                                } else if (item.getName().equalsIgnoreCase("GroupName")) {
                                    group.put(item.getName(), item.getValueString());
                                } else { 
                                		attrDef = schema.getAttributeDefinition(item.getName());

                                		// Attributes the schema marks multi-valued keep the full
                                		// value list; all others are stored as a single string.
                                		if (attrDef != null && attrDef.isMulti()) {
                                			group.put(item.getName(), item.getValues());
                                		} else {
                                			group.put(item.getName(), item.getValueString());
                                		}
                                }
                            }
                            // Groups are keyed by their ListName value rather than by note ID.
                            groups.put(listName, group);

                        }
                    } else {
                    	log.debug(() -> "Inside doc == null");
                        group.put("NOTEID", noteIDString);
                        group.put("isDeleted", true);
                        groups.put(noteIDString, group);
                    }
                    iterate.remove();
                }
                
                if (!iterate.hasNext()) {
                	log.debug(() -> "Before stop == true");
                    stop = true;
                   
                }
                
                first = false;
                result = groups;
            }
        } catch (NotesException e) {
            log.error(() -> "Notes Exception occurred while getting data for delta "+ e.text);
            
            // This ID is only logged at debug level; the exception is still rethrown below.
            if (e.id== 4323) {
            	log.debug(() -> "Can be a forgot Password operation"+e);
            }
            throw new ConnectorException(e.text);

        } catch (ObjectNotFoundException e) {
            // Kept apart from the generic handler so the caller still receives an
            // ObjectNotFoundException.
            log.error(() -> "Notes Exception occurred for object not found while getting data for delta"+e.getMessage());
            throw new ObjectNotFoundException(e);
        } catch (Exception e) {
            log.error(() -> "Exception occurred while getting data for delta "+e);
            throw new ConnectorException(e);
        }
        return result;
    }

}
