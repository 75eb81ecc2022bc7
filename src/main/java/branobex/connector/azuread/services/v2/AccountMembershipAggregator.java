/*
 * Fills each account map in a batch with role and group membership data, run as a Callable over
 * the maps held in listOfUserMap. call loads the account schema attribute names, then picks a path
 * by identityAttribute: managedIdentity_principalId accounts get Azure PIM roles only, spn_id
 * accounts get Azure PIM active roles and Azure AD PIM roles when connector flags allow, and every
 * other account gets both. checkIfAzurePIMAttributesArePresent sets the shared scope, instance
 * types and lazily built PIM service that collectAzurePIMMemberships then reads, so it must run
 * first. Results are merged into the caller's own maps, and close releases both PIM services.
 */
package branobex.connector.azuread.services.v2;

import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.AzureADConnector;
import branobex.connector.SchemaNotDefinedException;
import branobex.connector.azuread.AzureADFunctions;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.connector.azuread.services.pim.AzureADPIMRoleAssignmentService;
import branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.tools.Util;

/**
 * The helper methods share schemaAttributes, instanceTypes, scopeToConsider and the two services,
 * which are set during call; invoking a helper on its own relies on call or
 * checkIfAzurePIMAttributesArePresent having set them.
 */
public class AccountMembershipAggregator implements Callable<List<Map<String, Object>>>{

    AzureADConnector connectorInstance;
    ConfigurationDetails configDetails;
    /**
     * Account schema attribute names, loaded at the start of call, or lazily by
     * processAzureADPIMAttributes when it runs while this is still null.
     */
    List<String> schemaAttributes;
    private static ConnectorLogger logger = ConnectorLogger.getLogger(AccountMembershipAggregator.class);
    /**
     * The batch of account maps; each collect method writes attributes into these same maps in
     * place and returns this list.
     */
    List<Map<String, Object>> listOfUserMap;
    /**
     * Value of the pimAzureObjects connector attribute, or null when it is unset; passed as the
     * scope to the Azure PIM lookup.
     */
    List<String>              scopeToConsider;
    /**
     * Which of azureEligibleRoles and azureActiveRoles to request from Azure PIM, rebuilt from the
     * schema by checkIfAzurePIMAttributesArePresent.
     */
    List<String>              instanceTypes;
    List<String>              subscriptionIds;
    /**
     * Both services are created on first need through AzureServiceFactory and reused for every
     * account in the batch until close.
     */
    AzurePIMRoleAssignmentService azurePIMService;
    AzureADPIMRoleAssignmentService azureADPIMService;
    private static final String ATTR_OBJECTID = "objectId";
    /**
     * Key read from each account map to get the id sent to Azure PIM; it also selects the path
     * taken in call.
     */
    private String identityAttribute;

    /**
     * Defaults the identity attribute to objectId, so call takes the general path.
     */
    public AccountMembershipAggregator(AzureADConnector connectorInstance, List<Map<String, Object>> listOfUserMap)
    {
        this.identityAttribute = ATTR_OBJECTID;
        this.connectorInstance = connectorInstance;
        this.listOfUserMap = listOfUserMap;
    }
    
    /**
     * managedIdentity_principalId and spn_id select the special paths in call; any other value,
     * including null, selects the general path.
     */
    public AccountMembershipAggregator(AzureADConnector connectorInstance, List<Map<String, Object>> listOfUserMap,
                                       String identityAttribute)
    {
        this.identityAttribute = ATTR_OBJECTID;
        this.connectorInstance = connectorInstance;
        this.listOfUserMap = listOfUserMap;
        this.identityAttribute = identityAttribute;
    }

    @Override
    public List<Map<String, Object>> call() throws Exception {
        // Throws when the account schema is not defined, which fails the whole batch because call
        // declares Exception.
        schemaAttributes = connectorInstance.getSchemaAttributeNames("account");
        List<Map<String, Object>> usersToBePopulated;
        if("managedIdentity_principalId".equals(identityAttribute))
        {
            usersToBePopulated = collectAzurePIMMembershipsForManagedIdentities();
        }
        else if("spn_id".equals(identityAttribute)) {
            usersToBePopulated = collectAzurePIMMembershipsForSPNTypeAccounts();
        }
        else {
            usersToBePopulated = collectMemberships();
        }

        return usersToBePopulated;
    }

    private List<Map<String,Object>> collectAzurePIMMembershipsForSPNTypeAccounts()
    {
        // For these accounts Azure PIM needs both the spnManageAzurePIM flag and azureActiveRoles
        // in the schema; azureEligibleRoles alone does not enable it here.
        if(connectorInstance.getBooleanAttribute("spnManageAzurePIM") &&
           schemaAttributes.contains("azureActiveRoles")) {
            boolean doAzurePimAggregation = checkIfAzurePIMAttributesArePresent();

            // Eligible roles are never requested on this path; a schema with both attributes
            // builds [azureEligibleRoles, azureActiveRoles], which becomes [azureActiveRoles].
            if(instanceTypes.contains("azureEligibleRoles"))
                instanceTypes.remove("azureEligibleRoles");

            for (Map<String, Object> user : listOfUserMap) {
                if (doAzurePimAggregation)
                    collectAzurePIMMemberships(user, azurePIMService);
            }
        }

        // Azure AD PIM data is gated only by spnManageAzureADPIM, independent of the Azure PIM
        // branch above.
        if(connectorInstance.getBooleanAttribute("spnManageAzureADPIM")){
            for(Map<String, Object> user:listOfUserMap){
                processAzureADPIMAttributes(user);
            }
        }
        return listOfUserMap;
    }

    public List<Map<String, Object>> collectAzurePIMMembershipsForManagedIdentities()
    {
        // No connector flag gates this path; the schema alone decides.
        boolean doAzurePimAggregation = checkIfAzurePIMAttributesArePresent();
        // instanceTypes can still be null when the schema has neither Azure PIM attribute, so it
        // is checked before eligible roles are removed, as on the spn_id path.
        if(!Util.isEmpty(instanceTypes) && instanceTypes.contains("azureEligibleRoles"))
            instanceTypes.remove("azureEligibleRoles");

        // Managed identities never receive Azure AD PIM data.
        if(doAzurePimAggregation) {
            for (Map<String, Object> user : listOfUserMap) {
                    collectAzurePIMMemberships(user, azurePIMService);
                }
            }
        return listOfUserMap;
    }

    public List<Map<String, Object>> collectMemberships()
    {
        // The Azure PIM decision is made once for the batch, while processAzureADPIMAttributes
        // checks the schema again for every account.
        boolean doAzurePimAggregation = checkIfAzurePIMAttributesArePresent();
        for(Map<String,Object> user: listOfUserMap)
        {
            if(doAzurePimAggregation)
                collectAzurePIMMemberships(user, azurePIMService);

            processAzureADPIMAttributes(user);
        }
        return listOfUserMap;
    }

    public Map<String, Object> collectAzurePIMMemberships(Map<String, Object> userMap, AzurePIMRoleAssignmentService azurePIMService)
    {
        // The id comes from whichever key identityAttribute names; with the default constructor
        // that is objectId.
        String userId = (String) userMap.get(identityAttribute);
        Map<String, List<String>> membershipMap = azurePIMService.getMembershipDetailsForUser(userId, scopeToConsider, instanceTypes, null);
        // A null or empty result leaves the map unchanged; otherwise each returned attribute name
        // replaces any existing value with its list.
        if(!Util.isEmpty(membershipMap))
        {
            userMap.putAll(membershipMap);
        }
        return userMap;
    }

    /**
     * Closes each service that was created and nulls it, so a second close does nothing and a
     * later run creates fresh services.
     */
    public void close()
    {
        if(azurePIMService != null)
        {
            azurePIMService.close();
            azurePIMService = null;
        }
        if(azureADPIMService != null)
        {
            azureADPIMService.close();
            azureADPIMService = null;
        }
    }

    /**
     * Returns true when the schema has either Azure PIM attribute, and then also resets
     * scopeToConsider and instanceTypes and creates the Azure PIM service once; when false, those
     * fields keep their previous values.
     */
    public boolean checkIfAzurePIMAttributesArePresent()
    {
        boolean doAzurePimAggregation = false;
        if (schemaAttributes.contains("azureEligibleRoles") || schemaAttributes.contains("azureActiveRoles")) {

            doAzurePimAggregation = true;
            // A non-null attribute value is cast to a list of strings without checking element
            // types.
            scopeToConsider = connectorInstance.getAttribute("pimAzureObjects") != null ? (List<String>) connectorInstance.getAttribute("pimAzureObjects") : null;

            // A new list on each call, so entries removed by a caller are restored on the next
            // check.
            instanceTypes = new ArrayList<String>();
            if (schemaAttributes.contains("azureEligibleRoles"))
                instanceTypes.add("azureEligibleRoles");

            if (schemaAttributes.contains("azureActiveRoles"))
                instanceTypes.add("azureActiveRoles");


            if (azurePIMService == null) {
                azurePIMService = AzureServiceFactory.getAzurePIMMembershipService(connectorInstance);

            }
        }
        return doAzurePimAggregation;
    }

    /**
     * Adds Azure AD PIM eligible and active role lists to a single account map when the schema
     * names either attribute.
     */
    public void processAzureADPIMAttributes(Map<String,Object> userMap) {

        // Allows use outside call; a missing account schema surfaces here as an unchecked
        // exception.
        if(schemaAttributes==null) {
            try {
                schemaAttributes = connectorInstance.getSchemaAttributeNames("account");
            } catch (SchemaNotDefinedException e) {
                throw new RuntimeException("Account Schema is not defined");
            }
        }
        if (schemaAttributes.contains("azureADEligibleRoles") ||
                schemaAttributes.contains("azureADActiveRoles")) {

            List<String> azureADPIMSchemaAttributes = new ArrayList<>();

            // Eligible Azure AD roles are skipped for spn_id accounts; a schema with both
            // attributes requests [azureADActiveRoles] for spn_id and both names for everyone
            // else.
            if(schemaAttributes.contains("azureADEligibleRoles") && !"spn_id".equals(identityAttribute))
            {
                azureADPIMSchemaAttributes.add("azureADEligibleRoles");
            }

            if(schemaAttributes.contains("azureADActiveRoles"))
            {
                azureADPIMSchemaAttributes.add("azureADActiveRoles");
            }


            if (azureADPIMService == null) {
                azureADPIMService = AzureServiceFactory.getAzureADPIMMembershipService(connectorInstance);

            }
            try {
                Map<String, List<String>> membership = new HashMap<>();
                // spn_id accounts are looked up by their spn_id value, all others by objectId
                // whatever identityAttribute holds.
                if("spn_id".equals(identityAttribute))
                {
                    membership =  azureADPIMService.getMembershipDetailsForUser((String) userMap.get("spn_id"), azureADPIMSchemaAttributes);
                }
                else {
                    membership = azureADPIMService.getMembershipDetailsForUser((String) userMap.get("objectId"), azureADPIMSchemaAttributes);
                }
                userMap.putAll(membership);
            } catch (Exception e) {
                // Any lookup failure is logged and swallowed, so one account's error does not stop
                // the batch; that map just lacks these attributes.
                logger.warn(() -> "Error occurred while fetching azureAD PIM membership", e);
            }
        }
    }
    
    /**
     * @param userId
     * @param service
     * @return Map<String,Object> map
     * @desc To collect the group and role Membership details for a specific user
     */
    public Map<String,Object> collectGroupMembershipDetails(String userId, HttpRequestExecutor service) {
        Map<String,Object> membershipDetails = new HashMap<String,Object>();
        String status = "Done";
        String objectNativeID=null;
        String objectType=null;
        ArrayList<String> groups = new ArrayList<String>();
        ArrayList<String> roles = new ArrayList<String>();
        String nextLink=null;
        try {
            do {
                // The base endpoint is fetched on every pass but used only on the first, since
                // later passes follow nextLink.
                String endpoint = connectorInstance.getRequestDetails("groupMembership", userId).getEndpoint();
                HttpRequest<HashMap> request = new HttpRequest<>(AzureConstants.HttpMethod.GET.toString(),
                       nextLink!=null? nextLink: endpoint);

                // Request properties from configDetails are applied before each page is sent.
                request = AzureADFunctions.populateRequestProperties(request, configDetails);

                HttpResponse<HashMap> response = service.executeRequestWithRetry(request, HashMap.class);
                // A failed page ends paging with the service's error code and message logged;
                // lists gathered from earlier pages are still stored and returned.
                if (!response.isSuccessful()) {
                    String errorMsg = ((Map <String,String>)response.getError().get("error")).get("code") + " : " + ((Map <String,String>)response.getError().get("error")).get("message");
                    logger.error(() ->
                            errorMsg);
                    break;
                }
                HashMap<String, Object> membership = (HashMap<String, Object>) response.getResponse();
                // A page without @odata.nextLink ends the loop once its entries are processed.
                nextLink = (String) membership.get("@odata.nextLink");
                List<Map<String, String>> objectList = (List<Map<String, String>>) membership.get("value");
                if(!Util.isEmpty(objectList)) {
                    for (Map<String, String> groupsMap : objectList) {
                        objectNativeID = groupsMap.get("id");
                        objectType = groupsMap.get("@odata.type");
                        // An entry is kept as a group only when groups is in the schema, its
                        // @odata.type matches the Microsoft Graph group type ignoring case, and
                        // isValidGroup accepts it; its id is stored.
                        if (schemaAttributes.contains("groups") && objectType.equalsIgnoreCase("#microsoft.graph.group") && isValidGroup(groupsMap)) {
                            groups.add(objectNativeID);
                        }
                        // Directory roles are stored by displayName rather than by id.
                        if (schemaAttributes.contains("roles") && objectType.equalsIgnoreCase("#microsoft.graph.directoryRole")) {
                            roles.add(groupsMap.get("displayName"));
                        }
                    }
                }
            } while (nextLink != null);
            // Keys are added only for non-empty lists, so an account with no memberships gets an
            // empty map.
            if(roles.size() > 0)
                membershipDetails.put("roles", roles);
            if(groups.size() > 0)
                membershipDetails.put("groups", groups);

        } catch (Exception  e) {
            // The result keys are only filled after the loop, so any exception while paging
            // discards everything gathered and is passed on to the caller.
            logger.warn(() -> "Exception occured ", e);
            status = "failed";
            throw new RuntimeException("Failed to collect group membership for user " + userId, e);
        }
        return membershipDetails;
    }

    /**
     * Checks for valid group
     * @param groupsMap
     * @return true if the group should be aggregated
     */
    private boolean isValidGroup(Map groupsMap){
        // Example with aggregate-all off, mail-enabled groups not skipped and isManageO365Groups
        // on: mailEnabled true with securityEnabled true passes the first test; mailEnabled true,
        // securityEnabled false and groupTypes [Unified] passes the second; mailEnabled false with
        // securityEnabled true passes the third; mailEnabled true, securityEnabled false without
        // Unified is rejected.
        boolean aggregateGroup=false;
        // The flags are unboxed directly, so every group entry is expected to carry mailEnabled
        // and securityEnabled values.
        boolean isMailEnabledGroup = (boolean) groupsMap.get("mailEnabled");
        boolean securityEnabledGroup = (boolean) groupsMap.get("securityEnabled");
        List<String> groupTypes = (List<String>)groupsMap.get("groupTypes");

        // isAggregateAllGroups accepts every group whatever its flags or types.
        if(configDetails.isAggregateAllGroups()) {
            aggregateGroup=true;
        }
        else {
            // When isSkipMailEnabledGroup is set, mail-enabled security groups can still pass
            // through the Unified test below.
            if (!configDetails.isSkipMailEnabledGroup() && isMailEnabledGroup && securityEnabledGroup) {
                aggregateGroup = true;
            }
            else if (configDetails.isManageO365Groups() && !Util.isEmpty(groupTypes) && groupTypes.contains("Unified")) {
                aggregateGroup = true;
            }
            else if(!isMailEnabledGroup && securityEnabledGroup){
                aggregateGroup = true;
            }
        }
        return aggregateGroup;
    }



    // Below aspect added to connector as part of the tracing calls injection.
    private transient static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.services.v2.AccountMembershipAggregator");
    /**
     * Static join point descriptors for the tracing aspect, one for each traced constructor,
     * method, lambda and the static initializer; all are filled in by ajc$preClinit.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    private static JoinPoint.StaticPart ajc$tjp_1;

    private static JoinPoint.StaticPart ajc$tjp_10;

    private static JoinPoint.StaticPart ajc$tjp_11;

    private static JoinPoint.StaticPart ajc$tjp_12;

    private static JoinPoint.StaticPart ajc$tjp_13;

    private static JoinPoint.StaticPart ajc$tjp_14;

    private static JoinPoint.StaticPart ajc$tjp_15;

    private static JoinPoint.StaticPart ajc$tjp_2;

    private static JoinPoint.StaticPart ajc$tjp_3;

    private static JoinPoint.StaticPart ajc$tjp_4;

    private static JoinPoint.StaticPart ajc$tjp_5;

    private static JoinPoint.StaticPart ajc$tjp_6;

    private static JoinPoint.StaticPart ajc$tjp_7;

    private static JoinPoint.StaticPart ajc$tjp_8;

    private static JoinPoint.StaticPart ajc$tjp_9;

    /**
     * Returns the per-class ConnectorTracingAspect instance created when the class is initialised.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    static {
        // The descriptors are built in the static initializer so they exist before any traced
        // constructor or method runs.
        ajc$preClinit();
    }

    private static void ajc$preClinit() {
        // Each makeSJP call records a join point kind and a signature built from modifiers,
        // declaring type, parameter types and names, thrown types and return type.
        Factory factory = new Factory("AccountMembershipAggregator.java", AccountMembershipAggregator.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "branobex.connector.AzureADConnector:java.util.List", "connectorInstance:mapList", ""), 43);
        ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "branobex.connector.AzureADConnector:java.util.List:java.lang.String", "connectorInstance:mapList:identityAttribute", ""), 43);
        ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "collectGroupMembershipDetails", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "java.lang.String:branobex.connector.microsoft.rest.service.HttpRequestExecutor", "userId:executor", "", "java.util.Map"), 216);
        ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isValidGroup", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "java.util.Map", "groupsMap", "", "boolean"), 297);
        ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectGroupMembershipDetails$2", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "", "", "", "java.lang.Object"), 285);
        ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$collectGroupMembershipDetails$1", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "java.lang.String", "errorMsg", "", "java.lang.Object"), 240);
        ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$processAzureADPIMAttributes$0", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "", "", "", "java.lang.Object"), 210);
        ajc$tjp_15 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.azuread.services.v2.AccountMembershipAggregator"), 35);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "call", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "", "", "java.lang.Exception", "java.util.List"), 57);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "collectAzurePIMMembershipsForSPNTypeAccounts", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "", "", "", "java.util.List"), 68);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "collectAzurePIMMembershipsForManagedIdentities", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "", "", "", "java.util.List"), 92);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "collectMemberships", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "", "", "", "java.util.List"), 108);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "collectAzurePIMMemberships", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "java.util.Map:branobex.connector.azuread.services.pim.AzurePIMRoleAssignmentService", "userMap:service", "", "java.util.Map"), 121);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "close", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "", "", "", "void"), 133);
        ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "checkIfAzurePIMAttributesArePresent", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "", "", "", "boolean"), 145);
        ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "processAzureADPIMAttributes", "branobex.connector.azuread.services.v2.AccountMembershipAggregator", "java.util.Map", "userMap", "", "void"), 176);
    }
}
