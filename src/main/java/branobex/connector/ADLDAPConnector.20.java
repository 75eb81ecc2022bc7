package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.directory.Attribute;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.connector.activedirectory.ExceptionHandler;
import branobex.object.Application;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;

/**
 * Microsoft Active Directory Connector is an integrated connector
 * which supports native operations through iQService for an
 * Active Directory application.
 * It extends from the base connector class {@link LDAPConnector}
 */
@SuppressWarnings("rawtypes")
public class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log;

    public static String ATTR_ACCESS_CONTROL;
    public static String ATTR_ACCESS_CONTROL_COMPUTED;

    private String _requestId;
    String _createdOnServer;
    boolean _isAggFlow;

    /**
     * Resolves the account states of the resource object from the
     * userAccountControl attribute and its computed counterpart.
     *
     * @param attrs LDAP attributes of the account
     * @param obj   resource object whose states are set
     */
    private void processUserAccessControls(javax.naming.directory.Attributes attrs, branobex.object.ResourceObject obj) {
        String controlFlags = null;
        Attribute accessCntrl = attrs.get(ATTR_ACCESS_CONTROL);
        if (accessCntrl != null) {
            String controlFlagStrComputd = null;
            Attribute accessCntrlComputd = attrs.get(ATTR_ACCESS_CONTROL_COMPUTED);
            try {
                controlFlags = (String) accessCntrl.get();
                if (accessCntrlComputd != null) {
                    controlFlagStrComputd = (String) accessCntrlComputd.get();
                }
            } catch (final Exception e) {
                // If reading the flags fails, the error is only logged: controlFlags stays null
                // and no account state is set. If only the computed value fails, the plain flags
                // are still used.
                _log.warn(() -> get_requestID() + " Unable to resolve " + ADLDAPConnector.ATTR_ACCESS_CONTROL + " : " + e.toString());
            }
            // Account states are resolved only when the flags are present and non-empty. A missing
            // computed attribute is passed on as null.
            if (Util.isNotNullOrEmpty(controlFlags)) {
                resolveAccountStates(obj, controlFlags, controlFlagStrComputd);
            }
        }
    }

    /**
     * Returns null without any RPC call when no schema attribute contains the TS prefix and Lync
     * is not enabled. Otherwise it returns the "object" map from the response, or null when the
     * response has no result attributes.
     */
    private Map<String, Object> getLyncTerServiceAttr(String nativeIdentity, boolean isLyncEnabled) throws Exception {
        Map<String, Object> objmap = null;
        Map<String, Object> Data = null;
        List<String> TSAttr = new ArrayList<String>();
        List<String> schAttr = getSchema("account").getAttributeInternalOrNames();
        String strTSPrefix = (String) getApplication().getAttributeValue("TSPrefix");
        boolean disablePSCaching = getBooleanAttribute("disablePSCaching");

        // An empty or missing TSPrefix falls back to "TS_".
        if (Util.isNullOrEmpty(strTSPrefix)) {
            strTSPrefix = "TS_";
        }

        for (String strAttr : schAttr) {
            // This is a substring match, not a prefix match, so "MY_TS_X" also counts when the
            // prefix is "TS_".
            if (strAttr.contains(strTSPrefix)) {
                TSAttr.add(strAttr);
            }
        }

        if (TSAttr.size() > 0 || isLyncEnabled) {

            _log.debug(() -> get_requestID() + " Getting LYNC attributes for: " + nativeIdentity);

            // Edits below are made on a deep copy, so the live application's attributes are not
            // changed by what is sent.
            Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
            Map<String, Object> Application = appObj.getAttributes();
            Application = ADUtil.removeSpacesFromAppDNAttributes(Application);
            if(null != Application){
				Application.remove("backUpAttributes");
				if ("host.example.com".equals(getStringAttribute("host"))) {
					Application.remove("host");
				}
				if(Util.isIdentityNow()) {
					Application.put("authorizationType", "simple");
				}
			}

            Application.put("readLync", isLyncEnabled);
            Application.put("reusePowShell", _isAggFlow);
            if (_isAggFlow && !disablePSCaching) {
                // The name is trimmed and lower-cased, so " Corp AD " gives "corp ad_LYNC_PSID".
                String uniquePSIdentifier = getApplication().getName().trim().toLowerCase() + "_LYNC_PSID";
                Application.put("PSUniqueIdentifier", uniquePSIdentifier);
            }
            EncodePasswords(Application);

            Application.put("SchemaAttributes", getSchema("account").getAttributeInternalOrNames());
            Data = new HashMap<String, Object>();
            Data.put("Application", Application);
            Data.put("EntityType", "Account");
            Data.put("nativeIdentity", nativeIdentity);
            Data.put("TSAttributes", TSAttr);
            Data.put("createdOnServer", _createdOnServer);

            if (Util.isNullOrEmpty(strTSPrefix)) {
                Data.put("TSPrefix", "TS_");
            } else {
                Data.put("TSPrefix", strTSPrefix);
            }
            RpcRequest request = new RpcRequest("ADConnector", "getObject", Data);
            // In an aggregation with Lync, the request id returned by the previous call is sent
            // back on the next one.
            if (_requestId != null && isLyncEnabled && _isAggFlow) {
                request.setRequestId(_requestId);
            }
            RPCService service = getService();
            RpcResponse response = null;
            try {
                response = service.execute(request);
                if (response == null) {
                    throw new Exception("NULL Response returned from the remote rpc for getObject");
                } else {
                    processResponse(response);
                    if (isLyncEnabled && _isAggFlow) {
                        _requestId = response.getRequestId();
                    }
                    Map<String, Object> retAttrs = response.getResultAttributes();
                    if (retAttrs != null) {
                        objmap = (Map<String, Object>) retAttrs.get("object");
                    }
                }
            } catch (Exception ex) {
                // Clearing the id on failure means the next Lync request goes out without the
                // failed call's id.
                if (isLyncEnabled) {
                    _requestId = null;
                }
                throw ex;
            }
        }
        return objmap;
    }

    /**
     * Returns null when the map is empty, the key is absent or the value is null. Class.cast
     * throws ClassCastException when the value is of another type.
     */
    private <ReturnType> ReturnType getAttribute(Map<String, Object> optionsMap, String attributeName, Class<ReturnType> type) {
        ReturnType attrValue = null;
        if (!Util.isEmpty(optionsMap) && optionsMap.containsKey(attributeName)) {
            attrValue = type.cast(optionsMap.get(attributeName));
        }
        return attrValue;
    }

    /**
     * This is to verify whether this connector is working properly with the
     * given configuration. This method connects to the server and performs
     * iQServiceInfo retrieval followed by rpc test.
     */
    @Override
    public void testConfiguration() throws ConnectorException {

        // set up the logging context for this operation
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

        final StringBuilder startLogBuilder = new StringBuilder();
        final StringBuilder endLogBuilder = new StringBuilder();
        startLogBuilder.append(get_requestID())
                .append(" Starting test configuration for application: ")
                .append(getApplication().getName());

        _log.info(startLogBuilder::toString);
        try {
            // The AD config and SASL options are set up before the domain check and the connection
            // tests, which read them.
            initADApplicationConfig();
            initConnectorConfigForSASLCommunication(false, null);
        	// At least one domain setting or a host is required. This exception is also caught
        	// below and passed through ExceptionHandler like any other failure.
        	if(!isDomainSettingDefined() && Util.isNullOrEmpty(getStringAttribute("host"))) {
				final StringBuilder errorBuilder = new StringBuilder();
				errorBuilder.append(get_requestID())
				.append(" Test configuration for application: ")
				.append(getApplication().getName())
				.append(" Failed with error - ")
				.append("Domain details for at least one domain is mandatory.");
                _log.error(() -> get_requestID() + errorBuilder.toString());
				throw new InvalidConfigurationException("Domain details for at least one domain is mandatory.");
			}
        	// The search DNs that were actually processed are the ones handed to iQService to
        	// test.
        	List<String> searchDNs = new ArrayList<String>(testConnection());
            testIQServiceConnection(searchDNs);
            endLogBuilder.append(get_requestID())
                    .append(" Test configuration successful for application: ")
                    .append(getApplication().getName());
            _log.info(endLogBuilder::toString);
        } catch (final Exception e) {
            final StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append(get_requestID())
                    .append(" Test configuration failed for application: ")
                    .append(getApplication().getName())
                    .append(" Cause for failure: ")
                    .append(ADUtil.getExceptionCause(e));
            _log.error(errorBuilder::toString);
            throw ExceptionHandler.handleException(e);
        }
    }

    /**
     * This method helps in testing the connection to the iQService.
     * {@link AbstractIQserviceConnector#getIQServiceInfoInstance()} is used
     * to retrieve the IQService Info from the application.
     */
    private void testIQServiceConnection(List<String> searchDNs) throws ConnectorException {
        Map<String, Object> App = null; // App holds the Application
        try {
            AbstractIQserviceConnector.IQServiceInfo iqServiceInfo = getIQServiceInfoInstance();
            String strIQserviceHost = iqServiceInfo.getIQServiceHost();
            // A port of 0 counts as unset.
            String strIQservicePort = (iqServiceInfo.getIQServicePort() != 0) ? String
                    .valueOf(iqServiceInfo.getIQServicePort()) : null;

            // When neither an iQService host nor a port is configured, the iQService test is
            // skipped and the test passes on the LDAP checks alone.
            if (Util.isNotNullOrEmpty(strIQserviceHost)
                    || Util.isNotNullOrEmpty(strIQservicePort)) {
                RPCService service = null;

                try {
                    service = getService();
                } catch (ConnectorException e) {
                    String message = ADUtil.getExceptionCause(e);
                    _log.error(() -> get_requestID() + " Failed to connect to IQ Service. ", e);
                    throw new ConnectorException("Failed to connect to IQ Service - " + message);
                }
                final Map<String, Object> Data = new HashMap<String, Object>();
                // A copy of the attributes is sent, so the removals and the password encoding
                // below do not alter the connector's own attributes.
                App = new HashMap<String, Object>(getAttributes());

                if(null != App){
					App = ADUtil.removeSpacesFromAppDNAttributes(App);
					App.remove("backUpAttributes");
					// The host is left out of the sent copy when it equals host.example.com.
					if ("host.example.com".equals(getStringAttribute("host"))) {
						App.remove("host");
					}
					if(Util.isIdentityNow()) {
						App.put("authorizationType", "simple");
					}
				}
				EncodePasswords(App);
                Data.put("Application", App);
                Data.put("searchDNsToTest", searchDNs);

                final RpcRequest request = new RpcRequest("ADConnector",
                        "testConfiguration", Data);
                final RpcResponse response = service.execute(request);
                processResponse(response);
            }
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * This method helps in testing the connection to the Active Directory host.
     * {@link ConnectionManager#testConnectionForSearchDNs} and
     * {@link ConnectionManager#testConnectionForForest} and
     * {@link ConnectionManager#testConnectionDomain} is used to
     * validate the searchDns configured in the application.
     */
    private Set<String> testConnection() throws ConnectorException {
        Set<String> searchDNs;

        final RPCService rpcService = getService(true, false);

        // The same set is passed to both the search DN test and the domain test.
        final Set<String> testedDomainDN = new HashSet<>();
        searchDNs = ConnectionManager.testConnectionForSearchDNs(getADApplicationConfig(), testedDomainDN, rpcService, getKerberosSASLConnectionOptions());

        // even if no search DN could be processed, the domain and forest connections are still tested
        if (Util.isEmpty(searchDNs)) {
            _log.debug(() -> get_requestID() + " " + "Context creation and validation did not process any of the search DNs configured in the application!");
        }

        if (isGCValidationRequired()) {
            ConnectionManager.testConnectionForForest(getADApplicationConfig(), rpcService, false,
                    null, getKerberosSASLConnectionOptions());
        } else {
            final StringBuilder gcSkiplogBuilder = new StringBuilder("Skipping GC validation. ");
            final boolean gcValidation = getBooleanAttribute("validateGC");
            if (!gcValidation) {
                gcSkiplogBuilder.append("Skipped GC validation due to entry validateGC not set to true in the application");
            }
            _log.info(()-> get_requestID() + " " + gcSkiplogBuilder.toString());
        }

        ConnectionManager.testConnectionDomain(getADApplicationConfig(), testedDomainDN, rpcService, getKerberosSASLConnectionOptions());
        return searchDNs;
    }

    @Override
    public Map doHealthCheck(Map<String, Object> options) throws ConnectorException {
        // A failed configuration test throws before the options are touched.
        testConfiguration();
        if (options == null) {
            options = new HashMap<String, Object>();
        }
        // The caller's map is modified in place. Dependency data overwrites any keys with the same
        // name.
        options.putAll(getDependencyData());
        return options;
    }
}
