package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.Rule;

public class LotusDomino extends AbstractIQserviceConnector {

	private String password;
	private String indxDb;
	private Session session;
	private Database database;
	private String formula;
	private DocumentCollection dc;
	private String userFullName;
	private Vector<String> vectorFullName;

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
				formula = "[ListName] = " + group;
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

				name = session.createName(userFullName);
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

	private static ConnectorLogger log;
}
