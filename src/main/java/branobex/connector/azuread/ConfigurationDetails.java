/*
 * Holds the Azure AD connector's settings as mutable fields, each read and written through its own
 * getter and setter, and checks the core credential settings in validate(). The setters for secret
 * values (client secret, password, private key, private key password, certificate and refresh
 * token) also pass each value to LogContext.addSensitiveValue. Token URLs, resource bases, token
 * bases and scopes are looked up by key in two maps, and the resource map's keys are built from an
 * API name plus a fixed suffix. validate() should run after the credential setters, because it
 * overwrites authServerConfigured from the grant type and reads the SAML fields. hashCode() folds
 * only the credential and auth-server strings, so feature flags, timeouts and maps do not change
 * it.
 */
package branobex.connector.azuread;

import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.tools.Util;

/**
 *
 * This class is used to save configuration details of Azure AD connector
 */
@Untraced
public class ConfigurationDetails {

	private String clientID;

	private String clientSecret;

	private String domain;

	/**
	 * Defaults to CLIENT_CREDENTIALS, which is one of the four names validate() accepts, so a
	 * configuration that never sets a grant type still passes the grant-type check.
	 */
	private String grantType = "CLIENT_CREDENTIALS";

	private String authURL;

	/**
	 * Stays null until setTokenURLMap or setTokenURL is called, and getTokenURL guards against
	 * that by returning null instead of throwing.
	 */
	private Map<String, String> tokenURLMap;

	private String samlRequestBody;

	private String username;

	private String password;

	/**
	 * Default API version, used until setApiVersion replaces it.
	 */
	private String apiVersion = "1.6";

	private String iqserviceHost;

	/**
	 * Starts at 0 if the setter is never called, but setIqservicePort maps an explicit 0 to 5050,
	 * so the two paths give different results for "not configured".
	 */
	private int iqservicePort;

	private List<String> retryableErrorsOnAgg;

	/**
	 * Created lazily by addProvisioningRetryError when still null. setProvisioingRetryErrors
	 * stores the caller's list reference, so later adds go into that same list.
	 */
	private List<String> provisioingRetryErrors;

	private int maxRetryCount;

	private int maxReadTimeout;

	private int createAccountTimelag;

	private int createGroupTimelag;

	private int pageSize;

	private boolean skipMailEnabledGroup;

	private boolean isB2CTenant = false;

	/**
	 * It tells the connector to fetch Group or admin role membership information for B2C
	 * tenants.
	 */
	private boolean fetchB2CMemberships;

	/**
	 * It tells connector after how many fields null object should be returned during an
	 * account aggregation. To disable this behavior, you need to set it to 0.
	 */
	private int returnNullROAfter = 50;

	private boolean continueOnError = false;

	/**
	 * When enabled, the connector will fetch all the groups irrespective of the fact
	 * whether they have members or not.
	 */
	private boolean aggregateAllGroups = false;

	/**
	 * When enabled, the connector will manage Office 365 groups.
	 */
	private boolean manageO365Groups = false;

	private boolean skipMemberships = false;

	/**
	 * validate() overwrites this flag from the grant type, so any value set earlier through
	 * setAuthServerConfigured lasts only until validate runs.
	 */
	private boolean authServerConfigured;

	private Map<String, Object> tokenInfo;

	/**
	 * Stored exactly as supplied, and nothing in this class computes it. hashCode() below gives
	 * one candidate value built from the credential fields only.
	 */
	private int configHash;

	private String privatekey;

	private String privatekeyPassword;

	private String certificate;

	private boolean skipEncodingImmutableId = false;

	private boolean manageExchangeOnline = false;

	/**
	 * This property enables/disables token reuse flow in provisioning.
	 */
	private boolean enableTokenReutilization = false;

	/**
	 * This property is a mapping of resource name to their respective base path
	 */
	private Map<String, String> resourceMap = new HashMap<>();

	/**
	 * Use fixed retry interval instead of exponential retry interval
	 */
	private boolean useFixedRetryInterval;

	/**
	 * Fixed time interval to wait between each retry
	 */
	private int fixedRetryInterval;

	/**
	 * Use retry-after header to retry a request. If this property is enabled, other
	 * configured time intervals like exponential and fixed are not considered.
	 */
	private boolean retryAfter;

	/**
	 * This property contains a stringifed json of Teams configuration for a tenant.
	 */
	private String teamsConfiguration = "{}";

	private String refreshToken;

	private boolean makeOneRequestPerExchangeAttr = false;

	private boolean performGetObjectForEXOAttributes = false;

	private String exchangeEnvironmentName;

	private boolean useMSGraphAPI = false;

	/**
	 * This attribute specifies the API using which the requests need to be sent.
	 */
	private String API = "azureADGraph";

	private boolean enableAzureManagement;

	/**
	 * This attribute enables the Azure Management API use to fetch Azure RBAC for the SPNs
	 * only.
	 */
	private boolean enableAzureManagementForSPN;

	/**
	 * This attribute fetches the Azure role assignments of users during GetObject calls.
	 */
	private boolean fetchAzureRoleAssignmentInGetObject;

	private boolean enableTeamGovernance;

	private boolean enablePIM;

	private boolean enablePIMForSPN;

	private String distributionGroupError;

	/**
	 * Page size used when getting risky users.
	 */
	private int riskyUserAPIPageSize;

	/**
	 * A feature flag to control certain CAE flows.
	 */
	private boolean caeFlag;

	private boolean enableAccessPackage;

	private boolean aggregateHiddenAccessPackages;

	private boolean supportsAdvancedGroupFilter;

	private boolean supportsAdvancedAccountFilter;

	private boolean skipAccountFilterAttributeReplacement;

	private boolean skipGroupFilterAttributeReplacement;

    public boolean isSkipAccountFilterAttributeReplacement() {
        return skipAccountFilterAttributeReplacement;
    }

    public void setSkipAccountFilterAttributeReplacement(boolean skipAccountFilterAttributeReplacement) {
        this.skipAccountFilterAttributeReplacement = skipAccountFilterAttributeReplacement;
    }

    public boolean isSkipGroupFilterAttributeReplacement() {
        return skipGroupFilterAttributeReplacement;
    }

    public void setSkipGroupFilterAttributeReplacement(boolean skipGroupFilterAttributeReplacement) {
        this.skipGroupFilterAttributeReplacement = skipGroupFilterAttributeReplacement;
    }

    public boolean isSupportsAdvancedGroupFilter() {
        return supportsAdvancedGroupFilter;
    }

    public void setSupportsAdvancedGroupFilter(boolean supportsAdvancedGroupFilter) {
        this.supportsAdvancedGroupFilter = supportsAdvancedGroupFilter;
    }

    public boolean isSupportsAdvancedAccountFilter() {
        return supportsAdvancedAccountFilter;
    }

    public void setSupportsAdvancedAccountFilter(boolean supportsAdvancedAccountFilter) {
        this.supportsAdvancedAccountFilter = supportsAdvancedAccountFilter;
    }

    public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
	    this.clientSecret = clientSecret;
        // The secret is assigned first and then registered with LogContext. Each call registers
        // the new value, and earlier values are not removed by anything shown here.
        LogContext.addSensitiveValue(clientSecret);
    }

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	public String getAuthURL() {
		return authURL;
	}

	public void setAuthURL(String authURL) {
		this.authURL = authURL;
	}

	/**
	 * Get the token URL for the given resourceBase.
	 *
	 * @param resource
	 * 		- the resourceBase whose token URL needs to be retrieved
	 * @return the token URL for the given resourceBase
	 */
	public String getTokenURL(String resource) {
		// Returns null both when no map exists yet and when the map has no entry for this
		// resource.
		return tokenURLMap != null ? tokenURLMap.get(resource) : null;
	}

	/**
	 * Set the entire tokenURL map.
	 *
	 * @param tokenURLs
	 * 		- tokenURL
	 */
	public void setTokenURLMap(Map<String, String> tokenURLs) {
		// Keeps the caller's map object itself, so later setTokenURL calls write into that same
		// map.
		this.tokenURLMap = tokenURLs;
	}

	/**
	 * Set the tokenURL for the given resourceBase.
	 *
	 * @param resource
	 * 		- the resourceBase whose tokenURL needs to be set
	 * @param url
	 * 		- value of tokenURL
	 */
	public void setTokenURL(String resource, String url) {
		// Creates the map on first use, so a single resource can be set without first calling
		// setTokenURLMap.
		if (tokenURLMap == null) {
			tokenURLMap = new HashMap<>();
		}
		// A repeated resource key replaces its earlier URL, and at most one URL is kept per
		// resource.
		tokenURLMap.put(resource, url);
	}

	public String getSamlRequestBody() {
		return samlRequestBody;
	}

	public void setSamlRequestBody(String samlRequestBody) {
		this.samlRequestBody = samlRequestBody;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
	    this.password = password;
        // Registered with LogContext after assignment, the same way as the client secret.
        LogContext.addSensitiveValue(password);
    }

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public List<String> getRetryableErrorsOnAgg() {
		return retryableErrorsOnAgg;
	}

	public void setRetryableErrorsOnAgg(List<String> retryableErrorsOnAgg) {
		this.retryableErrorsOnAgg = retryableErrorsOnAgg;
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	public void setMaxRetryCount(int maxRetryCount) {
		this.maxRetryCount = maxRetryCount;
	}

	public int getMaxReadTimeout() {
		return maxReadTimeout;
	}

	public void setMaxReadTimeout(int maxReadTimeout) {
		this.maxReadTimeout = maxReadTimeout;
	}

	public int getCreateAccountTimelag() {
		return createAccountTimelag;
	}

	public void setCreateAccountTimelag(int createAccountTimelag) {
		this.createAccountTimelag = createAccountTimelag;
	}

	public int getCreateGroupTimelag() {
		return createGroupTimelag;
	}

	public void setCreateGroupTimelag(int createGroupTimelag) {
		this.createGroupTimelag = createGroupTimelag;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isSkipMailEnabledGroup() {
		return skipMailEnabledGroup;
	}

	public void setSkipMailEnabledGroup(boolean skipMailEnabledGroup) {
		this.skipMailEnabledGroup = skipMailEnabledGroup;
	}

	public boolean isB2CTenant() {
		return isB2CTenant;
	}

	public void setB2CTenant(boolean isB2CTenant) {
		this.isB2CTenant = isB2CTenant;
	}

    public boolean isFetchB2CMemberships() {
        return fetchB2CMemberships;
    }

    public void setFetchB2CMemberships(boolean fetchB2CMemberships) {
        this.fetchB2CMemberships = fetchB2CMemberships;
    }

    public int getReturnNullROAfter() {
		return returnNullROAfter;
	}

	public void setReturnNullROAfter(int returnNullROAfter) {
		this.returnNullROAfter = returnNullROAfter;
	}

	public boolean isContinueOnError() {
		return continueOnError;
	}

	public void setContinueOnError(boolean continueOnError) {
		this.continueOnError = continueOnError;
	}

    public boolean isAggregateAllGroups() {
        return aggregateAllGroups;
    }

    public void setAggregateAllGroups(boolean aggregateAllGroups) {
        this.aggregateAllGroups = aggregateAllGroups;
    }

    public boolean isManageO365Groups() {
        return manageO365Groups;
    }

    public void setManageO365Groups(boolean manageO365Groups) {
        this.manageO365Groups = manageO365Groups;
    }

	public boolean isSkipMemberships() {
        return skipMemberships;
    }

    public void setSkipMemberships(boolean skipMemberships) {
        this.skipMemberships = skipMemberships;
    }

	/**
	 * Returns the stored map reference directly, not a copy.
	 */
	@SensitiveTraceReturn
	public Map<String, Object> getTokenInfo() {
		return tokenInfo;
	}

	public void setTokenInfo(Map<String, Object> tokenInfo) {
		this.tokenInfo = tokenInfo;
	}

	public boolean isAuthServerConfigured() {
		return authServerConfigured;
	}

	public void setAuthServerConfigured(boolean authServerConfigured) {
		this.authServerConfigured = authServerConfigured;
	}

	public String getIqserviceHost() {
		return iqserviceHost;
	}

	public void setIqserviceHost(String iqserviceHost) {
		this.iqserviceHost = iqserviceHost;
	}

	public int getIqservicePort() {
		return iqservicePort;
	}

	public void setIqservicePort(int iqservicePort) {
		// A port of 0 is treated as unset and replaced with 5050. For example, setIqservicePort(0)
		// stores 5050, and setIqservicePort(6060) stores 6060. Negative values are stored
		// unchanged.
		this.iqservicePort = (iqservicePort == 0) ? 5050 : iqservicePort;
	}

	public int getConfigHash() {
		return configHash;
	}

	public void setConfigHash(int configHash) {
		this.configHash = configHash;
	}

	public boolean isEnableTokenReutilization() {
        return enableTokenReutilization;
    }

    public void setEnableTokenReutilization(boolean enableTokenReutilization) {
        this.enableTokenReutilization = enableTokenReutilization;
    }

    public List<String> getProvisioingRetryErrors() {
        return provisioingRetryErrors;
    }

    public void setProvisioingRetryErrors(List<String> provisioingRetryErrors) {
        this.provisioingRetryErrors = provisioingRetryErrors;
    }

    public void addProvisioningRetryError(String errMsg) {
        // Lazily creates the list, so the first call works even when no list was ever set.
        // Duplicate messages are appended again, not merged.
        if (null == provisioingRetryErrors) {
            provisioingRetryErrors = new ArrayList<>();
        }

        provisioingRetryErrors.add(errMsg);
    }

    public boolean isUseFixedRetryInterval() {
        return useFixedRetryInterval;
    }

    public void setUseFixedRetryInterval(boolean useFixedRetryInterval) {
        this.useFixedRetryInterval = useFixedRetryInterval;
    }

    public boolean isRetryAfter() {
        return retryAfter;
    }

    public void setRetryAfter(boolean retryAfter) {
        this.retryAfter = retryAfter;
    }

    public int getFixedRetryInterval() {
        return fixedRetryInterval;
    }

    public void setFixedRetryInterval(int fixedRetryInterval) {
        this.fixedRetryInterval = fixedRetryInterval;
    }

    public String getTeamsConfiguration() {
        return teamsConfiguration;
    }

    public void setTeamsConfiguration(String teamsConfiguration) {
        this.teamsConfiguration = teamsConfiguration;
    }

    /**
     * Method to set the resource map.
     *
     * @param resourceMap
     *            - map of resource name to their respective base path
     */
    public void setResourceMap(Map<String, String> resourceMap) {
        // Replaces the whole map rather than merging entries into it, and keeps the caller's
        // reference.
        this.resourceMap = resourceMap;
    }

    /**
     * Method to get the ResourceBase based on API.
     *
     * @param api
     *            - The API for which ResourceBase is to be fetched
     * @return resourceBase
     */
    public String getResourceBase(String api) {
        // The key is the API name followed by "ResourceBase". For example, with the default API
        // value "azureADGraph", the lookup key is "azureADGraphResourceBase". A null api gives the
        // key "nullResourceBase".
        return resourceMap.get(api + "ResourceBase");
    }

    /**
     * Method to get the TokenBase based on API.
     *
     * @param api
     *            - The API for which TokenBase is to be fetched
     * @return TokenBase
     */
    public String getTokenBase(String api) {

        // Same keying scheme with the suffix "TokenBase". For example, "azureADGraph" becomes
        // "azureADGraphTokenBase". Returns null when no such entry exists.
        return resourceMap.get(api + "TokenBase");
    }

    /**
     * Method to get the Scope based on API.
     *
     * @param api
     *            - The API for which Scope is to be fetched
     * @return scope
     */
    public String getScope(String api) {

        // Same keying scheme with the suffix "Scope". For example, "azureADGraph" becomes
        // "azureADGraphScope".
        return resourceMap.get(api + "Scope");
    }

    public String getPrivatekey() {
        return privatekey;
    }

    public void setPrivatekey(String privatekey) {
        this.privatekey = privatekey;
        // Registers the value through the field after assignment, which gives the same value as
        // the parameter.
        LogContext.addSensitiveValue(this.privatekey);
    }

    public String getPrivatekeyPassword() {
        return privatekeyPassword;
    }

    public void setPrivatekeyPassword(String privatekeyPassword) {
        this.privatekeyPassword = privatekeyPassword;
        // Registered with LogContext like the other secret-bearing settings.
        LogContext.addSensitiveValue(this.privatekeyPassword);
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
        // The certificate is also registered with LogContext, just as the private key is.
        LogContext.addSensitiveValue(this.certificate);
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        // Registered with LogContext after assignment, like the other secrets.
        LogContext.addSensitiveValue(refreshToken);
    }

    public boolean isManageExchangeOnline() {
        return manageExchangeOnline;
    }

    public void setManageExchangeOnline(boolean manageExchangeOnline) {
        this.manageExchangeOnline = manageExchangeOnline;
    }

    public boolean isMakeOneRequestPerExchangeAttr() {
        return makeOneRequestPerExchangeAttr;
    }

    public void setMakeOneRequestPerExchangeAttr(boolean makeOneRequestPerExchangeAttr) {
        this.makeOneRequestPerExchangeAttr = makeOneRequestPerExchangeAttr;
    }

    public boolean isPerformGetObjectForEXOAttributes() {
        return performGetObjectForEXOAttributes;
    }

    public void setPerformGetObjectForEXOAttributes(boolean performGetObjectForEXOAttributes) {
        this.performGetObjectForEXOAttributes = performGetObjectForEXOAttributes;
    }

    public String getExchangeEnvironmentName() {
        return exchangeEnvironmentName;
    }

    public void setExchangeEnvironmentName(String exchangeEnvironmentName) {
        this.exchangeEnvironmentName = exchangeEnvironmentName;
    }

    public boolean getUseMSGraphAPI() {
        return useMSGraphAPI;
    }

    public void setUseMSGraphAPI(boolean useMSGraphAPI) {
        this.useMSGraphAPI = useMSGraphAPI;
    }

    public String getAPI() {
        return API;
    }

    public void setAPI(String aPI) {
        // Assigns the field named API. The parameter name aPI differs only by case from the field.
        API = aPI;
    }

    public boolean isEnableAzureManagement() {
        return enableAzureManagement;
    }

    public void setEnableAzureManagement(boolean enableAzureManagement) {
        this.enableAzureManagement = enableAzureManagement;
    }

    public boolean isFetchAzureRoleAssignmentInGetObject() {
        return fetchAzureRoleAssignmentInGetObject;
    }

    public void setFetchAzureRoleAssignmentInGetObject(boolean fetchAzureRoleAssignmentInGetObject) {
        this.fetchAzureRoleAssignmentInGetObject = fetchAzureRoleAssignmentInGetObject;
    }

    public boolean isEnableTeamGovernance() {
        return enableTeamGovernance;
    }

    public void setEnableTeamGovernance(boolean enableTeamGovernance) {
        this.enableTeamGovernance = enableTeamGovernance;
    }

    public boolean isPIMEnabled() {
        return enablePIM;
    }

    /**
     * Acts as the setter for the PIM flag even though it is named like an action: passing false
     * turns the flag off.
     */
    public void enablePIM(boolean enablePIM) {
        this.enablePIM = enablePIM;
    }

    public boolean isPIMEnabledForSPN() {
		return enablePIMForSPN;
	}

	/**
	 * Setter for the separate SPN-level PIM flag. It does not change enablePIM.
	 */
	public void enablePIMForSPN(boolean enablePIMForSPN) {
		this.enablePIMForSPN = enablePIMForSPN;
	}

	public boolean isAccessPackageManagementEnabled() {
        return enableAccessPackage;
    }

    /**
     * Setter for the access package flag that isAccessPackageManagementEnabled reads.
     */
    public void setEnableAccessPackageValue(boolean enableAccessPackage){
        this.enableAccessPackage=enableAccessPackage;
    }

    public boolean isAggregationOfHiddenAccessPackagesEnabled() {
        return aggregateHiddenAccessPackages;
    }

    public void setEnableAggregationOfHiddenAccessPackages(boolean aggregateHiddenAccessPackages) {
        this.aggregateHiddenAccessPackages = aggregateHiddenAccessPackages;
    }

    public String getDistributionGroupError() {
        return distributionGroupError;
    }

    public void setDistributionGroupError(String distributionGroupError) {
        this.distributionGroupError = distributionGroupError;
    }

    public int getRiskyUserAPIPageSize() {
        return riskyUserAPIPageSize;
    }

    public void setRiskyUserAPIPageSize(int riskyUserAPIPageSize) {
        this.riskyUserAPIPageSize = riskyUserAPIPageSize;
    }

    public boolean getCaeFlag() {
        return caeFlag;
    }

    public void setCaeFlag(boolean caeFlag) {
        this.caeFlag = caeFlag;
    }

	/**
	 * This method validates the configuration values entered
	 */
	public void validate() throws ConnectorException {

		// Check grant type
		if (!"|SAML_BEARER_ASSERTION|CLIENT_CREDENTIALS|CERTIFICATE_CREDENTIALS|REFRESH_TOKEN|"
				.contains("|" + this.grantType + "|")) {
			// The grant type is wrapped in pipes and searched for in a pipe-delimited list, so
			// only a whole name matches. For example, "CLIENT_CREDENTIALS" becomes
			// "|CLIENT_CREDENTIALS|", which is found. "CLIENT" becomes "|CLIENT|", which is not
			// found, so this throws. A null grant type becomes "|null|" and is rejected here
			// before any other check runs.
			throw new ConnectorException("azuread_validation_err_incorrect_grant_type");
		}

		// Check required config elements
		if (Util.isNullOrEmpty(this.clientID) || Util.isNullOrEmpty(this.clientSecret) || Util.isNullOrEmpty(this.domain)) {
			// Runs for every accepted grant type, including CERTIFICATE_CREDENTIALS and
			// REFRESH_TOKEN, so the client secret is required even for those. A bad grant type is
			// reported first, because that check comes before this one.
			throw new ConnectorException("azuread_validation_err_missing_config_attr");
		}

		// Check auth server related config elements.
		setAuthServerConfigured("SAML_BEARER_ASSERTION".equals(this.grantType));
		// The flag is recomputed just before this test, so only SAML_BEARER_ASSERTION requires the
		// auth URL, SAML request body, username and password. Other grant types skip this block.
		if (this.authServerConfigured
				&& (Util.isNullOrEmpty(this.authURL)
						|| Util.isNullOrEmpty(this.samlRequestBody)
						|| Util.isNullOrEmpty(this.username)
						|| Util.isNullOrEmpty(this.password))) {
			// Reached only for SAML_BEARER_ASSERTION, when at least one of the four auth-server
			// values is null or empty according to Util.isNullOrEmpty.
			throw new ConnectorException("azuread_validation_err_missing_auth_server_config_attr");
		}
	}

	@Override
	public int hashCode() {
		// Folds twelve string fields in a fixed order using the usual multiply-by-31 scheme, where
		// a null field adds 0 and int overflow wraps around. For example, if every field is null,
		// the result is 1 multiplied by 31 twelve times, wrapped to an int. Changing any one of
		// these strings, such as the client secret, usually changes the result, while flags and
		// maps never do.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((authURL == null) ? 0 : authURL.hashCode());
		result = prime * result + ((certificate == null) ? 0 : certificate.hashCode());
		result = prime * result + ((clientID == null) ? 0 : clientID.hashCode());
		result = prime * result + ((clientSecret == null) ? 0 : clientSecret.hashCode());
		result = prime * result + ((domain == null) ? 0 : domain.hashCode());
		result = prime * result + ((grantType == null) ? 0 : grantType.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((privatekey == null) ? 0 : privatekey.hashCode());
		result = prime * result + ((privatekeyPassword == null) ? 0 : privatekeyPassword.hashCode());
		result = prime * result + ((refreshToken == null) ? 0 : refreshToken.hashCode());
		result = prime * result + ((samlRequestBody == null) ? 0 : samlRequestBody.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	/**
	 * Defaults to false, and the flag is stored exactly as given.
	 */
	public boolean isSkipEncodingImmutableId() {
		return skipEncodingImmutableId;
	}

	public void setSkipEncodingImmutableId(boolean skipEncodingImmutableId) {
		this.skipEncodingImmutableId = skipEncodingImmutableId;
	}

	public boolean isEnableAzureManagementForSPN() {
		return enableAzureManagementForSPN;
	}

	/**
	 * Separate from enableAzureManagement. This class does not make either flag depend on the
	 * other.
	 */
	public void setEnableAzureManagementForSPN(boolean enableAzureManagementForSPN) {
		this.enableAzureManagementForSPN = enableAzureManagementForSPN;
	}
}
