package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;

import branobex.object.Schema;

/**
 * Connector for Lotus Domino.
 */

public class LotusDomino extends AbstractIQserviceConnector {
	
	/**
	 * Accounts collected by the current retrieval.
	 */
	private Map<String, Map<String, Object>> accounts;
	
	/**
	 * Groups collected by the current retrieval.
	 */
	private Map<String, Map<String, Object>> groups;
	
	/**
	 * Database Object for the server
	 */
	private Database database;

	/**
	 * True until the first search for accounts or groups has run.
	 */
	boolean first;
	
	/**
	 * Logger object for debugging
	 */
	private static ConnectorLogger log = ConnectorLogger.getLogger(LotusDomino.class);
	
	/**
	 * List to store the DenyMembers
	 */
	private List<String> denyMembers;	

	/**
	 * Whether the database is searched with full-text search: Y = yes and N = no
	 */
	private String indxDb;
	
	/**
	 * DocumentCollection Object holding the current search result.
	 */
	private DocumentCollection dc;
	
	/**
	 * Formula string for Account and Group search
	 */
	private String formula;
	
	/**
	 * pageSize attribute read before the groups are retrieved
	 */
	private int pageSize;
		 
	/**
	 * This helper routine retrieves the accounts or groups for the given object type.
	 * @param objectType The type of entry to be fetched
	 * @return Map containing the account or group information, or null for other types
	 * @throws SchemaNotDefinedException If Schema for given object type is not defined
	 * @throws ObjectNotFoundException If corresponding object is not found
	 * @throws ConnectionFailedException If connecting to the Domino Server fails
	 * @throws ConnectorException Generic Connector Exception
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> getObjectsMap(String objectType) throws SchemaNotDefinedException, 
	ObjectNotFoundException, ConnectionFailedException, ConnectorException {
			
		try {
			Schema schema = getSchema(objectType);
				
			// Checked before either search; a closed database fails with a ConnectorException
			// rather than a Notes error.
			if(!database.isOpen()){
				log.error(()->"Could not open database");
				throw new ConnectorException("Could not open database.");
			}
			log.debug(()->"Database opened successfully");
						
			//Retrieving Accounts 
			if(isAccount(schema)) {
				// A new map on every call, so this field no longer points to the map returned by
				// an earlier call.
				accounts = new java.util.HashMap<String, Map<String, Object>>();	  
				
				/* On the first call, collect the deny members and run the account search.
				 * Later calls only call getAccounts() again.
				 */
				if(first == true) {

					log.debug(()->"inside first==true");
					
					// Getting the List of Deny Members
					if(indxDb.equalsIgnoreCase("N")) {
						log.debug(()->"Before search");
						// Database.search takes a selection formula, while the Y branch sets a
						// full-text query in formula for getFTSearch().
						dc = database.search("Select GroupType = \"3\"");
						log.debug(()->"After search");
					}
					else if(indxDb.equalsIgnoreCase("Y")) {
						formula = "[GroupType] = 3";
						log.debug(()->"Before getFTSearch");
						dc = getFTSearch();
						log.debug(()->"After getFTSearch");
					}
					int dcCount = dc.getCount();
					log.debug(()->"Number of deny groups - " + dcCount);
					denyMembers = new ArrayList<String>();
					Document doc= dc.getFirstDocument();
					Vector items = null;
					Vector member = null;

					// The no-argument getNextDocument() moves on from the last document returned.
					for(;doc!=null;doc=dc.getNextDocument()) {
						items = doc.getItems();
					
						// Only the first "Members" item of each document is read
						for(int j = 0;j < items.size();j++) {
							Item i_deMembers = (Item)items.get(j);						
						
							if(i_deMembers.getName().equalsIgnoreCase("Members")) {
								member = i_deMembers.getValues();
								for(int i=0;i < member.size();i++) {
									// Every value is cast to String. Any other value type throws
									// and is rethrown as a ConnectorException.
									denyMembers.add((String)member.get(i));														
								}
								// Stops at the first Members item, so later items with that name
								// are not read.
								break;
							}
						}						
					}
										
					String searchAccount = getStringAttribute("searchAccount");
					
					//Retrieve the accounts
					if(indxDb.equalsIgnoreCase("N")) {
						// A null or empty searchAccount falls back to the default Person search.
						if(searchAccount != null && !searchAccount.equalsIgnoreCase("")) {
							log.debug(()->"searchAccount query - " + searchAccount);
							dc = database.search(searchAccount);
						}
						else {
							log.debug(()->"Before search");
							dc = database.search("SELECT @IsMember (Type;'Person')");
							log.debug(()->"After search");
						}
					}
					else {
						if(searchAccount != null && !searchAccount.equalsIgnoreCase("")) {
							log.debug(()->"searchAccount query - " + searchAccount);
							formula = searchAccount;
							dc = getFTSearch();
						}
						else {
							formula = "[Type] = \"Person\"";
							log.debug(()->"Before getFTSearch");
							dc = getFTSearch();
							log.debug(()->"After getFTSearch");						
						}
					}
					// A search that produced no collection is reported as a bad formula.
					if(dc==null) {
						log.error(()->"Incorrect Account Search Formula.");
						throw new ConnectorException("Incorrect Account search formula.");
					}
					int dcCountVal = dc.getCount();
					log.debug(()->"Number of accounts - " + dcCountVal);
					
					// Calling the getAccounts method
					log.debug(()->"Before getAccounts");
					getAccounts();
					log.debug(()->"After getAccounts");
					// Cleared only after getAccounts() returns, so a failure repeats the full
					// setup on the next call.
					first = false;
					log.debug(()->"Number of accounts in map - " + accounts.size());
					
					return accounts;
				}
				else {
					log.debug(()->"Before getAccounts");
					getAccounts();
					log.debug(()->"After getAccounts");			
					log.info(()->"Number of accounts in map - " + accounts.size());
					return accounts;		
				}
			}
			//Retrieving Groups
			else if(isGroup(schema)) {
				groups = new java.util.HashMap<String, Map<String, Object>>();
				
				/* On the first call, read the page size and run the group search.
				 * Later calls only call getGroups() again.
				 */
				if(first == true) {
					log.debug(()->"inside first==true");
					// Read only on the first call. A non-numeric value throws and is rethrown as a
					// ConnectorException.
					pageSize = Integer.parseInt(getRequiredStringAttribute("pageSize"));					
										
					String searchGroup = getStringAttribute("searchGroup");
					
					// Run the group search
					if(indxDb.equalsIgnoreCase("N")) {
						if(searchGroup != null && !searchGroup.equalsIgnoreCase("")) {
							log.debug(()->"searchGroup query - " + searchGroup);
							dc = database.search(searchGroup);
						}
						else {
							log.debug(()->"Before search");
							dc = database.search("@Contains(Form; \"Group\")");
							log.debug(()->"After search");
						}
					}
					else {
						if(searchGroup != null && !searchGroup.equalsIgnoreCase("")) {
							log.debug(()->"searchGroup query - " + searchGroup);
							formula = searchGroup;
							dc = getFTSearch();
						}
						else {
							formula = "[Form] = \"Group\"";
							log.debug(()->"Before getFTSearch");
							dc = getFTSearch();														
							log.debug(()->"After getFTSearch");
						}
					}
										
					if(dc==null) {
						log.error(()->"Incorrect Account Group Search Formula.");
						throw new ConnectorException("Incorrect Account Group search formula.");
					}
					log.debug(()->"Before getGroups");
					getGroups();
					log.debug(()->"After getGroups");
					first = false;
					log.debug(()->"Number of groups in map - " + groups.size());
					
					return groups;
				}
				else {
					log.debug(()->"Before getGroups");
					getGroups();
					log.debug(()->"After getGroups");
					log.debug(()->"Number of groups in map - " + groups.size());
					return groups;	
				}
			}
			else {
				// Schemas that are neither account nor group get null, not an empty map.
				return null;
			}
			
		}catch(NotesException e) {
			// e.text carries the Notes message, which is passed on as the new exception's message.
			log.error(()->"Notes Exception occurred while retrieving objectsMap " + e.text);
			throw new ConnectorException(e.text);
		}catch(Exception e) {
			log.error(()->"Exception occurred while retrieving objectsMap " + e);
			// This also catches the ConnectorExceptions thrown above and wraps them in another
			// ConnectorException.
			throw new ConnectorException(e);
		}
	}
}
