// Stand-in for the connectors' shared library: the distributed cache holding group memberships.
package connector.common.cache;

import net.sf.ehcache.Element;

/** A distributed cache keyed by member; see DistributedCache for how it is stored. */
public class MembershipCache extends DistributedCache {

    /** Opens the cache already stored under the name, if any (used to destroy it). */
    protected MembershipCache(String cacheName) throws Exception {
        super(cacheName);
    }

    /** Starts a new cache without an entry limit. */
    public MembershipCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort,
            int remoteObjectPort) throws Exception {
        super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1, true);
    }

    public MembershipCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort,
            int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation) throws Exception {
        super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory,
                isInitialCreation);
    }

    /** The value under the key, or null. */
    public Object get(Object key) {
        Element element = getCache().get(key);
        return element == null ? null : element.getObjectValue();
    }
}
