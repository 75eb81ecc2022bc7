package branobex.connector.dfo.aggregation;

import java.util.List;

import branobex.connector.ConnectorException;
import branobex.object.ResourceObject;

/**
 * Base class for implementing aggregation strategy for the DFO connector.
 * 
 * This loose base class provides minimal contracts that are necessary to
 * implement the DFOIterator object.
 *
 */
public abstract class  DFOAbstractAggregator {

    /**
     * Gets the next page of organization role resource objects from the underlying
     * D365 service.
     * <p/>
     * Pagination details will be handled accordingly.
     *
     * @return a List of organization role resource objects
     * @throws ConnectorException if something goes wrong. An appropriate detailed
     *                            error message is set with the exception
     */
    public abstract List<ResourceObject> getNextPage() throws ConnectorException;

    /**
     * Closes the iterator by freeing up any underlying resources if required.
     * <p/>
     * This method will be called by the framework after the aggregation operation
     * is complete.
     *
     * @throws ConnectorException if something goes wrong. An appropriate detailed
     *                            error message is set with the exception
     */
    public abstract void close() throws ConnectorException;
}
