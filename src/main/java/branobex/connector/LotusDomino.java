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

public class LotusDomino extends AbstractIQserviceConnector {

	private static final String RPC_SERVICE = "LotusDominoConnector";

	private String hostName, admin, password, dbName;
	boolean forceNonIndexDBSearch, fetchGroupsForAllUsernames;

	private String serverName, indxDb;
	private Session session;
	private Database database;
	private int indxInterval;
	private String formula;
	private DocumentCollection dc;
	/**
	 * Starts false; first below also starts false, as the default for an unset boolean field.
	 */
	boolean stop = false;
	boolean first;
	private List<String> denyMembers;

	private List<String> createAttributes;
	private String userFullName;
	private Vector<String> vectorFullName;
	private int pageSize;
	private int memberSize;

    List<Integer> noteIDs;
    Iterator<Map<String, Object>> it;


	/**
	 * Boxed, so this can be null as a third state besides true and false; unboxing it while null
	 * throws a NullPointerException.
	 */
	Boolean isDeltaAgg;

	// Flag indicating if this is two-phase delta aggregation
	boolean twoPhaseDeltaAgg;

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

	/**
	 * Public so other classes can refer to the same key string.
	 */
	public static final String ARG_TWO_PHASE_DELTA_AGG = "twoPhaseDeltaAgg";

	/**
	 * Attributes that should be hidden
	 */
	private static final List<String> ATTR_SECRET;

	Filter _filter = null;

	/**
	 * Static, so every connector instance shares one logger.
	 */
	private static ConnectorLogger log;

	/**
	 * Account Map
	 */
	private Map<String, Map<String, Object>> accounts;

	/**
	 * Group Map
	 */
	private Map<String, Map<String, Object>> groups;

}
