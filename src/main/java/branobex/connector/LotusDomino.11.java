package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

@SuppressWarnings({"unchecked","rawtypes"})
public class LotusDomino extends AbstractIQserviceConnector{
	
	//boolean instance variables
	boolean stop;
	boolean first;
	
	//Iterator instance variables
    Iterator<Map<String, Object>> it;
    
    List<Integer> noteIDs;
    
    //Map instance variables
    private Map<String, Map<String, Object>> accounts;
    
    //Filter instance variables
    Filter _filter;
    
    //Boolean instance variables
    Boolean isDeltaAgg;
    boolean twoPhaseDeltaAgg;

    private static ConnectorLogger log;

	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
			throws ConnectorException {
		_filter = filter;
		Schema schema = null;
		// init runs only while first is true.
		if(first) {
			log.debug(() ->"Before init");
			init();
		}
		isDeltaAgg = Util.getBoolean(options,"deltaAggregation");
        twoPhaseDeltaAgg = Util.getBoolean(options,"twoPhaseDeltaAgg");
        if (isDeltaAgg) {
	    	try {
	    		log.debug(() ->"Inside isDeltaAgg");
	    		String date = readLatestTime(objectType);
	    		log.debug(() ->"After readLatestTime");
	    		
	    		// Works on a copy so that encoding the password and adding the date never change
	    		// the connector's own attribute map.
	    		Map userGroupData = new HashMap<>(getAttributes());
	    		
	    		if(userGroupData.get("password") != null) {
	    			// The password is encoded only when present; the request is then sent with the
	    			// encoded value in its place.
	    			String encodedPassword = RPCService.encode(userGroupData.get("password").toString());
	        		userGroupData.put("password", encodedPassword);
	    		}
	    		
	    		// With no stored time, the request goes out without a date entry.
	    		if( date != null) {
	    			log.debug(() ->"date - "+ date);
	    			userGroupData.put("date", date);
	    		}
	    		
	    		Map<String, Object> mp = new HashMap<>();
	    		mp.put("Application", userGroupData);
	    		
	    		log.debug(() ->"Before getService();");
	    		RPCService service = getService();
	    		log.debug(() ->"After getService();");
	    		RpcRequest request = new RpcRequest("LotusDominoConnector", "deltaAggregation", mp);
	    		
	    		log.debug(() ->"Before service.execute(request);");
	    		RpcResponse response = service.execute(request);
	    		log.debug(() ->"After service.execute(request);");
	    		
	    		processResponse(response);
	    		log.debug(() ->"After processResponse");
    			 Map responseMap = response.getResultAttributes();
	    		 if(responseMap != null) {
	    			 log.debug(() ->"Inside responseMap != null");
	    			 noteIDs = (List)responseMap.get("noteIDs");

		    		if(noteIDs != null) {
		    			log.debug(() ->"number of noteIDs retrieved " + noteIDs.size());
		    			log.debug(() ->"Before getDeltaData");
		        		// The values are copied into a new list, so the iterator does not read the
		        		// map directly.
		        		it = (new ArrayList<>((getDeltaData(objectType)).values())).iterator();
		        		log.debug(() ->"After getDeltaData");
		    		}else {
		    			log.debug(() ->"noteIDs == null");
		    			// No noteIDs means no changes: the cached accounts are emptied, the
		    			// iterator is empty and stop is set.
		    			accounts.clear();
		    			it = (new ArrayList<>(accounts.values())).iterator();
		    			stop = true;
		    		}
	    		 }
			}catch (Exception e) {
				log.error(() ->"Exception occurred while Aggregation - " + e);
				throw new ConnectorException(e);
			}
	    } else{
	    	try {
	    		// The time is saved before the objects are read; any failure in either step
	    		// becomes a ConnectorException.
	    		saveLatestTime(objectType);
	    		log.debug(() ->"Before getObjectsMap");
	    		it = (new ArrayList<>(getObjectsMap(objectType).values())).iterator();
	    		log.debug(() ->"After getObjectsMap");
	     	} catch (Exception e) {
				log.error(() ->"Exception occurred while getting objects Map - "+ e);
	     		throw new ConnectorException(e);
	     	} 
	    } 
        
    	log.debug(() ->"Before getSchema");
        schema = this.getSchema(objectType);
        log.debug(() ->"After getSchema");
        return new PagingIterator(it, schema);
	}
}
