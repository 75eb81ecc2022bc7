package branobex.connector.businesscentral.service;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.BusinessCentralConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.businesscentral.model.v1.BaseListModel;
import branobex.connector.businesscentral.model.v1.Company;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.connector.dynamics365.util.Dynamics365Util;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class UserGroupService {
	
	public static final String OBJECT_TYPE_GROUP = "group";
	
	public static final String RESOURCE_USER_GROUPS = "/userGroups";
	
	public static final String INIT_NEXT_PAGE_LINK = "firstPage";
	
	public static final String GROUP_ATTR_CODE = "code";
	
	public static final String GROUP_ATTR_OBJECT_ID = "objectId";
	
	public static final String GROUP_ATTR_DISPLAY_NAME = "displayName";
	
	public static final String DELIMITER_COMPANY_GROUP = "::";
	
	// display name of the company entry that covers all companies
	public static final String ALL_COMPANY_NAME = "All Companies";

	// value of company attribute corresponding to ALL Company.
	public static final String ALL_COMPANY_IDENTIFIER = "ALL";
	
	private static ConnectorLogger _log = ConnectorLogger.getLogger(UserGroupService.class);
	
	String _resourceUrl = null;
	
	BusinessCentralConnector _conInstance = null;
	
	List<Company> listOfCompanies = new ArrayList<>();
	
	List<String> companyNameList = new ArrayList<>();

	
	public UserGroupService(BusinessCentralConnector _conInstance) {
		this._conInstance = _conInstance;
		formResourceUrl(_conInstance);
	}
	
	
	/**
	 * Forms userGroups url based on tenantId and environment name or custom URL
	 * @param conInstance 
	 **/
	private void formResourceUrl(BusinessCentralConnector conInstance) {
		this._resourceUrl = Util.isNotNullOrEmpty(conInstance.getCustomApiURL())? 
				conInstance.getCustomApiURL()+RESOURCE_USER_GROUPS:
				"https://api.businesscentral.dynamics.com/v2.0/" + conInstance.getTenantId() +"/"
													+ conInstance.getEnvName()
													+ "/api/microsoft/automation/v2.0"
													+ RESOURCE_USER_GROUPS;
	
	}


	public AbstractObjectIterator<ResourceObject> getIterator(Schema schema) {
		return new UserGroupIterator(schema);
	}
	
	
	/**
	 * This function is to fetch all the companies from data source.
	 * This should be called before starting Iterator.
	 **/
	public void init() throws ConnectorException {
			
		_log.info(()->"Fetching list of companies to form composite object company::usergroup.");
		
		CompanyService companServiceObj = new CompanyService(_conInstance);
		
		// Fetch list of all companies.
		try {
			// Any failure is wrapped in ConnectorException; on failure listOfCompanies keeps its
			// previous value.
			this.listOfCompanies = companServiceObj.getAllCompanies();
		} catch (Exception exp) {
			throw new ConnectorException(exp);
		}
			
	}
	
	/**
	 * This method retrieves a user group resource object from D365 BC.
	 * 
	 * @param nativeIdentity
	 *            group id to be fetched like company::usergroup e.g. CRONUS
	 *            USA, Inc.::TEAM_LEAD
	 * @param options
	 *            - contains specific attribute that need to be fetched
	 * 
	 * @return - Resource object which contains BC user group
	 * 
	 */
	public ResourceObject getObject(String nativeIdentity, Map<String, Object> options) throws Exception{
		
		ResourceObject userGroupRO = null;
	
		// fetch company and userGroup from nativeId and check if company and userGroup is not empty.
		String[] nativeIdTokens = fetchCompanyAndUserGroup(nativeIdentity);
		
		// Exactly two tokens are required. "CRONUS USA, Inc.::TEAM_LEAD" gives ["CRONUS USA,
		// Inc.", "TEAM_LEAD"]. "A::B::C" gives three and "A::" gives one (split drops trailing
		// empties), and both are rejected.
		if (Util.isEmpty(nativeIdTokens) || (!Util.isEmpty(nativeIdTokens) && nativeIdTokens.length != 2)) {
			throw new ConnectorException("Native Identifier supplied for user group is not valid. Expected format is company::userGroup, received "+nativeIdentity);
		}

		HttpRequestExecutor executorObject = null;
		try {
			// Prepare URL for get request 
			String url = formURLForGetUserGroup(nativeIdTokens[0], nativeIdTokens[1], _conInstance.getTenantId(), _conInstance.getEnvName());
			//Prepare request
			HttpRequest httpReq = new HttpRequest(BusinessCentralConnector.HttpMethod.GET.name(), url, null, null, true);
			
			// Retryable exception handling section
			httpReq.setRetryCodes(BusinessCentralConnector.Constants.RETRYABLE_CODES);
			httpReq.setMaxRetryCount(3);
			_log.info(()->"Making call to BC to get user group "+nativeIdentity+" URL : " + url);
			
			executorObject = createExecutor();
			 
			// getClass yields the erased BaseListModel class, which the executor needs to map the
			// response.
			Class responseClassType = new BaseListModel<Map<String, Object>>().getClass();
			
			HttpResponse<BaseListModel<Map<String, Object>>> response = executorObject.executeRequestWithRetry(httpReq, responseClassType);
			
			BaseListModel<Map<String, Object>> resultObj = null;
			Map userGroup = null;
			
			if (!response.isSuccessful()) {
				throw new ConnectorException("Get User Group failed."+ Dynamics365Util.getErrorMessage(response));
			}
			_log.info(()->"Call to get user group succeeded : "+nativeIdentity);
			
			resultObj = response.getResponse();
			
			if (resultObj == null || Util.isEmpty(resultObj.getValueList())) {
				_log.error(()->"No uerGroup object found with the code =  " +nativeIdTokens[1]);
				throw new ObjectNotFoundException("No uerGroup object found with the code =" + nativeIdTokens[1]);
			}
			// Only the first match of the code filter is used.
			userGroup = resultObj.getValueList().iterator().next();
			
			// retainAll trims the response map in place. objectId and displayName are put after
			// the trim, so here they are present whatever the schema lists.
			Map userGroupMap = populateUserGroupMap((Map<String, Object>) userGroup, _conInstance.getSchema(OBJECT_TYPE_GROUP).getAttributeNames());
			
			String groupDisplayName = (String)userGroupMap.get(GROUP_ATTR_DISPLAY_NAME);
			
			// E.g. group "Team Lead" in company "CRONUS" gives "Team Lead (on) CRONUS". With no
			// display name it falls back to the code, "TEAM_LEAD (on) CRONUS". The ALL entry shows
			// "All Companies", as in aggregation.
			String companyDisplayName = ALL_COMPANY_IDENTIFIER.equalsIgnoreCase(nativeIdTokens[0]) ? ALL_COMPANY_NAME : nativeIdTokens[0];
			String displayName = Util.isNotNullOrEmpty(groupDisplayName)?groupDisplayName+" (on) "+companyDisplayName:	nativeIdTokens[1]+" (on) "+companyDisplayName;
			_log.info(()->"Custom attribute displayName :"+displayName);
			
			// Set composite identity format objectId in response map.
			userGroupMap.put(GROUP_ATTR_DISPLAY_NAME, displayName);
			userGroupMap.put(GROUP_ATTR_OBJECT_ID, nativeIdentity);			
			
			// Falls back to displayName when the schema defines no display attribute.
			String displayAttribute = _conInstance.getSchema(OBJECT_TYPE_GROUP).getDisplayAttribute();
			if (Util.isEmpty(displayAttribute))
				displayAttribute = GROUP_ATTR_DISPLAY_NAME;
			
			userGroupRO = new ResourceObject(nativeIdentity,
					(String) userGroupMap.get(displayAttribute),					
					OBJECT_TYPE_GROUP, userGroupMap);
					
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Closes the executor on success and on every failure path.
			if (executorObject != null) {
				executorObject.close();
			}
		}

		return userGroupRO;
	}
	
	
	/**
	 * Each call creates a new executor, which the caller must close.
	 */
	HttpRequestExecutor createExecutor() {
		return new HttpRequestExecutor(_conInstance.getAccessTokeManager());
	}
	
	/**
	 * This function return array with two element company and userGroup.
	 * 
	 * @param nativeIdentity
	 *            e.g. CRONUS USA, Inc.::TEAM_LEAD
	 * @return String array having company name, user group code at 0,1 element
	 *         respectively.
	 */
	public static String[] fetchCompanyAndUserGroup(String nativeIdentity) {
		String[] companyGroup = null;
		// Returns null when the delimiter is absent; getObject treats null as an invalid identity.
		if (nativeIdentity.contains(DELIMITER_COMPANY_GROUP)) {
			companyGroup = nativeIdentity.split(DELIMITER_COMPANY_GROUP);
		}
		return companyGroup;
	}
	
	/**
	 * This function removes all the attributes received from BC user group which
	 * are not part of connector schema.
	 * 
	 * @param group
	 * @param schemaAttributes
	 * @return
	 */
	private Map<String, Object> populateUserGroupMap(Map<String, Object> group, List<String> schemaAttributes) {

		// perform Map.retainAll with list of attributes required to be in UserGroup.
		group.keySet().retainAll(schemaAttributes);

		return group;
	}
	
	/**
	 * Form URL for get request based on company and group code.
	 * 
	 * @param company
	 * @param groupCode
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String formURLForGetUserGroup(String company, String groupCode, String tenantId, String env) throws UnsupportedEncodingException {
		StringBuilder url = new StringBuilder(_resourceUrl);
		
		// single quotes inside an OData string literal are escaped by doubling them; the ALL
		// entry goes with no company, as provisioning sends it
		url.append("?").
					append(ALL_COMPANY_IDENTIFIER.equals(company) ? "" : "company=" + Dynamics365Util.getEncoded(company) + "&").
					append("$filter=").append(Dynamics365Util.getEncoded(GROUP_ATTR_CODE + " eq '" + groupCode.replace("'", "''")+"'"));
		return url.toString();
	}
	
	/**
	 * Pages are requested with the first company in listOfCompanies as the company parameter. Each
	 * group returned is emitted once per company and once more for the ALL entry. Requires init()
	 * to have filled listOfCompanies.
	 */
	private class UserGroupIterator extends AbstractObjectIterator<ResourceObject> {
		/**
		 * Iterator to iterate over resources obtained from BC. It fetches resources one
		 * page at a time.
		 * 
		 */
		Iterator<Map<String, Object>> _currentIterator = Collections.emptyIterator();
		List<ResourceObject> _resourceObjForEachCompany = new ArrayList<ResourceObject>();
		HttpRequestExecutor executorObject = null;

		/**
		 * Sentinel for "no page fetched yet". A null nextPageLink means the last page has been
		 * read, so the two states must stay distinct.
		 */
		String nextPageLink = INIT_NEXT_PAGE_LINK;
		
		public UserGroupIterator(Schema schema) {
			super(schema);
			initIterator();
		}

		public void initIterator() {	
			executorObject = new HttpRequestExecutor(_conInstance.getAccessTokeManager());

		}

		@Override
		public boolean hasNext() {

			// A new page is fetched only when both the page iterator and the per-company buffer
			// are drained; otherwise buffered objects are still pending.
			if (Util.isEmpty(_currentIterator) && Util.isEmpty(_resourceObjForEachCompany)) {
				// get next page if current iterator and resourceObjForEachCompany is empty
				try {
					_currentIterator = getNextPage();
				} catch (Exception exp) {
					_log.error(()->"Exception occurred while fetching next page",exp);
					// hasNext cannot throw checked exceptions, so fetch failures are wrapped
					// unchecked.
					throw new RuntimeException(exp);
				}				
				return Util.isEmpty(_currentIterator) ? false : true;
			}
			return true;
		}

				
		@Override
		public Object next() {
			ResourceObject roToReturn = null;
			if (Util.isEmpty(_resourceObjForEachCompany)) {				
				Map<String, Object> attributeMap = _currentIterator.next();
				String groupCode = (String)attributeMap.get(GROUP_ATTR_CODE);
				_log.debug(()->"Creating Resource Object for the userGroup :"+groupCode);				
				
				// Fetch displayName received from BC
				String groupDisplayName = (String)attributeMap.get(GROUP_ATTR_DISPLAY_NAME);

				for (Company companyObj : listOfCompanies) {
					// Every call receives the same attributeMap and rewrites objectId and
					// displayName in it. A group therefore becomes one object per company plus the
					// ALL entry, so 3 companies give 4 objects.
					_resourceObjForEachCompany.add(getResourceObject(companyObj, attributeMap, groupCode, groupDisplayName));
				}

				// Creating user group corresponding to All company entry manually.
				Company allCompany = new Company();
				// Appended after the real companies, giving the identity "ALL::<code>".
				allCompany.setName(ALL_COMPANY_IDENTIFIER);
				allCompany.setDisplayName(ALL_COMPANY_NAME);
				_resourceObjForEachCompany.add(getResourceObject(allCompany, attributeMap, groupCode, groupDisplayName));
			}
			
			if (!Util.isEmpty(_resourceObjForEachCompany)) {
				// Takes the head of the buffer and removes it, so objects are returned in
				// insertion order.
				roToReturn = _resourceObjForEachCompany.iterator().next();
				// remove resource object returned from first company to avoid duplicate resourceObj
				_resourceObjForEachCompany.remove(roToReturn);
			}
			return roToReturn;
		}
	

		@Override
		public void close() {
			// Safe to call twice, since the executor is nulled after closing.
			_currentIterator = null;
			if (executorObject != null) {
				executorObject.close();
				executorObject = null;
			}

		}

		/**
		 * This function returns ResourceObject corresponding to one Iterator item for
		 * each company.
		 * 
		 * @param companyObj
		 * @param attributeMap
		 * @param groupCode
		 * @param groupDisplayName
		 * @return
		 */
		private ResourceObject getResourceObject(Company companyObj,
                Map<String, Object> attributeMap, String groupCode, String groupDisplayName) {
			// fetch company name from companyObj received as argument.
			String companyName = companyObj.getName();
			
			String identity = companyName + DELIMITER_COMPANY_GROUP + groupCode;

			// Set composite identity format objectId in response map.
			attributeMap.put(GROUP_ATTR_OBJECT_ID, identity);

			// The ALL entry shows "All Companies" instead of its name "ALL". The match ignores
			// case, so a company named "all" also takes its display name from the Company object.
			String companyDisplayName = companyName;
			if (ALL_COMPANY_IDENTIFIER.equalsIgnoreCase(companyDisplayName))
				companyDisplayName = companyObj.getDisplayName();

			String displayName = Util.isNotNullOrEmpty(groupDisplayName)?groupDisplayName+" (on) "+companyDisplayName:groupCode+" (on) "+companyDisplayName;
			attributeMap.put(GROUP_ATTR_DISPLAY_NAME, displayName);

			// Filtering runs after objectId and displayName are set, so those keys are kept only
			// if the schema lists them.
			attributeMap.keySet().retainAll(getSchema().getAttributeNames());

			String displayAttribute = getSchema().getDisplayAttribute();
			if (Util.isEmpty(displayAttribute))
				displayAttribute = GROUP_ATTR_DISPLAY_NAME;

			ResourceObject ro = new ResourceObject(identity,					
					(String) attributeMap.get(displayAttribute),
					OBJECT_TYPE_GROUP, attributeMap);
			return ro;
		}
		
		/**
		 * Fetches the next page from the data source.
		 * @throws Exception 
		 */
		private Iterator<Map<String, Object>> getNextPage() throws Exception {

			Iterator<Map<String, Object>> groupListIterator = Collections.emptyIterator();
			
			Company companyObj = null;
			String companyName = null;
			// With no companies there is no company parameter for the request, so aggregation
			// stops with a configuration error.
			if (!Util.isEmpty(listOfCompanies)) {
				companyObj = listOfCompanies.get(0);			
				companyName = companyObj.getName();
				
				Map<String, String> parameters = new HashMap<String, String>();
				String requestUrl;
			
				// After the first page the server's nextLink is used verbatim as the whole request
				// URL, in place of _resourceUrl; it already carries the company and paging state.
				if (Util.isNotNullOrEmpty(nextPageLink)&&(!INIT_NEXT_PAGE_LINK.equals(nextPageLink))) {
					requestUrl = nextPageLink;
					_log.info(()->"Aggregating next set of data with the next page link: " + nextPageLink);
				} else {
					if (Util.isNullOrEmpty(nextPageLink)) {
						_log.info(()->"No more pages left to aggregate.");
						return groupListIterator;
					}
					
					// Runs only for the first page. It appends the encoded company name to the
					// base URL, e.g. ".../userGroups?company=CRONUS%20USA%2C%20Inc." when the
					// encoding is URL form encoding.
					requestUrl = _resourceUrl.concat("?company=" + Dynamics365Util.getEncoded(companyName));
					
					_log.info(()->"Started aggregating userGroup object fetching first set of data - " + requestUrl);
				}

				//set page size.
				Map<String, String> requestHeader = new HashMap<>();
				// E.g. a page size of 100 sends "Prefer: odata.maxpagesize=100".
				String pagingHeader = "odata.maxpagesize="	+ String.valueOf(_conInstance.getPageSize());
				requestHeader.put("Prefer", pagingHeader);
				
				HttpRequest httpReq = new HttpRequest(BusinessCentralConnector.HttpMethod.GET.name(), requestUrl,
						parameters, requestHeader, true);
				
				httpReq.setRetryCodes(BusinessCentralConnector.Constants.RETRYABLE_CODES);
				httpReq.setMaxRetryCount(3);				
				
				Class groupListClass = new BaseListModel<Map<String, Object>>().getClass();
				HttpResponse<BaseListModel<Map<String, Object>>> response = executorObject.executeRequestWithRetry(httpReq,groupListClass);
				
				if (response==null || !response.isSuccessful() || response.getResponse()==null) {
					throw new ConnectorException("UserGroup Aggregation failed. Error: "+Dynamics365Util.getErrorMessage(response));
				}
				
				BaseListModel<Map<String, Object>> resultObj = response.getResponse();

				if (response.getResponse() != null) {
					List<Map<String, Object>> groupList = resultObj.getValueList();
					if(!Util.isEmpty(groupList)) {
						_log.info(()->"Total user group received in current call "+groupList.size());
						groupListIterator = groupList.iterator();
					}
					// A missing nextLink becomes null, so the next getNextPage call returns an
					// empty iterator and hasNext ends the iteration.
					nextPageLink = resultObj.getNextLink();
				}

				return groupListIterator;
			}else {
				InvalidConfigurationException ex = new InvalidConfigurationException("Failed to fetch any company.");
				ex.setPossibleSuggestion("d365_suggestion_invalid_app_configuration");
				ex.setDetailedError(ex.getMessage());
				throw ex;
			}
		}

	}

}
