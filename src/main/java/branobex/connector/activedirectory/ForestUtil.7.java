package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.cache.CacheHost;
import connector.common.logging.ConnectorLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.object.Server;

/**
 * Builds and checks the Ehcache settings for the connector. The active server list is static, so
 * every instance shares it.
 */
public class ForestUtil {
    private static List<Server> _activeServers;
    private static ConnectorLogger _log;
    private ADLDAPConnector _connectorInstance;
    private List<CacheHost> _cacheHosts;

    public int getDefaultNumberOfElementsInCacheMemory() {
        int cachedMaxElementsInMemory = 0;
        int memoryStoreSizeFromAppConfig = _connectorInstance.getIntAttribute("memoryStoreSizeInElements");
        // -2 means all elements are kept in memory; otherwise a positive value is used as is
        if (memoryStoreSizeFromAppConfig == -2 || memoryStoreSizeFromAppConfig > 0)
        {
            cachedMaxElementsInMemory = memoryStoreSizeFromAppConfig;
        }
        else
        {
            // Example: 1,000,000 available with elements of 500 gives 2000. The int cast applies
            // to the available memory before the division.
            cachedMaxElementsInMemory = (int)getMemoryAvailableForUseByCache() / getSizeOfSingleElementInCache();
        }

        return cachedMaxElementsInMemory;
    }

    public boolean storeAllElementsInMemory()
    {
        // -2 is the marker for keeping every element in memory.
        return getDefaultNumberOfElementsInCacheMemory() == -2;
    }

    /**
     * Runs every check rather than stopping at the first, so sb collects all problems at once. The
     * ", " separator is added only when an earlier check already failed.
     */
    public boolean isCacheConfigurationValid(StringBuilder sb) throws ConnectorException
    {
        boolean isValid = true;
        List<CacheHost> configuredHosts = (List<CacheHost>)getConfigurationInfo("cacheHosts");
        getConfigurationInfo("freeMemory");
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
        if (!isLocalCacheHostConfigured())
        {
            sb = !isValid ? sb.append(", ") : sb;
            String errorTxt = Util.getHostName() + " not configured in CacheHosts";
            sb.append(errorTxt);
            isValid &= false;
        }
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
        if (getMemoryAvailableForUseByCache() < getSizeOfSingleElementInCache() * getDefaultNumberOfElementsInCacheMemory())
        {
            sb = !isValid ? sb.append(", ") : sb;
            String errorTxt = "Insufficient memory for cache. Expected " + toHumanReadable(getSizeOfSingleElementInCache()
                    * getDefaultNumberOfElementsInCacheMemory()) + "Available " + toHumanReadable(getMemoryAvailableForUseByCache());
            sb.append(errorTxt);
            isValid &= false;
        }
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // The temp directory matters only when elements can spill to the disk store, which is off
        // when everything is kept in memory.
        if (!storeAllElementsInMemory() && !tmp.canWrite())
        {
            sb = !isValid ? sb.append(", ") : sb;
            String errorTxt = "Insucfficient permissions on " + System.getProperty("java.io.tmpdir");
            sb.append(errorTxt);
            isValid &= false;
        }
        int portToUse = getCachePort();
        if (portToUse < 0 || portToUse < 0 || portToUse > 65535)
        {
            sb = !isValid ? sb.append(", ") : sb;
            // -1 is what getCachePort returns when the cache is disabled or no port is set.
            String errorTxt = portToUse == -1 ? "Ehcache rmiPort not configured" :
                "Port " + portToUse + " is not valid. Expected between " + 0 +
                    " - " + 65535;
            sb.append(errorTxt);
            isValid &= false;
        }

        int remoteObjPortToUse = getRemoteObjectPort();
        // A negative value means no remote object port is set and skips the range check.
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

    public void printConfiguration()
    {
        // Any exception, including one from a missing host list, ends the printout silently so
        // logging never fails the caller.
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

    /**
     * Unknown attribute names return null.
     */
    public Object getConfigurationInfo(String cacheAttribute)
    {
        switch (cacheAttribute)
        {
            case "cacheHosts":
                try
                {
                    return getCacheHosts();
                }
                catch (Exception ex)
                {
                    // A host list that cannot be built is reported as null, the same as when none
                    // is configured.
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
        // The attribute is checked even when the first cache host later supplies the port.
        if (!ADUtil.isNumeric((String)_connectorInstance.getAttribute("cacheRemoteObjectPort")))
            throw new ConnectorException("Invalid Cache Configuration: " +
                    "cacheRemoteObjectPort" + " provided is not valid");
        int cachedRemoteObjectPort = _connectorInstance.getIntAttribute("cacheRemoteObjectPort");
        // Remote port can either be configured as the attribute or configured via cacheHosts
        if (!Util.isEmpty(getCacheHosts()))
        {
            // A first host without a remote object port gives -1, the same unset marker as the
            // attribute.
            cachedRemoteObjectPort = getCacheHosts().get(0).getRemoteObjectPort() == null ? -1 :
                    getCacheHosts().get(0).getRemoteObjectPort();
        }

        return cachedRemoteObjectPort;
    }

    /**
     * Returns -1 when the cache is disabled or no positive port is found, and callers read -1 as
     * not configured.
     */
    public int getCachePort() throws ConnectorException
    {
        // No port when the cache is disabled
        if (_connectorInstance != null)
        {
            if (!_connectorInstance.getBooleanAttribute("enableCache"))
            {
                return -1;
            }
        }

        // The port of the first configured cache host takes precedence
        if (!Util.isEmpty(getCacheHosts()))
        {
            return getCacheHosts().get(0).getRmiPort();
        }
        else
        {
            if (!ADUtil.isNumeric((String)_connectorInstance.getAttribute("cacheRmiPort")))
                throw new ConnectorException("Invalid Cache Configuration: " +
                    "cacheRmiPort" + " provided is not valid");
            if (_connectorInstance.getIntAttribute("cacheRmiPort") > 0)
                return _connectorInstance.getIntAttribute("cacheRmiPort");
        }

        return -1;
    }

    /**
     * Built on the first call and reused afterwards, so later changes to the active servers or
     * attributes are not picked up. Hosts from the application take precedence over the active
     * servers, which take precedence over the local host. Returns null when no source yields a
     * host.
     */
    public List<CacheHost> getCacheHosts() throws ConnectorException
    {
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
                        _cacheHosts.add(new CacheHost(hostConfig));
                    }
                    catch (Exception ex)
                    {
                        // A failure on any one host entry fails the whole call as a
                        // ConnectorException.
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
                int cachedRemoteObjectPort = _connectorInstance.getIntAttribute("cacheRemoteObjectPort");

                // Without a positive RMI port no hosts are built and the result stays null, so the
                // next call tries again.
                if (cachedRmiPort > 0)
                {
                    _cacheHosts = new ArrayList<>();
                    for (Server server : _activeServers)
                    {
                        // A remote object port of -1 means unset and is stored as null on the
                        // host.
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
}
