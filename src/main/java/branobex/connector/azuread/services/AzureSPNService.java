/*
 * Turns Microsoft Graph service principals into account resource objects, either one page at a
 * time or one at a time by native identity. For paging, formEndPointForFetchingSPN builds the
 * first URL and fetchMapOfServicePrincipalObject handles each page. That method keeps Application
 * and Legacy principals, adds application details and a composite native ID, and attaches
 * memberships: groups and directory roles, PIM roles, Azure RBAC assignments and app role
 * assignments. It returns the resource objects together with the page's nextLink. getObject parses
 * an identity of the form "spnId:appObjectId" or "spnId:EXT", fetches that principal and runs the
 * same enrichment through single-object calls. Instances come only from getAzureSPNService, which
 * runs init. tenantId is set only when init is asked to fetch it, and the native ID step
 * dereferences tenantId.
 */
package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.AccountMembershipCollector;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.SPNAttributeCollector;
import branobex.connector.azuread.model.v1.AzureSPN;
import branobex.connector.azuread.model.v1.AzureSPNs;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.pim.AzureADPIMRoleAssignmentService;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.connector.azuread.spn.AzureAppRoleAssignmentCollector;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.connector.microsoft.rest.service.TokenProvider;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Per-connector service whose schema, identity and display attribute names, tenantId and shared
 * executor are filled in once by init. After that, instance state is only read, so one instance
 * can process successive pages.
 */
public class AzureSPNService {

	/**
	 * Source of configuration attributes, schemas, caches and request details; init rejects a null
	 * connector.
	 */
	private AzureADConnector azureADConnector;

	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AzureSPNService.class);

	/**
	 * Drives feature gates such as Azure management for SPNs, page size and role-assignment
	 * fetching in getObject.
	 */
	private ConfigurationDetails configDetails;
	private static final String DEFAULT_BASE_URL = "https://graph.microsoft.com/";
	private static final String DEFAULT_MSGRAPH_VERSION = "v1.0";
	/**
	 * Always ends with "/" once the constructor runs, so callers can append the Graph version
	 * directly.
	 */
	private String endpointBaseURL;
	/**
	 * Account schema loaded in init; most attribute and membership gates check it before writing a
	 * key.
	 */
	private Schema schema;
	private static final String ACCOUNT = "account";
	/**
	 * Schema identity attribute whose map value becomes the ResourceObject native ID.
	 */
	private String nativeIdentityAttr;
	private String displayAttribute;
	/**
	 * Only principals whose type equals one of these two values (case-sensitive) are kept from a
	 * fetched page.
	 */
	private static final String ATTR_SPN_TYPE_APPLICATION = "Application";
	private static final String ATTR_SPN_TYPE_LEGACY = "Legacy";
	/**
	 * Compared with each principal's owning organization to decide whether its native ID carries
	 * the application object ID or EXT.
	 */
	private String tenantId;
	/**
	 * The same 4/4/60-second sizing is used by every thread pool here, each with an unbounded
	 * queue, so at most four tasks run at once and the rest wait.
	 */
	private static final Integer CORE_POOL_SIZE = 4;
	private static final int MAX_POOL_SIZE = 4;
	private static final long KEEP_ALIVE_TIME = 60L;
	// ServicePrincipal - keyCredential fields
	public static final List<String> SPN_KEY_CREDENTIALS_FIELD_LIST = Arrays.asList("customKeyIdentifier", "displayName",
			"endDateTime", "keyId", "startDateTime");
	/**
	 * Password credential entries are reduced to these keys before being stored.
	 */
	public static final List<String> SPN_PASSWORD_CREDENTIALS_FIELD_LIST = Arrays.asList("displayName", "endDateTime",
			"keyId", "startDateTime");
	/**
	 * App roles, owners and app owners are each reduced to display name and id.
	 */
	public static final List<String> SPN_APP_ROLES_LIST = Arrays.asList("displayName", "id");
	public static final List<String> SPN_OWNERS_LIST = Arrays.asList("displayName", "id");
	public static final List<String> SPN_APP_OWNERS_LIST = Arrays.asList("displayName", "id");
	/**
	 * Always written, as the inverse of accountEnabled, whether or not the schema declares it.
	 */
	private static final String ATTR_IIQ_DISABLED = "IIQDisabled";
	/**
	 * added to form ownerLists in String form
	 */
	private static final String OWNER_DELIMITER = ":";

	/**
	 * added for account native ID
	 */
	private static final String APP_ID_CONSTANT = "EXT";
	
	/**
	 * Connector attribute consulted before asking Graph for the tenant ID.
	 */
	private static final String TENANTID = "tenantId";
	
	/**
	 * added for support SPN filter
	 */
	private String servicePrincipalFilter;

	/**
	 * HttpRequestExecutor object reference used in Connector
	 */
	private HttpRequestExecutor httpRequestExecutor;

	/**
	 * Plain setter, used only by the constructor.
	 */
	private void setEndpointBaseURL(String endpoint) {
		this.endpointBaseURL = endpoint;
	}

	private String getEndpointBaseURL() {
		return this.endpointBaseURL;
	}

	/**
	 * Private so that construction always goes through getAzureSPNService, which also runs init. A
	 * configured msGraphResourceBase without a trailing slash gets one appended, so appending
	 * "v1.0/..." later never joins two path segments without a separator. A missing or empty value
	 * falls back to DEFAULT_BASE_URL.
	 */
	private AzureSPNService(AzureADConnector connectorInstance, ConfigurationDetails configurationDetails) {
		this.endpointBaseURL = DEFAULT_BASE_URL;
		this.azureADConnector = connectorInstance;
		this.configDetails = configurationDetails;
		if (null != connectorInstance) {
			String endPointFromConfig = connectorInstance.getStringAttribute("msGraphResourceBase");
			if (Util.isNotNullOrEmpty(endPointFromConfig)) {
				endPointFromConfig = endPointFromConfig.endsWith("/") ? endPointFromConfig : endPointFromConfig + "/";
				this.setEndpointBaseURL(endPointFromConfig);
			} else {
				this.setEndpointBaseURL(DEFAULT_BASE_URL);
			}
			/**
			 * fetching SPN filter from connector configuration
			 */
			this.servicePrincipalFilter = connectorInstance.getStringAttribute("spnAccountFilter");
		} else {
			this.setEndpointBaseURL(DEFAULT_BASE_URL);
		}
	}

	/**
	 * Builds the instance, then initialises it. A null connector passes the constructor but makes
	 * init throw InvalidRequestException, so no unusable instance is returned.
	 */
	public static AzureSPNService getAzureSPNService(AzureADConnector connectorInstance,
			ConfigurationDetails configDetails, TokenProvider tokenProvider,
			HttpRequestExecutor httpRequestExecutor, boolean fetchTenantIdDuringInit) throws Exception {

		AzureSPNService azureSPNServiceObject = new AzureSPNService(connectorInstance, configDetails);
		azureSPNServiceObject.init(tokenProvider, httpRequestExecutor, fetchTenantIdDuringInit);
		return azureSPNServiceObject;

	}

	/**
	 * tenantId is resolved before the schema is loaded, so a tenant lookup failure aborts creation
	 * early. The executor stored here is the one close releases later.
	 */
	private void init(TokenProvider tokenProvider, HttpRequestExecutor httpRequestExecutor,
			boolean fetchTenantIdDuringInit) throws Exception {

		if (null == azureADConnector) {
			LOGGER.error(() -> "Invalid request received. Cannot build AzureSPNService without valid Azure Connector instance");
			throw new InvalidRequestException(
					"Invalid request received. Cannot build AzureSPNService without valid Azure Connector instance");
		}

		// When false, tenantId stays null, and any later native ID formation will fail on the
		// tenantId.equals call.
		if (fetchTenantIdDuringInit) {
			this.getTenantIdOfOrganisation(tokenProvider, httpRequestExecutor);
		}

		this.schema = this.azureADConnector.getSchema(ACCOUNT);
		this.nativeIdentityAttr = schema.getIdentityAttribute();
		this.displayAttribute = schema.getDisplayAttribute();
		this.httpRequestExecutor = httpRequestExecutor;

	}

	/**
	 * fetching tenantId of organisation from the configuration, or using
	 * tokenProvider if not configured
	 * 
	 * @param tokenProvider
	 * @param requestExecutor
	 * @throws Exception
	 */
	private void getTenantIdOfOrganisation(TokenProvider tokenProvider, HttpRequestExecutor requestExecutor)
			throws Exception {
		// A configured tenantId wins. Only an empty value triggers a Graph lookup, and an empty
		// result from that lookup throws ConnectorException, so a successful init leaves tenantId
		// non-empty.
		String tenantIdRetrieved = this.azureADConnector.getStringAttribute(TENANTID);
		if (Util.isNullOrEmpty(tenantIdRetrieved)) {
			// Manually getting the tenant id from graph API
			tenantIdRetrieved = AzureUtils.fetchTenantId(tokenProvider, requestExecutor, this.getEndpointBaseURL(),
					DEFAULT_MSGRAPH_VERSION);
			if (Util.isNullOrEmpty(tenantIdRetrieved)) {
				throw new ConnectorException(
						"Couldn't fetch tenantId, possible reasons could be tenant id not fetched from token / application does not have enough permission. Stopping SPN type account aggregation");
			}
		}
		this.tenantId = tenantIdRetrieved;
	}

	/**
	 * fetching Map containing List of ResourceObject and nextLink
	 * 
	 * @param endpoint
	 * @param requestExecutor
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> fetchMapOfServicePrincipalObject(String endpoint, HttpRequestExecutor requestExecutor)
			throws Exception {
		// Returns a map with "nextLink" from the Graph page and "servicePrincipalList", whose
		// value starts as the fetched AzureSPN list and ends as the built ResourceObject list. A
		// page that is empty after the type filter throws instead of returning nothing.
		Map<String, Object> servicePrincipalMapWithNextLink = new HashMap<>();
		List<ResourceObject> listOfAzureSPNROMap = new ArrayList<>();
		List<Map<String, Object>> listOfAzureSPNROMapForPage = null;

		// getAzureSPNList throws when the page has no principals, so an empty page never reaches
		// the enrichment steps.
		servicePrincipalMapWithNextLink = this.getAzureSPNList(endpoint, requestExecutor);
		List<AzureSPN> servicePrincipalList = (List<AzureSPN>) servicePrincipalMapWithNextLink
				.get("servicePrincipalList");
		if (!Util.isEmpty(servicePrincipalList)) {

			// If every principal on the page has another type, for example all ManagedIdentity,
			// the whole aggregation is stopped with an exception rather than the page being
			// skipped.
			listOfAzureSPNROMapForPage = this.buildSPNROMapWithBasicAttribute(servicePrincipalList);
			if (Util.isEmpty(listOfAzureSPNROMapForPage)) {
				LOGGER.error(
						() -> "No servicePrincipal of type Application or Legacy found, hence halting aggregation for spn type accounts");
				throw new Exception(
						"No servicePrincipal of type Application or Legacy found, hence halting aggregation for spn type accounts");
			}
			// Application details must come before the membership steps because they fill each
			// map's objectId, which buildSPNROObject requires.
			listOfAzureSPNROMapForPage = this.populateSPNAppAndNativeIdDetailsForSPN(listOfAzureSPNROMapForPage,
					requestExecutor);

			listOfAzureSPNROMapForPage = this.collectSPNAppAndManagedAttribute(listOfAzureSPNROMapForPage);

			LOGGER.info(() -> "Starting preparing RO for ServicePrincipals for the current page with endpoint : "
					+ endpoint);

			listOfAzureSPNROMap = this.buildSPNROObject(listOfAzureSPNROMapForPage);

		}
		// Replaces the AzureSPN list under the same key with ResourceObjects, while the "nextLink"
		// entry from getAzureSPNList is left as it was.
		servicePrincipalMapWithNextLink.put("servicePrincipalList", listOfAzureSPNROMap);

		return servicePrincipalMapWithNextLink;

	}

	/**
	 * Order matters: populateSPNAppDetails stores mainAppObjectId in each map, and
	 * formNativeIdForSPNTypeAccounts then reads and removes it.
	 */
	private List<Map<String, Object>> populateSPNAppAndNativeIdDetailsForSPN(
			List<Map<String, Object>> listOfAzureSPNROMapForPage, HttpRequestExecutor requestExecutor) throws Exception {

		listOfAzureSPNROMapForPage = this.populateSPNAppDetails(listOfAzureSPNROMapForPage, requestExecutor);
		listOfAzureSPNROMapForPage = this.formNativeIdForSPNTypeAccounts(listOfAzureSPNROMapForPage);

		return listOfAzureSPNROMapForPage;
	}

	protected List<Map<String, Object>> fetchAppRoleAssignmentsForPage(
			List<Map<String, Object>> listOfAzureSPNROMapForPage) {

		// Runs only when the spnManageAppRoles flag is on and the schema has appRoleAssignments;
		// otherwise the list is returned untouched.
		if (this.checksMembershipAggBasedOnConfiguration("spnManageAppRoles", "appRoleAssignments")) {
			listOfAzureSPNROMapForPage = collectAppRoleAssignments(listOfAzureSPNROMapForPage, this.endpointBaseURL,
					"servicePrincipals", this.configDetails, this.azureADConnector);
		} else {
			LOGGER.info(() -> "appRoleAssignments are not configured for SPN type accounts");
		}
		return listOfAzureSPNROMapForPage;
	}

	/**
	 * Static so other account types can reuse it by passing a different accountType. It creates
	 * and closes its own executor. An empty input or any collector failure returns the input list
	 * unchanged, so missing app role assignments never fail the page.
	 */
	public static List<Map<String, Object>> collectAppRoleAssignments(
			List<Map<String, Object>> listOfAzureSPNROMapForPage, String endpointBaseURL, String accountType,
			ConfigurationDetails configurationDetails, AzureADConnector connectorInstance) {

		if (Util.isEmpty(listOfAzureSPNROMapForPage)) {
			LOGGER.warn(
					() -> "Warn :: Cannot proceed with AzureAppRoleAssignment for SPN. Invalid input data ");
			return listOfAzureSPNROMapForPage;
		}

		LOGGER.debug(() -> "Preparing the instance of AzureAppRoleAssignmentCollector with details : CORE_POOL_SIZE : "
				+ CORE_POOL_SIZE + " MAX_POOL_SIZE : " + MAX_POOL_SIZE + "KEEP_ALIVE_TIME: " + KEEP_ALIVE_TIME);

		// A fresh executor per call; the finally block closes it whichever way the try ends.
		HttpRequestExecutor requestExecutor = getRequestExecutor(connectorInstance);
		List<Map<String, Object>> listOfAzureFetchedAppRoleAssignments = null;

		try {

			AzureAppRoleAssignmentCollector azureAppRoleAssignmentCollector = AzureAppRoleAssignmentCollector
					.getInstanceBuilder(requestExecutor, connectorInstance, endpointBaseURL, configurationDetails,
							accountType)
					.withCorePoolSize(CORE_POOL_SIZE).withMaxPoolSize(MAX_POOL_SIZE)
					.withKeepAliveTime(KEEP_ALIVE_TIME).withTimeUnitToUse(TimeUnit.SECONDS).build();

			listOfAzureFetchedAppRoleAssignments = azureAppRoleAssignmentCollector
					.fetchAzureAppRoleAssignmentsForPage(listOfAzureSPNROMapForPage);

		} catch (Exception e) {
			LOGGER.error(() -> "Error occurred while fetching the AppRoleAssignments for servicePrincipals : "
					+ e.getMessage());
			return listOfAzureSPNROMapForPage;
		} finally {
			if (null != requestExecutor) {
				requestExecutor.close();
			}
		}

		return listOfAzureFetchedAppRoleAssignments;

	}

	/**
	 * Each call builds a new token service and executor for Microsoft Graph, so the caller owns
	 * the result and must close it.
	 */
	private static HttpRequestExecutor getRequestExecutor(AzureADConnector azureADConnector) {
		AzureTokenService azureTokenService = new AzureTokenService(azureADConnector,
				AzureConstants.RessourceAPI.MS_GRAPH_API);

		HttpRequestExecutor requestExecutor = new HttpRequestExecutor(azureTokenService);
		return requestExecutor;
	}

	/**
	 * Each step may return a different list instance, so the result of each call is fed into the
	 * next. Group and role membership runs first, followed by PIM, RBAC and app role assignments.
	 */
	private List<Map<String, Object>> collectSPNAppAndManagedAttribute(List<Map<String, Object>> listOfSPNROMapPerPage) {

		/**
		 * 1. fetching group and directory roles 2. fetching Azure PIM (ADPIM, AzurePIM,
		 * RBAC) 3. fetching App Role Assignment
		 */
		listOfSPNROMapPerPage = this.populateGroupAndDirectoryRoles(listOfSPNROMapPerPage);
		listOfSPNROMapPerPage = this.populatePIMRoles(listOfSPNROMapPerPage);
		listOfSPNROMapPerPage = this.populateAzureRBACRoles(listOfSPNROMapPerPage);
		listOfSPNROMapPerPage = this.fetchAppRoleAssignmentsForPage(listOfSPNROMapPerPage);
		return listOfSPNROMapPerPage;
	}

	/**
	 * Builds objectId as spn_id + ":" + second part. For example, spn_id "a1" with owner
	 * organization equal to tenantId and mainAppObjectId "b2" gives "a1:b2". The same principal
	 * owned by another tenant gives "a1:EXT". Empty maps are skipped and keep no objectId, so
	 * buildSPNROObject drops them.
	 */
	protected List<Map<String, Object>> formNativeIdForSPNTypeAccounts(
			List<Map<String, Object>> listOfSPNROMapPerPage) {

		for (Map<String, Object> spnMap : listOfSPNROMapPerPage) {
			if (!Util.isEmpty(spnMap)) {
				String mainAppObjectId = Util.otos(spnMap.get("mainAppObjectId"));
				/**
				 * Fetching Main App Object ID saved during spn App Details collection and
				 * removing it as not in current schema
				 */
				spnMap.remove("mainAppObjectId");

				// getObject later splits this identity on ":" and reads the two parts back as the
				// principal ID and the application object ID.
				String spn_id = Util.otos(spnMap.get("spn_id"));
				StringBuilder azureSPNNativeID = new StringBuilder();
				azureSPNNativeID.append(spn_id).append(OWNER_DELIMITER);

				/**
				 * second part of nativeIdentity: main app object id if the application is
				 * owned by this tenant, otherwise EXT
				 */
				String appOwnerOrganizationId = Util.otos(spnMap.get("spn_appOwnerOrganizationId"));
				// Requires a non-null tenantId. spn_appOwnerOrganizationId is in the map only when
				// formROMapForEachServicePrincipal found it declared in the schema.
				String spnAppAppId = this.tenantId.equals(appOwnerOrganizationId) ? mainAppObjectId : APP_ID_CONSTANT;
				azureSPNNativeID.append(spnAppAppId);

				spnMap.put("objectId", azureSPNNativeID.toString());
			}
		}

		return listOfSPNROMapPerPage;
	}

	/**
	 * Copies RBAC assignments from the connector's preloaded cache, keyed by spn_id. A principal
	 * with no cache entry still gets the key, with a null value. An empty cache, or a disabled or
	 * undeclared feature, leaves every map unchanged.
	 */
	private List<Map<String, Object>> populateAzureRBACRoles(List<Map<String, Object>> listOfSPNROMapPerPage) {
		if (this.configDetails.isEnableAzureManagementForSPN()
				&& AzureUtils.isAttributePresentInSchema(this.schema, "azureRoleAssignments")) {
			Map<String, Object> mapOfRoleAssignments = this.azureADConnector
					.getAzureRoleAssignmentCache();
			if (!Util.isEmpty(mapOfRoleAssignments)) {
				for (Map<String, Object> mapOfROResponse : listOfSPNROMapPerPage) {
					mapOfROResponse.put("azureRoleAssignments",
							mapOfRoleAssignments.get(mapOfROResponse.get("spn_id")));
				}
			}
		}
		return listOfSPNROMapPerPage;
	}

	/**
	 * With caching, PIM roles are copied from the connector's cache, keyed by spn_id, and each of
	 * the two attributes is gated separately by its flag and schema entry. Without caching, the
	 * connector fills the maps itself and the per-attribute gates here are not applied.
	 */
	private List<Map<String, Object>> populatePIMRoles(List<Map<String, Object>> listOfSPN) {
		if (this.azureADConnector.isPIMUseAllowedForSPN(this.configDetails)) {
			if (this.azureADConnector.shouldPIMMembershipBeCached()) {
				LOGGER.info(() -> "Fetching the associated PIM roles for ServicePrincipal type accounts from the preloaded cache");
				Map<String, Map<String, List<String>>> mapofPIMRoles = this.azureADConnector
						.getPIMMembershipCache();
				if (!Util.isEmpty(mapofPIMRoles)) {
					for (Map<String, Object> SPNMap: listOfSPN) {
						// Principals absent from the cache get no PIM attributes at all, not empty
						// lists.
						if (mapofPIMRoles.containsKey(SPNMap.get("spn_id"))) {
							Map<String, List<String>> mapOfPIMRole = 
									mapofPIMRoles.get(SPNMap.get("spn_id"));
							if (!Util.isEmpty(mapOfPIMRole)
									&& this.checksMembershipAggBasedOnConfiguration("spnManageAzurePIM",
											"azureActiveRoles")
									&& mapOfPIMRole.containsKey("azureActiveRoles")) {
								List<String> pimAzureRole = 
										mapOfPIMRole.get("azureActiveRoles");
								SPNMap.put("azureActiveRoles", pimAzureRole);
							}
							if (!Util.isEmpty(mapOfPIMRole)
									&& this.checksMembershipAggBasedOnConfiguration("spnManageAzureADPIM",
											"azureADActiveRoles")
									&& mapOfPIMRole.containsKey("azureADActiveRoles")) {
								List<String> pimADRole = 
										mapOfPIMRole.get("azureADActiveRoles");
								SPNMap.put("azureADActiveRoles", pimADRole);
							}
						}
					}
				}
			} else {
				LOGGER.info(() -> "Fetching the associated PIM roles for ServicePrincipal type accounts");
				listOfSPN = this.azureADConnector.populateAzurePIMMemberships(listOfSPN, "spn_id");
			}
		}
		return listOfSPN;
	}

	/**
	 * Builds one AccountMembershipCollector per principal and runs them on a four-thread pool. Any
	 * exception is logged as a warning and the original list is returned, so a membership failure
	 * degrades the page instead of aborting aggregation.
	 */
	private List<Map<String, Object>> populateGroupAndDirectoryRoles(List<Map<String, Object>> listOfSPN) {
		if (this.checkIfGroupOrDirectoryRoleMembershipNeeded()) {

			LOGGER.info(() -> "populating groups and directoryRoles for SPN type accounts");
			ThreadPoolExecutor threadPool = null;
			HttpRequestExecutor aRequestExecutor = null;
			Schema rolesSchema = null;

			try {

				AzureTokenService azureTokenService = new AzureTokenService(this.azureADConnector,
						AzureConstants.RessourceAPI.MS_GRAPH_API);
				aRequestExecutor = new HttpRequestExecutor(azureTokenService);
				List<AccountMembershipCollector> accountMembershipCollectorList = new ArrayList<>();

				// Decides between two separate group and role requests per principal and one
				// combined request per principal.
				boolean isSeparateRoleCallRequired = this.azureADConnector.isSeparateRoleCallRequired();
				for (Map<String, Object> userMap : listOfSPN) {
					String SPNROId = Util.otos(userMap.get("spn_id"));
					Map<String, branobex.connector.azuread.request.RequestDetails> requestDetailsMap = new HashMap<>();

					if (isSeparateRoleCallRequired) {
						if (this.checksMembershipAggBasedOnConfiguration("spnManageGroups", "groups")) {
							requestDetailsMap.put("servicePrincipalGroupType",
									this.azureADConnector.getRequestDetails("servicePrincipalGroupMemberships", SPNROId));
						}
						if (this.checksMembershipAggBasedOnConfiguration("spnManageDirectoryRole",
								"roles")) {
							// rolesSchema is loaded only when roles are requested in separate-call
							// mode; in every other case the collectors receive null.
							rolesSchema = this.azureADConnector.getSchema("role");
							requestDetailsMap.put("roleType",
									this.azureADConnector.getRequestDetails("roleMembership", SPNROId));
						}
					} else {
						// The combined request returns groups and roles together whether or not
						// both are enabled, which is why validateGroupAndRoleMembership prunes
						// afterwards.
						requestDetailsMap.put("groupRoleType",
								this.azureADConnector.getRequestDetails("servicePrincipalGroupAndRoleMemberships", SPNROId));
					}

					AccountMembershipCollector collector = new AccountMembershipCollector(
							schema.getAttributeNames(), aRequestExecutor, requestDetailsMap, this.configDetails,
							userMap, azureTokenService, rolesSchema);

					accountMembershipCollectorList.add(collector);
				}

				threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
						TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
				List<Map<String, Object>> collectedSPNList = this.executeThreads(accountMembershipCollectorList,
						threadPool);
				// executeThreads returns a shorter list when a task fails or is interrupted. For
				// example, 3 results for 5 principals leave the original 5 maps in place rather
				// than losing 2 accounts.
				if (collectedSPNList.size() == listOfSPN.size()) {
					listOfSPN = collectedSPNList;
				}
				this.validateGroupAndRoleMembership(isSeparateRoleCallRequired, listOfSPN);

			} catch (Exception ex) {
				LOGGER.warn(() -> "Exception occurred while fetching group memberships for ServicePrincipal type accounts :: "
						+ ex.getMessage());
			} finally {
				if (null != aRequestExecutor) {
					LOGGER.info(() -> "closing request executor created while fetching groups and directoryRoles for SPN type accounts");
					aRequestExecutor.close();
				}
				if (null != threadPool) {
					LOGGER.info(() -> "closing ThreadPool executor created while fetching groups and directoryRoles for SPN type accounts");
					// shutdown is enough here because invokeAll has already waited for every task
					// before this point.
					threadPool.shutdown();
				}
			}
		} else {
			LOGGER.info(() -> "Group and Roles attributes are not defined in Account schema, groups and roles are not fetched");
		}
		return listOfSPN;
	}

	/**
	 * Only in combined-call mode: strips groups or roles that came back in the single response but
	 * whose flag or schema attribute is off. Separate-call mode never requested them, so it needs
	 * no pruning.
	 */
	private void validateGroupAndRoleMembership(boolean isSeparateRoleCallRequired,
			List<Map<String, Object>> listOfSPN) {

		if (!isSeparateRoleCallRequired) {
			if (!this.checksMembershipAggBasedOnConfiguration("spnManageGroups", "groups")) {
				for (Map<String, Object> spnMapEntry : listOfSPN) {
					if (spnMapEntry.containsKey("groups"))
						spnMapEntry.remove("groups");
				}
			}
			if (!this.checksMembershipAggBasedOnConfiguration("spnManageDirectoryRole", "roles")) {
				for (Map<String, Object> spnMapEntry : listOfSPN) {
					if (spnMapEntry.containsKey("roles"))
						spnMapEntry.remove("roles");
				}
			}
		}
	}

	/**
	 * True when at least one of groups or directory roles is both enabled and declared in the
	 * schema.
	 */
	protected boolean checkIfGroupOrDirectoryRoleMembershipNeeded() {
		boolean checkIfGroupNeeded = this.checksMembershipAggBasedOnConfiguration("spnManageGroups",
				"groups");
		boolean checkIfRoleNeeded = this.checksMembershipAggBasedOnConfiguration("spnManageDirectoryRole",
				"roles");
		return checkIfGroupNeeded || checkIfRoleNeeded;
	}

	/**
	 * checks if the given configuration flag is enabled and the given attribute is
	 * present in the account schema
	 *
	 * @return boolean
	 */
	private boolean checksMembershipAggBasedOnConfiguration(String configurationFlag, String accountAttribute) {
		// Both the connector flag and the schema attribute must be present; an enabled flag for an
		// undeclared attribute yields false.
		boolean membershipNeeded = this.azureADConnector.getBooleanAttribute(configurationFlag)
				&& AzureUtils.isAttributePresentInSchema(this.schema, accountAttribute);
		return membershipNeeded;
	}

	/**
	 * invokeAll waits for all tasks, and results are read in submission order, so the output order
	 * matches the input order. On the first failing get, the results gathered so far are returned,
	 * which makes the list shorter than the input.
	 */
	private List<Map<String, Object>> executeThreads(List<AccountMembershipCollector> accountMembershipCollectorList,
			ThreadPoolExecutor threadPool) {
		List<Map<String, Object>> list = new ArrayList<>();
		try {

			List<Future<Map<String, Object>>> futureList = threadPool.invokeAll(accountMembershipCollectorList);
			for (Future<Map<String, Object>> future : futureList) {
				Map<String, Object> SPNMap = future.get();
				list.add(SPNMap);
			}
		} catch (InterruptedException e) {
			LOGGER.warn(() -> "InterruptedException occurred in loading Details for Group/Roles for SPN type accounts  : "
					+ e.getMessage());
		} catch (ExecutionException e) {
			LOGGER.warn(() -> "ExecutionException occurred in loading Details for Group/Roles for SPN type accounts : "
					+ e.getMessage());
		}

		return list;
	}

	/**
	 * Splits the page with splitListInSubLists, gives each sublist to its own
	 * SPNAttributeCollector and concatenates the results in sublist order. Unlike the membership
	 * step, any failure is rethrown and fails the page. The pool is shut down in every case.
	 */
	private List<Map<String, Object>> populateSPNAppDetails(List<Map<String, Object>> SPNMapList,
			HttpRequestExecutor requestExecutor) throws Exception {
		// The endpoint still contains its <ApplicationId> placeholder; the same template string is
		// handed to every collector.
		String endpoint = this.getEndPointForFetchingSPNAppDetails();
		LOGGER.info(
				() -> "endpoint generated in populateSPNAppDetails method in AzureSPNService for fetching app related info : "
						+ endpoint);
		List<List<Map<String, Object>>> listOfAzureSPNROMap = this.azureADConnector
				.splitListInSubLists(CORE_POOL_SIZE, SPNMapList);
		LOGGER.debug(
				() -> "Thread Pool Initialised in populateSPNAppDetails method in AzureSPNService");
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		List<SPNAttributeCollector> listOfSPNAttributeCollector = new ArrayList<>();
		for (List<Map<String, Object>> listOfMap : listOfAzureSPNROMap) {
			SPNAttributeCollector spnAttributeCollector = new SPNAttributeCollector(this.azureADConnector, listOfMap,
					this.tenantId, endpoint, this.configDetails, requestExecutor, this.schema);
			listOfSPNAttributeCollector.add(spnAttributeCollector);
		}
		List<Map<String, Object>> returnedSPNMapList = new ArrayList<>();
		try {
			List<Future<List<Map<String, Object>>>> futureList = threadPool.invokeAll(listOfSPNAttributeCollector);
			for (Future<List<Map<String, Object>>> futureObject : futureList) {
				returnedSPNMapList.addAll(futureObject.get());
			}

		} catch (Exception e) {
			LOGGER.error(() -> "Error occurred while collecting ServicePrincipal Application related details ", e);
			throw e;
		} finally {
			if (null != threadPool) {
				LOGGER.info(() -> "shutting down threadpool created for populating spnApp details");
				threadPool.shutdown();

			}
		}

		return returnedSPNMapList;

	}

	/**
	 * Returns maps only for Application and Legacy principals; other types are dropped silently
	 * here and counted only by the caller's emptiness check.
	 */
	protected List<Map<String, Object>> buildSPNROMapWithBasicAttribute(List<AzureSPN> azureServicePrincipals){
		LOGGER.info(() -> "building ro map for SPN's, filtering and creating RO for Application and Legacy type servicePrincipals");
		List<Map<String, Object>> listOfAzureSPNROMapForPage = new ArrayList<>();
		for (AzureSPN azureServicePrincipal : Util.safeIterable(azureServicePrincipals)) {
			if (ATTR_SPN_TYPE_APPLICATION.equals(azureServicePrincipal.getSpn_ServicePrincipalType())
					|| ATTR_SPN_TYPE_LEGACY.equals(azureServicePrincipal.getSpn_ServicePrincipalType())) {
				listOfAzureSPNROMapForPage.add(this.formROMapForEachServicePrincipal(azureServicePrincipal));
			}
		}
		return listOfAzureSPNROMapForPage;
	}
	
	/**
	 * Keeps only non-empty maps that have an objectId. The native ID and display name are read
	 * before handlingSPNIdAndSPNAppID removes keys, so that removal cannot change them.
	 */
	private List<ResourceObject> buildSPNROObject(List<Map<String, Object>> listOfROMap){
		List<ResourceObject> listOfAzureSPNROObject = new ArrayList<>();

		for (Map<String, Object> map : listOfROMap) {
			if (!Util.isEmpty(map) && !Util.isEmpty(Util.otos(map.get("objectId")))) {
				String nativeID = Util.otos(map.get(nativeIdentityAttr));
				String displayName = Util.otos(map.get(displayAttribute));

				/**
				 * handling SPN id and spn appID as per schema attributes
				 */
				this.handlingSPNIdAndSPNAppID(map);
				
				ResourceObject obj = new ResourceObject(nativeID, displayName, ACCOUNT, map);
				listOfAzureSPNROObject.add(obj);
			}

		}
		return listOfAzureSPNROObject;
	}
	
	
	/**
	 * Removes working keys before the map becomes resource object attributes.
	 */
	private void handlingSPNIdAndSPNAppID(Map<String, Object> roMap) {
		if (!Util.isEmpty(roMap)) {
			/**
			 * SPN id is always removed from the map
			 */
			if (roMap.containsKey("spn_id"))
				roMap.remove("spn_id");
			/**
			 * if spnAppID is not present in schema, removing from the map else keeping
			 */
			if (!AzureUtils.isAttributePresentInSchema(this.schema, "spn_appId") && roMap.containsKey("spn_appId"))
				roMap.remove("spn_appId");
		}
	}

	/**
	 * forms the resource object attribute map for a single Service Principal,
	 * taking only the attributes present in the account schema
	 * 
	 * @param azureServicePrincipal the fetched Service Principal
	 * @return map of resource object attributes, empty if the Service Principal is
	 *         null
	 */
	protected Map<String, Object> formROMapForEachServicePrincipal(AzureSPN azureServicePrincipal) {
		LOGGER.info(() -> "Forming RO Map for each servicePrincipal type account...");
		Map<String, Object> hasMapSPN = new HashMap<>();
		if (azureServicePrincipal != null) {
			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_appDisplayName")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_appDisplayName())) {
				hasMapSPN.put("spn_appDisplayName", azureServicePrincipal.getSpn_appDisplayName());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_appDescription")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_appDescription())) {
				hasMapSPN.put("spn_appDescription", azureServicePrincipal.getSpn_appDescription());
			}

			// Written regardless of schema; handlingSPNIdAndSPNAppID removes it later when the
			// schema lacks spn_appId.
			if (!Util.isEmpty(azureServicePrincipal.getSpn_appId())) {
				hasMapSPN.put("spn_appId", azureServicePrincipal.getSpn_appId());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_applicationTemplateId")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_applicationTemplateId())) {
				hasMapSPN.put("spn_applicationTemplateId", azureServicePrincipal.getSpn_applicationTemplateId());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_appOwnerOrganizationId")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_appOwnerOrganizationId())) {
				hasMapSPN.put("spn_appOwnerOrganizationId", azureServicePrincipal.getSpn_appOwnerOrganizationId());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_createdDateTime")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_createdDateTime())) {
				hasMapSPN.put("spn_createdDateTime", azureServicePrincipal.getSpn_createdDateTime());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_homepage")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_homepage())) {
				hasMapSPN.put("spn_homepage", azureServicePrincipal.getSpn_homepage());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_loginUrl")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_loginUrl())) {
				hasMapSPN.put("spn_loginUrl", azureServicePrincipal.getSpn_loginUrl());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "description")
					&& !Util.isEmpty(azureServicePrincipal.getDescription())) {
				hasMapSPN.put("description", azureServicePrincipal.getDescription());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "displayName")
					&& !Util.isEmpty(azureServicePrincipal.getDisplayName())) {
				hasMapSPN.put("displayName", azureServicePrincipal.getDisplayName());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_servicePrincipalType")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_ServicePrincipalType())) {
				hasMapSPN.put("spn_servicePrincipalType", azureServicePrincipal.getSpn_ServicePrincipalType());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_signInAudience")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_SignInAudience())) {
				hasMapSPN.put("spn_signInAudience", azureServicePrincipal.getSpn_SignInAudience());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_passwordCredentials")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_PasswordCredentials())) {
				// Credential, key and app role lists are reduced to the configured field lists, so
				// other fields returned by Graph never reach the account.
				List<Map<String, Object>> passwordCredentialsList = azureServicePrincipal
						.getSpn_PasswordCredentials();
				passwordCredentialsList = AzureUtils.fetchGivenKeyValuesFromMapList(passwordCredentialsList,
						SPN_PASSWORD_CREDENTIALS_FIELD_LIST);
				hasMapSPN.put("spn_passwordCredentials", passwordCredentialsList);
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_keyCredentials")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_keyCredentials())) {
				List<Map<String, Object>> keyCredentialsList = azureServicePrincipal.getSpn_keyCredentials();
				keyCredentialsList = AzureUtils.fetchGivenKeyValuesFromMapList(keyCredentialsList,
						SPN_KEY_CREDENTIALS_FIELD_LIST);
				hasMapSPN.put("spn_keyCredentials", keyCredentialsList);
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_tags")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_tags())) {
				hasMapSPN.put("spn_tags", azureServicePrincipal.getSpn_tags());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_logoutUrl")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_logoutUrl())) {
				hasMapSPN.put("spn_logoutUrl", azureServicePrincipal.getSpn_logoutUrl());
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_appRoles")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_appRoles())) {
				List<Map<String, Object>> spnAppRolesList = azureServicePrincipal.getSpn_appRoles();
				spnAppRolesList = AzureUtils.fetchGivenKeyValuesFromMapList(spnAppRolesList, SPN_APP_ROLES_LIST);
				hasMapSPN.put("spn_appRoles", spnAppRolesList);
			}

			if (AzureUtils.isAttributePresentInSchema(this.schema, "spn_owners")
					&& !Util.isEmpty(azureServicePrincipal.getSpn_Owners())) {
				// Owners are first reduced to displayName and id, then flattened to strings such
				// as "Ops Team:42".
				List<Map<String, Object>> spnOwnersList = azureServicePrincipal.getSpn_Owners();
				spnOwnersList = AzureUtils.fetchGivenKeyValuesFromMapList(spnOwnersList, SPN_OWNERS_LIST);
				List<String> ownersListInStringFormat = AzureSPNService.formattingOwnersMapInStringFormat(spnOwnersList,
						SPN_OWNERS_LIST);
				hasMapSPN.put("spn_owners", ownersListInStringFormat);
			}

			// Written even for false, so a disabled principal is reported explicitly rather than
			// by a missing key.
			if (AzureUtils.isAttributePresentInSchema(this.schema, "accountEnabled")) {
				hasMapSPN.put("accountEnabled", azureServicePrincipal.isAccountEnabled());
			}
			hasMapSPN.put(ATTR_IIQ_DISABLED, !azureServicePrincipal.isAccountEnabled());

			// spn_id is the principal's object ID, used as the key for caches, membership requests
			// and the native ID.
			if (!Util.isEmpty(azureServicePrincipal.getObjectId())) {
				hasMapSPN.put("spn_id", azureServicePrincipal.getObjectId());
			}
		}
		return hasMapSPN;

	}

	/**
	 * forms owners in a String format, joining the given fields with ":"
	 * 
	 * @param SPNOwnermapList
	 * @param aListOfFields
	 * @return
	 */
	public static final List<String> formattingOwnersMapInStringFormat(List<Map<String, Object>> SPNOwnermapList,
			List<String> aListOfFields) {
		LOGGER.debug(() -> "Formatting owners in the displayName:id format..");
		List<String> listOfString = new ArrayList<>();
		for (Map<String, Object> aMap : SPNOwnermapList) {
			if (!Util.isEmpty(aMap)) {
				StringBuilder aBuilder = new StringBuilder();
				for (int aIterator = 0; aIterator < aListOfFields.size(); aIterator++) {
					aBuilder.append(aMap.get(aListOfFields.get(aIterator)));
					aBuilder.append(OWNER_DELIMITER);
				}
				// Cuts off the delimiter appended after the last field.
				listOfString.add(aBuilder.substring(0, (aBuilder.length() - OWNER_DELIMITER.length())));
			}
		}
		return listOfString;
	}

	/**
	 * fetching List of Azure ServicePrincipals
	 * 
	 * @param endpoint
	 * @param requestExecutor
	 * @return serviceList
	 * @throws Exception
	 */
	private Map<String, Object> getAzureSPNList(String endpoint, HttpRequestExecutor requestExecutor) throws Exception {
		List<AzureSPN> serviceList = new ArrayList<>();
		AzureSPNs azureServicePrincipals;
		Map<String, Object> mapContainingSPNList = new HashMap<>();
		String nextLink = "";
		azureServicePrincipals = this.getAzureServicePrincipals(requestExecutor, endpoint);
		if (azureServicePrincipals != null) {
			LOGGER.info(() -> "AzureSPNs are fetched successfully from endpoint : " + endpoint);
			serviceList = azureServicePrincipals.getServicePrincipals();
			nextLink = azureServicePrincipals.getNextPageLink();
		}

		if (Util.isEmpty(serviceList)) {
			LOGGER.error(() -> "Empty response received from endpoint : " + endpoint + " : hence failing aggregation");
			throw new Exception("Empty response received from endpoint : " + endpoint + " : hence failing aggregation");
		}
		mapContainingSPNList.put("servicePrincipalList", serviceList);
		mapContainingSPNList.put("nextLink", nextLink);
		return mapContainingSPNList;
	}

	/**
	 * Sends one GET with the executor's retry handling. A null response or a non-success status is
	 * logged and thrown with the Graph error text. Only a successful response is cast to
	 * AzureSPNs.
	 */
	protected AzureSPNs getAzureServicePrincipals(HttpRequestExecutor executor, String endpoint) throws Exception {
		HttpRequest request = new HttpRequest(AzureConstants.HttpMethod.GET.toString(), endpoint);
		HttpResponse response = null;
		AzureSPNs azureServicePrincipals;

		try {
			response = executor.executeRequestWithRetry(request, AzureSPNs.class);
			if (response == null) {
				LOGGER.error(
						() -> "Empty/ Null response received while executing request for fetching the Azure ServicePrincipals : "
								+ request.getUrl());
				throw new Exception(
						"Empty/ Null response received while executing request for fetching the Azure ServicePrincipals");
			} else if (!response.isSuccessful()) {
				String strErrorMessage = AzureADFunctions.getErrorMessage(response);
				LOGGER.error(() -> "Received response is not successful while fetching Azure ServicePrincipals: "
						+ strErrorMessage);
				throw new Exception(
						"Received response is not successful while fetching Azure ServicePrincipals: "
								+ strErrorMessage);
			}
		} catch (Exception e) {
			LOGGER.error(() -> "Error occurred in fetching Azure ServicePrincipals : " + e);
			throw e;
		}

		azureServicePrincipals = (AzureSPNs) response.getResponse();

		return azureServicePrincipals;
	}

	/**
	 * constructs endpoint for fetching SPN type accounts
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String formEndPointForFetchingSPN() throws UnsupportedEncodingException {
		String endpoint;
		StringBuilder strBuilderEndPoint = new StringBuilder();
		strBuilderEndPoint.append(this.getEndpointBaseURL()).append(DEFAULT_MSGRAPH_VERSION).append("/")
				.append("servicePrincipals?$expand=owners&$top=<PageSize>");
		if (Util.isNotNullOrEmpty(this.servicePrincipalFilter)) {
			// append SPN Filter if configured
			LOGGER.info(() -> "spn filter provided during SPN type accounts aggregation " + this.servicePrincipalFilter);
			strBuilderEndPoint.append("&$filter=").append(
					URLEncoder.encode(this.servicePrincipalFilter, StandardCharsets.UTF_8.name()));
		} else {
			strBuilderEndPoint.append("&$filter=").append(
					URLEncoder.encode("servicePrincipalType in ('Application', 'Legacy')", StandardCharsets.UTF_8.name()));
		}
		// adding pagination size
		endpoint = strBuilderEndPoint.toString().replace("<PageSize>", "" + this.configDetails.getPageSize());
		LOGGER.info(() -> "formed endpoint for fetching SPN Type Accounts : " + endpoint);
		return endpoint;
	}

	/**
	 * Method to construct enpoint for fetching application details for SPN type
	 * accounts
	 *
	 * @return endpoint
	 */
	private String getEndPointForFetchingSPNAppDetails() {
		StringBuilder endpoint = new StringBuilder();
		endpoint.append(this.getEndpointBaseURL()).append(DEFAULT_MSGRAPH_VERSION).append("/")
				.append("applications?$filter=appId%20eq%20%27<ApplicationId>%27&$expand=owners");

		return endpoint.toString();
	}

	/**
	 * getObject() for SPN type accounts. It will perform fetching and getObject
	 * operation and will build Resource Object
	 * 
	 * @param identity
	 * @param requestExecutor
	 * @return
	 * @throws Exception
	 */
	public ResourceObject getObject(String identity, HttpRequestExecutor requestExecutor) throws Exception {

		if (Util.isNullOrEmpty(identity)) {
			LOGGER.error(() -> "Received null/ empty native identity value for get operation");
			throw new InvalidRequestException("Native ID cannot be empty for get operation");
		}

		// Checking if identity is valid - a valid GUID and a valid GUID or EXT, separated by ":"
		if (!identity.contains(OWNER_DELIMITER)) {
			LOGGER.error(() -> "Native identity is not in correct format for Azure Service Principal");
			throw new InvalidRequestException("Native identity is not in correct format for Azure Service Principal");
		}
		// split drops trailing empty parts, so "id:" gives one element and "a:b:c" gives three,
		// and both are rejected. EXT is matched ignoring case, so "id:ext" is accepted.
		String[] identityArray = identity.split(OWNER_DELIMITER);
		if (!(identityArray.length == 2 && AzureUtils.isvalidUUID(identityArray[0])
				&& (AzureUtils.isvalidUUID(identityArray[1]) || APP_ID_CONSTANT.equalsIgnoreCase(identityArray[1])))) {
			LOGGER.error(() -> "Invalid native identity received for getOperation of Service Principal : " + identity);
			throw new InvalidRequestException(
					"Invalid native identity received for getOperation of Service Principal : " + identity);
		}

		Map<String, Object> azureServicePrincipalMap;
		ResourceObject finalObj = null;
		try {
			LOGGER.info(() -> "Starting getObject operation for azure Service Principal: " + identity);
			String spnID = identityArray[0];
			String appObjectId = identityArray[1];
			Schema accountSchema = this.azureADConnector.getSchema(ACCOUNT);

			AzureSPN azureSPN = this.fetchSingleAzureSPN(spnID, requestExecutor);
			// Covers a successful response with no body; a 404 is already turned into
			// ObjectNotFoundException inside fetchSingleAzureSPN.
			if (null == azureSPN) {
				throw new ObjectNotFoundException("Failed to find object for : " + identity);
			}

			azureServicePrincipalMap = this.formROMapForEachServicePrincipal(azureSPN);
			// With EXT as the second part, no application lookup is made and no mainAppObjectId is
			// stored.
			this.buildSPNAppAttributesForSingleObject(azureServicePrincipalMap, appObjectId, requestExecutor,
					accountSchema);
			azureServicePrincipalMap = this.buildEntitlementDataForSingleObject(azureServicePrincipalMap, spnID,
					requestExecutor);

			List<Map<String, Object>> mapList = new ArrayList<>();
			mapList.add(azureServicePrincipalMap);
			// The native ID is recomputed from the fetched data, so it can differ from the
			// identity passed in, for example if ownership no longer matches the tenant.
			mapList = this.formNativeIdForSPNTypeAccounts(mapList);
			List<ResourceObject> resourceObjectList = this.buildSPNROObject(mapList);
			if (Util.isEmpty(resourceObjectList)) {
				throw new Exception("Exception occurred while building the RO for : " + identity);
			}

			finalObj = resourceObjectList.get(0);

		} catch (Exception e) {
			LOGGER.error(() -> "Error occurred while performing getOperation for : " + identity
					+ " Error Message : " + e.getMessage());
			throw e;
		} finally {
			if (null != requestExecutor) {
				requestExecutor.close();
			}
		}

		return finalObj;
	}

	/**
	 * building roles, group and azure PIM for single object
	 * 
	 * @param azureServicePrincipalMap
	 * @param spnId
	 * @param requestExecutor
	 * @return
	 * @throws Exception
	 */
	private Map<String, Object> buildEntitlementDataForSingleObject(Map<String, Object> azureServicePrincipalMap,
			String spnId, HttpRequestExecutor requestExecutor) throws Exception {

		if (this.azureADConnector.isPIMUseAllowedForSPN(configDetails)
				&& this.checksMembershipAggBasedOnConfiguration("spnManageAzurePIM",
						"azureActiveRoles")) {
			this.fetchAzurePIMActiveRoles(azureServicePrincipalMap, spnId);
		}

		if (this.azureADConnector.isPIMUseAllowedForSPN(configDetails)
				&& this.checksMembershipAggBasedOnConfiguration("spnManageAzureADPIM",
						"azureADActiveRoles")) {
			this.fetchAzureADPIMActiveRoles(azureServicePrincipalMap, spnId, requestExecutor);
		}

		if (this.configDetails.isEnableAzureManagementForSPN()
				&& AzureUtils.isAttributePresentInSchema(this.schema, "azureRoleAssignments")) {
			azureServicePrincipalMap = this.fetchAzureRBACRoles(azureServicePrincipalMap, spnId);
		}

		if (this.checkIfGroupOrDirectoryRoleMembershipNeeded()) {
			this.fetchAzureDirectoryRolesAndGroups(azureServicePrincipalMap, spnId, requestExecutor);
		}

		if (this.checksMembershipAggBasedOnConfiguration("spnManageAppRoles",
				"appRoleAssignments"))
			this.fetchAppRoleAssignments(azureServicePrincipalMap, spnId, requestExecutor);

		return azureServicePrincipalMap;
	}

	/**
	 * fetching app role assignments for the single object
	 * 
	 * @param azureServicePrincipalMap
	 * @param spnId
	 * @param requestExecutor
	 * @throws Exception
	 */
	private void fetchAppRoleAssignments(Map<String, Object> azureServicePrincipalMap, String spnId,
			HttpRequestExecutor requestExecutor) throws Exception {

		AzureAppRoleAssignmentCollector azureAppRoleAssignmentCollector = AzureAppRoleAssignmentCollector
				.getInstanceBuilder(requestExecutor, this.azureADConnector, this.endpointBaseURL, this.configDetails,
						"servicePrincipals")
				.build();
		List<String> listOfAzureFetchedAppRoleAssignments = azureAppRoleAssignmentCollector
				.fetchAzureAppRoleAssignmentsForAccount(spnId);

		if (!Util.isEmpty(listOfAzureFetchedAppRoleAssignments)) {
			azureServicePrincipalMap.put("appRoleAssignments", listOfAzureFetchedAppRoleAssignments);
		}
	}

	/**
	 * fetching group and directory roles for the single object
	 * 
	 * @param azureServicePrincipalMap
	 * @param spnId
	 * @param requestExecutor
	 * @throws Exception
	 */
	private void fetchAzureDirectoryRolesAndGroups(Map<String, Object> azureServicePrincipalMap, String spnId,
			HttpRequestExecutor requestExecutor) throws Exception {
		
		Map<String, branobex.connector.azuread.request.RequestDetails> requestDetailsMap = new HashMap<>();
		AzureTokenService azureTokenService = new AzureTokenService(this.azureADConnector,
				AzureConstants.RessourceAPI.MS_GRAPH_API);

		if (this.azureADConnector.isSeparateRoleCallRequired()) {
			// fetching groups
			requestDetailsMap.put("servicePrincipalGroupType",
					this.azureADConnector.getRequestDetails("servicePrincipalGroupMemberships", spnId));

			Schema groupSchema = this.azureADConnector.getSchema("groups", false);
			AccountMembershipCollector groupCollector = new AccountMembershipCollector(
					schema.getAttributeNames(), requestExecutor, requestDetailsMap,
					this.configDetails, azureServicePrincipalMap, azureTokenService, groupSchema);
			
			Map<String, Object> membershipMap = groupCollector.collectOnlyGroupMembershipDetails();
			if (!Util.isEmpty(membershipMap)) {
				azureServicePrincipalMap.putAll(membershipMap);
			}

			// fetching directory roles
			Schema roleSchema = this.azureADConnector.getSchema("role", false);
			// requestDetailsMap is shared, so the role collector receives the group entry added
			// above as well as this role entry.
			requestDetailsMap.put("roleType",
					this.azureADConnector.getRequestDetails("roleMembership", spnId));
			AccountMembershipCollector roleCollector = new AccountMembershipCollector(
					schema.getAttributeNames(), requestExecutor, requestDetailsMap,
					this.configDetails, azureServicePrincipalMap, azureTokenService, roleSchema);
			membershipMap = roleCollector.collectRoleMembershipDetails();
			if (!Util.isEmpty(membershipMap)) {
				azureServicePrincipalMap.putAll(membershipMap);
			}
		} else {

			// Combined mode uses one request and no extra schema; in this path nothing removes
			// groups or roles that are disabled.
			requestDetailsMap.put("groupRoleType",
					this.azureADConnector.getRequestDetails("servicePrincipalGroupAndRoleMemberships", spnId));

			AccountMembershipCollector aMembershipCollector = new AccountMembershipCollector(
					schema.getAttributeNames(), requestExecutor, requestDetailsMap,
					this.configDetails, azureServicePrincipalMap, azureTokenService, null);

			Map<String, Object> rolesAndGroups = aMembershipCollector.collectGroupMembershipDetails();
			if (!Util.isEmpty(rolesAndGroups)) {
				azureServicePrincipalMap.putAll(rolesAndGroups);
			}
		}
	}

	/**
	 * Besides the caller's SPN management gate, this also requires role-assignment fetching in
	 * getObject and general Azure management. A failure in the membership call is logged as a
	 * warning and the map is returned as it was. The membership service is closed in every case.
	 */
	private Map<String, Object> fetchAzureRBACRoles(Map<String, Object> azureServicePrincipalMap, String spnId) {
		if (this.configDetails.isFetchAzureRoleAssignmentInGetObject() && this.configDetails.isEnableAzureManagement()
				&& AzureUtils.isAttributePresentInSchema(this.schema, "azureRoleAssignments")) {
			LOGGER.info(() -> "Fetching azure role assignment (RBAC) for SPN : " + spnId);
			
			AccountMembershipsService membershipService = AzureServiceFactory.getMembershipService(this.azureADConnector);
			try {
				azureServicePrincipalMap = membershipService.getPerUserRoleAssignments(azureServicePrincipalMap, spnId);
			} catch (Exception e) {
				LOGGER.warn(() -> "Azure Membership Service creation failed : ", e);
			} finally {
				membershipService.close();
			}
		}
		return azureServicePrincipalMap;
	}

	/**
	 * fetching Azure AD PIM Active Roles for a Single Object
	 * 
	 * @param azureServicePrincipalMap
	 * @param spnId
	 * @param requestExecutor
	 */
	private void fetchAzureADPIMActiveRoles(Map<String, Object> azureServicePrincipalMap, String spnId,
			HttpRequestExecutor requestExecutor) {

		LOGGER.debug(() -> "Fetching Azure AD PIM Active Roles for : " + spnId);
		AzureADPIMRoleAssignmentService azureADPIMRoleAssignmentService = new AzureADPIMRoleAssignmentService(
				requestExecutor, this.azureADConnector);
		
		List<String> listOfAzureADPIMInstanceTypes = new ArrayList<>();
		listOfAzureADPIMInstanceTypes.add("azureADActiveRoles");
		
		Map<String, List<String>> mapOfAzureADPIMActiveRolesDetails = 
				azureADPIMRoleAssignmentService.getMembershipDetailsForUser(spnId, listOfAzureADPIMInstanceTypes);
		
		if (!Util.isEmpty(mapOfAzureADPIMActiveRolesDetails)) {
			azureServicePrincipalMap.putAll(mapOfAzureADPIMActiveRolesDetails);
		}
	}

	/**
	 * fetching Azure PIM Active Roles for a Single Object
	 * 
	 * @param azureServicePrincipalMap
	 * @param spnId
	 */
	private void fetchAzurePIMActiveRoles(Map<String, Object> azureServicePrincipalMap, String spnId) {

		LOGGER.debug(() -> "Fetching Azure PIM Active Roles for : " + spnId);
		
		AzurePIMRoleAssignmentService azurePIMRoleAssignmentService = this.azureADConnector
				.getAzurePIMRoleAssignmentService(true); 
		List<String> azurePIMScopeToConsider = this.azureADConnector.getAttribute("pimAzureObjects") != null
				? Util.otol(this.azureADConnector.getAttribute("pimAzureObjects"))
				: null;
		List<String> listOfAzurePIMInstanceTypes = new ArrayList<>();
		listOfAzurePIMInstanceTypes.add("azureActiveRoles");

		try {

			Map<String, List<String>> mapOfPIMRolesDetails = 
					azurePIMRoleAssignmentService.getMembershipDetailsForUser(spnId, azurePIMScopeToConsider, listOfAzurePIMInstanceTypes,
							null);
			
			if (!Util.isEmpty(mapOfPIMRolesDetails)) {
				azureServicePrincipalMap.putAll(mapOfPIMRolesDetails);
			}

		} finally {
			if (azurePIMRoleAssignmentService != null) {
				azurePIMRoleAssignmentService.close();
			}
		}
	}

	/**
	 * Skips the application lookup for EXT identities, matched ignoring case. Otherwise one
	 * collector with no page list fills application attributes directly into the given map.
	 */
	protected void buildSPNAppAttributesForSingleObject(Map<String, Object> azureServicePrincipalMap,
			String appObjectId, HttpRequestExecutor requestExecutor, Schema accountSchema) throws Exception {

		if (!APP_ID_CONSTANT.equalsIgnoreCase(appObjectId)) {
			SPNAttributeCollector spnAttributeCollector = new SPNAttributeCollector(this.azureADConnector, null,
					this.tenantId, this.getEndPointForFetchingSPNAppDetails(), this.configDetails, requestExecutor,
					accountSchema);
			spnAttributeCollector.collectSPNAppRelatedInfo(azureServicePrincipalMap);
		}
	}

	/**
	 * for SPN type accounts, this method will fetch a SPN using endpoint. This is
	 * helper method built for get/ singleAccountRead Task for SPN type accounts
	 * 
	 * @param spnId
	 * @param requestExecutor
	 * @return
	 * @throws Exception
	 */
	protected AzureSPN fetchSingleAzureSPN(String spnId, HttpRequestExecutor requestExecutor) throws Exception {
		String endPoint = this.buildEndpointForSPNGet(spnId);

		HttpRequest getRequest = new HttpRequest(AzureConstants.HttpMethod.GET.toString(), endPoint);
		HttpResponse response;
		AzureSPN fetchedAzureSPN;

		response = requestExecutor.executeRequestWithRetry(getRequest, AzureSPN.class);

		if (null == response) {
			throw new Exception(
					"Null response received while fetching servicePrincipal : " + spnId);
		} else if (!response.isSuccessful()) {
			if (response.getResponseCode() == 404) {
				throw new ObjectNotFoundException("No Azure Service Principal found with ID :" + spnId);
			}
			String errorMessage = AzureADFunctions.getErrorMessage(response);
			throw new Exception(
					"Error occurred while executing request for fetching Azure ServicePrincipal : " + spnId + " Error :: " + errorMessage);
		} else {
			fetchedAzureSPN = (AzureSPN) response.getResponse();
		}
		return fetchedAzureSPN;
	}

	/**
	 * The ID is appended as-is; getObject validates it as a UUID before calling, so it contains no
	 * characters that need encoding.
	 */
	private String buildEndpointForSPNGet(String spnId) {
		StringBuilder endpointBuilder = new StringBuilder();
		endpointBuilder.append(this.endpointBaseURL).append(DEFAULT_MSGRAPH_VERSION).append("/")
				.append("servicePrincipals/").append(spnId).append("?").append("$expand=").append("owners");
		return endpointBuilder.toString();
	}

	/**
	 * releasing/ closing the HttpRequestExecutor
	 */
	public void close() {
		if (null != this.httpRequestExecutor) {
			this.httpRequestExecutor.close();
		}
	}

}
