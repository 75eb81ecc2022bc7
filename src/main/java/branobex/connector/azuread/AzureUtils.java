/*
 * Provides stateless static helpers for the Azure AD connector. They rename attributes between old
 * and new names using the connector's "OldToNew" mapping, run Graph HTTP requests and turn
 * failures into typed connector exceptions, and build privileged-role schedule info and
 * justification text from request metadata. They also recognise native-ID formats (UPN, service
 * principal, managed identity), resolve the tenant ID from the access token or from the
 * organization endpoint, and normalise parsed JSON maps and lists. Two pieces are shared: the
 * class logger, and the error path through setErrorInRequest, which marks an attribute request as
 * failed before the caller throws.
 */
package branobex.connector.azuread;

import com.google.gson.Gson;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.SensitiveTraceReturn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidRequestException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.azuread.model.v1.pim.ScheduleInfo;
import branobex.connector.microsoft.rest.objects.v1.AccessToken;
import branobex.connector.microsoft.rest.objects.v1.HttpRequest;
import branobex.connector.microsoft.rest.objects.v1.HttpResponse;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.connector.microsoft.rest.service.TokenProvider;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class AzureUtils {
    /**
     * Name of the JWT payload claim that getTenantIdFromToken reads the tenant ID from.
     */
    private static final String TENANT_ID = "tid";
	private static final String DEFAULT_MSGRAPH_VERSION="v1.0";
	/**
	 * Compared with String.valueOf of the numeric response code, so the status is matched as text.
	 */
	private static String HTTP_UNAUTHORIZED = "401";
	private static String HTTP_NOT_FOUND = "404";
	private static final String ATTR_ID_FOR_TENANTID="id";
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureUtils.class);
	
	/**
	 * Anchor searched for in a WWW-Authenticate header; the claims value starts right after this
	 * quote.
	 */
	private static String ATT_CLAIMS= "claims=\"";

	private static String MANAGED_IDENTITY_TYPE= "microsoft.managedidentity";
    
	/**
	 * Only Strings are checked for emptiness; any other non-null object, including an empty
	 * collection, counts as not empty.
	 */
	public static boolean isNullOrEmpty(Object object) {
		if(object == null) {
			return true;
		}
		if(object instanceof String) {
			return Util.isNullOrEmpty((String)object);
		}
		return false;
	}
	
	/**
	 * Changes the passed map in place and returns that same map. Keys not listed in attributes are
	 * dropped, and kept keys are renamed with the prefix when one is given. Example: {a=1, b=2},
	 * attributes [a], prefix "x_" gives {x_a=1}.
	 */
	public static Map<String,Object> filterUnwantedAttributes(final Map<String, Object> map, final List<String> attributes, final String prefix){
		// Iterates over a copy of the keys because the loop removes and re-inserts entries in the
		// map itself.
		List<String> keySet = new ArrayList(map.keySet());
		for (String attrName : keySet) {
			if (attributes.contains(attrName)) {
				Object val = map.get(attrName);
				map.remove(attrName);
				if(Util.isNotNullOrEmpty(prefix)) {
					attrName = prefix+attrName;
				}
				map.put(attrName, val);
			}else {
				map.remove(attrName);
			}
			
		}
		return map;
	}
	
	/**
	 * 
	 * @param filterString Old Attribute name may be present in the filter string, following method will replace 
	 * 					   it with the new attribute name by looking in the attribute mapping
	 * @return
	 */
	public static String perfromAttributeReplacementForFilter(final String filterString, final String objectType) {
		// Each mapped old name is replaced as a plain substring of the filter, not as a whole
		// token, in the mapping's iteration order.
		String returnFilterString = filterString;
		final Map<String, String> attrMap = AzureADConnector
				.getAttributeMapping(objectType, "OldToNew");
		// "id" is never rewritten inside a filter, even when the mapping contains it.
		List<String> nonFilterAttr = Arrays.asList("id");
		for (final String key : attrMap.keySet()) {
			if(nonFilterAttr.contains(key)) {
				continue;
			}
			if (returnFilterString.contains(key)) {
				returnFilterString = returnFilterString.replace(key, attrMap.get(key));
			}
		}
		return returnFilterString;
	}
	
	/**
	 * Renames keys of the request map in place: each mapped old key's value is copied under the
	 * new name, then the old key is removed.
	 */
	public static Map performAttributeReplacement(final Map<String, Object> jsonRequestObject, final String objectType) {
		final Map<String, String> attrMap = AzureADConnector
				.getAttributeMapping(objectType, "OldToNew");
		for (final String key : attrMap.keySet()) {
			if (jsonRequestObject.containsKey(key)) {
				jsonRequestObject.put(attrMap.get(key), jsonRequestObject.get(key));
				jsonRequestObject.remove(key);
			}
		}
		return jsonRequestObject;
	}
	
	/**
	 * Method to check success of a HTTPRequest and return response
	 * @param request
	 * @param targetObject class of the HTTPRequest response
	 * @param executeWithRetry
	 * @param param
	 * @throws Exception 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <T> HashMap<String, Object> executeRequest(HttpRequest<?> request, Class<T> targetObject, boolean executeWithRetry,
			Object param, String nextPageLinkAttribute,HttpRequestExecutor requestExecutor) throws Exception{
	
		// Executes the request with or without retry and returns a map with two entries,
		// "responseObject" (the HttpResponse) and "nextPageLink" (null unless a page-link
		// attribute name was given). Any unsuccessful response throws instead of returning.
		String errorMsg;
		String nextPageLink = null;
		HttpResponse response = null;
		HashMap<String, Object> responseMap = new HashMap<>();	
		
		
		if(executeWithRetry) {
			response = requestExecutor.executeRequestWithRetry(request, targetObject);
		}else {
			response = requestExecutor.executeRequest(request,targetObject);
		}
		
		if(!response.isSuccessful()) {
			errorMsg = AzureADFunctions.getErrorMessage(response);
			logger.error(()-> errorMsg);
			// 401 becomes InsufficientPermissionException and 404 becomes ObjectNotFoundException;
			// every other failure is a generic ConnectorException carrying the extracted error
			// message.
			if(HTTP_UNAUTHORIZED.equals(String.valueOf(response.getResponseCode()))) {
				throw new InsufficientPermissionException(errorMsg);
			}else if (HTTP_NOT_FOUND.equals(String.valueOf(response.getResponseCode()))) {
				throw new ObjectNotFoundException(errorMsg);
			}else{
			        throw new ConnectorException(errorMsg); 
			    }
		}
		
		if(branobex.tools.Util.isNotNullOrEmpty(nextPageLinkAttribute)) {
			// The response body is assumed to be a HashMap here, so a page-link attribute should
			// only be passed for requests whose target type parses into a map.
			nextPageLink = (String)((HashMap)response.getResponse()).get(nextPageLinkAttribute);
		}

		responseMap.put("responseObject", response);
		responseMap.put("nextPageLink", nextPageLink);
		return responseMap;		

	}

	/**
	 * Method to parse Json string into a java map
	 * @param jsonString
	 * @return
	 */
	public static Map<String, Object> parseJsonString(final String jsonString) {
		Object object = JsonUtil.parseJson(jsonString);
		// Gives null when the parsed JSON is not an object, for example a top-level array, as well
		// as when parsing yields null.
		Map map = object != null && object instanceof Map ? (Map) object : null;
		return map;
	}
	
	/**
	 * check whether the identity has followed the UPN format or not and take decision internally
	 * @return
	 */
	public static boolean isUPNFormat(String identity){
	   boolean isUPNFormat=false;
	   if(Util.isNotNullOrEmpty(identity)) {
		   // Needs at least one non-@ character, an @, then at least one character of any kind.
		   // "a@b" and "a@b@c" match; "@b" and "a@" do not.
		   String uPnFormat="^(([^@]+)@(.+))$";
		   if(Pattern.matches(uPnFormat, identity)) {
			   isUPNFormat=true;
		   }
	   }
	   return isUPNFormat;
	}
	
	
    /**
     * Method to return current timestamp in UTC format
     * @return
     */
	public static String getCurrentTimestampInUTCFormat() {
		// Formats as yyyy-MM-dd/HH:mm:ss.SSS in UTC, then turns the slash into T and appends Z,
		// giving an ISO-8601 instant with milliseconds.
		final String googleDateFormat = "yyyy-MM-dd/HH:mm:ss.SSS";
		final SimpleDateFormat sdf = new SimpleDateFormat(googleDateFormat);
		sdf.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));
		String timeStamp = sdf.format(new Date());
		timeStamp = timeStamp.replace("/", "T") + "Z";
		return timeStamp;
	}
	
	public static ScheduleInfo prepareScheduleInfo(final Map<String, Object> metaData,
			final String type,final String defaultDurationConfigured) {
		// Fills a schedule from metadata keys startDateTime, endDateTime and duration, using the
		// current UTC time when no start is given. When neither an end nor a duration is given, it
		// falls back to a default duration.
		ScheduleInfo scheduleInfo = new ScheduleInfo();
		boolean isScheduleProvided = false, addStartDate = true;
		// validate and add schedule info
		if (!Util.isEmpty(metaData)) {
			if (metaData.containsKey("startDateTime")) {
				scheduleInfo.setStartDateTime((String) metaData.get("startDateTime"));
				addStartDate = false;
			}
			//end date is provided 
			if (metaData.containsKey("endDateTime")) {
				scheduleInfo.setExpirationDateTime((String) metaData.get("endDateTime"));
				// set expiration type
				scheduleInfo.setExpirationType("AfterDateTime");
				isScheduleProvided = true;
			}
			//Scheduling duration is provided
			if (metaData.containsKey("duration")) {
				isScheduleProvided = true;
				//provided duration is permanent, no expiration is required.
				if("permanent".equalsIgnoreCase((String) metaData.get("duration"))) {
					scheduleInfo.setExpirationType("NoExpiration");
				}else {
					scheduleInfo.setExpirationDuration((String) metaData.get("duration"));
					scheduleInfo.setExpirationType("AfterDuration");
				}
			}

		}

		// current date will be set as the start date in case start date is not
		// provided
		if (addStartDate) {
			scheduleInfo.setStartDateTime(getCurrentTimestampInUTCFormat());
		}

		// in case no metadata has been passed for scheduling
		if (!isScheduleProvided) {
			scheduleInfo.setExpirationType("AfterDuration");
			// A configured default wins. Otherwise eligibility requests default to 365 days and
			// all other types to 180 days, e.g. type "roleAssignmentScheduleRequests" with no
			// default gives AfterDuration P180D.
			scheduleInfo.setExpirationDuration(Util.isNotNullOrEmpty(defaultDurationConfigured)? defaultDurationConfigured :
					("roleEligibilityScheduleRequests".equals(type)?"P365D" : "P180D"));
		}
		return scheduleInfo;

	}

	 /**
	  * Method read justification value from the metadata
	  * returns default justification if value is not present in the metadata
	  * @param metadata
	  * @return
	  */
	 public static String readJustificationFromRequest(Map<String, Object> metadata, String userId) {
			// Default justification, used when metadata is empty or has no "justification" key; a
			// present key is used as is, even if its value is null.
			String justification = "Admin Action for user id " + userId;
			if (!Util.isEmpty(metadata) && metadata.containsKey("justification")) {
				justification = (String) metadata.get("justification");
			}
			return justification;
		 
	 } 
	 

    /**
     * In case given String value contains reserved characters /,",\
     * put \ before the special character
     * @param attribute , String on which check need to enforce 
     * @return
     */
    @SensitiveTraceReturn
    public static String escapeSpecialChar(final String attribute){
    	if(attribute == null) {
    		return null;
    	}
    	StringBuilder retAttribute = new StringBuilder();
    	for(int i = 0; i < attribute.length() ; i++) {
    		char c = attribute.charAt(i);
    		switch (c) {
			case '/':
				retAttribute.append("\\/");
				break;

			case '"':
				retAttribute.append("\\\"");
				break;

			case '\\':
				retAttribute.append("\\\\");
				break;

			default:
				retAttribute.append(attribute.charAt(i));
				break;
			}
    	}
    	return retAttribute.toString();
    }
    
    /**
	* @param groupAttributes
	* @return true if group is of Distribution list, otherwise false
	*/
    public static boolean isGroupOfTypeDistribution(Map<String, Object> groupAttributes){
	    // Returns false when groupTypes is present and non-empty. Otherwise it returns the
	    // mailEnabled flag, or false when that is absent. A group with no groupTypes and
	    // mailEnabled true therefore counts as a distribution group.
	    boolean isGroupOfTypeDistribution = groupAttributes.get("groupTypes") != null && 
	                  (groupAttributes.get("groupTypes") == null || !branobex.tools.Util.isEmpty((List<?>)groupAttributes.get("groupTypes")))? false
		      : (groupAttributes.get("mailEnabled")!=null)? (boolean)groupAttributes.get("mailEnabled")
		      : false;
    	return isGroupOfTypeDistribution;
    }

    /**
	 * @param attrRequests
	 * @param objectId 
	 * @param objectType
	 * @param displayNameAttr - attribute to set displayName
	 * @return ResourceObject
	 */
    public static ResourceObject prepareROFromAttributeRequest(final List<AttributeRequest> attrRequests, String objectId, String objectType, String displayNameAttr){
    	Map<String,Object> dataMap = new HashMap();
    	// Builds the attribute map from each request's name and value; a later request with the
    	// same name overwrites an earlier one.
    	attrRequests.forEach(attrRequest -> dataMap.put(attrRequest.getName(),attrRequest.getValue()));
    	// The display name is null when the named attribute is missing; a non-String value would
    	// fail the cast.
    	String displayName = (dataMap.get(displayNameAttr) != null)? (String) dataMap.get(displayNameAttr) : null;
    	ResourceObject ro = new ResourceObject(objectId,displayName, objectType, dataMap);
    	return ro;
    }
    
    public static String convertEmptyToNull(String response) {
    	return Util.isEmpty(response)?null:response;
    }
    
    /**
	 * This method iterate over map and replace all the blank & empty attributes to null
	 * 
	 * @param response
	 * @return map
	 */
	public static Map<String, Object> convertEmptyToNull(Map<String, Object> response) {

		// Works in place: the input map itself is returned with empty String values set to null,
		// and nested maps and lists are converted recursively. An empty or null input returns null
		// rather than an empty map.
		Map returnMap = null;
		if (!Util.isEmpty(response)) {
			Set keys = response.keySet();
			Object attrValue = null;
			returnMap = response;
			for (Object key : keys) {
				attrValue = response.get(key);
				if (null == attrValue) {
					// Overwrites an existing key, so the key set is not structurally changed while
					// it is being iterated.
					returnMap.put((String) key, attrValue);
					continue;
				}
				if (attrValue instanceof String) {
					returnMap.put((String) key, convertEmptyToNull((String) attrValue));
				} else if (attrValue instanceof Map) {
					returnMap.put((String) key, convertEmptyToNull((Map) attrValue));
				} else if (attrValue instanceof List) {
					returnMap.put((String) key, convertEmptyToNull((List) attrValue));
				} else {
					returnMap.put((String) key, attrValue);
				}
			}
		}
		return returnMap;
	}
    
    /**
	 * 
	 * @param response
	 * @return list
	 */
	public static List convertEmptyToNull(List response) {
		// Unlike the map overload, builds a new list; null items stay and nested values are
		// converted recursively. An empty or null input returns null.
		List returnList = null;
		if (!Util.isEmpty(response)) {
			returnList = new ArrayList<>();
			Object itemValue = null;
			Iterator iterator = response.iterator();
			while (iterator.hasNext()) {
				itemValue = iterator.next();
				if (null == itemValue) {
					returnList.add(itemValue);
					continue;
				}
				if (itemValue instanceof String) {
					returnList.add(convertEmptyToNull((String) itemValue));
				} else if (itemValue instanceof List) {
					returnList.add(convertEmptyToNull((List) itemValue));
				} else if (itemValue instanceof Map) {
					returnList.add(convertEmptyToNull((Map) itemValue));
				} else {
					returnList.add(itemValue);
				}
			}
		}
		return returnList;
	}
	
	public static List<String> getRequestValuesAsList(AttributeRequest req) throws InvalidRequestException {
		// Value is checked before operation, so a request missing both reports only the value
		// error. Each check records a failed result on the request before throwing.
		Object value = req.getValue();
		nullPropertyCheck(req, value, "Value must be supplied in attribute request !!");
		nullPropertyCheck(req, req.getOp(), "Operation type must be supplied in attribute request !!");
		List<String> entitlements = null;
		if (value instanceof String) {
			entitlements = new ArrayList<>();
			entitlements.add((String) value);
		} else if (value instanceof List) {
			// A List value is returned as the same instance and its elements are not checked to be
			// Strings.
			entitlements = (List<String>) value;
		} else {
			setErrorInRequest(req, "Unsupported value type !!"+value.toString());
			throw new InvalidRequestException("Unsupported value type !!"+value.toString());
		}
		return entitlements;
	}

	
    public static void nullPropertyCheck(AttributeRequest req, Object obj, String message)
			throws InvalidRequestException {
		if(obj == null) {
			setErrorInRequest(req, message);
			throw new InvalidRequestException(message);
		}
	}

	/**
	 * @param req
	 * @param message
	 */
	public static void setErrorInRequest(AttributeRequest req, String message) {
		// Replaces any existing result on the request with a new failed result holding just this
		// message.
		ProvisioningResult result = new ProvisioningResult();
		logger.error(() -> message);
		result.addError(message);
		result.setStatus(ProvisioningResult.STATUS_FAILED);
		req.setResult(result);
	}
	

    public static void setAttributeRequestResults(AbstractRequest originalRequest, AbstractRequest newRequest) {
		String attributeName = null;
				
		// Copies results from the split-out request back onto the original request, only for the
		// four role attributes named below. Other names are ignored, and the original request must
		// contain an attribute request of each matched name.
		for(AttributeRequest request : Util.safeIterable(newRequest.getAttributeRequests())) {
			if(request != null && Util.isNotNullOrEmpty(request.getName())) {
				attributeName = request.getName();
			}			
			if(Util.isNotNullOrEmpty(attributeName)) {				
				switch(attributeName) {
				case "azureEligibleRoles":
					originalRequest.getAttributeRequest("azureEligibleRoles").setResult(request.getResult());
					break;
				case "azureActiveRoles":
					originalRequest.getAttributeRequest("azureActiveRoles").setResult(request.getResult());
					break;
				case "azureADEligibleRoles":
					originalRequest.getAttributeRequest("azureADEligibleRoles").setResult(request.getResult());
					break;
				case "azureADActiveRoles":
					originalRequest.getAttributeRequest("azureADActiveRoles").setResult(request.getResult());
					break;
				}				
			}
		}
	}

    public static <T> List<T> getNextBatchFromList(List<T> list, int batchSize, int startIndex) {
		// Returns a subList view backed by the input, not a copy. Example: size 10, batch 4, start
		// 8 gives items 8 and 9. A start at or beyond the size gives an immutable empty list.
		List<T> batch = Collections.emptyList();
		if(!branobex.tools.Util.isEmpty(list) && startIndex < list.size()) {
			int batchEndIndex = Math.min(startIndex+batchSize, list.size());
			batch = list.subList(startIndex, batchEndIndex);
		}
		return batch;
	}
    
	/**
	 * This method extract the claims_value from response header
	 * 
	 * @param responseHeaders
	 * @return String
	 */
	public static String getClaimValue(Map<String, String> responseHeaders) {
		// Returns an empty string unless the WWW-Authenticate header contains both
		// "insufficient_claims" and the claims anchor.
		String encodedClaimValue = "";
		String anchorString = "";
		if (responseHeaders.containsKey("WWW-Authenticate")) {
			String claims = responseHeaders.get("WWW-Authenticate");
			if (claims.contains("insufficient_claims") && claims.contains(ATT_CLAIMS)) {
				// Find anchor in the claims
				anchorString = ATT_CLAIMS;
				int anchor_position = claims.indexOf(anchorString);
				// Takes the text after the anchor up to the next double quote, then Base64-decodes
				// it with the standard decoder. For claims="X" the result is the decoding of X.
				encodedClaimValue = claims.substring(anchor_position + anchorString.length());

				// Find the next quote
				int encodedClaimValueEndPosition = encodedClaimValue.indexOf("\"");
				encodedClaimValue = encodedClaimValue.substring(0, encodedClaimValueEndPosition);
				byte[] valueDecoded = Base64.getDecoder().decode(encodedClaimValue);
				encodedClaimValue = new String(valueDecoded);
			}
		}
		return encodedClaimValue;
	}
	
	/**
	 * Method to validate a string is in UUID format or not
	 * @param id
	 */
	public static boolean isvalidUUID(String id) {
		// Validity means UUID.fromString accepts the string; an IllegalArgumentException maps to
		// false.
		try {
			UUID.fromString(id);
		} catch (IllegalArgumentException exception) {
			return false;
		}
		return true;
	}
	
	/**
	 * Managed identity is a special type of service principal.
	 * @param id
	 * @return  True : Native-ID is of a managed identity, it will contains 'microsoft.managedidentity'
	 *           False: Native-ID is not of a managed identity
	 */
	public static boolean isNativeIDManagedIdentity(final String id) {
		boolean isManagedIdentity = false;
		// The marker match ignores case, and an id that also parses as a UUID is not treated as a
		// managed identity.
		if (Util.isNotNullOrEmpty(id) && id.toLowerCase().contains(MANAGED_IDENTITY_TYPE)) {
			isManagedIdentity = !isvalidUUID(id);
		}
		return isManagedIdentity;
	}
	
	public static List<Map<String, Object>> convertListOfStringToListOfMap(List<String> listOfJsonString){
		Gson gson = new Gson();
		List<Map<String, Object>> listOfMap = new ArrayList<>();
		// Entries that Gson cannot parse are logged and skipped, so the result may hold fewer maps
		// than the input had strings.
		for(String jsonString : listOfJsonString) {
			try {
				Map<String, Object> map = gson.fromJson(jsonString, Map.class);
				listOfMap.add(map);
			}
			catch(Exception e) {
				logger.warn(() -> "The input json string is not in proper format " + jsonString);
			}
		}
		return listOfMap;
		
	}
	
	public static boolean isNativeIDSPN(final String id) {
		boolean isServicePrincipal = false;
		// Accepts "<uuid>:<uuid>" or "<uuid>:EXT" with EXT in any case. Parts after the second
		// colon are not checked here, unlike isNativeIDForSPN, which requires exactly two parts.
		if (!Util.isNullOrEmpty(id) && id.contains(":")) {
			final String[] ids = id.split(":");
			final String spnID = ids[0];
			final String appID = ids[1];
			if (isvalidUUID(spnID) && (isvalidUUID(appID) || "EXT".equalsIgnoreCase(appID))) {
				isServicePrincipal = true;
			}
		}
		return isServicePrincipal;
	}
	
	public static String fetchTenantId(TokenProvider tokenProvider, HttpRequestExecutor requestExecutor, final String baseUrl,final String apiVersion) {
		// Reads the "tid" claim from the current access token first and calls the organization
		// endpoint only when that yields nothing. All failures are logged and swallowed, so
		// callers get an empty string rather than an exception.
		String tenantId = "";
		String tokenString="";
		try {
		AccessToken accessToken = tokenProvider.getAccessToken();
		if(null!=accessToken) {
			tokenString = accessToken.getToken();
			if(Util.isNotNullOrEmpty(tokenString)) {
				tenantId = getTenantIdFromToken(tokenString);
			}
		}	
		if(Util.isNullOrEmpty(tenantId)) {
		logger.info(() -> "TenantId couldn't be fetched from Access Token, trying to get tenantId by giving additional call to graph api");
		tenantId= fetchingTenantIdFromAPICall(requestExecutor,baseUrl,apiVersion);
				if(Util.isNullOrEmpty(tenantId)) {
					// Thrown inside the try block, so it is caught just below and only logged.
					throw new ConnectorException("Couldn't fetch tenantId, empty/null tenantId is returned, one of the possible reason could be you dont have sufficient permission");
				}
			}
		} catch(Exception exception) {
			logger.warn(() -> "failed to fetch tenant id : " + exception);
		}
		return tenantId;
	}
	
	private static String getTenantIdFromToken(String encodedString) {
		String tenantId = "";
		try {
			// the token payload is base64url encoded
			String stringToDecode = encodedString.split("\\.")[1];
			byte[] decodedBytes = Base64.getUrlDecoder().decode(stringToDecode);
			String decodedString = new String(decodedBytes);
			Gson gson = new Gson();
			Map<String, Object> map = gson.fromJson(decodedString, Map.class);
			tenantId = Util.otos(map.get(TENANT_ID));
			if(Util.isEmpty(tenantId)) {
				// Caught by the handler below, so an empty claim is only logged and the empty
				// string is returned.
				throw new ConnectorException("empty tenantId is fetched while fetching it from Access Token");
			}	
		} catch (Exception exception) {
			logger.warn(() -> "tenantId fetching failed due to error : ", exception);
		}

		return tenantId;
	}
		

	private static String fetchingTenantIdFromAPICall(HttpRequestExecutor httpRequestExecutor,final String baseUrl,final String apiVersion) {
		String tenantId = "";
		HttpResponse response = null;
		final StringBuilder endpoint = new StringBuilder();
		// Plain concatenation: the base URL must end with a slash, e.g. a base ending in "/" plus
		// "v1.0" gives ".../v1.0/organization".
		endpoint.append(baseUrl).append(apiVersion).append("/").append("organization");
		HttpRequest httpRequest = new HttpRequest<HashMap>(AzureConstants.HttpMethod.GET.toString(), endpoint.toString());
		try {
			logger.info(() -> "Fetching tenant id by making call to graph api");
			response = httpRequestExecutor.executeRequestWithRetry(httpRequest,
	                HashMap.class);
			HashMap<String, Object> responseMap = new HashMap<>();
			List<Map<String, Object>> value = new ArrayList<>();
			if (null == response || !response.isSuccessful()) {
				logger.error(
						() -> "Fetching tenant id failed. Empty/ Null response received while requesting tenantId from endpoint:: "
								+ httpRequest.getUrl());
				throw new ConnectorException(
						"Fetching tenant id failed. Empty/ Null response received while requesting tenantId from endpoint :: "
								+ httpRequest.getUrl());
			}
			responseMap = (HashMap<String, Object>) response.getResponse();
			if (Util.isEmpty(responseMap)) {
				return tenantId;
			}
			value = (List<Map<String, Object>>) responseMap.get("value");
			if(!Util.isEmpty(value)) {
				// Uses the id of the first organization in the "value" array; an empty array
				// leaves the tenant ID empty.
				tenantId = Util.otos(value.get(0).get("id"));
			}	
			
		}catch(Exception exception) {
			logger.warn(() -> "TenantId fetching failed while making call to graph api. Error Message : " + exception);
		}
		return tenantId;
	}

	/**
	 * Returns the part before the first colon, e.g. "a:b" gives "a". Returns null when there is no
	 * colon, without validating either part.
	 */
	public static String getSPNIdFromNativeId(String id) {
		if (!Util.isNullOrEmpty(id) && id.contains(":")) {
			final String[] ids = id.split(":");
			final String spnID = ids[0];
			return spnID;
		}
		else {		
			return null;
		}
	}
	
    public static boolean isNativeIDForSPN(String identity) {
		// True only when there are exactly two colon-separated parts: a UUID, then a UUID or "ext"
		// in any case. Null, empty or colon-free identities give false.
		boolean val = false;
		if(Util.isNullOrEmpty(identity)) {
			return val;
		}
		else if(identity.contains(":")) {
			String[] identityParts = identity.split(":");			
			if(identityParts.length != 2)
				return val;
			else 
				val = (isvalidUUID(identityParts[0]) && (isvalidUUID(identityParts[1]) || "ext".equalsIgnoreCase(identityParts[1])) );		
		}		
		return val;		
	}

    /**
     * This method will fetch values of mapkeys inside listOfMap
     * @param listOfMap - A list of map
     * @param mapKeys  - A list of keys for which value needed to be fetch for
     * @return
     */
    public static List<Map<String, Object>> fetchGivenKeyValuesFromMapList(List<Map<String, Object>> listOfMap,
	    List<String> mapKeys) {
	// Projects each map onto the requested keys. Null or empty maps are skipped entirely, and keys
	// absent from a map are left out rather than set to null.
	List<Map<String, Object>> listOfMapWithGivenMapKeys = new ArrayList<>();
	if (!Util.isEmpty(listOfMap)) {
	    for (Map<String, Object> map : listOfMap) {
		if (!Util.isEmpty(map)) {
		    Map<String, Object> mapWithSomeSpecificList = new HashMap<>();
		    for (String key : mapKeys) {
			if (map.containsKey(key))
			    mapWithSomeSpecificList.put(key, map.get(key));
		    }
		    listOfMapWithGivenMapKeys.add(mapWithSomeSpecificList);
		}
	    }
	}
	return listOfMapWithGivenMapKeys;

    }
    
    public static boolean isAttributePresentInSchema(Schema schema, String attributeName) {
    
    	boolean isPresent=false;
    	// A null schema or one with no attribute names always gives false; names are compared
    	// exactly.
    	if(null!=schema && !Util.isEmpty(schema.getAttributeNames())) {
    		isPresent= schema.getAttributeNames().contains(attributeName)?true:false;
    	}
    	return isPresent;        
     
    }
}
