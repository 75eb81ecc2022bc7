package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ResourceObject;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;

public class ADLDAPConnector extends LDAPConnector {
    private static ConnectorLogger _log;

    public static String ATTR_OBJECT_SID;
    String _createdOnServer;

    /*
     * Checks whether any attribute level request in the returned request of the
     * response has a failed result.
     */
    private boolean anyAttributeRequestFailed(RpcResponse rpcResponse) {
        boolean anyAttributeRequestFailure = false;
        try {
            if (rpcResponse != null && rpcResponse.getResultAttributes() != null &&
                    rpcResponse.getResultAttributes().get("returnRequest") != null) {

                // The returned request is read from the "returnRequest" result attribute, and any
                // exception below is logged and reported as no failure, so a malformed response
                // never blocks the caller.
                AbstractRequest rpcResponseABR = (AbstractRequest) rpcResponse.getResultAttributes().get("returnRequest");
                List<AttributeRequest> attrReqsResponse = rpcResponseABR.getAttributeRequests();

                if (!Util.isEmpty(attrReqsResponse)) {
                    anyAttributeRequestFailure = attrReqsResponse.stream().
                            filter(attRes -> {
                                return attRes != null && attRes.getResult() != null;
                            }).
                            anyMatch(attRes -> {
                                return "failed".equalsIgnoreCase(attRes.getResult().getStatus());
                            });
                }
            }

        } catch (Exception ex) {
            _log.info(() -> "Failed to check create attribute level result status " + ex.getMessage());
            anyAttributeRequestFailure = false;
        }
        return anyAttributeRequestFailure;

    }

    /*
     * Check the request for any errors or warnings at top level result.
     * Return true if present, otherwise false
     */
    private boolean anyFailuresInRequest(AbstractRequest req) {
        boolean anyFailure = false;

        //If any errors or warnings are available in top level result.
        if ((req != null) && (req.getResult() != null) &&
                ((req.getResult().getErrors() != null) || (req.getResult().getWarnings() != null))) {

            anyFailure = true;
        }
        return anyFailure;

    }

    /*
     * Copies the requested memberOfSharedMailbox values of an account request without
     * failures into the Resource Object, unless it already holds that attribute.
     */
    private void updateROWithSMBEntitlements(ResourceObject ro, String objectType, AbstractRequest req) {

        // This applies only to account requests without top-level errors or warnings, and only
        // when the object has no memberOfSharedMailbox value yet. A value already on the object is
        // never overwritten. The object itself must be non-null.
        if (!Util.isNullOrEmpty(objectType) && "account".equalsIgnoreCase(objectType) &&
                isSharedMbxAttributeInSchema() && req != null && req.getAttributeRequest("memberOfSharedMailbox") != null &&
                (!anyFailuresInRequest(req) && ro.getAttributes() != null && !ro.getAttributes().containsKey("memberOfSharedMailbox"))) {
            List<String> smbList = new ArrayList<>();
            // The set drops values repeated across attribute requests, so the stored list holds
            // each mailbox once, in no fixed order.
            Set<String> smbs = new HashSet<>();

            for (AttributeRequest att : Util.safeIterable(req.getAttributeRequests("memberOfSharedMailbox"))) {
                if (att != null && att.getValue() != null) {

                    for (String val : Util.safeIterable(Util.otol(att.getValue()))) {
                        smbs.add(val);
                    }
                }
            }
            smbList.addAll(smbs);
            _log.debug(() -> "Adding requested memberOfSharedMailbox in resource object");
            ro.setAttribute("memberOfSharedMailbox", smbList);
        }
    }

    /*
     * Connects to the given server, reusing the environment of an existing context
     * when one is available, with the given credentials.
     */
    protected LdapContext connect(Map<String, LdapContext> domainContextMap,
                                  String containerDN, String server,
                                  String user, String password)
            throws ConnectorException {
        LdapContext ldapContext = null;
        Hashtable env = null;
        String url = null;
        try {
            // An existing context for the container DN is preferred. Without cached contexts, the
            // default connection is used as the template.
            if (domainContextMap.size() > 0) {
                ldapContext = getContextForDN(domainContextMap, containerDN);
            } else {
                ldapContext = connect();
            }
            if (ldapContext != null) {
                env = ldapContext.getEnvironment();
                url = (String) env.get("java.naming.provider.url");
                // Only the server in the template URL is swapped, so the rest of the template
                // environment carries over to the new context.
                url = ADUtil.getNewURL(url, server, null);
                env.put("java.naming.provider.url", url);
                String authType = getRequiredStringAttribute("authorizationType");
                // Credentials are applied only when authorization is not "none". A null user or
                // password keeps whatever the template already held.
                if ("none".compareToIgnoreCase(authType) != 0) {
                    if (user != null) {
                        env.put("java.naming.security.principal", user);
                    }
                    if (password != null) {
                        env.put("java.naming.security.credentials", password);
                    }
                }
            } else {
                if ((user != null) && (password != null)) {
                    env = getConnectionSettings(user, password);
                } else {
                    env = getConnectionSettings();
                }

                url = "ldap://" + server + ":" + getRequiredStringAttribute("port");
                // The URL is set only when the connection settings already contain a provider URL
                // key.
                if (env.containsKey("java.naming.provider.url")) {
                    env.put("java.naming.provider.url", url);
                }
            }
            ldapContext = new InitialLdapContext(env, null);
            if (env.containsKey("java.naming.provider.url")) {
                String loggingURL = (String) env.get("java.naming.provider.url");
                _log.debug(() -> get_requestID() + " Connected server with url:" + loggingURL);
            }

        } catch (NamingException e) {
            Exception ex = new Exception(
                    "Failed to connect to server:" + e.getMessage());
            _log.error(() -> get_requestID() + " Failed to connect to server:" + e.getMessage(), e);
            // Both naming and configuration errors surface as an authentication failure.
            throw new AuthenticationFailedException(ex);
        } catch (GeneralException e) {
            Exception ex = new Exception(
                    "Failed to connect to server:" + e.getMessage());
            _log.error(() -> get_requestID() + " Failed to connect to server:" + e.getMessage(), e);
            throw new AuthenticationFailedException(ex);
        }

        return ldapContext;
    }

    /**
     * Returns true as soon as any configured attribute appears among the modified attributes. A
     * missing or empty configuration list always gives false.
     */
    public boolean shouldGetFullROInDeltaForSpecificAttributeChanges(javax.naming.directory.Attributes modAttrs) {
        boolean retVal = false;
        List<String> configAttr = getStringListAttribute("attributeListForFullROinDelta");
        for (String attr : Util.safeIterable(configAttr)) {

            if (modAttrs.get(attr) != null) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /*
     * Connects to the server the object was created on, if known;
     * otherwise uses the default connection.
     */
    @Override
    public LdapContext connect() throws ConnectorException {
        LdapContext ctx = null;

        // When the creating server is known, every connection is pinned to it. Otherwise the
        // parent's default connection logic applies.
        if (_createdOnServer != null) {
            try {
                Hashtable env = getConnectionSettings();
                String url = "ldap://" + _createdOnServer + ":" + getRequiredStringAttribute("port");
                env.put("java.naming.provider.url", url);
                long s1 = System.currentTimeMillis();
                ctx = new InitialLdapContext(env, null);
                long s2 = System.currentTimeMillis();
                long delay = (s2 - s1);
                // Slow binds over 15000 ms (15 seconds) are only logged. The context is still
                // returned.
                if (delay > 15000L) {
                    _log.warn(() -> get_requestID() + " There was delay of " + delay + " milliseconds while creating Initial LDAP Context");
                }
                if (env.containsKey("java.naming.provider.url")) {
                    _log.debug(() -> get_requestID() + " Connected server with url:" + env.get("java.naming.provider.url"));
                }
            } catch (NamingException e) {
                _log.error(() -> get_requestID() + " Naming exception occurred while creating LDAP context ", e);
                Exception ex = new Exception(
                        "Failed to connect to server: " + _createdOnServer + e.getMessage());
                throw new AuthenticationFailedException(ex);

            } catch (GeneralException e) {
                _log.error(() -> get_requestID() + " General exception occurred while creating LDAP context ", e);
                Exception ex = new Exception(
                        "Failed to connect to server: " + _createdOnServer + e.getMessage());
                throw new AuthenticationFailedException(ex);
            }


        } else
            ctx = super.connect();

        return ctx;

    }

    protected Hashtable<String, Object> getCommonConnectionSetting()
            throws GeneralException, ConnectorException {
        Hashtable env = new Hashtable();
        boolean useSSL = getBooleanAttribute("useSSL");
        if (useSSL) {
            env.put("java.naming.security.protocol", "ssl");
        }

        // Attributes whose values are returned as binary data
        _log.debug(() -> get_requestID() + " Incorporating facility to retrieve objectGUID");
        // These are space-separated names that JNDI returns as byte arrays instead of strings, so
        // the GUID and SID values keep their raw bytes.
        String binaryAttributes = "objectguid" + " " +
                ATTR_OBJECT_SID + " " +
                "msExchMailboxGuid" + " " +
                "mS-DS-ConsistencyGuid" + " " +
                "sIDHistory";
        env.put("java.naming.ldap.attributes.binary", binaryAttributes);

        String ldapContext = getStringAttribute("ldapContextFactory");
        if (ldapContext == null) {
            // Defaults apply when unset: the JDK LDAP factory and following referrals.
            ldapContext = "com.sun.jndi.ldap.LdapCtxFactory";
        }
        env.put("java.naming.factory.initial", ldapContext);
        String referral = getStringAttribute("referral");
        if (referral == null) {
            referral = "follow";
        }
        env.put("java.naming.referral", referral);

        String value = getStringAttribute("ldapDrefAliases");
        if (value != null) {
            env.put("java.naming.ldap.derefAliases", value);
        }


        if (!isConnectionPoolingDisabled()) {
            env.put("com.sun.jndi.ldap.connect.pool", "true");
        }
        // Any configured attribute whose key starts with "com.sun.jndi" is copied into the
        // environment unchanged. Because this runs last, such a key overrides the pooling flag set
        // above.
        Map attrs = getAttributes();
        if (attrs != null) {
            Set keys = attrs.keySet();
            if (keys != null) {
                for (Iterator it = keys.iterator(); it.hasNext(); ) {
                    String key = (String) it.next();
                    if (key.startsWith("com.sun.jndi")) {
                        Object val = attrs.get(key);

                        env.put(key, val);
                    }
                }
            }
        }

        return env;
    }
}
