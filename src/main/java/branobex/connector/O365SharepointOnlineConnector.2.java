package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import branobex.connector.sharepointonline.sharepointauthentication.AccessTokenManager;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

/**
 * Custom Connector for office 365 sharepoint online
 *
 */
public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {


    private Set<String> _siteCollections;
    private String _accessToken;
    private boolean _isGetObject;
    private boolean _isPartitionRequired;
    ThreadPoolExecutor _threadPool;
    private static int _keepAliveTime;
    private boolean _isPartitionSupported;
    private ApplicationConfigurationDetails configDetails;
    private static ConnectorLogger _log;

    /**
     * Tests the connection by generating an access token when none is present yet.
     *
     * @throws ConnectorException when the access token cannot be generated
     */
    @Override
    public void testConfiguration() throws ConnectorException {
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        // A connection is attempted only when no token is held yet. With a token already cached,
        // this reports success without contacting the service.
        if(Util.isNullOrEmpty(_accessToken)) {
            initialise();
            generateAccessToken();
            _log.debug(() -> "Access token generated  Successfully");
            // The HTTP client is closed after the test, so later operations need initialise()
            // again.
            closeHttpClient();
        }

        _log.info(() -> "test Connection  Successful");
    }

    /**
     * Method to generate Access token
     *
     */
    public void generateAccessToken() throws ConnectorException {
        try {

            AccessTokenManager tm = AccessTokenManager.getAccessTokenManager(configDetails, this);
            _accessToken = tm.getAccessToken();
        }catch (Exception e) {
            _log.error(() -> "Access token Generation Failed "+ e.getMessage());
            // The original exception is kept as the cause.
            throw new ConnectorException( " Access token Generation Failed with exception "+ e.getMessage(), e);
        }
    }

    /**
     *
     * @return List<AttributeDefinition> of connector attributes
     */
    public List<AttributeDefinition> getDefaultAttributes() {

        List<AttributeDefinition> config = new ArrayList<>();

        config.add(
                new AttributeDefinition("pageSize", "string", "Number of entries to request per page from the SharePoint Online", false, "500"));
        return  config;

    }

    /**
     * Creates the Connector Iterator with all the filters mentioned
     *
     * @param objectType Schema object type
     * @param suggestedPartitionCount Number of partitions that the system would suggest (used in some cases)
     * @param filter Named filter to create a partition (used in some cases)
     * @param ops Partitioning Map
     * @return List of Partitions
     * @throws ConnectorException
     */
    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {

        if(_isPartitionSupported){
            List<Partition> partitions = new ArrayList<>();
            List<String> partitionsObject = new ArrayList<>();


            if ("account".equalsIgnoreCase(objectType)) {
                if (Util.isEmpty(Util.csvToList(getStringAttribute("userPartitions")))) {
                    // With no "userPartitions" configured, a built-in default list is used and
                    // saved to connector state, so later runs read it back from the attribute.
                    partitionsObject = Util.csvToList("A,B,C,D,E,F,G,H,I,K,L,M,N,O,P,Q,R,S,T,V,X,Y,Z,0,1,2,3,4,5,6,7,8,9,-,',_");
                    setConnectorState("userPartitions", "A,B,C,D,E,F,G,H,I,K,L,M,N,O,P,Q,R,S,T,V,X,Y,Z,0,1,2,3,4,5,6,7,8,9,-,',_");
                    saveConnectorState();
                } else {
                    partitionsObject = Util.csvToList(getStringAttribute("userPartitions"));
                }
                if (getBooleanAttribute("allSites")) {
                    // A failure to list sites here is only logged. The partitions are then built
                    // without a "SiteCollections" attribute.
                    try {
                        initialise();
                        generateAccessToken();
                        getAllSites();
                    } catch (ConnectorException exception){
                        _log.error(() -> "Failed to get all sites during partitioning phase. Each partition will now attempt to get this info during it's execution ", exception);
                    }
                }

                if (!Util.isEmpty(partitionsObject)) {
                    for (int i = 0; i < partitionsObject.size(); i++) {

                        // Build partition
                        Partition p = new Partition();
                        p.setName(getPartitionName(objectType, i, partitionsObject.get(i)));
                        p.setObjectType(objectType);
                        p.setAttribute("value", partitionsObject.get(i));
                        // The attribute is set only when sites are known, so iterateObjects may
                        // read null for it.
                        if(!Util.isEmpty(_siteCollections)) {
                            p.setAttribute("SiteCollections", _siteCollections);
                        }

                        // Add to list
                        partitions.add(p);
                    }
                }
            }

            _log.debug(() -> "Number of Partitions created : "+partitions.size());
            // Returns null rather than an empty list when nothing was built, for example for any
            // object type other than "account".
            return partitions.size() > 0 ? partitions : null;
        }
        else{
            // Partitioned aggregation is refused with an unchecked exception when partitioning is
            // not enabled.
            throw new UnsupportedOperationException("error_partition_aggregation_not_supported");
        }
    }

    /**
     * Defines the name of the Partition
     *
     * @param objectType Schema object type
     * @param currentPartition Current partition number
     * @param filter Named filter used to construct the partition
     * @return String partition name
     */
    private String getPartitionName(String objectType, int currentPartition, String filter) {
        // Numbering is 1-based: index 0 with filter "A" on "account" gives "ACCOUNT partition 1.
        // Filter = A".
        return objectType.toUpperCase() + " partition " + (currentPartition + 1) + ". Filter = " + filter;
    }

    /**
     * Iterate over a partition
     *
     * @param partition partition to iterate over
     * @return CloseableIterator over the objects of the partition
     * @throws ConnectorException thrown iterating over the partition
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {

        String partitionName = partition.getName();
        String objectType = partition.getObjectType();
        if(Util.isNullOrEmpty(objectType)) {
            throw new ConnectorException("objectType Not found for partition:" + partitionName);
        }

        String filter = (String) partition.getAttribute("value");
        // Overwrites any site list already held with the partition's value, which can be null.
        _siteCollections = (Set<String>) partition.getAttribute("SiteCollections");

        // Setup options
        Map<String, Object> ops = new HashMap<String, Object>();
        ops.put("partitionString", filter);
        _isPartitionRequired = true;
        return iterateObjects(objectType, null, ops);
    }

    /**
     * Retrieve a single object
     *
     * @param objectType Schema object type
     * @param identity Unique object identity
     * @param options Optional map
     * @return ResourceObject the object retrieved
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException {

        _log.debug(() -> "Get Object for  : " + objectType);
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opGetObject);
        ResourceObject ro = null;
        // The flag stays set only while this lookup runs. The finally block clears it even when
        // the lookup fails.
        _isGetObject = true;

        if (Util.isNullOrEmpty(identity))
            throw new ConnectorException("Identity cannot be null");
        // The token is generated once and then reused by later calls on this instance.
        if(Util.isNullOrEmpty(_accessToken)) {
            initialise();
            generateAccessToken();
        }

        try {
            if ("account".equalsIgnoreCase(objectType)) {
                // Create the Resource Object
                try {
                    ro = createThreadPool(identity);
                } catch (Exception e) {
                    // Any failure from the parallel lookup, checked or not, reaches the caller as
                    // a ConnectorException with the original cause.
                    throw new ConnectorException("Exception while creating ThreadPool " + e.getMessage(), e);
                }
            }else if ("group".equalsIgnoreCase(objectType)) {

                // Only the first returned entry becomes the group object.
                List<Object> list = getAllGroups(identity, configDetails.getPageSize(), 0);
                if (!Util.isEmpty(list)) {
                    Object obj = list.get(0);
                    ro = createGroupResourceObject(obj);
                }
            }
            if (null != ro) {
                String displayName = ro.getDisplayName();
                _log.debug(() ->  "Resource Object created with display Name " + displayName);
            }
            else {
                // throw the ObjectNotFound Exception
                _log.error(() -> "Object Not Found in Get Object : " + objectType + " : " + identity);
                // A null result for any object type, including an unhandled one, ends in
                // ObjectNotFoundException.
                throw new ObjectNotFoundException("Object Not found : " + objectType + " : " + identity);
            }
        } catch (ConnectorException e) {
            _log.error(() -> "Connector Exception from get object : " + objectType+e.getMessage(),e );
            throw e;
        }
        finally {
            _isGetObject = false;
        }

        // Return resource object
        return ro;
    }

    // Loads the user's properties from every site collection in parallel and consolidates them
    private ResourceObject createThreadPool(String identity) throws Exception  {
        ResourceObject ro = null;
        try {

            // The site list is resolved once and kept in the field, so later lookups on this
            // instance reuse it.
            if(Util.isEmpty(_siteCollections)) {
                if (configDetails.isAllSites()) {
                    _siteCollections = getAllSites();
                } else {
                    _siteCollections = new HashSet<>(configDetails.getIncludeSites());
                }
            }

            List<UserPropertiesLoader> userPropertiesLoader = new ArrayList<>();
            // One loader task is created per site collection. An empty site set gives no tasks and
            // an empty result set.
            for(String site : _siteCollections) {
                userPropertiesLoader.add(new UserPropertiesLoader(site, this, configDetails.getPageSize(), identity, null, configDetails));
            }
            if (_threadPool == null) {
                _log.debug(() -> "Thread Pool Initiated with PoolSize " + configDetails.getPoolSize());
                // Core and maximum sizes are equal and the queue is unbounded. Sites beyond the
                // pool size wait in the queue instead of being rejected.
                _threadPool = new ThreadPoolExecutor(
                        configDetails.getPoolSize(),
                        configDetails.getPoolSize(),
                        _keepAliveTime,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>());
            }

            // invokeAll blocks until every site task has finished.
            List<Future<SitesIterator>> futures = _threadPool.invokeAll(userPropertiesLoader);
            SitesIterator tempItr;
            Set<SitesIterator> iter = new HashSet<>();
            for (Future<SitesIterator> future : futures) {
                // If any site task threw, get() rethrows it wrapped. The whole lookup then fails
                // instead of skipping that site.
                tempItr = future.get();
                // Sites that returned no users are left out of consolidation.
                if (tempItr.allUsersMap != null && tempItr.allUsersMap.size() > 0) {
                    iter.add(tempItr);
                }
            }
            ro = finalConsolidatedUser(identity, iter);
        } catch(Exception e){
             _log.error(() -> "Exception in loadUserProperties for thread" + e.getMessage());
             throw e;
        } finally {
            // The pool is shut down and cleared after every lookup, whether it succeeds or fails.
            // The next call therefore builds a new pool.
            if (_threadPool != null){
                _threadPool.shutdown();
                _threadPool = null;
            }
        }
        return ro;
    }
}
