/*
 * Lists Azure resource groups across every subscription that is not Deleted or Disabled, using the
 * management REST API, and fetches a single resource group by identity. On its first run, iterate
 * loads subscription ids by paging through the subscriptions endpoint. It then works through one
 * subscription at a time: getResourceGroup fetches a page and stores the next-page link in
 * inherited state, and iterate drops the subscription once no link remains. _subscriptionIds,
 * processingId, finalResponse, the next-page link and the completed flag all persist between
 * iterate calls, so repeated calls walk through every page. getObject builds its URL from the
 * identity and flattens nested properties through the complex attribute mapping.
 */
package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import openconnector.ObjectNotFoundException;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.model.v1.ListOfMap;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;

public class ResourceGroupService extends AzureBaseService {

    private static ConnectorLogger logger = connector.common.logging.ConnectorLogger.getLogger(ResourceGroupService.class);

    /**
     * Subscription ids still to be paged; an id is removed once its last page has been fetched,
     * and an empty set marks the activity completed.
     */
    private Set<String> _subscriptionIds = new HashSet<String>();

    /**
     * Iterator over the last page fetched; iterate returns it, so it is still null if nothing has
     * been fetched yet.
     */
    Iterator<ResourceObject> finalResponse;


    /**
     * Subscription currently being paged; null between subscriptions, which makes the next pass
     * pick a new one.
     */
    String processingId = null;
    String DEFAULT_API_VERSION = "2020-06-01";
    String DEFAULT_BASE_URL = "https://management.azure.com";

    private final String DELETED_STATE = "Deleted";
    private final String DISABLED_STATE = "Disabled";


    /**
     * Maps the schema attribute provisioningState to the nested response path
     * properties.provisioningState; getObject uses it to flatten the response.
     */
    public  Map<String, String> complextAttributeMap = new HashMap<>(Arrays.stream(
            new String[][]{{"provisioningState", "properties.provisioningState"}
            }
    )

            .collect(Collectors.toMap(keyMapper -> keyMapper[0], valueMapper -> valueMapper[1])));

    /**
     * constructor
     */
    public ResourceGroupService(HttpRequestExecutor requestExecutor) {
        super(requestExecutor);
        // getApiVersion and getEndpointBaseURL, which prepareEndpoint reads, start from these
        // defaults.
        this.setApiVersion(DEFAULT_API_VERSION);
        this.setEndpointBaseURL(DEFAULT_BASE_URL);
        this.setType("resourceGroup");
        this.setComplexAttrMapping(complextAttributeMap);
    }

    /**
     * Iterate all resource group
     *
     * @param: String filter
     * @param: Map<String,Object> options
     *
     * @return: Iterator<ResourceObject>
     */
    @Override
    public Iterator<ResourceObject> iterate(String filter,Map<String, Object> options)  throws ConnectorException, Exception {
         // Subscriptions are loaded only once, when the set is empty and iteration has not
         // finished. If every subscription is skipped, the loop body does nothing and a first call
         // returns null.
         if(Util.isEmpty(_subscriptionIds) && !isActivityCompleted()){
               getSubscriptionIds();
         }

         // Loops while the fetched page is empty and work remains, so a subscription with no
         // resource groups does not end iteration early. Example with subscriptions A (two pages)
         // and B: call 1 returns A page 1; call 2 follows the stored link, gets A page 2 and drops
         // A; call 3 returns B's page, empties the set and sets completed.
         do {
             if(!Util.isEmpty(_subscriptionIds) && !isActivityCompleted()){
                 if(processingId == null){
                     // Both branches fetch the same way; this branch first chooses which
                     // subscription to page.
                     processingId = getSubsId();
                     finalResponse = getResourceGroup(processingId);
                 }else{
                     finalResponse = getResourceGroup(processingId);
                 }
                 // No next link means the current subscription is exhausted, so it is removed and
                 // processingId is cleared.
                 if(Util.isNullOrEmpty(getNextPageLink())){
                     _subscriptionIds.remove(processingId);
                     processingId = null;
                 }
                 if(_subscriptionIds.isEmpty()){
                     setActivityCompleted(true);
                 }
             }

         } while (finalResponse != null && !finalResponse.hasNext() && !isActivityCompleted());

        return finalResponse;
    }

    /**
     * Returns an arbitrary element, because HashSet order is undefined; callers only reach it when
     * the set is non-empty.
     */
    private String getSubsId() {
        return _subscriptionIds.iterator().next();
    }

    /**
     * preparing the endpoint
     *
     * @param nativeIdentity
     * @param operation
     * @return the endpoint URL
     * @throws ConnectorException
     */
    private String prepareEndpoint(String nativeIdentity, String operation) throws ConnectorException {
        // For iterate, nativeIdentity is a subscription id placed into the resource-groups path.
        // For getObject, it is appended as-is after the base URL, so
        // /subscriptions/s1/resourceGroups/rg1 becomes the base URL plus that path plus
        // ?api-version=2020-06-01. Any other operation throws.
        StringBuilder urlBuilder = new StringBuilder(getEndpointBaseURL());
        switch (operation) {
            case "iterate":
                urlBuilder.append("/subscriptions/{subscriptionId}/resourcegroups?api-version=".replace("{subscriptionId}", nativeIdentity))
                        .append(getApiVersion());
                break;

            case "getObject":
                urlBuilder.append(nativeIdentity).append("?api-version=").append(getApiVersion());
                break;

            default:
                throw new ConnectorException("Operation not supported");
        }

        logger.debug(() -> "Operation : " + operation + ", Endpoint URL :  " + urlBuilder.toString());
        return urlBuilder.toString();
    }

    /**
     * Method to get all the subscription id
     */
    private void getSubscriptionIds() throws ConnectorException {
        String clause = null;
        // The subscriptions call uses its own fixed api-version, not getApiVersion.
        String apiEndpointForSubscription = getEndpointBaseURL() + "/subscriptions?api-version=2020-01-01";
        // Follows next-page links held in clause until the API returns none, collecting ids from
        // every page.
        do {
            HttpRequest request = new HttpRequest<ListOfMap>(
                    AzureConstants.HttpMethod.GET.toString(), clause != null ? clause : apiEndpointForSubscription);

            try {
                HttpResponse response = requestExecutor.executeRequestWithRetry(request, ListOfMap.class);
                // The error body is read as an error map holding code and message, joined as "code
                // : message".
                if (!response.isSuccessful()) {
                    String errorMsg = ((Map<String, String>) response.getError().get("error")).get("code") + " : "
                            + ((Map<String, String>) response.getError().get("error")).get("message");

                    logger.error(() -> errorMsg);
                    throw new ConnectorException(errorMsg);
                }
                ListOfMap restResponse = (ListOfMap) response.getResponse();

                // Skip deleted and disabled subscriptions
                for (Map<String,String> map : Util.safeIterable((java.util.List<Map<String, String>>) (java.util.List) restResponse.getListOfMap())) {
                    // Both states are matched case-insensitively; subscriptions in either state
                    // are logged and never added to the set.
                    if(DELETED_STATE.equalsIgnoreCase(Util.otos(map.get("state"))) || DISABLED_STATE.equalsIgnoreCase(Util.otos(map.get("state")))){
                        logger.warn(()->"Skipping the subscription with id " + map.get("subscriptionId") + " because of the subscription status : " +map.get("state") );
                    } else{
                        this._subscriptionIds.add(map.get("subscriptionId"));
                    }
                }
                if(null != restResponse.getNextPageLink())
                    clause =  restResponse.getNextPageLink();
                else
                    clause = null;

                logger.debug(()->"No. of Subscription ids retrieved"+ this._subscriptionIds.size());
            } catch (Exception e) {
                String message = e.getLocalizedMessage();
                logger.error(() -> "Exception occurred in Iterate Resource groups- getSubscriptionIds - "
                        + message, e);
                throw new ConnectorException("Exception occurred in Iterate Objects Resource groups- getSubscriptionIds" + " - Error message - " + message);
            }
        } while (Util.isNotNullOrEmpty(clause));
    }

    /**
     * Next page iteration is not implemented for resource groups
     *
     * @return always null
     * @throws ConnectorException
     */
@Override
    public Iterator<ResourceObject> iterateNextPage() throws ConnectorException {

    // Paging happens inside iterate through the stored next-page link, so this hook has nothing to
    // return.
    return null;
    }


    /**
     * Get the Resource group information
     *
     * @param identity
     * @param options
     * @return the resource group object
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     */
    @Override
    public ResourceObject getObject(String identity, Map<String, Object> options) throws ConnectorException , ObjectNotFoundException{
        Map<String, Object> restResponse = null;
        ResourceObject ro = new ResourceObject();
        try {
            HttpRequest request = new HttpRequest<ListOfMap>(
                    AzureConstants.HttpMethod.GET.toString(), prepareEndpoint(identity, "getObject"));
            // Unlike the subscriptions call, this request sets the inherited retry count and retry
            // codes.
            request.setMaxRetryCount(MAX_RETRY_COUNT);
            request.setRetryCodes(defaultRetryCodes);
            HttpResponse response = requestExecutor.executeRequestWithRetry(request, Map.class);
            if (!response.isSuccessful()) {
                String errorMsg = ((Map<String, String>) response.getError().get("error")).get("code") + " : "
                        + ((Map<String, String>) response.getError().get("error")).get("message");

                logger.error(() -> errorMsg);
                throw new ConnectorException(errorMsg);
            }
           restResponse = (Map<String, Object>) response.getResponse();

        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            logger.error(() -> "Exception occurred in get Resource groups object - " + message,
                    e);
            throw new ConnectorException("Exception occurred in get Resource groups Object" + "- Error message - " + message);
        }
        // An empty body counts as not found. Otherwise the display name comes from the schema's
        // display attribute, and nested properties are flattened through the complex attribute
        // mapping.
        if(!restResponse.isEmpty()){
            ro = new ResourceObject(identity,(String) restResponse.get(getSchema().getDisplayAttribute()),
                    getType(), restResponse);

            // Transform the complex attributes from Map to multiple attributes
            ro = AzureServiceFunctions.transformROBasedOnSchema(ro, this.getComplexAttrMapping(), this.getSchema());
        }else{
            logger.error(() -> "Exception occurred in get Resource Group Service  object - Object Not found");
            throw new ObjectNotFoundException(" Object Not found For Resource Group " + identity);
        }

        return ro;
    }

    /**
     * Provisioning is not supported for Resource Groups
     * @param abstractRequest
     * @return always null
     * @throws ConnectorException
     * @throws GeneralException
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan.AbstractRequest abstractRequest)
            throws ConnectorException, GeneralException {
        // un-Supported operation against resource Group
        ProvisioningResult result = null;
        // Resource groups cannot be provisioned, so every request yields null.
        return result;
    }

    /**
     * Method to fetch the resource groups
     *
     * @param subsId
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    public Iterator<ResourceObject> getResourceGroup(String subsId) throws ConnectorException{
        logger.debug(()->"get resource Group for subscription id : "+ subsId);
        HttpRequest request;

            // On later pages the stored next-page link is used and subsId only appears in the log.
            // iterate changes subscription only after that link is empty, so the first page of a
            // new subscription is built from its id.
            request = new HttpRequest<ListOfMap>(AzureConstants.HttpMethod.GET.toString(),
                    Util.isNotNullOrEmpty(getNextPageLink()) ? getNextPageLink() : prepareEndpoint(subsId, "iterate"));
            request.setMaxRetryCount(MAX_RETRY_COUNT);
            request.setRetryCodes(defaultRetryCodes);


        try {
            HttpResponse response = requestExecutor.executeRequestWithRetry(request, ListOfMap.class);
            if (!response.isSuccessful()) {
                String errorMsg = ((Map<String, String>) response.getError().get("error")).get("code") + " : "
                        + ((Map<String, String>) response.getError().get("error")).get("message");

                logger.error(() -> errorMsg);
                throw new ConnectorException(errorMsg);
            }
            ListOfMap restResponse = (ListOfMap) response.getResponse();

            // Fetch next page link
            this.setNextPageLink(restResponse.getNextPageLink());

            // The page's maps become ResourceObjects keyed by the inherited native identity and
            // display attributes.
            return restResponse.getResourceObjectIterator(this.getNativeIdentityAttr(), this.getDisplayAttribute(), this.getType());
        } catch (Exception e) {
            // Failures are logged and rewrapped here the same way as in getSubscriptionIds.
            String message = e.getLocalizedMessage();
            logger.error(() -> "Exception occurred in Iterate Resource groups- getResourceGroup - "
                    + message, e);
            throw new ConnectorException("Exception occurred in Iterate Objects Resource groups- getResourceGroup" + " - Error message - " + message);
        }

    }

}
