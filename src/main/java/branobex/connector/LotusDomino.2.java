package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import branobex.object.Application;

public class LotusDomino extends AbstractIQserviceConnector {

  private String hostName;
  private String admin;
  private String password;
  private String dbName;
  boolean forceNonIndexDBSearch = false;
  boolean fetchGroupsForAllUsernames = true;
  private String serverName;
  private String indxDb;
  private Session session = null;
  private Database database;
  private int indxInterval;
  boolean stop = false;
  boolean first = true;
  private String userFullName = null;
  private Vector<String> vectorFullName = null;
  private int pageSize;
  private int memberSize = 0;
  Iterator<Map<String, Object>> it = null;
  Boolean isDeltaAgg = false;
  boolean twoPhaseDeltaAgg = false;

  private static final List<String> ATTR_SECRET = Arrays.asList("password", "IDFileCurrentPassword", "currentPassword");
  private static ConnectorLogger log;

  static {
    log = ConnectorLogger.getLogger(LotusDomino.class);
  }

  public Iterator<Map<String, Object>> IterateNextPage(String accountType) throws ConnectorException {
    // When stop is set, no page is fetched and the iterator from the previous call is returned as
    // is; first is reset, but stop stays set on this path.
    if (stop == true) {
      log.debug(() -> "After if(stop == true)");
      first = true;
    } else {
      try {
        log.debug(() -> "IterateNextPage - Before getObjectsMap().values()");
        it = getObjectsMap(accountType).values().iterator();
        log.debug(() -> "IterateNextPage - After getObjectsMap().values()");
      } catch (Exception e) {
        log.error(() -> "Exception occurred while iterating Next page " + e);
        throw new ConnectorException(e);
      }
    }
    return it;
  }

  public Iterator<Map<String, Object>> IterateDeltaNextPage(String accountType) throws ConnectorException {
    // Unlike the full path, stop is cleared here and the latest time is saved, so the next delta
    // run starts after this one.
    if (stop == true) {
      log.debug(() -> "After if(stop == true)");
      stop = false;
      first = true;
      saveLatestTime(accountType);
    } else {
      try {
        log.debug(() -> "IterateNextPage - Before getDeltaData().values()");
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
    super(ClearTrustApp);
    log.debug(() -> "inside parameterised constructor of LotusDomino");
  }

  /** Method to initialize Attribute connections */
  private void init() throws ConnectorException {
    try {
      this.hostName = getRequiredStringAttribute("hostName");
      this.admin = getRequiredStringAttribute("adminName");
      this.password = getRequiredStringAttribute("password");
      this.dbName = getRequiredStringAttribute("dbName");
      this.serverName = getRequiredStringAttribute("serverName");

      log.debug(() -> "Opening a session");

      this.session = NotesFactory.createSession(hostName, admin, password);
      log.debug(() -> "Session opened successfully");
      this.database = session.getDatabase(serverName, dbName);
      this.indxDb = getRequiredStringAttribute("indxDb");
      // The interval is set only when indxDb is "Y" (any case) and the database has a full-text
      // index; otherwise indxInterval keeps its previous value, 0 by default.
      if (this.indxDb.equalsIgnoreCase("Y") && database.isFTIndexed()) {
        String indxInv = getStringAttribute("indxInterval");
        if (indxInv != null) {
          // A value that is not a number throws NumberFormatException, which the general catch
          // turns into a ConnectorException.
          this.indxInterval = Integer.parseInt(indxInv);
        } else {
          this.indxInterval = 0;
        }
      }

      String groupMembers = getStringAttribute("groupMembersSize");
      // When groupMembersSize is absent, memberSize stays 0.
      if (groupMembers != null) {
        this.memberSize = Integer.parseInt(groupMembers);
      }

      this.isDeltaAgg = false;

      this.forceNonIndexDBSearch = getBooleanAttribute("forceNonIndexDBSearch");
      this.pageSize = Integer.parseInt(getRequiredStringAttribute("pageSize"));

      // Overwritten only when the attribute is present, so the default of true holds otherwise.
      if (null != this.getAttribute("fetchGroupsForAllUsernames")) {
        this.fetchGroupsForAllUsernames = getBooleanAttribute("fetchGroupsForAllUsernames");
      }

    } catch (NotesException ne) {
      log.error(() -> "Notes Exception occurred" + ne.text);
      throw new ConnectorException(ne.text + ". Please check the connection details.");
    } catch (Exception e) {
      log.error(() -> "Exception occurred. " + e);
      throw new ConnectorException("Please check the connection details. " + e);
    }
  }

  private Map<String, Map<String, Object>> accounts = new HashMap<>();
  private Map<String, Map<String, Object>> groups = new HashMap<>();
}
