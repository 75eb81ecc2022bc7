package branobex.connector.activedirectory;

import connector.common.cache.CacheHost;
import connector.common.cache.GenericCache;

import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;

/**
 * Interface class for all Active Directory distributed membership caches
 */
public interface ADMembershipCache extends GenericCache {
	
	/**
	 * AD specific cache parameters determined from connector configuration
	 */
	public static final String AD_CACHE_NAME = "ad_cache_name";
	/**
	 * These constants are the keys read from the connector configuration. Their string values,
	 * spelling included, must match the stored setting names, so change a value only together with
	 * the configuration.
	 */
	public static final String AD_CACHE_SOCKET_TIMEOUT_MILIS = "ad_cache_socket_timeout_milis";
	public static final String AD_CACHE_HOSTS = "ad_cache_hosts";
	public static final String AD_CACHE_RMI_PORT = "ad_cache_rmi_port";
	public static final String AD_CACHE_REMOTE_OBJECT_PORT = "ad_cache_remote_object_port";
	public static final String AD_CACHE_MAX_ELEMENTS_IN_MEMORY = "ad_cache_max_elements_in_memory";
	public static final String AD_CACHE_IS_INITIAL_CREATION = "ad_cache_is_initial_creation";
	/**
	 * Unlike the keys above, these two carry no ad_cache_ prefix, so the key string does not
	 * follow the constant name.
	 */
	public static final String AD_CACHE_USE_IN_MEMORY = "preloadEntitlements";
	public static final String AD_CACHE_ENABLE_CACHE = "enableCache";

	
	/**
	 * Add a single entitlement value to given user cache entry.
	 * 
	 * @param user User who has the entitlement
	 * @param membership Entitlement that user is being added to
	 */
	public void addMembershipForUser(Object user, Object membership);
	
	/**
	 * Add a single entitlement value to given user cache entry.
	 * 
	 * @param user User who has the entitlement
	 * @param membership Entitlement that user is being added to
	 */
	public void addMembershipForUser(String user, String membership);
	
	
	/**
	 * Add multiple entitlement values to a user.
	 * 
	 * @param user UID
	 * @param entList List of entitlement names
	 */
	public void addMembershipsForUser(Object user, List<Object> entList);

	/**
	 * Add multiple entitlement values to a user.
	 * 
	 * @param user UID
	 * @param entList List of entitlement names
	 */
	public void addMembershipsForUser(String user, List<String> entList);

	
	/**
	 * Retrieve all entitlement values for user ID
	 * 
	 * @param user UID
	 * 
	 * @return List of entitlement names
	 */
	public List<Object> getMembershipsForUser(Object user);
	
	/**
	 * Retrieve all entitlement values for user ID
	 * 
	 * @param user UID
	 * 
	 * @return List of entitlement names
	 */
	public List<String> getMembershipsForUser(String user);

	
	/**
	 * Remove a single entitlement value from a user 
	 * 
	 * @param user UID
	 * @param membership Entitlement to be removed
	 */
	public void removeMembershipForUser(Object user, Object membership);
	
	/**
	 * Remove a single entitlement value from a user 
	 * 
	 * @param user UID
	 * @param membership Entitlement to be removed
	 */
	public void removeMembershipForUser(String user, String membership);

	
	/**
	 * Clear all entitlements for a given user ID
	 * 
	 * @param user UID to have entitlements cleared
	 */
	public void removeMembershipsForUser(Object user);
	
	/**
	 * Clear all entitlements for a given user ID
	 * 
	 * @param user UID to have entitlements cleared
	 */
	public void removeMembershipsForUser(String user);


	/**
	 * Return a list of remote cache hosts
	 * @return List of remote hosts for shared entitlement cache
	 */
	public List<CacheHost> getRemoteCacheHosts();
	
	/**
	 * Get information on the local cache host.
	 * @return The local cache host
	 */
	public CacheHost getLocalCacheHost();

	public void disableNotifications();

	public void enableNotifications();
	
	public Object get(Object object);

	public void remove(Object object);

	/**
	 * A String argument binds to contains(String) at compile time, and only a value typed as
	 * Object reaches contains(Object). The same holds for the String and Object overloads above.
	 */
	public boolean contains(String name);

	public boolean contains(Object username);
	
	public ADMembershipCache getCache();
	
	public void addParitionStatistics(String forestName, Map<String, ForestStats> forestStatsMap) throws ConnectorException;
 }
