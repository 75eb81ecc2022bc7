/*
 * Streams Azure AD resource objects page by page to a caller through iterators built on
 * AzureADBaseIterator. The account/group iterator reads from an iterator over the objects map and
 * skips null entries and entries whose objectId is empty. When the current page runs out, it asks
 * IterateNextPage for more. Once _stop is set, that page call saves end-of-run state (delta links,
 * service principal app roles) and reports IQService group errors instead of fetching. Callers
 * must call hasNext before next, because hasNext is what advances and stores the current object.
 */
package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.ConfigurationDetails;
import branobex.object.Filter;
import branobex.object.Schema;

public class AzureADConnector extends AbstractIQserviceConnector {
  private Iterator<branobex.object.ResourceObject> _iteratorObject; // iterates over the
                                                                     // collection fetch from AD
  boolean _stop; // if true then there are no more pages to fetch.
  boolean _first; // if true then iterator has just been started.

  boolean isGroupAggregation;
  private boolean isGroupAggregationInExecution; // Can be used to check if
                                                 // current aggregation is a
                                                 // groups aggregation or
                                                 // accounts aggregation

  private String _objectType = "account";

  private ConfigurationDetails configDetails = new ConfigurationDetails();
  /**
   * Only these object types get their delta link updated at the end of a non-B2C aggregation; this
   * match against _objectType is case-sensitive, unlike the equalsIgnoreCase checks in
   * IterateNextPage.
   */
  private Set<String> DELTA_SUPPORTED_OBJECTS = new HashSet<String>(Arrays.asList("account","group"));

  private Map<String, Object> spnAppRoles;

  private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);


  protected class AzureAccountAndGroupIterator extends AzureADBaseIterator<branobex.object.ResourceObject> {

    branobex.object.ResourceObject obj; // current ResourceObject of iterator

    /**
     * Constructor
     * @param schema schema object
     * @param initIterator true/false
     */
    public AzureAccountAndGroupIterator(Schema schema, boolean initIterator) {
      super(schema, initIterator);
    }

    /**
     * Initializes account/ group iterator
     */
    @Override
    protected void init() throws Exception {
      logger.info(() -> "Initialising the Account/ Group iterator. Fetching the first page...");
      _first = true;
      // Iterates over a copy of the map's values, so the remove() calls in hasNext drop entries
      // from the copy, not from the map.
      _iteratorObject = new ArrayList<>(getObjectsMap().values()).iterator();
      isIteratorInitialised = true;
      if (isGroupAggregation)
        isGroupAggregationInExecution = true;
    }

    /**
     * Fetches next ResourceObject
     */
    @Override
    public boolean hasNext() {

      boolean hasNextObject = false;
      try {

        if (_iteratorObject != null) {
          if (!_iteratorObject.hasNext())
            _iteratorObject = IterateNextPage(null);

          hasNextObject = _iteratorObject.hasNext();
          // Loops until a usable object turns up or the pages run out; an object with a null or
          // empty objectId is logged and skipped, and a found object stays in obj for next().
          while (hasNextObject) {

            obj = (branobex.object.ResourceObject) _iteratorObject.next();
            // Each visited object is removed from the current page's collection right after it is
            // read.
            remove();

            if (obj != null) {
              if (branobex.tools.Util.isNullOrEmpty((String) obj.get("objectId"))) {
                logger.error(() -> "objectID is Null or Empty.");
                hasNextObject = _iteratorObject.hasNext();
              } else
                return hasNextObject;
            } else {
              hasNextObject = _iteratorObject.hasNext();
            }

            // Once _stop is true, IterateNextPage hands back the same exhausted iterator, so
            // hasNextObject becomes false and the loop ends.
            if (!hasNextObject) {
              _iteratorObject = IterateNextPage(null);
              hasNextObject = _iteratorObject.hasNext();
            }
          }
        }
      } catch (Exception ex) {
        close();
        logger.error(() -> "Exception occurred in hasNext.  ", ex);
        throw new RuntimeException("Failed to Aggregate " + ex.getMessage());
      } finally {
        // Releases the iterator once no object remains and paging has stopped.
        if (!hasNextObject && _stop) {
          close();
        }
      }
      return hasNextObject;
    }

    /**
     * Gets next ResourceObject
     * @return obj ResourceObject
     */
    @Override
    public branobex.object.ResourceObject next() {
      // Returns the object that hasNext stored; without a prior hasNext call it processes whatever
      // obj last held.
      return processROForIDN(obj);
    }

    /**
     * Removes obj from iterator
     */
    public void remove() {
      _iteratorObject.remove();
    }

    /**
     * Iterate the next page of objects in this iterator
     * @param filter not used
     * @return iterator over the next page of objects
     * @throws ConnectorException throws ConnectorException
     */
    public Iterator<branobex.object.ResourceObject> IterateNextPage(Filter filter) throws ConnectorException {
      logger.debug(() -> "Inside IterateNextPage");
      try {
        // With paging finished, this branch does end-of-run bookkeeping instead of fetching.
        if (_stop) {
          _first = true;
          // The legacy or MS Graph delta-link update is chosen by configuration and is skipped for
          // B2C tenants.
          if (!configDetails.isB2CTenant() && DELTA_SUPPORTED_OBJECTS.contains(_objectType)) {
            if (!configDetails.getUseMSGraphAPI())
              updateDeltaLink();
            else
              updateDeltaLinkForMSGraphAPI();
          }
          if (_objectType.equalsIgnoreCase("servicePrincipal") && !branobex.tools.Util.isEmpty(spnAppRoles)) {
            setConnectorState("appRoles", spnAppRoles);
            saveConnectorState();
          }
          if (_objectType.equalsIgnoreCase("group") && !branobex.tools.Util.isEmpty(getIQServiceErrorData())) {
            // Only the first value in the error map's iteration order goes into the message, so
            // with two failing groups just one error is reported.
            String errorMsg = (String) getIQServiceErrorData().values().toArray()[0];
            throw new ConnectorException("Distribution Groups due to an error at IQService : " + errorMsg);
          }
          return _iteratorObject;
        }
        logger.debug(() -> "IterateNextPage - Before getObjectsMap().values()");
        // Unlike in init, this iterator is over the map's values view itself rather than a copy,
        // so remove() acts on that view.
        _iteratorObject = getObjectsMap().values().iterator();
        logger.debug(() -> "IterateNextPage - After getObjectsMap().values()");
      } catch (Exception ex) {
        logger.error(() -> "Exception occurred.  ", ex);
        // Any failure, including the IQService group error above, is rethrown as a new
        // ConnectorException built from getExceptionMessage.
        throw new ConnectorException(getExceptionMessage(ex));
      }
      return _iteratorObject;
    }

  }

  /**
   * Adds nothing to AzureADBaseIterator; the schema and initIterator flag go straight to the base
   * constructor.
   */
  protected class AzureManagedIdentityIterator extends AzureADBaseIterator<branobex.object.ResourceObject> {

	  public AzureManagedIdentityIterator(Schema schema, boolean initIterator) {
	      super(schema, initIterator);
	  }

  }
}
