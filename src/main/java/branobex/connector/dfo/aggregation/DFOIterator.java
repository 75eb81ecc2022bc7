package branobex.connector.dfo.aggregation;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Iterator;
import java.util.List;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * <b>Aggregation Iterator class for the Microsoft Dynamics 365 Finance and Operations
 * connector.</b></p><br/>
 *
 * Iterator class for the data that needs to be aggregated from the Microsoft Dynamics
 * 365 Finance and Operations system. </br></br>
 *
 * This class provides a mechanism to iterate over various data objects that
 * are get aggregated into the IIQ system.
 *
 */
public class DFOIterator extends AbstractObjectIterator<ResourceObject> {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOIterator.class);

    /**
     * List of resource objects received from REST calls.
     */
    private List<ResourceObject> resourceObjects = null;

    /**
     * Reference to the aggregator object that manages sending of REST calls and
     * accepting the response in a defined format.
     */
    private DFOAbstractAggregator aggregator = null;

    /**
     * Iterator object for objects received from aggregator.
     */
    private Iterator<ResourceObject> roIterator = null;

    /**
     * Flag to indicate first time init.
     */
    private boolean isInited = false;

    /**
     * its the Executor object that will be used to make REST calls.
     */
    private HttpRequestExecutor httpRequestExecutor = null;

    /**
     * Constructor for the iterator class.
     *
     * @param schema               a Schema object that should be built.
     * @param aggregator           an instance of DFOAbstractAggregator responsible for
     *                             generating and processing REST calls.
     * @param httpRequestExecutor  an object of HttpRequestExecutor instance which
     *                             will be closed together with the iterator
     *
     */
    public DFOIterator(Schema schema, DFOAbstractAggregator aggregator,
                       HttpRequestExecutor httpRequestExecutor) {
        super(schema);

        this.aggregator = aggregator;
        //Note:: sending the same object to close the HTTP connection.
        this.httpRequestExecutor = httpRequestExecutor;
    }

    public void init() throws ConnectorException {
        resourceObjects = aggregator.getNextPage();
        roIterator = resourceObjects.iterator();
        isInited = true;
    }

    /**
     * Returns true if the iteration has more elements. (In other words, returns
     * true if next would return an element rather than throwing an exception.)
     */
    public boolean hasNext() {
        boolean hasNext = false;
        try {
            if (!isInited) {
                init();
                // An empty first page reports no elements, and line 165 then closes the aggregator
                // and executor before any object is returned.
                if (!Util.isEmpty(resourceObjects) && roIterator.hasNext()) {
                    hasNext = true;
                }
            } else {
                if (roIterator.hasNext()) {
                    hasNext = true;
                } else {
                    /**
                     * We have iterated through all the objects in the current page.
                     * Fetch the next page from the aggregator and build an iterator
                     * on it. Subsequent logic will take care of returning more objects.
                     */
                    LOGGER.debug(() ->
                            "No more entries in the Iterator. Iterator will fetch next" +
                                    " page from the underlying aggregator");
                    resourceObjects = aggregator.getNextPage();
                    // A null or empty page is taken as the end of the data; no further page is
                    // requested after it.
                    if (!Util.isEmpty(resourceObjects)) {
                        LOGGER.debug(() -> "Next page of OrganizationRole resource object with " +
                                "size: " + resourceObjects.size() + " will be processed...");
                        // The new iterator replaces the exhausted one so that next() reads from
                        // the fresh page.
                        roIterator = resourceObjects.iterator();
                        hasNext = true;
                    } else {
                        LOGGER.debug(() ->
                                "No next page available with the aggregator. " +
                                        "Iteration complete.");
                    }
                }
            }
        } catch (Exception e) {
            // hasNext() cannot throw checked exceptions, so resources are released first and the
            // failure is rethrown unchecked.
            close();
            throw new RuntimeException(e);
        }

        // Closing happens on every call that finds no more elements, and the framework also calls
        // close() after aggregation, so both close() targets may run more than once.
        if (!hasNext) {
            close();
        }
        return hasNext;
    }

    /**
     * Returns the next element in the iteration.
     */
    public ResourceObject next() {
        // next() never fetches a page itself; hasNext() must be called first. Before that,
        // roIterator is null and this throws.
        if (null != roIterator) {
            return roIterator.next();
        } else {
            throw new RuntimeException(
                    "FATAL :: Unable to instantiate RO iterator object for the connector. " +
                            "Cannot proceed"
            );
        }
    }

    /**
     * Called at the end of aggregation.
     * Frees the aggregator object and also closes the HTTP connection.
     */
    public void close() {
        // The aggregator closes before the HTTP executor that was passed in with it.
        try {
            if (null != aggregator) {
                aggregator.close();
            }
            if (null != httpRequestExecutor) {
                httpRequestExecutor.close();
                LOGGER.debug(() -> "Successfully closed the HTTP executor object used" +
                        " for communication");
            }
        } catch (Exception e) {
            // close() declares no checked exceptions, so any failure from either close call
            // surfaces as a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
