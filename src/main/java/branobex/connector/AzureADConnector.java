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
import connector.common.Util;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.object.Application;
import branobex.object.RpcRequest;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.request.EndpointProvider;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.Schema;
import connector.common.LoggingUtil;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureGroupMembershipsCollector;
import branobex.connector.azuread.services.AzureBaseService;
import branobex.connector.azuread.services.AzureMFAService;
import branobex.connector.azuread.services.AzureManagedIdentityService;
import branobex.connector.azuread.services.AzureSPNService;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.services.AccountMembershipsService;
import branobex.connector.azuread.spn.AzureAppRoleAssignmentCollector;
import branobex.object.ResourceObject;
import connector.common.cache.DistributedCache;
import java.util.Collections;
import branobex.object.Link;
import branobex.object.Partition;
import branobex.connector.azuread.CachedObjectIdIterator;
import branobex.connector.azuread.DeltaObjectCache;
import branobex.connector.azuread.LocalObjectsCache;
import branobex.tools.CloseableIterator;
import java.util.Objects;
import branobex.connector.azuread.AzureIterator;
import branobex.object.Filter;
import connector.common.http.HttpUtils;
import branobex.connector.azuread.pim.PIMRequestOrchestrator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import branobex.connector.azuread.services.pim.PIMMembershipCache;
import java.io.IOException;
import branobex.connector.microsoft.rest.objects.v1.AccessToken;
import connector.common.JsonUtil;
import branobex.connector.azuread.AccountMembershipCollector;
import branobex.connector.azuread.services.v2.AccountMembershipAggregator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import branobex.connector.azuread.services.ChannelManagementService;
import branobex.object.AttributeDefinition;
import java.util.Random;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.net.SocketTimeoutException;
import connector.common.http.exception.HttpException;
import java.net.URL;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import branobex.connector.azuread.response.Response;
import branobex.connector.azuread.response.ResponseProcessor;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import connector.common.http.client.HttpRequestWrapper;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.connector.azuread.services.AzureSPNWriteService;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.connector.azuread.services.AzureAppRoleService;
import branobex.connector.azuread.services.pim.AzureADPIMRoleAssignmentService;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.Operation;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.Matcher;
import connector.common.logging.LogContext;
import java.net.MalformedURLException;
import branobex.connector.azuread.oauth.client.OAuthClientConstants;
import branobex.connector.azuread.services.AzureRoleAssignmentService;
import java.net.HttpURLConnection;
import branobex.object.Rule;
import java.nio.ByteBuffer;
import branobex.object.ProvisioningPlan.AccountRequest;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import java.util.Queue;
import java.util.LinkedList;
import branobex.connector.azuread.services.AzureServiceFunctions;
import lombok.Getter;

/**
 * Custom Connector for Azure AD
 *
 */
@SuppressWarnings({ "null", "deprecation" })
public class AzureADConnector extends AbstractIQserviceConnector {

    /** Variable to refer to current Partition Phase Start value */
    
    /** Variable to store whether to return null readResourceObject for n retries*/

    /** Variable to refer to Page Size for Aggregation */
    
    /** Variable to refer to Page Size for Membership Aggregation */
    private static final int _defaultMemberOfPageSize = 999;

    /** Variable to refer to SKIP Token for Iterative calls */
    private String _skipToken;

    /** Variable to refer to retry count for Iterative calls */

    /** Variable to refer to Create Account time lag for partitioning */

    /** Variable to store Default Group create timelag */

    /**
     * httpResponse is a variable of type HTTPResponse
     */
    private HttpResponseWrapper httpResponse = null;

    /**
     * Variable to refer to Host Name
     */
    private String _host ="";

    /**
     * Variable to refer to Port
     */
    private int _port =0;

    /**
     * Http client for making REST calls
     */
    @SuppressWarnings("rawtypes")
    private HttpClientWrapper _httpClient;

    /**
     * _jsonObject is a Map type json object
     */
    private Map _jsonObject = null;

    /**
     * Flag indicating partition based aggregation
     */

    /** Helps to know whether first partition aggregation is getting Aggregated */

    /**
     * Flag for indicating whether the call is for Access Token or not
     */

    /**
     * Variable for assigning SignInActivity objects as List
     */
    private List<Map<String,Object>> objectListSignInActivity=null;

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

    public static final List<String> CREATE_SPN_ATTRS_LIST = Arrays.asList("spn_appDisplayName","spn_appId","spn_appTemplateName","spn_appTemplateId");
    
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
    private static String DEFAULT_API_VERSION = "1.6";
	private static String DEFAULT_MSGRAPH_VERSION = "v1.0";
	private static String DEFAULT_MS_VERSION = "/v1.0/";
    /**
     * Default Filter for Groups
     */
    private static String DEFAULT_GROUP_FILTER = "securityEnabled eq true";

    /**
     * Default Filter for MailEnabled Groups
     */
    private static String MAILENABLED_GROUP_FILTER = "mailEnabled eq false";

    /**
     * Default Filter for O365 Groups
     */
    private static String O365_GROUP_FILTER = "groupTypes/any(c:c eq 'Unified')";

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
    public static String CHANGED_OBJECT_ID = "changedObjectIDs";
    
    /**
     * Like CHANGED_OBJECT_ID, static and writable, so all instances see and overwrite the same
     * value.
     */
    public static String DELETED_OBJECT_ID = "deletedObjectIDs";
    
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
    private List<CacheHost> _cacheHosts = null;
    
    /**
     * Read Timeout
     */
    private int _maxReadTimeout = 180;
    
    /**
     * Immutable ID of the object
     */
    private String _immutableID = null;
    
    /**
     * Iterator which stores resourceObject
     */
    private Iterator<branobex.object.ResourceObject> _iteratorObject=null;
   private String _filter=null;
    /**
     * Fields with no access modifier are visible to every class in the branobex.connector
     * package, not only to this one.
     */
    /**
     * Boxed, so it can hold null as well as true or false. Unboxing it while null throws
     * NullPointerException, so check for null before using it in a condition.
     */
    Boolean _forceChangePwdNextLogOn = null;
   private boolean isGroupAggregationInExecution = false;
   private String _objectType = "account";

    /**
     * Instance fields despite their constant-style names; each connector object holds its own
     * lists.
     */

	

    /**
     * List of Attributes to be reconciled from Azure AD
     */
    private ArrayList<String> _schemaAttributes = new ArrayList<String>();


    /* B2C schema attributes */
    private ArrayList<String> b2cSchemaAttributes = new ArrayList<String>();

    /* Map of B2C schema attributes */
    private HashMap <String,String> b2cSchemaAttributesMap = new HashMap<String,String>();

    /**
     * Stores License list of String type as key value pair
     */
    private List<Map<String,Object>> _licenseList = new ArrayList<Map<String, Object>>();
   private ArrayList<String> excludeAttributeList = new ArrayList<String>();
    
    /**
     * String Constant for storing responseError Msg
     */
    private String responseErrorMsg = null;
    
    /**
     * String Constant for storing original value of postfix to be appended for Group/Role failure ids
     */
    private String originalPostFix = "_C";
    
    
    /**
     * Below variable will represent whether the current request is for servicePlan Attribute update or other attribute update
     */
    
    /**
     * This flag will represent whether the membership aggregation is required or not, applicable for group Aggregation
     */
    
    /** Object that contains the configuration details of the connector */
    private ConfigurationDetails configDetails = new ConfigurationDetails();

    private AccessTokenManager tokenManager;
    
    /**
     * Named for HTTP status 429. A response with that status may carry the header named in
     * HEADER_RETRY_AFTER.
     */
    private static int HTTP_TOO_MANY_REQUESTS = 429;
    
    /**
     * A Retry-After header holds either a number of seconds, such as "120", or an HTTP date, so
     * code reading it has to handle both forms.
     */
    private String HEADER_RETRY_AFTER = "Retry-After";

    /** Map to store membership data to be used by the membership collector*/
    Map<String,Set> membershipData = null;

    /**Map to store Mailbox attributes */
    Map<String,Map> mailboxAttrData = null;
   List<String> exoAttrList = null;
   boolean isSharedMailboxAttrPresent = false;
   String iqserviceRequestID = null;
    
    /**
     * ThreadPoolExecutor starts threads beyond the core size only when its work queue rejects a
     * task. With an unbounded queue the pool never grows past poolSize, and maxPoolSize has no
     * effect.
     */
    ThreadPoolExecutor threadPool = null;
   private int poolSize = 4 ;
   private int maxPoolSize = 4;
    /**
     * Static, so every instance shares one keep-alive value. In ThreadPoolExecutor it is how long
     * a thread above the core count may sit idle before it ends.
     */
    private static int _keepAliveTime = 60;
   private Map<String, branobex.object.ResourceObject> _objects = new HashMap<>();
    
    /**
     * Public, static and mutable, so adding or removing a code here changes retry decisions for
     * every instance, not only the one that made the change.
     */
    public static Set<Integer> RETRYABLE_RESPONSE_CODE = new HashSet<>(Arrays.asList(503, 408, 502, 504, 500, 403, HTTP_TOO_MANY_REQUESTS));
	/**
	 * A separate set, so its codes can differ from RETRYABLE_RESPONSE_CODE; like that set, it is
	 * shared by all instances.
	 */
	public static Set<Integer> RETRYABLE_RESPONSE_CODE_FOR_ROLE_MEMBERSHIPS = new HashSet<>(Arrays.asList(503, 408, 502, 504, 500, HTTP_TOO_MANY_REQUESTS));
    /**
     * Built once per instance from whatever HTTP_TOO_MANY_REQUESTS holds when the object is
     * created, so later changes to that static are not reflected. The list also holds
     * server-error, timeout, 403 and throttling codes, so being in it does not mean a request
     * succeeded.
     */
    private String[] successCodes = new String[]{"200", "204", "201", "503", "408", "502", "504", "500", "403", HTTP_TOO_MANY_REQUESTS+""};
	
	/**
	 * List to store the error responseCode upon which we will proceed in the REST call for Group Owners
	 */
	private Set<String> RETRYABLE_ERROR_WITH_ID_FOR_OWNERS = new HashSet<String>(Arrays.asList(
            "Write requests are only supported on contained entities",
            "does not exist or one of its queried reference-property objects are not present",
            "Unsupported referenced-object resource identifier"));

   private Set<String> advancedQueryParameters = new HashSet<String>(Arrays.asList(
            "endswith",
            "+ne+",
            "not"
            ));

   private Set<String> DELTA_SUPPORTED_OBJECTS = new HashSet<String>(Arrays.asList("account","group"));
   List<Server> _taskServers = null;
   private Map<String,Object> spnAppRoles = new HashMap<String, Object>();
   private Map <String,Map<String,Object>> riskyUsersMap = new HashMap<String,Map<String,Object>>();
   
   //create the cache for private channels
   private Map<String,List<String>> privateChannelMembershipCache=null;
   //map for standard channel associated with each team
   private Map<String,List<String>> standardChannelMapping = null;
    
	/**
	 * Kept as a pair with the map below. An entry added to one needs its reverse in the other, or
	 * a name translated one way will not translate back.
	 */
	private static Map<String, String> accNewToOldAttributeMapping = Arrays.stream(new String[][] {
			{ "id", "objectId" },
			{ "mobilePhone", "mobile" },
			{ "faxNumber", "facsimileTelephoneNumber" },
			{ "onPremisesSyncEnabled", "dirSyncEnabled" },
			{ "onPremisesLastSyncDateTime", "lastDirSyncTime" },
			{ "deletedDateTime", "deletedTimestamp" },
			{ "signinSessionsValidFromDateTime", "refreshTokensValidFromDateTime" },
			{ "businessPhones", "telephoneNumber" },
			{ "identities", "signinNames,userIdentities" },  
			{ "officeLocation", "physicalDeliveryOfficeName" },
			{ "onPremisesImmutableId", "immutableId"},
			{ "externalUserState", "userState"}
	}).collect(Collectors.toMap(value -> value[0], data -> data[1]));
	/**
	 * Static like the map above, so both mappings are shared by every instance.
	 */
	private static Map<String, String> accOldToNewAttributeMapping = Arrays.stream(new String[][] {
			{ "objectId", "id" },
			{ "mobile", "mobilePhone" },
			{ "facsimileTelephoneNumber", "faxNumber" },
			{ "dirSyncEnabled", "onPremisesSyncEnabled" },
			{ "lastDirSyncTime", "onPremisesLastSyncDateTime" },
			{ "deletedTimestamp", "deletedDateTime" },
			{ "refreshTokensValidFromDateTime", "signinSessionsValidFromDateTime" },
			{ "telephoneNumber", "businessPhones" },
			{ "signinNames", "identities" },
			{ "userIdentities", "identities" },
			{ "physicalDeliveryOfficeName", "officeLocation" },
			{ "immutableId", "onPremisesImmutableId" },
			{ "userState", "externalUserState" }
	}).collect(Collectors.toMap(value -> value[0], data -> data[1]));
   Map<String,Object> roleAssignmentsCache = new HashMap<String,Object>();
   //master cache for PIM memberships
   Map<String,Map<String,List<String>>> pimMembershipCache = new HashMap<String,Map<String,List<String>>>();

	/**
	 * Static, so every instance writes through this one logger.
	 */
	private static ConnectorLogger logger = ConnectorLogger
			.getLogger(AzureADConnector.class);
   AzureTokenService tokenService = null;
   HttpRequestExecutor requestExecutor = null;
   private String operation  = null;
   private ExchangeOnlineRequestHandler exoRequestHandler = null;
   private boolean performROProcessing =  true;
   AzurePIMRoleAssignmentService azurePIMRoleService = null;
   Map<ProvisioningPlan.AttributeRequest,List<String>> possibleDistributionGroups = null;
   Map<Integer,String> iqServiceErrorData= null;
   int currentPageNumber = 0;
	
	
	/**
	 * @return the operation
	 */
	private String getOperation() {
		return this.operation;
	}

	/**
	 * 
	 * @param operation
	 */
	private void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * 
	 * @return ROProcessingStatus
	 */
	private boolean getROProcessingStatus() {
		return performROProcessing;
	}

	/**
	 * 
	 * @param status
	 */
	private void setROProcessingStatus(boolean status) {
		this.performROProcessing = status;
	}

	/**
	 * Returns the account attribute mapping, old to new names when type is
	 * "OldToNew", otherwise new to old names.
	 * 
	 * @param objectType
	 * @param type
	 * @return Map<String, String>
	 */
	public static Map<String, String> getAttributeMapping(
			final String objectType, final String type) {

		// objectType is not used. Any type other than "OldToNew", including null, returns the
		// new-to-old mapping, where "identities" maps to the comma-joined
		// "signinNames,userIdentities".
		return "OldToNew".equals(type) ? accOldToNewAttributeMapping
				: accNewToOldAttributeMapping;
	}
	
	// Records the IQService error for the given page
	private void addIQServiceError(int page, String errorJson) {
		// The map is created on the first error, so getIQServiceErrorData returns null until then.
		// A second error for the same page replaces the first one.
		if(iqServiceErrorData == null) {
			iqServiceErrorData = new HashMap<>();
		}
		iqServiceErrorData.put(page, errorJson);
	}
	
	
	/**
	 * @return the IQService errors by page number
	 */
	private Map<Integer, String> getIQServiceErrorData() {
		return iqServiceErrorData;
	}

	/**
	 * @return the current page number
	 */
	public int getCurrentPageNumber() {
		return currentPageNumber;
	}
	
	public void increementCurrentPageNumber() {
		 // Counts up from 0.
		 currentPageNumber++;
	}

	/**
	 * Post-processes the resource object when running in IdentityNow.
	 * 
	 * @param ro
	 * @return the given resource object
	 */
	private branobex.object.ResourceObject processROForIDN(branobex.object.ResourceObject ro) {
		// Skip RO processing outside IdentityNow
		if (Util.isIdentityNow() && getROProcessingStatus()) {
			// Both conditions must hold. In every case the same object is returned.
			PostROProcessor.processRO(PostROProcessor.AZURE_AD_CONNECTOR_TYPE, ro);
		}
		return ro;
	}
	
	/**
	 * Creates the PIM service only once, on the first call, and reuses it afterwards. The
	 * populateRequisite flag only counts on that first call: a later call with true leaves the
	 * scope and instance type lists as they were, or null. When it is true, _schemaAttributes must
	 * already be set.
	 */
	public AzurePIMRoleAssignmentService getAzurePIMRoleAssignmentService(boolean populateRequisite){
		if(this.azurePIMRoleService == null){
			this.azurePIMRoleService = AzureServiceFactory.getAzurePIMMembershipService(this);
			if(populateRequisite) {
			// The scope stays null when "pimAzureObjects" is not configured.
			this.azurePIMScopeToConsider = getAttribute("pimAzureObjects") != null ? (List<String>) getAttribute("pimAzureObjects") : null;
			this.azurePIMInstanceTypes = new ArrayList<>();
			if(_schemaAttributes.contains("azureEligibleRoles")) {
				this.azurePIMInstanceTypes.add("azureEligibleRoles");
			}
			if(_schemaAttributes.contains("azureActiveRoles")) {
				this.azurePIMInstanceTypes.add("azureActiveRoles");
			}
			}
		}
		return this.azurePIMRoleService;
	}

    private int _pageSize = DEFAULT_PAGE_SIZE,_currentPartitionPhase=0,returnNullROAfter=50, _maxReadRetryCount = 5,
            _createAccountTimelag = 20,defaultCreateGroupTimelag = 5;
    private boolean _partitionedAggregation =false, _isFirstPartition =false, _isAccessTokenCall=false;

   boolean _stop=false, _first=true, _accountEnabled = true, _isFederatedDomain=false, _fetchLatestObject = false,
            _deltaAggregation = false, isAccountAggregation = false, isGroupAggregation = false,
   isManagedIdentityAggregation = false, isSPNAggregation = false,  isUserAgg = false, _fetchDeltaKey=false, _isParseException=false, _managedIdentityFFEnabled = false;
    private  List<String> OOTB_MANAGED_IDENTITY_SCHEMA_ATTRIBUTES = Arrays.asList("objectId", "managedIdentity_location", "displayName", "managedIdentity_tags", "managedIdentity_type", "managedIdentity_principalId", "managedIdentity_associatedResources", "azureRoleAssignments", "groups", "azureActiveRoles"),
    OOTB_SPN_SCHEMA_ATTRIBUTES = Arrays.asList("objectId", "displayName", "spn_appDisplayName", "spn_appDescription", "spn_appId", "spn_applicationTemplateId", "spn_appOwnerOrganizationId", "spn_createdDateTime", "spn_homepage",
            "spn_loginUrl", "spn_logoutUrl", "spn_servicePrincipalType", "spn_signInAudience", "spn_passwordCredentials", "spn_keyCredentials", "spn_tags", "spn_app_owners", "spn_owners", "spn_app_passwordCredentials", "spn_app_keyCredentials", "spn_appRoles", "description"),
    OOTB_ENTITLEMENTS_ATTRIBUTES = Arrays.asList("azureEligibleRoles", "azureActiveRoles", "azureADEligibleRoles", "azureADActiveRoles", "accessPackages", "roles", "groups", "channels", "appRoleAssignments", "azureRoleAssignments");
   boolean _removeMailEnabledSecurityGroup =  true, isServicePlanObject = false,
           shouldMembershipCollectorBeCalled = false;
   List<String> azurePIMScopeToConsider = null, azurePIMInstanceTypes = null;

    /**
     * Adds the possible distribution group based on the Attribute request matched to group id fetched.
     * @param item ->The attribute request to according to which group id has been found.
     * @param groupID -> GroupID fetched according to the item.
     */
    private void addToPossibleDistributionGroupsList(ProvisioningPlan.AttributeRequest item,String groupID){
        // Created lazily; an empty map is also replaced, which loses nothing.
        if(branobex.tools.Util.isEmpty(possibleDistributionGroups)){
            possibleDistributionGroups = new HashMap<>();
        }
        // Keys are matched by AttributeRequest equality; each request gathers every group id found
        // for it, in the order added, duplicates included.
        if (possibleDistributionGroups.containsKey(item)){
            possibleDistributionGroups.get(item).add(groupID);
        }else {
            List<String> groupIDList = new ArrayList<>();
            groupIDList.add(groupID);
            possibleDistributionGroups.put(item,groupIDList);
        }

    }

    /**
     * Gets all the possible groups mapped against a particular attribute.
     * @return Map of AttributeRequest and possible group ids.
     */
    private Map<ProvisioningPlan.AttributeRequest,List<String>> getPossibleDistributionGroups(){
        // Returns the live map, not a copy. It is null until the first group is added, or empty if
        // it was created but nothing was put in it.
        return possibleDistributionGroups;
    }

   public AzureADConnector(Application application) {
		super(application);
   }

    public void close() {
        if (_jsonObject != null) {
			_jsonObject.clear();
			_jsonObject = null;
		}
        this.responseErrorMsg=null;
        this.httpResponse=null;
        this.mailboxAttrData=null;
        this.membershipData = null;
        this.exoRequestHandler  = null;
        // shutdown() stops new tasks but does not wait for running ones, and the pool is shut down
        // before the request executor and HTTP client are released.
        if(this.threadPool != null){
            this.threadPool.shutdown();
            this.threadPool = null;
        }
        // Each step below nulls its field, so calling close() again skips work already done.
        closeHttpExecutors();
        closeHTTPConnection();
        if(this.azurePIMRoleService != null){
            this.azurePIMRoleService.close();
            this.azurePIMRoleService = null;
        }
	}

    private void closeHttpExecutors() {

        // release the executor instances resources
        if (this.requestExecutor != null) {
            this.requestExecutor.close();
            this.requestExecutor = null;
        }
    }

    private void closeHTTPConnection() {
        if (_httpClient != null) {
            logger.debug(() -> "Closing http client");
            try{
                _httpClient.close();
            }catch (Exception e) {
                // Failures while closing are logged at debug level and not rethrown, so the rest
                // of close() still runs.
                logger.debug(() -> "Error while closing HTTP client " + getExceptionMessage(e));
            }
            // Cleared even when close() threw, so a new client is never blocked by a broken one.
            _httpClient = null;
        }
    }

    @Override
    public void testConfiguration() throws ConnectorException {
        try {
            initialize();
            // The token is requested for the Azure management API when that option is on,
            // otherwise for Microsoft Graph.
            tokenManager.setResourceAPI(configDetails.isEnableAzureManagement() ? "managementAPI" : "msGraph");
            tokenManager.setTestConnection(true);
            tokenManager.getAccessToken();
            if (branobex.tools.Util.isNotNullOrEmpty(configDetails.getIqserviceHost())) {
                // Exchange Online is tested only when no IQService request id is already held and
                // this is not IDN; otherwise only the plain IQService connection is checked.
                if (configDetails.isManageExchangeOnline() && !branobex.tools.Util.isNotNullOrEmpty(iqserviceRequestID) && !isIDN()) {
                    ExchangeOnlineRequestHandler exchangeOnlineRequestHandler = getExchangeOnlineRequestHandler(false);
                    exchangeOnlineRequestHandler.testConfiguration();
                    // The request id from the Exchange Online test is stored in connector state
                    // and saved right away, so a later test takes the plain IQService branch.
                    setConnectorState("IQServiceRequestId", exchangeOnlineRequestHandler.getIqserviceRequestID());
                    saveConnectorState();
                } else {
                    testIQServiceConnection();
                }
            }
        }catch (Exception e) {
            String message = getExceptionMessage(e);
            logger.error(()-> "Exception occurred.  " + message, e);
            // Only the message text is passed on; the full exception is kept only in the error log
            // above.
            throw new ConnectorException("Test Connection failed with exception.  Error message - "+ message);
        }finally {
            // Runs on success and on failure, so the connector is always left closed after a
            // configuration test and must be initialized again before further use.
            close();
        }
    }

    private void testIQServiceConnection() throws Exception {
        try{
            logger.debug(() -> "Validating IQService connection");
            Map Data = new HashMap();
            // The application is sent with its passwords encoded, as this RPC call expects.
            Data.put("Application", this.EncodePasswords());
            RPCService _service = getService();
            RpcRequest _request = new RpcRequest("ScriptExecutor", "testConfiguration", Data);
            _service.execute(_request);
        }catch (Exception e){
            logger.error(()->"Error occurred while validating IQService details", e);
            // Rethrown as a plain Exception that carries only the original message, which
            // testConfiguration wraps again.
            throw new Exception("Error occurred while validating IQService details."+ getExceptionMessage(e));

        }
    }

    private void init() throws Exception{
          initialize();
          AccessTokenManager tokenManager = AccessTokenManager.getTokenManager(this,configDetails);
          // Always asks for a Microsoft Graph token, whatever the Azure management setting is.
          tokenManager.setResourceAPI("msGraph");
          tokenManager.getAccessToken();
     }
	
	/**
	 * This method paypulate attribute list for making the Azure AD call to fetched desired attributes
	 * @param schema
	 * @throws SchemaNotDefinedException
	 */
	
	private void populateAttributeList(Schema schema) throws SchemaNotDefinedException {
		_schemaAttributes = (ArrayList<String>) schema.getAttributeNames();
        
        if(_schemaAttributes.contains("assignedPlans") && schema.getAttributeDefinition("assignedPlans") != null) {
        	String schemaObjectType = schema.getAttributeDefinition("assignedPlans").getSchemaObjectType();
        	
        	if(branobex.tools.Util.isNotNullOrEmpty(schemaObjectType) && schemaObjectType.equalsIgnoreCase("servicePlan")) {
        		
				// The flag is only ever set here, never cleared.
				isServicePlanObject = true;
			}
        }	
        
		for(String attrOrignal: _schemaAttributes) {
			// The "_C" suffix is matched in any case and stripped, e.g. "loyalty_c" is stored as
			// "loyalty" and mapped back to "loyalty_c". b2cSchemaAttributes and its map must
			// already exist.
			if(attrOrignal.toUpperCase().endsWith("_C")) {
				String attrName = attrOrignal.substring(0, attrOrignal.length() - "_C".length());
				b2cSchemaAttributes.add(attrName);
				b2cSchemaAttributesMap.put(attrName, attrOrignal);
			}
		}
	}
	
	/**
	 * The method returns comma separated list of standard schema attributes.
	 * Returns empty string if could not obtain the standard schema attributes.
	 * 
	 * The returned comma separated list of attributes is used in API calls to get the list of accounts/groups/entitlements
	 * @param objectType
	 * @return
	 */
	private String getCSVOfStandardSchemaAttributesForGetAPI(final String objectType) {
		 StringBuilder attributes = new StringBuilder();
		 boolean isSignInActivityNeeded = false;
		 List<String> nonStandardAttr = Arrays.asList("groups","servicePrincipals","manager");
		 List<String> managedIdentityAttributes = Arrays.asList("managedIdentity_principalId", "managedIdentity_location", "managedIdentity_tags", "managedIdentity_type", "managedIdentity_associatedResources");
		 List<String> servicePrincipalRelatedAccountAttributes = Arrays.asList("spn_appDisplayName", "spn_appDescription", "spn_appId", "spn_applicationTemplateId", "spn_appOwnerOrganizationId",
		            "spn_createdDateTime", "spn_homepage", "spn_loginUrl", "spn_logoutUrl", "spn_servicePrincipalType", "spn_signInAudience", "spn_passwordCredentials", "spn_keyCredentials",
		            "spn_tags", "spn_app_owners", "spn_owners", "spn_app_passwordCredentials", "spn_app_keyCredentials", "spn_appRoles", "description");
		 
		 try {
			 List<String> attrNamesList = getSchema(objectType).getAttributeNames();
			 // Old schema names are sent under their mapped API names; unmapped names are sent as
			 // they are.
			 Map<String, String> attrMapping = getAttributeMapping(objectType, "OldToNew");
			 
			 for(String attrName : attrNamesList) {
				 
				 // Non-standard, Exchange Online, managed identity and service principal attributes are skipped.
				 if(nonStandardAttr.contains(attrName) || attrName.startsWith("EXO_") || 
						 managedIdentityAttributes.contains(attrName) || attrName.startsWith("managedidentity_") || 
						 ("account".equals(objectType) && servicePrincipalRelatedAccountAttributes.contains(attrName)) || attrName.toLowerCase().startsWith("spn_")) {
					 continue;
				 }
				 
				 // if lastNonInteractiveSignInDateTime is part of schema/entitlementSchemas then beta version API is needed 
				 if("lastSignInDateTime".equalsIgnoreCase(attrName) || "lastNonInteractiveSignInDateTime".equalsIgnoreCase(attrName)) {
					 // Sign-in attributes are not selected directly; at most one signInActivity is
					 // appended at the end, and only when the beta version is configured.
					 isSignInActivityNeeded = isBetaAPIVersionConfigured();
					 continue;
				 }
				 
				 // A comma is added only between entries, so the list never starts with one.
				 if(attributes.length() > 0) {
					 attributes.append(",");
				 }
				 
				  //The "teamsEnabled" attribute is not fetched directly from API.
				  //Instead, "resourceProvisioningOptions" is used from API and "teamsEnabled" is calculated.
				 if("teamsEnabled".equalsIgnoreCase(attrName))
					 attributes.append("resourceProvisioningOptions");
				 else
					 attributes.append(attrMapping.containsKey(attrName) ? attrMapping.get(attrName) : attrName);
				 
			 }
			 // append "signInActivity" if needed.
			 if(isSignInActivityNeeded) {			 
				 if(attributes.length() > 0) {
					 attributes.append(",");
				 }
				 attributes.append("signInActivity");
			 }
		 } catch (Exception e) {
			 // On any failure the list built so far, possibly empty, is returned instead of an
			 // error.
			 logger.warn(() -> "Error occurred while creating csv list of attributes for " + objectType + ": " + e.getMessage());
		 }
		 return attributes.toString();
	}
	
	/**
	 * returns true if the version is "beta" 
	 * @return
	 */
	protected boolean isBetaAPIVersionConfigured() {

		return "beta".equals(configDetails.getApiVersion()) ? true : false;		
	}
	
	/**
	 * @param operation
	 * @param identity
	 * @return
	 * @throws ConnectorException
	 */
	public RequestDetails getRequestDetails(String operation, String identity) throws ConnectorException {
		String endpoint = null;
        List<String> alreadyMigratedOps = Arrays.asList("groupAggregation", "groupMembership", "getGroupObject", "deleteGroup", "updateGroup", "getGroupOwners", "activateTeams", "roleMembership", "onlyGroupMembership", "accessPackageMembership", "managedIdentityGroupMemberships", "fetchMFAAttributes", "servicePrincipalGroupMemberships", "servicePrincipalGroupAndRoleMemberships", "addRoleToSPNReqBody");
        List<String> filterSupportedOps = Arrays.asList("accountAggregation", "groupAggregation");
        List<String> accessDelLogicForChngV5Ops = Arrays.asList("authenticate", "getObject");
		// Operations in this list always go to MS Graph, whatever API is configured for the
		// connector.
		String api = alreadyMigratedOps.contains(operation) ? "msGraph" : configDetails.getAPI();
		String apiVersion = configDetails.getApiVersion();
		
		// When MS Graph is not enabled, the configured version belongs to the other API, so
		// migrated operations are pinned to v1.0.
		if(alreadyMigratedOps.contains(operation) && !configDetails.getUseMSGraphAPI()) {
			apiVersion = "v1.0";
		}
		
		RequestDetails req = EndpointProvider.getRequestDetails(api, apiVersion, operation);
		
		// A non-empty "<api>ResourceBase" attribute, such as msGraphResourceBase, replaces the
		// provider's base URL.
		if(branobex.tools.Util.isNotNullOrEmpty(getStringAttribute(api+"ResourceBase"))) {
			req.setBaseUrl(getStringAttribute(api+"ResourceBase"));
		}
		
		endpoint = req.getBaseUrl() + req.getEndpoint();	
	
		// Only placeholders named in the request's variables are replaced; any other "<...>" token
		// stays in the URL unchanged.
		if(req.getVariables() != null) {
			 List<String> variables = branobex.tools.Util.csvToList(req.getVariables());
			 for(String variable : variables) {
				 switch(variable) {
					case "Domain" :
					endpoint = endpoint.replace("<"+variable+">" , configDetails.getDomain());
					break;
					
					case "Identity":
					endpoint = endpoint.replace("<Identity>" , identity);
					break;
					
					case "schemaAttributes" :
					// The select list is built from the connector's current object type, not from
					// the operation.
					endpoint = endpoint.replace("<schemaAttributes>" , getCSVOfStandardSchemaAttributesForGetAPI(_objectType));
					break;
					
					case "PageSize":
					endpoint = endpoint.replace("<"+variable+">" , ""+ configDetails.getPageSize());
					break;
				}
				 
			 }
		 }
		if(branobex.tools.Util.isNotNullOrEmpty(req.getExpandAPI())) {
			// $expand is added only when the expand attribute is in the schema, so
			// populateAttributeList must have run before this.
			if(_schemaAttributes.contains(req.getExpandAPI())) {
				
				String temp = "&$expand=";
						if(operation.equalsIgnoreCase("getGroupObject")) {
							
							endpoint = endpoint + temp + req.getExpandAPI();
						}else {
							 	endpoint = endpoint + temp + req.getExpandAPI();
						}
			}
				
		}
		
		// Guest (B2B) users are looked up by userPrincipalName filter
		if(branobex.tools.Util.isNotNullOrEmpty(identity) && identity.contains("#EXT#") && !operation.equalsIgnoreCase("groupMembership") && !"update".equals(getOperation())) {
			// Single quotes are doubled to escape them inside the quoted filter value, e.g.
			// O'Neil#EXT# becomes O''Neil#EXT#.
			try {
				String filter = "$filter=" + URLEncoder.encode("userPrincipalName eq '" + identity.replace("'", "''") + "'", "UTF-8");
				endpoint = endpoint + "&" +filter;
			} catch (UnsupportedEncodingException e) {
				logger.warn(() -> "Filter encoding failed with error" + e.getMessage());
			}
		}
		
		// The configured filter is applied only to account and group aggregation.
		if(branobex.tools.Util.isNotNullOrEmpty(_filter) && filterSupportedOps.contains(operation)) {
			
			logger.debug(() -> "_filter is not null");
			try {
				String fil;
				if(skipFilterAttributeReplacement()) {					
					fil = URLEncoder.encode(_filter, StandardCharsets.UTF_8.name());
				}else {
					// Schema attribute names in the filter are rewritten only for MS Graph, and
					// only when no skip flag is set for this object type.
					fil = URLEncoder.encode("msGraph".equals(api) ? AzureUtils.perfromAttributeReplacementForFilter(_filter, _objectType) : _filter, StandardCharsets.UTF_8.name());
				}
				endpoint = appendAdvancedFilter(endpoint, fil);
			} catch (UnsupportedEncodingException e) {
				logger.warn(() -> "Filter encoding failed with error" + e.getMessage());
			}
        }

		req.setEndpoint(endpoint);
		return req;
	}

	private boolean skipFilterAttributeReplacement() {
		boolean skip = false;
		
		// Only account and group types can skip replacement; every other type is always rewritten.
		if("account".equalsIgnoreCase(_objectType) && configDetails.isSkipAccountFilterAttributeReplacement()) skip = true;
		else if("group".equalsIgnoreCase(_objectType) && configDetails.isSkipGroupFilterAttributeReplacement()) skip = true;
		
		return skip;
	}

	/**
	 * @param endpoint
	 * @param tempFilter
	 * @return
	 */
	protected String appendAdvancedFilter(String endpoint, String tempFilter) {
		
		StringBuffer endpointUrl = new StringBuffer(endpoint);
		boolean isAdvanceQueryFilter = false;
		String advancedFilterParam = null;
		// The first parameter found in the URL-encoded filter wins, and it is matched against
		// lowercased text, so entries only match if they are lowercase.
		for(String parameter: advancedQueryParameters) {
			if(tempFilter.toLowerCase().contains(parameter)) {
				isAdvanceQueryFilter = true;
				advancedFilterParam = parameter;
				break;
			}
		}
		
		boolean isAdvancedFilterConfigured = ("account".equalsIgnoreCase(_objectType) && configDetails.isSupportsAdvancedAccountFilter()) || 
				("group".equalsIgnoreCase(_objectType) && configDetails.isSupportsAdvancedGroupFilter());
		
		if(!isAdvanceQueryFilter && !isAdvancedFilterConfigured) {
			endpointUrl.append("&$filter=").append(tempFilter);
		}else if(!endpoint.toLowerCase().contains("expand")) {
			endpointUrl.append("&$count=true")
				.append("&$filter=").append(tempFilter);
		}else {
			endpointUrl.append("&$filter=").append(tempFilter);
		}
		return endpointUrl.toString();
	}

	public branobex.object.ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException {
		branobex.object.ResourceObject returnObject = null ;
        
		// group hierarchy objects are handled separately
        if(isGetForGroupHierarchy(objectType)){
        	return performGetForHierarchyGroup(objectType, identity, options);
		}
        setOperation("getObject");
		// These flags come from the "operation" option: "create", "pta" and "b2bPta". Any other
		// value leaves all of them false.
		boolean isFound = false, isCallFromCreate = false, isCallFromAuth = false, isB2BUserAuth = false;
		String errAttachMessage = "Access Denied";
     
       if(branobex.tools.Util.isNullOrEmpty(identity)){
    	   logger.error(()-> "Object ID is null");
    	   	throw new ConnectorException("Get object failed, object id is null or empty");
       }
        if(branobex.tools.Util.isNotNullOrEmpty(objectType)) {
        	_objectType = objectType;
		} else {
			logger.warn(()-> "Object type is null. Assuming 'account' object type");
			// A missing type falls back to "account" for both the local and the instance field,
			// since later checks read _objectType.
			objectType = _objectType = "account";
		}
         if(!branobex.tools.Util.isEmpty(options)) {
        	    String opr = options.get("operation")!=null?(String) options.get("operation"):null;
        	    if(opr != null){
        	    	switch(opr) {
			        	case "create":
							isCallFromCreate = true;
							errAttachMessage = "created successfully, Unable to fetch using defined scope";
			        		break;
			        	case "pta":
			        		isCallFromAuth = true;
			        		break;
			        	case  "b2bPta":
							isB2BUserAuth = true;
							break;
			        	default:
			        		break;		
		        	}
        	    }
        	    
         }
        
        Schema schema = getSchema(objectType);
        
        if (null == schema) {
	        LoggingUtil.debug(AzureADConnector.class, "Schema not found for object type: {0}", new Object[] {objectType});
	        throw new ConnectorException("Schema not found for: " + objectType);
	    }
        
        // Fills _schemaAttributes, which later decides whether owners, role assignments, channels
        // and app role assignments are fetched.
        populateAttributeList(schema);
        
        String filterName = "userFilters";
        
        String userPrincipalName = null, userId = null, attributeName = null, groupObjectId = null;
        Map objectMap = null, fetchedObjectMap = null, tempObjectMap = null;
        AzureBaseService azureBaseService = null;
        try {
			init();
			branobex.object.ResourceObject returnObj = null;
			// Managed identities are read with a Resource Management API token, not a Microsoft
			// Graph token.
			if (branobex.tools.Util.isNotNullOrEmpty(identity) && "account".equals(objectType)
					&& AzureUtils.isNativeIDManagedIdentity(identity)) {
				AzureTokenService azureTokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API);
				HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
				AzureManagedIdentityService azureManagedIdentityService = AzureManagedIdentityService
						.getAzureManagedIdentityService(this, configDetails);
				returnObj = azureManagedIdentityService.getObject(identity, httpRequestExecutor);
				return returnObj;
			} else if ("account".equals(objectType) && AzureUtils.isNativeIDForSPN(identity)) {
				// Service principals are reachable as accounts only when the SPN feature flag is
				// on.
				if (!isSPNFeatureFlagEnabled()) {
					logger.error(()-> {
						return "Get operation can not be performed for service principal as feature flag CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false";
					});
					throw new ConnectorException("Get operation can not be performed for service principal.");
				}
				AzureTokenService azureTokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
				HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
				AzureSPNService spnService = AzureSPNService.getAzureSPNService(this, configDetails, azureTokenService,
						httpRequestExecutor, true);
				// The SPN service is closed even when the lookup throws.
				try {
					returnObj = spnService.getObject(identity, httpRequestExecutor);
				} finally {
					spnService.close();
				}
				return returnObj;
			} else if (AzureServiceFactory.AZURE_OBJECTS.contains(objectType)
					|| "channel".equalsIgnoreCase(objectType)
					|| "role".equalsIgnoreCase(objectType)
					|| "accessPackage".equalsIgnoreCase(objectType)
					|| "applicationRole".equalsIgnoreCase(objectType)) {
				// Types in AZURE_OBJECTS need Azure management enabled. Access packages need their
				// own flag. Channel, role and applicationRole are always allowed.
				if (configDetails.isEnableAzureManagement() || "channel".equalsIgnoreCase(objectType)
						|| "role".equalsIgnoreCase(objectType)
						|| ("accessPackage".equalsIgnoreCase(objectType)
								&& configDetails.isAccessPackageManagementEnabled())
						|| "applicationRole".equalsIgnoreCase(objectType)) {
					logger.info(()-> "Initiating get object operation request for Azure/Channel Object '" + _objectType
							+ "'");
					try {
						azureBaseService = AzureServiceFactory.getService(objectType, this);
						azureBaseService.init(getSchema(objectType));
					} catch (Exception e) {
						logger.error(()-> { return "Service creation for '" + _objectType + "' failed :";}, e);
						throw new ConnectorException(e.getMessage());
					}
					returnObj = azureBaseService.getObject(identity, options);
					return returnObj;
				} else {
					throw new ConnectorException("Get Object operation of object type '" + objectType + "' is not enabled");
				}
			}

			// Every non-account type uses the group filter.
			if(!_objectType.equalsIgnoreCase("account")) {
				filterName = "groupFilters";
			}
			String objectURL = this.getBaseUrl(identity, isB2BUserAuth);

			// Owners are expanded only for accounts whose schema lists "owners".
			if(branobex.tools.Util.isNotNullOrEmpty(objectURL) && _schemaAttributes.contains("owners") && _objectType.equalsIgnoreCase("account")) {
					objectURL = objectURL + "?$expand=owners";
			}

			String filterString = (String) getAttribute(filterName);
			// With a filter configured, the object is read by URL and then queried again through
			// the filter by userPrincipalName (accounts) or displayName (other types). Only an
			// object inside the filter scope is returned.
			if(branobex.tools.Util.isNotNullOrEmpty(filterString)) {
				logger.debug(()-> { return "filterName is not null, applying filters for get object operation." ;});
				processReadRequest(objectURL);
				// Copied because _jsonObject is cleared before getMap() refills the objects.
				tempObjectMap = new HashMap<>(_jsonObject);

				if(isB2BUserAuth && !branobex.tools.Util.isEmpty(tempObjectMap)) {
					// The B2B lookup returns a collection under "value"; only its first entry is
					// used.
					tempObjectMap = (Map) ((List)tempObjectMap.get("value")).get(0);
				}

				if (tempObjectMap == null || tempObjectMap.size() < 1) {
					logger.debug(()->{ return "Object " + identity + " not found";});
					throw new ObjectNotFoundException();
				}

				isFound = true;

				if(_objectType.equalsIgnoreCase("account")) {
					userPrincipalName = (String) tempObjectMap.get("userPrincipalName");
					attributeName = "userPrincipalName";
					userId = (String) tempObjectMap.get("objectId");
				}else {
					userPrincipalName = (String) tempObjectMap.get("displayName");
					attributeName = "displayName";
				}
				if(_objectType.equalsIgnoreCase("account") && branobex.tools.Util.isNotNullOrEmpty(userId)
						&& this.isRiskyUserAttributesAddedInAccountSchema()) {
					this.populateRiskyUsersDetails(null, userId);
				}

				if(branobex.tools.Util.isNotNullOrEmpty(userPrincipalName)) {
					constructGetObjectFilter(attributeName, userPrincipalName);
					this._jsonObject.clear();
					getMap();

					if (!branobex.tools.Util.isEmpty(_objects)) {
						Iterator iteratorObject = _objects.values().iterator();
						if (null != iteratorObject && iteratorObject.hasNext()) {
							// Group display names can repeat, so the filtered result may hold
							// several groups. Only the one whose objectId equals the requested
							// identity, ignoring case, is returned.
							if(_objectType.equalsIgnoreCase("group")) {
								// without a matching group this falls through to the not-found check
								while(iteratorObject.hasNext()) {
									returnObject = (branobex.object.ResourceObject) iteratorObject.next();
									objectMap = returnObject.getAttributes();
									if (!branobex.tools.Util.isEmpty(objectMap)) {
										groupObjectId = (String) objectMap.get("objectId");
										if (identity.equalsIgnoreCase(groupObjectId)) {
											return returnObject;
										} else {
											objectMap = null;
										}
									}
								}
							} else {
								returnObject = (branobex.object.ResourceObject) iteratorObject.next();
								// Role assignments are not fetched for calls made from create.
								if (configDetails.isFetchAzureRoleAssignmentInGetObject() && !isCallFromCreate && "account".equals(_objectType)
										&& this.configDetails.isEnableAzureManagement() && this._schemaAttributes.contains("azureRoleAssignments")) {
									logger.info(() -> "Fetching azure role assignment for account");
									objectMap = returnObject.getAttributes();
									String nativeId = (String) objectMap.get("objectId");
									fetchAzureRoleAssignmentForAccount(objectMap, nativeId);
								}
								return returnObject;
							}
						}
					}
				}
			} else {				
				processReadRequest(objectURL);

				fetchedObjectMap = new HashMap(_jsonObject);
				
				if(isB2BUserAuth) {
					fetchedObjectMap = (Map) ((List)fetchedObjectMap.get("value")).get(0);
				}
				
				this.exoAttrList = this.getListOfEXOAttributeFromSchema(true);				
				if ("account".equals(_objectType) && configDetails.isManageExchangeOnline()
						&& (!branobex.tools.Util.isEmpty(exoAttrList) || isSharedMailboxAttrPresent)) {
					// Identities containing "@" are resolved to the fetched objectId.
					String idValue = (identity.indexOf("@") > -1 ? (String) fetchedObjectMap.get("objectId") : identity);
					if (configDetails.isPerformGetObjectForEXOAttributes()) {
						this.perfromGetObjectForExchangeAttribute(fetchedObjectMap, idValue);
					} else {
						this.getExchangeAttributesFromDatabase(fetchedObjectMap, idValue);
					}

				}

				if("account".equals(_objectType)) {
					//risky user attribute processing
					if(this.isRiskyUserAttributesAddedInAccountSchema()) {
						this.populateRiskyUsersDetails(null, (String) fetchedObjectMap.get("objectId"));
					}
					
					if(isFetchSignInActivityRequired() && branobex.tools.Util.isNotNullOrEmpty(identity)) {
						this.fetchSignInActivityOfUser(identity);
					}

					if(isFetchMFAAttributesRequired(schema) && branobex.tools.Util.isNotNullOrEmpty(branobex.tools.Util.otos(fetchedObjectMap.get("objectId")))) {
						AzureMFAService azureMFAService = AzureMFAService.getAzureMFAService(this, configDetails);
						fetchedObjectMap = azureMFAService.fetchMFAAttributesOfUser(fetchedObjectMap);
					}
					 
					if (this._schemaAttributes.contains("appRoleAssignments") && branobex.tools.Util.isNotNullOrEmpty(branobex.tools.Util.otos(fetchedObjectMap.get("objectId")))) {
						AzureTokenService azureTokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
						HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
						try {
							fetchedObjectMap = fetchAppRoleAssignmentsOfUser(fetchedObjectMap, branobex.tools.Util.otos(fetchedObjectMap.get("objectId")), httpRequestExecutor);
						} finally {
							httpRequestExecutor.close();
						}
					}
					fetchedObjectMap = buildUserObject(fetchedObjectMap);
										
				} else {
					// PIM attributes come from the local database, so they are skipped on
					// IdentityNow.
					if(Util.isIdentityNow() == false && containsPIMAttributesInSchema() && isPIMUseAllowed(configDetails)) {						
						Map attributeValueMap = getPIMAttributesFromIIQDatabase(fetchedObjectMap.get("id").toString());
						fetchedObjectMap.putAll(attributeValueMap);						
					}					
					
					fetchedObjectMap = buildGroupObject(fetchedObjectMap);					
				}
				if (!branobex.tools.Util.isEmpty(fetchedObjectMap)) {
					objectMap = fetchedObjectMap;
				}
			}
			
			// In the filtered path objectMap is still null when no match was returned, so the
			// exception below becomes the scoped "not fetched" error because isFound is set.
			if (branobex.tools.Util.isEmpty(objectMap)) {
				throw new ObjectNotFoundException();
			}
			
			// When the schema names no display or identity attribute, "displayName" and "objectId"
			// are used.
			String displayAttr = schema.getDisplayAttribute();
			String identityAttr = schema.getIdentityAttribute();
			
			String displayName = null;
			String nativeID = null;
			
			if(branobex.tools.Util.isNotNullOrEmpty(displayAttr)) {
				displayName = (String)objectMap.get(displayAttr);
			}else {
				displayName = (String)objectMap.get("displayName");
			}
			
			if(branobex.tools.Util.isNotNullOrEmpty(identityAttr)) {
				nativeID = (String)objectMap.get(identityAttr);
			}else {
				nativeID = (String)objectMap.get("objectId");
			}
			
			if (configDetails.isFetchAzureRoleAssignmentInGetObject() && !isCallFromCreate && "account".equals(_objectType)
					&& this.configDetails.isEnableAzureManagement() && this._schemaAttributes.contains("azureRoleAssignments")) {
				logger.info(() -> "Populating Azure Role Assignment for user");
				fetchAzureRoleAssignmentForAccount(objectMap, nativeID);
			}

			boolean markROIncomplete = false;
			// On IdentityNow the channel membership is never filled in, so the object is always
			// marked incomplete. Elsewhere it is marked incomplete when the database lookup
			// returns false.
			if (configDetails.isEnableTeamGovernance() && (!isCallFromCreate) && "account".equals(_objectType)
					&& this._schemaAttributes.contains("channels")) {
				logger.info(() -> "Populating channel membership details for user");

				if(!Util.isIdentityNow()) {
					markROIncomplete = !getChannelMembershipFromDatabase(objectMap, nativeID);
				}else {
					markROIncomplete = true;
				}
			}
			
			// Convert empty attribute values to null.
			try {
				// If conversion fails, the error is logged and the unconverted map is kept.
				objectMap = AzureUtils.convertEmptyToNull(objectMap);
			} catch (Exception e) {
				logger.error(()-> { return "Error occurred while converting empty values to null -";}, e);
			}

			if("group".equals(_objectType) && !branobex.tools.Util.isEmpty(objectMap) && schema.getAttributeNames().contains("memberOf")) {
				AzureTokenService tokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
				HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(tokenService);

				try {
					String baseURL = configDetails.getResourceBase("msGraph");
					AzureGroupMembershipsCollector collector = AzureGroupMembershipsCollector.buildInstanceForGet(this, configDetails, httpRequestExecutor, baseURL);
					// Memberships are looked up by the group's identity-attribute value. Any
					// failure is only logged, and the group is returned without memberOf.
					List memberOfList = collector.buildGroupMembershipsForSingleGroup(branobex.tools.Util.otos(objectMap.get(schema.getIdentityAttribute())));
					if(!branobex.tools.Util.isEmpty(memberOfList)) {
						objectMap.put("memberOf", memberOfList);
					}
				} catch (Exception e) {
					logger.warn(()-> { return "Error occurred while getting group memberships for " + identity;});
				} finally {
					if(null != httpRequestExecutor) {
						httpRequestExecutor.close();
					}
				}
			}

			branobex.object.ResourceObject resourceObject = new branobex.object.ResourceObject(nativeID, displayName, _objectType, objectMap);
			if(markROIncomplete) {
				resourceObject.setIncomplete(true);
			}
			return processROForIDN(resourceObject);
		}  catch (ObjectNotFoundException e) {
			logger.error(()-> { return "ObjectNotFoundException Exception occurred in get object. ";}, e);
        		// An object that was read by ID but then not returned by the filtered lookup ends
        		// up here with isFound set. It is reported as a ConnectorException naming the type
        		// and errAttachMessage (for example "account Access Denied") rather than as
        		// not-found.
        		if(isFound) {
	    			throw new  ConnectorException(_objectType + " " + errAttachMessage );
	    		}
	    		throw new  ObjectNotFoundException();
		} catch (Exception e) {
			logger.error(()-> { return "Exception occurred in Get Object ";}, e);
			throw new ConnectorException(e);
		} finally {
			// Clears the per-call state (_objects, Exchange attribute list, shared-mailbox flag,
			// risky-user cache) on every exit path, so the next call starts empty.
			this.close();
			this._objects.clear();
			this.isSharedMailboxAttrPresent = false;
			this.exoAttrList = null;
			this.riskyUsersMap.clear();
			
			// The shared request executor is kept open during delta aggregation and is closed and
			// dropped only outside it.
			if(!this._deltaAggregation && null != requestExecutor) {
				requestExecutor.close();
				requestExecutor = null;
			}
			
			if(null != azureBaseService) {
				azureBaseService.close();
			}
		}
	}

    /**
     * Returns null when either argument is empty or when any step fails, because errors are logged
     * and not rethrown.
     */
    private ResourceObject performGetForHierarchyGroup(String objectType, String hierarchyMemberID, Map<String, Object> options) throws ConnectorException {
        ResourceObject groupProvisioningObj = null;
        HttpRequestExecutor httpRequestExecutor = null;

        if (!branobex.tools.Util.isNullOrEmpty(objectType) && !branobex.tools.Util.isNullOrEmpty(hierarchyMemberID)) {

            logger.info(() -> "Get for hierarchy member of group is intercepted during aggregation. " + "Member ID : " + hierarchyMemberID);

            try {
                init();
                StringBuilder endpoint = new StringBuilder();
                String baseURL = configDetails.getResourceBase("msGraph");
                endpoint.append(baseURL);

                if (!baseURL.endsWith("/")) {
                    endpoint.append("/");
                }
                // With a base of "B" and no trailing slash this builds "B/" + version + "/groups/"
                // + member ID, so there is exactly one slash between the parts.
                endpoint.append(DEFAULT_MSGRAPH_VERSION).append("/").append("groups").append("/")
                        .append(hierarchyMemberID);

                AzureTokenService azureTokenService = new AzureTokenService(this,
                        AzureConstants.RessourceAPI.MS_GRAPH_API);
                httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
                Map getHierarchyGroupResponse = AzureADFunctions.getAzureADObject(httpRequestExecutor, endpoint.toString());
                groupProvisioningObj = buildGroupResourceObject(getHierarchyGroupResponse);

            } catch (Exception e) {
                logger.warn(() -> " GetObject for hierarchy member of group was intercepted and failed. Hierarchy member ID : " + hierarchyMemberID + ", error : " + e.getMessage());
            } finally {
                // The executor is closed even when the fetch or the object build throws.
                if (null != httpRequestExecutor) {
                    httpRequestExecutor.close();
                }
            }
        } else {
            logger.warn(() -> "Invalid Get request received during group aggregation with hierarchy details for identity : " + hierarchyMemberID + ", objectType: " + objectType);
        }
        return groupProvisioningObj;
    }

    private ResourceObject buildGroupResourceObject(Map userObj) {
        ResourceObject groupProvisioningObj = null;

        // An empty or null response gives null rather than an object with no identity.
        if (branobex.tools.Util.isEmpty(userObj)) {
            return groupProvisioningObj;
        }
        userObj = buildGroupObject(userObj);
        
        try {
            // If the conversion throws, the map from buildGroupObject is used as it is.
            userObj = AzureUtils.convertEmptyToNull(userObj);
        } catch (Exception e) {
            logger.error(() -> "Error occurred while converting empty values to null -", e);
        }

        String groupName = (String) userObj.get("displayName");
        String nativeID = (String) userObj.get("objectId");
        // The native ID comes from "objectId" and the display name from "displayName". Both may be
        // null if the response lacks them.
        groupProvisioningObj = new ResourceObject(nativeID, groupName, _objectType, userObj);

        return groupProvisioningObj;

    }

    private boolean isGetForGroupHierarchy(String objectType) {
        // True only for a group get that happens while group aggregation is both enabled and
        // running.
        boolean isHierarchyAvailable = "group".equalsIgnoreCase(objectType) && isGroupAggregation
                && isGroupAggregationInExecution;
        if (isHierarchyAvailable) {
            try {
                Schema schema = this.getSchema("group", false);
                if (null != schema && branobex.tools.Util.isNotNullOrEmpty(schema.getHierarchyAttribute())) {
                    String hierarchyAttribute = schema.getHierarchyAttribute();
                    List<String> attributes = schema.getAttributeNames();
                    // The hierarchy attribute must also be one of the group schema's attribute
                    // names, not just be configured.
                    isHierarchyAvailable = attributes.contains(hierarchyAttribute);
                } else {
                    isHierarchyAvailable = false;
                }
            } catch (Exception e) {
                // If the schema cannot be read, the request is treated as a normal get.
                isHierarchyAvailable = false;
            }
        }
        return isHierarchyAvailable;
    }

    private Map<String, Object> fetchAppRoleAssignmentsOfUser(Map<String, Object> objectsFetched, String objectId,
            HttpRequestExecutor httpRequestExecutor) {
        // This copies the caller's map so it is not changed. The copy is shallow, so nested values
        // are still shared.
        Map<String, Object> userData = new HashMap<>(objectsFetched);
        try {
            String baseURL = configDetails.getResourceBase(AzureConstants.RessourceAPI.MS_GRAPH_API.toString());
            baseURL = baseURL + "/";
            AzureAppRoleAssignmentCollector appRoleAssignmentCollector = AzureAppRoleAssignmentCollector.
                    getInstanceBuilder(httpRequestExecutor, this, baseURL, configDetails, "users").build();
            List<String> appRoleAssignmentData = appRoleAssignmentCollector
                    .fetchAzureAppRoleAssignmentsForAccount(objectId);
            if (!branobex.tools.Util.isEmpty(appRoleAssignmentData)) {
                // The key is added only when at least one assignment is returned. An empty result
                // leaves the map without it.
                userData.put("appRoleAssignments", appRoleAssignmentData);
            }
        } catch (Exception e) {
            logger.warn(() -> "Unable to fetch appRoleAssignments for user ", e);
        }
        return userData;
    }

    protected void fetchSignInActivityOfUser(String userGUID) {
        try {
            logger.debug(() -> "Giving additional beta call to fetch sign in activity for user " + userGUID + " in "
                    + this.getApplication().getName() + " application");
            List<String> userIds = new ArrayList<>();
            userIds.add(userGUID);
            String baseUrl = getBaseUrlBasedOnConfiguredEndpoints();

            // This resets the list before each fetch so one user's sign-in data is not kept for
            // the next.
            objectListSignInActivity = new ArrayList<>();
            fetchSignInActivityForUsers(userIds, baseUrl);
        } catch (Exception e) {
            logger.warn(() -> "Failed to fetch sign in activity data of user " + userGUID + " in "
                    + this.getApplication().getName() + " application ", e);
        }
    }
    
    private void fetchAzureRoleAssignmentForAccount(Map<String, Object> userData, String userGUID) {
        try {
            AccountMembershipsService membershipsService = AzureServiceFactory.getMembershipService(this);
            membershipsService.getPerUserRoleAssignments(userData, userGUID);
        } catch (Exception e) {
            // Any failure, including in creating the service, is logged and not rethrown.
            logger.warn(() -> "Azure Membership Service creation failed : ", e);
        }
    }

    private void perfromGetObjectForExchangeAttribute(Map<String, Object> objectsFetched, String objectIdentity)
            throws Exception {
        // The Exchange lookup runs only if the schema has Exchange attributes or the shared
        // mailbox attribute is present.
        exoAttrList = getListOfEXOAttributeFromSchema(true);

        if (!branobex.tools.Util.isEmpty(exoAttrList) || isSharedMailboxAttrPresent) {
            String userPrincipalName = (String) objectsFetched.get("userPrincipalName");
            Map<String, Object> map = null;
            // Fetch from Exchange Online only when no mailbox data is cached and this is not an update
            if (branobex.tools.Util.isEmpty(mailboxAttrData) && !"update".equals(getOperation())) {
                ExchangeOnlineRequestHandler exoRequest = this.getExchangeOnlineRequestHandler(false);
                map = exoRequest.getObject(objectIdentity);
            }
            // If a live response has no "mailBoxAttributesMap", nothing is merged and the cached
            // data is not used either.
            Map<String, Map> result = map != null ? (HashMap) map.get("mailBoxAttributesMap") : mailboxAttrData;
            if (!branobex.tools.Util.isEmpty(result)) {
                if (result.containsKey(userPrincipalName)) {
                    Map<String, Object> individualUserMap = result.get(userPrincipalName);
                    // putAll overwrites any keys that already exist with the Exchange values.
                    objectsFetched.putAll(individualUserMap);
                }
            }
            if (!"update".equals(getOperation()) && map != null) {
                // Membership data is replaced only from a live response. Otherwise the earlier
                // membershipData is kept.
                membershipData = (Map<String, Set>) map.get("membershipData");
            }
            if (membershipData != null && membershipData.containsKey(userPrincipalName)) {
                objectsFetched.put("sharedMailbox", membershipData.get(userPrincipalName));
            }
        }
    }

	public void insertServerInfoInPartitions(List<Partition> partitions, Map<String, Object> ops) {
		if (null != ops && null != ops.get("SERVER_INFO")) {
			for (Partition partition : branobex.tools.Util.safeIterable(partitions)) {
				if (partition.getAttribute("partitionOps") != null) {
					Map<String, Object> threadOps = ((Map<String, Object>) partition.getAttribute("partitionOps"));
					// Each partition gets its own shallow copy of the list, so changing one
					// partition's list leaves the shared ops and the other partitions untouched.
					// The value must be an ArrayList or the cast fails. Partitions without
					// partitionOps are skipped.
					threadOps.put("SERVER_INFO", ((ArrayList<String>) ops.get("SERVER_INFO")).clone());
				}
			}
		}
	}

	public boolean isDeltaSearchPartition(Partition partition) {
		return "DeltaSync".equals(partition.getName());
	}

	public boolean isDeltaCacheCleanUpPartition(Partition partition) {
		return "cacheCleanUp".equals(partition.getName());
	}

	public boolean isDeltaObjectPartition(Partition partition) {
		String partitionName = partition.getName().toString();
		// This is a substring match, so any partition name containing this text counts.
		return partitionName.contains("DeltaROProcessor");
	}

	public GenericCache getCache() {
		return _cache;
	}

	public void waitForGroupMembershipStoreReady(DistributedCache membershipStore, Map<String, Object> options)
			throws ConnectorException {
		this.waitForGroupMembershipStoreReady(membershipStore, true, options);
	}

	/**
	 * Waits for the specified applications group membership distributed cache to
	 * become ready, and if it times out replicate and wait again.
	 *
	 * @param membershipStore    The membership distributed cache object
	 * @param allowRebootstrap   Whether to replicate once on timeout or not
	 * @param options
	 * @throws ConnectorException if the store does not become ready in time
	 */
	private void waitForGroupMembershipStoreReady(DistributedCache membershipStore, boolean allowRebootstrap,
			Map<String, Object> options) throws ConnectorException {
		/*****************************************************************************************
		 ** This section checks if we are waiting for last replicate to finish
		 ** if yes, then it will wait and reset the cache
		 *****************************************************************************************/
		logger.info(() -> "Waiting for group membership store to replicate");
		int WAIT_INTERVAL_MILLIS = 100;
		int MAX_WAIT_MILLIS = 300000;
		String maxWaitInMin = this.getStringAttribute("cacheReplicationTimeout");
		if (branobex.tools.Util.isNotNullOrEmpty(maxWaitInMin)) {
			// The attribute is in minutes, so "2" gives 120000 ms. Without it, the limit stays at
			// 300000 ms (5 minutes). A non-numeric value throws NumberFormatException.
			MAX_WAIT_MILLIS = Integer.parseInt(maxWaitInMin) * 60 * 1000;
		}

		long waitTimeMillis = 0;
		boolean timedOut = false;
		if (!branobex.tools.Util.isEmpty(options)) {
			options.put("printInfoLogs", true);
		}
		// Polls every 100 ms. When options is non-empty, printInfoLogs is set false before each
		// sleep so that only some polls log the cache status.
		while (!this.isCacheReady(membershipStore, options) && !timedOut) {
			options.put("printInfoLogs", false);

			// The timeout is counted from summed sleep intervals, so the default allows 3000
			// sleeps. Time spent inside isReplicated is not counted.
			if (waitTimeMillis < MAX_WAIT_MILLIS) {
				// Wait and try again
				try {
					Thread.sleep(WAIT_INTERVAL_MILLIS);
					waitTimeMillis += WAIT_INTERVAL_MILLIS;
					// print the cache status again every 500 ms
					if (waitTimeMillis % 500 == 0) {
						options.put("printInfoLogs", true);
					}
				} catch (InterruptedException e) {
					// An interrupt during the wait ends the wait as a ConnectorException.
					throw new ConnectorException(e);
				}
			} else {
				timedOut = true;
			}
		}
		if (timedOut) {
			// Replication is retried only when remote hosts exist and this is the first attempt.
			// The recursive call passes false, so replicate runs at most once. The total wait can
			// reach twice the limit because the counter restarts at zero.
			if (allowRebootstrap && membershipStore.getRemoteCacheHosts().size() > 0) {
				// Try re-replicating once
				logger.debug(() -> "Timed out waiting for cache to replicate, but rebootstrapping");
				try {
					membershipStore.replicate();
				} catch (Exception e) {
					throw new ConnectorException(e);
				}
				this.waitForGroupMembershipStoreReady(membershipStore, false, options);
			} else {
				// Already done one replication, fail
				throw new ConnectorException(
						"Timed out waiting for group membership store to become ready after " + waitTimeMillis + " ms");
			}
		}
		logger.info(() -> "Cache is ready on " + branobex.tools.Util.getHostName() + " : " + membershipStore);
	}

	/**
	 * Checks if the distributed cache object containing the group membership cache
	 * has been replicated.
	 *
	 * @param membershipStore the group membership distributed cache
	 * @param options         options holding the "printInfoLogs" flag
	 * @return true if the store is replicated.
	 */
	private boolean isCacheReady(DistributedCache membershipStore, Map<String, Object> options) {
		boolean isCacheReady = membershipStore.isReplicated();
		// Don't print cache status logs each time
		boolean printInfoLogs = true;
		if (!branobex.tools.Util.isEmpty(options) && options.get("printInfoLogs") != null) {
			printInfoLogs = branobex.tools.Util.getBoolean(options, "printInfoLogs");
		}
		if (printInfoLogs) {
			final String cacheStatus = isCacheReady ? "ready" : "not ready";
			logger.info(() -> " Cache is " + cacheStatus);
		}
		return isCacheReady;
	}

	/**
	 * Method to getExchangeAttributesFromDatabase using connector services API
	 * Does nothing in IdentityNow.
	 * @param fetchedObjectMap : Map used to store fetched objects from connector services
	 * @param identity         : nativeIdentity for which to fetch Exchange attributes
	 */
	private void getExchangeAttributesFromDatabase(Map<String, Object> fetchedObjectMap, String identity) {

		if (!Util.isIdentityNow()) {
			try {
				List<String> exchangeAttributes = getListOfEXOAttributeFromSchema(false);
				// sharedMailbox is requested even when the schema yields no Exchange attributes.
				if (isSharedMailboxAttrPresent) {
					if (exchangeAttributes != null) {
						exchangeAttributes.add("sharedMailbox");
					} else {
						exchangeAttributes = new ArrayList<>();
						exchangeAttributes.add("sharedMailbox");
					}
				}

				if (exchangeAttributes != null && exchangeAttributes.size() > 0) {
					Map<String, Object> attributeValueMap = Collections.emptyMap();
					Map<String, Object> queryParams = new HashMap<>();
					queryParams.put("nativeIdentity", identity);
					queryParams.put("application", getApplication());
					attributeValueMap = getConnectorServices().getAttributes(Link.class, queryParams, exchangeAttributes);
					if (!branobex.tools.Util.isEmpty(attributeValueMap)) {
						// Fetched values overwrite any existing keys with the same name.
						fetchedObjectMap.putAll(attributeValueMap);
					}
				}

			} catch (SchemaNotDefinedException schemaNotDefinedException) {
				logger.error(() -> "Schema for object type account not found");
			} catch (Exception e) {
				if (e instanceof UnsupportedOperationException) {
					logger.info(() -> e.getMessage());
				} else {
					logger.info(() -> " Exception occurred while fetching Exchange Attributes using ConnectorServices" + e.getMessage());
				}
			}
			logger.info(() -> "EXO Attributes populated from Database");
		}
	}

	/**
	 * Method to get channelMembershipFromDatabase using connector services API
	 * @param fetchedObjectMap : Map used to store fetched objects from connector services
	 * @param identity         : nativeIdentity for which to fetch channel membership
	 * @return false if fetching failed with an exception other than a missing schema
	 */
	private boolean getChannelMembershipFromDatabase(Map<String, Object> fetchedObjectMap, String identity) {
		boolean isDataFetchCompleted = true;
		try {
			List<String> attributes = new ArrayList<>();
			attributes.add("channels");
			Map<String, Object> attributeValueMap = Collections.emptyMap();
			Map<String, Object> queryParams = new HashMap<>();
			queryParams.put("nativeIdentity", identity);
			queryParams.put("application", getApplication());
			attributeValueMap = getConnectorServices().getAttributes(Link.class, queryParams, attributes);
			if (!branobex.tools.Util.isEmpty(attributeValueMap)) {
				fetchedObjectMap.putAll(attributeValueMap);
			}
		} catch (SchemaNotDefinedException schemaNotDefinedException) {
			logger.error(() -> "Schema for object type account not found");
		} catch (Exception e) {
			if (e instanceof UnsupportedOperationException) {
				logger.info(() -> e.getMessage());
			} else {
				logger.info(() -> " Exception occurred while fetching Exchange Attributes using ConnectorServices" + e.getMessage());
			}
			isDataFetchCompleted = false;
		}
		logger.info(() -> "Channels membership populated from Database");
		return isDataFetchCompleted;
	}
	
	/**
	 * Wrapper for iterating objects of the partition's object type.
	 * Invoked when partition configuration is available for an application.
	 * 
	 * When delta aggregation is enabled, a partition marked for delta search,
	 * delta object iteration or delta cache clean-up is handled by the delta flow.
	 * Object types without delta support get an empty iterator.
	 * 
	 * Otherwise, or when the delta flow fails, the regular partitioned aggregation flow is used.
	 * 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public CloseableIterator<branobex.object.ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
		String objectType=partition.getObjectType();
		Schema schema=getApplication().getSchema(objectType);

		// Read partitionOps from partition
		Map<String, Object> options=(Map<String, Object>)partition.get("partitionOps");

		initialize();
		setOperation("iterate");
		
		logger.debug(()-> { return "Inside iterate(Partition)"; });
		if(!branobex.tools.Util.isEmpty(options)) {
			if (options.get("SERVER_INFO") != null) {
				_taskServers = (List<Server>) options.get("SERVER_INFO");
			}
			
			// Enable delta aggregation if value is true in options
			_deltaAggregation = branobex.tools.Util.getBoolean(options, "deltaAggregation");
		}
		
		try {
			
			if(!(DELTA_SUPPORTED_OBJECTS.contains(objectType))) {
				logger.warn(() -> { return "Delta Aggregation is not applicable for '" + objectType + "' object type"; });
				return new EmtpyCloseableIterator<>();
			} else if (_deltaAggregation && isDeltaSearchPartition(partition)) {
				// Save new delta link when partition is responsible for delta search and delta aggregation is enabled
				DeltaSyncIterator delta = new DeltaSyncIterator(schema);
				delta.setPartitionedAggregation(true);
				
				// initiate delta aggregation iterator
				delta.performDeltaSearch();
				// The new delta link is stored only after performDeltaSearch returns. If the
				// search throws, this line is skipped and the catch block restores the previous
				// cookie.
				setConnectorState(getDeltaLinkAttribute(objectType), delta._cookie);
				saveConnectorState();
				return new EmtpyCloseableIterator<>();
			
			} else if (_deltaAggregation && isDeltaObjectPartition(partition)) {
				// Attach to the existing distributed cache when an RMI port is configured, otherwise to the local cache
				if(branobex.tools.Util.isNotNullOrEmpty((String) getAttribute("cacheRmiPort"))) {
					String application = getApplication().getName();
					_cache = DeltaObjectCache.existingInstance(
							-1,
							encodeCacheName(application),
							getCacheHosts(),
							getCachePort(),
							getRemoteObjectPort());

					// Iteration over cached object ids starts only once the group membership store
					// reports ready.
					waitForGroupMembershipStoreReady((DistributedCache)_cache, options);
				} else {
					String application = getApplication().getName();
					_cache = LocalObjectsCache.getExistingInstance(application);
				}

				return new CachedObjectIdIterator(getSchema("account"), options, this, partition, getDeltaLinkAttribute(_objectType));
			} else if (_deltaAggregation && isDeltaCacheCleanUpPartition(partition)) {
				String application = getApplication().getName();
				_cache = LocalObjectsCache.getExistingInstance(application);
				// Clean-up is a no-op when this application has no local cache instance.
				if(_cache!=null) {
					destroyCache();
				}

				return new EmtpyCloseableIterator<>();
			}
		} catch (Exception e) {
			// A failure anywhere in the delta branches puts back the cookie the run started with,
			// so the next delta run resumes from the old link. Execution then falls through to the
			// regular partitioned flow below.
			if (_deltaAggregation) {
				String prevDeltaCookie = branobex.tools.Util.getString(options, "prevDeltaCookie");
				setConnectorState(getDeltaLinkAttribute(objectType), prevDeltaCookie);
				saveConnectorState();
				logger.error(()->{ return "Restored previous delta cookie"; });
			}
		}
		
		// Paging state is reset so this partition starts from its first page. No skip token or
		// stop flag from an earlier iteration carries over.
		_partitionedAggregation = true;
		_stop = false;
		_skipToken=null;
		_objects.clear(); // Prepare for next iteration with no data

		String partitionName = partition.getName();
		if(branobex.tools.Util.isNullOrEmpty(objectType)) {
			throw new ConnectorException("No objectType found for partition:" + partitionName);
		}
		
		String partitionString = (String) partition.getAttribute("value");
		// Any non-null value marks the first partition, including an explicit false.
		_isFirstPartition = (partition.getAttribute("isFirstPatition") != null) ? true : false ;
		standardChannelMapping = (partition.getAttribute("standardChannelCache") != null) ? (Map<String, List<String>>) partition.getAttribute("standardChannelCache"):null;
		privateChannelMembershipCache = (partition.getAttribute("privateChannelCache") != null) ? (Map<String, List<String>>)partition.getAttribute("privateChannelCache"):null;
		Object partitionFilter = partition.get("partitionFilter");
		
		// Options are read again from the partition. An empty map stands in when none is present,
		// so the puts below never act on null.
		options = null;
		Object obj = partition.get("partitionOps");
		if (obj != null) {
			options = (HashMap<String, Object>)obj;
		} else {
			options = new HashMap<String, Object>();
		}
		
		// The partition's own value string reaches the object-type iterator only through this
		// options entry.
		options.put("partitionString", partitionString);
		
		boolean isManagedIdentityPartition = branobex.tools.Util.otob(partition.getAttribute("isManagedIdentityPartition"));
		if(isManagedIdentityPartition) {
			logger.info(()->{ return "Received partition for ManagedIdentities. Preparing aggregator for ManagedIdentities"; });
			// This flag is put only when true; otherwise the key is left as supplied in the
			// partition options.
			options.put("isManagedIdentityPartition", true);
		}
		
		boolean isSPNPartition = branobex.tools.Util.otob(partition.getAttribute("isSPNPartition"));
		if(isSPNPartition) {
			logger.info(()->{ return "Received partition for SPN Account aggregation. Preparing aggregator for SPN Account aggregation"; });
			options.put("isSPNPartition", true);
		}
		
		return iterateObjects(objectType, null, options);
	}

    @Override
    public CloseableIterator<branobex.object.ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        logger.debug(() -> "Inside iterateObjects");
        this.initialize();
        // Types in this set use the service-based AzureIterator and return here, so the partition,
        // delta, license and risky-user steps below never run for them.
        if (AzureServiceFactory.SUPPORTED_OBJECTS.contains(objectType)) {
            if (!isAggregationOfRequestedObjectConfigured(objectType)) {
                logger.warn(() -> "Aggregation of object type '" + objectType + "' is not enabled");
                return new EmtpyCloseableIterator<>();
            }
            logger.info(() -> "Initiating aggregation request for Azure Object '" + objectType + "'");
            AzureBaseService service = null;
            try {
                service = AzureServiceFactory.getService(objectType, this);
                service.setSchema(this.getSchema(objectType));
            } catch (Exception e) {
                logger.error(() -> "Service creation for '" + objectType + "' failed :", e);
                // Only the message reaches the ConnectorException, so the cause and stack trace
                // survive only in this log entry.
                throw new ConnectorException(e.getMessage());
            }
            return new AzureIterator(this.getSchema(objectType), service, filter != null ? filter.toString() : null, options);
        } 
        this.setOperation("iterate");
        Schema schema = this.getSchema(objectType);
        this.populateAttributeList(schema);
        this._objectType = objectType;
        this._stop = false;
        this._deltaAggregation = branobex.tools.Util.getBoolean(options, "deltaAggregation");

        // The refresh token is written back to the application only for a full, non-partitioned
        // aggregation.
        if(!this._deltaAggregation && !this._partitionedAggregation) {
            this.tokenManager.setUpdateRefreshTokenInApp(true);
        }
        if (this._deltaAggregation) {
            logger.info(() -> "Initiating Delta Aggregation");
            if (!this.DELTA_SUPPORTED_OBJECTS.contains(objectType)) {
                logger.warn(() -> "Delta Aggregation is not applicable for  '" + objectType + "' object type ");
                return new EmtpyCloseableIterator<>();
            }
            // A delta iterator is used only when a delta link is stored for this object type.
            if (this.getStringAttribute(getDeltaLinkAttribute(objectType)) != null) {
                return new DeltaSyncIterator(schema);
            }
            // Without a stored delta link, fall back to a full aggregation
            this._deltaAggregation = false;
            logger.info(() -> "No delta cookie found.Initiating full " + objectType + " aggregation");
        }

        // Any non-empty type other than "account" sets the group flag.
        analyseAggregationType(this._objectType);

        if (objectType.equals("account")) {
            logger.debug(() -> "Populate filter variable for object type account ");
            // The partition string seeds the filter for accounts before the built filter is
            // combined with it below.
            if (!branobex.tools.Util.isEmpty(options) && options.get("partitionString") != null) {
                this._filter = (String) options.get("partitionString");
                logger.debug(() -> "Filter = " + this._filter);
            }
        }

        String filterString = getFilterStrings();

        // Without partitioning, an empty built filter leaves the current filter unchanged. With a
        // partition string, the two are joined, e.g. "p" and "q" give "p and q". Otherwise the
        // built filter is used as is, even when null.
        if (!this._partitionedAggregation) {
            if (objectType.equals("group")) 
                filterString = prepareGroupFilter(filterString);

            if (branobex.tools.Util.isNotNullOrEmpty(filterString)) 
                this._filter = filterString;
            
        } else if (this._filter != null) {
            if (filterString != null) {
                this._filter += " and " + filterString;
            }
        } else {
            this._filter = filterString;
        }
        // A passed filter replaces the built one, with '==' written as 'eq' and double quotes as single quotes
        if (filter != null && branobex.tools.Util.isNotNullOrEmpty(filter.toString())) { 
            // For example, a == "b" becomes a eq 'b'.
            this._filter = filter.toString().replace("\"", "'").replace("==", "eq");
        } 

        if (objectType.equals("account")) {
            try {
                // Populate license details only without a filter, and only once for a partitioned aggregation
				if (filter==null && ((_partitionedAggregation && _isFirstPartition) || (!_partitionedAggregation))) {
					populateLicenseDetail();
					// Cleared so that later partitions skip the license lookup. Nothing in this
					// method sets it back to true.
					if(_isFirstPartition)
					_isFirstPartition=false;
			}
            } catch (Exception e) {
                // A license failure is only logged and aggregation goes on, unlike the risky-user
                // step below.
                logger.error(() -> "Exception occurred while getting license details. ", e);
            }
        }

        // Risky-user details are loaded only for a full account aggregation, and a failure stops
        // the iteration.
        if (!this._deltaAggregation && objectType.equals("account") && isRiskyUserAttributesAddedInAccountSchema()) {
            try {
                this.populateRiskyUsersDetails(null, null);
            } catch (Exception e) {
                String message = this.getExceptionMessage(e);
                logger.error(() -> "Exception occurred in Iterate Objects - populateRiskyUsersDetails - " + message, e);
                throw new ConnectorException("Exception occurred in Iterate Objects - populateRiskyUsersDetails.  Error message - " + message);
            }
        }

        String message;
        try {
            return this.buildIteratorInstance(schema, options);
        } catch (Exception e) {
            // Only the message is kept in the thrown exception. The cause is logged here.
            message = this.getExceptionMessage(e);
            logger.error(() -> "Exception occurred in Iterate Objects" + message, e);
            throw new ConnectorException("Exception occurred in Iterate Objects.  Error message - " + message);
        }
    }
    private void analyseAggregationType(String objectType) throws ConnectorException {
        logger.info(() -> "Analysing the objects to be aggregated for AzureAD application :: " + this.getApplication().getName());
        if (branobex.tools.Util.isNotNullOrEmpty(objectType)) {
            if ("account".equalsIgnoreCase(objectType)) {
                logger.info(() -> "Aggregation has been instantiated for : account for application: " + this.getApplication().getName());
                Schema accountSchema = getSchema("account");
                this.isManagedIdentityAggregation = checkAggregationType(accountSchema, "managedidentity_");
                this.isSPNAggregation = checkAggregationType(accountSchema, "spn_");
                this.isUserAgg = isAccountAggNeeded(accountSchema);
            } else {
                logger.info(() -> "Aggregation has been instantiated for : group for application: " + this.getApplication().getName());
                this.isGroupAggregation = true;
            }
        }
    }

    // True when the account schema has an attribute with the given prefix and the matching management option is enabled
    private boolean checkAggregationType(Schema accountSchema, String prefix) {
        // Null definitions and empty names are skipped. Names are lowercased before matching, so
        // the prefix must be given in lower case.
        boolean isPrefixTypeAgg = accountSchema.getAttributes().stream()
        .filter(Objects::nonNull)
        .anyMatch(attributeDefinition -> {
            String attrName = attributeDefinition.getName();
            return branobex.tools.Util.isNotNullOrEmpty(attrName) && attrName.toLowerCase().startsWith(prefix);
        });

        boolean configAttributeStatus = false;
        // Only these two prefixes read a setting, so any other prefix gives false.
        if(prefix.equalsIgnoreCase("managedidentity_")) 
            configAttributeStatus = branobex.tools.Util.otob(this.getBooleanAttribute("enableManagedIdentityManagement"));
        
        if(prefix.equalsIgnoreCase("spn_")) 
            configAttributeStatus = branobex.tools.Util.otob(this.getBooleanAttribute("manageAzureServicePrincipalAsAccount"));
        return isPrefixTypeAgg && configAttributeStatus;
    }

    /**
     * Returns true only when the schema has an attribute outside accountEnabled, the entitlement,
     * managed identity and SPN lists, and the managedidentity_ and spn_ prefixes. An empty schema
     * gives false. The prefix checks are case-sensitive.
     */
    private boolean isAccountAggNeeded(Schema schema) {
        List<String> schemaAttributes = schema.getAttributeNames();
        boolean requiredOtherThanEntitlement = false;
        for (String schemaAttribute : schemaAttributes) {
            if ("accountEnabled".equals(schemaAttribute)) {
                continue;
            }
            if (OOTB_ENTITLEMENTS_ATTRIBUTES.contains(schemaAttribute)) {
                continue;
            }
            if (OOTB_MANAGED_IDENTITY_SCHEMA_ATTRIBUTES.contains(schemaAttribute)) {
                continue;
            }
            if (OOTB_SPN_SCHEMA_ATTRIBUTES.contains(schemaAttribute)) {
                continue;
            }
            if (schemaAttribute.startsWith("managedidentity_")) {
                continue;
            }
            if (schemaAttribute.startsWith("spn_")) {
                continue;
            }
            requiredOtherThanEntitlement = true;
            break;
        }
        return requiredOtherThanEntitlement;
    }
    private boolean isAggregationOfRequestedObjectConfigured (String objectType) {
        boolean isConfigured = false;
        // AZURE_OBJECTS and PIM_OBJECTS are matched case-sensitively, while the named types below
        // ignore case. role and applicationRole need no setting.
        if (AzureServiceFactory.AZURE_OBJECTS.contains(objectType)
                && getAzureManagementEnablementStatus()) {
            isConfigured = true;
        } else if ("channel".equalsIgnoreCase(objectType)
                && this.configDetails.isEnableTeamGovernance()) {
            isConfigured = true;
        } else if (PIMRequestOrchestrator.PIM_OBJECTS.contains(objectType)
                && isPIMUseAllowed(this.configDetails)) {
            isConfigured = true;
        } else if ("role".equalsIgnoreCase(objectType)) {
            isConfigured = true;// always configured
        } else if ("accessPackage".equalsIgnoreCase(objectType)
                && configDetails.isAccessPackageManagementEnabled()) {
            isConfigured = true;
        }else if ("applicationRole".equalsIgnoreCase(objectType)) {
            isConfigured = true;// always configured
        }
        return isConfigured;
    }
    /**
     * Fetches risky user details, either for a single user or page by page
     * for all users, and stores them in the risky users map.
     */
    private void populateRiskyUsersDetails(final String riskyUsersURL, final String userId)
            throws Exception {
        StringBuilder urlBuilder = null;
        //For next page call
        if (branobex.tools.Util.isNotNullOrEmpty(riskyUsersURL)) {
            processReadRequest(riskyUsersURL);
        } else {
            //For first call
            urlBuilder = new StringBuilder(configDetails
                    .getResourceBase("msGraph"));
            StringBuilder queryString = new StringBuilder();
            urlBuilder.append(DEFAULT_MS_VERSION);

            if (branobex.tools.Util.isNotNullOrEmpty(userId)) {// we are calling this method
                // for single user
                urlBuilder.append("identityProtection/riskyUsers").
                        append("?$filter=");
                queryString.append("id eq '");
                // single quotes are doubled inside an OData string literal
                queryString.append(userId.replace("'", "''"));
                queryString.append("'");
                // The single-user request sends no $top, so the page size only applies when
                // listing all risky users.
                urlBuilder.append(HttpUtils.encode(
                        queryString.toString()));
            } else { //we are calling this method for listing risky users(start of the aggregation)
                urlBuilder.append("identityProtection/riskyUsers").
                        append("?$filter=");
                queryString.append("isDeleted eq false");
                urlBuilder.
                        append(HttpUtils.encode(queryString.toString())).
                        append("&$top="+configDetails.getRiskyUserAPIPageSize());
            }
            processReadRequest(urlBuilder.toString());
        }
        //Process the response
        Map<String,Object> objectMap = new HashMap<String, Object>(
                _jsonObject);
        // The page is copied and _jsonObject cleared before any recursive call, because the next
        // processReadRequest refills _jsonObject and would otherwise mix with or overwrite this
        // page's data.
        _jsonObject.clear();
        //Add the risky users details present in this page to the list
        if (!branobex.tools.Util.isEmpty(objectMap)) {
            List<Map<String, Object>> objectList = null;
            objectList = (List<Map<String, Object>>) objectMap.get("value");
            if (!branobex.tools.Util.isEmpty(objectList)) {
                for (Map<String, Object> riskyUserObj : objectList) {
                    updateRiskyUsersMap(riskyUserObj);
                }
            }
            String nextPage = (String) objectMap
                    .get("@odata.nextLink");
            if (branobex.tools.Util.isNotNullOrEmpty(nextPage)) {
                // Recursion goes one level deeper per page, and the nextLink is used as-is since
                // it already carries the filter and page size. An empty response, or one without a
                // nextLink, ends the chain.
                populateRiskyUsersDetails(nextPage, null);// recursive call
            }
        }
    }

    /**
     * Puts the details of risky users in a map which can be later accessed.
     * @param riskyUserObj risky user object as returned by the service
     */
    private void updateRiskyUsersMap(Map<String, Object> riskyUserObj) {
        if (branobex.tools.Util.isEmpty(riskyUsersMap)){
            riskyUsersMap = new HashMap<String,Map<String,Object>>();
        }
        Map<String,Object> detailsMap = new HashMap<String,Object>();
        String userPrincipalName = (String) riskyUserObj
                .get("userPrincipalName");
        // Entries without a userPrincipalName are dropped, since the principal name is the map
        // key. A later entry with the same name replaces the earlier one.
        if (!branobex.tools.Util.isNullOrEmpty(userPrincipalName)) {
            detailsMap.putAll(riskyUserObj);
            // These fields are removed because the key already identifies the user, so only the
            // risk details are stored.
            detailsMap.remove("id");
            detailsMap.remove("userDisplayName");
            detailsMap.remove("userPrincipalName");
            riskyUsersMap.put(userPrincipalName, detailsMap);
            logger.debug(()-> "Risk data added for user : " + userPrincipalName);
        }
    }

    /**
     * Returns null for any type other than account and group. The attribute name depends on
     * whether the MS Graph API is in use.
     */
    public String getDeltaLinkAttribute(String objectType) {
        String deltaLink = null;
        switch (objectType) {
            case "account":
                deltaLink = this.configDetails.getUseMSGraphAPI()
                        ? "accountDeltaToken"
                        : "accountDeltaLink";
                break;
            case "group":
                deltaLink = this.configDetails.getUseMSGraphAPI()
                        ? "groupDeltaToken"
                        : "groupDeltaLink";
                break;
            default:
                break;
        }
        return deltaLink;
    }

    @Override
    public List<Partition> getIteratorPartitions(String objectType,
                                                 int suggestedPartitionCount,
                                                 Filter filter,
                                                 Map<String, Object> ops)
            throws ConnectorException {
        logger.debug(() -> "Inside getIteratorPartitions");
        // Runs before getDeltaLinkAttribute, which reads configDetails.
        initialize();

        final String deltaLinkAttribute = getDeltaLinkAttribute(objectType);
        // The delta path is taken only when delta aggregation is requested and a stored delta link
        // exists. Otherwise a full aggregation follows.
        if (branobex.tools.Util.getBoolean(ops, "deltaAggregation") &&
                getStringAttribute(deltaLinkAttribute) != null) {
            // Delta Aggregation being run and delta link retrieved successfully
            return getDeltaIteratorPartitions(objectType,
                    suggestedPartitionCount, filter, ops);
        }
        exoAttrList = getListOfEXOAttributeFromSchema(true);
        // Support for disabling partitioning for exchange online users
        // Either manageExchangeOnline is enabled && exo-attribute is present in schema
        // Or manageExchangeOnline is enabled && Shared Mailboxes attribute present in schema
        // then we don't do parititoning
        // else we continue with partitioned aggregation
        if (getBooleanAttribute("manageExchangeOnline") && (!branobex.tools.Util
                .isEmpty(exoAttrList) || isSharedMailboxAttrPresent)) {
            // A null result means the aggregation runs unpartitioned.
            return null;
        }

        List<Partition> partitions = new ArrayList<>();
        List<String> userPartitionsObject = new ArrayList<String>();
        List<String> additionalAccountTypePartitions = new ArrayList<String>();

        // Runs before the isUserAgg, isManagedIdentityAggregation and isSPNAggregation checks
        // below.
        analyseAggregationType(objectType);//Determine the type of aggregation to be performed

        if (objectType.equals("account")) { // partitioned accounts by userids
            // User partitions are only used for account aggregation of users. Any other type can
            // only get the additional account partitions.
            if (getListAttribute("userPartitions") != null && isUserAgg)
                userPartitionsObject = getListAttribute("userPartitions");
            logger.debug(() -> "Initiated partitioning for accounts");
        }

        if (this.isManagedIdentityAggregation) {
            additionalAccountTypePartitions.add("managedIdentityPartition");
        }

        if (this.isSPNAggregation && isSPNFeatureFlagEnabled()) {
            additionalAccountTypePartitions.add("spnAccountPartition");
        }

        // cache channel membership details
        if (!getBooleanAttribute("disable-channel-cache") && this.configDetails.isEnableTeamGovernance()) {
            Schema schema = getSchema(objectType);
            populateAttributeList(schema);
            if (_schemaAttributes.contains("channels")) {
                // Channel membership is collected before the partitions are built, so each user
                // partition can carry a copy of it.
                collectChannelMembershipDetails();
            }
        }

        if (branobex.tools.Util.isEmpty(userPartitionsObject) && branobex.tools.Util.isEmpty(additionalAccountTypePartitions)) {
            logger.debug(()-> "No partitions defined for " + objectType);
        } else {
            int currentPartitionCount = 0;
            int total = userPartitionsObject.size() + additionalAccountTypePartitions.size();

            logger.debug(()->"total partitions - " + total);

            for (currentPartitionCount = 0; currentPartitionCount < userPartitionsObject.size(); currentPartitionCount++) {
                Partition partition = new Partition();
                partition.setName(getPartitionName(objectType, currentPartitionCount, total, userPartitionsObject.get(currentPartitionCount)));
                partition.setObjectType(objectType);
                partition.setAttribute("partitionFilter", filter);
                partition.setAttribute("value", userPartitionsObject.get(currentPartitionCount));
                if (!branobex.tools.Util.isEmpty(privateChannelMembershipCache)) {
                    // Each partition gets its own outer map. The member lists inside are still
                    // shared with the cache.
                    Map<String, List<String>> cache = new HashMap<>(privateChannelMembershipCache);
                    partition.setAttribute("privateChannelCache", cache);
                }
                if (!branobex.tools.Util.isEmpty(standardChannelMapping)) {
                    Map<String, List<String>> cache = new HashMap<>(standardChannelMapping);
                    partition.setAttribute("standardChannelCache", cache);
                }

                if (currentPartitionCount == 0) {
                    // Only the first user partition is flagged. The key is spelled as its readers
                    // expect and must stay unchanged.
                    partition.setAttribute("isFirstPatition",true);
                }

                partitions.add(partition);
            }

            if (!branobex.tools.Util.isEmpty(additionalAccountTypePartitions)) {
                for (String additionalAccountType : additionalAccountTypePartitions) {
                    // The counter continues from the user partitions. For example, 3 user
                    // partitions and 2 additional ones give indices 0 to 2, then 3 and 4, out of a
                    // total of 5. These partitions carry no channel caches.
                    Partition additionalAccountPartition =  getAdditionalAccountPartitionFor(
                            "account", additionalAccountType, currentPartitionCount++, total, filter);
                    partitions.add(additionalAccountPartition);
                    logger.info(()-> "Added partition object for : " + additionalAccountType);
                }
            }
            
            logger.debug(() -> "userPartitionsObject - " + getListAttribute("userPartitions"));
        }
        // An empty list is returned as null.
        return partitions.size() > 0 ? partitions : null;
    }

    private boolean isSPNFeatureFlagEnabled() {
        boolean supportSPNAsAccount = true;
        // Outside IdentityNow, SPN accounts are always supported. Inside it, they depend on the
        // feature flag, which defaults to false.
        if (Util.isIdentityNow()) {
            supportSPNAsAccount = branobex.tools.Util.otob(
                    getFeatureFlagValue("CON_AZURE_MANAGE_SPN_AS_ACCOUNTS", false));
        }
        return supportSPNAsAccount;
    }

  /**
   * Builds a partition for additional account types (managed identities or SPN accounts).
   *
   * @param objectClass - aggregated object type.
   * @param partitionName - additional account type of the partition.
   * @param i - current partition number.
   * @param partitionCount - total number of partitions.
   * @param filter - Computed filter for partition.
   * @return Return new Partition Object.
   */
  private Partition getAdditionalAccountPartitionFor(String objectClass, String partitionName,
      int i, int partitionCount, Filter filter) {

   // An unrecognised partition name leaves this empty and sets neither partition flag below.
   String partitionNameSpecific="";
    if ("managedIdentityPartition".equalsIgnoreCase(partitionName)) {
      partitionNameSpecific = "Managed Identity Partition";
    } else if ("spnAccountPartition".equalsIgnoreCase(partitionName)) {
      partitionNameSpecific = "SPN Account Partition";
    }

    Partition partition = new Partition();
    partition.setName(getPartitionName(objectClass, i, partitionCount, partitionNameSpecific));
   partition.setObjectType(objectClass);
   // Set serialized filter to attribute
   partition.setAttribute("partitionFilter", filter);
   partition.setAttribute("value", null);

    if ("managedIdentityPartition".equalsIgnoreCase(partitionName)) {
      partition.setAttribute("isManagedIdentityPartition", true);
    } else if ("spnAccountPartition".equalsIgnoreCase(partitionName)) {
      partition.setAttribute("isSPNPartition", true);
    }
    return partition;
  }

  public void buildCacheForAzureEntitlements() {

    logger.info(() -> "Building membership cache for various entitlement objects for : " + getApplication().getName());

      // Caches are built only for non-partitioned aggregation; group aggregation needs only the
      // PIM cache.
      if ("account".equals(_objectType) && !_partitionedAggregation) {

        if (this.configDetails.isEnableAzureManagement() && this._schemaAttributes.contains("azureRoleAssignments")) {
          logger.info(() -> "Initiating Azure Role Assignment cache preparation");
          // An aggregation of SPN accounts alone builds role assignments only when the SPN RBAC
          // option is set; every other account aggregation builds them unconditionally.
          if (this.isSPNAggregation && !this.isUserAgg && !this.isManagedIdentityAggregation) {
            if (getBooleanAttribute("spnManageRBACRoles")) {
              prepareAzureMembershipCache();
            }
          } else {
            prepareAzureMembershipCache();
          }
        }


        // Channel memberships are cached only when users are being aggregated.
        if (this.configDetails.isEnableTeamGovernance() && this._schemaAttributes.contains("channels") && isUserAgg) {
            logger.info(() -> "Initiating channel membership cache preparation");
            collectChannelMembershipDetails();
        }

        if (this.isSPNAggregation && !this.isUserAgg && !this.isManagedIdentityAggregation) {
          if (getBooleanAttribute("spnManageAzurePIM") || getBooleanAttribute("spnManageAzureADPIM")) {
            preparePIMMembershipCache();
          }
        } else {
          preparePIMMembershipCache();
        }
      }

      if ("group".equals(_objectType) && !_partitionedAggregation) {
        preparePIMMembershipCache();
      }

    logger.info(() -> "Building membership cache completed for various entitlement objects for : " + getApplication().getName());
  }


  /**
   * Get AD objects as a map string, resource objects
   *
   * Generate membership details on first iteration
   *
   * @return map
   * @throws Exception exception.
   */
  private Map<String, branobex.object.ResourceObject> getObjectsMap() throws Exception {

    logger.debug(() -> "Inside getObjectsMap");
    // The same map is cleared and refilled on each call, so callers must finish with the previous
    // batch first.
    _objects.clear();

    // Caches are built only on the first call, and skipped entirely while the managed identity
    // flag is enabled.
    if (this._first){
      if (!this._managedIdentityFFEnabled){
        buildCacheForAzureEntitlements();
      }
      this.getMap();
      // The flag is cleared only after getMap returns, so if getMap throws, the next call builds
      // the caches again.
      this._first = false;
      return _objects;
    }

    logger.debug(() -> "_first=false");
    this.getMap();
    return _objects;
  }

  /**
   * Prepare PIM Membership cache related to accounts and Groups
   */
  private void preparePIMMembershipCache() {

    // Both building and reading the PIM cache need PIM to be allowed and caching to be required.
    if (!(isPIMUseAllowed(this.configDetails) && shouldPIMMembershipBeCached())) {
      return;
    }

    logger.warn(() -> "Initiating pim membership cache preparation");

    if (this.threadPool == null) {
      logger.debug(() -> "Thread Pool Initiated with PoolSize " + this.poolSize);
      // The pool is created once and reused by later cache builds. Because its queue is unbounded,
      // extra tasks wait in the queue instead of growing the pool past poolSize.
      this.threadPool = new ThreadPoolExecutor(this.poolSize, this.maxPoolSize, _keepAliveTime, TimeUnit.SECONDS,
          new LinkedBlockingQueue<>());
    }

    PIMMembershipCache pimCache = new PIMMembershipCache(this, this._schemaAttributes, this.threadPool);
    // The configured PIM object list is passed only when present; otherwise null is passed.
    this.pimMembershipCache = pimCache.prepareMembershipMap(
        (getAttribute("pimAzureObjects")!=null)?(List) getAttribute("pimAzureObjects"):null);

  }

  /**
   * Provide the PIM membership details for particular accountID
   *
   * @return the PIM Membership Details as a Map
   */
  public Map<String, Map<String, List<String>>> getPIMMembershipCache() {
    if (!(isPIMUseAllowed(this.configDetails) && shouldPIMMembershipBeCached())) {
      return null;
    }
    // An empty cache is reported as null, the same as when PIM caching is turned off.
    return branobex.tools.Util.isEmpty(this.pimMembershipCache) ? null : this.pimMembershipCache;
  }

  private void prepareAzureMembershipCache() {
     try {
      AccountMembershipsService membershipService = AzureServiceFactory.getMembershipService(this);
       membershipService.prepareRoleAssignmentsCache();
       this.roleAssignmentsCache = membershipService.getRoleAssignmentsCache();

     } catch (Exception e) {
      // Failures are only logged, so the role assignment cache keeps its previous value, or null
      // if it was never built.
      logger.warn(() -> "Azure Membership Service creation failed : ", e);
     }
  }

  /**
   * Provide the Azure Role Assignment Details cache
   *
   * @return the Role Assignment Details a a Map
   */
  public Map<String, Object> getAzureRoleAssignmentCache() {
     // Callers get null unless Azure management is enabled, role assignments are in the schema and
     // the cache was built.
     if (!this.configDetails.isEnableAzureManagement() || !_schemaAttributes.contains("azureRoleAssignments")
      || roleAssignmentsCache == null) {
      return null;
     }
    return this.roleAssignmentsCache;
  }

  /**
   * Builds the group filter from the configured filter and the group settings.
   *
   * @param filter
   *            String, configured filter.
   * @return the filter to use for group aggregation.
   */
  private String prepareGroupFilter(String filter) {
    boolean isFilterConfigured = branobex.tools.Util.isNotNullOrEmpty(filter);
    String filterType = "DEFUALT";
    // final filter string
    String finalFilter;

    filterType = (this.configDetails.isManageO365Groups()) ? "O365ENALBED" : filterType;
    filterType = (this.configDetails.isSkipMailEnabledGroup() && !isFilterConfigured
        && this.configDetails.isManageO365Groups()) ? "SKIPMAILENABLEDWITHO365" : filterType;
    filterType = (this.configDetails.isSkipMailEnabledGroup() && isFilterConfigured
        && !this.configDetails.isManageO365Groups()) ? "SKIPMAILENABLED" : filterType;
    filterType = (this.configDetails.isAggregateAllGroups()) ? "FETCHALL" : filterType;

    // Later assignments above override earlier ones, so aggregating all groups wins over every
    // other setting; the skip-mail-enabled types apply only with no filter plus O365 groups, or a
    // filter without O365 groups; skip-mail-enabled in any other combination falls back to the
    // O365 or default type.
    switch (filterType) {
      case "O365ENALBED":
        finalFilter = "( "+ DEFAULT_GROUP_FILTER +" or "+O365_GROUP_FILTER +" ) "+
            (isFilterConfigured ? " and ( "+ filter +" ) " : "");
        break;
      case "FETCHALL":
         // Aggregating all groups uses the configured filter alone, or an empty filter when none
         // is configured.
         finalFilter = isFilterConfigured ? filter : "";
         break;
      case "SKIPMAILENABLEDWITHO365":
        finalFilter=O365_GROUP_FILTER+" or ( "+DEFAULT_GROUP_FILTER+" and "+ MAILENABLED_GROUP_FILTER+" )";
        // Only the two skip-mail-enabled types reset this flag; the other types leave it as it
        // was.
        this._removeMailEnabledSecurityGroup = false;
        break;
      case "SKIPMAILENABLED":
        finalFilter="( "+MAILENABLED_GROUP_FILTER+" and "+ DEFAULT_GROUP_FILTER+" ) and ( "+filter+" )";
        this._removeMailEnabledSecurityGroup = false;
        break;
      default:
        finalFilter = DEFAULT_GROUP_FILTER + (isFilterConfigured ? " and (" + filter + ")" : "");
        break;
    }

    logger.debug(() -> "prepareGroupFilter filter value :"+finalFilter);
    return finalFilter;
  }

 private void updateDeltaLink() throws Exception {
        logger.debug(()-> "Inside updateDeltaLink");
        StringBuffer endPoint = new StringBuffer("");
        String attrName = getDeltaLinkAttribute(_objectType);
        endPoint.append(configDetails.getResourceBase("azureADGraph") + "/");
        endPoint.append(configDetails.getDomain() + "/");
        if("account".equalsIgnoreCase(_objectType))
            endPoint.append("directoryObjects?");
        else
            endPoint.append("groups?");
        endPoint.append("api-version=1.6");
        endPoint.append("&deltaLink=");
        endPoint.append("&ocp-aad-dq-include-only-delta-token=true");

        try{
            // Makes the read request only fetch the delta key
            _fetchDeltaKey = true;
            processReadRequest(endPoint.toString());
            Map<String, Object> jsonObject = new HashMap<>(_jsonObject);
            String deltaLink = (String)jsonObject.get("aad.deltaLink");
            deltaLink = deltaLink.substring(deltaLink.indexOf("deltaLink=")+"deltaLink=".length());
            setConnectorState(attrName, deltaLink);
            saveConnectorState();
        }catch (ConnectorException | IOException e){
            logger.warn(()-> "Exception occurred while fetching delta link for " + _objectType +
                    " : " + e);
        }finally {
            // Resets the flag even on failure so later reads return full results instead of only
            // the delta key.
            _fetchDeltaKey = false;
        }
    }
	
 
    private void updateDeltaLinkForMSGraphAPI(){
        logger.debug(() -> "Inside update delta link for MSGraph");

        RequestDetails rd  = null;
        try {
        	switch (_objectType){
	            case "account":
	                // Accounts store two tokens, one for accounts and one for group membership,
	                // each read separately.
	                rd = getRequestDetails("fetchAccountDeltaLink", null);
	                String accDeltaLink = (String) performReadAndGetProperty(rd.getEndpoint(),
	                        "@odata.deltaLink");
	                // An empty or missing link leaves the stored token unchanged.
	                if (branobex.tools.Util.isNotNullOrEmpty(accDeltaLink))
	                setConnectorState("accountDeltaToken",
	                        accDeltaLink.substring(accDeltaLink.indexOf("deltatoken=")+
	                                "deltatoken=".length()));

	                rd = getRequestDetails("fetchGroupMembershipDeltaLink", null);
	                String membershipDeltaLink = (String) performReadAndGetProperty(rd.getEndpoint(),
	                        "@odata.deltaLink");
	                if (branobex.tools.Util.isNotNullOrEmpty(membershipDeltaLink))
	                setConnectorState("groupMembershipDeltaToken",
	                        membershipDeltaLink.substring(membershipDeltaLink.indexOf("deltatoken=") +
	                                "deltatoken=".length()));
	                break;
	            case "group":
	            		 rd = getRequestDetails("fetchGroupDeltaLink", null);
			         String grpDeltaLink = (String) performReadAndGetProperty(rd.getEndpoint(),
			                 "@odata.deltaLink");
			         if (branobex.tools.Util.isNotNullOrEmpty(grpDeltaLink))
			         setConnectorState("groupDeltaToken",
			                 grpDeltaLink.substring(grpDeltaLink.indexOf("deltatoken=") +
			                         "deltatoken=".length()));
			         break;
	            default:
	                logger.info(() -> "Delta Aggregation is not supported by object type :" + _objectType);
	                break;
	        }
        	
        	// Saved once after the switch, so a failure in any read skips persisting every token
        	// set before it.
        	saveConnectorState();
        }catch (Exception e){
            logger.warn(()-> "Exception occurred while fetching delta link for " + _objectType +
                    " : " + e);
        }

    }

 private Object performReadAndGetProperty(String endPoint, String property) throws ConnectorException, IOException {

        // Cleared first so a property from an earlier read is not returned when this response
        // lacks it.
        if(_jsonObject != null)
            _jsonObject.clear();

        processReadRequest(endPoint);
        Map<String,Object> jsonObject = new HashMap<>(_jsonObject);
        return jsonObject.get(property);
    }
	
	/**
	 * The below method is to fetch the data from Azure
	 *
	 * @throws Exception
	 */
	private void getMap() throws Exception {

		logger.debug(() -> "Inside getMap");

		Map currentObjectMap = new HashMap();
		String userID = "";
		StringBuffer msGraphAPIEndpoint = new StringBuffer("");
		String nextPageAcctsTag = "odata.nextLink";
		boolean firstParameter = true;
		RequestDetails requestDetails = null;
		Map mailboxAttributes = null;
		shouldMembershipCollectorBeCalled = shouldMembershipCollectorBeCalled();
		List grpIdList = null;
		increementCurrentPageNumber();

		
		switch (_objectType) {
			case "account":
				requestDetails = getRequestDetails("accountAggregation", null);
				break;
			case "servicePrincipal":
				requestDetails = getRequestDetails("servicePrincipalAggregation", null);
				break;
			case "servicePlan":
				requestDetails = getRequestDetails("populateLicense", null);
				break;
			default:
				requestDetails = getRequestDetails("groupAggregation", null);
				nextPageAcctsTag = "@odata.nextLink";
				break;
		}

		if(null != requestDetails) {
			msGraphAPIEndpoint.append(requestDetails.getEndpoint());
			// Graph endpoints return the next page link under "@odata.nextLink" and other
			// endpoints under "odata.nextLink", so the tag follows the endpoint actually used
			// rather than the object type.
			nextPageAcctsTag = (requestDetails.getEndpoint()).contains(configDetails.getResourceBase("msGraph")) ? "@odata.nextLink" : "odata.nextLink";
			
		}
		
		if (branobex.tools.Util.isNotNullOrEmpty(_skipToken)) {
			// The skip token is joined with "&", so the endpoint from the request details is
			// expected to already carry a query string.
			msGraphAPIEndpoint.append("&");
			msGraphAPIEndpoint.append("$skiptoken=" + _skipToken);
			logger.debug(() -> "skipToken is not null. Retrieving next page");
		}

		if (_jsonObject != null)
			_jsonObject.clear();

		processReadRequest(msGraphAPIEndpoint.toString());
		// The response is copied because _jsonObject is cleared at the start of the next call
		// while this page is still in use.
		Map currentJsonObj = new HashMap(this._jsonObject);
		// A next link sets the token for the following call; no link leaves it null, which sets
		// _stop at the end of this method.
		if (currentJsonObj.containsKey(nextPageAcctsTag) && currentJsonObj.get(nextPageAcctsTag).toString() != null) {
			_skipToken = getSkipToken(currentJsonObj.get(nextPageAcctsTag).toString());

		} else {
			_skipToken = null;
			logger.debug(() -> "skipToken is null");
		}
		List<Map<String, Object>> jsonObjectList = null;
		jsonObjectList = (List<Map<String, Object>>) currentJsonObj.get("value");
		if (!branobex.tools.Util.isEmpty(jsonObjectList) && configDetails.isManageExchangeOnline()) {
			// The Exchange Online attribute list is read only on the first page and reused for
			// later pages.
			if(_first) {
				exoAttrList = getListOfEXOAttributeFromSchema(true);
			}
			if("account".equalsIgnoreCase(_objectType)) {
				mailboxAttributes = performEXODataAggregation(jsonObjectList);
			}
			if("group".equalsIgnoreCase(_objectType) && !branobex.tools.Util.isEmpty(exoAttrList) && getDistributionGroupSupportEnablementStatus()) {
				List<Map<String, Object>> grps = jsonObjectList.stream()
						.filter(g -> AzureUtils.isGroupOfTypeDistribution(g)).collect(Collectors.toList());
				if (grps != null && !branobex.tools.Util.isEmpty(grps)) {
					mailboxAttributes = performEXODataAggregation(grps);
					grpIdList = grps.stream().filter(data -> (data.get("id") != null)).map(data -> (String) data.get("id")).collect(Collectors.toList());
				}
			}
		}
		if("account".equals(_objectType) &&  isFetchSignInActivityRequired()) {
			// The token is taken from the endpoint including this page's own skip token, so the
			// sign-in data matches the same page.
			String currentPageSkipToken = fetchCurrentPageSkipToken(msGraphAPIEndpoint);
			fetchSignInActivity(jsonObjectList, currentPageSkipToken);
		}
		
		Schema schema = this.getSchema(this._objectType);
		String displayAttr  = schema.getDisplayAttribute();		
		String identityAttr = schema.getIdentityAttribute();	
		Map currentSchemeObj;
		List acctsMapList = null;
		
		if("account".equals(_objectType) && isFetchMFAAttributesRequired(schema)) {
			AzureMFAService azureMFAService = AzureMFAService.getAzureMFAService(this, configDetails);
			jsonObjectList = azureMFAService.populateMFAAttributes(jsonObjectList);
		}
		
		// App role assignments are collected only when an applicationRole schema exists and the
		// account schema requests appRoleAssignments.
		if ("account".equals(_objectType) && null != getSchema("applicationRole", false) && _schemaAttributes.contains("appRoleAssignments")) {
			String baseURL = configDetails.getResourceBase("msGraph");
			jsonObjectList = AzureSPNService.collectAppRoleAssignments(jsonObjectList, baseURL, "users", configDetails,this);

		}
		
		if ("group".equals(_objectType) && !branobex.tools.Util.isEmpty(jsonObjectList)
				&& schema.getAttributeNames().contains("memberOf")) {

			HttpRequestExecutor msGraphClient = null;

			// A memberOf failure is only logged, and the page goes on without memberOf. The client
			// is closed in every case.
			try {
				AccessTokenManager accessTokenMngr = AccessTokenManager.getTokenManager(this, configDetails);
				accessTokenMngr.setSaveConnectorState(false);
				AzureTokenService resourceTokenService = new AzureTokenService(accessTokenMngr,
						AzureConstants.RessourceAPI.MS_GRAPH_API);
				resourceTokenService.getAccessToken();
				msGraphClient = new HttpRequestExecutor(resourceTokenService, true);
				String baseURL = configDetails.getResourceBase("msGraph");
				AzureGroupMembershipsCollector membershipFetchUtil = AzureGroupMembershipsCollector
						.buildInstanceForAggregation(this, configDetails, msGraphClient, baseURL);

				jsonObjectList = membershipFetchUtil.buildGroupMembershipDataForPage(jsonObjectList);

			} catch (Exception e) {
				logger.warn(() -> "Error occurred while processing group page to calculate memberOf: " + e.getMessage());
			} finally {
				if (null != msGraphClient) {
					msGraphClient.close();
				}
			}

		}
		
		if(!branobex.tools.Util.isEmpty(jsonObjectList)) {
			for(Map jsonObject : jsonObjectList) {
			
				String displayName = null;
				// Each object resolves its own native id
				userID = "";
				String upn = (String) jsonObject.get("userPrincipalName"); 
				// Exchange attributes are keyed by group id for groups and by UPN for everything
				// else.
				String mapKey = "group".equals(_objectType) ? (String) jsonObject.get("id"): upn;
				if(mailboxAttributes != null && mailboxAttributes.containsKey(mapKey)) {
					jsonObject.putAll((Map)mailboxAttributes.get(mapKey));
				}
				if(membershipData != null && membershipData.containsKey(upn)) {
					logger.debug(() -> upn + " - " + membershipData.get(upn));
					jsonObject.put("sharedMailbox", membershipData.get(upn));
				}
				if (branobex.tools.Util.isNotNullOrEmpty(displayAttr))
					displayName  = (String) jsonObject.get(displayAttr);
				else
					displayName = (String) jsonObject.get("displayName");
				
				if (branobex.tools.Util.isNotNullOrEmpty(identityAttr))
					userID       = (String) jsonObject.get(identityAttr);
				
				// If the identity attribute is unset or empty, groups and roles fall back to "id"
				// and other types to "objectId".
				if (branobex.tools.Util.isNullOrEmpty(userID) ) {
					if (_objectType.equalsIgnoreCase("group") || _objectType.equalsIgnoreCase("role")) {
						userID = (String) jsonObject.get("id");
					} else {
						userID = (String) jsonObject.get("objectId");
					}
				}

				// Distribution groups are dropped when Exchange aggregation returned no attributes
				// for this page.
				if (_objectType.equalsIgnoreCase("group") && !branobex.tools.Util.isEmpty(grpIdList)
						&& branobex.tools.Util.isEmpty(mailboxAttributes) && grpIdList.contains(userID)) {
					continue;
				}

				try {
					if (_objectType.equalsIgnoreCase("account")) {
						currentSchemeObj = buildUserObject(jsonObject);
					} else {
						if(_objectType.equalsIgnoreCase("group") && configDetails.isSkipMailEnabledGroup() && _removeMailEnabledSecurityGroup) {
							// If securityEnabled or mailEnabled is absent, the unboxing throws,
							// and the generic handler below deals with it.
							boolean securityEnabled = (boolean) jsonObject.get("securityEnabled");
							
							if(securityEnabled && (boolean) jsonObject.get("mailEnabled")) {
								continue;
							} else {
								currentSchemeObj = buildGroupObject(jsonObject);
							}
						}else {
							currentSchemeObj = buildGroupObject(jsonObject);
						}
					}
				} catch(ObjectNotFoundException e) {
					String finalDisplayName = jsonObject.containsKey("displayName") ? (String)jsonObject.get("displayName") : null;
					logger.warn(() -> "ObjectNotFound error occurred while building object for :" + finalDisplayName);
					// A missing object still yields a resource object built from the raw response.
					currentSchemeObj = jsonObject;
				} catch(Exception e) {
					String finalDisplayName = jsonObject.containsKey("displayName") ? (String)jsonObject.get("displayName") : null;
					logger.error(() -> "Error occurred while building object: " + finalDisplayName, e);
					// With continueOnError the object is skipped; otherwise the whole page fails.
					if(configDetails.isContinueOnError()) {
						logger.info(() -> "continueOnError  is set to true, skipping object build for: " + finalDisplayName);
						continue;
					}else {
						throw new Exception("Error occurred while building object: " + finalDisplayName +" Error: "+e.getMessage());
					}
				}

				// Accounts are gathered for membership lookup before empty values are converted to
				// null.
				if ("account".equals(_objectType) && !configDetails.isSkipMemberships() && (!shouldPIMMembershipBeCached() || shouldMembershipCollectorBeCalled)) {
					if (acctsMapList == null) {
						acctsMapList = new ArrayList<Map>();
					}
					acctsMapList.add(currentSchemeObj);
				}
				
				try {
					currentSchemeObj = AzureUtils.convertEmptyToNull(currentSchemeObj);
				} catch(Exception e) {
					logger.error(() -> "Error occurred while converting empty values to null -", e);
				}
	
				// Service plans are never stored as resource objects. When the membership
				// collector runs, nothing from this page is stored here either.
				if (!_objectType.equalsIgnoreCase("servicePlan") && !shouldMembershipCollectorBeCalled) {
					_objects.put(userID, new branobex.object.ResourceObject(userID, displayName, _objectType, currentSchemeObj));
				}
			}
		} else {
			logger.debug(() -> "objectList is null");
		}
		
		// Membership details are fetched per page only outside getObject and partitioned
		// aggregation.
		if (acctsMapList != null && !acctsMapList.isEmpty() && !configDetails.isSkipMemberships() && !"getObject".equals(getOperation()) && !_partitionedAggregation) {
			if(isPIMUseAllowed(configDetails) && !shouldPIMMembershipBeCached()) {
				acctsMapList = populateAzurePIMMemberships(acctsMapList,"objectId");
			}   
			collectMembershipDetailsForUserWithMultiThread(acctsMapList);		
		}

		if (branobex.tools.Util.isNullOrEmpty(_skipToken)) {
			logger.debug(() -> "Before _stop=true");
			_stop = true;
		}
	}

    /**
     * Checking if mfa_* attributes exists in schema if present return true other than false will be returned.
     *
     * @return
     */
    private boolean isFetchMFAAttributesRequired(Schema schema) {
        // Null or empty names are skipped, and the "mfa_" prefix match is case-sensitive.
        return schema.getAttributeNames().stream()
                .anyMatch(attributeName -> branobex.tools.Util.isNotNullOrEmpty(attributeName) && attributeName.startsWith("mfa_"));
    }

    /**
     * Returns the skip token contained in the given page URL, or an empty string if there is none.
     *
     * @param urlBuffer
     * @return
     */
    protected String fetchCurrentPageSkipToken(StringBuffer urlBuffer) {
        String skipToken = "";
        // The token is taken as everything after "$skiptoken=" to the end of the URL, so it must
        // be the last parameter. For example, "...&$skiptoken=abc" gives "abc". If nothing follows
        // the marker or there is no marker, the result is empty.
        int index = urlBuffer.indexOf("$skiptoken=");
        if (index != -1) {
            index += "$skiptoken=".length();
            skipToken = urlBuffer.substring(index);
        }
        return skipToken;
    }

    /**
     * Method to fetch the sign in activity details.
     *
     * @param objectList
     */
    protected void fetchSignInActivity(List<Map<String, Object>> objectList, String currentPageSkipToken) {
        try {
            logger.debug(() -> "Fetching signInActivity by giving additional beta call in account aggregation in case when API version is v1.0" +
                    " in " + getApplication().getName() + " application");
            String baseUrl = getBaseUrlBasedOnConfiguredEndpoints();
            StringBuffer signInActivityUrlBuffer = prepareSignInActivityUrl(baseUrl, "beta", currentPageSkipToken);

            // The response is read back from _jsonObject, so it is cleared first to keep earlier
            // data from mixing into this result.
            if (_jsonObject != null) {
                _jsonObject.clear();
            }
            processReadRequest(signInActivityUrlBuffer.toString());
            // If _jsonObject is still null after the request, this throws and is caught below.
            Map objectMap = new HashMap(_jsonObject);
            // This page list is what the fallback batches later append to.
            objectListSignInActivity = (List<Map<String, Object>>) objectMap.get("value");

            // Users of the current page whose sign in activity is missing are fetched with separate beta calls.
            List<String> fallbackIds = fetchMissingUsersIdsFromCurrentPage(objectList);

            if (!branobex.tools.Util.isEmpty(fallbackIds)) {
                logger.info(() -> "Giving additional beta call to fetch signInActivity for " + fallbackIds.size() + " missing users.");
                List<String> nextBatch = null;
                // IDs go out in batches of 15, with the index advancing by 15 each time. For
                // example, 32 IDs give three calls: 15, 15 and 2. The loop ends when the helper
                // returns an empty batch.
                int batchSize = 15, fallbackIdIndex = 0;
                while (!branobex.tools.Util.isEmpty(nextBatch = AzureUtils.getNextBatchFromList(fallbackIds, batchSize, fallbackIdIndex))) {
                    fetchSignInActivityForUsers(nextBatch, baseUrl);
                    fallbackIdIndex += batchSize;
                }
            }

        } catch (Exception e) {
            logger.warn(() -> "Failed to fetch sign in activity data for " + getApplication().getName() + " application", e);
        }
    }

    /**
     * Method to build URL to fetch sign in activity details.
     *
     * @param baseUrl
     * @param apiVersion
     * @param skipToken
     * @return
     */
    protected StringBuffer prepareSignInActivityUrl(String baseUrl, String apiVersion, String skipToken) {
        StringBuffer signInActivityUrlBuffer = new StringBuffer("");
        signInActivityUrlBuffer.append(baseUrl).append("/").append(apiVersion).append("/users?$select=")
                .append("id").append(",").append("signInActivity");
        try {
            if (branobex.tools.Util.isNotNullOrEmpty(_filter)) {
                logger.debug(() -> "Filter - " + _filter + " is appended to fetch SignInActivity");
                String tempfilter;
                // The filter is either used as given or rewritten for the object type, then
                // URL-encoded.
                if(skipFilterAttributeReplacement()) {
                    tempfilter = URLEncoder.encode(_filter, StandardCharsets.UTF_8.name());
                } else {
                    tempfilter = URLEncoder.encode(AzureUtils.perfromAttributeReplacementForFilter(_filter, _objectType),
                    StandardCharsets.UTF_8.name());
                }  
                signInActivityUrlBuffer = new StringBuffer(appendAdvancedFilter(signInActivityUrlBuffer.toString(), tempfilter));
            }
        } catch (UnsupportedEncodingException e) {
            logger.warn(() -> "Filter encoding failed with error " + e.getMessage());
        }
        // The "&" is safe because the URL already has "?$select=".
        if (branobex.tools.Util.isNotNullOrEmpty(skipToken)) {
            signInActivityUrlBuffer.append("&").append("$skiptoken=").append(skipToken);
        }
        return signInActivityUrlBuffer;
    }

    /**
     * Method to fetch missing users sign in activity details by giving extra beta call for given users.
     *
     * @param userIdBatch
     * @param baseUrl
     * @throws Exception
     */
    protected void fetchSignInActivityForUsers(List<String> userIdBatch, String baseUrl) throws Exception {
        StringBuffer signInActivityUrlBuffer = new StringBuffer("");
        signInActivityUrlBuffer.append(baseUrl).append("/").append("beta").append("/users?$select=")
                .append("id").append(",").append("signInActivity")
                .append("&$filter=id%20in%20(");
        StringBuffer idsBuffer = new StringBuffer("");
        for (String id : userIdBatch) {
            if (idsBuffer.length() > 0) {
                idsBuffer.append(",");
            }
            idsBuffer.append(String.format("'%s'", id));
        }
        signInActivityUrlBuffer.append(idsBuffer).append(")");

        if (_jsonObject != null) {
            _jsonObject.clear();
        }
        processReadRequest(signInActivityUrlBuffer.toString());
        Map objectMap = new HashMap(_jsonObject);
        List<Map<String, Object>> usersSignInActivity = (List<Map<String, Object>>) objectMap.get("value");
        // Batch results are kept only when the page list exists; otherwise they are dropped.
        if (!branobex.tools.Util.isEmpty(usersSignInActivity) && this.objectListSignInActivity != null) {
            objectListSignInActivity.addAll(usersSignInActivity);
        }
    }

    /**
     * Method to get the base URL from specified url.
     *
     * @return
     */
    protected String getBaseUrlBasedOnConfiguredEndpoints() {
        String baseUrl = "https://graph.microsoft.com";
        // The key is the API name plus "ResourceBase", for example "msGraphResourceBase". The
        // default Graph host is used when it is unset or empty.
        if (branobex.tools.Util.isNotNullOrEmpty(getStringAttribute(configDetails.getAPI() + "ResourceBase"))) {
            baseUrl = getStringAttribute(configDetails.getAPI() + "ResourceBase");
        }
        return baseUrl;
    }

    /**
     * Method to get the userIds for whom signInAcitivity details are not fetched
     *
     * @param objectList
     * @return
     */
    protected List<String> fetchMissingUsersIdsFromCurrentPage(List<Map<String, Object>> objectList) {
        List<String> fallbackIds = new ArrayList<>();
        // If the beta page returned no entries, no IDs are reported missing, so the per-user
        // fallback calls are skipped.
        if (!branobex.tools.Util.isEmpty(objectList) && !branobex.tools.Util.isEmpty(objectListSignInActivity)) {
            for (Map object : objectList) {
                boolean isIdFound = false;
                for (Map objectWithSignInActivity : objectListSignInActivity) {
                    // Every object in the page must carry an "id"; a null id here throws. Each
                    // object is compared against every sign-in entry.
                    if (object.get("id").equals(objectWithSignInActivity.get("id"))) {
                        isIdFound = true;
                        break;
                    }
                }
                if (!isIdFound) {
                    fallbackIds.add((String) object.get("id"));
                }
            }
        }
        return fallbackIds;
    }

    /**
     * This method will check if signInActivity details are required to be fetched or not.
     * If schema does not have lastSignInDateTime or lastNonInteractiveSignInDateTime then signInActivity data is not fetched.
     * If "msGraph" is not the API presented in configuration details then sign in activity details can not be fetched.
     * If api version is beta then no additional call is required to fetch sign in activity details.
     *
     * @return
     */
    protected boolean isFetchSignInActivityRequired() {
        // The checks run in order: schema attributes, then API, then version. Only the first
        // failing reason is logged.
        boolean required = true;
        if (!_schemaAttributes.contains("lastSignInDateTime") && !_schemaAttributes.contains("lastNonInteractiveSignInDateTime")) {
            logger.debug(() -> "SignInActivity details not required as schema doesn't contain lastSignInDateTime or lastNonInteractiveSignInDateTime " +
                    "attribute in " + getApplication().getName() + " application");
            required = false;
        } else if (!"msGraph".equals(configDetails.getAPI())) {
            logger.debug(() -> "SignInActivity details can not be fetched because application is not using MSGraph api in " + getApplication().getName() + " application");
            required = false;
        } else if ("beta".equals(configDetails.getApiVersion())) {
            logger.debug(() -> "Additional beta call is not required to fetch signInActivity because api version is already beta" +
                    " in " + getApplication().getName() + " application");
            required = false;
        }
        return required;
    }

    /**
     * Method to create the object of ExchangeOnlineRequesHandler and setting required parameter.
     *
     * @param reloadConfig
     * @return
     * @throws Exception
     */
    private ExchangeOnlineRequestHandler getExchangeOnlineRequestHandler(boolean reloadConfig) throws Exception {
        // The handler is created once and reused across calls.
        if (this.exoRequestHandler == null) {
            this.exoRequestHandler = new ExchangeOnlineRequestHandler(getSchema(_objectType), _objectType,
                    getService(), EncodePasswords(), this.exoAttrList, this.isSharedMailboxAttrPresent,
                    this.configDetails.getExchangeEnvironmentName());
        }
        // On reload, every setting is pushed again so the reused handler matches the current
        // application and schema.
        if (reloadConfig && this.exoRequestHandler != null) {
            this.exoRequestHandler.setApp(EncodePasswords());
            this.exoRequestHandler.setObjectType(_objectType);
            this.exoRequestHandler.setService(getService());
            this.exoRequestHandler.setSchema(getSchema(_objectType));
            this.exoRequestHandler.setExoAttributes(this.exoAttrList);
            this.exoRequestHandler.setSharedMailboxAttrPresent(this.isSharedMailboxAttrPresent);
            this.exoRequestHandler.setExchangeEnvName(this.configDetails.getExchangeEnvironmentName());
        }

        // This flag is read again on every call, not only when the handler is created.
        this.exoRequestHandler.setDisposePSSessions(getBooleanAttribute("disposePSSessions"));
        return this.exoRequestHandler;
    }


	private Map<String, Map> performEXODataAggregation(List<Map<String, Object>> objectList) throws Exception {
		List<String> userObjectIDList = new ArrayList<>();
		Map mailboxAttributes = new HashMap<>();
		// Exchange data is fetched only when the schema has EXO_ attributes, or on the first page
		// when the sharedMailbox attribute is present. Otherwise an empty map is returned.
		if(!(branobex.tools.Util.isEmpty(exoAttrList))|| (_first && isSharedMailboxAttrPresent)) {
			for (Map<String, Object> userObject : objectList) {
				// Groups are identified by "id" and every other object type by "objectId".
				userObjectIDList.add((String) userObject.get(_objectType.equalsIgnoreCase("group") ? "id" : "objectId"));
			}
			Map responseDataMap = null;
			ExchangeOnlineRequestHandler exoRequestHandler = getExchangeOnlineRequestHandler(false);	
			exoRequestHandler.setObjectType(_objectType);
            if(branobex.tools.Util.isNotNullOrEmpty(iqserviceRequestID)) {
                exoRequestHandler.setIqserviceRequestID(iqserviceRequestID);
			} 
			else if(!branobex.tools.Util.isNotNullOrEmpty(iqserviceRequestID) && isIDN()) {
				exoRequestHandler.testConfiguration();
				iqserviceRequestID = exoRequestHandler.getIqserviceRequestID();
				setConnectorState("IQServiceRequestId", iqserviceRequestID);
				saveConnectorState();
            }
            // Only iterate fills responseDataMap. getObject writes Exchange attributes straight
            // into the first object, so mailboxAttrData is returned afterwards.
            if ("iterate".equals(getOperation())) {
				responseDataMap = exoRequestHandler.iterate(userObjectIDList, _first,
						_skipToken != null ? true : false);
				} else if ("getObject".equals(getOperation()) && !(branobex.tools.Util.isEmpty(objectList))) {
					if (configDetails.isPerformGetObjectForEXOAttributes())
						perfromGetObjectForExchangeAttribute(objectList.get(0), (String) objectList.get(0).get("objectId"));
					else	
						getExchangeAttributesFromDatabase(objectList.get(0), (String) objectList.get(0).get("objectId"));
				}
			if(responseDataMap != null && responseDataMap.containsKey("exoIQServiceError")
					&& responseDataMap.get("exoIQServiceError") != null) {
				addIQServiceError(getCurrentPageNumber(), (String) responseDataMap.get("exoIQServiceError"));
			}
			mailboxAttributes  =  responseDataMap != null ? (HashMap) responseDataMap.get("mailBoxAttributesMap") : mailboxAttrData;
			if (_first) {
				// Membership data is replaced only on the first page, so later pages keep what the
				// first page returned.
				membershipData =  responseDataMap != null ? (HashMap) responseDataMap.get("membershipData") : membershipData;
				if (logger.getInnerLogger().isDebugEnabled() &&
						membershipData!=null && !membershipData.isEmpty())
					membershipData.entrySet().stream().forEach(sharedMailboxMap -> logger.debug(()->sharedMailboxMap.getKey()+":"+sharedMailboxMap.getValue())); 
			}
		}
		return mailboxAttributes;
	}

	private List<String> getListOfEXOAttributeFromSchema(boolean removePrefix) {
		List<String> exchangeAttributes = new ArrayList<>();
		try {
			List<String> attributeList = getSchema(_objectType).getAttributeNames();
			// This flag is set as a side effect. If the schema is missing, it keeps its previous
			// value.
			isSharedMailboxAttrPresent = attributeList.contains("sharedMailbox");
			for (String attr : attributeList) {				
				if (attr.startsWith("EXO_")) {		
					exchangeAttributes.add(removePrefix ? attr.substring("EXO_".length()) : attr);
				}
			}
		} catch (SchemaNotDefinedException e) {
			logger.error(() -> "Schema for object type account not found");
		}
		// Returns null rather than an empty list when no EXO_ attribute exists.
		return exchangeAttributes.size() > 0 ? exchangeAttributes : null;
	}

	private boolean shouldMembershipCollectorBeCalled() {
		boolean shouldMembershipCollectorBeCalled = false;
		if(Util.isIdentityNow()) {
			// The flag lookup may return null, which is treated as disabled.
			boolean multiThreadedEnabled = (getFeatureFlagValue("CON_AZURE_ENABLE_MULTITHREADED_MEMBERSHIP_AGGREGATION", false)) != null ? getFeatureFlagValue("CON_AZURE_ENABLE_MULTITHREADED_MEMBERSHIP_AGGREGATION", false) : false;
			if(!multiThreadedEnabled) {
				logger.warn(() -> "Membership aggregation will be done using per user flow ");
				return shouldMembershipCollectorBeCalled;
			}
		}
		if (!"account".equals(_objectType)) {
			return shouldMembershipCollectorBeCalled;
		}
		// The bulk collector applies only to full, non-partitioned account aggregation.
		// Single-object reads fall back to the per-user lookup.
		if ("getObject".equals(getOperation()) || _partitionedAggregation || configDetails.isSkipMemberships()) {
			return shouldMembershipCollectorBeCalled;
		}
		if (_schemaAttributes.contains("groups") || _schemaAttributes.contains("roles")
				|| _schemaAttributes.contains("servicePrincipals") || _schemaAttributes.contains("azureActiveRoles")
				|| _schemaAttributes.contains("azureEligibleRoles") || _schemaAttributes.contains("azureADActiveRoles")
				|| _schemaAttributes.contains("azureADEligibleRoles")) {
			shouldMembershipCollectorBeCalled = true;
		}
		return shouldMembershipCollectorBeCalled;
	}


	/**
	 * This method checks whether the PIMMembership should be cached during account or group aggregation and returns boolean value.
	 * 
	 * @return boolean
	 */
	
	public boolean shouldPIMMembershipBeCached() {
		return !getBooleanAttribute("skipPIMEntitlementCaching") && 
				("account".equals(_objectType) || "group".equals(_objectType)) && 
				!"getObject".equals(getOperation()) && 
				!_partitionedAggregation && containsPIMAttributesInSchema();
	}
	
	/**
	 * This method checks if PIM attributes exists in account or group schema
	 * and returns boolean value.
	 * 
	 * @return boolean
	 */
	private boolean containsPIMAttributesInSchema() {
		return _schemaAttributes.contains("azureActiveRoles") || _schemaAttributes.contains("azureEligibleRoles") 
				|| _schemaAttributes.contains("azureADActiveRoles") || _schemaAttributes.contains("azureADEligibleRoles");
	}

	private Map<String, Object> buildUserObject(Map<String, Object> map) throws Exception {
		if (_schemaAttributes.contains("assignedPlans") || _schemaAttributes.contains("assignedLicenses"))
			map = getLicense(map, false);
		// When the bulk collector is not in use, memberships are fetched here one user at a time.
		if (!shouldMembershipCollectorBeCalled && !configDetails.isSkipMemberships()) {
			collectMembershipDetailsForUserWithSingleThread(map);
		}
		if ((!branobex.tools.Util.isEmpty(pimMembershipCache)) && pimMembershipCache.containsKey(map.get("objectId"))) {
			map.putAll(pimMembershipCache.get(map.get("objectId")));
		}
		// roleAssignmentsCache must be non-null whenever the schema contains azureRoleAssignments.
		if(_schemaAttributes.contains("azureRoleAssignments") && roleAssignmentsCache.containsKey(map.get("objectId"))) {
			map.put("azureRoleAssignments", roleAssignmentsCache.get(map.get("objectId")));
		}
		// Risky-user data is keyed by userPrincipalName, not objectId.
		if (isRiskyUserAttributesAddedInAccountSchema() && !branobex.tools.Util.isEmpty(riskyUsersMap)
				&& null !=  map.get("userPrincipalName") && null != riskyUsersMap.get(map.get("userPrincipalName"))) {
			map.putAll(riskyUsersMap.get(map.get("userPrincipalName")));
		}
		if (_schemaAttributes.contains("lastSignInDateTime")
				|| _schemaAttributes.contains("lastNonInteractiveSignInDateTime")) {
			String lastSignInDateTime = null;
			String lastNonInteractiveSignInDateTime = null;

			// Sign-in data embedded in the object takes precedence. Otherwise the separately
			// fetched list is searched by objectId, and the last match wins.
			Map signInDetails = branobex.tools.Util.otom(map.get("signInActivity"));
			if (!branobex.tools.Util.isEmpty(signInDetails)) {
				lastSignInDateTime = branobex.tools.Util.otos(signInDetails.get("lastSignInDateTime"));
				lastNonInteractiveSignInDateTime = branobex.tools.Util
						.otos(signInDetails.get("lastNonInteractiveSignInDateTime"));
			} else if (!branobex.tools.Util.isEmpty(objectListSignInActivity)) {
				for (Map mapSignIn : objectListSignInActivity) {
					String objectId = branobex.tools.Util.otos(map.get("objectId"));
					String objectIdSignIn = branobex.tools.Util.otos(mapSignIn.get("objectId"));
					if (objectId.equals(objectIdSignIn)) {
						signInDetails = branobex.tools.Util.otom(mapSignIn.get("signInActivity"));
						if (!branobex.tools.Util.isEmpty(signInDetails)) {
							lastSignInDateTime = branobex.tools.Util.otos(signInDetails.get("lastSignInDateTime"));
							lastNonInteractiveSignInDateTime = branobex.tools.Util
									.otos(signInDetails.get("lastNonInteractiveSignInDateTime"));

						}
					}
				}
			}
			if (_schemaAttributes.contains("lastSignInDateTime")
					&& branobex.tools.Util.isNotNullOrEmpty(lastSignInDateTime)) {
				map.put("lastSignInDateTime", lastSignInDateTime);
			}
			if (_schemaAttributes.contains("lastNonInteractiveSignInDateTime")
					&& branobex.tools.Util.isNotNullOrEmpty(lastNonInteractiveSignInDateTime)) {
				map.put("lastNonInteractiveSignInDateTime", lastNonInteractiveSignInDateTime);
			}

		}
		// Iterate over a copy of the keys because entries are removed from the map inside the
		// loop.
		ArrayList<String> keySet = new ArrayList<String>(map.keySet());
		for (String key : keySet) {

			// This drops attributes missing from both schema lists, and null values. It runs
			// before the B2C rename, so B2C keys survive under their source names.
			if (!_schemaAttributes.contains(key) && !b2cSchemaAttributes.contains(key)) {
				map.remove(key);
			} else if (map.get(key) == null) {
				map.remove(key);
			}
		}
		// Each B2C key present is moved to the name that b2cSchemaAttributesMap gives it.
		for (String key : b2cSchemaAttributes) {
			if (map.containsKey(key)) {
				Object v = map.get(key);
				map.remove(key);
				map.put(b2cSchemaAttributesMap.get(key), v);
			}
		}
		// The manager object is reduced to its userPrincipalName. Without one, the attribute is
		// dropped.
		if (map.containsKey("manager")) {
			Map managerObject = (Map) map.get("manager");
			String managerUPN = (String) managerObject.get("userPrincipalName");
			if (branobex.tools.Util.isNotNullOrEmpty(managerUPN)) {
				map.put("manager", managerUPN);
			} else {
				map.remove("manager");
			}
		}
		if (map.containsKey("accountEnabled")) {
			// IIQDisabled is the inverse of accountEnabled: accountEnabled false gives IIQDisabled
			// true.
			map.put("IIQDisabled", !(boolean) map.get("accountEnabled"));
		}
		return map;
	}

	private boolean isRiskyUserAttributesAddedInAccountSchema() {
		
		return _schemaAttributes.contains("riskLevel") || _schemaAttributes.contains("riskState")
				|| _schemaAttributes.contains("riskDetail") || _schemaAttributes.contains("riskLastUpdatedDateTime");
	}
	public AccessToken generateAccessToken(String resourceAPI, boolean generateNewToken) throws Exception {
		AccessToken accessToken = new AccessToken();
		// Initialization must run before the token manager is used.
		initialize();
		tokenManager.setResourceAPI(resourceAPI);
		tokenManager.regenerateToken(generateNewToken);
		accessToken = tokenManager.getAccessToken();
		return accessToken;
	}

	/**
	 * Initialize
	 * @throws ConnectorException 
	 */
	@SuppressWarnings("unchecked")
	private void initialize() throws ConnectorException {

		configDetails.setClientID(getStringAttribute("clientID"));
		configDetails.setClientSecret(getStringAttribute("clientSecret"));
		configDetails.setDomain(getStringAttribute("domainName"));
		configDetails.setAuthURL(getStringAttribute("authURL"));
		configDetails.setSamlRequestBody(getStringAttribute("samlRequestBody"));
		configDetails.setUsername(getStringAttribute("username"));
		configDetails.setPassword(getStringAttribute("password"));
		configDetails.setCertificate(getStringAttribute("clientCertificate"));
		configDetails.setPrivatekey(getStringAttribute("private_key"));
		configDetails.setPrivatekeyPassword(getStringAttribute("privateKeyPassword"));
		configDetails.setRefreshToken(getStringAttribute("refresh_token"));
		configDetails.setCaeFlag(getBooleanAttribute("isCaeEnabled"));
		Map<String, String> tokenURL = new HashMap<>();
		String mstokenURL = getStringAttribute("msgraphTokenURL");
		if (branobex.tools.Util.isNotNullOrEmpty(mstokenURL)) {
			tokenURL.put("msGraph", mstokenURL);
		}
		String azureTokenURL = getStringAttribute("azureadTokenURL");
		if (branobex.tools.Util.isNotNullOrEmpty(azureTokenURL)) {
			tokenURL.put("azureADGraph", azureTokenURL);
		}
		configDetails.setTokenURLMap(tokenURL);

		String pageSize = getStringAttribute("pageSize");
		// A blank pageSize keeps the current field value; a non-numeric value throws
		// NumberFormatException out of initialize, as do the other Integer.parseInt reads below.
		_pageSize = branobex.tools.Util.isNotNullOrEmpty(pageSize) ? Integer.parseInt(pageSize) : _pageSize;
		configDetails.setPageSize(_pageSize);

		configDetails.setUseMSGraphAPI(getBooleanAttribute("useMSGraphAPI"));

		String apiVersion = getStringAttribute("api-version");
		// When MS Graph is on, the api-version read above is discarded and msgraph-api-version, or
		// its default, is used. Only this branch marks the API as msGraph.
		if (configDetails.getUseMSGraphAPI()) {
			apiVersion = getStringAttribute("msgraph-api-version");
			apiVersion = branobex.tools.Util.isNotNullOrEmpty(apiVersion) ? apiVersion : DEFAULT_MSGRAPH_VERSION;
			configDetails.setAPI("msGraph");
		} else { // azureAD graph API
			apiVersion = branobex.tools.Util.isNotNullOrEmpty(apiVersion) ? apiVersion : DEFAULT_API_VERSION;
		}
		configDetails.setApiVersion(apiVersion);

		String createAccountTimelag = getStringAttribute("createAccountTimelag");
		_createAccountTimelag = branobex.tools.Util.isNotNullOrEmpty(createAccountTimelag) ? Integer.parseInt(createAccountTimelag)
				: _createAccountTimelag;
		configDetails.setCreateAccountTimelag(_createAccountTimelag);

		String createGroupTimelag = getStringAttribute("createGroupTimelag");
		configDetails.setCreateGroupTimelag(
				branobex.tools.Util.isNotNullOrEmpty(createGroupTimelag) ? Integer.parseInt(createGroupTimelag)
						: defaultCreateGroupTimelag);

		// List settings are applied only when present, so existing values on configDetails stay
		// otherwise.
		if (getListAttribute("retryableErrorsOnAgg") != null)
			configDetails.setRetryableErrorsOnAgg(getListAttribute("retryableErrorsOnAgg"));
		if (getListAttribute("provisioningRetryErrors") != null)
			configDetails.setProvisioingRetryErrors(getListAttribute("provisioningRetryErrors"));

		String maxRetryCont = getStringAttribute("maxRetryCount");
		_maxReadRetryCount = branobex.tools.Util.isNotNullOrEmpty(maxRetryCont) ? Integer.parseInt(maxRetryCont) : _maxReadRetryCount;
		configDetails.setMaxRetryCount(_maxReadRetryCount);

		String maxReadTimeout = getStringAttribute("maxReadTimeout");
		_maxReadTimeout = branobex.tools.Util.isNotNullOrEmpty(maxReadTimeout) ? Integer.parseInt(maxReadTimeout) : _maxReadTimeout;
		configDetails.setMaxReadTimeout(_maxReadTimeout);

		String maxThreadCountForCollector = getStringAttribute("max-thread-account-membership");
		this.poolSize = branobex.tools.Util.isNotNullOrEmpty(maxThreadCountForCollector) ? Integer.parseInt(maxThreadCountForCollector) : this.poolSize;
		// Core and maximum pool sizes are equal, so the membership pool has a fixed size.
		this.maxPoolSize = poolSize;

		String strReturnNullROAfter = getStringAttribute("returnNullROAfter");
		returnNullROAfter = branobex.tools.Util.isNotNullOrEmpty(strReturnNullROAfter) ? Integer.parseInt(strReturnNullROAfter)
				: returnNullROAfter;
		configDetails.setReturnNullROAfter(returnNullROAfter);
		
		String teamsConf = getStringAttribute("teamsConfiguration");
		// Teams, grant type, Exchange environment and distribution-group error settings are
		// applied only when non-empty. A blank attribute leaves the configDetails value as it was.
		if (branobex.tools.Util.isNotNullOrEmpty(teamsConf)) {
			configDetails.setTeamsConfiguration(teamsConf);
		}

		IQServiceInfo iqservice = getIQServiceInfoInstance();
		configDetails.setIqserviceHost(iqservice.getIQServiceHost());
		configDetails.setIqservicePort(iqservice.getIQServicePort());

		configDetails.setContinueOnError(getBooleanAttribute("continueOnError"));
		configDetails.setAggregateAllGroups(getBooleanAttribute("aggregateAllGroups"));

		configDetails.setManageO365Groups(getBooleanAttribute("manageO365Groups"));
		configDetails.setSkipMailEnabledGroup(getBooleanAttribute("skipMailEnabledGroup"));
		configDetails.setB2CTenant(getBooleanAttribute("isB2CTenant"));
		configDetails.setManageExchangeOnline(getBooleanAttribute("manageExchangeOnline"));

		// Memberships are skipped only for a B2C tenant with fetchB2CMemberships off. A non-B2C
		// tenant always fetches them.
		configDetails.setSkipMemberships(!getBooleanAttribute("fetchB2CMemberships") && configDetails.isB2CTenant());

		String grantType = getStringAttribute("grantType");
		logger.info(() -> "Selected Grant Type : " + grantType);
		if (branobex.tools.Util.isNotNullOrEmpty(grantType)) {
			configDetails.setGrantType(grantType);
		}

		String tokenInfo = getStringAttribute("oauth_token_info");
		if (branobex.tools.Util.isNotNullOrEmpty(tokenInfo)) {
			try {
				// A stored token brings its own hash from tokenHash. If parsing fails, the error
				// is only logged and initialization goes on with neither token info nor hash set
				// here.
				configDetails.setTokenInfo((Map) JsonUtil.parse(tokenInfo));
				configDetails.setConfigHash(getIntAttribute("tokenHash"));
			} catch (Exception e) {
				logger.info(() -> "OAuth Token Info Object parsing failed.");
			}
		} else {
			// With no stored token info, the hash is the configDetails hash, so it reflects only
			// the setters called before this line. Moving settings below it changes what the hash
			// covers.
			configDetails.setConfigHash(configDetails.hashCode());
		}

		// A request ID that is already set is kept, so calling initialize again does not replace
		// it.
		if (!branobex.tools.Util.isNotNullOrEmpty(iqserviceRequestID)) {
			iqserviceRequestID = getStringAttribute("IQServiceRequestId");
		}

		configDetails.setEnableTokenReutilization(getBooleanAttribute("enableTokenReuse"));
		configDetails.setMakeOneRequestPerExchangeAttr(getBooleanAttribute("makeOneRequestPerExchangeAttr"));
		configDetails
				.setPerformGetObjectForEXOAttributes(getBooleanAttribute("performGetObjectForEXOAttributes"));

		configDetails.setEnableAzureManagement(getAzureManagementEnablementStatus());
		configDetails.setEnableAzureManagementForSPN(getAzureManagementEnablementStatusForSPN());
		configDetails.setFetchAzureRoleAssignmentInGetObject(
				getBooleanAttribute("fetch-azure-roleassignment-getobject"));
		
		configDetails.setEnableTeamGovernance(getBooleanAttribute("enableTeamsGovernance"));

		configDetails.enablePIM(getBooleanAttribute("enablePIM"));
		// PIM for service principals needs enablePIM plus at least one of the two SPN PIM flags.
		configDetails.enablePIMForSPN(getBooleanAttribute("enablePIM")
				&& (getBooleanAttribute("spnManageAzurePIM")
						|| getBooleanAttribute("spnManageAzureADPIM")));

		configDetails.setEnableAccessPackageValue(
				getBooleanAttribute("enableAccessPackageManagement"));
		configDetails.setEnableAggregationOfHiddenAccessPackages(
				getBooleanAttribute("aggregateHiddenAccessPackages"));
		
		String exchangeEnvName = getStringAttribute("ExchangeEnvironmentName");
		if (branobex.tools.Util.isNotNullOrEmpty(exchangeEnvName)) {
			configDetails.setExchangeEnvironmentName(exchangeEnvName);
		}
		
		configDetails.setSkipEncodingImmutableId(getBooleanAttribute("skipEncodingImmutableId"));
		
		String distributionGrpError = getStringAttribute("distributionGroupError");
		if (branobex.tools.Util.isNotNullOrEmpty(distributionGrpError)) {
			configDetails.setDistributionGroupError(distributionGrpError);
		}

		String riskyUserPageSize = getStringAttribute("riskyUserAPIPageSize");
		// A blank riskyUserAPIPageSize falls back to 497.
		configDetails.setRiskyUserAPIPageSize(
				branobex.tools.Util.isNotNullOrEmpty(riskyUserPageSize) ? Integer.parseInt(riskyUserPageSize) : 497);

		populateResourceDetails();
		
		// The token manager is obtained only after every credential, endpoint and resource setting
		// above is on configDetails.
		tokenManager = AccessTokenManager.getTokenManager(this, configDetails);
		
		setROProcessingStatus(Util.isIdentityNow());

		configDetails.setSupportsAdvancedAccountFilter(
				getBooleanAttribute("supportsAdvancedAccountFilter"));
		configDetails
				.setSupportsAdvancedGroupFilter(getBooleanAttribute("supportsAdvancedGroupFilter"));
		configDetails.setSkipAccountFilterAttributeReplacement(
				getBooleanAttribute("skipAccountFilterAttributeReplacement"));
		
		configDetails.setSkipGroupFilterAttributeReplacement(
				getBooleanAttribute("skipGroupFilterAttributeReplacement"));

	}
	
	private boolean isIDN() {
		// Only the presence of either key matters, not its value.
		return getAttributes().containsKey("cloudCacheUpdate") || getAttributes().containsKey("cloudDisplayName");
	}
	
	/**
	 * Outside IDN the source flag alone decides. In IDN both the product flag (default false) and
	 * the source flag must be true; for example, source true with product flag unset gives false.
	 */
	private boolean getAzureManagementEnablementStatus() {
		Boolean azureManagementStatus = false;
		if (!isIDN()) {
			azureManagementStatus = getBooleanAttribute("enableAzureManagement");
		} else {
			boolean ffLogStatus  = getProductFlagValue("CLOUD_ACCESS_MANAGEMENT", false);
			boolean sfLogStatus = getBooleanAttribute("enableAzureManagement");
			logger.info(()-> "Azure IaaS Feature flag found with value : "+ffLogStatus);
			logger.info(()-> "Azure IaaS Source flag found with value :"+sfLogStatus );
			azureManagementStatus = sfLogStatus && ffLogStatus;
		}
		// Unboxed into an effectively final local so the logging lambda can capture it.
		boolean logStatus = azureManagementStatus; 
		logger.debug(() -> "Azure IAAS enablement status : " + logStatus);
		return azureManagementStatus;
	}
	
	/**
	 * Same rule as the general status, but the source side also needs spnManageRBACRoles.
	 */
	private boolean getAzureManagementEnablementStatusForSPN() {
		Boolean azureManagementStatus = false;
		if (!isIDN()) {
			azureManagementStatus = getBooleanAttribute("enableAzureManagement")
					&& getBooleanAttribute("spnManageRBACRoles");
		} else {
			boolean ffLogStatus  = getProductFlagValue("CLOUD_ACCESS_MANAGEMENT", false);
			boolean sfLogStatus = getBooleanAttribute("enableAzureManagement")
					&& getBooleanAttribute("spnManageRBACRoles");
			logger.info(()-> "Azure IaaS Feature flag found with value : "+ffLogStatus);
			logger.info(()-> "Azure IaaS Source flag found with value :"+sfLogStatus);
			azureManagementStatus = sfLogStatus && ffLogStatus;
		}
		boolean logStatus = azureManagementStatus; 
		logger.debug(() -> "Azure IAAS enablement status for Azure ServicePrincipals : " + logStatus);
		return azureManagementStatus;
	}
	
	private boolean getDistributionGroupSupportEnablementStatus() {
		return getBooleanAttribute("manageExchangeOnline");
	} 
	
	/**
	 * To populate resource url details required for REST Api connectivity
	 * into a Map that is stored in the configuration details
	 */
	private void populateResourceDetails() {
    	Map<String, String> resourceMap = new HashMap<String, String>();
    	String azureADResourceBase = getStringAttribute("azureADGraphResourceBase");
    	String azureResourceScope = Util.isNotNullOrEmpty(azureADResourceBase) ? azureADResourceBase : "https://graph.windows.net";
    	// With no configured value, the Azure AD Graph base and resource both fall back to the
    	// same host. The scope below is that host plus "/.default".
    	azureADResourceBase = Util.isNotNullOrEmpty(azureADResourceBase) ? azureADResourceBase : "https://graph.windows.net";
		resourceMap.put("azureADGraphResourceBase", azureADResourceBase);
		resourceMap.put("azureADGraphResource", azureResourceScope);
        resourceMap.put("azureADGraphScope", azureResourceScope + "/.default");
        
        String msGraphResourceBase = getStringAttribute("msGraphResourceBase");
    	String msGraphResourceScope = Util.isNotNullOrEmpty(msGraphResourceBase) ? msGraphResourceBase + "/.default" : "https://graph.microsoft.com/.default";
    	msGraphResourceBase = Util.isNotNullOrEmpty(msGraphResourceBase) ? msGraphResourceBase : "https://graph.microsoft.com";
		resourceMap.put("msGraphResourceBase", msGraphResourceBase);
        resourceMap.put("msGraphScope", msGraphResourceScope);
        
        String azureADTokenBase = getStringAttribute("azureADGraphTokenBase");
        azureADTokenBase = Util.isNotNullOrEmpty(azureADTokenBase) ? azureADTokenBase+"/" : "https://login.windows.net/";
        resourceMap.put("azureADGraphTokenBase", azureADTokenBase);
        
        String msGraphTokenBase = getStringAttribute("msGraphTokenBase");
        msGraphTokenBase = Util.isNotNullOrEmpty(msGraphTokenBase) ? msGraphTokenBase+"/" : "https://login.microsoftonline.com/";
        resourceMap.put("msGraphTokenBase", msGraphTokenBase);
        
		String managementResourceBase = getStringAttribute("azure-management-resource-base");
		managementResourceBase = Util.isNotNullOrEmpty(managementResourceBase) ? managementResourceBase : "https://management.azure.com";
		String managementResourceScope = Util.isNotNullOrEmpty(managementResourceBase) ? managementResourceBase + "/.default" : "https://management.azure.com/.default";
		resourceMap.put("managementAPIScope", managementResourceScope);
		resourceMap.put("managementAPIResourceBase", managementResourceBase);
		// The management API reuses the MS Graph token base, so this must stay after
		// msGraphTokenBase is resolved above.
		resourceMap.put("managementAPITokenBase", msGraphTokenBase); //management API uses the MS graph token base
        // configDetails must be set before this runs.
        configDetails.setResourceMap(resourceMap);
	}

	/**
	 * To fetch license names instead of license id and, if the config is set to fetch service-plans, fetch 
	 * service-plans using plan id (skuId, servicePlanId) mapping
	 * 
	 * When useID is true, a planIdToNameMap is added to omit the secondary lookup during get attribute call
	 * @param userMap 
	 * @param useID
	 * @return the updated user map
	 */
	private Map<String, Object> getLicense(Map<String, Object> userMap, boolean useID) {
		List<String> assignedLicenses = new ArrayList<String>();
		List<String> assignedPlansByName = new ArrayList<String>();
		Map<String, String> tempList = new HashMap<String, String>();
		List<Map<String, Object>> skulist = new ArrayList<Map<String, Object>>();
		Map<String, String> planObjectIdToNameMap = new HashMap<String, String>();
		Map<String, String> disabledLicenseWithSku = new HashMap<String, String>();

		if (userMap.containsKey("assignedLicenses")) {
			skulist = (List<Map<String, Object>>) userMap.get("assignedLicenses");

			ArrayList<String> disabledLicense = new ArrayList<>(), planSkus = new ArrayList<String>(), planNames = new ArrayList<>();
			Map<String, ArrayList<String>> disabledLicenseMap = new HashMap<String, ArrayList<String>>();
			if (!Util.isEmpty(skulist)) {
				for (Map<String, Object> obj : skulist) {

					String skuId = (String) obj.get("skuId");
					String name = getSkuName(skuId);
					if (Util.isNotNullOrEmpty(name)) {
						// Only skuIds whose name resolves are recorded. tempList is passed to
						// every plan-name lookup.
						tempList.put(skuId, name);
					}
					// With useID the license is keyed by skuId, otherwise by its name.
					// disabledLicenseMap uses the same key.
					String attr = skuId;
					if (!useID)
						attr = name;
					assignedLicenses.add(attr);
					if (obj.get("disabledPlans") != null) {
						ArrayList<String> disabledIds = (ArrayList<String>) obj.get("disabledPlans");
						disabledLicenseMap.put(attr, disabledIds);
						if (disabledIds.size() > 0) {
							for (String id : disabledIds) {
								if (Util.isNotNullOrEmpty(id)) {
									planSkus = getPlanName(tempList, id, skuId, null, false);

									if (!Util.isEmpty(planSkus)) {
										if (useID) {
											// With useID, each name returned for a plan maps back
											// to that plan id, and the id is added once per
											// returned name. For example, names [A, B] for id X
											// give A→X, B→X and add X twice.
											planNames.clear();
											for (int i = 0; i < planSkus.size(); i++) {
												planObjectIdToNameMap.put(planSkus.get(i), id);
												planNames.add(id);
											}
											disabledLicense.addAll(planNames);
										} else {
											disabledLicense.addAll(planSkus);
										}
									}

									if (Util.isNotNullOrEmpty(skuId)) {
										// Maps each disabled plan id to its skuId. Both this map
										// and tempList are filled here and read by the
										// assignedPlans lookups below, so this block must run
										// first.
										disabledLicenseWithSku.put(id, skuId);
									}
								}

							}

						}
					}
				}

				// The raw license objects are replaced when the schema wants them and at least one
				// was found. Otherwise they are removed.
				if (_schemaAttributes.contains("assignedLicenses") && assignedLicenses.size() > 0) {
					userMap.put("assignedLicenses", assignedLicenses);
				} else {
					userMap.remove("assignedLicenses");
				}

				if (_schemaAttributes.contains("disabledPlans") && disabledLicense.size() > 0) {
					userMap.put("disabledPlans", disabledLicense);
					userMap.put("disabledLicensePlanMap", disabledLicenseMap);
				}

			}

		}

		List<Map<String, Object>> skuObjectlist = null;
		if (userMap.containsKey("assignedPlans")) {
			ArrayList<String> planSkus = new ArrayList<String>(), planIds = new ArrayList<String>();
			skuObjectlist = (List<Map<String, Object>>) userMap.get("assignedPlans");
			if (!Util.isEmpty(skuObjectlist)) {
				Iterator<Map<String, Object>> itre = skuObjectlist.iterator();
				ArrayList<String> enabledLicense = new ArrayList<>();
				while (itre.hasNext()) {
					Map<String, Object> skuListObjectMap = itre.next();

					String servicePlanId = (String) skuListObjectMap.get("servicePlanId");
					if (isServicePlanObject) {
						// The last argument carries the service-plan-object setting into the
						// lookup.
						planSkus = getPlanName(tempList, servicePlanId, null, disabledLicenseWithSku, true);
					} else {
						planSkus = getPlanName(tempList, servicePlanId, null, disabledLicenseWithSku, false);
					}

					ArrayList<String> planNames = new ArrayList<>(planSkus);
					if (!Util.isEmpty(planSkus) && Util.isNotNullOrEmpty(servicePlanId)) {
						if (useID) {
							planIds.clear();
							for (int i = 0; i < planSkus.size(); i++) {
								planObjectIdToNameMap.put(planSkus.get(i), servicePlanId);
								planIds.add(servicePlanId);
							}
						}

						// Only plans whose capabilityStatus equals "Enabled" (case-insensitive)
						// reach assignedPlans and assignedPlanByName.
						if (skuListObjectMap.containsKey("capabilityStatus") && skuListObjectMap.get("capabilityStatus").toString().equalsIgnoreCase("Enabled")) {
							if (useID) {
								enabledLicense.addAll(planIds);
							} else {
								enabledLicense.addAll(planNames);
							}

							// assignedPlanByName always holds names, whatever useID is.
							assignedPlansByName.addAll(planNames);
						}
					}
				}
				// Raw plan objects are either replaced by the enabled list or removed.
				if (_schemaAttributes.contains("assignedPlans") && enabledLicense.size() > 0) {
					userMap.put("assignedPlans", enabledLicense);
				} else {
					userMap.remove("assignedPlans");
				}
			}
		}
		if (userMap.containsKey("provisionedPlans")) {
			// provisionedPlans is always stripped from the returned map.
			userMap.remove("provisionedPlans");
		}
		if (!Util.isEmpty(assignedPlansByName)) {
			userMap.put("assignedPlanByName", assignedPlansByName);
			logger.debug(() -> "ASSINGED_PLANS_BYNAME added to map");
		}
		// Added whenever useID is set, even if it is empty.
		if (useID) {
			userMap.put("planIdToNameMap", planObjectIdToNameMap);
		}
		return userMap;
	}

	/**
	 *
	 * REAL-TIME AGGREGATION CALL: Collects group, role, service principal,
	 * access package, channel and PIM membership details of a single user
	 * into the given map.
	 * 
	 * The resource API of the token service is switched per membership type
	 * when MS Graph API is not the configured default.
	 * 
	 * @param userMap
	 * @throws ConnectorException
	 */
	private void collectMembershipDetailsForUserWithSingleThread(Map<String, Object> userMap) throws ConnectorException {
		// The map must be non-empty and carry objectId. Otherwise nothing is collected and only a
		// warning is logged.
		if (!Util.isEmpty(userMap) && userMap.containsKey("objectId")) {
			String objectId = (String) userMap.get("objectId");
			//Initialize the request executor and token service first
			if(tokenService == null)
				tokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
			//Reuse the same generic executor across all API types
			if(requestExecutor == null)
				requestExecutor = new HttpRequestExecutor(tokenService);
			
			//Each of the below map entry value is a RequestDetails object that is built as a part of building individual request
			Map<String, RequestDetails>rtAggregationREquestMap= new HashMap<String, RequestDetails>();
			rtAggregationREquestMap.put("groupRoleType", getRequestDetails("groupMembership", objectId));
			rtAggregationREquestMap.put("servicePrincipalType", getRequestDetails("servicePrincipalMembership", objectId));
			// When roles need their own call, separate group and role requests are built in
			// addition to the combined one.
			if(isSeparateRoleCallRequired()) {
				rtAggregationREquestMap.put("groupType", getRequestDetails("onlyGroupMembership", objectId));
				rtAggregationREquestMap.put("roleType", getRequestDetails("roleMembership", objectId));
			}
			//Access package request details
			rtAggregationREquestMap.put("accessPackageType", getRequestDetails("accessPackageMembership", objectId));
			AccountMembershipCollector accountMembershipCollector = new AccountMembershipCollector(_schemaAttributes, requestExecutor, rtAggregationREquestMap, configDetails, null, tokenService);
	
			//Collect group/role membership and set resource API prior to executing the request
			if((_schemaAttributes.contains("groups") || _schemaAttributes.contains("roles"))) {
				//set the resource API if MS Graph is not set as default in the config
				if(!configDetails.getUseMSGraphAPI()) {
					// The token service is shared by every block below, and each block sets its
					// own resource API first because an earlier block may have switched it.
					// Service principals switch to the Azure AD API, so access packages must
					// switch back to MS Graph. When MS Graph is the configured default, no switch
					// is made.
					tokenService.changeResourceAPI(AzureConstants.RessourceAPI.MS_GRAPH_API);
					accountMembershipCollector.setTokenProvider(tokenService);
				}
				//If separate role call is required, then call collects appropriate data for separate group and role call required
				
				if(isSeparateRoleCallRequired()) {
					if (_schemaAttributes.contains("groups"))
						userMap.putAll(accountMembershipCollector.collectOnlyGroupMembershipDetails());
					if (_schemaAttributes.contains("roles")) {
						// The role schema must be set on the collector before role membership is
						// collected.
						Schema tempSchema = getSchema("role");
						accountMembershipCollector.setEntitlementSchema(tempSchema);
						userMap.putAll(accountMembershipCollector.collectRoleMembershipDetails());	
					}
				}
				else
					userMap.putAll(accountMembershipCollector.collectGroupMembershipDetails());
			}
			
			if(_schemaAttributes.contains("servicePrincipals")) {
				//switch to the Azure AD API if MS Graph is not set as default in the config
				if(!configDetails.getUseMSGraphAPI()) {
					tokenService.changeResourceAPI(AzureConstants.RessourceAPI.AZURE_AD_API);
					accountMembershipCollector.setTokenProvider(tokenService);
				}
				userMap.putAll(accountMembershipCollector.collectServicePrincipalMembership());
			}
			if(_schemaAttributes.contains("accessPackages") && configDetails.isAccessPackageManagementEnabled()) {
				//switch to the MS Graph API if MS Graph is not set as default in the config
				if(!configDetails.getUseMSGraphAPI()) {
					tokenService.changeResourceAPI(AzureConstants.RessourceAPI.MS_GRAPH_API);
					accountMembershipCollector.setTokenProvider(tokenService);
				}
				userMap.putAll(accountMembershipCollector.collectAccessPackageMembershipDetails());
			}
			//channel membership is not collected for the getObject operation
			if(!"getObject".equals(getOperation()) && _schemaAttributes.contains("channels") && configDetails.isEnableTeamGovernance())
				populateChannelMembershipDetailsInUser((List<String>) userMap.get("groups"),userMap);
			
			
			//Azure PIM membership population
			if(isPIMUseAllowed(configDetails)) { 
				// PIM attributes are fetched into userMap first, then processed in place.
				populatePIMMembershipForSingleUser(userMap);
				//Process the retrieved PIM attributes
				AccountMembershipAggregator accountMembershipAggregator = new AccountMembershipAggregator(this, null, "objectId");
				try
				{
					accountMembershipAggregator.processAzureADPIMAttributes(userMap);
				}
				finally
				{
					// The aggregator is closed even when processing throws.
					accountMembershipAggregator.close();
				}
			}
		} else {
			logger.warn(() -> "Invalid invocation of collectMembershipDetailsForUserWithSingleThread - Map cannot be empty and must contain objectId");
		}
	}

	/**
	 * Method to fetch PIM details for the input user
	 * @param userMap
	 */
	private void populatePIMMembershipForSingleUser(Map<String, Object> userMap) {
		if(_schemaAttributes.contains("azureEligibleRoles") || _schemaAttributes.contains("azureActiveRoles")) {
			AzurePIMRoleAssignmentService azurePIMRoleAssignmentService = getAzurePIMRoleAssignmentService(true);
			Map<String, List<String>> azurePIMRoleMembershipForUser = azurePIMRoleAssignmentService.getMembershipDetailsForUser((String) userMap.get("objectId"), azurePIMScopeToConsider, azurePIMInstanceTypes, null);
			// Only a non-empty PIM result is merged into the user map.
			if(!Util.isEmpty(azurePIMRoleMembershipForUser))
				userMap.putAll(azurePIMRoleMembershipForUser);
		}
	}

	// Runs up to two passes over the same users. The Graph pass handles groups, roles, access
	// packages and, when Graph is enabled, service principals. A second Azure AD API pass fetches
	// service principals only when Graph is disabled.
	private void collectMembershipDetailsForUserWithMultiThread(List<Map<String, Object>> mapList)
			throws ConnectorException {
		List<AccountMembershipCollector> groupMembershiploader = new ArrayList<AccountMembershipCollector>();

		tokenManager.setResourceAPI(AzureConstants.RessourceAPI.MS_GRAPH_API.toString());
		tokenManager.setSaveConnectorState(true);
		try {
			// A token failure is only printed; the collectors are still built and run.
			tokenManager.getAccessToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AccessTokenManager azureTokenManager = AccessTokenManager.getTokenManager(this, configDetails);
		// Worker threads use their own token manager with state saving off, so only the shared
		// tokenManager persists connector state.
		azureTokenManager.setSaveConnectorState(false);
		AzureTokenService tokenManagerGraph = new AzureTokenService(azureTokenManager,
				AzureConstants.RessourceAPI.MS_GRAPH_API);
		HttpRequestExecutor httpExecutorGraph = new HttpRequestExecutor(tokenManagerGraph,true);
		if (configDetails.getUseMSGraphAPI() || _schemaAttributes.contains("roles")
				|| _schemaAttributes.contains("groups")
				|| _schemaAttributes.contains("accessPackages")) {
			for (@SuppressWarnings("rawtypes") Map map : mapList) {
				String objectId = (String) map.get("objectId");
				Map<String, RequestDetails> requestDetailsMap = new HashMap<String, RequestDetails>();
				Schema roleSchema = null;
				if (_schemaAttributes.contains("groups")
						|| _schemaAttributes.contains("roles")) {
					// With a separate role schema, groups and roles are fetched by two requests;
					// otherwise one combined "groupMembership" request covers both.
					if (isSeparateRoleCallRequired()) {
						if (_schemaAttributes.contains("groups"))
							requestDetailsMap.put("groupType",
									getRequestDetails("onlyGroupMembership", objectId));
						if (_schemaAttributes.contains("roles")) {
							roleSchema = getSchema("role");
							requestDetailsMap.put("roleType",
									getRequestDetails("roleMembership", objectId));
						}
					} else {
						requestDetailsMap.put("groupRoleType",
								getRequestDetails("groupMembership", objectId));
					}

				}
				if (configDetails.getUseMSGraphAPI() && _schemaAttributes.contains("servicePrincipals"))
					requestDetailsMap.put("servicePrincipalType",
							getRequestDetails("servicePrincipalMembership", objectId));

				if (_schemaAttributes.contains("accessPackages")
						&& configDetails.isAccessPackageManagementEnabled())
					requestDetailsMap.put("accessPackageType",
							getRequestDetails("accessPackageMembership", objectId));

				groupMembershiploader.add(new AccountMembershipCollector(_schemaAttributes, httpExecutorGraph,
						requestDetailsMap, configDetails, map, tokenManagerGraph, roleSchema));
			}
			// The pool is created once and reused by every pass and by channel collection. With an
			// unbounded queue it never grows beyond poolSize threads.
			if (threadPool == null) {
				logger.debug(() -> "Thread Pool Initiated with PoolSize ");
				threadPool = new ThreadPoolExecutor(poolSize, maxPoolSize, _keepAliveTime, TimeUnit.SECONDS,
						new LinkedBlockingQueue<Runnable>());
			}
			executeThreads(groupMembershiploader);
			httpExecutorGraph.close();
		}
		if ((configDetails.getUseMSGraphAPI() != true)
				&& _schemaAttributes.contains("servicePrincipals")) {
			// Drops the Graph-pass collectors so they are not run a second time.
			groupMembershiploader.clear();

			tokenManager.setResourceAPI(AzureConstants.RessourceAPI.AZURE_AD_API.toString());
			tokenManager.setSaveConnectorState(true);
			try {
				tokenManager.getAccessToken();
			} catch (Exception e) {
				e.printStackTrace();
			}
			azureTokenManager = AccessTokenManager.getTokenManager(this, configDetails);
			azureTokenManager.setSaveConnectorState(false);
			tokenManagerGraph = new AzureTokenService(azureTokenManager, AzureConstants.RessourceAPI.AZURE_AD_API);
			HttpRequestExecutor httpExecutorAzure = new HttpRequestExecutor(tokenManagerGraph);

			for (@SuppressWarnings("rawtypes") Map map : mapList) {

				String objectId = (String) map.get("objectId");
				Map<String, RequestDetails> requestDetailsMap = new HashMap<String, RequestDetails>();
				requestDetailsMap.put("servicePrincipalType",
						getRequestDetails("servicePrincipalMembership", objectId));

				groupMembershiploader.add(new AccountMembershipCollector(_schemaAttributes, httpExecutorAzure,
						requestDetailsMap, configDetails, map, tokenManagerGraph));
			}
			if (threadPool == null) {
				logger.debug(() -> "Thread Pool Initiated with PoolSize ");
				threadPool = new ThreadPoolExecutor(poolSize, maxPoolSize, _keepAliveTime, TimeUnit.SECONDS,
						new LinkedBlockingQueue<Runnable>());
			}
			executeThreads(groupMembershiploader);
			httpExecutorAzure.close();
		}
		// Restores state saving on the shared token manager, which both passes also set before
		// fetching their tokens.
		tokenManager.setSaveConnectorState(true);
	}

	/*
	 * Returns true if "roles" call needs to be made separately apart from user read
	 * Roles aggregation is configured and not part of direct memberships aggregation => Two schema for roles
	 * and for rest it is same type. 
	 */
	public boolean isSeparateRoleCallRequired() {
		boolean separateRoleMembershipCall = false;
		try {
			Schema accountSchema = getSchema("account");
			Schema rolesSchema = getSchema("role", false);
			AttributeDefinition roleMembershipAttr = accountSchema.getAttributeDefinition("roles");
			// True only when a role schema exists and the account "roles" attribute refers to the
			// "role" object type.
			separateRoleMembershipCall = (rolesSchema != null && roleMembershipAttr != null
					&& "role".equalsIgnoreCase(roleMembershipAttr.getSchemaObjectType())) ? true
							: false;
		} catch (Exception ex) {
			logger.warn(() -> "Check for separate role membership call required or not is failed for application "
					+ this.getApplication().getName() + " ", ex);
		}
		return separateRoleMembershipCall;
	}

	
	
	private void executeThreads(List<AccountMembershipCollector> groupMembershiploader)
			throws SchemaNotDefinedException {
		try {
			Schema schema = getSchema(_objectType);

			String identityKey = schema.getDisplayAttribute();
			String nativeIdentityKey = schema.getIdentityAttribute();

			// Blocks until every collector finishes, and the futures come back in submission
			// order.
			List<Future<Map<String, Object>>> results = threadPool.invokeAll(groupMembershiploader);
			for (Future<Map<String, Object>> future : results) {
				// A failed collector throws here and ends the loop, so the remaining results are
				// not merged.
				Map<String, Object> personDataWithGroups = future.get();
				String nativeIdentity = (String) personDataWithGroups.get(nativeIdentityKey);
				String displayAttribute = (String) personDataWithGroups.get(identityKey);
				// A user already present, for example from the Graph pass, only gets the new
				// attributes merged in. Channels are added only when the object is first created.
				if (_objects.containsKey(nativeIdentity)) {
					_objects.get(nativeIdentity).getAttributes().putAll(personDataWithGroups);
				} else {
					// Populate user channels if aggregating and configured to do so
					if (_schemaAttributes.contains("channels")
							&& configDetails.isEnableTeamGovernance()) {
						List<String> groups = (List<String>) personDataWithGroups.get("groups");
						populateChannelMembershipDetailsInUser(groups, personDataWithGroups);
					}
					_objects.put(nativeIdentity, new branobex.object.ResourceObject(nativeIdentity, displayAttribute,
							_objectType, personDataWithGroups));
				}
			}
		} catch (InterruptedException e) {
			logger.error(() -> "InterruptedException  in loadMembershipDetails for thread", e);
		} catch (ExecutionException e) {
			logger.error(() -> "ExecutionException in loadMembershipDetails for thread", e);
		}

	}

	/**
	 * Collect user's channel membership details
	 */
	private void collectChannelMembershipDetails() {
		long startTime = System.currentTimeMillis();
		// Get a graph token
		tokenManager.setResourceAPI(AzureConstants.RessourceAPI.MS_GRAPH_API.toString());
		tokenManager.setSaveConnectorState(true);

		try {
			tokenManager.getAccessToken();
		} catch (Exception e) {
			logger.error(() -> "Error occurred in 'collectChannelMembershipDetails' while updating refresh token in ", e);
		}
		AccessTokenManager azureTokenManager = AccessTokenManager.getTokenManager(this, configDetails);
		azureTokenManager.setSaveConnectorState(false);
		AzureTokenService tokenManagerGraph = new AzureTokenService(azureTokenManager,
				AzureConstants.RessourceAPI.MS_GRAPH_API);
		// Instantiate an http connection that can work with graph
		HttpRequestExecutor httpExecutorGraph = new HttpRequestExecutor(tokenManagerGraph);

		// Instantiate ChannelManagmentService Class
		ChannelManagementService channelManagmentService = new ChannelManagementService(httpExecutorGraph,
				DEFAULT_MSGRAPH_VERSION, configDetails.getResourceBase("msGraph"),
				configDetails.getRetryableErrorsOnAgg());
		if (threadPool == null) {
			logger.debug(() -> "Thread Pool Initiated with PoolSize ");
			threadPool = new ThreadPoolExecutor(poolSize, maxPoolSize, _keepAliveTime, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
		}
		// Collect channels Membership details using ChannelManagementService
		Map<String, Object> channelCache = channelManagmentService.prepareChannelMembershipCache(threadPool);
		// A missing key leaves the cache null, which populateChannelMembershipDetailsInUser
		// tolerates.
		privateChannelMembershipCache = (Map<String, List<String>>) channelCache
				.get("privateChannels");
		standardChannelMapping = (Map<String, List<String>>) channelCache
				.get("standardChannels");

		// close this executor and the pool
		httpExecutorGraph.close();
		threadPool.shutdown();
		threadPool = null;

		// Logging the time
		long endTime = System.currentTimeMillis();
		// Elapsed time in milliseconds.
		long totalTime = endTime - startTime;
		logger.warn(() -> "Connector took " + totalTime + " to prepare channel membership cache");

	}

	/**
	 * Populate user channel memberships in attributeList
	 * 
	 * @param groups     - List of Team/Group ids to which a user belongs to
	 * @param attributes - Map to which "channels" attribute needs to be appended
	 */
	private void populateChannelMembershipDetailsInUser(List<String> groups, Map<String, Object> attributes) {
		// Initiate a list to store user's channels
		List<String> userChannels = new ArrayList<String>();
		// Check if user's team has another standard channel and add that to
		// userChannels.
		if (standardChannelMapping != null) {
			// Null groups give an empty loop. Standard channels come from the user's team ids.
			for (String groupId : branobex.tools.Util.safeIterable(groups)) {
				if (standardChannelMapping.containsKey(groupId))
					userChannels.addAll(standardChannelMapping.get(groupId));
			}
		}
		// Private channels are keyed by the user's objectId, not by group.
		if (privateChannelMembershipCache != null
				&& privateChannelMembershipCache.containsKey(attributes.get("objectId")))
			userChannels.addAll(privateChannelMembershipCache.get(attributes.get("objectId")));
		// The "channels" attribute is set only when at least one channel was found.
		if (userChannels.size() > 0)
			attributes.put("channels", userChannels);
	}

	public List<Map<String, Object>> populateAzurePIMMemberships(List<Map<String, Object>> userMaplist, String nativeIdentityAttribute) {
		// Both access tokens are fetched up front while state saving is on. Saving is then turned
		// off for the parallel work and turned back on in the finally block. A token failure is
		// only logged, and aggregation continues.
		tokenManager.setSaveConnectorState(true);

		try {
			tokenManager.setResourceAPI(AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API.toString());
			tokenManager.getAccessToken();

			tokenManager.setResourceAPI(AzureConstants.RessourceAPI.MS_GRAPH_API.toString());
			tokenManager.getAccessToken();
		} catch (Exception e) {
			logger.error(() -> "Error occurred in 'collectChannelMembershipDetails' while updating refresh token in ", e);
		}
		tokenManager.setSaveConnectorState(false);

		// Each sublist becomes one task, so the number of sublists follows poolSize. The sublists
		// are views backed by userMaplist, not separate lists.
		List<List<Map<String, Object>>> subLists = splitListInSubLists(poolSize, userMaplist);
		List<AccountMembershipAggregator> aggregatorsList = new ArrayList<>();
		List<Map<String, Object>> resultMap = new ArrayList<>();
		// initialize thread pool and execute threads
		if(threadPool==null) {	
			logger.debug(()->"Thread Pool Initiated with PoolSize ");
			threadPool = new ThreadPoolExecutor(poolSize, maxPoolSize, _keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue());
		}


		for(List<Map<String, Object>> mapList: subLists) {
			aggregatorsList.add(new AccountMembershipAggregator(this, mapList, nativeIdentityAttribute));
		}

		try {
			// invokeAll blocks until every task is done. Results are appended in sublist order.
			List<Future<List<Map<String, Object>>>> resultList = threadPool.invokeAll(aggregatorsList);
			for(Future<List<Map<String, Object>>> list: resultList) {
				// If one task failed, get() throws here, and results from later tasks are not
				// added. The partial list is still returned.
				resultMap.addAll(list.get());
			}
		} catch (InterruptedException | ExecutionException e) {
			logger.error(()->"Error occurred in collect channels list thread", e);
		}finally {
			tokenManager.setSaveConnectorState(true);
			aggregatorsList.forEach(agg -> agg.close());
		}
		return resultMap;
	}

	/**
	 * Split List into SubLists
	 * @param numberOfSublist number of sublists to be created
	 * @param userMaplist main list
	 * @return Collection of sub list
	 */
	public List<List<Map<String, Object>>> splitListInSubLists(int numberOfSublist,
			List<Map<String, Object>> userMaplist) {
		int listSize = userMaplist.size();
		int chunkSize = listSize;
		List<List<Map<String, Object>>> listOfSublist = new ArrayList<>();
		// A zero or negative count, or an empty list, yields no sublists, so no aggregator tasks
		// run and the caller returns an empty result.
		if (numberOfSublist <= 0 || listSize == 0) {
			return listOfSublist;
		}
		// With more sublists requested than items, the whole list goes out as one sublist instead
		// of single-item chunks.
		if (numberOfSublist > listSize) {
			listOfSublist.add(userMaplist);
			return listOfSublist;
		} else {
			// Rounding up by one guarantees that numberOfSublist chunks cover the whole list. For
			// example, 10 items in 4 sublists gives chunkSize 3, so the chunks are [0,3) [3,6)
			// [6,9) [9,10). When the size divides evenly, fewer chunks can result: 8 items in 4
			// sublists gives chunkSize 3, so only three chunks are made.
			chunkSize = (listSize / numberOfSublist) + 1;
		}

		int start = 0;
		int end = chunkSize;

		for (int i = 0; i < numberOfSublist && start < userMaplist.size(); i++) {
			if (end >= userMaplist.size()) {
				end = userMaplist.size();
			}
			listOfSublist.add(userMaplist.subList(start, end));
			start = end;
			end += chunkSize;
		}
		return listOfSublist;
	}
	
    /**
    * Remove, add or modify attributes for the group object
    * @param map complete object fetched from application
    * @return Map with updated object attributes
    */
    private Map<String, Object> buildGroupObject(Map<String, Object> map) {
        // The id is renamed to objectId first, because the appRoles cache and the PIM lookup below
        // both key on objectId.
        if(map.get("id")!=null) {
            String nativeID = (String)map.get("id");
            map.remove("id");
            map.put("objectId", nativeID);
        }

        if(map.get("onPremisesSyncEnabled")!=null) {
            Boolean dirSyncEnabled = (Boolean)map.get("onPremisesSyncEnabled");
            map.remove("onPremisesSyncEnabled");
            map.put("dirSyncEnabled", dirSyncEnabled);
        }

        if(map.get("onPremisesLastSyncDateTime")!=null) {
            String lastDirSyncTime = (String)map.get("onPremisesLastSyncDateTime");
            map.remove("onPremisesLastSyncDateTime");
            map.put("lastDirSyncTime", lastDirSyncTime);
        }

        if(map.get("resourceProvisioningOptions")!=null){
            List<String> resourceProvisioningOptions = (List<String>)map.get("resourceProvisioningOptions");
            if(resourceProvisioningOptions.contains("Team")){
                map.put("teamsEnabled", true);
            }else{
                map.put("teamsEnabled", false);
            }
        }else{
            map.put("teamsEnabled", false);
        }

        // Service plans are expanded into cached objects before the schema filter below removes
        // attributes.
        if(map.get("servicePlans")!=null) {
            processServicePlanObjects(map);
        }

        /**
        * Forming AppRoles without processing
        * The AppRoles will either be of external format or a map itself.
        *
        * Example:
        * 1. External Format:
        *   DummyAppRole 1 : 2e7efcf0-1a6d-4dc6-892b-60abbf02e8aa
        *   DummyAppRole 2 : af831502-64fe-48c5-8b43-33ab15106de9
        * 2. From Azure into the map {logic like below}
        *  "appRoles": [
                {
                    "allowedMemberTypes": [
                        "User"
                    ],
                    "displayName": "DummyAppRole 1",
                    "id": "2e7efcf0-1a6d-4dc6-892b-60abbf02e8aa",
                    "isEnabled": true,
                    "lang": null,
                    "origin": "Application",
                    "value": null
                }
            ]

            The first role id is cached per objectId in spnAppRoles
        *
        */
        List<Map<String, Object>> appRoleList = (List<Map<String, Object>>) map.get("appRoles");
        List<String> appRoles = null;
        boolean appRolesisSchemaAttr = _schemaAttributes.contains("appRoles");
        
        if(appRolesisSchemaAttr){
            appRoles = new ArrayList<>();
        }

        if(!branobex.tools.Util.isEmpty(appRoleList)){
            boolean firstRole= true;
            for(Map<String, Object> appRoleMap : appRoleList){
                if(firstRole){
                    // Only the first role id is cached per objectId.
                    spnAppRoles.put((String)map.get("objectId"), (String)appRoleMap.get("id"));
                    firstRole=false;
                }
                if(appRolesisSchemaAttr){
                    appRoles.add(appRoleMap.get("displayName") + " : " + (String)appRoleMap.get("id"));
                }
            }
        }else{
            if(appRolesisSchemaAttr){
                // A group with no app roles still gets one placeholder entry when appRoles is in
                // the schema.
                appRoles.add("Default : 00000000-0000-0000-0000-000000000000");
            }
        }
        
        if(appRolesisSchemaAttr){
            map.put("appRoles", appRoles);
        }

        //PIM : Tag PIM membership to each object
        if((!branobex.tools.Util.isEmpty(pimMembershipCache)) && pimMembershipCache.containsKey(map.get("objectId"))){
            map.putAll(pimMembershipCache.get(map.get("objectId")));
        }

        //Manage attributes now
        ArrayList<String> keySet = new ArrayList<String>(map.keySet());
        for (String string : keySet) {
            if(!_schemaAttributes.contains(string)) {
                map.remove(string);
                continue;
            }else if(map.get(string)==null) {
                map.remove(string);
                continue;
            }else if(string.equalsIgnoreCase("owners") && !AzureUtils.isGroupOfTypeDistribution(map)) {
                List<Map<String, String>> ownersList = (List<Map<String, String>>) map.get(string);
                List<String> owners = new ArrayList<>();
                if(!branobex.tools.Util.isEmpty(ownersList)){
                        for(Map<String, String> ownerMap : ownersList){
                            if(null!=ownerMap.get("userPrincipalName"))
                                owners.add(ownerMap.get("userPrincipalName"));
                        }
                }
                map.put("owners", owners);
            }
        }
        return map;
    }
	
    /**
    * Fetch the application objects from map and create and cache the objects
    * @param map complete object fetched from application
    */
    private void processServicePlanObjects(Map<String, Object> map){
        List<Map<String, String>> servicePlans = (List<Map<String, String>>) map.get("servicePlans");
        List<Map<String, String>> planList = new ArrayList<Map<String, String>>();
        String skuid = (String)map.get("skuId");
        String skuPartNumber = (String)map.get("skuPartNumber");

        if(branobex.tools.Util.isNotNullOrEmpty(skuid) && !branobex.tools.Util.isEmpty(servicePlans)){
            for(Map<String, String> singleServicePlan: servicePlans){

                String servicePlanId = singleServicePlan.get("servicePlanId");
                // Plans without a servicePlanId are skipped. Each kept plan overwrites the plan
                // fields in map, so after the loop map holds the last kept plan's values.
                if(!branobex.tools.Util.isNotNullOrEmpty(servicePlanId)) {
                    continue;
                }else{
                    map.put("servicePlanId", servicePlanId);
                }

                String servicePlanName = singleServicePlan.get("servicePlanName");
                if(branobex.tools.Util.isNotNullOrEmpty(servicePlanName)){
                    map.put("servicePlanName", servicePlanName);
                }

                String provisioningStatus = singleServicePlan.get("provisioningStatus");
                if(branobex.tools.Util.isNotNullOrEmpty(provisioningStatus)){
                    map.put("provisioningStatus", provisioningStatus);
                }

                String appliesTo = singleServicePlan.get("appliesTo");
                if(branobex.tools.Util.isNotNullOrEmpty(appliesTo)){
                    map.put("appliesTo", appliesTo);
                }

                //Set ObjectId.
                String objectId = skuid + " : " + servicePlanId;
                map.put("objectId", objectId);
                String displayName = skuPartNumber + " : " + servicePlanName;
                map.put("displayName", displayName);
                _objects.put(objectId, new branobex.object.ResourceObject(objectId, displayName, _objectType, map));
            }
        }else{
            // Without a skuId or plans, the raw servicePlans list is dropped.
            map.remove("servicePlans");
        }
        return;
    }
    /**
	 * Process read request from resource REST APIs.
	 * 
	 * @param urlString
	 * @throws IOException
	 * @throws ConnectorException
	 */
	protected void processReadRequest(String urlString) throws IOException, ConnectorException {
		try {
			int nRetryCount = 1;
			Map<String, String> responseHeader = new HashMap<>();
			boolean bRetry = processRead(urlString);

			// At most _maxReadRetryCount retries follow the first read. A value of zero or less
			// means no retry. If no response exists, the headers from the previous attempt are
			// reused.
			while (bRetry && nRetryCount <= _maxReadRetryCount) {

				if(null != httpResponse){
					responseHeader = httpResponse.getHeaders();
				}
				// Introduce the Sleep Interval
				Random randomGenerator = new Random();
				int lastRetryCount = nRetryCount;
				logger.debug(() -> "Applying retry mechanism : Retry count : " + lastRetryCount);
				int sleepInterval;
				if(responseHeader.containsKey(HEADER_RETRY_AFTER)){
					// Retry-After is read as seconds, fractions allowed, and converted to
					// milliseconds. For example, "1.5" gives 1500. A date gives the wait until then.
					sleepInterval = getRetryAfterInterval(responseHeader.get(HEADER_RETRY_AFTER));
				}else{
					// Exponential backoff with up to one second of jitter. Retry 1 sleeps 2000 to
					// 3000 ms, and retry 3 sleeps 8000 to 9000 ms.
					sleepInterval = (1<<nRetryCount)*1000 + randomGenerator.nextInt(1001);
				}

				logger.debug(() ->"Sleep Interval in milli seconds : " + sleepInterval);
				
				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException e) {
					logger.error(()->"Inside the catch block of while loop..", e);
					Thread.currentThread().interrupt();
					throw e;
				}

				bRetry = processRead(urlString);
				nRetryCount++;
			}
			if (bRetry && nRetryCount > _maxReadRetryCount) {
				logger.error(()->"Exception occurred while trying to receive data from Server. Number of retries exceeded." +retrieveErrorMessage());
				// This plain Exception is caught below and rethrown as a ConnectorException.
				throw new Exception("Exception occurred while trying to receive data from Server. Number of retries exceeded." +retrieveErrorMessage());
			}

			if (_jsonObject == null) {
				logger.error(() -> "Null response received for API - " + urlString);
				throw new InvalidResponseException("Null response received from API.");
			}
			
		} catch (ObjectNotFoundException e) {
			logger.error(()->"ObjectNotFoundException Exception occurred.  ", e);
			throw e;
		} catch (Exception e) {
			logger.error(()->"Exception occurred in processReadRequest.  ", e);
			throw new ConnectorException("Exception occurred in processReadRequest.  Error - " + getExceptionMessage(e));
		}
	}
	
	/**
	 * Returns true when the caller should send the same GET again and false on success; any other
	 * outcome is thrown.
	 */
	private boolean processRead(String urlString) throws IOException, Exception {
		boolean bRetryRequest = false;
		
		try {
			int responseCode = processRequest(urlString, "GET", null, false);
			
			logger.debug(()->"responseCode - "+responseCode);
			
			if (responseCode == 200) { // HTTP 200 - Success
				
				bRetryRequest = false;
				
				// A 200 with no parsed body is only logged, not retried.
				if (_jsonObject == null) {
					logger.warn(()->"200 response code but null response received for API - "+urlString);
				}
				
			} else if(responseCode == 401) {// 401 Unauthorized
					logger.debug(()->"HTTP_UNAUTHORIZED occurred getOAuthToken again");
					// The token is renewed before retrying so the repeated request carries a fresh
					// token.
					tokenManager.regenerateToken(true);
					logger.debug(()->"After getOAuthToken ..");
					bRetryRequest = true;
			}
			else if(RETRYABLE_RESPONSE_CODE.contains(responseCode)) {
				logger.debug(()->"Received response code "+responseCode+". Retrying...");
				bRetryRequest = true;
			}
			else if (responseCode == 404) {
				// 404 - Resource not found
				logger.error(()->"Object was not found");
				throw new ObjectNotFoundException();
			} else {
				if (httpResponse != null) {
					responseErrorMsg = httpResponse.getResponse();
				}
				final String errorMsg = "Response Code - "+responseCode+" Error - "+responseCode+" "+retrieveErrorMessage();
				logger.error(()->errorMsg);
				// For accounts this error text counts as not found instead of a general failure.
				if (_objectType.equalsIgnoreCase("account") && errorMsg.contains("Invalid object identifier")) {
					throw new ObjectNotFoundException();
				}
				else {
					// This exception is caught by the general handler below, so it is still
					// retried if its message matches a configured retryable error.
					throw new ConnectorException(errorMsg);
				}
			}
		} catch(ObjectNotFoundException objectNotFoundExp) {
			logger.error(()->"Object was not found", objectNotFoundExp);
			throw objectNotFoundExp;
		} catch(SocketTimeoutException ex) {
			logger.warn(()->"Exception in reading "+urlString,ex);
			bRetryRequest = true;
		} catch (Exception e) {
			if (_isParseException) {
				logger.error(()->"Parse exception occurred in reading. Retrying.. "+urlString,e);
				bRetryRequest = true;
				// The flag is cleared so the next read does not inherit it.
				_isParseException = false;
			}
			// Connection resets and read timeouts are retried only while provisioning retry is not
			// disabled.
			if(shouldRetryProvisioningOperation() && branobex.tools.Util.isNotNullOrEmpty(e.getMessage())
					&& (e.getMessage().contains("Connection reset") || e.getMessage().toLowerCase().contains("read timed out") || e.getMessage().toLowerCase().contains("premature end of"))) {
				bRetryRequest = true;
			}
			
			// When retryable errors are configured, an exception with a null message is always
			// thrown, even if an earlier check marked it for retry.
			if(!branobex.tools.Util.isEmpty(configDetails.getRetryableErrorsOnAgg())){
				if(e.getMessage() != null){
					for (String retryErrMsg : branobex.tools.Util.safeIterable(configDetails.getRetryableErrorsOnAgg())){
						if(e.getMessage().contains(retryErrMsg)){
							bRetryRequest = true;
							logger.warn(() -> "Retrying for "+e.getMessage());
							break;
						}
					}
					if(!bRetryRequest) {
						throw e;
					}
				} else {
					logger.debug(()->"Non retryable error "+ e.getMessage());
					throw new ConnectorException(getExceptionMessage(e));
				}
			} else {
				if(!bRetryRequest) {
					logger.error(()->"Exception occurred in processRead ",e);
					throw new ConnectorException(getExceptionMessage(e));
				}
			}
			if(bRetryRequest) {
				logger.warn(()->"General exception in reading "+urlString,e);
		    }
		}
		return bRetryRequest;
	}
	
	private boolean shouldRetryProvisioningOperation() {
		
		// Retry is enabled unless explicitly disabled by the attribute.
		return !getBooleanAttribute("disableProvisioningOperationsRetry");
	}
	
	private int executeProvisioningRequest(String urlString,
			String httpPostMethod, StringBuffer buffer, boolean bInit) throws Exception {
		
		// Retrying is the default and is skipped only when disableProvisioningOperationsRetry is
		// true.
		if(shouldRetryProvisioningOperation()) {
			return processUpdateRequestWithRetry( urlString,
				httpPostMethod, buffer, bInit);
		}
		else {
			return processUpdateRequest( urlString,
					httpPostMethod, buffer, bInit);
		}
	}

	/**
	 * Sends an update request once, without retry.
	 * 
	 * @param inputSpecificURL
	 * @param httpPostMethod
	 * @return HTTP response code
	 */
	private int processUpdateRequest(String inputSpecificURL,
			String httpPostMethod, StringBuffer buffer, boolean bInit) throws Exception {
		
		
		int responseCode = BAD_REQUEST_RESPONSE_CODE;
		
		responseCode = processRequest(inputSpecificURL,
				httpPostMethod, buffer, bInit);
		
		_isAccessTokenCall = false;
		
		return responseCode;
	}

	/**
	 * Process request With Retry
	 * 
	 * @param urlString
	 * @param requestType
	 * @param paramBuffer
	 * @param encoded
	 * @return
	 */
	private int processUpdateRequestWithRetry(String urlString, String requestType, StringBuffer paramBuffer,
			boolean encoded) throws Exception {
		// Stays 400 until an attempt returns, so a failure before any response is judged for retry
		// as a 400.
		int responseCode = HttpStatus.SC_BAD_REQUEST;
		boolean bRetryRequest = false;
		int nRetryCount = 0;
		int maxRetryCount = configDetails.getMaxRetryCount();
		do {
			try {
				bRetryRequest = false;
				responseCode = processUpdateRequest(urlString, requestType, paramBuffer, encoded);
				if (responseCode != HttpStatus.SC_CREATED && responseCode != HttpStatus.SC_NO_CONTENT
						&& responseCode != HttpStatus.SC_OK) {
					if (httpResponse != null) {
						this.responseErrorMsg = this.httpResponse.getResponse();
					}
					final String errorMsg = "Response Code - " + responseCode + " Error - " + responseCode + " "
							+ this.retrieveErrorMessage();
					logger.error(() -> errorMsg);
					if (shouldConnectorRetry(responseCode, errorMsg)) {
						bRetryRequest = true;
					}
				}
			} catch (Exception e) {
				if (shouldConnectorRetry(responseCode, e.getMessage())) {
					bRetryRequest = true;
				} else if (!bRetryRequest) {
					throw e;
				}
			}
			nRetryCount++;
			// The count rises after every attempt, so a limit of 3 allows 4 attempts, with a pause
			// after each of the first 3 only.
			if (bRetryRequest && nRetryCount <= maxRetryCount) {
				int retryInterval = getRetryInterval(nRetryCount);
				logger.info(() -> "Request is eligible for retry . It will be retried after");
				try {
					Thread.sleep(retryInterval);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw ie;
				}
			}
		} while (bRetryRequest && nRetryCount <= maxRetryCount);
		// Exhausted retries are only logged; the caller gets the last response code and must check
		// it.
		if (bRetryRequest && nRetryCount > maxRetryCount) {
			logger.warn(() -> "Exception occurred while trying to send data to Server. Number of retries exceeded."
					+ retrieveErrorMessage());
		}
		return responseCode;
	}

	/**
	 * Sends the request to the given URL and processes the response
	 * 
	 * @param urlString
	 * @param requestType
	 * @param paramBuffer
	 * @param hasCredentials
	 * @return
	 * @throws Exception
	 */
    private int processRequest(String urlString, String requestType, StringBuffer paramBuffer, boolean hasCredentials) throws Exception {
        URL url = new URL(urlString);
        int responseCode = 0;
        HttpClientWrapper httpClientForToken = null;
        try {
            // Cleared first so that retrieveErrorMessage and _jsonObject never carry over data
            // from an earlier request.
            this.httpResponse = null;
            this._jsonObject = null;
            this.responseErrorMsg = null;
            Map options = new HashMap();
            if ("GET".equalsIgnoreCase(requestType)) {
            	// _maxReadTimeout is in seconds and the option takes milliseconds, so 30 becomes
            	// 30000. Only GET requests get a read timeout.
            	options.put("http.socket.timeout", 1000 * _maxReadTimeout);
            }
            options.put("http.idle.connection.timeout", 15);
            // Credential requests use their own client, which is closed at the end of this method
            // and never shared.
            if(hasCredentials) {
            	httpClientForToken = HttpClientWrapper.configure(url.getHost(), url.getPort(), false,
                        null, null, options);
                this.httpResponse = httpClientForToken.execute(createRequest(urlString, requestType, paramBuffer,hasCredentials));
            } else {
            	// The shared client belongs to a single host and port. A request to another
            	// endpoint closes it before a new one is built.
            	if (!this._host.equalsIgnoreCase(url.getHost()) || this._port != url.getPort()) {
                    this._host = url.getHost();
                    this._port = url.getPort();
                    closeHTTPConnection();
                }
                if (null == this._httpClient) {
                    this._httpClient = HttpClientWrapper.configure(url.getHost(), url.getPort(), false,
                    		null, null, options);
                }
                this.httpResponse = this._httpClient.execute(createRequest(urlString, requestType, paramBuffer,hasCredentials));
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                this.responseErrorMsg = e.getMessage();
                responseCode = ((HttpException) e).getErrorCode();
				logger.info(() -> "Response Code : " + ((HttpException) e).getErrorCode());
            }
            this.httpResponse = null;
            // A code of 0 means the exception was not an HttpException, and it is rethrown. A 200
            // with a timeout, reset or truncation message is rethrown too. Other HTTP error codes
            // fall through and are returned, with no response body.
            if (responseCode == 0 || (responseCode == HttpStatus.SC_OK
					&& Util.isNotNullOrEmpty(e.getMessage())
					&& (e.getMessage().toLowerCase().contains("read timed out")|| e.getMessage().contains("Connection reset")|| e.getMessage().toLowerCase().contains("premature end of"))
					)) {
				logger.error(() -> "Exception occurred while processing request ", e);
				throw e;
			} 
//  Continuous access evaluation challenge: the token lacks required claims
			else if (isCaeEventTriggered(e)) {
				logger.error(() -> "Exception occurred while processing request due to CAE event",e);
				Map errorMap=(Map) JsonUtil.parseJson(e.getMessage(),Map.class);
            	HttpResponse httpResponse=new HttpResponse();
            	httpResponse.setError(errorMap);
				String errorMessage=AzureADFunctions.getErrorMessage(httpResponse);
            	throw new ConnectorException(errorMessage);
			}
        }
        Response res = null;
        final List httpCodeWithResponseContent = Arrays.asList(HttpStatus.SC_OK, HttpStatus.SC_CREATED);
        if (null != this.httpResponse) {
            responseCode = this.httpResponse.getStatus();
            // The second argument is true only for 200 or 201 responses from the msGraph resource
            // base.
            res = ResponseProcessor.processResponse(this.httpResponse, ( httpCodeWithResponseContent.contains(responseCode)) && urlString.contains(configDetails.getResourceBase("msGraph")), getSchema(_objectType).getAttributeNames(),_objectType);
            responseCode = this.httpResponse.getStatus();
            final int code = responseCode;
			logger.debug(() -> "responseCode - " + code);
        }
        // _jsonObject is set only when a 200 or 201 body parses to a Map. Otherwise it stays null.
        if (httpCodeWithResponseContent.contains(responseCode) && res != null) {
            Object _object = res.getResponse();
            if (_object != null && _object instanceof Map) {
                this._jsonObject = (Map) _object;
            }

        }
        if (httpClientForToken != null) {
			logger.debug(() -> "Closing http Client For Token ");
            try {
                httpClientForToken.close();
            } catch (Exception e) {
				logger.error(() -> "Error while closing HTTP client for token " + getExceptionMessage(e));
            }
            httpClientForToken = null;
        }
        return responseCode;
    }

	/**
	 * Checks whether the error is a 401 continuous access evaluation challenge
	 * asking for more claims
	 * 
	 * @param e
	 * @return
	 */
	private boolean isCaeEventTriggered (Exception e) {
		// True only when the CAE flag is on, the error is a 401 HttpException, and its
		// WWW-Authenticate header contains insufficient_claims.
		boolean caeEventTriggered = false;
		
		if (configDetails.getCaeFlag() && e instanceof HttpException) {
			HttpException httpException = (HttpException) e;
			if(!Util.isEmpty(httpException.getResponseHeaders()) && HttpStatus.SC_UNAUTHORIZED == (Util.otoi(httpException.getErrorCode())))
			{
				Map responseHeaders = httpException.getResponseHeaders();
				if (responseHeaders.containsKey(HttpHeaders.WWW_AUTHENTICATE)) {

					String claimsHeader = (String) responseHeaders.get(HttpHeaders.WWW_AUTHENTICATE);
					caeEventTriggered = claimsHeader.contains("insufficient_claims");
				}
			}
		}		
		return caeEventTriggered;
	}

	/**
	 * To find whether the connector is eligible for retry
	 * 
	 * @param responseCode
	 * @param errorMsg
	 * @return
	 */
	private boolean shouldConnectorRetry(int responseCode, String errorMsg) {
		boolean shouldRetry = false;
		// 403 is never retried, even if it is listed as retryable.
		if (responseCode != HttpStatus.SC_FORBIDDEN && RETRYABLE_RESPONSE_CODE.contains(responseCode)) {
			shouldRetry = true;
		} else {
			if (Util.isNotNullOrEmpty(errorMsg) &&
					(errorMsg.contains("Connection reset"))) {
				shouldRetry = true;
			} else if (errorMsg != null && configDetails.getProvisioingRetryErrors() != null) {
				// Each configured entry is a plain substring match against the message, which also
				// includes the response code text.
				for (String errMsg : Util.safeIterable(configDetails.getProvisioingRetryErrors())) {
					if (errorMsg.contains(errMsg)) {
						shouldRetry = true;
						break;
					}
				}
			}
		}
		return shouldRetry;
	}

	/**
	 * retrieveErrorMessage from json response
	 * 
	 * @return
	 */
	public String retrieveErrorMessage() {
		String errorMsg = null;
		Map errorObj = null;
		Map msgObj = null;
		try {
			// The stored error text takes precedence over the response body.
			if (this.responseErrorMsg != null) {
				Object parsedObj = JsonUtil.parseJson(this.responseErrorMsg);
				if (parsedObj instanceof Map) {
					errorObj = (Map) parsedObj;
				}

			} else if (this.httpResponse != null && this.httpResponse.getResponse() != null) {
				Object parsedObj = JsonUtil.parseJson(this.httpResponse.getResponse());
				if (parsedObj instanceof Map) {
					errorObj = (Map) parsedObj;
				}
			}
			if (errorObj != null) {
				// Handles {"error":"text"}, {"error":{"message":"text"}} and
				// {"odata.error":{"message":{"value":"text"}}}.
				Object error = errorObj.get("error");
				if (error instanceof String) {
					errorMsg = (String) error;
				} else {
					msgObj = (Map) error;
				}
				if (msgObj == null) {
					msgObj = (Map) errorObj.get("odata.error");
				}
				if (msgObj != null) {
					Object message = msgObj.get("message");
					if (message instanceof Map) {
						errorMsg = (String) ((Map) message).get("value");
					} else {
						errorMsg = (String) message;
					}
				}
			}
		} catch (Exception e) {
			logger.error(() -> "Error occurred while parsing response error object " + ", error object:"
					+ this.responseErrorMsg,e);
			// If parsing fails, the raw error text is returned unchanged. This can be null when
			// the body came from httpResponse.
			errorMsg = this.responseErrorMsg;
		}
		//For cases where there is response body but no error message in response. 
		if (errorMsg == null && this.responseErrorMsg != null) {
			errorMsg = this.responseErrorMsg;
		}
		return errorMsg;
	}
	
	private int getRetryAfterInterval(String retryAfter) {
		try {
			return (int) (Double.parseDouble(retryAfter) * 1000);
		} catch (NumberFormatException e) {
			return (int) Math.max(0L, ZonedDateTime.parse(retryAfter.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
					.toInstant().toEpochMilli() - System.currentTimeMillis());
		}
	}

	/**
	 * Fixed retry interval wins when configured. Otherwise a Retry-After header sets the wait, and
	 * failing that an exponential backoff with jitter is used.
	 */
	private int getRetryInterval(int retryCount) {
		int sleepInterval = 0;
		if(configDetails.isUseFixedRetryInterval()) {
			
			sleepInterval = configDetails.getFixedRetryInterval();
			
		} else {
			Map responseHeader = new HashMap<>();
			// With no prior response the header map stays empty, so the backoff branch is taken.
			if(null != httpResponse) {
				responseHeader = httpResponse.getHeaders();
			}
			
			Random randomGenerator = new Random();
			
			logger.debug(() -> "Applying retry mechanism : Retry count : " + retryCount);
			if(responseHeader.containsKey(HEADER_RETRY_AFTER)) {
				
				// Retry-After is given in seconds and may be fractional. For example, "2.5"
				// becomes 2500 ms. A date gives the wait until then.
				sleepInterval = getRetryAfterInterval((String) responseHeader.get(HEADER_RETRY_AFTER));
			} else {
				// 2^retryCount seconds plus 0 to 1000 ms of random jitter. For example, retryCount
				// 3 gives 8000 to 9000 ms.
				sleepInterval = (1 << retryCount) * 1000 + randomGenerator.nextInt(1001);
			}
		
		}
		String logMsg = "Sleep Interval : " + sleepInterval + ""; 
		logger.debug(() -> logMsg);
		return sleepInterval;
	}

	/**
	 * Method to create HTTPRequest.
	 *
	 * @param urlString The url of the request
	 * @param requestType The HTTP request type
	 * @param params The list of all request parameter
	 * @param isLoginRequest True if the request is for login purpose
	 * @return HttpRequestWrapper in case of success
	 * @throws Exception
	 */
	private HttpRequestWrapper createRequest(String urlString, String requestType, StringBuffer params,
			boolean isLoginRequest) throws Exception {
		HttpRequestWrapper request = null;
		// The log text is built before client credentials are appended below, so the secret never
		// reaches this message.
		String logMsg = "url: " + urlString + " requestType: " + requestType
				+ " params: " + checkOfSecretAttribute(params);

		logger.debug(() -> logMsg);
		URL url = new URL(urlString);
		HashMap requestProps = new HashMap<>();
		if (params == null)
			params = new StringBuffer();
			
		requestProps.put("Accept", "application/json");
		if (isLoginRequest) {
			requestProps.put("Content-Type", "application/x-www-form-urlencoded");
			if(_isAccessTokenCall) {
				// The Graph token endpoint takes a "scope" parameter, while the other token
				// endpoint takes "resource".
				if(urlString.contains(configDetails.getTokenBase("msGraph"))) {
					params.append("scope=" + configDetails.getScope("msGraph"));
				} else {
					params.append("resource=" + configDetails.getResourceBase("azureADGraph"));
				}
				// These are appended straight after the existing params with no separator check,
				// so params is expected to be empty for token calls.
				params.append("&client_id=" + configDetails.getClientID());
				params.append("&client_secret=" + configDetails.getClientSecret());
				params.append("&grant_type=client_credentials");
			}
			
		} else {
			// The resource API must be set before getAccessToken so the token is issued for the
			// API this URL targets. MS Graph is matched first, and any unmatched URL falls back to
			// Azure AD Graph.
			if(urlString.contains(configDetails.getResourceBase("msGraph"))){
				tokenManager.setResourceAPI("msGraph");
			}else if(urlString.contains(configDetails.getResourceBase("managementAPI"))) {
				tokenManager.setResourceAPI("managementAPI");
			} else {
				tokenManager.setResourceAPI("azureADGraph");
			}
			
			requestProps.put("Authorization", "Bearer "
					+ tokenManager.getAccessToken().getToken());
			requestProps.put("Content-Type", "application/json");
			// Graph $count queries need ConsistencyLevel: eventual. Only "&$count=true" is
			// matched, so a $count given as the first query parameter gets no header.
			if(urlString.toLowerCase().contains("&$count=true")) {
				requestProps.put("ConsistencyLevel", "eventual");
			}
			// Changed-only properties are requested only for account delta aggregation.
			if(_deltaAggregation && "account".equals(_objectType)) {
				requestProps.put("ocp-aad-dq-include-only-changed-properties", "true");
			}
			if(_fetchDeltaKey) {
				requestProps.put("ocp-aad-dq-include-only-delta-token", "true");
			}
		}
		
		request = new HttpRequestWrapper(HttpRequestWrapper.Type.valueOf(requestType),
				url.toString(), requestProps, params.toString(), successCodes);
		return request;
	}

	/**
	 * Method to check presence of any password in parameter
	 *
	 * @param params request parameter
	 * @return paramVal parameter values for the request, masked if a secret is present
	 */
	private String checkOfSecretAttribute(StringBuffer params) {
		// Returns null for null params. Otherwise the whole string is replaced by a mask rather
		// than just the secret value.
		String paramVal = null;
		if (params != null) {
			paramVal = params.toString();

			// Check of any secret field present in request parameter
			String[] encryptedAttr = getStringAttribute("encrypted").split(",");
			boolean isAnyEncryptedAttrInParam = false;
			// Password text is checked first, so the encrypted-attribute list is scanned only when
			// no password appears.
			if (paramVal.contains("password") || paramVal.contains("Password"))
				isAnyEncryptedAttrInParam = true;
			
			if(!isAnyEncryptedAttrInParam) {
				for (String attr : encryptedAttr) {
					if (paramVal.contains(attr)) {
						isAnyEncryptedAttrInParam = true;
						break;
					}
				}	
			}
			if (isAnyEncryptedAttrInParam) {
				paramVal = "******";
				
			}
		}
		return paramVal;
	}
	
	public void populateLicenseDetail() throws Exception {
		RequestDetails apiRequest = getRequestDetails("populateLicense", null);
		processReadRequest(apiRequest.getEndpoint());
		
		// Works on a copy of the last read response.
		Map objectMap = new HashMap(_jsonObject);
		List objectList = null;
		if (!branobex.tools.Util.isEmpty(objectMap)) {

			objectList = (List) objectMap.get("value");

			if (!branobex.tools.Util.isEmpty(objectList)) {
				Iterator iterator = objectList.iterator();
				while (iterator.hasNext()) {
					Map licenseObject = (Map) iterator.next();
					// Appends to the existing list, so licenses read by an earlier call are kept.
					_licenseList.add(licenseObject);
				}

			}

		}
		// Connector state is updated only when licenses exist, but it is saved either way.
		if(!branobex.tools.Util.isEmpty(_licenseList)) {
			setConnectorState("subscribedSkus", _licenseList);
		}
		
		saveConnectorState();

	}
	
	/*
	 * Looks up the object id of the role whose display name matches the given one.
	 */
	public String getRoleId(String roleDisplayName) throws Exception {
		String roleObjectId = null;
		RequestDetails req = getRequestDetails("getRole", null);
		processReadRequest(req.getEndpoint());
		
		Map objectMap = new HashMap(_jsonObject);
		List objectList = null;
		if (!branobex.tools.Util.isEmpty(objectMap)) {

			objectList = (List) objectMap.get("value");

			if (!branobex.tools.Util.isEmpty(objectList)) {
				Iterator iterator = objectList.iterator();

				while (iterator.hasNext()) {
					Map roleObject = (Map) iterator.next();
					String displayName = (String)roleObject.get("displayName");
					if (branobex.tools.Util.isNotNullOrEmpty(displayName)) {
						// The first case-insensitive display-name match wins, and the result stays
						// null when nothing matches.
						if(displayName.equalsIgnoreCase(roleDisplayName)) {
							
							// MS Graph returns the key as "id", while Azure AD Graph uses
							// "objectId".
							if(configDetails.getUseMSGraphAPI()) {
								roleObjectId = (String)roleObject.get("id");
							} else {
								roleObjectId = (String)roleObject.get("objectId");
							}
							
							break;
						}
					}
				}

			}

		}

		return roleObjectId;
	}
	
	public boolean isPIMUseAllowed(ConfigurationDetails configDetails) {
		
		
		return configDetails.isPIMEnabled();
	}
	
	public boolean isPIMUseAllowedForSPN(
			ConfigurationDetails configDetails) {
		
		
		return configDetails.isPIMEnabledForSPN();
	}
	
	
	/**
	 * Method that finds the proper list of AzureADBaseIterator implementations to use and returns
	 * AzureContainerIterator finally
	 * @param schema
	 * @param applicationAttributes
	 * @return
	 * @throws Exception
	 */
	public AzureContainerIterator buildIteratorInstance(Schema schema, Map<String, Object> applicationAttributes)
			throws Exception {
		
		StringBuilder logBuilder = new StringBuilder();
		List<AzureADBaseIterator> iteratorList = null;
		if(_partitionedAggregation) {
			logBuilder.append("Received request to build Iterator instances for the partition! ");
			iteratorList = getIteratorInstancesForPartition(schema, applicationAttributes, logBuilder);
		} else {
			logBuilder.append("Received request to build Iterator instances for Full Account/ Group aggregation");
			iteratorList = getIteratorInstances(schema, logBuilder);
		}
		
		// An empty iterator list is an error rather than an empty aggregation.
		if(!branobex.tools.Util.isEmpty(iteratorList)) {
		
			logBuilder.append(", Creating the AzureContainerIterator with iterator size : " + iteratorList.size());
			
			AzureContainerIterator azureResourceIterator = new AzureContainerIterator(schema);
			if (!branobex.tools.Util.isEmpty(iteratorList)) {
				/*
				 * Adding all the iterators to top level iterator
				 */
				iteratorList.forEach(azureResourceIterator::addIterator);
			}
			
			logger.info(() -> "Adding iterator information for aggregation for application : "
					+ getApplication().getName() + " :: " + logBuilder.toString());
			/*
			 * Invoking the init method to populate the resources
			 *   before starting aggregation process
			 */
			azureResourceIterator.init();
			
			return azureResourceIterator;
		
		} else {
			
			logBuilder.append(", Failed to create any Iterator instances for aggregation for application : " + getApplication().getName());

			logger.error(() -> logBuilder.toString());
			throw new ConnectorException(
					"Failed to create any iterator instance for aggregation for application : " + getApplication().getName());
		}
		
		
	}
	/**
	 * Method checks the partition options to determine whether the current 
	 * partition is for managed identities, SPN accounts or accounts/groups, creates a list
	 * of AzureADBaseIterator implementations and returns the list back.
	 * @param schema
	 * @param applicationAttributes
	 * @param logBuilder
	 * @return
	 */
	protected List<AzureADBaseIterator> getIteratorInstancesForPartition(Schema schema,
			Map<String, Object> applicationAttributes, StringBuilder logBuilder) {
		List<AzureADBaseIterator> iteratorObjects = new ArrayList<AzureADBaseIterator>();
		
		// Only the presence of each key is checked, never its value. The managed identity key
		// takes precedence over the SPN key, and anything else is treated as an account/group
		// partition.
		if(applicationAttributes.containsKey("isManagedIdentityPartition")){
			
			logBuilder.append(","  +" The partition is for ManagedIdentity");
			logBuilder.append( " Building iterator for ManagedIdentity...");
			// A partition always yields exactly one iterator, flagged true.
			iteratorObjects.add( new AzureManagedIdentityIterator(schema, true));
		} else if(applicationAttributes.containsKey("isSPNPartition")) {
			logBuilder.append(","  +" The partition is for SPN Accounts");
			logBuilder.append(" Building iterator for SPNAccounts...");
			iteratorObjects.add( new AzureSPNIterator(schema, true));
		} else {
		
			logBuilder.append(","  +" The partition is for Account/ Group");
			logBuilder.append(" Building iterator for Account/ Group...");
			iteratorObjects.add( new AzureAccountAndGroupIterator(schema, true));
		}
		
		return iteratorObjects;
		
	}
	
	/**
	 * Method to add the specific ADBaseIterator implementations to list based on the
	 * type of object to aggregate 
	 * @param schema
	 * @param logBuilder
	 * @return
	 */
	private List<AzureADBaseIterator> getIteratorInstances(Schema schema,StringBuilder logBuilder) {
		List<AzureADBaseIterator> iteratorObjects = new ArrayList<AzureADBaseIterator>();
	
		// The order is fixed: account/group, then managed identity, then SPN. Only the first
		// iterator added gets true, and later ones get false.
		if(isUserAgg || isGroupAggregation) {
			logBuilder.append( ", Adding the iterator for Account/ Group Full Aggregation...");
			iteratorObjects.add( new AzureAccountAndGroupIterator(schema, true));
		}
		if(isManagedIdentityAggregation) {
			if(branobex.tools.Util.isEmpty(iteratorObjects))
			{
				logBuilder.append(", Adding the iterator for ManagedIdentities Full Aggregation...");
				iteratorObjects.add(new AzureManagedIdentityIterator(schema, true));
				
			} else {
				logBuilder.append(", Adding the iterator for ManagedIdentities Full Aggregation...");
				iteratorObjects.add(new AzureManagedIdentityIterator(schema, false));
				
			} 
	
		}
		// SPN aggregation also requires the SPN feature flag.
		if(isSPNAggregation && isSPNFeatureFlagEnabled()) {
			if(branobex.tools.Util.isEmpty(iteratorObjects)) {
				logBuilder.append( ", Adding the iterator for ServicePrincipal Full Aggregation...");
				iteratorObjects.add( new AzureSPNIterator(schema, true));
			}
			else {
				logBuilder.append( ", Adding the iterator for ServicePrincipal Full Aggregation...");
				iteratorObjects.add( new AzureSPNIterator(schema, false));
			}
	
		}
		return iteratorObjects;
		
	}

	public ProvisioningResult provision(ProvisioningPlan plan)
			throws ConnectorException, GeneralException {
		initialize();
		ProvisioningResult connectionResult = new ProvisioningResult();
		if (plan != null) {
			try {
				final String LogPlan=getLoggingPlan(plan).toXml();
				logger.info(()->"provisioning plan: \n" + LogPlan );
			} catch (Throwable t) {
				logger.error(() -> "Unable to serialize plan");
			}

			List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
			
			List <ProvisioningPlan.AccountRequest> tempAccRequest = new ArrayList();
			boolean isPreScriptConfigured=false;
			List lstExcludeAttribute = (ArrayList) getListAttribute("excludeAttributesFromProvisioning");
			if(!branobex.tools.Util.isEmpty(lstExcludeAttribute)) {
				Iterator it = lstExcludeAttribute.iterator();
				while(it.hasNext()) {
					excludeAttributeList.add((String)it.next());
				}
			}

			if (requests != null) {

				for (ProvisioningPlan.AbstractRequest req : requests) {

					ProvisioningResult result = null;
					try {
						
						String nativeID = req.getNativeIdentity();
						logger.info(()->"Handling provisioning request for id:" + nativeID);
						ProvisioningPlan.ObjectOperation op = req.getOp();

						// A request with no operation fails here, before any script runs.
						if(null==op) {
							throw new ConnectorException("Operation is not set.Please provide valid operation.");
						}
						Map Data = new HashMap();
						IncludeRules(op.toString(), Data);
						if (Data.containsKey("preScript")) {
						    logger.debug(()-> "Application has PreScript configured for the requested operation");
							// The password is pulled out and masked before the request goes to the
							// before-script, then written back afterwards.
							String newPassword=getAndMaskPassword( req);
							
							Data.put("Request", req);

							RpcResponse iqserviceResponse = callIQService(Data,"runBeforeScript");
							if (iqserviceResponse != null) {
								Map responseAttrbutes = (Map) iqserviceResponse.getResultAttributes();
								if (!branobex.tools.Util.isEmpty(responseAttrbutes) && responseAttrbutes.get("updated_request") != null) {
									req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");

									// The plan is rewritten later only when a script hands back an
									// AccountRequest. Any other returned type leaves the original
									// plan alone.
									if(req!=null && req instanceof ProvisioningPlan.AccountRequest) {
										isPreScriptConfigured=true;
									}
								}
							}
							
							// This puts the real password back so the connector's own operation
							// uses it, not the mask. It is skipped when no password was supplied.
							if (branobex.tools.Util.isNotNullOrEmpty(newPassword) && null != req.getAttributeRequest("password")) {
								req.getAttributeRequest("password").setValue(newPassword);
							}

						}
						
						Schema schema = getSchema(req);
						// The object type is reset for each request from that request's schema.
						_objectType = schema.getObjectType();
						populateAttributeList(schema);

						// attribute requests used for create and update
						List attrRequests = req.getAttributeRequests();

						
						// Managed identities are provisioned through the resource management API.
						if (branobex.tools.Util.isNotNullOrEmpty(nativeID) && AzureUtils.isNativeIDManagedIdentity(nativeID)) {
							// get azure token
							AzureTokenService azureTokenService= new AzureTokenService(this,AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API);
							HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
							AzureManagedIdentityService azureManagedIdentityService=AzureManagedIdentityService.getAzureManagedIdentityService(this, configDetails);
							result = azureManagedIdentityService.provision(req,nativeID,httpRequestExecutor);
						}
						else if ("channel".equalsIgnoreCase(req.getType())) {
							AzureBaseService service = null;
							service = AzureServiceFactory.getService("channel",
									this);
							// The service is closed even when init or provision throws.
							try {
								service.init(getSchema("channel"));
								result = service.provision(req);
							} finally {
								if (null != service)
									service.close();
							}
						}
						else if ("role".equalsIgnoreCase(req.getType())) {
							AzureBaseService service = null;
							service = AzureServiceFactory.getService("role",
									this);
							try {
								service.init(getSchema("role"));
								result = service.provision(req);
							} finally {
								if (null != service)
									service.close();
							}
						}
						else {
							if (op == ProvisioningPlan.ObjectOperation.Create) {
								result = create(req, attrRequests);
							} else if (op == null || op == ProvisioningPlan.ObjectOperation.Modify) {
								result = update(req, attrRequests);
							} else if (op == ProvisioningPlan.ObjectOperation.Enable) {
								result = enable(req);
							} else if (op == ProvisioningPlan.ObjectOperation.Disable) {
								result = disable(req);
							} else if (op == ProvisioningPlan.ObjectOperation.Delete) {
								result = delete(req);
							} else {
								throw new ConnectorException("Cannot determine action for object request");
							}
						}
						if (result != null && result.getStatus() == "failed") {

							List errors = result.getErrors();
							// This stops at the first error message that shouldRetry accepts.
							for (Iterator iterator = branobex.tools.Util.safeIterable(errors).iterator(); iterator.hasNext();) {
								Message msg = (Message) iterator.next();
								if (shouldRetry(null, msg.getMessage(), result)) {
									break;
								}
							}
						}

						req.setResult(result);
						if (Data.containsKey("postScript")) {
							logger.debug(()-> "Application has PostScript configured for the requested operation");
							// The result is already attached, so masking the password here only
							// affects what the after-script sees.
							if(null!=req.getAttributeRequest("password")) {
								req.getAttributeRequest("password").setValue("********");
							}

							Data.put("Request", req);
							RpcResponse iqserviceResponse = callIQService(Data,"runAfterScript");

							if (iqserviceResponse != null) {
								Map responseAttrbutes = (Map) iqserviceResponse.getResultAttributes();
								if (!branobex.tools.Util.isEmpty(responseAttrbutes) && responseAttrbutes.get("updated_request") != null) {
									req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");
								}
								if (iqserviceResponse.hasMessages()) {
									List resultMessages = iqserviceResponse.getMessages();
									for (Iterator i = resultMessages.iterator(); i.hasNext();) {
										String warn = (String) i.next();
										if (branobex.tools.Util.isNotNullOrEmpty(warn)) {
											result.addWarning(warn);
										}
									}
								}
							}
						}

					} catch (Throwable t) {
						result = new ProvisioningResult();
						result.addError(t);
						shouldRetry(null, t.getMessage(), result);

						req.setResult(result);
						connectionResult = result;
					} finally {
						//build the list for the account request
						if(req!=null && req instanceof ProvisioningPlan.AccountRequest) {
							tempAccRequest.add((ProvisioningPlan.AccountRequest) req);
						}
						// The connection is closed after every request, whether it succeeded or
						// failed.
						close();
					}
					// the result of the last request is returned
					connectionResult = result;
				}
					// tempAccRequest holds every processed AccountRequest, including ones the
					// script did not touch, so the plan keeps all of them. Requests of other types
					// are not in that list.
					if(isPreScriptConfigured) {
						plan.setAccountRequests(tempAccRequest);
						isPreScriptConfigured= false;
					}

					return connectionResult;
				}

				else {
					logger.error(()->"ProvisioningPlan dose not contain request object");
					throw new ConnectorException("ProvisioningPlan dose not contain request object");
				}
			} else {
				logger.error(()->"ProvisioningPlan is null");
				throw new ConnectorException("ProvisioningPlan is null");
			}
		  }
	
	/**
	 * Returns the cleartext password and leaves the request holding only a mask, so the script
	 * service never receives the real value. Returns null when the request has no password
	 * attribute.
	 */
	private String getAndMaskPassword(ProvisioningPlan.AbstractRequest req) {
		String newPassword=null;
		ProvisioningPlan.AttributeRequest pwdReq = req.getAttributeRequest("password");
		if (null!=pwdReq) {
			newPassword = (String) pwdReq.getValue();
			pwdReq.setValue("********");
	    }
		return newPassword;
	}

    public ProvisioningResult create(final ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests)
            throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException {

        ProvisioningResult result = new ProvisioningResult();

        try {
            Schema schema = getSchema(req);
            _objectType = schema.getObjectType();

            setOperation("create");
            branobex.object.ResourceObject ro;
            String identityAttr_value = "";
            if(_objectType.equalsIgnoreCase("account")) {
                if(isProvisioningRequestForSPN(attrRequests)) {
                    // With the flag off, a failed result is returned instead of an exception.
                    if (!isSPNFeatureFlagEnabled()) {
                        logger.error(() -> {
                            String message = "Create operation can not be performed for service principal as feature flag CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false";
                            return message;
                        });
                        result = new ProvisioningResult();
                        result.setStatus("failed");
                        result.addError("Create operation can not be performed for service principal");
                        req.setResult(result);
                        return result;
                    }
                    AzureSPNWriteService azureSPNWriteService = new AzureSPNWriteService(this, this.configDetails);
                    AzureTokenService azureTokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
                    HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
                    try {
                        result = azureSPNWriteService.createSPN(req, attrRequests, httpRequestExecutor);
                    } finally {
                        // Closed in a finally block so the executor is released even when
                        // createSPN throws.
                        httpRequestExecutor.close();
                    }
                } else {
                    result = createAccount(req, attrRequests);
                }
            }else if(_objectType.equalsIgnoreCase("group")){
                result = createGroup(req, attrRequests);
            }

            // For an object type other than account or group, no create runs and the result is the
            // one built at the start.
            ro = result.getObject();
            if(ro!=null){
                identityAttr_value = ro.getIdentity();
                if(branobex.tools.Util.isNotNullOrEmpty(identityAttr_value)){
                    // Only accounts take the new identity as native identity; groups are left as
                    // they are.
                    if(_objectType.equalsIgnoreCase("account"))
                        req.setNativeIdentity(identityAttr_value);
                    String objectData = ro.toMap().toString();
                    logger.debug(() -> {
                        return objectData;
                    });
                }else{
                    logger.debug(() -> {
                        String message = "Identity attribute is null or empty for newly created object";
                        return message;
                    });
                }
            }else {
                logger.debug(() -> {
                    String message = "Get operation after create, returned null";
                    return message;
                });
                result.addWarning("Get operation after create, returned null");
            }

        } catch (ObjectAlreadyExistsException exp) {
            logger.error(() -> {
                String message = "Object alredy exists.";
                return message;
            }, exp);
            throw exp;
        }catch (Exception e) {
            String message = getExceptionMessage(e);
            logger.error(() -> {
                String modifiedMessage = "Exception occurred.  " + message;
                return modifiedMessage;
            }, e);
            // When shouldRetry returns true, the exception is not rethrown: the result is attached
            // to the request and returned instead.
            if(!shouldRetry(e, message, result)){
                throw new ConnectorException("Exception occurred.  Error message - "+message);
            }
            req.setResult(result);

        }finally {
            // Runs on every exit, including the early return when the flag is off and the rethrow
            // paths.
            close();
        }
        return result;
    }
    
    
    /**
     * If the provisioning request is for the ServicePrincipal(SPN) application
     * @param attrRequests attribute requests of the provisioning request
     * @return boolean indicating if the operation has to be performed on Service Principal(SPN)
     */
    public boolean isProvisioningRequestForSPN(final List<ProvisioningPlan.AttributeRequest> attrRequests) {
        // A null or empty list means not SPN, and null entries are skipped. A single attribute
        // named in CREATE_SPN_ATTRS_LIST routes the whole request to SPN creation.
        return !branobex.tools.Util.isEmpty(attrRequests) && attrRequests.stream()
                .filter(Objects::nonNull)
                .anyMatch(ar -> CREATE_SPN_ATTRS_LIST.contains(ar.getName()));
        
    }

	/**
	 * Sorts each attribute request into one bucket of the returned map. Checks run in order and
	 * the first match wins via continue, so moving a branch changes where an attribute lands.
	 */
	public Map prepareParamDataForAccount(List<AttributeRequest> items, boolean isCreateRequest)
			throws Exception {

		boolean createB2BUser = false;
		boolean createB2CUser = false;

		boolean rolePresent = false;
		boolean accessPackagePresent = false;
		boolean servicePrincipalPresent = false;
		boolean skuPresent = false;
		boolean planPresent = false;
		boolean groupPresent = false;
		boolean pwdPresent = false;
		boolean otherMailPresent = false;
		boolean attrPresent = false;
		boolean b2bUsageLocationPresent = false;
		boolean updateB2BUser = false;
		boolean isManagerPresent = false;
		boolean exoAttributePresent = false;
		boolean sharedMailboxPresent = false;
		boolean isAzureRoleAssignment = false;
		boolean channelMembershipAssignment = false;
		boolean azurePIMMembershipAssignment = false;
		boolean azureADPIMMembershipAssignment = false;
		boolean mfaAttributePresent = false;
		boolean isAppRoleAssignment = false;
		

		List groups = new ArrayList();
		List roleList = new ArrayList();
		List accessPackageList = new ArrayList();
		List licensePlans = new ArrayList();
		List skuList = new ArrayList();
		List servicePrincipalList = new ArrayList();
		List exoAttributes = new ArrayList();
		List azureRoleAssigmentRequest = new ArrayList();
		List mfaAttributesList = new ArrayList();
		List appRoleAssignmentsList = new ArrayList();

		AttributeRequest otherMails = null;
		AttributeRequest passwordReq = null;
		AttributeRequest managerAttributeRequest = null;

		Map jsonReqObject = new HashMap();

		String servicePrincipalRoleId = "";

		Map b2cUserJsonRequest = new HashMap();
		Map localUserJsonRequest = new HashMap();
		Map socialUserJsonRequest = new HashMap();

		Map guestUserJsonRequest = new HashMap();

		HashMap paramData = new HashMap();

		String accountType = "User";

		for (AttributeRequest item : items) {
			String name = item.getName();
			String stringVal = null;
			Object itemValue = item.getValue();

			if ("accountType".equals(name)) {
				// Strips all whitespace, so "Guest User B2B" compares equal to "GuestUserB2B".
				accountType = ((String) itemValue).trim().replaceAll("\\s", "");
				continue;
			}

			// Check for b2b attributes

			if ("|invitedUserEmailAddress|inviteRedirectUrl|invitedUserDisplayName|invitedUserType|invitedUserMessageInfo|sendInvitationMessage|"
					.contains("|" + name + "|")
					&& item.getValue() != null) {
				guestUserJsonRequest.put(name, item.getValue());
				continue;
			}
			if ("|enableLocalAccount|creationType|localAccountDisplayName|b2cPassword|b2cForceChangePasswordNextLogin|signInNameType|signInNameValue|"
					.contains("|" + name + "|")
					&& item.getValue() != null) {
				localUserJsonRequest.put(name, item.getValue());
				continue;
			}

			// Used to capture EXO attributes
			if ((name.toUpperCase().startsWith("EXO_") 
					|| name.equalsIgnoreCase("sharedMailbox"))
					&& item.getValue() != null) {
				if (name.equalsIgnoreCase("sharedMailbox")) {
					sharedMailboxPresent = true;
				}
				exoAttributes.add(item);
				exoAttributePresent = true;
				continue;
			}

			// A case-insensitive "_C" suffix is stripped and the request itself is renamed, e.g.
			// "displayName_c" becomes "displayName". The caller's item is changed.
			if (name.toUpperCase().endsWith("_C") && (item.getValue() != null)) {
				String attributeName = name.substring(0, name.length() - "_C".length());
				name = attributeName;
				item.setName(name);
				attributeName = attributeName.toUpperCase();
				
				// These names become upper case ("GROUPS") and still reach their own branches
				// below, which compare ignoring case. On update, other stripped names fall through
				// to the generic handling.
				if ("|GROUPS|ROLES|ASSIGNEDLICENSES|OTHERMAILS|PASSWORD|".contains("|" + attributeName + "|")) {
					name = attributeName;
				} else if (isCreateRequest) {
					b2cUserJsonRequest.put(name, item.getValue());
					continue;
				}
			}
			
			if (("|identityIssuer|socialAccountDisplayName|identityIssuerUserId|enableSocialAccount|".contains("|" + name + "|"))
					&& item.getValue() != null) {
				socialUserJsonRequest.put(name, item.getValue());
				continue;
			}

			if (name.equalsIgnoreCase("manager")) {
				managerAttributeRequest = item;
				isManagerPresent = true;
				continue;
			}

			if (name.equalsIgnoreCase("azureRoleAssignments")) {
				azureRoleAssigmentRequest.add(item);
				isAzureRoleAssignment = true;
				continue;
			}

			// Keeps only the text after the first ';', e.g. "a;b;c" gives "b;c". A null or empty
			// value records nothing.
			if ("invitedUserUsageLocation".equals(name)) {
				if (branobex.tools.Util.isNotNullOrEmpty((String) itemValue)) {
					stringVal = itemValue.toString();
					if (stringVal.contains(";")) {
						int index = stringVal.indexOf(";") + 1;
						itemValue = stringVal.substring(index);
					}
					jsonReqObject.put("usageLocation", itemValue);
					b2bUsageLocationPresent = true;
				}
				continue;
			}

			// Check for singleton attributes
			if (name.equalsIgnoreCase("servicePrincipalRoleId")) {
				// Sent only when servicePrincipals are also present. Otherwise it is dropped, and
				// it defaults to "".
				servicePrincipalRoleId = (String) item.getValue();
				continue;
			}
			
			// Azure Channel Membership Assignment
			if (name.equalsIgnoreCase("channels")) { 
				channelMembershipAssignment = true;
				continue;
			}
			// Azure PIM Assignment 
			if (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(name)) { 
				azurePIMMembershipAssignment = true;
				continue;
			}
			// Azure AD PIM Assignment 
			if (AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(name)) { 
				azureADPIMMembershipAssignment = true;
				continue;
			}

			// Names not listed here go to the generic payload. This list must match the branches
			// below, or those branches are never reached. The "mfa_" test is case-sensitive.
			if (!(name.equalsIgnoreCase("groups") || name.equalsIgnoreCase("roles")
					|| name.equalsIgnoreCase("servicePrincipals")
					|| name.equalsIgnoreCase("assignedLicenses")
					|| name.equalsIgnoreCase("assignedPlans")
					|| name.equalsIgnoreCase("otherMails") 
					|| name.equalsIgnoreCase("password") 
					|| name.equalsIgnoreCase("accessPackages")
					|| (name.contains("mfa_"))
					|| (name.equalsIgnoreCase("appRoleAssignments")))) {

				jsonReqObject = handleGenericAttribute(item, jsonReqObject);
				attrPresent = true;
				continue;
			}

			if (name.equalsIgnoreCase("groups")) {
				groupPresent = true;
				groups.add(item);
				continue;
			}

			// On create with Graph API the password goes into the main payload. On update it
			// travels as a separate request. Any other case uses generic handling.
			if (name.equalsIgnoreCase("password")) {
				if (isCreateRequest && configDetails.getUseMSGraphAPI()  
						&& itemValue != null) {
					jsonReqObject.put(name, itemValue);
				} else	if (!isCreateRequest && itemValue != null) {
				pwdPresent = true;
				passwordReq = item;
				} else {
					jsonReqObject = handleGenericAttribute(item, jsonReqObject);
				}
				continue;
			}

			if (name.equalsIgnoreCase("roles")) {
				rolePresent = true;
				roleList.add(item);
				continue;
			}

			if (name.equalsIgnoreCase("servicePrincipals")) {
				servicePrincipalPresent = true;
				servicePrincipalList.add(item);
				continue;
			}

			if (name.equalsIgnoreCase("assignedLicenses")) {
				skuPresent = true;
				skuList.add(item);
				continue;
			}
			if (name.equalsIgnoreCase("assignedPlans")) {
				planPresent = true;
				licensePlans.add(item);
				continue;
			}
			
			// Only the last non-null otherMails request is kept. The manager request is handled
			// the same way.
			if (name.equalsIgnoreCase("otherMails")) {
				if (itemValue != null) {
					otherMailPresent = true;
					otherMails = item;
				}
				continue;
			}
			
		
			if (name.equalsIgnoreCase("accessPackages")) {
				accessPackagePresent = true;
				accessPackageList.add(item);
				continue;
			}
			
			if ((name.contains("mfa_"))) {
				mfaAttributePresent = true;
				mfaAttributesList.add(item);
				continue;
			}
			
			if (name.equalsIgnoreCase("appRoleAssignments")) {
				isAppRoleAssignment = true;
				appRoleAssignmentsList.add(item);
				continue;
			}
		}

		if ("GuestUserB2B".equalsIgnoreCase(accountType)) {
			createB2BUser = true;
		}
		
		if ("|LOCALUSERB2C|SOCIALUSERB2C|"
				.contains("|" + accountType.toUpperCase() + "|")) {
			createB2CUser = true;
		}
		
		// B2B gets primaryData later regardless of attrPresent. B2C never gets primaryData, so its
		// generic attributes are not sent there.
		if (attrPresent && !createB2BUser && !createB2CUser) {
			paramData.put("primaryData", jsonReqObject);
		}
		if (groupPresent) {
			paramData.put("groups", groups);
		}
		if (rolePresent) {
			paramData.put("roles", roleList);
		}
		if (accessPackagePresent) {
			paramData.put("accessPackages", accessPackageList);
		}
		if (mfaAttributePresent) {
			paramData.put("mfaAttributes", mfaAttributesList);
		}
		if (isAppRoleAssignment) {
			paramData.put("appRoleAssignments", appRoleAssignmentsList);
		}
		if (servicePrincipalPresent) {
			paramData.put("servicePrincipals", servicePrincipalList);
			paramData.put("servicePrincipalRoleId", servicePrincipalRoleId);
		}
		if (skuPresent) {
			paramData.put("assignedLicenses", skuList);
		}
		if (planPresent) {
			paramData.put("assignedPlans", licensePlans);
		}
		if (otherMailPresent) {
			paramData.put("otherMails", otherMails);
		}
		if (pwdPresent) {
			paramData.put("password", passwordReq);
		}
		if (isManagerPresent) {
			paramData.put("manager", managerAttributeRequest);
		}
		if (isAzureRoleAssignment) {
			paramData.put("azureRoleAssignments", azureRoleAssigmentRequest);
		}
		if (exoAttributePresent) {
			paramData.put("exoAttributeData", exoAttributes);
		}

		// A guest user needs a follow-up update when a usage location or any generic attribute is
		// present.
		if (createB2BUser == true && (b2bUsageLocationPresent == true || jsonReqObject.isEmpty() == false)) {
			updateB2BUser = true;
		}

		if (groupPresent || rolePresent || skuPresent || planPresent || otherMailPresent || pwdPresent
				|| updateB2BUser || isManagerPresent || isAzureRoleAssignment || azurePIMMembershipAssignment ||
					servicePrincipalPresent || azureADPIMMembershipAssignment || channelMembershipAssignment ||
					accessPackagePresent || mfaAttributePresent || isAppRoleAssignment) {
			paramData.put("updateAttribute", true);
		}
		// sharedMailbox counts as an entitlement change, but other EXO attributes do not.
		paramData.put("isEntitlementReq", (sharedMailboxPresent || groupPresent || rolePresent || skuPresent || planPresent || accessPackagePresent
				|| servicePrincipalPresent || isAppRoleAssignment) ? true : false);

		// This runs after the loop, so an unknown type is rejected only after every request was
		// sorted and renamed.
		if (accountType != null 
				&& !"GuestUserB2B".equalsIgnoreCase(accountType) 
				&& !"User".equalsIgnoreCase(accountType) 
				&& !"|LOCALUSERB2C|SOCIALUSERB2C|".contains(accountType.toUpperCase())) {
				throw new ConnectorException("Unkown Account Type provided in request");
		}

		if (createB2BUser) {
			paramData.put("GuestUserData", guestUserJsonRequest);
			paramData.put("primaryData", jsonReqObject);
			// Clears the instance's federation state so it does not carry over into this guest or
			// B2C request.
			_isFederatedDomain = false;
			_immutableID = null;
		}

		if (createB2CUser) {
			// Local or social fields are merged after the "_C" ones, so they win on a key clash.
			// Only one of the two sets is sent.
			if ("LocalUserB2C".equalsIgnoreCase(accountType)) {
				b2cUserJsonRequest.putAll(localUserJsonRequest);
			} else {
				b2cUserJsonRequest.putAll(socialUserJsonRequest);
			}
			paramData.put("B2CUserData", b2cUserJsonRequest);
			paramData.put("accountType", accountType);
			_isFederatedDomain = false;
			_immutableID = null;
		}
		
		if (channelMembershipAssignment == true) { 
			paramData.put("channels", true);
		}

		if (azurePIMMembershipAssignment == true) { 
			paramData.put("azurePIMRequestPresent", true);
		}
		
		if (azureADPIMMembershipAssignment == true) { 
			paramData.put("azureADPIMRequestPresent", true);
		}

		return paramData;
	}

	/**
	 * Only an HTTP 201 from the create call counts as success. Every later step then uses the id
	 * of the new object, which is null when the response map is empty.
	 */
	public ProvisioningResult createAccount(AbstractRequest req,
			List<AttributeRequest> items) throws Exception
	{
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		int responseCode = BAD_REQUEST_RESPONSE_CODE;
		String newObjectId = null;
		boolean createMemberUser = true;

		initialize(); 
		
		List<AttributeRequest> _groupAttributeRequests = new ArrayList<AttributeRequest>();
		
    	Map paramData = new HashMap<String, Object>();
    	
    	paramData = prepareParamDataForAccount(items, true);
    	
		if(paramData.containsKey("GuestUserData"))
		{
    		responseCode = sendInvitation((Map)paramData.get("GuestUserData"));
			createMemberUser = false;
    	}
		else if(paramData.containsKey("B2CUserData"))
    	{   
    		String accType = (String) paramData.get("accountType");
    		responseCode = createB2CUser((Map)paramData.get("B2CUserData"), accType);
			createMemberUser = false;
		}
    	else
    	{    		
    		responseCode = createUser((Map)paramData.get("primaryData"));
    	}

		// Any other code, including other 2xx codes, ends the call with an exception before any
		// assignment is made.
		if (responseCode != 201) {
			
			String responseMsg = retrieveErrorMessage();
			final String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - "
					+ responseMsg;			
			logger.error(() -> errorMsg);
			
			String alredyExistError = "Another object with the same value for property userPrincipalName already exists";
			String federatedUserError = "Another object with the same value for property immutableId already exists";
    		// The match is a case-insensitive substring test on the error text. A duplicate
    		// userPrincipalName or immutableId becomes ObjectAlreadyExistsException so callers can
    		// tell an existing account from other failures.
    		if (Util.isNotNullOrEmpty(responseMsg) && (responseMsg.toLowerCase().contains(alredyExistError.toLowerCase()) || responseMsg.toLowerCase().contains(federatedUserError.toLowerCase()))) {
    			ConnectorException obj = new ObjectAlreadyExistsException(responseMsg, null);  
    			
                throw obj;
    		} else {
    			throw new ConnectorException(errorMsg);
    		}
				
		}
		else {		
			Map newObjectMap = _jsonObject;			
			if (Util.isEmpty(newObjectMap)) {
				// No response object, the new object id stays null
			} else {		
				if(createMemberUser || paramData.containsKey("B2CUserData"))
				{
					// Member and B2C create responses carry the id as "objectId"; an invitation
					// response nests it as invitedUser.id.
					newObjectId = (String) newObjectMap.get("objectId");
				}
				else
				{
					Map invitedUserMap = (Map) newObjectMap.get("invitedUser");
					newObjectId = (String) invitedUserMap.get("id");
				}
				
			}
			if (createMemberUser)
			{
				paramData.put("primaryData", null);
				// Primary data is cleared after create, so reset the flags.
				_isFederatedDomain = false;
				_immutableID = null;
			}
			
		}

		if (paramData.containsKey("updateAttribute")) {

			try {
				
				// Role, PIM, MFA and app role assignments wait at least 24 seconds after user creation
				int sleepTimeAfterUserCreation = Util.isEmpty((List)paramData.get("azureRoleAssignments")) && !Util.otob(paramData.get("azurePIMRequestPresent")) &&
						 Util.isEmpty((List)paramData.get("mfaAttributes")) && Util.isEmpty((List)paramData.get("appRoleAssignments")) || _createAccountTimelag >= 24 ? _createAccountTimelag : 24;
				
				
				// The wait is _createAccountTimelag when no role, PIM, MFA or app role assignment
				// is requested, else the larger of it and 24. With a lag of 10 and an MFA request
				// this is 24 s; with a lag of 30 it is 30 s.
				Thread.sleep(sleepTimeAfterUserCreation * 1000);
				
			} catch (InterruptedException ex) {
				final InterruptedException sleepException = ex;
				logger.debug(()-> sleepException);
			}

			// The result object is replaced by the one the attribute update returns.
			result = performAttributeUpdateForAccount(paramData, newObjectId,
					result);
		
		
		// This step and every assignment step below sit inside the updateAttribute block, so none
		// of them runs unless that key is present.
		if (paramData.containsKey("roles")) {

			/* use the role service when the role schema object is configured */
			boolean isAGRoleSchemaSupported = AzureADFunctions.isAzureADRoleSchemaObjectConfigured(getSchema("account", false), getSchema("role", false));
			// With the role schema configured, the whole request goes to the role service;
			// otherwise each roles request is handled one by one.
			if(isAGRoleSchemaSupported) {
				AzureBaseService agService = AzureServiceFactory.getService("role", this);
				try {
					agService.provision(req, newObjectId);
				} finally {
					if (null != agService) {
						agService.close();
					}
				}
			} else {
				List<AttributeRequest> roleList = (List<AttributeRequest>) paramData.get("roles");
				if(!Util.isEmpty(roleList))
				{
					for(AttributeRequest roleAttReq : Util.safeIterable(roleList))
					{
						handleEntitlementReq(paramData, newObjectId, roleAttReq, result, "roles");
					}
				}
				
			}
		}
		
		if (paramData.containsKey("channels") && (Boolean)paramData.get("channels")) {			
			
			// Wait before adding channel memberships, if required
			sleepIfRequiredForChannels(paramData, req);						
			
			AzureBaseService channelService = AzureServiceFactory.getService("channel", this);
			channelService.init(this.getSchema("channel"));
	    	channelService.provision(req, newObjectId);
		}

		// Handle PIM role requests
		if(paramData.containsKey("azurePIMRequestPresent"))
		{
			// Runs whenever the key exists, whatever its value. The Azure AD PIM branch below also
			// needs the value to be true.
			AzurePIMRoleAssignmentService pimService = AzureServiceFactory.getAzurePIMMembershipService(this);
			try {
				pimService.provision(req, newObjectId);

			} finally {
				//closing objects
				pimService.close();
			}
		}
		
		
		// Azure AD PIM provisioning
		if(paramData.containsKey("azureADPIMRequestPresent") && (Boolean) paramData.get("azureADPIMRequestPresent"))
		{
			AzureADPIMRoleAssignmentService pimService = AzureServiceFactory.getAzureADPIMMembershipService(this);
			try {
				pimService.provision(req, newObjectId);
			} finally {
				//closing objects
				pimService.close();
			}
		}
		
		// Handle access package requests
		if(paramData.containsKey("accessPackages"))
		{
			AzureBaseService packageService = AzureServiceFactory.getService("accessPackage", this);
			try {
				packageService.provision(req, newObjectId);

			} finally {
				//closing objects
				if (null != packageService) {
					packageService.close();
				}
			}
		}
		
        // Handle MFA assigned to the user during creation
		
		if(paramData.containsKey("mfaAttributes"))
		{
     	    // Both the MFA and the app role steps build their own Graph token and executor, closed
     	    // in finally even when provisioning throws.
     	    AzureMFAService azureMFAService = AzureMFAService.getAzureMFAService(this, configDetails);
     	    AzureTokenService tokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
     	    HttpRequestExecutor reqExecutor = new HttpRequestExecutor(tokenService);
     	    try {
     	    	azureMFAService.provision((List<AttributeRequest>)paramData.get("mfaAttributes"), newObjectId, reqExecutor, true);
     	    	
     	    } finally
     	    {
     	    	reqExecutor.close();
     	    }
		}
		
		// Handle app role assignments assigned to the user during creation

		if(paramData.containsKey("appRoleAssignments"))
		{
			
     	    AzureTokenService tokenService = new AzureTokenService(this, AzureConstants.RessourceAPI.MS_GRAPH_API);
     	    HttpRequestExecutor reqExecutor = new HttpRequestExecutor(tokenService);
     	    AzureAppRoleService appRoleService = new AzureAppRoleService(reqExecutor , this);

     	    try {
     		    appRoleService.provision((List<AttributeRequest>)paramData.get("appRoleAssignments"),newObjectId,reqExecutor,true);
     	    	
     	    } finally
     	    {
     	    	reqExecutor.close();
     	    }
		}
		}
		
		branobex.object.ResourceObject object = new branobex.object.ResourceObject();
		Map options = new HashMap<String, Object>();
		options.put("operation", "create");
		
		// Wait before reading the new account back
		try {
			// This second wait always runs, so with attribute updates the total delay is at least
			// twice the lag.
			Thread.sleep(_createAccountTimelag * 1000);
		} catch (InterruptedException ex) {
			final InterruptedException sleepException = ex;
			logger.debug(()-> sleepException);
		}
		object = getObject("account", newObjectId,
				options);

		// Azure role assignments committed for the new account
		
		if(paramData.containsKey("updateAttribute"))
		{
			// Only role requests whose result is committed are reported. String values are added
			// singly and list values in full; other value types are dropped.
			if(!Util.isEmpty((List) paramData.get("azureRoleAssignments")))
			{
				List providedRoles = (List) paramData.get("azureRoleAssignments");
				List finalRoleAssigned = new ArrayList();
				for(ProvisioningPlan.AttributeRequest roleAttReq : (List<ProvisioningPlan.AttributeRequest>)providedRoles)
				{					
						String roleRequeststatus = roleAttReq.getResult().getStatus();
						if(ProvisioningResult.STATUS_COMMITTED.equalsIgnoreCase(roleRequeststatus))
						{
	                        if(roleAttReq.getValue() instanceof String)
	                        {
	                              finalRoleAssigned.add((String)roleAttReq.getValue());
	                        }
	                        if(roleAttReq.getValue() instanceof List)
	                        {
	                              finalRoleAssigned.addAll((ArrayList)roleAttReq.getValue());
	                        }
	                        
						}			
				}
				
				// Replaces whatever the read-back returned for this attribute with the committed
				// values.
				object.put("azureRoleAssignments", finalRoleAssigned);				
			} 
		}
		
		// Channel memberships committed for the new account
		if(paramData.containsKey("updateAttribute") && paramData.containsKey("channels") && (Boolean)paramData.get("channels")) {
			List finalChannelMemberships = new ArrayList();
			// Channel and access package results come from the request's own attribute requests,
			// not from paramData.
			List<AttributeRequest> groupAttReqList = req.getAttributeRequests();
			for(ProvisioningPlan.AttributeRequest channelAttReq : Util.safeIterable(groupAttReqList))
			{
				if("channels".equals(channelAttReq.getName()))
				{					
					String status = channelAttReq.getResult().getStatus();
					if(ProvisioningResult.STATUS_COMMITTED.equalsIgnoreCase(status))
					{						
							if(channelAttReq.getValue() instanceof String)
		                    {
		                           finalChannelMemberships.add((String)channelAttReq.getValue());
		                    }
		                    if(channelAttReq.getValue() instanceof List)
		                    {
		                          finalChannelMemberships.addAll((ArrayList)channelAttReq.getValue());
		                    }
					}					
				}
			}
			
			object.put("channels", finalChannelMemberships);
		}
		
		// Access packages committed for the new account
		if (paramData.containsKey("updateAttribute") && paramData.containsKey("accessPackages") && !Util.isEmpty((List)paramData.get("accessPackages")) ) {
			List finalAccessPackageAssignments = new ArrayList();
			
			List<AttributeRequest> groupAttReqList = req.getAttributeRequests();
			for(ProvisioningPlan.AttributeRequest accessPkgAttReq : Util.safeIterable(groupAttReqList))
			{
				if("accessPackages".equals(accessPkgAttReq.getName()))
				{
					String status = accessPkgAttReq.getResult().getStatus();
					if(ProvisioningResult.STATUS_COMMITTED.equalsIgnoreCase(status))
					{
						if(accessPkgAttReq.getValue() instanceof String)
	                    {
	                           finalAccessPackageAssignments.add((String)accessPkgAttReq.getValue());
	                    }
	                    if(accessPkgAttReq.getValue() instanceof List)
	                    {
	                          finalAccessPackageAssignments.addAll(Util.otol(accessPkgAttReq.getValue()));
	                    }
						
					}
					
				}
			}
			object.put("accessPackages", finalAccessPackageAssignments);
		}
		
		result.setObject(object);
		return result;
	}

	
	/**
     * Sleep if required before provisioning channel membership, that is when a requested
     * channel value starts with the value of a group being added.
     */
	private void sleepIfRequiredForChannels(Map<String,Object> _updateAttRequestMap, AbstractRequest req) {
		
		boolean sleepRequired = false;
		    
        List<String> groupList = new ArrayList<String>();
        List<String> channelList = new ArrayList<String>();
		try {
			// Groups			
            List<AttributeRequest> groupReqList = (List<AttributeRequest>) _updateAttRequestMap.get("groups");

            if (!Util.isEmpty(groupReqList))
            {							                          
                for (AttributeRequest singleGroupReq : groupReqList) 
                {
					if (Operation.Add.equals(singleGroupReq.getOperation()) &&
						Objects.nonNull(singleGroupReq.getValue()))
					{
						groupList.addAll(Util.otol(singleGroupReq.getValue()));
					}                    
                }
            
				// Channels
				if (!Util.isEmpty(groupList)) { 
					List<AttributeRequest> channelReqList = req.getAttributeRequests("channels");
				
			        for (AttributeRequest singleChannelReq : Util.safeIterable(channelReqList)) 
			        {
						if (Operation.Add.equals(singleChannelReq.getOperation()) &&
							Objects.nonNull(singleChannelReq.getValue()))
						{
							channelList.addAll(Util.otol(singleChannelReq.getValue()));
						}                    
			        }
					
					for (String channelVal : channelList) {
						for (String groupVal : groupList) {
							if (Objects.nonNull(channelVal) && channelVal.startsWith(groupVal)) {
								sleepRequired = true;
								break;
							}
						}
						if (sleepRequired)
							break;
					}
				}
            }
		} catch (Exception e) {
			final Exception exception = e;
			logger.debug(() -> "Error in deciding need of sleep for channel assignment " + exception.getMessage());
		}
		
		if (sleepRequired) {
			try {
				logger.info(() -> "Adding sleep of " + _createAccountTimelag + "seconds.");
				Thread.sleep(_createAccountTimelag * 1000);
			} catch (InterruptedException ex) {
				final InterruptedException sleepException = ex;
				logger.debug(()-> sleepException);
			}
		}	
	}
	
	/**
	 * Posts a guest invitation and returns the HTTP code. A null or empty map, or a missing email
	 * or redirect URL, throws ConnectorException before any request is sent.
	 */
	private int sendInvitation(Map jsonReqObject) throws Exception {
		if (jsonReqObject != null && !Util.isEmpty(jsonReqObject)) {
			StringBuffer params = new StringBuffer();
			StringBuffer strBuffer = new StringBuffer("");
			String _invitedUserEmail = jsonReqObject.get("invitedUserEmailAddress") != null ? (String) jsonReqObject.get("invitedUserEmailAddress") : null;
			String _inviteRedirectUrl = jsonReqObject.get("inviteRedirectUrl") != null ? (String) jsonReqObject.get("inviteRedirectUrl") : null;	
			
			if(Util.isNullOrEmpty(_invitedUserEmail)) {
				throw new ConnectorException("Invited User Email can't be empty");
			}
			if(Util.isNullOrEmpty(_inviteRedirectUrl)) {
				throw new ConnectorException("Invited Redirect URL can't be empty");
			}
			
			// The default is written into the caller's map, so it is part of the posted JSON.
			if(jsonReqObject.get("invitedUserType") == null)
				jsonReqObject.put("invitedUserType", "Guest");
			// No separator is added here, so DEFAULT_MS_VERSION has to supply any slash before
			// "invitations".
			strBuffer.append(configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION);
			strBuffer.append("invitations");

			if (!jsonReqObject.isEmpty())
				params.append(JsonUtil.toJson(jsonReqObject));
			
		    // Runs before the POST, so whatever it throws stops the invitation.
		    checkIfB2BUserExist(_invitedUserEmail);
			
			int responseCode = executeProvisioningRequest(
					strBuffer.toString(), "POST", params, false); 
				
			return responseCode;
		} else {
			throw new ConnectorException("Please provide required fields");
		}
	}

	/**
	 * Only a lookup that returns an id without error blocks creation; any lookup failure,
	 * including ObjectNotFoundException, lets creation go ahead.
	 */
	private void checkIfB2BUserExist(String email) throws ConnectorException, IOException {
		String id=null;
		boolean errorOccured = false;
		//Check if B2B user with same email already exist ,if yes then throw error
		try {
			id = getUserProperty(email, "id", true);
		}
		catch(Exception e) {
			errorOccured = true;
			if(e instanceof ObjectNotFoundException) {
				logger.info(()-> "User with email "+ email + " does not exist , moving ahead with user creation");
			}
			else {
				logger.warn(()->"Error occurred while checking if B2B user already exist , moving ahead with user creation");
			}
			
		}
		if(id != null && !errorOccured) {
			throw new ObjectAlreadyExistsException("B2B user with mail '"+email+"' already exist");
		}
	}

	private int createUser(Map jsonReqObject) throws Exception {

		int responseCode = 0;
		StringBuffer params = new StringBuffer();
		if (jsonReqObject == null || jsonReqObject.isEmpty()) {
			throw new ConnectorException("Please provide all required fields");
		}
		if (_isFederatedDomain) {
			getImmutableIdForUser();
			jsonReqObject.put("immutableId", _immutableID);
			// Both fields are cleared after use so the next user created by this instance gets a
			// freshly generated ID.
			_immutableID = null;
			_isFederatedDomain = false;
		}
		// An accountEnabled value given in the request wins over the instance default.
		if (!jsonReqObject.containsKey("accountEnabled")) {
			jsonReqObject.put("accountEnabled", _accountEnabled);
		}
		RequestDetails reqDetails = getRequestDetails("createMemberUser", null);
		if(configDetails.getUseMSGraphAPI()) {
			createRequestBody(jsonReqObject , reqDetails.getRequestMapping());
		}
		params.append(JsonUtil.toJson(jsonReqObject));
		responseCode = executeProvisioningRequest(reqDetails.getEndpoint(), "POST", params,
				false);
		return responseCode;
	}

	
	/**
	 * Rewrites jsonReqObject in place: mandatory attributes are checked against the incoming keys,
	 * then keys are renamed, then complex attributes are built from templates.
	 */
	private void createRequestBody(Map<String,Object> jsonReqObject, Map<String,Object> requestMapping) throws ConnectorException {
		Map<String,String> keyMappings = requestMapping.get("keyMappings") != null ? (Map)requestMapping.get("keyMappings") : null;
		Map<String,String> defaultValues = requestMapping.get("defaultValues") != null ? (Map)requestMapping.get("defaultValues"): Collections.EMPTY_MAP ;
		List<String> mandatoryAttributes = requestMapping.get("mandatoryAttributes") != null ? (List)requestMapping.get("mandatoryAttributes"): null;
		List<String> multiValuedAttribute = Arrays.asList(new String[] {"businessPhones"});
		StringBuilder missingAttributes = new StringBuilder();
		if(mandatoryAttributes != null)
		for (String attrName : mandatoryAttributes) {
			if(!jsonReqObject.containsKey(attrName))
				missingAttributes.append(attrName).append(",");
		}
		if(missingAttributes.length() > 0) {
			// For example, missing "mail" and "givenName" gives "mail,givenName, attributes can
			// not be empty/null".
			throw new ConnectorException(missingAttributes.toString()+" attributes can not be empty/null" );
		}
		if(keyMappings != null) {
			Set<String> keys = keyMappings.keySet();
			for (String key : keys) {
				if(jsonReqObject.containsKey(key)) {
					jsonReqObject.put(keyMappings.get(key), jsonReqObject.get(key));
					jsonReqObject.remove(key);
				}
			}

		}
		
		List<Map<String,String>> complexAttributes = (List)requestMapping.get("complexAttributes");
		if(complexAttributes != null) {
			try {
				List<String> attrNotFound = new ArrayList<>();
				for(Map<String,String> attrMap : complexAttributes) {
					attrNotFound.clear();
					List<String> variables = branobex.tools.Util.csvToList(attrMap.get("variables"));
					String attributeName = attrMap.get("name");
					// A complex attribute already present in the request is sent as given and not
					// rebuilt.
					if(!jsonReqObject.containsKey(attributeName) ) {
						String reqObj = attrMap.get("attrObj");
						for(String variable : variables ) {
							if("Domain".equalsIgnoreCase(variable)) {
								// The <Domain> placeholder takes the configured domain, and
								// nothing is removed from the request for it.
								reqObj = reqObj.replace("<"+variable+">" , configDetails.getDomain());
							}
							else {
								if(jsonReqObject.containsKey(variable)) {
									// String values are escaped before substitution. For example,
									// with givenName=Ann, "<givenName>" becomes "Ann" in the
									// template.
									if(jsonReqObject.get(variable) instanceof String) 
										reqObj = reqObj.replace("<"+variable+">" , AzureUtils.escapeSpecialChar((String)jsonReqObject.get(variable)));
									else
										reqObj = reqObj.replace("<"+variable+">" , ""+jsonReqObject.get(variable));
								}
								else {
									attrNotFound.add(variable);
								}
								// Each non-Domain variable is removed from the top-level request
								// whether or not it was found, so its value is sent only inside
								// the built attribute.
								jsonReqObject.remove(variable);
							}

						}
						Map parsedRequest = (Map)JsonUtil.parseJson(reqObj);
						// For each variable missing from the request, the key holding its placeholder is dropped from the
						// parsed attribute, or the whole attribute when that is not a map;
						// variables listed in defaultValues are set instead.
						for( String attrName : attrNotFound) {
							if(defaultValues.containsKey(attrName)) {
								if(parsedRequest.get(attributeName) instanceof Map)
									((Map)parsedRequest.get(attributeName)).put(attrName,(defaultValues.get(attrName)) );
								else
									parsedRequest.put(attributeName,(defaultValues.get(attrName)) );
							}
							else {
								if(parsedRequest.get(attributeName) instanceof Map)
									((Map)parsedRequest.get(attributeName)).values().remove("<" + attrName + ">");
								else
									parsedRequest.remove(attributeName);
							}
						}
						jsonReqObject.put(attributeName, parsedRequest.get(attributeName));
					}

				}
			}
			catch(Exception e) {
				logger.warn(()->" Request body creation failed with : "+e.getMessage() ,e);
			}
		}
		


	}

	private int createB2CUser(Map jsonReqObject,String b2cAccountType) throws Exception {

		int responseCode = 0;
		boolean isLocal = false;
		StringBuffer params = new StringBuffer();
		RequestDetails reqDetails = null;
		if (jsonReqObject.isEmpty()) {
			throw new ConnectorException("Please provide all required fields");
		}
		// Any account type other than "LocalUserB2C" (case-insensitive) is handled as a social
		// account.
		isLocal = "LocalUserB2C".equalsIgnoreCase(b2cAccountType);

		if (isLocal) {
			reqDetails = getRequestDetails("createLocalUser", null);
			if(configDetails.getUseMSGraphAPI()) 
				createRequestBody(jsonReqObject , reqDetails.getRequestMapping());
			else
				createLocalAccountRequestBody(jsonReqObject);

		} else {
			reqDetails = getRequestDetails("createLocalUser", null);
			createSocialAccountRequestBody(jsonReqObject);
		}

		params.append(JsonUtil.toJson(jsonReqObject));

		responseCode = executeProvisioningRequest(reqDetails.getEndpoint(), "POST", params,
				false);
		return responseCode;
	}

	/**
	 * Folds the flat social-account fields into a single-entry userIdentities list and removes
	 * them from the request. The display name, issuer and issuer user id are required;
	 * accountEnabled defaults to true.
	 */
	private void createSocialAccountRequestBody(Map jsonReqObject) throws ConnectorException {
		String displayName =null , identityIssuer=null , identityIssuerId=null;
		boolean enableAccount = true;
		displayName = (String)jsonReqObject.get("socialAccountDisplayName");
		identityIssuer = (String) jsonReqObject.get("identityIssuer");
		identityIssuerId = (String) jsonReqObject.get("identityIssuerUserId");
		// A value that is not a Boolean fails this cast with ClassCastException.
		enableAccount = jsonReqObject.get("enableSocialAccount") != null ? (boolean)jsonReqObject.get("enableSocialAccount") : true;
		
		if(branobex.tools.Util.isNullOrEmpty(displayName))
			throw new ConnectorException("displayName can't be empty");
		if(branobex.tools.Util.isNullOrEmpty(identityIssuer))
			throw new ConnectorException("identityIssuer can't be empty");
		if(branobex.tools.Util.isNullOrEmpty(identityIssuerId))
			throw new ConnectorException("identityIssuerId can't be empty");
		
		List userIdentities = new ArrayList<>();
		Map userIdentity = new HashMap<>();
		userIdentity.put("issuer", identityIssuer);
		userIdentity.put("issuerUserId", identityIssuerId);
		userIdentities.add(userIdentity);
		
		jsonReqObject.put("userIdentities", userIdentities);
		jsonReqObject.put("displayName", displayName);
		jsonReqObject.put("accountEnabled", enableAccount);
		jsonReqObject.remove("identityIssuer");
		jsonReqObject.remove("identityIssuerUserId");
		jsonReqObject.remove("socialAccountDisplayName");
		jsonReqObject.remove("enableSocialAccount");
		
	}

	/**
	 * Builds signInNames and passwordProfile from the flat local-account fields and removes those
	 * fields. Sign-in type, value and password are required. Defaults: creationType
	 * "LocalAccount", forceChangePasswordNextLogin false, accountEnabled true.
	 */
	private void createLocalAccountRequestBody(Map jsonReqObject) throws ConnectorException {
		String creationType = "LocalAccount",signInNameType = null,signInNameValue = null,b2cPassword=null,displayName=null;
		boolean forceChangePassword = false;
		boolean enableAccount = true;
		
		creationType = jsonReqObject.get("creationType") != null ? (String)jsonReqObject.get("creationType") : "LocalAccount";
		signInNameType = (String)jsonReqObject.get("signInNameType");
		signInNameValue = (String)jsonReqObject.get("signInNameValue");
		b2cPassword = (String)jsonReqObject.get("b2cPassword");
		forceChangePassword = jsonReqObject.get("b2cForceChangePasswordNextLogin") != null ? (boolean)jsonReqObject.get("b2cForceChangePasswordNextLogin") : false;
		displayName = (String)jsonReqObject.get("localAccountDisplayName");
		enableAccount = jsonReqObject.get("enableLocalAccount") != null ? (boolean)jsonReqObject.get("enableLocalAccount") : true;
		if(branobex.tools.Util.isNullOrEmpty(signInNameType))
			throw new ConnectorException("signInNameType can't be empty");
		if(branobex.tools.Util.isNullOrEmpty(signInNameValue))
			throw new ConnectorException("signInNameValue can't be empty");
		if(branobex.tools.Util.isNullOrEmpty(b2cPassword))
			throw new ConnectorException("b2cPassword can't be empty");
		List signInNames = new ArrayList<>();
		Map signInName = new HashMap<>();
		signInName.put("type", signInNameType);
		signInName.put("value", signInNameValue);
		signInNames.add(signInName);
		Map passwordObject = new HashMap<>();
		passwordObject.put("password" , b2cPassword);
		passwordObject.put("forceChangePasswordNextLogin" , forceChangePassword);
		jsonReqObject.remove("signInNameType");
		jsonReqObject.remove("signInNameValue");
		jsonReqObject.remove("b2cPassword");
		jsonReqObject.remove("b2cForceChangePasswordNextLogin");
		jsonReqObject.remove("localAccountDisplayName");
		jsonReqObject.remove("enableLocalAccount");
		jsonReqObject.put("signInNames", signInNames);
		jsonReqObject.put("passwordProfile", passwordObject);
		jsonReqObject.put("accountEnabled", enableAccount);
		jsonReqObject.put("creationType", creationType);
		// displayName is overwritten only when a non-empty local display name is given.
		if(branobex.tools.Util.isNotNullOrEmpty(displayName))
			jsonReqObject.put("displayName", displayName);
	}

	/**
	 * Obtains the immutable ID for the user, generating it when not yet set.
	 * Unless encoding is skipped, a GUID value is converted to its byte form
	 * and base64 encoded; a non GUID value is kept as it is (trimmed).
	 * 
	 * @throws Exception
	 */
	private void getImmutableIdForUser() throws Exception {
		if (branobex.tools.Util.isNullOrEmpty(_immutableID)) {
			generateImmutableID();
		}
		if (branobex.tools.Util.isNotNullOrEmpty(_immutableID)) {
			try {
				if (!configDetails.isSkipEncodingImmutableId()) {
					String tempImmutableId = _immutableID.trim();
					if(_immutableID.startsWith("{") && _immutableID.endsWith("}")) {
						tempImmutableId = tempImmutableId.replace("{","").replace("}","");
					}
					UUID uuidObject = UUID.fromString(tempImmutableId.trim());
					// A 16-byte array encodes to 24 base64 characters ending in "==".
					byte[] base64EncByte = Base64.getEncoder().encode(UuidToGuidByteArray(uuidObject));
					_immutableID = new String(base64EncByte, "UTF-8");
				}
				if (branobex.tools.Util.isNullOrEmpty(_immutableID)) {
					throw new ConnectorException("immutableId is null or empty");
				}
				logger.debug(()-> "immutableId:" + _immutableID);
			} catch (IllegalArgumentException argExp) {
				String message = argExp.getMessage();
				// Only an IllegalArgumentException whose message contains "invalid uuid string"
				// means a non GUID value, which is kept trimmed; any other parse error fails the
				// operation.
				if (message.toLowerCase().contains("invalid uuid string")) {
					logger.debug(()->"immutableId is a non GUID string");	
					_immutableID = _immutableID.trim();
				}
				else {
					logger.error(()-> "Failed to convert to GUID format. ", argExp);
					throw new ConnectorException("Failed to convert to GUID format. "+getExceptionMessage(argExp));
				}
			} catch (Exception ex) {
				String errorMsg = "Exception occurred, while base64 encoding immutableId value";
				logger.error(()-> errorMsg , ex);
				throw new ConnectorException(errorMsg+" "+getExceptionMessage(ex));
			}
		}
	}

    /**
     * Creates a group (security, Office 365 or distribution group) from the given attribute requests.
     */
    public ProvisioningResult createGroup(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items) throws Exception {
        ProvisioningResult provResult;
        provResult = new ProvisioningResult();
        provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
        StringBuffer param = new StringBuffer();
        Map jsonReqObject = new HashMap();
        StringBuffer url = new StringBuffer("");
        boolean securityGroup = true;
        boolean teams = false;
        boolean addOwnerAsMember = false;
        boolean distributionGroup = false;
        boolean pimEnabledGroup = false;
        boolean assignedToRole = false;
        boolean azureADPIMMemberShip = false;
        boolean azurePIMMemberShip = false;
        List owners = new ArrayList();
        List exchangeGrpAttributes = new ArrayList();
        AttributeRequest teamsReq = null;
        String groupTypeValue = null;
        initialize();
        for (ProvisioningPlan.AttributeRequest item : items) {
            Object value = item.getValue();
            String key = item.getName();
            if (key.equalsIgnoreCase("displayName")) {
                // The value must be a String; any other type fails on the cast before the empty
                // check.
                if (Util.isNotNullOrEmpty((String) value)) {
                    jsonReqObject.put(item.getName(), value.toString().trim());
                } else {
                    logger.error(() -> "Display name can not be empty or null");
                    throw new ConnectorException("Display name can not be empty or null");
                }
            } else if (key.equalsIgnoreCase("mailNickname")) {
                if (Util.isNotNullOrEmpty((String) value)) {
                    jsonReqObject.put(item.getName(), value.toString().trim());
                } else {
                    logger.error(() -> "Mail nickname can not be empty or null");
                    throw new ConnectorException("Mail nickname can not be empty or null");
                }
            } else {
                // isAssignableToRole is still passed on to the request body below
                if (key.equalsIgnoreCase("isAssignableToRole") && (Boolean) value) {
                    assignedToRole = true;
                }
                if (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(key)) {
                    azurePIMMemberShip = true;
                } else if (AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(key)) {
                    azureADPIMMemberShip = true;
                } else if ("groupTypes".equalsIgnoreCase(key)) {
                    // An empty groupTypes value is ignored, so the security default applies.
                    if (Util.isNotNullOrEmpty((String) value)) {
                        if ("Security".equalsIgnoreCase((String) value)) {
                            securityGroup = true;
                        } else if ("Office365".equalsIgnoreCase((String) value)) {
                            securityGroup = false;
                        } else if (AzureConstants.GroupTypes.DISTRIBUTION_LIST.toString().equalsIgnoreCase((String) value) || "MailEnabledSecurity".equalsIgnoreCase((String) value)) {
                            distributionGroup = true;
                            jsonReqObject.put("groupTypes", (String) value);
                        } else {
                            throw new ConnectorException("Invalid group type." +
                                    "Create operation not applicable for provided group type");
                        }
                    }
                } else if ("teamsEnabled".equalsIgnoreCase(key)) {
                    teamsReq = item;
                    teams = (Boolean) value;
                } else if ("addOwnerAsMember".equalsIgnoreCase(key)) {
                    addOwnerAsMember = (Boolean) value;
                } else if ("owners".equalsIgnoreCase(key) && value != null) {
                    owners.add(item);
                } else {
                    if (key.startsWith("EXO_")) {
                        exchangeGrpAttributes.add(item);

                    }
                    // EXO_ attributes are collected for the Exchange Online path and still go into
                    // the Graph body unless excluded.
                    if (value != null && !excludeAttributeList.contains(key)) {
                        if (value instanceof String) {
                            value = value.toString().trim();
                        }
                        jsonReqObject.put(item.getName(), value);
                    }
                }
            }
        }

        if (distributionGroup) {
            jsonReqObject.put("owners", owners);
            jsonReqObject.put("addOwnerAsMember", addOwnerAsMember);
            jsonReqObject.put("exoGrpAttributes",exchangeGrpAttributes);
            // Distribution and mail-enabled security groups return here. None of the Graph POST,
            // owner, Teams or PIM steps below run for them. owners holds the AttributeRequest
            // objects, not bare values.
            return createDistributionGroupUsingExchangeOnlineRequestHandler(jsonReqObject, items);
        }

        // Security groups are neither mail-enabled nor sent with groupTypes. This is also the
        // default when no groupTypes value is given.
        if (securityGroup) {
            jsonReqObject.put("mailEnabled", false);
            jsonReqObject.put("securityEnabled", true);
            jsonReqObject.remove("groupTypes");
        } else {
            // An Office 365 group with Teams must have at least one owner request with a non-null
            // value.
            if (teams && Util.isEmpty(owners)) {
                throw new ConnectorException("Atleast one owner is required to create O365 Group with Teams");
            }
            jsonReqObject.put("mailEnabled", true);
            // A role-assignable Office 365 group is sent as security-enabled as well as
            // mail-enabled.
            if(assignedToRole){
                jsonReqObject.put("securityEnabled", true);
            }else{
                jsonReqObject.put("securityEnabled", false);
            }
            List groupTypes = new ArrayList();
            groupTypes.add("Unified");
            jsonReqObject.put("groupTypes", groupTypes);
        }
        if (jsonReqObject.isEmpty()) {
            throw new ConnectorException("Please provide all required fields");
        }
        param.append(JsonUtil.toJson(jsonReqObject));
        url.append(this.configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION);
        url.append("groups");
        int resCode = executeProvisioningRequest(url.toString(), "POST", param, false);
        // Only 201 Created counts as success. Any other code fails the whole create, with the
        // response body used for the error text.
        if (resCode != 201) {
            if (this.httpResponse != null) {
                responseErrorMsg = this.httpResponse.getResponse();
            }
            String failureMessage = "HTTP not ended OK.  Response Code - " + resCode + " Error - . " + retrieveErrorMessage();
            logger.error(() -> failureMessage);
            throw new ConnectorException(failureMessage);
        }
        String createdObjectId = null;
        Map createdObjectJson = _jsonObject;
        if (!Util.isEmpty(createdObjectJson)) {
            createdObjectId = (String) createdObjectJson.get("id");
        }

        if (!Util.isEmpty(owners)) {
            Object ownerValue = null;
            // ownerList is created once, outside the loop, so it grows across owner requests. For
            // two requests holding "a" and "b", the first call sends [a] and the second sends [a,
            // b].
            List ownerList = new ArrayList();
            for (AttributeRequest owner : (List<AttributeRequest>) owners) {
                ownerValue = owner.getValue();
                if (ownerValue instanceof List && !Util.isEmpty((List) ownerValue)) {
                    ownerList.addAll((List) ownerValue);
                } else if (Util.isNotNullOrEmpty((String) ownerValue)) {
                    ownerList.add((String) ownerValue);
                }
                ProvisioningResult ownerRes = addRemoveGroupOwner(createdObjectId, ownerList, "POST", "owners");
                owner.setResult(ownerRes);
                // A failed owner assignment adds only a warning. The group stays created and the
                // overall status stays committed.
                if (!ProvisioningResult.STATUS_COMMITTED.equals(ownerRes.getStatus())) {
                    provResult.addWarning(" Group '" + createdObjectJson.get("displayName") + "' is created but Owner assignment failed");
                }
                //on group creation also add owner as member
                if(addOwnerAsMember){
                    addGroupMember(owner, createdObjectId, ownerRes);
                }
            }
        }

        if (teams && !securityGroup) {
            ProvisioningResult teamsResult = createTeamForO365Group(createdObjectId,
                    new StringBuffer(this.configDetails.getTeamsConfiguration()));
            teamsReq.setResult(teamsResult);
            if (!ProvisioningResult.STATUS_COMMITTED.equals(teamsResult.getStatus())) {
                provResult.addWarning("Group '" + createdObjectJson.get("displayName") + "' is created  but Teams activation failed failed ");
            }
        } else if (teams && securityGroup) {
            ProvisioningResult teamsResult = new ProvisioningResult();
            teamsResult.setStatus(ProvisioningResult.STATUS_FAILED);
            teamsResult.addError("Enabling Teams is only supported for Office 365 group type");
            teamsReq.setResult(teamsResult);
        }


        //Azure pim group addition
        pimEnabledGroup  = (isPIMUseAllowed(configDetails) && assignedToRole) && (azurePIMMemberShip || azureADPIMMemberShip);
        ResourceObject groupObject = new ResourceObject();
        // A null or empty id, for example from an empty response body, skips the wait, PIM
        // provisioning and the read-back of the new group.
        if (Util.isNotNullOrEmpty(createdObjectId)) {
            //Wait for the configured time lag before working on the new group
            try {
                //with PIM the time lag is at least 24 seconds, even if a smaller one is configured
                int timeLag = pimEnabledGroup && configDetails.getCreateGroupTimelag() < 24 ? 24 : configDetails.getCreateGroupTimelag();
                Thread.sleep(timeLag * 1000);
            } catch (InterruptedException e) {
                logger.debug(() -> e);
            }
            if(pimEnabledGroup){
                // The PIM requests are rebuilt on a clone so the caller's plan keeps its values.
                // Per-attribute results are copied back to req afterwards.
                AbstractRequest clonedPlanRequest = req.cloneRequest();
                for(AttributeRequest attReq : Util.safeIterable(clonedPlanRequest.getAttributeRequests())){
                    if(attReq != null && (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(attReq.getName()) || AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(attReq.getName())) &&
                            Operation.Set.equals(attReq.getOp())){
                        buildPIMRequest(attReq,createdObjectId,Collections.EMPTY_MAP);
                    }
                }
                String LogPlan = clonedPlanRequest.toXml();
                logger.info(() -> {
                    String strLogMsg = "Updated Provisioning Request for PIM Attributes: \n" + LogPlan;
                    return strLogMsg;
                });
                if(azurePIMMemberShip){
                    AzurePIMRoleAssignmentService azurePimService = AzureServiceFactory.getAzurePIMMembershipService(this);
                    try {
                        req.setResult(azurePimService.provision(clonedPlanRequest,createdObjectId));
                    } finally {
                        // The service is closed even when provisioning throws.
                        azurePimService.close();
                    }
                }

                if(azureADPIMMemberShip){
                    AzureADPIMRoleAssignmentService azureADPimService = AzureServiceFactory.getAzureADPIMMembershipService(this);
                    try {
                        // When both PIM membership kinds are requested, this result replaces the
                        // one set by the Azure PIM service above.
                        req.setResult(azureADPimService.provision(clonedPlanRequest,createdObjectId));
                    } finally {
                        azureADPimService.close();
                    }
                }

                AzureUtils.setAttributeRequestResults(req,clonedPlanRequest);
            }

            provResult.setObject(getObject("group", createdObjectId, null));
            // teamsReq is never null here, because teams can only be true after the teamsEnabled
            // request was seen.
            if (teams && !securityGroup && ProvisioningResult.STATUS_COMMITTED.equals(teamsReq.getResult().getStatus())) {
                provResult.getObject().setAttribute("teamsEnabled", true);
            }

            ResourceObject retunableObject = provResult.getObject();
            // Only PIM attributes whose requests committed are copied onto the returned group
            // object.
            if(pimEnabledGroup){
                for(AttributeRequest attRequest : Util.safeIterable(req.getAttributeRequests())){
                    if(attRequest != null && (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(attRequest.getName()) ||
                            AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(attRequest.getName())) &&
                            ProvisioningResult.STATUS_COMMITTED.equals(attRequest.getResult().getStatus())){
                        retunableObject.setAttribute(attRequest.getName(),attRequest.getValue());
                    }
                }
            }

        }
        return provResult;
    }

    /**
     * Reads the stored PIM membership attributes of the group's managed attribute for this
     * application. Any failure is logged and yields an empty map.
     */
    private Map<String,Object> getPIMAttributesFromIIQDatabase(String groupDn) {
        Map<String,Object> attributeValueMap = Collections.emptyMap() ;
        try{
            List<String> attrsToFetch = new ArrayList<>();
            Map<String, Object> queryParams = new HashMap<>();
            queryParams.put("value", groupDn);
            queryParams.put("type", "group");
            queryParams.put("application", getApplication());
            attrsToFetch.addAll(AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS);
            attrsToFetch.addAll(AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS);
            // A ClassNotFoundException here is caught by the generic handler below, and the result
            // stays empty.
            Class<?> managedAttrClass = Class.forName("branobex.object.ManagedAttribute");
            attributeValueMap = (Map<String, Object>)getConnectorServices().getAttributes(managedAttrClass, queryParams, attrsToFetch);
        }catch (SchemaNotDefinedException e) {
            logger.error(() -> "Schema for object type group not found");
        }catch(Exception ce){
            if(ce instanceof UnsupportedOperationException){
                logger.info(() -> ce.getMessage());
            }else{
                logger.info(() -> " Exception occurred while fetching PIM Attributes using ConnectorServices"+ce.getMessage());
            }

        }
        if(!attributeValueMap.isEmpty()){
            for(Map.Entry<String, Object> entry : attributeValueMap.entrySet()){
                if(entry.getValue() != null && entry.getValue() instanceof String){
                    // A single String value becomes a one-element list, so callers always get list
                    // values for present attributes.
                    entry.setValue(new ArrayList<>(Arrays.asList(entry.getValue().toString())));
                }
            }
            logger.info(() -> "PIM membership for groups populated from Database");
        }
        return attributeValueMap;
    }

	/**
	 * Aligns the request with the roles already fetched. With requested [A, B] and fetched [B, C],
	 * the request becomes Add [A] and the returned request is Remove [C]. If nothing is new, the
	 * request's op and value are left as they came in.
	 */
	private ProvisioningPlan.AttributeRequest buildPIMRequest(ProvisioningPlan.AttributeRequest request,
			String nativeIdentity, Map<String, Object> fetchedObjectMap) throws Exception {
		List<String> roleIds = Collections.EMPTY_LIST;
		if (null != request.getValue()) {
			roleIds = AzureUtils.getRequestValuesAsList(request);
		}
		List fetchedValues = Collections.EMPTY_LIST;
		ProvisioningPlan.AttributeRequest removeRequest = null;
		// Only these four attribute names are compared with fetched values. Any other name keeps
		// fetchedValues empty, so every requested role is added and nothing is removed.
		if (branobex.tools.Util.isNotNullOrEmpty(request.getName())) {
			switch (request.getName()) {
			case "azureADEligibleRoles":
				if (!AzureUtils.isNullOrEmpty(fetchedObjectMap.get("azureADEligibleRoles")))
					fetchedValues = (List) fetchedObjectMap.get("azureADEligibleRoles");
				break;
			case "azureADActiveRoles":
				if (!AzureUtils.isNullOrEmpty(fetchedObjectMap.get("azureADActiveRoles")))
					fetchedValues = (List) fetchedObjectMap.get("azureADActiveRoles");
				break;
			case "azureEligibleRoles":
				if (!AzureUtils.isNullOrEmpty(fetchedObjectMap.get("azureEligibleRoles")))
					fetchedValues = (List) fetchedObjectMap.get("azureEligibleRoles");
				break;
			case "azureActiveRoles":
				if (!AzureUtils.isNullOrEmpty(fetchedObjectMap.get("azureActiveRoles")))
					fetchedValues = (List) fetchedObjectMap.get("azureActiveRoles");
				break;
			}
		}
		List newRoleIdstoAdd = new ArrayList<>(roleIds);
		newRoleIdstoAdd.removeAll(fetchedValues);
		if (!newRoleIdstoAdd.isEmpty()) {
			request.setOp(ProvisioningPlan.Operation.Add);
			request.setValue(newRoleIdstoAdd);
		}

		// This works on the list taken from fetchedObjectMap, so that map's entry loses the
		// requested roles in place.
		fetchedValues.removeAll(roleIds);

		if (!fetchedValues.isEmpty()) {
			removeRequest = new ProvisioningPlan.AttributeRequest();
			removeRequest.setName(request.getName());
			removeRequest.setOp(ProvisioningPlan.Operation.Remove);
			removeRequest.setValue(fetchedValues);
		}
		return removeRequest;

	}

	public ProvisioningResult createDistributionGroupUsingExchangeOnlineRequestHandler(Map<String, Object> reqMap,
			List<ProvisioningPlan.AttributeRequest> attrRequests) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		ExchangeOnlineRequestHandler handler = getExchangeOnlineRequestHandler(false);
		if (iqserviceRequestID != null)
			handler.setIqserviceRequestID(iqserviceRequestID);
		result = handler.createDistributionGroup(attrRequests, reqMap);
		String objectId = reqMap.get("id") != null ? (String) reqMap.get("id") : null;
		if (branobex.tools.Util.isNotNullOrEmpty(objectId)) {
			try {
				// The configured lag is in seconds and is multiplied into the milliseconds
				// Thread.sleep expects, so 5 becomes 5000.
				Thread.sleep(this.configDetails.getCreateGroupTimelag() * 1000);
			} catch (InterruptedException e) {
				AzureADConnector.logger.debug(() -> {
					return e;
				});
			}
			branobex.object.ResourceObject object = new branobex.object.ResourceObject();
			try {
				object = getObject("group", objectId, null);
			} catch (Exception e) {
				AzureADConnector.logger.info(() -> {
					return "Creating RO from request attributes as Get-Object failed with error : " + e.getMessage();
				});
				// When the read-back fails, the returned object is built only from the request
				// attributes, so it holds just what was sent.
				object = AzureUtils.prepareROFromAttributeRequest(attrRequests, objectId, "group", "displayName");
			}
			if (reqMap.get("owners") != null
					&& !branobex.tools.Util.isEmpty((List) reqMap.get("owners"))) {
				List ownersList = new ArrayList();
				// Owner values may be a list or a single string per request, and both are
				// flattened into one owners list.
				for (ProvisioningPlan.AttributeRequest ownerReq : branobex.tools.Util
						.safeIterable((List<ProvisioningPlan.AttributeRequest>) reqMap.get("owners"))) {
					if (ownerReq.getValue() instanceof List)
						ownersList.addAll((List) ownerReq.getValue());
					else
						ownersList.add((String) ownerReq.getValue());
				}
				object.setAttribute("owners", ownersList);
			}
			result.setObject(object);
		}
		return result;
	}

	public String deleteDistributionGroupExchangeOnlineRequestHandler(String groupIdentity) throws Exception {
		ExchangeOnlineRequestHandler handler = getExchangeOnlineRequestHandler(false);
		if (iqserviceRequestID != null)
			handler.setIqserviceRequestID(iqserviceRequestID);
		return handler.deleteDistributionGroup(groupIdentity);
	}

	public ProvisioningResult updateDistributionGroupUsingExchangeOnlineRequestHandler(Map<String, Object> reqMap,
			List<ProvisioningPlan.AttributeRequest> attrRequests, String nativeIdentifier) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		ExchangeOnlineRequestHandler handler = getExchangeOnlineRequestHandler(false);
		if (iqserviceRequestID != null)
			handler.setIqserviceRequestID(iqserviceRequestID);
		reqMap.put("attrsRequestList", attrRequests);
		result = handler.updateDistributionGroup(reqMap, nativeIdentifier);
		// Status becomes failed whenever the handler returns an errors list, whatever the status
		// it set.
		if (result.getErrors() != null) {
			result.setStatus(ProvisioningResult.STATUS_FAILED);
		}
		return result;
	}

	public ProvisioningResult createTeamForO365Group(String groupId, StringBuffer params) {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		int responseCode = 201;
		try {
			String url = getRequestDetails("activateTeams", groupId).getEndpoint();
			// the team endpoint may answer 404 until the new group is visible, so retry at a fixed interval
			AzureADConnector.RETRYABLE_RESPONSE_CODE.add(404);
			configDetails.setUseFixedRetryInterval(true);
			configDetails.setFixedRetryInterval(10000);
			responseCode = executeProvisioningRequest(url, "PUT", params, false);
			if (responseCode != 201)
				throw new ConnectorException(retrieveErrorMessage());
		} catch (Exception e) {
			AzureADConnector.logger.error(() -> {
				return "Team activation for group failed : ";
			}, e);
			result.addError("Team activation for group failed : " + e.getMessage());
			result.setStatus(ProvisioningResult.STATUS_FAILED);
		} finally {
			// Undoes the temporary retry settings whether activation succeeded or failed. The
			// retryable code set is static, so 404 is removed from it here even if it was already
			// there before this call.
			AzureADConnector.RETRYABLE_RESPONSE_CODE.remove(404);
			configDetails.setUseFixedRetryInterval(false);
			configDetails.setFixedRetryInterval(0);
		}
		return result;
	}

	private ProvisioningResult addRemoveGroupOwner(String groupId, List<String> owners, String reqType,
			String userRelation) {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String erroMsg = null;
		StringBuilder urlBuffer = null;
		int responseCode = 201;
		// Builds msGraph base + version + "groups/" + groupId + "/" + userRelation + "/", which
		// each owner operation appends to.
		urlBuffer = new StringBuilder(
				this.configDetails.getResourceBase("msGraph")
						+ AzureADConnector.DEFAULT_MS_VERSION + "groups" + "/");
		urlBuffer.append(groupId);
		urlBuffer.append("/" + userRelation + "/");
		try {
			for (String owner : owners) {
				erroMsg = perfromOwnerOps(owner, reqType, urlBuffer.toString());
				boolean retryWithID = false;
				String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
				if (null != erroMsg) {
					// Retries with the looked-up object id only when the owner is not UUID-shaped
					// and the error contains one of the retryable texts.
					if (!Pattern.matches(UUIDPattern, owner))
						for (String err : this.RETRYABLE_ERROR_WITH_ID_FOR_OWNERS) {
							if (erroMsg.contains(err))
								retryWithID = true;
						}
				}
				if (retryWithID) {
					String id = null;
					try {
					id = getUserProperty(owner, "objectId",true);
					}
					catch (Exception e) {
						// lookup failure leaves id null and keeps the first error
					}
					if (null != id) {
						erroMsg = perfromOwnerOps(id, reqType, urlBuffer.toString());
					}
				}
				// An "already exist" reply means the owner is already in the relation and counts
				// as success. Other failures are recorded, and the loop moves on to the next
				// owner.
				if (erroMsg == null
						|| erroMsg.contains("One or more added object references already exist for the following modified properties"))
					continue;
				String logMsg = "Add/Remove " + userRelation + " failed for group id" + groupId + " : " + erroMsg;
				AzureADConnector.logger.error(() -> {
					return logMsg;
				});
				result.addError("Add/Remove " + userRelation + " failed for group id :" + groupId + erroMsg);
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
			return result;
		} catch (Exception e) {
			// An exception with the "already exist" text leaves the result committed, but any
			// owners after it are not processed.
			if (e.getMessage() == null || !e.getMessage()
					.contains("One or more added object references already exist for the following modified properties")) {
				AzureADConnector.logger.error(() -> {
					return "Add/Remove " + userRelation + " failed for group id" + groupId + " : ";
				}, e);
				result.addError(
						"Add/Remove " + userRelation + " failed for group id" + groupId + " : " + e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
			return result;
		}
	}

	private String perfromOwnerOps(String owner, String reqType, String groupURL) throws Exception {
		String erroMsg = null;
		String ownerUrl = null;
		StringBuffer paramBuffer = null;
		int responseCode = 201;
		String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
		if (!Pattern.matches(UUIDPattern, owner) && owner.contains("#EXT#"))
			try {
				getUserProperty(owner, "objectId",true);
			}
			catch (Exception e) {
				// a failed lookup does not stop the owner operation
			}
			

		ownerUrl = this.configDetails.getResourceBase("msGraph")
				+ AzureADConnector.DEFAULT_MS_VERSION + "users" + "/" + owner;
		String append = null;
		// POST targets ".../$ref" with an @odata.id body pointing at the user. DELETE targets
		// ".../{owner}/$ref" with no body.
		if (reqType.equalsIgnoreCase("POST")) {
			append = "$ref";
			Map jsonObject = new HashMap();
			jsonObject.put("@odata.id", ownerUrl);
			paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
		} else if (reqType.equalsIgnoreCase("DELETE"))
			append = owner + "/" + "$ref";
		responseCode = executeProvisioningRequest(groupURL + append, reqType, paramBuffer, false);
		// 201 and 204 both count as success and return null. Any other code returns a message with
		// the code and the error text.
		if (responseCode == 204 || responseCode == 201)
			return erroMsg;
		if (httpResponse != null)
			responseErrorMsg = httpResponse.getResponse();
		erroMsg = "Response Code - " + responseCode + " Error -  " + retrieveErrorMessage();
		String logMsg = erroMsg;
		AzureADConnector.logger.debug(() -> {
			return logMsg;
		});
		return erroMsg;
	}

	public void addGroupMember(ProvisioningPlan.AttributeRequest item, String groupId, ProvisioningResult result) {
		List ownerReceived = new ArrayList();
		Object value = item.getValue();
		// A null, empty or blank value yields no members, so the result stays committed without
		// any request.
		if (value instanceof List && !branobex.tools.Util.isEmpty((List) value)) {
			ownerReceived.addAll((List) value);
		} else if (!(value instanceof List) && branobex.tools.Util.isNotNullOrEmpty((String) value)) {
			ownerReceived.add((String) value);
		}
		ProvisioningResult memberResult = addRemoveGroupOwner(groupId, ownerReceived, "POST",
				"members");
		item.setResult(memberResult);
	}

    /**
     * Manages owner of a group
     * 
     * @param item
     *            AttributeRequest provisioning item
     * @param groupId
     *            ID of the group to manage ownership
     * @return ProvisioningResult
     * @throws ConnectorException
     *             Connector exception
     * @throws IOException
     *             IO exception
     * @see ProvisioningResult
     */
    private ProvisioningResult manageGroupOwners(ProvisioningPlan.AttributeRequest item, String groupId)
            throws ConnectorException, IOException {

        // Starts as "failed", so any operation other than Add, Remove or Set returns a failed
        // result. So does a Set that finds nothing to add or remove.
        ProvisioningResult itemResult = new ProvisioningResult();
        itemResult.setStatus("failed");

        List ownerReceived = new ArrayList();
        String reqType = "POST";
        Object value = item.getValue();
        // A null or empty value is accepted only for Set, where it clears all owners. Add and
        // Remove need at least one owner.
        if ((value == null || (value instanceof List && branobex.tools.Util.isEmpty((List)value))) && !item.getOperation().equals(ProvisioningPlan.Operation.Set)) {
            throw new ConnectorException("Invalid value/operation for owner");
        }

        // A list value is copied whole. Any single non-list value is treated as a String owner.
        if (value instanceof List && !branobex.tools.Util.isEmpty((List)value)) {
            ownerReceived.addAll((List)value);
        }
        else if (!(value instanceof List) && branobex.tools.Util.isNotNullOrEmpty((String)value)) {
            ownerReceived.add((String)value);
        }
        if (item.getOperation().equals(ProvisioningPlan.Operation.Add)) {
            reqType = "POST";
            itemResult = addRemoveGroupOwner(groupId, ownerReceived, reqType, "owners");
        }
        else if (item.getOperation().equals(ProvisioningPlan.Operation.Remove)) {
            reqType = "DELETE";
            // Remove takes principal names and translates each through the name-to-id map before
            // the DELETE.
            Map existingOwnersMap = getOwnersOfGroup(groupId);
            List toRemove = new ArrayList();
            for (String owner : (List<String>) ownerReceived) {
                toRemove.add(existingOwnersMap.get(owner));
            }
            itemResult = addRemoveGroupOwner(groupId, toRemove, reqType, "owners");
            item.setResult(itemResult);
        }
        else if (item.getOperation().equals(ProvisioningPlan.Operation.Set)) {
            // Set accepts owners as principal names (anything containing an @) or as object ids.
            // Names are checked against the map keys and ids against its values.
            String UPNregex = "^(.+)@(.+)$";
            Map existingOwnersMap = getOwnersOfGroup(groupId);
            Set ownersPresent = existingOwnersMap.keySet();
            List ownersPresentObjectIdList = new ArrayList(existingOwnersMap.values());
            Set ownersPresentObjectId = new HashSet(ownersPresentObjectIdList);

            List toAdd = new ArrayList();
            List toRemove = new ArrayList();
            boolean upnOwnerPresent = false;
            Pattern pattern = Pattern.compile(UPNregex);
            for (String s : (List<String>)ownerReceived) {
                Matcher matcher = pattern.matcher(s);
                if (matcher.matches()) {
                    // A single principal-name value anywhere in the received list makes the
                    // removal pass below compare by principal name for the whole list, even if
                    // other entries are object ids.
                    upnOwnerPresent = true;
                    //Add if not present
                    if (!ownersPresent.contains(s))
                        toAdd.add(s);
                }
                else {
                    if (!ownersPresentObjectId.contains(s))
                        toAdd.add(s);
                }
            }
            if (!branobex.tools.Util.isEmpty(toAdd)) {
                reqType = "POST";
                itemResult = addRemoveGroupOwner(groupId, toAdd, reqType, "owners");
                item.setResult(itemResult);
            }
            //check for removal
            if (upnOwnerPresent) {
                // For name-based removal, each current owner whose principal name is not in the
                // received list is removed by its object id. Example: current {a@x -> 1, b@x -> 2}
                // and received [a@x, c@x] give toAdd [c@x] and toRemove [2].
                Iterator itr = ownersPresent.iterator();
                while (itr.hasNext()) {
                    String temp = (String) itr.next();
                    if (!ownerReceived.contains(temp)) {
                        toRemove.add(existingOwnersMap.get(temp));
                    }
                }
            }
            else {
                // For id-based removal, each current owner id not in the received list is removed.
                // An empty received list therefore removes every current owner.
                Iterator itr = ownersPresentObjectId.iterator();
                while (itr.hasNext()) {
                    String s = (String) itr.next();
                    if (!ownerReceived.contains(s)) {
                        toRemove.add(s);
                    }
                }
            }

            if (!branobex.tools.Util.isEmpty(toRemove)) {
                reqType = "DELETE";
                itemResult = addRemoveGroupOwner(groupId, toRemove, reqType, "owners");
                // When the removal status matches the earlier addition status, the addition's
                // result object is kept on the item; otherwise the removal result replaces it.
                // Either way the item's status ends up as the removal status, and the method
                // returns the removal result.
                String previousResult = item.getResult() != null ? item.getResult().getStatus(): null;
                if (!itemResult.getStatus().equalsIgnoreCase(previousResult != null? previousResult : "")) {
                    item.setResult(itemResult);
                }
            }
        }
        return itemResult;
    }


    /**
     * Maps each owner's userPrincipalName to its object id from the "value" list of the owners
     * read. The map is empty when that list is missing or empty.
     */
    private Map<String, String> getOwnersOfGroup(String groupId) throws ConnectorException, IOException {
        Map owners = new HashMap();
        Map object;
        List objectList;

        String url = getRequestDetails("getGroupOwners", groupId).getEndpoint();

        processReadRequest(url);

        // Copied because _jsonObject is shared by every read and is reset by later requests.
        object = new HashMap(_jsonObject);
        objectList = (List)object.get("value");

        if (!branobex.tools.Util.isEmpty(objectList)) {
            for (Iterator iterator = objectList.iterator(); iterator.hasNext(); ) {
                Map map = (Map)iterator.next();
                owners.put((String)map.get("userPrincipalName"), (String)map.get("id"));
            }
        }

        return owners;
    }

    /**
     * Add or remove entitlments from user/servicePrincipal
     * 
     * @param updateAttributes
     *            Update Attributes
     * @param nativeID
     *            ID of the account to manage the entitlement
     * @param item
     *            AttributeRequest provisioning item
     * @param objectType
     *            Entitlement type
     * @param accountType
     *            Account type, set when the account is a service principal
     * @return String
     * @throws Exception
     *             Generic exception
     * @see ProvisioningResult
     */
    public String addRemoveEntitlement(Map updateAttributes, String nativeID, ProvisioningPlan.AttributeRequest item,
            String objectType, String accountType) throws Exception {

        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");

        // Returns null on success, otherwise an error message. Exceptions are caught and folded
        // into that message, so callers must check the return value.
        String errorMsg = null;
        int responseCode = BAD_REQUEST_RESPONSE_CODE;

        RequestDetails req;
        String userUrl = null;
        String reqType;
        StringBuffer urlBuffer;
        StringBuffer paramBuffer = null;
        String spnRoleId = "";

        try {

            ProvisioningPlan.Operation op = item.getOperation();
            reqType = "POST";

            if (op.equals(ProvisioningPlan.Operation.Remove)) {
                reqType = "DELETE";
            }

            //Get the ID of the object(role/group) to add or remove
            String entitleMentName = (String)item.getValue();
            String objectName = entitleMentName;

            urlBuffer = new StringBuffer(
                    configDetails.getResourceBase("azureADGraph") + "/" + configDetails.getDomain() + "/"
                            + "directoryRoles" + "/");

            if (objectType.equalsIgnoreCase("role")) {
                req = getRequestDetails("addRole", null);
                // Values not shaped like an 8-4-4-4-12 identifier are treated as role names and
                // resolved to an id. An empty result means the role was not found.
                String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
                if (!Pattern.matches(UUIDPattern, entitleMentName)) {
                    entitleMentName = getRoleId(entitleMentName);
                }
                if (branobex.tools.Util.isNullOrEmpty(entitleMentName)) {
                    throw new ConnectorException("Requested role is invalid : " + objectName);
                }
                String endpoint = req.getEndpoint();
                endpoint = endpoint.replace("<RoleId>", entitleMentName);
                urlBuffer = new StringBuffer(endpoint);

                if (reqType.equalsIgnoreCase("POST")) {
                    Map jsonObject = new HashMap();
                    if (branobex.tools.Util.isNotNullOrEmpty(nativeID)) {
                        if (branobex.tools.Util.isNotNullOrEmpty(accountType)) {
                            String spnId = AzureUtils.getSPNIdFromNativeId(nativeID);
                            req = getRequestDetails("addRoleToSPNReqBody", spnId);
                        }
                        else {
                            req = getRequestDetails("addRoleReqBody", nativeID);
                        }
                        userUrl = req.getEndpoint();
                    }
                    // The body key is "@odata.id" for Microsoft Graph and "url" otherwise. Both
                    // carry the same member URL, which stays null when nativeID is empty.
                    if (configDetails.getUseMSGraphAPI()) {
                        jsonObject.put("@odata.id", userUrl);
                    }
                    else {
                        jsonObject.put("url", userUrl);
                    }
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
                }
                else if (reqType.equalsIgnoreCase("DELETE")) {
                    if (branobex.tools.Util.isNotNullOrEmpty(accountType)) {
                        String spnId = AzureUtils.getSPNIdFromNativeId(nativeID);
                        req = getRequestDetails("removeRole", spnId);
                    }
                    else {
                        req = getRequestDetails("removeRole", nativeID);
                    }
                    endpoint = req.getEndpoint();
                    endpoint = endpoint.replace("<RoleId>", entitleMentName);
                    urlBuffer = new StringBuffer(endpoint);
                }
            }
            else if (objectType.equalsIgnoreCase("servicePrincipal")) {
                if (branobex.tools.Util.isNotNullOrEmpty(nativeID)) {

                    // An explicit servicePrincipalRoleId in the update attributes takes precedence
                    // over the cached appRoles lookup.
                    if (!branobex.tools.Util.isEmpty(updateAttributes))
                        spnRoleId = (String)updateAttributes.get("servicePrincipalRoleId");

                    req = getRequestDetails("addServicePrincipal", nativeID);
                    urlBuffer = new StringBuffer(req.getEndpoint());
                    if (reqType.equalsIgnoreCase("POST")) {
                        Map jsonObject = new HashMap();
                        jsonObject.put("principalId", nativeID);
                        jsonObject.put("resourceId", entitleMentName);

                        if (branobex.tools.Util.isNotNullOrEmpty(spnRoleId)) {
                            jsonObject.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", spnRoleId);
                        }
                        else {
                            jsonObject.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", getDefaultRoleId(entitleMentName));
                        }
                        paramBuffer = new StringBuffer((JsonUtil.toJson(jsonObject)));
                    }
                    else if (reqType.equalsIgnoreCase("DELETE")) {

                        // DELETE targets the app role assignment, not the role, so its id must be
                        // found first. If none is found there is nothing to revoke, and an error
                        // is thrown.
                        String appRoleAssignmentId = fetchAppRoleAssignmentId(nativeID, entitleMentName);
                        // app role assignment id is not found
                        if (branobex.tools.Util.isNullOrEmpty(appRoleAssignmentId)) {
                            throw new ConnectorException(
                                    "Revoked object references do not exist for the following modified properties: " + nativeID);
                        }
                        req = getRequestDetails("removeServicePrincipal", nativeID);
                        String endpoint = req.getEndpoint();
                        endpoint = endpoint.replace("<RoleAssignmentId>", appRoleAssignmentId);
                        urlBuffer = new StringBuffer(endpoint);
                    }
                }
            }
            else {
                // Any object type other than role or servicePrincipal is handled as group
                // membership.
                if (branobex.tools.Util.isNotNullOrEmpty(nativeID)) {
                    userUrl = configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION + "directoryObjects/"
                            + nativeID;
                }

                urlBuffer = new StringBuffer(
                        configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION + "groups" + "/");
                urlBuffer.append(entitleMentName);
                urlBuffer.append("/members/");
                if (reqType.equalsIgnoreCase("POST")) {
                    // Adding posts a body to members/$ref. Removing addresses members/{id}/$ref
                    // with no body. Example: POST .../groups/G/members/$ref versus DELETE
                    // .../groups/G/members/U/$ref.
                    urlBuffer.append("$ref");
                    Map jsonObject = new HashMap();
                    jsonObject.put("@odata.id", userUrl);
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
                }
                else if (reqType.equalsIgnoreCase("DELETE")) {
                    urlBuffer.append(nativeID);
                    urlBuffer.append("/$ref");
                }
            }

            responseCode = executeProvisioningRequest(urlBuffer.toString(), reqType, paramBuffer, false);

            //Try by adding default role id if there was a failure while adding with passed role.
            if ((responseCode == BAD_REQUEST_RESPONSE_CODE) && (objectType.equalsIgnoreCase("servicePrincipal")
                    && branobex.tools.Util.isNullOrEmpty(spnRoleId) && reqType.equalsIgnoreCase("POST"))) {
                // check if error occurred was specific
                String errorMessage = retrieveErrorMessage();
                if ((errorMessage.contains("Permission being assigned was not found on application"))) {
                    Map jsonObject = new HashMap();
                    jsonObject.put("principalId", nativeID);
                    jsonObject.put("resourceId", entitleMentName);
                    jsonObject.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", getDefaultRoleIdFromManagedSystem(entitleMentName));
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
                    responseCode = executeProvisioningRequest(urlBuffer.toString(), reqType, paramBuffer, false);
                }
            }
            // Only 201 and 204 count as success. A 404 is prefixed with "ObjectNotFoundException"
            // so callers can tell it apart by text.
            if (responseCode != 204 && responseCode != 201) {
                if (httpResponse != null)
                    responseErrorMsg = httpResponse.getResponse();
                errorMsg = "Provisioning failed for " + nativeID + ". Entitlement ID: " + objectName + " .Response Code - "
                        + responseCode + " Error -  " + retrieveErrorMessage();
                // The lambda needs an effectively final copy of the message.
                final String logMsg = errorMsg;
                logger.debug(() -> logMsg);
                if (responseCode == 404) {
                    errorMsg = "ObjectNotFoundException " + errorMsg;
                }
            }
        }
        catch (Exception e) {
            errorMsg = "Exception occurred while processing group provisioning request. " + getExceptionMessage(e);
            logger.error(() -> "Exception occurred while processing group provisioning request. ", e);
        }
        return errorMsg;
    }

    /**
     * For roles, a native id that AzureUtils recognises as a service principal gets the "spn"
     * account type, so role calls use the service principal id.
     */
    public String addRemoveEntitlement(Map updateAttributes, String nativeID, ProvisioningPlan.AttributeRequest item,
            String objectType) throws Exception {
        String result = null;
        if(objectType.equalsIgnoreCase("role") && AzureUtils.isNativeIDSPN(nativeID)) {
            result = addRemoveEntitlement(updateAttributes,nativeID, item, objectType, "spn");
        } else {
            result = addRemoveEntitlement(updateAttributes,nativeID, item, objectType, null);
        }

        return result;

    }

    private String getDefaultRoleIdFromManagedSystem(String entitleMentName) throws ConnectorException, IOException {

        RequestDetails req;
        req = getRequestDetails("getAppRolesServicePrincipal", null);
        String endpoint = req.getEndpoint();
        endpoint = endpoint.replace("<ServicePrincipalId>", entitleMentName);
        StringBuffer urlBuffer = new StringBuffer(endpoint);
        // Returned unchanged when the response has no appRoles or the list is empty.
        String defaultRoleId = "00000000-0000-0000-0000-000000000000";
        // Cleared before the read so a map left by an earlier request is never taken as this
        // response. Cleared again afterwards so the next caller does not see it.
        _jsonObject = null;
        processReadRequest(urlBuffer.toString());
        Map objectMap;
        objectMap = new HashMap(_jsonObject);
        _jsonObject = null;
        if (!branobex.tools.Util.isEmpty(objectMap)) {
            List keySet = new ArrayList(objectMap.keySet());
            for (String attributeName : (List<String>)keySet) {
                // The attribute name is matched ignoring case.
                if (attributeName.equalsIgnoreCase("appRoles")) {
                    List appRoleList = (List)objectMap.get(attributeName);
                    if (!branobex.tools.Util.isEmpty(appRoleList)) {
                        // take the first app role
                        for (Iterator it = appRoleList.iterator(); it.hasNext(); ) {
                            Map appRoleMap = (Map)it.next();
                            defaultRoleId = (String)appRoleMap.get("id");
                            break;
                        }
                    }
                }
            }
        }
        return defaultRoleId;
    }

    /**
     * Get the application role ID for a service principal from the cached
     * appRoles attribute, or the default role ID if none is found
     * 
     * @param entitleMentName
     *            ID of the service principal
     * @return ID of the application role
     * @throws ConnectorException
     *             Connector exception
     * @throws IOException
     *             IO exception
     */
    private String getDefaultRoleId(String entitleMentName) throws ConnectorException, IOException {
        // Returned unless the cached appRoles map, keyed by service principal id, holds a
        // non-empty role id for this entitlement.
        String defaultRoleId = "00000000-0000-0000-0000-000000000000";

        //If cached appRoles attribute is present, use it to get application role id.
        if (null != getAttribute("appRoles")) {
            Map spnRolesMap = (Map)getAttribute("appRoles");
            String roleId = (String)spnRolesMap.get(entitleMentName);

            if (branobex.tools.Util.isNotNullOrEmpty(roleId))
                defaultRoleId = roleId;
        }
        return defaultRoleId;
    }

	/**
	 * Fetch the application Role Assignment Id for add or remove the application
	 * access to user.
	 * 
	 * @param nativeID        native id of the object whose assignments are read
	 * @param entitleMentName resource id of the application to look for
	 * @return appRoleAssignmentId, empty if none matches
	 * @throws Exception 
	 */
	private String fetchAppRoleAssignmentId(String nativeID,String entitleMentName) throws Exception {
		String appRoleAssignmentId = "";

		RequestDetails req = this.getRequestDetails("appRoleAssignments", nativeID);
		StringBuffer urlBuffer = new StringBuffer(req.getEndpoint());

		processReadRequest(urlBuffer.toString());

		// This reads the response of the read just made into _jsonObject, so it must come after
		// processReadRequest.
		Map objectMap = new HashMap(_jsonObject);
		if (branobex.tools.Util.isEmpty(objectMap))
			return appRoleAssignmentId;
		List<Map> objectList = null;
		objectList = (List<Map>) objectMap.get("value");
		if (!branobex.tools.Util.isEmpty(objectList)) {
			for (Map appAssignment : objectList) {

				String resourceID = (String) appAssignment.get("resourceId");
				if (branobex.tools.Util.isNotNullOrEmpty(resourceID) && resourceID.equalsIgnoreCase(entitleMentName)) {
					// The Graph API returns the assignment key as "id", and the other API returns
					// it as "objectId".
					if(configDetails.getUseMSGraphAPI())
						appRoleAssignmentId = (String) appAssignment.get("id");
					else
						appRoleAssignmentId = (String) appAssignment.get("objectId");
					// The first assignment whose resource matches wins.
					break;
				}
			}
		}
		return appRoleAssignmentId;
	}

	/**
	 * Returns null on success, a "WARN:" message when the request would change nothing, and
	 * otherwise the error text.
	 */
	@SuppressWarnings("unchecked")
	public String addRemoveLicensePlan(String nativeId, ProvisioningPlan.AttributeRequest item) throws ObjectNotFoundException, Exception {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		
		String errorMsg = null;
		try {

			List assignedPlans = new ArrayList();
			List disabledPlans = new ArrayList();
			List assignedLicenses = new ArrayList();
			List assignedPlanByName = new ArrayList();
			Map planObjectIdToNameMap = new HashMap();
			Map disabledLicenseMap = new HashMap<>();

			Map map =  getCurrentLicenseStatus(nativeId);
			assignedPlans = (List) map.get("assignedPlans");
			disabledPlans = (List) map.get("disabledPlans");
			assignedLicenses = (List) map.get("assignedLicenses");
			planObjectIdToNameMap = (Map) map.get("planIdToNameMap");
			assignedPlanByName = (List) map.get("assignedPlanByName");
			disabledLicenseMap = (Map) map.get("disabledLicensePlanMap");
			
			ProvisioningPlan.Operation op = item.getOperation();

			String licenseName = (String) item.getValue();
			String licenseID = null;

			// Service plan values have the form "name : id". The id is the text after the first "
			// : ", so "Plan : abc" gives "abc".
			if (isServicePlanObject)
				licenseID = licenseName.substring(licenseName.indexOf(" : ") + 3, licenseName.length());
			else if (!branobex.tools.Util.isEmpty(planObjectIdToNameMap)
					&& planObjectIdToNameMap.containsKey(licenseName)) {
				licenseID = (String) planObjectIdToNameMap.get(licenseName);
			}

			if (op.equals(ProvisioningPlan.Operation.Add)) {

				// Add is skipped only when the id is among the assigned plans and the name is also
				// in assignedPlanByName. Otherwise the plan is sent again.
				if (branobex.tools.Util.isNotNullOrEmpty(licenseID) && assignedPlans.contains(licenseID)
						&& assignedPlanByName.contains(licenseName)) {
					logger.warn(() -> "" + licenseName + " is already assigned to user");
					return "WARN:" + licenseName + " is already assigned to user";
				}
				result = manageLicensePlan(nativeId, licenseName, assignedLicenses, assignedPlanByName,
						disabledLicenseMap, "Add");
			} else if (op.equals(ProvisioningPlan.Operation.Remove)) {

				// Remove needs a resolvable plan id. This exception is caught below and returned
				// as the error message, not thrown to the caller.
				if (!branobex.tools.Util.isNotNullOrEmpty(licenseID)) {
					throw new ConnectorException("Invalid operation, user dont have any license plan assigned");
				} else if (disabledPlans.contains(licenseID) && !assignedPlanByName.contains(licenseName)) {

					logger.warn(() -> "" + licenseName + " is not assigned to user" );
					return "WARN:" + licenseName + " is not assigned to user";
				}
				result = manageLicensePlan(nativeId, licenseName, assignedLicenses,
						assignedPlanByName, disabledLicenseMap, "Remove");
			}

			// Each error is followed by a tab, so two errors give "e1\te2\t".
			if (!branobex.tools.Util.isEmpty(result.getErrors())) {
				for (Message error : result.getErrors()) {
					if (branobex.tools.Util.isNullOrEmpty(errorMsg))
						errorMsg = error.toString() + "\t";
					else
						errorMsg = errorMsg + error.toString() + "\t";
				}
			}

		} catch (ObjectNotFoundException objexp) {
			errorMsg = "ObjectNotFoundException " + getExceptionMessage(objexp);
		} catch (Exception e) {
			errorMsg = "Exception occurred while processing license plan provisioning request " + getExceptionMessage(e);
			logger.error(() -> "Exception occurred while processing license plan provisioning request " + getExceptionMessage(e),
					e);
		}

		// If the operation is neither Add nor Remove, the result has no errors and null is
		// returned.
		return errorMsg;
	}

	/**
	 * Adds or removes the license (sku) named in the request for the user.
	 * 
	 * @param nativeId native id of the user
	 * @param item     request holding the operation and the sku name
	 * @return error message, or null on success
	 * @throws Exception
	 */
	public String addRemoveSku(String nativeId, ProvisioningPlan.AttributeRequest item) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		
		String errorMsg = null;

		StringBuffer paramBuffer = new StringBuffer();
		StringBuffer urlBuffer = new StringBuffer();
		
		RequestDetails apiRequest = this.getRequestDetails("assignLicense", nativeId);
		try {

			JsonUtil.JsonParser jsonUtilWithNulls = JsonUtil.JsonParserBuilder.custom().serializeNulls().disableHtmlEscaping()
					.create();

			ProvisioningPlan.Operation op = item.getOperation();

			String skuName = (String) item.getValue();
			ArrayList emptyArray = new ArrayList();

			// Add sends {"addLicenses":[{"skuId":..,"disabledPlans":[]}],"removeLicenses":[]},
			// which assigns the sku with none of its plans disabled.
			if (op.equals(ProvisioningPlan.Operation.Add)) {

				Map addLicencesJson = new HashMap();
				Map sku = new HashMap();
				List arrayObj = new ArrayList();

				String skuId = getSkuId(skuName);
				sku.put("skuId", skuId);
				sku.put("disabledPlans", emptyArray);

				arrayObj.add(sku);
				addLicencesJson.put("addLicenses", arrayObj);
				addLicencesJson.put("removeLicenses", emptyArray);
				paramBuffer.append(jsonUtilWithNulls.toJson(addLicencesJson));
			} else if (op.equals(ProvisioningPlan.Operation.Remove)) {

				Map addLicencesJson = new HashMap();
				ArrayList removeLicList = new ArrayList();
				String skuId = getSkuId(skuName);
				removeLicList.add(skuId);
				addLicencesJson.put("addLicenses", emptyArray);
				addLicencesJson.put("removeLicenses", removeLicList);

				paramBuffer.append(jsonUtilWithNulls.toJson(addLicencesJson));
			}

			int responseCode = this.executeProvisioningRequest(apiRequest.getEndpoint(), "POST",
					paramBuffer, false);

			// Only 200 counts as success.
			if (responseCode != 200) {
				if (httpResponse != null)
					responseErrorMsg = httpResponse.getResponse();

				errorMsg = skuName + ": " + retrieveErrorMessage();

				// This is an effectively final copy for the lambda, because errorMsg may still be
				// reassigned below.
				String logError = errorMsg;
				logger.error(() -> "Provisioning sku failed for " + nativeId + ". Sku name: " + logError);

				// The prefix lets callers tell a missing object apart from other failures.
				if (responseCode == 404)
					errorMsg = "ObjectNotFoundException " + errorMsg;
			}

		} catch (Exception ex) {
			errorMsg = "Exception occurred while processing license provisioning request " + getExceptionMessage(ex);
			logger.error(
					() -> "Exception occurred while processing license provisioning request " + getExceptionMessage(ex), ex);
		}
		return errorMsg;

	}

	/**
	 * Authenticate user
	 */
	@Override
	public branobex.object.ResourceObject authenticate(String identity, String password)
			throws ConnectorException, AuthenticationFailedException, ExpiredPasswordException, ObjectNotFoundException {

		try {

			setOperation("authenticate");
			branobex.object.ResourceObject object = new branobex.object.ResourceObject();
			// Login runs first, so a failed login stops the method before any lookup.
			login(identity.trim(), password);
			Map options = new HashMap();
			// An identity containing "#EXT#" is read with the "b2bPta" operation, and every other
			// identity is read with "pta".
			if (identity.contains("#EXT#"))
				options.put("operation", "b2bPta");
			else
				options.put("operation", "pta");

			object = getObject("account", identity.trim(), options);

			return object;

		} catch (Exception exp) {
			// The exception is rethrown unchanged.
			throw exp;
		}
	}

	/**
	 * Method to check whether the given UserName And Password are correct
	 *
	 * @param userName
	 * @param password
	 *
	 * @return int
	 *
	 * @exception AuthenticationFailedException,ExpiredPasswordException,ObjectNotFoundException,
	 *            ConnectorException
	 */
	public int login(String userName, String password) throws AuthenticationFailedException, ExpiredPasswordException, ObjectNotFoundException, ConnectorException
	{
		// On a normal return this is always 200, because every other response code throws.
		int responseCode = BAD_REQUEST_RESPONSE_CODE;

		StringBuffer paramBuffer = new StringBuffer();
		// initialize The Required Data
		try {
			initialize();
			String tokenURLString = "";

			// MS Graph uses the v2.0 endpoint with a scope parameter. The older graph uses a
			// resource parameter and api-version 1.5.
			if (configDetails.getUseMSGraphAPI()) {
				paramBuffer.append("scope=" + URLEncoder.encode(configDetails.getScope("msGraph"), "UTF-8"));
				tokenURLString = configDetails.getTokenBase("msGraph") + configDetails.getDomain() + "/oauth2/v2.0/token";
			} else {
				paramBuffer.append("resource=" + URLEncoder.encode(configDetails.getResourceBase("azureADGraph"), "UTF-8"));
				tokenURLString = configDetails.getTokenBase("azureADGraph") + configDetails.getDomain() + "/oauth2/token?api-version=1.5";
			}
			paramBuffer.append("&client_id=" + URLEncoder.encode(configDetails.getClientID(), "UTF-8"));
			if (OAuthClientConstants.GrantType.CERTIFICATE_CREDENTIALS.toString().equals(configDetails.getGrantType())) {
				String assertion = this.tokenManager.getAssertionForJWTGrantType();
				paramBuffer.append("&client_assertion=" + assertion);
				paramBuffer.append("&client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
			} else
			{
				// The URL-encoded form is registered because that is the text placed in the
				// request body.
				String encodedSecret = URLEncoder.encode(configDetails.getClientSecret(), "UTF-8");
				// Store to logged redaction
				LogContext.addSensitiveValue(encodedSecret);
				paramBuffer.append("&client_secret=" + encodedSecret);
			}
			// The grant is always password. The client secret or certificate assertion above only
			// identifies the application.
			paramBuffer.append("&grant_type=password");
			paramBuffer.append("&username=" + URLEncoder.encode(userName, "UTF-8"));

			// Mark password value for redaction in logs
			String encodedPass = URLEncoder.encode(password, "UTF-8");
			LogContext.addSensitiveValue(encodedPass);
			paramBuffer.append("&password=" + encodedPass);

			responseCode = executeProvisioningRequest(tokenURLString, "POST", paramBuffer, true);

			if (responseCode != 200) {
				String errorMessage = "";

				if (httpResponse != null) {
					responseErrorMsg = httpResponse.getResponse();
				}
				errorMessage = retrieveErrorMessage();

				// Expiry can show up in the parsed error message or only in the raw body, so both
				// are checked. It only applies to a 401; any other 401 becomes a
				// ConnectorException.
				if (responseCode == 401 && (errorMessage.contains("user_password_expired") || errorMessage.contains("AADSTS50055: Password is expired") || responseErrorMsg != null && responseErrorMsg.contains("user_password_expired"))) {
					throw new ExpiredPasswordException(userName);
				} else if (responseCode == BAD_REQUEST_RESPONSE_CODE)
				{
					throw new AuthenticationFailedException("The UserName/Password is not correct.Error Message :" + errorMessage);
				} else if (responseCode == 404)
				{
					logger.debug(() -> "Required Object Not Found");
					throw new ObjectNotFoundException("ObjectNotFound " + userName + "error :" + errorMessage);
				} else
				{
					// Throwing ConnectorException for general
					StringBuilder message = new StringBuilder("Exception occurred for");
					message.append(userName).append("Response code : " + responseCode).append("errorMessage " + errorMessage);
					throw new ConnectorException(message.toString());
				}
			}
		} catch (ExpiredPasswordException e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "Password Expired.  " + message, e);
			// Get the account for the expired password, guest users need the B2B operation
			Map options = new HashMap();
			// A user name containing "#EXT#" is a guest account and needs the B2B pass-through
			// operation. The account read here is attached to the rethrown exception.
			if (userName.contains("#EXT#"))
			{
				options.put("operation", "b2bPta");
			} else
			{
				options.put("operation", "pta");
			}

			ExpiredPasswordException exp = new ExpiredPasswordException(userName, e);
			exp.setResourceObject(getObject("account", userName, options));

			// This is thrown from inside a catch clause, so the later catch clauses do not wrap
			// it. The finally block still runs close().
			throw exp;
		} catch (AuthenticationFailedException e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "Authentication failed Exception occurred.  " + message, e);
			throw e;
		} catch (ObjectNotFoundException e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "ObjectNotFoundException  occurred.  " + message, e);
			throw e;
		} catch (MalformedURLException e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "MalFormedURLException occurred.  " + message, e);
			throw new ConnectorException("MalformedException occurred.  Error message - " + message, e);
		} catch (IOException e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "IOException occurred.  " + message, e);
			throw new ConnectorException("IOException occurred.  Error message - " + message, e);
		} catch (Exception e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "Exception occurred.  " + message, e);
			throw new ConnectorException("Exception occurred.  Error message - " + message, e);
		} finally {
			close();
		}

		return responseCode;
	}

	public Map<String, Object> getCurrentLicenseStatus(String nativeId)
			throws ObjectNotFoundException, Exception
	{
		Map userLicenseMap = new HashMap();
		List assignedPlans = new ArrayList();
		List disabledPlans = new ArrayList();
		List assignedLicenses = new ArrayList();
		List assignedPlanByName = new ArrayList();
		Map disabledLicenseMap = new HashMap();
		String objectURL = null;

		objectURL = getBaseUrl(nativeId, false);
		processReadRequest(objectURL);
		// This is a shallow copy of the last read response, so nested lists and maps are still
		// shared with _jsonObject.
		Map fetchedObjectMap = new HashMap(_jsonObject);

		if ("account".equalsIgnoreCase(_objectType))
		{
			// Get License plans for which user is already assigned
			fetchedObjectMap = getLicense(fetchedObjectMap, true);

		}

		// An empty map, after the license lookup for accounts, is reported as a missing object.
		if (!branobex.tools.Util.isEmpty(fetchedObjectMap))
		{
			// The other keys are read only when assignedPlans is present. The five list and map
			// keys default to empty values, so callers never get null for them. planIdToNameMap is
			// added only when present.
			if (fetchedObjectMap.containsKey("assignedPlans"))
			{
				if (fetchedObjectMap.get("assignedPlans") != null)
				{
					assignedPlans = (List) fetchedObjectMap.get("assignedPlans");
				}
				if (fetchedObjectMap.get("disabledPlans") != null)
				{
					disabledPlans = (List) fetchedObjectMap.get("disabledPlans");
				}
				if (fetchedObjectMap.get("assignedLicenses") != null)
				{
					assignedLicenses = (List) fetchedObjectMap.get("assignedLicenses");
				}
				if (fetchedObjectMap.get("planIdToNameMap") != null)
				{
					userLicenseMap.put("planIdToNameMap", fetchedObjectMap.get("planIdToNameMap"));
				}
				if (fetchedObjectMap.get("assignedPlanByName") != null)
				{
					assignedPlanByName = (List) fetchedObjectMap.get("assignedPlanByName");
				}
				if (fetchedObjectMap.get("disabledLicensePlanMap") != null)
				{
					disabledLicenseMap = (Map) fetchedObjectMap.get("disabledLicensePlanMap");
				}
			}
			userLicenseMap.put("assignedPlans", assignedPlans);
			userLicenseMap.put("disabledPlans", disabledPlans);
			userLicenseMap.put("assignedLicenses", assignedLicenses);
			userLicenseMap.put("assignedPlanByName", assignedPlanByName);
			userLicenseMap.put("disabledLicensePlanMap", disabledLicenseMap);
		} else
		{
			throw new ObjectNotFoundException();
		}
		return userLicenseMap;

	}

	public ProvisioningResult manageLicensePlan(String nativeId, String compositePlanName, List<String> assignedLicense,
			List<String> assignedPlanByName, Map<String, Object> disabledPlanMap, String reqType)
			throws Exception
	{
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");
		String licenseName = null;
		String planName = null;
		String planId = null;
		String skuId = null;
		StringBuffer paramBuffer = new StringBuffer();
		List assignPlans = null;
		List disabledPlans = new ArrayList();
		RequestDetails apiRequest = getRequestDetails("assignLicense", nativeId);
		String objectUrl = apiRequest.getEndpoint();

		// The composite name is "license : plan". For example, "SKU_A : PLAN_X" gives licenseName
		// "SKU_A" and planName "PLAN_X". Both are ids rather than names when isServicePlanObject
		// is set.
		String[] licenseNameSplit = compositePlanName.split(":");
		if (!branobex.tools.Util.isEmpty(licenseNameSplit))
		{
			licenseName = licenseNameSplit[0].trim();
			planName = licenseNameSplit[1].trim();

		}
		List subscribedSkus = new ArrayList();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0)
		{
			for (Map singlePack : (List<Map>)subscribedSkus)
			{

				String skupName = null;
				// The SKU is matched on skuId or skuPartNumber, depending on the same flag that
				// decides how the plan is matched.
				if (isServicePlanObject)
					skupName = (String) singlePack.get("skuId");
				else
					skupName = (String) singlePack.get("skuPartNumber");

				if (branobex.tools.Util.isNotNullOrEmpty(skupName))
				{
					// system license name matches with the application license
					// name
					if (skupName.equalsIgnoreCase(licenseName))
					{
						// step1: get sku id for SkuPartNumber to add in below
						// JSON
						skuId = singlePack.get("skuId").toString();
						// The map is keyed by skuId. A missing or empty entry is replaced by a new
						// empty list below.
						disabledPlans = (List) disabledPlanMap.get(skuId);
						List servicePlans = new ArrayList();
						servicePlans = (List) singlePack.get("servicePlans");
						if (branobex.tools.Util.isEmpty(disabledPlans))
						{
							disabledPlans = new ArrayList();
						}
						// keep all the plans to check if we are removing
						// license for last plan
						if (branobex.tools.Util.isEmpty(assignPlans))
						{
							assignPlans = new ArrayList();
						}
						for (Map planObj : (List<Map>) servicePlans)
						{
							String planIdValue = ((String) planObj.get("servicePlanId")).toString();
							// check if Name on ServicePlanName on IDN = service
							// plan id or service plan name on AAD side
							if ((isServicePlanObject && ((String) planObj.get("servicePlanId")).toString()
									.equalsIgnoreCase(planName))
									|| ((String) planObj.get("servicePlanName")).toString()
											.equalsIgnoreCase(planName))
							{
								// If Name on ServicePlanName on IDN == service
								// plan id or service plan name on AAD side
								// included plans
								planId = planIdValue;
							}
							// step2: license not assigned yet, so every plan
							// of the SKU starts as disabled
							if (!assignedLicense.contains(skuId))
							{
								// When the SKU is not yet assigned, every plan starts disabled, so
								// Add enables only the requested plan. For example, an unassigned
								// SKU with plans P1, P2 and P3, adding P2, sends disabledPlans
								// [P1, P3].
								disabledPlans.add(planIdValue);
							}
							String newPlan = null;
							if(isServicePlanObject)
							newPlan = skupName + " : " + ((String) planObj.get("servicePlanId")).toString();
							else
							newPlan = skupName + " : " + ((String) planObj.get("servicePlanName")).toString();
							// The lookup key is built the same way as the composite name, "sku :
							// plan" with spaces around the colon, so the two must keep one format.
							if (assignedPlanByName.contains(newPlan))
							{
								assignPlans.add(planIdValue);
							}
						}
					}
				}

			}
		}

		// json body to assign/remove license plan
		Map addLicensesJson = new HashMap();
		Map sku = new HashMap();
		List arrayObj = new ArrayList();
		boolean removeLicense = false;

		sku.put("skuId", skuId);
		if (reqType.equalsIgnoreCase("Add"))
		{

			if (disabledPlans.contains(planId))
			{
				disabledPlans.remove(planId);
			}

		} else if (reqType.equalsIgnoreCase("Remove"))
		{
			disabledPlans.add(planId);
			// assignPlans holds the plans of this SKU that are currently assigned by name. If only
			// one is left, removing it also triggers a second request that drops the whole SKU.
			if (assignPlans.size() == 1)
			{
				// remove the license as this is the last plan in list
				removeLicense = true;
			}
		}

		sku.put("disabledPlans", disabledPlans);
		arrayObj.add(sku);

		// The request body is
		// {"addLicenses":[{"skuId":..,"disabledPlans":[..]}],"removeLicenses":[]}. Removing a plan
		// is done by adding it to disabledPlans, not through removeLicenses.
		addLicensesJson.put("addLicenses", arrayObj);
		ArrayList emptyArray = new ArrayList();
		addLicensesJson.put("removeLicenses", emptyArray);
		// json body to assign/remove license plan ends

		paramBuffer.append(JsonUtil.toJson(addLicensesJson));

		int responseCode = executeProvisioningRequest(objectUrl, "POST", paramBuffer, false);
		// Any non-200 code other than 404 is recorded as an error on the result, but the status
		// stays "committed" and execution continues.
		if (responseCode != 200)
		{
			if (httpResponse != null)
			{
				responseErrorMsg = httpResponse.getResponse();
			}
			String errormsg = retrieveErrorMessage();
			result.addError(compositePlanName + ": " + errormsg);
			logger.error(() -> "Provisioning license plan failed for " + nativeId + ". Plan name: "
					+ compositePlanName + " with error " + errormsg);
			if (responseCode == 404)
			{
				throw new ObjectNotFoundException(errormsg);
			}
		}
		StringBuffer param = new StringBuffer();

		// This runs even when the first request returned a non-404 error.
		if (removeLicense)
		{
			Map rmLicensesJson = new HashMap();
			ArrayList removeLicList = new ArrayList();
			removeLicList.add(skuId);
			rmLicensesJson.put("addLicenses", emptyArray);
			rmLicensesJson.put("removeLicenses", removeLicList);

			param.append(JsonUtil.toJson(rmLicensesJson));

			responseCode = executeProvisioningRequest(objectUrl, "POST", param, false);
			if (responseCode != 200)
			{
				if (httpResponse != null)
				{
					responseErrorMsg = httpResponse.getResponse();
				}
				String errormsg = retrieveErrorMessage();
				result.addError(compositePlanName + ": " + errormsg);
				logger.error(() -> "Provisioning license failed for " + nativeId + ". Plan name: "
						+ compositePlanName + " with error " + errormsg);
				if (responseCode == 404)
				{
					throw new ObjectNotFoundException(errormsg);
				}
			}
		}
		return result;
	}

	/**
	 * Updates an account, service principal or group, chosen by the object type and the native
	 * identity. Accounts and groups return their own result, while a service principal's result is
	 * returned as built here.
	 */
	public ProvisioningResult update(AbstractRequest req, List<AttributeRequest> items) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		initialize();
		String nativeIdentifier = req.getNativeIdentity();
		setOperation("update");
		if (_objectType.equalsIgnoreCase("account")) {
			if(AzureUtils.isNativeIDSPN(nativeIdentifier)) {
				// With the feature flag off, the request fails without any call for the service
				// principal.
				if (!isSPNFeatureFlagEnabled()) {
					logger.error(() -> {
						return "Modify operation can not be performed for service principal as feature flag CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false";
					});
					result = new ProvisioningResult();
					result.setStatus("failed");
					result.addError("Modify operation can not be performed for service principal");
					req.setResult(result);
				} else {
					AzureSPNWriteService azureSPNWriteService = new AzureSPNWriteService(this, configDetails);
					AzureTokenService azureTokenService = new AzureTokenService(this,
							AzureConstants.RessourceAPI.MS_GRAPH_API);
					HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
					try {
						result = azureSPNWriteService.updateSPN(nativeIdentifier, items, req, httpRequestExecutor);
					}finally {
						httpRequestExecutor.close();
					}
				}
			} else {
				ProvisioningResult provisioningResult = updateAccount(nativeIdentifier, items, false, req);
				return provisioningResult;
			}
		} else if (_objectType.equalsIgnoreCase("group")) {
			try {
				ProvisioningResult provisioningResult = updateGroup(nativeIdentifier, items, req);
				return provisioningResult;
			} catch (IOException e) {
				result.setStatus("failed");
				result.addError(e.getMessage());
			} catch (ObjectNotFoundException objExp) {
				// Rethrown so a missing object reaches the caller as an exception. Every other
				// failure becomes a failed result.
				throw objExp;
			} catch (Exception e) {
				result.setStatus("failed");
				result.addError(e.getMessage());
			} finally {
				// The connector is closed after any group update, whether it succeeds or fails.
				this.close();
			}
		}
		// Object types other than account and group reach here with a result that has no status
		// set.
		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ProvisioningResult updateAccount(String nativeIdentifier,
			List<AttributeRequest> items, boolean isCreateOperation,
			AbstractRequest req) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");
		boolean isEntitlementReq = false;

		try {

			if (branobex.tools.Util.isNullOrEmpty(nativeIdentifier)) {
				throw new ConnectorException("Update operation failed. Native identity is empty or null");
			}

			Map updateAttributes=new HashMap<>();

			_fetchLatestObject = getBooleanAttribute("fetchLatestObject");

			updateAttributes = prepareParamDataForAccount(items, false);
			isEntitlementReq = (Boolean) updateAttributes.get("isEntitlementReq");
	
			result = performAttributeUpdateForAccount(updateAttributes, nativeIdentifier, result);

			// Roles go through the dedicated role service when both the account and role schemas
			// are configured. Otherwise each role item is handled one by one.
			if(updateAttributes.containsKey("roles")) {
				//When both Account and Role is present in schema we ll use dedicated Role service to perform the provisioning act
				if (AzureADFunctions.isAzureADRoleSchemaObjectConfigured(getSchema("account",false),getSchema("role",false))) {

					AzureBaseService service = AzureServiceFactory.getService("role", this);

					try {
						service.provision(req, nativeIdentifier);
					}finally {
						if(null != service) {
							service.close();
						}

					}

				}else {
					List<AttributeRequest> roleList = (List<AttributeRequest>) updateAttributes.get("roles");
					if (!branobex.tools.Util.isEmpty(roleList)) {
						for (AttributeRequest item : branobex.tools.Util.safeIterable(roleList)) {
							handleEntitlementReq(updateAttributes, nativeIdentifier, item, result, "roles");
						}
					}
				}
			}
			// The channels entry is a flag, so provisioning runs only when it is true. The sleep
			// step runs before the channel service.
			if (updateAttributes.containsKey("channels") && ((boolean) updateAttributes.get("channels"))) {
				sleepIfRequiredForChannels(updateAttributes, req);
				AzureBaseService service = AzureServiceFactory.getService("channel", this);
				service.init(this.getSchema("channel"));
				service.provision(req, nativeIdentifier);
			}
			// Presence of the key alone triggers this step. The AD PIM step below also needs its
			// value to be true.
			if(updateAttributes.containsKey("azurePIMRequestPresent")) {
				AzurePIMRoleAssignmentService service=AzureServiceFactory.getAzurePIMMembershipService(this);
				try {
					service.provision(req, nativeIdentifier);
				}finally {
					service.close();
				}
			}
			if(updateAttributes.containsKey("azureADPIMRequestPresent") && ((boolean)updateAttributes.get("azureADPIMRequestPresent"))) {
				AzureADPIMRoleAssignmentService service=AzureServiceFactory.getAzureADPIMMembershipService(this);
				try {
					service.provision(req, nativeIdentifier);
				}finally {
					service.close();
				}
			}
			if(updateAttributes.containsKey("accessPackages")) {

				AzureBaseService service=AzureServiceFactory.getService("accessPackage", this);

				try {
					service.provision(req, nativeIdentifier);
				}finally {
					if(null != service) {
						service.close();
					}
				}

			}
			if(updateAttributes.containsKey("mfaAttributes")) {
				AzureMFAService azureMFAService = AzureMFAService.getAzureMFAService(this, configDetails);
				AzureTokenService azureTokenService = new AzureTokenService(this,
						AzureConstants.RessourceAPI.MS_GRAPH_API);
				HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
				try {
					azureMFAService.provision((List) updateAttributes.get("mfaAttributes"), nativeIdentifier,
							httpRequestExecutor, false);
				}finally {
					httpRequestExecutor.close();
				}
			}
			if(updateAttributes.containsKey("appRoleAssignments")) {
				AzureTokenService azureTokenService = new AzureTokenService(this,
						AzureConstants.RessourceAPI.MS_GRAPH_API);
				HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
				AzureAppRoleService azureAppRoleService = new AzureAppRoleService(httpRequestExecutor, this);
				try {
					azureAppRoleService.provision(
							(List) updateAttributes.get("appRoleAssignments"),
							nativeIdentifier, httpRequestExecutor, true);
				} finally {
					httpRequestExecutor.close();
				}
			}

		} catch (ObjectNotFoundException objexp) {
			logger.error(() ->{return "Object was not found"; },objexp);
			throw objexp;
		} catch (Exception e) {
			logger.error(() ->{return "Update operation failed for "+nativeIdentifier; },e);
			String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: "
					+ getExceptionMessage(e);
			result.setStatus("failed");
			result.addError(errorMsg);
		}

		// The account is read back only when no error was recorded. Any recorded error turns the
		// overall status to failed, even though it began as committed.
		if (branobex.tools.Util.isEmpty(result.getErrors())) {

			if (isCreateOperation  || _fetchLatestObject) {
				branobex.object.ResourceObject object = new branobex.object.ResourceObject();
				try {
					// Waits the configured lag in seconds before reading the account back. For
					// example, a lag of 5 gives 5000 ms. An interrupt is only logged, and the read
					// still goes ahead.
					Thread.sleep(this._createAccountTimelag * 1000);
				} catch (InterruptedException e) {
					logger.error(() ->{return e; });
				}
				object = this.getObject("account", nativeIdentifier, null);
				result.setObject(object);

			}
		} else {
			result.setStatus("failed");
		}

		return result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ProvisioningResult performAttributeUpdateForAccount(Map updateAttributes, String nativeIdentifier,
			ProvisioningResult result) throws Exception {
		List<AttributeRequest> failedPlans = null;

		List<AttributeRequest> licensePlans = (List<AttributeRequest>) updateAttributes.get("assignedPlans");
		List<AttributeRequest> skuList = (List<AttributeRequest>) updateAttributes.get("assignedLicenses");
		List<AttributeRequest> groups = (List<AttributeRequest>) updateAttributes.get("groups");
		List<AttributeRequest> servicePrincipalList = (List<AttributeRequest>) updateAttributes.get("servicePrincipals");
		List<AttributeRequest> exoAttributes = (List<AttributeRequest>) updateAttributes.get("exoAttributeData");
		AttributeRequest otherMails = (AttributeRequest) updateAttributes.get("otherMails");
		AttributeRequest passwordReq = (AttributeRequest) updateAttributes.get("password");
		AttributeRequest managerAttributeRequest = (AttributeRequest) updateAttributes.get("manager");
		List<AttributeRequest> azureRoleAssignmentRequest =(List<AttributeRequest>) updateAttributes.get("azureRoleAssignments");

		List<AttributeRequest> itemList = new ArrayList<AttributeRequest>();
		Map<String, Object> jsonReqObject = new HashMap<>();
		StringBuffer params = new StringBuffer();

		String objectUrl = getRequestDetails("updateAccount", nativeIdentifier).getEndpoint();
		int responseCode;

		jsonReqObject = (Map<String, Object>) updateAttributes.get("primaryData");

		if (jsonReqObject == null) {
			jsonReqObject = new HashMap<>();
		}

		// For a federated domain an immutable ID is generated when none is held. It is sent only
		// if one exists after that.
		if (_isFederatedDomain) {
			if (branobex.tools.Util.isNullOrEmpty(_immutableID)) {
				generateImmutableID();
			}

			if (branobex.tools.Util.isNotNullOrEmpty(_immutableID)) {
				jsonReqObject.put("immutableId", _immutableID);
			}
		}

		// Set the password from the plan's password request, or on create from the primary data
		if (passwordReq != null) {
			setPassword(nativeIdentifier, passwordReq);
		} else if (jsonReqObject.get("password") != null) {
			// A password in the primary data is moved to a separate call only on create. On other
			// operations it stays in the body and is sent with the PATCH.
			if("create".equals(this.getOperation())) {
				passwordReq = new AttributeRequest("password", jsonReqObject.get("password"));
				setPassword(nativeIdentifier, passwordReq);
				// Removed so the PATCH body does not carry the password or its sign-in flag a
				// second time.
				jsonReqObject.remove("password");
				if( jsonReqObject.containsKey("forceChangePasswordNextSignIn"))
					jsonReqObject.remove("forceChangePasswordNextSignIn");
			}
		}

		// No PATCH is sent when there are no primary attributes. A request that holds only
		// entitlements goes straight to the membership steps.
		if (!jsonReqObject.isEmpty()) {

			// Map attribute names for the MS Graph API
			if (configDetails.getUseMSGraphAPI()) {
				jsonReqObject = AzureUtils.performAttributeReplacement(jsonReqObject,"account");
			}

			params.append(JsonUtil.toJson(jsonReqObject));

			responseCode = executeProvisioningRequest(objectUrl, "PATCH", params, false);
			// Only 204 counts as success. A 404 raises ObjectNotFoundException, which update and
			// updateAccount rethrow instead of recording as a failed result.
			if (responseCode != 204) {
				if (responseCode == 404) {
					if (httpResponse != null) {
						responseErrorMsg = httpResponse.getResponse();
					}

					throw new ObjectNotFoundException(this.retrieveErrorMessage());
				} else {
					throw new ConnectorException(this.retrieveErrorMessage());
				}
			}
		}

		// Membership and license steps run only after the primary PATCH has succeeded, because any
		// failure there throws first.
		if (!branobex.tools.Util.isEmpty(groups)) {
			for (AttributeRequest item : groups) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item, result, "groups");
			}
		}

		if (!branobex.tools.Util.isEmpty(servicePrincipalList)) {
			for (AttributeRequest item : servicePrincipalList) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item, result, "servicePrincipals");
			}

		}

		if (!branobex.tools.Util.isEmpty(licensePlans)) {

			for (AttributeRequest item : licensePlans) {

				if (item.getValue() instanceof List) {
					List<String> valueList = (List<String>) item.getValue();
					itemList = handleListValue(valueList, item.getName(), item.getOperation());
				} else {
					itemList = new ArrayList<>();
					itemList.add(item);
				}
				for (AttributeRequest singleitem : itemList) {
					handleEntitlementReq(updateAttributes, nativeIdentifier, singleitem, result, "assignedPlans");
					// Only the first error of a plan is checked for the service plan dependency
					// message. Such plans are set aside and retried after the other plans have
					// been handled.
					if (!branobex.tools.Util.isEmpty(singleitem.getResult().getErrors())
							&& singleitem.getResult().getErrors().get(0).getMessage().contains("depends on the service plan")) {

						if (branobex.tools.Util.isEmpty(failedPlans)) {
							failedPlans = new ArrayList<>();
						}
						failedPlans.add(singleitem);
					}
				}
			}

			if (!branobex.tools.Util.isEmpty(failedPlans)) {
				// Each pass retries only the plans that still fail. The number of passes is capped
				// at the first count of failed plans. For example, 3 failed plans give at most 3
				// passes, even if some still fail.
				int retryCount = failedPlans.size();
				while (!branobex.tools.Util.isEmpty(failedPlans) && retryCount > 0 ) {
					failedPlans = executeFailedPlans(nativeIdentifier,result,failedPlans);
					retryCount--;
				}
			}

		}

		if (!branobex.tools.Util.isEmpty(skuList)) {
			for (AttributeRequest item : skuList) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item, result, "assignedLicenses");
			}
		}

		if (otherMails != null) {
			setOtherMail(nativeIdentifier, otherMails, true, result);
		}
		if(null!=managerAttributeRequest){
			handlingManagerAttribute(managerAttributeRequest,result,nativeIdentifier);
		}
		
		if(null !=exoAttributes || this.getPossibleDistributionGroups()!=null) {
			// On create, Exchange attributes and distribution groups are not provisioned. Every
			// such request shares one failed result, and the same error is added to the overall
			// result.
			if("create".equals(this.getOperation())) {				
				if(!branobex.tools.Util.isEmpty(this.getPossibleDistributionGroups())) {					
					exoAttributes = exoAttributes!=null?exoAttributes:new ArrayList<AttributeRequest>();
					exoAttributes.addAll(this.getPossibleDistributionGroups().keySet());
				}
				
				String errMsg = "Exchange Attribute / Shared Mailbox / Distribution and Mail-Enabled Security Group provisioning is only applicable during Update ";
				ProvisioningResult itemResult = new ProvisioningResult();
				itemResult.setStatus("failed");
				itemResult.addError(errMsg);
				result.addError(errMsg);
				for(AttributeRequest req : branobex.tools.Util.safeIterable(exoAttributes)) {
					req.setResult(itemResult);
				}
			}else {
				updateEXOAttributes(exoAttributes, nativeIdentifier,result);
			}
		}

		if(null!= azureRoleAssignmentRequest && !branobex.tools.Util.isEmpty(azureRoleAssignmentRequest)) {
			handlingAzureRoleAssignmentAttribute(azureRoleAssignmentRequest,result,nativeIdentifier);
		}
		return result;

	}
	
	/**
	 * This service uses a token for the resource management API, not Microsoft Graph.
	 */
	public void handlingAzureRoleAssignmentAttribute(List<AttributeRequest> azureRoleAssignmentRequest,ProvisioningResult result,String nativeIdentifier) throws Exception {
		AzureRoleAssignmentService azureRoleAssignmentService = new AzureRoleAssignmentService(
				new HttpRequestExecutor(new AzureTokenService(this, AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API)),
				null);
		azureRoleAssignmentService.setEndpointBaseURL(configDetails.getResourceBase(AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API.toString()));
		azureRoleAssignmentService.updateAzureRoleAssignment(azureRoleAssignmentRequest, nativeIdentifier,result);
	}

    public void updateEXOAttributes(List<ProvisioningPlan.AttributeRequest> attributeReqList, String nativeIdentity,
                                    ProvisioningResult provResult) {
        try{
            // The attribute list is re-read from the schema on every call.
            this.exoAttrList = getListOfEXOAttributeFromSchema(true);
            ExchangeOnlineRequestHandler exchangeOnlineAPIRequest = getExchangeOnlineRequestHandler(false);

        if(iqserviceRequestID != null ) {
            exchangeOnlineAPIRequest.setIqserviceRequestID(iqserviceRequestID);
        }

            exchangeOnlineAPIRequest.setMakeOneRequestPerExchangeAttr(this.configDetails.isMakeOneRequestPerExchangeAttr());
            if(getPossibleDistributionGroups()!=null){
                exchangeOnlineAPIRequest.setPossibleDLGroupsMap(this.getPossibleDistributionGroups());
            }
            // The membership and mailbox maps from the handler are kept on the connector for later
            // use.
            Map resMap = exchangeOnlineAPIRequest.perfromUpdate(attributeReqList, nativeIdentity, provResult);
            this.membershipData = (Map) resMap.get("membershipData");
            this.mailboxAttrData = (Map) resMap.get("mailBoxAttributesMap");

        }catch(Exception e){
            // Any failure is logged and recorded on the result instead of being thrown.
            logger.error(() -> "Error Occurred in updateEXOAttributes :", e);
            provResult.addError(e.getMessage());
        }
    }

    public void updateManager(String managerID, String nativeIdentifier, String actionType, ProvisioningResult provResult) throws Exception{
        logger.debug(() -> "Assigning Manager to the user");
        // Starts at 400 so that a request that is never sent or that throws falls into the error
        // branch.
        int statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
        String httpMethod  = "PUT";
        String manager = managerID;

        // The result starts as failed; only a 204 response below turns it into committed.
        provResult.setStatus(ProvisioningResult.STATUS_FAILED);

        // Only "Remove", in any case, sends DELETE; every other action, including null, sends PUT.
        if(null!= actionType && actionType.equalsIgnoreCase("Remove")){
            httpMethod = "DELETE";
        }

        // A manager id containing the "#EXT#" marker is treated as an external user and replaced
        // by its objectId before the request is built.
        if(managerID.contains("#EXT#")){
            // if manager is an external user, get objectId of the external user
            boolean b2bUserId = true;
            manager = getUserProperty(managerID,"objectId",b2bUserId);
        }

        RequestDetails uriDetails = getRequestDetails("updateManager", nativeIdentifier);
        StringBuffer requestBody = new StringBuffer();
        final Map jsonReqObject = new HashMap();
        RequestDetails requestDetails = getRequestDetails("updateManagerRequestURL", manager);

        // The body names the manager by reference: "@odata.id" when the Graph API is configured,
        // "url" otherwise.
        if(configDetails.getUseMSGraphAPI()) {
            jsonReqObject.put("@odata.id", requestDetails.getEndpoint());
        }else{
            jsonReqObject.put("url", requestDetails.getEndpoint());
        }

        try {
            if(!jsonReqObject.isEmpty()) {
                requestBody.append(JsonUtil.toJson(jsonReqObject));
                statusCode = executeProvisioningRequest(uriDetails.getEndpoint(), httpMethod, requestBody, false);
            }
        } catch (Exception e) {
            logger.error(() -> "Exception While Assigning Manager ", e);
            provResult.addError("Operation Failed :  "+e.getMessage());
        }

        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT){
            logger.debug(() ->
                    "Manager Attribute Assignment for user : " + nativeIdentifier + "completed"
            );
            provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

        }else if(statusCode == HttpURLConnection.HTTP_NOT_FOUND){
            String retrievedErrMsg = retrieveErrorMessage();

            // On this 404 the manager value is looked up by mail (or by userPrincipalName when it
            // carries "#EXT#"), and the update is re-run with the objectId found.
            if(retrievedErrMsg.contains("does not exist or one of its queried reference-property objects are not present")){
                String managerObjId = getUserProperty(manager,"objectId",true);
                if(provResult.getStatus() == ProvisioningResult.STATUS_FAILED){
                    try {
                        updateManager(managerObjId, nativeIdentifier, actionType, provResult);
                        provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                    }catch (Exception e){
                        final String errMsg = retrieveErrorMessage();
                        if(branobex.tools.Util.isNotNullOrEmpty(errMsg)){
                            logger.error(() -> errMsg);
                        }else{
                            logger.error(() -> "Update manager request failed with ",e);
                        }
                        throw e;
                    }
                }
            }
        }else{
            // Keeps the raw response body in responseErrorMsg before the error text is built.
            if(null!= httpResponse){
                this.responseErrorMsg = httpResponse.getResponse();
            }
            final String errorMsg = "Error occurred while setting 'Manager' value. ResponseCode: "+statusCode + " " + retrieveErrorMessage();
            logger.error(() -> errorMsg);
            provResult.addError(errorMsg);
        }
    }

    public void handlingManagerAttribute(ProvisioningPlan.AttributeRequest managerAttributeRequest, ProvisioningResult provisioningResult, String nativeIdentifier) throws Exception{
        if(null != managerAttributeRequest) {
            String op = managerAttributeRequest.getOperation().name();
            String managerID = (String) managerAttributeRequest.getValue();
            // An empty value or the literal "null" is rejected for Add and Remove.
            if ((branobex.tools.Util.isNullOrEmpty(managerID) || managerID.equalsIgnoreCase("null")) && (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Remove")) ) {
                provisioningResult.addError("Operation failed. Ensure that the Manager attribute and the User Object ID have valid values");
            } else {
                // An empty value on Set or Modify clears the manager: the current one is read and
                // removed with DELETE. A user with no manager needs no request and is committed
                // directly.
                if(branobex.tools.Util.isNullOrEmpty(managerID) && (op.equalsIgnoreCase("Set") || op.equalsIgnoreCase("Modify"))){
                    String responseManager = this.getUserProperty(nativeIdentifier,"manager", false );
                    if(null != responseManager){
                        this.updateManager(responseManager,nativeIdentifier,"Remove",provisioningResult);
                    }else{
                        provisioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                    }
                }else {
                    this.updateManager(managerID, nativeIdentifier, op, provisioningResult);
                }
            }

        }
    }

    public String getUserProperty(String nativeIdentifier, String propertyName, boolean b2bUser) throws Exception {
        String propertyValue = null;
        String urlEndpoint = null;
        nativeIdentifier = checkSpecialCharacter(nativeIdentifier, "'");
        if (b2bUser) {
            String filter = "mail";
            // External users are matched on userPrincipalName and URL-encoded, because a raw '#'
            // would start a URL fragment. All other ids are matched on mail.
            if (nativeIdentifier.contains("#EXT#")) {
                nativeIdentifier = URLEncoder.encode(nativeIdentifier, StandardCharsets.UTF_8.name());
                filter = "userPrincipalName";
            }
            RequestDetails uriDetails = getRequestDetails("getUserWithFilter", nativeIdentifier);
            // The endpoint template carries a "<Filter>" placeholder for the property to match on.
            urlEndpoint = uriDetails.getEndpoint().replace("<Filter>",filter);
        } else {
            urlEndpoint = getBaseUrl(nativeIdentifier,false);
        }

        try {
            processReadRequest(urlEndpoint);
            Map tempObjectMap = new HashMap(this._jsonObject);
            if (tempObjectMap == null || tempObjectMap.size() < 1) {
                final String logMsg = "Object " + nativeIdentifier + " not found";
                logger.error(() -> logMsg);
                throw new ObjectNotFoundException(logMsg);
            }
            List accList = null;
            // A filtered query returns its matches as a "value" list; the first match is used.
            if (b2bUser) {
                if(!branobex.tools.Util.isEmpty((List) tempObjectMap.get("value"))) {
                    tempObjectMap = (Map) ((List) tempObjectMap.get("value")).get(0);
                }else{
                    String msg = "Object " + nativeIdentifier + " not found";
                    throw(new ObjectNotFoundException(msg));
                }
            }
            // An absent property leaves the result null rather than throwing.
            if(tempObjectMap.containsKey(propertyName)) {
                // The manager comes back as a nested object, so its objectId is returned instead
                // of the object.
                if("manager".equalsIgnoreCase(propertyName)){
                    Map managerObject = (Map) tempObjectMap.get(propertyName);
                    propertyValue = (String) managerObject.get("objectId");
                }else {
                    propertyValue = (String) tempObjectMap.get(propertyName);
                }
            }
        } catch (ObjectNotFoundException onfe) {
            // rethrowing the exception as-is
            throw onfe;
        } catch (Exception e) {
            logger.error(() -> "Exception while fetching User properties ", e);
            throw new Exception("Exception while fetching User properties " + " " + e.getMessage());
        }

        return propertyValue;
    }

    public List<ProvisioningPlan.AttributeRequest> executeFailedPlans(String nativeIdentifier, ProvisioningResult updatePlanResult, List<ProvisioningPlan.AttributeRequest> assignedPlans) throws Exception {
        List<ProvisioningPlan.AttributeRequest> servicePlans = null;
        for (int i = assignedPlans.size() - 1; i >= 0; i--) {
            // Each item gets a fresh result that starts committed, so only errors from this retry
            // count.
            final ProvisioningResult result = new ProvisioningResult();
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            ProvisioningPlan.AttributeRequest item = assignedPlans.get(i);
            handleEntitlementReq(null, nativeIdentifier, item, result, "assignedPlans");
            // Items whose own first error says they depend on a service plan are collected and
            // returned to the caller.
            if (!branobex.tools.Util.isEmpty(item.getResult().getErrors())
                    && ((Message) item.getResult().getErrors().get(0)).getMessage().contains("depends on the service plan")) {
                // The list is created lazily, so null is returned when no item has that
                // dependency.
                if(branobex.tools.Util.isEmpty(servicePlans)){
                    servicePlans = new ArrayList<>();
                }
                servicePlans.add(item);
            }
            // When the retry succeeds, dependency errors naming this item's value are dropped from
            // the plan result. All other errors are re-added as text.
            if (result.getErrors()==null
                    || (result.getErrors()!=null && result.getErrors().isEmpty())) {
                List<Message> planResError = new ArrayList<>();
                planResError = updatePlanResult.getErrors();
                updatePlanResult.setErrors(null);
                for (Message planResErr : planResError) {
                    String error = planResErr.toString();
                    if(!(error.contains(item.getValue().toString()) && error.contains("depends on the service plan"))) {
                        updatePlanResult.addError(error);
                    }
                }
            }
        }
        return servicePlans;
    }


	/**
	 * @param nativeIdentifier (String) native Identity
	 * @param items (List<AttributeRequest>) items which are requested for provisioning
	 * @param req (AbstractRequest) The request 
	 * @return Provisioning result showing the success or failure of operation
	 * @description updateGroup method modifies the details of existing group
	 */
	public ProvisioningResult updateGroup(String nativeIdentifier, List<AttributeRequest> items, AbstractRequest req) throws IOException, Exception {

		if(Util.isNullOrEmpty(nativeIdentifier)) {
			throw new ConnectorException("Operation failed. Native identity is empty or null");
		}
		
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		String objectUrl = getRequestDetails("updateGroup", nativeIdentifier).getEndpoint();
		StringBuffer params = new StringBuffer();
		Map<String, Object> jsonReqObject = new HashMap<>();
		List<AttributeRequest> owners = new ArrayList<>();
		List<AttributeRequest> nativeGroupAttributes =  new ArrayList<>();
		List<AttributeRequest> exoGrpAttributes =  new ArrayList<>();
		AttributeRequest teamsAttribute = null;
		boolean ownerPresent = false;
		boolean createTeam = false;
		boolean addOwnerAsMember = false; 
		boolean isAssignableToRole = false;
		boolean azurePIMMembershipAssignment = false;
		boolean azureADPIMMembershipAssignment = false;
		
		String reqType = "POST";
		int responseCode;

		// Each special attribute is routed and skipped with continue, so only the remaining
		// attributes reach the PATCH body.
		for(AttributeRequest item : items) {
			Object itemValue = item.getValue();
			
			if("memberOf".equalsIgnoreCase(item.getName())) {
				ProvisioningResult res = new ProvisioningResult();
				res.setStatus(ProvisioningResult.STATUS_FAILED);
				res.addError("Provisioning operation to modify MemberOf attribute of groups is not supported");
				item.setResult(res);
				continue;
			}
			else if("owners".equalsIgnoreCase(item.getName())) {
				owners.add(item);
				ownerPresent = true;
				continue;
			}
			else if("teamsEnabled".equalsIgnoreCase(item.getName())) {
				teamsAttribute = item;
				// The value must be a Boolean, because the cast unboxes it.
				createTeam = (boolean) itemValue;
				continue;
			}
			else if("addOwnerAsMember".equalsIgnoreCase(item.getName())) {
				addOwnerAsMember =(boolean) itemValue;
				continue;
			} 
			else if (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(item.getName())){
				azurePIMMembershipAssignment=true;
				continue;
			}
			else if (AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(item.getName())){
				azureADPIMMembershipAssignment=true;
				continue;
			} 
			else if (item.getName().startsWith("EXO_")){
				exoGrpAttributes.add(item);
				continue;
			}
			
				
			// Null values and names in excludeAttributeList are left out without setting any item
			// result.
			if(null != itemValue && !excludeAttributeList.contains(item.getName())){
				jsonReqObject.put(item.getName(), itemValue);
				nativeGroupAttributes.add(item);
			}

		}

		// Stays 0 when nothing is PATCHed, so the check below then always runs.
		responseCode = 0;
		// This local shadows the field of the same name, which this method leaves unchanged.
		String responseErrorMsg = null;

		if(!jsonReqObject.isEmpty()) {
			params.append(JsonUtil.toJson(jsonReqObject));
			responseCode = processRequest(objectUrl, "PATCH", params, false);
		}

		// 204 means the PATCH succeeded. EXO_ attributes cannot go through the PATCH, so they
		// force this branch too.
		if(responseCode != 204 || !exoGrpAttributes.isEmpty()) {
			
			responseErrorMsg = retrieveErrorMessage();			
			
			// Hands the whole request to the Exchange Online handler and returns at once, so
			// owners, Teams and PIM are not processed here.
			if((BAD_REQUEST_RESPONSE_CODE == responseCode && isDistributionGroupErrorMessage(responseErrorMsg) && getDistributionGroupSupportEnablementStatus()) || (jsonReqObject.isEmpty() && !exoGrpAttributes.isEmpty())){
				// Add all the extended attribute requests to the json object
				jsonReqObject.put("owners", owners);
				jsonReqObject.put("addOwnerAsMember", addOwnerAsMember);
				jsonReqObject.put("exoGrpAttributes", exoGrpAttributes);
				return updateDistributionGroupUsingExchangeOnlineRequestHandler(jsonReqObject, items, nativeIdentifier);				
			}else {

				ProvisioningResult res = new ProvisioningResult();
				String errorMsg ="Response Code - "+responseCode + " Error - "+ responseErrorMsg;
				res.setStatus(ProvisioningResult.STATUS_FAILED);
				res.addError(errorMsg);

				// When nothing was PATCHed this list is empty, so only the logging and the
				// not-found checks below take effect.
				for(AttributeRequest item : nativeGroupAttributes) {
					item.setResult(res);
				}
				
				logger.error(() -> errorMsg);
				
				// Only these not-found cases throw. Any other failure falls through and the
				// remaining steps still run.
				if(errorMsg.contains("Invalid object identifier")) {
					throw new ObjectNotFoundException();
				}else if(responseCode == 404) {//Object Not Found
					throw new ObjectNotFoundException(errorMsg);
				}

			}
		}
		if(ownerPresent ) {
			List<String> errorMessagesList = new ArrayList();
			boolean isDistributionGroup=false;
			for(ProvisioningPlan.AttributeRequest item : owners) {
				try {
					ProvisioningResult ownerResult = manageGroupOwners(item, nativeIdentifier);
					// Stops at the first distribution-group error. Owners handled earlier in this
					// loop keep the results already set on them.
					if ((getDistributionGroupSupportEnablementStatus()) && (checkIfItemErrorsContainDistributionGroupError(ownerResult.getErrors()))){
						isDistributionGroup=true;
						break;
					} else {
						item.setResult(ownerResult);
						// The owner is added as a member only when adding them was committed, and
						// never on Remove.
						if(addOwnerAsMember && "committed".equalsIgnoreCase(ownerResult.getStatus()) && !item.getOperation().equals(ProvisioningPlan.Operation.Remove))
							addGroupMember(item,nativeIdentifier,ownerResult);// Add the owner as group member
					}
				}
				catch(Exception e) {
					ProvisioningResult itemResult = new ProvisioningResult();
					itemResult.addError("Add/Remove owner failed : "+e.getMessage());
					item.setResult(itemResult);
				}
			}
			// The Exchange Online handler then receives every item, including owners already
			// handled above.
			if (isDistributionGroup && (getDistributionGroupSupportEnablementStatus())){
				// Add all the extended attribute requests to the json object
				jsonReqObject.put("owners", owners);
				jsonReqObject.put("addOwnerAsMember", addOwnerAsMember);
				jsonReqObject.put("exoGrpAttributes", exoGrpAttributes);
				
				return updateDistributionGroupUsingExchangeOnlineRequestHandler(jsonReqObject, items, nativeIdentifier);		
			}
		}

		if(createTeam ){
			if(ownerPresent) {
				// Waits 15 seconds after owner changes before the team is created, and registers
				// "Team owner not found" as an error to retry.
				Thread.sleep(15000);
				configDetails.addProvisioningRetryError("Team owner not found");
			}
			ProvisioningResult teamsAttributeResult = createTeamForO365Group(nativeIdentifier,new StringBuffer(configDetails.getTeamsConfiguration()));

			// Not null here, because createTeam is only set from this item.
			teamsAttribute.setResult(teamsAttributeResult);
		}else if(teamsAttribute != null) {
			// teamsEnabled=false cannot switch Teams off, so the item is failed.
			ProvisioningResult res = new ProvisioningResult();
			res.setStatus(ProvisioningResult.STATUS_FAILED);
			res.addError("Teams can not be deactivated . To deactivate Teams delete Office 365 group. ");
			teamsAttribute.setResult(res);
		}
		
		//Azure PIM Handled Here
		
		if ((isPIMUseAllowed(configDetails)) && ((azurePIMMembershipAssignment) || (azureADPIMMembershipAssignment))){
			List<AttributeRequest> removeRequestsList = new ArrayList();
			List<AttributeRequest> setRequestsList = new ArrayList();          
			Map<String,Object> fetchedObjectMap = Collections.EMPTY_MAP;
            AbstractRequest newRequest = req.cloneRequest();
            // Current PIM values are read from the database only when some attribute request is a
            // Set.
            boolean fetchPIMAttributesfromDatabase = false;
            for (AttributeRequest attrRequest : Util.safeIterable(req.getAttributeRequests())) {
                if (attrRequest != null && attrRequest.getOp().equals(Operation.Set)) {
                	fetchPIMAttributesfromDatabase = true;
                	break;
                }
            }
            if (fetchPIMAttributesfromDatabase)
				fetchedObjectMap = getPIMAttributesFromIIQDatabase(nativeIdentifier);
            // Works on the clone, so req keeps its original requests. Each PIM Set is replaced by
            // the request buildPIMRequest derives from it, when it returns one.
            for (AttributeRequest attrRequest : Util.safeIterable(newRequest.getAttributeRequests())) {
               
                if (attrRequest != null && (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(attrRequest.getName()) || AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(attrRequest.getName()))) {
                    if (Operation.Set.equals(attrRequest.getOp())) {
                        AttributeRequest removeRequest = buildPIMRequest(attrRequest, nativeIdentifier, fetchedObjectMap);
                        if (removeRequest != null) {
                            removeRequestsList.add(removeRequest);
                        }
                    }
                    if (Operation.Set.equals(attrRequest.getOp())) {
                        setRequestsList.add(attrRequest);
                    }
                }
            }
            if (!removeRequestsList.isEmpty()) {
                newRequest.addAll(removeRequestsList);
            }
            if (!setRequestsList.isEmpty()) {
                for (AttributeRequest setReq : setRequestsList) {
                    // The Sets are removed after the loop, so the clone's request list is not
                    // changed while it is being iterated.
                    newRequest.remove(setReq);
                }
            }
	        String LogPlan = newRequest.toXml();
            logger.info(()->{
                String loggedText = "Updated Provisioning Request for PIM Attributes: \n" + LogPlan;
                return loggedText;
            });
			if (azurePIMMembershipAssignment){
				AzurePIMRoleAssignmentService service = AzureServiceFactory.getAzurePIMMembershipService(this);
				try{
					req.setResult(service.provision(newRequest, nativeIdentifier));
				} finally{
					service.close();
				}
			}
			// If both PIM kinds are present, this result replaces the one set just above.
			if (azureADPIMMembershipAssignment){
				AzureADPIMRoleAssignmentService service = AzureServiceFactory.getAzureADPIMMembershipService(this);
				try{
					req.setResult(service.provision(newRequest, nativeIdentifier));
				} finally{
					service.close();
				}
			}
		// Copies the per-attribute results from the clone back onto req.
		AzureUtils.setAttributeRequestResults(req,newRequest);
		}

		// After owner changes the group is re-read, and committed PIM values are laid over it so
		// the returned object shows them.
		if(ownerPresent){
			ResourceObject object = new ResourceObject();
			Map options = new HashMap<String, Object>();
			options.put("operation", "create");

			object = getObject("group", nativeIdentifier, options);
			if ((azurePIMMembershipAssignment) || (azureADPIMMembershipAssignment)){
				for (AttributeRequest attrRequest : Util.safeIterable(req.getAttributeRequests())) {
					if (((attrRequest != null && AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(attrRequest.getName()) || AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(attrRequest.getName())) && (ProvisioningResult.STATUS_COMMITTED.equals(attrRequest.getResult().getStatus())))) {
						object.setAttribute(attrRequest.getName(), attrRequest.getValue());
					}
				}
			}
			result.setObject(object);
		}
		return result;

	}

    /**
     * A null or empty native identity is rejected before any request. A 404 surfaces as
     * ObjectNotFoundException. Only 204 counts as success; any other code fails unless the retry
     * check accepts it.
     */
    public ProvisioningResult delete(ProvisioningPlan.AbstractRequest req) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException
    {
        ProvisioningResult result;
        RequestDetails apiRequest = null;

        logger.debug(() -> "Inside delete");
        String nativeIdentifier = req.getNativeIdentity();

        // User can't delete with null/empty native identity
        if (branobex.tools.Util.isNullOrEmpty(nativeIdentifier)) {
            logger.error(() -> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
            //Delete a User/Group from Azure
            if (_objectType.equalsIgnoreCase(Connector.TYPE_ACCOUNT)) {

                // Service principal as account: deleted only when the feature flag allows it
                if (AzureUtils.isNativeIDSPN(nativeIdentifier)) {
                    if (!isSPNFeatureFlagEnabled()) {
                        logger.error(() -> "Delete operation can not be performed for service principal as feature flag"
                                + " CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false");
                        // A new result replaces the committed one, so the caller sees FAILED with
                        // one error. It is both set on the request and returned.
                        result = new ProvisioningResult();
                        result.setStatus(ProvisioningResult.STATUS_FAILED);
                        result.addError("Delete operation can not be performed for service principal");
                        req.setResult(result);
                        return result;
                    }
                    AzureSPNWriteService azureSPNWriteService = new AzureSPNWriteService(this, configDetails);
                    AzureTokenService azureTokenService = new AzureTokenService(this,
                            AzureConstants.RessourceAPI.MS_GRAPH_API);
                    HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
                    // The executor is closed even if deleteSPN throws. The outer finally still
                    // calls close() after this return.
                    try {
                        return azureSPNWriteService.deleteSPN(req, nativeIdentifier, httpRequestExecutor);
                    }
                    finally {
                        httpRequestExecutor.close();
                    }
                }
                apiRequest = getRequestDetails("deleteAccount", nativeIdentifier);
            }
            else if (_objectType.equalsIgnoreCase(Connector.TYPE_GROUP))
                apiRequest = getRequestDetails("deleteGroup", nativeIdentifier);

            int responseCode = executeProvisioningRequest(apiRequest.getEndpoint(), "DELETE", null, false);

            // 404 is checked before the 204 test so callers can tell a missing object apart from a
            // failed delete.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                throw new ObjectNotFoundException();
            // Any code other than 204 goes to the error path, including other 2xx codes.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                String responseMsg = retrieveErrorMessage();

                if (_objectType.equalsIgnoreCase(Connector.TYPE_GROUP) &&
                        getDistributionGroupSupportEnablementStatus() &&
                        isDistributionGroupErrorMessage(responseMsg)) {
                    // For a group that Graph refuses to delete as a distribution group, the
                    // Exchange Online handler's reply replaces the error. Only a case-insensitive
                    // "success" clears it.
                    responseMsg = deleteDistributionGroupExchangeOnlineRequestHandler(nativeIdentifier);
                }
                if(!"success".equalsIgnoreCase(responseMsg)) {
                    String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - . " + responseMsg;
                    logger.error(() -> errorMsg);
                    throw new ConnectorException(errorMsg);
                }
            }
        }
        catch(ObjectNotFoundException e) {
            logger.error(() -> "Object was not found", e);
            throw e;
        }
        catch(Exception e) {
            String message = getExceptionMessage(e);
            logger.error(() -> "Exception occurred.  " + message, e);

            //Check if retry
            if (shouldRetry(e, message, result)) {
                req.setResult(result);
                return result;
            } else
                throw new ConnectorException("Exception occurred.  Error message - " + message);
        }
        finally {
            // Runs on every path, including the service principal return and the retry return.
            close();
        }

        return result;
    }

    /**
     * A service principal account is enabled through the service principal service. Everything
     * else goes through enableDisable.
     */
    public ProvisioningResult enable(ProvisioningPlan.AbstractRequest req) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        String nativeIdentifier = req.getNativeIdentity();

        if (Connector.TYPE_ACCOUNT.equals(_objectType) && AzureUtils.isNativeIDSPN(nativeIdentifier)) {
            if (!isSPNFeatureFlagEnabled()) {
                logger.error(() -> "Enable operation can not be performed for service principal as feature flag"
                            + " CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false");
                result = new ProvisioningResult();
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError("Enable operation can not be performed for service principal");
                req.setResult(result);
                return result;
            }
            AzureSPNWriteService azureSPNWriteService = new AzureSPNWriteService(this, configDetails);
            AzureTokenService azureTokenService = new AzureTokenService(this,
                    AzureConstants.RessourceAPI.MS_GRAPH_API);
            HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
            try {
                return azureSPNWriteService.enableDisableSPN(nativeIdentifier, req, httpRequestExecutor,true);
            }
            finally {
                httpRequestExecutor.close();
            }
        } else {
            return enableDisable(req,nativeIdentifier,true);
        }

    }

    /**
     * Mirrors enable, passing false as the target status.
     */
    public ProvisioningResult disable(ProvisioningPlan.AbstractRequest req) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        String nativeIdentifier = req.getNativeIdentity();

        if (Connector.TYPE_ACCOUNT.equals(_objectType) && AzureUtils.isNativeIDSPN(nativeIdentifier)) {
            if (!isSPNFeatureFlagEnabled()) {
                logger.error(() -> "Disable operation can not be performed for service principal as feature flag"
                            + " CON_AZURE_MANAGE_SPN_AS_ACCOUNTS is false");
                result = new ProvisioningResult();
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError("Disable operation can not be performed for service principal");
                req.setResult(result);
                return result;
            }
            AzureSPNWriteService azureSPNWriteService = new AzureSPNWriteService(this, configDetails);
            AzureTokenService azureTokenService = new AzureTokenService(this,
                    AzureConstants.RessourceAPI.MS_GRAPH_API);
            HttpRequestExecutor httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
            try {
                return azureSPNWriteService.enableDisableSPN(nativeIdentifier, req, httpRequestExecutor,false);
            }
            finally {
                httpRequestExecutor.close();
            }
        } else {
            return enableDisable(req,nativeIdentifier,false);
        }
    }


    /**
     * Reads the current object first. For accounts, the status change is sent only when
     * accountEnabled differs from the requested value, so repeating a request sends no second
     * change. Any attribute requests are then applied and their result is returned.
     */
    public ProvisioningResult enableDisable(ProvisioningPlan.AbstractRequest req, String nativeIdentifier, boolean status) throws Exception {
        // User can't enable/ disable  with null/empty native identity
        if (branobex.tools.Util.isNullOrEmpty(nativeIdentifier)) {
            logger.error(() -> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        // Called before the read so the request below has its setup.
        initialize();

        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
           RequestDetails apiRequest = getRequestDetails("enableDisable", nativeIdentifier);
           processReadRequest(apiRequest.getEndpoint());
           // Later steps work on a copy of the fetched object.
           Map fetchedObjectMap = new HashMap(_jsonObject);
           if( Connector.TYPE_ACCOUNT.equals(_objectType) ) {
                Boolean currentStatus = (Boolean) fetchedObjectMap.get("accountEnabled");
                if (status != currentStatus) {
                    //Enable/disable account in azure systems based on incoming request and current status.
                    AzureADConnector.this.changeStatus(nativeIdentifier, status);
                }
           }
           List attributeReq = req.getAttributeRequests();
           if (!branobex.tools.Util.isEmpty(attributeReq)) {
               // The update result replaces the committed result built above.
               result = update(req, attributeReq);
           }
        }
        catch (IOException e) {
            // The raw response body is captured before the message is built.
            if(httpResponse != null)
               responseErrorMsg = httpResponse.getResponse();
            String message = retrieveErrorMessage();
            logger.error(() -> "Exception occurred.  " + message, e);

            //Check if retry
            if (shouldRetry(e, message, result)) {
                req.setResult(result);
                return result;
            } else
                throw new ConnectorException("Exception occurred.  Error message - " + message);
        }
        catch(ObjectNotFoundException e) {
            logger.error(() -> "Object was not found", e);
            throw e;
        }
        catch(Exception e) {
            String message = getExceptionMessage(e);
            logger.error(() -> "Exception occurred.  " + message, e);

            //Check if retry
            if (shouldRetry(e, message, result)) {
                req.setResult(result);
                return result;
            } else
                throw new ConnectorException("Exception occurred.  Error message - " + message);
        }
        finally {
            // Runs after every outcome, including the retry return.
            close();
        }

        return result;
    }

    /**
     * This method is used to enable or disable the user
     *
     * @param identity nativeIdentifier
     * @param status   True or False
     * @throws Exception
     */
    void changeStatus(String identity, boolean status) throws IOException, Exception {
        initialize();
        String apiOperation = "enableDisable";
        RequestDetails apiRequest = getRequestDetails(apiOperation, identity);
        StringBuffer paramBuffer = new StringBuffer();
        Map reqObject = new HashMap();
        reqObject.put("accountEnabled", status);
        paramBuffer.append(JsonUtil.toJson(reqObject));
        int responseCode = executeProvisioningRequest(apiRequest.getEndpoint(), "PATCH", paramBuffer, false);
        // Only 204 counts as success; 404 is reported separately as a missing object.
        if (responseCode == 404) throw new ObjectNotFoundException();
        if (responseCode != 204) {
            // The response body is stored in responseErrorMsg before the error message is built.
            if (httpResponse != null) {
                responseErrorMsg = httpResponse.getResponse();
            }
            String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - " + retrieveErrorMessage();
            logger.error(() -> errorMsg);
            throw new ConnectorException(errorMsg);
        }
    }

    public ProvisioningResult setPassword(String id, ProvisioningPlan.AttributeRequest req) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        if (branobex.tools.Util.isNullOrEmpty(id)) {
            logger.error(() -> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        // An empty password is recorded as a failure on req's own result, and the caller receives
        // null rather than a result.
        if (branobex.tools.Util.isNullOrEmpty((String) req.getValue())) {
            String errormsg = "Password cannot be null or empty";
            logger.error(() -> errormsg);
            result.addError(errormsg);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            req.setResult(result);
            return null;
        }
        try {
            initialize();
            boolean forceChangePassword = false;
            // A forced change applies if the request sets preExpire or the connector flag is true;
            // a null flag counts as false.
            if ((req.getBoolean("preExpire")) || (_forceChangePwdNextLogOn != null && _forceChangePwdNextLogOn))
                forceChangePassword = true;
            RequestDetails req1 = getRequestDetails("changePassword", id);
            String objectURL = req1.getEndpoint();
            StringBuffer paramBuffer = new StringBuffer();
            Map passwordProfileObject = new HashMap();
            Map reqObject = new HashMap();
            reqObject.put("password", req.getValue());
            // The Graph API and the older API name this property differently.
            if (configDetails.getUseMSGraphAPI())
                reqObject.put("forceChangePasswordNextSignIn", forceChangePassword);
            else
                reqObject.put("forceChangePasswordNextLogin", forceChangePassword);
            // The body is nested: {"passwordProfile":{"password":...,"forceChange...":...}}.
            passwordProfileObject.put("passwordProfile", reqObject);
            paramBuffer.append(JsonUtil.toJson(passwordProfileObject));

            int responseCode = executeProvisioningRequest(objectURL, "PATCH", paramBuffer, false);
            // The ObjectNotFoundException catch comes before the generic Exception catch, so a 404
            // reaches the caller unwrapped rather than as a ConnectorException.
            if (responseCode == 404) throw new ObjectNotFoundException();
            if (responseCode != 204) {
                if (httpResponse != null)
                    responseErrorMsg = httpResponse.getResponse();
                String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - " + retrieveErrorMessage();
                logger.error(() -> errorMsg);
                throw new ConnectorException(errorMsg);
            }
            return result;
        } catch (IOException e) {
            if (httpResponse != null)
                responseErrorMsg = httpResponse.getResponse();
            String message = retrieveErrorMessage();
            logger.error(() -> "IOException occurred.  " + message, e);
            // When shouldRetry accepts the error, the result is returned instead of throwing.
            if (shouldRetry(e, message, result))
                return result;
            throw new ConnectorException("IOException occurred.  Error message - " + message);
        } catch (ObjectNotFoundException e) {
            logger.error(() -> "Object was not found", e);
            throw e;
        } catch (Exception e) {
            String message = getExceptionMessage(e);
            logger.error(() -> "Exception occurred.  " + message, e);
            if (shouldRetry(e, message, result))
                return result;
            throw new ConnectorException("Exception occurred.  Error message - " + message);
        }
    }

     /*This method is to include rules */
    private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
        // A present key with a null value only logs a warning; an absent key does nothing.
        if (getAttributes().containsKey("nativeRules")) {
            if (null != getAttributes().get("nativeRules")) {
                String strOperation = "";
                // Enable, disable and unlock share the modify rules. For example, "enable" selects
                // rule_type_before_modify and rule_type_after_modify.
                if (operation.equalsIgnoreCase("disable") || operation.equalsIgnoreCase("enable") || operation.equalsIgnoreCase("unlock"))
                    strOperation = "modify";
                else strOperation = operation;
                String strPreScriptType = "rule_type_before_" + strOperation;
                String strPostScriptType = "rule_type_after_" + strOperation;

                // nativeRules must hold an ArrayList of rule names; names with no Rule object are
                // skipped.
                for (Object strRuleName : (ArrayList) getAttributes().get("nativeRules")) {
                    Rule ruleObj = (Rule) this.getConnectorServices().getObject(Rule.class, (String) strRuleName);
                    if (ruleObj != null) {
                        Rule rule = (Rule) this.getConnectorServices().deepCopy(ruleObj);
                        Rule.Type ruleType = rule.getType();
                        // The stored password is decrypted and re-encoded on the copy returned by
                        // deepCopy, not on ruleObj.
                        String password = (String) rule.getAttributeValue("password");
                        if (password != null)
                            rule.setAttribute("password", RPCService.encode(this.getConnectorServices().decrypt(password)));
                        // Several rules of the same type overwrite each other, so the last
                        // matching name in nativeRules wins.
                        if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
                            Data.put("preScript", rule);
                        } else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType))
                            Data.put("postScript", rule);
                    }
                }
                Map app = new HashMap();
                app = EncodePasswords();
                Data.put("Application", app);
            } else {
                logger.warn(() -> "Value is missing for nativeRules key in application/source, Please configure appropriate value for it.");
            }
        }
    }

    private static String getSkipToken(String skipTokenString) {
        String s = "$skiptoken=";
        // The input must contain $skiptoken=; otherwise indexOf returns -1 and the cut starts at
        // index 10. For example, "x?$top=100&$skiptoken=abc&$filter=y" yields "abc".
        int skipTokensubstringIndex = skipTokenString.indexOf(s) + new String(s).length();
        skipTokenString = skipTokenString.substring(skipTokensubstringIndex);

        if (skipTokenString.contains("&$filter=")) {
            skipTokensubstringIndex = skipTokenString.indexOf("&$filter=");
            skipTokenString = skipTokenString.substring(0, skipTokensubstringIndex);
        }
        if (skipTokenString.contains("&$top=")) {
            skipTokensubstringIndex = skipTokenString.indexOf("&$top=");
            skipTokenString = skipTokenString.substring(0, skipTokensubstringIndex);
        }
        return skipTokenString;
    }

    private String getPartitionName(String operation, int i, int partitionCount, String _filter) {
        logger.debug(() -> "Inside getPartitionName");
        // i is zero-based, so i=0 with partitionCount 4 gives "partition 1 of 4".
        return capitalize(operation) + " partition " + (i + 1) + " of " + partitionCount + ". Filter = " + _filter;
    }

    private String getBaseUrl(String nativeIdentity, boolean getUserSkipPrincipalFilter) throws ConnectorException {
        String url = null;
        // An empty domain means the configuration was not loaded yet.
        if (branobex.tools.Util.isNullOrEmpty(configDetails.getDomain())) {
            initialize();
        }
        if (branobex.tools.Util.isNotNullOrEmpty(nativeIdentity)) {
            // UPN-style identities are URL-encoded before use in a path, e.g. '@' becomes "%40".
            if (AzureUtils.isUPNFormat(nativeIdentity)) {
                try {
                    nativeIdentity = URLEncoder.encode(nativeIdentity, StandardCharsets.UTF_8.name());
                    LoggingUtil.info(this.getClass(), "UPN nativeIdentity after encoding {0}", new Object[]{nativeIdentity});
                } catch (Exception e) {
                    throw new ConnectorException("Error Occurred while URL encoding the identity: " + nativeIdentity);
                }
            }
            // With the filter flag set, the account/group branches below are skipped. A null or
            // empty identity, or another object type, returns null.
            if (getUserSkipPrincipalFilter) {
                RequestDetails apiRequest = getRequestDetails("getUserWithFilter", nativeIdentity);
                url = apiRequest.getEndpoint().replace("<Filter>", "userPrincipalName");
            }
            // _objectType must be non-null here.
            if (!getUserSkipPrincipalFilter && _objectType.equalsIgnoreCase("account")) {
                url = getRequestDetails("getAccount", nativeIdentity).getEndpoint();
            } else if (!getUserSkipPrincipalFilter && _objectType.equalsIgnoreCase("group")) {
                url = getRequestDetails("getGroupObject", nativeIdentity).getEndpoint();
            }

        }
        return url;
    }

    private String checkSpecialCharacter(String id, String specialCharacter) {
        String returned;
        if (id.contains(specialCharacter)) {
            logger.info(() -> id + " has special character " + specialCharacter + " in the name. Adding escape character.");
            // Doubling the quote escapes it inside an OData string literal, e.g. O'Brien becomes
            // O''Brien.
            returned = id.replace(specialCharacter, specialCharacter + specialCharacter);
        } else {
            returned = id;
        }
        return returned;
    }

    private void constructGetObjectFilter(String _endpoint, String nidentityValue) {
        String filterString = null;
        nidentityValue = checkSpecialCharacter(nidentityValue, "'");
        if (_objectType.equalsIgnoreCase("group")) {
            // For example, "( mail eq 'a' )" is passed through prepareGroupFilter; other types
            // give "mail eq 'a'".
            filterString = "( " + _endpoint + " eq '" + nidentityValue + "' )";
            filterString = prepareGroupFilter(filterString);
        } else {
            filterString = _endpoint + " eq '" + nidentityValue + "'";
        }
        String searchString = getFilterStrings();
        if (branobex.tools.Util.isNotNullOrEmpty(searchString))
            filterString = filterString + " and ( " + searchString + " )";
        // If the result is empty, the previous _filter is kept.
        if (branobex.tools.Util.isNotNullOrEmpty(filterString)) _filter = filterString;
    }

	//Variable Declaration

	/**
	 * This method returns the configured user or group filter with AND/OR in lower case.
	 * @return search string, or null if no filter is configured
	 */
	private String getFilterStrings() {
		String scimSearchString = null;
		String filterType = "userFilters";
		//getting the filter from the configuration
		if (!_objectType.equalsIgnoreCase("account")) {
			filterType = "groupFilters";
		}
		if (getAttribute(filterType) != null) {
			scimSearchString = (String) getAttribute(filterType);
			// Only space-delimited upper-case AND/OR are lowered, so "And" or "AND(" stay
			// unchanged.
			scimSearchString = scimSearchString.replaceAll(" AND ", " and ");
			scimSearchString = scimSearchString.replaceAll(" OR ", " or ");
		}

		return scimSearchString;
	}

	/**
	 * This method converts the first character of string in upper case
	 */
	private String capitalize(String line) {
		// An empty string throws StringIndexOutOfBoundsException.
		return Character.toUpperCase(line.charAt(0)) + line.substring(1);
	}

	/**
	 * Helper method to call iQservice Rule
	 * @param userAttributes request data
	 * @param ruleType name of the rule
	 * @return response of the iQService
	 * @throws Exception
	 */
	public RpcResponse callIQService(Map<String,Object> userAttributes, String ruleType) throws Exception {
		// Get the service and execute rpc request to the iQService
		RPCService iqService = getService();
		// The rule named by ruleType runs through the "ScriptExecutor" handler with userAttributes
		// as its data.
		RpcRequest rpcRequest = new RpcRequest("ScriptExecutor", ruleType, userAttributes);
		RpcResponse iqResponse = iqService.execute(rpcRequest);
		return iqResponse;
	}

	/**
	 * This method will return the name of SKU.
	 * @param skuId plan id of license
	 * @return name of the SKU.
	 */
	public String getSkuName(String skuId) {
		String skuName = null;
		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for(Map<String,Object> singlePack : subscribedSkus) {
				// The first case-insensitive match wins. If nothing matches, the result is null.
				if(singlePack.get("skuId").toString().equalsIgnoreCase(skuId)) {
					skuName = (String) singlePack.get("skuPartNumber");
					break;
				}
			}
		}	
		return skuName;
	}

	/**
	 * This method will return the ID of SKU.
	 * @param skuName name of the SKU
	 * @return ID of the SKU.
	 */
	public String getSkuId(String skuName) {
		String skuId = null;
		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for(Map<String,Object> singlePack : subscribedSkus) {
				// The first case-insensitive match on skuPartNumber wins. If nothing matches, the
				// result is null.
				if(singlePack.get("skuPartNumber").toString().equalsIgnoreCase(skuName)) {
					skuId = (String) singlePack.get("skuId");
					break;
				}
			}
		}	
		return skuId;
	}

	/**
	 * This method will return the list of plan names.
	 * @param servicePlansAll Map of sku and plans objects
	 * @param servicePlanId plan id of license
	 * @param assignedLicenseId assigned sku id of account
	 * @param disabledLicenseWithSku Map of sku and disabled plans
	 * @param getPlanIds boolean variable to decide if ids or names should be returned
	 * @return "sku : plan" entries, as ids or names.
	 */
	public ArrayList<String> getPlanName(Map<String, String> servicePlansAll, String servicePlanId, String assignedLicenseId, Map<String, String> disabledLicenseWithSku, boolean getPlanIds) {
		String planName = null;
		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		ArrayList<String> planNames =  new ArrayList<String>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for(Map<String,Object> singlePack : subscribedSkus) {
				String skuId = singlePack.get("skuId").toString();
				// An empty assignedLicenseId matches every SKU present in servicePlansAll.
				// Otherwise, only the SKU with that ID matches, ignoring case.
				if (servicePlansAll.containsKey(skuId) && (!branobex.tools.Util.isNotNullOrEmpty(assignedLicenseId) || assignedLicenseId.equalsIgnoreCase(skuId)) ) {
					List<Map<String,String>> servicePlans = new ArrayList<Map<String,String>>();
					servicePlans = (List<Map<String, String>>) singlePack.get("servicePlans");
					for (Map<String, String> planObj : servicePlans) {
						String planId = planObj.get("servicePlanId").toString();
						String servicePlanName = planObj.get("servicePlanName").toString();
						if(planId.equalsIgnoreCase(servicePlanId)) {
							// A plan is left out only when disabledLicenseWithSku maps this plan
							// ID to this same SKU ID. A plan found under several SKUs gives one
							// entry per SKU.
							if(branobex.tools.Util.isEmpty(disabledLicenseWithSku) || 
									(!disabledLicenseWithSku.containsKey(planId)) || (!disabledLicenseWithSku.get(planId).equals(skuId))) {
								//return sku id and plan id instead of names if getPlanIds is true
								if(getPlanIds) {
									planName = skuId + " : " + planId;
								} else {
									planName = servicePlansAll.get(skuId) + " : " +servicePlanName;
								}
								planNames.add(planName);
							}
						}
					}
				}				
			}
		}	
		return planNames;
	}

	/**
	 * This method will return the list of subscribed skus
	 * @return list of skus
	 */
	public List<Map<String, Object>> getSubscribedSku() {
		List<Map<String, Object>> subscribedSkus = new ArrayList<>();
		// The cached list is used first, then the configured "subscribedSkus" attribute, and only
		// then a fresh load.
		if(!branobex.tools.Util.isEmpty(_licenseList)) {
			subscribedSkus = _licenseList;
		}
		else if(getAttribute("subscribedSkus")!=null) { 
			subscribedSkus = (List<Map<String, Object>>) getAttribute("subscribedSkus");
		}
		else {
			try {
				populateLicenseDetail();
				subscribedSkus = _licenseList;
			}
			catch(Exception e) {
				logger.error(() -> "Exception occurred while getting license details. ", e);
			}
		} 
		return subscribedSkus;
	}

	/**
	 * This method adds the attribute request to the JSON request object.
	 * @param item attribute request
	 * @param jsonReqObject request object
	 * @return Map
	 */
	public Map handleGenericAttribute(ProvisioningPlan.AttributeRequest item , Map jsonReqObject) throws ConnectorException
	{
		Map<String,Object> passwordObject = null;
		String name = item.getName();
		Object itemValue = item.getValue();
		// A request without a name leaves the JSON object unchanged.
		if (branobex.tools.Util.isNullOrEmpty(name)) {
			logger.info(() -> "AttributeRequest name is null or empty");
			return jsonReqObject;
		}
		if(name.equalsIgnoreCase("password"))
		{
			// A missing or empty password fails the whole request instead of being skipped.
			if(branobex.tools.Util.isNotNullOrEmpty((String) itemValue))
			{
				passwordObject = new HashMap<String,Object>();
				passwordObject.put("password", itemValue);
			}
			else {
				logger.error(() -> "Password can not be empty or null");
				throw new ConnectorException("Password can not be empty or null");
			}

		}
		else if(name.equalsIgnoreCase("displayName"))
		{
			if(branobex.tools.Util.isNotNullOrEmpty((String) itemValue))
			{
				jsonReqObject.put(name, itemValue);
			}
			else {
				logger.error(() -> "Display name can not be empty or null");
				throw new ConnectorException("Display name can not be empty or null");
			}

		}
		else if(name.equalsIgnoreCase("mailNickname"))
		{
			if(branobex.tools.Util.isNotNullOrEmpty((String) itemValue))
			{
				jsonReqObject.put(name, itemValue);
			}
			else {
				logger.error(() -> "Mail nickname can not be empty or null"); 
				throw new ConnectorException("Mail nickname can not be empty or null");
			}
		}
		else if(name.equalsIgnoreCase("userPrincipalName"))
		{
			if(branobex.tools.Util.isNotNullOrEmpty((String) itemValue))
			{
				jsonReqObject.put(name, itemValue);
			}
			else {
				logger.error(() -> "UserPrincipalName can not be empty or null");
				throw new ConnectorException("UserPrincipalName can not be empty or null");
			}
		}
		else if(name.equalsIgnoreCase("accountEnabled")) {
			// A value that is not a Boolean throws ClassCastException. A null value throws
			// NullPointerException on unboxing into the primitive field.
			_accountEnabled = (Boolean) itemValue;
			jsonReqObject.put(name, _accountEnabled);
		}
		else if(name.equalsIgnoreCase("forceChangePasswordNextLogin"))
		{	
			// A null value becomes false. The field keeps its value across calls, and line 297
			// reads it, so the flag reaches the password profile whether this request comes before
			// or after the password request.
			_forceChangePwdNextLogOn = (Boolean) itemValue != null ? (Boolean) itemValue : false;
			// If a password profile was already built, the flag is written into it. Otherwise,
			// only a Graph API create sends it as a top-level forceChangePasswordNextSignIn.
			if(jsonReqObject.containsKey("passwordProfile")) {
				Map<String,Object> passwordProfileObject = (Map<String,Object> ) jsonReqObject.get("passwordProfile");
				if(passwordProfileObject != null) {
					passwordProfileObject.put("forceChangePasswordNextLogin", _forceChangePwdNextLogOn);
					jsonReqObject.put("passwordProfile", passwordProfileObject);
				}
			} else if(configDetails.getUseMSGraphAPI() && ("create").equals(getOperation())) {
				jsonReqObject.put("forceChangePasswordNextSignIn", _forceChangePwdNextLogOn);
			}
		}
		else if(name.equalsIgnoreCase("usageLocation"))
		{
			if(branobex.tools.Util.isNotNullOrEmpty((String) itemValue))
			{
				String stringVal = itemValue.toString();				
				if (stringVal.contains(";")) {
					// Only the text after the first semicolon is kept, so "abc;XY" becomes "XY".
					// An empty value adds nothing.
					int index = stringVal.indexOf(";") + 1;
					itemValue = stringVal.substring (index);
				}
				jsonReqObject.put("usageLocation", itemValue);
			}
		}
		else if (name.equalsIgnoreCase("immutableId") || name.equalsIgnoreCase(accOldToNewAttributeMapping.get("immutableId"))) {
			if (itemValue != null && branobex.tools.Util.isNotNullOrEmpty(itemValue.toString())) {				
				// The immutable ID is only stored in the field and is never put into the request
				// object.
				_immutableID = (String) itemValue;
			} 

		}
		else if(name.equalsIgnoreCase("isFederatedDomain")) {
			_isFederatedDomain = (Boolean) itemValue;

		}
		else if (configDetails.getUseMSGraphAPI() && (name.equalsIgnoreCase(accOldToNewAttributeMapping.get("telephoneNumber"))
				|| name.equalsIgnoreCase("telephoneNumber"))) {	
			// Under the Graph API, a single String becomes a one-element list. Values that are not
			// Strings are dropped.
			if (itemValue instanceof String) {
				List<String> phoneList = new ArrayList();
				phoneList.add((String) itemValue);
				jsonReqObject.put(name, phoneList);
			}
		}
		else if (itemValue != null && !excludeAttributeList.contains(name)) {
			if (isComplexAttribute(itemValue.toString())) {
				if (itemValue instanceof String) {
					// A String that parses as JSON is sent as the parsed structure instead of as
					// text.
					jsonReqObject.put(name, AzureUtils.parseJsonString((String) itemValue));
				}
				
			} else {
				jsonReqObject.put(name, itemValue);
			}
		}
		// The profile is attached after the branch so it carries the current flag. It replaces any
		// passwordProfile already in the request.
		if (passwordObject != null) {
			passwordObject.put("forceChangePasswordNextLogin", _forceChangePwdNextLogOn);
			jsonReqObject.put("passwordProfile", passwordObject);
		}
		return jsonReqObject;
	} //End of handleGenericAttribute()

	/**
	 * This method checks whether the value can be parsed as JSON (complex attribute).
	 * @return boolean value
	 */
	private boolean isComplexAttribute(String itemValue) {
		boolean isComplexAttribute = false;
		try {
			Object complexItem = AzureUtils.parseJsonString(itemValue);
			// Any non-null parse result counts as complex. A parse exception means the value is
			// plain.
			if (complexItem != null) {
				isComplexAttribute = true;
			}
		} catch (Exception e) {
			isComplexAttribute = false;
		}

		return isComplexAttribute;
	}

	/**
	 * This method will generate a random immutable ID.
	 */
	private void generateImmutableID() throws Exception {
		try {
			String temp = UUID.randomUUID().toString();//Generate random string UUID
			if(branobex.tools.Util.isNotNullOrEmpty(temp)) {
				_immutableID = temp;//Save the generated Immutable ID
			}	  
		} catch(Exception e) {
			logger.error(() -> "Error occurred while generating immutableId", e);
			// Any failure is rethrown as a ConnectorException.
			throw new ConnectorException("Error occurred while generating immutableId. " + getExceptionMessage(e));
		}	

	}

    /**
     * Adds entitlement request to given account based on provided its type.
     *
     * @param updateAttributes modified attributes
     * @param nativeIdentifier id
     * @param item provisioning request
     * @param result provisioning result
     * @param attributeName attribute name
     * @throws Exception thrown when the provisioning error occurs
     */
    public void handleEntitlementReq(Map updateAttributes, String nativeIdentifier, AttributeRequest item, ProvisioningResult result, String attributeName) throws Exception {

        // One result object is shared by every value of the request. Errors and warnings from all
        // values therefore gather on the same item result.
        ProvisioningResult tempResult = new ProvisioningResult();
        tempResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
        String errorMsg = null;
        List<AttributeRequest> itemList = null;
        // A list value is split into one request per value, so each entitlement succeeds or fails
        // on its own.
        if (item.getValue() instanceof List) {
            List objectList = (List) item.getValue();
            itemList = handleListValue(objectList, item.getName(), item.getOperation());
        } else {
            itemList = new ArrayList<AttributeRequest>();
            itemList.add(item);
        }

        for (AttributeRequest temp : itemList) {

            if (attributeName.equalsIgnoreCase("groups")) {
                errorMsg = addRemoveEntitlement(updateAttributes, nativeIdentifier, temp, "group");
            } else if (attributeName.equalsIgnoreCase("roles")) {
                errorMsg = addRemoveEntitlement(updateAttributes, nativeIdentifier, temp, "role");
            } else if (attributeName.equalsIgnoreCase("servicePrincipals")) {
                errorMsg = addRemoveEntitlement(updateAttributes, nativeIdentifier, temp, "servicePrincipal");
            } else if (attributeName.equalsIgnoreCase("assignedLicenses")) {
                errorMsg = addRemoveSku(nativeIdentifier, temp);
            } else if (attributeName.equalsIgnoreCase("assignedPlans")) {
                errorMsg = addRemoveLicensePlan(nativeIdentifier, temp);
            }
            if (Util.isNotNullOrEmpty(errorMsg)) {
                // A distribution or mail-enabled group failure is only recorded for later
                // handling. The continue skips setting the item result and adding the error for
                // that value.
                if (attributeName.equalsIgnoreCase("groups") && getDistributionGroupSupportEnablementStatus()
                        && isDistributionGroupErrorMessage(errorMsg)) {
                    /*
                     If error caused due to addition of user to an distribution group or mail-enabled security group, then
                      add object details to the list of possible distribution groups here and not add to the result set
                    */
                    addToPossibleDistributionGroupsList(item, (String) temp.getValue());
                    continue;
                } else if (errorMsg.startsWith("WARN:")) {
                    tempResult.addWarning(errorMsg.substring("WARN:".length()));
                    errorMsg = null;
                } else {
                    tempResult.addError(errorMsg);
                    shouldRetry(null, errorMsg, tempResult);
                }
            }
            item.setResult(tempResult);
            result.addError(errorMsg);
        }
    }

    /**
     * Check provisioning errors has an distribution group error.
     *
     * @param itemErrors List containing provisioning errors
     * @return true has an distribution group error otherwise false
     */
    private boolean checkIfItemErrorsContainDistributionGroupError(List<Message> itemErrors) {

        boolean isDLError = false;
        // Stops at the first matching message. A null or empty list gives false.
        if (!Util.isEmpty(itemErrors)) {
            for (Message errMsg : itemErrors) {
                isDLError = isDistributionGroupErrorMessage(errMsg.toString());
                if (isDLError) {
                    //checked one error message is sufficient..
                    break;
                }
            }
        }
        return isDLError;
    }

    /**
     * Returns whether the error message states that the target group is a distribution group.
     *
     * @param errorMessage the error message string
     * @return whether the error message states that the target group is a distribution group.
     */
    private boolean isDistributionGroupErrorMessage(String errorMessage) {
        boolean isDLError = false;
        if (Util.isNotNullOrEmpty(errorMessage)) {
            // A configured error text replaces the built-in phrases completely, so only that text
            // is matched. A null or empty message is never treated as a distribution group error.
            if (Util.isNotNullOrEmpty(configDetails.getDistributionGroupError())) {
                isDLError = errorMessage.contains(configDetails.getDistributionGroupError());
            } else {
                isDLError = errorMessage.contains("mail-enabled security") || errorMessage.contains("distribution list");
            }
        }
        return isDLError;
    }

    /**
     * Sets otherMail value to user.
     *
     * @param nativeIdentifier native id
     * @param itemObject attribute request object
     * @param isModify if true, fetch the existing otherMail values and update accordingly
     * @param result provisioning result
     */
    private void setOtherMail(String nativeIdentifier, AttributeRequest itemObject, boolean isModify, ProvisioningResult result) {

        Object itemValue = itemObject.getValue();
        Operation op = itemObject.getOperation();
        List existingValue = null;
        List otherMails = new ArrayList();
        StringBuffer paramBuffer = new StringBuffer();
        try {
            String objectURL = getBaseUrl(nativeIdentifier, false);
            if (itemValue != null && itemValue instanceof String && Util.isNotNullOrEmpty(itemValue.toString())) {
                String stringVal = itemValue.toString();
                // A single string may hold several addresses separated by ';'. For example,
                // "a@x;b@x" becomes two entries.
                if (stringVal.contains(";")) {
                    String[] arrObj = stringVal.split(";");
                    otherMails.addAll(Arrays.asList(arrObj));
                } else {
                    otherMails.add(stringVal);
                }
            } else {
                // A value that is not a non-empty string is taken to already be a list of
                // addresses.
                otherMails = (List) itemValue;
            }
            // The PATCH body replaces the whole otherMails list, so on modify the current values
            // are read first and merged. processReadRequest fills _jsonObject, which is copied
            // before use.
            if (isModify) {
                processReadRequest(objectURL);
                Map fetchedObjectMap = new HashMap(_jsonObject);
                if (!Util.isEmpty(fetchedObjectMap) && fetchedObjectMap.containsKey("otherMails")) {
                    existingValue = (List) fetchedObjectMap.get("otherMails");
                }
            }

            // For Add, the existing values are appended after the requested ones, so the full list
            // is sent.
            if (op.equals(Operation.Add)) {

                if (!Util.isEmpty(existingValue)) {
                    otherMails.addAll(existingValue);
                }
            } else if (op.equals(Operation.Remove)) {

                // For Remove, each requested address is taken out of the current list and what
                // remains is sent. An address that is not present adds an error, but the PATCH is
                // still sent.
                if (!Util.isEmpty(existingValue)) {
                    for (String mail : (List<String>) otherMails) {

                        boolean found = false;
                        for (String strMail : (List<String>) existingValue) {
                            if (strMail.equalsIgnoreCase(mail)) {
                                found = true;
                            }
                            if (found) {
                                existingValue.remove(strMail);
                                break;
                            }
                        }
                        if (!found) {
                            result.addError("Existing otherMail list doesn't contain " + mail);
                        }
                    }
                    otherMails = existingValue;
                } else {
                    result.addError("Invalid operation, otherMails is not set for the user " + nativeIdentifier);
                    return;
                }
            }
            Map jsonObject = new HashMap();
            jsonObject.put("otherMails", otherMails);
            paramBuffer.append(JsonUtil.toJson(jsonObject));
            RequestDetails apiRequest = getRequestDetails("updateAccount", nativeIdentifier);
            int responseCode = executeProvisioningRequest(apiRequest.getEndpoint(), "PATCH", paramBuffer, false);
            // Only 204 counts as success. Any other code adds an error to the result instead of
            // throwing.
            if (responseCode != 204) {
                if (httpResponse != null) {
                    this.responseErrorMsg = httpResponse.getResponse();
                }
                String errorMsg = "Error occurred while setting 'otherMails' value. ResponseCode: " + responseCode + " "
                        + retrieveErrorMessage();
                logger.error(() -> {
                    return errorMsg;
                });
                result.addError(errorMsg);
            }
        } catch (Exception exp) {
            logger.error(() -> {
                return "Error occurred while setting 'otherMails'. ";
            }, exp);
            result.addError("Error occurred while setting 'otherMails. " + getExceptionMessage(exp));
        }
    }

    /**
     * Converts the list value of any attribute request to multiple attribute value requests.
     *
     * @param objectList list of values of a given attribute
     * @param name attribute name
     * @param op operation
     * @return List of attribute requests
     */
    private List<AttributeRequest> handleListValue(List<String> objectList, String name, Operation op) {

        List<AttributeRequest> listOfItem = new ArrayList<AttributeRequest>();
        for (String objValue : objectList) {

            // Null or empty values are dropped. An empty name yields an empty list, so no values
            // are provisioned.
            if (Util.isNotNullOrEmpty(objValue) && Util.isNotNullOrEmpty(name)) {
                AttributeRequest item = new AttributeRequest(name, op, objValue);
                listOfItem.add(item);
            }
        }
        return listOfItem;
    }

    /**
     * Function to convert any generic uuid formatx to GUID byte array format.
     *
     * @param uuid Standard UUID object
     * @return 16 bytes GUID byte array
     */
    private byte[] UuidToGuidByteArray(UUID uuid) {

        ByteBuffer bytebuffObj = ByteBuffer.wrap(new byte[16]);
        bytebuffObj.putLong(uuid.getMostSignificantBits());
        bytebuffObj.putLong(uuid.getLeastSignificantBits());
        byte[] guidFormatObj = bytebuffObj.array();

        // Copy over the UUID components and swap the bytes of the first three to GUID ordering
        byte swap;
        // GUIDs store the first three fields little-endian while ByteBuffer writes big-endian, so
        // bytes 0-3, 4-5 and 6-7 are reversed in place and bytes 8-15 stay as they are. For
        // example, 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66 88 99 aa
        // bb cc dd ee ff.
        swap = guidFormatObj[0]; guidFormatObj[0] = guidFormatObj[3]; guidFormatObj[3] = swap;
        swap = guidFormatObj[1]; guidFormatObj[1] = guidFormatObj[2]; guidFormatObj[2] = swap;
        swap = guidFormatObj[4]; guidFormatObj[4] = guidFormatObj[5]; guidFormatObj[5] = swap;
        swap = guidFormatObj[6]; guidFormatObj[6] = guidFormatObj[7]; guidFormatObj[7] = swap;

        return guidFormatObj;
    }

    /**
     * Returns the account schema for account requests, otherwise the group schema.
     */
    private Schema getSchema(AbstractRequest req) {

        // Any request that is not an AccountRequest uses the group schema.
        return ((req instanceof AccountRequest) ? getApplication().getSchema("account") : getApplication().getSchema("group"));
    }

    /**
     * Encodes passwords of application object required to update applications to AzureAD.
     *
     * @return Map containing encoded application schema
     * @throws Exception any exception occurs while encoding password
     */
    private Map<String, Object> EncodePasswords() throws Exception {

        Map app = new HashMap();
        // The application is deep-copied so that encoded values never overwrite the attributes of
        // the live application.
        Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
        List encryptedAttrs = appObj.getEncrpytedConfigAttributes();
        // Attributes that are decrypted before being encoded
        Set<String> passwordAttr = new HashSet<>();
        passwordAttr.add("exchangeUserPassword");
        app = appObj.getAttributes();
        for (String attr : (List<String>) encryptedAttrs) {
            // IQServicePassword is left unencoded and is only registered so that logs mask it.
            if ("IQServicePassword".equalsIgnoreCase(attr)) {
                LogContext.addSensitiveValue(app.get(attr));
            } else {
                // exchangeUserPassword is decrypted before encoding. Other encrypted attributes
                // are encoded exactly as they are stored.
                String encodedValue = passwordAttr.contains(attr)
                                    ? RPCService.encode(getDecryptedAttributeValue(String.valueOf(app.get(attr))))
                                    : RPCService.encode(String.valueOf(app.get(attr)));
                app.put(attr, encodedValue);
                LogContext.addSensitiveValue(encodedValue);
            }
        }
        return app;
    }

    /**
     * Sets error message in provisioning result.
     *
     * @param errorMSg error message
     * @param result provisioning result
     */
    public void setErrorMessage(String errorMSg, ProvisioningResult result) {

        result.addError(errorMSg);
        // Marks the whole result failed, not just one item.
        result.setStatus(ProvisioningResult.STATUS_FAILED);
        logger.error(() -> {
            return errorMSg;
        });
    }

    /**
     * Returns exception message.
     *
     * @param expObj Throwable
     * @return String representing the exception message
     */
    public String getExceptionMessage(Exception expObj) {

        String message = null;
        // The cause's text is preferred over the message. The exception's own toString is used
        // when both are missing.
        message = expObj.getCause() != null ? expObj.getCause().toString() :
                expObj.getMessage() != null ? expObj.getMessage() : expObj.toString();

        return message;
    }
	
	
    /**
     * Builds the delta aggregation partitions: a cache building partition first,
     * then one partition per work unit, and, when several task servers are used
     * without an RMI cache port, a cache clean-up partition last.
     */
    
    public List<Partition> getDeltaIteratorPartitions(String objectType, int suggestedPartitionCount,
            		Filter filter, Map<String, Object> options) throws ConnectorException {
    	
        // Build a list where each entry is a partition representing one deltachanges work unit
        // The first partition spun off is to initialize the cache.
        List<Partition> partitionsList = new ArrayList<Partition>();
        getApplication().getAttributeValue("deltaAggregation");
        _currentPartitionPhase = 0;
        this._taskServers = (List<Server>)options.get("SERVER_INFO");
    	// This must run after _taskServers is set, since the adjustment depends on it.
    	suggestedPartitionCount = getSuggestedPartitionCount(suggestedPartitionCount);
    	
	    // The count is passed before the default below is applied, so the cache builder options
	    // may record 0 or less.
	    Partition deltaChangePreloadParition = getCacheBuilderPartition(objectType,options,suggestedPartitionCount,_currentPartitionPhase);
	    partitionsList.add(deltaChangePreloadParition);
        // Incrementing inside getCacheBuilderPartition changes only its parameter, so the field is
        // advanced here. The work-unit partitions get PHASE 1.
        ++_currentPartitionPhase;
        //Suggested partition count is returning 0
        if (suggestedPartitionCount <= 0 ) 
        	suggestedPartitionCount = 5 ;
        	
        // Set after the default, so it is always at least 1.
        options.put("NumberOfPartitionThread", suggestedPartitionCount);


        // Create a partition for each work unit defined in suggestedPartitionCount
        for(int i = 0 ; i < suggestedPartitionCount ; i++) {
        	// This is written into the shared map before cloning so each copy keeps its own index.
        	// The cache builder partition also holds this shared map, so it sees the last value.
        	options.put("partitionIndex", i);
        	// Each work-unit partition gets its own copy of the options, because the callee adds
        	// PHASE and phaseName to the map it receives and stores it as partitionOps. With a
        	// shared map, every partition would carry the last partitionIndex. The cast requires
        	// options to be a HashMap.
        	Partition partition = createChangedObjectsPartitions(objectType, i, filter, (Map<String,Object>) ((HashMap<String,Object>)options).clone());
            partitionsList.add(partition);
        }
    
           
        
        // with several task servers and no RMI cache port, clean the cache up after we are done
        // with it.
        if (!branobex.tools.Util.isEmpty(_taskServers) && _taskServers.size() > 1 && branobex.tools.Util.isNullOrEmpty((String)getAttribute("cacheRmiPort"))) {
            Partition partition = getCacheCleanUpPartition(objectType,options);
            partitionsList.add(partition);
        }
        
             
        
        logger.debug(() ->{ 
        	String msg = "Task Servers " + (ArrayList<String>)options.get("SERVER_INFO");
        	return msg;});
        // Insert task server info into each partition of the partition List
        insertServerInfoInPartitions(partitionsList, options); 
        
        // The list always holds the cache builder partition, so it is never empty here.
        return !partitionsList.isEmpty() ? partitionsList : null;
        
        
    }
    
    /**
     * The count is adjusted only with more than one task server and no cacheRmiPort. Inactive
     * servers are skipped. If this host reports maxRequestThreads above 0, that value is used.
     * Otherwise the count is split by integer division, for example 8 across 3 active servers
     * gives 2, and 1 across 3 gives 0.
     */
    private int getSuggestedPartitionCount(int suggestedPartitionCount) {
    	if (!branobex.tools.Util.isEmpty(_taskServers) && _taskServers.size() > 1 && branobex.tools.Util.isNullOrEmpty((String)getAttribute("cacheRmiPort"))) {
    		int numOfServers = 0;
    		String currentHostName = branobex.tools.Util.getHostName();
    		
    	    if (branobex.tools.Util.isNotNullOrEmpty((String) getAttribute("partitionHost"))) {
                currentHostName = (String) getAttribute("partitionHost");
            }
    	    boolean foundHostThreadCount = false;
    		for(Server taskServer : _taskServers) {
    			
    			if (Boolean.TRUE.equals(taskServer.isInactive())) {
    			continue;
    			}
    			
    			numOfServers++;
    			
    			 // The name must equal the task server's name. If several entries match, the last
    			 // one wins.
    			 if (currentHostName.equals(taskServer.getName()) && taskServer.getInt("maxRequestThreads")>0) {
                        suggestedPartitionCount = taskServer.getInt("maxRequestThreads");
                    	foundHostThreadCount = true;
                 }
    		}
    		// no thread count for this host: share the suggested count among the active servers
    		if(!foundHostThreadCount && numOfServers>0)
    			suggestedPartitionCount = suggestedPartitionCount / numOfServers;
    	} 
    	return suggestedPartitionCount;
    }
    
    /**
     * Builds the RO processing partition for one work unit.
     */
    private Partition createChangedObjectsPartitions(String objectType, int i, Filter filter, Map<String, Object> options) {
        // Mark these options for the RO processing phase
        options.put("PHASE", "ROProcessing");
        options.put("phaseName", "RO");
        Partition partitionPhaseTwo = new Partition();
        partitionPhaseTwo.setName("DeltaROProcessor:" + i);
        partitionPhaseTwo.setObjectType(objectType);
        partitionPhaseTwo.setAttribute("partitionIndex", options.get("partitionIndex"));
        partitionPhaseTwo.setAttribute("partitionCtx", options.get("partitionIndex"));
        partitionPhaseTwo.setAttribute("partitionFilter", filter);
        partitionPhaseTwo.setAttribute("partitionOps", options);
        partitionPhaseTwo.setAttribute("PHASE", this._currentPartitionPhase);
        partitionPhaseTwo.setAttribute("deltaAggregation", true);
        
        if (!branobex.tools.Util.isEmpty(_taskServers) && _taskServers.size() > 1 && branobex.tools.Util.isNullOrEmpty((String)getAttribute("cacheRmiPort"))) {
        		String currentHostName = branobex.tools.Util.getHostName();
        		
       	    if (branobex.tools.Util.isNotNullOrEmpty((String) getAttribute("partitionHost"))) {
                    currentHostName = (String) getAttribute("partitionHost");
                }
        	// This gives the work-unit partitions the same host affinity as the cache builder
        	// partition under the same condition.
        	partitionPhaseTwo.setAttribute("hostAffinity", currentHostName);
        }
        
        
        return partitionPhaseTwo;
    }

    private boolean isCacheEnabled() {
        return true;
    }

    public Partition getCacheBuilderPartition(String objectType,Map<String, Object> options, int suggestedPartitionCount,int currentPartitionPhase) throws ConnectorException {

        Partition preloadDeltaChangePartition = new Partition();
        preloadDeltaChangePartition.setName("DeltaSync");
        preloadDeltaChangePartition.setAttribute("partitionCtx", "DeltaSync");
        preloadDeltaChangePartition.setObjectType(objectType);
        
      
        if (!branobex.tools.Util.isEmpty(_taskServers) && _taskServers.size() > 1 && branobex.tools.Util.isNullOrEmpty((String)getAttribute("cacheRmiPort"))) {
    		String currentHostName = branobex.tools.Util.getHostName();
    		
   	    if (branobex.tools.Util.isNotNullOrEmpty((String) getAttribute("partitionHost"))) {
                currentHostName = (String) getAttribute("partitionHost");
            }
    	preloadDeltaChangePartition.setAttribute("hostAffinity", currentHostName);
        }
        
        if(null != options)
        	options.put("suggestedPartitionCount", suggestedPartitionCount);

        preloadDeltaChangePartition.setAttribute("partitionOps", options);
        // The post-increment affects only the local parameter, so the caller's phase counter is
        // unchanged.
        preloadDeltaChangePartition.setAttribute("PHASE", currentPartitionPhase++);
        return preloadDeltaChangePartition;
    
    }


		public Partition getCacheCleanUpPartition(String objectType,Map<String, Object> options) throws ConnectorException {

		        Partition deltaCacheCleanUpPartition = new Partition();
		        deltaCacheCleanUpPartition.setName("cacheCleanUp");
		        deltaCacheCleanUpPartition.setAttribute("partitionCtx", "cacheCleanUp");
		        deltaCacheCleanUpPartition.setObjectType(objectType);
		        // The cache clean-up partition is always pinned to a host, because it is only
		        // built when several task servers are used without an RMI cache port.
		        String currentHostName = branobex.tools.Util.getHostName();
		        if (branobex.tools.Util.isNotNullOrEmpty((String) getAttribute("partitionHost"))) {
		            currentHostName = (String) getAttribute("partitionHost");
		        }
		        deltaCacheCleanUpPartition.setAttribute("hostAffinity", currentHostName);
		        deltaCacheCleanUpPartition.setAttribute("partitionOps", options);
		        
		        deltaCacheCleanUpPartition.setAttribute("PHASE", _currentPartitionPhase++);
		        return deltaCacheCleanUpPartition;
		    
		    }
    
   
    /**
     * @return true, partitioned delta aggregation is supported
     */
    public boolean supportsPartitionedDeltaAggregation() {
        return Boolean.TRUE;
    }


    // Returns the option cast to the given type, or null when it is not present.
    @SuppressWarnings("unchecked")
    private <ReturnType> ReturnType getAttribute(Map<String, Object> optionsMap, String attributeName, Class<ReturnType> type) {
        // A value of another type throws ClassCastException rather than returning null.
        return (!branobex.tools.Util.isEmpty(optionsMap) && optionsMap.containsKey(attributeName) ? type.cast(optionsMap.get(attributeName)) : null);
    }
    
    public String concatenateStrings( String... strings )
    {
      return concatenateStrings( ',', strings );
    }
   
    public String concatenateStrings( char separatorSymbol, String... strings )
    {
      StringBuilder stringConcatenator = new StringBuilder();
      
      for( String aString : strings )
      {
        stringConcatenator.append( aString ).append( separatorSymbol ).append( ' ' );
      }
     // This drops the final separator and space, so ("a", "b") gives "a, b". With no strings, the
     // length is 0 and this throws StringIndexOutOfBoundsException.
     return stringConcatenator.substring( 0, stringConcatenator.length() - 2 );
    }
    
    public void destroy(Map<String, Object> optionsMap) throws ConnectorException {
        // Get the flags at once and save them so they can
        // be used many times through this method.
        String aggregationType = getAttribute(optionsMap, "aggregationType", String.class);
        // An absent phaseName is null, not "", so it matches neither the "finish" case nor the
        // non-partitioned case below.
        String phaseName = getAttribute(optionsMap, "phaseName", String.class);
        // The three flags must be present. A missing key yields null, and booleanValue() then
        // throws NullPointerException.
        boolean isTerminate = getAttribute(optionsMap, "isTerminate", Boolean.class).booleanValue();
        boolean deltaAggregation = getAttribute(optionsMap, "deltaAggregation", Boolean.class).booleanValue();
        boolean isPartitioned = getAttribute(optionsMap, "isPartitioned", Boolean.class).booleanValue();

        logger.info(() ->{
        	String msg=" Trying to destroy connector resources on "
                    + branobex.tools.Util.getHostName();
        	return msg;});

        logger.info(() ->{
        	String msg=concatenateStrings(" Flags: aggregationType = " + aggregationType,
                                              "phaseName = " + phaseName,
                                              "isTerminate = " + isTerminate,
                                              "deltaAggregation = " + deltaAggregation,
                                              "isPartitioned = " + isPartitioned);
        	return msg;});
        // Only destroy the cache in the finishing phase, for a non-partitioned run without
        // a phase name, or on termination; otherwise the call is ignored.

        if (null == aggregationType &&
            ("finish".equals(phaseName) ||
             ("".equals(phaseName) && !isPartitioned) ||
             isTerminate )) {
            this.destroyCache();

            logger.info(() ->{
            	String msg=" Connector resources destroyed successfully on "
            			+ branobex.tools.Util.getHostName();
            	return msg;});            
        } else {
            logger.info(()-> {
            	String msg=" Ignoring call to destroy ";
            	return msg;});
        }
    }

	/**
	 * Destroys the group membership store: the distributed cache when a cache RMI port
	 * is configured, otherwise the local objects cache. Failures are only logged.
	 */
	public void destroyCache() throws ConnectorException {
		try {
			logger.debug(() -> " Trying to destroy group membership store");
			if (branobex.tools.Util
					.isNotNullOrEmpty((String) getAttribute("cacheRmiPort"))) {
				// The distributed cache is keyed by the URL-encoded application name, so "My App"
				// becomes "My+App".
				DistributedCache.destroyInstance(this.encodeCacheName(getApplication().getName()));
			} 
			else {
				if(_cache != null && _cache instanceof LocalObjectsCache) {
					_cache.destroy();
				}				
			}
			/* Nullifying cache variables for Memory cleanup */
			_cache = null;
			logger.debug(
					() -> " Group membership store destroyed successfully on " + branobex.tools.Util.getHostName());
		} catch (Exception connException) {
			logger.debug(() -> " Failed to destroy group membership store on " + branobex.tools.Util.getHostName()
					+ ". Reason " + connException);
		}
	}

	/**
	 * This method returns int value from cacheHosts attribute, if provided in Application configuration
	 * Else from app configuration attribute cacheRmiPort
	 *
	 * @return cache port 
	 * @throws ConnectorException  
	 */
	public int getCachePort() throws ConnectorException {
		int cachePort = -1;
		// Hosts from the cacheHosts list take priority, and the first host's RMI port is used;
		// cacheRmiPort is read only when no hosts resolve.
		if (!branobex.tools.Util.isEmpty(this.getCacheHosts())) {
			cachePort = getCacheHosts().get(0).getRmiPort();
		} else if (AzureADConnector
				.isNumeric((String) getAttribute("cacheRmiPort"))) {
			// A zero or negative port leaves the result at -1 instead of throwing.
			if (getIntAttribute("cacheRmiPort") > 0) {
				cachePort = getIntAttribute("cacheRmiPort");
			}
		} else {
			throw new ConnectorException( "Invalid Cache Configuration: cacheRmiPort provided is not valid");
		}
		return cachePort;
	}

	/**
	 * Returns the cache hosts
	 */
	public List<CacheHost> getCacheHosts() throws ConnectorException {
		// The host list is built once and kept. If neither source yields hosts, it stays null and
		// is rebuilt on every call.
		if (null == this._cacheHosts) {
			List<Map<String, String>> cacheHostsFromAppConfig = (List<Map<String, String>>) getListAttribute(
					"cacheHosts");
			if (!branobex.tools.Util.isEmpty(cacheHostsFromAppConfig)) {
				logger.debug(() -> "Cache hosts are defined in application : " + cacheHostsFromAppConfig);
				this._cacheHosts = new ArrayList<CacheHost>();
				for (Map<String, String> hostData : cacheHostsFromAppConfig) {
					try {
						this._cacheHosts.add(new CacheHost(hostData));
					} catch (Exception e) {
						throw new ConnectorException(e);
					}
				}
			} else if (!branobex.tools.Util.isEmpty(this._taskServers)) {
				if (!AzureADConnector.isNumeric((String) getAttribute("cacheRmiPort"))) {
					throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort is not valid");
				}
				logger.debug(
						() -> "Reading from task Servers  : " + AzureADConnector.this._taskServers);
				int cacheRmiPort = getIntAttribute("cacheRmiPort");
				int cacheRemoteObjectPort = getIntAttribute("cacheRemoteObjectPort");

				if (cacheRmiPort > 0) {
					this._cacheHosts = new ArrayList<CacheHost>();
					for (Server server : this._taskServers) {
						this._cacheHosts.add(
								new CacheHost(server.getName(), cacheRmiPort, (cacheRemoteObjectPort == -1) ? null : Integer.valueOf(cacheRemoteObjectPort)));
					}
				}
			}
		}
		return this._cacheHosts;
	}

	/**
	 * This method returns int value from cacheHosts attribute, if provided in Application configuration
	 * Else from app configuration attribute cacheRemoteObjectPort
	 * 
	 * @return remote cache object port 
	 * @throws ConnectorException 
	 */
	public int getRemoteObjectPort() throws ConnectorException {
		// The attribute is checked even when a cache host will supply the port.
		if (!AzureADConnector.isNumeric((String) getAttribute("cacheRemoteObjectPort"))) {
			throw new ConnectorException(
					"Invalid Cache Configuration: cacheRemoteObjectPort provided is not valid");
		}
		int remoteObjPort = getIntAttribute("cacheRemoteObjectPort");
		if (!branobex.tools.Util.isEmpty(this.getCacheHosts())) {
			// A null port on the first host comes back as -1, the same unset value used in the
			// host list.
			remoteObjPort = (getCacheHosts().get(0).getRemoteObjectPort() == null) ? -1
					: getCacheHosts().get(0).getRemoteObjectPort().intValue();
		}
		return remoteObjPort;
	}

	/**
	 * 	This method URL-encodes the provided string
	 * 
	 * @param cacheName
	 * @return encodedcachename
	 * @throws ConnectorException
	 */
	public String encodeCacheName(String cacheName) throws ConnectorException {
		try {
			cacheName = URLEncoder.encode(cacheName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e);
		}
		return cacheName;
	}

	/**
	 * 
	 * @param stringToParse
	 * @return true if string is null or numeric
	 */
	public static boolean isNumeric(String stringToParse) {
		// A null string counts as numeric, so a missing attribute passes every isNumeric check in
		// this class.
		if (null == stringToParse) {
			return true;
		}
		try {
			Integer.parseInt(stringToParse);
		} catch (Exception e) {
			return false;
		}
		return true;
	}


	/**
	 * Empty Iterator
	 */
	public class EmtpyCloseableIterator<ResourceObject> implements
			CloseableIterator {

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public Object next() {
			return null;
		}

		@Override
		public void close() {
			// Closing even the empty iterator still releases the HTTP connection.
			closeHTTPConnection();
		}
	}

	/**
	 * Iterator over the delta changes of accounts or groups. It pages through
	 * the changed and deleted objects and, once nothing is left, saves the
	 * delta link in the application.
	 */
	public class DeltaSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

		Schema _schema = null;
		String _objectType = null;
		String _cookie = null;
		String _prevCookie = null;
		String _nextLink = null;
		Set _changedObjectID = null;
		Set _deletedObjectID = new HashSet();
		Set _processedObjectID = new HashSet();
		Set _processedDelObjectID = new HashSet();
		boolean _isPartitionedAgg = false;
		boolean _cookieUpdated = false;
		/**
		 * Account defaults; the constructor replaces them by object type.
		 */
		String _deltaAttribute = "accountDeltaLink";
		String _deltaLinkPrefix = "/directoryObjects?deltaLink=";
		String _deltaObjectType = "User";

		int nullROCount = 0;
		/**
		 * While set, hasNext reports true and no delta search is started from hasNext.
		 */
		boolean firstHasNext = true;

		public DeltaSyncIterator(Schema schema) {
			super(schema);
			_schema = schema;
			_objectType = getObjectType();
			_deltaAttribute = getDeltaLinkAttribute(_objectType);
			// Any object type other than "account" takes the group prefix and object type.
			_deltaLinkPrefix = "account".equals(_objectType) ? "/directoryObjects?deltaLink="
					: "/groups?deltaLink=";
			_deltaObjectType = "account".equals(_objectType) ? "User" : "Group";
		}

		/**
		 * @param isPartitionedAgg the _isPartitionedAgg to set
		 */
		public void setPartitionedAggregation(boolean isPartitionedAgg) {
			_isPartitionedAgg = isPartitionedAgg;
		}

		@Override
		public boolean hasNext() {
			boolean ret = false;
			if (_changedObjectID == null && !firstHasNext)
				try {
					performDeltaSearch();
				} catch (ConnectorException e) {
					logger.error(() -> "Error occurred in has next ", e);
					// hasNext cannot throw the checked ConnectorException, so it is wrapped.
					throw new RuntimeException("Failed to perform delta aggregation " + e);
				}
			// There is a next object while changed or deleted objects remain
			ret = !branobex.tools.Util.isEmpty(_changedObjectID) || !branobex.tools.Util.isEmpty(_deletedObjectID);

			// The first call always reports true
			if (firstHasNext)
				ret = true;

			// Save delta state once nothing is left and the cookie is updated.
			if (!ret && _cookieUpdated && _cookie != null) {
				saveAndReset();
			} else if (!ret && !_isPartitionedAgg && !_cookieUpdated && _nextLink != null) { // In
				// normal
				// aggregation,
				// if
				// _nextLink
				// is
				// available
				// in
				// hasNext
				// method
				try {
					// Fetch pages until one yields objects not yet returned or no next link
					// remains, so a page holding only returned objects does not end the iteration.
					while (true) {
						logger.info(() -> "Iterating next page");
						invokeDeltaQuery(_nextLink);
						logger.debug(
								() -> "Processed Object : " + _processedObjectID);
						logger.debug(() -> "Changed Object : " + _changedObjectID);
						logger.debug(() -> "Deleted Object : " + _deletedObjectID);

						// Drop IDs already returned so that objects repeated on later pages are
						// not returned twice.
						_changedObjectID.removeAll(_processedObjectID);
						_deletedObjectID.removeAll(_processedDelObjectID);
						ret = !branobex.tools.Util.isEmpty(_changedObjectID) || !branobex.tools.Util.isEmpty(_deletedObjectID);
						if (ret || branobex.tools.Util.isNullOrEmpty(_nextLink)) {
							if (!ret && _cookieUpdated && _cookie != null) {
								saveAndReset();
							}
							break;
						}
					}
				} catch (ConnectorException e) {
					logger.error(() -> "Error occurred in has next ", e);
					throw new RuntimeException("Failed to perform delta aggregation " + e);
				}
			}
			return ret;
		}

		/**
		 * Saves the delta link in the application and resets the iteration state.
		 */
		public void saveAndReset() {
			logger.info(() -> "Saving deltaLink in application");
			// Stores the cookie under the account or group delta attribute before persisting the
			// state.
			setConnectorState(_deltaAttribute, _cookie);
			saveConnectorState();
			_changedObjectID = null;
			_deletedObjectID = null;
			_processedObjectID = null;
			_processedDelObjectID = null;
			// Clearing the cookie and the flag keeps the same delta link from being saved twice.
			_cookie = null;
			_nextLink = null;
			_cookieUpdated = false;
		}

	/**
	 * Rebuilds the changed-ID set for this search. A missing cookie is read from the application
	 * attribute, and an empty cookie stops delta aggregation until a full aggregation has stored
	 * one.
	 */
	private void performDeltaSearch() throws ConnectorException
	{
		_changedObjectID = new HashSet();
		if(_cookie==null)
			_cookie= getStringAttribute(_deltaAttribute);
		if(!branobex.tools.Util.isEmpty(_cookie))
		{
			_prevCookie=_cookie;
			logger.info(()->"Found cookie for " + _objectType + " : " + _cookie);
			invokeDeltaQuery(_cookie);
			// Further pages are fetched here only for partitioned aggregation; otherwise the
			// caller follows _nextLink.
			while(_isPartitionedAgg && _nextLink!=null)
			{
				invokeDeltaQuery(_nextLink);
			}
			if (!branobex.tools.Util.isEmpty(_changedObjectID) && !branobex.tools.Util.isEmpty(_deletedObjectID)) 
			{
				_changedObjectID.removeIf(id -> _deletedObjectID.contains("DEL:" + id));
			}
			if (_isPartitionedAgg) {
				populateCache();
			}
			return;
		}else
		{
			logger.error(()->"No delta cookie found ," + _objectType + " delta aggregation can't continue");
			throw new ConnectorException("At least one full aggregation must be performed to execute delta");
		}
	}

	/**
	 * Uses a distributed cache when cacheRmiPort is set and a local cache otherwise.
	 */
	public void populateCache() throws ConnectorException 
	{
		if (branobex.tools.Util.isNotNullOrEmpty(
				(String)getAttribute("cacheRmiPort"))) 
			{
				_cache = DeltaObjectCache.newInstance(-1,
						encodeCacheName(getApplication().getName()),
						getCacheHosts(),
						getCachePort(),
						getRemoteObjectPort(),
						-1);
		    } else {
			_cache = LocalObjectsCache.getNewInstance(getApplication().getName());
		}
		_cache.put(CHANGED_OBJECT_ID, _changedObjectID);
		_cache.put(DELETED_OBJECT_ID, _deletedObjectID);
		_cache.put("prevDeltaCookie",_prevCookie);
		// Size is changed plus deleted IDs plus 2. For example, 3 changed and 1 deleted gives 6.
		_cache.put("Cache.TotalSizeKey", Integer.valueOf(_changedObjectID.size() + 
		_deletedObjectID.size() + 2));
	}

	private void collectDeltaDataUsingMSGraph(String deltaToken) throws ConnectorException, IOException
	{
		RequestDetails req = null;
		String url = null;
		boolean updatedDeltaVars=false;
		// A nextLink or deltaLink from Graph is already a complete URL, so it is used as is. A
		// bare token is put into the endpoint template for the object type.
		if(deltaToken.contains("deltatoken=") || deltaToken.contains("skiptoken=")) //handle case when nextLink/deltaLink is returned by graph
		{
			url=deltaToken;
		}
		else
		{
			switch(_objectType)
			{
				case "group":
				{
					req= getRequestDetails("groupDelta",null);
					url=req.getEndpoint();
					url=url.replace("<groupDeltaToken>", deltaToken); // if deltaToken value passed here it will replace the placeholder 
					break;
				}
				case "account":
				{
					req= getRequestDetails("accountDelta",null);
					url=req.getEndpoint();
					url=url.replace("<accountDeltaToken>",deltaToken);
					break;
				}
			}
		}
		// Cleared so that keys from a previous page, such as a stale nextLink, are not read again.
		if(_jsonObject!=null) //clear if some data is already present in _jsonObject
		_jsonObject.clear();
		processReadRequest(url); // Execute the delta URL
		Map<String, Object> objectMap = new HashMap<>(_jsonObject); //copy of the response data
		//a nextLink is followed until a deltaLink is returned
		if(objectMap.containsKey("@odata.nextLink") && objectMap.get("@odata.nextLink")!=null) 
		{
			_nextLink = objectMap.get("@odata.nextLink").toString();
			logger.info(()->"NextLink Found : "+_nextLink);
		}
		else if(objectMap.containsKey("@odata.deltaLink") && objectMap.get("@odata.deltaLink")!=null)
		{
			// For users the deltaLink ends only the user phase. The search then goes on with group
			// membership deltas.
			if("User".equals(_deltaObjectType)) // for users the token is saved and the search goes on with the group membership delta
			{
				updatedDeltaVars=true;
			}
			else
			{
				_nextLink=null; //if previous iteration had a nextLink then set it to null as this is delta link
				final String deltaCookieLink =objectMap.get("@odata.deltaLink").toString();
				logger.info(()->"deltaLink Found : "+deltaCookieLink);
				if(branobex.tools.Util.isNotNullOrEmpty(deltaCookieLink))
				{
					_cookieUpdated=true;
					// Keeps only the text after "deltatoken=". For example,
					// "...delta?$deltatoken=abc" gives "abc".
					_cookie=deltaCookieLink.substring(deltaCookieLink.indexOf("deltatoken=")+"deltatoken=".length());
				}
			}
		}
		List objectList=null;
		objectList=(List)objectMap.get("value");
		if(branobex.tools.Util.isEmpty(objectList)) //no changed objects in the response
		{
			// The user token is saved and the phase switched even when the last page is empty,
			// because this branch returns early.
			if(updatedDeltaVars)
			{
				final String deltaTokenLink =objectMap.get("@odata.deltaLink").toString();
			 	// Persists the user token under the current delta attribute before _deltaAttribute
			 	// is switched to the membership token.
			 	setConnectorState(_deltaAttribute, deltaTokenLink.substring(deltaTokenLink.indexOf("deltatoken=")+"deltatoken=".length()));
				_deltaObjectType="GroupMembership";
				req= getRequestDetails("groupMembershipDelta",null);
				url=req.getEndpoint();
				// Setting _nextLink keeps the paging loop running into the membership phase.
				_nextLink=url.replace("<groupMembershipDeltaToken>", getStringAttribute("groupMembershipDeltaToken"));
				_deltaAttribute="groupMembershipDeltaToken";
			}
			return;
		}
		Map tmp=null;
		Iterator iterator = objectList.iterator();
		while (iterator.hasNext()) 
		{
			tmp=(Map) iterator.next();
			// Uses objectId when present and falls back to id.
			String objectId= tmp.get("objectId")!=null? tmp.get("objectId").toString():tmp.get("id").toString();
			switch(_deltaObjectType)
			{
				case "User":
				{
					if (tmp.get("@removed") != null)
					{
						if (_deletedObjectID == null)
						{
							_deletedObjectID = new HashSet<>();
						}
						String logMsg ="deleted user objectID : " + objectId;
						logger.debug(()->logMsg);
						// The "DEL:" prefix keeps deleted IDs apart from changed IDs in the cache.
						_deletedObjectID.add("DEL:" + objectId); //prepend DEL: to the objectIds in deleted object cache. 
						continue;
					}
					String logMsg= "Created/modified user objectID : " +objectId ;
					logger.debug(()->logMsg);
					// A user already deleted in this run is not also reported as changed.
					if (!_deletedObjectID.contains("DEL:" + objectId)) {
						_changedObjectID.add(objectId);
					}
					continue;
				}
				case "Group":
				{
					// Group changes are recorded only when aggregating groups.
					if("group".equalsIgnoreCase(_objectType))
					{
						if (tmp.get("@removed") != null)
						{
							if (_deletedObjectID==null||_deletedObjectID.isEmpty()) 
							{
								_deletedObjectID = new HashSet<>();
							}
							String logMsg = "deleted group objectID : " + objectId;
							logger.debug(()->logMsg);
							_deletedObjectID.add("DEL:" + objectId);
						} else
						{
							String logMsg="Created/modified group objectID : " + objectId;
							logger.debug(()->logMsg);
							_changedObjectID.add(objectId);
						}
					}
					continue;
				}
				case "GroupMembership":
				// Each member named in a membership change is treated as a changed user.
				if(tmp.get("members@delta")!=null)
				{
					populateUserIdFromMembersDelta(tmp.get("members@delta"));
				}
				continue;
				default:
				{
					String recievedObjectType = _deltaObjectType;
					logger.info(()-> "Ignoring Change in unknown object type"+recievedObjectType);
				}
			}	
		}
		if(updatedDeltaVars)
		{
			final String deltaTokenLink =objectMap.get("@odata.deltaLink").toString();
		 	setConnectorState(_deltaAttribute, deltaTokenLink.substring(deltaTokenLink.indexOf("deltatoken=")+"deltatoken=".length()));
			_deltaObjectType="GroupMembership";
			req= getRequestDetails("groupMembershipDelta",null);
			url=req.getEndpoint();
			_nextLink=url.replace("<groupMembershipDeltaToken>", getStringAttribute("groupMembershipDeltaToken"));
			_deltaAttribute="groupMembershipDeltaToken";
		}
	}

	private void populateUserIdFromMembersDelta(Object membersDeltaData)
	{
		// members@delta may arrive as a list of members or as a single member map.
		if (membersDeltaData instanceof List)
		{
			List objectIdList= new ArrayList();
			Iterator iterator = ((List)membersDeltaData).iterator();
			while (iterator.hasNext()) 
			{
				Map membersMap=(Map) iterator.next();
				String objectID = membersMap.get("id").toString();
				if (branobex.tools.Util.isNotNullOrEmpty(objectID) && !_deletedObjectID.contains("DEL:" + objectID)) 
				{
					objectIdList.add(objectID);
					String logMsg = "Membership change for user objectID : " + objectID;
					logger.debug(()->logMsg);
				}
			}
			if(objectIdList.size()>0)
				_changedObjectID.addAll(objectIdList);
		}
		
		if (membersDeltaData instanceof Map)
		{
			String objectID = ((Map)membersDeltaData).get("id").toString();
			if (branobex.tools.Util.isNotNullOrEmpty(objectID) && !_deletedObjectID.contains("DEL:" + objectID)) 
			{
				_changedObjectID.add(objectID);
				String logMsg = "Membership change for user objectID : " + objectID;
				logger.debug(()->logMsg);
			}
		}	
	}

		private void invokeDeltaQuery(String deltaLink) throws ConnectorException {
			try {
				AzureADConnector.this.init();
				if (AzureADConnector.this.configDetails.getUseMSGraphAPI()) {
					collectDeltaDataUsingMSGraph(deltaLink);
				} else {
					collectDeltaDataUsingAzureADGraphAPI(deltaLink);
				}
			} catch (ConnectorException | IOException e) {
				// An API version mismatch means the stored delta link no longer matches the
				// configured API version, so the message tells the user to run a full aggregation
				// first.
				if (e.getMessage().contains("API version mismatch")){
					throw new ConnectorException(e.getMessage() + ". To synchronize the delta link with current API Version,  full aggregation must be executed before running delta aggregation");
				}

				// Without continueOnError, clearing _nextLink stops paging. With it, the error is
				// only logged, the method returns normally, and _nextLink keeps whatever value it
				// already had.
				if (!AzureADConnector.this.configDetails.isContinueOnError()) {
					//Clear the next link so that no further page is followed
					_nextLink = null;
					logger.error(()->"Failed to follow next link, stopping delta agg", e);
					throw new ConnectorException("Error occurred in delta aggregation" + e);
				} else {
					logger.error(()->"Error occurred in delta aggregation", e);
					logger.error(()->"continueOnError  is set to true , continuing with next link ");
				}
			} catch (Exception e) {
				String message = getExceptionMessage(e);
				logger.error(()->"Exception occurred.  " + message, e);
				throw new ConnectorException(
						"Delta query failed with exception.  Error message - " + message);
			} finally {
				// These counts are running totals across every page read in this run, not just
				// this page.
				if(!Util.isEmpty(_changedObjectID))
				logger.info(()->"Total change count :" + _changedObjectID.size());

				if(!Util.isEmpty(_deletedObjectID)) {
				logger.info(()->"Total deleted count :" + _deletedObjectID.size());
				}
			}
		}

		/**
		 * Collects the IDs of changed and deleted objects from the
		 * Azure AD Graph delta endpoint
		 * 
		 * @param deltaLink
		 *            Cookie
		 * @throws ConnectorException , IOException
		 */
		private void collectDeltaDataUsingAzureADGraphAPI(String deltaLink) throws ConnectorException, IOException {
        	StringBuilder urlBuilder = new StringBuilder();
			// A bare cookie is put into the endpoint template's <deltaLink> placeholder. A full
			// link that already contains "deltaLink=" is used as it is, with only the api-version
			// appended.
			if (!deltaLink.contains("deltaLink=")) {
				RequestDetails req = null;
				if("account".equals(_objectType)) {
					req = getRequestDetails("accountDelta", null);
				} else {
					req = getRequestDetails("groupDelta", null);
				}
	        	urlBuilder.append(req.getEndpoint().replace("<deltaLink>", deltaLink));
			} else {
				urlBuilder.append(deltaLink);
	        	urlBuilder.append("&api-version=" + AzureADConnector.this.configDetails.getApiVersion());
			}
        	
			logger.info(()->"URL for delta sync query" + urlBuilder);

			// _jsonObject is read right after the request, so it is cleared first to stop a
			// nextLink or deltaLink from an earlier page being picked up again.
			if (_jsonObject != null) {
				_jsonObject.clear();
			}
			processReadRequest(urlBuilder.toString());
			Map objectMap = new HashMap(_jsonObject); 
			// A nextLink means more pages follow. A deltaLink comes without one and ends paging.
			// If neither is present, _nextLink is left unchanged.
			if (objectMap.containsKey("aad.nextLink") && objectMap.get("aad.nextLink") != null) {
				_nextLink = objectMap.get("aad.nextLink").toString();
				logger.info(()->"NextLink Found : " + _nextLink);
			} else if (objectMap.containsKey("aad.deltaLink") && objectMap.get("aad.deltaLink") != null) {
				_nextLink = null;
				String deltaCookieLink = objectMap.get("aad.deltaLink").toString();
				logger.info(()->"deltaLink Found : " + deltaCookieLink);
				if (Util.isNotNullOrEmpty(deltaCookieLink)){
					_cookieUpdated = true;
					// The cookie is the text after "deltaLink=", so "...?deltaLink=abc" gives
					// "abc".
					_cookie = deltaCookieLink.substring(
								deltaCookieLink.indexOf("deltaLink=") + "deltaLink=".length());
					}
			}
			
			List objectList = null;
			objectList = (List<Map<String, Object>>) objectMap.get("value");

			if (!Util.isEmpty(objectList)) {
				for (Iterator iterator = objectList.iterator(); iterator.hasNext();) {
					
					Map object = (Map) iterator.next();
					String interceptionDataType = object.get("objectType").toString();
					String objectId = object.get("objectId").toString();
					
					switch (interceptionDataType) {
					case "User":
						// Hard-deleted and soft-deleted users are both treated as deletions. The
						// "DEL:" prefix keeps their IDs apart from changed IDs.
						if ((object.get("aad.isDeleted")!=null && (Boolean)object.get("aad.isDeleted")) || ((object.get("aad.isSoftDeleted") !=null && (Boolean)object.get("aad.isSoftDeleted")))) {
							if (_deletedObjectID == null) {
								_deletedObjectID = new HashSet();
							}
							final String logMsg = "deleted user objectID : " + objectId;
							logger.debug(()->logMsg);
							//Deleted ID will have prefix DEL: 
							_deletedObjectID.add("DEL:" + objectId);
						} else {
							final String logMsg = "Created/modified user objectID : " + objectId;
							logger.debug(()->logMsg);
							// Once an ID is recorded as deleted, later changes to it are dropped,
							// so the deletion wins.
							if(!_deletedObjectID.contains("DEL:" + objectId)) {
								_changedObjectID.add(objectId);
							}
						}
						break;
					case "Group":
						// Group records are only collected when groups are being aggregated.
						if ("group".equalsIgnoreCase(_objectType)) {
							if ((object.get("aad.isDeleted")!=null && (Boolean)object.get("aad.isDeleted")) || ((object.get("aad.isSoftDeleted") !=null && (Boolean)object.get("aad.isSoftDeleted")))) {
								if (Util.isEmpty(_deletedObjectID)) {
									_deletedObjectID = new HashSet();
								}
								final String logMsg = "deleted group objectID : " + objectId;
								logger.debug(()->logMsg);
								//Deleted ID will have prefix DEL: 
								_deletedObjectID.add("DEL:" + objectId);
							} else {
								final String logMsg = "Created/modified group objectID : " + objectId;
								logger.debug(()->logMsg);
								_changedObjectID.add(objectId);
							}

						}
						break;
					// For a link change, the target object is the one recorded as changed.
					case "DirectoryLinkChange":
						objectId = object.get("targetObjectId").toString();
						if (!_deletedObjectID.contains("DEL:" + objectId)) {
							_changedObjectID.add(objectId);
						}
						final String logMsg = "Link change for user objectID : " + objectId;
						logger.debug(()->logMsg);
						break;
					default:
						logger.info(()->"Ignoring Change in unknown object type" + interceptionDataType);
						break;
					}
				}
			}
		}
			
		/**
		 * Each call returns at most one object: a placeholder delete on the first call, then one
		 * changed object, then pending deletes once the changes are drained.
		 */
		public Object next() {
			branobex.object.ResourceObject ro = null;
			branobex.object.ResourceObject temp = null;
			
			/*
			 * Set when a user turns out to be outside the defined scope,
			 * so that a pending delete RO is sent in the same call.
			 */
			boolean userOutOfFilter = false;

			// The first call always returns a delete RO with a fixed placeholder identity, before
			// any real change.
			if (firstHasNext)
			{
				logger.info(() -> "Sending blank delete RO ");
				firstHasNext = false;
				ro = new branobex.object.ResourceObject();
				ro.setIdentity("0000000-0000-0000-0000-00000000");
				ro.setObjectType(_objectType);
				ro.setDelete(true);
				return ro;
			} else if (!_changedObjectID.isEmpty())
			{
				Object aID = _changedObjectID.iterator().next();
				String objectID = aID.toString();
				try
				{
					String logMsg = "building full RO for :"+ objectID;
					logger.debug(() -> logMsg);
					temp = getObject ( _objectType, objectID, null );

					/*
					 * When not all groups are aggregated, only O365 groups (if managed)
					 * and security-enabled groups are returned.
					 */
					if ( "group".equalsIgnoreCase(_objectType) && !configDetails.isAggregateAllGroups() ) 
					{
						// A group that is neither a managed Unified group nor an accepted
						// security-enabled group leaves ro null.
						if ( configDetails.isManageO365Groups() && (temp.getAttributes().getList("groupTypes") != null) && temp.getAttributes().getList("groupTypes").contains("Unified") )
						{
							ro = temp;
							logger.debug(() -> "Returning RO for O365 group: "+ objectID );
						}
						
						if (temp.getAttributes().getBoolean ( "securityEnabled" ) )
						{
							if ( configDetails.isSkipMailEnabledGroup() && temp.getAttributes().getBoolean ( "mailEnabled" ) )
							{
								logger.debug(() -> "Returning RO as NULL for  Mail-Enabled Security group: "+ objectID );
							}
							else
							{
								ro = temp;
								logger.debug(() -> "Returning RO for Security-Enabled group: "+ objectID );
							}
						}
					}
					else
					{
						ro = temp;
					}
				} 
				catch(ObjectNotFoundException onfe)
				{
					logger.info(() -> "Object not found exception occurred for "+objectID+" , creating deleted account RO"); 
					ro = new branobex.object.ResourceObject();
					ro.setObjectType(_objectType);
					ro.setIdentity(objectID);
					ro.setDelete(true);
				}
				catch(ConnectorException c)
				{
					// Only access denied errors are skipped, all others fail the aggregation
					if ( ! branobex.tools.Util.isNotNullOrEmpty(c.getMessage()) || ! c.getMessage().contains("Access Denied") ) 
					{
						logger.error(() -> "Error occured while building RO for " + objectID + "Error:", c);
						throw new RuntimeException("Failed to perform delta aggregation "+c);
					}
					
					// Access denied means the user is out of the defined scope; skip this account
					userOutOfFilter = true;
					nullROCount++;
					logger.info(() -> "User out of defined scope error occurred while building RO for " + objectID + " ,Skipping account from delta");
					logger.debug(() -> "null RO count : "+nullROCount);
				}
				// The id is dropped whatever the outcome, including not found or out of scope, so
				// it is never fetched twice.
				_changedObjectID.remove(objectID);
				_processedObjectID.add(objectID);
				_processedDelObjectID.add("DEL:"+objectID);
			}

			// A pending delete is sent in the same call as an out-of-scope skip, so that call
			// still returns an object; a call that built an object leaves it to a later call.
			if ( ro == null && (_changedObjectID.isEmpty() && !_deletedObjectID.isEmpty() ) 
					|| ( !_deletedObjectID.isEmpty() && userOutOfFilter  
					)
			   )
			{
				{
					Object dID = _deletedObjectID.iterator().next();
					String deletedObjectID = dID.toString();
					// Strips the prefix, for example "DEL:abc" becomes "abc".
					deletedObjectID = deletedObjectID.substring("DEL:".length());
					final String logMsg = "sending delete RO for :" + deletedObjectID;
					logger.debug(() -> logMsg);
					{
						ro = new branobex.object.ResourceObject();
						ro.setIdentity(deletedObjectID);
						ro.setObjectType(_objectType);
						ro.setDelete(true);
						_deletedObjectID.remove("DEL:"+deletedObjectID);
						_processedObjectID.add(deletedObjectID);
						_processedDelObjectID.add("DEL:"+deletedObjectID);
						userOutOfFilter = false;
					}
				}
			}
			
			// Any returned object ends the run of consecutive skips.
			if ( ro != null && nullROCount > 0 )
			{
				nullROCount = 0;
				logger.debug(() -> "null RO count : "+nullROCount);
			}
			// 0 % n is 0, so a null result with no skips becomes a placeholder. With
			// returnNullROAfter 5, skips one to four return null and the fifth returns a
			// placeholder.
			if(ro == null && nullROCount % returnNullROAfter ==0 )
			{
				logger.info(() -> "Sending blank delete RO ");
				ro = new branobex.object.ResourceObject();
				ro.setIdentity("0000000-0000-0000-0000-00000000");
				ro.setObjectType(_objectType);
				ro.setDelete(true);
				nullROCount = 0;
			}
			
			ro = processROForIDN(ro);
			return ro;
		}

		public void close() {
			_schema = null;
			_objectType = null;
			_cookie = null;
			_nextLink = null;
			_changedObjectID = null;
			closeHTTPConnection();
			closeHttpExecutors();
			// The service is nulled after closing, so a second close() does not close it again.
			if(azurePIMRoleService != null)
			{
				azurePIMRoleService.close();
				azurePIMRoleService = null;
			}
		
		}
        /**
         * These fields are assigned only in ajc$preClinit below. They stay null until it has run,
         * so advice that reads them must not run before then.
         */
        private static JoinPoint.StaticPart ajc$tjp_0;
        private static JoinPoint.StaticPart ajc$tjp_1;
        private static JoinPoint.StaticPart ajc$tjp_10;
        private static JoinPoint.StaticPart ajc$tjp_11;
        private static JoinPoint.StaticPart ajc$tjp_12;
        private static JoinPoint.StaticPart ajc$tjp_13;
        private static JoinPoint.StaticPart ajc$tjp_14;
        private static JoinPoint.StaticPart ajc$tjp_15;
        private static JoinPoint.StaticPart ajc$tjp_16;
        private static JoinPoint.StaticPart ajc$tjp_17;
        private static JoinPoint.StaticPart ajc$tjp_2;
        private static JoinPoint.StaticPart ajc$tjp_3;
        private static JoinPoint.StaticPart ajc$tjp_4;
        private static JoinPoint.StaticPart ajc$tjp_5;
        private static JoinPoint.StaticPart ajc$tjp_6;
        private static JoinPoint.StaticPart ajc$tjp_7;
        private static JoinPoint.StaticPart ajc$tjp_8;
        private static JoinPoint.StaticPart ajc$tjp_9;

        static {
            ajc$preClinit();
        }

        /**
         * Builds every descriptor for this class in one pass. Each makeSJP call pairs a join point
         * kind ("constructor-execution", "method-execution" or "staticinitialization") with a
         * signature and a trailing int. The same int may appear twice, as with saveAndReset and
         * its lambda.
         */
        private static void ajc$preClinit() {
            // The Factory takes the file name and DeltaSyncIterator.class. The type names in the
            // strings below are resolved through that class's loader, so each name must be
            // loadable from there.
            Factory factory = new Factory("AzureADConnector.java", DeltaSyncIterator.class);
            // The constructor signature lists the enclosing AzureADConnector as its first
            // parameter, named this$0, before schema. An inner class constructor receives its
            // outer instance that way. The parameter type and name lists are colon-separated and
            // must stay the same length.
            ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.AzureADConnector$DeltaSyncIterator", "branobex.connector.AzureADConnector:branobex.object.Schema", "this$0:schema", ""), 10987);
            // Method signature strings are modifiers, name, declaring type, parameter types,
            // parameter names, exception types and return type. Modifiers are hex Modifier flags,
            // and "1" is public. If a method is renamed or its parameters change, the matching
            // string here must change too. Otherwise advice is handed a signature that no longer
            // matches the method.
            ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setPartitionedAggregation", "branobex.connector.AzureADConnector$DeltaSyncIterator", "boolean", "isPartitionedAgg", "", "void"), 11021);
            ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "next", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11525);
            ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "close", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "void"), 11635);
            // "100a" is 0x1000 + 0x8 + 0x2: synthetic, static and private. The lambda bodies
            // marked this way do not use the iterator instance.
            ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$44", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11620);
            // "1002" is synthetic and private without static. These lambda bodies are instance
            // methods, so they can reach iterator state.
            ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$next$43", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11615);
            ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$42", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11601);
            // Each lambda$<method>$<n> entry describes a lambda body declared inside the named
            // method. The parameter listed, such as objectID or logMsg, is the value that body
            // takes as its argument.
            ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$41", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11585);
            ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$next$40", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11583);
            ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$39", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11582);
            ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$38", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11572);
            ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$37", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11564);
            // An empty string in the parameter or exception slot means the method has none. Here
            // hasNext takes no arguments and declares no checked exceptions.
            ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "hasNext", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "boolean"), 11030);
            ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$36", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11561);
            ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$35", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "objectID", "", "java.lang.Object"), 11555);
            ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$34", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11546);
            ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$next$33", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11532);
            ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$invokeDeltaQuery$32", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11515);
            ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$invokeDeltaQuery$31", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11512);
            ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$invokeDeltaQuery$30", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "message", "", "java.lang.Object"), 11508);
            ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$invokeDeltaQuery$29", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11503);
            ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$invokeDeltaQuery$28", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11499);
            ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$invokeDeltaQuery$27", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11498);
            ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "saveAndReset", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "void"), 11090);
            ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$26", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "interceptionDataType", "", "java.lang.Object"), 11453);
            ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$25", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11450);
            ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$24", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11437);
            ajc$tjp_33 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$23", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11433);
            ajc$tjp_34 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$22", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11420);
            ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$21", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11416);
            ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$20", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "deltaCookieLink", "", "java.lang.Object"), 11386);
            ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$collectDeltaDataUsingAzureADGraphAPI$19", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11382);
            ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingAzureADGraphAPI$18", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.StringBuilder", "urlBuilder", "", "java.lang.Object"), 11369);
            ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$populateUserIdFromMembersDelta$17", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11341);
            // "2" is private. performDeltaSearch declares ConnectorException, so its exception
            // slot names that type.
            ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "performDeltaSearch", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "branobex.connector.ConnectorException", "void"), 11111);
            ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$populateUserIdFromMembersDelta$16", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11327);
            // The parameter name is recorded exactly as declared, spelling included. Advice that
            // looks up parameter names sees this string.
            ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$15", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "recievedObjectType", "", "java.lang.Object"), 11286);
            ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$14", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11272);
            ajc$tjp_43 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$13", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11268);
            ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$12", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11257);
            ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$11", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "logMsg", "", "java.lang.Object"), 11253);
            ajc$tjp_46 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectDeltaDataUsingMSGraph$10", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "deltaCookieLink", "", "java.lang.Object"), 11223);
            ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$collectDeltaDataUsingMSGraph$9", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11207);
            ajc$tjp_48 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$performDeltaSearch$8", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11134);
            ajc$tjp_49 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$performDeltaSearch$7", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11118);
            ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "populateCache", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "branobex.connector.ConnectorException", "void"), 11147);
            ajc$tjp_50 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$saveAndReset$6", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11090);
            ajc$tjp_51 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$hasNext$5", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11077);
            ajc$tjp_52 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$hasNext$4", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11062);
            ajc$tjp_53 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$hasNext$3", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11061);
            ajc$tjp_54 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$hasNext$2", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11060);
            ajc$tjp_55 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$hasNext$1", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11055);
            ajc$tjp_56 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$hasNext$0", "branobex.connector.AzureADConnector$DeltaSyncIterator", "", "", "", "java.lang.Object"), 11038);
            // The join point for this class's own static initialization. Modifier "8" is static,
            // and the trailing value is 0 rather than a value like the method entries carry.
            ajc$tjp_57 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.AzureADConnector$DeltaSyncIterator"), 0);
            // Several checked exceptions are joined with a colon. Here both ConnectorException and
            // IOException are listed, in declaration order.
            ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectDeltaDataUsingMSGraph", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "deltaToken", "branobex.connector.ConnectorException:java.io.IOException", "void"), 11169);
            // The parameter type is recorded as java.lang.Object. Advice reading the signature
            // cannot tell the runtime type of membersDeltaData from it.
            ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateUserIdFromMembersDelta", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.Object", "membersDeltaData", "", "void"), 11319);
            ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectDeltaDataUsingAzureADGraphAPI", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "deltaLink", "branobex.connector.ConnectorException:java.io.IOException", "void"), 11352);
            // invokeDeltaQuery and collectDeltaDataUsingAzureADGraphAPI both take a String named
            // deltaLink. Only the method name separates their signatures, so a rename must keep
            // the two names distinct.
            ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "invokeDeltaQuery", "branobex.connector.AzureADConnector$DeltaSyncIterator", "java.lang.String", "deltaLink", "branobex.connector.ConnectorException", "void"), 11470);
        }
	}
    /**
     * The suffixes sort as text, so tjp_10 follows tjp_1. A field's number, not its position, ties
     * it to the join point it describes.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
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
    private static JoinPoint.StaticPart ajc$tjp_55;
    private static JoinPoint.StaticPart ajc$tjp_56;
    private static JoinPoint.StaticPart ajc$tjp_57;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    private static JoinPoint.StaticPart ajc$tjp_9;

    /**
     * Iterates over the service principals of the application, fetching them page by page.
     */
    protected class AzureSPNIterator extends AzureADBaseIterator<branobex.object.ResourceObject> {

        private AzureSPNService azureSPNService;
        private Iterator<branobex.object.ResourceObject> SPNObjectsIterator;
        private HttpRequestExecutor requestExecutor;
        private AzureTokenService azureTokenService;
        private branobex.object.ResourceObject servicePrincipalROObject;
        private Map<String, Object> mapContainingSPNList;
        private String nextLink;

        /**
         * The default constructor.
         *
         * @param schema             The schema of the object type this is an iterator of
         * @param shouldInitIterator Whether the iterator should be initialized.
         */
        public AzureSPNIterator(Schema schema, boolean shouldInitIterator) {
            super(schema, shouldInitIterator);
            this.azureSPNService = null;
            this.SPNObjectsIterator = null;
            this.requestExecutor = null;
            this.azureTokenService = null;
            this.servicePrincipalROObject = null;
            this.mapContainingSPNList = null;
            // An empty nextLink means there is no further page to fetch.
            this.nextLink = "";
        }

        @Override
        protected void init() throws Exception {
            AzureADConnector.logger.info(() -> "Initializing the AzureSPNIterator. Fetching the first page of servicePrincipals ...");
            // Tokens are requested for the Microsoft Graph resource, and the executor and service
            // share this one token service.
            azureTokenService = new AzureTokenService(AzureADConnector.this, AzureConstants.RessourceAPI.MS_GRAPH_API);
            requestExecutor = new HttpRequestExecutor(azureTokenService);
            azureSPNService = AzureSPNService.getAzureSPNService(AzureADConnector.this,
                    AzureADConnector.this.configDetails, azureTokenService, requestExecutor, true);
            // Only the first page is built from this endpoint. Later pages use the returned
            // nextLink URL as it is.
            String endpoint = azureSPNService.formEndPointForFetchingSPN();
            mapContainingSPNList = azureSPNService.fetchMapOfServicePrincipalObject(endpoint, requestExecutor);
            // The service returns objects and the paging link in one map, under
            // "servicePrincipalList" and "nextLink".
            List<branobex.object.ResourceObject> listOfResourceObject =
                    (List<branobex.object.ResourceObject>) mapContainingSPNList.get("servicePrincipalList");
            if (!branobex.tools.Util.isEmpty(listOfResourceObject)) {
                SPNObjectsIterator = listOfResourceObject.iterator();
                // nextLink is only read when the first page has objects. Otherwise it stays empty,
                // and the first hasNext() returns false and closes.
                nextLink = branobex.tools.Util.otos(mapContainingSPNList.get("nextLink"));
                AzureADConnector.logger.info(() -> "Initialising completed successfully for the AzureSPNIterator...");
            } else {
                AzureADConnector.logger.warn(() -> "No ServicePrincipal were found for the application : "
                        + AzureADConnector.this.getApplication().getName()
                        + ", returning empty iterator for ServicePrincipal type accounts");
            }
        }

        @Override
        public boolean hasNext() {
            boolean hasNext = false;
            if (null != SPNObjectsIterator && SPNObjectsIterator.hasNext()) {
                hasNext = true;
                // hasNext() does the advancing: it pulls the element and caches it, so each call
                // moves one element forward. Calling it twice without next() skips an element.
                servicePrincipalROObject = SPNObjectsIterator.next();
            } else {
                // Current page is consumed, fetch the next page if there is one
                if (!branobex.tools.Util.isEmpty(nextLink)) {
                    try {
                        AzureADConnector.logger.info(() -> "Current page for ServicePrincipal type user account  is consumed, triggering the logic to fetch the next set of data for servicePrincipal for application : "
                                + AzureADConnector.this.getApplication().getName());
                        mapContainingSPNList = azureSPNService.fetchMapOfServicePrincipalObject(nextLink, requestExecutor);
                        List<branobex.object.ResourceObject> listOfResourceObject =
                                (List<branobex.object.ResourceObject>) mapContainingSPNList.get("servicePrincipalList");
                        // nextLink is replaced before the page is checked. A page with no objects
                        // ends the iteration even if it carries a further link.
                        nextLink = branobex.tools.Util.otos(mapContainingSPNList.get("nextLink"));
                        if (!branobex.tools.Util.isEmpty(listOfResourceObject)) {
                            SPNObjectsIterator = listOfResourceObject.iterator();
                            servicePrincipalROObject = SPNObjectsIterator.next();
                            hasNext = true;
                        }
                    } catch (Exception exception) {
                        // hasNext() cannot throw checked exceptions, so fetch failures surface
                        // unchecked and stop the iteration.
                        throw new RuntimeException(exception);
                    }
                }
                // Runs once the last page is used up, so the HTTP executor is released without the
                // caller having to close.
                if (!hasNext) {
                    close();
                }
            }
            return hasNext;
        }

        @Override
        public Object next() {
            // Returns only what the last hasNext() cached. Without a preceding hasNext() it
            // returns null or repeats the previous element.
            return this.servicePrincipalROObject;
        }

        @Override
        public void close() {
            if (SPNObjectsIterator != null) {
                SPNObjectsIterator = null;
            }
            if (null != requestExecutor) {
                requestExecutor.close();
            }
            // the service principals' PIM roles were read on the connector's pool (preparePIMMembershipCache)
            if (null != threadPool) {
                threadPool.shutdown();
                threadPool = null;
            }
            AzureADConnector.logger.info(() -> "Closing the AzureSPNIterator for Azure Application :: "
                    + AzureADConnector.this.getApplication().getName());
        }
    }

    /**
     * Iterator over managed identity resource objects. After construction the subscription queue,
     * services and executor are all null.
     */
    protected class AzureManagedIdentityIterator extends AzureADBaseIterator<branobex.object.ResourceObject> {

        private branobex.object.ResourceObject managedIdentityRO;
        private String currentSubscriptionId;
        private Iterator<branobex.object.ResourceObject> managedIdentityObjectsIterator;
        private String DEFAULT_API_VERSION_FOR_SUBSCRIPTION = "2020-01-01";
        private String DEFAULT_BASE_URL = "https://management.azure.com";
        private Queue<String> subscriptionIdQueue;
        private AzureManagedIdentityService azureManagedIdentityService;
        private HttpRequestExecutor requestExecutor;
        private AzureTokenService azureTokenService;

        /**
         * The default constructor.
         *
         * @param objectType         The object type this is an iterator of
         * @param shouldInitIterator Whether the iterator should be initialized.
         */
        public AzureManagedIdentityIterator(Schema objectType, boolean shouldInitIterator) {
            super(objectType, shouldInitIterator);
            this.managedIdentityRO = null;
            this.currentSubscriptionId = "";
            this.managedIdentityObjectsIterator = null;
            this.DEFAULT_API_VERSION_FOR_SUBSCRIPTION = "2020-01-01";
            this.DEFAULT_BASE_URL = "https://management.azure.com";
            this.subscriptionIdQueue = null;
            this.azureManagedIdentityService = null;
            this.requestExecutor = null;
            this.azureTokenService = null;
        }

		@Override
		protected void init() throws Exception {
			logger.info(() -> "Initializing the AzureManagedIdentityIterator. "
					+ "Fetching the associated subscription IDs and processing the first available Subscription ID to fetch the ManagedIdentities...");

			// Fetch the Azure tokens
			azureTokenService = new AzureTokenService(AzureADConnector.this,
					AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API);
			requestExecutor = new HttpRequestExecutor(azureTokenService);

			String resourceBaseUrl = configDetails
					.getResourceBase(AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API.toString());

			// Fetching the list of subscription IDs
			List<String> subscriptionIdsList = AzureServiceFunctions
					.getListOfSubscriptionIds(requestExecutor, DEFAULT_API_VERSION_FOR_SUBSCRIPTION, resourceBaseUrl);

			// With no subscriptions the queue and iterator stay null, so the first hasNext finds
			// nothing, returns false and closes.
			if (!branobex.tools.Util.isEmpty(subscriptionIdsList)) {

				logger.info(() -> "Successfully fetched the associated subscription IDs"
						+ " for application : " + AzureADConnector.this.getApplication().getName());
				// A LinkedList copy lets poll consume subscriptions without changing the list that
				// was returned.
				subscriptionIdQueue = new LinkedList<>(subscriptionIdsList);

				// Initialize the service that fetches the ManagedIdentities
				azureManagedIdentityService = AzureManagedIdentityService
						.getAzureManagedIdentityService(AzureADConnector.this, configDetails);

				// fetch the managed identities and return the firt managed identity for
				// aggregation
				List<ResourceObject> ManagedIdentityList = fetchManagedIdentitiesForNextSubscription();
				// Only the first batch is loaded here; later subscriptions are fetched lazily from
				// hasNext.
				if (!branobex.tools.Util.isEmpty(ManagedIdentityList)) {
					managedIdentityObjectsIterator = ManagedIdentityList.iterator();
				} else {

					logger.warn(() -> "No ManagedIdentities were found for the application : "
							+ AzureADConnector.this.getApplication().getName() + ", returning empty iterator for ManagedIdentities");

				}
			}			

		}

		@Override
		public boolean hasNext() {

			boolean retVal = false;

			if (null != managedIdentityObjectsIterator && managedIdentityObjectsIterator.hasNext()) {
				retVal = true;
				// Each call advances the iterator, so hasNext must be called exactly once before
				// each next; a second call without next skips an element.
				managedIdentityRO = managedIdentityObjectsIterator.next();
			} else {

				logger.info(() -> "Current page for ManagedIdentities is consumed, triggering the logic to fetch the next set of "
						+ "data for ManagedIdentities" + " for application : " + AzureADConnector.this.getApplication().getName());

				// Invoke the logic to fetch next set of data and in case no data is found
				// retVal = false
				List<ResourceObject> managedIdentityROList = fetchManagedIdentitiesForNextSubscription();

				if (!branobex.tools.Util.isEmpty(managedIdentityROList)) {
					managedIdentityObjectsIterator = managedIdentityROList.iterator();
					// The list was checked as non-empty, so this next cannot throw.
					managedIdentityRO = managedIdentityObjectsIterator.next();
					retVal = true;
				}

			}

			// Closing on exhaustion releases the request executor without the caller having to
			// close.
			if (!retVal) {
				close();
			}

			return retVal;

		}

		/**
		 * Fetches the ManagedIdentities for the next subscription referenced in the
		 * subscriptionIdQueue. Subscriptions for which no ManagedIdentities are found,
		 * or whose fetch fails, are skipped and the next subscription in the queue is
		 * picked up, until data is found or the queue is empty.
		 * 
		 * @return the ManagedIdentities fetched, or null if the queue was empty
		 */
		private List<ResourceObject> fetchManagedIdentitiesForNextSubscription() {

			// Stays null when the queue is empty on entry, which hasNext treats as end of data.
			List<ResourceObject> retList = null;

			// Check if there are any subscription ID's available to process
			if (!branobex.tools.Util.isEmpty(subscriptionIdQueue)) {

				do {

					// A new builder per pass, so each subscription gets its own log line and the
					// lambdas capture a variable that is never reassigned.
					StringBuilder logBuilder = new StringBuilder();
					if (branobex.tools.Util.isNotNullOrEmpty(currentSubscriptionId)) {
						logBuilder.append("Completed processing the managed identities for subscription id :: ")
								.append(currentSubscriptionId);
					}

					// set the subscription ID that will be processed.
					currentSubscriptionId = subscriptionIdQueue.poll();

					logBuilder.append(" Starting the process for subscription ID : ").append(currentSubscriptionId)
							.append(" for application ").append(AzureADConnector.this.getApplication().getName());

					// an empty subscription ID is skipped
					if (branobex.tools.Util.isNotNullOrEmpty(currentSubscriptionId)) {

						// Fetch the list of ManagedIdentities by invoking the AzureService. If for some
						// reason an exception is thrown then the subscription ID is not processed and
						// the while loop logic picks the next available subscription ID and tries to
						// fetch the ManagedIdentities.
						try {
							// The loop only repeats while retList is empty, so when this call
							// throws, retList is still null or empty and the next subscription is
							// tried.
							retList = azureManagedIdentityService.fetchNextManagedIdentityBatch(currentSubscriptionId,
									requestExecutor);

							logBuilder.append(", call to fetch ManagedIdentities for subscription ID ")
									.append(currentSubscriptionId).append(" is successful");

							if (branobex.tools.Util.isEmpty(retList)) {
								logBuilder.append(" No managed identities found for subscription ID ::")
										.append(currentSubscriptionId);
							} else {
								logBuilder.append(", Total count of ManagedIdentities fetched :: ").append(retList.size());
							}

						} catch (Exception e) {
							logBuilder.append(", Error occurred while fetching the managed identities");
							logBuilder.append(", Error occurred :: ").append(e.getMessage());
							// The same message is also logged at info below, so a failure shows up
							// at both levels.
							logger.error(() -> logBuilder.toString());
						}

						logger.info(() -> logBuilder.toString());
					}

				} while (branobex.tools.Util.isEmpty(retList) && !branobex.tools.Util.isEmpty(subscriptionIdQueue));
			} else {

				logger.warn(() -> "The subscriptionID queue for application :: " + AzureADConnector.this.getApplication().getName()
						+ " is empty. No further ManagedIdentities will be aggregated...");

			}

			return retList;
		}

		@Override
		public ResourceObject next() {

			return managedIdentityRO;

		}

		@Override
		public void close() {

			// clean up the resources
			if (managedIdentityObjectsIterator != null) {
				// Once the iterator is nulled, any later hasNext goes straight to fetching the
				// next subscription.
				managedIdentityObjectsIterator = null;
			}

			if (null != requestExecutor) {
				requestExecutor.close();
			}
			// the managed identities' PIM roles were read on the connector's pool (populateAzurePIMMemberships)
			if (null != threadPool) {
				threadPool.shutdown();
				threadPool = null;
			}

			logger.info(() -> "Closing the ManagedIdentity iterator for Azure Application :: "
					+ AzureADConnector.this.getApplication().getName());

			// Subscriptions still in the queue mean close ran before the loop drained them.
			if (!branobex.tools.Util.isEmpty(subscriptionIdQueue)) {

				logger.warn(() -> "All subscription IDS were not processed during the aggregation. "
						+ "Aggregation halted before processing all the subscription IDs while fetching the MaangedIdentities");
			}

		}
    }


  protected class AzureAccountAndGroupIterator extends AzureADBaseIterator<branobex.object.ResourceObject> {

    branobex.object.ResourceObject obj; // current ResourceObject of iterator

    /**
     * Constructor
     * @param schema schema object
     * @param initIterator true/false
     */
    public AzureAccountAndGroupIterator(Schema schema, boolean initIterator) {
      super(schema, initIterator);
    }

    /**
     * Initializes account/ group iterator
     */
    @Override
    protected void init() throws Exception {
      logger.info(() -> "Initialising the Account/ Group iterator. Fetching the first page...");
      _first = true;
      // The first page is iterated over a copied list of the map's values.
      _iteratorObject = new ArrayList<>(getObjectsMap().values()).iterator();
      isIteratorInitialised = true;
      if (isGroupAggregation)
        isGroupAggregationInExecution = true;
    }

    /**
     * Fetches next ResourceObject
     */
    @Override
    public boolean hasNext() {

      boolean hasNextObject = false;
      try {

        // If no iterator was ever set, this returns false without fetching.
        if (_iteratorObject != null) {
          if (!_iteratorObject.hasNext())
            _iteratorObject = IterateNextPage(null);

          hasNextObject = _iteratorObject.hasNext();
          while (hasNextObject) {

            // Takes the next object off the page and removes it right away. next() returns the
            // object found by the most recent hasNext(), so every next() call needs a hasNext()
            // call before it.
            obj = _iteratorObject.next();
            remove();

            if (obj != null) {
              // Objects with a null or empty objectId are logged and skipped. The loop keeps
              // going, across pages, until it finds an object with an id or runs out.
              if (branobex.tools.Util.isNullOrEmpty((String) obj.get("objectId"))) {
                logger.error(() -> "objectID is Null or Empty.");
                hasNextObject = _iteratorObject.hasNext();
              } else
                return hasNextObject;
            } else {
              hasNextObject = _iteratorObject.hasNext();
            }

            // When the current page is used up, fetch the next one. Once _stop is set, this
            // returns the same empty iterator, which ends the loop.
            if (!hasNextObject) {
              _iteratorObject = IterateNextPage(null);
              hasNextObject = _iteratorObject.hasNext();
            }
          }
        }
      } catch (Exception ex) {
        // hasNext() cannot throw checked exceptions, so the failure is wrapped in a
        // RuntimeException after closing.
        close();
        logger.error(() -> "Exception occurred in hasNext.  ", ex);
        throw new RuntimeException("Failed to Aggregate " + ex.getMessage());
      } finally {
        // Close only when nothing is left and no pages remain. A false result with more pages
        // still to come must not close.
        if (!hasNextObject && _stop) {
          close();
        }
      }
      return hasNextObject;
    }

    /**
     * Gets next ResourceObject
     * @return obj ResourceObject
     */
    @Override
    public branobex.object.ResourceObject next() {
      return processROForIDN(obj);
    }

    /**
     * Removes obj from iterator
     */
    public void remove() {
      _iteratorObject.remove();
    }

    /**
     * Iterate the next page of objects in this iterator
     * @param filter not used
     * @return iterator over the next page of objects
     * @throws ConnectorException throws ConnectorException
     */
    public Iterator<branobex.object.ResourceObject> IterateNextPage(Filter filter) throws ConnectorException {
      logger.debug(() -> "Inside IterateNextPage");
      try {
        // End of paging. Store the delta link, and for servicePrincipal also the appRoles state. A
        // group run that collected IQService errors fails here with the first error message.
        if (_stop) {
          _first = true;
          // B2C tenants and object types not in DELTA_SUPPORTED_OBJECTS get no delta link.
          if (!configDetails.isB2CTenant() && DELTA_SUPPORTED_OBJECTS.contains(_objectType)) {
            if (!configDetails.getUseMSGraphAPI())
              updateDeltaLink();
            else
              updateDeltaLinkForMSGraphAPI();
          }
          if (_objectType.equalsIgnoreCase("servicePrincipal") && !branobex.tools.Util.isEmpty(spnAppRoles)) {
            setConnectorState("appRoles", spnAppRoles);
            saveConnectorState();
          }
          if (_objectType.equalsIgnoreCase("group") && !branobex.tools.Util.isEmpty(getIQServiceErrorData())) {
            String errorMsg = (String) getIQServiceErrorData().values().toArray()[0];
            throw new ConnectorException("Distribution Groups due to an error at IQService : " + errorMsg);
          }
          return _iteratorObject;
        }
        logger.debug(() -> "IterateNextPage - Before getObjectsMap().values()");
        _iteratorObject = getObjectsMap().values().iterator();
        logger.debug(() -> "IterateNextPage - After getObjectsMap().values()");
      } catch (Exception ex) {
        logger.error(() -> "Exception occurred.  ", ex);
        throw new ConnectorException(getExceptionMessage(ex));
      }
      return _iteratorObject;
    }

        @Override
        public void close() {

            if (_iteratorObject != null) {
                _iteratorObject = null;
            }
            if (_jsonObject != null) {
                _jsonObject.clear();
                _jsonObject = null;
            }
            responseErrorMsg = null;
            httpResponse = null;
            mailboxAttrData = null;
            membershipData = null;
            exoRequestHandler = null;

            // shutdown() refuses new tasks but lets already submitted ones finish.
            if (threadPool != null) {
                threadPool.shutdown();
                threadPool = null;
            }

            closeHTTPConnection();
            closeHttpExecutors();
            // The map is cleared but still referenced, unlike the fields above.
            riskyUsersMap.clear();

        }

  }


    /**
     * This iterator class is implemented to handle multiple iterators for processing the AZUREAD connector based on the types of object being processed.
     * It holds a queue of iterator instances of type AzureADBaseIterator and cycles through the list of objects of the current iterator
     * until the objects of current iterator are consumed and then moves to next iterator instance in the queue.
     * Once all the iterators have processed their object lists, the iterator returns false.
     */
    public class AzureContainerIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

        private Queue<AzureADBaseIterator> iteratorQueue;
        private List<AzureADBaseIterator> processedIterators;
        private AzureADBaseIterator<branobex.object.ResourceObject> currentIterator;
        private branobex.object.ResourceObject currentObject;

        /**
         * <pre>
         * The _schema is to pass a Schema object to the
         * parent class for processing by the
         * Object and Operation Iterators.
         * </pre>
         */
        protected AzureContainerIterator(Schema schema) {
            super(schema);
            this.iteratorQueue = new LinkedList<>();
            this.processedIterators = new ArrayList<>();
            currentIterator = null;
            currentObject = null;
        }

        /**
         * Null iterators are ignored, so the queue never holds null.
         */
        public void addIterator(AzureADBaseIterator iterator) {
            if (null != iterator) {
                iteratorQueue.add(iterator);
            }
        }


        public void init() throws Exception {
            logger.info(() -> "Initialising the Container Iterator for application : " + AzureADConnector.this.getApplication().getName());
            // The entitlement cache is built before any queued iterator is initialised.
            AzureADConnector.this.buildCacheForAzureEntitlements();
            // Lambdas cannot throw checked exceptions, so they are wrapped; the first failure
            // stops initialising the remaining iterators and propagates out of init().
            iteratorQueue.stream().filter(iterator -> null != iterator).forEach(iterator -> {
                try {
                    iterator.initIterator();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Retrieve the next Iterator as the current iterator
            currentIterator = getNextIterator();
        }

        /**
         * Each call consumes one object from the current iterator and caches it for next(), so
         * callers pair every next() with exactly one preceding hasNext().
         */
        @Override
        public boolean hasNext() {

            boolean hasNext = false;

            try {
                if (null == currentIterator) {
                    currentIterator = getNextIterator();
                }
                if (null != currentIterator) {
                    // Check whether the current iterator has been consumed
                    if (!(hasNext = currentIterator.hasNext())) {
                        logger.info(() -> "In hasNext :: The current iterator from the container queue has been consumed, fetching the next available iterator for application : " + AzureADConnector.this.getApplication().getName());
                        // Current Iterator is depleted, fetch the next Iterator
                        while (null != (currentIterator = getNextIterator())) {
                            // Initialize the iterator before performing hasNext
                            currentIterator.init();
                            if (currentIterator.hasNext()) {
                                // If the Next Iterator has an object, then we have some objects to process
                                hasNext = true;
                                currentObject = (branobex.object.ResourceObject) currentIterator.next();
                                break;
                            }
                        }
                    } else {
                        // Current Iterator has Objects to be processed
                        currentObject = (branobex.object.ResourceObject) currentIterator.next();
                    }

                    // Once every queued iterator is exhausted, resources are released here, so no
                    // extra close is needed after the last object.
                    if (!hasNext) {
                        // If there is no Object left to process, then close the iterator
                        close();
                    }
                }
            } catch (Exception e) {
                // Any failure ends the whole iteration: the container is closed and false is
                // returned instead of the exception propagating.
                logger.error(() -> "Error occurred while processing aggregation :: " + e.getMessage());
                close();
                hasNext = false;
            }
            return hasNext;
        }

        /**
         * Moves the current iterator to the processed list before polling, and returns null when
         * the queue is empty.
         */
        private AzureADBaseIterator<branobex.object.ResourceObject> getNextIterator() {
            if (null != currentIterator) {
                logger.info(() -> "Adding the iterator instance of type : " + currentIterator.getClass().getCanonicalName() + " to the list of processed iterator list");
                // Add the current iterator to the already processed list
                processedIterators.add(currentIterator);
            }

            AzureADBaseIterator nextIterator = null;
            if (null != iteratorQueue && !branobex.tools.Util.isEmpty(iteratorQueue)) {
                logger.info(() -> "Setting the next iterator instance from the queue for application :: " + AzureADConnector.this.getApplication().getName());
                nextIterator = iteratorQueue.poll();
            }

            return nextIterator;
        }

        @Override
        public Object next() {
            // Returns the object cached by the last hasNext() without advancing, and null before
            // the first hasNext() call.
            return currentObject;
        }

		@Override
		public void close() {
			logger.info(() -> "In close :: Closing the iterator instances for application :: "+getApplication().getName());
			// Null entries in the list are skipped.
			processedIterators.stream()
					.filter(Objects::nonNull)
					.forEach(CloseableIterator::close);
		}
    }

	private class AzureADIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

		branobex.object.ResourceObject obj=null;

		@Override
		public boolean hasNext()  {
			boolean next = false;

			try {

				if(_iteratorObject!=null){

					// An empty page is replaced by the next one before checking, so hasNext is
					// false only when no page has records left.
					if(!_iteratorObject.hasNext())
						_iteratorObject = IterateNextPage(null);
					next = _iteratorObject.hasNext();

					// skip records without an objectId, fetching the next page when the current one runs out
					while(next) {
						obj = _iteratorObject.next();
						// Drops the record from the current page's collection as soon as it is
						// read.
						remove();
						if (obj != null) {
							if (!branobex.tools.Util.isNullOrEmpty((String) obj.get("objectId"))) {
								return next;
							} else {
								logger.error(() -> "objectID is Null or Empty.");
								next = _iteratorObject.hasNext();
							}
						} else
							next = _iteratorObject.hasNext();
						if (!next) {
							_iteratorObject = IterateNextPage(null);
							next = _iteratorObject.hasNext();
						}
					}
				}
			} catch(Exception e){
				// hasNext cannot throw checked exceptions, so the iterator is closed and the error
				// is rethrown unchecked.
				close();
				logger.error(() -> "Exception occurred in hasNext.  ", e);
				throw new RuntimeException("Failed to Aggregate "+e.getMessage());
			}
			finally{
				// Resources are released only once the last page has been fetched and no records
				// remain.
				if(!next && _stop){
					close();
				}
			}
			return next;
		}

		/**
		 * Returns the record found by the last hasNext call, so hasNext must come first; calling
		 * next twice without it converts the same record again.
		 */
		@Override
		public branobex.object.ResourceObject next() {
			return processROForIDN(obj);
		}

		public void remove() {
			_iteratorObject.remove();
		}

		public AzureADIterator(Schema schema) {
			super(schema);
		}

		public Iterator<branobex.object.ResourceObject> IterateNextPage(Filter filter) throws ConnectorException {
			logger.debug(() -> "Inside IterateNextPage");

			try {
				// no more pages: store the delta state and the app roles, report IQService errors
				if(_stop) {
					_first = true;

					// Delta state is stored only for non-B2C tenants and object types in
					// DELTA_SUPPORTED_OBJECTS.
					if(!configDetails.isB2CTenant() && DELTA_SUPPORTED_OBJECTS.contains(_objectType)) {
						if(!configDetails.getUseMSGraphAPI())
							updateDeltaLink();
						else
							updateDeltaLinkForMSGraphAPI();
					}

					if(_objectType.equalsIgnoreCase("servicePrincipal") && !branobex.tools.Util.isEmpty(spnAppRoles)){
						setConnectorState("appRoles", spnAppRoles);
						saveConnectorState();
					}

					// Only the first IQService error message is reported, and the state above is
					// saved before it is thrown.
					if(_objectType.equalsIgnoreCase("group") && !branobex.tools.Util.isEmpty(getIQServiceErrorData())){
						String errorMsg = (String)getIQServiceErrorData().values().toArray()[0];
						throw new ConnectorException("Distribution Groups due to an error at IQService : " +errorMsg);
					}

					// Returns the exhausted page iterator, which ends the iteration in hasNext.
					return _iteratorObject;
				}
				else {
					logger.debug(() -> "IterateNextPage - Before getObjectsMap().values()");
					_iteratorObject = getObjectsMap().values().iterator();
					logger.debug(() -> "IterateNextPage - After getObjectsMap().values()");
				}

			} catch (final Exception e) {
				logger.error(() -> "Exception occurred.  ", e);
				throw new ConnectorException(getExceptionMessage(e));
			}


			return _iteratorObject;
		}

		@Override
        public void close() {
			if(_iteratorObject != null){
                _iteratorObject = null;
            }
			if (_jsonObject != null) {
				_jsonObject.clear();
				_jsonObject = null;
			}
			responseErrorMsg = null;
			httpResponse = null;
			mailboxAttrData = null;
			membershipData = null;
			exoRequestHandler = null;
			if(threadPool != null){
				// shutdown stops new tasks but does not wait for running ones.
				threadPool.shutdown();
				threadPool = null;
			}
			closeHTTPConnection();
			closeHttpExecutors();
			riskyUsersMap.clear();
		}
    }

	public abstract static class AzureADBaseIterator<E> extends AbstractObjectIterator<branobex.object.ResourceObject> {
		@Getter
		protected final boolean shouldInitIterator;
		@Getter
		protected boolean isIteratorInitialised;

		public AzureADBaseIterator(Schema schema, boolean shouldInitIterator) {
			super(schema);
			isIteratorInitialised = false;
			this.shouldInitIterator = shouldInitIterator;
		}

		protected abstract void init() throws Exception;

		/**
		 * Does nothing when shouldInitIterator is false; it never sets isIteratorInitialised, so
		 * callers must set it.
		 */
		public void initIterator() throws Exception {
			if (shouldInitIterator) {
				init();
			}
		}

		public void setIteratorInitialised(boolean iteratorInitialised) {
			isIteratorInitialised = iteratorInitialised;
		}

	}
	
	
}
