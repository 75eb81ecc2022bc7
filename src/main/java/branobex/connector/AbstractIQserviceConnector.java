/*
 * Connects a connector to an IQService endpoint over RPC and gathers its dependency data for
 * health checks. getIQServiceInfoInstance lazily builds an inner IQServiceInfo that reads host,
 * port, TLS, credentials, the upgrade folder and two feature flags once from the application's
 * attributes. getService builds a fresh RPCService from those cached values on each call.
 * doHealthCheck runs testConfiguration and then getDependencyData. That method can attach details
 * of an IQService upgrade file, sends one getDependancyData request, filters a known error and
 * extracts version and port details. It logs a summary and returns the result map, or a fallback
 * status map when the call fails.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import branobex.object.Application;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;

/**
 * AbstractIQserviceConnector is the connector class that can be extended by any connector connecting to IQService.
 */
public abstract class AbstractIQserviceConnector extends AbstractConnector {

    /**
     * Config parameters for IQService
     */
    public static final String USE_TLS_FOR_IQSERVICE = "useTLSForIQService";
    public static final String DISABEL_HOSTNAME_VERIFICATION = "disableHostnameVerification";
    public static final String IQSERVICE_HOST = "IQServiceHost";
    public static final String IQSERVICE_PORT = "IQServicePort";
    public static final String SECONDARY_PORT = "secondaryPort";
    public static final String SECONDARY_TLS_PORT = "secondaryTlsPort";
    /**
     * Matched with an exact, case-sensitive contains() in poupulateIQServiceDetails, which also
     * accepts the two secondary port keys and UpgradeServiceDetails (the latter in any case).
     */
    public static final List<String> IQSERVICE_KEYS = new ArrayList<>(Arrays.asList("Port", "TLS Port", "PrimaryService", "primaryPort", "primaryTlsPort", "SecondaryService", "SecondaryServiceStatus", "PrimaryServiceStatus"));   // keys of the IQService response map that are kept in the service details

    
    /**
     * The upgrade folder is resolved in fetchIQServiceDetails in this order: the upgradeZipPath
     * attribute, then, only when Util.isIdentityNow() is true, the connectorBundlePath system
     * property, then DEFAULT_UPGRADE_ZIP_PATH.
     */
    public static final String IQSERVICE_UPGRADE_ZIP_PATH = "upgradeZipPath";
    public static final String DEFAULT_UPGRADE_ZIP_PATH = "/opt/branobex/share/connectors/lib/";
    public static final String IDN_CONNECTOR_BUNDLE_ENV_VARIABLE = "connectorBundlePath";
    /**
     * Serves both as the attribute key read with getBooleanAttribute and as the key of the same
     * entry in the request parameters.
     */
    public static final String FETCH_ALL_IQSERVICE_UPGRADE_INFORMATION = "fetchAllIQseriveUpgradeInformation";
	/**
	 * The enablement flag makes getDependencyData scan for an upgrade file and send through
	 * executeDependancyData; the enforce flag below is forwarded to each RPCService that
	 * getService builds.
	 */
	public static final String CON_IQSERVICE_AUTO_UPGRADE_ENABLEMENT = "CON_IQSERVICE_AUTO_UPGRADE_ENABLEMENT";
	public static final String CON_IQSERVICE_ENFORCE_AUTO_UPGRADE_RELEASE = "CON_IQSERVICE_ENFORCE_AUTO_UPGRADE_RELEASE";
    /**
     * Static and not final: getDependencyData overwrites it with File.separator on every call, so
     * the value is shared by all instances.
     */
    public static String FILE_SEPARATOR =  "/";

    
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AbstractIQserviceConnector.class);

    /**
     * IQServiceInfo instance variable
     */
    private IQServiceInfo iqserviceInfoInstance;

    /**
     * Constructor
     *
     * @param application
     */
    public AbstractIQserviceConnector(Application application) {
        super(application);
        // Left null so the first getIQServiceInfoInstance call builds it from the attributes
        // available at that time.
        iqserviceInfoInstance = null;
    }

    /**
     * Constructor
     *
     * @param application
     * @param instance
     */
    public AbstractIQserviceConnector(Application application, String instance) {
        super(application, instance);
        // Same lazy start as the single-argument constructor.
        iqserviceInfoInstance = null;
    }

    /**
     * Does the traditional doHealthCheck, along with fetching connector-IQService specific metadata, if present.
     *
     * @param options a <code>Map</code> of options representing the diagnostic test options.
     * @return a <code>Map</code> of diagnostic result data.
     * @throws branobex.connector.ConnectorException If a connectivity or communication failure occurs.
     * @throws java.lang.UnsupportedOperationException If any of the string commands represented by the options are not supported.
     */
    @Override
    public Map doHealthCheck (Map<String, Object> options) throws ConnectorException, UnsupportedOperationException {
        // If testConfiguration throws, no dependency data is fetched and the exception reaches the
        // caller; the options map is not consulted.
        testConfiguration();
        return getDependencyData();
    }

    /**
     * Fetch dependency data including IQService metadata
     *
     * @throws ConnectorException
     */
    public Map<String, Object> getDependencyData() throws ConnectorException {

        // Outside that environment the method returns an empty map and makes no RPC call.
        if (!Util.isIdentityNow()) {
            return Collections.emptyMap();
        }

        // These defaults reach the final summary log if the call fails before they are updated;
        // highestDotNETVersion shows N/A rather than an empty string.
        Map state = null;
        boolean isAuthEnable = false;
        boolean isTLSEnabled = false;
        String version = "";
        Map iqserviceDetails = new HashMap<>();
        String highestDotNETVersion = "N/A";
        RpcResponse response = null;
        // Refreshed so the trailing-separator check below matches the platform, for example a
        // backslash on Windows.
        FILE_SEPARATOR = File.separator;

        try {
			LOGGER.debug(() -> "Getting the dependency data");

            // getService throws ConnectorException when the host is empty or the port is not
            // positive; the catch below turns that into a Not Reachable status.
            RPCService rpcService = getService();
            rpcService.checkForErrors(false);
            String iqserviceUser = this.getIQServiceInfoInstance().getIQServiceUser();
            String iqservicePassword = this.getIQServiceInfoInstance().getIQServicePassword();
            
            // Request parameters: the user and decrypted password are always present (possibly
            // null), and upgrade-file details are added only when auto-upgrade is enabled and a
            // matching file exists.
            Map iqserviceFeatureFlag = new HashMap();
            iqserviceFeatureFlag.put("IQServiceUser", iqserviceUser);
            iqserviceFeatureFlag.put("IQServicePassword", iqservicePassword);
            // The Boolean field is read directly; fetchIQServiceDetails replaces null with false,
            // so this unboxing cannot throw.
            if(this.getIQServiceInfoInstance().isAutoupgradeFFenabled) {
				LOGGER.debug(() -> "UpgradeZipPath: " + this.getIQServiceInfoInstance().getUpgradeZipPath());
				String upgradeFilePath = this.getIQServiceInfoInstance().getUpgradeZipPath();
                
				if(Util.isNotNullOrEmpty(upgradeFilePath)) {
	                // Ensures the file name can be appended directly, e.g. /opt/x becomes /opt/x/
	                // and the full path /opt/x/IQService.zip.
	                if(!upgradeFilePath.endsWith(FILE_SEPARATOR)) {
	                    upgradeFilePath = upgradeFilePath + FILE_SEPARATOR;
	                }
	                File folder = new File(upgradeFilePath);

	                if(folder.exists()) {
	                    try {
	                    	// If the path is not a readable directory, listFiles yields null and
	                    	// the resulting exception from the loop is caught and logged below, so
	                    	// no upgrade parameters are added.
	                    	File[] listOfFiles = folder.listFiles();
							LOGGER.debug(() -> "Number of Upgrade files found: " + listOfFiles.length);
	                    	String newIQSZip = "";

	                        // Takes the first regular file whose name starts with IQService in
	                        // listFiles order, which File does not guarantee to be sorted; later
	                        // matches are ignored.
	                        for (int i = 0; i < listOfFiles.length; i++) {
	                            if (listOfFiles[i].isFile() && listOfFiles[i].getName().startsWith("IQService")) {
	                                newIQSZip = listOfFiles[i].getName();
	                                break;
	                            }
	                        }

	                        if(Util.isNotNullOrEmpty(newIQSZip)) {
	                            File upgradefile = new File(upgradeFilePath + newIQSZip);
	                            long FileSize = upgradefile.length();
	                            iqserviceFeatureFlag.put(FETCH_ALL_IQSERVICE_UPGRADE_INFORMATION, this.getBooleanAttribute(FETCH_ALL_IQSERVICE_UPGRADE_INFORMATION));
	                            // The version parameter is the name up to its first dot, e.g.
	                            // IQService-2.3.zip gives IQService-2; a name with no dot makes
	                            // indexOf return -1, substring throws, and the inner catch logs it
	                            // after the first parameter was already added.
	                            iqserviceFeatureFlag.put("IQServiceVersion", newIQSZip.substring(0, newIQSZip.indexOf(".")));
	                            iqserviceFeatureFlag.put("UpgradeFullPath", upgradeFilePath+newIQSZip);
	                            iqserviceFeatureFlag.put("length", FileSize);
	                        }
	                    } catch(Exception e) {
							LOGGER.error(() -> "Error while reading file: " + e.toString());
	                    }
	                } 
	                else {
						// Copied into an effectively final local because upgradeFilePath is
						// reassigned above and cannot be captured by the lambda otherwise.
						String logPath = upgradeFilePath;
						LOGGER.error(() -> "Unable to access location: " + logPath);
	                }
                }
            }

            isTLSEnabled = getIQServiceInfoInstance().isUseTls();
            // Client auth is reported as enabled only when both the user and the decrypted
            // password are non-empty.
            if (Util.isNotNullOrEmpty(iqserviceUser) && Util.isNotNullOrEmpty(iqservicePassword)) {
                isAuthEnable = true;
            }

            
            // The same request is sent through executeDependancyData when auto-upgrade is enabled
            // and through plain execute otherwise.
            RpcRequest request = new RpcRequest("DependancyData", "getDependancyData", iqserviceFeatureFlag);
            
            if(this.getIQServiceInfoInstance().isAutoupgradeFFenabled) {
            	response = rpcService.executeDependancyData(request);
            } else {
            	response = rpcService.execute(request);
            }

            // When response is null.
            if (null == response) {
                // Thrown inside the try, so it reaches the catch with response still null and
                // produces the Not Reachable fallback.
                throw new GeneralException("Received null response from the IQService during getDependencyData call");
            }

            // Filter out the known upgrade service hostname error.
            processErrorsFromIQService(response);

            state = response.getResultAttributes();

            if (!Util.isEmpty(state)) {

                // Fills iqserviceDetails and writes the TLS and auth flags into state; only
                // non-empty values from the returned map replace the local defaults.
                Map<String, String> versionDetails = processIQServiceDetails(state, iqserviceDetails, isTLSEnabled, isAuthEnable, response);

                if (!Util.isEmpty(versionDetails)) {
                    if (versionDetails.containsKey("version") && Util.isNotNullOrEmpty(versionDetails.get("version")))
                        version = versionDetails.get("version");
                    if (versionDetails.containsKey("highestDotNETVersion") && Util.isNotNullOrEmpty(versionDetails.get("highestDotNETVersion")))
                        highestDotNETVersion = versionDetails.get("highestDotNETVersion");
                }

            }
        } catch (Exception e) {
            // A non-null response here means the RPC returned but later processing threw,
            // typically processErrorsFromIQService; its result attributes are still used when
            // present.
            if (null != response) {
                // When the exception came from processErrorsFromIQService, the error list has
                // already been narrowed to the errors that were not ignored.
                String error = Util.listToCsv(response.getErrors());
                LOGGER.error(() -> "Error occurred while performing getDepencyData: " + error);

                // Use the result attributes even when errors were reported.
                if (null != response.getResultAttributes() && !Util.isEmpty(response.getResultAttributes())) {
                    state = response.getResultAttributes();
                    Map<String, String> versionDetails = processIQServiceDetails(state, iqserviceDetails, isTLSEnabled, isAuthEnable, response);
                    if (!Util.isEmpty(versionDetails)) {
                        if (versionDetails.containsKey("version") && Util.isNotNullOrEmpty(versionDetails.get("version")))
                            version = versionDetails.get("version");
                        if (versionDetails.containsKey("highestDotNETVersion") && Util.isNotNullOrEmpty(versionDetails.get("highestDotNETVersion")))
                            highestDotNETVersion = versionDetails.get("highestDotNETVersion");
                    }
                }
            } else {
				LOGGER.warn(() -> "Could not get the dependency data: " + e.getMessage());
            }

            // Fallback when nothing usable came back: a single IQService entry with Name and
            // IQServiceStatus. A message containing "invalid service" in any case is reported as
            // running without the version call; any other message, including a null one, gives
            // "Not Reachable : " followed by it.
            if (Util.isEmpty(state)) {
                state = new HashMap();
                Map data = new HashMap();
                data.put("Name", "IQService");
                if (e.getMessage() != null && e.getMessage().toLowerCase().contains("Invalid service".toLowerCase())) {
					LOGGER.debug(() -> "IQService version information functionality is not available");
                    data.put("IQServiceStatus", "Running : VersionInfo Functionality not available.");
                } else {
					LOGGER.debug(() -> "IQService is not reachable");
                    data.put("IQServiceStatus", "Not Reachable : " + e.getMessage());
                }
                state.put("IQService", data);
            }
        } finally {
            // The finally block runs on both paths, so the summary log and state cleanup happen
            // whether or not the call succeeded; the lambdas need these effectively final copies.
            final String loggingVersion = version;
            final boolean loggingIsTLSEnabled = isTLSEnabled;
            final boolean loggingisAuthEnable = isAuthEnable;
            final String logginghighestDotNETVersion = highestDotNETVersion;
            // Copies nested maps one level deep, so removeUpgradeStatusForLogging strips
            // upgradeStatus from the copy only, while iqserviceDetails keeps the list that is
            // logged line by line below.
            final Map updatedIQServiceDetails = new HashMap();
            updatedIQServiceDetails.putAll(iqserviceDetails);
            for (Object key : iqserviceDetails.keySet()) {
                if (iqserviceDetails.get(key) instanceof Map) {
                    updatedIQServiceDetails.put(key, new HashMap((Map) iqserviceDetails.get(key)));
                }
            }
            
            // process the upgradeService status mapp for the IQSerivce for loggin purposes
            removeUpgradeStatusForLogging(updatedIQServiceDetails);

            LOGGER.warn(() -> "IQService-INFO:  IQServiceVersion=" + loggingVersion + " IQServiceTLSEnabled=" + loggingIsTLSEnabled + " IQServiceClientAuthEnabled=" + loggingisAuthEnable + " SourceType=" + getApplication().getType() + " SourceName=" + getApplication().getName() + " Highest .NET Version=" + logginghighestDotNETVersion + " IQService Details: " + updatedIQServiceDetails);

            // Reads the original iqserviceDetails, which still holds upgradeStatus.
            if(this.getIQServiceInfoInstance().isAutoupgradeFFenabled) {
                Map upgradeServiceData = Util.otom(Util.getValueFromMap(iqserviceDetails, "UpgradeServiceDetails"));
                if(null != upgradeServiceData && !Util.isEmpty(upgradeServiceData)) {
                    // random id that ties the related log lines together
                    Random rand = new Random();
                    // nextInt(Integer.MAX_VALUE) returns 0 to 2147483646, so the prefix is never
                    // negative.
                    int uniqueIdForLogging = rand.nextInt(Integer.MAX_VALUE);
                    if(upgradeServiceData.containsKey("upgradeStatus")) {
                        List iqserviceAgentUpgradeStatusList = Util.otol(upgradeServiceData.get("upgradeStatus"));
                        if(!Util.isEmpty(iqserviceAgentUpgradeStatusList)) {
                            // Each status entry becomes its own WARN line, e.g. "12345 <status>".
                            iqserviceAgentUpgradeStatusList.forEach(status -> {
                                LOGGER.warn(() -> uniqueIdForLogging+" "+status);
                            });
                        }
                    }
                    StringBuilder logBuilder = new StringBuilder(Integer.toString(uniqueIdForLogging)).append(" ");
                    logBuilder.append("Printing the details for the previous upgrade :: ");
                    // The previous-upgrade line is logged only when lastUpgradeStatus is present;
                    // lastUpgradeService alone does not trigger it. With service X and status
                    // Success it reads "<id> Printing the details for the previous upgrade ::
                    // X==>Success".
                    boolean logLastUpgradeStatus = false;
                    if(upgradeServiceData.containsKey("lastUpgradeService") && null != upgradeServiceData.get("lastUpgradeService")) {
                        logBuilder.append(Util.otos(upgradeServiceData.get("lastUpgradeService"))).append("==>");
                    }
                    if(upgradeServiceData.containsKey("lastUpgradeStatus") && null != upgradeServiceData.get("lastUpgradeStatus")) {
                        logBuilder.append(Util.otos(upgradeServiceData.get("lastUpgradeStatus")));
                        logLastUpgradeStatus = true;
                    }
                    if(logLastUpgradeStatus) {
                        LOGGER.warn(() -> logBuilder.toString());
                    }
                }
            }
            // Removes IQServiceStepsPerformed after processIQServiceDetails has logged it; on the
            // fallback state there is nothing to remove.
            optimizeReturnState(state);
        }
        // On success the result attributes are returned as received, so an empty or null map from
        // IQService is returned as is; only the catch path builds a fallback.
        return state;
    }

    /**
     * Throws only when the response carries at least one error other than the known UpgradeService
     * hostname message; that exact text, in any case, only logs a recommendation. A list holding a
     * single null counts as no error. E.g. errors [that message, "timeout"] log the note, replace
     * the errors with ["timeout"] so the caller logs just those, and then throw.
     */
    private void processErrorsFromIQService(RpcResponse response) throws Exception {
        if (null != response && !Util.isEmpty(response.getErrors())) {
            boolean throwError = true;
            final String errorToIgnore = "Error occurred while fetching details of the UpgradeService: Value cannot be null.\nParameter name: hostname";

            // when only one error and it is null.
            if ((response.getErrors().size() == 1) && (null == response.getErrors().get(0))) {
                throwError = false;
            }

            if (throwError) {

                // partitioningBy always returns both TRUE and FALSE keys, so the checks below
                // decide on the lists they hold.
                Map<Boolean, List<String>> partitionsError = response.getErrors().stream().collect(Collectors.partitioningBy(e -> e.equalsIgnoreCase(errorToIgnore)));
                if (!Util.isEmpty(partitionsError)) {
                    // If only the subset of error to be ignored is thrown.
                    if(!Util.isEmpty(partitionsError.get(Boolean.TRUE))) {
						LOGGER.warn(() -> "NOTE :: UpdateService is not configured on the system. It is highly recommended to configure UpdateService along with IQService for smooth integration and updates!");
                    }

                    // Any other error is rethrown.
                    if (!Util.isEmpty(partitionsError.get(Boolean.FALSE))) {
                        response.setErrors(partitionsError.get(Boolean.FALSE));
                        throw new Exception("Error occurred during dependency data");
                    }
                }
            }
        }
    }

    /**
     * Reads version, highest .NET version and whitelisted entries from the IQService sub-map of
     * state. The .NET value stays "" when its key is absent but becomes N/A when present and
     * empty; the caller ignores "", keeping its own N/A default. The TLS and auth flags are
     * written into state even when the sub-map is missing.
     */
    private Map<String, String> processIQServiceDetails(Map<String, Object> state, Map<String, Object> iqserviceDetails, boolean isTLSEnabled, boolean isAuthEnable, RpcResponse response) {
        Map<String, String> versionDetails = new HashMap<>();
        if (null != state && !Util.isEmpty(state)) {

            String version = "";
            String highestDotNETVersion = "";

            Map responseData = (Map) state.get("IQService");
            if (!Util.isEmpty(responseData)) {
                version = (String) responseData.get("Version");
                if (responseData.containsKey("highestDotNetVersion")) {
                    highestDotNETVersion = (String) responseData.get("highestDotNetVersion");
                    if (Util.isNullOrEmpty(highestDotNETVersion))
                        highestDotNETVersion = "N/A";
                }
                // Responses without PrimaryService carry the secondary port details.
                if (responseData.get("PrimaryService") == null)
                    updateSecondaryPortDetails(responseData);

                versionDetails.put("version", version);
                versionDetails.put("highestDotNETVersion", highestDotNETVersion);

                poupulateIQServiceDetails(iqserviceDetails, responseData);
            }


            // Record the TLS and client auth settings in the returned state
            state.put("useTLSForIQService", isTLSEnabled);
            state.put("IQServiceClientAuthEnabled", isAuthEnable);

            //print Steps performed in Discovery Phase
            String totalStepsPerformed = Util.otos(response.getResultAttributes().get("IQServiceStepsPerformed"));
			// The steps value is read from the response, not from state, and is logged before
			// optimizeReturnState removes it.
			LOGGER.info(() -> "Steps performed by IQService For Dependency Data: requestUpdate :: "+ totalStepsPerformed);
        }
        return versionDetails;
    }


    /**
     * Helper method to remove entries that were only captured for logging from the returned state.
     * @param state
     */
    protected void optimizeReturnState(Map<String, Object> state) {
        // A null or empty state is left untouched.
        if(!Util.isEmpty(state)) {
            state.remove("IQServiceStepsPerformed");
        }
    }
    
    /**
     * Helper method to remove upgradeService data for logging purpose.... 
     */
    protected void removeUpgradeStatusForLogging(Map<String, Object> iqserviceDetails) {
        // Mutates the map it is given; getDependencyData passes the copy built for logging.
        if(!Util.isEmpty(iqserviceDetails)) {
            Map upgradeServiceDetails = Util.otom(Util.getValueFromMap(iqserviceDetails, "UpgradeServiceDetails"));
            if(!Util.isEmpty(upgradeServiceDetails)) {
                upgradeServiceDetails.remove("upgradeStatus");
            }
        }

    }

    /**
     * Copies only whitelisted entries from the response sub-map, so keys such as Version are left
     * out, and overwrites any entry already present under the same key.
     */
    private void poupulateIQServiceDetails(Map<String, Object> iqserviceDetails, Map<String, Object> responseData) {
        // to get version details along with IQservice port and whether TLS
        for (String p : responseData.keySet()) {
            if (IQSERVICE_KEYS.contains(p) || p.equals(AbstractIQserviceConnector.SECONDARY_PORT) || p.equals(AbstractIQserviceConnector.SECONDARY_TLS_PORT) || p.equalsIgnoreCase("UpgradeServiceDetails")) {
                iqserviceDetails.put(p, responseData.get(p));
            }
        }
    }

    /**
     * Persists the secondary ports reported by IQService into connector state, using "0" when a
     * port is absent, and saves only when a string form differs from the current attribute by
     * equals. E.g. reported 5051 and no TLS port with stored "5051" and "0" changes nothing; a
     * reported 5052 triggers one setConnectorState and one save.
     */
    public void updateSecondaryPortDetails(Map<String, Object> responseData) {

		LOGGER.debug(() -> "Updating and storing the secondary port details");

        String secondaryPort = null;
        String secondaryTlsPort = null;

        if (responseData.get(SECONDARY_PORT) != null)
            secondaryPort = responseData.get(SECONDARY_PORT).toString();
        else
            secondaryPort = "0";

        if (responseData.get(SECONDARY_TLS_PORT) != null)
            secondaryTlsPort = responseData.get(SECONDARY_TLS_PORT).toString();
        else
            secondaryTlsPort = "0";

        boolean isConnectorStateModified = false;

        if (!secondaryPort.equals(this.getAttribute(SECONDARY_PORT))) {
            this.setConnectorState(SECONDARY_PORT, secondaryPort);
            isConnectorStateModified = true;
        }

        if (!secondaryTlsPort.equals(this.getAttribute(SECONDARY_TLS_PORT))) {
            this.setConnectorState(SECONDARY_TLS_PORT, secondaryTlsPort);
            isConnectorStateModified = true;
        }

        if (isConnectorStateModified) {
            this.saveConnectorState();
        }
    }

    /**
     * Returns the RPCService object without initializing the underlying IQService.
     *
     * @return The RPCService object
     */
    protected RPCService getService() throws ConnectorException {
        // Equivalent to getService(false).
        return getService(false);
    }

    /**
     * Returns the RPCService object with the passed init flag.
     *
     * @param performInit iff true initializes the underlying IQService
     * @return The RPCService object
     */
    protected RPCService getService(boolean performInit) throws ConnectorException {
        RPCService iqService = null;
        try {
            IQServiceInfo iqserviceInfo = this.getIQServiceInfoInstance();

            // Host must be non-empty and port positive; e.g. port 0 from a missing attribute stops
            // here, and the GeneralException is wrapped in a ConnectorException.
            if (!Util.isNotNullOrEmpty(iqserviceInfo.getIQServiceHost()) || iqserviceInfo.getIQServicePort() <= 0) {
                throw new GeneralException("IQService Host and/or Port must have a valid value.");
            }

            // Built from the cached IQServiceInfo, so attribute changes after its first creation,
            // including ports saved by updateSecondaryPortDetails, are not reflected here.
            iqService = new RPCService(iqserviceInfo.getIQServiceHost(), iqserviceInfo.getIQServicePort(), performInit, iqserviceInfo.isUseTls(), iqserviceInfo.isDisableHostNameVerification(), iqserviceInfo.getSecondaryPort(), iqserviceInfo.getSecondaryTlsPort());
            iqService.setConnectorServices(getConnectorServices());
            // Only the enforce flag is forwarded, and only when true; the enablement flag is not
            // passed to the RPCService.
            if (iqserviceInfo.enforceAutoUpgradeIQServiceFF) {
            	iqService.addIQServiceFeatureFlag(CON_IQSERVICE_ENFORCE_AUTO_UPGRADE_RELEASE, true);
            }
        } catch (GeneralException ge) {
            throw new ConnectorException(ge);
        }

        return iqService;
    }

    /**
     * Returns the instance of inner class IQServiceInfo
     * @return IQServiceInfo
     */
    public IQServiceInfo getIQServiceInfoInstance() {
        // Created on first use without synchronization; the first call reads all configuration and
        // later calls reuse it.
        if(this.iqserviceInfoInstance == null) {
            this.iqserviceInfoInstance = new IQServiceInfo();
        }
        return this.iqserviceInfoInstance;
    }

    /**
     * IQServiceInfo class for storing and holding the IQService configuration
     */
    @Untraced
    public class IQServiceInfo {

        /**
         * When this list attribute is non-empty, its first entry supplies host, port, TLS,
         * hostname verification, user and password instead of the flat attributes.
         */
        private final static String IQSERVICE_CONFIGURATION = "IQServiceConfiguration";

        private String iqServiceHost;
        private int iqServicePort;
        private int secondaryPort;
        private int secondaryTlsPort;
        private boolean useTls;
        private boolean disableHostNameVerification;
        private String iqServiceUser;
        private String iqServicePassword;
        private String upgradeZipPath;
        /**
         * Boxed flags read directly by the outer class; fetchIQServiceDetails maps null to false
         * so those reads do not fail on unboxing.
         */
        private Boolean isAutoupgradeFFenabled;
        private Boolean enforceAutoUpgradeIQServiceFF;
        /**
         * The password exactly as passed to setIQServicePassword, before decryption; updated only
         * when decryption does not throw.
         */
        private String iqserviceRawPwd;

        /**
         * Initiaze the config parameters
         */
        public IQServiceInfo() {
            // Defaults are set before fetchIQServiceDetails so anything it skips keeps them, e.g.
            // upgradeZipPath stays null with no attribute when Util.isIdentityNow() is false.
            this.iqServiceHost = null; this.iqServicePort = 0; this.secondaryPort = 0;
            this.secondaryTlsPort = 0; this.useTls = false; this.disableHostNameVerification = false;  this.iqServiceUser = null;
            this.iqServicePassword = null; this.upgradeZipPath = null; isAutoupgradeFFenabled = false; enforceAutoUpgradeIQServiceFF = false;
            this.iqserviceRawPwd = null;

            fetchIQServiceDetails(); // as soon as instance is created, fetch current IQService specific details resident in the source
        }

        /**
         * Fetches the current IQService specific metadata defined and stored in the source, during initiation itself
         * This will hold the most recent information regarding iqservice hostname and port along with TLS configurations
         */
        private void fetchIQServiceDetails() {
            // Only the first list entry is used; further entries are ignored.
            if (!Util.isEmpty(getListAttribute(IQSERVICE_CONFIGURATION))) {
                List iqServiceConfigList = getListAttribute(IQSERVICE_CONFIGURATION);
                Map iqServiceInfo = (Map) iqServiceConfigList.get(0);
                this.setIQServiceHost(Util.otos(iqServiceInfo.get(AbstractIQserviceConnector.IQSERVICE_HOST)));
                this.setIQServicePort(Util.otoi(iqServiceInfo.get(AbstractIQserviceConnector.IQSERVICE_PORT)));
                this.setUseTls(Util.otob(iqServiceInfo.get(AbstractIQserviceConnector.USE_TLS_FOR_IQSERVICE)));
                this.setDisableHostNameVerification(Util.otob(iqServiceInfo.get(DISABEL_HOSTNAME_VERIFICATION)));
                this.setIQServiceUser(Util.otos(iqServiceInfo.get("IQServiceUser")));
                this.setIQServicePassword(Util.otos(iqServiceInfo.get("IQServicePassword")));
            } else {
                this.setIQServiceHost(getStringAttribute(AbstractIQserviceConnector.IQSERVICE_HOST));
                this.setIQServicePort(getIntAttribute(AbstractIQserviceConnector.IQSERVICE_PORT));
                this.setUseTls(getBooleanAttribute(AbstractIQserviceConnector.USE_TLS_FOR_IQSERVICE));
                this.setDisableHostNameVerification(getBooleanAttribute(AbstractIQserviceConnector.DISABEL_HOSTNAME_VERIFICATION));
                this.setIQServiceUser(getStringAttribute("IQServiceUser"));
                this.setIQServicePassword(getStringAttribute("IQServicePassword"));
            }

            // Secondary ports always come from the flat attributes under the same keys that
            // updateSecondaryPortDetails writes.
            this.setSecondaryPort(getIntAttribute(AbstractIQserviceConnector.SECONDARY_PORT));
            this.setSecondaryTlsPort(getIntAttribute(AbstractIQserviceConnector.SECONDARY_TLS_PORT));
            // With no attribute and Util.isIdentityNow() false, upgradeZipPath stays null and
            // getDependencyData skips the file scan.
            if(Util.isNotNullOrEmpty(getStringAttribute(IQSERVICE_UPGRADE_ZIP_PATH))) {
            	this.setUpgradeZipPath(getStringAttribute(IQSERVICE_UPGRADE_ZIP_PATH));
            }
            else {
            	if(Util.isIdentityNow()) {
            		if(Util.isNotNullOrEmpty(System.getProperty(IDN_CONNECTOR_BUNDLE_ENV_VARIABLE))) {
            			this.setUpgradeZipPath(System.getProperty(IDN_CONNECTOR_BUNDLE_ENV_VARIABLE));
            		}
            		else {
            			this.setUpgradeZipPath(DEFAULT_UPGRADE_ZIP_PATH);
            		}
            	}
            }
            // false is passed as the default, and a null result is still mapped to false.
            isAutoupgradeFFenabled = getFeatureFlagValue(CON_IQSERVICE_AUTO_UPGRADE_ENABLEMENT, false);   // defaulting it to false
            if(null == isAutoupgradeFFenabled) {
            	isAutoupgradeFFenabled = false;
            }
            enforceAutoUpgradeIQServiceFF = getFeatureFlagValue(CON_IQSERVICE_ENFORCE_AUTO_UPGRADE_RELEASE, false);   // defaulting it to false
            if(null == enforceAutoUpgradeIQServiceFF) {
            	enforceAutoUpgradeIQServiceFF = false;
            }
        }

        /**
         * Getter method for IQSerivce Host name
         */
        public String getIQServiceHost() {
            return iqServiceHost;
        }

        /**
         * Setter method for IQSerivce Host name
         */
        public void setIQServiceHost(String iqServiceHost) {
            this.iqServiceHost = iqServiceHost;
        }

        /**
         * Getter method for IQService port
         */
        public int getIQServicePort() {
            return iqServicePort;
        }

        /**
         * Setter method fpr IQService port
         */
        public void setIQServicePort(int iqServicePort) {
            this.iqServicePort = iqServicePort;
        }

        /**
         * Get the boolean flag if TLS is enabled or not for IQService connection
         */
        public boolean isUseTls() {
            return useTls;
        }

        /**
         * Set if TLS is enabled for IQService connection
         */
        public void setUseTls(boolean useTls) {
            this.useTls = useTls;
        }

        /**
         * Returns if HostNameVerification is disbaled during IQService connection
         */
        public boolean isDisableHostNameVerification() {
            return disableHostNameVerification;
        }

        /**
         * Set the boolean flag if HostNameVerification is disbaled during IQService connection
         */
        public void setDisableHostNameVerification(boolean disableHostNameVerification) {
            this.disableHostNameVerification = disableHostNameVerification;
        }

        /**
         * Returns IQService client username
         */
        public String getIQServiceUser() {
            return iqServiceUser;
        }

        /**
         * Set the IQService client username
         */
        public void setIQServiceUser(String iQServiceUser) {
            this.iqServiceUser = iQServiceUser;
        }

        /**
         * Returns secondary port for IQService
         */
        public int getSecondaryPort() {
            return secondaryPort;
        }

        /**
         * Set the secondary port for IQservice
         */
        public void setSecondaryPort(int secondaryPort) {
            this.secondaryPort = secondaryPort;
        }

        /**
         * Returns the secondary TLS port for IQService
         */
        public int getSecondaryTlsPort() {
            return secondaryTlsPort;
        }

        /**
         * Set the secondary TLS port for IQService
         */
        public void setSecondaryTlsPort(int secondaryTlsPort) {
            this.secondaryTlsPort = secondaryTlsPort;
        }
        
        /**
         * set the upgradeZipPath
         */
        public void setUpgradeZipPath(String upgradeZipPath) {
            this.upgradeZipPath = upgradeZipPath;
        }
        
        /**
         * Get the upgradeZipPath
         */
        public String getUpgradeZipPath() {
            return upgradeZipPath;
        }

        /**
         * Returns IQService client user's password
         */
        @SensitiveTraceReturn
        public String getIQServicePassword() {
            return iqServicePassword;
        }

        /**
         * Set the IQService client user's password
         */
        public void setIQServicePassword(String password) {
            // Decrypts through getConnectorServices(); a null or empty input stores null. If
            // decryption throws, the given value is stored unchanged and iqserviceRawPwd keeps its
            // previous value.
            try {
                String decodedIqServicePassword = Util.isNotNullOrEmpty(password) ? getConnectorServices().decrypt(password) : null;
                this.iqServicePassword = decodedIqServicePassword;

                // Keep the raw password as it was given
                setIqserviceRawPwd(password);
            } catch (Exception e) {
				LOGGER.warn(() -> "Failed to decrypt IQService password. Using encode value");
                this.iqServicePassword = password;
            } finally {
                // Registered with LogContext in both outcomes, whenever the stored value is
                // non-empty.
                if (Util.isNotNullOrEmpty(this.iqServicePassword)) {
                    LogContext.addSensitiveValue(this.iqServicePassword);
                }

                // Mask the raw value as well when it differs from the decrypted one
                if (Util.isNotNullOrEmpty(password) && Util.isNotNullOrEmpty(this.iqServicePassword) && !password.equalsIgnoreCase(this.iqServicePassword)) {
                    LogContext.addSensitiveValue(password);
                }
            }
        }

        /**
         * Returns the pre-decryption value from the last setIQServicePassword whose decryption did
         * not throw, or null if there was none.
         */
        public String getIqserviceRawPwd() {
            return iqserviceRawPwd;
        }

        public void setIqserviceRawPwd(String iqserviceRawPwd) {
            this.iqserviceRawPwd = iqserviceRawPwd;
        }
    }
}
