package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorLoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;

/**
 * This class is a helper class for Multi Forest AD connector
 */
public class ForestUtil
{

	/**
	 * Instance of the ADLDAPConnector to be able to access connector fields
	 * such preloading flags for partition process.
	 */
	private ADLDAPConnector _connectorInstance;
	
	/**
	 * List of Domains for which we need to preload the group membership during
	 * preloading. It is calculated as list of domain contexts in which we need
	 * to preload.
	 */
	Set<String> _preloadGroupMembershipDomains;

	/**
	 * Store holding the preloaded group memberships.
	 */
	private ADMembershipCache _groupMembershipStore;

	/**
	 * Mapping of domainDN to domain objectSID.
	 */
	private Map<String, String> _domainSecurityIdentifierMap;

	private static ConnectorLogger _log = ConnectorLoggerFactory.getLogger(
			ForestUtil.class);
	
	/**
     * applicationCacheType refers to application-wise cache type
     * this identifies the type of cache to use further
     */
    private ADCacheFactory.CacheType cacheTypeForApp;
	
	/**
	 * Flag indicating whether preloading is enabled or not. It is enabled only
	 * for multi forest applications with more than one configured domain, when
	 * group membership preloading is enabled for any domain or foreign
	 * membership loading is enabled.
     * 
     * @return true if preloading is enabled
     */
	public boolean isPreloadingEnabled()
    {
	    if (!_connectorInstance.isMultiForest())
	    {
	        return false;
	    }

	    // With one configured domain or none, local and foreign preloading are both skipped.
	    if (_connectorInstance != null 
	            && _connectorInstance.getADApplicationConfig() != null
				&& Util.size(_connectorInstance.getADApplicationConfig().getDomainList()) <= 1)
        {
            _log.info(()-> "Only one domain is configured in application, hence skipping all local and foreign membership preloading.");
            return false;
        }
    
	    return isGroupMembershipPreloadingEnabledForAnyDomain()
	            || isForeignMembershipLoadingEnabled();
    }

    /**
	 * @param domainContext
	 *            domainContext for which we need to check whether preloading is
	 *            enabled
	 * @return true if the group membership for the domain needs to be preloaded
	 */

	public boolean isGroupPreloadingEnabledFor(String domainContext)
    {
        // If group membership preloading is not enabled for any domain then return false
        if (!isGroupMembershipPreloadingEnabledForAnyDomain())
        {
            return false;
        }

        // Check if domain contained in list of domains for which we need to
        // preload group or not
        return _preloadGroupMembershipDomains.contains(domainContext);
    }

	/**
	 * Returns instance of the group membership store
	 * 
	 * @return the group membership store
	 */

	public ADMembershipCache groupMembershipStore()
    {
        return _groupMembershipStore;
    }

	/**
	 * This method will wait for the cache to get replicated. 
	 */
	public void waitForCacheToReplicate(Map<String, Object> options)
			throws ConnectorException
	{

		// If no EHCache is required or the in-memory cache is used then there
		// is no cache replication to wait for.
		if (!isEHCacheRequired() || ADUtil.shouldUseInMemoryCache(_connectorInstance))
		{
			return;
		}

		// Any timeout of zero or less is passed on as -1. A setting of 0 gives -1, while 5000
		// stays 5000.
		int socketTimeoutMillis = _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis") <= 0 ? -1 
				: _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis");
		// Get the cache port
		int cachePort = getCachePort();
        _log.debug(()-> "Using socketTimeoutMillis as " + socketTimeoutMillis
                + " , Cache port: " + cachePort);

		try
		{
		    Map<String, Object> cacheOptions = null;
		    // Only the distributed cache needs hosts and ports. Other cache types are looked up by
		    // the encoded application name alone.
		    if (cacheTypeForApp.equals(ADCacheFactory.CacheType.CACHE_TYPE_DISTRIBUTED)) 
		    {
		        cacheOptions = ADUtil.getCacheOptionsForDistributedCache(socketTimeoutMillis,
	                    encodeCacheName(getApplication().getName()),
	                    getCacheHosts(), getCachePort(),
	                    getRemoteObjectPort(), -1);
            }
		    else 
		    {
		        cacheOptions = new HashMap<String, Object>();
		        cacheOptions.put("ad_cache_name", encodeCacheName(getApplication().getName()));
            }
	        // The store is replaced by the existing cache instance, so later lookups read the
	        // replicated data.
	        _groupMembershipStore = ADCacheFactory
	                .existingInstance(cacheOptions, getCacheTypeForApp());
		}
		catch (Exception ex)
		{
			// Any failure while building options or finding the instance is wrapped, so callers
			// only handle ConnectorException.
			throw new ConnectorException(ex);
		}

		// Must run after the store is assigned above, since the wait takes that store.
		waitForGroupMembershipStoreReady(_groupMembershipStore, options);
		_log.info(() -> get_requestID() + " ["
				+ Thread.currentThread().getName() + "] Cache Replicated on "
				+ Util.getHostName());
	}

	/**
	 * Checks for membership phase when membership changes are identified for each DN
	 * 
	 * @param options
	 * @return true if the membership changes of every domain are replicated
	 */
	public boolean areAdditionalKeysReplicated(Map<String, Object> options)
	{
		// Starts true, so outside delta partitioned aggregation, or in any phase but "group",
		// nothing is checked and the keys count as replicated.
		boolean areAdditionalKeysReplicated = true;
		if (_connectorInstance.isDeltaPartitionedAggregation()
				&& getPhaseName(options).equals("group"))
		{
			List<DomainConfig> allDomains = _connectorInstance
					.getADApplicationConfig().getDomainList();
			for (DomainConfig domain : allDomains)
			{
				Set<String> usersWithMembershipChanges = (Set<String>) _connectorInstance
						.getValueForDomainName(domain.getDomainDN(),
								"UsersWithMemChanges");
				int usersWithMembershipChangesCount = Util
						.otoi(_connectorInstance.getValueForDomainName(
								domain.getDomainDN(),
								"UsersWithMemChangesCount"));
				// A domain counts as replicated when its stored set size equals the recorded
				// count, or when it has no set and the count is zero. The "&" folds every domain
				// into one result, so a single mismatch makes it false. For example, a set of 3
				// with count 3 passes, but a set of 3 with count 4 fails.
				areAdditionalKeysReplicated = areAdditionalKeysReplicated
						& (null != usersWithMembershipChanges
								&& usersWithMembershipChanges
										.size() == usersWithMembershipChangesCount
								||
                                 (null == usersWithMembershipChanges
                                 && 0 == usersWithMembershipChangesCount));
			}
		}
		return areAdditionalKeysReplicated;
	}
	
	/**
	 * Returns reference to phase name
	 * 
	 * @param options
	 * @return the phase name
	 */
	public String getPhaseName(Map<String, Object> options)
	{
		return _connectorInstance.getPhaseName(options);
	}
	
	/**
	 * Creates the _domainSecurityIdentifierMap map from domainDN to domainObjectSID
	 * for the given domains and the group membership only domains.
	 * 
	 * @param allLocalDomainDNList
	 * @param localGroupMembershipOnlyDNList
	 */

	public void populateGroupMembershipOnlyDomains(Set<String> allLocalDomainDNList, List<String> localGroupMembershipOnlyDNList) 
	{
		// Copying keeps the caller's set unchanged, and DNs present in both inputs are kept once.
		Set<String> allDomainDNList = new HashSet<String>(allLocalDomainDNList);
		allDomainDNList.addAll(localGroupMembershipOnlyDNList);
		// The map is rebuilt on every call and replaces any earlier mapping.
		_domainSecurityIdentifierMap =  createDomainObjectSidMapFromDomainCtxMap(allDomainDNList);
	}
	
	/**
	 * Function resolveUserIdentifier
	 * 
	 * Translates foreign objectSid to source domain userDN. 
     * 
     * @param obj
     *            the identifier in sourceDnServer objectSid value
     * @return The target DN value
     */

	public Object resolveUserIdentifier(Object obj)
    {
		// objectSid of the foreign user, used for logging
        String val = getForeignUserObjectSid(obj.toString());

        // obj is reused for the resolved identity, so the SID for logging has to be taken first.
        // When nothing resolves, null is returned and only a warning is logged.
        obj = getNativeIdentityForIdentity(obj.toString());
        if (null != obj) {
        	// The lambda needs an effectively final value, and obj is reassigned, so it is copied
        	// here.
        	Object loggingVal = obj;
            _log.debug(()->"Obtained nativeIdentity = [" + loggingVal
                    + "] for objectSid = [" + val + "]");
        } else {
            _log.warn(()->"Failed to get nativeIdentity for objectSid = " + val);
        }
        return obj;
	}
	
	/**
	 * Collects the memberships stored in the group membership store for the
	 * given objectSIDs.
	 * 
	 * @param objectSIDsinLifeTime
	 * @return the memberships, or null if none were found
	 */
	public List<String> getForeignMemberships(List<String> objectSIDsinLifeTime) throws ConnectorException
	{
	    List<String> memberShips = new ArrayList<String>();
		if (_groupMembershipStore == null)
		{
			//no foreign memberships
			return null;
		}
		for (String objectSID : Util.safeIterable(objectSIDsinLifeTime))
		{
			if (_groupMembershipStore
					.contains(objectSID))
			{
				// Memberships of several SIDs are appended as they are, so an entry shared by two
				// SIDs appears twice.
				memberShips.addAll(_groupMembershipStore
						.getMembershipsForUser(objectSID));
			}
		}
		// Returns null rather than an empty list, the same as when there is no store, so callers
		// must handle null in both cases.
		return Util.isEmpty(memberShips) ? null : memberShips;
	}
	
	/**
     * Decides whether a cache is required and sets the cache type of the
     * application accordingly. No cache is required for calls from test
     * connection or from the unique LDAP account generator rule.
     *
     * @return true if cache is required.
     * @throws ConnectorException
     */
    public boolean isCacheRequired(Map<String, Object> options) throws ConnectorException
    {
        // These early returns leave cacheTypeForApp unchanged.
        if (Util.getBoolean(options, "isCallFromTestConnector"))
        {
            _log.debug(()->"Call is from Preview account so no need to create cache");
            return false;
        }
        else if (_connectorInstance != null
                && _connectorInstance.isAggForLDAPUniqueAttCheck())
        {
            _log.debug(() -> "Call is from Unique LDAP Account generator rule, so no need to create cache.");
            return false;
        }
        
        boolean cacheRequired = false;
        //If cache is enabled, it is not IdentityNow and cacheRmiPort is not null, use distributed cache
        if (Util.otob(_connectorInstance.getAttribute("enableCache")) && !Util.isIdentityNow() 
                && null != _connectorInstance.getAttribute("cacheRmiPort"))
        {
            // The distributed cache needs enableCache, a non-IdentityNow run, a cacheRmiPort and
            // EHCache being required. If any is missing, the in-memory check below decides.
            if (isEHCacheRequired()) 
            {
                setCacheTypeForApp(ADCacheFactory.CacheType.CACHE_TYPE_DISTRIBUTED);
                cacheRequired = true;
            }
        }

        //if cache is not enabled or required yet
        //check if we can use inmemoryCache
        if (!cacheRequired && ADUtil.shouldUseInMemoryCache(_connectorInstance) && !_connectorInstance.isPartitionedAggregation()
                && !_connectorInstance.isDeltaAgg() && !_connectorInstance.isDeltaPartitionedAggregation()) 
        {
            setCacheTypeForApp(ADCacheFactory.CacheType.CACHE_TYPE_IN_MEMORY);
            cacheRequired = true;
        } 
        
        return cacheRequired;
    }
    
    
}
