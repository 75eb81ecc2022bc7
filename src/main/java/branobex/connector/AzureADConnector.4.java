package branobex.connector;

import connector.common.cache.CacheHost;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.RpcRequest;
import branobex.object.Server;

public class AzureADConnector extends AbstractIQserviceConnector {

    private int _pageSize = 500,_currentPartitionPhase=0,returnNullROAfter=50, _maxReadRetryCount = 5,
            _createAccountTimelag = 20,defaultCreateGroupTimelag = 5;
    private HttpResponseWrapper httpResponse;
    private String _host ="";
    private int _port =0;
    private HttpClientWrapper _httpClient;
    private Map _jsonObject;
    private boolean _partitionedAggregation =false, _isFirstPartition =false, _isAccessTokenCall=false;
    private List<Map<String,Object>> objectListSignInActivity=null;
    private List<CacheHost> _cacheHosts = null;
    private int _maxReadTimeout = 180;
    private String _immutableID = null;
    private Iterator<branobex.object.ResourceObject> _iteratorObject=null;
   private String _filter=null;

   boolean _stop=false, _first=true, _accountEnabled = true, _isFederatedDomain=false, _fetchLatestObject = false,
            _deltaAggregation = false, isAccountAggregation = false, isGroupAggregation = false,
   isManagedIdentityAggregation = false, isSPNAggregation = false,  isUserAgg = false, _fetchDeltaKey=false, _isParseException=false, _managedIdentityFFEnabled = false;
   private boolean isGroupAggregationInExecution = false;
   Boolean _forceChangePwdNextLogOn = null;
   private String _objectType = "account";
    private  List<String> OOTB_MANAGED_IDENTITY_SCHEMA_ATTRIBUTES = Arrays.asList("objectId", "managedIdentity_location", "displayName", "managedIdentity_tags", "managedIdentity_type", "managedIdentity_principalId", "managedIdentity_associatedResources", "azureRoleAssignments", "groups", "azureActiveRoles"),
    OOTB_SPN_SCHEMA_ATTRIBUTES = Arrays.asList("objectId", "displayName", "spn_appDisplayName", "spn_appDescription", "spn_appId", "spn_applicationTemplateId", "spn_appOwnerOrganizationId", "spn_createdDateTime", "spn_homepage",
            "spn_loginUrl", "spn_logoutUrl", "spn_servicePrincipalType", "spn_signInAudience", "spn_passwordCredentials", "spn_keyCredentials", "spn_tags", "spn_app_owners", "spn_owners", "spn_app_passwordCredentials", "spn_app_keyCredentials", "spn_appRoles", "description"),
    OOTB_ENTITLEMENTS_ATTRIBUTES = Arrays.asList("azureEligibleRoles", "azureActiveRoles", "azureADEligibleRoles", "azureADActiveRoles", "accessPackages", "roles", "groups", "channels", "appRoleAssignments", "azureRoleAssignments");
   private ArrayList<String> _schemaAttributes = new ArrayList<String>();
   private ArrayList<String> b2cSchemaAttributes = new ArrayList<String>();
   private HashMap <String,String> b2cSchemaAttributesMap = new HashMap<String,String>();
   private List<Map<String,Object>> _licenseList = new ArrayList<Map<String, Object>>();
   private ArrayList<String> excludeAttributeList = new ArrayList<String>();
   private String responseErrorMsg = null;
   private String originalPostFix = "_C";
   boolean _removeMailEnabledSecurityGroup =  true, isServicePlanObject = false,
           shouldMembershipCollectorBeCalled = false; // Flag to call membership collector.
   private ConfigurationDetails configDetails = new ConfigurationDetails();
   private AccessTokenManager tokenManager;
   private static int HTTP_TOO_MANY_REQUESTS;
   private String HEADER_RETRY_AFTER = "Retry-After";
   Map<String,Set> membershipData = null;
   Map<String,Map> mailboxAttrData = null;
   List<String> exoAttrList = null;
   boolean isSharedMailboxAttrPresent = false;
   String iqserviceRequestID = null;
   ThreadPoolExecutor threadPool = null;
   private int poolSize = 4 ;
   private int maxPoolSize = 4;
   private Map<String, branobex.object.ResourceObject> _objects = new HashMap<>();
    /**
     * Built once per instance from whatever HTTP_TOO_MANY_REQUESTS holds when the object is
     * created, so later changes to that static are not reflected. The list also holds
     * server-error, timeout, 403 and throttling codes, so being in it does not mean a request
     * succeeded.
     */
    private String[] successCodes = new String[]{"200", "204", "201", "503", "408", "502", "504", "500", "403", HTTP_TOO_MANY_REQUESTS+""};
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
   Map<String,Object> roleAssignmentsCache = new HashMap<String,Object>();
   //master cache for PIM memberships
   Map<String,Map<String,List<String>>> pimMembershipCache = new HashMap<String,Map<String,List<String>>>();
   AzureTokenService tokenService = null;
   HttpRequestExecutor requestExecutor = null;
   private String operation  = null;
   private ExchangeOnlineRequestHandler exoRequestHandler = null;
   private boolean performROProcessing =  true;
   AzurePIMRoleAssignmentService azurePIMRoleService = null;
   List<String> azurePIMScopeToConsider = null, azurePIMInstanceTypes = null;
   Map<ProvisioningPlan.AttributeRequest,List<String>> possibleDistributionGroups = null;
   Map<Integer,String> iqServiceErrorData= null;
   int currentPageNumber = 0;
   private static ConnectorLogger logger;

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
}
