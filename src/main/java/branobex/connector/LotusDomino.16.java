package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.tools.GeneralException;

public class LotusDomino extends AbstractIQserviceConnector
{

	
	
	/** Variables declaration */
	private String serverName;
	private String indxDb;
	private Session session;
	private Database database;
	private String formula;
	private Vector<String> vectorFullName;
	private static ConnectorLogger log;
	
	/**
	 * Reconciles the user's group membership with groupList: groups found for any name in
	 * vectorFullName but not requested are removed, and requested groups not yet found are added.
	 * Groups in both lists are left as they are. An empty groupList removes every connection
	 * found.
	 */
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

			for (int i = 0; i < vectorFullName.size(); i++)
			{
			
				name = session.createName(vectorFullName.get(i));
				nameString = name.getAbbreviated();

				if (indxDb.equalsIgnoreCase("N"))
				{
					// Effectively final copy so the lambda can use it, since name is reassigned on
					// each pass.
					final Name name1 = name;
					log.debug(() -> "Before search");
					dcTemp = database.search("Select Type = \"Group\" & Members = \"" + name1.getCanonical() + "\"");
					log.debug(() -> "After search");
				}
				else if (indxDb.equalsIgnoreCase("Y"))
				{
					// The full-text branch matches the abbreviated name, while the N branch
					// matches the canonical form.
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
						// Only the first ListName item of each group document is collected.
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
				
				List groupTemp = new ArrayList(groupConnected);
				groupTemp.retainAll(groupList);
				if (groupTemp.size() > 0)
				{
					// This also changes the caller's groupList.
					groupList.removeAll(groupTemp);
					groupConnected.removeAll(groupTemp);
				}
				
				AdministrationProcess adminProcess;
				Vector member = null;

				for (int x = 0; x < groupList.size(); x++)
				{
					adminProcess = session.createAdministrationProcess(serverName);
					log.debug(() -> "AdministrationProcess created successfully");

					member = new Vector();
					member.add(nativeIdentifier);
					// Empty group names are skipped rather than passed to addGroupMembers.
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
			// A group can be found once per name in vectorFullName, so duplicates are expected
			// here.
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
}
