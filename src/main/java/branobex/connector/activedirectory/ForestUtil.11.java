package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;
import branobex.connector.RPCService;
import branobex.object.Application;
import branobex.object.Schema;

public class ForestUtil {

	private static ConnectorLogger _log;
	private ADLDAPConnector _connectorInstance;

	/**
	 * Returns the base DNs to search for foreign security principal memberships.
	 */
	public Set<String> getFSPGroupBaseDNs(String groupDn) {
		Set<String> fsp = null;
		LDAPConnector.ContainerIterator _currenContainerIterator= _connectorInstance.getCurrenContainerIterator();
		ADApplicationConfig _adConfig=	_connectorInstance.getADApplicationConfig();

		//can be null
		if(null!=_currenContainerIterator)
			fsp=_currenContainerIterator.getSearchDNConfig().getFSPMembershipSearchDNs();
		else
		{
			// Without an iterator, the set holds the domain DNs of domains in other forests, and
			// stays empty when the group's domain or forest is unknown.
			fsp=new HashSet<String>();
			String containerName=ADUtil.getDomainDNFromSearchDN(groupDn);
			DomainConfig domain= _connectorInstance.getADApplicationConfig().getDomainDetailsFromDomainName(containerName);
			if(null!=domain)
			{
				String forestName=domain.getForestName();
				if(null!=forestName)
				{
					List<DomainConfig> domainList=_adConfig.getDomainList();

					if(!Util.isEmpty(domainList))
					{
						for (DomainConfig domainConfig : domainList) {

							// Entries that are null or have no forest name are skipped.
							if(null!=domainConfig&&null!=domainConfig.getForestName()&&forestName!=domainConfig.getForestName())
							{
								// domains of other forests
								fsp.add(domainConfig.getDomainDN());
							}
						}
					}
				}
			}
		}

		return fsp;
	}
	
	/**
	 * Fetches the page cookies of all configured domains and merges them with
	 * the cookies saved on the application.
	 */
	public HashMap<String, HashMap<String, String>> fetchCookiesFromActiveDirectory() {

		// The stored application is preferred when present; its saved cookies are the base that
		// fresh cookies merge into.
		Application app=(_connectorInstance.getStoredApplication()!=null)?_connectorInstance.getStoredApplication() :_connectorInstance.getApplication();

		Object cookiesObj=app.getAttributeValue("deltaAggregation");
		HashMap<String, HashMap<String, String>> cookies = null;
		if(cookiesObj!=null)
			cookies=(HashMap<String, HashMap<String, String>>) cookiesObj;
		else
			cookies=new HashMap<String, HashMap<String, String>>();

		ThreadPoolExecutor threadPool = null;

		try {
			Schema accountSchema = _connectorInstance.getSchema("account");

			List<Callable<Map<String, HashMap<String, String>>>> cookieFetchingTasks = new ArrayList<Callable<Map<String, HashMap<String, String>>>>();

			List<DomainConfig> domainList = _connectorInstance.getADApplicationConfig().getDomainList();

			for (DomainConfig settings : Util.safeIterable(domainList)) {
				
				String domainDN = settings.getDomainDN();
				_log.debug(()->"Creating cookie fetching task for domain: " + domainDN);	
				cookieFetchingTasks.add(new CookieFetcher(_connectorInstance, accountSchema, domainDN, domainDN, getRPCService()));	
				
			}
			int numThreads = getMaxThreadsToUse();
	        _log.info(()->"Will use " + numThreads + " for fetching cookies");
	        // Core and maximum sizes match and the queue is unbounded, so at most numThreads
	        // fetches run at once and the remaining domains wait in the queue.
	        threadPool = new ThreadPoolExecutor(numThreads, numThreads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

			// invokeAll blocks until every domain task has finished or failed, so all results are
			// complete before merging starts.
			List<Future<Map<String, HashMap<String, String>>>> cookieFetchingTaskResults = threadPool.invokeAll(cookieFetchingTasks);


			for (Future<Map<String, HashMap<String, String>>> cookieFetchingTaskResult : cookieFetchingTaskResults) {
				try {
					// A failure inside one task surfaces here and is caught per task, so the other
					// domains' cookies are still merged.
					Map<String, HashMap<String, String>> cookieMap = cookieFetchingTaskResult.get();
					if(isEmptyCookieMap(cookieMap) == false) {
						Set<String> domains = cookieMap.keySet();
						for (String domainDN : domains) {
							cookies.put(domainDN, ADUtil.mergeCookieMapsForDomain(cookies.get(domainDN), cookieMap.get(domainDN)));
							_log.info(()->"Got cookie for [" + domainDN + "]. Cookie Map: " + cookieMap.get(domainDN));
							// Each task is built for a single domain, so only the first key of its
							// result is merged.
							break;
						}					
					} else if(cookieMap != null && Util.size(cookieMap.keySet()) > 0){
						Set<String> domains = cookieMap.keySet();
						for (String domain : domains) {
							_log.warn(()->"Failed to get cookies for domain " + domain);
							break;
						}					
					}
					
				} catch (Exception e) {
					// log and continue with the next task
					_log.warn(()->"Failed in getting cookie : " + e.getMessage());				
				}
			
			}
		} catch (Exception e) {
			// Any cookies merged before the failure are still returned.
			_log.warn(()->"Failed in fetching cookies : " + e.getMessage());
		}
		finally {
			if(null!=threadPool)
			{
				// Shutdown is in finally so pool threads are released even when task creation or
				// invokeAll throws.
				threadPool.shutdown();

			}
		}

		return cookies;
	}	

	/**
	 * Returns the RPC service handed to the cookie fetching tasks.
	 * @return
	 * @throws ConnectorException
	 */
	private RPCService getRPCService() throws ConnectorException {
		RPCService rpcService = null;
		rpcService = _connectorInstance.getService(true, true);
		return rpcService;
	}

	private boolean isEmptyCookieMap(Map<String, HashMap<String, String>> cookieMap) {
		boolean isEmptyCookieMap = false;

		// empty when null, without keys, or when every domain maps to null
		if(cookieMap != null 
			&& cookieMap.keySet() != null
			&& cookieMap.keySet().size() != 0) {

			isEmptyCookieMap = true;
			Set<String> domains = cookieMap.keySet();
			for (String domain : domains) {
				if(null == cookieMap.get(domain))
					isEmptyCookieMap &= true;
				else
					isEmptyCookieMap &= false;				
			}
		} else {
			isEmptyCookieMap = true;
		}
		return isEmptyCookieMap;
	}	

	public int getMaxThreadsToUse() {
        int numThreads = _connectorInstance.getIntAttribute("maxThreads");
        // A missing or non-positive maxThreads, for example 0, falls back to the task server's
        // limit.
        numThreads = (numThreads <= 0) ? getMaxThreadsAllowedOnThisTaskServer() : numThreads;
        return numThreads;
    }	

	public NamingEnumeration<SearchResult> retryOnException(String baseDN, LdapContext ldapContext, Boolean isPageControlFound,
			CompositeName name, String searchString, SearchControls ctls, byte[] cookie) throws Exception {
		NamingEnumeration results = null;

		
		String domainDN=_connectorInstance.getDomainDNFromSearchDN(baseDN);
		// The context is registered for its domain before the search, so it is recorded even when
		// the search fails.
		_connectorInstance.getDomainSettingContextMapForMembership().put(domainDN, ldapContext);

		
		try {
			// A null flag means paging support is unknown, so the context is probed once.
			if(isPageControlFound == null) {
				isPageControlFound = _connectorInstance.isPagingSupported(ldapContext);
			}

			if(isPageControlFound != null && isPageControlFound == true) {
				// The control is critical, so the search fails rather than returning unpaged
				// results if the server rejects paging.
				ldapContext.setRequestControls(new javax.naming.ldap.Control[] {
						new PagedResultsControl(_connectorInstance.getPageSize(), cookie, Control.CRITICAL) });
			}
			
			results = ldapContext.search(name, searchString, ctls);
			
			
			_log.debug(()->get_requestID() + " Successfully connected after retry.");
		} catch(Exception excp) {
			_log.error(()->get_requestID() + " Failed to read from : " + name + " - " + _connectorInstance.getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
			// The failure is rethrown unchecked with the request ID, name and URL so callers see
			// which server failed.
			throw new RuntimeException(get_requestID() + " Failed to read from : " + name + " - " + _connectorInstance.getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
		}
		
		return results;
	}

	/**
	 * @return the aggregation statistics map saved on the application, or null
	 */
	public Object getSavedStatsObjectForAllForest() {
		Map dataAnalysisObject=null;
		Object savedMap=null;
		Object appObect=this.getApplication().getAttributeValue("computePreload");
		if(appObect!=null)
		{
			dataAnalysisObject=(Map) appObect;
			_log.debug(()->"Found previous aggregation statistic");
			savedMap=dataAnalysisObject;
			
		} else {
			_log.debug(()->"Previous stasts not found");
			savedMap=null;
		}
		
		return savedMap;
	}
		
}
