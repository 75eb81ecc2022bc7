package branobex.connector.azuread.services;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import branobex.connector.AzureADConnector;
import branobex.connector.azuread.ConfigurationDetails;

public class AzureSPNWriteService {

    AzureADConnector azureADConnector = null;

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AzureSPNWriteService.class);
    ConfigurationDetails configDetails = null;

    private static final String DEFAULT_BASE_URL = "https://graph.microsoft.com/";
    @Setter
    @Getter
    private String endpointBaseURL = DEFAULT_BASE_URL;
    /**
     * The default refers to a constant declared further down, which is allowed because it is a
     * static final compile-time constant and is already set before any instance field.
     */
    @Setter
    @Getter
    private String version = DEFAULT_MSGRAPH_VERSION;


    private static final String ACCOUNT = "account";
    private String nativeIdentityAttr;
    private String displayAttribute;

    public static final String ATTR_APP_ROLE_ASSIGNMENT = "appRoleAssignments";

    public static final String ATTR_AZURE_ACTIVE_ROLE = "azureActiveRoles";
    public static final String ATTR_AZURE_ELIGIBLE_ROLE = "azureEligibleRoles";
    public static final String ATTR_AZURE_AD_ACTIVE_ROLE = "azureADActiveRoles";
    public static final String ATTR_AZURE_AD_ELIGIBLE_ROLE = "azureADEligibleRoles";

    private static final String ATTR_DISPLAYNAME = "displayName";
    private static final String DEFAULT_MSGRAPH_VERSION = "v1.0";
    private static final String APPLICATION_ID = "appId";
    private static final String ATTR_ID = "id";
    private static final String DELIMITER_FOR_ID = ":";
    public static final String SPN_OWNERS_TO_ADD = "spnOwnersToAdd";
    public static final String SPN_OWNERS_TO_REMOVE = "spnOwnersToRemove";

    public static final String APP_PASSWORDS_TO_ADD = "appPasswordsToAdd";
    public static final String APP_PASSWORDS_TO_REMOVE = "appPasswordsToRemove";
    public static final String SPN_PASSWORDS_TO_ADD = "spnPasswordsToAdd";
    public static final String SPN_PASSWORDS_TO_REMOVE = "spnPasswordsToRemove";
    /**
     * Only the add requests are listed here, not the remove requests.
     */
    public static final List<String> SPN_UPDATE_REQUESTS_FOR_SECRETS = Arrays.asList(SPN_PASSWORDS_TO_ADD, APP_PASSWORDS_TO_ADD);
    public static final String SPN_BASIC_ATTRIBUTE = "spnBasicAttribute";
    public static final String APP_BASIC_ATTRIBUTE = "appBasicAttribute";

    public static final String ATTR_ACCOUNT_ENABLED = "accountEnabled";
    public static final String DEFAULT_EXTERNAL_APPLICATION_ID = "EXT";

    private static final List<String> APP_BASIC_ATTRS_OOTB = Arrays.asList("spn_homepage", "spn_logoutUrl",
            "displayName", "spn_app_keyCredentials", "spn_appRoles");

    private static final List<String> SPN_BASIC_OOTB = Arrays.asList("spn_loginUrl", "description", "spn_keyCredentials",
            "spn_tags");

    private static final List<String> SPN_SPECIAL_ATTRS = Arrays.asList("spn_passwordCredentials",
            "spn_app_owners", "spn_owners",
            "spn_app_passwordCredentials");

    private static final String SPN_PATCH_URL = "%s%s/servicePrincipals/%s";
    private static final String APP_PATCH_URL = "%s%s/applications/%s";
    private static final String SPN_PASSWORD_ADD_URL = "%s%s/servicePrincipals/%s/addPassword";
    private static final String SPN_PASSWORD_REMOVE_URL = "%s%s/servicePrincipals/%s/removePassword";
    private static final String APP_PASSWORD_ADD_URL = "%s%s/applications/%s/addPassword";
    private static final String APP_PASSWORD_REMOVE_URL = "%s%s/applications/%s/removePassword";

    private static final String SPN_OWNER_ADD_URL = "%s%s/servicePrincipals/%s/owners/$ref";
    /**
     * The remove-owner templates take a fourth argument, the owner's id, after the object id.
     */
    private static final String SPN_OWNER_REMOVE_URL = "%s%s/servicePrincipals/%s/owners/%s/$ref";
    private static final String APP_OWNER_ADD_URL = "%s%s/applications/%s/owners/$ref";
    private static final String APP_OWNER_REMOVE_URL = "%s%s/applications/%s/owners/%s/$ref";

    private static final String RESPONSE_VALUE = "value";
    private static final String ATTR_APPLICATION = "application";
    private static final String ATTR_SPN = "servicePrincipal";

    private static final List<String> SAML_ATTRIBUTES_TO_SKIP = Arrays.asList("spn_appTemplateId", "spn_appTemplateName", "spn_RedirectUris", "spn_IdentifierUris");

    private int createAppTemplateSPNDelay = 24;

    /**
     * The payload is a one-field JSON object, with the field name and value filled in by format.
     */
    private static final String WEB_URL_PAYLOAD = " {\"%s\": \"%s\"}";
    private List<SPNProvisioningDetails> provisioningRequestsWithSecretData = new ArrayList<>();

    public AzureSPNWriteService(AzureADConnector connectorInstance, ConfigurationDetails configDetails) {
        azureADConnector = connectorInstance;
        this.configDetails = configDetails;

        // With no connector instance, the base URL, API version and delay keep their defaults.
        if (azureADConnector != null)
        {
            String baseURL = connectorInstance.getStringAttribute("msGraphResourceBase");
            if (Util.isNotNullOrEmpty(baseURL)) {
                baseURL = baseURL.endsWith("/") ? baseURL : baseURL + "/";
                setEndpointBaseURL(baseURL);
            }

            String apiVersion = connectorInstance.getStringAttribute("msgraph-api-version");
            if (Util.isNotNullOrEmpty(apiVersion)) {
                setVersion(apiVersion);
            }

            // The delay never goes below 24
            String createTempAppDelay = connectorInstance.getStringAttribute("createAppTemplateSPNDelay");
            // A value that is not an integer makes parseInt throw NumberFormatException, so
            // construction fails. "30" gives 30, while "10" or an empty value gives 24.
            createAppTemplateSPNDelay = Util.isNotNullOrEmpty(createTempAppDelay)
                    && Integer.parseInt(createTempAppDelay) > 24
                    ? Integer.parseInt(createTempAppDelay)
                    : 24;
        }
    }

}
