package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.Partition;

public class ADLDAPConnector extends LDAPConnector {

	private static ConnectorLogger _log;

	public static String ATTR_DELTA_ITERATION_MODE;

	private int _currentPartitionPhase;

	HashMap<String, HashMap<String, String>> cookieMap;

	public List<Partition> getDeltaIteratorPartitions(String objectType,
			int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
		
		List<Partition> patitionsList = new ArrayList<Partition>();
		_log.info(() ->  get_requestID() + " Creating delta partitions for: " + objectType+ ", for application: " + getApplication().getName());
		Object appObj = this.getApplication().getAttributeValue("deltaAggregation");

		// Delta aggregation needs a non-empty "deltaAggregation" map left by an earlier full
		// aggregation. A missing or empty map stops the run.
		if(appObj!=null) {
			HashMap<String, String> cookieMap = (HashMap<String, String>) appObj;
			if(Util.isEmpty(cookieMap)) {
				throw new ConnectorException(
						"Full aggregation needs to be run before running delta aggregation.");
			}
		}else {
			throw new ConnectorException(
					"Full aggregation needs to be run before running delta aggregation.");
		}

		//configure partition
		_currentPartitionPhase = 0;
		Partition membershipPreloadParition = this.getUtility()
				.getCacheBuilderPartition(objectType, ops,
						suggestedPartitionCount, _currentPartitionPhase);
	
		// Delta partitioning cannot proceed without the cache builder partition.
		if(membershipPreloadParition == null) {
			throw new ConnectorException(
					"task_result_warn_ad_delta_partition_not_supported_without_cache");
		}
		patitionsList.add(membershipPreloadParition);

		_currentPartitionPhase++;

		//#####configure user partitions		
		ops.remove("GroupMembershipDelta");
		List searchDNs = this.getADApplicationConfig().getSearchDN();

		Set domainList = new HashSet();
		for (SearchDNConfig searchDN : (Iterable<SearchDNConfig>) Util.safeIterable(searchDNs)) {
			// Only one account partition is made per distinct domain DN, so several search DNs in
			// the same domain share one partition.
			if(!domainList.contains(searchDN.getDomainDN())) {
				Partition partition = this.createAccountPartition(objectType,
						searchDN.getDomainDN(), filter, (HashMap<String, Object>)((HashMap<String, Object>)ops).clone());
				domainList.add(searchDN.getDomainDN());								
				patitionsList.add(partition);			
			}
		}


		//#####configure group membership partitions
		if(null!=membershipPreloadParition) {
			// The group membership partitions are tagged as phase 2.
			this._currentPartitionPhase ++;
			
			// A non-positive suggested count falls back to 5 group partitions.
			if(suggestedPartitionCount<=0) {
				suggestedPartitionCount=5;
			}
			ops.put("NumberOfPartitionThread", suggestedPartitionCount);
			for(int prtitionIndex=0; prtitionIndex<suggestedPartitionCount; prtitionIndex++) {
				
				// This is set on the shared map before cloning. createGroupPartition reads the
				// index back from its own copy.
				ops.put("partitionIndex", prtitionIndex);
				Partition partition = this.createGroupPartition(objectType, prtitionIndex, filter, (HashMap<String, Object>)((HashMap<String, Object>)ops).clone());
				patitionsList.add(partition);
			}				
		}
		
		String deltaIterMode = this.getApplication().getStringAttributeValue(ADLDAPConnector.ATTR_DELTA_ITERATION_MODE);
		Partition savePhase = this.getPostAggregationPhase(objectType, deltaIterMode, filter, (HashMap<String, Object>)((HashMap<String, Object>)ops).clone());
		patitionsList.add(savePhase);

		return !patitionsList.isEmpty() ? patitionsList: null;
	}

	/**
	 * Configure phase 1 partition for user aggregation
	 */
	private Partition createAccountPartition(String objectType,
			String domainDN, Filter filter, Map<String, Object> ops) {

		Partition partition1 = new Partition();
		partition1.setName("Account Aggregation: " + "Parition for "
				+ domainDN);

		partition1.setAttribute("partitionCtx", domainDN);
		partition1.setObjectType(objectType);
		partition1.setAttribute("partitionFilter", filter);

		//configure cursor
		ops.put("DeltaPhase", true);
		ops.put("phaseName", "account");
		partition1.setAttribute("partitionOps", ops);
		
		partition1.setAttribute("DeltaPhase", true);

		partition1.setAttribute("PHASE", this._currentPartitionPhase);
		
		partition1.setAttribute("deltaAggregation", true);
		return partition1;
	}

	/**
	 * Configure phase 2 partition for group membership aggregation
	 */
	private Partition createGroupPartition(String objectType,
			int prtitionIndex, Filter filter, Map<String, Object> ops) {
		
		//configure cursor
		ops.put("PHASE", 1);
		ops.put("phaseName", "group");
		
		Partition partition2 = new Partition();
		partition2.setName("Membership Aggregation:" + prtitionIndex);
		partition2.setObjectType(objectType);
		partition2.setAttribute("partitionIndex", ops.get("partitionIndex"));
		// For group partitions the context is the partition index, not a domain DN.
		partition2.setAttribute("partitionCtx", ops.get("partitionIndex"));

		partition2.setAttribute("partitionFilter", filter);
		partition2.setAttribute("partitionOps", ops);
		partition2.setAttribute("PHASE", this._currentPartitionPhase);		
		
		partition2.setAttribute("deltaAggregation", true);
		return partition2;
	}
	

	
	/**
	 * Sets the value of the filter as an attribute of application to be
	 * iterated.
	 * 
	 * @param appUniqueSearchDN
	 *            The distinguished name of the unique entry.
	 */

	private void resetApplicationWith(Object appUniqueSearchDN, String searchFilter) {
		
		Application clone = this.getApplication();

		// Without "searchDNs", the filter and the unique DN go into top-level application
		// attributes.
		if (clone.getAttributeValue("searchDNs") == null) {
			_log.debug(() -> get_requestID() +" searchDNs in app is null setting filter as " + searchFilter);
			clone.setAttribute("iterateSearchFilter", searchFilter);

			if(appUniqueSearchDN!=null && Util.isNotNullOrEmpty((String)appUniqueSearchDN)) {
				_log.debug(() ->  get_requestID() +" setting appUniqueSearchDN when searchDNs are null. Setting value as " + appUniqueSearchDN);
				clone.setAttribute("searchDN",
						(String)appUniqueSearchDN);
			}

		} else {
			_log.debug(() -> get_requestID() +" searchDNs in app is not null");
			List searchDNs = null;
			// When a unique DN is given, the whole "searchDNs" list is replaced by a single entry
			// holding that DN and the filter.
			if(appUniqueSearchDN!=null && Util.isNotNullOrEmpty((String)appUniqueSearchDN)) {
				searchDNs = new ArrayList<>();
				Map aSearchDN = new HashMap<>();
				aSearchDN.put("searchDN", (String)appUniqueSearchDN);
				aSearchDN.put("iterateSearchFilter", searchFilter);
				searchDNs.add(aSearchDN);				
				_log.debug(() -> get_requestID() +" setting appUniqueSearchDN when searchDNs are not null. Setting appUniqueSearchDN as " + appUniqueSearchDN);
				_log.debug(() -> get_requestID() +" setting searchFilter when searchDNs are not null. Setting searchFilter as " + searchFilter);
			}else {
				_log.debug(() -> get_requestID() +" OMG,  appUniqueSearchDN is null");
				// Otherwise every existing search DN entry gets the filter, and the entries are
				// changed in place.
				searchDNs = (List)clone.getAttributeValue("searchDNs");
				for (Object val : searchDNs) {
					Map aValue = (Map)val;
					aValue.put("iterateSearchFilter", searchFilter);
					_log.debug(() -> get_requestID() +" Setting searchFilter as " + searchFilter);
				}
			}

			_log.debug(() -> get_requestID() +" Finally setting values in app");
			clone.setAttribute("searchDNs", searchDNs);
		}

	}

  
}
