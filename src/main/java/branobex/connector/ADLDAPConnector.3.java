package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Schema;

/**
 * LDAP connector for Active Directory. It adds Active Directory attribute names, aggregation-mode
 * flags and the merging of binary attribute values into the attributes the parent builds.
 */
public class ADLDAPConnector extends LDAPConnector {

  /** The constant relating to the attribute for accountExpires .*/
  public static String ATTR_ACCOUNT_EXPIRES = "accountExpires";

  /** The constant relating to the attribute for lockoutTime .*/
  public static String ATTR_LOCKOUT_TIME = "lockoutTime";

  /** The constant relating to the attribute for member .*/
  public static String ATTR_MEMBER = "member";

  private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);
  
  /**
   * If true then account expires will be the default epoch value if there is no such attribute.
   */
  private boolean accountExpiresDefaultEpoch;

  /**
   * The distinguishedName attribute.
   */
  public static String ATTR_DN = "distinguishedName";
  /** the department attribute.*/
  public static String ATTR_DEPARTMENT = "department";
  /**
   * The sAMAccountName attribute.
   */
  public static String ATTR_SAMACCOUNT_NAME = "sAMAccountName";
  /**
   * The objectGUID attribute.
   */
  public static String ATTR_OBJECT_GUID = "objectGUID";
  /**
   * The displayName attribute.
   */
  public static String ATTR_DISPLAY_NAME = "displayName";
  /**
   * The primaryGroupID attribute.
   */
  public static String ATTR_PRIMARY_GROUP_ID = "primaryGroupID";
  /**
   * The primary group DN attribute.
   */
  public static String ATTR_PRIMARY_GROUP_DN = "primaryGroupDN";
  /**
   * The userAccountControl attribute.
   */
  public static String ATTR_ACCESS_CONTROL = "userAccountControl";

  /**
   * The computed userAccountControl attribute.
   */
  public static String ATTR_ACCESS_CONTROL_COMPUTED =
          "msds-user-account-control-computed";

  /**
   * The account flags attribute.
   */
  public static String ATTR_ACCOUNT_FLAGS = "accountFlags";

  /**
   * The group memberOf attribute.
   */
  public static String ATTR_MEMBER_OF = "memberOf";
  
  /**
   * The group objectSid attribute.
   */
  public static String ATTR_OBJECT_SID = "objectSid";
  
  /**
   * The group tokenGroups attribute.
   */
  public static String ATTR_TOKEN_GROUPS = "tokenGroups";
  
  /**
   * The GROUP TYPE attribute.
   */
  public static String ATTR_GROUP_TYPE = "GroupType";
  
  /**
   * The GROUP SCOPE attribute.
   */
  public static String ATTR_GROUP_SCOPE = "GroupScope";
  
  /**
   * The delta iteration mode when performing delta aggregation.
   */
  public static String ATTR_DELTA_ITERATION_MODE = "deltaIterationMode";
  
  /**
   * The manage recycle bin attribute
   */
  public static String ATTR_MANAGE_RECYCLEBIN = "manageRecycleBin";
  
  /**
   * The MS DS Principal Name Attribute
   */
  public static String ATTR_MSDS_PRINCIPAL_NAME = "msDS-PrincipalName";

  /**
   * The userPrincipalName
   */
  public static String ATTR_USER_PRINCIPAL_NAME = "userPrincipalName";

  /**
   * The lastKnownParent DN
   */
  public static String ATTR_LAST_KNOWN_PARENT = "lastknownParent";

  /**
   * IIQRestorable
   */
  public static String ATTR_IIQ_RESTORABLE = "IIQRestorable";

  /**
   * isDeleted
   */
  public static String ATTR_IS_DELETED = "isDeleted";

  /**
   * isRecycled 
   */
  public static String ATTR_IS_RECYCLED = "isRecycled";

  /**
   * The name attribute.
   */
  public static String ATTR_NAME = "name";

  /**
   * parentGUID
   */
  public static String ATTR_PARENT_GUID = "parentGUID";

  /**
   * msDS-SupportedEncryptionTypes
   */
  public static String ATTR_SUPPORTEDENCRYPTIONTYPES = "msDS-SupportedEncryptionTypes";

  /**
   * NetBIOSName
   */
  public static String ATTR_NETBIOSNAME = "NetBIOSName";
  
  private Application _appReference;

  /**
   * whether in cross multiple partitions aggregation
   */
  private boolean isPartitionedAggregation;
  
  /**
   * Flag that indicates if it is Delta Aggregation or not. 
   */
  private boolean _isDeltaAgg;
  
  /**
   * Flag to indicate if delta partition aggregation is enabled or not.
   */
  boolean _isDeltaPartitionAggregation;
  
  /**
   * Arrays.asList gives a fixed-size list, so add or remove on it throws
   * UnsupportedOperationException.
   */
  private static final Collection<String> NOT_ALLOWED_OBJECT_CLASSES = Arrays.asList("computer");
  
  /**
   * flag to enable RO processor if required
   */
  private boolean performROProcessing;
  
  /**
   * flag to check if we are doing a PreLoad of Group Membership in cache.
   */
  private boolean _performingMembershipPreloadInCache;

  /**
   * rpc service instance
   */
  RPCService _rpc;

  /**
   * Returns account expires default epoch
   * @return accountExpiresDefaultEpoch
   */
  public boolean isAccountExpiresDefaultEpoch() {
    return accountExpiresDefaultEpoch;
  }

  /**
   * Setter for account expires default epoch
   * @param accountExpiresDefaultEpoch
   */
  public void setAccountExpiresDefaultEpoch(boolean accountExpiresDefaultEpoch) {
    this.accountExpiresDefaultEpoch = accountExpiresDefaultEpoch;
  }

  /**
   * return the RO processing status
   * @return
   */
  private boolean getROProcessingStatus() {
    return performROProcessing;
  }

  /**
   * Set RO processing state
   * @param processingState
   */
  private void setROProcessingStatus(boolean processingState) {
    this.performROProcessing = processingState;
  }

  /**
   * return the state of membership preload for group
   */
  public boolean is_performingMembershipPreloadInCache() {
    return _performingMembershipPreloadInCache;
  }

  /**
   * Set the state of membership preload for group
   * @param stateIndicator
   */
  public void set_performingMembershipPreloadInCache(boolean stateIndicator) {
    this._performingMembershipPreloadInCache = stateIndicator;
  }

  /**
   * Whether in partitioned with delta aggregation or not
   * @return true if partitioned with delta agg, otherwise not
   */
  public boolean isDeltaPartitionedAggregation() {
    return _isDeltaPartitionAggregation;
  }

  /**
   * Returns the rpc service instance
   * @return rpc
   */
  public RPCService getRPCService() {
    return _rpc;
  }

  /**
   * Sets the rpc service object in the connector
   * @param rpc
   */
  public void setRPCService(RPCService rpc) {
    _rpc = rpc;
  }

  /**
   * Stores the latest application object associated with this connector.
   */
  private void storeApplication() throws ConnectorException {
    
    try {
      // Reloads the application by name so later reads see the latest saved copy, not the one the
      // connector was built with.
      _appReference = (Application) getConnectorServices().getObject(Application.class,
              getApplication().getName());
      
      _log.debug(() -> get_requestID() + " Got the latest application");
    }
    catch (final Exception e) {
      // Any lookup failure is rethrown as a ConnectorException, and the previously stored
      // application stays in place.
      throw new ConnectorException(e);
    }
  }
  
  /**
   * If identityNow then passes the object to RO processor
   * @param ro
   * @return
   */
  private branobex.object.ResourceObject processROForIDN(branobex.object.ResourceObject ro) {

    // Processing needs both IdentityNow and the RO flag. The same object is returned either way,
    // changed in place or not at all.
    if (Util.isIdentityNow() && getROProcessingStatus()) {
      PostROProcessor.processRO(PostROProcessor.ACTIVE_DIRECTORY_TYPE, ro);
    }
    return ro;
  }

  /**
   * Returns the stored application.
   * @return Application
   */
  public Application getStoredApplication() {
    return _appReference;
  }
  
  /**
   * whether in cross multiple partitions aggregation
   */
  public boolean isPartitionedAggregation() {
    return this.isPartitionedAggregation;
  }
  
  /**
   * Check if it is multi forest Active Directory application.
   * @return
   */
  public boolean isMultiForest() {
    List<String> forestFQDNs = (List<String>) getAttribute("forestSettings");
    // Null and empty lists both mean a single forest. The cast is unchecked, so a value of another
    // type fails here.
    return !Util.isEmpty(forestFQDNs);
  }
  
  /**
   * check if it is an aggregation statistics phase
   */
  public boolean isStatisticsPhase(Map<String,Object> options) {
    
    // Unlike the cookie-save check, this needs a non-null value under the key, so a key mapped to
    // null is not a statistics phase.
    return (!Util.isEmpty(options)
            && options.get("PHASE_STATISTICS") != null);
  }

  /**
   * Method to check if the prior phase was statistics phase and has saved
   * the cookies for statistics so that the current run can use it
   * @param options
   * @return true if prior phase was statistics phase
   */
  public boolean isCookieSavePhase(Map<String, Object> options) {
    // Only the key's presence matters; a key mapped to null still counts as a cookie-save phase.
    return Util.isEmpty(options) ? false : options.containsKey("StatisticsPhase");
  }
  /**
   * whether it is Delta Aggregation or Delta-Partition Aggregation
   * 
   * @return True, only if either one of Delta Agg / Delta Partition Agg
   */
  public boolean isDeltaAgg() {
    // Either delta flag counts, so code asking about delta behaviour treats plain and partitioned
    // delta runs alike.
    return _isDeltaAgg || _isDeltaPartitionAggregation;
  }
  
  /**
   * Returns boolean element to denote if the aggregation run is targeting fetching of group membership from Partitions 
   * 
   * @param options
   * @return partitionCtx
   */
  public boolean isPreloadingPartition(Map<String, Object> options) {
    String partitionCtx = Util.getString(options, "partitionCtx");
    // With the literal first, a missing or null partitionCtx compares false instead of throwing.
    return "Preload Memberships".equals(partitionCtx);
  }
  /**
   * Returns the suggested partition count from the options map, or 0 if it is not set.
   * @param options
   * @return number of partitions to be used in partition aggregation.
   */
  public int getSuggestedPartitionCount(Map<String, Object> options) {
    // The stored value must be an Integer; a String or Long under this key fails the cast. Null
    // options or a missing key both give 0.
    int count = (options != null && options.get("suggestedPartitionCount") != null) ?
            (Integer)options.get("suggestedPartitionCount") : 0;
    return count;
  }

  @Override
	public Attributes<String, Object> buildAttributes(String appName, Schema schema, javax.naming.directory.Attributes attrs)
			throws ConnectorException {

    /* Start with an empty map of binary attributes */
		Attributes<String, Object> binaryAttrsMap = new Attributes<String, Object>();
		// The parent builds the attribute map first, so binary values can overwrite entries with
		// the same key when merged below.
		Attributes<String, Object> lattrs = super.buildAttributes(appName, schema, attrs);

		// process the binary attributes
		if (null != attrs) {
			// Binary processing runs only on a non-null directory result; otherwise the empty map
			// is kept and nothing is merged.
			binaryAttrsMap = processBinaryAttributes(attrs);
		}

    /* if the list and map is not empty merge two maps */
		if (!Util.isEmpty(binaryAttrsMap) && !Util.isEmpty(lattrs)) {
			// putAll lets the binary value win for a key present in both maps.
			lattrs.putAll(binaryAttrsMap);
		}

		return lattrs;
	}
}
