package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.HashSet;
import java.util.Set;

import branobex.object.Schema;
import branobex.tools.CloseableIterator;

public class AzureADConnector extends AbstractIQserviceConnector {

	private static ConnectorLogger logger = ConnectorLogger
			.getLogger(AzureADConnector.class);
	
	private String _objectType = null;


	/**
	 * Empty Iterator
	 */
	public class EmtpyCloseableIterator<ResourceObject> implements
			CloseableIterator {

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public Object next() {
			return null;
		}

		@Override
		public void close() {
			// Closing even the empty iterator still releases the HTTP connection.
			closeHTTPConnection();
		}
	}

	/**
	 * Iterator over the delta changes of accounts or groups. It pages through
	 * the changed and deleted objects and, once nothing is left, saves the
	 * delta link in the application.
	 */
	public class DeltaSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

		Schema _schema = null;
		String _objectType = null;
		String _cookie = null;
		String _prevCookie = null;
		String _nextLink = null;
		Set _changedObjectID = null;
		Set _deletedObjectID = new HashSet();
		Set _processedObjectID = new HashSet();
		Set _processedDelObjectID = new HashSet();
		boolean _isPartitionedAgg = false;
		boolean _cookieUpdated = false;
		/**
		 * Account defaults; the constructor replaces them by object type.
		 */
		String _deltaAttribute = "accountDeltaLink";
		String _deltaLinkPrefix = "/directoryObjects?deltaLink=";
		String _deltaObjectType = "User";

		int nullROCount = 0;
		/**
		 * While set, hasNext reports true and no delta search is started from hasNext.
		 */
		boolean firstHasNext = true;

		public DeltaSyncIterator(Schema schema) {
			super(schema);
			_schema = schema;
			_objectType = getObjectType();
			_deltaAttribute = getDeltaLinkAttribute(_objectType);
			// Any object type other than "account" takes the group prefix and object type.
			_deltaLinkPrefix = "account".equals(_objectType) ? "/directoryObjects?deltaLink="
					: "/groups?deltaLink=";
			_deltaObjectType = "account".equals(_objectType) ? "User" : "Group";
		}

		/**
		 * @param isPartitionedAgg the _isPartitionedAgg to set
		 */
		public void setPartitionedAggregation(boolean isPartitionedAgg) {
			_isPartitionedAgg = isPartitionedAgg;
		}

		@Override
		public boolean hasNext() {
			boolean ret = false;
			if (_changedObjectID == null && !firstHasNext)
				try {
					performDeltaSearch();
				} catch (ConnectorException e) {
					logger.error(() -> "Error occurred in has next ", e);
					// hasNext cannot throw the checked ConnectorException, so it is wrapped.
					throw new RuntimeException("Failed to perform delta aggregation " + e);
				}
			// There is a next object while changed or deleted objects remain
			ret = !branobex.tools.Util.isEmpty(_changedObjectID) || !branobex.tools.Util.isEmpty(_deletedObjectID);

			// The first call always reports true
			if (firstHasNext)
				ret = true;

			// Save delta state once nothing is left and the cookie is updated.
			if (!ret && _cookieUpdated && _cookie != null) {
				saveAndReset();
			} else if (!ret && !_isPartitionedAgg && !_cookieUpdated && _nextLink != null) { // In
				// normal
				// aggregation,
				// if
				// _nextLink
				// is
				// available
				// in
				// hasNext
				// method
				try {
					// Fetch pages until one yields objects not yet returned or no next link
					// remains, so a page holding only returned objects does not end the iteration.
					while (true) {
						logger.info(() -> "Iterating next page");
						invokeDeltaQuery(_nextLink);
						logger.debug(
								() -> "Processed Object : " + _processedObjectID);
						logger.debug(() -> "Changed Object : " + _changedObjectID);
						logger.debug(() -> "Deleted Object : " + _deletedObjectID);

						// Drop IDs already returned so that objects repeated on later pages are
						// not returned twice.
						_changedObjectID.removeAll(_processedObjectID);
						_deletedObjectID.removeAll(_processedDelObjectID);
						ret = !branobex.tools.Util.isEmpty(_changedObjectID) || !branobex.tools.Util.isEmpty(_deletedObjectID);
						if (ret || branobex.tools.Util.isNullOrEmpty(_nextLink)) {
							if (!ret && _cookieUpdated && _cookie != null) {
								saveAndReset();
							}
							break;
						}
					}
				} catch (ConnectorException e) {
					logger.error(() -> "Error occurred in has next ", e);
					throw new RuntimeException("Failed to perform delta aggregation " + e);
				}
			}
			return ret;
		}

		/**
		 * Saves the delta link in the application and resets the iteration state.
		 */
		public void saveAndReset() {
			logger.info(() -> "Saving deltaLink in application");
			// Stores the cookie under the account or group delta attribute before persisting the
			// state.
			setConnectorState(_deltaAttribute, _cookie);
			saveConnectorState();
			_changedObjectID = null;
			_deletedObjectID = null;
			_processedObjectID = null;
			_processedDelObjectID = null;
			// Clearing the cookie and the flag keeps the same delta link from being saved twice.
			_cookie = null;
			_nextLink = null;
			_cookieUpdated = false;
		}
	}

}
