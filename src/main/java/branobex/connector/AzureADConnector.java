package branobex.connector;
import connector.common.cache.CacheHost;
import connector.common.cache.GenericCache;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.Server;

/**
 * Custom Connector for Azure AD
 *
 */
public class AzureADConnector extends AbstractIQserviceConnector {

    /** Variable to refer to current Partition Phase Start value */
    private int _currentPartitionPhase;
    
    /** Variable to store whether to return null readResourceObject for n retries*/
    private int returnNullROAfter;

    /** Variable to refer to Page Size for Aggregation */
    private int _pageSize;
    
    /** Variable to refer to Page Size for Membership Aggregation */
    private static final int _defaultMemberOfPageSize = 999;

    /** Variable to refer to SKIP Token for Iterative calls */
    private String _skipToken;

    /** Variable to refer to retry count for Iterative calls */
    private int _maxReadRetryCount;

    /** Variable to refer to Create Account time lag for partitioning */
    private int _createAccountTimelag;

    /** Variable to store Default Group create timelag */
    private int defaultCreateGroupTimelag;

    /**
     * httpResponse is a variable of type HTTPResponse
     */
    private HttpResponseWrapper httpResponse;

    /**
     * Variable to refer to Host Name
     */
    @SuppressWarnings("unused")
    private String _host;

    /**
     * Variable to refer to Port
     */
    @SuppressWarnings("unused")
    private int _port;

    /**
     * Http client for making REST calls
     */
    @SuppressWarnings("rawtypes")
    private HttpClientWrapper _httpClient;

    /**
     * _jsonObject is a Map type json object
     */
    @SuppressWarnings("rawtypes")
    private Map _jsonObject;

    /**
     * Flag indicating partition based aggregation
     */
    private boolean _partitionedAggregation;

    /** Helps to know whether first partition aggregation is getting Aggregated */
    private boolean _isFirstPartition;

    /**
     * Flag for indicating whether the call is for Access Token or not
     */
    private boolean _isAccessTokenCall;

    /**
     * Variable for assigning SignInActivity objects as List
     */
    private List<Map<String, Object>> objectListSignInActivity;

    /**
     * List of Attributes for Identity Update
     */
    private static final String updateAttributes = "|GROUPS|ROLES|ASSIGNEDLICENSES|OTHERMAILS|PASSWORD|";

    /**
     * Constant String keys
     */
    private static final String ATTR_GROUPS = "groups";
    private static final String ATTR_USERS = "users";
    private static final String ATTR_ROLES = "roles";
    private static final String ATTR_SERVICE_PRINCIPALS = "servicePrincipals";
    private static final String ATTR_DIRECTORY_ROLES = "directoryRoles";
    private static final String ATTR_SUBSCRIBED_SKUS = "subscribedSkus";
    private static final String ATTR_GROUP = "group";
    private static final String ATTR_ROLE = "role";
    private static final String SPN_OBJECT_TYPE = "spn";
    private static final String ATTR_ACCESS_PACKAGES = "accessPackages";
    private static final String ATTR_SERVICE_PRINCIPAL = "servicePrincipal";
    private static final String ATTR_OBJECTID = "objectId";
    private static final String ATTR_OBJECT_TYPE = "objectType";
    private static final String ATTR_DISPLAYNAME = "displayName";
    private static final String ATTR_USER_PRINCIPAL_NAME = "userPrincipalName";
    private static final String ATTR_RESOURCE_ID = "resourceId";
    private static final String ATTR_PRINCIPAL_ID = "principalId";
    private static final String ATTR_DIRECTORY_OBJECT = "directoryObjects";
    private static final String ATTR_SHAREDMAILBOX = "sharedMailbox";
    private static final String ATTR_SERVICE_PLAN = "servicePlan";
    private static final String ATTR_APP_ROLE_ASSIGNMENTS = "appRoleAssignments";
    /**
     * Already carries its own query string, so any further parameter has to be joined with "&",
     * not "?".
     */
    private static final String TOKEN_URL = "/oauth2/token?api-version=1.5";
    private static final String AUTHORIZATION = "Authorization";
    private static final String PARTITION_FILTER = "partitionFilter";
    /**
     * HTTP header names compare without regard to case, so the capitalisation of these names does
     * not have to match what the server sends back.
     */
    private static final String HEADER_ACCEPT = "Accept";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Request header name. Microsoft Graph accepts advanced queries such as $count or $search only
     * when this header is sent with the value "eventual".
     */
    private static final String CONSISTENCY_LEVEL = "ConsistencyLevel";
    /**
     * Token request bodies use this form: name=value pairs joined with "&" and percent-encoded,
     * not JSON.
     */
    private static final String CONTENT_TYPE_ENCODED = "application/x-www-form-urlencoded";
    private static final String API_VERSION = "api-version";
    private static final String USER_PARTITIONS = "userPartitions";
    private static final String GROUP_PARTITIONS = "groupPartitions";
    private static final String USER_FILTERS = "userFilters";
    private static final String GROUP_FILTERS = "groupFilters";
    /**
     * HTTP method names are case-sensitive, so these stay upper case exactly as written.
     */
    private static final String REQUEST_TYPE_POST = "POST";
    private static final String REQUEST_TYPE_PATCH = "PATCH";
    private static final String REQUEST_TYPE_GET = "GET";
    private static final String REQUEST_TYPE_DELETE = "DELETE";
    private static final String REQUEST_TYPE_PUT = "PUT";
    /**
     * Lets a request sent as POST ask the server to treat it as another verb, such as PATCH. This
     * serves clients or proxies that pass only GET and POST.
     */
    private static final String HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override";
    private static final String CLIENT_ID = "clientID";
    private static final String CLIENT_SECRET = "clientSecret";
    private static final String DOMAIN_NAME = "domainName";
    private static final String PAGE_SIZE = "pageSize";
    private static final String RETRYABLE_ERRORS_ON_AGG = "retryableErrorsOnAgg";
    private static final String MAX_RETRY_COUNT = "maxRetryCount";
    private static final String MAX_READ_TIMEOUT = "maxReadTimeout";
    private static final String CREATE_ACCOUNT_TIMElAG = "createAccountTimelag";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String TOKEN_TYPE = "token_type";
    /**
     * Already ends in "=", so only the number is appended: with a page size of 500 the query part
     * is "$top=500".
     */
    private static final String ATTR_TOP = "$top=";
    /**
     * Ends in "=", so the relation to expand, such as "manager" or "memberOf", follows directly.
     */
    private static final String ATTR_EXPAND = "$expand=";
    private static final String ATTR_MANAGER = "manager";
    private static final String ATTR_MEMBEROF = "memberOf";
    private static final String ATTR_OWNERS = "owners";
    private static final String ATTR_APP_ROLES = "appRoles";
    private static final String ATTR_SERVICE_PRINCIPAL_ROLE_ID = "servicePrincipalRoleId";
    /**
     * Also ends in "=". The opaque token from the previous page's next link is appended exactly as
     * received, with no decoding.
     */
    private static final String ATTR_SKIPTOKEN = "$skiptoken=";
    private static final String ATTR_URL = "url";
    private static final String ATTR_ASSIGNED_PLANS = "assignedPlans";
    private static final String ATTR_DISABLED_PLANS = "disabledPlans";
    private static final String ATTR_ADD_LICENSES = "addLicenses";
    private static final String ATTR_REMOVE_LICENSES = "removeLicenses";
    private static final String ATTR_ASSIGNED_LICENSES = "assignedLicenses";
    private static final String ATTR_AZURE_ROLE_ASSIGNMENTS = "azureRoleAssignments";
    private static final String ATTR_USAGE_LOCATION = "usageLocation";
    private static final String ATTR_OTHER_MAILS = "otherMails";
    private static final String ATTR_IMMUTABLE_ID = "immutableId";
    private static final String ATTR_TELEPHONE_NUMBER = "telephoneNumber";
    private static final String ATTR_IS_FEDERATED_DOMAIN = "isFederatedDomain";
    private static final String ATTR_PROVISIONED_PLANS = "provisionedPlans";
    private static final String ATTR_CAPABILITY_STATUS = "capabilityStatus";
    private static final String ATTR_PLAN_ID_MAP = "planIdToNameMap";
    private static final String ATTR_ACCOUNT_ENABLED = "accountEnabled";
    private static final String ATTR_FORCE_CHANGE_PASSWORD_NEXTLOGIN = "forceChangePasswordNextLogin";
    private static final String ATTR_FORCE_CHANGE_PASSWORD_NEXTSIGNIN = "forceChangePasswordNextSignIn";
    private static final String ATTR_FORCE_CHANGE_PASSWORD_NEXTSIGNIN_WITH_MFA = "forceChangePasswordNextSignInWithMfa";
    private static final String ATTR_PASSWORD = "password";
    private static final String ATTR_PASSWRD_PROFILE = "passwordProfile";
    private static final String ATTR_PRE_EXPIRE = "preExpire";
    private static final String ATTR_MAIL_ENABLED = "mailEnabled";
    private static final String ATTR_MAIL_NICKNAME = "mailNickname";
    private static final String ATTR_SKUID = "skuId";
    private static final String ATTR_SECURITY_ENABLED = "securityEnabled";
    private static final String ATTR_SKU_PARTNUMBER = "skuPartNumber";
    private static final String ATTR_SERVICE_PLANS = "servicePlans";
    private static final String ATTR_SERVICE_PLAN_ID = "servicePlanId";
    private static final String ATTR_SERVICE_PLAN_NAME = "servicePlanName";
    private static final String ATTR_PRE_SCRIPT = "preScript";
    private static final String ATTR_POST_SCRIPT = "postScript";
    private static final String ATTR_REQ = "Request";
    private static final String ATTR_RUN_BEFORE_SCRIPT = "runBeforeScript";
    private static final String ATTR_RUN_AFTER_SCRIPT = "runAfterScript";
    private static final String ATTR_UPDATED_REQ = "updated_request";
    private static final String ATTR_TEST_CONFIGURATION = "testConfiguration";
    private static final String ATTR_NATIVE_RULES = "nativeRules";
    private static final String ATTR_GROUP_TYPES = "groupTypes";
    private static final String AZURE_RPC_SERVICE = "ScriptExecutor";
    private static final String CONTINUE_ON_ERROR = "continueOnError";
    private static final String ATTR_IS_FIRST_PARTITION = "isFirstPatition";
    private static final String ASSINGED_PLANS_BYNAME = "assignedPlanByName";
    private static final String DISABLED_LICENSE_PLAN_MAP = "disabledLicensePlanMap";
    private static final String DELTA_LINK = "deltaLink";
    private static final String ATTR_INCLUDE_DELTA_TOKEN_ONLY = "ocp-aad-dq-include-only-delta-token";
    private static final String ATTR_INCLUDE_CHANGED_PROPERTIES_ONLY = "ocp-aad-dq-include-only-changed-properties";
    /**
     * The dot is part of the property name, so look this up as one whole map key, not as a nested
     * path.
     */
    private static final String AAD_IS_DELETED = "aad.isDeleted";
    private static final String AAD_IS_SOFT_DELETED = "aad.isSoftDeleted";
    private static final String ATTR_ID = "id";
    private static final String PARAM_ID = "@odata.id";
    private static final String ATTR_APP_ROLE_ID = "appRoleId";
    private static final String AGGREGATE_ALL_GROUPS = "aggregateAllGroups";
    private static final String AGGREGATE_O365_GROUPS = "manageO365Groups";
    private static final String ATTR_PROVISIONING_STATUS = "provisioningStatus";
    private static final String ATTR_APPLIES_TO = "appliesTo";
    private static final String ATTR_CHANNELS = "channels";
    private static final String ATTR_LAST_SIGNIN_TIME = "lastSignInDateTime";
    private static final String ATTR_LAST_NON_INTERACTIVE_TIME = "lastNonInteractiveSignInDateTime";
    private static final String ATTR_SIGN_IN_ACTIVITY = "signInActivity";
    private static final String IS_MANAGED_IDENTITY_PARTITION = "isManagedIdentityPartition";
	private static final String IS_SPN_ACCOUNT_PARTITION = "isSPNPartition";
    private static final String ATTR_MFA = "mfaAttributes";

    /**
     * List of attributes to be sent to Azure AD when creating Service Principal
     */

    public static final List<String> CREATE_SPN_ATTRS_LIST;
    
    /**
     * String holding Constant - "Enabled"
     */
    private static final String ENABLED = "Enabled";

    /**
     * String holding next set of objects
     */
    private static final String TAG_ODATA_NEXTLINK = "odata.nextLink";
    /**
     * As with the aad.isDeleted key, the dot belongs to the name and the string is matched as a
     * single key.
     */
    private static final String TAG_AAD_DELTALINK = "aad.deltaLink";
    private static final String TAG_AAD_NEXTLINK = "aad.nextLink";


    /**
     * String holding value of data
     */
    private static final String VALUE_TAG = "value";

	/**
	 * A single dotted property name; the error details sit inside the object stored under it.
	 */
	private static final String TAG_ODATA_ERROR = "odata.error";

    /**
     * Together with TAG_ERROR, these are the fields of an OAuth 2.0 token error response: a short
     * code under "error" and readable text under "error_description".
     */
    private static final String TAG_ERROR_DESCRIPTION = "error_description";

    private static final String TAG_ERROR = "error";

    /**
     * Holds the readable text inside an error object, as distinct from the short error code.
     */
    private static final String TAG_MESSAGE = "message";
    
    /**
     * Default value of api-version
     */
    private static String DEFAULT_API_VERSION;
    private static String DEFAULT_MSGRAPH_VERSION;

    private static String DEFAULT_MS_VERSION;
    /**
     * Default Filter for Groups
     */
    private static String DEFAULT_GROUP_FILTER;

    /**
     * Default Filter for MailEnabled Groups
     */
    private static String MAILENABLED_GROUP_FILTER;

    /**
     * Default Filter for O365 Groups
     */
    private static String O365_GROUP_FILTER;

    /**
     * Default page size delivered by connector
     */
    private static final int DEFAULT_PAGE_SIZE = 500;

    /**
     * Response Code for Bad Request
     */
    private static final int BAD_REQUEST_RESPONSE_CODE = 400;

    /**
     * Partition String attribute
     */
    private static final String PARTITION_STRING = "partitionString";

    /**
     * UTF-8 charset
     */
    private static final String UTF8_TAG = "UTF-8";

    /**
     * Constant to check if excludeAttributesFromProvisioning is present in attributes or not
     */
    private static final String Exclude_Attributes = "excludeAttributesFromProvisioning";

    /**
     * Constant to check if Object has to be fetched from getObject
     */
    private static final String FETCH_LATEST_OBJECT = "fetchLatestObject";

    /**
     * Constant for service plan dependency error
     */
    private static final String DEPENDENCY_ERROR = "depends on the service plan";

    /**
     * Assign manager URL Constant
     */
    private static final String ASSIGN_MANAGER_URL = "/$links/manager";


    /**
     * Constant for O365 Group Type
     */
    private static final String O365_GROUPE_TYPE = "Unified";

    /**
     * Constant for skipping mail enabled groups
     */
    private static final String SKIP_MAILENABLED_FILTER = "skipMailEnabledGroup";

    /**
     * Constant for B2C tenant
     */
    private static final String IS_B2C_TENANT = "isB2CTenant";
    
    /**
     * Constant for fetchB2CMemberships
     */
    private static final String FETCH_B2C_MEMBERSHIPS = "fetchB2CMemberships";
    
    /**
     * Constant for returnNullROAfter
     */
    private static final String RETURN_NULL_RO_AFTER = "returnNullROAfter";
    
    /**
     * Variable stores the reference to GenericCache
     */
    public GenericCache _cache;
    
    /**
     * Static and not final, so one value is shared by every connector instance in the JVM; a value
     * set while one application runs is what every other instance then reads.
     */
    public static String CHANGED_OBJECT_ID;
    
    /**
     * Like CHANGED_OBJECT_ID, static and writable, so all instances see and overwrite the same
     * value.
     */
    public static String DELETED_OBJECT_ID;
    
    /**
     * Variable stores whether cloud cache Updated or Not
     */
    public static final String ATTR_CLOUD_CACHE_UPDATE = "cloudCacheUpdate";
    
    /**
     * Variable stores cloud displayName of object
     */
    public static final String ATTR_CLOUD_DISPLAY_NAME = "cloudDisplayName";
    
    /**
     * List of CacheHost name and port
     */
    private List<CacheHost> _cacheHosts;
    
    /**
     * Read Timeout
     */
    private int _maxReadTimeout;
    
    /**
     * Immutable ID of the object
     */
    private String _immutableID;
    
    /**
     * Iterator which stores resourceObject
     */
    private Iterator<branobex.object.ResourceObject> _iteratorObject;
    
    private String _filter;
    /**
     * Fields with no access modifier are visible to every class in the branobex.connector
     * package, not only to this one.
     */
    boolean _stop;
    boolean _first;
    boolean _accountEnabled;
    /**
     * Boxed, so it can hold null as well as true or false. Unboxing it while null throws
     * NullPointerException, so check for null before using it in a condition.
     */
    Boolean _forceChangePwdNextLogOn;
    boolean _isFederatedDomain;
    boolean _fetchLatestObject;
    boolean _deltaAggregation;
    boolean isAccountAggregation;
    boolean isGroupAggregation;
    private boolean isGroupAggregationInExecution;
    boolean isManagedIdentityAggregation;
    boolean isSPNAggregation;
    boolean isUserAgg;
    boolean _fetchDeltaKey;
    boolean _isParseException;
    boolean _managedIdentityFFEnabled;
    private String _objectType;

    /**
     * Instance fields despite their constant-style names; each connector object holds its own
     * lists.
     */
    private List<String> OOTB_MANAGED_IDENTITY_SCHEMA_ATTRIBUTES;

	private List<String> OOTB_SPN_SCHEMA_ATTRIBUTES;
	
	private List<String> OOTB_ENTITLEMENTS_ATTRIBUTES;

    /**
     * List of Attributes to be reconciled from Azure AD
     */
    private ArrayList<String> _schemaAttributes;


    /* B2C schema attributes */
    private ArrayList<String> b2cSchemaAttributes;

    /* Map of B2C schema attributes */
    private HashMap<String, String> b2cSchemaAttributesMap;

    /**
     * Stores License list of String type as key value pair
     */
    private List<Map<String, Object>> _licenseList;
    
    private ArrayList<String> excludeAttributeList;
    
    /**
     * String Constant for storing responseError Msg
     */
    private String responseErrorMsg;
    
    /**
     * String Constant for storing original value of postfix to be appended for Group/Role failure ids
     */
    private String originalPostFix;
    
    boolean _removeMailEnabledSecurityGroup;
    
    /**
     * Below variable will represent whether the current request is for servicePlan Attribute update or other attribute update
     */
    boolean isServicePlanObject;
    
    /**
     * This flag will represent whether the membership aggregation is required or not, applicable for group Aggregation
     */
    boolean shouldMembershipCollectorBeCalled;
    
    /** Object that contains the configuration details of the connector */
    private ConfigurationDetails configDetails;

    private AccessTokenManager tokenManager;
    
    /**
     * Named for HTTP status 429. A response with that status may carry the header named in
     * HEADER_RETRY_AFTER.
     */
    private static int HTTP_TOO_MANY_REQUESTS;
    
    /**
     * A Retry-After header holds either a number of seconds, such as "120", or an HTTP date, so
     * code reading it has to handle both forms.
     */
    private String HEADER_RETRY_AFTER;

    /** Map to store membership data to be used by the membership collector*/
    Map<String,Set> membershipData;

    /**Map to store Mailbox attributes */
    Map<String, Map> mailboxAttrData;
    List<String> exoAttrList;
    boolean isSharedMailboxAttrPresent;
    
    String iqserviceRequestID;
    
    /**
     * ThreadPoolExecutor starts threads beyond the core size only when its work queue rejects a
     * task. With an unbounded queue the pool never grows past poolSize, and maxPoolSize has no
     * effect.
     */
    ThreadPoolExecutor threadPool;
    
    private int poolSize;
    private int maxPoolSize;
    /**
     * Static, so every instance shares one keep-alive value. In ThreadPoolExecutor it is how long
     * a thread above the core count may sit idle before it ends.
     */
    private static int _keepAliveTime;
    
    private Map<String, branobex.object.ResourceObject> _objects;
    
    /**
     * Public, static and mutable, so adding or removing a code here changes retry decisions for
     * every instance, not only the one that made the change.
     */
    public static Set<Integer> RETRYABLE_RESPONSE_CODE;
	/**
	 * A separate set, so its codes can differ from RETRYABLE_RESPONSE_CODE; like that set, it is
	 * shared by all instances.
	 */
	public static Set<Integer> RETRYABLE_RESPONSE_CODE_FOR_ROLE_MEMBERSHIPS;

    private String[] successCodes;
	
	/**
	 * List to store the error responseCode upon which we will proceed in the REST call for Group Owners
	 */
	private Set<String> RETRYABLE_ERROR_WITH_ID_FOR_OWNERS;
	
	private Set<String> advancedQueryParameters;

    private Set<String> DELTA_SUPPORTED_OBJECTS;
    
    List<Server> _taskServers;
    
    private Map<String, Object> spnAppRoles;

	private Map<String, Map<String, Object>> riskyUsersMap;
    private Map<String,List<String>> privateChannelMembershipCache;
    private Map<String,List<String>> standardChannelMapping;
    
	/**
	 * Kept as a pair with the map below. An entry added to one needs its reverse in the other, or
	 * a name translated one way will not translate back.
	 */
	private static Map<String, String> accNewToOldAttributeMapping;
	/**
	 * Static like the map above, so both mappings are shared by every instance.
	 */
	private static Map<String, String> accOldToNewAttributeMapping;

	Map<String, Object> roleAssignmentsCache;
	Map<String, Map<String, List<String>>> pimMembershipCache;

	/**
	 * Static, so every instance writes through this one logger.
	 */
	private static ConnectorLogger logger;
	
	AzureTokenService tokenService;
	
	HttpRequestExecutor requestExecutor;
	
	private String operation;
	
	private ExchangeOnlineRequestHandler exoRequestHandler;
	
	private boolean performROProcessing;

	AzurePIMRoleAssignmentService azurePIMRoleService;
	List<String> azurePIMScopeToConsider;
	List<String> azurePIMInstanceTypes;
	Map<ProvisioningPlan.AttributeRequest,List<String>> possibleDistributionGroups;
	Map<Integer,String> iqServiceErrorData;
	int currentPageNumber;
	
	
}
