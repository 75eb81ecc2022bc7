package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.naming.directory.SearchResult;

import branobex.object.Filter;
import branobex.object.Partition;

public class ADLDAPConnector extends LDAPConnector{

	/** The logger. */
	private static ConnectorLogger _log;

	public static String ATTR_MSDS_PRINCIPAL_NAME;

	ADUSNIterator _adUSNIterator;

	private int _currentPartitionPhase;
	
	boolean _isDeltaPartitionAggregation;
	
	@Override
	public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
		
		List<Partition> listPart = null;

		try {
			
			initADApplicationConfig();
			
			initConnectorConfigForSASLCommunication(true, null);
			
			storeApplication();

			// The partition phase starts at zero on every partition request, so state from an
			// earlier run is not carried over.
			this._currentPartitionPhase = 0;

			_log.info(() -> get_requestID() + " Starting operation to get the partitions for the application: " + getApplication().getName());
			
			if (null != ops) {
				
				List<ActiveServer> activeServers = (List<ActiveServer>) ops.get("SERVER_INFO");
				
				if (!Util.isEmpty(activeServers)) {
					
					getUtility().setActiveServers(activeServers);
				
					_log.info(() -> {
						// Servers that are null or have a blank name are left out of the log line
						// only; the full list is still passed on.
						return get_requestID() + " Active Servers obtained from upper layer : " + activeServers.stream().filter(server -> {
							return server != null && Util.isNotNullOrEmpty(server.getName());
						}).map(server -> server.getName()).collect(Collectors.joining(", "));
					});
				}
				
				// Only set when ops is present; with null ops the flag keeps whatever value the
				// instance already held.
				_isDeltaPartitionAggregation = Util.getBoolean(ops, "deltaAggregation");
				
			}
			
			boolean isDataAnalysisEnabled = getUtility().isDataAnalysisEnabled(); 
			
			getUtility().setEnableDataAnalysis(isDataAnalysisEnabled);
			
			int cachePort = getUtility().getCachePort();
			
			// This only logs; nothing here turns preloading off.
			if (cachePort < 0 && !getBooleanAttribute("enableCache")) {
				
				_log.info(() -> get_requestID() + " " + "enableCache" + " is not set to true in application, hence skipping all local and foreign membership preloading.");
				
			}
			
			_log.info(() -> {
				
				return concatenateStrings(String.valueOf(get_requestID()) + " Flags:  Data Analysis = " + (isDataAnalysisEnabled ? "on" : "off"),
				/***/	"Multi Forest = " + (isMultiForest() ? "yes" : " no"),
				/***/	"Delta Aggregation = " + (isDeltaAgg() ? "yes" : "no"),
				/***/	"Partitioned Delta Aggregation = " + (_isDeltaPartitionAggregation ? "yes" : "no"),
				/***/	"Preloading = " + (getUtility().isPreloadingEnabled() ? "on" : "off"),
				/***/	"Suggested Partitions = " + suggestedPartitionCount,
				/***/	"Cache Port = " + cachePort);
				
			});
			
			if (this.isMultiForest()) {
				
				if (_isDeltaPartitionAggregation) {
					
					// Partitioned delta needs more than one domain. A null application config
					// skips this check and goes on to delta partitions.
					if (getADApplicationConfig() != null && Util.size(getADApplicationConfig().getDomainList()) <= 1) {
						
						throw new ConnectorException("task_result_warn_ad_delta_partition_not_supported_single_domain");
					
					} // else multi-forest delta partition support
					
						
					listPart = getDeltaIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);
					
				} else {
					
					listPart = getIteratorPartitionsMultiForest(objectType, suggestedPartitionCount, filter, ops);
					
				}
				
				// Server info is added to partitions only in the multi-forest case.
				getUtility().insertServerInfoInPartitions(listPart, ops);
				
			} else {
				
				if (_isDeltaPartitionAggregation) {
					
					// Single-forest delta aggregation cannot be partitioned. Like every failure in
					// this block, this is caught below and wrapped in a new ConnectorException.
					throw new ConnectorException("task_result_delta_not_supported_for_partition_warn");
				
				}
					
				listPart = getIteratorPartitionsSingleForest(objectType, suggestedPartitionCount, filter, ops);
				
			}
			
		} catch (final Exception e) {
			
			_log.error(() -> " Exception occurred while getting iterator partitions for: " + getApplication().getName(), e);
			
			throw new ConnectorException(e);
		}
		
		// A null or empty partition list is returned as it is, with only a warning.
		if (Util.isEmpty(listPart)) {
			
			_log.warn(() -> get_requestID() + " Partitions were not created for the application: " + getApplication().getName());
			
		} else {
			
			int partitionCount = listPart.size();
			
			_log.info(() -> get_requestID() + " Completed operation to get the partitions for the application: " + getApplication().getName() + ", partition count: " + partitionCount);
			
		}
		
		return listPart;
    }


	/**
	 * Builds the resource object for a delta change found through the USN iterator.
	 *
	 * @param deltaIterationMode
	 * @param sr
	 * @return
	 * @throws ConnectorException 
	 */
	@Override
	protected branobex.object.ResourceObject buildDeltaObject(DeltaIterationMode deltaIterationMode, SearchResult sr)  throws ConnectorException {

		initADApplicationConfig();
		
		branobex.object.ResourceObject robj = null;

		// AD should have only USN Change based Delta Aggregation
		_log.info(() -> get_requestID() + " Found delta change object:" + sr.getName());
		// Only USN change mode is handled; any other mode ends in the exception below.
		if (deltaIterationMode == DeltaIterationMode.USN_CHANGE) {
			if (_adUSNIterator != null) {
				robj = this._adUSNIterator.getDeltaObject(sr);
			}
			else {
				throw new ConnectorException("_aduSNIterator is not initialized");
			}
			return processROForIDN(robj);
		}

		throw new ConnectorException("Unknown deltaIteration mode found");
	}
	
	@Override
	protected String createAuthSearchString(String id) throws SchemaNotDefinedException {
        // Builds one OR filter. With entries uid and cn and id "a*b", the result is
        // "(|(uid=a\2ab)(cn=a\2ab))". With no entries, the result is "(|)".
        StringBuffer authSearchString = new StringBuffer("(|");
        List<String> entries = this.getAuthSearchAttrs();
        if (entries != null) {
            for (String entry : entries) {
            	// Don't include msDS-PrincipalName attr in auth search string for AD.
            	if (!ATTR_MSDS_PRINCIPAL_NAME.equalsIgnoreCase(entry)) {
            		authSearchString.append("(").append(entry).append("=").append(escapeFilterValue(id)).append(")");
            	}
            }
        }
        authSearchString.append(")");
        return authSearchString.toString();
    }

	/**
	 * Escapes a value for use as an assertion value in an LDAP search filter (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		// Single pass, so an escaped backslash is never escaped again. For example, "a(b)" becomes
		// "a\28b\29".
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
