package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.SchemaNotDefinedException;

/**
 * Builds membership searches per domain and runs group membership aggregators on a fixed-size
 * thread pool.
 */
public class ForestUtil {

	private static ConnectorLogger _log;

	/** instance of ADMembership cache **/
	private ADMembershipCache _groupMembershipStore;

	private ADLDAPConnector _connectorInstance;

	public Collection<MembershipSearch> getMultiForestMembershipSearches(
			ADLDAPConnector connectorInstance)
			throws SchemaNotDefinedException, ConnectorException
	{
		// Insertion-ordered so searches follow the configured domain order.
		Set<MembershipSearch> searches = new LinkedHashSet<MembershipSearch>();

		// Take the primary Search bases
		List<DomainConfig> allDomains = _connectorInstance
				.getADApplicationConfig().getDomainList();

		// -- check if FSPs from resource forest is disabled
		List<String> rfDomainDNListToSkip = new ArrayList<String>();
		Map<String, List<DomainConfig>> resourceForestMap = _connectorInstance
				.getADApplicationConfig().getResourceforestDomainMap();
		// Resource forest domains are skipped only when the application has a resource forest map
		// and supportFSPsFromResourceForest is false.
		if (!Util.isEmpty(resourceForestMap)) {
			// This Application has Resource Forest Configuration
			// check if FSP aggregation from RF is disabled.
			if (!getApplication().getBooleanAttributeValue(
					"supportFSPsFromResourceForest")) {
				_log.debug(()->get_requestID()
						+ "Application has Resource Forest configuration "
						+ "and FSP aggregation from Resource Forest is disabled.");

				// Collect the resource forest domains to skip.
				Set<String> rForestDomainKeySet = resourceForestMap.keySet();
				Iterator<String> itr = rForestDomainKeySet.iterator();
				while (itr.hasNext()) {
					String rForestName = itr.next();
					List<DomainConfig> dConfigList = resourceForestMap
							.get(rForestName);
					for (DomainConfig domainConfig : dConfigList) {
						if (Util.isNotNullOrEmpty(domainConfig.getDomainDN())) {
							rfDomainDNListToSkip.add(domainConfig.getDomainDN());
						}
					}
				}
			}
		}

		for (DomainConfig domain : allDomains) {
			final String domainDN = domain.getDomainDN();
			// The skip list is empty unless resource forest FSP aggregation is disabled, so by
			// default every domain gets a search.
			if (!Util.isEmpty(rfDomainDNListToSkip)) {
				if (rfDomainDNListToSkip.contains(domainDN)) {
					continue;
				}
			}

			_log.debug(()->get_requestID()
					+ " Foreign Membership prefetch would take place in OU "
					+ domainDN);
			// A null filter means the search has no extra filter on the domain DN.
			addSearches(searches, domain.getDomainDN(), null);
		}

		return searches;
	}

	 private static void addSearches(Collection<MembershipSearch> searches, String groupDN, String filter)  {
		 MembershipSearch search = new MembershipSearch(groupDN, filter);
		 searches.add(search);
	 }

	public void execute(ADLDAPConnector connectorInstance,List<GroupMembershipAggregator> callables, int numThreads) throws ConnectorException
	{
		_log.debug(()->get_requestID() + " Creating thread pool with " + numThreads + " threads");

		// Core and max sizes match and the queue is unbounded, so extra callables wait instead of
		// being rejected. numThreads must be at least 1, or the constructor throws.
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(numThreads, numThreads, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		try {
			// Blocks until every callable has finished or failed.
			List<Future<MembershipIterator>> futures = threadPool.invokeAll(callables);

			for (Future<MembershipIterator> future : futures) {
				try {
					MembershipIterator it = future.get();
					it.close();
				} catch (Exception e) {
					throw new ConnectorException(e);
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			// Runs on success and failure alike, so pool threads do not outlive the call.
			threadPool.shutdown();
		}
	}

	/**
	 * Waits until the group membership store is ready, allowing a rebootstrap.
	 */
	public void waitForGroupMembershipStoreReady(ADMembershipCache membershipStore,
			Map<String, Object> options) throws ConnectorException
	{
		waitForGroupMembershipStoreReady(membershipStore, true, options);
	}

	public void destroyMembershipStore() throws ConnectorException {

		try {

			// do not try to destroy if the cache port cannot be determined or when not on the local JVM cache
			if ((getCachePort() >= 0) ||
					(ADUtil.shouldUseInMemoryCache(_connectorInstance))) {
				_log.debug(()->get_requestID() + " Trying to destroy group membership store");

				// Change CacheType to DISTRIBUTED only if there is a port number
				// specified.
				ADCacheFactory.CacheType cacheType = ADCacheFactory.CacheType.CACHE_TYPE_DISTRIBUTED;
				// The cache type depends on whether cacheRmiPort is set, not on getCachePort.
				if (null == _connectorInstance
						.getAttribute("cacheRmiPort")) {
					// Set the Cache type to JVM Cache, if no port number is
					// found.
					cacheType = ADCacheFactory.CacheType.CACHE_TYPE_IN_MEMORY;
				}
				ADCacheFactory
						.destroyInstance(
								encodeCacheName(_connectorInstance.getApplication()
										.getName()), cacheType);
				// Cleared so this instance no longer refers to the destroyed store.
				_groupMembershipStore = null;
				_log.debug(()->get_requestID() + " Group membership store destroyed successfully on "+ Util.getHostName());

			}

		} catch (Exception connException) {
			// Log and otherwise ignore any exception
			_log.warn(()->get_requestID() + " Failed to destroy group membership store on "+ Util.getHostName() + " " + connException);
		}
	}

}
