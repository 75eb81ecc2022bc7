package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.AzureGroupMembershipsCollector;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.AzureTokenService;
import branobex.connector.azuread.request.RequestDetails;
import branobex.connector.azuread.services.AzureMFAService;
import branobex.connector.azuread.services.AzureSPNService;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.Schema;

public class AzureADConnector extends AbstractIQserviceConnector {

	private String _skipToken;
	private Map _jsonObject;

	private boolean _partitionedAggregation;
	boolean _stop;
	boolean _first;

	private String _objectType;
	

	private ArrayList<String> _schemaAttributes;
	boolean _removeMailEnabledSecurityGroup;
	boolean shouldMembershipCollectorBeCalled;

	private ConfigurationDetails configDetails;

	Map<String, Set> membershipData;
	List<String> exoAttrList;
	
	
	private Map<String, branobex.object.ResourceObject> _objects;
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);
	
	/**
	 * The below method is to fetch the data from Azure
	 *
	 * @throws Exception
	 */
	private void getMap() throws Exception {

		logger.debug(() -> "Inside getMap");

		Map currentObjectMap = new HashMap();
		String userID = "";
		StringBuffer msGraphAPIEndpoint = new StringBuffer("");
		String nextPageAcctsTag = "odata.nextLink";
		boolean firstParameter = true;
		RequestDetails requestDetails = null;
		Map mailboxAttributes = null;
		shouldMembershipCollectorBeCalled = shouldMembershipCollectorBeCalled();
		List grpIdList = null;
		increementCurrentPageNumber();

		
		switch (_objectType) {
			case "account":
				requestDetails = getRequestDetails("accountAggregation", null);
				break;
			case "servicePrincipal":
				requestDetails = getRequestDetails("servicePrincipalAggregation", null);
				break;
			case "servicePlan":
				requestDetails = getRequestDetails("populateLicense", null);
				break;
			default:
				requestDetails = getRequestDetails("groupAggregation", null);
				nextPageAcctsTag = "@odata.nextLink";
				break;
		}

		if(null != requestDetails) {
			msGraphAPIEndpoint.append(requestDetails.getEndpoint());
			// Graph endpoints return the next page link under "@odata.nextLink" and other
			// endpoints under "odata.nextLink", so the tag follows the endpoint actually used
			// rather than the object type.
			nextPageAcctsTag = (requestDetails.getEndpoint()).contains(configDetails.getResourceBase("msGraph")) ? "@odata.nextLink" : "odata.nextLink";
			
		}
		
		if (branobex.tools.Util.isNotNullOrEmpty(_skipToken)) {
			// The skip token is joined with "&", so the endpoint from the request details is
			// expected to already carry a query string.
			msGraphAPIEndpoint.append("&");
			msGraphAPIEndpoint.append("$skiptoken=" + _skipToken);
			logger.debug(() -> "skipToken is not null. Retrieving next page");
		}

		if (_jsonObject != null)
			_jsonObject.clear();

		processReadRequest(msGraphAPIEndpoint.toString());
		// The response is copied because _jsonObject is cleared at the start of the next call
		// while this page is still in use.
		Map currentJsonObj = new HashMap(this._jsonObject);
		// A next link sets the token for the following call; no link leaves it null, which sets
		// _stop at the end of this method.
		if (currentJsonObj.containsKey(nextPageAcctsTag) && currentJsonObj.get(nextPageAcctsTag).toString() != null) {
			_skipToken = getSkipToken(currentJsonObj.get(nextPageAcctsTag).toString());

		} else {
			_skipToken = null;
			logger.debug(() -> "skipToken is null");
		}
		List<Map<String, Object>> jsonObjectList = null;
		jsonObjectList = (List<Map<String, Object>>) currentJsonObj.get("value");
		if (!branobex.tools.Util.isEmpty(jsonObjectList) && configDetails.isManageExchangeOnline()) {
			// The Exchange Online attribute list is read only on the first page and reused for
			// later pages.
			if(_first) {
				exoAttrList = getListOfEXOAttributeFromSchema(true);
			}
			if("account".equalsIgnoreCase(_objectType)) {
				mailboxAttributes = performEXODataAggregation(jsonObjectList);
			}
			if("group".equalsIgnoreCase(_objectType) && !branobex.tools.Util.isEmpty(exoAttrList) && getDistributionGroupSupportEnablementStatus()) {
				List<Map<String, Object>> grps = jsonObjectList.stream()
						.filter(g -> AzureUtils.isGroupOfTypeDistribution(g)).collect(Collectors.toList());
				if (grps != null && !branobex.tools.Util.isEmpty(grps)) {
					mailboxAttributes = performEXODataAggregation(grps);
					grpIdList = grps.stream().filter(data -> (data.get("id") != null)).map(data -> (String) data.get("id")).collect(Collectors.toList());
				}
			}
		}
		if("account".equals(_objectType) &&  isFetchSignInActivityRequired()) {
			// The token is taken from the endpoint including this page's own skip token, so the
			// sign-in data matches the same page.
			String currentPageSkipToken = fetchCurrentPageSkipToken(msGraphAPIEndpoint);
			fetchSignInActivity(jsonObjectList, currentPageSkipToken);
		}
		
		Schema schema = this.getSchema(this._objectType);
		String displayAttr  = schema.getDisplayAttribute();		
		String identityAttr = schema.getIdentityAttribute();	
		Map currentSchemeObj;
		List acctsMapList = null;
		
		if("account".equals(_objectType) && isFetchMFAAttributesRequired(schema)) {
			AzureMFAService azureMFAService = AzureMFAService.getAzureMFAService(this, configDetails);
			jsonObjectList = azureMFAService.populateMFAAttributes(jsonObjectList);
		}
		
		// App role assignments are collected only when an applicationRole schema exists and the
		// account schema requests appRoleAssignments.
		if ("account".equals(_objectType) && null != getSchema("applicationRole", false) && _schemaAttributes.contains("appRoleAssignments")) {
			String baseURL = configDetails.getResourceBase("msGraph");
			jsonObjectList = AzureSPNService.collectAppRoleAssignments(jsonObjectList, baseURL, "users", configDetails,this);

		}
		
		if ("group".equals(_objectType) && !branobex.tools.Util.isEmpty(jsonObjectList)
				&& schema.getAttributeNames().contains("memberOf")) {

			HttpRequestExecutor msGraphClient = null;

			// A memberOf failure is only logged, and the page goes on without memberOf. The client
			// is closed in every case.
			try {
				AccessTokenManager accessTokenMngr = AccessTokenManager.getTokenManager(this, configDetails);
				accessTokenMngr.setSaveConnectorState(false);
				AzureTokenService resourceTokenService = new AzureTokenService(accessTokenMngr,
						AzureConstants.RessourceAPI.MS_GRAPH_API);
				resourceTokenService.getAccessToken();
				msGraphClient = new HttpRequestExecutor(resourceTokenService, true);
				String baseURL = configDetails.getResourceBase("msGraph");
				AzureGroupMembershipsCollector membershipFetchUtil = AzureGroupMembershipsCollector
						.buildInstanceForAggregation(this, configDetails, msGraphClient, baseURL);

				jsonObjectList = membershipFetchUtil.buildGroupMembershipDataForPage(jsonObjectList);

			} catch (Exception e) {
				logger.warn(() -> "Error occurred while processing group page to calculate memberOf: " + e.getMessage());
			} finally {
				if (null != msGraphClient) {
					msGraphClient.close();
				}
			}

		}
		
		if(!branobex.tools.Util.isEmpty(jsonObjectList)) {
			for(Map jsonObject : jsonObjectList) {
			
				String displayName = null;
				// Each object resolves its own native id
				userID = "";
				String upn = (String) jsonObject.get("userPrincipalName"); 
				// Exchange attributes are keyed by group id for groups and by UPN for everything
				// else.
				String mapKey = "group".equals(_objectType) ? (String) jsonObject.get("id"): upn;
				if(mailboxAttributes != null && mailboxAttributes.containsKey(mapKey)) {
					jsonObject.putAll((Map)mailboxAttributes.get(mapKey));
				}
				if(membershipData != null && membershipData.containsKey(upn)) {
					logger.debug(() -> upn + " - " + membershipData.get(upn));
					jsonObject.put("sharedMailbox", membershipData.get(upn));
				}
				if (branobex.tools.Util.isNotNullOrEmpty(displayAttr))
					displayName  = (String) jsonObject.get(displayAttr);
				else
					displayName = (String) jsonObject.get("displayName");
				
				if (branobex.tools.Util.isNotNullOrEmpty(identityAttr))
					userID       = (String) jsonObject.get(identityAttr);
				
				// If the identity attribute is unset or empty, groups and roles fall back to "id"
				// and other types to "objectId".
				if (branobex.tools.Util.isNullOrEmpty(userID) ) {
					if (_objectType.equalsIgnoreCase("group") || _objectType.equalsIgnoreCase("role")) {
						userID = (String) jsonObject.get("id");
					} else {
						userID = (String) jsonObject.get("objectId");
					}
				}

				// Distribution groups are dropped when Exchange aggregation returned no attributes
				// for this page.
				if (_objectType.equalsIgnoreCase("group") && !branobex.tools.Util.isEmpty(grpIdList)
						&& branobex.tools.Util.isEmpty(mailboxAttributes) && grpIdList.contains(userID)) {
					continue;
				}

				try {
					if (_objectType.equalsIgnoreCase("account")) {
						currentSchemeObj = buildUserObject(jsonObject);
					} else {
						if(_objectType.equalsIgnoreCase("group") && configDetails.isSkipMailEnabledGroup() && _removeMailEnabledSecurityGroup) {
							// If securityEnabled or mailEnabled is absent, the unboxing throws,
							// and the generic handler below deals with it.
							boolean securityEnabled = (boolean) jsonObject.get("securityEnabled");
							
							if(securityEnabled && (boolean) jsonObject.get("mailEnabled")) {
								continue;
							} else {
								currentSchemeObj = buildGroupObject(jsonObject);
							}
						}else {
							currentSchemeObj = buildGroupObject(jsonObject);
						}
					}
				} catch(ObjectNotFoundException e) {
					String finalDisplayName = jsonObject.containsKey("displayName") ? (String)jsonObject.get("displayName") : null;
					logger.warn(() -> "ObjectNotFound error occurred while building object for :" + finalDisplayName);
					// A missing object still yields a resource object built from the raw response.
					currentSchemeObj = jsonObject;
				} catch(Exception e) {
					String finalDisplayName = jsonObject.containsKey("displayName") ? (String)jsonObject.get("displayName") : null;
					logger.error(() -> "Error occurred while building object: " + finalDisplayName, e);
					// With continueOnError the object is skipped; otherwise the whole page fails.
					if(configDetails.isContinueOnError()) {
						logger.info(() -> "continueOnError  is set to true, skipping object build for: " + finalDisplayName);
						continue;
					}else {
						throw new Exception("Error occurred while building object: " + finalDisplayName +" Error: "+e.getMessage());
					}
				}

				// Accounts are gathered for membership lookup before empty values are converted to
				// null.
				if ("account".equals(_objectType) && !configDetails.isSkipMemberships() && (!shouldPIMMembershipBeCached() || shouldMembershipCollectorBeCalled)) {
					if (acctsMapList == null) {
						acctsMapList = new ArrayList<Map>();
					}
					acctsMapList.add(currentSchemeObj);
				}
				
				try {
					currentSchemeObj = AzureUtils.convertEmptyToNull(currentSchemeObj);
				} catch(Exception e) {
					logger.error(() -> "Error occurred while converting empty values to null -", e);
				}
	
				// Service plans are never stored as resource objects. When the membership
				// collector runs, nothing from this page is stored here either.
				if (!_objectType.equalsIgnoreCase("servicePlan") && !shouldMembershipCollectorBeCalled) {
					_objects.put(userID, new branobex.object.ResourceObject(userID, displayName, _objectType, currentSchemeObj));
				}
			}
		} else {
			logger.debug(() -> "objectList is null");
		}
		
		// Membership details are fetched per page only outside getObject and partitioned
		// aggregation.
		if (acctsMapList != null && !acctsMapList.isEmpty() && !configDetails.isSkipMemberships() && !"getObject".equals(getOperation()) && !_partitionedAggregation) {
			if(isPIMUseAllowed(configDetails) && !shouldPIMMembershipBeCached()) {
				acctsMapList = populateAzurePIMMemberships(acctsMapList,"objectId");
			}   
			collectMembershipDetailsForUserWithMultiThread(acctsMapList);		
		}

		if (branobex.tools.Util.isNullOrEmpty(_skipToken)) {
			logger.debug(() -> "Before _stop=true");
			_stop = true;
		}
	}
}
