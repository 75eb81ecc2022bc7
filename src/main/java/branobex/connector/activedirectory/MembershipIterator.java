package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;
import branobex.connector.RPCService;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Base class for iterators that walk membership searches.
 */
public abstract class MembershipIterator {

	protected Collection<MembershipSearch> _groupMembershipSearches;
	protected Schema _schema;
	protected ADLDAPConnector _connectorInstance;
	protected Map<String, LdapContext> _domainSettingContextMap;
	protected AbstractObjectIterator<ResourceObject> _iterator;
	protected String _baseDN;
	protected RPCService _rpcService;

	protected ConnectorLogger _log;

	/**
	 * Constructor
	 * @param connectorInstance reference to connector instance from which iterator is invoked
	 * @param iterator
	 * @param schema
	 */
	public MembershipIterator(ADLDAPConnector connectorInstance, AbstractObjectIterator<ResourceObject> iterator, Schema schema, Collection<MembershipSearch> searches) {
		_log = ConnectorLogger.getLogger(MembershipIterator.class);
		_iterator = iterator;
		_groupMembershipSearches = searches;
		_connectorInstance = connectorInstance;
		_schema = schema;
	}

    /**
     * Constructor for RPC iteration
     * @param connectorInstance
     * @param iterator
     * @param schema
     * @param singleSearch
     * @param rpcService
     */
    public MembershipIterator(ADLDAPConnector connectorInstance, AbstractObjectIterator<ResourceObject> iterator, Schema schema, MembershipSearch singleSearch, RPCService rpcService) {
		_log = ConnectorLogger.getLogger(MembershipIterator.class);
		_iterator = iterator;
        // The single RPC search is wrapped in a list so the same loop serves both constructors.
        this._groupMembershipSearches = new ArrayList<MembershipSearch>();
        this._groupMembershipSearches.add(singleSearch);
        _connectorInstance = connectorInstance;
		_schema = schema;
		_rpcService = rpcService;
	}

    /**
     * Returns LDAP options that we will need for iterating group's distinguished
     * names and included members.
     *
     * @return A map containing the LDAPOptions to be used when searching Groups.
     */
    public static Map<String, Object> createGroupMembershipOptions() {
        // Only DN and member are requested. A new map is built on each call, so callers may change
        // it.
        Map<String, Object> ops = new HashMap<>();
        List<String> attrs = new ArrayList<>();
        attrs.add(ADLDAPConnector.ATTR_DN);
        attrs.add(ADLDAPConnector.ATTR_MEMBER);
        ops.put("attributeNames", attrs);
        return ops;
    }

	/**
	 * Method to determine if the account iterator is for a multidomain environment
	 * @return
	 */
	private boolean isMutliDomain() {
		// Multi-domain is decided only by a non-empty "domainSettings" attribute on the connector.
		List<?> domainDNs =
				(List<?>) _connectorInstance.getAttribute("domainSettings");
		return !Util.isEmpty(domainDNs);
	}

	/**
	 * Get domain context.
	 * @param baseDN
	 * @return
	 * @throws ConnectorException
	 */
	private LdapContext getContext(String baseDN) throws ConnectorException {
		LdapContext ldapContext;
		// With no domainSettings the connector's single connection is used and no validation or
		// extended DN control is applied.
		if (!isMutliDomain()) {
			//regular case, use connect
			ldapContext = _connectorInstance.connect();
		} else {
			try {
				//multi domain case
				//get context from domain setting map
				ldapContext = _connectorInstance.getContextForDN(_domainSettingContextMap, baseDN);
				if (ldapContext == null) {
					String domainDN = ADUtil.lookupDNFromDomainCtxMap(_domainSettingContextMap, baseDN);
					throw new ConnectorException("Unable to get context for searchDN: " + _baseDN
							+ (Util.isEmpty(domainDN)
							? "The searchDN " + _baseDN + " does not have domain defined in domainSettings" : ""));
				}

				// A stale or failed cached context is replaced by a fresh one for this DN instead
				// of failing the search.
				if (!ConnectionManager.validateLDAPContext(ldapContext, baseDN)) {
					_log.warn(() -> "Failed Validation for context of domain: " + baseDN);
					ldapContext = _connectorInstance.createContextForDN(baseDN, _rpcService);
					// Keyed by the base DN with spaces removed, so the replacement context is
					// found by later lookups of the same domain whatever the spacing of the DN.
					_domainSettingContextMap.put(ADUtil.removeSpacesFromDN(baseDN), ldapContext);
					_log.debug(() -> "New context created for domain: " + baseDN);
				}

				if (null != ldapContext) {
					_log.debug(() -> "Adding extendedDN control to the ldapContext to get DN values in extended format");
					// The extended DN control is added only when a group schema exists and uses
					// GUID as native identity, so member values come back in extended format.
					if (this._connectorInstance.getApplication().getSchema("group") != null && ADUtil.isNativeIdentityGUID(_connectorInstance.getSchema("group"))) {
						List<Control> extendedControls = new ArrayList<>();
						Control extendedDNControl = ExtendedDN.getExtendedDNControl();
						extendedControls.add(extendedDNControl);
						ADUtil.addControlsToTheLDAPContext(ldapContext, extendedControls);
					}
				}

			} catch (Exception e) {
				_log.error(() -> _connectorInstance.get_requestID() + " Exception occured in getContext(): ", e);
				throw new ConnectorException(e.getMessage());
			}

		}
		return ldapContext;
	}

	protected boolean hasNext() {
		return _iterator.hasNext();
	}

	protected ResourceObject next() {
		return (ResourceObject) _iterator.next();
	}

	protected Integer get_requestID() {
		return _connectorInstance.get_requestID();
	}

	/**
	 * Initialize Domain Context Map for the given Search DN, for non RPC Execution
	 * @param domainDN
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	protected void initializeDomainContextMap(String domainDN) throws ConnectorException, GeneralException {
		initializeDomainContextMap(domainDN, null);
	}

	/**
	 * Initialize Domain Context Map for the given Search DN and RPC Service if RPC execution
	 * @param domainDN
	 * @param rpcService
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	protected void initializeDomainContextMap(String domainDN, RPCService rpcService) throws ConnectorException, GeneralException {
		if (isMutliDomain()) {
			_domainSettingContextMap = _connectorInstance.createDomainCtxMapFromDomainSetting(true, domainDN, rpcService);
		}
	}

	/**
	 * Hook for subclasses. By default the base DN is searched as given.
	 */
	protected String getContainerName(String baseDn) {
		return baseDn;
	}

    /**
     * Implement any actions to be done per membership search, like creating filterString
     * @param search
     * @return
     * @throws ConnectorException
     */
	protected abstract String getFilterString(MembershipSearch search) throws ConnectorException;

    /**
     * Based on the Schema and options passed, return the searchControls
     * @param schema - object type of the schema
     * @param options
     * @return
     * @throws ConnectorException
     */
	protected abstract SearchControls getSearchControls(String schema, Map<String, Object> options) throws ConnectorException;


	protected void ldapIteratorInit() throws ConnectorException {
		try {
			_log.debug(() -> get_requestID() + " Initializing GroupMembershipIterator object.");
            // Container iterators can only be pushed onto an LDAPIterator, so other types are
            // rejected before any search is processed.
            if (!(_iterator instanceof LDAPConnector.LDAPIterator)) {
                throw new ConnectorException("Invalid Iterator type, Excepted " + LDAPConnector.LDAPIterator.class +
                        " got " + _iterator.getClass());
            }
            LDAPConnector.LDAPIterator typedcastedIterator = (LDAPConnector.LDAPIterator) _iterator;

            for (MembershipSearch search : Util.iterate(_groupMembershipSearches)) {
                String filterString = getFilterString(search);
                // Overwritten per search, so after the loop it holds the last search's base DN.
                this._baseDN = search.getBaseDN();
                // The map is built once, from the domain of the first search's base DN, and reused
                // for later searches. In the single-domain case it stays null and this call does
                // nothing on each pass.
                if (this._domainSettingContextMap == null) {
                    // initialize domain ctx Map for the given domainDN
                    initializeDomainContextMap(_connectorInstance.getDomainDNFromSearchDN(this._baseDN), _rpcService);
                }
                SearchControls ctls = getSearchControls(_schema.getObjectType(), createGroupMembershipOptions());
                LdapContext ctx = getContext(this._baseDN);
                if (ctx != null) {
                    //Create a dedicated ContainerIterator and push it to the top of stack
                    //so that it gets drained prior to rest of iterators
                    LDAPConnector.ContainerIterator containerIter =
                            _connectorInstance.new ContainerIterator (_schema, ctx, getContainerName(this._baseDN) , filterString, ctls);
                    // Pushed onto the stack so each container is drained before the iterators
                    // already there.
                    typedcastedIterator.getIterators().push(containerIter);
                    _log.debug(() -> get_requestID() + " Inserted Containeriterator object for " + _baseDN +
                            ";filter:" + filterString);
                } else {
                    _log.debug(() -> get_requestID() + " Could not create LDAPContext for: " + _baseDN);
                }
            }

			// If no search produced a context, the iteration fails rather than returning nothing.
			if (typedcastedIterator.getIterators().empty()) {
				_log.warn(() -> get_requestID() + " No containers specified to iterate.");
				throw new GeneralException("No containers specified to iterate.");
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	public abstract void preloadMembership(boolean includeCarryForward) throws ConnectorException;

	public abstract void init() throws ConnectorException;


	public void close() {
		this._iterator.close();
		this._connectorInstance.closeContextForDomains(_domainSettingContextMap);
		//Initiate RPC termination
		if (get_requestID() != null) {
			this._connectorInstance.initiateRPCToDisposeShell();
		}

	}



}
