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
import connector.common.logging.ConnectorTracingAspect;
import org.aspectj.lang.JoinPoint;
import connector.common.Util;
import java.util.Arrays;
import branobex.object.Attributes;
import branobex.object.Schema;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import javax.naming.directory.Attribute;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.connector.activedirectory.ADUtil;
import branobex.tools.GeneralException;
import java.util.HashSet;
import connector.common.logging.ConnectorTracing;
import branobex.connector.activedirectory.CachedAccountIterator;
import branobex.tools.CloseableIterator;
import java.util.Iterator;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.object.AttributeDefinition;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import branobex.connector.activedirectory.Constants;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.ForestConfig;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import org.aspectj.runtime.reflect.Factory;
import javax.naming.CommunicationException;
import javax.naming.ServiceUnavailableException;
import java.util.stream.Collectors;
import java.util.Hashtable;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.ldap.InitialLdapContext;
import branobex.connector.activedirectory.AuthenticationSearchResult;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.tools.Message;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.naming.InvalidNameException;
import javax.naming.CompositeName;
import branobex.connector.activedirectory.ExchangeConfig;
import branobex.object.Link;
import branobex.connector.activedirectory.ExceptionHandler;
import connector.common.logging.LogContext;
import javax.naming.Name;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import java.util.regex.Pattern;
import org.aspectj.runtime.internal.Conversions;
import branobex.object.Rule;
import java.util.ListIterator;
import branobex.object.Field;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.Template;
import branobex.object.Template.Usage;
import java.util.Objects;
import java.util.Optional;
import java.io.IOException;
import javax.naming.directory.DirContext;
import javax.naming.NoInitialContextException;
import branobex.object.ResourceObject;
import org.joda.time.DateTime;
import branobex.connector.activedirectory.ADMembershipCache;
import branobex.connector.activedirectory.ForestStats;
import java.util.Stack;
import branobex.connector.activedirectory.ResourceForestDeltaIterator;
import branobex.connector.activedirectory.ldapcontrols.DirSyncResponseControl;
import java.util.Base64;
import branobex.connector.activedirectory.ldapcontrols.DirSyncControl;

/**
 * ADLDAPConnector - Connector class to interface Active Directory using LDAP.
 */

@SuppressWarnings({"unchecked", "unused"})
public class ADLDAPConnector extends LDAPConnector{

    /**
     * Static and not final, so it is null until assigned and then shared by every instance.
     */
    private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);
    
    private static final String RPC_SERVICE = "ADConnector";
    private static final String ATT_AUTH_SIMPLE = "simple";
    private static final String ATT_USER = "user";
    
    
    /**
     * These names are static and not final, so they are shared by every connector instance, start
     * as null, and any assignment is seen by all instances.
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

  /** The constant relating to the attribute for accountExpires .*/
  public static String ATTR_ACCOUNT_EXPIRES = "accountExpires";

  /** The constant relating to the attribute for lockoutTime .*/
  public static String ATTR_LOCKOUT_TIME = "lockoutTime";

  /** The constant relating to the attribute for member .*/
  public static String ATTR_MEMBER = "member";

  /**
   * msDS-SupportedEncryptionTypes
   */
  public static String ATTR_SUPPORTEDENCRYPTIONTYPES = "msDS-SupportedEncryptionTypes";

  /**
   * NetBIOSName
   */
  public static String ATTR_NETBIOSNAME = "NetBIOSName";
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
    private static final Collection<String> NOT_ALLOWED_OBJECT_CLASSES = Arrays.asList("computer");
   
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
    private static volatile Map<Integer, String> _userControlMap;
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

	// kerberos SASL communication connection options
	private Map<String, Object> kerberosSASLCommunicationOptions = null;
    
	
	// Map to hold the <domain DN> to LdapContext
	private Map<String, LdapContext> _domainSettingContextMap = new HashMap<String, LdapContext>();
	
	// Map to hold the netBIOS domain Name
	private Map<String, String> _domainNetBIOSNameMap = new HashMap<String, String>();
	
	HashMap<String, String> _uSNChangeHighestChangeNumMap = new HashMap<String, String>();
   
    private static final String LAST_DIRSYNC_SERVER = "lastDirsyncServer";
	
    /**
     * User DN
     */
   String _userDN = null;
   private String _requestId = null;
   
	String _createdOnServer = null;
    /**
     * Flag to identify that the connector is working for the aggregation flow.
     */
    boolean _isAggFlow = false;
   boolean _isAuthFlow = false;
   boolean _isProvisioningFlow = false;

    private boolean _setAttributeLevelResult = false;

    public static final String CONFIG_SKIP_ITERATE_SEARCH_FILTER_IN_PTA = 
        "skipIterateSearchFilterInPTA";

    public static final String CONFIG_BUILD_PARTIAL_RO_ON_AUTHENTICATION 
        = "buildPartialROOnAuthentication";
    /**
     *  @exclude
     */
    Map<String, String> _serverMap = new HashMap<String, String>();
   
   Map<String, Set<String>> _primaryGroupMapSID = new HashMap<String, Set<String>>();
   
   Set<String> preloadGroupMembershipDomains = null;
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

    /**
     * Phase number for the next phase partition; each phase partition takes the current value and
     * advances it by one.
     */
    private int _currentPartitionPhase = 0;
    /**
     * Flag to check if the aggregation task is partitioned or not
     */
    private boolean isPartitionedAggregation = false;
    private boolean _doStatsOnCompletionOfHasNext;

   Map<String, Object> _memberOfMapping = null;

    /**
        Request controls used on the LDAP context during search.
    */
    private Control[] _ldapRequestControls;
    /**
     * Flag to identify delta aggregation
     */
    private boolean _isDeltaAgg = false;
    HashMap<String, HashMap<String, String>> cookieMap;
    boolean _isDeltaPartitionAggregation = false;
   
   RPCService _rpc = null;
   
    /**
     * @exclude Flags whether a membership preload into the cache is
     * in progress.
     */
    private boolean _performingMembershipPreloadInCache = false; 
    
    /**
    * Internal variable to note that the created account has been
    * rolled back.
    */
    private boolean _createdAccountRolledback = false;
    
    /**
    * Variable to track if aggregation during uniqueness check 
    */
    private boolean _aggForLDAPUniqueAttCheck = false;
    
    /**
     * Flags whether resource object processing is performed.
     */
    private boolean performROProcessing= true;
    
    /**
     * Flags whether a default expiration date is used for the
     * accountExpires attribute.
     */
    private boolean accountExpiresDefaultEpoch = false;
   
   Map<String, LdapContext> _filterCheckdomainContextMap = new HashMap<String, LdapContext>();
   
   LdapContext _filterContext = null;
    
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
    // Static join point descriptors for the AspectJ-woven methods.
    private static JoinPoint.StaticPart ajc$tjp_193;
    /**
     * Each field is static and not final, so a single value is shared by every ADLDAPConnector
     * instance and by every thread. Each field stays null until something assigns it, and an
     * assignment made anywhere is seen by all instances. Because the fields are private, neither
     * LDAPConnector nor any subclass can read or set them; only code in this class can.
     */
    private static JoinPoint.StaticPart ajc$tjp_194;
    /**
     * A JoinPoint.StaticPart carries only the per-site facts of a join point: its kind, signature
     * and source location. It holds no target object or arguments. That is why one shared copy per
     * site is enough, and why a value must not be swapped at runtime while other instances may be
     * reading it.
     */
    private static JoinPoint.StaticPart ajc$tjp_195;
    private static JoinPoint.StaticPart ajc$tjp_196;
    private static JoinPoint.StaticPart ajc$tjp_197;
    private static JoinPoint.StaticPart ajc$tjp_198;
    private static JoinPoint.StaticPart ajc$tjp_199;
    private static JoinPoint.StaticPart ajc$tjp_200;
    private static JoinPoint.StaticPart ajc$tjp_201;
    private static JoinPoint.StaticPart ajc$tjp_202;
    private static JoinPoint.StaticPart ajc$tjp_203;
    private static JoinPoint.StaticPart ajc$tjp_204;
    private static JoinPoint.StaticPart ajc$tjp_205;
    private static JoinPoint.StaticPart ajc$tjp_206;
    private static JoinPoint.StaticPart ajc$tjp_207;
    private static JoinPoint.StaticPart ajc$tjp_208;
    private static JoinPoint.StaticPart ajc$tjp_209;
    private static JoinPoint.StaticPart ajc$tjp_210;
    private static JoinPoint.StaticPart ajc$tjp_211;
    private static JoinPoint.StaticPart ajc$tjp_212;
    private static JoinPoint.StaticPart ajc$tjp_213;
    private static JoinPoint.StaticPart ajc$tjp_214;
    private static JoinPoint.StaticPart ajc$tjp_215;
    private static JoinPoint.StaticPart ajc$tjp_216;
    private static JoinPoint.StaticPart ajc$tjp_217;
    private static JoinPoint.StaticPart ajc$tjp_218;
    private static JoinPoint.StaticPart ajc$tjp_219;
    private static JoinPoint.StaticPart ajc$tjp_220;
    private static JoinPoint.StaticPart ajc$tjp_221;
    private static JoinPoint.StaticPart ajc$tjp_222;
    private static JoinPoint.StaticPart ajc$tjp_223;
    private static JoinPoint.StaticPart ajc$tjp_224;
    private static JoinPoint.StaticPart ajc$tjp_225;
    private static JoinPoint.StaticPart ajc$tjp_226;
    private static JoinPoint.StaticPart ajc$tjp_227;
    private static JoinPoint.StaticPart ajc$tjp_228;
    private static JoinPoint.StaticPart ajc$tjp_229;
    private static JoinPoint.StaticPart ajc$tjp_230;
    private static JoinPoint.StaticPart ajc$tjp_231;
    private static JoinPoint.StaticPart ajc$tjp_232;
    private static JoinPoint.StaticPart ajc$tjp_233;
    private static JoinPoint.StaticPart ajc$tjp_234;
    private static JoinPoint.StaticPart ajc$tjp_235;
    private static JoinPoint.StaticPart ajc$tjp_236;
    private static JoinPoint.StaticPart ajc$tjp_237;
    private static JoinPoint.StaticPart ajc$tjp_238;
    private static JoinPoint.StaticPart ajc$tjp_239;
    private static JoinPoint.StaticPart ajc$tjp_240;
    private static JoinPoint.StaticPart ajc$tjp_241;
    private static JoinPoint.StaticPart ajc$tjp_242;
    private static JoinPoint.StaticPart ajc$tjp_243;
    private static JoinPoint.StaticPart ajc$tjp_244;
    private static JoinPoint.StaticPart ajc$tjp_245;
    private static JoinPoint.StaticPart ajc$tjp_246;
    private static JoinPoint.StaticPart ajc$tjp_247;
    private static JoinPoint.StaticPart ajc$tjp_248;
    private static JoinPoint.StaticPart ajc$tjp_249;
    private static JoinPoint.StaticPart ajc$tjp_250;
    private static JoinPoint.StaticPart ajc$tjp_251;
    private static JoinPoint.StaticPart ajc$tjp_252;
    private static JoinPoint.StaticPart ajc$tjp_253;
    private static JoinPoint.StaticPart ajc$tjp_254;
    private static JoinPoint.StaticPart ajc$tjp_255;
    private static JoinPoint.StaticPart ajc$tjp_256;
    private static JoinPoint.StaticPart ajc$tjp_257;
    private static JoinPoint.StaticPart ajc$tjp_258;
    private static JoinPoint.StaticPart ajc$tjp_259;
    private static JoinPoint.StaticPart ajc$tjp_260;
    private static JoinPoint.StaticPart ajc$tjp_261;
    private static JoinPoint.StaticPart ajc$tjp_262;
    private static JoinPoint.StaticPart ajc$tjp_263;
    private static JoinPoint.StaticPart ajc$tjp_264;
    private static JoinPoint.StaticPart ajc$tjp_265;
    private static JoinPoint.StaticPart ajc$tjp_266;
    private static JoinPoint.StaticPart ajc$tjp_267;
    private static JoinPoint.StaticPart ajc$tjp_268;
    private static JoinPoint.StaticPart ajc$tjp_269;
    private static JoinPoint.StaticPart ajc$tjp_270;
    private static JoinPoint.StaticPart ajc$tjp_271;
    private static JoinPoint.StaticPart ajc$tjp_272;
    private static JoinPoint.StaticPart ajc$tjp_273;
    private static JoinPoint.StaticPart ajc$tjp_274;
    private static JoinPoint.StaticPart ajc$tjp_275;
    private static JoinPoint.StaticPart ajc$tjp_276;
    private static JoinPoint.StaticPart ajc$tjp_277;
    private static JoinPoint.StaticPart ajc$tjp_278;
    private static JoinPoint.StaticPart ajc$tjp_279;
    private static JoinPoint.StaticPart ajc$tjp_280;
    private static JoinPoint.StaticPart ajc$tjp_281;
    private static JoinPoint.StaticPart ajc$tjp_282;
    private static JoinPoint.StaticPart ajc$tjp_283;
    private static JoinPoint.StaticPart ajc$tjp_284;
    private static JoinPoint.StaticPart ajc$tjp_285;
    private static JoinPoint.StaticPart ajc$tjp_286;
    private static JoinPoint.StaticPart ajc$tjp_287;
    private static JoinPoint.StaticPart ajc$tjp_288;
    private static JoinPoint.StaticPart ajc$tjp_289;
    private static JoinPoint.StaticPart ajc$tjp_290;
    private static JoinPoint.StaticPart ajc$tjp_291;
    private static JoinPoint.StaticPart ajc$tjp_292;
    private static JoinPoint.StaticPart ajc$tjp_293;
    private static JoinPoint.StaticPart ajc$tjp_294;
    private static JoinPoint.StaticPart ajc$tjp_295;
    private static JoinPoint.StaticPart ajc$tjp_296;
    private static JoinPoint.StaticPart ajc$tjp_297;
    private static JoinPoint.StaticPart ajc$tjp_298;
    private static JoinPoint.StaticPart ajc$tjp_299;
    private static JoinPoint.StaticPart ajc$tjp_300;
    private static JoinPoint.StaticPart ajc$tjp_301;
    private static JoinPoint.StaticPart ajc$tjp_302;
    private static JoinPoint.StaticPart ajc$tjp_303;
    private static JoinPoint.StaticPart ajc$tjp_304;
    private static JoinPoint.StaticPart ajc$tjp_305;
    private static JoinPoint.StaticPart ajc$tjp_306;
    private static JoinPoint.StaticPart ajc$tjp_307;
    private static JoinPoint.StaticPart ajc$tjp_308;
    private static JoinPoint.StaticPart ajc$tjp_309;
    private static JoinPoint.StaticPart ajc$tjp_310;
    private static JoinPoint.StaticPart ajc$tjp_311;
    private static JoinPoint.StaticPart ajc$tjp_312;
    private static JoinPoint.StaticPart ajc$tjp_313;
    private static JoinPoint.StaticPart ajc$tjp_314;
    private static JoinPoint.StaticPart ajc$tjp_315;
    private static JoinPoint.StaticPart ajc$tjp_316;
    private static JoinPoint.StaticPart ajc$tjp_317;
    private static JoinPoint.StaticPart ajc$tjp_318;
    private static JoinPoint.StaticPart ajc$tjp_319;
    private static JoinPoint.StaticPart ajc$tjp_320;
    private static JoinPoint.StaticPart ajc$tjp_321;
    private static JoinPoint.StaticPart ajc$tjp_322;
    private static JoinPoint.StaticPart ajc$tjp_323;
    private static JoinPoint.StaticPart ajc$tjp_324;
    private static JoinPoint.StaticPart ajc$tjp_325;
    private static JoinPoint.StaticPart ajc$tjp_326;
    private static JoinPoint.StaticPart ajc$tjp_327;
    private static JoinPoint.StaticPart ajc$tjp_328;
    private static JoinPoint.StaticPart ajc$tjp_329;
    private static JoinPoint.StaticPart ajc$tjp_330;
    private static JoinPoint.StaticPart ajc$tjp_331;
    private static JoinPoint.StaticPart ajc$tjp_332;
    private static JoinPoint.StaticPart ajc$tjp_333;
    private static JoinPoint.StaticPart ajc$tjp_334;
    private static JoinPoint.StaticPart ajc$tjp_335;
    private static JoinPoint.StaticPart ajc$tjp_336;
    private static JoinPoint.StaticPart ajc$tjp_337;
    private static JoinPoint.StaticPart ajc$tjp_338;
    private static JoinPoint.StaticPart ajc$tjp_339;
    private static JoinPoint.StaticPart ajc$tjp_340;
    private static JoinPoint.StaticPart ajc$tjp_341;
    private static JoinPoint.StaticPart ajc$tjp_342;
    private static JoinPoint.StaticPart ajc$tjp_343;
    private static JoinPoint.StaticPart ajc$tjp_344;
    private static JoinPoint.StaticPart ajc$tjp_345;
    private static JoinPoint.StaticPart ajc$tjp_346;
    private static JoinPoint.StaticPart ajc$tjp_347;
    private static JoinPoint.StaticPart ajc$tjp_348;
    private static JoinPoint.StaticPart ajc$tjp_349;
    private static JoinPoint.StaticPart ajc$tjp_350;
    private static JoinPoint.StaticPart ajc$tjp_351;
    private static JoinPoint.StaticPart ajc$tjp_352;
    private static JoinPoint.StaticPart ajc$tjp_353;
    private static JoinPoint.StaticPart ajc$tjp_354;
    private static JoinPoint.StaticPart ajc$tjp_355;
    private static JoinPoint.StaticPart ajc$tjp_356;
    private static JoinPoint.StaticPart ajc$tjp_357;
    private static JoinPoint.StaticPart ajc$tjp_358;
    private static JoinPoint.StaticPart ajc$tjp_359;
    private static JoinPoint.StaticPart ajc$tjp_360;
    private static JoinPoint.StaticPart ajc$tjp_361;
    private static JoinPoint.StaticPart ajc$tjp_362;
    private static JoinPoint.StaticPart ajc$tjp_363;
    private static JoinPoint.StaticPart ajc$tjp_364;
    private static JoinPoint.StaticPart ajc$tjp_365;
    private static JoinPoint.StaticPart ajc$tjp_366;
    private static JoinPoint.StaticPart ajc$tjp_367;
    private static JoinPoint.StaticPart ajc$tjp_368;
    private static JoinPoint.StaticPart ajc$tjp_369;
    private static JoinPoint.StaticPart ajc$tjp_370;
    private static JoinPoint.StaticPart ajc$tjp_371;
    private static JoinPoint.StaticPart ajc$tjp_372;
    private static JoinPoint.StaticPart ajc$tjp_373;
    private static JoinPoint.StaticPart ajc$tjp_374;
    private static JoinPoint.StaticPart ajc$tjp_375;
    private static JoinPoint.StaticPart ajc$tjp_376;
    private static JoinPoint.StaticPart ajc$tjp_377;
    private static JoinPoint.StaticPart ajc$tjp_378;
    private static JoinPoint.StaticPart ajc$tjp_379;
    private static JoinPoint.StaticPart ajc$tjp_380;
    private static JoinPoint.StaticPart ajc$tjp_381;
    private static JoinPoint.StaticPart ajc$tjp_382;
    private static JoinPoint.StaticPart ajc$tjp_383;
    private static JoinPoint.StaticPart ajc$tjp_384;
    private static JoinPoint.StaticPart ajc$tjp_385;
    private static JoinPoint.StaticPart ajc$tjp_386;
    private static JoinPoint.StaticPart ajc$tjp_387;
    private static JoinPoint.StaticPart ajc$tjp_388;
    private static JoinPoint.StaticPart ajc$tjp_389;
    private static JoinPoint.StaticPart ajc$tjp_390;
    private static JoinPoint.StaticPart ajc$tjp_391;
    private static JoinPoint.StaticPart ajc$tjp_392;
    private static JoinPoint.StaticPart ajc$tjp_393;
    private static JoinPoint.StaticPart ajc$tjp_394;
    private static JoinPoint.StaticPart ajc$tjp_395;
    private static JoinPoint.StaticPart ajc$tjp_396;
    private static JoinPoint.StaticPart ajc$tjp_397;
    private static JoinPoint.StaticPart ajc$tjp_398;
    private static JoinPoint.StaticPart ajc$tjp_399;
    private static JoinPoint.StaticPart ajc$tjp_400;
    private static JoinPoint.StaticPart ajc$tjp_401;
    private static JoinPoint.StaticPart ajc$tjp_402;
    private static JoinPoint.StaticPart ajc$tjp_403;
    private static JoinPoint.StaticPart ajc$tjp_404;
    private static JoinPoint.StaticPart ajc$tjp_405;
    private static JoinPoint.StaticPart ajc$tjp_406;
    private static JoinPoint.StaticPart ajc$tjp_407;
    private static JoinPoint.StaticPart ajc$tjp_408;
    private static JoinPoint.StaticPart ajc$tjp_409;
    private static JoinPoint.StaticPart ajc$tjp_410;
    private static JoinPoint.StaticPart ajc$tjp_411;
    private static JoinPoint.StaticPart ajc$tjp_412;
    private static JoinPoint.StaticPart ajc$tjp_413;
    private static JoinPoint.StaticPart ajc$tjp_414;
    private static JoinPoint.StaticPart ajc$tjp_415;
    private static JoinPoint.StaticPart ajc$tjp_416;
    private static JoinPoint.StaticPart ajc$tjp_417;
    private static JoinPoint.StaticPart ajc$tjp_418;
    private static JoinPoint.StaticPart ajc$tjp_419;
    private static JoinPoint.StaticPart ajc$tjp_420;
    private static JoinPoint.StaticPart ajc$tjp_421;
    private static JoinPoint.StaticPart ajc$tjp_422;
    private static JoinPoint.StaticPart ajc$tjp_423;
    private static JoinPoint.StaticPart ajc$tjp_424;
    private static JoinPoint.StaticPart ajc$tjp_425;
    private static JoinPoint.StaticPart ajc$tjp_426;
    private static JoinPoint.StaticPart ajc$tjp_427;
    private static JoinPoint.StaticPart ajc$tjp_428;
    private static JoinPoint.StaticPart ajc$tjp_429;
    private static JoinPoint.StaticPart ajc$tjp_430;
    private static JoinPoint.StaticPart ajc$tjp_431;
    private static JoinPoint.StaticPart ajc$tjp_432;
    private static JoinPoint.StaticPart ajc$tjp_433;
    private static JoinPoint.StaticPart ajc$tjp_434;
    private static JoinPoint.StaticPart ajc$tjp_435;
    private static JoinPoint.StaticPart ajc$tjp_436;
    private static JoinPoint.StaticPart ajc$tjp_437;
    private static JoinPoint.StaticPart ajc$tjp_438;
    private static JoinPoint.StaticPart ajc$tjp_439;
    private static JoinPoint.StaticPart ajc$tjp_440;
    private static JoinPoint.StaticPart ajc$tjp_441;
    private static JoinPoint.StaticPart ajc$tjp_442;
    private static JoinPoint.StaticPart ajc$tjp_443;
    private static JoinPoint.StaticPart ajc$tjp_444;
    private static JoinPoint.StaticPart ajc$tjp_445;
    private static JoinPoint.StaticPart ajc$tjp_446;
    private static JoinPoint.StaticPart ajc$tjp_447;
    private static JoinPoint.StaticPart ajc$tjp_448;
    private static JoinPoint.StaticPart ajc$tjp_449;
    private static JoinPoint.StaticPart ajc$tjp_450;
    private static JoinPoint.StaticPart ajc$tjp_451;
    private static JoinPoint.StaticPart ajc$tjp_452;
    private static JoinPoint.StaticPart ajc$tjp_453;
    private static JoinPoint.StaticPart ajc$tjp_454;
    private static JoinPoint.StaticPart ajc$tjp_455;
    private static JoinPoint.StaticPart ajc$tjp_456;
    private static JoinPoint.StaticPart ajc$tjp_457;
    private static JoinPoint.StaticPart ajc$tjp_458;
    private static JoinPoint.StaticPart ajc$tjp_459;
    private static JoinPoint.StaticPart ajc$tjp_460;
    private static JoinPoint.StaticPart ajc$tjp_461;
    private static JoinPoint.StaticPart ajc$tjp_462;
    private static JoinPoint.StaticPart ajc$tjp_463;
    private static JoinPoint.StaticPart ajc$tjp_464;
    private static JoinPoint.StaticPart ajc$tjp_465;
    private static JoinPoint.StaticPart ajc$tjp_466;
    private static JoinPoint.StaticPart ajc$tjp_467;
    private static JoinPoint.StaticPart ajc$tjp_468;
    private static JoinPoint.StaticPart ajc$tjp_469;
    private static JoinPoint.StaticPart ajc$tjp_470;
    private static JoinPoint.StaticPart ajc$tjp_471;
    private static JoinPoint.StaticPart ajc$tjp_472;
    private static JoinPoint.StaticPart ajc$tjp_473;
    private static JoinPoint.StaticPart ajc$tjp_474;
    private static JoinPoint.StaticPart ajc$tjp_475;
    private static JoinPoint.StaticPart ajc$tjp_476;
    private static JoinPoint.StaticPart ajc$tjp_477;
    private static JoinPoint.StaticPart ajc$tjp_478;
    private static JoinPoint.StaticPart ajc$tjp_479;
    private static JoinPoint.StaticPart ajc$tjp_480;
    private static JoinPoint.StaticPart ajc$tjp_481;
    private static JoinPoint.StaticPart ajc$tjp_482;
    private static JoinPoint.StaticPart ajc$tjp_483;
    private static JoinPoint.StaticPart ajc$tjp_484;
    private static JoinPoint.StaticPart ajc$tjp_485;
    private static JoinPoint.StaticPart ajc$tjp_486;
    private static JoinPoint.StaticPart ajc$tjp_487;
    private static JoinPoint.StaticPart ajc$tjp_488;
    private static JoinPoint.StaticPart ajc$tjp_489;
    private static JoinPoint.StaticPart ajc$tjp_490;
    private static JoinPoint.StaticPart ajc$tjp_491;
    private static JoinPoint.StaticPart ajc$tjp_492;
    private static JoinPoint.StaticPart ajc$tjp_493;
    private static JoinPoint.StaticPart ajc$tjp_494;
    private static JoinPoint.StaticPart ajc$tjp_495;
    private static JoinPoint.StaticPart ajc$tjp_496;
    private static JoinPoint.StaticPart ajc$tjp_497;
    private static JoinPoint.StaticPart ajc$tjp_498;
    private static JoinPoint.StaticPart ajc$tjp_499;
    private static JoinPoint.StaticPart ajc$tjp_500;
    private static JoinPoint.StaticPart ajc$tjp_501;
    private static JoinPoint.StaticPart ajc$tjp_502;
    private static JoinPoint.StaticPart ajc$tjp_503;
    private static JoinPoint.StaticPart ajc$tjp_504;
    private static JoinPoint.StaticPart ajc$tjp_505;
    private static JoinPoint.StaticPart ajc$tjp_506;
    private static JoinPoint.StaticPart ajc$tjp_507;
    private static JoinPoint.StaticPart ajc$tjp_508;
    private static JoinPoint.StaticPart ajc$tjp_509;
    private static JoinPoint.StaticPart ajc$tjp_510;
    private static JoinPoint.StaticPart ajc$tjp_511;
    private static JoinPoint.StaticPart ajc$tjp_512;
    private static JoinPoint.StaticPart ajc$tjp_513;
    private static JoinPoint.StaticPart ajc$tjp_514;
    private static JoinPoint.StaticPart ajc$tjp_515;
    private static JoinPoint.StaticPart ajc$tjp_516;
    private static JoinPoint.StaticPart ajc$tjp_517;
    private static JoinPoint.StaticPart ajc$tjp_518;
    private static JoinPoint.StaticPart ajc$tjp_519;
    private static JoinPoint.StaticPart ajc$tjp_520;
    private static JoinPoint.StaticPart ajc$tjp_521;
    private static JoinPoint.StaticPart ajc$tjp_522;
    private static JoinPoint.StaticPart ajc$tjp_523;
    private static JoinPoint.StaticPart ajc$tjp_524;
    private static JoinPoint.StaticPart ajc$tjp_525;
    private static JoinPoint.StaticPart ajc$tjp_526;
    private static JoinPoint.StaticPart ajc$tjp_527;
    private static JoinPoint.StaticPart ajc$tjp_528;
    private static JoinPoint.StaticPart ajc$tjp_529;
    private static JoinPoint.StaticPart ajc$tjp_530;
    private static JoinPoint.StaticPart ajc$tjp_531;
    private static JoinPoint.StaticPart ajc$tjp_532;
    /**
     * The suffixes run without gaps from 193 to 533, which makes 341 fields. The suffix is the
     * only thing that tells one descriptor apart from another. Keep the existing names and numbers
     * unchanged, and give any new descriptor a new suffix rather than reusing one.
     */
    private static JoinPoint.StaticPart ajc$tjp_533;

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

    /**
     * Returns binary-valued attributes as strings. A name in more than one list is converted as
     * GUID first, then SID, then plain binary. Configured names are added to the built-in ones, so
     * a name can appear twice in attrs; it is then converted again and the later put overwrites
     * the same key.
     */
    public Attributes<String, Object> processBinaryAttributes(javax.naming.directory.Attributes attr) {
        Attribute tempAttr = null;
        Attributes returnAttributes = new Attributes<String, Object>();
        List<String> binaryAttributesToProcess = new ArrayList<String>(Arrays.asList(new String[]{}));
        List<String> sIDAttributesToProcess = new ArrayList<String>(Arrays.asList(new String[]{"objectSid","msExchMasterAccountSid",  "sIDHistory"}));
        List<String> gUIDAttrsAttributesToProcess = new ArrayList<String>(Arrays.asList(new String[]{ "objectguid", "msExchMailboxGuid", "mS-DS-ConsistencyGuid"}));
        // get the values from connector attribute
        List<String> binaryAttrs = getStringListAttribute("attrsDisplayInBinaryFormat");
        List<String> sIDAttrs = getStringListAttribute("attrsDisplayInSIDFormat");
        List<String> gUIDAttrs = getStringListAttribute("attrsDisplayInGUIDFormat");
        if (!Util.isEmpty(binaryAttrs)) {
            binaryAttributesToProcess.addAll(binaryAttrs);
        }
        if (!Util.isEmpty(sIDAttrs)) {
            sIDAttributesToProcess.addAll(sIDAttrs);
        }
        if (!Util.isEmpty(gUIDAttrs)) {
            gUIDAttrsAttributesToProcess.addAll(gUIDAttrs);
        }
        List<String> attrs = new ArrayList<String>();
        if (!Util.isEmpty(binaryAttributesToProcess)) {
            attrs.addAll(binaryAttributesToProcess);
        }
        attrs.addAll(sIDAttributesToProcess);
        attrs.addAll(gUIDAttrsAttributesToProcess);

        // Names absent from the entry are skipped, so the result holds only attributes present in
        // attr.
        for (String currentAttr : attrs) {
            tempAttr = attr.get(currentAttr);
            if (tempAttr != null) {
                if (gUIDAttrsAttributesToProcess.contains(currentAttr)) {
                    List<String> processCurrentAttr = processGUIDAttributes(currentAttr, tempAttr);
                    // One converted value is stored as a plain String, and any other count,
                    // including zero, as a List. Readers of the result must handle both shapes.
                    if (processCurrentAttr.size()==1) {
                        returnAttributes.put(currentAttr, singleValuedAttr(processCurrentAttr));
                    } else {
                        returnAttributes.put(currentAttr, processCurrentAttr);
                    }
                } else if (sIDAttributesToProcess.contains(currentAttr)) {
                    List<String> processCurrentAttr = processSIDAttributes(currentAttr, tempAttr);
                    if (processCurrentAttr.size()==1) {
                        returnAttributes.put(currentAttr, singleValuedAttr(processCurrentAttr));
                    } else {
                        returnAttributes.put(currentAttr, processCurrentAttr);
                    }
                } else {
                    List<String> processCurrentAttr = processCurrentBinaryAttributes(currentAttr, tempAttr);
                    if (processCurrentAttr.size()==1) {
                        returnAttributes.put(currentAttr, singleValuedAttr(processCurrentAttr));
                    } else {
                        returnAttributes.put(currentAttr, processCurrentAttr);
                    }
                }
            }
        }
        return returnAttributes;
    }

    private Object singleValuedAttr(List<String> processCurrentAttr) {
		return processCurrentAttr.get(0);
	}

	/**
     * Converts the values of a binary attribute to binary strings.
     */
    private List<String> processCurrentBinaryAttributes(String binaryAttr, Attribute attr) {
        String oneValue="";
        int size = attr.size();
        List<String> returnList = null;
        returnList = new ArrayList<String>(size);
        for ( int i = 0; i < size; i++ ) {
            try {
                byte[] oneByteVal = (byte[])attr.get(i);
                oneValue =getObjectAsBinaryString(oneByteVal);
            } catch (Exception e) {
                _log.warn(()-> _requestID + " Failed to convert binary attribute" +binaryAttr+ " as string. Exception:"+e.getMessage(), e );
            }
            if (!Util.isAnyNullOrEmpty(new String[] { oneValue }))
                returnList.add(i, oneValue);
        }
        return returnList;
    }

    /**
     * Converts the values of a SID attribute to SID strings.
     */
    private List<String> processSIDAttributes(String sIDAttr, Attribute attr){
        String oneValue = "";
        int size = attr.size();
        List<String> returnList = null;
        returnList = new ArrayList<String>(size);
        for ( int i = 0; i < attr.size(); i++ ) {
            try {
                byte[] oneByteVal = (byte[])attr.get(i);
                oneValue = SIDToString(oneByteVal);
            } catch (Exception e) {
                _log.warn(()->_requestID+" Failed to convert SID attribute" +sIDAttr+ " as string. Exception:"+e.getMessage(), e );
            }
            if (!Util.isAnyNullOrEmpty(new String[] { oneValue }))
                returnList.add(oneValue);
        }
        return returnList;
    }

    /**
     * Converts the values of a GUID attribute to GUID strings.
     */
    private List<String> processGUIDAttributes(String gUIDAttr, Attribute attr){
        String oneValue="";
        int size = attr.size();
        List<String> returnList = null;
        returnList = new ArrayList<String>(size);
        for ( int i = 0; i < attr.size(); i++ ) {
            try {
                byte[] oneByteVal = (byte[])attr.get(i);
                oneValue = getObjectGUIDAsString(oneByteVal);
            } catch (Exception e) {
                _log.warn(()->_requestID+" Failed to convert GUID attribute" +gUIDAttr+ " as string. Exception:"+e.getMessage(), e );
            }
            if (!Util.isAnyNullOrEmpty(new String[] { oneValue }))
                returnList.add(oneValue);
        }

        return returnList;
    }

    /**
     * Sort the partitions according to their partition phase.
     *
     * @param partitions to sort
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Partition> sortPartitions(final List<Partition> partitions) {

        Collections.sort(partitions, new Comparator() {
           public int compare(Object p1, Object p2) {
              return Integer.parseInt(((Partition)p1).getAttribute("PHASE").toString()) -
                 Integer.parseInt(((Partition)p2).getAttribute("PHASE").toString());
           }
        });

        return partitions;
     }
	
    public List<Partition> getIteratorPartitionsSingleForest(String schemaObjectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops)
			throws ConnectorException {

		String deltaIterationMode = getApplication().getStringAttributeValue(ATTR_DELTA_ITERATION_MODE);
		List<Partition> partitions = null;
		// Preload the users' shared mailbox membership for account aggregation.
		if ("account".equalsIgnoreCase(schemaObjectType) && isSharedMbxAttributeInSchema()) {
			// The builder is passed to the preload so the request ID can be changed there. The key
			// goes into ops only when both the ID and the preloaded map are non-empty.
			StringBuilder preloadingRequestID = new StringBuilder(getApplication().getId());
			_log.info(() -> ("Calling IQService to preload user's sharedMailbox membership"));
			try {
				preloadSharedMBForAccountAgg(preloadingRequestID, false);

				if (preloadingRequestID!=null && Util.isNotNullOrEmpty(preloadingRequestID.toString())
						&& !Util.isEmpty(_preLoadedUsersShMbx)) {
					_log.info(() -> ("Users's Shared mailbox preloading completed"));
					ops.put("reqIDToGetPreloadedShMbx", preloadingRequestID.toString());
				} else {
					_log.debug(()->"Preloading of Shared Mailbox data didn't return any data'");
				}
			} catch (Exception exp) {
				// A preload failure is only logged. Partitioning still runs, without the request
				// ID key in ops.
				_log.warn(() -> ("Preloading of Shared Mailbox failed, shared mailbox data will be fetched per parttion " + exp.getMessage()));
			}
		}

		if (getApplication().getBooleanAttributeValue("allowAutoPartitioning")) {
			_log.info(() -> (get_requestID() + " " + "AutoPartitioning is on for: " + getApplication().getName()));
			partitions = createAutoPartitions(schemaObjectType, filter, ops);
		} else {
			partitions = createIteratorPartitions(schemaObjectType, suggestedPartitionCount, filter, ops);
		}

		// if no partitions were created do straight iteration
		if (partitions == null) {
			// A null result means a single straight iteration. These flags are set only when ops
			// is given.
			if (null != ops) {
				ops.put("bringCookieOnEachPartition", true);
				// Do the data analysis stats on completition of hasnext method.
				if (getUtility().isDataAnalysisEnabled()) {
					ops.put("doStatsOnCompletitionOfHasNext", true);
				}
			}
		} else {
			// A partition is present and hence partitions will be created
			// Set the partition phase to each of the partitions created
			for (Partition partition : partitions) {
				// Main partitions take the current phase and the counter is then advanced. Recycle
				// bin partitions below therefore get the next phase and sort after them.
				partition.setAttribute("PHASE", _currentPartitionPhase);
			}
			_currentPartitionPhase++;
			boolean isRecycleBinEnabled = getApplication().getBooleanAttributeValue(ATTR_MANAGE_RECYCLEBIN);
			// Add partitions for recycle bin only when no filter is given.
			if (isRecycleBinEnabled && filter == null) {
				String filterForRecycleBin = null;
				if ("Group".equalsIgnoreCase(schemaObjectType)) {
					filterForRecycleBin = "(&(objectClass=group)(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				} else {
					filterForRecycleBin = "(&(objectClass=user)(!(objectClass=computer))(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				}

				// Get all the domains for the object type
				Schema schema = getSchema(schemaObjectType);
				List<String> domainNameList = null;
				List<SearchDNConfig> schemaConfigList = getADApplicationConfig().getSchemaConfig(schema);
				if (Util.size(schemaConfigList) > 0) {
					domainNameList = new ArrayList<String>();
					for (SearchDNConfig oneConfig : schemaConfigList) {
						String oneDN = oneConfig.getSearchDN();
						String oneDomain = getDomainDNFromSearchDN(oneDN);
						// Domains are lower-cased before the duplicate check, so search DNs in the
						// same domain yield one partition. For example, three search DNs in two
						// domains give "... partition 1 of 2" and "... partition 2 of 2".
						if (Util.isNotNullOrEmpty(oneDomain) && !domainNameList.contains(oneDomain.toLowerCase())) {
							domainNameList.add(oneDomain.toLowerCase());
						}
					}
				}
				if (!Util.isEmpty(domainNameList)) {
					int totalNumberOfPartitions = domainNameList.size();
					int partitionNameCounter = 0;
					for (String oneDomain : domainNameList) {
						partitionNameCounter++;
						String partitionCtx = "RecycleBin Partition";
						Partition partition = new Partition();
						String partionName = Util.capitalize(schemaObjectType) + " deleted objects partition " + partitionNameCounter + " of "
								+ totalNumberOfPartitions + ". domain retrieved = " + oneDomain;
						partition.setName(partionName);
						partition.setAttribute("partitionCtx", partitionCtx);
						partition.setObjectType(schemaObjectType);
						// filter is always null here because of the enclosing condition.
						partition.setAttribute("partitionFilter", filter);
						// Every recycle bin partition holds the same ops map object that the
						// caller passed in.
						partition.setAttribute("partitionOps", ops);
						partition.setAttribute("PHASE", _currentPartitionPhase);
						// The list from the partition creation methods must be mutable, since it
						// is appended to here and below.
						partitions.add(partition);
					}
					_log.info(() -> get_requestID() + " Added partitions for RecycleBin");
				}
			}
			// Add the post aggregation partition unless running under TestNG.
			if (!getBooleanAttribute("TestNG")) {
				Partition postProcessPartition = getPostAggregationPhase(schemaObjectType, deltaIterationMode, filter, ops);
				partitions.add(postProcessPartition);
			}

		}
		return partitions;
	}

    /** Creates partitions for aggregation based on the object type, filter, and config information.
     * 
     * @param objectType
     * Specific object type to aggregate
     * @param suggestedPartitionCount
     * Suggested max number of partitions to create
     * @param filter
     * Filter to apply to aggregation
     * @param ops
     * Additional information
     * 
     * @return the partitions, or null if none were built
     * @throws ConnectorException 
     * 
     */
    @Override
    public List<Partition> createIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, 
            Map<String,Object> ops)
    throws ConnectorException {

        List<Partition> partitions = new ArrayList<Partition>();
        Schema schema = getSchema(objectType);

        List<SearchDNConfig> searchDNs = this.getADApplicationConfig().getSearchDN();
        List<SearchDNConfig> contactSearchDNs = this.getADApplicationConfig().getContactSearchDN();
        List<SearchDNConfig> gMSASearchDNs = this.getADApplicationConfig().getMSASearchDN();
        String objectClass = null;
        boolean isgMSATypeAccount = false;
        boolean useAccountScopeForContact = this.getApplication().getBooleanAttributeValue("useAccountScopeForContact");
        // With no contact DNs but account scope used for contacts, the default filter for the
        // account DNs is built for "both".
        if(Util.isEmpty(contactSearchDNs) && useAccountScopeForContact){
            objectClass = "both";
        }

        //Check if its a multiple SearchDN config
        if(Util.size(searchDNs) > 1 || !Util.isEmpty(contactSearchDNs) || (!Util.isEmpty(gMSASearchDNs) && !Util.isEmpty(searchDNs))) {
            // One account DN alone, with no contact or gMSA DNs, builds no partition here, so the
            // method returns null.
            _log.debug(() -> _requestID + " Building partition objects for multiple search DNs");
            // The list passed in is appended to and returned, so account, contact and gMSA
            // partitions share one list.
            partitions = this.buildPartitionObject(objectType, filter, ops, partitions, schema, searchDNs, objectClass, isgMSATypeAccount);
        }

        if(!Util.isEmpty(contactSearchDNs)){
            objectClass = "contact";
            isgMSATypeAccount = false;
            _log.debug(() -> _requestID + " Building partition objects for contact search DNs");
            partitions = this.buildPartitionObject(objectType, filter, ops, partitions, schema, contactSearchDNs, objectClass, isgMSATypeAccount);
        }

        if(!Util.isEmpty(gMSASearchDNs)) {
            objectClass = "msDS-GroupManagedServiceAccount";
            isgMSATypeAccount = true;
            _log.debug(() -> _requestID + " Building partition objects for gmsa search DNs");
            partitions = this.buildPartitionObject(objectType, filter, ops, partitions, schema, gMSASearchDNs, objectClass, isgMSATypeAccount);
        }

        // Null rather than an empty list when no search DN produced a partition.
        return !partitions.isEmpty() ? partitions : null;

    }

    /**
     * Appends one partition per DN config. Filter precedence: the caller's filter, then the DN's
     * iterateSearchFilter, then the schema's iterateSearchFilter, then a default built from the
     * native object type and objectClass.
     */
    private List<Partition> buildPartitionObject(String objectType, Filter filter, Map<String, Object> ops,
            List<Partition> partitions, Schema schema, List<SearchDNConfig> searchDN, String objectClass, boolean gMSATypeAccount) throws ConnectorException {

        for(SearchDNConfig searchDNConfig: Util.safeIterable(searchDN)) {
            String searchDNStr = (searchDNConfig).getSearchDN();
            _log.debug(() -> _requestID + " Partition DN: " + searchDNStr);
            String mapFilterStr = null;
            String generatedFilter;
            if(filter == null) {
                mapFilterStr = searchDNConfig.getIterateSearchFilter();
                String nativeType = schema.getNativeObjectType();
                mapFilterStr = mapFilterStr == null ? (String) getSchemaConfig(schema,"iterateSearchFilter") : mapFilterStr;
                if(mapFilterStr == null) {
                    try {
                        if(nativeType == null) {
                            // Thrown inside the try, so it reaches the caller rewrapped with the
                            // OU in the message.
                            throw new ConnectorException(_requestID + " Native object type not found");
                        }
                        generatedFilter = this.buildDefaultFilterString(nativeType, objectClass);
                        mapFilterStr = generatedFilter;
                    } catch (Exception e) {
                        throw new ConnectorException(_requestID + " Unable to generate search filter to perform aggregation on OU :"+searchDNStr+".Message:"+ e.getMessage());
                    }
                }else if(Util.isNotNullOrEmpty(mapFilterStr) && gMSATypeAccount) {			 
                    if(nativeType == null) {
                        throw new ConnectorException(_requestID + " Native object type not found");
                    }
                    String filterForgMsaAccount = buildDefaultFilterString(nativeType, objectClass);
                    // The configured filter is wrapped in parentheses and ANDed with the gMSA
                    // default, e.g. "cn=svc*" gives "(&(cn=svc*)" + default + ")".
                    mapFilterStr = "(&(" + mapFilterStr+")"+filterForgMsaAccount+")";
                }
            } else {
                LDAPSearchFilterVisitor v = new LDAPSearchFilterVisitor();
                try {
                    filter.accept(v);
                } catch (GeneralException e) {
                    throw new ConnectorException(e);
                }
                mapFilterStr = v.getStringValue();
            }

            final String loggingMapFilterStr = mapFilterStr;
            _log.debug(() -> _requestID + " Partition filter:" + loggingMapFilterStr);

            String partitionCtx = getPartitionContext(searchDNStr, mapFilterStr);

            Partition partition = new Partition();
            partition.setName(getPartitionName(objectType, searchDN.indexOf(searchDNConfig), searchDN.size(), partitionCtx));
            partition.setAttribute("partitionCtx", partitionCtx);
            partition.setObjectType(objectType);
            // Holds the caller's filter, which may be null; the resolved filter string only
            // reaches the partition through partitionCtx.
            partition.setAttribute("partitionFilter", filter);
            partition.setAttribute("partitionOps", ops);
            partitions.add(partition);

        }
        return partitions;
    }

    /** Create Partition object for post aggregating process. 
     * 
     * @param objectType
     * Specific object type to aggregate
     * @param deltaIterMode
     * Delta iteration mode
     * @param filter
     * Filter to apply to aggregation
     * @param ops
     * Additional information
     * 
     * @return the post aggregation partition
     * 
     * @throws ConnectorException 
     * @throws SchemaNotDefinedException 
     */
    private Partition getPostAggregationPhase(String objectType, String deltaIterMode,
            Filter filter, Map<String, Object> ops) throws SchemaNotDefinedException, ConnectorException {
        // Copied so the statistics flags stay off the caller's ops map.
        Map<String, Object> opsDeltaStats = new HashMap<>();
        if(null != ops) {
            opsDeltaStats.putAll(ops);
        }
        Partition partition = new Partition();
        opsDeltaStats.put("StatisticsPhase", true);
        if(getUtility().isDataAnalysisPhaseEnabled()) {
            opsDeltaStats.put("PHASE_STATISTICS", true);
        }
        String phaseName = "Application Update";
        partition.setName(phaseName);
        partition.setAttribute("partitionCtx", phaseName);
        partition.setObjectType(objectType);
        partition.setAttribute("partitionFilter", filter);
        partition.setAttribute("partitionOps", opsDeltaStats);
        // Post-increment: this partition takes the current phase and the counter moves on.
        partition.setAttribute("PHASE", _currentPartitionPhase++);
        // Cookies are fetched up front only for dirSync delta mode outside delta partition
        // aggregation.
        if("dirSync".equalsIgnoreCase(deltaIterMode) && !_isDeltaPartitionAggregation) {
            try {
                if(!getBooleanAttribute("useSingleThreadedCookieSearch")) {
                    _log.debug(() -> get_requestID() + " Cookie search would be multi threaded");
                    cookieMap = getUtility().fetchCookiesFromActiveDirectory();
                } else {
                    cookieMap = initializeDirSyncForDelta(opsDeltaStats, getSchema(objectType));
                }
                if(!Util.isEmpty(cookieMap)) {
                    opsDeltaStats.put("cookieMap", cookieMap);
                } else if(null != ops) {
                    // With no cookies, the caller's ops asks each partition to fetch its own
                    // cookie; with null ops nothing is recorded.
                    ops.put("bringCookieOnEachPartition", true);
                }
            } catch (ConnectorException e) {
                throw e;
            }

        }
        return partition;
    }

    @Override
    public List<Partition> createAutoPartitions(String objectType,
            Filter filter, Map<String, Object> ops) throws ConnectorException {
        List<Partition> partitions = new ArrayList<>();
        int partitioncount = getIntAttribute("autoPartitionCount");
        // Only 256, 128, 64, 32 or 16 are accepted; any other value, including zero or negative,
        // falls back to 256.
        if (partitioncount <= 0
                || (partitioncount != 4 * 64
                        && partitioncount != 2 * 64
                        && partitioncount != 64
                        && partitioncount != 32
                        && partitioncount != 16 ))
        {
            partitioncount = 4 * 64;
        }
        // divisor is 1, 2, 4, 8 or 16
        int divisor = (4 * 64) / partitioncount;

        List<String> autoPartitionFilters = ADUtil.generateAutoPartitionFilters(divisor);
        int partitionIndex = 0;
        _log.debug(() -> get_requestID() + " Building partition objects based on objectGUIDs");
        for(String autoFilter: Util.safeIterable(autoPartitionFilters))
        {
            // Partition numbers in names start at 1.
            partitionIndex++;
            Partition partition = new Partition();
            // The total in the name is partitioncount, not the number of filters returned.
            partition.setName(Util.capitalize(objectType) + " partition " + partitionIndex + " of " + partitioncount + ". LDAP Filter = " + autoFilter);
            partition.setAttribute("partitionCtx", autoFilter);
            partition.setObjectType(objectType);
            partition.setAttribute("partitionOps", ops);
            partitions.add(partition);
        }
        return !partitions.isEmpty() ? partitions : null;
    }

    @Override 
    public List<Partition>getIteratorPartitionsMultiForest(String objectType, 
            int suggestedPartitionCount, Filter filter, Map<String,Object> ops) 
            throws ConnectorException {

        // Requested first so it gets the current phase; the counter advances even when null comes
        // back.
        Partition membershipPreloadParition = 
            getUtility().getCacheBuilderPartition(objectType, ops, suggestedPartitionCount, _currentPartitionPhase++);
        List<Partition> partitions = getIteratorPartitionsSingleForest(objectType, suggestedPartitionCount, 
            filter, ops);
        // The preload partition is kept only for accounts when the single-forest call returned a
        // list; otherwise it is dropped.
        if("account".equals(objectType) && null != partitions) {
            if(null != membershipPreloadParition) {
                partitions.add(membershipPreloadParition);
                _log.debug(() -> get_requestID() + " Membership Preloading partition added to the paritions list");
            } else {
                if(getUtility().isDataAnalysisPhaseEnabled()) {
                    getUtility().createCache();
                }
            }
            if(getUtility().isDataAnalysisPhaseEnabled()) {
                // ops is passed only when no group membership store exists.
                getUtility().storePartitionNames("userPartitionsList", partitions, 
                    getUtility().groupMembershipStore() == null ? ops : null);
            }
        }

        // A null result stays null; otherwise the partitions are returned sorted.
        return partitions != null ? sortPartitions(partitions) : null;
    }

	public List<Partition> getDeltaIteratorPartitions(String objectType,
			int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
		
		List<Partition> patitionsList = new ArrayList<Partition>();
		_log.info(() ->  get_requestID() + " Creating delta partitions for: " + objectType+ ", for application: " + getApplication().getName());
		Object appObj = this.getApplication().getAttributeValue("deltaAggregation");

		// Delta aggregation needs a non-empty "deltaAggregation" map left by an earlier full
		// aggregation. A missing or empty map stops the run.
		if(appObj!=null) {
			HashMap<String, String> cookieMap = (HashMap<String, String>) appObj;
			if(Util.isEmpty(cookieMap)) {
				throw new ConnectorException(
						"Full aggregation needs to be run before running delta aggregation.");
			}
		}else {
			throw new ConnectorException(
					"Full aggregation needs to be run before running delta aggregation.");
		}

		//configure partition
		_currentPartitionPhase = 0;
		Partition membershipPreloadParition = this.getUtility()
				.getCacheBuilderPartition(objectType, ops,
						suggestedPartitionCount, _currentPartitionPhase);
	
		// Delta partitioning cannot proceed without the cache builder partition.
		if(membershipPreloadParition == null) {
			throw new ConnectorException(
					"task_result_warn_ad_delta_partition_not_supported_without_cache");
		}
		patitionsList.add(membershipPreloadParition);

		_currentPartitionPhase++;

		//#####configure user partitions		
		ops.remove("GroupMembershipDelta");
		List searchDNs = this.getADApplicationConfig().getSearchDN();

		Set domainList = new HashSet();
		for (SearchDNConfig searchDN : (Iterable<SearchDNConfig>) Util.safeIterable(searchDNs)) {
			// Only one account partition is made per distinct domain DN, so several search DNs in
			// the same domain share one partition.
			if(!domainList.contains(searchDN.getDomainDN())) {
				Partition partition = this.createAccountPartition(objectType,
						searchDN.getDomainDN(), filter, (HashMap<String, Object>)((HashMap<String, Object>)ops).clone());
				domainList.add(searchDN.getDomainDN());								
				patitionsList.add(partition);			
			}
		}


		//#####configure group membership partitions
		if(null!=membershipPreloadParition) {
			// The group membership partitions are tagged as phase 2.
			this._currentPartitionPhase ++;
			
			// A non-positive suggested count falls back to 5 group partitions.
			if(suggestedPartitionCount<=0) {
				suggestedPartitionCount=5;
			}
			ops.put("NumberOfPartitionThread", suggestedPartitionCount);
			for(int prtitionIndex=0; prtitionIndex<suggestedPartitionCount; prtitionIndex++) {
				
				// This is set on the shared map before cloning. createGroupPartition reads the
				// index back from its own copy.
				ops.put("partitionIndex", prtitionIndex);
				Partition partition = this.createGroupPartition(objectType, prtitionIndex, filter, (HashMap<String, Object>)((HashMap<String, Object>)ops).clone());
				patitionsList.add(partition);
			}				
		}
		
		String deltaIterMode = this.getApplication().getStringAttributeValue(ADLDAPConnector.ATTR_DELTA_ITERATION_MODE);
		Partition savePhase = this.getPostAggregationPhase(objectType, deltaIterMode, filter, (HashMap<String, Object>)((HashMap<String, Object>)ops).clone());
		patitionsList.add(savePhase);

		return !patitionsList.isEmpty() ? patitionsList: null;
	}

	/**
	 * Configure phase 1 partition for user aggregation
	 */
	private Partition createAccountPartition(String objectType,
			String domainDN, Filter filter, Map<String, Object> ops) {

		Partition partition1 = new Partition();
		partition1.setName("Account Aggregation: " + "Parition for "
				+ domainDN);

		partition1.setAttribute("partitionCtx", domainDN);
		partition1.setObjectType(objectType);
		partition1.setAttribute("partitionFilter", filter);

		//configure cursor
		ops.put("DeltaPhase", true);
		ops.put("phaseName", "account");
		partition1.setAttribute("partitionOps", ops);
		
		partition1.setAttribute("DeltaPhase", true);

		partition1.setAttribute("PHASE", this._currentPartitionPhase);
		
		partition1.setAttribute("deltaAggregation", true);
		return partition1;
	}

	/**
	 * Configure phase 2 partition for group membership aggregation
	 */
	private Partition createGroupPartition(String objectType,
			int prtitionIndex, Filter filter, Map<String, Object> ops) {
		
		//configure cursor
		ops.put("PHASE", 1);
		ops.put("phaseName", "group");
		
		Partition partition2 = new Partition();
		partition2.setName("Membership Aggregation:" + prtitionIndex);
		partition2.setObjectType(objectType);
		partition2.setAttribute("partitionIndex", ops.get("partitionIndex"));
		// For group partitions the context is the partition index, not a domain DN.
		partition2.setAttribute("partitionCtx", ops.get("partitionIndex"));

		partition2.setAttribute("partitionFilter", filter);
		partition2.setAttribute("partitionOps", ops);
		partition2.setAttribute("PHASE", this._currentPartitionPhase);		
		
		partition2.setAttribute("deltaAggregation", true);
		return partition2;
	}
	

	
	/**
	 * Sets the value of the filter as an attribute of application to be
	 * iterated.
	 * 
	 * @param appUniqueSearchDN
	 *            The distinguished name of the unique entry.
	 */

	private void resetApplicationWith(Object appUniqueSearchDN, String searchFilter) {
		
		Application clone = this.getApplication();

		// Without "searchDNs", the filter and the unique DN go into top-level application
		// attributes.
		if (clone.getAttributeValue("searchDNs") == null) {
			_log.debug(() -> get_requestID() +" searchDNs in app is null setting filter as " + searchFilter);
			clone.setAttribute("iterateSearchFilter", searchFilter);

			if(appUniqueSearchDN!=null && Util.isNotNullOrEmpty((String)appUniqueSearchDN)) {
				_log.debug(() ->  get_requestID() +" setting appUniqueSearchDN when searchDNs are null. Setting value as " + appUniqueSearchDN);
				clone.setAttribute("searchDN",
						(String)appUniqueSearchDN);
			}

		} else {
			_log.debug(() -> get_requestID() +" searchDNs in app is not null");
			List searchDNs = null;
			// When a unique DN is given, the whole "searchDNs" list is replaced by a single entry
			// holding that DN and the filter.
			if(appUniqueSearchDN!=null && Util.isNotNullOrEmpty((String)appUniqueSearchDN)) {
				searchDNs = new ArrayList<>();
				Map aSearchDN = new HashMap<>();
				aSearchDN.put("searchDN", (String)appUniqueSearchDN);
				aSearchDN.put("iterateSearchFilter", searchFilter);
				searchDNs.add(aSearchDN);				
				_log.debug(() -> get_requestID() +" setting appUniqueSearchDN when searchDNs are not null. Setting appUniqueSearchDN as " + appUniqueSearchDN);
				_log.debug(() -> get_requestID() +" setting searchFilter when searchDNs are not null. Setting searchFilter as " + searchFilter);
			}else {
				_log.debug(() -> get_requestID() +" OMG,  appUniqueSearchDN is null");
				// Otherwise every existing search DN entry gets the filter, and the entries are
				// changed in place.
				searchDNs = (List)clone.getAttributeValue("searchDNs");
				for (Object val : searchDNs) {
					Map aValue = (Map)val;
					aValue.put("iterateSearchFilter", searchFilter);
					_log.debug(() -> get_requestID() +" Setting searchFilter as " + searchFilter);
				}
			}

			_log.debug(() -> get_requestID() +" Finally setting values in app");
			clone.setAttribute("searchDNs", searchDNs);
		}

	}

    /**
     * Returns the iterator for a single forest: a cached account iterator for the group phase,
     * a shared mailbox iterator, a delta (uSNChanged or dirSync) iterator or a full aggregation iterator.
     */
    @ConnectorTracing
    public CloseableIterator<branobex.object.ResourceObject> iterateObjectsSingleForest(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {
        CloseableIterator<branobex.object.ResourceObject> iterator = null;
        // In the group phase the accounts are served from the cache
        if(options != null && getPhaseName(options).equals("group"))
        {
            Schema schema = getSchema(objectType);
            iterator = new CachedAccountIterator(schema,options,this);
            _log.info(()->get_requestID() + " Phase is "+getPhaseName(options) + ". So returning "+CachedAccountIterator.class.toString());
            return iterator;
        }

        boolean isPartitionedIterate = isPartitionedIteration(options);
        // Either the option or the field is enough to fetch dirSync cookies on a partition.
        boolean bringCookieOnEachPartition = Util.getBoolean(options, "bringCookieOnEachPartition") || _doStatsOnCompletionOfHasNext;

        // this flag is set to true for every group and nested group aggregation type
        // so that delta aggregation can work for iqservice.
        isDeltaForGroup = _isDeltaAgg;

        Schema schema = getSchema(objectType);

        // Fetch configured delta iteration type from application
        String deltaIterType = getApplication().getStringAttributeValue(ATTR_DELTA_ITERATION_MODE);
        // Fetch Manage RecycleBin flag from application
        Boolean manageRecycleBin = getApplication().getBooleanAttributeValue(ATTR_MANAGE_RECYCLEBIN);

        this._isAggFlow = true;

        // A null mode becomes an empty string so that it matches neither delta mode.
        if (Util.isNullOrEmpty(deltaIterType)) {
            deltaIterType = "";
        }

        // Preload shared mailbox memberships for full account aggregation
        if ("account".equalsIgnoreCase(objectType) &&
                getADApplicationConfig().shouldManageSMBForUsers() && !_isDeltaAgg && !_aggForLDAPUniqueAttCheck) {
            StringBuilder iqServiceRequestID = null;
            if (!Util.isEmpty(options) && options.get("reqIDToGetPreloadedShMbx") != null) {
                iqServiceRequestID = new StringBuilder(options.get("reqIDToGetPreloadedShMbx").toString());
            }

            _log.debug(()->"Pre-loading Shared mailbox memberships during account aggregation for: " + getApplication().getName());
            preloadSharedMBForAccountAgg(iqServiceRequestID, true);
        }

        if (getADApplicationConfig().shouldAggregateSMBObject(objectType)) {

            // Delta is not supported for shared mailboxes, so an empty iterator is returned
            // instead of an error.
            if (_isDeltaAgg) {
                _log.warn(() -> get_requestID() + " Delta aggregation is not supported for the sharedMailbox object");
                iterator = new EmtpyCloseableIterator<>();
                return iterator;
            }

            _log.debug(() -> "Aggregating Shared Mailbox objects for the application: " + getApplication().getName());
            iterator = getSharedMBIterator(objectType, filter, options);
            return iterator;
        } else if ("sharedMailbox".equalsIgnoreCase(objectType)) {
            _log.warn(() -> "Skipping the aggregation for shared mailbox object");
            iterator = new EmtpyCloseableIterator<>();
            return iterator;
        }
        if (_isDeltaAgg) {

            if ("uSNChanged".equalsIgnoreCase(deltaIterType)) {
                _log.info(()->get_requestID() + " Starting Delta aggregation using uSNChange...");
                initializeDeltaIterationMode();
                _adUSNIterator = new ADUSNIterator(schema, filter, options);
                _adUSNIterator.init();
                iterator = _adUSNIterator;
            } else if ("dirSync".equalsIgnoreCase(deltaIterType)) {

                _log.info(()->get_requestID() + " Starting Delta aggregation using dirSync...");
                // This changes the caller's options map, and only for non-partitioned account
                // delta.
                if (null != options && "account".equalsIgnoreCase(objectType)
                        && !_isDeltaPartitionAggregation) {
                    options.put("GroupMembershipDelta", true);
                }
                DirSyncIterator iterator1 = new DirSyncIterator(schema, options, manageRecycleBin);
                iterator1.init(schema, null);
                // Account containers are filled only in non-partitioned account delta, matching
                // the GroupMembershipDelta flag above.
                if ("account".equalsIgnoreCase(objectType)
                        && !_isDeltaPartitionAggregation)
                    iterator1.populateAccountCotainers(schema);

                iterator = iterator1;
            } else {
                // Any other value, including an unset mode (normalized to an empty string above),
                // stops delta aggregation with this error.
                throw new ConnectorException("Delta iteration mode can be either uSNChanged or dirSync. Provide correct value for attribute '" +
                        ATTR_DELTA_ITERATION_MODE + "' under application configuration.");
            }

        } else {

            // Initialize dirSync cookies for non-partitioned aggregation or when requested on each partition.
            if ("dirSync".equalsIgnoreCase(deltaIterType) && filter == null) {
                if (!isPartitionedIterate || bringCookieOnEachPartition) {
                    // This local map shadows the cookieMap field, so the field is not set here.
                    HashMap<String, HashMap<String, String>> cookieMap = initializeDirSyncForDelta(options, schema);
                    // Saves cookie into application object for non-partitioned full aggregation.
                    if (!isPartitionedIterate) {
                        _log.debug(()->get_requestID()+" Saving cookie in application object");
                        getApplication().setAttribute("deltaAggregation", cookieMap);
                    }
                }
            } else if ("uSNChanged".equalsIgnoreCase(deltaIterType) && filter == null) {
                _log.debug(()->get_requestID()+" getting latest cookies for uSNChanged.");
                _adUSNIterator = new ADUSNIterator(schema, filter, options);
                // A failure to read the highest uSNChanged is only logged, so the full aggregation
                // still runs.
                try {
                    _adUSNIterator.getHighestChangeNumber();
                } catch (GeneralException ge) {
                    // Continue with the full agg if uSNChange initialization fails
                    _log.info(()->get_requestID() + " uSNChange initialization failed " + ge.toString());
                }
            }

            // A null partition context means the aggregation is not partitioned.
            String partitionContext = Util.getString(options, "partitionCtx");
            if (partitionContext != null) {
                _log.info(()->get_requestID() + " Full aggregation started for partition Context: " + partitionContext);
            } else {
                _log.info(()->get_requestID() + " Performing non-partitioned Full aggregation");
            }

            ADLDAPIterator adldapIterator = new ADLDAPIterator(schema, null, filter, options, manageRecycleBin);
            adldapIterator.init(partitionContext);
            iterator = adldapIterator;

        }
        return iterator;
    }

    /**
     * Iterates objects across forests. For account aggregation the group memberships are preloaded
     * (or awaited) before delegating to the single forest iteration.
     */
    @ConnectorTracing
    public CloseableIterator<branobex.object.ResourceObject> iterateObjectsMultiForest(String objectType, Filter filter,
                                                                       Map<String, Object> options)
            throws ConnectorException
    {
        CloseableIterator<branobex.object.ResourceObject> iterator = null;
        isPartitionedAggregation = isPartitionedIteration(options);

        // Data analysis is set only for unfiltered iteration.
        if(filter == null)
            getUtility().setEnableDataAnalysis(getUtility().isDataAnalysisEnabled());

        if ("account".equals(objectType) && filter == null) {
            if (null != options)
                getUtility().setActiveServers((List) options.get("SERVER_INFO"));
            // Memberships are loaded here by the preloading partition or by a non-partitioned full
            // aggregation; every other account partition waits for the cache to be replicated.
            if (isPreloadingPartition(options) || (!isPartitionedAggregation && !isDeltaAgg())) {
                set_performingMembershipPreloadInCache(true);
                getUtility().prefetchMemberships(options, getSuggestedPartitionCount(options));
                set_performingMembershipPreloadInCache(false);
                if (null != options && null != options.get("userPartitionsList"))
                    getUtility().storePartitionNames("userPartitionsList", (List)options.get("userPartitionsList"));
                if (null != getUtility().groupMembershipStore()) {
                    // The completion key is written only after the prefetch and the partition
                    // names are stored.
                    getUtility().groupMembershipStore().putCompletionKey();
                }
                // A partitioned preloading partition only fills the membership cache and returns
                // no accounts, and the non-null iterator skips the single forest iteration below.
                if (isPartitionedAggregation) {
                    iterator = new EmtpyCloseableIterator<>();
                }
            } else {
                getUtility().waitForCacheToReplicate(options);
            }
            // In partition-wise delta aggregation, failed preload domains stop the run: the
            // preloading partition fails with all errors, while an account partition fails only on
            // an error that contains its own partition context.
            if (_isDeltaPartitionAggregation && null != getUtility().groupMembershipStore() && !Util.isEmpty(options)) {
                List<String> errors = Util.otol(getUtility().groupMembershipStore().get("failedPreloadDomain"));
                if (!Util.isEmpty(errors)) {

                    if ("Preload Memberships".equals(options.get("partitionCtx"))) {
                        throw new ConnectorException(errors.toString());
                    }

                    if ("account".equals(options.get("phaseName"))
                            && null != options.get("partitionCtx")) {
                        for (String error : Util.safeIterable(errors)) {
                            if (error.contains(Util.otos(options.get("partitionCtx")))) {
                                throw new ConnectorException(error);
                            }
                        }
                    }
                }
            }
        }
        // Only the non-preloading paths get here with no iterator.
        if (null == iterator)
            iterator = this.iterateObjectsSingleForest(objectType, filter, options);
        return iterator;
    }
    
    /**
     * Builds the resource object through the LDAP superclass, then reshapes Active Directory
     * values. Each object type (account, contact, managed service account, group) gets its own
     * post-processing. Failures after the superclass call are logged, and the partly processed
     * object is still returned.
     */
    protected branobex.object.ResourceObject buildObjectSingleForest(LdapContext ctx, javax.naming.directory.Attributes attrs, Schema schema, String identity) throws ConnectorException
    {
        String nativeIdentityAttribute = schema.getIdentityAttribute();
        // This must run before super.buildObject. Without a distinguishedName definition, that
        // attribute would be missing from the built object when objectGUID is the identity.
        if (ATTR_OBJECT_GUID.equalsIgnoreCase(nativeIdentityAttribute))
        {
            AttributeDefinition attributeDefinition = schema.getAttributeDefinition(ATTR_DN);
            if(attributeDefinition == null)
            {
                // Add the distinguishedName attribute definition when objectGUID is the identity attribute
                schema.addAttributeDefinition(new AttributeDefinition(ATTR_DN, "string", "distinguished name"));
            }
        }

        branobex.object.ResourceObject obj = super.buildObject(ctx, attrs, schema, identity);
        
        Application app = getApplication();
        if (app.getSchema("group") != null)
        {
            // This only applies when group identities are objectGUIDs. Each memberOf value is then
            // parsed as an extended DN and replaced by its GUID, so memberships match group
            // identities.
            if ("objectguid".equalsIgnoreCase(getSchema("group").getIdentityAttribute()))
            {
                // Groups are identified by objectGUID, so replace the memberOf values with objectGUIDs
                if (obj.getObjectType().equalsIgnoreCase("group"))
                {
                    Object mObject = obj.getAttribute("memberOf");
                    if (null != mObject)
                    {
                        List<String> memberOf = Util.otol(mObject);
                        if (!Util.isEmpty(memberOf))
                        {
                            _log.debug(() -> get_requestID() + " Updating the memberOf list for groups, to return objectguid.");
                            List<String> objectGUID = new ArrayList<>();
                            for (String memberAttrValue : Util.safeIterable(memberOf))
                            {
                                ExtendedDN eDN = new ExtendedDN(memberAttrValue);
                                objectGUID.add(eDN.getObjectGUID());
                            }
                            // The old value is removed before the GUID list is stored, so memberOf
                            // never holds a mix of DNs and GUIDs.
                            obj.remove("memberOf");
                            obj.put("memberOf", objectGUID);
                        }
                    }
                }
                processROForDNTypeAttrs(obj);
            }
        }
        
        // Every exception below, including the ConnectorException thrown for Lync/Terminal
        // Services, is caught by the outer handler. It is only logged as a warning.
        try
        {
            // Retrieve primary group details for user objects
            LdapContext newCtx = null;
            byte[] sid = null;
            if(schema.getObjectType().compareTo("account") == 0)
            {
                List<String> objectClass = (List<String>) obj.getAttribute("objectClass");
                if(!Util.isEmpty(objectClass))
                {
                    if(objectClass.contains("contact"))
                    {
                        _log.debug(() -> get_requestID() + " Processing the contact object: " + identity);
                        obj.setAttribute("objectType", "contact");
                        String displayAttributeForContactObj = getApplication().getStringAttributeValue("displayAttributeForContacts");
                        if(Util.isNullOrEmpty(displayAttributeForContactObj))
                        {
                            displayAttributeForContactObj = "cn";
                        }
                        String displayName = obj.getString(displayAttributeForContactObj);
                        if (Util.isNotNullOrEmpty(displayName))
                        {
                            obj.setDisplayName(displayName);
                        }
                        _log.debug(() -> get_requestID() + " Returning the contact object: " + identity);
                        // Contacts return here. They skip primary group lookup, access controls,
                        // Dial-In values, accountExpires and the NetBIOS name.
                        return obj;
                    }
                    else if(ADUtil.isMSAGMSAAccount(obj)){
                        _log.debug(() -> get_requestID() + " Processing the extra properties for the MSA/ GMSA account: " + identity);
                        String attrEncryptType = "";
                        // supportedEncryptionTypes may arrive as a list or a single string. Only
                        // the first list element is converted.
                        if((obj.getAttributes().get(ATTR_SUPPORTEDENCRYPTIONTYPES)) instanceof List ){
                            List<String> attrEncrypTypesasList = (List)obj.getAttributes().get(ATTR_SUPPORTEDENCRYPTIONTYPES);
                            attrEncryptType = attrEncrypTypesasList.get(0);
                        }else{
                            attrEncryptType = (String)obj.getAttributes().get(ATTR_SUPPORTEDENCRYPTIONTYPES);
                        }
                        List<String> encrypTypesIntToString = getEncrptionListVal(attrEncryptType);
                        // If no encryption type names are produced, the attribute is dropped
                        // rather than left as a number.
                        if(encrypTypesIntToString == null || encrypTypesIntToString.isEmpty() ){
                            obj.remove(ATTR_SUPPORTEDENCRYPTIONTYPES);
                        }else{
                            obj.setAttribute(ATTR_SUPPORTEDENCRYPTIONTYPES, encrypTypesIntToString);
                        }
                        // Any managed service account without the msDS-ManagedServiceAccount class
                        // is labelled as a group managed one.
                        if(((List)objectClass).contains("msDS-ManagedServiceAccount")){
                            obj.setAttribute("objectType", "msDS-ManagedServiceAccount");
                        }else{
                            obj.setAttribute("objectType", "msDS-GroupManagedServiceAccount");
                        }
                        if(objectClass.contains("msDS-GroupManagedServiceAccount") || objectClass.contains("msDS-ManagedServiceAccount")){
                            getGmsaAttrFromIQService(schema, identity, obj);
                        }
                    }
                    else
                    {
                        obj.setAttribute("objectType", "user");
                    }
                }

                try
                {
                    // The lookup needs both objectSid and primaryGroupID. The primary group DN is
                    // appended to memberOf.
                    if (primaryGroupLookup(schema) && obj.getAttribute(ATTR_OBJECT_SID) != null)
                    {
                        String primaryGroupId = (String) obj.getAttribute(ATTR_PRIMARY_GROUP_ID);
                        if (primaryGroupId != null)
                        {
                            // A separate context is opened for the lookup. The finally block
                            // always closes it, even when the lookup fails.
                            newCtx = (LdapContext) getNewInstance(ctx);
                            sid = ADUtil.SIDToByteArray(obj.getAttribute(ATTR_OBJECT_SID).toString());
                            _userDN = (String) obj.getAttribute(ATTR_DN);
                            String primaryGroupDn = lookupPrimaryGroup(newCtx, primaryGroupId, sid, identity);
                            if (primaryGroupDn != null)
                            {
                                List<String> groups = (List<String>) obj.getAttribute(ATTR_MEMBER_OF);

                                // If the account has no memberOf, the list holds only the primary
                                // group.
                                if (groups == null)
                                    groups = new ArrayList<String>();
                                groups.add(primaryGroupDn);
                                obj.setAttribute(ATTR_MEMBER_OF, groups);
                                
                                // primaryGroupDn is only stored when the schema defines it.
                                // memberOf is updated either way.
                                AttributeDefinition dnDef = schema.getAttributeDefinition(ATTR_PRIMARY_GROUP_DN);
                                if (dnDef != null)
                                    obj.setAttribute(ATTR_PRIMARY_GROUP_DN, primaryGroupDn);
                            } else
                            {
                                _log.debug(() -> get_requestID() + " unable to resolve PrimaryGroupDn for obj:" + obj.getIdentity());
                            }
                        } else
                        {
                            _log.debug(() -> get_requestID() + " PrimaryGroupId not found for obj: " + obj.getIdentity());
                        }
                    }
                    // This must stay after the lookup, which reads objectSid to build the SID
                    // bytes.
                    AttributeDefinition objectSid = schema.getAttributeDefinition(ATTR_OBJECT_SID);
                    // Remove objectSid attribute if it is not supposed to be returned
                    if (objectSid == null)
                    {
                        Attributes oAttrs = obj.getAttributes();
                        oAttrs.remove(ATTR_OBJECT_SID);
                        obj.setAttributes(oAttrs);
                    }
                } catch(Exception ex)
                {
                    // A failed lookup does not stop the rest of the processing for this object.
                    _log.warn(() -> get_requestID() + " Exception occurred in reading primary group id attributes for obj:" + obj.getIdentity() + " "+ex.getMessage());
                }
                finally
                {
                    // close the context
                    if (newCtx != null)
                    {
                        closeContext(newCtx);
                        newCtx = null;
                    }
                }


                //Process Special Access Attributes
                _log.debug(() -> get_requestID() + " Processing the access controls for the identity: " + identity);
                processUserAccessControls(attrs, obj);
            }

            // Group scope and type come from bit flags in the integer groupType. For example,
            // 0x80000002 (-2147483646) gives "Global" and "Security". Bit 0x4 is tested before
            // 0x2, and a value with neither bit set gives "Universal".
            if(schema.getObjectType().compareTo("group") == 0)
            {
                // Return objectGUID as identity
                if(ATTR_OBJECT_GUID.equalsIgnoreCase(nativeIdentityAttribute)) {
                    // If objectGUID is absent, "uid" is used as the identity instead.
                    Object nativeAttr = obj.getAttribute(nativeIdentityAttribute);
                    if(nativeAttr == null)
                        nativeAttr = obj.getAttribute("uid");
                    obj.setIdentity((String) nativeAttr);
                }

                // get the group type attribute
                int nGroupType = Util.otoi(obj.getAttribute(ATTR_GROUP_TYPE));

                // process the group scope as per the group type
                if(schema.getAttributeDefinition(ATTR_GROUP_SCOPE) != null)
                {
                    // domainlocal 
                    if((nGroupType & 0x00000004) == 0x00000004)
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Domain local");
                    else if((nGroupType & 0x00000002) == 0x00000002)
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Global");
                    else
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Universal");
                }

                // Here the integer groupType is replaced by a label. The scope was already
                // computed from the local copy. 0x80000000 is the sign bit, so a negative
                // groupType means "Security".
                if(schema.getAttributeDefinition(ATTR_GROUP_TYPE) != null)
                {                
                    // security
                    if((nGroupType & 0x80000000) == 0x80000000)
                        obj.setAttribute(ATTR_GROUP_TYPE, "Security");
                    else
                        obj.setAttribute(ATTR_GROUP_TYPE, "Distribution");
                }

                // BUILTIN principal names are rewritten with the value of the first RDN of the
                // domain DN. For example, "DC=corp,DC=example,DC=com" with sAMAccountName
                // "Administrators" gives "CORP\Administrators". A first RDN without "=" throws,
                // and the outer handler only logs it.
                if(ATTR_MSDS_PRINCIPAL_NAME.equalsIgnoreCase(schema.getDisplayAttribute()))
                {
                    String attrMSDSPrincipalName = (String) obj.getAttribute(ATTR_MSDS_PRINCIPAL_NAME);
                    if(Util.isNotNullOrEmpty(attrMSDSPrincipalName) && attrMSDSPrincipalName.contains("BUILTIN\\")) {
                        String domainDN = getDomainDNFromSearchDN((String)obj.getAttribute(ATTR_DN));
                        if(Util.isNotNullOrEmpty(domainDN)) {
                            String[] splits = domainDN.split(",");
                            String domainName = splits[0];
                            String[] domainNameArray = domainName.split("=");
                            domainName = domainNameArray[1];
                            attrMSDSPrincipalName = domainName.toUpperCase() + "\\" + (String)obj.getAttribute(ATTR_SAMACCOUNT_NAME);
                            obj.setAttribute(ATTR_MSDS_PRINCIPAL_NAME, attrMSDSPrincipalName);
                            obj.setDisplayName(attrMSDSPrincipalName);
                        }
                    }
                }
            }

            if(schema.getObjectType().compareTo("account") == 0)
            {
                // Read the Lync and Terminal Services attributes
                AbstractIQserviceConnector.IQServiceInfo iqServiceInfo = getIQServiceInfoInstance();
                String strIQserviceHost = iqServiceInfo.getIQServiceHost();
                // A port of 0 counts as not configured.
                String strIQservicePort = (iqServiceInfo.getIQServicePort() != 0) ? String.valueOf(iqServiceInfo.getIQServicePort()) : null;
                
                // Lync and Terminal Services attributes are fetched only when an IQService host or
                // port is set.
                if (Util.isNotNullOrEmpty(strIQserviceHost) || Util.isNotNullOrEmpty(strIQservicePort))
                {
                    boolean isLyncEnabled = false;
                    boolean manageLync = getBooleanAttribute("manageLync");
                    boolean adLyncAtt = obj.getBoolAttribute("msRTCSIP-UserEnabled");
                    // Lync is treated as enabled only when the application manages Lync and the
                    // account has msRTCSIP-UserEnabled set.
                    if (adLyncAtt && manageLync)
                    {
                        isLyncEnabled = true;
                    } 
                    try
                    {
                        String distinguishedName = (String) obj.get(ATTR_DN);
                        Map objects = getLyncTerServiceAttr(distinguishedName, isLyncEnabled);
                        if(!Util.isEmpty(objects))
                        {
                            Iterator keys = objects.keySet().iterator();
                            while(keys.hasNext())
                            {
                                String key = (String) keys.next();
                                obj.setAttribute(key, objects.get(key));
                            }
                        }
                    } catch (Exception e) {
                        throw new ConnectorException(e);
                    }
                }
                // Convert msRADIUSFramedIPAddress to an IP address
                // Support true, false and not set values for msNPAllowDialin
                try{
                    if(schema.getAttributeDefinition("msRADIUSFramedIPAddress")!= null){
                        String strIPAdd=(String)obj.getAttribute("msRADIUSFramedIPAddress");
                        if(strIPAdd!=null) {
                            // The stored value is a decimal integer string. A non-numeric value
                            // throws NumberFormatException, which the handler below logs.
                            String strIPAddress=ADUtil.getIPAddress(Long.valueOf(strIPAdd));
                            obj.setAttribute("msRADIUSFramedIPAddress", strIPAddress);
                        }
                    }
                    if(schema.getAttributeDefinition("msNPAllowDialin")!= null){
                        Object objAllowDialIn = obj.getAttribute("msNPAllowDialin");
                        if(objAllowDialIn == null){
                            obj.setAttribute("msNPAllowDialin","Not Set");
                        } else{
                            // Boolean.valueOf is true only for "true", ignoring case. Every other
                            // stored value becomes "false".
                            Boolean bAllowDialIn=Boolean.valueOf(objAllowDialIn.toString());
                            if(bAllowDialIn){
                                obj.setAttribute("msNPAllowDialin","true");
                            } else if (!bAllowDialIn){
                                obj.setAttribute("msNPAllowDialin","false");
                            }
                        }
                    }
                } catch(Exception e)
                {
                    _log.warn(() -> get_requestID() + " Exception occurred in reading Dial-In attributes for identity:  "+ identity + " " + e.getMessage());
                }
            }



            AttributeDefinition attDef = schema.getAttributeDefinition(ATTR_ACCOUNT_EXPIRES);
            if (attDef != null)
            {
                // The value is read from the raw LDAP attributes, not from obj, so it is
                // unaffected by the changes above.
                Attribute attr = attrs.get(ATTR_ACCOUNT_EXPIRES);
                if (attr != null)
                {   
                    Object value = attr.get();
                    if (value != null)
                    {
                        // The maximum long value and 0 both mean the account never expires. Other
                        // values are converted to a date, using either the epoch or the configured
                        // time zone.
                        if ("9223372036854775807".equals(value) || "0".equals(value))
                        {
                            value = "never";
                        }
                        else 
                        {
                            String timeZone = isAccountExpiresDefaultEpoch() ? "epoch" : getStringAttribute("timeZone");
                                value = ADUtil.convertMSNanoToDate((String) value,timeZone);                         
                        }
                        obj.setAttribute(ATTR_ACCOUNT_EXPIRES, value);
                    }
                }
            }
            
            // Append value of netbios name
            obj.setAttribute(ATTR_NETBIOSNAME, getNetBIOSName(schema, obj));
        }
        catch(Exception ex)
        {
            _log.warn(() -> get_requestID() + " Exception occurred in reading special attributes for obj:" + obj.getIdentity() + " "+ex.getMessage());
        }

        return obj;
    }

    /**
     * Derives the NetBIOS name of an account or group, either from
     * msDS-PrincipalName or from the domain part of its DN.
     */
    private String getNetBIOSName(Schema schema, branobex.object.ResourceObject obj) throws GeneralException
    {
        String netBIOSName = null;
        // The result stays null unless the schema declares the NetBIOS attribute and the type is
        // account or group.
        if (schema.getAttributeNames().contains(ATTR_NETBIOSNAME) && (schema.getObjectType().compareTo("account") == 0
                || schema.getObjectType().compareTo("group") == 0)) {
            if (obj.get(ATTR_MSDS_PRINCIPAL_NAME) != null
                    && obj.get(ATTR_MSDS_PRINCIPAL_NAME).toString().contains("\\")) {
                String msDSPrincipalName = (String) obj.get(ATTR_MSDS_PRINCIPAL_NAME);
                netBIOSName = msDSPrincipalName.substring(0, msDSPrincipalName.indexOf("\\"));
            } else {
                // The map is filled lazily. If it is still empty after filling, it is rebuilt on
                // every later call.
                if (Util.isEmpty(_domainNetBIOSNameMap)) {
                    initializeDomainNetBIOSNameMap();
                }
                String distinguishedName = (String) obj.get(ATTR_DN);
                // The DN must contain a "dc=" component, or substring(-1) throws. Example:
                // "CN=u1,OU=Staff,DC=Corp,DC=Local" gives the key "dc=corp,dc=local".
                String uniqueDomainDN = distinguishedName.substring(distinguishedName.toLowerCase().indexOf("dc="))
                        .toLowerCase();
                if (!_domainNetBIOSNameMap.isEmpty() && _domainNetBIOSNameMap.containsKey(uniqueDomainDN)) {
                    netBIOSName = _domainNetBIOSNameMap.get(uniqueDomainDN);
                }
            }
        }
        return netBIOSName;
    }

    /**
     * Fills the domain DN to NetBIOS name map, reading the names once per forest.
     */
    private void initializeDomainNetBIOSNameMap() throws GeneralException
    {
        // The DirSync delta opens no domain contexts of its own, so they are made here when missing.
        if (Util.isEmpty(_domainSettingContextMap)) {
            _domainSettingContextMap = createDomainCtxMapFromDomainSetting(true);
        }
        List<ForestConfig> forestsList = _adApplicationConfig.getForestList();
        if (!Util.isEmpty(forestsList)) {
            for (ForestConfig forest : Util.safeIterable(forestsList)) {
                List<String> domainNameNetBIOSName = null;
                List<String> reqFailedToGetNetBIOSNameForDC = new ArrayList<>();
                for (DomainConfig domainConfig : Util.safeIterable(_adApplicationConfig.getDomainsFromForest(forest.getForestName()))) {
                    // NetBIOS names are queried only once per forest, from the first domain whose
                    // query returns a non-empty list. Later domains reuse that list. If a query
                    // returns nothing, the next domain in the forest tries again.
                    if (Util.isEmpty(domainNameNetBIOSName) && domainConfig != null) {
                        domainNameNetBIOSName = getDomainNetBIOSName(domainConfig,
                                _domainSettingContextMap.get(domainConfig.getDomainDN()));
                        // Domains whose controller could not be queried are collected here for the
                        // retry below.
                        if (isReqFailedToGetNetBIOSName) {
                            reqFailedToGetNetBIOSNameForDC.add(domainConfig.getDomainDN());
                            // The flag is an instance field set inside getDomainNetBIOSName. It is
                            // cleared here so that a failure for the next domain is recorded on
                            // its own.
                            isReqFailedToGetNetBIOSName = false;
                        }
                    }
                    for (String netBIOSName : Util.safeIterable(domainNameNetBIOSName)) {
                        // A domain matches when its DN contains the NetBIOS name, ignoring case.
                        // The first match wins. Keys are stored lowercased so the lookup in
                        // getNetBIOSName can match them.
                        if (domainConfig.getDomainDN().toLowerCase().contains(netBIOSName.toLowerCase())) {
                            _domainNetBIOSNameMap.put(domainConfig.getDomainDN().toLowerCase(), netBIOSName);
                            break;
                        }
                    }
                }
                // retry the domains whose controller could not be queried with the names found in the forest
                if (!Util.isEmpty(reqFailedToGetNetBIOSNameForDC)) {
                    // Domains whose query failed are matched against the list found later in the
                    // same forest. There is no break here, so the last matching name overwrites
                    // earlier ones.
                    for (String domainDC : Util.safeIterable(reqFailedToGetNetBIOSNameForDC)) {
                        for (String netBIOSName : Util.safeIterable(domainNameNetBIOSName)) {
                            if (domainDC.toLowerCase().contains(netBIOSName.toLowerCase())) {
                                _domainNetBIOSNameMap.put(domainDC.toLowerCase(), netBIOSName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the NetBIOS names of the crossRef entries in the partitions container.
     */
    private List<String> getDomainNetBIOSName(DomainConfig domainConfig, LdapContext ldapContext)
            throws ConnectorException
    {
        List<String> listOfNetBIOSNames = new ArrayList<>();
        try {
            String searchBase = "cn=Partitions,cn=Configuration," + domainConfig.getDomainDN();
            String searchFilter = "(&(objectcategory=Crossref)(NetBIOSname=*))";
            SearchControls controls = new SearchControls();
            // Only direct children of the Partitions container are searched.
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            NamingEnumeration<SearchResult> netBIOSNames = ldapContext.search(searchBase, searchFilter, controls);
            while (netBIOSNames.hasMore()) {
                SearchResult rs = netBIOSNames.next();
                // the attribute is rendered as "NetBIOSname: value"
                String netBiosName = rs.getAttributes().get("NetBIOSname").toString();
                // For example, "NetBIOSname: CORP" becomes "CORP".
                listOfNetBIOSNames.add(netBiosName.substring(netBiosName.indexOf(':') + 1).trim());
            }
        } catch (NamingException ne) {
            // The error is logged and not rethrown. The names gathered before the failure,
            // possibly none, are still returned.
            isReqFailedToGetNetBIOSName = true;
            _log.info(() -> get_requestID()
                    + " Error while deriving NetBIOSName from the domain controller "
                    + domainConfig.getDomainDN());
        }
        return listOfNetBIOSNames;
    }

    /**
     * Replaces extended DN values of DN typed attributes with their plain DN.
     */
    public void processROForDNTypeAttrs(branobex.object.ResourceObject RO)
    {
        // Nothing is converted while membership is being preloaded into the cache.
        if (null != RO && !Util.isEmpty(RO.getAttributes()) && !is_performingMembershipPreloadInCache()) {
            List<String> attributeNames = Util.asList(RO.getAttributeNames());
            // When attributesInDNFormat is configured, only those names plus the built-in DN types
            // are converted. Otherwise every attribute is checked.
            if (null != getApplication().getAttributeValue("attributesInDNFormat")) {
                _log.debug(() -> get_requestID()
                        + " Processing the adDNAttributesList configured in the application ");
                List<String> adDNAttributes = new ArrayList<>();
                adDNAttributes.addAll(Util.otol(getApplication().getAttributeValue("attributesInDNFormat")));
                adDNAttributes.addAll(Constants.ADOOTBAttrsHelper.getOotbDnTypesList());
                adDNAttributes = Util.filterNulls(adDNAttributes);
                Util.removeDuplicates(adDNAttributes);
                for (String s : Util.safeIterable(adDNAttributes)) {
                    String attributeName = "";
                    for (String attrName : Util.safeIterable(attributeNames)) {
                        if (s.trim().equalsIgnoreCase(attrName)) {
                            attributeName = s;
                        }
                    }
                    if (Util.isNotNullOrEmpty(attributeName) && null != RO.getAttribute(attributeName)) {
                        updateROAttributeToDN(RO, attributeName);
                    }
                }
            } else {
                _log.debug(() -> get_requestID()
                        + " adDNAttributesList is not configured in the application. Processing all the RO attributes for DN attributes.");
                for (String attr : Util.safeIterable(attributeNames)) {
                    // The non-DN list is checked first, so it takes precedence over the DN list
                    // and over detection from the value's shape.
                    if (Constants.ADOOTBAttrsHelper.isAttrPresentINNonDNTypes(attr)) {
                        continue;
                    }
                    if (Constants.ADOOTBAttrsHelper.isAttrPresentINDNTypes(attr)) {
                        updateROAttributeToDN(RO, attr);
                        continue;
                    }
                    if (ExtendedDN.isTypeExtendedDN(RO.getAttribute(attr))) {
                        updateROAttributeToDN(RO, attr);
                    }
                }
            }
        }
    }

    private void updateROAttributeToDN(branobex.object.ResourceObject RO, String attr)
    {
        if (null != RO && Util.isNotNullOrEmpty(attr) && null != RO.getAttribute(attr)) {
            Object attrVal = RO.getAttribute(attr);
            // Values that are neither a String nor a List are left unchanged. A string whose
            // parsed DN is empty also keeps its original value.
            if (attrVal instanceof String) {
                ExtendedDN eDN = new ExtendedDN((String) attrVal);
                if (null != eDN && Util.isNotNullOrEmpty(eDN.getDn())) {
                    RO.remove(attr);
                    RO.put(attr, eDN.getDn().trim());
                }
            } else if (attrVal instanceof List) {
                List<String> ednList = Util.otol(attrVal);
                if (!Util.isEmpty(ednList)) {
                    List<String> dnList = new ArrayList<>();
                    for (String edn : Util.safeIterable(ednList)) {
                        ExtendedDN extendedDN = new ExtendedDN(edn);
                        if (null != extendedDN && Util.isNotNullOrEmpty(extendedDN.getDn())) {
                            dnList.add(extendedDN.getDn().trim());
                        }
                    }
                    // Entries that do not parse are dropped; for example, three entries with one
                    // unparsable leave two DNs. If none parse, the original list stays.
                    if (!Util.isEmpty(dnList)) {
                        RO.remove(attr);
                        RO.put(attr, dnList);
                    }
                }
            }
        }
    }

    /**
     * Fetches the MSA/GMSA properties through the IQService and sets them on the object.
     */
    private void getGmsaAttrFromIQService(Schema schema, String identity, branobex.object.ResourceObject obj)
    {
        _log.debug(() -> get_requestID()
                + " Calling the IQService to fetch special MSA/GMSA attributes for the identity: "
                + identity);
        List<String> attributesToGet = new ArrayList<>();
        // Either the LDAP name or the PowerShell property name in the schema triggers the request.
        // Results are written back under the LDAP attribute names.
        if (ADUtil.isDefinedInSchema(schema, "msDS-GroupMSAMembership")
                || ADUtil.isDefinedInSchema(schema, "PrincipalsAllowedToRetrieveManagedPassword")) {
            attributesToGet.add("PrincipalsAllowedToRetrieveManagedPassword");
        }
        if (ADUtil.isDefinedInSchema(schema, "msDS-AllowedToActOnBehalfOfOtherIdentity")
                || ADUtil.isDefinedInSchema(schema, "PrincipalsAllowedToDelegateToAccount")) {
            attributesToGet.add("PrincipalsAllowedToDelegateToAccount");
        }
        // When neither attribute is in the schema, no call is made and the object is left
        // untouched.
        if (!Util.isEmpty(attributesToGet)) {
            try {
                Map<String, Object> gmsaAttrMap = getGMSAAttributes(identity, attributesToGet);
                if (gmsaAttrMap.containsKey("PrincipalsAllowedToRetrieveManagedPassword")) {
                    obj.setAttribute("msDS-GroupMSAMembership",
                            gmsaAttrMap.get("PrincipalsAllowedToRetrieveManagedPassword"));
                } else {
                    // A property missing from the response is removed, so the object keeps no
                    // value for it.
                    obj.remove("msDS-GroupMSAMembership");
                }
                if (gmsaAttrMap.containsKey("PrincipalsAllowedToDelegateToAccount")) {
                    obj.setAttribute("msDS-AllowedToActOnBehalfOfOtherIdentity",
                            gmsaAttrMap.get("PrincipalsAllowedToDelegateToAccount"));
                } else {
                    obj.remove("msDS-AllowedToActOnBehalfOfOtherIdentity");
                }
            } catch (Exception e) {
                _log.warn(() -> get_requestID() + " Unable to fetch the required properties for: "
                        + identity, e);
                obj.remove("msDS-GroupMSAMembership");
                obj.remove("msDS-AllowedToActOnBehalfOfOtherIdentity");
            }
        }
    }

    private Map<String, Object> getGMSAAttributes(String identity, List<String> attributesToGet) throws Exception
    {
        Map<String, Object> objects = null;
        boolean disablePSCaching = getBooleanAttribute("disablePSCaching");
        if (Util.isNotNullOrEmpty(identity) && !Util.isEmpty(attributesToGet)) {
            Map<String, Object> dataMap = new HashMap<>();
            // The application is deep-copied so the removals and additions below do not change it.
            Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
            Map<String, Object> appAttributes = appObj.getAttributes();
            appAttributes = ADUtil.removeSpacesFromAppDNAttributes(appAttributes);
            if (null != appAttributes) {
                appAttributes.remove("backUpAttributes");
                if ("host.example.com".equals(getStringAttribute("host"))) {
                    appAttributes.remove("host");
                }
                if (Util.isIdentityNow()) {
                    appAttributes.put("authorizationType", "simple");
                }
            }
            appAttributes.put("fetchGMSA", true);
            appAttributes.put("reusePowShell", _isAggFlow);
            // lets the IQService reuse the PowerShell session during aggregation
            if (_isAggFlow && !disablePSCaching) {
                // For example, an application named " AD Prod " gives "ad prod_GMSA_PSID".
                String uniqueID = getApplication().getName().trim().toLowerCase() + "_GMSA_PSID";
                appAttributes.put("PSUniqueIdentifier", uniqueID);
            }
            EncodePasswords(appAttributes);
            dataMap.put("Application", appAttributes);
            dataMap.put("nativeIdentity", identity);
            dataMap.put("createdOnServer", _createdOnServer);
            dataMap.put("gmsaAttributes", attributesToGet);
            RpcRequest request = new RpcRequest("ADConnector", "getObject", dataMap);
            if (_requestId != null) {
                request.setRequestId(_requestId);
            }
            RPCService service = getService();
            RpcResponse response = service.execute(request);
            if (null == response) {
                throw new Exception("NULL Response returned from the remote rpc for getObject for object");
            }
            processResponse(response);
            // During aggregation the returned request id is kept and sent with the next call.
            if (_isAggFlow) {
                _requestId = response.getRequestId();
            }
            Map<String, Object> retAttrs = Util.otom(response.getResultAttributes());
            // An empty result or an empty "object" map throws, so a successful call never returns
            // an empty map.
            if (Util.isEmpty(retAttrs)) {
                throw new Exception("Requested properties not returned from the remote rpc for getObject");
            }
            objects = Util.otom(retAttrs.get("object"));
            if (Util.isEmpty(objects)) {
                throw new Exception("Requested attributes/properties could not fetched. Empty response received");
            }
        }
        return objects;
    }

    /**
     * Get the encryption types as a list of String values from an encryption type number.
     * The encryption types are bit fields, so in some cases, there will be multiple
     * encryption types stored in the attribute.
     *
     * @param attrEncryptType The encryption type as Integer String
     * @return List of encryption types
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    private List<String> getEncrptionListVal(String attrEncryptType) throws ConnectorException {
        // A null or empty input returns null, not an empty list, so callers must check for null.
        List<String> kerbEncListValues = null;

        if (Util.isNotNullOrEmpty(attrEncryptType)) {
            Map kerbEncTypes = new HashMap();
            Integer key = null;
            kerbEncTypes.put(new Integer(3), "DES");
            kerbEncTypes.put(new Integer(4), "RC4");
            kerbEncTypes.put(new Integer(8), "AES128");
            kerbEncTypes.put(new Integer(16), "AES256");

            Iterator keys = kerbEncTypes.keySet().iterator();

            kerbEncListValues = new ArrayList<>();
            while (keys.hasNext()) {
                key = (Integer) keys.next();
                String encryptionType = (String) kerbEncTypes.get(key);

                // A type is listed only when every bit of its mask is set in the value. For
                // example, "24" gives AES128 (24 & 8 = 8) and AES256 (24 & 16 = 16), but not DES
                // (24 & 3 = 0) or RC4 (24 & 4 = 0). A non-numeric value throws
                // NumberFormatException, and the list order follows HashMap iteration rather than
                // bit order.
                if ((Integer.parseInt(attrEncryptType) & key.intValue()) == key.intValue()) {
                    kerbEncListValues.add(encryptionType);
                }
            }
        }
        return kerbEncListValues;
    }

    /**
     * Builds the resource object and, in case of multi-forest AD, adds the
     * foreign memberships among the resource forest when necessary.
     */
    protected branobex.object.ResourceObject buildObjectMultiForest(LdapContext context,
                                                    javax.naming.directory.Attributes attrs, Schema schema, String identity)
            throws ConnectorException {
        branobex.object.ResourceObject ro = buildObjectSingleForest(context, attrs, schema, identity);

        if (schema.getObjectType().compareTo("account") == 0) {
            List<String> foreignGroups = null;

            //Foreign group memberships of the object SID and its sIDHistory values
            List<String> fGroups = null;

            //Populate the Foreign Group Memberships if it is enabled
            if (getUtility().isForeignMembershipLoadingEnabled()) {
                // The object SID goes first and sIDHistory values follow, so memberships granted
                // to any earlier SID of the object are also found.
                List<String> sidsInlifeTime = new ArrayList<>();
                sidsInlifeTime.add(ro.getStringAttribute(ATTR_OBJECT_SID));
                if (!Util.isEmpty(ro.getStringList("sIDHistory"))) {
                    sidsInlifeTime.addAll(ro.getStringList("sIDHistory"));
                }

                //first check if this already exists at the current context
                if(null != getCurrenContainerIterator() && null != getUtility().groupMembershipStore() && getUtility().getCachePort()>= 0) {
                    LDAPConnector originalConnector = this;
                    _log.debug(()-> {
                        return originalConnector.get_requestID()
                                + " Getting the Foreign memberships from the cache ";
                    });
                    fGroups = getUtility().getForeignMemberships(sidsInlifeTime);
                }
                // If not found at the current group memberships store, then explicitly fetch them
                if (null == fGroups) {
                    //During delta aggregation, FSPs are fetched only when the full object is needed
					if (_isDeltaAgg && !shouldBuildFullROForDelta(schema, attrs)) {
						fGroups = null;
					} else {
						LDAPConnector originalConnector = this;
						String fIdentity = identity;
						_log.debug(()-> {
							return originalConnector.get_requestID()
									+ " Explicitly fetching the foreign memberships for the identity: " + fIdentity;
						});
						// Fetch the foreign group memberships of the collected SIDs
						fGroups = getUtility().getFSPGroupMembership(sidsInlifeTime,ro.getIdentity());
					}
                }

                if (!Util.isEmpty(fGroups)) {
                    foreignGroups = new ArrayList<>();
                    for (String fGroup : Util.safeIterable(fGroups)) {
                        ExtendedDN eDN = new ExtendedDN(fGroup);
                        // The group schema decides the output form. A GUID identity gives
                        // objectGUID values and anything else gives DNs, so these values match the
                        // plain memberOf entries they are merged with.
                        if ((getApplication().getSchema("group") != null) && ADUtil.isNativeIdentityGUID(getSchema("group"))) {
                            foreignGroups.add(eDN.getObjectGUID());
                        } else {
                            foreignGroups.add(eDN.getDn());
                        }
                    }
                }

            }
            // memberOf is replaced only when at least one foreign group was found. Foreign groups
            // come first and the existing memberOf values follow, with no duplicate removal.
            if (!Util.isEmpty(foreignGroups)) {
                List<String> memberGroups = new ArrayList<>();
                memberGroups.addAll(foreignGroups);
                Object members = ro.getAttribute(ATTR_MEMBER_OF);
                if (null != members) {
                    memberGroups.addAll(Util.otol(members));
                }

                ro.setAttribute(ATTR_MEMBER_OF, memberGroups);
            }
        }
        return ro;
    }

    /**
     * Determines whether the fully resolved resource object should be built
     * during delta phase. The conditions are as follows:
     * 1) CN or distinguishedName change for a contact,
     * 2) Reference attribute like primaryGroupID
     * 3) name or sAMAccountName change
     * 4) Specific configured attribute(s) change.
     *
     * @see LDAPConnector#shouldBuildFullROForDelta(branobex.object.Schema,javax.naming.directory.Attributes)
     */
    @Override
    protected boolean shouldBuildFullROForDelta(Schema schema, javax.naming.directory.Attributes attributes) {
        boolean buildFullRO = false;
        // Null attributes never force a full object.
        if (attributes != null) {
            // For contacts, only cn or distinguishedName changes force a full object. The primary
            // group, name and configured-attribute checks apply only to non-contacts.
            if (isContactObject(attributes)) {
                // We need the full/complete attributes list from AD if it's a contact and it's name has changed
                if (attributes.get("cn") != null || attributes.get("distinguishedName") != null) {
                    buildFullRO = true;
                }
            } else if ((schema != null && primaryGroupLookup(schema) && attributes.get(ATTR_PRIMARY_GROUP_ID.toLowerCase()) != null)
                    || attributes.get(ATTR_NAME.toLowerCase()) != null || attributes.get(ATTR_SAMACCOUNT_NAME.toLowerCase()) != null
                    || shouldGetFullROInDeltaForSpecificAttributeChanges(attributes)) {
                //If it's a user with the primary group Id change
                //If the name changes
                //If sAMAccountName attribute change
                //If a specifically configured attribute changes
                buildFullRO = true;
            }
        }
        return buildFullRO;
    }

    /**
     * Retrieves the group memberships within a single forest.
     */
    protected List<String> getGroupMembershipSingleForest(String identity, String searchString,
                                                          String groupObjectType, List<String> identityObjectClass)
            throws ConnectorException {
        List<String> groups = super.getGroupMembership(identity, searchString, groupObjectType, identityObjectClass);
        return groups;

    }

    /**
     * {@inheritDoc}
     * <br>
     * Overridden to support searching ForeignSecurityPrincipals.
     */
    @Override
    public SearchControls getSearchControls(String objectType, Map<String, Object> options) throws ConnectorException {
        SearchControls ctls = null;

        // A ForeignSecurityPrincipals search returns only memberOf and searches the whole subtree.
        // All other types use the inherited controls.
        if ("ForeignSecurityPrincipals".equals(objectType)) {
            int countLimit = getIntAttribute("searchCountLimit");
            int timeLimit = getIntAttribute("searchTimeLimit");
            boolean returningObj = getBooleanAttribute("searchReturningObj");
            boolean deferLink = getBooleanAttribute("searchDeferLink");

            ctls = new SearchControls();
            ctls.setCountLimit(countLimit);
            ctls.setTimeLimit(timeLimit);
            ctls.setReturningAttributes(new String[]{"memberOf"});
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctls.setReturningObjFlag(returningObj);
            ctls.setDerefLinkFlag(deferLink);
        } else {
            ctls = super.getSearchControls(objectType, options);
        }

        return ctls;
    }

    /**
     * In case of multi-forest AD, returns the group memberships of the identity
     * from the preloaded group membership store, as GUIDs or DNs depending on
     * the identity attribute of the group schema.
     *
     * @return The group memberships, or null when none were found
     */
    protected List<String> getGroupMembershipMultiForest(String identity, String searchString, String groupObjectType) throws ConnectorException {

        List<String> groups = null;

        //check if this is testNG and to allow the group membership across domains
        if (getBooleanAttribute("TestNG") && null != getCurrenContainerIterator()) {
            getCurrenContainerIterator()
                    .setPreloadGroupMembershipEnabled(getUtility().isGroupPreloadingEnabledFor(getDomainDNFromSearchDN(identity)));
        }

        //Use the group membership store when preloading is enabled for the current container
        if (null != getUtility().groupMembershipStore() && null != getCurrenContainerIterator()
                && getCurrenContainerIterator().isPreloadGroupMembershipEnabled()) {
            groups = getUtility().groupMembershipStore()
                    .getMembershipsForUser(identity);
            if (!Util.isEmpty(groups)) {
                LDAPConnector originalConnector = this;
                _log.debug(()-> {
                    return originalConnector.get_requestID() + " Returning "
                            + Util.size(getUtility().groupMembershipStore()
                                    .getMembershipsForUser(identity))
                            + " groups from group membership store for identity [" + identity + "]";
                });
            }
        }

        // Null is returned, not an empty list, when the store is not used or holds no groups for
        // the identity.
        List<String> finalGroups = null;
        if (!Util.isEmpty(groups)) {
            finalGroups = new ArrayList<>();
            for (String group : Util.safeIterable(groups)) {
                ExtendedDN eDN = new ExtendedDN(group);
                // The identity attribute is compared case-insensitively with objectguid to choose
                // between GUID and DN output.
                if ((getApplication().getSchema("group") != null) && getSchema("group").getIdentityAttribute().equalsIgnoreCase("objectguid")) {
                    finalGroups.add(eDN.getObjectGUID());
                } else {
                    finalGroups.add(eDN.getDn());
                }
            }
        }
        return finalGroups;
    }

    /**
     * Enables group membership preloading on the iterator when its domain is
     * configured for it, and updates the resource forest container filter.
     *
     * @param iterator
     * @param dn
     */
    protected void modifyContainerIterator(LDAPConnector.ContainerIterator iterator, String dn) {

        if (isMultiForest()) {
            // The preload domain list is filled on first use and reused on later calls.
            if (null == getUtility().getPreloadGroupMembershipDomains()) {
                getUtility().populateGroupMembershipPreloadDomains();
            }
            //Now check if this domain of current object is opted for preloading Group Memberships
            if (getUtility().getPreloadGroupMembershipDomains()
                    .contains(ADUtil.removeSpacesFromDNWithoutCaseChange(getDomainDNFromSearchDN(dn)))) {
                iterator.setPreloadGroupMembershipEnabled(true);
            }
        }
        // The resource forest container filter is updated whether or not the connector is
        // multi-forest.
        getResourceForestUtility().updateResourceForestContainerFilter(iterator);
    }

    /**
     * Returns the domains that are configured for searching of objects in AD.
     * <p>
     * Compares each configured base DN with the domain of the current container
     * iterator. Base DNs from other domains and base DNs that are non-leaf nodes
     * of the current domain are returned; when there are none, the original
     * list is returned.
     *
     * @param baseDNs
     *            The original list of domain-DNs.
     * @return The revised set of domain DNs
     */
    protected String[] getDomainsWithinForest(String[] baseDNs) {
        List<String> crossDomainTreeDNs = null;//Cross-domain and non-leaf base DNs
        boolean isSearchGroup = false;
        String domainOfForest = getCurrentContainerIteratorBaseDN();
        // Without a current container base DN, the input array is returned unchanged.
        if (domainOfForest != null) {
            for (String base : Util.safeIterable(Arrays.asList(baseDNs))) {
                String baseDN = getDomainDNFromSearchDN(ADUtil.removeSpacesFromDNWithoutCaseChange(base)).toLowerCase();
                //Base DNs outside the domain of the current container are kept as cross-domain scopes
                if (!baseDN.equalsIgnoreCase(getDomainDNFromSearchDN(domainOfForest).toLowerCase())) {
                    isSearchGroup = true;
                    if (null == crossDomainTreeDNs) {
                        crossDomainTreeDNs = new ArrayList<>();
                    }
                    crossDomainTreeDNs.add(base);
                    LDAPConnector originalConnector = this;
                    _log.debug(()-> {
                        return originalConnector.get_requestID() + " Cross domain scope : " + base;
                    }
);
                } else {
                    boolean nonLeaf = isNonLeafNode(baseDN);
                    if (!isSearchGroup && nonLeaf) {
                        isSearchGroup = nonLeaf;
                    }
                    if (nonLeaf) {
                        if (crossDomainTreeDNs == null) {
                            crossDomainTreeDNs = new ArrayList<>();
                        }
                        crossDomainTreeDNs.add(base);
                        LDAPConnector originalConnector = this;
                        _log.debug(()-> {
                            return originalConnector.get_requestID() + " Non-Leaf Node Domain : " + base;
                        });
                    }
                }
            }
        }
        // Once any base is kept, same-domain leaf bases are dropped from the result. If none is
        // kept, the original array is returned as is.
        return crossDomainTreeDNs == null ? baseDNs : crossDomainTreeDNs.toArray(new String[0]);
    }

    /**
	 * {@inheritDoc}<br>
	 * Retrieves the group membership DNs of the object without restricting
	 * the object classes of the identity.
	 *
	 * @param objectType
	 *            Object type for which the lookup needs to be done.
	 * @param identity
	 *            The LDAP name for this object.
	 * @return Group membership DNs.
	 */
	@Override
	protected String[] getGroupMembershipDNs(String objectType, String identity) {
		// A null object class list places no restriction on the identity's object classes.
		String[] membershipDNs = getGroupMembershipDNs(objectType, identity, null);
		return membershipDNs;
	}
    /**
     * One join-point static part per traced method or log lambda. A new traced method needs its
     * own, or its trace records would be attributed to another method.
     */
    private static JoinPoint.StaticPart ajc$tjp_55;
    private static JoinPoint.StaticPart ajc$tjp_56;
    private static JoinPoint.StaticPart ajc$tjp_57;
    private static JoinPoint.StaticPart ajc$tjp_58;
    private static JoinPoint.StaticPart ajc$tjp_59;
    private static JoinPoint.StaticPart ajc$tjp_60;
    private static JoinPoint.StaticPart ajc$tjp_61;
    private static JoinPoint.StaticPart ajc$tjp_62;
    private static JoinPoint.StaticPart ajc$tjp_63;
    private static JoinPoint.StaticPart ajc$tjp_64;
    private static JoinPoint.StaticPart ajc$tjp_65;
    private static JoinPoint.StaticPart ajc$tjp_66;
    private static JoinPoint.StaticPart ajc$tjp_67;
    private static JoinPoint.StaticPart ajc$tjp_68;

    @Override
    protected String[] getGroupMembershipDNs(final String objectType, final String identity, final List<String> identityObjectClass) {
        // The join point is created before the try block so the catch block can report a throw
        // against the same call.
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_55, (Object)this, (Object)this, new Object[] { objectType, identity, identityObjectClass });
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String[] baseDNs = null;
            // While an iterator is active its search DN config takes precedence, and the
            // identity's DN is not consulted.
            if (null != getCurrenContainerIterator()) {
                Set<String> baseDNSet = null;
                // A non-empty group membership filter selects the configured membership search
                // DNs. Without a filter, the cross-domain DNs are used.
                if (Util.isNotNullOrEmpty(getCurrenContainerIterator().getGroupMembershipSearchFilter())) {
                    baseDNSet = getCurrenContainerIterator().getSearchDNConfig().getGroupMembershipSearchDNs();
                }
                else {
                    baseDNSet = getCurrenContainerIterator().getSearchDNConfig().getCrossGroupMembershipSearchDNs();
                }
                if (null != baseDNSet) {
                    // An empty set here yields an empty array, not null. The identity path below
                    // returns null for an empty set, so callers must handle both.
                    baseDNs = baseDNSet.toArray(new String[baseDNSet.size()]);
                }
            }
            else {
                final Map<String, Object> identityContainer = this.getSearchDNMapFromIdentity(identity, identityObjectClass);
                if (null != identityContainer) {
                    // The same rule applies without an iterator. A missing filter string means the
                    // cross-domain group DNs are used, and a present one means the membership DNs
                    // are used.
                    if (null == identityContainer.get("groupMemberFilterString")) {
                        if (null != identityContainer.get("crossDomainGroupSearchDN")) {
                            final Set<String> groupSearchDns = (Set<String>)identityContainer.get("crossDomainGroupSearchDN");
                            if (!Util.isEmpty(groupSearchDns)) {
                                baseDNs = groupSearchDns.toArray(new String[groupSearchDns.size()]);
                            }
                        }
                    }
                    else if (null != identityContainer.get("groupMembershipSearchDN")) {
                        final Set<String> groupSearchDns = (Set<String>)identityContainer.get("groupMembershipSearchDN");
                        if (!Util.isEmpty(groupSearchDns)) {
                            baseDNs = groupSearchDns.toArray(new String[groupSearchDns.size()]);
                        }
                    }
                }
            }
            // Returns null when no source supplies any DN.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)baseDNs);
            return baseDNs;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    /**
     * The iterator's local membership DNs win when an iterator is active. Otherwise the lookup is
     * keyed by objectType and the domain DN taken from the identity.
     */
    protected String[] getLocalGroupMembershipDNs(final String objectType, final String identity) {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_56, (Object)this, (Object)this, (Object)objectType, (Object)identity);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String[] baseDNs = null;
            if (null != getCurrenContainerIterator()) {
                final Set<String> baseDNSet = getCurrenContainerIterator().getSearchDNConfig().getLocalMembershipSearchDNs();
                if (null != baseDNSet) {
                    baseDNs = baseDNSet.toArray(new String[baseDNSet.size()]);
                }
            }
            else {
                final String domain = ADUtil.getDomainDNFromSearchDN(ADUtil.removeSpacesFromDN(identity));
                // An identity whose DN yields no domain gets null, not an empty array.
                if (null != domain) {
                    final List<String> baseDN = this.getADApplicationConfig().getLocalGroupSearchDnForDomain(objectType, domain);
                    if (null != baseDN) {
                        baseDNs = baseDN.toArray(new String[baseDN.size()]);
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)baseDNs);
            return baseDNs;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    /**
     * Reads the single user-defined group member search DN. Null means none is configured.
     */
    private String getUserDefinedGroupMemberSearchDN(final String identity) {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_57, (Object)this, (Object)this, (Object)identity);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String groupMemberSearchDN = null;
            if (null != getCurrenContainerIterator()) {
                groupMemberSearchDN = getCurrenContainerIterator().getSearchDNConfig().getGroupMembershipSearchDN();
            }
            else {
                // Passing null for the object class means the contact search DNs are never
                // consulted here, even for a contact identity.
                final HashMap<String, Object> container = this.getSearchDNMapFromIdentity(identity, null);
                if (!Util.isEmpty((Map)container) && container.containsKey("userDefinedGroupMemberSearchDN")) {
                    groupMemberSearchDN = (String)container.get("userDefinedGroupMemberSearchDN");
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)groupMemberSearchDN);
            return groupMemberSearchDN;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    @Override
    protected List<String> getGroupMembership(final String identity, final String searchString, final String groupObjectType, final List<String> identityObjectClass) throws ConnectorException {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_58, (Object)this, (Object)this, new Object[] { identity, searchString, groupObjectType, identityObjectClass });
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            List<String> groups = null;
            // Multi-forest lookup is tried first. A null result, including when the forest is not
            // multi, triggers the single-forest fetch. An empty list from the multi-forest path is
            // kept as-is.
            if (this.isMultiForest()) {
                // The message is built inside a lambda, so the request ID and identity are only
                // concatenated when the logger evaluates it.
                ADLDAPConnector._log.debug(() -> {
                    JoinPoint logJoinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_473, (Object)this, (Object)this, (Object)identity);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                        final String message = this.get_requestID() + " Checking the cache for local and cross-domain memberships for identity: " + identity;
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, (Object)message);
                        return message;
                    }
                    catch (Throwable t) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, t);
                        throw t;
                    }
                });
                groups = this.getGroupMembershipMultiForest(identity, searchString, groupObjectType);
            }
            if (null == groups) {
                ADLDAPConnector._log.debug(() -> {
                    JoinPoint logJoinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_472, (Object)this, (Object)this, (Object)identity);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                        final String message = this.get_requestID() + " Cache was not enabled. Explicitly fetching memberships for identity: " + identity;
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, (Object)message);
                        return message;
                    }
                    catch (Throwable t) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, t);
                        throw t;
                    }
                });
                groups = this.getGroupMembershipSingleForest(identity, searchString, groupObjectType, identityObjectClass);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)groups);
            return groups;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    @Override
    protected HashMap<String, Object> getSearchDNMapFromIdentity(final String identity, final List<String> identityObjectClass) {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_59, (Object)this, (Object)this, (Object)identity, (Object)identityObjectClass);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final HashMap<String, Object> searchDNEntry = new HashMap<String, Object>();
            List<SearchDNConfig> searchDNs = null;
            final String domain = ADUtil.getDomainDNFromSearchDN(ADUtil.removeSpacesFromDN(identity));
            // Contacts are matched against the contact search DNs. Every other object class,
            // including an empty or null list, uses the general search DNs.
            if (!Util.isEmpty(identityObjectClass) && identityObjectClass.contains("contact")) {
                searchDNs = this.getADApplicationConfig().getContactSearchDN();
            }
            else {
                searchDNs = this.getADApplicationConfig().getSearchDN();
            }
            for (final SearchDNConfig searchDN : Util.safeIterable(searchDNs)) {
                final String searchDNValue = searchDN.getSearchDN();
                // Entries with no search DN value are skipped rather than failing the match.
                if (searchDNValue == null) {
                    continue;
                }
                final String dnWithoutSpace = ADUtil.removeSpacesFromDN(searchDNValue);
                final String identityDNWithoutSpace = ADUtil.removeSpacesFromDN(identity);
                final String domainFromSearchDN = ADUtil.getDomainDNFromSearchDN(dnWithoutSpace);
                // When the identity's domain is null, equalsIgnoreCase(null) is false, so every
                // entry is skipped and an empty map is returned.
                if (domainFromSearchDN == null || !domainFromSearchDN.equalsIgnoreCase(domain)) {
                    continue;
                }
                // This is a plain substring test, not a suffix test. For example, with spaces
                // removed, "OU=Sales,DC=a,DC=b" matches "CN=x,OU=Sales,DC=a,DC=b".
                if (!identityDNWithoutSpace.contains(dnWithoutSpace)) {
                    continue;
                }
                // Values are stored even when null, so readers must check for null values as well
                // as missing keys.
                searchDNEntry.put("searchDN", searchDNValue);
                searchDNEntry.put("groupMemberFilterString", searchDN.getGroupMemberFilterString());
                searchDNEntry.put("groupMembershipSearchDN", searchDN.getGroupMembershipSearchDNs());
                searchDNEntry.put("userDefinedGroupMemberSearchDN", searchDN.getGroupMembershipSearchDN());
                searchDNEntry.put("iterateSearchFilter", searchDN.getIterateSearchFilter());
                searchDNEntry.put("crossDomainGroupSearchDN", searchDN.getCrossGroupMembershipSearchDNs());
                searchDNEntry.put("primaryGroupSearchDN", searchDN.getPrimaryGroupSearchDN());
                // the first matching search DN wins
                break;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)searchDNEntry);
            return searchDNEntry;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    public ForestUtil getUtility() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_60, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final ForestUtil forestUtil = this._forestUtil;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)forestUtil);
            return forestUtil;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    public boolean isAggForLDAPUniqueAttCheck() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_61, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final boolean aggForLDAPUniqueAttCheck = this._aggForLDAPUniqueAttCheck;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)aggForLDAPUniqueAttCheck);
            return aggForLDAPUniqueAttCheck;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    public ResourceForestUtil getResourceForestUtility() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_62, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final ResourceForestUtil resourceForestUtil = this._resourceForestUtil;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)resourceForestUtil);
            return resourceForestUtil;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    public SharedMailboxUtil getSharedMailboxUtil() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_63, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final SharedMailboxUtil sharedMailboxUtil = this._sharedMailboxUtil;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)sharedMailboxUtil);
            return sharedMailboxUtil;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    /**
     * The baseDN argument is not used. Scope is checked against the local group membership DNs
     * resolved for the identity.
     */
    @Override
    protected List<String> getScopeGroupMember(final String objectType, final List<String> memberGroups, final String[] baseDN, final String identity) {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_64, (Object)this, (Object)this, new Object[] { objectType, memberGroups, baseDN, identity });
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            List<String> inScopeMemberships = null;
            final String userDefinedGroupMembershipSearch = this.getUserDefinedGroupMemberSearchDN(identity);
            // Memberships pass through unfiltered when no user-defined membership search DN exists
            // and no scope check is required.
            if (Util.isNullOrEmpty(userDefinedGroupMembershipSearch) && !this.isScopeCheckRequired()) {
                inScopeMemberships = memberGroups;
            }
            else {
                final String[] localGroupMemberSearchDNs = this.getLocalGroupMembershipDNs(objectType, identity);
                // Without local search DNs there is nothing to scope against, so all memberships
                // are kept.
                if (null == localGroupMemberSearchDNs) {
                    inScopeMemberships = memberGroups;
                }
                else {
                    inScopeMemberships = super.getScopeGroupMember(objectType, memberGroups, localGroupMemberSearchDNs, identity);
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)inScopeMemberships);
            return inScopeMemberships;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    /**
     * Scope checking is required only when both isIDN() and isV2App() are false.
     */
    private boolean isScopeCheckRequired() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_65, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean scopeCheckRequired = false;
            if (!this.isIDN() && !this.isV2App()) {
                scopeCheckRequired = true;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)scopeCheckRequired);
            return scopeCheckRequired;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    private boolean isV2App() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_66, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // The check is case-insensitive. A missing attribute compares as false, so the app is
            // treated as non-V2.
            final boolean isV2 = "V2".equalsIgnoreCase(this.getStringAttribute("ADAppVersion"));
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)isV2);
            return isV2;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    public boolean isIDN() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_67, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final boolean identityNow = Util.isIdentityNow();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)identityNow);
            return identityNow;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    /**
     * GC validation stays on unless isIDN() is true and the validateGC attribute is false. Outside
     * that case the attribute has no effect.
     */
    private boolean isGCValidationRequired() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_68, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean gcValidationRequired = true;
            if (this.isIDN() && !this.getBooleanAttribute("validateGC")) {
                gcValidationRequired = false;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)gcValidationRequired);
            return gcValidationRequired;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }

        /**
         * Runs in a fixed order: apply overrides, initialise AD and SASL config, store the
         * application, then either finish a cookie-save phase with an empty iterator or build a
         * single- or multi-forest iterator.
         */
        @Override
        public CloseableIterator<branobex.object.ResourceObject> iterateObjects(final String objectType, Filter filter,
                                                                final Map<String, Object> options)
                throws ConnectorException {

            // sets the operation for the LoggerUtil
            LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
            final int requestId = get_requestID();
            CloseableIterator<branobex.object.ResourceObject> iterator = null;
            _log.info(() -> requestId + " Received request for aggregation: Starting operation to create the iterator instance for: " + objectType);

            // Any cloudConfigOverrides entry marks this run as a unique-attribute-check
            // aggregation. The application is re-pointed only when iterateSearchFilter is also
            // present.
            if(!Util.isEmpty(options) && options.containsKey("cloudConfigOverrides")){
                _log.debug(() -> requestId +" " +"cloudConfigOverrides"+" is present in options with value as " + options.get("cloudConfigOverrides"));
                _aggForLDAPUniqueAttCheck = true;
                Map<String, String> configMap = (Map<String, String>)options.get("cloudConfigOverrides");
                if(configMap.containsKey("iterateSearchFilter")){
                    _log.debug(() -> get_requestID() +" " + "iterateSearchFilter" + " is present in " + "cloudConfigOverrides" + " with value as " + configMap.get("iterateSearchFilter"));
                    resetApplicationWith(configMap.get("searchDN"), configMap.get("iterateSearchFilter"));
                }
            }

            // Statistics are deferred to the end of hasNext only for unfiltered runs, and only
            // when options are empty or carry the flag under this exact key.
            if(filter==null &&  (Util.isEmpty(options) || Util.getBoolean(options, "doStatsOnCompletitionOfHasNext")))
                _doStatsOnCompletionOfHasNext = true;

            try {
                initADApplicationConfig();
                initConnectorConfigForSASLCommunication(true, null);
            }
            catch (Exception e) {
                // Failures are logged with the request id and rethrown unchanged, so callers see
                // the original exception.
                _log.error(()->  get_requestID() +
                        " Error occurred while initializing AD application ", e);
                throw e;
            }

            try {
                // store the latest Application object
                storeApplication();
            } catch (Exception e) {
                _log.error(()->get_requestID()+" Error occurred while getting the latest application ", e);
                throw e;
            }

            // Active servers are taken from SERVER_INFO only when options are non-empty.
            if (!Util.isEmpty(options))
                getUtility().setActiveServers((List) options.get("SERVER_INFO"));

            _isDeltaAgg = Util.getBoolean(options, "deltaAggregation");

            isPartitionedAggregation = isPartitionedIteration(options);
            // A partitioned delta aggregation needs both partitioning and the deltaAggregation
            // flag.
            _isDeltaPartitionAggregation = isPartitionedAggregation && _isDeltaAgg;

            final boolean isDataAnalysisEnabled = getUtility().isDataAnalysisEnabled();

            final int cachePort = getUtility().getCachePort();

            // This only logs. A negative cache port together with enableCache not set means no
            // membership preloading happens.
            if (cachePort < 0 && !getBooleanAttribute("enableCache")) {
                _log.info(() -> get_requestID() +" " +"enableCache" +" is not set to true in application, hence skipping all local and foreign membership preloading.");
            }

            _log.info(() -> concatenateStrings(String.valueOf(get_requestID()),
                    " Flags:    Data Analysis = " + (isDataAnalysisEnabled ? "on" : "off"),
                    "Multi Forest = " + (isMultiForest() ? "yes" : " no"),
                    "Delta Aggregation = " + (isDeltaAgg() ? "yes" : "no"),
                    "Partitioned Delta Aggregation = " + (_isDeltaPartitionAggregation ? "yes" : "no"),
                    "Preloading = " + (getUtility().isPreloadingEnabled() ? "on" : "off"),
                    "Preloading Phase = " + (isPreloadingPartition(options) ? "yes" : "no"),
                    "Save Cookie Phase = " + (isCookieSavePhase(options) ? "yes" : "no"),
                    "Statistics Phase = " + (isStatisticsPhase(options) ? "yes" : "no"),
                    "Cache Port = " + cachePort,
                    "Suggested Partitions = " + getSuggestedPartitionCount(options),
                    "Object Type = " + objectType));

            // In the cookie-save phase no objects are returned. saveCookie persists the delta
            // state as a side effect, and the caller gets an empty iterator.
            if (saveCookie(options)) {
                if(isStatisticsPhase(options)){
                    _log.debug(() -> get_requestID() + " Statistics phase started");
                    // Data analysis runs only for a partitioned full (non-delta) account
                    // aggregation, after the cache has replicated.
                    if(isPartitionedAggregation && "account".equals(objectType) && !_isDeltaAgg) {
                        getUtility().setEnableDataAnalysis(isDataAnalysisEnabled);
                        getUtility().waitForCacheToReplicate(options);
                        dataAnalysis();
                    }
                }
                iterator = new EmtpyCloseableIterator<branobex.object.ResourceObject>();
            } else {
                try {

                    if (isMultiForest())
                        iterator = iterateObjectsMultiForest(objectType, filter, options);
                    else
                        iterator = iterateObjectsSingleForest(objectType, filter, options);
                }
                catch (Exception e)
                {
                    _log.error(() -> get_requestID() + " Error occurred while creating the iterator instance ", e);
                    throw e;
                }

                _log.info(() -> requestId + " Request to create AD objects iterator instance completed for type: " + objectType);
            }
            return iterator;
        }

        @Override
        public boolean isRetryRequired(final Exception ex) {
            final boolean retry;
            if ((ex instanceof CommunicationException) || (ex instanceof ServiceUnavailableException)) {
                _log.debug(() -> get_requestID() + " The exception is retryable");
                retry = true;
            } else if (ex != null && ex.getMessage() != null) {
                retry = shouldRetry(ex, ex.getMessage(), null);
            } else {
                retry = false;
            }

            return retry;
        }

        /**
         * Returns true whenever this is the cookie-save phase, even if no cookie ended up being
         * saved. A cookieMap passed in options is used before the cache is read. An empty map
         * leaves the connector state untouched.
         */
        private boolean saveCookie(Map<String, Object> options) throws ConnectorException {
            boolean saveAppPartition = false;
            if(null != options && isCookieSavePhase(options)){
                saveAppPartition = true;
                Map cacheCookieMap = Util.otom(options.get("cookieMap"));
                if(null == cacheCookieMap) {
                    getUtility().waitForCacheToReplicate(options);
                    cacheCookieMap = readCookieFromCache();
                }
                if(!Util.isEmpty(cacheCookieMap)) {
                    setConnectorState("deltaAggregation", cacheCookieMap);
                    saveConnectorState();
                }
            }
            return saveAppPartition;
        }


        /**
         * Builds one cookie map per domain DN, merging the application's stored cookie with the
         * cached one. Domains missing from the domain list are dropped from the result, and null
         * domain entries are skipped.
         */
        private Map readCookieFromCache() {
            _log.debug(() -> get_requestID() + " Reading cookie from the cache");

            Map<String, Map<String, String>> cookieFromCache = new HashMap<String, Map<String, String>>();
            HashMap<String, Map<String,String>> cookieFromApp = null;
            // The stored application is preferred, so cookies saved earlier in this run are seen.
            Application   application = (getStoredApplication() != null) ? getStoredApplication() : getApplication();

            Object   value = application.getAttributeValue("deltaAggregation");
            if(null != value) {
                cookieFromApp = (HashMap<String, Map<String,String>>)value;
            }
            else
            {
                cookieFromApp = new HashMap<String, Map<String,String>>();
            }

            List<DomainConfig> domainConfigList = getADApplicationConfig().getDomainList();

            for(DomainConfig config : domainConfigList) {
                if(null != config) {
                    HashMap<String,String> cookieListFromCache =   (HashMap<String, String>)getValueForDomainName(config.getDomainDN(),"DeltaCookie");
                    Map<String, String> mergedOldCacheCookieMap = ADUtil.mergeCookieMapsForDomain(cookieFromApp.get(config.getDomainDN()),cookieListFromCache);
                    cookieFromCache.put(config.getDomainDN(),mergedOldCacheCookieMap);
                }
            }
            return cookieFromCache;
        }
        /**
         * Pages through DirSync results only to advance the cookies, then returns the final cookie
         * map. The caller's options map is changed: initializeDirSync stays set to true.
         */
        private HashMap<String, HashMap<String, String>> initializeDirSyncForDelta(Map<String, Object> options,
                                                                                   final Schema schema) throws ConnectorException{
            _log.debug(() -> get_requestID() + " getting latest cookies for dirSync");
            DirSyncIterator diriterator = null;
            Object tempPartitionContext = null;
            boolean isPartitionCtx = false;
            if(null==options) options = new HashMap<String,Object>();
            options.put("initializeDirSync" ,true);
            if(options.containsKey("partitionCtx")) {
                // partitionCtx is held back while the DirSyncIterator is built and is put back
                // after the loop.
                tempPartitionContext = options.remove("partitionCtx");
                isPartitionCtx = true;
            }
            diriterator = new DirSyncIterator(schema, options, false);
            diriterator.init(schema);
            boolean isNextDirSyncObjet = true;
            while(isNextDirSyncObjet){
                // Each page is drained before searchDelta fetches the next one. The loop ends when
                // searchDelta returns false.
                try{
                    if(diriterator._resultSet != null && diriterator._resultSet.hasMoreElements())
                    {
                        while(diriterator._resultSet.hasMoreElements())
                            diriterator._resultSet.next();
                    }
                    else
                        isNextDirSyncObjet = diriterator.searchDelta();
                }
                catch (Exception e) {
                    // Any error ends paging with only a warning, and the cookies gathered so far
                    // are still returned.
                    _log.warn(()-> get_requestID()+" dirSync initialization failed "+e.getMessage());
                    isNextDirSyncObjet =false;
                }
            }
            if(isPartitionCtx)
                options.put("partitionCtx", tempPartitionContext);
            return (HashMap<String, HashMap<String, String>>)diriterator.getCookieMap();
        }
	
	@Override
	public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
		
		List<Partition> listPart = null;

		try {
			
			initADApplicationConfig();
			
			initConnectorConfigForSASLCommunication(true, null);
			
			storeApplication();

			// The partition phase starts at zero on every partition request, so state from an
			// earlier run is not carried over.
			this._currentPartitionPhase = 0;

			_log.info(() -> get_requestID() + " Starting operation to get the partitions for the application: " + getApplication().getName());
			
			if (null != ops) {
				
				List<ActiveServer> activeServers = (List<ActiveServer>) ops.get("SERVER_INFO");
				
				if (!Util.isEmpty(activeServers)) {
					
					getUtility().setActiveServers((List) activeServers);
				
					_log.info(() -> {
						// Servers that are null or have a blank name are left out of the log line
						// only; the full list is still passed on.
						return get_requestID() + " Active Servers obtained from upper layer : " + activeServers.stream().filter(server -> {
							return server != null && Util.isNotNullOrEmpty(server.getName());
						}).map(server -> server.getName()).collect(Collectors.joining(", "));
					});
				}
				
				// Only set when ops is present; with null ops the flag keeps whatever value the
				// instance already held.
				_isDeltaPartitionAggregation = Util.getBoolean(ops, "deltaAggregation");
				
			}
			
			boolean isDataAnalysisEnabled = getUtility().isDataAnalysisEnabled(); 
			
			getUtility().setEnableDataAnalysis(isDataAnalysisEnabled);
			
			int cachePort = getUtility().getCachePort();
			
			// This only logs; nothing here turns preloading off.
			if (cachePort < 0 && !getBooleanAttribute("enableCache")) {
				
				_log.info(() -> get_requestID() + " " + "enableCache" + " is not set to true in application, hence skipping all local and foreign membership preloading.");
				
			}
			
			_log.info(() -> {
				
				return concatenateStrings(String.valueOf(get_requestID()) + " Flags:  Data Analysis = " + (isDataAnalysisEnabled ? "on" : "off"),
				/***/	"Multi Forest = " + (isMultiForest() ? "yes" : " no"),
				/***/	"Delta Aggregation = " + (isDeltaAgg() ? "yes" : "no"),
				/***/	"Partitioned Delta Aggregation = " + (_isDeltaPartitionAggregation ? "yes" : "no"),
				/***/	"Preloading = " + (getUtility().isPreloadingEnabled() ? "on" : "off"),
				/***/	"Suggested Partitions = " + suggestedPartitionCount,
				/***/	"Cache Port = " + cachePort);
				
			});
			
			if (this.isMultiForest()) {
				
				if (_isDeltaPartitionAggregation) {
					
					// Partitioned delta needs more than one domain. A null application config
					// skips this check and goes on to delta partitions.
					if (getADApplicationConfig() != null && Util.size(getADApplicationConfig().getDomainList()) <= 1) {
						
						throw new ConnectorException("task_result_warn_ad_delta_partition_not_supported_single_domain");
					
					} // else multi-forest delta partition support
					
						
					listPart = getDeltaIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);
					
				} else {
					
					listPart = getIteratorPartitionsMultiForest(objectType, suggestedPartitionCount, filter, ops);
					
				}
				
				// Server info is added to partitions only in the multi-forest case.
				getUtility().insertServerInfoInPartitions(listPart, ops);
				
			} else {
				
				if (_isDeltaPartitionAggregation) {
					
					// Single-forest delta aggregation cannot be partitioned. Like every failure in
					// this block, this is caught below and wrapped in a new ConnectorException.
					throw new ConnectorException("task_result_delta_not_supported_for_partition_warn");
				
				}
					
				listPart = getIteratorPartitionsSingleForest(objectType, suggestedPartitionCount, filter, ops);
				
			}
			
		} catch (final Exception e) {
			
			_log.error(() -> " Exception occurred while getting iterator partitions for: " + getApplication().getName(), e);
			
			throw new ConnectorException(e);
		}
		
		// A null or empty partition list is returned as it is, with only a warning.
		if (Util.isEmpty(listPart)) {
			
			_log.warn(() -> get_requestID() + " Partitions were not created for the application: " + getApplication().getName());
			
		} else {
			
			int partitionCount = listPart.size();
			
			_log.info(() -> get_requestID() + " Completed operation to get the partitions for the application: " + getApplication().getName() + ", partition count: " + partitionCount);
			
		}
		
		return listPart;
    }


	/**
	 * Builds the resource object for a delta change found through the USN iterator.
	 *
	 * @param deltaIterationMode
	 * @param sr
	 * @return
	 * @throws ConnectorException 
	 */
	@Override
	protected branobex.object.ResourceObject buildDeltaObject(DeltaIterationMode deltaIterationMode, SearchResult sr)  throws ConnectorException {

		initADApplicationConfig();
		
		branobex.object.ResourceObject robj = null;

		// AD should have only USN Change based Delta Aggregation
		_log.info(() -> get_requestID() + " Found delta change object:" + sr.getName());
		// Only USN change mode is handled; any other mode ends in the exception below.
		if (deltaIterationMode == DeltaIterationMode.USN_CHANGE) {
			if (_adUSNIterator != null) {
				robj = this._adUSNIterator.getDeltaObject(sr);
			}
			else {
				throw new ConnectorException("_aduSNIterator is not initialized");
			}
			return processROForIDN(robj);
		}

		throw new ConnectorException("Unknown deltaIteration mode found");
	}
	
	@Override
	protected String createAuthSearchString(String id) throws SchemaNotDefinedException {
        // Builds one OR filter. With entries uid and cn and id "a*b", the result is
        // "(|(uid=a\2ab)(cn=a\2ab))". With no entries, the result is "(|)".
        StringBuffer authSearchString = new StringBuffer("(|");
        List<String> entries = this.getAuthSearchAttrs();
        if (entries != null) {
            for (String entry : entries) {
            	// Don't include msDS-PrincipalName attr in auth search string for AD.
            	if (!ATTR_MSDS_PRINCIPAL_NAME.equalsIgnoreCase(entry)) {
            		authSearchString.append("(").append(entry).append("=").append(escapeFilterValue(id)).append(")");
            	}
            }
        }
        authSearchString.append(")");
        return authSearchString.toString();
    }

	/**
	 * Escapes a value for use as an assertion value in an LDAP search filter (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		// Single pass, so an escaped backslash is never escaped again. For example, "a(b)" becomes
		// "a\28b\29".
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

    //<editor-fold desc="Authentication">

    /**
     * Overriding connector's authenticate method to handle container based authentication on behalf of MSDS PrincipalName
     */
    @Override
    public branobex.object.ResourceObject authenticate(String userName, String password)
            throws AuthenticationFailedException, ConnectorException, SchemaNotDefinedException, ExpiredPasswordException, ObjectNotFoundException {

        branobex.object.ResourceObject obj = null;
        Schema schema;

        _isAuthFlow = true;
        _log.info(() -> get_requestID() + " Starting authenticate operation for: " + userName + ", application name: " + getApplication().getName());

        if (!Util.isNullOrEmpty(userName) && !Util.isNullOrEmpty(password)) {
            try {

                //Look up the username in the containers resolved for the provided source username.

                Hashtable env = null; //required for authentication
                String userPrincipalName = null;

                boolean buildPartialRO = getBooleanAttribute("buildPartialROOnAuthentication");

                initADApplicationConfig();
                initConnectorConfigForSASLCommunication(false, null);
                getADApplicationConfig().setRetryCount(3);
                getADApplicationConfig().setSkipSleep(true);

                schema = getSchema("account");
                LdapContext adminContext;

                LdapContext authContext = null;

                Map<String, String> containerList = getAuthenticationContainers(userName);

                //search for the user in the containers
                Map<String, AuthenticationSearchResult> results = findUserInContainers(userName, containerList);

                if (!Util.isEmpty(results)) {
                    _log.debug(() -> get_requestID() + " Completed the search for the user: " + userName);
                    // Found identity from our provided source identity!
                    String identity = results.keySet().iterator().next();
                    AuthenticationSearchResult asr = results.get(identity);
                    // Extended DNs are reduced to the plain DN before the domain lookup and before
                    // building the resource object.
                    if (ExtendedDN.isTypeExtendedDN(identity)) {
                        identity = new ExtendedDN(identity).getDn();
                    }

                    DomainConfig userDomainConfig = getADApplicationConfig().getDomainConfigFromDomainDN(ADUtil.getDomainDNFromSearchDN(identity));

                    adminContext = asr.getContext();

                    // The UPN is read only when SASL is enabled for the user's domain or its
                    // forest.
                    if (ADUtil.isSASLEnabled(userDomainConfig) || ADUtil.isSASLEnabled(_adApplicationConfig.getForestFromName(userDomainConfig.getForestName()))) {
                        // Required for sasl auth
                        Attribute userPrincipalNameAttr = asr.getSearchResult().getAttributes().get(ATTR_USER_PRINCIPAL_NAME);
                        Object val = userPrincipalNameAttr != null ? userPrincipalNameAttr.get() : null;
                        if (val != null) {
                            userPrincipalName = val.toString();
                            _log.debug(() -> get_requestID() + " Got " +  ATTR_USER_PRINCIPAL_NAME + " as " + val.toString());
                        }
                    }

                    obj = buildResourceObject(asr.getSearchResult().getAttributes(), schema, adminContext, identity, buildPartialRO);

                    // The admin connection's environment is kept and reused for the user bind
                    // after the admin context is closed. It stays null only when nothing was
                    // found, and that case throws at the check below before env is touched.
                    env = adminContext.getEnvironment();

                    //closing admin connection
                    closeContext(adminContext);
                    adminContext = null;
                }
                // Mapped to ObjectNotFoundException by the catch below.
                if (obj == null)
                    throw new NameNotFoundException();

                if (ADUtil.isMSAGMSAAccount(obj)) {
                    throw new ConnectorException("Pass-through authentication is not supported for MSA/GMSA accounts");
                }

                // Disabled accounts are rejected before any bind, so their password is never
                // tested.
                if (obj.get("IIQDisabled") != null && (Boolean) obj.get("IIQDisabled")) {
                    _log.warn(() -> get_requestID() + " Authentication cannot be processed with disabled accounts: " + userName);
                    throw new AuthenticationFailedException(new Message("passthrough_account_disabled", new Object[0]));
                }


                try {

                    _log.debug(() -> get_requestID() + " Authenticating the user using the received credentials");

                    if (password != null) {
                        env.put(Context.SECURITY_CREDENTIALS, password);
                    }

                    if (Util.isNotNullOrEmpty(userName)) {
                        // The bind uses the resolved identity, not the name as typed, so a
                        // DOMAIN\name input still binds with the entry's identity.
                        env.put(Context.SECURITY_PRINCIPAL, obj.getIdentity());
                    }

                    // Connection pooling is turned off so that this bind with the user's
                    // credentials opens its own connection rather than reusing a pooled one.
                    env.put("com.sun.jndi.ldap.connect.pool", "false");

                    // Checking if SASL enabled
                    if (env.get(Context.SECURITY_AUTHENTICATION) != null &&
                            ADUtil.isSASLEnabled(env.get(Context.SECURITY_AUTHENTICATION).toString())) {

                        // SASL binds need the userPrincipalName read during the search. A plain
                        // Exception here falls to the last catch and becomes a ConnectorException.
                        if (Util.isNullOrEmpty(userPrincipalName)) {
                            throw new Exception("User's pricipal name not found in AD database. User is " + obj.getIdentity());
                        }

                        // The SASL config is first set up with no mechanism, then set up again
                        // here with the one from the admin environment.
                        initConnectorConfigForSASLCommunication(false, Util.otos(env.get(Context.SECURITY_AUTHENTICATION)));

                        authContext = ConnectionManager.createSaslContext(
                                userPrincipalName,
                                password,
                                getADApplicationConfig(),
                                getService(true, false),
                                ADUtil.getServerAddressFromUrl((String) env.get(Context.PROVIDER_URL)),
                                env, getKerberosSASLConnectionOptions());
                    } else {
                        //default authentication flow
                        authContext = new InitialLdapContext(env, null);
                    }

                } finally {
                    closeContext(authContext);
                    authContext = null;
                }

                processROForIDN(obj);
            } catch (AuthenticationException e) {
                if (Util.isNotNullOrEmpty(userName)) {
                    // This may throw ExpiredPasswordException first; otherwise the failure is
                    // reported as AuthenticationFailedException.
                    checkForExpiredPasswordException(null, userName, obj, e);
                }

                _log.error(() -> get_requestID() + " Error occurred while authenticating User " + userName + ". Failed to Authenticate the user ", e);
                throw new AuthenticationFailedException(e);
            } catch (NameNotFoundException e) {
                _log.info(() -> get_requestID() + " Error occurred while authenticating User. User with username:" + userName + " was not found");
                throw new ObjectNotFoundException("Authentication Exception : ObjectNotFound " + userName);
            }  catch (NamingException e) {
                // Reached only by naming errors other than authentication failures and missing
                // entries, which are caught first.
                _log.error(() -> get_requestID() + " Error occurred while authenticating User " + userName, e);
                throw new ConnectorException(e);
            } catch (ConnectorException e) {
                _log.error(() -> get_requestID() + " Authentication failed for: " + userName + " ", e);
                // Rethrown unchanged, for example the MSA/GMSA rejection above.
                throw e;
            } catch (Exception e) {
                _log.error(() -> get_requestID() + " Error occurred while authenticating User: " + userName + " " , e);
                // Error text is matched as a string. "password has expired" is matched in any case
                // and carries the resource object. The two pre-authentication texts are matched
                // case-sensitively.
                if (e.getMessage().toLowerCase().contains("password has expired")) {
                    ExpiredPasswordException expEx = new ExpiredPasswordException(userName);
                    expEx.setResourceObject(obj);
                    throw expEx;
                } else if(e.getMessage().contains("Pre-authentication information was invalid (24)") || e.getMessage().contains("Clients credentials have been revoked")){
                    throw new AuthenticationFailedException(e);
                }

                throw new ConnectorException(e);
            }

            if (null != obj) {
                _log.info(() -> get_requestID() + " Authentication successfully complete for: " + userName + ", application name: " + getApplication().getName());
            }
            this._isAuthFlow = false;
            return obj;
        } else {
            // Both username and password must be non-empty.
            _log.error(() -> get_requestID() + " FATAL:: Required parameters for PTA not present.");
            throw new AuthenticationFailedException("Username or password cannot have null or empty value");
        }
    }

    /**
     * Method to find and return the containers where the particular username is located
     *
     * @param userName : Source username for which authentication needs to be performed (DN or MSDS pricipalname)
     * @return : A map of containers where the user is located with respective filters
     * @throws SchemaNotDefinedException
     */
    private Map<String, String> getAuthenticationContainers(String userName) throws SchemaNotDefinedException {
        Map<String, String> containerList = new HashMap<>();

        //get all domain config details
        Map<String, DomainConfig> domainDNToDomainConfMap = this.getADApplicationConfig().getDomainDNToDomainConfigMap();

        // whether the search should cover the configured containers
        boolean searchInContainers = this.getBooleanAttribute("searchInContainers");

        // account schema of the application
        Schema schema = getApplication().getAccountSchema();

        // Handling for msDS-PrincipalName conversion
        if (userName.contains("\\") && !userName.toLowerCase().contains("dc=") && getAuthSearchAttrs().contains(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME)) {
            // Taken only when the name holds a backslash, holds no "dc=", and msDS-PrincipalName
            // is one of the authentication search attributes.
            _log.debug(() -> get_requestID() + " Username: " + userName + " is in the form of msDS-PrincipalName");

            // The regex "\\\\" matches one literal backslash, so "SALES\jdoe" splits into "SALES"
            // and "jdoe".
            String[] temp = userName.split("\\\\");

            // dn of domain config
            String strDN = "DC=" + temp[0];

            if (!Util.isEmpty(domainDNToDomainConfMap)) {
                for (String domainDN : domainDNToDomainConfMap.keySet()) {
                    // A case-insensitive prefix match: "DC=SALES" matches "DC=sales,DC=local". The
                    // first match wins.
                    if (domainDN.toLowerCase().startsWith(strDN.toLowerCase()) ) {
                        containerList.putAll(getConainerListForDN(schema, domainDN, searchInContainers));
                        break;
                    }
                }
            }
        } else if (userName.toLowerCase().contains("dc=") && getAuthSearchAttrs().contains(ADLDAPConnector.ATTR_DN)) {
            // Taken only when the name contains "dc=" and DN is one of the authentication search
            // attributes. The domain is derived from the DN itself.
            _log.debug(() -> get_requestID() + " Username: " + userName + " is in the form of distinguished name");

            // the user name to resolve is exact DN
            containerList.putAll(getConainerListForDN(schema, getDomainDNFromSearchDN(userName), searchInContainers));

        } else {

            // no domain could be resolved from the username
            containerList.putAll(getConainerListForDN(schema, null, searchInContainers));

        }

        // Handling for IIQ 6.3 app config parameters
        if (Util.isEmpty(containerList)) {
            // Fallback when no container was resolved: the account schema's searchDN is used with
            // its iterateSearchFilter.
            _log.debug(() -> get_requestID() + " Application configuration is of type 6.3 IdentityIQ version.");
            Schema accountSchema = getSchema("account");
            String baseDn = (String) getSchemaConfig(accountSchema, "searchDN");
            String baseIterateSearchFilter = (String) getSchemaConfig(accountSchema, "iterateSearchFilter");

            if (Util.isNotNullOrEmpty(baseDn))
                containerList.put(baseDn, baseIterateSearchFilter);
        }
        // May be empty when no searchDN is configured.
        return containerList;
    }

    //</editor-fold>

    /**
     * Search in the containers for valid user accounts
     *
     * @param userName         - Username/User Id
     * @param containerList    - containers to search(if required)
     * @return - Authenticated User context
     * @throws SchemaNotDefinedException
     * @throws ConnectorException
     * @throws ServiceUnavailableException
     * @throws NamingException
     * @throws InvalidNameException
     */
    private Map<String, AuthenticationSearchResult> findUserInContainers(final String userName, final Map<String, String> containerList) throws SchemaNotDefinedException, ConnectorException, ServiceUnavailableException, NamingException, InvalidNameException {

        if (!Util.isEmpty(containerList)) {
            _log.debug(() -> get_requestID() + " " + containerList.keySet());
        }
        boolean searchInContainers = getBooleanAttribute("searchInContainers");
        if (searchInContainers) {
            _log.debug(() -> get_requestID() + " Searching user in the containers");
        } else {
            _log.debug(() -> get_requestID() + " Searching users in the containers is not configured for PTA operation in the application: " + getApplication().getName());
        }
        String searchFilter = null;
        Callable<Map> task;


        String tempUserName = userName;
        if (userName.contains("\\") && !userName.toLowerCase().contains("dc=") && getAuthSearchAttrs().contains(ATTR_MSDS_PRINCIPAL_NAME)) {
            String[] temp = userName.split("\\\\");
            tempUserName = temp[1];
        }

        // With exactly one container, the search runs inline on this thread and no task is queued.
        // skipIterateSearchFilterInPTA turns this path off.
        boolean isSingleSearchDN = 1 == containerList.size();
        if (getBooleanAttribute("skipIterateSearchFilterInPTA")) {
            _log.debug(() -> get_requestID() + " Skipping iterate search filter in PTA");
            isSingleSearchDN = false;
        }

        String searchDN;
        String forestName;
        String domainDN;
        String iterateSearchfilter;
        List<String> domainsProcessed;
        List<String> forestsProcessed;
        // createAuthSearchString escapes the name, so filter metacharacters in the user name
        // cannot change the filter's structure.
        searchFilter = createAuthSearchString(tempUserName);

        domainsProcessed = new ArrayList<String>();
        forestsProcessed = new ArrayList<String>();

        List<Callable<Map>> callables = new ArrayList<>();
        Map<String, AuthenticationSearchResult> results = new HashMap<String, AuthenticationSearchResult>();
        RPCService service = getService(true, false);

        // Formulate the search context for searching user based on USERID in each
        // search dn
        for (final Iterator contexts = Util.safeIterable(containerList.keySet()).iterator(); contexts.hasNext(); ) {
            String finalSearchFilter = null;
            forestName = null;
            String tempSearchDN = (String) contexts.next();
            searchDN = tempSearchDN;
            SearchDNConfig searchDNConfObject = getADApplicationConfig().getSearchDNConfigFromName(tempSearchDN);
            domainDN = tempSearchDN;
            if (null != searchDNConfObject) {
                forestName = searchDNConfObject.getForestName();
                domainDN = searchDNConfObject.getDomainDN();
                // If neither flag is set and there are several DNs, the search is widened to the
                // domain DN so each domain is searched once rather than once per container.
                if (Util.isNotNullOrEmpty(domainDN) && !searchInContainers && !isSingleSearchDN) {
                    searchDN = domainDN;
                }

            }
            // A domain that already has a queued task is skipped. This keeps one search per
            // domain.
            if (Util.isNotNullOrEmpty(domainDN) && domainsProcessed.contains(domainDN)) {
                continue;
            }
            // PTA operation: combine the container's iterate search filter with the auth search filter
            if (searchInContainers || isSingleSearchDN) {
                // On this path searchDN still equals the container key, so the lookup finds that
                // container's own filter.
                iterateSearchfilter = containerList.get(searchDN);

                if (Util.isNotNullOrEmpty(iterateSearchfilter)) {
                    // A bare filter is wrapped. For example, "objectClass=user" becomes
                    // "(objectClass=user)" before being ANDed with the auth filter as
                    // "(&(objectClass=user)<authFilter>)".
                    if (!iterateSearchfilter.startsWith("(") && !iterateSearchfilter.endsWith(")")) {
                        iterateSearchfilter = "(" + iterateSearchfilter + ")";
                    }
                    if (Util.isNotNullOrEmpty(searchFilter)) {
                        finalSearchFilter = "(&" + iterateSearchfilter + searchFilter + ")";
                        final String loggingFilter = finalSearchFilter;
                        _log.debug(() -> get_requestID() + " IterateSearchFilter combined with authSearchFilter : " + loggingFilter);
                    } else {
                        finalSearchFilter = iterateSearchfilter;
                    }
                } else {
                    finalSearchFilter = searchFilter;
                }
            } else {
                finalSearchFilter = searchFilter;
            }
            final String loggingDN = searchDN;
            final String loggingFilter = finalSearchFilter;
            if (isSingleSearchDN) {
                _log.info(() -> get_requestID() + " Performing single search DN search for the user: " + userName + " in the domain: " + loggingDN + " with filter: " + loggingFilter);
                results.putAll(searchInScopeUser(userName, searchDN, finalSearchFilter, false, false, containerList, service));
            } else {
                // Container searches, and searches forced onto a domain controller, get one task
                // per DN and never go through the forest.
                if (searchInContainers || getBooleanAttribute("useDomainControllerForAuthentication")) {
                    _log.info(() -> get_requestID() + " Preparing for user search in the domain: " + loggingDN + " for user: " + userName + " with filter: " + loggingFilter);
                    task = getSearchUserTask(userName, null, searchDN, finalSearchFilter, false, false, containerList, service);
                    callables.add(task);
                } else {
                    // Only one forest-wide task is created per forest.
                    if (Util.isNotNullOrEmpty(forestName) && forestsProcessed.contains(forestName)) {
                        continue;
                    }
                    final String loggingForest = forestName;
                    _log.info(() -> get_requestID() + " Preparing for user search in the forest: " + loggingForest + " for user: " + userName + " with filter: " + loggingFilter);
                    ForestConfig forest = getADApplicationConfig().getForestFromName(forestName);
                    if (null != forest && ADUtil.isValidForestConfig(forest)) {
                        task = getSearchUserTask(userName, forestName, searchDN, finalSearchFilter, true, false, containerList, service);
                        callables.add(task);
                        forestsProcessed.add(forestName);
                    } else {
                        _log.warn(() -> get_requestID() + " Using fallback for invalid forest configuration for forest: " + loggingForest);
                        // If the forest config is missing or invalid, the search falls back to a
                        // plain search of this DN.
                        task = getSearchUserTask(userName, null, searchDN, finalSearchFilter, false, false, containerList, service);
                        callables.add(task);
                    }
                }

                // With searchInContainers, domains are never recorded, so several containers in
                // the same domain each get their own task.
                if (!searchInContainers) {
                    domainsProcessed.add(domainDN);
                }
            }
        }
        if (!Util.isEmpty(callables)) {
            _log.info(() -> get_requestID() + " Starting concurrent user search for user: " + userName);
            // This replaces results instead of merging. That is safe because the inline path never
            // queues tasks.
            results = searchUserConcurrently(callables);
        }
        // More than one match is treated as ambiguous. Every returned context is closed before
        // failing so none are left open.
        if (results.size() > 1) {
            for (AuthenticationSearchResult asr : results.values()) {
                closeContext(asr.getContext());
                asr.setContext(null);
            }
            throw new ConnectorException("ERROR:: Multiple matches found during the search");
        }

        return results;
    }

    private Map searchUserConcurrently(List<Callable<Map>> callables) throws ConnectorException {

        // Initialise the response
        ExecutorService executorService = null;
        Map result = new HashMap();
        List<String> exceptions = new ArrayList<String>();
        try {
            int configMaxThreads = getIntAttribute("maxThreads");
            // A non-positive maxThreads falls back to 4 threads.
            int numThreads = configMaxThreads > 0 ? configMaxThreads : 4;
            executorService = Executors.newFixedThreadPool(numThreads);

            List<Future<Map>> futures = null;
            try {
                // invokeAll blocks until every task is done. If it is interrupted, futures stays
                // null, nothing is collected, and an empty map is returned.
                futures = executorService.invokeAll(callables);
            } catch (InterruptedException e) {
                _log.error(() -> "FATAL: Error while executing executor for searching user", e);
            }
            // Get all the results
            for (Future<Map> future : Util.safeIterable(futures)) {
                try {
                    if (!Util.isEmpty(future.get())) {
                        result.putAll(future.get());
                    }
                } catch (Exception e) {
                    // Task failures are kept but only reported when no task found anything. One
                    // success hides the other failures.
                    exceptions.add(e.getMessage());
                }
            }
        } finally {
            if (null != executorService) {
                // Each call owns its pool, and the pool is shut down even on failure. Nested
                // fallback searches create their own pool.
                executorService.shutdown();
            }
        }
        if (!Util.isEmpty(exceptions) && Util.isEmpty(result)) {
            StringBuilder errorBuilder = new StringBuilder();
            int errorCount = 0;
            for (String m : exceptions) {
                // Messages are numbered from 0. For example: "[Count: 0] a[Count: 1] b".
                errorBuilder.append("[Count: ").append(errorCount++).append("] ").append(m);
            }
            throw new ConnectorException("Failed to find user: " + errorBuilder.toString());
        }
        return result;
    }

    private Callable<Map> getSearchUserTask(String userName, String forestName, String searchDN, String searchFilter, boolean searchInForest, boolean skipGCContext, Map<String, String> containerList, RPCService service) {

        Callable<Map> task;
        task = new Callable<Map>() {

            public Map<String, AuthenticationSearchResult> call() throws Exception {
                Map<String, AuthenticationSearchResult> results = new HashMap<String, AuthenticationSearchResult>();
                try {
                    if (searchInForest) {
                        _log.debug(() -> "Thread searching in forest : " + forestName);
                    } else {
                        _log.debug(() -> "Thread searching in container : " + searchDN);
                    }
                    results.putAll(searchInScopeUser(userName, searchDN, searchFilter, searchInForest, skipGCContext, containerList, service));
                } catch (Exception ex) {
                    // Only forest-wide searches fall back. Failures in other searches propagate
                    // and surface through the caller's Future.
                    if (!searchInForest) {
                        throw ex;
                    }
                    _log.info(() -> "Failed to search in : " + forestName + " Reason : " + ex.getCause() + " Retrying with the corresponding searchDNs");
                    List<Callable<Map>> callables = new ArrayList<Callable<Map>>();
                    List<String> domainsProcessed = new ArrayList<String>();
                    boolean doNotUseContext = false;
                    /*
                     * Whenever a failure occurs without context termination our iteration on search should be stopped. So do not use the context for search
                     */
                    if (ex instanceof ConnectorException) {
                        // After a ConnectorException the fallback tasks are created with
                        // skipGCContext set.
                        doNotUseContext = true;
                    }
                    for (String searchDN : Util.safeIterable(containerList.keySet())) {
                        SearchDNConfig config = getADApplicationConfig().getSearchDNConfigFromName(searchDN);
                        // One fallback task is created per distinct domain of the failed forest.
                        // Domain DNs are compared in lower case, so case variants count as one
                        // domain.
                        if (forestName.equalsIgnoreCase(config.getForestName()) && !domainsProcessed.contains(config.getDomainDN().toLowerCase())) {
                            _log.debug(() -> "Fallback callable created for forest : " + forestName + " with baseDN : " + config.getDomainDN() + " and filter : " + searchFilter);
                            Callable<Map> task = getSearchUserTask(userName, null, config.getDomainDN(), searchFilter, false, doNotUseContext, containerList, service);
                            callables.add(task);
                            domainsProcessed.add(config.getDomainDN().toLowerCase());
                        }
                    }
                    if (!Util.isEmpty(callables)) {
                        // These fallback searches run on a new pool started from inside a pool
                        // thread. If none match the forest, the empty results map is returned.
                        results = searchUserConcurrently(callables);
                    }
                }
                return results;
            }
        };
        return task;
    }

    /**
     * Searches the user with the given filter and returns the entries that lie under one of the
     * configured containers, keyed by their DN. A lost connection is retried once.
     */
    private Map<String, AuthenticationSearchResult> searchInScopeUser(String userName, String searchDN,
            String searchFilter, boolean searchInForest, boolean skipGCContext, Map<String, String> containerList,
            RPCService service) throws ConnectorException, ServiceUnavailableException, NamingException,
            InvalidNameException {
        // Keyed by DN, so an entry found both before and after a retry appears only once.
        Map<String, AuthenticationSearchResult> results = new HashMap<>();
        NamingEnumeration entry = null;
        LdapContext adminContext = null;
        DomainConfig domainConf = this.getADApplicationConfig()
                .getDomainConfigFromDomainDN(this.getDomainDNFromSearchDN(searchDN));
        SearchControls ctls = this.getSearchControls("account", null);
        try {
            adminContext = createContextForAuthentication(domainConf.getDomainDN(), domainConf.getForestName(),
                    service, searchInForest, skipGCContext);
            // A forest-wide search uses an empty name so it starts at the root of the context;
            // otherwise the search is limited to searchDN.
            entry = search(adminContext, searchInForest ? new CompositeName() : getCompositeName(searchDN),
                    searchFilter, ctls);
            while (hasMore(entry)) {
                SearchResult sr = (SearchResult) entry.next();
                if (isUserInScope(userName, sr, containerList)) {
                    // Each result keeps a reference to adminContext, which is why the context must
                    // stay open while results are handed out.
                    results.put(sr.getNameInNamespace(), new AuthenticationSearchResult(sr, adminContext));
                }
            }
        } catch (ServiceUnavailableException ce) {
            String loggingURL = getURLFromContext(adminContext);
            _log.info(() -> get_requestID() + " Caught ServiceUnavailableException while trying to read from : "
                    + searchDN + " - " + loggingURL + " - " + ce.getMessage());
            closeContext(adminContext);
            adminContext = null;
            _log.info(() -> get_requestID() + " Attempting again to create context");
            LdapContext ctxTemp = createContextForAuthentication(domainConf.getDomainDN(),
                    domainConf.getForestName(), service, searchInForest, skipGCContext);
            if (ctxTemp == null) {
                throw ce;
            }
            adminContext = ctxTemp;
            entry = search(adminContext, searchInForest ? new CompositeName() : getCompositeName(searchDN),
                    searchFilter, ctls);
            while (hasMore(entry)) {
                SearchResult sr = (SearchResult) entry.next();
                if (isUserInScope(userName, sr, containerList)) {
                    results.put(sr.getNameInNamespace(), new AuthenticationSearchResult(sr, adminContext));
                }
            }
            _log.debug(() -> get_requestID() + " Successfully connected after retry.");
        } finally {
            closeEnumeration(entry);
            entry = null;
            // the context is kept open only when it is handed out with the results
            if (Util.isEmpty(results)) {
                closeContext(adminContext);
                adminContext = null;
            }
        }
        return results;
    }

    /**
     * Checks whether the found entry lies under one of the given containers and, for
     * DOMAIN\\user style names, whether its msDS-PrincipalName matches the user name.
     */
    private boolean isUserInScope(String userName, SearchResult sr, Map<String, String> containerList)
            throws NamingException, SchemaNotDefinedException {
        boolean ismsDS_PrincipalNameAuthAttr = userName.contains("\\") && !userName.toLowerCase().contains("dc=")
                && getAuthSearchAttrs().contains(ATTR_MSDS_PRINCIPAL_NAME);
        boolean inScope = false;
        String identity = sr.getNameInNamespace();
        // The first matching container wins. An empty container map leaves every entry out of
        // scope.
        for (String container : Util.safeIterable(containerList.keySet())) {
            // This is a case-insensitive substring match on the whole DN, with spaces removed from
            // the container only. It does not require the container to be a suffix of the DN.
            if (identity.toLowerCase().indexOf(ADUtil.removeSpacesFromDN(container.toLowerCase())) != -1) {
                _log.info(() -> get_requestID() + " Found user under :" + container);
                inScope = true;
                break;
            }
        }
        if (inScope && ismsDS_PrincipalNameAuthAttr) {
            javax.naming.directory.Attributes ldapAttrs = sr.getAttributes();
            Attribute attr = ldapAttrs.get(ATTR_MSDS_PRINCIPAL_NAME);
            Object val = (attr == null) ? null : attr.get();
            // A missing msDS-PrincipalName counts as a mismatch, so such an entry is dropped.
            if (val == null || !val.toString().equalsIgnoreCase(userName)) {
                inScope = false;
            }
        }
        return inScope;
    }

    /**
     * Creates the context used for authentication: the global catalog first (unless disabled),
     * then the domain settings, then the default connection.
     */
    private LdapContext createContextForAuthentication(String domainDN, String forestName, RPCService service,
            boolean useOnlyGC, boolean skipGCContext) throws ConnectorException {
        LdapContext context = null;
        ConnectorException connException = null;
        // Order of attempts: global catalog, then domainSettings, then the default connection.
        // Each later step runs only while no context has been obtained.
        if (!getBooleanAttribute("useDomainControllerForAuthentication") && !skipGCContext) {
            try {
                _log.debug(() -> get_requestID() + " Creating context for authentication using forest : "
                        + forestName);
                ForestConfig forestConfig = this.getADApplicationConfig().getForestFromName(forestName);
                // If the forest is not in the application config, a forest config is built from
                // the GC attributes.
                if (forestConfig == null) {
                    forestConfig = ADUtil.populateForestConfigFromGCAttributes(this);
                }
                context = ConnectionManager.connectGC(forestConfig, this.getADApplicationConfig(), service,
                        getKerberosSASLConnectionOptions());
            } catch (ConnectorException ex) {
                // For a forest-wide search only the GC can answer, so its failure is not masked by
                // falling back to a domain controller.
                if (useOnlyGC) {
                    throw ex;
                }
                _log.info(() -> get_requestID()
                        + " Failed to create GC context. Retrying with Domain Controller context");
                connException = ex;
            }
        }
        if (isDomainSettingDefined() && context == null) {
            try {
                context = createContextForDN(domainDN, true, service);
            } catch (ConnectorException ex) {
                _log.error(() -> get_requestID() + " Failed to create context using domainSettings info ", ex);
                connException = ex;
                _log.warn(() -> "Failed to create context using domainSettings info " + ex.getMessage());
            }
        }
        if (context == null) {
            try {
                context = connect();
            } catch (ConnectorException ex) {
                // Only the last failure is kept and rethrown. An earlier GC or domainSettings
                // exception is lost when a later step also fails.
                connException = ex;
            }
        }
        if (context == null) {
            if (connException != null) {
                throw connException;
            }
            throw new ConnectorException("Failed to connect to server, could not authenticate user");
        }
        // When groups are identified by GUID, the extended DN control is added so that returned
        // DNs carry the object GUID.
        if (ADUtil.isNativeIdentityGUID(getApplication().getSchema("group"))) {
            ADUtil.addControlsToTheLDAPContext(context,
                    new ArrayList<>(Arrays.asList(new Control[]{ExtendedDN.getExtendedDNControl()})));
        }
        return context;
    }

	private static Map<Integer, String> getUserAccessControlMap() 
	{
		// The map is built lazily once, under the class lock. The null test is repeated inside the
		// lock so that two threads cannot both build it.
		if(_userControlMap == null)
		{
			synchronized (ADLDAPConnector.class)
			{
				
				if(_userControlMap == null)
				{								

					Map<Integer, String> map = new HashMap<Integer, String>();
				
					// Each key is a single bit of the userAccountControl value, given here in
					// decimal or hex. For example, 512 is 0x200 and 0x10000 is 65536.
					map.put(1, "Login Script Executable");
					map.put(2, "User Account is Disabled");
					map.put(8, "Home Directory Required");
					map.put(16, "Account is Locked Out");
					map.put(32, "Password Not Required");
					map.put(64, "Password Cannot Change");
					map.put(128, "Encrypted Text Password Allowed");
					map.put(256, "Temporary Duplicate Account");
				    map.put(512, "Normal User Account");	
					map.put(2048, "Interdomain Trust Account");
					map.put(0x1000, "Workstation Trust Account");
					map.put(0x2000, "Server Trust Account");
					map.put(0x10000, "Password Cannot Expire");
					map.put(0x20000, "MNS Logon Account");
					map.put(262144, "Smartcard Required");
					map.put(524288, "Trusted for Delegation");
					map.put(1048576, "Not Delegated");  
					map.put(2097152, "Use Data Encryption Standard (DES) Encryption"); 
					map.put(4194304, "Pre-authentication Not Required");
					map.put(8388608, "Password Expired");
					map.put(16777216, "Trusted to Authenticate for Delegation");		
					_userControlMap = map;
					
				}
			}
		}
		return _userControlMap;
	}
   
    /**
     * Creates an Active Directory Connection using the application and connector parameters. 
     * @param application Active Directory Application
     * @throws GeneralException
     * @see LDAPConnector#LDAPConnector(Application)
     */
    public ADLDAPConnector(Application application) throws GeneralException {

    	// The application is filtered before the superclass sees it, so LDAPConnector initialises
    	// without the empty configurations.
    	super(filterApplicationForEmptyConfigurations(application));
        this._setAttributeLevelResult = false;
    	this.isReqFailedToGetNetBIOSName = false;
        // ADApplicationConfig receives this connector, so it can only be created after super() has
        // returned.
        this.setADApplicationConfig(new ADApplicationConfig(application,this));
        // The forest helpers are created after the application config is set on the connector.
        this._forestUtil = new ForestUtil(this);
        this._resourceForestUtil = new ResourceForestUtil(this);
    }

	/**
	 * Drops group, contact and gmsa search DN entries with an empty searchDN, then exchange
	 * entries with an empty exchangeForest. The application is changed in place and also returned.
	 */
	private static Application filterApplicationForEmptyConfigurations(Application application) {
		List<String> applicationConfigsToFilter = Arrays.asList("group", "contact", "gmsa");
		/* filters empty group, contact and gmsa search DN configurations */
		String appName = application.getName();
		applicationConfigsToFilter.stream().forEach(config -> {
			try {
				// Builds keys such as "group.searchDNs". Each key is handled in its own try block,
				// so a failure on one key does not stop the others.
				String attribute = config + "." + "searchDNs";
				_log.debug(() -> "Filtering empty " + attribute + " (if any) from the application: " + appName);
				List configs = (List) application.getAttributeValue(attribute);
				if (null != configs && !Util.isEmpty(configs)) {
					List searchDNConfigs = new ArrayList();
					boolean foundEmptyConfig = false;
					SearchDNConfig searchDNConfig = null;
					for (Object conf : configs) {
						searchDNConfig = new SearchDNConfig((Map) conf);
						if (null != searchDNConfig && Util.isNotNullOrEmpty(searchDNConfig.getSearchDN())) {
							searchDNConfigs.add(conf);
						} else {
							_log.info(() -> "Found empty " + config + " configuration from the application: " + appName);
							foundEmptyConfig = true;
						}
					}
					// The attribute is rewritten only when something was removed. For example, 3
					// entries with one blank searchDN leaves a 2-entry list. A list with no blanks
					// is left as the original object.
					if (foundEmptyConfig) {
						if (!Util.isEmpty(searchDNConfigs)) {
							application.setAttribute(attribute, searchDNConfigs);
							_log.info(() -> "Updated " +config + " configuration after filtering empty configs for application: " + appName);
						} else {
							_log.info(() -> "Received only empty configuration for " +
								config + " in the application: " + appName + ", setting: " + attribute + " to null");
							// When every entry is blank, the attribute becomes null rather than an
							// empty list.
							application.setAttribute(attribute, null);
						}
					}
				}
			} catch (Exception exception) {
				// The exception is only logged. The attribute keeps whatever value it had when the
				// failure occurred.
				_log.warn(() -> "Exception occurred while filtering empty values for " + config + "  groups for application: " + appName);
			}
		});
		try {
			_log.debug(() -> "Filtering empty exchange settings (if any) from application: " + appName);
			String exchangeSettingsAttribute = "exchangeSettings";
			List exchangeSettings = (List) application.getAttributeValue(exchangeSettingsAttribute);
			if (null != exchangeSettings && !Util.isEmpty(exchangeSettings)) {
				List filteredSearchDNConfigs = new ArrayList();
				boolean foundEmptyConfig = false;
				ExchangeConfig exchangeConfig = null;
				for (Object conf : exchangeSettings) {
					exchangeConfig = new ExchangeConfig((Map) conf, null);
					if (null != exchangeConfig && Util.isNotNullOrEmpty(exchangeConfig.getExchangeForest())) {
						filteredSearchDNConfigs.add(conf);
					} else {
						_log.info(() -> "Found empty exchange setting configuration from the application: " + appName);
						foundEmptyConfig = true;
					}
				}
				if (foundEmptyConfig) {
					if (!Util.isEmpty(filteredSearchDNConfigs)) {
						application.setAttribute(exchangeSettingsAttribute, filteredSearchDNConfigs);
						_log.info(() -> "Updated exchange setting configuration after filtering empty configs for application: " + appName);
					} else {
						_log.info(() -> "Received only empty configuration for " +
							"exchange setting in the application: " + appName + ", setting: " + exchangeSettingsAttribute + " to null");
						application.setAttribute(exchangeSettingsAttribute, null);
					}
				}
			}
		} catch (Exception exception) {
			_log.warn(() -> "Exception occurred while filtering empty values for exchange settings for application: " + appName);
		}
		return application;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see branobex.connector.LDAPConnector#getConnectorType()
	 */
	@Override
	public String getConnectorType() {
		return "Active Directory - Direct";
	}

	/**
	 * Return the attributes used to search for the account on authentication.
	 * These come from the "authSearchAttributes" setting, or the defaults when
	 * it is not set.
	 *
	 * @throws SchemaNotDefinedException
	 */
	@Override
	protected List<String> getAuthSearchAttrs() throws SchemaNotDefinedException {

		// A configured list, even an empty one, is copied and used instead of the defaults. An
		// empty setting therefore yields no search attributes. The copy keeps callers from
		// altering the stored setting.
		List<String> configured = getListAttribute("authSearchAttributes");

		List<String> attrs = new ArrayList<String>();

		if (configured != null) {
			attrs.addAll(configured);
		} else {
			attrs = getDefaultAuthAttrs();
		}

		return attrs;
	}

	/**
	 * Return the default list attributes for authenticate
	 *
	 * @return attrs
	 */
	@Override
	public List<String> getDefaultAuthAttrs() {
		// The parent may return null. sAMAccountName is added at most once, to whatever list the
		// parent returned.
		List<String> attrs = super.getDefaultAuthAttrs();

		if (attrs == null) {
			attrs = new ArrayList<String>();
		}

		if (!attrs.contains(ATTR_SAMACCOUNT_NAME)) {
			attrs.add(ATTR_SAMACCOUNT_NAME);
		}

		return attrs;
	}

	@Override
	protected String buildDefaultFilterString(String nativeType) {
		return buildDefaultFilterString(nativeType, null);
	}

	protected String buildDefaultFilterString(String nativeType, String filterFor) {
		// Non-user types search by objectClass only. User types start from the sAMAccountType
		// filter, and filterFor may replace it.
		String searchString = "(&(objectClass=" + nativeType + "))";
		if (isUserType(nativeType)) {
			/* user or person */
			/* SAMAccountType when you search for all users */
			searchString = "(sAMAccountType=805306368)";
			if (Util.isNotNullOrEmpty(filterFor)) {
				// Matching is case-insensitive. An unrecognised filterFor keeps the default user
				// filter.
				switch (filterFor.toLowerCase()) {
					case "both": searchString = "(objectCategory=Person)"; break;
					case "contact": searchString = "(&(objectCategory=Person)(objectClass=Contact))"; break;
					// Both managed service account spellings produce the same filter, which
					// matches either class.
					case "msds-groupmanagedserviceaccount":
					case "msds-managedserviceaccount":
						searchString = "(|(objectClass=msDS-ManagedServiceAccount)(objectClass=msDS-GroupManagedServiceAccount))";
						break;
				}
			}
		}
		// This copy is needed because searchString is reassigned, and the lambda can only capture
		// a variable that is never reassigned.
		String loggingSearchString = searchString;
		_log.debug(()-> get_requestID() + " SearchString: "+ loggingSearchString);
		return searchString;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see branobex.connector.LDAPConnector#getDefaultSchemas()
	 */
	@Override
	public List<Schema> getDefaultSchemas() {
		List<Schema> schemaList = super.getDefaultSchemas();

		// Group membership
		AttributeDefinition memberOf = new AttributeDefinition("memberOf", "string", "Group Membership");
		memberOf.setMultiValued(true);
		// The memberOf and objectSid definitions are the same instances in both the account and
		// group schemas.
		AttributeDefinition objectSid = new AttributeDefinition(ATTR_OBJECT_SID, "string",
				"Windows Security Identifier");

		for (Schema schema : schemaList) {
			String type = schema.getObjectType();

			// Object type matching is exact and case-sensitive. Schemas of other types are
			// returned unchanged.
			if ("account".compareTo(type) == 0) {
				schema.setNativeObjectType("User");

				/* objectGUID as identity attribute */
				schema.setIdentityAttribute(ATTR_OBJECT_GUID);
				/* sAMAccountName as display attribute */
				schema.setDisplayAttribute(ATTR_SAMACCOUNT_NAME);

				/* Remove the filtered attributes from the definitions */
				List<AttributeDefinition> defs = schema.getAttributes();
				// Filtered attributes are removed before the Active Directory attributes are
				// added. This order keeps the filter list from stripping the added definitions.
				List<AttributeDefinition> newdefs = removeDefs(defs, getUserAttrFilterList());
				schema.setAttributes(newdefs);

				// add the Active Directory specific attributes
				schema.addAttributeDefinition(memberOf);
				schema.addAttributeDefinition(objectSid);
				schema.addAttributeDefinition(new AttributeDefinition(ATTR_SAMACCOUNT_NAME, "string",
						ATTR_SAMACCOUNT_NAME));
				schema.addAttributeDefinition(new AttributeDefinition(ATTR_PRIMARY_GROUP_ID, "string",
						"RID of users primary group"));
				schema.addAttributeDefinition(new AttributeDefinition(ATTR_PRIMARY_GROUP_DN, "string",
						"DN of users primary group"));
				AttributeDefinition accountFlags = new AttributeDefinition(ATTR_ACCOUNT_FLAGS, "string",
						"List of the flags enabled on an account");
				accountFlags.setMulti(true);
				schema.addAttributeDefinition(accountFlags);
				schema.addAttributeDefinition(new AttributeDefinition(ATTR_DEPARTMENT, "string",
						"User's department"));
			} else if ("group".compareTo(type) == 0) {
				schema.setNativeObjectType("Group");
				schema.setIdentityAttribute(ATTR_OBJECT_GUID);

				/* Remove the filtered attributes from the definitions */
				List<AttributeDefinition> defs = schema.getAttributes();
				// Same order as for accounts: filter first, then add memberOf, objectSid and
				// member.
				List<AttributeDefinition> newdefs = removeDefs(defs, getGroupAttrFilterList());
				schema.setAttributes(newdefs);

				schema.addAttributeDefinition(memberOf);
				schema.addAttributeDefinition(objectSid);
				AttributeDefinition member = new AttributeDefinition("member", "string",
						"Group Members");
				member.setMultiValued(true);
				schema.addAttributeDefinition(member);
			}

		}

		return schemaList;
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        config.add(new AttributeDefinition("useSSL", AttributeDefinition.TYPE_BOOLEAN, "Use SSL during " +
                "connections", false, "false"));
        config.add(new AttributeDefinition("authorizationType", AttributeDefinition.TYPE_STRING,	"Authorization " +
                "scheme", true, "simple"));
        config.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "Connection " +
                "User", false, "cn=Admin,dc=example," +
                "dc=com"));
        config.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "Connection User's " +
                "Password"));
        config.add(new AttributeDefinition("port", AttributeDefinition.TYPE_STRING, "Port to connect", true,
                "389"));
        config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "Hostname of LDAP server",
                true, "host.example.com"));
        config.add(new AttributeDefinition("searchScope",AttributeDefinition.TYPE_STRING, "Default scope of " +
                "searches", true, "SUBTREE"));
        config.add(new AttributeDefinition("group.searchScope",AttributeDefinition.TYPE_STRING, "Default scope " +
                "of " +
                "searches", true, "SUBTREE"));
        config.add(new AttributeDefinition("searchDN",AttributeDefinition.TYPE_STRING, "Place in ldap tree to " +
        		"start searches", true, "ou=People," +
                "dc=example, dc=com"));
        config.add(new AttributeDefinition("iterateSearchFilter", AttributeDefinition.TYPE_STRING, "Optional " +
                "filter to apply when iterating over account objects."));
        config.add(new AttributeDefinition("pageSize", AttributeDefinition.TYPE_STRING, "Number of entries to " +
                "request per page from the LDAP server.", false, 
                    "100"));
        config.add(new AttributeDefinition("groupMemberSearchDN", AttributeDefinition.TYPE_STRING, "Where to " +
            "start searching when resolving user's groups membership."));
        config.add(new AttributeDefinition("filterString", AttributeDefinition.TYPE_STRING, "BranoBex Filter " +
                "which can filter object after the've been returned from the underlying "));
        config.add(new AttributeDefinition("groupMemberFilterString", AttributeDefinition.TYPE_STRING, "Filter " +
            "string template for querying group membership. (e.g. (&(objectClass=$(objectClass)" +
            "($(memberAttribute)=$(identity)))) )"));

        AttributeDefinition searchAttributes = new AttributeDefinition("authSearchAttributes",
                AttributeDefinition.TYPE_STRING,
                "Attribute that will be used when authenticating to this application using pass-through " +
                        "authentication",
                false, getDefaultAuthAttrs());

        searchAttributes.setMulti(true);
        config.add(searchAttributes);
        
        // The "user" removal below runs after removeDefs, so it applies to whatever list the
        // filter leaves behind.
        config = removeDefs(config, getConfigAttrFilterList());
        
        // drop the first "user" connector config argument
        for (int i = 0; i < config.size(); i++) {
            // Only the first definition named "user" is removed. The loop breaks right after
            // removing it, so shifting indexes never matter, and any later "user" entries stay.
            if ("user".equals((config.get(i)).getInternalOrName())) {
                config.remove(i);
                break;
            }
        }

        //Include primaryGroupSearchDN
        config.add(new AttributeDefinition("primaryGroupSearchDN", AttributeDefinition.TYPE_STRING,
                "Where to start searching in the tree when resolving user's primary group " +
                        "membership."));
        
        return config;
    }

	@Override
    protected branobex.object.ResourceObject buildObject(LdapContext context, javax.naming.directory.Attributes attrs,
            Schema schema, String identity) throws ConnectorException {

        _log.debug(() -> String.format("%s Starting buildObject operation for: %s", get_requestID(), identity));

        branobex.object.ResourceObject obj = null;
        try {
			initADApplicationConfig();

            // The choice between multi-forest and single-forest building depends on
            // initADApplicationConfig having run first.
            if(isMultiForest())
                obj = buildObjectMultiForest(context, attrs, schema, identity);
            else
                obj = buildObjectSingleForest(context, attrs, schema, identity);

        } catch (Exception exp) {
            _log.error(() -> {
                StringBuilder bldr= new StringBuilder();
                bldr.append(get_requestID())
                .append(" buildObject failed for identity: " + identity);

                return bldr.toString();
            });
            // The failure is logged with the identity only and then rethrown unchanged.
            throw exp;
        }
		
		  // Shadow account attributes are processed only for account objects, and only when a
		  // resource forest is configured.
		  if ("account".equalsIgnoreCase(schema.getObjectType()) && null != obj
		  && getResourceForestUtility().isResourceForestConfigured()) {
		  getResourceForestUtility().processShadowAccountAttibutes(identity, schema,
		  obj); }
		 

        // Shared mailbox membership is added only when the preloaded user map is non-empty. The
        // attribute is set only when the user has at least one mailbox.
        if("account".equalsIgnoreCase(schema.getObjectType()) && null != obj && getSharedMailboxUtil() != null && !Util.isEmpty(_preLoadedUsersShMbx)){

            //add the shared mailboxes the user is a member of
            List<String> listOfShareMbx = getUsersSharedMailboxes(obj);
            if(!Util.isEmpty(listOfShareMbx))
                obj.put("memberOfSharedMailbox", listOfShareMbx);
        }
		
		  //objectGUID as identity: use the native value, and a plain DN for display
		   
		  if (null != obj && ATTR_OBJECT_GUID.equalsIgnoreCase(schema.getIdentityAttribute())) {
			   
			// identity attribute value is null then use uid attribute value for the identity attribute 
		   Object identityAttr = obj.getAttribute(schema.getIdentityAttribute());
		    // If the objectGUID value is missing, uid is used instead. A non-String value here
		    // fails the cast.
		    if(identityAttr == null){
		     identityAttr = obj.getAttribute("uid");
		    }
		    obj.setIdentity((String)identityAttr); 
		    if (Constants.ADOOTBAttrsHelper.isAttrPresentINDNTypes(schema.getDisplayAttribute())) {
				String displayNameStr = obj.getDisplayName();
				// An extended-form DN used as the display name is reduced to its plain DN.
				if (ExtendedDN.isTypeExtendedDN(displayNameStr)) {
					ExtendedDN extendedDN = new ExtendedDN(displayNameStr);
					displayNameStr = extendedDN.getDn();
					obj.setDisplayName(displayNameStr);
				}
			}
		  }
		 

        // Under the extended DN control a DN identity comes in the extended form: keep the plain DN.
        if (null != obj && ExtendedDN.isTypeExtendedDN(obj.getIdentity())) {
            obj.setIdentity(new ExtendedDN(obj.getIdentity()).getDn());
        }

        // sIDHistory is dropped unless the schema declares it.
        if(null != obj && !schema.getAttributeNames().contains("sIDHistory")) {
            obj.remove("sIDHistory");
        }

        _log.debug(() -> String.format("%s buildObject operation completed for: %s", get_requestID(), identity));
        return obj;
    }

    /**
     * @param noThrow if true, a failure returns null instead of throwing
     * @return connection to resource
     * @throws ConnectorException
     */
    public RPCService getService(boolean noThrow, boolean performInit) throws ConnectorException {

        RPCService service= null;

        try {
            service= super.getService(performInit);
        }
        catch (Exception ex) {
            // When noThrow is true, any failure is swallowed and null is returned.
            if (!noThrow) {
                throw ex;
            }
        }

        return service;
    }

    @Override
    public branobex.object.ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException,
    		ConnectorException {
	    	LoggerUtil.setOperation(LoggerUtil.opGetObject);
	        try {
				initADApplicationConfig();
	        } catch (ConnectorException exp) {
	            _log.error(() -> get_requestID() + " Exception occurred while initializing the AD application ", exp);
	            throw exp;
	        }
	        if (!Util.isEmpty(options)) {
	    		String tempDN = (String) options.get(ATTR_DN);
	    		// A DN that ADUtil.deletedObjectDN flags is removed from options, so
	    		// getDistinguishedName does not receive it.
	    		if (ADUtil.deletedObjectDN(tempDN)) {
	    			options.remove(ATTR_DN);
	    		}
	    	}

        // resolve the DN for the identity, which may be an objectGUID
        final boolean isOptionsNull = (null == options);
        // A temporary map lets getDistinguishedName report fetchedDNFromManagedSystem even when
        // the caller passed null.
        if (isOptionsNull) {
            options = new HashMap<String, Object>();
        }

            boolean fetchedDNFromManagedSystem= false;
            String distinguishedName= getDistinguishedName(identity, options);

            // The flag is read and then removed, so it is not forwarded to the lookups below.
            if (options.containsKey("fetchedDNFromManagedSystem")) {
                fetchedDNFromManagedSystem= Util.otob(options.get("fetchedDNFromManagedSystem"));
                options.remove("fetchedDNFromManagedSystem");
            }

            // The caller's null options are restored, so the lookups receive null just as the
            // caller passed it.
            if (isOptionsNull)
                options= null;

        	//strip extra spaces from the DN, keeping its case
        	distinguishedName = removeSpacesFromDNWithoutCaseChange(distinguishedName);
        	
        	
            // Foreign security principals yield null instead of an object.
            if(getUtility().isForeignUser(distinguishedName)) {
                String logDNString = distinguishedName;
                _log.debug(() -> get_requestID() + " Dropping RO " + logDNString + " as it is FSP");
                return null;
            }

            branobex.object.ResourceObject ro = null;
            try {

                //If the object type is sharedMailbox
                if (Util.isNotNullOrEmpty(objectType) && "sharedMailbox".equalsIgnoreCase(objectType.trim())) {

                    // Shared mailboxes are looked up by the raw identity, not by the resolved DN.
                    final SharedMailboxUtil smbUtil = new SharedMailboxUtil(this, this.getService());
                    if (null != smbUtil) {
                        ro = smbUtil.getObject(identity, options);
                    }
                }

                else {
                    ro = super.getObject(objectType, distinguishedName, options);
                }
            }//END - try block
            catch (ObjectNotFoundException exp) {

                //Unless this is an account looked up by an objectGUID whose DN was not fetched
                //from the managed system, report the exception and rethrow it
                if (!ADUtil.isObjectGUID(identity) || fetchedDNFromManagedSystem ||
                        !"account".equals(objectType) ||
                        !ADUtil.isNativeIdentityGUID(getSchema("account")))  {
                	
                	StringBuilder errorMsgBuilder = new StringBuilder();
                	errorMsgBuilder.append(get_requestID())
                	.append(" getObject operation failed for: ");
                	if(ADUtil.isObjectGUID(identity)) {
                		errorMsgBuilder.append(identity).append(", having DN: ").append(distinguishedName);
                	}
                	else {
                		errorMsgBuilder.append(distinguishedName);
                	}
                	errorMsgBuilder.append(". ").append(exp.getMessage());

	                	// A miss during a uniqueness check is logged at info instead of warn.
	                	if(!Util.isEmpty(options) && (Util.getBoolean(options, "uniquenessCheck"))) {
	                		String loggingIdentity = distinguishedName;
	                		_log.info(() ->  "getObject:: " + get_requestID() + " getObject did not find the requested group: " + loggingIdentity);
	                	}else {
	                		_log.warn(() -> errorMsgBuilder.toString());
	                	}
                    throw exp;
                }

                //re-try the getObject operation, after retrieving the DN
                distinguishedName= ADUtil.getDNFromObjectGUID(identity, this);
                // If the GUID cannot be mapped to a DN, the original ObjectNotFoundException is
                // rethrown.
                if (Util.isNullOrEmpty(distinguishedName)) {
                    // log the error that object is not found

                    _log.error(() -> get_requestID() + " Could not find the DN for: " + identity +
                            ", the User is either moved out of scope or deleted.");

                    throw exp;
                }

                // A failure on this retry is not caught here and propagates to the caller.
                ro= super.getObject(objectType, distinguishedName, options);
            }//END - catch block

        if ("account".equals(objectType) && ro != null) {
            List objectClassesInRO = (List) ro.getAttribute("objectClass");
            // keep or ignore object class user
            if (!isAllowedObjectClass(objectClassesInRO)) {
                branobex.object.ResourceObject logRO = ro;
                _log.debug(() -> get_requestID() + " Ignoring RO " + logRO.getIdentity() +
                        " as it is not an allowed type of object. It belongs to classes " +
                        (objectClassesInRO != null ? objectClassesInRO.toString() : "[none]"));
                return null;
            }
            
            // Shared mailbox memberships are filled in using the DN that found the object, which
            // may be the one resolved by the retry.
            populateSMBMembershipsForUser(ro, distinguishedName, options, identity);
            
        }

        return processROForIDN(ro);
    }
    
    /**
     * Fills memberOfSharedMailbox from one of three sources. On IDN the object is only marked
     * incomplete. Otherwise AD is queried only outside aggregation, delta, authentication and
     * provisioning flows. In every other case the stored value is reused.
     */
    private void populateSMBMembershipsForUser(branobex.object.ResourceObject rObj, String distinguishedName, Map<String, Object> options, String identity)
    {
        if (isIDN())
        {
            if (getADApplicationConfig().shouldManageSMBForUsers())
            {
                rObj.setIncomplete(true);            
                
                _log.debug(() -> "Shared Mailbox feature is enabled for : " + getApplication().getName() + ", marking RO for the User : " + identity + " as incomplete");         
            }
        }
        else if (isSharedMbxAttributeInSchema() && getBooleanAttribute("fetchSMBMembershipForUserFromAD") && !_isAggFlow && !_isDeltaAgg && !_isAuthFlow && !_isProvisioningFlow)
        {
            // objectSid and msDS-PrincipalName are passed only when the object already has them.
            Map getObjectAttributes = new HashMap<String,Object>();
            getObjectAttributes.put(ATTR_DN,distinguishedName);
            if(rObj.get(ATTR_OBJECT_SID)!=null)
                getObjectAttributes.put(ATTR_OBJECT_SID,(String)rObj.get(ATTR_OBJECT_SID));
            if(rObj.get(ATTR_MSDS_PRINCIPAL_NAME)!=null)
                getObjectAttributes.put(ATTR_MSDS_PRINCIPAL_NAME,(String)rObj.get(ATTR_MSDS_PRINCIPAL_NAME));
            preloadSharedMBForAccountAgg(null, false, getObjectAttributes);
            // The mailbox lookup runs only when the preloaded map holds entries, and the attribute
            // is set only for a non-empty result.
            if (!Util.isEmpty(_preLoadedUsersShMbx)) {
                List<String> listOfShareMbx = getUsersSharedMailboxes(rObj);
                if (!Util.isEmpty(listOfShareMbx)) {
                    rObj.put("memberOfSharedMailbox", listOfShareMbx);
                }
            }
        }
        else if (isSharedMbxAttributeInSchema())
        {
            _log.debug(() -> get_requestID() + " Skipping iqservice call to get shared mail box property for user: " + identity + " Popluating the RO with exisiting db values");
            Object userSMBOjbect = null;
            Map attributeValueMap = null;
            // Values passed in through options take precedence over the stored Link attribute.
            if (!Util.isEmpty(options) && options.containsKey("memberOfSharedMailbox"))
            {
                _log.debug(() -> get_requestID() + " Received memberOfSharedMailbox to getObject through options meta data for: " + identity);
                userSMBOjbect = options.get("memberOfSharedMailbox");
            }
            else if (Util.isNotNullOrEmpty(rObj.getIdentity()))
            {
                Map queryParams = new HashMap<String, Object>();
                queryParams.put("nativeIdentity", rObj.getIdentity());
                queryParams.put("application", getApplication());
                try
                {
                    attributeValueMap = getConnectorServices().getAttributes(Link.class, queryParams,
                            Collections.singletonList("memberOfSharedMailbox"));
                    if (!Util.isEmpty(attributeValueMap))
                    {
                        userSMBOjbect = attributeValueMap.get("memberOfSharedMailbox");
                    }
                }
                catch (Exception e)
                {
                    _log.info(() -> get_requestID() + " Exception occurred while getting the data from the db. Shared mail box "
                            + "entries will not be processed for the user: " + e.getMessage());
                }
            }
            // When no value is found, the object keeps whatever memberOfSharedMailbox it already
            // had.
            if(null != userSMBOjbect) {
                rObj.setAttribute("memberOfSharedMailbox", userSMBOjbect );
            }
            else
                _log.debug(() -> get_requestID() + " Could not find memberOfSharedMailbox for the user: " + identity );
        }
    }

    @Override
    protected boolean isContactObject(String objectClassValue) {
        // An object counts as a contact only when the contact schema has search DNs configured.
        List searchDN = (List)this.getADApplicationConfig().getSchemaConfig("contact", "searchDNs");
        return !Util.isEmpty(searchDN) && "contact".equalsIgnoreCase(objectClassValue);
    }

    public boolean supportsPartitionedDeltaAggregation() {
        return true;
    }
    
    public String concatenateStrings(String... strings) {
        return this.concatenateStrings(',', strings);
    }
    
    public String concatenateStrings(char separatorSymbol, String... strings) {
        StringBuilder stringConcatenator = new StringBuilder();
        
        for (String aString : strings) {
            stringConcatenator.append(aString);
            stringConcatenator.append(separatorSymbol);
            stringConcatenator.append(" ");
        }
        
        // Drops the trailing separator and space added after the last string, so ("a", "b") gives
        // "a, b". At least one string is needed: with none, substring(0, -2) throws
        // StringIndexOutOfBoundsException.
        return stringConcatenator.substring(0, stringConcatenator.length() - 2);
    }
    
    public void destroy(Map<String, Object> optionsMap) throws ConnectorException {
                
        String aggregationType = getAttribute(optionsMap, "aggregationType", String.class);
        String phaseName = getAttribute(optionsMap, "phaseName", String.class);
        // Assigning to primitive boolean unboxes, so a null result for any of these flags throws
        // NullPointerException.
        boolean isTerminate = Boolean.TRUE.equals(getAttribute(optionsMap, "isTerminate", Boolean.class));
        boolean deltaAggregation = Boolean.TRUE.equals(getAttribute(optionsMap, "deltaAggregation", Boolean.class));
        boolean isPartitioned = Boolean.TRUE.equals(getAttribute(optionsMap, "isPartitioned", Boolean.class));
        
        _log.info(() -> get_requestID() + " Trying to destroy connector resources on " + Util.getHostName());
        
        _log.info(() -> concatenateStrings(get_requestID() + " Flags: " + "aggregationType" + " = " + aggregationType,
                                           "phaseName = " + phaseName,
                                           "isTerminate = " + isTerminate,
                                           "deltaAggregation = " + deltaAggregation,
                                           "isPartitioned = " + isPartitioned));
        
        // && binds tighter than ||, so an empty phase name counts only for non-partitioned runs.
        // Cleanup runs only for multi-forest, when no aggregation type is given and the phase is
        // "finish", that empty phase, or a terminate call.
        if (isMultiForest() && null == aggregationType && ("finish".equals(phaseName) ||
                                                           "".equals(phaseName) && !isPartitioned ||
                                                           isTerminate)) {
            initADApplicationConfig();
            
            _log.info(() -> "Destroying the membership cache in connector#destroy");
            getUtility().destroyMembershipStore();
            // Clear the shared mailbox cache held by the IQService after a full partitioned aggregation
            if (isPartitioned && !deltaAggregation && isSharedMbxAttributeInSchema()) {
                _log.info(() -> get_requestID() + " Calling IQService to clear Shared Mailbox cache");
                disposeCachedSharedMBStore(getApplication().getId());
            }
            
            _log.info(() -> get_requestID() + " Connector resources destroyed successfully on " + Util.getHostName());
        }
        else {
            _log.info(() -> get_requestID() + " Ignoring call to destroy ");
        }
    }
    
    public boolean isAllowedObjectClass(List<String> objectClassesInRO) {
        boolean isAllowed = true;
    // Managed service accounts are allowed even when they also carry a disallowed class, so this
    // check comes before the loop.
    if (objectClassesInRO != null && (objectClassesInRO.contains("msDS-GroupManagedServiceAccount") || objectClassesInRO.contains("msDS-ManagedServiceAccount"))) {
            return true;
        } else {
            Iterator iterator = Util.safeIterable(objectClassesInRO).iterator();

            while (iterator.hasNext()) {
                String objectClass = (String) iterator.next();
                // One disallowed class is enough to reject the object.
                if (NOT_ALLOWED_OBJECT_CLASSES.contains(objectClass)) {
                    isAllowed = false;
                    break;
                }
            }

            return isAllowed;
        }
    }

    /**
     * Resolves the account states of the resource object from the
     * userAccountControl attribute and its computed counterpart.
     *
     * @param attrs LDAP attributes of the account
     * @param obj   resource object whose states are set
     */
    private void processUserAccessControls(javax.naming.directory.Attributes attrs, branobex.object.ResourceObject obj) {
        String controlFlags = null;
        Attribute accessCntrl = attrs.get(ATTR_ACCESS_CONTROL);
        if (accessCntrl != null) {
            String controlFlagStrComputd = null;
            Attribute accessCntrlComputd = attrs.get(ATTR_ACCESS_CONTROL_COMPUTED);
            try {
                controlFlags = (String) accessCntrl.get();
                if (accessCntrlComputd != null) {
                    controlFlagStrComputd = (String) accessCntrlComputd.get();
                }
            } catch (final Exception e) {
                // If reading the flags fails, the error is only logged: controlFlags stays null
                // and no account state is set. If only the computed value fails, the plain flags
                // are still used.
                _log.warn(() -> get_requestID() + " Unable to resolve " + ADLDAPConnector.ATTR_ACCESS_CONTROL + " : " + e.toString());
            }
            // Account states are resolved only when the flags are present and non-empty. A missing
            // computed attribute is passed on as null.
            if (Util.isNotNullOrEmpty(controlFlags)) {
                resolveAccountStates(obj, controlFlags, controlFlagStrComputd);
            }
        }
    }

    /**
     * Returns null without any RPC call when no schema attribute contains the TS prefix and Lync
     * is not enabled. Otherwise it returns the "object" map from the response, or null when the
     * response has no result attributes.
     */
    private Map<String, Object> getLyncTerServiceAttr(String nativeIdentity, boolean isLyncEnabled) throws Exception {
        Map<String, Object> objmap = null;
        Map<String, Object> Data = null;
        List<String> TSAttr = new ArrayList<String>();
        List<String> schAttr = getSchema("account").getAttributeInternalOrNames();
        String strTSPrefix = (String) getApplication().getAttributeValue("TSPrefix");
        boolean disablePSCaching = getBooleanAttribute("disablePSCaching");

        // An empty or missing TSPrefix falls back to "TS_".
        if (Util.isNullOrEmpty(strTSPrefix)) {
            strTSPrefix = "TS_";
        }

        for (String strAttr : schAttr) {
            // This is a substring match, not a prefix match, so "MY_TS_X" also counts when the
            // prefix is "TS_".
            if (strAttr.contains(strTSPrefix)) {
                TSAttr.add(strAttr);
            }
        }

        if (TSAttr.size() > 0 || isLyncEnabled) {

            _log.debug(() -> get_requestID() + " Getting LYNC attributes for: " + nativeIdentity);

            // Edits below are made on a deep copy, so the live application's attributes are not
            // changed by what is sent.
            Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
            Map<String, Object> Application = appObj.getAttributes();
            Application = ADUtil.removeSpacesFromAppDNAttributes(Application);
            if(null != Application){
				Application.remove("backUpAttributes");
				if ("host.example.com".equals(getStringAttribute("host"))) {
					Application.remove("host");
				}
				if(Util.isIdentityNow()) {
					Application.put("authorizationType", "simple");
				}
			}

            Application.put("readLync", isLyncEnabled);
            Application.put("reusePowShell", _isAggFlow);
            if (_isAggFlow && !disablePSCaching) {
                // The name is trimmed and lower-cased, so " Corp AD " gives "corp ad_LYNC_PSID".
                String uniquePSIdentifier = getApplication().getName().trim().toLowerCase() + "_LYNC_PSID";
                Application.put("PSUniqueIdentifier", uniquePSIdentifier);
            }
            EncodePasswords(Application);

            Application.put("SchemaAttributes", getSchema("account").getAttributeInternalOrNames());
            Data = new HashMap<String, Object>();
            Data.put("Application", Application);
            Data.put("EntityType", "Account");
            Data.put("nativeIdentity", nativeIdentity);
            Data.put("TSAttributes", TSAttr);
            Data.put("createdOnServer", _createdOnServer);

            if (Util.isNullOrEmpty(strTSPrefix)) {
                Data.put("TSPrefix", "TS_");
            } else {
                Data.put("TSPrefix", strTSPrefix);
            }
            RpcRequest request = new RpcRequest("ADConnector", "getObject", Data);
            // In an aggregation with Lync, the request id returned by the previous call is sent
            // back on the next one.
            if (_requestId != null && isLyncEnabled && _isAggFlow) {
                request.setRequestId(_requestId);
            }
            RPCService service = getService();
            RpcResponse response = null;
            try {
                response = service.execute(request);
                if (response == null) {
                    throw new Exception("NULL Response returned from the remote rpc for getObject");
                } else {
                    processResponse(response);
                    if (isLyncEnabled && _isAggFlow) {
                        _requestId = response.getRequestId();
                    }
                    Map<String, Object> retAttrs = response.getResultAttributes();
                    if (retAttrs != null) {
                        objmap = (Map<String, Object>) retAttrs.get("object");
                    }
                }
            } catch (Exception ex) {
                // Clearing the id on failure means the next Lync request goes out without the
                // failed call's id.
                if (isLyncEnabled) {
                    _requestId = null;
                }
                throw ex;
            }
        }
        return objmap;
    }

    /**
     * Returns null when the map is empty, the key is absent or the value is null. Class.cast
     * throws ClassCastException when the value is of another type.
     */
    private <ReturnType> ReturnType getAttribute(Map<String, Object> optionsMap, String attributeName, Class<ReturnType> type) {
        ReturnType attrValue = null;
        if (!Util.isEmpty(optionsMap) && optionsMap.containsKey(attributeName)) {
            attrValue = type.cast(optionsMap.get(attributeName));
        }
        return attrValue;
    }

    /**
     * This is to verify whether this connector is working properly with the
     * given configuration. This method connects to the server and performs
     * iQServiceInfo retrieval followed by rpc test.
     */
    @Override
    public void testConfiguration() throws ConnectorException {

        // set up the logging context for this operation
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

        final StringBuilder startLogBuilder = new StringBuilder();
        final StringBuilder endLogBuilder = new StringBuilder();
        startLogBuilder.append(get_requestID())
                .append(" Starting test configuration for application: ")
                .append(getApplication().getName());

        _log.info(startLogBuilder::toString);
        try {
            // The AD config and SASL options are set up before the domain check and the connection
            // tests, which read them.
            initADApplicationConfig();
            initConnectorConfigForSASLCommunication(false, null);
        	// At least one domain setting or a host is required. This exception is also caught
        	// below and passed through ExceptionHandler like any other failure.
        	if(!isDomainSettingDefined() && Util.isNullOrEmpty(getStringAttribute("host"))) {
				final StringBuilder errorBuilder = new StringBuilder();
				errorBuilder.append(get_requestID())
				.append(" Test configuration for application: ")
				.append(getApplication().getName())
				.append(" Failed with error - ")
				.append("Domain details for at least one domain is mandatory.");
                _log.error(() -> get_requestID() + errorBuilder.toString());
				throw new InvalidConfigurationException("Domain details for at least one domain is mandatory.");
			}
        	// The search DNs that were actually processed are the ones handed to iQService to
        	// test.
        	List<String> searchDNs = new ArrayList<String>(testConnection());
            testIQServiceConnection(searchDNs);
            endLogBuilder.append(get_requestID())
                    .append(" Test configuration successful for application: ")
                    .append(getApplication().getName());
            _log.info(endLogBuilder::toString);
        } catch (final Exception e) {
            final StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append(get_requestID())
                    .append(" Test configuration failed for application: ")
                    .append(getApplication().getName())
                    .append(" Cause for failure: ")
                    .append(ADUtil.getExceptionCause(e));
            _log.error(errorBuilder::toString);
            throw ExceptionHandler.handleException(e);
        }
    }

    /**
     * This method helps in testing the connection to the iQService.
     * {@link AbstractIQserviceConnector#getIQServiceInfoInstance()} is used
     * to retrieve the IQService Info from the application.
     */
    private void testIQServiceConnection(List<String> searchDNs) throws ConnectorException {
        Map<String, Object> App = null; // App holds the Application
        try {
            AbstractIQserviceConnector.IQServiceInfo iqServiceInfo = getIQServiceInfoInstance();
            String strIQserviceHost = iqServiceInfo.getIQServiceHost();
            // A port of 0 counts as unset.
            String strIQservicePort = (iqServiceInfo.getIQServicePort() != 0) ? String
                    .valueOf(iqServiceInfo.getIQServicePort()) : null;

            // When neither an iQService host nor a port is configured, the iQService test is
            // skipped and the test passes on the LDAP checks alone.
            if (Util.isNotNullOrEmpty(strIQserviceHost)
                    || Util.isNotNullOrEmpty(strIQservicePort)) {
                RPCService service = null;

                try {
                    service = getService();
                } catch (ConnectorException e) {
                    String message = ADUtil.getExceptionCause(e);
                    _log.error(() -> get_requestID() + " Failed to connect to IQ Service. ", e);
                    throw new ConnectorException("Failed to connect to IQ Service - " + message);
                }
                final Map<String, Object> Data = new HashMap<String, Object>();
                // A deep copy of the attributes is sent, so the removals and the password encoding
                // below (also inside the domain and forest settings) do not alter the connector's own attributes.
                App = ((Application) getConnectorServices().deepCopy(getApplication())).getAttributes();

                if(null != App){
					App = ADUtil.removeSpacesFromAppDNAttributes(App);
					App.remove("backUpAttributes");
					// The host is left out of the sent copy when it equals host.example.com.
					if ("host.example.com".equals(getStringAttribute("host"))) {
						App.remove("host");
					}
					if(Util.isIdentityNow()) {
						App.put("authorizationType", "simple");
					}
				}
				EncodePasswords(App);
                Data.put("Application", App);
                Data.put("searchDNsToTest", searchDNs);

                final RpcRequest request = new RpcRequest("ADConnector",
                        "testConfiguration", Data);
                final RpcResponse response = service.execute(request);
                processResponse(response);
            }
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * This method helps in testing the connection to the Active Directory host.
     * {@link ConnectionManager#testConnectionForSearchDNs} and
     * {@link ConnectionManager#testConnectionForForest} and
     * {@link ConnectionManager#testConnectionDomain} is used to
     * validate the searchDns configured in the application.
     */
    private Set<String> testConnection() throws ConnectorException {
        Set<String> searchDNs;

        final RPCService rpcService = getService(true, false);

        // The same set is passed to both the search DN test and the domain test.
        final Set<String> testedDomainDN = new HashSet<>();
        searchDNs = ConnectionManager.testConnectionForSearchDNs(getADApplicationConfig(), testedDomainDN, rpcService, getKerberosSASLConnectionOptions());

        // even if no search DN could be processed, the domain and forest connections are still tested
        if (Util.isEmpty(searchDNs)) {
            _log.debug(() -> get_requestID() + " " + "Context creation and validation did not process any of the search DNs configured in the application!");
        }

        if (isGCValidationRequired()) {
            ConnectionManager.testConnectionForForest(getADApplicationConfig(), rpcService, false,
                    null, getKerberosSASLConnectionOptions());
        } else {
            final StringBuilder gcSkiplogBuilder = new StringBuilder("Skipping GC validation. ");
            final boolean gcValidation = getBooleanAttribute("validateGC");
            if (!gcValidation) {
                gcSkiplogBuilder.append("Skipped GC validation due to entry validateGC not set to true in the application");
            }
            _log.info(()-> get_requestID() + " " + gcSkiplogBuilder.toString());
        }

        ConnectionManager.testConnectionDomain(getADApplicationConfig(), testedDomainDN, rpcService, getKerberosSASLConnectionOptions());
        return searchDNs;
    }

    @Override
    public Map doHealthCheck(Map<String, Object> options) throws ConnectorException {
        // A failed configuration test throws before the options are touched.
        testConfiguration();
        if (options == null) {
            options = new HashMap<String, Object>();
        }
        // The caller's map is modified in place. Dependency data overwrites any keys with the same
        // name.
        options.putAll(getDependencyData());
        return options;
    }

    @Override
    public Map<String, Object> getDependencyData() throws ConnectorException {
        // The parent may return null, so a fresh map is used to keep the TLS flags below from
        // failing.
        Map<String, Object> dependencyData = super.getDependencyData();
        if (dependencyData == null) {
            dependencyData = new HashMap<String, Object>();
        }
        dependencyData = new HashMap<String, Object>(dependencyData); // outside the cloud the parent's map is immutable

        boolean validateGC = getBooleanAttribute("validateGC");
        // The forest connection test runs only when GC validation is switched off. Its results go
        // into the same map.
        if (!validateGC) {
            ConnectionManager.testConnectionForForest(this.getADApplicationConfig(), getService(true, false), true, dependencyData, getKerberosSASLConnectionOptions());
        }

        // The TLS flags are best effort. A failure is only logged, and the map is returned without
        // them.
        try {
            dependencyData.put("useTLSForGC", ADUtil.isGCConfiguredWithTLS(this.getADApplicationConfig().getForestList()));
            dependencyData.put("useTLSForDC", ADUtil.isDCConfiguredWithTLS(this.getADApplicationConfig().getDomainList()));
        } catch(Exception ex) {
            _log.info(() -> "Error while populating TLS state in health check response " + ex.getMessage());
        }

        return dependencyData;
    }

    /**
     * Discovers the domains of the forest, or the domain controllers of the domain when one is given
     *
     * @param attributes Configuration attributes
     * @return discovered application attributes (map format)
     * @throws ConnectionFailedException  For connection errors to application
     * @throws ConnectorException         Generic connector exception for errors in connector operation
     */
    public Map<String,Object> discoverApplicationAttributes(Map<String,Object> attributes)
            throws ConnectionFailedException, ConnectorException {
        Map<String, Object> retDiscoveredAtt = new HashMap<String, Object>();
        ArrayList domains = new ArrayList();
        String Admin = "";
        String pass = "";
        String GCIpAddress = "";
        String domainName = "";
        String forestAuthenticationType= "";
        String iqServicePort = "";
        String iqServiceHost = "";
        boolean forestUseTLS = false;
        try
        {
            if(attributes.containsKey("forestAdmin"))
            {
                Admin = attributes.get("forestAdmin").toString();
                _log.debug(() -> this.get_requestID() + " Administrator : " + attributes.get("forestAdmin").toString());
            }
            if(attributes.containsKey("forestAdminPassword"))
            {
                pass = attributes.get("forestAdminPassword").toString();
                // The stored value is decrypted before use. A non-empty password is registered as
                // sensitive so that log output masks it.
                pass = getDecryptedAttributeValue(pass);
                if (Util.isNotNullOrEmpty(pass))
                {
                    LogContext.addSensitiveValue(pass);
                }
            }
            if(attributes.containsKey("forestGC"))
            {
                GCIpAddress = attributes.get("forestGC").toString();
                _log.debug(() -> this.get_requestID() + " Forest GC IP : " + attributes.get("forestGC").toString());
            }
            if(attributes.containsKey("forestUseTLS"))
            {
                // The cast requires a Boolean. Any other type throws here and surfaces as a
                // ConnectorException from the catch below.
                forestUseTLS = (Boolean) attributes.get("forestUseTLS");
                _log.debug(() -> this.get_requestID() + " Forest useTLS : " + attributes.get("forestUseTLS"));
            }
            if(attributes.containsKey("authenticationType"))
            {
                forestAuthenticationType = (String) attributes.get("authenticationType");
                // SASL settings are prepared before either lookup, since both lookups choose
                // between SASL and a simple bind from this type.
                initConnectorConfigForSASLCommunication(false, forestAuthenticationType);
                _log.debug(() -> this.get_requestID() + " Forest AuthenticationType : " + attributes.get("authenticationType"));
            }
            if(attributes.containsKey("forestDomain")) {
                domainName = attributes.get("forestDomain").toString();
            }
            if(attributes.containsKey("IQServiceHost") && attributes.get("IQServiceHost") != null)
            {
                iqServiceHost = attributes.get("IQServiceHost").toString();
                _log.debug(() -> this.get_requestID() + " IQService Host : " + attributes.get("IQServiceHost").toString());
            }
            if(attributes.containsKey("IQServicePort") && attributes.get("IQServicePort") != null)
            {
                iqServicePort = attributes.get("IQServicePort").toString();
                _log.debug(() -> this.get_requestID() + " IQService Port : " + attributes.get("IQServicePort").toString());
            }

            // With no forestDomain the call lists the forest's domains under "forestDomain".
            // Otherwise it lists that domain's controllers under "domainController". Only one key
            // is ever filled.
            if (Util.isNullOrEmpty(domainName))
            {
                domains = getDomains(Admin, pass, GCIpAddress, forestUseTLS, forestAuthenticationType, iqServiceHost, iqServicePort);
                retDiscoveredAtt.put("forestDomain", domains);
            }
            else
            {
                domains = getDomainController(Admin, pass, GCIpAddress, domainName, forestUseTLS, forestAuthenticationType);
                retDiscoveredAtt.put("domainController", domains);
            }

        }
        catch(Exception e) {
            // Every failure, including a bad cast or a failed bind, is logged and rethrown
            // wrapped, so callers see only ConnectorException.
            _log.error(() -> this.get_requestID() + " Exception in discoverApplicationAttributes ", e);
            throw new ConnectorException(e);
        }
        return retDiscoveredAtt;
    }

    /**
     * Delegates with no authentication type and no IQService host or port.
     */
    public ArrayList getDomains(String userName, String password, String GCIpAddress, boolean forestUseTLS) throws ConnectorException {
        return getDomains(userName, password, GCIpAddress, forestUseTLS, null, null, null);
    }

    public ArrayList getDomains(String userName, String password, String GCIpAddress, boolean forestUseTLS, String authenticationTypeVal, String iqServiceHost, String iqServicePort) throws ConnectorException {

        ArrayList domains = null;

        Hashtable env = new Hashtable();
        // GCIpAddress goes into the URL as given, so it may carry a port. The SASL path receives
        // only its address part.
        String ldapURL = "ldap://" + GCIpAddress;

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);

        boolean useSSLForGC = getBooleanAttribute("useSSLForGC");
        // The "ssl" protocol makes JNDI open the connection over TLS to the host and port in the
        // URL.
        if (forestUseTLS || useSSLForGC) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        env.put(Context.PROVIDER_URL, ldapURL);
        LdapContext ctx = null;

        try {
            if(ADUtil.isSASLEnabled(authenticationTypeVal)) {
                ctx = ConnectionManager.createSaslContext(userName, password, this.getADApplicationConfig(), getService(true, false), ADUtil.getGCIpAddressOnly(GCIpAddress), true, env, getKerberosSASLConnectionOptions());
            } else {
                ctx = new InitialLdapContext(env, null);
            }
            if (ctx == null)
            {
                throw new Exception("Could not create context");

            }
        } catch (Exception e) {
            // Only the message is kept, so the original exception's type and stack are not passed
            // on.
            throw new ConnectorException(e.getMessage());
        }
        try {

            SearchControls searchCtls = new SearchControls();
            String[] returnedAtts = {"distinguishedName"};
            searchCtls.setReturningAttributes(returnedAtts);
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // The empty search base with subtree scope covers everything under the server's root,
            // and each domain object found contributes its distinguished name.
            String searchFilter = "(&(objectCategory=Domain))";
            String searchBase = "";

            NamingEnumeration answer = search(ctx, getCompositeName(searchBase), searchFilter, searchCtls);
            // The list is created only after a successful bind and search, so a search with no
            // hits returns an empty list rather than null.
            domains = new ArrayList();
            while (answer.hasMoreElements()) {

                SearchResult sr = (SearchResult) answer.next();

                javax.naming.directory.Attributes attrs = sr.getAttributes();

                if (attrs != null) {

                    try {
                        for (NamingEnumeration ae = attrs.getAll(); ae.hasMore(); ) {

                            Attribute attr = (Attribute) ae.next();

                            for (NamingEnumeration e = attr.getAll(); e.hasMore(); ) {
                                domains.add(e.next().toString());
                            }
                        }
                    } catch (Exception e) {
                        // The enumeration and context are closed before rethrowing, because the
                        // normal close below is skipped on this path.
                        closeEnumeration(answer);
                        closeContext(ctx);
                        throw new ConnectorException("\nException occurred listing attributes: ", e);
                    }
                }
            }
            ConnectionManager.closeContext(ctx);
        } catch (NamingException e) {
            throw new ConnectorException("\nException occurred in searching directory: ", e);
        }
        return domains;
    }

    public ArrayList getDomainController(String adminName, String adminPassword, String domainIpAddress, String Domain, boolean forestUseTLS, String forestAuthenticationType) throws ConnectorException {

        ArrayList domainController = null;

        Hashtable env = new Hashtable();
        String ldapURL = "ldap://" + domainIpAddress;

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, adminName);
        env.put(Context.SECURITY_CREDENTIALS, adminPassword);

        boolean useSSLForGC = getBooleanAttribute("useSSLForGC");
        if (forestUseTLS || useSSLForGC) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        env.put(Context.PROVIDER_URL, ldapURL);
        LdapContext ctx = null;
        try {
            if(ADUtil.isSASLEnabled(forestAuthenticationType)) {
                // Unlike the domain lookup, this passes the address unchanged and no service to
                // the SASL context.
                ctx = ConnectionManager.createSaslContext(adminName, adminPassword, this.getADApplicationConfig(), null, domainIpAddress, true, env, getKerberosSASLConnectionOptions());
            } else {
                ctx = new InitialLdapContext(env, null);
            }
            if (ctx == null)
            {
                throw new Exception("Could not create context");

            }
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage());
        }
        try {

            SearchControls searchCtls = new SearchControls();
            String[] returnedAtts = {"dNSHostName"};
            searchCtls.setReturningAttributes(returnedAtts);
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // computer accounts with the SERVER_TRUST_ACCOUNT flag (8192), i.e. domain controllers
            String searchFilter = "(&(objectCategory=computer)(userAccountControl:1.2.840.113556.1.4.803:=8192))";
            // Domain must be a distinguished name, not a DNS name: "DC=example,DC=com" gives the
            // base "OU=Domain Controllers,DC=example,DC=com".
            String searchBase = "OU=Domain Controllers,"+Domain;

            Name name = getCompositeName(searchBase, ctx);
            NamingEnumeration answer = search(ctx, name, searchFilter, searchCtls);
            // Each returned dNSHostName value is added, giving one host name per domain
            // controller.
            domainController = new ArrayList();
            while (answer.hasMoreElements()) {

                SearchResult sr = (SearchResult) answer.next();

                javax.naming.directory.Attributes attrs = sr.getAttributes();

                if (attrs != null) {
                    try {
                        for (NamingEnumeration ae = attrs.getAll(); ae.hasMore(); ) {

                            Attribute attr = (Attribute) ae.next();

                            for (NamingEnumeration e = attr.getAll(); e.hasMore(); ) {
                                domainController.add(e.next().toString());
                            }
                        }
                    } catch (Exception e) {
                        closeEnumeration(answer);
                        closeContext(ctx);
                        throw new ConnectorException("\nException occurred listing attributes: ", e);
                    }
                }
            }
            ConnectionManager.closeContext(ctx);
        } catch (NamingException e) {
            throw new ConnectorException("\nException occurred in searching directory: ", e);
        }

        return domainController;
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException
    {
        LoggerUtil.setOperation("Provisioning");
        LoggerUtil.setNativeIdentity(plan.getNativeIdentity());
        // This stays set for the whole provisioning call. It is cleared only when processing
        // finishes without an exception.
        this._isProvisioningFlow = true;
        String strIQserviceHost = null;
        String strIQservicePort = null;
        String nativeIdentity = null;

        try
        {
            initADApplicationConfig();
            initConnectorConfigForSASLCommunication(false, null);
        }
        catch (ConnectorException e)
        {
            _log.error(() -> get_requestID() + " Exception occurred while initializing the AD application ", e);
            throw e;
        }

        AbstractIQserviceConnector.IQServiceInfo iqServiceInfo = getIQServiceInfoInstance();
        strIQserviceHost = iqServiceInfo.getIQServiceHost();
        int port = iqServiceInfo.getIQServicePort();
        // A port of 0 counts as absent, so the check below rejects it.
        strIQservicePort = (port != 0) ? String.valueOf(port) : null;
        // Both host and port are required. Without them the call fails before any request is
        // touched.
        if (Util.isNullOrEmpty(strIQserviceHost) || Util.isNullOrEmpty(strIQservicePort))
        {
            _log.error(() -> get_requestID() + " Cannot proceed with the Provisioning Operation. IQService details are not present.");
            throw new InvalidConfigurationException("con_AD_prov_error_missing_IQService_info");
        }

        if (null != plan)
        {
            try
            {
                List<ProvisioningPlan.AbstractRequest> listAllRequest = plan.getAllRequests();

                if (Util.size(listAllRequest) > 0)
                {
                    for (ProvisioningPlan.AbstractRequest next : listAllRequest)
                    {
                        // Each request gets a fresh result so errors and warnings never carry over
                        // between requests.
                        ProvisioningResult result = new ProvisioningResult();
                        RpcResponse rpcResponse = null;
                        try
                        {
                            validate(next);
                            final ProvisioningPlan.AbstractRequest req = next;
                            _log.info(() ->
                            {
                                StringBuilder startLogBuilder = new StringBuilder();
                                startLogBuilder.append(get_requestID()).append(" Starting with provisioning operation: ");
                                if (null != req && null != req.getOp() && Util.isNotNullOrEmpty(req.getOp().toString()))
                                    startLogBuilder.append(req.getOp().toString());
                                startLogBuilder.append(" for identity: ").append(req.getNativeIdentity());

                                return startLogBuilder.toString();
                            });


                            rpcResponse = handleObjectRequest(next);

                            // Validation warnings on the request's existing result are copied,
                            // because setResult below replaces that result.
                            if (null != next.getResult())
                            {
                                // return warnings during validation check

                                List message = next.getResult().getWarnings();
                                if (message != null && message.size() > 0)
                                {
                                    result.addWarning(message);
                                }
                            }
                        }
                        catch (Exception e)
                        {

                            _log.error(() -> get_requestID() + " Exception occurred in handling Object Request ", e);

                            // Once a created account has been rolled back, the exception escapes
                            // the loop instead of being recorded on this request. The outer
                            // handler then rethrows it unchanged if it is a ConnectorException.
                            if(_createdAccountRolledback){
                                throw e;
                            }

                            // wrap
                            ConnectorException excpConn = ExceptionHandler.handleExceptionForProvision(e, next.getType());
                            String strActualError = e.getMessage();
                            // A suggestion message, when present, replaces the raw error.
                            // Otherwise the detailed error is used, and failing that the exception
                            // message.
                            if (null != excpConn && null != excpConn.getPossibleSuggestion().getMessage())
                            {
                                result.addError(excpConn.getPossibleSuggestion());

                            }
                            else
                            {
                                if (null != excpConn && null != excpConn.getDetailedError())
                                {
                                    strActualError = excpConn.getDetailedError().toString();
                                }


                                result.addError(strActualError);

                            }

                            // A "Server is not operational" message always marks the request for
                            // retry. Any other error is left to shouldRetry to classify.
                            if (strActualError != null && strActualError.contains("Server is not operational")) {
                                result.setStatus("retry");
                            }else{
                                _log.debug(() -> get_requestID() + " Checking if the current exception is retryable");
                                shouldRetry(e, null, result);
                            }
                            List domainSettings = getADApplicationConfig().getDomainList();
                            String usersInDN;
                            // When the service account is in DN format, that message is added as
                            // an extra error so it shows alongside the failure.
                            if ((usersInDN = isServiceAccountInDNFormat(domainSettings)) != null && Util.isNotNullOrEmpty(usersInDN)) {
                                _log.error(()-> get_requestID() + " " + usersInDN);
                                result.addError(usersInDN);
                            }
                            next.setResult(result);

                            // Failed requests skip the object fetch and never get the committed
                            // status.
                            continue;
                        }

                        // Any type other than group or sharedMailbox is treated as an account.
                        String objectType = "account";
                        if ("group".equals(next.getType()))
                            objectType = "group";
                        else if("sharedMailbox".equals(next.getType())) {
                            objectType = "sharedMailbox";
                        }

                        // Only account Modify requests whose move/rename succeeded are refetched,
                        // using the new DN. A fetch failure is only logged and the request still
                        // commits.
                        if(("account".equals(objectType)) && ProvisioningPlan.ObjectOperation.Modify.equals(next.getOp()) && containsMoveRenameAttributeRequests(rpcResponse) && isMoveRenameSuccessful(rpcResponse)){
                            String updatedDistinguishedName = getDNAfterMoveRenameOperation(rpcResponse, next.getNativeIdentity());
                            try{
                                if(Util.isNotNullOrEmpty(updatedDistinguishedName)){
                                    branobex.object.ResourceObject ro = getObject(objectType, updatedDistinguishedName, null);
                                    if(ro != null) {
                                        result.setObject(processROForIDN(ro));
                                        _log.info(()-> "Move/Rename operation successful for account with DN : " + next.getNativeIdentity() + "  Updated DistinguishedName : " + updatedDistinguishedName);
                                    }
                                }else {
                                    _log.info(()-> "Move/Rename operation Unsuccessful for account with DN : " + next.getNativeIdentity());
                                }
                            } catch (Exception e) {
                                _log.warn(() -> get_requestID() + " Failed to fetch RO after Move/Rename operation " + e.getMessage());
                            }
                        }

                        // After a create, the object is read back so the result carries the
                        // directory's values.
                        if (ProvisioningPlan.ObjectOperation.Create.equals(next.getOp())) {
                            try {
                                nativeIdentity = next.getNativeIdentity();
                                // When the plan omitted the native identity, the DN is derived
                                // from the request.
                                if (Util.isNullOrEmpty(nativeIdentity)) {
                                    //Provision plan does not contains the nativeIdentity
                                    //Because this was optional. Need to built it
                                    nativeIdentity = getDNFromRequest(next, false);
                                }
                                final String loggingIdentity = nativeIdentity;
                                _log.debug(() -> get_requestID() + " Fetching the newly created object with identity: " + loggingIdentity);
                                branobex.object.ResourceObject ro = getObject(objectType, nativeIdentity, null);
                                updateROWithSMBEntitlements(ro, objectType, next);
                                ro.setIncomplete(false);
                                result.setObject(processROForIDN(ro));
                            } catch (ObjectNotFoundException e) {
                                _log.info(() -> get_requestID() + " ObjectNotFoundException might have been occurred due to replication issue.  Only setting the attributes that were part of provision Plan");

                                //ObjectNotFound Occurs - then instead of fetching Object only set the values that were part of Provision plan.
                                Map mapWithProvisionInfo = getMultiValuedParameters(next, objectType);

                                Schema schema = getSchema(objectType);
                                String displayAttr = schema.getDisplayAttribute();
                                String displayAttrVal = (String) mapWithProvisionInfo.get(displayAttr);

                                if (ADUtil.isNativeIdentityGUID(schema)) {
                                    // For GUID-identified schemas the native identity must be the
                                    // GUID, read from the IQService response under the lowercased
                                    // ATTR_OBJECT_GUID key, not the DN.
                                    nativeIdentity = (String) rpcResponse.getResultAttributes().get(ATTR_OBJECT_GUID.toLowerCase());
                                }

                                final String loggingIdentity = nativeIdentity;

                                _log.debug(() -> get_requestID() + " Building Resource Object for: " + loggingIdentity);
                                branobex.object.ResourceObject resourceObject = new branobex.object.ResourceObject(nativeIdentity, displayAttrVal, objectType);
                                for (Object obj : mapWithProvisionInfo.entrySet()) {
                                    resourceObject.setAttribute((String) ((Map.Entry) obj).getKey(), ((Map.Entry) obj).getValue());

                                    // Without a display value, build it as domain\samAccountName
                                    if (null == displayAttrVal && ATTR_SAMACCOUNT_NAME.equalsIgnoreCase((String) ((Map.Entry) obj).getKey()) && displayAttr.equalsIgnoreCase(ATTR_MSDS_PRINCIPAL_NAME)) {
                                        String domainName = getMsDsPrincipleName(next);
                                        String samAccountName = ((Map.Entry) obj).getValue().toString();
                                        // Every Unicode punctuation character is stripped before
                                        // building the display name, so a samAccountName of
                                        // "j.smith-1" becomes "jsmith1" and the display name
                                        // becomes domain\jsmith1.
                                        samAccountName = samAccountName.replaceAll("\\p{P}", "");
                                        resourceObject.setDisplayName(domainName + "\\" + samAccountName);
                                    }
                                }

                                result.setObject(processROForIDN(resourceObject));

                            }
                        }
                        else
                        {

                            Schema schema = getSchema(objectType);

                            if (ADUtil.isNativeIdentityGUID(schema))
                            {
                              try {
                                  _log.debug(()->get_requestID() + " Checking if the request is for Move or Rename operation");
                                  // Any attribute request naming one of these, compared
                                  // case-insensitively, counts as a move or rename.
                                  List<String> moveRenameAttrs = Arrays.asList(ATTR_DN, ATTR_SAMACCOUNT_NAME, "cn", "AC_newName", "AC_newParent");

                                  boolean isMVRN = Util.isEmpty(next.getAttributeRequests()) ? false : next.getAttributeRequests().stream()
                                          .anyMatch(attrReq -> moveRenameAttrs.stream().anyMatch(attr -> attrReq.getName().equalsIgnoreCase(attr)));


                                  // The option defaults to true when it is not configured.
                                  boolean fetchUpdatedAccountOnMoveRename = getAttributes().containsKey("fetchUpdatedAccountOnMoveRename") ? getBooleanAttribute("fetchUpdatedAccountOnMoveRename") : true;

                                  String distinguishedName = (String) rpcResponse.getResultAttributes().get(ATTR_DN);
                                  // The refetch needs the DN returned by IQService, because the
                                  // native identity here is a GUID.
                                  if (isMVRN && fetchUpdatedAccountOnMoveRename && Util.isNotNullOrEmpty(distinguishedName)) {
                                      //incase User is being Moved or Renamed.
                                      //Updated the Mapped DN with the Moved or Renamed User.
                                      _log.info(()->get_requestID() + " Detected move/ rename operation");
                                      _log.debug(() -> {
                                          StringBuilder builder =  new StringBuilder();
                                          builder.append(get_requestID()).append(" Getting the moved/ renamed object having guid : ").append(next.getNativeIdentity()).append(", with distinguishedName as: ").append(distinguishedName);
                                          return builder.toString();
                                      });

                                      branobex.object.ResourceObject ro = getObject(objectType, distinguishedName, null);
                                      updateROWithSMBEntitlements(ro, objectType, next);
                                      result.setObject(ro);
                                  }
                              } catch (Exception e) {
                                  _log.warn(() -> get_requestID() + " Failed to fetch RO after Move/Rename operation " + e.getMessage());
                              }
                            }
                            else if (ProvisioningPlan.ObjectOperation.Enable.equals(next.getOp()) || ProvisioningPlan.ObjectOperation.Disable.equals(next.getOp()))
                            {
                                //for disable/enable we need to get the Obj so we get change roaming profile set
                                if (!Util.isEmpty(rpcResponse.getResultAttributes()))
                                {
                                    //get from nativeIdentiy sent back from IQService
                                    nativeIdentity = (String) rpcResponse.getResultAttributes().get(ATTR_DN);
                                }

                                //get it from the request
                                if (Util.isNullOrEmpty(nativeIdentity))
                                    nativeIdentity = next.getNativeIdentity();


                                //finally go create the nativeIdentity
                                if (Util.isNullOrEmpty(nativeIdentity))
                                    nativeIdentity = getDNFromRequest(next, false);

                                // The identity is tried in order: DN from the response, the
                                // request's native identity, then a DN built from the request. If
                                // all are empty, no object is fetched.
                                if (Util.isNotNullOrEmpty(nativeIdentity))
                                {
                                    branobex.object.ResourceObject ro = getObject(objectType, nativeIdentity, null);
                                    result.setObject(ro);
                                }
                                else
                                {
                                    _log.debug(()->get_requestID()+"Escaping getObject call as nativeIdentity value was found empty");
                                }
                            }
                        }

                        // This is reached only when handleObjectRequest did not throw for this
                        // request.
                        result.setStatus("committed");
                        next.setResult(result);

                        // Attribute-level status is computed only for creates, and only when
                        // validateWarning reports warnings. An added error leaves the status as
                        // committed.
                        if(!_setAttributeLevelResult && ProvisioningPlan.ObjectOperation.Create.equals(next.getOp()) && validateWarning(next)) {
                            // Check if all the attributes are not fully updated yet then, Update the attributes status and
                            // mark status for failed attributes
                            boolean anyOneAttributeFailed = provideStatusAtAttributeLevel(next, objectType);

                            if(anyOneAttributeFailed) {
                                result.addError("Account created but some attributes are not updated properly.");
                                next.setResult(result);
                            }
                        }


                    }
                }
            }
            catch (Exception e)
            {
                // A rollback ConnectorException propagates as is. Anything else is logged and
                // wrapped with an empty object type.
                if(_createdAccountRolledback && e instanceof ConnectorException){
                    throw (ConnectorException)e;
                }else {
                    _log.error(() -> get_requestID() + " Exception occurred in handling Object Request. ", e);
                    ConnectorException excpConn = ExceptionHandler.handleExceptionForProvision(e, "");
                    throw excpConn;
                }
            }
        }
        this._isProvisioningFlow = false;
        // On normal completion this always returns null. Each outcome is stored on its request via
        // setResult.
        return null;
    }
    private static JoinPoint.StaticPart ajc$tjp_118;
    private static JoinPoint.StaticPart ajc$tjp_119;
    private static JoinPoint.StaticPart ajc$tjp_120;
    private static JoinPoint.StaticPart ajc$tjp_121;
    private static JoinPoint.StaticPart ajc$tjp_122;
    private static JoinPoint.StaticPart ajc$tjp_123;
    private static JoinPoint.StaticPart ajc$tjp_124;
    private static JoinPoint.StaticPart ajc$tjp_125;
    private static JoinPoint.StaticPart ajc$tjp_126;
    private static JoinPoint.StaticPart ajc$tjp_127;

    /**
     * Returns true only when the "returnRequest" in the response is an account request with at
     * least one attribute request, and one of them is AC_NewName or AC_NewParent. A null response,
     * a missing returned request or an empty attribute list all give false.
     */
    private boolean containsMoveRenameAttributeRequests(RpcResponse rpcResponse) {
        // Each call is reported to the tracing aspect on entry, on exit with its result, and on
        // any throwable before it is rethrown. The log lambdas follow the same pattern, but their
        // tracing runs only when the logger actually builds the message.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_118, this, this, rpcResponse);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean containsMoveRename = false;
            if (rpcResponse != null) {
                ProvisioningPlan.AccountRequest returnedAcctReq = (ProvisioningPlan.AccountRequest)this.getValueFromResponseAttributes(rpcResponse, "returnRequest");
                if (null != returnedAcctReq && !Util.isEmpty(returnedAcctReq.getAttributeRequests())) {
                    ProvisioningPlan.AttributeRequest newNameRequest = returnedAcctReq.getAttributeRequest("AC_NewName");
                    ProvisioningPlan.AttributeRequest newParentRequest = returnedAcctReq.getAttributeRequest("AC_NewParent");
                    if (null != newParentRequest || null != newNameRequest) {
                        _log.info(() -> {
                            JoinPoint logJoinPoint = Factory.makeJP(ajc$tjp_344, null, null);
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                                String message = "Account request contains move/rename operation request.";
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, message);
                                return message;
                            }
                            catch (Throwable throwable) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, throwable);
                                throw throwable;
                            }
                        });
                        containsMoveRename = true;
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(containsMoveRename));
            return containsMoveRename;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * A failed status on the returned account request makes the whole move/rename count as
     * unsuccessful, whatever its attribute requests say.
     */
    private boolean isMoveRenameSuccessful(RpcResponse rpcResponse) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_119, this, this, rpcResponse);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean moveRenameSuccessful = false;
            if (null != rpcResponse) {
                ProvisioningPlan.AccountRequest returnedAcctReq = (ProvisioningPlan.AccountRequest)this.getValueFromResponseAttributes(rpcResponse, "returnRequest");
                if (null != returnedAcctReq
                        && !(null != returnedAcctReq.getResult() && "failed".equalsIgnoreCase(returnedAcctReq.getResult().getStatus()))) {
                    ProvisioningPlan.AttributeRequest newNameRequest = returnedAcctReq.getAttributeRequest("AC_NewName");
                    ProvisioningPlan.AttributeRequest newParentRequest = returnedAcctReq.getAttributeRequest("AC_NewParent");
                    // Success needs at least one of the two requests to be present and not failed,
                    // because a missing request counts as failed. For example, AC_NewName with no
                    // result and AC_NewParent absent gives true. Both absent gives false.
                    boolean moveRenameSuccessStatus = !this.isAttributeRequestFailed(newNameRequest) || !this.isAttributeRequestFailed(newParentRequest);
                    _log.info(() -> {
                        JoinPoint logJoinPoint = Factory.makeJP(ajc$tjp_343, (Object)null, (Object)null, Conversions.booleanObject(moveRenameSuccessStatus));
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                            String message = "Move/Rename operation status is : " + moveRenameSuccessStatus;
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, message);
                            return message;
                        }
                        catch (Throwable throwable) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, throwable);
                            throw throwable;
                        }
                    });
                    moveRenameSuccessful = moveRenameSuccessStatus;
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(moveRenameSuccessful));
            return moveRenameSuccessful;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * A null request counts as failed. A request with no result counts as not failed. Only a
     * result whose status equals "failed", ignoring case, counts as failed.
     */
    private boolean isAttributeRequestFailed(ProvisioningPlan.AttributeRequest attributeRequest) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_120, this, this, attributeRequest);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean accountAttributeRequestStatus;
            if (null == attributeRequest) {
                accountAttributeRequestStatus = true;
            } else if (null != attributeRequest && null != attributeRequest.getResult()) {
                String status = attributeRequest.getResult().getStatus();
                accountAttributeRequestStatus = "failed".equalsIgnoreCase(status);
            } else {
                accountAttributeRequestStatus = false;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(accountAttributeRequestStatus));
            return accountAttributeRequestStatus;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Checks each attribute request against the attributes of the object returned in the request's
     * result. Each mismatch gets a new "failed" result. Returns true if any attribute was marked
     * this way.
     */
    private boolean provideStatusAtAttributeLevel(ProvisioningPlan.AbstractRequest req, String objectType) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_121, this, this, req, objectType);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean anyOneAttributeFailed = false;
            try {
                _log.debug(() -> {
                    JoinPoint logJoinPoint = Factory.makeJP(ajc$tjp_342, this, this);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                        String message = get_requestID() + " Updating the attribute level result in the request";
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, message);
                        return message;
                    }
                    catch (Throwable throwable) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, throwable);
                        throw throwable;
                    }
                });
                // With no returned object there is nothing to compare against, so no attribute is
                // marked and the method returns false.
                Attributes spAttrs = null;
                if (req != null && req.getResult() != null && req.getResult().getObject() != null && req.getResult().getObject().getAttributes() != null) {
                    spAttrs = req.getResult().getObject().getAttributes();
                }
                // Any exception thrown from here on, including one from a null request or a
                // missing schema, is caught and logged at info level, and the method returns
                // whatever was flagged before the exception.
                List<ProvisioningPlan.AttributeRequest> attrReqs = req.getAttributeRequests();
                Schema objSchema = this.getApplication().getSchema(objectType);
                List<String> excludeAttributesFromProvisioning = (List<String>)Util.safeIterable(this.getAttributes().getList("excludeAttributesFromProvisioning"));
                if (spAttrs != null) {
                    for (ProvisioningPlan.AttributeRequest attrReq : (Iterable<ProvisioningPlan.AttributeRequest>)(Iterable)Util.safeIterable(attrReqs)) {
                        // Attributes listed in the application's excludeAttributesFromProvisioning
                        // are skipped. The names are matched ignoring case.
                        boolean excludeAttr = excludeAttributesFromProvisioning.stream().anyMatch(attr -> {
                            JoinPoint matchJoinPoint = Factory.makeJP(ajc$tjp_341, null, null, attrReq, attr);
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(matchJoinPoint);
                                boolean matches = attrReq.getName().toLowerCase().equals(attr.toLowerCase());
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(matchJoinPoint, Conversions.booleanObject(matches));
                                return matches;
                            }
                            catch (Throwable throwable) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(matchJoinPoint, throwable);
                                throw throwable;
                            }
                        });
                        if (excludeAttr) continue;
                        boolean failThisAttribute = false;
                        // primaryGroupDN is checked against memberOf rather than against its own
                        // returned value. It fails only when memberOf is non-empty and does not
                        // contain the value.
                        if ("primaryGroupDN".equalsIgnoreCase(attrReq.getName()) && attrReq.getValue() != null) {
                            failThisAttribute = this.checkIfValuePresentInMemberOf(spAttrs, attrReq.getValue().toString());
                        } else if ("memberOf".equalsIgnoreCase(attrReq.getName())) {
                            failThisAttribute = this.compareMemberOf(attrReq, spAttrs);
                        } else if (!failThisAttribute && objSchema.getAttributeNames().contains(attrReq.getName()) && (!spAttrs.containsKey(attrReq.getName()) || this.compareValueInROAndReq(spAttrs, attrReq))) {
                            failThisAttribute = true;
                        }
                        if (!failThisAttribute) continue;
                        // This replaces any result the attribute request already had.
                        ProvisioningResult setAttrResult = new ProvisioningResult();
                        setAttrResult.setStatus("failed");
                        attrReq.setResult(setAttrResult);
                        anyOneAttributeFailed = true;
                    }
                }
            }
            catch (Exception e) {
                _log.info(() -> {
                    JoinPoint logJoinPoint = Factory.makeJP(ajc$tjp_340, this, this, e);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                        String message = get_requestID() + " Unable to set Attribute level result for the provisioning operation: " + e.getMessage();
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, message);
                        return message;
                    }
                    catch (Throwable throwable) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, throwable);
                        throw throwable;
                    }
                });
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(anyOneAttributeFailed));
            return anyOneAttributeFailed;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Only Add and Set operations are checked, so Remove and other operations never mark memberOf
     * as failed. A String value is checked directly. For a List value, the first entry missing
     * from the returned memberOf ends the loop. Any other value type gives false.
     */
    private boolean compareMemberOf(ProvisioningPlan.AttributeRequest attrReq, Attributes<String, Object> spAttrs) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_122, this, this, attrReq, spAttrs);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean anyValueMissing = false;
            if (ProvisioningPlan.Operation.Add.equals(attrReq.getOperation()) || ProvisioningPlan.Operation.Set.equals(attrReq.getOperation())) {
                if (attrReq.getValue() instanceof String) {
                    anyValueMissing = this.checkIfValuePresentInMemberOf(spAttrs, attrReq.getValue().toString());
                } else if (attrReq.getValue() instanceof List) {
                    List memberOfDetails = (List)attrReq.getValue();
                    for (Object memberOfDetail : Util.safeIterable(memberOfDetails)) {
                        if (!this.checkIfValuePresentInMemberOf(spAttrs, (String)memberOfDetail)) continue;
                        anyValueMissing = true;
                        break;
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(anyValueMissing));
            return anyValueMissing;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns true when memberOf is present in the attributes but holds no entry equal to the given value.
     */
    private boolean checkIfValuePresentInMemberOf(Attributes<String, Object> spAttrs, String attrReq) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_123, this, this, spAttrs, attrReq);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean valueMissing = false;
            // An absent or empty memberOf yields false, so nothing is reported missing when the
            // object returned no memberOf at all. A null or empty value never matches, so it is
            // reported missing whenever memberOf has entries.
            if (!Util.isEmpty(spAttrs.getList("memberOf"))) {
                List<String> memberOf = spAttrs.getList("memberOf");
                valueMissing = memberOf.stream().noneMatch(memberOfEntry -> {
                    JoinPoint matchJoinPoint = Factory.makeJP(ajc$tjp_339, null, null, attrReq, memberOfEntry);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(matchJoinPoint);
                        boolean matches = Util.isNotNullOrEmpty(attrReq) && memberOfEntry.equalsIgnoreCase(attrReq.toLowerCase());
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(matchJoinPoint, Conversions.booleanObject(matches));
                        return matches;
                    }
                    catch (Throwable throwable) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(matchJoinPoint, throwable);
                        throw throwable;
                    }
                });
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(valueMissing));
            return valueMissing;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns true only when the returned attributes map the request's name to null while the
     * request carries a non-null value. Two non-null values are never compared.
     */
    private boolean compareValueInROAndReq(Attributes<String, Object> spAttrs, ProvisioningPlan.AttributeRequest attrReq) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_124, this, this, spAttrs, attrReq);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean differentVal = false;
            if (attrReq != null && spAttrs.get(attrReq.getName()) == null && attrReq.getValue() != null) {
                differentVal = true;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(differentVal));
            return differentVal;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * True whenever the result carries a warnings list, even an empty one.
     */
    private boolean validateWarning(ProvisioningPlan.AbstractRequest req) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_125, this, this, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean hasWarnings = req != null && req.getResult() != null && req.getResult().getWarnings() != null;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(hasWarnings));
            return hasWarnings;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Throws GeneralException when neither a native identity nor a non-empty distinguishedName
     * value is supplied. Throws InvalidRequestException when the chosen identity has no "dc="
     * component.
     */
    private void validate(ProvisioningPlan.AbstractRequest req) throws Exception {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_126, this, this, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            if (Util.isNullOrEmpty(req.getNativeIdentity()) && (null == req.getAttributeRequest("distinguishedName") || Util.isNullOrEmpty(Util.otos(req.getAttributeRequest("distinguishedName").getValue())))) {
                throw new GeneralException("Native Identity should not be null or empty");
            }
            String nativeIdentity = null;
            // For Create, a distinguishedName attribute request takes precedence over the native
            // identity. For every other operation, the native identity wins and distinguishedName
            // is the fallback.
            nativeIdentity = null != req.getOp() && ProvisioningPlan.ObjectOperation.Create.equals(req.getOp()) ? (req.getAttributeRequest("distinguishedName") != null ? Util.otos(req.getAttributeRequest("distinguishedName").getValue()) : (Util.isNotNullOrEmpty(req.getNativeIdentity()) ? req.getNativeIdentity() : null)) : (Util.isNotNullOrEmpty(req.getNativeIdentity()) ? req.getNativeIdentity() : Util.otos(req.getAttributeRequest("distinguishedName").getValue()));
            // The DN-shape check is skipped when the schema uses a GUID native identity, except
            // for Create, whose identity is always a DN.
            if (!ADUtil.isNativeIdentityGUID(this.getSchema(req)) || null != req.getOp() && ProvisioningPlan.ObjectOperation.Create.equals(req.getOp())) {
                // Flag 2 is Pattern.CASE_INSENSITIVE, so "DC=", "dc=" and "dc =" all pass.
                Pattern pattern = Pattern.compile("(dc)(\\s)*=", 2);
                if (!pattern.matcher(nativeIdentity).find()) {
                    String nativeIdentityStr = nativeIdentity;
                    _log.error(() -> {
                        JoinPoint logJoinPoint = Factory.makeJP(ajc$tjp_338, null, null, nativeIdentityStr);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                            String message = "Supplied nativeIdentity " + nativeIdentityStr + " is invalid!!";
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, message);
                            return message;
                        }
                        catch (Throwable throwable) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, throwable);
                            throw throwable;
                        }
                    });
                    throw new InvalidRequestException("Invalid name: " + nativeIdentityStr + ", provided nativeIdentity is not a valid distinguishedName");
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the first domain component of the native identity, in lower case. For example,
     * "CN=svc,OU=Apps,DC=corp,DC=local" becomes "corp".
     */
    private String getMsDsPrincipleName(ProvisioningPlan.AbstractRequest req) {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_127, this, this, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String domainName = req.getNativeIdentity();
            // The reluctant match removes text only up to the first "dc=". If there is no "dc=",
            // the string is left as is, and the first RDN is returned, such as "cn=svc".
            String getDcString = domainName.toLowerCase().replaceFirst("(.*?)dc=", "");
            String dcName = getDcString.split("\\,")[0];
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, dcName);
            return dcName;
        }
        catch (Throwable throwable) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    public ProvisioningResult processResponse(final RpcResponse response) throws GeneralException {
        return processResponse(response, null);
    }

    private ProvisioningResult processResponse(final RpcResponse response,
            final ProvisioningPlan.AbstractRequest objRequest) throws GeneralException {
        List<String> errors = response.getErrors();
        List<String> lstWarnings;

        // Any error fails the request unless the response's result attributes flag that at least
        // one attribute request was fulfilled.
        if (errors != null && errors.size() > 0) {
            boolean partialSuccess = false;
            if (response.getResultAttributes() != null) {
                partialSuccess = Util.otob(response.getResultAttributes().get("atleastOneAttrReqFulfilled"));
            }

            // The thrown message joins every error as comma-separated values; the log line adds
            // the request ID.
            if (!partialSuccess) {
                String str = Util.listToCsv(errors);
                final String str1 = str;
                _log.error(() -> get_requestID() + " Error(s) reported back from the IQService - " + str1);
                throw new GeneralException("Error(s) reported back from the IQService - " + str);
            } else {
                // On partial success only the first error is recorded at attribute level.
                // objRequest is always null when called through the public overload.
                try {
                    setAttributeLevelResult(objRequest, response, false, errors.get(0));
                    response.getErrors().clear(); // clear errors if  partial Success
                } catch (Exception ex) {
                    // A failure here is only logged, so the partial success still returns a
                    // result.
                    _log.info(() -> "Error in setting result at attribute level in case of partial success"+ex.getMessage());

                }
            }
        }

        ProvisioningResult provResult = new ProvisioningResult();

        List<String> messages = response.getMessages();

        // IQService messages are passed on as warnings, never as errors.
        if (messages != null && messages.size() > 0) {
            lstWarnings = messages;
            for (String warn : lstWarnings) {
                provResult.addWarning(warn);


            }
        }
        return provResult;
    }

    private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
        if (getAttributes().containsKey("nativeRules")) {
            String strOperation = "";
            // Enable, disable and unlock are attribute changes, so they pick up the before/after
            // rules for modify.
            if ("disable".equalsIgnoreCase(operation) ||
                    "enable".equalsIgnoreCase(operation) ||
                    "unlock".equalsIgnoreCase(operation)) {
                strOperation = "modify";
            } else {
                strOperation = operation;
            }

            String strPreScriptType = "rule_type_before_" + strOperation;
            String strPostScriptType = "rule_type_after_" + strOperation;

            // If several rules match one slot, the last one listed wins.
            for (Object strRuleName : Util.safeIterable(getAttributes().getList("nativeRules"))) {
                Rule ruleObj = (Rule) getConnectorServices()
                        .getObject(Rule.class, (String) strRuleName);
                if (ruleObj != null) {
                    // The copy gets the encoded password, so the stored rule keeps its own value.
                    Rule rule = (Rule) getConnectorServices().deepCopy(ruleObj);

                    Rule.Type ruleType = rule.getType();

                    String pass = (String) rule.getAttributeValue("password");
                    if (pass != null) {
                        rule.setAttribute("password", RPCService.encode(getDecryptedAttributeValue(pass)));
                    }

                    // Rules whose type matches neither key are ignored.
                    if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
                        Data.put("preScript", rule);
                    } else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
                        Data.put("postScript", rule);
                    }
                }
            }
        }
    }

    /**
     * Changes the given map in place, replacing each password with its RPC-encoded form.
     */
    void EncodePasswords(Map<String, Object> App) throws GeneralException {

        String password = "password";
        String forestAdminPassword = "forestAdminPassword";

        if (App.get(password) != null) {

            String pass = App.get(password).toString();
            pass = getDecryptedAttributeValue(pass);

            String encodedPassword = RPCService.encode(pass);
            App.put(password, encodedPassword);
        }
        if (App.get(forestAdminPassword) != null) {

            String forestadminpass = App.get(forestAdminPassword).toString();
            String encodedForestPassword = RPCService.encode(forestadminpass);
            App.put(forestAdminPassword, encodedForestPassword);

        }
        String[] configNameList = {"domainSettings", "exchangeSettings", "forestSettings"};
        for (String configName : configNameList) {
            if (App.get(configName) != null) {
                // Create list of maps, encode each configuration element
                String encodedPassword;
                boolean bUpdated = false;
                List<Map<String, Object>> lst = (List<Map<String, Object>>) App.get(configName);
                if (lst != null) {
                    for (Map config : lst) {
                        if (config.containsKey("password")) {
                            String configPassword = (String) config.get("password");
                            if (configPassword != null) {
                                configPassword = getDecryptedAttributeValue(configPassword);
                            }
                            encodedPassword = RPCService.encode(configPassword);
                            // The encoded value is registered as sensitive so log output can mask
                            // it.
                            LogContext.addSensitiveValue(encodedPassword);
                            config.put("password", encodedPassword);
                            bUpdated = true;
                        }
                    }
                    // The list was already changed in place; putting it back just makes the update
                    // explicit.
                    if (bUpdated) {
                        App.put(configName, lst);
                    }
                }

            }

        }

    }



    /**
     * Function called by default for provisioning Operation on any object
     * @param objectReq
     */
    private RpcResponse handleObjectRequest(AbstractRequest objectReq) throws Exception {
        // The attributes come from a deep copy of the application, so the removals and overrides
        // below never change the application itself.
        Map App = null;
        Map Data = new HashMap<String, Map<String, Object>>();

        Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
        App = appObj.getAttributes();

        if (null != App) {
            App.remove("backUpAttributes");
            if ( "host.example.com".equals(getStringAttribute("host")) ) {
                App.remove("host");
            }
            if(Util.isIdentityNow()){
                App.put("authorizationType","simple");
            }

        }

        EncodePasswords(App);
        // Any exchange version other than DEFAULT, 2007 or 2010 is sent as 2013
        if (App.get("exchangeversion") != null 
                    && !"DEFAULT".equalsIgnoreCase(App.get("exchangeversion").toString())
                    && !"|2007|2010|".contains("|" + App.get("exchangeversion").toString() + "|")) {
                    
            App.put("exchangeversion", "2013");
        }

        // A non-string value is sent in its string form, e.g. Boolean true becomes "true".
        if(App.get("enforcePasswordPolicy")!=null && !(App.get("enforcePasswordPolicy") instanceof String))
            App.put("enforcePasswordPolicy", App.get("enforcePasswordPolicy").toString());



        /*
        * Remove white space from the DN attributes of the application.
        */
        App = ADUtil.removeSpacesFromAppDNAttributes(App);
        Data.put("Application", App);

        /*
        * Check whether provided app's setAttributeLevelResult set to true
        * If yes, split the memberOf attribute requests to set the attribute level result.
        */
        String strSetAttributeLevelResult = (String) App.get("setAttributeLevelResult");

        // This field is set only when the application carries a non-empty value; otherwise it
        // keeps whatever an earlier call on this instance left there.
        if (Util.isNotNullOrEmpty(strSetAttributeLevelResult)){
            _setAttributeLevelResult = Util.atob(strSetAttributeLevelResult);
        }

        /* For a GUID based schema, a create request with a distinguishedName gets no native identity */
        String objectType = "account";
        // A request without a type is treated as an account.
        if (objectReq.getType() != null){
            objectType = objectReq.getType();
        }
        Schema schema = this.getApplication().getSchema(objectType);
        // Clearing the identity sends the create through the branch that builds the DN from the
        // request.
        if (ADUtil.isNativeIdentityGUID(schema)) {
            if (ProvisioningPlan.ObjectOperation.Create.equals(objectReq.getOp())) {
                if ( null != objectReq.getAttributeRequest("distinguishedName")) {
                    _log.debug(()->  "Setting NativeIdentity as null for Create operation");
                    objectReq.setNativeIdentity(null);
                }
            }
        }

        if (_setAttributeLevelResult) {
            List attrRequests = objectReq.getAttributeRequests();
            if(null != attrRequests) {
                int nAttrReq = attrRequests.size();
                // Counts down from the last index, so the per-group requests appended and the
                // original removed in the body sit at or above the current position, and the
                // entries still to visit keep their indices.
                while(--nAttrReq >=0) {
                    ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest)attrRequests.get(nAttrReq);
                    if(ATTR_MEMBER_OF.equalsIgnoreCase(attrReq.getName())) {
                        // Only an ArrayList value is split; a single string or any other
                        // collection type stays one request and gets no per-group result.
                        if (attrReq.getValue() != null && ArrayList.class.equals(attrReq.getValue().getClass())) {
                            ArrayList listGrpName = new ArrayList();
                            listGrpName = (ArrayList)attrReq.getValue();

                            Iterator grpitr = listGrpName.iterator();
                            while(grpitr.hasNext()){
                                //Create a new attribute request for each group
                                String grp = (String) grpitr.next();
                                // One request per group, with the same name and operation, so a
                                // separate result can be set for each group.
                                AttributeRequest newAttrReq = new AttributeRequest();
                                newAttrReq.setName(attrReq.getName());
                                newAttrReq.setValue(grp);
                                newAttrReq.setOp(attrReq.getOp());
                                newAttrReq.put("assignment", "false");
                                objectReq.add(newAttrReq);
                            }
                            // The original multi-valued request is dropped only after all its
                            // per-group copies are added, so no group is lost from the request.
                            objectReq.remove(attrReq);
                        }
                    }
                }
            }
        }


        // Work on a copy of the request, since its native identity is changed below
        ProvisioningPlan.AbstractRequest req =  (ProvisioningPlan.AbstractRequest)getConnectorServices().deepCopy(objectReq);
        List temp = this.getApplication().getTemplates();
        ListIterator itr =null;
        if(temp!=null)
        itr = temp.listIterator();
        ArrayList booleanAttributeList = new ArrayList();
        ArrayList stringAttributeList = new ArrayList();
        Usage obj=null;
        Field fd;

        // A request without an operation is handled as Modify; this must precede the toString call
        // below.
        if(req.getOp()==null){
            req.setOp(ProvisioningPlan.ObjectOperation.Modify);
        }

        LoggerUtil.setOperation(req.getOp().toString());

        if (ProvisioningPlan.ObjectOperation.Create.equals(req.getOp())) {
            obj = Usage.Create;
            /* Only treat the request as create request if it carries a password
            * (a contact objectType, or a distinguishedName for groups).
            * All other requests are treated as update requests and the
            * attribute level result is appended accordingly.*/
            if (this._setAttributeLevelResult) {
                // With attribute level results on, a Create request is kept as Create only if it
                // carries a password, a contact objectType, or, for groups, a distinguishedName.
                boolean isCreateRequest = false;
                if("group".equals(objectReq.getType())) {
                    //group type request can be identified by distinguishedName attribute
                    List objAttrReqs = objectReq.getAttributeRequests();
                    for (Iterator itrReq = objAttrReqs.iterator(); itrReq.hasNext();) {
                        ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest) itrReq.next();
                        if ("distinguishedName".equals(attrReq.getName())) {
                            isCreateRequest = true;
                            break;
                        }
                    }
                } else {
                    List objAttrReqs = objectReq.getAttributeRequests();
                    for (Iterator itrReq = objAttrReqs.iterator(); itrReq.hasNext();) {
                        ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest) itrReq.next();
                        /* A contact is created without a password */
                        if ("password".equals(attrReq.getName()) ||
                                ("objectType".equalsIgnoreCase(attrReq.getName()) &&
                                        "contact".equalsIgnoreCase(String.valueOf(attrReq.getValue())))) {
                            isCreateRequest = true;
                            break;
                        }
                    }
                }
                // Anything else is sent as Modify and picks up the Update template.
                if (!isCreateRequest) {
                    req.setOp(ProvisioningPlan.ObjectOperation.Modify);
                    obj = Usage.Update;
                } else {
                    obj = Usage.Create;
                }
            }

            // Without a native identity the DN is built from the request; with one, the identity
            // already names the object, so DN and cn requests are dropped.
            if (Util.isNullOrEmpty(req.getNativeIdentity())) {
                String dn = getDNFromRequest(req, true);
                req.setNativeIdentity(dn);
            } else {
                /* Remove the DistinguishedName and cn attribute if passed in the plan */
                if (null != req.getAttributeRequest("distinguishedName")) {
                    req.remove(req.getAttributeRequest("distinguishedName"));
                }

                if (null != req.getAttributeRequest("cn")) {
                    req.remove(req.getAttributeRequest("cn"));
                }
            }
        } else if (ProvisioningPlan.ObjectOperation.Modify.equals(req.getOp())) {
            obj = Usage.Update;
        } else if (ProvisioningPlan.ObjectOperation.Delete.equals(req.getOp())) {
            obj = Usage.Delete;
        }
        // Collect the attribute types of the first template matching the operation
        while(itr!=null && itr.hasNext()){
            Template temp1 = (Template) itr.next();
            if(!temp1.getUsage().equals(obj)){
                continue;
            }
            List Fields = temp1.getFields();
            ListIterator itrField = Fields.listIterator();
            while(itrField.hasNext()) {
                fd = (Field) itrField.next();
                if (fd != null) {
                    if (fd.isType("boolean")) {
                        booleanAttributeList.add(fd.getName());
                    } else if (fd.isType("string")) {
                        stringAttributeList.add(fd.getName());
                    }
                }
            }
            break;
        }

        // Get the schema object for 'group', 'sharedMailbox' or 'account'
        Schema objSchema = null;
        if ("group".equals(objectReq.getType())) {
            LoggerUtil.setObjectType("group");
            objSchema = getApplication().getSchema("group");
        } else if ("sharedMailbox".equalsIgnoreCase(objectReq.getType())) {
            LoggerUtil.setObjectType("sharedMailbox");
            objSchema = getApplication().getSchema("sharedMailbox");
            if (objSchema == null) {
                String error = "Shared Mailbox schema not found in the application";
                _log.error(()->error);
                throw new ConnectorException(error);
            }
        } else {
            LoggerUtil.setObjectType("account");
            objSchema = getApplication().getAccountSchema();
        }

        // Populate the boolean as well as string attribute for the specific object Schema
        if (objSchema != null) {
            List schemaAtt = objSchema.getAttributes();
            ListIterator itrSchema = schemaAtt.listIterator();
            while (itrSchema.hasNext()) {
                AttributeDefinition temp2 = (AttributeDefinition) itrSchema.next();
                if (temp2 != null) {
                    if (temp2.isType("boolean")) {
                        booleanAttributeList.add(temp2.getInternalOrName());
                    } else if (temp2.isType("string")) {
                        stringAttributeList.add(temp2.getInternalOrName());
                    }
                }
            }
        }

        _log.debug(()-> get_requestID() + " Checking for presence of special attribute requests");
        // This runs before the loop below, so any attribute request it adds goes through the same
        // encoding and conversions.
        setSpecialAttstoAttrReq(req);

        List attrRequests = req.getAttributeRequests();
        if (attrRequests != null && attrRequests.size() > 0) {
            ListIterator iterator = attrRequests.listIterator();
            while (iterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest) iterator.next();
                // Encode passwords and secrets.
                if ("password".equalsIgnoreCase(attrReq.getName()) ||
                        attrReq.isSecret()) {
                    // A password or secret without a value aborts the whole request.
                    if (null != attrReq.getValue()) {
                        String strValue = RPCService.encode(attrReq.getValue().toString());
                        attrReq.setValue(strValue);
                    } else {
                        Exception ex = new Exception("Null value for attribute " + attrReq.getName());
                        throw(ex);
                    }
                }

                // Values of boolean attributes are converted to Boolean
                if (booleanAttributeList.contains(attrReq.getName())) {
                    attrReq.setValue(Util.otob(attrReq.getValue()));
                }

                if ("password".equalsIgnoreCase(attrReq.getName())) {
                    // The preExpire argument is dropped whenever SkipPreExpire is set at all,
                    // whatever its value.
                    if(this.getApplication().getAttributeValue("SkipPreExpire") != null)
                        attrReq.remove("preExpire");

                    if(attrReq.getArguments() != null && attrReq.getArguments().containsKey("currentPassword")) {
                        String currentPassword = RPCService.encode((String)attrReq.getArguments().get("currentPassword"));
                        attrReq.getArguments().put("currentPassword", currentPassword);
                    }
                }

                if(ATTR_ACCOUNT_EXPIRES.equalsIgnoreCase(attrReq.getName()))
                {
                    // An empty time zone leaves the expiry value unconverted.
                    String timeZone = this.isAccountExpiresDefaultEpoch() ? "epoch":Util.otos(this.getApplication().getAttributes().get("timeZone"));
                    if(Util.isNotNullOrEmpty(timeZone))
                    {
                        attrReq.setValue(handleAccountExpire(attrReq.getValue(), timeZone));
                    }

                }
                if("shadowAccountDN".equalsIgnoreCase(attrReq.getName()))
                {
                    String shadowAccDN = Util.otos(attrReq.getValue());
                    if (Util.isNotNullOrEmpty(shadowAccDN)) {
                        shadowAccDN = removeSpacesFromDNWithoutCaseChange(shadowAccDN);
                        attrReq.setValue(shadowAccDN);
                    }
                }
                
                // Rename targetAddress to exch_externalEmailAddress when 
                // an exchange configuration is present
                if (!Util.isEmpty(getADApplicationConfig().getExchangeConfigList()) && 
                        "targetAddress".equalsIgnoreCase(attrReq.getName())) {

                    attrReq.setName("exch_externalEmailAddress");
                }
            }
        }

        /* For a GUID based group schema, update the entitlement attribute
         requests with the memberOf values from the provisioning metadata
         */
        if (ADUtil.isNativeIdentityGUID(appObj.getSchema("group"))) {
            Map valuesMap = null;
            Map metadata = null;
            Map entitlementValuesMap = null;
            if (!Util.isEmpty(Util.otom(req.getArgument("provisioningMetaData")))) {
                metadata = Util.otom(req.getArgument("provisioningMetaData"));
                //map containing memberOfValues
                if (metadata.containsKey("entitlementAttributes")) {
                    valuesMap = Util.otom(metadata.get("entitlementAttributes"));
                    if (!Util.isEmpty(valuesMap) && valuesMap.containsKey("memberOf")) {
                        entitlementValuesMap = Util.otom(valuesMap.get("memberOf"));
                    }
                }
            }
            // An empty map is passed instead of null, so the entitlement requests are updated even
            // without metadata.
            if(null == entitlementValuesMap){
                _log.debug(()-> get_requestID() + " Metadata received is empty");
                entitlementValuesMap = Collections.emptyMap();
            }
            updateEntitlementProvisioningAttrRequests(req, entitlementValuesMap);
        }

        final String reqXml = req.toXml();
        _log.diag(()-> get_requestID()+ " Provisioning plan to be executed: " +  reqXml);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(get_requestID()).append(" NativeIdentity received in the request: " + req.getNativeIdentity());

        // Resolve the distinguished name for the native identity
        String nativeIdentity = getDistinguishedName(req.getNativeIdentity(), (Map)req.getArgument("provisioningMetaData"));
        req.setNativeIdentity(removeSpacesFromDNWithoutCaseChange(nativeIdentity));
        strBuilder.append(", ").append("nativeIdentity after change: " + req.getNativeIdentity());
        _log.info(()-> strBuilder.toString());
        Data.put("Request", req);

        // Add the existing shared mailbox membership to the request data
        populateExistingSMBMembership(req, objectReq.getNativeIdentity(), Data);

        // Runs after the request is put into Data, so the rules are added to the same map that is
        // sent.
        this.IncludeRules(req.getOp().toString(), Data);

        // Switch off the error check of the service for attribute level results,
        // rollback checks and modify, enable, disable and unlock requests
        RPCService service = getService();
        boolean rollbakcCheckNeeded = isRollbackCheckNeededOnError(req);
        // With error checking off, errors stay in the response for the rollback and result
        // handling below.
        if (_setAttributeLevelResult || rollbakcCheckNeeded ||
                Arrays.asList(ProvisioningPlan.ObjectOperation.Modify, ProvisioningPlan.ObjectOperation.Enable,
                    ProvisioningPlan.ObjectOperation.Disable, ProvisioningPlan.ObjectOperation.Unlock).contains(req.getOp())) {
            service.checkForErrors(false);
        }
        
        addIQServiceDefaultTimeoutIfRequired(Data, req.getOp());

        RpcRequest request = new RpcRequest("ADConnector", "provision", Data);
        _log.debug(()-> get_requestID() + " Forwarding the provisioning request to the IQService for processing");
        RpcResponse response = service.execute(request);
        Map attrs = null;
        if (null != response) {
            // The result attributes may carry the createdOnServer value and the groupDCs
            // mapping of domains to servers; keep them for later use.
            attrs = response.getResultAttributes();
            if (!Util.isEmpty(response.getMessages())) {
                _log.info(()-> get_requestID() + " Logging extra messages received from the IQService: " + response.getMessages().stream().collect(Collectors.joining(", ")));
            }
            if (!Util.isEmpty(attrs)) {
                // Keys are lower-cased domain DNs. The server reported for this object's domain
                // always replaces the old entry, while group DCs only fill domains not yet in the
                // map.
                String domainDN = ADUtil.getDomainDNFromSearchDN(req.getNativeIdentity());
                _log.debug(()-> get_requestID() + " Domain DN for the native identity is " + domainDN);
                _createdOnServer = (String) attrs.get("createdOnServer");
                // Remember the server the object was created on for its domain
                _serverMap.put(domainDN.toLowerCase(), _createdOnServer);

                Map groupDCs = Util.otom(attrs.get("groupDCs"));
                if (!Util.isEmpty(groupDCs)) {
                    // Add the group domain controllers that are not in the server map yet
                    for (String groupDomainDN : (Set<String>) groupDCs.keySet()) {
                        if (groupDCs.get(groupDomainDN) != null &&
                                !_serverMap.containsKey(groupDomainDN.toLowerCase())) {
                            _serverMap.put(groupDomainDN.toLowerCase(), groupDCs.get(groupDomainDN).toString());
                        }
                    }
                }

                if (_createdOnServer != null) {
                    _log.info(()-> get_requestID() + " _createdOnServer: " + _createdOnServer);
                }

                if (!Util.isEmpty(groupDCs)) {
                    _log.info(()-> get_requestID() + " Got " + groupDCs.size() + " group DCs after provisioning ");
                    _log.info(()-> {
                        List<String> logList = new ArrayList<>();
                        for (String domain : (Set<String>) groupDCs.keySet()) {
                            logList.add(" Got " + groupDCs.get(domain) + " for domain " + domain);
                        }
                        String logString = logList.stream().filter(Util::isNotNullOrEmpty).collect(Collectors.joining(", "));
                        logString = get_requestID() + " Printing groupDCs received: " + logString;
                        return logString;
                    });
                }
            }

            // Roll back an account that was created only partially
            if (rollbakcCheckNeeded && isPartialSuccessForCreateAccount(response)) {
                boolean success = rollbackCreatedAccount(req);
                if (success) {
                    _createdAccountRolledback = true;
                    String errorMessage = "Errors returned from IQService. Account creation rolledback due to partial success. ";
                    if (response.hasErrors()) {
                        List errors = response.getErrors();
                        if (Util.size(errors) > 0){
                            // Errors are listed in preference to messages; messages appear only
                            // when there are no errors.
                            errorMessage += Util.listToCsv(errors);
                        }
                    } else if (response.hasMessages()) {
                        List warnings = response.getMessages();
                        if (Util.size(warnings) > 0 ){
                            errorMessage += Util.listToCsv(warnings);
                        }
                    }
                    throw new ConnectorException(errorMessage);
                }
            }

            // Retry updating the exchange attributes of a linked mailbox if needed
            try {
                boolean retrySuccessful = performRetryToUpdateExchAttributesIfNeeded(req, nativeIdentity, App, response);
                if (retrySuccessful) {
                    _log.info(() -> "Successfully updated the exchange attributes during the Linked mailbox creation in the retry operation for: "
                            + nativeIdentity);
                }
            } catch (Exception e) {
                // A failed retry is only logged
                _log.warn(()-> "Error occurred while updating the exchange attributes during Linked mailbox creation during the retry operation");
            }

            if (!Util.isEmpty(this.getADApplicationConfig().getExchangeConfigList())) {
                this.setResultForExternalMailAddress(objectReq, response);
            }
            
            // Set the result of the request
            if (_setAttributeLevelResult) {
                this.setAttributeLevelResult(objectReq, response, true, null);
            } else {
                ProvisioningResult provResult = processResponse(response, objectReq);
                objectReq.setResult(provResult);
            }


            /* Update the dates in the request for the configured time zone */
            String timeZone = this.isAccountExpiresDefaultEpoch() ? "epoch":Util.otos(App.get("timeZone"));
            this.updateDateInRequest(objectReq, timeZone);
            // Reset the group membership map
            _memberOfMapping = null;

            return response;
        }
        // A null response always ends in an exception.
        final StringBuilder errorStringBuilder = new StringBuilder("Received null/ empty response from the IQService. ");
        errorStringBuilder.append("This can occur if IQService responded with an empty " +
                "response or an internal error during communication");
        final String errorString = errorStringBuilder.toString();
        _log.error(()-> errorString);
        throw new ConnectorException(errorString);
    }

    /**
     * Copies the result that IQService reported for the exch_externalEmailAddress attribute onto
     * the outgoing targetAddress attribute request. Only the first match on each side is used, and
     * nothing changes when either side lacks it or the response result is null. Any exception is
     * logged as a warning and swallowed, so provisioning goes on.
     */
    private void setResultForExternalMailAddress(ProvisioningPlan.AbstractRequest objectReq,RpcResponse response) {
        try {
            // Getting the returned result from IQ request
            ProvisioningPlan.AbstractRequest objectReqResponse= null;
            if (response.getResultAttributes() != null) {
                objectReqResponse = (ProvisioningPlan.AbstractRequest)response.getResultAttributes().get(
                        "returnRequest");
            }
            // With no returnRequest this falls back to an empty list, so the method does nothing.
            List<ProvisioningPlan.AttributeRequest> attrReqsResponse = objectReqResponse != null?objectReqResponse.getAttributeRequests():new ArrayList<>();
            //Get the actual request that we send over
            List<ProvisioningPlan.AttributeRequest> actualAttrRequests = objectReq.getAttributeRequests();
            if(!Util.isEmpty(attrReqsResponse)){
                Optional<ProvisioningPlan.AttributeRequest> extMailRequestOptional =attrReqsResponse
                        .stream()
                        .filter(Objects::nonNull)
                        .filter(attributeRequest ->
                                "exch_externalEmailAddress".equalsIgnoreCase(attributeRequest.getName())).findFirst();
                if(extMailRequestOptional.isPresent() && !Util.isEmpty(actualAttrRequests)){
                    // If request is found, extract the result from it.
                    ProvisioningPlan.AttributeRequest extMailRequest = extMailRequestOptional.get();
                    if(extMailRequest.getResult() != null){
                        // If attributeResult is found, find the equivalent attributeRequest of targetAddress
                        Optional<ProvisioningPlan.AttributeRequest> newExtMailRequestOptional = actualAttrRequests
                                .stream()
                                .filter(Objects::nonNull)
                                .filter(attributeRequest ->
                                        "targetAddress".equalsIgnoreCase(attributeRequest.getName())).findFirst();
                        if (newExtMailRequestOptional.isPresent()){
                            //  set the attributeResult received from the IQ response
                            ProvisioningPlan.AttributeRequest newExtMailRequest = newExtMailRequestOptional.get();
                            newExtMailRequest.setResult(extMailRequest.getResult());
                        }
                    }
                }

            }
        }
        catch (Exception ex){
            _log.warn(() -> "Exception occurred while setting result of externalEmailAddress request", ex);
        }
    }

    /**
     * Adds the IQService default timeout flag to the request data, unless this is a
     * create operation with rollback on error enabled.
     * @param data
     * @param op
     */
    private void addIQServiceDefaultTimeoutIfRequired(Map<String, Object> data, ProvisioningPlan.ObjectOperation op){
        // A null operation, as passed from updateExchangeAttribute, never matches Create, so only
        // the IdentityNow and feature-flag test decides whether the timeout flag is added.
        if(null != op && op.equals(ProvisioningPlan.ObjectOperation.Create)
                && getBooleanAttribute("rollbackCreatedAccountOnError")) {
            _log.debug(() -> "Operation Create :: Default timeout will be ignored for provisioning operations to handle rollback." );

        }
        else if(Util.isIdentityNow() && getADApplicationConfig().isIqserviceTimeoutFFEnabled()){
            data.put("ADD_IQSERVICE_AD_DEFAULT_TIMEOUT",true);
        }
    }

    /**
     * This workaround is added in to set the value of the attributes related to
     * exchange after the mailbox is converted to linked mailbox
     *
     * This function retry the operation in order to set the exchange only
     * attributes for the account which is converted to master to linked mailbox
     *
     * @param req : The Account Request
     * @param nativeIdentity : nativeIdentity of the account
     * @param app : AppMap for the AD Application
     * @param iqServiceResp : Response from IQService
     * @throws Exception
     */
    private boolean performRetryToUpdateExchAttributesIfNeeded(ProvisioningPlan.AbstractRequest req , String nativeIdentity,
                                                               Map<String, Object> app, RpcResponse iqServiceResp)
            throws Exception {
        boolean result = false;

        // Every precondition must hold or the retry is skipped with a debug log, and the method
        // returns false.
        if(getResourceForestUtility().isResourceForestConfigured() && Util.isIdentityNow() && null != req
                && !Util.isEmpty(req.getAttributeRequests()) && !Util.isNullOrEmpty(nativeIdentity) && null != iqServiceResp ){

            // if the account creation is not success,  terminate the other operations
            if(Util.isNullOrEmpty(_createdOnServer)){
                _log.debug(() -> "Failed to create the master account, skipping the retry for updating the exchange attributes");
            }
            else if(!iqServiceResp.hasErrors()){
                List<ProvisioningPlan.AttributeRequest> exchangeAttributeRequests = getExchangeAttributeRequests(req);
                if(!Util.isEmpty(exchangeAttributeRequests)){
                    boolean hasMailNickname = false;
                    boolean hasShadowAccountRequest = false;
                    // Considering "mailnickname" and "shadowAccountDN" as the mandatory attributes for running the exchange update request
                    for(ProvisioningPlan.AttributeRequest attrReq : Util.safeIterable(exchangeAttributeRequests)){
                        if(Util.isNotNullOrEmpty(attrReq.getName())){
                            if("mailnickname".equalsIgnoreCase(attrReq.getName().trim()) && Util.isNotNullOrEmpty(Util.otos(attrReq.getValue()))){
                                hasMailNickname = true;
                            }
                            if("shadowAccountDN".trim().equalsIgnoreCase(attrReq.getName().trim()) && Util.isNotNullOrEmpty(Util.otos(attrReq.getValue()))){
                                hasShadowAccountRequest = true;
                            }
                        }
                    }
                    //If both attribute requests are present then make the request to provision
                    if(hasMailNickname && hasShadowAccountRequest){
                        // Exceptions from the update, including the GeneralException for an empty
                        // app map, propagate to the caller.
                        boolean updatedExchAttr = updateExchangeAttribute(nativeIdentity,exchangeAttributeRequests, app);

                        // Returns true only when the update succeeded and attribute-level results
                        // are enabled. A successful update with _setAttributeLevelResult off still
                        // returns false.
                        if(updatedExchAttr && _setAttributeLevelResult){
                            result = true;
                            // update the result status of the exchnage attribute requests
                            ProvisioningPlan.AbstractRequest returnRequest = iqServiceResp.getResultAttributes()!= null?(ProvisioningPlan.AbstractRequest)iqServiceResp.getResultAttributes().get("returnRequest"):null;
                            if(returnRequest != null ){
                                List<ProvisioningPlan.AttributeRequest> responseAttrRequests = returnRequest.getAttributeRequests();
                                if(!Util.isEmpty(responseAttrRequests)){
                                    // Every response attribute request that matches any exchange
                                    // request is marked committed. A missing result is created so
                                    // the status has somewhere to go.
                                    for(ProvisioningPlan.AttributeRequest exchAttrReq : exchangeAttributeRequests){
                                        for(ProvisioningPlan.AttributeRequest responseAttrReq : responseAttrRequests){
                                            if(isEqualAttrReq(responseAttrReq,exchAttrReq)){
                                                // set the attribute
                                                ProvisioningResult provResult = responseAttrReq.getResult();
                                                if(null == provResult){
                                                    provResult = new ProvisioningResult();
                                                }
                                                provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                                                responseAttrReq.setResult(provResult);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            _log.debug(() -> "Skipping the retry operation as the required data is not available OR this is not IDN environment OR resource forest is not configured for the application");
        }
        return result;
    }

    /**
     * Never returns null. If an exception occurs, for example a null attribute name, it is logged
     * at debug level and the requests collected so far are returned.
     */
    private List<ProvisioningPlan.AttributeRequest> getExchangeAttributeRequests(ProvisioningPlan.AbstractRequest req){
        List<ProvisioningPlan.AttributeRequest> exchangeAttributeRequests = new ArrayList<>();
        try{
            if(null != req) {
                List<String> exchList = new ArrayList<>();
                if (!Util.isEmpty(req.getAttributeRequests())) {
                    String exchAttriubteString = getStringAttribute("exchangeAttributes");
                    if (Util.isNotNullOrEmpty(exchAttriubteString)) {
                        exchList.addAll(Arrays.asList(exchAttriubteString.split(",")));
                    }
                    // These defaults are always added to the configured comma-separated
                    // exchangeAttributes.
                    exchList.addAll(Arrays.asList("mailnickname",
                            "Exch_ExternalEmailAddress",
                            "msExchHideFromAddressLists", "shadowAccountDN"));

                    // Blank entries are dropped and the rest lowercased so they can be compared
                    // with the lowercased, trimmed request names.
                    exchList = exchList.stream().filter(s -> Util.isNotNullOrEmpty(s)).map(String::toLowerCase).collect(Collectors.toList());

                    for(ProvisioningPlan.AttributeRequest attrReq : Util.safeIterable(req.getAttributeRequests())){
                        String attrReqName = attrReq.getName().toLowerCase().trim();
                        // Any name starting with exch_ counts as an exchange attribute even when
                        // it is not listed.
                        if((attrReqName.startsWith("exch_") || exchList.contains(attrReqName))){
                            exchangeAttributeRequests.add(attrReq);
                        }
                    }
                }
            }
        }
        catch (Exception ex){
            _log.debug(() -> "Error occurred while filtering the exchange related attribute requests");
        }
        return exchangeAttributeRequests;
    }

    /**
     * This function makes the IQService call to update the exchange attribute
     *
     * @param nativeIdentity : nativeIdentity of the account
     * @throws Exception
     */
    private boolean updateExchangeAttribute(String nativeIdentity , List<ProvisioningPlan.AttributeRequest> exchangeAttributeRequests, Map<String, Object> app)
            throws Exception {

        _log.debug(()->"Re-triggering the request with modify operation to update the exchange attriubte requests during Linked Mail box creation for master DN: " +  nativeIdentity);

        // Rejects empty input by throwing rather than returning false.
        if(Util.isNullOrEmpty(nativeIdentity) || Util.isEmpty(exchangeAttributeRequests)
                || Util.isEmpty(app)){

            throw new GeneralException("Invalid data received to update exchange attributes. Skipping exchange update workaround");
        }

        //Create an account request to update exchange attributes
        ProvisioningPlan.AccountRequest req = new ProvisioningPlan.AccountRequest();
        req.setNativeIdentity(nativeIdentity);
        // The exchange attributes are re-sent as a Modify on the account that was already created.
        req.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
        req.setAttributeRequests(exchangeAttributeRequests);

        //Create the request to execute
        Map data = new HashMap();
        data.put("Application", app);
        data.put("Request", req);


        RPCService service = getService();

        // With attribute-level results enabled, errors are not checked by the service, so success
        // is judged only by the response's error list below.
        if(_setAttributeLevelResult){
            service.checkForErrors(false);
        }

        // The timeout decision depends only on the IdentityNow and feature-flag test, since no
        // operation is passed.
        addIQServiceDefaultTimeoutIfRequired(data, null);

        // Formulate the request parameters
        RpcRequest rpcReq = new RpcRequest("ADConnector", "provision", data);

        RpcResponse resp = service.execute(rpcReq);

        boolean result = false;

        //If the rpc response is not null and operation is success then set the result to true
        if(null != resp && Util.isEmpty(resp.getErrors())){
            result = true;
        }
        return result;

    }

  /**
   * Copies per-attribute results from the "returnRequest" in the response onto the original
   * attribute requests. Nothing is copied when the response has no such request or it has no
   * attribute requests. Attributes named in excludeAttributesFromProvisioning (case-insensitive)
   * get no result.
   */
  private void setAttributeLevelResult(ProvisioningPlan.AbstractRequest objectReq, RpcResponse response, boolean throwError, String defaultError) throws GeneralException, ConnectorException {

    ProvisioningPlan.AbstractRequest objectReqResponse = null;
    if (response.getResultAttributes() != null) {
      objectReqResponse = (ProvisioningPlan.AbstractRequest) response.getResultAttributes().get("returnRequest");
    }

    List attrReqs = objectReq.getAttributeRequests();
    if ((attrReqs != null) && (objectReqResponse != null)) {
      List<ProvisioningPlan.AttributeRequest> attrReqsResponse = objectReqResponse.getAttributeRequests();

      if ((attrReqsResponse != null) && (attrReqsResponse.size() > 0)) {
        ListIterator itrAttrReqsResponse = attrReqsResponse.listIterator();
        ListIterator itrAttrReqs = attrReqs.listIterator();

        List excludeAttributesFromProvisioning = (List)Util.safeIterable(getAttributes().getList("excludeAttributesFromProvisioning"));

        // Both lists are walked in step, so the original list must have at least as many entries
        // as the response list.
        while (itrAttrReqsResponse.hasNext()) {
          ProvisioningPlan.AttributeRequest attrReqResp = (ProvisioningPlan.AttributeRequest)itrAttrReqsResponse.next();
          ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest)itrAttrReqs.next();

          if (isEqualAttrReq(attrReqResp, attrReq)) {
            ProvisioningPlan.AttributeRequest attributeRequest = attrReq;
            ProvisioningPlan.AttributeRequest attributeRequestResponse = attrReqResp;
            boolean excludeAttr = excludeAttributesFromProvisioning.stream().anyMatch((attr) -> attributeRequestResponse.getName().toLowerCase().equals(((String) attr).toLowerCase()));

            if(!excludeAttr) {
              setAttrReqResult(attributeRequestResponse, attributeRequest, response, throwError, defaultError);
            }
          } else {
            // When the entries at the same position differ, the original list is searched from the
            // end, and only the last equal request gets the result.
            for (int i = attrReqs.size() - 1; i >= 0; i--) {
              ProvisioningPlan.AttributeRequest temp = (ProvisioningPlan.AttributeRequest) attrReqs.get(i);
              if (isEqualAttrReq(attrReqResp, temp)) {
                ProvisioningPlan.AttributeRequest tempAttributeRequest = temp;
                boolean excludeAttrTemp = excludeAttributesFromProvisioning.stream().anyMatch((attr) -> attrReqResp.getName().toLowerCase().equals(((String) attr).toLowerCase()));

                if(!excludeAttrTemp) {
                  setAttrReqResult(attrReqResp, tempAttributeRequest, response, throwError, defaultError);
                }

                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   *  Replaces the value of the memberOF attribute request's value with the groups DN.
   * @param req The object to be updated post retrieval from the System.
   * @param entitlementValueMap The map containing the details like DN for a Group.
   * <pre>
   *     { guid1, { distinguishedName, DN for the group }}
   *     { guid2, { distinguishedName, DN for the group }}
   *     { guid3, { distinguishedName, DN for the group }}
   * </pre>
   * @throws Exception
   */
  private void updateEntitlementProvisioningAttrRequests(ProvisioningPlan.AbstractRequest req, Map<String, Object> entitlementValueMap) throws Exception {
    _log.debug(() -> get_requestID() + " Updating the entitlement provisioning requests with the groups DN. Metadata received " +
            "in the request: " +  entitlementValueMap);

    // Each memberOf request is removed and re-added at the end with its value replaced by a list
    // of DNs. A request whose value is null is removed and not added back.
    List<ProvisioningPlan.AttributeRequest> attrreqs = req.getAttributeRequests("memberOf");
    for (ProvisioningPlan.AttributeRequest attrreq : (Iterable<ProvisioningPlan.AttributeRequest>)Util.safeIterable(attrreqs)) {
      if(null != attrreq) {
        req.remove(attrreq);
        final Object valueObj = attrreq.getValue();
        if(null != valueObj) {
          List<String> groupDNs = new ArrayList<>();
          List<String> groupGUIDs = new ArrayList<>();

          //get all the memberOf values from the attribute request.
          //these can be either a single string value or a list of group guids.
          if (valueObj instanceof String) {
            groupGUIDs.add(Util.otos(valueObj));
          } else if (valueObj instanceof List) {
            groupGUIDs.addAll(Util.otol(valueObj));
          }

          for (String groupGUID : groupGUIDs) {
            // Metadata wins. The managed system is asked only when the GUID is missing from the
            // map or its distinguishedName is empty.
            boolean callFallBack = true;

            /* If map is there with all the groups GUID and contains the requested group GUID */
            if(entitlementValueMap.containsKey(groupGUID)) {
              Map<String, Object> m = Util.otom(entitlementValueMap.get(groupGUID));
              if(!Util.isEmpty(m) && m.containsKey("distinguishedName") && Util.isNotNullOrEmpty(Util.otos(m.get("distinguishedName")))) {
                final String dn = Util.otos(m.get("distinguishedName"));
                groupDNs.add(dn);
                _log.debug(() -> get_requestID() + " Received DN for guid: " + groupGUID + " from the metadata. DN is: " + dn);
                callFallBack = false;
              }
            }

            if(callFallBack) {
              _log.debug(() -> get_requestID() + " DN for the guid not present in metadata. Fetching the DN for: " + groupGUID + " from the managed system");

              String dn = null;

              try {
                // A value that is not an objectGUID is used as-is, as if it were already a DN.
                if (ADUtil.isObjectGUID(groupGUID)) {
                  dn = ADUtil.getDNFromObjectGUID(groupGUID, this);
                } else {
                  dn = groupGUID;
                }
              } catch (ObjectNotFoundException e) {
                // The lookup message, if any, comes first and the GUID is appended. The result is
                // rethrown, so one unresolved group stops the whole update.
                String errorMessage = (Util.isNullOrEmpty(e.getMessage()) ? "" : e.getMessage()) +
                        "Failed to figure the DN for the given group objects' objectGUID: " + groupGUID + ".";
                throw new Exception(errorMessage, e);
              }

              // An empty DN is skipped quietly, so the DN list can be shorter than the GUID list.
              if (Util.isNotNullOrEmpty(dn)) {
                String loggingDN = dn;
                _log.debug(() -> get_requestID() + " Received DN for guid: " + groupGUID + " from the managed system. DN is: " + loggingDN);
                groupDNs.add(dn);
              }
            }
          }

          if(null == _memberOfMapping) {
            _memberOfMapping = new HashMap<>();
          }

          // The key is the original value as a string (a whole list when the value was a list),
          // mapped to the resolved DNs.
          _memberOfMapping.put(Util.otos(valueObj), groupDNs);
          attrreq.setValue(groupDNs);
          req.add(attrreq);
        }
      }
    }
  }

  /**
   * Method will process the account requests which are confirmed as special attributes ,  and add them to the existing attribute requests.
   * @param req
   */
  private void setSpecialAttstoAttrReq(ProvisioningPlan.AbstractRequest req) {
    Attributes<String, Object> accountRequestAtts = req.getArguments();
    List<ProvisioningPlan.AttributeRequest> attributeRequestList = new ArrayList<ProvisioningPlan.AttributeRequest>();
    //Checking if there are any special attributes present in the account request
    if (!Util.isEmpty(accountRequestAtts)) {
      for (Map.Entry<String, Object> entry : Util.safeIterable(accountRequestAtts.entrySet())) {
        String spclAttrKeyFromAcntReq = entry.getKey();
        // Keys are matched in lower case. Matching arguments become Add requests placed before the
        // existing attribute requests. The list is replaced only if at least one argument matched.
        if (Constants.ACCOUNT_REQUEST_SPECIAL_ATTRIBUTES.contains(spclAttrKeyFromAcntReq.toLowerCase())) {
          ProvisioningPlan.AttributeRequest attributeRequestObj = new ProvisioningPlan.AttributeRequest(spclAttrKeyFromAcntReq, ProvisioningPlan.Operation.Add, entry.getValue());
          attributeRequestList.add(attributeRequestObj);
        }
      }
      if(!Util.isEmpty(attributeRequestList)) {
        _log.debug(() -> get_requestID() + " Processing special attribute requests detected in the original request");
        //if there were special attributes then we add the existing attributes to the list and reset the attributes requests
        List<ProvisioningPlan.AttributeRequest> existingAttributesList = req.getAttributeRequests();
        if(!Util.isEmpty(existingAttributesList)) {
          attributeRequestList.addAll(existingAttributesList);
        }
        req.setAttributeRequests(attributeRequestList);
      }
    }
  }

  /**
   *
   * @param value
   * @param timeZone
   * @return the accountExpires value as String
   * @throws ConnectorException
   */
  private String handleAccountExpire(Object value, String timeZone) throws ConnectorException {
    String accountExpire;
    // An empty value or "never" (any case) maps to Long.MAX_VALUE, which Active Directory reads as
    // never expiring.
    if (Util.isNullOrEmpty(Util.otos(value)) || ("never".equals(Util.otos(value).toLowerCase()))) {
      accountExpire = "9223372036854775807";
    } else {

        // A value containing "M" is treated as a date string and converted with the time zone. Any
        // other value is passed through unchanged as a raw number.
        if(Util.otos(value).contains("M")) {
            accountExpire = ADUtil.convertDateToMSNano(Util.otos(value),timeZone);
        } else {
            if (null != timeZone && !(timeZone.toLowerCase().equals("epoch"))) {
                _log.debug(() -> get_requestID() + " Configured timeZone is not epoch and Account Expire in attribute request is in epoch !!!");
            }
            accountExpire = Util.otos(value);
        }
    }
    return accountExpire;
  }

  /**
   * Check for the date format for accountExpires in the Provisioning Request and set the same to the configured date format
   *
   * @param objectReq
   * @param timeZone
   */
  private void updateDateInRequest(ProvisioningPlan.AbstractRequest objectReq, String timeZone) {

    if (null != objectReq) {
      try {
        List<ProvisioningPlan.AttributeRequest> attrRequests = objectReq.getAttributeRequests();
        for (ProvisioningPlan.AttributeRequest attrRequest : Util.safeIterable(attrRequests)) {
          if ((null != attrRequest) && (ATTR_ACCOUNT_EXPIRES.equalsIgnoreCase(attrRequest.getName()))) {
            if (null != attrRequest.getValue()) {
              String value = attrRequest.getValue().toString();
              // Reverse of handleAccountExpire: Long.MAX_VALUE or 0 become "never", and other
              // numeric values become a date in the time zone.
              if(Util.isNotNullOrEmpty(value) && ("9223372036854775807".equals(value)|| "0".equals(value))){
                attrRequest.setValue("never");
              } else if(isValidExpiryTime(value)){
                attrRequest.setValue(ADUtil.convertMSNanoToDate(value, timeZone));
              }
            }
            // Only the first accountExpires request is converted.
            break;
          }
        }
      } catch (Exception ex) {
        _log.info(() -> get_requestID() + " Failed to set accountExpires in Date format in Provisioning Request");
      }
    }
  }

  /**
   * Method to validate Expiry time provided for accountExpiry
   *
   * @param value
   * @return boolean
   */
  private boolean isValidExpiryTime(String value) {
    boolean valid = false;
    // True only for a value that is non-empty, not a never-expires marker, has no "M", and parses
    // as a long. For example, "132000000000000000" is valid and "0" or "abc" is not.
    if(Util.isNotNullOrEmpty(value) && !"9223372036854775807".equals(value) && !"0".equals(value)) {

        if(!value.contains("M")) {
            try {
                Long.parseLong(value);
                valid = true;
            } catch (NumberFormatException nfe) {
                _log.warn(() -> get_requestID() + " Expiry Time provided can not be parsed in to Long :" + value);
            }
        }
    }
    return valid;
  }
    
    /**
     * Two requests match only when both are non-null and share a name. Both values null or ""
     * count as equal. memberOf also matches when the response value equals the memberOfMapping
     * entry for the request value. Any password or secret attribute always counts as matching.
     * Everything else is unequal.
     */
    protected boolean isEqualAttrReq(ProvisioningPlan.AttributeRequest attrReqResp, ProvisioningPlan.AttributeRequest attrReq) {
        boolean bRet = true;
        if (attrReqResp != null && attrReq != null && attrReqResp.getName() != null && attrReqResp.getName().equals(attrReq.getName())) {
            if ((attrReq.getValue() == null || attrReq.getValue() == "") && (attrReqResp.getValue() == null ||
                    attrReqResp.getValue() == "")) {
                
                // both values empty, treated as equal
            } else if (attrReqResp.getValue() != null && attrReqResp.getValue().equals(attrReq.getValue())) {
                
                // we're good
                bRet = true;
                
            } else if (!Util.isEmpty(_memberOfMapping) && "memberOf".equalsIgnoreCase(attrReqResp.getName()) &&
                       attrReqResp.getValue()!=null && 
                       attrReqResp.getValue().equals(_memberOfMapping.get(Util.otos(attrReq.getValue())))) {
                // memberOf values are compared through the configured memberOfMapping
                bRet = true;
            } else if (!"password".equalsIgnoreCase(attrReq.getName()) && !attrReq.isSecret()) {
                // not a password
                bRet = false;
            } else {
                // password is always different
                bRet = true;
            }
        } else {
            bRet = false;
        }
        
        if (bRet) {
            _log.diag(() -> get_requestID()+" Attributes "+attrReqResp.getName()+" & "+attrReq.getName()+" are same.");
        }
        
        return bRet;
    }
    
    /**
     * Copies only the status and the first error from the response result onto attrReq. When the
     * status is failed but there are no errors, defaultError is used instead. A failed status is
     * then passed to shouldRetry.
     */
    protected void setAttrReqResult(ProvisioningPlan.AttributeRequest attrReqResp, ProvisioningPlan.AttributeRequest attrReq, RpcResponse response, boolean throwException, String defaultError)
            throws GeneralException, ConnectorException {
        
            ProvisioningResult setAttrResult = new ProvisioningResult();
            if (attrReqResp.getResult() != null) { 
            
                if (attrReqResp.getResult().getStatus() != null)
                    setAttrResult.setStatus(attrReqResp.getResult().getStatus());
                
              if (!Util.isEmpty(attrReqResp.getResult().getErrors()))
                    setAttrResult.addError(attrReqResp.getResult().getErrors().get(0));
                else
                if (ProvisioningResult.STATUS_FAILED.equals(setAttrResult.getStatus()) && !Util.isNullOrEmpty(defaultError))
                    setAttrResult.addError(defaultError);
                
                if (ProvisioningResult.STATUS_FAILED.equals(setAttrResult.getStatus()))
                    shouldRetry(null, setAttrResult.getErrors().toString(), setAttrResult);
                
            } else // default missing results handling
            if (throwException) {
               processResponse(response);
               _log.error(() -> get_requestID()+" Error(s) provisioning result is not set for attribute - "+attrReqResp.getName());
               throw new GeneralException("Error(s) provisioning result is not set for attribute - "+attrReqResp.getName());
            }

            _log.diag(() -> get_requestID()+" Setting status "+setAttrResult.getStatus()+" for attribute "+attrReq.getName());
            attrReq.setResult(setAttrResult);
    }
    
    /**
     * Additional Active Directory authentication errors that indicate password expiration.
     *
     *     Active Directory reports these with LDAP error code 49 and a data value:
     *    532 - password expired
     *    773 - user must reset password
     */
    @Override
    protected boolean isPasswordExpirationException(AuthenticationException e) {

        boolean pe = super.isPasswordExpirationException(e);
        if (!pe) {
            String str = e.toString();
            // Data 773 counts only together with the "error code 49" text. Data 532 counts
            // anywhere in the message.
            if ( (str.contains("LDAP: error code 49 -") && str.contains("data 773")) || str.contains("data 532") ) {
                pe = true;
            }
        }
        return pe;
    }
    
    /**
     * Service Account should be in "msDS-PrincipalName" or "userPrincipalName" format
     * @return warning message listing the domains whose service account is in DN format, or null
     */
    private String isServiceAccountInDNFormat(List<DomainConfig> domainSettingsList) {

        String warnMessage = null;
        StringBuilder listOfWarnMsg = null;

        for(DomainConfig domainObj : Util.safeIterable(domainSettingsList)) {
            String serviceAccountName = domainObj.getUser();
            // A DN is recognised case-insensitively by both a leading "cn=" and some "dc=". Names
            // missing either part pass without a warning.
            if (Util.isNotNullOrEmpty(serviceAccountName) && (serviceAccountName.toLowerCase().startsWith("cn=") && serviceAccountName.toLowerCase().contains("dc="))) {
                if(listOfWarnMsg==null) {
                    listOfWarnMsg = new StringBuilder();
                }
                listOfWarnMsg.append(domainObj.getDomainDN()).append(", ");
            }
        }

        if(listOfWarnMsg!=null) {
            // Each domain adds ", ", so trim drops the final space and the substring drops the
            // final comma. For example, "DC=a,DC=b, " becomes "DC=a,DC=b".
            warnMessage = listOfWarnMsg.toString().trim();
            //Removing last comma ','
            warnMessage = "Service Account is configured in invalid format for Domain [ "+warnMessage.substring(0,(warnMessage.length()-1))+" ]. Ensure, Service Account is configured in msDS-PrincipalName or userPrincipalName format";
        }

        // Null when no domain has a DN-style service account.
        return warnMessage;
    }

    @SuppressWarnings("unchecked")
    public static void resolveAccountStates(branobex.object.ResourceObject obj, String controlFlags, String computedControlFlags) {
        Map<Integer,String> uacMap = ADLDAPConnector.getUserAccessControlMap();

        long uacValue = Util.atol(controlFlags);
        Iterator<Integer> keys = uacMap.keySet().iterator();
        List<String> enabledFlags = new ArrayList<String>();
        while (keys.hasNext()) {
            Integer key = keys.next();
            String attributeName = uacMap.get(key);
            // A flag is listed only when all bits of its key are set. With controlFlags "514" (512
            // + 2), a key of 2 matches but a key of 16 does not.
            if ((uacValue & key) == key.intValue()) {
                enabledFlags.add(attributeName);
            }
        }
        
        // IIQDisabled and IIQLocked are only ever set to true, never to false.
        if (enabledFlags.size() > 0) {
            obj.put(ADLDAPConnector.ATTR_ACCOUNT_FLAGS, enabledFlags);
            // check for enabled flag and store
            if (enabledFlags.contains("User Account is Disabled"))
            {
                obj.put("IIQDisabled", new Boolean(true));
            }
            // check for locked flag and store
            if (enabledFlags.contains("Account is Locked Out"))
            {
                obj.put("IIQLocked", new Boolean(true));
            }
        }
        
        // check the computed flags (0x10 is the lockout bit)
        if (computedControlFlags != null)
        {
            long computed = Util.atol( computedControlFlags );
            if ( (computed & 0x10L) == 0x10L )
            {
                obj.put("IIQLocked", new Boolean(true));
            }
        }
    }
    
    private boolean primaryGroupLookup(Schema schema) {
        AttributeDefinition memberOf = schema.getAttributeDefinition(ATTR_MEMBER_OF);
        AttributeDefinition primaryGroup = schema.getAttributeDefinition(ATTR_PRIMARY_GROUP_ID);

        // True only when the schema defines both memberOf and the primary group id.
        boolean foundValue = (memberOf != null) && (primaryGroup != null);

        return (foundValue);
    }

    /**
	  * Overridden method. It will call parent method and update the features list with 
	  * UNSTRUCTURED_TARGETS, UNLOCK and ENABLE
	  * @return List - Returns list of features
	  */
	@Override
	public List<Application.Feature> getSupportedFeatures() {
    	// Adds to the list returned by the parent instead of building a new one.
    	List<Application.Feature> features = super.getSupportedFeatures();
    	features.add(Application.Feature.UNSTRUCTURED_TARGETS);
    	features.add(Application.Feature.UNLOCK);
    	features.add(Application.Feature.ENABLE);
    	return features;
    }
	
	   /**
     * This will set the defined request controls and preserve
     * the existing ones specific to the LDAP search operation
     * eg: PagedResultsControl & SortControl
     */
    @Override
	protected void preSearch(DirContext context, Name name, String filter, SearchControls cons) throws NamingException {
		if ( (null != context) && (context instanceof LdapContext))
		{
			LdapContext ldapCtx = (LdapContext)context;
			List<Control> controlList = new ArrayList<Control>();
			
			// Request controls on the context change only when ldapExtendedControls yields at
			// least one entry.
			if (!Util.isEmpty(getListAttribute("ldapExtendedControls")))
			{
				List<String> extendedLDAPControls = ADUtil.getCuratedList(getListAttribute("ldapExtendedControls"));
				if ( !Util.isEmpty(extendedLDAPControls) )
				{
					_log.debug(() ->{
						return get_requestID()+" User has defined " + extendedLDAPControls.size()+ " extended controls. Controls are " + extendedLDAPControls.toString();
					});
					Iterator<String> extendedLDAPControlItr = extendedLDAPControls.iterator(); 
					while (extendedLDAPControlItr.hasNext())
					{
						controlList.add(new GenericLDAPControl(extendedLDAPControlItr.next()));
					}
				}
			}
			
			if (!Util.isEmpty(controlList))
			{
				// The existing controls are kept in a field so that postSearch can put them back.
				// They go after the configured ones, so paging and sort controls still reach the
				// server.
				_ldapRequestControls = ldapCtx.getRequestControls();
				if ( (null != _ldapRequestControls) && (_ldapRequestControls.length>0))
				{
					for (Control control : _ldapRequestControls)
					{
						controlList.add(control);
					}
				}
				Control[] controls = controlList.toArray(new Control[controlList.size()]);
				ldapCtx.setRequestControls(controls);
			}
		}
	}

	/**
	 * Sets back the original request controls
	 * on the context after the LDAP search operation
	 * @throws NamingException
	 */
    @Override
	protected void postSearch(DirContext context, Name name, String filter, SearchControls cons) throws NamingException {
		// only when preSearch set controls (and kept the originals): else the context's own controls stay
		if ( (null != context) && (context instanceof LdapContext) && !Util.isEmpty(getListAttribute("ldapExtendedControls")))
		{
			LdapContext ldapCtx = (LdapContext)context;
			// Restores whatever preSearch last stored in the shared field.
			ldapCtx.setRequestControls(_ldapRequestControls);
		}
	}
    
    /**
     * Creates a new context like the given one; SASL contexts are recreated with their own settings.
     * @param dirContext
     * @return the new context
     * @throws Exception
     */
	@Override
	protected DirContext getNewInstance(DirContext dirContext) throws Exception {
		DirContext newInstance = null;
		
		if ( dirContext instanceof ConnectionManager.SaslContext ) {
			ConnectionManager.SaslContext oldContext = (ConnectionManager.SaslContext) dirContext;
			
			// All settings are carried over from the old SASL context except the Kerberos SASL
			// options, which are read again from this connector.
			newInstance = ConnectionManager.createSaslContext(oldContext.getUser(), oldContext.getPassword(),
					oldContext.getAdConfig(), oldContext.getRpcService(),
					oldContext.getDomainControllerAddress(), oldContext.isGcCall(),
					oldContext.getEnvironmentSettings(), getKerberosSASLConnectionOptions(), oldContext.getBindType());
			
		} else {
			newInstance = super.getNewInstance(dirContext);
		}
		
		return newInstance;
	}
	
	@Override
	protected boolean checkForMorePagesOrVirtualPages(LDAPConnector.ContainerIterator currentObject)
			throws GeneralException, ConnectorException, NamingException, IOException, Exception {
		// Logs the last identity sent before the next page is fetched.
		if (!Util.isEmpty(_lastSentRoIdentity)) {
			_log.info(() -> get_requestID()+" Last sent RO identity was " + _lastSentRoIdentity );
        }
		return super.checkForMorePagesOrVirtualPages(currentObject);
	}

    /**
     * Returns the DN of the user's primary group, or null when no group SID can be built or no
     * group is found. The group SID is derived from the user's SID and the primaryGroupId.
     */
    private String lookupPrimaryGroup(LdapContext context, String primaryGroupId, byte[] userSid, String identity)
            throws Exception {
        String groupSID = ADUtil.buildPrimaryGroupSID(userSid, primaryGroupId);
        byte[] groupSIDBytes = ADUtil.SIDToByteArray(groupSID);

        _log.debug(()
          -> get_requestID() + " REBUILT-GROUP-SID: " + SIDToString(groupSIDBytes));

        if (groupSIDBytes != null) {
            String primaryGroupDn = resolveDN(context, groupSIDBytes, identity);
            _log.debug(()
              -> get_requestID() + " GROUPDN: " + primaryGroupDn);
            return primaryGroupDn;
        }
        return null;
    }

    /**
     * Maps a SID to a DN. It tries the SID-keyed cache first, then a subtree search under the
     * primary-group search DN. It returns null when no base DN is configured or nothing matches.
     */
    private String resolveDN(LdapContext ctx, byte[] SIDBytes, String identity)
            throws ConnectorException {
        String dn = null;
        String sid = ADUtil.SIDToByteString(SIDBytes);
        //First check in the cached map of primary group DNs keyed by SID
        if (_primaryGroupMapSID != null) {
            if (_primaryGroupMapSID.containsKey(sid)) {
                Set<String> primaryGroupDNSet = _primaryGroupMapSID.get(sid);

                if (!Util.isEmpty(primaryGroupDNSet)) {
                    if (primaryGroupDNSet.size() == 1) {
                        dn = primaryGroupDNSet.iterator().next();
                        _log.debug(()
                          -> get_requestID() + " Primary Group found in map based on SID " + primaryGroupDNSet.iterator().next());
                        return dn;
                    } else {
                        //If there are more than 1 then check if domain dn is matching with user DN
                        //to figure out correct dn from a list of possible matching groups
                        String tempIdentity = getDomainDNFromSearchDN(ADUtil.removeSpacesFromDN(identity));
                        for (String primaryGroupDN : primaryGroupDNSet) {
                            if (tempIdentity.equalsIgnoreCase(getDomainDNFromSearchDN(primaryGroupDN))) {
                                _log.debug(()
                                  -> get_requestID() + " Primary Group found in map based on closest match user DN " + primaryGroupDN);
                                return primaryGroupDN;
                            }
                        }
                    }
                }
            }
        }

        if (Util.isNullOrEmpty(dn)) {

            String baseDN = null;
            baseDN = getPrimarySearchDN();
            // A configured primary search DN takes precedence. Otherwise the base comes from the
            // identity's search-DN properties, and without either no search is made.
            if (Util.isNullOrEmpty(baseDN)) {

                Map<String, Object> searchDNProperties = getSearchDNMapFromIdentity(identity, null);
                baseDN = (String) searchDNProperties.get("primaryGroupSearchDN");
            }

            if (Util.isNotNullOrEmpty(baseDN)) {
                SearchControls searchCtls = new SearchControls();
                searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                String[] returnedAtts = {ATTR_DN};
                searchCtls.setReturningAttributes(returnedAtts);

                String searchFilter = "(objectSID=" + sid + ")";
                NamingEnumeration answer = null;
                try {
                    Name name = getCompositeName(baseDN, ctx);
                    answer = search(ctx, name, searchFilter, searchCtls);
                    // Only the first result that carries attributes is used. The loop breaks even
                    // when that result has no DN.
                    while (hasMore(answer)) {
                        SearchResult sr = (SearchResult) answer.next();
                        javax.naming.directory.Attributes attrs = sr.getAttributes();
                        if (attrs != null) {
                            Attribute attr = attrs.get(ATTR_DN);
                            dn = (String) attr.get();
                            if (dn != null) {
                                // Caching happens only when the map has been created. A null map
                                // means every lookup goes to the directory.
                                if (_primaryGroupMapSID != null) {
                                    populatePrimaryGroupMap(dn, sid);
                                }
                            }
                            break;
                        }
                    }
                } catch (NamingException ne) {
                    throw new ConnectorException(ne);
                } catch (Exception e) {
                    throw new ConnectorException(e);
                } finally {
                    // A failure to close the enumeration is only logged, so it never replaces the
                    // result or the exception already thrown.
                    if (answer != null) {
                        try {
                            answer.close();
                        } catch (Exception t) {
                            _log.warn(()
                              -> get_requestID() + " Problem closing connection after getting primary group for object sid " + t.getMessage());
                        }
                    }
                }

            }

        }
        return dn;
    }

    @Override
    protected String removeSpacesFromDNWithoutCaseChange(String strDN) {
        return ADUtil.removeSpacesFromDNWithoutCaseChange(strDN);
    }

    /**
     * Adds to the existing set rather than replacing it. This lets one SID collect DNs from
     * several domains, which resolveDN then disambiguates.
     */
    private void populatePrimaryGroupMap(String dn, String sid) {
        if (_primaryGroupMapSID.containsKey(sid)) {
            Set<String> groupDNSet = _primaryGroupMapSID.get(sid);
            if (groupDNSet != null) {
                groupDNSet.add(dn);
            } else {
                groupDNSet = new HashSet<String>();
                groupDNSet.add(dn);
            }
            _primaryGroupMapSID.put(sid, groupDNSet);
        } else {
            Set<String> groupDNSet = new HashSet<String>();
            groupDNSet.add(dn);
            _primaryGroupMapSID.put(sid, groupDNSet);
        }
    }

    /**
     * Reads the given attributes of one entry as raw bytes, keyed by attribute name. It throws if
     * the entry or any requested attribute is missing, so a returned map always holds every
     * requested name.
     */
    private HashMap<String, byte[]> resolveObjectSID(DirContext ctx, String objectType, String identity, String[] returnedAtts)
            throws ConnectorException {
        HashMap returnMap = new HashMap();

        try {
            // The binary-attributes property takes a space-separated list. For example,
            // {"objectSid", "tokenGroups"} becomes "objectSid tokenGroups", and trim drops the
            // trailing space.
            String strAttributes = "";
            for (String strAtt : returnedAtts) {
                strAttributes = strAttributes + strAtt;
                strAttributes = strAttributes + " ";
            }
            strAttributes = strAttributes.trim();
            // Without this, JNDI would hand these values back as Strings and the byte[] cast below
            // would fail.
            ctx.addToEnvironment("java.naming.ldap.attributes.binary", strAttributes);
            Name name = getCompositeName(identity, (LdapContext) ctx);
            javax.naming.directory.Attributes attrs = ctx.getAttributes(name, returnedAtts);
            if (attrs == null) {
                _log.error(()
                  -> get_requestID() + " Unable to get attributes for [" + identity + "]");
                throw new ConnectorException("Unable to get attributes for [" + identity + "]");
            }

            for (String strAtt : returnedAtts) {
                Attribute attr = attrs.get(strAtt);
                if (attr == null) {
                    _log.error(()
                      -> get_requestID() + " " + strAtt + " was not found for " + identity);
                    throw new ConnectorException(strAtt + " was not found for " + identity);
                }
                returnMap.put(strAtt, (byte[]) attr.get());
            }

        } catch (NamingException e) {
            _log.error(()
              -> get_requestID() + " Problem resolving SID for object " + identity + " exception - ", e);
            throw new ConnectorException("Problem resolving SID for object " + identity + " exception " + e.toString());
        } finally {

            try {
                // Removed in finally so later reads on the same shared context are not forced to
                // binary.
                ctx.removeFromEnvironment("java.naming.ldap.attributes.binary");
            } catch (NamingException ne) {
                _log.warn(()
                  -> get_requestID() + " Unable to remove binary attribute list.");
            }
        }
        return returnMap;
    }

    /**
     * Returns the DNs of all groups in the user's tokenGroups. SIDs that resolve to no DN are
     * logged and skipped. A NamingException is logged and the groups found so far are returned.
     */
    private List<String> flattenAllGroups(LdapContext ctx, String identity)
            throws Exception {
        List<String> groups = new ArrayList<String>();
        try {
            SearchControls searchCtls = getSearchControls("account", null);
            // tokenGroups is a constructed attribute that Active Directory returns only for a
            // base-object search on the user entry itself.
            searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

            String searchFilter = "(&(objectClass=user)(objectCategory=Person))";
            String searchBase = identity;
            String[] returnedAtts = {ATTR_TOKEN_GROUPS};
            searchCtls.setReturningAttributes(returnedAtts);
            Name name = getCompositeName(searchBase, ctx);
            NamingEnumeration answer = search(ctx, name, searchFilter, searchCtls);
            while (hasMore(answer)) {
                SearchResult sr = (SearchResult) answer.next();
                javax.naming.directory.Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    NamingEnumeration ae = attrs.getAll();
                    while (hasMore(ae)) {
                        Attribute attr = (Attribute) ae.next();
                        NamingEnumeration e = attr.getAll();
                        while (hasMore(e)) {
                            byte[] SIDBytes = (byte[]) e.next();
                            // Each tokenGroups value is a binary SID. No identity is passed, so no
                            // user DN is available for the domain match in resolveDN.
                            String dn = resolveDN(ctx, SIDBytes, null);
                            if (dn != null) {
                                groups.add(dn);
                            } else {
                                String sidString = SIDToString(SIDBytes);
                                _log.warn(()
                                  -> get_requestID() + " Group SID " + sidString + " returned null dn, maybe bad baseDn!");
                            }
                        }
                    }
                }
            }
        } catch (NamingException ne) {
            _log.warn(()
              -> get_requestID() + " Exception occurred while flattening the groups: " + ne.getMessage());
        }
        return groups;
    }

    @Override
    protected List<String> getAttributesToRetrieve(String objectType, Map<String, Object> options)
            throws ConnectorException {
        // The two access-control attributes are always appended, even when the parent returns
        // null.
        List<String> strs = super.getAttributesToRetrieve(objectType, options);
        if (strs == null) {
            strs = new ArrayList<String>();
        }
        strs.add(ATTR_ACCESS_CONTROL);
        strs.add(ATTR_ACCESS_CONTROL_COMPUTED);
        return strs;
    }
	
	/**
	 * Built lazily on first call under the class lock. Later calls return the same list.
	 */
	private static List<String> getUserAttrFilterList() {
		if(null == _userAttrFilters) {
			synchronized (ADLDAPConnector.class) {
				if(null == _userAttrFilters) {
					_userAttrFilters = new ArrayList<String>();
					_userAttrFilters.add("groups");
				}
			}
		}
		
		return _userAttrFilters;
	}

	private static List<String> getGroupAttrFilterList() {
		if (null == _groupAttrFilters) {
			synchronized (ADLDAPConnector.class) {
				if (null == _groupAttrFilters) {
					_groupAttrFilters = new ArrayList<String>();
					_groupAttrFilters.add("uniqueMember");
				}
			}
		}

		return _groupAttrFilters;
	}

	private static List<String> getConfigAttrFilterList() {
		if (null == _configAttrFilters) {
			synchronized (ADLDAPConnector.class) {
				if (null == _configAttrFilters) {
					_configAttrFilters = new ArrayList<String>();
					_configAttrFilters.add("groupMemberSearchDN");
					_configAttrFilters.add("user");
					_configAttrFilters.add("password");
					_configAttrFilters.add("host");
					_configAttrFilters.add("searchDN");
					_configAttrFilters.add("port");
					_configAttrFilters.add("searchScope");
					_configAttrFilters.add("group.searchScope");
					_configAttrFilters.add("authorizationType");
				}
			}
		}

		return _configAttrFilters;
	}

	/**
	 * Keeps the definitions whose internal-or-name is not listed. A null name list returns the
	 * input list itself.
	 */
	private List<AttributeDefinition> removeDefs(List<AttributeDefinition> defs, List<String> attrNames) {
		if(attrNames == null) {
			return defs;
		}

		List<AttributeDefinition> newDefs = new ArrayList<>();

		for(AttributeDefinition def : defs) {
			String name = def.getInternalOrName();
			boolean add = false;
			if(!attrNames.contains(name)) {
				add = true;
			}
			if (add) {
				newDefs.add(def);
			}
		}
		return newDefs;
	}
	
	@Override
	public boolean isObjectPresent(String targetDN, String matchingDN, String searchfilter, byte[] guidBytes, LdapContext existingContext) throws Exception {
		NamingEnumeration searchRes = null;
        // Count and time limits of 0 mean no limit. A null attribute list returns all attributes.
        // Only the existence of a result is used.
        SearchControls searchClt = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, true, false);
        boolean isFound = false;
        String byteGUID = "";
        String filter = "";

    	LdapContext ctx = null;

		if (guidBytes != null) {
        	// Masking with 0xff turns a signed byte such as -1 into 255, so each GUID byte is
        	// escaped as an unsigned value after a backslash.
        	for (int i = 0; i < guidBytes.length; i++) byteGUID += "\\" + addLeadingZero(guidBytes[i] & 0xff);            	
        }

        if(null != searchfilter) {
        	// remove padded spaces
        	searchfilter = searchfilter.trim();
        }
		        
        // The GUID filter takes priority over the DN. If both are empty, the filter stays an empty
        // string.
        if (Util.isNotNullOrEmpty(byteGUID)) {
        	filter = "(&(objectGUID=" + byteGUID + ")(" + searchfilter + "))";
        } else if (Util.isNotNullOrEmpty(targetDN)) {
        	filter = "(&(distinguishedName=" + escapeLDAPSearchFilter(targetDN) + ")(" + searchfilter + "))";
        }
        
        String baseDN = getDomainDNFromSearchDN(matchingDN);
    	ctx = existingContext;
    	
		// Context lookup order: the caller's context, then the cached one for this domain, then a
		// new domain context (cached), and last the shared _filterContext, which is created only
		// once.
		if (ctx == null) {
			ctx = _filterCheckdomainContextMap.get(baseDN);
		}
		
		if (ctx == null && isDomainSettingDefined()) {
        	ctx = createContextForDN(baseDN);
			_filterCheckdomainContextMap.put(baseDN, ctx);
		}

        if (ctx == null && _filterContext == null) {
        	ctx = connect();
			_filterContext = ctx;
        }
        
        if (ctx == null) {
        	ctx = _filterContext;
        }
        
        final String loggingUrl = getURLFromContext(ctx);
        final String loggingFilter = filter;

        // failures of the start log or the search lead to a retry
        try {
        	_log.debug(() -> get_requestID() + " Started Check for " + escapeLDAPSearchFilter(targetDN) + " in " + matchingDN + " with respect to Filter = " + loggingFilter);
        	Name name = getCompositeName(matchingDN, ctx);
            searchRes = search(ctx, name, filter, searchClt);
        } catch(NamingException namingExp) {
        	if(namingExp instanceof CommunicationException
        			|| namingExp instanceof ServiceUnavailableException
        			|| namingExp instanceof NoInitialContextException) {
        		_log.info(() -> get_requestID() + " Caught " + namingExp.getClass().toString() + " while trying to read from : " + baseDN + " - " + loggingUrl + " - Filter : " + loggingFilter + ". Performing retry - " + namingExp.getMessage());

        		// Retries only once. The replacement context is built before the failed one is
        		// closed.
        		LdapContext ctxTemp = createContextForDN(baseDN);
        		closeContext(ctx);
        		ctx = null;
        		if(ctxTemp == null && !isDomainSettingDefined()) {
                	ctxTemp = connect();
            	}

        		// If no replacement context can be obtained, the original exception is rethrown
        		// unchanged.
        		if(ctxTemp == null) {
        			throw namingExp;
        		} else {
        			ctx = ctxTemp;
        			// The new context replaces the cached one so later calls do not reuse the
        			// failed connection.
        			if (isDomainSettingDefined()) {
        				_filterCheckdomainContextMap.put(baseDN, ctx);
        			} else {
        				_filterContext = ctx;
        			}

        			try {
        	            Name name = getCompositeName(matchingDN, ctx);
        				searchRes = search(ctx, name, filter, searchClt);
        			} catch(Exception ex)  {
        				throw new RuntimeException("Failed to read from : " + baseDN + " - " + getURLFromContext(ctx) + " - Filter : " + filter + " - " + ex.getMessage(), ex);
        			}

        			_log.debug(() -> get_requestID() + " Successfully connected after retry.");	
        		}
        	} 
        	
        	// This runs for every NamingException, even after a successful retry. For
        	// non-communication NamingExceptions, searchRes stays null, so the method returns
        	// false instead of throwing.
        	_log.warn(() -> get_requestID() + " Search failed for user: " + targetDN + ", in baseDN: " + baseDN + ", using URL: " + loggingUrl + ", with filter: " + loggingFilter);
        		
        }
        catch (Exception e) {
        	_log.info(() -> get_requestID() + " Exception in reading from : " + baseDN + " - " + loggingUrl + " - Filter : " + loggingFilter + ". Performing retry - " + e.getMessage());
        	
        	// Exceptions thrown inside the NamingException handler above are not caught here; only
        	// exceptions from the first try block arrive in this handler.
        	if(shouldRetry(e, null, null)) {
            	LdapContext ctxTemp = createContextForDN(baseDN);
        		closeContext(ctx);
        		ctx = null;
            	if(ctxTemp == null && !isDomainSettingDefined()) {
                	ctxTemp = connect();
            	}
	            if(ctxTemp == null) {
	            	throw e;
	            } else {
	            	ctx = ctxTemp;
	            	if (isDomainSettingDefined()) {
        				_filterCheckdomainContextMap.put(baseDN, ctx);
        			} else {
        				_filterContext = ctx;
        			}
	            	
	            	try {
	            		Name name = getCompositeName(matchingDN, ctx);
	            		searchRes = search(ctx, name, filter, searchClt);
	            	} catch(Exception ex)  {
	            		throw new RuntimeException("Failed to read from : " + baseDN + " - " + getURLFromContext(ctx) + " - Filter : " + filter + " - " + ex.getMessage(), ex);
	            	}

	            	_log.debug(() -> get_requestID() + " Successfully connected after retry.");
	            }
        	} else {
        		// Non-retryable failures are wrapped, so callers receive a RuntimeException rather
        		// than the checked cause.
        		throw new RuntimeException("Non retryable exception. Error occurred in reading changes for : " + baseDN + " - " + getURLFromContext(ctx) + " - Filter : " + filter + " - " + e.getMessage(), e);
        	}	        	
        }
        	
        try {
        	if(searchRes != null) {
                // Presence is decided by the first result alone. Errors from hasMore or close are
                // logged and ignored, leaving isFound as it was.
                if (searchRes.hasMore()) {
                    isFound = true;
                }
                searchRes.close();
            	searchRes = null;
        	}
        } catch (Exception e) {
        	// Ignoring exception
        	_log.debug(() -> get_requestID() + " Exception occurred in isObjectPresent while calling searchRes.hasMore(): " + e.getMessage());            	 
        } 

        return isFound;
	}

	// return the filter/"ou" of the searchDN which best matches the given objectDN and object type
	@Override
	public Map<String, String> getIterateSearchFilterForDN(String objectDN, String objectType) {
		// Tracks the length of the longest configured searchDN found inside objectDN. Only a
		// strictly longer match replaces the stored entry.
		int bestmatchStringLength = 0;
		Map<String, String> matchedSearchDNAndFilter = new HashMap<String, String>();

		boolean disableContainerFilterForDelta = getBooleanAttribute("disableContainerFilterForDelta");
		List<SearchDNConfig> baseDNs = new ArrayList<SearchDNConfig>();
		
		if ("account".equalsIgnoreCase(objectType)) {
			baseDNs = getADApplicationConfig().getSearchDN();
		} else if ("contact".equalsIgnoreCase(objectType)) {
			baseDNs = getADApplicationConfig().getContactSearchDN();
		} else {
			baseDNs = getADApplicationConfig().getGroupSearchDN();
		}
		
		if (!Util.isEmpty(baseDNs)) {
			for (SearchDNConfig settings : baseDNs) {
				String searchDN = settings.getSearchDN();				
				// remove spaces in DN if any
				searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
				
				// Matching is a case-insensitive substring test after spaces are removed from the
				// configured DN.
				if ((Util.isNotNullOrEmpty(searchDN)) && (objectDN.toLowerCase().contains(searchDN))) {
					String iterateSearchStr = settings.getIterateSearchFilter();
					// will return accurate match because the longest matching DN will end up in the map
					if (searchDN.length() > bestmatchStringLength) {
						matchedSearchDNAndFilter.clear();
						matchedSearchDNAndFilter.put(searchDN, iterateSearchStr);
						bestmatchStringLength = searchDN.length(); 
					}
					
					if (!Util.isNullOrEmpty(iterateSearchStr) && !disableContainerFilterForDelta) {
						// When the same container is configured more than once, its filter is
						// joined with the stored one instead of overwriting it.
						if (matchedSearchDNAndFilter.containsKey(searchDN)) {
							iterateSearchStr = joinSameContainerFilter(matchedSearchDNAndFilter,searchDN,iterateSearchStr);
						}
						matchedSearchDNAndFilter.put(searchDN, iterateSearchStr);
					}
				}
			}
		}
		
		// Accounts in resource-forest domains get an extra clause that excludes entries whose
		// msExchRecipientTypeDetails equals 2. It is ANDed with any container filter.
		if (("account".equalsIgnoreCase(objectType)) 
				&& (!Util.isEmpty(getADApplicationConfig().getResourceForestDomains()))) {
			String domainName = ADUtil.getDomainDNFromSearchDN(objectDN);
		
			if (getADApplicationConfig().getResourceForestDomains().containsKey(domainName)) {
				String matchedSearchDN = null;
				String iterateSearchStr = null;
				if (!Util.isEmpty(matchedSearchDNAndFilter)) {
					// Uses the first entry of the map. The clause is written back only when a
					// searchDN matched.
					Map.Entry<String, String> entry = matchedSearchDNAndFilter.entrySet().iterator().next();
					matchedSearchDN = entry.getKey();
					iterateSearchStr = entry.getValue();
				}
				
				if (Util.isNotNullOrEmpty(iterateSearchStr)) {
					iterateSearchStr = "(&((|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2))))(" + iterateSearchStr + "))";
						
				} else {
					iterateSearchStr = "(|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2)))";
				}
				
				if (Util.isNotNullOrEmpty(matchedSearchDN) && Util.isNotNullOrEmpty(iterateSearchStr)) {
					matchedSearchDNAndFilter.put(matchedSearchDN, iterateSearchStr);
				}
				
			}
		}
		
		// Returns null rather than an empty map when no searchDN matched.
		return matchedSearchDNAndFilter.size() > 0 ? matchedSearchDNAndFilter : null;
	}

	/**
	 * This method initializes the shared mailbox resource object iterator
	 * @param objectType The object type.
	 * @param filter The filter.
	 * @param options The option map.
	 * @return CloseableIterator Return the shared mailbox object iterator
	 */
	public CloseableIterator<branobex.object.ResourceObject> getSharedMBIterator(String objectType, Filter filter,
			Map<String, Object> options) throws ConnectorException {

		CloseableIterator<branobex.object.ResourceObject> sharedMBIterator =null ;
		try
		{
		RPCService service = getService();
		Schema sharedMBSchema = getApplication().getSchema("sharedMailbox");
		SharedMailboxUtil shmbUtil = new SharedMailboxUtil(this,service);
		sharedMBIterator = shmbUtil.getSharedMBIterator(objectType, sharedMBSchema, filter, options);
		}catch( ConnectorException ce)
		{
			// Logged with the request id and rethrown, so the caller still sees the failure.
			_log.error(() -> {
				return get_requestID()+ " Error occurred while initializing Shared Mailbox iterator ";
			},ce);
			throw ce;
		}
		return sharedMBIterator;
	}

	/**
	 * This method checks whether the shared mailbox aggregation is configured
	 * @return boolean
	 */
	public boolean isSharedMbxAttributeInSchema() {
		boolean preloadShMbx = false;
		Schema accountSchema = getApplication().getSchema("account");
		if (accountSchema != null && accountSchema.getAttributeDefinition("memberOfSharedMailbox") != null)
			preloadShMbx = true;

		return preloadShMbx;
	}



	/*
	* This method preloads the shared mailbox from  IQ service
	* @param requestId iqservice request id
	* @param readCachedData read cached data
	* @param getObjAttributes getObjAttributes
	*/
	public void preloadSharedMBForAccountAgg(StringBuilder requestId, boolean readCachedData, Map getObjAttributes)
	{
		try{
		RPCService service = getService();
		// Created once and reused, so a later disposeCachedSharedMBStore call goes through the
		// same instance used for the preload.
		if(_sharedMailboxUtil==null)
			_sharedMailboxUtil = new SharedMailboxUtil(this,service);

		_sharedMailboxUtil.callIQServiceToPreloadSharedMBforUsers(requestId, readCachedData,getObjAttributes);

		// An empty result keeps whatever was preloaded before instead of clearing it.
		if(!Util.isEmpty(_sharedMailboxUtil.getUserToSharedMB())) {
			_preLoadedUsersShMbx = _sharedMailboxUtil.getUserToSharedMB();
		} else {
			_log.debug(() -> {
				return "No Shared Mailbox data returned from the IQService.";
			});
		}
		}catch (Exception e)
		{
			// Failures are logged and swallowed, so account aggregation goes on without shared
			// mailbox memberships. A missing IQService host or port gets its own warning naming
			// the property.
			if(e.getMessage() != null && e.getMessage().contains("IQService Host and/or Port must have a valid value"))
			{
				String errorMsg = "IQService must be configured to aggregate property :memberOfSharedMailbox";
				_log.warn(() -> {
					return errorMsg ;
				});
			}
			else {
				_log.warn(() -> {
					return get_requestID()+ " Error occurred while getting user's shared mailbox memberships from the IQService";
				}, e);
			}
		}
	}

	public void preloadSharedMBForAccountAgg(StringBuilder requestId,boolean readCachedData) {
		preloadSharedMBForAccountAgg(requestId,readCachedData,null);
	}

	/*
	* This method returns the list of shared mailboxes in which a user is a member
	* @param userObj user object with the distinguishedName attribute
	* @return listOfShMailboxes List of shared mailboxes
	*/
	public List<String> getUsersSharedMailboxes(branobex.object.ResourceObject userObj) {
		// Lookup order is distinguishedName, then ATTR_MSDS_PRINCIPAL_NAME, then ATTR_OBJECT_SID.
		// A key mapped to an empty list falls through to the next key. When nothing matches, or no
		// data was preloaded, a new empty list comes back.
		List<String> listOFShMbx = new ArrayList<String>();
		if(!Util.isEmpty(_preLoadedUsersShMbx))
		{
			Map userMap = _preLoadedUsersShMbx;
			if(userObj.getAttribute("distinguishedName")!=null)
			{
				String userDN = (String)userObj.getAttribute("distinguishedName");
				if(userMap.containsKey(userDN) && !Util.isEmpty((Collection)userMap.get(userDN))) {
					// Returns the list held in the preloaded map itself, so changes to it show up
					// for later lookups.
					listOFShMbx =(List<String>)userMap.get(userDN);
				}
			}
			if(Util.isEmpty(listOFShMbx) && userObj.getAttribute(this.ATTR_MSDS_PRINCIPAL_NAME)!=null) {
				String userName = (String)userObj.getAttribute(this.ATTR_MSDS_PRINCIPAL_NAME);
				if(userMap.containsKey(userName) && !Util.isEmpty((Collection)userMap.get(userName))) {
					listOFShMbx =(List<String>)userMap.get(userName);
				}
			}
			if(Util.isEmpty(listOFShMbx) && userObj.getAttribute(this.ATTR_OBJECT_SID)!=null) {
				String userName = (String)userObj.getAttribute(this.ATTR_OBJECT_SID);
				if(userMap.containsKey(userName) && !Util.isEmpty((Collection)userMap.get(userName))) {
					listOFShMbx =(List<String>)userMap.get(userName);
				}
			}
		}

		return listOFShMbx;
	}

	/**
	 * This method clears the cached shared mailbox data
	 * @param requestId  iqservice request id
	 */
	public void disposeCachedSharedMBStore(String requestId) {
		try{
			RPCService service = getService();
			getApplication().getSchema("sharedMailbox");
			if(_sharedMailboxUtil==null)
				_sharedMailboxUtil = new SharedMailboxUtil(this,service);

			_sharedMailboxUtil.callIQServiceToClearCachedData(requestId);
			}catch (Exception e)
			{
					_log.warn(() -> {
						return get_requestID()+ " Failed to dispose cached shared mailbo data";
					}, e);
			}

	}


	/**
	 * Check If the Account is Created successfully and roll back is needed on failure
	 */
	private boolean isRollbackCheckNeededOnError(ProvisioningPlan.AbstractRequest req) {
		boolean isRollbackNeededOnError = false;
		// Rollback applies only to account Create requests on applications with
		// rollbackCreatedAccountOnError enabled.
		if(req != null && getBooleanAttribute("rollbackCreatedAccountOnError") && req instanceof ProvisioningPlan.AccountRequest
				&& ProvisioningPlan.ObjectOperation.Create.equals(req.getOp())){
			isRollbackNeededOnError = true;
		}
		return isRollbackNeededOnError;
	}

	/**
	 *
	 * Check for partial status
	 */
	private boolean isPartialSuccessForCreateAccount(RpcResponse rpcResponse) {

		// A create only counts as partial when a server was recorded for it; without one, errors
		// or warnings never make it partial.
		if (Util.isNullOrEmpty(_createdOnServer)) {
			return false;
		} else if (!Util.isEmpty(rpcResponse.getErrors())) {
			return true;
		}
		else
		{
			// Failed attribute requests decide the result only once attribute level results are
			// being recorded; otherwise only errors and the messages below do.
			if(_setAttributeLevelResult && anyAttributeRequestFailed(rpcResponse))
				return true;
		}

		for (String warn : Util.safeIterable(rpcResponse.getMessages())) {
			// Whitespace runs are collapsed and the text lowercased, so the lowercase phrases
			// below match however the message wraps or is capitalised. Null or empty messages
			// become "" and match nothing.
			String warnMessage = (!Util.isNullOrEmpty(warn)) ? warn.replaceAll("\\s+", " ").toLowerCase() : "";
			if (warnMessage.contains("account created but failed to modify") ||
					warnMessage.contains("exchange provisioning skipped as mandatory input 'exchange alias") ||
					warnMessage.contains("error occurred while setting primary group") ||
					warnMessage.contains("error occurred while setting group membership") ||
					warnMessage.contains("failed while connecting to group") ||
					warnMessage.contains("create operation is successful but post script execution failed")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Roll back already created Account due to failure
	 * @return true on successful roll back
	 */
	private boolean rollbackCreatedAccount(ProvisioningPlan.AbstractRequest request) {
		boolean rollBackSucceeded = false;
		//create delete request and send
		ProvisioningPlan.AccountRequest deleteReq = new ProvisioningPlan.AccountRequest();
		deleteReq.setOp(ProvisioningPlan.ObjectOperation.Delete);
		deleteReq.setNativeIdentity(request.getNativeIdentity());
		// The delete is pinned to the server that created the account, through preferredServer.
		if (!Util.isEmpty(_createdOnServer)) {
			Attributes prefServer = new Attributes();
			prefServer.put("preferredServer", _createdOnServer);
			deleteReq.setArguments(prefServer);
		}
		try {
			Map data = new HashMap();
			Application appObj = (Application)getConnectorServices().deepCopy(getApplication());
			Map app = appObj.getAttributes();
			EncodePasswords(app);
			app = ADUtil.removeSpacesFromAppDNAttributes(app);
			if (Util.isIdentityNow()) {
				app.put("authorizationType", "simple");
			}
			data.put("Request", deleteReq);
			data.put("Application", app);
			RPCService service = getService();
			service.checkForErrors(false);
			// The timeout is chosen by the original request's operation, not by Delete.
			addIQServiceDefaultTimeoutIfRequired(data, request.getOp());
			RpcRequest deleteRPCReq = new RpcRequest("ADConnector", "provision", data);
			_log.debug(() -> {
				return get_requestID() + "Calling IQService to rollback created account ";
			});
			RpcResponse response = service.execute(deleteRPCReq);
			// A null response returns false without logging anything. Any exception also returns
			// false, so a failed rollback never throws.
			if (response != null  && Util.isEmpty(response.getErrors())) {
				rollBackSucceeded = true;
			} else if (response != null && !Util.isEmpty(response.getErrors())) {
				_log.warn(() -> {
					return get_requestID() + " Failed to rollback created account with partial attributes, error : " + Util.listToCsv(response.getErrors());
				});
			}
		} catch (Exception ex) {
			_log.warn(() -> {
				return get_requestID() + " Failed to rollback created account with partial attributes " + ex.getMessage();
			});
		}
		return rollBackSucceeded;
	}

    /*
     * Checks whether any attribute level request in the returned request of the
     * response has a failed result.
     */
    private boolean anyAttributeRequestFailed(RpcResponse rpcResponse) {
        boolean anyAttributeRequestFailure = false;
        try {
            if (rpcResponse != null && rpcResponse.getResultAttributes() != null &&
                    rpcResponse.getResultAttributes().get("returnRequest") != null) {

                // The returned request is read from the "returnRequest" result attribute, and any
                // exception below is logged and reported as no failure, so a malformed response
                // never blocks the caller.
                AbstractRequest rpcResponseABR = (AbstractRequest) rpcResponse.getResultAttributes().get("returnRequest");
                List<AttributeRequest> attrReqsResponse = rpcResponseABR.getAttributeRequests();

                if (!Util.isEmpty(attrReqsResponse)) {
                    anyAttributeRequestFailure = attrReqsResponse.stream().
                            filter(attRes -> {
                                return attRes != null && attRes.getResult() != null;
                            }).
                            anyMatch(attRes -> {
                                return "failed".equalsIgnoreCase(attRes.getResult().getStatus());
                            });
                }
            }

        } catch (Exception ex) {
            _log.info(() -> "Failed to check create attribute level result status " + ex.getMessage());
            anyAttributeRequestFailure = false;
        }
        return anyAttributeRequestFailure;

    }

    /*
     * Check the request for any errors or warnings at top level result.
     * Return true if present, otherwise false
     */
    private boolean anyFailuresInRequest(AbstractRequest req) {
        boolean anyFailure = false;

        //If any errors or warnings are available in top level result.
        if ((req != null) && (req.getResult() != null) &&
                ((req.getResult().getErrors() != null) || (req.getResult().getWarnings() != null))) {

            anyFailure = true;
        }
        return anyFailure;

    }

    /*
     * Copies the requested memberOfSharedMailbox values of an account request without
     * failures into the Resource Object, unless it already holds that attribute.
     */
    private void updateROWithSMBEntitlements(ResourceObject ro, String objectType, AbstractRequest req) {

        // This applies only to account requests without top-level errors or warnings, and only
        // when the object has no memberOfSharedMailbox value yet. A value already on the object is
        // never overwritten. The object itself must be non-null.
        if (!Util.isNullOrEmpty(objectType) && "account".equalsIgnoreCase(objectType) &&
                isSharedMbxAttributeInSchema() && req != null && req.getAttributeRequest("memberOfSharedMailbox") != null &&
                (!anyFailuresInRequest(req) && ro.getAttributes() != null && !ro.getAttributes().containsKey("memberOfSharedMailbox"))) {
            List<String> smbList = new ArrayList<>();
            // The set drops values repeated across attribute requests, so the stored list holds
            // each mailbox once, in no fixed order.
            Set<String> smbs = new HashSet<>();

            for (AttributeRequest att : Util.safeIterable(req.getAttributeRequests("memberOfSharedMailbox"))) {
                if (att != null && att.getValue() != null) {

                    for (String val : Util.safeIterable(Util.otol(att.getValue()))) {
                        smbs.add(val);
                    }
                }
            }
            smbList.addAll(smbs);
            _log.debug(() -> "Adding requested memberOfSharedMailbox in resource object");
            ro.setAttribute("memberOfSharedMailbox", smbList);
        }
    }

    /*
     * Connects to the given server, reusing the environment of an existing context
     * when one is available, with the given credentials.
     */
    protected LdapContext connect(Map<String, LdapContext> domainContextMap,
                                  String containerDN, String server,
                                  String user, String password)
            throws ConnectorException {
        LdapContext ldapContext = null;
        Hashtable env = null;
        String url = null;
        try {
            // An existing context for the container DN is preferred. Without cached contexts, the
            // default connection is used as the template.
            if (domainContextMap.size() > 0) {
                ldapContext = getContextForDN(domainContextMap, containerDN);
            } else {
                ldapContext = connect();
            }
            if (ldapContext != null) {
                env = ldapContext.getEnvironment();
                url = (String) env.get("java.naming.provider.url");
                // Only the server in the template URL is swapped, so the rest of the template
                // environment carries over to the new context.
                url = ADUtil.getNewURL(url, server, null);
                env.put("java.naming.provider.url", url);
                String authType = getRequiredStringAttribute("authorizationType");
                // Credentials are applied only when authorization is not "none". A null user or
                // password keeps whatever the template already held.
                if ("none".compareToIgnoreCase(authType) != 0) {
                    if (user != null) {
                        env.put("java.naming.security.principal", user);
                    }
                    if (password != null) {
                        env.put("java.naming.security.credentials", password);
                    }
                }
            } else {
                if ((user != null) && (password != null)) {
                    env = getConnectionSettings(user, password);
                } else {
                    env = getConnectionSettings();
                }

                url = "ldap://" + server + ":" + getRequiredStringAttribute("port");
                // The URL is set only when the connection settings already contain a provider URL
                // key.
                if (env.containsKey("java.naming.provider.url")) {
                    env.put("java.naming.provider.url", url);
                }
            }
            ldapContext = new InitialLdapContext(env, null);
            if (env.containsKey("java.naming.provider.url")) {
                String loggingURL = (String) env.get("java.naming.provider.url");
                _log.debug(() -> get_requestID() + " Connected server with url:" + loggingURL);
            }

        } catch (NamingException e) {
            Exception ex = new Exception(
                    "Failed to connect to server:" + e.getMessage());
            _log.error(() -> get_requestID() + " Failed to connect to server:" + e.getMessage(), e);
            // Both naming and configuration errors surface as an authentication failure.
            throw new AuthenticationFailedException(ex);
        } catch (GeneralException e) {
            Exception ex = new Exception(
                    "Failed to connect to server:" + e.getMessage());
            _log.error(() -> get_requestID() + " Failed to connect to server:" + e.getMessage(), e);
            throw new AuthenticationFailedException(ex);
        }

        return ldapContext;
    }

    /**
     * Returns true as soon as any configured attribute appears among the modified attributes. A
     * missing or empty configuration list always gives false.
     */
    public boolean shouldGetFullROInDeltaForSpecificAttributeChanges(javax.naming.directory.Attributes modAttrs) {
        boolean retVal = false;
        List<String> configAttr = getStringListAttribute("attributeListForFullROinDelta");
        for (String attr : Util.safeIterable(configAttr)) {

            if (modAttrs.get(attr) != null) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /*
     * Connects to the server the object was created on, if known;
     * otherwise uses the default connection.
     */
    @Override
    public LdapContext connect() throws ConnectorException {
        LdapContext ctx = null;

        // When the creating server is known, every connection is pinned to it. Otherwise the
        // parent's default connection logic applies.
        if (_createdOnServer != null) {
            try {
                Hashtable env = getConnectionSettings();
                String url = "ldap://" + _createdOnServer + ":" + getRequiredStringAttribute("port");
                env.put("java.naming.provider.url", url);
                long s1 = System.currentTimeMillis();
                ctx = new InitialLdapContext(env, null);
                long s2 = System.currentTimeMillis();
                long delay = (s2 - s1);
                // Slow binds over 15000 ms (15 seconds) are only logged. The context is still
                // returned.
                if (delay > 15000L) {
                    _log.warn(() -> get_requestID() + " There was delay of " + delay + " milliseconds while creating Initial LDAP Context");
                }
                if (env.containsKey("java.naming.provider.url")) {
                    _log.debug(() -> get_requestID() + " Connected server with url:" + env.get("java.naming.provider.url"));
                }
            } catch (NamingException e) {
                _log.error(() -> get_requestID() + " Naming exception occurred while creating LDAP context ", e);
                Exception ex = new Exception(
                        "Failed to connect to server: " + _createdOnServer + e.getMessage());
                throw new AuthenticationFailedException(ex);

            } catch (GeneralException e) {
                _log.error(() -> get_requestID() + " General exception occurred while creating LDAP context ", e);
                Exception ex = new Exception(
                        "Failed to connect to server: " + _createdOnServer + e.getMessage());
                throw new AuthenticationFailedException(ex);
            }


        } else
            ctx = super.connect();

        return ctx;

    }

    protected Hashtable<String, Object> getCommonConnectionSetting()
            throws GeneralException, ConnectorException {
        Hashtable env = new Hashtable();
        boolean useSSL = getBooleanAttribute("useSSL");
        if (useSSL) {
            env.put("java.naming.security.protocol", "ssl");
        }

        // Attributes whose values are returned as binary data
        _log.debug(() -> get_requestID() + " Incorporating facility to retrieve objectGUID");
        // These are space-separated names that JNDI returns as byte arrays instead of strings, so
        // the GUID and SID values keep their raw bytes.
        String binaryAttributes = "objectguid" + " " +
                ATTR_OBJECT_SID + " " +
                "msExchMailboxGuid" + " " +
                "mS-DS-ConsistencyGuid" + " " +
                "sIDHistory";
        env.put("java.naming.ldap.attributes.binary", binaryAttributes);

        String ldapContext = getStringAttribute("ldapContextFactory");
        if (ldapContext == null) {
            // Defaults apply when unset: the JDK LDAP factory and following referrals.
            ldapContext = "com.sun.jndi.ldap.LdapCtxFactory";
        }
        env.put("java.naming.factory.initial", ldapContext);
        String referral = getStringAttribute("referral");
        if (referral == null) {
            referral = "follow";
        }
        env.put("java.naming.referral", referral);

        String value = getStringAttribute("ldapDrefAliases");
        if (value != null) {
            env.put("java.naming.ldap.derefAliases", value);
        }


        if (!isConnectionPoolingDisabled()) {
            env.put("com.sun.jndi.ldap.connect.pool", "true");
        }
        // Any configured attribute whose key starts with "com.sun.jndi" is copied into the
        // environment unchanged. Because this runs last, such a key overrides the pooling flag set
        // above.
        Map attrs = getAttributes();
        if (attrs != null) {
            Set keys = attrs.keySet();
            if (keys != null) {
                for (Iterator it = keys.iterator(); it.hasNext(); ) {
                    String key = (String) it.next();
                    if (key.startsWith("com.sun.jndi")) {
                        Object val = attrs.get(key);

                        env.put(key, val);
                    }
                }
            }
        }

        return env;
    }

    @Override
    public LdapContext createContextForDN (String domainDN) throws ConnectorException {
        // Uses the RPC service already held by the connector, or obtains one when none is set.
        return createContextForDN(domainDN, true, getRPCService() != null ? getRPCService()
                : getService(true, false));
    }


    public LdapContext createContextForDN (String domainDN, RPCService rpcService)
            throws ConnectorException {
        return createContextForDN(domainDN, true, rpcService);
    }

    /**
     * Returns a context based passing domain DN.
     * 
     * @param sDomainDN
     * @return
     * @throws ConnectorException
     */
    public LdapContext createContextForDN (String sDomainDN, boolean bRetryOnConnectionFailure)
            throws ConnectorException {
        return createContextForDN(sDomainDN, bRetryOnConnectionFailure, null);
    }

    /**
     * Returns a context based passing domain DN.
     * 
     * @param sDomainDN
     * @return
     * @throws ConnectorException
     */
    public LdapContext createContextForDN (String sDomainDN, boolean bRetryOnConnectionFailure, RPCService rpcService)
            throws ConnectorException {
        LdapContext ctx = null;
        // make sure domainDN passed is not empty
        if (Util.isNotNullOrEmpty(sDomainDN)) {
            String host = null;
            try {
                if (!Util.isEmpty(_serverMap)) {
                    // A host recorded by an earlier successful connection is handed to the
                    // connection manager, so later contexts for the domain target the same server.
                    host = _serverMap.get(sDomainDN.toLowerCase());
                }
                ctx = ConnectionManager.createContextForDN(sDomainDN, bRetryOnConnectionFailure, _adApplicationConfig, rpcService, host, getKerberosSASLConnectionOptions());
                // Records the server that actually answered, so the next call for this domain
                // reuses it.
                _serverMap.put(sDomainDN.toLowerCase(), ADUtil.getServerAddressFromUrl(this.getURLFromContext(ctx)));
            } finally {
                if (ctx == null) {
                    // On any failure, including a thrown exception, the recorded host is cleared
                    // so the next attempt does not stay pinned to a server that just failed.
                    _serverMap.put(sDomainDN.toLowerCase(), null);
                }
            }
        }
        return ctx;
    }

    /**
     * Returns the Kerberos SASL options required for connection
     * @return
     */
    public Map<String, Object> getKerberosSASLConnectionOptions () {
        // Built lazily on first use. Under IDN nothing is initialised here, so the returned map
        // may stay empty or null on every call.
        if(Util.isEmpty(kerberosSASLCommunicationOptions)) {
            if(!isIDN()) {
                initConnectorConfigForSASLCommunication(false, null);
            }
        }
        return kerberosSASLCommunicationOptions;
    }

    /**
     * Method to create map of Domain DN to context
     * 
     * @param removeSpaces
     *            indicator to remove spaces in domain DN
     * @return Map of Domain DN to LDAPContext
     * @throws GeneralException
     * @throws ConnectorException
     */
    @Override
    public Map<String, LdapContext> createDomainCtxMapFromDomainSetting (
            boolean removeSpaces) throws GeneralException,
            ConnectorException {
        return createDomainCtxMapFromDomainSetting(removeSpaces, null);
    }
        
    /**
     * This method will return Server details from LDAPContext.
     * 
     * @param ctx
     * @return Server detail.
     */
    @Override
    public String getHostFromContext (LdapContext ctx) {
        return ADUtil.getServerAddressFromUrl(this.getURLFromContext(ctx));
    }
    
    /*
     * Creates the domain ctx map based passing domain DN details in IQ.
     */
    public Map<String, LdapContext> createDomainCtxMapFromDomainSetting(
            boolean bRemoveSpaces, String userSelectedDomainDN) throws GeneralException, ConnectorException
    {
        return createDomainCtxMapFromDomainSetting(bRemoveSpaces, userSelectedDomainDN, null);
    }
    
    public Map<String, LdapContext> createDomainCtxMapFromDomainSetting
        (boolean bRemoveSpaces, String userSelectedDomainDN, RPCService rpcService) throws GeneralException, ConnectorException
    {
        initADApplicationConfig();
        // Hashtable rejects null keys and values, which is why only non-null contexts are added
        // below.
        Map<String, LdapContext> dnToContextMap = new Hashtable<>();
        try {
            List<DomainConfig> domainList = _adApplicationConfig.getDomainList();
            for (DomainConfig domain : domainList) {
                
                // Keys are stored without spaces when requested. getContextForDN strips spaces
                // from its lookup DN, so both sides must use the same form to match.
                final String domainDN = (bRemoveSpaces) ? ADUtil.removeSpacesFromDN(domain.getDomainDN()) : domain.getDomainDN();
                // When a domain is selected, every other domain is skipped. The match ignores
                // case.
                if (!Util.isEmpty(userSelectedDomainDN)
                        && !userSelectedDomainDN.equalsIgnoreCase(domainDN)) {
                    _log.debug(() -> get_requestID() + " Skipping context creation for : " + domainDN
                            + " as user specified context creation for domain : " + userSelectedDomainDN);
                } else {
                    LdapContext ctx = createContextForDN(domainDN, true, rpcService);
                    if (ctx != null) {
                        dnToContextMap.put(domainDN, ctx);
                    }
                    if (!Util.isEmpty(userSelectedDomainDN) && userSelectedDomainDN.equalsIgnoreCase(domainDN)) {
                        _log.debug(() -> get_requestID() + " Created context for : " + domainDN);
                        // Stops after the selected domain even when its context came back null, so
                        // at most one domain is connected.
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure discards the partial map, including contexts already opened.
            throw new ConnectorException(e.getMessage(), e);
        }

        return dnToContextMap;
    }
    /**
     * Method to return domain ctx for DN
     * 
     * @param domainDNToCtxMap
     *            Map of Domain DN to LDAPContext
     * @param DN
     *            Domain Distinguished Name
     * @return LDAPContext of the DN
     * @throws ConnectorException
     */
    @Override
    public LdapContext getContextForDN (final Map<String, LdapContext> domainDNToCtxMap, String DN)
            throws ConnectorException {
        initADApplicationConfig();
        LdapContext ctx = null;
        DN = ADUtil.removeSpacesFromDN(DN);
        ctx = domainDNToCtxMap.get(DN);
        if (ctx == null) {
            // domain not sent as group membership only domain containing DN
            String domainByDnMap = ADUtil.lookupDNFromDomainCtxMap(domainDNToCtxMap, DN);
            if (Util.isNotNullOrEmpty(domainByDnMap) && !Util.isEmpty(domainDNToCtxMap)) {
                ctx = domainDNToCtxMap.get(domainByDnMap);
                _log.debug(() -> get_requestID() + " Unable to created LdapContext from DomainSettings.");
            }
        }
        return ctx;
    }


    /**
     * This method gets the list of container having search DN for the provided Schema, @param strDN filter criteria.
     * @param currentScherma
     * @param strDN
     * @param searchInContainers
     * @return
     */
    protected Map<String, String> getConainerListForDN(Schema currentScherma, String strDN, boolean searchInContainers) {
        Map<String, String> relevantSchemaMap = new HashMap<>();
        try {
            List<SearchDNConfig> schemaDns = getADApplicationConfig().getSchemaConfig(currentScherma);
            if (Util.size(schemaDns) > 0) {
                _log.debug(() -> get_requestID() + " Start getting the the container having :" + strDN);
                if(Util.isNotNullOrEmpty(strDN)){
                for(SearchDNConfig schemaDNsConfig : schemaDns){
                    String searchDN = schemaDNsConfig.getSearchDN();
                    String iterateSearchFilter = schemaDNsConfig.getIterateSearchFilter();
                    // Matches containers whose search DN contains strDN as a case-insensitive
                    // substring.
                    if (Util.isNotNullOrEmpty(searchDN) && searchDN.toLowerCase().contains(strDN.toLowerCase()))
                    {
                        // When not searching per container and several search DNs exist, the
                        // container is kept with a null filter and its iterate filter is dropped.
                        // A single search DN always keeps its filter.
                        if (!searchInContainers && schemaDns.size()!=1)
                        {
                            relevantSchemaMap.put(searchDN.toLowerCase(), null);
                        }
                        else
                        {
                            // The same container listed twice has its filters merged rather than
                            // overwritten.
                            if(relevantSchemaMap.containsKey(searchDN.toLowerCase()))
                            {
                                iterateSearchFilter = joinSameContainerFilter(relevantSchemaMap, searchDN, iterateSearchFilter);
                            }
                            relevantSchemaMap.put(searchDN.toLowerCase(), iterateSearchFilter);
                             _log.debug(() -> get_requestID() + " Found the container: " + searchDN);
                        }
                    }
                 }
                if( Util.isEmpty(relevantSchemaMap) ) {
                    // Caught below and only logged, so callers get an empty map rather than an
                    // exception.
                    throw new Exception("Search scope details are missing for " + strDN); 
                  }
                } else {
                      for(SearchDNConfig schemaDNsConfig : schemaDns){
                          String searchDN = schemaDNsConfig.getSearchDN();     
                          if (Util.isNotNullOrEmpty(searchDN))
                          {
                              if (!searchInContainers && schemaDns.size()!=1){
                                  relevantSchemaMap.put(searchDN.toLowerCase(), null);
                                  } else {
                                  String iterateSearchFilter = schemaDNsConfig.getIterateSearchFilter();
                                  if(relevantSchemaMap.containsKey(searchDN.toLowerCase())){
                                     iterateSearchFilter = joinSameContainerFilter(relevantSchemaMap, searchDN, iterateSearchFilter);
                                  }
                                  relevantSchemaMap.put(searchDN.toLowerCase(), iterateSearchFilter);
                              }
                          }
                      }
                    }
            }
        } catch (Exception exp) {
            _log.error(() -> get_requestID() + " Caught exception during getConainerListForDN : ", exp);
        }
        return relevantSchemaMap;
    }

    /*
     * Method to populate domain DNs and its corresponding groupMembership only
     * domains list.
     * @param domainDNs Set of domain DNs.
     * @param groupMembershipOnlyForestsDomainDNs List of search only domain DN.
     */
	public void populateGroupMembershipOnlyDomains(Set<String> domainDNs,
			List<String> groupMembershipOnlyForestsDomainDNs) {
		if (isMultiForest()) {
			/* Populate all the domain DNs for the forest */
			getUtility().populateGroupMembershipOnlyDomains(domainDNs, groupMembershipOnlyForestsDomainDNs);
		}
	}
	
	/**
	 * ORs two filters for one container. For example, "objectClass=user" and "(cn=a*)" become
	 * "(|(objectClass=user)(cn=a*))". Parentheses are added only when a filter neither starts with
	 * "(" nor ends with ")".
	 */
	@Override
	public String joinSameContainerFilter(Map<String, String> searchdDnAttribMap, String searchDN, String iterateSearchFilter) {
		String searchDnAttrib = searchdDnAttribMap.get(searchDN.toLowerCase());
		String filterVal = null;
		if ( Util.isNotNullOrEmpty(searchDnAttrib) && Util.isNotNullOrEmpty(iterateSearchFilter) )
		{
			// Create the multi filter
			if(!iterateSearchFilter.startsWith("(") && !iterateSearchFilter.endsWith(")")) {
				iterateSearchFilter = "(" + iterateSearchFilter + ")";
			}
			if(!searchDnAttrib.startsWith("(") && !searchDnAttrib.endsWith(")")) {
				searchDnAttrib = "(" + searchDnAttrib + ")";
			}
			filterVal="(|" + searchDnAttrib +iterateSearchFilter+")";
		} else if (Util.isNullOrEmpty(searchDnAttrib) || Util.isNullOrEmpty(iterateSearchFilter))
		{
			// one side has no filter, so the container is searched without a filter
			filterVal = null;
		}
		// Null whenever either side has no filter, so the merged container is searched unfiltered.
		// Once a container's value is null, every later merge for it also stays null.
		return filterVal;
	}

    public void initiateRPCToDisposeShell() {
        getADApplicationConfig().updateLogContextWithSensitiveData();
        boolean manageLync = getBooleanAttribute("manageLync");
        boolean isMSAConfigured = !Util.isEmpty(getADApplicationConfig().getMSASearchDN());
        boolean disablePSCaching = getBooleanAttribute("disablePSCaching");
        // Shells are disposed only when one could have been opened (Lync management or an MSA
        // search DN) and PowerShell caching is not disabled.
        boolean initiateRPCToDispose = (manageLync || isMSAConfigured) && !disablePSCaching;
        // Disposal needs the request id of the earlier call. The finally block clears it, so each
        // request id triggers at most one disposal.
        if (initiateRPCToDispose && null != _requestId) {
            _log.info(() -> get_requestID() + " Disposing Powershell sessions");
            Map<String, Object> data = new HashMap<String, Object>();
            Application appObj = null;
            List<String> powerShellsToDispose = new ArrayList<String>();
            // Session keys are the trimmed, lower-cased application name plus a suffix. For
            // example, " AD Prod " gives "ad prod_GMSA_PSID" and "ad prod_LYNC_PSID".
            powerShellsToDispose.add(getApplication().getName().trim().toLowerCase() + "_GMSA_PSID");
            powerShellsToDispose.add(getApplication().getName().trim().toLowerCase() + "_LYNC_PSID");
            data.put("isRequestToDisposeShell", true);
            data.put("powerShellsToDispose", powerShellsToDispose);
            RpcRequest request = new RpcRequest("ADConnector", "getObject", data);
            request.setRequestId(_requestId);
            try {
                // The removals and the authorizationType override below are made on a deep copy,
                // so the application held by this connector keeps its settings.
                appObj = (Application) getConnectorServices().deepCopy(getApplication());
                Map<String, Object> app = null;
                app = appObj.getAttributes();
                if (null != app) {
                    app.remove("backUpAttributes");
                    if ("host.example.com".equals(getStringAttribute("host"))) {
                        app.remove("host");
                    }
                    if (Util.isIdentityNow()) {
                        app.put("authorizationType", "simple");
                    }
                }
                // Passwords in the copied attributes are encoded before the map is sent with the
                // request.
                EncodePasswords(app);     // Encode passwords
                data.put("Application", app);
                RPCService service = getService();
                RpcResponse response = service.execute(request);
                // Check that there is a response
                if (response != null) {
                    processResponse(response);
                }
            } catch (Exception ex) {
                // The failure is only logged and not rethrown, so a failed disposal never fails
                // the caller.
                _log.error(() -> get_requestID() + " Error from additional RPC call to dispose powershell : " + ex);
            } finally {
                appObj = null;
                // The id is cleared whether or not the call succeeded.
                _requestId = null;
            }
        } else {
            _log.debug(() -> get_requestID() + " RequestID is null!!, not invoking RPC to dispose powershell");
        }

        return;
    }

    /**
     * Connect to the global catalog of the given forest
     *
     * @throws ConnectorException
     */
    protected LdapContext connectGC(String forestName) throws ConnectorException {
        LdapContext ldapContext = null;
        try {
            String forestAdmin = null;
            String forestAdminPassword = null;
            String forestGC = null;
            ForestConfig forestConfObject = null;

            // Per-forest credentials are looked up only when a forest name is given and forests
            // are configured.
            if (Util.isNotNullOrEmpty(forestName)) {
                if (!Util.isEmpty(getADApplicationConfig().getForestList())) {
                    forestConfObject = getADApplicationConfig().getForestFromName(forestName);
                    forestAdmin = forestConfObject.getUserName();
                    forestAdminPassword = forestConfObject.getPassword();
                    forestGC = forestConfObject.getGcServer();
                }
            }
            // If any of the three forest values is missing, all three are taken from the
            // application attributes together, so admin, password and GC server always come from
            // one source.
            if (forestConfObject == null || Util.isNullOrEmpty(forestAdmin) ||
                    Util.isNullOrEmpty(forestAdminPassword) || Util.isNullOrEmpty(forestGC)) {
                forestAdmin = (String) getAttribute("forestAdmin");
                forestAdminPassword = (String) getAttribute("forestAdminPassword");
                forestGC = (String) getAttribute("forestGC");
            }
            // If any value is still missing, no bind is attempted and null is returned.
            if (Util.isNotNullOrEmpty(forestAdmin) && Util.isNotNullOrEmpty(forestAdminPassword)
                    && Util.isNotNullOrEmpty(forestGC)) {

                Hashtable<String, String> env = new Hashtable<String, String>();
                // The GC value is used as-is after the scheme, so any port must be part of it.
                String ldapURL = "ldap://" + forestGC;
                env.put(Context.PROVIDER_URL, ldapURL);
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, forestAdmin);
                String pass = getDecryptedAttributeValue(forestAdminPassword);
                // These attributes are returned as byte arrays rather than strings.
                env.put("java.naming.ldap.attributes.binary", "objectguid " + ATTR_OBJECT_SID);
                env.put(Context.SECURITY_CREDENTIALS, pass);

                boolean useSSL = getBooleanAttribute("useSSLForGC");
                if (useSSL) {
                    env.put(Context.SECURITY_PROTOCOL, "ssl");
                }
                long start = System.currentTimeMillis();
                ldapContext = new InitialLdapContext(env, null);
                long end = System.currentTimeMillis();
                final long delay = end - start;
                // A bind slower than 15000 ms (15 seconds) is logged as a warning but still used.
                if (delay > 15000) {
                    _log.warn(() -> get_requestID() + " There is delay of " + delay
                            + " milliseconds while connecting to Forest global catalog");
                }
                if (env.containsKey(Context.PROVIDER_URL)) {
                    final String loggingForestAdmin = forestAdmin;
                    _log.info(() -> get_requestID() + " Connected Forest GC with url:"
                            + env.get(Context.PROVIDER_URL) + " Administrator :" + loggingForestAdmin);
                }
            } // Valid parameters
        } catch (NamingException e) {
            // Both bind and decryption failures are reported as AuthenticationFailedException.
            Exception ex = new Exception("Failed to connect to server:" + e.getMessage());
            _log.error(() -> get_requestID() + " Failed to connect to server:" + e.getMessage() + " ", e);
            throw new AuthenticationFailedException(ex);
        } catch (GeneralException e) {
            Exception ex = new Exception(get_requestID() + " Failed to connect to server:" + e.getMessage());
            _log.error(() -> get_requestID() + " Failed to connect to server:" + e.getMessage() + " ", e);
            throw new AuthenticationFailedException(ex);
        }
        return ldapContext;
    }


    /* Builds the account ResourceObject, either partially from the given
     * LDAP attributes or in full through buildObject().
     */
    private branobex.object.ResourceObject buildResourceObject(javax.naming.directory.Attributes ldapAttrs, Schema schema,
                                               LdapContext adminContext, String identity, boolean isBuildPartialRoConfigured)
            throws NamingException, ConnectorException {
        branobex.object.ResourceObject ro =
                new branobex.object.ResourceObject(identity, null /* instance */, "account");
        // The partial path uses only the attributes already read. The full path goes through
        // buildObject with the admin context.
        if (isBuildPartialRoConfigured) {
            _log.info(() -> get_requestID() + " Building Partial ResourceObject for : " + identity);
            Attributes spAttrs = buildAttributes(identity, schema, ldapAttrs, isBuildPartialRoConfigured);

            // Set the display name from the attributes for the partial RO configuration
            String displayAttr = schema.getDisplayAttribute();
            String displayName = null;
            if (displayAttr != null) {
                displayName = (String) spAttrs.getString(displayAttr);
                if (displayName != null) {
                    ro.setDisplayName(displayName);
                } else if (displayAttr.equalsIgnoreCase(ATTR_MSDS_PRINCIPAL_NAME)) {
                    String distinguishedName = spAttrs.getString(ATTR_DN);
                    String sAMAccountName = spAttrs.getString(ATTR_SAMACCOUNT_NAME);
                    if (Util.isNotNullOrEmpty(distinguishedName) && Util.isNotNullOrEmpty(sAMAccountName)) {
                        // All punctuation is stripped from sAMAccountName first, so "j.doe-1"
                        // becomes "jdoe1".
                        String attrMSDSPrincipalName = ADUtil.getMSDSPrincipalName(distinguishedName, sAMAccountName.replaceAll("\\p{P}", ""));
                        ro.setAttribute(ATTR_MSDS_PRINCIPAL_NAME, attrMSDSPrincipalName);
                        ro.setDisplayName(attrMSDSPrincipalName);
                    }
                }
            }
            // Set the uuid from the attributes for the partial RO configuration
            Object oObjectGUID = spAttrs.get("objectguid");
            if (oObjectGUID != null) {
                _log.debug(() -> _requestID + " Setting ResourceObject Uuid :" + oObjectGUID.toString());
                ro.setUuid(oObjectGUID.toString());
                // objectguid always becomes the uuid, but it stays in the attributes only if the
                // schema defines it.
                if (schema.getAttributeDefinition("objectguid") == null) {
                    spAttrs.remove("objectguid");
                    _log.debug(()->_requestID + " Removed entry of objectGUID from spAttributes as it has no attribute definition");
                }
            }

            // Set the objectType on the object
            if (null != schema.getAttributeDefinition("objectType")) {
                // objectType is forced to "User" only when the schema defines that attribute.
                spAttrs.put("objectType", "User");
            }
            ro.setAttributes(spAttrs);

            if (null != ro) {
                boolean _guidAccountNativeID = false;
                boolean _guidGroupNativeID = false;
                // With a GUID native identity, the identity becomes the identity attribute's
                // value, or uid when that is absent.
                if (ADUtil.isNativeIdentityGUID(schema)) {
                    _guidAccountNativeID = true;
                    Object nativeAttr = ro.getAttribute(schema.getIdentityAttribute());
                    if (nativeAttr == null)
                        nativeAttr = ro.getAttribute("uid");
                    ro.setIdentity((String) nativeAttr);
                }

                // When the group schema uses GUIDs, each extended-DN memberOf value is replaced by
                // its objectGUID, keeping the list order.
                if (ADUtil.isNativeIdentityGUID(getApplication().getSchema("group"))) {
                    _guidAccountNativeID = true;
                    Object mObject = ro.getAttribute("memberOf");

                    if (null != mObject) {
                        List<String> memberOflist = Util.otol(mObject);
                        if (!Util.isEmpty(memberOflist)) {
                            List guidMemberOf = new ArrayList();
                            for (String eDNString : Util.safeIterable(memberOflist)) {
                                ExtendedDN eDN = new ExtendedDN(eDNString);
                                guidMemberOf.add(eDN.getObjectGUID());
                            }

                            ro.remove("memberOf");
                            ro.put("memberOf", guidMemberOf);
                        }
                    }
                    processROForDNTypeAttrs(ro);
                }

                if (_guidAccountNativeID || _guidGroupNativeID) {
                    // A DN-type display name in extended DN form is reduced to its plain DN.
                    if (Constants.ADOOTBAttrsHelper.isAttrPresentINDNTypes(schema.getDisplayAttribute())) {
                        String name = ro.getDisplayName();
                        if (ExtendedDN.isTypeExtendedDN(name)) {
                            name = ((new ExtendedDN(name)).getDn());
                            ro.setDisplayName(name);
                        }
                    }
                }
            }
        } else {
            _log.info(() -> get_requestID() + " Building full ResourceObject for: " + identity);
            ro = buildObject(adminContext, ldapAttrs, schema, identity);
        }
        return ro;
    }

    private void initADApplicationConfig() throws ConnectorException {
        // The configuration is initialised before the processing flags are set.
        getADApplicationConfig().init();
        setROProcessingStatus(Util.isIdentityNow());
        // When the feature flag is absent, it defaults to false.
        setAccountExpiresDefaultEpoch(Util.otob(getFeatureFlagValue("CON_AD_ACCOUNTEXPIRES_DEFAULT_EPOCH", false)));
    }


	/**
	 * Prepares the Kerberos SASL communication options when SASL is enabled.
	 */
	private void initConnectorConfigForSASLCommunication(boolean useKerberosMarshalingCache, String managerDomainDN) {
		// For IDN nothing is set, and the options keep whatever they held before.
		if(!isIDN()) {	
			boolean isSASLEnabled = false;
			if(null != getADApplicationConfig()) {			
				isSASLEnabled = ADUtil.isSASLEnabled(getADApplicationConfig());
			}
			// The manager domain DN is only consulted when the application config does not already
			// enable SASL.
			if (!isSASLEnabled && Util.isNotNullOrEmpty(managerDomainDN)) {			
				isSASLEnabled = ADUtil.isSASLEnabled(managerDomainDN);
			}
			if (isSASLEnabled) {
				Map<String, Object> systemConfigMap = null;
				// Defaults to true and stays true when the configuration lookup throws, or when
				// the key is absent or null.
				boolean useUpdatedSaslCommuncation = true;
				try {
					Map<String, String> queryFilterMap = new HashMap<String, String>();
					queryFilterMap.put("name", "SystemConfiguration");
					systemConfigMap = getConnectorServices().getAttributes(Class.forName("branobex.object.Configuration"), queryFilterMap, Collections.singletonList("adSystemConfUseUpdatedSASLCommunication"));

					if(!Util.isEmpty(systemConfigMap) && systemConfigMap.containsKey("adSystemConfUseUpdatedSASLCommunication")) {
						if(null != systemConfigMap.get("adSystemConfUseUpdatedSASLCommunication")) {
							useUpdatedSaslCommuncation = Util.otob(systemConfigMap.get("adSystemConfUseUpdatedSASLCommunication"));
						}
					}

				}catch(Exception e) {
					_log.warn(()-> get_requestID() + " exception occurrent while reading the system configuration for SASL cache. By default it is false");
				}
				
				
				
				
				// The options map is rebuilt on every call. When updated communication is off, the
				// cache flag is forced to false whatever the argument says.
				kerberosSASLCommunicationOptions = new HashMap<>(); 
				if (useUpdatedSaslCommuncation) {
					kerberosSASLCommunicationOptions.put("adSystemConfUseUpdatedSASLCommunication", useUpdatedSaslCommuncation);
					kerberosSASLCommunicationOptions.put("useSASLKRBCache", useKerberosMarshalingCache);
				}
				else {
					kerberosSASLCommunicationOptions.put("adSystemConfUseUpdatedSASLCommunication", false);
					kerberosSASLCommunicationOptions.put("useSASLKRBCache", false);
				}
				
			}
		}
	}
	
	/**
	 * function to return ADApplicationConfig object 
	 * return ADApplicationConfig object
	 */
	public ADApplicationConfig getADApplicationConfig() {
		/*This function is used to return _adApplicationConfig object*/
		return _adApplicationConfig;
	}
	
	/**
	 * function to set _adApplicationConfig object
	 * @param _adConfig
	 * throws GeneralException
	 */
	public void setADApplicationConfig(ADApplicationConfig _adConfig) throws GeneralException  {
		/*This function is used to set _adApplicationConfig object*/
		this._adApplicationConfig = _adConfig;
	}
	
	
	public String getPhaseName(Map<String, Object> options) {
		/*This function is used to return phase name*/
		String phaseName="UNKNOWN";
		// Empty options or a missing phaseName both give "UNKNOWN".
		if(Util.isEmpty(options))
			phaseName="UNKNOWN";
		else if(null!=options.get("phaseName"))
			 phaseName = Util.otos(options.get("phaseName"));
		return phaseName;		
	}
	
	
	public void storeAgainstDomanName(String domainName, String id, Object objectToBeMaintained) {
		// The per-domain map is created on first use and written back each time, so the outer
		// store always holds the updated map.
		Map<String, Object> domainLevelStore= (Map<String, Object>) getUtility().groupMembershipStore().get(domainName);
		if (null == domainLevelStore) {
			domainLevelStore = new HashMap<String, Object>();
		}
		

		domainLevelStore.put(id, objectToBeMaintained);
		getUtility().groupMembershipStore().put(domainName, domainLevelStore);
	}
	
	
	public Object getValueForDomainName(String domainName, String id){
		Map<String, Object> domainLevelStore= null;
		if(null!=getUtility().groupMembershipStore()) {
			domainLevelStore = (Map<String, Object>) getUtility().groupMembershipStore().get(domainName);
		}
		// Returns null when there is no store, no entry for the domain, or the domain's map is
		// empty.
		if(Util.isEmpty(domainLevelStore)) {
			return null;
		}		
		return domainLevelStore.get(id);
	}
	
	
	/**
	 * if startime and domainName are present, method will find difference between start time and current time and store it in a Map.
	 * @param durationMapLocal
	 * @param domainName
	 * @param forestName
	 * @param totalUsers
	 * @param startTime
	 * @param preLoadigEnabled
	 */
	public void calculateAndStorePartitionTime(Map<String, ForestStats> durationMapLocal, String domainName,String forestName, long totalUsers, DateTime startTime, boolean preLoadigEnabled) {
		// Does nothing unless both the start time and the domain name are present. Duration is
		// measured up to now.
		if(null != startTime && domainName != null) {

			DateTime endTime = new DateTime();

			//Total time taken for each domain/user partition.
			long duration = endTime.getMillis() - startTime.getMillis();

			_log.debug(()-> get_requestID() + " Total time taken for " + domainName + " :" + duration);

			ForestStats forestStats=null;
			// Totals accumulate only when the forest already has stats and preloading is off. With
			// preloading on, a fresh entry replaces any earlier one. Example: an existing 100
			// users, 5000 ms and 1 container, plus 50 users in 2000 ms, gives 150 users, 7000 ms
			// and 2 containers.
			if(durationMapLocal.containsKey(forestName) && !preLoadigEnabled) {
				forestStats=durationMapLocal.get(forestName);
				totalUsers=forestStats.getTotalUsers()+totalUsers;
				forestStats.setTotalUsers(totalUsers);
				forestStats.setTotalTimeInMilli(forestStats.getTotalTimeInMilli()+duration);
				forestStats.setTotalContainers(forestStats.getTotalContainers() + 1);
			}
			else {
				forestStats=new ForestStats(forestName,totalUsers,duration);
				forestStats.setTotalTimeInMilli(duration);
				forestStats.setTotalContainers(1);
			}
			forestStats.setPreloadingEnabled(preLoadigEnabled);
			if (forestStats != null)
				durationMapLocal.put(forestName, forestStats);
		}
	}

	public void dataAnalysis() {

		long totalUsers = 0;
		long totalTime = 0;
		Map<String, ForestStats> allForestStats = new HashMap<>();
		ADMembershipCache instance = getUtility().groupMembershipStore();
		if ( instance != null) {
			_log.info(()-> get_requestID() + " Performing Data analysis");		
			// Each partition list must be stored as an ArrayList, or the cast fails.
			List<String> partitionNames = (ArrayList<String>) instance.get("userPartitionsList");
			mergeForestStats(allForestStats, instance, partitionNames);
			List<String> partitionNames4Membership = (ArrayList<String>) instance.get("groupMembershipPartitionsList");
			mergeForestStats(allForestStats, instance, partitionNames4Membership);
			printForestStatistics(allForestStats);

			storeDataAnalysis(allForestStats);
		}
	}

	/**
	 * Prints all forest stats
	 * @param allForestStats
	 */
	private void printForestStatistics(
								Map<String, ForestStats> allForestStats) {

		for (String forestName : allForestStats.keySet()) {
			ForestStats forestStats = allForestStats.get(forestName);
			if (forestStats != null) {

				// Whole seconds, truncated, so 1999 ms logs as 1.
				final long totalTimeInSeconds = forestStats.getTotalTimeInMilli() != 0 ? forestStats.getTotalTimeInMilli() / 1000 : 0;

				_log.info(()-> get_requestID() + " Statistics of forest :" + forestName + ", Total users : "
						+ forestStats.getTotalUsers() + ", Total time taken to build all user, in seconds :" + totalTimeInSeconds);
			}
		}

	}

	/**
	 * Method computes average time taken to build user 
	 * @param allForestStats
	 */
	private void storeDataAnalysis(
										Map<String, ForestStats> allForestStats
										) {

		if (!Util.isEmpty(allForestStats)) {
			Object dataAnalysisStoredObject = getApplication().getAttributeValue("computePreload");
			// A non-empty stored value is reused and updated in place, and it must be a HashMap.
			Map<String, Object> dataAnalysisObject = Util.isEmpty((Map<String, Object>) dataAnalysisStoredObject) ? new HashMap<>() : (HashMap<String, Object>) dataAnalysisStoredObject;
			for (String forestName : allForestStats.keySet()) {
				ForestStats forestStats = allForestStats.get(forestName);
				if (null != forestStats) {

					final long totalTime = forestStats.getTotalTimeInMilli();
					long totalUsers = forestStats.getTotalUsers();

					// Skipping forests with no users avoids dividing by zero below.
					if(0 == totalUsers) {
						continue;
					}

					// Integer average in milliseconds per user, e.g. 7000 / 150 = 46. An average
					// under 1 ms truncates to 0, and that forest is then left out of the stored
					// analysis.
					long timeToBuilduser = totalTime/totalUsers;
					if (0 != timeToBuilduser) {
						// From here on the stats object holds the per-user time, not the total.
						forestStats.setTotalTimeInMilli(timeToBuilduser);
						Map<String, Object> forestOldObject = new HashMap<>();
						if (dataAnalysisObject.containsKey(forestName)) {// if data analysis data is present then getting value from it
							forestOldObject = (Map<String, Object>) dataAnalysisObject.get(forestName);
						}
						if(forestStats.isPreloadingEnabled()) {
							forestOldObject.put("preloadingTime", forestStats.getTotalTimeInMilli());
						}else {
							forestOldObject.put("withoutPreloadingTime", forestStats.getTotalTimeInMilli());
						}
						forestOldObject.put("totalUsers", forestStats.getTotalUsers());
						setNextRunPrelaodigStatus(forestOldObject);
						dataAnalysisObject.put(forestName, forestOldObject);

					}
				}
				else {
					_log.debug(()-> get_requestID() + " Stats not available for forest" + forestName);
				}
			}

			List<ForestConfig> forestList = getADApplicationConfig().getForestList();
			Set<String> forestNamesList = new HashSet<>();
			for(ForestConfig forestObj : Util.safeIterable(forestList)) {
				forestNamesList.add(forestObj.getForestName());
			}

			// Drops stored entries for forests that are no longer in the forest list. The
			// application config must be set by this point.
			dataAnalysisObject.keySet().retainAll(forestNamesList);
			final Map<String, Object> forestListToDispplay = dataAnalysisObject;
			_log.info(()-> get_requestID() + " " + "computePreload" + "forest list" + forestListToDispplay.keySet());
			//Store precompute timings as application connector state.
			setConnectorState("computePreload", dataAnalysisObject);
			//persists the application connector state
			saveConnectorState();
		} else {
			_log.info(()-> get_requestID() + " No stats data to store");
		}
	}            
        
    /**
     * Decides the "preloading" flag for the next run by comparing the timed run with preloading
     * against the one without. A null map is ignored.
     */
    private void setNextRunPrelaodigStatus(final Map<String,Object> forestOldObject)
    {
        if (null != forestOldObject)
        {
            if(forestOldObject.containsKey("preloadingTime") && forestOldObject.containsKey("withoutPreloadingTime"))
            {
                // The stored values must be Long objects, since an unboxing cast from Object
                // throws ClassCastException for any other type.
                final long preloadingTime = (long)forestOldObject.get("preloadingTime");
                final long withoutPreloadingTime = (long) forestOldObject.get("withoutPreloadingTime");                
                float differenceInPercentage = 0;
                
                if(preloadingTime < withoutPreloadingTime)
                {                    
                    // The product is computed in long arithmetic before the float cast, so the
                    // percentage is truncated. For example, 800 ms against 1000 ms gives
                    // 100*200/1000 = 20, and 830 against 1000 gives 17.
                    differenceInPercentage = (float)(100 * (withoutPreloadingTime - preloadingTime) / withoutPreloadingTime);                    
                    // Together these two tests mean "more than 16": 17 or above switches
                    // preloading on. At 16 or below, the stored "preloading" value is left
                    // unchanged.
                    if(differenceInPercentage > 20 || (20 - differenceInPercentage < 4))
                     {                         
                         forestOldObject.put("preloading", true);
                     }                                
                }                
                else
                {                    
                    // Equal times land here and give 0, so they never change the flag. The same 16
                    // percent rule switches preloading off when the preloaded run is slower.
                    differenceInPercentage = (float)(100 * (preloadingTime - withoutPreloadingTime) / preloadingTime);
                    if(differenceInPercentage > 20 || (20 - differenceInPercentage < 4))
                    {                        
                        forestOldObject.put("preloading", false);
                    }                                       
                }                
            } else if(forestOldObject.containsKey("preloadingTime")) {
               forestOldObject.put("preloading", false); 
            }
            else {
               forestOldObject.put("preloading", true); 
            }
        } 
    }
    
    /** Combine forestStats data of all the keys of allforestStats(forestMap in cache)
     * 
     * @param allforestStats to be set with all the data from cache
     * @param membershipStore cache object having stored data
     * @param partitionNames list of the keys of cache.
     */
    private void mergeForestStats(final Map<String, ForestStats> allforestStats, final ADMembershipCache membershipStore
            , List<String> partitionNames) 
    {        
       if (!(Util.isEmpty(partitionNames)))
       {          
          for (final String key : partitionNames)
          {
              Map<String, ForestStats> forestMap = (Map<String, ForestStats>) membershipStore.get(key);
              if (!(Util.isEmpty(forestMap)))
              {
                 // The first record seen for a forest is stored by reference and later partitions
                 // add into that same object. This means the ForestStats held in the first
                 // partition's cache entry is changed as well.
                 for( final String forestName : forestMap.keySet())
                 {
                    ForestStats forestRecord    = forestMap.get(forestName);
                    if(allforestStats.containsKey(forestName))
                    {
                       ForestStats forestStatRecord = allforestStats.get(forestName);
                       forestStatRecord.setTotalUsers(forestRecord.getTotalUsers() + forestStatRecord.getTotalUsers());
                       forestStatRecord.setTotalTimeInMilli(forestRecord.getTotalTimeInMilli() + forestStatRecord.getTotalTimeInMilli());
                       // User counts and times are summed, but the preloading flag takes the value
                       // from the last partition that lists the forest.
                       forestStatRecord.setPreloadingEnabled(forestRecord.isPreloadingEnabled());
                       allforestStats.put(forestName, forestStatRecord);
                    }
                    else
                    {                  
                       allforestStats.put(forestName, forestRecord);
                    }                  
                 }
              } 
              
          }                                            
       }     
     }
    
    
    /**
     * Get the DistinguishedName for the given identity. If the identity is an
     * objectGUID, the DN is looked up in the metadata, then through the
     * connector services and finally on the managed system.
     *  
     * @param identity
     * @param metaData
     * @return the distinguishedName
     * @throws ConnectorException if no distinguishedName can be found
     */
    private String getDistinguishedName(final String identity, final Map<String, Object> metaData) throws ConnectorException
    {
        String dn = null;
        // Identities that are not objectGUIDs are taken as the DN and returned unchanged.
        if (!ADUtil.isObjectGUID(identity)) 
        {
            dn = identity;
        } 
        else 
        {
            // Collects failures from each lookup so the final error can list every cause.
            List<Exception> exceptions = new ArrayList<Exception>();

            // The DN is searched for in order: metadata, then stored Link attributes, then the
            // directory itself. Each step runs only if the earlier ones left dn empty.
            Map linkAttributes = Collections.emptyMap();
            /*Check whether the user dn is part of the metadata attributes, if it is then load it from there*/
            if (!Util.isEmpty(metaData)) 
            {
                // Metadata may hold the link attributes under "linkAttributes" or may itself be
                // the attribute map.
                if (metaData.containsKey("linkAttributes")) 
                {
                    linkAttributes = (Map) metaData.get("linkAttributes");
                } 
                else 
                {
                    linkAttributes = metaData;
                }

                if (!Util.isEmpty(linkAttributes) && Util.isNotNullOrEmpty((String) linkAttributes.get(ATTR_DN))) 
                {
                    dn = (String) linkAttributes.get(ATTR_DN);
                }
                // A separate variable is needed because dn is reassigned, and the logging lambda
                // can only capture an effectively final value.
                String distinguishedName = dn;
                _log.info(() ->  get_requestID() + " DistinguishedName for objectguid " + identity + " found in metadata is " + distinguishedName);         
            }

            if (Util.isNullOrEmpty(dn)) 
            {
                try 
                {
                    Map<String, Object> queryMap = new HashMap<>();
                    queryMap.put("nativeIdentity", identity);
                    queryMap.put("application", this.getApplication());
                    linkAttributes = getConnectorServices().getAttributes(Link.class, queryMap,  Collections.singletonList(ATTR_DN));

                    if (!Util.isEmpty(linkAttributes)) 
                    {
                        dn = (String) linkAttributes.get(ATTR_DN);
                    }
                } 
                catch(Exception e) 
                {
                    // An unsupported lookup is logged only and is not reported as a cause.
                    if (e instanceof UnsupportedOperationException) 
                    {
                        _log.info(() ->  get_requestID() + " " + e.getMessage());                   
                    } 
                    else 
                    {
                        _log.error(() ->  get_requestID() + " Exception occurred while fetching distinguishedName using ConnectorServices", e);    
                        exceptions.add(e);                     
                    }
                }
                String distinguishedName = dn;
                _log.info(() ->  get_requestID() + " DistinguishedName for objectguid " + identity + " found in database is " + distinguishedName);              
            }

            if (Util.isNullOrEmpty(dn)) 
            {
                try 
                {
                    if (null != metaData)
                    {
                        // The flag is set before the lookup, so it stays set even when the lookup
                        // fails.
                        metaData.put("fetchedDNFromManagedSystem", true);
                    }
                    dn = ADUtil.getDNFromObjectGUID(identity, this);
                } 
                catch (Exception e) 
                {
                    _log.error(() ->  get_requestID() + " Exception occurred while fetching distinguishedName from Active Directory", e);            
                    exceptions.add(e);
                }
                String distinguishedName = dn;
                _log.info(() ->  get_requestID() + " DistinguishedName for objectguid " + identity + " found on managed system is " + distinguishedName);               
            }

            if (Util.isNullOrEmpty(dn)) 
            {
                StringBuilder errorMessage = new StringBuilder("Failed to find distinguishedName for objectguid: " + identity);
                if (!Util.isEmpty(exceptions)) 
                {
                    errorMessage.append("-").append("Causes - ");
                    for (Exception e : exceptions) 
                    {
                        errorMessage.append(e.getMessage()).append('\n');
                    }
                }
                _log.error(() -> errorMessage.toString());
                // Thrown only when all three sources gave no DN, with the collected causes
                // appended.
                throw new ObjectNotFoundException("Failed to find distinguishedName for objectguid: " +  identity + "-" + errorMessage.toString());
            }
        }

        return dn;
    }  

    /**
     * Returns "" when neither the account nor the group schema uses a GUID native identity, or
     * when there is no distinguishedName attribute request. Throws if that request exists but its
     * value is empty.
     */
    public String getDNFromRequest(final ProvisioningPlan.AbstractRequest req, final boolean removeAttrReq) throws GeneralException 
    {        
        String dn = "";
        StringBuilder logMessage = new StringBuilder(get_requestID() + 
                " Request for Create operation received null \"nativeIdentity\" attribute for requestID: " + get_requestID());
                
        if (ADUtil.isNativeIdentityGUID(getSchema(req, "account")) ||
            ADUtil.isNativeIdentityGUID(getSchema(req, "group"))) 
        {                        
            if (null != req.getAttributeRequest("distinguishedName")) 
            {
                ProvisioningPlan.AttributeRequest attrReq = req.getAttributeRequest("distinguishedName");
                dn = (String)attrReq.getValue();

                if (Util.isNotNullOrEmpty(dn)) 
                {
                    logMessage.append("Appending the Create request with DistinguishedName from the corresponding AttributeRequest. DN is: ");
                    logMessage.append(dn);
                            
                    // The attribute request is removed only after a nonempty DN has been read from
                    // it.
                    if (removeAttrReq)
                        req.remove(attrReq);                     
                    
                    _log.info(() ->  logMessage.toString());
                } 
                else 
                {
                    _log.error(() ->  get_requestID() + " DN not received in the create request for requestID: " + get_requestID());
                    throw new GeneralException("Fatal Error: DN not received in create request: " + get_requestID());
                }                
            }        
        }    
        return dn;
    }
    
    public NamingEnumeration<SearchResult> performSearch(final DirContext context, final Name name, final String filter, final SearchControls cons) 
        throws NamingException 
    {
        return search(context, name, filter, cons);              
    }    
    
    public Attributes<String, Object> buildAttributesLDAPClass(final String identity, final Schema schema, final javax.naming.directory.Attributes attrs) 
        throws ConnectorException
    {
        new Attributes();
        return super.buildAttributes(identity, schema, attrs);
    }
    
    public String escapeDN(final String identity)
    {
      String escapedDnValue = null;      
      escapedDnValue = escapeLDAPSearchFilter(identity);
      return escapedDnValue;
    }



	/**
	 * For a modify request on a shared mailbox, fetch the current values of the
	 * SMB permission attributes that the request sets and add them to the rpc
	 * data under "existingSharedMailboxMembers". Attributes without a value are
	 * added with a single blank. Nothing is done when running in IdentityNow.
	 * 
	 * @param req {@link ProvisioningPlan.AbstractRequest} 
	 * @param identity the shared mailbox identity
	 * @param rpcData {@link Map}
	 */
	private void populateExistingSMBMembership(ProvisioningPlan.AbstractRequest req, String identity,
			Map<String, Object> rpcData) {
		if (null != req && "sharedMailbox".equalsIgnoreCase(req.getType())
				&& ProvisioningPlan.ObjectOperation.Modify.equals(req.getOp())
				&& !Util.isIdentityNow()) {
			// Collect the Set attribute requests on SMB permission attributes
			List<ProvisioningPlan.AttributeRequest> smbRequest = req.getAttributeRequests().stream()
					.filter(attr -> attr.getName() != null && ProvisioningPlan.Operation.Set.equals(attr.getOp())
							&& Constants.SMB_PERMISSIONS_LOWERCASE.contains(attr.getName().toLowerCase())).collect(Collectors.toList());
		
			if (!Util.isEmpty(smbRequest)) {
				List<String> attsToGet = new ArrayList<>();
				for (ProvisioningPlan.AttributeRequest attr : smbRequest) {
					attsToGet.add(attr.getName());
				}
				Map<String, Object> existingMembership = fetchExistingMembersofSMB(identity, attsToGet);
				// A failed fetch returns null, and then nothing is added to rpcData.
				if (!Util.isEmpty(existingMembership)) {
					Map<String, Object> existingMembershipNonNull = new HashMap<>();
					for (String key : existingMembership.keySet()) {
						if (existingMembership.get(key) != null) {
							existingMembershipNonNull.put(key, existingMembership.get(key));
						} else {
							// A null value becomes a single blank so the attribute key is still
							// present in the rpc data.
							existingMembershipNonNull.put(key, " ");
						}
					}
					rpcData.put("existingSharedMailboxMembers", existingMembershipNonNull);
				}
			}
		}
	}
	
	/**
	 * Fetch the existing SMB membership from application store
	 * @param objectname the shared mailbox identity
	 * @param attributesToFetch names of the attributes to fetch
	 * @return the fetched attributes, or null if fetching failed
	 */
	private Map<String, Object> fetchExistingMembersofSMB(String objectname, List<String> attributesToFetch) {	
		Map<String, Object> smbMembersMap = null;
		// Look up the shared mailbox's managed attribute through the connector services
		try {
			Map<String, Object> queryParams = new HashMap<>();

			queryParams.put("value", objectname);
			queryParams.put("type", "sharedMailbox");
			queryParams.put("application", getApplication());

			Class<?> clazz = Class.forName("branobex.object.ManagedAttribute");
			smbMembersMap = getConnectorServices().getAttributes(clazz, queryParams, attributesToFetch);

		} catch (Exception e) {
			final Exception _exception = e;
			_log.debug(() -> get_requestID() + " Exception occurred while fetching SMB members using ConnectorServices" + _exception.getMessage());
		}
		return smbMembersMap;
	}

	
	/**
	 * Get the DN after Inbound Move or Rename operation has been executed on FA
	 * @param rpcResponse the response returned by FA
	 * @param nativeId the DN before the operation
	 * @return the new DN, or null if it could not be formed
	 */
	private String getDNAfterMoveRenameOperation(RpcResponse rpcResponse, final String nativeId) {
		String returnDN = null;

		try {
			// A DN returned by FA takes precedence over building one from the request.
			String updatedDistinguishedName = Util.otos(getValueFromResponseAttributes(rpcResponse, ATTR_DN));
			if (Util.isNotNullOrEmpty(updatedDistinguishedName)) {
				returnDN = updatedDistinguishedName;
			} else {
				StringBuilder dnBuilder = new StringBuilder();
				// If "returnRequest" is absent, the cast yields null and the next line throws. The
				// catch then makes the method return null.
				ProvisioningPlan.AccountRequest accountRequest = (ProvisioningPlan.AccountRequest) getValueFromResponseAttributes(rpcResponse, "returnRequest");
				ProvisioningPlan.AttributeRequest newNameRequest = accountRequest.getAttributeRequest("AC_NewName");
				ProvisioningPlan.AttributeRequest newParentRequest = accountRequest.getAttributeRequest("AC_NewParent");

				String newName = (null != newNameRequest) ? Util.otos(newNameRequest.getValue()) : "";
				String newParent = (null != newParentRequest) ? Util.otos(newParentRequest.getValue()) : "";

				String commonName = "CN=" + ADUtil.getCommonName(nativeId);
				// Skips "CN=<name>," and assumes nativeId starts with that exact prefix. For
				// example, "CN=Ann,OU=Users,DC=x" gives "CN=Ann" (6 chars) and a parent of
				// "OU=Users,DC=x". A shorter nativeId throws, and the method then returns null.
				String parentName = nativeId.substring(commonName.length() + 1);

				// Whichever part the request leaves empty is kept from the old DN. So a rename
				// keeps the parent and a move keeps the CN.
				newName = Util.isNotNullOrEmpty(newName) ? newName : commonName;
				newParent = Util.isNotNullOrEmpty(newParent) ? newParent : parentName;

				dnBuilder.append(newName).append(",").append(newParent);
				returnDN = dnBuilder.toString();
			}

		} catch (final Exception e) {
			_log.debug(() -> " Exception occurred while getting updating DN during DN formation : " + e.getMessage());
		}
		return returnDN;
	}
	
	/**
	 * This method is used to fetch value for specified key from RPCResponse that is returned 
	 * by FA after executing request.
	 * @param rpcResponse the response returned by FA
	 * @param key the result attribute name
	 * @return the value, or null if the response, key or result attributes are missing
	 */
	private Object getValueFromResponseAttributes(RpcResponse rpcResponse, String key) {
		// Returns null when the response is null, the key is empty or there are no result
		// attributes.
		Object value = null != rpcResponse && !Util.isNullOrEmpty(key) && !Util.isEmpty(rpcResponse.getResultAttributes())
				? rpcResponse.getResultAttributes().get(key) : null;
		return value;
	}

    /**
     * A StaticPart holds nothing tied to one call, so a single instance is shared by every
     * execution and every thread. The field stays null until ajc$preClinit assigns it.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    private static JoinPoint.StaticPart ajc$tjp_1;

    /**
     * Declarations run in string order (0, 1, 10 ... 19, 2, 20). Their position means nothing,
     * because each field is assigned by name in ajc$preClinit, so a new one can go anywhere in the
     * list.
     */
    private static JoinPoint.StaticPart ajc$tjp_10;

    private static JoinPoint.StaticPart ajc$tjp_11;

    private static JoinPoint.StaticPart ajc$tjp_12;

    private static JoinPoint.StaticPart ajc$tjp_13;

    private static JoinPoint.StaticPart ajc$tjp_14;

    private static JoinPoint.StaticPart ajc$tjp_15;

    private static JoinPoint.StaticPart ajc$tjp_16;

    private static JoinPoint.StaticPart ajc$tjp_17;

    private static JoinPoint.StaticPart ajc$tjp_18;

    private static JoinPoint.StaticPart ajc$tjp_19;

    private static JoinPoint.StaticPart ajc$tjp_2;

    private static JoinPoint.StaticPart ajc$tjp_20;

    private static JoinPoint.StaticPart ajc$tjp_21;

    private static JoinPoint.StaticPart ajc$tjp_22;

    private static JoinPoint.StaticPart ajc$tjp_23;

    private static JoinPoint.StaticPart ajc$tjp_24;

    private static JoinPoint.StaticPart ajc$tjp_25;

    private static JoinPoint.StaticPart ajc$tjp_26;

    private static JoinPoint.StaticPart ajc$tjp_27;

    private static JoinPoint.StaticPart ajc$tjp_28;

    private static JoinPoint.StaticPart ajc$tjp_29;

    private static JoinPoint.StaticPart ajc$tjp_3;

    private static JoinPoint.StaticPart ajc$tjp_30;

    private static JoinPoint.StaticPart ajc$tjp_31;

    private static JoinPoint.StaticPart ajc$tjp_32;

    private static JoinPoint.StaticPart ajc$tjp_33;

    private static JoinPoint.StaticPart ajc$tjp_34;

    private static JoinPoint.StaticPart ajc$tjp_35;

    private static JoinPoint.StaticPart ajc$tjp_36;

    private static JoinPoint.StaticPart ajc$tjp_37;

    private static JoinPoint.StaticPart ajc$tjp_38;

    private static JoinPoint.StaticPart ajc$tjp_39;

    private static JoinPoint.StaticPart ajc$tjp_4;

    private static JoinPoint.StaticPart ajc$tjp_40;

    private static JoinPoint.StaticPart ajc$tjp_41;

    private static JoinPoint.StaticPart ajc$tjp_42;

    private static JoinPoint.StaticPart ajc$tjp_43;

    private static JoinPoint.StaticPart ajc$tjp_44;

    private static JoinPoint.StaticPart ajc$tjp_45;

    private static JoinPoint.StaticPart ajc$tjp_46;

    private static JoinPoint.StaticPart ajc$tjp_47;

    private static JoinPoint.StaticPart ajc$tjp_48;

    private static JoinPoint.StaticPart ajc$tjp_49;

    private static JoinPoint.StaticPart ajc$tjp_5;

    private static JoinPoint.StaticPart ajc$tjp_50;

    private static JoinPoint.StaticPart ajc$tjp_51;

    private static JoinPoint.StaticPart ajc$tjp_52;

    private static JoinPoint.StaticPart ajc$tjp_53;

    private static JoinPoint.StaticPart ajc$tjp_54;

    private static JoinPoint.StaticPart ajc$tjp_6;

    private static JoinPoint.StaticPart ajc$tjp_69;

    private static JoinPoint.StaticPart ajc$tjp_7;

    private static JoinPoint.StaticPart ajc$tjp_70;

    private static JoinPoint.StaticPart ajc$tjp_71;

    private static JoinPoint.StaticPart ajc$tjp_72;

    private static JoinPoint.StaticPart ajc$tjp_73;

    private static JoinPoint.StaticPart ajc$tjp_74;

    private static JoinPoint.StaticPart ajc$tjp_75;

    private static JoinPoint.StaticPart ajc$tjp_8;

    private static JoinPoint.StaticPart ajc$tjp_9;

    // Join points that ajc$preClinit assigns below.
    private static JoinPoint.StaticPart ajc$tjp_76, ajc$tjp_77, ajc$tjp_78, ajc$tjp_79, ajc$tjp_80, ajc$tjp_81, ajc$tjp_82, ajc$tjp_83,
            ajc$tjp_84, ajc$tjp_85, ajc$tjp_86, ajc$tjp_87, ajc$tjp_88, ajc$tjp_89, ajc$tjp_90, ajc$tjp_91,
            ajc$tjp_92, ajc$tjp_93, ajc$tjp_94, ajc$tjp_95, ajc$tjp_96, ajc$tjp_97, ajc$tjp_98, ajc$tjp_99,
            ajc$tjp_100, ajc$tjp_101, ajc$tjp_102, ajc$tjp_103, ajc$tjp_104, ajc$tjp_105, ajc$tjp_106,
            ajc$tjp_107, ajc$tjp_108, ajc$tjp_109, ajc$tjp_110, ajc$tjp_111, ajc$tjp_112, ajc$tjp_113,
            ajc$tjp_114, ajc$tjp_115, ajc$tjp_116, ajc$tjp_117, ajc$tjp_128, ajc$tjp_129, ajc$tjp_130,
            ajc$tjp_131, ajc$tjp_132, ajc$tjp_133, ajc$tjp_134, ajc$tjp_135, ajc$tjp_136, ajc$tjp_137,
            ajc$tjp_138, ajc$tjp_139, ajc$tjp_140, ajc$tjp_141, ajc$tjp_142, ajc$tjp_143, ajc$tjp_144,
            ajc$tjp_145, ajc$tjp_146, ajc$tjp_147, ajc$tjp_148, ajc$tjp_149, ajc$tjp_150, ajc$tjp_151,
            ajc$tjp_152, ajc$tjp_153, ajc$tjp_154, ajc$tjp_155, ajc$tjp_156, ajc$tjp_157, ajc$tjp_158,
            ajc$tjp_159, ajc$tjp_160, ajc$tjp_161, ajc$tjp_162, ajc$tjp_163, ajc$tjp_164, ajc$tjp_165,
            ajc$tjp_166, ajc$tjp_167, ajc$tjp_168, ajc$tjp_169, ajc$tjp_170, ajc$tjp_171, ajc$tjp_172,
            ajc$tjp_173, ajc$tjp_174, ajc$tjp_175, ajc$tjp_176, ajc$tjp_177, ajc$tjp_178, ajc$tjp_179,
            ajc$tjp_180, ajc$tjp_181, ajc$tjp_182, ajc$tjp_183, ajc$tjp_184, ajc$tjp_185, ajc$tjp_186,
            ajc$tjp_187, ajc$tjp_188, ajc$tjp_189, ajc$tjp_190, ajc$tjp_191, ajc$tjp_192;

    private static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

    static {
        // The join points must exist before the aspect instance traces anything.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.ADLDAPConnector");
    }

    // Looked up by name by the per-type tracing aspect.
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join point descriptors used by the woven advice.
    private static void ajc$preClinit() {
        // The file name and ADLDAPConnector.class go into the SourceLocation of every StaticPart
        // this factory makes. The class is also the lexical type, and its class loader resolves
        // the type names in the signature strings below, so each of those names must be loadable
        // from here. The factory itself is local and is dropped once the fields are set; only the
        // StaticParts outlive this method.
        Factory factory = new Factory("ADLDAPConnector.java", ADLDAPConnector.class);
        // makeMethodSig takes its arguments in this order: modifiers as a hex string, method name,
        // declaring type, parameter types joined by ':', parameter names joined by ':', thrown
        // types joined by ':', and return type. The trailing int is the recorded source line. Here
        // "1" is 0x1, public, and a method with no parameters and no throws gets three empty
        // strings. The kind string must equal one of the JoinPoint kind constants;
        // "method-execution" is JoinPoint.METHOD_EXECUTION.
        ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isAccountExpiresDefaultEpoch", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 392);
        // One parameter gives one type and one name: "boolean" pairs with
        // "accountExpiresDefaultEpoch". Primitive types are written as their keyword, not as a
        // class name.
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setAccountExpiresDefaultEpoch", "branobex.connector.ADLDAPConnector", "boolean", "accountExpiresDefaultEpoch", "", "void"), 396);
        // "2" is 0x2, private. If getROProcessingStatus changes visibility and this digit stays,
        // the descriptor keeps reporting private.
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getROProcessingStatus", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 400);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setROProcessingStatus", "branobex.connector.ADLDAPConnector", "boolean", "performROProcessing", "", "void"), 404);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "is_performingMembershipPreloadInCache", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 408);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "set_performingMembershipPreloadInCache", "branobex.connector.ADLDAPConnector", "boolean", "_performingMembershipPreloadInCache", "", "void"), 412);
        // Line 420 leaves a gap of 8 after the setter at 412. Only each member's own line matters,
        // not the spacing between them.
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isDeltaPartitionedAggregation", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 420);
        // The return type is the fully qualified branobex.connector.RPCService. A short name
        // would not resolve through the class loader.
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getRPCService", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.connector.RPCService"), 427);
        ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setRPCService", "branobex.connector.ADLDAPConnector", "branobex.connector.RPCService", "rpc", "", "void"), 435);
        // The sixth argument is the declared throws list, here ConnectorException alone. An empty
        // string means the method declares nothing, not that it cannot throw an unchecked
        // exception.
        ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "storeApplication", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "void"), 444);
        ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processROForIDN", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject", "ro", "", "branobex.object.ResourceObject"), 459);
        ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getStoredApplication", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.object.Application"), 470);
        ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isPartitionedAggregation", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 478);
        ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isMultiForest", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 487);
        // java.util.Map appears raw. Generic arguments are not part of these names, so a
        // Map<String,Object> parameter and a raw Map are written the same way.
        ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isStatisticsPhase", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "boolean"), 492);
        ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isCookieSavePhase", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "boolean"), 499);
        ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isDeltaAgg", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 504);
        ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isPreloadingPartition", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "boolean"), 511);
        ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSuggestedPartitionCount", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "int"), 515);
        // The types "java.lang.String:branobex.object.Schema:javax.naming.directory.Attributes"
        // and the names "identity:schema:attrs" are matched by position. Both lists must keep the
        // same count and order. The parameter javax.naming.directory.Attributes and the return
        // type branobex.object.Attributes share a simple name, which is why every type is written
        // fully qualified.
        ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "buildAttributes", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Schema:javax.naming.directory.Attributes", "identity:schema:attrs", "branobex.connector.ConnectorException", "branobex.object.Attributes"), 522);
        ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "processBinaryAttributes", "branobex.connector.ADLDAPConnector", "javax.naming.directory.Attributes", "attrs", "", "branobex.object.Attributes"), 539);
        ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "singleValuedAttr", "branobex.connector.ADLDAPConnector", "java.util.List", "processCurrentAttr", "", "java.lang.Object"), 619);
        // binaryAttr is paired with String and attr with javax.naming.directory.Attribute, the
        // singular type, not the Attributes used elsewhere.
        ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processCurrentBinaryAttributes", "branobex.connector.ADLDAPConnector", "java.lang.String:javax.naming.directory.Attribute", "binaryAttr:attr", "", "java.util.List"), 632);
        ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processSIDAttributes", "branobex.connector.ADLDAPConnector", "java.lang.String:javax.naming.directory.Attribute", "sIDAttr:attr", "", "java.util.List"), 660);
        ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processGUIDAttributes", "branobex.connector.ADLDAPConnector", "java.lang.String:javax.naming.directory.Attribute", "gUIDAttr:attr", "", "java.util.List"), 690);
        ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "sortPartitions", "branobex.connector.ADLDAPConnector", "java.util.List", "partitions", "", "java.util.List"), 718);
        // Four parameters: String, int, Filter, Map. Only position links "int" to
        // suggestedPartitionCount, the second name.
        ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIteratorPartitionsSingleForest", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 753);
        ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createIteratorPartitions", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 885);
        // Eight parameters, and each ':' list holds exactly eight entries. A parameter added to
        // buildPartitionObject has to go in at the same position in both lists.
        ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildPartitionObject", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map:java.util.List:branobex.object.Schema:java.util.List:java.lang.String:boolean", "objectType:filter:ops:partitions:schema:baseDns:createPartitionFor:isgMSATypeAccount", "branobex.connector.ConnectorException", "java.util.List"), 926);
        // Two thrown types are joined by ':' in declaration order, SchemaNotDefinedException then
        // ConnectorException. Reordering the method's throws clause needs the same change here.
        ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getPostAggregationPhase", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:branobex.object.Filter:java.util.Map", "objectType:deltaIterMode:filter:ops", "branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException", "branobex.object.Partition"), 984);
        ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createAutoPartitions", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 1051);
        ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIteratorPartitionsMultiForest", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 1104);
        ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDeltaIteratorPartitions", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 1152);
        // The two createXPartition entries differ in their second parameter type: String domainDN
        // here, int prtitionIndex in ajc$tjp_34.
        ajc$tjp_33 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createAccountPartition", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:branobex.object.Filter:java.util.Map", "objectType:domainDN:filter:ops", "", "branobex.object.Partition"), 1240 );
        ajc$tjp_34 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createGroupPartition", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:prtitionIndex:filter:ops", "", "branobex.object.Partition"), 1259 );
        ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "resetApplicationWith", "branobex.connector.ADLDAPConnector", "java.lang.Object:java.lang.String", "appUniqueSearchDN:searchFilter", "", "void"), 1285);
        ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterateObjectsSingleForest", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options", "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 1368);
        ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterateObjectsMultiForest", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options", "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 1541);
        // "4" is 0x4, protected.
        ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildObjectSingleForest", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:javax.naming.directory.Attributes:branobex.object.Schema:java.lang.String", "context:attrs:schema:identity", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 1670);
        ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getNetBIOSName", "branobex.connector.ADLDAPConnector", "branobex.object.Schema:branobex.object.ResourceObject", "schema:obj", "branobex.connector.ConnectorException", "java.lang.String"), 2001);
        ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeDomainNetBIOSNameMap", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "void"), 2034);
        ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDomainNetBIOSName", "branobex.connector.ADLDAPConnector", "branobex.connector.activedirectory.DomainConfig:javax.naming.ldap.LdapContext", "domainConfig:ldapContext", "branobex.connector.ConnectorException", "java.util.List"), 2085);
        ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "processROForDNTypeAttrs", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject", "RO", "", "void"), 2121);
        ajc$tjp_43 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateROAttributeToDN", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.String", "RO:attr", "", "void"), 2197);
        ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getGmsaAttrFromIQService", "branobex.connector.ADLDAPConnector", "branobex.object.Schema:java.lang.String:branobex.object.ResourceObject", "schema:identity:obj", "", "void"), 2225);
        ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getGMSAAttributes", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.List", "identity:attributesToGet", "java.lang.Exception", "java.util.Map"), 2278);
        ajc$tjp_46 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getEncrptionListVal", "branobex.connector.ADLDAPConnector", "java.lang.String", "attrEncryptType", "branobex.connector.ConnectorException", "java.util.List"), 2362);
        ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildObjectMultiForest", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:javax.naming.directory.Attributes:branobex.object.Schema:java.lang.String", "context:attrs:schema:identity", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 2402);
        // shouldBuildFullROForDelta is protected ("4") and declares no throws, so its throws field
        // is the empty string.
        ajc$tjp_48 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "shouldBuildFullROForDelta", "branobex.connector.ADLDAPConnector", "branobex.object.Schema:javax.naming.directory.Attributes", "schema:attributes", "", "boolean"), 2464);
        ajc$tjp_49 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getGroupMembershipSingleForest", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.util.List", "identity:searchString:groupObjectType:identityObjectClass", "branobex.connector.ConnectorException", "java.util.List"), 2496);
        ajc$tjp_50 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSearchControls", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.Map", "objectType:options", "branobex.connector.ConnectorException", "javax.naming.directory.SearchControls"), 2503);
        ajc$tjp_51 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getGroupMembershipMultiForest", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "identity:searchString:groupObjectType", "branobex.connector.ConnectorException", "java.util.List"), 2539);
        // A nested type is written with '$' (LDAPConnector$ContainerIterator), the form
        // Class.forName accepts. The dotted source form LDAPConnector.ContainerIterator would not
        // resolve.
        ajc$tjp_52 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "modifyContainerIterator", "branobex.connector.ADLDAPConnector", "branobex.connector.LDAPConnector$ContainerIterator:java.lang.String", "iterator:dn", "", "void"), 2588);
        // Array types use the JVM name form: "[Ljava.lang.String;" is String[].
        // getDomainsWithinForest both takes and returns String[], so the form appears twice on
        // this line.
        ajc$tjp_53 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getDomainsWithinForest", "branobex.connector.ADLDAPConnector", "[Ljava.lang.String;", "baseDNs", "", "[Ljava.lang.String;"), 2616);
        // Two overloads of getGroupMembershipDNs are told apart only by the parameter type list:
        // two Strings here, and two Strings and a List in ajc$tjp_55. Name, declaring type and
        // return type ("[Ljava.lang.String;", String[]) are the same for both.
        ajc$tjp_54 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getGroupMembershipDNs", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "objectType:identity", "", "[Ljava.lang.String;"), 2661);
        // The third type, java.util.List, is matched by position to the third name,
        // identityObjectClass.
        ajc$tjp_55 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getGroupMembershipDNs", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.util.List", "objectType:identity:identityObjectClass", "", "[Ljava.lang.String;"), 2669);
        ajc$tjp_56 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getLocalGroupMembershipDNs", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "objectType:identity", "", "[Ljava.lang.String;"), 2718);
        ajc$tjp_57 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getUserDefinedGroupMemberSearchDN", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.String"), 2740);
        ajc$tjp_58 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getGroupMembership", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.util.List", "identity:searchString:groupObjectType:identityObjectClass", "branobex.connector.ConnectorException", "java.util.List"), 2765);
        // The recorded return type is the concrete java.util.HashMap. Changing the method's
        // declared return type means editing this string to match.
        ajc$tjp_59 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getSearchDNMapFromIdentity", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.List", "identity:identityObjectClass", "", "java.util.HashMap"), 2791);
        ajc$tjp_60 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUtility", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.connector.activedirectory.ForestUtil"), 2831);
        ajc$tjp_61 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isAggForLDAPUniqueAttCheck", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 2840);
        ajc$tjp_62 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getResourceForestUtility", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.connector.activedirectory.ResourceForestUtil"), 2847);
        ajc$tjp_63 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSharedMailboxUtil", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.connector.activedirectory.SharedMailboxUtil"), 2855);
        // Inside the ':'-joined list, the ';' that ends "[Ljava.lang.String;" belongs to the
        // array's name and is not a separator. The four entries are String, List, String[],
        // String, paired in order with objectType, memberGroups, baseDN and identity.
        ajc$tjp_64 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getScopeGroupMember", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.List:[Ljava.lang.String;:java.lang.String", "objectType:memberGroups:baseDN:identity", "", "java.util.List"), 2861);
        ajc$tjp_65 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isScopeCheckRequired", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 2888);
        ajc$tjp_66 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isV2App", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 2909);
        ajc$tjp_67 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isIDN", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 2918);
        ajc$tjp_68 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isGCValidationRequired", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 2922);
        ajc$tjp_69 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterateObjects", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options", "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 2930);
        ajc$tjp_70 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isRetryRequired", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "boolean"), 3045);
        ajc$tjp_71 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "saveCookie", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "branobex.connector.ConnectorException", "boolean"), 3064);
        ajc$tjp_72 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "readCookieFromCache", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.Map"), 3094);
        ajc$tjp_73 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initializeDirSyncForDelta", "branobex.connector.ADLDAPConnector", "java.util.Map:branobex.object.Schema", "options:schema", "branobex.connector.ConnectorException", "java.util.HashMap"), 3129);
        ajc$tjp_74 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIteratorPartitions", "branobex.connector.ADLDAPConnector", "java.lang.String:int:branobex.object.Filter:java.util.Map", "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException", "java.util.List"), 3176);
        ajc$tjp_75 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildDeltaObject", "branobex.connector.ADLDAPConnector", "branobex.connector.LDAPConnector$DeltaIterationMode:javax.naming.directory.SearchResult", "deltaIterationMode:sr", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 3281);
        ajc$tjp_76 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "createAuthSearchString", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "branobex.connector.SchemaNotDefinedException", "java.lang.String"), 3304);
        // authenticate declares five thrown types, all ':'-joined. Every entry has to be a type
        // the method really declares, or the recorded signature no longer matches the method.
        ajc$tjp_77 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "authenticate", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "userName:password", "branobex.connector.AuthenticationFailedException:branobex.connector.ConnectorException:branobex.connector.SchemaNotDefinedException:branobex.connector.ExpiredPasswordException:branobex.connector.ObjectNotFoundException", "branobex.object.ResourceObject"), 3330);
        ajc$tjp_78 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAuthenticationContainers", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "branobex.connector.SchemaNotDefinedException", "java.util.Map"), 3487);
        ajc$tjp_79 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "findUserInContainers", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.Map", "userName:containerList", "branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException:javax.naming.ServiceUnavailableException:javax.naming.NamingException:javax.naming.InvalidNameException", "java.util.Map"), 3535);
        ajc$tjp_80 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "searchUserConcurrently", "branobex.connector.ADLDAPConnector", "java.util.List", "callables", "branobex.connector.ConnectorException", "java.util.Map"), 3678);
        // Eight parameters mix String, boolean, Map and RPCService. The two booleans are told
        // apart only by position: searchInForest is fifth and skipGCContext sixth.
        ajc$tjp_81 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getSearchUserTask", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:boolean:boolean:java.util.Map:branobex.connector.RPCService", "userName:forestName:searchDN:searchFilter:searchInForest:skipGCContext:containerList:service", "", "java.util.concurrent.Callable"), 3725);
        ajc$tjp_82 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "searchInScopeUser", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:boolean:boolean:java.util.Map:branobex.connector.RPCService", "userName:searchDN:searchFilter:searchInForest:skipGCContext:containerList:service", "branobex.connector.ConnectorException:javax.naming.ServiceUnavailableException:javax.naming.NamingException:javax.naming.InvalidNameException", "java.util.Map"), 3782);
        ajc$tjp_83 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isUserInScope", "branobex.connector.ADLDAPConnector", "java.lang.String:javax.naming.directory.SearchResult:java.util.Map", "userName:sr:containerList", "javax.naming.NamingException:branobex.connector.SchemaNotDefinedException", "boolean"), 3843);
        ajc$tjp_84 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createContextForAuthentication", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:branobex.connector.RPCService:boolean:boolean", "domainDN:forestName:service:useOnlyGC:skipGCContext", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 3873);
        // "a" is hex 0xA = 0x8 + 0x2, private static. getUserAccessControlMap is described as a
        // static method, so no instance is tied to this join point.
        ajc$tjp_85 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "getUserAccessControlMap", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.Map"), 3939);
        // A constructor has no name and no return type, so makeConstructorSig takes only
        // modifiers, declaring type, parameter types, parameter names and throws. "1" marks it
        // public, and it declares branobex.tools.GeneralException.
        ajc$tjp_86 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.ADLDAPConnector", "branobex.object.Application", "application", "branobex.tools.GeneralException"), 172);
        // Same "a" (private static) as ajc$tjp_85. filterApplicationForEmptyConfigurations both
        // takes and returns branobex.object.Application.
        ajc$tjp_87 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "filterApplicationForEmptyConfigurations", "branobex.connector.ADLDAPConnector", "branobex.object.Application", "application", "", "branobex.object.Application"), 4003);
        ajc$tjp_88 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getConnectorType", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.String"), 4080);
        ajc$tjp_89 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getAuthSearchAttrs", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.SchemaNotDefinedException", "java.util.List"), 4095);
        ajc$tjp_90 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultAuthAttrs", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 4111);
        // Two buildDefaultFilterString overloads, at lines 4135 and 4139. This one takes one
        // String; ajc$tjp_92 takes two.
        ajc$tjp_91 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildDefaultFilterString", "branobex.connector.ADLDAPConnector", "java.lang.String", "nativeType", "", "java.lang.String"), 4135);
        ajc$tjp_92 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildDefaultFilterString", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "nativeType:filterFor", "", "java.lang.String"), 4139);
        ajc$tjp_93 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultSchemas", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 4169);
        ajc$tjp_94 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultAttributes", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 4242);
        ajc$tjp_95 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "buildObject", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:javax.naming.directory.Attributes:branobex.object.Schema:java.lang.String", "context:attrs:schema:identity", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 4354);
        ajc$tjp_96 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getService", "branobex.connector.ADLDAPConnector", "boolean:boolean", "noThrow:performInit", "branobex.connector.ConnectorException", "branobex.connector.RPCService"), 4419);
        ajc$tjp_97 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getObject", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.util.Map", "objectType:identity:options", "branobex.connector.SchemaNotDefinedException:branobex.connector.ObjectNotFoundException:branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 4437);
        // Four parameters of three different type families (ResourceObject, String, Map, String);
        // the names rObj, distinguishedName, options and identity follow in the same order.
        ajc$tjp_98 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateSMBMembershipsForUser", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.String:java.util.Map:java.lang.String", "rObj:distinguishedName:options:identity", "", "void"), 4590);
        ajc$tjp_99 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "isContactObject", "branobex.connector.ADLDAPConnector", "java.lang.String", "objectClassValue", "", "boolean"), 4680);
        // "81" is 0x80 + 0x1 = 129: public plus the method flag 0x80, which marks a variable-arity
        // method. The parameter type still reads "[Ljava.lang.String;" because String... is a
        // String[] at run time.
        ajc$tjp_100 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "supportsPartitionedDeltaAggregation", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 4691);
        // The second concatenateStrings overload puts a "char" before the array. A variable-arity
        // array can only be the last parameter, and it is last in both overloads, which differ
        // only in this type list.
        ajc$tjp_101 = factory.makeSJP("method-execution", factory.makeMethodSig("81", "concatenateStrings", "branobex.connector.ADLDAPConnector", "[Ljava.lang.String;", "strings", "", "java.lang.String"), 4703);
        ajc$tjp_102 = factory.makeSJP("method-execution", factory.makeMethodSig("81", "concatenateStrings", "branobex.connector.ADLDAPConnector", "char:[Ljava.lang.String;", "separatorSymbol:strings", "", "java.lang.String"), 4719);
        ajc$tjp_103 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "destroy", "branobex.connector.ADLDAPConnector", "java.util.Map", "optionsMap", "branobex.connector.ConnectorException", "void"), 4745);
        ajc$tjp_104 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isAllowedObjectClass", "branobex.connector.ADLDAPConnector", "java.util.List", "objectClassesInRO", "", "boolean"), 4810);
        ajc$tjp_105 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processUserAccessControls", "branobex.connector.ADLDAPConnector", "javax.naming.directory.Attributes:branobex.object.ResourceObject", "attrs:obj", "", "void"), 4826);
        ajc$tjp_106 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getLyncTerServiceAttr", "branobex.connector.ADLDAPConnector", "java.lang.String:boolean", "identity:isLyncEnabled", "java.lang.Exception", "java.util.Map"), 4849);
        ajc$tjp_107 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAttribute", "branobex.connector.ADLDAPConnector", "java.util.Map:java.lang.String:java.lang.Class", "optionsMap:attributeName:type", "", "java.lang.Object"), 4960);
        ajc$tjp_108 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConfiguration", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "void"), 4978);
        ajc$tjp_109 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "testIQServiceConnection", "branobex.connector.ADLDAPConnector", "java.util.List", "searchDNs", "branobex.connector.ConnectorException", "void"), 5030);
        ajc$tjp_110 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "testConnection", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "java.util.Set"), 5079);
        ajc$tjp_111 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "doHealthCheck", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "branobex.connector.ConnectorException", "java.util.Map"), 5112);
        ajc$tjp_112 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDependencyData", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "java.util.Map"), 5125);
        ajc$tjp_113 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "discoverApplicationAttributes", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException", "java.util.Map"), 5156);
        ajc$tjp_114 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDomains", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:boolean", "userName:password:GCIpAddress:forestUseTLS", "branobex.connector.ConnectorException", "java.util.ArrayList"), 5222);
        ajc$tjp_115 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDomains", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:boolean:java.lang.String:java.lang.String:java.lang.String", "userName:password:GCIpAddress:forestUseTLS:authenticationTypeVal:iqServiceHost:iqServicePort", "branobex.connector.ConnectorException", "java.util.ArrayList"), 5228);
        ajc$tjp_116 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDomainController", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:boolean:java.lang.String", "adminName:adminPassword:domainIpAddress:Domain:forestUseTLS:forestAuthenticationType", "branobex.connector.ConnectorException", "java.util.ArrayList"), 5329);
        ajc$tjp_117 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "provision", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan", "plan", "branobex.connector.ConnectorException", "branobex.object.ProvisioningResult"), 5426);
        ajc$tjp_118 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "containsMoveRenameAttributeRequests", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "rpcResponse", "", "boolean"), 5711);
        ajc$tjp_119 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isMoveRenameSuccessful", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "rpcResponse", "", "boolean"), 5739);
        ajc$tjp_120 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isAttributeRequestFailed", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "request", "", "boolean"), 5776);
        ajc$tjp_121 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "provideStatusAtAttributeLevel", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String", "req:objectType", "", "boolean"), 5788);
        ajc$tjp_122 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "compareMemberOf", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:branobex.object.Attributes", "attrReq:spAttrs", "", "boolean"), 5843);
        ajc$tjp_123 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkIfValuePresentInMemberOf", "branobex.connector.ADLDAPConnector", "branobex.object.Attributes:java.lang.String", "spAttrs:attrReq", "", "boolean"), 5864);
        ajc$tjp_124 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "compareValueInROAndReq", "branobex.connector.ADLDAPConnector", "branobex.object.Attributes:branobex.object.ProvisioningPlan$AttributeRequest", "spAttrs:attrReq", "", "boolean"), 5874);
        ajc$tjp_125 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateWarning", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "boolean"), 5880);
        ajc$tjp_126 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validate", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "java.lang.Exception", "void"), 5888);
        ajc$tjp_127 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getMsDsPrincipleName", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "java.lang.String"), 5927);
        ajc$tjp_128 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "processResponse", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "response", "branobex.tools.GeneralException", "branobex.object.ProvisioningResult"), 5934);
        ajc$tjp_129 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processResponse", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse:branobex.object.ProvisioningPlan$AbstractRequest", "response:objRequest", "branobex.tools.GeneralException", "branobex.object.ProvisioningResult"), 5939);
        ajc$tjp_130 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "IncludeRules", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.Map", "operation:Data", "java.lang.Exception", "void"), 5975);
        // "0" sets no modifier bits: EncodePasswords has package access and is visible only to
        // classes in branobex.connector.
        ajc$tjp_131 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "EncodePasswords", "branobex.connector.ADLDAPConnector", "java.util.Map", "App", "branobex.tools.GeneralException", "void"), 6007);
        ajc$tjp_132 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleObjectRequest", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "objectReq", "java.lang.Exception", "branobex.object.RpcResponse"), 6044);
        ajc$tjp_133 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setResultForExternalMailAddress", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:branobex.object.RpcResponse", "objectReq:response", "", "void"), 6534);
        ajc$tjp_134 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addIQServiceDefaultTimeoutIfRequired", "branobex.connector.ADLDAPConnector", "java.util.Map:branobex.object.ProvisioningPlan$ObjectOperation", "data:op", "", "void"), 6559);
        ajc$tjp_135 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "performRetryToUpdateExchAttributesIfNeeded", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:java.util.Map:branobex.object.RpcResponse", "req:nativeIdentity:app:iqServiceResp", "java.lang.Exception", "boolean"), 6612);
        ajc$tjp_136 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getExchangeAttributeRequests", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "java.util.List"), 6699);
        ajc$tjp_137 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateExchangeAttribute", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.List:java.util.Map", "nativeIdentity:exchangeAttributeRequests:app", "java.lang.Exception", "boolean"), 6751);
        ajc$tjp_138 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setAttributeLevelResult", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:branobex.object.RpcResponse:boolean:java.lang.String", "objectReq:response:throwError:defaultError", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "void"), 6802);
        ajc$tjp_139 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateEntitlementProvisioningAttrRequests", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.util.Map", "req:entitlementValueMap", "java.lang.Exception", "void"), 6858);
        ajc$tjp_140 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setSpecialAttstoAttrReq", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "void"), 6938);
        ajc$tjp_141 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleAccountExpire", "branobex.connector.ADLDAPConnector", "java.lang.Object:java.lang.String", "value:timeZone", "branobex.connector.ConnectorException", "java.lang.String"), 6976);
        ajc$tjp_142 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateDateInRequest", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String", "objectReq:timeZone", "", "void"), 6999);
        ajc$tjp_143 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isValidExpiryTime", "branobex.connector.ADLDAPConnector", "java.lang.String", "value", "", "boolean"), 7029);
        ajc$tjp_144 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "isEqualAttrReq", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:branobex.object.ProvisioningPlan$AttributeRequest", "attrReqResp:attrReq", "", "boolean"), 7048);
        ajc$tjp_145 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "setAttrReqResult", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:branobex.object.ProvisioningPlan$AttributeRequest:branobex.object.RpcResponse:boolean:java.lang.String", "attrReqResp:attrReq:response:throwException:defaultError", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "void"), 7079);
        ajc$tjp_146 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "isPasswordExpirationException", "branobex.connector.ADLDAPConnector", "javax.naming.AuthenticationException", "e", "", "boolean"), 7110);
        ajc$tjp_147 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isServiceAccountInDNFormat", "branobex.connector.ADLDAPConnector", "java.util.List", "domainSettingsList", "", "java.lang.String"), 7130);
        // "9" is 0x8 + 0x1, public static: resolveAccountStates takes its ResourceObject as an
        // argument rather than reading it from an instance.
        ajc$tjp_148 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "resolveAccountStates", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.String:java.lang.String", "obj:controlFlags:computedControlFlags", "", "void"), 7154);
        ajc$tjp_149 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "primaryGroupLookup", "branobex.connector.ADLDAPConnector", "branobex.object.Schema", "schema", "", "boolean"), 7189);
        ajc$tjp_150 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSupportedFeatures", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 7201);
        ajc$tjp_151 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "preSearch", "branobex.connector.ADLDAPConnector", "javax.naming.directory.DirContext:javax.naming.Name:java.lang.String:javax.naming.directory.SearchControls", "context:name:filter:cons", "javax.naming.NamingException", "void"), 7227);
        ajc$tjp_152 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "postSearch", "branobex.connector.ADLDAPConnector", "javax.naming.directory.DirContext:javax.naming.Name:java.lang.String:javax.naming.directory.SearchControls", "context:name:filter:cons", "javax.naming.NamingException", "void"), 7290);
        ajc$tjp_153 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getNewInstance", "branobex.connector.ADLDAPConnector", "javax.naming.directory.DirContext", "dirContext", "java.lang.Exception", "javax.naming.directory.DirContext"), 7305);
        // checkForMorePagesOrVirtualPages lists five thrown types, including java.lang.Exception.
        // The list follows the declared throws clause entry for entry, not the narrowest set that
        // would cover it.
        ajc$tjp_154 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "checkForMorePagesOrVirtualPages", "branobex.connector.ADLDAPConnector", "branobex.connector.LDAPConnector$ContainerIterator", "iterator", "branobex.tools.GeneralException:branobex.connector.ConnectorException:javax.naming.NamingException:java.io.IOException:java.lang.Exception", "boolean"), 7325);
        // "[B" is byte[]. Primitive arrays use a one-letter code after '[', unlike the "[L...;"
        // form used for object arrays.
        ajc$tjp_155 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "lookupPrimaryGroup", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:java.lang.String:[B:java.lang.String", "context:primaryGroupId:userSid:identity", "java.lang.Exception", "java.lang.String"), 7350);
        ajc$tjp_156 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "resolveDN", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:[B:java.lang.String", "ctx:SIDBytes:identity", "branobex.connector.ConnectorException", "java.lang.String"), 7367);
        ajc$tjp_157 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "removeSpacesFromDNWithoutCaseChange", "branobex.connector.ADLDAPConnector", "java.lang.String", "strDN", "", "java.lang.String"), 7483);
        ajc$tjp_158 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populatePrimaryGroupMap", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "dn:sid", "", "void"), 7487);
        ajc$tjp_159 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "resolveObjectSID", "branobex.connector.ADLDAPConnector", "javax.naming.directory.DirContext:java.lang.String:java.lang.String:[Ljava.lang.String;", "ctx:objectType:identity:returnedAtts", "branobex.connector.ConnectorException", "java.util.HashMap"), 7511);
        ajc$tjp_160 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "flattenAllGroups", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext:java.lang.String", "ctx:identity", "java.lang.Exception", "java.util.List"), 7573);
        ajc$tjp_161 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getAttributesToRetrieve", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.Map", "objectType:options", "branobex.connector.ConnectorException", "java.util.List"), 7623);
        ajc$tjp_162 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "getUserAttrFilterList", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 7639);
        ajc$tjp_163 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "getGroupAttrFilterList", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 7653);
        ajc$tjp_164 = factory.makeSJP("method-execution", factory.makeMethodSig("a", "getConfigAttrFilterList", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.List"), 7667);
        ajc$tjp_165 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "removeDefs", "branobex.connector.ADLDAPConnector", "java.util.List:java.util.List", "defs:attrNames", "", "java.util.List"), 7689);
        // A "[B" sits fourth in a five-entry list, matched to guidBytes. The array name ends with
        // no ';', unlike object arrays.
        ajc$tjp_166 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isObjectPresent", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:[B:javax.naming.ldap.LdapContext", "targetDN:matchingDN:searchfilter:guidBytes:existingContext", "java.lang.Exception", "boolean"), 7703);
        ajc$tjp_167 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIterateSearchFilterForDN", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "objectDN:objectType", "", "java.util.Map"), 7827);
        ajc$tjp_168 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSharedMBIterator", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options", "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 7924);
        ajc$tjp_169 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isSharedMbxAttributeInSchema", "branobex.connector.ADLDAPConnector", "", "", "", "boolean"), 7939);
        ajc$tjp_170 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "preloadSharedMBForAccountAgg", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder:boolean:java.util.Map", "iqserviceRequestID:readCachedData:getObjAttributes", "", "void"), 7964);
        ajc$tjp_171 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "preloadSharedMBForAccountAgg", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder:boolean", "iqserviceRequestID:readCachedData", "", "void"), 7986);
        ajc$tjp_172 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUsersSharedMailboxes", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject", "ro", "", "java.util.List"), 7995);
        ajc$tjp_173 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "disposeCachedSharedMBStore", "branobex.connector.ADLDAPConnector", "java.lang.String", "iqserviceRequestId", "", "void"), 8030);
        ajc$tjp_174 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isRollbackCheckNeededOnError", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "boolean"), 8043);
        ajc$tjp_175 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isPartialSuccessForCreateAccount", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "rpcResponse", "", "boolean"), 8058);
        ajc$tjp_176 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "rollbackCreatedAccount", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "request", "", "boolean"), 8092);
        ajc$tjp_177 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "anyAttributeRequestFailed", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "rpcResponse", "", "boolean"), 8140);
        ajc$tjp_178 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "updateROWithSMBEntitlements", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.String:branobex.object.ProvisioningPlan$AbstractRequest", "ro:objectType:req", "", "void"), 8160);
        ajc$tjp_179 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "anyFailuresInRequest", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "boolean"), 8185);
        // The two connect overloads also differ in modifiers: protected with five parameters here
        // at 12403, public with none in ajc$tjp_182 at 12489. The recorded line jumps from 8185 to
        // 12403; lines need not be contiguous, only right for each member.
        ajc$tjp_180 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "connect", "branobex.connector.ADLDAPConnector", "java.util.Map:java.lang.String:java.lang.String:java.lang.String:java.lang.String", "domainContextMap:containerDN:server:user:password", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12403);
        ajc$tjp_181 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "shouldGetFullROInDeltaForSpecificAttributeChanges", "branobex.connector.ADLDAPConnector", "javax.naming.directory.Attributes", "attributes", "", "boolean"), 12472);
        // No parameters, yet the throws entry still holds ConnectorException. Empty fields and
        // filled fields are independent.
        ajc$tjp_182 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "connect", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12489);
        ajc$tjp_183 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getCommonConnectionSetting", "branobex.connector.ADLDAPConnector", "", "", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "java.util.Hashtable"), 12529);
        // Four createContextForDN overloads: (String), (String, RPCService), (String, boolean),
        // (String, boolean, RPCService), at lines 12592, 12603, 12614 and 12627. Each descriptor
        // is identified by its type list alone.
        ajc$tjp_184 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createContextForDN", "branobex.connector.ADLDAPConnector", "java.lang.String", "domainDN", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12592);
        ajc$tjp_185 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createContextForDN", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.connector.RPCService", "domainDN:rpcService", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12603);
        ajc$tjp_186 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createContextForDN", "branobex.connector.ADLDAPConnector", "java.lang.String:boolean", "domainDN:retryRequired", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12614);
        ajc$tjp_187 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createContextForDN", "branobex.connector.ADLDAPConnector", "java.lang.String:boolean:branobex.connector.RPCService", "domainDN:retryRequired:rpcService", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12627);
        ajc$tjp_188 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getKerberosSASLConnectionOptions", "branobex.connector.ADLDAPConnector", "", "", "", "java.util.Map"), 12653);
        // Three createDomainCtxMapFromDomainSetting overloads: (boolean, String) here, (boolean,
        // String, RPCService) in ajc$tjp_190, and (boolean) in ajc$tjp_191. All three declare
        // GeneralException and ConnectorException in the same order.
        ajc$tjp_189 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createDomainCtxMapFromDomainSetting", "branobex.connector.ADLDAPConnector", "boolean:java.lang.String", "bRemoveSpaces:domainDN", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "java.util.Map"), 12668);
        ajc$tjp_190 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createDomainCtxMapFromDomainSetting", "branobex.connector.ADLDAPConnector", "boolean:java.lang.String:branobex.connector.RPCService", "bRemoveSpaces:domainDN:rpcService", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "java.util.Map"), 12691);
        ajc$tjp_191 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createDomainCtxMapFromDomainSetting", "branobex.connector.ADLDAPConnector", "boolean", "bRemoveSpaces", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "java.util.Map"), 12743);
        ajc$tjp_192 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getHostFromContext", "branobex.connector.ADLDAPConnector", "javax.naming.ldap.LdapContext", "ldapContext", "", "java.lang.String"), 12753);
        ajc$tjp_193 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getContextForDN", "branobex.connector.ADLDAPConnector", "java.util.Map:java.lang.String", "domainContextMap:searchDN", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12762);
        ajc$tjp_194 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getConainerListForDN", "branobex.connector.ADLDAPConnector", "branobex.object.Schema:java.lang.String:boolean", "schema:strDN:searchInContainers", "", "java.util.Map"), 12781);
        ajc$tjp_195 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "populateGroupMembershipOnlyDomains", "branobex.connector.ADLDAPConnector", "java.util.Set:java.util.List", "domainDNs:groupMembershipOnlyDNs", "", "void"), 12835);
        ajc$tjp_196 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "joinSameContainerFilter", "branobex.connector.ADLDAPConnector", "java.util.Map:java.lang.String:java.lang.String", "containerList:searchDN:iterateSearchFilter", "", "java.lang.String"), 12847);
        ajc$tjp_197 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "initiateRPCToDisposeShell", "branobex.connector.ADLDAPConnector", "", "", "", "void"), 12866);
        ajc$tjp_198 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "connectGC", "branobex.connector.ADLDAPConnector", "java.lang.String", "forestName", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 12920);
        ajc$tjp_199 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildResourceObject", "branobex.connector.ADLDAPConnector", "javax.naming.directory.Attributes:branobex.object.Schema:javax.naming.ldap.LdapContext:java.lang.String:boolean", "ldapAttrs:schema:adminContext:identity:isBuildPartialRoConfigured", "javax.naming.NamingException:branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 12986);
        ajc$tjp_200 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initADApplicationConfig", "branobex.connector.ADLDAPConnector", "", "", "branobex.connector.ConnectorException", "void"), 13090);
        ajc$tjp_201 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "initConnectorConfigForSASLCommunication", "branobex.connector.ADLDAPConnector", "boolean:java.lang.String", "useCache:authenticationString", "", "void"), 13114);
        ajc$tjp_202 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getADApplicationConfig", "branobex.connector.ADLDAPConnector", "", "", "", "branobex.connector.activedirectory.ADApplicationConfig"), 13162);
        ajc$tjp_203 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setADApplicationConfig", "branobex.connector.ADLDAPConnector", "branobex.connector.activedirectory.ADApplicationConfig", "_adConfig", "branobex.tools.GeneralException", "void"), 13166);
        ajc$tjp_204 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getPhaseName", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "java.lang.String"), 13180);
        ajc$tjp_205 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "storeAgainstDomanName", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.Object", "domainDN:key:value", "", "void"), 13208);
        ajc$tjp_206 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getValueForDomainName", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "domainDN:key", "", "java.lang.Object"), 13237);
        // The parameter types include the primitive "long" and the library type
        // org.joda.time.DateTime. The Joda-Time class must be loadable from this class's loader
        // for the signature to name it.
        ajc$tjp_207 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "calculateAndStorePartitionTime", "branobex.connector.ADLDAPConnector", "java.util.Map:java.lang.String:java.lang.String:long:org.joda.time.DateTime:boolean", "forestStatsMap:searchDN:forestName:totalUsers:startTime:isPreloadingEnabled", "", "void"), 13254);
        ajc$tjp_208 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "dataAnalysis", "branobex.connector.ADLDAPConnector", "", "", "", "void"), 13279);
        ajc$tjp_209 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "printForestStatistics", "branobex.connector.ADLDAPConnector", "java.util.Map", "allForestStats", "", "void"), 13300);
        ajc$tjp_210 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "storeDataAnalysis", "branobex.connector.ADLDAPConnector", "java.util.Map", "allForestStats", "", "void"), 13312);
        ajc$tjp_211 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setNextRunPrelaodigStatus", "branobex.connector.ADLDAPConnector", "java.util.Map", "forestOldObject", "", "void"), 13383);
        ajc$tjp_212 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "mergeForestStats", "branobex.connector.ADLDAPConnector", "java.util.Map:branobex.connector.activedirectory.ADMembershipCache:java.util.List", "allforestStats:membershipStore:partitionNames", "", "void"), 13420);
        ajc$tjp_213 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDistinguishedName", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.Map", "identity:metaData", "branobex.connector.ConnectorException", "java.lang.String"), 13455);
        ajc$tjp_214 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDNFromRequest", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:boolean", "req:removeAttrReq", "branobex.tools.GeneralException", "java.lang.String"), 13598);
        ajc$tjp_215 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "performSearch", "branobex.connector.ADLDAPConnector", "javax.naming.directory.DirContext:javax.naming.Name:java.lang.String:javax.naming.directory.SearchControls", "context:name:filter:cons", "javax.naming.NamingException", "javax.naming.NamingEnumeration"), 13637);
        ajc$tjp_216 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "buildAttributesLDAPClass", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Schema:javax.naming.directory.Attributes", "identity:schema:attrs", "branobex.connector.ConnectorException", "branobex.object.Attributes"), 13647);
        ajc$tjp_217 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "escapeDN", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.String"), 13654);
        ajc$tjp_218 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateExistingSMBMembership", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:java.util.Map", "req:identity:rpcData", "", "void"), 13661);
        ajc$tjp_219 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "fetchExistingMembersofSMB", "branobex.connector.ADLDAPConnector", "java.lang.String:java.util.List", "identity:attributesToFetch", "", "java.util.Map"), 13698);
        ajc$tjp_220 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDNAfterMoveRenameOperation", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse:java.lang.String", "rpcResponse:nativeId", "", "java.lang.String"), 13731);
        ajc$tjp_221 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getValueFromResponseAttributes", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse:java.lang.String", "rpcResponse:key", "", "java.lang.Object"), 13766);
        // "100a" is hex 0x100a = 4106, made of 0x1000 (ACC_SYNTHETIC), 0x8 (static) and 0x2
        // (private). Assignments here do not follow line order: this entry records 13752, while
        // ajc$tjp_221 just above records 13766. The field index is only a unique key, never a sort
        // key.
        ajc$tjp_222 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getDNAfterMoveRenameOperation$310", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 13752);
        // "1002" is 0x1000 + 0x2 = 4098, private but not static. Unlike the "100a" entries, these
        // lambda bodies are instance methods, so the join point has a this object. Dropping or
        // adding the static bit on the method without changing the digit misreports it.
        ajc$tjp_223 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$fetchExistingMembersofSMB$309", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 13714);
        ajc$tjp_224 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$populateExistingSMBMembership$308", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attr", "", "boolean"), 13665);
        ajc$tjp_225 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getDNFromRequest$307", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "logBuilder", "", "java.lang.Object"), 13627);
        ajc$tjp_226 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDNFromRequest$306", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13617);
        ajc$tjp_227 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getDistinguishedName$305", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "errorBuilder", "", "java.lang.Object"), 13542);
        ajc$tjp_228 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$304", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "identity:loggingDistinguishedName", "", "java.lang.Object"), 13525);
        ajc$tjp_229 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$303", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13520);
        ajc$tjp_230 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$302", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "identity:loggingDistinguishedName", "", "java.lang.Object"), 13504);
        ajc$tjp_231 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$301", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13498);
        ajc$tjp_232 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$300", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 13496);
        ajc$tjp_233 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDistinguishedName$299", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "identity:loggingDistinguishedName", "", "java.lang.Object"), 13477);
        ajc$tjp_234 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$storeDataAnalysis$298", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13375);
        ajc$tjp_235 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$storeDataAnalysis$297", "branobex.connector.ADLDAPConnector", "java.util.Map", "dataAnalysisObject", "", "java.lang.Object"), 13368);
        ajc$tjp_236 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$storeDataAnalysis$296", "branobex.connector.ADLDAPConnector", "java.lang.String", "forestName", "", "java.lang.Object"), 13355);
        ajc$tjp_237 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$printForestStatistics$295", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.connector.activedirectory.ForestStats:long", "forestName:forestStats:totalTimeInSeconds", "", "java.lang.Object"), 13304);
        ajc$tjp_238 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$dataAnalysis$294", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13284);
        ajc$tjp_239 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$calculateAndStorePartitionTime$293", "branobex.connector.ADLDAPConnector", "java.lang.String:long", "searchDN:diffInMillis", "", "java.lang.Object"), 13257);
        ajc$tjp_240 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initConnectorConfigForSASLCommunication$292", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13144);
        ajc$tjp_241 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildResourceObject$291", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 13082);
        ajc$tjp_242 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildResourceObject$290", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 13018);
        ajc$tjp_243 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildResourceObject$289", "branobex.connector.ADLDAPConnector", "java.lang.Object", "oObjectGUID", "", "java.lang.Object"), 13014);
        ajc$tjp_244 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildResourceObject$288", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 12991);
        ajc$tjp_245 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connectGC$287", "branobex.connector.ADLDAPConnector", "branobex.tools.GeneralException", "e", "", "java.lang.Object"), 12978);
        ajc$tjp_246 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connectGC$286", "branobex.connector.ADLDAPConnector", "javax.naming.NamingException", "e", "", "java.lang.Object"), 12974);
        ajc$tjp_247 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connectGC$285", "branobex.connector.ADLDAPConnector", "java.util.Hashtable:java.lang.String", "env:loggingForestAdmin", "", "java.lang.Object"), 12969);
        ajc$tjp_248 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connectGC$284", "branobex.connector.ADLDAPConnector", "long", "delay", "", "java.lang.Object"), 12964);
        ajc$tjp_249 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initiateRPCToDisposeShell$283", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12915);
        ajc$tjp_250 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initiateRPCToDisposeShell$282", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "java.lang.Object"), 12908);
        ajc$tjp_251 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initiateRPCToDisposeShell$281", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12874);
        ajc$tjp_252 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getConainerListForDN$280", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12824);
        ajc$tjp_253 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getConainerListForDN$279", "branobex.connector.ADLDAPConnector", "java.lang.String", "searchDN", "", "java.lang.Object"), 12797);
        ajc$tjp_254 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getConainerListForDN$278", "branobex.connector.ADLDAPConnector", "java.lang.String", "strDN", "", "java.lang.Object"), 12785);
        ajc$tjp_255 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getContextForDN$277", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12770);
        ajc$tjp_256 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createDomainCtxMapFromDomainSetting$276", "branobex.connector.ADLDAPConnector", "java.lang.String", "dn", "", "java.lang.Object"), 12721);
        ajc$tjp_257 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createDomainCtxMapFromDomainSetting$275", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "dn:domainDN", "", "java.lang.Object"), 12703);
        ajc$tjp_258 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getCommonConnectionSetting$274", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12536);
        ajc$tjp_259 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$273", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12513);
        ajc$tjp_260 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$272", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 12509);
        ajc$tjp_261 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$271", "branobex.connector.ADLDAPConnector", "java.util.Hashtable", "env", "", "java.lang.Object"), 12506);
        ajc$tjp_262 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$270", "branobex.connector.ADLDAPConnector", "long", "delay", "", "java.lang.Object"), 12502);
        ajc$tjp_263 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$269", "branobex.connector.ADLDAPConnector", "branobex.tools.GeneralException", "e", "", "java.lang.Object"), 12455);
        ajc$tjp_264 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$268", "branobex.connector.ADLDAPConnector", "javax.naming.NamingException", "e", "", "java.lang.Object"), 12451);
        ajc$tjp_265 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$connect$267", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingURL", "", "java.lang.Object"), 12446);
        // Lambda entries run from $266 here down to $0 at ajc$tjp_532, so the number after the
        // last '$' falls as the field index rises. Neither number depends on the other, and a new
        // entry only needs an unused field index.
        ajc$tjp_266 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$updateROWithSMBEntitlements$266", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 8179);
        ajc$tjp_267 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$anyAttributeRequestFailed$265", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "java.lang.Object"), 8153);
        ajc$tjp_268 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$anyAttributeRequestFailed$264", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attRes", "", "boolean"), 8146);
        ajc$tjp_269 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$anyAttributeRequestFailed$263", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attRes", "", "boolean"), 8145);
        ajc$tjp_270 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$rollbackCreatedAccount$262", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "java.lang.Object"), 8132);
        ajc$tjp_271 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$rollbackCreatedAccount$261", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "response", "", "java.lang.Object"), 8128);
        ajc$tjp_272 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$rollbackCreatedAccount$260", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 8123);
        ajc$tjp_273 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$disposeCachedSharedMBStore$259", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 8037);
        ajc$tjp_274 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$preloadSharedMBForAccountAgg$258", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7979);
        ajc$tjp_275 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$preloadSharedMBForAccountAgg$257", "branobex.connector.ADLDAPConnector", "java.lang.String", "errorMsg", "", "java.lang.Object"), 7977);
        ajc$tjp_276 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$preloadSharedMBForAccountAgg$256", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7972);
        ajc$tjp_277 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getSharedMBIterator$255", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7929);
        ajc$tjp_278 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$254", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 7813);
        ajc$tjp_279 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$253", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7799);
        ajc$tjp_280 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$252", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.lang.Exception", "baseDN:loggingUrl:loggingFilter:e", "", "java.lang.Object"), 7778);
        ajc$tjp_281 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$251", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String:java.lang.String", "targetDN:baseDN:loggingUrl:loggingFilter", "", "java.lang.Object"), 7775);
        ajc$tjp_282 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$250", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7773);
        ajc$tjp_283 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$249", "branobex.connector.ADLDAPConnector", "javax.naming.NamingException:java.lang.String:java.lang.String:java.lang.String", "namingExp:baseDN:loggingUrl:loggingFilter", "", "java.lang.Object"), 7751);
        ajc$tjp_284 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isObjectPresent$248", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "targetDN:matchingDN:loggingFilter", "", "java.lang.Object"), 7744);
        ajc$tjp_285 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$flattenAllGroups$247", "branobex.connector.ADLDAPConnector", "javax.naming.NamingException", "e", "", "java.lang.Object"), 7613);
        ajc$tjp_286 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$flattenAllGroups$246", "branobex.connector.ADLDAPConnector", "java.lang.String", "sidString", "", "java.lang.Object"), 7604);
        ajc$tjp_287 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveObjectSID$245", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7553);
        ajc$tjp_288 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveObjectSID$244", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 7544);
        ajc$tjp_289 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveObjectSID$243", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "strAtt:identity", "", "java.lang.Object"), 7535);
        ajc$tjp_290 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveObjectSID$242", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 7529);
        // ajc$tjp_455 and ajc$tjp_456 both record line 3203. A line number does not identify a
        // join point, and two descriptors may share one. Both are "100a" (private static) and take
        // branobex.object.Server; one returns String and the other boolean.
        ajc$tjp_291 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveDN$241", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "t", "", "java.lang.Object"), 7455);
        ajc$tjp_292 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveDN$240", "branobex.connector.ADLDAPConnector", "java.lang.String", "primaryGroupDN", "", "java.lang.Object"), 7386);
        ajc$tjp_293 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resolveDN$239", "branobex.connector.ADLDAPConnector", "java.util.Set", "primaryGroupDNSet", "", "java.lang.Object"), 7376);
        ajc$tjp_294 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$lookupPrimaryGroup$238", "branobex.connector.ADLDAPConnector", "java.lang.String", "primaryGroupDn", "", "java.lang.Object"), 7355);
        ajc$tjp_295 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$lookupPrimaryGroup$237", "branobex.connector.ADLDAPConnector", "[B", "barray", "", "java.lang.Object"), 7352);
        ajc$tjp_296 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$checkForMorePagesOrVirtualPages$236", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7326);
        ajc$tjp_297 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$preSearch$235", "branobex.connector.ADLDAPConnector", "java.util.List", "extendedLDAPControls", "", "java.lang.Object"), 7236);
        ajc$tjp_298 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$setAttrReqResult$234", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningResult:branobex.object.ProvisioningPlan$AttributeRequest", "setAttrResult:attrReq", "", "java.lang.Object"), 7102);
        ajc$tjp_299 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$setAttrReqResult$233", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attrReqResp", "", "java.lang.Object"), 7098);
        ajc$tjp_300 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isEqualAttrReq$232", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:branobex.object.ProvisioningPlan$AttributeRequest", "attrReqResp:attrReq", "", "java.lang.Object"), 7071);
        ajc$tjp_301 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isValidExpiryTime$231", "branobex.connector.ADLDAPConnector", "java.lang.String", "value", "", "java.lang.Object"), 7040);
        ajc$tjp_302 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$updateDateInRequest$230", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 7023);
        ajc$tjp_303 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleAccountExpire$229", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6985);
        ajc$tjp_304 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$setSpecialAttstoAttrReq$228", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6953);
        ajc$tjp_305 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$updateEntitlementProvisioningAttrRequests$227", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "groupGUID:loggingDN", "", "java.lang.Object"), 6910);
        ajc$tjp_306 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$updateEntitlementProvisioningAttrRequests$226", "branobex.connector.ADLDAPConnector", "java.lang.String", "groupGUID", "", "java.lang.Object"), 6890);
        ajc$tjp_307 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$updateEntitlementProvisioningAttrRequests$225", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "groupGUID:dn", "", "java.lang.Object"), 6884);
        ajc$tjp_308 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$updateEntitlementProvisioningAttrRequests$224", "branobex.connector.ADLDAPConnector", "java.util.Map", "entitlementValueMap", "", "java.lang.Object"), 6858);
        ajc$tjp_309 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$setAttributeLevelResult$223", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String", "attrReqResp:attr", "", "boolean"), 6829);
        ajc$tjp_310 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$setAttributeLevelResult$222", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String", "attrReqResp:attr", "", "boolean"), 6818);
        ajc$tjp_311 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$updateExchangeAttribute$221", "branobex.connector.ADLDAPConnector", "java.lang.String", "nativeIdentity", "", "java.lang.Object"), 6752);
        ajc$tjp_312 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getExchangeAttributeRequests$220", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6728);
        ajc$tjp_313 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getExchangeAttributeRequests$219", "branobex.connector.ADLDAPConnector", "java.lang.String", "s", "", "boolean"), 6716);
        ajc$tjp_314 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$performRetryToUpdateExchAttributesIfNeeded$218", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6628);
        ajc$tjp_315 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$performRetryToUpdateExchAttributesIfNeeded$217", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6621);
        ajc$tjp_316 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$addIQServiceDefaultTimeoutIfRequired$216", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6560);
        ajc$tjp_317 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$setResultForExternalMailAddress$215", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6553);
        ajc$tjp_318 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$setResultForExternalMailAddress$214", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 6544);
        ajc$tjp_319 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$setResultForExternalMailAddress$213", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 6540);
        ajc$tjp_320 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$212", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6501);
        ajc$tjp_321 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$211", "branobex.connector.ADLDAPConnector", "java.lang.String", "nativeIdentity", "", "java.lang.Object"), 6496);
        ajc$tjp_322 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$210", "branobex.connector.ADLDAPConnector", "java.util.Map", "groupDCs", "", "java.lang.Object"), 6447);
        // lambda$null$209 is its own descriptor. Its line 6452 sits between the neighbouring
        // lambda$handleObjectRequest$ entries at 6447 and 6444.
        ajc$tjp_323 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$209", "branobex.connector.ADLDAPConnector", "java.lang.String", "s", "", "boolean"), 6452);
        ajc$tjp_324 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$208", "branobex.connector.ADLDAPConnector", "java.util.Map", "groupDCs", "", "java.lang.Object"), 6444);
        ajc$tjp_325 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$207", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6438);
        ajc$tjp_326 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$206", "branobex.connector.ADLDAPConnector", "java.lang.String", "domainDN", "", "java.lang.Object"), 6417);
        ajc$tjp_327 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$205", "branobex.connector.ADLDAPConnector", "java.lang.String", "errorString", "", "java.lang.Object"), 6409);
        ajc$tjp_328 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$204", "branobex.connector.ADLDAPConnector", "branobex.object.RpcResponse", "response", "", "java.lang.Object"), 6401);
        ajc$tjp_329 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$203", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6395);
        ajc$tjp_330 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$202", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "strBuilder", "", "java.lang.Object"), 6373);
        ajc$tjp_331 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$201", "branobex.connector.ADLDAPConnector", "java.lang.String", "reqXml", "", "java.lang.Object"), 6364);
        ajc$tjp_332 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$200", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6356);
        ajc$tjp_333 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$handleObjectRequest$199", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6259);
        ajc$tjp_334 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$198", "branobex.connector.ADLDAPConnector", "java.lang.String", "error", "", "java.lang.Object"), 6235);
        ajc$tjp_335 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$handleObjectRequest$197", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 6093);
        ajc$tjp_336 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processResponse$196", "branobex.connector.ADLDAPConnector", "java.lang.String", "str", "", "java.lang.Object"), 5959);
        ajc$tjp_337 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$processResponse$195", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "java.lang.Object"), 5954);
        ajc$tjp_338 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$validate$194", "branobex.connector.ADLDAPConnector", "java.lang.String", "nativeIdentityStr", "", "java.lang.Object"), 5920);
        ajc$tjp_339 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$checkIfValuePresentInMemberOf$193", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "attrReq:s", "", "boolean"), 5866);
        ajc$tjp_340 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provideStatusAtAttributeLevel$192", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 5836);
        ajc$tjp_341 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$provideStatusAtAttributeLevel$191", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String", "attrReq:attr", "", "boolean"), 5805);
        ajc$tjp_342 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provideStatusAtAttributeLevel$190", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5790);
        ajc$tjp_343 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$isMoveRenameSuccessful$189", "branobex.connector.ADLDAPConnector", "boolean", "moveRenameSuccessStatus", "", "java.lang.Object"), 5764);
        ajc$tjp_344 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$containsMoveRenameAttributeRequests$188", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5725);
        ajc$tjp_345 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$187", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5695);
        ajc$tjp_346 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$186", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5672);
        ajc$tjp_347 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$185", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 5647);
        ajc$tjp_348 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$184", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String", "req:distinguishedName", "", "java.lang.Object"), 5633);
        ajc$tjp_349 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$183", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5631);
        ajc$tjp_350 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$provision$182", "branobex.connector.ADLDAPConnector", "java.util.List:branobex.object.ProvisioningPlan$AttributeRequest", "moveRenameAttrs:attrReq", "", "boolean"), 5618);
        // lambda$null$181 records 5619, one line after lambda$provision$182 at 5618. It takes an
        // AttributeRequest and a String and returns a primitive boolean.
        ajc$tjp_351 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$181", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String", "attrReq:attr", "", "boolean"), 5619);
        ajc$tjp_352 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$180", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5612);
        ajc$tjp_353 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$179", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingIdentity", "", "java.lang.Object"), 5590);
        ajc$tjp_354 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$178", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5577);
        ajc$tjp_355 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$177", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingIdentity", "", "java.lang.Object"), 5568);
        ajc$tjp_356 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$176", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 5545);
        ajc$tjp_357 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$provision$175", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "java.lang.Object"), 5541);
        ajc$tjp_358 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$provision$174", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String", "req:updatedDistinguishedName", "", "java.lang.Object"), 5537);
        ajc$tjp_359 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$173", "branobex.connector.ADLDAPConnector", "java.lang.String", "usersInDN", "", "java.lang.Object"), 5512);
        ajc$tjp_360 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$172", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5504);
        ajc$tjp_361 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$171", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5482);
        ajc$tjp_362 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$170", "branobex.connector.ADLDAPConnector", "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "java.lang.Object"), 5464);
        ajc$tjp_363 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$169", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5448);
        ajc$tjp_364 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$provision$168", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5438);
        ajc$tjp_365 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$167", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5214);
        ajc$tjp_366 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$166", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5203);
        ajc$tjp_367 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$165", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5198);
        ajc$tjp_368 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$164", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5189);
        ajc$tjp_369 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$163", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5183);
        ajc$tjp_370 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$162", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5179);
        ajc$tjp_371 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$discoverApplicationAttributes$161", "branobex.connector.ADLDAPConnector", "java.util.Map", "option", "", "java.lang.Object"), 5168);
        ajc$tjp_372 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getDependencyData$160", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "ex", "", "java.lang.Object"), 5145);
        ajc$tjp_373 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$testConnection$159", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "gcSkiplogBuilder", "", "java.lang.Object"), 5100);
        ajc$tjp_374 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$testConnection$158", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5088);
        ajc$tjp_375 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$testIQServiceConnection$157", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 5044);
        ajc$tjp_376 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$testConfiguration$156", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "errorBuilder", "", "java.lang.Object"), 5018);
        ajc$tjp_377 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$testConfiguration$155", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "endLogBuilder", "", "java.lang.Object"), 5012);
        ajc$tjp_378 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$testConfiguration$154", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "errorBuilder", "", "java.lang.Object"), 5000);
        ajc$tjp_379 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$testConfiguration$153", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "startLogBuilder", "", "java.lang.Object"), 4989);
        ajc$tjp_380 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getLyncTerServiceAttr$152", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4872);
        ajc$tjp_381 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processUserAccessControls$151", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 4836);
        ajc$tjp_382 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$destroy$150", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4793);
        ajc$tjp_383 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$destroy$149", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4788);
        ajc$tjp_384 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$destroy$148", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4784);
        ajc$tjp_385 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$destroy$147", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4777);
        ajc$tjp_386 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$destroy$146", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:boolean:boolean:boolean", "aggregationType:phaseName:isTerminate:deltaAggregation:isPartitioned", "", "java.lang.Object"), 4752);
        ajc$tjp_387 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$destroy$145", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4751);
        ajc$tjp_388 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$populateSMBMembershipsForUser$144", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4667);
        ajc$tjp_389 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$populateSMBMembershipsForUser$143", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 4657);
        ajc$tjp_390 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$populateSMBMembershipsForUser$142", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4638);
        ajc$tjp_391 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$populateSMBMembershipsForUser$141", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4630);
        ajc$tjp_392 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$populateSMBMembershipsForUser$140", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4595);
        ajc$tjp_393 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getObject$139", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.util.List", "logRO:objectClassesInRO", "", "java.lang.Object"), 4562);
        ajc$tjp_394 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getObject$138", "branobex.connector.ADLDAPConnector", "java.lang.StringBuilder", "errorBuilder", "", "java.lang.Object"), 4544);
        ajc$tjp_395 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getObject$137", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingIdentity", "", "java.lang.Object"), 4542);
        ajc$tjp_396 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getObject$136", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4525);
        ajc$tjp_397 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getObject$135", "branobex.connector.ADLDAPConnector", "java.lang.String", "logDNString", "", "java.lang.Object"), 4503);
        ajc$tjp_398 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getObject$134", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 4448);
        ajc$tjp_399 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObject$133", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4414);
        ajc$tjp_400 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObject$132", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4368);
        ajc$tjp_401 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObject$131", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 4354);
        ajc$tjp_402 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildDefaultFilterString$130", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingSearchString", "", "java.lang.Object"), 4160);
        ajc$tjp_403 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$129", "branobex.connector.ADLDAPConnector", "java.lang.String", "appName", "", "java.lang.Object"), 4066);
        ajc$tjp_404 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$128", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "appName:exchangeAttribute", "", "java.lang.Object"), 4059);
        ajc$tjp_405 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$127", "branobex.connector.ADLDAPConnector", "java.lang.String", "appName", "", "java.lang.Object"), 4057);
        ajc$tjp_406 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$126", "branobex.connector.ADLDAPConnector", "java.lang.String", "appName", "", "java.lang.Object"), 4050);
        ajc$tjp_407 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$125", "branobex.connector.ADLDAPConnector", "java.lang.String", "appName", "", "java.lang.Object"), 4039);
        ajc$tjp_408 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterApplicationForEmptyConfigurations$124", "branobex.connector.ADLDAPConnector", "java.lang.String:branobex.object.Application:java.lang.String", "appName:application:config", "", "void"), 4007);
        // These "100a" lambda entries record lines 4008 to 4034, all after
        // filterApplicationForEmptyConfigurations begins at 4003 (ajc$tjp_87), which is itself
        // "a", private static.
        ajc$tjp_409 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$123", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "config:appName", "", "java.lang.Object"), 4034);
        ajc$tjp_410 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$122", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "config:appName:attribute", "", "java.lang.Object"), 4027);
        ajc$tjp_411 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$121", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "config:appName", "", "java.lang.Object"), 4025);
        ajc$tjp_412 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$120", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "config:appName", "", "java.lang.Object"), 4018);
        ajc$tjp_413 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$119", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String", "attribute:appName", "", "java.lang.Object"), 4008);
        ajc$tjp_414 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$createContextForAuthentication$118", "branobex.connector.ADLDAPConnector", "branobex.connector.ConnectorException", "ex", "", "java.lang.Object"), 3902);
        ajc$tjp_415 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createContextForAuthentication$117", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3900);
        ajc$tjp_416 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createContextForAuthentication$116", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3890);
        ajc$tjp_417 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createContextForAuthentication$115", "branobex.connector.ADLDAPConnector", "java.lang.String", "forestName", "", "java.lang.Object"), 3879);
        ajc$tjp_418 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isUserInScope$114", "branobex.connector.ADLDAPConnector", "java.lang.String", "str", "", "java.lang.Object"), 3853);
        ajc$tjp_419 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$searchInScopeUser$113", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3828);
        ajc$tjp_420 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$searchInScopeUser$112", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3811);
        ajc$tjp_421 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$searchInScopeUser$111", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:javax.naming.ServiceUnavailableException", "searchDN:loggingURL:ce", "", "java.lang.Object"), 3805);
        ajc$tjp_422 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$searchUserConcurrently$110", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3690);
        ajc$tjp_423 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$109", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3660);
        ajc$tjp_424 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$108", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingForest", "", "java.lang.Object"), 3648);
        ajc$tjp_425 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$107", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "loggingForest:userName:loggingFilter", "", "java.lang.Object"), 3641);
        ajc$tjp_426 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$106", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "loggingDN:userName:loggingFilter", "", "java.lang.Object"), 3631);
        ajc$tjp_427 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$105", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.String:java.lang.String", "userName:loggingDN:loggingFilter", "", "java.lang.Object"), 3623);
        ajc$tjp_428 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$104", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingFilter", "", "java.lang.Object"), 3608);
        ajc$tjp_429 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$103", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3558);
        ajc$tjp_430 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$102", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3543);
        ajc$tjp_431 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$101", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3541);
        ajc$tjp_432 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$findUserInContainers$100", "branobex.connector.ADLDAPConnector", "java.util.Map", "containerList", "", "java.lang.Object"), 3536);
        ajc$tjp_433 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getAuthenticationContainers$99", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3518);
        ajc$tjp_434 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getAuthenticationContainers$98", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3510);
        ajc$tjp_435 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getAuthenticationContainers$97", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3495);
        ajc$tjp_436 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$96", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3478);
        ajc$tjp_437 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$95", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3463);
        ajc$tjp_438 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$94", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3460);
        ajc$tjp_439 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$93", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3457);
        ajc$tjp_440 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$92", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3454);
        ajc$tjp_441 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$91", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3450);
        ajc$tjp_442 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$90", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3439);
        ajc$tjp_443 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$89", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3409);
        ajc$tjp_444 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$88", "branobex.connector.ADLDAPConnector", "java.lang.Object", "val", "", "java.lang.Object"), 3391);
        ajc$tjp_445 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$87", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3369);
        ajc$tjp_446 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$86", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3335);
        ajc$tjp_447 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$authenticate$85", "branobex.connector.ADLDAPConnector", "java.lang.String", "userName", "", "java.lang.Object"), 3331);
        ajc$tjp_448 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildDeltaObject$84", "branobex.connector.ADLDAPConnector", "javax.naming.directory.SearchResult", "sr", "", "java.lang.Object"), 3283);
        ajc$tjp_449 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$83", "branobex.connector.ADLDAPConnector", "int", "partitionCount", "", "java.lang.Object"), 3268);
        ajc$tjp_450 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$82", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3265);
        ajc$tjp_451 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$81", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3260);
        // Three primitives, each written as its keyword. The names isDataAnalysisEnabled,
        // suggestedPartitionCount and cachePort keep the same order as "boolean:int:int".
        ajc$tjp_452 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$80", "branobex.connector.ADLDAPConnector", "boolean:int:int", "isDataAnalysisEnabled:suggestedPartitionCount:cachePort", "", "java.lang.Object"), 3220);
        ajc$tjp_453 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$79", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3217);
        ajc$tjp_454 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$78", "branobex.connector.ADLDAPConnector", "java.util.List", "activeServers", "", "java.lang.Object"), 3202);
        ajc$tjp_455 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$77", "branobex.connector.ADLDAPConnector", "branobex.object.Server", "s", "", "java.lang.String"), 3203);
        ajc$tjp_456 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$null$76", "branobex.connector.ADLDAPConnector", "branobex.object.Server", "s", "", "boolean"), 3203);
        ajc$tjp_457 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$75", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3191);
        ajc$tjp_458 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initializeDirSyncForDelta$74", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "e", "", "java.lang.Object"), 3158);
        // A lambda can record the same line as its enclosing method: 3129 appears for both
        // ajc$tjp_73 and this entry. Kind and signature tell them apart, the line does not.
        ajc$tjp_459 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$initializeDirSyncForDelta$73", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3129);
        // Like the entry above, this matches ajc$tjp_72 at line 3094. Both descriptors stay
        // distinct because the method names differ.
        ajc$tjp_460 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$readCookieFromCache$72", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3094);
        ajc$tjp_461 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$isRetryRequired$71", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3047);
        ajc$tjp_462 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$iterateObjects$70", "branobex.connector.ADLDAPConnector", "int:java.lang.String", "requestId:objectType", "", "java.lang.Object"), 3039);
        ajc$tjp_463 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$69", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3036);
        ajc$tjp_464 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$68", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 3009);
        ajc$tjp_465 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$67", "branobex.connector.ADLDAPConnector", "boolean:java.util.Map:int:java.lang.String", "isDataAnalysisEnabled:options:cachePort:objectType", "", "java.lang.Object"), 2993);
        ajc$tjp_466 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$66", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2990);
        ajc$tjp_467 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$65", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2973);
        ajc$tjp_468 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$64", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2965);
        ajc$tjp_469 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjects$63", "branobex.connector.ADLDAPConnector", "java.util.Map", "cloudConfigOverrides", "", "java.lang.Object"), 2948);
        ajc$tjp_470 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$iterateObjects$62", "branobex.connector.ADLDAPConnector", "int:java.util.Map", "requestId:options", "", "java.lang.Object"), 2938);
        ajc$tjp_471 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$iterateObjects$61", "branobex.connector.ADLDAPConnector", "int:java.lang.String", "requestId:objectType", "", "java.lang.Object"), 2933);
        ajc$tjp_472 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getGroupMembership$60", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2778);
        ajc$tjp_473 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getGroupMembership$59", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2769);
        ajc$tjp_474 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDomainsWithinForest$58", "branobex.connector.ADLDAPConnector", "java.lang.String", "base", "", "java.lang.Object"), 2646);
        ajc$tjp_475 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDomainsWithinForest$57", "branobex.connector.ADLDAPConnector", "java.lang.String", "base", "", "java.lang.Object"), 2634);
        ajc$tjp_476 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getGroupMembershipMultiForest$56", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2559);
        ajc$tjp_477 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectMultiForest$55", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2430);
        ajc$tjp_478 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectMultiForest$54", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2419);
        ajc$tjp_479 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getGmsaAttrFromIQService$53", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2255);
        ajc$tjp_480 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getGmsaAttrFromIQService$52", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 2225);
        ajc$tjp_481 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processROForDNTypeAttrs$51", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2167);
        ajc$tjp_482 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processROForDNTypeAttrs$50", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 2132);
        ajc$tjp_483 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDomainNetBIOSName$49", "branobex.connector.ADLDAPConnector", "branobex.connector.activedirectory.DomainConfig", "domainConfig", "", "java.lang.Object"), 2104);
        ajc$tjp_484 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$48", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.Exception", "obj:ex", "", "java.lang.Object"), 1982);
        ajc$tjp_485 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$47", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.Exception", "identity:e", "", "java.lang.Object"), 1958);
        ajc$tjp_486 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$46", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 1843);
        ajc$tjp_487 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$45", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject:java.lang.Exception", "obj:ex", "", "java.lang.Object"), 1834);
        ajc$tjp_488 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$44", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject", "obj", "", "java.lang.Object"), 1823);
        ajc$tjp_489 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$43", "branobex.connector.ADLDAPConnector", "branobex.object.ResourceObject", "obj", "", "java.lang.Object"), 1819);
        ajc$tjp_490 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$42", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 1757);
        ajc$tjp_491 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$41", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 1753);
        ajc$tjp_492 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$40", "branobex.connector.ADLDAPConnector", "java.lang.String", "identity", "", "java.lang.Object"), 1741);
        ajc$tjp_493 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildObjectSingleForest$39", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1714);
        ajc$tjp_494 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$38", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1513);
        ajc$tjp_495 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$37", "branobex.connector.ADLDAPConnector", "java.lang.String", "partitionContext", "", "java.lang.Object"), 1511);
        ajc$tjp_496 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$36", "branobex.connector.ADLDAPConnector", "branobex.tools.GeneralException", "e", "", "java.lang.Object"), 1505);
        ajc$tjp_497 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$35", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1500);
        ajc$tjp_498 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$34", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1492);
        ajc$tjp_499 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$33", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1438);
        ajc$tjp_500 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$32", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1432);
        ajc$tjp_501 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$iterateObjectsSingleForest$31", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1425);
        ajc$tjp_502 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$30", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1418);
        ajc$tjp_503 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$29", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1414);
        ajc$tjp_504 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$28", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1403);
        ajc$tjp_505 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$iterateObjectsSingleForest$27", "branobex.connector.ADLDAPConnector", "java.util.Map", "options", "", "java.lang.Object"), 1376);
        ajc$tjp_506 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$26", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1343);
        ajc$tjp_507 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$25", "branobex.connector.ADLDAPConnector", "java.lang.String", "searchFilter", "", "java.lang.Object"), 1339);
        ajc$tjp_508 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$24", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1330);
        ajc$tjp_509 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$23", "branobex.connector.ADLDAPConnector", "java.lang.String", "searchFilter", "", "java.lang.Object"), 1325);
        ajc$tjp_510 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$22", "branobex.connector.ADLDAPConnector", "java.lang.Object", "appUniqueSearchDN", "", "java.lang.Object"), 1324);
        ajc$tjp_511 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$21", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1308);
        ajc$tjp_512 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$20", "branobex.connector.ADLDAPConnector", "java.lang.Object", "appUniqueSearchDN", "", "java.lang.Object"), 1299);
        ajc$tjp_513 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$resetApplicationWith$19", "branobex.connector.ADLDAPConnector", "java.lang.String", "searchFilter", "", "java.lang.Object"), 1291);
        ajc$tjp_514 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getDeltaIteratorPartitions$18", "branobex.connector.ADLDAPConnector", "java.lang.String", "objectType", "", "java.lang.Object"), 1154);
        ajc$tjp_515 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitionsMultiForest$17", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1119);
        ajc$tjp_516 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createAutoPartitions$16", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1064);
        ajc$tjp_517 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getPostAggregationPhase$15", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 1009);
        ajc$tjp_518 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildPartitionObject$14", "branobex.connector.ADLDAPConnector", "java.lang.String", "loggingMapFilterStr", "", "java.lang.Object"), 967);
        ajc$tjp_519 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$buildPartitionObject$13", "branobex.connector.ADLDAPConnector", "java.lang.String", "dn", "", "java.lang.Object"), 929);
        ajc$tjp_520 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createIteratorPartitions$12", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 915);
        ajc$tjp_521 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createIteratorPartitions$11", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 907);
        ajc$tjp_522 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$createIteratorPartitions$10", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 900);
        ajc$tjp_523 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitionsSingleForest$9", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 864);
        ajc$tjp_524 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitionsSingleForest$8", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 786);
        ajc$tjp_525 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitionsSingleForest$7", "branobex.connector.ADLDAPConnector", "java.lang.Exception", "exp", "", "java.lang.Object"), 778);
        ajc$tjp_526 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitionsSingleForest$6", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 775);
        ajc$tjp_527 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitionsSingleForest$5", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 772);
        ajc$tjp_528 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitionsSingleForest$4", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 766);
        ajc$tjp_529 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processGUIDAttributes$3", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.Exception", "gUIDAttr:e", "", "java.lang.Object"), 700);
        ajc$tjp_530 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processSIDAttributes$2", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.Exception", "sIDAttr:e", "", "java.lang.Object"), 670);
        ajc$tjp_531 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$processCurrentBinaryAttributes$1", "branobex.connector.ADLDAPConnector", "java.lang.String:java.lang.Exception", "binaryAttr:e", "", "java.lang.Object"), 642);
        // lambda$storeApplication$0 records 446, two lines after storeApplication itself at 444
        // (ajc$tjp_9).
        ajc$tjp_532 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$storeApplication$0", "branobex.connector.ADLDAPConnector", "", "", "", "java.lang.Object"), 446);
        // Kind "staticinitialization" takes an initializer signature, which holds only modifiers
        // and declaring type. "8" is 0x8, static. Its line 109 comes before the constructor's 172.
        // This is the last assignment in the method, yet static initialization is the earliest
        // join point the class reaches. So the method has to finish before that join point is
        // advised, or advice there would be handed a null static part.
        ajc$tjp_533 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.ADLDAPConnector"), 109);
    }

    /**
     * Resource objects for delta aggregation, read through an ADLDAPIterator built from the same
     * schema, filter and options.
     */
    public class ADUSNIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
        SearchControls _ctls;
        ADLDAPIterator _adLdapIterator;
        int _lastSavedChangeNumber;
        ArrayList<String> _changedObjMap;
        boolean _twoPhaseDeltaAgg = false;

        private static final String ATTR_USNCHANGED = "uSNChanged";
        private static final String ATTR_USNCREATED = "uSNCreated";
        private static final String ATTR_ISDELETED = "isDeleted";

        Map<String, Object> _adUSNOptions;
        Schema _schema;

        public ADUSNIterator(Schema schema, Filter filter, Map<String, Object> options) {
            super(schema);
            _schema = null;
            _adLdapIterator = new ADLDAPIterator(schema, null, filter, options, false);
            _ctls = new SearchControls();
            _ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            _changedObjMap = new ArrayList();

            _adUSNOptions = options;
            _twoPhaseDeltaAgg = Util.getBoolean(options, "twoPhaseDeltaAgg");

            _schema = schema;
        }

        public void init() throws ConnectorException {
            try {
                Control ctrl = new GenericLDAPControl("1.2.840.113556.1.4.417");

                // Compute the highest change numbers only once per connector
                if (Util.isEmpty(_uSNChangeHighestChangeNumMap)) {
                    // The map lives on the outer connector, so every iterator of this connector
                    // shares the first computed values and skips this query.
                    getHighestChangeNumber();
                }

                // The control is passed in so the delta search runs with it in USN_CHANGE mode.
                _adLdapIterator.initAsDeltaAggregator(ctrl, null, null, DeltaIterationMode.USN_CHANGE);
            } catch (Exception e) {
                _log.error(() -> get_requestID() + " Error occurred in ADUSNIterator.init()", e);

                // Every failure, including a ConnectorException, is rewrapped here with the cause
                // kept.
                throw new ConnectorException("Error occurred while executing USNChange delta aggregation. Error: " + e.getMessage(), e);
            }
        }

		/**
		 * Returns null for a null result, a missing DN, a uSNChanged of zero or less, a skipped or
		 * already-processed object, or any caught failure.
		 */
		protected branobex.object.ResourceObject getDeltaObject(SearchResult sr) {
			branobex.object.ResourceObject ro = null;
			try {
				final String type = _schema.getObjectType();
				if (null != sr) {
					_log.debug(() -> {
						return get_requestID() + " Retrieving attributes of object:" + sr.getName();
					});
					javax.naming.directory.Attributes objAttrs = sr.getAttributes();
					String targetDN = sr.getNameInNamespace();
					String sUSNChanged = getSingleLDAPAttrValue(objAttrs, "uSNChanged");
					String sUSNCreated = getSingleLDAPAttrValue(objAttrs, "uSNCreated");
					String sIsDeleted = getSingleLDAPAttrValue(objAttrs, "isDeleted");
					int uSNChanged = Util.atoi(sUSNChanged);
					int uSNCreated = Util.atoi(sUSNCreated);
					boolean isDeleted = Util.atob(sIsDeleted);

					if (Util.isNotNullOrEmpty(targetDN) && (uSNChanged > 0)) {
						Map ops = new HashMap();
						String sObjectGUID = null;
						try {
							_log.debug(() -> {
								return get_requestID() + " Finding objectGUID of object:" + targetDN;
							});
							Attribute guidAttr = objAttrs.get("objectguid");
							if (guidAttr != null) {
								byte[] guidBytes = (byte[]) guidAttr.get();
								if (guidBytes != null) {
									sObjectGUID = getObjectGUIDAsString(guidBytes);
								}
							} else {
								_log.warn(() -> {
									return get_requestID() + " objectGUID attribute not found.";
								});
							}
						} catch (Exception e) {
							_log.error(() -> {
								return get_requestID() + " Failed to convert objectGUID to string.Message:" + e.getMessage();
							}, e);
						}

						if (isDeleted) {
							_log.info(() -> {
								return get_requestID() + " Object " + targetDN + " has been deleted.";
							});
							// A deleted object carries no identity, so without a GUID nothing can
							// identify it and null is returned.
							if (sObjectGUID != null) {
								final String loggingSObjectGUID = sObjectGUID;
								_log.debug(() -> {
									return get_requestID() + " Found ObjectGUID:" + loggingSObjectGUID;
								});
								ro = new branobex.object.ResourceObject();
								ro.setUuid(sObjectGUID);
								ro.setIdentity(null);
								ro.setDelete(true);
								_log.debug(() -> {
									return get_requestID() + " Sent object with uUID:" + loggingSObjectGUID + " as deleted object to IIQ.";
								});
							} else {
								_log.warn(() -> {
									return get_requestID() + " Could not insert objectGUID value for target:" + targetDN + ". IIQ would not be able"
											+ "to delete account link.";
								});
							}
						} else {
							// An object whose created and changed numbers are both at or below the
							// last saved number counts as already synchronized and yields nothing.
							if ((uSNCreated <= _lastSavedChangeNumber) && (uSNChanged <= _lastSavedChangeNumber)) {
								_log.warn(() -> {
									return get_requestID() + " Unknown uSNChange number:" + uSNChanged;
								});
							} else {
								_log.info(() -> {
									return get_requestID() + " Object :" + targetDN + " with usnchanged:" + uSNChanged
											+ " has been created or modified.";
								});
								if (_changedObjMap == null) {
									_log.error(() -> {
										return get_requestID() + " Found changedObjMap set to null.";
									});
									// This exception is caught by the outer handler, so the method
									// logs it and returns null.
									throw new Exception("Found changedObjMap set to null.");
								} else if (!_changedObjMap.contains(targetDN)) {
									// Asks the server to include uSNChanged in the fetched object.
									ops.put("additionalAttrs", new String[]{"uSNChanged"});
									 try {
										 _log.debug(() -> {
											 return get_requestID() + " Retrieving the object from server.";
										 });
										 ro = getObject(type, targetDN, ops);
										 if ((ro != null) && (sObjectGUID != null)) {
											 final String loggingSObjectGUID = sObjectGUID;
											 _log.debug(() -> {
												 return get_requestID() + " Set resourceObject uuid as:" + loggingSObjectGUID;
											 });
											 ro.setUuid(sObjectGUID);
											 if (_adLdapIterator._currentIterator != null) {
												 String iteratorBaseDn = _adLdapIterator._currentIterator._baseDn;
												 String domainName = getDomainDNFromSearchDN(iteratorBaseDn);
												 // Only a domain already present in the map is
												 // updated, keyed in lower case; the value stored is
												 // this object's raw uSNChanged string.
												 if (Util.isNotNullOrEmpty(domainName) && !Util.isEmpty(_uSNChangeHighestChangeNumMap)
														 && _uSNChangeHighestChangeNumMap.containsKey(domainName.toLowerCase())) {
													 _uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), sUSNChanged);
												 }
											 }
										 } else {
											 _log.warn(() -> {
												 return get_requestID() + " Could not insert objectGUID value for target:" + targetDN + ". IIQ would not"
														 + " be able to delete account link when object gets deleted.";
											 });
										 }
									 } catch (Exception e) {
										 _log.debug(() -> {
											 return get_requestID() + " object :" + targetDN + " is invalid IIQ object.Message:" + e.getMessage();
										 });
									 }

									 // Keep the cache of processed DNs bounded
									 if (_changedObjMap.size() >= 1000) {
										 _log.debug(() -> {
											 return get_requestID() + " Clearing changes cache.";
										 });
										 _changedObjMap.clear();
									 }
									 // The DN is cached even when the fetch failed or returned
									 // null, so this object is not fetched again until the cache
									 // is cleared.
									 _changedObjMap.add(targetDN);
								} else {
									_log.debug(() -> {
										return get_requestID() + " Object " + targetDN + " has already been processed.";
									});
								}
							}
						}
					} else {
						_log.debug(() -> {
							return get_requestID() + " Could not find targetDN or uSNChanged value of object.";
						});
					}
				}

			} catch (Exception e) {
				_log.error(() -> {
					return get_requestID() + " Error occurred in getDeltaObject().Message:" + e.getMessage();
				}, e); 
			}
			return ro;
		}

		@Override
		public boolean hasNext() {
			// When the wrapped iterator is exhausted, the highest change numbers are persisted;
			// every call that returns false saves them again.
			boolean _hasNext = _adLdapIterator.hasNext();
			if (_hasNext == false) {
				_log.debug(() -> get_requestID()+" DeltaAggregation completed.");  
				saveLastChangeNumber(_schema);
			} else {
				_log.debug(() -> get_requestID()+" HasMore objects to retrieve.");  
			}
			return _hasNext;
				 
		}

		@Override
		public Object next() {
			return _adLdapIterator.next();
		}
		
		public HashMap<String, String> getHighestChangeNumber() throws GeneralException, ConnectorException {
			// The domain context map is built on first use, or rebuilt when empty.
			if (_domainSettingContextMap == null || (_domainSettingContextMap != null && _domainSettingContextMap.size() <= 0)) {
				_domainSettingContextMap = createDomainCtxMapFromDomainSetting(true);
			}
			for (String domainName : _domainSettingContextMap.keySet()) {

				LdapContext domainCtx = _domainSettingContextMap.get(domainName);
				_log.debug(() -> get_requestID()+" Retrieving highetstChange number for " + domainName);
				String _changeNumber = ADLDAPConnector.this.getHighestChangeNumber("highestCommittedUSN",domainCtx);
				// A domain whose number is null or empty gets no entry, so its stored value stays
				// as it was.
				if(Util.isNotNullOrEmpty(_changeNumber)){
					_log.info(() -> get_requestID()+" Found highest uSNchange number for " + domainName + ": "+ _changeNumber);
					// Keys are lowercased, so saveLastChangeNumber finds stored entries by the
					// same lowercase domain name.
					_uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), _changeNumber);
				} else {
					_log.info(() -> get_requestID()+" HighetstChange number for " + domainName + " ruturend null, skipping...");
				}
			}
			return _uSNChangeHighestChangeNumMap;
	    }

		@Override
		public void close() {
			// Domain contexts are closed before the wrapped iterator.
			closeContextForDomains(_domainSettingContextMap);
			_adLdapIterator.close();
		}
		
		
		public void saveLastChangeNumber(Schema schema){
			String change_saved_for = null;
			HashMap<String, HashMap<String, String>> changeNumberMap = null;
			try {
				if ("account".equals(schema.getObjectType())) {
					change_saved_for = "change_saved_for_users";
					_log.debug(() -> get_requestID()+" Saving last change number for accounts");
				} else if ("group".equals(schema.getObjectType())) {
					// In two-phase delta aggregation the group pass records its number under the
					// users key.
					if(_twoPhaseDeltaAgg){
						change_saved_for = "change_saved_for_users";
					}else{
						change_saved_for = "change_saved_for_groups";
					}
					_log.debug(() -> get_requestID()+" Saving last change number for groups");
				}else {
					_log.error(()->get_requestID()+" Unknown object type found:"+schema.getObjectType()); 
					// Thrown inside the try, so an unknown type is only logged and nothing is
					// stored.
					throw new ConnectorException("Unknown object type found:"+schema.getObjectType());
				}

				changeNumberMap = new HashMap<String, HashMap<String, String>>();
				//Get map if its already present
				Object applicationObj = ADLDAPConnector.this.getApplication().getAttributeValue("deltaAggregation");
				if(applicationObj!=null){
					changeNumberMap = (HashMap<String, HashMap<String, String>>)applicationObj;
				}
				HashMap<String,String> temp = null;

				if(changeNumberMap!=null){

					for(String rootDN : _uSNChangeHighestChangeNumMap.keySet()) {
						String changeNumber = _uSNChangeHighestChangeNumMap.get(rootDN);
						if(Util.isNotNullOrEmpty(changeNumber)){
							// check if object has already records or not
							if (changeNumberMap.containsKey(rootDN.toLowerCase())) {
								temp = changeNumberMap.get(rootDN);
							} else {
								temp = new HashMap<String, String>();
							}

							// Only this object type's key is replaced; the other type's number in
							// the same domain entry is kept.
							temp.put(change_saved_for, changeNumber);

							_log.info(() -> get_requestID()+" Change number for " + rootDN + ": " + changeNumber);
							changeNumberMap.put(rootDN, temp);	
						} else {
							_log.info(() -> get_requestID()+" Unable to save change number for domain " + rootDN +" because it is null of empty.");
						}
					}	
				}
				
				ADLDAPConnector.this.getApplication().removeAttribute("deltaAggregation");
				ADLDAPConnector.this.getApplication().setAttribute("deltaAggregation", changeNumberMap);
				_log.info(() -> get_requestID()+" Stored lastchangenumber value in map."); 
			}catch(Exception e){
				_log.error(()->get_requestID()+" Error occurred while saving latest changenumber.Error:" +e.getMessage(),e); 	
			}

		}
        private static JoinPoint.StaticPart ajc$tjp_0;
        private static JoinPoint.StaticPart ajc$tjp_1;
        private static JoinPoint.StaticPart ajc$tjp_2;
        private static JoinPoint.StaticPart ajc$tjp_3;
        private static JoinPoint.StaticPart ajc$tjp_4;
        private static JoinPoint.StaticPart ajc$tjp_5;
        private static JoinPoint.StaticPart ajc$tjp_6;
        private static JoinPoint.StaticPart ajc$tjp_7;
        private static JoinPoint.StaticPart ajc$tjp_8;
        private static JoinPoint.StaticPart ajc$tjp_9;
        private static JoinPoint.StaticPart ajc$tjp_10;
        private static JoinPoint.StaticPart ajc$tjp_11;
        private static JoinPoint.StaticPart ajc$tjp_12;
        private static JoinPoint.StaticPart ajc$tjp_13;
        private static JoinPoint.StaticPart ajc$tjp_14;
        private static JoinPoint.StaticPart ajc$tjp_15;
        private static JoinPoint.StaticPart ajc$tjp_16;
        private static JoinPoint.StaticPart ajc$tjp_17;
        private static JoinPoint.StaticPart ajc$tjp_18;
        private static JoinPoint.StaticPart ajc$tjp_19;
        private static JoinPoint.StaticPart ajc$tjp_20;
        private static JoinPoint.StaticPart ajc$tjp_21;
        private static JoinPoint.StaticPart ajc$tjp_22;
        private static JoinPoint.StaticPart ajc$tjp_23;
        private static JoinPoint.StaticPart ajc$tjp_24;
        private static JoinPoint.StaticPart ajc$tjp_25;
        private static JoinPoint.StaticPart ajc$tjp_26;
        private static JoinPoint.StaticPart ajc$tjp_27;
        private static JoinPoint.StaticPart ajc$tjp_28;
        private static JoinPoint.StaticPart ajc$tjp_29;
        private static JoinPoint.StaticPart ajc$tjp_30;
        private static JoinPoint.StaticPart ajc$tjp_31;
        private static JoinPoint.StaticPart ajc$tjp_32;
        private static JoinPoint.StaticPart ajc$tjp_33;
        private static JoinPoint.StaticPart ajc$tjp_34;

        /**
         * Builds the static join point descriptors for the members of this iterator.
         */
        // Join points that ajc$preClinit assigns below.
        private static JoinPoint.StaticPart ajc$tjp_35, ajc$tjp_36, ajc$tjp_37, ajc$tjp_38, ajc$tjp_39, ajc$tjp_40;

        static {
            ajc$preClinit();
        }

        private static void ajc$preClinit() {
            // Each ajc$tjp field stays null until this method assigns it. The factory stamps every
            // descriptor with this file name and with ADUSNIterator as the owning class, so these
            // descriptors report against the iterator, not the outer connector.
            Factory factory = new Factory("ADLDAPConnector.java", ADUSNIterator.class);
            // The last makeSJP argument is the source line reported for the join point. The
            // constructor lists the enclosing ADLDAPConnector first as this$0 because
            // ADUSNIterator is an inner, non-static class and needs an outer instance. The
            // declaring type uses the $ form that Class.getName returns for nested classes.
            ajc$tjp_0 = factory.makeSJP("constructor-execution",
                    factory.makeConstructorSig("1", "branobex.connector.ADLDAPConnector$ADUSNIterator",
                    "branobex.connector.ADLDAPConnector:branobex.object.Schema:branobex.object.Filter:java.util.Map",
                    "this$0:schema:filter:ops", ""), 12128);
            // The modifier argument is read as hexadecimal: "1" is public, "4" is protected, and
            // "1002" is 0x1000 | 0x2, meaning private plus synthetic. Every lambda$ entry below
            // uses "1002".
            ajc$tjp_1 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "init", "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "",
                    "branobex.connector.ConnectorException", "void"), 12149);
            // Field indices follow the text order of their numbers, so tjp_10 through tjp_19 are
            // assigned between tjp_1 and tjp_2. An index says nothing about where its member sits
            // in the class, so find a member here by its signature rather than by counting.
            ajc$tjp_10 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$29",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "rootDN", "",
                    "java.lang.Object"), 12370);
            // Parameter types and parameter names are colon-separated lists that pair up by
            // position, so "java.lang.String:java.lang.String" goes with "rootDN:changeNumber".
            // Changing one list without the other misnames the parameters in the descriptor. An
            // empty string means no parameters or no declared exceptions.
            ajc$tjp_11 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$28",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String:java.lang.String",
                    "rootDN:changeNumber", "", "java.lang.Object"), 12367);
            ajc$tjp_12 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$27",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "branobex.object.Schema", "schema", "",
                    "java.lang.Object"), 12347);
            ajc$tjp_13 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$26",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12345);
            ajc$tjp_14 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$25",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12337);
            ajc$tjp_15 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getHighestChangeNumber$24",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "domainName", "",
                    "java.lang.Object"), 12324);
            ajc$tjp_16 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getHighestChangeNumber$23",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String:java.lang.String",
                    "domainName:changeNumber", "", "java.lang.Object"), 12321);
            ajc$tjp_17 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getHighestChangeNumber$22",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "domainName", "",
                    "java.lang.Object"), 12318);
            ajc$tjp_18 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$hasNext$21",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12304);
            ajc$tjp_19 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$hasNext$20",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12301);
            // getDeltaObject is protected ("4"), unlike the public iterator members init, hasNext,
            // next and close, which use "1".
            ajc$tjp_2 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("4", "getDeltaObject", "branobex.connector.ADLDAPConnector$ADUSNIterator",
                    "javax.naming.directory.SearchResult", "sr", "", "branobex.object.ResourceObject"), 12162);
            ajc$tjp_20 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$19",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.Exception", "e", "",
                    "java.lang.Object"), 12293);
            ajc$tjp_21 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$18",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12288);
            // uSNChanged is recorded as an int parameter, while the change numbers in the
            // saveLastChangeNumber and getHighestChangeNumber lambdas are recorded as String.
            ajc$tjp_22 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$17",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "int", "uSNChanged", "", "java.lang.Object"),
                    12284);
            ajc$tjp_23 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$16",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12280);
            ajc$tjp_24 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$15",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "targetDN", "",
                    "java.lang.Object"), 12277);
            ajc$tjp_25 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$14",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12271);
            ajc$tjp_26 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$13",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String:java.lang.Exception",
                    "targetDN:e", "", "java.lang.Object"), 12267);
            ajc$tjp_27 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$12",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "targetDN", "",
                    "java.lang.Object"), 12263);
            ajc$tjp_28 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$11",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "loggingSObjectGUID", "",
                    "java.lang.Object"), 12249);
            ajc$tjp_29 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$10",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12235);
            ajc$tjp_3 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "hasNext", "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "",
                    "", "boolean"), 12299);
            ajc$tjp_30 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$9",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String:int", "targetDN:uSNChanged",
                    "", "java.lang.Object"), 12227);
            ajc$tjp_31 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$8",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "targetDN", "",
                    "java.lang.Object"), 12218);
            ajc$tjp_32 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$7",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "loggingSObjectGUID", "",
                    "java.lang.Object"), 12216);
            ajc$tjp_33 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$6",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "loggingSObjectGUID", "",
                    "java.lang.Object"), 12211);
            ajc$tjp_34 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$5",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "targetDN", "",
                    "java.lang.Object"), 12208);
            ajc$tjp_35 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$4",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.Exception", "e", "",
                    "java.lang.Object"), 12202);
            ajc$tjp_36 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$3",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12199);
            ajc$tjp_37 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$2",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.String", "targetDN", "",
                    "java.lang.Object"), 12183);
            ajc$tjp_38 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$getDeltaObject$1",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "javax.naming.directory.SearchResult", "sr",
                    "", "java.lang.Object"), 12166);
            ajc$tjp_39 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$init$0", "branobex.connector.ADLDAPConnector$ADUSNIterator",
                    "", "", "", "java.lang.Object"), 12156);
            // getHighestChangeNumber is the only member here that declares two exceptions,
            // GeneralException and ConnectorException, written colon-separated like the
            // parameters. It is recorded as returning a HashMap.
            ajc$tjp_4 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "getHighestChangeNumber",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "",
                    "branobex.tools.GeneralException:branobex.connector.ConnectorException", "java.util.HashMap"),
                    12312);
            // Static initialization carries modifier "8", which is static, and line 0 because it
            // is not tied to a single source line.
            ajc$tjp_40 = factory.makeSJP("staticinitialization",
                    factory.makeInitializerSig("8", "branobex.connector.ADLDAPConnector$ADUSNIterator"), 0);
            // saveLastChangeNumber takes the Schema and returns void. Its lambdas, tjp_8 through
            // tjp_14, take rootDN, changeNumber, schema or an Exception, and they are indexed out
            // of source-line order.
            ajc$tjp_5 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "saveLastChangeNumber",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "branobex.object.Schema", "schema", "",
                    "void"), 12332);
            ajc$tjp_6 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "next", "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "",
                    "java.lang.Object"), 12387);
            ajc$tjp_7 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "close", "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "",
                    "void"), 12391);
            ajc$tjp_8 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$31",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "java.lang.Exception", "e", "",
                    "java.lang.Object"), 12382);
            ajc$tjp_9 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1002", "lambda$saveLastChangeNumber$30",
                    "branobex.connector.ADLDAPConnector$ADUSNIterator", "", "", "", "java.lang.Object"), 12380);
        }
    }

	protected class RecycleBinIterator extends LDAPConnector.ContainerIterator {

		Map<String, Object> _options = null;
		LdapContext _ctx;
		NamingEnumeration<SearchResult> _resultSet = null;
		ArrayList<String> _containerList = new ArrayList<String>();
		LdapContext _currentContext = null;
		String _currentrootDN = null;
		SearchControls _searchControl = null;
		Schema _schema = null;
		SearchResult _currentSearchResult = null;
		
		

		/**
		 * This object will be constructed from ADLDAP connector.
		 * 
		 */

		public RecycleBinIterator(Schema schema, LdapContext ctx, String baseDN, Map<String, Object> ops,
				ArrayList<String> containerList) throws ConnectorException, GeneralException, IOException, NamingException {
			super(schema, ctx, null, null, null);
			this._options = ops;
			_ctx = ctx;
			_schema = schema;
			_containerList = containerList;
			this._currentContext = ctx;
			_currentrootDN = baseDN;
			
		}

		@Override
		public void init() {

			_log.info(() -> get_requestID() + " Initializing RecycleBinIterator");
			// Subtree scope, no count or time limit, all attributes returned, and result objects
			// included.
			_searchControl = new SearchControls(SearchControls.SUBTREE_SCOPE, Integer.MAX_VALUE, 0, null, true, false);
		}

		public NamingEnumeration<SearchResult> getResult(String baseDN, LdapContext ctx) {

			NamingEnumeration<SearchResult> searchResult = null;

			try {
				String searchFilter = null;

			
				String objectType = getObjectType();
				if ("Group".equalsIgnoreCase(objectType)) {
					// Only deleted objects that are not yet recycled are returned.
					searchFilter = "(&(objectClass=group)(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				} else {
					// Computer objects also carry objectClass user, so they are excluded
					// explicitly.
					searchFilter = "(&(objectClass=user)(!(objectClass=computer))(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				}

				// JNDI returns these attributes as byte arrays instead of strings.
				ctx.addToEnvironment("java.naming.ldap.attributes.binary",
						ATTR_OBJECT_GUID + " " + ATTR_OBJECT_SID);

				Name name = getCompositeName(baseDN, ctx);

				searchResult = search(ctx, name, searchFilter, _searchControl);
			} catch (Exception e) {
				_log.error(() -> get_requestID() + " Error occurred in RecycleBinIterator" + e.getMessage(), e);
			}
			// Returns null on any failure, and hasNext() then reports no more elements.
			return searchResult;

		}

		@Override
		public boolean hasNext() {
			getADApplicationConfig().updateLogContextWithSensitiveData();
			boolean found = false;
			try {
				// The search runs once per iterator, on the first hasNext().
				if (_resultSet == null) {
					_resultSet = getResult(_currentrootDN, _currentContext);
				}
				// Skip deleted objects whose last known parent is not in one of the configured containers
				if ((_resultSet != null) && (_resultSet.hasMoreElements())) {
					// Each call reads results until one matches and keeps it for next(), so call
					// hasNext() exactly once before each next(); a second call moves past the
					// pending object.
					while (_resultSet != null && _resultSet.hasMoreElements()) {
						_currentSearchResult = _resultSet.next();
						javax.naming.directory.Attributes attrs = _currentSearchResult.getAttributes();
						String lastknownParent = getSingleLDAPAttrValue(attrs,
								ATTR_LAST_KNOWN_PARENT);
						// A match is a case-insensitive substring test on lastKnownParent, so a
						// container "OU=A" also matches a parent "OU=AB,DC=x".
						for(int i = 0; i<_containerList.size();i++)
						{
							String ouName = _containerList.get(i);
						if (lastknownParent.toLowerCase().contains(ouName.toLowerCase())) {
							return found = true;
						}
						}

					}
				}
			}
			catch (Exception e) {
				_log.error(() -> get_requestID() + " Error occurred in RecycleBinIterator hasNext()" + e.getMessage(), e);
			}
			return found;

		}

		@Override
		public ResourceObject next() {

			ResourceObject obj = null;

			try {
				// Returns null when hasNext() left no pending result, or on any error.
				if (_currentSearchResult != null) {
					javax.naming.directory.Attributes attrs = _currentSearchResult.getAttributes();
					Map attributesMap = buildAttributes(null, _schema, attrs);
					String objectGuid = (String) attributesMap.get("objectguid");
					// A principal name is derived only when it is absent and both sAMAccountName
					// and DN are present.
					if (!attributesMap.containsKey(ATTR_MSDS_PRINCIPAL_NAME)) {
						String samAccountName = (String) attributesMap.get(ATTR_SAMACCOUNT_NAME);
						String dn = (String) attributesMap.get(ATTR_DN);
						if (samAccountName != null && dn != null) {
							String msdsPrincipalName = ADUtil.getMSDSPrincipalName(dn, samAccountName);
							attributesMap.put(ATTR_MSDS_PRINCIPAL_NAME, msdsPrincipalName);
						}
					}
					obj = defaultTransformObject(_schema, attributesMap, true);
					String distinguishedName = Util.otos(attributesMap.get("distinguishedName"));
					if (Util.isNotNullOrEmpty(distinguishedName)) {
						obj.setIdentity(distinguishedName);
					}
					// Objects without a GUID are not marked restorable.
					if (Util.isNotNullOrEmpty(objectGuid)) {
						obj.setUuid(objectGuid);
						obj.setAttribute(ATTR_IIQ_RESTORABLE, true);
					}
					// Cleared so that a repeated next() without hasNext() returns null instead of
					// the same object.
					_currentSearchResult = null;
					obj = processROForIDN(obj);
				}
			}
			catch (Exception e) {
				_log.error(() -> get_requestID() + " " + e.getMessage() + " ", e);
				obj = null;
			}
			return obj;
		}

		@Override
		public void close() {

			if (_resultSet != null) {
				try {

					_resultSet.close();
					_currentrootDN = null;
					_currentContext = null;
				} catch (NamingException e) {

					_log.error(() -> get_requestID() + " Error occurred while closing iterator of RecyclebinObject" + e.getMessage(), e);
				}
				_resultSet = null;
			}
		}
	}

	// Iterator that never returns any object
	public class EmtpyCloseableIterator<ResourceObject> implements CloseableIterator
	{
		public EmtpyCloseableIterator()
		{
		}

		@Override
		public boolean hasNext()
		{
			return false;
		}

		@Override
		public Object next()
		{
			// Returns null instead of throwing, since hasNext is always false.
			return null;
		}

		@Override
		public void close()
		{
		}
	}


    protected class ADLDAPIterator extends LDAPConnector.LDAPIterator {
		Hashtable<String,Object> 			_env;
		boolean 							_manageRecycleBin;
		Map<String, LdapContext> 			_domainContextMap;
		private Map<String, LdapContext> 	domainSettingContextMap;
		ArrayList<String> 					_containerList;
		boolean								_isDomainSettingDefined;
		String      		   			   	_strPrincipalName;
		boolean                     		_twoPhaseDeltaAgg;
		Schema								_schema;
		
		private Map<String, ForestStats> _forestStatsMap;
		private boolean isGroupNativeIdentityGUID;
		
		public Map<String, ForestStats> get_forestStatsMap()
		{
			return _forestStatsMap;
		}
		public void set_forestStatsMap(Map<String, ForestStats> _forestStatsMap)
		{
			this._forestStatsMap = _forestStatsMap;
		}
		
		
		public ADLDAPIterator(Schema schema, LdapContext ctx, Filter filter, Map<String, Object> opts, boolean manageRecyclebin)
		{
			super(schema, ctx, filter, opts);

			_env 						= null;
			_manageRecycleBin 			= false;
			_domainContextMap  			= new HashMap<String, LdapContext>();
			domainSettingContextMap  	= new HashMap<String, LdapContext>();
			_containerList	   			= new ArrayList<String>();
			_isDomainSettingDefined		= false;
			_strPrincipalName			= "";
			_twoPhaseDeltaAgg = false;
			_schema = getSchema();
			isGroupNativeIdentityGUID = false;
			
    		_manageRecycleBin = manageRecyclebin ;
			
			_twoPhaseDeltaAgg = Util.getBoolean(opts, "twoPhaseDeltaAgg");

		}
		
		public boolean isGroupNativeIdentityGUID()
		{
			return this.isGroupNativeIdentityGUID;
		}
		
		public void setGroupNativeIdentityGUID(boolean isGroupNativeIdentityGUID)
		{
			this.isGroupNativeIdentityGUID = isGroupNativeIdentityGUID;
		}
		
		/**
		 * The extended DN control is added only when group native identity is a GUID, and a null
		 * context is ignored. On failure the cause is only logged, and the caller gets a generic
		 * ConnectorException.
		 */
		private void addExtendedDNRequestControl(LdapContext ctx) throws ConnectorException {
			if (null != ctx) {
				if (isGroupNativeIdentityGUID()) {
					List<Control> controlList = new ArrayList<Control>();
					Control extendedDNControl;
					try {
						extendedDNControl = ExtendedDN.getExtendedDNControl();
						controlList.add(extendedDNControl);
						ADUtil.addControlsToTheLDAPContext(ctx, controlList);
					} catch (Exception e) {
						_log.warn(() -> get_requestID() + " Failed to add extended DN control to the request " + e.getMessage());
						throw new ConnectorException("Fatal: Internal Execution Error! Failed to add extended DN control to the request");
					}

				}
			}
		}
		
		/**
		 * Removes the msDS-PrincipalName leaf and keeps its value, and LDAP-escapes the value of
		 * every other leaf. Every child must be a LeafFilter with a String value, because the
		 * casts allow nothing else.
		 */
		private void updateFilter()
		{
			if (_filter != null && _filter instanceof Filter.CompositeFilter)
			{
				Filter.CompositeFilter filter = (Filter.CompositeFilter)_filter ;
				List children = new ArrayList();
				_strPrincipalName = "";
				for (Filter f : filter.getChildren())
				{
					Filter.LeafFilter lf = (Filter.LeafFilter)f;
					if (lf.getProperty().toLowerCase().contains(ATTR_MSDS_PRINCIPAL_NAME.toLowerCase()) ) {
						_strPrincipalName = (String)lf.getValue();
					} else {
						String strAccountName = escapeLDAPSearchFilter((String)lf.getValue()); 
						_log.debug(() -> get_requestID() + " UpdateFilter - Account name after escaping special characters - " + strAccountName);
						lf.setValue(strAccountName);
						children.add(lf);
					}	
				}
				if ( Util.isNotNullOrEmpty(_strPrincipalName) && _strPrincipalName.contains("\\") && !_strPrincipalName.toLowerCase().contains("dc=")  )
				{
					// The regex splits on a single backslash, so "CORP\jdoe" gives ["CORP",
					// "jdoe"]. Only element 1 is used, so "A\B\C" searches for "B".
					String[] sAMAccountName = _strPrincipalName.split("\\\\");
					if ( sAMAccountName != null && sAMAccountName.length > 1 )
					{
						if ( Util.isNotNullOrEmpty(sAMAccountName[1]) )
						{
							String strUsersAMName = escapeLDAPSearchFilter(sAMAccountName[1]);
							_log.debug(()-> get_requestID() + " User's sAMAccountName : "  + strUsersAMName);
							
							Filter newSAMAccountFilter = new Filter.LeafFilter(Filter.LogicalOperation.EQ, ATTR_SAMACCOUNT_NAME, strUsersAMName);
							// The sAMAccountName filter replaces all other remaining children.
							children.clear();
							children.add(newSAMAccountFilter);
						}
					}
				}else {
					// Any other principal-name form is discarded, and its leaf stays out of the
					// filter.
					_strPrincipalName = "";
				}
				filter.setChildren(children);
			}
		}
    	
    	
    	@Override
    	public branobex.object.ResourceObject next()
    	{   		
    		branobex.object.ResourceObject ro = super.next();
    		
    		//Cache last Identity Sent
    		if ( null != ro)
    			_lastSentRoIdentity = ro.getIdentity();
    		return processROForIDN(ro);
    	}

        /**
         * Walks through the container iterators, skipping objects whose principal name
         * does not match when a principal name is set.
         *
         * @return True if there are more objects, false if not.
         */
        @Override
        public boolean hasNext() {
            String partitionName = null;
            boolean hasNext = false;
            ContainerIterator it = null;
            // The log context is refreshed on every call, because each call may process objects
            // from a different container.
            getADApplicationConfig().updateLogContextWithSensitiveData();

            // The first call opens the first container lazily and stamps its start time, which
            // calculatePartitionTimeInHasNext later reads.
            if (_currenContainerIterator == null) {
                it = getIterator();
                if (it != null) {
                    setCurrenContainerIterator(it);
                    _currenContainerIterator.setAggStartTimeStamp();
                }

            }

            it = _currenContainerIterator;

            while (it != null && !hasNext) {
                try {
                    hasNext = it.hasNext();
                    // If principalname is not empty, continue fetching if we dont find a match for them
                    if (!Util.isNullOrEmpty(_strPrincipalName)) {
                        // Objects are consumed through next() until one's principal name matches
                        // ignoring case. An object without the attribute throws here, and the
                        // catch below records the error and ends the current container.
                        while (hasNext) {
                            branobex.object.ResourceObject obj = this.next();
                            String strPrincipalName = (String) obj.getAttribute(ATTR_MSDS_PRINCIPAL_NAME);
                            if (strPrincipalName.toLowerCase().equals(_strPrincipalName.toLowerCase())) {
                                break;
                            }
                            hasNext = it.hasNext();
                        }

                    }
                } catch (Exception ex) {
                    _log.error( () -> get_requestID() + " Exception occurred in ADLPDAIterator#hasNext: ",  ex);
                    this.collateErrors(ex);
                    hasNext = false;
                }

                if (!hasNext) {
                    // The first partition context found is kept for the rest of this call. Without
                    // partitioning it is replaced below by the container's base DN.
                    partitionName = (partitionName == null) ? _currenContainerIterator.getPartitionContext() : partitionName;
                    if (!isPartitionedAggregation() && _currenContainerIterator != null) {
                        /**
                         * We want to capture the search DN when container partitioning is not enabled.
                         */
                        partitionName = "DN:" + _currenContainerIterator._baseDn;
                    }
                    // Partition timing is gathered only for the account schema while data analysis
                    // is enabled. The stats map is created on first use.
                    if ( "account".equals(_schema.getObjectType())&& getUtility().isDataAnalysisPhaseEnabled()) {
                        if (_forestStatsMap == null) {
                            _forestStatsMap = new HashMap<>();
                        }
                        calculatePartitionTimeInHasNext(partitionName);
                    }

                    /** Close the iterator and get a new one */
                    it.close();
                    // The current iterator is cleared before the next container is opened. The
                    // loop then continues on that container until an object is found or no
                    // containers remain.
                    _currentIterator = null;
                    it = getIterator();
                    if (it != null) {
                        setCurrenContainerIterator(it);
                        _currenContainerIterator.setAggStartTimeStamp();
                    }
                } else {
                    // This counts each true result per container. The count is passed to
                    // calculateAndStorePartitionTime when the container ends.
                    _currenContainerIterator._totalObjectsAggreated++;
                }
            }

            /** finally we ran out of containers */
            if (!hasNext && !checkForMoreContainerIterator()) {
                /** Run the post aggregation tasks */
                finishContainerAggregation(partitionName);
            }
            // This runs on every false result while the flag is set, not only after the final
            // container.
            if (!hasNext && _doStatsOnCompletionOfHasNext && "account".equals(_schema.getObjectType())) {
            	dataAnalysis();
            }
            return hasNext;
        }

        private void calculatePartitionTimeInHasNext(String partitionName){
                String forestName = null;
                DateTime containerStartTime = _currenContainerIterator.getAggStartTimeStamp();
                String domainDN = getDomainDNFromSearchDN(_currenContainerIterator._baseDn);
                DomainConfig domainConfObject = getADApplicationConfig().getDomainConfigFromDomainDN(domainDN);

                if (domainConfObject != null) {
                    forestName = domainConfObject.getForestName();
                    // Timing is stored only when both the partition and forest names are known.
                    if (Util.isNotNullOrEmpty(partitionName) && Util.isNotNullOrEmpty(forestName)) {
                        calculateAndStorePartitionTime(_forestStatsMap, partitionName, forestName, _currenContainerIterator._totalObjectsAggreated, containerStartTime,false);
                    }
                } else {
                    _log.warn(() -> get_requestID() + " Domain configuration not found for the domain : " + domainDN + " while doing data analysis in the hasNext");
                }


        }

        private void finishContainerAggregation(String partitionName) {
            // Errors collected in hasNext fail the aggregation only once all containers are
            // exhausted, and errorCount is zeroed first.
            if (_aggErrors != null) {
                errorCount = 0;
                throw new RuntimeException(_aggErrors.toString());
            }

            StringBuilder aggrCompleteBuilder = new StringBuilder();
            aggrCompleteBuilder.append(get_requestID()).append(" Aggregation completed");
            if (Util.isNotNullOrEmpty(partitionName)) {
                aggrCompleteBuilder.append(" for partition: ").append(partitionName);
            }
            aggrCompleteBuilder.append(", Processing post aggregation tasks");
            _log.info(() -> aggrCompleteBuilder.toString());

            /** storing the partition statistics in the membership store */
            if (getUtility().isDataAnalysisPhaseEnabled() && "account".equals(_schema.getObjectType())) {
                ADMembershipCache membershipStore = getUtility().groupMembershipStore();
                if (membershipStore != null) {
                    try {
                        // A failure to store statistics is logged at info level and does not fail
                        // the aggregation.
                        membershipStore.addParitionStatistics(partitionName, _forestStatsMap);
                    } catch (ConnectorException e) {
                        _log.info(() -> get_requestID() + " Exception occurred while storing aggregation statistics for the partition" + partitionName + " " + e.getMessage());
                    }
                }
            }

            // Persist the delta aggregation cookies in the connector state
            if (null != cookieMap) {
                _log.debug(() -> get_requestID() + " Updating cookie information");
                setConnectorState("deltaAggregation", cookieMap);
                saveConnectorState();
            }
            // The last change number is saved only when at least one highest change number was
            // recorded.
            if (null != _adUSNIterator && _uSNChangeHighestChangeNumMap != null && _uSNChangeHighestChangeNumMap.size() > 0) {
                _adUSNIterator.saveLastChangeNumber(_schema);
            }

            // Mark an IDN app as V2 in the connector state after aggregation completes
            if (isIDN() && !isV2App()) {
                setConnectorState("ADAppVersion", "V2");
                saveConnectorState();
            }
        }

        /**
         * Like Iterator we need to perform some funky initialization in a special method.
         * Since we're just iterating over the same schema, it isn't necessary
         * to create separate copies of all of this state, we only need enough
         * to keep track of the child iterators that we spawn for each search DN.
         */
        @Override
        public void init(String partitionCtx) throws ConnectorException {
            try {
            _log.debug( () -> get_requestID()+ " Initializing ADLDAPIterator object");

            // set control to add partitions for users
            boolean autoPartioning = getApplication().getBooleanAttributeValue("allowAutoPartitioning");

            // Partition names for data analysis are collected only in a non-partitioned
            // aggregation. In that case the list is non-null and is filled while containers are
            // built.
            boolean isDataAnalysisEnabledForNonPartitionedAgg = !isPartitionedAggregation && getUtility().isDataAnalysisEnabled();
            List<SearchDNConfig> contactBaseDNs = getADApplicationConfig().getContactSearchDN();
            boolean useAccountScopeForContacts = getApplication().getBooleanAttributeValue("useAccountScopeForContact");
            // Configured contact search DNs get their own container iterators with a contact-only
            // filter, so the account filter must not also pull in contacts.
            if(!Util.isEmpty(contactBaseDNs)) {
                useAccountScopeForContacts = false;
            }


                List<SearchDNConfig> msaGMSABaseDns = getADApplicationConfig().getMSASearchDN();
            List<String> userPartitionsList = null;
            String newFilter = null;
            String newContactFilter = null;
            String MSAgMSANewFilter = null;

            if(isDataAnalysisEnabledForNonPartitionedAgg){
                userPartitionsList = new ArrayList<String>();
            }

            // When the group schema uses a GUID native identity, each container context gets the
            // extended DN request control.
            if(ADUtil.isNativeIdentityGUID(getApplication().getSchema("group"))) {
                setGroupNativeIdentityGUID(true);
            }
            if(_filter == null) {
                newFilter = (String)getSchemaConfig(_schema, "iterateSearchFilter");
                if(newFilter == null) {
                    // Build a complex filter that pulls up all object classes
                    // that contribute to this schema.
                    String nativeType = _schema.getNativeObjectType();
                    // The default filter is derived from the native object type, so without one no
                    // search string can be built.
                    if(nativeType == null) {
                        throw new ConnectorException("Unable to generate search string because native type is null");
                    }
                    newFilter = buildDefaultFilterString(nativeType);
                        // For user schema, need to search for the contact objects as well as user objects. Both of them are of different types of objects and have different set of attributes.
                    if(isUserType(nativeType)) {
                        if(useAccountScopeForContacts) {
                            newFilter = buildDefaultFilterString(nativeType,"both");
                        }
                        if(!Util.isEmpty(msaGMSABaseDns)){
                            MSAgMSANewFilter = buildDefaultFilterString(nativeType,"msDS-GroupManagedServiceAccount");
                        }
                        if(!Util.isEmpty(contactBaseDNs)) {
                            newContactFilter = buildDefaultFilterString(nativeType,"contact");
                        }
                            
                    }
                }
            } else {
                // Convert the supplied filter into an LDAP search string
                updateFilter();
                // A supplied filter is converted once here and then shared by every search DN.
                LDAPSearchFilterVisitor visitor = new LDAPSearchFilterVisitor();
                try {
                    _filter.accept(visitor);
                } catch (GeneralException e) {
                    throw new ConnectorException(e);
                }
                newFilter = visitor.getStringValue();
            }
            List<SearchDNConfig> createdSettings = getADApplicationConfig().getSchemaConfig(_schema);
            // Recycle bin is managed and this is not a partition, or is the recycle bin partition
            if(_manageRecycleBin && (partitionCtx == null || isPartitionForRecycleBin())) {

                // Add One rbin iterator object for recycle bin
                initRecyclebin();
                if(_iterators == null) {
                    _iterators = new Stack<>();
                }
                if(!Util.isEmpty(_domainContextMap)) {
                    for(Map.Entry<String, LdapContext> domainCtx : _domainContextMap.entrySet()) {
                        if(domainCtx !=null && domainCtx.getValue() != null) {
                                RecycleBinIterator rbinIterator =
                                        new RecycleBinIterator(_schema, domainCtx.getValue(), domainCtx.getKey(), _options,_containerList);
                                _iterators.push(rbinIterator);
                            }
                        }
                    }

                    if(partitionCtx!=null) {
                        return;
                    }
            }

                //If the ldap context map for the configured domains is missing or empty, create it from the domain settings.
                if(_domainSettingContextMap == null || _domainSettingContextMap !=null && _domainSettingContextMap.size() <= 0 ) {
                    _domainSettingContextMap = createDomainCtxMapFromDomainSetting(true);
                }
                
                _log.debug(() -> get_requestID()+ " Creating container objects using baseDN information");
                // Each call adds to the same iterator stack, so account, contact and gMSA
                // containers share one iteration.
                if(Util.size(createdSettings) > 0) {
                    createContainerObjectForSearchDNs(partitionCtx, autoPartioning, isDataAnalysisEnabledForNonPartitionedAgg, userPartitionsList, newFilter,createdSettings, false);
                }

                //If contact search DNs are configured, create additional ldap container objects for them.
                if(Util.isNotNullOrEmpty(newContactFilter) && !Util.isEmpty(contactBaseDNs)) {
                    createContainerObjectForSearchDNs(partitionCtx, autoPartioning, isDataAnalysisEnabledForNonPartitionedAgg, userPartitionsList, newContactFilter,contactBaseDNs, false);
                }

                //If gMSA search DNs are configured, create additional ldap container objects for them.
                if(Util.isNotNullOrEmpty(MSAgMSANewFilter) && !Util.isEmpty(msaGMSABaseDns)) {
                    createContainerObjectForSearchDNs(partitionCtx, autoPartioning, isDataAnalysisEnabledForNonPartitionedAgg, userPartitionsList, MSAgMSANewFilter,msaGMSABaseDns, true);
                }

            // Reached only after the recycle bin and every container list have been processed. No
            // iterator at all is an error, wrapped in a ConnectorException below.
            if (_iterators.empty())
                throw new GeneralException("No containers specified to iterate");

                if(isDataAnalysisEnabledForNonPartitionedAgg) {
                    //Stored the user partition (String format) into the map
                    getUtility().storePartitionNames("userPartitionsList", userPartitionsList);
                }
            } catch(Exception ex) {
                // Every failure, including configuration errors, leaves init as a
                // ConnectorException.
                _log.error( ()-> get_requestID()+ " Error occurred while initializing AD iterator : " + ex.getMessage());            
                throw new ConnectorException(ex);
            }
        }

        /**
         * Tells whether the current partition, taken from the options, is the recycle bin
         * partition.
         */
        private boolean isPartitionForRecycleBin() {
            
            // A partition is treated as the recycle bin partition only when the "partitionCtx"
            // option contains "RecycleBin Partition". A missing option gives false.
            return Util.getString(_options, "partitionCtx") == null ? false : Util.getString(_options, "partitionCtx").contains("RecycleBin Partition");
        }

        /**
        * Creates the container objects for the each search DN configured.
        * @param partitionCtx
        * @param autoPartioning
        * @param isDataAnalysisEnabledForNonPartitionedAgg
        * @param userPartitionsList
        * @param newFilter
        * @param createdSettings
        * @param isgMSATypeAccount
        * @throws ConnectorException
        * @throws GeneralException
        * @throws IOException
        * @throws NamingException
        */
        
        private void createContainerObjectForSearchDNs(String partitionCtx, boolean autoPartioning, boolean isDataAnalysisEnabledForNonPartitionedAgg,
                                                        List<String> userPartitionsList, String newFilter, List<SearchDNConfig> createdSettings, boolean isgMSATypeAccount) throws ConnectorException, GeneralException, IOException, NamingException {

            String primaryGroupSearchDn = null;
            Set<String> groupMembershipSearchDNs =null;
            String groupMembershipSearchFilter = null;
            Set<String> visitedSearchDn = new HashSet<>();
        
             _log.debug( () -> get_requestID()+ " Building iterator objects for multiple search DNs");
            if (_iterators == null) {
                _iterators = new Stack<>();
            }

            for(SearchDNConfig settings : createdSettings) {
                String schemaSearchDN = settings.getSearchDN();
                String filterToUse = "";
                String iterFilter = settings.getIterateSearchFilter();
                if(_filter == null) {
                    // For gMSA lists the per-DN filter narrows the gMSA filter instead of
                    // replacing it. For example, "cn=svc*" with "(x)" gives "(&(cn=svc*)(x))". For
                    // other lists a non-empty per-DN filter replaces the default filter outright.
                    if(Util.isNotNullOrEmpty(iterFilter) && isgMSATypeAccount) {
                        filterToUse = "(&(" + iterFilter+")"+newFilter+")";
                    } else if(Util.isNotNullOrEmpty(iterFilter)) { // If iterFilter is defined then it will override the default filter.
                        filterToUse = iterFilter;
                    } else{
                        filterToUse=newFilter;
                    }
                } else {
                    // A supplied filter replaces every per-DN filter, so each search DN is
                    // iterated once only, compared case-insensitively, so the same objects are not
                    // returned twice. The set is local to this call, so DNs are not checked
                    // against the contact or gMSA lists.
                    if(_filter!=null && visitedSearchDn.contains(schemaSearchDN.toLowerCase())) {
                        continue;
                    } else {
                        visitedSearchDn.add(schemaSearchDN.toLowerCase());
                    }
                    filterToUse=newFilter;
                }

                // With custom partitions, only the search DNs whose computed partition context
                // matches this partition, ignoring case, are iterated here. Auto partitioning
                // keeps every DN and narrows the filter further down.
                if(!autoPartioning && Util.isNotNullOrEmpty(partitionCtx) && !partitionCtx.equalsIgnoreCase(getPartitionContext(schemaSearchDN, filterToUse))) {
                    continue;
                }

                if(Util.isNotNullOrEmpty(_strPrincipalName)) {
                    String str[] = _strPrincipalName.split("\\\\");
                    String domainName = "DC="+str[0];
                    if(!schemaSearchDN.toLowerCase().contains(domainName.toLowerCase())) {
                        continue;
                    }
                }

                primaryGroupSearchDn = settings.getPrimaryGroupSearchDN();
                groupMembershipSearchDNs = settings.getGroupMembershipSearchDNs();
                groupMembershipSearchFilter = settings.getGroupMemberFilterString();
                
                // An empty or null set is logged as an empty string.
                String groupMembershipSrchDNs = Util.isEmpty(groupMembershipSearchDNs) ? "" : groupMembershipSearchDNs.toString();

                final String grpSearchLogMngString =  concatenateStrings("primaryGroupSearchDn : "+primaryGroupSearchDn,
                                                                         "groupMembershipSearchDNs : "+groupMembershipSrchDNs,
                                                                         "groupMembershipSearchFilter : "+groupMembershipSearchFilter);
                _log.debug( () -> get_requestID()+ " Additional search scope for "+schemaSearchDN+" "+grpSearchLogMngString);
                String scope = settings.getSearchScope();

                // Use utility method to get the search control
                SearchControls searchControl = getSearchControls(_schema.getObjectType(), _options);

                // Apply the scope configured for this search DN
                if(scope != null) {
                    searchControl = getSearchControls(_schema.getObjectType(), _options);
                    searchControl.setSearchScope(resolveScope(scope));
                }

                LdapContext iteratorContext = null;
                ContainerIterator ci = null;

                                if(!Util.isEmpty(_domainSettingContextMap)) { // get the context from domain setting map.
                    iteratorContext = getContextForDN(_domainSettingContextMap, schemaSearchDN);

                } else { // try creating the new context.
                    iteratorContext = connect();
                }

                // A search DN without a usable context is skipped with a warning rather than
                // failing the whole iterator.
                if(iteratorContext == null) {
                    _log.warn( () -> get_requestID()+ " Could not create Ldap context for : " + schemaSearchDN);
                    continue;
                }
                ci = new ContainerIterator(_schema, iteratorContext, schemaSearchDN,filterToUse, searchControl);

                if(isGroupNativeIdentityGUID) {
                    addExtendedDNRequestControl(iteratorContext);
                }
                ci.setSearchDNConfig(settings);
                ci.setPrimaryGroupSearchDn(primaryGroupSearchDn);
                ci.setGroupMembershipSearchDNs(groupMembershipSearchDNs);
                if(Util.isNotNullOrEmpty(groupMembershipSearchFilter)) {
                    ci.setGroupMembershipSearchFilter(groupMembershipSearchFilter);
                }
                modifyContainerIterator(ci, schemaSearchDN);
                // Effectively final copies for capture by the logging lambda.
                final String loggingSchemaSearch= schemaSearchDN;
                final String loggingfilterToUse = filterToUse;
                    _log.debug( () -> get_requestID()+ " Inserted Containeriterator object for "+loggingSchemaSearch + ";filter:" + loggingfilterToUse);
                // Outside a partition the iterator is pushed as is. With data analysis on, its
                // base DN is recorded as "DN:<baseDn>".
                if(!Util.isNotNullOrEmpty(partitionCtx)) {
                    _iterators.push(ci);

                    // Partition List and data analysis enabled
                    if(isDataAnalysisEnabledForNonPartitionedAgg) {
                        userPartitionsList.add("DN:"+ci._baseDn);
                    }
                    continue;
                }
                    //Add partition ctx to containeriterator obj.
                ci.setPartitionContext(partitionCtx);
                // Auto partitions share the same DNs, so the filter is narrowed to this partition.
                // Custom partitions keep the filter because they were already matched by DN above.
                if(autoPartioning) {
                    // Narrow the search filter to this partition.
                    ci.setSearchString(ADUtil.getLDAPFilterForPartition(filterToUse, partitionCtx));
                    _iterators.push(ci);
                } else {
                    // custom partitions. Add to the pushed iterator.
                    _iterators.push(ci);
                }
            }
        }

        /**
         * Used to initialize the ADLDAPIterator for delta aggregation requests.
         * @param ctrl the delta Control attached to every container iterator, may be null
         * @param startChangeNumber not used; the last saved change number is read for each domain
         * @param highestChangeNumber not used; the highest change number is looked up for each domain
         * @param deltaIterateMode the iteration mode to be used for delta aggregation, only USN_CHANGE is supported
         * @throws branobex.connector.ConnectorException
         */
        @Override
        public void initAsDeltaAggregator(Control ctrl, String startChangeNumber, String highestChangeNumber, DeltaIterationMode deltaIterateMode)
                throws ConnectorException {
            HashMap<String,ContainerIterator> deletedObjectsIteratorMap = new HashMap<String,ContainerIterator>();
            try {
                //Last saved change number for each domain
                HashMap<String, String> savedChangeNumberForDomain = readLastChangeNumber();
                String deletedObjectsFilterStr = null;

                //Only the USN change iteration mode is supported, any other mode fails the initialization.
                if (deltaIterateMode == DeltaIterationMode.USN_CHANGE){

                    //Initialize the container iterators.
                    init(null);

                    boolean containsDeletedObjectsContainer = false;
                    //For each containerIterator
                    for(ContainerIterator cIter: _iterators) {
                        // This default is replaced by the saved value for the domain before it is
                        // used.
                        String startingChangeNumber = "0";
                        String highestChangeNumberForDomain = null;
                        String iteratorBaseDn = cIter._baseDn;
                        // Several container base DNs can resolve to the same domain DN. Per-domain
                        // state is keyed by this value.
                        String domainName = getDomainDNFromSearchDN(iteratorBaseDn);
                        //Find the last change number and highest change number
                        if (!Util.isEmpty(savedChangeNumberForDomain)) {
                            startingChangeNumber = savedChangeNumberForDomain.get(domainName);
                            // The highestCommittedUSN is queried only while the map is empty. Once
                            // any domain has an entry, later domains are only looked up, and a
                            // domain without an entry is skipped.
                            if (Util.isEmpty(_uSNChangeHighestChangeNumMap)) {
                                highestChangeNumberForDomain = getHighestChangeNumber("highestCommittedUSN", cIter._dirContext);
                                if (Util.isNotNullOrEmpty(domainName))
                                    _uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), highestChangeNumberForDomain);
                            }
                            else {
                                highestChangeNumberForDomain = _uSNChangeHighestChangeNumMap.get(domainName.toLowerCase());
                                if (Util.isNullOrEmpty(highestChangeNumberForDomain)) {
                                    // Continuing here leaves this container iterator without the
                                    // delta filter, controls or delta initialization.
                                    _log.warn(()->{return get_requestID() + " Highest change number not found for " + domainName + ".Skipping " + iteratorBaseDn;});
                                    continue;
                                }
                            }
                            // These copies exist because the lambdas need effectively final
                            // values, and startingChangeNumber is reassigned below.
                            String loggingStartingChangeNumber = startingChangeNumber;
                            String loggingHighestChangeNumberForDomain = highestChangeNumberForDomain;
                            _log.info(()->{return get_requestID() + " Retrieving delta changes for " + domainName + " from " + loggingStartingChangeNumber + " to " + loggingHighestChangeNumberForDomain;});

                            //The last committed number supplied in the new filter is inclusive of the object with that change number.
                            //We need to increment the value so that the items that are truly beyond the last change number are retrieved.
                            int startChangeIndex = Util.atoi(startingChangeNumber);
                            // The saved number is inclusive in a ">=" filter, so it is raised by
                            // one. A saved 1000 with a highest of 1500 gives uSNChanged>=1001 and
                            // uSNChanged<=1500. This keeps the object that carried change 1000
                            // from coming back again.
                            startingChangeNumber = Util.itoa(startChangeIndex + 1);
                            //LDAPFilter String
                            String ldapFilterStr = new StringBuilder().append("(&(objectClass=")
                                    .append(_schema.getNativeObjectType()).append(")(")
                                    .append("uSNChanged").append(">=").append(startingChangeNumber)
                                    .append(")(").append("uSNChanged").append("<=").append(highestChangeNumberForDomain)
                                    .append("))").toString();
                            //LDAPFilter that needs to be applied to the deleted object container if it is present for the current domain. 
                            //The object class filter does not need to be specified.
                            deletedObjectsFilterStr = new StringBuilder().append("(&(uSNChanged>=").append(startingChangeNumber)
                                    .append(")(").append("uSNChanged").append("<=").append(highestChangeNumberForDomain)
                                    .append("))").toString();
                            // The delta range is ANDed onto the existing filter. In two phase mode
                            // the group membership filter is the base instead. With neither filter
                            // present, the range filter is used on its own.
                            if (!_twoPhaseDeltaAgg && Util.isNotNullOrEmpty(cIter._searchString)) {
                                cIter._searchString = "(&" + cIter._searchString + ldapFilterStr + ")";
                            } else if (_twoPhaseDeltaAgg && Util.isNotNullOrEmpty(cIter._groupMembershipSearchFilter)) {
                                cIter._searchString = "(&" + cIter._groupMembershipSearchFilter + ldapFilterStr + ")";
                            } else {
                                cIter._searchString = ldapFilterStr;
                            }
                            _log.debug(()->{return get_requestID() + " Initializing ContainerIterator:" + iteratorBaseDn + " with filter:" + ldapFilterStr;});


                            //Attach the Control passed in with all ContainerIterators
                            Control[] usnIterCtls = null;
                            if (null != ctrl) {
                                if(null != cIter._dirContext) {
                                    _log.debug(()->{return get_requestID() + " Found DeltaAgg control.";});
                                    //How many set per inner retriever (if any)?
                                    Control[] ldapIterCtls = cIter._dirContext.getRequestControls();
                                    if (null != ldapIterCtls) {

                                        _log.debug(()->{return get_requestID() + " Found existing LDAP controls";});
                                        //There already exist some controls in these cases they will have to be packed into the controls list that
                                        //needs to be attached to the iterator
                                        usnIterCtls = new Control[ldapIterCtls.length + 1];
                                        // i is declared outside the loop so that, after copying,
                                        // it equals ldapIterCtls.length. That is the free last
                                        // slot for the delta control.
                                        int i = 0;
                                        for ( ; i < ldapIterCtls.length; i++) {usnIterCtls[i] = ldapIterCtls[i];}
                                        //Add the delta control as well to the list of UsnChange specific controls
                                        usnIterCtls[i] = ctrl;
                                    } else {
                                        usnIterCtls = new Control[] {ctrl};
                                    }
                                    cIter._dirContext.setRequestControls(usnIterCtls);
                                    _log.debug(()->{return get_requestID() + " Attached all controls to LDAPContext";});
                                }
                            }

                            //Check if the iterator has a deletedObjects container search base and if a member of the deleted objects container already
                            //exists in the list of containers to iterate over. If not we attach one the iteration list using the USNChange filter
                            //calculated earlier.
                            String tmpDeletedObjContainer = "CN=Deleted Objects," + domainName;
                            // A configured container counts as the deleted objects container only
                            // when it is searched with subtree scope. At any other scope, a
                            // generated iterator is still added for the domain.
                            if(tmpDeletedObjContainer.equalsIgnoreCase(cIter._baseDn) && cIter._controls.getSearchScope() == SearchControls.SUBTREE_SCOPE) {
                                _log.debug(()->{return get_requestID() + " Deleted objects container for " + domainName + " already exists.";});
                                //If the deleted objects container has already been found remove the generated deleted objects iterator for the same domain.
                                if(deletedObjectsIteratorMap != null && deletedObjectsIteratorMap.containsKey(domainName)) {
                                    // An earlier container of the same domain may already have
                                    // generated an iterator. It is dropped here so the domain is
                                    // not searched twice.
                                    deletedObjectsIteratorMap.remove(domainName);
                                }
                                containsDeletedObjectsContainer = true;
                            }

                            //Initialize the current LDAPIterator
                            cIter.initAsDeltaAggregator(deltaIterateMode);

                            // Once containsDeletedObjectsContainer is set, it stays true for every
                            // later container in this loop. No deleted objects iterators are
                            // generated after that point.
                            if (!containsDeletedObjectsContainer){
                                tmpDeletedObjContainer = "CN=Deleted Objects,"+domainName;
                                String loggingTmpDeletedObjContainer = tmpDeletedObjContainer;
                                _log.info(()->{return get_requestID()+" Inserting deletedObjectsContainer:"+loggingTmpDeletedObjContainer;});
                                //Create the deleted objects container iterator with the correct filters and add it conditionally to the list of ContainderIterators.
                                //The need for this to be conditional is if a deleted objects container already exists through some other iterator with a subtree search.
                                SearchControls deletedObjSearchCtrl = new SearchControls();
                                deletedObjSearchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                                // Only one deleted objects iterator is created per domain.
                                if (!deletedObjectsIteratorMap.containsKey(domainName)) {
                                    // The generated iterator shares cIter's directory context, so
                                    // it carries the request controls attached above. Its filter
                                    // has no objectClass term, so deleted objects of any class
                                    // within the USN range are returned.
                                    ContainerIterator deletedObjectsIterator = new ContainerIterator(_schema, cIter._dirContext,
                                            tmpDeletedObjContainer, deletedObjectsFilterStr, deletedObjSearchCtrl);
                                    deletedObjectsIterator.initAsDeltaAggregator(DeltaIterationMode.USN_CHANGE);
                                    deletedObjectsIteratorMap.put(domainName,deletedObjectsIterator);
                                }
                            }
                        }else {
                            // With no saved change numbers at all, every container takes this
                            // branch. No iterator is then prepared for delta aggregation.
                            _log.warn(()->{return get_requestID()+" Last saved usnChange number not found for "+domainName+".Skipping "+iteratorBaseDn;});
                        }
                    }

                    //Append all the deleted objects containers to the main iteration.
                    if(!Util.isEmpty(deletedObjectsIteratorMap)) {
                        String domain;
                        // Generated iterators are pushed only after all configured containers are
                        // prepared. Their order among domains follows HashMap iteration, which is
                        // unspecified.
                        for (Iterator iter = deletedObjectsIteratorMap.keySet().iterator(); iter.hasNext(); ) {
                            domain = (String)iter.next();
                            // _iterators must be a Stack at runtime. Otherwise the cast fails and
                            // surfaces through the catch below.
                            if (_iterators != null) {
                                ((Stack) _iterators).push(deletedObjectsIteratorMap.get(domain));
                            }
                        }
                    }
                } else {
                    _log.warn(() -> { return get_requestID()+" Could not resolve deltaIterationMode."; });
                    throw new ConnectorException("Could not resolve deltaIterationMode.");
                }
            } catch(Exception e) {
                //Fail the aggregation
                _log.error(()->{return get_requestID()+" Error occurred in ADLDAPIterator.initAsDeltaAggregator(). Message:"+e.getMessage();},e);
                // Every failure, including the unsupported mode above, is rethrown as a new
                // ConnectorException that keeps only the message, not the cause.
                throw new ConnectorException(get_requestID()+" Error occurred in ADLDAPIterator.initAsDeltaAggregator(). Message:"+e.getMessage());
            }
        }
        
        // Reads the last saved change numbers, keyed by domain root DN
        @SuppressWarnings("unchecked")
        public HashMap<String, String> readLastChangeNumber() {
            _log.debug(() -> get_requestID() + " Within readLastChangeNumber()");
            HashMap<String, String> savedChangeNumberForDomain = null;
            HashMap<String, Object> savedObject = new HashMap<String, Object>();
            // This local is read from the options on every call and hides the field of the same
            // name; with it set, group aggregation reads the change number saved for users.
            boolean _twoPhaseDeltaAgg = Util.getBoolean(_options, "twoPhaseDeltaAgg");
            Object appObj = getApplication().getAttributeValue("deltaAggregation");
            if (appObj != null) {
                HashMap<String, Object> deltaMap = (HashMap<String, Object>) appObj;
                String searchObjectType = null;
                if ("account".equals(_schema.getObjectType())) {
                    searchObjectType = "change_saved_for_users";
                } else if ("group".equals(_schema.getObjectType())) {
                    if (_twoPhaseDeltaAgg) {
                        searchObjectType = "change_saved_for_users";
                    } else {
                        searchObjectType = "change_saved_for_groups";
                    }
                }
                // When the deltaAggregation attribute exists the result is a map, possibly empty;
                // without that attribute the method returns null.
                savedChangeNumberForDomain = new HashMap<String, String>();
                for (String rootDN : deltaMap.keySet()) {
                    savedObject = (HashMap<String, Object>) deltaMap.get(rootDN);
                    if (savedObject != null) {
                        // A key that is present but holds an empty string counts as not saved.
                        if (savedObject.containsKey(searchObjectType) && Util.isNotNullOrEmpty(((String) savedObject.get(searchObjectType)))) {
                            savedChangeNumberForDomain.put(rootDN, (String) (savedObject.get(searchObjectType)));
                        } else {
                            // searchObjectType is assigned more than once, so the lambda needs
                            // this effectively final copy.
                            String loggingSearchObjectType = searchObjectType;
                            _log.debug(() -> get_requestID() + " There is no " + loggingSearchObjectType + " found for " + rootDN + ".");
                        }
                    } else {
                        _log.debug(() -> get_requestID() + " No last saved uSNChange number found for " + rootDN + ".");
                    }
                }
            }
            return savedChangeNumberForDomain;
        }

        public void initRecyclebin() {
            try {
                _log.info(() -> get_requestID() + " Intializing recyclebin processing");
                _isDomainSettingDefined = isDomainSettingDefined();
                // Request control that includes deleted objects in search results
                Control[] ctls = {new GenericLDAPControl("1.2.840.113556.1.4.417")};
                List<SearchDNConfig> baseDns = getADApplicationConfig().getSchemaConfig(_schema);
                // The domain-setting contexts are built only once and reused on later calls.
                if (_isDomainSettingDefined && Util.isEmpty(domainSettingContextMap)) {
                    domainSettingContextMap = createDomainCtxMapFromDomainSetting(false);
                }
                if (Util.size(baseDns) > 0) {
                    for (SearchDNConfig settings : baseDns) {
                        String searchDN = settings.getSearchDN();
                        LdapContext ctx = null;
                        //Checking if search DN have corresponding domain setting or not.
                        String domainDN = ADUtil.lookupDNFromDomainCtxMap(domainSettingContextMap, searchDN);
                        // A search DN covered by a domain setting reuses that domain's context;
                        // any other gets a new connection, with its domain taken from the DN.
                        if (domainDN != null) {
                            ctx = domainSettingContextMap.get(domainDN);
                        } else {
                            domainDN = getDomainDNFromSearchDN(searchDN);
                            ctx = connect();
                        }
                        // The controls stay on the context, so every later search through it also
                        // returns deleted objects.
                        ctx.setRequestControls(ctls);
                        // A blank search or domain DN registers nothing, but its context already
                        // carries the controls.
                        if (Util.isNotNullOrEmpty(searchDN) && Util.isNotNullOrEmpty(domainDN)) {
                            initContainersAndDomainContext(searchDN, domainDN, ctx);
                        }
                    }
                } else {
                    // With no search DNs configured for the schema, its base DN is used instead.
                    LdapContext ctx = connect();
                    String baseDn = getBaseDN(_schema);
                    String domainName = getDomainDNFromSearchDN(baseDn);
                    ctx.setRequestControls(ctls);
                    if (Util.isNotNullOrEmpty(baseDn) && Util.isNotNullOrEmpty(domainName)) {
                        initContainersAndDomainContext(baseDn, domainName, ctx);
                    }
                }
            } catch (Exception e) {
                // The failure is only logged, so the iterator can go on with partly filled
                // container and context lists.
                _log.error(() -> get_requestID() + " Error occurred while initializing RecyclebinIterator: " + e.getMessage(), e);
            }
        }

        protected void initContainersAndDomainContext(final String searchDN, final String domainDN, final LdapContext ctx) {
            // Keys are stored without spaces and in lower case; lookups must normalize the same
            // way. A repeated domain keeps only its last context.
            final String searchDN1 = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
            final String domainDN1 = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
            _containerList.add(searchDN1);
            _domainContextMap.put(domainDN1, ctx);
        }

        public void close() {
            super.close();
            closeContextForDomains(_domainSettingContextMap);
            initiateRPCToDisposeShell();
            if (getResourceForestUtility() != null) {
                closeContextForDomains(getResourceForestUtility().getContextMap());
            }
            if (isIDN()) {
                try {
                    _log.info(() -> "Destroying the membership cache in iterator#close");
                    getUtility().destroyMembershipStore();
                } catch (Exception e) {
                    // A cache failure is only logged, so close still completes.
                    _log.error(() -> "Exception occurred while destroying the cache : " + e.getMessage());
                }
            }
        }		
	} // class ADLDAPIterator

    @SuppressWarnings("rawtypes")
    public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject>
    {

        // constants pertaining to attributes in application xml
        public static final String APP_ATTR_SKIP_GET_OBJ_IN_DELTA =
                "skipGetObjInMembershipDelta";
        public static final String CN_DEL_OBJ = "cn=deleted objects";
        private static final String ACCOUNT_SCOPE = "account_scope";
        private static final String CONTACT_SCOPE = "contact_scope";

        String _objectType = null;
        
        Set<String> _usersWithMembershipChanges = new HashSet<String>();

        Set<String> _domainDNs = new HashSet<String>();

        List<String> _errorList = new ArrayList<String>();

        public DirSyncIterator(Schema schema, Map<String, Object> options, boolean manageRecyclBin) {
            // Field initializers below run right after super(schema) returns and before the rest
            // of this body, so values assigned here are not overwritten by the declarations
            // further down.
            super(schema);

            _schema = schema;
            _options = options;
            _objectType = getObjectType();
            _guidAccountNativeId = ADUtil.isNativeIdentityGUID(schema);
            // The group schema's identity setting is read whatever object type this iterator
            // walks, so group references can be handled even during an account run.
            _guidGroupNativeIdentity = ADUtil.isNativeIdentityGUID(ADLDAPConnector.this.getApplication().getSchema("group"));
            // With null options every flag keeps its false default and the partition DN stays
            // null, so this becomes a plain, non-partitioned run.
            if (options!= null) {
                _twoPhaseDeltaAgg = Util.getBoolean(options, "twoPhaseDeltaAgg");
                _initializeDirSync = Util.getBoolean(options, "initializeDirSync");
                _groupMembershipPreload = Util.getBoolean(options, "GroupMembershipPerloading");
                _groupMemberDelta = Util.getBoolean(options,"GroupMembershipDelta");
                _partitionContextDN = Util.getString(options, "partitionCtx");
                _phaseName = Util.otos(options.get("phaseName"));
            }
            // The membership cache is fetched only for a membership delta with a non-empty
            // partition DN; otherwise cacheStoreForCookie stays null and must be checked before
            // use.
            if (_groupMemberDelta && Util.isNotNullOrEmpty(_partitionContextDN)) {
                cacheStoreForCookie = ADLDAPConnector.this.getUtility().groupMembershipStore();
            }
            _manageRecyclBin = manageRecyclBin;
            _disableContainerFilterForDelta = ADLDAPConnector.this.getBooleanAttribute("disableContainerFilterForDelta");
            _skipGetObjForMemChanges = ADLDAPConnector.this.getBooleanAttribute("skipGetObjInMembershipDelta");
            ADLDAPConnector._log.debug(() -> {return ADLDAPConnector.this.get_requestID()+ "skipGetObjInMembershipDelta"+ " = " + _skipGetObjForMemChanges; } );
            // equalsIgnoreCase is called on the literal, so a null object type simply skips the
            // primary group lookup instead of throwing.
            if ("account".equalsIgnoreCase(_objectType)) {
                _primaryGroupIdInSchema = ADLDAPConnector.this.primaryGroupLookup(schema);
            }
            
            // contacts delta only runs for a plain delta run with a configured contact search DN
            if ("account".equalsIgnoreCase(_objectType) && !_isDeltaPartitionAggregation && !_initializeDirSync && Util.isNullOrEmpty(_partitionContextDN) && !Util.isEmpty(ADLDAPConnector.this.getADApplicationConfig().getContactSearchDN())) {
                // This is decided once, here. Changing the outer partition flag or the options
                // after construction does not change whether contacts are processed.
                shouldProceedWithContactsDelta = true;
            }
        }
        
        List<String> _failedDomain = new ArrayList<String>();

        protected StringBuilder _aggErrors = null;
        
        private Map<String, String> iterateSearchFilterMap = new HashMap<String, String>();
        
        private Map<String, String> contactsIterateSearchFilterMap = new HashMap<String, String>(); 
        
        private Map<String, String> domainIterateSearchFilterMap = new HashMap<String, String>();
        
        Map<String,String> _deletedContainer = null;

        ArrayList<String> _containerList = new ArrayList<>();
        
        ArrayList<String> _contactsContainerList = new ArrayList<String>();
        
        boolean _isFspOnlyDomain = false;
        
        boolean shouldProceedWithContactsDelta = false;

        ArrayList<String> _accountContainerList = new ArrayList<>();

        Map<ExtendedDN, List<ExtendedDN>> _addUsersMembershipList = new HashMap<>();
        Map<ExtendedDN, List<ExtendedDN>> _removeUsersMembershipList = new HashMap<>();
        ResourceForestDeltaIterator _resourceForestDeltaIterator = null;

        Map<String, LdapContext> _contextMapToResolveSID = new HashMap<>();
        LdapContext _currentContext = null;

        String _currentrootDN = null;

        byte[] _cookie = null;
        Hashtable<String, Object> _env = null;
        HashMap<String, byte[]> _domainCookie  = new HashMap<>();
        HashMap<String, byte[]> _cookieMapOfGroupMemRun = new HashMap<>();

        public static final int MAX_VALUE = Integer.MAX_VALUE;

        public static final String COOKIES_FOR_USERS  = "users_cookie";
        public static final String COOKIES_FOR_GROUPS  = "groups_cookie";
        public static final String COOKIES_FOR_GROUP_MEMBERSHIP = "groupMembership_cookie";

        NamingEnumeration<SearchResult> _resultSet = null;

        SearchControls _sclt = null;

        String _searchFilter = "";
        String _contactSearchFilter = "";

		Schema _schema;
		
        boolean _isDomainSettingDefined = false;
        
        boolean _isCookieSaveTask = false;

        boolean _twoPhaseDeltaAgg = false;
        
        boolean _manageRecyclBin = false;
        
        boolean _closed = false;

        ArrayList<String> _groupMembershipOnlyDomain = new ArrayList<>();
        boolean _disableContainerFilterForDelta = false;
        boolean _groupMemberDelta = false;
        boolean _listMemberOfProcessing = false;
        boolean _listShadowAccountProcessing = false;
        boolean _primaryGroupIdInSchema = false;
        Map<String,Map<String,String>> _existingCookieMap = null;
        Map<String, Boolean> _processedDNs = new HashMap<>();
        Map<String,Object> _options;
        boolean _skipGetObjForMemChanges = false;

        String _partitionContextDN = null;
        boolean _groupMembershipPreload;
        String _phaseName= null;
        Set<String> accountSearchList;
        ADMembershipCache cacheStoreForCookie;
        RPCService _rpcService;
        boolean _guidAccountNativeId = false;
        boolean _guidGroupNativeIdentity = false;

        /**
         * This is a fixed byte encoding held per iterator instance. Changing these bytes changes
         * the value sent wherever this array is used.
         */
        private final byte[] ASN_ENCODED_VALUE_1 = new byte[] {
                0x30, 0x03, // SEQUENCE - 3 bytes
                0x02, 0x01, // INTEGER - 1 byte
                0x01        // Value
        };

        boolean _initializeDirSync = false;

        private boolean groupMemberDeltaInited = false;
        private boolean listMemberProcessingInited = false;
        private boolean rFMemberProcessingIntited = false;
        private boolean twoPhaseDeltaInited = false;
        private boolean accountDeltaAggregationInitied = false;
        private boolean contactsDeltaProcessing = false;

        /**
         * Overload with no RPC service. It delegates with a null rpcService.
         */
        public void init(Schema schema, String domainDN, String searchDN) throws ConnectorException {
            init(schema, domainDN, searchDN, null);
        }


        /**
         * Sets up a search for a single search DN within a domain. The result-size and attribute
         * settings here match the full-aggregation branch of init(Schema, RPCService).
         */
        public void init(Schema schema, String domainDN, String searchDN, RPCService rpcService) throws ConnectorException {
            _rpcService = rpcService;
            _log.debug(() -> get_requestID() + " Within DirSyncIterator.init(schema = " + schema.getName() + ", domainDN = " + domainDN + ", searchDN = " + searchDN + ")");

            try {
                _isCookieSaveTask = true;
                _isDomainSettingDefined = isDomainSettingDefined();
                List<String> returnAttributes = getReturnAttributes(schema);
                _searchFilter = (String) getSchemaConfig(_schema, "iterateSearchFilter");

                String[] returnAttributesArr = returnAttributes.toArray(new String[0]);
                String attrsFetch = getStringAttribute("attributesToFetchDirSync");

                if ((attrsFetch != null) && ("all".equalsIgnoreCase(attrsFetch))) {
                    // A null attribute array in SearchControls asks the server for every
                    // attribute, so "all" overrides the schema-derived list.
                    returnAttributesArr = null;

                }
                // In SearchControls a count limit of 0 means no limit, so this flag removes the
                // cap; otherwise the cap is Integer.MAX_VALUE. Both forms use time limit 0 (wait
                // without limit), return bound objects and do not dereference links.
                if (getBooleanAttribute("setMaxTimeAndCountLimitDirSync"))
                    _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, returnAttributesArr, true, false);
                else
                    _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, Integer.MAX_VALUE, 0, returnAttributesArr, true, false);

                initContainers(searchDN, domainDN);
            } catch (Exception e) {
                _log.warn(() -> get_requestID() + " " + e.getMessage());
            }
        }

        /**
         * Overload with no RPC service. It delegates with a null rpcService.
         */
        public void init(Schema schema) throws ConnectorException {
            init(schema, null);
        }

        /**
         * Sets up the iterator for every configured search DN. Its behaviour depends on
         * _initializeDirSync: true means full aggregation, which seeds cookies, and false means
         * delta, which requires cookies that already exist.
         */
        public void init(Schema schema, RPCService rpcService) throws ConnectorException {
            _rpcService = rpcService;
            _log.debug(() -> get_requestID() + " Initializing dirSync Iterator for delta");

            try {
                _isDomainSettingDefined = isDomainSettingDefined();
                List<SearchDNConfig> allSearchDN = null;
                List<String> returnAttributes = getReturnAttributes(schema);
                _searchFilter = (String) getSchemaConfig(_schema, "iterateSearchFilter");
                _contactSearchFilter = "(&(objectCategory=Person)(objectClass=Contact))";

                String[] returnAttributesArr = returnAttributes.toArray(new String[0]);
                // Only read custom dirsync attributes when doing full aggregation, in delta it's ignored
                if (_initializeDirSync) {
                    String attrsFetch = getStringAttribute("attributesToFetchDirSync");
                    if ((attrsFetch != null) && ("all".equalsIgnoreCase(attrsFetch))) {
                        returnAttributesArr = null;
                    }
                    if (getBooleanAttribute("setMaxTimeAndCountLimitDirSync"))
                        _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, returnAttributesArr, true, false);
                    else
                        _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, Integer.MAX_VALUE, 0, returnAttributesArr, true, false);
                } else {
                    Application app = getApplication();
                    Object cookieObject = app.getAttributeValue("deltaAggregation");
                    // Delta needs a non-empty cookie map under "deltaAggregation". A missing or
                    // empty map aborts before any search is set up.
                    if (null != cookieObject) {
                        HashMap<String, HashMap<String, String>> cookieMap = (HashMap<String, HashMap<String, String>>) cookieObject;
                        if (Util.isEmpty(cookieMap)) {
                            _log.error(() -> get_requestID() + " Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                            throw new ConnectorException("Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                        }
                    } else {
                        _log.error(() -> get_requestID() + " Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                        throw new ConnectorException("Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                    }

                    // Delta always caps the count at Integer.MAX_VALUE and keeps the schema
                    // attribute list. Both DirSync config flags are ignored here.
                    _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, Integer.MAX_VALUE, 0, returnAttributesArr, true, false);
                }

                // Group-member and two-phase deltas only set up the account scope containers, plus
                // contact scope when contacts delta is on. No per-container filters or domain DNs
                // are collected on this path.
                if (_groupMemberDelta || (_twoPhaseDeltaAgg && shouldProceedWithTwoPhaseDelta())) {
                    initializeContainersForObjectType("account_scope", schema);
                    if (shouldProceedWithContactsDelta) {
                        // this function is just to initialize the contact containers for contacts delta
                        initializeContainersForObjectType("contact_scope", schema);
                    }
                } else {

                    allSearchDN = getADApplicationConfig().getSchemaConfig(schema);
                    if (Util.size(allSearchDN) > 0) {
                        for (SearchDNConfig dnCfg : allSearchDN) {
                            String searchDN = dnCfg.getSearchDN();
                            String domainDN = dnCfg.getDomainDN();
                            // A partition context DN, when set, replaces the configured domain DN
                            // as the root for every container.
                            if (Util.isNotNullOrEmpty(_partitionContextDN)) {
                                initContainers(searchDN, _partitionContextDN);
                            } else {
                                initContainers(searchDN, domainDN);
                            }

                            // The filter map key is the normalized, lower-cased DN. This lets two
                            // spellings of the same container land on one entry.
                            searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
                            String iterateSearchStr = dnCfg.getIterateSearchFilter();

                            if (!Util.isNullOrEmpty(iterateSearchStr) && !_disableContainerFilterForDelta) {

                                // When a container appears more than once, its filters are passed
                                // through joinSameContainerFilter rather than letting the later
                                // one overwrite the earlier.
                                if (iterateSearchFilterMap.containsKey(searchDN)) {
                                    iterateSearchStr = joinSameContainerFilter(iterateSearchFilterMap, searchDN, iterateSearchStr);
                                }
                                iterateSearchFilterMap.put(searchDN, iterateSearchStr);
                            }
                        }
                    }

                    if (_initializeDirSync) {
                        List<DomainConfig> domainConfigs = getADApplicationConfig().getDomainList();
                        for (DomainConfig domainConfig : Util.safeIterable(domainConfigs)) {
                            if (null != domainConfig) {
                                _domainDNs.add(domainConfig.getDomainDN());
                            }
                        }
                    }

                    if (_initializeDirSync && "account".equalsIgnoreCase(_objectType)) {
                        String[] groupMembershipSearchDns = getGroupMembershipSearchDNs();
                        if (groupMembershipSearchDns != null && groupMembershipSearchDns.length > 0) {
                            for (String domainDN : groupMembershipSearchDns) {
                                domainDN = removeSpacesFromDNWithoutCaseChange(domainDN);
                                // Keeps the DN from its first "dc=" on, lower-cased. For example,
                                // "OU=Groups,DC=ad,DC=local" gives "dc=ad,dc=local". A DN with no
                                // "dc=" makes indexOf return -1, and substring then throws.
                                String domainDNs = domainDN.toLowerCase().substring(domainDN.toLowerCase().indexOf("dc="));
                                domainDNs = ADUtil.removeSpacesFromDN(domainDNs);
                                if (Util.isNotNullOrEmpty(_partitionContextDN)) {
                                    initContainers(domainDN, _partitionContextDN);
                                } else {
                                    initContainers(domainDN, domainDNs);
                                }
                            }
                        }
                    }

                    // The cookie map is checked again here because only this branch reaches the
                    // delta domain setup.
                    if (!_initializeDirSync) {
                        // Will check cookie map to see if we have full aggregation otherwise throw exception
                        Application app = getApplication();
                        Object cookieObject = app.getAttributeValue("deltaAggregation");
                        if (null != cookieObject) {
                            HashMap<String, HashMap<String, String>> cookieMap = (HashMap<String, HashMap<String, String>>) cookieObject;
                            if (Util.isEmpty(cookieMap)) {
                                throw new ConnectorException("Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                            }
                        } else {
                            throw new ConnectorException("Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                        }

                        List<DomainConfig> domainDns = getADApplicationConfig().getDomainList();
                        // Domain-level filters are gathered only for accounts, and only when
                        // search DNs were configured. The same condition copies the containers
                        // into the account container list.
                        if ("account".equalsIgnoreCase(_objectType) && Util.size(allSearchDN) > 0) {
                            for (DomainConfig dnCfg : domainDns) {
                                String domainDN = dnCfg.getDomainDN();
                                domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
                                String iterateSearchStr = dnCfg.getDomainIterateSearchFilter();
                                if (!Util.isNullOrEmpty(iterateSearchStr)) {
                                    domainIterateSearchFilterMap.put(domainDN, iterateSearchStr);
                                }
                            }
                            if (!Util.isEmpty(_containerList)) {
                                _accountContainerList.addAll(_containerList);
                            }
                        }
                    }
                }
                // Group-membership-only domains are worked out only when no partition context DN
                // is set.
                if (Util.isEmpty(_partitionContextDN)) {
                    populateGroupMembershipOnlyDomains(_domainDNs, _groupMembershipOnlyDomain);
                }
            } catch (Exception e) {
                // In delta mode every failure, including the missing-cookie errors above, is
                // rethrown wrapped in a new ConnectorException. In full aggregation it is only
                // logged, and init returns with whatever containers were set up.
                if (!_initializeDirSync) {
                    throw new ConnectorException("Error occurred while executing DirSync delta aggregation. Error: " + e.getMessage(), e);
                } else {
                    _log.warn(() -> get_requestID() + " " + e.getMessage());
                }
            }
        }

        /**
         * Builds the container and domain lists that the delta search walks for one object type.
         * Group membership search DNs take priority; when there are none, the configured account
         * or contact search DNs are used instead. An unsupported object type throws only when no
         * partition context DN is set.
         */
        private void initializeContainersForObjectType(String objectType, Schema schema)
                throws ConnectorException {
            String[] groupMembershipSearchDns = null;

            if (Util.isNotNullOrEmpty(_partitionContextDN)) {
                String forestName = getADApplicationConfig()
                        .getDomainConfigFromDomainDN(_partitionContextDN).getForestName();
                List groupMemberSearchDNs = getADApplicationConfig()
                        .getGroupSearchDnForForest(schema.getObjectType().toLowerCase(), forestName);
                if (!Util.isEmpty(groupMemberSearchDNs)) {
                    groupMembershipSearchDns = (String[]) groupMemberSearchDNs.toArray(new String[0]);
                }
            } else {
                if (objectType.equalsIgnoreCase("account_scope")) {
                    groupMembershipSearchDns = getGroupMembershipSearchDNs();
                } else if (objectType.equalsIgnoreCase("contact_scope")) {
                    groupMembershipSearchDns = getGroupMembershipSearchDnForObjectType("contact");
                } else {
                    throw new ConnectorException("Object Type: " + objectType
                            + " is currenly not supported by the Delta Aggregation");
                }
            }

            if (groupMembershipSearchDns != null
                    && (groupMembershipSearchDns == null || groupMembershipSearchDns.length > 0)) {
                for (String grpMemDN : groupMembershipSearchDns) {
                    if (Util.isNotNullOrEmpty(_partitionContextDN)) {
                        initContainers(grpMemDN, _partitionContextDN);
                    } else {
                        initContainers(grpMemDN, ADUtil.getDomainDNFromSearchDN(grpMemDN));
                        List searchDns = new ArrayList();
                        if (objectType.equalsIgnoreCase("account_scope")) {
                            searchDns = getADApplicationConfig().getSchemaConfig(schema);
                        } else if (objectType.equalsIgnoreCase("contact_scope")) {
                            searchDns = getADApplicationConfig().getContactSearchDN();
                        }
                        ArrayList searchDNDomain = new ArrayList();
                        if (Util.size(searchDns) > 0) {
                            for (SearchDNConfig settings : (List<SearchDNConfig>) searchDns) {
                                String searchDN = settings.getSearchDN().toString().toLowerCase();
                                
                                    searchDN = removeSpacesFromDNWithoutCaseChange(searchDN);
                                    // The DN was lowercased first, so this finds "DC=" too, e.g.
                                    // "ou=users,dc=corp,dc=com" gives "dc=corp,dc=com". A search
                                    // DN with no "dc=" part makes indexOf return -1, and substring
                                    // then throws StringIndexOutOfBoundsException.
                                    String domainDN = searchDN.substring(searchDN.indexOf("dc="));
                                    domainDN = ADUtil.removeSpacesFromDN(domainDN);
                                    searchDNDomain.add(domainDN);
                                
                            }
                        }

                        // Domains reached only through group membership search DNs
                        if (Util.size(searchDNDomain) > 0 && !Util.isEmpty(_domainDNs)) {
                            for (String domainName : _domainDNs) {

                                // Domains are compared and stored in lowercase, so case
                                // differences do not create duplicates.
                                if ((!searchDNDomain.contains(domainName.toLowerCase()))
                                        && (!_groupMembershipOnlyDomain.contains(domainName.toLowerCase()))) {

                                    _groupMembershipOnlyDomain.add(domainName.toLowerCase());
                                }

                            }
                        }
                    }
                }

                // The account container list and account search DNs are filled only for a
                // partition context and account scope.
                if ((!Util.isEmpty(_containerList)) && (Util.isNotNullOrEmpty(_partitionContextDN))) {
                    if (objectType.equalsIgnoreCase("account_scope")) {
                        _accountContainerList.addAll(_containerList);
                        List configs = getADApplicationConfig().getSearchDN();
                        // A new set on every call, so search DNs from an earlier call do not carry
                        // over.
                        accountSearchList = new HashSet();
                        for (SearchDNConfig searchDNConfig : (Iterable<SearchDNConfig>) (Iterable) Util.iterate(configs)) {
                            if (null != searchDNConfig) {
                                accountSearchList.add(searchDNConfig.getSearchDN());
                            }
                        }
                    }
                }
            } else {
                List searchDns = new ArrayList();
                if ("account_scope".equalsIgnoreCase(objectType)) {
                    searchDns = getADApplicationConfig().getSchemaConfig(schema);
                } else if ("contact_scope".equalsIgnoreCase(objectType)) {
                    searchDns = getADApplicationConfig().getContactSearchDN();
                }
                if (Util.size(searchDns) > 0) {
                    for (SearchDNConfig settings : (List<SearchDNConfig>) searchDns) {
                        String searchDN = settings.getSearchDN().toString().toLowerCase();

                            searchDN = removeSpacesFromDNWithoutCaseChange(searchDN);

                            // Same domain cut as above: everything from the first "dc=" on, so a
                            // DN without "dc=" throws here too.
                            String domainDN = searchDN.substring(searchDN.indexOf("dc="));
                            domainDN = ADUtil.removeSpacesFromDN(domainDN);
                            initContainers(searchDN, domainDN);

                    }
                }
            }
            // Only for account deltas without a partition context and with more than one forest
            // configured.
            if ((Util.isEmpty(_partitionContextDN)) && (getADApplicationConfig().getForestList() != null)
                    && (getADApplicationConfig().getForestList().size() > 1)
                    && (objectType.equalsIgnoreCase("account_scope"))) {
                List domainsInApp = getADApplicationConfig().getDomainList();
                // Remaining domains of the application are searched for foreign security principals only
                for (DomainConfig dmnInProfile : (List<DomainConfig>) domainsInApp) {
                    Map resourceForestDomainMap = getADApplicationConfig()
                            .getResourceforestDomainMap();
                    // A domain is skipped when it is already collected. It is also skipped when
                    // its forest is a resource forest, unless this is a group member delta and
                    // "supportFSPsFromResourceForest" is enabled.
                    if (((!Util.isEmpty(resourceForestDomainMap))
                            && (Util.isNotNullOrEmpty(dmnInProfile.getForestName()))
                            && (resourceForestDomainMap.containsKey(dmnInProfile.getForestName()))
                            && ((!_groupMemberDelta)
                            || (!ADLDAPConnector.this.getApplication().getBooleanAttributeValue(
                            "supportFSPsFromResourceForest"))))
                            || _domainDNs.contains(ADUtil.removeSpacesFromDN(dmnInProfile
                                .getDomainDN()).toLowerCase())) {

                        continue;
                    }
                    // initContainers lowercases the whole string, so this entry is stored as
                    // "fsp_only_domain:<domain dn>". Any lookup of it must use the lowercase
                    // prefix.
                    initContainers(null, "FSP_ONLY_DOMAIN:" + dmnInProfile.getDomainDN());
                }
            }
        }

        public void performInitForContactsDelta(Schema schema)
                throws ConnectorException, NamingException {
            if (shouldProceedWithContactsDelta) {
                // Clears the state left by the previous pass so the contact search starts a fresh
                // sync. The result set is closed before the context it came from, and the cookie
                // is dropped so no earlier sync position is reused.
                _domainDNs.clear();
                if (null != _resultSet) {
                    _resultSet.close();
                    _resultSet = null;
                }
                if (null != _currentContext) {
                    _currentContext.close();
                    _currentContext = null;
                }
                _currentrootDN = "";
                _cookie = null;
                List schemaAttributes = getReturnAttributes(schema);
                String[] attributesToGet = (String[]) schemaAttributes
                        .toArray(new String[0]);
                // Subtree scope (2), a count limit of Integer.MAX_VALUE, and a time limit of 0,
                // which means no limit. Entries come back with their objects and links are not
                // dereferenced.
                _sclt = new SearchControls(2, 2147483647L, 0, attributesToGet, true, false);
                List baseDns = getADApplicationConfig().getContactSearchDN();
                if (Util.size(baseDns) > 0) {
                    for (SearchDNConfig settings : (List<SearchDNConfig>) baseDns) {
                        String searchDN = settings.getSearchDN();
                        String domainDN = settings.getDomainDN();
                        initContactContainers(searchDN, domainDN);
                        // Normalized the same way as the container list, so map keys match
                        // container entries.
                        searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
                        String iterateSearchStr = settings.getIterateSearchFilter();
                        if ((!Util.isNullOrEmpty(iterateSearchStr))
                                && (!_disableContainerFilterForDelta)) {
                            // Several search DNs can normalize to the same container. Their
                            // iterate filters are then combined rather than letting the last one
                            // replace the others.
                            if (contactsIterateSearchFilterMap.containsKey(searchDN)) {
                                iterateSearchStr = joinSameContainerFilter(contactsIterateSearchFilterMap,
                                        searchDN, iterateSearchStr);
                            }
                            contactsIterateSearchFilterMap.put(searchDN, iterateSearchStr);
                        }
                    }
                }
            }
        }

        public NamingEnumeration<SearchResult> getResultSet() {
            return _resultSet;
        }

        /**
         * The returned attributes depend on the mode. The two-phase delta reads only the deletion
         * and parent attributes, and the group member delta reads only member. Otherwise the
         * schema attributes are used, plus the deletion, parent, ACL, name and lockout attributes.
         */
        public List<String> getReturnAttributes(Schema schema) {
            List schemaAttributes = null;
            if (_twoPhaseDeltaAgg) {
                schemaAttributes = new ArrayList();
                schemaAttributes.add(ADLDAPConnector.ATTR_IS_DELETED);
                schemaAttributes.add(ADLDAPConnector.ATTR_IS_RECYCLED);
                schemaAttributes.add(ADLDAPConnector.ATTR_PARENT_GUID);
                schemaAttributes.add(ADLDAPConnector.ATTR_LAST_KNOWN_PARENT);
            } else if (_groupMemberDelta) {
                schemaAttributes = new ArrayList();
                schemaAttributes.add(ADLDAPConnector.ATTR_MEMBER);
            } else {
                schemaAttributes = schema.getAttributeNames();
                schemaAttributes.add(ADLDAPConnector.ATTR_IS_DELETED);
                schemaAttributes.add(ADLDAPConnector.ATTR_IS_RECYCLED);
                schemaAttributes.add(ADLDAPConnector.ATTR_LAST_KNOWN_PARENT);
                schemaAttributes.add(ADLDAPConnector.ATTR_ACCESS_CONTROL);
                schemaAttributes.add(ADLDAPConnector.ATTR_PARENT_GUID);
                schemaAttributes.add(ADLDAPConnector.ATTR_NAME);
                schemaAttributes.add(ADLDAPConnector.ATTR_LOCKOUT_TIME);
            }
            return schemaAttributes;
        }

        /**
         * Container entries are stored space-stripped and lowercased, and each appears only once.
         * Null or empty arguments are ignored.
         */
        protected void initContainers(String searchDN, String domainDN) {
            if (Util.isNotNullOrEmpty(searchDN)) {
                searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
                if (!_containerList.contains(searchDN)) {
                    _containerList.add(searchDN);
                }
            }
            if (Util.isNotNullOrEmpty(domainDN)) {
                domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
                _domainDNs.add(domainDN);
            }
        }

        /**
         * Same normalization as initContainers, but the entries go into the contact container
         * list. Domains still go into the shared domain set.
         */
        protected void initContactContainers(String searchDN, String domainDN) {
            if (Util.isNotNullOrEmpty(searchDN)) {
                searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
                if (!_contactsContainerList.contains(searchDN)) {
                    _contactsContainerList.add(searchDN);
                }
            }
            if (Util.isNotNullOrEmpty(domainDN)) {
                domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
                _domainDNs.add(domainDN);
            }
        }


        /**
         * Get the next collection of delta changes for the current search domain.
         * @return True if more delta changes available
         */
        @SuppressWarnings({"unchecked","unused"})
        public boolean searchDelta() throws Exception
        {
            boolean hasMore = false;
            boolean forceSaveCookie = false;

            try
            {
                if (_resultSet != null && _resultSet.hasMore()) {
                    /* i.e, This is to handle condition where _resultSet.hasMore() is false negative*/
                    hasMore = true;
                }

            } catch (Exception ex) {
                // If hasMore() on the open result set throws, the same domain is reopened with the
                // last known cookie instead of being abandoned, so changes already paged past are
                // not fetched again.
                _log.info(()-> get_requestID() + " Exception in searchDelta while iterating over resultSet "+ ex.getMessage());
                _resultSet = null;

                //Setting retries=5 because we need to know if we were successful in retrying to get
                //result Set or not.
                boolean connected = false;
                int attemptCount=0;
                Control[] reqControls = null;
                while((connected==false) && (attemptCount <= 5))
                {
                    try
                    {
                        // The request controls are read before the old context is closed, so the
                        // new context sends the same controls, the DirSync request among them, and
                        // the search resumes as before.
                        if(_currentContext != null)
                            reqControls = _currentContext.getRequestControls();

                        closeContext(_currentContext);
                        _currentContext = null;

                        _currentContext = createContextForDN(_currentrootDN, _rpcService);
                        if(reqControls != null) {
                            _currentContext.setRequestControls(reqControls);
                        }

                        _resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
                        connected=true;
                        if(_resultSet!=null && _resultSet.hasMore()){
                            _log.debug(()-> (get_requestID() + " _resultSet.hasMoreElements = true."));
                            hasMore = true;
                        }
                        else{
                            closeEnumeration(_resultSet);
                            closeContext(_currentContext);
                            _currentContext=null;
                        }
                    }
                    catch (Exception e)
                    {
                        attemptCount++;
                        _log.warn(()-> (get_requestID() + " Dirsync-searchDelta-iterateResult-Retry attempt failed to create new LDAPContext for root DN "+ _currentrootDN));
                    }
                }

                // Once the retries are used up the failure is recorded against the domain and all
                // per-domain state is cleared. The recursive call then starts the next domain in
                // _domainDNs.
                if (connected==false && attemptCount >= 5) {
                    _log.info(()-> (get_requestID() + " Failed to get result set after retry"));
                    //add to errors
                    collectErrors(new Exception("Failed to get resultset"), _currentrootDN); //Added a dummy exception object
                    _currentContext = null;
                    _resultSet = null;
                    _currentrootDN = null;

                    //Go for next domain
                    searchDelta();

                } else {
                    _log.debug(()-> (get_requestID() + " New LDAPContext created for root DN "+ _currentrootDN));
                }
            }

            try {
                // Current result set is exhausted, check for more pages in the current domain
               if (!hasMore && _currentContext != null) {
                   _log.diag(() -> {
                       return get_requestID() +  " _currentrootDN is "+ _currentrootDN;
                   });

                   Control[] respctl = null;
                   int listener = 0;
                   // Reading the response controls is tried at most three times. If every try
                   // fails, respctl stays null and the domain is closed without saving a new
                   // cookie.
                   while (listener < 3 && respctl == null) {
                       try {
                           respctl = _currentContext.getResponseControls();
                       } catch (NamingException e) {
                           _log.warn(()-> get_requestID() + " Error occurred while getting response control: " + e.getMessage());
                       }
                       listener++;
                   }
                   try {
                       if (respctl != null) {
                           for (int i = 0; i < respctl.length; i++) {
                               // This is the object identifier of the DirSync response control.
                               // Its cookie marks how far this domain's changes have been read.
                               if (respctl[i] != null && "1.2.840.113556.1.4.841".equals(respctl[i].getID())) {
                                   DirSyncResponseControl dirSyncRspCtl = new DirSyncResponseControl(respctl[i].getID(),
                                           respctl[i].isCritical(), respctl[i].getEncodedValue());
                                   // The old cookie is dropped first, so a control without a
                                   // cookie leaves _cookie null rather than reusing an older one.
                                   _cookie = null;
                                   if (dirSyncRspCtl != null) {
                                       _cookie = dirSyncRspCtl.getCookie();
                                       // More data means another page from the same domain,
                                       // requested with the cookie just returned. Otherwise the
                                       // domain is finished.
                                       if (dirSyncRspCtl.hasMoreData()) {
                                           if (_resultSet != null) {
                                               _resultSet.close();
                                               _resultSet = null;
                                           }
                                           _log.debug(() -> get_requestID() + " Getting next page of results for: " + _currentrootDN);
                                           _resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
                                           if (_resultSet == null) {
                                               throw new RuntimeException("Failed to search changes from Domain " + _currentrootDN);
                                           }
                                           // Both branches report true, even for an empty page.
                                           // The caller then calls again, and the response
                                           // controls of that page decide whether the domain is
                                           // finished.
                                           if (_resultSet.hasMoreElements()) {
                                               hasMore = true;
                                           } else {
                                               _log.debug(() -> get_requestID() + " Checking if there is more data available in current search in " + _currentrootDN);
                                               hasMore = true;
                                           }
                                       } else {
                                           _log.info(() -> {
                                               return get_requestID() + " No more data available. Storing cookie in map for " + _currentrootDN;
                                           });
                                           // The cookie is stored per root DN only when the domain
                                           // reports no more data, so a partly read domain is not
                                           // marked complete.
                                           _domainCookie.put(_currentrootDN, _cookie);
                                           // close current context if we reach till end of the current search

                                           closeContext(_currentContext);
                                           _currentContext = null;
                                       }
                                   }
                                   break;
                               }
                           }
                       } else {
                           _log.warn( () -> {
                               return get_requestID() + " Failed to get response control for " + getURLFromContext(_currentContext);
                           });
                           /*
                            * No response control for the current search, so go for
                            * the other domains in the list.
                            */
                           _log.debug(() -> get_requestID() + " Closing current context and enumeration and moving to next domain in the list");
                           closeEnumeration(_resultSet);
                           closeContext(_currentContext);
                           _currentContext = null;
                       }
                   } catch (Exception ex) {
                       // Whatever cookie was reached is stored before the exception goes to the
                       // outer handler, so progress in this domain is kept.
                       _domainCookie.put(_currentrootDN, _cookie);
                       throw ex;
                   }
               }

               if (_currentContext == null) {
                   String domainName = null;

                   // Check if we still have domains that need their changelogs queried
                   while (_domainDNs.size() > 0 && !hasMore)
                   {
                       try{
                           // The next domain is any element of the set. It is removed before it is
                           // searched, so each domain is visited at most once, even when it fails
                           // or is skipped.
                           domainName = _domainDNs.iterator().next();
                           if(Util.isNotNullOrEmpty(domainName)) {
                               _domainDNs.remove(domainName);
                               _isFspOnlyDomain = false;
                               // The prefix is compared in lower case, and its length is unchanged
                               // by lowercasing. For example, "fsp_only_domain:dc=a,dc=b" becomes
                               // "dc=a,dc=b" with _isFspOnlyDomain set to true.
                               if (domainName.startsWith("FSP_ONLY_DOMAIN:".toLowerCase())) {
                                   domainName = domainName.substring("FSP_ONLY_DOMAIN:".length(), domainName.length());
                                   _isFspOnlyDomain = true;
                               }
                               _currentrootDN = domainName;

                               _cookie = readLastCookie(_currentrootDN);

                               /*
                                * VERY IMPORTANT Check: When _groupMemberDelta - we append group
                                * and account domains in a single Map. So it is not certain that
                                * every entry will have an associated cookie after readLastCookie().
                                * So we need to skip the 2 phase delta agg for that entry.
                                */
                               if (_groupMemberDelta && _cookie !=null && _cookie.length  == 0) {
                                   // The domain is already removed from the set, so skipping it
                                   // here drops it from this run.
                                   _log.warn(()-> "No initial cookies found for the domain " + _currentrootDN + "Skipping groupMemberDelta phase for this domain.");
                                   continue;
                               }

                               // Create the context for the domain
                               _currentContext = createContextForDN(_currentrootDN, _rpcService);
                               // If no context can be built for the domain DN, the default
                               // connection is used.
                               if(_currentContext == null){
                                   _currentContext=connect();
                               }

                               // The previous domain's result set is closed before the search on
                               // the new context replaces it.
                               if(_resultSet != null){
                                   _resultSet.close();
                                   _resultSet = null;
                               }
                               _log.info( () -> get_requestID() + " Created new context and fetching delta changes for current DN "+_currentrootDN);
                               _resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
                               if (_resultSet == null) {
                                   _log.warn( () -> get_requestID() + " ResultSet is null.");
                                   throw new RuntimeException("Failed to search results from Domain " + _currentrootDN);
                               }
                               // As with paging above, true is returned even for an empty first
                               // result. The next call reads the DirSync response control to
                               // decide whether this domain needs another page.
                               if (_resultSet.hasMoreElements()) {
                                   hasMore = true;
                                   break;
                               } else {
                                   _log.debug( () -> get_requestID() + " Checking if there is more data available in current search in "+_currentrootDN);
                                   hasMore = true;
                                   break;
                               }
                           }
                       }
                       catch(Exception ex) {
                           // A failure in one domain is recorded and its state cleared, and the
                           // while loop goes on with the remaining domains.
                           _log.error( () -> get_requestID() + " Exception in searchDelta for "+ _currentrootDN, ex);
                           _domainCookie.put(_currentrootDN, _cookie);
                           collectErrors(ex, _currentrootDN);
                           // close current context and start next context
                           _currentContext = null;
                           _currentrootDN = null;
                           _resultSet = null;
                       }
                   }
               }
            }
            catch (Exception ex)
            {
                // Any other failure abandons the current domain and restarts the search
                // recursively with the domains still in the set.
                _log.error( () -> get_requestID() + " Exception in searchDelta ", ex);
                collectErrors(ex, _currentrootDN);
               // close current context and start next context
               _currentContext = null;
               _currentrootDN = null;
               _resultSet = null;
               return searchDelta();
            }
            finally
            {
                // We are either done or we just encounterd an error with one of the domains
                if (_domainDNs.size() == 0 && !hasMore && !_twoPhaseDeltaAgg && !shouldProceedWithContactsDelta)
                {
                    boolean loggingHasMore = hasMore;
                    _log.debug( () -> get_requestID()+ " calling saveLatestCookie - domainContextMap size"+
                            _domainDNs.size() +" flag "+ loggingHasMore+" forceSaveCookie "+ forceSaveCookie);
                    /*
                     * saveLatestCookie if PartitionContextDN is empty
                     * Else perform a first phase of 2 Phase Delta Aggregation without saving cookie
                     */
                    if (Util.isEmpty(_partitionContextDN)) {
                        saveLatestCookie();
                    }
                    close();
                } else if(shouldProceedWithContactsDelta && _domainDNs.size()==0 && !hasMore && !_twoPhaseDeltaAgg && contactsDeltaProcessing){
                    boolean loggingHasMore = hasMore;
                    _log.debug( () -> get_requestID()+ " calling saveLatestCookie - domainContextMap size"+
                            _domainDNs.size() +" flag "+ loggingHasMore+" forceSaveCookie "+ forceSaveCookie);
                    saveLatestCookie();
                    close();
                }

            }

            return hasMore;
        }   //searchDelta



            /**
             * Records a failure for the aggregation. A non-null domain is added in lower case on
             * every call, so _failedDomain must already exist and can hold repeats. The error text
             * is added only if the same exception text is not already in the buffer.
             */
            protected void collectErrors(Exception e, String domain) {
            if (_aggErrors == null) {
                _aggErrors = new StringBuilder();
            }
            if (domain != null) {
                _failedDomain.add(domain.toLowerCase());
            }
            if (e != null && !_aggErrors.toString().contains(e.toString())) {
                if (domain != null) {
                    _aggErrors.append("[ERROR for domain - ").append(domain).append("] ").append(e.toString())
                            .append(" ");
                } else {
                    _aggErrors.append("[ERROR] ").append(e.toString()).append(" ");
                }
            }
        }

        /**
         * Performs the delta search on the given base DN, recreating the
         * context and retrying when the search fails.
         */
        @SuppressWarnings("unchecked")
        public NamingEnumeration<SearchResult> getResult(final String baseDn, LdapContext ctx, byte[] cookies, SearchControls sclt)
                throws Exception {
            ArrayList<Control> controlList = getDeltaSearchControls(cookies, sclt);
            Control[] controls = controlList.toArray(new Control[controlList.size()]);
            String searchFilter = _objectType;
            // With group membership deltas an "account" run searches groups, not users.
            if ("account".equals(searchFilter.toLowerCase())) {
                if (!_groupMemberDelta) {
                    if(contactsDeltaProcessing) {
                        searchFilter = "(objectClass=Contact)";
                    }else{
                        searchFilter = "(&(objectClass=User)(!(objectCategory=computer)))";
                        if (_resourceForestDeltaIterator != null && !Util.isEmpty(ADLDAPConnector.this.getADApplicationConfig().getResourceForestDomains())
                                && ADLDAPConnector.this.getADApplicationConfig().getResourceForestDomains().containsKey(_currentrootDN)) {
                            searchFilter = "(&((sAMAccountType=805306368))((|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2)))))";
                        }
                    }
                } else {
                    searchFilter = "(&(objectClass=group))";
                }
            } else {
                searchFilter =  ADLDAPConnector.this.buildDefaultFilterString(searchFilter);
            }
            // When initializing DirSync the filter built above is discarded entirely. The
            // configured dirSyncCookieFilter, or else the recycled-user filter, is used alone.
            if (this._initializeDirSync) {
                String dirSyncCookieFilter = ADLDAPConnector.this.getStringAttribute("dirSyncCookieFilter");
                if (Util.isNotNullOrEmpty(dirSyncCookieFilter)) {
                    searchFilter = ADLDAPConnector.this.getStringAttribute("dirSyncCookieFilter");
                } else {
                    searchFilter = "(&(objectClass=user)(!(isDeleted=TRUE))(isRecycled=TRUE))";
                }
            } else {
                if (!Util.isEmpty(domainIterateSearchFilterMap) && !_twoPhaseDeltaAgg && !_groupMemberDelta && !contactsDeltaProcessing) {
                    String  iterateSearchFilterStr = domainIterateSearchFilterMap.get(baseDn);
                    if (Util.isNotNullOrEmpty(iterateSearchFilterStr)) {
                        // The value is wrapped only when it neither starts with "(" nor ends with
                        // ")". For example, base DN filter "department=IT" gives
                        // "(&(&(objectClass=User)(!(objectCategory=computer)))(department=IT))".
                        if (!iterateSearchFilterStr.startsWith("(") && !iterateSearchFilterStr.endsWith(")")) {
                            iterateSearchFilterStr = "(" + iterateSearchFilterStr + ")";}
                        searchFilter = "(&" + searchFilter + iterateSearchFilterStr + ")";
                    }
                }
            }
            // searchFilter is reassigned above, so the logging lambdas need this effectively final
            // copy.
            String loggingSearchfilter = searchFilter;
            String loggingUrl = ADLDAPConnector.this.getURLFromContext(ctx);
            NamingEnumeration searchRes = null;
            try {
                ctx.setRequestControls(controls);
                Name name = ADLDAPConnector.this.getCompositeName(baseDn, ctx);
                ADLDAPConnector._log.info(() -> ADLDAPConnector.this.get_requestID() + " Performing delta search call on " + baseDn + ", with iterate filter "
                        + loggingSearchfilter + " With cookie " + Base64.getMimeEncoder().encodeToString(cookies));
                searchRes = ADLDAPConnector.this.search(ctx, name, searchFilter, sclt);
            } catch (Exception e) {
                ADLDAPConnector._log.info(() -> ADLDAPConnector.this.get_requestID() + " Error occurred in reading from : " + baseDn + " - " + loggingUrl + " " + e.getMessage());
                int retryCount = 0;
                boolean retryRequired = false;
                int maxRetryAttempt = ADLDAPConnector.this.getIntAttribute("aggregationMaxRetries");
                int retryIntervalInSeconds = ADLDAPConnector.this.getIntAttribute("aggregationRetryThreshold");
                if (maxRetryAttempt < 1) {
                    maxRetryAttempt = MAX_RETRY_AGGREGATION_ATTEMPT;
                }
                if (retryIntervalInSeconds < 1) {
                    retryIntervalInSeconds = RETRY_INTERVAL_SECONDS;
                }
                // With the defaults, up to 5 retries run, each followed by a 10 second sleep. The
                // sleep also happens before the final throw, so a full failure waits 50 seconds.
                // The loop exits only on success or through that throw.
                do {
                    ADLDAPConnector._log.debug(() -> ADLDAPConnector.this.get_requestID() + " Performing retry operation to search delta for baseDN : " + baseDn);
                    // The new context is created before the old one is closed. If creation returns
                    // null, the original exception is rethrown with the old context already
                    // closed.
                    LdapContext ctxTemp = ADLDAPConnector.this.createContextForDN(baseDn);
                    ADLDAPConnector.this.closeEnumeration(searchRes);
                    ADLDAPConnector.this.closeContext(ctx);
                    if (ctxTemp == null) {
                        throw e;
                    }
                    ctx = ctxTemp;
                    // Keeps the iterator's current context pointing at the replacement so later
                    // reads use the live connection.
                    _currentContext = ctxTemp;
                    try {
                        ctx.setRequestControls(controls);
                        Name name = ADLDAPConnector.this.getCompositeName(baseDn, ctx);
                        searchRes = ADLDAPConnector.this.search(ctx, name, searchFilter, sclt);
                        retryRequired = false;
                    } catch (Exception ex) {
                        retryRequired = true;
                        retryCount++;
                        // Copied for the same reason: the lambda cannot capture the changing
                        // retryCount.
                        int loggingCount = retryCount;
                        ADLDAPConnector._log.info(() -> ADLDAPConnector.this.get_requestID() + " Failed to read after retrying " + loggingCount + " times, from : " + baseDn
                                + " - " + loggingUrl + " - " + ex.getMessage());
                        Thread.sleep(retryIntervalInSeconds * 1000);
                        if (retryCount >= maxRetryAttempt) {
                            throw new RuntimeException("Failed to read after retrying " + retryCount + " times, from : " + baseDn
                                    + " - " + ADLDAPConnector.this.getURLFromContext(ctx) + " - " + ex.getMessage(), ex);
                        }
                    }
                } while (retryRequired && retryCount <= maxRetryAttempt);
            }
            return searchRes;
        }

        /**
         * Builds the request controls for the DirSync delta search.
         */
        private ArrayList<Control> getDeltaSearchControls(byte[] cookies, SearchControls sclt) throws IOException {
            ArrayList<Control> cntl = new ArrayList<>();
            DirSyncControl dirSyncControl = null;
            Control extendedDN = null;
            // Account and contact runs send DirSync first. The group membership path uses a
            // different DirSync flag value, and when GUIDs are used it puts the extended DN
            // control ahead of DirSync.
            if (!_groupMemberDelta) {
                dirSyncControl = new DirSyncControl(1, MAX_VALUE, cookies, true);
                cntl.add(dirSyncControl);
                if(contactsDeltaProcessing) {
                    cntl.add(new GenericLDAPControl("1.2.840.113556.1.4.417",true));
                }
            } else {
                dirSyncControl = new DirSyncControl(Integer.MIN_VALUE, MAX_VALUE, cookies, true);
                if (_guidAccountNativeId || _guidGroupNativeIdentity) {
                    extendedDN = new GenericLDAPControl("1.2.840.113556.1.4.529", true, this.ASN_ENCODED_VALUE_1);
                    cntl.add(extendedDN);
                    // Changes the caller's SearchControls, which are reused for the search.
                    sclt.setReturningObjFlag(false);
                }
                cntl.add(dirSyncControl);
            }

           // Added last on every path when the attribute is true.
           boolean  serverDomainScopeControlEnabled = ADLDAPConnector.this.getBooleanAttribute("useDomainScopeControl");
            if(serverDomainScopeControlEnabled){
                cntl.add(new GenericLDAPControl("1.2.840.113556.1.4.1339"));
            }
            return cntl;
        }
		
		
		/**
		 * Returns the DirSync cookie saved for rootDN. It never returns null: an empty array means
		 * no usable cookie, so DirSync starts from scratch with a full read.
		 */
		public byte[] readLastCookie(String rootDN) throws ConnectorException {
			
			String appName = getApplication().getName();
			_log.debug(() -> get_requestID() + " Reading the cookie details for: " + appName + ", and for current root DN : " + rootDN);
			
			byte[] cookie = null;
			
			HashMap<String, String> savedObject = new HashMap<>();
			
			Object appObj = null;
			
			// A map already held by this iterator takes precedence over the application's
			// "deltaAggregation" attribute.
			if(Util.isEmpty(_existingCookieMap)) {
				
				appObj = getApplication().getAttributeValue("deltaAggregation");
			} else {
				appObj = _existingCookieMap;
			}
			
			// Account runs with group member delta store ADUtil.deepCloneMap of the cookies, so
			// later calls read that map instead of the application attribute.
			if("account".equalsIgnoreCase(_objectType) && _groupMemberDelta && appObj != null) {
				
				HashMap cookieMap  = (HashMap) appObj;
				
				_existingCookieMap = ADUtil.deepCloneMap(cookieMap);
			}
				
			if(appObj != null) {
				
				HashMap<String, HashMap<String, String>> cookieMap = (HashMap<String, HashMap<String, String>>) appObj;
				
				if(cookieMap.containsKey(rootDN)) {
					
					_log.debug(() -> get_requestID() + " Found cookies for domain " + rootDN);
					
					savedObject = cookieMap.get(rootDN);
					
					// Reuse the domain controller that served the last DirSync for this root DN
					if(savedObject != null && savedObject.containsKey("lastDirsyncServer") && _initializeDirSync == false) {
						
						final String fastestDC = savedObject.get("lastDirsyncServer");
						
						_log.debug(() -> get_requestID() + " Found lastDirsyncServer for " + rootDN + " : " + fastestDC);
						
						// The key is lowercased, so lookups in _serverMap must lowercase the root
						// DN too.
						_serverMap.put(rootDN.toLowerCase(), fastestDC);
					}
					
					if(savedObject != null) {
						
						// This check is case-sensitive, unlike the _objectType check above. Any
						// type other than account or group throws.
						if("account".equals(_schema.getObjectType())) {
							
							if(savedObject.containsKey("users_cookie") && Util.isNotNullOrEmpty(savedObject.get("users_cookie"))) {
								
								// The MIME decoder skips line breaks and other characters outside
								// the Base64 alphabet in the stored value.
								cookie = Base64.getMimeDecoder().decode(savedObject.get("users_cookie"));
							} else {
							
								
								_log.warn(() -> get_requestID() + " No last saved user cookies found for "+ rootDN + " Performing full aggregation with dirSync control.");
								cookie = new byte[0];
							}
						} else if("group".equals(_schema.getObjectType())) {
							
							// In two-phase delta aggregation groups continue from the users cookie
							if(_twoPhaseDeltaAgg && savedObject.containsKey("users_cookie") && Util.isNotNullOrEmpty(savedObject.get("users_cookie"))) {
								
								cookie = Base64.getMimeDecoder().decode(savedObject.get("users_cookie"));
							} else if(savedObject.containsKey("groups_cookie") && Util.isNotNullOrEmpty(savedObject.get("groups_cookie"))) {
								
								cookie = Base64.getMimeDecoder().decode(savedObject.get("groups_cookie"));
							} else {
							
								_log.warn(() -> get_requestID() + " No last saved group cookies found for "+ rootDN + " Performing full aggregation with dirSync control.");
								cookie = new byte[0];
							}
						} else {
							throw new ConnectorException("Unknown object type is being delta aggregated.");
						}
						
					} else {
						
						_log.warn(() -> get_requestID() + " Null cookies found for "+ rootDN + "Setting cookies to null.");
						cookie = new byte[0];
					}
				} else {
					_log.warn(() -> get_requestID() + " No 'cookies found for "+ rootDN); 
					cookie = new byte[0];
				}
				
			} else {
				_log.warn(() -> get_requestID() + " key dirSyncCookie doesn't exists. "); 
				cookie = new byte[0];
			}
			return cookie;
		}

        /**
         * Persists the per-domain DirSync cookies into the stored application's "deltaAggregation"
         * map, keyed by domain DN, under "users_cookie" or "groups_cookie" depending on the schema
         * type.
         */
        public void saveLatestCookie() throws ConnectorException {
            _log.debug(() -> get_requestID()+" Within DirSyncIterator.saveLatestCookie().");

            try {

                String save4Str = null;
                _log.debug(() -> get_requestID()+" Within ADLDAPConnector.saveLatestCookie().");
                if ("account".equals(_schema.getObjectType())) {
                    save4Str = "users_cookie";


                    _log.debug(() -> get_requestID()+" Saving latest cookies for accounts: ");
                    if (_groupMemberDelta) {

                        save4Str = "users_cookie";
                        // A group-membership delta run snapshots its domain cookies so a later
                        // plain account run can tell which domains it must not overwrite.
                        _cookieMapOfGroupMemRun = (HashMap<String, byte[]>) _domainCookie.clone();
                    } else {
                        // In a plain account run, domains recorded by the group-membership run are
                        // dropped, so their "users_cookie" keeps the value that run saved.
                        if (!Util.isEmpty(_cookieMapOfGroupMemRun)) {
                            for (String domainDN : Util.safeIterable(_cookieMapOfGroupMemRun.keySet())) {

                                if (_domainCookie.containsKey(domainDN)) {
                                    _domainCookie.remove(domainDN);
                                }
                            }
                        }
                    }

                    // Resource-forest cookies fill in only domains with no cookie of their own; an
                    // existing domain cookie always wins.
                    if ((_resourceForestDeltaIterator != null) && !Util.isEmpty(_resourceForestDeltaIterator.getDomainCookie())) {
                        Map<String, byte[]> resourceForestDomainCookie = _resourceForestDeltaIterator.getDomainCookie();
                        for (String domainName : resourceForestDomainCookie.keySet()) {
                            if (!_domainCookie.containsKey(domainName)) {
                                _domainCookie.put(domainName, resourceForestDomainCookie.get(domainName));
                            }
                        }
                    }
                } else if ("group".equals(_schema.getObjectType())) {
                    save4Str = "groups_cookie";

                    _log.debug(() -> get_requestID()+" Saving latest cookies for groups:");

                } else {
                    // This exception is caught below and rethrown wrapped, with the same message.
                    _log.error(() -> get_requestID()+" Unknown object type found:" + _schema.getObjectType());
                    throw new ConnectorException("Unknown object type found:" + _schema.getObjectType());
                }

                // The stored application is preferred; the live application is read only when none
                // is stored.
                Application app = getStoredApplication();
                Object appObj = null;

                if (app != null) {
                    appObj = app.getAttributeValue("deltaAggregation");
                } else {
                  appObj = getApplication().getAttributeValue("deltaAggregation");
                }

                HashMap<String, HashMap<String, String>> localcookieMap = null;
                HashMap<String, String> temp = null;
                // Existing cookies are read for merging unless this run only saves the cookie.

                if ((appObj != null) && !_isCookieSaveTask) {
                    localcookieMap = (HashMap<String, HashMap<String, String>>) appObj;
                }

                if (null != localcookieMap) {
                    cookieMap = new HashMap<String, HashMap<String, String>>(localcookieMap);
                } else {
                    cookieMap = new HashMap<String, HashMap<String, String>>();
                }

                for (String rootdn : _domainCookie.keySet()) {

                    // _failedDomain is matched against the lower-cased DN, so it must hold
                    // lower-case entries.
                    if (!_failedDomain.contains(rootdn.toLowerCase())) {

                        String encodedCookie = Base64.getMimeEncoder().encodeToString(_domainCookie.get(rootdn));
                        // An empty cookie array encodes to an empty string and is skipped rather
                        // than saved.
                        if (!Util.isNotNullOrEmpty(encodedCookie)) {
                            _log.debug(() -> get_requestID()+" Unable to save cookies for domain " + rootdn + " because it is null of empty.");
                            continue;
                        }
                        //Check is app already conatin the cookie for the given rootdc
                        if (cookieMap.containsKey(rootdn.toLowerCase()) && cookieMap.get(rootdn.toLowerCase()) != null) {
                            //if yes ..get the cookie and set it.
                            temp = cookieMap.get(rootdn);
                        } else {

                            //create and set the cookie.
                            temp = new HashMap<String, String>();
                        }

                        _log.info(() -> get_requestID()+" >>> SAVING IN APP >>> [" + rootdn + "], Cookie = [" + encodedCookie + "]");

                        // Only this object type's key is replaced; other keys already in the
                        // domain's map, such as the other cookie type, are kept.
                        temp.put(save4Str, encodedCookie);
                        if (Util.isNotNullOrEmpty(_serverMap.get(rootdn.toLowerCase()))) {
                            _log.debug(() -> get_requestID()+" Saving lastDirsyncServer for " + rootdn + " : " + _serverMap.get(rootdn.toLowerCase()));
                            temp.put("lastDirsyncServer", _serverMap.get(rootdn.toLowerCase()));
                        }

                        _log.debug(() -> get_requestID()+" cookies value:" + encodedCookie);
                        cookieMap.put(rootdn, temp);
                        // The whole map is set again after each domain; if every domain is
                        // skipped, the attribute is left untouched.
                        getStoredApplication().setAttribute("deltaAggregation", cookieMap);

                    }

                }
                // For TestNG runs the cookies are also set on the application.
                if (getBooleanAttribute("TestNG")) {
                    getApplication().setAttribute("deltaAggregation", cookieMap);

                }

            } catch (Exception e) {
                // Any failure, including an unknown object type, surfaces as a ConnectorException.
                _log.error(() -> get_requestID()+" Error occurred while saving cookies.Error:" + e.getMessage(), e);
                throw new ConnectorException("Error occurred while saving cookies. Error:" + e.getMessage());
            }

        }

        @SuppressWarnings("unchecked")
        public Map<String, HashMap<String, String>> getCookieMap() {

            return cookieMap;
        }



        /**
         * Does nothing without a cache store; otherwise stores the current domain's cookie through
         * storeAgainstDomanName.
         */
        public void saveCookieInCache() throws ConnectorException {

            if (null == cacheStoreForCookie)
                return;

            String encodedCookie;
            // With no cookie in hand, or after aggregation errors, the last saved cookie is
            // reloaded, so a failed run does not advance the stored position.
            if (null == _cookie || null != _aggErrors) {
                if (_currentrootDN == null && !Util.isEmpty(_partitionContextDN)) {
                    _currentrootDN = _partitionContextDN;
                }
                _cookie = readLastCookie(_currentrootDN);
            }

            // Null or zero-length cookies are not stored.
            if (null != _cookie && _cookie.length > 0) {

                encodedCookie = Base64.getMimeEncoder().encodeToString(_cookie);

                HashMap<String, String> temp = new HashMap<String, String>();
                _log.debug(() -> get_requestID()+" >>> SAVING IN APP >>> [" + _currentrootDN + "], Cookie = [" + encodedCookie + "]");
                // Always stored under "users_cookie", whatever the schema type.
                temp.put("users_cookie", encodedCookie);
                if (Util.isNotNullOrEmpty(_serverMap.get(_currentrootDN.toLowerCase()))) {
                    _log.debug(() -> get_requestID()+" Saving lastDirsyncServer for " + _currentrootDN + " : " + _serverMap.get(_currentrootDN.toLowerCase()));
                    temp.put("lastDirsyncServer", _serverMap.get(_currentrootDN.toLowerCase()));
                }

                storeAgainstDomanName(_currentrootDN, "DeltaCookie", temp);

            }
        }

		/**
		 * Matches "cn=deleted objects" anywhere in the DN, ignoring case. A null or empty DN
		 * returns false.
		 */
		private boolean isDeleted(String distinguishedName) {
			return Util.isNotNullOrEmpty(distinguishedName)
					&& distinguishedName.toLowerCase().contains("cn=deleted objects");

		}

		/**
		 * Either marker attribute being present counts. A null attribute list returns false.
		 */
		private boolean isRecycledOrIsDeleted(javax.naming.directory.Attributes attributeList) {
			return attributeList != null && (attributeList.get(ADLDAPConnector.ATTR_IS_DELETED) != null
					|| attributeList.get(ADLDAPConnector.ATTR_IS_RECYCLED) != null);
		}

		/**
		 * Steps through delta phases in order: group membership, account (plus resource forest
		 * shadow accounts), contacts, then draining the queued membership and shadow account
		 * lists. Each phase that runs out falls through to the next within the same call, so false
		 * is returned only when every phase is exhausted.
		 */
		@Override
		public boolean hasNext() {
			ADLDAPConnector.this.getADApplicationConfig().updateLogContextWithSensitiveData();
			String appName = ADLDAPConnector.this.getApplication().getName();
			try {
				boolean result = false;
				if (_twoPhaseDeltaAgg) {
					if (shouldProceedWithTwoPhaseDelta()) {
						if (!twoPhaseDeltaInited) {
							twoPhaseDeltaInited = true;
							_log.info(() -> ADLDAPConnector.this.get_requestID()
									+ " Starting with two phase delta aggregation for: " + appName);
						}
						result = searchDelta();
						if (!result)
							_log.info(() -> ADLDAPConnector.this.get_requestID()
									+ " Phase - 2 Delta Aggregation completed for : " + appName);
					} else
						_log.debug(() -> ADLDAPConnector.this.get_requestID()
								+ " Skipping two phase delta aggregation for: " + appName);
				} else {
					// Once list draining has started, no further directory search is made.
					if (!_listMemberOfProcessing && !_listShadowAccountProcessing) {
						if (_groupMemberDelta && !groupMemberDeltaInited) {
							groupMemberDeltaInited = true;
							_log.info(() -> ADLDAPConnector.this.get_requestID()
									+ " Starting with groupMemberDelta phase for delta aggregation for: " + appName);
						}
						result = searchDelta();
					}
					// During DirSync initialization no phase switching happens. A search that runs
					// out ends the iteration.
					if (!_initializeDirSync && !result && "account".equalsIgnoreCase(_objectType)) {
						if (Util.isEmpty(_partitionContextDN) && !_listMemberOfProcessing && _groupMemberDelta) {
							_groupMemberDelta = false;
							// The container list is cleared before init so the account phase
							// rebuilds it rather than reusing the group containers.
							_containerList.clear();
							_log.info(() -> ADLDAPConnector.this.get_requestID()
									+ " Completed groupMemberDelta phase for delta aggregation for: " + appName);

							init(_schema);

							if ("account".equalsIgnoreCase(_objectType)
									&& !Util.isEmpty(ADLDAPConnector.this.getADApplicationConfig()
											.getResourceforestDomainMap())) {
								_log.info(() -> ADLDAPConnector.this.get_requestID()
										+ " Starting resource forest delta aggregator for: " + appName);
								_resourceForestDeltaIterator = new ResourceForestDeltaIterator(_schema,
										ADLDAPConnector.this, _options);
								_resourceForestDeltaIterator.performDelta();
								_log.info(() -> ADLDAPConnector.this.get_requestID()
										+ " Completed fetching shadow account delta changes for: " + appName);
							}

							if (!accountDeltaAggregationInitied) {
								accountDeltaAggregationInitied = true;
								_log.info(() -> ADLDAPConnector.this.get_requestID()
										+ " Starting with fetching account delta changes for: " + appName);
							}
						}
						// Searches again in this same call so the switch to the account phase does
						// not end iteration early.
						if (!_listMemberOfProcessing && !contactsDeltaProcessing)
							result = searchDelta();

						// Contacts run only for a whole-directory run (no partition DN) and at
						// most once. The flag blocks re-entry.
						if (!result && !_listMemberOfProcessing && !contactsDeltaProcessing
								&& Util.isNullOrEmpty(_partitionContextDN) && shouldProceedWithContactsDelta) {
							contactsDeltaProcessing = true;
							_log.info(() -> ADLDAPConnector.this.get_requestID()
									+ " Starting to fetch Contacts delta changes");
							performInitForContactsDelta(_schema);
							result = searchDelta();

						}

						if (!result) {
							contactsDeltaProcessing = false;

							// Queued membership changes keep iteration alive with result true and
							// switch to list mode, which skips all searches from then on.
							if (_addUsersMembershipList.isEmpty() && _removeUsersMembershipList.isEmpty()) {
								if (_resourceForestDeltaIterator == null
										|| (Util.isEmpty(
												_resourceForestDeltaIterator.getObjectsRequiredFullGetObject())
												&& Util.isEmpty(_resourceForestDeltaIterator
														.getCachedResourceForestRO())))
									result = false;
								else {
									if (!_listShadowAccountProcessing && !rFMemberProcessingIntited) {
										rFMemberProcessingIntited = true;
										_log.info(() -> ADLDAPConnector.this.get_requestID()
												+ " Starting with processing of remaining shadow account changes in the list");
									}

									_listShadowAccountProcessing = true;
									result = true;
								}
							} else {
								result = true;
								if (!_listMemberOfProcessing && !listMemberProcessingInited) {
									listMemberProcessingInited = true;
									_log.info(() -> ADLDAPConnector.this.get_requestID()
											+ " Starting with processing of remaining group membership changes in the list. Total Group membership changes to process  - Memberships Added:  "
											+ _addUsersMembershipList.size() + "Memberships Removed"
											+ _removeUsersMembershipList.size());
								}

								_listMemberOfProcessing = true;
							}
						}
					}
					// Final cleanup runs once the last phase is exhausted. Cookies are stored and
					// contexts closed before any collected errors are thrown, so that work still
					// happens on failure.
					if (!result) {
						if (null != ADLDAPConnector.this.cookieMap && Util.isEmpty(_partitionContextDN))
							ADLDAPConnector.this.getApplication().setAttribute("deltaAggregation",
									ADLDAPConnector.this.cookieMap);
						ADLDAPConnector.this.closeContextForGetObjects();
						ADLDAPConnector.this.closeContextForDomains(_contextMapToResolveSID);
						saveCookieInCache();
						if (!_groupMembershipPreload && Util.isNotNullOrEmpty(_partitionContextDN)) {
							ADLDAPConnector.this.storeAgainstDomanName(_currentrootDN, "UsersWithMemChanges",
									_usersWithMembershipChanges);
							ADLDAPConnector.this.storeAgainstDomanName(_currentrootDN, "UsersWithMemChangesCount",
									Integer.valueOf(_usersWithMembershipChanges.size()));
						}
						if (_aggErrors != null) {
							_failedDomain = null;
							String aggErrors = _aggErrors.toString();
							// Cleared before throwing so the same errors are not raised again by a
							// later call.
							_aggErrors = null;
							throw new RuntimeException(aggErrors);
						}

						_log.info(() -> ADLDAPConnector.this.get_requestID()
								+ " Phase -1 Delta aggregation completed for: " + appName);
					}
				}
				return result;
			} catch (Exception e) {
				_log.error(
						() -> ADLDAPConnector.this.get_requestID()
								+ " Exception occurred while processing hasNext for delta aggregation for application: "
								+ appName,
						e);
				// The collected errors thrown above are also caught here, logged, and rethrown
				// with only their message.
				throw new RuntimeException(e.getMessage());
			}
		}

        public javax.naming.directory.Attributes getDeletedObjectAttributes(String objectGuid) throws Exception {
            javax.naming.directory.Attributes delObjectAttributs = null;
            try {
                // This is the shared iterator context, not a copy, so the request control set
                // below stays on it for later operations.
                LdapContext deletedObjContext = _currentContext;
                // request control that makes deleted objects visible to the lookup
                deletedObjContext.setRequestControls(new Control[] {new GenericLDAPControl("1.2.840.113556.1.4.417")});
                // Braces are stripped anywhere in the value, so "{x-y}" becomes "x-y" for the
                // "<GUID=...>" bind string.
                String tempGuid = objectGuid.replaceAll("[{}]", "");
                String bindstr = "<GUID=" + tempGuid + ">";
                delObjectAttributs = deletedObjContext.getAttributes(bindstr);
            } catch (Exception exp) {
                // Any failure is only logged at debug level and null is returned, so callers must
                // handle null.
                _log.debug(() -> get_requestID() + " Error occurred while getting attributes of deleted object "
                        + objectGuid + exp.getMessage());
            }
            return delObjectAttributs;
        }

        /**
         * Returns the next resource object in our list.
         *
         * When the GUID is configured as native identity for the object type,
         * the identity is replaced by the objectGUID (or the uuid), DN type
         * attributes are processed and an extended DN display name is reduced
         * to its plain DN.
         * */
        @Override
        public Object next() {
            branobex.object.ResourceObject ro = (branobex.object.ResourceObject) nextWithDnNativeId();

            // The identity is rewritten only when the GUID flag matches the object type and an
            // identity exists; other objects pass through unchanged.
            if (null != ro && ((_guidAccountNativeId && _objectType.equalsIgnoreCase("account"))
                    || (_guidGroupNativeIdentity && _objectType.equalsIgnoreCase("group")))
                    && null != ro.getIdentity()) {
                String guid = (String)ro.getAttribute(ATTR_OBJECT_GUID);

                // objectGUID wins, the uuid is the fallback, and if both are empty the DN identity
                // is kept.
                if (!Util.isEmpty(guid)) {
                    ro.setIdentity(guid);
                } else if(Util.isNotNullOrEmpty(ro.getUuid())){
                    ro.setIdentity(ro.getUuid());
                }
                processROForDNTypeAttrs(ro);
                if(Constants.ADOOTBAttrsHelper.isAttrPresentINDNTypes(_schema.getDisplayAttribute())){
                    String name = ro.getDisplayName(); // _schema.getDisplayAttribute()
                    // Only an extended DN display name is reduced to its plain DN; other values
                    // stay as they are.
                    if (ExtendedDN.isTypeExtendedDN(name)) {
                        name = (new ExtendedDN(name)).getDn();
                        ro.setDisplayName(name);
                    }
                }
            }
            // Every path, including a null object, goes through this final step.
            return processROForIDN(ro);
        }
		
		/**
		 * Returns at most one object per call, in a fixed order: queued membership additions, then
		 * removals, then shadow account changes, then the next search result. A null result means
		 * this entry produced nothing.
		 */
		private Object nextWithDnNativeId() {
			Object returnValue = null;
			String targetDN = "";
			try {
				// first process all added groups
				if (!_addUsersMembershipList.isEmpty() && _listMemberOfProcessing)
					returnValue = buildMembershipRO(_addUsersMembershipList, "Add");
				// then process all removed groups
				else if (!_removeUsersMembershipList.isEmpty() && _listMemberOfProcessing)
					returnValue = buildMembershipRO(_removeUsersMembershipList, "Remove");
				// then process changes in shadow accounts
				else if (_listShadowAccountProcessing)
					returnValue = buildShadowAccountRO();
				// now process ROs which have attribute changes plus group member deletion
				else if (_resultSet != null && _resultSet.hasMoreElements()) {
					boolean isContactObject = false;
					SearchResult sr = _resultSet.next();
					javax.naming.directory.Attributes attributes = sr.getAttributes();
					if (attributes != null) {
						 if (attributes.size() != 0) {
							List<String> changedAttributesList = new ArrayList<>();
							NamingEnumeration<String> allAttrs = attributes.getIDs();
							while (allAttrs.hasMore()) {
								Attribute a = attributes.get(allAttrs.next());
								changedAttributesList.add(a.getID());
							}
								if (!Util.isEmpty(changedAttributesList)) {
									_log.debug(() -> get_requestID() + "  Printing all attributes which "
											+ "are returned in result: "
											+ changedAttributesList.stream().collect(Collectors.joining(", ")));
								}
						}
					}
					
					ExtendedDN extDN = new ExtendedDN(sr.getNameInNamespace());
					targetDN = extDN.getDn();

					String sIsDeleted = getSingleLDAPAttrValue(attributes, ATTR_IS_DELETED);
					String strIsRecycled = getSingleLDAPAttrValue(attributes, ATTR_IS_RECYCLED);

					String sObjectGUID = null;
					String deletedObjectDN = null;
					

					// The deleted flag is true if either the isDeleted attribute or the DN check
					// says so, because the attribute may be absent from the change entry.
					boolean isDeleted = (Util.atob(sIsDeleted) || isDeleted(targetDN)); //grab the most up-to-date status using either attribute or DN heuristics
					boolean isRecycled = Util.atob(strIsRecycled);

					javax.naming.directory.Attributes deletedObjectAttributs = null;
					
					String matchingFilter = null;
					byte [] guidBytes =null;
					
					try {

						if(Util.isNullOrEmpty(targetDN)) {
							_log.debug(()->get_requestID()+" targetDN is null");
							return returnValue;
						}
						
						// A DN containing the "\0ACNF:" marker belongs to a naming collision
						// object, so the entry is skipped with a null result.
						if(targetDN.contains("\0ACNF:")) {
							_log.debug(()->get_requestID()+ " Collision is detected for the object : "+ sr.getNameInNamespace());
							return returnValue;
						}

						_log.debug(()->get_requestID()+ " Finding objectGUID of object:"+ sr.getNameInNamespace());

						// Without objectGUID the object has no uuid to report, so the whole entry
						// is dropped.
						Attribute guidAttr = attributes.get("objectguid");
						if (guidAttr == null) {
							_log.warn(()->get_requestID()+ " objectGUID attribute not found of object:"+sr.getNameInNamespace());
							return null;
						}

						 guidBytes = (byte[])guidAttr.get();
						
						if (guidBytes != null) {
							sObjectGUID = getObjectGUIDAsString(guidBytes);
						}
						
					} catch (Exception e1) {
						_log.warn(()->get_requestID()+" Failed to convert objectGUID to string.Message:"+ e1.getMessage());
						return null;
					}
					
					boolean skipDeletedObjScopeCheckInDelta = getBooleanAttribute("skipDeletedObjScopeCheckInDelta");

					String deletedObjectLog = get_requestID()+ " Found deleted object with GUID : " + sObjectGUID + ", processing it without binding";					
					// With skipDeletedObjScopeCheckInDelta set, a deleted or recycled object skips
					// the scope and filter checks. It is reported as a delete keyed only by GUID.
					if((isDeleted || isRecycled) && skipDeletedObjScopeCheckInDelta){
						ResourceObject ro = new ResourceObject();
						ro.setUuid(sObjectGUID);
						ro.setDelete(true);
						_log.info(() -> deletedObjectLog);
						ro.setObjectType(_objectType);
						returnValue = ro;
					} else {
						// A deleted object's live DN sits under the deleted objects container, so
						// scope is judged by its last known parent. The original DN is kept in
						// deletedObjectDN for the identity.
						if ( (isDeleted || isRecycled) && !_groupMemberDelta ) {
							deletedObjectDN = targetDN;
							targetDN = getSingleLDAPAttrValue(attributes, ATTR_LAST_KNOWN_PARENT);
							if(targetDN==null) { // For LastKnownParentAttr not found then need to fetch deletedObjectAttribute 
								// These attributes are kept so the recycle bin branch below does
								// not fetch them a second time.
								deletedObjectAttributs = getDeletedObjectAttributes(sObjectGUID);
								if(deletedObjectAttributs != null) {
									targetDN = getSingleLDAPAttrValue(deletedObjectAttributs, ATTR_LAST_KNOWN_PARENT);
								}
							} else if(targetDN.toLowerCase().contains("cn=deleted objects")){
								targetDN = getDNOfDeletedContainer(targetDN);
								// If the parent cannot be resolved to a live container, scope
								// cannot be judged, and a GUID-only delete is returned.
								if(Util.isEmpty(targetDN) || targetDN.toLowerCase().contains("cn=deleted objects")){
									ResourceObject ro = new ResourceObject();
									ro.setUuid(sObjectGUID);
									ro.setDelete(true);
									_log.info(()->deletedObjectLog);
									ro.setObjectType(_objectType);
									returnValue = ro;
									return returnValue;
								}
							}
						}

						boolean withinScope = false;

						// A negative index means the DN is under no configured container. The
						// index is read against the contact or the account container list,
						// depending on contactsDeltaProcessing.
						Integer index = isTargetDnInScope(targetDN);
						if (index >= 0) {
							String ouName = ""; 
							withinScope = true;

							if (!_twoPhaseDeltaAgg && !_disableContainerFilterForDelta && !_groupMemberDelta) {

								if(contactsDeltaProcessing) {
									ouName = _contactsContainerList.get(index);
									// we need to check if this object belongs to the search scope of the base context 
									if (!Util.isEmpty(contactsIterateSearchFilterMap)) { //we have come here for contacts iterate search filter
										matchingFilter = contactsIterateSearchFilterMap.get(ouName.toLowerCase());
										// Deleted and recycled objects are never re-checked
										// against the filter, so they stay in scope once their
										// container matches.
										if (!Util.isNullOrEmpty(matchingFilter) && !isDeleted && !isRecycled) {
											if(!isObjectPresent(targetDN, ouName, matchingFilter, guidBytes, null)) {										
												withinScope = false;
											}
										}
									} else if (!Util.isNullOrEmpty(_contactSearchFilter)) {
										if (!isDeleted && !isRecycled && !isObjectPresent(targetDN, ouName, _contactSearchFilter, guidBytes, null))
											withinScope = false;
									}
								} else {
									ouName = _containerList.get(index);
									// we need to check if this object belongs to the search scope of the base context 
									if (!Util.isEmpty(iterateSearchFilterMap)) { //we have come here for account iterate search filter
										matchingFilter = iterateSearchFilterMap.get(ouName.toLowerCase());
										if (!Util.isNullOrEmpty(matchingFilter) && !isDeleted && !isRecycled) {
											if(!isObjectPresent(targetDN, ouName, matchingFilter, guidBytes, null)) {										
												withinScope = false;
											}
										}
									} else if (!Util.isNullOrEmpty(_searchFilter)) {
										if (!isDeleted && !isRecycled && !isObjectPresent(targetDN, ouName, _searchFilter, guidBytes, null))
											withinScope = false;
									}
								}
							} 
						}
						
						boolean onlyFsps = false;
						// In group member delta, an out-of-scope group is still processed, but
						// onlyFsps limits it to foreign security principal members.
						if (_groupMemberDelta && !withinScope) {
							onlyFsps = true;
							withinScope = true;
						} else if (_twoPhaseDeltaAgg && "group".equalsIgnoreCase(_objectType)) {
							// need to check whether to include this group if we are in delta2Phase for group
							// include only deleted and recycled groups and ignore rest of the groups.
							if (!isRecycledOrIsDeleted(attributes)) {
								withinScope = false;
								_log.debug(()->get_requestID()+ " Dropping object as it is neither deleted or recycled: "+ sr.getNameInNamespace());
							}
						}

						if (withinScope) {

							_log.debug(()->get_requestID()+ " Constructing resource object with identity:"+ sr.getNameInNamespace());

							ResourceObject ro = new ResourceObject();
							if (isDeleted && !isRecycled && !_groupMemberDelta) { //Delete processing
								// With the recycle bin enabled, a deleted object is rebuilt from
								// its tombstone attributes and marked restorable. Otherwise the
								// object carries only the delete flag and a null identity.
								if (!_twoPhaseDeltaAgg && _manageRecyclBin) {
									// if recyle bin is enabled we will try to fetch attributes for deleted objects.
									if (deletedObjectAttributs == null) {
										deletedObjectAttributs = getDeletedObjectAttributes(sObjectGUID);
									}
									if (deletedObjectAttributs != null ) {
										Map<String, Object> map = buildAttributes(null, _schema, deletedObjectAttributs);
										// msDS principal name is derived from dn and
										// sAMAccountName when the tombstone lacks it. It is left
										// out if either value is missing.
										if (!map.containsKey(ATTR_MSDS_PRINCIPAL_NAME)) {	
											String samAccountName = (String) map.get(ATTR_SAMACCOUNT_NAME);
											String dn = (String) map.get(ATTR_DN);
											if(samAccountName != null && dn != null) {
												String msdsPrincipalName = ADUtil.getMSDSPrincipalName(dn, samAccountName);
												map.put(ATTR_MSDS_PRINCIPAL_NAME, msdsPrincipalName);
											}
										}
										ro = AbstractConnector.defaultTransformObject(_schema, map, true);
										ro.setAttribute(ATTR_IIQ_RESTORABLE, true);
									}
									//Setting the identity to the deleted object DN.
									if(deletedObjectDN != null) {
										ro.setIdentity(deletedObjectDN);
									}
								} else {
									ro.setIdentity(null);
								}
								ro.setDelete(true);
							} else if (!_twoPhaseDeltaAgg &&_manageRecyclBin && isRecycled && !_groupMemberDelta) {	
								// recycled object is reported as a delete of its former DN
								ro.setDelete(true);	
								ro.setIdentity(deletedObjectDN);								
							} else if (isDeleted && isRecycled) {
								ro.setDelete(true);								
							} else if (_groupMemberDelta) {
								// With preload, the group's member delta is returned on the
								// object. Without it, the membership is still processed, but this
								// entry yields null.
								if (_groupMembershipPreload) {
									ro.setObjectType("group");
									if (_guidGroupNativeIdentity) {
										targetDN= sr.getNameInNamespace();
									}
									ro.setIdentity(targetDN);
									ro.setAttribute("member", processDeltaGroupMembership(sr, extDN, onlyFsps));
									return ro;								
								}
								// without preload the membership is processed but no object is returned
								processDeltaGroupMembership(sr, extDN, onlyFsps);
								return null;								
							} else {

								ADMembershipCache cacheStore = null;
								boolean isCompleteRO = false;
								Map<String, Object> options = new HashMap<String, Object>();
								options.put("isDeltaAgg", true);
								String key = null;
								if(contactsDeltaProcessing) {
									options.put("isContactObject", true);
									isContactObject = true;
								}

								if ("account".equals(_phaseName)) {
									cacheStore = getUtility().groupMembershipStore();
								}
								// Any of these changes needs a full read, because the change entry
								// carries only the changed attributes.
								if ((_primaryGroupIdInSchema && attributes.get(ATTR_PRIMARY_GROUP_ID.toLowerCase()) != null) //primary group changed
										|| (attributes.get(ATTR_NAME.toLowerCase()) != null) //common name was renamed
										|| (attributes.get(ATTR_SAMACCOUNT_NAME.toLowerCase()) != null) //sAMAccountName changed
										|| ((!_skipGetObjForMemChanges && userHasMembershipChanges(targetDN, _addUsersMembershipList, _removeUsersMembershipList)))
										|| ("account".equalsIgnoreCase(_objectType) && userHasShadowAccountMembershipChange(targetDN, false))
										|| "group".equalsIgnoreCase(_objectType) //group objects need to have all attributes read too
										||	shouldGetFullROInDeltaForSpecificAttributeChanges(attributes)) { //certain attribute changes need us to do a full read of the user/group and rebuild its attribute map
									
									// The full read goes by GUID with the DN passed in options,
									// and by DN only when no GUID was decoded. A failed read drops
									// the entry.
									if (Util.isNotNullOrEmpty(sObjectGUID)) {
										options.put(ATTR_DN, targetDN);
										ro = getObject(_schema.getObjectType(), sObjectGUID, options);
									} else {
										ro = getObject(_schema.getObjectType(), targetDN, options);
									}

									if(ro == null) {
										return null;
									}
									
									key = ADUtil.removeSpacesFromDN(targetDN);

									isCompleteRO = true;

									// The full object already reflects current memberships. Its
									// queued membership and shadow account changes are consumed
									// here so the queues at the top do not report them again.
									removeStoredMembershipsOfUserFromMap(targetDN, _addUsersMembershipList, _removeUsersMembershipList);
									userHasShadowAccountMembershipChange(targetDN, true);
								} else {

									//not a complete RO
									ro = buildObject(null, attributes, _schema, targetDN);

									key = ADUtil.removeSpacesFromDN(targetDN);
									if ("account".equalsIgnoreCase(_objectType)) {
										if(attributes.get(ATTR_ACCESS_CONTROL) != null && ro.getAttribute("IIQDisabled") == null) {
											ro.put("IIQDisabled", false);
										}
										if(attributes.get(ATTR_LOCKOUT_TIME)!=null) {
											String lockoutValue = (String) attributes.get(ATTR_LOCKOUT_TIME).get();
											// A lockoutTime of "0" means not locked. Any other
											// value marks the account as locked.
											if(lockoutValue.equalsIgnoreCase("0")) {
												ro.put("IIQLocked", false);
											}
											else {
												ro.put("IIQLocked", true);
											}
										}
									}

									// Null out changed attributes without values. They will be treated as deletes
									NamingEnumeration<? extends Attribute> attrs = attributes.getAll();
									while ( attrs.hasMore() ) {
										Attribute singleAttribute = attrs.next();
										try {
											singleAttribute.get();
										} catch ( Exception e ) {
											ro.put(singleAttribute.getID(), null);
										}
									}
									
									if ( "account".equalsIgnoreCase(_objectType) ) {
										ro = mergeShadowAccountAttributes(targetDN, ro);
									}
								}

								if (null != cacheStore) {		
									Set<String> groups = null;
									List<String> members = Util.otol(ro.getAttribute(ATTR_MEMBER_OF));
									if (members != null) {
										groups = new HashSet<String>(members);
									} else {
										groups = new HashSet<String>();
									}

									// Cache keys are the space-stripped DN with "+" for pending
									// additions and "-" for pending removals. For example, key
									// "cn=jo,dc=ex" is looked up as "+cn=jo,dc=ex".
									ExtendedDN userKeyDN = new ExtendedDN("+" + key);
									if (cacheStore.contains(userKeyDN)) {
										List cachedGroup = (List) cacheStore.get(userKeyDN);
										if (null != cachedGroup) {
											// Cached groups are merged into memberOf as GUIDs or
											// as DNs to match the group identity form. The set
											// keeps values that appear both in the result and in
											// the cache only once.
											for (String s : Util.safeIterable(Util.otol(cachedGroup))) {
												if (_guidGroupNativeIdentity) {
													groups.add(new ExtendedDN( s ).getObjectGUID());
												} else {
													groups.add(new ExtendedDN( s ).getDn());
												}	 
											}
											ro.setAttribute(ATTR_MEMBER_OF, new ArrayList<String>(groups));
											
											// A partial object with merged memberships is marked
											// incremental, so it is merged with the stored account
											// instead of replacing it.
											if (!isCompleteRO) {
												//partial object, mark it incremental so it gets merged
												ro.setIncremental(true);
											}
										}
										_usersWithMembershipChanges.add("+" + key);
									}

									// Pending removals are recorded only for complete objects. A
									// partial account instead withholds its final update below.
									if (isCompleteRO && cacheStore.contains("-" + key)) {
										_usersWithMembershipChanges.add("-" + key);
									}

								} 
								if ("account".equalsIgnoreCase(_objectType)) {   //check if we need to force finalUpdate
									// A partial account is incomplete and normally a final update.
									// Final update is held back while removals for the same key
									// are still pending.
									if (!isCompleteRO) {
										// by default for a partial account, we set incomplete and final update
										ro.setIncomplete(true);
										ro.setFinalUpdate(true);
										if (null != cacheStore && cacheStore.contains("-" + key)) {//membership removals are still pending for this user
											ro.setFinalUpdate(false);
										}
									}	
									if (Util.isNotNullOrEmpty(targetDN)) {
										// Records whether each DN received a complete object.
										_processedDNs.put(targetDN, isCompleteRO);									
									}									
								}
							}

							if (_twoPhaseDeltaAgg) {
								if (_guidGroupNativeIdentity) {
									ro.setIdentity(sObjectGUID);
								} else {
									if (Util.isNotNullOrEmpty(deletedObjectDN) && (Util.isNotNullOrEmpty(targetDN))) {
										// The regex matches a literal backslash followed by 0, so
										// the first piece is the RDN before the deletion suffix.
										// For example, "CN=Sales\0ADEL:x,CN=Deleted Objects,DC=ex"
										// with parent "OU=Groups,DC=ex" gives
										// "CN=Sales,OU=Groups,DC=ex".
										String[] strs = deletedObjectDN.split("\\\\0");
										if (!Util.isEmpty(strs)) {
											String cn = strs[0]; 
											if (Util.isNotNullOrEmpty(cn)) {
												String DN = cn.concat(",").concat(targetDN);
												ro.setIdentity(DN);
												_log.debug(()->get_requestID()+ " Setting the DN for the deleted group: "+ DN);
											} 
										}
									}									
								}
							}

							// The uuid is always the objectGUID. Contact objects are typed as
							// contact whatever the iterator's object type.
							ro.setUuid(sObjectGUID);
							if (isContactObject) {
								ro.setObjectType("contact");
							} else {
								ro.setObjectType(_objectType);
							}
							returnValue = ro;

						}

					}
				}
			}catch (Exception e) {
				String loggingTargetDN = targetDN;
				_log.error(()-> get_requestID() + " " + e.getClass().toString() + " occurred while processing changes for " + loggingTargetDN + " " + e.getMessage(), e);
				try {
					// The failing context and enumeration are cleared before searchDelta runs
					// again, so the broken result set is not read further. The error is recorded
					// against the current root DN.
					_currentContext = null;					
					_resultSet = null;
					collectErrors(e, _currentrootDN);					
					searchDelta();
				} catch(Exception ex) {
					_log.error(()->get_requestID()+ " Exception while calling searchDelta ", ex);					
				}			
			}
			return returnValue;
		}

        /*
         * Returns the index of the search DN that best matches the object DN, or -1 if none matches
         *
         * @param targetDN
         * @return {@link Integer}
         */
        private Integer isTargetDnInScope(String targetDN) {

            // Starts above any possible index so the first matching container always wins the
            // comparison.
            Integer smallestIndex = MAX_VALUE;
            Integer bestMatchIndex = -1;
            List<String> containerList = null;
            // Contact deltas are scoped against the contact search DNs, and every other delta
            // against the account containers.
            if (contactsDeltaProcessing) {
                containerList = _contactsContainerList;
            } else {
                containerList = _containerList;
            }
            if (!Util.isEmpty(containerList)) {
                // Picks the container whose text appears earliest in the DN, which is usually the
                // most specific one. For example, with "cn=a,ou=x,dc=c", "ou=x,dc=c" matches at 5
                // and "dc=c" at 10, so "ou=x,dc=c" is chosen. On a tie the strict comparison keeps
                // the earlier list entry.
                for (int i = 0; i < containerList.size(); i++) {
                    if (Util.isNotNullOrEmpty(targetDN)
                            && Util.isNotNullOrEmpty(containerList.get(i))) {
                        int index = targetDN.toLowerCase()
                                .indexOf(containerList.get(i).toLowerCase());
                        if (index >= 0 && index < smallestIndex) {
                            smallestIndex = targetDN.toLowerCase()
                                    .indexOf(containerList.get(i).toLowerCase());
                            bestMatchIndex = i;
                        }
                    }
                }
                if (bestMatchIndex != -1) {
                    // Copied into effectively final locals so the deferred log lambda can capture
                    // them.
                    int loggingindex = bestMatchIndex;
                    List<String> loggingList = containerList;

                    _log.debug(() -> {
                        return "Best match SearchDn: " + loggingList.get(loggingindex);
                    });
                }
            }

            // Returns -1 when the DN is null or empty, when the list is empty, or when no
            // container occurs in the DN.
            return bestMatchIndex;
        }

        /**
         * Search DNs are stripped of spaces and lowercased so later containment checks compare in
         * one form. Contact search DNs share this list only when contacts delta is enabled.
         */
        public void populateAccountCotainers(Schema schema) {

            List<SearchDNConfig> list = ADLDAPConnector.this.getADApplicationConfig().getSchemaConfig(schema);
            List<SearchDNConfig> contactSDNs;
            if(Util.size(list) > 0)
            {
                for (SearchDNConfig searchDN : list) {
                    String dn = searchDN.getSearchDN();
                    searchDN.getDomainDN();
                    _accountContainerList.add(ADUtil.removeSpacesFromDN(dn).toLowerCase());
                }
            }
            if(shouldProceedWithContactsDelta){
                contactSDNs = ADLDAPConnector.this.getADApplicationConfig().getContactSearchDN();
                if(!Util.isEmpty(contactSDNs)) {
                    for (SearchDNConfig contact : contactSDNs) {
                        String dn = contact.getSearchDN();
                        _accountContainerList.add(ADUtil.removeSpacesFromDN(dn).toLowerCase());
                    }
                }
            }

        }

        /**
         * Expects a deleted-object DN. The name runs up to the literal "\0", and the GUID lies
         * between the first ':' and the first ','. Results are cached per GUID, so each deleted
         * container is looked up once. Any failure, such as a missing "\0" making substring throw,
         * is logged, and the input DN is returned unchanged.
         */
        public String getDNOfDeletedContainer(String targetDN) {
            try {
                int delimDNIndex = targetDN.indexOf("\\0");
                String name = targetDN.substring(0, delimDNIndex);

                int colonIndex = targetDN.indexOf(':');
                int commaIndex = targetDN.indexOf(',');
                String guid = targetDN.substring((colonIndex + 1), commaIndex);
                javax.naming.directory.Attributes attr = null;
                if (_deletedContainer == null)
                    _deletedContainer = new HashMap<>();

                if (!_deletedContainer.containsKey(guid)) {
                    attr = getDeletedObjectAttributes(guid);
                    // Without attributes the original DN is kept as the parent part, so the result
                    // is name + "," + the original DN.
                    if (attr != null) {
                        targetDN = getSingleLDAPAttrValue(attr, ADLDAPConnector.ATTR_LAST_KNOWN_PARENT);
                    }
                    String fullDN = name.concat(",");
                    fullDN = fullDN.concat(targetDN);
                    targetDN = fullDN;
                    _deletedContainer.put(guid, targetDN);
                } else {
                    targetDN = _deletedContainer.get(guid);
                }
            } catch (Exception exp) {
                _log.warn(() -> {
                    return get_requestID() + " Error occurred while getting DN of deleted container " +exp.getMessage();
                });
            }
                return targetDN;
            
        }

        /**
         * Consumes the first user in the map and removes it on every path, so repeated calls drain
         * the map. The map must not be empty. Returns null when the change is discarded, the
         * member is out of scope, or building the full object fails.
         */
        public Object buildMembershipRO(Map<ExtendedDN, List<ExtendedDN>> newGroupsMap, String op) throws ConnectorException {
            branobex.object.ResourceObject memberResourceObj = null;
            ExtendedDN extUserDN = newGroupsMap.keySet().iterator().next();
            String userDN = extUserDN.getDn();
            if (Util.isNotNullOrEmpty(userDN)) {
                if (!isFullROProcessedForDN(userDN)) {
                    // A user with both added and removed memberships, or with a shadow account
                    // change, gets a complete object fetched from the directory instead of a
                    // partial membership object.
                    if ((!_skipGetObjForMemChanges && userHasMembershipChangesInBothLists(extUserDN, _addUsersMembershipList, _removeUsersMembershipList))
                            || userHasShadowAccountMembershipChange(userDN, false)) {
                        _log.debug(() -> {
                            return get_requestID() + " Building full RO for user " + userDN
                                    + " as it has changes in add/remove lists";
                        });
                        Map<String, Object> ro = new HashMap<>();
                        ro.put("isDeltaAgg", true);
                        ro.put("objectTypeUnknown", true);
                        try {
                           memberResourceObj = getObject(_schema.getObjectType(), userDN, ro);
                        } catch(Exception exp) {
                            _log.warn(()-> {
                               return get_requestID() + " Error occurred while building full RO in membership changes processing" + userDN +exp.getMessage();
                            });
                        } finally {
                            // remove the user's stored memberships from the add and remove maps
                            removeStoredMembershipsOfUserFromMap(extUserDN, _addUsersMembershipList, _removeUsersMembershipList);
                        }
                            
                            
                    } else {
                            _log.debug(() ->{
                               return get_requestID() + " Building membership only RO for user " + userDN;
                            });
                            boolean bMemberInScope = isMemberInScope(userDN);
                            if (bMemberInScope) {
                                memberResourceObj = new branobex.object.ResourceObject();
                                List<ExtendedDN> newMeberList = newGroupsMap.get(extUserDN);
                                List<String> groupChanges = new ArrayList<>();
                                for (ExtendedDN eDN : Util.safeIterable(newMeberList)) {
                                    // Group references use the same identity form as group native
                                    // identities, either GUID or DN.
                                    if (_guidGroupNativeIdentity) {
                                        groupChanges.add(eDN.getObjectGUID());
                                    } else {
                                        groupChanges.add(eDN.getDn());
                                    }
                                }

                                _log.debug(() -> {
                                   return get_requestID() + " New group count for user : " + userDN + " is " + newMeberList.size();
                                });

                                memberResourceObj.setIdentity(userDN);
                                memberResourceObj.setUuid(extUserDN.getObjectGUID());

                                // Only "Add" and "Remove" set a mode. Any other op leaves the
                                // object with neither the incremental nor the remove flag.
                                if ("Add".equalsIgnoreCase(op)) {
                                    memberResourceObj.setIncremental(true);
                                } else if ("Remove".equalsIgnoreCase(op)) {
                                    memberResourceObj.setRemove(true);

                                }
                                memberResourceObj.setAttribute(ATTR_MEMBER_OF, groupChanges);
                                memberResourceObj = mergeShadowAccountAttributes(userDN, memberResourceObj);
                                if (Util.isEmpty(memberResourceObj.getUuid())) // normalize an empty uuid to null
                                    memberResourceObj.setUuid(null);
                                // Only the first object built for a DN is marked as the final
                                // update. Later membership objects for that DN are not.
                                if (!_processedDNs.containsKey(userDN)) {
                                    memberResourceObj.setFinalUpdate(true);
                                    _processedDNs.put(userDN, false);
                                }

                            }
                    } 
                } else {
                    _log.debug(() -> {
                       return get_requestID() + " Discarding membership change for user  :" + userDN + "as complete RO already processed"
                               + "as part of account delta";
                    });
                }
            }
            newGroupsMap.remove(extUserDN);
            _log.debug(() -> {
               return get_requestID() + " RO list size for " + op + " " + newGroupsMap.keySet().size();
            });
            return memberResourceObj;
        }

        private boolean shouldProceedWithTwoPhaseDelta() {
            // Two-phase delta runs when there is no partition context, or when the context
            // contains "dc=" in any case.
            boolean bProceed = Util.isEmpty(_partitionContextDN) || (!Util.isEmpty(_partitionContextDN) && _partitionContextDN.toLowerCase().contains("dc="));
            return bProceed;
           }

        /**
         * Checks whether the member DN falls under the account or contact scope of the application.
         * @param userDN
         * @return true if the member is in scope
         */
        private boolean isMemberInScope(String userDN) {

            String ouName = null;
            boolean bMemberPartOfContactScope = false;
            boolean bMemberPartOfAccountScope = false;
            boolean bMemberPartOfBothScope = false;
            boolean bReturn = true;
            // Unlike isTargetDnInScope, this takes the first container contained in the DN rather
            // than the best match.
            if (!Util.isEmpty(_containerList)) {
                for (String ou : _containerList) {
                    if (userDN.toLowerCase().contains(ou.toLowerCase())) {
                        bMemberPartOfAccountScope = true;
                        ouName = ou;
                        break;
                    }
                }
            }

            // When the DN also matches a contact container, the contact OU replaces the account OU
            // in ouName.
            if(shouldProceedWithContactsDelta && !Util.isEmpty(_contactsContainerList)){
                for(String ou : _contactsContainerList) {
                    if(userDN.toLowerCase().contains(ou.toLowerCase())) {
                        bMemberPartOfContactScope = true;
                        ouName = ou;
                        break;
                    }
                }
            }

            // A DN under both an account and a contact container is resolved by
            // checkObjectScopeForBoth rather than by either single-scope check.
            if(bMemberPartOfAccountScope && bMemberPartOfContactScope) {
                bMemberPartOfAccountScope = false;
                bMemberPartOfContactScope = false;
                bMemberPartOfBothScope = true;
            }

            if(bMemberPartOfBothScope) {
                bReturn =  checkObjectScopeForBoth(userDN);
            } else if(bMemberPartOfAccountScope) {
                bReturn = checkObjectScopeForAccount(userDN, ouName);
            }
            else if(bMemberPartOfContactScope){  
                bReturn = checkObjectScopeForContacts(userDN, ouName);
            }
            else {
                _log.debug(() -> {
                   return get_requestID() + " Skip processing membership change for " + userDN
                            + " as it does not fall under scope defined in application";
                });
                bReturn = false;
            }
            return bReturn;
        }

        /**
         * This function is used to check whether passed DN is a contact
         * object that falls under the configured iterateSearchfilter
         *
         * @param userDN DN of the object to check
         * @param userBasedn search DN the object belongs to
         * @return true if the object is in scope
         */
        private boolean checkObjectScopeForContacts(String userDN, String userBasedn)
        {

            String objectDefaultFilter = "(&(" + "objectCategory=Person)(objectClass=Contact))";
            boolean flag = false;
            // A null base DN skips every check and reports the object as out of scope.
            if ((userBasedn) != null)
            {

                if ((!Util.isEmpty(contactsIterateSearchFilterMap))
                        && (contactsIterateSearchFilterMap.containsKey(userBasedn.toLowerCase())))
                {
                    // ANDs the base DN's own iterate filter onto the default contact filter, so an
                    // object must match both.
                    objectDefaultFilter = "(&(" + objectDefaultFilter + ")"
                            + contactsIterateSearchFilterMap.get(userBasedn.toLowerCase()) + ")";
                }

                // if check of object validity is not to be skipped for
                // member objects in DN, check for scope
                if (!getBooleanAttribute("skipObjTypeCheckForMembersInDelta"))
                {
                    // A failed lookup counts the object as in scope, so the caller still emits it
                    // rather than dropping it.
                    try
                    {
                        _log.debug(() -> get_requestID() + " Checking if member is within scope " + userDN);
                        String baseDN = userBasedn;
                        flag = isObjectPresent(userDN, baseDN, objectDefaultFilter, null, null);
                    } catch (Exception e)
                    {
                        _log.warn(()->get_requestID() + " Scope validation failed for the user : " + userDN
                                + "  with the error: " + e.getMessage() + " Ignoring exception and sending resource object", e);
                        flag = true;
                    }

                } else
                {
                    _log.diag(() -> "skipObjTypeCheckForMembersInDelta set to 'True'");
                    // With the skip option set, every object under a non-null base DN counts as in
                    // scope and no directory lookup is made.
                    flag = true;
                }
            }
            return flag;
        }

        /**
         * This function is used to check whether passed DN is an active user
         * object falls under the configured iterateSearchfilter
         *
         * @param userDN DN of the object to check
         * @param userBasedn search DN the object belongs to
         * @return true if the object is in scope
         */
        private boolean checkObjectScopeForAccount(String userDN, String userBasedn)
        {

            String objectDefaultFilter = "(sAMAccountType=805306368)";
            /*
             * sAMAccountType=805306368 selects Active Directory user accounts.
             * The filter keys off sAMAccountType rather than objectClass=User.
             */
            boolean flag = false;
            if ((userBasedn) != null)
            {

                // append iterateSearchFilterMap object's search filter passed
                if ((!Util.isEmpty(iterateSearchFilterMap))
                        && (iterateSearchFilterMap.containsKey(userBasedn.toLowerCase())))
                {
                    objectDefaultFilter = "(&(" + objectDefaultFilter + ")"
                            + iterateSearchFilterMap.get(userBasedn.toLowerCase()) + ")";
                }

                // Appending filter to check for Exchange Mailbox in combined AD
                // object iterator.
                if (_resourceForestDeltaIterator != null)
                {
                    // The resource forest map is keyed by domain DN, so the search DN is reduced
                    // to its domain before the lookup.
                    String baseDN = ADUtil.getDomainDNFromSearchDN(userBasedn);
                    if (getADApplicationConfig().getResourceForestDomains().containsKey(baseDN))
                    {
                        if (Util.isNotNullOrEmpty(objectDefaultFilter))
                        {
                            // Only objects under resource forest domains get this clause. It is
                            // ANDed ahead of the account filter and excludes objects whose
                            // msExchRecipientTypeDetails is exactly 2.
                            objectDefaultFilter = "(&((|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2))))("
                                    + objectDefaultFilter + "))";
                        } else
                        {
                            objectDefaultFilter = "(|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2)))";
                        }
                    }
                }

                // if check of object validity is not to be skipped for
                // member objects in DN, check for scope
                if (!getBooleanAttribute("skipObjTypeCheckForMembersInDelta"))
                {
                    // As for contacts, a lookup error is logged and treated as in scope.
                    try
                    {
                        _log.debug(() -> get_requestID() + " Checking if member is within scope " + userDN);
                        String baseDN = userBasedn;
                        flag = isObjectPresent(userDN, baseDN, objectDefaultFilter, null, null);
                    } catch (Exception e)
                    {
                        _log.warn(() -> get_requestID() + " Scope validation failed for the user : " + userDN
                                + "  with the error: " + e.getMessage() + " Ignoring exception and sending resource object", e);
                        flag = true;
                    }

                } else
                {
                    _log.diag(() -> "skipObjTypeCheckForMembersInDelta set to 'True'");
                    flag = true;
                }
            }

            return flag;

        }

        /**
         * This function is used to check if the object passed is in scope by
         * fetching it with an unknown object type
         *
         * @param userDN DN of the object to check
         * @return true if the object could be fetched
         */
        private boolean checkObjectScopeForBoth(String userDN)
        {

            // If we can fetch the object with iterate filter, that means it is
            // in scope
            boolean flag = false;

            // These options make getObject run as a delta fetch without a known object type.
            // _schema must be set or this throws a NullPointerException.
            Map options = new HashMap<>();
            options.put("isDeltaAgg", true);
            options.put("objectTypeUnknown", true);
            branobex.object.ResourceObject roObject;
            try
            {
                // Only ConnectorException is read as "not present". Any other exception propagates
                // to the caller.
                roObject = getObject(_schema.getObjectType(), userDN, options);
            } catch (ConnectorException cx)
            {
                // object is not present on the resource
                roObject = null;
            }
            if (null != roObject)
            {
                flag = true;
            }
            return flag;
        }

        /**
         * This function is used to check whether the passed DN has memberships
         * added or removed
         *
         * @param userDN DN of the object to check
         * @return true if either map holds the DN
         */
        private boolean userHasMembershipChanges(String userDN, Map<ExtendedDN, List<ExtendedDN>> addMembershipsMap,
                Map<ExtendedDN, List<ExtendedDN>> removeMembershipsMap)
        {
            boolean isGroup = false;
            // The maps are looked up with an ExtendedDN built from the raw DN, so a match depends
            // on how ExtendedDN compares.
            ExtendedDN extDn = new ExtendedDN(userDN);

            if (!Util.isEmpty(addMembershipsMap))
            {
                isGroup = addMembershipsMap.containsKey(extDn);
            }
            // The remove map is consulted only when the add map did not already match.
            if (!isGroup && !Util.isEmpty(removeMembershipsMap))
            {
                isGroup = removeMembershipsMap.containsKey(extDn);
            }
            return isGroup;
        }

        /**
         * This function is used to check the membership change for the passed
         * DN if it is a shadowAccount Object
         *
         * @param userDN DN of the object to check
         * @return true if a cached entry for the DN was removed
         */
        private boolean userHasShadowAccountMembershipChange(String userDN, boolean isRODelta)
        {
            boolean isCacheChangeModified = false;
            if (_resourceForestDeltaIterator != null)
            {
                ExtendedDN edn = new ExtendedDN(userDN);
                // The full-fetch list takes precedence. When it holds the DN, the cached object
                // map is left alone for this call.
                if (!Util.isEmpty(_resourceForestDeltaIterator.getObjectsRequiredFullGetObject())
                        && _resourceForestDeltaIterator.getObjectsRequiredFullGetObject().contains(edn))
                {
                    // remove the entry from the objectsRequiredFullGetObject list
                    _log.debug(()-> get_requestID() + " Removing entry for the DN :" + userDN + "From objectsRequiredFullGetObject list");
                    // Removal consumes the entry, so a second call for the same DN returns false.
                    _resourceForestDeltaIterator.getObjectsRequiredFullGetObject().remove(edn);
                    isCacheChangeModified = true;
                } else if (!Util.isEmpty(_resourceForestDeltaIterator.getCachedResourceForestRO())
                        && _resourceForestDeltaIterator.getCachedResourceForestRO().containsKey(edn))
                {
                    branobex.object.ResourceObject ro = _resourceForestDeltaIterator
                            .getCachedResourceForestRO().get(edn);
                    // A cached shadow account is dropped only if it carries memberOf data or the
                    // caller flags a resource object delta. Otherwise it stays cached and false is
                    // returned.
                    if (ro.getAttribute(ADLDAPConnector.ATTR_MEMBER_OF) != null || isRODelta)
                    {
                        // remove the entry from the cachedResourceForestRO map
                        _log.debug(() -> get_requestID() + " Removing entry for the DN :" + userDN + "From cachedResourceForestRO Map");
                        _resourceForestDeltaIterator.getCachedResourceForestRO().remove(edn);
                        isCacheChangeModified = true;
                    }
                }
            }
            return isCacheChangeModified;
        }

        /**
         * This function returns the cached shadow account object for the
         * passed DN, if any, and removes it from the cache
         *
         * @param userDN DN of the object to look up
         * @return the cached shadow account object or null
         */
        private branobex.object.ResourceObject userHasPartialShadowAccountRO(String userDN)
        {
            branobex.object.ResourceObject shadowRO = null;
            if (_resourceForestDeltaIterator != null)
            {
                ExtendedDN edn = new ExtendedDN(userDN);
                if (!Util.isEmpty(_resourceForestDeltaIterator.getCachedResourceForestRO())
                        && _resourceForestDeltaIterator.getCachedResourceForestRO().containsKey(edn))
                {
                    // Reading the cached object also removes it, so each shadow account is handed
                    // out at most once and later calls for the DN return null.
                    shadowRO = _resourceForestDeltaIterator
                            .getCachedResourceForestRO().get(edn);
                    // remove the entry from the cachedResourceForestRO map
                    _log.debug(() -> get_requestID() + " Removing entry for the DN :" + userDN + "From cachedResourceForestRO Map");
                    _resourceForestDeltaIterator.getCachedResourceForestRO().remove(edn);
                }
            }

            if (null != shadowRO)
            {
                _log.debug(()->get_requestID() + " Found shadow account for: " + userDN);
            }
            return shadowRO;
        }
		
		/**
		 * If a partial shadow account exists, a removed account is replaced by a fresh full
		 * lookup. Otherwise the shadow attributes are merged in. Without a shadow account,
		 * accountRO is returned unchanged.
		 */
		private ResourceObject mergeShadowAccountAttributes(String targetDN, ResourceObject accountRO){
			ResourceObject shadowAccountRO = userHasPartialShadowAccountRO(targetDN);
			if(shadowAccountRO != null) { // Handled partial Shadow Account
				_log.debug(() -> get_requestID() + " Merging shadow account for: "+targetDN);
				//Partner Shadow Account has been created already
				if (accountRO.isRemove()){ // And deleted in REF  need to Query the AD side to get Full RO
					Map<String, Object> options = new HashMap<String, Object>();
					try {
						accountRO = getObject(_schema.getObjectType(), targetDN, options);
					}
					catch (Exception exp){
						_log.warn(() -> get_requestID() + " Error occurred while building full RO for the Account Forest user" + targetDN+exp.getMessage());
					}
				}
				else {
					//Merge Shadow Account attributes
					Attributes shadowAttrs = shadowAccountRO.getAttributes();
					if (!Util.isEmpty(shadowAttrs)){
						Attributes roAttrs = accountRO.getAttributes();
						// Shadow values overwrite same-named attributes already on the account
						// object.
						roAttrs.putAll(shadowAttrs);
						accountRO.setAttributes(roAttrs);
						// The merged object is flagged incomplete because it holds only the
						// changed attributes plus the shadow ones.
						accountRO.setIncomplete(true);
					}
				}
			}
			return accountRO;
		}
		
		/**
		 * buildShadowAccountRO - to build the full RO for either Shadow Account or someone else whose group membership has been changed.
		 *
		 * @return provisionedRO
		 */
		private ResourceObject buildShadowAccountRO(){
			// get full object for Shadow Accounts & users with group membership changes
			ResourceObject provisionedRO = null;
			// Returns null when there is no resource forest iterator or both of its pending
			// collections are empty.
			if (_resourceForestDeltaIterator != null){
				if (!Util.isEmpty(_resourceForestDeltaIterator.getObjectsRequiredFullGetObject())) {
					// Only one pending DN is handled per call. The full-lookup set is drained
					// before any cached resource forest object is returned.
					ExtendedDN edn = _resourceForestDeltaIterator.getObjectsRequiredFullGetObject().iterator().next();
					String userDN = edn.getDn();
					
					_log.debug(() -> get_requestID() +" Building full RO for user "+userDN+" as it has changes of shadow account");
					
					// query location for single UserObject
					Map<String, Object> options = new HashMap<String, Object>();
					options.put("isDeltaAgg", true);
					try {
						provisionedRO = getObject(_schema.getObjectType(), userDN, options);
					} catch (Exception exp) {
						_log.warn(() -> get_requestID() + " Error occured while building full RO in membership changes processing" + userDN + exp.getMessage());
					} finally {
						_log.debug(() -> get_requestID() +" Removing entry for the DN :" + userDN + "From objectsRequiredFullGetObject list");
						// Removing the entry in finally means a failed lookup is also dropped, so
						// each call consumes one DN and repeated calls cannot stall on the same
						// entry.
						_resourceForestDeltaIterator.getObjectsRequiredFullGetObject().remove(edn);
					}
				}
				else if (!Util.isEmpty(_resourceForestDeltaIterator.getCachedResourceForestRO())) {
					ExtendedDN edn = _resourceForestDeltaIterator.getCachedResourceForestRO().keySet().iterator().next();
					String userDN = edn.getDn();
					provisionedRO = _resourceForestDeltaIterator.getCachedResourceForestRO().get(edn);
					// A cached object is returned at most once and is marked as the final update
					// for that DN.
					provisionedRO.setFinalUpdate(true);
					_log.debug(() -> get_requestID() +" Removing entry for the DN :" + userDN + "From cachedResourceForestRO Map");
					_resourceForestDeltaIterator.getCachedResourceForestRO().remove(edn);
				}
			}
			return provisionedRO;
		}

		public boolean isObjectFromResourceForest(String objectDN) {
			boolean fromForest = false;
			if (!Util.isEmpty(getADApplicationConfig().getResourceForestDomains())) {
				String domainDN = ADUtil.getDomainDNFromSearchDN(objectDN);
				// Only an exact domain DN key in the configured resource forest domains counts as
				// a match.
				if (Util.isNotNullOrEmpty(domainDN) && getADApplicationConfig().getResourceForestDomains().containsKey(domainDN))
					fromForest = true;
			}
			return fromForest;
		}

		
		private void removeStoredMembershipsOfUserFromMap(String userDN, Map<ExtendedDN, List<ExtendedDN>> addMembershipsMap, Map<ExtendedDN, List<ExtendedDN>> removeMembershipsMap) {
			ExtendedDN extDN = new ExtendedDN(userDN); 
			removeStoredMembershipsOfUserFromMap(extDN, addMembershipsMap, removeMembershipsMap);
		}
		
		private void removeStoredMembershipsOfUserFromMap(ExtendedDN extDN, Map<ExtendedDN, List<ExtendedDN>> addMembershipsMap, Map<ExtendedDN, List<ExtendedDN>> removeMembershipsMap) {
			// remove memberships
			if (!Util.isEmpty(addMembershipsMap))
				addMembershipsMap.remove(extDN);
			if (!Util.isEmpty(removeMembershipsMap))
				removeMembershipsMap.remove(extDN);
		}

		
		private boolean userHasMembershipChangesInBothLists(ExtendedDN userDN , Map<ExtendedDN, List<ExtendedDN>> addMembershipsMap, Map<ExtendedDN, List<ExtendedDN>> removeMembershipsMap){
			// True only when the user has pending additions and pending removals.
			return (removeMembershipsMap.containsKey(userDN) && addMembershipsMap.containsKey(userDN));
		}
		
		
		private boolean isFullROProcessedForDN(String userDN){
			boolean isProcessed = false;
			// A DN that is missing or mapped to false both count as not processed.
			if (_processedDNs.containsKey(userDN) && _processedDNs.get(userDN))
				isProcessed = true;
			return isProcessed;
		}
		
		
		/**
		 * isWithinScope - validates whether the fetched object is in scope or not
		 *
		 * @param userDN        the user dn
		 * @param containerList the container list
		 * @return inScope the scope of user object
		 */
		public boolean isWithinScope(String userDN, ArrayList<String> containerList) {
			boolean inScope = false;
			boolean inExclusionList = false;

			@SuppressWarnings("unchecked")
			List<String> blackListContainers = (List<String>) getListAttribute("exclusionOUList");

			// Any exclusion match wins over every inclusion list. Exclusion matching is a
			// case-sensitive substring test, while the container checks below ignore case.
			if (blackListContainers != null) {
				for (String conatiner : blackListContainers) {
					if (userDN.contains(conatiner)) {
						inExclusionList = true;
						
						final String cn = conatiner;
						final String dn = userDN;
						_log.debug(() -> get_requestID() +" Rejecting userDN as it contains exclusion OU "+cn+" UserDN"+ dn);
						break;
					}
				}
			}

			if (!inExclusionList && !Util.isEmpty(containerList)) {
				for (String ouName : containerList) {
					if (Util.isNotNullOrEmpty(userDN) && userDN.toLowerCase().contains(ouName.toLowerCase())) {
						inScope = true;
						break;
					}
				}
			}

			// The account search list is consulted only when a partition context DN is set.
			if (!inExclusionList && Util.isNotNullOrEmpty(_partitionContextDN)) {
				if(!Util.isEmpty(accountSearchList)) {
				for (String ouName : accountSearchList) {
					if (Util.isNotNullOrEmpty(userDN) && userDN.toLowerCase().contains(ouName.toLowerCase())) {
						inScope = true;
						break;
					} 
				}
				}
			}

			return inScope;
		}
		
		private HashMap<String, List<ExtendedDN>> processDeltaGroupMembership( SearchResult groupObject) {
			return processDeltaGroupMembership(groupObject, null, false);
		}

    /**
     * Collects the members added to and removed from a group in a delta,
     * keyed by "membersAdded" and "membersRemoved".
     */
    private HashMap<String, List<ExtendedDN>> processDeltaGroupMembership(
      SearchResult groupObject, ExtendedDN grounEXTDn,
      boolean onlyFsps) {
      String groupDN = grounEXTDn.getDn();
      _log.debug(()->{ return get_requestID() + " Processing membership changes for the group : " + groupDN;
      });

      javax.naming.directory.Attributes attrs = groupObject.getAttributes();
      List<ExtendedDN> listOfAddedDn = new ArrayList<>();
      List<ExtendedDN> listOfRemovedDn = new ArrayList<>();
      // The value added under range=1-1 is read as members added to the group, and the value under
      // range=0-0 is read as members removed; each value is an extended DN string.
      Attribute membersAdded = attrs.get("member;range=1-1");
      Attribute membersRemoved = attrs.get("member;range=0-0");
      NamingEnumeration changes = null;
      boolean isResourceForestGroup = false;

      // Only a group whose DN is non-empty and lies in a resource forest is flagged. For such a
      // group, foreign members are resolved only when the application sets
      // supportFSPsFromResourceForest.
      if (Util.isNotNullOrEmpty(groupDN) && isObjectFromResourceForest(
        groupDN)) {
        isResourceForestGroup = true;
      }
      HashMap<String, List<ExtendedDN>> changedGroupMebMap = new HashMap<>();
      try {
        if (membersAdded != null) {
          changes =  membersAdded.getAll();
          if (changes != null) {
            while (changes.hasMore()) {
              Object val = changes.next();
              // The raw value is parsed as an extended DN, and from here on val holds its plain
              // DN. val is later set to null to mark a rejected member.
              ExtendedDN extDnMember = new ExtendedDN(val.toString());
              val = extDnMember.getDn();
              boolean isUserWithinScope = false;
              if (getUtility().isForeignUser(val.toString())) {
                // Checks if Settings has disableFspAggregation flag is set to false i.e. Foreign Membership can be processed or not.
                if (getUtility().isForeignMembershipLoadingEnabled()) {
                  // If foreign user belongs to a resource forest and supportFSPsFromResourceForest flag is not set to true,
                  // then we will not process it
                  if (!isResourceForestGroup || getApplication().getBooleanAttributeValue("supportFSPsFromResourceForest")) {
                    _log.debug(()->{ return get_requestID() + " Resolving User account for SID: "
                      + extDnMember.getDn();
                    });
                    Map userAttrs =
                      (Map) getUtility().resolveUserIdentifier(val);

                    if (Util.isEmpty(userAttrs)) {
                      _log.warn(()->{ return get_requestID()
                        + " Unable to resolve account for SID: "
                        + extDnMember.getDn();
                      });
                      val = null;
                    } else {
                      // The foreign member's DN and objectGUID are overwritten with those of the
                      // resolved account, so the lists hold the resolved account, not the foreign
                      // entry.
                      val = userAttrs.get(ATTR_DN);
                      extDnMember.setDn(val.toString());
                      extDnMember.setObjectGUID(
                        (String) userAttrs.get(ATTR_OBJECT_GUID));
                      // A resolved foreign member is accepted without the container scope check
                      // that local members must pass.
                      isUserWithinScope = true;
                    }
                  } else {
                    _log.diag(()->{ return get_requestID()
                      + "FSPs aggregation from the Resource Forest Domains are disabled by "
                      + "default, discarding interception";
                    });
                    val = null;
                  }
                } else {
                  _log.debug(()->{ return get_requestID() + " "
                    + "disableFspAggregation" + " is set to 'false' "
                    + "hence rejecting Foreign User having SID: "
                    + extDnMember.getDn();
                  });
                  val = null;
                }
              } else {
                // In an FSP-only domain, or when onlyFsps is requested, every non-foreign member
                // is rejected, whatever its container.
                if (_isFspOnlyDomain || onlyFsps) {
                  isUserWithinScope = false;
                } else {
                  isUserWithinScope = isWithinScope(val.toString(),
                    _accountContainerList);
                }
              }
              if (null != val && isUserWithinScope) {
                listOfAddedDn.add(extDnMember);
                _log.debug(()->{ return get_requestID()
                  + " Member added : " + extDnMember.getDn();
                });
              } else {
                if (val == null) {
                  _log.debug(()->{ return get_requestID()
                    + " Member addition rejected because  : null";
                  });
                } else {
                  _log.debug(()->{ return get_requestID()
                    + " Member addition rejected because  : out of scope";
                  });
                }

              }
            }
            // The key is put only after the whole enumeration is read. If the attribute is absent,
            // or reading it fails, "membersAdded" is missing from the map. If every member is
            // rejected, the key maps to an empty list.
            changedGroupMebMap.put("membersAdded", listOfAddedDn);
          }
        }
      } catch (NamingException e) {
        // The error is logged, not rethrown, so processing goes on with the removed members.
        // Members collected before the failure stay in listOfAddedDn and still reach the
        // membership map below.
        _log.error(()->{ return get_requestID()
          + " Error occurred while processing attribute member;range=1-1";
        },e);
      }
      try {
        if (membersRemoved != null) {
          changes = membersRemoved.getAll();
          if (changes != null) {
            while (changes.hasMore()) {
              Object val = changes.next();
              ExtendedDN extDnMember = new ExtendedDN(val.toString());
              val = extDnMember.getDn();
              boolean isUserWithinScope = false;
              // Removed members go through the same foreign-user, resource-forest and scope rules
              // as added ones. This keeps an add and a later remove of the same member consistent.
              if (getUtility().isForeignUser(val.toString())) {
                // Checks if Settings has disableFspAggregation flag is set to false i.e. Foreign Membership can be processed or not.
                if (getUtility().isForeignMembershipLoadingEnabled()) {
                  _log.debug(()->{ return get_requestID()
                    + " Resolving User account for SID: " + extDnMember.getDn();
                  });
                  // If foreign user belongs to a resource forest and supportFSPsFromResourceForest flag is not set to true,
                  // then we will not process it
                  if (!isResourceForestGroup || getApplication().getBooleanAttributeValue(
                      "supportFSPsFromResourceForest")) {
                    Map userAttrs =
                      (Map) getUtility()
                        .resolveUserIdentifier(val);

                    if (Util.isEmpty(userAttrs)) {
                      _log.warn(()->{ return get_requestID()
                        + " Unable to resolve account for SID: "
                        + extDnMember.getDn();
                      });
                      val = null;
                    } else {
                      val = userAttrs.get(ATTR_DN);
                      extDnMember.setDn(val.toString());
                      extDnMember.setObjectGUID(
                        (String) userAttrs.get(ATTR_OBJECT_GUID));
                      isUserWithinScope = true;
                    }
                  } else {
                    _log.diag(()->{ return get_requestID()
                      + "FSPs aggregation from the Resource Forest Domains are disabled "
                      + "by default, discarding interception";
                    });
                    val = null;
                  }
                } else {
                  _log.debug(()->{ return get_requestID() + " "
                    + "disableFspAggregation" + " is set to 'false' "
                    + "hence rejecting Foreign User having SID: "
                    + extDnMember.getDn();
                  });
                  val = null;
                }
              } else {
                if (_isFspOnlyDomain || onlyFsps) {
                  isUserWithinScope = false;
                } else {
                  isUserWithinScope = isWithinScope(val.toString(),
                    _accountContainerList);
                }
              }
              if (null != val && isUserWithinScope) {
                listOfRemovedDn.add(extDnMember);
                _log.debug(()->{ return get_requestID()
                  + " Member removed : " + extDnMember.getDn();
                });
              } else {
                if (val == null) {
                  _log.debug(()->{ return get_requestID()
                    + " Member addition rejected because  : null";
                  });
                } else {
                  _log.debug(()->{ return get_requestID()
                    + " Member addition rejected because  : out of scope";
                  });
                }
              }
            }
            // As with "membersAdded", this key is present only when the range=0-0 attribute was
            // read to the end.
            changedGroupMebMap.put("membersRemoved", listOfRemovedDn);
          }
        }
      } catch (NamingException e) {
        // A failure here is logged, and the members removed so far are still used below.
        _log.error(()->{ return get_requestID()
          + " Error occurred while processing attribute member;range=0-0";
        },e);
      }

      /***
       * Maintains a list of add and removes Members mapped in memory to be
       * updated with the users after all changes have been aggregated.
       * */
      if(_groupMembershipPreload) {
        // With preload on, the caller gets the per-group changes, and the per-member maps of this
        // iterator are left untouched.
        return changedGroupMebMap;
      }
      if (listOfAddedDn.isEmpty() ==  false) {
        for (ExtendedDN edn : Util
          .safeIterable(listOfAddedDn)) {
          // A member keeps one list that collects every group it was added to in this delta. For
          // example, a member added to groups G1 and G2 ends up mapped to [G1, G2].
          if (this._addUsersMembershipList
            .containsKey(edn)) {
            List<ExtendedDN> existingMemberOf =
              this._addUsersMembershipList
                .get(edn);
            if (existingMemberOf != null) {
              existingMemberOf.add(grounEXTDn);
            } else {
              existingMemberOf = new ArrayList<>();
              existingMemberOf.add(grounEXTDn);
            }
          } else {
            List<ExtendedDN> memberOfList =
              new ArrayList<ExtendedDN>();
            memberOfList.add(grounEXTDn);
            this._addUsersMembershipList.put(edn,
              memberOfList);
          }
        }
      }

      // Removals are tracked in their own map. A member can then appear in both maps when it was
      // added to one group and removed from another.
      if (listOfRemovedDn.isEmpty() == false) {
        for (ExtendedDN edn : Util
          .safeIterable(listOfRemovedDn)) {
          if (this._removeUsersMembershipList
            .containsKey(edn)) {
            List<ExtendedDN> existingMemberOf =
              this._removeUsersMembershipList
                .get(edn);
            if (existingMemberOf != null) {
              existingMemberOf.add(grounEXTDn);
            } else {
              existingMemberOf = new ArrayList<>();
              existingMemberOf.add(grounEXTDn);
            }
          } else {
            List<ExtendedDN> memberOfList =
              new ArrayList<ExtendedDN>();
            memberOfList.add(grounEXTDn);
            this._removeUsersMembershipList.put(edn,
              memberOfList);
          }
        }
      }

      return changedGroupMebMap;
    }

        /**
         * Release the resultSet field and close down the LDAP contexts held by this iterator and the connector.
         */
        @Override
        public void close(){
            if(!_closed){
                // Set before cleanup, so a close that throws part way is never retried on a later
                // call.
                _closed = true;
                try{
                    if(_resultSet != null){
                        _resultSet.close();
                        _resultSet = null;
                    }
                    ConnectionManager.closeContext(_currentContext);
                    _currentContext = null;
                    // These belong to the enclosing connector, so closing this iterator also
                    // releases them for the connector.
                    ConnectionManager.closeContext(ADLDAPConnector.this._filterContext);
                    ADLDAPConnector.this._filterContext = null;
                    ADLDAPConnector.this.closeContextForDomains(ADLDAPConnector.this._filterCheckdomainContextMap);
                    ADLDAPConnector.this.closeContextForDomains(ADLDAPConnector.this._domainSettingContextMap);
                    // Shell disposal runs only when a request id is set.
                    if(ADLDAPConnector.this._requestId != null){
                        ADLDAPConnector.this.initiateRPCToDisposeShell();
                    }

                }catch(Exception e){
                    _log.warn(() -> e.getMessage());
                }
            }
        }
    } //class DirSyncIterator

}
