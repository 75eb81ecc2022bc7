package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.services.AccountMembershipsService;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.connector.azuread.services.pim.PIMMembershipCache;
import branobex.object.Filter;
import branobex.object.Partition;

/**
 * Azure AD IIQService Connector
 */
public class AzureADConnector extends AbstractIQserviceConnector {

  // partition aggregation
  private boolean _partitionedAggregation;

  private static String DEFAULT_GROUP_FILTER;
  private static String MAILENABLED_GROUP_FILTER;
  private static String O365_GROUP_FILTER;

  boolean _first;
  boolean isManagedIdentityAggregation;
  boolean isSPNAggregation;
  boolean isUserAgg;
  boolean _managedIdentityFFEnabled;

  private String _objectType;

  //Schema Attributes(account + group) list
  private ArrayList<String> _schemaAttributes;

  boolean _removeMailEnabledSecurityGroup;
  private ConfigurationDetails configDetails;

  //maintain a threadpool for processing membership cache
  ThreadPoolExecutor threadPool;
  //minimum worker thread within the thread pool
  private int poolSize;
  //maximum worker thread in a pool
  private int maxPoolSize;
  //keep alive time for thread
  private static int _keepAliveTime;

  Map<String, Object> roleAssignmentsCache;

  private Map<String, branobex.object.ResourceObject> _objects;
  //Used to store all PIM Assigned membership details for users and groups
  Map<String, Map<String, List<String>>> pimMembershipCache;

  private static ConnectorLogger logger;

  /**
   * Builds a partition for additional account types (managed identities or SPN accounts).
   *
   * @param objectClass - aggregated object type.
   * @param partitionName - additional account type of the partition.
   * @param i - current partition number.
   * @param partitionCount - total number of partitions.
   * @param filter - Computed filter for partition.
   * @return Return new Partition Object.
   */
  private Partition getAdditionalAccountPartitionFor(String objectClass, String partitionName,
      int i, int partitionCount, Filter filter) {

   // An unrecognised partition name leaves this empty and sets neither partition flag below.
   String partitionNameSpecific="";
    if ("managedIdentityPartition".equalsIgnoreCase(partitionName)) {
      partitionNameSpecific = "Managed Identity Partition";
    } else if ("spnAccountPartition".equalsIgnoreCase(partitionName)) {
      partitionNameSpecific = "SPN Account Partition";
    }

    Partition partition = new Partition();
    partition.setName(getPartitionName(objectClass, i, partitionCount, partitionNameSpecific));
   partition.setObjectType(objectClass);
   // Set serialized filter to attribute
   partition.setAttribute("partitionFilter", filter);
   partition.setAttribute("value", null);

    if ("managedIdentityPartition".equalsIgnoreCase(partitionName)) {
      partition.setAttribute("isManagedIdentityPartition", true);
    } else if ("spnAccountPartition".equalsIgnoreCase(partitionName)) {
      partition.setAttribute("isSPNPartition", true);
    }
    return partition;
  }

  public void buildCacheForAzureEntitlements() {

    logger.info(() -> "Building membership cache for various entitlement objects for : " + getApplication().getName());

      // Caches are built only for non-partitioned aggregation; group aggregation needs only the
      // PIM cache.
      if ("account".equals(_objectType) && !_partitionedAggregation) {

        if (this.configDetails.isEnableAzureManagement() && this._schemaAttributes.contains("azureRoleAssignments")) {
          logger.info(() -> "Initiating Azure Role Assignment cache preparation");
          // An aggregation of SPN accounts alone builds role assignments only when the SPN RBAC
          // option is set; every other account aggregation builds them unconditionally.
          if (this.isSPNAggregation && !this.isUserAgg && !this.isManagedIdentityAggregation) {
            if (getBooleanAttribute("spnManageRBACRoles")) {
              prepareAzureMembershipCache();
            }
          } else {
            prepareAzureMembershipCache();
          }
        }


        // Channel memberships are cached only when users are being aggregated.
        if (this.configDetails.isEnableTeamGovernance() && this._schemaAttributes.contains("channels") && isUserAgg) {
            logger.info(() -> "Initiating channel membership cache preparation");
            collectChannelMembershipDetails();
        }

        if (this.isSPNAggregation && !this.isUserAgg && !this.isManagedIdentityAggregation) {
          if (getBooleanAttribute("spnManageAzureADPIM") || getBooleanAttribute("spnManageAzureADPIM")) {
            preparePIMMembershipCache();
          }
        } else {
          preparePIMMembershipCache();
        }
      }

      if ("group".equals(_objectType) && !_partitionedAggregation) {
        preparePIMMembershipCache();
      }

    logger.info(() -> "Building membership cache completed for various entitlement objects for : " + getApplication().getName());
  }


  /**
   * Get AD objects as a map string, resource objects
   *
   * Generate membership details on first iteration
   *
   * @return map
   * @throws Exception exception.
   */
  private Map<String, branobex.object.ResourceObject> getObjectsMap() throws Exception {

    logger.debug(() -> "Inside getObjectsMap");
    // The same map is cleared and refilled on each call, so callers must finish with the previous
    // batch first.
    _objects.clear();

    // Caches are built only on the first call, and skipped entirely while the managed identity
    // flag is enabled.
    if (this._first){
      if (!this._managedIdentityFFEnabled){
        buildCacheForAzureEntitlements();
      }
      this.getMap();
      // The flag is cleared only after getMap returns, so if getMap throws, the next call builds
      // the caches again.
      this._first = false;
      return _objects;
    }

    logger.debug(() -> "_first=false");
    this.getMap();
    return _objects;
  }

  /**
   * Prepare PIM Membership cache related to accounts and Groups
   */
  private void preparePIMMembershipCache() {

    // Both building and reading the PIM cache need PIM to be allowed and caching to be required.
    if (!(isPIMUseAllowed(this.configDetails) && shouldPIMMembershipBeCached())) {
      return;
    }

    logger.warn(() -> "Initiating pim membership cache preparation");

    if (this.threadPool == null) {
      logger.debug(() -> "Thread Pool Initiated with PoolSize " + this.poolSize);
      // The pool is created once and reused by later cache builds. Because its queue is unbounded,
      // extra tasks wait in the queue instead of growing the pool past poolSize.
      this.threadPool = new ThreadPoolExecutor(this.poolSize, this.maxPoolSize, _keepAliveTime, TimeUnit.SECONDS,
          new LinkedBlockingQueue<>());
    }

    PIMMembershipCache pimCache = new PIMMembershipCache(this, this._schemaAttributes, this.threadPool);
    // The configured PIM object list is passed only when present; otherwise null is passed.
    this.pimMembershipCache = pimCache.prepareMembershipMap(
        (getAttribute("pimAzureObjects")!=null)?(List) getAttribute("pimAzureObjects"):null);

  }

  /**
   * Provide the PIM membership details for particular accountID
   *
   * @return the PIM Membership Details as a Map
   */
  public Map<String, Map<String, List<String>>> getPIMMembershipCache() {
    if (!(isPIMUseAllowed(this.configDetails) && shouldPIMMembershipBeCached())) {
      return null;
    }
    // An empty cache is reported as null, the same as when PIM caching is turned off.
    return branobex.tools.Util.isEmpty(this.pimMembershipCache) ? null : this.pimMembershipCache;
  }

  private void prepareAzureMembershipCache() {
     try {
      AccountMembershipsService membershipService = AzureServiceFactory.getMembershipService(this);
       membershipService.prepareRoleAssignmentsCache();
       this.roleAssignmentsCache = membershipService.getRoleAssignmentsCache();

     } catch (Exception e) {
      // Failures are only logged, so the role assignment cache keeps its previous value, or null
      // if it was never built.
      logger.warn(() -> "Azure Membership Service creation failed : ", e);
     }
  }

  /**
   * Provide the Azure Role Assignment Details cache
   *
   * @return the Role Assignment Details a a Map
   */
  public Map<String, Object> getAzureRoleAssignmentCache() {
     // Callers get null unless Azure management is enabled, role assignments are in the schema and
     // the cache was built.
     if (!this.configDetails.isEnableAzureManagement() || !_schemaAttributes.contains("azureRoleAssignments")
      || roleAssignmentsCache == null) {
      return null;
     }
    return this.roleAssignmentsCache;
  }

  /**
   * Builds the group filter from the configured filter and the group settings.
   *
   * @param filter
   *            String, configured filter.
   * @return the filter to use for group aggregation.
   */
  private String prepareGroupFilter(String filter) {
    boolean isFilterConfigured = branobex.tools.Util.isNotNullOrEmpty(filter);
    String filterType = "DEFUALT";
    // final filter string
    String finalFilter;

    filterType = (this.configDetails.isManageO365Groups()) ? "O365ENALBED" : filterType;
    filterType = (this.configDetails.isSkipMailEnabledGroup() && !isFilterConfigured
        && this.configDetails.isManageO365Groups()) ? "SKIPMAILENABLEDWITHO365" : filterType;
    filterType = (this.configDetails.isSkipMailEnabledGroup() && isFilterConfigured
        && !this.configDetails.isManageO365Groups()) ? "SKIPMAILENABLED" : filterType;
    filterType = (this.configDetails.isAggregateAllGroups()) ? "FETCHALL" : filterType;

    // Later assignments above override earlier ones, so aggregating all groups wins over every
    // other setting; the skip-mail-enabled types apply only with no filter plus O365 groups, or a
    // filter without O365 groups; skip-mail-enabled in any other combination falls back to the
    // O365 or default type.
    switch (filterType) {
      case "O365ENALBED":
        finalFilter = "( "+ DEFAULT_GROUP_FILTER +" or "+O365_GROUP_FILTER +" ) "+
            (isFilterConfigured ? " and ( "+ filter +" ) " : "");
        break;
      case "FETCHALL":
         // Aggregating all groups uses the configured filter alone, or an empty filter when none
         // is configured.
         finalFilter = isFilterConfigured ? filter : "";
         break;
      case "SKIPMAILENABLEDWITHO365":
        finalFilter=O365_GROUP_FILTER+" or ( "+DEFAULT_GROUP_FILTER+" and "+ MAILENABLED_GROUP_FILTER+" )";
        // Only the two skip-mail-enabled types reset this flag; the other types leave it as it
        // was.
        this._removeMailEnabledSecurityGroup = false;
        break;
      case "SKIPMAILENABLED":
        finalFilter="( "+MAILENABLED_GROUP_FILTER+" and "+ DEFAULT_GROUP_FILTER+" ) and ( "+filter+" )";
        this._removeMailEnabledSecurityGroup = false;
        break;
      default:
        finalFilter = DEFAULT_GROUP_FILTER + (isFilterConfigured ? " and (" + filter + ")" : "");
        break;
    }

    logger.debug(() -> "prepareGroupFilter filter value :"+finalFilter);
    return finalFilter;
  }

}
