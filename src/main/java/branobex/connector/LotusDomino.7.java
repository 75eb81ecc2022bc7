package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.AttributeDefinition;
import branobex.object.Schema;

@SuppressWarnings("unchecked")
public class LotusDomino extends AbstractIQserviceConnector {

	private String indxDb;
	private Session session;
	private Database database;
	private String formula;
	private List<String> denyMembers;
	private static ConnectorLogger log;

	@Override
	public void testConfiguration() throws ConnectorException {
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
			// The session is recycled on success and on failure. Errors here are only logged, so
			// the original exception still propagates.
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
	
	private Map<String, Object> populateAttributeDetails(Schema schema, Object objects, Map<String, Object> mapper)
			throws NotesException {
		AttributeDefinition attDefinition = null;
		// Anything that is not an Item, or has no schema attribute, leaves the mapper unchanged.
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

	private Map<String, Object> populateFullName(Schema schema, Item fullname, Map<String, Object> mapper)
			throws NotesException {
		Vector<String> v = new Vector<String>();
		v = fullname.getValues();
		Name lnn = null;
		String lnm = null;
		String rawFullName = fullname.getValueString();
				for (int i = 0; i < v.size(); i++) {
					// One match in denyMembers is enough to mark the account disabled. denyMembers
					// must be non-null here.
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
	

	private Map<String, Object> validateCheckPassword(Schema schema, Item itmPwd, Map<String, Object> mapper)
			throws NotesException {
		// Any value other than "2" leaves IIQLocked unset rather than false.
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
		DocumentCollection dcTemp = null;
		Document docGroup = null;
		Item grpListNm = null;
		Name name = null;
		// A set, so a group reached through several of the user's names is stored once.
		Set<String> setGroups = new HashSet<String>();

		for (Object accNam : Name) {
			// Reset so a name that runs no search does not re-read the previous name's collection.
			dcTemp = null;
			name = session.createName(accNam.toString());
			if (name != null) {
				// Only indxDb "Y" runs the full-text search. Any other value except "N" leaves
				// dcTemp null, so that name adds no groups. "N", or nonCanCheck being true, runs
				// the plain search.
				if (!(indxDb.equalsIgnoreCase("N")) && nonCanCheck != true) {
					if (indxDb.equalsIgnoreCase("Y")) {
						// The full-text query matches on the abbreviated name, while the plain
						// search below uses the canonical form.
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

			// The account schema must define "Groups", even when every search finds nothing.
			if (getSchema("account").getAttributeDefinition("Groups").isMulti()) {
				mapper.put("Groups", setGroups.stream().collect(Collectors.toList()));
			} else {
				// For a single-valued attribute this keeps one group, and which one depends on
				// HashSet order.
				mapper.put("Groups", setGroups.stream().findFirst().get());
			}

		} else {
			log.debug(() -> "No groups connected to the user");
		}
		return mapper;
	}

}
