/*
 * Adds Active Directory behaviour to the LDAP connector: it builds Kerberos SASL options, keeps
 * per-domain values in the group membership cache, and times how long each forest takes to build
 * users. calculateAndStorePartitionTime adds up durations, user counts and container counts for
 * each forest. dataAnalysis merges the stats for user partitions and membership partitions from
 * the cache, logs them, and passes them to storeDataAnalysis. storeDataAnalysis turns the totals
 * into a per-user average and saves it as the "computePreload" connector state. The AD application
 * config must be set before SASL setup or storing stats, because both read it.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import branobex.connector.activedirectory.ADApplicationConfig;
import branobex.connector.activedirectory.ADMembershipCache;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ForestConfig;
import branobex.connector.activedirectory.ForestStats;
import branobex.tools.GeneralException;

public class ADLDAPConnector extends LDAPConnector {
	
	/**
	 * One logger is shared by all instances, and every message starts with the request id.
	 */
	private static ConnectorLogger _log = ConnectorUtil.ConnectorLoggerFor(ADLDAPConnector.class);
	
	/**
	 * Used to decide whether SASL is on and to read the configured forest list; storeDataAnalysis
	 * dereferences it without a null check.
	 */
	ADApplicationConfig _adApplicationConfig;


	/**
	 * Prepares the Kerberos SASL communication options when SASL is enabled.
	 */
	private void initConnectorConfigForSASLCommunication(boolean useKerberosMarshalingCache, String managerDomainDN) {
		// When isIDN() is true, nothing here runs and kerberosSASLCommunicationOptions keeps
		// whatever value it already had.
		if(!isIDN()) {	
			boolean isSASLEnabled = false;
			if(null != getADApplicationConfig()) {			
				isSASLEnabled = ADUtil.isSASLEnabled(getADApplicationConfig());
			}
			// The manager domain DN is consulted only as a fallback, when there is no config or
			// the config does not enable SASL.
			if (!isSASLEnabled && Util.isNotNullOrEmpty(managerDomainDN)) {			
				isSASLEnabled = ADUtil.isSASLEnabled(managerDomainDN);
			}
			if (isSASLEnabled) {
				Map<String, Object> systemConfigMap = null;
				// Starts as true, so a failed or missing lookup still turns on the updated
				// communication mode.
				boolean useUpdatedSaslCommuncation = true;
				try {
					Map<String, String> queryFilterMap = new HashMap<String, String>();
					queryFilterMap.put("name", "SystemConfiguration");
					// Looks up the configuration object named SystemConfiguration and asks for
					// just this one attribute; Class.forName and the lookup may throw, and the
					// catch below handles that.
					systemConfigMap = getConnectorServices().getAttributes(Class.forName("branobex.object.Configuration"), queryFilterMap, Collections.singletonList("adSystemConfUseUpdatedSASLCommunication"));

					if(!Util.isEmpty(systemConfigMap) && systemConfigMap.containsKey("adSystemConfUseUpdatedSASLCommunication")) {
						if(null != systemConfigMap.get("adSystemConfUseUpdatedSASLCommunication")) {
							// Only a key that is present and non-null overrides the default,
							// converted with Util.otob.
							useUpdatedSaslCommuncation = Util.otob(systemConfigMap.get("adSystemConfUseUpdatedSASLCommunication"));
						}
					}

				}catch(Exception e) {
					// Any exception is logged, and useUpdatedSaslCommuncation keeps the value it
					// had before the failure.
					_log.warn(()-> get_requestID() + " exception occurrent while reading the system configuration for SASL cache. By default it is false");
				}
				
				
				
				
				// A new map is built on every call where SASL is enabled, replacing any earlier
				// options.
				kerberosSASLCommunicationOptions = new HashMap<>(); 
				// When updated communication is off, the Kerberos cache flag is forced to false
				// whatever the caller asked for; for example, updated=false with cache=true stores
				// false for both.
				if (useUpdatedSaslCommuncation) {
					kerberosSASLCommunicationOptions.put("adSystemConfUseUpdatedSASLCommunication", useUpdatedSaslCommuncation);
					kerberosSASLCommunicationOptions.put("useSASLKRBCache", useKerberosMarshalingCache);
				}
				else {
					kerberosSASLCommunicationOptions.put("adSystemConfUseUpdatedSASLCommunication", false);
					kerberosSASLCommunicationOptions.put("useSASLKRBCache", false);
				}
				
			}
		}
	}
	
	
	/**
	 * Stays null until a call takes the SASL-enabled path.
	 */
	private Map<String, Object> kerberosSASLCommunicationOptions;
	
	/**
	 * function to return ADApplicationConfig object 
	 * return ADApplicationConfig object
	 */
	public ADApplicationConfig getADApplicationConfig() {
		/*This function is used to return _adApplicationConfig object*/
		return _adApplicationConfig;
	}
	
	/**
	 * function to set _adApplicationConfig object
	 * @param _adConfig
	 * throws GeneralException
	 */
	public void setADApplicationConfig(ADApplicationConfig _adConfig) throws GeneralException  {
		/*This function is used to set _adApplicationConfig object*/
		this._adApplicationConfig = _adConfig;
	}
	
	
	/**
	 * Returns "UNKNOWN" when options is empty or has no non-null "phaseName"; otherwise it returns
	 * that value as a string.
	 */
	public String getPhaseName(Map<String, Object> options) {
		/*This function is used to return phase name*/
		String phaseName="UNKNOWN";
		if(Util.isEmpty(options))
			phaseName="UNKNOWN";
		else if(null!=options.get("phaseName"))
			 phaseName = Util.otos(options.get("phaseName"));
		return phaseName;		
	}
	
	
	/**
	 * Two-level store: the domain name maps to an id-to-object map. The inner map is created the
	 * first time and written back, so ids build up per domain and a repeated id replaces the older
	 * value.
	 */
	public void storeAgainstDomanName(String domainName, String id, Object objectToBeMaintained) {
		Map<String, Object> domainLevelStore= (Map<String, Object>) getUtility().groupMembershipStore().get(domainName);
		if (null == domainLevelStore) {
			domainLevelStore = new HashMap<String, Object>();
		}
		

		domainLevelStore.put(id, objectToBeMaintained);
		getUtility().groupMembershipStore().put(domainName, domainLevelStore);
	}
	
	
	/**
	 * Returns null when the store is missing, the domain is unknown or its map is empty.
	 */
	public Object getValueForDomainName(String domainName, String id){
		Map<String, Object> domainLevelStore= null;
		if(null!=getUtility().groupMembershipStore()) {
			domainLevelStore = (Map<String, Object>) getUtility().groupMembershipStore().get(domainName);
		}
		if(Util.isEmpty(domainLevelStore)) {
			return null;
		}		
		return domainLevelStore.get(id);
	}
	
	
	/**
	 * if startime and domainName are present, method will find difference between start time and current time and store it in a Map.
	 * @param durationMapLocal
	 * @param domainName
	 * @param forestName
	 * @param totalUsers
	 * @param startTime
	 * @param preLoadigEnabled
	 */
	public void calculateAndStorePartitionTime(Map<String, ForestStats> durationMapLocal, String domainName,String forestName, long totalUsers, DateTime startTime, boolean preLoadigEnabled) {
		// Nothing is recorded without both a start time and a domain name.
		if(null != startTime && domainName != null) {

			DateTime endTime = new DateTime();

			//Total time taken for each domain/user partition.
			long duration = endTime.getMillis() - startTime.getMillis();

			_log.debug(()-> get_requestID() + " Total time taken for " + domainName + " :" + duration);

			ForestStats forestStats=null;
			// Adds to the existing forest entry only when preloading is off; for example, 100
			// users, 5000 ms and 2 containers plus a call with 50 users and 2000 ms gives 150,
			// 7000 and 3. With preloading on, a new entry replaces the old one.
			if(durationMapLocal.containsKey(forestName) && !preLoadigEnabled) {
				forestStats=durationMapLocal.get(forestName);
				totalUsers=forestStats.getTotalUsers()+totalUsers;
				forestStats.setTotalUsers(totalUsers);
				forestStats.setTotalTimeInMilli(forestStats.getTotalTimeInMilli()+duration);
				forestStats.setTotalContainers(forestStats.getTotalContainers() + 1);
			}
			else {
				// A new entry starts with this call's users and duration and counts one container.
				forestStats=new ForestStats(forestName,totalUsers,duration);
				forestStats.setTotalTimeInMilli(duration);
				forestStats.setTotalContainers(1);
			}
			// The flag reflects the most recent call for the forest.
			forestStats.setPreloadingEnabled(preLoadigEnabled);
			if (forestStats != null)
				durationMapLocal.put(forestName, forestStats);
		}
	}

	/**
	 * Does nothing when the membership cache is null; totalUsers and totalTime are local values
	 * this method does not use.
	 */
	public void dataAnalysis() {

		long totalUsers = 0;
		long totalTime = 0;
		Map<String, ForestStats> allForestStats = new HashMap<>();
		ADMembershipCache instance = getUtility().groupMembershipStore();
		if ( instance != null) {
			_log.info(()-> get_requestID() + " Performing Data analysis");		
			List<String> partitionNames = (ArrayList<String>) instance.get("userPartitionsList");
			mergeForestStats(allForestStats, instance, partitionNames);
			List<String> partitionNames4Membership = (ArrayList<String>) instance.get("groupMembershipPartitionsList");
			mergeForestStats(allForestStats, instance, partitionNames4Membership);
			printForestStatistics(allForestStats);

			storeDataAnalysis(allForestStats);
		}
	}

	/**
	 * Prints all forest stats
	 * @param allForestStats
	 */
	private void printForestStatistics(
								Map<String, ForestStats> allForestStats) {

		for (String forestName : allForestStats.keySet()) {
			ForestStats forestStats = allForestStats.get(forestName);
			if (forestStats != null) {

				// Turns milliseconds into whole seconds by integer division, so 7500 ms is logged
				// as 7.
				final long totalTimeInSeconds = forestStats.getTotalTimeInMilli() != 0 ? forestStats.getTotalTimeInMilli() / 1000 : 0;

				_log.info(()-> get_requestID() + " Statistics of forest :" + forestName + ", Total users : "
						+ forestStats.getTotalUsers() + ", Total time taken to build all user, in seconds :" + totalTimeInSeconds);
			}
		}

	}

	/**
	 * Method computes average time taken to build user 
	 * @param allForestStats
	 */
	private void storeDataAnalysis(
										Map<String, ForestStats> allForestStats
										) {

		if (!Util.isEmpty(allForestStats)) {
			// Starts from the earlier "computePreload" map so that each forest's stored timings
			// carry over from run to run.
			Object dataAnalysisStoredObject = getApplication().getAttributeValue("computePreload");
			Map<String, Object> dataAnalysisObject = Util.isEmpty((Map<String, Object>) dataAnalysisStoredObject) ? new HashMap<>() : (HashMap<String, Object>) dataAnalysisStoredObject;
			for (String forestName : allForestStats.keySet()) {
				ForestStats forestStats = allForestStats.get(forestName);
				if (null != forestStats) {

					final long totalTime = forestStats.getTotalTimeInMilli();
					long totalUsers = forestStats.getTotalUsers();

					// Forests with no users are skipped, which avoids dividing by zero.
					if(0 == totalUsers) {
						continue;
					}

					// Average milliseconds per user, using integer division: 7000/150 gives 46.
					// When the total time is less than the user count the average is 0 and the
					// forest is not updated.
					long timeToBuilduser = totalTime/totalUsers;
					if (0 != timeToBuilduser) {
						// Overwrites the total in the ForestStats object with the per-user
						// average.
						forestStats.setTotalTimeInMilli(timeToBuilduser);
						Map<String, Object> forestOldObject = new HashMap<>();
						if (dataAnalysisObject.containsKey(forestName)) {// if data analysis data is present then getting value from it
							forestOldObject = (Map<String, Object>) dataAnalysisObject.get(forestName);
						}
						// Preloaded and non-preloaded averages are kept under separate keys, so
						// both can exist for one forest.
						if(forestStats.isPreloadingEnabled()) {
							forestOldObject.put("preloadingTime", forestStats.getTotalTimeInMilli());
						}else {
							forestOldObject.put("withoutPreloadingTime", forestStats.getTotalTimeInMilli());
						}
						forestOldObject.put("totalUsers", forestStats.getTotalUsers());
						// Runs after the entry is updated and before it is put back into the map.
						setNextRunPrelaodigStatus(forestOldObject);
						dataAnalysisObject.put(forestName, forestOldObject);

					}
				}
				else {
					_log.debug(()-> get_requestID() + " Stats not available for forest" + forestName);
				}
			}

			// Requires the AD application config to be set by this point.
			List<ForestConfig> forestList = getADApplicationConfig().getForestList();
			Set<String> forestNamesList = new HashSet<>();
			for(ForestConfig forestObj : Util.safeIterable(forestList)) {
				forestNamesList.add(forestObj.getForestName());
			}

			// Removes entries for forests that are no longer configured, including any updated
			// just above.
			dataAnalysisObject.keySet().retainAll(forestNamesList);
			final Map<String, Object> forestListToDispplay = dataAnalysisObject;
			_log.info(()-> get_requestID() + " " + "computePreload" + "forest list" + forestListToDispplay.keySet());
			//Store precompute timings as application connector state.
			setConnectorState("computePreload", dataAnalysisObject);
			//persists the application connector state
			saveConnectorState();
		} else {
			// Reached when no forest stats were gathered; the earlier state is neither changed nor
			// saved.
			_log.info(()-> get_requestID() + " No stats data to store");
		}
	}

}
