package branobex.connector;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.object.Schema;

/**
 * <pre>
 * This class extends AbstractIQserviceConnector (BranoBex Connector).
 * Contains the Azure AD related methods.
 * </pre>
 */
public class AzureADConnector extends AbstractIQserviceConnector {


    private HttpResponseWrapper httpResponse;
    private Map _jsonObject;
    private Iterator<branobex.object.ResourceObject> _iteratorObject;
    private static ConnectorLogger logger;
    private String responseErrorMsg;
    Map<String, Set> membershipData;
    Map<String, Map> mailboxAttrData;
    private ExchangeOnlineRequestHandler exoRequestHandler;
    ThreadPoolExecutor threadPool;
    private Map<String,Map<String,Object>> riskyUsersMap;


    /**
     * This iterator class is implemented to handle multiple iterators for processing the AZUREAD connector based on the types of object being processed.
     * It holds a queue of iterator instances of type AzureADBaseIterator and cycles through the list of objects of the current iterator
     * until the objects of current iterator are consumed and then moves to next iterator instance in the queue.
     * Once all the iterators have processed their object lists, the iterator returns false.
     */
    public class AzureContainerIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

        private Queue<AzureADBaseIterator> iteratorQueue;
        private List<AzureADBaseIterator> processedIterators;
        private AzureADBaseIterator<branobex.object.ResourceObject> currentIterator;
        private branobex.object.ResourceObject currentObject;

        /**
         * <pre>
         * The _schema is to pass a Schema object to the
         * parent class for processing by the
         * Object and Operation Iterators.
         * </pre>
         */
        protected AzureContainerIterator(Schema schema) {
            super(schema);
            this.iteratorQueue = new LinkedList<>();
            this.processedIterators = new ArrayList<>();
            currentIterator = null;
            currentObject = null;
        }

        /**
         * Null iterators are ignored, so the queue never holds null.
         */
        public void addIterator(AzureADBaseIterator iterator) {
            if (null != iterator) {
                iteratorQueue.add(iterator);
            }
        }


        public void init() throws Exception {
            logger.info(() -> "Initialising the Container Iterator for application : " + AzureADConnector.this.getApplication().getName());
            // The entitlement cache is built before any queued iterator is initialised.
            AzureADConnector.this.buildCacheForAzureEntitlements();
            // Lambdas cannot throw checked exceptions, so they are wrapped; the first failure
            // stops initialising the remaining iterators and propagates out of init().
            iteratorQueue.stream().filter(iterator -> null != iterator).forEach(iterator -> {
                try {
                    iterator.initIterator();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Retrieve the next Iterator as the current iterator
            currentIterator = getNextIterator();
        }

        /**
         * Each call consumes one object from the current iterator and caches it for next(), so
         * callers pair every next() with exactly one preceding hasNext().
         */
        @Override
        public boolean hasNext() {

            boolean hasNext = false;

            try {
                if (null == currentIterator) {
                    currentIterator = getNextIterator();
                }
                if (null != currentIterator) {
                    // Check whether the current iterator has been consumed
                    if (!(hasNext = currentIterator.hasNext())) {
                        logger.info(() -> "In hasNext :: The current iterator from the container queue has been consumed, fetching the next available iterator for application : " + AzureADConnector.this.getApplication().getName());
                        // Current Iterator is depleted, fetch the next Iterator
                        while (null != (currentIterator = getNextIterator())) {
                            // Initialize the iterator before performing hasNext
                            currentIterator.init();
                            if (currentIterator.hasNext()) {
                                // If the Next Iterator has an object, then we have some objects to process
                                hasNext = true;
                                currentObject = (branobex.object.ResourceObject) currentIterator.next();
                                break;
                            }
                        }
                    } else {
                        // Current Iterator has Objects to be processed
                        currentObject = (branobex.object.ResourceObject) currentIterator.next();
                    }

                    // Once every queued iterator is exhausted, resources are released here, so no
                    // extra close is needed after the last object.
                    if (!hasNext) {
                        // If there is no Object left to process, then close the iterator
                        close();
                    }
                }
            } catch (Exception e) {
                // Any failure ends the whole iteration: the container is closed and false is
                // returned instead of the exception propagating.
                logger.error(() -> "Error occurred while processing aggregation :: " + e.getMessage());
                close();
                hasNext = false;
            }
            return hasNext;
        }

        /**
         * Moves the current iterator to the processed list before polling, and returns null when
         * the queue is empty.
         */
        private AzureADBaseIterator<branobex.object.ResourceObject> getNextIterator() {
            if (null != currentIterator) {
                logger.info(() -> "Adding the iterator instance of type : " + currentIterator.getClass().getCanonicalName() + " to the list of processed iterator list");
                // Add the current iterator to the already processed list
                processedIterators.add(currentIterator);
            }

            AzureADBaseIterator nextIterator = null;
            if (null != iteratorQueue && !branobex.tools.Util.isEmpty(iteratorQueue)) {
                logger.info(() -> "Setting the next iterator instance from the queue for application :: " + AzureADConnector.this.getApplication().getName());
                nextIterator = iteratorQueue.poll();
            }

            return nextIterator;
        }

        @Override
        public Object next() {
            // Returns the object cached by the last hasNext() without advancing, and null before
            // the first hasNext() call.
            return currentObject;
        }
    }

    /**
     * Iterator over the Azure AD accounts and groups.
     */
    protected class AzureAccountAndGroupIterator extends AzureADBaseIterator<branobex.object.ResourceObject> {

        @Override
        public void close() {

            if (_iteratorObject != null) {
                _iteratorObject = null;
            }
            if (_jsonObject != null) {
                _jsonObject.clear();
                _jsonObject = null;
            }
            responseErrorMsg = null;
            httpResponse = null;
            mailboxAttrData = null;
            membershipData = null;
            exoRequestHandler = null;

            // shutdown() refuses new tasks but lets already submitted ones finish.
            if (threadPool != null) {
                threadPool.shutdown();
                threadPool = null;
            }

            closeHTTPConnection();
            closeHttpExecutors();
            // The map is cleared but still referenced, unlike the fields above.
            riskyUsersMap.clear();

        }
    }
}
