/*
 * Keeps named key/value maps in one static, lazily created, synchronized registry, so instances
 * built with the same name share one backing map. getNewInstance registers a fresh map under the
 * name and refuses only when a non-empty map is already there. getExistingInstance just looks the
 * name up. put, get, remove and getKeys work on that shared map, and destroy empties it and drops
 * its name from the registry.
 */
package branobex.connector.azuread;

import connector.common.cache.GenericCache;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.tools.Util;

/**
 * In-memory cache kept in a static, JVM-wide map of named caches.
 */
public class LocalObjectsCache implements GenericCache {

    private static final ConnectorLogger    _log = ConnectorLogger.getLogger(LocalObjectsCache.class);
    
    private LocalObjectsCache(String cacheName) {
        _cache = null;
        _cacheName = cacheName;
    }

    private LocalObjectsCache(String cacheName, boolean createFlag) throws ConnectorException {
        this(cacheName);
       
        getCacheManager();
        if(createFlag == true) {
            // Locking the registry makes the existence check and the registration one step, so two
            // creators with the same name cannot both pass the check.
            synchronized(_cacheManager) {
                //If this is being created, it should not exist already in the cache manager
                Map existingCache = _cacheManager.get(cacheName);
                String msg = "";
                
                if(null != existingCache) {
                    // An existing but empty map is replaced, and instances already holding it keep
                    // writing to the old map, which later lookups no longer see.
                    if(existingCache.size() > 0) {
                        //only if there is data in it, we want to throw a new exception
                        msg = "Cache already exists with data for '" + cacheName + "'";
                        throw new ConnectorException(msg);                    
                    }
                }
                
                _cache = new HashMap();
                _cacheManager.put(cacheName, _cache);
            }
        }
        else {
            // When the name is not registered, _cache stays null and any later put, get, remove or
            // getKeys call on this instance throws NullPointerException.
            _cache = getCacheFromManager(_cacheName);
        }
    }

    public static LocalObjectsCache getNewInstance(String cacheName) throws ConnectorException {
        return new LocalObjectsCache(cacheName, true);
    }
    
    public static LocalObjectsCache getExistingInstance(String cacheName) throws ConnectorException {
        return new LocalObjectsCache(cacheName, false);
    }
    private Map getCacheFromManager (String cacheName) {
        Map cache = null;
        
        if(!(Util.isEmpty(_cacheManager))) {
            cache = _cacheManager.get(cacheName);
        }
                
        return cache;
    }

    private Map<String, Map> getCacheManager() {
        synchronized(LocalObjectsCache.class) {
            if(_cacheManager == null) {
                _cacheManager = Collections.synchronizedMap(new HashMap<String, Map>());
            }
        }
        
        return _cacheManager;
    }



    public void put(String keyName, Object val) {
        _cache.put(keyName,val);
    }
    
    //No completion indicator is kept for the local cache
    public void putCompletionKey() {        
    }

    public Object get(String keyName) {
        return _cache.get(keyName);
    }

    public void remove(String key) {
        _cache.remove(key);
    }

    public List<String> getKeys() {
        // Copies the keys, so the returned list does not follow later changes to the cache.
        return new ArrayList<String>(_cache.keySet());
    }

    public boolean isReplicated() {
        return true;
    }

    public void replicate() throws ConnectorException {
    }

    public void destroy() {
        _cache.clear();
        // Once the name is removed, getNewInstance can register it again, and other instances
        // sharing the map see it empty.
        _cacheManager.remove(_cacheName);
        _cache = null;
    }

    private  String _cacheName;
    private  Map _cache;
    private static  Map<String, Map> _cacheManager = null;
}
