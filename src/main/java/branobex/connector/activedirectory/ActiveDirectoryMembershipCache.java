/*
 * Wraps the shared membership cache base class for the Active Directory connector, adding factory
 * methods, key lookups and storage of per-partition forest statistics. The newInstance variants
 * pass true as the initial-creation flag, and existingInstance passes false. destroyInstance tears
 * down a named cache only when a cache manager is found for that name. Values enter the cache
 * through addParitionStatistics, keyed by partition name.
 */
package branobex.connector.activedirectory;

import connector.common.cache.CacheHost;
import connector.common.cache.MembershipCache;

import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;

public class ActiveDirectoryMembershipCache extends MembershipCache {
    public static ActiveDirectoryMembershipCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts,
                                                             int rmiPort, int remoteObjectPort)
            throws Exception {
        // Delegates with a maxElementsInMemory of -1, the same value existingInstance passes.
        return newInstance(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1);
    }


    public static ActiveDirectoryMembershipCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts,
                                                             int rmiPort, int remoteObjectPort, int maxElementsInMemory)
            throws Exception {
        return new ActiveDirectoryMembershipCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort,
                remoteObjectPort, maxElementsInMemory, true);
    }

    public static ActiveDirectoryMembershipCache existingInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts,
                                                                  int rmiPort, int remoteObjectPort)
            throws Exception {
        return new ActiveDirectoryMembershipCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort,
                remoteObjectPort, -1, false);
    }

    /**
     * Destroys the named cache if a cache manager exists for it.
     *
     * @throws ConnectorException
     */
    public static void destroyInstance(String cacheName)
            throws ConnectorException {
        if (getCacheManager(cacheName) != null) {
            ActiveDirectoryMembershipCache cache = null;
            try {
                // The name-only constructor is used here just to reach destroy on the named cache.
                // Any construction failure is wrapped in ConnectorException, so callers only
                // handle that checked type.
                cache = new ActiveDirectoryMembershipCache(cacheName);
            } catch (Exception ex) {
                throw new ConnectorException(ex);
            }
            cache.destroy();
        }
    }

    protected ActiveDirectoryMembershipCache(String cacheName) throws Exception {
        super(cacheName);
    }

    public ActiveDirectoryMembershipCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort)
            throws Exception {
        super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort);
    }

    public ActiveDirectoryMembershipCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort,
                                          int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation)
            throws Exception {
        super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, isInitialCreation);
    }

    // The servers object is expected to already hold the list of cache hosts.
    @Override
    protected List<CacheHost> toCacheHost(Object servers, int rmiPort, int remoteObjectPort) {
        // Generic types are erased, so this cast checks only that servers is a List. A non-List
        // argument throws ClassCastException, while wrong element types surface only when the
        // entries are used.
        return (List<CacheHost>) servers;
    }

    @Override
    public String toString() {
        // When no underlying cache is set, this falls back to the inherited text instead of
        // dereferencing null.
        if (null != getCache()) {
            return "Cache Size : " + getCache().getSize();
        }

        return super.toString();
    }

    public boolean contains(String key) {

        // Presence is judged through get, so a key whose stored value is null counts as absent.
        if (null != get(key)) {
            return true;
        }
        return false;
    }

    public boolean contains(Object key) {

        if (null != get(key)) {
            return true;
        }
        return false;
    }

    public void addParitionStatistics(String partitionName, Map<String, ForestStats> forestStatsMap)
            throws ConnectorException {
        // The whole forest-stats map is stored as one value under the partition name, so a later
        // get with that name returns the map.
        put(partitionName, forestStatsMap);
    }
}
