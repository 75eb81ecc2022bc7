/*
 * Removes a user from the Members item of every group document whose GroupType is "3", once for
 * each name form in vectorFullName. For each name, enable finds the matching groups, either with a
 * formula search or with full-text search, as chosen by indxDb. It strips the name's canonical
 * form from each group's Members and saves the document. Session, database, indxDb and
 * vectorFullName must be set before enable runs.
 */
package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan;

/**
 * IdentityIQ connector for IBM Lotus Domino
 */
public class LotusDomino extends AbstractIQserviceConnector {

	/**
	 * "N" selects Database.search with a formula on the canonical name, and "Y" selects
	 * getFTSearch on the abbreviated name.
	 */
	private String indxDb;

	/** The following attributes are required for search. **/
	private Session session;
	private Database database;

	/**
	 * Assigned just before getFTSearch is called in the full-text branch.
	 */
	private String formula; //Full Text Search
	private DocumentCollection dc;
	private String userFullName;
	/**
	 * Every entry is processed in turn, and userFullName is reset to the first entry afterwards.
	 */
	private Vector<String> vectorFullName;
	
	/** A logger we will leverage for the connector. **/
	private static ConnectorLogger log = new ConnectorLogger(
			LotusDomino.class);

	private void enable(ProvisioningPlan.AccountRequest account) throws ConnectorException {

		Name name = null;
		Vector items = null;
		Document doc = null;

		try {

			for (int k = 0; k < vectorFullName.size(); k++) {

				name = session.createName(vectorFullName.get(k));
				userFullName = name.getAbbreviated();

				if (indxDb.equalsIgnoreCase("N")) {

					log.debug(() -> "Before search");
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
								// Rebuilds the name from its abbreviated form; Vector.remove then
								// drops only the first value equal to the canonical string.
								name.recycle();
								name = session.createName(userFullName);

								mem.remove(name.getCanonical());
								doc.replaceItemValue("Members", mem);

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
						// The next document is fetched before the current one is recycled, so
						// navigation still has a live current document.
						Document nextDoc = dc.getNextDocument();
						doc.recycle();
						doc = nextDoc;
					}
				}
				dc.recycle();
				name.recycle();
			}

			// With an empty vector, get(0) throws, and the generic catch below wraps it.
			userFullName = vectorFullName.get(0);
		} catch (NotesException e) {

			// Only the Notes error text is passed on as the connector message.
			log.error(() -> "Notes Exception occurred while enabling user "
					+ e.text);
			throw new ConnectorException(e.text);

		} catch (Exception e) {

			log.error(() -> "Exception occurred while enabling user " + e);
			throw new ConnectorException(e);

		}
	}

}
