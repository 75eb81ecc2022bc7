package branobex.connector.sharepointonline;

import java.util.Arrays;
import java.util.List;

/**
 * This class defines the constants used for Sharepoint Online Connector
 * 
 *
 */
public class SharePointOnlineConstants {
	
	/**
	 * Define constants related to authentication
	 */
	public static final String REALM_KEY = "realm";
	public static final String CLIENT_ID_KEY = "client_id";
	public static final String HTTP_POST="POST";
	public static final String HTTP_PUT="PUT";
	public static final String HTTP_GET="GET";
	public static final String CLIENT_CREDENTIALS="client_credentials";
	/**
	 * The HTTP response header that carries the authentication challenge.
	 */
	public static final String BEARER_MAP="WWW-Authenticate";

	
	/**
	 * Define the Domain that is used for the connector
	 */
    public static final String DOMAIN_TAG="<domain>";

	/**
	 * Define the Target Tenant ID of the SharePoint Site that is used for the connector
	 */
    public static final String TENANT_ID_TAG="<TenantId>";					   
	/**
	 * The attribute name; TENANT_ID_TAG is the "<TenantId>" placeholder form of it.
	 */
	public static final String TENANT_ID_KEY="TenantId";
	public static final String RESOURCE_TENANT_ID_KEY="ResourceTenantId";
	public static final String ACCESS_TOKEN_KEY = "accessToken";
	/**
	 * Has the same value as CLIENT_ID and differs from CLIENT_ID_KEY only in letter case. Java
	 * string comparison is case-sensitive, so the keys are not interchangeable.
	 */
	public static final String CLIENTID_KEY = "client_Id";
	public static final String CLIENT_SECRET_KEY = "client_Secret";
	public static final String REFRESH_TOKEN_KEY="refresh_token";
	
	/**
	 * Define the Domain that is used for the connector
	 */
	public static final String SHAREPOINT_DOMAIN_KEY="sharepoint_Domain";
	/**
	 * This key will maintain the pagesize that specify the number of objects being processed in each run of API call
	 */
	public static final String PAGE_SIZE_KEY = "pageSize";
	/**
	 * This key will maintain true/false. Value will be true when user would aggregate all the sites from the domain
	 */
	public static final String ALL_SITES_KEY = "allSites";
	
	/**
	 * This key will maintain the site inclusion list and update the site url when user has updated the inclusion list
	 */
	public static final String SITE_INCLUSION_LIST_KEY = "siteInclusionList";
	
	/**
	 * This key will maintain the site exclusion list and update the site url when user has updated the exclusion list
	 */
	public static final String SITE_EXCLUSION_LIST_KEY = "siteExclusionList";
	
	public static final String USER_EXCLUSION_LIST = "userExclusionList";

	/**
	 * This key will store the azure ad auth type that is supposed to be used to generate the access token
	 */
	public static final String AUTH_TYPE_KEY = "authType";
	/**
	 * This key will store the key for grant type for Oauth2.0 authentication
	 */
	public static final String GRANT_TYPE_OPTION = "grantTypeOption";
	/**
	 * Error string of error key unauthorized_client
	 */
	public static final String UNAUTHORISED_CLIENT_TEXT = "unauthorized_client";
	/**
	 * Error string of error key Invalid client secret is provided
	 */
	public static final String INVALID_CLIENT_SECRET_TEXT="Invalid client secret is provided";
	/**
	 * Error string of error key Invalid client id is provided
	 */
	public static final String INVALID_CLIENT_ID_REFRESHTOKEN="Provided grant is invalid or malformed.";

	/**
	 * Error string of error key Invalid refresh token is provided
	 */
	public static final String INVALID_REFRESH_TOKEN="Invalid request. Request is malformed or invalid.";
	
	/**
	 * Error string of error key Client secret is not defined
	 */
	public static final String EMPTY_CLIENT_SECRET="'client_secret' is not defined";
	
	/**
	 * Error string of error key Client id is not defined
	 */
	public static final String EMPTY_CLIENT_ID="'client_ID' is not defined";
	
	/**
	 * Error string of error key Domain is not defined
	 */
	public static final String EMPTY_SHAREPOINT_DOMAIN="'Domain' is not defined";
	
	/**
	 * Name of the attribute used for Authentication class
	 */
	public static final String CLASS_NAME_ATTRIBUTE = "authenticationClass";

	/**
	 * Error string of error Domain is Invalid
	 */
	public static final String DOMAIN_IS_INVALID_ERROR="Domain is Invalid";

	public static final String HOST_NULL_ERROR = "host = null";

	/**
	 * If following flag will be true then it will aggregate the groups (ADGroups) of the users 
	 */
	public static final String DOMAIN_GROUPFLAG="domainGroups";
	
	/**
	 * Error string of error key invalid_resource
	 */
	public static final String INVALID_RESOURCE_ERROR="invalid_resource";

	public static final String SCOPE_NOT_VALID = "The provided value for the input parameter 'scope' is not valid.";
	
	public static final String FILE_NOT_FOUND_ERROR="404 FILE NOT FOUND";
	
	public static final String NETWORK_NOT_REACHABLE = "Network is unreachable: connect";
	
	public static final String CONNECTION_REFUSED_ERROR="Connection refused";

	public static final String CONNECTION_TIMED_OUT="Connection timed out";

	public static final String NO_ROUTE_TO_HOST="No route to host";

	public static final String INVALID_ARGUMENT_FOR_CONNECTION="Invalid argument or cannot assign requested address";

	public static final String ERROR_ACCESSTOKEN_EXPIRE="Invalid JWT token. The token is expired.";

	public static final String USER_NOT_FOUND="User cannot be found.";

	public static final String GROUP_NOT_FOUND="Group cannot be found.";

	/**
	 * Holds only the leading words of the message, so it can match only as a prefix or substring,
	 * never by equality.
	 */
	public static final String TIMEOUT_ERROR = "The current operation timed-out after";

	public static final String ERROR_MESSAGE_PERMISSIONS_TOKEN= "Microsoft.IdentityModel.Tokens.AudienceUriValidationFailedException";
	public static final String ERROR_MESSAGE_SECURITY_TOKEN_FAILED = "The Security Token failed Audience restriction validation";
	public static final String ERROR_MESSAGE_ACCESS_DENIED= "Access denied";

	public static final String IDENTITY_NULL_ERROR_MESSAGE="Identity cannot be null";

	public static final String OBJECT_NOT_FOUND_ERROR_MESSAGE="Object Not found";

	/**
	 * Starts with "?", so it can only be the first query parameter on a URL.
	 */
	public static final String EXPAND_USERS_FILTER = "?$expand=Users";
	
	/**
	 * Errors and suggestions for invalid provisioning plans
	 */
    public static final String ERROR_PLAN_WITHOUT_REQUEST = "Provisioning Plan is invalid";
    /**
     * Pairs with SUGGESTION_PLAN_IDENTITY_EMPTY, just as ERROR_PLAN_WITHOUT_REQUEST pairs with
     * SUGGESTION_PLAN_WITHOUT_REQUEST.
     */
    public static final String ERROR_NATIVE_IDENTITY_EMPTY = "Required attribute 'nativeIdentity' is not defined";
    public static final String SUGGESTION_PLAN_WITHOUT_REQUEST = "Provide correct Provisioning plan with request object";
    public static final String SUGGESTION_PLAN_IDENTITY_EMPTY = "Verify that 'nativeIdentity' has a valid value";
    
    /*
     * Access Control Service authentication attributes
     */
    public static final String SHAREPOINT_LOGIN_URL="%s/%s/tokens/OAuth/2"; 
    public static final String DEFAULT_ACS_BASE="https://accounts.accesscontrol.windows.net";						  
    public static final String SHAREPOINT_TOKEN_ENDPOINT="tokenEndpoint";	
    
    /*Sharepoint Online Oauth2.0 authentication attributes *************************/
    public static final String OAUTH_SHAREPOINT_LOGIN_URL="%s/%s/oauth2/v2.0/token";
    /**
     * Default Base URL to be used for Azure AD authentication
     */
    public static final String DEFAULT_AZURE_AD_AUTH_BASE="https://login.microsoftonline.com";	

    /**
     * Tenant info URL and site collections query to get all the sites of the domain
     */
    public static final String SHAREPOINT_TENANT_INFO = "https://<domain>/_vti_bin/client.svc/";
	public static final String SITE_COLLECTIONS_FILTER = "contentclass:STS_site";
	public static final String SITE_COLLECTION_ATTRIBUTE = "siteCollectionFilter";
	/**
	 * Marks where SITE_COLLECTIONS_FILTER or a configured filter goes inside GET_SITES_COLLECTION.
	 */
	public static final String FILTER_TAG = "<filter>";
	/**
	 * Ends with "startrow=", so the row number is appended after it. <domain> and <filter> are
	 * literal placeholders for DOMAIN_TAG and FILTER_TAG, not format specifiers.
	 */
	public static final String GET_SITES_COLLECTION= "https://<domain>/_api/search/query?querytext='<filter>'&startrow=";
	/**
	 * URL to get all users of a site
	 */
	public static final String GET_USERS = "/_api/web/siteusers?$expand=Groups&$select=Groups/ID,Groups/Title,Id,Title,Email,IsSiteAdmin,LoginName,principalType%s&$top=%d&$skip=%d&$orderby=+LoginName+asc";			
	/**
	 * URL to get all groups of site
	 */
	public static final String GET_GROUPS= "/_api/web/sitegroups?$expand=Users&$select=Users/LoginName,Users/PrincipalType,Users/Title,Id,odata.id,OwnerTitle,LoginName,Title,Description,AllowMembersEditMembership,AutoAcceptRequestToJoinLeave,AllowRequestToJoinLeave,RequestToJoinLeaveEmailSetting,OnlyAllowMembersViewMembership&$top=%d&$skip=%d";
	/**
	 * URL to get single users
	 */
	public static final String URL_GET_USER = "/_api/web/siteusers(@v)?@v='%s'&$expand=Groups";

	/**
	 * Define the constants for json parsing
	 */
	/* GENERIC JSON KEYS */
	public static final String JSON_KEY_VALUE = "value";
	/**
	 * The same path as joining JSON_KEY_PRIMARY_RESULT, JSON_KEY_RELEVANT_RESULTS and
	 * JSON_KEY_TABLE with dots. Keep the two forms in step.
	 */
	public static final String JSON_PATH_SITE_COLLECTION = "PrimaryQueryResult.RelevantResults.Table";
	public static final String JSON_KEY_ROWS = "Rows";
	public static final String JSON_KEY_CELLS = "Cells";
	public static final String JSON_KEY = "Key";
	public static final String JSON_KEY_PATH = "Path";
	public static final String JSON_KEY_PARENT_LINK = "ParentLink";
	public static final String JSON_KEY_SITE_NAME = "SiteName";
	public static final String JSON_KEY_ORIGINAL_PATH = "OriginalPath";
	public static final String JSON_KEY_PRIMARY_RESULT = "PrimaryQueryResult";
	public static final String JSON_KEY_RELEVANT_RESULTS = "RelevantResults";
	public static final String JSON_KEY_TABLE = "Table";
	public static final String JSON_KEY_SITE_VALUE = "Value";
	public static final String JSON_KEY_ROW_COUNT ="RowCount";
	

	/**
	 * JSON attributes
	 */
	public static final String GROUPS = "Groups";
	public static final String SITE_COLLECTION="SiteCollections";
	public static final String TITLE = "Title" ;					    
	public static final String FIRSTNAME = "FirstName";					    
	public static final String LASTNAME =  "LastName";
	public static final String LOGINNAME = "LoginName";
	public static final String NAME = "Name";
	public static final String IS_DOMAIN_GROUP = "IsDomainGroup";
	public static final String PRINCIPAL_TYPE = "PrincipalType";
	/**
	 * This property is also requested in the $select of GET_GROUPS.
	 */
	public static final String URL = "odata.id";
	public static final String ID = "Id";
	public static final String DESCRIPTION = "Description";
	public static final String GROUP_URL = "Group URL";
	public static final String USERS = "Users";
	public static final String AZUREGROUPS ="Azure AD Groups";

	/**
	 * Identity Request attributes
	 */
	public static final String IDENTITY = "identity";
	public static final String USER_PARTITIONS = "userPartitions";
	/**
	 * Has the same value as USERNAME_PREFIX.
	 */
	public static final String PARTIONING_FILTER_PREFIX = "i:0#.f|membership|";
	public static final String PARTITION_FILTER = "partitionFilter";
	public static final String PARTITIONING_STRING = "partitionString";
	/**
	 * Comma-separated, so a comma can never be a partition prefix. Each entry fills the '%s' of
	 * the startswith clauses above.
	 */
	public static final String PARTITIONS = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,0,1,2,3,4,5,6,7,8,9,-,',_";
	public static final String ROWLIMIT = "rowLimit";
	public static final String CONFIG_MAX_THREADS = "maxThreads";



	/**
	 * error constants
	 */
	public static final String NOT_FOUND = "404 RESOURCE NOT FOUND";

	/**
	 * filter string to filter out all Security Groups from the different types of groups
	 */
	/*'PrincipalType=1': is Users ,'PrincipalType=4' :is Security groups*/
	public static final String DOMAIN_FILTER_FALSE = "&$filter=PrincipalType+eq+1"; //get users only
	/**
	 * The 4 here has to stay equal to SECURITY_GROUP_PRINCIPAL_TYPE.
	 */
	public static final String DOMAIN_SKIP_TRUE = "&$filter=((PrincipalType+eq+1)+or+(PrincipalType+eq+4))"; //get users and security groups
	/**
	 * Begins with "+and+", so it can only be appended after one of the "&$filter=" strings and
	 * never used alone. For example, DOMAIN_FILTER_FALSE plus this with 'A' gives
	 * "&$filter=PrincipalType+eq+1+and+(startswith(LoginName,'A'))".
	 */
	public static final String PARTITION_FILTER_STRING = "+and+(startswith(LoginName,'%s'))";
	/**
	 * Begins with "+or+", so it extends a startswith clause already present rather than opening a
	 * filter.
	 */
	public static final String PARTITION_FILTER_STRING_LOWER = "+or+(startswith(LoginName,'%s'))";

	/**
	 * Azure AD security group is typed as 4 in SP object model
	 */
	public static final int SECURITY_GROUP_PRINCIPAL_TYPE = 4;

	/**
	 * The list of system users that should never be aggregated or managed
	 */
	public static final List<String> userList = Arrays.asList("_SPOCache","_SPOCrawler","_SPOCacheRead","_spocrawler","System Account");

	/**
	 *	Constants for Provisioning features
	 */
	/* CLIENT SECRET ATTRIBUTES */
	public static final String CLIENT_ID = "client_Id";
	public static final String CLIENT_SECRET = "client_Secret";
	
	/* CREATE IDENTITY REQUEST ATTRIBUTES */
	public static final String ATTR_REQ = "Request";
	public static final String ATTR_RUN_BEFORE_SCRIPT = "runBeforeScript";	
	public static final String ATTR_RUN_AFTER_SCRIPT = "runAfterScript";
	public static final String ATTR_UPDATED_REQ = "updated_request";	
	public static final String ATTR_PRE_SCRIPT = "preScript";
	public static final String ATTR_POST_SCRIPT = "postScript";
	public static final String ATTR_NATIVE_RULES = "nativeRules";
	public static final String ATTR_PASSWORD = "password";
	
	/* SCRIPT SERVICE RPC */
	public static final String RPC_SERVICE_SCRIPT_EXECUTOR = "ScriptExecutor";

	/* SHAREPOINT USER ATTRIBUTES */
	public static final String DATA_TYPE_STRING = "odata.type";
	/**
	 * The value paired with the DATA_TYPE_STRING key for user payloads; DATA_TYPE_GROUP plays the
	 * same role for groups.
	 */
	public static final String DATA_TYPE = "SP.User";
	/**
	 * Has the same value as LOGINNAME; REMOVE_BY_LOGIN_NAME is the lower-camel variant.
	 */
	public static final String LOGIN_NAME = "LoginName";
	public static final String REMOVE_BY_LOGIN_NAME = "loginName";
	public static final String USERNAME = "userName";
	public static final String USERNAME_PREFIX = "i:0#.f|membership|";
	
	/* SHPAREPOINT GROUP ATTRIBUTES */
	public static final String GROUP_BY_ID = "GetById";
	/**
	 * Also the path prefix of GET_GROUPS.
	 */
	public static final String GROUP_REST_URL = "/_api/web/sitegroups";
	public static final String DATA_TYPE_GROUP = "SP.Group";
	public static final String EVERYONE = "Everyone";
	public static final String GROUP_MEMBERS = "Group Members";
	public static final String GROUP_OWNER = "Group Owner";
	public static final String ATTR_VALUE_YES = "Yes";
	public static final String ATTR_VALUE_NO = "No";
	public static final String ALLOW_EDIT_MEMBERSHIP = "AllowMembersEditMembership";
	public static final String ALLOW_TO_JOIN_LEAVE = "AllowRequestToJoinLeave";
	public static final String AUTO_ACCEPT_REQUEST = "AutoAcceptRequestToJoinLeave";
	public static final String ONLY_MEMBERS_VIEW_MEMBERSHIP = "OnlyAllowMembersViewMembership";
	public static final String EMAIL_SETTING = "RequestToJoinLeaveEmailSetting";
	public static final String SITE_COLLECTION_URL = "SiteCollection";
	public static final String OP_ADD = "Add";
	public static final String OP_REMOVE = "Remove";
	/**
	 * Every REST path in this class begins with "/_api", so this segment marks where the site URL
	 * ends within a full request URL.
	 */
	public static final String URL_SEPRATOR_STRING="_api";
			

	public static final String CONFIG_DELTA_AGGREGATION="deltaAggregation";
	public static final String QUERY_TIMEOUT = "queryTimeout";
	public static final String ADMIN_OF_SITES = "AdminOfSites";
	public static final String IS_SITE_ADMIN = "IsSiteAdmin";
	
	//SAML based authentication attributes
	public static final String GRANT_TYPE_KEY = "grantType"; 
	public static final String CERTIFICATE = "clientCertificate";
	public static final String PRIVATE_KEY = "private_key";
	public static final String PRIVATE_KEY_TO_UPDATE = "private_key_to_update";
	public static final String PRIVATE_KEY_PASSWORD = "privateKeyPassword";
	public static final String SAML_REQUEST_BODY = "samlRequestBody";

	/**
	 * Differs from USERNAME ("userName") only in case.
	 */
	public static final String USERNAME_SAML = "username";

	/**
	 * Has the same value as ATTR_PASSWORD.
	 */
	public static final String PASSWORD = "password";

	public static final String AUTH_URL = "authURL";

	public static final String ENCRYPTED_ATTR = "encrypted";
	
	/*retry request on specific errors*/
	public static final String RETRYABLE_ERRORS_ON_AGG="retryableErrorsOnAgg";

	/**
	 * Default list, split on commas, so no entry may contain a comma. READ_TIMED_OUT_ERROR and
	 * CONNECTION_RESET_ERROR repeat two of these entries.
	 */
	public static final String RETRYABLE_ERRORS = "system is running low on resources,An unknown error occurred,temporary issue,read timed out,connection reset,SocketTimeoutException";

	public static final String MAX_RETRY_COUNT = "maxRetryCount";

	/**
	 * The standard HTTP status for Too Many Requests.
	 */
	public static final int HTTP_TOO_MANY_REQUESTS = 429;

	public static final int RETRY_RESPONSE_CODE = 999;

	public static final String READ_TIMED_OUT_ERROR = "read timed out";

	public static final String CONNECTION_RESET_ERROR = "connection reset";
}
