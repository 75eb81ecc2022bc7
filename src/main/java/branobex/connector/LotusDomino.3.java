package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;

public class LotusDomino extends AbstractIQserviceConnector {

	private Session session;
	private String serverName;
	private String userFullName;
	private String indxDb;
	private Database database;
	private DocumentCollection dc;

	private String formula;
	private int indxInterval;

	private static ConnectorLogger log;

	@Override
	public List<Application.Feature> getSupportedFeatures(String objectType) {
		// Every feature is reported, whatever objectType is.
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
			dcTemp = database.FTSearch(formula);
		}
		catch (Exception e) {
			// The index is busy: retry once after the configured interval
			if (e.toString().contains("The full text index for this database is in use")) {

				if (indxInterval > 0) {
					// indxInterval is in seconds, so 5 waits 5000 ms.
					Thread.sleep(indxInterval * 1000);
					dcTemp = database.FTSearch(formula);
				}
			}
		}

		// Null when FTSearch fails for any other reason, or when the index is busy and
		// indxInterval is 0 or less.
		return dcTemp;

	}

	/**
	 * This method will delete the user/group provided in 'object'.
	 * 
	 * @throws ConnectorException if the deletion fails
	 * @param  object values that are passed to the application
	 */

	private void delete(ProvisioningPlan.AbstractRequest object) throws ConnectorException {
		try {
			Boolean sign = true;
			log.debug(() -> "After init");

			// constructing Administration process
			AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
			log.debug(() -> "AdministrationProcess created successfully"); 

			if(object.isAccountRequest()){
				// Accounts are deleted by userFullName, not by the request's native identity.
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
		int numberOfDenyGroups;
		try {

			if (indxDb.equalsIgnoreCase("N")) {
				log.debug(() ->  "Before search");
				dc = database.search("GroupType = \"3\"");
				log.debug(() ->  "After search");
			} else if (indxDb.equalsIgnoreCase("Y")) {
				// getFTSearch reads the formula field, so it must be set before the call.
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
			while (doc != null && isDenyGroupFull) {
				// Documents without a ListName item are passed over.
				if (doc.getFirstItem("ListName") != null) {
					temp = doc.getFirstItem("ListName");
					String denyGroupName = temp.getValueString();
					// A group whose document is larger than 32738 bytes counts as full and is
					// skipped; the next group document is tried.
					if (doc.getSize() > 32738) {
						log.debug(() -> "The deny group " + denyGroupName + " is full.");
					} else {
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
				// Advance only while the user is still unplaced, so the loop stops at the first
				// group that accepts the user.
				if (isDenyGroupFull) {
					doc = dc.getNextDocument();
				}

			}

			// Also true when the search found no documents, so disabling fails unless some group
			// accepts the user.
			if (isDenyGroupFull) { // If even the last deny group is full
				log.error(() -> "Disable failed! Deny groups size has increased beyond 32K. Please add new deny groups to the database and then try again.");
				// This ConnectorException is caught by the generic handler below and wrapped in
				// another ConnectorException.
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
}
