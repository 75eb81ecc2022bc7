/*
 * Opens JNDI LDAP contexts for Active Directory and runs the connection tests built on them.
 * Domain contexts go through connectToServers, which walks a server list and moves past
 * unreachable hosts. Global catalog contexts come from connectGC. Both build their JNDI settings
 * in buildEnvironment and switch to SPSASLContextManager through createSaslContext when the
 * configuration enables SASL. testConnectionForSearchDNs records, in normalized lowercase form,
 * the domain DNs it reached, so that testConnectionDomain, given the same set, skips them. The
 * caller owns each returned context and closes it, for example with closeContext.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.connector.activedirectory.Constants.BindType;

/**
 * Opens the LDAP contexts of an Active Directory application: to the domain controllers of a
 * domain (configured servers, or the domain's DNS name for a DNS bind), to the global catalog of
 * a forest, and SASL (Kerberos) contexts through SPSASLContextManager.
 */
@Untraced
public class ConnectionManager {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(ConnectionManager.class);

    /**
     * The LDAP context factory of the JDK's JNDI provider.
     */
    private static final String LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * JNDI returns the attributes named here as byte arrays instead of strings.
     */
    private static final String BINARY_ATTRIBUTES = "objectguid objectSid msExchMailboxGuid mS-DS-ConsistencyGuid sIDHistory";
    /**
     * The JDK LDAP provider reads this value as a connect timeout in milliseconds, given as a
     * string.
     */
    private static final String CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
    /**
     * The Active Directory global catalog ports: plain LDAP on 3268, over SSL on 3269.
     */
    private static final String GC_PORT = "3268";
    private static final String GC_SSL_PORT = "3269";
    /** Name of the krb5.conf file that SPSASLContextManager writes itself. */
    private static final String GENERATED_KRB_FILE = "iiq.ad.krb5.conf";

    private ConnectionManager() {
    }

    /**
     * An LDAP context bound with SASL (GSSAPI). It keeps everything it was created with, so that
     * an equal context can be created again, and logs the Kerberos login out on close unless told
     * to skip it (a cached login must stay valid for later contexts).
     */
    public static class SaslContext extends InitialLdapContext {

        private final LoginContext _loginCtx;
        private final String _user;
        private final String _password;
        private final ADApplicationConfig _adConfig;
        private final RPCService _rpcService;
        private final String _domainControllerAddress;
        private final boolean _isGcCall;
        private final Hashtable<String, Object> _environmentSettings;
        private final boolean _cacheTicket;
        private final BindType _bindType;
        /**
         * False by default, so close logs the Kerberos login out unless the flag is set first.
         */
        private boolean _skipCredLogout = false;

        protected SaslContext(Hashtable<?, ?> environment, Control[] connCtls, LoginContext loginCtx, String user,
                String password, ADApplicationConfig adConfig, RPCService rpcService, String domainControllerAddress,
                boolean isGcCall, Hashtable<String, Object> environmentSettings, boolean cacheTicket, BindType bindType)
                throws NamingException {
            // The superclass builds the context from the environment before any field here is set.
            super(environment, connCtls);
            _loginCtx = loginCtx;
            _user = user;
            _password = password;
            _adConfig = adConfig;
            _rpcService = rpcService;
            _domainControllerAddress = domainControllerAddress;
            _isGcCall = isGcCall;
            _environmentSettings = environmentSettings;
            _cacheTicket = cacheTicket;
            _bindType = bindType;
        }

        public String getUser() {
            return _user;
        }

        public String getPassword() {
            return _password;
        }

        public ADApplicationConfig getAdConfig() {
            return _adConfig;
        }

        public RPCService getRpcService() {
            return _rpcService;
        }

        public String getDomainControllerAddress() {
            return _domainControllerAddress;
        }

        public boolean isGcCall() {
            return _isGcCall;
        }

        public Hashtable<String, Object> getEnvironmentSettings() {
            return _environmentSettings;
        }

        public boolean isCacheTicket() {
            return _cacheTicket;
        }

        public BindType getBindType() {
            return _bindType;
        }

        /**
         * Set to true before close when the login must stay usable for later contexts.
         */
        public void set_skipCredLogout(boolean skipCredLogout) {
            _skipCredLogout = skipCredLogout;
        }

        @Override
        public void close() throws NamingException {
            // The logout runs in finally, so it happens even when closing the connection fails.
            // That close failure still propagates, while a logout failure is only logged.
            try {
                super.close();
            } finally {
                if (!_skipCredLogout && null != _loginCtx) {
                    try {
                        _loginCtx.logout();
                    } catch (LoginException e) {
                        LOGGER.warn(() -> "Logout of the Kerberos login of " + _user + " failed: " + e.getMessage());
                    }
                }
            }
        }
    }

    /** Closes the context, ignoring null and any failure. */
    public static void closeContext(DirContext ctx) {
        // Every failure is swallowed, so a close in a finally block can't hide the error that led
        // there.
        if (null != ctx) {
            try {
                ctx.close();
            } catch (Exception e) {
                LOGGER.debug(() -> "Failed to close context: " + e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------------ SASL

    public static LdapContext createSaslContext(String user, String password, ADApplicationConfig adConfig,
            RPCService rpcService, String domainControllerAddress, Hashtable<String, Object> env,
            Map<String, Object> kerberosSASLOptions) throws ConnectorException {
        // Delegates with isGcCall false, so the context is for a domain controller and not the
        // global catalog.
        return createSaslContext(user, password, adConfig, rpcService, domainControllerAddress, false, env,
                kerberosSASLOptions);
    }

    public static LdapContext createSaslContext(String user, String password, ADApplicationConfig adConfig,
            RPCService rpcService, String domainControllerAddress, boolean isGcCall, Hashtable<String, Object> env,
            Map<String, Object> kerberosSASLOptions) throws ConnectorException {
        // Delegates with a null bind type.
        return createSaslContext(user, password, adConfig, rpcService, domainControllerAddress, isGcCall, env,
                kerberosSASLOptions, null);
    }

    /**
     * Creates a Kerberos (GSSAPI) bound context to the given domain controller. The user must be
     * given as a user principal name; the environment is copied, so the caller's stays as it is.
     */
    public static LdapContext createSaslContext(String user, String password, ADApplicationConfig adConfig,
            RPCService rpcService, String domainControllerAddress, boolean isGcCall, Hashtable<String, Object> env,
            Map<String, Object> kerberosSASLOptions, BindType bindType) throws ConnectorException {
        // The connector instance is required because SPSASLContextManager is looked up with it.
        if (null == adConfig || null == adConfig.getConnectorInstance()) {
            throw new ConnectorException("Cannot create SASL context without the application configuration");
        }
        // The manager gets this copy, so settings it adds never reach the caller's table.
        Hashtable<String, Object> environment = new Hashtable<String, Object>();
        if (null != env) {
            environment.putAll(env);
        }
        LOGGER.debug(() -> "Creating SASL context for " + user + " on " + domainControllerAddress);
        try {
            SPSASLContextManager manager = SPSASLContextManager.getInstance(adConfig.getConnectorInstance(), user,
                    password, domainControllerAddress, environment, rpcService, bindType, kerberosSASLOptions,
                    isGcCall);
            LdapContext ctx = manager.getSASLContextForLDAP();
            if (null == ctx) {
                throw new ConnectorException("Could not create SASL context on " + domainControllerAddress);
            }
            return ctx;
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException("Failed to create SASL context on " + domainControllerAddress + " for "
                    + user + ": " + e.getMessage(), e);
        }
    }

    public static boolean isCustomKerberosFilePresent() {
        String krbFile = System.getProperty("java.security.krb5.conf");
        // True only for a krb5.conf system property naming an existing file that is not the one
        // SPSASLContextManager generates. For example, an existing /etc/krb5.conf gives true,
        // while any path ending in iiq.ad.krb5.conf gives false.
        return Util.isNotNullOrEmpty(krbFile) && !krbFile.endsWith(GENERATED_KRB_FILE) && new File(krbFile).isFile();
    }

    // ------------------------------------------------------------------ plain contexts

    /** Creates a context from a complete JNDI environment, e.g. that of another context. */
    public static LdapContext createContext(Hashtable<?, ?> env) throws ConnectorException {
        try {
            // No request controls are sent.
            return new InitialLdapContext(env, null);
        } catch (NamingException e) {
            throw new ConnectorException("Failed to create context: " + e.getMessage(), e);
        }
    }

    /**
     * Creates a context for the domain with the given bind type: DNS binds to the domain's DNS
     * name (which resolves to one of its domain controllers), any other to its configured servers.
     */
    public static LdapContext createContext(DomainConfig domainConfig, BindType bindType,
            ADApplicationConfig adConfig, Map<String, Object> kerberosSASLOptions) throws ConnectorException {
        if (null == domainConfig) {
            throw new ConnectorException("No domain configuration given to create the context");
        }
        List<String> servers = new ArrayList<String>();
        // A DNS bind tries a single address, the domain's DNS name. Any other type tries every
        // configured server, with tryAll set so that an unreachable one passes on to the next.
        if (bindType == BindType.DNS) {
            servers.add(ADUtil.getDomainNameFromDN(domainConfig.getDomainDN()));
        } else {
            for (String server : Util.safeIterable(domainConfig.getServerList())) {
                servers.add(server);
            }
        }
        return connectToServers(domainConfig, servers, true, adConfig, null, kerberosSASLOptions, bindType);
    }

    /**
     * Creates a context to a domain controller of the domain holding the DN. The preferred host
     * (the server that answered last time) is tried first, then the configured servers; without
     * servers, or for a serverless domain, the domain's DNS name is used. With
     * retryOnConnectionFailure a server that can't be reached passes on to the next one.
     */
    public static LdapContext createContextForDN(String dn, boolean retryOnConnectionFailure,
            ADApplicationConfig adConfig, RPCService rpcService, String preferredHost,
            Map<String, Object> kerberosSASLOptions) throws ConnectorException {
        String domainDN = ADUtil.getDomainDNFromSearchDN(dn);
        DomainConfig domainConfig = null == adConfig ? null : adConfig.getDomainConfigFromDomainDN(domainDN);
        if (null == domainConfig) {
            throw new ConnectorException("No domain configuration found for " + dn);
        }
        // The insertion-ordered set keeps the preferred host first and drops it from the
        // configured list when it appears there as well. For example, preferred "dc2" with servers
        // [dc1, dc2] gives [dc2, dc1].
        Set<String> servers = new LinkedHashSet<String>();
        if (Util.isNotNullOrEmpty(preferredHost)) {
            servers.add(preferredHost);
        }
        BindType bindType = null;
        // The serverless flag forces the DNS name even when servers are configured.
        if (areServersConfigured(domainConfig) && !domainConfig.getUseServerless()) {
            servers.addAll(domainConfig.getServerList());
        } else {
            servers.add(ADUtil.getDomainNameFromDN(domainConfig.getDomainDN()));
            // The bind type stays null for configured servers and becomes DNS only for the DNS
            // name.
            bindType = BindType.DNS;
        }
        return connectToServers(domainConfig, new ArrayList<String>(servers), retryOnConnectionFailure, adConfig,
                rpcService, kerberosSASLOptions, bindType);
    }

    private static LdapContext connectToServers(DomainConfig domainConfig, List<String> servers, boolean tryAll,
            ADApplicationConfig adConfig, RPCService rpcService, Map<String, Object> kerberosSASLOptions,
            BindType bindType) throws ConnectorException {
        // A list holding only blank entries passes this check, but the loop then skips each entry
        // and the final exception carries no cause.
        if (Util.isEmpty(servers)) {
            throw new ConnectorException("No server configured for domain " + domainConfig.getDomainDN());
        }
        // Port 389 applies when the domain sets none.
        String port = Util.isNotNullOrEmpty(domainConfig.getPort()) ? domainConfig.getPort().trim() : "389";
        Exception lastError = null;
        for (String server : servers) {
            if (Util.isNullOrEmpty(server)) {
                continue;
            }
            String host = ADUtil.getGCIpAddressOnly(server.trim());
            // A server that names its own port is used as is. For example, "dc1:636" stays
            // "dc1:636", while "dc1" with no domain port becomes "dc1:389".
            String hostPort = server.indexOf(':') > 0 ? server.trim() : host + ":" + port;
            // -1 means no connect timeout is set for domain contexts.
            Hashtable<String, Object> env = buildEnvironment(adConfig, hostPort, domainConfig.getUseSSL(),
                    domainConfig.getUser(), domainConfig.getDecryptedPassword(), domainConfig.getAuthType(), -1);
            try {
                LdapContext ctx;
                // The SASL path gets the bare host, and the port reaches it only inside the
                // environment.
                if (ADUtil.isSASLEnabled(domainConfig)) {
                    ctx = createSaslContext(domainConfig.getUser(), domainConfig.getDecryptedPassword(), adConfig,
                            rpcService, host, false, env, kerberosSASLOptions, bindType);
                } else {
                    ctx = new InitialLdapContext(env, null);
                }
                LOGGER.debug(() -> "Connected to " + hostPort + " for domain " + domainConfig.getDomainDN());
                return ctx;
            } catch (AuthenticationException e) {
                throw new ConnectorException("Authentication failed on " + hostPort + " for domain "
                        + domainConfig.getDomainDN() + ": " + e.getMessage(), e);
            } catch (Exception e) {
                lastError = e;
                LOGGER.warn(() -> "Failed to connect to " + hostPort + " for domain " + domainConfig.getDomainDN()
                        + ": " + e.getMessage());
                // Only connection failures move on to the next server, and only when tryAll is
                // set; any other error, such as a naming error from the bind, stops here.
                if (!tryAll || !isConnectionFailure(e)) {
                    break;
                }
            }
        }
        throw new ConnectorException("Failed to connect to domain " + domainConfig.getDomainDN()
                + (null != lastError ? ": " + lastError.getMessage() : ""), lastError);
    }

    private static boolean isConnectionFailure(Exception e) {
        Throwable t = e;
        while (null != t) {
            // The cause chain is walked, so a connection error wrapped in a ConnectorException by
            // createSaslContext still counts.
            if (t instanceof CommunicationException || t instanceof ServiceUnavailableException
                    || t instanceof java.net.ConnectException || t instanceof UnknownHostException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * The JNDI environment to bind to host:port; binary attributes, referral handling, pooling and
     * "com.sun.jndi..." settings are taken from the application as the connector does.
     */
    private static Hashtable<String, Object> buildEnvironment(ADApplicationConfig adConfig, String hostPort,
            boolean useSSL, String user, String password, String authType, int connectTimeoutMillis) {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
        env.put(Context.PROVIDER_URL, "ldap://" + hostPort);
        env.put("java.naming.ldap.attributes.binary", BINARY_ATTRIBUTES);
        if (useSSL) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        if (Util.isNotNullOrEmpty(user)) {
            // With a user, the domain's auth type applies, or "simple" when none is given; without
            // one the bind is anonymous ("none").
            env.put(Context.SECURITY_AUTHENTICATION, Util.isNotNullOrEmpty(authType) ? authType : "simple");
            env.put(Context.SECURITY_PRINCIPAL, user);
            // Hashtable rejects null values, so a missing password is sent as an empty string.
            env.put(Context.SECURITY_CREDENTIALS, null == password ? "" : password);
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        // Only a positive timeout is set, so 0 and -1 leave the provider default.
        if (connectTimeoutMillis > 0) {
            env.put(CONNECT_TIMEOUT, String.valueOf(connectTimeoutMillis));
        }
        ADLDAPConnector connector = null == adConfig ? null : adConfig.getConnectorInstance();
        String referral = null == connector ? null : connector.getStringAttribute("referral");
        // Referrals are followed unless the application's "referral" attribute says otherwise.
        env.put(Context.REFERRAL, Util.isNotNullOrEmpty(referral) ? referral : "follow");
        // These are copied after the defaults above, so an application attribute such as
        // "com.sun.jndi.ldap.connect.timeout" overrides the timeout set from the argument. Null
        // values are skipped because Hashtable can't hold them.
        if (null != connector && null != connector.getAttributes()) {
            for (Map.Entry<String, Object> entry : connector.getAttributes().entrySet()) {
                if (null != entry.getKey() && entry.getKey().startsWith("com.sun.jndi") && null != entry.getValue()) {
                    env.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return env;
    }

    // ------------------------------------------------------------------ global catalog

    public static LdapContext connectGC(ForestConfig forestConfig, ADApplicationConfig adConfig,
            RPCService rpcService, Map<String, Object> kerberosSASLOptions) throws ConnectorException {
        // The timeout comes from the application's "gcConnectionTimeout" attribute.
        return connectGC(forestConfig, adConfig, rpcService, getGCConnectionTimeout(adConfig), kerberosSASLOptions);
    }

    /**
     * Binds to the forest's global catalog (port 3268, or 3269 with TLS, unless the GC server
     * names its own port) with the forest's credentials.
     */
    public static LdapContext connectGC(ForestConfig forestConfig, ADApplicationConfig adConfig,
            RPCService rpcService, int connectionTimeoutMillis, Map<String, Object> kerberosSASLOptions)
            throws ConnectorException {
        if (null == forestConfig || Util.isNullOrEmpty(forestConfig.getGcServer())) {
            throw new ConnectorException("No global catalog server configured"
                    + (null != forestConfig ? " for forest " + forestConfig.getForestName() : ""));
        }
        String gcServer = forestConfig.getGcServer().trim();
        String host = ADUtil.getGCIpAddressOnly(gcServer);
        // For example, "gc1" with TLS becomes "gc1:3269", without TLS "gc1:3268", and "gc1:3270"
        // is kept as given.
        String hostPort = gcServer.indexOf(':') > 0 ? gcServer : host + ":" + (forestConfig.isUseTLS() ? GC_SSL_PORT : GC_PORT);
        Hashtable<String, Object> env = buildEnvironment(adConfig, hostPort, forestConfig.isUseTLS(),
                forestConfig.getUserName(), forestConfig.getDecryptedPassword(), forestConfig.getAuthorisationType(),
                connectionTimeoutMillis);
        try {
            if (ADUtil.isSASLEnabled(forestConfig)) {
                // The SASL context skips the debug log below. Its ConnectorException is not a
                // NamingException, so it passes up unwrapped.
                return createSaslContext(forestConfig.getUserName(), forestConfig.getDecryptedPassword(), adConfig,
                        rpcService, host, true, env, kerberosSASLOptions);
            }
            LdapContext ctx = new InitialLdapContext(env, null);
            LOGGER.debug(() -> "Connected to global catalog " + hostPort + " of forest " + forestConfig.getForestName());
            return ctx;
        } catch (NamingException e) {
            throw new ConnectorException("Failed to connect to global catalog " + hostPort + " of forest "
                    + forestConfig.getForestName() + ": " + e.getMessage(), e);
        }
    }

    /** The GC connect timeout in milliseconds from "gcConnectionTimeout"; 0 or less for none. */
    public static int getGCConnectionTimeout(ADApplicationConfig adConfig) {
        if (null != adConfig && null != adConfig.getConnectorInstance()) {
            return adConfig.getConnectorInstance().getIntAttribute("gcConnectionTimeout");
        }
        // -1 without an application or connector instance, so buildEnvironment sets no timeout.
        return -1;
    }

    // ------------------------------------------------------------------ configuration checks

    public static boolean areServersConfigured(DomainConfig domainConfig) {
        // True only when at least one list entry is non-blank, since blank entries are skipped
        // when connecting.
        if (null == domainConfig || Util.isEmpty(domainConfig.getServerList())) {
            return false;
        }
        for (String server : domainConfig.getServerList()) {
            if (Util.isNotNullOrEmpty(server)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isIQServiceConfigured(ADApplicationConfig adConfig) {
        return null != adConfig && null != adConfig.getConnectorInstance()
                && Util.isNotNullOrEmpty(adConfig.getConnectorInstance().getStringAttribute("IQServiceHost"));
    }

    /** True when the application asks for binding through the domains' DNS names ("useDNSBind"). */
    public static boolean isDnsBindConfigured(ADApplicationConfig adConfig) {
        return null != adConfig && null != adConfig.getConnectorInstance()
                && adConfig.getConnectorInstance().getBooleanAttribute("useDNSBind");
    }

    /** The configured domains of the given DNS domain name (e.g. "corp.example.com"). */
    public static List<DomainConfig> getConfiguredDomains(ADApplicationConfig adConfig, String domainName) {
        List<DomainConfig> domains = new ArrayList<DomainConfig>();
        if (null != adConfig && Util.isNotNullOrEmpty(domainName)) {
            // The domain name is turned into a domain DN for the lookup, so the list holds at most
            // one domain.
            DomainConfig domainConfig = adConfig.getDomainConfigFromDomainDN(ADUtil.getDomainDnFromName(domainName));
            if (null != domainConfig) {
                domains.add(domainConfig);
            }
        }
        return domains;
    }

    /**
     * The host names of the domain controllers of the domain: the configured servers of its
     * domains, resolved to names, or else the hosts the domain's DNS name resolves to. The list
     * returned can be added to.
     */
    public static List<String> getFqdnsForDomainName(String domainName, List<DomainConfig> configuredDomains,
            RPCService rpcService, ADApplicationConfig adConfig) {
        // The insertion-ordered set drops duplicate hosts and keeps the order of first appearance.
        Set<String> fqdns = new LinkedHashSet<String>();
        for (DomainConfig domainConfig : Util.safeIterable(configuredDomains)) {
            for (String server : Util.safeIterable(domainConfig.getServerList())) {
                if (Util.isNotNullOrEmpty(server)) {
                    fqdns.add(hostName(ADUtil.getGCIpAddressOnly(server.trim())));
                }
            }
        }
        // DNS is consulted only when no configured server produced a name, and yields the
        // canonical name of each address the domain name resolves to.
        if (fqdns.isEmpty() && Util.isNotNullOrEmpty(domainName)) {
            try {
                for (InetAddress address : InetAddress.getAllByName(domainName)) {
                    fqdns.add(address.getCanonicalHostName());
                }
            } catch (UnknownHostException e) {
                LOGGER.debug(() -> "Domain name " + domainName + " does not resolve");
            }
        }
        return new ArrayList<String>(fqdns);
    }

    /**
     * A name resolves to itself, while an IP literal goes through a reverse lookup. A host that
     * can't be resolved comes back unchanged.
     */
    private static String hostName(String server) {
        try {
            return InetAddress.getByName(server).getHostName();
        } catch (UnknownHostException e) {
            return server;
        }
    }

    /** True when the context still answers: the entry at baseDN can be read through it. */
    public static boolean validateLDAPContext(LdapContext ctx, String baseDN) {
        if (null == ctx) {
            return false;
        }
        try {
            // A null baseDN reads the empty name, the server's root entry. CompositeName.add makes
            // the DN a single component, so any "/" in it is not taken as a separator.
            ctx.getAttributes(new CompositeName().add(null == baseDN ? "" : baseDN), new String[] { "objectClass" });
            return true;
        } catch (Exception e) {
            LOGGER.debug(() -> "Context validation for " + baseDN + " failed: " + e.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------------ test connection

    /**
     * Connects to the domain of every account search DN and checks that the search DN exists.
     * The domains connected to are added to testedDomainDN.
     *
     * @return the search DNs checked
     */
    public static Set<String> testConnectionForSearchDNs(ADApplicationConfig adConfig, Set<String> testedDomainDN,
            RPCService rpcService, Map<String, Object> kerberosSASLOptions) throws ConnectorException {
        Set<String> searchDNs = new LinkedHashSet<String>();
        for (SearchDNConfig searchDNConfig : Util.safeIterable(adConfig.getSearchDN())) {
            String searchDN = searchDNConfig.getSearchDN();
            if (Util.isNullOrEmpty(searchDN)) {
                continue;
            }
            // An explicit domain DN in the search DN configuration wins over the one derived from
            // the search DN.
            String domainDN = Util.isNotNullOrEmpty(searchDNConfig.getDomainDN()) ? searchDNConfig.getDomainDN()
                    : ADUtil.getDomainDNFromSearchDN(searchDN);
            LdapContext ctx = null;
            try {
                // No preferred host is given, and retry is on, so every configured server may be
                // tried.
                ctx = createContextForDN(domainDN, true, adConfig, rpcService, null, kerberosSASLOptions);
                ctx.getAttributes(new CompositeName().add(searchDN), new String[] { "objectClass" });
                searchDNs.add(searchDN);
                if (null != testedDomainDN) {
                    // Stored without spaces and in lower case, the same form testConnectionDomain
                    // checks against.
                    testedDomainDN.add(ADUtil.removeSpacesFromDN(domainDN).toLowerCase());
                }
            } catch (NamingException e) {
                throw new ConnectorException("Search DN " + searchDN + " could not be read: " + e.getMessage(), e);
            } finally {
                closeContext(ctx);
            }
        }
        return searchDNs;
    }

    /**
     * Connects to the global catalog of every forest that names one. Failures are thrown, or with
     * recordInDependencyData only put into dependencyData under "forestConnectionErrors".
     */
    public static void testConnectionForForest(ADApplicationConfig adConfig, RPCService rpcService,
            boolean recordInDependencyData, Map<String, Object> dependencyData, Map<String, Object> kerberosSASLOptions)
            throws ConnectorException {
        List<String> errors = new ArrayList<String>();
        for (ForestConfig forestConfig : Util.safeIterable(adConfig.getForestList())) {
            if (null == forestConfig || Util.isNullOrEmpty(forestConfig.getGcServer())) {
                continue;
            }
            LdapContext ctx = null;
            try {
                // The test is the bind alone: the context is opened and closed at once.
                ctx = connectGC(forestConfig, adConfig, rpcService, kerberosSASLOptions);
            } catch (ConnectorException e) {
                // Without recording, the first failing forest ends the loop.
                if (!recordInDependencyData) {
                    throw e;
                }
                errors.add(e.getMessage());
            } finally {
                closeContext(ctx);
            }
        }
        // Errors are stored only when there are some and a map was given, so with a null map they
        // are dropped.
        if (recordInDependencyData && null != dependencyData && !errors.isEmpty()) {
            dependencyData.put("forestConnectionErrors", errors);
        }
    }

    /** Connects to every configured domain not yet in testedDomainDN. */
    public static void testConnectionDomain(ADApplicationConfig adConfig, Set<String> testedDomainDN,
            RPCService rpcService, Map<String, Object> kerberosSASLOptions) throws ConnectorException {
        // With a null set a local one is used, so domains repeated in the list are still tested
        // only once.
        Set<String> tested = null == testedDomainDN ? new HashSet<String>() : testedDomainDN;
        for (DomainConfig domainConfig : Util.safeIterable(adConfig.getDomainList())) {
            if (null == domainConfig || Util.isNullOrEmpty(domainConfig.getDomainDN())) {
                continue;
            }
            String domainDN = ADUtil.removeSpacesFromDN(domainConfig.getDomainDN()).toLowerCase();
            if (tested.contains(domainDN)) {
                continue;
            }
            LdapContext ctx = null;
            try {
                // The domain is marked tested only after its connection succeeds. The first
                // failure propagates and leaves the remaining domains untested.
                ctx = createContextForDN(domainDN, true, adConfig, rpcService, null, kerberosSASLOptions);
                tested.add(domainDN);
            } finally {
                closeContext(ctx);
            }
        }
    }
}
