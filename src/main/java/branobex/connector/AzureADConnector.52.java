package branobex.connector;

import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.Getter;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * Azure AD Connector as a IQService
 */
public class AzureADConnector extends AbstractIQserviceConnector {

	private HttpResponseWrapper httpResponse;

	/**
	 * parsed json object
	 */
	private Map _jsonObject;

	private Iterator<branobex.object.ResourceObject> _iteratorObject;
	boolean _stop;
	boolean _first;
	private String _objectType;
	private String responseErrorMsg;

	private ConfigurationDetails configDetails;
	// Map stores the membership data
	Map<String, Set> membershipData;
	Map<String, Map> mailboxAttrData;
	ThreadPoolExecutor threadPool;
	private Set<String> DELTA_SUPPORTED_OBJECTS;
	private Map<String, Object> spnAppRoles;
	private static ConnectorLogger logger;
	private ExchangeOnlineRequestHandler exoRequestHandler;
	private Map<String, Map<String, Object>> riskyUsersMap;

	private class AzureADIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

		branobex.object.ResourceObject obj=null;

		@Override
		public boolean hasNext()  {
			boolean next = false;

			try {

				if(_iteratorObject!=null){

					// An empty page is replaced by the next one before checking, so hasNext is
					// false only when no page has records left.
					if(!_iteratorObject.hasNext())
						_iteratorObject = IterateNextPage(null);
					next = _iteratorObject.hasNext();

					// skip records without an objectId, fetching the next page when the current one runs out
					while(next) {
						obj = _iteratorObject.next();
						// Drops the record from the current page's collection as soon as it is
						// read.
						remove();
						if (obj != null) {
							if (!branobex.tools.Util.isNullOrEmpty((String) obj.get("objectId"))) {
								return next;
							} else {
								logger.error(() -> "objectID is Null or Empty.");
								next = _iteratorObject.hasNext();
							}
						} else
							next = _iteratorObject.hasNext();
						if (!next) {
							_iteratorObject = IterateNextPage(null);
							next = _iteratorObject.hasNext();
						}
					}
				}
			} catch(Exception e){
				// hasNext cannot throw checked exceptions, so the iterator is closed and the error
				// is rethrown unchecked.
				close();
				logger.error(() -> "Exception occurred in hasNext.  ", e);
				throw new RuntimeException("Failed to Aggregate "+e.getMessage());
			}
			finally{
				// Resources are released only once the last page has been fetched and no records
				// remain.
				if(!next && _stop){
					close();
				}
			}
			return next;
		}

		/**
		 * Returns the record found by the last hasNext call, so hasNext must come first; calling
		 * next twice without it converts the same record again.
		 */
		@Override
		public branobex.object.ResourceObject next() {
			return processROForIDN(obj);
		}

		public void remove() {
			_iteratorObject.remove();
		}

		public AzureADIterator(Schema schema) {
			super(schema);
		}

		public Iterator<branobex.object.ResourceObject> IterateNextPage(Filter filter) throws ConnectorException {
			logger.debug(() -> "Inside IterateNextPage");

			try {
				// no more pages: store the delta state and the app roles, report IQService errors
				if(_stop) {
					_first = true;

					// Delta state is stored only for non-B2C tenants and object types in
					// DELTA_SUPPORTED_OBJECTS.
					if(!configDetails.isB2CTenant() && DELTA_SUPPORTED_OBJECTS.contains(_objectType)) {
						if(!configDetails.getUseMSGraphAPI())
							updateDeltaLink();
						else
							updateDeltaLinkForMSGraphAPI();
					}

					if(_objectType.equalsIgnoreCase("servicePrincipal") && !branobex.tools.Util.isEmpty(spnAppRoles)){
						setConnectorState("appRoles", spnAppRoles);
						saveConnectorState();
					}

					// Only the first IQService error message is reported, and the state above is
					// saved before it is thrown.
					if(_objectType.equalsIgnoreCase("group") && !branobex.tools.Util.isEmpty(getIQServiceErrorData())){
						String errorMsg = (String)getIQServiceErrorData().values().toArray()[0];
						throw new ConnectorException("Distribution Groups due to an error at IQService : " +errorMsg);
					}

					// Returns the exhausted page iterator, which ends the iteration in hasNext.
					return _iteratorObject;
				}
				else {
					logger.debug(() -> "IterateNextPage - Before getObjectsMap().values()");
					_iteratorObject = getObjectsMap().values().iterator();
					logger.debug(() -> "IterateNextPage - After getObjectsMap().values()");
				}

			} catch (final Exception e) {
				logger.error(() -> "Exception occurred.  ", e);
				throw new ConnectorException(getExceptionMessage(e));
			}


			return _iteratorObject;
		}

		@Override
        public void close() {
			if(_iteratorObject != null){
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
			if(threadPool != null){
				// shutdown stops new tasks but does not wait for running ones.
				threadPool.shutdown();
				threadPool = null;
			}
			closeHTTPConnection();
			closeHttpExecutors();
			riskyUsersMap.clear();
		}
    }

	public abstract static class AzureADBaseIterator<E> extends AbstractObjectIterator<branobex.object.ResourceObject> {
		@Getter
		protected final boolean shouldInitIterator;
		@Getter
		protected boolean isIteratorInitialised;

		public AzureADBaseIterator(Schema schema, boolean shouldInitIterator) {
			super(schema);
			isIteratorInitialised = false;
			this.shouldInitIterator = shouldInitIterator;
		}

		protected abstract void init() throws Exception;

		/**
		 * Does nothing when shouldInitIterator is false; it never sets isIteratorInitialised, so
		 * callers must set it.
		 */
		public void initIterator() throws Exception {
			if (shouldInitIterator) {
				init();
			}
		}

		public void setIteratorInitialised(boolean iteratorInitialised) {
			isIteratorInitialised = iteratorInitialised;
		}

	}

	public class AzureContainerIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
		private List<AzureADBaseIterator> processedIterators;

		@Override
		public void close() {
			logger.info(() -> "In close :: Closing the iterator instances for application :: "+getApplication().getName());
			// Null entries in the list are skipped.
			processedIterators.stream()
					.filter(Objects::nonNull)
					.forEach(CloseableIterator::close);
		}

	}

}
