package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.oauth.client.OAuthConfigurationDetails;
import branobex.connector.businesscentral.service.CompanyService;
import branobex.connector.businesscentral.service.PermissionSetService;
import branobex.connector.businesscentral.service.UserGroupService;
import branobex.connector.businesscentral.service.UserService;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.connector.microsoft.rest.service.TokenProvider;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Connector for Business Central: reads users (accounts), user groups and permission sets of the
 * environment's companies, enables and disables users and adds or removes their user groups and
 * permission sets, through the services of {@code businesscentral.service} authorised by an
 * OAuth2.0 access token manager.
 */
public class BusinessCentralConnector extends AbstractConnector {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(BusinessCentralConnector.class);

    /** Token scope of the environment API when the application sets none. */
    private static final String DEFAULT_SCOPE = "https://api.businesscentral.dynamics.com/.default";

    private static final int DEFAULT_PAGE_SIZE = 500;

    /** Values the services share. */
    public static class Constants {
        /** Answers worth another try: expired token, throttling, and a gateway or service briefly down. */
        public static final List<Integer> RETRYABLE_CODES = Collections.unmodifiableList(Arrays.asList(401, 429, 502, 503, 504));
    }

    /** The HTTP methods the services send. */
    public enum HttpMethod {
        GET, POST, PATCH, DELETE
    }

    private AccessTokenManager accessTokeManager;

    public BusinessCentralConnector(final Application application) {
        super(application);
    }

    public BusinessCentralConnector(final Application application, final String instance) {
        super(application, instance);
    }

    /** The token manager built by the operation in progress. */
    public TokenProvider getAccessTokeManager() {
        return accessTokeManager;
    }

    public String getTenantId() {
        return getStringAttribute("tenantId");
    }

    public String getEnvName() {
        return getStringAttribute("environmentName");
    }

    /** Base URL that replaces the standard one; the services append their resource to it. */
    public String getCustomApiURL() {
        return getStringAttribute("customApiURL");
    }

    public int getPageSize() {
        return Util.isNullOrEmpty(getStringAttribute("pageSize")) ? DEFAULT_PAGE_SIZE : getIntAttribute("pageSize");
    }

    /**
     * Checks the settings and builds a new access token manager; each operation runs this first,
     * so settings are read again for every operation.
     */
    private void initConnectorConfig() throws InvalidConfigurationException {
        if (Util.isNullOrEmpty(getCustomApiURL()) && (Util.isNullOrEmpty(getTenantId()) || Util.isNullOrEmpty(getEnvName()))) {
            throw new InvalidConfigurationException("Tenant ID and environment name are required when no custom API URL is configured");
        }
        if (Util.isNullOrEmpty(getStringAttribute("clientID"))) {
            throw new InvalidConfigurationException("Client ID is required for performing OAuth2.0 authentication");
        }
        String grantType = Util.isNullOrEmpty(getStringAttribute("grantType")) ? "CLIENT_CREDENTIALS"
                : getStringAttribute("grantType").trim().toUpperCase();

        OAuthConfigurationDetails oauthConfig = new OAuthConfigurationDetails();
        oauthConfig.setClientID(getStringAttribute("clientID"));
        oauthConfig.setClientSecret(getStringAttribute("clientSecret"));
        oauthConfig.setGrantType(grantType);
        oauthConfig.setTenantId(getTenantId());
        String tokenUrl = getStringAttribute("oAuthTokenUrl");
        if (Util.isNullOrEmpty(tokenUrl)) {
            if (Util.isNullOrEmpty(getTenantId())) {
                throw new InvalidConfigurationException("Tenant ID or token URL is required for the OAuth2.0 authentication");
            }
            tokenUrl = "https://login.microsoftonline.com/" + getTenantId() + "/oauth2/v2.0/token";
        }
        oauthConfig.setTokenURL(tokenUrl);
        oauthConfig.setScope(Util.isNullOrEmpty(getStringAttribute("scope")) ? DEFAULT_SCOPE : getStringAttribute("scope"));
        oauthConfig.setPrivateKey(getStringAttribute("private_key"));
        oauthConfig.setPrivateKeyPassword(getStringAttribute("privateKeyPassword"));
        oauthConfig.setCertificate(getStringAttribute("clientCertificate"));

        accessTokeManager = new AccessTokenManager(this, null, oauthConfig, grantType);
        LOGGER.info(() -> "For Application: " + getApplication().getName() + ": API URL: "
                + (Util.isNotNullOrEmpty(getCustomApiURL()) ? getCustomApiURL() : getTenantId() + "/" + getEnvName())
                + ", GrantType: " + grantType + ", token URL: " + oauthConfig.getTokenURL());
    }

    /** Fetches the first company of the environment and keeps its name for the later calls. */
    @Override
    public void testConfiguration() throws ConnectorException {
        try {
            initConnectorConfig();
            new CompanyService(this).getSingleCompanyFromAppOrAPI(true);
        } catch (Exception e) {
            throw e instanceof ConnectorException ? (ConnectorException) e : new InvalidConfigurationException(e);
        }
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException {
        initConnectorConfig();
        try {
            if (UserService.OBJECT_TYPE_USER.equals(objectType)) {
                UserService service = new UserService(this);
                service.init();
                return service.getObject(identity, options);
            } else if (UserGroupService.OBJECT_TYPE_GROUP.equals(objectType)) {
                return new UserGroupService(this).getObject(identity, options);
            } else if (PermissionSetService.OBJECT_TYPE_PERMISSION_SET.equals(objectType)) {
                return new PermissionSetService(this).getObject(identity, options);
            }
        } catch (Exception e) {
            throw e instanceof ConnectorException ? (ConnectorException) e : new ConnectorException(e);
        }
        throw new ConnectorException("Unsupported ObjectType " + objectType);
    }

    /** Each iterator reads one schema's objects; groups and permission sets once per company and once for all. */
    @Override
    @SuppressWarnings("unchecked")
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        initConnectorConfig();
        if (UserService.OBJECT_TYPE_USER.equals(objectType)) {
            UserService service = new UserService(this);
            service.init();
            return service.getIterator(getSchema(objectType));
        } else if (UserGroupService.OBJECT_TYPE_GROUP.equals(objectType)) {
            UserGroupService service = new UserGroupService(this);
            service.init();
            return service.getIterator(getSchema(objectType));
        } else if (PermissionSetService.OBJECT_TYPE_PERMISSION_SET.equals(objectType)) {
            PermissionSetService service = new PermissionSetService(this);
            service.init();
            return service.getIterator(getSchema(objectType));
        }
        throw new ConnectorException("Unsupported ObjectType " + objectType);
    }

    /**
     * Account requests only: Enable and Disable change the user's state and then carry out the
     * request's attribute requests; Modify adds and removes user groups and permission sets. The
     * results are set on the requests.
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        initConnectorConfig();
        for (AbstractRequest request : Util.safeIterable(plan.getAllRequests())) {
            LOGGER.info(() -> "Handling provisioning request " + request.getOp() + " for " + request.getNativeIdentity());
            ProvisioningPlan.ObjectOperation op = request.getOp();
            boolean supported = request instanceof AccountRequest && (op == ProvisioningPlan.ObjectOperation.Enable
                    || op == ProvisioningPlan.ObjectOperation.Disable || op == ProvisioningPlan.ObjectOperation.Modify);
            if (!supported) {
                ProvisioningResult result = new ProvisioningResult();
                result.addError("Provisioning operation " + op + " is not supported for " + request.getType());
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                request.setResult(result);
                continue;
            }
            UserService service = new UserService(this);
            service.init();
            if (op == ProvisioningPlan.ObjectOperation.Enable) {
                service.enable(request);
            } else if (op == ProvisioningPlan.ObjectOperation.Disable) {
                service.disable(request);
            } else {
                service.performEntitlementAssignment(request);
            }
        }
        return null;
    }
}
