/*
 * Builds an LDAP context that binds to Active Directory with Kerberos through SASL GSSAPI for a
 * service account given in UPN form. getInstance validates the input and resolves the domain
 * controller to a host name. getSASLContextForLDAP then makes sure a generated krb5.conf in the
 * temp directory holds a realm for the account's domain, logs in through JAAS to get a
 * LoginContext, and runs LDAPContextCreator under Subject.doAs to open a KRBSaslContext. The KDC
 * entry set, the per-user TGT cache and the krb5.conf file are static, so they are shared by every
 * instance and guarded by one fair read/write lock. Failures other than credential errors are
 * retried once: the retry rewrites the file (unless a custom krb5.conf is in use) and logs in
 * again without the cache.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.connector.activedirectory.Constants.BindType;

/**
 * Each instance serves one context request, but the KDC cache, the TGT cache, the JAAS
 * configuration and the krb5.conf path are static and shared by all instances.
 */
@Untraced
public class SPSASLContextManager {
	
	/*
	 * Inner class to create LDAP context
	 */
	public static class LDAPContextCreator <LdapContext> implements PrivilegedExceptionAction<LdapContext> {
    	
		/**
		 * Separate logger for the privileged action, so its messages carry the nested class name.
		 */
		private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(LDAPContextCreator.class);
        
		private String user;
        private String password;
        private String _domainControllerAddress;
        private ADApplicationConfig _adConfig;
        private RPCService _rpcService;
        private boolean _isGcCall;
        private Hashtable<String, Object> environmentSettings;
        private boolean _cacheTicket;
        private BindType _bindType;
        private LoginContext finalTicketToBePassed;
        private boolean skipCredLogout;
        public LDAPContextCreator() {
        	
        }
        
        /**
         * Stores every argument and returns this, so a caller can build and configure the action
         * in one expression inside Subject.doAs. The environment table is kept by reference, so
         * run() changes the caller's table.
         */
        public PrivilegedExceptionAction<LdapContext> initVars(String user, String password, ADApplicationConfig adConfig, RPCService rpcService, String domainControllerAddress, boolean isGcCall, Hashtable<String,Object> environmentSettings, boolean cacheTicket, BindType bindType, LoginContext finalTicketToBePassed, boolean skipCredLogout) {
        	this.user = user;
        	this.password = password;
        	this._adConfig = adConfig;
        	this._rpcService = rpcService;
        	_domainControllerAddress = domainControllerAddress;
        	_isGcCall = isGcCall;
        	this.environmentSettings = environmentSettings;
        	this._cacheTicket = cacheTicket;
        	this._bindType = bindType;
            this.finalTicketToBePassed  = finalTicketToBePassed;
            this.skipCredLogout = skipCredLogout;
        	LOGGER.debug(() -> "Within PrivilegedAction::initVars(user = " + user + ", password = " + (password != null ? "******" : null) + ", adConfig = " + _adConfig + ", domainControllerAddress = "+_domainControllerAddress+", isGcCall = "+_isGcCall+",  cacheTicket = " + _cacheTicket + ", bindType = "+_bindType+") ");
        	return this;
        }
        
        /**
         * Runs inside Subject.doAs, so the GSSAPI bind uses the Kerberos credentials of that
         * Subject rather than a password. LdapContext here is the class's type parameter, so the
         * cast on return is unchecked; this file instantiates it with
         * javax.naming.ldap.LdapContext.
         */
        @Override
        public LdapContext run() throws NamingException, UnknownHostException {
        	
            // GSSAPI selects Kerberos V5 as the SASL mechanism, and qop auth-conf asks for
            // authentication with integrity and confidentiality protection on the connection.
            environmentSettings.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
            environmentSettings.put("javax.security.sasl.qop", "auth-conf");
            // The password is dropped from the environment because the bind relies on the
            // Subject's ticket.
            environmentSettings.remove(Context.SECURITY_CREDENTIALS);
            String existingURL = (String) environmentSettings.get(Context.PROVIDER_URL);
            // Replaces the DC address inside the provider URL with the name from a reverse lookup,
            // because Kerberos needs a host name to build the LDAP service principal; after a DNS
            // bind the address at this point is the IP that init stored.
            existingURL = existingURL.replace(_domainControllerAddress, InetAddress.getByName(_domainControllerAddress).getHostName());
            environmentSettings.put("java.naming.provider.url",existingURL);
            
            ConnectionManager.SaslContext saslCtx = null;
            LdapContext ldapCtx = null;
            // The same environment table is passed as both the environment and environmentSettings
            // arguments, and no request controls are given.
            saslCtx = KRBSaslContext.getInstance(environmentSettings, null, finalTicketToBePassed, user, password, _adConfig, _rpcService, _domainControllerAddress, _isGcCall, environmentSettings, _cacheTicket, skipCredLogout, this._bindType);
            ldapCtx = (LdapContext) saslCtx;
            return ldapCtx;
        }
	}

	
	/**
     * Kerberos SASL context; getInstance marks the context to skip the credential
     * logout when skipCredLogout is requested.
     */
    public static class KRBSaslContext extends ConnectionManager.SaslContext {

        /**
         * Private, so instances come only from getInstance, which can also set the logout flag.
         */
        private KRBSaslContext(Hashtable<?,?> environment, Control[] connCtls, LoginContext loginCtx, String user, String password, ADApplicationConfig adConfig, RPCService rpcService, String domainControllerAddress, boolean isGcCall, Hashtable<String, Object> environmentSettings, boolean cacheTicket, BindType bindType)
                throws NamingException {
            super(environment, connCtls, loginCtx, user, password, adConfig, rpcService, domainControllerAddress, isGcCall, environmentSettings, cacheTicket, bindType);
        }
        
        /**
         * The skip flag is set only when skipCredLogout is true; otherwise the context keeps
         * whatever the superclass sets by default.
         */
        public static KRBSaslContext getInstance(Hashtable<?,?> environment, Control[] connCtls, LoginContext loginCtx, String user, String password, ADApplicationConfig adConfig, RPCService rpcService, String domainControllerAddress, boolean isGcCall, Hashtable<String, Object> environmentSettings, boolean cacheTicket, boolean skipCredLogout, BindType bindType) 
                throws NamingException {
            
            KRBSaslContext retVal = new KRBSaslContext(environment, connCtls, loginCtx, user, password, adConfig, rpcService, domainControllerAddress, isGcCall, environmentSettings, cacheTicket, bindType);
            if(skipCredLogout) {
                retVal.set_skipCredLogout(true);
            }
            
            return retVal;
        }
    }
    
	/**
	 * 
	 * JAAS configuration built at runtime
	 *
	 */
	public static class RuntimeJAASConfiguration extends Configuration{
	    
		/**
		 * Maps a login configuration name to the entries the LoginContext will run; each name
		 * holds one entry.
		 */
		private final Map<String, AppConfigurationEntry[]> jaasConfigEntries;
		
		public RuntimeJAASConfiguration() {
			this.jaasConfigEntries = new HashMap<>();
		}
		/**
		 * Returns null for a name that was never configured, which LoginContext treats as having
		 * no login modules and fails.
		 */
		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(final String domain) {
			return this.jaasConfigEntries.get(domain);
		}
		
		/**
		 * Replaces any earlier entry under the same name with a one-element array holding a single
		 * login module.
		 */
		private void configureJAASConfigInstance(String loginModuleName, String loginClass, LoginModuleControlFlag controlFlag, Map<String, ?> options){
		    AppConfigurationEntry[] jaasConfigEntry = new AppConfigurationEntry[1];
		    jaasConfigEntry[0] = new AppConfigurationEntry(loginClass, controlFlag, options);
		    this.jaasConfigEntries.put(loginModuleName, jaasConfigEntry);
		}
		
		/**
		 * Builds a configuration that knows exactly one login name, which is all this file needs.
		 */
		public static RuntimeJAASConfiguration getJAASConfigInstance(String loginModuleName, String loginClass, LoginModuleControlFlag controlFlag, Map<String, ?> options){
		    RuntimeJAASConfiguration rjc = new RuntimeJAASConfiguration();
		    rjc.configureJAASConfigInstance(loginModuleName, loginClass, controlFlag, options);
		    return rjc;
		}
		
	}
	
	/*
	 * Inner class supplying the user name and password to the login module
	 */
	public static class LoginCallbackHandler implements CallbackHandler {
		
		/**
		 * Both values are fixed at construction and answered to every callback round the login
		 * module asks for.
		 */
		private String username = null;
        private String password = null;
        
        public LoginCallbackHandler(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * Callback types other than name and password are ignored rather than rejected. The name
         * is set only when one was given, while the password is always converted; in this file's
         * flow init has already rejected null or empty passwords.
         */
        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        	if(null != callbacks) {
        		for (int i = 0; i < callbacks.length; i++) {
            		if(callbacks[i] instanceof NameCallback && username != null) {
            			NameCallback nc = (NameCallback)callbacks[i];
                        nc.setName(username);
            		}else if(callbacks[i] instanceof PasswordCallback) {
            			PasswordCallback pc = (PasswordCallback)callbacks[i];
                        pc.setPassword(this.password.toCharArray());
            		}
            	}
        	}
        }

	}
	
	/**
	 * Key of the TGT cache: one cached LoginContext per user and application, compared without
	 * regard to case.
	 */
	public static class TGTCacheKey{
		private final String applicationName;
		private final String userName;
		private final Long timeStamp;
		
		public TGTCacheKey(String userName, String applicationName){
			this.applicationName = applicationName;
			this.userName = userName;
			// The creation time is recorded but is not part of equals or hashCode, so two keys
			// built at different times still match.
			this.timeStamp = System.currentTimeMillis();
		}
		public String getUserName() {
			return userName;
		}
		public String getApplicationName() {
			return applicationName;
		}
		
		public Long getTimeStamp() {
			return timeStamp;
		}
		
		/**
		 * Lowercases both names before hashing so that keys equal under equalsIgnoreCase land in
		 * the same bucket; for example "SVC" and "svc" with the same application give one hash.
		 */
		@Override
		public int hashCode(){
			final int prime = 31;
			int result = 1;
			result = prime * result + ((applicationName == null) ? 0 : applicationName.toLowerCase().hashCode());
			result = prime * result + ((userName == null) ? 0 : userName.toLowerCase().hashCode());
			return result;
		}
		
		/**
		 * Two keys are equal when application name and user name each match ignoring case or are
		 * both null; exact class match is required.
		 */
		@Override
	    public boolean equals(Object obj){
	        if (this == obj) {
	            return true;
            }else if (obj == null){
				return false;
			}else if (getClass() != obj.getClass()){
				return false;
			}else{
			    TGTCacheKey other = (TGTCacheKey) obj;
			    if (applicationName == null) {
					if (other.applicationName != null){
					    return false;
					}
			    } else if (!applicationName.equalsIgnoreCase(other.applicationName)){
					return false;
				}
	            if (userName == null){
	                if (other.userName != null) {
                        return false;
                    }
	            }else if (!userName.equalsIgnoreCase(other.userName)){
	                return false;
	            }
			}
			return true;
		}

        @Override
        public String toString() {
            return "TGTCacheKey [applicationName=" + applicationName + ", userName=" + userName + "]";
        }
	}
	
    /**
     * Logger for the outer manager.
     */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(SPSASLContextManager.class);
    
    /**
     * Fair lock: waiting threads are granted in roughly arrival order, so a writer updating the
     * KDC cache is not starved by a steady stream of readers.
     */
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock(true);
    private static final ReentrantReadWriteLock.WriteLock WRITE_LOCK = LOCK.writeLock();
    private static final ReentrantReadWriteLock.ReadLock READ_LOCK = LOCK.readLock();
    
    /**
     * Login contexts keyed by user and application, shared by all instances; filled only when the
     * SASL cache is enabled.
     */
    private static final Map<TGTCacheKey, LoginContext> USER_TGT_CACHE = new HashMap<>();
    /**
     * Domains currently written into the generated krb5.conf; the file is always rebuilt from this
     * whole set.
     */
    private static final Set<KDCCacheEntry> CURRENT_KDC_ENTRIES = new HashSet<>();
    /**
     * Path of the generated krb5.conf, set once in the static block; null means init rejects every
     * request.
     */
    private static String KERBEROS_CONF_FILE_PATH = null;
    private static final String KRB_LOGIN_MODULE_MECHANISM = "com.sun.security.auth.module.Krb5LoginModule";
    private static final String LOGIN_MODULE_NAME = SPSASLContextManager.class.getName();
    /**
     * One shared JAAS configuration, built before the file path is set and reused for every login.
     */
    private static RuntimeJAASConfiguration JAAS_CONFIGURATION_OBJECT = null;
    

    static{
    	
    	// Built first because getSASLContextForLDAP always passes this object to the login,
    	// whatever the file path turns out to be.
    	JAAS_CONFIGURATION_OBJECT = generateJAASConfigObject();
    	
    	/*
         * Set the path of the KRB configuration file.
         * 1. Get the temporary directory path where files can be created
         * 2. Add a new file path to the directory location
         */
        String tempDir = System.getProperty("java.io.tmpdir");  
        // Adds a separator when needed, so a temp directory of "/tmp" gives
        // "/tmp/iiq.ad.krb5.conf" and "/tmp/" gives the same path.
        if(Util.isNotNullOrEmpty(tempDir)){
        	if(!tempDir.endsWith(File.separator)) {
        		tempDir = tempDir+File.separator;
        	}
        	KERBEROS_CONF_FILE_PATH = tempDir+"iiq.ad.krb5.conf";
        }else{
        	/*
             * Without a temp directory no KRB configuration file path is available; init() rejects such requests
             */
        	KERBEROS_CONF_FILE_PATH = null;
        }
    }
	
    private ADLDAPConnector connectorInstance = null;
    private RPCService rpcService= null;
    private ADApplicationConfig adAppConfig = null;
    /**
     * Overwritten in init with the uppercased UPN.
     */
    private String userName = "";
    private String userDomain = "";
    private String password = "";
    /**
     * Holds the caller's address until init; after a DNS bind type it holds the resolved IP
     * instead.
     */
    private String domainControllerAddress = "";
    private Map<String, Object> kerberosSASLOptions = null;
    /**
     * Cleared in init only when the options explicitly turn the cache off.
     */
    private boolean useSASLCache = true;
    private Hashtable<String, Object> environmentSettings = null;
    private BindType bindType = null;
    private String applicationName = null;
    /**
     * False when the domain part of the DC's host name differs from the user's UPN domain; this
     * decides which domains go into krb5.conf and whether the DC itself is added as a KDC.
     */
    private boolean serviceAccountBelongsToDomain = true;
    /**
     * First the DC's reverse-resolved host name, then replaced by the domain computed from it.
     */
    private String dcDomainToBeAdded = "";
    private boolean isGCCall = false;
    /**
     * Passed to every context created here; determineSkipCredLogoutBehavoir turns it off when the
     * cache is disabled.
     */
    private boolean skipCredLogout = true;
    

    /**
     * Reads the application config from the connector at once, so the connector must not be null;
     * getInstance checks that first.
     */
    private SPSASLContextManager(ADLDAPConnector connectorInstance) {
        this.connectorInstance = connectorInstance;
        this.adAppConfig = this.connectorInstance.getADApplicationConfig();
    }
    
    /**
     * The only way to obtain an instance: it rejects a null connector, then runs init, which does
     * DNS lookups. An UnknownHostException from those lookups is wrapped; a ConnectorException
     * from init propagates unchanged.
     */
    public static final  SPSASLContextManager getInstance(ADLDAPConnector connectorInstance, String userName, String password, String domainControllerAddress, Hashtable<String, Object> environmentSettings, RPCService rpcService, BindType bindType, Map<String, Object> kerberosSASLOptions, boolean isGcCall) throws ConnectorException{
         
    	if(null == connectorInstance) {
    		throw new ConnectorException("Invalid request to create SASL context. Connector instance is null");
    	}
    	
    	SPSASLContextManager saslManager = new SPSASLContextManager(connectorInstance);
        if(null != saslManager) {
        	try {
        		saslManager.init(userName, password, domainControllerAddress, environmentSettings, bindType, rpcService, kerberosSASLOptions, isGcCall);
        	} catch (UnknownHostException e) {
        		throw new ConnectorException("ERROR occurred while instantiating SPSASLContextManager, cannot proceed with context creation", e);
        	}
        }
        return saslManager;
    }
    
    
    /**
     * Validates the request, derives user and domain from the UPN, resolves the DC address and
     * picks the RPC service. It must complete before getSASLContextForLDAP, which reads every
     * field set here.
     */
    private void init(String userName, String password, String domainControllerAddress, Hashtable<String, Object> environmentSettings, BindType bindType, RPCService rpcService, Map<String, Object> kerberosSASLOptions, boolean isGcCall) throws UnknownHostException, ConnectorException {
    	// Fails every request when no temp directory was found at class load.
    	if(Util.isNullOrEmpty(KERBEROS_CONF_FILE_PATH)){
    		throw new ConnectorException("Kerberos Configuration file is not initialized. Cannot proceed with authentication");
    	}
    	
    	if(Util.isNullOrEmpty(userName) || Util.isNullOrEmpty(password) || Util.isEmpty(domainControllerAddress) || Util.isEmpty(environmentSettings)) {
    		throw new ConnectorException("ERROR:: Cannot create SPSASLContextManager instance. Invalid data received");
    	}
    	
    	// Only checks that an "@" exists; the domain is taken as the text after the first "@".
    	if(!userName.contains("@")) {
    		throw new ConnectorException("Username "+userName+" must be in User Principal Name (UPN) format");
    	}
    	
    	/*
    	 * NOTE: userName and userDomain both are user specific locally scoped variables
    	 * but domainControllerAddress refers to the IP address of the domain controller 
    	 * that is being used to perform different operations. 
    	 * Kerberos authentication always require FQDN for the domain controller.
    	 * Please beware of this fact if you think to change the domain controller address to FQDN 
    	 * anywhere in the flow or logic.
    	 */
    	
    	this.userName = userName.toUpperCase();
    	this.userDomain = this.userName.split("@")[1].toUpperCase();
        this.password = password;
        this.domainControllerAddress = domainControllerAddress;
        this.environmentSettings = environmentSettings;
        this.bindType = bindType;
        this.applicationName = connectorInstance.getApplication().getName();
        this.kerberosSASLOptions = kerberosSASLOptions;
        this.isGCCall = isGcCall;
        
        // Only an explicit "useSASLKRBCache" entry that Util.otob turns to false disables the
        // cache; a missing key or empty options keep it on.
        if(!Util.isEmpty(this.kerberosSASLOptions) 
        		&& (this.kerberosSASLOptions.containsKey("useSASLKRBCache") && !Util.otob(this.kerberosSASLOptions.get("useSASLKRBCache")))) {
        	this.useSASLCache = false;
        }

        // For a DNS bind the given name is forward-resolved, the provider URL is rewritten to use
        // the IP, and the IP is kept as the DC address; the environment table is changed in place.
        if(this.bindType == BindType.DNS){
        	
        	String ipAddressOfDns = InetAddress.getByName(this.domainControllerAddress).getHostAddress();
        	String existingURL = (String) environmentSettings.get(Context.PROVIDER_URL);
            existingURL = existingURL.replace(this.domainControllerAddress, ipAddressOfDns);
        	environmentSettings.put(Context.PROVIDER_URL,existingURL);
            
            /*
             * Update the DC address variable with the resolved IP address
             */
            this.domainControllerAddress = ipAddressOfDns;
        }
        // Reverse lookup of the DC address; this host name is what the dot count and domain
        // comparison below work on.
        dcDomainToBeAdded = InetAddress.getByName(this.domainControllerAddress).getHostName();
        
        /*
         * NOTE: IP addresses are not valid parameters for creating Kerberos LdapContext
         * so its mandatory to have a FQDN
         * The condition checks whether the DC address resolved to a FQDN, if not the request is rejected
         */
        long count =  dcDomainToBeAdded.chars().filter(ch -> ch == '.').count();
        // Needs at least two dots: "dc1.corp.local" has two and passes, while "dc1" or "dc1.corp"
        // is rejected as not resolved to a full name.
        if(count > 1){
        	dcDomainToBeAdded = ADUtil.getDomainNameFromFqdn(dcDomainToBeAdded);
        	if(!userDomain.equalsIgnoreCase(dcDomainToBeAdded)) {
        		this.serviceAccountBelongsToDomain = false;
        	}
        	// Runs after useSASLCache has been set above, since it reads that flag.
        	determineSkipCredLogoutBehavoir();
        	// The RPC service comes from the argument first, then from the connector, and only
        	// then from a new service the connector creates.
        	if(null!= rpcService) {
            	this.rpcService = rpcService;
            }else if(null != connectorInstance.getRPCService()){
            	this.rpcService = connectorInstance.getRPCService();
            }else {
            	this.rpcService = connectorInstance.getService(true, false);
            }
        }else{
        	throw new ConnectorException("FATAL :: Domain controller address: "+this.domainControllerAddress+" cannot be resolved to FQDN");
        }
    }
    
    /**
     * Only ever turns the flag off; with the cache disabled nothing is kept for reuse, so the
     * credentials are logged out with the context.
     */
    private void determineSkipCredLogoutBehavoir() {
    	/*
    	 * NOTE: skipCredLogout parameter is related to the strategy of logging out the TGT credentials
    	 * if the SASL cache is disabled, the credentials are not kept and hence the logout is not skipped
    	 */
    	if(!this.useSASLCache){
    		this.skipCredLogout = false;
        }
    }
    
	/**
	 * Main entry point. It goes through the write-locked path when the user's domain is missing
	 * from the KDC cache or the cache is off, and otherwise logs in directly with the existing
	 * krb5.conf. Any failure except a credential error leads to one retry, and the finally block
	 * drops every lock hold of the current thread.
	 */
	public javax.naming.ldap.LdapContext getSASLContextForLDAP() throws Exception {
    	javax.naming.ldap.LdapContext ldapCtx = null;
    	// Read without holding a lock, so the answer can be stale;
    	// performAtomicCreateLdapCtxOperation checks again under the write lock.
    	boolean atomicOperationNeeded = checkIfAtomicOperationIsNeeded();
    	// When a custom krb5.conf is present the generated file is never written, so the locked
    	// update path is skipped.
    	boolean isCustomKrbFilePresent = ConnectionManager.isCustomKerberosFilePresent();
    	try{
    		/*
        	 * 1. Check whether the KDC cache (and so the krb5.conf) contains the domain of the service account
        	 *    if yes, continue to next step
        	 *    else, add the realm and domain_realm entry in krb5.conf for the domain.
        	 * 2. acquire TGT 
        	 * 3. create the LdapContext for the domain controller.
        	 * 
        	 * NOTE : TGT Cache will be only used while getting the LoginContext for the user
        	 * 
        	 * Handle atomic operation here
        	 * match userDomain in the cache using isDomainPresentInKDCCache()
        	 * if match not found, then call performAtomicCreateLdapCtxOperation()
        	 * 
        	 * RETRY Operation: 
        	 * Force update krb file even though if the domain and the DC address is already present in the file.
        	 * Re-try if login or LDAP context generation fails, if a custom krb5.conf file is provided then it is not modified.
        	 */
        	
        	if(!isCustomKrbFilePresent & atomicOperationNeeded) {
        		/*
        		 * No custom KRB file is present and the domain (on which the service account belongs) is not present in the KRB file
        		 */
        		LOGGER.info(()-> "The domain:"+userDomain+" for the service account: "+userName+" is not present in the KRB configuration file.");
        		// Can return null when another thread added the domain between the first check and
        		// taking the write lock; the direct path below then builds the context.
        		ldapCtx = performAtomicCreateLdapCtxOperation(this.useSASLCache, false, isCustomKrbFilePresent);
        	}
        	
        	// Reached when no update was needed or the locked path produced nothing.
        	if(ldapCtx == null){
            	//following method fails if the domain is neither in the KDC cache nor covered by a custom krb5.conf
            	LoginContext loginCtx = generateAndInitializeLoginContext(this.userName, this.userDomain, this.password, JAAS_CONFIGURATION_OBJECT, this.useSASLCache, isCustomKrbFilePresent);
            	if(null != loginCtx){
            		/*
                	 * Create LDAP context with the loginContext subject object
                	 */
            		ldapCtx = generateLDAPCtxForSASL(loginCtx.getSubject(), this.environmentSettings, this.userName, this.password, this.adAppConfig, this.rpcService, this.domainControllerAddress, false, false, this.bindType, loginCtx);
            	}
        	}
        	
    	}catch(Exception e) {
    		LOGGER.info(()->"Performing retry operation as an error was occurred while generating context objects: "+e.getMessage());
    		// Credential errors are not retried because a second login with the same password
    		// would fail the same way.
    		if(shouldPerformRetry(e)) {
        		/*
            	 * NOTE: READ LOCK could not be upgraded during execution
            	 * RETRY operation will be perform under atomic operation wrapper (Write Lock)
            	 */
            	ldapCtx = performRetry(isCustomKrbFilePresent);
        	}else {
        		// Wraps the cause, so the caller sees a plain Exception whose message is the
        		// cause's toString.
        		throw new Exception(e);
        	}
    	}finally {
    		try{
    			// Unlocks as many times as the current thread holds the write lock, so a reentrant
    			// hold left by any failing step cannot keep other threads blocked.
    			if(LOCK.isWriteLockedByCurrentThread()){
    				while(LOCK.isWriteLockedByCurrentThread()){
    					WRITE_LOCK.unlock();
    				}
    			}
    		}catch(Exception e){
    			/*
    			 * do nothing , releasing lock
    			 */
    		}
    		try{
    			// Same for read holds of this thread; other threads' read holds are not touched.
    			if(LOCK.getReadHoldCount() > 0){
    				while(LOCK.getReadHoldCount() > 0){
    					READ_LOCK.unlock();
    				}
    			}
    		}catch(Exception e){
    			/*
    			 * do nothing , releasing lock
    			 */
    		}
    	}
    	
    	return ldapCtx;
    }
    
    
    /**
     * Matching is on the exception message: "password has expired" in any case, the other two
     * phrases exactly as written. A null or empty message always allows a retry.
     */
    private boolean shouldPerformRetry(Exception e) {
    	boolean shouldPerformRetry = true;
    	if(null != e && Util.isNotNullOrEmpty(e.getMessage()) 
    			&& (e.getMessage().toLowerCase().contains("password has expired")
    					|| e.getMessage().contains("Pre-authentication information was invalid (24)")
    					|| e.getMessage().contains("Clients credentials have been revoked"))) {
    		shouldPerformRetry = false;
    	}
    	return shouldPerformRetry;
    }
    
    /**
     * True when the user's domain is not yet in the KDC cache, and always true when the SASL cache
     * is disabled, so every uncached login goes through the write lock when no custom file is
     * used.
     */
    private boolean checkIfAtomicOperationIsNeeded() {
    	
    	boolean needToUpdateKRBConf = true;
    	
    	if(isDomainPresentInKDCCache(this.userDomain)){
    		needToUpdateKRBConf = false;
    	}
    	
    	return needToUpdateKRBConf || !this.useSASLCache;
    }
    
    /**
     * Serialises krb5.conf changes, login and context creation under the write lock, so no thread
     * logs in while another rewrites the file. Outside a retry it re-checks whether work is still
     * needed and returns null when not. Any failure is wrapped in a ConnectorException, and the
     * lock taken here is released in finally.
     */
    private javax.naming.ldap.LdapContext performAtomicCreateLdapCtxOperation(boolean useSASLCache, boolean isRetry, boolean isCustomKrbFilePresent) throws ConnectorException {
    	
    	LOGGER.info(()-> "Performing Atomic Operation, if needed, to create LdapContext using user: "+this.userName+" for SASL authentication and for domain : "+this.domainControllerAddress);
    	LOGGER.debug(()-> "Atomic Operation includes: updating KRB Configuration file if needed, creating LoginContext for user: "+this.userName+" and then creating LdapContext for domain: "+this.domainControllerAddress);
    	
    	javax.naming.ldap.LdapContext ldapCtx = null;
    	LoginContext krbLoginCtx = null;
    	// The write lock is reentrant, so the nested locking in updateKRBConfiguration and
    	// deleteFile works, and reads of the KDC cache during the work can still take the read
    	// lock while this thread writes.
    	WRITE_LOCK.lock();
    	Set<String> domainsToBeChecked = new HashSet<>();
    	try{
    		// A retry always proceeds; otherwise the earlier lock-free answer is confirmed while
    		// holding the lock.
    		if(isRetry || checkIfAtomicOperationIsNeeded()) {
    			
    			LOGGER.info(()-> "Atomic operation is needed for user: "+ this.userName +", for domain: "+this.domainControllerAddress);
    			
    			/*
    			 * STEP 1 : Collect the domains that must be present in the KRB conf file
    			 */
    			String userDomain = this.userDomain.toUpperCase();
    			
    			// When the account and the DC share a domain only that domain is needed; otherwise
    			// the DC's domain is added too so its KDCs are known.
    			if(this.serviceAccountBelongsToDomain) {
    				domainsToBeChecked.add(this.userDomain);
    			}else {
    				domainsToBeChecked.add(userDomain);
        			domainsToBeChecked.add(this.dcDomainToBeAdded.toUpperCase());
    			}
    			
    			// A first attempt only adds domains missing from the cache; a retry without a
    			// custom file rewrites all collected domains, refreshing their server lists even
    			// when already cached.
    			if(!isRetry) {
    				checkAndUpdateDomainRealmInformation(domainsToBeChecked);
        		}else if(!isCustomKrbFilePresent){
        			updateKRBConfiguration(domainsToBeChecked);
        		}
    			
        		// On a retry the caller passes useSASLCache false, so a fresh TGT is obtained
        		// instead of a cached one.
        		krbLoginCtx = generateAndInitializeLoginContext(this.userName, this.userDomain, this.password, JAAS_CONFIGURATION_OBJECT, useSASLCache, isCustomKrbFilePresent);
        		if(null != krbLoginCtx){
            		/*
                	 * Create LDAP context with the loginContext subject object
                	 */
            		ldapCtx = generateLDAPCtxForSASL(krbLoginCtx.getSubject(), this.environmentSettings, this.userName, this.password, this.adAppConfig, this.rpcService, this.domainControllerAddress, false, false, this.bindType, krbLoginCtx);
            	}
    		}
    	}catch(Exception e) {
    		// Wraps every failure, including ones already wrapped as ConnectorException, adding
    		// the user and DC to the message.
    		throw new ConnectorException("Erorr occurred while performing Atomic operation for user: "+this.userName+" and domain controller: "+this.domainControllerAddress+" : "+e.getMessage(), e);
    	}finally{
    		WRITE_LOCK.unlock();
    	}
    	return ldapCtx;
    }
    
    /**
     * Reports whether the cached KDC list for the user's domain is out of date. It compares each
     * configured server, after a reverse lookup, with the cached names and, for a DC inside the
     * account's domain, checks that the DC's own host name is listed. Servers that do not resolve
     * are skipped. For example a cached list holding dc1 and dc2 against configured servers that
     * resolve to dc1 and dc3 needs an update.
     */
    private boolean isKRBUpdateRequiredDuringRetry() {
    	
    	boolean isUpdateRequired = false;
    	
    	// Without a cached entry the method reports false, because there is nothing to compare.
    	KDCCacheEntry cachedKDCForUser = getKDCEntryFromCache(userDomain);
    	
    	if(null != cachedKDCForUser){
    		// Looked up with the upper-cased UPN domain as the key.
    		DomainConfig userDomainConfig = this.adAppConfig.getDomainConfigFromDomainDN(this.userDomain);
    		if(null != userDomainConfig 
    				&& !Util.isEmpty(userDomainConfig.getServerList())
    				&& !Util.isEmpty(cachedKDCForUser.kdcDomainServers)) {
    			
    			String kdcFQDN = null;
    			for (String server : userDomainConfig.getServerList()) {
    				try {
    					kdcFQDN = InetAddress.getByName(server).getHostName();
    					/*
        		    	 * Check if the DomainConfig servers are same or not if they have been updated
        		    	 */
    					if(!cachedKDCForUser.kdcDomainServers.contains(kdcFQDN)) {
    						isUpdateRequired = true;
    						break;
    					}
    				} catch (UnknownHostException e) {
    					//Do nothing, continue to next iteration
    				}
    			}
    			
    			/*
            	 * If KRB update is still not required and the current used domain controller is the part of the domain to which service account belongs then let check whether the FQDN is present in the KRB file or not
            	 */
    			if(!isUpdateRequired && this.serviceAccountBelongsToDomain){
    				// Lookup errors here leave the result at false.
    				try {
						String dcFQDN = InetAddress.getByName(this.domainControllerAddress).getHostName();
						isUpdateRequired = !cachedKDCForUser.isKDCServerFQDNPresent(dcFQDN);
    				} catch (Exception e) {
    					//Do nothing
    				}
    			}
    		}
    	}
    	return isUpdateRequired;
    }
    
    /**
     * Equality of KDC entries looks only at the domain, so a probe holding just the domain name
     * finds the stored entry with its servers.
     */
    private KDCCacheEntry getKDCEntryFromCache(String domain) {
    	KDCCacheEntry entry = null;
    	if(isDomainPresentInKDCCache(domain)) {
    		entry = CURRENT_KDC_ENTRIES.stream().filter(new KDCCacheEntry(domain, null, null)::equals).findAny().orElse(null);
    	}
    	return entry;
    }
    
	/**
	 *  Update krb5.conf with the domains of the list that are not yet in the KDC cache
	 * @param domainsToBeChecked
	 * @throws ConnectorException 
	 */
    private void checkAndUpdateDomainRealmInformation(Set<String> domainsToBeChecked) throws ConnectorException {
    	
    	// Filters the set down to domains not yet cached, so krb5.conf is rewritten only when at
    	// least one is new.
    	if(!Util.isEmpty(domainsToBeChecked)){
    		Set<String> domainsToUpdatedInKRB = new HashSet<>();
    		for(String currentDomain : Util.safeIterable(domainsToBeChecked)){
    			if(!isDomainPresentInKDCCache(currentDomain)){
    				LOGGER.info(()-> " Domain: "+currentDomain+" is not present in the KDC cache. Adding it to the list of domains to be updated in KRB file");
    				domainsToUpdatedInKRB.add(currentDomain);
    			}
    		}
    		
    		if(!Util.isEmpty(domainsToUpdatedInKRB)){
    			updateKRBConfiguration(domainsToUpdatedInKRB);
    		}
    	}
	}
    
    /**
     * Returns a logged-in LoginContext for the user, reused from the TGT cache when allowed and
     * still holding live Kerberos tickets, or newly created and logged in. Every failure after the
     * precondition check is wrapped with the user name and cache setting.
     */
    private LoginContext generateAndInitializeLoginContext(String userName, String userDomain, String password, Configuration jaasConfiguration, boolean useSASLCache, boolean isCustomKrbFilePresent) throws Exception {
    	// Without a custom file the login needs a realm for the domain in the generated file, so a
    	// missing cache entry fails before any login attempt.
    	if(!isCustomKrbFilePresent & !isDomainPresentInKDCCache(userDomain)){
    		throw new ConnectorException("FATAL :: KDC entry was not found in the cache. Unable to proceed with LdapContext creation using SASL");
    	}
    	
    	LoginContext krbLoginContext = null;
    	// The key also carries the application name, so two applications with the same account
    	// keep separate login contexts.
    	TGTCacheKey tgtCacheKey = new TGTCacheKey(userName, this.applicationName);
    	
    	if(useSASLCache) {
    		krbLoginContext = getKRBContextFromCache(tgtCacheKey);
        	
        	if(null != krbLoginContext){
        		LOGGER.debug(()-> "Found LoginContext in Cache for: "+userName+", reusing the same");
        		
        		/*
        		 * The cached LoginContext is reused only if its Subject holds a Kerberos ticket
        		 * and none of its tickets is destroyed, otherwise a new LoginContext is created.
        		 */
    			Subject authenticatedSubject = krbLoginContext.getSubject();
    			// A cached context is dropped if its Subject is missing, holds no KerberosTicket,
    			// or holds any destroyed ticket; in each case a new login follows below.
    			if(null != authenticatedSubject){
    				boolean foundKrbTicket = false;
    				for(Object o : Util.safeIterable(authenticatedSubject.getPrivateCredentials())){
    					if(o instanceof KerberosTicket){
    						if(!foundKrbTicket) {
    							foundKrbTicket = true;
    						}
    						KerberosTicket kTkt = (KerberosTicket) o;
    						if(kTkt.isDestroyed()){
    							krbLoginContext = null;
    							LOGGER.info(()->"The Ticket for user: "+userName+" in the TGTCache is destroyed.");
    						}
    					}
    				}
    				
    				if(!foundKrbTicket){
    					krbLoginContext = null;
    					LOGGER.info(()-> "The in-memory LoginContext does not contain TGT or TGS. Setting LoginContext to null so that it will be re-created for User: "+userName);
    				}
    			}else{
    				krbLoginContext = null;
    				LOGGER.info(()-> "The in-memory LoginContext does not contain Subject. Setting LoginContext to null so that it will be re-created for User: "+userName);
    			}
        	}
    	}else{
    		LOGGER.info(()-> "Cache won't be used to locate the LoginContext for the User: "+userName+"");
    	}
    	
    	try {
    		if(null == krbLoginContext){
        		LOGGER.debug(()-> "Creating new LoginContext for the user: "+userName);
        		// Sets a JVM-wide system property, so every Kerberos login in the process after
        		// this point reads the generated file.
        		if(!isCustomKrbFilePresent){
        			System.setProperty("java.security.krb5.conf", KERBEROS_CONF_FILE_PATH);
        		}
        		
        		LOGGER.debug(()-> "Krb file used for LoginContext creation: "+System.getProperty("java.security.krb5.conf"));
        		
        		// Uses the runtime JAAS configuration under this class's name, so no external JAAS
        		// file is needed, and the handler answers the module's name and password prompts.
        		krbLoginContext = new LoginContext(LOGIN_MODULE_NAME, null, new LoginCallbackHandler(userName, password), jaasConfiguration);
                // The refreshKrb5Config option makes the Kerberos login module reread krb5.conf at
                // login, so domains just written to the file are seen.
                krbLoginContext.login();
                // Only newly created contexts are stored; a valid cached one is returned as is,
                // and a replaced one is overwritten under the same key.
                if(useSASLCache) {
                	addLoginContextToCache(tgtCacheKey, krbLoginContext);
            	}
    		}
    		return krbLoginContext;
    	} catch (Exception e) {
    		StringBuilder errorBuilder = new StringBuilder();
    		errorBuilder.append("Exception occurred while generating LoginContext for user: ")
				.append(userName)
				.append(", option useSASLCache was: ")
				.append(useSASLCache+".");
    		
    		if(Util.isNotNullOrEmpty(e.getMessage())) {
    			errorBuilder.append(" Reason for LoginError: "+e.getMessage());
    		}
    		
    		throw new ConnectorException(errorBuilder.toString(), e);
    	}
    }
    
    /**
     * This method creates LdapContext using SASL authentication using KRB5 OID
     * 
     * @param subject the login subject holding the acquired and tgt ticket
     * @param environmentSettings
     * @param user user with UP name
     * @param password user password
     * @param adConfig
     * @param rpcService
     * @param domainControllerAddress
     * @param isGcCall
     * @param cacheTicket
     * @param bindType
     * @param finalTicketToBePassed LoginContext that can be used to re-acquire tickets
     * @return LdapContext
     * @throws ConnectorException
     */
	private javax.naming.ldap.LdapContext generateLDAPCtxForSASL(Subject subject, Hashtable<String, Object> environmentSettings, String user, String password, ADApplicationConfig adConfig, RPCService rpcService, String domainControllerAddress, boolean isGcCall, boolean cacheTicket, BindType bindType, LoginContext finalTicketToBePassed) throws ConnectorException {
    	
    	// Both call sites pass false for isGcCall and cacheTicket.
    	LOGGER.debug(()-> "Creating LdapContext for User: "+user+", with the domain controller: "+domainControllerAddress);
    	
    	javax.naming.ldap.LdapContext ldapCtx = null;
        try {
        	// Subject.doAs wraps any checked exception thrown by run(), such as a NamingException,
        	// in PrivilegedActionException; unchecked exceptions pass through unchanged.
        	ldapCtx = Subject.doAs(subject, new LDAPContextCreator<javax.naming.ldap.LdapContext>().initVars(user, password, adConfig, rpcService, domainControllerAddress, isGcCall, environmentSettings, cacheTicket, bindType, finalTicketToBePassed, this.skipCredLogout));
        	return ldapCtx;
        } catch (PrivilegedActionException e) {
            
        	StringBuilder errorBuilder = new StringBuilder();
    		errorBuilder.append("Exception occurred while creating LdapContext for domain controller: ")
				.append(domainControllerAddress+".");
    		
    		if(Util.isNotNullOrEmpty(e.getMessage())) {
    			errorBuilder.append(" Reason for failure: "+e.getMessage());
    		}
    		throw new ConnectorException(errorBuilder.toString(), e);
        }
    }
	
    /**
     * Adds the domains to the KDC cache and rewrites krb5.conf as one step under the write lock,
     * so readers never see a cache entry without its file content. Any exception, including a
     * lookup failure for one domain, aborts the update.
     */
    private void updateKRBConfiguration(Set<String> domains) throws ConnectorException{
        
    	LOGGER.info(()-> "Domains: "+domains.stream().collect(Collectors.joining(","))+" Will be added in the KRB configuration file");
    	
    	WRITE_LOCK.lock();
    	try{
    		addDomainsToKDCCache(domains);
    		updateKRBConfFile();
    	}catch (Exception e) {
    		throw new ConnectorException("FATAL:: Runtime exception occurred while updating he KDC cache and the KRB configuration file", e);
		}finally{
    		WRITE_LOCK.unlock();
    	}
    }
    
	
	/*
	 * Method to update the KRB5 Configuration file
	 */
	private void updateKRBConfFile() throws IOException{
		// Rebuilds the whole file from every cached entry, so domains added for other users or
		// applications stay in it.
		BufferedWriter configFileWriter = null;
		try {
			// The old file must be removed first because the writer opens with CREATE_NEW, which
			// fails if the file exists.
			deleteFile(KERBEROS_CONF_FILE_PATH);
			configFileWriter = Files.newBufferedWriter(Paths.get(KERBEROS_CONF_FILE_PATH), Charset.defaultCharset(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
			configFileWriter.write(Constants.Kerberos.HEADER);
			configFileWriter.write(Constants.NEW_LINE);
			configFileWriter.write("[realms]");
			configFileWriter.write(Constants.NEW_LINE);
			StringBuilder realmSection = new StringBuilder();
			StringBuilder domainRealmSection = new StringBuilder();
			// Both sections follow the order of the HashSet, so entry order in the file is not
			// fixed.
			for(KDCCacheEntry kdc : CURRENT_KDC_ENTRIES) {
				realmSection.append(kdc.getRealmEntry()).append("\n");
				domainRealmSection.append(kdc.getDomainRealmEntry()).append("\n");
			}
			configFileWriter.write(realmSection.toString());
			configFileWriter.write(Constants.NEW_LINE);
			configFileWriter.write("[domain_realm]");
			configFileWriter.write(Constants.NEW_LINE);
			configFileWriter.write(domainRealmSection.toString());
			configFileWriter.write(Constants.NEW_LINE);
			configFileWriter.write(Constants.Kerberos.FOOTER);	
		}finally {
			try{
				if(null != configFileWriter) {
					configFileWriter.close();
				}
			}catch(Exception e){
				LOGGER.error(()-> "Exception occurred while closing file "+e);
				throw e;
			}
		}
	}
    
    /**
     * Takes the read lock, which a thread that already holds the write lock may also take, so this
     * check works inside the locked update path.
     */
    private boolean isDomainPresentInKDCCache(KDCCacheEntry kdcEntry) {
    	boolean isKDCPresent = false;
    	READ_LOCK.lock();
		try {
			if(null != kdcEntry && !Util.isEmpty(CURRENT_KDC_ENTRIES)) {
				isKDCPresent = CURRENT_KDC_ENTRIES.contains(kdcEntry);
			}
		}finally {
			READ_LOCK.unlock();
		}
		return isKDCPresent;
    }
    
    /**
     * Null or empty domains always report false; the match ignores case because entry equality
     * does.
     */
    private boolean isDomainPresentInKDCCache(String domain) {
    	if(Util.isNotNullOrEmpty(domain)) {
    		return isDomainPresentInKDCCache(new KDCCacheEntry(domain, null, null));
    	}
    	return false; 
    }
    
    /*
     * Add each non-empty domain to the KDC cache
     */
	private void addDomainsToKDCCache(Set<String> domainsToBeUpdated) throws ConnectorException{
		// Null or empty domain names in the set are skipped.
		if(!Util.isEmpty(domainsToBeUpdated)) {
			for(String domain : Util.safeIterable(domainsToBeUpdated)) {
				if(Util.isNotNullOrEmpty(domain)) {
	    			addDomainToKDCCache(domain);
	    		}
			}
    	}
	}
	
	/**
	 * Builds a fresh entry for the domain and replaces any cached one, so the server list reflects
	 * the latest lookup.
	 */
	private void addDomainToKDCCache(String domain) throws ConnectorException{
		if(Util.isNotNullOrEmpty(domain)) {
			// May perform DNS and RPC lookups; a failure here stops the whole update.
			KDCCacheEntry kdcEntry = KDCCacheEntry.getInstance(domain, this.adAppConfig, this.rpcService);
			try {
				// Adding domain controller for the KRB file if it is not present
				if(serviceAccountBelongsToDomain) {
					// The DC in use is added as a KDC only when it belongs to the account's
					// domain, and only when the looked-up list is not empty.
					String dcFQDN = InetAddress.getByName(this.domainControllerAddress).getHostName();
					kdcEntry.addKDCServerIfNotPresent(dcFQDN);
				}
			} catch (UnknownHostException e) {
				LOGGER.warn(() ->"Could not add domain controller FQDN address for : "+this.domainControllerAddress+" in the KRB configuration file");
			}
			if(null != kdcEntry) {
				// HashSet.add keeps an existing equal element, and equality is by domain only, so
				// the old entry must be removed first or its old server list would remain.
				WRITE_LOCK.lock();
				try {
					/*
					 * Remove and then add, in order to update the list of servers
					 */
					CURRENT_KDC_ENTRIES.remove(kdcEntry);
					CURRENT_KDC_ENTRIES.add(kdcEntry);
				}finally {
					WRITE_LOCK.unlock();
				}
			}
		}
	}
	
	/**
	 * Read-locked lookup of a TGT cache key; a null key or empty cache gives false.
	 */
	private boolean isPresentInTGTCache(TGTCacheKey key) {
		boolean isKeyPresent = false;
		READ_LOCK.lock();
		try {
			if(null != key && !Util.isEmpty(USER_TGT_CACHE)) {
				isKeyPresent = USER_TGT_CACHE.containsKey(key);
			}
		}finally {
			READ_LOCK.unlock();
		}
		return isKeyPresent;
	}
	
	/**
	 * Null keys or contexts are ignored; an equal existing key keeps its old key object but gets
	 * the new context.
	 */
	private void addLoginContextToCache(TGTCacheKey tgtKey ,LoginContext krbLoginContext) {
		LOGGER.debug(()-> "Adding TGTCacheKey: "+tgtKey.toString() +" to the USER_TGT_CACHE");
		WRITE_LOCK.lock();
		try {
			if(null != tgtKey && null != krbLoginContext) {
				USER_TGT_CACHE.put(tgtKey, krbLoginContext);
			}
		}finally {
			WRITE_LOCK.unlock();
		}
	}
	
	
	/**
	 * Returns null for a null key, an empty cache or a miss.
	 */
	private LoginContext getKRBContextFromCache(TGTCacheKey tgtCacheKey) {
		LoginContext loginCtx = null;
		READ_LOCK.lock();
		try {
			if(null != tgtCacheKey && !Util.isEmpty(USER_TGT_CACHE)) {
				loginCtx = USER_TGT_CACHE.get(tgtCacheKey);
			}
		}finally {
			READ_LOCK.unlock();
		}
		return loginCtx;
	}

	
    /**
     * Logs out every cached context, continuing past a failed logout, then empties the cache, all
     * under the write lock so no lookup sees a half-cleared map.
     */
    private static void clearContextCache(){
    	WRITE_LOCK.lock();
		try{
    	
    	if(!Util.isEmpty(USER_TGT_CACHE)){
    		for(LoginContext loginCtx : Util.safeIterable(USER_TGT_CACHE.values())){
    			try {
					loginCtx.logout();
				} catch (LoginException e) {
					LOGGER.warn(() -> "A runtime exception occurred while performing the logout operation. Skipping the error: ", e);
				}
    		}
    	}
    	
    	USER_TGT_CACHE.clear();
		}finally {
			WRITE_LOCK.unlock();
		}		
    }
    
    /*
     * Function to delete existing file
     */
    private static void deleteFile(String fileName){
    	// Taken under the write lock so deletion does not interleave with another thread's rewrite
    	// of the file.
    	WRITE_LOCK.lock();
		try {
		File file = new File(fileName);
        if(file.exists()){
        	file.delete();
        }
		}finally {
			WRITE_LOCK.unlock();
		}
    }
	
	/**
	 * Registers the Kerberos login module under this class's name as REQUIRED, so the login
	 * succeeds only if Kerberos authentication does.
	 */
	private static RuntimeJAASConfiguration generateJAASConfigObject(){
		
		Map<String, String> jaasOptions = new HashMap<>();
	    jaasOptions.put("refreshKrb5Config", "true");
	    jaasOptions.put("client", "true");
	    return RuntimeJAASConfiguration.getJAASConfigInstance(LOGIN_MODULE_NAME, KRB_LOGIN_MODULE_MECHANISM, LoginModuleControlFlag.REQUIRED, jaasOptions);
	}
    
    /**
     * One realm in the generated krb5.conf: a domain and the host names of its KDCs. Equality and
     * hashing use only the domain, ignoring case.
     */
    private static class KDCCacheEntry{
    	
    	private String domain = "";
    	private String domainRealm = "";
    	private List<String> kdcDomainServers = null;
		
		public KDCCacheEntry(String domain, String domainRealm, List<String> kdcDomainServerList) {
			this.domain = domain;
			this.kdcDomainServers = kdcDomainServerList;
		}
		
		/**
		 * Builds an entry with the domain's KDC host names. With an application config they come
		 * from ConnectionManager, with a fallback to the domain name's own host only when the
		 * domain has no configuration. Without a config the domain name is resolved directly. A
		 * null or empty domain, or any lookup failure, raises a ConnectorException.
		 */
		public static KDCCacheEntry getInstance(String domain, ADApplicationConfig adConfig, RPCService rpcService) throws ConnectorException{
			if(Util.isNullOrEmpty(domain)) {
				throw new ConnectorException("Unable to Create KDC entry for the Domain. Provided domain is null or empty");
			}
			String domainRealm = KDCCacheEntry.getDomainReamEntry(domain);
			List<String> kdcDomainServerList = null;
			if(null != adConfig) {
				List<String> fqdnsForDomain;
				try {
					// Any exception from the lookup, including the ConnectorException thrown just
					// below, is rewrapped with the message about finding the DC.
					fqdnsForDomain = ConnectionManager.getFqdnsForDomainName(domain, ConnectionManager.getConfiguredDomains(adConfig, domain), rpcService, adConfig);
					// An empty lookup result falls back to the domain name's own resolved host
					// only when the application has no configuration for the domain. A configured
					// domain whose servers and DNS name give no host fails instead.
					if(Util.isEmpty(fqdnsForDomain)) {
						DomainConfig domainConfig = adConfig.getDomainConfigFromDomainDN(domain);
						if(null == domainConfig) {
							LOGGER.debug(()-> " Domain Configuration for the domain: "+domain+" is not present in the application");
							fqdnsForDomain.add(InetAddress.getByName(domain).getHostName());
						}
						if(Util.isEmpty(fqdnsForDomain)) {
							throw new ConnectorException("Empty FQDN servers were returned by the internal API. Cannot proceed with domain SASL context creation for: "+domain);
						}
					}
				} catch (Exception e) {
					throw new ConnectorException("Could not create LDAP context using SASL. Error occurred while finding the fastest dc for the domain "+domain, e);
				}
				kdcDomainServerList = fqdnsForDomain;
			}else {
				List<String> kdcServers = new ArrayList<>();
				try {
					kdcServers.add(InetAddress.getByName(domain).getHostName());
				} catch (UnknownHostException e) {
					throw new ConnectorException("Unable to find Host for the domain: "+domain, e);
				}
				return new KDCCacheEntry(domain, getDomainReamEntry(domain), kdcServers);
			}
			return new KDCCacheEntry(domain, domainRealm, kdcDomainServerList);
		}
		
		/**
		 * Writes one "kdc = host" line per server and places them into the realm template,
		 * replacing "DOMAIN.NAME" with the uppercased domain and "kdcEntries" with the lines; for
		 * servers dc1.corp.local and dc2.corp.local this yields two kdc lines under realm
		 * CORP.LOCAL.
		 */
		public String getRealmEntry() {
			StringBuilder kdcEntriesForRealm = new StringBuilder();
			for(String kdcServerEntry : this.kdcDomainServers) {
				kdcEntriesForRealm.append("kdc = "+kdcServerEntry).append("\n");
			}
			return new String(Constants.Kerberos.MULTIPLE_REALM_ENTRIES)
					.replace("DOMAIN.NAME".toUpperCase(), this.domain.toUpperCase())
					.replace("kdcEntries", kdcEntriesForRealm);
		}
		
		/**
		 * Maps every host under the domain to its realm: "Corp.Local" gives ".corp.local =
		 * CORP.LOCAL".
		 */
		public String getDomainRealmEntry() {
			return ("."+domain.toLowerCase()+" = "+domain.toUpperCase());
		}
		
		/**
		 * Static form of the same mapping, usable before an entry exists.
		 */
		public static String getDomainReamEntry(String domain) {
			return ("."+domain.toLowerCase()+" = "+domain.toUpperCase());
		}
		
		/**
		 * Adds a server only to a list that already has entries, and never twice under the
		 * comparison used by isKDCServerFQDNPresent.
		 */
		public void addKDCServerIfNotPresent(String kdcFQDNString){
			if(Util.isNotNullOrEmpty(kdcFQDNString) 
					&& !Util.isEmpty(kdcDomainServers)
					&& !isKDCServerFQDNPresent(kdcFQDNString)) {
				this.kdcDomainServers.add(kdcFQDNString);
			}
		}
		
		/**
		 * Compares trimmed names ignoring case, so " DC1.corp.local" matches "dc1.CORP.LOCAL".
		 */
		public boolean isKDCServerFQDNPresent(String kdcFQDNString) {
			boolean found = false;
			if(Util.isNotNullOrEmpty(kdcFQDNString) 
					&& !Util.isEmpty(kdcDomainServers)) {
				for(String kdcServer : Util.safeIterable(kdcDomainServers)) {
					if(kdcFQDNString.trim().equalsIgnoreCase(kdcServer.trim())) {
						found = true;
						break;
					}
				}
			}
			return found;
		}
		
		/**
		 * Lowercases the domain before hashing, to agree with equalsIgnoreCase in equals.
		 */
		@Override
		public int hashCode(){
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.domain == null) ? 0 : domain.toLowerCase().hashCode());
			return result;
		}
		
		/**
		 * Entries are equal when their domains match ignoring case or are both null; server lists
		 * are not compared.
		 */
		@Override
	    public boolean equals(Object obj){
	        if (this == obj) {
	            return true;
            }else if (obj == null){
				return false;
			}else if (getClass() != obj.getClass()){
				return false;
			}else{
				KDCCacheEntry other = (KDCCacheEntry) obj;
			    if (this.domain == null) {
					if (other.domain != null){
					    return false;
					}
			    } else if (!domain.equalsIgnoreCase(other.domain)){
					return false;
				}
			}
			return true;
		}

		@Override
		public String toString() {
			return "KDCEntry [domain=" + domain + ", domainRealm=" + domainRealm + ", kdcDomainServers=" + kdcDomainServers + "]";
		}
    }
    
	/**
	 * NOTE: Re-try operation to get the LdapContext
	 * 1. Rewrite the krb5.conf temp file unless a custom krb5.conf file is present
	 * 2. Skip Cache usage to get a fresh LoginContext (TGT)
	 * @param isCustomKrbFilePresent 
	 * @return
	 * @throws Exception
	 */
    private javax.naming.ldap.LdapContext performRetry(boolean isCustomKrbFilePresent) throws Exception {
		
    	// Goes straight to the locked path with retry set, so the domains are reprocessed and the
    	// login ignores the TGT cache.
    	LOGGER.info(()-> "Performing retry operation to generate LdapContext for the domain "+this.domainControllerAddress+", using user: "+this.userName+" for Kerberos V5 authentication");
    	
    	javax.naming.ldap.LdapContext ldapCtx = null;
    	
    	try {
    		ldapCtx = this.performAtomicCreateLdapCtxOperation(false, true, isCustomKrbFilePresent);
    	} catch (Exception e) {
    		LOGGER.warn(()-> "Error occurred while generating context (SASL) objects during retry operation ", e);
    		throw new Exception("FATAL :: Error occurred while generating context (SASL) objects during retry operation for userName:  "+this.userName+" :"+e.getMessage(), e);
    	}
    	
    	// With retry set the locked path always logs in, so a null here means the login produced
    	// no context, and that is reported as a failure.
    	if(null == ldapCtx){
    		throw new Exception("FATAL :: Unable to create LdapContext in retry block for domain controller: "+this.domainControllerAddress+", using user: "+this.userName);
    	}
    	
    	return ldapCtx;
	}

}
