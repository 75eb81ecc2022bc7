package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ConnectionManager;

public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);

    @Override
    public Map<String, Object> getDependencyData() throws ConnectorException {
        // The parent may return null, so a fresh map is used to keep the TLS flags below from
        // failing.
        Map<String, Object> dependencyData = super.getDependencyData();
        if (dependencyData == null) {
            dependencyData = new HashMap<String, Object>();
        }

        boolean validateGC = getBooleanAttribute("validateGC");
        // The forest connection test runs only when GC validation is switched off. Its results go
        // into the same map.
        if (!validateGC) {
            ConnectionManager.testConnectionForForest(this.getADApplicationConfig(), getService(true, false), true, dependencyData, getKerberosSASLConnectionOptions());
        }

        // The TLS flags are best effort. A failure is only logged, and the map is returned without
        // them.
        try {
            dependencyData.put("useTLSForGC", ADUtil.isGCConfiguredWithTLS(this.getADApplicationConfig().getForestList()));
            dependencyData.put("useTLSForDC", ADUtil.isDCConfiguredWithTLS(this.getADApplicationConfig().getDomainList()));
        } catch(Exception ex) {
            _log.info(() -> "Error while populating TLS state in health check response " + ex.getMessage());
        }

        return dependencyData;
    }

    /**
     * Discovers the domains of the forest, or the domain controllers of the domain when one is given
     *
     * @param attributes Configuration attributes
     * @return discovered application attributes (map format)
     * @throws ConnectionFailedException  For connection errors to application
     * @throws ConnectorException         Generic connector exception for errors in connector operation
     */
    public Map<String,Object> discoverApplicationAttributes(Map<String,Object> attributes)
            throws ConnectionFailedException, ConnectorException {
        Map<String, Object> retDiscoveredAtt = new HashMap<String, Object>();
        ArrayList domains = new ArrayList();
        String Admin = "";
        String pass = "";
        String GCIpAddress = "";
        String domainName = "";
        String forestAuthenticationType= "";
        String iqServicePort = "";
        String iqServiceHost = "";
        boolean forestUseTLS = false;
        try
        {
            if(attributes.containsKey("forestAdmin"))
            {
                Admin = attributes.get("forestAdmin").toString();
                _log.debug(() -> this.get_requestID() + " Administrator : " + attributes.get("forestAdmin").toString());
            }
            if(attributes.containsKey("forestAdminPassword"))
            {
                pass = attributes.get("forestAdminPassword").toString();
                // The stored value is decrypted before use. A non-empty password is registered as
                // sensitive so that log output masks it.
                pass = getDecryptedAttributeValue(pass);
                if (Util.isNotNullOrEmpty(pass))
                {
                    LogContext.addSensitiveValue(pass);
                }
            }
            if(attributes.containsKey("forestGC"))
            {
                GCIpAddress = attributes.get("forestGC").toString();
                _log.debug(() -> this.get_requestID() + " Forest GC IP : " + attributes.get("forestGC").toString());
            }
            if(attributes.containsKey("forestUseTLS"))
            {
                // The cast requires a Boolean. Any other type throws here and surfaces as a
                // ConnectorException from the catch below.
                forestUseTLS = (Boolean) attributes.get("forestUseTLS");
                _log.debug(() -> this.get_requestID() + " Forest useTLS : " + attributes.get("forestUseTLS"));
            }
            if(attributes.containsKey("authenticationType"))
            {
                forestAuthenticationType = (String) attributes.get("authenticationType");
                // SASL settings are prepared before either lookup, since both lookups choose
                // between SASL and a simple bind from this type.
                initConnectorConfigForSASLCommunication(false, forestAuthenticationType);
                _log.debug(() -> this.get_requestID() + " Forest AuthenticationType : " + attributes.get("authenticationType"));
            }
            if(attributes.containsKey("forestDomain")) {
                domainName = attributes.get("forestDomain").toString();
            }
            if(attributes.containsKey("IQServiceHost") && attributes.get("IQServiceHost") != null)
            {
                iqServiceHost = attributes.get("IQServiceHost").toString();
                _log.debug(() -> this.get_requestID() + " IQService Host : " + attributes.get("IQServiceHost").toString());
            }
            if(attributes.containsKey("IQServicePort") && attributes.get("IQServicePort") != null)
            {
                iqServicePort = attributes.get("IQServicePort").toString();
                _log.debug(() -> this.get_requestID() + " IQService Port : " + attributes.get("IQServicePort").toString());
            }

            // With no forestDomain the call lists the forest's domains under "forestDomain".
            // Otherwise it lists that domain's controllers under "domainController". Only one key
            // is ever filled.
            if (Util.isNullOrEmpty(domainName))
            {
                domains = getDomains(Admin, pass, GCIpAddress, forestUseTLS, forestAuthenticationType, iqServiceHost, iqServicePort);
                retDiscoveredAtt.put("forestDomain", domains);
            }
            else
            {
                domains = getDomainController(Admin, pass, GCIpAddress, domainName, forestUseTLS, forestAuthenticationType);
                retDiscoveredAtt.put("domainController", domains);
            }

        }
        catch(Exception e) {
            // Every failure, including a bad cast or a failed bind, is logged and rethrown
            // wrapped, so callers see only ConnectorException.
            _log.error(() -> this.get_requestID() + " Exception in discoverApplicationAttributes ", e);
            throw new ConnectorException(e);
        }
        return retDiscoveredAtt;
    }

    /**
     * Delegates with no authentication type and no IQService host or port.
     */
    public ArrayList getDomains(String userName, String password, String GCIpAddress, boolean forestUseTLS) throws ConnectorException {
        return getDomains(userName, password, GCIpAddress, forestUseTLS, null, null, null);
    }

    public ArrayList getDomains(String userName, String password, String GCIpAddress, boolean forestUseTLS, String authenticationTypeVal, String iqServiceHost, String iqServicePort) throws ConnectorException {

        ArrayList domains = null;

        Hashtable env = new Hashtable();
        // GCIpAddress goes into the URL as given, so it may carry a port. The SASL path receives
        // only its address part.
        String ldapURL = "ldap://" + GCIpAddress;

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);

        boolean useSSLForGC = getBooleanAttribute("useSSLForGC");
        // The "ssl" protocol makes JNDI open the connection over TLS to the host and port in the
        // URL.
        if (forestUseTLS) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        env.put(Context.PROVIDER_URL, ldapURL);
        LdapContext ctx = null;

        try {
            if(ADUtil.isSASLEnabled(authenticationTypeVal)) {
                ctx = ConnectionManager.createSaslContext(userName, password, this.getADApplicationConfig(), getService(true, false), ADUtil.getGCIpAddressOnly(GCIpAddress), true, env, getKerberosSASLConnectionOptions());
            } else {
                ctx = new InitialLdapContext(env, null);
            }
            if (ctx == null)
            {
                throw new Exception("Could not create context");

            }
        } catch (Exception e) {
            // Only the message is kept, so the original exception's type and stack are not passed
            // on.
            throw new ConnectorException(e.getMessage());
        }
        try {

            SearchControls searchCtls = new SearchControls();
            String[] returnedAtts = {"distinguishedName"};
            searchCtls.setReturningAttributes(returnedAtts);
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // The empty search base with subtree scope covers everything under the server's root,
            // and each domain object found contributes its distinguished name.
            String searchFilter = "(&(objectCategory=Domain))";
            String searchBase = "";

            NamingEnumeration answer = search(ctx, getCompositeName(searchBase), searchFilter, searchCtls);
            // The list is created only after a successful bind and search, so a search with no
            // hits returns an empty list rather than null.
            domains = new ArrayList();
            while (answer.hasMoreElements()) {

                SearchResult sr = (SearchResult) answer.next();

                javax.naming.directory.Attributes attrs = sr.getAttributes();

                if (attrs != null) {

                    try {
                        for (NamingEnumeration ae = attrs.getAll(); ae.hasMore(); ) {

                            Attribute attr = (Attribute) ae.next();

                            for (NamingEnumeration e = attr.getAll(); e.hasMore(); ) {
                                domains.add(e.next().toString());
                            }
                        }
                    } catch (Exception e) {
                        // The enumeration and context are closed before rethrowing, because the
                        // normal close below is skipped on this path.
                        closeEnumeration(answer);
                        closeContext(ctx);
                        throw new ConnectorException("\nException occurred listing attributes: ", e);
                    }
                }
            }
            ConnectionManager.closeContext(ctx);
        } catch (NamingException e) {
            throw new ConnectorException("\nException occurred in searching directory: ", e);
        }
        return domains;
    }

    public ArrayList getDomainController(String adminName, String adminPassword, String domainIpAddress, String Domain, boolean forestUseTLS, String forestAuthenticationType) throws ConnectorException {

        ArrayList domainController = null;

        Hashtable env = new Hashtable();
        String ldapURL = "ldap://" + domainIpAddress;

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, adminName);
        env.put(Context.SECURITY_CREDENTIALS, adminPassword);

        boolean useSSLForGC = getBooleanAttribute("useSSLForGC");
        if (forestUseTLS) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        env.put(Context.PROVIDER_URL, ldapURL);
        LdapContext ctx = null;
        try {
            if(ADUtil.isSASLEnabled(forestAuthenticationType)) {
                // Unlike the domain lookup, this passes the address unchanged and no service to
                // the SASL context.
                ctx = ConnectionManager.createSaslContext(adminName, adminPassword, this.getADApplicationConfig(), null, domainIpAddress, true, env, getKerberosSASLConnectionOptions());
            } else {
                ctx = new InitialLdapContext(env, null);
            }
            if (ctx == null)
            {
                throw new Exception("Could not create context");

            }
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage());
        }
        try {

            SearchControls searchCtls = new SearchControls();
            String[] returnedAtts = {"dNSHostName"};
            searchCtls.setReturningAttributes(returnedAtts);
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // computer accounts with the SERVER_TRUST_ACCOUNT flag (8192), i.e. domain controllers
            String searchFilter = "(&(objectCategory=computer)(userAccountControl:1.2.840.113556.1.4.803:=8192))";
            // Domain must be a distinguished name, not a DNS name: "DC=example,DC=com" gives the
            // base "OU=Domain Controllers,DC=example,DC=com".
            String searchBase = "OU=Domain Controllers,"+Domain;

            Name name = getCompositeName(searchBase, ctx);
            NamingEnumeration answer = search(ctx, name, searchFilter, searchCtls);
            // Each returned dNSHostName value is added, giving one host name per domain
            // controller.
            domainController = new ArrayList();
            while (answer.hasMoreElements()) {

                SearchResult sr = (SearchResult) answer.next();

                javax.naming.directory.Attributes attrs = sr.getAttributes();

                if (attrs != null) {
                    try {
                        for (NamingEnumeration ae = attrs.getAll(); ae.hasMore(); ) {

                            Attribute attr = (Attribute) ae.next();

                            for (NamingEnumeration e = attr.getAll(); e.hasMore(); ) {
                                domainController.add(e.next().toString());
                            }
                        }
                    } catch (Exception e) {
                        closeEnumeration(answer);
                        closeContext(ctx);
                        throw new ConnectorException("\nException occurred listing attributes: ", e);
                    }
                }
            }
            ConnectionManager.closeContext(ctx);
        } catch (NamingException e) {
            throw new ConnectorException("\nException occurred in searching directory: ", e);
        }

        return domainController;
    }

}
