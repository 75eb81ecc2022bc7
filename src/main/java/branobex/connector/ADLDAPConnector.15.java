package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.AuthenticationSearchResult;
import branobex.connector.activedirectory.ForestConfig;
import branobex.connector.activedirectory.SearchDNConfig;

public class ADLDAPConnector extends LDAPConnector{

	/** The logger. */
	private static ConnectorLogger _log;

	public static String ATTR_MSDS_PRINCIPAL_NAME;

    /**
     * Search in the containers for valid user accounts
     *
     * @param userName         - Username/User Id
     * @param containerList    - containers to search(if required)
     * @return - Authenticated User context
     * @throws SchemaNotDefinedException
     * @throws ConnectorException
     * @throws ServiceUnavailableException
     * @throws NamingException
     * @throws InvalidNameException
     */
    private Map<String, AuthenticationSearchResult> findUserInContainers(final String userName, final Map<String, String> containerList) throws SchemaNotDefinedException, ConnectorException, ServiceUnavailableException, NamingException, InvalidNameException {

        if (!Util.isEmpty(containerList)) {
            _log.debug(() -> get_requestID() + " " + containerList.keySet());
        }
        boolean searchInContainers = getBooleanAttribute("searchInContainers");
        if (searchInContainers) {
            _log.debug(() -> get_requestID() + " Searching user in the containers");
        } else {
            _log.debug(() -> get_requestID() + " Searching users in the containers is not configured for PTA operation in the application: " + getApplication().getName());
        }
        String searchFilter = null;
        Callable<Map> task;


        String tempUserName = userName;
        if (userName.contains("\\") && !userName.toLowerCase().contains("dc=") && getAuthSearchAttrs().contains(ATTR_MSDS_PRINCIPAL_NAME)) {
            String[] temp = userName.split("\\\\");
            tempUserName = temp[1];
        }

        // With exactly one container, the search runs inline on this thread and no task is queued.
        // skipIterateSearchFilterInPTA turns this path off.
        boolean isSingleSearchDN = 1 == containerList.size();
        if (getBooleanAttribute("skipIterateSearchFilterInPTA")) {
            _log.debug(() -> get_requestID() + " Skipping iterate search filter in PTA");
            isSingleSearchDN = false;
        }

        String searchDN;
        String forestName;
        String domainDN;
        String iterateSearchfilter;
        List<String> domainsProcessed;
        List<String> forestsProcessed;
        // The name is escaped before the filter is built, so filter metacharacters in the user
        // name cannot change the filter's structure.
        tempUserName = escapeLDAPSearchFilter(tempUserName);
        searchFilter = createAuthSearchString(tempUserName);

        domainsProcessed = new ArrayList<String>();
        forestsProcessed = new ArrayList<String>();

        List<Callable<Map>> callables = new ArrayList<>();
        Map<String, AuthenticationSearchResult> results = new HashMap<String, AuthenticationSearchResult>();
        RPCService service = getService(true, false);

        // Formulate the search context for searching user based on USERID in each
        // search dn
        for (final Iterator contexts = Util.safeIterable(containerList.keySet()).iterator(); contexts.hasNext(); ) {
            String finalSearchFilter = null;
            forestName = null;
            String tempSearchDN = (String) contexts.next();
            searchDN = tempSearchDN;
            SearchDNConfig searchDNConfObject = getADApplicationConfig().getSearchDNConfigFromName(tempSearchDN);
            domainDN = tempSearchDN;
            if (null != searchDNConfObject) {
                forestName = searchDNConfObject.getForestName();
                domainDN = searchDNConfObject.getDomainDN();
                // If neither flag is set and there are several DNs, the search is widened to the
                // domain DN so each domain is searched once rather than once per container.
                if (Util.isNotNullOrEmpty(domainDN) && !searchInContainers && !isSingleSearchDN) {
                    searchDN = domainDN;
                }

            }
            // A domain that already has a queued task is skipped. This keeps one search per
            // domain.
            if (Util.isNotNullOrEmpty(domainDN) && domainsProcessed.contains(domainDN)) {
                continue;
            }
            // PTA operation: combine the container's iterate search filter with the auth search filter
            if (searchInContainers || isSingleSearchDN) {
                // On this path searchDN still equals the container key, so the lookup finds that
                // container's own filter.
                iterateSearchfilter = containerList.get(searchDN);

                if (Util.isNotNullOrEmpty(iterateSearchfilter)) {
                    // A bare filter is wrapped. For example, "objectClass=user" becomes
                    // "(objectClass=user)" before being ANDed with the auth filter as
                    // "(&(objectClass=user)<authFilter>)".
                    if (!iterateSearchfilter.startsWith("(") && !iterateSearchfilter.endsWith(")")) {
                        iterateSearchfilter = "(" + iterateSearchfilter + ")";
                    }
                    if (Util.isNotNullOrEmpty(searchFilter)) {
                        finalSearchFilter = "(&" + iterateSearchfilter + searchFilter + ")";
                        final String loggingFilter = finalSearchFilter;
                        _log.debug(() -> get_requestID() + " IterateSearchFilter combined with authSearchFilter : " + loggingFilter);
                    } else {
                        finalSearchFilter = iterateSearchfilter;
                    }
                } else {
                    finalSearchFilter = searchFilter;
                }
            } else {
                finalSearchFilter = searchFilter;
            }
            final String loggingDN = searchDN;
            final String loggingFilter = finalSearchFilter;
            if (isSingleSearchDN) {
                _log.info(() -> get_requestID() + " Performing single search DN search for the user: " + userName + " in the domain: " + loggingDN + " with filter: " + loggingFilter);
                results.putAll(searchInScopeUser(userName, searchDN, finalSearchFilter, false, false, containerList, service));
            } else {
                // Container searches, and searches forced onto a domain controller, get one task
                // per DN and never go through the forest.
                if (searchInContainers || getBooleanAttribute("useDomainControllerForAuthentication")) {
                    _log.info(() -> get_requestID() + " Preparing for user search in the domain: " + loggingDN + " for user: " + userName + " with filter: " + loggingFilter);
                    task = getSearchUserTask(userName, null, searchDN, finalSearchFilter, false, false, containerList, service);
                    callables.add(task);
                } else {
                    // Only one forest-wide task is created per forest.
                    if (Util.isNotNullOrEmpty(forestName) && forestsProcessed.contains(forestName)) {
                        continue;
                    }
                    final String loggingForest = forestName;
                    _log.info(() -> get_requestID() + " Preparing for user search in the forest: " + loggingForest + " for user: " + userName + " with filter: " + loggingFilter);
                    ForestConfig forest = getADApplicationConfig().getForestFromName(forestName);
                    if (null != forest && ADUtil.isValidForestConfig(forest)) {
                        task = getSearchUserTask(userName, forestName, searchDN, finalSearchFilter, true, false, containerList, service);
                        callables.add(task);
                        forestsProcessed.add(forestName);
                    } else {
                        _log.warn(() -> get_requestID() + " Using fallback for invalid forest configuration for forest: " + loggingForest);
                        // If the forest config is missing or invalid, the search falls back to a
                        // plain search of this DN.
                        task = getSearchUserTask(userName, null, searchDN, finalSearchFilter, false, false, containerList, service);
                        callables.add(task);
                    }
                }

                // With searchInContainers, domains are never recorded, so several containers in
                // the same domain each get their own task.
                if (!searchInContainers) {
                    domainsProcessed.add(domainDN);
                }
            }
        }
        if (!Util.isEmpty(callables)) {
            _log.info(() -> get_requestID() + " Starting concurrent user search for user: " + userName);
            // This replaces results instead of merging. That is safe because the inline path never
            // queues tasks.
            results = searchUserConcurrently(callables);
        }
        // More than one match is treated as ambiguous. Every returned context is closed before
        // failing so none are left open.
        if (results.size() > 1) {
            for (AuthenticationSearchResult asr : results.values()) {
                closeContext(asr.getContext());
                asr.setContext(null);
            }
            throw new ConnectorException("ERROR:: Multiple matches found during the search");
        }

        return results;
    }

    private Map searchUserConcurrently(List<Callable<Map>> callables) throws ConnectorException {

        // Initialise the response
        ExecutorService executorService = null;
        Map result = new HashMap();
        List<String> exceptions = new ArrayList<String>();
        try {
            int configMaxThreads = getIntAttribute("maxThreads");
            // A non-positive maxThreads falls back to 4 threads.
            int numThreads = configMaxThreads > 0 ? configMaxThreads : 4;
            executorService = Executors.newFixedThreadPool(numThreads);

            List<Future<Map>> futures = null;
            try {
                // invokeAll blocks until every task is done. If it is interrupted, futures stays
                // null, nothing is collected, and an empty map is returned.
                futures = executorService.invokeAll(callables);
            } catch (InterruptedException e) {
                _log.error(() -> "FATAL: Error while executing executor for searching user", e);
            }
            // Get all the results
            for (Future<Map> future : Util.safeIterable(futures)) {
                try {
                    if (!Util.isEmpty(future.get())) {
                        result.putAll(future.get());
                    }
                } catch (Exception e) {
                    // Task failures are kept but only reported when no task found anything. One
                    // success hides the other failures.
                    exceptions.add(e.getMessage());
                }
            }
        } finally {
            if (null != executorService) {
                // Each call owns its pool, and the pool is shut down even on failure. Nested
                // fallback searches create their own pool.
                executorService.shutdown();
            }
        }
        if (!Util.isEmpty(exceptions) && Util.isEmpty(result)) {
            StringBuilder errorBuilder = new StringBuilder();
            int errorCount = 0;
            for (String m : exceptions) {
                // Messages are numbered from 0. For example: "[Count: 0] a[Count: 1] b".
                errorBuilder.append("[Count: ").append(errorCount++).append("] ").append(m);
            }
            throw new ConnectorException("Failed to find user: " + errorBuilder.toString());
        }
        return result;
    }

    private Callable<Map> getSearchUserTask(String userName, String forestName, String searchDN, String searchFilter, boolean searchInForest, boolean skipGCContext, Map<String, String> containerList, RPCService service) {

        Callable<Map> task;
        task = new Callable<Map>() {

            public Map<String, AuthenticationSearchResult> call() throws Exception {
                Map<String, AuthenticationSearchResult> results = new HashMap<String, AuthenticationSearchResult>();
                try {
                    if (searchInForest) {
                        _log.debug(() -> "Thread searching in forest : " + forestName);
                    } else {
                        _log.debug(() -> "Thread searching in container : " + searchDN);
                    }
                    results.putAll(searchInScopeUser(userName, searchDN, searchFilter, searchInForest, skipGCContext, containerList, service));
                } catch (Exception ex) {
                    // Only forest-wide searches fall back. Failures in other searches propagate
                    // and surface through the caller's Future.
                    if (!searchInForest) {
                        throw ex;
                    }
                    _log.info(() -> "Failed to search in : " + forestName + " Reason : " + ex.getCause() + " Retrying with the corresponding searchDNs");
                    List<Callable<Map>> callables = new ArrayList<Callable<Map>>();
                    List<String> domainsProcessed = new ArrayList<String>();
                    boolean doNotUseContext = false;
                    /*
                     * Whenever a failure occurs without context termination our iteration on search should be stopped. So do not use the context for search
                     */
                    if (ex instanceof ConnectorException) {
                        // After a ConnectorException the fallback tasks are created with
                        // skipGCContext set.
                        doNotUseContext = true;
                    }
                    for (String searchDN : Util.safeIterable(containerList.keySet())) {
                        SearchDNConfig config = getADApplicationConfig().getSearchDNConfigFromName(searchDN);
                        // One fallback task is created per distinct domain of the failed forest.
                        // Domain DNs are compared in lower case, so case variants count as one
                        // domain.
                        if (forestName.equalsIgnoreCase(config.getForestName()) && !domainsProcessed.contains(config.getDomainDN().toLowerCase())) {
                            _log.debug(() -> "Fallback callable created for forest : " + forestName + " with baseDN : " + config.getDomainDN() + " and filter : " + searchFilter);
                            Callable<Map> task = getSearchUserTask(userName, null, config.getDomainDN(), searchFilter, false, doNotUseContext, containerList, service);
                            callables.add(task);
                            domainsProcessed.add(config.getDomainDN().toLowerCase());
                        }
                    }
                    if (!Util.isEmpty(callables)) {
                        // These fallback searches run on a new pool started from inside a pool
                        // thread. If none match the forest, the empty results map is returned.
                        results = searchUserConcurrently(callables);
                    }
                }
                return results;
            }
        };
        return task;
    }

}
