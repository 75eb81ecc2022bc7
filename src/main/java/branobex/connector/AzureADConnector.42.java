package branobex.connector;

import connector.common.cache.CacheHost;
import connector.common.cache.DistributedCache;
import connector.common.cache.GenericCache;
import connector.common.logging.ConnectorLogger;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.LocalObjectsCache;
import branobex.object.Server;

public class AzureADConnector extends AbstractIQserviceConnector {

	public GenericCache _cache;
	private List<CacheHost> _cacheHosts;
	List<Server> _taskServers;
	private static ConnectorLogger logger;

	/**
	 * Destroys the group membership store: the distributed cache when a cache RMI port
	 * is configured, otherwise the local objects cache. Failures are only logged.
	 */
	public void destroyCache() throws ConnectorException {
		try {
			logger.debug(() -> " Trying to destroy group membership store");
			if (branobex.tools.Util
					.isNotNullOrEmpty((String) getAttribute("cacheRmiPort"))) {
				// The distributed cache is keyed by the URL-encoded application name, so "My App"
				// becomes "My+App".
				DistributedCache.destroyInstance(this.encodeCacheName(getApplication().getName()));
			} 
			else {
				if(_cache != null && _cache instanceof LocalObjectsCache) {
					_cache.destroy();
				}				
			}
			/* Nullifying cache variables for Memory cleanup */
			_cache = null;
			logger.debug(
					() -> " Group membership store destroyed successfully on " + branobex.tools.Util.getHostName());
		} catch (Exception connException) {
			logger.debug(() -> " Failed to destroy group membership store on " + branobex.tools.Util.getHostName()
					+ ". Reason " + connException);
		}
	}

	/**
	 * This method returns int value from cacheHosts attribute, if provided in Application configuration
	 * Else from app configuration attribute cacheRmiPort
	 *
	 * @return cache port 
	 * @throws ConnectorException  
	 */
	public int getCachePort() throws ConnectorException {
		int cachePort = -1;
		// Hosts from the cacheHosts list take priority, and the first host's RMI port is used;
		// cacheRmiPort is read only when no hosts resolve.
		if (!branobex.tools.Util.isEmpty(this.getCacheHosts())) {
			cachePort = getCacheHosts().get(0).getRmiPort();
		} else if (AzureADConnector
				.isNumeric((String) getAttribute("cacheRmiPort"))) {
			// A zero or negative port leaves the result at -1 instead of throwing.
			if (getIntAttribute("cacheRmiPort") > 0) {
				cachePort = getIntAttribute("cacheRmiPort");
			}
		} else {
			throw new ConnectorException( "Invalid Cache Configuration: cacheRmiPort provided is not valid");
		}
		return cachePort;
	}

	/**
	 * Returns the cache hosts
	 */
	public List<CacheHost> getCacheHosts() throws ConnectorException {
		// The host list is built once and kept. If neither source yields hosts, it stays null and
		// is rebuilt on every call.
		if (null == this._cacheHosts) {
			List<Map<String, String>> cacheHostsFromAppConfig = (List<Map<String, String>>) getListAttribute(
					"cacheHosts");
			if (!branobex.tools.Util.isEmpty(cacheHostsFromAppConfig)) {
				logger.debug(() -> "Cache hosts are defined in application : " + cacheHostsFromAppConfig);
				this._cacheHosts = new ArrayList<CacheHost>();
				for (Map<String, String> hostData : cacheHostsFromAppConfig) {
					try {
						this._cacheHosts.add(new CacheHost(hostData));
					} catch (Exception e) {
						throw new ConnectorException(e);
					}
				}
			} else if (!branobex.tools.Util.isEmpty(this._taskServers)) {
				if (!AzureADConnector.isNumeric((String) getAttribute("cacheRmiPort"))) {
					throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort is not valid");
				}
				logger.debug(
						() -> "Reading from task Servers  : " + AzureADConnector.this._taskServers);
				int cacheRmiPort = getIntAttribute("cacheRmiPort");
				int cacheRemoteObjectPort = getIntAttribute("cacheRemoteObjectPort");

				if (cacheRmiPort > 0) {
					this._cacheHosts = new ArrayList<CacheHost>();
					for (Server server : this._taskServers) {
						this._cacheHosts.add(
								new CacheHost(server.getName(), cacheRmiPort, (cacheRemoteObjectPort == -1) ? null : Integer.valueOf(cacheRemoteObjectPort)));
					}
				}
			}
		}
		return this._cacheHosts;
	}

	/**
	 * This method returns int value from cacheHosts attribute, if provided in Application configuration
	 * Else from app configuration attribute cacheRemoteObjectPort
	 * 
	 * @return remote cache object port 
	 * @throws ConnectorException 
	 */
	public int getRemoteObjectPort() throws ConnectorException {
		// The attribute is checked even when a cache host will supply the port.
		if (!AzureADConnector.isNumeric((String) getAttribute("cacheRemoteObjectPort"))) {
			throw new ConnectorException(
					"Invalid Cache Configuration: cacheRemoteObjectPort provided is not valid");
		}
		int remoteObjPort = getIntAttribute("cacheRemoteObjectPort");
		if (!branobex.tools.Util.isEmpty(this.getCacheHosts())) {
			// A null port on the first host comes back as -1, the same unset value used in the
			// host list.
			remoteObjPort = (getCacheHosts().get(0).getRemoteObjectPort() == null) ? -1
					: getCacheHosts().get(0).getRemoteObjectPort().intValue();
		}
		return remoteObjPort;
	}

	/**
	 * 	This method URL-encodes the provided string
	 * 
	 * @param cacheName
	 * @return encodedcachename
	 * @throws ConnectorException
	 */
	public String encodeCacheName(String cacheName) throws ConnectorException {
		try {
			cacheName = URLEncoder.encode(cacheName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e);
		}
		return cacheName;
	}

	/**
	 * 
	 * @param stringToParse
	 * @return true if string is null or numeric
	 */
	public static boolean isNumeric(String stringToParse) {
		// A null string counts as numeric, so a missing attribute passes every isNumeric check in
		// this class.
		if (null == stringToParse) {
			return true;
		}
		try {
			Integer.parseInt(stringToParse);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
