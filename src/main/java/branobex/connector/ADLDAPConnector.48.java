package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector {
    private static ConnectorLogger _log;
    private Map<String, LdapContext> _domainSettingContextMap;

    protected class ADLDAPIterator extends LDAPIterator {
    	Map<String,LdapContext> _domainContextMap;
    	private Map<String, LdapContext> domainSettingContextMap;
    	ArrayList<String> _containerList;
        boolean _isDomainSettingDefined;
        boolean _twoPhaseDeltaAgg;
        Schema _schema;
        
        // Reads the last saved change numbers, keyed by domain root DN
        @SuppressWarnings("unchecked")
        public HashMap<String, String> readLastChangeNumber() {
            _log.debug(() -> get_requestID() + " Within readLastChangeNumber()");
            HashMap<String, String> savedChangeNumberForDomain = null;
            HashMap<String, Object> savedObject = new HashMap<String, Object>();
            // This local is read from the options on every call and hides the field of the same
            // name; with it set, group aggregation reads the change number saved for users.
            boolean _twoPhaseDeltaAgg = Util.getBoolean(_options, "twoPhaseDeltaAgg");
            Object appObj = getApplication().getAttributeValue("deltaAggregation");
            if (appObj != null) {
                HashMap<String, Object> deltaMap = (HashMap<String, Object>) appObj;
                String searchObjectType = null;
                if ("account".equals(_schema.getObjectType())) {
                    searchObjectType = "change_saved_for_users";
                } else if ("group".equals(_schema.getObjectType())) {
                    if (_twoPhaseDeltaAgg) {
                        searchObjectType = "change_saved_for_users";
                    } else {
                        searchObjectType = "change_saved_for_groups";
                    }
                }
                // When the deltaAggregation attribute exists the result is a map, possibly empty;
                // without that attribute the method returns null.
                savedChangeNumberForDomain = new HashMap<String, String>();
                for (String rootDN : deltaMap.keySet()) {
                    savedObject = (HashMap<String, Object>) deltaMap.get(rootDN);
                    if (savedObject != null) {
                        // A key that is present but holds an empty string counts as not saved.
                        if (savedObject.containsKey(searchObjectType) && Util.isNotNullOrEmpty(((String) savedObject.get(searchObjectType)))) {
                            savedChangeNumberForDomain.put(rootDN, (String) (savedObject.get(searchObjectType)));
                        } else {
                            // searchObjectType is assigned more than once, so the lambda needs
                            // this effectively final copy.
                            String loggingSearchObjectType = searchObjectType;
                            _log.debug(() -> get_requestID() + " There is no " + loggingSearchObjectType + " found for " + rootDN + ".");
                        }
                    } else {
                        _log.debug(() -> get_requestID() + " No last saved uSNChange number found for " + rootDN + ".");
                    }
                }
            }
            return savedChangeNumberForDomain;
        }

        public void initRecyclebin() {
            try {
                _log.info(() -> get_requestID() + " Intializing recyclebin processing");
                _isDomainSettingDefined = isDomainSettingDefined();
                // Request control that includes deleted objects in search results
                Control[] ctls = {new GenericLDAPControl("1.2.840.113556.1.4.417")};
                List<SearchDNConfig> baseDns = getADApplicationConfig().getSchemaConfig(_schema);
                // The domain-setting contexts are built only once and reused on later calls.
                if (_isDomainSettingDefined && Util.isEmpty(domainSettingContextMap)) {
                    domainSettingContextMap = createDomainCtxMapFromDomainSetting(false);
                }
                if (Util.size(baseDns) > 0) {
                    for (SearchDNConfig settings : baseDns) {
                        String searchDN = settings.getSearchDN();
                        LdapContext ctx = null;
                        //Checking if search DN have corresponding domain setting or not.
                        String domainDN = ADUtil.lookupDNFromDomainCtxMap(domainSettingContextMap, searchDN);
                        // A search DN covered by a domain setting reuses that domain's context;
                        // any other gets a new connection, with its domain taken from the DN.
                        if (domainDN != null) {
                            ctx = domainSettingContextMap.get(domainDN);
                        } else {
                            domainDN = getDomainDNFromSearchDN(searchDN);
                            ctx = connect();
                        }
                        // The controls stay on the context, so every later search through it also
                        // returns deleted objects.
                        ctx.setRequestControls(ctls);
                        // A blank search or domain DN registers nothing, but its context already
                        // carries the controls.
                        if (Util.isNotNullOrEmpty(searchDN) && Util.isNotNullOrEmpty(domainDN)) {
                            initContainersAndDomainContext(searchDN, domainDN, ctx);
                        }
                    }
                } else {
                    // With no search DNs configured for the schema, its base DN is used instead.
                    LdapContext ctx = connect();
                    String baseDn = getBaseDN(_schema);
                    String domainName = getDomainDNFromSearchDN(baseDn);
                    ctx.setRequestControls(ctls);
                    if (Util.isNotNullOrEmpty(baseDn) && Util.isNotNullOrEmpty(domainName)) {
                        initContainersAndDomainContext(baseDn, domainName, ctx);
                    }
                }
            } catch (Exception e) {
                // The failure is only logged, so the iterator can go on with partly filled
                // container and context lists.
                _log.error(() -> get_requestID() + " Error occurred while initializing RecyclebinIterator: " + e.getMessage(), e);
            }
        }

        protected void initContainersAndDomainContext(final String searchDN, final String domainDN, final LdapContext ctx) {
            // Keys are stored without spaces and in lower case; lookups must normalize the same
            // way. A repeated domain keeps only its last context.
            final String searchDN1 = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
            final String domainDN1 = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
            _containerList.add(searchDN1);
            _domainContextMap.put(domainDN1, ctx);
        }

        public void close() {
            super.close();
            closeContextForDomains(_domainSettingContextMap);
            initiateRPCToDisposeShell();
            if (getResourceForestUtility() != null) {
                closeContextForDomains(getResourceForestUtility().getContextMap());
            }
            if (isIDN()) {
                try {
                    _log.info(() -> "Destroying the membership cache in iterator#close");
                    getUtility().destroyMembershipStore();
                } catch (Exception e) {
                    // A cache failure is only logged, so close still completes.
                    _log.error(() -> "Exception occurred while destroying the cache : " + e.getMessage());
                }
            }
        }
    }
}
