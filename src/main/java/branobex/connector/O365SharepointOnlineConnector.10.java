package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.ResourceObject;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {

    private ApplicationConfigurationDetails configDetails;
    private static ConnectorLogger _log;
    private boolean _stopIteration;



    // Pages through the search API and collects the paths of all site collections.
    public class AllSiteCollector implements Callable<Set<String>> {
        int count;
        int rowlimit;
        /**
         * Accumulates across repeated calls on the same instance, so each returned set also holds
         * the paths from earlier pages.
         */
        Set<String> allSiteCollections;
        ApplicationConfigurationDetails configDetails;
        {
            count = 0;
            allSiteCollections = new HashSet<>();
        }

        public AllSiteCollector(int count, int rowLimit, ApplicationConfigurationDetails configDetails) {
            _log.debug(() -> "All Site Collector :  count " + count + " row limit : " + rowLimit);
            this.count = count;
            this.rowlimit = rowLimit;
            this.configDetails = configDetails;
        }

        @Override
        public Set<String> call() throws Exception {
            try {
                // Only spaces in the filter are percent-encoded; any other character goes into the
                // query as it stands.
                URL url = new URL("https://<domain>/_api/search/query?querytext='<filter>'&startrow="
                        .replace("<domain>", configDetails.getSharepointDomain())
                        .replace("<filter>", configDetails.getSiteCollectionFilter().replace(" ", "%20")) +
                        count + "&rowlimit=" + rowlimit + "&timeout=" + configDetails.getQueryTimeout() + "&trimduplicates=false");
                Map<Integer, String> responseMap = new HashMap<>();
                responseMap = processReadRequest(url);
                if (responseMap.containsKey(200)) {
                    if (Util.isNotNullOrEmpty(responseMap.get(200))) {
                        Map _jsonObject = (Map) JsonUtil.parseJson(responseMap.get(200));
                        Map jsonPrimaryResults = (Map) _jsonObject.get("PrimaryQueryResult");
                        Map jsonRelevantResults = (Map) jsonPrimaryResults.get("RelevantResults");
                        int rowCount = (Integer) jsonRelevantResults.get("RowCount");
                        Map jsonTables = (Map) jsonRelevantResults.get("Table");
                        List jsonRows = (List) jsonTables.get("Rows");
                        Iterator jsonRowsIterator = jsonRows.iterator();
                        while (jsonRowsIterator.hasNext()) {
                            Map jsonRow = (Map) jsonRowsIterator.next();
                            List JsonCells = (List) jsonRow.get("Cells");
                            Iterator jsonCellIterator = JsonCells.iterator();
                            while (jsonCellIterator.hasNext()) {
                                Map jsonCell = (Map) jsonCellIterator.next();
                                if (null != jsonCell && jsonCell.containsKey("Key")) {
                                    if ("Path".equals(jsonCell.get("Key"))) {
                                        allSiteCollections.add((String) jsonCell.get("Value"));
                                    }
                                }
                            }
                        }
                        // Moves the start row forward for the next call on this instance; with
                        // count 0 and rowlimit 500, the next query asks for startrow=500.
                        count = count + rowlimit;
                        // An empty page sets the connector-wide flag that ends paging. A non-200
                        // response leaves the flag unset and returns what was collected so far.
                        if (rowCount == 0) {
                            _stopIteration = true;
                        }
                    } else {
                        // A 200 with an empty body returns a new empty set, not the accumulated
                        // one.
                        return new HashSet<>();
                    }
                }
            } catch (Exception e) {
                _log.error(() -> "Exception While fetching All Sites :  " + e.getMessage());
                // Rethrown after logging so the caller of the task sees the failure.
                throw e;
            }
            return allSiteCollections;
        }
    }

    public class GroupIterator {

        Set<String> sites;
        int pageSize;
        int end;
        List<Object> allGroups;
        SiteCollectionsIterator siteCollectionItr;
        String siteUrl;
        {
            sites = new HashSet<>();
            end = 0;
            allGroups = new ArrayList<>();
        }

        public GroupIterator(Set<String> sites, int pageSize, SiteCollectionsIterator siteCollectionItr, String siteUrl) throws ConnectorException {
            this.sites = sites;
            this.pageSize = pageSize;
            this.siteCollectionItr = siteCollectionItr;
            this.siteUrl = siteUrl;
        }

        public void cleanUp(Object group) throws ConnectorException {
            if (!Util.isEmpty(allGroups) && allGroups.contains(group)) {
                allGroups.remove(group);
            }
        }

        public ResourceObject getResourceObject() throws ConnectorException {
            Object group = null;
            if (!Util.isEmpty(allGroups)) {
                group = allGroups.get(0);
            } else {
                if(hasNext()) {
                    group = allGroups.get(0);
                }else{
                    // Drops this iterator from the parent's list once no buffered groups remain.
                    siteCollectionItr.sitesForGroup.remove(this);
                }
            }
            ResourceObject ro = createGroupResourceObject(group);
            cleanUp(group);
            // Fetches the next page as soon as the buffer drains, so a later hasNext shows whether
            // another page exists.
            if (Util.isEmpty(allGroups)) {
                getNextBatch(siteUrl);
            }
            return ro;
        }

        public boolean hasNext() throws ConnectorException {
            boolean result = false;
            if (!Util.isEmpty(allGroups)) {
                result = true;
            } else {
                // hasNext has a side effect: an empty buffer closes the shared HTTP adapter.
                getHttpAdapter().close();
                result = false;
            }
            return result;
        }

        /**
         * The offset moves forward even when the page is empty; with pageSize 100, successive
         * calls ask for offsets 0, 100 and 200.
         */
        public boolean getNextBatch(String siteUrl) throws ConnectorException {
            allGroups = getAllGroups(siteUrl, pageSize, end);
            end = end + pageSize;
            boolean result;
            if (!Util.isEmpty(allGroups)) {
                result = true;
            } else {
                // An empty page marks this site as finished for group paging.
                sites.remove(siteUrl);
                result = false;
            }
            return result;
        }

        public void getAllGroupsData() throws ConnectorException {
            if (!Util.isEmpty(sites)) {
                allGroups = getAllGroups(siteUrl, pageSize, end);
                if(!Util.isEmpty(allGroups)) {
                    // end moves only when the first page returned groups, so a site with no groups
                    // stays at offset 0.
                    end = end + pageSize;
                }
            }
        }
    }
}
