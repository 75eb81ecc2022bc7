package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.CommunicationException;
import javax.naming.ServiceUnavailableException;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.DomainConfig;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

@SuppressWarnings("unchecked")
public class ADLDAPConnector extends LDAPConnector {

    ///////////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    ///////////////////////////////////////////////////////////////////////////


    private static ConnectorLogger    _log;
    private boolean                   isPartitionedAggregation;
    private boolean                   _doStatsOnCompletionOfHasNext;
    private boolean                   _isDeltaAgg = false;
    boolean                           _isDeltaPartitionAggregation = false;
    private boolean                   _aggForLDAPUniqueAttCheck;

        /**
         * Runs in a fixed order: apply overrides, initialise AD and SASL config, store the
         * application, then either finish a cookie-save phase with an empty iterator or build a
         * single- or multi-forest iterator.
         */
        @Override
        public CloseableIterator<branobex.object.ResourceObject> iterateObjects(final String objectType, Filter filter,
                                                                final Map<String, Object> options)
                throws ConnectorException {

            // sets the operation for the LoggerUtil
            LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
            final int requestId = get_requestID();
            CloseableIterator<branobex.object.ResourceObject> iterator = null;
            _log.info(() -> requestId + " Received request for aggregation: Starting operation to create the iterator instance for: " + objectType);

            // Any cloudConfigOverrides entry marks this run as a unique-attribute-check
            // aggregation. The application is re-pointed only when iterateSearchFilter is also
            // present.
            if(!Util.isEmpty(options) && options.containsKey("cloudConfigOverrides")){
                _log.debug(() -> requestId +" " +"cloudConfigOverrides"+" is present in options with value as " + options.get("cloudConfigOverrides"));
                _aggForLDAPUniqueAttCheck = true;
                Map<String, String> configMap = (Map<String, String>)options.get("cloudConfigOverrides");
                if(configMap.containsKey("iterateSearchFilter")){
                    _log.debug(() -> get_requestID() +" " + "iterateSearchFilter" + " is present in " + "cloudConfigOverrides" + " with value as " + configMap.get("iterateSearchFilter"));
                    resetApplicationWith(configMap.get("searchDN"), configMap.get("iterateSearchFilter"));
                }
            }

            // Statistics are deferred to the end of hasNext only for unfiltered runs, and only
            // when options are empty or carry the flag under this exact key.
            if(filter==null &&  (Util.isEmpty(options) || Util.getBoolean(options, "doStatsOnCompletitionOfHasNext")))
                _doStatsOnCompletionOfHasNext = true;

            try {
                initADApplicationConfig();
                initConnectorConfigForSASLCommunication(true, null);
            }
            catch (Exception e) {
                // Failures are logged with the request id and rethrown unchanged, so callers see
                // the original exception.
                _log.error(()->  get_requestID() +
                        " Error occurred while initializing AD application ", e);
                throw e;
            }

            try {
                // store the latest Application object
                storeApplication();
            } catch (Exception e) {
                _log.error(()->get_requestID()+" Error occurred while getting the latest application ", e);
                throw e;
            }

            // Active servers are taken from SERVER_INFO only when options are non-empty.
            if (!Util.isEmpty(options))
                getUtility().setActiveServers((List) options.get("SERVER_INFO"));

            _isDeltaAgg = Util.getBoolean(options, "deltaAggregation");

            isPartitionedAggregation = isPartitionedIteration(options);
            // A partitioned delta aggregation needs both partitioning and the deltaAggregation
            // flag.
            _isDeltaPartitionAggregation = isPartitionedAggregation && _isDeltaAgg;

            final boolean isDataAnalysisEnabled = getUtility().isDataAnalysisEnabled();

            final int cachePort = getUtility().getCachePort();

            // This only logs. A negative cache port together with enableCache not set means no
            // membership preloading happens.
            if (cachePort < 0 && !getBooleanAttribute("enableCache")) {
                _log.info(() -> get_requestID() +" " +"enableCache" +" is not set to true in application, hence skipping all local and foreign membership preloading.");
            }

            _log.info(() -> concatenateStrings(String.valueOf(get_requestID()),
                    " Flags:    Data Analysis = " + (isDataAnalysisEnabled ? "on" : "off"),
                    "Multi Forest = " + (isMultiForest() ? "yes" : " no"),
                    "Delta Aggregation = " + (isDeltaAgg() ? "yes" : "no"),
                    "Partitioned Delta Aggregation = " + (_isDeltaPartitionAggregation ? "yes" : "no"),
                    "Preloading = " + (getUtility().isPreloadingEnabled() ? "on" : "off"),
                    "Preloading Phase = " + (isPreloadingPartition(options) ? "yes" : "no"),
                    "Save Cookie Phase = " + (isCookieSavePhase(options) ? "yes" : "no"),
                    "Statistics Phase = " + (isStatisticsPhase(options) ? "yes" : "no"),
                    "Cache Port = " + cachePort,
                    "Suggested Partitions = " + getSuggestedPartitionCount(options),
                    "Object Type = " + objectType));

            // In the cookie-save phase no objects are returned. saveCookie persists the delta
            // state as a side effect, and the caller gets an empty iterator.
            if (saveCookie(options)) {
                if(isStatisticsPhase(options)){
                    _log.debug(() -> get_requestID() + " Statistics phase started");
                    // Data analysis runs only for a partitioned full (non-delta) account
                    // aggregation, after the cache has replicated.
                    if(isPartitionedAggregation && "account".equals(objectType) && !_isDeltaAgg) {
                        getUtility().setEnableDataAnalysis(isDataAnalysisEnabled);
                        getUtility().waitForCacheToReplicate(options);
                        dataAnalysis();
                    }
                }
                iterator = new EmtpyCloseableIterator<branobex.object.ResourceObject>();
            } else {
                try {

                    if (isMultiForest())
                        iterator = iterateObjectsMultiForest(objectType, filter, options);
                    else
                        iterator = iterateObjectsSingleForest(objectType, filter, options);
                }
                catch (Exception e)
                {
                    _log.error(() -> get_requestID() + " Error occurred while creating the iterator instance ", e);
                    throw e;
                }

                _log.info(() -> requestId + " Request to create AD objects iterator instance completed for type: " + objectType);
            }
            return iterator;
        }

        @Override
        public boolean isRetryRequired(final Exception ex) {
            final boolean retry;
            if ((ex instanceof CommunicationException) || (ex instanceof ServiceUnavailableException)) {
                _log.debug(() -> get_requestID() + " The exception is retryable");
                retry = true;
            } else if (ex != null && ex.getMessage() != null) {
                retry = shouldRetry(ex, ex.getMessage(), null);
            } else {
                retry = false;
            }

            return retry;
        }

        /**
         * Returns true whenever this is the cookie-save phase, even if no cookie ended up being
         * saved. A cookieMap passed in options is used before the cache is read. An empty map
         * leaves the connector state untouched.
         */
        private boolean saveCookie(Map<String, Object> options) throws ConnectorException {
            boolean saveAppPartition = false;
            if(null != options && isCookieSavePhase(options)){
                saveAppPartition = true;
                Map cacheCookieMap = Util.otom(options.get("cookieMap"));
                if(null == cacheCookieMap) {
                    getUtility().waitForCacheToReplicate(options);
                    cacheCookieMap = readCookieFromCache();
                }
                if(!Util.isEmpty(cacheCookieMap)) {
                    setConnectorState("deltaAggregation", cacheCookieMap);
                    saveConnectorState();
                }
            }
            return saveAppPartition;
        }


        /**
         * Builds one cookie map per domain DN, merging the application's stored cookie with the
         * cached one. Domains missing from the domain list are dropped from the result, and null
         * domain entries are skipped.
         */
        private Map readCookieFromCache() {
            _log.debug(() -> get_requestID() + " Reading cookie from the cache");

            Map<String, Map<String, String>> cookieFromCache = new HashMap<String, Map<String, String>>();
            HashMap<String, Map<String,String>> cookieFromApp = null;
            // The stored application is preferred, so cookies saved earlier in this run are seen.
            Application   application = (getStoredApplication() != null) ? getStoredApplication() : getApplication();

            Object   value = application.getAttributeValue("deltaAggregation");
            if(null != value) {
                cookieFromApp = (HashMap<String, Map<String,String>>)value;
            }
            else
            {
                cookieFromApp = new HashMap<String, Map<String,String>>();
            }

            List<DomainConfig> domainConfigList = getADApplicationConfig().getDomainList();

            for(DomainConfig config : domainConfigList) {
                if(null != config) {
                    HashMap<String,String> cookieListFromCache =   (HashMap<String, String>)getValueForDomainName(config.getDomainDN(),"DeltaCookie");
                    Map<String, String> mergedOldCacheCookieMap = ADUtil.mergeCookieMapsForDomain(cookieFromApp.get(config.getDomainDN()),cookieListFromCache);
                    cookieFromCache.put(config.getDomainDN(),mergedOldCacheCookieMap);
                }
            }
            return cookieFromCache;
        }
        /**
         * Pages through DirSync results only to advance the cookies, then returns the final cookie
         * map. The caller's options map is changed: initializeDirSync stays set to true.
         */
        private HashMap<String, HashMap<String, String>> initializeDirSyncForDelta(Map<String, Object> options,
                                                                                   final Schema schema) throws ConnectorException{
            _log.debug(() -> get_requestID() + " getting latest cookies for dirSync");
            DirSyncIterator diriterator = null;
            Object tempPartitionContext = null;
            boolean isPartitionCtx = false;
            if(null==options) options = new HashMap<String,Object>();
            options.put("initializeDirSync" ,true);
            if(options.containsKey("partitionCtx")) {
                // partitionCtx is held back while the DirSyncIterator is built and is put back
                // after the loop.
                tempPartitionContext = options.remove("partitionCtx");
                isPartitionCtx = true;
            }
            diriterator = new DirSyncIterator(schema, options, false);
            diriterator.init(schema);
            boolean isNextDirSyncObjet = true;
            while(isNextDirSyncObjet){
                // Each page is drained before searchDelta fetches the next one. The loop ends when
                // searchDelta returns false.
                try{
                    if(diriterator._resultSet != null && diriterator._resultSet.hasMoreElements())
                    {
                        while(diriterator._resultSet.hasMoreElements())
                            diriterator._resultSet.next();
                    }
                    else
                        isNextDirSyncObjet = diriterator.searchDelta();
                }
                catch (Exception e) {
                    // Any error ends paging with only a warning, and the cookies gathered so far
                    // are still returned.
                    _log.warn(()-> get_requestID()+" dirSync initialization failed "+e.getMessage());
                    isNextDirSyncObjet =false;
                }
            }
            if(isPartitionCtx)
                options.put("partitionCtx", tempPartitionContext);
            return (HashMap<String, HashMap<String, String>>)diriterator.getCookieMap();
        }

}
