/*
 * Aggregates system user accounts page by page and attaches each user's security role and
 * role-with-organization assignments, which it reads from two in-memory maps keyed by user id.
 * init fills both maps before paging starts. It loads every assignment row from two DAOs and
 * groups the rows per user, and it throws ConnectorException if either fetch is unsuccessful.
 * getNextPage then pulls pages from the user DAO and follows the next link kept in instance state
 * until a page has no link or no values. close empties both maps, so later lookups find nothing
 * unless init runs again.
 */
package branobex.connector.dfo.aggregation;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.ConnectorException;
import branobex.connector.dfo.DFOConstants;
import branobex.connector.dfo.DFOUTils;
import branobex.connector.dfo.DFOUserRoleUtil;
import branobex.connector.dfo.dataaccess.DFOSystemUsersDAO;
import branobex.connector.dfo.dataaccess.DFOUserRoleOrganizationDAO;
import branobex.connector.dfo.dataaccess.DFOUserSecurityRolesDAO;
import branobex.connector.dfo.model.DFOTransferObject;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class DFOCachedUserAggregator extends DFOAbstractAggregator {

  private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOCachedUserAggregator.class);
  private DFOUserRoleOrganizationDAO userRoleOrgDAO = null;
  private DFOUserSecurityRolesDAO userSecurityRoleDAO = null;
  private DFOSystemUsersDAO userDAO = null;

  /**
   * Together with aggregationStarted, this decides whether getNextPage fetches anything; it is
   * only true after a page arrived with a next link.
   */
  private boolean hasNextPage = false;
  /**
   * Starts empty, so the first fetch passes "" as the link and gets the first page; afterwards it
   * holds the link returned by the last non-empty page.
   */
  private String nextPageLink = "";
  private boolean aggregationStarted = false;
  private Schema schema = null;

  /**
   * Maps a user id to all of that user's assignment rows, e.g. rows {SecurityRoleId=53,
   * UserId=user1} and {SecurityRoleId=54, UserId=user1} end up as one two-element list under
   * "user1".
   */
  private final Map<String, ArrayList<Map<String, Object>>> USER_SECURITY_ROLES_CACHE = new HashMap<>();
  private final Map<String, ArrayList<Map<String, Object>>> USER_SECURITY_ROLES_ORG_CACHE = new HashMap<>();

  public DFOCachedUserAggregator(DFOUserRoleOrganizationDAO userRoleOrgDAO, DFOUserSecurityRolesDAO userSecurityRoleDAO, DFOSystemUsersDAO userDAO, Schema schema) {
    this.userRoleOrgDAO = userRoleOrgDAO;
    this.userSecurityRoleDAO = userSecurityRoleDAO;
    this.userDAO = userDAO;
    this.schema = schema;
  }

  /**
   * Pre-fetches the security role and security role with organization assignments of all users.
   */
  public void init() throws ConnectorException {
    LOGGER.debug(() -> "Instantiating Cached aggregator instance for account aggregation");
    initializeUserSecurityRoles();
    initilalizeUserSecurityOrganizationRoles();
  }
  
  void initializeUserSecurityRoles() throws ConnectorException {
    LOGGER.debug(() -> "Pre-fetching SecurityRoles for all the users");
    
    // Both null arguments mean the whole set is requested at once, with no paging, so memory grows
    // with the total number of assignments.
    DFOTransferObject securityUserRoleDTO = userSecurityRoleDAO.getAll(null, null);
    
    if (securityUserRoleDTO.isSuccessful()) {
      List<Map<String, Object>> allUsersSecurityOrgRoles = securityUserRoleDTO.getValues();
      
      for (Map<String, Object> securityOrgRole : Util.safeIterable(allUsersSecurityOrgRoles)) {
        /**
         * securityOrgRole will have information of each role assignmnet of each user
         * in below format
         * {OrganizationID=3, SecurityRoleId=53, UserId=user1}
         * 
         * Create key as userId and value as List<Map<String, Object>>
         * populate the cache info
         */
        
        String userId = Util.otos(securityOrgRole.get("UserId"));
        String key = userId;
        // The first row for an id starts a new list, and each later row with the same id is
        // appended to it, so the order within a list follows the DAO's result order.
        if (USER_SECURITY_ROLES_CACHE.containsKey(key) && !Util.isEmpty(USER_SECURITY_ROLES_CACHE.get(key))) {
          List<Map<String, Object>> userListForSecurityRole = USER_SECURITY_ROLES_CACHE.get(key);
          userListForSecurityRole.add(securityOrgRole);
        } else {
          ArrayList<Map<String, Object>> userListForSecurityRole = new ArrayList<>();
          userListForSecurityRole.add(securityOrgRole);
          USER_SECURITY_ROLES_CACHE.put(key, userListForSecurityRole);
        }
      }
      
    } else {
      // A failed load aborts init with the DAO's error text; because this load runs first, the
      // organization load is then never attempted.
      String errorString = securityUserRoleDTO.getErrorString();
      throw new ConnectorException(errorString);
    }
    
  }
  
  void initilalizeUserSecurityOrganizationRoles() throws ConnectorException {
    LOGGER.debug(() -> "Pre-fetching SecurityRole with organizations information for all the users");
    
    DFOTransferObject securityUserRoleOrgDTO = userRoleOrgDAO.getAll(null, null);
    
    if (securityUserRoleOrgDTO.isSuccessful()) {
      List<Map<String, Object>> allUsersSecurityOrgRoles = securityUserRoleOrgDTO.getValues();
      
      for (Map<String, Object> securityOrgRole : Util.safeIterable(allUsersSecurityOrgRoles)) {
        /**
         * securityOrgRole will have information of each role assignmnet of each user
         * in below format
         * {OrganizationID=3, SecurityRoleId=53, UserId=user1}
         * 
         * Create key as userId and value as List<Map<String, Object>>
         * populate the cache info
         */
        
        String userId = Util.otos(securityOrgRole.get("UserId"));
        String key = userId;
        // Groups the organization-bearing rows exactly as the plain role rows are grouped above,
        // but into the separate organization map.
        if (USER_SECURITY_ROLES_ORG_CACHE.containsKey(key) && !Util.isEmpty(USER_SECURITY_ROLES_ORG_CACHE.get(key))) {
          List<Map<String, Object>> userListForSecurityRole = USER_SECURITY_ROLES_ORG_CACHE.get(key);
          userListForSecurityRole.add(securityOrgRole);
        } else {
          ArrayList<Map<String, Object>> userListForSecurityRole = new ArrayList<>();
          userListForSecurityRole.add(securityOrgRole);
          USER_SECURITY_ROLES_ORG_CACHE.put(key, userListForSecurityRole);
        }
      }
      
    } else {
      String errorString = securityUserRoleOrgDTO.getErrorString();
      throw new ConnectorException(errorString);
    }
  
  }
  
  @Override
  public List<ResourceObject> getNextPage() throws ConnectorException {
    List<ResourceObject> resourceObjects = new ArrayList<ResourceObject>();

    // Trace: on the first call aggregationStarted is false, so a fetch happens. A page that
    // carries a link sets hasNextPage, and the next call fetches that link. A page without a link
    // clears it, so the following call lands here and returns an empty list. An empty list
    // therefore signals the end to the caller.
    if (aggregationStarted && !hasNextPage) {
      if (!hasNextPage) {
        LOGGER.info(() -> "Aggregation Completed for SystemUsers...");
      }
    } else {
      if (!aggregationStarted) {
        aggregationStarted = true;
        LOGGER.info(() -> "Starting aggregation. Making call to fetch the first page of SystemUsers...");
      }
      /*
       * here we fetch next page of results (second and subsequent calls to getnextpage will include a nextpagelink
       * as nextLinkOption)
       */
      DFOTransferObject nextPageTransferObject = userDAO.getNextPage(null, null, nextPageLink);
      // A successful page with values updates the paging state and builds users. An unsuccessful
      // fetch throws. A successful but empty page simply ends paging.
      if (nextPageTransferObject.isSuccessful() && !Util.isEmpty(nextPageTransferObject.getValues())) {
        /*
         * checking if nextLink is available
         */
        if (Util.isNotNullOrEmpty(nextPageTransferObject.getNextLink())) {
          hasNextPage = true;
          nextPageLink = nextPageTransferObject.getNextLink();
        } else {
          hasNextPage = false;
          nextPageLink = "";

          LOGGER.info(() -> "No more pages available for LegalEntites on the managed System");
        }

        for (Map<String, Object> userEntity : nextPageTransferObject.getValues()) {
          // Users lacking any attribute in SYSTEM_USER_REQUIRED_ATTRIBUTES are left out of the
          // page; the entity name and UserID are passed so the check can identify the record.
          if (DFOUTils.containsRequiredAttributes(userEntity, DFOConstants.SYSTEM_USER_REQUIRED_ATTRIBUTES, userDAO.getDataEntityName(),
              Util.otos(userEntity.get("UserID")))) {
            ResourceObject userAccountResourceObject = buildUserWithRoles(userEntity, schema);
            resourceObjects.add(userAccountResourceObject);
          }
        }

      } else {
        if (!nextPageTransferObject.isSuccessful()) {
          LOGGER.warn(() -> "Aggregator failed to get the next page for LegalEntities. Error Msg: " + nextPageTransferObject.getErrorString());
          // The DAO's error string becomes the exception message, and the paging state is left as
          // it was before this call.
          throw new ConnectorException(nextPageTransferObject.getErrorString());
        }

        if (Util.isEmpty(nextPageTransferObject.getValues())) {
          hasNextPage = false;
          nextPageLink = "";
          LOGGER.info(() -> "Empty values returned in response, no more data available");
        }
      }
    }

    /*
     * Remove potential null values from the list
     */
    if (!Util.isEmpty(resourceObjects)) {
      // Drops any null results from buildUserWithRoles so callers only receive built objects.
      resourceObjects = resourceObjects.stream().filter(ro -> null != ro).collect(Collectors.toList());
    }

    return resourceObjects;
  }

  ResourceObject buildUserWithRoles(Map<String, Object> userEntity, Schema schema) throws ConnectorException {

    // The lookup only succeeds if this "UserID" value, as a string, equals the "UserId" value the
    // assignment rows were grouped by during init.
    String userId = Util.otos(userEntity.get("UserID"));
    
    // A user with no rows in a map gets null here, and that null is handed on to the builder as
    // is.
    List<Map<String, Object>> userSecurityRoles = USER_SECURITY_ROLES_CACHE.get(userId);
    List<Map<String, Object>> userSecurityOrgRoles = USER_SECURITY_ROLES_ORG_CACHE.get(userId);
    
    ResourceObject builtObject = DFOUserRoleUtil.buildUserROWithCacheInfo(userSecurityRoles, userSecurityOrgRoles, schema, userEntity);
    
    return builtObject;
  }

  @Override
  public void close() throws ConnectorException {
    LOGGER.debug(() -> "Clearing the in-memory cache");
    // Both maps are instance fields, so clearing them releases the pre-fetched assignments held by
    // this aggregator.
    if (!Util.isEmpty(USER_SECURITY_ROLES_CACHE)) {
      USER_SECURITY_ROLES_CACHE.clear();
    }
    
    if (!Util.isEmpty(USER_SECURITY_ROLES_ORG_CACHE)) {
      USER_SECURITY_ROLES_ORG_CACHE.clear();
    }
    
    LOGGER.debug(() -> "Cached aggregation completed for accounts");
  }

}
