package branobex.connector.azuread.spn;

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
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;

/**
 * Helps with fetching appRoleAssignments on SPN objects
 *
 */
public class AzureAppRoleAssignmentCollector {


    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AzureAppRoleAssignmentCollector.class);

    public static final String APP_ROLE_ASSIGNMENT_RESOURCE = "appRoleAssignments";
    /**
     * The account map key whose value must have the form "id:suffix" for the page path.
     */
    public static final String OBJECT_IDENTIFIER = "objectId";
    /**
     * This is the account attribute that receives the results. It has the same text as
     * APP_ROLE_ASSIGNMENT_RESOURCE but is used for a different purpose.
     */
    public static final String SCHEMA_ATTRIBUTE_APP_ROLE_ASSIGNMENTS = "appRoleAssignments";
    public static final String RESPONSE_VALUE = "value";
    public static final String ATTRIBUTE_PRINCIPAL_ID = "principalId";
    public static final String ATTRIBUTE_RESOURCE_ID = "resourceId";
    public static final String ATTRIBUTE_APP_ROLE_ID = "appRoleId";
    private static final String DEFAULT_MSGRAPH_VERSION = "v1.0";

    /**
     * Variable representing the pool Non-idle size
     */
    private final Integer corePoolSize;

    /**
     * Variable representing the Max pool size for threading
     */
    private final Integer maxPoolSize;

    /**
     * Variable representing the timeout to wait for new task(s)
     */
    private final long keepAliveTime;

    /**
     * Time unit to be used w.r.t. the keepAliveTime
     */
    private final TimeUnit timeUnitToUse;

    private final HttpRequestExecutor httpRequestExecutor;
    private final AzureADConnector connectorInstance;
    private final String baseUrl;
    private final ConfigurationDetails configurationDetails;
    private final String accountType;


    /**
     * Constructor :: via builder
     */
    private AzureAppRoleAssignmentCollector(HttpRequestExecutor httpRequestExecutor, AzureADConnector connectorInstance, String baseUrl, ConfigurationDetails configurationDetails, String accountType,
                                            Integer corePoolSize, Integer maxPoolSize, long keepAliveTime, TimeUnit timeUnitToUse) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveTime = keepAliveTime;
        this.timeUnitToUse = timeUnitToUse;
        this.httpRequestExecutor = httpRequestExecutor;
        this.connectorInstance = connectorInstance;
        this.baseUrl = baseUrl;
        this.configurationDetails = configurationDetails;
        this.accountType = accountType;
    }


    /**
     * Instantiates a builder
     *
     * @return the instance of builder
     */
    public static AzureAppRoleCollectorBuilder getInstanceBuilder(HttpRequestExecutor httpRequestExecutor,
                                                                  AzureADConnector connectorInstance,
                                                                  String baseUrl,
                                                                  ConfigurationDetails configurationDetails,
                                                                  String accountType) {
        return new AzureAppRoleCollectorBuilder(httpRequestExecutor, connectorInstance,
                baseUrl, configurationDetails, accountType);
    }


    /**
     * Helps with fetching the appRoleAssignments assigned to the accounts of the current page
     *
     * @param objectList - the accounts in the current page to get the appRoleAssignments for
     * @return the accounts of the page with their appRoleAssignments populated, or null if no accounts were given
     * Prepares independent callable tasks for each batch of accounts present in the page and then executes the same to fetch the
     * appRoleAssignments
     */
    public List<Map<String, Object>> fetchAzureAppRoleAssignmentsForPage(List<Map<String, Object>> objectList) {
        // The method returns null when no accounts were given, but an empty or partial list when
        // the fetch fails.
        List<Map<String, Object>> objectsWithAppRoleAssignments = null;
        if (Util.isEmpty(objectList))
            LOGGER.warn(() -> "No accounts received to be processed for fetching AppRoleAssignments");
        else {
            LOGGER.debug(() -> "Processing the next page of account type : " + accountType + " to fetch the AppRoleAssignments. Total entities that will be processed : " +
                    objectList.size());
            objectsWithAppRoleAssignments = new ArrayList<>();

            List<List<Map<String, Object>>> subLists = generateSubLists(objectList);

            // All tasks share the same httpRequestExecutor, configurationDetails and
            // connectorInstance, so these are used from several threads at once.
            List<AzureAppRoleAssignmentCollectorTask> taskList = generateTasks(subLists);
            // A new pool is created for every page and shut down in the finally block below, so no
            // threads outlive the call.
            ThreadPoolExecutor threadPoolExecutor = instantiateThreadPoolExecutor();
            try {
                LOGGER.info(() -> "Executing the ThreadPool to fetch the AppRoleAssignments for current page of " + accountType);
                // invokeAll blocks until every task has finished and returns the futures in task
                // order, so the accounts come back in the same order as the sub-lists.
                List<Future<List<Map<String, Object>>>> futures = threadPoolExecutor.invokeAll(taskList);
                for (Future<List<Map<String, Object>>> future : futures) {
                    // The tasks are already done here, so get() does not wait. If one task failed,
                    // the accounts gathered from earlier futures are still returned, and the rest
                    // of the page is left out.
                    objectsWithAppRoleAssignments.addAll(future.get());
                }
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error(() -> "Error occurred while collecting ServicePrincipal Application related details ", e);
            } finally {
                if (null != threadPoolExecutor) threadPoolExecutor.shutdown();
            }
        }
        return objectsWithAppRoleAssignments;
    }


    /**
     * Helps with instantiating the thread-pool(Thread Pool executor)
     *
     * @return - the instantiated thread pool
     */
    private ThreadPoolExecutor instantiateThreadPoolExecutor() {
        // With an unbounded LinkedBlockingQueue the pool never grows beyond corePoolSize, so
        // maxPoolSize has no effect. corePoolSize and maxPoolSize must have been set on the
        // builder, because a null Integer fails on unboxing. ThreadPoolExecutor also rejects a
        // negative corePoolSize, a maxPoolSize that is not positive or is below corePoolSize, a
        // negative keepAliveTime, and a null time unit.
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, timeUnitToUse, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Helps with dividing the collection into sub-lists depending on the core pool size
     *
     * @param objectList - the collection to be divided
     * @return list of list of objects
     */
    private List<List<Map<String, Object>>> generateSubLists(List<Map<String, Object>> objectList) {
        LOGGER.debug(() -> "Given a list accounts, prepares sub-lists/ partitions to be processed depending upon the pool size : " + corePoolSize);
        // The number of tasks, and so the amount of parallel work, follows the number of sub-lists
        // returned here.
        return connectorInstance.splitListInSubLists(corePoolSize, objectList);
    }


    /**
     * Prepares a list of tasks w.r.t. each sub-list provided
     *
     * @param subLists - the list representation of the sub-lists
     * @return list of Callable task item
     */
    private List<AzureAppRoleAssignmentCollectorTask> generateTasks(List<List<Map<String, Object>>> subLists) {
        LOGGER.debug(() -> "Generating Task item for each partition in the given sub-lists. Total Tasks to be generated are : " +
                subLists.size());
        List<AzureAppRoleAssignmentCollectorTask> taskList = new ArrayList<>();
        subLists.forEach(mapList -> taskList.add(new AzureAppRoleAssignmentCollectorTask(
                baseUrl, httpRequestExecutor, configurationDetails, connectorInstance, mapList, accountType)));
        return taskList;
    }

    /**
     * Helps with fetching the appRoleAssignments assigned to a single object
     *
     * @param objectId - the id of the object to get the appRoleAssignments for
     * @return list of appRoleAssignments of the object, or null if none could be fetched
     */
    public List<String> fetchAzureAppRoleAssignmentsForAccount(String objectId) throws Exception {
        List<String> appRoleAssignments = null;
        if (Util.isNullOrEmpty(objectId))
            LOGGER.warn(() -> "AppRoleAssignment cannot be fetched for null or empty objectId");
        else {
            // This task has no object list and is used only for its helper methods. Calling call()
            // on it would return null.
            AzureAppRoleAssignmentCollectorTask task = new AzureAppRoleAssignmentCollectorTask(
                    baseUrl, httpRequestExecutor, configurationDetails, connectorInstance, null, accountType);
            // Unlike the page path, objectId is used exactly as given and is not cut at ":".
            String endpoint = task.buildAppRoleAssignmentEndpoint(objectId);
            LOGGER.info(() -> "Fetching appRoleAssignments for object : " + objectId);
            HttpResponse<Map> response = task.fetchAppRoleAssignment(endpoint);

            if (!task.httpRequestFailed(response, objectId)) {
                Map<String, Object> responseMap = Util.otom(response.getResponse());
                List<String> fetchedAssignments = task.prepareListOfAppRoleAssignments(responseMap);
                if (!Util.isEmpty(fetchedAssignments)) LOGGER.info(() -> "Found " + fetchedAssignments.size() +
                        " for account :: " + objectId);
                // The result stays null when the request failed or the response held no
                // assignments.
                appRoleAssignments = fetchedAssignments;
            }
        }
        return appRoleAssignments;
    }

    /**
     * Callable task item for fetching the appRoleAssignments for list of accounts(populated by a given thread in the specified pool)
     */
    public static class AzureAppRoleAssignmentCollectorTask implements Callable<List<Map<String, Object>>> {

        private final String baseURL;
        private final HttpRequestExecutor httpRequestExecutor;
        private final ConfigurationDetails configurationDetails;
        private final AzureADConnector connectorInstance;
        private final List<Map<String, Object>> objectList;
        private final String accountType;

        public AzureAppRoleAssignmentCollectorTask(String baseURL, HttpRequestExecutor httpRequestExecutor, ConfigurationDetails configurationDetails,
                                                   AzureADConnector connectorInstance, List<Map<String, Object>> objectList,
                                                   String accountType) {
            this.baseURL = baseURL;
            this.httpRequestExecutor = httpRequestExecutor;
            this.configurationDetails = configurationDetails;
            this.connectorInstance = connectorInstance;
            this.objectList = objectList;
            this.accountType = accountType;
        }


        /**
         * The callable implementation for fetching the appRoleAssignments for specified accounts
         *
         * @return list of accounts to be returned after fetching appRoleAssignments
         */
        @Override
        public List<Map<String, Object>> call() throws Exception {
            // A task with an empty or null sub-list returns null instead of an empty list.
            return Util.isEmpty(objectList) ? null : populateAppRoleAssignments();
        }

        /**
         * Invoked from the call method, helps with fetching the appRoleAssignments for the current list of objects being processed
         *
         * @return the current list objects with the fetched AppRoleAssignments(if present)
         * @throws Exception - when some error occurs while fetching the appRoleAssignments assigned to account being read if applicable
         */
        private List<Map<String, Object>> populateAppRoleAssignments() throws Exception {
            List<Map<String, Object>> accountList = new ArrayList<>();
            LOGGER.info(() -> "In the callable :: processing the current page ");
            for (Map<String, Object> account : objectList) {
                String objectId = Util.otos(account.containsKey(OBJECT_IDENTIFIER) ? account.get(OBJECT_IDENTIFIER) : account.get("id"));
                // A user is read by its "id"; a service principal's objectId must hold a ":" with text after it. For "abc:" split drops the
                // trailing empty string and gives length 1, so that id is rejected.
                if (Util.isNullOrEmpty(objectId) || ("servicePrincipals".equals(accountType) && (!objectId.contains(":") || objectId.split(":").length < 2))) {
                    LOGGER.warn(() -> "Invalid objectId received to fetch appRoleAssignments");
                    // Accounts with an unusable id are passed through unchanged rather than
                    // dropped.
                    accountList.add(account);
                    continue;
                }
                // Only the part before the first ":" is sent to Graph. For example, "abc:xyz"
                // becomes "abc".
                objectId = objectId.split(":")[0];
                // This is an effectively final copy, because objectId is reassigned above and the
                // logging lambdas cannot capture it.
                String loggingID = objectId;
                try {
                    LOGGER.debug(() -> "Fetching AppRoleAssignment for : " + loggingID);
                    String endpoint = buildAppRoleAssignmentEndpoint(objectId);
                    HttpResponse<Map> response = fetchAppRoleAssignment(endpoint);

                    // The finally block still runs after this continue, so the account is kept,
                    // just without appRoleAssignments.
                    if (httpRequestFailed(response, objectId)) continue;
                    Map<String, Object> responseMap = Util.otom(response.getResponse());
                    List<String> appRoleAssignmentsToSPN = prepareListOfAppRoleAssignments(responseMap);
                    if (!Util.isEmpty(appRoleAssignmentsToSPN))
                        account.put(SCHEMA_ATTRIBUTE_APP_ROLE_ASSIGNMENTS, appRoleAssignmentsToSPN);
                    else LOGGER.debug(() -> "There are no AppRoleAssignments for : " + loggingID);
                } catch (Exception e) {
                    LOGGER.error(() -> "Exception occurred while fetching appRoleAssignments for " + loggingID);
                } finally {
                    // Every account in the sub-list is added exactly once, whether the fetch
                    // succeeded, failed or threw.
                    accountList.add(account);
                }
            }
            return accountList;
        }


        /**
         * Helps with validating the response received from actual request to fetch the AppRoleAssignments and accordingly returns the decision to whether to proceed with the any further processing
         * in the respective callable instance
         *
         * @param response - the response received from actual request to fetch the AppRoleAssignments for given account
         * @param objectId - the id of the object for which the AppRoleAssignment is being fetched
         * @return true - to notify that the request failed for the respective object
         */
        private boolean httpRequestFailed(HttpResponse<Map> response, String objectId) {
            boolean failed = false;
            if (null == response) {
                LOGGER.error(() -> "Null response received while fetching AppRoleAssignment for " + objectId);
                failed = true;
            } else if (!response.isSuccessful()) {
                String errorMsg = AzureADFunctions.getErrorMessage(response);
                LOGGER.error(() -> "Error occurred while fetching AppRoleAssignment for account : " + objectId + ", with error :: " + errorMsg);
                failed = true;
            }
            return failed;
        }

        /**
         * Parses the response of appRoleAssignment and prepares a concatenated string corresponding to the fetched appRoleAssignments
         *
         * @param responseMap - the response of the appRoleAssignments request
         * @return the list of concatenated appRoleAssignments
         */
        private List<String> prepareListOfAppRoleAssignments(Map<String, Object> responseMap) {
            // The method returns null, not an empty list, when the response is empty or has no
            // entries under "value".
            if (!Util.isEmpty(responseMap) && !Util.isEmpty((List<Map<String, Object>>) responseMap.get(RESPONSE_VALUE))) {
                List<String> appRoleAssignments = new ArrayList<>();
                List<Map<String, Object>> appRoleAssignmentsArr = (List<Map<String, Object>>) responseMap.get(RESPONSE_VALUE);
                appRoleAssignmentsArr.forEach(appAssignment -> {
                    StringBuilder assignment = new StringBuilder();
                    // Each entry becomes "resourceId:appRoleId", for example "r1:a1" for
                    // resourceId r1 and appRoleId a1.
                    assignment.append(Util.otos(appAssignment.get(ATTRIBUTE_RESOURCE_ID))).append(":").
                            append(Util.otos(appAssignment.get(ATTRIBUTE_APP_ROLE_ID)));
                    appRoleAssignments.add(assignment.toString());
                });
                return appRoleAssignments;
            }
            return null;
        }


        /**
         * Fetches the appRoleAssignments for the specified resource
         *
         * @param endpoint - the endpoint from where the AppRoleAssignment is to be fetched
         * @return - the response received for the request invoked
         * @throws Exception - while executing the actual call to the appRoleAssignments for the given account
         */
        private HttpResponse<Map> fetchAppRoleAssignment(String endpoint) throws Exception {
            HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), endpoint);
            // The request properties from configurationDetails are applied before the request is
            // executed, and the returned request replaces the local one.
            httpRequest = AzureADFunctions.populateRequestProperties(httpRequest, configurationDetails);
            return httpRequestExecutor.executeRequestWithRetry(httpRequest, Map.class);
        }


        /**
         * Helps with building the appRoleAssignment endpoint with the provided objectId
         *
         * @param objectId - the objectId of the object for which the appRoleAssignments are to be fetched
         * @return - the built endpoint
         */
        private String buildAppRoleAssignmentEndpoint(String objectId) {
            StringBuilder endpointBuilder = new StringBuilder();
            endpointBuilder.append(baseURL);
            if (!baseURL.endsWith("/")) endpointBuilder.append("/");
            endpointBuilder.append(DEFAULT_MSGRAPH_VERSION).append("/");
            endpointBuilder.append(accountType).append("/").append(objectId).append("/").append(APP_ROLE_ASSIGNMENT_RESOURCE);
            return endpointBuilder.toString();
        }
    }

    /**
     * Collector Builder
     */
    public static class AzureAppRoleCollectorBuilder {
        private final HttpRequestExecutor httpRequestExecutor;
        private final AzureADConnector connectorInstance;
        private final String baseUrl;
        private final ConfigurationDetails configurationDetails;
        private final String accountType;
        private Integer corePoolSize;
        private Integer maxPoolSize;
        private long keepAliveTime;
        private TimeUnit timeUnitToUse;

        /**
         * Instantiates the builder
         *
         * @param httpRequestExecutor  - the object for the executing the request
         * @param connectorInstance    - the connector instance used for splitting the collections
         * @param baseUrl              - the base URl to be used for building the endpoint
         * @param configurationDetails - the object having connector configurations including the auth details
         * @param accountType          - type of account being fetched
         */
        public AzureAppRoleCollectorBuilder(HttpRequestExecutor httpRequestExecutor, AzureADConnector connectorInstance, String baseUrl,
                                            ConfigurationDetails configurationDetails, String accountType) {
            this.httpRequestExecutor = httpRequestExecutor;
            this.connectorInstance = connectorInstance;
            this.baseUrl = baseUrl;
            this.configurationDetails = configurationDetails;
            this.accountType = accountType;
        }


        /**
         * @param corePoolSize - the non-idle pool size to use for thread pool executor
         * @return the updated builder itself
         */
        public AzureAppRoleCollectorBuilder withCorePoolSize(Integer corePoolSize) {
            this.corePoolSize = corePoolSize;
            return this;
        }

        /**
         * @param maxPoolSize - the Max pool size for threading
         * @return the updated builder itself
         */
        public AzureAppRoleCollectorBuilder withMaxPoolSize(Integer maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            return this;
        }

        /**
         * @param keepAliveTime - the timeout to wait for new task(s)
         * @return the updated builder itself
         */
        public AzureAppRoleCollectorBuilder withKeepAliveTime(long keepAliveTime) {
            this.keepAliveTime = keepAliveTime;
            return this;
        }


        /**
         * @param timeUnitToUse - the time unit to be used for the threads
         * @return the updated builder instance
         */
        public AzureAppRoleCollectorBuilder withTimeUnitToUse(TimeUnit timeUnitToUse) {
            this.timeUnitToUse = timeUnitToUse;
            return this;
        }


        /**
         * Returns the built instance of AzureAppRoleAssignmentCollector from builder provided with valid values
         *
         * @return - the built instance of AzureAppRoleAssignmentCollector
         * @throws Exception - If the provided values in the builder are not complete and not valid
         */
        public AzureAppRoleAssignmentCollector build() throws Exception {
            // Only the five constructor arguments are checked here. The pool settings are not
            // checked, and a missing one surfaces later when the pool is created.
            if (null != httpRequestExecutor && null != connectorInstance && !Util.isNullOrEmpty(baseUrl) && null != configurationDetails &&
                    !Util.isNullOrEmpty(accountType))
                return new AzureAppRoleAssignmentCollector(httpRequestExecutor, connectorInstance, baseUrl, configurationDetails, accountType,
                        corePoolSize, maxPoolSize, keepAliveTime, timeUnitToUse);
            throw new Exception("Cannot build instance for AzureAppRoleAssignmentCollector as the provided required data is not present");
        }
    }
}
