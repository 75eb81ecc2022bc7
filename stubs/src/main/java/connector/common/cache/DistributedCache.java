// Stand-in for the connectors' shared library: a named cache shared between the hosts of a cluster (ehcache).
package connector.common.cache;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import branobex.connector.ConnectorException;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

/**
 * A named ehcache store. This stand-in keeps every cache in memory in one cache manager of the
 * JVM, so all instances opened under one name, on any of the configured hosts, share the same
 * entries; nothing travels over RMI, and the socket timeout and ports are only recorded.
 */
public class DistributedCache implements GenericCache {

    /** Entry that putCompletionKey writes; it is not listed by getKeys. */
    private static final String COMPLETION_KEY = "DistributedCache.CompletionKey";

    private static CacheManager cacheManager;

    private final String cacheName;
    private final List<CacheHost> cacheHosts;
    private Cache cache;

    /** Opens the cache already stored under the name, if any (used to destroy it). */
    protected DistributedCache(String cacheName) throws Exception {
        this.cacheName = cacheName;
        this.cacheHosts = new ArrayList<>();
        this.cache = manager().getCache(cacheName);
    }

    /**
     * @param socketTimeoutMillis read timeout of replication (no replication runs in memory)
     * @param cacheHosts          the cluster's hosts, turned into CacheHost by toCacheHost
     * @param maxElementsInMemory most entries kept (the least recently used go first), or -1 for
     *                            no limit
     * @param isInitialCreation   true to start a new, empty cache under the name (replacing any
     *                            there), false to open the one there (an empty one when none is)
     */
    public DistributedCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort,
            int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation) throws Exception {
        this.cacheName = cacheName;
        this.cacheHosts = toCacheHost(cacheHosts, rmiPort, remoteObjectPort);
        synchronized (DistributedCache.class) {
            CacheManager manager = manager();
            if (isInitialCreation && manager.cacheExists(cacheName)) {
                manager.removeCache(cacheName);
            }
            if (!manager.cacheExists(cacheName)) {
                manager.addCache(new Cache(new CacheConfiguration(cacheName, Math.max(maxElementsInMemory, 0))
                        .eternal(true)));
            }
            this.cache = manager.getCache(cacheName);
        }
    }

    private static synchronized CacheManager manager() {
        if (cacheManager == null) {
            cacheManager = new CacheManager(new Configuration().name("connector-caches").updateCheck(false));
        }
        return cacheManager;
    }

    /** The cache manager holding the named cache, or null when no such cache exists. */
    protected static CacheManager getCacheManager(String cacheName) {
        CacheManager manager = manager();
        return manager.cacheExists(cacheName) ? manager : null;
    }

    /** Removes the named cache and its entries, if it exists. */
    public static void destroyInstance(String cacheName) throws ConnectorException {
        CacheManager manager = getCacheManager(cacheName);
        if (manager != null) {
            manager.removeCache(cacheName);
        }
    }

    /**
     * Turns the hosts handed to the constructor into CacheHost: a collection whose elements are
     * CacheHost, or host names that get the given ports (a negative remote object port meaning
     * none).
     */
    protected List<CacheHost> toCacheHost(Object servers, int rmiPort, int remoteObjectPort) {
        List<CacheHost> hosts = new ArrayList<>();
        if (servers == null) {
            return hosts;
        }
        if (!(servers instanceof Collection)) {
            throw new IllegalArgumentException("Cache hosts must be a list, not " + servers.getClass().getName());
        }
        for (Object server : (Collection<?>) servers) {
            hosts.add(server instanceof CacheHost ? (CacheHost) server
                    : new CacheHost(String.valueOf(server), rmiPort, remoteObjectPort < 0 ? null : remoteObjectPort));
        }
        return hosts;
    }

    /** The ehcache store behind this instance. */
    public Cache getCache() {
        return cache;
    }

    /** The configured hosts other than this one. */
    public List<CacheHost> getRemoteCacheHosts() {
        String localHost;
        try {
            localHost = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            localHost = "";
        }
        List<CacheHost> remoteHosts = new ArrayList<>();
        if (cacheHosts != null) {
            for (CacheHost host : cacheHosts) {
                if (host != null && !localHost.equalsIgnoreCase(host.getHostname())) {
                    remoteHosts.add(host);
                }
            }
        }
        return remoteHosts;
    }

    @Override
    public void put(String key, Object value) {
        cache.put(new Element(key, value));
    }

    @Override
    public void putCompletionKey() {
        cache.put(new Element(COMPLETION_KEY, Boolean.TRUE));
    }

    @Override
    public Object get(String key) {
        Element element = cache.get(key);
        return element == null ? null : element.getObjectValue();
    }

    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        for (Object key : cache.getKeys()) {
            if (!COMPLETION_KEY.equals(key)) {
                keys.add((String) key);
            }
        }
        return keys;
    }

    /** True once the filling side has called putCompletionKey. */
    @Override
    public boolean isReplicated() {
        return cache.isKeyInCache(COMPLETION_KEY);
    }

    /**
     * Takes up the shared store kept under this cache's name (in memory all hosts share it, so
     * this picks up a store started anew since this instance was opened).
     */
    @Override
    public void replicate() throws ConnectorException {
        synchronized (DistributedCache.class) {
            Cache shared = manager().getCache(cacheName);
            if (shared == null) {
                throw new ConnectorException("No cache named '" + cacheName + "' to replicate from");
            }
            cache = shared;
        }
    }

    @Override
    public void destroy() {
        synchronized (DistributedCache.class) {
            CacheManager manager = manager();
            if (manager.cacheExists(cacheName)) {
                manager.removeCache(cacheName);
            }
        }
    }

    @Override
    public String toString() {
        return "DistributedCache[" + cacheName + ", hosts " + cacheHosts + "]";
    }
}
