package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;

public class AzureADConnector extends AbstractIQserviceConnector {

	//Variable Declaration
	boolean _accountEnabled, _isFederatedDomain;
	Boolean _forceChangePwdNextLogOn;
	private String _immutableID, _objectType;
	private List<Map<String, Object>> _licenseList;
	private ConfigurationDetails configDetails;
	private static ConnectorLogger logger;

	private static Map<String, String> accOldToNewAttributeMapping;
	private ArrayList<String> excludeAttributeList;

	/**
	 * This method returns the configured user or group filter with AND/OR in lower case.
	 * @return search string, or null if no filter is configured
	 */
	private String getFilterStrings() {
		String scimSearchString = null;
		String filterType = "userFilters";
		//getting the filter from the configuration
		if (!_objectType.equalsIgnoreCase("account")) {
			filterType = "groupFilters";
		}
		if (getAttribute(filterType) != null) {
			scimSearchString = (String) getAttribute(filterType);
			// Only space-delimited upper-case AND/OR are lowered, so "And" or "AND(" stay
			// unchanged.
			scimSearchString = scimSearchString.replaceAll(" AND ", " and ");
			scimSearchString = scimSearchString.replaceAll(" OR ", " or ");
		}

		return scimSearchString;
	}

	/**
	 * This method converts the first character of string in upper case
	 */
	private String capitalize(String line) {
		// An empty string throws StringIndexOutOfBoundsException.
		return Character.toUpperCase(line.charAt(0)) + line.substring(1);
	}

	/**
	 * Helper method to call iQservice Rule
	 * @param userAttributes request data
	 * @param ruleType name of the rule
	 * @return response of the iQService
	 * @throws Exception
	 */
	public RpcResponse callIQService(Map<String,Object> userAttributes, String ruleType) throws Exception {
		// Get the service and execute rpc request to the iQService
		RPCService iqService = getService();
		// The rule named by ruleType runs through the "ScriptExecutor" handler with userAttributes
		// as its data.
		RpcRequest rpcRequest = new RpcRequest("ScriptExecutor", ruleType, userAttributes);
		RpcResponse iqResponse = iqService.execute(rpcRequest);
		return iqResponse;
	}

	/**
	 * This method will return the name of SKU.
	 * @param skuId plan id of license
	 * @return name of the SKU.
	 */
	public String getSkuName(String skuId) {
		String skuName = null;
		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for(Map<String,Object> singlePack : subscribedSkus) {
				// The first case-insensitive match wins. If nothing matches, the result is null.
				if(singlePack.get("skuId").toString().equalsIgnoreCase(skuId)) {
					skuName = (String) singlePack.get("skuPartNumber");
					break;
				}
			}
		}	
		return skuName;
	}

	/**
	 * This method will return the ID of SKU.
	 * @param skuName name of the SKU
	 * @return ID of the SKU.
	 */
	public String getSkuId(String skuName) {
		String skuId = null;
		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for(Map<String,Object> singlePack : subscribedSkus) {
				// The first case-insensitive match on skuPartNumber wins. If nothing matches, the
				// result is null.
				if(singlePack.get("skuPartNumber").toString().equalsIgnoreCase(skuName)) {
					skuId = (String) singlePack.get("skuId");
					break;
				}
			}
		}	
		return skuId;
	}

	/**
	 * This method will return the list of plan names.
	 * @param servicePlansAll Map of sku and plans objects
	 * @param servicePlanId plan id of license
	 * @param assignedLicenseId assigned sku id of account
	 * @param disabledLicenseWithSku Map of sku and disabled plans
	 * @param getPlanIds boolean variable to decide if ids or names should be returned
	 * @return "sku : plan" entries, as ids or names.
	 */
	public ArrayList<String> getPlanName(Map<String, String> servicePlansAll, String servicePlanId, String assignedLicenseId, Map<String, String> disabledLicenseWithSku, boolean getPlanIds) {
		String planName = null;
		List<Map<String, Object>> subscribedSkus = new ArrayList<Map<String, Object>>();
		ArrayList<String> planNames =  new ArrayList<String>();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0) {
			for(Map<String,Object> singlePack : subscribedSkus) {
				String skuId = singlePack.get("skuId").toString();
				// An empty assignedLicenseId matches every SKU present in servicePlansAll.
				// Otherwise, only the SKU with that ID matches, ignoring case.
				if (servicePlansAll.containsKey(skuId) && (!branobex.tools.Util.isNotNullOrEmpty(assignedLicenseId) || assignedLicenseId.equalsIgnoreCase(skuId)) ) {
					List<Map<String,String>> servicePlans = new ArrayList<Map<String,String>>();
					servicePlans = (List<Map<String, String>>) singlePack.get("servicePlans");
					for (Map<String, String> planObj : servicePlans) {
						String planId = planObj.get("servicePlanId").toString();
						String servicePlanName = planObj.get("servicePlanName").toString();
						if(planId.equalsIgnoreCase(servicePlanId)) {
							// A plan is left out only when disabledLicenseWithSku maps this plan
							// ID to this same SKU ID. A plan found under several SKUs gives one
							// entry per SKU.
							if(branobex.tools.Util.isEmpty(disabledLicenseWithSku) || 
									(!disabledLicenseWithSku.containsKey(planId)) || (!disabledLicenseWithSku.get(planId).equals(skuId))) {
								//return sku id and plan id instead of names if getPlanIds is true
								if(getPlanIds) {
									planName = skuId + " : " + planId;
								} else {
									planName = servicePlansAll.get(skuId) + " : " +servicePlanName;
								}
								planNames.add(planName);
							}
						}
					}
				}				
			}
		}	
		return planNames;
	}

	/**
	 * This method will return the list of subscribed skus
	 * @return list of skus
	 */
	public List<Map<String, Object>> getSubscribedSku() {
		List<Map<String, Object>> subscribedSkus = new ArrayList<>();
		// The cached list is used first, then the configured "subscribedSkus" attribute, and only
		// then a fresh load.
		if(!branobex.tools.Util.isEmpty(_licenseList)) {
			subscribedSkus = _licenseList;
		}
		else if(getAttribute("subscribedSkus")!=null) { 
			subscribedSkus = (List<Map<String, Object>>) getAttribute("subscribedSkus");
		}
		else {
			try {
				populateLicenseDetail();
				subscribedSkus = _licenseList;
			}
			catch(Exception e) {
				logger.error(() -> "Exception occurred while getting license details. ", e);
			}
		} 
		return subscribedSkus;
	}

	/**
	 * This method adds the attribute request to the JSON request object.
	 * @param item attribute request
	 * @param jsonReqObject request object
	 * @return Map
	 */
	public Map handleGenericAttribute(ProvisioningPlan.AttributeRequest item , Map jsonReqObject) throws ConnectorException
	{
		Map<String,Object> passwordObject = null;
		String name = item.getName();
		Object itemValue = item.getValue();
		// A request without a name leaves the JSON object unchanged.
		if (branobex.tools.Util.isNullOrEmpty(name)) {
			logger.info(() -> "AttributeRequest name is null or empty");
			return jsonReqObject;
		}
		if(name.equalsIgnoreCase("password"))
		{
			// A missing or empty password fails the whole request instead of being skipped.
			if(branobex.tools.Util.isNotNullOrEmpty((String) itemValue))
			{
				passwordObject = new HashMap<String,Object>();
				passwordObject.put("password", itemValue);
			}
			else {
				logger.error(() -> "Password can not be empty or null");
				throw new ConnectorException("Password can not be empty or null");
			}

		}
		else if(name.equalsIgnoreCase("displayName"))
		{
			if(branobex.tools.Util.isNotNullOrEmpty((String) itemValue))
			{
				jsonReqObject.put(name, itemValue);
			}
			else {
				logger.error(() -> "Display name can not be empty or null");
				throw new ConnectorException("Display name can not be empty or null");
			}

		}
		else if(name.equalsIgnoreCase("mailNickname"))
		{
			if(branobex.tools.Util.isNotNullOrEmpty((String) itemValue))
			{
				jsonReqObject.put(name, itemValue);
			}
			else {
				logger.error(() -> "Mail nickname can not be empty or null"); 
				throw new ConnectorException("Mail nickname can not be empty or null");
			}
		}
		else if(name.equalsIgnoreCase("userPrincipalName"))
		{
			if(branobex.tools.Util.isNotNullOrEmpty((String) itemValue))
			{
				jsonReqObject.put(name, itemValue);
			}
			else {
				logger.error(() -> "UserPrincipalName can not be empty or null");
				throw new ConnectorException("UserPrincipalName can not be empty or null");
			}
		}
		else if(name.equalsIgnoreCase("accountEnabled")) {
			// A value that is not a Boolean throws ClassCastException. A null value throws
			// NullPointerException on unboxing into the primitive field.
			_accountEnabled = (Boolean) itemValue;
			jsonReqObject.put(name, _accountEnabled);
		}
		else if(name.equalsIgnoreCase("forceChangePasswordNextLogin"))
		{	
			// A null value becomes false. The field keeps its value across calls, and line 297
			// reads it, so the flag reaches the password profile whether this request comes before
			// or after the password request.
			_forceChangePwdNextLogOn = (Boolean) itemValue != null ? (Boolean) itemValue : false;
			// If a password profile was already built, the flag is written into it. Otherwise,
			// only a Graph API create sends it as a top-level forceChangePasswordNextSignIn.
			if(jsonReqObject.containsKey("passwordProfile")) {
				Map<String,Object> passwordProfileObject = (Map<String,Object> ) jsonReqObject.get("passwordProfile");
				if(passwordProfileObject != null) {
					passwordProfileObject.put("forceChangePasswordNextLogin", _forceChangePwdNextLogOn);
					jsonReqObject.put("passwordProfile", passwordProfileObject);
				}
			} else if(configDetails.getUseMSGraphAPI() && ("create").equals(getOperation())) {
				jsonReqObject.put("forceChangePasswordNextSignIn", _forceChangePwdNextLogOn);
			}
		}
		else if(name.equalsIgnoreCase("usageLocation"))
		{
			if(branobex.tools.Util.isNotNullOrEmpty((String) itemValue))
			{
				String stringVal = itemValue.toString();				
				if (stringVal.contains(";")) {
					// Only the text after the first semicolon is kept, so "abc;XY" becomes "XY".
					// An empty value adds nothing.
					int index = stringVal.indexOf(";") + 1;
					itemValue = stringVal.substring (index);
				}
				jsonReqObject.put("usageLocation", itemValue);
			}
		}
		else if (name.equalsIgnoreCase("immutableId") || name.equalsIgnoreCase(accOldToNewAttributeMapping.get("immutableId"))) {
			if (itemValue != null && branobex.tools.Util.isNotNullOrEmpty(itemValue.toString())) {				
				// The immutable ID is only stored in the field and is never put into the request
				// object.
				_immutableID = (String) itemValue;
			} 

		}
		else if(name.equalsIgnoreCase("isFederatedDomain")) {
			_isFederatedDomain = (Boolean) itemValue;

		}
		else if (configDetails.getUseMSGraphAPI() && (name.equalsIgnoreCase(accOldToNewAttributeMapping.get("telephoneNumber"))
				|| name.equalsIgnoreCase("telephoneNumber"))) {	
			// Under the Graph API, a single String becomes a one-element list. Values that are not
			// Strings are dropped.
			if (itemValue instanceof String) {
				List<String> phoneList = new ArrayList();
				phoneList.add((String) itemValue);
				jsonReqObject.put(name, phoneList);
			}
		}
		else if (itemValue != null && !excludeAttributeList.contains(name)) {
			if (isComplexAttribute(itemValue.toString())) {
				if (itemValue instanceof String) {
					// A String that parses as JSON is sent as the parsed structure instead of as
					// text.
					jsonReqObject.put(name, AzureUtils.parseJsonString((String) itemValue));
				}
				
			} else {
				jsonReqObject.put(name, itemValue);
			}
		}
		// The profile is attached after the branch so it carries the current flag. It replaces any
		// passwordProfile already in the request.
		if (passwordObject != null) {
			passwordObject.put("forceChangePasswordNextLogin", _forceChangePwdNextLogOn);
			jsonReqObject.put("passwordProfile", passwordObject);
		}
		return jsonReqObject;
	} //End of handleGenericAttribute()

	/**
	 * This method checks whether the value can be parsed as JSON (complex attribute).
	 * @return boolean value
	 */
	private boolean isComplexAttribute(String itemValue) {
		boolean isComplexAttribute = false;
		try {
			Object complexItem = AzureUtils.parseJsonString(itemValue);
			// Any non-null parse result counts as complex. A parse exception means the value is
			// plain.
			if (complexItem != null) {
				isComplexAttribute = true;
			}
		} catch (Exception e) {
			isComplexAttribute = false;
		}

		return isComplexAttribute;
	}

	/**
	 * This method will generate a random immutable ID.
	 */
	private void generateImmutableID() throws Exception {
		try {
			String temp = UUID.randomUUID().toString();//Generate random string UUID
			if(branobex.tools.Util.isNotNullOrEmpty(temp)) {
				_immutableID = temp;//Save the generated Immutable ID
			}	  
		} catch(Exception e) {
			logger.error(() -> "Error occurred while generating immutableId", e);
			// Any failure is rethrown as a ConnectorException.
			throw new ConnectorException("Error occurred while generating immutableId. " + getExceptionMessage(e));
		}	

	}

}
