package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Server;

public class AzureADConnector extends AbstractIQserviceConnector {
	
	List<Server> _taskServers;
	/**
	 * This is the PHASE number given to each partition. It is reset to 0 on every
	 * getDeltaIteratorPartitions call.
	 */
	private int _currentPartitionPhase;
	
	private static ConnectorLogger logger;
	
	
    /**
     * Builds the delta aggregation partitions: a cache building partition first,
     * then one partition per work unit, and, when several task servers are used
     * without an RMI cache port, a cache clean-up partition last.
     */
    
    public List<Partition> getDeltaIteratorPartitions(String objectType, int suggestedPartitionCount,
            		Filter filter, Map<String, Object> options) throws ConnectorException {
    	
        // Build a list where each entry is a partition representing one deltachanges work unit
        // The first partition spun off is to initialize the cache.
        List<Partition> partitionsList = new ArrayList<Partition>();
        getApplication().getAttributeValue("deltaAggregation");
        _currentPartitionPhase = 0;
        this._taskServers = (List<Server>)options.get("SERVER_INFO");
    	// This must run after _taskServers is set, since the adjustment depends on it.
    	suggestedPartitionCount = getSuggestedPartitionCount(suggestedPartitionCount);
    	
	    // The count is passed before the default below is applied, so the cache builder options
	    // may record 0 or less.
	    Partition deltaChangePreloadParition = getCacheBuilderPartition(objectType,options,suggestedPartitionCount,_currentPartitionPhase);
	    partitionsList.add(deltaChangePreloadParition);
        // Incrementing inside getCacheBuilderPartition changes only its parameter, so the field is
        // advanced here. The work-unit partitions get PHASE 1.
        ++_currentPartitionPhase;
        //Suggested partition count is returning 0
        if (suggestedPartitionCount <= 0 ) 
        	suggestedPartitionCount = 5 ;
        	
        // Set after the default, so it is always at least 1.
        options.put("NumberOfPartitionThread", suggestedPartitionCount);


        // Create a partition for each work unit defined in suggestedPartitionCount
        for(int i = 0 ; i < suggestedPartitionCount ; i++) {
        	// This is written into the shared map before cloning so each copy keeps its own index.
        	// The cache builder partition also holds this shared map, so it sees the last value.
        	options.put("partitionIndex", i);
        	// Each work-unit partition gets its own copy of the options, because the callee adds
        	// PHASE and phaseName to the map it receives and stores it as partitionOps. With a
        	// shared map, every partition would carry the last partitionIndex. The cast requires
        	// options to be a HashMap.
        	Partition partition = createChangedObjectsPartitions(objectType, i, filter, (Map<String,Object>) ((HashMap<String,Object>)options).clone());
            partitionsList.add(partition);
        }
    
           
        
        // with several task servers and no RMI cache port, clean the cache up after we are done
        // with it.
        if (!branobex.tools.Util.isEmpty(_taskServers) && _taskServers.size() > 1 && branobex.tools.Util.isNullOrEmpty((String)getAttribute("cacheRmiPort"))) {
            Partition partition = getCacheCleanUpPartition(objectType,options);
            partitionsList.add(partition);
        }
        
             
        
        logger.debug(() ->{ 
        	String msg = "Task Servers " + (ArrayList<String>)options.get("SERVER_INFO");
        	return msg;});
        // Insert task server info into each partition of the partition List
        insertServerInfoInPartitions(partitionsList, options); 
        
        // The list always holds the cache builder partition, so it is never empty here.
        return !partitionsList.isEmpty() ? partitionsList : null;
        
        
    }
    
    /**
     * The count is adjusted only with more than one task server and no cacheRmiPort. Inactive
     * servers are skipped. If this host reports maxRequestThreads above 0, that value is used.
     * Otherwise the count is split by integer division, for example 8 across 3 active servers
     * gives 2, and 1 across 3 gives 0.
     */
    private int getSuggestedPartitionCount(int suggestedPartitionCount) {
    	if (!branobex.tools.Util.isEmpty(_taskServers) && _taskServers.size() > 1 && branobex.tools.Util.isNullOrEmpty((String)getAttribute("cacheRmiPort"))) {
    		int numOfServers = 0;
    		String currentHostName = branobex.tools.Util.getHostName();
    		
    	    if (branobex.tools.Util.isNotNullOrEmpty((String) getAttribute("partitionHost"))) {
                currentHostName = (String) getAttribute("partitionHost");
            }
    	    boolean foundHostThreadCount = false;
    		for(Server taskServer : _taskServers) {
    			
    			if (Boolean.TRUE.equals(taskServer.isInactive())) {
    			continue;
    			}
    			
    			numOfServers++;
    			
    			 // The name must equal the task server's name. If several entries match, the last
    			 // one wins.
    			 if (currentHostName.equals(taskServer.getName()) && taskServer.getInt("maxRequestThreads")>0) {
                        suggestedPartitionCount = taskServer.getInt("maxRequestThreads");
                    	foundHostThreadCount = true;
                 }
    		}
    		// no thread count for this host: share the suggested count among the active servers
    		if(!foundHostThreadCount && numOfServers>0)
    			suggestedPartitionCount = suggestedPartitionCount / numOfServers;
    	} 
    	return suggestedPartitionCount;
    }
    
    /**
     * Builds the RO processing partition for one work unit.
     */
    private Partition createChangedObjectsPartitions(String objectType, int i, Filter filter, Map<String, Object> options) {
        // Mark these options for the RO processing phase
        options.put("PHASE", "ROProcessing");
        options.put("phaseName", "RO");
        Partition partitionPhaseTwo = new Partition();
        partitionPhaseTwo.setName("DeltaROProcessor:" + i);
        partitionPhaseTwo.setObjectType(objectType);
        partitionPhaseTwo.setAttribute("partitionIndex", options.get("partitionIndex"));
        partitionPhaseTwo.setAttribute("partitionCtx", options.get("partitionIndex"));
        partitionPhaseTwo.setAttribute("partitionFilter", filter);
        partitionPhaseTwo.setAttribute("partitionOps", options);
        partitionPhaseTwo.setAttribute("PHASE", this._currentPartitionPhase);
        partitionPhaseTwo.setAttribute("deltaAggregation", true);
        
        if (!branobex.tools.Util.isEmpty(_taskServers) && _taskServers.size() > 1 && branobex.tools.Util.isNullOrEmpty((String)getAttribute("cacheRmiPort"))) {
        		String currentHostName = branobex.tools.Util.getHostName();
        		
       	    if (branobex.tools.Util.isNotNullOrEmpty((String) getAttribute("partitionHost"))) {
                    currentHostName = (String) getAttribute("partitionHost");
                }
        	// This gives the work-unit partitions the same host affinity as the cache builder
        	// partition under the same condition.
        	partitionPhaseTwo.setAttribute("hostAffinity", currentHostName);
        }
        
        
        return partitionPhaseTwo;
    }

    private boolean isCacheEnabled() {
        return true;
    }

    public Partition getCacheBuilderPartition(String objectType,Map<String, Object> options, int suggestedPartitionCount,int currentPartitionPhase) throws ConnectorException {

        Partition preloadDeltaChangePartition = new Partition();
        preloadDeltaChangePartition.setName("DeltaSync");
        preloadDeltaChangePartition.setAttribute("partitionCtx", "DeltaSync");
        preloadDeltaChangePartition.setObjectType(objectType);
        
      
        if (!branobex.tools.Util.isEmpty(_taskServers) && _taskServers.size() > 1 && branobex.tools.Util.isNullOrEmpty((String)getAttribute("cacheRmiPort"))) {
    		String currentHostName = branobex.tools.Util.getHostName();
    		
   	    if (branobex.tools.Util.isNotNullOrEmpty((String) getAttribute("partitionHost"))) {
                currentHostName = (String) getAttribute("partitionHost");
            }
    	preloadDeltaChangePartition.setAttribute("hostAffinity", currentHostName);
        }
        
        if(null != options)
        	options.put("suggestedPartitionCount", suggestedPartitionCount);

        preloadDeltaChangePartition.setAttribute("partitionOps", options);
        // The post-increment affects only the local parameter, so the caller's phase counter is
        // unchanged.
        preloadDeltaChangePartition.setAttribute("PHASE", currentPartitionPhase++);
        return preloadDeltaChangePartition;
    
    }


		public Partition getCacheCleanUpPartition(String objectType,Map<String, Object> options) throws ConnectorException {

		        Partition deltaCacheCleanUpPartition = new Partition();
		        deltaCacheCleanUpPartition.setName("cacheCleanUp");
		        deltaCacheCleanUpPartition.setAttribute("partitionCtx", "cacheCleanUp");
		        deltaCacheCleanUpPartition.setObjectType(objectType);
		        // The cache clean-up partition is always pinned to a host, because it is only
		        // built when several task servers are used without an RMI cache port.
		        String currentHostName = branobex.tools.Util.getHostName();
		        if (branobex.tools.Util.isNotNullOrEmpty((String) getAttribute("partitionHost"))) {
		            currentHostName = (String) getAttribute("partitionHost");
		        }
		        deltaCacheCleanUpPartition.setAttribute("hostAffinity", currentHostName);
		        deltaCacheCleanUpPartition.setAttribute("partitionOps", options);
		        
		        deltaCacheCleanUpPartition.setAttribute("PHASE", _currentPartitionPhase++);
		        return deltaCacheCleanUpPartition;
		    
		    }
    
   
    /**
     * @return true, partitioned delta aggregation is supported
     */
    public boolean supportsPartitionedDeltaAggregation() {
        return Boolean.TRUE;
    }


    // Returns the option cast to the given type, or null when it is not present.
    @SuppressWarnings("unchecked")
    private <ReturnType> ReturnType getAttribute(Map<String, Object> optionsMap, String attributeName, Class<ReturnType> type) {
        // A value of another type throws ClassCastException rather than returning null.
        return (!branobex.tools.Util.isEmpty(optionsMap) && optionsMap.containsKey(attributeName) ? type.cast(optionsMap.get(attributeName)) : null);
    }
    
    public String concatenateStrings( String... strings )
    {
      return concatenateStrings( ',', strings );
    }
   
    public String concatenateStrings( char separatorSymbol, String... strings )
    {
      StringBuilder stringConcatenator = new StringBuilder();
      
      for( String aString : strings )
      {
        stringConcatenator.append( aString ).append( separatorSymbol ).append( ' ' );
      }
     // This drops the final separator and space, so ("a", "b") gives "a, b". With no strings, the
     // length is 0 and this throws StringIndexOutOfBoundsException.
     return stringConcatenator.substring( 0, stringConcatenator.length() - 2 );
    }
    
    public void destroy(Map<String, Object> optionsMap) throws ConnectorException {
        // Get the flags at once and save them so they can
        // be used many times through this method.
        String aggregationType = getAttribute(optionsMap, "aggregationType", String.class);
        // An absent phaseName is null, not "", so it matches neither the "finish" case nor the
        // non-partitioned case below.
        String phaseName = getAttribute(optionsMap, "phaseName", String.class);
        // The three flags must be present. A missing key yields null, and booleanValue() then
        // throws NullPointerException.
        boolean isTerminate = getAttribute(optionsMap, "isTerminate", Boolean.class).booleanValue();
        boolean deltaAggregation = getAttribute(optionsMap, "deltaAggregation", Boolean.class).booleanValue();
        boolean isPartitioned = getAttribute(optionsMap, "isPartitioned", Boolean.class).booleanValue();

        logger.info(() ->{
        	String msg=" Trying to destroy connector resources on "
                    + branobex.tools.Util.getHostName();
        	return msg;});

        logger.info(() ->{
        	String msg=concatenateStrings(" Flags: aggregationType = " + aggregationType,
                                              "phaseName = " + phaseName,
                                              "isTerminate = " + isTerminate,
                                              "deltaAggregation = " + deltaAggregation,
                                              "isPartitioned = " + isPartitioned);
        	return msg;});
        // Only destroy the cache in the finishing phase, for a non-partitioned run without
        // a phase name, or on termination; otherwise the call is ignored.

        if (null == aggregationType &&
            ("finish".equals(phaseName) ||
             ("".equals(phaseName) && !isPartitioned) ||
             isTerminate )) {
            this.destroyCache();

            logger.info(() ->{
            	String msg=" Connector resources destroyed successfully on "
            			+ branobex.tools.Util.getHostName();
            	return msg;});            
        } else {
            logger.info(()-> {
            	String msg=" Ignoring call to destroy ";
            	return msg;});
        }
    }
   
        
}
