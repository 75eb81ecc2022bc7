package branobex.connector.dfo.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracing;
import connector.common.logging.Redact;
import connector.common.logging.Trace;
import connector.common.logging.TraceOption;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.dfo.DAORegistry;
import branobex.connector.dfo.DFOConstants;
import branobex.connector.dfo.DFOOrganizationRoleUtil;
import branobex.connector.dfo.DFOUTils;
import branobex.connector.dfo.DFOUserRoleUtil;
import branobex.connector.dfo.dataaccess.DFOBaseDAO;
import branobex.connector.dfo.dataaccess.DFOLegalEntityDAO;
import branobex.connector.dfo.dataaccess.DFOSecurityRoleDAO;
import branobex.connector.dfo.dataaccess.DFOSystemUsersDAO;
import branobex.connector.dfo.dataaccess.DFOUserRoleOrganizationDAO;
import branobex.connector.dfo.dataaccess.DFOUserSecurityRolesDAO;
import branobex.connector.dfo.model.DFOTransferObject;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Service class for getObject Operation of the Dynamics Finance & operations connector The object refers to either
 * User/Account or OrganizationRole where LegalEntity represents the Root dimension for a OrganizationRole.
 *
 * <br>
 * <br>
 *
 * A OrganizationRole consists of a SystemSecurityRole and a dimension in the hierarchy.
 *
 *
 */
@ConnectorTracing
public class DFOGetObjectService {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOGetObjectService.class);

    /**
     * getObject API of the DFO connector. The object refers to either User/Account or OrganizationRole where LegalEntity
     * represents the Root dimension for a OrganizationRole.
     *
     * <br>
     * <br>
     *
     * A OrganizationRole consists of a SystemSecurityRole and a dimension in the hierarchy.
     *
     * @param baseEnvironmentURL The baseURL of the Dynamics Finance & Operations Managed System
     * @param tokenManager The AccessTokenManager object for Authenticating with Dynamics using OAuth 2.0
     * @param ObjectType The type of Object whose information is being fetched
     * @param identity The ID of the object
     * @param schema The schema in this case holding the attributes
     * @param pageSize The size of the page in which records have to be fetched.
     * @return Resource Object containing information about the object
     * @throws ConnectorException Error Message and Exception
     */
    public static ResourceObject getObject(@Trace(TraceOption.ARGS) String baseEnvironmentURL, @Trace(TraceOption.ARGS) AccessTokenManager tokenManager,
            @Trace(TraceOption.ARGS) String ObjectType, @Redact @Trace(TraceOption.ARGS) String identity,
            @Trace(TraceOption.ARGS) Schema schema, @Trace(TraceOption.ARGS) int pageSize) throws ConnectorException
    {
        ResourceObject nativeObject = null;

        HttpRequestExecutor httpExecutor = DFOUTils.getHttpExecutor(tokenManager);

        try {
            // An unmatched ObjectType leaves nativeObject null, so callers get null rather than an
            // exception. A null ObjectType makes the switch throw NullPointerException, and the
            // finally block still closes the executor.
            switch (ObjectType) {
                case "account":
                    nativeObject = getUserObject(baseEnvironmentURL, identity, schema, pageSize, httpExecutor);
                    break;
                case "group":
                    nativeObject = getOrganizationRoleObject(baseEnvironmentURL, identity, schema, httpExecutor);
                    break;
            }
        }
        finally
        {
            // Closing in finally releases the executor even when a lookup throws. The executor is
            // created before the try, so a failure in getHttpExecutor leaves nothing to close
            // here.
            if(null!=httpExecutor)
            {
                httpExecutor.close();
                LOGGER.debug(()->"Successfully closed the HTTP executor object used for communication");
            }
        }

        return nativeObject;
    }

    /**
     * Fetches the user information from Dynamics. Called in getObject(). Retrieves the role information for a user and makes
     * a consolidated ResourceObject for a User.
     *
     * Refer to DFOUserRoleUtil for more details on consolidation of User info.
     *
     * @param baseEnvironmentURL The baseURL of the Dynamics Finance & Operations Managed System
     * @param identity The ID of the object
     * @param schema The schema in this case holding the attributes
     * @param pageSize The size of the page in which records have to be fetched.
     * @param httpExecutor Object for communication with Managed System
     * @return Consolidated Resource Object containing information about the user
     * @throws ConnectorException Error Message and Exception
     */
    static ResourceObject getUserObject(String baseEnvironmentURL, String identity, Schema schema, int pageSize, HttpRequestExecutor httpExecutor) throws ConnectorException
    {
        LOGGER.info(()->"Starting getObject for User: "+identity);

        ResourceObject nativeObject = null;

        DFOUserSecurityRolesDAO userSecurityRolesDAO = (DFOUserSecurityRolesDAO) DFOBaseDAO.getDAOImplementationByType(baseEnvironmentURL, httpExecutor, pageSize, DAORegistry.DFO_USER_ROLE_DAO);
        DFOUserRoleOrganizationDAO userRoleOrganizationDAO = (DFOUserRoleOrganizationDAO) DFOBaseDAO.getDAOImplementationByType(baseEnvironmentURL, httpExecutor, pageSize, DAORegistry.DFO_USER_ROLE_ORG_DAO);
        // The system-user lookup is by single id and uses a page size of 1. The two role DAOs keep
        // the caller's pageSize because a user's role records are read through them when building
        // the object.
        DFOSystemUsersDAO systemUsersDAO = (DFOSystemUsersDAO) DFOBaseDAO.getDAOImplementationByType(baseEnvironmentURL, httpExecutor, 1, DAORegistry.DFO_SYSTEM_USER_DAO);

        // All three DAOs are required. If any is null the method fails with an exception rather
        // than returning a partial user.
        if(null!=systemUsersDAO && null!=userSecurityRolesDAO && null!=userRoleOrganizationDAO)
        {
            DFOTransferObject userDetailsResponse = systemUsersDAO.getById(identity);

            // Only missing required attributes make this return false. The method then returns
            // null instead of throwing. Failed, empty or ambiguous searches throw inside the
            // validation.
            if(validateGetObjectSearch(userDetailsResponse, systemUsersDAO.getDataEntityName(), identity,
                    DFOConstants.SYSTEM_USER_REQUIRED_ATTRIBUTES)) {
                // This is safe only because the validation above has guaranteed exactly one value.
                Map<String, Object> user = userDetailsResponse.getValues().get(0);

                nativeObject = DFOUserRoleUtil.buildUserROWithRoleInfo(userSecurityRolesDAO, userRoleOrganizationDAO, schema, user);
            }
        }
        else
        {
            throw new ConnectorException("FATAL :: Connector failed to instantiate internal DAO layer. Cannot proceed");
        }

        return nativeObject;
    }

    /**
     * Fetches the organizationRole information from Dynamics. Called in getObject(). Retrieves the Root dimension information
     * and the corresponding SystemRole information and constructs the OrganizationRole ResourceObject.
     *
     * Refer to DFOOrganizationRoleUtil for details on how OrganizationRole ResourceObject is constructed.
     *
     * @param baseEnvironmentURL The baseURL of the Dynamics Finance & Operations Managed System
     * @param identity The ID of the object
     * @param schema The schema in this case holding the attributes
     * @param httpExecutor Object for communication with Managed System
     * @return Consolidated Resource Object containing information about the OrganizationRole
     * @throws ConnectorException Error Message and Exception
     */
    static ResourceObject getOrganizationRoleObject(String baseEnvironmentURL, String identity, Schema schema, HttpRequestExecutor httpExecutor) throws ConnectorException
    {
        LOGGER.info(()->"Starting getObject for OrganizationRole : "+identity);

        ResourceObject organizationRoleObj = null;

        String legalEntityID = "";
        String securityRoleIdentifier = "";

        // The identity must split into at least two parts: legal entity first, security role
        // second. Otherwise reading index 1 throws ArrayIndexOutOfBoundsException.
        String[] legalEntitySecurityRoleIdSplit = DFOUTils.getOrganizationRoleIdSplit(identity);
        legalEntityID = legalEntitySecurityRoleIdSplit[0];
        securityRoleIdentifier = legalEntitySecurityRoleIdSplit[1];

        // These copies exist because lambdas may capture only effectively final locals, and both
        // originals are assigned twice.
        final String loggingSRI = securityRoleIdentifier;
        final String loggingLEI = legalEntityID;
        LOGGER.debug(()->"SecurityRoleIdentifier: "+loggingSRI+", LegalEntityId: "+loggingLEI);

        DFOLegalEntityDAO legalEntityDAO = (DFOLegalEntityDAO) DFOBaseDAO.getDAOImplementationByType(baseEnvironmentURL, httpExecutor, 1, DAORegistry.DFO_LEGAL_ENTITY_DAO);
        DFOSecurityRoleDAO securityRoleDAO = (DFOSecurityRoleDAO) DFOBaseDAO.getDAOImplementationByType(baseEnvironmentURL, httpExecutor, 1, DAORegistry.DFO_SECURITY_ROLE_DAO);

        if(null != legalEntityDAO && null != securityRoleDAO)
        {
            LOGGER.debug(()->"Searching the LegalEntity: "+loggingLEI);
            DFOTransferObject legalEntityResponse = null;
            // "ALL" is matched case-insensitively and needs no remote call. The synthetic entry
            // still goes through the same validation below, so it must carry
            // LEGAL_ENTITY_REQUIRED_ATTRIBUTES or no role object is built.
            if ("ALL".equalsIgnoreCase(legalEntityID))
            {
                legalEntityResponse = DFOTransferObject.buildTransferObjectFromResponse(null, 200, true);
                legalEntityResponse.addValue(getLegalEntityWithAllID());
            }
            else
            {
                legalEntityResponse = legalEntityDAO.getById(legalEntityID);
            }

            if (validateGetObjectSearch(legalEntityResponse, legalEntityDAO.getDataEntityName(), legalEntityID,
                    DFOConstants.LEGAL_ENTITY_REQUIRED_ATTRIBUTES))
            {
                LOGGER.debug(()->"Searching the SecurityRole: "+loggingSRI);
                // The security role is fetched only after the legal entity validates, so a bad
                // legal entity costs no second request.
                DFOTransferObject securityRoleResponse = securityRoleDAO.getById(securityRoleIdentifier);

                if (validateGetObjectSearch(securityRoleResponse, securityRoleDAO.getDataEntityName(), securityRoleIdentifier,
                        DFOConstants.SECURITY_ROLE_REQUIRED_ATTRIBUTES)) {
                    // Both get(0) calls depend on each response having passed validation with
                    // exactly one value.
                    Map<String, Object> legalEntity = legalEntityResponse.getValues().get(0);
                    Map<String, Object> securityRole = securityRoleResponse.getValues().get(0);
                    organizationRoleObj = DFOOrganizationRoleUtil.buildOrganizationRoleRO(legalEntity, securityRole, schema);
                }
            }
        }
        else
        {
            throw new ConnectorException("FATAL :: Connector failed to instantiate internal DAO classes. Cannot proceed");
        }

        return  organizationRoleObj;
    }

    /**
     * ALL legal entity ID is a special keyword used to search for all legal entities.
     * This map maintains the information about ALL which contains the LegalEntityId and the name
     *
     * @return Map representing the legal entity with All
     */
    static Map<String, Object> getLegalEntityWithAllID()
    {
        // A new map is built on every call, so callers may change it without affecting other
        // calls. Its LegalEntityId repeats the same "ALL" keyword that triggers this path.
        Map<String, Object> allLegalEntity = new HashMap<>();

        allLegalEntity.put("LegalEntityId", "ALL");
        allLegalEntity.put("Name", "All LegalEntities");

        return allLegalEntity;
    }

    /**
     * Method to validate if the search response by the Managed System is valid or
     * not. Validates if all the required attributes exist in the response
     *
     * @param searchResult The Transfer Object containing the result of the search
     * @param entityName The name of the searched data entity
     * @param entityId The Identifier of the Entity who's getObject API is called
     * @param requiredAttributes the required attributes that the response should contain
     * @return true if search is valid, exception raised if invalid
     * @throws ConnectorException Error Message in case of an exception
     */
    static boolean validateGetObjectSearch(@Trace(TraceOption.ARGS) DFOTransferObject searchResult,
                                           @Trace(TraceOption.ARGS) String entityName, @Redact @Trace(TraceOption.ARGS) String entityId,
                                           @Trace(TraceOption.ARGS) List<String> requiredAttributes) throws ConnectorException
    {
        boolean isvalid = false;

        LOGGER.debug(()->"Validating the search response for "+ entityName +" with id: "+
                entityId);

        // The checks run in a fixed order: the transport or status failure first, then an empty
        // result, then more than one result, and the attribute check last. Only the last check can
        // return false. Every earlier failure throws.
        if (!searchResult.isSuccessful())
        {
            String errorString = searchResult.getErrorString();

            errorString = "Error Occurred while searching " + entityName + " with Id: " + entityId +
                    ", Error Msg: " + errorString;
            throw new ConnectorException(errorString);
        }

        if (Util.isEmpty(searchResult.getValues()))
        {
            throw new ConnectorException("Managed System failed to return " + entityName + " with Id: " + entityId);
        }

        // An id that matches several records is rejected outright instead of picking the first
        // one.
        if (searchResult.getValues().size() > 1)
        {
            throw new ConnectorException("More than 1 result returned by Managed System for " +
                    entityName + " Id: " + entityId);
        }

        Map<String, Object> entityMap = searchResult.getValues().get(0);
        // The result of this attribute check is the method's only path to returning false. Callers
        // treat false as "return null", not as an error.
        isvalid = DFOUTils.containsRequiredAttributes(entityMap, requiredAttributes, entityName, entityId);
        if (isvalid)
        {
            LOGGER.debug(()->"Search response for " + entityName + " with id: "+ entityId+ " is valid");
        }

        return isvalid;
    }

}
