/*
 * Lists Azure management groups for aggregation and reads a single group by its resource path.
 * Aggregation first lists all management groups to pick the root, keeping the root's map in a
 * field and returning its short id. It then requests that id's descendants page by page, adds the
 * stored root to the first page, and keeps only entries whose type is a management group. The
 * next-page link kept by the base service chooses the URL for each request and decides whether the
 * root lookup runs, and a page with no next link marks the activity completed.
 */
package branobex.connector.azuread.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Arrays;
import java.util.Collections;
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

public class ManagementGroupService extends AzureBaseService{

    String apiEndpoint = "https://management.azure.com/providers/Microsoft.Management/managementGroups?api-version=2020-05-01";
    String DEFAULT_API_VERSION = "2020-05-01";
    String DEFAULT_BASE_URL = "https://management.azure.com";

    String ATTR_TYPE = "type";

    String MANAGEMENT_GROUP_OBJECT_TYPE = "Microsoft.Management/managementGroups";
    /**
     * Maps flat attribute names to nested paths in the response, so displayName is read from
     * properties.displayName; Collectors.toMap would throw at construction if a key were listed
     * twice.
     */
    public Map<String, String> complextAttributeMap = new HashMap<>(Arrays.stream(new String[][]{
            {"displayName", "properties.displayName"},
            {"tenantId", "properties.tenantId"}
            }).collect(Collectors.toMap(keyMapper -> keyMapper[0], valueMapper -> valueMapper[1])));

    private static ConnectorLogger logger = ConnectorLogger.getLogger(ManagementGroupService.class);

    /**
     * Shared between getRootManagementGroupId, which fills it, and iterate, which adds it to one
     * page and then clears it.
     */
    Map<String, Object> rootManagementGrp = null;

    /**
     * Field initializers run before this body, so complextAttributeMap is already filled when it
     * is handed to setComplexAttrMapping.
     */
    public ManagementGroupService(HttpRequestExecutor requestExecutor) {
        super(requestExecutor);
        setType("managementGroup");
        setApiVersion(DEFAULT_API_VERSION);
        setEndpointBaseURL(DEFAULT_BASE_URL);
        setApiVersionAttribute("managementGroup-api-version");
        setFilterAttribute("managementGroup-filter");
        setComplexAttrMapping(complextAttributeMap);
    }

    /**
     * Builds the request URL from the base URL and API version for one of three operations; any
     * other operation name throws.
     */
    private String prepareEndpoint(String nativeIdentity, String operation) throws ConnectorException {
        String endpoint = null;
        StringBuilder urlBuilder = new StringBuilder(getEndpointBaseURL());
        switch (operation) {
            case "iterate":
                // https://management.azure.com/providers/Microsoft.Management/managementGroups?api-version={api-version}
                urlBuilder.append("/providers/Microsoft.Management/managementGroups?api-version=").append(getApiVersion());
                endpoint = urlBuilder.toString();
                break;
            case "get_descendants":
                // https://management.azure.com/providers/Microsoft.Management/managementGroups/{GroupId}/descendants?api-version={api-version}
                if(Util.isNotNullOrEmpty(getNextPageLink())) {
                    endpoint = getNextPageLink();
                }else {
                urlBuilder.append("/providers/Microsoft.Management/managementGroups")
                        .append("/").append(nativeIdentity).append("/descendants")
                        .append("?api-version=").append(getApiVersion());
                endpoint = urlBuilder.toString();
                }
                break;
            case "getObject":
                // nativeIdentity is appended directly to the base URL
                urlBuilder.append(nativeIdentity).append("?api-version=").append(getApiVersion());
                endpoint = urlBuilder.toString();
                break;
            default:
                throw new ConnectorException("Operation not supported");
        }
        // endpoint is reassigned above, so the lambda needs this effectively final copy.
        final String endpointCpy = endpoint;
        logger.debug(() -> "Operation : " + operation + ", Endpoint URL :  " + endpointCpy);

        return endpoint;
    }

    @Override
    public java.util.Iterator<ResourceObject> iterate(String filter, Map<String, Object> options) throws Exception {

        // The root lookup runs only on the first call, when no next-page link is stored; later
        // pages reuse the link and skip it.
        String rootId = getNextPageLink() != null ? null : getRootManagementGroupId();
        // Reached only on the first call when the group listing came back empty, so aggregation
        // ends with no objects.
        if (getNextPageLink() == null && rootId == null) {
            setActivityCompleted(true);
            return Collections.emptyIterator();
        }
        HttpRequest request = new HttpRequest(AzureConstants.HttpMethod.GET.toString(),
                getNextPageLink()!= null ? getNextPageLink() : prepareEndpoint(rootId, "get_descendants"));
        request.setMaxRetryCount(MAX_RETRY_COUNT);
        request.setRetryCodes(defaultRetryCodes);
        HttpResponse response = requestExecutor.executeRequestWithRetry(request, ListOfMap.class);
        if(!response.isSuccessful()){
            // Falls back to the whole error object as text; when it has a message, the text
            // becomes "code : message" instead.
            String errorMsg = response.getError().get("error").toString();
            if(((Map<String,String>)response.getError().get("error")).get("message") != null){
                errorMsg = ((Map<String,String>)response.getError().get("error")).get("code") + " : " +
                        ((Map<String,String>)response.getError().get("error")).get("message");
            }
            String logMsg = errorMsg;
            logger.error(()-> logMsg);
            throw new ConnectorException(errorMsg);
        }

        ListOfMap restResponse = (ListOfMap) response.getResponse();
        // Both the completed flag and the link are taken from this page, so the next call either
        // follows the link or sees the activity as done.
        setActivityCompleted(restResponse.getNextPageLink() == null);
        setNextPageLink(restResponse.getNextPageLink());
        // include the root management group in the results
        restResponse.getListOfMap().add(rootManagementGrp);
        rootManagementGrp = null; // the root goes on the first page only; later pages add a null, which is skipped
        // Only entries whose type attribute equals Microsoft.Management/managementGroups pass, so
        // subscriptions listed among the descendants are dropped.
        Iterator<ResourceObject> groups = restResponse.getResourceObjectIteratorAfterFilter(getNativeIdentityAttr(), getDisplayAttribute(),
                getType(), ATTR_TYPE, MANAGEMENT_GROUP_OBJECT_TYPE);
        // a page of subscriptions alone holds no group: read on, since an empty page ends the aggregation
        return groups.hasNext() || isActivityCompleted() ? groups : iterate(filter, options);
    }

    @Override
    public Iterator<ResourceObject> iterateNextPage() {
        Iterator<ResourceObject> managementGrpRoItr = null;
        return  managementGrpRoItr;
    }

    @Override
    public ResourceObject getObject(String identity, Map<String, Object> options) throws ConnectorException {
        Map<String, Object> restResponse = null;
        ResourceObject ro = new ResourceObject();
        try {
            HttpRequest request = new HttpRequest(AzureConstants.HttpMethod.GET.toString(), prepareEndpoint(identity, "getObject"));
            request.setMaxRetryCount(MAX_RETRY_COUNT);
            request.setRetryCodes(defaultRetryCodes);
            // The response is read as a single map, not a list.
            HttpResponse response = requestExecutor.executeRequestWithRetry(request, Map.class);

            // Unlike iterate, the text here is always "code : message", even when the message is
            // null.
            if (!response.isSuccessful()) {
                String errorMsg = ((Map<String, String>) response.getError().get("error")).get("code") + " : " +
                        ((Map<String, String>) response.getError().get("error")).get("message");

                logger.error(()-> errorMsg);
                throw new ConnectorException(errorMsg);
            }
            restResponse = (Map<String, Object>) response.getResponse();
        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            logger.error(()-> "Exception occurred in get ManagementGroupService  object - " + message, e);
            throw new ConnectorException("Exception occurred in get ManagementGroupService Object- Error message - " + message);
        }

        // A successful but empty map is reported as not found rather than as an error.
        if(!restResponse.isEmpty()) {
            // The identity given is kept as the native identity, and the display value is read
            // from the schema's display attribute before the nested properties are mapped onto
            // flat names.
            ro = new ResourceObject(identity, (String) restResponse.get(getSchema().getDisplayAttribute()), getType(), restResponse);
            ro = AzureServiceFunctions.transformROBasedOnSchema(ro, getComplexAttrMapping(), getSchema());
            return ro;
           }else{
            logger.error(()-> "Exception occurred in get ManagementGroupService  object - Object Not found");
            throw new ObjectNotFoundException(" Object Not found For Management Group " + identity);
        }
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan.AbstractRequest abstractRequest) {
        ProvisioningResult result = null;
        return result;
    }

    private String getRootManagementGroupId() throws Exception {
        String rootMgmtGroupID = null;
        // Only the first page of the group listing is read here; its next-page link is not
        // followed.
        HttpRequest request = new HttpRequest(AzureConstants.HttpMethod.GET.toString(),
                prepareEndpoint(null, "iterate"));
        request.setMaxRetryCount(MAX_RETRY_COUNT);
        request.setRetryCodes(defaultRetryCodes);
        HttpResponse response = requestExecutor.executeRequestWithRetry(request, ListOfMap.class);
        if (!response.isSuccessful()) {
            String errorMsg = response.getError().get("error").toString();
            if (((Map<String, String>) response.getError().get("error")).get("message") != null) {
                errorMsg = ((Map<String, String>) response.getError().get("error")).get("code") + " : " +
                        ((Map<String, String>) response.getError().get("error")).get("message");
            }
            String logMsg = errorMsg;
            logger.error(() -> logMsg);
            throw new ConnectorException(errorMsg);
            }

        ListOfMap restResponse = (ListOfMap) response.getResponse();
        if(!Util.isEmpty(restResponse.getListOfMap()))
            {
                // The group whose id matches its tenant id is taken as the root (else the first
                // listed group) and kept for iterate to add to its results. An empty list leaves the id null.
                rootManagementGrp = AzureServiceFunctions.getRootManagementGroup(restResponse.getListOfMap());
                rootMgmtGroupID = (String) rootManagementGrp.get("id");
                // the id is a resource path; keep only the last segment
                rootMgmtGroupID = rootMgmtGroupID.substring(rootMgmtGroupID.lastIndexOf("/") + 1);
            }
             return rootMgmtGroupID;
    }
}
