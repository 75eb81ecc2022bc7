package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADApplicationConfig;
import branobex.connector.activedirectory.ForestUtil;
import branobex.connector.activedirectory.ResourceForestUtil;
import branobex.connector.activedirectory.SharedMailboxUtil;
import branobex.object.Application;

/**
 * ADLDAPConnector - Connector class to interface Active Directory using LDAP.
 */

public class ADLDAPConnector extends LDAPConnector {

    /**
     * Static and not final, so it is null until assigned and then shared by every instance.
     */
    private static ConnectorLogger _log;
    
    private static final String RPC_SERVICE = "ADConnector";
    private static final String ATT_AUTH_SIMPLE = "simple";
    private static final String ATT_USER = "user";
    
    
    /**
     * These names are static and not final, so they are shared by every connector instance, start
     * as null, and any assignment is seen by all instances.
     */
    public static String ATTR_DN;
    public static String ATTR_DEPARTMENT;
    public static String ATTR_SAMACCOUNT_NAME;
    public static String ATTR_OBJECT_GUID;
    public static String ATTR_DISPLAY_NAME;
    public static String ATTR_PRIMARY_GROUP_ID;
    public static String ATTR_PRIMARY_GROUP_DN;
    public static String ATTR_ACCESS_CONTROL;
    public static String ATTR_ACCESS_CONTROL_COMPUTED;
    public static String ATTR_ACCOUNT_FLAGS;
    public static String ATTR_MEMBER_OF;
    public static String ATTR_OBJECT_SID;
    public static String ATTR_TOKEN_GROUPS;
    public static String ATTR_GROUP_TYPE;
    public static String ATTR_GROUP_SCOPE;
    public static String ATTR_DELTA_ITERATION_MODE;
    public static String ATTR_MANAGE_RECYCLEBIN;
    public static String ATTR_MSDS_PRINCIPAL_NAME;
    public static String ATTR_USER_PRINCIPAL_NAME;
    public static String ATTR_LAST_KNOWN_PARENT;
    public static String ATTR_IIQ_RESTORABLE;
    public static String ATTR_IS_DELETED;
    public static String ATTR_IS_RECYCLED;
    public static String ATTR_NAME;
    public static String ATTR_PARENT_GUID;
    public static String ATTR_ACCOUNT_EXPIRES;
    public static String ATTR_LOCKOUT_TIME;
    public static String ATTR_MEMBER;
    public static String ATTR_SUPPORTEDENCRYPTIONTYPES;
    public static String ATTR_NETBIOSNAME;
    public static final String NATIVE_USER_TYPE = "User";
    public static final String NATIVE_GROUP_TYPE = "Group";

    
    public static final String CONFIG_USE_SSL_FOR_GC = "useSSLForGC";
    
    /**
     * Same values as FOREST_ADMIN, FOREST_ADMIN_PASS and FOREST_IP below; keep both sets equal.
     */
    private static final String ATT_FOREST_ADMIN = "forestAdmin";
    private static final String ATT_FOREST_ADMIN_PASS = "forestAdminPassword";
    private static final String ATT_FOREST_GC = "forestGC";
    
    public static final String ATTR_TYPE_STRING = "string";
    
    private static final String ATT_AGGREGATION_MAX_RETRIES = "aggregationMaxRetries";
    public static final String ATTR_OPS_BRING_COOKIE_EACH_PARTITION = "bringCookieOnEachPartition";
    public static final String ATTR_OPS_DO_STATS_ON_HAS_NEXT_COMPLETITION = "doStatsOnCompletitionOfHasNext";
    private static final String ATT_AGGREGATION_RETRY_THRESHOLD = "aggregationRetryThreshold";
    public static final String ATTR_EXCHANGE_VERSION = "exchangeversion";
   
    public static final String CONFIG_PRIMARY_GROUP_SEARCH_DN = "primaryGroupSearchDN";
    public static final String CONFIG_DIR_SYNC_MODE = "dirSync";
    public static final String INITIATE_DIRSYNC = "initializeDirSync";
    public static final String ARG_TWO_PHASE_DELTA_AGG = "twoPhaseDeltaAgg";
    public static final String CONFIG_SEARCH_IN_CONTAINERS = "searchInContainers";
    
    public static final String CONFIG_DOMAIN_ITERATE_SEARCH_FILTER = "domainIterateSearchFilter";
    public static final String DN_IDENTIFIER_TOKEN = "dc=";
        
    // Static constants 
    public static final String SINGLE_BACKSLASH = "\\";
    /**
     * The Java literal is two backslash characters, while SINGLE_BACKSLASH is one.
     */
    public static final String DOUBLE_BACKSLASH = "\\\\";
    public static final String CONFIG_USE_SERVERLESS = "useServerless";
    public static final String CONFIG_DIRSYNC_COOKIE_FILTER = "dirSyncCookieFilter";
           
    public static final int MAX_RETRY_AGGREGATION_ATTEMPT = 5;
    public static final int RETRY_INTERVAL_SECONDS = 10;
    public static final String ENFORCE_PASSWORD_POLICY = "enforcePasswordPolicy";
    
    /**
     * Plain ldap scheme, not ldaps.
     */
    private static final String LDAP_URL = "ldap://";
    
    public static final String CONFIG_SKIP_DELETED_OBJ_SCOPE_CHECK_IN_DELTA = "skipDeletedObjScopeCheckInDelta";
       
    public static final String TIME_ZONE = "timeZone";    
    
    private static final String ADD_IQSERVICE_AD_DEFAULT_TIMEOUT = "ADD_IQSERVICE_AD_DEFAULT_TIMEOUT";
       
    private static final String ABSTRACT_REQUEST = "returnRequest";
    
    private boolean isReqFailedToGetNetBIOSName;
    
    private static final String ATTR_NEW_EXTERNAL_EMAIL_ADDRESS = "targetAddress";
    private static final String ATTR_OLD_EXTERNAL_EMAIL_ADDRESS = "exch_externalEmailAddress";
    
    /**
     * Being static final, this is assigned exactly once, during class initialization, and is
     * shared by every instance.
     */
    private static final Collection<String> NOT_ALLOWED_OBJECT_CLASSES;
   
    /**
     * Matches objects that are deleted but not yet recycled. Computer objects also carry
     * objectClass user, so they are excluded explicitly.
     */
    public static final String RECYCLEBIN_USERS_SEARCHFILTER = "(&(objectClass=user)(!(objectClass=computer))(isDeleted=TRUE)(!(isRecycled=TRUE)))";
    /**
     * Matches groups that are deleted but not yet recycled.
     */
    public static final String RECYCLEBIN_GROUPS_SEARCHFILTER = "(&(objectClass=group)(isDeleted=TRUE)(!(isRecycled=TRUE)))";
    
    private static final String ATTR_FETCH_SMB_MEMBEROF_FROM_AD = "fetchSMBMembershipForUserFromAD";
    
    /**
     * Static, so one map is shared by every instance of the connector.
     */
    private static Map<Integer, String> _userControlMap;
    public static final String ATTR_LOCKED = "Account is Locked Out";
    public static final String ATTR_DISABLED = "User Account is Disabled";
    /**
     * Active Directory userAccountControl flag 0x10.
     */
    private static final int UF_LOCKOUT = 16;
    /**
     * Active Directory userAccountControl flag 0x800000; like the lockout flag it is a single bit,
     * so test it with a bitwise AND.
     */
    private static final int UF_PWEXPIRED = 8388608;
    /**
     * groupType bit 0x4; a domain local security group has this bit plus the sign bit set.
     */
    private static final int GROUP_TYPE_DOMAIN_LOCAL = 4;
    /**
     * groupType bit 0x2; a global security group has this bit plus the sign bit set.
     */
    private static final int GROUP_TYPE_GLOBAL = 2;
    /**
     * Integer.MIN_VALUE, the sign bit 0x80000000 of the Active Directory groupType value; as a
     * signed int it is negative, so test it with a bitwise AND rather than a greater-than
     * comparison.
     */
    private static final int GROUP_TYPE_SECURITY_ENABLED = -2147483648;
    /**
     * Equals Integer.MAX_VALUE, 0x7FFFFFFF, which is every groupType bit except the
     * security-enabled sign bit.
     */
    private static final int MAX_VALUE = 2147483647;
    
    /**
     * These hold the same strings as ATT_FOREST_ADMIN, ATT_FOREST_ADMIN_PASS and ATT_FOREST_GC;
     * changing one set alone would make the two read different configuration keys.
     */
    private static final String FOREST_ADMIN = "forestAdmin";
    private static final String FOREST_ADMIN_PASS = "forestAdminPassword";
    private static final String FOREST_IP = "forestGC";
    private static final String FOREST_DOMAIN = "forestDomain";
    private static final String FOREST_USE_TLS = "forestUseTLS";
    private static final String FOREST_AUTH_TYPE = "authenticationType";
    
    private static final String DOMAIN_CONTROLLER = "domainController";

    private static final String IQSERVICE_HOST = "IQServiceHost";
    private static final String IQSERVICE_PORT = "IQServicePort";
    
    ADUSNIterator _adUSNIterator;
    
    /* Last sent RO identity. */
    String _lastSentRoIdentity;
    
    ADApplicationConfig _adApplicationConfig;
    
    /**
        This System Config property will indicate if connector needs to use
        updated SASL Communication.
    */
    public static final String AD_SYSTEM_CONF_USE_UPDATED_SASL_COMMUNICATION = "adSystemConfUseUpdatedSASLCommunication";
    
    private static final String SYSTEM_CONFIGURATION_TABLE = "SystemConfiguration";
    
    public static final String AD_SYSTEM_CONF_USE_SASL_CACHE = "useSASLKRBCache";

    private Map<String, Object> kerberosSASLCommunicationOptions;
    
    private Map<String, LdapContext> _domainSettingContextMap;
    
    private Map<String, String> _domainNetBIOSNameMap;
    
    HashMap<String,String> _uSNChangeHighestChangeNumMap;
   
    private static final String LAST_DIRSYNC_SERVER = "lastDirsyncServer";
    
    String _userDN;
    private String _requestId;
    String _createdOnServer;
    boolean _isAggFlow;
    boolean _isAuthFlow;
    boolean _isProvisioningFlow;
    

    private boolean _setAttributeLevelResult;

    public static final String CONFIG_SKIP_ITERATE_SEARCH_FILTER_IN_PTA = 
        "skipIterateSearchFilterInPTA";

    public static final String CONFIG_BUILD_PARTIAL_RO_ON_AUTHENTICATION 
        = "buildPartialROOnAuthentication";
    /**
     *  @exclude
     */
    Map<String, String> _serverMap;
    
    Map<String, Set<String>> _primaryGroupMapSID;
    Set<String> preloadGroupMembershipDomains;
    private ForestUtil _forestUtil;
    private ResourceForestUtil _resourceForestUtil;
    private SharedMailboxUtil _sharedMailboxUtil;

    /**Extra attribute to restore AD Object.*/
    private static final String ATTR_AC_NEWNAME = "AC_NewName";
    
    private static final String ATTR_AC_NEWPARENT = "AC_NewParent";
    
    /**
    * Internal holder map for multi domain preload.
    */
    private Map<String, List<String>> _preLoadedUsersShMbx;
    
    private Application _appReference;
    private int _currentPartitionPhase;
    private boolean isPartitionedAggregation;
    private boolean _doStatsOnCompletionOfHasNext;
    
    Map<String, Object> _memberOfMapping;

    /**
        Request controls used on the LDAP context during search.
    */
    private Control[] _ldapRequestControls;
    
    private boolean _isDeltaAgg;
    HashMap<String, HashMap<String, String>> cookieMap;
    boolean _isDeltaPartitionAggregation;
    RPCService _rpc;
   
    /**
     * @exclude Flags whether a membership preload into the cache is
     * in progress.
     */
    private boolean _performingMembershipPreloadInCache; 
    
    /**
    * Internal variable to note that the created account has been
    * rolled back.
    */
    private boolean _createdAccountRolledback;
    
    /**
    * Variable to track if aggregation during uniqueness check 
    */
    private boolean _aggForLDAPUniqueAttCheck;
    
    /**
     * Flags whether resource object processing is performed.
     */
    private boolean performROProcessing;
    
    /**
     * Flags whether a default expiration date is used for the
     * accountExpires attribute.
     */
    private boolean accountExpiresDefaultEpoch;
    
   
   
    Map<String,LdapContext> _filterCheckdomainContextMap;
    
    LdapContext _filterContext;
    
    /**
     * Connector name.
     */
    public static final String CONNECTOR_TYPE =
        "Active Directory - Direct";

    /**
     * Static, so these filter lists are shared by every instance.
     */
    private static List<String> _userAttrFilters;
    private static List<String> _groupAttrFilters;
    private static List<String> _configAttrFilters;

}
