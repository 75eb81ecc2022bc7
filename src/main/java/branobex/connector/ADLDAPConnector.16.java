package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADApplicationConfig;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.AuthenticationSearchResult;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.connector.activedirectory.ForestConfig;
import branobex.connector.activedirectory.ForestUtil;
import branobex.connector.activedirectory.ResourceForestUtil;
import branobex.object.Application;
import branobex.tools.GeneralException;

public class ADLDAPConnector extends LDAPConnector{

    private static ConnectorLogger _log;
    public static String ATTR_MSDS_PRINCIPAL_NAME;
    
	private boolean _setAttributeLevelResult;
	private boolean isReqFailedToGetNetBIOSName;
	private static Map<Integer, String> _userControlMap;

	// kerberos SASL communication connection options
	private Map<String, Object> kerberosSASLCommunicationOptions = null;
    
	
	// Map to hold the <domain DN> to LdapContext
	private Map<String, LdapContext> _domainSettingContextMap = new HashMap<String, LdapContext>();
	
	// Map to hold the netBIOS domain Name
	private Map<String, String> _domainNetBIOSNameMap = new HashMap<String, String>();
	
	HashMap<String, String> _uSNChangeHighestChangeNumMap = new HashMap<String, String>();
	
    /**
     * User DN
     */
   String _userDN = null;
   private String _requestId = null;
   
	String _createdOnServer = null;
   
   /**
    * Transient to hold flow details so that it can be used for other
    * supporting methods
    */
   boolean _isAggFlow = false;
   boolean _isAuthFlow = false;
   boolean _isProvisioningFlow = false;
   
   Map<String, String> _serverMap = new HashMap<String, String>();
   
   Map<String, Set<String>> _primaryGroupMapSID = new HashMap<String, Set<String>>();
   
   Set<String> preloadGroupMembershipDomains = null;
   
   private ForestUtil _forestUtil;
   
   private ResourceForestUtil _resourceForestUtil;
   
   /*
    * boolean to check whether it is a delta partition aggregation 
    */
   boolean _isDeltaPartitionAggregation = false;
   
   RPCService _rpc = null;

   Map<String, Object> _memberOfMapping = null;
   
   private boolean _performingMembershipPreloadInCache = false;
   
   private boolean _createdAccountRolledback = false; 

   private boolean _aggForLDAPUniqueAttCheck = false;
   
   // transient var to enable/disable RO attr processing.
   private boolean performROProcessing= true;
   
   private boolean accountExpiresDefaultEpoch = false;
   
   Map<String, LdapContext> _filterCheckdomainContextMap = new HashMap<String, LdapContext>();
   
   LdapContext _filterContext = null;

    /**
     * Searches the user with the given filter and returns the entries that lie under one of the
     * configured containers, keyed by their DN. A lost connection is retried once.
     */
    private Map<String, AuthenticationSearchResult> searchInScopeUser(String userName, String searchDN,
            String searchFilter, boolean searchInForest, boolean skipGCContext, Map<String, String> containerList,
            RPCService service) throws ConnectorException, ServiceUnavailableException, NamingException,
            InvalidNameException {
        // Keyed by DN, so an entry found both before and after a retry appears only once.
        Map<String, AuthenticationSearchResult> results = new HashMap<>();
        NamingEnumeration entry = null;
        LdapContext adminContext = null;
        DomainConfig domainConf = this.getADApplicationConfig()
                .getDomainConfigFromDomainDN(this.getDomainDNFromSearchDN(searchDN));
        SearchControls ctls = this.getSearchControls("account", null);
        try {
            adminContext = createContextForAuthentication(domainConf.getDomainDN(), domainConf.getForestName(),
                    service, searchInForest, skipGCContext);
            // A forest-wide search uses an empty name so it starts at the root of the context;
            // otherwise the search is limited to searchDN.
            entry = search(adminContext, searchInForest ? new CompositeName() : getCompositeName(searchDN),
                    searchFilter, ctls);
            while (hasMore(entry)) {
                SearchResult sr = (SearchResult) entry.next();
                if (isUserInScope(userName, sr, containerList)) {
                    // Each result keeps a reference to adminContext, which is why the context must
                    // stay open while results are handed out.
                    results.put(sr.getNameInNamespace(), new AuthenticationSearchResult(sr, adminContext));
                }
            }
        } catch (ServiceUnavailableException ce) {
            String loggingURL = getURLFromContext(adminContext);
            _log.info(() -> get_requestID() + " Caught ServiceUnavailableException while trying to read from : "
                    + searchDN + " - " + loggingURL + " - " + ce.getMessage());
            closeContext(adminContext);
            adminContext = null;
            _log.info(() -> get_requestID() + " Attempting again to create context");
            LdapContext ctxTemp = createContextForAuthentication(domainConf.getDomainDN(),
                    domainConf.getForestName(), service, searchInForest, skipGCContext);
            if (ctxTemp == null) {
                throw ce;
            }
            adminContext = ctxTemp;
            entry = search(adminContext, searchInForest ? new CompositeName() : getCompositeName(searchDN),
                    searchFilter, ctls);
            while (hasMore(entry)) {
                SearchResult sr = (SearchResult) entry.next();
                if (isUserInScope(userName, sr, containerList)) {
                    results.put(sr.getNameInNamespace(), new AuthenticationSearchResult(sr, adminContext));
                }
            }
            _log.debug(() -> get_requestID() + " Successfully connected after retry.");
        } finally {
            closeEnumeration(entry);
            entry = null;
            // the context is kept open only when it is handed out with the results
            if (Util.isEmpty(results)) {
                closeContext(adminContext);
                adminContext = null;
            }
        }
        return results;
    }

    /**
     * Checks whether the found entry lies under one of the given containers and, for
     * DOMAIN\\user style names, whether its msDS-PrincipalName matches the user name.
     */
    private boolean isUserInScope(String userName, SearchResult sr, Map<String, String> containerList)
            throws NamingException, SchemaNotDefinedException {
        boolean ismsDS_PrincipalNameAuthAttr = userName.contains("\\") && !userName.toLowerCase().contains("dc=")
                && getAuthSearchAttrs().contains(ATTR_MSDS_PRINCIPAL_NAME);
        boolean inScope = false;
        String identity = sr.getNameInNamespace();
        // The first matching container wins. An empty container map leaves every entry out of
        // scope.
        for (String container : Util.safeIterable(containerList.keySet())) {
            // This is a case-insensitive substring match on the whole DN, with spaces removed from
            // the container only. It does not require the container to be a suffix of the DN.
            if (identity.toLowerCase().indexOf(ADUtil.removeSpacesFromDN(container.toLowerCase())) != -1) {
                _log.info(() -> get_requestID() + " Found user under :" + container);
                inScope = true;
                break;
            }
        }
        if (inScope && ismsDS_PrincipalNameAuthAttr) {
            javax.naming.directory.Attributes ldapAttrs = sr.getAttributes();
            Attribute attr = ldapAttrs.get(ATTR_MSDS_PRINCIPAL_NAME);
            Object val = (attr == null) ? null : attr.get();
            // A missing msDS-PrincipalName counts as a mismatch, so such an entry is dropped.
            if (val == null || !val.toString().equalsIgnoreCase(userName)) {
                inScope = false;
            }
        }
        return inScope;
    }

    /**
     * Creates the context used for authentication: the global catalog first (unless disabled),
     * then the domain settings, then the default connection.
     */
    private LdapContext createContextForAuthentication(String domainDN, String forestName, RPCService service,
            boolean useOnlyGC, boolean skipGCContext) throws ConnectorException {
        LdapContext context = null;
        ConnectorException connException = null;
        // Order of attempts: global catalog, then domainSettings, then the default connection.
        // Each later step runs only while no context has been obtained.
        if (!getBooleanAttribute("useDomainControllerForAuthentication") && !skipGCContext) {
            try {
                _log.debug(() -> get_requestID() + " Creating context for authentication using forest : "
                        + forestName);
                ForestConfig forestConfig = this.getADApplicationConfig().getForestFromName(forestName);
                // If the forest is not in the application config, a forest config is built from
                // the GC attributes.
                if (forestConfig == null) {
                    forestConfig = ADUtil.populateForestConfigFromGCAttributes(this);
                }
                context = ConnectionManager.connectGC(forestConfig, this.getADApplicationConfig(), service,
                        getKerberosSASLConnectionOptions());
            } catch (ConnectorException ex) {
                // For a forest-wide search only the GC can answer, so its failure is not masked by
                // falling back to a domain controller.
                if (useOnlyGC) {
                    throw ex;
                }
                _log.info(() -> get_requestID()
                        + " Failed to create GC context. Retrying with Domain Controller context");
                connException = ex;
            }
        }
        if (isDomainSettingDefined() && context == null) {
            try {
                context = createContextForDN(domainDN, true, service);
            } catch (ConnectorException ex) {
                _log.error(() -> get_requestID() + " Failed to create context using domainSettings info ", ex);
                connException = ex;
                _log.warn(() -> "Failed to create context using domainSettings info " + ex.getMessage());
            }
        }
        if (context == null) {
            try {
                context = connect();
            } catch (ConnectorException ex) {
                // Only the last failure is kept and rethrown. An earlier GC or domainSettings
                // exception is lost when a later step also fails.
                connException = ex;
            }
        }
        if (context == null) {
            if (connException != null) {
                throw connException;
            }
            throw new ConnectorException("Failed to connect to server, could not authenticate user");
        }
        // When groups are identified by GUID, the extended DN control is added so that returned
        // DNs carry the object GUID.
        if (ADUtil.isNativeIdentityGUID(getApplication().getSchema("group"))) {
            ADUtil.addControlsToTheLDAPContext(context,
                    new ArrayList<>(Arrays.asList(new Control[]{ExtendedDN.getExtendedDNControl()})));
        }
        return context;
    }

	private static Map<Integer, String> getUserAccessControlMap() 
	{
		// The map is built lazily once, under the class lock. The null test is repeated inside the
		// lock so that two threads cannot both build it.
		if(_userControlMap == null)
		{
			synchronized (ADLDAPConnector.class)
			{
				
				if(_userControlMap == null)
				{								

					_userControlMap = new HashMap<Integer, String>();
				
					// Each key is a single bit of the userAccountControl value, given here in
					// decimal or hex. For example, 512 is 0x200 and 0x10000 is 65536.
					_userControlMap.put(1, "Login Script Executable");
					_userControlMap.put(2, "User Account is Disabled");
					_userControlMap.put(8, "Home Directory Required");
					_userControlMap.put(16, "Account is Locked Out");
					_userControlMap.put(32, "Password Not Required");
					_userControlMap.put(64, "Password Cannot Change");
					_userControlMap.put(128, "Encrypted Text Password Allowed");
					_userControlMap.put(256, "Temporary Duplicate Account");
				    _userControlMap.put(512, "Normal User Account");	
					_userControlMap.put(2048, "Interdomain Trust Account");
					_userControlMap.put(0x1000, "Workstation Trust Account");
					_userControlMap.put(0x2000, "Server Trust Account");
					_userControlMap.put(0x10000, "Password Cannot Expire");
					_userControlMap.put(0x20000, "MNS Logon Account");
					_userControlMap.put(262144, "Smartcard Required");
					_userControlMap.put(524288, "Trusted for Delegation");
					_userControlMap.put(1048576, "Not Delegated");  
					_userControlMap.put(2097152, "Use Data Encryption Standard (DES) Encryption"); 
					_userControlMap.put(4194304, "Pre-authentication Not Required");
					_userControlMap.put(8388608, "Password Expired");
					_userControlMap.put(16777216, "Trusted to Authenticate for Delegation");		
					
				}
			}
		}
		return _userControlMap;
	}
   
    /**
     * Creates an Active Directory Connection using the application and connector parameters. 
     * @param application Active Directory Application
     * @throws GeneralException
     * @see LDAPConnector#LDAPConnector(Application)
     */
    public ADLDAPConnector(Application application) throws GeneralException {

    	// The application is filtered before the superclass sees it, so LDAPConnector initialises
    	// without the empty configurations.
    	super(filterApplicationForEmptyConfigurations(application));
        this._setAttributeLevelResult = false;
    	this.isReqFailedToGetNetBIOSName = false;
        // ADApplicationConfig receives this connector, so it can only be created after super() has
        // returned.
        this.setADApplicationConfig(new ADApplicationConfig(application,this));
        // The forest helpers are created after the application config is set on the connector.
        this._forestUtil = new ForestUtil(this);
        this._resourceForestUtil = new ResourceForestUtil(this);
    }

}
