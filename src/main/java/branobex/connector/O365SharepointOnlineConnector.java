package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import branobex.connector.sharepointonline.SharePointOnlineConstants;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.Application;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {
	private static ConnectorLogger _log;
	ThreadPoolExecutor _threadPool;
	/* Retryable responses */
	private static Set<Integer> RETRYABLE_RESPONSE_CODE = new HashSet<Integer>(Arrays.asList(503, 408, 502, 504, 500, 429));
	private static int _keepAliveTime = 60;

	/* Sharepoint site Collection, return from connector */
	private Set<String> _siteCollections;
	/* Access token */
	private String _accessToken;
	private ApplicationConfigurationDetails configDetails;
	/* httpAdapter variable for implementing wrapper */
	private ApacheHttpWrapperAdapter httpAdapter;
	/* variable for identifying getObject is called */
	private boolean _isGetObject;
	/* variable for identifying PARTITIONING_PARAMETERS provided */
	private boolean _isPartitionRequired;
	/* variable for identifying create call-happened */
	private boolean _isCreateOperation;
	/* variable for identifying create call-success */
	private boolean _isCreateOpSuccess;
	/* variable for identifying delete call-for group-success */
	private boolean _isDeleteGrpOP;
	/* variable for identifying stop iteration on graph api call */
	private boolean _stopIteration;
	/* variable identify partition support for group Operation */
	private boolean _isPartitionSupported;
	/* UTF-8 charset name */
	private static final String UTF8 = "UTF-8";

	/* variable for list of retryable errors configured */
	private static List<String> _retryableErrorsOnAgg = null;

	public O365SharepointOnlineConnector(Application app) {
		super(app);
		_siteCollections = new HashSet<String>();
		_isGetObject = false;
		_isPartitionRequired = false;
		_isCreateOperation = false;
		_isCreateOpSuccess = false;
		_isDeleteGrpOP = false;
		_stopIteration = false;
		this._threadPool = null;
		this._isPartitionSupported = false;
		/* application variables initialization for IQservice */
		configDetails = new ApplicationConfigurationDetails();
		/* httpadapter initialization */
		httpAdapter = null;

	}

	private ApacheHttpWrapperAdapter getHttpAdapter() {
		// The adapter is created on first use and then reused for the life of this connector.
		httpAdapter = (httpAdapter != null) ? httpAdapter : new ApacheHttpWrapperAdapter();
		return httpAdapter;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void initialise() throws ConnectorException {
		_log.debug(() -> {
			return "initializing application variables";
		});
		/* IQservice OAuth */
		try {
			configDetails.setClientID(getRequiredStringAttribute("client_Id"));
			configDetails.setClientSecret(getStringAttribute("client_Secret"));
			String grantType = getStringAttribute("grantType");
			_log.debug(() -> {
				return "Selected grant type " + grantType;
			});
			// If no grant type is given, configDetails keeps whatever grant type it already holds.
			if (Util.isNotNullOrEmpty(grantType)) {
				configDetails.setGrantType(grantType);
			}
			configDetails.setSharepointDomain(getRequiredStringAttribute("sharepoint_Domain"));
			configDetails.setAllSites(getBooleanAttribute("allSites"));
			configDetails.setIncludeSites((ArrayList) getListAttribute("siteInclusionList"));
			configDetails.setExcludeSites((ArrayList) getListAttribute("siteExclusionList"));
			configDetails.setRefreshToken(getStringAttribute("refresh_token"));
			configDetails.setCertificate(getStringAttribute("clientCertificate"));
			configDetails.setPrivateKey(getStringAttribute("private_key"));
			configDetails.setPrivateKeyPassword(getStringAttribute("privateKeyPassword"));
			configDetails.setAuthURL(getStringAttribute("authURL"));
			configDetails.setSamlRequest(getStringAttribute("samlRequestBody"));
			configDetails.setUsername(getStringAttribute("username"));
			configDetails.setPassword(getStringAttribute("password"));
			// A missing or empty CSV value falls back to SharePointOnlineConstants.userList
			// instead of an empty exclusion list.
			configDetails.setUserExclusionList(
					Util.isEmpty(Util.csvToList(getStringAttribute("userExclusionList")))
							? SharePointOnlineConstants.userList
							: Util.csvToList(getStringAttribute("userExclusionList")));
			configDetails.setDomainGroups(getBooleanAttribute("domainGroups")
					? getBooleanAttribute("domainGroups")
					: false);
			// A value of 0 stands for "not configured" and is replaced by the default, here 450.
			// Negative values pass through unchanged. The same rule applies to the settings below.
			configDetails.setRowLimit((0 == getIntAttribute("rowLimit"))
					? 450
					: getIntAttribute("rowLimit"));
			configDetails.setPageSize((0 == getIntAttribute("pageSize"))
					? 500
					: getIntAttribute("pageSize"));
			configDetails.setPoolSize((0 == getIntAttribute("maxThreads"))
					? 5
					: getIntAttribute("maxThreads"));
			configDetails
					.setSiteCollectionFilter(Util.isEmpty(getStringAttribute("siteCollectionFilter"))
							? "contentclass:STS_site"
							: getStringAttribute("siteCollectionFilter"));
			configDetails
					.setQueryTimeout((0 == getIntAttribute("queryTimeout"))
							? 30000
							: getIntAttribute("queryTimeout"));
			configDetails
					.setMaxRetryCount((0 == getIntAttribute("maxRetryCount"))
							? 5
							: getIntAttribute("maxRetryCount"));
			configDetails.setTokenEndpoint(getStringAttribute("tokenEndpoint"));

			/* Retryable error messages to be used in connector */
			_retryableErrorsOnAgg = getConnectorRetryableErrors();
			_log.debug(() -> {
				return "Configured Retryable Errors " + _retryableErrorsOnAgg.toString();
			});

			// This must run after the include and exclude site lists are set above, because it
			// strips entries from those same lists.
			listCleanUp();

		} catch (GeneralException ge) {
			_log.error(() -> {
				return "General Exception while initializing Application attributes : " + ge.getMessage();
			});
			// Any GeneralException from reading attributes, such as a missing client_Id or
			// sharepoint_Domain, is reported as a configuration error.
			throw new InvalidConfigurationException(
					"General Exception while initializing Application attributes : " + ge.getMessage(), ge);
		}
	}

	/*
	 * Checks whether the error message contains one of the configured retryable errors
	 */
	public static boolean isRetryableErrorMessage(String errorMessage) {
		// A null or empty message is never retryable.
		boolean isRetryableErrorMessage = false;
		if (Util.isNotNullOrEmpty(errorMessage)) {
			// The list is static and shared by every instance, so the last initialise to run sets
			// it for all. Before any initialise it is null, and every message counts as not
			// retryable.
			if (Util.isEmpty(_retryableErrorsOnAgg)) {
				isRetryableErrorMessage = false;
			} else {
				// Matching is a case-insensitive substring test, and the first hit ends the loop.
				// For example, "java.net.SocketTimeoutException: Read timed out" matches the
				// built-in "read timed out".
				errorMessage = errorMessage.toLowerCase();
				for (String message : _retryableErrorsOnAgg) {
					if (errorMessage.contains(message.toLowerCase())) {
						isRetryableErrorMessage = true;
						String finalMessage = message;
						_log.info(() -> {
							return "Found retryable error message : " + finalMessage;
						});
						break;
					}
				}
			}
		}
		return isRetryableErrorMessage;
	}

/*
	 * Method to configure retryable errors list on Agg as given on SP
	 */
	private List<String> getConnectorRetryableErrors() {
		List errorMsgList = new ArrayList<>();

		if (getListAttribute("retryableErrorsOnAgg") != null) {
			errorMsgList = getListAttribute("retryableErrorsOnAgg");
		}
		// Six built-in messages are always appended after any configured ones, so after initialise
		// the list is never empty. The source string is split on commas, so no entry may itself
		// contain a comma.
		errorMsgList.addAll(Arrays.asList("system is running low on resources,An unknown error occurred,temporary issue,read timed out,connection reset,SocketTimeoutException".split(",")));

		return errorMsgList;
	}

	/*
	 * Cleans up list elements if found null
	 */
	public void listCleanUp() {
		List<String> toRemove = new ArrayList<String>();
		// Both the literal text "null" and real null elements are removed, so neither is ever used
		// as a site name.
		toRemove.add("null");
		toRemove.add(null);
		if (!Util.isEmpty(configDetails.getIncludeSites())) {
			configDetails.getIncludeSites().removeAll(toRemove);
		}
		if (!Util.isEmpty(configDetails.getExcludeSites())) {
			configDetails.getExcludeSites().removeAll(toRemove);
		}
	}

	
	static {
		// Set when the class loads, so the static isRetryableErrorMessage can log before any
		// instance exists.
		_log = ConnectorLogger.getLogger(O365SharepointOnlineConnector.class);
	}
}
