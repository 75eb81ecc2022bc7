package branobex.connector;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.services.v2.AccountMembershipAggregator;

public class AzureADConnector extends AbstractIQserviceConnector {

	private int _maxReadRetryCount;
	private HttpResponseWrapper httpResponse;
	private Map _jsonObject;
	private String _objectType;
	private ArrayList<String> _schemaAttributes;
	private AccessTokenManager tokenManager;

	private String HEADER_RETRY_AFTER;

	// thread pool components
	ThreadPoolExecutor threadPool;
	private int poolSize;
	private int maxPoolSize;
	private static int _keepAliveTime;

	private Map<String, branobex.object.ResourceObject> _objects;
	private Map<String, Object> spnAppRoles;

    Map<String, Map<String, List<String>>> pimMembershipCache;

	private static ConnectorLogger logger;

	public List<Map<String, Object>> populateAzurePIMMemberships(List<Map<String, Object>> userMaplist, String nativeIdentityAttribute) {
		// Both access tokens are fetched up front while state saving is on. Saving is then turned
		// off for the parallel work and turned back on in the finally block. A token failure is
		// only logged, and aggregation continues.
		tokenManager.setSaveConnectorState(true);

		try {
			tokenManager.setResourceAPI(AzureConstants.RessourceAPI.RESOURCE_MANAGEMENT_API.toString());
			tokenManager.getAccessToken();

			tokenManager.setResourceAPI(AzureConstants.RessourceAPI.MS_GRAPH_API.toString());
			tokenManager.getAccessToken();
		} catch (Exception e) {
			logger.error(() -> "Error occurred in 'collectChannelMembershipDetails' while updating refresh token in ", e);
		}
		tokenManager.setSaveConnectorState(false);

		// Each sublist becomes one task, so the number of sublists follows poolSize. The sublists
		// are views backed by userMaplist, not separate lists.
		List<List<Map<String, Object>>> subLists = splitListInSubLists(poolSize, userMaplist);
		List<AccountMembershipAggregator> aggregatorsList = new ArrayList<>();
		List<Map<String, Object>> resultMap = new ArrayList<>();
		// initialize thread pool and execute threads
		if(threadPool==null) {	
			logger.debug(()->"Thread Pool Initiated with PoolSize ");
			threadPool = new ThreadPoolExecutor(poolSize, maxPoolSize, _keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue());
		}


		for(List<Map<String, Object>> mapList: subLists) {
			aggregatorsList.add(new AccountMembershipAggregator(this, mapList, nativeIdentityAttribute));
		}

		try {
			// invokeAll blocks until every task is done. Results are appended in sublist order.
			List<Future<List<Map<String, Object>>>> resultList = threadPool.invokeAll(aggregatorsList);
			for(Future<List<Map<String, Object>>> list: resultList) {
				// If one task failed, get() throws here, and results from later tasks are not
				// added. The partial list is still returned.
				resultMap.addAll(list.get());
			}
		} catch (InterruptedException | ExecutionException e) {
			logger.error(()->"Error occurred in collect channels list thread", e);
		}finally {
			tokenManager.setSaveConnectorState(true);
			aggregatorsList.forEach(agg -> agg.close());
		}
		return resultMap;
	}

	/**
	 * Split List into SubLists
	 * @param numberOfSublist number of sublists to be created
	 * @param userMaplist main list
	 * @return Collection of sub list
	 */
	public List<List<Map<String, Object>>> splitListInSubLists(int numberOfSublist,
			List<Map<String, Object>> userMaplist) {
		int listSize = userMaplist.size();
		int chunkSize = listSize;
		List<List<Map<String, Object>>> listOfSublist = new ArrayList<>();
		// A zero or negative count, or an empty list, yields no sublists, so no aggregator tasks
		// run and the caller returns an empty result.
		if (numberOfSublist <= 0 || listSize == 0) {
			return listOfSublist;
		}
		// With more sublists requested than items, the whole list goes out as one sublist instead
		// of single-item chunks.
		if (numberOfSublist > listSize) {
			listOfSublist.add(userMaplist);
			return listOfSublist;
		} else {
			// Rounding up by one guarantees that numberOfSublist chunks cover the whole list. For
			// example, 10 items in 4 sublists gives chunkSize 3, so the chunks are [0,3) [3,6)
			// [6,9) [9,10). When the size divides evenly, fewer chunks can result: 8 items in 4
			// sublists gives chunkSize 3, so only three chunks are made.
			chunkSize = (listSize / numberOfSublist) + 1;
		}

		int start = 0;
		int end = chunkSize;

		for (int i = 0; i < numberOfSublist && start < userMaplist.size(); i++) {
			if (end >= userMaplist.size()) {
				end = userMaplist.size();
			}
			listOfSublist.add(userMaplist.subList(start, end));
			start = end;
			end += chunkSize;
		}
		return listOfSublist;
	}
	
    /**
    * Remove, add or modify attributes for the group object
    * @param map complete object fetched from application
    * @return Map with updated object attributes
    */
    private Map<String, Object> buildGroupObject(Map<String, Object> map) {
        // The id is renamed to objectId first, because the appRoles cache and the PIM lookup below
        // both key on objectId.
        if(map.get("id")!=null) {
            String nativeID = (String)map.get("id");
            map.remove("id");
            map.put("objectId", nativeID);
        }

        if(map.get("onPremisesSyncEnabled")!=null) {
            Boolean dirSyncEnabled = (Boolean)map.get("onPremisesSyncEnabled");
            map.remove("onPremisesSyncEnabled");
            map.put("dirSyncEnabled", dirSyncEnabled);
        }

        if(map.get("onPremisesLastSyncDateTime")!=null) {
            String lastDirSyncTime = (String)map.get("onPremisesLastSyncDateTime");
            map.remove("onPremisesLastSyncDateTime");
            map.put("lastDirSyncTime", lastDirSyncTime);
        }

        if(map.get("resourceProvisioningOptions")!=null){
            List<String> resourceProvisioningOptions = (List<String>)map.get("resourceProvisioningOptions");
            if(resourceProvisioningOptions.contains("Team")){
                map.put("teamsEnabled", true);
            }else{
                map.put("teamsEnabled", false);
            }
        }else{
            map.put("teamsEnabled", false);
        }

        // Service plans are expanded into cached objects before the schema filter below removes
        // attributes.
        if(map.get("servicePlans")!=null) {
            processServicePlanObjects(map);
        }

        /**
        * Forming AppRoles without processing
        * The AppRoles will either be of external format or a map itself.
        *
        * Example:
        * 1. External Format:
        *   DummyAppRole 1 : 2e7efcf0-1a6d-4dc6-892b-60abbf02e8aa
        *   DummyAppRole 2 : af831502-64fe-48c5-8b43-33ab15106de9
        * 2. From Azure into the map {logic like below}
        *  "appRoles": [
                {
                    "allowedMemberTypes": [
                        "User"
                    ],
                    "displayName": "DummyAppRole 1",
                    "id": "2e7efcf0-1a6d-4dc6-892b-60abbf02e8aa",
                    "isEnabled": true,
                    "lang": null,
                    "origin": "Application",
                    "value": null
                }
            ]

            The first role id is cached per objectId in spnAppRoles
        *
        */
        List<Map<String, Object>> appRoleList = (List<Map<String, Object>>) map.get("appRoles");
        List<String> appRoles = null;
        boolean appRolesisSchemaAttr = _schemaAttributes.contains("appRoles");
        
        if(appRolesisSchemaAttr){
            appRoles = new ArrayList<>();
        }

        if(!branobex.tools.Util.isEmpty(appRoleList)){
            boolean firstRole= true;
            for(Map<String, Object> appRoleMap : appRoleList){
                if(firstRole){
                    // Only the first role id is cached per objectId.
                    spnAppRoles.put((String)map.get("objectId"), (String)appRoleMap.get("id"));
                    firstRole=false;
                }
                if(appRolesisSchemaAttr){
                    appRoles.add(appRoleMap.get("displayName") + " : " + (String)appRoleMap.get("id"));
                }
            }
        }else{
            if(appRolesisSchemaAttr){
                // A group with no app roles still gets one placeholder entry when appRoles is in
                // the schema.
                appRoles.add("Default : 00000000-0000-0000-0000-000000000000");
            }
        }
        
        if(appRolesisSchemaAttr){
            map.put("appRoles", appRoles);
        }

        //PIM : Tag PIM membership to each object
        if((!branobex.tools.Util.isEmpty(pimMembershipCache)) && pimMembershipCache.containsKey(map.get("objectId"))){
            map.putAll(pimMembershipCache.get(map.get("objectId")));
        }

        //Manage attributes now
        ArrayList<String> keySet = new ArrayList<String>(map.keySet());
        for (String string : keySet) {
            if(!_schemaAttributes.contains(string)) {
                map.remove(string);
                continue;
            }else if(map.get(string)==null) {
                map.remove(string);
                continue;
            }else if(string.equalsIgnoreCase("owners") && !AzureUtils.isGroupOfTypeDistribution(map)) {
                List<Map<String, String>> ownersList = (List<Map<String, String>>) map.get(string);
                List<String> owners = new ArrayList<>();
                if(!branobex.tools.Util.isEmpty(ownersList)){
                        for(Map<String, String> ownerMap : ownersList){
                            if(null!=ownerMap.get("userPrincipalName"))
                                owners.add(ownerMap.get("userPrincipalName"));
                        }
                }
                map.put("owners", owners);
            }
        }
        return map;
    }
	
    /**
    * Fetch the application objects from map and create and cache the objects
    * @param map complete object fetched from application
    */
    private void processServicePlanObjects(Map<String, Object> map){
        List<Map<String, String>> servicePlans = (List<Map<String, String>>) map.get("servicePlans");
        List<Map<String, String>> planList = new ArrayList<Map<String, String>>();
        String skuid = (String)map.get("skuId");
        String skuPartNumber = (String)map.get("skuPartNumber");

        if(branobex.tools.Util.isNotNullOrEmpty(skuid) && !branobex.tools.Util.isEmpty(servicePlans)){
            for(Map<String, String> singleServicePlan: servicePlans){

                String servicePlanId = singleServicePlan.get("servicePlanId");
                // Plans without a servicePlanId are skipped. Each kept plan overwrites the plan
                // fields in map, so after the loop map holds the last kept plan's values.
                if(!branobex.tools.Util.isNotNullOrEmpty(servicePlanId)) {
                    continue;
                }else{
                    map.put("servicePlanId", servicePlanId);
                }

                String servicePlanName = singleServicePlan.get("servicePlanName");
                if(branobex.tools.Util.isNotNullOrEmpty(servicePlanName)){
                    map.put("servicePlanName", servicePlanName);
                }

                String provisioningStatus = singleServicePlan.get("provisioningStatus");
                if(branobex.tools.Util.isNotNullOrEmpty(provisioningStatus)){
                    map.put("provisioningStatus", provisioningStatus);
                }

                String appliesTo = singleServicePlan.get("appliesTo");
                if(branobex.tools.Util.isNotNullOrEmpty(appliesTo)){
                    map.put("appliesTo", appliesTo);
                }

                //Set ObjectId.
                String objectId = skuid + " : " + servicePlanId;
                map.put("objectId", objectId);
                String displayName = skuPartNumber + " : " + servicePlanName;
                map.put("displayName", displayName);
                _objects.put(objectId, new branobex.object.ResourceObject(objectId, displayName, _objectType, map));
            }
        }else{
            // Without a skuId or plans, the raw servicePlans list is dropped.
            map.remove("servicePlans");
        }
        return;
    }
    /**
	 * Process read request from resource REST APIs.
	 * 
	 * @param urlString
	 * @throws IOException
	 * @throws ConnectorException
	 */
	protected void processReadRequest(String urlString) throws IOException, ConnectorException {
		try {
			int nRetryCount = 1;
			Map<String, Object> responseHeader = new HashMap<>();
			boolean bRetry = processRead(urlString);

			// At most _maxReadRetryCount retries follow the first read. A value of zero or less
			// means no retry. If no response exists, the headers from the previous attempt are
			// reused.
			while (bRetry && nRetryCount <= _maxReadRetryCount) {

				if(null != httpResponse){
					responseHeader = httpResponse.getHeaders();
				}
				// Introduce the Sleep Interval
				Random randomGenerator = new Random();
				int lastRetryCount = nRetryCount;
				logger.debug(() -> "Applying retry mechanism : Retry count : " + lastRetryCount);
				int sleepInterval;
				if(responseHeader.containsKey(HEADER_RETRY_AFTER)){
					// Retry-After is read as seconds, fractions allowed, and converted to
					// milliseconds. For example, "1.5" gives 1500.
					sleepInterval = (int)(Double.parseDouble((String) responseHeader.get(HEADER_RETRY_AFTER))*1000);
				}else{
					// Exponential backoff with up to one second of jitter. Retry 1 sleeps 2000 to
					// 3000 ms, and retry 3 sleeps 8000 to 9000 ms.
					sleepInterval = (1<<nRetryCount)*1000 + randomGenerator.nextInt(1001);
				}

				logger.debug(() ->"Sleep Interval in milli seconds : " + sleepInterval);
				
				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException e) {
					logger.error(()->"Inside the catch block of while loop..", e);
				}

				bRetry = processRead(urlString);
				nRetryCount++;
			}
			if (bRetry && nRetryCount > _maxReadRetryCount) {
				logger.error(()->"Exception occurred while trying to receive data from Server. Number of retries exceeded." +retrieveErrorMessage());
				// This plain Exception is caught below and rethrown as a ConnectorException.
				throw new Exception("Exception occurred while trying to receive data from Server. Number of retries exceeded." +retrieveErrorMessage());
			}

			if (_jsonObject == null) {
				logger.error(() -> "Null response received for API - " + urlString);
				throw new InvalidResponseException("Null response received from API.");
			}
			
		} catch (ObjectNotFoundException e) {
			logger.error(()->"ObjectNotFoundException Exception occurred.  ", e);
			throw e;
		} catch (Exception e) {
			logger.error(()->"Exception occurred in processReadRequest.  ", e);
			throw new ConnectorException("Exception occurred in processReadRequest.  Error - " + getExceptionMessage(e));
		}
	}
}
