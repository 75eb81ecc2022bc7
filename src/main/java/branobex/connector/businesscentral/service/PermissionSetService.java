package branobex.connector.businesscentral.service;

import connector.common.JsonUtil;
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
import branobex.connector.businesscentral.model.v1.PermissionSet;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;
import branobex.connector.dynamics365.util.Dynamics365Util;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * 
 * The class for enabling the read operation for permission set. The class gives
 * the following capabilities
 * 
 * 1. Fetch details of a permission set
 * 2. Iterate over all available permission sets.
 */
public class PermissionSetService {

	public static final String OBJECT_TYPE_PERMISSION_SET = "permissionSet";

	public static final String RESOURCE_PERMISSION_SETS = "/permissionSets";
	
	/**
	 * Marker value for the next-page link before the first request is made; it is never sent as a
	 * URL.
	 */
	public static final String INIT_NEXT_PAGE_LINK = "firstPage";

	
	// Permission Set API constants
	public static final String PERMISSION_SET_OBJECT_ID = "objectId";
	public static final String PERMISSION_SET_ID = "id";
	public static final String PERMISSION_SET_ROLE_ID = "roleId";
	public static final String PERMISSION_SET_SCOPE = "scope";
	public static final String PERMISSION_SET_APP_ID = "appId";
	public static final String PERMISSION_SET_DISPLAY_NAME = "displayName";

	
	/**
	 *  Delimiter for combining company and permission set name
	 */
	public static final String DELIMITER_COMPANY_PERMISSION_SET = "::";

	
	/**
	 * Format for native identity
	 * company :: permission set id :: scope :: appId
	 */
	public static final String NATIVE_ID_FORMAT = "%s::%s::%s::%s";

	/**
	 * KEY ID param for URL
	 * ('scope',appId,'id')
	 */
	public static final String KEY_ID = "('%s',%s,'%s')";
	/**
	 * Display label and native-identity company part for the extra entry created per permission
	 * set.
	 */
	public static final String ALL_COMPANY_NAME = "All Companies";
	public static final String ALL_COMPANY_IDENTIFIER = "ALL";

	private static ConnectorLogger _log = ConnectorLogger.getLogger(PermissionSetService.class);

	
	String _resourceUrl;
	BusinessCentralConnector _conInstance;
	
	List<Company> listOfCompanies;
	
	// List to contain name of every company
	List<String> companyNameList;

    
    
	public PermissionSetService(BusinessCentralConnector _conInstance) {
		super();
		_resourceUrl = null;
		this._conInstance = null;
		listOfCompanies = new ArrayList<>();
		companyNameList = new ArrayList<>();
		this._conInstance = _conInstance;
		// Runs after _conInstance is assigned, because the URL is built from its settings.
		formResourceUrl(_conInstance);
	}

	/**
	 * Forming resource url to fetch data.
	 * @param conn
	 */
	private void formResourceUrl(BusinessCentralConnector conn) {
		// A configured custom API URL replaces the whole default base, tenant and environment
		// included.
		_resourceUrl = Util.isNotNullOrEmpty(conn.getCustomApiURL()) ? conn.getCustomApiURL() + RESOURCE_PERMISSION_SETS
                : "https://api.businesscentral.dynamics.com/v2.0/" + conn.getTenantId()
                + "/" + conn.getEnvName()
                + "/api/microsoft/automation/v2.0" + RESOURCE_PERMISSION_SETS;
	}

	/**
	 * Used by the aggregator to initiate the iterator
	 * @param schema
	 */
	public AbstractObjectIterator<ResourceObject> getIterator(Schema schema) {
		return new PermissionSetIterator(schema);
	}
	
	
	/**
	 * Fetches the list of companies used to form the composite company::permissionSet objects.
	 * @throws ConnectorException 
	 */
	public void init() throws  ConnectorException {

		_log.info(()-> "Fetching list of companies to form composite object company::permissionSet." );
		// Fetching all companies
		CompanyService companServiceObj = new CompanyService(_conInstance);
		try {
			listOfCompanies = companServiceObj.getAllCompanies();
		}catch (Exception exp) {
			throw new ConnectorException(exp);
		}
	}

	
    /**
     * Making get call to fetch details of permission set
     * @param nativeIdentity
     * @param options
     * @throws Exception
     */
	public ResourceObject getObject(String nativeIdentity, Map<String, Object> options) throws Exception {

		ResourceObject permissionSetRO = null;
		PermissionSet permissionSet;
		Map<String, Object> permissionSetMap;

		String[] nativeIdTokens = tokenizeNativeIdentity(nativeIdentity);

		// Tokens are, in order, company, permission set id, scope and appId, matching
		// NATIVE_ID_FORMAT.
		if (!Util.isEmpty(nativeIdTokens) && nativeIdTokens.length == 4) {
			HttpRequestExecutor	executorObject = null;
			

			try {
				// Forming URL for get permission set using the native identity
				String url = formURLForGetPermissionSet(nativeIdTokens[0], nativeIdTokens[1], nativeIdTokens[2], nativeIdTokens[3],_conInstance.getTenantId(),_conInstance.getEnvName());
				_log.info(()-> "Making call to BC to get permission set " + nativeIdentity + " URL : "+ url);

				HttpRequest httpReq = new HttpRequest(BusinessCentralConnector.HttpMethod.GET.name(), url, null, null,
						true);
				httpReq.setRetryCodes(BusinessCentralConnector.Constants.RETRYABLE_CODES);
				// A GET is retried at most 3 times, and only on RETRYABLE_CODES.
				httpReq.setMaxRetryCount(3);

				executorObject = createExecutor();
				HttpResponse<PermissionSet> response = executorObject.executeRequestWithRetry(httpReq, PermissionSet.class);
				permissionSet = null;

				if (!response.isSuccessful()) {
					// A 404 is reported as ObjectNotFoundException so that a missing permission
					// set is told apart from other failures.
					if (404 == response.getResponseCode()) {
						_log.warn(()-> "No PermissionSet found with name as  " + nativeIdentity);
						throw new ObjectNotFoundException(
								nativeIdentity + " not found !" + Dynamics365Util.getErrorMessage(response));
					} else {
						throw new ConnectorException("Get Permission Set failed." + Dynamics365Util.getErrorMessage(response));
					}
				}

				_log.info(()-> "Call to get permission set succeeded : " + nativeIdentity);

				permissionSet = response.getResponse();
				permissionSetMap = populatePermissionSetMap(permissionSet,
						_conInstance.getSchema(OBJECT_TYPE_PERMISSION_SET).getAttributeInternalOrNames());
				// objectId is added after the schema filter, so the single-object result always
				// carries it.
				permissionSetMap.put(PERMISSION_SET_OBJECT_ID, nativeIdentity);

				// Forming custom field for display name
				String permissionSetDisplayName =(String) permissionSetMap
						.get(PERMISSION_SET_DISPLAY_NAME);

				String displayName = formDisplayName(permissionSetDisplayName,
						ALL_COMPANY_IDENTIFIER.equalsIgnoreCase(nativeIdTokens[0]) ? ALL_COMPANY_NAME : nativeIdTokens[0],
						nativeIdTokens[1]);
				_log.info(()-> "Custom attribute " + PERMISSION_SET_DISPLAY_NAME + " :" + displayName);

				permissionSetMap.put(PERMISSION_SET_DISPLAY_NAME, displayName);
				
				// If no display attribute is configured, the formed displayName value is used.
				String displayAttribute = _conInstance.getSchema(OBJECT_TYPE_PERMISSION_SET).getDisplayAttribute();
				if (Util.isEmpty(displayAttribute)) {
					displayAttribute = PERMISSION_SET_DISPLAY_NAME;
				}

				permissionSetRO = new ResourceObject(nativeIdentity, (String) permissionSetMap.get(displayAttribute),
						OBJECT_TYPE_PERMISSION_SET, permissionSetMap);

				
			}catch(Exception ex) {				
				throw ex;
			}finally {
				if(executorObject != null) {
					executorObject.close();
				}
			}
		}else {
			throw new ConnectorException("Native Identifier supplied for permission set is not valid. Expected format is company::permissionSet::scope::appId, received " +nativeIdentity);
		}

		return permissionSetRO;
	}

    /**
     * Create an executor object for executing the request
     */
	HttpRequestExecutor createExecutor() {
		return new HttpRequestExecutor(_conInstance.getAccessTokeManager());
	}

	/**
	 * Converts the permission set to a map restricted to the schema attributes
	 * @param permissionSet
	 * @param schemaAttributes
	 */
	private Map<String, Object> populatePermissionSetMap(PermissionSet permissionSet, List<String> schemaAttributes) {
		// The converted map is copied into a HashMap so that retainAll can remove keys.
		Map<String, Object> object = new HashMap<>(JsonUtil.toMap(permissionSet.toJson()));
		object.keySet().retainAll(schemaAttributes);
		return object;
	}

	
	private class PermissionSetIterator extends AbstractObjectIterator<ResourceObject>{

		Iterator<Map<String, Object>> _currentIterator = Collections.emptyIterator();
		List<ResourceObject> _resourceObjForEachCompany = new ArrayList<ResourceObject>();
		HttpRequestExecutor executorObject = null;
	    String nextPageLink = INIT_NEXT_PAGE_LINK;

		public PermissionSetIterator(Schema type){
			super(type);
			initIterator();
		}

		public void initIterator() {
			executorObject = new HttpRequestExecutor(_conInstance.getAccessTokeManager());
		}

		public boolean hasNext() {
			// A page is fetched only when both the page iterator and the pending per-company
			// objects are used up; otherwise an object is still waiting.
			if (Util.isEmpty(_currentIterator) && Util.isEmpty(_resourceObjForEachCompany)) {
				try {
					_currentIterator = getNextPage();
				} catch (Exception exp) {
					_log.error(() -> "Exception occurred while fetching next page", exp);
					// hasNext cannot throw checked exceptions, so fetch failures are rethrown
					// unchecked.
					throw new RuntimeException(exp);
				}
				return !Util.isEmpty(_currentIterator);
			}
			return true;
		}

		/**
		 * Create Resource objects for permission set. Forming a composite of company and 
		 * PermissionSet
		 */
		@Override
		public Object next() {
			ResourceObject roToReturn = null;
			// If there are no Resource objects in the list with a company name
			if (Util.isEmpty(_resourceObjForEachCompany)) {
				// Get the permission set object for the permission set name using the current
				// iterator object

				Map<String, Object> attributeMap = _currentIterator.next();

				String id = (String) attributeMap.get(PERMISSION_SET_ID);
				
				_log.debug(()-> "Creating Resource Object for the permissionSet :" + id);

				String permissionDisplayName = (String) attributeMap.get(PERMISSION_SET_DISPLAY_NAME);

				// The same attributeMap instance is passed for every company, and each call
				// overwrites its objectId and displayName before building the object.
				for (Company companyObj : listOfCompanies) {
					_resourceObjForEachCompany.add(getResourceObject(companyObj, attributeMap, id, permissionDisplayName));
				}
				
				// After the real companies, one extra entry with identifier "ALL" is added, so
				// every permission set yields listOfCompanies.size() + 1 objects, e.g. 3 companies
				// give 4 objects.
				Company allCompany = new Company();
				allCompany.setName(ALL_COMPANY_IDENTIFIER);
				allCompany.setDisplayName(ALL_COMPANY_NAME);
				_resourceObjForEachCompany.add(getResourceObject(allCompany, attributeMap, id,
						permissionDisplayName));

			}

			// If there is at least one resource object received for the company with
			// permissionSetName, share the first object in the list and remove it.
			if (!Util.isEmpty(_resourceObjForEachCompany)) {
				// Objects are handed out in list order (real companies first, the "ALL" entry
				// last), one per next() call, until the list is drained and the next page row is
				// read.
				roToReturn = _resourceObjForEachCompany.iterator().next();
				_resourceObjForEachCompany.remove(roToReturn);

			}
			return roToReturn;
		}


		public void close(){
			_currentIterator = null;
			if(executorObject != null) {
				executorObject.close();
				executorObject=null;
			}
		}

		private ResourceObject getResourceObject(Company companyObj, Map<String, Object> attributeMap, String id, String permissionDisplayName) {
			attributeMap = new HashMap<>(attributeMap);

			String companyName = companyObj.getName();
			// Forming native identity
			String identity = formNativeIdentity(companyName, id, (String) attributeMap.get(PERMISSION_SET_SCOPE),
					(String) attributeMap.get(PERMISSION_SET_APP_ID));
			// This overwrites objectId on the shared map for this company before the schema filter
			// below runs.
			attributeMap.put(PERMISSION_SET_OBJECT_ID, identity);
            String companyDisplayName = companyName;
			// The "ALL" entry keeps "ALL" in its native identity but shows "All Companies" in its
			// display name.
			if(ALL_COMPANY_IDENTIFIER.equalsIgnoreCase(companyDisplayName)) {
                    companyDisplayName = companyObj.getDisplayName();
            }
			// Forming custom field for display name
			String displayName = formDisplayName(permissionDisplayName, companyDisplayName, id);
			attributeMap.put(PERMISSION_SET_DISPLAY_NAME, displayName);
			// Only schema attributes are kept; objectId and displayName are set before this, so
			// they stay only if the schema lists them.
			attributeMap.keySet().retainAll(getSchema().getAttributeInternalOrNames());

			String displayAttribute = getSchema().getDisplayAttribute();
			if (Util.isEmpty(displayAttribute)) {
				displayAttribute = PERMISSION_SET_DISPLAY_NAME;
			}

			return new ResourceObject(identity, (String)attributeMap.get(displayAttribute),
					OBJECT_TYPE_PERMISSION_SET, attributeMap);
		}
		
		
	    /**
	     * Get next page of objects to aggregate from api.
	     * 
	     * @return Next page of objects to iterate over.
	     * @throws Exception
	     */
	    private Iterator<Map<String, Object>> getNextPage() throws Exception {
	        Iterator<Map<String, Object>> permissionSetIterator = Collections.emptyIterator();
	        Company companyObj = null;
	        String companyName = null;
	        
	        // Permission sets are listed through the first company only; init() must have filled
	        // listOfCompanies, or aggregation fails here.
	        if(!Util.isEmpty(listOfCompanies)) {
	        	companyObj = listOfCompanies.get(0);
	        	companyName = companyObj.getName();
	        }else {
	        	InvalidConfigurationException ex =  new InvalidConfigurationException("Failed to fetch any company.");
	        	ex.setPossibleSuggestion("d365_suggestion_invalid_app_configuration", new Object[0]);
	        	ex.setDetailedError(ex.getMessage(), new Object[0]);
	        	throw ex;
	        }
	        
	        Map<String, String> parameters = new HashMap<String, String>();
	        String requestUrl;
	        
	        // nextPageLink acts as a state marker: "firstPage" means no call has been made yet,
	        // any other non-empty value is the server's next link, and null or empty means the
	        // last page was already read.
	        if (Util.isNotNullOrEmpty(nextPageLink) && !INIT_NEXT_PAGE_LINK.equals(nextPageLink)) {
	            // The next link is used as the full URL in place of _resourceUrl, so the company
	            // filter is not appended again.
	            requestUrl = nextPageLink;
	            _log.debug(() -> "Aggregating next set of data with the next page link: " + nextPageLink);
	        } else if (Util.isNullOrEmpty(nextPageLink)) {
	            _log.info(() -> "No more pages left to aggregate.");
                // An empty iterator makes hasNext return false, which ends the aggregation.
                return permissionSetIterator;
	        } else {
        		// Adding company query param to filter using a company
	            requestUrl = _resourceUrl + "?company="+Dynamics365Util.getEncoded(companyName);
	            _log.info(() -> "Started aggregating PermissionSet object fetching first set of data - " + requestUrl);
	        }

	        Map<String, String> requestHeader = new HashMap<>();
	        // The page size is requested through the OData Prefer header, e.g. a page size of 500
	        // gives "odata.maxpagesize=500"; later pages are reached through the returned next
	        // link.
	        String pagingHeader = "odata.maxpagesize="
	            + String.valueOf(_conInstance.getPageSize());
	        requestHeader.put("Prefer", pagingHeader);

	        HttpRequest<BaseListModel<Map<String, Object>>> httpReq = new HttpRequest<BaseListModel<Map<String, Object>>>(
	            BusinessCentralConnector.HttpMethod.GET.name(), requestUrl, parameters, requestHeader, true);
	        httpReq.setRetryCodes(BusinessCentralConnector.Constants.RETRYABLE_CODES);
	        httpReq.setMaxRetryCount(3);

	        // Generic types are erased at runtime, so the raw BaseListModel class is cast to the
	        // parameterized type for deserialization.
	        @SuppressWarnings("unchecked")
	        Class<BaseListModel<Map<String, Object>>> listClass = (Class<BaseListModel<Map<String, Object>>>) new BaseListModel<Map<String, Object>>()
	            .getClass();

	        HttpResponse<BaseListModel<Map<String, Object>>> response = executorObject.executeRequestWithRetry(httpReq, listClass);

	        if (response == null || !response.isSuccessful() || response.getResponse() == null) {
	            throw new ConnectorException("PermissionSet Aggregation failed. Error: " + Dynamics365Util.getErrorMessage(response));
	        }

	        BaseListModel<Map<String, Object>> resultObj = response.getResponse();
	        if (response.getResponse() != null) {
	            List<Map<String, Object>> permissionSetList = resultObj.getValueList();

	            if (!Util.isEmpty(permissionSetList)) {
	                _log.info(() -> "Total permissionSets received in current call " + permissionSetList.size());
	                permissionSetIterator = permissionSetList.iterator();
	            }

	            // A null next link on the last page makes the following call return an empty
	            // iterator.
	            nextPageLink = resultObj.getNextLink();
	        }
	        return permissionSetIterator;
	    }

	}

	/**
	 * Extracts the individual values from the string by tokenizing
	 * @param nativeIdentity
	 */
	public static String[] tokenizeNativeIdentity(String nativeIdentity) throws ConnectorException {
		String[] companyPermission = null;
		// String.split drops trailing empty strings, so an identity with an empty final part
		// yields fewer than four tokens; a company name containing "::" yields more. getObject
		// rejects both.
		if (nativeIdentity.contains(DELIMITER_COMPANY_PERMISSION_SET)) {
			companyPermission = nativeIdentity.split(DELIMITER_COMPANY_PERMISSION_SET);
		}else {
			throw new ConnectorException("Invalid native identity received for permissionSet. "+nativeIdentity);	
		}
		return companyPermission;
	}

	/**
	 * Form the URL for the get call of a single permission set within a company
	 * @param company
	 * @param id
	 * @param scope
	 * @param appId
	 * @param tenantId
	 * @param env
	 */
	private String formURLForGetPermissionSet(String company, String id, String scope, String appId, String tenantId, String env) throws UnsupportedEncodingException{
		StringBuilder url = new StringBuilder(_resourceUrl);
		url.append(String.format(KEY_ID, Dynamics365Util.getEncoded(scope), Dynamics365Util.getEncoded(appId), Dynamics365Util.getEncoded(id)))
				// the ALL entry goes with no company, as provisioning sends it
				.append(ALL_COMPANY_IDENTIFIER.equals(company) ? "" : "?company=" + Dynamics365Util.getEncoded(company));
		return url.toString();
	}


	/**
	 * Generating native identity by combining the company with permission set name, appId and scope
	 * @param company
	 * @param id
	 * @param scope
	 * @param appId
	 */
	private String formNativeIdentity(String company, String id, String scope,
			String appId) {
		String identity = String.format(NATIVE_ID_FORMAT, company, id, scope, appId);
		return identity;
	}

	/**
	 * Forms display name for the permission set
	 * @param permissionSetDisplayName
	 * @param company
	 * @param id
	 */
	private String formDisplayName(String permissionSetDisplayName, String company, String id) {
		// For example, display name "Basic" on company "CRONUS" gives "Basic (on) CRONUS"; an
		// empty display name falls back to the id, giving "SUPER (on) CRONUS".
		String displayName =  Util.isNotNullOrEmpty(permissionSetDisplayName)
				? permissionSetDisplayName + " (on) " + company
				: id + " (on) " + company;
		return displayName;
	}

}
