package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.AccountMembershipCollector;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.ChannelManagementService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;

@SuppressWarnings({ "unused", "all" })
public class AzureADConnector extends AbstractIQserviceConnector {

	private static String DEFAULT_MSGRAPH_VERSION;

	private String _objectType;

	private ArrayList<String> _schemaAttributes;

	private ConfigurationDetails configDetails;

	private AccessTokenManager tokenManager;

	Map<String, Set> membershipData;

	ThreadPoolExecutor threadPool;

	private int poolSize;
	private int maxPoolSize;
	private static int _keepAliveTime;

	private Map<String, branobex.object.ResourceObject> _objects;

	private Map<String, List<String>> privateChannelMembershipCache;

	private Map<String, List<String>> standardChannelMapping;

	// Defining instances for Logger
	private static ConnectorLogger logger;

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

		// close this executor
		httpExecutorGraph.close();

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

}
