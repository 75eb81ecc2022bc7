/*
 * Builds and serves a group-membership cache for a multi-domain directory connector and resolves
 * foreign security principals across forests. prefetchMemberships uses isCacheRequired to pick a
 * distributed or in-memory store, computes the preload domains, creates the store and runs local,
 * foreign or delta membership iterators on a thread pool through execute. waitForCacheToReplicate
 * attaches to an existing store and polls until it reports itself replicated.
 * getNativeIdentityForIdentity turns a foreign SID into a DN and GUID through the domain SID map,
 * which must be built first, and getFSPGroupMembership pages through ForeignSecurityPrincipals
 * containers for memberOf values.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.cache.CacheHost;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.object.Server;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import java.util.HashSet;
import java.util.Set;
import branobex.object.Application;
import branobex.object.Partition;
import connector.common.logging.ConnectorLoggerFactory;
import java.util.ArrayList;
import connector.common.logging.LogMethodEntryAndExit;
import java.util.Arrays;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import branobex.connector.RPCService;
import branobex.connector.SchemaNotDefinedException;
import java.util.concurrent.Future;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.NoSuchElementException;
import javax.naming.CommunicationException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.ldap.Control;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import java.util.concurrent.Callable;
import branobex.connector.LDAPConnector;
import branobex.object.Schema;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * One instance wraps one connector and reads all configuration through it. Per-run state lives in
 * instance fields: cache hosts, preload domains, SID lookup maps and the membership store. Most of
 * these are filled lazily and kept once set, so a reused instance keeps earlier results. The
 * active server list is the exception: it is static and shared by every instance.
 */
@LogMethodEntryAndExit
public class ForestUtil {

    /**
     * Set by the constructor and never reassigned. Every attribute read, LDAP context, domain
     * configuration and application lookup in this class goes through it.
     */
    private ADLDAPConnector _connectorInstance = null;
    /**
     * Thread count derived from the partition count by setMaxThreadsAllowedOnThisTaskServer. It
     * stays 0 until that method runs. getMaxThreadsAllowedOnThisTaskServer falls back to it when
     * this host has no positive maxRequestThreads.
     */
    private int _maxThreadsAvailable;

    /**
     * Static, so a list set through setActiveServers on any instance is seen by every ForestUtil
     * in the JVM. It is the divisor for the per-host thread split. It is also the second source of
     * cache hosts when the application defines none.
     */
    private static List<Server> _activeServers = null;

    //LOGGER
    private static ConnectorLogger _log = ConnectorLoggerFactory.getLogger(
			ForestUtil.class);

    /**
     * Timer whose own thread logs the running membership total once a minute. The prefetch methods
     * create it before execute and cancel it in a finally block after execute returns.
     */
    private Timer _cacheMembershipsStatsTimer;

    /**
     * Normalizes a DN through ADUtil so that keys stored in _preloadGroupMembershipDomains and
     * _contextMapToResolveSID compare equal however the DN was spaced. Lookups must use the same
     * normalization, since the maps compare exact strings.
     */
    private String removeSpacesFromDN(String rootDn) {
        String dn = ADUtil.removeSpacesFromDN(rootDn);
        return dn;
    }

    /**
     * Counts the keys in the membership store's cache for the progress logs. It returns 0 instead
     * of failing when the store, its cache or the key collection is null.
     */
    private int getMembershipCacheCount() {
        int cacheSize = 0;
        if (null != groupMembershipStore() && null != groupMembershipStore().getCache()
                && null != groupMembershipStore().getCache().getKeys()) {
            cacheSize = groupMembershipStore().getCache().getKeys().size();
        }
        return cacheSize;
    }

    /**
     * Schedules the progress log on a named Timer thread: the first run comes after 60000 ms, then
     * one every 60000 ms. The task reads getCacheMembershipsCount, which sums a ConcurrentHashMap
     * that setMembershipCountForDn updates, so it can read while the prefetch writes. Each call
     * must be matched by destoryTimerForCacheMembershipStats, because the field keeps only the
     * latest timer.
     */
    private void createTimerForCacheMembershipStats() {

        _cacheMembershipsStatsTimer = new Timer("membership-stats");

        // Logs the preload progress every minute
        _cacheMembershipsStatsTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                _log.info(() -> "Preloading in progress. Current membership count is " + getCacheMembershipsCount());
            }
        }, 60000L, 60000L);
    }

    /**
     * Does nothing when no timer exists, so it can sit in a finally block even if timer creation
     * never happened.
     */
    private void destoryTimerForCacheMembershipStats() {
        if (null != _cacheMembershipsStatsTimer) {
            _cacheMembershipsStatsTimer.cancel();
            _cacheMembershipsStatsTimer = null;
        }
    }

    protected String removeSpacesFromDNWithoutCaseChange(String strDN) {
        String dn = ADUtil.removeSpacesFromDNWithoutCaseChange(strDN);
        return dn;
    }

    /**
     * Lets the connector build the JNDI name for a DN against a given context. The searches below
     * pass this name rather than the raw DN string.
     */
    private CompositeName getCompositeName(String strDN, LdapContext domainContext) throws InvalidNameException {
        CompositeName compositeName = _connectorInstance.getCompositeName(strDN, domainContext);
        return compositeName;
    }

    /**
     * Opens a new context for the domain that owns the DN, through the connector. The callers here
     * treat a null result as a failed connection. A non-null context must be closed by the caller,
     * or kept, as queryManagedSystemForObjectSid keeps it in its map.
     */
    private LdapContext createContextForDN(String strDN) throws ConnectorException {
        LdapContext ldapContext = _connectorInstance.createContextForDN(strDN);
        return ldapContext;
    }

    private boolean isRetryRequired(Exception ex) {
        boolean isRetryRequired = _connectorInstance.isRetryRequired(ex);
        return isRetryRequired;
    }

    /**
     * Builds the preload domain set on first use, that is while it is still null, and then reports
     * whether the set has any entry. An empty but non-null set is not rebuilt here.
     */
    private boolean isGroupMembershipPreloadingEnabledForAnyDomain() {
        if (null == getPreloadGroupMembershipDomains()) {
            populateGroupMembershipPreloadDomains();
        }

        boolean isGroupMembershipPreloadingEnabledForAnyDomain = !Util.isEmpty(getPreloadGroupMembershipDomains());

        return isGroupMembershipPreloadingEnabledForAnyDomain;
    }

    /**
     * Compares this machine's host name with each configured cache host, ignoring case, and stops
     * at the first match. For example, host 'node1' matches a cache host named 'NODE1'. When no
     * host matches, the result is false, and isCacheConfigurationValid reports that as a
     * configuration error.
     */
    private boolean isLocalCacheHostConfigured() throws ConnectorException {
        boolean isLocalCacheHostConfigured = false;
        List<CacheHost> cacheHosts = getCacheHosts();

        for (CacheHost cacheHost : Util.safeIterable(cacheHosts)) {
            if (Util.getHostName().toUpperCase().equals(cacheHost.getHostname().toUpperCase())) {
                isLocalCacheHostConfigured = true;
                break;
            }
        }

        return isLocalCacheHostConfigured;
    }

    /**
     * Probes a port by binding both a TCP ServerSocket and a UDP DatagramSocket to it. The port
     * counts as free only if both binds succeed; an IOException from either one means it is in
     * use. Both sockets are closed in the finally block, so the probe does not keep holding the
     * port after it returns.
     */
    private boolean isPortAvailableForUse(int port) {
        boolean isPortAvailable = false;

        ServerSocket serverSocktValidationObject = null;
        DatagramSocket datagramSocketValidationObject = null;

        try {
            serverSocktValidationObject = new ServerSocket(port);
            serverSocktValidationObject.setReuseAddress(true);

            datagramSocketValidationObject = new DatagramSocket(port);
            datagramSocketValidationObject.setReuseAddress(true);

            isPortAvailable = true;

        } catch (IOException e) {
            isPortAvailable = false;
        } finally {
            if (datagramSocketValidationObject != null) {
                datagramSocketValidationObject.disconnect();
                datagramSocketValidationObject.close();
            }

            if (serverSocktValidationObject != null) {
                try {
                    serverSocktValidationObject.close();
                } catch (IOException e) {
                    /* should not be thrown */
                }
            }
        }
        return isPortAvailable;
    }

    /**
     * Returns the given percent of a byte count as a float. For example, 30 percent of 1,000,000
     * gives 300000.0. The multiplication is done in long before the float division. A float keeps
     * only about seven significant digits, so large byte counts come back rounded.
     */
    private float getPercent(int percent, long freeMemory) {
        float percentAvailableMemory = (freeMemory * percent) / 100f;

        return percentAvailableMemory;
    }

    /**
     * Memory budget for the cache: 30 percent of the free heap reported by getFreeMemoryOnServer,
     * truncated to long. For example, 1,073,741,824 free bytes give roughly 322 million bytes,
     * after float rounding. The same budget drives the element-count estimate and the memory check
     * in isCacheConfigurationValid.
     */
    private long getMemoryAvailableForUseByCache() {
        long spaceAvailable = (long) getPercent(30, (Long) getConfigurationInfo("freeMemory"));

        return spaceAvailable;
    }

    /**
     * Fixed per-element byte figure. It turns the memory budget into an element count, and it
     * checks a configured count against that budget.
     */
    private int getSizeOfSingleElementInCache() {
        int sizeOfSingleElementInCache = 6528;

        return sizeOfSingleElementInCache;
    }

    /**
     * Minimum usable space required in java.io.tmpdir before a distributed cache is built. The
     * default is 2,147,483,648 bytes unless cacheMinDiskSpaceInBytes is set. The 2L makes the
     * product long; 2*1024*1024*1024 in int arithmetic would overflow. The attribute is parsed
     * with Long.parseLong, so a non-numeric value throws NumberFormatException out of
     * isCacheConfigurationValid.
     */
    private long getMinNeededDiskSpace() {
        long minNeededDiskSpace = 2L * 1024 * 1024 * 1024;
        if (null != getAttribute("cacheMinDiskSpaceInBytes")) {
            minNeededDiskSpace = Long.parseLong(getAttribute("cacheMinDiskSpaceInBytes").toString());
        }
        return minNeededDiskSpace;
    }

    /**
     * Splits the partitions evenly across the active servers using integer division, so 10
     * partitions over 3 servers gives 3 and fewer partitions than servers gives 1. With no active
     * servers all partitions are used, and with no partitions the default is 4.
     */
    private void setMaxThreadsAllowedOnThisTaskServer(int numberOfPartition) {
        // Must run after setActiveServers, because it divides by the size of the static server
        // list as it stands at call time.
        _maxThreadsAvailable = (!Util.isEmpty(_activeServers) && numberOfPartition > 0) ?
                Math.max(1, numberOfPartition / _activeServers.size()) :
                numberOfPartition > 0 ? numberOfPartition : 4;
    }

    /**
     * Starts from _maxThreadsAvailable. An active server whose name matches this host, ignoring
     * case, overrides that value with its maxRequestThreads when that value is positive; if
     * several entries match, the last one wins. Example: 8 suggested partitions over 2 servers
     * give 4, but if this host is listed with maxRequestThreads 6, the result is 6.
     */
    private int getMaxThreadsAllowedOnThisTaskServer() {
        int threadsAllowedOnThisTaskServer = _maxThreadsAvailable;
        if (null != _activeServers) {
            for (Server activeServer : _activeServers) {
                if (Util.getHostName().toUpperCase().equals(activeServer.getName().toUpperCase())
                        && activeServer.getInt("maxRequestThreads") > 0) {
                    threadsAllowedOnThisTaskServer = activeServer.getInt("maxRequestThreads");
                }
            }
        }

        return threadsAllowedOnThisTaskServer;
    }

    /**
     * Picks the largest unit the value strictly exceeds and truncates by integer division. 1024
     * stays '1024 bytes', 1536 gives '1 KB', 2,147,483,648 gives '2 GB' and 1,900,000,000 gives '1
     * GB'. The unit constants are int; the comparisons and divisions with the long value are done
     * in long.
     */
    private String toHumanReadable(final long SIZE_IN_BYTES) {
        String sizeInWords = "";


        long sizeInBytes = SIZE_IN_BYTES;

        int KILO_BYTES = 1024;
        int MEGA_BYTES = 1024 * KILO_BYTES;
        int GIGA_BYTES = 1024 * MEGA_BYTES;

        if (sizeInBytes > GIGA_BYTES) {
            sizeInBytes = sizeInBytes / GIGA_BYTES;
            sizeInWords = sizeInBytes + " GB";
        } else if (sizeInBytes > MEGA_BYTES) {
            sizeInBytes = sizeInBytes / MEGA_BYTES;
            sizeInWords = sizeInBytes + " MB";
        } else if (sizeInBytes > KILO_BYTES) {
            sizeInBytes = sizeInBytes / KILO_BYTES;
            sizeInWords = sizeInBytes + " KB";
        } else {
            sizeInWords = sizeInBytes + " bytes";
        }
        return sizeInWords;
    }

    /**
     * Readiness is the store's own isReplicated flag combined with areAdditionalKeysReplicated.
     * The additional-keys check is treated as passed until the store itself is replicated. The
     * printInfoLogs option, when present, gates only the first log line, which lets the polling
     * loop thin out its output. The additional-keys line is logged on every call.
     */
    private boolean isCacheReady(ADMembershipCache adMembershipCache, Map<String, Object> options) {
        boolean isCacheReady = adMembershipCache.isReplicated();
        boolean shouldPrintLog = true;

        if (!Util.isEmpty(options)) {
            if (options.get("printInfoLogs") != null) {
                shouldPrintLog = Util.getBoolean(options, "printInfoLogs");
            }
        }
        if (shouldPrintLog) {
            _log.info(() -> get_requestID() + " Cache is " + (isCacheReady ? "ready" : " not ready"));
        }

        boolean isAdditionalKeysReady = isCacheReady ? areAdditionalKeysReplicated(options) : true;

        _log.info(() -> get_requestID() + " Additional Keys are " + (isAdditionalKeysReady ? "available" : " not available"));

        boolean isTargetReady = isCacheReady & isAdditionalKeysReady;

        return isTargetReady;
    }
    
    /**
     * Open contexts reused by queryManagedSystemForObjectSid, keyed by the space-normalized root
     * DN. An entry is replaced only after a failed search on it, and the old context is closed
     * first.
     */
    private Map<String, LdapContext> _contextMapToResolveSID = new HashMap<String, LdapContext>();
    
    /**
     * Per-DN membership counts, written through setMembershipCountForDn and summed by the progress
     * timer on its own thread, hence the concurrent map. The prefetch methods clear it after each
     * run, so the local and foreign totals are reported separately.
     */
    private Map<String, Integer> _cacheMembershipsCount = new ConcurrentHashMap<String, Integer>();


    /** Waits for the group membership store to be replicated
     * and ready for queries. This method will block until the replication is
     * complete or until the configured timeout elapses.  On timeout, the store
     * is replicated again once if allowed and remote cache hosts exist;
     * otherwise a {@link ConnectorException} will be thrown.
     *
     * @param membershipStore
     *            ADMembershipCache instance which is to replicated
     * @param allowRebootstrap
     *            whether the store may be replicated again after a timeout
     * @param options
     *            options passed to the readiness check
     * @throws ConnectorException When the wait times out
     */ 
    private void waitForGroupMembershipStoreReady(ADMembershipCache membershipStore, boolean allowRebootstrap, Map<String, Object> options) throws ConnectorException {
    	
    	//Default wait time of 5 minutes
    	int MAX_WAIT_MILLIS = 300000;
    	// Poll step. With the default limit of 300,000 ms the loop sleeps at most about 3,000
    	// times before declaring a timeout.
    	int WAIT_INTERVAL_MILLIS = 100;
    	
    	// cacheReplicationTimeout is read as minutes: '10' gives 600,000 ms. A non-numeric value
    	// throws NumberFormatException. Values above 35,791 overflow the int product.
    	String maxWaitInMin = _connectorInstance.getStringAttribute("cacheReplicationTimeout");
    	
    	if(Util.isNotNullOrEmpty(maxWaitInMin)){
    		MAX_WAIT_MILLIS = Integer.parseInt(maxWaitInMin) * 60 * 1000;
    	}
    	
    	long waitTimeMillis = 0;
    	boolean timedOut = false;

    	//Add flag to options map if we want to record iterative infoLogs
    	if(!Util.isEmpty(options)) {
    		options.put("printInfoLogs", true);
    	}
    	
    	// Each pass first switches logging off and then switches it back on after every fifth
    	// sleep. The readiness lines therefore appear about every 500 ms instead of every 100 ms:
    	// nothing is printed after the sleeps ending at 100 to 400 ms, and at 500 ms the flag is
    	// set for the next check.
    	while ( !isCacheReady(membershipStore, options) && !timedOut ) {
    		if (null != options) {
    			options.put("printInfoLogs", false);
    		}
    		// The limit is tested only after a failed readiness check. The total wait can
    		// therefore reach MAX_WAIT_MILLIS before timedOut is set.
    		if ( waitTimeMillis < MAX_WAIT_MILLIS ) {
    			try {
    				Thread.sleep(WAIT_INTERVAL_MILLIS);
    				waitTimeMillis += WAIT_INTERVAL_MILLIS;
    				
    				if(null != options && waitTimeMillis%(WAIT_INTERVAL_MILLIS*5) == 0) {
    					options.put("printInfoLogs", true);
    				}

    			} catch (InterruptedException e) {
    				// An interrupt during the sleep ends the wait at once as a ConnectorException,
    				// without going through the rebootstrap path.
    				throw new ConnectorException(e);
    			}
    		} else {
    			timedOut = true;
    		}
    	}

    	// Rebootstrap happens at most once: the recursive call passes allowRebootstrap as false,
    	// so a second timeout throws. It also requires the store to list at least one remote cache
    	// host. The recursive wait starts counting from zero again, so with the default limit the
    	// total can approach 600,000 ms plus the time taken by replicate.
    	if ( timedOut ) {
    		if ( allowRebootstrap && membershipStore.getRemoteCacheHosts().size() > 0 ) {
    			_log.info(() -> "Timed out waiting for cache to replicate, but rebootstrapping");
    			//Attempt to rebootstrap the membership store here
    			try {
    				membershipStore.replicate();
    			} catch (Exception e) { //catch exception thrown by replicate
    				throw new ConnectorException(e);
    			}
    			waitForGroupMembershipStoreReady(membershipStore, false, options);
    		} else {
    			// The message carries the elapsed wait, for example 300000 ms with the default
    			// limit.
    			throw new ConnectorException("Timed out waiting for group membership store to become ready after "
    					+ waitTimeMillis + " ms");
    		}

    	}
    	
    	_log.info(() ->	"Cache is ready on " + Util.getHostName() + " : " + membershipStore);
    }
    
    /**
     * Gets the objectSid of the domain specified by the domainDN
     * 
     * @param ctx
     * @param domainDN
     * @return the domain objectSid as a string, or an empty string if not found
     * @throws NamingException
     */
    private String getObjectSecurityIdentifierDomain(LdapContext ctx, String domainDN) throws NamingException {

    	String domainSecurityIdentifier = "";

    	// Subtree search under the domain DN for objectClass=domainDNS. The first result is taken
    	// as the domain object, and its binary objectSid is converted to string form by
    	// ADLDAPConnector.SIDToString. With no result, the initial value is returned unchanged.
    	SearchControls searchControls = new SearchControls();
    	searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

    	NamingEnumeration result = ctx.search(_connectorInstance.getCompositeName(domainDN, ctx) ,
    			"(&(objectClass=domainDNS))", searchControls);

    	if (result.hasMoreElements() ) {
    		SearchResult searchResult = (SearchResult) result.nextElement();
    		domainSecurityIdentifier = ADLDAPConnector.SIDToString((byte[]) searchResult
    				.getAttributes().get(ADLDAPConnector.ATTR_OBJECT_SID)
    				.get());
    	}

    	String loggingDomainSecurityIdentifier = domainSecurityIdentifier;
    	_log.debug(() -> "Returning Sid for" + domainDN + " - " + loggingDomainSecurityIdentifier );

    	return domainSecurityIdentifier;
    }
    
    /**
     *  Extract the SID from a string of type
     *  CN=S-1-5-21-3586693289-2116098875-2948136363-36645609(Users)
     *  assuming there is a SID in the CN (i.e. builtin entities)
     *  
     * @param identifier
     * @return the SID, or an empty string if none is found
     */
    private String getDomainSecurityIdentifier(String identifier) {
    	
    	// The pattern takes 'S' followed by six dash-and-digit groups, which drops the last
    	// component. For the example above, S-1-5-21-3586693289-2116098875-2948136363-36645609
    	// yields S-1-5-21-3586693289-2116098875-2948136363, the form used to look up
    	// _domainSecurityIdentifierMap. A SID with fewer than six groups after S, such as
    	// S-1-5-32-544, does not match.
    	String domainSecurityIdentifier = "";
    	
    	Matcher cnMatcher = Pattern.compile("S(-\\d*){6}").matcher(identifier);
    	if (cnMatcher.find() ) {
    		domainSecurityIdentifier = cnMatcher.group();
    	}
    	
    	return domainSecurityIdentifier;
    }
    
    /**
     * For a foreign security principal, extracts the objectSid from the name which is of 
     * the format S-1-2-3-4-5-6-7
     * 
     * @param identifier Foreign identity object, in the format
     * S-1-2-3-4-5-6-7
     * 
     * @return the objectSid, or an empty string if none is found
     */
    private String getForeignUserObjectSid(String identifier) {

    	String foreignIdentityObjectSID = "";

    	// Takes the first run that starts with 'S' and continues with dashes and digits, stopping
    	// at the comma.
    	// 'CN=S-1-5-21-10-20-30-1105,CN=ForeignSecurityPrincipals,DC=corp,DC=example' gives
    	// 'S-1-5-21-10-20-30-1105'. The match is case-sensitive and scans from the left, so an
    	// earlier upper-case S followed by a dash or digit would be taken instead.
    	Matcher sidMatcher = Pattern.compile("S[-\\d]+").matcher(identifier);
    	if (sidMatcher.find() ) {
    		foreignIdentityObjectSID = sidMatcher.group();
    	}

    	return foreignIdentityObjectSID;
    }
    
    /**
     * Queries the AD server to get the user DN and GUID for the given security identifier
     * @param objectSid The security identifier
     * @param rootDN The root DN of the managed system to contact
     * @return A map containing the DN and GUID for the given security identifier
     * @throws Exception
     */
    private Map<String, Object> queryManagedSystemForObjectSid(String objectSid, String rootDN) throws Exception {
    	_log.debug(() -> "Getting DN for the security identifier: " + objectSid + ", with 'rootDN' as: " + rootDN) ;

    	LdapContext domainCtx = null;
    	Map<String, Object> userAttrs = new HashMap<String, Object>();

    	// Reuses the context cached for the normalized root DN, or creates one and caches it. The
    	// check and the put use the same normalized key, so root DNs that differ only in spacing
    	// share one context. Contexts kept in this map stay open after the search, unlike those in
    	// the other lookups.
    	if (!Util.isEmpty(_contextMapToResolveSID) && _contextMapToResolveSID.containsKey(removeSpacesFromDN(rootDN))) {
    		domainCtx = _contextMapToResolveSID.get(removeSpacesFromDN(rootDN));
    	}else{
    		domainCtx = createContextForDN(rootDN);
    		_contextMapToResolveSID.put(removeSpacesFromDN(rootDN), domainCtx);
    	}
        if (null != domainCtx) {

    		// Asks for only the DN and objectGUID, which are the two values put into the result
    		// map.
    		SearchControls searchControls = new SearchControls();
    		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    		searchControls.setReturningAttributes(new String[] {ADLDAPConnector.ATTR_DN, ADLDAPConnector.ATTR_OBJECT_GUID});

    		/**
    		 * Get the user objectGuid and distinguishedName for the given objectSid (security identifier)
    		 */
    		NamingEnumeration result = null;
    		// A NamingException from the cached context, including an InvalidNameException from
    		// getCompositeName, triggers recovery. The context is closed, a fresh one is opened
    		// and stored in place of the old entry, and the search runs once more. An error from
    		// that second search propagates to getNativeIdentityForIdentity, which logs it.
    		try{
    			result = domainCtx.search(getCompositeName(rootDN, domainCtx) ,
    					"(&(objectSid=" + objectSid + ")(objectClass=user)(objectCategory=person))", searchControls);
    		}catch(NamingException ex){
				_log.info(() -> "ObjectSid look up failed with cached context " + ex.getMessage() + ", Performing retry");
				_connectorInstance.closeContext(domainCtx);
				domainCtx = createContextForDN(rootDN);
				_contextMapToResolveSID.put(removeSpacesFromDN(rootDN), domainCtx);
				result = domainCtx.search(getCompositeName(rootDN, domainCtx) ,
    					"(&(objectSid=" + objectSid + ")(objectClass=User)(objectCategory=person))", searchControls);
				_log.debug(() -> "ObjectSid look up succeeded on retry with new ldapContext");
    		}

    		// Only the first matching entry is used, and the connector turns the GUID bytes into a
    		// string. With no match the map stays empty, and getNativeIdentityForIdentity then
    		// tries the msDS-PrincipalName route.
    		if (result != null && result.hasMoreElements() ) {

    			SearchResult searchResult = (SearchResult) result.nextElement();
    			userAttrs.put(ADLDAPConnector.ATTR_DN, _connectorInstance.getSingleLDAPAttrValue(searchResult.getAttributes(),
    					ADLDAPConnector.ATTR_DN));
    			userAttrs.put(ADLDAPConnector.ATTR_OBJECT_GUID, _connectorInstance.getObjectGUIDAsString((byte[])searchResult.getAttributes().get(ADLDAPConnector.ATTR_OBJECT_GUID).get()));

    		}
    	}//END-IF domainCtx is not null
    	
    	return userAttrs;
    }
    
    /**
     * For the given identity, extract the required attributes from its domain
     * 
     * @param identity DN of the entity for which the attributes need to be fetched
     * @param attrsToReturn Accepts a list of attributes that needs to be queried
     * and returned
     * @return The map containing the values of the specified attributes
     */
    private Map<String, Object> queryManagedSystemForUserAttributes(String identity, List<String> attrsToReturn) {

    	_log.debug(() ->	"Contacting managed system to fetch the attributes for: " + identity) ;

    	NamingEnumeration attrs;
    	Map<String, Object> userAttributes = null;
    	LdapContext domainCtx = null;
    	
    	try {
    		
    		// A fresh context is opened for the identity's domain and closed in the finally block,
    		// so nothing is cached here, unlike in queryManagedSystemForObjectSid.
    		domainCtx = createContextForDN(_connectorInstance.getDomainDNFromSearchDN(identity));
    		if(null != domainCtx) {
    			// Reads the listed attributes straight from the entry named by identity, without a
    			// search. attr.get() keeps only the first value of each attribute.
    			attrs = domainCtx.getAttributes(identity, attrsToReturn.toArray(new String[attrsToReturn.size()])).getAll();

    			userAttributes = new HashMap<String, Object>();

    			while (attrs.hasMoreElements()) {
    				Attribute attr = (Attribute)attrs.nextElement();
    				userAttributes.put(attr.getID(), attr.get());
    			}
    		}        	
        } catch (Exception e) {
        	// Any failure, including a missing entry or a failed connection, is logged and leads
        	// to the empty result below instead of an exception.
        	_log.warn(() -> "Unable to fetch requested attributes for " + identity + " " + e.getMessage());
        }finally{
        	_connectorInstance.closeContext(domainCtx);
        	domainCtx = null;
        }
    	
    	// An empty result is returned as the immutable Collections.emptyMap(), so callers must not
    	// add to the returned map.
    	return Util.isEmpty(userAttributes) ? Collections.<String, Object>emptyMap() : userAttributes;
    }

    /**
     * Sums the per-DN counts; for example, {OU=a: 1200, OU=b: 300} gives 1500. The timer thread
     * calls it while counts are being updated, so the total is a snapshot that can mix older and
     * newer values.
     */
    public int getCacheMembershipsCount() {
    	int membershipsCount = 0;
    	for (String dn : Util.safeIterable(_cacheMembershipsCount.keySet())) {
    		int mcount = _cacheMembershipsCount.get(dn);
    		membershipsCount += mcount;
    	}
    	return membershipsCount;

    }
    
    /**
     * Update memberships counts map
     * @param dn
     * @param count
     */
	public void setMembershipCountForDn(String dn, int count) {
		// Replaces the stored count rather than adding to it, so callers pass the running total
		// for the DN. A null dn throws NullPointerException, because ConcurrentHashMap rejects
		// null keys.
		if (null != _cacheMembershipsCount) {			
			_cacheMembershipsCount.put(dn, count);
		}
		
	}
    /**
     * Space-normalized DNs of the domains whose group memberships are preloaded. It is null until
     * populateGroupMembershipPreloadDomains first runs. isGroupPreloadingEnabledFor and
     * getSingleForestMembershipSearches test DNs against it by exact string.
     */
    Set<String> _preloadGroupMembershipDomains;  
    
    /**
     * Logs one line per DN with its count. It returns early when no counts were recorded.
     */
    public void printCacheMembershipsCount() {
        if (Util.isEmpty(_cacheMembershipsCount)) { return; }
        for (final String dn : _cacheMembershipsCount.keySet()) {
          _log.info(() -> "Total memberships for " + dn + " are " +
            _cacheMembershipsCount.get(dn)
          );
        }
    }

    /**
     * Resets the per-DN counts after a prefetch, so the next phase's progress log and summary
     * start from zero.
     */
    public void clearMembershipCountForAllDns() {
        if (null != _cacheMembershipsCount) {
            _cacheMembershipsCount.clear();
        }
    }

    public boolean getBooleanAttribute(String attributeName) {
      return _connectorInstance.getBooleanAttribute(attributeName);
    }

    /**
     * Getter for the request ID
     *
     * @return request id
     * @see ADLDAPConnector#get_requestID()
     */
    public int get_requestID() {
      return _connectorInstance.get_requestID();
    }
    
    public Application getApplication() {
      return _connectorInstance.getApplication();
    }
    
    /**
     * Returns the raw application attribute from the connector. Callers cast or parse it
     * themselves; for example, getMinNeededDiskSpace parses it with Long.parseLong.
     */
    public Object getAttribute(String attrName) {
      return _connectorInstance.getAttribute(attrName);
    }

    public Partition getCacheBuilderPartition(String indexName, Map<String, Object>ops, int cacheBldrPartitionCount, int phaseCnt)
        throws ConnectorException {
      // The extra partition is built only when a cache is needed and either the run is a delta
      // partitioned aggregation or preloading is on. Otherwise the reason is logged and null is
      // returned, so callers must handle a missing partition.
      final boolean isCacheRequired = isEHCacheRequired();
      if (isCacheRequired && (_connectorInstance.isDeltaPartitionedAggregation() || isPreloadingEnabled())) {
        // The partition's context name equals its name. storePartitionNames looks for this name to
        // leave the partition out of the stored list.
        Partition p = new Partition();
        p.setName("Preload Memberships");
        p.setAttribute("partitionCtx", p.getName());
        p.setObjectType(indexName);
        // suggestedPartitionCount is written into the caller's ops map before that same map is set
        // as partitionOps.
        if (null != ops) {
          ops.put("suggestedPartitionCount", cacheBldrPartitionCount);
        }
        p.setAttribute("partitionOps", ops);
        // PHASE receives phaseCnt as it was passed in; the post-increment changes only this
        // method's copy of the parameter.
        p.setAttribute("PHASE", phaseCnt++);
        return p;
      } else {
        _log.debug(() -> (get_requestID() + " Membership Preloading is not required as " +
          (!isCacheRequired ?
              "Caching not required" :
              ((!(_connectorInstance.isDeltaPartitionedAggregation())) && (!(isPreloadingEnabled())) ?
              "This is full aggregation and preloading is off" :
              "")
           )
        ));
      }
      return null;
    }

    public void populateGroupMembershipPreloadDomains() {
      // Rebuilds only when the set is null or empty. A non-empty result from an earlier call is
      // kept, while an empty result is recomputed on every call.
      if (Util.isEmpty(getPreloadGroupMembershipDomains())) {
        // With the in-memory cache, every forest and domain configuration is first marked 'true'.
        // Unless saved analysis results take the first branch, the last branch then selects every
        // domain. Marking any forest also makes isDataAnalysisEnabled return false, which rules
        // out the second branch.
        if (ADCacheFactory.CacheType.CACHE_TYPE_IN_MEMORY.equals(getCacheTypeForApp())) {
          addGroupMembershipPreloadingToAll();
        }
        // The new set is assigned before any branch runs, so the
        // getPreloadGroupMembershipDomains().add calls below write into it. The emptiness test in
        // the second branch is therefore met whenever that branch is reached.
        _preloadGroupMembershipDomains = new HashSet<String>();
        boolean useGroupMembershipPreload = false;
        Map<String, Boolean> preloadPerForestMap = new HashMap<String, Boolean>();
        List<DomainConfig> domains = _connectorInstance.getADApplicationConfig().getDomainList();
        List<ForestConfig> forestConfigList = _connectorInstance.getADApplicationConfig().getForestList();
        //Saved data analysis statistics, keyed by forest name
        Map<String, Map<String, Object>>  dataAnalysisObject = (Map<String, Map<String, Object>>) getSavedStatsObjectForAllForest() ;
        // First branch, used when a data-analysis phase is running and statistics were saved. A
        // forest whose statistics have 'preloading' true contributes all its domains, and a
        // configured forest missing from the statistics contributes all its domains as well.
        // Example: statistics {F1: true, F2: false} with configured forests F1, F2 and F3 select
        // the domains of F1 and F3.
        if (isDataAnalysisPhaseEnabled() && dataAnalysisObject != null) {
          for (String forestName : dataAnalysisObject.keySet()) {
            Map<String, Object> singleForestStats = dataAnalysisObject.get(forestName);
            if (singleForestStats != null && (boolean) singleForestStats.get("preloading")) {
              List<DomainConfig> domainConfigList = _connectorInstance.getADApplicationConfig().getDomainsFromForest(forestName);
              if (!Util.isEmpty(domainConfigList)) {
                for (DomainConfig domainConf : domainConfigList) {
                  if (Util.isNotNullOrEmpty(domainConf.getDomainDN())) {
                    getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domainConf.getDomainDN()));
                    _log.debug(() -> "Smart Default : Group membership prelaoding enabled for the domain " + domainConf.getDomainDN());
                  }
                }
              }
            }
          }

          for (ForestConfig forestObj : Util.safeIterable(forestConfigList)) {
            String forestName = forestObj.getForestName();
            if (Util.isNotNullOrEmpty(forestName) && !dataAnalysisObject.keySet().contains(forestName)) {
              List<DomainConfig> domainList = _connectorInstance.getADApplicationConfig().getDomainListFromForestName(forestName);
              for (DomainConfig domainConf : Util.safeIterable(domainList)) {
                final String domainName = domainConf.getDomainDN();
                if (Util.isNotNullOrEmpty(domainName)) {
                  getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domainName));
                  _log.debug(() -> "Smart Default : Group membership prelaoding enabled for the domain " + domainName);
                }
              }
            }
          }
        }//corresponds to if ==> isDataAnalysisPhaseEnabled() && dataAnalysisObject != null
         else if (dataAnalysisObject == null && Util.isEmpty(_preloadGroupMembershipDomains) && isDataAnalysisEnabled()) {
          _log.debug(() -> "First run with data analysis on, enabling group membership preloading for all domains");
          for (DomainConfig domain : Util.safeIterable(domains)) {
            getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domain.getDomainDN()));
          }
        } else {
          // Last branch, driven by configuration alone. A forest-level groupMembershipPreloading
          // value wins and is remembered per forest name in preloadPerForestMap. Without one, the
          // domain's own useGroupMembershipPreloading decides, and with neither the domain is
          // skipped. Example: a forest set to 'false' with its domain set to 'true' gives false,
          // because the forest value is checked first.
          for (DomainConfig domain : Util.safeIterable(domains)) {
            useGroupMembershipPreload = false;
            String forestName = domain.getForestName();
            // Only forests that have a value are remembered, so each domain of a forest without a
            // value is decided by its own setting.
            if (preloadPerForestMap.get(forestName) != null) {
              useGroupMembershipPreload = Util.otob(preloadPerForestMap.get(domain.getForestName()));
            }
            else {
              ForestConfig confObject = _connectorInstance.getADApplicationConfig().getForestFromName(forestName);
              if (Util.isNotNullOrEmpty(forestName) && confObject != null
                  && confObject.getGroupMembershipPreloading() != null) {
                useGroupMembershipPreload = Util.otob(confObject.getGroupMembershipPreloading());
                preloadPerForestMap.put(domain.getForestName(), useGroupMembershipPreload);
                _log.debug(() -> "useGroupMembershipPreload is "
                    + Util.otob(confObject.getGroupMembershipPreloading())
                    + " as defined in forest " + forestName);
              }
              else if (domain.getUseGroupMembershipPreloading() != null) {
                useGroupMembershipPreload = Util.atob(domain.getUseGroupMembershipPreloading());
                _log.debug(() -> "useGroupMembershipPreload is "
                    + Util.atob(domain.getUseGroupMembershipPreloading())
                    + " as defined in domain " + domain.getDomainDN());
              }
              else {
                useGroupMembershipPreload = false;
                _log.debug(() -> "useGroupMembershipPreload is false as default for " + domain.getDomainDN());
              }
            }

            if (useGroupMembershipPreload) {
              getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domain.getDomainDN()));
              _log.debug(() -> "Group Membership Preloading is enabled for " + domain.getDomainDN());
            }
            else {
              _log.debug(() -> "Group Membership Preloading is disabled for " + domain.getDomainDN());
            }
          }
        }
      }
    }
    
    public Set<String> getPreloadGroupMembershipDomains() {
      return _preloadGroupMembershipDomains;
    }

	/**
	 * Store holding the preloaded group memberships.
	 */
	private ADMembershipCache _groupMembershipStore;

	/**
	 * Mapping of domainDN to domain objectSID.
	 */
	private Map<String, String> _domainSecurityIdentifierMap;
	
	/**
     * applicationCacheType refers to application-wise cache type
     * this identifies the type of cache to use further
     */
    private ADCacheFactory.CacheType cacheTypeForApp;

    /** Set while a data-analysis phase runs, which then records per-domain statistics. */
    private boolean _enableDataAnalysis;

    public ForestUtil(ADLDAPConnector connectorInstance) {
        _connectorInstance = connectorInstance;
    }

    public boolean isDataAnalysisPhaseEnabled() {
        return _enableDataAnalysis;
    }

    public void setEnableDataAnalysis(boolean _enableDataAnalysis) {
        this._enableDataAnalysis = _enableDataAnalysis;
    }

    public ADCacheFactory.CacheType getCacheTypeForApp() {
        return cacheTypeForApp;
    }

    public void setCacheTypeForApp(ADCacheFactory.CacheType cacheTypeForApp) {
        this.cacheTypeForApp = cacheTypeForApp;
    }
	
	/**
	 * Flag indicating whether preloading is enabled or not. It is enabled only
	 * for multi forest applications with more than one configured domain, when
	 * group membership preloading is enabled for any domain or foreign
	 * membership loading is enabled.
     * 
     * @return true if preloading is enabled
     */
	public boolean isPreloadingEnabled()
    {
	    // A single-forest connector returns false here, whatever the per-domain settings are.
	    if (!_connectorInstance.isMultiForest())
	    {
	        return false;
	    }

	    // With a configured domain list of at most one entry, both local and foreign preloading
	    // are skipped.
	    if (_connectorInstance != null 
	            && _connectorInstance.getADApplicationConfig() != null
				&& Util.size(_connectorInstance.getADApplicationConfig().getDomainList()) <= 1)
        {
            _log.info(()-> "Only one domain is configured in application, hence skipping all local and foreign membership preloading.");
            return false;
        }
    
	    // The first operand also builds the preload domain set if it is still null, so calling
	    // this method has that side effect.
	    return isGroupMembershipPreloadingEnabledForAnyDomain()
	            || isForeignMembershipLoadingEnabled();
    }

    /**
	 * @param domainContext
	 *            domainContext for which we need to check whether preloading is
	 *            enabled
	 * @return true if the group membership for the domain needs to be preloaded
	 */

	public boolean isGroupPreloadingEnabledFor(String domainContext)
    {
        // If group membership preloading is not enabled for any domain then return false
        if (!isGroupMembershipPreloadingEnabledForAnyDomain())
        {
            // Reaching the check below means the set was built and is not empty. The argument must
            // be in the same space-normalized form as the stored DNs, because contains compares
            // exact strings.
            return false;
        }

        // Check if domain contained in list of domains for which we need to
        // preload group or not
        return _preloadGroupMembershipDomains.contains(domainContext);
    }

	/**
	 * Returns instance of the group membership store
	 * 
	 * @return the group membership store
	 */

	public ADMembershipCache groupMembershipStore()
    {
        return _groupMembershipStore;
    }

	/**
	 * This method will wait for the cache to get replicated. 
	 */
	public void waitForCacheToReplicate(Map<String, Object> options)
			throws ConnectorException
	{

		// If no EHCache is required or the in-memory cache is used then there
		// is no cache replication to wait for.
		if (!isEHCacheRequired() || ADUtil.shouldUseInMemoryCache(_connectorInstance))
		{
			return;
		}

		// A cacheSocketTimeoutMillis of zero or less is passed on as -1: 0 or -5 become -1, and
		// 3000 stays 3000.
		int socketTimeoutMillis = _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis") <= 0 ? -1 
				: _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis");
		// Get the cache port
		int cachePort = getCachePort();
        _log.debug(()-> "Using socketTimeoutMillis as " + socketTimeoutMillis
                + " , Cache port: " + cachePort);

		try
		{
		    // Attaches to an existing instance through ADCacheFactory.existingInstance rather than
		    // creating one, so the cache name must match the one createCache uses: the URL-encoded
		    // application name. cacheTypeForApp must already be set, for example by
		    // isCacheRequired. A null type throws at equals, and the catch below wraps that as a
		    // ConnectorException.
		    Map<String, Object> cacheOptions = null;
		    if (cacheTypeForApp.equals(ADCacheFactory.CacheType.CACHE_TYPE_DISTRIBUTED)) 
		    {
		        cacheOptions = ADUtil.getCacheOptionsForDistributedCache(socketTimeoutMillis,
	                    encodeCacheName(getApplication().getName()),
	                    getCacheHosts(), getCachePort(),
	                    getRemoteObjectPort(), -1);
            }
		    else 
		    {
		        cacheOptions = new HashMap<String, Object>();
		        cacheOptions.put("ad_cache_name", encodeCacheName(getApplication().getName()));
            }
	        _groupMembershipStore = ADCacheFactory
	                .existingInstance(cacheOptions, getCacheTypeForApp());
		}
		catch (Exception ex)
		{
			throw new ConnectorException(ex);
		}

		// The two-argument overload allows one rebootstrap if replication times out.
		waitForGroupMembershipStoreReady(_groupMembershipStore, options);
		_log.info(() -> get_requestID() + " ["
				+ Thread.currentThread().getName() + "] Cache Replicated on "
				+ Util.getHostName());
	}

	/**
	 * Checks for membership phase when membership changes are identified for each DN
	 * 
	 * @param options
	 * @return true if the membership changes of every domain are replicated
	 */
	public boolean areAdditionalKeysReplicated(Map<String, Object> options)
	{
		boolean areAdditionalKeysReplicated = true;
		// This check applies only to delta partitioned aggregation during the 'group' phase; in
		// every other case the keys count as replicated.
		if (_connectorInstance.isDeltaPartitionedAggregation()
				&& getPhaseName(options).equals("group"))
		{
			List<DomainConfig> allDomains = _connectorInstance
					.getADApplicationConfig().getDomainList();
			// For each domain, the connector's stored set of users with membership changes must
			// hold exactly the stored count of entries, or be absent with a count of 0. Example: a
			// count of 3 with a set of 2 gives false, so the readiness loop keeps waiting; a count
			// of 0 with no set passes. The & keeps evaluating the remaining domains after one
			// fails.
			for (DomainConfig domain : allDomains)
			{
				Set<String> usersWithMembershipChanges = (Set<String>) _connectorInstance
						.getValueForDomainName(domain.getDomainDN(),
								"UsersWithMemChanges");
				int usersWithMembershipChangesCount = Util
						.otoi(_connectorInstance.getValueForDomainName(
								domain.getDomainDN(),
								"UsersWithMemChangesCount"));
				areAdditionalKeysReplicated = areAdditionalKeysReplicated
						& (null != usersWithMembershipChanges
								&& usersWithMembershipChanges
										.size() == usersWithMembershipChangesCount
								||
                                 (null == usersWithMembershipChanges
                                 && 0 == usersWithMembershipChangesCount));
			}
		}
		return areAdditionalKeysReplicated;
	}
	
	/**
	 * Returns reference to phase name
	 * 
	 * @param options
	 * @return the phase name
	 */
	public String getPhaseName(Map<String, Object> options)
	{
		return _connectorInstance.getPhaseName(options);
	}
	
	/**
	 * Creates the _domainSecurityIdentifierMap map from domainDN to domainObjectSID
	 * for the given domains and the group membership only domains.
	 * 
	 * @param allLocalDomainDNList
	 * @param localGroupMembershipOnlyDNList
	 */

	public void populateGroupMembershipOnlyDomains(Set<String> allLocalDomainDNList, List<String> localGroupMembershipOnlyDNList) 
	{
		// The first collection is copied before adding, so the caller's set is not modified, and
		// the HashSet drops DNs that appear in both inputs. The new map replaces any earlier one,
		// so SIDs of domains not in these inputs can no longer be resolved through it.
		Set<String> allDomainDNList = new HashSet<String>(allLocalDomainDNList);
		allDomainDNList.addAll(localGroupMembershipOnlyDNList);
		_domainSecurityIdentifierMap =  createDomainObjectSidMapFromDomainCtxMap(allDomainDNList);
	}
	
	/**
	 * Function resolveUserIdentifier
	 * 
	 * Translates foreign objectSid to source domain userDN. 
     * 
     * @param obj
     *            the identifier in sourceDnServer objectSid value
     * @return The target DN value
     */

	public Object resolveUserIdentifier(Object obj)
    {
		// objectSid of the foreign user, used for logging
        String val = getForeignUserObjectSid(obj.toString());

        // The parameter is replaced by the lookup result, a map holding the DN and objectGUID, or
        // whatever the lookup returned on failure. Callers receive that map back, not the original
        // identifier.
        obj = getNativeIdentityForIdentity(obj.toString());
        if (null != obj) {
        	Object loggingVal = obj;
            _log.debug(()->"Obtained nativeIdentity = [" + loggingVal
                    + "] for objectSid = [" + val + "]");
        } else {
            _log.warn(()->"Failed to get nativeIdentity for objectSid = " + val);
        }
        return obj;
	}
	
	/**
	 * Collects the memberships stored in the group membership store for the
	 * given objectSIDs.
	 * 
	 * @param objectSIDsinLifeTime
	 * @return the memberships, or null if none were found
	 */
	public List<String> getForeignMemberships(List<String> objectSIDsinLifeTime) throws ConnectorException
	{
	    List<String> memberShips = new ArrayList<String>();
		// Without a store, callers get null, the same value as when no SID has memberships, so
		// both cases must be handled alike.
		if (_groupMembershipStore == null)
		{
			//no foreign memberships
			return null;
		}
		// Memberships of all given SIDs are concatenated in input order without removing
		// duplicates: two SIDs that are both in group G yield G twice. A SID that is not in the
		// store adds nothing.
		for (String objectSID : Util.safeIterable(objectSIDsinLifeTime))
		{
			if (_groupMembershipStore
					.contains(objectSID))
			{
				memberShips.addAll(_groupMembershipStore
						.getMembershipsForUser(objectSID));
			}
		}
		return Util.isEmpty(memberShips) ? null : memberShips;
	}
	
	/**
     * Decides whether a cache is required and sets the cache type of the
     * application accordingly. No cache is required for calls from test
     * connection or from the unique LDAP account generator rule.
     *
     * @return true if cache is required.
     * @throws ConnectorException
     */
    public boolean isCacheRequired(Map<String, Object> options) throws ConnectorException
    {
        // These two early exits return before any cache type is set, so cacheTypeForApp keeps its
        // previous value.
        if (Util.getBoolean(options, "isCallFromTestConnector"))
        {
            _log.debug(()->"Call is from Preview account so no need to create cache");
            return false;
        }
        else if (_connectorInstance != null
                && _connectorInstance.isAggForLDAPUniqueAttCheck())
        {
            _log.debug(() -> "Call is from Unique LDAP Account generator rule, so no need to create cache.");
            return false;
        }
        
        boolean cacheRequired = false;
        //If cache is enabled, it is not IdentityNow and cacheRmiPort is not null, use distributed cache
        if (Util.otob(_connectorInstance.getAttribute("enableCache")) && !Util.isIdentityNow() 
                && null != _connectorInstance.getAttribute("cacheRmiPort"))
        {
            if (isEHCacheRequired()) 
            {
                setCacheTypeForApp(ADCacheFactory.CacheType.CACHE_TYPE_DISTRIBUTED);
                cacheRequired = true;
            }
        }

        //if cache is not enabled or required yet
        //check if we can use inmemoryCache
        if (!cacheRequired && ADUtil.shouldUseInMemoryCache(_connectorInstance) && !_connectorInstance.isPartitionedAggregation()
                && !_connectorInstance.isDeltaAgg() && !_connectorInstance.isDeltaPartitionedAggregation()) 
        {
            setCacheTypeForApp(ADCacheFactory.CacheType.CACHE_TYPE_IN_MEMORY);
            cacheRequired = true;
        } 
        
        return cacheRequired;
    }
    
    /**
     * Checks whether the membership cache is needed for the current aggregation.
     * @return true if caching is to be enabled
     */
    public boolean isEHCacheRequired() throws ConnectorException
    {
        // Starts true and is cleared in three cases. The first is a negative cache port, which
        // includes enableCache being false because getCachePort then returns -1. The second is a
        // full aggregation with neither preloading nor data analysis, and the third is a delta
        // aggregation that is not partitioned. A partitioned delta aggregation stays true without
        // any check of the preload settings.
        boolean isCacheRequired = true;
        try
        {
                if(this.getCachePort()<0)
                {
                    isCacheRequired = false;
                    _log.debug(()-> "Cache Port is not defined. So Caching is not enabled" );
                }
                else if(!_connectorInstance.isDeltaAgg())
                {
                    // cache is needed if preloading is enabled or data analysis is needed.
                    if( !( isPreloadingEnabled() || isDataAnalysisEnabled() ) )
                    {
                        isCacheRequired = false;
                        _log.debug(()-> "Full aggregation running but neither preloading nor data analysis enabled. So Caching is not enabled" );
                    }
                    
                }
                else if(!_connectorInstance.isDeltaPartitionedAggregation())
                {
                    isCacheRequired = false;
                    _log.debug(()-> "Delta aggregation running, but is not partitioned. So Caching is not enabled" );
                    
                }
        }
        catch(Exception e)
        {
            _log.warn(() -> "Error occurred during the ForestUtil#isCacheRequired check");
            throw e;
        }
        
        return isCacheRequired;
    }
    
    /**
     * Creates the membership store for caching memberships as per the cache type of the application.
     * Throws an exception in case of any error.
     */
    public void createCache() throws ConnectorException
    {
        // getCacheTypeForApp must be set first, normally by isCacheRequired, and a null type fails
        // at equals. Any type other than distributed, including the in-memory one, takes the else
        // branch and builds an in-memory store named after the URL-encoded application name.
        if(getCacheTypeForApp().equals(ADCacheFactory.CacheType.CACHE_TYPE_DISTRIBUTED))
        {
            _groupMembershipStore = 
                createDistributedCache();
        }
        else
        {
            Map cacheOptions = new HashMap();
            cacheOptions.put("ad_cache_name", encodeCacheName(getApplication().getName()));
            _groupMembershipStore = 
                ADCacheFactory.getADMembershipCache(cacheOptions, ADCacheFactory.CacheType.CACHE_TYPE_IN_MEMORY);
            _log.info(()-> get_requestID()+" Created in memory cache for the application: "+this._connectorInstance.getApplication().getName());
        } 
    }
    
    /**
     * Creates a distributed cache, checks if the cache configurations are valid and then returns the membership cache
     * created by the ADCacheFactory.
     * Throws an Exception in case of configuration not being valid.
     * @return the created membership cache
     */
    private ADMembershipCache createDistributedCache() throws ConnectorException
    {
        
        ADMembershipCache groupMembershipStore = null;
        StringBuilder errorMsg = new StringBuilder();
        // Every configuration problem is collected into errorMsg before the single exception is
        // thrown, so the message lists all failing checks, separated by commas.
        if(!isCacheConfigurationValid(errorMsg))
        {
            throw new ConnectorException("Invalid Cache Configuration : " + errorMsg.toString());
        }
        
        printConfiguration();
        // Same timeout rule as in waitForCacheToReplicate: zero or less becomes -1.
        final int socketTimeoutMillis = _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis")<=0?-1:_connectorInstance.getIntAttribute("cacheSocketTimeoutMillis");
        _log.debug(()-> "Using socketTimeoutMillis as "+ socketTimeoutMillis);
        int cachePort = getCachePort();
        
        if((cachePort<0) && _connectorInstance != null && !_connectorInstance.getBooleanAttribute("enableCache"))
        {
            _log.info(() -> "enableCache is not set to true in application, hence skipping all local and foreign membership preloading.");
        }
        
        try {
            // An element count of -2 is passed as -1 in the cache options. Other values pass
            // unchanged, including the estimate derived from memory.
            Map cacheOptions = ADUtil.getCacheOptionsForDistributedCache(
            socketTimeoutMillis, encodeCacheName(getApplication().getName()), 
            getCacheHosts(), getCachePort(), getRemoteObjectPort(), 
            getDefaultNumberOfElementsInCacheMemory()==-2?-1:getDefaultNumberOfElementsInCacheMemory());
            
            groupMembershipStore = ADCacheFactory.getADMembershipCache(cacheOptions, cacheTypeForApp);
        }
        catch(Exception e) {
            throw new ConnectorException(e);
        }
        
        // logs
        if(null!=groupMembershipStore && cachePort>=0)
        {
            _log.info(() -> get_requestID()+ " New Distributed Cache Created on "+ Util.getHostName());
        }
        
        return groupMembershipStore;
       
    }
    
    /**
     * This method prefetches all memberships and caches them such that they can be used by all threads in the group aggregation.
     * @param ops - Options passed to the connector
     * @param suggestedPartitionCount - Suggested number of partitions
     * @throws ConnectorException
     */
    public void prefetchMemberships(Map<String,Object> ops, int suggestedPartitionCount) throws ConnectorException
    {
        //If Group Schema is empty, lets not preload the memberships
        if(null == _connectorInstance.getSchema("group", false))
        {
            _log.info(()->"Group Schema is not present in the application, skipping check for preloading group memberships");

        }
        else
        {
            try
            {
                // isCacheRequired also sets cacheTypeForApp, which createCache depends on, so it
                // has to run first.
                if(isCacheRequired(ops))
                {
                    // Active servers are stored before the thread limit is computed, because
                    // setMaxThreadsAllowedOnThisTaskServer divides by their count. A missing or
                    // empty SERVER_INFO keeps the static list left by earlier calls.
                    if (null!=ops)
                    {
                        List activeServers = (List) ops.get("SERVER_INFO");
                        setActiveServers(activeServers);
                    }
                    setMaxThreadsAllowedOnThisTaskServer(suggestedPartitionCount);
                    // Preload domains are computed before the prefetch steps, which read them to
                    // choose what to search.
                    populateGroupMembershipPreloadDomains();
                    
                    createCache();
                    
                    // A true deltaAggregation option selects the delta prefetch alone. Otherwise
                    // local and then foreign memberships are loaded into the same store.
                    if(!Util.isEmpty(ops) && Util.otob(ops.get("deltaAggregation")))
                    {
                        prefetchDeltaGroupMemberships();
                    }
                    else
                    {
                        prefetchLocalMemberships();
                        prefetchForeignMemberships();
                    }
                    
                  }
            }
           catch(Exception e)
           {
                // Any exception, including a ConnectorException from a prefetch step, is logged
                // and swallowed, so the aggregation continues without preloaded data. The store
                // created above stays assigned.
                _log.error(() -> "Exception occurred while performing preload. Skipping preload and resuming normal execution. Error: " + e.getMessage(), e);
           }
        }
    }
    
    
    /**
     * Sets the groupMembershipPreloading attribute to "true" on all forest and domain
     * configurations of the application.
     */
    private void addGroupMembershipPreloadingToAll()
    {
        // Sets the preloading fields on the objects returned by getForestList and getDomainList,
        // forests first. The later reads in populateGroupMembershipPreloadDomains see these values
        // when the same objects are returned again.
        if(null != _connectorInstance)
        {
           
            List<ForestConfig> forests = _connectorInstance.getADApplicationConfig().getForestList();
            List<DomainConfig> domains = _connectorInstance.getADApplicationConfig().getDomainList();
            
            
            for(ForestConfig f: forests)
            {
                f._groupMembershipPreloading = "true";
            }
            
            for(DomainConfig domain: domains)
            {
                domain._useGroupMembershipPreloading = "true";
            }
        }
    }
    
    /**
     * Copies the server info list from the options into the partition options of each partition.
     * @param partitions
     * @param ops
     */
    public void insertServerInfoInPartitions(final List<Partition> partitions,final Map<String,Object> ops)
    {
        // Each partition gets its own clone of the SERVER_INFO list, so one partition's list can
        // change without affecting the others. ArrayList.clone is shallow, so the Server objects
        // themselves are shared. The value must be an ArrayList for the cast, and partitions
        // without partitionOps are skipped.
        if(null != ops)
        {
            if (null != ops.get("SERVER_INFO")) {
                for (final Partition partition : Util.safeIterable(partitions)) {
                    if (partition.getAttribute("partitionOps") != null) {
                        Map partitionOps = (Map) partition.getAttribute("partitionOps");
                        partitionOps.put("SERVER_INFO", ((ArrayList) ops.get("SERVER_INFO")).clone());
                    }
                }
            }
            
        }   
    }
    /**
     * Collects the partition context names, skipping the membership preload partition, and stores them
     * in the options, or in the membership cache when there are no options or no names.
     * @param partitionListName
     * @param partitions
     * @param ops
     */
    public void storePartitionNames(String partitionListName , final List<Partition> partitions,final Map<String,Object> ops )
    {
        // Collects context names in partition order. It leaves out the 'Preload Memberships'
        // partition built by getCacheBuilderPartition and any partition without a name.
        List<String> partitionNames = new ArrayList<String>();
        for(final Partition partition : Util.safeIterable(partitions))
        {
            String partitionName = (String)partition.getAttribute("partitionCtx");
            
            if("Preload Memberships".equals(partitionName)){
                continue;
            }else if(Util.isNotNullOrEmpty(partitionName))
            {
                partitionNames.add(partitionName);
            }
        }
        // With options and at least one name, the list goes into ops under partitionListName and
        // the store is not touched. Otherwise, when a store exists, the names go to the store and
        // the completion key is set. That also happens for an empty name list: the overload then
        // writes nothing, but the completion key is still put.
        if(ops != null && !Util.isEmpty(partitionNames))
        {
            ops.put(partitionListName, partitionNames);
        }
        else if(_groupMembershipStore!=null)
        {
            storePartitionNames(partitionListName, partitionNames);
            // update the completion key in the cache
            groupMembershipStore().putCompletionKey();
        }
        
    }

    public void storePartitionNames(String partitionListName , List<String> partitionsList) 
    {
        // Writes one entry per partition name, all given the same empty HashMap placeholder, then
        // writes the whole list under partitionListName. Nothing is written for an empty list or
        // when no store exists.
        if(_groupMembershipStore != null &&  !Util.isEmpty(partitionsList))
        {   
            _log.debug(() -> "Storing PlaceholderPartitionNme");
            
            //Partition List storing placeholder partition name and accumulating
            HashMap placeHolderforPartitionName = new HashMap();
            for(String paritionName : partitionsList)
            {
                _groupMembershipStore.put(paritionName, placeHolderforPartitionName);
            }
            
           _groupMembershipStore.put(partitionListName, partitionsList);
            
        }
    }
    
    /**
     * Returns the partition names list stored in the membership cache.
     * @return the partition names
     */
    @SuppressWarnings("unchecked")
    public List<String> getPartitionNames()
    {
        // Reads the fixed key 'partitionNamesList', so the list is found only when
        // storePartitionNames was called with that name. The store must exist before this call.
        return (List<String>) _groupMembershipStore.get("partitionNamesList");
    }
    /**
     * Results of getNativeIdentityForIdentity keyed by the foreign user's objectSid, each map
     * holding the DN and objectGUID. The map is created on the first successful lookup. Failed
     * lookups are not stored, so the next call for that SID tries again.
     */
    private Map<String, Map<String, Object>> _objectSidToUserAttrsMap;
    
    
    public Map<String, Object> getNativeIdentityForIdentity(String identity){
        Map<String, Object> nativeIdentitySearchAttributes = null;
        // Extracts the SID from the identity:
        // 'CN=S-1-5-21-10-20-30-1105,CN=ForeignSecurityPrincipals,DC=corp,DC=example' gives
        // 'S-1-5-21-10-20-30-1105'. That string serves as both the cache key and the search value.
        String objectSid = getForeignUserObjectSid(identity);

        // Cache-miss path. Every error inside it, including the explicit throws, is caught at the
        // end and logged. The method then returns whatever it had found so far, which is null or
        // an empty map.
        if (Util.isEmpty(_objectSidToUserAttrsMap)
                || !_objectSidToUserAttrsMap.containsKey(objectSid)) {
            try {
                // The domain SID map must already have been built by
                // populateGroupMembershipOnlyDomains, prefetchDeltaGroupMemberships or
                // setDomainSecurityIdentifierMap; without it the lookup stops here.
                if (null == _domainSecurityIdentifierMap) {
                    throw new Exception(
                            "Encountered map of domain security identifier as null while trying to resolve foregign identity");
                }

                _log.debug(() -> "Below " + _domainSecurityIdentifierMap.size()
                        + " entries exists in _domainSecurityIdentifierMap");

                _log.debug(() -> "Querying for chopped objectSid = "
                        + getDomainSecurityIdentifier(objectSid));

                // The domain part of the SID, 'S-1-5-21-10-20-30' in the example above, selects
                // the managed domain that owns it. The map is keyed by domain SID and holds that
                // domain's DN as the search root.
                String domainRootDN = _domainSecurityIdentifierMap
                        .get(getDomainSecurityIdentifier(objectSid));

                if (Util.isNotNullOrEmpty(domainRootDN)) {
                    nativeIdentitySearchAttributes = queryManagedSystemForObjectSid(
                            objectSid, domainRootDN);
                }
                else {
                    _log.debug(() -> "domainRootDN is null for the chopped objectSid = ["
                            + getDomainSecurityIdentifier(objectSid) + "]");
                }

                // The objectSid is from a trusting domain, not managed by the
                // same domain controller. Search it by msDS-PrincipalName
                if (Util.isEmpty(nativeIdentitySearchAttributes)) {
                    Map<String, Object> msDSPrincipalNameAttrs = queryManagedSystemForUserAttributes(
                        "CN=" + objectSid + ",CN=ForeignSecurityPrincipals,"
                                + ADUtil.getDomainDNFromSearchDN(identity),
                        Arrays.asList(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME));
                    if (!Util.isEmpty(msDSPrincipalNameAttrs) && Util.isNotNullOrEmpty((String)msDSPrincipalNameAttrs.get(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME))) {
                        String msDSPrincipalName = (String)msDSPrincipalNameAttrs.get(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME);
                        _log.debug(() -> "msDS-PrincipalName for SID " + objectSid + " is " + msDSPrincipalName);
                        // The principal name is split at the first backslash into a domain label
                        // and an account name: CORP, a backslash and user1 give 'dc=CORP' and
                        // 'user1'. A name without a backslash leaves splits with one element, so
                        // splits[1] throws and the outer catch ends the lookup.
                        String[] splits = msDSPrincipalName.split("\\\\", 2);
                        String dc = "dc=" + splits[0];
                        String sAMAccountName = splits[1];
                        // Matching is a case-insensitive prefix test, so the first domain in list
                        // order whose DN begins with the label is chosen; 'dc=CORP' matches
                        // 'DC=corp,DC=example,DC=com'. If no domain matches, the result stays
                        // empty and the check further down throws.
                        DomainConfig matchedDomainConfig = _connectorInstance.getADApplicationConfig().getDomainList().stream().filter(
                            domainConfig -> domainConfig.getDomainDN().toLowerCase().startsWith(dc.toLowerCase())
                        ).findFirst().orElse(null);

                        if (null != matchedDomainConfig) {
                            LdapContext domainCtxt = null;
                            try {
                                _log.debug(() -> "Searcing user " + msDSPrincipalName + " in domain " + matchedDomainConfig.getDomainDN());
                                // This context serves a single search and is closed in the finally
                                // block. Search errors are only logged, which leaves the result
                                // empty so that the check below throws.
                                domainCtxt = createContextForDN(matchedDomainConfig.getDomainDN());

                                final SearchControls userSearchCtrl = new SearchControls();
                                userSearchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                                userSearchCtrl.setReturningAttributes(
                                    new String[] {
                                        ADLDAPConnector.ATTR_DN,
                                        ADLDAPConnector.ATTR_OBJECT_GUID});
                                // the account name is passed as a filter argument so that it gets escaped
                                String searchFilter = "(&(sAMAccountName={0})(objectClass=user)(objectCategory=person))";
                                NamingEnumeration<SearchResult> results = domainCtxt.search(matchedDomainConfig.getDomainDN(), searchFilter, new Object[] {sAMAccountName}, userSearchCtrl);
                                if (null != results) {
                                    if (results.hasMoreElements()) {
                                        SearchResult searchResult = results.nextElement();
                                        nativeIdentitySearchAttributes = new HashMap<>();
                                        nativeIdentitySearchAttributes.put(ADLDAPConnector.ATTR_DN, _connectorInstance.getSingleLDAPAttrValue(searchResult.getAttributes(), ADLDAPConnector.ATTR_DN));
                                        nativeIdentitySearchAttributes.put(ADLDAPConnector.ATTR_OBJECT_GUID, _connectorInstance.getObjectGUIDAsString(
                                            (byte []) searchResult.getAttributes().get(ADLDAPConnector.ATTR_OBJECT_GUID).get()));
                                    }
                                }
                            } catch (Exception e) {
                                _log.warn(() -> "Unable to fetch attributes for user " + msDSPrincipalName + e.getMessage());
                            } finally {
                                _connectorInstance.closeContext(domainCtxt);
                                domainCtxt = null;
                            }
                        }
                    }
                    // Still no result: throwing here skips the cache put, so the next call for
                    // this SID tries again.
                    if (Util.isEmpty(nativeIdentitySearchAttributes)) {
                        throw new Exception("Could not resolve nativeIdentity");
                    }
                }

                // A successful result is cached, so repeated calls for the same SID do not contact
                // the directory again.
                if (_objectSidToUserAttrsMap == null) {
                    _objectSidToUserAttrsMap = new HashMap<String, Map<String, Object>>();
                }
                _objectSidToUserAttrsMap.put(objectSid,
                        nativeIdentitySearchAttributes);
                
                _log.debug(()-> "Putting sid in map");

            } catch (Exception e) {
                _log.error(() -> "Exception while getting nativeIdentity for objectSid "+objectSid, e);
            }

        } else {
            nativeIdentitySearchAttributes = _objectSidToUserAttrsMap
                    .get(objectSid);
            _log.debug(()->"DN found in map for "+objectSid);
        }

        return nativeIdentitySearchAttributes;

    }
    
    /**
     * Returns true if identifier has the objectSid format of a foreign user.
     * @param identifier the identifier to check
     */
    public boolean isForeignUser(String identifier) {
        // Matches an FSP DN: 'CN=S' with dash-and-digit groups, then
        // ',CN=ForeignSecurityPrincipals,' and one or more DC= parts.
        // 'CN=S-1-5-21-10-20-30-1105,CN=ForeignSecurityPrincipals,DC=corp,DC=example' matches. The
        // pattern is case-sensitive, so lower-case 'cn=' or 'dc=' does not match. find() also
        // accepts such a DN inside a longer string.
        Matcher match = Pattern.compile("CN=S(-\\d*)*,CN=ForeignSecurityPrincipals,(DC=[\\w]+[,]*)+").matcher(identifier);
        return match.find();
    }
    
    /**
     * Returns true if foreign membership loading is enabled.
     * Disable foreign membership loading if it is disabled in configuration, 
     * or it is not a multi forest setup.
     */
    public boolean isForeignMembershipLoadingEnabled(){
        // If it a single forest setup or 'disableFspAggregation' is set to true FSP membership loading is disabled
        return (!getBooleanAttribute("disableFspAggregation") && Util.size(_connectorInstance.getADApplicationConfig().getForestList())>1?true:false);
    }
    
    /**
     * Builds the domain SID to domain DN map used by getNativeIdentityForIdentity. For each DN a
     * context is opened, the domainDNS object's objectSid is read, and the context is closed in
     * the finally block. An empty input returns null rather than an empty map. The try encloses
     * the whole loop, so the first failure ends it: the map then holds only the domains handled
     * before that failure, and the error is logged, not thrown.
     */
    public Map<String, String> createDomainObjectSidMapFromDomainCtxMap(Set<String> domainDNs) {
        Map<String, String> domainObjectSidAndDNs = domainDNs.size() > 0 ? new HashMap<String, String>() : null;
        try {
            for (String domainDN : domainDNs) {
                _log.debug(() -> "Finding objectSid for " + domainDN);
                // create ctx
                LdapContext contextForDomain = _connectorInstance.createContextForDN(domainDN);
                try {
                    // A null context is only logged here. The SID lookup that follows then fails
                    // on it, which ends the loop as described above.
                    if (null != contextForDomain) {
                        _log.debug(() -> "Context created for " + domainDN);
                    }
                    else {
                        _log.debug(() -> "Failed to create context for " + domainDN);
                    }
                    String securityIdentifierForDomain = getObjectSecurityIdentifierDomain(contextForDomain, domainDN);
                    _log.debug(() -> "Got objectSid " + securityIdentifierForDomain + " for domain " + domainDN);
                    domainObjectSidAndDNs.put(securityIdentifierForDomain, domainDN);
                } finally {
                    _connectorInstance.closeContext(contextForDomain);
                }
            }
        } catch (Exception e) {
            _log.error(()-> " Exception occurred while fetching SIDs for the given domains : ", e);
        }

        return domainObjectSidAndDNs;
    }
    /**
     * Cache hosts resolved by getCacheHosts and kept once non-null. Later changes to the active
     * servers or to the cache attributes do not rebuild the list.
     */
    private List<CacheHost> _cacheHosts;

    public int getDefaultNumberOfElementsInCacheMemory() {
        int cachedMaxElementsInMemory = 0;
        // Read on every call. Zero and negative values other than -2 fall through to the estimate
        // derived from memory.
        int memoryStoreSizeFromAppConfig = _connectorInstance.getIntAttribute("memoryStoreSizeInElements");
        // -2 means all elements are kept in memory; otherwise a positive value is used as is
        if (memoryStoreSizeFromAppConfig == -2 || memoryStoreSizeFromAppConfig > 0)
        {
            cachedMaxElementsInMemory = memoryStoreSizeFromAppConfig;
        }
        else
        {
            // Example: 1,000,000 available with elements of 500 gives 2000. The int cast applies
            // to the quotient after the division.
            cachedMaxElementsInMemory = (int)(getMemoryAvailableForUseByCache() / getSizeOfSingleElementInCache());
        }

        return cachedMaxElementsInMemory;
    }

    public boolean storeAllElementsInMemory()
    {
        // True only for the -2 setting. In that case isCacheConfigurationValid skips the
        // temp-directory permission check, and printConfiguration logs Integer.MAX_VALUE as the
        // memory size with the disk store disabled.
        return getDefaultNumberOfElementsInCacheMemory() == -2;
    }

    /**
     * Runs every check even after a failure and appends each message to sb. The returned flag is
     * false if any check failed. The ternary adds ', ' only when an earlier check already failed,
     * so two failures read 'Expected CacheHosts to be atleast 1, Expected Free Disk Space to be
     * minimum 2 GB'.
     */
    public boolean isCacheConfigurationValid(StringBuilder sb) throws ConnectorException
    {
        boolean isValid = true;
        List<CacheHost> configuredHosts = (List<CacheHost>)getConfigurationInfo("cacheHosts");
        getConfigurationInfo("freeMemory");
        // usableSpace is the usable space on the java.io.tmpdir partition. The Long cast relies on
        // getConfigurationInfo returning the boxed value of getUsableSpaceOnServer for this key.
        long freeSpace = (Long)getConfigurationInfo("usableSpace");

        _log.debug(() -> {return "Validating cache configuration";});

        // cacheHosts should have atleast one entry
        if (null == configuredHosts || configuredHosts.size() < 1)
        {
            sb = !isValid ? sb.append(", ") : sb;
            String errorTxt = "Expected CacheHosts to be atleast 1";
            sb.append(errorTxt);
            isValid &= false;
        }
        // This host must appear among the cache hosts, compared without case by
        // isLocalCacheHostConfigured.
        if (!isLocalCacheHostConfigured())
        {
            sb = !isValid ? sb.append(", ") : sb;
            String errorTxt = Util.getHostName() + " not configured in CacheHosts";
            sb.append(errorTxt);
            isValid &= false;
        }
        // With the default minimum, fewer than 2,147,483,648 usable bytes fail this check with the
        // message 'Expected Free Disk Space to be minimum 2 GB'.
        if (freeSpace < getMinNeededDiskSpace())
        {
            sb = !isValid ? sb.append(", ") : sb;
            String errorTxt = "Expected Free Disk Space to be minimum " + toHumanReadable(getMinNeededDiskSpace());
            sb.append(errorTxt);
            isValid &= false;
        }
        if (getDefaultNumberOfElementsInCacheMemory() > Integer.MAX_VALUE)
        {
            sb = !isValid ? sb.append(", ") : sb;
            String errorTxt = "Invalid value for attribute '" +
                    "memoryStoreSizeInElements" + "'. Max permitted is " + Integer.MAX_VALUE;
            sb.append(errorTxt);
            isValid &= false;
        }
        // The memory needed is the element count times the per-element size, multiplied in long.
        // For example, 100,000 elements need 652,800,000 bytes. With roughly 322 million bytes
        // available the check fails and reports 622 MB expected against 307 MB available. With the
        // -2 setting the product is negative, so the check passes.
        if (getMemoryAvailableForUseByCache() < (long) getSizeOfSingleElementInCache() * getDefaultNumberOfElementsInCacheMemory())
        {
            sb = !isValid ? sb.append(", ") : sb;
            String errorTxt = "Insufficient memory for cache. Expected " + toHumanReadable((long) getSizeOfSingleElementInCache()
                    * getDefaultNumberOfElementsInCacheMemory()) + "Available " + toHumanReadable(getMemoryAvailableForUseByCache());
            sb.append(errorTxt);
            isValid &= false;
        }
        // The temp directory must be writable only when the disk store is in use, that is, unless
        // storeAllElementsInMemory holds.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        if (!storeAllElementsInMemory() && !tmp.canWrite())
        {
            sb = !isValid ? sb.append(", ") : sb;
            String errorTxt = "Insucfficient permissions on " + System.getProperty("java.io.tmpdir");
            sb.append(errorTxt);
            isValid &= false;
        }
        int portToUse = getCachePort();
        // -1, which getCachePort returns when no port is configured or enableCache is off, gets
        // the 'not configured' message. Any other value out of range gets the range message.
        if (portToUse < 0 || portToUse < 0 || portToUse > 65535)
        {
            sb = !isValid ? sb.append(", ") : sb;
            String errorTxt = portToUse == -1 ? "Ehcache rmiPort not configured" :
                "Port " + portToUse + " is not valid. Expected between " + 0 +
                    " - " + 65535;
            sb.append(errorTxt);
            isValid &= false;
        }

        int remoteObjPortToUse = getRemoteObjectPort();
        // A negative remote object port passes this check. That includes the -1 that
        // getRemoteObjectPort returns when the first cache host has no remote object port. Only
        // values above 65535 are reported.
        if (remoteObjPortToUse >= 0 && (remoteObjPortToUse < 0 ||
            remoteObjPortToUse > 65535))
        {
            sb = !isValid ? sb.append(", ") : sb;
            String errorTxt = "Port " + remoteObjPortToUse + " is not valid. Expected between " + 0
                    + " - " + 65535;
            sb.append(errorTxt);
            isValid &= false;
        }

        return isValid;
    }

    /**
     * Logs the host list, the memory-store size and the disk-store status. Every exception is
     * swallowed, including the NullPointerException thrown when the host list is null, so a
     * problem in this logging does not stop createDistributedCache.
     */
    public void printConfiguration()
    {
        try
        {
            _log.info(() -> {return "----------------------- Ehcache Configuration ----------------------";});
            List<CacheHost> configuredHosts = (List<CacheHost>)getConfigurationInfo("cacheHosts");
            int numberOfElementsInMemory = getDefaultNumberOfElementsInCacheMemory();
            //Print the values to the user
            _log.info(() -> {return "Following Cache Hosts are configured";});
            for(CacheHost cacheHost : configuredHosts)
            {
                _log.info(() -> {return "Host " + cacheHost.getHostname() + " on port " + cacheHost.getRmiPort()
                        + (cacheHost.getRemoteObjectPort() != null ? " with remote object port as " + cacheHost.getRemoteObjectPort() : "");});
            }
            _log.info(() -> {return "Memory Store max size: " + (storeAllElementsInMemory() ?
                    Integer.MAX_VALUE : numberOfElementsInMemory);});
            _log.info(() -> {return "Disk Store status: " + (storeAllElementsInMemory() ?
                    "disabled" : "enabled");});
            _log.info(() -> {return "---------------------------------------------------------------------";});
        }

        // Dont throw any exception.  Just in case
        catch (Exception ex)
        {}
    }

    // Sets the servers used to build the cache hosts when none are configured
    // in the application. An empty list leaves the current servers unchanged.
    public void setActiveServers(List<Server> appServersList) {

        if (!Util.isEmpty(appServersList))
        {
            _activeServers = appServersList;
        }
    }

    public Object getConfigurationInfo(String cacheAttribute)
    {
        // Dispatches by key. Unknown keys and a failing getCacheHosts both yield null, so callers
        // casting the 'cacheHosts' result must expect null. 'freeMemory' returns the boxed long
        // from getFreeMemoryOnServer.
        switch (cacheAttribute)
        {
            case "cacheHosts":
                try
                {
                    return getCacheHosts();
                }
                catch (Exception ex)
                {
                    return null;
                }
            case "freeMemory":
                return getFreeMemoryOnServer();
            case "usableSpace":
                return getUsableSpaceOnServer();
            default:
                return null;
        }
    }

    public int getRemoteObjectPort() throws ConnectorException
    {
        // cacheRemoteObjectPort must pass ADUtil.isNumeric even when cache hosts override it,
        // otherwise a ConnectorException is thrown.
        if (!ADUtil.isNumeric((String)_connectorInstance.getAttribute("cacheRemoteObjectPort")))
            throw new ConnectorException("Invalid Cache Configuration: " +
                    "cacheRemoteObjectPort" + " provided is not valid");
        int cachedRemoteObjectPort = _connectorInstance.getIntAttribute("cacheRemoteObjectPort");
        // Remote port can either be configured as the attribute or configured via cacheHosts
        if (!Util.isEmpty(getCacheHosts()))
        {
            // Only the first host is consulted, and a null remote port there becomes -1. For
            // example, hosts h1 with 40002 and h2 with 40003 give 40002, whatever the attribute
            // says.
            cachedRemoteObjectPort = getCacheHosts().get(0).getRemoteObjectPort() == null ? -1 :
                    getCacheHosts().get(0).getRemoteObjectPort();
        }

        return cachedRemoteObjectPort;
    }

    public int getCachePort() throws ConnectorException
    {
        // No port when the cache is disabled
        if (_connectorInstance != null)
        {
            // enableCache false returns -1 before any host lookup. isEHCacheRequired,
            // isDataAnalysisEnabled and destroyMembershipStore all read that -1 as caching being
            // off.
            if (!_connectorInstance.getBooleanAttribute("enableCache"))
            {
                return -1;
            }
        }

        // The port of the first configured cache host takes precedence
        if (!Util.isEmpty(getCacheHosts()))
        {
            // For example, a first host configured with RMI port 40001 returns 40001, even when
            // cacheRmiPort holds another value.
            return getCacheHosts().get(0).getRmiPort();
        }
        else
        {
            // Without hosts, cacheRmiPort must pass ADUtil.isNumeric or a ConnectorException is
            // thrown. A numeric value of 0 or less gives -1.
            if (!ADUtil.isNumeric((String)_connectorInstance.getAttribute("cacheRmiPort")))
                throw new ConnectorException("Invalid Cache Configuration: " +
                    "cacheRmiPort" + " provided is not valid");
            if (_connectorInstance.getIntAttribute("cacheRmiPort") > 0)
                return _connectorInstance.getIntAttribute("cacheRmiPort");
        }

        return -1;
    }

    public List<CacheHost> getCacheHosts() throws ConnectorException
    {
        // The first non-null list is kept in _cacheHosts. Sources are tried in order: the
        // cacheHosts list attribute, then one host per active server sharing cacheRmiPort and
        // cacheRemoteObjectPort, then this host alone. If none applies, null is returned and the
        // next call tries again.
        if (null == _cacheHosts)
        {
            List<Map> hostsFromAppConfig = _connectorInstance.getListAttribute("cacheHosts");

            // We are reading from the application configuration
            if (!Util.isEmpty(hostsFromAppConfig))
            {
                _cacheHosts = new ArrayList<>();
                for (Map hostConfig : hostsFromAppConfig)
                {
                    try
                    {
                        // A host entry that the CacheHost constructor rejects aborts the build
                        // with a ConnectorException.
                        _cacheHosts.add(new CacheHost(hostConfig));
                    }
                    catch (Exception ex)
                    {
                        throw new ConnectorException(ex);
                    }
                }
            }
            // Build the cache hosts from the active servers
            else if (!Util.isEmpty(_activeServers))
            {
                if (!ADUtil.isNumeric((String)_connectorInstance.getAttribute("cacheRmiPort")))
                    throw new ConnectorException("Invalid Cache Configuration: " +
                        "cacheRmiPort" + " is not valid");
                int cachedRmiPort = _connectorInstance.getIntAttribute("cacheRmiPort");
                // A remote object port of -1 is stored as null on each host. A cacheRmiPort of 0
                // or less leaves _cacheHosts null.
                int cachedRemoteObjectPort = _connectorInstance.getIntAttribute("cacheRemoteObjectPort");

                if (cachedRmiPort > 0)
                {
                    _cacheHosts = new ArrayList<>();
                    for (Server server : _activeServers)
                    {
                        _cacheHosts.add(new CacheHost(server.getName(), cachedRmiPort,
                                cachedRemoteObjectPort == -1 ? null : cachedRemoteObjectPort));
                    }
                }
            }
            else
            {
                // Fall back to the local host
                if (_connectorInstance.getBooleanAttribute("enableCache") && _connectorInstance != null &&
                        !_connectorInstance.isPartitionedAggregation()) {
                    _cacheHosts = new ArrayList<>();
                    int cachedRmiPort  = _connectorInstance.getIntAttribute("cacheRmiPort");

                    _cacheHosts.add(new CacheHost(Util.getHostName(), cachedRmiPort));
                }
            }
        }
        return _cacheHosts;
    }

    public long getFreeMemoryOnServer() {

        // Free space inside the heap the JVM currently holds, not the maximum heap. The cache
        // budget derived from it therefore varies with garbage collection and heap growth.
        return Runtime.getRuntime().freeMemory();
    }

    public long getUsableSpaceOnServer() {
        // Measured on the java.io.tmpdir partition, the same directory whose write permission
        // isCacheConfigurationValid checks.
        File file = new File(System.getProperty("java.io.tmpdir"));
        return file.getUsableSpace();
    }

    public String encodeCacheName(String cacheName) throws ConnectorException {

        try {
            // URL form encoding makes the application name usable as a cache name and inside RMI
            // URLs; 'AD App/1' becomes 'AD+App%2F1'. Creation, attachment and destruction all
            // encode the name this way, so they address the same cache.
            cacheName = URLEncoder.encode(cacheName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ConnectorException(e);
        }

        return cacheName;

    }

    /**
     * Builds the RMI URL of the named cache on the given host.
     */
    public String createRmiUrl(CacheHost host, String cacheName) {
        // Host h1 with RMI port 40001 and name 'AD+App' gives '//h1:40001/AD+App'. The name is not
        // encoded here, so callers should pass the encoded form.
        return "//" + host.getHostname() + ":" + host.getRmiPort() + "/" + cacheName;
    }

    /**
     * Prefetches local memberships from all OUs to cache
     * Runs for each inner-OU on an inner thread
     *
     * @throws ConnectorException General Connector Exception
     */
    public void prefetchLocalMemberships() throws SchemaNotDefinedException, ConnectorException {

        // Returns without touching the store when no domain is selected for preloading. This check
        // also builds the domain set if it is still null.
        if (!isGroupMembershipPreloadingEnabledForAnyDomain()) {
            _log.info(() -> get_requestID() + " Local membership prefetching is disabled");
            return;
        }
        _log.info(() -> get_requestID() + " Starting prefetching of local memberships ");

        // One search per group-membership search DN of each preloaded domain, in configuration
        // order.
        Collection searches = getSingleForestMembershipSearches(_connectorInstance);
        if (!Util.isEmpty(searches)) {

            // Base DNs are gathered in search order. During a data-analysis phase they are written
            // to the store under 'groupMembershipPartitionsList'.
            List groupMembershipSearchDns = new ArrayList();
            Iterator ite = searches.iterator();
            while (ite.hasNext()) {
                MembershipSearch memSearchObj = (MembershipSearch) ite.next();
                //Persisting all GroupMembershipSearch DNs from all domains
                groupMembershipSearchDns.add(memSearchObj.getBaseDN());
            }
            if (isDataAnalysisPhaseEnabled()) {

                if (_groupMembershipStore != null && !Util.isEmpty(groupMembershipSearchDns))
                    _groupMembershipStore.put("groupMembershipPartitionsList", groupMembershipSearchDns);
            }

            // One RPC service is obtained, registered on the connector and handed to every
            // iterator, so all worker threads share it.
            RPCService rpcService = getRPCService();

            _connectorInstance.setRPCService(rpcService);

            List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();
            for (Iterator it = searches.iterator(); it.hasNext(); ) {
                final MembershipSearch search = (MembershipSearch) it.next();
                _log.debug(() -> get_requestID() + " Creating thread for local membership prefetch for " + search.getBaseDN() + " " + search.getFilter());
                callables.add(new GroupMembershipAggregator(
                        new SingleForestMembershipIterator(this._connectorInstance, search, rpcService)));
            }

            // The pool size is maxThreads if positive, else the per-host limit. execute blocks
            // until every search has finished.
            int numThreads = getMaxThreadsToUse();
            try {
                // The progress timer runs only while execute runs. The finally block cancels it,
                // logs the per-DN totals and clears them even if a search failed, so the next
                // phase starts counting from zero.
                createTimerForCacheMembershipStats();
                execute(_connectorInstance, callables, numThreads);
            } finally {
                destoryTimerForCacheMembershipStats();
                printCacheMembershipsCount();
                clearMembershipCountForAllDns();

            }
        }
        _log.info(() -> get_requestID() + " Done prefetching local memberships in cache. At present there are " + getMembershipCacheCount() + " keys in cache");
    }

    /**
     * Prefetches foreign memberships from all OUs to cache
     * Runs for each inner-OU on an inner thread
     *
     * @throws ConnectorException General Connector Exception
     */
    public void prefetchForeignMemberships() throws SchemaNotDefinedException, ConnectorException {
        // Runs only with more than one forest and disableFspAggregation off. It builds one search
        // per domain, leaving out resource-forest domains when getMultiForestMembershipSearches
        // excludes them. It then follows the same sequence of timer, execute and cleanup as the
        // local prefetch, but with the multi-forest iterator.
        if (isForeignMembershipLoadingEnabled()) {
            _log.info(() -> get_requestID() + " Starting prefetching of foreign memberships ");
            Collection searches = getMultiForestMembershipSearches(_connectorInstance);
            List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();

            RPCService rpcService = getRPCService();

            _connectorInstance.setRPCService(rpcService);

            for (Iterator it = searches.iterator(); it.hasNext(); ) {
                final MembershipSearch search = (MembershipSearch) it.next();
                _log.debug(() -> get_requestID() + " Creating thread for foreign membership prefetch for " + search.getBaseDN() + " " + search.getFilter());
                callables.add(new GroupMembershipAggregator(
                        new MultiForestMembershipIterator(this._connectorInstance, search, rpcService)));
            }

            int numThreads = getMaxThreadsToUse();
            try {
                createTimerForCacheMembershipStats();
                execute(_connectorInstance, callables, numThreads);

            } finally {
                destoryTimerForCacheMembershipStats();
                printCacheMembershipsCount();
                clearMembershipCountForAllDns();
            }
            _log.info(() -> get_requestID() + " Done prefetching foreign memberships in cache. At present there are " + getMembershipCacheCount() + " keys in cache");

        }
    }

    /**
     * Preloads group membership for domains for which group membership has been updated
     *
     * @throws SchemaNotDefinedException SchemaNotDefinedException
     * @throws ConnectorException        ConnectorException
     */
    public void prefetchDeltaGroupMemberships() throws SchemaNotDefinedException, ConnectorException {
        // First rebuilds the domain SID map from every configured domain DN, replacing any earlier
        // map.
        List<DomainConfig> allDomains = this._connectorInstance.getADApplicationConfig().getDomainList();
        Set<String> allDNs = new HashSet<String>();
        for (DomainConfig domain : Util.iterate(allDomains)) {
            allDNs.add(domain.getDomainDN());
        }
        _domainSecurityIdentifierMap = createDomainObjectSidMapFromDomainCtxMap(allDNs);

        Collection searches = getMultiForestMembershipSearches(_connectorInstance);

        _log.debug(() -> "Delta Partition: Searching for group membership in " + searches);

        _log.debug(() -> "Storing PlaceHolder for failedPreloadDomain");

        // An empty 'failedPreloadDomain' list is put into the store reached through the
        // connector's getUtility() before the searches start, replacing any earlier value under
        // that key.
        _connectorInstance.getUtility().groupMembershipStore().put("failedPreloadDomain", new ArrayList<String>());

        RPCService rpcService = getRPCService();

        _connectorInstance.setRPCService(rpcService);

        List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();
        for (Iterator it = searches.iterator(); it.hasNext(); ) {
            final MembershipSearch search = (MembershipSearch) it.next();
            callables.add(new GroupMembershipAggregator(
                    new DeltaGroupMembershipIterator(this._connectorInstance, search, rpcService)));

        }

        int numThreads = getMaxThreadsToUse();

        // Unlike the full prefetch, this path runs no progress timer and does not clear the per-DN
        // counts.
        execute(_connectorInstance, callables, numThreads);

    }

    /**
     * Get the multiple MembershipSearch items for a single forest
     */
    public Collection<MembershipSearch> getSingleForestMembershipSearches(ADLDAPConnector connectorInstance) throws SchemaNotDefinedException, ConnectorException {
        // The LinkedHashSet keeps insertion order and skips searches that compare equal to one
        // already added.
        Collection<MembershipSearch> searches = new LinkedHashSet<MembershipSearch>();

        if (!Util.isEmpty(getPreloadGroupMembershipDomains())) {
            Set<String> preloadingDomains = getPreloadGroupMembershipDomains();
            List<SearchDNConfig> searchDNs = this._connectorInstance.getADApplicationConfig().getSearchDN();
            for (SearchDNConfig searchDN : searchDNs) {
                String domainName = searchDN.getDomainDN();
                // The search DN config's domain DN must equal a stored preload DN exactly. Stored
                // DNs are space-normalized, so a config value with different spacing is skipped.
                // Each group-membership search DN of a matching domain becomes one search with
                // that config's member filter.
                if (Util.isNotNullOrEmpty(domainName) && preloadingDomains.contains(domainName)) {
                    Set<String> groupDNsOfDomain = searchDN.getGroupMembershipSearchDNs();
                    for (String groupDN : groupDNsOfDomain) {
                        final String ddn = groupDN;
                        _log.debug(() -> get_requestID() + " Local Membership prefetch would take place in OU " + ddn + "|" + searchDN.getGroupMemberFilterString());
                        addSearches(searches, groupDN, searchDN.getGroupMemberFilterString());
                    }
                }
            }
        }

        return searches;
    }

	/**
	 * Builds one search per configured domain with a null filter. When the application has
	 * resource forests and supportFSPsFromResourceForest is false, domains listed under those
	 * forests are left out. Example: domains d1 and d2, with d2 in a resource forest and the flag
	 * off, give a single search for d1.
	 */
	public Collection<MembershipSearch> getMultiForestMembershipSearches(
			ADLDAPConnector connectorInstance)
			throws SchemaNotDefinedException, ConnectorException
	{
		Set<MembershipSearch> searches = new LinkedHashSet<MembershipSearch>();

		// Take the primary Search bases
		List<DomainConfig> allDomains = _connectorInstance
				.getADApplicationConfig().getDomainList();

		// -- check if FSPs from resource forest is disabled
		List<String> rfDomainDNListToSkip = new ArrayList<String>();
		Map<String, List<DomainConfig>> resourceForestMap = _connectorInstance
				.getADApplicationConfig().getResourceforestDomainMap();
		if (!Util.isEmpty(resourceForestMap)) {
			// This Application has Resource Forest Configuration
			// check if FSP aggregation from RF is disabled.
			if (!getApplication().getBooleanAttributeValue(
					"supportFSPsFromResourceForest")) {
				_log.debug(()->get_requestID()
						+ "Application has Resource Forest configuration "
						+ "and FSP aggregation from Resource Forest is disabled.");

				// Collect the resource forest domains to skip.
				Set<String> rForestDomainKeySet = resourceForestMap.keySet();
				Iterator<String> itr = rForestDomainKeySet.iterator();
				while (itr.hasNext()) {
					String rForestName = itr.next();
					List<DomainConfig> dConfigList = resourceForestMap
							.get(rForestName);
					for (DomainConfig domainConfig : dConfigList) {
						if (Util.isNotNullOrEmpty(domainConfig.getDomainDN())) {
							rfDomainDNListToSkip.add(domainConfig.getDomainDN());
						}
					}
				}
			}
		}

		for (DomainConfig domain : allDomains) {
			final String domainDN = domain.getDomainDN();
			if (!Util.isEmpty(rfDomainDNListToSkip)) {
				if (rfDomainDNListToSkip.contains(domainDN)) {
					continue;
				}
			}

			_log.debug(()->get_requestID()
					+ " Foreign Membership prefetch would take place in OU "
					+ domainDN);
			addSearches(searches, domain.getDomainDN(), null);
		}

		return searches;
	}

	 private static void addSearches(Collection<MembershipSearch> searches, String groupDN, String filter)  {
		 MembershipSearch search = new MembershipSearch(groupDN, filter);
		 searches.add(search);
	 }

	/**
	 * Runs the callables on a fixed pool of numThreads threads; invokeAll blocks until all of them
	 * have finished. Their iterators are then closed in list order, and the first failed task or
	 * failing close ends the loop with a ConnectorException. numThreads must be at least 1: the
	 * pool is built before the try, so the constructor's IllegalArgumentException escapes without
	 * wrapping.
	 */
	public void execute(ADLDAPConnector connectorInstance,List<GroupMembershipAggregator> callables, int numThreads) throws ConnectorException
	{
		_log.debug(()->get_requestID() + " Creating thread pool with " + numThreads + " threads");

		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(numThreads, numThreads, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		try {
			List<Future<MembershipIterator>> futures = threadPool.invokeAll(callables);

			for (Future<MembershipIterator> future : futures) {
				try {
					MembershipIterator it = future.get();
					it.close();
				} catch (Exception e) {
					throw new ConnectorException(e);
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			// The pool is shut down on every path, so its threads do not outlive the call.
			threadPool.shutdown();
		}
	}

	/**
	 * Waits until the group membership store is ready, allowing a rebootstrap.
	 */
	public void waitForGroupMembershipStoreReady(ADMembershipCache membershipStore,
			Map<String, Object> options) throws ConnectorException
	{
		waitForGroupMembershipStoreReady(membershipStore, true, options);
	}

	public void destroyMembershipStore() throws ConnectorException {

		try {

			// do not try to destroy if the cache port cannot be determined or when not on the local JVM cache
			if ((getCachePort() >= 0) ||
					(ADUtil.shouldUseInMemoryCache(_connectorInstance))) {
				_log.debug(()->get_requestID() + " Trying to destroy group membership store");

				// Change CacheType to DISTRIBUTED only if there is a port number
				// specified.
				ADCacheFactory.CacheType cacheType = ADCacheFactory.CacheType.CACHE_TYPE_DISTRIBUTED;
				if (null == _connectorInstance
						.getAttribute("cacheRmiPort")) {
					// Set the Cache type to JVM Cache, if no port number is
					// found.
					cacheType = ADCacheFactory.CacheType.CACHE_TYPE_IN_MEMORY;
				}
				ADCacheFactory
						.destroyInstance(
								encodeCacheName(_connectorInstance.getApplication()
										.getName()), cacheType);
				// The field is cleared only after a successful destroy. On failure it keeps the
				// old store, and the error is logged rather than thrown.
				_groupMembershipStore = null;
				_log.debug(()->get_requestID() + " Group membership store destroyed successfully on "+ Util.getHostName());

			}

		} catch (Exception connException) {
			// Log and otherwise ignore any exception
			_log.warn(()->get_requestID() + " Failed to destroy group membership store on "+ Util.getHostName() + " " + connException);
		}
	}

    /**
     * Get the FSP Membership
     * @param identitySIDInLifeTime SIDs of the identity for which FSP group membership needs to be retrieved
     * @param identityDN identity for whom we need FSP group membership
     * @return List of groups that this identity is part of
     * @throws ConnectorException Exception while retrieving the group membership
     */
    public List<String> getFSPGroupMembership(List<String> identitySIDInLifeTime, String identityDN) throws ConnectorException {
        
        // Base DNs come from the current container iterator or from the domains of other forests.
        // When they are null, the search is skipped and an empty list is returned.
        Set<String> groupBaseDNs = getFSPGroupBaseDNs(identityDN);

        List<String> groups = new ArrayList<>();
        
        boolean nativeIdentityIsGUID = false;
        
        // With a GUID native identity, the extended DN control is requested on each search, and
        // result names are read through ExtendedDN.
        if(getApplication().getSchema("group")!=null)
        	nativeIdentityIsGUID = ADUtil.isNativeIdentityGUID(_connectorInstance.getSchema("group"));
 
        try {
            if (null != groupBaseDNs) {
                // pageSize and maxEmptyEnumerationCount default to 500 and 100 when they are unset
                // or not positive. The page size is stored on the connector, and the paging
                // controls below read it back through getPageSize.
                _connectorInstance.setPageSize(_connectorInstance.getIntAttribute("pageSize") > 0 ? _connectorInstance.getIntAttribute("pageSize") : 500);
                int emptyEnumerationCount = _connectorInstance.getIntAttribute("maxEmptyEnumerationCount") > 0 ? _connectorInstance.getIntAttribute("maxEmptyEnumerationCount") : 100;
                LdapContext ldapContext = null;
                String searchString = null;

                SearchControls searchControls = _connectorInstance.getSearchControls("ForeignSecurityPrincipals", null);
                
                //Build the search string , based on the input list of SIDs
                if (null == searchString) {
                    List<String> filterSids = new ArrayList<>();
                    for(String identitySid : Util.safeIterable(identitySIDInLifeTime)){
                       filterSids.add("(CN="+identitySid+")"); 
                    }
                    searchString = "(&(objectClass=foreignSecurityPrincipal)(|" + String.join("", filterSids) + "))";
                }

                //For each group base DN, search its ForeignSecurityPrincipals container
                for (String groupBaseDN : groupBaseDNs) {
                    Boolean isPageControlFound = null;
                    NamingEnumeration result = null;
                    byte[] cookie = null;
                    boolean hasMore = false;
                    int pageRead = 0;
                    CompositeName name = null;
                    final String fspContainerDN = "CN=ForeignSecurityPrincipals," + groupBaseDN;

                    //For paging support
                    do {
                        try {

                        	//If domain setting is defined for membership, get the context from the membership context map
                            if(_connectorInstance.isDomainSettingDefined()){
                            	
                            	_log.debug(()->{return get_requestID()+ "Fetching FSPs for: "+ identityDN + ", getting the context from _domainContextMap";});
                            	ldapContext = _connectorInstance.getContextFromMembershipContextMap(groupBaseDN);
                            }
                            
                            if(ldapContext== null){
                            	ldapContext = _connectorInstance.getMembershipConnection();
                            }
                            
                            // From here on, groupBaseDN names the container itself. The reconnect
                            // handlers below therefore open a context for the container DN, and
                            // retryOnException records it under that DN's domain.
                            groupBaseDN = fspContainerDN;
                            name = getCompositeName(groupBaseDN, ldapContext);

                            if (null != ldapContext) {

                                //For the first call, isPageControlFound is null. retrieve it using the ldap context.
                                //If paging is supported, good. Else we proceed without paging.
                                if (isPageControlFound == null) {
                                	isPageControlFound = _connectorInstance.isPagingSupported(ldapContext);
                                }

                                if (null != isPageControlFound && isPageControlFound) {
                                    ldapContext.setRequestControls(new Control[]{ new PagedResultsControl(_connectorInstance.getPageSize(), cookie, true) });
                                }
                                
                                //If the group identity is a GUID, request the extended DN
                                if (nativeIdentityIsGUID){
                                    List<Control> controlList = new ArrayList<>();
                                    if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    	controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                    }
                                    controlList.add(ExtendedDN.getExtendedDNControl());
                                    ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                                }
                              	
                                result = _connectorInstance.performSearch(ldapContext, name, searchString, searchControls);
                            }

                        } catch (CommunicationException ce) {

                            // Recovery used by this handler and the connection-level handlers
                            // below. It opens a new context for the container DN, closes the old
                            // one, falls back to the connector's primary connection, and rethrows
                            // the original error if still no context exists. It then adds the
                            // extended DN control again and repeats this page's search through
                            // retryOnException with the same cookie.
                            _log.info(() -> get_requestID() + " Caught  CommunicationException in getGroupMembership: " + ce.getMessage());

                            //Attempt to create the context again
                            _log.debug(() -> get_requestID() + " Creating ldap context again");
                            LdapContext tempLdapContext = createContextForDN(groupBaseDN);

                            //Close the existing context
                            _connectorInstance.closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Retry connection with primary domain, since we failed to connect to the partition domain
                                tempLdapContext = _connectorInstance.connect();
                            }

                            if (tempLdapContext == null) {
                                throw ce;
                            }

                            ldapContext = tempLdapContext;
                            
                            //If the group identity is a GUID, request the extended DN
                            if (nativeIdentityIsGUID){
                                List<Control> controlList = new ArrayList<>();
                                if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                   
                                }
                                controlList.add(ExtendedDN.getExtendedDNControl());
                                ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                            }
                                      
                            //Retry searching with the new context
                            result = retryOnException(groupBaseDN, ldapContext, isPageControlFound, name, searchString, searchControls, cookie );


                        } catch(ServiceUnavailableException ce) {

                            // Same recovery as for CommunicationException; the log also names the
                            // base DN and the server URL.
                            final String loggingbaseDN = groupBaseDN;
                            final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
                            _log.info(() -> get_requestID() + " Caught ServiceUnavailableException while trying to read from : " + loggingbaseDN + " - " + loggingUrl + " - " + ce.getMessage());

                            //Attempt to create the context again
                            LdapContext tempLdapContext = createContextForDN(groupBaseDN);

                            //Close the existing context
                            _connectorInstance.closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Retry connection with primary domain, since we failed to connect to the partition domain
                                tempLdapContext = _connectorInstance.connect();
                            }

                            if (tempLdapContext == null) {
                                throw ce;
                            }

                            ldapContext = tempLdapContext;
                            
                            //If the group identity is a GUID, request the extended DN
                            if (nativeIdentityIsGUID){
                                List<Control> controlList = new ArrayList<>();
                                if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                   
                                }
                                controlList.add(ExtendedDN.getExtendedDNControl());
                                ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                            }
                                      
                            //Retry searching with the new context
                            result = retryOnException(groupBaseDN, ldapContext, isPageControlFound, name, searchString, searchControls, cookie );


                        } catch (NoInitialContextException ce) {

                            // Same reconnect-and-retry sequence as in the handlers above.
                            _log.info(() -> get_requestID() + " Caught NoInitialContextException in getGroupMembership: " + ce.getMessage());

                            //Attempt to create the context again
                            LdapContext tempLdapContext = createContextForDN(groupBaseDN);

                            //Close the existing context
                            _connectorInstance.closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Retry connection with primary domain, since we failed to connect to the partition domain
                                tempLdapContext = _connectorInstance.connect();
                            }

                            if (tempLdapContext == null) {
                                throw ce;
                            }

                            ldapContext = tempLdapContext;
                            
                            //If the group identity is a GUID, request the extended DN
                            if (nativeIdentityIsGUID){
                                List<Control> controlList = new ArrayList<>();
                                if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                   
                                }
                                controlList.add(ExtendedDN.getExtendedDNControl());
                                ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                            }
                                      
                            //Retry searching with the new context
                            result = retryOnException(groupBaseDN, ldapContext, isPageControlFound, name, searchString, searchControls, cookie );


                        } catch (OperationNotSupportedException ex) {
                            // An unsupported operation is only logged. No retry happens, and
                            // result keeps its previous value, which is null on a base DN's first
                            // page.
                            _log.error(() -> get_requestID() + " Caught Exception: " + ex.getMessage() + " during fetching the group membership for " + identityDN);
                        } catch (InvalidSearchFilterException ex) {
                            // A bad filter is not retried. The RuntimeException is wrapped into a
                            // ConnectorException by the outer catch.
                            final String loggingbaseDN = groupBaseDN;
                            final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
                            _log.info(() -> { return get_requestID() + " Exception while reading from : " + loggingbaseDN + " - " + loggingUrl + " for group type : " + "ForeignSecurityPrincipals" + " reason is : "+ex.getMessage(); });
                            throw new RuntimeException("Exception : " + ex.getMessage() + ". Please check configuration of group schema :"+ "ForeignSecurityPrincipals");
                        } catch (NullPointerException ne){
                            // A NullPointerException, such as one raised while setting request
                            // controls on a missing context, gets the same reconnect and retry.
                            _log.info( () -> get_requestID() + " Caught NullPointerException in getGroupMembership for setRequestControls: " + ne.getMessage());

                            //Attempt to create the context again
                            LdapContext tempLdapContext = createContextForDN(groupBaseDN);

                            //Close the existing context
                            _connectorInstance.closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Retry connection with primary domain, since we failed to connect to the partition domain
                                tempLdapContext = _connectorInstance.connect();
                            }

                            if (tempLdapContext == null) {
                                throw ne;
                            }

                            ldapContext = tempLdapContext;

                            //If the group identity is a GUID, request the extended DN
                            if (nativeIdentityIsGUID){
                                List<Control> controlList = new ArrayList<>();
                                if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                   
                                }
                                controlList.add(ExtendedDN.getExtendedDNControl());
                                ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                            }
                                      
                            //Retry searching with the new context
                            result = retryOnException(groupBaseDN, ldapContext, isPageControlFound, name, searchString, searchControls, cookie);
                        } catch (Exception e) {
                            // Other errors are retried only if the connector's shouldRetry accepts
                            // them. Otherwise a RuntimeException ends the whole call and is
                            // wrapped by the outer catch.
                            final String loggingbaseDN = groupBaseDN;
                            final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
                            _log.info(() -> get_requestID() + " Exception in reading from : " + loggingbaseDN + " - " + loggingUrl + " - " + e.getMessage());
                            if (!_connectorInstance.shouldRetry(e, null, null)) {
                                throw new RuntimeException(get_requestID() + " Exception in reading changes for : " + name + " - " + _connectorInstance.getURLFromContext(ldapContext) + " - " + e.getMessage(), e);
                            }
                            _log.debug(() -> get_requestID() +" Retrying connection");

                            //Attempt to create the context again
                            LdapContext tempLdapContext = createContextForDN(groupBaseDN);

                            //Close the existing context
                            _connectorInstance.closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Retry connection with primary domain, since we failed to connect to the partition domain
                                tempLdapContext = _connectorInstance.connect();
                            }

                            if (tempLdapContext == null) {
                                throw e;
                            }

                            ldapContext = tempLdapContext;
                            
                            //If the group identity is a GUID, request the extended DN
                            if (nativeIdentityIsGUID){
                                List<Control> controlList = new ArrayList<>();
                                if (null != ldapContext.getRequestControls() && !Util.isEmpty(ldapContext.getRequestControls())){
                                    controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
                                   
                                }
                                controlList.add(ExtendedDN.getExtendedDNControl());
                                ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                            }
                                      
                            //Retry searching with the new context
                            result = retryOnException(groupBaseDN, ldapContext, isPageControlFound, name, searchString, searchControls, cookie );

                        }

                        // Entries are read until the enumeration is exhausted. Reading an entry
                        // resets pageRead, so the counter tracks pages since the last entry.
                        if (null != result) {       
                            while (hasMore = _connectorInstance.hasMore(result)) {
                                pageRead = 0;
                                
                                SearchResult searchResult = (SearchResult)result.next();
                                // The entry's DN, read through ExtendedDN, is needed only for the
                                // range retrieval below.
                                String uDN = new ExtendedDN(searchResult.getNameInNamespace()).getDn();
                                
                                Attribute groupMemberAttr = null;
                                if (null != searchResult) {

                                    Attributes atts = searchResult.getAttributes();
                                    if (null != atts) {
                                        groupMemberAttr = atts.get("memberOf");
                                    }
                                }

                                //This FSP is a member of one or more groups
                                if (null != groupMemberAttr) {
                                    final int size = groupMemberAttr.size();
                                    
                                    _log.debug(()->{return get_requestID() + " Got memberOf as " + size;});
                                
                                    List list = new ArrayList<>(size);
                                    
                                    //Load them into a list
                                    if (size > 1) {
                                        NamingEnumeration<?> values = groupMemberAttr.getAll();

                                        if (null != values) {
                                            while (values.hasMore()) {

                                                Object value = values.next();
                                                if (null != value) {

                                                    _log.debug(()->{return get_requestID() + " Added " + value + "to list";});
                                                    list.add(value);
                                                   
                                                }
                                            }
                                        }
                                    } else {
                                    	try{
                                            String value = Util.otos(groupMemberAttr.get());
                                            list.add(value);
                                            final String loggedVal = value;
                                            _log.debug(()->{return get_requestID() + " Added " + loggedVal + "to list";});
                                    	}catch(NoSuchElementException nEx){
                                    		if (groupMemberAttr.getID().equalsIgnoreCase("member") || groupMemberAttr.getID().equalsIgnoreCase("memberOf") ){
                                    			//Too many values for a single read, fall back to range based retrieval
                                    				_log.info(()->{ return " Vals for member attribute exceeded maxValsRange. Using range based retrieval";});
                                    					
                                    				if (groupMemberAttr.getID().equalsIgnoreCase("memberOf"))
                                    					list = _connectorInstance.retrieveAttrValUsingRanger(uDN, "memberOf");
                                    		}
                                    	}
                                    }

                                    // Groups from all entries and all base DNs are appended
                                    // without removing duplicates.
                                    if (null != list) {
                                        groups.addAll(list);
                                    }
                                }
                            }

                            // At the end of a page, the paged-results response supplies the cookie
                            // for the next page. A non-null cookie continues the loop and
                            // increments pageRead; a null cookie or missing response controls end
                            // paging for this base DN. With the default 100, paging stops after
                            // 100 empty pages from the start, or after 99 empty pages following a
                            // page that had entries.
                            if (!hasMore) {
                                Control[] ctrls = ldapContext.getResponseControls();
                                if (null != ctrls) {
                                    int i = 0;
                                    while (i < ctrls.length) {
                                        if (ctrls[i] instanceof PagedResultsResponseControl) {
                                            PagedResultsResponseControl prrCtrl = (PagedResultsResponseControl) ctrls[i];

                                            cookie = prrCtrl.getCookie();
                                            if (null != cookie) {
                                                hasMore = true;
                                                pageRead++;
                                            } else {
                                                _log.debug( () -> get_requestID() + " Page response control returned null cookie.");
                                                hasMore = false;
                                            }
                                        }
                                        i++;
                                    }
                                } else {
                                    _log.debug( () -> "No response control  found.");
                                    hasMore = false;
                                }
                            }
                        } else {
                            // A missing enumeration, for example after an unsupported operation or
                            // without a context, ends paging for this base DN.
                            final String loggingDN = groupBaseDN;
                            _log.debug( () -> get_requestID() + " No groups found for  " + identityDN + " in " + loggingDN);
                            hasMore = false;
                        }

                        if (pageRead > 1) {
                            final int loggingCount = pageRead;
                            _log.debug( () -> "Empty page count: " + loggingCount);
                        }
                    } while (hasMore && pageRead < emptyEnumerationCount);
                }
            }
        } catch (NamingException e) {
            // Every failure not handled above, including the RuntimeExceptions thrown on purpose,
            // reaches the caller as a ConnectorException.
            throw new ConnectorException(e);
        } catch (Exception ex) {
            throw new ConnectorException(ex);
        }

        return groups;
    }

	/**
	 * Returns the base DNs to search for foreign security principal memberships.
	 */
	public Set<String> getFSPGroupBaseDNs(String groupDn) {
		Set<String> fsp = null;
		// Two sources. During a container iteration, the FSP membership search DNs of the current
		// search DN config are used. Otherwise the domains of every forest except the one holding
		// groupDn are used: groupDn in forest A, with domains d1 in A, d2 in B and d3 in C, gives
		// {d2, d3}. An unknown domain, or one without a forest name, gives an empty set.
		LDAPConnector.ContainerIterator _currenContainerIterator= _connectorInstance.getCurrenContainerIterator();
		ADApplicationConfig _adConfig=	_connectorInstance.getADApplicationConfig();

		//can be null
		if(null!=_currenContainerIterator)
			fsp=_currenContainerIterator.getSearchDNConfig().getFSPMembershipSearchDNs();
		else
		{
			fsp=new HashSet<String>();
			String containerName=ADUtil.getDomainDNFromSearchDN(groupDn);
			DomainConfig domain= _connectorInstance.getADApplicationConfig().getDomainDetailsFromDomainName(containerName);
			if(null!=domain)
			{
				String forestName=domain.getForestName();
				if(null!=forestName)
				{
					List<DomainConfig> domainList=_adConfig.getDomainList();

					if(!Util.isEmpty(domainList))
					{
						for (DomainConfig domainConfig : domainList) {

							if(null!=domainConfig&&null!=domainConfig.getForestName()&&!forestName.equals(domainConfig.getForestName()))
							{
								// domains of other forests
								fsp.add(domainConfig.getDomainDN());
							}
						}
					}
				}
			}
		}

		return fsp;
	}
	
	/**
	 * Fetches the page cookies of all configured domains and merges them with
	 * the cookies saved on the application.
	 */
	public HashMap<String, HashMap<String, String>> fetchCookiesFromActiveDirectory() {

		// Starts from the cookies saved under 'deltaAggregation' on the stored application when
		// one exists, otherwise on the live application. New cookies are merged into that map, and
		// the same map is returned.
		Application app=(_connectorInstance.getStoredApplication()!=null)?_connectorInstance.getStoredApplication() :_connectorInstance.getApplication();

		Object cookiesObj=app.getAttributeValue("deltaAggregation");
		HashMap<String, HashMap<String, String>> cookies = null;
		if(cookiesObj!=null)
			cookies=(HashMap<String, HashMap<String, String>>) cookiesObj;
		else
			cookies=new HashMap<String, HashMap<String, String>>();

		ThreadPoolExecutor threadPool = null;

		try {
			Schema accountSchema = _connectorInstance.getSchema("account");

			List<Callable<Map<String, HashMap<String, String>>>> cookieFetchingTasks = new ArrayList<Callable<Map<String, HashMap<String, String>>>>();

			List<DomainConfig> domainList = _connectorInstance.getADApplicationConfig().getDomainList();

			// One CookieFetcher per configured domain. Each gets the same account schema and its
			// own call to getRPCService, and the domain DN is passed for two of its parameters.
			for (DomainConfig settings : Util.safeIterable(domainList)) {
				
				String domainDN = settings.getDomainDN();
				_log.debug(()->"Creating cookie fetching task for domain: " + domainDN);	
				cookieFetchingTasks.add(new CookieFetcher(_connectorInstance, accountSchema, domainDN, domainDN, getRPCService()));	
				
			}
			int numThreads = getMaxThreadsToUse();
	        _log.info(()->"Will use " + numThreads + " for fetching cookies");
	        // The pool size follows getMaxThreadsToUse, and invokeAll below blocks until every
	        // fetcher has finished.
	        threadPool = new ThreadPoolExecutor(numThreads, numThreads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

			List<Future<Map<String, HashMap<String, String>>>> cookieFetchingTaskResults = threadPool.invokeAll(cookieFetchingTasks);


			for (Future<Map<String, HashMap<String, String>>> cookieFetchingTaskResult : cookieFetchingTaskResults) {
				try {
					Map<String, HashMap<String, String>> cookieMap = cookieFetchingTaskResult.get();
					// From a result with at least one non-null cookie map, only its first domain
					// key is merged, because of the break. The merge itself is done by
					// ADUtil.mergeCookieMapsForDomain against the saved value. A result whose keys
					// all map to null only logs a warning for its first domain.
					if(isEmptyCookieMap(cookieMap) == false) {
						Set<String> domains = cookieMap.keySet();
						for (String domainDN : domains) {
							cookies.put(domainDN, ADUtil.mergeCookieMapsForDomain(cookies.get(domainDN), cookieMap.get(domainDN)));
							_log.info(()->"Got cookie for [" + domainDN + "]. Cookie Map: " + cookieMap.get(domainDN));
							break;
						}					
					} else if(cookieMap != null && Util.size(cookieMap.keySet()) > 0){
						Set<String> domains = cookieMap.keySet();
						for (String domain : domains) {
							_log.warn(()->"Failed to get cookies for domain " + domain);
							break;
						}					
					}
					
				} catch (Exception e) {
					// log and continue with the next task
					_log.warn(()->"Failed in getting cookie : " + e.getMessage());				
				}
			
			}
		} catch (Exception e) {
			// A failure outside the per-task handling is logged, and the map gathered so far is
			// returned.
			_log.warn(()->"Failed in fetching cookies : " + e.getMessage());
		}
		finally {
			if(null!=threadPool)
			{
				threadPool.shutdown();

			}
		}

		return cookies;
	}	

	/**
	 * Returns the RPC service handed to the cookie fetching tasks.
	 * @return
	 * @throws ConnectorException
	 */
	private RPCService getRPCService() throws ConnectorException {
		RPCService rpcService = null;
		// Asks the connector for a service on each call. The prefetch methods call it once per
		// run, while fetchCookiesFromActiveDirectory calls it once per domain.
		rpcService = _connectorInstance.getService(true, true);
		return rpcService;
	}

	private boolean isEmptyCookieMap(Map<String, HashMap<String, String>> cookieMap) {
		// 'Empty' means null, no keys, or every key mapped to null, and a single non-null value
		// makes the map non-empty. {DC=a: null} is empty, while {DC=a: null, DC=b: {...}} is not.
		// The &= starts from true, so one non-null value turns the result false for good.
		boolean isEmptyCookieMap = false;

		// empty when null, without keys, or when every domain maps to null
		if(cookieMap != null 
			&& cookieMap.keySet() != null
			&& cookieMap.keySet().size() != 0) {

			isEmptyCookieMap = true;
			Set<String> domains = cookieMap.keySet();
			for (String domain : domains) {
				if(null == cookieMap.get(domain))
					isEmptyCookieMap &= true;
				else
					isEmptyCookieMap &= false;				
			}
		} else {
			isEmptyCookieMap = true;
		}
		return isEmptyCookieMap;
	}	

	public int getMaxThreadsToUse() {
        // A positive maxThreads attribute wins outright. Otherwise the per-host value from
        // getMaxThreadsAllowedOnThisTaskServer is used, which is 0 until
        // setMaxThreadsAllowedOnThisTaskServer has run, unless this host has a positive
        // maxRequestThreads. Example: maxThreads 0 with 10 partitions over 3 servers gives 3. A
        // result of 0 would be rejected by the pool constructor in execute.
        int numThreads = _connectorInstance.getIntAttribute("maxThreads");
        numThreads = (numThreads <= 0) ? getMaxThreadsAllowedOnThisTaskServer() : numThreads;
        return numThreads;
    }	

	public NamingEnumeration<SearchResult> retryOnException(String baseDN, LdapContext ldapContext, Boolean isPageControlFound,
			CompositeName name, String searchString, SearchControls ctls, byte[] cookie) throws Exception {
		NamingEnumeration results = null;

		
		// The new context is stored in the connector's domain-setting membership map under the
		// base DN's domain, replacing whatever the map held for that domain.
		String domainDN=_connectorInstance.getDomainDNFromSearchDN(baseDN);
		_connectorInstance.getDomainSettingContextMapForMembership().put(domainDN, ldapContext);

		
		try {
			// Paging support is looked up only if the caller did not know it yet; the assignment
			// changes only the local parameter.
			if(isPageControlFound == null) {
				isPageControlFound = _connectorInstance.isPagingSupported(ldapContext);
			}

			// The paged control is marked critical and carries the caller's cookie, so the retried
			// search asks for the same page that failed.
			if(isPageControlFound != null && isPageControlFound == true) {
				ldapContext.setRequestControls(new javax.naming.ldap.Control[] {
						new PagedResultsControl(_connectorInstance.getPageSize(), cookie, Control.CRITICAL) });
			}
			
			// Searches the context directly rather than through the connector's performSearch. Any
			// failure is logged and rethrown as a RuntimeException carrying the name and the
			// server URL.
			results = ldapContext.search(name, searchString, ctls);
			
			
			_log.debug(()->get_requestID() + " Successfully connected after retry.");
		} catch(Exception excp) {
			_log.error(()->get_requestID() + " Failed to read from : " + name + " - " + _connectorInstance.getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
			throw new RuntimeException(get_requestID() + " Failed to read from : " + name + " - " + _connectorInstance.getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
		}
		
		return results;
	}

	/**
	 * @return the aggregation statistics map saved on the application, or null
	 */
	public Object getSavedStatsObjectForAllForest() {
		Map dataAnalysisObject=null;
		Object savedMap=null;
		// Returns the 'computePreload' attribute as saved, or null when it is absent. A value that
		// is not a Map throws ClassCastException. populateGroupMembershipPreloadDomains reads it
		// as a map from forest name to statistics, each with a boolean 'preloading' entry.
		Object appObect=this.getApplication().getAttributeValue("computePreload");
		if(appObect!=null)
		{
			dataAnalysisObject=(Map) appObect;
			_log.debug(()->"Found previous aggregation statistic");
			savedMap=dataAnalysisObject;
			
		} else {
			_log.debug(()->"Previous stasts not found");
			savedMap=null;
		}
		
		return savedMap;
	}

    public boolean isDataAnalysisEnabled() {
        // Checks in order: a usable cache port, the disableComputePreloading flag, a domain count
        // other than one, and no explicit preloading choice anywhere. A failure to read the port
        // is logged, and the remaining checks continue as if the port were usable.
        try {
            if (getCachePort() < 0) {
                _log.debug(() -> "Cache port is invalid, data analysis is skipped");
                return false;
            }
        } catch (ConnectorException e) {
            _log.error(() -> "Exception occurred while getting RMI replication port.", e);
        }
        if (getApplication().getBooleanAttributeValue("disableComputePreloading")) {
            return false;
        }
        List<ForestConfig> forestList = _connectorInstance.getADApplicationConfig().getForestList();
        List<DomainConfig> domainList = _connectorInstance.getADApplicationConfig().getDomainList();
        // A domain list of exactly one entry turns analysis off.
        if (Util.size(domainList) == 1) {
            return false;
        }
        // An explicit group membership preloading setting on any forest or domain turns the analysis off
        if (!Util.isEmpty(forestList)) {
            for (final ForestConfig forestConf : forestList) {
                // Only the literal values 'true' and 'false', in any case, count as an explicit
                // choice. 'TRUE' turns analysis off, while 'yes' or an empty value does not.
                final String preloadingValue = forestConf.getGroupMembershipPreloading();
                if (Util.isNotNullOrEmpty(preloadingValue)) {
                    if (("true".equalsIgnoreCase(preloadingValue)) || ("false".equalsIgnoreCase(preloadingValue))) {
                        return false;
                    }
                }
            }
        }
        if (!Util.isEmpty(domainList)) {
            for (final DomainConfig domainConf : domainList) {
                // Domain settings count only for domains that name a forest. A domain without a
                // forest name is ignored here, whatever its setting.
                if (Util.isNotNullOrEmpty(domainConf.getForestName())) {
                    final String preloadingValue = domainConf.getUseGroupMembershipPreloading();
                    if (Util.isNotNullOrEmpty(preloadingValue)) {
                        if (("true".equalsIgnoreCase(preloadingValue)) || ("false".equalsIgnoreCase(preloadingValue))) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public Map<String, String> getDomainSecurityIdentifierMap() {
        return this._domainSecurityIdentifierMap;
    }

    /**
     * Replaces the map used by getNativeIdentityForIdentity. With a null map, every lookup not
     * already cached fails until a new map is set.
     */
    public void setDomainSecurityIdentifierMap(Map<String, String> domainSecurityIdentifierMap) {
        this._domainSecurityIdentifierMap = domainSecurityIdentifierMap;
    }
	/**
	 * Static join-point descriptors, assigned by ajc$preClinit when the class initializes.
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

	// Join points that ajc$preClinit assigns below.
	private static JoinPoint.StaticPart ajc$tjp_76, ajc$tjp_77, ajc$tjp_78, ajc$tjp_79, ajc$tjp_80, ajc$tjp_81, ajc$tjp_82, ajc$tjp_83, ajc$tjp_84, ajc$tjp_85,
			ajc$tjp_86, ajc$tjp_87, ajc$tjp_88, ajc$tjp_89, ajc$tjp_90, ajc$tjp_91, ajc$tjp_92, ajc$tjp_93, ajc$tjp_94, ajc$tjp_95,
			ajc$tjp_96, ajc$tjp_97, ajc$tjp_98, ajc$tjp_99, ajc$tjp_100, ajc$tjp_101, ajc$tjp_102, ajc$tjp_103, ajc$tjp_104, ajc$tjp_105,
			ajc$tjp_106, ajc$tjp_107, ajc$tjp_108, ajc$tjp_109, ajc$tjp_110, ajc$tjp_111, ajc$tjp_112, ajc$tjp_113, ajc$tjp_114, ajc$tjp_115,
			ajc$tjp_116, ajc$tjp_117, ajc$tjp_118, ajc$tjp_119, ajc$tjp_120, ajc$tjp_121, ajc$tjp_122, ajc$tjp_123, ajc$tjp_124, ajc$tjp_125,
			ajc$tjp_126, ajc$tjp_127, ajc$tjp_128, ajc$tjp_129, ajc$tjp_130, ajc$tjp_131, ajc$tjp_132, ajc$tjp_133, ajc$tjp_134, ajc$tjp_135,
			ajc$tjp_136, ajc$tjp_137, ajc$tjp_138, ajc$tjp_139, ajc$tjp_140, ajc$tjp_141, ajc$tjp_142, ajc$tjp_143, ajc$tjp_144, ajc$tjp_145,
			ajc$tjp_146, ajc$tjp_147, ajc$tjp_148, ajc$tjp_149, ajc$tjp_150, ajc$tjp_151, ajc$tjp_152, ajc$tjp_153, ajc$tjp_154, ajc$tjp_155,
			ajc$tjp_156, ajc$tjp_157, ajc$tjp_158, ajc$tjp_159, ajc$tjp_160, ajc$tjp_161, ajc$tjp_162, ajc$tjp_163, ajc$tjp_164, ajc$tjp_165,
			ajc$tjp_166, ajc$tjp_167, ajc$tjp_168, ajc$tjp_169, ajc$tjp_170, ajc$tjp_171, ajc$tjp_172, ajc$tjp_173, ajc$tjp_174, ajc$tjp_175,
			ajc$tjp_176, ajc$tjp_177, ajc$tjp_178, ajc$tjp_179, ajc$tjp_180, ajc$tjp_181, ajc$tjp_182, ajc$tjp_183, ajc$tjp_184, ajc$tjp_185,
			ajc$tjp_186, ajc$tjp_187, ajc$tjp_188, ajc$tjp_189, ajc$tjp_190, ajc$tjp_191, ajc$tjp_192, ajc$tjp_193, ajc$tjp_194, ajc$tjp_195,
			ajc$tjp_196, ajc$tjp_197, ajc$tjp_198, ajc$tjp_199, ajc$tjp_200, ajc$tjp_201, ajc$tjp_202, ajc$tjp_203, ajc$tjp_204, ajc$tjp_205,
			ajc$tjp_206;

	static {
		// Static initializers run in source order, so this block runs after the static _log field
		// above has been set. It fills the ajc$tjp fields before any instance can exist.
		ajc$preClinit();
	}

	/**
	 * Builds the static join-point descriptors used for method and
	 * constructor tracing.
	 */
	private static void ajc$preClinit() {
		// The Factory is tied to the source file name and to ForestUtil.class. Each makeSJP call
		// pairs a join-point kind ('method-execution', 'constructor-execution' or
		// 'staticinitialization') with a signature built by makeMethodSig, makeConstructorSig or
		// makeInitializerSig.
		Factory factory = new Factory("ForestUtil.java", ForestUtil.class);
		// makeMethodSig takes, in order: a modifiers string, the method name, the declaring type,
		// colon-separated parameter types, the matching parameter names, declared exception types
		// and the return type. An empty string stands for none.
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isEhcacheEnabled", "branobex.connector.activedirectory.ForestUtil", "", "",
				"", "boolean"), 138);
		ajc$tjp_1 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setIsEhcacheEnabled", "branobex.connector.activedirectory.ForestUtil",
				"boolean", "_isEhcacheEnabled", "", "void"), 142);
		ajc$tjp_10 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "destoryTimerForCacheMembershipStats",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 241);
		// Entries named lambda$ followed by a method name describe the logging lambdas of that
		// method. Their parameter lists are the local values those lambdas use, such as
		// loggingCount for the empty-page log of getFSPGroupMembership.
		ajc$tjp_100 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isDataAnalysisEnabled$105",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3199);
		ajc$tjp_101 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getSavedStatsObjectForAllForest$104",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3190);
		ajc$tjp_102 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getSavedStatsObjectForAllForest$103",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3183);
		// A lambda that uses several values lists their types and names in the same order; here
		// they are the name, the context and the exception from the retry-failure log.
		ajc$tjp_103 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$retryOnException$102",
				"branobex.connector.activedirectory.ForestUtil",
				"javax.naming.CompositeName:javax.naming.ldap.LdapContext:java.lang.Exception", "name:ldapContext:excp",
				"", "java.lang.Object"), 3170);
		ajc$tjp_104 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$retryOnException$101",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3167);
		ajc$tjp_105 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$100",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Exception", "e", "", "java.lang.Object"),
				3061);
		ajc$tjp_106 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$99",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Exception", "e", "", "java.lang.Object"),
				3056);
		ajc$tjp_107 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$98",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domain", "", "java.lang.Object"),
				3047);
		ajc$tjp_108 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$97",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.util.Map",
				"domainDN:cookieMap", "", "java.lang.Object"), 3032);
		ajc$tjp_109 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$96",
				"branobex.connector.activedirectory.ForestUtil", "int", "numThreads", "", "java.lang.Object"), 3003);
		ajc$tjp_11 = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "removeSpacesFromDNWithoutCaseChange",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "strDN", "", "java.lang.String"),
				257);
		ajc$tjp_110 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$fetchCookiesFromActiveDirectory$95",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainDN", "",
				"java.lang.Object"), 2993);
		ajc$tjp_111 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getFSPGroupMembership$94",
				"branobex.connector.activedirectory.ForestUtil", "int", "loggingCount", "", "java.lang.Object"), 2910);
		ajc$tjp_112 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$93",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"identity:loggingDN", "", "java.lang.Object"), 2905);
		ajc$tjp_113 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getFSPGroupMembership$92",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2899);
		ajc$tjp_114 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$91",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2893);
		ajc$tjp_115 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getFSPGroupMembership$90",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2868);
		ajc$tjp_116 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$89",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "value", "", "java.lang.Object"),
				2865);
		ajc$tjp_117 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$88",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Object", "value", "", "java.lang.Object"),
				2855);
		ajc$tjp_118 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$87",
				"branobex.connector.activedirectory.ForestUtil", "int", "size", "", "java.lang.Object"), 2843);
		ajc$tjp_119 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$86",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2801);
		ajc$tjp_12 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getCompositeName", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:javax.naming.ldap.LdapContext", "rootDN:domainCtx",
				"javax.naming.InvalidNameException", "javax.naming.CompositeName"), 273);
		ajc$tjp_120 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$85",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.lang.String:java.lang.Exception", "loggingbaseDN:loggingUrl:e", "",
				"java.lang.Object"), 2799);
		ajc$tjp_121 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$84",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.NullPointerException", "ne", "",
				"java.lang.Object"), 2777);
		ajc$tjp_122 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$83",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.lang.String:javax.naming.directory.InvalidSearchFilterException",
				"loggingbaseDN:loggingUrl:ex", "", "java.lang.Object"), 2774);
		ajc$tjp_123 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$82",
				"branobex.connector.activedirectory.ForestUtil",
				"javax.naming.OperationNotSupportedException:java.lang.String", "ex:identity", "", "java.lang.Object"),
				2767);
		ajc$tjp_124 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$81",
				"branobex.connector.activedirectory.ForestUtil", "javax.naming.NoInitialContextException", "ce", "",
				"java.lang.Object"), 2744);
		ajc$tjp_125 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$80",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.lang.String:javax.naming.ServiceUnavailableException",
				"loggingbaseDN:loggingUrl:ce", "", "java.lang.Object"), 2723);
		ajc$tjp_126 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$79",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2701);
		ajc$tjp_127 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$78",
				"branobex.connector.activedirectory.ForestUtil", "javax.naming.CommunicationException", "ce", "",
				"java.lang.Object"), 2694);
		ajc$tjp_128 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getFSPGroupMembership$77",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "identity", "",
				"java.lang.Object"), 2665);
		ajc$tjp_129 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$destroyMembershipStore$76",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Exception", "connException", "",
				"java.lang.Object"), 2618);
		ajc$tjp_13 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createContextForDN", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "domainDn", "branobex.connector.ConnectorException",
				"javax.naming.ldap.LdapContext"), 287);
		ajc$tjp_130 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$destroyMembershipStore$75",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2610);
		ajc$tjp_131 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$destroyMembershipStore$74",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2598);
		ajc$tjp_132 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$execute$73", "branobex.connector.activedirectory.ForestUtil",
				"int", "numThreads", "", "java.lang.Object"), 2535);
		ajc$tjp_133 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getMultiForestMembershipSearches$72",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainDN", "",
				"java.lang.Object"), 2485);
		ajc$tjp_134 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getMultiForestMembershipSearches$71",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2467);
		// Parameter types are written with their full package, such as
		// branobex.connector.activedirectory.SearchDNConfig, never as simple names.
		ajc$tjp_135 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getSingleForestMembershipSearches$70",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:branobex.connector.activedirectory.SearchDNConfig", "groupDN:searchDN", "",
				"java.lang.Object"), 2432);
		ajc$tjp_136 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$prefetchDeltaGroupMemberships$69",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2376);
		ajc$tjp_137 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$prefetchDeltaGroupMemberships$68",
				"branobex.connector.activedirectory.ForestUtil", "java.util.Collection", "searches", "",
				"java.lang.Object"), 2373);
		ajc$tjp_138 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchForeignMemberships$67",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2348);
		ajc$tjp_139 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchForeignMemberships$66",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.MembershipSearch", "search", "", "java.lang.Object"), 2314);
		ajc$tjp_14 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isRetryRequired", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.Exception", "ex", "", "boolean"), 300);
		ajc$tjp_140 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchForeignMemberships$65",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2298);
		ajc$tjp_141 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchLocalMemberships$64",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2280);
		ajc$tjp_142 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchLocalMemberships$63",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.MembershipSearch", "search", "", "java.lang.Object"), 2244);
		ajc$tjp_143 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchLocalMemberships$62",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2219);
		ajc$tjp_144 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$prefetchLocalMemberships$61",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 2213);
		ajc$tjp_145 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$printConfiguration$60",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1976);
		ajc$tjp_146 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$printConfiguration$59",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1973);
		ajc$tjp_147 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$printConfiguration$58",
				"branobex.connector.activedirectory.ForestUtil", "int", "maxElementsInMemory", "", "java.lang.Object"),
				1970);
		// CacheHost lives in the connector.common.cache package, not under branobex. Any
		// qualified name used here must match the real package exactly.
		ajc$tjp_148 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$printConfiguration$57",
				"branobex.connector.activedirectory.ForestUtil", "connector.common.cache.CacheHost", "cacheHost", "",
				"java.lang.Object"), 1966);
		ajc$tjp_149 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$printConfiguration$56",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1964);
		ajc$tjp_15 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isGroupMembershipPreloadingEnabledForAnyDomain",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "boolean"), 307);
		ajc$tjp_150 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$printConfiguration$55",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1958);
		ajc$tjp_151 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isCacheConfigurationValid$54",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1851);
		ajc$tjp_152 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDomainObjectSidMapFromDomainCtxMap$53",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1795);
		ajc$tjp_153 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDomainObjectSidMapFromDomainCtxMap$52",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"securityIdentifierForDomain:domainDN", "", "java.lang.Object"), 1785);
		ajc$tjp_154 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDomainObjectSidMapFromDomainCtxMap$51",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainDN", "",
				"java.lang.Object"), 1780);
		ajc$tjp_155 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDomainObjectSidMapFromDomainCtxMap$50",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainDN", "",
				"java.lang.Object"), 1778);
		ajc$tjp_156 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDomainObjectSidMapFromDomainCtxMap$49",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainDN", "",
				"java.lang.Object"), 1772);
		ajc$tjp_157 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$48",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "objectSid", "",
				"java.lang.Object"), 1730);
		ajc$tjp_158 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$47",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1727);
		ajc$tjp_159 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$46",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.Exception", "msdsName:e",
				"", "java.lang.Object"), 1709);
		ajc$tjp_16 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isLocalCacheHostConfigured",
				"branobex.connector.activedirectory.ForestUtil", "", "", "branobex.connector.ConnectorException",
				"boolean"), 321);
		ajc$tjp_160 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$45",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:branobex.connector.activedirectory.DomainConfig", "msdsName:domainconfig", "",
				"java.lang.Object"), 1689);
		ajc$tjp_161 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$44",
				"branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:branobex.connector.activedirectory.DomainConfig", "domainName:domainConfig", "",
				"boolean"), 1683);
		ajc$tjp_162 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$43",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"objectSid:msdsName", "", "java.lang.Object"), 1676);
		ajc$tjp_163 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getNativeIdentityForIdentity$42",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "objectSid", "",
				"java.lang.Object"), 1648);
		ajc$tjp_164 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getNativeIdentityForIdentity$41",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "objectSid", "",
				"java.lang.Object"), 1634);
		ajc$tjp_165 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getNativeIdentityForIdentity$40",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1630);
		ajc$tjp_166 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getNativeIdentityForIdentity$39",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "objectSid", "",
				"java.lang.Object"), 1619);
		ajc$tjp_167 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$storePartitionNames$38",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1584);
		ajc$tjp_168 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$prefetchMemberships$37",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Exception", "e", "", "java.lang.Object"),
				1488);
		ajc$tjp_169 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$prefetchMemberships$36",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1456);
		ajc$tjp_17 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isPortAvailableForUse", "branobex.connector.activedirectory.ForestUtil",
				"int", "port", "", "boolean"), 343);
		ajc$tjp_170 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$createDistributedCache$35",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1440);
		ajc$tjp_171 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDistributedCache$34",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1422);
		ajc$tjp_172 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$createDistributedCache$33",
				"branobex.connector.activedirectory.ForestUtil", "int", "socketTimeoutMillis", "", "java.lang.Object"),
				1418);
		ajc$tjp_173 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$createCache$32", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "java.lang.Object"), 1391);
		ajc$tjp_174 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isEHCacheRequired$31",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1371);
		ajc$tjp_175 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isEHCacheRequired$30",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1366);
		ajc$tjp_176 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isEHCacheRequired$29",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1356);
		ajc$tjp_177 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isEHCacheRequired$28",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1345);
		ajc$tjp_178 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isCacheRequired$27",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1304);
		ajc$tjp_179 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isCacheRequired$26",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1297);
		ajc$tjp_18 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getPercent", "branobex.connector.activedirectory.ForestUtil", "int:long",
				"howMuchPercent:ofWhat", "", "float"), 378);
		ajc$tjp_180 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$resolveUserIdentifier$25",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "foregignUserObjectSid", "",
				"java.lang.Object"), 1262);
		ajc$tjp_181 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$resolveUserIdentifier$24",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.Object:java.lang.String",
				"loggingVal:foregignUserObjectSid", "", "java.lang.Object"), 1256);
		ajc$tjp_182 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$waitForCacheToReplicate$23",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1150);
		ajc$tjp_183 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$waitForCacheToReplicate$22",
				"branobex.connector.activedirectory.ForestUtil", "int:int", "socketTimeoutMillis:cachePort", "",
				"java.lang.Object"), 1129);
		ajc$tjp_184 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isPreloadingEnabled$21",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 1069);
		ajc$tjp_185 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$20",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.activedirectory.DomainConfig",
				"domain", "", "java.lang.Object"), 1042);
		ajc$tjp_186 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$19",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.activedirectory.DomainConfig",
				"domain", "", "java.lang.Object"), 1040);
		ajc$tjp_187 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$18",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.activedirectory.DomainConfig",
				"domain", "", "java.lang.Object"), 1030);
		ajc$tjp_188 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$17",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.activedirectory.DomainConfig",
				"domain", "", "java.lang.Object"), 1023);
		ajc$tjp_189 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$16",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ForestConfig:java.lang.String", "confObject:forestName", "",
				"java.lang.Object"), 1015);
		ajc$tjp_19 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getMemoryAvailableForUseByCache",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "long"), 386);
		ajc$tjp_190 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$15",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 981);
		ajc$tjp_191 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$14",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domainName", "",
				"java.lang.Object"), 973);
		ajc$tjp_192 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$populateGroupMembershipPreloadDomains$13",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.activedirectory.DomainConfig",
				"domainConf", "", "java.lang.Object"), 957);
		ajc$tjp_193 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$getCacheBuilderPartition$12",
				"branobex.connector.activedirectory.ForestUtil", "boolean", "isCacheRequired", "", "java.lang.Object"),
				891);
		ajc$tjp_194 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$printCacheMembershipsCount$11",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "dn", "", "java.lang.Object"),
				812);
		ajc$tjp_195 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$queryManagedSystemForUserAttributes$10",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.Exception", "identity:e",
				"", "java.lang.Object"), 764);
		ajc$tjp_196 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$queryManagedSystemForUserAttributes$9",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "identity", "",
				"java.lang.Object"), 743);
		ajc$tjp_197 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$queryManagedSystemForObjectSid$8",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 715);
		ajc$tjp_198 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$queryManagedSystemForObjectSid$7",
				"branobex.connector.activedirectory.ForestUtil", "javax.naming.NamingException", "ex", "",
				"java.lang.Object"), 708);
		ajc$tjp_199 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$queryManagedSystemForObjectSid$6",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"objectSid:rootDN", "", "java.lang.Object"), 680);
		ajc$tjp_2 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isDataAnalysisPhaseEnabled",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "boolean"), 153);
		ajc$tjp_20 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getSizeOfSingleElementInCache",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "int"), 395);
		ajc$tjp_200 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$getObjectSecurityIdentifierDomain$5",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"domainDN:loggingDomainSecurityIdentifier", "", "java.lang.Object"), 632);
		ajc$tjp_201 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$waitForGroupMembershipStoreReady$4",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ADMembershipCache", "membershipStore", "", "java.lang.Object"),
				603);
		ajc$tjp_202 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$waitForGroupMembershipStoreReady$3",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 586);
		ajc$tjp_203 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$waitForGroupMembershipStoreReady$2",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 529);
		ajc$tjp_204 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$isCacheReady$1", "branobex.connector.activedirectory.ForestUtil",
				"boolean", "areAdditionalKeysReplicated", "", "java.lang.Object"), 515);
		ajc$tjp_205 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1002", "lambda$isCacheReady$0", "branobex.connector.activedirectory.ForestUtil",
				"boolean", "isCacheReady", "", "java.lang.Object"), 504);
		// The single 'staticinitialization' entry, built with makeInitializerSig, describes the
		// class's static initializer itself.
		ajc$tjp_206 = factory.makeSJP("staticinitialization",
				factory.makeInitializerSig("8", "branobex.connector.activedirectory.ForestUtil"), 68);
		ajc$tjp_21 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getMinNeededDiskSpace", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "long"), 408);
		ajc$tjp_22 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "setMaxThreadsAllowedOnThisTaskServer",
				"branobex.connector.activedirectory.ForestUtil", "int", "suggestedPartitionCount", "", "void"), 428);
		ajc$tjp_23 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getMaxThreadsAllowedOnThisTaskServer",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "int"), 437);
		ajc$tjp_24 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "toHumanReadable", "branobex.connector.activedirectory.ForestUtil", "long",
				"bytes", "", "java.lang.String"), 457);
		ajc$tjp_25 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isCacheReady", "branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ADMembershipCache:java.util.Map", "membershipStore:options", "",
				"boolean"), 493);
		ajc$tjp_26 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "waitForGroupMembershipStoreReady",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ADMembershipCache:boolean:java.util.Map",
				"membershipStore:allowRebootstrap:options", "branobex.connector.ConnectorException", "void"), 529);
		ajc$tjp_27 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getObjectSecurityIdentifierDomain",
				"branobex.connector.activedirectory.ForestUtil", "javax.naming.ldap.LdapContext:java.lang.String",
				"ctx:domainDN", "javax.naming.NamingException", "java.lang.String"), 616);
		ajc$tjp_28 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getDomainSecurityIdentifier",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "identifier", "",
				"java.lang.String"), 646);
		ajc$tjp_29 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getForeignUserObjectSid", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "identifier", "", "java.lang.String"), 663);
		ajc$tjp_3 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setEnableDataAnalysis", "branobex.connector.activedirectory.ForestUtil",
				"boolean", "_enableDataAnalysis", "", "void"), 157);
		ajc$tjp_30 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "queryManagedSystemForObjectSid",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.lang.String",
				"objectSid:rootDN", "java.lang.Exception", "java.util.Map"), 680);
		ajc$tjp_31 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "queryManagedSystemForUserAttributes",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String:java.util.List",
				"identity:attrsToReturn", "", "java.util.Map"), 743);
		ajc$tjp_32 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getCacheMembershipsCount", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "int"), 783);
		ajc$tjp_33 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setMembershipCountForDn", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:int", "dn:count", "", "void"), 800);
		ajc$tjp_34 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "printCacheMembershipsCount",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 810);
		ajc$tjp_35 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "clearMembershipCountForAllDns",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 821);
		ajc$tjp_36 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getBooleanAttribute", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "name", "", "boolean"), 833);
		ajc$tjp_37 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "get_requestID", "branobex.connector.activedirectory.ForestUtil", "", "",
				"", "int"), 841);
		ajc$tjp_38 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getApplication", "branobex.connector.activedirectory.ForestUtil", "", "",
				"", "branobex.object.Application"), 849);
		ajc$tjp_39 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getAttribute", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "name", "", "java.lang.Object"), 859);
		// Nested types are written with '$', as in ADCacheFactory$CacheType.
		ajc$tjp_4 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getCacheTypeForApp", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "branobex.connector.activedirectory.ADCacheFactory$CacheType"), 166);
		ajc$tjp_40 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getCacheBuilderPartition", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.util.Map:int:int",
				"objectType:ops:suggestedPartitionCount:currentPartitionPhase",
				"branobex.connector.ConnectorException", "branobex.object.Partition"), 884);
		ajc$tjp_41 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "populateGroupMembershipPreloadDomains",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 924);
		ajc$tjp_42 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPreloadGroupMembershipDomains",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.util.Set"), 1056);
		ajc$tjp_43 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isPreloadingEnabled", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "boolean"), 1066);
		ajc$tjp_44 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isGroupPreloadingEnabledFor",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "domain", "", "boolean"), 1092);
		ajc$tjp_45 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "groupMembershipStore", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "branobex.connector.activedirectory.ADMembershipCache"), 1105);
		ajc$tjp_46 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "waitForCacheToReplicate", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Map", "options", "branobex.connector.ConnectorException", "void"), 1120);
		ajc$tjp_47 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "areAdditionalKeysReplicated",
				"branobex.connector.activedirectory.ForestUtil", "java.util.Map", "options", "", "boolean"), 1164);
		ajc$tjp_48 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPhaseName", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Map", "options", "", "java.lang.String"), 1219);
		ajc$tjp_49 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "populateGroupMembershipOnlyDomains",
				"branobex.connector.activedirectory.ForestUtil", "java.util.Set:java.util.List",
				"domainDNs:groupMembershipOnlyDNs", "", "void"), 1233);
		ajc$tjp_5 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setCacheTypeForApp", "branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ADCacheFactory$CacheType", "cacheTypeForApp", "", "void"), 170);
		ajc$tjp_50 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "resolveUserIdentifier", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.Object", "val", "", "java.lang.Object"), 1250);
		ajc$tjp_51 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getForeignMemberships", "branobex.connector.activedirectory.ForestUtil",
				"java.util.List", "sidsInlifeTime", "branobex.connector.ConnectorException", "java.util.List"), 1277);
		ajc$tjp_52 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isCacheRequired", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Map", "ops", "branobex.connector.ConnectorException", "boolean"), 1296);
		ajc$tjp_53 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isEHCacheRequired", "branobex.connector.activedirectory.ForestUtil", "",
				"", "branobex.connector.ConnectorException", "boolean"), 1338);
		ajc$tjp_54 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "createCache", "branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.ConnectorException", "void"), 1385);
		ajc$tjp_55 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createDistributedCache", "branobex.connector.activedirectory.ForestUtil",
				"", "", "branobex.connector.ConnectorException",
				"branobex.connector.activedirectory.ADMembershipCache"), 1403);
		ajc$tjp_56 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "prefetchMemberships", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Map:int", "ops:suggestedPartitionCount", "branobex.connector.ConnectorException", "void"),
				1455);
		ajc$tjp_57 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "addGroupMembershipPreloadingToAll",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 1502);
		ajc$tjp_58 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "insertServerInfoInPartitions",
				"branobex.connector.activedirectory.ForestUtil", "java.util.List:java.util.Map", "partitions:ops", "",
				"void"), 1527);
		ajc$tjp_59 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "storePartitionNames", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.util.List:java.util.Map", "partitionListName:partitions:ops", "", "void"), 1551);
		// The only 'constructor-execution' entry. makeConstructorSig takes no name and no return
		// type: just modifiers, the declaring type, parameter types, parameter names and exception
		// types.
		ajc$tjp_6 = factory.makeSJP("constructor-execution",
				factory.makeConstructorSig("1", "branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.ADLDAPConnector", "connectorInstance", ""), 79);
		ajc$tjp_60 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "storePartitionNames", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:java.util.List", "partitionListName:partitionsList", "", "void"), 1581);
		ajc$tjp_61 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPartitionNames", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "java.util.List"), 1597);
		ajc$tjp_62 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getNativeIdentityForIdentity",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.String", "identity", "", "java.util.Map"),
				1610);
		ajc$tjp_63 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isForeignUser", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "identifier", "", "boolean"), 1746);
		ajc$tjp_64 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isForeignMembershipLoadingEnabled",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "boolean"), 1755);
		ajc$tjp_65 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "createDomainObjectSidMapFromDomainCtxMap",
				"branobex.connector.activedirectory.ForestUtil", "java.util.Set", "dnSet", "", "java.util.Map"), 1767);
		ajc$tjp_66 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getDefaultNumberOfElementsInCacheMemory",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "int"), 1814);
		ajc$tjp_67 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "storeAllElementsInMemory", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "boolean"), 1833);
		ajc$tjp_68 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isCacheConfigurationValid",
				"branobex.connector.activedirectory.ForestUtil", "java.lang.StringBuilder", "errorBuilder",
				"branobex.connector.ConnectorException", "boolean"), 1845);
		ajc$tjp_69 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "printConfiguration", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "void"), 1958);
		ajc$tjp_7 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "removeSpacesFromDN", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "rootDn", "", "java.lang.String"), 201);
		ajc$tjp_70 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setActiveServers", "branobex.connector.activedirectory.ForestUtil",
				"java.util.List", "activeServers", "", "void"), 1991);
		ajc$tjp_71 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getConfigurationInfo", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "whatToGet", "", "java.lang.Object"), 2006);
		ajc$tjp_72 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getRemoteObjectPort", "branobex.connector.activedirectory.ForestUtil", "",
				"", "branobex.connector.ConnectorException", "int"), 2019);
		ajc$tjp_73 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getCachePort", "branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.ConnectorException", "int"), 2046);
		ajc$tjp_74 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getCacheHosts", "branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.ConnectorException", "java.util.List"), 2085);
		ajc$tjp_75 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getFreeMemoryOnServer", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "long"), 2155);
		ajc$tjp_76 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getUsableSpaceOnServer", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "long"), 2165);
		ajc$tjp_77 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "encodeCacheName", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "cacheName", "branobex.connector.ConnectorException", "java.lang.String"), 2178);
		ajc$tjp_78 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "createRmiUrl", "branobex.connector.activedirectory.ForestUtil",
				"connector.common.cache.CacheHost:java.lang.String", "host:cacheName", "", "java.lang.String"), 2196);
		ajc$tjp_79 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "prefetchLocalMemberships", "branobex.connector.activedirectory.ForestUtil",
				"", "", "branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException", "void"),
				2211);
		ajc$tjp_8 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getMembershipCacheCount", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "int"), 208);
		ajc$tjp_80 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "prefetchForeignMemberships",
				"branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException", "void"), 2295);
		ajc$tjp_81 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "prefetchDeltaGroupMemberships",
				"branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException", "void"), 2363);
		ajc$tjp_82 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getSingleForestMembershipSearches",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.ADLDAPConnector",
				"connectorInstance",
				"branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException",
				"java.util.Collection"), 2415);
		ajc$tjp_83 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getMultiForestMembershipSearches",
				"branobex.connector.activedirectory.ForestUtil", "branobex.connector.ADLDAPConnector",
				"connectorInstance",
				"branobex.connector.SchemaNotDefinedException:branobex.connector.ConnectorException",
				"java.util.Collection"), 2457);
		ajc$tjp_84 = factory.makeSJP("method-execution",
				factory.makeMethodSig("a", "addSearches", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Collection:java.lang.String:java.lang.String", "searches:groupDN:filter", "", "void"), 2512);
		ajc$tjp_85 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "execute", "branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.ADLDAPConnector:java.util.List:int", "connectorInstance:callables:numThreads",
				"branobex.connector.ConnectorException", "void"), 2535);
		ajc$tjp_86 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "waitForGroupMembershipStoreReady",
				"branobex.connector.activedirectory.ForestUtil",
				"branobex.connector.activedirectory.ADMembershipCache:java.util.Map", "membershipStore:options",
				"branobex.connector.ConnectorException", "void"), 2574);
		ajc$tjp_87 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "destroyMembershipStore", "branobex.connector.activedirectory.ForestUtil",
				"", "", "branobex.connector.ConnectorException", "void"), 2596);
		ajc$tjp_88 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getFSPGroupMembership", "branobex.connector.activedirectory.ForestUtil",
				"java.util.List:java.lang.String", "sidsInlifeTime:identity", "branobex.connector.ConnectorException",
				"java.util.List"), 2633);
		ajc$tjp_89 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getFSPGroupBaseDNs", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String", "identity", "", "java.util.Set"), 2929);
		ajc$tjp_9 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "createTimerForCacheMembershipStats",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "void"), 222);
		ajc$tjp_90 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "fetchCookiesFromActiveDirectory",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.util.HashMap"), 2961);
		ajc$tjp_91 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "getRPCService", "branobex.connector.activedirectory.ForestUtil", "", "",
				"branobex.connector.ConnectorException", "branobex.connector.RPCService"), 3081);
		ajc$tjp_92 = factory.makeSJP("method-execution",
				factory.makeMethodSig("2", "isEmptyCookieMap", "branobex.connector.activedirectory.ForestUtil",
				"java.util.Map", "cookieMap", "", "boolean"), 3096);
		ajc$tjp_93 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getMaxThreadsToUse", "branobex.connector.activedirectory.ForestUtil", "",
				"", "", "int"), 3130);
		// Array parameter types use the JVM descriptor form, so '[B' stands for the byte[] cookie
		// parameter.
		ajc$tjp_94 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "retryOnException", "branobex.connector.activedirectory.ForestUtil",
				"java.lang.String:javax.naming.ldap.LdapContext:java.lang.Boolean:javax.naming.CompositeName:java.lang.String:javax.naming.directory.SearchControls:[B",
				"baseDN:ldapContext:isPageControlFound:name:searchString:ctls:cookie", "java.lang.Exception",
				"javax.naming.NamingEnumeration"), 3155);
		ajc$tjp_95 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getSavedStatsObjectForAllForest",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3179);
		ajc$tjp_96 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "isDataAnalysisEnabled", "branobex.connector.activedirectory.ForestUtil",
				"", "", "", "boolean"), 3198);
		ajc$tjp_97 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getDomainSecurityIdentifierMap",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.util.Map"), 3243);
		ajc$tjp_98 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "setDomainSecurityIdentifierMap",
				"branobex.connector.activedirectory.ForestUtil", "java.util.Map", "_domainSecurityIdentifierMap", "",
				"void"), 3247);
		ajc$tjp_99 = factory.makeSJP("method-execution",
				factory.makeMethodSig("100a", "lambda$isDataAnalysisEnabled$106",
				"branobex.connector.activedirectory.ForestUtil", "", "", "", "java.lang.Object"), 3203);
	}
}
