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

public class LotusDomino extends AbstractIQserviceConnector{

	boolean fetchGroupsForAllUsernames;
	private Session session;
	private Database database;
	private DocumentCollection dc;
	
	private static ConnectorLogger log;

	
	
	/**
	 * Looks up an account by its canonical full name. Other object types return null; no match or
	 * no readable attributes throws ObjectNotFoundException.
	 */
	private ResourceObject getObjectFullName(final String objectType, final String identity, Map<String,Object> options) throws SchemaNotDefinedException,  ObjectNotFoundException, ConnectionFailedException, ConnectorException 
	{	
		// Records whether init() ran here, so the finally block recycles only a session this call
		// created.
		boolean sessionOpenedInThisMethod = false;
		
		try{
			if (session == null) {
				log.debug(()->{return "Before init";});

				init();
				sessionOpenedInThisMethod = true;
			}	
			final Schema schema = getSchema(objectType);
			DocumentCollection dcTemp = null;
			Vector items = null;
			Name name = null;
			Document doc = null;
			Map<String,Object> account = new HashMap<String,Object>();
			List<String> fullNameList = new ArrayList<String>();
			AttributeDefinition attrDef = null;
			
			if (objectType.equalsIgnoreCase("account")) {	
				
				log.debug(()->{return "Identity attribute - " + identity;});

				log.debug(()->{return "Before search";});

				name = session.createName(identity);
				// quotes and backslashes are escaped so the name stays a single formula string literal
				dc = database.search("FullName = \"" + name.getCanonical().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" );
								
				log.debug(()->{return "After search";});

				// Only the first matching document is used; further documents with the same full
				// name are ignored.
				doc = dc.getFirstDocument();
				
				if (doc != null) {
					log.debug(()->{return "After doc != null";});
					
					items = doc.getItems();
                    
					for (int i = 0; i < items.size(); i++) {
						final Item item = (Item) items.get(i);
						
						try {
							if (item.getName().equalsIgnoreCase("FullName")) {
								account.put(item.getName(), identity);
								account=populateUserName(schema,(Item) item, account);
								dcTemp = null;
								log.debug(()->{return "Before search";});

								name = session.createName(identity);
								// a membership in a deny-access group (GroupType 3) marks the user as disabled
								dcTemp = database.search("Select GroupType = \"3\" & Members = \"" + name.getCanonical().replace("\\", "\\\\").replace("\"", "\\\"")
										+ "\"");
								log.debug(()->{return "After search";});

				                // With fetchGroupsForAllUsernames every value of the FullName item
				                // feeds the group lookup; otherwise only the requested identity
				                // does.
				                if (fetchGroupsForAllUsernames) { 
				                	fullNameList= item.getValues();
				                }else{
				                	fullNameList.clear();
				                	fullNameList.add(identity);
				                }

								// Any match in a deny-access group marks the account disabled; no
								// match leaves IIQDisabled unset rather than false.
								if (dcTemp.getCount() > 0) {
									account.put("IIQDisabled",true);
									log.debug(()->{return "User is disabled";});

								}
							} else if (!item.getName().equalsIgnoreCase("CheckPassword")) {
								account=populateAttributeDetails(schema,(Item) item, account);

							} else {
								// CheckPassword is validated first and then also stored like any
								// other attribute.
								account=validateCheckPassword(schema,(Item) item, account);
								account=populateAttributeDetails(schema,(Item) item, account);
							}
						} catch (NotesException ex) {
							
							// A failure on one item drops only that attribute; the remaining items
							// are still read.
							final String arg = item.getName();
							log.error(()->{return "Exception occurred while fetching the details of the attribute " + arg + ". Skipping this attribute. " + ex.getMessage();});
						}
					}

					attrDef = schema.getAttributeDefinition("Groups");
					
					// Groups are fetched only when the schema defines them and a FullName item
					// supplied at least one name.
					if (attrDef != null) {
						if (!fullNameList.isEmpty()) {
							account=populateAccountGroups(account,fullNameList,true);
						}
					}
					
					
					
					if (account.size() > 0) {
						account.put("NOTEID", doc.getNoteID());
						ResourceObject obj = defaultTransformObject(schema, account);						
						// The Note ID serves as both the NOTEID attribute and the object's UUID.
						obj.setUuid(doc.getNoteID());
						return obj;
					}else{
						throw new ObjectNotFoundException();
					}
				}else{
					throw new ObjectNotFoundException();
				}
			}
			
			return null;

			
		}
		 catch (NotesException ex) {
			log.error(()->{return "Notes Exception occurred." + ex.text;});
			throw new ConnectorException(ex.text);
		} catch (ObjectNotFoundException ex) {
			final String arg = ex.getMessage();
			log.error(()->{return "Notes Exception occurred for Object Not found " + arg ;});
			throw new ObjectNotFoundException(ex);
		} catch (Exception ex) {
			log.error(()->{return "Exception occurred getObject" + ex ;});
			throw new ConnectorException(ex);
		} finally {
			try {
				if(sessionOpenedInThisMethod == true){// if this method has created new session then it just closes it
					if ((session != null))  { 
						session.recycle();
						log.debug(()->{return "Session closed successfully";});
	
					}
				}
			} catch (NotesException ex) {
				final String arg = ex.getMessage();
				log.error(()->{return "Notes Exception occurred while closing session " + arg;});
			} catch (Exception ex) {
				log.error(()->{return "Exception occurred while closing session " + ex;});
			}
		}	
	}
	
	
}
