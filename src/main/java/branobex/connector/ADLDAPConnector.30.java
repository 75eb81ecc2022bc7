package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.AttributeDefinition;

/**
 * This class implements the connector class and provides an object (account/group) specific implementations for
 * the methods
 */
public class ADLDAPConnector extends LDAPConnector {

	private static ConnectorLogger _log;

	Map<String, LdapContext> _filterCheckdomainContextMap;
	LdapContext _filterContext;

	private static List<String> _userAttrFilters;
	private static List<String> _groupAttrFilters;
	private static List<String> _configAttrFilters;
	
	/**
	 * Built lazily on first call under the class lock. Later calls return the same list.
	 */
	private static List<String> getUserAttrFilterList() {
		if(null == _userAttrFilters) {
			synchronized (ADLDAPConnector.class) {
				if(null == _userAttrFilters) {
					_userAttrFilters = new ArrayList<String>();
					_userAttrFilters.add("groups");
				}
			}
		}
		
		return _userAttrFilters;
	}

	private static List<String> getGroupAttrFilterList() {
		if (null == _groupAttrFilters) {
			synchronized (ADLDAPConnector.class) {
				if (null == _groupAttrFilters) {
					_groupAttrFilters = new ArrayList<String>();
					_groupAttrFilters.add("uniqueMember");
				}
			}
		}

		return _groupAttrFilters;
	}

	private static List<String> getConfigAttrFilterList() {
		if (null == _configAttrFilters) {
			synchronized (ADLDAPConnector.class) {
				if (null == _configAttrFilters) {
					_configAttrFilters = new ArrayList<String>();
					_configAttrFilters.add("groupMemberSearchDN");
					_configAttrFilters.add("user");
					_configAttrFilters.add("password");
					_configAttrFilters.add("host");
					_configAttrFilters.add("searchDN");
					_configAttrFilters.add("port");
					_configAttrFilters.add("searchScope");
					_configAttrFilters.add("group.searchScope");
					_configAttrFilters.add("authorizationType");
				}
			}
		}

		return _configAttrFilters;
	}

	/**
	 * Keeps the definitions whose internal-or-name is not listed. A null name list returns the
	 * input list itself.
	 */
	private List<AttributeDefinition> removeDefs(List<AttributeDefinition> defs, List<String> attrNames) {
		if(attrNames == null) {
			return defs;
		}

		List<AttributeDefinition> newDefs = new ArrayList<>();

		for(AttributeDefinition def : defs) {
			String name = def.getInternalOrName();
			boolean add = false;
			if(!attrNames.contains(name)) {
				add = true;
			}
			if (add) {
				newDefs.add(def);
			}
		}
		return newDefs;
	}
	
	@Override
	public boolean isObjectPresent(String targetDN, String matchingDN, String searchfilter, byte[] guidBytes, LdapContext existingContext) throws Exception {
		NamingEnumeration searchRes = null;
        // Count and time limits of 0 mean no limit. A null attribute list returns all attributes.
        // Only the existence of a result is used.
        SearchControls searchClt = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, true, false);
        boolean isFound = false;
        String byteGUID = "";
        String filter = "";

    	LdapContext ctx = null;

		if (guidBytes != null) {
        	// Masking with 0xff turns a signed byte such as -1 into 255, so each GUID byte is
        	// escaped as an unsigned value after a backslash.
        	for (int i = 0; i < guidBytes.length; i++) byteGUID += "\\" + addLeadingZero(guidBytes[i] & 0xff);            	
        }

        if(null != searchfilter) {
        	// remove padded spaces
        	searchfilter = searchfilter.trim();
        }
		        
        // The GUID filter takes priority over the DN. If both are empty, the filter stays an empty
        // string.
        if (Util.isNotNullOrEmpty(byteGUID)) {
        	filter = "(&(objectGUID=" + byteGUID + ")(" + searchfilter + "))";
        } else if (Util.isNotNullOrEmpty(targetDN)) {
        	filter = "(&(distinguishedName=" + escapeLDAPSearchFilter(targetDN) + ")(" + searchfilter + "))";
        }
        
        String baseDN = getDomainDNFromSearchDN(matchingDN);
    	ctx = existingContext;
    	
		// Context lookup order: the caller's context, then the cached one for this domain, then a
		// new domain context (cached), and last the shared _filterContext, which is created only
		// once.
		if (ctx == null) {
			ctx = _filterCheckdomainContextMap.get(baseDN);
		}
		
		if (ctx == null && isDomainSettingDefined()) {
        	ctx = createContextForDN(baseDN);
			_filterCheckdomainContextMap.put(baseDN, ctx);
		}

        if (ctx == null && _filterContext == null) {
        	ctx = connect();
			_filterContext = ctx;
        }
        
        if (ctx == null) {
        	ctx = _filterContext;
        }
        
        final String loggingUrl = getURLFromContext(ctx);
        final String loggingFilter = filter;

        // failures of the start log or the search lead to a retry
        try {
        	_log.debug(() -> get_requestID() + " Started Check for " + escapeLDAPSearchFilter(targetDN) + " in " + matchingDN + " with respect to Filter = " + loggingFilter);
        	Name name = getCompositeName(matchingDN, ctx);
            searchRes = search(ctx, name, filter, searchClt);
        } catch(NamingException namingExp) {
        	if(namingExp instanceof CommunicationException
        			|| namingExp instanceof ServiceUnavailableException
        			|| namingExp instanceof NoInitialContextException) {
        		_log.info(() -> get_requestID() + " Caught " + namingExp.getClass().toString() + " while trying to read from : " + baseDN + " - " + loggingUrl + " - Filter : " + loggingFilter + ". Performing retry - " + namingExp.getMessage());

        		// Retries only once. The replacement context is built before the failed one is
        		// closed.
        		LdapContext ctxTemp = createContextForDN(baseDN);
        		closeContext(ctx);
        		ctx = null;
        		if(ctxTemp == null && !isDomainSettingDefined()) {
                	ctxTemp = connect();
            	}

        		// If no replacement context can be obtained, the original exception is rethrown
        		// unchanged.
        		if(ctxTemp == null) {
        			throw namingExp;
        		} else {
        			ctx = ctxTemp;
        			// The new context replaces the cached one so later calls do not reuse the
        			// failed connection.
        			if (isDomainSettingDefined()) {
        				_filterCheckdomainContextMap.put(baseDN, ctx);
        			} else {
        				_filterContext = ctx;
        			}

        			try {
        	            Name name = getCompositeName(matchingDN, ctx);
        				searchRes = search(ctx, name, filter, searchClt);
        			} catch(Exception ex)  {
        				throw new RuntimeException("Failed to read from : " + baseDN + " - " + getURLFromContext(ctx) + " - Filter : " + filter + " - " + ex.getMessage(), ex);
        			}

        			_log.debug(() -> get_requestID() + " Successfully connected after retry.");	
        		}
        	} 
        	
        	// This runs for every NamingException, even after a successful retry. For
        	// non-communication NamingExceptions, searchRes stays null, so the method returns
        	// false instead of throwing.
        	_log.warn(() -> get_requestID() + " Search failed for user: " + targetDN + ", in baseDN: " + baseDN + ", using URL: " + loggingUrl + ", with filter: " + loggingFilter);
        		
        }
        catch (Exception e) {
        	_log.info(() -> get_requestID() + " Exception in reading from : " + baseDN + " - " + loggingUrl + " - Filter : " + loggingFilter + ". Performing retry - " + e.getMessage());
        	
        	// Exceptions thrown inside the NamingException handler above are not caught here; only
        	// exceptions from the first try block arrive in this handler.
        	if(shouldRetry(e, null, null)) {
            	LdapContext ctxTemp = createContextForDN(baseDN);
        		closeContext(ctx);
        		ctx = null;
            	if(ctxTemp == null && !isDomainSettingDefined()) {
                	ctxTemp = connect();
            	}
	            if(ctxTemp == null) {
	            	throw e;
	            } else {
	            	ctx = ctxTemp;
	            	if (isDomainSettingDefined()) {
        				_filterCheckdomainContextMap.put(baseDN, ctx);
        			} else {
        				_filterContext = ctx;
        			}
	            	
	            	try {
	            		Name name = getCompositeName(matchingDN, ctx);
	            		searchRes = search(ctx, name, filter, searchClt);
	            	} catch(Exception ex)  {
	            		throw new RuntimeException("Failed to read from : " + baseDN + " - " + getURLFromContext(ctx) + " - Filter : " + filter + " - " + ex.getMessage(), ex);
	            	}

	            	_log.debug(() -> get_requestID() + " Successfully connected after retry.");
	            }
        	} else {
        		// Non-retryable failures are wrapped, so callers receive a RuntimeException rather
        		// than the checked cause.
        		throw new RuntimeException("Non retryable exception. Error occurred in reading changes for : " + baseDN + " - " + getURLFromContext(ctx) + " - Filter : " + filter + " - " + e.getMessage(), e);
        	}	        	
        }
        	
        try {
        	if(searchRes != null) {
                // Presence is decided by the first result alone. Errors from hasMore or close are
                // logged and ignored, leaving isFound as it was.
                if (searchRes.hasMore()) {
                    isFound = true;
                }
                searchRes.close();
            	searchRes = null;
        	}
        } catch (Exception e) {
        	// Ignoring exception
        	_log.debug(() -> get_requestID() + " Exception occurred in isObjectPresent while calling searchRes.hasMore(): " + e.getMessage());            	 
        } 

        return isFound;
	}

	// return the filter/"ou" of the searchDN which best matches the given objectDN and object type
	@Override
	public Map<String, String> getIterateSearchFilterForDN(String objectDN, String objectType) {
		// Tracks the length of the longest configured searchDN found inside objectDN. Only a
		// strictly longer match replaces the stored entry.
		int bestmatchStringLength = 0;
		Map<String, String> matchedSearchDNAndFilter = new HashMap<String, String>();

		boolean disableContainerFilterForDelta = getBooleanAttribute("disableContainerFilterForDelta");
		List<SearchDNConfig> baseDNs = new ArrayList<SearchDNConfig>();
		
		if ("account".equalsIgnoreCase(objectType)) {
			baseDNs = getADApplicationConfig().getSearchDN();
		} else if ("contact".equalsIgnoreCase(objectType)) {
			baseDNs = getADApplicationConfig().getContactSearchDN();
		} else {
			baseDNs = getADApplicationConfig().getGroupSearchDN();
		}
		
		if (!Util.isEmpty(baseDNs)) {
			for (SearchDNConfig settings : baseDNs) {
				String searchDN = settings.getSearchDN();				
				// remove spaces in DN if any
				searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
				
				// Matching is a case-insensitive substring test after spaces are removed from the
				// configured DN.
				if ((Util.isNotNullOrEmpty(searchDN)) && (objectDN.toLowerCase().contains(searchDN))) {
					String iterateSearchStr = settings.getIterateSearchFilter();
					// will return accurate match because the longest matching DN will end up in the map
					if (searchDN.length() > bestmatchStringLength) {
						matchedSearchDNAndFilter.clear();
						matchedSearchDNAndFilter.put(searchDN, iterateSearchStr);
						bestmatchStringLength = searchDN.length(); 
					}
					
					if (!Util.isNullOrEmpty(iterateSearchStr) && !disableContainerFilterForDelta) {
						// When the same container is configured more than once, its filter is
						// joined with the stored one instead of overwriting it.
						if (matchedSearchDNAndFilter.containsKey(searchDN)) {
							iterateSearchStr = joinSameContainerFilter(matchedSearchDNAndFilter,searchDN,iterateSearchStr);
						}
						matchedSearchDNAndFilter.put(searchDN, iterateSearchStr);
					}
				}
			}
		}
		
		// Accounts in resource-forest domains get an extra clause that excludes entries whose
		// msExchRecipientTypeDetails equals 2. It is ANDed with any container filter.
		if (("account".equalsIgnoreCase(objectType)) 
				&& (!Util.isEmpty(getADApplicationConfig().getResourceForestDomains()))) {
			String domainName = ADUtil.getDomainDNFromSearchDN(objectDN);
		
			if (getADApplicationConfig().getResourceForestDomains().containsKey(domainName)) {
				String matchedSearchDN = null;
				String iterateSearchStr = null;
				if (!Util.isEmpty(matchedSearchDNAndFilter)) {
					// Uses the first entry of the map. The clause is written back only when a
					// searchDN matched.
					Map.Entry<String, String> entry = matchedSearchDNAndFilter.entrySet().iterator().next();
					matchedSearchDN = entry.getKey();
					iterateSearchStr = entry.getValue();
				}
				
				if (Util.isNotNullOrEmpty(iterateSearchStr)) {
					iterateSearchStr = "(&((|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2))))(" + iterateSearchStr + "))";
						
				} else {
					iterateSearchStr = "(|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2)))";
				}
				
				if (Util.isNotNullOrEmpty(matchedSearchDN) && Util.isNotNullOrEmpty(iterateSearchStr)) {
					matchedSearchDNAndFilter.put(matchedSearchDN, iterateSearchStr);
				}
				
			}
		}
		
		// Returns null rather than an empty map when no searchDN matched.
		return matchedSearchDNAndFilter.size() > 0 ? matchedSearchDNAndFilter : null;
	}
}
