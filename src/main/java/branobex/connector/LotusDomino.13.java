package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Map;
import lotus.domino.Database;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;

/**
 * Session, database and the last search result are instance fields set by authenticate; unlock
 * reads this.database, so it depends on authenticate having run first on the same instance.
 */
public class LotusDomino extends AbstractIQserviceConnector {

  private String hostName;
  private String dbName;
  private Session session;
  private String serverName;
  private Database database;
  private String indxDb;
  private DocumentCollection dc;
  private static ConnectorLogger log;

  /**
   * Returns how many deny-group documents list the user's canonical name, so 0 means not denied.
   * Overwrites this.dc, and any NotesException is rethrown as ConnectorException.
   */
  public int checkIfDisabled(String userName) throws Exception {
    int count = 0;
    try {
      log.debug(
          () -> {
            String message = "Before createName";
            return message;
          });
      // The canonical name is escaped for backslashes first, then quotes, before going into the
      // search formula. Reversed, the backslash added before each quote would itself be doubled.
      // Example: a"b becomes a\"b.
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

  public ResourceObject authenticate(String userName, String password)
      throws ConnectorException, ObjectNotFoundException, SchemaNotDefinedException {
    String id = null;
    Map<String, Object> options = new HashMap<String, Object>();
    try {
      this.hostName = getRequiredStringAttribute("hostName");

      this.session = NotesFactory.createSession(this.hostName, userName, password);
      // Later lookups use the name Domino resolved for the session, the abbreviated form first,
      // rather than the login string as typed.
      if (this.session.getUserNameObject().getAbbreviated() != null)
        userName = this.session.getUserNameObject().getAbbreviated();
      else if (this.session.getUserName() != null) userName = this.session.getUserName();
      // This copy is needed because userName is reassigned above and lambdas need an effectively
      // final variable.
      String displayUserName = userName;
      log.debug(
          () -> {
            String message = "Session for user " + displayUserName + " created successfully";
            return message;
          });
      this.indxDb = getRequiredStringAttribute("indxDb");

      this.dbName = getRequiredStringAttribute("dbName");

      this.serverName = getRequiredStringAttribute("serverName");

      // The database must be open before checkIfDisabled, which searches it.
      this.database = this.session.getDatabase(this.serverName, this.dbName);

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
      // This uses the same escaping as the deny-group search; if several documents match, only the
      // first is used.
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
        // The note ID becomes the account identity; unlock reads it back as the native identity.
        // id stays null when no document matches.
        id = doc.getNoteID();
      }
    } catch (lotus.domino.NotesException e) {
      log.error(
          () -> {
            String message = "Notes Exception occurred while Authenticating user " + e.text;
            return message;
          });
      throw new AuthenticationFailedException(e.text);
    } catch (Exception e) {
      log.error(
          () -> {
            String message = "Exception occurred while Authenticating user " + e;
            return message;
          });
      throw new AuthenticationFailedException(e);
    }

    ResourceObject result = getObject("account", id, null);
    return result;
  }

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
      // save reports failure by returning false rather than throwing.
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
}
