package branobex.connector;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.Schema;

/**
 * <b> Azure Active Directory Connector </b>
 * <p>The connector allows customers to interface directly with Azure AD, retrieve data through the Graph API
 * backend. The connector is designed to aggregate the account and group objects,
 * associates group with accounts, enables/ disable/ delete user on Azure AD and has ability to find user
 * on Azure AD.
 * 
 */


public class AzureADConnector extends AbstractIQserviceConnector {

	private HttpResponseWrapper httpResponse;
	private Map _jsonObject;
	private boolean _partitionedAggregation;
	private boolean _isAccessTokenCall;
	boolean _deltaAggregation;
	boolean isGroupAggregation;
	boolean isManagedIdentityAggregation;
	boolean isSPNAggregation;
	boolean isUserAgg;
	boolean _fetchDeltaKey;
	private String _objectType;
	private List<Map<String, Object>> _licenseList;
	
	
	/**
	 * Main Details for Configuration 
	 */
	private ConfigurationDetails configDetails;
	
	/**
	 * Access Token manager
	 */
	private AccessTokenManager tokenManager;
	
	private String HEADER_RETRY_AFTER;
	
	private String[] successCodes;
	
	
	private static ConnectorLogger logger;
	
	/**
	 * Fixed retry interval wins when configured. Otherwise a Retry-After header sets the wait, and
	 * failing that an exponential backoff with jitter is used.
	 */
	private int getRetryInterval(int retryCount) {
		int sleepInterval = 0;
		if(configDetails.isUseFixedRetryInterval()) {
			
			sleepInterval = configDetails.getFixedRetryInterval();
			
		} else {
			Map responseHeader = new HashMap<>();
			// With no prior response the header map stays empty, so the backoff branch is taken.
			if(null != httpResponse) {
				responseHeader = httpResponse.getHeaders();
			}
			
			Random randomGenerator = new Random();
			
			logger.debug(() -> "Applying retry mechanism : Retry count : " + retryCount);
			if(responseHeader.containsKey(HEADER_RETRY_AFTER)) {
				
				// Retry-After is given in seconds and may be fractional. For example, "2.5"
				// becomes 2500 ms.
				sleepInterval = (int) (Double.parseDouble((String) responseHeader.get(HEADER_RETRY_AFTER)) * 1000);
			} else {
				// 2^retryCount seconds plus 0 to 1000 ms of random jitter. For example, retryCount
				// 3 gives 8000 to 9000 ms.
				sleepInterval = (1 << retryCount) * 1000 + randomGenerator.nextInt(1001);
			}
		
		}
		String logMsg = "Sleep Interval : " + sleepInterval + ""; 
		logger.debug(() -> logMsg);
		return sleepInterval;
	}

	/**
	 * Method to create HTTPRequest.
	 *
	 * @param urlString The url of the request
	 * @param requestType The HTTP request type
	 * @param params The list of all request parameter
	 * @param isLoginRequest True if the request is for login purpose
	 * @return HttpRequestWrapper in case of success
	 * @throws Exception
	 */
	private HttpRequestWrapper createRequest(String urlString, String requestType, StringBuffer params,
			boolean isLoginRequest) throws Exception {
		HttpRequestWrapper request = null;
		// The log text is built before client credentials are appended below, so the secret never
		// reaches this message.
		String logMsg = "url: " + urlString + " requestType: " + requestType
				+ " params: " + checkOfSecretAttribute(params);

		logger.debug(() -> logMsg);
		URL url = new URL(urlString);
		HashMap requestProps = new HashMap<>();
		if (params == null)
			params = new StringBuffer();
			
		requestProps.put("Accept", "application/json");
		if (isLoginRequest) {
			requestProps.put("Content-Type", "application/x-www-form-urlencoded");
			if(_isAccessTokenCall) {
				// The Graph token endpoint takes a "scope" parameter, while the other token
				// endpoint takes "resource".
				if(urlString.contains(configDetails.getTokenBase("msGraph"))) {
					params.append("scope=" + configDetails.getScope("msGraph"));
				} else {
					params.append("resource=" + configDetails.getResourceBase("azureADGraph"));
				}
				// These are appended straight after the existing params with no separator check,
				// so params is expected to be empty for token calls.
				params.append("&client_id=" + configDetails.getClientID());
				params.append("&client_secret=" + configDetails.getClientSecret());
				params.append("&grant_type=client_credentials");
			}
			
		} else {
			// The resource API must be set before getAccessToken so the token is issued for the
			// API this URL targets. MS Graph is matched first, and any unmatched URL falls back to
			// Azure AD Graph.
			if(urlString.contains(configDetails.getResourceBase("msGraph"))){
				tokenManager.setResourceAPI("msGraph");
			}else if(urlString.contains(configDetails.getResourceBase("managementAPI"))) {
				tokenManager.setResourceAPI("managementAPI");
			} else {
				tokenManager.setResourceAPI("azureADGraph");
			}
			
			requestProps.put("Authorization", "Bearer "
					+ tokenManager.getAccessToken().getToken());
			requestProps.put("Content-Type", "application/json");
			// Graph $count queries need ConsistencyLevel: eventual. Only "&$count=true" is
			// matched, so a $count given as the first query parameter gets no header.
			if(urlString.toLowerCase().contains("&$count=true")) {
				requestProps.put("ConsistencyLevel", "eventual");
			}
			// Changed-only properties are requested only for account delta aggregation.
			if(_deltaAggregation && "account".equals(_objectType)) {
				requestProps.put("ocp-aad-dq-include-only-changed-properties", "true");
			}
			if(_fetchDeltaKey) {
				requestProps.put("ocp-aad-dq-include-only-delta-token", "true");
			}
		}
		
		request = new HttpRequestWrapper(HttpRequestWrapper.Type.valueOf(requestType),
				url.toString(), requestProps, params.toString(), successCodes);
		return request;
	}

	/**
	 * Method to check presence of any password in parameter
	 *
	 * @param params request parameter
	 * @return paramVal parameter values for the request, masked if a secret is present
	 */
	private String checkOfSecretAttribute(StringBuffer params) {
		// Returns null for null params. Otherwise the whole string is replaced by a mask rather
		// than just the secret value.
		String paramVal = null;
		if (params != null) {
			paramVal = params.toString();

			// Check of any secret field present in request parameter
			String[] encryptedAttr = getStringAttribute("encrypted").split(",");
			boolean isAnyEncryptedAttrInParam = false;
			// Password text is checked first, so the encrypted-attribute list is scanned only when
			// no password appears.
			if (paramVal.contains("password") || paramVal.contains("Password"))
				isAnyEncryptedAttrInParam = true;
			
			if(!isAnyEncryptedAttrInParam) {
				for (String attr : encryptedAttr) {
					if (paramVal.contains(attr)) {
						isAnyEncryptedAttrInParam = true;
						break;
					}
				}	
			}
			if (isAnyEncryptedAttrInParam) {
				paramVal = "******";
				
			}
		}
		return paramVal;
	}
	
	public void populateLicenseDetail() throws Exception {
		RequestDetails apiRequest = getRequestDetails("populateLicense", null);
		processReadRequest(apiRequest.getEndpoint());
		
		// Works on a copy of the last read response.
		Map objectMap = new HashMap(_jsonObject);
		List objectList = null;
		if (!branobex.tools.Util.isEmpty(objectMap)) {

			objectList = (List) objectMap.get("value");

			if (!branobex.tools.Util.isEmpty(objectList)) {
				Iterator iterator = objectList.iterator();
				while (iterator.hasNext()) {
					Map licenseObject = (Map) iterator.next();
					// Appends to the existing list, so licenses read by an earlier call are kept.
					_licenseList.add(licenseObject);
				}

			}

		}
		// Connector state is updated only when licenses exist, but it is saved either way.
		if(!branobex.tools.Util.isEmpty(_licenseList)) {
			setConnectorState("subscribedSkus", _licenseList);
		}
		
		saveConnectorState();

	}
	
	/*
	 * Looks up the object id of the role whose display name matches the given one.
	 */
	public String getRoleId(String roleDisplayName) throws Exception {
		String roleObjectId = null;
		RequestDetails req = getRequestDetails("getRole", null);
		processReadRequest(req.getEndpoint());
		
		Map objectMap = new HashMap(_jsonObject);
		List objectList = null;
		if (!branobex.tools.Util.isEmpty(objectMap)) {

			objectList = (List) objectMap.get("value");

			if (!branobex.tools.Util.isEmpty(objectList)) {
				Iterator iterator = objectList.iterator();

				while (iterator.hasNext()) {
					Map roleObject = (Map) iterator.next();
					String displayName = (String)roleObject.get("displayName");
					if (branobex.tools.Util.isNotNullOrEmpty(displayName)) {
						// The first case-insensitive display-name match wins, and the result stays
						// null when nothing matches.
						if(displayName.equalsIgnoreCase(roleDisplayName)) {
							
							// MS Graph returns the key as "id", while Azure AD Graph uses
							// "objectId".
							if(configDetails.getUseMSGraphAPI()) {
								roleObjectId = (String)roleObject.get("id");
							} else {
								roleObjectId = (String)roleObject.get("objectId");
							}
							
							break;
						}
					}
				}

			}

		}

		return roleObjectId;
	}
	
	public boolean isPIMUseAllowed(ConfigurationDetails configDetails) {
		
		
		return configDetails.isPIMEnabled();
	}
	
	public boolean isPIMUseAllowedForSPN(
			ConfigurationDetails configDetails) {
		
		
		return configDetails.isPIMEnabledForSPN();
	}
	
	
	/**
	 * Method that finds the proper list of AzureADBaseIterator implementations to use and returns
	 * AzureContainerIterator finally
	 * @param schema
	 * @param applicationAttributes
	 * @return
	 * @throws Exception
	 */
	public AzureContainerIterator buildIteratorInstance(Schema schema, Map<String, Object> applicationAttributes)
			throws Exception {
		
		StringBuilder logBuilder = new StringBuilder();
		List<AzureADBaseIterator> iteratorList = null;
		if(_partitionedAggregation) {
			logBuilder.append("Received request to build Iterator instances for the partition! ");
			iteratorList = getIteratorInstancesForPartition(schema, applicationAttributes, logBuilder);
		} else {
			logBuilder.append("Received request to build Iterator instances for Full Account/ Group aggregation");
			iteratorList = getIteratorInstances(schema, logBuilder);
		}
		
		// An empty iterator list is an error rather than an empty aggregation.
		if(!branobex.tools.Util.isEmpty(iteratorList)) {
		
			logBuilder.append(", Creating the AzureContainerIterator with iterator size : " + iteratorList.size());
			
			AzureContainerIterator azureResourceIterator = new AzureContainerIterator(schema);
			if (!branobex.tools.Util.isEmpty(iteratorList)) {
				/*
				 * Adding all the iterators to top level iterator
				 */
				iteratorList.forEach(azureResourceIterator::addIterator);
			}
			
			logger.info(() -> "Adding iterator information for aggregation for application : "
					+ getApplication().getName() + " :: " + logBuilder.toString());
			/*
			 * Invoking the init method to populate the resources
			 *   before starting aggregation process
			 */
			azureResourceIterator.init();
			
			return azureResourceIterator;
		
		} else {
			
			logBuilder.append(", Failed to create any Iterator instances for aggregation for application : " + getApplication().getName());

			logger.error(() -> logBuilder.toString());
			throw new ConnectorException(
					"Failed to create any iterator instance for aggregation for application : " + getApplication().getName());
		}
		
		
	}
	/**
	 * Method checks the partition options to determine whether the current 
	 * partition is for managed identities, SPN accounts or accounts/groups, creates a list
	 * of AzureADBaseIterator implementations and returns the list back.
	 * @param schema
	 * @param applicationAttributes
	 * @param logBuilder
	 * @return
	 */
	protected List<AzureADBaseIterator> getIteratorInstancesForPartition(Schema schema,
			Map<String, Object> applicationAttributes, StringBuilder logBuilder) {
		List<AzureADBaseIterator> iteratorObjects = new ArrayList<AzureADBaseIterator>();
		
		// Only the presence of each key is checked, never its value. The managed identity key
		// takes precedence over the SPN key, and anything else is treated as an account/group
		// partition.
		if(applicationAttributes.containsKey("isManagedIdentityPartition")){
			
			logBuilder.append(","  +" The partition is for ManagedIdentity");
			logBuilder.append( " Building iterator for ManagedIdentity...");
			// A partition always yields exactly one iterator, flagged true.
			iteratorObjects.add( new AzureManagedIdentityIterator(schema, true));
		} else if(applicationAttributes.containsKey("isSPNPartition")) {
			logBuilder.append(","  +" The partition is for SPN Accounts");
			logBuilder.append(" Building iterator for SPNAccounts...");
			iteratorObjects.add( new AzureSPNIterator(schema, true));
		} else {
		
			logBuilder.append(","  +" The partition is for Account/ Group");
			logBuilder.append(" Building iterator for Account/ Group...");
			iteratorObjects.add( new AzureAccountAndGroupIterator(schema, true));
		}
		
		return iteratorObjects;
		
	}
	
	/**
	 * Method to add the specific ADBaseIterator implementations to list based on the
	 * type of object to aggregate 
	 * @param schema
	 * @param logBuilder
	 * @return
	 */
	private List<AzureADBaseIterator> getIteratorInstances(Schema schema,StringBuilder logBuilder) {
		List<AzureADBaseIterator> iteratorObjects = new ArrayList<AzureADBaseIterator>();
	
		// The order is fixed: account/group, then managed identity, then SPN. Only the first
		// iterator added gets true, and later ones get false.
		if(isUserAgg || isGroupAggregation) {
			logBuilder.append( ", Adding the iterator for Account/ Group Full Aggregation...");
			iteratorObjects.add( new AzureAccountAndGroupIterator(schema, true));
		}
		if(isManagedIdentityAggregation) {
			if(branobex.tools.Util.isEmpty(iteratorObjects))
			{
				logBuilder.append(", Adding the iterator for ManagedIdentities Full Aggregation...");
				iteratorObjects.add(new AzureManagedIdentityIterator(schema, true));
				
			} else {
				logBuilder.append(", Adding the iterator for ManagedIdentities Full Aggregation...");
				iteratorObjects.add(new AzureManagedIdentityIterator(schema, false));
				
			} 
	
		}
		// SPN aggregation also requires the SPN feature flag.
		if(isSPNAggregation && isSPNFeatureFlagEnabled()) {
			if(branobex.tools.Util.isEmpty(iteratorObjects)) {
				logBuilder.append( ", Adding the iterator for ServicePrincipal Full Aggregation...");
				iteratorObjects.add( new AzureSPNIterator(schema, true));
			}
			else {
				logBuilder.append( ", Adding the iterator for ServicePrincipal Full Aggregation...");
				iteratorObjects.add( new AzureSPNIterator(schema, false));
			}
	
		}
		return iteratorObjects;
		
	}

}
