package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.connector.sharepointonline.sharepointauthentication.AccessTokenManager;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Connector that aggregates SharePoint Online site collections and their users through REST calls
 * made with a bearer access token. Delta aggregation is not supported.
 */
public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {

    private String _accessToken;

    private ApplicationConfigurationDetails configDetails;

    private boolean _isGetObject;

    private Set<String> _siteCollections;

    private boolean _stopIteration;

    private static ConnectorLogger _log;

    private boolean _isPartitionRequired;

    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> p_options) throws ConnectorException {
        _log.debug(() -> "--Aggregation Starts for --" + objectType);
        // Set the logging context for this operation.
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opIterateObjects);

        // The configuration must be loaded and a token obtained before the iterator is built,
        // because every REST call made while iterating sends _accessToken.
        initialise();
        generateAccessToken();

        String partitionValue = null;
        CloseableIterator<ResourceObject> iterator;

        Boolean deltaAggregation = Util.getBoolean(p_options, "deltaAggregation");

        // Delta aggregation is rejected before any token manager or iterator is created.
        if (deltaAggregation) {
            throw new UnsupportedOperationException(new Message("error_o365_spo_delta_aggregation_not_supported", new Object[0]).toString());
        }
        try {
            // The partition is optional. A null partitionValue makes the user query skip the
            // LoginName prefix filter.
            if (null != p_options && null != p_options.get("partitionString")) {
                partitionValue = (String) p_options.get("partitionString");
            }

            AccessTokenManager manager = new AccessTokenManager(configDetails, this);
            manager.setUpdateRefreshTokenInApp(true);

            iterator = new SiteCollectionsIterator(objectType, configDetails.getPageSize(), this, null, partitionValue, configDetails);
        } catch (ConnectorException e) {
            _log.error(() -> "Connector Exception while iterate objects :" + e.getMessage());
            throw new ConnectorException("Connector Exception while iterate objects : " + e.getMessage(), e);
        }

        return iterator;
    }

    /**
     * This method will generate threads to get all site collection
     *
     * @return the collected site collection URLs
     * @throws ConnectorException
     */
    public Set<String> getAllSites() throws ConnectorException {
        // startIndex carries over between batches, so every task reads its own window. With a pool
        // size of 4 and a row limit of 100, the first batch starts at 0, 100, 200 and 300, and the
        // next batch starts at 400.
        int startIndex = 0;
        _log.debug(() -> "Get all Sites : spawning Threads");

        // initialize the thread pool
        ExecutorService siteCollectionThread = Executors.newFixedThreadPool(configDetails.getPoolSize());
        ConcurrentLinkedQueue<Set<String>> siteCollectionQueue = new ConcurrentLinkedQueue<Set<String>>();
        ConcurrentHashMap<String, Future<Set<String>>> concurrentHashMap = new ConcurrentHashMap<String, Future<Set<String>>>();

        // Keep fetching pages until a collector reports an empty page
        while (!_stopIteration) {

            //generate threads
            for (int thread = 1; thread <= configDetails.getPoolSize(); thread++) {
                // Keys repeat in every batch, so put replaces the previous batch's futures. The
                // map never holds more than poolSize entries.
                String key = "allSite" + thread;
                // Spawn a new task
                Future<Set<String>> siteCollectionfuture = siteCollectionThread.submit(new AllSiteCollector(startIndex, configDetails.getRowLimit(), configDetails));
                // Add the future to the concurrent hash map
                concurrentHashMap.put(key, siteCollectionfuture);
                startIndex = startIndex + configDetails.getRowLimit();
            }
            // get() blocks, so the whole batch finishes before _stopIteration is checked again and
            // the next batch is submitted. A failure in any task aborts the whole listing.
            for (Map.Entry<String, Future<Set<String>>> mapEntry : concurrentHashMap.entrySet()) {
                try {
                    siteCollectionQueue.add(mapEntry.getValue().get());
                } catch (Exception e) {
                    _log.error(() -> "Exception while Running Threads " + e.getMessage());
                    SPOConnectionManager.exceptionBucketing(e);
                    throw new ConnectorException("Exception while Running Threads " + e.getMessage(), e);
                }
            }
        }

        // The flag is reset so a later call to this method fetches pages again.
        _stopIteration = false;

        //Add  all the site collection to the  set
        for (Set<String> tempCollection : siteCollectionQueue) {
            // _siteCollections is a set, so a URL returned by more than one task is kept once.
            _siteCollections.addAll(tempCollection);
        }

        if (!Util.isEmpty(configDetails.getExcludeSites())) {
            // Exclusions are applied after collection and match whole URLs exactly.
            _siteCollections.removeAll(configDetails.getExcludeSites());
        }

        _log.info(() -> "Site Collections retrieved # " + _siteCollections.size());
        try {
            siteCollectionThread.shutdown();
        } catch (SecurityException ex) {
            _log.info(() -> "Failed to shutdown threadpool " + ex);
        }
        return _siteCollections;
    }

    /**
     * this method will execute a rest call and will provide response map.
     * @param url the URL to read
     * @return a map of the response code to the response body
     * @throws ConnectorException
     * @throws IOException
     */
    private Map<Integer, String> processReadRequest(URL url) throws IOException, ConnectorException {
        Map<Integer, String> responseMap = new HashMap<>();
        int retryCount = 0;
        boolean retry = false;
        int responseCode = 999;
        String response = "";
        ApacheHttpWrapperAdapter adapter = new ApacheHttpWrapperAdapter();

        try {
            do {
                responseCode = SPOConnectionManager.processGETRequest(url, adapter, this._accessToken);
                // A retry happens on the 999 sentinel, or on a 200 whose message contains "read
                // timed out" or "connection reset". Every other code ends the loop at once.
                boolean isNotToRetry = (responseCode == 999 || responseCode == 200 && Util.isNotNullOrEmpty(adapter.getResponseMessage()) && (adapter.getResponseMessage().toLowerCase().contains("read timed out") || adapter.getResponseMessage().toLowerCase().contains("connection reset")));
                if (isNotToRetry) {
                    retryCount++;
                    // With a maximum of 3 retries, at most 4 requests are sent. A fourth failure
                    // leaves retryCount at 4, and the check after the loop throws.
                    if (retryCount <= configDetails.getMaxRetryCount()) {
                        retry = true;
                        // The lambda needs an effectively final copy of the counter.
                        int lastRetry = retryCount;
                        _log.info(() -> " Applying retry mechanism : Retry count : " + lastRetry);
                        String retryAfter = adapter.getHeaderField("Retry-After");
                        try {
                            // The wait depends on the attempt number and on any Retry-After header
                            // from the last response.
                            Thread.sleep(getRetryInterval(retryCount, retryAfter));
                        } catch (InterruptedException e) {
                            _log.error(() -> "Inside the catch block of while loop..", e);
                        }
                    } else {
                        retry = false;
                    }
                } else {
                    retry = false;
                }

            } while (retry);

            //check if maximum retry has occurred.
            if (retryCount > configDetails.getMaxRetryCount()) {
                _log.error(() -> "Exception occurred while trying to receive data from Server. Number of retries exceeded for the request " + url.toString());
                throw new Exception("Exception occurred while trying to receive data from Server. Number of retries exceeded for the request " + url.toString());
            }
            // Only a 200 carries a body. Any other code maps to an empty string, and the map
            // always holds exactly one entry.
            if (responseCode == 200) {
                response = adapter.getResponseMessage();
            }
            responseMap.put(responseCode, response);
        } catch (Exception e) {
            _log.error(() -> "Exception occurred in processReadRequest.  " + e.getMessage(), e);
            // Every failure, including exhausted retries, is rethrown as a ConnectorException. The
            // adapter is closed in finally on every path.
            throw new ConnectorException("Exception occurred in processReadRequest.  Error - " + getExceptionMessage(e));
        } finally {
            adapter.close();
        }
        return responseMap;
    }

    /**
     * This method will retrieve all the user of a site collection.
     *
     * @param siteCollectionUrl
     * @param pageSize
     * @param endRow
     * @param userName
     * @param partitionValue
     * @return the users of the site collection
     * @throws ConnectorException
     */
    public List<Object> getUsers(String siteCollectionUrl, int pageSize, int endRow, String userName, String partitionValue) throws ConnectorException, IOException {
        // This copy exists for the lambda, because siteCollectionUrl is reassigned below.
        String siteUrlForGetUser = siteCollectionUrl;
        _log.debug(() -> "Get users Method for : " + siteUrlForGetUser + " with page Size " + pageSize);
        if (Util.isNotNullOrEmpty(userName)) {
            // The name is encoded because it is placed inside the siteusers(@v) URL.
            userName = URLEncoder.encode(userName, "UTF-8");
        }

        // Encode spaces in the site URL.
        if (siteCollectionUrl.contains(" "))
            siteCollectionUrl = siteCollectionUrl.toLowerCase().replaceAll(" ", "%20");

        URL getUserURL = null;
        String principalTypeUserFilter = "&$filter=PrincipalType+eq+1";
        List<Object> userDetailsList = new ArrayList<>();
        Map<String, Object> jsonObject = new HashMap<>();
        List<String> includeSymbols = Arrays.asList("'", "-", "_");

        try {
            if (configDetails.isDomainGroups()) {
                // With domain groups enabled, principals of type 4 are returned as well as type 1.
                principalTypeUserFilter = "&$filter=((PrincipalType+eq+1)+or+(PrincipalType+eq+4))";
            }

            if (_isGetObject) {//Used to find particular object
                getUserURL = new URL(siteCollectionUrl + String.format("/_api/web/siteusers(@v)?@v='%s'&$expand=Groups", userName));
            } else {
                String loginNameFilter = null;
                if (_isPartitionRequired && Util.isNotNullOrEmpty(partitionValue)) {
                    String orPartitionFilter = "";
                    switch (partitionValue) {
                        case "'":
                            // OData escapes a single quote inside a string literal by doubling it,
                            // so a "'" partition becomes "''".
                            loginNameFilter = URLEncoder.encode("i:0#.f|membership|" + partitionValue + partitionValue, "UTF-8");
                            loginNameFilter = String.format("+and+(startswith(LoginName,'%s'))", loginNameFilter);
                            principalTypeUserFilter = principalTypeUserFilter + loginNameFilter;
                            break;
                        default:
                            loginNameFilter = URLEncoder.encode("i:0#.f|membership|" + partitionValue, "UTF-8");
                            loginNameFilter = String.format("+and+(startswith(LoginName,'%s'))", loginNameFilter);
                            // If the partition value is not one of the supported symbols, add an additional 'or'
                            // on the lower-cased value, so accounts with all small letters are covered
                            // as well as accounts matching the user input partition value
                            if (Util.isNotNullOrEmpty(partitionValue.toLowerCase()) && !includeSymbols.contains(partitionValue)) {
                                orPartitionFilter = URLEncoder.encode("i:0#.f|membership|" + partitionValue.toLowerCase(), "UTF-8");
                                orPartitionFilter = String.format("+or+(startswith(LoginName,'%s'))", orPartitionFilter);
                            }
                            principalTypeUserFilter = principalTypeUserFilter + loginNameFilter + orPartitionFilter;
                            break;
                    }
                }
                // Ordering by LoginName keeps $top/$skip paging consistent between calls. With
                // pageSize 100 and endRow 200, rows 201 to 300 are returned.
                getUserURL = new URL(getURLEncoded(siteCollectionUrl) + String.format("/_api/web/siteusers?$expand=Groups&$select=Groups/ID,Groups/Title,Id,Title,Email,IsSiteAdmin,LoginName,principalType%s&$top=%d&$skip=%d&$orderby=+LoginName+asc", principalTypeUserFilter, pageSize, endRow));
            }
            Map<Integer, String> response = processReadRequest(getUserURL);
            if (response.containsKey(200)) {
                if (Util.isNotNullOrEmpty(response.get(200))) {
                    // A single-user lookup returns one object. A list query returns its users
                    // under "value".
                    jsonObject = (Map<String, Object>) JsonUtil.parseJson(response.get(200));
                    if (_isGetObject) {
                        userDetailsList.add(jsonObject);
                    } else {
                        userDetailsList = (List<Object>) jsonObject.get("value");
                    }
                }
            } else if (response.containsKey(401)) {
                // A 401 on a personal ("-my") site yields an empty list instead of an error.
                if (getUserURL.toString().contains("-my")) {
                    // a personal site is encountered, we do nothing for unauthorized connection on OD sites and return no user details
                } else {
                    // On any other 401 the configuration and token are refreshed before the
                    // request is sent again.
                    this.initialise();
                    this.generateAccessToken();
                    // trying again
                    this.getUsers(siteCollectionUrl, pageSize, endRow, userName, partitionValue);
                }
            }
        } catch (Exception e) {
            _log.error(() -> "Exception While fetching Users  : " + e.getMessage());
            throw SPOConnectionManager.exceptionBucketing(e);
        }
        return userDetailsList;
    }

}
