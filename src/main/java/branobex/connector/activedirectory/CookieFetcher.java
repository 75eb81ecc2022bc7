/*
 * Runs a DirSync delta search over one domain to collect its sync cookies, and implements Callable
 * so it can be submitted to an executor. call() builds an inner DirSyncIterator of the given
 * connector with the initializeDirSync option, initialises it with the domain and search DNs,
 * pages through every delta result, then returns the iterator's cookie map. Failures are logged
 * rather than thrown, and an empty result is replaced by a map holding the domain DN with a null
 * cookie.
 */
package branobex.connector.activedirectory;

import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import branobex.connector.ADLDAPConnector;
import branobex.connector.RPCService;
import branobex.object.Schema;

public class CookieFetcher implements Callable<Map<String, HashMap<String, String>>> {

    private static ConnectorLogger _log = ConnectorLogger.getLogger(CookieFetcher.class);

    private String _domainDN;
    private String _searchDN;
    private Schema _schema;
    private ADLDAPConnector _connectorInstance;

    private RPCService _rpcService;

    public CookieFetcher(ADLDAPConnector connectorInstance, Schema schema, String domainDN, String searchDN,
                         RPCService rpcService) {
        this._domainDN = domainDN;
        this._searchDN = searchDN;
        this._schema = schema;
        this._connectorInstance = connectorInstance;
        this._rpcService = rpcService;
    }

    @Override
    public Map<String, HashMap<String, String>> call() throws Exception {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("initializeDirSync", true);
        Map<String, HashMap<String, String>> cookieMap = new HashMap<>();

        ADLDAPConnector.DirSyncIterator iter;
        try {
            // DirSyncIterator is an inner class, so it is created through the connector instance;
            // init is called before the first searchDelta.
            iter = _connectorInstance.new DirSyncIterator(_schema, options, false);
            iter.init(_schema, _domainDN, _searchDN, _rpcService);
            _log.debug(() -> "Initiating delta cookie search for domain: " + _domainDN);

            iter.searchDelta();
            boolean nextPage = true;
            // Drain every page so the iterator ends up holding the latest cookie
            while (nextPage) {
                if (iter.getResultSet() == null || !iter.getResultSet().hasMoreElements()) {
                    // The boolean from searchDelta decides whether another page follows; once it
                    // returns false the outer loop ends.
                    nextPage = iter.searchDelta();
                } else {
                    while (iter.getResultSet().hasMoreElements()) {
                        iter.getResultSet().next();
                    }
                }
            }
            cookieMap = iter.getCookieMap();
        } catch (Exception e) {
            _log.error(() -> "Failed to get cookie for domain : " + _domainDN, e);
        }
        // Also reached after an exception, since cookieMap then still holds the empty map made
        // earlier, so a failed domain yields {domainDN=null} instead of an error.
        if (null == cookieMap || cookieMap.size() == 0) {
            cookieMap = new HashMap<>();
            cookieMap.put(_domainDN, null);
        }
        return cookieMap;
    }
}
