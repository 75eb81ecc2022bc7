package branobex.connector.crm;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.crm.model.AggregationResponse;
import branobex.connector.crm.services.AbstractCRMService;
import branobex.connector.dynamics365.DynamicsConstants;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.connector.dynamics365.util.Dynamics365Util;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * This class is responsible for pagination
 */
public class CRMPagingIterator extends AbstractObjectIterator<ResourceObject> {
    private static ConnectorLogger LOGGER = ConnectorLogger.getLogger(CRMPagingIterator.class);
    private AbstractCRMService service;
    private Iterator<Map<String, Object>> iterator;
    private HttpRequestExecutor executor;
    private String nextLink;
    int pageSize;

    /**
     * Constructor of the pagination class
     *
     * @param schema of page iterator -- changes by different schema
     * @param service object of AbstractCRMService
     * @param executor class object of HttpRequestExecutor
     * @param pageSize is number of object get on one request
     */
    public CRMPagingIterator(Schema schema, AbstractCRMService service, HttpRequestExecutor executor, int pageSize) {
        super(schema);
        this.service = service;
        this.executor = executor;
        this.pageSize = pageSize;
    }

    /**
     * Initialize the Iterator
     *
     * @param endPoint The endpoint to fetch the data from.
     */
    public void init(String endPoint) {
        Map<String, String> headers = new HashMap<>();
        // The Prefer header asks the server to cap each page at pageSize records and to add
        // formatted display values next to raw values.
        headers.put("Prefer", "odata.include-annotations=OData.Community.Display.V1.FormattedValue,odata.maxpagesize=" + this.pageSize);
        HttpRequest httpRequest = new HttpRequest<>(DynamicsConstants.HttpMethod.GET.name(), endPoint, null, headers, true);
        httpRequest.setRetryCodes(DynamicsConstants.RETRYABLE_CODES);
        // Responses with a code in RETRYABLE_CODES are retried up to 3 more times before the
        // response is checked.
        httpRequest.setMaxRetryCount(3);
        try {
            LOGGER.info(() -> "Fetching data from the endpoint : " + endPoint);
            // Each call replaces the current page and nextLink, so it also serves hasNext() for
            // loading follow-up pages.
            HttpResponse<AggregationResponse> httpResponse = executor.executeRequestWithRetry(httpRequest, AggregationResponse.class);
            if (!httpResponse.isSuccessful()) {
                throw new ConnectorException(Dynamics365Util.getErrorMessage(httpResponse));
            }
            AggregationResponse response = httpResponse.getResponse();
            this.iterator = response.getObjectsList().iterator();
            this.nextLink = response.getNextPageLink();
        } catch (Exception e) {
            // Any failure, including a non-success response, is rethrown unchecked because
            // hasNext() calls this method and cannot throw checked exceptions.
            LOGGER.error(() -> "Aggregation failed for " + getSchema().getObjectType() + " : " + e.getMessage(), e);
            throw new RuntimeException("Aggregation failed for " + getSchema().getObjectType() + " : " + e.getMessage(), e);
        }
    }

    /**
     * Closes the iterator and release any resources associated with it
     */
    @Override
    public void close() {
        // The executor is passed in but closed here, so it must not be reused once this iterator
        // is closed.
        if (null != executor) {
            executor.close();
        }
    }

    /**
     * Returns true if there are more elements to iterate,
     * false otherwise. Fetches the next page when the current one is exhausted.
     */
    @Override
    public boolean hasNext() {
        // At most one further page is fetched per call, and only once the current page is used up
        // and a next link exists.
        if (!iterator.hasNext() && Util.isNotNullOrEmpty(nextLink)) {
            init(nextLink);
        }
        // init() must have run first, or iterator is still null.
        return iterator.hasNext();
    }

    /**
     * Returns the next object in the iteration
     *
     * @return the next object in the iteration
     */
    @Override
    public ResourceObject next() {
        // Page loading happens only in hasNext(), so call it before each next().
        return service.populateResourceObject(iterator.next());
    }
}
