package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracing;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.activedirectory.CachedAccountIterator;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

public class ADLDAPConnector extends LDAPConnector {

    public static String ATTR_DELTA_ITERATION_MODE;
    public static String ATTR_MANAGE_RECYCLEBIN;

    /**
     * USN iterator object for delta aggregation.
     */
    ADUSNIterator _adUSNIterator;
    /**
     * Flag to identify that the connector is working for the aggregation flow.
     */
    boolean _isAggFlow = false;
    /**
     * Flag to check if the aggregation task is partitioned or not
     */
    private boolean isPartitionedAggregation = false;
    /**
     * Forces the dirSync cookie to be fetched on each partition.
     */
    private boolean _doStatsOnCompletionOfHasNext;
    /**
     * Flag to identify delta aggregation
     */
    private boolean _isDeltaAgg = false;
    /**
     * Use to store the maps of the root node distinguished name as key and the cookie for each root node.
     */
    HashMap<String, HashMap<String, String>> cookieMap;

    /**
     * Flag to identify if delta aggregation is being done partition-wise
     */
    boolean _isDeltaPartitionAggregation = false;

    /**
     * Flag to identify if aggregation is being done for UniqueAttributeSettings check
     */
    private boolean _aggForLDAPUniqueAttCheck;

    private static ConnectorLogger _log;

    /**
     * Returns the iterator for a single forest: a cached account iterator for the group phase,
     * a shared mailbox iterator, a delta (uSNChanged or dirSync) iterator or a full aggregation iterator.
     */
    @ConnectorTracing
    public CloseableIterator<branobex.object.ResourceObject> iterateObjectsSingleForest(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {
        CloseableIterator<branobex.object.ResourceObject> iterator = null;
        // In the group phase the accounts are served from the cache
        if(options != null && getPhaseName(options).equals("group"))
        {
            Schema schema = getSchema(objectType);
            iterator = new CachedAccountIterator(schema,options,this);
            _log.info(()->get_requestID() + " Phase is "+getPhaseName(options) + ". So returning "+CachedAccountIterator.class.toString());
            return iterator;
        }

        boolean isPartitionedIterate = isPartitionedIteration(options);
        // Either the option or the field is enough to fetch dirSync cookies on a partition.
        boolean bringCookieOnEachPartition = Util.getBoolean(options, "bringCookieOnEachPartition") || _doStatsOnCompletionOfHasNext;

        // this flag is set to true for every group and nested group aggregation type
        // so that delta aggregation can work for iqservice.
        isDeltaForGroup = _isDeltaAgg;

        Schema schema = getSchema(objectType);

        // Fetch configured delta iteration type from application
        String deltaIterType = getApplication().getStringAttributeValue(ATTR_DELTA_ITERATION_MODE);
        // Fetch Manage RecycleBin flag from application
        Boolean manageRecycleBin = getApplication().getBooleanAttributeValue(ATTR_MANAGE_RECYCLEBIN);

        this._isAggFlow = true;

        // A null mode becomes an empty string so that it matches neither delta mode.
        if (Util.isNullOrEmpty(deltaIterType)) {
            deltaIterType = "";
        }

        // Preload shared mailbox memberships for full account aggregation
        if ("account".equalsIgnoreCase(objectType) &&
                getADApplicationConfig().shouldManageSMBForUsers() && !_isDeltaAgg && !_aggForLDAPUniqueAttCheck) {
            StringBuilder iqServiceRequestID = null;
            if (!Util.isEmpty(options) && options.get("reqIDToGetPreloadedShMbx") != null) {
                iqServiceRequestID = new StringBuilder(options.get("reqIDToGetPreloadedShMbx").toString());
            }

            _log.debug(()->"Pre-loading Shared mailbox memberships during account aggregation for: " + getApplication().getName());
            preloadSharedMBForAccountAgg(iqServiceRequestID, true);
        }

        if (getADApplicationConfig().shouldAggregateSMBObject(objectType)) {

            // Delta is not supported for shared mailboxes, so an empty iterator is returned
            // instead of an error.
            if (_isDeltaAgg) {
                _log.warn(() -> get_requestID() + " Delta aggregation is not supported for the sharedMailbox object");
                iterator = new EmtpyCloseableIterator<>();
                return iterator;
            }

            _log.debug(() -> "Aggregating Shared Mailbox objects for the application: " + getApplication().getName());
            iterator = getSharedMBIterator(objectType, filter, options);
            return iterator;
        } else if ("sharedMailbox".equalsIgnoreCase(objectType)) {
            _log.warn(() -> "Skipping the aggregation for shared mailbox object");
            iterator = new EmtpyCloseableIterator<>();
            return iterator;
        }
        if (_isDeltaAgg) {

            if ("uSNChanged".equalsIgnoreCase(deltaIterType)) {
                _log.info(()->get_requestID() + " Starting Delta aggregation using uSNChange...");
                initializeDeltaIterationMode();
                _adUSNIterator = new ADUSNIterator(schema, filter, options);
                _adUSNIterator.init();
                iterator = _adUSNIterator;
            } else if ("dirSync".equalsIgnoreCase(deltaIterType)) {

                _log.info(()->get_requestID() + " Starting Delta aggregation using dirSync...");
                // This changes the caller's options map, and only for non-partitioned account
                // delta.
                if (null != options && "account".equalsIgnoreCase(objectType)
                        && !_isDeltaPartitionAggregation) {
                    options.put("GroupMembershipDelta", true);
                }
                DirSyncIterator iterator1 = new DirSyncIterator(schema, options, manageRecycleBin);
                iterator1.init(schema, null);
                // Account containers are filled only in non-partitioned account delta, matching
                // the GroupMembershipDelta flag above.
                if ("account".equalsIgnoreCase(objectType)
                        && !_isDeltaPartitionAggregation)
                    iterator1.populateAccountCotainers(schema);

                iterator = iterator1;
            } else {
                // Any other value, including an unset mode (normalized to an empty string above),
                // stops delta aggregation with this error.
                throw new ConnectorException("Delta iteration mode can be either uSNChanged or dirSync. Provide correct value for attribute '" +
                        ATTR_DELTA_ITERATION_MODE + "' under application configuration.");
            }

        } else {

            // Initialize dirSync cookies for non-partitioned aggregation or when requested on each partition.
            if ("dirSync".equalsIgnoreCase(deltaIterType) && filter == null) {
                if (!isPartitionedIterate || bringCookieOnEachPartition) {
                    // This local map shadows the cookieMap field, so the field is not set here.
                    HashMap<String, HashMap<String, String>> cookieMap = initializeDirSyncForDelta(options, schema);
                    // Saves cookie into application object for non-partitioned full aggregation.
                    if (!isPartitionedIterate) {
                        _log.debug(()->get_requestID()+" Saving cookie in application object");
                        getApplication().setAttribute("deltaAggregation", cookieMap);
                    }
                }
            } else if ("uSNChanged".equalsIgnoreCase(deltaIterType) && filter == null) {
                _log.debug(()->get_requestID()+" getting latest cookies for uSNChanged.");
                _adUSNIterator = new ADUSNIterator(schema, filter, options);
                // A failure to read the highest uSNChanged is only logged, so the full aggregation
                // still runs.
                try {
                    _adUSNIterator.getHighestChangeNumber();
                } catch (GeneralException ge) {
                    // Continue with the full agg if uSNChange initialization fails
                    _log.info(()->get_requestID() + " uSNChange initialization failed " + ge.toString());
                }
            }

            // A null partition context means the aggregation is not partitioned.
            String partitionContext = Util.getString(options, "partitionCtx");
            if (partitionContext != null) {
                _log.info(()->get_requestID() + " Full aggregation started for partition Context: " + partitionContext);
            } else {
                _log.info(()->get_requestID() + " Performing non-partitioned Full aggregation");
            }

            ADLDAPIterator adldapIterator = new ADLDAPIterator(schema, null, filter, options, manageRecycleBin);
            adldapIterator.init(partitionContext);
            iterator = adldapIterator;

        }
        return iterator;
    }

    /**
     * Iterates objects across forests. For account aggregation the group memberships are preloaded
     * (or awaited) before delegating to the single forest iteration.
     */
    @ConnectorTracing
    public CloseableIterator<branobex.object.ResourceObject> iterateObjectsMultiForest(String objectType, Filter filter,
                                                                       Map<String, Object> options)
            throws ConnectorException
    {
        CloseableIterator<branobex.object.ResourceObject> iterator = null;
        isPartitionedAggregation = isPartitionedIteration(options);

        // Data analysis is set only for unfiltered iteration.
        if(filter == null)
            getUtility().setEnableDataAnalysis(getUtility().isDataAnalysisEnabled());

        if ("account".equals(objectType) && filter == null) {
            if (null != options)
                getUtility().setActiveServers((List) options.get("SERVER_INFO"));
            // Memberships are loaded here by the preloading partition or by a non-partitioned full
            // aggregation; every other account partition waits for the cache to be replicated.
            if (isPreloadingPartition(options) || (!isPartitionedAggregation && !isDeltaAgg())) {
                set_performingMembershipPreloadInCache(true);
                getUtility().prefetchMemberships(options, getSuggestedPartitionCount(options));
                set_performingMembershipPreloadInCache(false);
                if (null != options && null != options.get("userPartitionsList"))
                    getUtility().storePartitionNames("userPartitionsList", (List)options.get("userPartitionsList"));
                if (null != getUtility().groupMembershipStore()) {
                    // The completion key is written only after the prefetch and the partition
                    // names are stored.
                    getUtility().groupMembershipStore().putCompletionKey();
                }
                // A partitioned preloading partition only fills the membership cache and returns
                // no accounts, and the non-null iterator skips the single forest iteration below.
                if (isPartitionedAggregation) {
                    iterator = new EmtpyCloseableIterator<>();
                }
            } else {
                getUtility().waitForCacheToReplicate(options);
            }
            // In partition-wise delta aggregation, failed preload domains stop the run: the
            // preloading partition fails with all errors, while an account partition fails only on
            // an error that contains its own partition context.
            if (_isDeltaPartitionAggregation && null != getUtility().groupMembershipStore() && !Util.isEmpty(options)) {
                List<String> errors = Util.otol(getUtility().groupMembershipStore().get("failedPreloadDomain"));
                if (!Util.isEmpty(errors)) {

                    if ("Preload Memberships".equals(options.get("partitionCtx"))) {
                        throw new ConnectorException(errors.toString());
                    }

                    if ("account".equals(options.get("phaseName"))
                            && null != options.get("partitionCtx")) {
                        for (String error : Util.safeIterable(errors)) {
                            if (error.contains(Util.otos(options.get("partitionCtx")))) {
                                throw new ConnectorException(error);
                            }
                        }
                    }
                }
            }
        }
        // Only the non-preloading paths get here with no iterator.
        if (null == iterator)
            iterator = this.iterateObjectsSingleForest(objectType, filter, options);
        return iterator;
    }

}
