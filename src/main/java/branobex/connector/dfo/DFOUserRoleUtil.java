package branobex.connector.dfo;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.dfo.dataaccess.DFOBaseDAO;
import branobex.connector.dfo.dataaccess.DFOUserRoleOrganizationDAO;
import branobex.connector.dfo.dataaccess.DFOUserSecurityRolesDAO;
import branobex.connector.dfo.model.DFOTransferObject;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Utility methods for building user resource objects together with
 * their security role and organization data.
 *
 */
public class DFOUserRoleUtil {
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOUserRoleUtil.class);

    public static final String DFO_FILTER_EQ_USER_ID = "$filter=UserId eq '<userid>'";

    private static final String DFO_ROLE_ASSIGNMENT_MODE="AssignmentMode";
    private static final String DFO_ASSIGNMENT_MODE_MANUAL="Manual";
    private static final String DFO_ASSIGNMENT_MODE_AUTOMATIC="Automatic";

    public static final String DFO_USER_ORGANIZATION_ROLES_MANUAL="organizationRoles";
    private static final String DFO_USER_ORGANIZATION_ROLES_AUTO="automaticOrganizationRoles";
    private static final String DFO_USER_EMAIL="userEmail";

    public DFOUserRoleUtil() {

    }
    
    /**
     * This method builds the user resource object by collecting the user data,
     * user role data and user role organization data
     *
     * @param userRoleDAO the UserSecurityRolesDAO Object
     * @param userOrgRoleDAO the UserRoleOrganizationDAO Object
     * @param schema the account Schema
     * @param userEntity - token consisting the user data
     * @return resourceObject
     * @throws ConnectorException - if the resource object could not be built
     */
    public static ResourceObject buildUserROWithRoleInfo(DFOUserSecurityRolesDAO userRoleDAO,
                                                         DFOUserRoleOrganizationDAO userOrgRoleDAO,
                                                         Schema schema, Map<String, Object> userEntity) throws ConnectorException{
        String userId = "";
        try {
            List<Map<String, Object>> userRoles = null;
            List<Map<String, Object>> userRolesOrg = null;

            //lowers the case so we are all in the same case, then the keys are not a real concern
            Map<String, Object> userEntityToLower = new HashMap<String, Object>();
            for (Map.Entry<String, Object> entry : userEntity.entrySet()){
                // Keys are lowercased so every lookup below can use lowercase names. If two keys
                // differ only in case, only one survives, and which one depends on HashMap
                // iteration order.
                userEntityToLower.put(entry.getKey().toLowerCase(), entry.getValue());
            }

            ResourceObject userRO = getUserROFromSchema(userEntityToLower, schema);
            userId = userRO.getIdentity();

            // The user id is substituted into the <userid> placeholder after escaping for the HTTP
            // call. The same filter list is sent to both DAOs, so both queries are restricted to
            // this user.
            List<String> filters = Arrays.asList(new String( DFO_FILTER_EQ_USER_ID.replace("<userid>", DFOUTils.prepareStringForHTTPCall(userId, false)) ));
            LoggingUtil.trace(DFOUserRoleUtil.class, "Getting User Security Roles for: {0}", new Object[]{userId});
            // This gives null rather than an empty list when the query succeeds with no rows. A
            // failed query throws, and the catch below rewraps it.
            userRoles = callGetAllOnDAO(userRoleDAO, filters);
            LoggingUtil.trace(DFOUserRoleUtil.class, "Getting User Security Roles Organization for: {0}", new Object[]{userId});
            userRolesOrg = callGetAllOnDAO(userOrgRoleDAO, filters);

            processUserRoleData(userRO, userRoles, userRolesOrg);
            userRO.setDisplayName(Util.otos(userRO.get(schema.getDisplayAttribute())));
            userRO.put(DFO_USER_EMAIL, Util.otos(userEntityToLower.get("Alias".toLowerCase())));
            userRO.setAttribute("IIQDisabled", !Util.getBoolean(userEntityToLower, "Enabled".toLowerCase()));

            return userRO;
        } catch (Exception e) {
            // userId is still empty here if the failure happened before the identity was read from
            // the built object.
            throw new ConnectorException("Error occurred while building ResourceObject for User: " + userId
                    + ",  Error Message: " + e.getMessage());
        }
    }

    /**
     * This does the same as buildUserROWithRoleInfo, but the role and organization rows are
     * supplied by the caller instead of being fetched per user.
     */
    public static ResourceObject buildUserROWithCacheInfo(List<Map<String, Object>> userRoles,
                                                          List<Map<String, Object>> userRolesOrg,
                                                          Schema schema, Map<String, Object> userEntity) throws ConnectorException{
        String userId = "";
        try {
            //lowers the case so we are all in the same case, then the keys are not a real concern
            Map<String, Object> userEntityToLower = new HashMap<String, Object>();
            for (Map.Entry<String, Object> entry : userEntity.entrySet()){
                userEntityToLower.put(entry.getKey().toLowerCase(), entry.getValue());
            }

            ResourceObject userRO = getUserROFromSchema(userEntityToLower, schema);
            userId = userRO.getIdentity();

            processUserRoleData(userRO, userRoles, userRolesOrg);
            userRO.setDisplayName(Util.otos(userRO.get(schema.getDisplayAttribute())));
            userRO.put(DFO_USER_EMAIL, Util.otos(userEntityToLower.get("Alias".toLowerCase())));
            userRO.setAttribute("IIQDisabled", !Util.getBoolean(userEntityToLower, "Enabled".toLowerCase()));

            return userRO;
        } catch (Exception e) {
            throw new ConnectorException("Error occurred while building ResourceObject for User: " + userId
                    + ",  Error Message: " + e.getMessage());
        }
    }

    public static void processUserRoleData(ResourceObject userRO,
                                           List<Map<String, Object>> userRoles,
                                           List<Map<String, Object>> userRolesOrg) throws Exception {
        String userId = userRO.getIdentity();
            // Organization rows are only looked at when the user has role rows. Organization data
            // alone yields no role attributes.
            if (!Util.isEmpty(userRoles)) {
                LoggingUtil.trace(DFOUserRoleUtil.class, "Building manual role list for the user: {0}", new Object[]{userId});
                // The same two lists are scanned once per assignment mode. Each call keeps only
                // the role rows whose AssignmentMode matches.
                List<String> userManualRoles = getOrgRoleListForUser(userRoles, userRolesOrg, true);

                LoggingUtil.trace(DFOUserRoleUtil.class, "Building automatic role list for the user: {0}", new Object[]{userId});
                List<String> userAutomaticRoles = getOrgRoleListForUser(userRoles, userRolesOrg, false);

                // The attribute is set only when roles exist, so a user without roles has no
                // attribute rather than an empty list.
                if (!Util.isEmpty(userManualRoles)) {
                    LoggingUtil.trace(DFOUserRoleUtil.class, "Manual roles calculated for the User:{0} are {1} ", new Object[]{userId, userManualRoles});
                    userRO.put(DFO_USER_ORGANIZATION_ROLES_MANUAL, userManualRoles);
                }

                if (!Util.isEmpty(userAutomaticRoles)) {
                    LoggingUtil.trace(DFOUserRoleUtil.class, "Automatic roles calculated for the User:{0} are {1} ", new Object[]{userId, userAutomaticRoles});
                    userRO.put(DFO_USER_ORGANIZATION_ROLES_AUTO, userAutomaticRoles);
                }
            }
    }
    
    /**
     * The identity is read from the lowercase "userid" key. Schema attribute names are matched
     * against the lowercase keys, so the map passed in must already be lowercased.
     */
    public static ResourceObject getUserROFromSchema(Map<String, Object> userEntityToLower, Schema schema) throws ConnectorException {

        String userId = Util.otos(userEntityToLower.get("UserID".toLowerCase()));
        LoggingUtil.trace(DFOUserRoleUtil.class, "Building Resource object for: {0}", new Object[]{userId});

        ResourceObject userRO = new ResourceObject(userId, schema.getObjectType());
        for (AttributeDefinition attrDef: schema.getAttributes()){
            String key = attrDef.getName().toLowerCase();

            //skip attributes that are missing or null in the user data
            if (!userEntityToLower.containsKey(key) || null == userEntityToLower.get(key)) {
                continue;
            }

            Object value = userEntityToLower.get(key);
            if ("boolean".equals(attrDef.getType())) {
                userRO.put(attrDef.getName(), Util.otob(value));
            }
            else if ("date".equals(attrDef.getType())) {
                userRO.put(attrDef.getName(), Util.getDate(value));
            }
            else if ("string".equals(attrDef.getType())) {
                 String strValue = Util.otos(value);

                 // Empty strings are dropped just like nulls.
                 if (Util.isNotNullOrEmpty(strValue)) {
                     userRO.put(attrDef.getName(), strValue);
                 }
            } else {
                // Any other schema type is stored as-is, without conversion.
                userRO.put(attrDef.getName(), value);
            }
        }

        return userRO;
    }

    /**
     * Builds the role list of the user for the given assignment mode.
     * Manual roles: OrgId::RoleIdentifier, or ALL::RoleIdentifier when the role
     * has no organization at all.
     * Automatic roles: RoleName (on) OrgId, or RoleName (on) All LegalEntities
     * when the role has no organization at all.
     * Roles linked only to hierarchy or non legal entity organizations are skipped.
     * @param userRoles
     * @param userRoleOrgList
     * @param isManual
     * @return List of String
     */
    static List<String> getOrgRoleListForUser(List<Map<String, Object>> userRoles,
                                               List<Map<String, Object>> userRoleOrgList,
                                               boolean isManual) {
        List<String> userRolesList = new ArrayList<>();
        String assignmentMode = isManual ? DFO_ASSIGNMENT_MODE_MANUAL : DFO_ASSIGNMENT_MODE_AUTOMATIC;

        // filtering user role list based on assignment mode
        userRoles = userRoles.stream().filter(m -> !Util.isEmpty(m) &&
                        m.containsKey(DFO_ROLE_ASSIGNMENT_MODE) &&
                        assignmentMode.equalsIgnoreCase(Util.otos(m.get(DFO_ROLE_ASSIGNMENT_MODE)))
                ).collect(Collectors.toList());

        for(Map userRole: Util.safeIterable(userRoles)){
            String roleIdInIIQ = Util.otos(userRole.get("SecurityRoleIdentifier"));
            String roleName = Util.otos(userRole.get("SecurityRoleName"));
            List<String> orgList= null;
            List<String> hierarchyOrgIdList = null;
            // orgList holds only the legal entity organizations of this role. hierarchyOrgIdList
            // holds every organization linked to the role. The pair decides between three
            // outcomes: one entry per legal entity, a single "ALL" entry, or no entry.
            if (!Util.isEmpty(userRoleOrgList)) {
                // extracting the legal entity organizations linked to the same role id
                orgList = userRoleOrgList.stream().filter(m -> shouldFilter(m, roleIdInIIQ))
                        .map(m -> Util.otos(m.get("OrganizationId"))).collect(Collectors.toList());

                // extracting all organizations linked to the same role id
                hierarchyOrgIdList = userRoleOrgList.stream().filter(m->
                                 roleIdInIIQ.equalsIgnoreCase(Util.otos(m.get("SecurityRoleIdentifier")))
                ).map(m -> Util.otos(m.get("OrganizationId"))).collect(Collectors.toList());
            }
            // For example, role R1 named "Buyer" linked to legal entity O1 gives "O1::R1" in
            // manual mode and "Buyer (on) O1" in automatic mode. Duplicate organization rows
            // produce duplicate entries.
            if(!Util.isEmpty(orgList)){
                if(isManual){
                     userRolesList.addAll(orgList.stream().map(l -> l+ "::" + roleIdInIIQ).collect(Collectors.toList()));
                }else{
                    userRolesList.addAll(orgList.stream().map(
                            l -> roleName + " (on) " + l).collect(Collectors.toList()));
                }
            }
            // role without any organization applies to all legal entities
            else if(Util.isEmpty(hierarchyOrgIdList)){
                if(isManual){
                    userRolesList.add("ALL"+"::"+roleIdInIIQ);
                }else{
                    userRolesList.add(roleName + " (on) " + "All LegalEntities");
                }
            }else{
                LOGGER.debug(()-> "Role: "+roleName+" is only associated with OrganizationHierarchy and OrganizationType OperatingUnit. Skipping the the role assignment for the current User" );
            }
        }
        return userRolesList;
    }


    /**
     * Utility method which verifies whether the org role mapping is a legal entity
     * mapping of the given role that belongs in the user entitlements.
     * @param userRoleOrgEntry
     * @param securityRoleIdentifier
     * @return true if the entry belongs to the role, is a legal entity without hierarchy type
     *         and has no operating unit type other than None, false otherwise
     */
    static boolean shouldFilter(Map<String,Object> userRoleOrgEntry, String securityRoleIdentifier) {
        // A true result means the row is kept, not removed. For example, OrganizationType
        // "legalentity" with an empty HierarchyType and OperatingUnitType "NONE" passes, since all
        // comparisons ignore case. Any non-empty HierarchyType fails.
        boolean shouldFilter = false;
        if (!Util.isEmpty(userRoleOrgEntry) &&
                securityRoleIdentifier.equalsIgnoreCase(Util.otos(userRoleOrgEntry.get("SecurityRoleIdentifier")))) {
            //see if hierarchy or a particular org type/op type is returned
            String orgType = Util.otos(userRoleOrgEntry.get("OrganizationType"));
            String hrType = Util.otos(userRoleOrgEntry.get("HierarchyType"));
            String opuType = Util.otos(userRoleOrgEntry.get("OperatingUnitType"));
            if (Util.isNotNullOrEmpty(orgType) &&
                    "LegalEntity".equalsIgnoreCase(orgType) &&
                    (Util.isNullOrEmpty(hrType)) &&
                    ("None".equalsIgnoreCase(opuType) || Util.isNullOrEmpty(opuType))) {
                shouldFilter = true;
            }
        }
        return shouldFilter;
    }

    /**
     * This returns a new list copied from the result values, or null when the call succeeds with
     * no values. An unsuccessful call throws with the entity name and the error string.
     */
    public static List<Map<String, Object>> callGetAllOnDAO(DFOBaseDAO dao, List<String> filters) throws ConnectorException {
        List<Map<String, Object>> response = null;
        //Get the target system Data
        DFOTransferObject getAllSearchResult = dao.getAll(filters, null);

        if (getAllSearchResult.isSuccessful()) {
            if(!Util.isEmpty(getAllSearchResult.getValues())){
                response = new ArrayList<>();
                response.addAll(getAllSearchResult.getValues());
            }
        } else if (!getAllSearchResult.isSuccessful()) {
            StringBuilder errorStringBuilder = new StringBuilder();
            errorStringBuilder.append("Failed on getAll operation for: " +dao.getDataEntityName()).append(". Cause: ").append(getAllSearchResult.getErrorString());
            throw new ConnectorException(errorStringBuilder.toString());
        }

        return response;
    }

}
