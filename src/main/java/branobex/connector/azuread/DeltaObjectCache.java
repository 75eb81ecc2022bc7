package branobex.connector.azuread;

import connector.common.cache.DistributedCache;
import connector.common.logging.ConnectorLogger;

import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;

/**
 * <p>Distributed cache holding the IDs of changed and deleted objects for delta processing.</p>
 */
public class DeltaObjectCache extends DistributedCache {

    private static final ConnectorLogger _log = ConnectorLogger.getLogger(DeltaObjectCache.class); // logger


    /**
     * Creates an instance with Ehcache replication, or accesses an existing instance's state
     * with or without replicating.
     * @param socketTimeoutMillis TCP socket read timeout during replication,  if specified (zero means block forever)
     * @param cacheName           Name of the cache
     * @param cacheHosts          Hostnames or IP address. The cache will be configured to discover
     *                            and replicate to the IP addresses for all non-loopback non-link-local interfaces on
     *                            each host specified.
     * @param rmiPort             Port for first RMI listener
     * @param remoteObjectPort    RMI port for distributed object service
     * @param maxElementsInMemory The maximum objects to be cached, or -1 to remove
     *                            the constraint; if no constraint, all cached objects are replicated
     * @param isInitialCreation   true if invoked from the newInstance method (true means we should replicate,
     *                            false means instance already exists)
     * @throws Exception on error creating instance
     */
    public DeltaObjectCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation) throws Exception {
        super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, isInitialCreation);
    }

    /**
     * Creates new instance
     *
     * @param socketTimeoutMillis TCP socket read timeout during replication,  if specified (zero means block forever)
     * @param cacheName           Name of the cache
     * @param cacheHosts          Hostnames or IP address. The cache will be configured to discover
     *                            and replicate to the IP addresses for all non-loopback non-link-local interfaces on
     *                            each host specified.
     * @param rmiPort             Port for first RMI listener
     * @param remoteObjectPort    RMI port for distributed object service
     * @return new DeltaObjectCache instance
     * @throws ConnectorException on error creating instance
     */
    public static DeltaObjectCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort)
            throws ConnectorException {
        // This overload always uses -1, meaning no element limit, so all cached objects replicate.
        return newInstance(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1);
    }

    /**
     * Creates new instance and starts replication
     *
     * @param socketTimeoutMillis TCP socket read timeout during replication,  if specified (zero means block forever)
     * @param cacheName           Name of the cache
     * @param cacheHosts          Hostnames or IP address. The cache will be configured to discover
     *                            and replicate to the IP addresses for all non-loopback non-link-local interfaces on
     *                            each host specified.
     * @param rmiPort             Port for first RMI listener
     * @param remoteObjectPort    RMI port for distributed object service
     * @param maxElementsInMemory The maximum objects to be cached, or -1 to remove
     *                            the constraint; if no constraint, all cached objects are replicated
     * @return new DeltaObjectCache instance
     * @throws ConnectorException on error creating instance
     */
    public static DeltaObjectCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort, int maxElementsInMemory)
            throws ConnectorException {
        try {
            // True marks initial creation, which tells the base class to start replication.
            return new DeltaObjectCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, true);
        } catch (Exception e) {
            // Any construction failure, checked or unchecked, reaches callers as a
            // ConnectorException.
            throw new ConnectorException(e);
        }
    }

    /**
     * Returns an existing DeltaObjectCache instance, replicates if needed
     * @param socketTimeoutMillis TCP socket read timeout during replication,  if specified (zero means block forever)
     * @param cacheName           Name of the cache
     * @param cacheHosts          Hostnames or IP address. The cache will be configured to discover
     *                            and replicate to the IP addresses for all non-loopback non-link-local interfaces on
     *                            each host specified.
     * @param rmiPort             Port for first RMI listener
     * @param remoteObjectPort    RMI port for distributed object service
     * @return existing DeltaObjectCache instance
     * @throws ConnectorException on error creating instance
     */
    public static DeltaObjectCache existingInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort)
            throws ConnectorException {
        DeltaObjectCache instance;
        try {
            // Passing -1 removes the element limit, so every cached object is replicated, and
            // false marks this as attaching to a cache that already exists rather than creating
            // it.
            instance = new DeltaObjectCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1, false);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        // Replication runs only when the stored counts do not match, so an instance whose
        // total-size entry agrees with its ID sets is returned without copying data again.
        if (!instance.isReplicated()) {
            try {
                instance.replicate();
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
        }
        return instance;
    }


    /**
     * Specifies whether replication has happened. This prevents blocked reads -- no
     * effort is made to replicate the data.
     * @return true if the stored total size equals the number of changed and deleted object IDs plus two
     */
    @Override
    public boolean isReplicated() {
        // Stays false when the total-size entry is absent, so a cache that never recorded its
        // total is treated as not yet replicated.
        boolean isReplicated = false;
        final Cache cache = getCache();
        // The check reads only local entries and makes no remote call, so it cannot block on a
        // read.
        Element cacheTotalSizeElement = cache.get("Cache.TotalSizeKey");
        if (null != cacheTotalSizeElement) {
            long changedObjIDsListSize = 0;
            long deletedObjectIDsListSize = 0;

            // A missing key and a key holding a null value both count as zero IDs.
            if (cache.get(AzureADConnector.CHANGED_OBJECT_ID) != null) {
                Element changedObjIDs = cache.get(AzureADConnector.CHANGED_OBJECT_ID);
                if (changedObjIDs.getValue() != null) {
                    Set<String> changedObjIDsList = (Set<String>) changedObjIDs.getValue();
                    changedObjIDsListSize = changedObjIDsList.size();
                }
            }

            // Deleted IDs follow the same rule as changed IDs: absent or null counts as zero.
            if (cache.get(AzureADConnector.DELETED_OBJECT_ID) != null) {
                Element deletedObjectIDs = cache.get(AzureADConnector.DELETED_OBJECT_ID);
                if (deletedObjectIDs.getValue() != null) {
                    Set<String> deletedObjectIDsList = (Set<String>) deletedObjectIDs.getValue();
                    deletedObjectIDsListSize = deletedObjectIDsList.size();
                }
            }

            // The stored total must be an Integer; it widens to long for the comparison below. For
            // example, with 3 changed and 1 deleted ID, a stored total of 6 reports replicated,
            // and any other value does not.
            int size = ((Integer) cacheTotalSizeElement.getValue());
            // the two ID sets are counted together with two further entries
            isReplicated = size == changedObjIDsListSize + deletedObjectIDsListSize + 2;
            _log.debug(() -> "Cache.TotalSizeKey = " + size + " and cache current size = ");
        } else {
            _log.debug(() -> "cacheTotalSizeElement is null - cache size = " + cache.getSize());
        }

        return isReplicated;
    }
}
