/*
 * Connects the host to a Domino directory database. It reads person and group documents into
 * attribute maps, and it creates, changes, enables, disables, unlocks and deletes them through a
 * Notes session, its administration process and its registration object. Some password and complex
 * operations go as RPC requests to an IQService instead. init() opens the shared session and
 * database from the application attributes. Every search writes its result into the shared dc
 * field, and full-text searches read their query from the formula field, which must be set first.
 * In provision(), getObject() runs before the operation methods because it sets userFullName and
 * vectorFullName, which the operation methods act on.
 */
package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.DocumentCollection;
import lotus.domino.Session;
import branobex.object.Filter;
import java.util.Arrays;
import java.util.HashMap;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import branobex.object.Application;
import lotus.domino.AdministrationProcess;
import lotus.domino.Document;
import lotus.domino.Item;
import branobex.object.ProvisioningPlan;
import lotus.domino.Name;
import java.util.ArrayList;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.CloseableIterator;
import java.util.ListIterator;
import lotus.domino.DateTime;
import lotus.domino.Registration;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningResult;
import connector.common.logging.ConnectorTracingAspect;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.Attributes;
import branobex.object.Rule;

@SuppressWarnings({"unchecked","rawtypes"})
public class LotusDomino extends AbstractIQserviceConnector{

	private static final String RPC_SERVICE = "LotusDominoConnector";

  // Notes session shared by every method. init() opens it, or authenticate() opens it as the user
  // for a login check. The finally blocks of getObject (only when it opened it), testConfiguration
  // and provision recycle it. getObject reopens it when it is null or no longer valid;
  // getObjectFullName reopens it only when it is null.
  private Session session = null;
	// Directory database opened from serverName and dbName; every search and getDocumentByID call
	// goes through it.
	private Database database;
	// Seconds getFTSearch waits before its single retry when the full-text index is busy. init()
	// sets it only when indxDb is "Y" and the database has a full-text index, so otherwise it
	// keeps its earlier value, which is 0 until set.
	private int indxInterval;
	// Query text for getFTSearch, which takes no argument. Each caller assigns it right before
	// calling getFTSearch, so the next indexed search overwrites it.
	private String formula;
	// Result of the most recent search, shared by many methods. Full aggregation pages read this
	// collection and shrink it between calls. A search run by another method in between
	// (checkIfDisabled also writes here) replaces what the next page would read.
	private DocumentCollection dc;
	// Set when the document collection or the list of note IDs is used up. The next
	// IterateNextPage or IterateDeltaNextPage call sees it, fetches nothing and clears it again.
	boolean stop = false;
  // True until the first page of an aggregation has been built. iterateObjects calls init() only
  // while it is true, and getObjectsMap runs its searches and collects deny members only then. The
  // end-of-paging call in IterateNextPage or IterateDeltaNextPage sets it back to true.
  boolean first = true;
	// Every value of the Members item of each deny group (GroupType 3), collected on the first
	// account page. populateFullName marks an account disabled when one of its FullName values is
	// in this list; the comparison is an exact string match.
	private List<String> denyMembers;

	// Names of the attribute requests consumed by create(). When modify() later runs for the same
	// Create request, it skips these names so they are not written a second time.
	private List<String> createAttributes;
  // Name of the user the current request acts on. getObject and getDeltaData set it to the
  // abbreviated form of the FullName item, create() sets it to the requested FullName, and
  // enable() changes it while looping. delete, disable, modify, setPassword and the group methods
  // read it.
  private String userFullName = null;
  // All values of the FullName item of the current person, set by getObject and getDeltaData.
  // enable() and handleSetRequest search once per value, and removeConnection takes all of them
  // out of a group's Members.
  private Vector<String> vectorFullName = null;
	// Upper bound of entries in one aggregation page, from the required pageSize attribute.
	// Example: 250 matching documents with pageSize 100 give pages of 100, 100 and 50 entries.
	private int pageSize;
  // Byte limit for a group's Members list, checked by handleGroupRequest before it adds a user.
  // The value 0 is the default when groupMembersSize is not set, and it turns the check off.
  private int memberSize = 0;

    // Changed note IDs returned by the IQService delta call. getDeltaData removes each ID once it
    // has turned it into a map entry, so the list shrinks page by page.
    List<Integer> noteIDs;
  // Iterator over the page built last. IterateNextPage and IterateDeltaNextPage return it
  // unchanged on the call that ends paging, and by then PagingIterator has used it up.
  Iterator<Map<String, Object>> it = null;


	// Whether the current aggregation is a delta run. iterateObjects sets it from the options
	// after init() has reset it to false. PagingIterator reads it to choose IterateDeltaNextPage
	// over IterateNextPage.
	Boolean isDeltaAgg = false;

	// Flag indicating if this is two-phase delta aggregation
	boolean twoPhaseDeltaAgg = false;

	/**
	 * Configuration value indicating whether delta aggregation is enabled.
	 */
	private static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";

	private static final String ATTR_ACCOUNT_DATE = "accountDate";

	private static final String ATTR_GROUP_DATE = "groupDate";

	private static final String ATTR_DATE = "date";

	private static final String ATTR_ATTACH_ID_TO_MAIL = "ATTACH_ID_TO_MAIL";

	private static final String ATTR_MAIL_SERVER = "MailServer";

	private static final String ATTR_MAIL_FILE = "MailFile";

	private static final String ATTR_FULL_NAME = "FullName";

	private static final String ATTR_USER_NAME = "UserName";

	private static final String ATTR_GROUPS = "Groups";

	public static final String ARG_TWO_PHASE_DELTA_AGG = "twoPhaseDeltaAgg";

	/**
	 * Attributes that should be hidden
	 */
	private static final List<String> ATTR_SECRET = Arrays.asList("password", "IDFileCurrentPassword", "currentPassword");

	Filter _filter = null;
	
	/**
	 * Logger object for debugging
	 */
	private static ConnectorLogger log = ConnectorLogger.getLogger(LotusDomino.class);

	/**
	 * Account Map
	 */
	private Map<String, Map<String, Object>> accounts = new HashMap<>();

	/**
	 * Group Map
	 */
	private Map<String, Map<String, Object>> groups = new HashMap<>();

  // Connection settings filled from required application attributes by init(). authenticate()
  // reads hostName, indxDb, dbName and serverName again itself because it opens its own session as
  // the user.
  private String hostName;
  private String admin;
  private String password;
  private String dbName;
  // When true, modify() finds the person or group with a plain database search even if indxDb is
  // "Y".
  boolean forceNonIndexDBSearch = false;
  // When true (the default), group membership is looked up for every value of a user's FullName
  // item; when false, only for the single abbreviated name. init() overrides it only when the
  // attribute is present.
  boolean fetchGroupsForAllUsernames = true;
  private String serverName;
  // Search mode. "Y" (any case) makes lookups use the full-text index through formula and
  // getFTSearch; "N" uses database.search with a selection formula. Each lookup tests for each of
  // these two values.
  private String indxDb;

  static {
    log = ConnectorLogger.getLogger(LotusDomino.class);
  }

  // Builds the next full-aggregation page. PagingIterator calls it each time the current page is
  // used up, and the result iterates the values of the accounts or groups map that getObjectsMap
  // filled.
  public Iterator<Map<String, Object>> IterateNextPage(String accountType) throws ConnectorException {
    // When stop is set, no page is fetched and the iterator from the previous call is returned as
    // is; first and stop are reset, so the next aggregation starts over.
    if (stop == true) {
      log.debug(() -> "After if(stop == true)");
      stop = false;
      first = true;
    } else {
      try {
        log.debug(() -> "IterateNextPage - Before getObjectsMap().values()");
        // getObjectsMap replaces the accounts or groups map with a new one holding at most
        // pageSize entries, and it sets stop when it takes the last documents.
        it = getObjectsMap(accountType).values().iterator();
        log.debug(() -> "IterateNextPage - After getObjectsMap().values()");
      } catch (Exception e) {
        log.error(() -> "Exception occurred while iterating Next page " + e);
        throw new ConnectorException(e);
      }
    }
    return it;
  }

  // Delta counterpart of IterateNextPage. Pages come from getDeltaData, and the call that ends
  // paging also stores the current time as the starting point of the next delta run.
  public Iterator<Map<String, Object>> IterateDeltaNextPage(String accountType) throws ConnectorException {
    if (stop == true) {
      log.debug(() -> "After if(stop == true)");
      stop = false;
      first = true;
      // The time is saved only here, after all note IDs have been consumed. A run that throws
      // earlier therefore does not move the stored starting point.
      saveLatestTime(accountType);
    } else {
      try {
        log.debug(() -> "IterateNextPage - Before getDeltaData().values()");
        // getDeltaData clears and refills the shared map with up to pageSize entries, and it sets
        // stop once no note IDs are left.
        it = getDeltaData(accountType).values().iterator();
        log.debug(() -> "IterateNextPage - After getDeltaData().values()");
      } catch (Exception e) {
        log.error(() -> "Exception occurred while iterating for Delta Next page " + e);
        throw new ConnectorException(e);
      }
    }
    return it;
  }

  /** Parameterised Constructor */
  public LotusDomino(Application ClearTrustApp) {
    // The application passed in supplies every attribute read later through
    // getRequiredStringAttribute, getStringAttribute and getBooleanAttribute.
    super(ClearTrustApp);
    log.debug(() -> "inside parameterised constructor of LotusDomino");
  }

  /** Method to initialize Attribute connections */
  private void init() throws ConnectorException {
    // Reads the connection settings, opens the session and the database, then reads the search and
    // paging settings. A missing required attribute or a number that does not parse ends in a
    // ConnectorException. Notes failures pass on their error text; other failures pass on the
    // exception itself.
    try {
      this.hostName = getRequiredStringAttribute("hostName");
      this.admin = getRequiredStringAttribute("adminName");
      this.password = getRequiredStringAttribute("password");
      this.dbName = getRequiredStringAttribute("dbName");
      this.serverName = getRequiredStringAttribute("serverName");

      log.debug(() -> "Opening a session");

      // The session must exist before getDatabase can be called; hostName goes to NotesFactory as
      // the host to connect to.
      this.session = NotesFactory.createSession(hostName, admin, password);
      log.debug(() -> "Session opened successfully");
      this.database = session.getDatabase(serverName, dbName);
      this.indxDb = getRequiredStringAttribute("indxDb");
      // The busy-index retry interval matters only for full-text searches. It is therefore read
      // only when indexed searches are selected and the database really has a full-text index.
      if (this.indxDb.equalsIgnoreCase("Y") && database.isFTIndexed()) {
        String indxInv = getStringAttribute("indxInterval");
        if (indxInv != null) {
          // Example: indxInterval "5" makes getFTSearch sleep 5000 ms before its retry.
          this.indxInterval = Integer.parseInt(indxInv);
        } else {
          this.indxInterval = 0;
        }
      }

      // Optional attribute. When it is absent, memberSize stays 0 and handleGroupRequest skips the
      // Members size check.
      String groupMembers = getStringAttribute("groupMembersSize");
      if (groupMembers != null) {
        this.memberSize = Integer.parseInt(groupMembers);
      }

      // Reset on every init(); iterateObjects sets it again from its options right after calling
      // init().
      this.isDeltaAgg = false;

      this.forceNonIndexDBSearch = getBooleanAttribute("forceNonIndexDBSearch");
      // Read on every init(); getObjectsMap also reads it again on the first group page.
      this.pageSize = Integer.parseInt(getRequiredStringAttribute("pageSize"));

      // Only a present attribute overrides the default of true, so an unset value keeps group
      // lookup for every FullName value.
      if (null != this.getAttribute("fetchGroupsForAllUsernames")) {
        this.fetchGroupsForAllUsernames = getBooleanAttribute("fetchGroupsForAllUsernames");
      }

    } catch (NotesException ne) {
      // The Notes error text is logged and passed on together with a hint to check the connection
      // settings.
      log.error(() -> "Notes Exception occurred" + ne.text);
      throw new ConnectorException(ne.text + ". Please check the connection details.");
    } catch (Exception e) {
      log.error(() -> "Exception occurred. " + e);
      throw new ConnectorException("Please check the connection details. " + e);
    }
  }

	// Reports every Feature constant for every object type; objectType is not consulted.
	@Override
	public List<Application.Feature> getSupportedFeatures(String objectType) {
		return Arrays.asList(Application.Feature.values());
	}

	/**
	 * This method will perform full text search.
	 * 
	 * @return DocumentCollection - Reference to document collection for which the search will be performed.
	 * @throws Exception 
	 */

	DocumentCollection getFTSearch() throws Exception {
		DocumentCollection dcTemp = null;

		try {
			// The busy case is recognised only by the exception text. Any other failure reaches
			// the caller, and so does a second failure during the retry, because the retry runs
			// inside the catch block.
			dcTemp = database.FTSearch(formula);
		}
		catch (Exception e) {
			// The index is busy: retry once after the configured interval
			if (e.toString().contains("The full text index for this database is in use")) {

				if (indxInterval > 0) {
					// Example: indxInterval 3 waits 3000 ms. The retried search's result or
					// exception is then final.
					Thread.sleep(indxInterval * 1000);
					dcTemp = database.FTSearch(formula);
				}
			} else {
				throw e;
			}
		}

		// Null when the index is busy and indxInterval is 0 or less; other failures are
		// rethrown.
		return dcTemp;

	}

	/**
	 * This method will delete the user/group provided in 'object'.
	 * 
	 * @throws ConnectorException if the deletion fails
	 * @param  object values that are passed to the application
	 */

	private void delete(ProvisioningPlan.AbstractRequest object) throws ConnectorException {
		// Deletes through the administration process on serverName instead of removing the
		// document here. Account requests are identified by userFullName, which getObject set
		// during provision's existence check. Group requests use the native identity, the group's
		// list name.
		try {
			Boolean sign = true;
			log.debug(() -> "After init");

			// constructing Administration process
			AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
			log.debug(() -> "AdministrationProcess created successfully"); 

			if(object.isAccountRequest()){
				adminProcess.deleteUser(userFullName, sign, 2, "");
				log.debug(() -> "Account " + userFullName + " deleted successfully");
			} else if(object.isGroupRequest()) {
				adminProcess.deleteGroup(object.getNativeIdentity(), sign);
				log.info(() -> "Group " + object.getNativeIdentity() + " deleted successfully");
			}
			
		} catch (NotesException e) {
			log.error(() -> "Notes Exception occurred while deleting Account " +e.text);
			throw new ConnectorException(e.text);
		} catch (Exception e) {
			log.error(() -> "Exception occurred while deleting Account " +e);
			throw new ConnectorException(e);
		}

	}

	/**
	 * This method will disable the user provided in 'object'.
	 * 
	 * @throws ConnectorException if the user cannot be added to a deny group.
	 * @param  object values that are passed for user which is to be disabled
	 */

	private void disable(ProvisioningPlan.AccountRequest object) throws ConnectorException {
		// Adds the user to the first deny group (GroupType 3) that still has room, through the
		// administration process. getObject, checkIfDisabled and populateFullName read membership
		// in such a group as disabled. The search result goes into the shared dc, which the loop
		// then walks.
		int numberOfDenyGroups;
		try {

			if (indxDb.equalsIgnoreCase("N")) {
				log.debug(() ->  "Before search");
				dc = database.search("GroupType = \"3\"");
				log.debug(() ->  "After search");
			} else if (indxDb.equalsIgnoreCase("Y")) {
				formula = "[GroupType] = 3";
				log.debug(() ->  "Before getFTSearch");
				dc = getFTSearch();
				log.debug(() ->  "After getFTSearch");
			}

			numberOfDenyGroups = dc.getCount();
			log.debug(() ->  "Number of deny groups found - " + numberOfDenyGroups);

			Document doc = dc.getFirstDocument();

			Item temp = null;
			boolean isDenyGroupFull = true;
			// The loop ends as soon as one group has accepted the user, so the user joins one deny
			// group only. A failed add inside the loop throws at once; it does not move on to the
			// next group.
			while (doc != null && isDenyGroupFull) {
				if (doc.getFirstItem("ListName") != null) {
					temp = doc.getFirstItem("ListName");
					String denyGroupName = temp.getValueString();
					// A document whose getSize() exceeds 32738 bytes is treated as full and
					// skipped. Example: with two deny groups of 40000 and 1000 bytes, the first is
					// skipped and the user goes into the second.
					if (doc.getSize() > 32738) {
						log.debug(() -> "The deny group " + denyGroupName + " is full.");
					} else {
						// The administration process takes the new members as a Vector, here
						// holding just the user's name.
						Vector<String> denyGrpMem = new Vector<String>();
						denyGrpMem.add(userFullName);

						AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
						log.debug(()-> "Administration Process created successfully.");

						try {
							adminProcess.addGroupMembers(denyGroupName, denyGrpMem);
							log.debug(() ->  "Added the user to the deny group " + denyGroupName);
							isDenyGroupFull = false;
						} catch (NotesException e) {
							log.error(() ->  "Notes Exception occurred while adding the user to deny group "
									+ denyGroupName, e);
							throw new ConnectorException(e.text);
						}
					}
				}
				// The loop advances only while the user has not been added, so the loop condition
				// sees the added state without stepping past the group.
				if (isDenyGroupFull) {
					doc = dc.getNextDocument();
				}

			}

			if (isDenyGroupFull) { // If even the last deny group is full
				log.error(() -> "Disable failed! Deny groups size has increased beyond 32K. Please add new deny groups to the database and then try again.");
				throw new ConnectorException(
						"Disable failed! Deny groups size has increased beyond 32K. Please add new deny groups to the database and then try again.");
			}

		} catch (NotesException e) {
			log.error(() ->  "Notes Exception occurred while disabling user" +e.text);
			throw new ConnectorException(e.text);
		} catch (Exception e) {
			log.error(() ->  "Exception occurred while disabling user " +e);
			throw new ConnectorException(e);
		}

	}

	// Removes the user from every deny group that lists any of the user's FullName values. It
	// edits and saves each group document directly, not through the administration process.
	// vectorFullName must be set first, which getObject does in provision. At the end userFullName
	// is set to the first raw FullName value.
	private void enable(ProvisioningPlan.AccountRequest account) throws ConnectorException {

		Name name = null;
		Vector items = null;
		Document doc = null;

		try {

			for (int k = 0; k < vectorFullName.size(); k++) {

				name = session.createName(vectorFullName.get(k));
				// userFullName takes the abbreviated form of each name in turn, because the
				// indexed formula and the log messages below read it. The last statement of the
				// method sets it again afterwards.
				userFullName = name.getAbbreviated();

				if (indxDb.equalsIgnoreCase("N")) {

					log.debug(() -> "Before search");
					// The non-indexed search matches Members against the canonical form of the
					// name, and the indexed one against the abbreviated form. Example: abbreviated
					// "Jane Roe/Ops/Org" has the canonical form "CN=Jane Roe/OU=Ops/O=Org".
					dc = database.search("Select GroupType = \"3\" & Members = "
							+ "\""
							+ name.getCanonical() + "\"");
					log.debug(() -> "After search");

				} else if (indxDb.equalsIgnoreCase("Y")) {

					formula = "[GroupType] = \"3\" & "
							+ "[Members] = " + "\"" + userFullName + "\"";

					log.debug(() -> "Before getFTSearch");
					dc = getFTSearch();
					log.debug(() -> "After getFTSearch");
				}

				// A count of zero means no deny group lists this name, so nothing is edited for
				// it.
				int s = dc.getCount();
				if (s > 0) {

					log.debug(() -> {
						String s1 = "Number of groups in which the member " + userFullName + " is " + s;
						return s1;
					});

					doc = dc.getFirstDocument();

					while (doc != null) {

						items = doc.getItems();
						for (int j = 0; j < items.size(); j++) {

							Item i = (Item) items.get(j);
							if (i.getName().equalsIgnoreCase("Members")) {

								Vector mem = i.getValues();
								name.recycle();
								name = session.createName(userFullName);

								// Vector.remove drops only the first entry equal to the canonical
								// form. An entry stored in any other form stays in Members.
								mem.remove(name.getCanonical());
								doc.replaceItemValue("Members", mem);

								// A save failure stops the whole enable, and groups handled before
								// it stay changed.
								if (!doc.save()) {

									log.debug(() -> "Failed to save document.");
									throw new ConnectorException("Failed to save" +
											" group document while enabling user"
											+ " - " + userFullName);
								}
								// only the first Members item is processed
								break;
							}
						}

						log.debug(() -> "Before getNextDocument");
						// The next document is taken before recycle(), so the walk does not depend
						// on a recycled document.
						Document nextDoc = dc.getNextDocument();
						doc.recycle();
						doc = nextDoc;
					}
				}
				// The collection and the name object are released for each FullName value before
				// the next search replaces them.
				dc.recycle();
				name.recycle();
			}

			userFullName = vectorFullName.get(0);
		} catch (NotesException e) {

			log.error(() -> "Notes Exception occurred while enabling user "
					+ e.text);
			throw new ConnectorException(e.text);

		} catch (Exception e) {

			log.error(() -> "Exception occurred while enabling user " + e);
			throw new ConnectorException(e);

		}
	}

	
	
	// Looks up a person by FullName instead of by note ID and builds the same kind of account map
	// as getObject. The FullName item supplies the identity as given, UserName and the disabled
	// flag; CheckPassword supplies the locked flag; other schema attributes are copied. getObject
	// falls back to this method, and provision calls it after a Create to return the new account.
	// Only account lookups produce a result; any other type returns null.
	private ResourceObject getObjectFullName(final String objectType, final String identity, Map<String,Object> options) throws SchemaNotDefinedException,  ObjectNotFoundException, ConnectionFailedException, ConnectorException 
	{	
		// Records whether this call opened the session, so the finally block recycles only a
		// session it created itself.
		boolean sessionOpenedInThisMethod = false;
		
		try{
			// Unlike getObject, this method runs init() only for a null session and uses any
			// existing session as is.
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

				// The identity is converted to canonical form before the FullName search, and only
				// the first matching document is read.
				name = session.createName(identity);
				// quotes and backslashes are escaped so the name stays a single formula string literal
				dc = database.search("FullName = \"" + name.getCanonical().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" );
								
				log.debug(()->{return "After search";});

				doc = dc.getFirstDocument();
				
				if (doc != null) {
					log.debug(()->{return "After doc != null";});
					
					items = doc.getItems();
                    
					for (int i = 0; i < items.size(); i++) {
						final Item item = (Item) items.get(i);
						
						try {
							if (item.getName().equalsIgnoreCase("FullName")) {
								// The FullName entry keeps the identity exactly as the caller
								// passed it, not the stored item value.
								account.put(item.getName(), identity);
								account=populateUserName(schema,item, account);
								dcTemp = null;
								log.debug(()->{return "Before search";});

								name = session.createName(identity);
								// a membership in a deny-access group (GroupType 3) marks the user as disabled
								dcTemp = database.search("Select GroupType = \"3\" & Members = \"" + name.getCanonical().replace("\\", "\\\\").replace("\"", "\\\"")
										+ "\"");
								log.debug(()->{return "After search";});

				                // Names used for the group lookup: every FullName value when
				                // fetchGroupsForAllUsernames is true, otherwise just the identity.
				                if (fetchGroupsForAllUsernames) { 
				                	fullNameList= item.getValues();
				                }else{
				                	fullNameList.clear();
				                	fullNameList.add(identity);
				                }

								// Any one deny group that lists the canonical name is enough to
								// mark the account disabled.
								if (dcTemp.getCount() > 0) {
									account.put("IIQDisabled",true);
									log.debug(()->{return "User is disabled";});

								}
							} else if (!item.getName().equalsIgnoreCase("CheckPassword")) {
								account=populateAttributeDetails(schema,item, account);

							} else {
								account=validateCheckPassword(schema,item, account);
								account=populateAttributeDetails(schema,item, account);
							}
						} catch (NotesException ex) {
							
							final String arg = item.getName();
							log.error(()->{return "Exception occurred while fetching the details of the attribute " + arg + ". Skipping this attribute. " + ex.getMessage();});
						}
					}

					// Group membership is looked up only when the account schema defines a Groups
					// attribute.
					attrDef = schema.getAttributeDefinition("Groups");
					
					if (attrDef != null) {
						if (!fullNameList.isEmpty()) {
							// The third argument true forces a plain database search on the
							// canonical names, even when indxDb is "Y".
							account=populateAccountGroups(account,fullNameList,true);
						}
					}
					
					
					
					// When a FullName item was read, the map holds at least that entry; otherwise
					// whether it is empty depends on which items the schema defines.
					if (account.size() > 0) {
						account.put("NOTEID", doc.getNoteID());
						ResourceObject obj = defaultTransformObject(schema, account);						
						// The note ID is kept both as the NOTEID attribute and as the object's
						// UUID.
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
			// The not-found case is rethrown as ObjectNotFoundException, which provision reports
			// as a failed request. All other errors become ConnectorException.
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

	// Item names of person and group documents, matched case-insensitively by getObject.
	private static final String GROUPS = "Groups";

	private static final String LISTNAME = "ListName";

	private static final String CHECK_PASSWORD = "CheckPassword";

	private static final String FULL_NAME = "FullName";

	// Map key set to true on accounts found in any deny group (GroupType 3).
	private static final String DISABLED = "IIQDisabled";

	private static final String GROUPNAME = "GroupName";
	
	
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
		// Reads one account by note ID or one group by list name. For an account, the FullName
		// item sets userFullName and vectorFullName, which provision relies on; CheckPassword sets
		// the locked flag, other schema attributes are copied, and groups are looked up. When no
		// document has the note ID, the lookup goes through getObjectFullName. For a group, the
		// first document matching ListName is read. The session is recycled at the end only if
		// this call opened it.
		boolean isSessionOpened = false;
		try {
			// A recycled or broken session is replaced here. provision calls init() itself first,
			// so during provision the session stays open across requests.
			if ((session == null) || (!session.isValid())) {
				log.debug(() -> {return "Before init";});
				init();
				isSessionOpened = true;
			}
			Schema schema = getSchema(objectType);
			AttributeDefinition attr = null;
			// Names for the group lookup: all FullName values or only the abbreviated name,
			// depending on fetchGroupsForAllUsernames.
			List<String> vectorFullName2 = new ArrayList<String>();

			if (objectType.equalsIgnoreCase("account")) {
				log.debug(() -> {return "Identity attribute - " + identity;});
					// For accounts the identity is a note ID in hexadecimal text, the form
					// getNoteID returns.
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
									// The first FullName value is abbreviated and stored both in
									// the map and in userFullName.
									name = session.createName(item.getValueString());
									userFullName = name.getAbbreviated();
									account.put(item.getName(), userFullName);
									account = populateUserName(schema, item, account);
								vectorFullName = new Vector<String>();
								// All FullName values are kept in vectorFullName for enable,
								// handleSetRequest and removeConnection.
								vectorFullName = doc.getItemValue(FULL_NAME);
								if (fetchGroupsForAllUsernames) {
									vectorFullName2 = vectorFullName;
								} else {
									vectorFullName2.clear();
									vectorFullName2.add(userFullName);
								}
	
								// stops at the first disabled name
								for (int i = 0; i < vectorFullName.size(); i++) {
									int isDisabled = 0;
	
									// checkIfDisabled runs one deny-group search per name, and
									// each search also replaces the shared dc.
									isDisabled = checkIfDisabled(vectorFullName.get(i));
	
									if (isDisabled > 0) {
											account.put(DISABLED, true);
											log.debug(() -> {return "User is disabled";});
											break;
										}
								}
	
							} else if (item.getName().equalsIgnoreCase(
									CHECK_PASSWORD)) {
								account = validateCheckPassword(schema, item,
										account);
								account = populateAttributeDetails(schema, item,
										account);
							} else {
								account = populateAttributeDetails(schema, item,
										account);
							}
						} catch (NotesException e) {
							String itemName = item.getName();
							log.error(() -> {return "Exception occurred while fetching the details of the attribute "
									+ itemName + ". Skipping this attribute. " +e.getMessage();});
						}
					}
						// Groups are looked up only when the schema defines them and at least one
						// name is available. The third argument false lets the indexed search run
						// when indxDb is "Y".
						attr = schema.getAttributeDefinition(GROUPS);
						if (attr != null && !vectorFullName2.isEmpty()) {
							account = populateAccountGroups(account, vectorFullName2,
								false);
					}
					// An empty map means no item produced an entry for this schema, and the
					// account is then looked up by name through getObjectFullName.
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
					// No document has this note ID, so the identity is read as a user name,
					// abbreviated, and looked up by FullName.
					Name name = session.createName(identity);
					return getObjectFullName(objectType, name.getAbbreviated(), options);
				}
			} else if (objectType.equalsIgnoreCase("group")) {

				// escape backslashes and quotes for the quoted string literal
				String listName = identity == null ? null
						: identity.replace("\\", "\\\\").replace("\"", "\\\"");
				if(indxDb.equalsIgnoreCase("N")){
					log.debug(() -> {return "Before search";});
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
					 // An empty result means no group has this list name.
					 if (doc == null) {
						throw new ObjectNotFoundException();
					}
					items = doc.getItems();
					account.put("NOTEID", doc.getNoteID());
					for (int x = 0; x < items.size(); x++) {
						Item item = (Item) items.get(x);
						// GroupType codes "0" to "4" become labels; for example, "3" becomes "Deny
						// List only". Any other code leaves GroupType out of the map. modify()
						// turns the labels back into codes.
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
							// For other items, multi-valued schema attributes keep all values as a
							// Vector. Unknown or single-valued items keep the text of the first
							// value.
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
			// For Notes error id 4323 the identity is retried as a name through getObjectFullName
			// instead of failing.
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
			// Not-found keeps its own exception type, so provision can report "Object does not
			// exist".
			throw new ObjectNotFoundException(e1);
		} catch (Exception e2) {
			log.error(()->{return "Exception occurred." +e2;});
			throw new ConnectorException(e2);
		} finally {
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
		// Reached only for object types other than account and group.
		return null;
	}

	@Override
	public void testConfiguration() throws ConnectorException {
		// Passes when init() succeeds and the database reports itself open. The session is
		// recycled in every case.
		try {
			log.debug(() -> "Before init");
			init();
			if (database.isOpen()) {
				log.debug(() -> "Database open - Test Connection successful");
			} else {
				throw new ConnectorException("Could not open database.  Please check connection details.");
			}
		} catch (NotesException ne) {
			log.error(() -> "Notes Exception occurred during Test Connection." + ne.text);
			throw new ConnectorException(ne.text);
		} catch (Exception e) {
			log.error(() -> "Exception occurred during Test Connection." + e);
			throw new ConnectorException(e);
		} finally {
			try {
				if (session != null) {
					session.recycle();
					log.debug(() -> "Session closed successfully");
				}
			} catch (NotesException ne) {
				log.error(() -> "Notes Exception occurred while closing session " + ne.text);
			} catch (Exception e) {
				log.error(() -> "Exception occurred while closing session " + e);
			}
		}
	}
	
	// Copies one item into the map only if the schema defines an attribute of that name. A
	// multi-valued attribute gets the Vector of values, and a single-valued one gets the first
	// value as text. Any object that is not an Item is ignored, and the map passed in is returned.
	private Map<String, Object> populateAttributeDetails(Schema schema, Object objects, Map<String, Object> mapper)
			throws NotesException {
		AttributeDefinition attDefinition = null;
		if (objects instanceof Item) {
			Item items = (Item) objects;
			attDefinition = schema.getAttributeDefinition(items.getName());

			if (attDefinition != null) {
				if (!attDefinition.isMulti()) {
					mapper.put(items.getName(), items.getValueString());
				} else {
					mapper.put(items.getName(), items.getValues());
				}
			}
		}
		return mapper;
	}

	// Sets the disabled flag when any FullName value appears in denyMembers, then stores the
	// abbreviated first value under FullName. denyMembers must already be filled, which
	// getObjectsMap does on the first account page. Example: values ["CN=Jane Roe/O=Org", "Jane
	// Roe"], with the first listed in a deny group, give IIQDisabled true and FullName "Jane
	// Roe/Org".
	private Map<String, Object> populateFullName(Schema schema, Item fullname, Map<String, Object> mapper)
			throws NotesException {
		Vector<String> v = new Vector<String>();
		v = fullname.getValues();
		Name lnn = null;
		String lnm = null;
		String rawFullName = fullname.getValueString();
				for (int i = 0; i < v.size(); i++) {
					if (denyMembers.contains(v.get(i))) {
						log.debug(() -> rawFullName + " is disabled");
						mapper.put("IIQDisabled", true);
						break;
					}
				}
			
		lnn = session.createName(rawFullName);
		lnm = lnn.getAbbreviated();
		mapper.put("FullName", lnm);

		return mapper;
	}

	// Fills UserName from the FullName item: all its values for a multi-valued schema attribute,
	// otherwise the first one. Nothing is added when the schema has no UserName attribute.
	private Map<String, Object> populateUserName(Schema schema, Item item, Map<String, Object> mapper)
			throws NotesException {
		AttributeDefinition attDefinition = schema.getAttributeDefinition("UserName");

		if (attDefinition != null) {
			if (!attDefinition.isMulti()) {
				mapper.put("UserName", item.getValueString());
			} else {
				mapper.put("UserName", item.getValues());
			}
		}
		return mapper;
	}
	

	// A CheckPassword value of "2" marks the account locked (IIQLocked true), and unlock() writes
	// "1" back. Any other value adds nothing.
	private Map<String, Object> validateCheckPassword(Schema schema, Item itmPwd, Map<String, Object> mapper)
			throws NotesException {
		if (itmPwd.getValueString().equalsIgnoreCase("2")) {
			log.debug(() -> "Account is locked");
			mapper.put("IIQLocked", true);
		}
		return mapper;
	}

	/**
	 * Collects the groups that list any of the given user names as a member and
	 * stores them in the account under "Groups", using the full-text index or a
	 * plain database search.
	 */
	private Map<String, Object> populateAccountGroups(Map<String, Object> mapper, List Name, boolean nonCanCheck)
			throws Exception {
		// One set collects group names across all the given names, so a group reached through two
		// names is listed once.
		DocumentCollection dcTemp = null;
		Document docGroup = null;
		Item grpListNm = null;
		Name name = null;
		Set<String> setGroups = new HashSet<String>();

		for (Object accNam : Name) {
			dcTemp = null;
			name = session.createName(accNam.toString());
			if (name != null) {
				// Search choice per name. With indxDb "Y" and nonCanCheck false, the full-text
				// index is searched with the abbreviated name. With indxDb "N" or nonCanCheck
				// true, database.search runs with the canonical name. Any other indxDb value with
				// nonCanCheck false runs no search, and that name adds nothing.
				if (!(indxDb.equalsIgnoreCase("N")) && nonCanCheck != true) {
					if (indxDb.equalsIgnoreCase("Y")) {
						String filterName = name.getAbbreviated();
						formula = "[Type] = \"Group\" & [Members] = \"" + filterName + "\"";
						log.debug(() -> "Before Indexed Search to get groups for : " + filterName);
						dcTemp = getFTSearch();
						log.debug(() -> "After FTSearch");
					}
				} else {
					String filterName = name.getCanonical();
					log.debug(() -> "Before Non-Indexed search to get groups for : " + filterName);
					dcTemp = database
							.search("Select Type = \"Group\" & Members = \"" + (name.getCanonical()) + "\"");
					log.debug(() -> "After search");
				}

			}
			// A null collection, from no search or from a busy index without a retry, adds no
			// groups.
			if (null != dcTemp) {
				docGroup = dcTemp.getFirstDocument();
				while (docGroup != null) {
					grpListNm = null;
					if (docGroup.getFirstItem("ListName") != null) {
						grpListNm = docGroup.getFirstItem("ListName");
						setGroups.add(grpListNm.getValueString());
					}
					docGroup = dcTemp.getNextDocument();
				}
			}

		}
		if (!setGroups.isEmpty()) {
			log.debug(() -> "Number of groups connected to the user are :"
					+ setGroups.size() + ". Group List :" + setGroups);

			// A multi-valued Groups attribute gets all names as a list. Otherwise one name from
			// the set is stored, and a HashSet gives no defined order. Example: the set {A, B}
			// with a single-valued Groups stores either A or B.
			if (getSchema("account").getAttributeDefinition("Groups").isMulti()) {
				mapper.put("Groups", setGroups.stream().collect(Collectors.toList()));
			} else {
				mapper.put("Groups", setGroups.stream().findFirst().get());
			}

		} else {
			log.debug(() -> "No groups connected to the user");
		}
		return mapper;
	}

	// Turns up to pageSize person documents from the shared dc into account maps in accounts,
	// keyed by abbreviated FullName. Each processed document is removed from dc, so the next
	// call's getFirstDocument starts after the last one handled. stop is set when the collection
	// runs out. getObjectsMap must have run the search and filled denyMembers first.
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

				// An empty collection ends paging at once, with no entries.
				if (doc == null) {
					stop = true;
				} else {

					Schema schema = getSchema("account");

					// The page ends on one of three bounds: the page is full, the deletions below
					// have emptied the collection, or there is no next document.
					for (int i = 0; i < this.pageSize && dc.getCount() > 0 && doc != null; i++) {

						account = new HashMap<String, Object>();
						items = doc.getItems();
						// a document without FullName must not reuse the previous user's name
						fullName = "";

						// Populating FullName, UserName and CheckPassword
						// information in CORRECT order
						// Populating the FullName
						if (doc.getFirstItem("FullName") != null) {
							// FullName is handled before the other items and then removed from the
							// item list, so the loop below does not copy it a second time through
							// populateAttributeDetails.
							item = doc.getFirstItem("FullName");
							account = populateFullName(schema, item, account);
							if (account.get("FullName") != null) {
								fullName = (String) account.get("FullName");
							}
							items.removeElement(item);
							// Populating the UserName
							account = populateUserName(schema, item, account);
							// These names drive the group lookup below; with
							// fetchGroupsForAllUsernames false only the abbreviated name is used.
							if (fetchGroupsForAllUsernames) {
								fullNameList = item.getValues();
							} else { 
								fullNameList.clear();
								fullNameList.add(fullName);
							}
						}

						final String displayFullName = fullName;
						log.debug(() -> "Populating the account attributes of the user: " + displayFullName);
						// A NotesException on one item skips only that item. Any other exception
						// ends the page as a ConnectorException.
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
							// A document with no FullName is not stored, since the map is keyed by
							// the full name.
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
								// Entries are stored only with a note ID. A later document in the
								// same page with the same abbreviated full name replaces the
								// earlier entry.
								if (noteID != null && !noteID.equalsIgnoreCase("")) {
									account.put("NOTEID", noteID);
									accounts.put(fullName, account);
								}
							}
						}

						docTemp = doc;
						// No next document is fetched on the last pass of a page. Example with
						// pageSize 3: passes 0 and 1 move to the next document. Pass 2 keeps the
						// current one and deletes it from dc, and the loop then ends on its bound.
						if (i < pageSize - 1) {

							// Get the next document in document collection
							doc = dc.getNextDocument();

						}

						// Delete Document from Document Collection
						try {
							// DocumentCollection.deleteDocument removes the document from the
							// collection only, not from the database. A failure here is logged and
							// the page goes on.
							if (docTemp != null) {
								dc.deleteDocument(docTemp);
							}

						} catch (NotesException e) {
							log.error(() -> "Exception during dc.deleteDocument - " + e.text);

						}

						// Ends the page early and marks paging as finished when no documents
						// remain.
						if ((dc.getCount() == 0 || doc == null)) {
							log.info(() -> "inside if(dc.getCount() == 0), there are no more document/accounts present in document collection for aggregation");
							stop = true;
							break;
						}

					}

				}

			} catch (NotesException e) {
				log.error(() -> "Notes Exception occurred in getAccounts() method. " + e.text);
				throw new ConnectorException(e.text);

			} catch (Exception e) {
				log.error(() -> "Exception occurred occurred in getAccounts() method." + e);
				throw new ConnectorException(e);
			}
		}
	}

	// Uses the same paging scheme as getAccounts, but for group documents. Up to pageSize
	// documents from dc become maps in groups keyed by ListName, and each handled document is
	// taken out of dc. stop is set when dc runs out, and failures are reported as
	// GeneralException.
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

								// The ListName value also becomes the key of this group in the
								// groups map.
								listName = item.getValueString();
								group.put(item.getName(), listName);

							}

							// getGroupType
							else if (item.getName().equalsIgnoreCase("GroupType")) {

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
									group.put(item.getName(), item.getValues());
								} else {
									group.put(item.getName(), item.getValueString());
								}

							}

						}

						if (!group.isEmpty()) {

							groups.put(listName, group);
						}

						// Same last-pass handling as getAccounts: the final pass of a page does
						// not step forward.
						docTemp = doc;
						if (i < pageSize - 1) {

							// Get the next document in document collection
							doc = dc.getNextDocument();

						}

						// Delete Document from Document Collection
						try {
							// A document already marked deleted is not removed from the collection
							// again.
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
			
		// Builds one page for the type's schema. Only the first call of an aggregation runs the
		// searches and leaves the result in dc. Every later call takes the next documents out of
		// dc through getAccounts or getGroups. Each page gets a new map, so a page returned
		// earlier is not changed by the next one.
		try {
			Schema schema = getSchema(objectType);
				
			// A closed database stops the page before any search runs.
			if(!database.isOpen()){
				log.error(()->"Could not open database");
				throw new ConnectorException("Could not open database.");
			}
			log.debug(()->"Database opened successfully");
						
			//Retrieving Accounts 
			if(isAccount(schema)) {
				accounts = new java.util.HashMap<String, Map<String, Object>>();	  
				
				/* On the first call, collect the deny members and run the account search.
				 * Later calls only call getAccounts() again.
				 */
				if(first == true) {

					log.debug(()->"inside first==true");
					
					// Getting the List of Deny Members
					if(indxDb.equalsIgnoreCase("N")) {
						log.debug(()->"Before search");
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

					// Every deny group adds the values of its first Members item, and duplicates
					// are kept.
					for(;doc!=null;doc=dc.getNextDocument()) {
						items = doc.getItems();
					
						// Only the first "Members" item of each document is read
						for(int j = 0;j < items.size();j++) {
							Item i_deMembers = (Item)items.get(j);						
						
							if(i_deMembers.getName().equalsIgnoreCase("Members")) {
								member = i_deMembers.getValues();
								for(int i=0;i < member.size();i++) {
									denyMembers.add((String)member.get(i));														
								}
								break;
							}
						}						
					}
										
					// An optional searchAccount attribute replaces the default person selection.
					// It is a selection formula for database.search when indxDb is "N", and a
					// full-text query otherwise.
					String searchAccount = getStringAttribute("searchAccount");
					
					//Retrieve the accounts
					if(indxDb.equalsIgnoreCase("N")) {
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
					// A null collection here, from a busy index without a retry, is reported as a
					// wrong search formula.
					if(dc==null) {
						log.error(()->"Incorrect Account Search Formula.");
						throw new ConnectorException("Incorrect Account search formula.");
					}
					int dcCountVal = dc.getCount();
					log.debug(()->"Number of accounts - " + dcCountVal);
					
					// Calling the getAccounts method
					log.debug(()->"Before getAccounts");
					// getAccounts takes the first page out of dc; later calls reach only the else
					// branch.
					getAccounts();
					log.debug(()->"After getAccounts");
					// Marks the searches as done, so the next page reuses dc.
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
					// The page size is read again from the attributes on the first group page.
					pageSize = Integer.parseInt(getRequiredStringAttribute("pageSize"));					
										
					// searchGroup works like searchAccount: a formula for database.search when
					// indxDb is "N", and a full-text query otherwise.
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
				// Types that are neither account nor group produce no map.
				return null;
			}
			
		}catch(NotesException e) {
			log.error(()->"Notes Exception occurred while retrieving objectsMap " + e.text);
			throw new ConnectorException(e.text);
		}catch(Exception e) {
			log.error(()->"Exception occurred while retrieving objectsMap " + e);
			throw new ConnectorException(e);
		}
	}

	/**
	 * Read delta aggregation values from the application
	 * 
	 * @param type A String value representing an object type (account, group)
	 * @return Date and time stored in the application
	 * @throws ConnectorException if no full aggregation date has been stored yet
	 */
	@SuppressWarnings("unchecked")
	private String readLatestTime(String type) throws ConnectorException {
		// Stays empty for an object type other than account or group.
		String date = "";
		// The application attribute deltaAggregation holds the times written by saveLatestTime, as
		// text under accountDate and groupDate.
		Map<String,String> applicationObj = (Map<String,String>) this.getApplication().getAttributeValue("deltaAggregation");

		if (applicationObj != null) {
			log.debug(() -> "Found map in application object.");

			if (type.equalsIgnoreCase("account")){
				if (!applicationObj.containsKey("accountDate")){
					log.debug(() -> "Full account aggregation has not been performed yet.  No date found.");
					throw new ConnectorException("Full account aggregation has not been performed yet.  No date found.");
				} else {
					date = applicationObj.get("accountDate");
				}
			} else if (type.equalsIgnoreCase("group") && this.twoPhaseDeltaAgg) {
				date = applicationObj.get("accountDate");
			} else if (type.equalsIgnoreCase("group")) {
				if (!applicationObj.containsKey("groupDate")){
					log.error(() -> "Full group aggregation has not been performed yet.  No date found.");
					throw new ConnectorException("Full group aggregation has not been performed yet.  No date found.");
				} else {
					date = applicationObj.get("groupDate");
				}
			}
		} else {
			log.error(() -> "Full aggregation has not been performed yet.  Please perform full aggregation first");
			throw new ConnectorException("Full aggregation has not been performed yet.  Please perform full aggregation first");
		}

		return date;
	}

	/**
	 * Save the current date and time to the application object
	 * 
	 * @param type A String value representing an object type (account, group)
	 */
	@SuppressWarnings("unchecked")
	private void saveLatestTime(String type) {
		// A new map replaces the attribute each time, and the other type's stored time is copied
		// over so it is kept.
		Map<String,String> dateMap = new HashMap<>();
		// The format gives fourteen digits: four for the year, then two each for month, day, hour
		// (0-23), minute and second.
		DateFormat date = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance();
		String newDate = date.format(cal.getTime());
		Map<String,String> applicationObj = (Map<String,String>) this.getApplication().getAttributeValue("deltaAggregation");

		if (type.equalsIgnoreCase("account")) {
			if ((applicationObj != null) && applicationObj.containsKey("groupDate"))
				dateMap.put("groupDate", applicationObj.get("groupDate"));
			dateMap.put("accountDate", newDate);
			this.getApplication().setAttribute("deltaAggregation", dateMap);
		} else if (type.equalsIgnoreCase("group") && !this.twoPhaseDeltaAgg) {
			if ((applicationObj != null) && applicationObj.containsKey("accountDate"))
				dateMap.put("accountDate", applicationObj.get("accountDate"));

			dateMap.put("groupDate", newDate);
			this.getApplication().setAttribute("deltaAggregation", dateMap);
		}
	}

	// Starts an aggregation and returns a PagingIterator over its first page. A delta run sends
	// the stored start time and the application attributes to the IQService, which returns the
	// changed note IDs. A full run saves the current time and searches the directory. The
	// PagingIterator fetches later pages.
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
			throws ConnectorException {
		_filter = filter;
		Schema schema = null;
		// init() runs only at the start of an aggregation; first becomes true again when the
		// previous aggregation finished paging.
		if(first) {
			log.debug(() ->"Before init");
			init();
		}
		isDeltaAgg = Util.getBoolean(options,"deltaAggregation");
        twoPhaseDeltaAgg = Util.getBoolean(options,"twoPhaseDeltaAgg");
        if (isDeltaAgg) {
	    	try {
	    		log.debug(() ->"Inside isDeltaAgg");
	    		String date = readLatestTime(objectType);
	    		log.debug(() ->"After readLatestTime");
	    		
	    		// A copy of the application attributes is sent, so encoding the password for the
	    		// RPC leaves the application's own value unchanged.
	    		Map userGroupData = new HashMap<>(getAttributes());
	    		
	    		if(userGroupData.get("password") != null) {
	    			String encodedPassword = RPCService.encode(userGroupData.get("password").toString());
	        		userGroupData.put("password", encodedPassword);
	    		}
	    		
	    		if( date != null) {
	    			log.debug(() ->"date - "+ date);
	    			userGroupData.put("date", date);
	    		}
	    		
	    		Map<String, Object> mp = new HashMap<>();
	    		mp.put("Application", userGroupData);
	    		
	    		log.debug(() ->"Before getService();");
	    		RPCService service = getService();
	    		log.debug(() ->"After getService();");
	    		// Calls the deltaAggregation method of the LotusDominoConnector service; the
	    		// attributes and the date travel under the Application key.
	    		RpcRequest request = new RpcRequest("LotusDominoConnector", "deltaAggregation", mp);
	    		
	    		log.debug(() ->"Before service.execute(request);");
	    		RpcResponse response = service.execute(request);
	    		log.debug(() ->"After service.execute(request);");
	    		
	    		// Errors reported by the IQService end the run as a ConnectorException.
	    		processResponse(response);
	    		log.debug(() ->"After processResponse");
    			 Map responseMap = response.getResultAttributes();
	    		 if(responseMap != null) {
	    			 log.debug(() ->"Inside responseMap != null");
	    			 // The response carries the changed documents as a list of integer note IDs.
	    			 noteIDs = (List)responseMap.get("noteIDs");

		    		if(noteIDs != null) {
		    			log.debug(() ->"number of noteIDs retrieved " + noteIDs.size());
		    			log.debug(() ->"Before getDeltaData");
		        		// The values are copied into a new list, which does not change when later
		        		// pages clear or replace the shared map.
		        		it = (new ArrayList<>((getDeltaData(objectType)).values())).iterator();
		        		log.debug(() ->"After getDeltaData");
		    		}else {
		    			log.debug(() ->"noteIDs == null");
		    			// With no note IDs, the first page is empty and stop is set. The
		    			// PagingIterator then ends after one more page call, and that call also
		    			// saves the time.
		    			accounts.clear();
		    			it = (new ArrayList<>(accounts.values())).iterator();
		    			stop = true;
		    		}
	    		 }
			}catch (Exception e) {
				log.error(() ->"Exception occurred while Aggregation - " + e);
				throw new ConnectorException(e);
			}
	    } else{
	    	try {
	    		// The time is saved before reading, so the next delta run starts no later than the
	    		// moment this read began.
	    		saveLatestTime(objectType);
	    		log.debug(() ->"Before getObjectsMap");
	    		it = (new ArrayList<>(getObjectsMap(objectType).values())).iterator();
	    		log.debug(() ->"After getObjectsMap");
	     	} catch (Exception e) {
				log.error(() ->"Exception occurred while getting objects Map - "+ e);
	     		throw new ConnectorException(e);
	     	} 
	    } 
        
    	log.debug(() ->"Before getSchema");
        schema = this.getSchema(objectType);
        log.debug(() ->"After getSchema");
        return new PagingIterator(it, schema);
	}

    /**
     * Method to get delta changes
     * @param objectType       Specify whether changes are being requested for account/group
     * @return Map of key and value pairs containing delta changes
     * @throws ConnectorException
     */

    private Map<String, Map<String, Object>> getDeltaData(String objectType) throws ConnectorException {
        // Turns the pending note IDs into one page of at most pageSize maps. Each ID is opened as
        // a document. A person or group document, judged by its Form, becomes a full map. A
        // missing document becomes an entry with isDeleted true, and a document with another Form
        // is dropped. In every case the ID is removed from noteIDs, and stop is set once no IDs
        // remain.
        int noteID = 0;
        String noteIDString = "";

         /*
          * Default result for delta data
          */
        Map result = null;
        AttributeDefinition attrDef = null;
        Vector formVector = null;
        Vector items = null;
        // Holds either all FullName values or the single abbreviated name; it is reassigned for
        // each document.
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

                accounts.clear();
                //Start iterating account entries
                ListIterator iterate = noteIDs.listIterator();

                // The page ends once accounts holds pageSize entries; accounts was cleared above,
                // as the group branch clears groups, so each page starts empty.
                while (iterate.hasNext() && accounts.size() < pageSize) {
                	log.debug(() -> "Inside while loop");
                	// Each ID is an integer, and getDocumentByID takes it as hexadecimal text.
                	// Example: 2290 becomes "8f2".
                	noteID =  (Integer) iterate.next();
                	int displayNoteId = noteID;
                	log.debug(() -> "noteID - "+ displayNoteId);
                	noteIDString = Integer.toHexString(noteID);
                	String displayNoteIDString = noteIDString;
                	log.debug(() -> "noteIDString - "+ displayNoteIDString);
                	try {
                		doc = database.getDocumentByID(noteIDString);
                	} catch (NotesException e) {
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
                        // Only a document whose Form item is exactly the single value "Person" is
                        // read as an account. Any other document gets no entry, but its ID is
                        // still consumed.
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
		                                    // The abbreviated FullName is kept in userFullName and
		                                    // stored under FullName.
		                                    userFullName = name.getAbbreviated();
	
		                                    account.put(item.getName(), userFullName);
		                                    account = populateUserName(schema, item, account);
	
		                                    vectorFullName = null;
		                                    vectorFullName = new Vector<String>();
		                                    vectorFullName = doc.getItemValue("FullName");
		                                    if (fetchGroupsForAllUsernames) {	
			                                    fullNameList = vectorFullName;
		                                    } else {
		                                    	fullNameList.clear();
			                                    fullNameList.add(userFullName);
		                                    }
		                                    
		                                        log.debug(() -> "userFullName - "+ userFullName);
		                                    // The account is marked disabled at the first FullName
		                                    // value found in a deny group, and the scan stops
		                                    // there.
		                                    for (int k = 0; k < vectorFullName.size(); k++) {
		                                    	int pos = k;
		                                    	if (checkIfDisabled(vectorFullName.get(pos)) > 0) {
		                                    		account.put("IIQDisabled", true);
		                                    		log.debug(() -> "User is disabled");
		                                    		break;
		                                    	}
		                                    }
		                            } else if (item.getName().equalsIgnoreCase("CheckPassword")) {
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
                            if (attrDef != null  && !fullNameList.isEmpty()) {
                            	account = populateAccountGroups(account, fullNameList, false);
                            }
                            
                            // Accounts are keyed by note ID here, whereas full aggregation keys
                            // them by full name. An empty map ends the page with
                            // ObjectNotFoundException.
                            if (account.size() > 0) {
                                account.put("NOTEID", doc.getNoteID());
                                accounts.put(doc.getNoteID(), account);
                            } else {
                                throw new ObjectNotFoundException();
                            }
                        }
                    } else {
                    	log.debug(() -> "Inside doc == null");
                        // A note ID without a document stands for a deleted object, and
                        // PagingIterator turns isDeleted into a delete marker.
                        account.put("NOTEID", noteIDString);
                        account.put("isDeleted", true);
                        accounts.put(noteIDString, account);
                    }
                    //Calculation completed, remove note-id from list
                    iterate.remove();
                }

                // When no IDs are left, the next page call ends paging; any IDs still left wait
                // for the next page.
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

                // Same page bound as the account branch: the groups map was cleared above.
                while (iterate.hasNext() && groups.size() < pageSize) {
                	log.debug(() -> "Inside while loop");
                	noteID =  (Integer) iterate.next();
                	int displayNoteId = noteID;
                	log.debug(() -> "noteID - "+ displayNoteId);
                	noteIDString = Integer.toHexString(noteID);
                	String displayNoteIDString = noteIDString;
                	log.debug(() -> "noteIDString - "+ displayNoteIDString);
                	doc = database.getDocumentByID(noteIDString);
                	
                	log.debug(() -> "After getDocumentByID");
                	group = new HashMap();
                	
                    if (doc != null) {
                    	log.debug(() -> "After doc != null");
                        formVector = null;
                        formVector = doc.getItemValue("Form");
                        // Only a document whose Form is exactly ["Group"] is read, and its entry
                        // is keyed by its ListName.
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

                                		if (attrDef != null && attrDef.isMulti()) {
                                			group.put(item.getName(), item.getValues());
                                		} else {
                                			group.put(item.getName(), item.getValueString());
                                		}
                                }
                            }
                            groups.put(listName, group);

                        }
                    } else {
                    	log.debug(() -> "Inside doc == null");
                        group.put("NOTEID", noteIDString);
                        group.put("isDeleted", true);
                        groups.put(noteIDString, group);
                    }
                    // The ID is consumed whether or not an entry was made.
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
            
            // Error id 4323 is only logged here; the exception is still thrown.
            if (e.id== 4323) {
            	log.debug(() -> "Can be a forgot Password operation"+e);
            }
            throw new ConnectorException(e.text);

        } catch (ObjectNotFoundException e) {
            log.error(() -> "Notes Exception occurred for object not found while getting data for delta"+e.getMessage());
            throw new ObjectNotFoundException(e);
        } catch (Exception e) {
            log.error(() -> "Exception occurred while getting data for delta "+e);
            throw new ConnectorException(e);
        }
        return result;
    }

  // Counts the deny groups (GroupType 3) whose Members contain the user's canonical name, and a
  // count above zero means disabled. The search always uses database.search, whatever indxDb says,
  // and leaves its result in the shared dc. Example: "Jane Roe/Org" is searched as "CN=Jane
  // Roe/O=Org".
  public int checkIfDisabled(String userName) throws Exception {
    int count = 0;
    try {
      log.debug(
          () -> {
            String message = "Before createName";
            return message;
          });
      lotus.domino.Name name = this.session.createName(userName);
      log.debug(
          () -> {
            String message = "After createName";
            return message;
          });
      // if the person is a part of 'Deny Group', he should not be allowed to login into IIQ
      this.dc =
          this.database.search(
              "Select GroupType = \"3\" & Members = \""
                  + name.getCanonical().replace("\\", "\\\\").replace("\"", "\\\"")
                  + "\"");
      log.debug(
          () -> {
            String message = "After searching if user is a part of deny group";
            return message;
          });
      count = this.dc.getCount();
    } catch (lotus.domino.NotesException e) {
      log.error(
          () -> {
            String message =
                "Notes Exception while checking if username " + userName + " is disabled " + e.text;
            return message;
          });
      throw new ConnectorException(e);
    }
    int result = count;
    return result;
  }

  // Checks a login by opening a new Notes session with the user's own name and password, so a
  // failure there is the authentication failure. The new session then opens the database, rejects
  // users in a deny group, finds the note ID by FullName and returns getObject's account for it.
  // The user session is released on every path, so the next operation opens a new session through
  // init().
  public ResourceObject authenticate(String userName, String password)
      throws ConnectorException, ObjectNotFoundException, SchemaNotDefinedException {
    String id = null;
    Map<String, Object> options = new HashMap<String, Object>();
    try {
      // Only hostName is needed before the session opens; the other settings are read afterwards.
      this.hostName = getRequiredStringAttribute("hostName");

      // Any earlier session is released first, so it is recycled before the user session takes its
      // place.
      releaseSession();
      this.session = NotesFactory.createSession(this.hostName, userName, password);
      // The user name is taken from the session, in abbreviated form when available, and the
      // deny-group and FullName lookups below use it.
      if (this.session.getUserNameObject().getAbbreviated() != null)
        userName = this.session.getUserNameObject().getAbbreviated();
      else if (this.session.getUserName() != null) userName = this.session.getUserName();
      String displayUserName = userName;
      log.debug(
          () -> {
            String message = "Session for user " + displayUserName + " created successfully";
            return message;
          });
      this.indxDb = getRequiredStringAttribute("indxDb");

      this.dbName = getRequiredStringAttribute("dbName");

      this.serverName = getRequiredStringAttribute("serverName");

      this.database = this.session.getDatabase(this.serverName, this.dbName);

      // A user in a deny group gets AuthenticationFailedException even with a valid password.
      int count = checkIfDisabled(userName);

      if (count > 0) {
        log.debug(
            () -> {
              String message = "The user is disabled.  Cannot login into IIQ";
              return message;
            });
        throw new AuthenticationFailedException("The user is disabled.  Cannot login into IIQ");
      }

      log.debug(
          () -> {
            String message = "Before search";
            return message;
          });
      lotus.domino.Name name = this.session.createName(userName);
      this.dc =
          this.database.search(
              "FullName = \""
                  + name.getCanonical().replace("\\", "\\\\").replace("\"", "\\\"")
                  + "\"");
      log.debug(
          () -> {
            String message = "After search";
            return message;
          });

      lotus.domino.Document doc = this.dc.getFirstDocument();

      if (doc != null) {
        log.debug(
            () -> {
              String message = "After doc != null";
              return message;
            });
        id = doc.getNoteID();
      }
    } catch (lotus.domino.NotesException e) {
      log.error(
          () -> {
            String message = "Notes Exception occurred while Authenticating user " + e.text;
            return message;
          });
      releaseSession();
      throw new AuthenticationFailedException(e.text);
    } catch (Exception e) {
      log.error(
          () -> {
            String message = "Exception occurred while Authenticating user " + e;
            return message;
          });
      releaseSession();
      throw new AuthenticationFailedException(e);
    }

    ResourceObject result;
    try {
      // getObject finds the session valid and leaves it open; the finally block releases it
      // whether the lookup succeeds or not.
      result = getObject("account", id, null);
    } finally {
      releaseSession();
    }
    return result;
  }

  // Recycles and clears the session. The null field makes getObject and getObjectFullName call
  // init() again on their next use. A failing recycle is only logged.
  private void releaseSession() {
    if (this.session != null) {
      try {
        this.session.recycle();
      } catch (Exception e) {
        log.error(() -> "Exception occurred while closing session " + e);
      }
      this.session = null;
    }
  }

  // Unlocks by setting the CheckPassword item of the person document to "1" and saving it;
  // validateCheckPassword reads "2" as locked. The native identity must be the document's note ID.
  private void unlock(ProvisioningPlan.AccountRequest accountRequest) throws ConnectorException {
    try {
      lotus.domino.Document doc =
          this.database.getDocumentByID(accountRequest.getNativeIdentity());

      if (doc == null) {
        log.debug(
            () -> {
              String message = "Document not found";
              return message;
            });
        throw new ConnectorException("Document does not exist.");
      }
      // update the CheckPassword to 1
      doc.replaceItemValue("CheckPassword", "1");
      boolean saved = doc.save();
      if (!saved) {
        log.debug(
            () -> {
              String message = "Failed to save document";
              return message;
            });
        throw new ConnectorException("Failed to save document, unlock failed.");
      }
      log.debug(
          () -> {
            String message = "Unlock successful";
            return message;
          });
    } catch (lotus.domino.NotesException e) {
      log.error(
          () -> {
            String message = "Notes Exception occurred for unlock operation " + e.text;
            return message;
          });
      throw new ConnectorException(e.text);

    } catch (Exception e) {
      log.error(
          () -> {
            String message = "Exception occurred unlock operation " + e;
            return message;
          });
      throw new ConnectorException(e);
    }
  }
	
	/**
	 * This method provisions users or distribution lists to Domino 
	 * @param request
	 * @throws ConnectorException
	 */
	@SuppressWarnings("unchecked")
	private void create(AbstractRequest request) throws ConnectorException {
		
		// server on which we are going to create the object
		String server = "";
		// certifier ID file
		String certIDFile = "";
		// type of the ID: flat, hierarchical, certifier
		String idType = "";
		// minimum length of user password
		String minPasswordLen = "";
		// whether the ID file will be stored in north american format
		String northAmerican = "";
		//whether the new user is a roaming user
		String roamingUser = "";
		// the amount of time until ID expires
		String expirePeriod = "";
		// the file name to log registration results
		String registrationLog = "";
		// whether o store id in addressbook
		String storeIDinAddressbook = "";
		// whether to create mail db
		String createMailDb = "";
		// whether to store id in mail file
		String storeIDinMailFile = "";
		// path to store user ID files
		String idFilePath = "";
		// users last name
		String lastName = "";
		// mail server to create the mailfile on
		String mailServer = "";
		// first name of the user
		String firstName = "";
		// middle initial of the user
		String middleInitial = "";
		// user password to access id
		String certPassword = "";
		// mail file name
		String mailFile = "";
		// enforce unique short name
		String uniqueShortName = "";
		// internet email
		String mailInternetAddress = "";
		// mail system type (NOTES, POP, IMAP etc)
		String mailSystem = "";
		// user specific mail db template name
		String mailTemplateName = "";
		// name of the policy to apply to the person
		String policyName = "";
		// whether synch internet password
		String synchInternetPassword = "";
		// forwarding address
		String mailForwardingAddress = "";
		// password for the user ID file
		String userIDFilePassword = "";		
		// ACL manager for mail file
		String mailACLManager = "";
		// shortname to use for the new user
		String shortName = "";
		// type of access to give users mail file
		String mailOwnerAccess = "";
		// mail quota size limit
		String mailQuotaSizeLimit = "";
		// mail quota warning threshold
		String mailQuotaWarningThreshold = "";		
		// The certificate authority switch ("Y" turns it on) and the certifier name that this
		// switch requires.
		String isCAEnabled = "";
		String certName = "";
		// roaming user cleanup period
		String roamingCleanupPeriod = "";
		String roamingCleanupSetting = "";
		// roaming server
		String roamingServer = "";
		// roaming directory
		String roamingSubdir = "";
		
		// Mail replica servers as given, as a list or a single string, later copied into a Vector
		// for setMailReplicaServers.
		List<String> mailReplica = new ArrayList<String>();
		Vector<String> mailReplicaServer = new Vector<String>();
		// Groups the new user joins at registration.
		List<String> group = new ArrayList<String>();
		
		Registration reg = null;
		
		// names of the attributes used by this create request
		createAttributes = new ArrayList<String>();
			
		// A group request creates a group through the administration process. Any other request
		// registers a person with the Registration object and the values collected here.
		try {

			List<AttributeRequest> reqAttributes = request.getAttributeRequests();
						
			if(request.isGroupRequest()) {
				// this is a distribution list creation request
				String displayGroupName = "";
				AdministrationProcess ap;
							
				// A request without attributes names no group or user and is rejected.
				if(Util.size(reqAttributes)==0) {
					throw new Exception("ObjectRequest for ["+request.getApplication()+"] did not have any attribute requests.");
				} 
				
				// take the first list name from the attribute requests
				for (AttributeRequest attrRequest: reqAttributes) {
					// Only the first ListName request names the group and is recorded in
					// createAttributes.
					if(attrRequest.getName().equalsIgnoreCase("ListName")) {
	    				this.createAttributes.add(attrRequest.getName());
			    		displayGroupName = (String) attrRequest.getValue();
			    		break;
					}
				}
				
				if(!displayGroupName.equalsIgnoreCase("")) {
					//  create the Administration Process
					ap = this.session.createAdministrationProcess(this.serverName);
	
					log.debug(() -> {return "AdministrationProcess created successfully";});
					// add the group using AdminP
		            Vector vToAdd = new Vector();
		            // The request goes to addGroupMembers with the list name and a one-element
		            // list holding an empty string. Without a ListName no call is made and no
		            // error is raised.
		            vToAdd.add("");
		            ap.addGroupMembers(displayGroupName, vToAdd);
	                
	                log.debug(() -> {return "After Add Group";});
				}
				
			} else {
				// this is a user based request
				// saving the attribute values to pass to register new person.
				
				if(Util.size(reqAttributes)==0) {
					throw new Exception("AccountRequest for ["+request.getApplication()+"] did not have any attribute requests.");
				} 
				
				// get needed values from attribute requests
				for (AttributeRequest attrRequest: reqAttributes) {
					
					// Lotus specific attributes
					if(attrRequest.getName().equalsIgnoreCase("Groups")) {
						// Groups accepts a list or a single string; a single value is added to the
						// list.
						Object oGroup = attrRequest.getValue();
						if (oGroup instanceof List) {
							group = (List<String>) oGroup;
						} else {
							group.add((String)oGroup);
						}
						final List<String> dGroup = group;
						log.debug(() -> {return "group - " + dGroup; });
					}
					
					// The requested FullName becomes userFullName, which provision uses after the
					// Create to read the new account back.
					if(attrRequest.getName().equalsIgnoreCase("FullName")) {
						this.userFullName = (String) attrRequest.getValue();
	    				this.createAttributes.add(attrRequest.getName());
	    				final String dUser = this.userFullName;
	    				log.debug(() -> {return "userFullName - " + dUser;});
					}
					
					if(attrRequest.getName().equalsIgnoreCase("ServerName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				server = (String) attrRequest.getValue();
	    				final String dServer = server;
	    				log.debug(() -> {return "server - " + dServer;});
					}
	    			if(attrRequest.getName().equalsIgnoreCase("CertifierIDFile")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				certIDFile = (String) attrRequest.getValue();
	    				final String displaycertIDFile = certIDFile;
	    				log.debug(() -> {return "certIDFile - " + displaycertIDFile;});
	    			}
					if(attrRequest.getName().equalsIgnoreCase("IDType")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				idType = (String) attrRequest.getValue();
	    				final String displayidType = idType;
	    				log.debug(() -> {return "idType - " + displayidType;});
	    			}
					if(attrRequest.getName().equalsIgnoreCase("MinimumPasswordLength")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				minPasswordLen = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("IDFileIsNorthAmerican")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				northAmerican = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("RoamingUser")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				roamingUser = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("ExpirationPeriod")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				expirePeriod = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("RegistrationLog")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				registrationLog = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("StoreIDInAddressbook")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				storeIDinAddressbook = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("CreateMailDatabase")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				createMailDb = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("IDFilePath")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				idFilePath = (String) attrRequest.getValue();
	
	    			}
					if(attrRequest.getName().equalsIgnoreCase("LastName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				lastName = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("MailServer")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailServer = (String) attrRequest.getValue();
	    			}
					// A list value replaces mailReplica and a single string is appended to it;
					// other types add nothing.
					if(attrRequest.getName().equalsIgnoreCase("MailReplicaServer")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				Object oMailReplServer = attrRequest.getValue();
						if (oMailReplServer instanceof List) {
							mailReplica = (List<String>) attrRequest.getValue();				
						} else if (oMailReplServer instanceof String) {
							mailReplica.add((String) attrRequest.getValue());
						}
						mailReplicaServer =  new Vector<String>(mailReplica);
	    			}
					if(attrRequest.getName().equalsIgnoreCase("FirstName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				firstName = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MiddleInitial")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				middleInitial = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("CertifierPassword")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				certPassword = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailFileName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailFile = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("EnforceUniqueShortName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				uniqueShortName = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailInternetAddress")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailInternetAddress = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailSystem")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailSystem = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailTemplateName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailTemplateName = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("Policy") ||
	    					attrRequest.getName().equalsIgnoreCase("PolicyName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				policyName = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("SynchInternetPassword")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				synchInternetPassword = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("StoreIDInMailFile")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				storeIDinMailFile = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("UserIDFilePassword")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				userIDFilePassword = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailForwardingAddress")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailForwardingAddress = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailACLManager")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailACLManager = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailOwnerAccess")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailOwnerAccess = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("MailQuotaSizeLimit")) {
						this.createAttributes.add(attrRequest.getName());
						mailQuotaSizeLimit = (String) attrRequest.getValue();
					}
					if(attrRequest.getName().equalsIgnoreCase("MailQuotaWarningThreshold")) {
						this.createAttributes.add(attrRequest.getName());
						mailQuotaWarningThreshold = (String) attrRequest.getValue();
					}	
					if(attrRequest.getName().equalsIgnoreCase("ShortName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				shortName = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("UseCAProcess")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				isCAEnabled = (String) attrRequest.getValue();
					}	
	    			if(attrRequest.getName().equalsIgnoreCase("CertifierName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				certName = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("RoamingCleanupPeriod")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				roamingCleanupPeriod = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("RoamingCleanupSetting")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				roamingCleanupSetting = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("RoamingServer")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				roamingServer = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("RoamingSubdir")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				roamingSubdir = (String) attrRequest.getValue();
	    			}
				}
		
				// create Registration object from the current session
				reg = this.session.createRegistration();
				
				// set the ACL manager of the mail file
				if(!mailACLManager.equalsIgnoreCase("")) {
					reg.setMailACLManager(mailACLManager);
				}
				
				// set the access level (manager 0, designer 1, editor 2)
				if(!mailOwnerAccess.equalsIgnoreCase("")) {
					if(mailOwnerAccess.equalsIgnoreCase("DESIGNER"))
						reg.setMailOwnerAccess(1);
				
					if(mailOwnerAccess.equalsIgnoreCase("MANAGER"))
						reg.setMailOwnerAccess(0);

					if(mailOwnerAccess.equalsIgnoreCase("EDITOR"))
						reg.setMailOwnerAccess(2);
				}
				
				// update the group list
				if(!group.isEmpty())
					reg.setGroupList(new Vector<String>(group));
					
				// set the mail quota size limit
				if(!mailQuotaSizeLimit.equalsIgnoreCase("")) {
					// Quota values must be integers. A non-numeric value makes parseInt throw, and
					// the create fails as a ConnectorException.
					reg.setMailQuotaSizeLimit(Integer.parseInt(mailQuotaSizeLimit));
				}
				
				// set mail quota warning threshold
				if(!mailQuotaWarningThreshold.equalsIgnoreCase("")) {
					reg.setMailQuotaWarningThreshold(Integer.parseInt(mailQuotaWarningThreshold));
				}
	
				// set a short name for the person
				if(!shortName.equalsIgnoreCase("")) {
					reg.setShortName(shortName);
				}
				
				// set whether ID should be stored in mail file
				if(storeIDinMailFile.equalsIgnoreCase("Y")) {
					// These switches turn on only for "Y" (any case); any other value leaves the
					// Registration default.
					reg.setStoreIDInMailfile(true);
				}
				
				// set whether e-mail password needs to be sync to notes password
				if(synchInternetPassword.equalsIgnoreCase("Y")) 
					reg.setSynchInternetPassword(true);
				
				// set the policy name
				if(!policyName.equalsIgnoreCase(""))
					reg.setPolicyName(policyName);
				
				// set the mail template name
				if(!mailTemplateName.equalsIgnoreCase(""))
					reg.setMailTemplateName(mailTemplateName);
							
				// set the mailsystem
				if(!mailSystem.equalsIgnoreCase("")) {
					// Mail system names map to 0 (NOTES) through 6 (NONE). An unknown name sets
					// nothing, while an empty value falls to NONE below.
					if(mailSystem.equalsIgnoreCase("NOTES"))
						reg.setMailSystem(0);
					
					if(mailSystem.equalsIgnoreCase("POP"))
						reg.setMailSystem(1);

					if(mailSystem.equalsIgnoreCase("IMAP"))
						reg.setMailSystem(2);

					if(mailSystem.equalsIgnoreCase("INOTES"))
						reg.setMailSystem(3);

					if(mailSystem.equalsIgnoreCase("INTERNET"))
						reg.setMailSystem(4);
					
					if(mailSystem.equalsIgnoreCase("OTHER"))
						reg.setMailSystem(5);

					if(mailSystem.equalsIgnoreCase("NONE"))
						reg.setMailSystem(6);
		
				} else { // set mail system to NONE
					reg.setMailSystem(6);
				}
					
				// set the email address of the user
				if(!mailInternetAddress.equalsIgnoreCase(""))
					reg.setMailInternetAddress(mailInternetAddress);
								
				// enforce a unique short name or not
				if(uniqueShortName.equalsIgnoreCase("Y")) 
					reg.setEnforceUniqueShortName(true);
				
				// whether mail database should be created
				if(createMailDb.equalsIgnoreCase("Y"))
					reg.setCreateMailDb(true);

				// should user ID be stored in addressbook
				if(storeIDinAddressbook.equalsIgnoreCase("Y"))
					reg.setStoreIDInAddressBook(true);
				
				// whether to log the registration
				if(!registrationLog.equalsIgnoreCase(""))
					reg.setRegistrationLog(registrationLog);
				
				// set expire time until the given ID is valid 
				if(!expirePeriod.equalsIgnoreCase("")) {
					// The expiration is the current time plus expirePeriod whole years. Example:
					// "2" gives now plus two years.
					DateTime dt = session.createDateTime("Today");
					dt.setNow();
					dt.adjustYear(Integer.parseInt(expirePeriod));
					reg.setExpiration(dt);
				}
				
				// if this is a roaming user account then set roaming related properties of the user
				if(roamingUser.equalsIgnoreCase("Y")) {
					reg.setRoamingUser(true);
					
					// set the roaming cleanup settings
					if(!roamingCleanupSetting.equalsIgnoreCase("")) {
						// Cleanup setting names map to 0 to 3 in the order listed; an unknown name
						// sets nothing.
						if(roamingCleanupSetting.equalsIgnoreCase("NEVER CLEANUP"))
							reg.setRoamingCleanupSetting(0);
						else if(roamingCleanupSetting.equalsIgnoreCase("CLEANUP EVERY N DAYS"))
							reg.setRoamingCleanupSetting(1);
						else if(roamingCleanupSetting.equalsIgnoreCase("CLEANUP AT SHUTDOWN"))
							reg.setRoamingCleanupSetting(2);
						else if(roamingCleanupSetting.equalsIgnoreCase("CLEANUP PROMPT"))
							reg.setRoamingCleanupSetting(3);
					}
					
					// set the roaming cleanup period, which means cleanup every n days
					if(!roamingCleanupPeriod.equalsIgnoreCase("")) {
						// Giving a cleanup period always sets the cleanup setting to 1, overriding
						// any name chosen above.
						reg.setRoamingCleanupPeriod(Integer.parseInt(roamingCleanupPeriod));
						reg.setRoamingCleanupSetting(1);
					}
				}
				
				//set the roaming server
				if(!roamingServer.equalsIgnoreCase(""))
					reg.setRoamingServer(roamingServer);
				
				// set the roaming sub directory
				if(!roamingSubdir.equalsIgnoreCase(""))
					reg.setRoamingSubdir(roamingSubdir);
				
				// store only in native format
				if(northAmerican.equalsIgnoreCase("N"))
					reg.setNorthAmerican(false);
				
				// set password minimum length
				if(!minPasswordLen.equalsIgnoreCase(""))
					reg.setMinPasswordLength(Integer.parseInt(minPasswordLen));
				
				// set ID file type
				if(!idType.equalsIgnoreCase("")) {
					// ID type names select the numbers passed to setIDType: FLAT 171, HIERARCHICAL
					// 172, CERTIFIER 173.
					if(idType.equalsIgnoreCase("FLAT"))
						reg.setIDType(171);
					if(idType.equalsIgnoreCase("HIERARCHICAL"))
						reg.setIDType(172);
					if(idType.equalsIgnoreCase("CERTIFIER"))
						reg.setIDType(173);
				}
				
				// whether to use CA (certificate authority) process
				if(isCAEnabled.equalsIgnoreCase("Y")) {
					// Using the certificate authority requires CertifierName; without it the
					// create stops before registration.
					reg.setUseCertificateAuthority(true);
					if(certName.equalsIgnoreCase("")) {
						log.debug(() -> {return "CA process needs Certifier Name to be provided";});
						throw new ConnectorException("CA process needs Certifier Name to be provided");
					} else {
						reg.setCertifierName(certName);
					}
				}
				
				// set the certifier ID file
				if(!certIDFile.equalsIgnoreCase(""))
					reg.setCertifierIDFile(certIDFile);
				
				// which server we are registing this new user
				if(!server.equalsIgnoreCase("")) 
					reg.setRegistrationServer(server);
				
				// set mail replica servers
				if(mailReplicaServer.size()>0)
					reg.setMailReplicaServers(mailReplicaServer);
				
				// whether the created user should be added to addressbook
				reg.setUpdateAddressBook(true);
				
				// register the user
				if(!reg.registerNewUser(lastName, idFilePath, mailServer, firstName, middleInitial, certPassword,
												"", "", mailFile, mailForwardingAddress, userIDFilePassword)) {
					// A false result from registerNewUser becomes an exception, so a failed
					// registration is never reported as success.
					log.error(() -> {return "User Registration failed for user : "+this.userFullName;});
					throw new ConnectorException("User Registration failed!");
				}
				log.info(() -> {return "User registered successfully.";});		
			}
			
		} catch (NotesException ne) {
			log.error(() -> {return "Notes Exception occurred while creating user "+this.userFullName+ne.text;});
		    throw new ConnectorException(ne.text);
		}catch (Exception e){
			log.error(() -> {return "Exception occurred while creating user : "+this.userFullName+e;});
			throw new ConnectorException(e);
	    }
	}

	/**
	 * Each request in the plan gets a ProvisioningResult of its own, committed unless a failure or
	 * an error changes it; the last one (or the plan's, if no request ran) is returned.
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ObjectNotFoundException {

		// This plan-level result is returned when the plan is null or has no requests; otherwise
		// each request's result replaces it.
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
								AttributeRequest att = it.next();
								// Password values are replaced by ***** in the logged copy,
								// including the currentPassword argument of the password request.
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

				// The unmasked requests of the plan are the ones processed.
				List<AbstractRequest> objectsTest = plan.getAllRequests();
				boolean isSetOp = false;
				java.util.List<String> groupList = new ArrayList<String>();
				
				ProvisioningPlan.ObjectOperation op = null;
				log.debug(() ->"Before init");
				// One init() serves the whole plan. getObject finds the session valid and leaves
				// it open, and the finally block recycles it after the last request.
				init();

				if (   Util.size(objectsTest) > 0) {
					for (AbstractRequest objectT : objectsTest) {
						result = new ProvisioningResult();
						result.setStatus(ProvisioningResult.STATUS_COMMITTED);

						try {
							// Each request is processed through the result of cloneRequest(), and
							// the final result is set on the original objectT.
							AbstractRequest object = (AbstractRequest) objectT.cloneRequest();
							op = (ProvisioningPlan.ObjectOperation) object.getOp();
							// A non-Create request first reads its object. This checks that the
							// object exists and sets userFullName and vectorFullName for the
							// methods below.
							if (! (op.equals(ProvisioningPlan.ObjectOperation.Create))) {
								if (object.isAccountRequest()) {
									// For get operation, it always look for native identity(full name)
									getObject("account", object.getNativeIdentity(), null);
								} else if (object.isGroupRequest()) {
									getObject("group", object.getNativeIdentity(), null);
								}
							}

							// A Groups request decides the path. On Create the account is created
							// here. A Set collects the wanted groups for handleSetRequest. Add or
							// Remove go through handleGroupRequest, which removes those requests
							// before the rest is handled.
							AttributeRequest request = object.getAttributeRequest("Groups");
							if (request != null) {
								if (op.equals(ProvisioningPlan.ObjectOperation.Create)) {
									create(object);
								} else {
									ProvisioningPlan.Operation operation = request.getOp();
									if (operation.equals(ProvisioningPlan.Operation.Set)) {
										log.debug(() ->"Set Operation");
										isSetOp = true;
										// Every attribute request of this object adds its value to
										// groupList: a list adds all its elements, and a single
										// value adds one entry.
										List<AttributeRequest> attRequests = object.getAttributeRequests();
										if (attRequests != null) {
								        	
											ListIterator<AttributeRequest> it = attRequests.listIterator();
											while (it.hasNext()) {
												AttributeRequest att = it.next();
												Object attrValue = att.getValue();
												if (attrValue instanceof List) {
													groupList.addAll((List<String>) attrValue);
												} else if (attrValue != null) {
													groupList.add((String) att.getValue());
												}
											}
								        	log.debug(() ->"Size of groupList - " + groupList.size());
										}

									} else {
										// handleGroupRequest removes the Groups requests it
										// handled, and handleObjectRequest runs only if anything
										// remains.
										handleGroupRequest((AccountRequest)object);
										if (!(object.isEmpty())) {
											handleObjectRequest(object);
										}

									}
								}
							} else {
								handleObjectRequest(object);
							}
							
							// After a Create, modify() writes the remaining attributes. A failure
							// there becomes a warning rather than an error.
							if (op.equals(ProvisioningPlan.ObjectOperation.Create)) {
								try {
									log.debug(() ->"Before modify operation");
									modify(object);
									log.debug(() ->"After modify operation");
								} catch (Exception e) {
									result.addWarning(e.getMessage());
								}
								if (object.isAccountRequest()) {
									// The created account is read back by the name given in
									// FullName and attached to the result.
									result.setObject(getObjectFullName("account", userFullName, null));
								}
							}
						} catch (ObjectNotFoundException e) {
							String message = e.getMessage();
							log.debug(() ->e.getMessage() + message);

							result.setStatus("failed");
							result.addError("Object does not exist");
						} catch (Exception e) {
							log.debug(() ->e.getMessage() + e);
							
							// Other failures are recorded as errors on this request's result,
							// which is then passed to shouldRetry.
							result.addError(e.toString());
							shouldRetry(e, null, result);
						}
						objectT.setResult(result);
					}
					// Set requests are applied once, after all requests, for the userFullName left
					// by the last request processed.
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
	
	// Makes the user's group memberships equal the wanted list. It collects the groups that list
	// any of the user's FullName values, adds the user to wanted groups that are not yet
	// connected, and removes the user from connected groups that are not wanted. Example:
	// connected [A, B] and wanted [B, C] give common [B], so C is added and A is removed. An empty
	// wanted list removes every connected group.
	private void handleSetRequest(String nativeIdentifier, List<String> groupList) throws GeneralException
	{
		try
		{
			List groupConnected = new ArrayList();
			Name name = null;
			Document docGroup = null;
			DocumentCollection dcTemp = null;
			Vector items = null;
			String nameString = null;

			// vectorFullName must hold the user's names from getObject, and each name is searched
			// separately.
			for (int i = 0; i < vectorFullName.size(); i++)
			{
			
				name = session.createName(vectorFullName.get(i));
				nameString = name.getAbbreviated();

				if (indxDb.equalsIgnoreCase("N"))
				{
					final Name name1 = name;
					log.debug(() -> "Before search");
					dcTemp = database.search("Select Type = \"Group\" & Members = \"" + name1.getCanonical() + "\"");
					log.debug(() -> "After search");
				}
				else if (indxDb.equalsIgnoreCase("Y"))
				{
					formula = "[Type] = \"Group\" & [Members] = \"" + nameString + "\"";

					log.debug(() -> "Before getFTSearch");
					dcTemp = getFTSearch();
					log.debug(() -> "After getFTSearch");
				}
				
				final String displayNameString = nameString;
				final int dctempCount = dcTemp.getCount();
				log.debug(() -> "Number of groups connected to the user "+ displayNameString + " are - " + dctempCount);

				
				docGroup = dcTemp.getFirstDocument();
				while (docGroup != null)
				{
					items = docGroup.getItems();
					for (int j = 0; j < items.size(); j++)
					{
						Item item = (Item) items.get(j);
						// Only the ListName item of each group document is taken. The same group
						// can appear once per name, and the duplicates are dropped further down.
						if (!item.getName().equalsIgnoreCase("ListName"))
							continue;
						groupConnected.add(item.getValueString());
						break;
					}

					docGroup = dcTemp.getNextDocument();
				}

			}// for
			
			if (groupList.size() > 0)
			{
				
				// groupTemp ends up holding the groups that are both wanted and connected.
				// Removing it from both lists leaves the groups to add and the groups to remove.
				List groupTemp = new ArrayList(groupConnected);
				groupTemp.retainAll(groupList);
				if (groupTemp.size() > 0)
				{
					groupList.removeAll(groupTemp);
					groupConnected.removeAll(groupTemp);
				}
				
				AdministrationProcess adminProcess;
				Vector member = null;

				for (int x = 0; x < groupList.size(); x++)
				{
					// The new member is added under nativeIdentifier, with one administration
					// process per group; empty group names are skipped.
					adminProcess = session.createAdministrationProcess(serverName);
					log.debug(() -> "AdministrationProcess created successfully");

					member = new Vector();
					member.add(nativeIdentifier);
					if (!groupList.get(x).equalsIgnoreCase(""))
					{
						adminProcess.addGroupMembers(groupList.get(x), member);
						log.debug(() -> "After adminProcess.addGroupMembers");
					}
					else
					{
						log.debug(() -> "groupList value is empty.");
					}

				}
			}
			// Drop duplicate group names before removing the remaining connections
			HashSet hash = new HashSet();
			hash.addAll(groupConnected);
			groupConnected.clear();
			groupConnected.addAll(hash);

			for (int x = 0; x < groupConnected.size(); x++)
				removeConnection((String) groupConnected.get(x));

		} catch (NotesException e)
		{
			final NotesException e1 = e;
			log.error(() -> "Notes Exception occurred for handleSetRequest() " + e1.text);
			throw new GeneralException(e1.text);
		} catch (Exception e)
		{
			final Exception e1 = e;
			log.error(() -> "Exception occurred for handleSetRequest() " + e1);
			throw new GeneralException(e);
		}

	}
	// Static join point for the execution of handleGroupRequest. The fields below are join points
	// for each debug-message lambda in that method, and each is reported to the tracing aspect on
	// entry, exit and throw.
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

	// One tracing aspect instance for this class, created in the static block below and returned
	// by the lookup method.
	private static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

	static {
		// The join points must exist before the aspect instance traces anything. Each debug
		// message of handleGroupRequest is a lambda of its own (private static synthetic, "100a").
		Factory factory = new Factory("LotusDomino.java", LotusDomino.class);
		handleGroupRequestPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleGroupRequest", "branobex.connector.LotusDomino", "branobex.object.ProvisioningPlan$AccountRequest", "accountReq", "java.lang.Exception", "void"), 3178);
		fullNameNullPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$0", "branobex.connector.LotusDomino", "", "", "", "java.lang.Object"), 3192);
		beforeSearchPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$1", "branobex.connector.LotusDomino", "", "", "", "java.lang.Object"), 3230);
		afterSearchPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$2", "branobex.connector.LotusDomino", "", "", "", "java.lang.Object"), 3250);
		memberAttributeSizePoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$3", "branobex.connector.LotusDomino", "int", "memberLength", "", "java.lang.Object"), 3289);
		groupTooLargePoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$4", "branobex.connector.LotusDomino", "", "", "", "java.lang.Object"), 3306);
		groupNotFoundPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$5", "branobex.connector.LotusDomino", "java.lang.Object", "group", "", "java.lang.Object"), 3329);
		addConnectionStartPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$6", "branobex.connector.LotusDomino", "", "", "", "java.lang.Object"), 3347);
		adminProcessCreatedPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$7", "branobex.connector.LotusDomino", "", "", "", "java.lang.Object"), 3363);
		addingToGroupsPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$8", "branobex.connector.LotusDomino", "", "", "", "java.lang.Object"), 3380);
		addedToGroupPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$9", "branobex.connector.LotusDomino", "java.lang.String", "displaygroup", "", "java.lang.Object"), 3401);
		afterAddAccountPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$10", "branobex.connector.LotusDomino", "", "", "", "java.lang.Object"), 3416);
		removeConnectionStartPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$11", "branobex.connector.LotusDomino", "", "", "", "java.lang.Object"), 3436);
		removedFromGroupPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$12", "branobex.connector.LotusDomino", "java.lang.String", "groups", "", "java.lang.Object"), 3470);
		afterRemoveAccountPoint = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleGroupRequest$13", "branobex.connector.LotusDomino", "", "", "", "java.lang.Object"), 3485);
		// The instance is created after all join point fields are set, so every traced call finds
		// its static part.
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.LotusDomino");
	}

	// Looked up by name by the per-type tracing aspect.
	private static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	// Handle group requests from the plan for real time group changes
	private void handleGroupRequest(ProvisioningPlan.AccountRequest accountReq) throws Exception{
		// Applies Add and Remove requests on Groups for userFullName and removes each handled
		// request from the account request, so handleObjectRequest does not see it again. Adds go
		// through the administration process after optional checks, and removes go through
		// removeConnection. Entry, exit and any throwable are reported to the tracing aspect, and
		// throwables are rethrown unchanged.
		JoinPoint joinPoint = Factory.makeJP(handleGroupRequestPoint, this, this, accountReq);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
			if (accountReq != null) 
			{
				List attrReq = accountReq.getAttributeRequests();
				ListIterator iterator = attrReq.listIterator();
				ProvisioningPlan.AttributeRequest attrRequest = null;
				// Group changes act on userFullName, so getObject must have set it before this
				// method runs.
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
					if (attrRequest.getOp().equals(ProvisioningPlan.Operation.Add) && attrRequest.getName().equalsIgnoreCase("Groups"))
					{
						// A list value gives several groups; any other value gives one.
						Object group = attrRequest.getValue();
						List groupList = new ArrayList();
						if (group instanceof List)
							groupList = (List) group;
						else
							groupList.add(group);

						// When memberSize is set, every requested group must exist and have room
						// before anyone is added. The first failing group aborts the whole Add.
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
								// Each group is found by a plain database search on ListName,
								// whatever indxDb says.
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
									// A group without a Members item, or with an empty one, passes
									// the check.
									if(members != null && !members.isEmpty()) 
									{
										// Reject the add when the Members item would reach memberSize bytes
										String memberString = members.toString();
										memberString += userFullName;
										// The size is the UTF-8 byte length of the Vector's text
										// form plus the user's name. Example: members [A, B] and
										// user "C" give "[A, B]C", which is 7 bytes. With
										// memberSize 7 the add is refused, since the test also
										// refuses an equal size.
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
											throw new ConnectorException("Member cannot be added to group, group size too large.");
										}

									}
								} else 
								{
									log.debug(() -> {

										// The message names the request's whole value, which is
										// the full list when several groups were requested.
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
						// One administration process serves all adds of this request, and each
						// group gets userFullName as a new member.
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
							// A null value removes nothing, but the request is still taken out of
							// the list.
							Object group = attrRequest.getValue();
							List groupList;
							if(group != null) 
							{
								groupList = new ArrayList();
								if (group instanceof List) 
								{
									groupList = (List) group;
								} else 
								{
									groupList.add((String) group);
								}
								for (String groups : (List<String>) groupList) 
								{
									// removeConnection takes all of the user's FullName values out
									// of the group's Members.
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

    // Runs one operation for a request. A password attribute takes precedence: setPassword handles
    // the request and the operation is not looked at. Otherwise the operation picks the method,
    // and Disable, Enable and Unlock are followed by modify when attribute requests remain. A new
    // ProvisioningResult is set on the request first, and setPassword or modify may replace it.
    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {

        ProvisioningResult result = new ProvisioningResult();
        objectReq.setResult(result);

        ProvisioningPlan.ObjectOperation op = objectReq.getOp();
        // a password change in the plan is handled on its own, before any other operation

        ProvisioningPlan.AttributeRequest attrReqst = objectReq.getAttributeRequest("password");
        if (attrReqst != null) {
            log.debug(() -> "Before setPassword((AccountRequest) objectReq);");
            setPassword((ProvisioningPlan.AccountRequest) objectReq);
            log.debug(() -> "After setPassword((AccountRequest) objectReq);");
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Create)) {
            log.debug(() -> "Before create(objectReq);");
            create(objectReq);
            log.debug(() -> "After create(objectReq);");
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Delete)) {
            log.debug(() -> "Before delete(objectReq);");
            delete(objectReq);
            log.debug(() -> "After delete(objectReq);");
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Disable)) {
            log.debug(() -> "Before disable((AccountRequest)objectReq);");
            disable((ProvisioningPlan.AccountRequest) objectReq);
            log.debug(() -> "After disable((AccountRequest)objectReq);");
            // если есть атрибуты - модифицируем
            if (objectReq.getAttributeRequests() != null
                    && objectReq.getAttributeRequests().size() > 0) {

                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");
            }
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Enable)) {
            log.debug(() -> "Before enable((AccountRequest)objectReq);");
            enable((ProvisioningPlan.AccountRequest) objectReq);
            log.debug(() -> "After enable((AccountRequest)objectReq);");
            // если есть атрибуты - модифицируем
            if (objectReq.getAttributeRequests() != null
                    && objectReq.getAttributeRequests().size() > 0) {
                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");
            }
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Unlock)) {
            log.debug(() -> "Before unlock((AccountRequest)objectReq);");
            unlock((ProvisioningPlan.AccountRequest) objectReq);
            log.debug(() -> "After unlock((AccountRequest)objectReq);");
            // если есть атрибуты - модифицируем
            if (objectReq.getAttributeRequests() != null
                    && objectReq.getAttributeRequests().size() > 0) {
                log.debug(() -> "Before modify(objectReq);");
                modify(objectReq);
                log.debug(() -> "After modify(objectReq);");
            }
        }
        else if (op.equals(ProvisioningPlan.ObjectOperation.Modify)) {
            log.debug(() -> "Before modify(objectReq);");
            modify(objectReq);
            log.debug(() -> "After modify(objectReq);");
        }
    }

    // Errors in the response end the call with a GeneralException that lists them as
    // comma-separated text. Messages are only logged, and only when the response reports errors
    // but its error list is empty.
    private void processResponse(RpcResponse response) throws GeneralException {
        if (response.hasErrors()) {
            List errors = response.getErrors();
            if (errors != null && errors.size() > 0) {
                String errorsStr = Util.listToCsv(errors);
                throw new GeneralException("Error(s) reported back from the IQService. " + errorsStr);
            }
            List messages = response.getMessages();
            if (messages != null && messages.size() > 0)
                log.info(() -> "Message(s) reported back from the IQService. " + Util.listToCsv(messages));
        }
    }

    @Override
    protected RPCService getService() throws ConnectorException {
        RPCService service = super.getService();
        // Marks password as an encrypted attribute on the service that the base class returns.
        service.addEncryptedAttribute("password");
        return service;
    }

	// Writes attribute changes. For accounts, an Operation attribute sends the whole request to
	// the IQService, and an AC_Operation of Rename User, Recertify User or Move User runs through
	// the administration process. Otherwise each attribute is written into the person document
	// found by userFullName. For groups, every attribute is written into the group found by the
	// native identity. Each change is saved at once, so a failure leaves earlier attributes saved.
	@SuppressWarnings("unchecked")
	private void modify(AbstractRequest req) throws Exception
	{
		ProvisioningResult pr=new ProvisioningResult();

		ProvisioningPlan.AttributeRequest attrRequestOp;
		List<AttributeRequest> attrReq;
		if(req.isAccountRequest())
		{
			attrReq = req.getAttributeRequests();
			attrRequestOp = req.getAttributeRequest("Operation");

            if(attrRequestOp != null){

            	log.debug(() -> {
                    return "if(attrRequestOp != null)";
                });
            	//we have a complex operation - delegate the whole request
            	//to IQService
                Map<String, Object> dataMap = new HashMap<String, Object>();

            	// Copy the request so we don't change the
                // request when we encrypt the passwords
            	AbstractRequest account = (AbstractRequest)getConnectorServices().deepCopy(req);

            	//fix userName --we should always use Full Name
            	account.setNativeIdentity(userFullName);

        		List<AttributeRequest> attrRequests = account.getAttributeRequests();
        		if (attrRequests != null && attrRequests.size() > 0)
        		{
        			ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
        			while (iterator.hasNext())
        			{
        				AttributeRequest attrReqs = iterator.next();
                        if (attrReqs.getName().equalsIgnoreCase("IDFilePassword"))
            			{
            				log.debug(() -> {
                                return "Encrypting ID file password";
                            });

                            // Encoding happens on account, the deepCopy result, not on req.
                            String encodedValue = RPCService.encode(attrReqs.getValue().toString());
                            attrReqs.setValue(encodedValue);
            			}
        			}
        		}

                dataMap.put("Request",account);

                // The application attributes are copied, so encoding the password leaves the
                // originals unchanged.
                Map<String,Object> application = new HashMap<String, Object>(getAttributes());

                if (application.get("password") != null) {
                    String encodedValue = RPCService.encode(application.get("password").toString());
                    application.put("password",encodedValue);
                }

                dataMap.put("Application",application);

            	log.debug(() -> {
                    return "Before getService();";
                });
            	RPCService service = getService();
            	log.debug(() -> {
                    return "After getService();";
                });
            	// Calls the provision method of the LotusDominoConnector service with the Request
            	// and Application entries.
            	RpcRequest request = new RpcRequest("LotusDominoConnector", "provision", dataMap);
            	log.debug(() -> {
                    return "Before service.execute(request);";
                });
            	RpcResponse response = service.execute(request);
            	log.debug(() -> {
                    return "After service.execute(request);";
                });
            	processResponse(response);
            	req.setResult(pr);
            } else if (attrReq != null){

                 log.debug(() -> {
                     return "Modify account";
                 });
                 AttributeRequest att = req.getAttributeRequest("AC_Operation");
                 if (att != null)
                 {
                     // Operation names are compared case-sensitively, and any other value does
                     // nothing.
                     if (att.getValue().equals("Rename User"))
                     {
                         log.debug(() -> {
                             return "Inside Rename User";
                         });

                         String certifierFile 		= "";
                         String certifierPass 		= "";
                         // Name parts not given in the request are passed as "*".
                         String firstName 			= "*";
                         String lastName 			= "*";
                         String middleInitial 		= "*";
                         String orgUnit 			= "*";
                         String altCommonName 		= "*";
                         String altOrgUnit 			= "*";
                         String altLanguage 		= "*";
                         boolean renameWindowsUser 	= false;

                         for(AttributeRequest attrRequest : attrReq)
                         {
                             if(attrRequest.getName().equalsIgnoreCase("AC_certifierFilePath"))
        	            	 {
                            	 certifierFile = (String)attrRequest.getValue();
                            	 String displaycertifierFile = certifierFile;
                            	 log.debug(() -> {
                                     return "certifierFile - " + displaycertifierFile;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_certifierPassword"))
        	            		certifierPass = (String)attrRequest.getValue();

                             if(attrRequest.getName().equalsIgnoreCase("AC_lastName"))
        	            	 {
                            	 lastName = (String)attrRequest.getValue();
                            	 String displaylastName = lastName;
                            	 log.debug(() -> {
                                     return "lastName - " + displaylastName;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_middleInitial"))
        	            	 {
                            	 middleInitial = (String)attrRequest.getValue();
                            	 String displaymiddleInitial = middleInitial;
                            	 log.debug(() -> {
                                     return "middleInitial - " + displaymiddleInitial;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_firstName"))
        	            	 {
                            	 firstName = (String)attrRequest.getValue();
                            	 String displayfirstName = firstName;
                            	 log.debug(() -> {
                                     return "firstName - " + displayfirstName;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_orgUnit"))
        	            		orgUnit = (String)attrRequest.getValue();

                             if(attrRequest.getName().equalsIgnoreCase("AC_altOrgUnit"))
        	            		altOrgUnit = (String)attrRequest.getValue();

                             if(attrRequest.getName().equalsIgnoreCase("AC_altLanguage"))
        	            		altLanguage = (String)attrRequest.getValue();

                             if(attrRequest.getName().equalsIgnoreCase("AC_renameWindowsUser"))
        	            		renameWindowsUser = Boolean.parseBoolean((String)attrRequest.getValue());
         	        	 }

                         // A rename needs both a certifier file and its password.
                         if(certifierFile.equalsIgnoreCase("") || certifierPass.equalsIgnoreCase(""))
                         {
                        	 log.debug(() -> {
                                 return "Certifier ID File or Password not specified";
                             });
                             throw new Exception("Certifier ID File or Password not specified");
                         }

                         AdministrationProcess adminProcess = session.createAdministrationProcess(this.serverName);
                         log.debug(() -> {
                             return "AdministrationProcess created successfully";
                         });
                         adminProcess.setCertifierFile(certifierFile);
                         adminProcess.setCertifierPassword(certifierPass);
                         // A result other than "0" is logged as success; no error is raised for
                         // "0".
                         String result = adminProcess.renameNotesUser(userFullName, lastName, firstName, middleInitial, orgUnit, altCommonName, altOrgUnit, altLanguage, renameWindowsUser);

                         //handle result (requestID) --implicitly it is success
                         if (!result.equalsIgnoreCase("0"))
                        	 log.info(() -> {
                                 return "User renamed successfully";
                             });
                     }
                     else if(att.getValue().equals("Recertify User"))
                     {
                         log.debug(() -> {
                             return "Inside Recertify User";
                         });

                         String certifierFile 	= "";
                         String certifierPass 	= "";

                         for(AttributeRequest attrRequest : attrReq)
                         {
                             if(attrRequest.getName().equalsIgnoreCase("AC_certifierFilePath"))
        	            	 {
                            	 certifierFile = (String)attrRequest.getValue();
                            	 String displaycertifierFile = certifierFile;
                            	 log.debug(() -> {
                                     return "certifierFile - " + displaycertifierFile;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_certifierPassword"))
        	            		certifierPass = (String)attrRequest.getValue();
         	        	 }

                         if(certifierFile.equalsIgnoreCase("") || certifierPass.equalsIgnoreCase(""))
                         {
                        	 log.debug(() -> {
                                 return "Certifier ID File or Password not specified";
                             });
                             throw new Exception("Certifier ID File or Password not specified");
                         }

                         AdministrationProcess adminProcess = session.createAdministrationProcess(this.serverName);
                         log.debug(() -> {
                             return "AdministrationProcess created successfully";
                         });
                         adminProcess.setCertifierFile(certifierFile);
                         adminProcess.setCertifierPassword(certifierPass);
                         String result = adminProcess.recertifyUser(userFullName);

                         if (!result.equalsIgnoreCase("0"))
                        	 log.info(() -> {
                                 return "User recertified successfully";
                             });
                     }
                     else if(att.getValue().equals("Move User"))
                     {
                         log.debug(() -> {
                             return "Inside Move User";
                         });

                         String currentCertifierFile 		= "";
                         String currentCertifierPassword 	= "";
                         String targetCertifierName 		= "";
                         String targetCertifierFilePath 	= "";
                         String targetCertifierPassword 	= "";

                         for(AttributeRequest attrRequest : attrReq)
                         {
                             if(attrRequest.getName().equalsIgnoreCase("AC_currentCertifierFilePath"))
        	            	 {
                            	 currentCertifierFile = (String)attrRequest.getValue();
                            	 String displaycurrentCertifierFile = currentCertifierFile;
                            	 log.debug(() -> {
                                     return "curentCertifierFile - " + displaycurrentCertifierFile;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_currentCertifierPassword"))
        	            		currentCertifierPassword = (String)attrRequest.getValue();

                             if(attrRequest.getName().equalsIgnoreCase("AC_targetCertifierName"))
        	            	 {
                            	 targetCertifierName = (String)attrRequest.getValue();
                            	 String displaytargetCertifierName = targetCertifierName;
                            	 log.debug(() -> {
                                     return "targetCertifierName - " + displaytargetCertifierName;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_targetCertifierFilePath"))
        	            	 {
                            	 targetCertifierFilePath = (String)attrRequest.getValue();
                            	 String displaytargetCertifierFilePath = targetCertifierFilePath;
                            	 log.debug(() -> {
                                     return "targetCertifierFilePath - " + displaytargetCertifierFilePath;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_targetCertifierPassword"))
        	            		targetCertifierPassword = (String)attrRequest.getValue();
         	        	 }

                         // A move needs the current certifier file and password, plus the target
                         // certifier's name, file and password.
                         if(currentCertifierFile.equalsIgnoreCase("") || currentCertifierPassword.equalsIgnoreCase("") || targetCertifierFilePath.equalsIgnoreCase("") || targetCertifierName.equalsIgnoreCase("") || targetCertifierPassword.equalsIgnoreCase(""))
                         {
                        	 log.error(() -> {
                                 return "Please specify Current/Target Certifier Path and Password and name of the Target Certifier";
                             });
                             throw new Exception("Please specify Current/Target Certifier Path and Password and name of the Target Certifier");
                         }

                         AdministrationProcess adminProcess = session.createAdministrationProcess(this.serverName);
                         log.debug(() -> {
                             return "AdministrationProcess created successfully";
                         });
                         adminProcess.setCertifierFile(currentCertifierFile);
                         adminProcess.setCertifierPassword(currentCertifierPassword);
                         adminProcess.setUseCertificateAuthority(false);
                         // The move takes two steps. The request is made with the current
                         // certifier, then completed with the target certifier using the note ID
                         // it returned. "0" counts as failure.
                         String noteID = adminProcess.moveUserInHierarchyRequest(userFullName, targetCertifierName);
                         if(noteID.equalsIgnoreCase("0"))
                         {
                        	 log.debug(() -> {
                                 return "Move User in Hierarchy failed - Invalid NoteID";
                             });
                             throw new Exception("Move User in Hierarchy failed - Invalid NoteID");
                         }
                         else
                         {
                        	 adminProcess.setCertifierFile(targetCertifierFilePath);
                        	 adminProcess.setCertifierPassword(targetCertifierPassword);
                        	 adminProcess.moveUserInHierarchyComplete(noteID);
                             log.debug(() -> {
                                 return "Move User in Hierarchy complete";
                             });
                         }
                     }
                 } //if AC_Operation is not given - modify regular simple attributes
                 else
                 {

                    	 //User FullName Attribute is tricky because of multiple formats found in FullName -
                    	 //the non-indexed search uses the canonicalized name
                 if(this.indxDb.equalsIgnoreCase("N") || forceNonIndexDBSearch)
                 {
                	 // The person is found by canonical FullName with a plain search, or by the
                	 // abbreviated name through the full-text index.
                	 log.debug(() -> {
                         return "Before search";
                     });
                 	Name name = session.createName(userFullName);
                 	dc = database.search("FullName = \"" + String.valueOf(name.getCanonical()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
                 	log.debug(() -> {
                         return "After search";
                     });
                 }
                 else if(this.indxDb.equalsIgnoreCase("Y"))
                 {
            		this.formula = "[FullName] = \"" + String.valueOf(userFullName).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        			log.debug(() -> {
                        return "Before getFTSearch";
                    });
        			dc = getFTSearch();
            		log.debug(() -> {
                        return "After getFTSearch";
                    });
                 }

                 // Without a matching document, no attribute is written and no error is raised.
                 Document doc = dc.getFirstDocument();
                 if(doc != null)
                 {
					for(AttributeRequest attrRequest : attrReq)
				 	{
						String name = attrRequest.getName();
						if (null == name)
                            continue;
						if ((req.getOp().equals(ObjectOperation.Create)) &&  createAttributes.contains(name))//on create, skip attributes that were already set at creation
						    continue;
						if ("Groups".equalsIgnoreCase(name)){ //skip groups
						    continue;
						}
						// UserName changes are written to the FullName item, the same item that
						// UserName is read from.
						if ("UserName".equalsIgnoreCase(name)) {
						    name = "FullName";
						}
						String op = attrRequest.getOp().toString();
						Object value = attrRequest.getValue();

						//we must get the current attribute value for when we're adding a multi-valued attribute
						@SuppressWarnings("rawtypes")
						Vector items = doc.getItemValue(name);

						// For string values, Add appends to the current values and Set replaces
						// them; other operations leave the item as it is. Example: current ["a"]
						// with Add "b" gives ["a", "b"].
						if(value instanceof String)
						{
							if(op.equalsIgnoreCase("Add"))
							{
								items.add(value);
								doc.replaceItemValue(name, items);
							}
							else if(op.equalsIgnoreCase("Set"))
								doc.replaceItemValue(name, value);
						}
						if(value instanceof List)
						{
							List<?> listValue = (List<?>) value;
							@SuppressWarnings({ "unchecked", "rawtypes" })
							Vector vectorValue = new Vector(listValue);
							// on modify or create we always just override what's there. on add
							// just add from here
							if(op.equalsIgnoreCase("Add"))
							{
								// For Add, the new values come first, then the current ones.
								// Example: current [x] with Add [y] gives [y, x]. Any other
								// operation writes only the new values.
								vectorValue.addAll(items);
							}
							doc.replaceItemValue(name, vectorValue);
						}

						//implicitly removing the attribute
						if(value == null)
							doc.replaceItemValue(name, "");

						// The document is saved after each attribute.
						if(!doc.save())
						{
							log.error(() -> {
                                return "Failed to save document after updation";
                            });
							throw new ConnectorException("Failed to save document after updation");
						}
				 	}
				}
                 }
            }
	    }
	    else if(req.isGroupRequest())
	    {
           attrReq = req.getAttributeRequests();
           if (attrReq != null){

               log.debug(() -> {
                   return "Modify group";
               });

               // The group is found by its list name: a plain search when indxDb is "N" or the
               // plain search is forced, a full-text query when indxDb is "Y".
               if(this.indxDb.equalsIgnoreCase("N") || forceNonIndexDBSearch)
               {
              	 log.debug(() -> {
                     return "Before search";
                 });
             	dc = database.search("ListName = \"" + String.valueOf(req.getNativeIdentity()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");

             	log.debug(() -> {
                     return "After search";
                 });
             }
             else if(this.indxDb.equalsIgnoreCase("Y"))
             {
            	this.formula =  "[ListName] = \"" + String.valueOf(req.getNativeIdentity()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";

            	log.debug(() -> {
                    return "Before getFTSearch";
                });

            	dc = getFTSearch();

            	log.debug(() -> {
                    return "After getFTSearch";
                });

             }
               Document doc = dc.getFirstDocument();
               if(doc != null)
               {
                   for(AttributeRequest attrRequest : attrReq)
                   {
                	   //skip attributes that we've already added
       				   if ((req.getOp().equals(ObjectOperation.Create)) &&  createAttributes.contains(attrRequest.getName()))//on create, skip attributes that were already set at creation
       					    continue;

                	   //if the attribute is a group type attribute use a number instead of a string
                	   if(attrRequest.getName().equalsIgnoreCase("GroupType"))
                	   {
                		   // Labels written by aggregation are turned back into the codes "0" to
                		   // "4"; any other value is written as given.
                		   String value = (String)attrRequest.getValue();
                		   if(value.equalsIgnoreCase("Multi-purpose")) value = "0";
                		   if(value.equalsIgnoreCase("Mail only")) value = "1";
                		   if(value.equalsIgnoreCase("Access Control List only")) value = "2";
                		   if(value.equalsIgnoreCase("Deny List only")) value = "3";
                		   if(value.equalsIgnoreCase("Servers only")) value = "4";
                		   doc.replaceItemValue(attrRequest.getName(), value);
                		   if(!doc.save())
                            {
                                log.debug(() -> {
                                    return "Failed to save document after updation";
                                });
                                throw new ConnectorException("Failed to save document after updation");
                            }
                	   }
                	   else
                	   {
                	       // Other attributes are written as given, and a list value replaces all
                	       // values.
                	       doc.replaceItemValue(attrRequest.getName(), attrRequest.getValue());
                	   }

                        if(!doc.save())
                        {
                            log.error(() -> {
                                return "Failed to save document after updation";
                            });
                            throw new ConnectorException("Failed to save document after updation");
                        }
                   }
               }
            }
	   }
	}
    
    // Changes a password in one of three ways. An HTTP change that comes with the current password
    // is checked by opening a session as the user and then done by the administration process;
    // when validation is turned off, it is written into the document instead. An HTTP change with
    // neither a current password nor preExpire writes HTTPPassword directly. All other cases
    // (preExpire, RESET_PASSWORD, IDFilePath) go to the IQService with secret values encoded.
    private void setPassword(final ProvisioningPlan.AccountRequest accountReq) throws ConnectorException, ObjectNotFoundException, GeneralException, NotesException {
        ProvisioningResult provResult = new ProvisioningResult();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        ProvisioningPlan.AttributeRequest httpPass = accountReq.getAttributeRequest("HTTP_PASSWORD_CHANGE");
        ProvisioningPlan.AttributeRequest resetPass = accountReq.getAttributeRequest("RESET_PASSWORD");
        ProvisioningPlan.AttributeRequest idFilePath = accountReq.getAttributeRequest("IDFilePath");
        ProvisioningPlan.AttributeRequest validateHttpPassword = accountReq.getAttributeRequest("ValidateHttpPassword");
        ProvisioningPlan.AbstractRequest accC = null;
        try {
            // Attributes are added to and encoded in accC, the deepCopy result; the attribute
            // requests of accountReq are only read.
            accC = (ProvisioningPlan.AbstractRequest)this.getConnectorServices().deepCopy(accountReq);
        }
        catch (Exception e) {
            throw new ConnectorException("Exception during account request deepCopy - " + e);
        }
        // With no password option requested, default to an HTTP password change
        if (httpPass == null && resetPass == null && idFilePath == null) {
            final ProvisioningPlan.AttributeRequest httpPassChange = new ProvisioningPlan.AttributeRequest();
            httpPassChange.setName("HTTP_PASSWORD_CHANGE");
            httpPassChange.setValue((Object)"Yes");
            final List<ProvisioningPlan.AttributeRequest> attrReq = (List<ProvisioningPlan.AttributeRequest>)accC.getAttributeRequests();
            attrReq.add(httpPassChange);
            accC.setAttributeRequests((List)attrReq);
        }
        // Read again from the copy, which may now hold the default request.
        httpPass = accC.getAttributeRequest("HTTP_PASSWORD_CHANGE");
        boolean httpSelfChange = false;
        if (httpPass != null || resetPass != null || idFilePath != null) {
            if (httpPass != null && httpPass.getValue().equals("Yes")) {
                final ProvisioningPlan.AttributeRequest passwordReq = accountReq.getAttributeRequest("password");
                final Attributes passAttributes = passwordReq.getArguments();
                // Three cases follow. A current password without preExpire goes through the checks
                // below. A present preExpire leaves httpSelfChange false, so the IQService handles
                // the change. No arguments, or neither key, writes the new value directly.
                if (passAttributes != null && (passAttributes.get("preExpire") != null || passAttributes.get("currentPassword") != null)) {
                    if (passAttributes.get("preExpire") == null && passAttributes.get("currentPassword") != null) {
                        // Validation is skipped only when ValidateHttpPassword is "NO" (any case).
                        if (validateHttpPassword == null || !"NO".equalsIgnoreCase((String)validateHttpPassword.getValue())) {
                            final String currentPassword = (String)passAttributes.get("currentPassword");
                            Session userSession = null;
                            try {
                                // Opening a session as the user validates the current password
                                LotusDomino.log.debug(() -> "Before createSession for user");
                                // Opening a session with the current password tests it, and any
                                // exception here stops the change.
                                userSession = NotesFactory.createSession(this.hostName, this.userFullName, currentPassword);
                                if (userSession == null) {
                                    LotusDomino.log.error(() -> "User Session is null, throwing an exception - Invalid User Name/Password");
                                    throw new ConnectorException("Invalid User Name/Password");
                                }
                                userSession.recycle();
                                LotusDomino.log.debug(() -> "User session closed successfully");
                            }
                            catch (Exception e2) {
                                LotusDomino.log.error(() -> "Exception occurred during user session creation - " + e2);
                                throw new ConnectorException("Exception during Change Password - " + e2);
                            }
                            final AdministrationProcess adminProcess = this.session.createAdministrationProcess(this.serverName);
                            LotusDomino.log.info(() -> "AdministrationProcess created successfully");
                            // changeHTTPPassword gets the current and the new password, and its
                            // returned text is only logged.
                            final String str = adminProcess.changeHTTPPassword(this.userFullName, currentPassword, (String)passwordReq.getValue());
                            LotusDomino.log.debug(() -> "After adminProcess.changeHTTPPassword - " + str);
                        }
                        else {
                            try {
                                // The native identity must be the note ID, and a missing document
                                // is skipped without error.
                                final Document doc = this.database.getDocumentByID(accountReq.getNativeIdentity());
                                if (doc != null) {
                                    doc.replaceItemValue("HTTPPassword", (String)passwordReq.getValue());
                                    doc.save(true, true);
                                    doc.recycle();
                                }
                            }
                            catch (Exception e3) {
                                LotusDomino.log.error(() -> "Exception occurred during change password - " + e3);
                                throw new ConnectorException("Exception during Change Password - " + e3);
                            }
                        }
                        httpSelfChange = true;
                    }
                }
                else {
                    try {
                        final Document doc = this.database.getDocumentByID(accountReq.getNativeIdentity());
                        if (doc != null) {
                            doc.replaceItemValue("HTTPPassword", (String)passwordReq.getValue());
                            doc.save(true, true);
                            doc.recycle();
                        }
                    }
                    catch (Exception e3) {
                        LotusDomino.log.error(() -> "Exception occurred during change password - " + e3);
                        throw new ConnectorException("Exception during Change Password - " + e3);
                    }
                    httpSelfChange = true;
                }
            }
            // The IQService is called when an HTTP change is still pending (the preExpire case),
            // when a reset is requested, or when an ID file path is given.
            if ((httpPass != null && !httpSelfChange && httpPass.getValue().equals("Yes")) || (resetPass != null && resetPass.getValue().equals("Yes")) || idFilePath != null) {
                // The copy is addressed by full name instead of the native identity.
                accC.setNativeIdentity(this.userFullName);
                final List<ProvisioningPlan.AttributeRequest> attrRequests = (List<ProvisioningPlan.AttributeRequest>)accC.getAttributeRequests();
                // Encode secret values before they are sent to IQService
                if (attrRequests != null && attrRequests.size() > 0) {
                    final ListIterator<ProvisioningPlan.AttributeRequest> iterator = attrRequests.listIterator();
                    while (iterator.hasNext()) {
                        final ProvisioningPlan.AttributeRequest attrReqs = iterator.next();
                        if (attrReqs.getName().toString().equals("password")) {
                            final Attributes passAttributes = attrReqs.getArguments();
                            if (passAttributes != null && passAttributes.containsKey("currentPassword")) {
                                final String encodedValue = RPCService.encode((String)passAttributes.get("currentPassword"));
                                passAttributes.remove("currentPassword");
                                passAttributes.put("currentPassword", encodedValue);
                            }
                        }
                        // Attributes named in ATTR_SECRET or marked secret get their values
                        // encoded; the currentPassword argument of the password request was
                        // encoded just above.
                        if (LotusDomino.ATTR_SECRET.contains(attrReqs.getName().toString()) || attrReqs.isSecret()) {
                            final String encodedValue = RPCService.encode(attrReqs.getValue().toString());
                            attrReqs.setValue((Object)encodedValue);
                        }
                    }
                }
                if (idFilePath != null) {
                    // When ATTACH_ID_TO_MAIL is requested, MailServer and MailFile must be known.
                    // If either request is missing, both values are read from the user's document
                    // and added to the copy.
                    final ProvisioningPlan.AttributeRequest attachIDFile = accountReq.getAttributeRequest("ATTACH_ID_TO_MAIL");
                    if (attachIDFile != null) {
                        LotusDomino.log.debug(() -> "Attach ID is Yes");
                        ProvisioningPlan.AttributeRequest mailServerReq = accountReq.getAttributeRequest("MailServer");
                        ProvisioningPlan.AttributeRequest mailFileReq = accountReq.getAttributeRequest("MailFile");
                        String mailServer = "";
                        String mailFile = "";
                        // Fill in the mail server and mail file from the user's document
                        if (mailServerReq == null || mailFileReq == null) {
                            LotusDomino.log.debug(() -> "Mail Server and Mail File are null");
                            Document userDocument;
                            userDocument = this.database.getDocumentByID(accountReq.getNativeIdentity());
                            if (userDocument == null) {
                                LotusDomino.log.error(() -> "Object does not exist");
                                throw new ObjectNotFoundException();
                            }
                            final Vector items = userDocument.getItems();
                            for (int j = 0; j < items.size(); ++j) {
                                final Item item = (Item)items.get(j);
                                if (item.getName().equalsIgnoreCase("MailServer")) {
                                    mailServer = item.getValueString();
                                }
                                if (item.getName().equalsIgnoreCase("MailFile")) {
                                    mailFile = item.getValueString();
                                }
                            }
                            // Both values must be non-empty in the document, or the change stops.
                            if (mailFile == null || mailFile.isEmpty() || mailServer == null || mailServer.isEmpty()) {
                                LotusDomino.log.error(() -> "Mail Server and Mail File values are not present in the document");
                                throw new ConnectorException("Please check if Mail Server and Mail File values are present for this user");
                            }
                            mailServerReq = new ProvisioningPlan.AttributeRequest();
                            mailServerReq.setName("MailServer");
                            mailServerReq.setValue((Object)mailServer);
                            mailFileReq = new ProvisioningPlan.AttributeRequest();
                            mailFileReq.setName("MailFile");
                            mailFileReq.setValue((Object)mailFile);
                            final List<ProvisioningPlan.AttributeRequest> attrReq2 = (List<ProvisioningPlan.AttributeRequest>)accC.getAttributeRequests();
                            attrReq2.add(mailServerReq);
                            attrReq2.add(mailFileReq);
                            LotusDomino.log.debug(() -> "Before account.setAttributeRequests(attrReq)");
                            accC.setAttributeRequests((List)attrReq2);
                            LotusDomino.log.debug(() -> "After account.setAttributeRequests(attrReq)");
                        }
                    }
                }
                dataMap.put("Request", (Object)accC);
                try {
                    // Rules named in nativeRules become preScript or postScript entries for this
                    // operation.
                    this.IncludeRules(accC.getOp().toString(), dataMap);
                }
                catch (Exception e3) {
                    LotusDomino.log.error(() -> "Exception occurred during including rules - " + e3);
                    throw new ConnectorException("Exception occurred during including rules - " + e3);
                }
                final Map application = new HashMap(this.getAttributes());
                if (application.get("password") != null) {
                    final String encodedValue2 = RPCService.encode(application.get("password").toString());
                    application.put("password", encodedValue2);
                }
                dataMap.put("Application", (Object)application);
                LotusDomino.log.debug(() -> "Before getService();");
                final RPCService service = this.getService();
                LotusDomino.log.debug(() -> "After getService();");
                // Calls the provision method of the service with the Request, any rule entries and
                // Application.
                final RpcRequest request = new RpcRequest("LotusDominoConnector", "provision", (Map)dataMap);
                LotusDomino.log.debug(() -> "Before service.execute(request);");
                RpcResponse response = null;
                response = service.execute(request);
                LotusDomino.log.debug(() -> "After service.execute(request);");
                this.processResponse(response);
            }
            accountReq.setResult(provResult);
        }
    }

	// Looks up each rule listed in nativeRules. A copy of the rule goes under preScript when its
	// type's message key is rule_type_before_<operation>, or under postScript for
	// rule_type_after_<operation>, and a later matching rule replaces an earlier one. Example: for
	// operation Modify, a rule with type key rule_type_before_Modify becomes preScript. Names that
	// return no rule are skipped.
	private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
		if (getAttributes().containsKey("nativeRules")) {
			String strPreScriptType = "rule_type_before_" + operation;
			String strPostScriptType = "rule_type_after_" + operation;

			for (Object strRuleName : (ArrayList<?>) this.getAttributes().get("nativeRules")) {
				Rule ruleObj = (Rule) getConnectorServices().getObject(Rule.class,
						(String) strRuleName);

				if (ruleObj != null) {
					Rule rule = (Rule) getConnectorServices().deepCopy(
							ruleObj);
					final String ruleToXml = rule.toXml();
					log.debug(() -> "Rule: " + ruleToXml);

					Rule.Type ruleType = rule.getType();
					String password = (String) rule.getAttributeValue("password");

					if(password != null) {
						// The rule's stored password is decrypted and then encoded for the RPC;
						// this changes only the deepCopy result.
						rule.setAttribute("password", RPCService.encode(((getConnectorServices().decrypt(password)))));
					}

					if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
						Data.put("preScript", rule);
					} else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
						Data.put("postScript", rule);
					}
				}
			}
		}
	}

	// Removes all of the current user's FullName values from the Members of one group and saves
	// the group document directly. With indexed search, the results are walked until a document's
	// ListName equals the group name, in any case. A group that is not found, or that has no
	// Members item, is left alone without error.
	private void removeConnection(String group) throws ConnectorException {
		try {
			Document docGroup = null;
			Item item = null;
			Vector members = null;
			Name name = null;

			if (indxDb.equalsIgnoreCase("N")) {

				log.debug(() -> "Before search");
				// Escape backslashes and quotes so the group name stays inside the formula string
				String quotedGroup = group == null ? null : group.replace("\\", "\\\\").replace("\"", "\\\"");
				dc = database.search("ListName = \"" + quotedGroup + "\"");
				log.debug(() -> "After search");
			}
			else if (indxDb.equalsIgnoreCase("Y")) {
				formula = "[ListName] = \"" + (group == null ? null : group.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
				log.debug(() -> "Before getFTSearch");
				dc = getFTSearch();
				log.debug(() -> "After getFTSearch");
			};
			docGroup = dc.getFirstDocument();
			if (indxDb.equalsIgnoreCase("Y")) {
				// Full-text results may include other groups; keep only the document whose ListName is the group
				while (docGroup != null
						&& (group == null || !group.equalsIgnoreCase(docGroup.getItemValueString("ListName")))) {
					docGroup = dc.getNextDocument(docGroup);
				}
			}

			//Get members of the lotus notes group
			Vector items = null;
			if (docGroup != null) {
				items = docGroup.getItems();
				for (int j = 0; j < items.size(); j++) {
					item = (Item) items.get(j);
					if (item.getName().equalsIgnoreCase("Members")) {
						members = item.getValues();
						break;
					}
				}

				if (members == null) {
					log.debug(() -> "No Members item in group document");
					return;
				}
				name = session.createName(userFullName);
				// removeAll drops every entry equal to any FullName value, wherever it stands in
				// the list.
				members.removeAll(vectorFullName);
				docGroup.replaceItemValue("Members", members);
				if (docGroup.save()) {
					log.debug(() -> "Remove Connection successful");
				} else {
					log.error(() -> "Failed to save document");
					throw new ConnectorException(
							"Remove Connection failed.  Document could not be saved.");
				}
			}
		} catch (NotesException e) {
			log.error(() -> { return "Notes Exception occurred while removing connection " + e.text; });
			throw new ConnectorException(e.text);
		} catch (Exception e) {
			log.error(() -> { return "Exception occurred while removing connection " + e; });
			throw new ConnectorException(e);
		}
	}

	/**
	 * Hands the host the objects of one page after the other: when a page is used up, the next
	 * is fetched through IterateNextPage (IterateDeltaNextPage for delta aggregation) until stop
	 * reports the document collection or note IDs used up; that last call resets the paging
	 * state (and for delta saves the time of this run).
	 */
	private class PagingIterator extends AbstractObjectIterator<ResourceObject> {

		/**
		 * Current page; it is replaced with the next page's iterator when used up.
		 */
		private Iterator<Map<String, Object>> page;
		/**
		 * Latched from stop before each page call, so paging ends after the call that resets stop.
		 */
		private boolean done;

		PagingIterator(Iterator<Map<String, Object>> page, Schema schema) {
			super(schema);
			this.page = page;
		}

		@Override
		public boolean hasNext() {
			try {
				// Trace: building the last page sets stop. When that page is used up, done takes
				// the value true from stop, and the next page call resets stop and first and
				// returns the same used-up iterator. The loop then ends and hasNext returns false.
				// Empty pages in between are skipped.
				while (!done && !page.hasNext()) {
					done = stop;
					page = isDeltaAgg ? IterateDeltaNextPage(getObjectType()) : IterateNextPage(getObjectType());
				}
				return !done && page.hasNext();
			} catch (ConnectorException e) {
				// Iterator methods cannot throw checked exceptions, so page failures surface as
				// RuntimeException.
				throw new RuntimeException(e);
			}
		}

		@Override
		public ResourceObject next() {
			if (!hasNext()) {
				throw new java.util.NoSuchElementException();
			}
			Map<String, Object> object = page.next();
			ResourceObject ro = defaultTransformObject(_schema, object);
			// Delta entries with isDeleted true are delivered as deletions; all other entries get
			// the flag false.
			ro.setDelete(Boolean.TRUE.equals(object.get("isDeleted")));
			return ro;
		}
	}
}
