/*
 * Creates, updates, enables or disables and deletes service principals and their applications
 * through Microsoft Graph REST calls sent with a caller-supplied HttpRequestExecutor. createSPN
 * picks one of three creation flows: from an application template, for an existing appId, or with
 * a new application. Once the created ids are known, each flow passes the remaining attribute
 * requests to updateSPN under a native identity of the form spnId:appObjectId, or spnId:EXT.
 * updateSPN uses prepareParamDataForSPN to sort the requests. Entitlement lists go to other
 * connector services, and SPNProvisioningDetails entries become password, owner and PATCH calls in
 * fulfilSPNUpdateAll. Successful password additions are kept in an instance list, which later
 * decides whether a resource object is rebuilt and carries its new secrets.
 */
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
import java.util.Map;
import java.util.Optional;
import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.services.pim.AzureADPIMRoleAssignmentService;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import java.util.HashMap;
import java.util.function.Consumer;
import connector.common.JsonUtil;
import java.util.Collections;
import java.util.Objects;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import java.util.stream.Collectors;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import branobex.object.Schema;
import com.google.gson.Gson;
import java.util.Iterator;
import branobex.connector.azuread.AzureUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * An instance holds the connector, the configuration and the URL settings fixed by the
 * constructor, plus the list of secret-bearing responses that updateSPN reads after it sends the
 * password requests. The static helpers near the end merge multi-valued attribute values. Being
 * static, they cannot touch that instance state and work only on the maps and lists passed to
 * them.
 */
public class AzureSPNWriteService {

    /**
     * Supplies configuration attributes, schemas, entitlement handling, exception messages and the
     * factory-built services. The constructor accepts null and then keeps every default. Apart
     * from the constructor, shouldRetainApp is the only method here that checks it for null before
     * use.
     */
    AzureADConnector azureADConnector = null;

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(AzureSPNWriteService.class);
    /**
     * Passed unchanged to AzureSPNService.getAzureSPNService in two places: when updateSPN fetches
     * the full resource object, and when fetchAppObjectIdInMap resolves the main application
     * object id.
     */
    ConfigurationDetails configDetails = null;

    private static final String DEFAULT_BASE_URL = "https://graph.microsoft.com/";
    /**
     * Prefix of every request URL built here. The constructor adds a trailing slash when it
     * replaces the default, because the URL templates put the version directly after the base. For
     * example, base B/ and version v1.0 give B/v1.0/servicePrincipals/s1.
     */
    @Setter
    @Getter
    private String endpointBaseURL = DEFAULT_BASE_URL;
    /**
     * Inserted only by the templated URLs used for basic attributes, passwords and owners.
     * Creation, template lookup, SAML setup, delete and enable/disable build their paths with the
     * literal v1.0, so changing this value affects only the update requests.
     */
    @Setter
    @Getter
    private String version = DEFAULT_MSGRAPH_VERSION;


    private static final String ACCOUNT = "account";
    private String nativeIdentityAttr;
    private String displayAttribute;

    public static final String ATTR_APP_ROLE_ASSIGNMENT = "appRoleAssignments";

    /**
     * prepareParamDataForSPN matches attribute names against string literals equal to these
     * constants, ignoring case. Requests for the two eligible-role names are always failed there.
     * Requests for the two active-role names are collected, and updateSPN sends them to the PIM
     * services.
     */
    public static final String ATTR_AZURE_ACTIVE_ROLE = "azureActiveRoles";
    public static final String ATTR_AZURE_ELIGIBLE_ROLE = "azureEligibleRoles";
    public static final String ATTR_AZURE_AD_ACTIVE_ROLE = "azureADActiveRoles";
    public static final String ATTR_AZURE_AD_ELIGIBLE_ROLE = "azureADEligibleRoles";

    private static final String ATTR_DISPLAYNAME = "displayName";
    private static final String DEFAULT_MSGRAPH_VERSION = "v1.0";
    private static final String APPLICATION_ID = "appId";
    private static final String ATTR_ID = "id";
    private static final String DELIMITER_FOR_ID = ":";
    /**
     * Keys of the paramData map built by prepareParamDataForSPN. Service principal owners and
     * application owners share these two keys. The URL stored in each entry decides which object
     * the owner call goes to.
     */
    public static final String SPN_OWNERS_TO_ADD = "spnOwnersToAdd";
    public static final String SPN_OWNERS_TO_REMOVE = "spnOwnersToRemove";

    /**
     * paramData keys for password requests. prepareParamDataForSPN also writes the two add keys
     * into the secretUpdateType of each entry, which lets updateResourceObjectWithSecrets put
     * application secrets and service principal secrets into separate attributes.
     */
    public static final String APP_PASSWORDS_TO_ADD = "appPasswordsToAdd";
    public static final String APP_PASSWORDS_TO_REMOVE = "appPasswordsToRemove";
    public static final String SPN_PASSWORDS_TO_ADD = "spnPasswordsToAdd";
    public static final String SPN_PASSWORDS_TO_REMOVE = "spnPasswordsToRemove";
    /**
     * executeRequestWithSPNDetails keeps a successful response only when the request's paramData
     * key is in this list. Responses to removals, owner changes and PATCH calls are therefore
     * never stored, so only password additions can add secret text to the resource object.
     */
    public static final List<String> SPN_UPDATE_REQUESTS_FOR_SECRETS = Arrays.asList(SPN_PASSWORDS_TO_ADD, APP_PASSWORDS_TO_ADD);
    /**
     * paramData keys whose value is a single SPNProvisioningDetails rather than a list.
     * fulfilSPNUpdate wraps that single value into a one-element list before sending the one PATCH
     * it describes.
     */
    public static final String SPN_BASIC_ATTRIBUTE = "spnBasicAttribute";
    public static final String APP_BASIC_ATTRIBUTE = "appBasicAttribute";

    public static final String ATTR_ACCOUNT_ENABLED = "accountEnabled";
    /**
     * createOnlySPN writes this same text, EXT, as the second part of the native identity when no
     * application object id can be resolved for the appId.
     */
    public static final String DEFAULT_EXTERNAL_APPLICATION_ID = "EXT";

    /**
     * Names routed to a single PATCH on the application object rather than on the service
     * principal. The check is a case-sensitive List.contains, so a name with different casing
     * falls through to the service principal branch. It then gets a prefix-stripped property name
     * there.
     */
    private static final List<String> APP_BASIC_ATTRS_OOTB = Arrays.asList("spn_homepage", "spn_logoutUrl",
            "displayName", "spn_app_keyCredentials", "spn_appRoles");

    private static final List<String> SPN_BASIC_OOTB = Arrays.asList("spn_loginUrl", "description", "spn_keyCredentials",
            "spn_tags");

    /**
     * Names that produce their own requests instead of PATCH payload: password credentials become
     * addPassword or removePassword calls, and owners become $ref calls. Both this list check and
     * the switch over these names are case-sensitive.
     */
    private static final List<String> SPN_SPECIAL_ATTRS = Arrays.asList("spn_passwordCredentials",
            "spn_app_owners", "spn_owners",
            "spn_app_passwordCredentials");

    /**
     * The placeholders are, in order, the base URL, the version and an object id. For example, B/,
     * v1.0 and s1 give B/v1.0/servicePrincipals/s1. The code that builds the requests passes
     * identical literal strings to String.format.
     */
    private static final String SPN_PATCH_URL = "%s%s/servicePrincipals/%s";
    private static final String APP_PATCH_URL = "%s%s/applications/%s";
    private static final String SPN_PASSWORD_ADD_URL = "%s%s/servicePrincipals/%s/addPassword";
    private static final String SPN_PASSWORD_REMOVE_URL = "%s%s/servicePrincipals/%s/removePassword";
    private static final String APP_PASSWORD_ADD_URL = "%s%s/applications/%s/addPassword";
    private static final String APP_PASSWORD_REMOVE_URL = "%s%s/applications/%s/removePassword";

    /**
     * The remove templates take a fourth placeholder: the owner id that findOwnerId takes from the
     * last colon-separated part of each request value.
     */
    private static final String SPN_OWNER_ADD_URL = "%s%s/servicePrincipals/%s/owners/$ref";
    private static final String SPN_OWNER_REMOVE_URL = "%s%s/servicePrincipals/%s/owners/%s/$ref";
    private static final String APP_OWNER_ADD_URL = "%s%s/applications/%s/owners/$ref";
    private static final String APP_OWNER_REMOVE_URL = "%s%s/applications/%s/owners/%s/$ref";

    private static final String RESPONSE_VALUE = "value";
    private static final String ATTR_APPLICATION = "application";
    private static final String ATTR_SPN = "servicePrincipal";

    /**
     * Removed from the attribute requests before updateSPN in the template flow. They have already
     * been used to choose the template or by configureBasicSAMLURLs. If they were left in,
     * prepareParamDataForSPN would send them to its service principal PATCH branch. The removal
     * uses case-sensitive contains.
     */
    private static final List<String> SAML_ATTRIBUTES_TO_SKIP = Arrays.asList("spn_appTemplateId", "spn_appTemplateName", "spn_RedirectUris", "spn_IdentifierUris");

    /**
     * Wait in seconds after instantiating an application template. createApplicationFromTemplate
     * multiplies it by 1000 for Thread.sleep, so the default of 24 pauses for 24000 ms and a
     * configured 40 pauses for 40000 ms.
     */
    private int createAppTemplateSPNDelay = 24;

    private static final String WEB_URL_PAYLOAD = " {\"%s\": \"%s\"}";
    /**
     * Password additions whose response was successful, each with the response map attached.
     * executeRequestWithSPNDetails appends to it, and shouldPerformGet and
     * updateResourceObjectWithSecrets read it. The class only ever appends, so entries stay for
     * the life of this instance.
     */
    private List<SPNProvisioningDetails> provisioningRequestsWithSecretData = new ArrayList<>();

    /**
     * Reads three optional connector attributes. When the connector is null, every field keeps its
     * default: the public Graph base URL, version v1.0 and a template delay of 24 seconds.
     */
    public AzureSPNWriteService(AzureADConnector connectorInstance, ConfigurationDetails configDetails) {
        azureADConnector = connectorInstance;
        this.configDetails = configDetails;

        if (azureADConnector != null)
        {
            // msGraphResourceBase gets a trailing slash when it lacks one, so abc becomes abc/ and
            // abc/ stays abc/. An empty or missing value keeps the default base URL.
            String baseURL = connectorInstance.getStringAttribute("msGraphResourceBase");
            if (Util.isNotNullOrEmpty(baseURL)) {
                baseURL = baseURL.endsWith("/") ? baseURL : baseURL + "/";
                setEndpointBaseURL(baseURL);
            }

            // A non-empty msgraph-api-version replaces v1.0, but only in the templated update
            // URLs; see the version field for which requests use it.
            String apiVersion = connectorInstance.getStringAttribute("msgraph-api-version");
            if (Util.isNotNullOrEmpty(apiVersion)) {
                setVersion(apiVersion);
            }

            // The delay never goes below 24
            String createTempAppDelay = connectorInstance.getStringAttribute("createAppTemplateSPNDelay");
            // Only values above 24 are taken: 30 gives 30, while 10 or 24 give 24. A non-numeric
            // value makes Integer.parseInt throw NumberFormatException out of the constructor.
            createAppTemplateSPNDelay = Util.isNotNullOrEmpty(createTempAppDelay)
                    && Integer.parseInt(createTempAppDelay) > 24
                    ? Integer.parseInt(createTempAppDelay)
                    : 24;
        }
    }

    /**
     * Applies attribute requests in a fixed order: app role assignments, directory roles, groups,
     * Azure role assignments, Azure PIM active roles and Azure AD PIM active roles, then
     * passwords, owners and basic attributes through fulfilSPNUpdateAll. Any exception is caught,
     * including the one for an empty identity; the result is then failed and abstractRequest gets
     * no result from this method. Failures recorded on single attribute requests leave the overall
     * status committed.
     */
    public ProvisioningResult updateSPN(String spnNativeIdentity, List<ProvisioningPlan.AttributeRequest> attributeRequests,
                                        ProvisioningPlan.AbstractRequest abstractRequest, HttpRequestExecutor httpRequestExecutor) {

        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        try {

            if (Util.isNullOrEmpty(spnNativeIdentity)) {
                LOGGER.error(() -> "Update operation failed. Native identity is empty or null");
                throw new ConnectorException("Update operation failed. Native identity is empty or null");
            }
            // native identity has the form "<spnId>:<appId>"
            String[] split = spnNativeIdentity.split(":");
            // For s1:a1 this gives s1 and a1. Parts after a second colon are ignored. An identity
            // without a colon throws ArrayIndexOutOfBoundsException, which the catch below turns
            // into a failed result.
            String spnId = split[0];
            String appId = split[1];
            LOGGER.info(() -> "Starting SPN Update operation for SPN with id : " + spnId);

            // This may already fetch the current application or service principal and fail some
            // attribute requests. Entitlement lists come back under their attribute names, and
            // request descriptions come back under the paramData keys declared above.
            Map<String, Object> paramData = prepareParamDataForSPN(attributeRequests, spnId, appId, httpRequestExecutor);

            if (paramData.containsKey("appRoleAssignments")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  appRoleAssignments for spn : " + spnId);
                // Only the appRoleAssignments requests collected by prepareParamDataForSPN are
                // passed on, with the bare service principal id rather than the full native
                // identity. A new AzureAppRoleService is created on every call.
                AzureAppRoleService appRoleService = new AzureAppRoleService(httpRequestExecutor, azureADConnector);
                appRoleService.provision((List<ProvisioningPlan.AttributeRequest>) paramData.get("appRoleAssignments"), spnId, httpRequestExecutor, false);
            }

            if (paramData.containsKey("roles")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  roles for spn : " + spnId);
                // The role schema check picks one of two paths. With a configured role schema, the
                // role service gets the whole abstractRequest, not just the collected role
                // requests. Otherwise, each collected role request goes to handleEntitlementReq
                // with paramData and the full native identity.
                boolean isRoleSchemaConfigured = AzureADFunctions.isAzureADRoleSchemaObjectConfigured(azureADConnector.getSchema("account", false), azureADConnector.getSchema("role", false));
                if (isRoleSchemaConfigured) {
                    AzureBaseService azureRoleService = AzureServiceFactory.getService("role", azureADConnector);
                    try {
                        azureRoleService.provision(abstractRequest, spnId);
                    } finally {
                        // close runs even when provision throws. The exception then reaches the
                        // outer catch and fails the whole update, so the requests after this step
                        // are not processed.
                        if (null != azureRoleService) {
                            azureRoleService.close();
                        }
                    }
                } else {
                    List<ProvisioningPlan.AttributeRequest> roleRequestList = (List<ProvisioningPlan.AttributeRequest>) paramData.get("roles");
                    if (!branobex.tools.Util.isEmpty(roleRequestList)) {
                        for (ProvisioningPlan.AttributeRequest attributeReq : Util.safeIterable(roleRequestList)) {
                            azureADConnector.handleEntitlementReq(paramData, spnNativeIdentity, attributeReq, result, "roles");
                        }
                    }
                }
            }

            if (paramData.containsKey("groups")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  groups for spn : " + spnId);
                List<ProvisioningPlan.AttributeRequest> groupsToBeProvisioned = (List<ProvisioningPlan.AttributeRequest>) paramData.get("groups");
                for (ProvisioningPlan.AttributeRequest attributeReq : Util.safeIterable(groupsToBeProvisioned)) {
                    // Groups pass null instead of paramData and the bare spnId. The role path
                    // above passes the full native identity, so the two entitlement kinds reach
                    // handleEntitlementReq with different identity forms.
                    azureADConnector.handleEntitlementReq(null, spnId, attributeReq, result, "groups");
                }
            }

            if (paramData.containsKey("azureRoleAssignments")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  azureRoleAssignments for spn : " + spnId);
                List<ProvisioningPlan.AttributeRequest> azureRoleAssignmentAttributeRequests = (List<ProvisioningPlan.AttributeRequest>) paramData.get("azureRoleAssignments");
                // All Azure role assignment requests are passed in one call, together with the
                // result object that updateSPN later returns.
                azureADConnector.handlingAzureRoleAssignmentAttribute(azureRoleAssignmentAttributeRequests, result, spnId);
            }

            if (paramData.containsKey("azureActiveRoles")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  azureActiveRoles for spn : " + spnId);
                // One PIM service instance handles every collected active-role request in turn.
                // The finally closes it even when one request throws, and that exception then
                // fails the whole update in the outer catch.
                AzurePIMRoleAssignmentService azurePIMMembershipService = AzureServiceFactory.getAzurePIMMembershipService(azureADConnector);
                try {
                    List<ProvisioningPlan.AttributeRequest> groupAttributeRequests = (List<ProvisioningPlan.AttributeRequest>) paramData.get("azureActiveRoles");
                    for (ProvisioningPlan.AttributeRequest attrRequest : Util.safeIterable(groupAttributeRequests)) {
                        azurePIMMembershipService.createPIMRoleAssignmentRequest(attrRequest, result, spnId);
                    }
                } finally {
                    azurePIMMembershipService.close();
                }
            }

            if (paramData.containsKey("azureADActiveRoles")) {

                LOGGER.info(() -> "Proceeding with provisioning operation for :  azureADActiveRoles for spn : " + spnId);
                // As with a configured role schema, the Azure AD PIM service gets the whole
                // abstractRequest rather than only the collected azureADActiveRoles requests.
                AzureADPIMRoleAssignmentService azureADPIMMembershipService = AzureServiceFactory.getAzureADPIMMembershipService(azureADConnector);
                try {
                    azureADPIMMembershipService.provision(abstractRequest, spnId);
                } finally {
                    azureADPIMMembershipService.close();
                }
            }
            // Runs after all entitlement calls and must come before shouldPerformGet. Sending the
            // password additions is what fills provisioningRequestsWithSecretData, which both that
            // check and the resource object build read.
            fulfilSPNUpdateAll(httpRequestExecutor, paramData);
            if (shouldPerformGet(abstractRequest)) {

                LOGGER.info(() -> "Building full RO after update for : " + spnId);
                AzureTokenService tokenService = new AzureTokenService(azureADConnector, AzureConstants.RessourceAPI.MS_GRAPH_API);
                // A token service and an AzureSPNService are created on each call with the same
                // executor. The GET happens for creates, and for updates once any secret addition
                // has succeeded.
                AzureSPNService azureSPNService = AzureSPNService.getAzureSPNService(azureADConnector, configDetails, tokenService, httpRequestExecutor, true);

                String nativeId = spnId + ":" + appId;
                ResourceObject ro = null;
                // fetch the full RO, falling back to a minimal one on failure
                try {
                    ro = azureSPNService.getObject(nativeId, httpRequestExecutor);
                } catch (Exception e) {
                    LOGGER.warn(() -> "Error occurred while getting the full RO for : " + nativeId + ", building RO  with minimal data. ");
                }
                // A thrown exception and a null return both lead to the minimal object. Only a
                // fetched object keeps its full attributes, and both kinds get the created secrets
                // attached.
                if (null == ro) {
                    ro = buildROWithMinimalDetails(abstractRequest, nativeId, attributeRequests);
                } else {
                    updateResourceObjectWithSecrets(ro);
                }
                result.setObject(ro);
            }

            // Reached only when nothing threw, so abstractRequest carries this result only on the
            // success path.
            abstractRequest.setResult(result);
        } catch (Exception e) {
            // The connector's getExceptionMessage shapes the text of the error added to the failed
            // result. The full native identity appears in both the log and the error.
            LOGGER.error(() -> "Update operation failed for " + spnNativeIdentity, e);
            String errorMsg = "Update operation failed for " + spnNativeIdentity + ", Error: " + azureADConnector.getExceptionMessage(e);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(errorMsg);
        }
        return result;
    }

    /**
     * Builds a resource object without a Graph call. For a create that has a non-empty displayName
     * request, it names the object; in every other case it marks the object incomplete. The spnId
     * parameter gets the full native identity, for example s1:a1, which becomes the object's
     * identity.
     */
    private ResourceObject buildROWithMinimalDetails(ProvisioningPlan.AbstractRequest abstractRequest, String spnId, List<ProvisioningPlan.AttributeRequest> attributeRequests) {

        ResourceObject ro = null;
        boolean isCreate = false;
        String displayName = "";
        if (ProvisioningPlan.ObjectOperation.Create.equals(abstractRequest.getOp())) {
            LOGGER.info(() -> " Building a minimal RO after create for " + spnId);
            isCreate = true;
        }

        if (!Util.isEmpty(attributeRequests)) {
            // Names are compared with case-sensitive equals, and only the first displayName
            // request counts. Its value is turned into text with Util.otos.
            Optional<ProvisioningPlan.AttributeRequest> displayNameReq = attributeRequests.stream().filter(attributeRequest -> ATTR_DISPLAYNAME.equals(attributeRequest.getName())).findFirst();
            displayName = displayNameReq.isPresent() ? Util.otos(displayNameReq.get().getValue()) : "";
        }
        // An update always takes the incomplete branch, even when it sets displayName, because
        // only the create operation can name the object.
        if (isCreate && Util.isNotNullOrEmpty(displayName)) {
            ro = new ResourceObject(spnId, displayName, "account");
            updateResourceObjectWithSecrets(ro);
        } else {
            LOGGER.info(() -> "Building minimal and incomplete RO for " + spnId + ", since it contained secrets");
            ro = new ResourceObject(spnId, "account");
            updateResourceObjectWithSecrets(ro);
            ro.setIncomplete(true);
        }
        return ro;
    }

    /**
     * Turns stored addPassword responses into two maps keyed by displayName::keyId, with
     * secretText as the value. For example, displayName d1 and keyId k1 give key d1::k1. A later
     * entry with the same key overwrites an earlier one in its map.
     */
    private void updateResourceObjectWithSecrets(ResourceObject resourceObject) {
        LOGGER.info(()-> " Updating the RO with secret data for further processing");
        if (null != resourceObject && !Util.isEmpty(this.provisioningRequestsWithSecretData)) {
            Map<String, String> spnPasswordCreated = new HashMap<>();
            Map<String, String> appPasswordCreated = new HashMap<>();

            for(SPNProvisioningDetails spnProvisioningDetails : provisioningRequestsWithSecretData){
                Map<String, Object> provisioningResponse = spnProvisioningDetails.getProvisioningResponse();
                // Entries without a response map or without a secretUpdateType are skipped. Only
                // password additions get a type, in prepareParamDataForSPN, so these checks match
                // what executeRequestWithSPNDetails stores.
                if(!Util.isEmpty(provisioningResponse) && Util.isNotNullOrEmpty(spnProvisioningDetails.getSecretUpdateType())){
                    String keyId = Util.otos(provisioningResponse.get("keyId"));
                    String secretText = Util.otos(provisioningResponse.get("secretText"));
                    String displayName = Util.otos(provisioningResponse.get("displayName"));
                    String key = displayName + "::" + keyId;
                    // Any type string other than the two handled cases passes through the switch
                    // without effect.
                    switch (spnProvisioningDetails.getSecretUpdateType()){
                        case "appPasswordsToAdd":
                            appPasswordCreated.put(key,secretText);
                            break;
                        case "spnPasswordsToAdd":
                            spnPasswordCreated.put(key,secretText);
                            break;
                    }
                }
            }
            // Each attribute is set only when its map is non-empty, so an object whose secret
            // additions all failed gets neither spnPasswordsCreated nor appPasswordsCreated.
            if(!Util.isEmpty(spnPasswordCreated)) {
                LOGGER.debug(() -> "Added spnPasswordsCreated");
                resourceObject.setAttribute("spnPasswordsCreated", spnPasswordCreated);
            }
            if(!Util.isEmpty(appPasswordCreated)) {
                LOGGER.debug(() -> "Added appPasswordsCreated");
                resourceObject.setAttribute("appPasswordsCreated", appPasswordCreated);
            }
        }

    }
    /**
     * Get is performed only for create and for updates if SP has password or key credential.
     * If an update operation against SP does not add new password or key credential, then we can skip this step
     */
    private boolean shouldPerformGet(ProvisioningPlan.AbstractRequest request) {
        // A null request gives false. The list is filled by executeRequestWithSPNDetails during
        // fulfilSPNUpdateAll, which updateSPN runs before this check.
        return (null != request && (ProvisioningPlan.ObjectOperation.Create.equals(request.getOp()) ||
                !Util.isEmpty(this.provisioningRequestsWithSecretData)));
    }

	// Sorts the attribute requests of a service principal into groups and builds the parameter map for the write call.
	private Map<String, Object> prepareParamDataForSPN(List<ProvisioningPlan.AttributeRequest> items, String spnId, String appId, HttpRequestExecutor executor) throws ConnectorException {
		LOGGER.info(() -> "Starting to analyse and segregate the attribute requests for SPN : " + spnId);
		// The keys in the returned map decide which steps updateSPN and fulfilSPNUpdateAll run. A
		// key is absent when no request of that kind reached the map.
		Map<String, Object> paramData = new HashMap<>();
		// Current state of the application and of the service principal. Each is fetched on the
		// first basic-attribute request for it and reused for the rest.
		// populateProvisioningDetails needs it to compute the full list values for multi-valued
		// attributes.
		Map currentSPNProperties = null, currentAppProperties = null;
		boolean isAppRoleAssignment = false, isDirectoryRolePresent = false, isGroupPresent = false,
				isAzureRoleAssignment = false, isAzureActiveRoleAssignment = false,
				isAzureADActiveRoleAssignment = false;
		List appRoleAssignmentsList = new ArrayList(), directoryRolesList = new ArrayList(),
				groupsList = new ArrayList(),
				azureRolesAssignmentList = new ArrayList(), azureRolesActiveList = new ArrayList(),
				azureADRolesActiveList = new ArrayList();
		SPNProvisioningDetails spnBasicProvisioningDetails = null, appBasicProvisioningDetails = null;
		// Accumulators shared across the loop. Every password or owner request of one kind lands
		// in the same list, and the map entry is put again with that list after each request.
		List spnPasswordCredentialsToAdd = null, spnPasswordCredentialsToRemove = null, appPasswordCredentialsToAdd = null, appPasswordCredentialsToRemove = null, spnOwnersToAdd = null, spnOwnersToRemove = null;
		// Branches are tried in order and the first match wins. Entitlement names are compared
		// ignoring case, then application basic attributes are checked, then the special
		// attributes. Any other name goes to the service principal PATCH.
		for (ProvisioningPlan.AttributeRequest item : items) {
			String attr = item.getName();
			item.getValue();
			if ("appRoleAssignments".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received appRole assignment request");
				appRoleAssignmentsList.add(item);
				isAppRoleAssignment = true;
			} else if ("roles".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received roles assignment request");
				directoryRolesList.add(item);
				isDirectoryRolePresent = true;
			} else if ("groups".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received groups assignment request");
				groupsList.add(item);
				isGroupPresent = true;
			} else if ("azureRoleAssignments".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received azureRoleAssignment (RBAC) assignment request");
				azureRolesAssignmentList.add(item);
				isAzureRoleAssignment = true;
			} else if ("azureActiveRoles".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received Azure PIM active roles assignment request");
				azureRolesActiveList.add(item);
				isAzureActiveRoleAssignment = true;
			} else if ("azureEligibleRoles".equalsIgnoreCase(attr)) {
				// Eligible-role requests are failed at once and never reach paramData, so
				// updateSPN makes no PIM call for them.
				LOGGER.debug(() -> "Received PIM Eligible roles assignment request. It is not supported for SPN. Request will be failed");
				ProvisioningResult result = new ProvisioningResult();
				result.setStatus("failed");
				result.addError("Azure eligible roles assignment/removal not supported for service principal");
				item.setResult(result);
			} else if ("azureADEligibleRoles".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received Azure AD Eligible roles assignment request. It is not supported for SPN. Request will be failed");
				ProvisioningResult result = new ProvisioningResult();
				result.setStatus("failed");
				result.addError("Azure AD eligible roles assignment/removal not supported for service principal");
				item.setResult(result);
			} else if ("azureADActiveRoles".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received Azure AD PIM active roles assignment request");
				azureADRolesActiveList.add(item);
				isAzureADActiveRoleAssignment = true;
			} else if (APP_BASIC_ATTRS_OOTB.contains(attr)) {
				LOGGER.debug(() -> "Received request for basic attribute : " + attr);
				// All basic attribute requests of app are clubbed together into a single patch request
				if (currentAppProperties == null) {
					// After a failed fetch, currentAppProperties stays null. Each later
					// application attribute then tries the GET again and fails on its own if that
					// fetch fails too.
					currentAppProperties = getCurrentAppOrSPN(executor, String.format("%s%s/applications/%s", getEndpointBaseURL(), getVersion(), appId));
					if (currentAppProperties == null) {
						failAttributeRequest(item, "Failed to find existing application, marking update as failed");
						continue;
					}
				}
				// Removal of app roles is rejected here. Add and Set go through
				// populateProvisioningDetails, which merges app roles with the fetched ones by id
				// when the account schema marks the attribute multi-valued.
				if ("spn_appRoles".equalsIgnoreCase(attr) && ProvisioningPlan.Operation.Remove == item.getOperation()) {
					failAttributeRequest(item, "Remove operation is not supported for appRole");
				} else {
					// All accepted application attributes share one SPNProvisioningDetails. They
					// go out in a single PATCH, and a failure of that PATCH marks every one of
					// them failed.
					if (appBasicProvisioningDetails == null) {
						appBasicProvisioningDetails = new SPNProvisioningDetails("PATCH", String.format("%s%s/applications/%s", getEndpointBaseURL(), getVersion(), appId), item);
					} else {
						appBasicProvisioningDetails.requests.add(item);
					}
					populateProvisioningDetails(currentAppProperties, appBasicProvisioningDetails, item);
					paramData.put("appBasicAttribute", appBasicProvisioningDetails);
				}
			} else if (SPN_SPECIAL_ATTRS.contains(attr)) {
				LOGGER.debug(() -> "Received request for special attribute : " + attr);
				switch (attr) {
				case "spn_passwordCredentials":
					// Add writes the type into every entry collected so far, including earlier
					// ones, so the whole list stays tagged. An operation other than Add, Remove or
					// Set gets neither a request nor a result in these special-attribute cases.
					if (ProvisioningPlan.Operation.Add.equals(item.getOperation())) {
						spnPasswordCredentialsToAdd = updatePasswordProvisioningDetails(spnId, spnPasswordCredentialsToAdd, item, "%s%s/servicePrincipals/%s/addPassword");
						spnPasswordCredentialsToAdd.forEach((Consumer<SPNProvisioningDetails>) provDetail -> {
							provDetail.setSecretUpdateType("spnPasswordsToAdd");
						});
						paramData.put("spnPasswordsToAdd", spnPasswordCredentialsToAdd);
					} else if (ProvisioningPlan.Operation.Remove.equals(item.getOperation())) {
						spnPasswordCredentialsToRemove = updatePasswordProvisioningDetails(spnId, spnPasswordCredentialsToRemove, item, "%s%s/servicePrincipals/%s/removePassword");
						paramData.put("spnPasswordsToRemove", spnPasswordCredentialsToRemove);
					} else if (ProvisioningPlan.Operation.Set.equals(item.getOperation())) {
						failAttributeRequest(item, "Unsupported operation SET for this attribute request.");
					}
					break;
				case "spn_app_passwordCredentials":
					if (ProvisioningPlan.Operation.Add.equals(item.getOperation())) {
						appPasswordCredentialsToAdd = updatePasswordProvisioningDetails(appId, appPasswordCredentialsToAdd, item, "%s%s/applications/%s/addPassword");
						appPasswordCredentialsToAdd.forEach((Consumer<SPNProvisioningDetails>) provDetail -> {
							provDetail.setSecretUpdateType("appPasswordsToAdd");
						});
						paramData.put("appPasswordsToAdd", appPasswordCredentialsToAdd);
					} else if (ProvisioningPlan.Operation.Remove.equals(item.getOperation())) {
						appPasswordCredentialsToRemove = updatePasswordProvisioningDetails(appId, appPasswordCredentialsToRemove, item, "%s%s/applications/%s/removePassword");
						paramData.put("appPasswordsToRemove", appPasswordCredentialsToRemove);
					} else if (ProvisioningPlan.Operation.Set.equals(item.getOperation())) {
						failAttributeRequest(item, "Unsupported operation SET for this attribute request.");
					}
					break;
				case "spn_owners":
				case "spn_app_owners":
					// Both owner attributes feed the same add and remove lists. The object id is
					// the application id for spn_app_owners and the service principal id
					// otherwise. The helpers pick the applications or servicePrincipals path from
					// the request name.
					String id = "spn_app_owners".equalsIgnoreCase(attr) ? appId : spnId;
					if (ProvisioningPlan.Operation.Add.equals(item.getOperation())) {
						spnOwnersToAdd = prepareOwnerDetailsToAdd(id, spnOwnersToAdd, item);
						paramData.put("spnOwnersToAdd", spnOwnersToAdd);
					} else if (ProvisioningPlan.Operation.Remove.equals(item.getOperation())) {
						spnOwnersToRemove = prepareOwnerDetailsToRemove(id, spnOwnersToRemove, item);
						paramData.put("spnOwnersToRemove", spnOwnersToRemove);
					} else if (ProvisioningPlan.Operation.Set.equals(item.getOperation())) {
						failAttributeRequest(item, "Unsupported operation SET for this attribute request.");
					}
					break;
				// No name in SPN_SPECIAL_ATTRS reaches this branch, because the switch lists all
				// four. It only runs for a name added to that list without a matching case.
				default:
					failAttributeRequest(item, "Unsupported attribute request.");
				}
			} else {
				LOGGER.debug(() -> "Received request for attribute : " + attr);
				// Any name not matched above, such as description, spn_tags or an unknown name, is
				// patched on the service principal. The same fetch-once and retry-on-failure rule
				// as for the application applies.
				if (currentSPNProperties == null) {
					currentSPNProperties = getCurrentAppOrSPN(executor, String.format("%s%s/servicePrincipals/%s", getEndpointBaseURL(), getVersion(), spnId));
					if (currentSPNProperties == null) {
						failAttributeRequest(item, "Failed to find existing application, marking update as failed");
						continue;
					}
				}

				if (spnBasicProvisioningDetails == null) {
					spnBasicProvisioningDetails = new SPNProvisioningDetails("PATCH", String.format("%s%s/servicePrincipals/%s", getEndpointBaseURL(), getVersion(), spnId), item);
				} else {
					spnBasicProvisioningDetails.requests.add(item);
				}
				// populateProvisioningDetails strips the spn_ prefix to form the Graph property
				// name; for example, spn_tags becomes tags. Multi-valued values are merged with
				// the fetched current value.
				populateProvisioningDetails(currentSPNProperties, spnBasicProvisioningDetails, item);
				paramData.put("spnBasicAttribute", spnBasicProvisioningDetails);
			}
		}
		// Entitlement lists are added only when they hold at least one request, so the containsKey
		// checks in updateSPN also serve as emptiness checks.
		if (isAppRoleAssignment) {
			paramData.put("appRoleAssignments", appRoleAssignmentsList);
		}
		if (isDirectoryRolePresent) {
			paramData.put("roles", directoryRolesList);
		}
		if (isGroupPresent) {
			paramData.put("groups", groupsList);
		}
		if (isAzureRoleAssignment) {
			paramData.put("azureRoleAssignments", azureRolesAssignmentList);
		}
		if (isAzureActiveRoleAssignment) {
			paramData.put("azureActiveRoles", azureRolesActiveList);
		}
		if (isAzureADActiveRoleAssignment) {
			paramData.put("azureADActiveRoles", azureADRolesActiveList);
		}
		return paramData;
	}

    /**
     * Fulfil each change request for the SPN update: passwords, owners and basic attributes
     * of the app and the service principal.
     * @param httpRequestExecutor The executor that executes the update requests
     * @param paramData The map from operation keys to the SPN provisioning details of that operation
     */
    private void fulfilSPNUpdateAll(HttpRequestExecutor httpRequestExecutor, 
            Map<String, Object> paramData) {

        // Execute the update for the password
        fulfilSPNUpdate(httpRequestExecutor, paramData, "spnPasswordsToAdd", "password");
        // The groups run in this fixed order: password additions and removals on both objects,
        // then owners, then the application PATCH, then the service principal PATCH.
        // fulfilSPNUpdate catches failures per request, so a failure in one group never stops the
        // later groups.
        fulfilSPNUpdate(httpRequestExecutor, paramData, "spnPasswordsToRemove", "password");

        fulfilSPNUpdate(httpRequestExecutor, paramData, "appPasswordsToAdd", "password");
        fulfilSPNUpdate(httpRequestExecutor, paramData, "appPasswordsToRemove", "password");

        // Execute the update for the owners
        fulfilSPNUpdate(httpRequestExecutor, paramData, "spnOwnersToAdd", "owner");
        fulfilSPNUpdate(httpRequestExecutor, paramData, "spnOwnersToRemove", "owner");

        // Execute the update for the app basic attributes
        fulfilSPNUpdate(httpRequestExecutor, paramData, "appBasicAttribute", "app attributes");
        // Execute the update for the SPN basic attributes
        fulfilSPNUpdate(httpRequestExecutor, paramData, "spnBasicAttribute", "SPN attributes");
    }

    /**
     * Fulfills the SPN update for the key specified in paramData
     * @param httpRequestExecutor The executor for executing the update requests
     * @param paramData The map from operation keys to the SPN provisioning details of that operation
     * @param operation The key in paramData that corresponds to the type of operation like password add/remove, spn basic, app basic etc
     * @param propertyName The type of object being managed in the SPN request, like password, basic attributes, etc.
     */
    private void fulfilSPNUpdate(HttpRequestExecutor httpRequestExecutor, Map<String, Object> paramData,
            String operation, final String propertyName) {
        // Nothing happens when paramData has no entry for the key.
        if (paramData.containsKey(operation)) {
            LOGGER.info(() -> "Processing the request for SPN Update for operation : " + operation + " of property " + propertyName);
            Object data = paramData.get(operation);
            List<SPNProvisioningDetails> provisioningDetails = null;
            // Password and owner keys hold lists. The two basic-attribute keys hold a single
            // SPNProvisioningDetails, which is wrapped into a one-element list so that one loop
            // handles both shapes.
            if (data instanceof List) {
                provisioningDetails = (List<SPNProvisioningDetails>)paramData.get(operation);
            } else {
                // single
                provisioningDetails = Collections.singletonList((SPNProvisioningDetails) paramData.get(operation));
            }

            for (SPNProvisioningDetails provDetail: Util.safeIterable(provisioningDetails)) {
                // Fail all the requests in case of failure
                try {
                    executeRequestWithSPNDetails(httpRequestExecutor, provDetail, propertyName, operation);
                }catch(Exception ex) {
                    // Every attribute request bundled in the failing entry gets the exception
                    // message. The loop then goes on with the next entry.
                    for (AttributeRequest req: Util.safeIterable(provDetail.requests)) {
                        failAttributeRequest(req, ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Sends one prepared request, retrying on AzureConstants.defaultRetryCodes, and records
     * failures on every attribute request it carries. A null payload sends no body, which is what
     * the owner DELETE calls produce, since their map and string payloads both stay empty.
     */
    private void executeRequestWithSPNDetails(HttpRequestExecutor httpRequestExecutor, SPNProvisioningDetails provDetail,
                                              String propertyName, String operation) throws Exception {
        LOGGER.info(() -> "Executing the SPN update request...");
            // Now create the body for the request
            Map payload = null;
            // JsonUtil.toMap parses the text so that HttpRequest gets a Map body. Password bodies
            // are therefore built as strings but sent as parsed JSON.
            if (Util.isNotNullOrEmpty(provDetail.getPayload()))
                payload = JsonUtil.toMap(provDetail.getPayload());

            // Create the request that is executed
            HttpRequest request = new HttpRequest(provDetail.httpMethod, provDetail.url, payload);
            request.setRetryCodes(AzureConstants.defaultRetryCodes);
            HttpResponse response = httpRequestExecutor.executeRequestWithRetry(request, HashMap.class);

            // A null response fails the bundled requests and returns normally, so the catch in
            // fulfilSPNUpdate is not involved.
            if (response == null) {
                LOGGER.error(() -> "Null response received for the request : " + request.getUrl());
                // Fail all the requests
                for (AttributeRequest req: Util.safeIterable(provDetail.requests)) {
                    failAttributeRequest(req, "No response received from " + request.getUrl());
                }
                return;
            }

            // Only a successful response for a key in SPN_UPDATE_REQUESTS_FOR_SECRETS is kept. Its
            // body, which updateResourceObjectWithSecrets later reads secretText from, is attached
            // to the entry before the entry is added to the shared list.
            if (!response.isSuccessful()) {
                String errorMsg = AzureADFunctions.getErrorMessage(response);
                LOGGER.error(() -> "Error occurred in updating " + propertyName + ": " + errorMsg);
                // Mark the requests as a failure
                for (AttributeRequest req: Util.safeIterable(provDetail.requests)) {
                    // Password and owner entries built from one multi-valued attribute request
                    // share that request. One failed value therefore marks the whole attribute
                    // request failed, and a later success for another value does not clear the
                    // failure.
                    failAttributeRequest(req, "Failed to update " + propertyName + ". " + errorMsg);
                }
            } else if(SPN_UPDATE_REQUESTS_FOR_SECRETS.contains(operation)) {
                provDetail.setProvisioningResponse((Map) response.getResponse());
                provisioningRequestsWithSecretData.add(provDetail);
            }
    }

    /**
     * Creates the SPN, using the template app flow, the SPN-only flow or the custom app flow
     * depending on the attribute requests
     * @param req The request to use for obtaining the details of the provisioning request
     * @param attrRequests A list of attribute requests for the client ID 
     * @param httpRequestExecutor The executor for making the HTTP requests
     * @return The provisioning result of the chosen flow
     * @throws Exception If there is any failure in processing the request
     */
    public ProvisioningResult createSPN(final AbstractRequest req, final List <AttributeRequest> attrRequests,
                                        HttpRequestExecutor httpRequestExecutor) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        // The template check runs first, so a request that carries spn_appTemplateId or
        // spn_appTemplateName and also spn_appId takes the template flow. spn_appId alone selects
        // createOnlySPN, and anything else is handled by the custom flow, which needs
        // spn_appDisplayName. Name checks ignore case and skip null entries.
        if (isCreateTemplateAppRequest(attrRequests)) {
            //create template SPN flow
            result = createTemplateAppAndSPN(req, attrRequests, httpRequestExecutor);
        } else if (isCreateOnlySPNRequest(attrRequests)) {
            result = createOnlySPN(req, attrRequests, httpRequestExecutor);
        } else {
            //create Custom SPN flow
            result = createCustomAppAndSPN(req, attrRequests, httpRequestExecutor);
        }
        ProvisioningResult result2 = result;
        return result2;
    }

    private boolean isCreateOnlySPNRequest(List<AttributeRequest> attrRequests) {
        boolean isCreateOnlySPNRequest = attrRequests.stream().filter(Objects::nonNull)
                .anyMatch(attributeRequest -> "spn_appId".equalsIgnoreCase(attributeRequest.getName()));
        return isCreateOnlySPNRequest;
    }

    private boolean isCreateTemplateAppRequest(List<AttributeRequest> attrRequests) {
        // Either template attribute is enough, whatever its value. An empty value fails later, in
        // createTemplateAppAndSPN or getTemplateIdFromName.
        boolean isCreateTemplateAppRequest = attrRequests.stream().filter(Objects::nonNull)
                .anyMatch(attributeRequest -> "spn_appTemplateName".equalsIgnoreCase(attributeRequest.getName())
                        || "spn_appTemplateId".equalsIgnoreCase(attributeRequest.getName()));
        return isCreateTemplateAppRequest;
    }

	/**
	 * This method will create only SPN in Azure AD and will be responsible for
	 * calling SPN creation api
	 */
	protected ProvisioningResult createOnlySPN(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests,
			HttpRequestExecutor httpRequestExecutor) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		// Creates only a service principal for an existing application id, then resolves that
		// application's object id to form the native identity and applies the other requests
		// through updateSPN. Once the service principal exists, later failures do not throw: the
		// request result stays committed and every remaining attribute request is marked failed.
		final Optional<ProvisioningPlan.AttributeRequest> attributeRequestOptional = checkIfAttributeRequestPresent("spn_appId", attrRequests);

		if (attributeRequestOptional.isPresent()) {

			LOGGER.info(
					() -> "Starting with SPN Creation process for multi-tenant app.");
			// Creating SPN for multi tenant App on the basis of "appId"
			final ProvisioningPlan.AttributeRequest appIdRequest = attributeRequestOptional.get();
			final String appId = Util.otos(appIdRequest.getValue());
			// An empty value fails the whole request before any Graph call. A failed creation call
			// also throws, from checkForInvalidResponse.
			if (Util.isNullOrEmpty(appId)) 
			{
				LOGGER.error(() -> "App ID can not be empty or null");
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				req.setResult(result);
				throw new ConnectorException("App ID can not be empty or null");
			}
			Map<String, Object> createSPNResponse = executeCreateSPNEndpoint(req, appId, httpRequestExecutor);
			// spn_appId was used for the creation, so it is not passed on to the update
			attrRequests = (attrRequests.stream().filter(attrRequest -> !"spn_appId".equalsIgnoreCase(attrRequest.getName()))).collect(Collectors.toList());
			
			// id and appOwnerOrganizationId from the response are needed for the native identity
			if (Util.isEmpty(Util.otos(createSPNResponse.get("id")))
					|| Util.isEmpty(Util.otos(createSPNResponse.get("appOwnerOrganizationId")))) { 
				// No ID present in response - Nothing can be done
				result.setStatus(ProvisioningResult.STATUS_COMMITTED);
				req.setResult(result);
				ProvisioningResult attrResult = new ProvisioningResult();
				attrResult.setStatus(ProvisioningResult.STATUS_FAILED);
				LOGGER.error(() -> "There is issue in attribute request provisioning due to null/empty spn id or appOwnerOrganizationId. ");
				attrResult.addError("There is issue in attribute request provisioning due to null/empty spn id or appOwnerOrganizationId. ");
				// Only the filtered requests get this failure, so the spn_appId request itself is
				// left without a result.
				attrRequests.forEach(attributeRequest -> attributeRequest.setResult(attrResult));
				return result;
			}
			else {
				try {
					String nativeID;
					Map<String, Object> servicePrincipalMap = new HashMap<>();
					// Resolve the main app object id used in the native identity
					fetchAppObjectIdInMap(servicePrincipalMap, appId, createSPNResponse, httpRequestExecutor);
					// When AzureSPNService has put a non-empty mainAppObjectId into the map, it
					// becomes the second part of the identity; otherwise the identity ends in EXT,
					// for example s1:EXT. deleteSPN later uses AzureUtils.isvalidUUID on that
					// second part to decide whether to delete an application.
					if (servicePrincipalMap.containsKey("mainAppObjectId") && Util.isNotNullOrEmpty(Util.otos(servicePrincipalMap.get("mainAppObjectId")))) {
						String applicationId = Util.otos(servicePrincipalMap.get("mainAppObjectId"));
						nativeID =  Util.otos(createSPNResponse.get("id"))+ ":" + applicationId;
						LOGGER.info(() -> "SPN created successfully with nativeID as " + nativeID + " proceeding with attribute requests if any.");
					}
					else {
						nativeID =  Util.otos(createSPNResponse.get("id")) + ":" + "EXT";
						LOGGER.info(() -> "SPN created successfully with nativeID as " + nativeID + " proceeding with attribute requests if any.");
					}

					// updateSPN catches its own exceptions, so the catch below mainly handles
					// failures from fetchAppObjectIdInMap and from creating the services it uses.
					result = updateSPN(nativeID, attrRequests, req, httpRequestExecutor);
				}
				catch (Exception e) {
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
					req.setResult(result);
					ProvisioningResult attrResult = new ProvisioningResult();
					attrResult.setStatus(ProvisioningResult.STATUS_FAILED);
					LOGGER.error(() -> "There is issue in attribute request provisioning due to failure in native ID generation ", e);
					attrResult.addError("There is issue in attribute request provisioning due to failure in native ID generation " + e.getMessage());
					attrRequests.forEach(attributeRequest -> attributeRequest.setResult(attrResult));
					return result;
				}
			}
			return result;
		} else {
			// Reached only when createOnlySPN is called directly without an spn_appId request.
			// Through createSPN such a request is always present.
			LOGGER.error(() -> "App ID not supplied");
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			req.setResult(result);
			throw new ConnectorException("App ID not supplied");
		}
	}

	
	/**
	 * This method puts the app object id and main app id into the service principal map
	 */
	private void fetchAppObjectIdInMap(Map<String, Object> servicePrincipalMap, String appId,
			Map<String, Object> createSPNResponse, HttpRequestExecutor httpRequestExecutor) throws Exception {
		// Seeds the map with the appId and with appOwnerOrganizationId from the creation response,
		// under spn_ keys, then lets AzureSPNService.buildSPNAppAttributesForSingleObject fill it
		// further. createOnlySPN reads mainAppObjectId from the map afterwards.
		AzureTokenService azureTokenService = new AzureTokenService(azureADConnector, AzureConstants.RessourceAPI.MS_GRAPH_API);
		AzureSPNService azureSPNService = AzureSPNService.getAzureSPNService(azureADConnector, configDetails, azureTokenService, httpRequestExecutor, true);
		servicePrincipalMap.put("spn_appId", appId);
		servicePrincipalMap.put("spn_appOwnerOrganizationId", Util.otos(createSPNResponse.get("appOwnerOrganizationId")));
		azureSPNService.buildSPNAppAttributesForSingleObject(servicePrincipalMap, null, httpRequestExecutor, null);
	}

	/**
	 * This method will check if attribute is present in Attribute request or not
	 * @param attributeToCheck
	 * @param attrRequests
	 * @return the first matching attribute request, if any
	 */
	private Optional<ProvisioningPlan.AttributeRequest> checkIfAttributeRequestPresent(String attributeToCheck, List<ProvisioningPlan.AttributeRequest> attrRequests) 
	{
		// Get the attribute request with the given name from the input
		return attrRequests.stream()
				.filter(attrRequest -> attributeToCheck.equalsIgnoreCase(attrRequest.getName()))
				.findFirst();
	}

	/**
	 * This method will create App with the specified template and creates SPN for
	 * that app.
	 */
	protected ProvisioningResult createTemplateAppAndSPN(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests,
			HttpRequestExecutor httpRequestExecutor) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		// When both template attributes are present, the id wins and the name is never looked up.
		// With neither, which createSPN never allows, an empty ProvisioningResult with no status
		// is returned.
		final Optional<ProvisioningPlan.AttributeRequest> templateIdRequestOptional = checkIfAttributeRequestPresent("spn_appTemplateId", attrRequests);
		final Optional<ProvisioningPlan.AttributeRequest> templateNameRequestOptional = checkIfAttributeRequestPresent("spn_appTemplateName", attrRequests);
		String templateId;
		LOGGER.info(
				() -> "Starting with SPN and app Creation process for template app.");
		if (templateIdRequestOptional.isPresent()) {
			final ProvisioningPlan.AttributeRequest tempIdRequest = templateIdRequestOptional.get();
			// Get the templateId and instantiate it.
			templateId = Util.otos(tempIdRequest.getValue());
			if (Util.isNullOrEmpty(templateId)) 
			{
				LOGGER.error(() -> "Template ID can not be empty or null");
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				req.setResult(result);
				throw new ConnectorException("Template ID can not be empty or null");
			}
			result = createApplicationFromTemplate(req, attrRequests, templateId, httpRequestExecutor);
		} else if (templateNameRequestOptional.isPresent()) {

			// Resolve the template ID from the given template name
			final ProvisioningPlan.AttributeRequest templateNameRequest = templateNameRequestOptional.get();
			templateId = getTemplateIdFromName(req, templateNameRequest, httpRequestExecutor);
			result = createApplicationFromTemplate(req, attrRequests, templateId, httpRequestExecutor);
		}
		return result;
	}

	/**
	 * Resolves a template name to its id with a filtered GET on applicationTemplates. It fails req
	 * and throws a ConnectorException for an empty name, a failed or empty response, zero or
	 * several matches, or a match without an id.
	 */
	protected String getTemplateIdFromName(ProvisioningPlan.AbstractRequest req, ProvisioningPlan.AttributeRequest templateNameRequest,
			HttpRequestExecutor httpRequestExecutor) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		if (Util.isNullOrEmpty(Util.otos(templateNameRequest.getValue()))) {
			LOGGER.error(() -> "Template Name can not be empty or null");
			result.setStatus("failed");
			req.setResult(result);
			throw new ConnectorException("Template Name can not be empty or null");
		} else {
			String templateName = Util.otos(templateNameRequest.getValue());
			
			// Single quotes are doubled so the name stays inside the OData string literal
			StringBuilder endpointBuilder = new StringBuilder();
			// For the name Team's App, the filter text is displayName eq 'Team''s App'. URLEncoder
			// then encodes it as form data, so each space becomes a plus sign and the quotes are
			// percent-encoded.
			endpointBuilder.append(getEndpointBaseURL()).append("v1.0").append("/applicationTemplates")
					.append("?$filter=").append(URLEncoder.encode(String.format("displayName eq '%s'", templateName.replace("'", "''")),
							StandardCharsets.UTF_8.toString()));
			
			HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(), endpointBuilder.toString());

			@SuppressWarnings("unchecked")
			HttpResponse<HashMap> response = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
			
			// Throws unless the response is non-null, successful and has a non-empty body, after
			// putting a failed result on req.
			checkForInvalidResponse(response, req);
			
			Map templateObject = fetchTemplateObjectFromResponse(response, req, templateName);
			
			// A template object whose id is missing or empty still fails the request, even though
			// exactly one template matched.
			if (templateObject.containsKey("id") && !Util.isNullOrEmpty(Util.otos(templateObject.get("id")))) {
				return Util.otos(templateObject.get("id"));
			} else {
				LOGGER.error(() -> "Null/empty template ID got for name as " + templateName);
				result.setStatus("failed");
				req.setResult(result);
				throw new ConnectorException("Null/empty template ID got for name as " + templateName);
			}

		}
	}

	/**
	 * Shared by the template lookup and executeCreateSPNEndpoint. On failure it sets a new failed
	 * result on req before throwing, so callers need not set one themselves.
	 */
	private void checkForInvalidResponse(HttpResponse<HashMap> response, ProvisioningPlan.AbstractRequest req) throws ConnectorException {
		ProvisioningResult result = new ProvisioningResult();
		if (null != response && response.isSuccessful() && !Util.isEmpty(response.getResponse())) {
		} else {
			LOGGER.error(() -> "Error occurred while creating service principal :: "
					+ AzureADFunctions.getErrorMessage(response));
			result.setStatus("failed");
			req.setResult(result);
			throw new ConnectorException("Error occurred while creating service principal :: "
					+ AzureADFunctions.getErrorMessage(response));
		}
		return;
	}
	
	/**
	 * Check the app template response and fetch the single template object in it.
	 * 
	 * @return	the template object from app template work flow as a map
	 * @throws ConnectorException if no template or more than one template is found
	 */
	private Map<String, Object> fetchTemplateObjectFromResponse(HttpResponse<HashMap> response, ProvisioningPlan.AbstractRequest req, String templateName)
			throws ConnectorException {
		ProvisioningResult result = new ProvisioningResult();
		// Expects the OData value array. An empty array and more than one entry both fail req and
		// throw, so only a unique match on the name yields a template.
		Map responseMap = Util.otom(response.getResponse());
		List responseValue = (List) responseMap.get("value");
		if (Util.isEmpty(responseValue)) {
			LOGGER.error(() -> "No such application template found with name as " + templateName);
			result.setStatus("failed");
			req.setResult(result);
			throw new ConnectorException("No such application template found with name as " + templateName);
		} else if (responseValue.size() > 1) {
			LOGGER.error(() -> "More than one application templates found with name as " + templateName);
			result.setStatus("failed");
			req.setResult(result);
			throw new ConnectorException("More than one application templates found with name as " + templateName);
		} else {
			return (Map) responseValue.get(0);
		}
	}
	
	/**
	 * Creates the application and service principal from the given template and then
	 * updates the service principal with the remaining attribute requests.
	 */
	private ProvisioningResult createApplicationFromTemplate(ProvisioningPlan.AbstractRequest req,
			List<ProvisioningPlan.AttributeRequest> attrRequests, String templateId, HttpRequestExecutor httpRequestExecutor) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		Optional<ProvisioningPlan.AttributeRequest> attributeRequestOptional = checkIfAttributeRequestPresent(
				"spn_appDisplayName", attrRequests);
		// spn_appDisplayName is required. Without it, or with an empty value, req is failed and a
		// ConnectorException is thrown before any Graph call.
		if (attributeRequestOptional.isPresent()) {
			ProvisioningPlan.AttributeRequest appDisplayNameRequest = attributeRequestOptional.get();
			Map<String, String> requestMap = new HashMap<>();

			if (Util.isNotNullOrEmpty((Util.otos(appDisplayNameRequest.getValue())))) {
				requestMap.put("displayName", Util.otos(appDisplayNameRequest.getValue()));
			} else {
				LOGGER.error(() -> "App Display name can not be empty or null");
				result.setStatus("failed");
				req.setResult(result);
				throw new ConnectorException("App Display name can not be empty or null");
			}
			
			final String params = JsonUtil.toJson(requestMap);
			
			StringBuilder endpointBuilder = new StringBuilder();
			endpointBuilder.append(getEndpointBaseURL()).append("v1.0")
					.append(String.format("/applicationTemplates/%s/instantiate", templateId));

			// The instantiate body is a one-key object holding displayName. The response must hold
			// both an application object and a servicePrincipal object, because the SAML setup and
			// formNativeIdForTemplateApp read the id of each.
			HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.POST.toString(), endpointBuilder.toString(), params);
			
			@SuppressWarnings("unchecked")
			HttpResponse<HashMap> response = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);

			if (null != response && response.isSuccessful() && !Util.isEmpty((Map) response.getResponse())) {
			} else {
				LOGGER.error(() -> "Error occurred while creating application :: "
						+ AzureADFunctions.getErrorMessage(response));
				result = new ProvisioningResult();
				result.setStatus("failed");
				req.setResult(result);
				throw new ConnectorException("Error occurred while creating application :: "
						+ AzureADFunctions.getErrorMessage(response));
			}

			LOGGER.info(() -> "Application and SPN created successfully from template during SPN creation process.");
			// Committed is set once both objects exist, before the wait, the SAML setup and the
			// attribute updates. updateSPN replaces this result on req with its own only when it
			// finishes without an exception.
			result.setStatus("committed");
			req.setResult(result);

			Map responseMap = Util.otom(response.getResponse());

			// Wait for the new application and SPN to become available for provisioning
			try {
				// With the default of 24 seconds this waits 24000 ms. An interrupt or any other
				// exception during the sleep is only logged, and the flow continues.
				long sleepTime = (long) createAppTemplateSPNDelay * 1000L;
				LOGGER.info(() -> "Sleeping for " + createAppTemplateSPNDelay + " seconds after template app creation to get SPN and App available for provisioning");
				Thread.sleep(sleepTime);
			} catch (Exception e) {
				LOGGER.warn(() -> "Error occurred while sleeping after template app creation. ", e);
			}


			// configureSAMLForApp catches all of its own failures, so SAML problems never stop the
			// native identity step and the update that follow.
			configureSAMLForApp(responseMap, attrRequests, httpRequestExecutor);

			String nativeId = formNativeIdForTemplateApp(responseMap);
			
			// The list passed to updateSPN no longer holds the template and SAML URI requests, so
			// results set on those requests earlier remain as they are.
			attrRequests = attrRequests.stream().filter(attributeRequest -> {
				return !(SAML_ATTRIBUTES_TO_SKIP.contains(attributeRequest.getName()));
			}).collect(Collectors.toList());

			return updateSPN(nativeId, attrRequests, req, httpRequestExecutor);
		} else {
			LOGGER.error(() -> "Please provide all required fields");
			result = new ProvisioningResult();
			result.setStatus("failed");
			req.setResult(result);
			throw new ConnectorException("Please provide all required fields");
		}
	}


    /**
     * Method to configure basic SAML for an application/SPN
     * @param responseMap - Response from Azure which holds data about application/SPN created
     * @param attrRequests - List of all attribute requests
     * @param httpRequestExecutor - HttpRequestExecutor object
     */
    private void configureSAMLForApp(Map<String, Object> responseMap,
                                     List<ProvisioningPlan.AttributeRequest> attrRequests,
                                     HttpRequestExecutor httpRequestExecutor) {

        // Sets preferredSingleSignOnMode to saml on the new service principal, then writes any
        // redirect and identifier URIs to the application. Both object ids come from the
        // instantiate response. The ConnectorException thrown for a failed PATCH is caught below,
        // so it only produces a warning.
        try {
            //Extracting Application ObjectId
            Map<String, Object> applicationObject = Util.otom(responseMap.get("application"));
            String applicationId = Util.otos(applicationObject.get("id"));

            //Extracting SPN ObjectId
            Map<String, Object> spnObject = Util.otom(responseMap.get("servicePrincipal"));
            String spnId = Util.otos(spnObject.get("id"));

            StringBuilder endpointBuilder = new StringBuilder(getEndpointBaseURL());
            endpointBuilder.append("v1.0").append("/servicePrincipals")
                    .append("/").append(spnId);

            //Configure saml mode using servicePrincipal
            Map<String, Object> samlConfigBody = new HashMap<>();
            samlConfigBody.put("preferredSingleSignOnMode", "saml");
            HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.PATCH.toString(),
                    endpointBuilder.toString(), samlConfigBody);

            HttpResponse response = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);

            if (null == response || !response.isSuccessful()) {
                LOGGER.error(() -> "Error occurred while configuring sign in mode as saml :: " + AzureADFunctions.getErrorMessage(response));
                throw new ConnectorException("Error occurred while configuring sign in mode as saml :: " + AzureADFunctions.getErrorMessage(response));
            } else {

                //extract saml urls to be used for configuration
                List<ProvisioningPlan.AttributeRequest> samlURLRequests = attrRequests.stream().filter(attributeRequest ->
                        "spn_IdentifierUris".equalsIgnoreCase(attributeRequest.getName()) ||
                                "spn_RedirectUris".equalsIgnoreCase(attributeRequest.getName())).
                        collect(Collectors.toList());

                //Patch saml basic urls on application object
                configureBasicSAMLURLs(applicationId, samlURLRequests, httpRequestExecutor);

            }
        } catch (Exception e) {
            LOGGER.warn(() -> "Error occurred during SAML configuration of application ", e);
        }
    }


    /**
     * Method to configure basic SAML configuration-identifier URIs and redirect URIs to application object
     * @param applicationId - Application ObjectID
     * @param samlURLRequests - Attribute requests holding identifierURIs and redirectURIs
     * @param httpRequestExecutor - HttpRequestExecutor instance
     * @throws Exception - Exception is thrown
     */
    private void configureBasicSAMLURLs(String applicationId, List<ProvisioningPlan.AttributeRequest> samlURLRequests,
                                        HttpRequestExecutor httpRequestExecutor) throws Exception {

        ProvisioningResult result = new ProvisioningResult();

        String redirectURI = null, identifierURI = null;

        // Only one URI of each kind is kept. When several requests carry the same attribute, the
        // last non-empty value wins, and empty values are ignored.
        for (ProvisioningPlan.AttributeRequest attributeRequest : Util.safeIterable(samlURLRequests)) {

            if (Util.isNotNullOrEmpty(Util.otos(attributeRequest.getValue()))) {

                if ("spn_RedirectUris".equalsIgnoreCase(attributeRequest.getName())) {
                    redirectURI = Util.otos(attributeRequest.getValue());
                } else if ("spn_IdentifierUris".equalsIgnoreCase(attributeRequest.getName())) {
                    identifierURI = Util.otos(attributeRequest.getValue());
                }
            }
        }

        // With neither URI present, no request is sent and no result is set.
        if (Util.isNotNullOrEmpty(redirectURI) || Util.isNotNullOrEmpty(identifierURI)) {

            Map<String, Object> samlURLReqBody = prepareSAMLRequestBody(redirectURI, identifierURI);

            StringBuilder endpointBuilder = new StringBuilder(getEndpointBaseURL());
            endpointBuilder.append("v1.0")
                    .append("/applications")
                    .append("/").append(applicationId);

            HttpRequest httpRequest = new HttpRequest<>(AzureConstants.HttpMethod.PATCH.toString(),
                    endpointBuilder.toString(), samlURLReqBody);

            HttpResponse response = httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);

            if (null == response || !response.isSuccessful()) {
                LOGGER.error(() -> "Error occurred while configuring basic SAML URLs for application :: "
                        + AzureADFunctions.getErrorMessage(response));
                // One shared failed result is put on every URI request before the throw.
                // createApplicationFromTemplate later drops these requests from the list passed to
                // updateSPN, so this failure stays on them.
                result.setStatus("failed");
                samlURLRequests.forEach(x -> x.setResult(result));
                throw new ConnectorException("Error occurred while configuring basic SAML URLs for application :: "
                        + AzureADFunctions.getErrorMessage(response));
            }
        }
    }


    /**
     * Method to construct request body to configure SAML on an application object
     * @param redirectURI - RedirectURIs
     * @param identifierURI - IdentifierURIs
     * @return - Map holding request body
     */
    private Map<String, Object> prepareSAMLRequestBody(String redirectURI, String identifierURI) {

        // For redirect r1 and identifier i1, the body is web with redirectUris [r1], plus
        // identifierUris [i1]. A missing value leaves its key out of the body entirely.
        Map<String, Object> samlURLReqBody = new HashMap<>();

        if (Util.isNotNullOrEmpty(redirectURI)) {
            List<String> redirectURIs = new ArrayList<>();
            redirectURIs.add(redirectURI);

            Map<String, Object> webMap = new HashMap<>();
            webMap.put("redirectUris", redirectURIs);
            samlURLReqBody.put("web", webMap);
        }

        if (Util.isNotNullOrEmpty(identifierURI)) {
            List<String> identifierURIs = new ArrayList<>();
            identifierURIs.add(identifierURI);
            samlURLReqBody.put("identifierUris", identifierURIs);
        }

        return samlURLReqBody;
    }


    /**
     * To form NativeID using application objectId and SPN ObjectId
     *
     * @param responseMap - Response from Azure which holds data about application/SPN created
     * @return - String holding nativeID formed
     */
    private String formNativeIdForTemplateApp(Map<String, Object> responseMap) {
        //Extracting Application ObjectId
        Map<String, Object> applicationObject = Util.otom(responseMap.get("application"));
        // For servicePrincipal id s1 and application id a1, the identity is s1:a1. This is the
        // spnId:appObjectId layout that updateSPN and deleteSPN split at the colon.
        String applicationId = Util.otos(applicationObject.get("id"));

        //Extracting SPN ObjectId
        Map<String, Object> spnObject = Util.otom(responseMap.get("servicePrincipal"));
        String spnId = Util.otos(spnObject.get("id"));

        return (spnId + ":" + applicationId);
    }

    /**
     * To create a new application - APPLICATION + SPN in AzureAD.
     *
     * @param req                 - AbstractRequest
     * @param attrRequests        - List of provisioning attribute requests to be performed
     * @param httpRequestExecutor - object of type HttpRequestExecutor holding connection details
     * @return ProvisioningResult - ProvisioningResult with success/failed status
     * @throws Exception - throws exception while making API call
     */
    private ProvisioningResult createCustomAppAndSPN(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests,
                                                     HttpRequestExecutor httpRequestExecutor) throws Exception {

        // Creates an application named by spn_appDisplayName, then a service principal for its
        // appId. The identity is formed from the service principal id and the application object
        // id, not the appId.
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");

        //Check if we receive spn_appDisplayName as attribute
        Optional<ProvisioningPlan.AttributeRequest> attributeRequestOptional = checkIfAttributeRequestPresent("spn_appDisplayName", attrRequests);

        if (attributeRequestOptional.isPresent()) {
            LOGGER.info(() -> "Starting with SPN Creation process.");

            //Use appDisplayName to create app with name as appDisplay name
            ProvisioningPlan.AttributeRequest appDisplayNameRequest = attributeRequestOptional.get();

            Map<String, Object> requestMap = new HashMap<>();

            if (Util.isNotNullOrEmpty(Util.otos(appDisplayNameRequest.getValue()))) {
                requestMap.put("displayName", Util.otos(appDisplayNameRequest.getValue()));

                //Create app also known as application object in AzureAD
                Map<String, Object> createAppResponse = createApplication(req, requestMap, httpRequestExecutor);

                // A response without appId fails req and throws. This includes a successful
                // response with a null body from createApplication.
                if (!Util.isEmpty(createAppResponse) && createAppResponse.containsKey("appId")) {

                    //Application ObjectId
                    String applicationObjectId = Util.otos(createAppResponse.get("id"));

                    //AppId
                    String appId = Util.otos(createAppResponse.get("appId"));
                    //Create SPN using appId
                    Map<String, Object> createSPNResponse = executeCreateSPNEndpoint(req, appId, httpRequestExecutor);

                    // When the service principal id or the application object id is empty, no
                    // update runs. The committed result is returned, and the attribute requests
                    // are left without results.
                    if (!Util.isEmpty(Util.otos(createSPNResponse.get("id")))
                            && Util.isNotNullOrEmpty(applicationObjectId)) {

                        //Form native ID using SPN ObjectId: + App ObjectId
                        String nativeID = Util.otos(createSPNResponse.get("id")) +
                                ":" + applicationObjectId;

                        LOGGER.info(() -> "SPN created successfully with nativeID as " + nativeID + " proceeding with attribute requests if any.");

                        //Exclude spn_appDisplay name as it is already used during App creation
                        attrRequests = attrRequests.stream().filter(attrRequest -> !"spn_appDisplayName".
                                equalsIgnoreCase(attrRequest.getName())).collect(Collectors.toList());

                        //Perform remaining attribute requests if any
                        result = updateSPN(nativeID, attrRequests, req, httpRequestExecutor);
                    }
                } else {
                    LOGGER.error(() -> "Got null/empty response while creating application :: " + createAppResponse);
                    result.setStatus("failed");
                    req.setResult(result);
                    throw new ConnectorException("Got null/empty response while creating application :: " + createAppResponse);
                }
            } else {
                LOGGER.error(() -> "App Display name can not be empty or null");
                result.setStatus("failed");
                req.setResult(result);
                throw new ConnectorException("App Display name can not be empty or null");
            }
        } else {
            //No appDisplayName is received
            LOGGER.error(() -> "App Display name not supplied");
            result.setStatus("failed");
            req.setResult(result);
            throw new ConnectorException("App Display name not supplied");
        }

        return result;
    }

    /**
     * Executes a create SPN endpoint
     *
     * @param req                  Provisioning Request
     * @param appId                Application Id
     * @param httpRequestExecutor  HTTP request executor
     * @return Map                 Response received from the server
     * @throws Exception
     */
    protected Map<String, Object> executeCreateSPNEndpoint(ProvisioningPlan.AbstractRequest req, String appId, HttpRequestExecutor httpRequestExecutor) throws Exception {
        // Posts a body holding only appId to servicePrincipals. checkForInvalidResponse throws on
        // a null, failed or empty response, so a returned map is never empty.
        ProvisioningResult result = new ProvisioningResult();
        Map request = new HashMap();
        request.put("appId", appId);
        String reqAsString = JsonUtil.toJson(request);
        final StringBuilder endpointBuilder = new StringBuilder();
        endpointBuilder.append(getEndpointBaseURL()).append("v1.0").append("/servicePrincipals");
        HttpRequest httpRequest1 = new HttpRequest(AzureConstants.HttpMethod.POST.toString(), endpointBuilder.toString(), reqAsString);
        HttpResponse<HashMap> httpResponse2 = httpRequestExecutor.executeRequestWithRetry(httpRequest1, HashMap.class);
        checkForInvalidResponse(httpResponse2, req);
        return httpResponse2.getResponse();
    }

    /**
     * Executes a create application call and returns application object
     *
     * @param req                    Provisioning Request object
     * @param jsonReqObject          JSON object in map format
     * @param httpRequestExecutor    HTTP Request executor
     * @return one application object in map format
     * @throws Exception
     */
    private Map<String, Object> createApplication(ProvisioningPlan.AbstractRequest req, Map<String, Object> jsonReqObject, HttpRequestExecutor httpRequestExecutor) throws Exception {
        // An empty request map fails req without any call. A successful response is returned as it
        // is, even with a null body, which createCustomAppAndSPN then rejects.
        if (!Util.isEmpty(jsonReqObject)) {
            String reqAsString = JsonUtil.toJson(jsonReqObject);
            final StringBuilder endpointBuilder = new StringBuilder();
            endpointBuilder.append(getEndpointBaseURL()).append("v1.0").append("/applications");
            HttpRequest httpRequest = new HttpRequest(AzureConstants.HttpMethod.POST.toString(), endpointBuilder.toString(), reqAsString);
            HttpResponse<HashMap> httpResponse= httpRequestExecutor.executeRequestWithRetry(httpRequest, HashMap.class);

            if (null != httpResponse && httpResponse.isSuccessful()) {
                LOGGER.info(() -> "Application created successfully during SPN creation process.");
                return httpResponse.getResponse();
            }
            LOGGER.error(() -> "Error occurred while creating application :: " + AzureADFunctions.getErrorMessage(httpResponse));
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus("failed");
            req.setResult(result);
            throw new ConnectorException("Error occurred while creating application :: " + AzureADFunctions.getErrorMessage(httpResponse));
        } else {
            LOGGER.error(() -> "Please provide all required fields");
            // Return failure result
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus("failed");
            req.setResult(result);
            throw new ConnectorException("Please provide all required fields");
        }
    }

    /**
     * Fetches existing application by calling getAzureADObject call and handles exception
     *
     * @param httpRequestExecutor    HTTP Request executor
     * @param endpointURLSuffix      Endpoint Base URL Suffix which outcomes object on success
     * @return Map                   Returns map of application in case of success. Null is returned in case of exception.
     */
    private Map getCurrentAppOrSPN(HttpRequestExecutor httpRequestExecutor, String endpointURLSuffix) {
        // Swallows every exception and returns null, logged at info level. prepareParamDataForSPN
        // then fails the attribute request that needed the object.
        Map currentAppOrSPN = null;
        try {
            currentAppOrSPN = AzureADFunctions.getAzureADObject(httpRequestExecutor, endpointURLSuffix);
        } catch (Exception ex) {
            LOGGER.info(() -> "Failed to find application/SPN object, URL " + endpointURLSuffix + ". Error message -" + ex.getMessage());
        }

        return currentAppOrSPN;
    }

    /**
     * This method will prepare a failure AttributeRequest Object
     *
     * @param attributeRequest Intended AttributeRequest
     * @param failureMessage   Error Message corresponding to the failure
     */
    private static void failAttributeRequest(ProvisioningPlan.AttributeRequest attributeRequest, String failureMessage) {
        // Each call builds a new result, so it replaces any result the request already had,
        // including an earlier failure with another message.
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("failed");
        result.addError(failureMessage);
        attributeRequest.setResult(result);
    }

    /**
     * This will prepare list of SPNProvisioningDetails to be consumed for processing
     *
     * @param spnId               ID of SPN for which update is to be done
     * @param spnOwnersToRemove   List of SPN Owners to be removed
     * @param item                Account AttributeRequest
     * @return List<SPNProvisioningDetails> set of Provisioning Details
     */
    private List<SPNProvisioningDetails> prepareOwnerDetailsToRemove(String spnId, List<SPNProvisioningDetails> spnOwnersToRemove, ProvisioningPlan.AttributeRequest item) {
        // Builds one DELETE per value. With base B/, version v1.0, id s1 and value x:o1, the URL
        // is B/v1.0/servicePrincipals/s1/owners/o1/$ref. The list is created only when a value
        // exists, so it stays null when it was null and the request holds no values.
        String urlToUse = "spn_app_owners".equalsIgnoreCase(item.getName()) ?
                "%s%s/applications/%s/owners/%s/$ref" : "%s%s/servicePrincipals/%s/owners/%s/$ref";
        SPNProvisioningDetails spnOwner;
        for (String value : Util.safeIterable(Util.otol(item.getValue()))) {
            String ownerId = findOwnerId(value);
            spnOwner = new SPNProvisioningDetails("DELETE", String.format(urlToUse, getEndpointBaseURL(), getVersion(), spnId, ownerId), item);
            if (spnOwnersToRemove == null) {
                spnOwnersToRemove = new ArrayList<>();
            }
            spnOwnersToRemove.add(spnOwner);
        }

        return spnOwnersToRemove;
    }

    /**
     * This will fetch associated owner id from owner full details string
     *
     * @param value               Value to fetch owner id
     * @return String Owner id
     */
    private String findOwnerId(String value){
        // Keeps the text after the last colon: a:b:o1 gives o1, and o1 stays o1. A null or empty
        // value is returned unchanged.
        String ownerId;
        if(Util.isNotNullOrEmpty(value)){
            String[] transformedArray = value.split(":");
            ownerId = transformedArray[transformedArray.length - 1];
        } else {
            ownerId = value;
        }
        return ownerId;
    }

    /**
     * This will prepare list of SPNProvisioningDetails to be consumed for processing
     *
     * @param spnId             ID of SPN for which update is to be done
     * @param spnOwnersToAdd    List of SPN Owners to be added
     * @param item              Account AttributeRequest
     * @return List<SPNProvisioningDetails> set of Provisioning Details
     */
    private List<SPNProvisioningDetails> prepareOwnerDetailsToAdd(String spnId, List<SPNProvisioningDetails> spnOwnersToAdd, ProvisioningPlan.AttributeRequest item) {
        // Builds one POST per value, whose body links the owner through a directoryObjects
        // reference; for example, value o1 ends in /directoryObjects/o1. Unlike removal, the value
        // is used whole, without findOwnerId. The reference uses the fixed prefix written here,
        // not endpointBaseURL.
        String urlToUse = "spn_app_owners".equalsIgnoreCase(item.getName()) ?
                "%s%s/applications/%s/owners/$ref" : "%s%s/servicePrincipals/%s/owners/$ref";
        SPNProvisioningDetails spnOwner;
        for (String value : Util.safeIterable(Util.otol(item.getValue()))) {
            spnOwner = new SPNProvisioningDetails("POST",
                    String.format(urlToUse, getEndpointBaseURL(), getVersion(), spnId), item);
            spnOwner.payloadAsMap.put("@odata.id", "https://graph.microsoft.com/v1.0/directoryObjects/" + value);
            if (spnOwnersToAdd == null) {
                spnOwnersToAdd = new ArrayList<>();
            }
            spnOwnersToAdd.add(spnOwner);
        }

        return spnOwnersToAdd;
    }

    /**
     * This will prepare list of SPNProvisioningDetails to be consumed for processing
     * in context of Password change.
     *
     * @param spnId                         ID of SPN for which update is to be done
     * @param spnPasswordCredentialsList    List of SPN PasswordCredentials to be managed
     * @param item                          Account AttributeRequest
     * @param spnPasswordUrl                Url to add or remove password
     * @return List<SPNProvisioningDetails> set of Provisioning Details
     */
    private List<SPNProvisioningDetails> updatePasswordProvisioningDetails(String spnId, List<SPNProvisioningDetails> spnPasswordCredentialsList, ProvisioningPlan.AttributeRequest item, String spnPasswordUrl) {
        // Unlike the owner helpers, the list is created even when the request has no values, so
        // paramData can get an empty list. One POST is built per non-null value.
        if (spnPasswordCredentialsList == null) {
            spnPasswordCredentialsList = new ArrayList<>();
        }
        SPNProvisioningDetails spnPasswordCredentials;
        for (String value : Util.safeIterable(Util.otol(item.getValue()))) {
            spnPasswordCredentials = new SPNProvisioningDetails("POST",
                    String.format(spnPasswordUrl, getEndpointBaseURL(), getVersion(), spnId), item);
            if (value != null) {
                String valueToUpdate = value;
                // An add wraps the value as the passwordCredential object; for example,
                // displayName d1 becomes passwordCredential holding displayName d1. A removal
                // keeps only the keyId read from the value's JSON, so keyId k1 with displayName d1
                // becomes an object with keyId k1 alone.
                if (spnPasswordUrl.contains("/addPassword")) {
                    valueToUpdate = "{\"passwordCredential\":" + valueToUpdate + "}";
                } else {
                    Object keyId = fetchValueFromJSONString("keyId", valueToUpdate);
                    valueToUpdate = "{\"keyId\" : \"" + keyId + "\"}";
                }
                // getPayload prefers jsonPayload over payloadAsMap, so these entries send exactly
                // this text after JSON parsing.
                spnPasswordCredentials.jsonPayload = valueToUpdate;
                spnPasswordCredentialsList.add(spnPasswordCredentials);
            }
        }

        return spnPasswordCredentialsList;
    }

    /**
     * This will fetch and return value of provided key from JSON String.
     *
     * @param key       Key to search in JSON String
     * @param jsonValue String value of JSON Object to search key
     * @return Object value fetched from map
     */
    private Object fetchValueFromJSONString(String key, String jsonValue) {
        // Parses the text with JsonUtil.toMap and reads the key with Util.getValueFromMap. The
        // result is concatenated into the removal body as it is.
        Map valueMap = JsonUtil.toMap(jsonValue);
        return Util.getValueFromMap(valueMap, key);

    }

    /**
     * This will populate provisioning details object by calculating required operation and provided value
     *
     * @param currentSPNProperties        Current properties of the SPN
     * @param spnBasicProvisioningDetails Provisioning details object to be updated
     * @param item                        Account AttributeRequest
     */
    private void populateProvisioningDetails(Map currentSPNProperties, SPNProvisioningDetails spnBasicProvisioningDetails, ProvisioningPlan.AttributeRequest item) throws ConnectorException {
        // Maps an attribute name to its Graph property and adds its value to the shared PATCH
        // payload. spn_app_ is stripped before spn_ is tried, so spn_app_keyCredentials gives
        // keyCredentials, spn_tags gives tags, and description stays description.
        Object updatedFieldValue;
        String actualItemName = item.getName();
        String understandableName = actualItemName.startsWith("spn_app_") ?
                actualItemName.substring("spn_app_".length()) :
                actualItemName.startsWith("spn_") ?
                        actualItemName.substring("spn_".length()) : actualItemName;
        Object planValue = item.getValue();

        // logout and home page URLs are sent inside the "web" object
        if("spn_logoutUrl".equalsIgnoreCase(actualItemName) ||
                "spn_homepage".equalsIgnoreCase(actualItemName)){
            // For example, logout URL u1 gives an object with logoutUrl u1. When both URL
            // attributes arrive in one update, putWithoutOverride merges the two one-key maps into
            // a single web object holding logoutUrl and homePageUrl.
            understandableName = "web";
            planValue = "spn_logoutUrl".equalsIgnoreCase(actualItemName) ?
                    String.format(" {\"%s\": \"%s\"}", "logoutUrl", planValue) :
                    String.format(" {\"%s\": \"%s\"}", "homePageUrl", planValue);
        }

        // JSON object text becomes a Map and other text stays a string. A list value is converted
        // element by element.
        updatedFieldValue = convertJSONStringToObject(planValue);
        Schema accountSchema = azureADConnector.getSchema("account", false);
        // For an attribute the account schema marks multi-valued, the fetched current value is
        // merged with the request by calculateDeltaForMVFields, so the PATCH carries the full
        // resulting list. A missing current value starts as an empty list.
        if(null != accountSchema && accountSchema.isMultiValued(actualItemName)){
            List currentValue;
            currentValue = Util.otol(currentSPNProperties.get(understandableName));
            if(currentValue == null){
                currentValue = new ArrayList();
            }
            putWithoutOverride(spnBasicProvisioningDetails.payloadAsMap, understandableName, calculateDeltaForMVFields(item, updatedFieldValue, currentValue));
        } else {
            putWithoutOverride(spnBasicProvisioningDetails.payloadAsMap, understandableName, updatedFieldValue);
        }
    }

    /**
     * Method to save attribute in the map without override the current values
     *
     * @param dataMap Map with values
     * @param key key name
     * @param value value to save on the map
     */
    private static void putWithoutOverride(Map dataMap, String key, Object value) {
        // A second value for the same key never replaces the first. An existing List gets the
        // value appended as one element, and an existing Map is merged with the value, which must
        // then be a Map. Any other existing value becomes a two-element list, so a then b gives
        // [a, b].
        if (dataMap.containsKey(key)) {
            Object val = dataMap.get(key);
            if (val instanceof List){
                ((List) val).add(value);
            } else if (val instanceof Map) {
                Map mapValue = new HashMap();
                mapValue.putAll((Map) val);
                mapValue.putAll((Map) value);
                dataMap.put(key, mapValue);
            } else {
                List mapValue = new ArrayList();
                mapValue.add(val);
                mapValue.add(value);
                dataMap.put(key, mapValue);
            }
        } else {
            dataMap.put(key, value);
        }

    }

    /**
     * Picks the field that identifies an entry: keyId for key credentials, id for app roles, none
     * for other attributes. The operation then chooses add, remove or replace. Any other operation
     * returns the current value unchanged.
     */
    private static List calculateDeltaForMVFields(ProvisioningPlan.AttributeRequest item, Object itemValue, List currentValue) {
        String keyField = null;
        if ("spn_keyCredentials".equalsIgnoreCase(item.getName()) || "spn_app_keyCredentials".equalsIgnoreCase(item.getName())) {
            keyField = "keyId";
        } else if ("spn_appRoles".equalsIgnoreCase(item.getName())) {
            keyField = "id";
        }

        if (ProvisioningPlan.Operation.Add.equals(item.getOperation())) {
            currentValue = calculateNewValue(itemValue, currentValue, "Add", keyField);
        } else if (ProvisioningPlan.Operation.Remove.equals(item.getOperation())) {
            currentValue = calculateNewValue(itemValue, currentValue, "Remove", keyField);
        } else if (ProvisioningPlan.Operation.Set.equals(item.getOperation())) {
            currentValue = calculateNewValue(itemValue, currentValue, "Set", keyField);
        }
        return currentValue;
    }

    /**
     * Changes and returns the given list. Set clears it and adds the request values without
     * matching keys. Every operation string other than Add and Set is treated as a removal.
     */
    private static List calculateNewValue(Object itemValue, List currentValue, String operation, String equalityKey) {
        if (currentValue == null) {
            currentValue = new ArrayList();
        }

        if ("Add".equals(operation)) {
            addItemToCurrentValue(itemValue, currentValue, equalityKey);
        } else if ("Set".equals(operation)) {
            currentValue.clear();
            addItemToCurrentValue(itemValue, currentValue);
        } else {
            removeItemFromCurrentValue(itemValue, currentValue, equalityKey);
        }
        return currentValue;
    }

    /**
     * Key matching is used only when the current list's first element is a Map. Otherwise values
     * are removed by equals: a single value by remove, which drops its first occurrence, and a
     * list by removeAll, which drops every occurrence. Removing t1 from [t1, t2] leaves [t2].
     */
    private static void removeItemFromCurrentValue(Object itemValue, List currentValue, String equalityKey) {
        if (currentValue instanceof List && !Util.isEmpty(currentValue) && currentValue.get(0) instanceof Map) {
            if (itemValue instanceof List) {
                for (Object entry : (List) itemValue) {
                    removeFromCollection(currentValue, (Map) entry, equalityKey);
                }
            } else {
                removeFromCollection(currentValue, (Map) itemValue, equalityKey);
            }
        } else {
            if (itemValue instanceof List) {
                currentValue.removeAll((List) itemValue);
            } else {
                currentValue.remove(itemValue);
            }
        }
    }

    /**
     * Drops the first entry whose key value equals the request's, ignoring case. Entries match
     * only when both sides have a non-null value under the key. With no match it calls
     * remove(null), which leaves a list without null elements unchanged.
     */
    private static List removeFromCollection(List<Map> currentValue, Map entry, String equalityKey) {
        Map toRemove = null;
        Iterator iterator = currentValue.iterator();
        while (iterator.hasNext()) {
            Map valueMap = (Map) iterator.next();
            if (valueMap.get(equalityKey) != null && entry.get(equalityKey) != null) {
                if (valueMap.get(equalityKey).toString().equalsIgnoreCase(entry.get(equalityKey).toString())) {
                    toRemove = valueMap;
                    break;
                }
            }
        }
        currentValue.remove(toRemove);
        return currentValue;
    }

    /**
     * A matching entry is replaced by a new map built from the request entry, with the old entry's
     * other keys filled in, and the new map goes to the end of the list. For example, current
     * keyId K1 with type X and request keyId k1 with usage V give keyId k1, usage V and type X.
     * Without a match, the request entry is appended.
     */
    private static List addToCollection(List<Map> currentValue, Map entry, String equalityKey) {
        Map foundEntry = null;
        Iterator iterator = currentValue.iterator();
        while (iterator.hasNext()) {
            Map valueMap = (Map) iterator.next();
            if (valueMap.get(equalityKey) != null && entry.get(equalityKey) != null) {
                if (valueMap.get(equalityKey).toString().equalsIgnoreCase(entry.get(equalityKey).toString())) {
                    foundEntry = valueMap;
                    break;
                }
            }
        }
        if (foundEntry != null) {
            Map result = new HashMap(entry);
            foundEntry.forEach((key, value) -> result.putIfAbsent(key, value));
            currentValue.add(result);
            currentValue.remove(foundEntry);
        } else {
            currentValue.add(entry);
        }
        return currentValue;
    }

    /**
     * Key matching needs a non-empty current list whose first element is a Map. An empty list,
     * such as an object with no key credentials yet, takes the plain path and appends the values
     * unchanged.
     */
    private static void addItemToCurrentValue(Object itemValue, List currentValue, String equalityKey) {
        if (currentValue instanceof List && !Util.isEmpty(currentValue) && currentValue.get(0) instanceof Map) {
            if (itemValue instanceof List) {
                for (Object entry: (List) itemValue) {
                    addToCollection(currentValue, (Map) entry, equalityKey);
                }
            } else {
                addToCollection(currentValue, (Map) itemValue, equalityKey);
            }
        } else {
            addItemToCurrentValue(itemValue, currentValue);
        }
    }

    /**
     * A list request adds each of its elements, while a single value is added as one element.
     */
    private static void addItemToCurrentValue(Object itemValue, List currentValue) {
        if (itemValue instanceof List) {
            currentValue.addAll((List) itemValue);
        } else {
            currentValue.add(itemValue);
        }
    }

    /**
     * Every value must be a String or a list of Strings; any other type fails the cast with
     * ClassCastException before Gson is reached.
     */
    private static Object convertJSONStringToObject(Object itemValue) {
        Object returnVal = itemValue;
        if (itemValue instanceof List) {
            List valAsObjectList = new ArrayList();
            for (Object val : Util.safeIterable((List) itemValue)) {
                Object updatedValue = convertToObject((String) val);
                valAsObjectList.add(updatedValue);
            }
            returnVal = valAsObjectList;
        } else {
            returnVal = convertToObject((String) itemValue);
        }
        return returnVal;
    }

    /**
     * A new Gson is created on each call. Object text such as a keyId object becomes a Map, while
     * text that is not a JSON object, such as myTag, makes fromJson throw and is returned as it
     * was.
     */
    private static Object convertToObject(String val) {
        Object returnVal = val;
        try {
            Gson gson = new Gson();
            returnVal = gson.fromJson(val, Map.class);
        } catch (Exception e) {
            // not valid JSON: keep the raw string
            returnVal = val;
        }
        return returnVal;
    }

    /**
     * Deletes SPN associated with nativeIdentifier
     *
     * @param request          AbstractRequest
     * @param nativeIdentifier Native Identifier (combination of SPNId and AppId)
     * @param myExecutor       HTTP Request Executor
     * @return ProvisioningResult
     * @throws Exception if the deletion fails
     */
    public ProvisioningResult deleteSPN(ProvisioningPlan.AbstractRequest request, String nativeIdentifier, HttpRequestExecutor myExecutor) throws Exception {
        // Initiate result
        ProvisioningResult provisioningResult = new ProvisioningResult();
        // Deletes the application, or only the service principal when the application is retained
        // or when the second part of the identity fails AzureUtils.isvalidUUID. Unlike updateSPN,
        // failures throw after a failed result is set on the request.
        provisioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

        // Check null or empty for native identity
        if (Util.isNullOrEmpty(nativeIdentifier)) {
            throw new ConnectorException("Delete operation failed. Native identity is empty or null");
        }

        // This split is outside any try, so an identity without a colon throws
        // ArrayIndexOutOfBoundsException to the caller.
        final String[] ids = nativeIdentifier.split(":");
        final String spnId = ids[0];
        final String appId = ids[1];

        HttpRequest httpRequest = null;

        StringBuilder appSPNDeleteEndpoint = new StringBuilder();
        // This endpoint is used only by the application branch below; the other two branches build
        // their own inside deleteServicePrincipal.
        appSPNDeleteEndpoint.append(getEndpointBaseURL()).append("v1.0");

        // Retain the application if the flag is set in the request arguments, attribute requests or connector configuration
        if (AzureSPNWriteService.this.shouldRetainApp(request)) {
            LOGGER.info(() -> "retainSPNAppAfterDelete flag is true, proceeding with the deletion of only SPN.");
            provisioningResult = deleteServicePrincipal(request, spnId, myExecutor);
        } else if (AzureUtils.isvalidUUID(appId)) {
            LOGGER.info(() -> "retainSPNAppAfterDelete flag is false, proceeding with the deletion of App and SPN.");
            // No separate service principal DELETE is sent in this branch; a null or failed
            // response fails the request and throws.
            appSPNDeleteEndpoint.append("/applications").append("/").append(appId);
            httpRequest = new HttpRequest(AzureConstants.HttpMethod.DELETE.toString(), appSPNDeleteEndpoint.toString());
            HttpResponse response = myExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
            if (null == response || (!response.isSuccessful())) {
                LOGGER.error(() -> "Error occurred while deleting application :: " + AzureADFunctions.getErrorMessage(response));
                provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
                request.setResult(provisioningResult);
                throw new ConnectorException("Error occurred while deleting application :: " + AzureADFunctions.getErrorMessage(response));
            }
            LOGGER.info(() -> "Application and SPN deleted successfully with nativeId as " + nativeIdentifier);
        } else {
            LOGGER.warn(() -> "retainSPNAppAfterDelete flag is false, but can not delete application as it is in external tenant, proceeding with deletion of service principal.");
            provisioningResult = deleteServicePrincipal(request, spnId, myExecutor);
        }
        return provisioningResult;
    }

    /**
     * Method returns the boolean value of flag "retainSPNAppAfterDelete"
     *
     * @param request Abstract Request
     * @return true if the application is to be retained
     */
    private boolean shouldRetainApp(ProvisioningPlan.AbstractRequest request) {

        // set default as false
        boolean isRetainApp = false;
        // Three sources, and the first true wins: the request argument, then the first
        // retainSPNAppAfterDelete attribute request, then the connector attribute. With no
        // argument and an attribute request set to true, it returns true without reading the
        // connector. An attribute request set to false still lets the connector setting decide.
        isRetainApp = Util.otob(request.getArgument("retainSPNAppAfterDelete"));

        if (!isRetainApp && !Util.isEmpty(request.getAttributeRequests())) {
            for (ProvisioningPlan.AttributeRequest attr : Util.safeIterable(request.getAttributeRequests())) {
                if ("retainSPNAppAfterDelete".equalsIgnoreCase(attr.getName())) {
                    isRetainApp = Util.otob(attr.getValue());
                    break;
                }
            }
        }

        if (!isRetainApp) {
            isRetainApp = (azureADConnector != null && azureADConnector.getBooleanAttribute("retainSPNAppAfterDelete"));
        }
        return isRetainApp;
    }

    /**
     * Deletes Service Principal with spnId
     *
     * @param request    Abstract Request
     * @param spnId      Service Principal Id
     * @param myExecutor Http Request Executor
     * @return ProvisioningResult
     * @throws Exception if the deletion fails
     */
    private ProvisioningResult deleteServicePrincipal(ProvisioningPlan.AbstractRequest request, String spnId, HttpRequestExecutor myExecutor) throws Exception {
        // Sends a DELETE on servicePrincipals with the given id. A null or failed response fails
        // the request and throws; otherwise a fresh committed result is returned.
        ProvisioningResult provisioningResult = new ProvisioningResult();
        provisioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
        HttpRequest httpRequest = null;
        StringBuilder spnDeleteEndpoint = new StringBuilder();
        spnDeleteEndpoint.append(getEndpointBaseURL()).append("v1.0");
        spnDeleteEndpoint.append("/servicePrincipals").append("/").append(spnId);
        httpRequest = new HttpRequest(AzureConstants.HttpMethod.DELETE.toString(), spnDeleteEndpoint.toString());
        HttpResponse response = myExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
        if (null == response || (!response.isSuccessful())) {
            LOGGER.error(() -> "Error occurred while deleting service principal :: " + AzureADFunctions.getErrorMessage(response));
            provisioningResult.setStatus(ProvisioningResult.STATUS_FAILED);
            request.setResult(provisioningResult);
            throw new ConnectorException("Error occurred while deleting service principal :: " + AzureADFunctions.getErrorMessage(response));
        }
        LOGGER.info(() -> "SPN deleted successfully with id as " + spnId);
        return provisioningResult;
    }

    /**
     * Method to enable/disable the service principal
     *
     * @param nativeIdentifier Native Identifier (combination of SPNId and AppId)
     * @param req              Abstract Request
     * @param myExecutor       Http Request Executor
     * @param status           true to enable, false to disable
     * @return ProvisioningResult
     * @throws ConnectorException if the operation fails
     */
    public ProvisioningResult enableDisableSPN(String nativeIdentifier, final ProvisioningPlan.AbstractRequest req, HttpRequestExecutor myExecutor, boolean status)
            throws ConnectorException {
        ProvisioningResult result;

        // Check null or empty for native identity
        if (Util.isNullOrEmpty(nativeIdentifier)) {
            LOGGER.error(() -> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        // The service principal id comes from AzureUtils.getSPNIdFromNativeId. A status of true
        // sends accountEnabled true in the PATCH body, and false sends accountEnabled false.
        String spnId = AzureUtils.getSPNIdFromNativeId(nativeIdentifier);
        LOGGER.info(() -> "Starting enable/disable operation for SPN with id as " + spnId);
        try {

            StringBuilder spnEndpointEnableDisable = new StringBuilder();
            spnEndpointEnableDisable.append(getEndpointBaseURL()).append("v1.0");
            spnEndpointEnableDisable.append("/servicePrincipals").append("/").append(spnId);

            Map<String, Object> payLoad = new HashMap<>();
            payLoad.put("accountEnabled", status);
            StringBuilder payLoadBuilder = new StringBuilder();
            payLoadBuilder.append(JsonUtil.toJson(payLoad));

            // Send request
            HttpRequest httpRequest = new HttpRequest(AzureConstants.HttpMethod.PATCH.toString(), spnEndpointEnableDisable.toString(), payLoadBuilder.toString());
            HttpResponse response = myExecutor.executeRequestWithRetry(httpRequest, HashMap.class);
            // If the request was not successful
            if (null == response || (!response.isSuccessful())) {
                LOGGER.error(() -> "Error occurred while enabling/disabling service principal :: " + AzureADFunctions.getErrorMessage(response));
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                req.setResult(result);
                // This exception is caught by the enclosing catch and thrown again, wrapped in a
                // new ConnectorException with the generic message as its text.
                throw new ConnectorException("Error occurred while enabling/disabling service principal :: " + AzureADFunctions.getErrorMessage(response));
            }

            LOGGER.info(() -> "SPN enabled/disabled successfully with id as " + spnId + " proceeding with attribute requests if any.");

            // Apply any additional attribute requests
            List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();
            // With attribute requests present, updateSPN's own result is returned instead, so
            // failures there come back as a failed result rather than as an exception.
            if (!Util.isEmpty(attrRequests)) {
                return updateSPN(nativeIdentifier, attrRequests, req, myExecutor);
            }

        } catch (Exception e) { // In case of error. Set failed status
            LOGGER.error(() -> "Error occurred while enabling/disabling service principal :: ", e);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            req.setResult(result);
            throw new ConnectorException("Error occurred while enabling/disabling service principal :: ", e);
        }

        // Returned only when the request carries no attribute requests.
        return result;
    }
    /**
     * Static join point descriptors of type org.aspectj JoinPoint.StaticPart. Each of these 144
     * fields is assigned exactly once, in ajc$preClinit, which the static initializer below calls.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    private static JoinPoint.StaticPart ajc$tjp_9;
    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_11;
    private static JoinPoint.StaticPart ajc$tjp_12;
    private static JoinPoint.StaticPart ajc$tjp_13;
    private static JoinPoint.StaticPart ajc$tjp_14;
    private static JoinPoint.StaticPart ajc$tjp_15;
    private static JoinPoint.StaticPart ajc$tjp_16;
    private static JoinPoint.StaticPart ajc$tjp_17;
    private static JoinPoint.StaticPart ajc$tjp_18;
    private static JoinPoint.StaticPart ajc$tjp_19;
    private static JoinPoint.StaticPart ajc$tjp_20;
    private static JoinPoint.StaticPart ajc$tjp_21;
    private static JoinPoint.StaticPart ajc$tjp_22;
    private static JoinPoint.StaticPart ajc$tjp_23;
    private static JoinPoint.StaticPart ajc$tjp_24;
    private static JoinPoint.StaticPart ajc$tjp_25;
    private static JoinPoint.StaticPart ajc$tjp_26;
    private static JoinPoint.StaticPart ajc$tjp_27;
    private static JoinPoint.StaticPart ajc$tjp_28;
    private static JoinPoint.StaticPart ajc$tjp_29;
    private static JoinPoint.StaticPart ajc$tjp_30;
    private static JoinPoint.StaticPart ajc$tjp_31;
    private static JoinPoint.StaticPart ajc$tjp_32;
    private static JoinPoint.StaticPart ajc$tjp_33;
    private static JoinPoint.StaticPart ajc$tjp_34;
    private static JoinPoint.StaticPart ajc$tjp_35;
    private static JoinPoint.StaticPart ajc$tjp_36;
    private static JoinPoint.StaticPart ajc$tjp_37;
    private static JoinPoint.StaticPart ajc$tjp_38;
    private static JoinPoint.StaticPart ajc$tjp_39;
    private static JoinPoint.StaticPart ajc$tjp_40;
    private static JoinPoint.StaticPart ajc$tjp_41;
    private static JoinPoint.StaticPart ajc$tjp_42;
    private static JoinPoint.StaticPart ajc$tjp_43;
    private static JoinPoint.StaticPart ajc$tjp_44;
    private static JoinPoint.StaticPart ajc$tjp_45;
    private static JoinPoint.StaticPart ajc$tjp_46;
    private static JoinPoint.StaticPart ajc$tjp_47;
    private static JoinPoint.StaticPart ajc$tjp_48;
    private static JoinPoint.StaticPart ajc$tjp_49;
    private static JoinPoint.StaticPart ajc$tjp_50;
    private static JoinPoint.StaticPart ajc$tjp_51;
    private static JoinPoint.StaticPart ajc$tjp_52;
    private static JoinPoint.StaticPart ajc$tjp_53;
    private static JoinPoint.StaticPart ajc$tjp_54;
    private static JoinPoint.StaticPart ajc$tjp_55;
    private static JoinPoint.StaticPart ajc$tjp_56;
    private static JoinPoint.StaticPart ajc$tjp_57;
    private static JoinPoint.StaticPart ajc$tjp_58;
    private static JoinPoint.StaticPart ajc$tjp_59;
    private static JoinPoint.StaticPart ajc$tjp_60;
    private static JoinPoint.StaticPart ajc$tjp_61;
    private static JoinPoint.StaticPart ajc$tjp_62;
    private static JoinPoint.StaticPart ajc$tjp_63;
    private static JoinPoint.StaticPart ajc$tjp_64;
    private static JoinPoint.StaticPart ajc$tjp_65;
    private static JoinPoint.StaticPart ajc$tjp_66;
    private static JoinPoint.StaticPart ajc$tjp_67;
    private static JoinPoint.StaticPart ajc$tjp_68;
    private static JoinPoint.StaticPart ajc$tjp_69;
    private static JoinPoint.StaticPart ajc$tjp_70;
    private static JoinPoint.StaticPart ajc$tjp_71;
    private static JoinPoint.StaticPart ajc$tjp_72;
    private static JoinPoint.StaticPart ajc$tjp_73;
    private static JoinPoint.StaticPart ajc$tjp_74;
    private static JoinPoint.StaticPart ajc$tjp_75;
    private static JoinPoint.StaticPart ajc$tjp_76;
    private static JoinPoint.StaticPart ajc$tjp_77;
    private static JoinPoint.StaticPart ajc$tjp_78;
    private static JoinPoint.StaticPart ajc$tjp_79;
    private static JoinPoint.StaticPart ajc$tjp_80;
    private static JoinPoint.StaticPart ajc$tjp_81;
    private static JoinPoint.StaticPart ajc$tjp_82;
    private static JoinPoint.StaticPart ajc$tjp_83;
    private static JoinPoint.StaticPart ajc$tjp_84;
    private static JoinPoint.StaticPart ajc$tjp_85;
    private static JoinPoint.StaticPart ajc$tjp_86;
    private static JoinPoint.StaticPart ajc$tjp_87;
    private static JoinPoint.StaticPart ajc$tjp_88;
    private static JoinPoint.StaticPart ajc$tjp_89;
    private static JoinPoint.StaticPart ajc$tjp_90;
    private static JoinPoint.StaticPart ajc$tjp_91;
    private static JoinPoint.StaticPart ajc$tjp_92;
    private static JoinPoint.StaticPart ajc$tjp_93;
    private static JoinPoint.StaticPart ajc$tjp_94;
    private static JoinPoint.StaticPart ajc$tjp_95;
    private static JoinPoint.StaticPart ajc$tjp_96;
    private static JoinPoint.StaticPart ajc$tjp_97;
    private static JoinPoint.StaticPart ajc$tjp_98;
    private static JoinPoint.StaticPart ajc$tjp_99;
    private static JoinPoint.StaticPart ajc$tjp_100;
    private static JoinPoint.StaticPart ajc$tjp_101;
    private static JoinPoint.StaticPart ajc$tjp_102;
    private static JoinPoint.StaticPart ajc$tjp_103;
    private static JoinPoint.StaticPart ajc$tjp_104;
    private static JoinPoint.StaticPart ajc$tjp_105;
    private static JoinPoint.StaticPart ajc$tjp_106;
    private static JoinPoint.StaticPart ajc$tjp_107;
    private static JoinPoint.StaticPart ajc$tjp_108;
    private static JoinPoint.StaticPart ajc$tjp_109;
    private static JoinPoint.StaticPart ajc$tjp_110;
    private static JoinPoint.StaticPart ajc$tjp_111;
    private static JoinPoint.StaticPart ajc$tjp_112;
    private static JoinPoint.StaticPart ajc$tjp_113;
    private static JoinPoint.StaticPart ajc$tjp_114;
    private static JoinPoint.StaticPart ajc$tjp_115;
    private static JoinPoint.StaticPart ajc$tjp_116;
    private static JoinPoint.StaticPart ajc$tjp_117;
    private static JoinPoint.StaticPart ajc$tjp_118;
    private static JoinPoint.StaticPart ajc$tjp_119;
    private static JoinPoint.StaticPart ajc$tjp_120;
    private static JoinPoint.StaticPart ajc$tjp_121;
    private static JoinPoint.StaticPart ajc$tjp_122;
    private static JoinPoint.StaticPart ajc$tjp_123;
    private static JoinPoint.StaticPart ajc$tjp_124;
    private static JoinPoint.StaticPart ajc$tjp_125;
    private static JoinPoint.StaticPart ajc$tjp_126;
    private static JoinPoint.StaticPart ajc$tjp_127;
    private static JoinPoint.StaticPart ajc$tjp_128;
    private static JoinPoint.StaticPart ajc$tjp_129;
    private static JoinPoint.StaticPart ajc$tjp_130;
    private static JoinPoint.StaticPart ajc$tjp_131;
    private static JoinPoint.StaticPart ajc$tjp_132;
    private static JoinPoint.StaticPart ajc$tjp_133;
    private static JoinPoint.StaticPart ajc$tjp_134;
    private static JoinPoint.StaticPart ajc$tjp_135;
    private static JoinPoint.StaticPart ajc$tjp_136;
    private static JoinPoint.StaticPart ajc$tjp_137;
    private static JoinPoint.StaticPart ajc$tjp_138;
    private static JoinPoint.StaticPart ajc$tjp_139;
    private static JoinPoint.StaticPart ajc$tjp_140;
    private static JoinPoint.StaticPart ajc$tjp_141;
    private static JoinPoint.StaticPart ajc$tjp_142;
    private static JoinPoint.StaticPart ajc$tjp_143;

    static {
        // Static initializers run in textual order, so this runs after the static constants and
        // LOGGER above have been set up.
        ajc$preClinit();
    }

    // Builds the static join point descriptors used by the woven aspects.
    private static void ajc$preClinit() {
        // The Factory is tied to this class and its source file name. Each makeSJP call pairs a
        // join point kind with a signature built from modifiers, name, declaring type,
        // colon-joined parameter types and names, declared exceptions and return type.
        Factory factory = new Factory("AzureSPNWriteService.java", AzureSPNWriteService.class);
        ajc$tjp_0 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setEndpointBaseURL",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "endpointBaseURL", "",
                "void"), 96);
        // A method without parameters passes empty strings for the parameter types and names, as
        // this getter does. With two parameters they are joined by a colon, as in
        // HttpRequestExecutor:java.util.Map for fulfilSPNUpdateAll.
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getEndpointBaseURL",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.String"), 100);
        ajc$tjp_10 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "fulfilSPNUpdateAll",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.service.HttpRequestExecutor:java.util.Map",
                "httpRequestExecutor:paramData", "", "void"), 592);
        // Entries named lambda$ followed by a method name and a counter describe lambda bodies
        // inside that method. Their parameter names list the values the lambda captures or
        // receives, for example nativeID for the log messages in createOnlySPN.
        ajc$tjp_100 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$42",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 761);
        ajc$tjp_101 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$41",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeID", "",
                "java.lang.Object"), 753);
        ajc$tjp_102 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$40",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeID", "",
                "java.lang.Object"), 749);
        ajc$tjp_103 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$39",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attrRequest", "", "boolean"), 737);
        ajc$tjp_104 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$38",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 729);
        ajc$tjp_105 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$37",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 725);
        ajc$tjp_106 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$isCreateTemplateAppRequest$36",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 709);
        ajc$tjp_107 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$isCreateOnlySPNRequest$35",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 696);
        ajc$tjp_108 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$executeRequestWithSPNDetails$34",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.lang.String",
                "propertyName:errorMsg", "", "java.lang.Object"), 650);
        ajc$tjp_109 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$executeRequestWithSPNDetails$33",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpRequest", "request", "", "java.lang.Object"), 641);
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "fulfilSPNUpdate",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.service.HttpRequestExecutor:java.util.Map:java.lang.String:java.lang.String",
                "httpRequestExecutor:paramData:operation:propertyName", "", "void"), 603);
        ajc$tjp_110 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$executeRequestWithSPNDetails$32",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 630);
        ajc$tjp_111 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$fulfilSPNUpdate$31",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.lang.String",
                "operation:propertyName", "", "java.lang.Object"), 605);
        ajc$tjp_112 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$30",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "name", "",
                "java.lang.Object"), 546);
        ajc$tjp_113 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$29",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.azuread.services.AzureSPNWriteService$SPNProvisioningDetails", "provDetail", "",
                "void"), 529);
        ajc$tjp_114 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$28",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.azuread.services.AzureSPNWriteService$SPNProvisioningDetails", "provDetail", "",
                "void"), 499);
        ajc$tjp_115 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$27",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "name", "",
                "java.lang.Object"), 494);
        ajc$tjp_116 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$26",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "name", "",
                "java.lang.Object"), 467);
        ajc$tjp_117 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$25",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 459);
        ajc$tjp_118 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$24",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 449);
        ajc$tjp_119 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$23",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 439);
        // The exception string holds java.lang.Exception, matching this method's throws clause.
        // Methods that declare nothing pass an empty string in that position.
        ajc$tjp_12 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "executeRequestWithSPNDetails",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.service.HttpRequestExecutor:branobex.connector.azuread.services.AzureSPNWriteService$SPNProvisioningDetails:java.lang.String:java.lang.String",
                "httpRequestExecutor:provDetail:propertyName:operation", "java.lang.Exception", "void"), 630);
        ajc$tjp_120 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$22",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 432);
        ajc$tjp_121 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$21",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 425);
        ajc$tjp_122 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$20",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 418);
        ajc$tjp_123 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$19",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 411);
        ajc$tjp_124 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$18",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 404);
        ajc$tjp_125 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$prepareParamDataForSPN$17",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 372);
        ajc$tjp_126 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateResourceObjectWithSecrets$16",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 341);
        ajc$tjp_127 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateResourceObjectWithSecrets$15",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 337);
        ajc$tjp_128 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateResourceObjectWithSecrets$14",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 313);
        ajc$tjp_129 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$buildROWithMinimalDetails$13",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeId", "",
                "java.lang.Object"), 303);
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "createSPN", "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:attrRequests:httpRequestExecutor", "java.lang.Exception", "branobex.object.ProvisioningResult"),
                672);
        ajc$tjp_130 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$buildROWithMinimalDetails$12",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attrRequest", "", "boolean"), 290);
        ajc$tjp_131 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$buildROWithMinimalDetails$11",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeId", "",
                "java.lang.Object"), 283);
        ajc$tjp_132 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$10",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "objectId", "",
                "java.lang.Object"), 261);
        ajc$tjp_133 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$9",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeId", "",
                "java.lang.Object"), 248);
        ajc$tjp_134 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$8",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 238);
        ajc$tjp_135 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$7",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 225);
        ajc$tjp_136 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$6",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 212);
        ajc$tjp_137 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$5",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 206);
        ajc$tjp_138 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$4",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 199);
        ajc$tjp_139 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$3",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 173);
        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "isCreateOnlySPNRequest",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.util.List", "attrRequests", "",
                "boolean"), 693);
        ajc$tjp_140 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$2",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 167);
        ajc$tjp_141 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$1",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 162);
        ajc$tjp_142 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateSPN$0",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 154);
        // The only staticinitialization entry. It uses makeInitializerSig, which takes just
        // modifiers and the class name instead of a full method signature.
        ajc$tjp_143 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.azuread.services.AzureSPNWriteService"), 34);
        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "isCreateTemplateAppRequest",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.util.List", "attrRequests", "",
                "boolean"), 706);
        ajc$tjp_16 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "createOnlySPN", "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:attrRequests:httpRequestExecutor", "java.lang.Exception", "branobex.object.ProvisioningResult"),
                722);
        ajc$tjp_17 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "fetchAppObjectIdInMap",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.Map:java.lang.String:java.util.Map:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "servicePrincipalMap:appId:createSPNResponse:httpRequestExecutor", "java.lang.Exception", "void"), 793);
        ajc$tjp_18 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkIfAttributeRequestPresent",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.util.List",
                "attributeToCheck:attrRequests", "", "java.util.Optional"), 808);
        ajc$tjp_19 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "createTemplateAppAndSPN",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:attrRequests:httpRequestExecutor", "java.lang.Exception", "branobex.object.ProvisioningResult"),
                823);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getVersion", "branobex.connector.azuread.services.AzureSPNWriteService",
                "", "", "", "java.lang.String"), 104);
        ajc$tjp_20 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getTemplateIdFromName",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:branobex.object.ProvisioningPlan$AttributeRequest:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:templateNameRequest:httpRequestExecutor", "java.lang.Exception", "java.lang.String"), 856);
        // The declared exception here is branobex.connector.ConnectorException, a narrower type
        // than the java.lang.Exception of the creation methods. Each entry has to match its own
        // method's throws clause.
        ajc$tjp_21 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkForInvalidResponse",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse:branobex.object.ProvisioningPlan$AbstractRequest",
                "response:req", "branobex.connector.ConnectorException", "void"), 895);
        ajc$tjp_22 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "fetchTemplateObjectFromResponse",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse:branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String",
                "response:req:templateName", "branobex.connector.ConnectorException", "java.util.Map"), 914);
        ajc$tjp_23 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createApplicationFromTemplate",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List:java.lang.String:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:attrRequests:templateId:httpRequestExecutor", "java.lang.Exception",
                "branobex.object.ProvisioningResult"), 943);
        ajc$tjp_24 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "configureSAMLForApp",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.Map:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "responseMap:attrRequests:httpRequestExecutor", "", "void"), 1014);
        ajc$tjp_25 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "configureBasicSAMLURLs",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "applicationId:samlURLRequests:httpRequestExecutor", "java.lang.Exception", "void"), 1056);
        ajc$tjp_26 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "prepareSAMLRequestBody",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.lang.String",
                "redirectURI:identifierURI", "", "java.util.Map"), 1097);
        ajc$tjp_27 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "formNativeIdForTemplateApp",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.util.Map", "responseMap", "",
                "java.lang.String"), 1120);
        ajc$tjp_28 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createCustomAppAndSPN",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:attrRequests:httpRequestExecutor", "java.lang.Exception", "branobex.object.ProvisioningResult"),
                1137);
        ajc$tjp_29 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "executeCreateSPNEndpoint",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:appId:httpRequestExecutor", "java.lang.Exception", "java.util.Map"), 1197);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "setVersion", "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String", "version", "", "void"), 108);
        ajc$tjp_30 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createApplication",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.Map:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "req:jsonReqObject:httpRequestExecutor", "java.lang.Exception", "java.util.Map"), 1220);
        ajc$tjp_31 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getCurrentAppOrSPN",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.service.HttpRequestExecutor:java.lang.String", "executor:endpoint",
                "", "java.util.Map"), 1251);
        ajc$tjp_32 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "failAttributeRequest",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String", "item:message", "", "void"),
                1262);
        ajc$tjp_33 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "prepareOwnerDetailsToRemove",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:java.util.List:branobex.object.ProvisioningPlan$AttributeRequest",
                "spnId:spnOwnersToRemove:item", "", "java.util.List"), 1271);
        ajc$tjp_34 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "findOwnerId", "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String", "val", "", "java.lang.String"), 1286);
        ajc$tjp_35 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "prepareOwnerDetailsToAdd",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:java.util.List:branobex.object.ProvisioningPlan$AttributeRequest",
                "spnId:spnOwnersToAdd:item", "", "java.util.List"), 1297);
        ajc$tjp_36 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updatePasswordProvisioningDetails",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:java.util.List:branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String",
                "spnId:spnPasswordCredentialsList:item:spnPasswordUrl", "", "java.util.List"), 1316);
        ajc$tjp_37 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "fetchValueFromJSONString",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.lang.String",
                "key:source", "", "java.lang.Object"), 1337);
        ajc$tjp_38 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "populateProvisioningDetails",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.Map:branobex.connector.azuread.services.AzureSPNWriteService$SPNProvisioningDetails:branobex.object.ProvisioningPlan$AttributeRequest",
                "currentSPNProperties:spnBasicProvisioningDetails:item", "branobex.connector.ConnectorException",
                "void"), 1350);
        ajc$tjp_39 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "putWithoutOverride",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.Map:java.lang.String:java.lang.Object", "dataMap:key:value", "", "void"), 1381);
        // The one constructor-execution entry. makeConstructorSig takes no name or return type,
        // only modifiers, the declaring type, parameter types and names, and exceptions.
        ajc$tjp_4 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.AzureADConnector:branobex.connector.azuread.ConfigurationDetails",
                "connectorInstance:configDetails", ""), 33);
        ajc$tjp_40 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "calculateDeltaForMVFields",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.Object:java.util.List",
                "item:itemValue:currentValue", "", "java.util.List"), 1406);
        ajc$tjp_41 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "calculateNewValue",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.Object:java.util.List:java.lang.String:java.lang.String",
                "itemValue:currentValue:operation:equalityKey", "", "java.util.List"), 1429);
        ajc$tjp_42 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "removeItemFromCurrentValue",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.Object:java.util.List:java.lang.String", "itemValue:currentValue:equalityKey", "", "void"),
                1447);
        ajc$tjp_43 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "removeFromCollection",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.List:java.util.Map:java.lang.String", "currentValue:entry:equalityKey", "", "java.util.List"),
                1466);
        ajc$tjp_44 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "addToCollection",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.List:java.util.Map:java.lang.String", "currentValue:entry:equalityKey", "", "java.util.List"),
                1480);
        ajc$tjp_45 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "addItemToCurrentValue",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.Object:java.util.List:java.lang.String", "itemValue:currentValue:equalityKey", "", "void"),
                1501);
        ajc$tjp_46 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "addItemToCurrentValue",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.Object:java.util.List",
                "itemValue:currentValue", "", "void"), 1514);
        ajc$tjp_47 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "convertJSONStringToObject",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.Object", "itemValue", "",
                "java.lang.Object"), 1521);
        ajc$tjp_48 = factory.makeSJP("method-execution",
                factory.makeMethodSig("a", "convertToObject",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "val", "",
                "java.lang.Object"), 1535);
        ajc$tjp_49 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "deleteSPN", "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "abstractRequest:nativeIdentifier:httpRequestExecutor", "java.lang.Exception",
                "branobex.object.ProvisioningResult"), 1555);
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "updateSPN", "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:java.util.List:branobex.object.ProvisioningPlan$AbstractRequest:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "objectId:items:abstractRequest:httpRequestExecutor", "", "branobex.object.ProvisioningResult"), 149);
        ajc$tjp_50 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "shouldRetainApp",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest", "abstractRequest", "", "boolean"), 1598);
        ajc$tjp_51 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "deleteServicePrincipal",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "abstractRequest:spnId:httpRequestExecutor", "java.lang.Exception",
                "branobex.object.ProvisioningResult"), 1623);
        ajc$tjp_52 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "enableDisableSPN",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:branobex.object.ProvisioningPlan$AbstractRequest:branobex.connector.microsoft.rest.service.HttpRequestExecutor:boolean",
                "nativeIdentifier:req:httpRequestExecutor:status", "branobex.connector.ConnectorException",
                "branobex.object.ProvisioningResult"), 1652);
        ajc$tjp_53 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$enableDisableSPN$89",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1683);
        ajc$tjp_54 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$enableDisableSPN$88",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 1677);
        ajc$tjp_55 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$enableDisableSPN$87",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1672);
        ajc$tjp_56 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$enableDisableSPN$86",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 1659);
        ajc$tjp_57 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$enableDisableSPN$85",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1653);
        ajc$tjp_58 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteServicePrincipal$84",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "spnId", "",
                "java.lang.Object"), 1637);
        ajc$tjp_59 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteServicePrincipal$83",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1632);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "buildROWithMinimalDetails",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:java.util.List",
                "abstractRequest:nativeId:items", "", "branobex.object.ResourceObject"), 279);
        ajc$tjp_60 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteSPN$82",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1584);
        ajc$tjp_61 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteSPN$81",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeIdentifier", "",
                "java.lang.Object"), 1582);
        ajc$tjp_62 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteSPN$80",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1577);
        ajc$tjp_63 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteSPN$79",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1572);
        ajc$tjp_64 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteSPN$78",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1568);
        // The forEach lambda in addToCollection is listed with three parameters: the captured
        // result map followed by the key and value it receives.
        ajc$tjp_65 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$addToCollection$77",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.Map:java.lang.Object:java.lang.Object", "result:key:value", "", "void"), 1490);
        ajc$tjp_66 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getCurrentAppOrSPN$76",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String:java.lang.Exception",
                "endpoint:ex", "", "java.lang.Object"), 1253);
        ajc$tjp_67 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplication$75",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1238);
        ajc$tjp_68 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplication$74",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1231);
        ajc$tjp_69 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplication$73",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1228);
        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updateResourceObjectWithSecrets",
                "branobex.connector.azuread.services.AzureSPNWriteService", "branobex.object.ResourceObject",
                "resourceObject", "", "void"), 313);
        ajc$tjp_70 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$72",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1179);
        ajc$tjp_71 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$71",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.util.Map", "createAppResponse", "",
                "java.lang.Object"), 1173);
        ajc$tjp_72 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$70",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attrRequest", "", "boolean"), 1166);
        ajc$tjp_73 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$69",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "nativeID", "",
                "java.lang.Object"), 1163);
        ajc$tjp_74 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$68",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1148);
        ajc$tjp_75 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createCustomAppAndSPN$67",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1142);
        ajc$tjp_76 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$configureBasicSAMLURLs$66",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningResult:branobex.object.ProvisioningPlan$AttributeRequest",
                "result:attributeRequest", "", "void"), 1083);
        ajc$tjp_77 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$configureBasicSAMLURLs$65",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1081);
        ajc$tjp_78 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$configureSAMLForApp$64",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 1043);
        ajc$tjp_79 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$configureSAMLForApp$63",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 1037);
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "shouldPerformGet",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AbstractRequest", "abstractRequest", "", "boolean"), 356);
        ajc$tjp_80 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$configureSAMLForApp$62",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 1031);
        ajc$tjp_81 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$61",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 997);
        ajc$tjp_82 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$60",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 990);
        ajc$tjp_83 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$59",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningPlan$AttributeRequest", "attributeRequest", "", "boolean"), 985);
        ajc$tjp_84 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$58",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 976);
        ajc$tjp_85 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$createApplicationFromTemplate$57",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 973);
        ajc$tjp_86 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$56",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 965);
        ajc$tjp_87 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createApplicationFromTemplate$55",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 952);
        ajc$tjp_88 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$fetchTemplateObjectFromResponse$54",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "templateName", "",
                "java.lang.Object"), 923);
        ajc$tjp_89 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$fetchTemplateObjectFromResponse$53",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "templateName", "",
                "java.lang.Object"), 918);
        // This entry lists branobex.connector.ConnectorException as the declared exception,
        // matching the throws clause of prepareParamDataForSPN rather than the broader
        // java.lang.Exception.
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "prepareParamDataForSPN",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.util.List:java.lang.String:java.lang.String:branobex.connector.microsoft.rest.service.HttpRequestExecutor",
                "items:spnId:appId:executor", "branobex.connector.ConnectorException", "java.util.Map"), 372);
        ajc$tjp_90 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$checkForInvalidResponse$52",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.connector.microsoft.rest.objects.v1.HttpResponse", "response", "", "java.lang.Object"), 897);
        ajc$tjp_91 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getTemplateIdFromName$51",
                "branobex.connector.azuread.services.AzureSPNWriteService", "java.lang.String", "templateName", "",
                "java.lang.Object"), 879);
        ajc$tjp_92 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getTemplateIdFromName$50",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 858);
        ajc$tjp_93 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createTemplateAppAndSPN$49",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 833);
        ajc$tjp_94 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createTemplateAppAndSPN$48",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 828);
        ajc$tjp_95 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$checkIfAttributeRequestPresent$47",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "java.lang.String:branobex.object.ProvisioningPlan$AttributeRequest", "attributeToCheck:attrRequest",
                "", "boolean"), 809);
        ajc$tjp_96 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$46",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 775);
        ajc$tjp_97 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$45",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningResult:branobex.object.ProvisioningPlan$AttributeRequest",
                "attrResult:attributeRequest", "", "void"), 772);
        ajc$tjp_98 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$44",
                "branobex.connector.azuread.services.AzureSPNWriteService", "", "", "", "java.lang.Object"), 770);
        // Like the other forEach lambdas in createOnlySPN, this one receives the shared failure
        // result together with each attribute request it marks.
        ajc$tjp_99 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createOnlySPN$43",
                "branobex.connector.azuread.services.AzureSPNWriteService",
                "branobex.object.ProvisioningResult:branobex.object.ProvisioningPlan$AttributeRequest",
                "attrResult:attributeRequest", "", "void"), 763);
    }

    /**
     * One prepared Graph call: method, URL and body, plus every attribute request whose outcome
     * depends on it. Basic-attribute entries collect several requests and a map payload, password
     * entries carry a JSON string, and owner entries carry a map or nothing. As an inner class,
     * its instances belong to one AzureSPNWriteService.
     */
    private class SPNProvisioningDetails {
        String jsonPayload = null;
        String httpMethod = null;
        String url = null;
        Map payloadAsMap = new HashMap<>();
        /**
         * Starts with the constructor's request. The basic-attribute paths add more, and every
         * request in the list is failed together when the call fails.
         */
        List<ProvisioningPlan.AttributeRequest> requests = new ArrayList<>();

        /**
         * Set only by executeRequestWithSPNDetails, and only for successful password additions.
         */
        Map<String, Object> provisioningResponse = null;

        /**
         * Set to spnPasswordsToAdd or appPasswordsToAdd for password additions, and left null for
         * every other entry.
         */
        String secretUpdateType = null;

        SPNProvisioningDetails(String httpMethod, String url, ProvisioningPlan.AttributeRequest req) {
            this.url = url;
            this.httpMethod = httpMethod;
            requests.add(req);
        }

        public Map<String, Object> getProvisioningResponse() {
            return provisioningResponse;
        }

        public void setProvisioningResponse(Map<String, Object> provisioningResponse) {
            this.provisioningResponse = provisioningResponse;
        }

        public String getSecretUpdateType() {
            return secretUpdateType;
        }

        public void setSecretUpdateType(String secretUpdateType) {
            this.secretUpdateType = secretUpdateType;
        }

        /**
         * A non-empty jsonPayload wins. Otherwise a non-empty map is serialized to JSON, and with
         * neither, null means the request goes out without a body.
         */
        String getPayload() {
            if (Util.isNotNullOrEmpty(jsonPayload)) {
                return jsonPayload;
            }
            if (!Util.isEmpty(payloadAsMap)) {
                return JsonUtil.toJson(payloadAsMap);

            }
            return null;
        }
    }

}
