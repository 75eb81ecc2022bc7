package branobex.connector;
import connector.common.Util;
import connector.common.cache.DistributedCache;
import connector.common.cache.GenericCache;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Link;
import branobex.object.Partition;

public class AzureADConnector extends AbstractIQserviceConnector {

	public GenericCache _cache;

	boolean isSharedMailboxAttrPresent;

	private static ConnectorLogger logger;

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
}
