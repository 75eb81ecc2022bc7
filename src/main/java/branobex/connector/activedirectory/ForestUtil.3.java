package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Partition;

/**
 * Facade class / helper class
 *
 */
public class ForestUtil {

    private static ConnectorLogger _log;

    private ADLDAPConnector _connectorInstance = null;
    Set<String> _preloadGroupMembershipDomains;

    private Map<String, Integer>_cacheMembershipsCount;  
    
    public void printCacheMembershipsCount() {
        if (Util.isEmpty(_cacheMembershipsCount)) { return; }
        for (final String dn : _cacheMembershipsCount.keySet()) {
          _log.info(() -> "Total memberships for " + dn + " are " +
            _cacheMembershipsCount.get(dn)
          );
        }
    }

    public void clearMembershipCountForAllDns() {
        if (null != _cacheMembershipsCount) {
            _cacheMembershipsCount.clear();
        }
    }

    public boolean getBooleanAttribute(String attributeName) {
      return _connectorInstance.getBooleanAttribute(attributeName);
    }

    /**
     * Getter for the request ID
     *
     * @return request id
     * @see ADLDAPConnector#get_requestID()
     */
    public int get_requestID() {
      return _connectorInstance.get_requestID();
    }
    
    public Application getApplication() {
      return _connectorInstance.getApplication();
    }
    
    public Object getAttribute(String attrName) {
      return _connectorInstance.getAttribute(attrName);
    }

    /**
     * Builds the membership preload partition only when caching is required and either delta
     * partitioned aggregation or preloading is on. Otherwise it logs why and returns null, so
     * callers must handle null. A null ops map still yields a partition, with null partitionOps
     * and no suggested count.
     */
    public Partition getCacheBuilderPartition(String indexName, Map<String, Object>ops, int cacheBldrPartitionCount, int phaseCnt)
        throws ConnectorException {
      final boolean isCacheRequired = isEHCacheRequired();
      if (isCacheRequired && (_connectorInstance.isDeltaPartitionedAggregation() || isPreloadingEnabled())) {
        Partition p = new Partition();
        p.setName("Preload Memberships");
        p.setAttribute("partitionCtx", p.getName());
        p.setObjectType(indexName);
        if (null != ops) {
          ops.put("suggestedPartitionCount", cacheBldrPartitionCount);
        }
        p.setAttribute("partitionOps", ops);
        // PHASE gets phaseCnt as passed in. The increment changes only this local copy, not the
        // caller's counter.
        p.setAttribute("PHASE", phaseCnt++);
        return p;
      } else {
        _log.debug(() -> (get_requestID() + " Membership Preloading is not required as " +
          (!isCacheRequired ?
              "Caching not required" :
              ((!(_connectorInstance.isDeltaPartitionedAggregation())) && (!(isPreloadingEnabled())) ?
              "This is full aggregation and preloading is off" :
              "")
           )
        ));
      }
      return null;
    }

    /**
     * Runs only while the preload set is null or empty, so later calls keep the first result.
     * Sources in priority order: saved per-forest stats when the analysis phase is on; all domains
     * on a first run with analysis on and no stats; otherwise forest settings, then domain
     * settings, then false.
     */
    public void populateGroupMembershipPreloadDomains() {
      if (Util.isEmpty(getPreloadGroupMembershipDomains())) {
        if (getCacheTypeForApp().equals(ADCacheFactory.CacheType.CACHE_TYPE_IN_MEMORY)) {
          addGroupMembershipPreloadingToAll();
        }
        // Fresh set that the getter calls below add into.
        _preloadGroupMembershipDomains = new HashSet<String>();
        boolean useGroupMembershipPreload = false;
        // Caches only forest-level decisions, so each forest's config is read once. Domain-level
        // and default outcomes are worked out again for every domain.
        Map<String, Boolean> preloadPerForestMap = new HashMap<String, Boolean>();
        List<DomainConfig> domains = _connectorInstance.getADApplicationConfig().getDomainList();
        List<ForestConfig> forestConfigList = _connectorInstance.getADApplicationConfig().getForestList();
        //Saved data analysis statistics, keyed by forest name
        Map<String, Map<String, Object>>  dataAnalysisObject = (Map<String, Map<String, Object>>) getSavedStatsObjectForAllForest() ;
        if (isDataAnalysisPhaseEnabled() && dataAnalysisObject != null) {
          for (String forestName : dataAnalysisObject.keySet()) {
            Map<String, Object> singleForestStats = dataAnalysisObject.get(forestName);
            if (singleForestStats != null && (boolean) singleForestStats.get("preloading")) {
              List<DomainConfig> domainConfigList = _connectorInstance.getADApplicationConfig().getDomainsFromForest(forestName);
              if (!Util.isEmpty(domainConfigList)) {
                for (DomainConfig domainConf : domainConfigList) {
                  if (Util.isNotNullOrEmpty(domainConf.getDomainDN())) {
                    // Entries are stored in the form removeSpacesFromDN returns, so anything
                    // compared against this set must use the same form.
                    getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domainConf.getDomainDN()));
                    _log.debug(() -> "Smart Default : Group membership prelaoding enabled for the domain " + domainConf.getDomainDN());
                  }
                }
              }
            }
          }

          // Forests that have no entry in the saved stats get preloading for all of their domains.
          for (ForestConfig forestObj : Util.safeIterable(forestConfigList)) {
            String forestName = forestObj.getForestName();
            if (Util.isNotNullOrEmpty(forestName) && !dataAnalysisObject.keySet().contains(forestName)) {
              List<DomainConfig> domainList = _connectorInstance.getADApplicationConfig().getDomainListFromForestName(forestName);
              for (DomainConfig domainConf : Util.safeIterable(domainList)) {
                final String domainName = domainConf.getDomainDN();
                if (Util.isNotNullOrEmpty(domainName)) {
                  getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domainName));
                  _log.debug(() -> "Smart Default : Group membership prelaoding enabled for the domain " + domainName);
                }
              }
            }
          }
        }//corresponds to if ==> isDataAnalysisPhaseEnabled() && dataAnalysisObject != null
         else if (dataAnalysisObject == null && Util.isEmpty(_preloadGroupMembershipDomains) && isDataAnalysisEnabled()) {
          _log.debug(() -> "First run with data analysis on, enabling group membership preloading for all domains");
          for (DomainConfig domain : Util.safeIterable(domains)) {
            getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domain.getDomainDN()));
          }
        } else {
          for (DomainConfig domain : Util.safeIterable(domains)) {
            useGroupMembershipPreload = false;
            String forestName = domain.getForestName();
            // Once a forest has a cached decision, the domain's own preloading setting is not
            // consulted.
            if (preloadPerForestMap.get(forestName) != null) {
              useGroupMembershipPreload = Util.otob(preloadPerForestMap.get(domain.getForestName()));
            }
            else {
              // A forest-level setting overrides the domain-level one. The domain value is read
              // with atob, the forest value with otob.
              ForestConfig confObject = _connectorInstance.getADApplicationConfig().getForestFromName(forestName);
              if (Util.isNotNullOrEmpty(forestName) && confObject != null
                  && confObject.getGroupMembershipPreloading() != null) {
                useGroupMembershipPreload = Util.otob(confObject.getGroupMembershipPreloading());
                preloadPerForestMap.put(domain.getForestName(), useGroupMembershipPreload);
                _log.debug(() -> "useGroupMembershipPreload is "
                    + Util.otob(confObject.getGroupMembershipPreloading())
                    + " as defined in forest " + forestName);
              }
              else if (domain.getUseGroupMembershipPreloading() != null) {
                useGroupMembershipPreload = Util.atob(domain.getUseGroupMembershipPreloading());
                _log.debug(() -> "useGroupMembershipPreload is "
                    + Util.atob(domain.getUseGroupMembershipPreloading())
                    + " as defined in domain " + domain.getDomainDN());
              }
              else {
                useGroupMembershipPreload = false;
                _log.debug(() -> "useGroupMembershipPreload is false as default for " + domain.getDomainDN());
              }
            }

            if (useGroupMembershipPreload) {
              getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domain.getDomainDN()));
              _log.debug(() -> "Group Membership Preloading is enabled for " + domain.getDomainDN());
            }
            else {
              _log.debug(() -> "Group Membership Preloading is disabled for " + domain.getDomainDN());
            }
          }
        }
      }
    }
    
    public Set<String> getPreloadGroupMembershipDomains() {
      return _preloadGroupMembershipDomains;
    }
}
