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

public class ForestUtil {

    private ADLDAPConnector _connectorInstance;
    private int _maxThreadsAvailable;

    private static List<Server> _activeServers = null;

    //LOGGER
    private static ConnectorLogger _log;

    private Timer _cacheMembershipsStatsTimer;

    private String removeSpacesFromDN(String rootDn) {
        String dn = ADUtil.removeSpacesFromDN(rootDn);
        return dn;
    }

    private int getMembershipCacheCount() {
        int cacheSize = 0;
        // Any missing level, store, cache or key set, counts as 0.
        if (null != groupMembershipStore() && null != groupMembershipStore().getCache()
                && null != groupMembershipStore().getCache().getKeys()) {
            cacheSize = groupMembershipStore().getCache().getKeys().size();
        }
        return cacheSize;
    }

    private void createTimerForCacheMembershipStats() {

        // Timer threads are not daemons, so the timer must be cancelled through
        // destoryTimerForCacheMembershipStats or its thread keeps running.
        _cacheMembershipsStatsTimer = new Timer("membership-stats");

        // Logs the preload progress every minute
        _cacheMembershipsStatsTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                _log.info(() -> "Preloading in progress. Current membership count is " + getCacheMembershipsCount());
            }
        }, 60000L, 60000L);
    }

    private void destoryTimerForCacheMembershipStats() {
        if (null != _cacheMembershipsStatsTimer) {
            _cacheMembershipsStatsTimer.cancel();
            // Clearing the field lets a later call create a fresh timer, since a cancelled Timer
            // cannot schedule again.
            _cacheMembershipsStatsTimer = null;
        }
    }

    protected String removeSpacesFromDNWithoutCaseChange(String strDN) {
        String dn = ADUtil.removeSpacesFromDNWithoutCaseChange(strDN);
        return dn;
    }

    private CompositeName getCompositeName(String strDN, LdapContext domainContext) throws InvalidNameException {
        CompositeName compositeName = _connectorInstance.getCompositeName(strDN, domainContext);
        return compositeName;
    }

    private LdapContext createContextForDN(String strDN) throws ConnectorException {
        LdapContext ldapContext = _connectorInstance.createContextForDN(strDN);
        return ldapContext;
    }

    private boolean isRetryRequired(Exception ex) {
        boolean isRetryRequired = _connectorInstance.isRetryRequired(ex);
        return isRetryRequired;
    }

    private boolean isGroupMembershipPreloadingEnabledForAnyDomain() {
        // The domain list is filled lazily on first use. An empty list means no domain preloads
        // and is not filled again.
        if (null == getPreloadGroupMembershipDomains()) {
            populateGroupMembershipPreloadDomains();
        }

        boolean isGroupMembershipPreloadingEnabledForAnyDomain = !Util.isEmpty(getPreloadGroupMembershipDomains());

        return isGroupMembershipPreloadingEnabledForAnyDomain;
    }

    private boolean isLocalCacheHostConfigured() throws ConnectorException {
        boolean isLocalCacheHostConfigured = false;
        List<CacheHost> cacheHosts = getCacheHosts();

        for (CacheHost cacheHost : Util.safeIterable(cacheHosts)) {
            // Host names are compared ignoring case. When no cache host matches, the result is
            // false.
            if (Util.getHostName().toUpperCase().equals(cacheHost.getHostname().toUpperCase())) {
                isLocalCacheHostConfigured = true;
                break;
            }
        }

        return isLocalCacheHostConfigured;
    }

    /**
     * The port counts as free only if both a TCP and a UDP socket can bind to it. Both are closed
     * in finally, so the check never keeps the port.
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

    private float getPercent(int percent, long freeMemory) {
        // For example, 30 percent of 1000 bytes gives 300.0.
        float percentAvailableMemory = (freeMemory * percent) / 100f;

        return percentAvailableMemory;
    }

    private long getMemoryAvailableForUseByCache() {
        long spaceAvailable = (long) getPercent(30, (Long) getConfigurationInfo("freeMemory"));

        return spaceAvailable;
    }

    private int getSizeOfSingleElementInCache() {
        int sizeOfSingleElementInCache = 6528;

        return sizeOfSingleElementInCache;
    }

    private long getMinNeededDiskSpace() {
        // The 2L keeps the product in long arithmetic, because 2 * 1024^3 = 2147483648 is past the
        // int range. The default is replaced when cacheMinDiskSpaceInBytes is set, and a
        // non-numeric value throws NumberFormatException.
        long minNeededDiskSpace = 2L * 1024 * 1024 * 1024;
        if (null != getAttribute("cacheMinDiskSpaceInBytes")) {
            minNeededDiskSpace = Long.parseLong(getAttribute("cacheMinDiskSpaceInBytes").toString());
        }
        return minNeededDiskSpace;
    }

    /**
     * Splits the partitions evenly across the active servers using integer division, so 10
     * partitions over 3 servers gives 3 and fewer partitions than servers gives 0. With no active
     * servers all partitions are used, and with no partitions the default is 4.
     */
    private void setMaxThreadsAllowedOnThisTaskServer(int numberOfPartition) {
        _maxThreadsAvailable = (!Util.isEmpty(_activeServers) && numberOfPartition > 0) ?
                (numberOfPartition / _activeServers.size()) :
                numberOfPartition > 0 ? numberOfPartition : 4;
    }

    /**
     * A positive maxRequestThreads on the server whose name matches this host, ignoring case,
     * overrides the computed share.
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
     * Comparisons are strict and division truncates, so exactly 1024 prints "1024 bytes" and 1.5
     * GB prints "1 GB". GIGA_BYTES, 1073741824, still fits in an int.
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
     * Additional keys are only checked once the cache is replicated, since an unreplicated cache
     * already makes the result false. printInfoLogs silences only the first log line.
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
}
