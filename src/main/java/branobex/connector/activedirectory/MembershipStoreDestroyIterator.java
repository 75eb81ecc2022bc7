package branobex.connector.activedirectory;

import connector.common.logging.ConnectorLogger;

import branobex.connector.ConnectorException;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;

/**
 * Custom iterator. Once all the iteration within the iterator is complete, we must clean up the membership store.
 *
 */
public class MembershipStoreDestroyIterator implements CloseableIterator<ResourceObject> {
	private ConnectorLogger _log;

	private CloseableIterator<ResourceObject> _it;
	private ForestUtil _forestUtil;

	/**
	 * Callers must call close after iterating, since that is what destroys the membership store.
	 */
	public MembershipStoreDestroyIterator(CloseableIterator<ResourceObject> it, ForestUtil forestUtil) {
		_log = ConnectorLogger.getLogger(MembershipStoreDestroyIterator.class);
		_it = it;
		_forestUtil = forestUtil;
	}

	@Override
	public boolean hasNext() {
		return _it.hasNext();
	}

	@Override
	public ResourceObject next() {
		return _it.next();
	}

	@Override
	public void close() {
		try {
			try {
				_it.close();
			} finally {
				// Runs whether or not closing the wrapped iterator threw, so the store is always destroyed.
				_forestUtil.destroyMembershipStore();
			}
		} catch(ConnectorException connException) {
			// Log the exception, but do not take any action.
			_log.error(() -> "Failed to close iterator. Reason : ", connException);
		}
	}

}
