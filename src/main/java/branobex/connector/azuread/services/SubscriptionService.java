/*
 * Reads Azure subscriptions from the Azure Resource Manager REST API for a connector built on
 * AzureBaseService. The constructor sets the base service's type, API version, base URL and a
 * mapping from flat schema attributes to nested response paths. iterate fetches one page of
 * subscriptions per call and keeps the next-page link and a completion flag in the base class
 * between calls. getObject fetches a single subscription by identifier and reshapes it with the
 * schema transform.
 */
package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.model.v1.ListOfMap;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;

public class SubscriptionService extends AzureBaseService{
    String apiEndpoint;

    String DEFAULT_API_VERSION;
    String DEFAULT_BASE_URL;
    /**
     * Built with Collectors.toMap, so a repeated attribute name among the entries throws
     * IllegalStateException when the service is constructed. Copying the result into a HashMap
     * keeps the map mutable.
     */
    public Map<String,String> complextAttributeMap;
    private static ConnectorLogger logger = ConnectorLogger.getLogger(SubscriptionService.class);


    public SubscriptionService(HttpRequestExecutor requestExecutor){
        super(requestExecutor);
        apiEndpoint = "https://management.azure.com/subscriptions?api-version=2020-01-01";
        DEFAULT_API_VERSION = "2020-01-01";
        DEFAULT_BASE_URL = "https://management.azure.com";
        // Schema attribute name -> nested path in the subscription response
        complextAttributeMap = new HashMap<>(Arrays.stream(new String[][]{
                {"locationPlacementId",   "subscriptionPolicies.locationPlacementId"},
                {"quotaId", "subscriptionPolicies.quotaId"},
                {"spendingLimit", "subscriptionPolicies.spendingLimit"},
                {"managedByTenants", "managedByTenants.tenantId"}

        }).collect(Collectors.toMap(keyMapper->keyMapper[0], valueMapper->valueMapper[1])));
        super.setType("subscription");
        super.setApiVersion(DEFAULT_API_VERSION);
        super.setEndpointBaseURL(DEFAULT_BASE_URL);
        super.setApiVersionAttribute("subscription-api-version");
        super.setFilterAttribute("subscription-filter");
        super.setComplexAttrMapping(complextAttributeMap);

    }

    private String prepareEndpoint(String nativeIdentity, String operation) throws ConnectorException{
        StringBuilder urlBuilder = new StringBuilder(getEndpointBaseURL());

        switch (operation) {
            case "iterate":
                urlBuilder.append("/subscriptions?api-version=").append(super.getApiVersion());
                break;

            case "getObject":
                urlBuilder.append("/subscriptions/"+nativeIdentity+"?api-version=").append(super.getApiVersion());
                break;
            default:
                throw new ConnectorException("Operation not supported");
        }

        logger.debug(()-> "Operation : " + operation + ", Endpoint URL :  " + urlBuilder.toString());

        return urlBuilder.toString();

    }

    @Override
    public Iterator<ResourceObject> iterate(String filter, Map<String, Object> options) throws Exception {
        // A stored next-page link takes priority, so repeated calls walk forward through the
        // pages. After the last page the link is set to null below, so the next call starts again
        // from the first page.
        HttpRequest httpRequest = new HttpRequest(AzureConstants.HttpMethod.GET.toString(), (Util.isNotNullOrEmpty(getNextPageLink())) ? getNextPageLink() : prepareEndpoint(null,"iterate") );
        httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
        httpRequest.setRetryCodes(defaultRetryCodes);
        HttpResponse<ListOfMap> response = requestExecutor.executeRequestWithRetry(httpRequest, ListOfMap.class);
        if(!response.isSuccessful()){
            // Assumes the error body holds a nested "error" map and joins its code and message,
            // for example "AuthorizationFailed : <message>".
            String errorMsg = ((Map<String,String>)response.getError().get("error")).get("code")+" : "+((Map<String,String>)response.getError().get("error")).get("message");
            logger.error(()-> errorMsg);
            throw new ConnectorException(errorMsg);
        }
        ListOfMap listOfMap = response.getResponse();
        // Marks the listing as complete exactly when this page has no next-page link.
        setActivityCompleted((listOfMap.getNextPageLink() == null)? true : false);
        setNextPageLink(listOfMap.getNextPageLink());

        // The iterator covers only this page. It uses the native identity attribute, display
        // attribute and type held by the base service.
        return listOfMap.getResourceObjectIterator(getNativeIdentityAttr(), getDisplayAttribute(), getType());

    }

    @Override
    public Iterator<ResourceObject> iterateNextPage() {
        return null;

    }

    @Override
    public ResourceObject getObject(String identity, Map<String, Object> options) throws ConnectorException {
        Map<String,Object> restResponse = null;
        ResourceObject ro = new ResourceObject();
        try {
            HttpRequest httpRequest = new HttpRequest(AzureConstants.HttpMethod.GET.toString(), prepareEndpoint(identity,"getObject") );
            httpRequest.setMaxRetryCount(MAX_RETRY_COUNT);
            httpRequest.setRetryCodes(defaultRetryCodes);
            HttpResponse<Map> response = requestExecutor.executeRequestWithRetry(httpRequest, Map.class);
            if(!response.isSuccessful()){
                String errorMsg = ((Map<String,String>)response.getError().get("error")).get("code")+" : "+((Map<String,String>)response.getError().get("error")).get("message");
                logger.error(()-> errorMsg);
                throw new ConnectorException(errorMsg);
            }
            restResponse = response.getResponse();
        }catch (Exception e){
            // This catch also receives the ConnectorException thrown above for an unsuccessful
            // response. Every failure is rethrown as a new ConnectorException that carries only
            // the message text.
            String message = e.getLocalizedMessage();
            logger.error(()-> "Exception occurred in get subscription  object - " + message, e);
            throw new ConnectorException("Exception occurred in get subscription Object- Error message - " + message);
        }
        // An empty response body is reported as ObjectNotFoundException rather than as an empty
        // object.
        if(!restResponse.isEmpty()){
            // The display name is read from the raw response under the schema's display attribute.
            // Nested values such as subscriptionPolicies.quotaId are then mapped to flat
            // attributes through the complex-attribute mapping.
            ro = new ResourceObject(identity, (String) restResponse.get(super.getSchema().getDisplayAttribute()), getType(), restResponse);
            return AzureServiceFunctions.transformROBasedOnSchema(ro,getComplexAttrMapping(), getSchema());

        }else {
            logger.error(()-> "Exception occurred in get Subscription  object - Object Not found");
            throw new ObjectNotFoundException(" Object Not found For Subscription  " + identity);
        }

    }


    @Override
    public ProvisioningResult provision(ProvisioningPlan.AbstractRequest abstractRequest) {
        return null;
    }
}
