package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.object.Partition;

public class ForestUtil
{
    private static ConnectorLogger _log = ConnectorLogger.getLogger(ForestUtil.class);
    
    private ADMembershipCache _groupMembershipStore;
    private ADLDAPConnector _connectorInstance;
    private ADCacheFactory.CacheType cacheTypeForApp;
    
    /**
     * Checks whether the membership cache is needed for the current aggregation.
     * @return true if caching is to be enabled
     */
    public boolean isEHCacheRequired() throws ConnectorException
    {
        boolean isCacheRequired = true;
        try
        {
                // The first matching check decides. A negative cache port disables caching
                // outright, full aggregation needs preloading or data analysis, and delta
                // aggregation needs partitioning. Partitioned delta aggregation keeps caching on.
                if(this.getCachePort()<0)
                {
                    isCacheRequired = false;
                    _log.debug(()-> "Cache Port is not defined. So Caching is not enabled" );
                }
                else if(!_connectorInstance.isDeltaAgg())
                {
                    // cache is needed if preloading is enabled or data analysis is needed.
                    if( !( isPreloadingEnabled() || isDataAnalysisEnabled() ) )
                    {
                        isCacheRequired = false;
                        _log.debug(()-> "Full aggregation running but neither preloading nor data analysis enabled. So Caching is not enabled" );
                    }
                    
                }
                else if(!_connectorInstance.isDeltaPartitionedAggregation())
                {
                    isCacheRequired = false;
                    _log.debug(()-> "Delta aggregation running, but is not partitioned. So Caching is not enabled" );
                    
                }
        }
        catch(Exception e)
        {
            // The failure is logged and rethrown unchanged.
            _log.warn(() -> "Error occurred during the ForestUtil#isCacheRequired check");
            throw e;
        }
        
        return isCacheRequired;
    }
    
    /**
     * Creates the membership store for caching memberships as per the cache type of the application.
     * Throws an exception in case of any error.
     */
    public void createCache() throws ConnectorException
    {
        // Any cache type other than distributed gets an in-memory cache.
        if(getCacheTypeForApp().equals(ADCacheFactory.CacheType.CACHE_TYPE_DISTRIBUTED))
        {
            _groupMembershipStore = 
                createDistributedCache();
        }
        else
        {
            Map cacheOptions = new HashMap();
            // Both cache types take their name from encodeCacheName applied to the application
            // name.
            cacheOptions.put("ad_cache_name", encodeCacheName(getApplication().getName()));
            _groupMembershipStore = 
                ADCacheFactory.getADMembershipCache(cacheOptions, ADCacheFactory.CacheType.CACHE_TYPE_IN_MEMORY);
            _log.info(()-> get_requestID()+" Created in memory cache for the application: "+this._connectorInstance.getApplication().getName());
        } 
    }
    
    /**
     * Creates a distributed cache, checks if the cache configurations are valid and then returns the membership cache
     * created by the ADCacheFactory.
     * Throws an Exception in case of configuration not being valid.
     * @return the created membership cache
     */
    private ADMembershipCache createDistributedCache() throws ConnectorException
    {
        
        ADMembershipCache groupMembershipStore = null;
        StringBuilder errorMsg = new StringBuilder();
        if(!isCacheConfigurationValid(errorMsg))
        {
            throw new ConnectorException("Invalid Cache Configuration : " + errorMsg.toString());
        }
        
        printConfiguration();
        // A zero or negative cacheSocketTimeoutMillis is passed on as -1, e.g. 0 becomes -1 while
        // 5000 stays 5000.
        final int socketTimeoutMillis = _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis")<=0?-1:_connectorInstance.getIntAttribute("cacheSocketTimeoutMillis");
        _log.debug(()-> "Using socketTimeoutMillis as "+ socketTimeoutMillis);
        int cachePort = getCachePort();
        
        // This check only logs; the distributed cache is still created below.
        if((cachePort<0) && _connectorInstance != null && !_connectorInstance.getBooleanAttribute("enableCache"))
        {
            _log.info(() -> "enableCache is not set to true in application, hence skipping all local and foreign membership preloading.");
        }
        
        try {
            // An element count of -2 is passed on as -1; every other value goes through unchanged.
            // Any failure while building the options or the cache surfaces as ConnectorException.
            Map cacheOptions = ADUtil.getCacheOptionsForDistributedCache(
            socketTimeoutMillis, encodeCacheName(getApplication().getName()), 
            getCacheHosts(), getCachePort(), getRemoteObjectPort(), 
            getDefaultNumberOfElementsInCacheMemory()==-2?-1:getDefaultNumberOfElementsInCacheMemory());
            
            groupMembershipStore = ADCacheFactory.getADMembershipCache(cacheOptions, cacheTypeForApp);
        }
        catch(Exception e) {
            throw new ConnectorException(e);
        }
        
        // logs
        if(null!=groupMembershipStore && cachePort>=0)
        {
            _log.info(() -> get_requestID()+ " New Distributed Cache Created on "+ Util.getHostName());
        }
        
        return groupMembershipStore;
       
    }
    
    /**
     * This method prefetches all memberships and caches them such that they can be used by all threads in the group aggregation.
     * @param ops - Options passed to the connector
     * @param suggestedPartitionCount - Suggested number of partitions
     * @throws ConnectorException
     */
    public void prefetchMemberships(Map<String,Object> ops, int suggestedPartitionCount) throws ConnectorException
    {
        //If Group Schema is empty, lets not preload the memberships
        if(null == _connectorInstance.getSchema("group", false))
        {
            _log.info(()->"Group Schema is not present in the application, skipping check for preloading group memberships");

        }
        else
        {
            try
            {
                if(isCacheRequired(ops))
                {
                    if (null!=ops)
                    {
                        List activeServers = (List) ops.get("SERVER_INFO");
                        setActiveServers(activeServers);
                    }
                    // Server list, thread limit and preload domains are set before createCache and
                    // before either prefetch path runs.
                    setMaxThreadsAllowedOnThisTaskServer(suggestedPartitionCount);
                    populateGroupMembershipPreloadDomains();
                    
                    createCache();
                    
                    // The delta prefetch runs only when ops is non-empty and deltaAggregation is
                    // true; null or empty ops take the full path, local memberships before foreign
                    // ones.
                    if(!Util.isEmpty(ops) && Util.otob(ops.get("deltaAggregation")))
                    {
                        prefetchDeltaGroupMemberships();
                    }
                    else
                    {
                        prefetchLocalMemberships();
                        prefetchForeignMemberships();
                    }
                    
                  }
            }
           catch(Exception e)
           {
                // Preload failures are logged and not rethrown, so aggregation carries on without
                // preloaded memberships.
                _log.error(() -> "Exception occurred while performing preload. Skipping preload and resuming normal execution. Error: " + e.getMessage(), e);
           }
        }
    }
    
    
    /**
     * Sets the groupMembershipPreloading attribute to "true" on all forest and domain
     * configurations of the application.
     */
    private void addGroupMembershipPreloadingToAll()
    {
        if(null != _connectorInstance)
        {
           
            List<ForestConfig> forests = _connectorInstance.getADApplicationConfig().getForestList();
            List<DomainConfig> domains = _connectorInstance.getADApplicationConfig().getDomainList();
            
            
            for(ForestConfig f: forests)
            {
                f._groupMembershipPreloading = "true";
            }
            
            for(DomainConfig domain: domains)
            {
                domain._useGroupMembershipPreloading = "true";
            }
        }
    }
    
    /**
     * Copies the server info list from the options into the partition options of each partition.
     * @param partitions
     * @param ops
     */
    public void insertServerInfoInPartitions(final List<Partition> partitions,final Map<String,Object> ops)
    {
        if(null != ops)
        {
            if (null != ops.get("SERVER_INFO")) {
                for (final Partition partition : Util.safeIterable(partitions)) {
                    if (partition.getAttribute("partitionOps") != null) {
                        Map partitionOps = (Map) partition.getAttribute("partitionOps");
                        // Each partition gets its own shallow clone of the server list, so the
                        // server entries themselves are shared. Partitions without partitionOps
                        // receive no server info.
                        partitionOps.put("SERVER_INFO", ((ArrayList) ops.get("SERVER_INFO")).clone());
                    }
                }
            }
            
        }   
    }
    /**
     * Collects the partition context names, skipping the membership preload partition, and stores them
     * in the options, or in the membership cache when there are no options or no names.
     * @param partitionListName
     * @param partitions
     * @param ops
     */
    public void storePartitionNames(String partitionListName , final List<Partition> partitions,final Map<String,Object> ops )
    {
        List<String> partitionNames = new ArrayList<String>();
        for(final Partition partition : Util.safeIterable(partitions))
        {
            String partitionName = (String)partition.getAttribute("partitionCtx");
            
            // The membership preload partition never joins the name list, and partitions with a
            // blank context name are dropped too.
            if("Preload Memberships".equals(partitionName)){
                continue;
            }else if(Util.isNotNullOrEmpty(partitionName))
            {
                partitionNames.add(partitionName);
            }
        }
        if(ops != null && !Util.isEmpty(partitionNames))
        {
            ops.put(partitionListName, partitionNames);
        }
        else if(_groupMembershipStore!=null)
        {
            // Reached when ops is null or no names were collected. With an empty list the overload
            // stores nothing, yet the completion key is still put.
            storePartitionNames(partitionListName, partitionNames);
            // update the completion key in the cache
            groupMembershipStore().putCompletionKey();
        }
        
    }

    public void storePartitionNames(String partitionListName , List<String> partitionsList) 
    {
        if(_groupMembershipStore != null &&  !Util.isEmpty(partitionsList))
        {   
            _log.debug(() -> "Storing PlaceholderPartitionNme");
            
            //Partition List storing placeholder partition name and accumulating
            HashMap placeHolderforPartitionName = new HashMap();
            for(String paritionName : partitionsList)
            {
                // All partition names share one empty HashMap as their placeholder value; only the
                // list under partitionListName holds the names themselves.
                _groupMembershipStore.put(paritionName, placeHolderforPartitionName);
            }
            
           _groupMembershipStore.put(partitionListName, partitionsList);
            
        }
    }
    
    /**
     * Returns the partition names list stored in the membership cache.
     * @return the partition names
     */
    @SuppressWarnings("unchecked")
    public List<String> getPartitionNames()
    {
        // Reads the fixed key "partitionNamesList", so the list is found only when
        // storePartitionNames was called with that list name.
        return (List<String>) _groupMembershipStore.get("partitionNamesList");
    }
}
