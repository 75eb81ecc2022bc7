package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.directory.SearchControls;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Application;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Active Directory variant of the LDAP connector that reads changes through DirSync searches.
 */
public class ADLDAPConnector extends LDAPConnector {
    private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);

    /**
     * Cookie map used for storing the cookies used for full and delta aggregation.
     */
    HashMap<String, HashMap<String, String>> cookieMap;

    /**
     * Iterator over DirSync search results, returned as ResourceObjects.
     */
    public class DirSyncIterator extends AbstractObjectIterator<ResourceObject> {

        String _objectType;
        Set<String> _domainDNs;
        private Map<String, String> iterateSearchFilterMap;
        private Map<String, String> domainIterateSearchFilterMap;
        ArrayList<String> _containerList;
        boolean shouldProceedWithContactsDelta;
        ArrayList<String> _accountContainerList;
        SearchControls _sclt;
        String _searchFilter;
        String _contactSearchFilter;
        Schema _schema;
        boolean _isDomainSettingDefined;
        boolean _isCookieSaveTask;
        boolean _twoPhaseDeltaAgg;
        ArrayList<String> _groupMembershipOnlyDomain;
        boolean _disableContainerFilterForDelta;
        boolean _groupMemberDelta;
        String _partitionContextDN;
        RPCService _rpcService;
        boolean _initializeDirSync;

        /**
         * Overload with no RPC service. It delegates with a null rpcService.
         */
        public void init(Schema schema, String domainDN, String searchDN) throws ConnectorException {
            init(schema, domainDN, searchDN, null);
        }


        /**
         * Sets up a search for a single search DN within a domain. The result-size and attribute
         * settings here match the full-aggregation branch of init(Schema, RPCService).
         */
        public void init(Schema schema, String domainDN, String searchDN, RPCService rpcService) throws ConnectorException {
            _rpcService = rpcService;
            _log.debug(() -> get_requestID() + " Within DirSyncIterator.init(schema = " + schema.getName() + ", domainDN = " + domainDN + ", searchDN = " + searchDN + ")");

            try {
                _isCookieSaveTask = true;
                _isDomainSettingDefined = isDomainSettingDefined();
                List<String> returnAttributes = getReturnAttributes(schema);
                _searchFilter = (String) getSchemaConfig(_schema, "iterateSearchFilter");

                String[] returnAttributesArr = returnAttributes.toArray(new String[0]);
                String attrsFetch = getStringAttribute("attributesToFetchDirSync");

                if ((attrsFetch != null) && ("all".equalsIgnoreCase(attrsFetch))) {
                    // A null attribute array in SearchControls asks the server for every
                    // attribute, so "all" overrides the schema-derived list.
                    returnAttributesArr = null;

                }
                // In SearchControls a count limit of 0 means no limit, so this flag removes the
                // cap; otherwise the cap is Integer.MAX_VALUE. Both forms use time limit 0 (wait
                // without limit), return bound objects and do not dereference links.
                if (getBooleanAttribute("setMaxTimeAndCountLimitDirSync"))
                    _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, returnAttributesArr, true, false);
                else
                    _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, Integer.MAX_VALUE, 0, returnAttributesArr, true, false);

                initContainers(searchDN, domainDN);
            } catch (Exception e) {
                _log.warn(() -> get_requestID() + " " + e.getMessage());
            }
        }

        /**
         * Overload with no RPC service. It delegates with a null rpcService.
         */
        public void init(Schema schema) throws ConnectorException {
            init(schema, null);
        }

        /**
         * Sets up the iterator for every configured search DN. Its behaviour depends on
         * _initializeDirSync: true means full aggregation, which seeds cookies, and false means
         * delta, which requires cookies that already exist.
         */
        public void init(Schema schema, RPCService rpcService) throws ConnectorException {
            _rpcService = rpcService;
            _log.debug(() -> get_requestID() + " Initializing dirSync Iterator for delta");

            try {
                _isDomainSettingDefined = isDomainSettingDefined();
                List<SearchDNConfig> allSearchDN = null;
                List<String> returnAttributes = getReturnAttributes(schema);
                _searchFilter = (String) getSchemaConfig(_schema, "iterateSearchFilter");
                _contactSearchFilter = "(&(objectCategory=Person)(objectClass=Contact))";

                String[] returnAttributesArr = returnAttributes.toArray(new String[0]);
                // Only read custom dirsync attributes when doing full aggregation, in delta it's ignored
                if (_initializeDirSync) {
                    String attrsFetch = getStringAttribute("attributesToFetchDirSync");
                    if ((attrsFetch != null) && ("all".equalsIgnoreCase(attrsFetch))) {
                        returnAttributesArr = null;
                    }
                    if (getBooleanAttribute("setMaxTimeAndCountLimitDirSync"))
                        _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, returnAttributesArr, true, false);
                    else
                        _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, Integer.MAX_VALUE, 0, returnAttributesArr, true, false);
                } else {
                    Application app = getApplication();
                    Object cookieObject = app.getAttributeValue("deltaAggregation");
                    // Delta needs a non-empty cookie map under "deltaAggregation". A missing or
                    // empty map aborts before any search is set up.
                    if (null != cookieObject) {
                        HashMap<String, HashMap<String, String>> cookieMap = (HashMap<String, HashMap<String, String>>) cookieObject;
                        if (Util.isEmpty(cookieMap)) {
                            _log.error(() -> get_requestID() + " Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                            throw new ConnectorException("Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                        }
                    } else {
                        _log.error(() -> get_requestID() + " Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                        throw new ConnectorException("Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                    }

                    // Delta always caps the count at Integer.MAX_VALUE and keeps the schema
                    // attribute list. Both DirSync config flags are ignored here.
                    _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, Integer.MAX_VALUE, 0, returnAttributesArr, true, false);
                }

                // Group-member and two-phase deltas only set up the account scope containers, plus
                // contact scope when contacts delta is on. No per-container filters or domain DNs
                // are collected on this path.
                if (_groupMemberDelta || (_twoPhaseDeltaAgg && shouldProceedWithTwoPhaseDelta())) {
                    initializeContainersForObjectType("account_scope", schema);
                    if (shouldProceedWithContactsDelta) {
                        // this function is just to initialize the contact containers for contacts delta
                        initializeContainersForObjectType("contact_scope", schema);
                    }
                } else {

                    allSearchDN = getADApplicationConfig().getSchemaConfig(schema);
                    if (Util.size(allSearchDN) > 0) {
                        for (SearchDNConfig dnCfg : allSearchDN) {
                            String searchDN = dnCfg.getSearchDN();
                            String domainDN = dnCfg.getDomainDN();
                            // A partition context DN, when set, replaces the configured domain DN
                            // as the root for every container.
                            if (Util.isNotNullOrEmpty(_partitionContextDN)) {
                                initContainers(searchDN, _partitionContextDN);
                            } else {
                                initContainers(searchDN, domainDN);
                            }

                            // The filter map key is the normalized, lower-cased DN. This lets two
                            // spellings of the same container land on one entry.
                            searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
                            String iterateSearchStr = dnCfg.getIterateSearchFilter();

                            if (!Util.isNullOrEmpty(iterateSearchStr) && !_disableContainerFilterForDelta) {

                                // When a container appears more than once, its filters are passed
                                // through joinSameContainerFilter rather than letting the later
                                // one overwrite the earlier.
                                if (iterateSearchFilterMap.containsKey(searchDN)) {
                                    iterateSearchStr = joinSameContainerFilter(iterateSearchFilterMap, searchDN, iterateSearchStr);
                                }
                                iterateSearchFilterMap.put(searchDN, iterateSearchStr);
                            }
                        }
                    }

                    if (_initializeDirSync) {
                        List<DomainConfig> domainConfigs = getADApplicationConfig().getDomainList();
                        for (DomainConfig domainConfig : Util.safeIterable(domainConfigs)) {
                            if (null != domainConfig) {
                                _domainDNs.add(domainConfig.getDomainDN());
                            }
                        }
                    }

                    if (_initializeDirSync && "account".equalsIgnoreCase(_objectType)) {
                        String[] groupMembershipSearchDns = getGroupMembershipSearchDNs();
                        if (groupMembershipSearchDns != null && groupMembershipSearchDns.length > 0) {
                            for (String domainDN : groupMembershipSearchDns) {
                                domainDN = removeSpacesFromDNWithoutCaseChange(domainDN);
                                // Keeps the DN from its first "dc=" on, lower-cased. For example,
                                // "OU=Groups,DC=ad,DC=local" gives "dc=ad,dc=local". A DN with no
                                // "dc=" makes indexOf return -1, and substring then throws.
                                String domainDNs = domainDN.toLowerCase().substring(domainDN.toLowerCase().indexOf("dc="));
                                domainDNs = ADUtil.removeSpacesFromDN(domainDNs);
                                if (Util.isNotNullOrEmpty(_partitionContextDN)) {
                                    initContainers(domainDN, _partitionContextDN);
                                } else {
                                    initContainers(domainDN, domainDNs);
                                }
                            }
                        }
                    }

                    // The cookie map is checked again here because only this branch reaches the
                    // delta domain setup.
                    if (!_initializeDirSync) {
                        // Will check cookie map to see if we have full aggregation otherwise throw exception
                        Application app = getApplication();
                        Object cookieObject = app.getAttributeValue("deltaAggregation");
                        if (null != cookieObject) {
                            HashMap<String, HashMap<String, String>> cookieMap = (HashMap<String, HashMap<String, String>>) cookieObject;
                            if (Util.isEmpty(cookieMap)) {
                                throw new ConnectorException("Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                            }
                        } else {
                            throw new ConnectorException("Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                        }

                        List<DomainConfig> domainDns = getADApplicationConfig().getDomainList();
                        // Domain-level filters are gathered only for accounts, and only when
                        // search DNs were configured. The same condition copies the containers
                        // into the account container list.
                        if ("account".equalsIgnoreCase(_objectType) && Util.size(allSearchDN) > 0) {
                            for (DomainConfig dnCfg : domainDns) {
                                String domainDN = dnCfg.getDomainDN();
                                domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
                                String iterateSearchStr = dnCfg.getDomainIterateSearchFilter();
                                if (!Util.isNullOrEmpty(iterateSearchStr)) {
                                    domainIterateSearchFilterMap.put(domainDN, iterateSearchStr);
                                }
                            }
                            if (!Util.isEmpty(_containerList)) {
                                _accountContainerList.addAll(_containerList);
                            }
                        }
                    }
                }
                // Group-membership-only domains are worked out only when no partition context DN
                // is set.
                if (Util.isEmpty(_partitionContextDN)) {
                    populateGroupMembershipOnlyDomains(_domainDNs, _groupMembershipOnlyDomain);
                }
            } catch (Exception e) {
                // In delta mode every failure, including the missing-cookie errors above, is
                // rethrown wrapped in a new ConnectorException. In full aggregation it is only
                // logged, and init returns with whatever containers were set up.
                if (!_initializeDirSync) {
                    throw new ConnectorException("Error occurred while executing DirSync delta aggregation. Error: " + e.getMessage(), e);
                } else {
                    _log.warn(() -> get_requestID() + " " + e.getMessage());
                }
            }
        }
    }
}
