/*
 * Creates, reopens and destroys the membership stores of the AD connector. A distributed store
 * wraps an ActiveDirectoryMembershipCache, and an in-memory store is registered in a static map
 * under its cache name. Both extend MembershipStore, which builds every membership operation from
 * the read, write and delete methods of each store kind, and keeps a list of memberships under
 * each user key. getADMembershipCache starts a store, existingInstance reopens it by name and
 * destroyInstance drops it. Every entry point needs a non-empty cache name in the options, and
 * numeric options fall back to -1 when absent.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.cache.CacheHost;
import connector.common.logging.ConnectorLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import branobex.connector.ConnectorException;

/**
 * Creates, opens and destroys the group membership stores of the AD connector: a distributed
 * store (an ActiveDirectoryMembershipCache shared by the hosts of the cluster) or an in-memory
 * store of this JVM. Both are kept under the cache name given in the options ("ad_cache_name"),
 * so a later existingInstance with the same name finds the same entries.
 */
public class ADCacheFactory {

    private static final ConnectorLogger _log = ConnectorLogger.getLogger(ADCacheFactory.class);

    /**
     * The factory compares against CACHE_TYPE_DISTRIBUTED only, so CACHE_TYPE_IN_MEMORY and a null
     * type both give the in-memory store.
     */
    public enum CacheType {
        CACHE_TYPE_IN_MEMORY,
        CACHE_TYPE_DISTRIBUTED
    }

    /** The in-memory stores of this JVM, by cache name. */
    private static final Map<String, InMemoryMembershipCache> IN_MEMORY_CACHES = new ConcurrentHashMap<>();

    /**
     * All members are static, so the class is never instantiated.
     */
    private ADCacheFactory() {
    }

    /** Starts a new, empty store under the name in the options, replacing any there. */
    public static ADMembershipCache getADMembershipCache(Map<String, Object> cacheOptions, CacheType cacheType)
            throws ConnectorException {
        // The name is checked first, so missing options fail before any store is created or
        // opened.
        String cacheName = getCacheName(cacheOptions);
        if (CacheType.CACHE_TYPE_DISTRIBUTED == cacheType) {
            try {
                // The RMI port option is read twice: once for the shared cache itself and once
                // more for the wrapper, which needs it only to describe the local cache host. Host
                // options are passed through as stored, unconverted.
                return new DistributedMembershipCache(ActiveDirectoryMembershipCache.newInstance(
                        getInt(cacheOptions, ADMembershipCache.AD_CACHE_SOCKET_TIMEOUT_MILIS, -1), cacheName,
                        cacheOptions.get(ADMembershipCache.AD_CACHE_HOSTS),
                        getInt(cacheOptions, ADMembershipCache.AD_CACHE_RMI_PORT, -1),
                        getInt(cacheOptions, ADMembershipCache.AD_CACHE_REMOTE_OBJECT_PORT, -1),
                        getInt(cacheOptions, ADMembershipCache.AD_CACHE_MAX_ELEMENTS_IN_MEMORY, -1)),
                        getInt(cacheOptions, ADMembershipCache.AD_CACHE_RMI_PORT, -1));
            } catch (Exception e) {
                // Any failure, runtime ones included, becomes a ConnectorException that carries
                // the cache name and the cause.
                throw new ConnectorException("Failed to create distributed cache " + cacheName + ": " + e.getMessage(), e);
            }
        }
        // A new store is always built here, even when one is already registered under the name.
        InMemoryMembershipCache cache = new InMemoryMembershipCache(cacheName);
        // Replacing the map entry does not destroy the earlier store; holders of it keep using it,
        // and its later destroy leaves this new one registered, because it removes only by name
        // and instance together.
        IN_MEMORY_CACHES.put(cacheName, cache);
        return cache;
    }

    /** Opens the store already kept under the name in the options (an empty one when none is). */
    public static ADMembershipCache existingInstance(Map<String, Object> cacheOptions, CacheType cacheType)
            throws ConnectorException {
        String cacheName = getCacheName(cacheOptions);
        if (CacheType.CACHE_TYPE_DISTRIBUTED == cacheType) {
            try {
                // Unlike newInstance, opening an existing distributed cache passes no maximum
                // element count.
                return new DistributedMembershipCache(ActiveDirectoryMembershipCache.existingInstance(
                        getInt(cacheOptions, ADMembershipCache.AD_CACHE_SOCKET_TIMEOUT_MILIS, -1), cacheName,
                        cacheOptions.get(ADMembershipCache.AD_CACHE_HOSTS),
                        getInt(cacheOptions, ADMembershipCache.AD_CACHE_RMI_PORT, -1),
                        getInt(cacheOptions, ADMembershipCache.AD_CACHE_REMOTE_OBJECT_PORT, -1)),
                        getInt(cacheOptions, ADMembershipCache.AD_CACHE_RMI_PORT, -1));
            } catch (Exception e) {
                throw new ConnectorException("Failed to open distributed cache " + cacheName + ": " + e.getMessage(), e);
            }
        }
        // computeIfAbsent registers an empty store atomically when the name is unknown, so
        // concurrent callers of the same name get one shared instance.
        return IN_MEMORY_CACHES.computeIfAbsent(cacheName, InMemoryMembershipCache::new);
    }

    public static void destroyInstance(String cacheName, CacheType cacheType) throws ConnectorException {
        if (CacheType.CACHE_TYPE_DISTRIBUTED == cacheType) {
            // The distributed store is destroyed by name alone; no wrapper needs to be open.
            ActiveDirectoryMembershipCache.destroyInstance(cacheName);
        } else {
            // The store is unregistered before its destroy runs, so destroy's own conditional
            // removal finds nothing left to remove.
            InMemoryMembershipCache cache = IN_MEMORY_CACHES.remove(cacheName);
            if (null != cache) {
                cache.destroy();
            }
        }
        // Reached only when the destroy above returned normally.
        _log.debug(() -> "Destroyed membership cache " + cacheName);
    }

    private static String getCacheName(Map<String, Object> cacheOptions) throws ConnectorException {
        // Null options, an absent name and an empty name all end in the exception below.
        String cacheName = null == cacheOptions ? null : Util.otos(cacheOptions.get(ADMembershipCache.AD_CACHE_NAME));
        if (Util.isNullOrEmpty(cacheName)) {
            throw new ConnectorException("No cache name (" + ADMembershipCache.AD_CACHE_NAME + ") given");
        }
        return cacheName;
    }

    /**
     * getCacheName runs before this in both factory methods, so the options map is never null by
     * the time it is read here.
     */
    private static int getInt(Map<String, Object> cacheOptions, String key, int defaultValue) {
        Object value = cacheOptions.get(key);
        // A present value goes through Util.otoi whatever its type; only an absent key gives the
        // default.
        return null == value ? defaultValue : Util.otoi(value);
    }

    /**
     * The membership operations over a key/value store: each user key holds the list of its
     * memberships. Updates are synchronized, since the preload threads add to the same users.
     */
    private abstract static class MembershipStore implements ADMembershipCache {

        /** The value under the key as stored, or null. */
        protected abstract Object read(String key);

        protected abstract void write(String key, Object value);

        protected abstract void delete(String key);

        @Override
        public Object get(String key) {
            return read(key);
        }

        @Override
        public Object get(Object key) {
            // Non-string keys are looked up by their toString form, so 42 and "42" name the same
            // entry.
            return null == key ? null : read(key.toString());
        }

        @Override
        public void put(String key, Object value) {
            write(key, value);
        }

        @Override
        public void remove(Object key) {
            if (null != key) {
                delete(key.toString());
            }
        }

        @Override
        public boolean contains(String name) {
            // An entry counts as present only when its stored value is non-null.
            return null != name && null != read(name);
        }

        @Override
        public boolean contains(Object name) {
            return null != name && null != read(name.toString());
        }

        /**
         * The read-copy-write below is synchronized on this store object, so it only excludes
         * callers that share this instance. For example, a stored single value "A" is copied to
         * [A], adding "B" writes [A, B], and adding "A" again writes [A] unchanged.
         */
        @Override
        public synchronized void addMembershipForUser(Object user, Object membership) {
            if (null == user || null == membership) {
                return;
            }
            List<Object> memberships = copy(read(user.toString()));
            if (!memberships.contains(membership)) {
                memberships.add(membership);
            }
            // The list is written back even when unchanged, and always as a new list, so no caller
            // ever holds the stored one.
            write(user.toString(), memberships);
        }

        @Override
        public void addMembershipForUser(String user, String membership) {
            // The casts select the Object overload; without them this method would call itself.
            addMembershipForUser((Object) user, (Object) membership);
        }

        @Override
        public synchronized void addMembershipsForUser(Object user, List<Object> entList) {
            // Null entries are skipped, and repeats inside entList are added once, because each
            // check sees what the loop already added.
            if (null == user || Util.isEmpty(entList)) {
                return;
            }
            List<Object> memberships = copy(read(user.toString()));
            for (Object membership : entList) {
                if (null != membership && !memberships.contains(membership)) {
                    memberships.add(membership);
                }
            }
            write(user.toString(), memberships);
        }

        @Override
        public void addMembershipsForUser(String user, List<String> entList) {
            // The strings are copied into a List<Object> so the Object overload can take them; a
            // null list stays null and makes that overload return at once.
            addMembershipsForUser((Object) user, null == entList ? null : new ArrayList<Object>(entList));
        }

        @Override
        public List<Object> getMembershipsForUser(Object user) {
            // A copy is returned so callers can't change the store. Null means the key was never
            // written, while an empty list means every membership was removed.
            Object value = null == user ? null : read(user.toString());
            return null == value ? null : copy(value);
        }

        @Override
        public List<String> getMembershipsForUser(String user) {
            Object value = null == user ? null : read(user);
            if (null == value) {
                return null;
            }
            List<String> memberships = new ArrayList<String>();
            for (Object membership : copy(value)) {
                // Each membership is converted with toString; null entries stay null.
                memberships.add(null == membership ? null : membership.toString());
            }
            return memberships;
        }

        @Override
        public synchronized void removeMembershipForUser(Object user, Object membership) {
            if (null == user) {
                return;
            }
            Object value = read(user.toString());
            if (null != value) {
                List<Object> memberships = copy(value);
                memberships.remove(membership);
                write(user.toString(), memberships);
            }
        }

        @Override
        public void removeMembershipForUser(String user, String membership) {
            removeMembershipForUser((Object) user, (Object) membership);
        }

        @Override
        public synchronized void removeMembershipsForUser(Object user) {
            // Drops the user's key entirely, unlike removing single memberships.
            if (null != user) {
                delete(user.toString());
            }
        }

        @Override
        public void removeMembershipsForUser(String user) {
            removeMembershipsForUser((Object) user);
        }

        @Override
        public ADMembershipCache getCache() {
            return this;
        }

        @Override
        public void disableNotifications() {
            // nothing listens to this store's updates
        }

        @Override
        public void enableNotifications() {
            // nothing listens to this store's updates
        }

        @Override
        public void addParitionStatistics(String forestName, Map<String, ForestStats> forestStatsMap)
                throws ConnectorException {
            // Forest statistics share the store with the users, keyed by forest name, so getKeys
            // also lists forest names.
            put(forestName, forestStatsMap);
        }

        /** A new list holding the stored memberships (a single value counts as one). */
        @SuppressWarnings("unchecked")
        private static List<Object> copy(Object value) {
            // Values stored outside this class may be single objects; copy turns them into a
            // one-element list, and an absent value into an empty list.
            List<Object> memberships = new ArrayList<Object>();
            if (value instanceof List) {
                memberships.addAll((List<Object>) value);
            } else if (null != value) {
                memberships.add(value);
            }
            return memberships;
        }

        /**
         * The host is named by this machine's host name, or by "localhost" when that name can't be
         * resolved.
         */
        protected static CacheHost localHost(int rmiPort) {
            try {
                return new CacheHost(InetAddress.getLocalHost().getHostName(), rmiPort);
            } catch (UnknownHostException e) {
                return new CacheHost("localhost", rmiPort);
            }
        }
    }

    /** A store of this JVM only; it is ready once the filling side has marked it complete. */
    private static class InMemoryMembershipCache extends MembershipStore {

        /**
         * The completion marker is an ordinary entry; getKeys hides it and isReplicated tests for
         * it.
         */
        private static final String COMPLETION_KEY = "ADCacheFactory.CompletionKey";

        private final String _cacheName;
        /**
         * ConcurrentHashMap rejects null keys and values, so read, write and delete guard nulls
         * themselves.
         */
        private final Map<String, Object> _entries = new ConcurrentHashMap<>();

        InMemoryMembershipCache(String cacheName) {
            _cacheName = cacheName;
        }

        @Override
        protected Object read(String key) {
            // The null check comes first because ConcurrentHashMap.get(null) throws.
            return null == key ? null : _entries.get(key);
        }

        @Override
        protected void write(String key, Object value) {
            if (null != key) {
                // Writing null removes the key, since the map can't hold a null value.
                if (null == value) {
                    _entries.remove(key);
                } else {
                    _entries.put(key, value);
                }
            }
        }

        @Override
        protected void delete(String key) {
            // Callers in MembershipStore pass only non-null keys here.
            _entries.remove(key);
        }

        @Override
        public void putCompletionKey() {
            _entries.put(COMPLETION_KEY, Boolean.TRUE);
        }

        @Override
        public List<String> getKeys() {
            // The keys are copied so the marker can be removed from the result without touching
            // the store.
            List<String> keys = new ArrayList<String>(_entries.keySet());
            keys.remove(COMPLETION_KEY);
            return keys;
        }

        @Override
        public boolean isReplicated() {
            return _entries.containsKey(COMPLETION_KEY);
        }

        @Override
        public void replicate() {
            // a single JVM holds the only copy
        }

        @Override
        public void destroy() {
            // Entries are cleared first, so holders of this instance see an empty store even after
            // it is unregistered. The conditional removal leaves a newer store registered under
            // the same name in place.
            _entries.clear();
            IN_MEMORY_CACHES.remove(_cacheName, this);
        }

        @Override
        public List<CacheHost> getRemoteCacheHosts() {
            return new ArrayList<CacheHost>();
        }

        @Override
        public CacheHost getLocalCacheHost() {
            // An in-memory store has no RMI port, so the local host carries -1.
            return localHost(-1);
        }

        @Override
        public String toString() {
            return "In memory cache " + _cacheName + ", size : " + _entries.size();
        }
    }

    /** The membership operations over an ActiveDirectoryMembershipCache. */
    private static class DistributedMembershipCache extends MembershipStore {

        private final ActiveDirectoryMembershipCache _cache;
        /**
         * The port is kept only to build the local cache host.
         */
        private final int _rmiPort;

        DistributedMembershipCache(ActiveDirectoryMembershipCache cache, int rmiPort) {
            _cache = cache;
            _rmiPort = rmiPort;
        }

        @Override
        protected Object read(String key) {
            return null == key ? null : _cache.get(key);
        }

        @Override
        protected void write(String key, Object value) {
            if (null != key) {
                if (null == value) {
                    // A null value deletes the key instead of storing null.
                    delete(key);
                } else {
                    _cache.put(key, value);
                }
            }
        }

        @Override
        protected void delete(String key) {
            // The removal goes through the store returned by getCache, and is skipped when that
            // store is null.
            if (null != key && null != _cache.getCache()) {
                _cache.getCache().remove(key);
            }
        }

        @Override
        public void putCompletionKey() {
            _cache.putCompletionKey();
        }

        @Override
        public List<String> getKeys() {
            return _cache.getKeys();
        }

        @Override
        public boolean isReplicated() {
            return _cache.isReplicated();
        }

        @Override
        public void replicate() throws ConnectorException {
            _cache.replicate();
        }

        @Override
        public void destroy() {
            _cache.destroy();
        }

        @Override
        public List<CacheHost> getRemoteCacheHosts() {
            return _cache.getRemoteCacheHosts();
        }

        @Override
        public CacheHost getLocalCacheHost() {
            return localHost(_rmiPort);
        }

        @Override
        public String toString() {
            return _cache.toString();
        }
    }
}
