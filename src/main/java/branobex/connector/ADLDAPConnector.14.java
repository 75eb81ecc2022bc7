package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADApplicationConfig;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.AuthenticationSearchResult;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.object.Schema;
import branobex.tools.Message;

/**
 * Connector for Active Directory that extends the LDAPConnector
 */
public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log;

    public static String ATTR_DN;
    public static String ATTR_USER_PRINCIPAL_NAME;
    public static String ATTR_MSDS_PRINCIPAL_NAME;

    /**
     * Application configuration for the connector
     */
    ADApplicationConfig _adApplicationConfig;

    boolean _isAuthFlow;

    //<editor-fold desc="Authentication">

    /**
     * Overriding connector's authenticate method to handle container based authentication on behalf of MSDS PrincipalName
     */
    @Override
    public branobex.object.ResourceObject authenticate(String userName, String password)
            throws AuthenticationFailedException, ConnectorException, SchemaNotDefinedException, ExpiredPasswordException, ObjectNotFoundException {

        branobex.object.ResourceObject obj = null;
        Schema schema;

        _isAuthFlow = true;
        _log.info(() -> get_requestID() + " Starting authenticate operation for: " + userName + ", application name: " + getApplication().getName());

        if (!Util.isNullOrEmpty(userName) && !Util.isNullOrEmpty(password)) {
            try {

                //Look up the username in the containers resolved for the provided source username.

                Hashtable env = null; //required for authentication
                String userPrincipalName = null;

                boolean buildPartialRO = getBooleanAttribute("buildPartialROOnAuthentication");

                initADApplicationConfig();
                initConnectorConfigForSASLCommunication(false, null);
                getADApplicationConfig().setRetryCount(3);
                getADApplicationConfig().setSkipSleep(true);

                schema = getSchema("account");
                LdapContext adminContext;

                LdapContext authContext = null;

                Map<String, String> containerList = getAuthenticationContainers(userName);

                //search for the user in the containers
                Map<String, AuthenticationSearchResult> results = findUserInContainers(userName, containerList);

                if (!Util.isEmpty(results)) {
                    _log.debug(() -> get_requestID() + " Completed the search for the user: " + userName);
                    // Found identity from our provided source identity!
                    String identity = results.keySet().iterator().next();
                    AuthenticationSearchResult asr = results.get(identity);
                    // Extended DNs are reduced to the plain DN before the domain lookup and before
                    // building the resource object.
                    if (ExtendedDN.isTypeExtendedDN(identity)) {
                        identity = new ExtendedDN(identity).getDn();
                    }

                    DomainConfig userDomainConfig = getADApplicationConfig().getDomainConfigFromDomainDN(ADUtil.getDomainDNFromSearchDN(identity));

                    adminContext = asr.getContext();

                    // The UPN is read only when SASL is enabled for the user's domain or its
                    // forest.
                    if (ADUtil.isSASLEnabled(userDomainConfig) || ADUtil.isSASLEnabled(_adApplicationConfig.getForestFromName(userDomainConfig.getForestName()))) {
                        // Required for sasl auth
                        Attribute userPrincipalNameAttr = asr.getSearchResult().getAttributes().get(ATTR_USER_PRINCIPAL_NAME);
                        Object val = userPrincipalNameAttr != null ? userPrincipalNameAttr.get() : null;
                        if (val != null) {
                            userPrincipalName = val.toString();
                            _log.debug(() -> get_requestID() + " Got " +  ATTR_USER_PRINCIPAL_NAME + " as " + val.toString());
                        }
                    }

                    obj = buildResourceObject(asr.getSearchResult().getAttributes(), schema, adminContext, identity, buildPartialRO);

                    // The admin connection's environment is kept and reused for the user bind
                    // after the admin context is closed. It stays null only when nothing was
                    // found, and that case throws at the check below before env is touched.
                    env = adminContext.getEnvironment();

                    //closing admin connection
                    closeContext(adminContext);
                    adminContext = null;
                }
                // Mapped to ObjectNotFoundException by the catch below.
                if (obj == null)
                    throw new NameNotFoundException();

                if (ADUtil.isMSAGMSAAccount(obj)) {
                    throw new ConnectorException("Pass-through authentication is not supported for MSA/GMSA accounts");
                }

                // Disabled accounts are rejected before any bind, so their password is never
                // tested.
                if (obj.get("IIQDisabled") != null && (Boolean) obj.get("IIQDisabled")) {
                    _log.warn(() -> get_requestID() + " Authentication cannot be processed with disabled accounts: " + userName);
                    throw new AuthenticationFailedException(new Message("passthrough_account_disabled", new Object[0]));
                }


                try {

                    _log.debug(() -> get_requestID() + " Authenticating the user using the received credentials");

                    if (password != null) {
                        env.put(Context.SECURITY_CREDENTIALS, password);
                    }

                    if (Util.isNotNullOrEmpty(userName)) {
                        // The bind uses the resolved identity, not the name as typed, so a
                        // DOMAIN\name input still binds with the entry's identity.
                        env.put(Context.SECURITY_PRINCIPAL, obj.getIdentity());
                    }

                    // Connection pooling is turned off so that this bind with the user's
                    // credentials opens its own connection rather than reusing a pooled one.
                    env.put("com.sun.jndi.ldap.connect.pool", "false");

                    // Checking if SASL enabled
                    if (env.get(Context.SECURITY_AUTHENTICATION) != null &&
                            ADUtil.isSASLEnabled(env.get(Context.SECURITY_AUTHENTICATION).toString())) {

                        // SASL binds need the userPrincipalName read during the search. A plain
                        // Exception here falls to the last catch and becomes a ConnectorException.
                        if (Util.isNullOrEmpty(userPrincipalName)) {
                            throw new Exception("User's pricipal name not found in AD database. User is " + obj.getIdentity());
                        }

                        // The SASL config is first set up with no mechanism, then set up again
                        // here with the one from the admin environment.
                        initConnectorConfigForSASLCommunication(false, Util.otos(env.get(Context.SECURITY_AUTHENTICATION)));

                        authContext = ConnectionManager.createSaslContext(
                                userPrincipalName,
                                password,
                                getADApplicationConfig(),
                                getService(true, false),
                                ADUtil.getServerAddressFromUrl((String) env.get(Context.PROVIDER_URL)),
                                env, getKerberosSASLConnectionOptions());
                    } else {
                        //default authentication flow
                        authContext = new InitialLdapContext(env, null);
                    }

                } finally {
                    closeContext(authContext);
                    authContext = null;
                }

                processROForIDN(obj);
            } catch (AuthenticationException e) {
                if (Util.isNotNullOrEmpty(userName)) {
                    // This may throw ExpiredPasswordException first; otherwise the failure is
                    // reported as AuthenticationFailedException.
                    checkForExpiredPasswordException(null, userName, obj, e);
                }

                _log.error(() -> get_requestID() + " Error occurred while authenticating User " + userName + ". Failed to Authenticate the user ", e);
                throw new AuthenticationFailedException(e);
            } catch (NameNotFoundException e) {
                _log.info(() -> get_requestID() + " Error occurred while authenticating User. User with username:" + userName + " was not found");
                throw new ObjectNotFoundException("Authentication Exception : ObjectNotFound " + userName);
            }  catch (NamingException e) {
                // Reached only by naming errors other than authentication failures and missing
                // entries, which are caught first.
                _log.error(() -> get_requestID() + " Error occurred while authenticating User " + userName, e);
                throw new ConnectorException(e);
            } catch (ConnectorException e) {
                _log.error(() -> get_requestID() + " Authentication failed for: " + userName + " ", e);
                // Rethrown unchanged, for example the MSA/GMSA rejection above.
                throw e;
            } catch (Exception e) {
                _log.error(() -> get_requestID() + " Error occurred while authenticating User: " + userName + " " , e);
                // Error text is matched as a string. "password has expired" is matched in any case
                // and carries the resource object. The two pre-authentication texts are matched
                // case-sensitively.
                if (e.getMessage().toLowerCase().contains("password has expired")) {
                    ExpiredPasswordException expEx = new ExpiredPasswordException(userName);
                    expEx.setResourceObject(obj);
                    throw expEx;
                } else if(e.getMessage().contains("Pre-authentication information was invalid (24)") || e.getMessage().contains("Clients credentials have been revoked")){
                    throw new AuthenticationFailedException(e);
                }

                throw new ConnectorException(e);
            }

            if (null != obj) {
                _log.info(() -> get_requestID() + " Authentication successfully complete for: " + userName + ", application name: " + getApplication().getName());
            }
            this._isAuthFlow = false;
            return obj;
        } else {
            // Both username and password must be non-empty.
            _log.error(() -> get_requestID() + " FATAL:: Required parameters for PTA not present.");
            throw new AuthenticationFailedException("Username or password cannot have null or empty value");
        }
    }

    /**
     * Method to find and return the containers where the particular username is located
     *
     * @param userName : Source username for which authentication needs to be performed (DN or MSDS pricipalname)
     * @return : A map of containers where the user is located with respective filters
     * @throws SchemaNotDefinedException
     */
    private Map<String, String> getAuthenticationContainers(String userName) throws SchemaNotDefinedException {
        Map<String, String> containerList = new HashMap<>();

        //get all domain config details
        Map<String, DomainConfig> domainDNToDomainConfMap = this.getADApplicationConfig().getDomainDNToDomainConfigMap();

        // whether the search should cover the configured containers
        boolean searchInContainers = this.getBooleanAttribute("searchInContainers");

        // account schema of the application
        Schema schema = getApplication().getAccountSchema();

        // Handling for msDS-PrincipalName conversion
        if (userName.contains("\\") && !userName.toLowerCase().contains("dc=") && getAuthSearchAttrs().contains(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME)) {
            // Taken only when the name holds a backslash, holds no "dc=", and msDS-PrincipalName
            // is one of the authentication search attributes.
            _log.debug(() -> get_requestID() + " Username: " + userName + " is in the form of msDS-PrincipalName");

            // The regex "\\\\" matches one literal backslash, so "SALES\jdoe" splits into "SALES"
            // and "jdoe".
            String[] temp = userName.split("\\\\");

            // dn of domain config
            String strDN = "DC=" + temp[0];

            if (!Util.isEmpty(domainDNToDomainConfMap)) {
                for (String domainDN : domainDNToDomainConfMap.keySet()) {
                    // A case-insensitive prefix match: "DC=SALES" matches "DC=sales,DC=local". The
                    // first match wins.
                    if (domainDN.toLowerCase().startsWith(strDN.toLowerCase()) ) {
                        containerList.putAll(getConainerListForDN(schema, domainDN, searchInContainers));
                        break;
                    }
                }
            }
        } else if (userName.toLowerCase().contains("dc=") && getAuthSearchAttrs().contains(ADLDAPConnector.ATTR_DN)) {
            // Taken only when the name contains "dc=" and DN is one of the authentication search
            // attributes. The domain is derived from the DN itself.
            _log.debug(() -> get_requestID() + " Username: " + userName + " is in the form of distinguished name");

            // the user name to resolve is exact DN
            containerList.putAll(getConainerListForDN(schema, getDomainDNFromSearchDN(userName), searchInContainers));

        } else {

            // no domain could be resolved from the username
            containerList.putAll(getConainerListForDN(schema, null, searchInContainers));

        }

        // Handling for IIQ 6.3 app config parameters
        if (Util.isEmpty(containerList)) {
            // Fallback when no container was resolved: the account schema's searchDN is used with
            // its iterateSearchFilter.
            _log.debug(() -> get_requestID() + " Application configuration is of type 6.3 IdentityIQ version.");
            Schema accountSchema = getSchema("account");
            String baseDn = (String) getSchemaConfig(accountSchema, "searchDN");
            String baseIterateSearchFilter = (String) getSchemaConfig(accountSchema, "iterateSearchFilter");

            if (Util.isNotNullOrEmpty(baseDn))
                containerList.put(baseDn, baseIterateSearchFilter);
        }
        // May be empty when no searchDN is configured.
        return containerList;
    }

    //</editor-fold>
}
