package branobex.connector;
import connector.common.cache.DistributedCache;
import connector.common.cache.GenericCache;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.CachedObjectIdIterator;
import branobex.connector.azuread.DeltaObjectCache;
import branobex.connector.azuread.LocalObjectsCache;
import branobex.object.Partition;
import branobex.object.Schema;
import branobex.object.Server;
import branobex.tools.CloseableIterator;

public class AzureADConnector extends AbstractIQserviceConnector {
		
	private String _skipToken;
	private boolean _partitionedAggregation;
	private boolean _isFirstPartition;
	public GenericCache _cache;
	boolean _stop;
	boolean _deltaAggregation;
	private String _objectType;
	private Map<String, branobex.object.ResourceObject> _objects;
	private Set<String> DELTA_SUPPORTED_OBJECTS;
	List<Server> _taskServers; // Task servers passed in the partition options
	private Map<String, List<String>> privateChannelMembershipCache;
	private Map<String, List<String>> standardChannelMapping;
	
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);
	
	/**
	 * Wrapper for iterating objects of the partition's object type.
	 * Invoked when partition configuration is available for an application.
	 * 
	 * When delta aggregation is enabled, a partition marked for delta search,
	 * delta object iteration or delta cache clean-up is handled by the delta flow.
	 * Object types without delta support get an empty iterator.
	 * 
	 * Otherwise, or when the delta flow fails, the regular partitioned aggregation flow is used.
	 * 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public CloseableIterator<branobex.object.ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
		String objectType=partition.getObjectType();
		Schema schema=getApplication().getSchema(objectType);

		// Read partitionOps from partition
		Map<String, Object> options=(Map<String, Object>)partition.get("partitionOps");

		initialize();
		setOperation("iterate");
		
		logger.debug(()-> { return "Inside iterate(Partition)"; });
		if(!branobex.tools.Util.isEmpty(options)) {
			if (options.get("SERVER_INFO") != null) {
				_taskServers = (List<Server>) options.get("SERVER_INFO");
			}
			
			// Enable delta aggregation if value is true in options
			_deltaAggregation = branobex.tools.Util.getBoolean(options, "deltaAggregation");
		}
		
		try {
			
			if(!(DELTA_SUPPORTED_OBJECTS.contains(objectType))) {
				logger.warn(() -> { return "Delta Aggregation is not applicable for '" + objectType + "' object type"; });
				return new EmtpyCloseableIterator<>();
			} else if (_deltaAggregation && isDeltaSearchPartition(partition)) {
				// Save new delta link when partition is responsible for delta search and delta aggregation is enabled
				DeltaSyncIterator delta = new DeltaSyncIterator(schema);
				delta.setPartitionedAggregation(true);
				
				// initiate delta aggregation iterator
				delta.performDeltaSearch();
				// The new delta link is stored only after performDeltaSearch returns. If the
				// search throws, this line is skipped and the catch block restores the previous
				// cookie.
				setConnectorState(getDeltaLinkAttribute(objectType), delta._cookie);
				saveConnectorState();
				return new EmtpyCloseableIterator<>();
			
			} else if (_deltaAggregation && isDeltaObjectPartition(partition)) {
				// Attach to the existing distributed cache when an RMI port is configured, otherwise to the local cache
				if(branobex.tools.Util.isNotNullOrEmpty((String) getAttribute("cacheRmiPort"))) {
					String application = getApplication().getName();
					_cache = DeltaObjectCache.existingInstance(
							-1,
							encodeCacheName(application),
							getCacheHosts(),
							getCachePort(),
							getRemoteObjectPort());

					// Iteration over cached object ids starts only once the group membership store
					// reports ready.
					waitForGroupMembershipStoreReady((DistributedCache)_cache, options);
				} else {
					String application = getApplication().getName();
					_cache = LocalObjectsCache.getExistingInstance(application);
				}

				return new CachedObjectIdIterator(getSchema("account"), options, this, partition, getDeltaLinkAttribute(_objectType));
			} else if (_deltaAggregation && isDeltaCacheCleanUpPartition(partition)) {
				String application = getApplication().getName();
				_cache = LocalObjectsCache.getExistingInstance(application);
				// Clean-up is a no-op when this application has no local cache instance.
				if(_cache!=null) {
					destroyCache();
				}

				return new EmtpyCloseableIterator<>();
			}
		} catch (Exception e) {
			// A failure anywhere in the delta branches puts back the cookie the run started with,
			// so the next delta run resumes from the old link. Execution then falls through to the
			// regular partitioned flow below.
			if (_deltaAggregation) {
				String prevDeltaCookie = branobex.tools.Util.getString(options, "prevDeltaCookie");
				setConnectorState(getDeltaLinkAttribute(objectType), prevDeltaCookie);
				saveConnectorState();
				logger.error(()->{ return "Restored previous delta cookie"; });
			}
		}
		
		// Paging state is reset so this partition starts from its first page. No skip token or
		// stop flag from an earlier iteration carries over.
		_partitionedAggregation = true;
		_stop = false;
		_skipToken=null;
		_objects.clear(); // Prepare for next iteration with no data

		String partitionName = partition.getName();
		if(branobex.tools.Util.isNullOrEmpty(objectType)) {
			throw new ConnectorException("No objectType found for partition:" + partitionName);
		}
		
		String partitionString = (String) partition.getAttribute("value");
		// Any non-null value marks the first partition, including an explicit false.
		_isFirstPartition = (partition.getAttribute("isFirstPatition") != null) ? true : false ;
		standardChannelMapping = (partition.getAttribute("standardChannelCache") != null) ? (Map<String, List<String>>) partition.getAttribute("standardChannelCache"):null;
		privateChannelMembershipCache = (partition.getAttribute("privateChannelCache") != null) ? (Map<String, List<String>>)partition.getAttribute("privateChannelCache"):null;
		Object partitionFilter = partition.get("partitionFilter");
		
		// Options are read again from the partition. An empty map stands in when none is present,
		// so the puts below never act on null.
		options = null;
		Object obj = partition.get("partitionOps");
		if (obj != null) {
			options = (HashMap<String, Object>)obj;
		} else {
			options = new HashMap<String, Object>();
		}
		
		// The partition's own value string reaches the object-type iterator only through this
		// options entry.
		options.put("partitionString", partitionString);
		
		boolean isManagedIdentityPartition = branobex.tools.Util.otob(partition.getAttribute("isManagedIdentityPartition"));
		if(isManagedIdentityPartition) {
			logger.info(()->{ return "Received partition for ManagedIdentities. Preparing aggregator for ManagedIdentities"; });
			// This flag is put only when true; otherwise the key is left as supplied in the
			// partition options.
			options.put("isManagedIdentityPartition", true);
		}
		
		boolean isSPNPartition = branobex.tools.Util.otob(partition.getAttribute("isSPNPartition"));
		if(isSPNPartition) {
			logger.info(()->{ return "Received partition for SPN Account aggregation. Preparing aggregator for SPN Account aggregation"; });
			options.put("isSPNPartition", true);
		}
		
		return iterateObjects(objectType, null, options);
	}
}
