package branobex.connector.dfo.services;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.dfo.DAORegistry;
import branobex.connector.dfo.DFOUTils;
import branobex.connector.dfo.aggregation.DFOAbstractAggregator;
import branobex.connector.dfo.aggregation.DFOCachedUserAggregator;
import branobex.connector.dfo.aggregation.DFOIterator;
import branobex.connector.dfo.aggregation.DFOOrganizationRoleAggregator;
import branobex.connector.dfo.aggregation.DFOUserAggregator;
import branobex.connector.dfo.dataaccess.DFOBaseDAO;
import branobex.connector.dfo.dataaccess.DFOLegalEntityDAO;
import branobex.connector.dfo.dataaccess.DFOSecurityRoleDAO;
import branobex.connector.dfo.dataaccess.DFOSystemUsersDAO;
import branobex.connector.dfo.dataaccess.DFOUserRoleOrganizationDAO;
import branobex.connector.dfo.dataaccess.DFOUserSecurityRolesDAO;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.object.Schema;

/**
 * This class is a service class responsible for generating the Aggregator instances as required based on the objectType value.
 */
public class DFOAggregationService {
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOAggregationService.class);

    /**
     * This is the constructor
     */
    public DFOAggregationService() {
    }

    /**
     * This method will return the DFOIterator instance based on the objectType value.
     *
     * @param baseEnvironmentURL - This represents the environment URL for which the processing will be performed
     * @param pageSize - This is the page size value to be passed to the request.
     * @param tokenManager - This is the AccessTokenManager instance
     * @param ObjectType - This is the objectType value to be fetched from the system
     * @param schema - This is the schema definition, that needs to match the ObjectType value
     * @param options - This is the filters to be supplied from the aggregate method.
     * @return - the DFOIterator instance
     * @throws ConnectorException - in case of errors while accessing the service
     */
    public static DFOIterator getIterator(String baseEnvironmentURL,
                                          int pageSize,
                                          AccessTokenManager tokenManager,
                                          String ObjectType,
                                          Schema schema,
                                          Map<String, Object> options) throws ConnectorException {
        // This stays null unless one of the switch cases builds an aggregator.
        DFOIterator iterator = null;
        DFOAbstractAggregator aggregator = null;
        // Generate the common service provider instances which will be shared
        HttpRequestExecutor httpRequestExecutor = DFOUTils.getHttpExecutor(tokenManager);

        // Based on the objectType, call the respective method that will generate the required instance of Aggregator.
        switch(ObjectType) {
            case "account":
                aggregator = getDFOUserAggregator(baseEnvironmentURL, pageSize, tokenManager, schema,
                        httpRequestExecutor, options);
                break;
            case "group":
                aggregator = getDFOOrganizationRoleAggregator(baseEnvironmentURL,
                        pageSize, tokenManager, schema, httpRequestExecutor);
                break;
            // Unsupported object types are not rejected here. They leave the aggregator null, and
            // that null propagates to the return value.
            default:
                // Do nothing
        }

        // The iterator gets the same executor the DAOs were built with, so the paging requests and
        // the DAO requests share one token manager.
        if (null != aggregator) {
            iterator = new DFOIterator(schema, aggregator, httpRequestExecutor);
        }

        // This is null for any object type other than "account" or "group", so callers must check
        // for null before iterating.
        return iterator;
    }

    /**
     * This is the helper method to return the DFOOrganizationRoleAggregator instance.
     * @param baseEnvironmentURL - this is the environment URL for which processing needs to be perform
     * @param pageSize - this is the page size value to be used while fetching the data from Dynamics
     * @param tokenManager - this is the AccessTokenManager instance for the environment
     * @param schema - this is the schema definition
     * @param httpRequestExecutor - this is the HTTP common service to be shared by all the DAO implementations
     * @return - the DFOOrganizationRoleAggregator instance
     * @throws ConnectorException - in case of error while accessing the Dynamics REST service.
     */
    static DFOAbstractAggregator getDFOOrganizationRoleAggregator(String baseEnvironmentURL,
                                                                  int pageSize,
                                                                  AccessTokenManager tokenManager,
                                                                  Schema schema,
                                                                  HttpRequestExecutor httpRequestExecutor)
            throws ConnectorException {
        DFOOrganizationRoleAggregator aggregator;

        LOGGER.debug(()->"Preparing to create DFOOrganizationRoleAggregator instance...");
        LOGGER.debug(()->"Generating the DAO implementation for LegalEntity: DFOLegalEntityDAO");

        // ================= Get the required DAO implementation =================
        DFOLegalEntityDAO legalEntityDAO = (DFOLegalEntityDAO) DFOBaseDAO.getDAOImplementationByType(
                baseEnvironmentURL, httpRequestExecutor, pageSize, DAORegistry.DFO_LEGAL_ENTITY_DAO);
        LOGGER.debug(()->"Generating the DAO implementation for SecurityRole: DFOSecurityRoleDAO");
        // Both DAOs share the executor and pageSize, so a group aggregation pages legal entities
        // and security roles with the same size.
        DFOSecurityRoleDAO securityRoleDAO = (DFOSecurityRoleDAO) DFOBaseDAO.getDAOImplementationByType(
                baseEnvironmentURL, httpRequestExecutor, pageSize, DAORegistry.DFO_SECURITY_ROLE_DAO);

        // Generate the aggregator instance.
        aggregator = DFOOrganizationRoleAggregator.getInstance()
                .withLegalEntityDAO(legalEntityDAO)
                .withSecurityRoleDAO(securityRoleDAO)
                .withSchema(schema)
                .build();

        return aggregator;
    }

    /**
     * This is the helper method to return the DFOUserAggregator instance
     * @param baseEnvironmentURL - this is the environment URL for which processing needs to be perform
     * @param pageSize - this is the page size value to be used while fetching the data from Dynamics
     * @param tokenManager - this is the AccessTokenManager instance for the environment
     * @param schema - this is the schema definition
     * @param httpRequestExecutor - this is the HTTP common service to be shared by all the DAO implementations
     * @param options - This is the filters to be applied on user object type.
     * @return - the DFOUserAggregator instance
     * @throws ConnectorException - in case of error while accessing the Dynamics REST service.
     */
    static DFOAbstractAggregator getDFOUserAggregator(String baseEnvironmentURL, int pageSize,
                                                      AccessTokenManager tokenManager, Schema schema,
                                                      HttpRequestExecutor httpRequestExecutor,
                                                      Map<String, Object> options) throws ConnectorException {
        DFOAbstractAggregator aggregator;

        // The cached aggregator is the default. The non-cached one is chosen only when the option
        // is present and converts to true.
        boolean useNonCachedAggregator = false;
        // check if we need to perform non-cached aggregation
        if (!Util.isEmpty(options) && options.containsKey("performNonCacheAggregation")) {
            // The raw option value is converted with Util.otob rather than cast, so the option may
            // be supplied in a non-Boolean form.
            useNonCachedAggregator = Util.otob(options.get("performNonCacheAggregation"));
        }

        // ================= Get the required DAO implementation =================
        DFOUserRoleOrganizationDAO userRoleOrgDAO = (DFOUserRoleOrganizationDAO) DFOBaseDAO.getDAOImplementationByType(
                baseEnvironmentURL, httpRequestExecutor, pageSize, DAORegistry.DFO_USER_ROLE_ORG_DAO);
        // Each cast assumes the registry key maps to that DAO class. A mismatched registry entry
        // fails here with ClassCastException.
        DFOUserSecurityRolesDAO userSecurityRoleDAO = (DFOUserSecurityRolesDAO) DFOBaseDAO.getDAOImplementationByType(
                baseEnvironmentURL, httpRequestExecutor, pageSize, DAORegistry.DFO_USER_ROLE_DAO);
        DFOSystemUsersDAO userDAO = (DFOSystemUsersDAO) DFOBaseDAO.getDAOImplementationByType(
                baseEnvironmentURL, httpRequestExecutor, pageSize, DAORegistry.DFO_SYSTEM_USER_DAO);

        // Generate the right implementation of the Aggregator instance.
        if (useNonCachedAggregator) {
            LOGGER.debug(() -> "Preparing to create DFOAbstractAggregator instance: Non-cached");
            // The same three DAOs feed both aggregator variants, so switching variants does not
            // change what is fetched per page.
            aggregator = new DFOUserAggregator(userRoleOrgDAO, userSecurityRoleDAO, userDAO, schema);
        } else {
            LOGGER.debug(() -> "Preparing to create DFOAbstractAggregator instance: With cache");
            DFOCachedUserAggregator cacheAggregator = new DFOCachedUserAggregator(userRoleOrgDAO, userSecurityRoleDAO, userDAO, schema);
            // init() runs before the aggregator is handed out, so the caller receives an
            // initialized cached aggregator. The non-cached path has no such step.
            cacheAggregator.init();
            aggregator = cacheAggregator;
        }

        return aggregator;
    }
}
