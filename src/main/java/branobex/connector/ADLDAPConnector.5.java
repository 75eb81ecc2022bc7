package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Builds aggregation partitions for Active Directory: one per configured search DN, contact search
 * DN and gMSA search DN, or a fixed set split by objectGUID for auto partitioning.
 */
public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);

    /**
     * Phase number for the next phase partition; each phase partition takes the current value and
     * advances it by one.
     */
    private int _currentPartitionPhase = 0;
    HashMap<String, HashMap<String, String>> cookieMap;
    boolean _isDeltaPartitionAggregation = false;

    /** Creates partitions for aggregation based on the object type, filter, and config information.
     * 
     * @param objectType
     * Specific object type to aggregate
     * @param suggestedPartitionCount
     * Suggested max number of partitions to create
     * @param filter
     * Filter to apply to aggregation
     * @param ops
     * Additional information
     * 
     * @return the partitions, or null if none were built
     * @throws ConnectorException 
     * 
     */
    @Override
    public List<Partition> createIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, 
            Map<String,Object> ops)
    throws ConnectorException {

        List<Partition> partitions = new ArrayList<Partition>();
        Schema schema = getSchema(objectType);

        List<SearchDNConfig> searchDNs = this.getADApplicationConfig().getSearchDN();
        List<SearchDNConfig> contactSearchDNs = this.getADApplicationConfig().getContactSearchDN();
        List<SearchDNConfig> gMSASearchDNs = this.getADApplicationConfig().getMSASearchDN();
        String objectClass = null;
        boolean isgMSATypeAccount = false;
        boolean useAccountScopeForContact = this.getApplication().getBooleanAttributeValue("useAccountScopeForContact");
        // With no contact DNs but account scope used for contacts, the default filter for the
        // account DNs is built for "both".
        if(Util.isEmpty(contactSearchDNs) && useAccountScopeForContact){
            objectClass = "both";
        }

        //Check if its a multiple SearchDN config
        if(Util.size(searchDNs) > 1 || !Util.isEmpty(contactSearchDNs) || (!Util.isEmpty(gMSASearchDNs) && !Util.isEmpty(searchDNs))) {
            // One account DN alone, with no contact or gMSA DNs, builds no partition here, so the
            // method returns null.
            _log.debug(() -> _requestID + " Building partition objects for multiple search DNs");
            // The list passed in is appended to and returned, so account, contact and gMSA
            // partitions share one list.
            partitions = this.buildPartitionObject(objectType, filter, ops, partitions, schema, searchDNs, objectClass, isgMSATypeAccount);
        }

        if(!Util.isEmpty(contactSearchDNs)){
            objectClass = "contact";
            isgMSATypeAccount = false;
            _log.debug(() -> _requestID + " Building partition objects for contact search DNs");
            partitions = this.buildPartitionObject(objectType, filter, ops, partitions, schema, contactSearchDNs, objectClass, isgMSATypeAccount);
        }

        if(!Util.isEmpty(gMSASearchDNs)) {
            objectClass = "msDS-GroupManagedServiceAccount";
            isgMSATypeAccount = true;
            _log.debug(() -> _requestID + " Building partition objects for gmsa search DNs");
            partitions = this.buildPartitionObject(objectType, filter, ops, partitions, schema, gMSASearchDNs, objectClass, isgMSATypeAccount);
        }

        // Null rather than an empty list when no search DN produced a partition.
        return !partitions.isEmpty() ? partitions : null;

    }

    /**
     * Appends one partition per DN config. Filter precedence: the caller's filter, then the DN's
     * iterateSearchFilter, then the schema's iterateSearchFilter, then a default built from the
     * native object type and objectClass.
     */
    private List<Partition> buildPartitionObject(String objectType, Filter filter, Map<String, Object> ops,
            List<Partition> partitions, Schema schema, List<SearchDNConfig> searchDN, String objectClass, boolean gMSATypeAccount) throws ConnectorException {

        for(SearchDNConfig searchDNConfig: Util.safeIterable(searchDN)) {
            String searchDNStr = (searchDNConfig).getSearchDN();
            _log.debug(() -> _requestID + " Partition DN: " + searchDNStr);
            String mapFilterStr = null;
            String generatedFilter;
            if(filter == null) {
                mapFilterStr = searchDNConfig.getIterateSearchFilter();
                String nativeType = schema.getNativeObjectType();
                mapFilterStr = mapFilterStr == null ? (String) getSchemaConfig(schema,"iterateSearchFilter") : mapFilterStr;
                if(mapFilterStr == null) {
                    try {
                        if(nativeType == null) {
                            // Thrown inside the try, so it reaches the caller rewrapped with the
                            // OU in the message.
                            throw new ConnectorException(_requestID + " Native object type not found");
                        }
                        generatedFilter = this.buildDefaultFilterString(nativeType, objectClass);
                        mapFilterStr = generatedFilter;
                    } catch (Exception e) {
                        throw new ConnectorException(_requestID + " Unable to generate search filter to perform aggregation on OU :"+searchDNStr+".Message:"+ e.getMessage());
                    }
                }else if(Util.isNotNullOrEmpty(mapFilterStr) && gMSATypeAccount) {			 
                    if(nativeType == null) {
                        throw new ConnectorException(_requestID + " Native object type not found");
                    }
                    String filterForgMsaAccount = buildDefaultFilterString(nativeType, objectClass);
                    // The configured filter is wrapped in parentheses and ANDed with the gMSA
                    // default, e.g. "cn=svc*" gives "(&(cn=svc*)" + default + ")".
                    mapFilterStr = "(&(" + mapFilterStr+")"+filterForgMsaAccount+")";
                }
            } else {
                LDAPSearchFilterVisitor v = new LDAPSearchFilterVisitor();
                try {
                    filter.accept(v);
                } catch (GeneralException e) {
                    throw new ConnectorException(e);
                }
                mapFilterStr = v.getStringValue();
            }

            final String loggingMapFilterStr = mapFilterStr;
            _log.debug(() -> _requestID + " Partition filter:" + loggingMapFilterStr);

            String partitionCtx = getPartitionContext(searchDNStr, mapFilterStr);

            Partition partition = new Partition();
            partition.setName(getPartitionName(objectType, searchDN.indexOf(searchDNConfig), searchDN.size(), partitionCtx));
            partition.setAttribute("partitionCtx", partitionCtx);
            partition.setObjectType(objectType);
            // Holds the caller's filter, which may be null; the resolved filter string only
            // reaches the partition through partitionCtx.
            partition.setAttribute("partitionFilter", filter);
            partition.setAttribute("partitionOps", ops);
            partitions.add(partition);

        }
        return partitions;
    }

    /** Create Partition object for post aggregating process. 
     * 
     * @param objectType
     * Specific object type to aggregate
     * @param deltaIterMode
     * Delta iteration mode
     * @param filter
     * Filter to apply to aggregation
     * @param ops
     * Additional information
     * 
     * @return the post aggregation partition
     * 
     * @throws ConnectorException 
     * @throws SchemaNotDefinedException 
     */
    private Partition getPostAggregationPhase(String objectType, String deltaIterMode,
            Filter filter, Map<String, Object> ops) throws SchemaNotDefinedException, ConnectorException {
        // Copied so the statistics flags stay off the caller's ops map.
        Map<String, Object> opsDeltaStats = new HashMap<>();
        if(null != ops) {
            opsDeltaStats.putAll(ops);
        }
        Partition partition = new Partition();
        opsDeltaStats.put("StatisticsPhase", true);
        if(getUtility().isDataAnalysisPhaseEnabled()) {
            opsDeltaStats.put("PHASE_STATISTICS", true);
        }
        String phaseName = "Application Update";
        partition.setName(phaseName);
        partition.setAttribute("partitionCtx", phaseName);
        partition.setObjectType(objectType);
        partition.setAttribute("partitionFilter", filter);
        partition.setAttribute("partitionOps", opsDeltaStats);
        // Post-increment: this partition takes the current phase and the counter moves on.
        partition.setAttribute("PHASE", _currentPartitionPhase++);
        // Cookies are fetched up front only for dirSync delta mode outside delta partition
        // aggregation.
        if("dirSync".equalsIgnoreCase(deltaIterMode) && !_isDeltaPartitionAggregation) {
            try {
                if(!getBooleanAttribute("useSingleThreadedCookieSearch")) {
                    _log.debug(() -> get_requestID() + " Cookie search would be multi threaded");
                    cookieMap = getUtility().fetchCookiesFromActiveDirectory();
                } else {
                    cookieMap = initializeDirSyncForDelta(opsDeltaStats, getSchema(objectType));
                }
                if(!Util.isEmpty(cookieMap)) {
                    opsDeltaStats.put("cookieMap", cookieMap);
                } else if(null != ops) {
                    // With no cookies, the caller's ops asks each partition to fetch its own
                    // cookie; with null ops nothing is recorded.
                    ops.put("bringCookieOnEachPartition", true);
                }
            } catch (ConnectorException e) {
                throw e;
            }

        }
        return partition;
    }

    @Override
    public List<Partition> createAutoPartitions(String objectType,
            Filter filter, Map<String, Object> ops) throws ConnectorException {
        List<Partition> partitions = new ArrayList<>();
        int partitioncount = getIntAttribute("autoPartitionCount");
        // Only 256, 128, 64, 32 or 16 are accepted; any other value, including zero or negative,
        // falls back to 256.
        if (partitioncount <= 0
                || (partitioncount != 4 * 64
                        && partitioncount != 2 * 64
                        && partitioncount != 64
                        && partitioncount != 32
                        && partitioncount != 16 ))
        {
            partitioncount = 4 * 64;
        }
        // divisor is 1, 2, 4, 8 or 16
        int divisor = (4 * 64) / partitioncount;

        List<String> autoPartitionFilters = ADUtil.generateAutoPartitionFilters(divisor);
        int partitionIndex = 0;
        _log.debug(() -> get_requestID() + " Building partition objects based on objectGUIDs");
        for(String autoFilter: Util.safeIterable(autoPartitionFilters))
        {
            // Partition numbers in names start at 1.
            partitionIndex++;
            Partition partition = new Partition();
            // The total in the name is partitioncount, not the number of filters returned.
            partition.setName(Util.capitalize(objectType) + " partition " + partitionIndex + " of " + partitioncount + ". LDAP Filter = " + autoFilter);
            partition.setAttribute("partitionCtx", autoFilter);
            partition.setObjectType(objectType);
            partition.setAttribute("partitionOps", ops);
            partitions.add(partition);
        }
        return !partitions.isEmpty() ? partitions : null;
    }

    @Override 
    public List<Partition>getIteratorPartitionsMultiForest(String objectType, 
            int suggestedPartitionCount, Filter filter, Map<String,Object> ops) 
            throws ConnectorException {

        // Requested first so it gets the current phase; the counter advances even when null comes
        // back.
        Partition membershipPreloadParition = 
            getUtility().getCacheBuilderPartition(objectType, ops, suggestedPartitionCount, _currentPartitionPhase++);
        List<Partition> partitions = getIteratorPartitionsSingleForest(objectType, suggestedPartitionCount, 
            filter, ops);
        // The preload partition is kept only for accounts when the single-forest call returned a
        // list; otherwise it is dropped.
        if("account".equals(objectType) && null != partitions) {
            if(null != membershipPreloadParition) {
                partitions.add(membershipPreloadParition);
                _log.debug(() -> get_requestID() + " Membership Preloading partition added to the paritions list");
            } else {
                if(getUtility().isDataAnalysisPhaseEnabled()) {
                    getUtility().createCache();
                }
            }
            if(getUtility().isDataAnalysisPhaseEnabled()) {
                // ops is passed only when no group membership store exists.
                getUtility().storePartitionNames("userPartitionsList", partitions, 
                    getUtility().groupMembershipStore() == null ? ops : null);
            }
        }

        // A null result stays null; otherwise the partitions are returned sorted.
        return partitions != null ? sortPartitions(partitions) : null;
    }
}
