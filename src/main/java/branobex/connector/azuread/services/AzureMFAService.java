/*
 * Reads multi-factor authentication data for Azure user accounts from Microsoft Graph and writes
 * phone, email and other authentication-method changes back to a user. A static factory builds
 * each instance and then loads the account schema, whose attribute names drive every read. Reads
 * run in one of two ways: a batch path fans one collector task per user out to a fixed pool of
 * four threads, and a single-user path runs one collector on the calling thread. Writes enter
 * through provision. It sorts attribute requests into add and remove groups, splits the adds into
 * POST or PATCH calls by first reading the user's existing methods, and then issues DELETE calls
 * for the removes. It records a ProvisioningResult on each request rather than throwing.
 */
package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import branobex.connector.AzureADConnector;
import branobex.connector.InvalidRequestException;
import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.MFAAttributesCollector;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;

/**
 * <code>AzureMFAService</code> is a service class which takes care of fetching Azure multi factor details
 * and provisioning them on the targeted Azure user account.
 */
public class AzureMFAService {

    /** Logger */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AzureMFAService.class);

    /**
     * Default Graph base. The constructor replaces it right away with the configured resource base
     * for the Graph API.
     */
    private static final String DEFAULT_BASE_URL = "https://graph.microsoft.com";

    /**
     * API version segment placed between the base URL and every path built here, giving base +
     * "/v1.0/users/...".
     */
    private static final String DEFAULT_MS_GRAPH_VERSION = "v1.0";

    /**
     * Key for the user id inside each user map. It is read when fetching and written when a lookup
     * map is built for a remove request.
     */
    private static final String ATTR_OBJECT_ID = "objectId";

    /** The Azure connector handle */
    private final AzureADConnector connectorInstance;

    /**
     * Core and maximum sizes are equal, so the pool keeps exactly four threads, and tasks beyond
     * four wait in the unbounded queue.
     */
    private static final Integer CORE_POOL_SIZE = 4;

    private static final int MAX_POOL_SIZE = 4;

    /**
     * Applies only to threads above the core size, and none exist here because core and maximum
     * are equal.
     */
    private static final long KEEP_ALIVE_TIME = 60L;

    /**
     * Map keys for the add and remove groups returned by validateAndFilterAttrRequests. provision
     * reads them with the same literal strings, so both must change together.
     */
    private static final String ADD_REQUESTS = "addRequests";

    private static final String REMOVE_REQUESTS = "removeRequests";

    /**
     * Map keys for the POST and PATCH groups returned by segregatePostPatchRequests and read back
     * in handleAddRequests.
     */
    private static final String POST_REQUESTS = "postRequests";

    private static final String PATCH_REQUESTS = "patchRequests";

    /** The schema */
    private Schema schema;

    /**
     * Base URL of all REST endpoints
     */
    private String endpointBaseURL = DEFAULT_BASE_URL;

    /**
     * Data object that holds the Azure configuration
     */
    private final ConfigurationDetails configDetails;

    /**
     * Every endpoint builder calls this at request time, so a later setter call affects all
     * requests built after it.
     */
    public String getEndpointBaseURL() {
        return endpointBaseURL;
    }

    public void setEndpointBaseURL(final String endpointBaseURL) {
        this.endpointBaseURL = endpointBaseURL;
    }

    /**
     * This non public constructor initializes the class instance variables
     *
     * @param connectorInstance The Azure connector instance
     * @param configDetails     The Azure configuration details
     */
    private AzureMFAService(final AzureADConnector connectorInstance,
                            final ConfigurationDetails configDetails) {
        // The configured Graph resource base overrides the default URL, so configDetails must be
        // non-null here, before init checks anything.
        this.connectorInstance = connectorInstance;
        this.configDetails = configDetails;
        this.setEndpointBaseURL(configDetails.getResourceBase(AzureConstants.RessourceAPI.MS_GRAPH_API.toString()));
    }

    /**
     * This method instantiates and initializes an instance of AzureMFAService
     *
     * @param connectorInstance The Azure connector instance
     * @param configDetails     The Azure configuration details
     * @return instance of type AzureMFAService
     * @throws Exception If an error occurs
     */
    public static AzureMFAService getAzureMFAService(final AzureADConnector connectorInstance,
                                                     final ConfigurationDetails configDetails) throws Exception {
        // init must run before any fetch, because it loads the schema whose attribute names every
        // collector needs.
        AzureMFAService azureMFAService = new AzureMFAService(connectorInstance, configDetails);
        azureMFAService.init();
        return azureMFAService;
    }

    /**
     * This method initializes the instance variables
     *
     * @throws Exception If an error occurs
     */
    private void init() throws Exception {
        // The factory rejects a missing connector, because schema loading, token handling and
        // request details all go through it.
        if (null == this.connectorInstance) {
            LOGGER.error(() -> "Invalid request received. Cannot build AzureMFAService without valid Azure Connector instance");
            throw new InvalidRequestException("Invalid request received. Cannot build AzureMFAService without valid Azure Connector instance");
        }
        // Only the "account" schema is used, and its attribute names tell the collectors which MFA
        // attributes to fill.
        this.schema = connectorInstance.getSchema("account");
    }

    /**
     * This method fetches multi factor details of the objects in objectsList
     *
     * @param objectsList List of user accounts for Azure or objects for Azure Load: retrieve all staged objects
     * @return list of objects in Map stored till now
     */
    public List<Map<String, Object>> populateMFAAttributes(List<Map<String, Object>> objectsList) {
        // Copy of the input kept as the fallback result, so any failure below still returns every
        // account, without MFA data.
        List<Map<String, Object>> updateObjectsList = new ArrayList<>(objectsList);
        ThreadPoolExecutor threadPool = null;
        HttpRequestExecutor msGraphExecutor = null;
        try {
            LOGGER.debug(() -> "Fetching MFA Attributes for all current page users during account aggregation");
            List<String> attributeNames = Util.otol(this.schema.getAttributeNames());
            List<Callable<Map<String, Object>>> mfaAttributesLoader = new ArrayList<>();
            // The token manager gets state saving turned off before it is wrapped in a Graph token
            // service for this batch.
            AccessTokenManager tokenManager = AccessTokenManager.getTokenManager(this.connectorInstance, configDetails);
            tokenManager.setSaveConnectorState(false);
            AzureTokenService azureTokenService = new AzureTokenService(tokenManager,
                    AzureConstants.RessourceAPI.MS_GRAPH_API);
            // One executor is shared by every collector task on every pool thread, and it is
            // closed only after all tasks have finished.
            msGraphExecutor = new HttpRequestExecutor(azureTokenService, true);
            for (Map<String, Object> object : objectsList) {
                // The user id selects the per-user fetch request details and labels the warning
                // logged when that user's lookup fails.
                String userId = Util.otos(object.get(ATTR_OBJECT_ID));
                Map<String, branobex.connector.azuread.request.RequestDetails> requestDetailsMap = new HashMap<>();
                // Collectors look up their request under the key "mfaAttributesType". The same key
                // is used in fetchMFAAttributesOfUser.
                requestDetailsMap.put("mfaAttributesType", connectorInstance
                        .getRequestDetails("fetchMFAAttributes", userId));
                MFAAttributesCollector collector = new MFAAttributesCollector(attributeNames, msGraphExecutor,
                        requestDetailsMap, configDetails, object);
                // A failed lookup keeps the account in the result, without MFA data.
                mfaAttributesLoader.add(() -> {
                    try {
                        return collector.call();
                    } catch (Exception e) {
                        LOGGER.warn(() -> "Exception occurred in fetching MFA Attribute details for user " + userId, e);
                        return object;
                    }
                });
            }
            // The pool is created only after all tasks are built, so an error while building tasks
            // leaves threadPool null and skips shutdown.
            threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            // executeThreads returns results in the same order as the tasks, which is the order of
            // objectsList.
            List<Map<String, Object>> mfaObjectsList = executeThreads(mfaAttributesLoader, threadPool);
            // Fewer results than accounts means the wait was interrupted; the copy of the input
            // is then returned so that no account is lost.
            if (mfaObjectsList.size() == objectsList.size()) {
                updateObjectsList = mfaObjectsList;
            }
        } catch (Exception ex) {
            // Any failure in setup or execution lands here and leaves the input copy as the
            // result.
            LOGGER.warn(() -> "Exception occurred in fetching MFA Attribute details for user ", ex);
        } finally {
            if (null != msGraphExecutor) {
                // Closing in finally releases the shared executor even when setup fails partway.
                msGraphExecutor.close();
            }
            if (null != threadPool) {
                // invokeAll has already waited for the tasks, so shutdown only lets the idle
                // threads end.
                threadPool.shutdown();
            }
        }
        return updateObjectsList;
    }

    /**
     * This method is used for managing thread pool
     * @param callableObjectsLoader list of callable threads
     * @param threadPool threadpool object
     * @return List of users containing mfa attributes
     */
    public List<Map<String, Object>> executeThreads(List<Callable<Map<String, Object>>> callableObjectsLoader,
                                                    ThreadPoolExecutor threadPool) {
        // Collects one map per completed task, in task order.
        List<Map<String, Object>> updateUserssMapList = new ArrayList<>();
        try {
            // invokeAll blocks until every task finishes and returns futures in the same order as
            // the task list. When interrupted, it cancels the unfinished tasks and throws.
            List<Future<Map<String, Object>>> list = threadPool.invokeAll(callableObjectsLoader);
            Map<String, Object> membershipMap;
            for (Future<Map<String, Object>> future : list) {
                try {
                    // add the result to result list
                    membershipMap = future.get();
                    // Each future is already done, so get returns at once with that task's map.
                    updateUserssMapList.add(membershipMap);
                } catch (ExecutionException e) {
                    // A task that threw is logged and skipped, so the returned list is one entry
                    // shorter for each failure.
                    LOGGER.warn(() -> "ExecutionException in loading Details for user for thread : " + e.getMessage());
                }
            }
        } catch (InterruptedException e) {
            // When invokeAll itself is interrupted, the loop never runs and an empty list is
            // returned. The caller then falls back to its input copy.
            LOGGER.warn(() -> "InterruptedException in loading Details for user for thread : " + e.getMessage());
        }
        return updateUserssMapList;
    }

    /**
     * This method fetches multi factor details of user object
     *
     * @param objectsMap user object for which Azure multi factor is to be fetched
     * @return user object map
     */
    public Map<String, Object> fetchMFAAttributesOfUser(Map<String, Object> objectsMap) {
        // Read before the try so the catch block can name the user in its log.
        String userId = branobex.tools.Util.otos(objectsMap.get(ATTR_OBJECT_ID));
        HttpRequestExecutor httpRequestExecutor = null;
        try {
            LOGGER.debug(() -> "Fetching MFA Attributes for user during get account operation");
            List<String> attributeNames = Util.otol(this.schema.getAttributeNames());
            // Unlike the batch path, this builds its token service straight from the connector and
            // uses its own executor, which is closed in finally.
            AzureTokenService azureTokenService = new AzureTokenService(this.connectorInstance,
                    AzureConstants.RessourceAPI.MS_GRAPH_API);
            httpRequestExecutor = new HttpRequestExecutor(azureTokenService);
            Map<String, branobex.connector.azuread.request.RequestDetails> requestDetailsMap = new HashMap<>();
            requestDetailsMap.put("mfaAttributesType", connectorInstance.getRequestDetails("fetchMFAAttributes", userId));
            MFAAttributesCollector object = new MFAAttributesCollector(attributeNames, httpRequestExecutor,
                    requestDetailsMap, this.configDetails, objectsMap);
            // Runs the collector on the calling thread instead of through a thread pool.
            Map<String, Object> updatedObjectsMap = object.collectMFAAttributesOfUser();
            // The returned attributes are merged into the caller's own map, overwriting same-named
            // keys, so the caller sees the changes in place.
            objectsMap.putAll(updatedObjectsMap);
        } catch (Exception ex) {
            // On failure, the map is returned exactly as it was passed in.
            LOGGER.warn(() -> "Failed to fetch MFA attributes of user " + userId, ex);
        } finally {
            if (httpRequestExecutor != null) {
                httpRequestExecutor.close();
            }
        }
        return objectsMap;
    }

    /**
     * This method provisions multi factor details on targeted Azure user account
     */
    public void provision(List<ProvisioningPlan.AttributeRequest> attributeRequests, String objectId,
                          HttpRequestExecutor httpRequestExecutor, boolean isCreateRequest) throws Exception {

        // Empty or null input only logs a warning. No request gets a result and no HTTP call is
        // made.
        if (Util.isEmpty(attributeRequests)) {
            LOGGER.warn(() -> "Attribute requests are null or empty.");
        } else {
            LOGGER.info(() -> "Starting provisioning for given set of MFA Attribute requests.");

            // Sorting also marks unsupported requests as failed, and those appear in neither
            // group.
            Map<String, List<ProvisioningPlan.AttributeRequest>> nonPostPatchAttrRequests =
                    validateAndFilterAttrRequests(attributeRequests);

            List<ProvisioningPlan.AttributeRequest> addRequests = nonPostPatchAttrRequests.get("addRequests");
            List<ProvisioningPlan.AttributeRequest> removeRequests = nonPostPatchAttrRequests.get("removeRequests");

            // Adds run before removes. Each handler records its own result per request and does
            // not throw for a failed HTTP call.
            if (!Util.isEmpty(addRequests)) {
                handleAddRequests(addRequests, objectId, isCreateRequest, httpRequestExecutor);
            }
            if (!Util.isEmpty(removeRequests)) {
                handleRemoveRequests(removeRequests, objectId, httpRequestExecutor);
            }
        }
    }

    private void handleRemoveRequests(List<ProvisioningPlan.AttributeRequest> removeRequests,
                                      String objectId, HttpRequestExecutor httpRequestExecutor) {

        // Dispatch is by attribute name: any name starting with "mfa_phoneNumber" goes to the
        // phone handler, "mfa_emailAddress" in any case goes to the email handler, and every other
        // name goes to the generic method remover.
        for (ProvisioningPlan.AttributeRequest attributeRequest : removeRequests) {
            String name = attributeRequest.getName();
            if (name.startsWith("mfa_phoneNumber")) {
                handleRemovePhoneRequest(attributeRequest, objectId, httpRequestExecutor);
            } else if ("mfa_emailAddress".equalsIgnoreCase(name)) {
                handleRemoveEmailRequest(attributeRequest, objectId, httpRequestExecutor);
            } else {
                handleOtherAuthMethodsRemoveRequest(attributeRequest, objectId, httpRequestExecutor);
            }
        }
    }

    private void handleOtherAuthMethodsRemoveRequest(ProvisioningPlan.AttributeRequest attributeRequest,
                                                     String objectId, HttpRequestExecutor httpRequestExecutor) {

        // The result starts as committed and is attached at once. Any failed delete turns it to
        // failed with an error, and a later success does not turn it back. With no ids, it stays
        // committed and no call is made.
        ProvisioningResult result = new ProvisioningResult();
        LOGGER.info(() -> "Starting removal of other Auth method for attribute name as " + attributeRequest.getName());
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        attributeRequest.setResult(result);

        List<String> values = Util.otolForNonCSVList(attributeRequest.getValue());
        // A Set with an empty value means remove every current method of this type, so the user's
        // current values are fetched to find their ids.
        if (attributeRequest.getOp() == ProvisioningPlan.Operation.Set && Util.isEmpty(values)) {
            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put(ATTR_OBJECT_ID, objectId);
            // The lookup map holds only the user id, and fetchMFAAttributesOfUser fills in the
            // attribute values.
            objectMap = fetchMFAAttributesOfUser(objectMap);
            if (!Util.isEmpty(Util.otol(objectMap.get(attributeRequest.getName())))) {
                values = Util.otol(objectMap.get(attributeRequest.getName()));
            }
        }
        // Each value is converted to a map, and only maps with an "id" key yield an id to delete.
        List<Map<String, Object>> methodObjects = AzureUtils.convertListOfStringToListOfMap(values);
        List<String> methodIds = methodObjects.stream().filter(map -> map.containsKey("id"))
                .map(map -> Util.otos(map.get("id"))).collect(Collectors.toList());
        // The type-specific path ends with "/", so each method id can be appended directly.
        String endpoint = removeOtherMethodsEndpoint(attributeRequest);
        endpoint = endpoint.replace("{objectId}", objectId);
        for (String methodId : methodIds) {
            try {
                // For name mfa_fido2AuthenticationMethod, user u1 and id abc, this gives
                // base/v1.0/users/u1/authentication/fido2Methods/abc.
                String requestEndpoint = endpoint + methodId;
                executeOtherAttributeRemoveRequest(requestEndpoint, httpRequestExecutor);
                LOGGER.debug(() -> "Attribute request to remove MFA Attribute with name : " + attributeRequest.getName()
                        + " for the user is successful.");
            } catch (Exception ex) {
                LOGGER.error(() -> "Failure occurred during deleting authentication method for user :: " +
                        ex.getMessage(), ex);
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError("Failure occurred during deleting authentication method for user :: " + ex.getMessage());
                attributeRequest.setResult(result);
            }
        }
    }

    /**
     * Issues a single DELETE. A null or unsuccessful response becomes an exception carrying the
     * Graph error message, which the caller turns into a failed result.
     */
    private void executeOtherAttributeRemoveRequest(String endpoint, HttpRequestExecutor httpRequestExecutor) throws Exception {
        HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.DELETE.toString(), endpoint);
        HttpResponse httpResponse = httpRequestExecutor.executeRequestWithRetry(httpRequest, Map.class);

        if (null != httpResponse && httpResponse.isSuccessful()) {
            return;
        }
        throw new Exception("Error occurred while deleting authentication method for user :: " +
                AzureADFunctions.getErrorMessage(httpResponse));
    }

    /**
     * Builds the collection path for the method type given by the attribute name. The {objectId}
     * placeholder is replaced by the caller.
     */
    private String removeOtherMethodsEndpoint(ProvisioningPlan.AttributeRequest attributeRequest) {
        String name = attributeRequest.getName();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getEndpointBaseURL()).append("/").append(DEFAULT_MS_GRAPH_VERSION)
                .append("/users/{objectId}/authentication");
        switch (name) {
            case "mfa_microsoftAuthenticatorAuthenticationMethod":
                stringBuilder.append("/microsoftAuthenticatorMethods/");
                break;
            case "mfa_fido2AuthenticationMethod":
                stringBuilder.append("/fido2Methods/");
                break;
            case "mfa_temporaryAccessPassAuthenticationMethod":
                stringBuilder.append("/temporaryAccessPassMethods/");
                break;
            case "mfa_softwareOathAuthenticationMethod":
                stringBuilder.append("/softwareOathMethods/");
                break;
            case "mfa_windowsHelloForBusinessAuthenticationMethod":
                stringBuilder.append("/windowsHelloForBusinessMethods/");
                break;
            // For any other name, the path stays at ".../authentication" and nothing is appended.
            default:
                LOGGER.info(() -> "Unsupported authentication method to Remove " + name);
        }
        return stringBuilder.toString();
    }

    /**
     * Deletes the user's email method through a single DELETE. Success commits the request, and a
     * null or failed response or any exception marks it failed with the message.
     */
    private void handleRemoveEmailRequest(ProvisioningPlan.AttributeRequest attributeRequest, String objectId,
                                          HttpRequestExecutor httpRequestExecutor) {

        ProvisioningResult result = new ProvisioningResult();
        try {
            LOGGER.info(() -> "Starting removal of email for attribute name as " + attributeRequest.getName());
            // The email method id comes from connector configuration or a fixed fallback, not from
            // the request value.
            String endpoint = updateEmailMethodEndpoint(objectId);
            HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.DELETE.toString(), endpoint);
            HttpResponse httpResponse = httpRequestExecutor.executeRequestWithRetry(httpRequest, Map.class);
            if (null != httpResponse && httpResponse.isSuccessful()) {
                LOGGER.debug(() -> "Attribute request to remove MFA Attribute with name : " + attributeRequest.getName()
                        + " for the user is successful.");
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                attributeRequest.setResult(result);
            } else {
                throw new Exception("Error occurred while deleting email authentication method for user :: " +
                        AzureADFunctions.getErrorMessage(httpResponse));
            }
        } catch (Exception ex) {
            LOGGER.error(() -> "Failure occurred during deleting email authentication method for user :: " +
                    ex.getMessage(), ex);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError("Failure occurred during deleting email authentication method for user :: " + ex.getMessage());
            attributeRequest.setResult(result);
        }
    }

    /**
     * Deletes one phone method chosen by the attribute name suffix. Results are recorded the same
     * way as for email removal.
     */
    private void handleRemovePhoneRequest(ProvisioningPlan.AttributeRequest attributeRequest, String objectId,
                                          HttpRequestExecutor httpRequestExecutor) {

        ProvisioningResult result = new ProvisioningResult();
        try {
            LOGGER.info(() -> "Starting removal of Phone for attribute name as " + attributeRequest.getName());
            // For mfa_phoneNumber_mobile and user u1, this targets
            // base/v1.0/users/u1/authentication/phoneMethods/{mobile id}.
            String endpoint = updatePhoneMethodEndpoint(attributeRequest, objectId);
            HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.DELETE.toString(), endpoint);
            HttpResponse httpResponse = httpRequestExecutor.executeRequestWithRetry(httpRequest, Map.class);
            if (null != httpResponse && httpResponse.isSuccessful()) {
                LOGGER.debug(() -> "Attribute request to remove MFA Attribute with name : " + attributeRequest.getName()
                        + " for the user is successful.");
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                attributeRequest.setResult(result);
            } else {
                throw new Exception("Error occurred while deleting phone authentication method for user :: " +
                        AzureADFunctions.getErrorMessage(httpResponse));
            }
        } catch (Exception ex) {
            LOGGER.error(() -> "Failure occurred during deleting phone authentication method for user :: " +
                    ex.getMessage(), ex);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError("Failure occurred during deleting phone authentication method for user :: " + ex.getMessage());
            attributeRequest.setResult(result);
        }
    }

    /**
     * Splits the add requests into POST for methods the user lacks and PATCH for methods the user
     * already has, then sends each one separately.
     */
    private void handleAddRequests(List<ProvisioningPlan.AttributeRequest> addRequests, String objectId, boolean isCreateRequest,
                                   HttpRequestExecutor httpRequestExecutor) throws Exception {

        List<ProvisioningPlan.AttributeRequest> postRequests = new ArrayList<>();
        List<ProvisioningPlan.AttributeRequest> patchRequests = new ArrayList<>();
        // On account creation, every add becomes a POST and no lookup is made.
        if (isCreateRequest) {
            postRequests = new ArrayList<>(addRequests);
        } else {
            // For an existing user, this makes one Graph read of all current methods to decide
            // POST versus PATCH.
            Map<String, List<ProvisioningPlan.AttributeRequest>> separatedPostPatchRequests =
                    segregatePostPatchRequests(addRequests, objectId, httpRequestExecutor);
            postRequests = separatedPostPatchRequests.get(POST_REQUESTS);
            patchRequests = separatedPostPatchRequests.get(PATCH_REQUESTS);
        }
        if (!Util.isEmpty(postRequests)) {
            for (ProvisioningPlan.AttributeRequest attributeRequest : postRequests) {
                // All POSTs are sent before any PATCH. Each request gets its own result, so one
                // failure does not stop the others.
                handlePostRequest(attributeRequest, httpRequestExecutor, objectId);
            }
        }
        if (!Util.isEmpty(patchRequests)) {
            for (ProvisioningPlan.AttributeRequest attributeRequest : patchRequests) {
                handlePatchRequest(attributeRequest, httpRequestExecutor, objectId);
            }
        }
    }

    /**
     * Updates an existing phone or email method in place and records the outcome on the request.
     */
    private void handlePatchRequest(ProvisioningPlan.AttributeRequest attributeRequest,
                                    HttpRequestExecutor httpRequestExecutor, String objectId) {

        ProvisioningResult result = new ProvisioningResult();
        try {
            String name = attributeRequest.getName();
            LOGGER.info(() -> "Starting provisioning of PATCH request for attribute name as " + name);
            // Only the phone and email branches set an endpoint and body. Sorting lets only those
            // four names reach here.
            String endpoint = "";
            Map<String, Object> requestBody = null;
            if (name.startsWith("mfa_phoneNumber")) {
                endpoint = updatePhoneMethodEndpoint(attributeRequest, objectId);
                requestBody = buildPhoneMethodRequestBody(attributeRequest);
            } else if (name.equalsIgnoreCase("mfa_emailAddress")) {
                endpoint = updateEmailMethodEndpoint(objectId);
                requestBody = buildEmailMethodRequestBody(attributeRequest);
            }

            HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.PATCH.toString(), endpoint, requestBody);
            // Any response that is null or not successful goes to the catch block and becomes a
            // failed result with the Graph error message.
            HttpResponse httpResponse = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
            if (null != httpResponse && httpResponse.isSuccessful()) {
                LOGGER.debug(() -> "Attribute request to update MFA Attribute with name : " + attributeRequest.getName()
                        + " for the user is successful.");
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                attributeRequest.setResult(result);
            } else {
                throw new Exception("Error occurred while updating authentication method for user :: " +
                        AzureADFunctions.getErrorMessage(httpResponse));
            }
        } catch (Exception ex) {
            LOGGER.error(() -> "Failure occurred during updating authentication method for user :: " +
                    ex.getMessage(), ex);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError("Failure occurred during updating authentication method for user :: " + ex.getMessage());
            attributeRequest.setResult(result);
        }
    }

    /**
     * For user u1, this gives base/v1.0/users/u1/authentication/emailMethods/ followed by the
     * configured or fallback email method id.
     */
    private String updateEmailMethodEndpoint(String objectId) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getEndpointBaseURL()).append("/")
                .append(DEFAULT_MS_GRAPH_VERSION).append("/users/{objectId}/authentication/emailMethods/{emailMethodId}");
        String emailMethodId = getEmailMethodId();
        return stringBuilder.toString().replace("{objectId}", objectId)
                .replace("{emailMethodId}", emailMethodId);
    }

    /**
     * The connector attribute "emailPhoneMethodId" wins when it is not empty. Otherwise a fixed id
     * is returned.
     */
    private String getEmailMethodId() {
        String emailMethodId = connectorInstance.getStringAttribute("emailPhoneMethodId");
        if (Util.isNotNullOrEmpty(emailMethodId)) {
            return emailMethodId;
        } else {
            return "3ddfcfc8-9383-446f-83cc-3ab9be4be18f";
        }
    }

    /**
     * The phone method id is chosen from the attribute name and replaces {phoneMethodId}, after
     * {objectId} has been replaced.
     */
    private String updatePhoneMethodEndpoint(ProvisioningPlan.AttributeRequest attributeRequest, String objectId) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getEndpointBaseURL()).append("/")
                .append(DEFAULT_MS_GRAPH_VERSION).append("/users/{objectId}/authentication/phoneMethods/{phoneMethodId}");
        String phoneMethodId = getPhoneMethodId(attributeRequest);
        return stringBuilder.toString().replace("{objectId}", objectId)
                .replace("{phoneMethodId}", phoneMethodId);
    }

    /**
     * Each supported phone type reads its own connector attribute and falls back to its own fixed
     * id when that attribute is empty.
     */
    private String getPhoneMethodId(ProvisioningPlan.AttributeRequest attributeRequest) {
        String name = attributeRequest.getName();
        String phoneMethodId = "";
        switch (name) {
            case "mfa_phoneNumber_mobile":
                phoneMethodId = connectorInstance.getStringAttribute("mobilePhoneMethodId");
                if (Util.isNotNullOrEmpty(phoneMethodId)) {
                    return phoneMethodId;
                } else {
                    return "3179e48a-750b-4051-897c-87b9720928f7";
                }
            case "mfa_phoneNumber_alternateMobile":
                phoneMethodId = connectorInstance.getStringAttribute("alternateMobilePhoneMethodId");
                if (Util.isNotNullOrEmpty(phoneMethodId)) {
                    return phoneMethodId;
                } else {
                    return "b6332ec1-7057-4abe-9331-3d72feddfe41";
                }
            case "mfa_phoneNumber_office":
                phoneMethodId = connectorInstance.getStringAttribute("officePhoneMethodId");
                if (Util.isNotNullOrEmpty(phoneMethodId)) {
                    return phoneMethodId;
                } else {
                    return "e37fc753-ff3b-4958-9484-eaa9425c82bc";
                }
            // Any other name returns the empty string, so the endpoint ends at "phoneMethods/".
            default:
                LOGGER.info(() -> "Unsupported phone method got in request, sending empty phone method id");
                break;
        }
        return phoneMethodId;
    }

    /**
     * Creates a new phone or email method on the user's collection endpoint. The outcome is
     * recorded on the request just as for PATCH.
     */
    private void handlePostRequest(ProvisioningPlan.AttributeRequest attributeRequest,
                                   HttpRequestExecutor httpRequestExecutor, String objectId) {
        ProvisioningResult result = new ProvisioningResult();
        try {
            String name = attributeRequest.getName();
            LOGGER.info(() -> "Starting provisioning of POST request for attribute name as " + name);
            String endpoint = "";
            Map<String, Object> requestBody = null;
            if (name.startsWith("mfa_phoneNumber")) {
                endpoint = createPhoneMethodEndpoint(objectId);
                requestBody = buildPhoneMethodRequestBody(attributeRequest);
            } else if (name.equalsIgnoreCase("mfa_emailAddress")) {
                endpoint = createEmailMethodEndpoint(objectId);
                requestBody = buildEmailMethodRequestBody(attributeRequest);
            }

            HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.POST.toString(), endpoint, requestBody);
            HttpResponse httpResponse = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
            if (null != httpResponse && httpResponse.isSuccessful()) {
                LOGGER.debug(() -> "Attribute request to add MFA Attribute with name : " + attributeRequest.getName()
                        + " for the user is successful.");
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                attributeRequest.setResult(result);
            } else {
                throw new Exception("Error occurred while creating authentication method for user :: " +
                        AzureADFunctions.getErrorMessage(httpResponse));
            }
        } catch (Exception ex) {
            LOGGER.error(() -> "Failure occurred during creating authentication method for user :: " +
                    ex.getMessage(), ex);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError("Failure occurred during creating authentication method for user :: " + ex.getMessage());
            attributeRequest.setResult(result);
        }
    }

    /**
     * This method return the MAP containing body for email post request to be created
     * @param attributeRequest: attributeRequest object
     * @return MAP of email body
     */
    private Map<String, Object> buildEmailMethodRequestBody(ProvisioningPlan.AttributeRequest attributeRequest) {
        // The whole request value is converted to a single string and sent as the email address.
        Map<String, Object> requestBody = new HashMap<>();
        String emailAddress = Util.otos(attributeRequest.getValue());
        requestBody.put("emailAddress", emailAddress);

        return requestBody;
    }

    /**
     * This method return the endpoint for email post request to be created
     * @param objectId: User object id
     * @return Endpoint for the request
     */
    private String createEmailMethodEndpoint(String objectId) {
        // POST goes to the collection itself, with no method id, for example
        // base/v1.0/users/u1/authentication/emailMethods.
        String endpoint = getEndpointBaseURL() + "/" + DEFAULT_MS_GRAPH_VERSION
                + "/users/{objectId}/authentication/emailMethods";

        return endpoint.replace("{objectId}", objectId);
    }

    /**
     * This method return the MAP containing body for phone post request to be created
     * @param attributeRequest: attributeRequest object
     * @return MAP of phone body
     */
    private Map<String, Object> buildPhoneMethodRequestBody(ProvisioningPlan.AttributeRequest attributeRequest) {
        // Maps the name suffix to a Graph phone type. For mfa_phoneNumber_office with value v, the
        // body is {phoneType: office, phoneNumber: v}.
        Map<String, Object> requestBody = new HashMap<>();
        String name = attributeRequest.getName();
        String phoneNumber = Util.otos(attributeRequest.getValue());
        switch (name) {
            case "mfa_phoneNumber_mobile":
                requestBody.put("phoneType", "mobile");
                break;
            case "mfa_phoneNumber_alternateMobile":
                requestBody.put("phoneType", "alternateMobile");
                break;
            case "mfa_phoneNumber_office":
                requestBody.put("phoneType", "office");
                break;
            // For an unknown name, phoneType is left out and only phoneNumber is sent.
            default:
                LOGGER.info(() -> "Unsupported phoneType found " + name);
        }
        requestBody.put("phoneNumber", phoneNumber);
        return requestBody;
    }

    /**
     * This method return the endpoint for phone post request to be created
     * @param objectId: User object id
     * @return Endpoint for the request
     */
    private String createPhoneMethodEndpoint(String objectId) {
        // Collection endpoint for phone methods, with no method id, so the new method's type comes
        // from the body.
        String endpoint = getEndpointBaseURL() + "/" + DEFAULT_MS_GRAPH_VERSION
                + "/users/{objectId}/authentication/phoneMethods";

        return endpoint.replace("{objectId}", objectId);
    }

    /**
     * Splits add requests into PATCH requests for methods the user already has and POST requests for new ones.
     */
    private Map<String, List<ProvisioningPlan.AttributeRequest>> segregatePostPatchRequests(List<ProvisioningPlan.AttributeRequest> addRequests, String objectId, HttpRequestExecutor httpRequestExecutor) throws Exception {

        Map<String, List<ProvisioningPlan.AttributeRequest>> separatedPostPatchRequests = new HashMap<>();
        List<ProvisioningPlan.AttributeRequest> postRequests = new ArrayList<>();
        List<ProvisioningPlan.AttributeRequest> patchRequests = new ArrayList<>();
        // Reuses the endpoint of the per-user fetch request to list all of the user's
        // authentication methods in a single call.
        String endpoint = connectorInstance.getRequestDetails("fetchMFAAttributes", objectId).getEndpoint();
        // This collector is used only for the raw method listing, so the schema names, request map
        // and user object are passed as null.
        MFAAttributesCollector mfaAttributesCollector = new MFAAttributesCollector(null, httpRequestExecutor, null, configDetails, null);
        List<Map<String, Object>> valueList = mfaAttributesCollector.fetchAllAuthMethodsOfUser(endpoint);
        for (ProvisioningPlan.AttributeRequest attributeRequest : addRequests) {
            String name = attributeRequest.getName();
            // Matches when any returned method has the given key set to the given type, ignoring
            // case. A mobile request becomes PATCH only if a method with phoneType "mobile"
            // exists.
            BiPredicate<String, String> checkExistingPhoneType =
                    ((phoneType, type) -> valueList.stream().filter(Objects::nonNull)
                            .anyMatch(map -> !Util.isEmpty(Util.otos(map.get(phoneType)))
                                    && type.equalsIgnoreCase(Util.otos(map.get(phoneType)))));
            // Names are compared ignoring case here, but only names that passed the exact-match
            // sorting step get this far.
            if ("mfa_phoneNumber_mobile".equalsIgnoreCase(name)) {
                if (checkExistingPhoneType.test("phoneType", "mobile")) {
                    patchRequests.add(attributeRequest);
                } else {
                    postRequests.add(attributeRequest);
                }
            }
            if ("mfa_phoneNumber_alternateMobile".equalsIgnoreCase(name)) {
                if (checkExistingPhoneType.test("phoneType", "alternateMobile")) {
                    patchRequests.add(attributeRequest);
                } else {
                    postRequests.add(attributeRequest);
                }
            }
            if ("mfa_phoneNumber_office".equalsIgnoreCase(name)) {
                if (checkExistingPhoneType.test("phoneType", "office")) {
                    patchRequests.add(attributeRequest);
                } else {
                    postRequests.add(attributeRequest);
                }
            }
            // Email becomes PATCH if any returned method has a non-empty emailAddress, whatever
            // its id.
            Predicate<String> checkExistingEmailType =
                    type -> valueList.stream().filter(Objects::nonNull)
                            .anyMatch(map -> !Util.isEmpty(Util.otos(map.get(type))));
            if ("mfa_emailAddress".equalsIgnoreCase(name)) {
                if (checkExistingEmailType.test("emailAddress")) {
                    patchRequests.add(attributeRequest);
                } else {
                    postRequests.add(attributeRequest);
                }
            }
        }
        separatedPostPatchRequests.put(POST_REQUESTS, postRequests);
        separatedPostPatchRequests.put(PATCH_REQUESTS, patchRequests);
        return separatedPostPatchRequests;
    }

    /**
     * Sorts each request by operation, name and value. Add or Set with a value on a phone or email
     * name becomes an add. An empty value, or any operation other than Add or Set, becomes a
     * remove.
     */
    private Map<String, List<ProvisioningPlan.AttributeRequest>> validateAndFilterAttrRequests(List<ProvisioningPlan.AttributeRequest> attributeRequests) {
        Map<String, List<ProvisioningPlan.AttributeRequest>> nonPostPatchAttrRequests = new HashMap<>();
        List<ProvisioningPlan.AttributeRequest> addRequests = new ArrayList<>();
        List<ProvisioningPlan.AttributeRequest> removeRequests = new ArrayList<>();
        for (ProvisioningPlan.AttributeRequest attributeRequest : attributeRequests) {
            String name = attributeRequest.getName();
            ProvisioningPlan.Operation op = attributeRequest.getOp();
            if (op == ProvisioningPlan.Operation.Add || op == ProvisioningPlan.Operation.Set) {
                // An exact, case-sensitive match. Set on mfa_phoneNumber_mobile with value v
                // becomes an add, and the same request with an empty value becomes a remove.
                switch (name) {
                    case "mfa_phoneNumber_mobile":
                    case "mfa_phoneNumber_alternateMobile":
                    case "mfa_phoneNumber_office":
                    case "mfa_emailAddress":
                        if (Util.isNotNullOrEmpty(Util.otos(attributeRequest.getValue()))) {
                            addRequests.add(attributeRequest);
                        } else {
                            removeRequests.add(attributeRequest);
                        }
                        break;
                    default:
                        // For other methods, only removal is supported. A Set with an empty value
                        // removes all current methods, and an Add or Set with a value is marked
                        // failed and joins neither group.
                        if (op == ProvisioningPlan.Operation.Set && Util.isNullOrEmpty(Util.otos(attributeRequest.getValue()))) {
                            removeRequests.add(attributeRequest);
                        } else {
                            ProvisioningResult result = new ProvisioningResult();
                            result.setStatus(ProvisioningResult.STATUS_FAILED);
                            result.addError("Unsupported operation for user");
                            attributeRequest.setResult(result);
                        }
                }
            } else {
                // Any other operation becomes a remove for every name, including names that have
                // no specific handler.
                removeRequests.add(attributeRequest);
            }
        }
        nonPostPatchAttrRequests.put(ADD_REQUESTS, addRequests);
        nonPostPatchAttrRequests.put(REMOVE_REQUESTS, removeRequests);
        return nonPostPatchAttrRequests;
    }
}
