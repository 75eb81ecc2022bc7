package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ExtendedDN;
import branobex.connector.activedirectory.ResourceForestDeltaIterator;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector {
	private static ConnectorLogger _log;
	public static String ATTR_IS_DELETED;

	public static String ATTR_IS_RECYCLED;
	HashMap<String, HashMap<String, String>> cookieMap;

	public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

		String _objectType = null;
		Set<String> _usersWithMembershipChanges;
		List<String> _failedDomain;
		protected StringBuilder _aggErrors;
		ArrayList<String> _containerList;
		boolean shouldProceedWithContactsDelta;
		Map<ExtendedDN, List<ExtendedDN>> _addUsersMembershipList;
		Map<ExtendedDN, List<ExtendedDN>> _removeUsersMembershipList;
		ResourceForestDeltaIterator _resourceForestDeltaIterator;
		Map<String, LdapContext> _contextMapToResolveSID;
		String _currentrootDN;
		Schema _schema;
		boolean _twoPhaseDeltaAgg;
		boolean _groupMemberDelta, _listMemberOfProcessing, _listShadowAccountProcessing;
		Map<String, Object> _options;
		String _partitionContextDN;
		boolean _groupMembershipPreload;
		boolean _initializeDirSync;
		private boolean groupMemberDeltaInited;
		private boolean listMemberProcessingInited;
		private boolean rFMemberProcessingIntited;
		private boolean twoPhaseDeltaInited;
		private boolean accountDeltaAggregationInitied;
		private boolean contactsDeltaProcessing;

		/**
		 * Matches "cn=deleted objects" anywhere in the DN, ignoring case. A null or empty DN
		 * returns false.
		 */
		private boolean isDeleted(String distinguishedName) {
			return Util.isNotNullOrEmpty(distinguishedName)
					&& distinguishedName.toLowerCase().contains("cn=deleted objects");

		}

		/**
		 * Either marker attribute being present counts. A null attribute list returns false.
		 */
		private boolean isRecycledOrIsDeleted(javax.naming.directory.Attributes attributeList) {
			return attributeList != null && (attributeList.get(ADLDAPConnector.ATTR_IS_DELETED) != null
					|| attributeList.get(ADLDAPConnector.ATTR_IS_RECYCLED) != null);
		}

		/**
		 * Steps through delta phases in order: group membership, account (plus resource forest
		 * shadow accounts), contacts, then draining the queued membership and shadow account
		 * lists. Each phase that runs out falls through to the next within the same call, so false
		 * is returned only when every phase is exhausted.
		 */
		@Override
		public boolean hasNext() {
			ADLDAPConnector.this.getADApplicationConfig().updateLogContextWithSensitiveData();
			String appName = ADLDAPConnector.this.getApplication().getName();
			try {
				boolean result = false;
				if (_twoPhaseDeltaAgg) {
					if (shouldProceedWithTwoPhaseDelta()) {
						if (!twoPhaseDeltaInited) {
							twoPhaseDeltaInited = true;
							_log.info(() -> ADLDAPConnector.this.get_requestID()
									+ " Starting with two phase delta aggregation for: " + appName);
						}
						result = searchDelta();
						if (!result)
							_log.info(() -> ADLDAPConnector.this.get_requestID()
									+ " Phase - 2 Delta Aggregation completed for : " + appName);
					} else
						_log.debug(() -> ADLDAPConnector.this.get_requestID()
								+ " Skipping two phase delta aggregation for: " + appName);
				} else {
					// Once list draining has started, no further directory search is made.
					if (!_listMemberOfProcessing && !_listShadowAccountProcessing) {
						if (_groupMemberDelta && !groupMemberDeltaInited) {
							groupMemberDeltaInited = true;
							_log.info(() -> ADLDAPConnector.this.get_requestID()
									+ " Starting with groupMemberDelta phase for delta aggregation for: " + appName);
						}
						result = searchDelta();
					}
					// During DirSync initialization no phase switching happens. A search that runs
					// out ends the iteration.
					if (!_initializeDirSync && !result && "account".equalsIgnoreCase(_objectType)) {
						if (Util.isEmpty(_partitionContextDN) && !_listMemberOfProcessing && _groupMemberDelta) {
							_groupMemberDelta = false;
							// The container list is cleared before init so the account phase
							// rebuilds it rather than reusing the group containers.
							_containerList.clear();
							_log.info(() -> ADLDAPConnector.this.get_requestID()
									+ " Completed groupMemberDelta phase for delta aggregation for: " + appName);

							init(_schema);

							if ("account".equalsIgnoreCase(_objectType)
									&& !Util.isEmpty(ADLDAPConnector.this.getADApplicationConfig()
											.getResourceforestDomainMap())) {
								_log.info(() -> ADLDAPConnector.this.get_requestID()
										+ " Starting resource forest delta aggregator for: " + appName);
								_resourceForestDeltaIterator = new ResourceForestDeltaIterator(_schema,
										ADLDAPConnector.this, _options);
								_resourceForestDeltaIterator.performDelta();
								_log.info(() -> ADLDAPConnector.this.get_requestID()
										+ " Completed fetching shadow account delta changes for: " + appName);
							}

							if (!accountDeltaAggregationInitied) {
								accountDeltaAggregationInitied = true;
								_log.info(() -> ADLDAPConnector.this.get_requestID()
										+ " Starting with fetching account delta changes for: " + appName);
							}
						}
						// Searches again in this same call so the switch to the account phase does
						// not end iteration early.
						if (!_listMemberOfProcessing && !contactsDeltaProcessing)
							result = searchDelta();

						// Contacts run only for a whole-directory run (no partition DN) and at
						// most once. The flag blocks re-entry.
						if (!result && !_listMemberOfProcessing && !contactsDeltaProcessing
								&& Util.isNullOrEmpty(_partitionContextDN) && shouldProceedWithContactsDelta) {
							contactsDeltaProcessing = true;
							_log.info(() -> ADLDAPConnector.this.get_requestID()
									+ " Starting to fetch Contacts delta changes");
							performInitForContactsDelta(_schema);
							result = searchDelta();

						}

						if (!result) {
							contactsDeltaProcessing = false;

							// Queued membership changes keep iteration alive with result true and
							// switch to list mode, which skips all searches from then on.
							if (_addUsersMembershipList.isEmpty() && _removeUsersMembershipList.isEmpty()) {
								if (_resourceForestDeltaIterator == null
										|| (Util.isEmpty(
												_resourceForestDeltaIterator.getObjectsRequiredFullGetObject())
												&& Util.isEmpty(_resourceForestDeltaIterator
														.getCachedResourceForestRO())))
									result = false;
								else {
									if (!_listShadowAccountProcessing && !rFMemberProcessingIntited) {
										rFMemberProcessingIntited = true;
										_log.info(() -> ADLDAPConnector.this.get_requestID()
												+ " Starting with processing of remaining shadow account changes in the list");
									}

									_listShadowAccountProcessing = true;
									result = true;
								}
							} else {
								result = true;
								if (!_listMemberOfProcessing && !listMemberProcessingInited) {
									listMemberProcessingInited = true;
									_log.info(() -> ADLDAPConnector.this.get_requestID()
											+ " Starting with processing of remaining group membership changes in the list. Total Group membership changes to process  - Memberships Added:  "
											+ _addUsersMembershipList.size() + "Memberships Removed"
											+ _removeUsersMembershipList.size());
								}

								_listMemberOfProcessing = true;
							}
						}
					}
					// Final cleanup runs once the last phase is exhausted. Cookies are stored and
					// contexts closed before any collected errors are thrown, so that work still
					// happens on failure.
					if (!result) {
						if (null != ADLDAPConnector.this.cookieMap && Util.isEmpty(_partitionContextDN))
							ADLDAPConnector.this.getApplication().setAttribute("deltaAggregation",
									ADLDAPConnector.this.cookieMap);
						ADLDAPConnector.this.closeContextForGetObjects();
						ADLDAPConnector.this.closeContextForDomains(_contextMapToResolveSID);
						saveCookieInCache();
						if (!_groupMembershipPreload && Util.isNotNullOrEmpty(_partitionContextDN)) {
							ADLDAPConnector.this.storeAgainstDomanName(_currentrootDN, "UsersWithMemChanges",
									_usersWithMembershipChanges);
							ADLDAPConnector.this.storeAgainstDomanName(_currentrootDN, "UsersWithMemChangesCount",
									Integer.valueOf(_usersWithMembershipChanges.size()));
						}
						if (_aggErrors != null) {
							_failedDomain = null;
							String aggErrors = _aggErrors.toString();
							// Cleared before throwing so the same errors are not raised again by a
							// later call.
							_aggErrors = null;
							throw new RuntimeException(aggErrors);
						}

						_log.info(() -> ADLDAPConnector.this.get_requestID()
								+ " Phase -1 Delta aggregation completed for: " + appName);
					}
				}
				return result;
			} catch (Exception e) {
				_log.error(
						() -> ADLDAPConnector.this.get_requestID()
								+ " Exception occurred while processing hasNext for delta aggregation for application: "
								+ appName,
						e);
				// The collected errors thrown above are also caught here, logged, and rethrown
				// with only their message.
				throw new RuntimeException(e.getMessage());
			}
		}
	}

}
