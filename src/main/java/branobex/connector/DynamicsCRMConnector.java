/*
 * Connects an identity-management application to a Dynamics CRM environment through OAuth2.0. Each
 * of the four operations (test, get, iterate, provision) first calls initConnectorConfig. That
 * call validates the base URL, grant type, token URL and credentials, then stores a fresh
 * AccessTokenManager in a field. Only after that does the operation build a CRM service for the
 * object type, handing it the base URL, that token manager and the application attributes.
 * Provisioning then sends each request's operation to the matching method of that service.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.oauth.client.OAuthConfigurationDetails;
import branobex.connector.crm.services.AbstractCRMService;
import branobex.connector.crm.services.AccountService;
import branobex.connector.crm.services.SecurityRoleService;
import branobex.connector.crm.services.TeamService;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Supported object types are "account", "securityRole" and "group", matched without regard to
 * case; "group" is served by TeamService.
 */
public class DynamicsCRMConnector extends AbstractConnector {

    private static ConnectorLogger LOGGER = ConnectorLogger.getLogger(DynamicsCRMConnector.class);
    /**
     * Null until initConnectorConfig first runs, and replaced by a new instance on every later
     * call, so services must be created after that call.
     */
    private AccessTokenManager accessTokeManager;

    public DynamicsCRMConnector(final Application application) {
        super(application);
    }

    public DynamicsCRMConnector(final Application application, final String instance) {
        super(application, instance);
    }

    /**
     * Validation happens in a fixed order: environment URL, then grant type, then additional
     * config, then OAuth details. The first missing or invalid value throws, so no token manager
     * is built and the info log is never written.
     */
    private void initConnectorConfig() throws InvalidConfigurationException {
        LOGGER.debug(() -> "Performing intialization operation for the application: " + getApplication().getName());

        StringBuilder infoLogBuilder = new StringBuilder();
        infoLogBuilder.append("For Application: ").append(getApplication().getName()).append(": ")
                .append("Base Environment URL is: " + getEnvironmentUrl());

        String grantType = getGrantType();

        infoLogBuilder.append(", GrantType configured is: " + grantType);

        Map<String, Object> additionalConfig = generateAdditionalConfig();
        OAuthConfigurationDetails oauthConfigDetails = generateOAUTHConfigurationDetails(additionalConfig);

        // Anything but CLIENT_CREDENTIALS lands in the else branch as certificate credentials,
        // because getGrantType has already rejected every other value.
        if (grantType.equals("CLIENT_CREDENTIALS")) {

            if (Util.isNullOrEmpty(oauthConfigDetails.getClientSecret())) {
                throw new InvalidConfigurationException(
                        "Client Secret cannot be null for the application using grantType: " + "CLIENT_CREDENTIALS",
                        null, null);
            }

        } else {

            // grantType is CERTIFICATE_CREDENTIALS
            if (Util.isNullOrEmpty(oauthConfigDetails.getPrivateKey())
                    || Util.isNullOrEmpty(oauthConfigDetails.getPrivateKeyPassword())
                    || Util.isNullOrEmpty(oauthConfigDetails.getCertificate())) {

                throw new InvalidConfigurationException(
                        "FATAL :: Necessary information required for grantType: " + "CERTIFICATE_CREDENTIALS"
                                + " was not received by the connector. Make sure that: Client certificate, Private key and Private Key Password are properly set in the application",
                        null, null);
            }
        }

        infoLogBuilder.append(", tokenURL for OAuth2.0 authentication is: " + oauthConfigDetails.getTokenURL());

        // Receives the upper-cased grant type from getGrantType together with the additional
        // config map, so a configured page size and token URL reach the token manager as well.
        accessTokeManager = new AccessTokenManager(this, additionalConfig, oauthConfigDetails, grantType);
        LOGGER.info(() -> infoLogBuilder.toString());
    }

    private String getGrantType() throws InvalidConfigurationException {
        String grantType = getStringAttribute("grantType");

        if (Util.isNullOrEmpty(grantType)) {
            throw new InvalidConfigurationException("Grant Type must be configured in the application for successful OAuth2.0 authentication",
                    null, null);
        }

        // Normalising case makes "client_credentials" pass the check below as
        // "CLIENT_CREDENTIALS".
        grantType = grantType.toUpperCase();

        if (!Arrays.asList("CLIENT_CREDENTIALS", "CERTIFICATE_CREDENTIALS").contains(grantType)) {
            throw new InvalidConfigurationException("Grant Type: " + grantType + " is not supported by the connector for OAuth2.0 authentication. "
                    + "Use " + "CLIENT_CREDENTIALS" + " OR " + "CERTIFICATE_CREDENTIALS", null, null);
        }

        return grantType;
    }

    private String getEnvironmentUrl() throws InvalidConfigurationException {
        String environmentBaseURL = getStringAttribute("envUrl");
        if (Util.isNullOrEmpty(environmentBaseURL)) {
            throw new InvalidConfigurationException("Base URL for the Dynamics CRM portal cannot be configured as null or empty in the application",
                    null, null);
        }

        // Only one trailing slash is removed, so ".../org/" becomes ".../org" and the scope built
        // later has no double slash.
        if (environmentBaseURL.endsWith("/")) {
            environmentBaseURL = environmentBaseURL.substring(0, environmentBaseURL.length() - 1);
        }

        // A URL made of a single "/" is empty after trimming and fails here.
        if (Util.isNullOrEmpty(environmentBaseURL)) {
            throw new InvalidConfigurationException("Invalid Base URL received", "Add valid url for Dynamics Finance and Operations environment",
                    null);
        }
        return environmentBaseURL;
    }

    /**
     * Adds a key only when the attribute has a non-empty value, so an absent key means "not
     * configured". The page size is stored as an int converted by Util.otoi.
     */
    private Map<String, Object> generateAdditionalConfig() {
        Map<String, Object> additionConfig = new HashMap<>();

        if (Util.isNotNullOrEmpty(Util.otos(getStringAttribute("oAuthTokenUrl")))) {

            additionConfig.put("oAuthTokenUrl", Util.otos(getStringAttribute("oAuthTokenUrl")));
            LOGGER.debug(() -> "Received OAuth2.0 Token URL: " + Util.otos(getStringAttribute("oAuthTokenUrl"))
                    + " from the application configuration for application: " + getApplication().getName());
        }

        if (Util.isNotNullOrEmpty(Util.otos(getStringAttribute("pageSize")))) {

            additionConfig.put("pageSize", Util.otoi(getStringAttribute("pageSize")));
            LOGGER.debug(() -> "Received Page Size: " + Util.otoi(getStringAttribute("pageSize"))
                    + " from the application configuration for application: " + getApplication().getName());
        }

        return additionConfig;
    }

    private OAuthConfigurationDetails generateOAUTHConfigurationDetails(Map<String, Object> additionalConfig) throws InvalidConfigurationException {

        // Client ID is checked before anything else is read, so it is the first error reported
        // when several values are missing.
        if (Util.isNullOrEmpty(getStringAttribute("clientID"))) {
            throw new InvalidConfigurationException("Client ID is required for performing OAuth2.0 authentication", null, null);
        }

        OAuthConfigurationDetails oAuthConfigurationDetails = new OAuthConfigurationDetails();
        oAuthConfigurationDetails.setClientID(getStringAttribute("clientID"));
        oAuthConfigurationDetails.setClientSecret(getStringAttribute("clientSecret"));
        // Stores the raw attribute as configured, without the upper-casing that getGrantType
        // applies.
        oAuthConfigurationDetails.setGrantType(getStringAttribute("grantType"));

        String tokenUrl = null;

        String tenantID = getStringAttribute("tenantId");

        oAuthConfigurationDetails.setTenantId(tenantID);

        // The map holds this key only when a non-empty token URL was configured, so an explicit
        // URL always wins over the tenant-derived one.
        tokenUrl = Util.otos(additionalConfig.get("oAuthTokenUrl"));

        // Without a configured token URL, it is built from the tenant ID
        if (Util.isNullOrEmpty(tokenUrl)) {
            if (Util.isNotNullOrEmpty(tenantID)) {
                // The tenant ID goes into the path of the Microsoft identity platform v2.0 token
                // endpoint.
                tokenUrl = "https://login.microsoftonline.com/" + tenantID + "/oauth2/v2.0/token";
            } else {
                // Tenant ID is required only when no token URL was configured.
                throw new InvalidConfigurationException("Tenant ID is required for the OAuth2.0 authentication", null, null);
            }
        }
        oAuthConfigurationDetails.setTokenURL(tokenUrl);
        oAuthConfigurationDetails.setScope(this.getEnvironmentUrl() + "/.default");

        // getGrantType re-reads and validates the attribute. The certificate fields stay unset for
        // client credentials, and initConnectorConfig checks them only for the certificate grant.
        if (getGrantType().equalsIgnoreCase("CERTIFICATE_CREDENTIALS")) {

            oAuthConfigurationDetails.setPrivateKey(getStringAttribute("private_key"));
            oAuthConfigurationDetails.setPrivateKeyPassword(getStringAttribute("privateKeyPassword"));
            oAuthConfigurationDetails.setCertificate(getStringAttribute("clientCertificate"));

        }

        return oAuthConfigurationDetails;
    }

    @Override
    public void testConfiguration() throws ConnectorException {
        LOGGER.info(() -> "Received request to perform Test Configuration for application: " + getApplication().getName());

        try {
            // Must run before AccountService is built, because the service takes the token manager
            // field that this call sets.
            initConnectorConfig();
            AccountService accountService = new AccountService(getEnvironmentUrl(), accessTokeManager, getAttributes());
            // Account service is used as the connectivity probe.
            accountService.validateConfiguration();

        } catch (Exception e) {

            /*
             * ConnectorExceptions are rethrown as they are; any other exception is wrapped in a new
             * InvalidConfigurationException.
             */
            throw e instanceof ConnectorException ? (ConnectorException) e : new InvalidConfigurationException(e);
        }
    }

    /**
     * Identity is checked before initConnectorConfig, so an empty identifier fails without any
     * configuration validation.
     */
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException {
        if (Util.isNullOrEmpty(identity)) {
            throw new InvalidRequestException("Native identifier must be supplied for Get operation !!");
        }
        initConnectorConfig();

        AbstractCRMService service = getService(objectType);

        // Schema for the same object type is passed so the service knows which attributes to
        // return.
        return service.getObject(getSchema(objectType), identity);
    }

    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        initConnectorConfig();

        AbstractCRMService service = getService(objectType);

        // Falls back to a page size of 5000 when the application has no "pageSize" attribute.
        return service.iterate(getSchema(objectType), getAttributes().getInt("pageSize", 5000));

    }

    /**
     * Requests are handled one after another. A ConnectorException from getService or a service
     * call stops the loop, and later requests are left unprocessed.
     */
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        initConnectorConfig();
        List<AbstractRequest> requests = plan.getAllRequests();
        for (final AbstractRequest request : Util.safeIterable(requests)) {

            LOGGER.info(() -> "Handling provisioning request with id: " + request.getNativeIdentity() + " and request trackingid:"
                    + request.getTrackingId());

            AbstractCRMService service;

            // An AccountRequest always uses AccountService with the "account" schema, whatever its
            // type. Other requests are routed by their type string through getService.
            if (request instanceof AccountRequest) {
                service = new AccountService(getEnvironmentUrl(), accessTokeManager, getAttributes());
                service.setSchema(getSchema("account"));
            } else {
                service = getService(request.getType());
                service.setSchema(getSchema(request.getType()));
            }

            ObjectOperation op = request.getOp();
            switch (request.getOp()) {
                case Create:
                    service.create(request);
                    break;
                case Delete:
                    service.delete(request);
                    break;
                case Disable:
                    // The boolean passed is true to disable and false to enable.
                    service.changeAccountStatus(request, true);
                    break;
                case Enable:
                    service.changeAccountStatus(request, false);
                    break;
                case Modify:
                    service.modify(request);
                    break;
                // Unlock, like any operation not listed, does not throw. It attaches a failed
                // result with an error message to the request, and the loop moves on to the next
                // one.
                case Unlock:
                default:
                    ProvisioningResult result = new ProvisioningResult();
                    result.addError("Provisioning operations are not supported for operation type " + op.toString() + " !!");
                    result.setStatus("failed");
                    request.setResult(result);
                    break;
            }
        }
        return null;
    }

    /**
     * Each call creates a new service instance. A null or unknown object type fails the
     * equalsIgnoreCase checks and reaches the ConnectorException.
     */
    private AbstractCRMService getService(String objectType) throws ConnectorException {

        AbstractCRMService service;

        if ("securityRole".equalsIgnoreCase(objectType)) {

            service = new SecurityRoleService(getEnvironmentUrl(), accessTokeManager, getAttributes());

        } else if ("group".equalsIgnoreCase(objectType)) {

            service = new TeamService(getEnvironmentUrl(), accessTokeManager, getAttributes());

        } else if ("account".equalsIgnoreCase(objectType)) {

            service = new AccountService(getEnvironmentUrl(), accessTokeManager, getAttributes());

        } else {
            throw new ConnectorException("Unsupported ObjectType " + objectType, null, null);
        }

        return service;

    }
}
