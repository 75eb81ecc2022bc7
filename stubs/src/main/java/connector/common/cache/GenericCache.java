// Stand-in for the connectors' shared library: the common interface of the connector caches.
package connector.common.cache;

import java.util.List;

import branobex.connector.ConnectorException;

/** A named key/value store that one aggregation fills and later partitions read. */
public interface GenericCache {

    void put(String key, Object value);

    /** Marks the cache as completely filled. */
    void putCompletionKey();

    /** The value under the key, or null. */
    Object get(String key);

    /** The keys of the entries (a copy the caller may change). */
    List<String> getKeys();

    /** True when the cache holds all its data and may be read. */
    boolean isReplicated();

    /** Brings this copy of the cache up to date with the others. */
    void replicate() throws ConnectorException;

    /** Removes the cache and its entries. */
    void destroy();
}
