package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADApplicationConfig;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Active Directory variant of the LDAP connector. It remembers, per lowercased domain DN, the
 * server that last produced a context, so later connections to that domain go back to the same
 * host.
 */
public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);
    ADApplicationConfig _adApplicationConfig;
    private Map<String, Object> kerberosSASLCommunicationOptions;
    Map<String, String> _serverMap;

    @Override
    public LdapContext createContextForDN (String domainDN) throws ConnectorException {
        // Uses the RPC service already held by the connector, or obtains one when none is set.
        return createContextForDN(domainDN, true, getRPCService() != null ? getRPCService()
                : getService(true, false));
    }


    public LdapContext createContextForDN (String domainDN, RPCService rpcService)
            throws ConnectorException {
        return createContextForDN(domainDN, true, rpcService);
    }

    /**
     * Returns a context based passing domain DN.
     * 
     * @param sDomainDN
     * @return
     * @throws ConnectorException
     */
    public LdapContext createContextForDN (String sDomainDN, boolean bRetryOnConnectionFailure)
            throws ConnectorException {
        return createContextForDN(sDomainDN, bRetryOnConnectionFailure, null);
    }

    /**
     * Returns a context based passing domain DN.
     * 
     * @param sDomainDN
     * @return
     * @throws ConnectorException
     */
    public LdapContext createContextForDN (String sDomainDN, boolean bRetryOnConnectionFailure, RPCService rpcService)
            throws ConnectorException {
        LdapContext ctx = null;
        // make sure domainDN passed is not empty
        if (Util.isNotNullOrEmpty(sDomainDN)) {
            String host = null;
            try {
                if (!Util.isEmpty(_serverMap)) {
                    // A host recorded by an earlier successful connection is handed to the
                    // connection manager, so later contexts for the domain target the same server.
                    host = _serverMap.get(sDomainDN.toLowerCase());
                }
                ctx = ConnectionManager.createContextForDN(sDomainDN, bRetryOnConnectionFailure, _adApplicationConfig, rpcService, host, getKerberosSASLConnectionOptions());
                // Records the server that actually answered, so the next call for this domain
                // reuses it.
                _serverMap.put(sDomainDN.toLowerCase(), ADUtil.getServerAddressFromUrl(this.getURLFromContext(ctx)));
            } finally {
                if (ctx == null) {
                    // On any failure, including a thrown exception, the recorded host is cleared
                    // so the next attempt does not stay pinned to a server that just failed.
                    _serverMap.put(sDomainDN.toLowerCase(), null);
                }
            }
        }
        return ctx;
    }

    /**
     * Returns the Kerberos SASL options required for connection
     * @return
     */
    public Map<String, Object> getKerberosSASLConnectionOptions () {
        // Built lazily on first use. Under IDN nothing is initialised here, so the returned map
        // may stay empty or null on every call.
        if(Util.isEmpty(kerberosSASLCommunicationOptions)) {
            if(!isIDN()) {
                initConnectorConfigForSASLCommunication(false, null);
            }
        }
        return kerberosSASLCommunicationOptions;
    }

    /**
     * Method to create map of Domain DN to context
     * 
     * @param removeSpaces
     *            indicator to remove spaces in domain DN
     * @return Map of Domain DN to LDAPContext
     * @throws GeneralException
     * @throws ConnectorException
     */
    @Override
    public Map<String, LdapContext> createDomainCtxMapFromDomainSetting (
            boolean removeSpaces) throws GeneralException,
            ConnectorException {
        return createDomainCtxMapFromDomainSetting(removeSpaces, null);
    }
        
    /**
     * This method will return Server details from LDAPContext.
     * 
     * @param ctx
     * @return Server detail.
     */
    @Override
    public String getHostFromContext (LdapContext ctx) {
        return ADUtil.getServerAddressFromUrl(this.getURLFromContext(ctx));
    }
    
    /*
     * Creates the domain ctx map based passing domain DN details in IQ.
     */
    public Map<String, LdapContext> createDomainCtxMapFromDomainSetting(
            boolean bRemoveSpaces, String userSelectedDomainDN) throws GeneralException, ConnectorException
    {
        return createDomainCtxMapFromDomainSetting(bRemoveSpaces, userSelectedDomainDN, null);
    }
    
    public Map<String, LdapContext> createDomainCtxMapFromDomainSetting
        (boolean bRemoveSpaces, String userSelectedDomainDN, RPCService rpcService) throws GeneralException, ConnectorException
    {
        initADApplicationConfig();
        // Hashtable rejects null keys and values, which is why only non-null contexts are added
        // below.
        Map<String, LdapContext> dnToContextMap = new Hashtable<>();
        try {
            List<DomainConfig> domainList = _adApplicationConfig.getDomainList();
            for (DomainConfig domain : domainList) {
                
                // Keys are stored without spaces when requested. getContextForDN strips spaces
                // from its lookup DN, so both sides must use the same form to match.
                final String domainDN = (bRemoveSpaces) ? ADUtil.removeSpacesFromDN(domain.getDomainDN()) : domain.getDomainDN();
                // When a domain is selected, every other domain is skipped. The match ignores
                // case.
                if (!Util.isEmpty(userSelectedDomainDN)
                        && !userSelectedDomainDN.equalsIgnoreCase(domainDN)) {
                    _log.debug(() -> get_requestID() + " Skipping context creation for : " + domainDN
                            + " as user specified context creation for domain : " + userSelectedDomainDN);
                } else {
                    LdapContext ctx = createContextForDN(domainDN, true, rpcService);
                    if (ctx != null) {
                        dnToContextMap.put(domainDN, ctx);
                    }
                    if (!Util.isEmpty(userSelectedDomainDN) && userSelectedDomainDN.equalsIgnoreCase(domainDN)) {
                        _log.debug(() -> get_requestID() + " Created context for : " + domainDN);
                        // Stops after the selected domain even when its context came back null, so
                        // at most one domain is connected.
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure discards the partial map, including contexts already opened.
            throw new ConnectorException(e.getMessage(), e);
        }

        return dnToContextMap;
    }
    /**
     * Method to return domain ctx for DN
     * 
     * @param domainDNToCtxMap
     *            Map of Domain DN to LDAPContext
     * @param DN
     *            Domain Distinguished Name
     * @return LDAPContext of the DN
     * @throws ConnectorException
     */
    @Override
    public LdapContext getContextForDN (final Map<String, LdapContext> domainDNToCtxMap, String DN)
            throws ConnectorException {
        initADApplicationConfig();
        LdapContext ctx = null;
        DN = ADUtil.removeSpacesFromDN(DN);
        ctx = domainDNToCtxMap.get(DN);
        if (ctx == null) {
            // domain not sent as group membership only domain containing DN
            String domainByDnMap = ADUtil.lookupDNFromDomainCtxMap(domainDNToCtxMap, DN);
            if (Util.isNotNullOrEmpty(domainByDnMap) && !Util.isEmpty(domainDNToCtxMap)) {
                ctx = domainDNToCtxMap.get(domainByDnMap);
                _log.debug(() -> get_requestID() + " Unable to created LdapContext from DomainSettings.");
            }
        }
        return ctx;
    }


    /**
     * This method gets the list of container having search DN for the provided Schema, @param strDN filter criteria.
     * @param currentScherma
     * @param strDN
     * @param searchInContainers
     * @return
     */
    protected Map<String, String> getConainerListForDN(Schema currentScherma, String strDN, boolean searchInContainers) {
        Map<String, String> relevantSchemaMap = new HashMap<>();
        try {
            List<SearchDNConfig> schemaDns = getADApplicationConfig().getSchemaConfig(currentScherma);
            if (Util.size(schemaDns) > 0) {
                _log.debug(() -> get_requestID() + " Start getting the the container having :" + strDN);
                if(Util.isNotNullOrEmpty(strDN)){
                for(SearchDNConfig schemaDNsConfig : schemaDns){
                    String searchDN = schemaDNsConfig.getSearchDN();
                    String iterateSearchFilter = schemaDNsConfig.getIterateSearchFilter();
                    // Matches containers whose search DN contains strDN as a case-insensitive
                    // substring.
                    if (Util.isNotNullOrEmpty(searchDN) && searchDN.toLowerCase().contains(strDN.toLowerCase()))
                    {
                        // When not searching per container and several search DNs exist, the
                        // container is kept with a null filter and its iterate filter is dropped.
                        // A single search DN always keeps its filter.
                        if (!searchInContainers && schemaDns.size()!=1)
                        {
                            relevantSchemaMap.put(searchDN.toLowerCase(), null);
                        }
                        else
                        {
                            // The same container listed twice has its filters merged rather than
                            // overwritten.
                            if(relevantSchemaMap.containsKey(searchDN.toLowerCase()))
                            {
                                iterateSearchFilter = joinSameContainerFilter(relevantSchemaMap, searchDN, iterateSearchFilter);
                            }
                            relevantSchemaMap.put(searchDN.toLowerCase(), iterateSearchFilter);
                             _log.debug(() -> get_requestID() + " Found the container: " + searchDN);
                        }
                    }
                 }
                if( Util.isEmpty(relevantSchemaMap) ) {
                    // Caught below and only logged, so callers get an empty map rather than an
                    // exception.
                    throw new Exception("Search scope details are missing for " + strDN); 
                  }
                } else {
                      for(SearchDNConfig schemaDNsConfig : schemaDns){
                          String searchDN = schemaDNsConfig.getSearchDN();     
                          if (Util.isNotNullOrEmpty(searchDN))
                          {
                              if (!searchInContainers && schemaDns.size()!=1){
                                  relevantSchemaMap.put(searchDN.toLowerCase(), null);
                                  } else {
                                  String iterateSearchFilter = schemaDNsConfig.getIterateSearchFilter();
                                  if(relevantSchemaMap.containsKey(searchDN.toLowerCase())){
                                     iterateSearchFilter = joinSameContainerFilter(relevantSchemaMap, searchDN, iterateSearchFilter);
                                  }
                                  relevantSchemaMap.put(searchDN.toLowerCase(), iterateSearchFilter);
                              }
                          }
                      }
                    }
            }
        } catch (Exception exp) {
            _log.error(() -> get_requestID() + " Caught exception during getConainerListForDN : ", exp);
        }
        return relevantSchemaMap;
    }

    /*
     * Method to populate domain DNs and its corresponding groupMembership only
     * domains list.
     * @param domainDNs Set of domain DNs.
     * @param groupMembershipOnlyForestsDomainDNs List of search only domain DN.
     */
	public void populateGroupMembershipOnlyDomains(Set<String> domainDNs,
			List<String> groupMembershipOnlyForestsDomainDNs) {
		if (isMultiForest()) {
			/* Populate all the domain DNs for the forest */
			getUtility().populateGroupMembershipOnlyDomains(domainDNs, groupMembershipOnlyForestsDomainDNs);
		}
	}
	
	/**
	 * ORs two filters for one container. For example, "objectClass=user" and "(cn=a*)" become
	 * "(|(objectClass=user)(cn=a*))". Parentheses are added only when a filter neither starts with
	 * "(" nor ends with ")".
	 */
	@Override
	public String joinSameContainerFilter(Map<String, String> searchdDnAttribMap, String searchDN, String iterateSearchFilter) {
		String searchDnAttrib = searchdDnAttribMap.get(searchDN.toLowerCase());
		String filterVal = null;
		if ( Util.isNotNullOrEmpty(searchDnAttrib) && Util.isNotNullOrEmpty(iterateSearchFilter) )
		{
			// Create the multi filter
			if(!iterateSearchFilter.startsWith("(") && !iterateSearchFilter.endsWith(")")) {
				iterateSearchFilter = "(" + iterateSearchFilter + ")";
			}
			if(!searchDnAttrib.startsWith("(") && !searchDnAttrib.endsWith(")")) {
				searchDnAttrib = "(" + searchDnAttrib + ")";
			}
			filterVal="(|" + searchDnAttrib +iterateSearchFilter+")";
		} else if (Util.isNullOrEmpty(searchDnAttrib) || Util.isNullOrEmpty(iterateSearchFilter))
		{
			// one side has no filter, so the container is searched without a filter
			filterVal = null;
		}
		// Null whenever either side has no filter, so the merged container is searched unfiltered.
		// Once a container's value is null, every later merge for it also stays null.
		return filterVal;
	}

}
