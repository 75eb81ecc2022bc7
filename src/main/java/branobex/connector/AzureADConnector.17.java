package branobex.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.ConfigurationDetails;

/**
 * Connector for Azure Active Directory
 */
public class AzureADConnector extends AbstractIQserviceConnector {
	
	// Variables to store the ConfigInformation
	private int returnNullROAfter;
	private int _pageSize;
	private int _maxReadRetryCount;
	private int _createAccountTimelag;
	private int defaultCreateGroupTimelag;
	private static String DEFAULT_API_VERSION;
	private static String DEFAULT_MSGRAPH_VERSION;
	private int _maxReadTimeout;
	private ConfigurationDetails configDetails;
	private AccessTokenManager tokenManager;
	String iqserviceRequestID;
	private int poolSize;
	private int maxPoolSize;
	private static ConnectorLogger logger;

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
}
