package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.cache.CacheHost;
import connector.common.logging.ConnectorLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.connector.SchemaNotDefinedException;

public class ForestUtil {
    private static ConnectorLogger _log;

    private Map<String, String> _domainSecurityIdentifierMap;
    private ADMembershipCache _groupMembershipStore;

    private ADLDAPConnector _connectorInstance;

    public long getFreeMemoryOnServer() {

        // This reports free heap within the memory this JVM has already allocated, not the host's
        // free RAM.
        return Runtime.getRuntime().freeMemory();
    }

    public long getUsableSpaceOnServer() {
        // This gives the usable bytes on the partition holding the JVM's temp directory.
        File file = new File(System.getProperty("java.io.tmpdir"));
        return file.getUsableSpace();
    }

    public String encodeCacheName(String cacheName) throws ConnectorException {

        try {
            // Encodes the name so it can sit in one path segment of the RMI URL. For example, "a
            // b/c" becomes "a+b%2Fc". UTF-8 is always supported by Java, so the catch only
            // satisfies the checked exception.
            cacheName = URLEncoder.encode(cacheName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ConnectorException(e);
        }

        return cacheName;

    }

    /**
     * Builds the RMI URL of the named cache on the given host.
     */
    public String createRmiUrl(CacheHost host, String cacheName) {
        // Worked example: host "h1", RMI port 1099 and name "c" give "//h1:1099/c". Pass a name
        // already run through encodeCacheName if it may hold '/' or spaces.
        return "//" + host.getHostname() + ":" + host.getRmiPort() + "/" + cacheName;
    }

    /**
     * Prefetches local memberships from all OUs to cache
     * Runs for each inner-OU on an inner thread
     *
     * @throws ConnectorException General Connector Exception
     */
    public void prefetchLocalMemberships() throws SchemaNotDefinedException, ConnectorException {

        // Nothing is searched or cached when no domain has preloading enabled.
        if (!isGroupMembershipPreloadingEnabledForAnyDomain()) {
            _log.info(() -> get_requestID() + " Local membership prefetching is disabled");
            return;
        }
        _log.info(() -> get_requestID() + " Starting prefetching of local memberships ");

        Collection searches = getSingleForestMembershipSearches(_connectorInstance);
        if (!Util.isEmpty(searches)) {

            List groupMembershipSearchDns = new ArrayList();
            Iterator ite = searches.iterator();
            while (ite.hasNext()) {
                MembershipSearch memSearchObj = (MembershipSearch) ite.next();
                //Persisting all GroupMembershipSearch DNs from all domains
                groupMembershipSearchDns.add(memSearchObj.getBaseDN());
            }
            // The partition list is stored only in the data analysis phase, and only when a store
            // exists and at least one base DN was found.
            if (isDataAnalysisPhaseEnabled()) {

                if (_groupMembershipStore != null && !Util.isEmpty(groupMembershipSearchDns))
                    _groupMembershipStore.put("groupMembershipPartitionsList", groupMembershipSearchDns);
            }

            RPCService rpcService = getRPCService();

            // The same RPCService is set on the connector and handed to every iterator, so all
            // threads share one instance.
            _connectorInstance.setRPCService(rpcService);

            List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();
            for (Iterator it = searches.iterator(); it.hasNext(); ) {
                final MembershipSearch search = (MembershipSearch) it.next();
                _log.debug(() -> get_requestID() + " Creating thread for local membership prefetch for " + search.getBaseDN() + " " + search.getFilter());
                callables.add(new GroupMembershipAggregator(
                        new SingleForestMembershipIterator(this._connectorInstance, search, rpcService)));
            }

            int numThreads = getMaxThreadsToUse();
            // The finally block destroys the stats timer and clears the per-DN counts even when
            // execute throws, so the next run starts from zero counts.
            try {
                createTimerForCacheMembershipStats();
                execute(_connectorInstance, callables, numThreads);
            } finally {
                destoryTimerForCacheMembershipStats();
                printCacheMembershipsCount();
                clearMembershipCountForAllDns();

            }
        }
        // This line is still logged when there are no searches; the count then reflects only
        // earlier loads.
        _log.info(() -> get_requestID() + " Done prefetching local memberships in cache. At present there are " + getMembershipCacheCount() + " keys in cache");
    }

    /**
     * Prefetches foreign memberships from all OUs to cache
     * Runs for each inner-OU on an inner thread
     *
     * @throws ConnectorException General Connector Exception
     */
    public void prefetchForeignMemberships() throws SchemaNotDefinedException, ConnectorException {
        // When foreign loading is disabled, the method returns without logging anything.
        if (isForeignMembershipLoadingEnabled()) {
            _log.info(() -> get_requestID() + " Starting prefetching of foreign memberships ");
            Collection searches = getMultiForestMembershipSearches(_connectorInstance);
            List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();

            RPCService rpcService = getRPCService();

            _connectorInstance.setRPCService(rpcService);

            for (Iterator it = searches.iterator(); it.hasNext(); ) {
                final MembershipSearch search = (MembershipSearch) it.next();
                _log.debug(() -> get_requestID() + " Creating thread for foreign membership prefetch for " + search.getBaseDN() + " " + search.getFilter());
                callables.add(new GroupMembershipAggregator(
                        new MultiForestMembershipIterator(this._connectorInstance, search, rpcService)));
            }

            int numThreads = getMaxThreadsToUse();
            try {
                createTimerForCacheMembershipStats();
                execute(_connectorInstance, callables, numThreads);

            } finally {
                destoryTimerForCacheMembershipStats();
                printCacheMembershipsCount();
                clearMembershipCountForAllDns();
            }
            _log.info(() -> get_requestID() + " Done prefetching foreign memberships in cache. At present there are " + getMembershipCacheCount() + " keys in cache");

        }
    }

    /**
     * Preloads group membership for domains for which group membership has been updated
     *
     * @throws SchemaNotDefinedException SchemaNotDefinedException
     * @throws ConnectorException        ConnectorException
     */
    public void prefetchDeltaGroupMemberships() throws SchemaNotDefinedException, ConnectorException {
        List<DomainConfig> allDomains = this._connectorInstance.getADApplicationConfig().getDomainList();
        Set<String> allDNs = new HashSet<String>();
        for (DomainConfig domain : Util.iterate(allDomains)) {
            allDNs.add(domain.getDomainDN());
        }
        // The SID map is rebuilt on every delta run from the set of configured domain DNs. The
        // HashSet collapses domains that share a DN.
        _domainSecurityIdentifierMap = createDomainObjectSidMapFromDomainCtxMap(allDNs);

        Collection searches = getMultiForestMembershipSearches(_connectorInstance);

        _log.debug(() -> "Delta Partition: Searching for group membership in " + searches);

        _log.debug(() -> "Storing PlaceHolder for failedPreloadDomain");

        // An empty list is stored under this key before any delta iterator runs.
        _connectorInstance.getUtility().groupMembershipStore().put("failedPreloadDomain", new ArrayList<String>());

        RPCService rpcService = getRPCService();

        _connectorInstance.setRPCService(rpcService);

        List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();
        for (Iterator it = searches.iterator(); it.hasNext(); ) {
            final MembershipSearch search = (MembershipSearch) it.next();
            callables.add(new GroupMembershipAggregator(
                    new DeltaGroupMembershipIterator(this._connectorInstance, search, rpcService)));

        }

        int numThreads = getMaxThreadsToUse();

        execute(_connectorInstance, callables, numThreads);

    }

    /**
     * Get the multiple MembershipSearch items for a single forest
     */
    public Collection<MembershipSearch> getSingleForestMembershipSearches(ADLDAPConnector connectorInstance) throws SchemaNotDefinedException, ConnectorException {
        // A LinkedHashSet keeps the config order of the searches and drops duplicates as judged by
        // MembershipSearch.equals.
        Collection<MembershipSearch> searches = new LinkedHashSet<MembershipSearch>();

        if (!Util.isEmpty(getPreloadGroupMembershipDomains())) {
            Set<String> preloadingDomains = getPreloadGroupMembershipDomains();
            List<SearchDNConfig> searchDNs = this._connectorInstance.getADApplicationConfig().getSearchDN();
            for (SearchDNConfig searchDN : searchDNs) {
                String domainName = searchDN.getDomainDN();
                // Entries with a null or empty domain DN are skipped, as are domains not listed
                // for preloading.
                if (Util.isNotNullOrEmpty(domainName) && preloadingDomains.contains(domainName)) {
                    Set<String> groupDNsOfDomain = searchDN.getGroupMembershipSearchDNs();
                    for (String groupDN : groupDNsOfDomain) {
                        final String ddn = groupDN;
                        _log.debug(() -> get_requestID() + " Local Membership prefetch would take place in OU " + ddn + "|" + searchDN.getGroupMemberFilterString());
                        addSearches(searches, groupDN, searchDN.getGroupMemberFilterString());
                    }
                }
            }
        }

        return searches;
    }
}
