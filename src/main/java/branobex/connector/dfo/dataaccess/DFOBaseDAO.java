package branobex.connector.dfo.dataaccess;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.dfo.DAORegistry;
import branobex.connector.dfo.DFOConstants;
import branobex.connector.dfo.DFOUTils;
import branobex.connector.dfo.model.DFOTransferObject;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;

/**
 * DFOBaseDAO is the abstract base class for all the DAO implementations.
 * The DAO implementations retrieve objects of a particular type from the Microsoft Dynamics Financial & Operations instance.
 */
public abstract class DFOBaseDAO {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOBaseDAO.class);

    /**
     * This header is used in the HTTP request to specify the number of records to receive per page.
     */
    public static final String DFO_ODATA_HTTP_PAGE_HEADER = "Prefer";

    /**
     * The base URL for the DFO environment which is used to access the endpoints.
     */
    private String environmentBaseURL = "";

    /**
     * The end point URL for the resource (basically the Data Entity).
     */
    private String resourceEndpointURL = "";

    /**
     * This is used internally by init() method to keep a track of the resourceEndpointURL if available.
     */
    private String dataEntityEndpoint = "";

    /**
     * The size of the page that will be used while hitting the end-point using OData.
     * The initial value is 500 until the constructor sets the given pageSize.
     */
    private int pageSize = 500;

    /*
	  HttpRequestExecutor instance to be used for making HTTP calls
	 */
    private HttpRequestExecutor httpExecutor = null;

    /**
     * The only constructor for this class
     *
     * @param environmentBaseURL Should be the base URL of the DFO environment
     */
    public DFOBaseDAO(String environmentBaseURL, HttpRequestExecutor httpExecutor, Integer pageSize) throws ConnectorException {
        // The base URL must be set before init() runs, because init() joins it with the entity
        // endpoint to build the resource URL.
        this.setEnvironmentBaseURL(environmentBaseURL);
        // The Integer argument is unboxed here, so a null pageSize throws NullPointerException
        // before any request is built.
        this.setPageSize(pageSize);
        this.setHttpExecutor(httpExecutor);
        // init() calls the abstract getDataEntityEndpoint() while this constructor is still
        // running, before the subclass's own field initializers have run, so implementations
        // should return a value that does not depend on subclass instance fields.
        this.init();
    }

    /**
     * This method performs the initialization that is to be done for the sub-classes.
     * It uses the data entity endpoint of the sub-class to initialize the resourceEndpointURL.
     */
    void init() throws ConnectorException {
        // The endpoint is appended with no separator, so the base URL and the endpoint together
        // must supply any "/" between them.
        this.dataEntityEndpoint = this.getDataEntityEndpoint();
        this.setResourceEndpointURL(this.environmentBaseURL + this.dataEntityEndpoint);
    }

    /**
     * Method to indicate if the endpoint of the particular object Data Entity to be append to the base URL, that the connector will use for further dynamic connector operations like getAll, create, update etc.
     *
     * @return String endpoint to be appended to the base URL to indicate the data entity endpoint for a particular object type.
     */
    abstract String getDataEntityEndpoint();

    /**
     * Method to get a single object/entry from the system by its id.
     *
     * @return DFOTransferObject instances which in turn holds the details of the execution of the get single call
     */
    public abstract DFOTransferObject getById(String id) throws ConnectorException;

    /**
     * Method to return the data entity name stored inside the DAO implementation.
     *
     * @return The particular DAO implementation's endpoint to retrieve the info from the Managed System
     */
    public abstract String getDataEntityName();


    public String getEnvironmentBaseURL() {
        return environmentBaseURL;
    }

    public void setEnvironmentBaseURL(String environmentBaseURL) {
        this.environmentBaseURL = environmentBaseURL;
    }

    public String getResourceEndpointURL() {
        return resourceEndpointURL;
    }

    public void setResourceEndpointURL(String resourceEndpointURL) {
        this.resourceEndpointURL = resourceEndpointURL;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public HttpRequestExecutor getHttpExecutor() {
        return httpExecutor;
    }

    public void setHttpExecutor(HttpRequestExecutor httpExecutor) {
        this.httpExecutor = httpExecutor;
    }

    /**
     * This method would perform a POST operation for a new object.
     * The current implementation of DynamicFOConnector does not support CREATE operation for any of the DAO implementations.
     *
     * @param transferObject transferObject containing the payload.
     * @throws ConnectorException always, as CREATE is not supported
     */
    public DFOTransferObject create(DFOTransferObject transferObject) throws ConnectorException {
        throw new ConnectorException("The current implementation of DynamicsFOConnector does not support CREATE operation for any of the supported object types");
    }

    /**
     * This method would perform a DELETE operation for an existing object.
     * The current implementation of DynamicFOConnector does not support DELETE operation for any of the DAO implementations.
     *
     * @param t transferObject containing the payload.
     * @throws ConnectorException always, as DELETE is not supported
     */
    public DFOTransferObject delete(DFOTransferObject t) throws ConnectorException {
        throw new ConnectorException("The current implementation of DynamicsFOConnector does not support DELETE operation for any of the supported object types");
    }

    /**
     * This method performs an update for an existing object using a PATCH operation.
     * The "UserID" entry is removed from the payload and used as the key of the object in the URL.
     * The Sub-classes can choose to take care of any special scenario in their own the implementation.
     *
     * @param requestDTO transferObject containing the payload.
     * @return transferObject containing the details of the call including the success/failure status, and the errors if any.
     */
    public DFOTransferObject update(DFOTransferObject requestDTO) throws ConnectorException {

        LOGGER.debug(() -> "Performing Update on: " + getDataEntityName() + " with the given payload: " + requestDTO.getPayload());

        StringBuilder urlBuilder = new StringBuilder(this.getResourceEndpointURL());
        Map payload = requestDTO.getPayload();
        // remove() takes the key out of the caller's payload map, so "UserID" is not sent in the
        // PATCH body but only used as the key in the URL. A non-String value fails this cast.
        String userId = (String) payload.remove("UserID");

        // This builds the OData key form, for example base URL plus endpoint plus "('" plus the
        // prepared user id plus "')".
        urlBuilder.append("('").append(DFOUTils.prepareStringForHTTPCall(userId, true)).append("')");

        String url = urlBuilder.toString();

        //Now prepare the http request and make the call
        HttpRequest httpRequest = this.getHttpRequest(DFOConstants.HttpMethod.PATCH.name(), url, payload,
                null, false);
        HttpResponse httpResponse = DFOConnectionManager.executeQuery(Map.class, httpRequest, this.httpExecutor);
        return this.parseResponse(httpResponse);
    }

    /**
     * Method to get a single object/entry from the system.
     * The sub-classes can make use of this method to get a single object of a particular entity type from the Managed System
     * This method uses the built-in support by OData end-point instance to introduce pagination by using the URL parameter: $top=1
     *
     * @return DFOTransferObject instances which in turn holds the details of the execution of the get single call
     */
    public DFOTransferObject getSingleObject() throws ConnectorException {

        LOGGER.info(() -> "Getting single entity from the Managed System for: " + this.getDataEntityName());

        DFOTransferObject dto = null;

        String url = this.getResourceEndpointURL();

        // The server is asked for at most one row. More than one row in the response is still
        // treated as a failure below.
        url += "?$top=1";

        //Now prepare the http request and make the call
        HttpRequest httpRequest = this.getHttpRequest(DFOConstants.HttpMethod.GET.name(), url, null,
                null, true);
        HttpResponse httpResponse = DFOConnectionManager.executeQuery(Map.class, httpRequest, this.httpExecutor);
        dto = this.parseResponse(httpResponse);
        // The failure is set by the connector, not by HTTP, so the response code is set to 0 and
        // the extra rows are dropped so none reach the caller.
        if (dto.isSuccessful() && !Util.isEmpty(dto.getValues()) && dto.getValues().size() > 1) {
            dto.getValues().clear();
            dto.setSuccessful(false);
            dto.setErrorString("Call to getSingleObject returned more than one entries in the response");
            dto.setHttpResponseCode(0);
        }
        return dto;
    }

    /**
     * Method to get the first page of the result using a GET call. (This could be a page from an intermediate call too, if the nextPageLink is passed as an argument.)
     * The sub-classes can make use of this method to get a single page for the result to be processed further and not all the pages.
     *
     * @return DFOTransferObject instances which in turn holds the details of the execution of the getNextPage call
     */
    public DFOTransferObject getNextPage(List<String> filters, Map<String, String> httpHeaders, String nextPageLink) throws ConnectorException {
        DFOTransferObject dto = null;
        String url = "";
        // Filters are applied only when the first page is requested. A link returned by the server
        // is used unchanged and the filters argument is ignored.
        if (Util.isNullOrEmpty(nextPageLink)) {
            LOGGER.debug(() -> "IN getNextPage :: getting the first page from the managed System");
            url = appendFilters(this.getResourceEndpointURL(), filters);
        } else {
            LOGGER.debug(() -> "IN getNextPage :: getting the next page from the managed System, next page URL: " + nextPageLink);
            url = nextPageLink;
        }

        //Update httpHeaders to include the pageSize header to retrieve a specific number of rows per page
        httpHeaders = this.addPagingHeader(httpHeaders);

        //Now prepare the http request and make the call
        HttpRequest httpRequest = this.getHttpRequest(DFOConstants.HttpMethod.GET.name(), url, null,
                httpHeaders, true);
        HttpResponse httpResponse = DFOConnectionManager.executeQuery(Map.class, httpRequest, this.httpExecutor);
        dto = this.parseResponse(httpResponse);
        String nextPageLinkInResponse = dto.getNextLink();
        LOGGER.debug(() -> "Parsing HTTP response complete for the page. Has nextPage on the managed system: " + Util.isNotNullOrEmpty(nextPageLinkInResponse));

        return dto;
    }

    /**
     * Method to get all the results from the GET call.
     * The sub-classes can make use of this method to get the list of objects of a particular entity type from the Managed System
     *
     * @return DFOTransferObject instances which in turn holds the details of the execution of the get all call or the single call
     */
    public DFOTransferObject getAll(List<String> filters, Map<String, String> httpHeaders) throws ConnectorException {

        DFOTransferObject transferObject = DFOTransferObject.getEmptyTransferObject();
        String url = this.appendFilters(this.getResourceEndpointURL(), filters);

        //Update httpHeaders to include the pageSize header to retrieve a specific number of rows per page
        httpHeaders = this.addPagingHeader(httpHeaders);
        // An empty link ends the loop after one request unless the response supplies a next link.
        String nextPageLink = "";
        do {
            //Now prepare the http request and make the call
            String loggingURL = url;
            LOGGER.debug(() -> "Resource end-point complete URL that will be hit to get the next page: " + loggingURL);
            HttpRequest httpRequest = this.getHttpRequest(DFOConstants.HttpMethod.GET.name(), url, null,
                    httpHeaders, true);
            HttpResponse httpResponse = DFOConnectionManager.executeQuery(Map.class, httpRequest, this.httpExecutor);
            DFOTransferObject intermediateResponseTO = this.parseResponse(httpResponse);
            if (intermediateResponseTO.isSuccessful()) {
                LOGGER.debug(() -> "Intermediate response for nextPage in getAll operation successful");
                nextPageLink = intermediateResponseTO.getNextLink();
                if (!Util.isEmpty(intermediateResponseTO.getValues()))
                    transferObject.addAll(intermediateResponseTO.getValues());
                if (Util.isNotNullOrEmpty(nextPageLink))
                    url = nextPageLink;
                // A successful page with no rows still marks the overall result successful, so an
                // entity with no records gives success with no values.
                transferObject.setSuccessful(true);
            } else if (!intermediateResponseTO.isSuccessful()) {
                LOGGER.warn(() -> "Intermediate response for nextPage in getAll operation failed. Failing the getAll operation");
                // Clearing the link ends the loop. Values already collected from earlier pages are
                // discarded so a failed getAll never returns a partial list.
                nextPageLink = "";
                transferObject.setErrorMap(intermediateResponseTO.getErrorMap());
                transferObject.clearValues();
                transferObject.setErrorString(intermediateResponseTO.getErrorString());
                transferObject.setSuccessful(false);
            }
        } while (Util.isNotNullOrEmpty(nextPageLink));

        return transferObject;
    }


    /**
     * Every HTTP request in this class is built through this package-private, overridable method.
     */
    HttpRequest<?> getHttpRequest(String httpMethod, String resourceURL, Object params,
                                  Map<String, String> httpHeaders, boolean encodingNeeded) {
        return new HttpRequest<>(httpMethod, resourceURL, params, httpHeaders, encodingNeeded);
    }

    Map<String, String> addPagingHeader(Map<String, String> httpHeaders) {
        // A null or empty map is replaced by a new HashMap, so the caller's empty map is left
        // untouched. A non-empty caller map is modified in place and must be mutable.
        if (Util.isEmpty(httpHeaders))
            httpHeaders = new HashMap<>();

        // This overwrites any "Prefer" header the caller supplied. With pageSize 500 the header
        // sent is "Prefer: odata.maxpagesize=500".
        httpHeaders.put(DFO_ODATA_HTTP_PAGE_HEADER, "odata.maxpagesize=" + this.pageSize);

        return httpHeaders;
    }

    /**
     * Method to append the list of filters received to the end point URL to be passed in the GET call
     *
     * @param url     The endpoint URL to be hit for getting this object type from the DFO system
     * @param filters List of filters to append to the URL
     * @return The entire URL for the resource along with the filter parameters appended to it
     */
    String appendFilters(String url, List<String> filters) throws ConnectorException {
        // A null or empty filter list, or an empty URL, returns the URL unchanged with no "?"
        // added.
        if (!Util.isEmpty(filters) && Util.isNotNullOrEmpty(url)) {
            LOGGER.debug(() -> "Received filters: " + filters.stream().filter(s -> Util.isNotNullOrEmpty(s)).collect(Collectors.joining(", ")));
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(url).append("?");
            for (String filter : Util.safeIterable(filters)) {
                // Each filter is encoded and joined with "&". With filters f1 and f2 the result is
                // url?enc(f1)&enc(f2) once the trailing "&" is cut below.
                urlBuilder.append(DFOUTils.encodeFilter(filter)).append("&");
            }
            url = urlBuilder.toString();
            // This removes the "&" left after the last filter. It is safe because the list is
            // known to be non-empty here.
            url = url.substring(0, url.length() - 1);
            String loggingURL = url;
            LOGGER.debug(() -> "URL after appending the filters: " + loggingURL);
        }
        return url;
    }

    /**
     * Method to parse the response after hitting the REST endpoints and update the DTO accordingly.
     * Will be used internally by the sub-classes if they need to parse the HTTP call responses.
     *
     * @param httpResponse httpResponse instance received after calling the OData endpoint
     * @return DFOTransferObject instance encapsulates the data received after parsing the data retrieved from the endpoint
     */
    public DFOTransferObject parseResponse(HttpResponse<Map> httpResponse) throws ConnectorException {
        DFOTransferObject transferObject = null;
        if (null != httpResponse) {
            Map responseMap = null;
            // Failed responses are parsed from the error body instead of the response body, so the
            // DTO carries the server's error details.
            boolean isSuccessful = httpResponse.isSuccessful();
            if (isSuccessful)
                responseMap = httpResponse.getResponse();
            else
                responseMap = httpResponse.getError();
            try {
                transferObject = DFOTransferObject.buildTransferObjectFromResponse(responseMap, httpResponse.getResponseCode(), httpResponse.isSuccessful());
            } catch (Exception e) {
                LOGGER.warn(() -> "Internal Connector Error Occurred :: Unable to parse httpResponse");
                transferObject = DFOTransferObject.getEmptyTransferObject();
                transferObject.setSuccessful(false);
                transferObject.setErrorString("Internal Connector Error Occurred :: Unable to parse httpResponse. Error Message: " + e.getMessage());
            }
        } else {
            LOGGER.warn(() -> "FATAL :: Connector received null HTTP response. Operation Failed.");
            transferObject = DFOTransferObject.getEmptyTransferObject();
            transferObject.setSuccessful(false);
            transferObject.setErrorString("FATAL :: Connector received null HTTP response. Operation Failed.");
        }
        return transferObject;
    }

    /**
     * Instantiates the concrete DAO class named by the registry entry through its
     * (String, HttpRequestExecutor, Integer) constructor.
     */
    public static Object getDAOImplementationByType(String environmentBaseURL, HttpRequestExecutor httpExecutor, int pageSize, DAORegistry daoEntry) throws ConnectorException {

        if (Util.isNullOrEmpty(environmentBaseURL))
            throw new ConnectorException("Environment URL is necessary for instantiating DAO");

        if (null == httpExecutor)
            throw new ConnectorException("HttpRequestExecutor instance is necessary for instantiating DAO");

        if (null == daoEntry)
            throw new ConnectorException("daoEntry is necessary to identify the concrete DAO implementation class");

        try {
            String className = daoEntry.getDaoClass();
            Class<?> daoClass = Class.forName(className);
            // The lookup needs an exact (String, HttpRequestExecutor, Integer) public constructor.
            // A subclass declaring an int parameter would not be found.
            Constructor<?> constructor = daoClass.getConstructor(String.class, HttpRequestExecutor.class, Integer.class);
            // The int pageSize is autoboxed to Integer to match the constructor parameter.
            return constructor.newInstance(environmentBaseURL, httpExecutor, pageSize);
        } catch (Exception e) {
            // Any failure, including class-not-found, a missing constructor, or an exception
            // thrown by the DAO constructor, is reported as this single ConnectorException naming
            // the registry entry.
            throw new ConnectorException("FATAL :: Error occurred while instantiating internal DAO class: " + daoEntry);
        }
    }
}
