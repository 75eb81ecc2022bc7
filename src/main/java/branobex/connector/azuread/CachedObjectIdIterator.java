/*
 * Turns the changed and deleted object ids that the connector left in its cache into resource
 * objects, taking only one partition's share of them. The constructor unions both id sets and
 * works out this partition's offset and count. getKeyList then copies that slice of the sorted ids
 * into a work list, which next drains from the front. Ids prefixed "DEL:" become delete-flagged
 * objects without a lookup, while the others are fetched from the connector. When a slice read or
 * a fetch fails, the previous delta cookie read from the cache, if present, is written back into
 * connector state and saved.
 */
package branobex.connector.azuread;

import connector.common.cache.GenericCache;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * This Iterator iterates over the cached changed and deleted object keys and returns the ResourceObjects identified by them.
 * Each instance handles only the slice of keys belonging to its partition.
 *
 */
public class CachedObjectIdIterator extends AbstractObjectIterator<ResourceObject> {

	 private static ConnectorLogger _log = ConnectorLogger.getLogger(CachedObjectIdIterator.class);
	    private int partitionIndex;
	    /**
	     * Start index of this partition's slice in the sorted key list; it stays 0 when the
	     * per-partition share rounds down to zero.
	     */
	    private int _cacheBeginOffset;
	    /**
	     * Number of keys this partition takes: the rounded-down share of the total, plus the
	     * division remainder for the last partition.
	     */
	    private int numberOfElementsPerPartition;
	    private AzureADConnector _connectorInstance;
	    GenericCache _cacheStore;
	    /**
	     * Union of the changed and deleted ids from the cache; duplicates collapse, so the size
	     * used for splitting counts each id once.
	     */
	    Set newSet;
	    /**
	     * Work list of this partition's keys; next removes from the front, and hasNext is true
	     * while the list is not empty.
	     */
	    List<String> _keys;
	    int _suggestedPartitionCount;
	    Set<String> _alreadyAggregatedUsers;
	    /**
	     * BranoBex schema of iterated resource objects
	     */
	    Schema _schema;
	    /**
	     * Delta cookie of previous run
	     */
	    String _prevDeltaCookie;
	    
	    /**
	     * Connector state key under which next restores the previous delta cookie after a failed
	     * fetch.
	     */
	    String _deltaTokenKey;
	    boolean isInited = false;

	    /**
	     * @param schema BranoBex schema of iterated resource objects
	     */
	    public CachedObjectIdIterator(Schema schema,  Map<String, Object> options , AzureADConnector connectorInstance, Partition partition, String deltaTokenKey) 
	    {
	        super(schema);
	        this._cacheBeginOffset = 0;
	        this._connectorInstance = connectorInstance;
	        _keys = new ArrayList<>();
	        _alreadyAggregatedUsers = new HashSet<String>();
	        _schema = schema;
	        _deltaTokenKey = deltaTokenKey;
	        // With no options the cache store is never fetched, so hasNext returns false and next
	        // returns null.
	        if(Util.isEmpty(options))
	        {
	            return;
	        }
	        this.partitionIndex = Util.otoi(options.get("partitionIndex"));
	        this._suggestedPartitionCount = Util.otoi(options.get("NumberOfPartitionThread"));
	        this._cacheStore = this._connectorInstance.getCache();
	        Set changedObjIDsList = null, deletedObjectIDsList = null;
	        
	        if(_cacheStore.get(AzureADConnector.CHANGED_OBJECT_ID) != null) 
	        	changedObjIDsList = (Set) _cacheStore.get(AzureADConnector.CHANGED_OBJECT_ID);
	        
	        if(_cacheStore.get(AzureADConnector.DELETED_OBJECT_ID) != null) 
	        	deletedObjectIDsList = (Set) _cacheStore.get(AzureADConnector.DELETED_OBJECT_ID);
	        
	        // The cookie read here is kept only so that a failed fetch or slice read can put it
	        // back into connector state.
	        if(Util.isNotNullOrEmpty(( String )_cacheStore.get("prevDeltaCookie")))
	        {
	        	_prevDeltaCookie = (String)_cacheStore.get("prevDeltaCookie"); 
	        }
	        // prepare cache keys
	        newSet = new HashSet<Object>();
	        
	        if(null != changedObjIDsList)
	        	newSet.addAll(changedObjIDsList);
	        
	        if(null != deletedObjectIDsList)
	        	newSet.addAll(deletedObjectIDsList);
	        
	        int size = newSet.size();
	     
	        _log.debug(() -> "Size of the cache keys " + size);
	        // With no keys or no usable partition count, _keys stays empty and this partition
	        // yields nothing.
	        if(size == 0 || _suggestedPartitionCount <=0)
			{
				return;
			}
	        // Integer division: for example, 10 keys over 3 partitions gives 3 keys each, at
	        // offsets 0, 3 and 6.
	        this.numberOfElementsPerPartition = size / _suggestedPartitionCount ;
	        // With fewer keys than partitions the share is 0 and the offset stays 0, so only the
	        // last partition takes keys, through the remainder. For example, 2 keys over 3
	        // partitions gives partition 2 the indices 0 and 1.
	        if(numberOfElementsPerPartition != 0)
			{
	            this._cacheBeginOffset = partitionIndex * numberOfElementsPerPartition;
	            
	            _log.info(() -> "For partition " +partitionIndex + " cache begin index is " +_cacheBeginOffset +" and number of elements to pick are " + numberOfElementsPerPartition);
			}
	        // the last partition also picks up the remainder of the division
	        if(isLastPartition(partitionIndex) &&  (size % _suggestedPartitionCount ) > 0) 
	        {
	        	// Continuing 10 keys over 3 partitions, the last partition takes 3 + 1 = 4 keys at
	        	// indices 6 to 9, so all 10 are covered.
	        	numberOfElementsPerPartition = numberOfElementsPerPartition + (size % _suggestedPartitionCount);
	        	_log.info(() -> "For partition " +partitionIndex + " number of elements to pick are " + numberOfElementsPerPartition) ;
	        }
	        
	        _log.debug(()  ->"numberOfElementsPerPartition : " +numberOfElementsPerPartition+" partitionIndex : " + partitionIndex );
	        if(numberOfElementsPerPartition != 0)
	        	getKeyList();
	    }

	    /* (non-Javadoc)
	     * @see branobex.connector.AbstractObjectIterator#hasNext()
	     */
	    @Override
	    public boolean hasNext() 
	    {
	        return !_keys.isEmpty();
	    }

	    /* (non-Javadoc)
	     * @see branobex.connector.AbstractObjectIterator#next()
	     */
	    @Override
	    public Object next() 
	    {
	        // ro stays null when the cache store is absent, the key list is empty or access is
	        // denied, so callers can receive null.
	        ResourceObject ro = null;
	    	boolean errorOccured = false;
	        if(null !=_cacheStore)
	        {
	        List groups;
	        if(!Util.isEmpty(_keys)) 
	        {
	        	// Removing the head consumes the key, which is what eventually makes hasNext
	        	// false.
	        	String key = _keys.remove(0);
	        	// A "DEL:" prefix marks a deleted id; the prefix is stripped and a delete-flagged
	        	// object is built without calling the connector.
	        	if(key.startsWith("DEL:"))
	        	{
	    			key = key.substring("DEL:".length());
	    			// A copy is needed because key was reassigned, and lambdas capture only
	    			// effectively final variables.
	    			String keytemp = key;
	    			_log.info(() -> "sending delete RO for :" + keytemp);
		   			//syncing delete flag
		   	        ro = new ResourceObject();
		   	        ro.setIdentity(key);
		   			ro.setObjectType(_schema.getObjectType());
		   			ro.setDelete(true);
	    		}
	    		else
	    		{
		        	// The catch blocks below decide whether a failed fetch becomes a delete, a
		        	// skip or an aborted run.
		        	try
		        	{
		        		String keytemp = key;
		        		_log.debug(() -> "building full RO for :" + keytemp);
		        		// get RO
		        		ro = _connectorInstance.getObject(_schema.getObjectType(), key , null);
		        	}
		        	catch (ObjectNotFoundException e) 
		        	{
		        		String keytemp = key;
		        		_log.info(() -> "Object not found exception occurred for " + keytemp + " , creating deleted account RO");
		    			// An id the connector can no longer find is reported as deleted rather
		    			// than failing the run.
		    			ro = new ResourceObject();
			   	        ro.setIdentity(key);
			   			ro.setObjectType(_schema.getObjectType());
			   			ro.setDelete(true);
					} catch (ConnectorException e) 
		        	{
		        		// A message containing "Access Denied" skips the object: ro stays null, so
		        		// null is returned and iteration continues.
		        		if(Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("Access Denied"))
		        		{
		        			String keytemp = key;
		        			_log.info(() -> "Access Denied error occured while building RO for " + keytemp + " ,Skipping account from delta");
		        		}	
		        		else
		        		{
		        			String keytemp = key;
		        			_log.error(() -> "Error occured while building RO for " + keytemp + "Error:", e);
		        			errorOccured = true;
		        			// Any other connector failure aborts the iteration; errorOccured makes
		        			// the finally block restore the cookie before the exception
		        			// propagates.
		        			throw new RuntimeException("Failed to perfrom delta aggregaton " + e);
		        		}
					}
		        	catch (Exception e)
					{
			        	errorOccured = true;
			        	throw e;
		        	}
		        	finally 
		        	{
		        		// Puts the constructor's cookie back under _deltaTokenKey and persists it,
		        		// for both wrapped connector errors and rethrown exceptions.
		        		if(errorOccured && Util.isNotNullOrEmpty(_prevDeltaCookie)) 
		        		{
		                    _connectorInstance.setConnectorState(this._deltaTokenKey, _prevDeltaCookie);
		                    _connectorInstance.saveConnectorState();
		                    _log.error(()  -> "Restored previous delta cookie");
		        		}   
		        	}    	
	    		}
    		}
	        }
	        // Copied into an effectively final variable for the logging lambda.
	        ResourceObject roCopy = ro;
    		_log.info(() -> "Returned RO :" + roCopy);
	        return ro;
	    }

	    /* (non-Javadoc)
	     * @see branobex.connector.AbstractObjectIterator#close()
	     */
	    @Override
	    public void close() 
	    {
	    }

	    private void getKeyList()
	    {
	    	
	        if(null == _cacheStore)
	            return;
	        List sortedKeyList = new ArrayList<>(newSet);

	        if(!Util.isEmpty(sortedKeyList)) {
	        	_log.debug(()  -> "Processing cache keys");
	        	
	        	
	            // Sorting gives every partition the same order over the same set, so their offsets
	            // slice it consistently. The raw list needs mutually comparable elements.
	            Collections.sort(sortedKeyList);
	            
	            _log.info(() ->  " Partition [" +partitionIndex + "] will process keys from index : " + (0 + this._cacheBeginOffset) + "  to " + (this._cacheBeginOffset + this.numberOfElementsPerPartition));
	            for(int index = 0; index < this.numberOfElementsPerPartition ; index++ )
	            {
	                int indextemp = index;
	                int cacheIndex = this._cacheBeginOffset + indextemp;
	                try {
	                	_log.debug(() -> "key to add : " + sortedKeyList.get(cacheIndex));
	                	((List) _keys).add(sortedKeyList.get(cacheIndex));
	                	
	                } catch (Exception e) {
	                    // A failed read, such as an index past the list end, is logged and the
	                    // loop moves on to the next index.
	                    _log.error(()  -> "Exception in reading sorted keys using index = " + indextemp + " cacheIndex = " + cacheIndex +" with exception as " , e);
	                    // Here the cookie is restored under accountDeltaLink for the account
	                    // object type and under groupDeltaLink otherwise, not under
	                    // _deltaTokenKey.
	                    if(Util.isNotNullOrEmpty(_prevDeltaCookie)) {
	                        _connectorInstance.setConnectorState("account".equals(_schema.getObjectType()) ?
	                                        "accountDeltaLink" : "groupDeltaLink",
	                                _prevDeltaCookie);
	                        _connectorInstance.saveConnectorState();
	                        _log.error(()  -> "Restored previous delta cookie");
	                    } 
	                }
	            }
	        }
	    }

	    /**
	     * Check if partitionIndex is last partition or not
	     */
	    private boolean isLastPartition(int partitionIndex) 
	    {
	        // Partitions are numbered from 0, so the last index is count minus 1.
	        return partitionIndex == _suggestedPartitionCount -1 ;
	    }
	
	
}
