package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.Constants;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.connector.activedirectory.ForestConfig;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * 
 * This class provides support for Microsoft Active Directory application
 * working as an LDAP identity repository.
 * 
 */
public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log;

    public static String ATTR_DN;
    public static String ATTR_SAMACCOUNT_NAME;
    public static String ATTR_OBJECT_SID;
    public static String ATTR_MSDS_PRINCIPAL_NAME;

    private String _requestId;

    public void initiateRPCToDisposeShell() {
        getADApplicationConfig().updateLogContextWithSensitiveData();
        boolean manageLync = getBooleanAttribute("manageLync");
        boolean isMSAConfigured = !Util.isEmpty(getADApplicationConfig().getMSASearchDN());
        boolean disablePSCaching = getBooleanAttribute("disablePSCaching");
        // Shells are disposed only when one could have been opened (Lync management or an MSA
        // search DN) and PowerShell caching is not disabled.
        boolean initiateRPCToDispose = (manageLync || isMSAConfigured) && !disablePSCaching;
        // Disposal needs the request id of the earlier call. The finally block clears it, so each
        // request id triggers at most one disposal.
        if (initiateRPCToDispose && null != _requestId) {
            _log.info(() -> get_requestID() + " Disposing Powershell sessions");
            Map<String, Object> data = new HashMap<String, Object>();
            Application appObj = null;
            List<String> powerShellsToDispose = new ArrayList<String>();
            // Session keys are the trimmed, lower-cased application name plus a suffix. For
            // example, " AD Prod " gives "ad prod_GMSA_PSID" and "ad prod_LYNC_PSID".
            powerShellsToDispose.add(getApplication().getName().trim().toLowerCase() + "_GMSA_PSID");
            powerShellsToDispose.add(getApplication().getName().trim().toLowerCase() + "_LYNC_PSID");
            data.put("isRequestToDisposeShell", true);
            data.put("powerShellsToDispose", powerShellsToDispose);
            RpcRequest request = new RpcRequest("ADConnector", "getObject", data);
            request.setRequestId(_requestId);
            try {
                // The removals and the authorizationType override below are made on a deep copy,
                // so the application held by this connector keeps its settings.
                appObj = (Application) getConnectorServices().deepCopy(getApplication());
                Map<String, Object> app = null;
                app = appObj.getAttributes();
                if (null != app) {
                    app.remove("backUpAttributes");
                    if ("host.example.com".equals(getStringAttribute("host"))) {
                        app.remove("host");
                    }
                    if (Util.isIdentityNow()) {
                        app.put("authorizationType", "simple");
                    }
                }
                // Passwords in the copied attributes are encoded before the map is sent with the
                // request.
                EncodePasswords(app);     // Encode passwords
                data.put("Application", app);
                RPCService service = getService();
                RpcResponse response = service.execute(request);
                // Check that there is a response
                if (response != null) {
                    processResponse(response);
                }
            } catch (Exception ex) {
                // The failure is only logged and not rethrown, so a failed disposal never fails
                // the caller.
                _log.error(() -> get_requestID() + " Error from additional RPC call to dispose powershell : " + ex);
            } finally {
                appObj = null;
                // The id is cleared whether or not the call succeeded.
                _requestId = null;
            }
        } else {
            _log.debug(() -> get_requestID() + " RequestID is null!!, not invoking RPC to dispose powershell");
        }

        return;
    }

    /**
     * Connect to the global catalog of the given forest
     *
     * @throws ConnectorException
     */
    protected LdapContext connectGC(String forestName) throws ConnectorException {
        LdapContext ldapContext = null;
        try {
            String forestAdmin = null;
            String forestAdminPassword = null;
            String forestGC = null;
            ForestConfig forestConfObject = null;

            // Per-forest credentials are looked up only when a forest name is given and forests
            // are configured.
            if (Util.isNotNullOrEmpty(forestName)) {
                if (!Util.isEmpty(getADApplicationConfig().getForestList())) {
                    forestConfObject = getADApplicationConfig().getForestFromName(forestName);
                    forestAdmin = forestConfObject.getUserName();
                    forestAdminPassword = forestConfObject.getPassword();
                    forestGC = forestConfObject.getGcServer();
                }
            }
            // If any of the three forest values is missing, all three are taken from the
            // application attributes together, so admin, password and GC server always come from
            // one source.
            if (forestConfObject == null || Util.isNullOrEmpty(forestAdmin) ||
                    Util.isNullOrEmpty(forestAdminPassword) || Util.isNullOrEmpty(forestGC)) {
                forestAdmin = (String) getAttribute("forestAdmin");
                forestAdminPassword = (String) getAttribute("forestAdminPassword");
                forestGC = (String) getAttribute("forestGC");
            }
            // If any value is still missing, no bind is attempted and null is returned.
            if (Util.isNotNullOrEmpty(forestAdmin) && Util.isNotNullOrEmpty(forestAdminPassword)
                    && Util.isNotNullOrEmpty(forestGC)) {

                Hashtable<String, String> env = new Hashtable<String, String>();
                // The GC value is used as-is after the scheme, so any port must be part of it.
                String ldapURL = "ldap://" + forestGC;
                env.put(Context.PROVIDER_URL, ldapURL);
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, forestAdmin);
                String pass = getDecryptedAttributeValue(forestAdminPassword);
                // These attributes are returned as byte arrays rather than strings.
                env.put("java.naming.ldap.attributes.binary", "objectguid " + ATTR_OBJECT_SID);
                env.put(Context.SECURITY_CREDENTIALS, pass);

                boolean useSSL = getBooleanAttribute("useSSLForGC");
                if (useSSL) {
                    env.put(Context.SECURITY_PROTOCOL, "ssl");
                }
                long start = System.currentTimeMillis();
                ldapContext = new InitialLdapContext(env, null);
                long end = System.currentTimeMillis();
                final long delay = end - start;
                // A bind slower than 15000 ms (15 seconds) is logged as a warning but still used.
                if (delay > 15000) {
                    _log.warn(() -> get_requestID() + " There is delay of " + delay
                            + " milliseconds while connecting to Forest global catalog");
                }
                if (env.containsKey(Context.PROVIDER_URL)) {
                    final String loggingForestAdmin = forestAdmin;
                    _log.info(() -> get_requestID() + " Connected Forest GC with url:"
                            + env.get(Context.PROVIDER_URL) + " Administrator :" + loggingForestAdmin);
                }
            } // Valid parameters
        } catch (NamingException e) {
            // Both bind and decryption failures are reported as AuthenticationFailedException.
            Exception ex = new Exception("Failed to connect to server:" + e.getMessage());
            _log.error(() -> get_requestID() + " Failed to connect to server:" + e.getMessage() + " ", e);
            throw new AuthenticationFailedException(ex);
        } catch (GeneralException e) {
            Exception ex = new Exception(get_requestID() + " Failed to connect to server:" + e.getMessage());
            _log.error(() -> get_requestID() + " Failed to connect to server:" + e.getMessage() + " ", e);
            throw new AuthenticationFailedException(ex);
        }
        return ldapContext;
    }


    /* Builds the account ResourceObject, either partially from the given
     * LDAP attributes or in full through buildObject().
     */
    private branobex.object.ResourceObject buildResourceObject(javax.naming.directory.Attributes ldapAttrs, Schema schema,
                                               LdapContext adminContext, String identity, boolean isBuildPartialRoConfigured)
            throws NamingException, ConnectorException {
        branobex.object.ResourceObject ro =
                new branobex.object.ResourceObject(identity, null /* instance */, "account");
        // The partial path uses only the attributes already read. The full path goes through
        // buildObject with the admin context.
        if (isBuildPartialRoConfigured) {
            _log.info(() -> get_requestID() + " Building Partial ResourceObject for : " + identity);
            Attributes spAttrs = buildAttributes(identity, schema, ldapAttrs, isBuildPartialRoConfigured);

            // Set the display name from the attributes for the partial RO configuration
            String displayAttr = schema.getDisplayAttribute();
            String displayName = null;
            if (displayAttr != null) {
                displayName = (String) spAttrs.getString(displayAttr);
                if (displayName != null) {
                    ro.setDisplayName(displayName);
                } else if (displayAttr.equalsIgnoreCase(ATTR_MSDS_PRINCIPAL_NAME)) {
                    String distinguishedName = spAttrs.getString(ATTR_DN);
                    String sAMAccountName = spAttrs.getString(ATTR_SAMACCOUNT_NAME);
                    if (Util.isNotNullOrEmpty(distinguishedName) && Util.isNotNullOrEmpty(sAMAccountName)) {
                        // All punctuation is stripped from sAMAccountName first, so "j.doe-1"
                        // becomes "jdoe1".
                        String attrMSDSPrincipalName = ADUtil.getMSDSPrincipalName(distinguishedName, sAMAccountName.replaceAll("\\p{P}", ""));
                        ro.setAttribute(ATTR_MSDS_PRINCIPAL_NAME, attrMSDSPrincipalName);
                        ro.setDisplayName(attrMSDSPrincipalName);
                    }
                }
            }
            // Set the uuid from the attributes for the partial RO configuration
            Object oObjectGUID = spAttrs.get("objectguid");
            if (oObjectGUID != null) {
                _log.debug(() -> _requestID + " Setting ResourceObject Uuid :" + oObjectGUID.toString());
                ro.setUuid(oObjectGUID.toString());
                // objectguid always becomes the uuid, but it stays in the attributes only if the
                // schema defines it.
                if (schema.getAttributeDefinition("objectguid") == null) {
                    spAttrs.remove("objectguid");
                    _log.debug(()->_requestID + " Removed entry of objectGUID from spAttributes as it has no attribute definition");
                }
            }

            // Set the objectType on the object
            if (null != schema.getAttributeDefinition("objectType")) {
                // objectType is forced to "User" only when the schema defines that attribute.
                spAttrs.put("objectType", "User");
            }
            ro.setAttributes(spAttrs);

            if (null != ro) {
                boolean _guidAccountNativeID = false;
                boolean _guidGroupNativeID = false;
                // With a GUID native identity, the identity becomes the identity attribute's
                // value, or uid when that is absent.
                if (ADUtil.isNativeIdentityGUID(schema)) {
                    _guidAccountNativeID = true;
                    Object nativeAttr = ro.getAttribute(schema.getIdentityAttribute());
                    if (nativeAttr == null)
                        nativeAttr = ro.getAttribute("uid");
                    ro.setIdentity((String) nativeAttr);
                }

                // When the group schema uses GUIDs, each extended-DN memberOf value is replaced by
                // its objectGUID, keeping the list order.
                if (ADUtil.isNativeIdentityGUID(getApplication().getSchema("group"))) {
                    _guidAccountNativeID = true;
                    processROForDNTypeAttrs(ro);
                    Object mObject = ro.getAttribute("memberOf");

                    if (null != mObject) {
                        List<String> memberOflist = Util.otol(mObject);
                        if (!Util.isEmpty(memberOflist)) {
                            List guidMemberOf = new ArrayList();
                            for (String eDNString : Util.safeIterable(memberOflist)) {
                                ExtendedDN eDN = new ExtendedDN(eDNString);
                                guidMemberOf.add(eDN.getObjectGUID());
                            }

                            ro.remove("memberOf");
                            ro.put("memberOf", guidMemberOf);
                        }
                    }

                }

                if (_guidAccountNativeID || _guidGroupNativeID) {
                    // A DN-type display name in extended DN form is reduced to its plain DN.
                    if (Constants.ADOOTBAttrsHelper.isAttrPresentINDNTypes(schema.getDisplayAttribute())) {
                        String name = ro.getDisplayName();
                        if (ExtendedDN.isTypeExtendedDN(name)) {
                            name = ((new ExtendedDN(name)).getDn());
                            ro.setDisplayName(name);
                        }
                    }
                }
            }
        } else {
            _log.info(() -> get_requestID() + " Building full ResourceObject for: " + identity);
            ro = buildObject(adminContext, ldapAttrs, schema, identity);
        }
        return ro;
    }

    private void initADApplicationConfig() throws ConnectorException {
        // The configuration is initialised before the processing flags are set.
        getADApplicationConfig().init();
        setROProcessingStatus(Util.isIdentityNow());
        // When the feature flag is absent, it defaults to false.
        setAccountExpiresDefaultEpoch(Util.otob(getFeatureFlagValue("CON_AD_ACCOUNTEXPIRES_DEFAULT_EPOCH", false)));
    }

}
