package branobex.connector.azuread;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import branobex.connector.AzureADConnector;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;

/**
 * Collects the group memberships (memberOf) for a given list of Azure groups, either for a whole page of groups
 * in parallel or for a single group.
 */
public class AzureGroupMembershipsCollector {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AzureGroupMembershipsCollector.class);
    private static final String GROUPS_RESOURCE_URI = "groups/";
    private static final String MEMBER_OF_API = "memberOf/";
    private static final String GROUP_MEMBERSHIP_API = "microsoft.graph.group";
    private static final String DEFAULT_MSGRAPH_VERSION = "v1.0";
    private static final String SCHEMA_ATTRIBUTE_MEMBER_OF = "memberOf";
    private static final String OBJECT_IDENTIFIER = "id";
    private static final String CONFIG_GROUP_AGG_MEMBER_OF_FILTER = "groupAggregationMemberOfFilter";
    private static final String RESPONSE_VALUE = "value";
    private static final String RESPONSE_NEXT_LINK = "@odata.nextLink";

    /**
     * Equal to MAX_POOL_SIZE. It also sets the number passed to splitListInSubLists when
     * partitioning the page.
     */
    private static final Integer CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 4;
    private static final long KEEP_ALIVE_TIME = 60L;
    private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    private List<String> ignoreGroupTypesForMembership;
    private final AzureADConnector connectorInstance;
    private final ConfigurationDetails configurationDetails;
    private final String baseURL;
    private final HttpRequestExecutor httpRequestExecutor;
    private String membershipFilter;

    // Specifications for the Thread Pool Executor
    private int corePoolSize;
    private int maxPoolSize;
    private long keepAliveTime;
    private TimeUnit timeUnitToUse;

    private AzureGroupMembershipsCollector(AzureADConnector connectorInstance, ConfigurationDetails configurationDetails, HttpRequestExecutor httpRequestExecutor,
                                           String baseURL) {
        ignoreGroupTypesForMembership = new ArrayList<>();
        membershipFilter = "";
        this.connectorInstance = connectorInstance;
        this.configurationDetails = configurationDetails;
        this.httpRequestExecutor = httpRequestExecutor;
        this.baseURL = baseURL;
    }

    public static AzureGroupMembershipsCollector buildInstanceForAggregation(AzureADConnector connectorInstance, ConfigurationDetails configurationDetails,
                                                                             HttpRequestExecutor httpRequestExecutor, String baseURL) {
        AzureGroupMembershipsCollector instance = new AzureGroupMembershipsCollector(connectorInstance, configurationDetails, httpRequestExecutor, baseURL);
        //Populate the configuration for the Thread Pool Executor
        instance.corePoolSize = CORE_POOL_SIZE;
        instance.maxPoolSize = MAX_POOL_SIZE;
        instance.keepAliveTime = KEEP_ALIVE_TIME;
        instance.timeUnitToUse = TIME_UNIT;
        // A group is skipped when any of its groupTypes matches one of these names. This applies
        // to aggregation only.
        instance.ignoreGroupTypesForMembership.add("Unified");
        instance.ignoreGroupTypesForMembership.add("DynamicMembership");
        // Initialize the other information
        instance.init();
        return instance;
    }

    /**
     * This instance keeps the pool sizes at 0 and ignores no group types. It is meant for
     * buildGroupMembershipsForSingleGroup only. A ThreadPoolExecutor with a maximum size of 0
     * throws IllegalArgumentException, so building a pool from these values fails.
     */
    public static AzureGroupMembershipsCollector buildInstanceForGet(AzureADConnector connectorInstance, ConfigurationDetails configurationDetails,
                                                                     HttpRequestExecutor httpRequestExecutor, String baseURL) {
        AzureGroupMembershipsCollector instance = new AzureGroupMembershipsCollector(connectorInstance, configurationDetails, httpRequestExecutor, baseURL);
        instance.init();
        return instance;
    }

    private void init() {
        // An unset filter leaves membershipFilter as "", and buildEndPoint then adds no $filter
        // parameter.
        if (null != connectorInstance.getStringAttribute(CONFIG_GROUP_AGG_MEMBER_OF_FILTER)) {
            membershipFilter = Util.otos(connectorInstance.getStringAttribute(CONFIG_GROUP_AGG_MEMBER_OF_FILTER));
        }
    }

    public List<Map<String, Object>> buildGroupMembershipDataForPage(List<Map<String, Object>> groupsPage) {
        List<Map<String, Object>> groupListWithMemberships = groupsPage;
        // A null or empty page is returned as received, with no pool created.
        if(Util.isEmpty(groupsPage)) {
            LOGGER.warn(() ->"Empty groups page received, skipping page processing");
            return groupListWithMemberships;
        }
        // Create a new list and clean up the groups for which no processing is required
        groupListWithMemberships = new ArrayList<>();
        // Groups of an ignored type are added to the result list before any task runs. The
        // returned page therefore lists them first and without memberOf, followed by the processed
        // groups in partition order.
        List<Map<String, Object>> groupsToProcess = filterGroupTypesToIgnore(groupsPage, groupListWithMemberships);
        if(Util.isEmpty(groupsToProcess)) {
            LOGGER.warn(() ->"No group types found to be processed for membership data, returning the page as is without processing");
            return groupListWithMemberships;
        }
        //Generate the sub-list and the tasks
        List<List<Map<String, Object>>> objectListSublists = generateSubLists(groupsToProcess);
        List<GroupMembershipsCollectorTask> taskList = generateTasks(objectListSublists);
        // Instantiate and execute the thread pool
        ThreadPoolExecutor pool = instantiateThreadPoolExecutor();
        try{
            LOGGER.info(() -> "Executing the ThreadPool to fetch the Group Memberships for current page of groups");
            // invokeAll blocks until every task has finished. The futures come back in the same
            // order as taskList, which keeps the partition order in the result.
            List<Future<List<Map<String, Object>>>> listOfFutures = pool.invokeAll(taskList);
            // Wait till the results are returned and then populate them back
            for(Future<List<Map<String, Object>>> future : listOfFutures) {
                groupListWithMemberships.addAll(future.get());
            }

        }catch(final InterruptedException | ExecutionException ex) {
            LOGGER.error(() -> "Error occurred while collecting ServicePrincipal Application related details ", ex);
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("Failed to collect group memberships for the current page of groups", ex);
        }finally {
            if(null != pool) {
                // A new pool is created for each page and shut down here, so no threads outlive
                // the call.
                pool.shutdown();
            }
        }
        // Return the updated groups page with group memberships populated after parallel processing
        return groupListWithMemberships;
    }

    private ThreadPoolExecutor instantiateThreadPoolExecutor() {
        // The queue is unbounded, so the pool never grows past corePoolSize and maxPoolSize has no
        // effect. Extra tasks wait in the queue. With both at 4, at most 4 requests run at once.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                keepAliveTime,
                timeUnitToUse,
                new LinkedBlockingQueue<Runnable>()
        );
        return pool;
    }

    private List<Map<String, Object>> filterGroupTypesToIgnore(List<Map<String, Object>> groupsPage, List<Map<String, Object>> groupsWithMembershipDetails) {
        if(Util.isEmpty(groupsPage)) {
            return groupsPage;
        }
        // Groups of an ignored type go straight to the result list, the rest are kept for processing
        final List<Map<String, Object>> filteredList = new ArrayList<>();
        groupsPage.forEach(group -> {
            // A group with no groupTypes is always processed.
            List<String> groupTypes= Util.otol(group.get("groupTypes"));
            if (!Util.isEmpty(groupTypes)) {
                boolean ignoreGroup = groupTypes.stream().anyMatch(ignoreGroupTypesForMembership::contains);
                if (ignoreGroup) {
                    groupsWithMembershipDetails.add(group);
                } else {
                    filteredList.add(group);
                }
            }else {
                filteredList.add(group);
            }
        });
        return filteredList;
    }

    private List<List<Map<String, Object>>> generateSubLists(List<Map<String, Object>> objectList) {
        LOGGER.debug(() ->
                "Given a list accounts, prepares sub-lists/ partitions to be processed depending upon the pool size : "+corePoolSize );
        return  connectorInstance.splitListInSubLists(corePoolSize, objectList);
    }

    private List<GroupMembershipsCollectorTask> generateTasks(List<List<Map<String, Object>>> subLists) {
        LOGGER.debug(()-> "Generating Task item for each partition in the given sub-lists. Total Tasks to be generated are : "+subLists.size());
        List<GroupMembershipsCollectorTask> taskList = new ArrayList<>();
        // Generate the task objects now
        for( List<Map<String, Object>> subList : subLists){
            // All tasks share the same executor, configuration and connector instance, and these
            // are used from several threads at once.
            GroupMembershipsCollectorTask task = new GroupMembershipsCollectorTask(baseURL, httpRequestExecutor, configurationDetails,
                    connectorInstance, subList, membershipFilter);
            taskList.add(task);
        }
        return taskList;
    }

    /**
     * Returns null for a null or empty objectId and for a failed or null response. Unlike the page
     * path, exceptions from the request are not caught here but propagate to the caller.
     */
    public List<String> buildGroupMembershipsForSingleGroup(String objectId) throws Exception {
        if (Util.isNullOrEmpty(objectId)) {
            LOGGER.warn(()-> "GroupMemberships cannot be fetched for null or empty objectId");
            return null;
        }
        // The task is built with no groups and is used only for its helper methods. Calling it
        // would return null.
        GroupMembershipsCollectorTask task = new GroupMembershipsCollectorTask(baseURL, httpRequestExecutor, configurationDetails, connectorInstance,
                null, membershipFilter);
        String endpoint = task.buildEndPoint(objectId, GROUP_MEMBERSHIP_API);
        LOGGER.info(() -> "Fetching group memberships for group : "+objectId);
        HttpResponse<Map> response = task.fetchGroupMemberships(endpoint);
        boolean requestFailed = task.httpRequestFailed(response, objectId);
        if(!requestFailed) {
            Map<String, Object> responseMap = Util.otom(response.getResponse());
            List<String> groupMemberships = task.prepareAllGroupMemberships(responseMap, objectId);
            if(!Util.isEmpty(groupMemberships)) {
                LOGGER.info(() -> "Found groupMemberships : "+groupMemberships.size()+" for group :: "+objectId);
            }
            return groupMemberships;
        }
        return null;
    }


    /**
     * Task that fetches the group memberships for a partition of groups
     */
    public static class GroupMembershipsCollectorTask implements Callable<List<Map<String, Object>>> {
        private final List<Map<String, Object>> groups;
        private final String baseURL;
        private final HttpRequestExecutor httpRequestExecutor;
        private final ConfigurationDetails configurationDetails;
        private final AzureADConnector connectorInstance;
        private final  String membershipFilter;

        public GroupMembershipsCollectorTask(String baseURL, HttpRequestExecutor httpRequestExecutor,
                                        ConfigurationDetails configurationDetails, AzureADConnector connectorInstance,
                                        List<Map<String, Object>> objectList, String membershipFilter) {
            this.baseURL = baseURL;
            this.httpRequestExecutor = httpRequestExecutor;
            this.configurationDetails = configurationDetails;
            this.connectorInstance = connectorInstance;
            this.groups = objectList;
            this.membershipFilter = membershipFilter;
        }



        @Override
        public List<Map<String, Object>> call() throws Exception {
            // An empty partition yields null instead of an empty list.
            if(Util.isEmpty(groups)) {
                return null;
            }
            // Populate the group memberships
            return populateGroupMemberships();
        }

        /** Sets the memberOf attribute on each group of this task from the fetched memberships
         *
         * @return the list of all groups of this task, including those whose memberships could not be fetched
         */
        private List<Map<String, Object>> populateGroupMemberships() {
            // Create a list that will contain the groups along with their memberships
            List<Map<String, Object>> groupsList = new ArrayList<>();
            LOGGER.info(()->"In the callable :: processing the current page of groups");
            // Iterate the list of groups and process each group one by one
            for( Map<String, Object> group : groups) {
                String objectId = Util.otos(group.get(OBJECT_IDENTIFIER));
                // It is a negative scenario. So log a warning and continue with the next group for processing
                if(Util.isNullOrEmpty(objectId)) {
                    LOGGER.warn(() -> "Invalid objectId received to fetch group memberships");
                    groupsList.add(group);
                    continue;
                }
                try{
                    // Build the endpoint for fetching the group memberships data
                    LOGGER.debug(() -> "Fetching groups memberships for group: "+objectId);
                    String endpoint =  buildEndPoint(objectId, GROUP_MEMBERSHIP_API);
                    HttpResponse<Map> response = fetchGroupMemberships(endpoint);
                    boolean requestFailed = httpRequestFailed(response, objectId);
                    if(requestFailed) {
                        groupsList.add(group);
                        continue;
                    }
                    Map<String, Object> responseMap = Util.otom(response.getResponse());
                    List<String> groupMemberships = prepareAllGroupMemberships(responseMap, objectId);
                    if(!Util.isEmpty(groupMemberships)) {
                        // This writes into the group map taken from the caller's page, so the
                        // input maps are changed as well. memberOf is set only when at least one
                        // id was found. An empty result leaves the attribute absent rather than
                        // empty.
                        group.put(SCHEMA_ATTRIBUTE_MEMBER_OF, groupMemberships);
                    }

                }catch (Exception ex) {
                    LOGGER.error(() -> "Exception occurred while fetching group memberships for group: "+objectId);
                }
                groupsList.add(group);
            }
            return groupsList;
        }

        /**
         * This method prepares the memberOf attribute for a single group item
         * @param responseMap the parsed response of the memberOf request
         * @return the ids of the groups found, or null when the response holds none
         */
        private List<String> prepareGroupMembershipList(Map<String,Object> responseMap) {
            // Returns null, not an empty list, when the response or its value list is empty.
            // Callers check with isEmpty.
            if (Util.isEmpty(responseMap) || Util.isEmpty((List<Map<String, Object>>) responseMap.get(RESPONSE_VALUE))) {
                return null;
            }
            List<String> groupMemberships = new ArrayList<>();
            // Only the value list of this single response is read. Further result pages are
            // read by prepareAllGroupMemberships.
            List<Map<String, Object>> receivedGroupMemberships = (List<Map<String, Object>>) responseMap.get(RESPONSE_VALUE);
            receivedGroupMemberships.forEach(groupMembership ->
                groupMemberships.add(Util.otos(groupMembership.get(OBJECT_IDENTIFIER)))
            );
            return groupMemberships;
        }

        /**
         * Collects the memberships from the given response and from all following result pages.
         * Returns null when none are found or when a following page cannot be fetched.
         */
        private List<String> prepareAllGroupMemberships(Map<String, Object> responseMap, String objectId) throws Exception {
            List<String> groupMemberships = new ArrayList<>();
            Map<String, Object> currentPage = responseMap;
            while (true) {
                List<String> pageMemberships = prepareGroupMembershipList(currentPage);
                if (!Util.isEmpty(pageMemberships)) {
                    groupMemberships.addAll(pageMemberships);
                }
                String nextLink = Util.isEmpty(currentPage) ? null : Util.otos(currentPage.get(RESPONSE_NEXT_LINK));
                if (Util.isNullOrEmpty(nextLink)) {
                    break;
                }
                HttpResponse<Map> response = fetchGroupMemberships(nextLink);
                if (httpRequestFailed(response, objectId)) {
                    return null;
                }
                currentPage = Util.otom(response.getResponse());
            }
            return groupMemberships.isEmpty() ? null : groupMemberships;
        }

        /** Implementation for fetching the group memberships based on the endpoint
         *
         * @param endpoint : Built based on the objectId and the version to be queried
         */
        private HttpResponse<Map> fetchGroupMemberships(String endpoint) throws Exception {
            HttpRequest<Map> httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), endpoint);
            httpRequest = AzureADFunctions.populateRequestProperties(httpRequest, configurationDetails);

            HttpResponse<Map> response = httpRequestExecutor.executeRequestWithRetry(httpRequest, Map.class);
            return response;
        }

        /**Implementation for returning the endpoint for fetching group memberships
         *
         * @param objectId : Object Id of the group for which you are fetching the memberships
         * @param memberType : Member type to be used while querying the graph
         */
        private String buildEndPoint(String objectId, String memberType) {

            StringBuilder endpointBuilder = new StringBuilder();
            // Adding the basics to the endpoint
            endpointBuilder.append(baseURL);
            // This checks the start of baseURL, not its end. For objectId "g1" and filter "F", the
            // tail built after baseURL is
            // "/v1.0/groups/g1/memberOf/microsoft.graph.group?$filter=F" whenever baseURL does
            // not start with "/".
            if (!baseURL.startsWith("/")) {
                endpointBuilder.append("/");
            }
            endpointBuilder.append(DEFAULT_MSGRAPH_VERSION).append("/");
            //Append the resource
            endpointBuilder.append(GROUPS_RESOURCE_URI).append(objectId).append("/").append(MEMBER_OF_API).append(memberType);
            // Append the filter if present
            if(Util.isNotNullOrEmpty(membershipFilter)) {
                // The filter is appended unchanged, so the configured value is sent exactly as
                // written.
                endpointBuilder.append("?").append("$filter=").append(membershipFilter);
            }
            return endpointBuilder.toString();
        }

        /**
         * Utility method to check for null response and valid http status codes
         */
        private boolean httpRequestFailed(HttpResponse<Map> response, String objectId) {
            // A null response counts as a failure, the same as an unsuccessful status.
            if (response == null) {
                LOGGER.error(() -> "Null response received while fetching group memberships for group : "+objectId);
                return true;
            }
            if (!response.isSuccessful()) {
                String errorMsg = AzureADFunctions.getErrorMessage(response);
                LOGGER.error(() -> "Error occurred while fetching group memberships for group : "+objectId+", with error :: " + errorMsg);
                return true;
            }
            return false;
        }
    }
}
