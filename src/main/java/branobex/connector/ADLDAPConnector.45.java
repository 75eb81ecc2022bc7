package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import branobex.connector.activedirectory.ADMembershipCache;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.ForestStats;
import branobex.object.Schema;

/**
 * Connector for Active Directory.
 *
 */

@SuppressWarnings("unused")
public class ADLDAPConnector extends LDAPConnector {


    private static ConnectorLogger _log;


    /**
     * Name of the msDS-PrincipalName attribute used to filter aggregated objects.
     **/
    public static String ATTR_MSDS_PRINCIPAL_NAME;

    ADUSNIterator _adUSNIterator;

    HashMap<String, String> _uSNChangeHighestChangeNumMap;

    private boolean isPartitionedAggregation;

    private boolean _doStatsOnCompletionOfHasNext;

    HashMap<String, HashMap<String, String>> cookieMap;


    protected class ADLDAPIterator extends LDAPConnector.LDAPIterator {

        String _strPrincipalName;

        Schema _schema;

        private Map<String, ForestStats> _forestStatsMap;

        /**
         * Walks through the container iterators, skipping objects whose principal name
         * does not match when a principal name is set.
         *
         * @return True if there are more objects, false if not.
         */
        @Override
        public boolean hasNext() {
            String partitionName = null;
            boolean hasNext = false;
            ContainerIterator it = null;
            // The log context is refreshed on every call, because each call may process objects
            // from a different container.
            getADApplicationConfig().updateLogContextWithSensitiveData();

            // The first call opens the first container lazily and stamps its start time, which
            // calculatePartitionTimeInHasNext later reads.
            if (_currenContainerIterator == null) {
                it = getIterator();
                if (it != null) {
                    setCurrenContainerIterator(it);
                    _currenContainerIterator.setAggStartTimeStamp();
                }

            }

            it = _currenContainerIterator;

            while (it != null && !hasNext) {
                try {
                    hasNext = it.hasNext();
                    // If principalname is not empty, continue fetching if we dont find a match for them
                    if (!Util.isNullOrEmpty(_strPrincipalName)) {
                        // Objects are consumed through next() until one's principal name matches
                        // ignoring case. An object without the attribute throws here, and the
                        // catch below records the error and ends the current container.
                        while (hasNext) {
                            branobex.object.ResourceObject obj = this.next();
                            String strPrincipalName = (String) obj.getAttribute(ATTR_MSDS_PRINCIPAL_NAME);
                            if (strPrincipalName.toLowerCase().equals(_strPrincipalName.toLowerCase())) {
                                break;
                            }
                            hasNext = it.hasNext();
                        }

                    }
                } catch (Exception ex) {
                    _log.error( () -> get_requestID() + " Exception occurred in ADLPDAIterator#hasNext: ",  ex);
                    this.collateErrors(ex);
                    hasNext = false;
                }

                if (!hasNext) {
                    // The first partition context found is kept for the rest of this call. Without
                    // partitioning it is replaced below by the container's base DN.
                    partitionName = (partitionName == null) ? _currenContainerIterator.getPartitionContext() : partitionName;
                    if (!isPartitionedAggregation() && _currenContainerIterator != null) {
                        /**
                         * We want to capture the search DN when container partitioning is not enabled.
                         */
                        partitionName = "DN:" + _currenContainerIterator._baseDn;
                    }
                    // Partition timing is gathered only for the account schema while data analysis
                    // is enabled. The stats map is created on first use.
                    if ( "account".equals(_schema.getObjectType())&& getUtility().isDataAnalysisPhaseEnabled()) {
                        if (_forestStatsMap == null) {
                            _forestStatsMap = new HashMap<>();
                        }
                        calculatePartitionTimeInHasNext(partitionName);
                    }

                    /** Close the iterator and get a new one */
                    it.close();
                    // The current iterator is cleared before the next container is opened. The
                    // loop then continues on that container until an object is found or no
                    // containers remain.
                    _currentIterator = null;
                    it = getIterator();
                    if (it != null) {
                        setCurrenContainerIterator(it);
                        _currenContainerIterator.setAggStartTimeStamp();
                    }
                } else {
                    // This counts each true result per container. The count is passed to
                    // calculateAndStorePartitionTime when the container ends.
                    _currenContainerIterator._totalObjectsAggreated++;
                }
            }

            /** finally we ran out of containers */
            if (!hasNext && !checkForMoreContainerIterator()) {
                /** Run the post aggregation tasks */
                finishContainerAggregation(partitionName);
            }
            // This runs on every false result while the flag is set, not only after the final
            // container.
            if (!hasNext && _doStatsOnCompletionOfHasNext && "account".equals(_schema.getObjectType())) {
            	dataAnalysis();
            }
            return hasNext;
        }

        private void calculatePartitionTimeInHasNext(String partitionName){
                String forestName = null;
                DateTime containerStartTime = _currenContainerIterator.getAggStartTimeStamp();
                String domainDN = getDomainDNFromSearchDN(_currenContainerIterator._baseDn);
                DomainConfig domainConfObject = getADApplicationConfig().getDomainConfigFromDomainDN(domainDN);

                if (domainConfObject != null) {
                    forestName = domainConfObject.getForestName();
                    // Timing is stored only when both the partition and forest names are known.
                    if (Util.isNotNullOrEmpty(partitionName) && Util.isNotNullOrEmpty(forestName)) {
                        calculateAndStorePartitionTime(_forestStatsMap, partitionName, forestName, _currenContainerIterator._totalObjectsAggreated, containerStartTime,false);
                    }
                } else {
                    _log.warn(() -> get_requestID() + " Domain configuration not found for the domain : " + domainDN + " while doing data analysis in the hasNext");
                }


        }

        private void finishContainerAggregation(String partitionName) {
            // Errors collected in hasNext fail the aggregation only once all containers are
            // exhausted, and errorCount is zeroed first.
            if (_aggErrors != null) {
                errorCount = 0;
                throw new RuntimeException(_aggErrors.toString());
            }

            StringBuilder aggrCompleteBuilder = new StringBuilder();
            aggrCompleteBuilder.append(get_requestID()).append(" Aggregation completed");
            if (Util.isNotNullOrEmpty(partitionName)) {
                aggrCompleteBuilder.append(" for partition: ").append(partitionName);
            }
            aggrCompleteBuilder.append(", Processing post aggregation tasks");
            _log.info(() -> aggrCompleteBuilder.toString());

            /** storing the partition statistics in the membership store */
            if (getUtility().isDataAnalysisPhaseEnabled() && "account".equals(_schema.getObjectType())) {
                ADMembershipCache membershipStore = getUtility().groupMembershipStore();
                if (membershipStore != null) {
                    try {
                        // A failure to store statistics is logged at info level and does not fail
                        // the aggregation.
                        membershipStore.addParitionStatistics(partitionName, _forestStatsMap);
                    } catch (ConnectorException e) {
                        _log.info(() -> get_requestID() + " Exception occurred while storing aggregation statistics for the partition" + partitionName + " " + e.getMessage());
                    }
                }
            }

            // Persist the delta aggregation cookies in the connector state
            if (null != cookieMap) {
                _log.debug(() -> get_requestID() + " Updating cookie information");
                setConnectorState("deltaAggregation", cookieMap);
                saveConnectorState();
            }
            // The last change number is saved only when at least one highest change number was
            // recorded.
            if (null != _adUSNIterator && _uSNChangeHighestChangeNumMap != null && _uSNChangeHighestChangeNumMap.size() > 0) {
                _adUSNIterator.saveLastChangeNumber(_schema);
            }

            // Mark an IDN app as V2 in the connector state after aggregation completes
            if (isIDN() && !isV2App()) {
                setConnectorState("ADAppVersion", "V2");
                saveConnectorState();
            }
        }
    }

}
