/*
 * Turns an AD application's attribute settings into forest, domain, Exchange and search-DN
 * configuration objects, and builds from them the lookup maps the connector queries. The
 * constructor only stores the application and connector; init() must run before the getters return
 * data. It reads in a fixed order: forests, then domains (which may borrow forest credentials),
 * then per-object-type search DNs (each resolved to a configured domain and its forest), then the
 * forest maps and Exchange settings. Last, it fills each search DN's group-membership scope and
 * sorts it into local, cross-domain and foreign-security-principal (FSP) domain sets. The results
 * sit in maps keyed by lowercased object type, and every configured password is registered with
 * LogContext for masking.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.logging.Untraced;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import branobex.connector.ADLDAPConnector;
import branobex.connector.AbstractIQserviceConnector;
import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Parsed view of one AD application; apart from the SMB and timeout flags, the fields stay null
 * until init() fills them, and the getters hand them out directly.
 */
@Untraced
public class ADApplicationConfig {
	/**
	 * One ForestConfig per forestSettings entry; null when that attribute is absent or empty.
	 */
	private List<ForestConfig> _forestList;

	/**
	 * Domains from domainSettings, or one domain built from the application-level attributes when
	 * domainSettings is absent or empty.
	 */
	private List<DomainConfig> _domainList;

	/**
	 * Forest name, as returned by DomainConfig, to its domains; domains with no forest name are
	 * left out.
	 */
	private Map<String, List<DomainConfig>> _forestDomainMap;

	/**
	 * Subset of the forest-domain map holding only forests flagged as resource forests.
	 */
	private Map<String, List<DomainConfig>> _resourceForestDomainMap;

	/**
	 * Domain DN to DomainConfig for every domain in a resource forest; created only when at least
	 * one resource forest has domains, so it can stay null.
	 */
	private Map<String, DomainConfig> _resourceForestDomains;

	/**
	 * Exchange settings; null when exchangeSettings is absent or empty.
	 */
	private List<ExchangeConfig> _exchangeConfigList;

	/**
	 * Account search DNs; these and the group, contact and gMSA lists below come from
	 * readSearchDN, which returns a non-null list whenever the application is set.
	 */
	private List<SearchDNConfig> _searchDN;

	private List<SearchDNConfig> _groupSearchDN;

	private List<SearchDNConfig> _contactSearchDN;
	private List<SearchDNConfig> _gMSASearchDN;

	/**
	 * Source of every setting this class reads, through getAttributeValue and getSchemaConfig.
	 */
	private branobex.object.Application _application;

	/**
	 * Lowercased object type, then forest name, to search DN configs; filled only when more than
	 * one forest is configured and some entry lacks its own group membership DNs, otherwise the
	 * inner map is empty.
	 */
	private Map<String, Map<String, List<SearchDNConfig>>> _searchDNForestMap;

	/**
	 * Lowercased object type, then forest name, to the group-membership DNs used for that forest.
	 */
	private Map<String, Map<String, List<String>>> _groupSearchDNForestMap;

	/**
	 * Lowercased object type, then search DN's domain DN, to the group DNs that lie in that same
	 * domain.
	 */
	private Map<String, Map<String, List<String>>> _localSearchDNDomainMap;

	/**
	 * Filled by readDomainDetails; getDomainConfigFromDomainDN lowercases and strips spaces from
	 * the DN before looking it up here.
	 */
	private Map<String, DomainConfig> _domainDNToDomainConfigMap;

	/**
	 * Supplies IQService credentials, SMB schema and toggle checks; initConfigForSMB and
	 * isIqserviceTimeoutFFEnabled tolerate it being null.
	 */
	private ADLDAPConnector _connectorInstance;

	/**
	 * @return the domainDNToDomainConfigMap
	 */
	public Map<String, DomainConfig> getDomainDNToDomainConfigMap() {
		// Null until init() has read the domain details.
		return _domainDNToDomainConfigMap;
	}

	/**
	 * Set only at the end of a successful first init(); any exception before that leaves it false,
	 * so the next init() parses everything again.
	 */
	private boolean _isInited = false;

	/**
	 * Reset to 0 by each parsing pass of init(); otherwise changed only through setRetryCount.
	 */
	private int retryCount;

	/**
	 * Plain flag; only the accessors below read or change it, default false.
	 */
	private boolean skipSleep;

	/**
	 * Connector boolean attribute that switches shared mailbox handling on when running on
	 * IdentityNow.
	 */
	public static final String CONST_ENABLE_SMB_FOR_IDN = "enableSMBForIDN";

	/**
	 * Decided by initConfigForSMB; stays false when there is no connector.
	 */
	private boolean shouldManageSMBForUsers = false;

	/**
	 * Decided by initConfigForSMB; only an IdentityNow connector with the toggle off turns it
	 * false.
	 */
	private boolean shouldAggregateSMBObject = true;

	/**
	 * Set to true during init() when Util.isIdentityNow() is true; read through
	 * isIqserviceTimeoutFFEnabled.
	 */
	private boolean isIQServiceDefaultTimeoutFFEnabled = false;

	private static ConnectorLogger _log = ConnectorLogger
			.getLogger(ADApplicationConfig.class);

	/**
	 * Stores the inputs only; no attribute is parsed until init() is called.
	 */
	public ADApplicationConfig(Application application,
			ADLDAPConnector connectorInstance) throws GeneralException {
		_connectorInstance = connectorInstance;
		setApplication(application);
	}

	/**
	 * Parses once, guarded by _isInited, but the password masking step after the guard runs on
	 * every call, so repeated calls re-register the same sensitive values.
	 */
	public void init() throws ConnectorException {
		if (!_isInited) {

			_log.info(() ->"Initializing internal representation for the AD application: "
					+ getApplication().getName());

			// Forests are read first because readDomainDetails calls getForestFromName to borrow
			// credentials for domains without a user.
			setForestList(readForestDetails());

			// Domains must exist before the search DNs: readSearchDN resolves each search DN to a
			// configured domain and throws ConnectorException when none matches.
			setDomainList(readDomainDetails());

			// For example, the account list is read from "account.searchDNs", then
			// "accountsearchDNs", then plain "searchDNs" (see getSchemaConfig).
			setSearchDN(readSearchDN("account", "searchDNs"));

			setGroupSearchDN(readSearchDN("group", "searchDNs"));

			setContactSearchDN(readSearchDN("contact", "searchDNs"));
			setgMSASearchDN(readSearchDN("gmsa", "searchDNs"));

			// Depends on the domain list set just above.
			setForestDomainMap(buildForestDomainMap(_domainList));

			// Reads the forest list and the forest-domain map set above, so it has to come after
			// both.
			setResourceforestDomainMap(buildResourceForestDomainMap()); // This will
																							// automatically
																							// set the resource
																							// forests also.

			setExchangeConfigList(readExchangeDetails());

			// Fresh maps per parsing pass; each buildGroupMemBerShipSearchDN call adds one entry
			// under its lowercased object type.
			_localSearchDNDomainMap = new HashMap<String, Map<String, List<String>>>();
			_searchDNForestMap = new HashMap<String, Map<String, List<SearchDNConfig>>>();
			_groupSearchDNForestMap = new HashMap<String, Map<String, List<String>>>();

			// Accounts are always processed; contact and gMSA only when they have entries, so an
			// absent type has no key and the getters return null for it.
			buildGroupMemBerShipSearchDN("account", _searchDN,
					_localSearchDNDomainMap, _searchDNForestMap,
					_groupSearchDNForestMap);

			if (!Util.isEmpty(_contactSearchDN)) {
				buildGroupMemBerShipSearchDN("contact", _contactSearchDN,
						_localSearchDNDomainMap, _searchDNForestMap,
						_groupSearchDNForestMap);
			}

			if (!Util.isEmpty(_gMSASearchDN)) {
				buildGroupMemBerShipSearchDN("gmsa", _gMSASearchDN,
						_localSearchDNDomainMap, _searchDNForestMap,
						_groupSearchDNForestMap);
			}

			// A completed parse starts with no retries counted.
			retryCount = 0;
			initConfigForSMB();
			if(Util.isIdentityNow()){
				isIQServiceDefaultTimeoutFFEnabled = true;
			}

			// Reached only when every step above succeeded.
			_isInited = true;
		}
		// This part is handled here as password inside IQservice info should
		// get masked and rest of the code code should not worry about masking
		// for plain or encrypted
		// passwords.
		updateLogContextWithSensitiveData();

	}

	/**
	 * Before init() has completed, and with a connector present, the value is recomputed from
	 * Util.isIdentityNow(); afterwards the value fixed by init() is returned.
	 */
	public boolean isIqserviceTimeoutFFEnabled(){
		if(!_isInited && null != _connectorInstance){
			isIQServiceDefaultTimeoutFFEnabled =  Util.isIdentityNow();
		}
		return isIQServiceDefaultTimeoutFFEnabled;
	}

	/**
	 * Decision table: not IdentityNow gives manage users = schema has the shared mailbox
	 * attribute, aggregate stays true; IdentityNow with the toggle on gives manage = schema
	 * attribute present, aggregate true; IdentityNow with the toggle off gives manage false and
	 * aggregate false. With no connector, both defaults (false, true) remain.
	 */
	private void initConfigForSMB() {

		boolean isSMBMemberConfiguredForUser = false;

		boolean isToggleEnabledForSMBInIDN = false;

		boolean isIDN = false;

		if (null != _connectorInstance) {
			isSMBMemberConfiguredForUser = _connectorInstance
					.isSharedMbxAttributeInSchema();

			isIDN = _connectorInstance.isIDN();

			if (isIDN) {
				isToggleEnabledForSMBInIDN = _connectorInstance
						.getBooleanAttribute(CONST_ENABLE_SMB_FOR_IDN);

				if (isSMBMemberConfiguredForUser && isToggleEnabledForSMBInIDN) {
					shouldManageSMBForUsers = true;
				}

				if (!isToggleEnabledForSMBInIDN) {
					shouldAggregateSMBObject = false;
				}

			} else if (isSMBMemberConfiguredForUser) {
				shouldManageSMBForUsers = true;
			}

		}
	}

	/**
	 * Registers domain, forest and Exchange passwords, then the IQService passwords, with
	 * LogContext so later log output masks them. The decrypted value is always added when
	 * non-empty. The stored value is added only when it is non-empty and differs from the
	 * decrypted one, ignoring case, because an equal value was already added.
	 */
	public void updateLogContextWithSensitiveData() {

		if (!Util.isEmpty(_domainList)) {

			_domainList.stream()
					.filter(domain -> Util.isNotNullOrEmpty(domain
							.getDecryptedPassword()))
					.forEach(
							domain -> LogContext.addSensitiveValue(domain
									.getDecryptedPassword()));

			_domainList
					.stream()
					.filter(domain -> Util.isNotNullOrEmpty(domain.getPassword())
							&& Util.isNotNullOrEmpty(domain
									.getDecryptedPassword())
							&& !domain.getDecryptedPassword().equalsIgnoreCase(
									domain.getPassword()))
					.forEach(
							domain -> LogContext.addSensitiveValue(domain
									.getPassword()));
		}

		if (!Util.isEmpty(_forestList)) {

			_forestList.stream()
					.filter(forest -> Util.isNotNullOrEmpty(forest
							.getDecryptedPassword()))
					.forEach(
							forest -> LogContext.addSensitiveValue(forest
									.getDecryptedPassword()));

			_forestList
					.stream()
					.filter(forest -> Util.isNotNullOrEmpty(forest.getPassword())
							&& Util.isNotNullOrEmpty(forest
									.getDecryptedPassword())
							&& !forest.getDecryptedPassword()
									.equalsIgnoreCase(forest.getPassword()))
					.forEach(
							forest -> LogContext.addSensitiveValue(forest
									.getPassword()));
		}

		if (!Util.isEmpty(_exchangeConfigList)) {

			_exchangeConfigList
					.stream()
					.filter(exchangeConf -> Util.isNotNullOrEmpty(exchangeConf
							.getDecryptedPassword()))
					.forEach(
							exchangeConf -> LogContext
									.addSensitiveValue(exchangeConf
											.getDecryptedPassword()));

			_exchangeConfigList
					.stream()
					.filter(exchangeConf -> Util.isNotNullOrEmpty(exchangeConf
							.getPassword())
							&& Util.isNotNullOrEmpty(exchangeConf
									.getDecryptedPassword())
							&& !exchangeConf.getDecryptedPassword()
									.equalsIgnoreCase(exchangeConf.getPassword()))
					.forEach(
							exchangeConf -> LogContext
									.addSensitiveValue(exchangeConf
											.getPassword()));
		}

		// The IQService password and raw password are added separately since either can appear in
		// request logs.
		AbstractIQserviceConnector.IQServiceInfo iqServiceInfo = _connectorInstance
				.getIQServiceInfoInstance();

		if (null != iqServiceInfo) {

			if (null != iqServiceInfo.getIQServicePassword()) {
				LogContext.addSensitiveValue(iqServiceInfo.getIQServicePassword());
			}

			if (null != iqServiceInfo.getIqserviceRawPwd()) {
				LogContext.addSensitiveValue(iqServiceInfo
						.getIqserviceRawPwd());
			}

		}

	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Returns the value last passed to setSkipSleep, false by default.
	 */
	public boolean skipSleep() {
		return skipSleep;
	}

	public void setSkipSleep(boolean skipSleep) {
		this.skipSleep = skipSleep;
	}

	/**
	 * Completes each search DN's group-membership scope, then classifies it through
	 * buildCrossAndFSPGroupSearchDN. With more than one forest, scopes are kept per forest. With
	 * zero or one forest, every entry lacking group DNs gets the union of all entries' scopes. A
	 * null list adds nothing to the three maps.
	 */
	private void buildGroupMemBerShipSearchDN(
			String objectType,
			List<SearchDNConfig> searchDNs,
			Map<String, Map<String, List<String>>> localSearchDNDomainMap,
			Map<String, Map<String, List<SearchDNConfig>>> searchDNForestMap,
			Map<String, Map<String, List<String>>> groupSearchDNForestMap)
			throws ConnectorException {

		if (null != searchDNs) {
			Map<String, List<String>> tmpLocalSearchDNDomainMap = new HashMap<String, List<String>>();
			Map<String, List<SearchDNConfig>> tmpSearchDNForestMap = new HashMap<String, List<SearchDNConfig>>();

			Map<String, List<String>> tmpGroupSearchDNForestMap = new HashMap<String, List<String>>();

			// A null or single-element forest list takes the single-forest branch below.
			if (null != _forestList && _forestList.size() > 1) {

				for (SearchDNConfig searchDNConfig : searchDNs) {

					String forestName = searchDNConfig.getForestName();

					// Entries that configured their own group DNs skip the build and only
					// contribute them to their forest's list.
					if (null == searchDNConfig.getGroupMembershipSearchDNs()) {
						_log.debug(() -> "Building group member searchDN for forest : "
								+ forestName);

						if (null != forestName) {
							// The empty forest map marks "not built yet", so all entries are
							// scanned once per call. Example: entries A and C in forest f1, both
							// without group DNs, give f1 = [A's search DN, C's search DN], and
							// each gets that pair as its scope.
							if (tmpSearchDNForestMap.isEmpty()) {

								for (SearchDNConfig innerSearchDNConfig : searchDNs) {
									String innerforestName = innerSearchDNConfig
											.getForestName();

									if (null != innerforestName) {
										addToMap(innerforestName, innerSearchDNConfig,
												tmpSearchDNForestMap);

										if (null != innerSearchDNConfig
												.getGroupMembershipSearchDNs()) {
											for (String groupDn : innerSearchDNConfig
													.getGroupMembershipSearchDNs()) {
												addToMap(innerforestName, groupDn,
														tmpGroupSearchDNForestMap);
											}
										} else {
											// Without group DNs an entry's own search DN stands in
											// as its group scope.
											addToMap(innerforestName,
													innerSearchDNConfig
															.getSearchDN(),
													tmpGroupSearchDNForestMap);
										}
									}
								}

							}

							// Entries with a null forest name are left with no group scope, so
							// buildCrossAndFSPGroupSearchDN classifies nothing for them.
							searchDNConfig
									.setGroupMembershipSearchDNs(new HashSet<String>(
											tmpGroupSearchDNForestMap
													.get(forestName)));
						}

					} else {
						Set<String> groupScopeForSearchDN = searchDNConfig
								.getGroupMembershipSearchDNs();

						addToGroupScopeForForestMap(forestName,
								groupScopeForSearchDN, tmpGroupSearchDNForestMap);
					}

					buildCrossAndFSPGroupSearchDN(searchDNConfig,
							tmpLocalSearchDNDomainMap);
				}
			} else {
				_log.debug(() -> "Single forest application is configured for: "
						+ getApplication().getName());

				boolean isGroupSearchDNBuild = false;

				Set<String> groupMemberShipDNs = new HashSet<String>();

				for (SearchDNConfig searchDNConfig : searchDNs) {
					if (null == searchDNConfig.getGroupMembershipSearchDNs()) {

						// The union is built once, on the first entry without group DNs, and every
						// such entry gets its own copy of it.
						if (!isGroupSearchDNBuild) {

							_log.debug(() -> "Building group member searchDN ");
							// The union takes each entry's own group DNs when set, otherwise its
							// search DN; for example, entries with search DNs S1 and S2 and no
							// group DNs both end up with the set {S1, S2}.
							for (SearchDNConfig innerSearchDNConfig : searchDNs) {
								if (null != innerSearchDNConfig
										.getGroupMembershipSearchDNs()) {
									groupMemberShipDNs
											.addAll(innerSearchDNConfig
													.getGroupMembershipSearchDNs());
								} else {
									groupMemberShipDNs.add(innerSearchDNConfig
											.getSearchDN());
								}
							}

							isGroupSearchDNBuild = true;

							// The forest map gets a list copy of the union only under the forest
							// of the entry that triggered the build.
							if (null != searchDNConfig.getForestName()) {
								tmpGroupSearchDNForestMap.put(
										searchDNConfig.getForestName(),
										new ArrayList<String>(
												groupMemberShipDNs));
							}

						}

						// Each entry lacking group DNs is handed the single union set built above.
						searchDNConfig
								.setGroupMembershipSearchDNs(groupMemberShipDNs);

					} else {
						if (null != searchDNConfig.getForestName()) {
							Set<String> groupScopeForSearchDN = searchDNConfig
									.getGroupMembershipSearchDNs();

							addToGroupScopeForForestMap(
									searchDNConfig.getForestName(),
									groupScopeForSearchDN,
									tmpGroupSearchDNForestMap);
						}

					}

					buildCrossAndFSPGroupSearchDN(searchDNConfig,
							tmpLocalSearchDNDomainMap);
				}
			}

			// Results are stored under the lowercased object type, replacing any earlier entry for
			// that type.
			localSearchDNDomainMap.put(objectType.toLowerCase(),
					tmpLocalSearchDNDomainMap);
			searchDNForestMap.put(objectType.toLowerCase(),
					tmpSearchDNForestMap);
			groupSearchDNForestMap.put(objectType.toLowerCase(),
					tmpGroupSearchDNForestMap);
		}
	}

	/**
	 * Appends the given DNs to the forest's list, creating the list on first use; callers pass a
	 * non-null set.
	 */
	private void addToGroupScopeForForestMap(String forestName,
			Set<String> groupScopeForSearchDN,
			Map<String, List<String>> groupSearchDNForestMap) {

		List<String> groupMembershipSearchDNs = groupSearchDNForestMap
				.get(forestName);

		if (groupMembershipSearchDNs != null) {

			groupMembershipSearchDNs.addAll(groupScopeForSearchDN);
			groupSearchDNForestMap.put(forestName, groupMembershipSearchDNs);

		} else {
			groupSearchDNForestMap.put(forestName, new ArrayList<String>(
					groupScopeForSearchDN));

		}

	}

	/**
	 * Sorts each group DN by its domain relative to the search DN's domain. The same domain,
	 * ignoring case, goes to the local set. A different configured domain goes to the cross set
	 * when both forests are known and equal, or when either forest is unknown and the DNs differ.
	 * Example: search DN in dc=a,dc=com (forest f1): group in dc=a,dc=com is local, in dc=b,dc=com
	 * of f1 is cross, in a domain of forest f2 is neither and is covered by the FSP set instead.
	 */
	private void buildCrossAndFSPGroupSearchDN(SearchDNConfig searchDNConfig,
			Map<String, List<String>> localSearchDNDomainMap)
			throws ConnectorException {
		if (null != searchDNConfig) {
			Set<String> crossDomain = new HashSet<String>();
			Set<String> localDomain = new HashSet<String>();

			if (null != searchDNConfig.getGroupMembershipSearchDNs()) {

				// With a null domain DN no group DN can be classified, and both sets stay empty.
				String domainDN = searchDNConfig.getDomainDN();

				for (String groupDN : searchDNConfig.getGroupMembershipSearchDNs()) {

					if (null != groupDN) {
						String domain = ADUtil
								.getDomainDNFromSearchDN(ADUtil
										.removeSpacesFromDNWithoutCaseChange(groupDN));
						// A group DN from which no domain can be derived aborts init() with a
						// ConnectorException.
						if (domain == null) {
							_log.warn(() -> "Invalid format for configured GroupMembershipSearchDN: "
									+ groupDN);
							throw new ConnectorException(
									"Invalid GroupMembershipSearchDN configured : "
											+ groupDN);
						}
						if (null != domainDN
								&& !domainDN.equalsIgnoreCase(domain)) {

							_log.debug(() -> "Processing search DN: "
									+ searchDNConfig.getSearchDN()
									+ " for building cross domain and FSP memberships");

							DomainConfig config = getDomainDetailsFromDomainName(domain);

							// Group DNs whose domain is not configured in the application are
							// silently left out of both sets.
							if (null != config) {
								if (null != searchDNConfig.getForestName()
										&& null != config.getForestName()) {
									if (searchDNConfig.getForestName().equalsIgnoreCase(
											config.getForestName())
											&& !searchDNConfig.getDomainDN()
													.equalsIgnoreCase(
															config.getDomainDN())) {
										crossDomain.add(groupDN);
									}
								} else {
									if (null != searchDNConfig.getDomainDN()
											&& null != config.getDomainDN()
											&& !searchDNConfig
													.getDomainDN()
													.equalsIgnoreCase(
															config.getDomainDN())) {
										crossDomain.add(groupDN);
									}
								}
							}
						} else if (null != domainDN
								&& domainDN.equalsIgnoreCase(domain)) {
							localDomain.add(groupDN);
						}
					}
				}

				if (!Util.isEmpty(crossDomain)) {
					_log.debug(() -> {
						String crossDomainSDs = crossDomain
								.stream()
								.filter(s -> Util
										.isNotNullOrEmpty(s))
								.collect(
										Collectors.joining(","));
						return "Cross domain search DNs configured are: "
								+ crossDomainSDs;
					});
				}

				if (!Util.isEmpty(localDomain)) {
					_log.debug(() -> {
						String localDomainSDs = localDomain
								.stream()
								.filter(s -> Util
										.isNotNullOrEmpty(s))
								.collect(
										Collectors.joining(","));
						return "Local domain search DNs configured are: "
								+ localDomainSDs;
					});
				}

			}

			// The FSP domains are set even when the entry has no group scope.
			searchDNConfig.setFSPMembershipSearchDNs(getDomainForFSP(searchDNConfig
					.getForestName()));

			searchDNConfig.setCrossGroupMembershipSearchDNs(crossDomain);

			// Keyed by the search DN's domain; a later search DN in the same domain replaces the
			// earlier entry.
			if (null != searchDNConfig.getDomainDN()) {
				localSearchDNDomainMap.put(searchDNConfig.getDomainDN(),
						new ArrayList<String>(localDomain));
			}
			searchDNConfig.setLocalMembershipSearchDNs(localDomain);

		}
	}

	/**
	 * Collects the domain DN of every configured domain whose forest is set and differs from
	 * forestName. Resource forest domains are then removed unless supportFSPsFromResourceForest is
	 * true. Example: f1 has a, f2 has b, resource forest r has c; for f1 the result is {b, c},
	 * reduced to {b} when the flag is false. A null forestName yields an empty set.
	 */
	public Set<String> getDomainForFSP(String forestName) {
		Set<String> fspDN = new HashSet<String>();

		if (null != forestName) {
			List<DomainConfig> configs = getDomainList();
			if (null != configs) {
				for (DomainConfig domainConfig : configs) {
					if (null != domainConfig.getForestName()
							&& !forestName.equalsIgnoreCase(domainConfig
									.getForestName())) {
						fspDN.add(domainConfig.getDomainDN());
					}
				}
			}

			Map<String, List<DomainConfig>> resourceForestMap = getResourceforestDomainMap();

			if (!Util.isEmpty(resourceForestMap)
					&& !_application
							.getBooleanAttributeValue("supportFSPsFromResourceForest")) {

				for (String rForestName : resourceForestMap.keySet()) {
					List<DomainConfig> dConfigList = resourceForestMap
							.get(rForestName);

					for (DomainConfig domainConfig : dConfigList) {
						if (Util.isNotNullOrEmpty(domainConfig
								.getDomainDN())) {
							fspDN.remove(domainConfig
									.getDomainDN());
						}
					}
				}

			}
		}

		if (!Util.isEmpty(fspDN)) {

			_log.debug(() -> {
				String fspDNList = fspDN.stream()
						.filter(s -> Util.isNotNullOrEmpty(s))
						.collect(Collectors.joining(","));
				return "Cross Forest domains calculated for forest: "
						+ forestName + " are: " + fspDNList;
			});

		}

		return fspDN;
	}

	/**
	 * Appends to the list under the forest name, creating the list on first use.
	 */
	private void addToMap(String forestName, SearchDNConfig searchDNConfig,
			Map<String, List<SearchDNConfig>> searchDNForestMap) {
		if (searchDNForestMap.containsKey(forestName)) {
			List<SearchDNConfig> configs = searchDNForestMap.get(forestName);
			configs.add(searchDNConfig);
			searchDNForestMap.put(forestName, configs);
		} else {
			List<SearchDNConfig> configs = new ArrayList<SearchDNConfig>();
			configs.add(searchDNConfig);
			searchDNForestMap.put(forestName, configs);
		}
	}

	/**
	 * Same append-or-create behaviour as the overload above, for group DN strings.
	 */
	private void addToMap(String forestName, String groupSearchDN,
			Map<String, List<String>> groupSearchDNForestMap) {
		if (groupSearchDNForestMap.containsKey(forestName)) {
			List<String> configs = groupSearchDNForestMap.get(forestName);
			configs.add(groupSearchDN);
			groupSearchDNForestMap.put(forestName, configs);
		} else {
			List<String> configs = new ArrayList<String>();
			configs.add(groupSearchDN);
			groupSearchDNForestMap.put(forestName, configs);
		}
	}

	/**
	 * Reads search DNs in one of two shapes: a list of maps under searchDNKey, or a single legacy
	 * searchDN value with related flat attributes. Missing per-entry values are filled from
	 * application defaults, and the domain DN and forest are derived. It returns null only when
	 * there is no application, otherwise a list that may be empty; an unparsable search DN or one
	 * with no configured domain throws ConnectorException.
	 */
	private List<SearchDNConfig> readSearchDN(String objectType,
			String searchDNKey) throws ConnectorException {
		List<SearchDNConfig> searchDNs = null;

		if (null != _application) {

			searchDNs = new ArrayList<SearchDNConfig>();

			_log.debug(() -> "Initializing searchDNs for: "
					+ objectType
					+ ", for the application: "
					+ getApplication().getName());

			List<Map<String, Object>> searchDN = (List<Map<String, Object>>) getSchemaConfig(
					objectType, searchDNKey);

			if (null != searchDN && !searchDN.isEmpty()) {

				for (Object options : searchDN) {
					// Entries with a missing or empty searchDN are skipped with a warning rather
					// than failing the whole read.
					if (Util.isNullOrEmpty((String) ((Map) options)
							.get("searchDN"))) {
						_log.warn(() ->"Empty search DN configured for "
								+ objectType
								+ ", in application: "
								+ getApplication().getName());
						continue;
					}

					SearchDNConfig searchDNConfig = new SearchDNConfig(
							(Map) options);

					// Primary group search DN falls back to the application-level value, then to
					// the entry's own search DN.
					if (null == searchDNConfig.getPrimaryGroupSearchDN()) {
						if (null != _application
								.getAttributeValue("primaryGroupSearchDN")) {
							searchDNConfig
									.setPrimaryGroupSearchDN(ADUtil
											.removeSpacesFromDNWithoutCaseChange((String) _application
													.getAttributeValue("primaryGroupSearchDN")));
						} else {
							searchDNConfig
									.setPrimaryGroupSearchDN(ADUtil
											.removeSpacesFromDNWithoutCaseChange(searchDNConfig
													.getSearchDN()));
						}
					}

					if (null == searchDNConfig.getIterateSearchFilter()) {
						Object filter = getSchemaConfig(objectType,
								"iterateSearchFilter");

						if (null != filter) {
							searchDNConfig.setIterateSearchFilter(Util
									.otos(filter));
						}
					}

					// Add the object type to the group iterate filter.
					if ("group".equalsIgnoreCase(objectType)) {
						searchDNConfig
								.setIterateSearchFilter(ADUtil.appendObjectTypeToLDAPFilter(
										searchDNConfig
												.getIterateSearchFilter(),
										objectType));
					}

					// The application-wide value is split on ";", for example
					// "ou=a,dc=x;ou=b,dc=x" becomes a set of two DNs, with no space removal
					// applied here.
					if (null == searchDNConfig
							.getGroupMembershipSearchDNs()) {
						if (null != _application
								.getAttributeValue("groupMemberSearchDN")) {
							searchDNConfig
									.setGroupMembershipSearchDNs(new HashSet<String>(
											Arrays.asList(((String) _application
													.getAttributeValue(
															"groupMemberSearchDN")).split(";"))));

						}
					}

					if (null != searchDNConfig.getSearchDN()) {

						String DomainDN = ADUtil
								.getDomainDNFromSearchDN(searchDNConfig
										.getSearchDN());

						if (null == DomainDN) {
							_log.warn(() ->"Invalid format for the configured search DN: "
									+ searchDNConfig.getSearchDN()
									+ ", application: "
									+ getApplication().getName());

							throw new ConnectorException(
									"Invalid searchDN  : "
											+ searchDNConfig.getSearchDN());
						}
						// Stored lowercased and space-stripped; buildCrossAndFSPGroupSearchDN
						// compares it with each group DN's domain.
						searchDNConfig.setDomainDN(ADUtil
								.removeSpacesFromDN(DomainDN)
								.toLowerCase());

						// The domain lookup uses the unnormalized DN;
						// getDomainDetailsFromDomainName strips spaces and ignores case itself.
						DomainConfig domain = getDomainDetailsFromDomainName(DomainDN);
						if (null != domain) {
							searchDNConfig.setForestName(domain
									.getForestName());

						} else {
							_log.warn(() ->"Invalid search DN configured having no corresponding domain definition in the application, search DN "
									+ searchDNConfig.getSearchDN()
									+ ", application: "
									+ getApplication().getName());

							throw new ConnectorException(
									"No domain is defined for searchDN  : "
											+ searchDNConfig.getSearchDN());

						}
					}

					_log.debug(() ->"Processed SearchDN entry: "
							+ searchDNConfig.toString());

					searchDNs.add(searchDNConfig);
				}
			} else if (null != getSchemaConfig(objectType, "searchDN")) {

				SearchDNConfig searchDNConfig = new SearchDNConfig();

				searchDNConfig
						.setSearchDN(ADUtil
								.removeSpacesFromDNWithoutCaseChange(Util
										.otos(getSchemaConfig(objectType,
												"searchDN"))));

				if (null != getSchemaConfig(objectType,
						"iterateSearchFilter")) {

					String iterateSearchFilter = Util
							.otos(getSchemaConfig(objectType,
									"iterateSearchFilter"));

					// The object type is appended to the group filter only when the filter is
					// non-empty; an empty filter is stored as is.
					if (!Util.isEmpty(iterateSearchFilter)) {
						// Add the object type to the group iterate filter.
						if ("group".equalsIgnoreCase(objectType)) {
							iterateSearchFilter = ADUtil
									.appendObjectTypeToLDAPFilter(
											iterateSearchFilter, objectType);
						}
					}

					searchDNConfig.setIterateSearchFilter(iterateSearchFilter);
				}

				if (null != _application
						.getAttributeValue("primaryGroupSearchDN")) {
					searchDNConfig.setPrimaryGroupSearchDN(ADUtil
							.removeSpacesFromDNWithoutCaseChange(Util
									.otos(_application
											.getAttributeValue("primaryGroupSearchDN"))));
				} else {
					// In older application configurations if
					// primaryGroupSearchDN is not configured, one
					// can look for primary groups
					// under the search DN.
					searchDNConfig.setPrimaryGroupSearchDN(searchDNConfig
							.getSearchDN());
				}

				if (null != getSchemaConfig(objectType, "searchScope")) {
					searchDNConfig.setSearchScope(Util
							.otos(getSchemaConfig(objectType,
									"searchScope")));
				}

				if (null != _application
						.getAttributeValue("groupMemberSearchDN")) {
					// Both a split set and the whole space-stripped string are stored for the
					// legacy group member search DN.
					searchDNConfig
							.setGroupMembershipSearchDNs(new HashSet<String>(
									Arrays.asList(Util
											.otos(_application
													.getAttributeValue("groupMemberSearchDN")).split(
													";"))));
					searchDNConfig
							.setGroupMembershipSearchDN(ADUtil.removeSpacesFromDNWithoutCaseChange((_application
									.getStringAttributeValue("groupMemberSearchDN"))));
				}

				searchDNConfig
						.setGroupMemberFilterString(Util.otos(_application
								.getAttributeValue("groupMemberFilterString")));

				// Here the domain DN is stored as derived, without lowercasing, and no forest name
				// is assigned.
				if (null != searchDNConfig.getSearchDN()) {
						String DomainDN = ADUtil
								.getDomainDNFromSearchDN(searchDNConfig
										.getSearchDN());
						if (null == DomainDN) {

							_log.warn(() ->"Invalid format for the configured search DN: "
									+ searchDNConfig.getSearchDN()
									+ ", application: "
									+ getApplication().getName());
							throw new ConnectorException(
									"Invalid searchDN  : "
											+ searchDNConfig.getSearchDN());
						}
						searchDNConfig.setDomainDN(DomainDN);
				}

				_log.debug(() ->"Processed SearchDN entry, using older application configration: "
						+ searchDNConfig.toString());

				searchDNs.add(searchDNConfig);
			}
		}

		if (!Util.isEmpty(searchDNs)) {
			_log.info(() ->"SearchDNs are defined for: "
					+ objectType
					+ ", in the application: "
					+ getApplication().getName());
		}

		return searchDNs;
	}

	/**
	 * Lookup order for a setting: "type.name", then "typename", then the bare name. For example,
	 * ("group", "searchDN") tries "group.searchDN", "groupsearchDN", then "searchDN". Contact and
	 * gMSA stop after the second try, so they never inherit account-level bare settings.
	 */
	public Object getSchemaConfig(String objectType, String name) {
		Object value = null;
		String dotKeyName = objectType + "." + name;
		value = _application.getAttributeValue(dotKeyName);
		if (value == null) {
			String keyName = objectType + name;
			value = _application.getAttributeValue(keyName);
		}
		if (value == null && !"contact".equalsIgnoreCase(objectType)
				&& !"gmsa".equalsIgnoreCase(objectType)) {
			value = _application.getAttributeValue(name);
		}
		return value;
	}

	/**
	 * Groups domains by forest name exactly as configured, using the parameter rather than the
	 * field; domains with an empty forest name are logged and left out.
	 */
	private Map<String, List<DomainConfig>> buildForestDomainMap(
			List<DomainConfig> _domainList) {
		Map<String, List<DomainConfig>> forestDomain = new HashMap<String, List<DomainConfig>>();

		for (DomainConfig domainConfig : _domainList) {
			if (Util.isNotNullOrEmpty(domainConfig.getForestName())) {
				if (forestDomain.containsKey(domainConfig.getForestName())) {
					List<DomainConfig> domainListTemp = forestDomain
							.get(domainConfig.getForestName());
					domainListTemp.add(domainConfig);
					forestDomain.put(domainConfig.getForestName(),
							domainListTemp);
				} else {
					List<DomainConfig> domainListTemp = new ArrayList<DomainConfig>();
					domainListTemp.add(domainConfig);
					forestDomain.put(domainConfig.getForestName(),
							domainListTemp);
				}
			} else {
				_log.warn(() -> "Forest is not defined for the domain "
						+ domainConfig.getDomainDN());
			}
		}
		return forestDomain;
	}

	/**
	 * Builds the domain list and refills _domainDNToDomainConfigMap. Entries without a domain DN
	 * are skipped. A missing user is taken, with its password, from the named forest; a named but
	 * unknown forest throws ConnectorException. The legacy branch builds one domain from
	 * application-level attributes. Returns null only when there is no application.
	 */
	private List<DomainConfig> readDomainDetails()
			throws ConnectorException {

		_log.debug(() -> "Initializing domain details for the application: "
				+ getApplication().getName());

		List<DomainConfig> domainConfigList = null;

		if (null != _application) {
			DomainConfig domainConfig = null;

			domainConfigList = new ArrayList<DomainConfig>();

			List<String> domains = Util.otol(_application
					.getAttributeValue("domainSettings"));

			_domainDNToDomainConfigMap = new HashMap<String, DomainConfig>();

			if (null != domains && !domains.isEmpty()) {
				for (Object options : domains) {
					domainConfig = new DomainConfig((Map) options,
							_connectorInstance);

					String domainDN = domainConfig.getDomainDN();

					if (Util.isNullOrEmpty(domainConfig.getDomainDN())) {
						_log.warn(() -> "Ignoring a domain configuration found with no domain DN defined.");
						continue;
					}

					if (Util.isNullOrEmpty(domainConfig.getUser())) {
						StringBuilder domainLogBuilder = new StringBuilder();

						domainLogBuilder
						.append("User is not defined for the domainSettings: "
								+ domainDN);

						// With no forest name nothing is borrowed: the domain keeps its empty user
						// and only a debug message is written.
						if (Util.isNotNullOrEmpty(domainConfig
								.getForestName())) {

							ForestConfig forest = getForestFromName(domainConfig
									.getForestName());

							if (null != forest) {
								domainLogBuilder
										.append(", setting credentials from the forest: "
												+ forest);
								domainConfig.setUser(forest.getUserName());
								domainConfig.setPassword(forest
										.getPassword());

							} else {
								_log.warn(() ->"Necessary parameters, userName or password not provided for the domain: "
										+ domainDN);
								throw new ConnectorException(
										"Please provide user name and password for domain");
							}

						}
						final StringBuilder domainLogBuilderFinal = domainLogBuilder;
						_log.debug(() -> domainLogBuilderFinal.toString());
					}



					// Checks the raw entry map so that an explicit false in the entry is kept and
					// only an absent key falls back to the application-level useSSL.
					if (null == ((Map) options).get("useSSL")) {

						_log.debug(() -> "Setting ssl attribute for domain: "
								+ domainDN + " from application level");

						domainConfig.setUseSSL(Util.otob(_application
								.getAttributeValue("useSSL")));

					}

					_domainDNToDomainConfigMap.put(
							domainConfig.getDomainDN(), domainConfig);

					domainConfigList.add(domainConfig);

				}

			} else {
				domainConfig = new DomainConfig(_connectorInstance);

				String domainDN = domainConfig.getDomainDN();

				_log.warn(() -> "Creating domainConfig for old application for: "
						+ domainDN);

				domainConfig.setUser(Util.otos(_application
						.getAttributeValue("user")));
				domainConfig.setPassword(Util.otos(_application
						.getAttributeValue("password")));
				domainConfig.setDomainDN(Util.otos(_application
						.getAttributeValue("domainDN")));

				// Domain DN fallback chain: the domainDN attribute, then the account searchDN
				// value, then the first account searchDNs entry that has a searchDN.
				if (null == domainConfig.getDomainDN()) {
					String searchDN = Util.otos(getSchemaConfig("account",
							"searchDN"));
					if (null != searchDN) {
						domainConfig.setDomainDN(ADUtil
								.getDomainDNFromSearchDN(searchDN));
					} else {
						List<Map<String, Object>> searchDNs = (List<Map<String, Object>>) getSchemaConfig(
								"account", "searchDNs");

						if (null != searchDNs) {
							for (Map<String, Object> setting : searchDNs) {
								if (null != setting.get("searchDN")) {
									domainConfig
											.setDomainDN(ADUtil
													.getDomainDNFromSearchDN((String) setting
															.get("searchDN")));
									break;
								}
							}
						}
					}
				}
				// Normalized to lowercase without spaces so map lookups through
				// getDomainConfigFromDomainDN match.
				if (null != domainConfig.getDomainDN()) {
					domainConfig.setDomainDN(ADUtil.removeSpacesFromDN(
							domainConfig.getDomainDN()).toLowerCase());
				}

				domainConfig.setUseServerless(Util.otob(_application
						.getAttributeValue("useServerless")));
				domainConfig.setUseSSL(Util.otob(_application
						.getAttributeValue("useSSL")));
				domainConfig.setAuthType(Util.otos(_application
						.getAttributeValue("authorizationType")));
				domainConfig.setPort(Util.otos(_application
						.getAttributeValue("port")));
				domainConfig.setServerList(Util.otol(_application
						.getAttributeValue("host")));

				_domainDNToDomainConfigMap.put(
						domainConfig.getDomainDN(), domainConfig);

				domainConfigList.add(domainConfig);
			}
		}

		return domainConfigList;
	}

	/**
	 * Creates one ForestConfig per forestSettings entry without validating it; returns null when
	 * the attribute is missing or empty.
	 */
	private List<ForestConfig> readForestDetails()
			throws ConnectorException {

		_log.debug(() -> "Initializing the forest details for application: "
				+ getApplication().getName());

		List<ForestConfig> forestConfigList = null;

		if (null != _application) {

			List forests = (List) _application
					.getAttributeValue("forestSettings");

			if (null != forests && !forests.isEmpty()) {
				forestConfigList = new ArrayList<ForestConfig>();

				for (Object options : forests) {
					forestConfigList.add(new ForestConfig((Map) options,
							_connectorInstance));

				}

			} else {
				_log.info(() ->"ForestSetting is not defined for application: "
						+ getApplication().getName());
			}
		}
		return forestConfigList;
	}

	/**
	 * Returns the first forest whose name matches ignoring case; a null name or an unknown forest
	 * gives null.
	 */
	public ForestConfig getForestFromName(String forestName) {

		if (null != _forestList) {
			for (ForestConfig forest : _forestList) {
				if (forest.getForestName().equalsIgnoreCase(forestName)) {
					_log.debug(() -> "forestSetting found for the forest."
							+ forestName);
					return forest;
				}

			}
		}
		_log.debug(() -> " Forest List was null");
		return null;
	}

	/**
	 * Searches only the account search DNs, matching the whole DN ignoring case with no space
	 * normalization.
	 */
	public SearchDNConfig getSearchDNConfigFromName(String searchDN) {
		if (null != _searchDN) {
			for (SearchDNConfig searchDNObject : _searchDN) {
				if (searchDNObject.getSearchDN().equalsIgnoreCase(searchDN)) {
					_log.debug(() -> "searchDN settings found for "
							+ searchDN);
					return searchDNObject;
				}

			}
		}
		_log.debug(() -> "searchDNs list is empty");
		return null;
	}

	/**
	 * The input is lowercased and stripped of spaces before the map lookup; a null input is looked
	 * up as is.
	 */
	public DomainConfig getDomainConfigFromDomainDN(String domainDN) {
		if (null != domainDN) {
			domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
		}

		if (null != _domainDNToDomainConfigMap) {
			return _domainDNToDomainConfigMap.get(domainDN);
		}
		_log.debug(() -> " DomainConfigMap was null");
		return null;
	}

	/**
	 * A group schema gets the group search DNs; any other schema, including null, gets the account
	 * list, so contact and gMSA lists are never returned here.
	 */
	public List<SearchDNConfig> getSchemaConfig(Schema schema) {

		if (schema != null) {
			if ("group".equalsIgnoreCase(schema.getObjectType())) {
				_log.debug(() -> " Got list of group searchDN");
				return _groupSearchDN;
			}
		} else {
			_log.debug(() -> " Schema was null");
		}
		_log.debug(() -> " Got list of account searchDN");
		return _searchDN;
	}

	/**
	 * Returns the first domain whose DN equals domainName after both pass through
	 * removeSpacesFromDNWithoutCaseChange, ignoring case; null when none matches or there is no
	 * list.
	 */
	public DomainConfig getDomainDetailsFromDomainName(String domainName) {
		if (_domainList != null) {
			for (DomainConfig domainConfig : _domainList) {
				if (null != domainConfig
						&& ADUtil
								.removeSpacesFromDNWithoutCaseChange(domainName)
								.equalsIgnoreCase(
										ADUtil.removeSpacesFromDNWithoutCaseChange(domainConfig.getDomainDN()))) {
					_log.debug(() -> " Domain found in domain list for domain name : "
							+ domainName);
					return domainConfig;
				}
			}
			_log.debug(() -> " Domain was not found in domain list for domain name : "
					+ domainName);
		}

		_log.debug(() -> " Domain list was null");
		return null;
	}

	/**
	 * Looks up the lowercased forest name; null for a null name or before init().
	 */
	public List<DomainConfig> getDomainListFromForestName(String forestName) {
		if (null != _forestDomainMap) {
			if (null != forestName) {
				return _forestDomainMap.get(forestName.toLowerCase());
			}
			_log.debug(() -> "Forest name was null");
		}

		_log.debug(() -> " Forest to domain list map was null ");
		return null;
	}

	/**
	 * Both the object type and the forest name are lowercased for the lookup; null when either is
	 * null or that type was never built.
	 */
	public List<String> getGroupSearchDnForForest(String objectType,
			String forestName) {
		if (null != objectType && null != _groupSearchDNForestMap && _groupSearchDNForestMap.get(objectType.toLowerCase())!=null) {
			if (null != forestName) {
				return _groupSearchDNForestMap.get(objectType.toLowerCase()).get(forestName.toLowerCase());
			}
			_log.debug(() -> "Forest name was null");
		}

		_log.debug(() -> " Forest to groupmemberSearchDNs list map was null ");
		return null;
	}

	/**
	 * Lowercases the object type and domain name; null when either is null or the type has no
	 * entry.
	 */
	public List<String> getLocalGroupSearchDnForDomain(String objectType,
			String domainName) {

		if (null != objectType && null != _localSearchDNDomainMap && _localSearchDNDomainMap.get(objectType.toLowerCase())!=null) {
			if (null != domainName) {
				return _localSearchDNDomainMap.get(objectType.toLowerCase()).get(domainName.toLowerCase());
			}
			_log.debug(() -> " domainName is null");
		}

		_log.debug(() -> " Local searchDns to Domain map  was null");
		return null;
	}

	/**
	 * given a searchDN determines its forest
	 */
	public String getForestNameFromSearchDN(String searchDN) {
		// Null when no domain can be derived from the search DN or that domain is not configured.
		String forestName = null;
		String domainName = ADUtil.getDomainDNFromSearchDN(searchDN);
		if (Util.isNotNullOrEmpty(domainName)) {
			DomainConfig dc = getDomainDetailsFromDomainName(domainName);
			if (dc != null) {
				forestName = dc.getForestName();
			}
		}
		return forestName;
	}

	/**
	 * Creates one ExchangeConfig per exchangeSettings entry; returns null when the attribute is
	 * missing or empty.
	 */
	private List<ExchangeConfig> readExchangeDetails()
			throws ConnectorException {

		List<ExchangeConfig> exchangeConfigList = null;

		if (null != _application) {
			_log.debug(() ->"Reading exchange details for resource forest configuration "
							+ "for application: "
							+ getApplication().getName());

			List exchangeSettings = (List) _application
					.getAttributeValue("exchangeSettings");

			if (null != exchangeSettings) {
				if (!exchangeSettings.isEmpty()) {
					exchangeConfigList = new ArrayList<ExchangeConfig>();

					for (Object options : exchangeSettings) {

						exchangeConfigList
								.add(new ExchangeConfig((Map) options,
										_connectorInstance));
					}
				}
			}
		}

		return exchangeConfigList;
	}

	/**
	 * this function returns a map of forests and their corresponding domains
	 * which are configured to be resource forests and domains
	 */

	private Map<String, List<DomainConfig>> buildResourceForestDomainMap() {

		// Collects the names of forests flagged as resource forests, copies their domain lists
		// from the forest-domain map, and records each domain with a non-empty DN in
		// _resourceForestDomains. Matching uses HashMap keys, so a forest is picked up only when
		// forestSettings and the domain entries spell its name identically.
		Map<String, List<DomainConfig>> resourceForestDomainMap = new HashMap<String, List<DomainConfig>>();

		List<ForestConfig> forestList = getForestList();
		List<String> resourceForestList = new ArrayList<String>();

		for (ForestConfig forestObj : Util.safeIterable(forestList)) {
			if (forestObj.isResourceForest()) {
				resourceForestList.add(forestObj.getForestName());
			}
		}
		if (!Util.isEmpty(resourceForestList)) {
			Map<String, List<DomainConfig>> forestDomainMap = getForestDomainMap();

			if (!Util.isEmpty(forestDomainMap)) {

				for (String forestName : resourceForestList) {

					if (forestDomainMap.containsKey(forestName)) {
						List<DomainConfig> domainConfList = forestDomainMap
								.get(forestName);
						if (!Util.isEmpty(domainConfList)) {
							resourceForestDomainMap.put(forestName,
									domainConfList);

							// Created on first use only, so it stays null when no resource forest
							// has domains.
							if (_resourceForestDomains == null) {
								_resourceForestDomains = new HashMap<String, DomainConfig>();
							}

							for (DomainConfig dc : domainConfList) {
								String domainDN = dc.getDomainDN();
								if (Util.isNotNullOrEmpty(domainDN)) {
									_resourceForestDomains.put(domainDN,
											dc);
								}
							}
						}
					}
				}
			}
		}

		return resourceForestDomainMap;
	}

	/**
	 * Uses the name as given, without lowercasing, and needs init() to have built the map.
	 */
	public List<DomainConfig> getDomainsFromForest(String forestName) {
		List<DomainConfig> domainList = _forestDomainMap.get(forestName);
		return domainList;
	}

	public List<ForestConfig> getForestList() {
		return _forestList;
	}

	public void setForestList(List<ForestConfig> forestList) {
		_forestList = forestList;
	}

	public List<DomainConfig> getDomainList() {
		return _domainList;
	}

	public void setDomainList(List<DomainConfig> domainList) {
		_domainList = domainList;
	}

	public Map<String, List<DomainConfig>> getForestDomainMap() {
		return _forestDomainMap;
	}

	public void setForestDomainMap(
			Map<String, List<DomainConfig>> forestDomainMap) {
		_forestDomainMap = forestDomainMap;
	}

	public Map<String, List<DomainConfig>> getResourceforestDomainMap() {
		return _resourceForestDomainMap;
	}

	public void setResourceforestDomainMap(
			Map<String, List<DomainConfig>> resourceForestDomainMap) {
		_resourceForestDomainMap = resourceForestDomainMap;
	}

	public Map<String, DomainConfig> getResourceForestDomains() {
		return _resourceForestDomains;
	}

	public void setResourceForestDomains(
			Map<String, DomainConfig> resourceForestDomains) {
		_resourceForestDomains = resourceForestDomains;
	}

	public List<ExchangeConfig> getExchangeConfigList() {
		return _exchangeConfigList;
	}

	public void setExchangeConfigList(
			List<ExchangeConfig> _exchangeConfigMap) {
		this._exchangeConfigList = _exchangeConfigMap;
	}

	public List<SearchDNConfig> getSearchDN() {
		return _searchDN;
	}

	public void setSearchDN(List<SearchDNConfig> searchDN) {
		_searchDN = searchDN;
	}

	public List<SearchDNConfig> getGroupSearchDN() {
		return _groupSearchDN;
	}

	public void setGroupSearchDN(List<SearchDNConfig> groupSearchDN) {
		_groupSearchDN = groupSearchDN;
	}

	public List<SearchDNConfig> getContactSearchDN() {
		return _contactSearchDN;
	}

	public void setContactSearchDN(List<SearchDNConfig> contactSearchDN) {
		_contactSearchDN = contactSearchDN;
	}

	public Application getApplication() {
		return _application;
	}

	public void setApplication(Application application) {
		this._application = application;
	}

	public ADLDAPConnector getConnectorInstance() {
		return _connectorInstance;
	}

	/**
	 * @return the gMSA search DNs
	 */
	public List<SearchDNConfig> getMSASearchDN() {
		return _gMSASearchDN;
	}

	/**
	 * @param _msagmsaSearchDN
	 *            the gMSA search DNs to set
	 */
	public void setgMSASearchDN(List<SearchDNConfig> _msagmsaSearchDN) {
		this._gMSASearchDN = _msagmsaSearchDN;
	}


	public boolean shouldManageSMBForUsers() {
			// Value fixed by initConfigForSMB during init(); false before that.
			return shouldManageSMBForUsers;
	}

	/**
	 * True only for the object type "sharedMailbox", trimmed and ignoring case, while aggregation
	 * is on. For example, " SharedMailbox " gives true unless an IdentityNow connector has the SMB
	 * toggle off, and "account" always gives false.
	 */
	public boolean shouldAggregateSMBObject(String objectType) {
		if (Util.isNotNullOrEmpty(objectType) && "sharedMailbox".equalsIgnoreCase(objectType.trim()) && shouldAggregateSMBObject) {
			return true;
		}

		return false;

	}

}
