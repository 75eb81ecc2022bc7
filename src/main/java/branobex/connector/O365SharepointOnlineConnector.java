/*
 * Connects to SharePoint Online over its REST API to read accounts and groups from many site
 * collections and to provision group memberships and groups. initialise copies the application's
 * settings into configDetails, and generateAccessToken fetches the bearer token that every REST
 * call reads from _accessToken, so both run before any read or write. Aggregation builds a
 * SiteCollectionsIterator that keeps one SitesIterator per site (filled in parallel by
 * UserPropertiesLoader tasks) or one GroupIterator per site, and merges the per-site user pages
 * into one account per login name. Provisioning walks the plan's requests, runs optional before
 * and after scripts through an RPC service, and turns each request into POST calls. Instance flags
 * such as _isGetObject, _isCreateOperation and _isDeleteGrpOP switch URL shapes and flow inside
 * shared helpers, and _siteCollections is shared by partitioning, aggregation, getObject and
 * create.
 */
package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import branobex.connector.sharepointonline.SharePointOnlineConstants;
import branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails;
import branobex.object.Application;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import branobex.connector.sharepointonline.sharepointauthentication.AccessTokenManager;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import connector.common.JsonUtil;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.tools.Message;
import java.util.Random;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import java.net.HttpURLConnection;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.TreeMap;
import connector.common.logging.ConnectorTracingAspect;
import org.aspectj.runtime.internal.Conversions;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {
	/**
	 * Shared logger for the connector and its inner classes, assigned in the static block further
	 * down; every method logs through lambdas, so message text is only built when the logger asks
	 * for it.
	 */
	private static ConnectorLogger _log;
	/**
	 * Pool for parallel per-site user loading. createThreadPool and
	 * SiteCollectionsIterator.threadPoolExecutor each create it when null and shut it down and set
	 * it back to null in finally, so every batch of tasks runs on a fresh pool and no pool is held
	 * between calls.
	 */
	ThreadPoolExecutor _threadPool;
	/* Retryable responses */
	private static Set<Integer> RETRYABLE_RESPONSE_CODE = new HashSet<Integer>(Arrays.asList(503, 408, 502, 504, 500, 429));
	/**
	 * Keep-alive in seconds passed to both ThreadPoolExecutor constructions in this class.
	 */
	private static int _keepAliveTime = 60;

	/* Sharepoint site Collection, return from connector */
	private Set<String> _siteCollections;
	/* Access token */
	private String _accessToken;
	/**
	 * Holds every setting read by initialise. The same object is handed to iterators, collectors
	 * and loaders, and initialise only calls setters on it, so a later initialise (for example
	 * after a 401) updates what all of them see.
	 */
	private ApplicationConfigurationDetails configDetails;
	/* httpAdapter variable for implementing wrapper */
	private ApacheHttpWrapperAdapter httpAdapter;
	/* variable for identifying getObject is called */
	private boolean _isGetObject;
	/* variable for identifying PARTITIONING_PARAMETERS provided */
	private boolean _isPartitionRequired;
	/* variable for identifying create call-happened */
	private boolean _isCreateOperation;
	/* variable for identifying create call-success */
	private boolean _isCreateOpSuccess;
	/* variable for identifying delete call-for group-success */
	private boolean _isDeleteGrpOP = false;
	/* variable for identifying stop iteration on graph api call */
	private boolean _stopIteration;
	/* variable identify partition support for group Operation */
	private boolean _isPartitionSupported;
	/* UTF-8 charset name */
	private static final String UTF8 = "UTF-8";

	/* variable for list of retryable errors configured */
	private static List<String> _retryableErrorsOnAgg = null;

	/**
	 * Only sets starting values; nothing is read from the application until initialise runs, which
	 * testConfiguration, getObject, iterateObjects and provision call when they need it.
	 */
	public O365SharepointOnlineConnector(Application app) {
		super(app);
		_siteCollections = new HashSet<String>();
		_isGetObject = false;
		_isPartitionRequired = false;
		_isCreateOperation = false;
		_isCreateOpSuccess = false;
		_isDeleteGrpOP = false;
		_stopIteration = false;
		this._threadPool = null;
		// Partitioned aggregation is on by default; getIteratorPartitions throws
		// UnsupportedOperationException when this flag is false.
		this._isPartitionSupported = true;
		/* application variables initialization for IQservice */
		configDetails = new ApplicationConfigurationDetails();
		/* httpadapter initialization */
		httpAdapter = null;

	}

	/**
	 * Lazily creates the adapter used by the POST calls and by the hasNext checks, and returns the
	 * same instance afterwards; closeHttpClient closes it but does not clear the field.
	 */
	private ApacheHttpWrapperAdapter getHttpAdapter() {
		httpAdapter = (httpAdapter != null) ? httpAdapter : new ApacheHttpWrapperAdapter();
		return httpAdapter;
	}

	/**
	 * Copies application attributes into configDetails, using a default wherever a numeric setting
	 * reads as 0, and rebuilds the static retryable error list. getUsers and getAllGroups call it
	 * again before re-authenticating on a 401, so it must stay repeatable: each setter overwrites
	 * the earlier value. A GeneralException from any attribute read is logged and rethrown as
	 * InvalidConfigurationException.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void initialise() throws ConnectorException {
		_log.debug(() -> {
			return "initializing application variables";
		});
		/* IQservice OAuth */
		try {
			// client_Id and sharepoint_Domain are read through getRequiredStringAttribute; all
			// other settings below may be absent.
			configDetails.setClientID(getRequiredStringAttribute("client_Id"));
			configDetails.setClientSecret(getStringAttribute("client_Secret"));
			String grantType = getStringAttribute("grantType");
			_log.debug(() -> {
				return "Selected grant type " + grantType;
			});
			// An empty grantType leaves whatever configDetails already holds, whereas the other
			// string settings are overwritten even when empty.
			if (Util.isNotNullOrEmpty(grantType)) {
				configDetails.setGrantType(grantType);
			}
			configDetails.setSharepointDomain(getRequiredStringAttribute("sharepoint_Domain"));
			configDetails.setAllSites(getBooleanAttribute("allSites"));
			configDetails.setIncludeSites((ArrayList) getListAttribute("siteInclusionList"));
			configDetails.setExcludeSites((ArrayList) getListAttribute("siteExclusionList"));
			configDetails.setRefreshToken(getStringAttribute("refresh_token"));
			configDetails.setCertificate(getStringAttribute("clientCertificate"));
			configDetails.setPrivateKey(getStringAttribute("private_key"));
			configDetails.setPrivateKeyPassword(getStringAttribute("privateKeyPassword"));
			configDetails.setAuthURL(getStringAttribute("authURL"));
			configDetails.setSamlRequest(getStringAttribute("samlRequestBody"));
			configDetails.setUsername(getStringAttribute("username"));
			configDetails.setPassword(getStringAttribute("password"));
			// When userExclusionList parses to an empty list, the default list from
			// SharePointOnlineConstants is used instead; populateUserMap later drops every user
			// whose LoginName or Title contains any entry of the list.
			configDetails.setUserExclusionList(
					Util.isEmpty(Util.csvToList(getStringAttribute("userExclusionList")))
							? SharePointOnlineConstants.userList
							: Util.csvToList(getStringAttribute("userExclusionList")));
			// Yields the attribute's own value, true or false. When true, getUsers also asks for
			// PrincipalType 4 entries and populateUserMap marks those IsDomainGroup.
			configDetails.setDomainGroups(getBooleanAttribute("domainGroups")
					? getBooleanAttribute("domainGroups")
					: false);
			// rowLimit is the number of search rows each AllSiteCollector asks for; 0 means 450.
			// With the default pool of 5 collectors, one round of getAllSites covers start rows 0
			// through 2249.
			configDetails.setRowLimit((0 == getIntAttribute("rowLimit"))
					? 450
					: getIntAttribute("rowLimit"));
			// pageSize drives the $top and $skip paging of users and groups; 0 means 500, matching
			// the default declared in getDefaultAttributes.
			configDetails.setPageSize((0 == getIntAttribute("pageSize"))
					? 500
					: getIntAttribute("pageSize"));
			// maxThreads sizes both the getAllSites pool and the per-site loader pools; 0 means 5.
			// A set value must be positive, because the pool constructors reject zero or negative
			// sizes.
			configDetails.setPoolSize((0 == getIntAttribute("maxThreads"))
					? 5
					: getIntAttribute("maxThreads"));
			// An empty siteCollectionFilter becomes the search text contentclass:STS_site;
			// AllSiteCollector puts the filter into querytext with spaces changed to %20.
			configDetails
					.setSiteCollectionFilter(Util.isEmpty(getStringAttribute("siteCollectionFilter"))
							? "contentclass:STS_site"
							: getStringAttribute("siteCollectionFilter"));
			// queryTimeout is sent as the timeout parameter of each site search; 0 means 30000.
			configDetails
					.setQueryTimeout((0 == getIntAttribute("queryTimeout"))
							? 30000
							: getIntAttribute("queryTimeout"));
			// maxRetryCount bounds the repeats in processReadRequest; 0 means 5, so a request is
			// sent at most six times by default.
			configDetails
					.setMaxRetryCount((0 == getIntAttribute("maxRetryCount"))
							? 5
							: getIntAttribute("maxRetryCount"));
			configDetails.setTokenEndpoint(getStringAttribute("tokenEndpoint"));

			/* Retryable error messages to be used in connector */
			_retryableErrorsOnAgg = getConnectorRetryableErrors();
			_log.debug(() -> {
				return "Configured Retryable Errors " + _retryableErrorsOnAgg.toString();
			});

			// Runs after the include and exclude lists are set, so literal "null" strings and null
			// entries never reach the code that treats list entries as site URLs.
			listCleanUp();

		} catch (GeneralException ge) {
			_log.error(() -> {
				return "General Exception while initializing Application attributes : " + ge.getMessage();
			});
			throw new InvalidConfigurationException(
					"General Exception while initializing Application attributes : " + ge.getMessage(), ge);
		}
	}

	/*
	 * Checks whether the error message contains one of the configured retryable errors
	 */
	public static boolean isRetryableErrorMessage(String errorMessage) {
		// Matches case-insensitively by substring: "Read Timed Out after 30s" matches the built-in
		// phrase "read timed out". Null or empty input returns false, and so does any input before
		// initialise has built the list.
		boolean isRetryableErrorMessage = false;
		if (Util.isNotNullOrEmpty(errorMessage)) {
			if (Util.isEmpty(_retryableErrorsOnAgg)) {
				isRetryableErrorMessage = false;
			} else {
				errorMessage = errorMessage.toLowerCase();
				for (String message : _retryableErrorsOnAgg) {
					if (errorMessage.contains(message.toLowerCase())) {
						isRetryableErrorMessage = true;
						String finalMessage = message;
						_log.info(() -> {
							return "Found retryable error message : " + finalMessage;
						});
						break;
					}
				}
			}
		}
		return isRetryableErrorMessage;
	}

/*
	 * Method to configure retryable errors list on Agg as given on SP
	 */
	private List<String> getConnectorRetryableErrors() {
		// Entries configured in retryableErrorsOnAgg come first and six built-in phrases are
		// appended after them, so the list returned is never empty.
		List errorMsgList = new ArrayList<>();

		if (getListAttribute("retryableErrorsOnAgg") != null) {
			errorMsgList = getListAttribute("retryableErrorsOnAgg");
		}
		// Splitting on commas yields six phrases, none of which contains a comma; since
		// isRetryableErrorMessage lowercases both sides, the capitals in these phrases do not
		// affect matching.
		errorMsgList.addAll(Arrays.asList("system is running low on resources,An unknown error occurred,temporary issue,read timed out,connection reset,SocketTimeoutException".split(",")));

		return errorMsgList;
	}

	/*
	 * Cleans up list elements if found null
	 */
	public void listCleanUp() {
		// removeAll drops every occurrence of both entries, so an include list of [siteA, null,
		// "null"] becomes [siteA]; an empty or absent list is left alone.
		List<String> toRemove = new ArrayList<String>();
		toRemove.add("null");
		toRemove.add(null);
		if (!Util.isEmpty(configDetails.getIncludeSites())) {
			configDetails.getIncludeSites().removeAll(toRemove);
		}
		if (!Util.isEmpty(configDetails.getExcludeSites())) {
			configDetails.getExcludeSites().removeAll(toRemove);
		}
	}

	
	static {
		// Runs when the class is initialised, before any instance exists, so constructors, static
		// methods and inner classes can all log.
		_log = ConnectorLogger.getLogger(O365SharepointOnlineConnector.class);
	}

    /**
     * Tests the connection by generating an access token when none is present yet.
     *
     * @throws ConnectorException when the access token cannot be generated
     */
    @Override
    public void testConfiguration() throws ConnectorException {
        // The logging context is set first so that messages from initialise and token generation
        // carry the application name, type and operation.
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        // When a token is already held the test succeeds without contacting the service; otherwise
        // configuration and token generation both have to succeed.
        if(Util.isNullOrEmpty(_accessToken)) {
            initialise();
            generateAccessToken();
            _log.debug(() -> "Access token generated  Successfully");
            // The shared POST adapter is closed once the token has been obtained, since the test
            // makes no further calls.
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

            // getAccessTokenManager receives configDetails and this connector. Any failure,
            // checked or unchecked, is wrapped in a ConnectorException, and _accessToken keeps its
            // earlier value because the assignment is never reached.
            AccessTokenManager tm = AccessTokenManager.getAccessTokenManager(configDetails, this);
            _accessToken = tm.getAccessToken();
        }catch (Exception e) {
            _log.error(() -> "Access token Generation Failed "+ e.getMessage());
            throw new ConnectorException( " Access token Generation Failed with exception "+ e.getMessage(), e);
        }
    }

    /**
     *
     * @return List<AttributeDefinition> of connector attributes
     */
    public List<AttributeDefinition> getDefaultAttributes() {

        // Declares only pageSize, with the same default of 500 that initialise falls back to when
        // pageSize reads as 0.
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

        // Only account partitions are built; for any other object type the list stays empty and
        // null is returned. Each partition carries its LoginName prefix under "value" and, when
        // sites were listed here, the site set under "SiteCollections", both of which
        // iterateObjects(Partition) reads back.
        if(_isPartitionSupported){
            List<Partition> partitions = new ArrayList<>();
            List<String> partitionsObject = new ArrayList<>();


            if ("account".equalsIgnoreCase(objectType)) {
                // With no userPartitions configured, the default prefixes (letters A to Z, digits
                // 0 to 9 and the symbols -, ' and _) are used and also saved as connector state
                // under userPartitions.
                if (Util.isEmpty(Util.csvToList(getStringAttribute("userPartitions")))) {
                    partitionsObject = Util.csvToList("A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,0,1,2,3,4,5,6,7,8,9,-,',_");
                    setConnectorState("userPartitions", "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,0,1,2,3,4,5,6,7,8,9,-,',_");
                    saveConnectorState();
                } else {
                    partitionsObject = Util.csvToList(getStringAttribute("userPartitions"));
                }
                // With allSites the site search runs once here rather than once per partition. A
                // failure is only logged, so _siteCollections may stay empty and the partitions
                // are then built without a site set, leaving each one to search for sites itself.
                if (getBooleanAttribute("allSites")) {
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
                        // Skipped when no sites are known, so the partition carries no
                        // SiteCollections attribute and the iterator built from it resolves sites
                        // on its own.
                        if(!Util.isEmpty(_siteCollections)) {
                            p.setAttribute("SiteCollections", _siteCollections);
                        }

                        // Add to list
                        partitions.add(p);
                    }
                }
            }

            _log.debug(() -> "Number of Partitions created : "+partitions.size());
            // An empty list is returned as null, for example for objectType "group".
            return partitions.size() > 0 ? partitions : null;
        }
        else{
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
        // For objectType "account", index 0 and filter "A" this gives "ACCOUNT partition 1. Filter
        // = A"; the index is shown 1-based.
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

        // Restores what getIteratorPartitions stored on the partition: the LoginName prefix in
        // "value" and the site set in "SiteCollections", which replaces _siteCollections and is
        // null when the partition has none.
        String partitionName = partition.getName();
        String objectType = partition.getObjectType();
        if(Util.isNullOrEmpty(objectType)) {
            throw new ConnectorException("objectType Not found for partition:" + partitionName);
        }

        String filter = (String) partition.getAttribute("value");
        _siteCollections = (Set<String>) partition.getAttribute("SiteCollections");

        // Setup options
        Map<String, Object> ops = new HashMap<String, Object>();
        ops.put("partitionString", filter);
        // Turns on the LoginName prefix filter in getUsers; nothing sets the flag back to false,
        // so it stays on for the rest of this connector instance's life.
        _isPartitionRequired = true;
        // The filter argument is null because the partition prefix travels in the options map
        // under partitionString.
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

        // Account lookups query every site in parallel and merge the results; group lookups use
        // identity as the group's REST URL and read that one group. _isGetObject switches getUsers
        // and getAllGroups to single-object URLs and is cleared in finally, so later aggregation
        // calls page normally again.
        _log.debug(() -> "Get Object for  : " + objectType);
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opGetObject);
        ResourceObject ro = null;

        if (Util.isNullOrEmpty(identity))
            throw new ConnectorException("Identity cannot be null");
        // A token is fetched only when none is held; an expired token is renewed by the 401
        // handling inside getUsers and getAllGroups.
        if(Util.isNullOrEmpty(_accessToken)) {
            initialise();
            generateAccessToken();
        }

        _isGetObject = true;
        try {
            if ("account".equalsIgnoreCase(objectType)) {
                // Create the Resource Object
                try {
                    // identity is the full login name, such as "i:0#.f|membership|" followed by
                    // the user's name, which getUsers URL-encodes into its siteusers(@v) lookup.
                    ro = createThreadPool(identity);
                } catch (Exception e) {
                    throw new ConnectorException("Exception while creating ThreadPool " + e.getMessage(), e);
                }
            }else if ("group".equalsIgnoreCase(objectType)) {

                // In get-object mode getAllGroups appends ?$expand=Users to the group URL and
                // wraps the single JSON object in a one-element list, so the first entry is the
                // group itself.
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
                // A null result from either branch becomes ObjectNotFoundException naming the
                // object type and identity.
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

            // Sites are resolved only when none are known. After a create, updateAccount fills
            // _siteCollections with the sites of the groups just joined, so the follow-up read
            // queries only those sites.
            if(Util.isEmpty(_siteCollections)) {
                if (configDetails.isAllSites()) {
                    _siteCollections = getAllSites();
                } else {
                    // With allSites off, the include list is copied into a new set, so the later
                    // clear() in updateAccount empties this copy and leaves configDetails
                    // untouched.
                    _siteCollections = new HashSet<>(configDetails.getIncludeSites());
                }
            }

            List<UserPropertiesLoader> userPropertiesLoader = new ArrayList<>();
            for(String site : _siteCollections) {
                // The fifth argument is an existing SitesIterator to continue; null makes each
                // loader build a new SitesIterator, whose constructor immediately fetches this
                // user by identity from that site.
                userPropertiesLoader.add(new UserPropertiesLoader(site, this, configDetails.getPageSize(), identity, null, configDetails));
            }
            if (_threadPool == null) {
                _log.debug(() -> "Thread Pool Initiated with PoolSize " + configDetails.getPoolSize());
                // Core and maximum size are both poolSize and the queue is unbounded, so at most
                // poolSize sites are queried at the same time and the rest wait in the queue.
                _threadPool = new ThreadPoolExecutor(
                        configDetails.getPoolSize(),
                        configDetails.getPoolSize(),
                        _keepAliveTime,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>());
            }

            // invokeAll blocks until every site task has finished; future.get then rethrows a
            // task's failure wrapped in ExecutionException, which reaches the catch below.
            List<Future<SitesIterator>> futures = _threadPool.invokeAll(userPropertiesLoader);
            SitesIterator tempItr;
            Set<SitesIterator> iter = new HashSet<>();
            for (Future<SitesIterator> future : futures) {
                tempItr = future.get();
                // Sites where the user was not found, or where the user was excluded, give an
                // empty map and are left out of the merge.
                if (tempItr.allUsersMap != null && tempItr.allUsersMap.size() > 0) {
                    iter.add(tempItr);
                }
            }
            ro = finalConsolidatedUser(identity, iter);
        } catch(Exception e){
             _log.error(() -> "Exception in loadUserProperties for thread" + e.getMessage());
             throw e;
        } finally {
            // The pool is shut down and dropped on every exit, success or failure, so the next
            // lookup builds a fresh one.
            if (_threadPool != null){
                _threadPool.shutdown();
                _threadPool = null;
            }
        }
        return ro;
    }

    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> p_options) throws ConnectorException {
        _log.debug(() -> "--Aggregation Starts for --" + objectType);
        // Set the logging context for this operation.
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opIterateObjects);

        // Configuration and token are refreshed on every aggregation call, unlike getObject and
        // provision, which reuse a token they already hold.
        initialise();
        generateAccessToken();

        String partitionValue = null;
        CloseableIterator<ResourceObject> iterator;

        // When deltaAggregation is true, aggregation stops with UnsupportedOperationException
        // before any site is read.
        Boolean deltaAggregation = Util.getBoolean(p_options, "deltaAggregation");

        if (deltaAggregation) {
            throw new UnsupportedOperationException(new Message("error_o365_spo_delta_aggregation_not_supported", new Object[0]).toString());
        }
        try {
            if (null != p_options && null != p_options.get("partitionString")) {
                partitionValue = (String) p_options.get("partitionString");
            }

            AccessTokenManager manager = new AccessTokenManager(configDetails, this);
            manager.setUpdateRefreshTokenInApp(true);

            // The iterator lists sites and loads first pages inside its constructor, so network
            // failures surface here as ConnectorException. identity is null, and partitionValue,
            // when set, limits users to one LoginName prefix.
            iterator = new SiteCollectionsIterator(objectType, configDetails.getPageSize(), this, null, partitionValue, configDetails);
        } catch (ConnectorException e) {
            _log.error(() -> "Connector Exception while iterate objects :" + e.getMessage());
            throw new ConnectorException("Connector Exception while iterate objects : " + e.getMessage(), e);
        }

        return iterator;
    }

    /**
     * This method will generate threads to get all site collection
     *
     * @return the collected site collection URLs
     * @throws ConnectorException
     */
    public Set<String> getAllSites() throws ConnectorException {
        // startIndex keeps growing across rounds, so each collector asks the search API for a new
        // window of rowLimit results.
        int startIndex = 0;
        _log.debug(() -> "Get all Sites : spawning Threads");

        // initialize the thread pool
        ExecutorService siteCollectionThread = Executors.newFixedThreadPool(configDetails.getPoolSize());
        // The queue keeps the result sets of all rounds, while the map holds only the futures of
        // the current round under keys allSite1 to allSiteN, which are overwritten in each round.
        ConcurrentLinkedQueue<Set<String>> siteCollectionQueue = new ConcurrentLinkedQueue<Set<String>>();
        ConcurrentHashMap<String, Future<Set<String>>> concurrentHashMap = new ConcurrentHashMap<String, Future<Set<String>>>();

        // Keep fetching pages until a collector reports an empty page
        while (!_stopIteration) {

            //generate threads
            for (int thread = 1; thread <= configDetails.getPoolSize(); thread++) {
                String key = "allSite" + thread;
                // Spawn a new task
                Future<Set<String>> siteCollectionfuture = siteCollectionThread.submit(new AllSiteCollector(startIndex, configDetails.getRowLimit(), configDetails));
                // Add the future to the concurrent hash map
                concurrentHashMap.put(key, siteCollectionfuture);
                // startIndex moves on by rowLimit per task: with poolSize 5 and rowLimit 450,
                // round one asks for start rows 0, 450, 900, 1350 and 1800, and round two begins
                // at 2250.
                startIndex = startIndex + configDetails.getRowLimit();
            }
            // Every future of the round is awaited before the while loop checks _stopIteration
            // again, which any collector sets on an empty page or a non-200 reply. A round
            // therefore always completes, and windows past the last result simply return empty
            // sets.
            for (Map.Entry<String, Future<Set<String>>> mapEntry : concurrentHashMap.entrySet()) {
                try {
                    siteCollectionQueue.add(mapEntry.getValue().get());
                } catch (Exception e) {
                    _log.error(() -> "Exception while Running Threads " + e.getMessage());
                    SPOConnectionManager.exceptionBucketing(e);
                    // shutdownNow interrupts the round's other tasks before the failure is
                    // rethrown as ConnectorException.
                    siteCollectionThread.shutdownNow();
                    throw new ConnectorException("Exception while Running Threads " + e.getMessage(), e);
                }
            }
        }

        // Reset so that the next call can page again; the flag is an instance field that the
        // AllSiteCollector tasks of this connector set.
        _stopIteration = false;

        //Add  all the site collection to the  set
        if (_siteCollections == null) {
            _siteCollections = new HashSet<String>();
        }
        // Results are added to _siteCollections rather than replacing it, so sites already
        // present, for example from a partition, are kept; the search Path values are used
        // directly as site URLs.
        for (Set<String> tempCollection : siteCollectionQueue) {
            _siteCollections.addAll(tempCollection);
        }

        if (!Util.isEmpty(configDetails.getExcludeSites())) {
            // Exclusions are exact string matches against the Path values, so an excluded URL must
            // be written exactly as the search returns it, for example with or without a trailing
            // slash.
            _siteCollections.removeAll(configDetails.getExcludeSites());
        }

        _log.info(() -> "Site Collections retrieved # " + _siteCollections.size());
        try {
            // shutdown lets running tasks finish, but by this point every future has already been
            // read.
            siteCollectionThread.shutdown();
        } catch (SecurityException ex) {
            _log.info(() -> "Failed to shutdown threadpool " + ex);
        }
        return _siteCollections;
    }

    /**
     * this method will execute a rest call and will provide response map.
     * @param url the URL to read
     * @return a map of the response code to the response body
     * @throws ConnectorException
     * @throws IOException
     */
    private Map<Integer, String> processReadRequest(URL url) throws IOException, ConnectorException {
        // Sends a GET with retries and returns a one-entry map from status code to body. The body
        // is read only for code 200 and is "" otherwise, so callers test containsKey(200) or
        // containsKey(401).
        Map<Integer, String> responseMap = new HashMap<>();
        int retryCount = 0;
        boolean retry = false;
        // 999 is the starting code; the value returned by processGETRequest replaces it on the
        // first pass.
        int responseCode = 999;
        String response = "";
        // A fresh adapter per request, closed in finally, so the parallel AllSiteCollector and
        // loader tasks never share one.
        ApacheHttpWrapperAdapter adapter = new ApacheHttpWrapperAdapter();

        try {
            do {
                responseCode = SPOConnectionManager.processGETRequest(url, adapter, this._accessToken);
                // The flag is true for code 999, or for code 200 when the body mentions read timed
                // out or connection reset, ignoring case; only then is the request repeated. Any
                // other code, 401 and 5xx included, ends the loop at once and is handed back to
                // the caller.
                boolean isNotToRetry = (responseCode == 999 || responseCode == 200 && Util.isNotNullOrEmpty(adapter.getResponseMessage()) && (adapter.getResponseMessage().toLowerCase().contains("read timed out") || adapter.getResponseMessage().toLowerCase().contains("connection reset")));
                if (isNotToRetry) {
                    retryCount++;
                    // With maxRetryCount 5 a request can be sent six times: the sixth qualifying
                    // reply raises retryCount to 6, which ends the loop and triggers the exception
                    // below.
                    if (retryCount <= configDetails.getMaxRetryCount()) {
                        retry = true;
                        int lastRetry = retryCount;
                        _log.info(() -> " Applying retry mechanism : Retry count : " + lastRetry);
                        // A Retry-After header on the last reply overrides the exponential backoff
                        // in getRetryInterval.
                        String retryAfter = adapter.getHeaderField("Retry-After");
                        try {
                            Thread.sleep(getRetryInterval(retryCount, retryAfter));
                        } catch (InterruptedException e) {
                            _log.error(() -> "Inside the catch block of while loop..", e);
                            // The interrupt flag is restored before rethrowing; the outer catch
                            // then wraps the InterruptedException in a ConnectorException.
                            Thread.currentThread().interrupt();
                            throw e;
                        }
                    } else {
                        retry = false;
                    }
                } else {
                    retry = false;
                }

            } while (retry);

            //check if maximum retry has occurred.
            if (retryCount > configDetails.getMaxRetryCount()) {
                // Reached only after the last allowed repeat also qualified, so a 999 or timeout
                // reply never reaches the caller as a status code.
                _log.error(() -> "Exception occurred while trying to receive data from Server. Number of retries exceeded for the request " + url.toString());
                throw new Exception("Exception occurred while trying to receive data from Server. Number of retries exceeded for the request " + url.toString());
            }
            if (responseCode == 200) {
                response = adapter.getResponseMessage();
            }
            responseMap.put(responseCode, response);
        } catch (Exception e) {
            _log.error(() -> "Exception occurred in processReadRequest.  " + e.getMessage(), e);
            // getExceptionMessage prefers the cause, so a wrapped IOException shows its own class
            // name and message in the error.
            throw new ConnectorException("Exception occurred in processReadRequest.  Error - " + getExceptionMessage(e));
        } finally {
            adapter.close();
        }
        return responseMap;
    }

    /**
     * This method will retrieve all the user of a site collection.
     *
     * @param siteCollectionUrl
     * @param pageSize
     * @param endRow
     * @param userName
     * @param partitionValue
     * @return the users of the site collection
     * @throws ConnectorException
     */
    public List<Object> getUsers(String siteCollectionUrl, int pageSize, int endRow, String userName, String partitionValue) throws ConnectorException, IOException {
        String siteUrlForGetUser = siteCollectionUrl;
        _log.debug(() -> "Get users Method for : " + siteUrlForGetUser + " with page Size " + pageSize);
        String identity = userName;
        if (Util.isNotNullOrEmpty(userName)) {
            // Encoded because the name sits inside a quoted OData parameter value; for example "|"
            // becomes %7C and "#" becomes %23.
            userName = URLEncoder.encode(userName, "UTF-8");
        }

        // Encode spaces in the site URL.
        if (siteCollectionUrl.contains(" "))
            siteCollectionUrl = siteCollectionUrl.toLowerCase().replaceAll(" ", "%20");

        URL getUserURL = null;
        // Entries are limited to PrincipalType 1, or to types 1 and 4 when domainGroups is on;
        // populateUserMap marks type 4 entries IsDomainGroup.
        String principalTypeUserFilter = "&$filter=PrincipalType+eq+1";
        List<Object> userDetailsList = new ArrayList<>();
        Map<String, Object> jsonObject = new HashMap<>();
        // Prefix symbols that get no lower-case alternative clause, since lower-casing them would
        // change nothing.
        List<String> includeSymbols = Arrays.asList("'", "-", "_");

        try {
            if (configDetails.isDomainGroups()) {
                principalTypeUserFilter = "&$filter=((PrincipalType+eq+1)+or+(PrincipalType+eq+4))";
            }

            // In get-object mode one user is fetched by login name with $expand=Groups; the
            // paging, ordering, principal and prefix filters below do not apply.
            if (_isGetObject) {//Used to find particular object
                getUserURL = new URL(siteCollectionUrl + String.format("/_api/web/siteusers(@v)?@v='%s'&$expand=Groups", userName));
            } else {
                String loginNameFilter = null;
                // The prefix filter applies only in partitioned aggregation and only with a
                // non-empty partition value.
                if (_isPartitionRequired && Util.isNotNullOrEmpty(partitionValue)) {
                    String orPartitionFilter = "";
                    switch (partitionValue) {
                        case "'":
                            // The quote is doubled because OData escapes a single quote inside a
                            // quoted literal that way; after encoding the clause reads
                            // startswith(LoginName,'i%3A0%23.f%7Cmembership%7C%27%27').
                            loginNameFilter = URLEncoder.encode("i:0#.f|membership|" + partitionValue + partitionValue, "UTF-8");
                            loginNameFilter = String.format("+and+(startswith(LoginName,'%s'))", loginNameFilter);
                            principalTypeUserFilter = principalTypeUserFilter + loginNameFilter;
                            break;
                        default:
                            // Partition "A" gives
                            // +and+(startswith(LoginName,'i%3A0%23.f%7Cmembership%7CA')), and the
                            // clause below adds
                            // +or+(startswith(LoginName,'i%3A0%23.f%7Cmembership%7Ca')) for the
                            // lower-case letter.
                            loginNameFilter = URLEncoder.encode("i:0#.f|membership|" + partitionValue, "UTF-8");
                            loginNameFilter = String.format("+and+(startswith(LoginName,'%s'))", loginNameFilter);
                            // If the partition value is not one of the supported symbols, add an additional 'or'
                            // on the lower-cased value, so accounts with all small letters are covered
                            // as well as accounts matching the user input partition value
                            if (Util.isNotNullOrEmpty(partitionValue.toLowerCase()) && !includeSymbols.contains(partitionValue)) {
                                orPartitionFilter = URLEncoder.encode("i:0#.f|membership|" + partitionValue.toLowerCase(), "UTF-8");
                                orPartitionFilter = String.format("+or+(startswith(LoginName,'%s'))", orPartitionFilter);
                            }
                            // For a digit such as "5" the or-clause repeats the same prefix, since
                            // lower-casing leaves a digit unchanged.
                            principalTypeUserFilter = principalTypeUserFilter + loginNameFilter + orPartitionFilter;
                            break;
                    }
                }
                // The site URL goes through getURLEncoded; each page holds $top=pageSize users
                // after skipping endRow, ordered by LoginName ascending, the order the merge in
                // SiteCollectionsIterator depends on. For example pageSize 500 with endRow 1000
                // asks for users 1001 to 1500.
                getUserURL = new URL(getURLEncoded(siteCollectionUrl) + String.format("/_api/web/siteusers?$expand=Groups&$select=Groups/ID,Groups/Title,Id,Title,Email,IsSiteAdmin,LoginName,principalType%s&$top=%d&$skip=%d&$orderby=+LoginName+asc", principalTypeUserFilter, pageSize, endRow));
            }
            Map<Integer, String> response = processReadRequest(getUserURL);
            // A 401 on a personal ("-my") site yields an empty list instead of an error. On any
            // other 401 the configuration and token are refreshed and the request is sent once more.
            if (response.containsKey(401) && !getUserURL.toString().contains("-my")) {
                this.initialise();
                this.generateAccessToken();
                // Only one retry follows re-authentication; if that also answers 401, there is no
                // 200 entry and the method returns an empty list.
                response = processReadRequest(getUserURL);
            }
            if (response.containsKey(200)) {
                if (Util.isNotNullOrEmpty(response.get(200))) {
                    // A get-object reply is a single user object that is wrapped in the list; a
                    // list reply carries the users under "value".
                    jsonObject = (Map<String, Object>) JsonUtil.parseJson(response.get(200));
                    if (_isGetObject) {
                        userDetailsList.add(jsonObject);
                    } else {
                        userDetailsList = (List<Object>) jsonObject.get("value");
                    }
                }
            }
        } catch (Exception e) {
            _log.error(() -> "Exception While fetching Users  : " + e.getMessage());
            // exceptionBucketing returns the exception to throw, so the error type seen by callers
            // is decided there.
            throw SPOConnectionManager.exceptionBucketing(e);
        }
        return userDetailsList;
    }


/**
 * Closes the shared POST adapter if one was created; it is called after each provisioning request,
 * after testConfiguration and when site or group iterators run dry.
 */
public void closeHttpClient() {
		if (null != httpAdapter) {
			httpAdapter.close();
		}
}


	public static boolean isRetryableErrorCode(int responseCode) {
		// Membership test against RETRYABLE_RESPONSE_CODE: 429 gives true and 401 gives false.
		return RETRYABLE_RESPONSE_CODE.contains(responseCode);

	}

	private int getRetryInterval(int retry, String retryAfter) {

		// retry is the attempt number from processReadRequest, starting at 1.
		int sleepInterval = 0;
		// Without Retry-After the wait doubles per attempt plus up to one second of random jitter:
		// attempt 1 sleeps 2000 to 3000 ms, attempt 3 sleeps 8000 to 9000 ms, and with the default
		// five repeats the longest wait is 32000 to 33000 ms.
		Random randomGenerator = new Random();
		if (Util.isNotNullOrEmpty(retryAfter)) {
			// Retry-After is read as seconds, possibly fractional, and turned into milliseconds;
			// "1.5" gives 1500. A date value gives the wait until that time. It takes precedence
			// over the computed backoff.
			try {
				sleepInterval = (int) (Double.parseDouble(retryAfter) * 1000);
			} catch (NumberFormatException e) {
				// A value that is neither a number nor an RFC 1123 date makes parse throw
				// DateTimeParseException, which processReadRequest's outer catch turns into a
				// ConnectorException; a date already past gives 0.
				sleepInterval = (int) Math.max(0L, ZonedDateTime.parse(retryAfter.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
						.toInstant().toEpochMilli() - System.currentTimeMillis());
			}
		} else {
			// Exponential backoff with random jitter
			sleepInterval = (1 << retry) * 1000 + randomGenerator.nextInt(1001);
		}
		String logMsg = "Sleep Interval in milli seconds : " + sleepInterval + "";
		_log.info(() -> logMsg);

		return sleepInterval;
	}

	/**
	 * Builds the attribute map of a SharePoint user for the given site collection.
	 * Users whose login name or title contains an entry of the exclusion list
	 * yield an empty map.
	 */
	
	@SuppressWarnings("unchecked")
	public Map populateUserMap(Object obj, String site) throws SchemaNotDefinedException {
		_log.debug(() -> "Populating User Map ");
		Map finalMap = new HashMap<>();
		boolean isSkip = false;
		// Each exclusion entry is matched case-sensitively anywhere inside LoginName or Title, and
		// every entry is checked even after a match.
		for(String loginNam : configDetails.getUserExclusionList()) {
			Map input = (Map) obj;
			String logName = (String) input.get("LoginName");
			String title = (String) input.get("Title");
			if(logName.contains(loginNam) || title.contains(loginNam)) {
				isSkip = true;
			}
		}
		// An excluded user yields an empty map, which SitesIterator.getUsers skips so the user
		// never reaches the merge.
		if (!isSkip) {
			Map tempMap = new HashMap<>();
			tempMap = (Map) obj;
			// Keys of the REST user object are copied as they are, except Groups, Title and Id,
			// which are reshaped below.
			for (Object key : tempMap.keySet()) {
				if ("Groups".equalsIgnoreCase(key.toString())) {
					List<Map<String, String>> groupsList = (List<Map<String, String>>) tempMap.get(key);
					List<String> groups = new ArrayList<>();
					// Groups becomes a list of each group's odata.id URL; a user with no groups
					// gets no Groups key at all, because the put only runs inside the loop.
					groupsList.forEach(group -> {
						groups.add(group.get("odata.id"));
						finalMap.put("Groups", groups);
					});
				} else if ("Title".equalsIgnoreCase(key.toString())) {
					String title = (String) tempMap.get("Title");
					// Title is split on single spaces: "First Last" gives FirstName "First" and
					// LastName "Last", while "One Two Three" gives LastName "Two"; the full Title
					// is always kept as Name.
					String[] strs = title.split(" ");
					if (strs.length >= 1) {
						finalMap.put("FirstName", strs[0]);
					}
					if (strs.length >= 2) {
						finalMap.put("LastName", strs[1]);
					}
					finalMap.put("Name", title);
				} else if ("Id".equalsIgnoreCase(key.toString())) {
					// Id is stored under the key "ID".
					finalMap.put(key.toString().toUpperCase(), tempMap.get("Id"));
				} else {
					finalMap.put(key, tempMap.get(key));
				}
			}
			if (configDetails.isDomainGroups() && 4 == (int) finalMap.get("PrincipalType")) {
				finalMap.put("IsDomainGroup", true);
			}
			if (!Util.isEmpty(finalMap) && Util.isNotNullOrEmpty(site)) {
				// Each per-site map lists only this site in SiteCollections, and also in
				// AdminOfSites when IsSiteAdmin is true; finalConsolidatedUser later joins these
				// one-element lists across sites.
				Set<String> siteCollections = new HashSet<String>();
				siteCollections.add(site);
				List<String> sitecoll = new ArrayList<>();
				sitecoll.addAll(siteCollections);
				finalMap.put("SiteCollections", sitecoll);
				if (tempMap.containsKey("IsSiteAdmin")) {
					boolean isAdmin = (boolean) tempMap.get("IsSiteAdmin");
					if (isAdmin) {
						Set<String> adminSites = new HashSet<String>();
						adminSites.add(site);
						List<String> adminSite = new ArrayList<>();
						adminSite.addAll(adminSites);
						finalMap.put("AdminOfSites", adminSite);
					}
				}
			}
		}
		return finalMap;
	}
	
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
		// The value returned is the result of the last request handled, since connectionResult is
		// overwritten after each one; every request also gets its own result set on it.
		ProvisioningResult connectionResult = new ProvisioningResult();
		if (plan != null) {
			try {
				// The plan is serialised only for the debug log, and a serialisation failure is
				// logged without stopping provisioning.
				final String planToXml = ProvisioningPlan.getLoggingPlan(plan).toXml();
				_log.debug(() -> {
					return "provisioning plan: \n" + planToXml;
				});
			} catch (Throwable ex) {
				_log.error(() -> {
					return "Unable to serialize plan";
				});
			}

			List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
			List<ProvisioningPlan.AccountRequest> tempAccRequest = new ArrayList<ProvisioningPlan.AccountRequest>();
			boolean isPreScriptConfigured = false;
			if (requests != null) {
				// The token is fetched only when none is held yet; a failure here is printed and
				// provisioning stops with a ConnectorException.
				if (Util.isNullOrEmpty(_accessToken)) {
					try {
						initialise();
						generateAccessToken();
					} catch (Exception ex) {
						ex.printStackTrace();
						throw new ConnectorException("Access token Generation Failed with exception " + ex.getMessage(), ex);
					}
				}

				// Requests are handled in plan order; an unsupported operation throws out of
				// provision at once, so later requests in the plan are not handled.
				for (ProvisioningPlan.AbstractRequest req : Util.safeIterable(requests)) {
					ProvisioningPlan.ObjectOperation operation = req.getOp();
					Schema schema = getSchema(req);
					String objectType = schema.getObjectType();
					// Account delete, enable and disable are rejected here, while a group delete
					// goes on to deleteGroup.
					if ((operation == ProvisioningPlan.ObjectOperation.Delete
							&& objectType.equalsIgnoreCase("account"))
							|| operation == ProvisioningPlan.ObjectOperation.Enable
							|| operation == ProvisioningPlan.ObjectOperation.Disable) {
						throw new ConnectorException(operation.toString() + " operation is not supported by the connector");
					}

					ProvisioningResult result = null;
					try {
						String nativeIdentity = req.getNativeIdentity(); // Id of the account/group to be
																			// updated
						_log.info(() -> {
							return "Handling provisioning request for id:" + nativeIdentity;
						});

						ProvisioningPlan.ObjectOperation op = req.getOp();

						Map<String, Object> Data = new HashMap<String, Object>();
						// IncludeRules fills Data with the before and after rules matching this
						// operation plus the encoded application attributes, and only when the
						// application has nativeRules; with none, Data stays empty and both script
						// steps are skipped.
						IncludeRules(op.toString(), Data);

						if (Data.containsKey("preScript")) {
							_log.debug(() -> {
								return "Application has PreScript configured for the requested operation";
							});
							Data.put("Request", (Object) req);
							
							RpcResponse iqserviceResponse = callIQService(Data, "runBeforeScript");
							if (null != iqserviceResponse) {
								Map responseAttrbutes = iqserviceResponse.getResultAttributes();
								if (!Util.isEmpty(responseAttrbutes)) {
									if (responseAttrbutes.get("updated_request") != null) {
										// A before-script may return a replacement request, which
										// is used from here on; when it is an AccountRequest, the
										// plan's account requests are rebuilt after the loop.
										req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");
										if (req != null && req instanceof ProvisioningPlan.AccountRequest) {
											isPreScriptConfigured = true;
										}
									}
								}
							}
						}

						// Attribute requests are taken from the request as possibly replaced by
						// the before-script.
						List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();

						if (op == ProvisioningPlan.ObjectOperation.Create) {
							result = create(req, attrRequests);
							if (result.isFailed()) {
								_log.info(() -> {
									return "Create Account operation failed";
								});
							}
						} else if (op == null || op == ProvisioningPlan.ObjectOperation.Modify) {
							// A null operation is treated like Modify, and accounts and groups
							// take separate update paths.
							if (objectType.equalsIgnoreCase("account")) {
								result = updateAccount(req.getNativeIdentity(), attrRequests);
								if (result.isFailed()) {
									_log.info(() -> {
										return "Update Account operation failed";
									});
								}
							} else {
								result = updateGroup(req.getNativeIdentity(), attrRequests);
								if (result.isFailed()) {
									_log.info(() -> {
										return "Update Group operation failed";
									});
								}
							}
						} else if (op == ProvisioningPlan.ObjectOperation.Delete) {
							result = deleteGroup(req);
						}

						if (result.isCommitted()) {
							_log.info(() -> {
								return "Account Updated Successfully";
							});
						}

						if (result != null && result.getStatus() == "failed") {
							List<Message> errors = result.getErrors();
							for (Message msg : errors) {
								// Stop at the first error that should be retried
								if (shouldRetry(null, msg.getMessage(), result)) {
									break;
								}
							}
						}

						// The result is set on the request before the after-script runs, so the
						// script receives it inside the request.
						req.setResult(result);
						if (Data.containsKey("postScript")) {
							_log.debug(() -> {
								return "Application has PostScript configured for the requested operation";
							});
							Data.put("Request", (Object) req);
							RpcResponse iqserviceResponse = callIQService(Data, "runAfterScript");
							if(null != iqserviceResponse) {
								Map responseAttrbutes = iqserviceResponse.getResultAttributes();
								if (!Util.isEmpty(responseAttrbutes)) {
									if (responseAttrbutes.get("updated_request") != null) {
										// A replacement from the after-script is what the finally
										// block collects for the plan.
										req = (ProvisioningPlan.AbstractRequest) responseAttrbutes.get("updated_request");
									}
								}
								// Messages returned by the after-script become warnings on this
								// request's result.
								if(iqserviceResponse.hasMessages() == true){
									List<String> resultMessages = (List<String>) iqserviceResponse.getMessages();
									for (String warn : resultMessages) {
										if (Util.isNotNullOrEmpty(warn)) {
											result.addWarning(warn);
										}
									}
								}
							}
						}
					} catch (Throwable t) {
						// Any throwable from scripts, REST calls or the steps above becomes a
						// failed result on the request, shouldRetry inspects its message, and
						// provisioning continues with the next request.
						result = new ProvisioningResult();
						result.addError(t);
						shouldRetry(null, t.getMessage(), result);
						req.setResult(result);
						connectionResult = result;
						final Throwable threwable = t;
						_log.error(() -> {
							return threwable.getMessage();
						});
					} finally {
						// Every AccountRequest handled is collected in order, so a rebuild of the
						// plan keeps all of them, including ones changed by scripts.
						if (req != null && req instanceof ProvisioningPlan.AccountRequest) {
							tempAccRequest.add((ProvisioningPlan.AccountRequest) req);
						}
						// The shared POST adapter is closed after each request, whatever its
						// outcome.
						closeHttpClient();
					}
					connectionResult = result;
				}
              	// Only when a before-script returned an AccountRequest are the plan's account
              	// requests replaced by the collected ones.
              	if (isPreScriptConfigured) {
					plan.setAccountRequests(tempAccRequest);
					isPreScriptConfigured = false;
				}
			} else {
				_log.error(() -> {
					return "ProvisioningPlan does not contain request object";
				});
				// A plan without requests and a null plan both end in the same bucketed
				// InvalidRequestException with error_plan_without_request.
				throw SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_plan_without_request"));

			}

		} else {
			_log.error(() -> {
				return "ProvisioningPlan is null";
			});
			throw SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_plan_without_request"));
		}
		return connectionResult;
	}
	
	/**
	 * Any request that is not an AccountRequest is treated as a group request.
	 */
	private Schema getSchema(ProvisioningPlan.AbstractRequest req) {
		Schema schema;
		if (req instanceof ProvisioningPlan.AccountRequest) {
			schema = getApplication().getSchema("account");
		} else {
			schema = getApplication().getSchema("group");
		}
		return schema;
	}
	
	
    /**
     * This method executes RPC type of service in client server 
     * framework for scriptexecutor. 
     * 
     * @param attributes 
     * @param scriptType
     * @return RpcResponse
     * @throws Exception
     */
    public RpcResponse callIQService(Map<String, Object> attributes, String scriptType) throws Exception {
        // Calls the ScriptExecutor service with the given method name, runBeforeScript or
        // runAfterScript, and the Data map; failures of the remote call reach provision's catch.
        final RPCService service = getService();
        final RpcRequest request = new RpcRequest("ScriptExecutor", scriptType, attributes);
        final RpcResponse response = service.execute(request);
        return response;
    }
    
	/**
	 * This Method includes the attached rules of the operation and encodes 
	 * the password of rule/app , later pass it to the IQService using map object
	 */
	private void IncludeRules(String operation, Map<String,Object> Data) throws Exception {
		// Rule types are matched by message key: for operation "Modify" a rule of type
		// rule_type_before_Modify becomes preScript and one of type rule_type_after_Modify becomes
		// postScript. When several rules match, the last one listed in nativeRules wins.
		String strOperation="";
		if (getAttributes().containsKey("nativeRules")) {
			strOperation = operation;
			
			String strPreScriptType = "rule_type_before_" + strOperation;
			String strPostScriptType = "rule_type_after_" + strOperation;

			for (Object strRuleName : (ArrayList<Object>) getAttributes().get("nativeRules")) {
				// Rule names that resolve to no object are skipped.
				Rule ruleObj = (Rule) this.getConnectorServices().getObject(Rule.class, (String) strRuleName);
				if (ruleObj != null) {
					// A deep copy is changed so the stored rule keeps its encrypted password.
					Rule rule = (Rule) this.getConnectorServices().deepCopy(ruleObj);
					Rule.Type ruleType = rule.getType();
					String password = (String) rule.getAttributeValue("password");
					if (password != null) {
						// The password is decrypted and then encoded with RPCService.encode for
						// the remote call.
						rule.setAttribute("password",
								RPCService.encode(getConnectorServices().decrypt(password)));
					}

					if ((ruleType.getMessageKey()).equalsIgnoreCase(strPreScriptType)) {
						Data.put("preScript", rule);
					} else if ((ruleType.getMessageKey()).equalsIgnoreCase(strPostScriptType)) {
						Data.put("postScript", rule);
					}
				}
			}
			Map<String, Object> app = new HashMap<String, Object>();
			// Application attributes are added whenever nativeRules exists, even if no rule
			// matched this operation.
			app = EncodePasswords();
			Data.put("Application", app);
		}
	}

	/**
	 * This Method encodes the password and client secret in a copy of the application attributes
	 */
	private Map<String,Object> EncodePasswords() throws Exception{
		// Works on a deep copy so the live application's attributes keep their values; only
		// password and client_Secret are encoded.
		Map<String, Object> app = new HashMap<String, Object>();
		Application appObj = (Application) this.getConnectorServices().deepCopy(getApplication());
		app = appObj.getAttributes();
		if (app.get("password") != null) {
			String encodedValue = RPCService.encode((app.get("password")).toString());
			app.put("password", encodedValue);
		}
		if (app.get("client_Secret") != null) {
			String encodedValue = RPCService.encode((app.get("client_Secret")).toString());
			app.put("client_Secret", encodedValue);
		}
		return app;
	}
	
	public String getExceptionMessage(Exception expObj) {
		// Prefers the cause: a ConnectorException wrapping an IOException yields the IOException's
		// toString, such as "java.io.IOException: text"; without a cause the message is used, and
		// without a message the exception's own toString.
		String message = null;
		if (expObj.getCause() != null) {
			message = expObj.getCause().toString();
		} else if (expObj.getMessage() != null) {
			message = expObj.getMessage();
		} else {
			message = expObj.toString();
		}

		return message;
	}

    public ProvisioningResult create(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests) throws ConnectorException {

        // Account creation is done entirely through updateAccount's group additions, and group
        // creation through createGroup; the identity of the object read back afterwards becomes
        // the request's native identity.
        ProvisioningResult result = new ProvisioningResult();

            try {
                Schema schema = getSchema(req);
                String objectType = schema.getObjectType();
                String objectID = "";
                String nativeIdentity = null;

                if (objectType.equalsIgnoreCase("account")) {
                    for (ProvisioningPlan.AttributeRequest attReq : Util.safeIterable(attrRequests)) {
                        String name = attReq.getName();
                        if (name.equalsIgnoreCase("userName")) {
                            String value = (String) attReq.getValue();
                            if (Util.isNotNullOrEmpty(value)) {
                                // A userName of " name " gives "i:0#.f|membership|name"; when
                                // several userName requests exist, the last one wins.
                                nativeIdentity = "i:0#.f|membership|" + value.trim();
                            }

                        }
                    }

                    // Without a userName the request fails with InvalidRequestException, which the
                    // catch below handles like any other error.
                    if (Util.isEmpty(nativeIdentity)){
                        throw new InvalidRequestException("error_User_Name_empty");
                    }

                    String userID = nativeIdentity;
                    _log.debug(()->"Native Identity after adding prefix - " + userID);

                    // Makes updateAccount read the new account back after successful group
                    // additions.
                    _isCreateOperation = true;
                    result = updateAccount(nativeIdentity, attrRequests);
                }
                else if (objectType.equalsIgnoreCase("group")) {

                    result = createGroup(req, attrRequests);
                }
                // Without an object, for example when the read after create failed, a warning is
                // added instead of an identity.
                ResourceObject object = result.getObject();

                if (null != object) {
                    objectID = object.getIdentity();

                    if (Util.isNotNullOrEmpty(objectID)) {
                        req.setNativeIdentity(objectID);
                        String objectMapData = "Object " + nativeIdentity + "created with RO : " + object.toMap().toString();
                        _log.debug(()->objectMapData);
                    } else {
                        _log.debug(()->"Identity attribute is null or empty for newly created object");
                    }
                }
                else {
                _log.warn(()->"Get operation after create, returned null");
                result.addWarning("error_Get_Return_null");
                }

            }catch (Exception e) {
                String message = getExceptionMessage(e);
                _log.error(()->"Exception occurred.  " +message);

                // shouldRetry decides from the exception, message and result; when it returns
                // false the error is rethrown as ConnectorException, otherwise the result is set
                // on the request and returned.
                if (!shouldRetry(e, message, result)) {
                    throw new ConnectorException("Exception occurred.  Error message - " + message);
                }

                // Set result for request
                req.setResult(result);
            }
            // Return provisioning result
            return result;
        }


    /**
     * adds or removes the user's group memberships via REST API calls
     *
     * @param nativeIdentifier native Id of the user
     * @param items attributes need to be updated for the user
     */
    public ProvisioningResult updateAccount(String nativeIdentifier, List<ProvisioningPlan.AttributeRequest> items) throws Exception{

        // Starts committed. Only failures outside the membership loop put errors on proResult; a
        // failure for one group goes on that attribute request's own result, which
        // addRemoveAzureADGroups reads back.
        ProvisioningResult proResult = new ProvisioningResult();
        List<String> reqGroups = new ArrayList<String>();
        proResult.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
            if (Util.isNullOrEmpty(nativeIdentifier)) {
                throw SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_Native_Identity_empty"));
            }

            for (ProvisioningPlan.AttributeRequest item : Util.safeIterable(items)) {

                // Only the Groups attribute is acted on; any other attribute request is ignored.
                if(!item.getName().equals("Groups")){
                    continue;
                }

                ProvisioningResult result = new ProvisioningResult();
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                _log.debug(()->"Operation requested - " + item.getOperation());

                List<String> valueList = null;
                // A single value is wrapped in a list so each group URL is handled the same way.
                if (item.getValue() instanceof List) {
                    valueList = (List<String>) item.getValue();
                } else {
                    valueList = new ArrayList<String>();
                    valueList.add((String) item.getValue());
                }

                for (String lstItem : Util.safeIterable(valueList)) {
                    _log.debug(()->"Processing group membership - " + lstItem);
                    int responseCode = 400;
                    ProvisioningPlan.Operation op = item.getOperation();
                    Map jsonReqObject;

                    // Set is refused for each value: the attribute's result becomes failed with
                    // error_Operation_Set_not_supported and the next value is tried.
                    if (op.equals(ProvisioningPlan.Operation.Set)) {
                        result.setStatus(ProvisioningResult.STATUS_FAILED);
                        result.addError("error_Operation_Set_not_supported");
                        item.setResult(result);
                        continue;
                    }

                    // Add posts {odata.type: SP.User, LoginName} to the group's users endpoint,
                    // while Remove posts {loginName} to users/removeByLoginName; both URLs are
                    // built from the group URL.
                    jsonReqObject = getAccountJSONObject(nativeIdentifier, op);
                    HttpURLConnection urlConnection = null;

                    try {
                        StringBuffer paramBuffer = new StringBuffer();
                        paramBuffer.append(JsonUtil.toJson(jsonReqObject));
                        // A group URL ending in /sitegroups/GetById(7) with Add becomes
                        // .../sitegroups(7)/users, which getURLEncoded then percent-encodes except
                        // for the slashes and the scheme separator.
                        URL url = new URL(getURLEncoded(GetGrpRestAPIUrl(lstItem, op)));
                        responseCode = SPOConnectionManager.processPOSTRequest(url, "POST", paramBuffer, getHttpAdapter(), _accessToken,
                                true, false);
                        // Any POST that returns without throwing counts as a success, and its
                        // group URL is remembered for the read after create; the returned status
                        // code is not inspected here.
                        _isCreateOpSuccess = true;
                        reqGroups.add(lstItem);
                    } catch (Exception e) {

                        String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: " + getExceptionMessage(e);
                        result.setStatus(ProvisioningResult.STATUS_FAILED);
                        result.addError(errorMsg);
                        item.setResult(result);

                    } finally {
                        if (null != urlConnection){
                            {
                                urlConnection.disconnect();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: " + getExceptionMessage(e);
            proResult.setStatus(ProvisioningResult.STATUS_FAILED);
            proResult.addError(errorMsg);
        }

        // Errors on proResult itself mark it failed; otherwise a create with at least one
        // successful addition reads the new account from the sites of the groups just joined.
        if(!Util.isEmpty(proResult.getErrors())){
            proResult.setStatus(ProvisioningResult.STATUS_FAILED);
        }

        else if (_isCreateOperation && _isCreateOpSuccess) {
            try {
                // Adds those sites to _siteCollections, so createThreadPool finds the set
                // non-empty and queries only them.
                listOfSitesFromGroupId(reqGroups);
                ResourceObject object = new ResourceObject();
                // A failed read only adds a warning, and the membership changes stay committed.
                object = getObject("account", nativeIdentifier, null);
                proResult.setObject(object);
            } catch (Exception e) {
                proResult.addWarning("Error occurred while fetching user " + nativeIdentifier + " - " + e.getMessage());
            }finally {
                // setting get back to false
                _isCreateOperation = false;
                _isCreateOpSuccess = false;

                //clearing the attribute data for further operations
                if (!Util.isEmpty(_siteCollections))
                    _siteCollections.clear();
            }
        }

        return proResult;
    }

    /**
     * The site collection URL is formed from each group URL and collected for further operations
     * @param reqGroups contains a list of group URLs from which the site collection URLs are taken
     */
    private void listOfSitesFromGroupId(List<String> reqGroups) {

        if(!Util.isEmpty(reqGroups)){

            for (String group: Util.safeIterable(reqGroups)){
                String url = null;

                if(Util.isNotNullOrEmpty(group)) {
                    // A group URL of the form <site>/_api/web/sitegroups/GetById(7) gives <site>:
                    // the cut ends one character before _api, dropping the slash.
                    int index = group.indexOf("_api");
                    if (index >= 0) {
                        url = group.substring(0, index - 1);
                        // A URL with spaces is lowercased and its spaces replaced with %20, the
                        // same shape getUsers gives site URLs with spaces.
                        if (url.contains(" ")) {
                            url = url.toLowerCase().replace(" ", "%20");
                        }
                        _siteCollections.add(url);
                    }
                }
            }
        }
    }

    /**
     * Process the provided provisioning request and forms the JSON body for account.
     * @param nativeIdentifier native Id of the user
     * @param op contains an operation value (Add or Remove)
     */
    private Map getAccountJSONObject(String nativeIdentifier, ProvisioningPlan.Operation op) {

        // Any operation other than Add or Remove gives an empty body.
        Map jsonReqObject = new HashMap();

        if (op.equals(ProvisioningPlan.Operation.Add)) {
            jsonReqObject.put("odata.type", "SP.User");
            jsonReqObject.put("LoginName", nativeIdentifier);
        } else if (op.equals(ProvisioningPlan.Operation.Remove)) {
            jsonReqObject.put("loginName", nativeIdentifier);
        }

        return jsonReqObject;
    }

    /**
     * Process the provided provisioning request and provides the provisioning endpoint URL as per op mentioned
     * @param groupUrl contains a group url for which REST API endpoint URL needs to be formed
     * @param op contains an operation value (Add or Remove)
     */
    private String GetGrpRestAPIUrl(String groupUrl,ProvisioningPlan.Operation op) throws Exception {

        // The group URL must contain GetById. From <site>/_api/web/sitegroups/GetById(7), a delete
        // gives .../sitegroups/removebyid(7), an update with null op .../sitegroups(7), Remove
        // .../sitegroups(7)/users/removeByLoginName, and any other op .../sitegroups(7)/users.
        String grpApiURL = null;
        if (groupUrl.contains("GetById")) {
            String url = groupUrl.substring(0, groupUrl.indexOf("GetById") - 1);
            // grpID keeps the parentheses, for example "(7)".
            String grpID = groupUrl.substring(groupUrl.indexOf("("));
            // _isDeleteGrpOP is set only by deleteGroup, which is how a delete is told apart from
            // an update when op is null.
            if(op==null && _isDeleteGrpOP){
                grpApiURL = url + "/removebyid" + grpID;
            }
            else if (op==null){
                grpApiURL = url + grpID;
            }
            else if (op == ProvisioningPlan.Operation.Remove) {
                grpApiURL = url + grpID + "/users/removeByLoginName";
            }
            else
                grpApiURL = url + grpID + "/users";

            if (Util.isNotNullOrEmpty(grpApiURL) && grpApiURL.contains(" ")) {
                    // The whole URL is lowercased when it contains a space, matching the
                    // lowercased site URLs built elsewhere.
                    grpApiURL = grpApiURL.toLowerCase().replace(" ", "%20");
            }
        } else {
            throw new Exception("GetById string expected in Group Url");
        }

        return grpApiURL;
    }

    /**
     * creates a new group at the provided group collection via REST API calls
     *
     * @param request maintains all the information processed from input
     * @param attrRequests collects the attribute information sent by user
     */
    public ProvisioningResult createGroup(ProvisioningPlan.AbstractRequest request,  List<ProvisioningPlan.AttributeRequest> attrRequests) {


        // Both SiteCollection and Title are required. The group is posted to the site's sitegroups
        // endpoint, and the created group parsed from a 201 reply becomes the result object.
        ProvisioningResult result = new ProvisioningResult();
        ResourceObject ro = null;

        try {
            int responseCode = 400;
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            String url = null, title = null;
            for (ProvisioningPlan.AttributeRequest req : Util.safeIterable(attrRequests)) {
                if ("SiteCollection".equalsIgnoreCase(req.getName())) {
                    url = (String) req.getValue();
                } else if ("Title".equalsIgnoreCase(req.getName())) {
                    title = (String) req.getValue();
                }
            }

            if (Util.isEmpty(url) || Util.isEmpty(title)) {
                throw new InvalidRequestException("error_required_attribute_missing");
            }

            try {
                Map jsonReqObject = null;

                // SiteCollection and Azure AD Groups are left out of the body by
                // getGroupJsonObject.
                jsonReqObject = getGroupJsonObject(attrRequests);
                StringBuffer paramBuffer = new StringBuffer();
                paramBuffer.append(JsonUtil.toJson(jsonReqObject));
                URL conUrl = new URL(getURLEncoded(url) + "/_api/web/sitegroups");
                _log.debug(()->"REST API URL string - " + conUrl.toString());

                responseCode = SPOConnectionManager.processPOSTRequest(conUrl, "POST", paramBuffer, getHttpAdapter(), _accessToken,
                        true, false);

                // A status other than 201 that comes back without an exception leaves the result
                // committed but without an object, and create then adds the error_Get_Return_null
                // warning.
                if (responseCode == 201) {

                    // httpAdapter is the instance getHttpAdapter set up for the POST just above,
                    // so it holds this reply.
                    String response =  httpAdapter.getResponseMessage();

                    if (Util.isNotNullOrEmpty(response)) {
                        Map _jsonObject = (Map) JsonUtil.parseJson(response);
                        ro = createGroupResourceObject(_jsonObject);

                        if (ro!=null){
                            result.setObject(ro);
                        }
                    }
                }

            }catch (Exception e) {
                // Failures of the REST step carry the group title in the message; the outer catch
                // handles the missing-attribute case.
                String errorMsg = "Create operation failed for group - " + title + ", Error: " + getExceptionMessage(e);
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError(errorMsg);
                request.setResult(result);
                _log.error(()->e.getMessage(),e);

            }

        } catch (Exception e) {
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(e.getMessage());
            request.setResult(result);
            _log.error(()->e.getMessage(),e);
        }
        return result;
    }

    /**
     * Join point descriptors used by the tracing calls in the methods below; ajc$preClinit assigns
     * them when the class is initialised.
     */
    private static JoinPoint.StaticPart ajc$tjp_34;
    private static JoinPoint.StaticPart ajc$tjp_35;
    private static JoinPoint.StaticPart ajc$tjp_36;
    private static JoinPoint.StaticPart ajc$tjp_37;
    private static JoinPoint.StaticPart ajc$tjp_38;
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

    // Update group operation
    public ProvisioningResult updateGroup(final String nativeIdentity, final List<AttributeRequest> attrRequests) {
        // Each traced method builds a join point from its descriptor and arguments, reports entry
        // to the tracing aspect, and reports exit with the result or the throwable before passing
        // it on; the method's own logic sits between those calls.
        JoinPoint point = Factory.makeJP(ajc$tjp_34, this, this, nativeIdentity, attrRequests);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            ProvisioningResult result = new ProvisioningResult();

            try {
                HttpURLConnection urlConnection = null;
                int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);

                if (Util.isEmpty(nativeIdentity))
                    throw new InvalidRequestException("error_Native_Identity_empty");

                // Azure AD Groups changes are applied first, each as a membership call on this
                // group; their failures land on that attribute request, not on the result returned
                // here.
                for (AttributeRequest req : Util.safeIterable(attrRequests)) {
                    if ("Azure AD Groups".equalsIgnoreCase(req.getName()))
                        addRemoveAzureADGroups(nativeIdentity, req);
                }

                try {
                    Map jsonReqObject = null;

                    // The remaining attributes form the update body, which always carries
                    // odata.type SP.Group.
                    jsonReqObject = getGroupJsonObject(attrRequests);

                    // Setup parameters for processing the REST API call to update the group.
                    StringBuffer paramBffr = new StringBuffer();
                    paramBffr.append(JsonUtil.toJson(jsonReqObject));

                    // With a null op and no delete flag the URL is the group itself, for example
                    // <site>/_api/web/sitegroups(7).
                    URL conUrl = new URL(GetGrpRestAPIUrl(nativeIdentity, null));
                    _log.debug(() -> {
                        // Building the log text is traced as its own lambda join point, with
                        // entry, exit and throw reported like a method.
                        JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_60, null, null, conUrl);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodEntry(lambdaPoint);
                            String msg = "REST API URL string - " + conUrl.toString();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodExit(lambdaPoint, msg);
                            return msg;
                        } catch (Throwable t) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodThrow(lambdaPoint, t);
                            throw t;
                        }
                    });

                    urlConnection = (HttpURLConnection) conUrl.openConnection();
                    responseCode = SPOConnectionManager.processPOSTRequest(
                                                                           conUrl,
                                                                           "POST",
                                                                           paramBffr,
                                                                           getHttpAdapter(),
                                                                           _accessToken,
                                                                           true,
                                                                           true);

                } catch (Exception e) {
                    final String errorMsg = "Update operation failed for group - " + nativeIdentity + ", Error: "
                            + getExceptionMessage(e);
                    result.setStatus(ProvisioningResult.STATUS_FAILED);
                    result.addError(errorMsg);
                    _log.error(() -> {
                        JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_59, null, null, e);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodEntry(lambdaPoint);
                            String msg = e.getMessage();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodExit(lambdaPoint, msg);
                            return msg;
                        } catch (Throwable t) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodThrow(lambdaPoint, t);
                            throw t;
                        }
                    }, e);
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            } catch (Exception e) {
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError(e.getMessage());
                _log.error(() -> {
                    JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_58, null, null, e);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodEntry(lambdaPoint);
                        String msg = e.getMessage();
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodExit(lambdaPoint, msg);
                        return msg;
                    } catch (Throwable t) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodThrow(lambdaPoint, t);
                        throw t;
                    }
                }, e);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e1) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
            throw e1;
        }
    }

    // Delete group operation
    public ProvisioningResult deleteGroup(final AbstractRequest req) {
        // Deletes by posting an empty body to removebyid on the site's group collection.
        JoinPoint point = Factory.makeJP(ajc$tjp_35, this, this, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            ProvisioningResult result = new ProvisioningResult();

            try {
                String nativeIdentity = null;
                nativeIdentity = req.getNativeIdentity();

                if (Util.isEmpty(nativeIdentity))
                    throw new InvalidRequestException("error_Native_Identity_empty");

                int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;

                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                // Setup parameters for processing the REST API call to delete the group.
                StringBuffer paramBffr = new StringBuffer();
                HttpURLConnection _urlConnection = null;
                try {
                    // Set before the URL is built so that GetGrpRestAPIUrl picks removebyid; the
                    // outer finally clears it on every path.
                    _isDeleteGrpOP = true;
                    // <site>/_api/web/sitegroups/GetById(7) becomes
                    // <site>/_api/web/sitegroups/removebyid(7), then percent-encoded with the
                    // slashes kept.
                    URL conUrl = new URL(getURLEncoded(GetGrpRestAPIUrl(nativeIdentity, null)));
                    _log.debug(() -> {
                        JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_57, null, null, conUrl);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodEntry(lambdaPoint);
                            String msg = "REST API URL string - " + conUrl.toString();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodExit(lambdaPoint, msg);
                            return msg;
                        } catch (Throwable t) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodThrow(lambdaPoint, t);
                            throw t;
                        }
                    });
                    _urlConnection = (HttpURLConnection) conUrl.openConnection();
                    responseCode = SPOConnectionManager.processPOSTRequest(
                                                                           conUrl,
                                                                           "POST",
                                                                           paramBffr,
                                                                           getHttpAdapter(),
                                                                           _accessToken,
                                                                           false,
                                                                           false);

                } catch (Exception e) {
                    final String errorMsg = "Delete operation failed for group - " + nativeIdentity + ", Error: "
                            + getExceptionMessage(e);
                    result.setStatus(ProvisioningResult.STATUS_FAILED);
                    result.addError(errorMsg);
                    _log.error(() -> {
                        JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_56, null, null, e);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodEntry(lambdaPoint);
                            String msg = e.getMessage();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodExit(lambdaPoint, msg);
                            return msg;
                        } catch (Throwable t) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodThrow(lambdaPoint, t);
                            throw t;
                        }
                    }, e);
                } finally {
                    if (_urlConnection != null)
                        _urlConnection.disconnect();
                }
            } catch (Exception e) {
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError(e.getMessage());
                _log.error(() -> {
                    JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_55, null, null, e);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodEntry(lambdaPoint);
                        String msg = e.getMessage();
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodExit(lambdaPoint, msg);
                        return msg;
                    } catch (Throwable t) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                .traceMethodThrow(lambdaPoint, t);
                        throw t;
                    }
                }, e);
            } finally {
                _isDeleteGrpOP = false;
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
            return result;
        } catch (Throwable e1) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
            throw e1;
        }
    }

    private Map getGroupJsonObject(final List<AttributeRequest> attrRequests) {
        // Turns attribute requests into the REST body: Title as is, the two membership settings
        // and Yes or No values mapped to "true" or "false", and other strings as is. Values that
        // are neither String nor Boolean, and empty ones, are skipped; Boolean true becomes
        // "true".
        JoinPoint point = Factory.makeJP(ajc$tjp_36, this, this, attrRequests);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map jsonReqObject = new HashMap();

            for (AttributeRequest req : Util.safeIterable(attrRequests)) {
                String value = null;
                String name = req.getName();
                Object objVal = req.getValue();

                if (objVal != null) {
                    if (objVal instanceof Boolean)
                        value = String.valueOf(objVal);
                    else if (objVal instanceof String)
                        value = (String) req.getValue();

                    if (Util.isNotNullOrEmpty(value)) {
                        if ("SiteCollection".equalsIgnoreCase(name) || "Azure AD Groups".equalsIgnoreCase(name)) // skip SiteCollection and Azure AD Groups
                            continue;
                        else if ("Title".equalsIgnoreCase(name))
                            jsonReqObject.put("Title", value);
                        else if ("AllowMembersEditMembership".equalsIgnoreCase(name)) {
                            // The inverse of handleSpecialValueAtt: "Group Members" gives "true"
                            // and any other text gives "false".
                            if ("Group Members".equalsIgnoreCase(value))
                                jsonReqObject.put(name, "true");
                            else
                                jsonReqObject.put(name, "false");
                        } else if ("OnlyAllowMembersViewMembership".equalsIgnoreCase(name)) {
                            // "Everyone" gives "false" and any other text gives "true", again the
                            // inverse of the mapping applied on read.
                            if ("Everyone".equalsIgnoreCase(value))
                                jsonReqObject.put(name, "false");
                            else
                                jsonReqObject.put(name, "true");
                        }
                        // Yes/No values are sent as true/false
                        else if ("Yes".equalsIgnoreCase(value))
                            jsonReqObject.put(name, "true");
                        else if ("No".equalsIgnoreCase(value))
                            jsonReqObject.put(name, "false");
                        else
                            jsonReqObject.put(name, value);
                    }
                }
            }
            jsonReqObject.put("odata.type", "SP.Group");
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, jsonReqObject);
            return jsonReqObject;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    // Add/remove AzureAD group operation
    private void addRemoveAzureADGroups(final String groupUrl, final AttributeRequest req) {
        // Adds each Azure AD group to, or removes it from, this SharePoint group by calling
        // updateAccount with the Azure group's login name as the account and a Groups request
        // whose value is this group's URL.
        JoinPoint point = Factory.makeJP(ajc$tjp_37, this, this, groupUrl, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            List errorMsg = null;
            String tempMsg = null;

            // The map's keys are only "Add" and "Remove".
            Map mapOfGroups = getRequestedAzureGroupMap(groupUrl, req);

            for (String key : (Iterable<String>) (Iterable) Util.safeIterable(mapOfGroups.keySet())) {
                List azureGroups = (List) mapOfGroups.get(key);
                for (String group : (Iterable<String>) (Iterable) Util.safeIterable(azureGroups)) {
                    String grpLoginName = null;
                    try {
                        AttributeRequest grpReq = new AttributeRequest();
                        grpReq.setName("Groups");

                        if (key.equalsIgnoreCase("Add"))
                            grpReq.setOperation(ProvisioningPlan.Operation.Add);
                        else if (key.equalsIgnoreCase("Remove"))
                            grpReq.setOperation(ProvisioningPlan.Operation.Remove);

                        // The SharePoint group URL is the value, so updateAccount builds the users
                        // or users/removeByLoginName endpoint from it.
                        grpReq.setValue(groupUrl);

                        List lstReq = new ArrayList();
                        lstReq.add(grpReq);

                        ProvisioningResult tempResult = new ProvisioningResult();

                        // The login name is enclosed in brackets
                        int index = group.indexOf('[');
                        // "Team [login]" gives "login": everything after the first "[" except the
                        // last character is taken, and a value without "[" is used whole.
                        if (index >= 0)
                            grpLoginName = group.substring(index + 1, group.length() - 1);
                        else
                            grpLoginName = group;

                        if (Util.isNullOrEmpty(grpLoginName)) {
                            _log.error(() -> {
                                JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_54, null, null);
                                try {
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                            .traceMethodEntry(lambdaPoint);
                                    String msg = "LoginName not found";
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                            .traceMethodExit(lambdaPoint, msg);
                                    return msg;
                                } catch (Throwable t) {
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                            .traceMethodThrow(lambdaPoint, t);
                                    throw t;
                                }
                            });
                            throw new InvalidRequestException("error_Azure_group_login_name_missing");
                        }

                        String groupLoginName = grpLoginName;
                        _log.debug(() -> {
                            JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_53, null, null, groupLoginName);
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodEntry(lambdaPoint);
                                String msg = "Azure AD group LoginName - " + groupLoginName;
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodExit(lambdaPoint, msg);
                                return msg;
                            } catch (Throwable t) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodThrow(lambdaPoint, t);
                                throw t;
                            }
                        });

                        // updateAccount keeps per-group failures on the attribute request, so both
                        // its own errors and the result on lstReq's first entry are checked below.
                        tempResult = updateAccount(grpLoginName, lstReq);

                        List lstMsg = new ArrayList();

                        if (tempResult != null && !Util.isEmpty(tempResult.getErrors())) {
                            lstMsg = tempResult.getErrors();
                        } else {
                            tempResult = ((AttributeRequest) lstReq.get(0)).getResult();
                            if (tempResult != null && !Util.isEmpty(tempResult.getErrors()))
                                lstMsg = tempResult.getErrors();
                        }

                        if (!Util.isEmpty(lstMsg)) {
                            // Errors are joined with tabs into one message for this attribute.
                            for (Message error : tempResult.getErrors()) {
                                if (Util.isNullOrEmpty(tempMsg))
                                    tempMsg = error.toString() + "\t";
                                else
                                    tempMsg += error.toString() + "\t";
                            }
                        }

                    } catch (Exception e) {

                        _log.error(() -> {
                            JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_52, null, null,
                                    new Object[] { req, group, e });
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodEntry(lambdaPoint);
                                String msg = "Failed to " + req.getOperation().toString() + " Azure AD group "
                                        + group + " - " + e.getMessage();
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodExit(lambdaPoint, msg);
                                return msg;
                            } catch (Throwable t) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                        .traceMethodThrow(lambdaPoint, t);
                                throw t;
                            }
                        });

                        // A failure for one group is recorded and the remaining groups are still
                        // tried.
                        if (Util.isNullOrEmpty(tempMsg))
                            tempMsg = e.getMessage() + "\t";
                        else
                            tempMsg += e.getMessage() + "\t";
                    }
                }
            }
            // The attribute request gets a failed result; updateGroup's own result is not changed
            // by this.
            if (Util.isNotNullOrEmpty(tempMsg)) {
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError(tempMsg);
                req.setResult(result);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e1) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
            throw e1;
        }
    }

    // Get the azure groups of a group in a map [Add/Remove, List of Azure Groups]
    private Map<String, List<String>> getRequestedAzureGroupMap(final String groupUrl, final AttributeRequest req) {
        // Add and Remove pass the requested groups straight through; any other operation, such as
        // Set, is compared with the groups the SharePoint group has now.
        JoinPoint point = Factory.makeJP(ajc$tjp_38, this, this, groupUrl, req);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map azureGroups = new HashMap();
            ResourceObject ro = null;
            List addAzureGroups = new ArrayList();
            List existingAzureADGroups = new ArrayList();
            List requestedAzureADGroups = new ArrayList();

            Object objVal = req.getValue();
            ProvisioningPlan.Operation op = req.getOperation();

            if (objVal instanceof String) {
                requestedAzureADGroups.add((String) objVal);
            } else if (objVal instanceof List)
                requestedAzureADGroups.addAll((List<String>) objVal);

            if (op == ProvisioningPlan.Operation.Add) {
                addAzureGroups.addAll(requestedAzureADGroups);
                azureGroups.put("Add", requestedAzureADGroups);
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, azureGroups);
                return azureGroups;
            } else if (op == ProvisioningPlan.Operation.Remove) {
                azureGroups.put("Remove", requestedAzureADGroups);
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, azureGroups);
                return azureGroups;
            } else {

                try {
                    // If the read fails, the existing list stays empty, so every requested group
                    // is added and none is removed.
                    ro = getObject("group", groupUrl, null);
                } catch (ConnectorException e) {
                    _log.error(() -> {
                        JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_51, null, null, e);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodEntry(lambdaPoint);
                            String msg = "Failed to get existing Azure AD Groups - " + e.getMessage();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodExit(lambdaPoint, msg);
                            return msg;
                        } catch (Throwable t) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                                    .traceMethodThrow(lambdaPoint, t);
                            throw t;
                        }
                    });
                }

                if (ro != null)
                    existingAzureADGroups = (List) ro.get("Azure AD Groups");

                // Existing [A, B] with requested [B, C] gives Add [C] and Remove [A]: requested
                // groups already present are taken off the existing list, and whatever is left
                // there is removed. A null value skips this, so every existing group is removed.
                if (objVal != null) {
                    if (!Util.isEmpty(existingAzureADGroups)) {
                        for (String group : (Iterable<String>) (Iterable) Util.safeIterable(requestedAzureADGroups)) {
                            if (!existingAzureADGroups.contains(group))
                                addAzureGroups.add(group);
                            else
                                existingAzureADGroups.remove(group); // if it exists then we need to remove it from existing azure group attribute.
                        }
                    } else if (!Util.isEmpty(requestedAzureADGroups))
                        addAzureGroups.addAll(requestedAzureADGroups);
                }

                if (!Util.isEmpty(existingAzureADGroups))
                    azureGroups.put("Remove", existingAzureADGroups);

                if (!Util.isEmpty(addAzureGroups))
                    azureGroups.put("Add", addAzureGroups);

                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, azureGroups);
                return azureGroups;

            }
        } catch (Throwable e1) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
            throw e1;
        }
    }

    /**
     * Merges the user's entries from all site iterators into one account object,
     * collecting groups, site collections and admin sites.
     */
    public ResourceObject finalConsolidatedUser(String loginName, Set<SitesIterator> ObjectList) {
        _log.debug(() -> "final Consolidation for user : " + loginName);
        // Keyed by login name, so one entry builds up across all sites.
        Map<String, Map<String, Object>> finalMap = new LinkedHashMap<String, Map<String, Object>>();
        // The set's iteration order decides which site's map is kept as the base and the order of
        // the merged lists.
        for (SitesIterator siteItr : ObjectList) {
            Map<String, Object> _objMap = (Map<String, Object>) siteItr.getObjectByLoginName(loginName);
            if (_objMap == null) {
                // Falls back to the lowercased login name when the exact key is missing on a site.
                _objMap = (Map<String, Object>) siteItr.getObjectByLoginName(loginName.toLowerCase());
            }
            // The first site's map is kept and changed in place, and later sites append their
            // Groups, SiteCollections and AdminOfSites. For example site1 with Groups [g1] and
            // site2 with Groups [g2] where the user is admin give Groups [g1, g2], SiteCollections
            // [site1, site2] and AdminOfSites [site2].
            if (finalMap.containsKey(loginName)) {
                List<Object> _groupsList = (List<Object>) _objMap.get("Groups");
                Map<String, Object> _existingMap = finalMap.get(loginName);
                List<Object> _allGroups = (List<Object>) _existingMap.get("Groups");
                if (null == _allGroups) {
                    _allGroups = new ArrayList<Object>();
                }
                if (!Util.isEmpty(_groupsList)) {
                    _allGroups.addAll(_groupsList);
                }
                _existingMap.put("Groups", _allGroups);
                finalMap.put(loginName, _existingMap);
                List<Object> _sites = (List<Object>) _objMap.get("SiteCollections");
                if (!Util.isEmpty(_sites)) {
                    Map<String, Object> _existing = finalMap.get(loginName);
                    List<Object> _allSites = (List<Object>) _existing.get("SiteCollections");
                    // SiteCollections are appended only when the kept map already has some, which
                    // populateUserMap sets for every non-empty map built with a site.
                    if (!Util.isEmpty(_allSites)) {
                        _allSites.addAll(_sites);
                        _existing.put("SiteCollections", _allSites);
                        finalMap.put(loginName, _existing);
                    }
                }
                List<Object> _adminSites = (List<Object>) _objMap.get("AdminOfSites");
                if (!Util.isEmpty(_adminSites)) {
                    Map<String, Object> _existing1 = finalMap.get(loginName);
                    // putIfAbsent creates the list on the first site where the user is an admin.
                    _existing1.putIfAbsent("AdminOfSites", new ArrayList<Object>());
                    List<Object> _allAdminSites = (List<Object>) _existing1.get("AdminOfSites");
                    if (_allAdminSites != null) {
                        _allAdminSites.addAll(_adminSites);
                        _existing1.put("AdminOfSites", _allAdminSites);
                        finalMap.put(loginName, _existing1);
                    }
                }
            } else {
                finalMap.put(loginName, _objMap);
            }
        }
        // The merged map is turned into a ResourceObject through the account schema.
        ResourceObject ro = defaultTransformObject(getApplication().getAccountSchema(), finalMap.get(loginName));
        return ro;
    }

    public List<Object> getAllGroups(String siteUrl, int pageSize, int end) throws ConnectorException {
        // In get-object mode siteUrl is a group URL (its odata.id) and the one group is returned
        // with its users; otherwise one page of the site's groups is read, $top=pageSize after
        // $skip=end, with users expanded and the listed fields selected.
        String siteUrlForGroup = siteUrl;
        _log.debug(() -> "fetching Groups for : " + siteUrlForGroup);
        List<Object> groups = new ArrayList<>();
        int statusCode = 400;
        HttpURLConnection http = null;
        try {
            URL url = null;
            siteUrl = getURLEncoded(siteUrl);
            if (_isGetObject) {
                url = new URL(siteUrl + "?$expand=Users");
            } else {
                url = new URL(siteUrl + String.format("/_api/web/sitegroups?$expand=Users&$select=Users/LoginName,Users/PrincipalType,Users/Title,Id,odata.id,OwnerTitle,LoginName,Title,Description,AllowMembersEditMembership,AutoAcceptRequestToJoinLeave,AllowRequestToJoinLeave,RequestToJoinLeaveEmailSetting,OnlyAllowMembersViewMembership" + "&$top=%d&$skip=%d", pageSize, end));
            }
            Map<Integer, String> statusCodeMap = processReadRequest(url);
            // Token expired: re-authenticate and retry once with the same URL and page window,
            // except for personal ("-my") sites
            if (statusCodeMap.containsKey(401) && !url.toString().contains("-my")) {
                initialise();
                generateAccessToken();
                statusCodeMap = processReadRequest(url);
            }
            if (statusCodeMap.containsKey(200)) {
                String apiResult = statusCodeMap.get(200);
                Map<String, Object> _jsonObject = (Map<String, Object>) JsonUtil.parseJson(apiResult);
                if (_isGetObject) {
                    groups.add(_jsonObject);
                } else {
                    groups = (List<Object>) _jsonObject.get("value");
                }
            }
        } catch (Exception e) {
            _log.error(() -> "Exception While fetching Groups : " + e.getMessage());
            throw SPOConnectionManager.exceptionBucketing(e);
        }
        return groups;
    }

    /**
     * Returns null for a null or empty input.
     */
    public ResourceObject createGroupResourceObject(Object object) throws ConnectorException {
        _log.debug(() -> "Creating final Map for Group");
        Map<String, Object> map;
        Map<String, Object> finalMap = new HashMap<>();
        ResourceObject ro = null;
        if (null != object) {
            map = (Map<String, Object>) object;
            if (!Util.isEmpty(map)) {
                Schema schema = getApplication().getSchema("group");
                String grpTitle = "";
                List<String> azureGroups = new ArrayList<>();
                List<String> attNames = schema.getAttributeNames();
                // Only attributes named in the group schema are copied from the REST object.
                for (String att : attNames) {
                    if (map.containsKey(att)) {
                        finalMap.put(att, map.get(att));
                    }
                }
                finalMap.put("Group URL", map.get("odata.id"));
                grpTitle = (String) map.get("Title");
                // Title "Members" with odata.id <site>/_api/Web/SiteGroups/GetById(3) gives Name
                // "Members [<site>]", so groups with the same title on different sites stay
                // distinct.
                if (map.get("odata.id") != null) {
                    String restApiUrl = (String) map.get("odata.id");
                    String siteUrl = "";
                    int index = restApiUrl.indexOf("_api");
                    if (index >= 0) {
                        siteUrl = restApiUrl.substring(0, index - 1);
                    }
                    if (Util.isNotNullOrEmpty(siteUrl)) {
                        grpTitle = grpTitle + " [" + siteUrl + "]";
                    }
                }
                finalMap.put("Name", grpTitle);
                finalMap.put("Id".toUpperCase(), map.get("Id"));
                if (null != map.get("Users")) {
                    List<Map<String, Object>> users = (List<Map<String, Object>>) map.get("Users");
                    // Only members of PrincipalType 4 are listed, as "Title [LoginName]", and
                    // members with neither value are skipped; this is the bracketed form
                    // addRemoveAzureADGroups reads back.
                    for (Object o : users) {
                        Map<String, Object> user = (Map<String, Object>) o;
                        int principalType = ((Integer) user.get("PrincipalType")).intValue();
                        // Principal type 4 marks a security group member
                        if (principalType == 4) {
                            String loginName = (String) user.get("LoginName");
                            String title = (String) user.get("Title");
                            if (Util.isNotNullOrEmpty(loginName) || Util.isNotNullOrEmpty(title)) {
                                loginName = title + " [" + loginName + "]";
                            } else if (!Util.isNotNullOrEmpty(loginName)) {
                                continue;
                            }
                            azureGroups.add(loginName);
                        }
                    }
                }
                if (!Util.isEmpty(azureGroups))
                    finalMap.put("Azure AD Groups", azureGroups);
                // Boolean settings are turned into the display values that getGroupJsonObject maps
                // back on write.
                handleSpecialValueAtt(finalMap);
                ro = defaultTransformObject(schema, finalMap);
            }
            if (ro != null) {
                String roDisplayName = ro.getDisplayName();
                _log.debug(() -> "Resource Object created : " + roDisplayName);
            }
        }
        return ro;
    }

    private void handleSpecialValueAtt(Map<String, Object> finalGroup) {
        // Each value is compared as text: "true" gives "Group Members" for
        // AllowMembersEditMembership and "Yes" for the two join and leave settings, and
        // OnlyAllowMembersViewMembership gives "Everyone" only for "false". Any other text takes
        // the opposite branch, and a failure is only logged, keeping the values converted before
        // it.
        try {
            if (finalGroup.containsKey("AllowMembersEditMembership") && finalGroup.get("AllowMembersEditMembership") != null) {
                String value = finalGroup.get("AllowMembersEditMembership").toString();
                if (value.equalsIgnoreCase("true")) {
                    finalGroup.put("AllowMembersEditMembership", "Group Members");
                } else {
                    finalGroup.put("AllowMembersEditMembership", "Group Owner");
                }
            }
            if (finalGroup.containsKey("OnlyAllowMembersViewMembership") && finalGroup.get("OnlyAllowMembersViewMembership") != null) {
                String value = finalGroup.get("OnlyAllowMembersViewMembership").toString();
                if (value.equalsIgnoreCase("false")) {
                    finalGroup.put("OnlyAllowMembersViewMembership", "Everyone");
                } else {
                    finalGroup.put("OnlyAllowMembersViewMembership", "Group Members");
                }
            }
            if (finalGroup.containsKey("AllowRequestToJoinLeave") && finalGroup.get("AllowRequestToJoinLeave") != null) {
                String value = finalGroup.get("AllowRequestToJoinLeave").toString();
                if (value.equalsIgnoreCase("true")) {
                    finalGroup.put("AllowRequestToJoinLeave", "Yes");
                } else {
                    finalGroup.put("AllowRequestToJoinLeave", "No");
                }
            }
            if (finalGroup.containsKey("AutoAcceptRequestToJoinLeave") && finalGroup.get("AutoAcceptRequestToJoinLeave") != null) {
                String value = finalGroup.get("AutoAcceptRequestToJoinLeave").toString();
                if (value.equalsIgnoreCase("true")) {
                    finalGroup.put("AutoAcceptRequestToJoinLeave", "Yes");
                } else {
                    finalGroup.put("AutoAcceptRequestToJoinLeave", "No");
                }
            }
        } catch (Exception e) {
            _log.error(() -> "Failed to convert group attribute value -" + e.getMessage());
        }
    }

    /**
     * URL-encodes the given URL while keeping the scheme separator and path slashes intact.
     */
    public String getURLEncoded(String value) throws UnsupportedEncodingException {
        // URLEncoder turns "://" into %3A%2F%2F and each slash into %2F, and the first and second
        // replacements restore them; a path ending in "a b" comes out as "a+b". Characters such as
        // "(", ")", "'" and "?" stay percent-encoded.
        try {
            value = URLEncoder.encode(value, "UTF-8");
            value = value.replaceFirst("%3A%2F%2F", "://");
            value = value.replaceAll("%2F", "/");
            // A %20 already in the input is first encoded to %2520 and turned back here, so
            // callers pass spaces as %20 to keep them, while a raw space would come out as "+".
            value = value.replaceAll("%2520", "%20");
        } catch (UnsupportedEncodingException e) {
            _log.error(() -> "Exception While Encoding url :  " + e.getMessage());
            throw e;
        }
        return value;
    }
    /**
     * More join point descriptors, all assigned in ajc$preClinit.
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

    // Builds the AspectJ join point descriptors for this class's constructors, methods and lambdas
    private static void ajc$preClinit() {
        Factory factory = new Factory("O365SharepointOnlineConnector.java", O365SharepointOnlineConnector.class);
        // Each makeSJP call pairs a join point kind with a signature built from modifiers, name,
        // declaring type, parameter types and names, declared exceptions and return type; the
        // traced methods hand these descriptors to the aspect.
        ajc$tjp_0 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.Application", "application", ""), 69);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getHttpAdapter", "branobex.connector.O365SharepointOnlineConnector", "",
                "", "", "branobex.connector.ApacheHttpWrapperAdapter"), 103);
        ajc$tjp_10 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getPartitionName", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:int:java.lang.String", "type:currentPartition:filter", "", "java.lang.String"), 366);
        ajc$tjp_100 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getObject$13",
                "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.connector.ConnectorException", "objectType:e", "", "java.lang.Object"), 445);
        ajc$tjp_101 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getObject$12",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "roDisplayName", "",
                "java.lang.Object"), 442);
        ajc$tjp_102 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getObject$11",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String:java.lang.String",
                "objectType:userIdentity", "", "java.lang.Object"), 437);
        ajc$tjp_103 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getObject$10",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "objectType", "",
                "java.lang.Object"), 407);
        ajc$tjp_104 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getIteratorPartitions$9",
                "branobex.connector.O365SharepointOnlineConnector", "java.util.List", "partitions", "",
                "java.lang.Object"), 348);
        ajc$tjp_105 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getIteratorPartitions$8",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 328);
        ajc$tjp_106 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$generateAccessToken$7",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                267);
        ajc$tjp_107 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$testConfiguration$6",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 253);
        ajc$tjp_108 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$testConfiguration$5",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 250);
        ajc$tjp_109 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$isRetryableErrorMessage$4",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "message", "",
                "java.lang.Object"), 200);
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterateObjects", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.Partition", "partition", "branobex.connector.ConnectorException",
                "branobex.tools.CloseableIterator"), 380);
        ajc$tjp_110 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$initialise$3",
                "branobex.connector.O365SharepointOnlineConnector", "branobex.tools.GeneralException", "ge", "",
                "java.lang.Object"), 176);
        ajc$tjp_111 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$initialise$2",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 170);
        ajc$tjp_112 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$initialise$1",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "grantType", "",
                "java.lang.Object"), 121);
        ajc$tjp_113 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$initialise$0",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 115);
        // The staticinitialization descriptor, the one initLogger receives in the class's static
        // block.
        ajc$tjp_114 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.O365SharepointOnlineConnector"), 79);
        ajc$tjp_12 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getObject", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:java.lang.String:java.util.Map", "objectType:identity:options",
                "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 407);
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "createThreadPool", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String", "identity", "java.lang.Exception", "branobex.object.ResourceObject"), 460);
        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "iterateObjects", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options",
                "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 513);
        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getAllSites", "branobex.connector.O365SharepointOnlineConnector", "", "",
                "branobex.connector.ConnectorException", "java.util.Set"), 550);
        ajc$tjp_16 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getUsers", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:int:int:java.lang.String:java.lang.String",
                "siteCollectionUrl:pageSize:endRow:identity:partitionFilter",
                "branobex.connector.ConnectorException:java.io.IOException", "java.util.List"), 610);
        ajc$tjp_17 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "processReadRequest", "branobex.connector.O365SharepointOnlineConnector",
                "java.net.URL", "url", "java.io.IOException:branobex.connector.ConnectorException", "java.util.Map"),
                709);
        ajc$tjp_18 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "closeHttpClient", "branobex.connector.O365SharepointOnlineConnector", "",
                "", "", "void"), 762);
        ajc$tjp_19 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "isRetryableErrorCode", "branobex.connector.O365SharepointOnlineConnector",
                "int", "responseCode", "", "boolean"), 773);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "initialise", "branobex.connector.O365SharepointOnlineConnector", "", "",
                "branobex.connector.ConnectorException", "void"), 115);
        ajc$tjp_20 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getRetryInterval", "branobex.connector.O365SharepointOnlineConnector",
                "int:java.lang.String", "retryCount:retryAfter", "", "int"), 785);
        ajc$tjp_21 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "populateUserMap", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.Object:java.lang.String", "user:url", "branobex.connector.SchemaNotDefinedException",
                "java.util.Map"), 805);
        ajc$tjp_22 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "provision", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan", "plan",
                "branobex.connector.ConnectorException:branobex.tools.GeneralException",
                "branobex.object.ProvisioningResult"), 883);
        ajc$tjp_23 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getSchema", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "branobex.object.Schema"), 1033);
        ajc$tjp_24 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "callIQService", "branobex.connector.O365SharepointOnlineConnector",
                "java.util.Map:java.lang.String", "Data:ruleType", "java.lang.Exception",
                "branobex.object.RpcResponse"), 1049);
        ajc$tjp_25 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "IncludeRules", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:java.util.Map", "operation:Data", "java.lang.Exception", "void"), 1056);
        ajc$tjp_26 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "EncodePasswords", "branobex.connector.O365SharepointOnlineConnector", "",
                "", "java.lang.Exception", "java.util.Map"), 1094);
        ajc$tjp_27 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getExceptionMessage", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.Exception", "expObj", "", "java.lang.String"), 1110);
        ajc$tjp_28 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "create", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List", "req:attrRequests",
                "branobex.connector.ConnectorException", "branobex.object.ProvisioningResult"), 1129);
        ajc$tjp_29 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "updateAccount", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:java.util.List", "nativeIdentifier:items", "java.lang.Exception",
                "branobex.object.ProvisioningResult"), 1191);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "isRetryableErrorMessage",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "errorMessage", "", "boolean"),
                190);
        ajc$tjp_30 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "listOfSitesFromGroupId",
                "branobex.connector.O365SharepointOnlineConnector", "java.util.List", "reqGroups", "", "void"), 1292);
        ajc$tjp_31 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getAccountJSONObject", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.object.ProvisioningPlan$Operation", "nativeIdentifier:op", "",
                "java.util.Map"), 1317);
        ajc$tjp_32 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "GetGrpRestAPIUrl", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.object.ProvisioningPlan$Operation", "groupUrl:op", "java.lang.Exception",
                "java.lang.String"), 1336);
        ajc$tjp_33 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "createGroup", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest:java.util.List", "request:attrRequests", "",
                "branobex.object.ProvisioningResult"), 1371);
        ajc$tjp_34 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "updateGroup", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:java.util.List", "nativeIdentity:attrRequests", "",
                "branobex.object.ProvisioningResult"), 1441);
        ajc$tjp_35 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "deleteGroup", "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest", "req", "", "branobex.object.ProvisioningResult"),
                1497);
        ajc$tjp_36 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getGroupJsonObject", "branobex.connector.O365SharepointOnlineConnector",
                "java.util.List", "attrRequests", "", "java.util.Map"), 1550);
        ajc$tjp_37 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "addRemoveAzureADGroups",
                "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.object.ProvisioningPlan$AttributeRequest", "groupUrl:req", "", "void"),
                1604);
        ajc$tjp_38 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getRequestedAzureGroupMap",
                "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:branobex.object.ProvisioningPlan$AttributeRequest", "groupUrl:req", "",
                "java.util.Map"), 1684);
        ajc$tjp_39 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "finalConsolidatedUser", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:java.util.Set", "loginName:iterators", "", "branobex.object.ResourceObject"), 1755);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getConnectorRetryableErrors",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.util.List"), 216);
        ajc$tjp_40 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getAllGroups", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:int:int", "siteUrl:pageSize:end", "branobex.connector.ConnectorException",
                "java.util.List"), 2274);
        ajc$tjp_41 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "createGroupResourceObject",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Object", "object",
                "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 2449);
        ajc$tjp_42 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "handleSpecialValueAtt", "branobex.connector.O365SharepointOnlineConnector",
                "java.util.Map", "finalGroup", "", "void"), 2519);
        ajc$tjp_43 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getURLEncoded", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String", "url", "java.io.UnsupportedEncodingException", "java.lang.String"), 2660);
        ajc$tjp_44 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getURLEncoded$69",
                "branobex.connector.O365SharepointOnlineConnector", "java.io.UnsupportedEncodingException", "e", "",
                "java.lang.Object"), 2665);
        ajc$tjp_45 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$handleSpecialValueAtt$68",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                2566);
        ajc$tjp_46 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createGroupResourceObject$67",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "roDisplayName", "",
                "java.lang.Object"), 2504);
        ajc$tjp_47 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createGroupResourceObject$66",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 2449);
        ajc$tjp_48 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getAllGroups$65",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                2318);
        ajc$tjp_49 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getAllGroups$64",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "siteUrlForGroup", "",
                "java.lang.Object"), 2275);
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "listCleanUp", "branobex.connector.O365SharepointOnlineConnector", "", "",
                "", "void"), 228);
        ajc$tjp_50 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$finalConsolidatedUser$63",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "loginName", "",
                "java.lang.Object"), 1755);
        ajc$tjp_51 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getRequestedAzureGroupMap$62",
                "branobex.connector.O365SharepointOnlineConnector", "branobex.connector.ConnectorException", "e", "",
                "java.lang.Object"), 1715);
        ajc$tjp_52 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$addRemoveAzureADGroups$61",
                "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AttributeRequest:java.lang.String:java.lang.Exception",
                "req:group:e", "", "java.lang.Object"), 1661);
        ajc$tjp_53 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$addRemoveAzureADGroups$60",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "groupLoginName", "",
                "java.lang.Object"), 1639);
        ajc$tjp_54 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$addRemoveAzureADGroups$59",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 1633);
        ajc$tjp_55 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteGroup$58",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1534);
        ajc$tjp_56 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteGroup$57",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1524);
        ajc$tjp_57 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$deleteGroup$56",
                "branobex.connector.O365SharepointOnlineConnector", "java.net.URL", "conUrl", "", "java.lang.Object"),
                1513);
        ajc$tjp_58 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateGroup$55",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1484);
        ajc$tjp_59 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateGroup$54",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1474);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "testConfiguration", "branobex.connector.O365SharepointOnlineConnector", "",
                "", "branobex.connector.ConnectorException", "void"), 243);
        ajc$tjp_60 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateGroup$53",
                "branobex.connector.O365SharepointOnlineConnector", "java.net.URL", "conUrl", "", "java.lang.Object"),
                1463);
        ajc$tjp_61 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createGroup$52",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1427);
        ajc$tjp_62 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createGroup$51",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                1420);
        ajc$tjp_63 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createGroup$50",
                "branobex.connector.O365SharepointOnlineConnector", "java.net.URL", "conUrl", "", "java.lang.Object"),
                1400);
        ajc$tjp_64 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateAccount$49",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "lstItem", "",
                "java.lang.Object"), 1215);
        ajc$tjp_65 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$updateAccount$48",
                "branobex.connector.O365SharepointOnlineConnector",
                "branobex.object.ProvisioningPlan$AttributeRequest", "item", "", "java.lang.Object"), 1205);
        ajc$tjp_66 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$create$47", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String", "message", "", "java.lang.Object"), 1172);
        ajc$tjp_67 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$create$46", "branobex.connector.O365SharepointOnlineConnector",
                "", "", "", "java.lang.Object"), 1167);
        ajc$tjp_68 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$create$45", "branobex.connector.O365SharepointOnlineConnector",
                "", "", "", "java.lang.Object"), 1164);
        ajc$tjp_69 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$create$44", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String", "objectMapData", "", "java.lang.Object"), 1162);
        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "generateAccessToken", "branobex.connector.O365SharepointOnlineConnector",
                "", "", "branobex.connector.ConnectorException", "void"), 264);
        ajc$tjp_70 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$create$43", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String", "userID", "", "java.lang.Object"), 1149);
        ajc$tjp_71 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$42",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 1024);
        ajc$tjp_72 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$41",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 1019);
        ajc$tjp_73 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$40",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Throwable", "t", "", "java.lang.Object"),
                1006);
        ajc$tjp_74 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$39",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 978);
        ajc$tjp_75 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$38",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 965);
        ajc$tjp_76 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$37",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 957);
        ajc$tjp_77 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$36",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 952);
        ajc$tjp_78 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$35",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 946);
        ajc$tjp_79 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$34",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 925);
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDefaultAttributes", "branobex.connector.O365SharepointOnlineConnector",
                "", "", "", "java.util.List"), 279);
        ajc$tjp_80 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$33",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "nativeIdentity", "",
                "java.lang.Object"), 918);
        ajc$tjp_81 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$32",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 891);
        ajc$tjp_82 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$provision$31",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "planToXml", "",
                "java.lang.Object"), 889);
        ajc$tjp_83 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$populateUserMap$30",
                "branobex.connector.O365SharepointOnlineConnector", "java.util.List:java.util.Map:java.lang.Object",
                "groupInfo:userFinalMap:group", "", "void"), 825);
        ajc$tjp_84 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$populateUserMap$29",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 805);
        ajc$tjp_85 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getRetryInterval$28",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "logMsg", "",
                "java.lang.Object"), 790);
        ajc$tjp_86 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$processReadRequest$27",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                750);
        ajc$tjp_87 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$processReadRequest$26",
                "branobex.connector.O365SharepointOnlineConnector", "java.net.URL", "url", "", "java.lang.Object"),
                742);
        ajc$tjp_88 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$processReadRequest$25",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 734);
        ajc$tjp_89 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$processReadRequest$24",
                "branobex.connector.O365SharepointOnlineConnector", "int", "lastRetryCount", "", "java.lang.Object"),
                728);
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getIteratorPartitions", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:int:branobex.object.Filter:java.util.Map",
                "objectType:suggestedPartitionCount:filter:ops", "branobex.connector.ConnectorException",
                "java.util.List"), 301);
        ajc$tjp_90 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getUsers$23", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.Exception", "e", "", "java.lang.Object"), 696);
        ajc$tjp_91 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getUsers$22", "branobex.connector.O365SharepointOnlineConnector",
                "java.lang.String:int", "siteUrlForGetUser:pageSize", "", "java.lang.Object"), 611);
        ajc$tjp_92 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getAllSites$21",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.SecurityException", "ex", "",
                "java.lang.Object"), 590);
        ajc$tjp_93 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$getAllSites$20",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 584);
        ajc$tjp_94 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getAllSites$19",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                567);
        ajc$tjp_95 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$getAllSites$18",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 550);
        ajc$tjp_96 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$iterateObjects$17",
                "branobex.connector.O365SharepointOnlineConnector", "branobex.connector.ConnectorException", "e", "",
                "java.lang.Object"), 534);
        ajc$tjp_97 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$iterateObjects$16",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.String", "objectType", "",
                "java.lang.Object"), 513);
        ajc$tjp_98 = factory.makeSJP("method-execution",
                factory.makeMethodSig("100a", "lambda$createThreadPool$15",
                "branobex.connector.O365SharepointOnlineConnector", "java.lang.Exception", "e", "", "java.lang.Object"),
                491);
        ajc$tjp_99 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1002", "lambda$createThreadPool$14",
                "branobex.connector.O365SharepointOnlineConnector", "", "", "", "java.lang.Object"), 475);
    }



    // Pages through the search API and collects the paths of all site collections.
    public class AllSiteCollector implements Callable<Set<String>> {
        /**
         * count is the search start row of this task's window; each collector is created for one
         * window and called once.
         */
        int count;
        int rowlimit;
        /**
         * The Path values found in this window, returned as the task's result.
         */
        Set<String> allSiteCollections;
        ApplicationConfigurationDetails configDetails;
        {
            count = 0;
            allSiteCollections = new HashSet<>();
        }

        public AllSiteCollector(int count, int rowLimit, ApplicationConfigurationDetails configDetails) {
            _log.debug(() -> "All Site Collector :  count " + count + " row limit : " + rowLimit);
            this.count = count;
            this.rowlimit = rowLimit;
            this.configDetails = configDetails;
        }

        @Override
        public Set<String> call() throws Exception {
            try {
                // querytext, startrow, rowlimit and timeout come from configDetails; startrow 900
                // with rowlimit 450 asks for up to 450 results starting at row 900.
                URL url = new URL("https://<domain>/_api/search/query?querytext='<filter>'&startrow="
                        .replace("<domain>", configDetails.getSharepointDomain())
                        .replace("<filter>", configDetails.getSiteCollectionFilter().replace(" ", "%20")) +
                        count + "&rowlimit=" + rowlimit + "&timeout=" + configDetails.getQueryTimeout() + "&trimduplicates=false");
                Map<Integer, String> responseMap = new HashMap<>();
                // processReadRequest belongs to the enclosing connector, so the task uses the
                // shared _accessToken and retry settings.
                responseMap = processReadRequest(url);
                if (responseMap.containsKey(200)) {
                    if (Util.isNotNullOrEmpty(responseMap.get(200))) {
                        Map _jsonObject = (Map) JsonUtil.parseJson(responseMap.get(200));
                        // Paths are read from
                        // PrimaryQueryResult.RelevantResults.Table.Rows[].Cells[], taking the
                        // Value of each cell whose Key is "Path".
                        Map jsonPrimaryResults = (Map) _jsonObject.get("PrimaryQueryResult");
                        Map jsonRelevantResults = (Map) jsonPrimaryResults.get("RelevantResults");
                        // RowCount is the number of rows in this window; 0 means the search has no
                        // more results.
                        int rowCount = (Integer) jsonRelevantResults.get("RowCount");
                        Map jsonTables = (Map) jsonRelevantResults.get("Table");
                        List jsonRows = (List) jsonTables.get("Rows");
                        Iterator jsonRowsIterator = jsonRows.iterator();
                        while (jsonRowsIterator.hasNext()) {
                            Map jsonRow = (Map) jsonRowsIterator.next();
                            List JsonCells = (List) jsonRow.get("Cells");
                            Iterator jsonCellIterator = JsonCells.iterator();
                            while (jsonCellIterator.hasNext()) {
                                Map jsonCell = (Map) jsonCellIterator.next();
                                if (null != jsonCell && jsonCell.containsKey("Key")) {
                                    if ("Path".equals(jsonCell.get("Key"))) {
                                        allSiteCollections.add((String) jsonCell.get("Value"));
                                    }
                                }
                            }
                        }
                        count = count + rowlimit;
                        // An empty page sets the connector-wide flag that ends paging. A non-200
                        // response or an empty body sets it too.
                        if (rowCount == 0) {
                            _stopIteration = true;
                        }
                    } else {
                        _stopIteration = true;
                        return new HashSet<>();
                    }
                } else {
                    _stopIteration = true;
                }
            } catch (Exception e) {
                _log.error(() -> "Exception While fetching All Sites :  " + e.getMessage());
                // The exception reaches future.get in getAllSites, which shuts down every
                // collector.
                throw e;
            }
            return allSiteCollections;
        }
    }

    public class GroupIterator {

        /**
         * The connector's shared _siteCollections set, passed in by SiteCollectionsIterator;
         * getNextBatch removes this site from it once its groups run out.
         */
        Set<String> sites;
        int pageSize;
        int end;
        List<Object> allGroups;
        SiteCollectionsIterator siteCollectionItr;
        String siteUrl;
        {
            sites = new HashSet<>();
            end = 0;
            allGroups = new ArrayList<>();
        }

        public GroupIterator(Set<String> sites, int pageSize, SiteCollectionsIterator siteCollectionItr, String siteUrl) throws ConnectorException {
            this.sites = sites;
            this.pageSize = pageSize;
            this.siteCollectionItr = siteCollectionItr;
            this.siteUrl = siteUrl;
        }

        /**
         * Drops a group from the buffer after it has been returned.
         */
        public void cleanUp(Object group) throws ConnectorException {
            if (!Util.isEmpty(allGroups) && allGroups.contains(group)) {
                allGroups.remove(group);
            }
        }

        /**
         * Takes the first buffered group, converts it and drops it; when the buffer empties, the
         * next page is fetched at once, so hasNext reflects whether the site has more. With an
         * empty buffer it unhooks itself from the parent iterator and converts null, which returns
         * null.
         */
        public ResourceObject getResourceObject() throws ConnectorException {
            Object group = null;
            if (!Util.isEmpty(allGroups)) {
                group = allGroups.get(0);
            } else {
                if(hasNext()) {
                    group = allGroups.get(0);
                }else{
                    siteCollectionItr.sitesForGroup.remove(this);
                }
            }
            ResourceObject ro = createGroupResourceObject(group);
            cleanUp(group);
            if (Util.isEmpty(allGroups)) {
                getNextBatch(siteUrl);
            }
            return ro;
        }

        public boolean hasNext() throws ConnectorException {
            boolean result = false;
            if (!Util.isEmpty(allGroups)) {
                result = true;
            } else {
                // Closes the shared POST adapter when this site has no groups left.
                getHttpAdapter().close();
                result = false;
            }
            return result;
        }

        public boolean getNextBatch(String siteUrl) throws ConnectorException {
            // The offset grows by pageSize per fetch: with pageSize 500 the pages skip 0, 500,
            // 1000 and so on.
            allGroups = getAllGroups(siteUrl, pageSize, end);
            end = end + pageSize;
            boolean result;
            if (!Util.isEmpty(allGroups)) {
                result = true;
            } else {
                // An empty page removes the site from the shared set.
                sites.remove(siteUrl);
                result = false;
            }
            return result;
        }

        /**
         * Loads the first page; skipped when the shared set is already empty, which leaves the
         * buffer empty and hasNext false.
         */
        public void getAllGroupsData() throws ConnectorException {
            if (!Util.isEmpty(sites)) {
                allGroups = getAllGroups(siteUrl, pageSize, end);
                if(!Util.isEmpty(allGroups)) {
                    end = end + pageSize;
                }
            }
        }
    }

    public class SitesIterator {
       /**
        * Users of the current page in server order, keyed by login name, is held in allUsersMap;
        * listOfUsers is the raw list of the last fetch.
        */
       List<Object> listOfUsers;
       Map<String, Object> singleUserObjectMap;
       Map<String, Object> allUsersMap;
       int pageSize;
       O365SharepointOnlineConnector sharepointOnline;
       String siteUrl;
       int endRow;
       boolean isCleanUp;
       boolean isCompleted;
       String identity;
       String partitionFilter;
       ApplicationConfigurationDetails configDetails;

       /**
        * The constructor fetches the first page at once, so building an iterator costs a REST call
        * and may throw.
        */
       public SitesIterator(String url,O365SharepointOnlineConnector sharepointOnline, int pageSize, String identity, String partitionFilter,  ApplicationConfigurationDetails configDetails)throws ConnectorException,IOException 
       {
        this.listOfUsers = new ArrayList();
        this.singleUserObjectMap = new HashMap();
        this.allUsersMap = new LinkedHashMap();
        this.pageSize = 0;
        
        
        this.endRow = 0;
        
        this.isCleanUp = false;
        
        this.isCompleted = false;
        
        this.siteUrl = url;
        this.pageSize = pageSize;
        this.sharepointOnline = sharepointOnline;        
        this.identity =identity;
        this.partitionFilter = partitionFilter;
        this.configDetails = configDetails;
        
        getUsers();
       }

      // Loads the next page of users of the site, keyed by login name, and moves the row offset on.
      public void getUsers() throws ConnectorException, IOException
      {
        if(Util.isNotNullOrEmpty(this.siteUrl))
        {
            this.listOfUsers = sharepointOnline.getUsers(this.siteUrl, this.pageSize, this.endRow, this.identity, this.partitionFilter);
            for(Object uObject: this.listOfUsers)
            {
                Map userMap = sharepointOnline.populateUserMap(uObject, this.siteUrl);
                // Excluded users come back as empty maps and are not stored.
                if(!Util.isEmpty(userMap.keySet()))
                    this.allUsersMap.put((String)userMap.get("LoginName"), userMap);                
            }            
            
            // endRow advances only when the page produced users: pageSize 500 and a first page of
            // 230 users set endRow 500 and isCompleted true. A page where every user is excluded
            // leaves the map empty and endRow unchanged, so getNextBatch reports no batch and the
            // site is dropped.
            if(!Util.isEmpty(allUsersMap))
                this.endRow += this.pageSize;
            
            // A page shorter than the page size is the site's last one.
            if(!Util.isEmpty(allUsersMap) && this.listOfUsers.size() < this.pageSize)
                this.isCompleted = true;
        } 
      }
      
      public boolean hasNext()
      {
        // Also closes the shared POST adapter once the page is used up.
        if (!Util.isEmpty(this.allUsersMap))
            return true;
        else
            this.sharepointOnline.closeHttpClient(); 
        return false;
      }
      
      /**
       * Returns the first-inserted entry still present, which is the smallest remaining login name
       * in server order.
       */
      public Object getFirstElement(SitesIterator itr)
      {
        Object userObject = null;
        
        if(!Util.isEmpty(itr.allUsersMap))
        {
            String userLoginName = (String)itr.allUsersMap.keySet().toArray()[0];
            userObject = itr.allUsersMap.get(userLoginName);
        }
        
        return userObject;
      }
      
      public Object getObjectByLoginName(String loginName)
      {
        return this.allUsersMap.get(loginName);
      }
      
      public void setAllUsersMap(Map<String, Object> allUsersMap)
      {
        this.allUsersMap = allUsersMap;
      }
      
      public boolean isSiteIteratorCleanUp()
      {
        return this.isCleanUp;
      }
      
      public void setSiteIteratorCleanUp(boolean isCleanUp)
      {
        this.isCleanUp = isCleanUp;
      }
      
      /**
       * Fetches the next page into itr, which callers pass as this iterator itself, and reports
       * whether any user is buffered afterwards.
       */
      public boolean getNextBatch(SitesIterator itr) throws ConnectorException,IOException
      {
        boolean nextBatch = false;
        itr.getUsers();
        if(!Util.isEmpty(this.allUsersMap))
            nextBatch = true;
        
        return nextBatch;
      }
    }

    public class SiteCollectionsIterator implements CloseableIterator<ResourceObject> {
       O365SharepointOnlineConnector sharePointOnlineConnector;
       int pageSize;
        /**
         * Per-site user iterators that still hold users; the merge removes a site when it is used
         * up.
         */
        List<SitesIterator> sitesForAccount = new ArrayList<>();
        List<GroupIterator> sitesForGroup = new ArrayList<>();
        /**
         * Stays true until a call finds nothing left, so hasNext can be true while next returns
         * null at the end.
         */
        boolean isSiteAvailable = true;
       String objectType;
        /**
         * Group iterator currently being read; sites are read one after another.
         */
        GroupIterator processItr = null;
       String identity;
       String filter;
       ApplicationConfigurationDetails configDetails;

        /**
         * Constructor for SiteCollectionsIterator
         * @param sharePointOnlineConnector
         * @param partitionFilter | Filter for Partitioning
         * @param identity | from Partitioning
         * @param pageSize
         */
        public SiteCollectionsIterator(String type, int pageSize, O365SharepointOnlineConnector sharePointOnlineConnector, String identity, String partitionFilter, ApplicationConfigurationDetails configDetails) throws ConnectorException {
            this.pageSize = pageSize;
            this.sharePointOnlineConnector = sharePointOnlineConnector;
            this.objectType = type;
            this.identity = identity;
            this.filter = partitionFilter;
            this.configDetails = configDetails;
            // Refers to the enclosing connector's _siteCollections, which is filled here only when
            // empty, either by a full site search or from the include list.
            if(Util.isEmpty(_siteCollections)) {
                if (configDetails.isAllSites()) {
                    _siteCollections = sharePointOnlineConnector.getAllSites();
                } else {
                    if (!Util.isEmpty(configDetails.getIncludeSites())) {
                        _siteCollections = new HashSet<>(this.sharePointOnlineConnector.configDetails.getIncludeSites());
                    }
                }
            }
            if(!Util.isEmpty(_siteCollections)) {
                try {

                    if ("account".equalsIgnoreCase(type)) {

                        // With a partition prefix the sites are loaded one after another on this
                        // thread; without one they are loaded in parallel.
                        if(Util.isNotNullOrEmpty(partitionFilter)) {
                            for (String site : _siteCollections) {
                                SitesIterator itrForAccount = new SitesIterator(site, sharePointOnlineConnector, pageSize, identity, partitionFilter, configDetails);
                                // Sites with no matching users are dropped right away.
                                if(!Util.isEmpty(itrForAccount.allUsersMap)) {
                                    sitesForAccount.add(itrForAccount);
                                }

                            }
                        }
                        else {


                            List<UserPropertiesLoader> userPropertiesLoader = new ArrayList<>();
                            for (String site : _siteCollections) {
                                UserPropertiesLoader userPropertiesLoaderForSite = new UserPropertiesLoader(site, sharePointOnlineConnector, configDetails.getPageSize(), identity, null, configDetails);

                                userPropertiesLoader.add(userPropertiesLoaderForSite);
                            }
                            // "Add" keeps every loaded site that has users.
                            threadPoolExecutor(userPropertiesLoader, "Add");
                        }
                    }else if ("group".equalsIgnoreCase(type)) {
                        for (String site : _siteCollections) {
                            // Every GroupIterator gets the shared set; nothing is fetched until
                            // its site becomes current.
                            GroupIterator itrForGroup = new GroupIterator(_siteCollections, pageSize, this, site);
                            sitesForGroup.add(itrForGroup);
                        }
                    }
                } catch (ConnectorException ce) {
                    _log.error(()->"ConnectorException occured");
                    throw SPOConnectionManager.exceptionBucketing(ce);
                } catch (Exception e) {

                    _log.error(()->"Exception : " + e.getMessage());
                    throw SPOConnectionManager.exceptionBucketing(e);
                }
            }else{
                _log.error(()->"Received empty sites from manage system");
                // Reached when no site could be determined, for example with allSites off and an
                // empty include list.
                throw new ConnectorException("error_o365_spo_Site_collection_is_empty");
            }

        }
        /**
         * Method to close the iterator
         */
        @Override
        public void close() {

        }

        /**
         * Method to check if the iterator has next item
         * @return <code>boolean</code>
         */
        public boolean hasNext(){
            return isSiteAvailable;
        }

        /**
         * Method to get the next resource object which would be the final consolidated user object from all the site collection based on filter
         * @return <code>ResourceObject </code>for the given iteration
         * @throws InvalidConfigurationException
         */
        public ResourceObject getResourceObject() throws InvalidConfigurationException {
            _log.debug(()->"Get resource Object");
            // Groups the site iterators by the login of their first buffered user.
            Map<String, Set<SitesIterator>> firstUsersFromAllSites = new LinkedHashMap<>();
            String loginName = null;
            ResourceObject object = null;
            if(!Util.isEmpty(sitesForAccount)) {
                for (SitesIterator itr : sitesForAccount) {
                    Object firstObject = itr.getFirstElement(itr);
                    loginName = getLoginName(firstObject);

                    if(Util.isNotNullOrEmpty(loginName)) {
                        // Group the site iterators by the login name of their first user
                        if (firstUsersFromAllSites.containsKey(loginName)) {
                            Set<SitesIterator> itrList = firstUsersFromAllSites.get(loginName);
                            itrList.add(itr);
                            firstUsersFromAllSites.put(loginName, itrList);
                        }
                        else {
                            Set<SitesIterator> itrList = new HashSet<>();
                            itrList.add(itr);
                            firstUsersFromAllSites.put(loginName, itrList);
                        }
                    }

                }
                // TreeMap sorts the login names and the smallest is merged first. Because each
                // site's page is in ascending LoginName order, the smallest first login is the
                // first entry on every site that has it, as long as the server's order matches
                // this sort. First users a, a and b on three sites merge a from the first two.
                firstUsersFromAllSites = new TreeMap<>(firstUsersFromAllSites);
                if (!Util.isEmpty(firstUsersFromAllSites.keySet())) {
                    String loginNameToProcess = firstUsersFromAllSites.keySet().toArray()[0].toString();
                    _log.debug(()-> "Processing user : " + loginNameToProcess);

                    object = finalConsolidatedUser(loginNameToProcess, firstUsersFromAllSites.get(loginNameToProcess));
                    // cleanUp removes the login from those sites and refills any that ran dry, so
                    // the next call sees new first users.
                    cleanUp(firstUsersFromAllSites.get(loginNameToProcess), loginNameToProcess);
                    firstUsersFromAllSites.clear();
                }
                if(object != null){
                    String ROName = object.getDisplayName();
                    _log.debug(()-> "resourceObject created for :  " + ROName  );}
                return object;
            } else {
                this.isSiteAvailable = false;
                // isSiteAvailable is set false first, which next() uses to end the iteration with
                // null.
                throw new InvalidConfigurationException("error_o365_spo_Site_collection_is_empty");
            }
        }

        /**
         * Method to get the next resource object from all the site collections.
         * Based on the objectClass as an input, if its "Account", then call method getResourceObject method
         * Else, if the objectClass is "Group", then call the getGroupsPopulated method
         * Otherwise, or on error, the http client is closed and null is returned
         * @return <code>ResourceObject</code> of the next user from all the site collections
         */
        public ResourceObject next() {

            try{
                if ("account".equalsIgnoreCase(objectType)) {
                    return getResourceObject();
                }
                else if ("group".equalsIgnoreCase(objectType)) {
                    return getGroupsPopulated();
                }
            }catch(ConnectorException ce){
                _log.error(()->"Exception in Next Method : Site Collection Iterator : ");
                // The bucketed exception is thrown after the HTTP client is closed, unless
                // getResourceObject found no sites left, which ends the iteration with null.
                ConnectorException bucketed = SPOConnectionManager.exceptionBucketing(ce);
                sharePointOnlineConnector.closeHttpClient();
                if (isSiteAvailable) {
                    throw new RuntimeException(bucketed);
                }
            }
            // This point is reached only when no sites are left or when the object type is
            // neither account nor group. A successful call returns earlier.
            sharePointOnlineConnector.closeHttpClient();
            return null;
        }

        /**
         * Method to construct the response object for group aggregation
         * @return <code>ResourceObject</code> of the group
         */
        public ResourceObject getGroupsPopulated() throws ConnectorException {

            ResourceObject object = null;
            if(!Util.isEmpty(sitesForGroup)){
                // A site's first page of groups is loaded only when that site becomes current.
                if(null==processItr){
                    processItr = sitesForGroup.get(0);
                    processItr.getAllGroupsData();
                }
                if(processItr.hasNext()){
                    object = processItr.getResourceObject();
                }
                else{
                    // An exhausted site is dropped and null is returned for this call; the next
                    // call moves on to the following site.
                    sitesForGroup.remove(processItr);
                    processItr = null;
                }
            }
            else{
                this.isSiteAvailable= false;
            }
            return object;
        }

        /**
         * Function to find LoginName attribute from the user's attribute list
         * @param obj of one particular person
         * @return <code>String</code> the login name of the person
         */
        public String getLoginName(Object obj){
            // Returns the LoginName of a user map, or null for a null object or a missing key.
            Map<String, String> map = new HashMap<>();
            String name=null;
            if(null != obj) {
                map = (Map<String, String>)obj;
                name = map.get("LoginName");
                if (Util.isNotNullOrEmpty(name)){
                    return name;
                }
                return name;
            }
            return name;
        }
		/**
		 * Aspect instance for this inner class, created in the static block below and returned by
		 * its localAspectOf.
		 */
		private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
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

		static {
			// Descriptors are assigned first because initLogger receives ajc$tjp_19, which
			// ajc$preClinit sets.
			ajc$preClinit();
			ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator");
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_19);
		}
		
		/**
		 * Drops the given login from each site and, for sites whose current batch is
		 * exhausted, either fetches the next batch or removes the site.
		 */
		public void cleanUp(Set<SitesIterator> itr, String loginName) {
			JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this, itr, loginName);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				// Sites that still hold users after the login is removed are left as they are.
				if (null != itr) {
					List<UserPropertiesLoader> userPropertiesLoader = new ArrayList<UserPropertiesLoader>();
					for (SitesIterator item : itr) {
						// Removes the merged login from each site that had it first.
						if (null != item.allUsersMap && !Util.isEmpty(item.allUsersMap)) {
							item.allUsersMap.remove(loginName);
						}
						if (!item.hasNext()) {
							try {
								// With a partition prefix the next page is fetched here and a site
								// with no further page is dropped; without one, a completed site
								// is dropped and the others are refilled in parallel below.
								if (Util.isNotNullOrEmpty(filter)) {
									if (!item.getNextBatch(item))
										sitesForAccount.remove(item);
								} else {
									if (item.isCompleted)
										sitesForAccount.remove(item);
									else {
										// A null URL with an existing iterator makes the loader
										// fetch that site's next page instead of creating a new
										// one.
										userPropertiesLoader.add(new UserPropertiesLoader(null, sharePointOnlineConnector, configDetails.getPageSize(), null, item, configDetails));
									}
								}
							} catch (IOException | ConnectorException e) {
								_log.error(() -> {
									JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_11, null, null);
									try {
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
												.traceMethodEntry(lambdaPoint);
										String message = "Exception while cleanup";
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
												.traceMethodExit(lambdaPoint, message);
										return message;
									} catch (Throwable t) {
										ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
												.traceMethodThrow(lambdaPoint, t);
										throw t;
									}
								});
								// Fetch errors are only bucketed and logged, not rethrown, so the
								// site stays in the list and iteration goes on.
								SPOConnectionManager.exceptionBucketing(e);
							} 
						}
					}
					if (userPropertiesLoader != null && userPropertiesLoader.size() > 0) {
						try {
							threadPoolExecutor(userPropertiesLoader, "Remove");
						} catch (Exception e) {
							_log.error(() -> {
								JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_10, null, null, e);
								try {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
											.traceMethodEntry(lambdaPoint);
									String message = "Exception in site iterator cleanup - " + e.getMessage();
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
											.traceMethodExit(lambdaPoint, message);
									return message;
								} catch (Throwable t) {
									ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
											.traceMethodThrow(lambdaPoint, t);
									throw t;
								}
							});
							SPOConnectionManager.exceptionBucketing(e);
						}
					}
				}
				// When no site is left, hasNext turns false.
				if (Util.isEmpty(sitesForAccount)) {
					isSiteAvailable = false;
				}
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable t) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
				throw t;
			}
		}

		/**
		 * Runs the loaders on a fresh thread pool; "Add" keeps sites that have users,
		 * "Remove" drops sites marked for clean-up. The pool is shut down afterwards.
		 */
		public void threadPoolExecutor(List<UserPropertiesLoader> userPropertiesLoader, String op) throws Exception {
			JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this, userPropertiesLoader, op);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				try {
					if (_threadPool == null) {
						_log.debug(() -> {
							JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_9, this, this);
							try {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
										.traceMethodEntry(lambdaPoint);
								String message = "Thread Pool Initiated with PoolSize - " + configDetails.getPoolSize();
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
										.traceMethodExit(lambdaPoint, message);
								return message;
							} catch (Throwable t) {
								ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
										.traceMethodThrow(lambdaPoint, t);
								throw t;
							}
						});
						// Uses the enclosing connector's _threadPool field with the same sizing as
						// createThreadPool.
						_threadPool = new ThreadPoolExecutor(configDetails.getPoolSize(),
								configDetails.getPoolSize(), _keepAliveTime,
								TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
					}

					// Blocks until every loader is done; a failing loader makes future.get throw,
					// and the finally still shuts the pool down.
					List<Future<SitesIterator>> futures = _threadPool.invokeAll(userPropertiesLoader);

					for (Future<SitesIterator> future : futures) {
						SitesIterator tempItr = future.get();
						if (op.equalsIgnoreCase("Add")) {
							if (tempItr.allUsersMap != null && tempItr.allUsersMap.size() > 0) {
								sitesForAccount.add(tempItr);
							}
						} else if (op.equalsIgnoreCase("Remove")) {
							// Loaders mark a site for clean-up when its next page is empty.
							if (tempItr.isSiteIteratorCleanUp()) {
								sitesForAccount.remove(tempItr);
							}
						}
					}
				} catch (Exception e) {	
					throw e;
				} finally {
					if (_threadPool != null) {
						_threadPool.shutdown();
						_threadPool = null;
					}
				}
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
			} catch (Throwable t) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
				throw t;
			}
		}

		/**
		 * Returns the aspect instance set in this inner class's static block.
		 */
		public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
			return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
		}

		private static void ajc$preClinit() {
			// Descriptors for this inner class's constructor, methods and lambdas, passed to the
			// aspect by the tracing calls above.
			Factory factory = new Factory("O365SharepointOnlineConnector.java", SiteCollectionsIterator.class);
			ajc$tjp_0 = factory.makeSJP("constructor-execution",
					factory.makeConstructorSig("1",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator",
					"branobex.connector.O365SharepointOnlineConnector:java.lang.String:int:branobex.connector.O365SharepointOnlineConnector:java.lang.String:java.lang.String:branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails",
					"this$0:objectType:pageSize:sharePointOnlineConnector:identity:partitionFilter:configDetails",
					"branobex.connector.ConnectorException"), 1861);
			ajc$tjp_1 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "close",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "", "void"),
					1927);
			ajc$tjp_10 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$cleanUp$8",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "java.lang.Exception",
					"e", "", "java.lang.Object"), 2088);
			ajc$tjp_11 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$cleanUp$7",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 2079);
			ajc$tjp_12 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$next$6",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 1995);
			ajc$tjp_13 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$getResourceObject$5",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "java.lang.String",
					"roDisplayName", "", "java.lang.Object"), 1981);
			ajc$tjp_14 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$getResourceObject$4",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "java.lang.String",
					"loginNameToProcess", "", "java.lang.Object"), 1968);
			ajc$tjp_15 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$getResourceObject$3",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 1943);
			ajc$tjp_16 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$new$2",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 1920);
			ajc$tjp_17 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$new$1",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "java.lang.Exception",
					"e", "", "java.lang.Object"), 1916);
			ajc$tjp_18 = factory.makeSJP("method-execution",
					factory.makeMethodSig("100a", "lambda$new$0",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 1913);
			ajc$tjp_19 = factory.makeSJP("staticinitialization",
					factory.makeInitializerSig("8",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator"), 0);
			ajc$tjp_2 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "hasNext",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "", "boolean"),
					1931);
			ajc$tjp_3 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "getResourceObject",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "",
					"branobex.connector.InvalidConfigurationException", "branobex.object.ResourceObject"), 1943);
			ajc$tjp_4 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "next",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"branobex.object.ResourceObject"), 1989);
			ajc$tjp_5 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "getGroupsPopulated",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "",
					"branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 2010);
			ajc$tjp_6 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "getLoginName",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "java.lang.Object",
					"user", "", "java.lang.String"), 2035);
			ajc$tjp_7 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "cleanUp",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator",
					"java.util.Set:java.lang.String", "itr:loginName", "", "void"), 2059);
			ajc$tjp_8 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "threadPoolExecutor",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator",
					"java.util.List:java.lang.String", "userPropertiesLoader:op", "java.lang.Exception", "void"), 2105);
			ajc$tjp_9 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1002", "lambda$threadPoolExecutor$9",
					"branobex.connector.O365SharepointOnlineConnector$SiteCollectionsIterator", "", "", "",
					"java.lang.Object"), 2106);
		}
    }
	/**
	 * Aspect instance for the enclosing class, created in the static block below and returned by
	 * localAspectOf.
	 */
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	// Join points that ajc$preClinit assigns.
	private static JoinPoint.StaticPart ajc$tjp_76, ajc$tjp_77, ajc$tjp_78, ajc$tjp_79, ajc$tjp_80, ajc$tjp_81, ajc$tjp_82, ajc$tjp_83, ajc$tjp_84, ajc$tjp_85, ajc$tjp_86, ajc$tjp_87, ajc$tjp_88, ajc$tjp_89, ajc$tjp_90, ajc$tjp_91, ajc$tjp_92, ajc$tjp_93, ajc$tjp_94, ajc$tjp_95,
			ajc$tjp_96, ajc$tjp_97, ajc$tjp_98, ajc$tjp_99, ajc$tjp_100, ajc$tjp_101, ajc$tjp_102, ajc$tjp_103, ajc$tjp_104, ajc$tjp_105, ajc$tjp_106, ajc$tjp_107, ajc$tjp_108, ajc$tjp_109, ajc$tjp_110, ajc$tjp_111, ajc$tjp_112, ajc$tjp_113, ajc$tjp_114;

	static {
		// ajc$preClinit runs first because initLogger receives ajc$tjp_114, which it assigns.
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.O365SharepointOnlineConnector");
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_114);
	}

	/**
	 * Used by every traced method of the enclosing class to reach the aspect.
	 */
	private static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}
	
	public class UserPropertiesLoader implements Callable<SitesIterator> {
		/**
		 * Null for a new site; set when an existing site is to be refilled.
		 */
		SitesIterator siteItr;
		O365SharepointOnlineConnector sharepointOnline;
		String url;
		String identity;
		int pageSize;
		ApplicationConfigurationDetails configDetails;
		private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
		private static JoinPoint.StaticPart ajc$tjp_0;
		private static JoinPoint.StaticPart ajc$tjp_1;
		private static JoinPoint.StaticPart ajc$tjp_2;

		static {
			// Descriptors are assigned first because initLogger receives ajc$tjp_2, which
			// ajc$preClinit sets.
			ajc$preClinit();
			ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.O365SharepointOnlineConnector$UserPropertiesLoader");
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_2);
		}

	    public UserPropertiesLoader(String url, O365SharepointOnlineConnector sharepointOnline, 
	    		int pageSize, String identity, SitesIterator iter, ApplicationConfigurationDetails configDetails) throws ConnectorException {
			// The join point arguments include the enclosing connector instance and the page size
			// boxed through Conversions.intObject.
			JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, new Object[] { O365SharepointOnlineConnector.this,
					url, sharepointOnline, Conversions.intObject(pageSize), identity, iter, configDetails });
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
				this.sharepointOnline = sharepointOnline;
		    	this.url = url;
		    	this.identity = identity;
		    	this.pageSize = pageSize;
		    	this.siteItr = iter;
		    	this.configDetails = configDetails;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
			} catch (Throwable t) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, t);
				throw t;
			}
	    }
		
		/**
		 * Loads a new site when none is set, otherwise fetches the next batch and marks
		 * the site for clean-up once no batch is left.
		 */
		@Override
		public SitesIterator call() throws ConnectorException, IOException {
			JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
			try {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
				if(siteItr == null) {
					// partitionFilter is null here, so parallel loading never applies a LoginName
					// prefix.
					siteItr = new SitesIterator(url, sharepointOnline, pageSize, 
							identity, null, configDetails);
				} else {
					// false means the site has no further users; the flag lets threadPoolExecutor
					// with "Remove" drop the site.
					boolean isCleanUp = siteItr.getNextBatch(siteItr);
					if(!isCleanUp) {
						siteItr.setSiteIteratorCleanUp(true);
					}
				}
				
				SitesIterator result = siteItr;
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
				return result;
			} catch (Throwable t) {
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, t);
				throw t;
			}
		}

		public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
			return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
		}

		private static void ajc$preClinit() {
			Factory factory = new Factory("O365SharepointOnlineConnector.java", UserPropertiesLoader.class);
			ajc$tjp_0 = factory.makeSJP("constructor-execution",
					factory.makeConstructorSig("1",
					"branobex.connector.O365SharepointOnlineConnector$UserPropertiesLoader",
					"branobex.connector.O365SharepointOnlineConnector:java.lang.String:branobex.connector.O365SharepointOnlineConnector:int:java.lang.String:branobex.connector.O365SharepointOnlineConnector$SitesIterator:branobex.connector.sharepointonline.sharepointauthentication.ApplicationConfigurationDetails",
					"this$0:url:sharepointOnline:pageSize:identity:iter:configDetails",
					"branobex.connector.ConnectorException"), 1825);
			ajc$tjp_1 = factory.makeSJP("method-execution",
					factory.makeMethodSig("1", "call",
					"branobex.connector.O365SharepointOnlineConnector$UserPropertiesLoader", "", "",
					"branobex.connector.ConnectorException:java.io.IOException",
					"branobex.connector.O365SharepointOnlineConnector$SitesIterator"), 1838);
			ajc$tjp_2 = factory.makeSJP("staticinitialization",
					factory.makeInitializerSig("8",
					"branobex.connector.O365SharepointOnlineConnector$UserPropertiesLoader"), 0);
		}

	}
}
