package branobex.connector.dfo;

import connector.common.Util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.dynamics365.oauth.AccessTokenManager;
import branobex.connector.dynamics365.oauth.HttpRequestExecutor;

/**
 * Utils class for DFO Connector
 * 
 *
 */
public class DFOUTils {
	
	/**
	 * 
	 * This method is used to check if entityMap contains the required Attributes and these requiredAttributes 
	 * are critical for the given operation
	 * 
	 * @param entityMap
	 * @param requiredAttributes
	 * @param entityName
	 * @param entityId
	 * @return boolean
	 * @throws ConnectorException
	 */
	public static boolean containsRequiredAttributes(final Map<String, Object> entityMap, final List<String> requiredAttributes, String entityName, String entityId) throws ConnectorException{
		
		// An empty map returns false without checking attributes, but a missing id throws first
		// whatever the map holds.
		boolean containsRequiredAttributes = false;
		
		if (Util.isNullOrEmpty(entityId)){
			throw new ConnectorException("Object ID is null for: " + entityName);
		}
		
		if(!Util.isEmpty(entityMap)){
			
			for(String attribute : requiredAttributes){
				
				if(!entityMap.containsKey(attribute)){
					// A single absent key fails the whole entity rather than skipping that
					// attribute.
					throw new ConnectorException("Required Attribute " + attribute + " was not present in the search result for " + entityName + " with Id: " + entityId);
				}
			}
			containsRequiredAttributes = true;
		}
		
		return containsRequiredAttributes;
	}
	
	/**
	 * This method is used to fetch the legal entity's id and the security role's id separate from NativeIdentity or Identity 
	 * 
	 * @param identity
	 * @return String array of 2 elements containing legalEntity's ID and securityRole's ID in [0] and [1] elements respectively
	 * @throws ConnectorException
	 */
	public static String[] getOrganizationRoleIdSplit(String identity) throws ConnectorException {
		// Input without "::" yields one part and input with two separators yields three; both are
		// rejected below.
		String[] NSSplit = identity.split("::");
		
		if(Util.isEmpty(NSSplit) || null == NSSplit || NSSplit.length != 2) {
			throw new ConnectorException("Native Identity for OrganizationRole does not match the valid format for the Connector: " + identity, 
					"Unique Identifier for LegalEntity and SecurityRole cannot start or end with a colon character (:) and can't have - (double colon) -:: sequence in their respective Identifiers", null);
		}
		
		// Element 0 is the legal entity id part.
		String organizationRoleId = NSSplit[0];
		
		// The legal entity id may arrive URL encoded; it must not exceed 4 characters once decoded
		if(organizationRoleId.length() > 4) {
			String legalEntityId = "";
			
			try {
				// Only values longer than 4 characters are decoded, e.g. "US%20A" (6) decodes to
				// "US A" (4) and passes; the returned array keeps the undecoded form.
				legalEntityId = URLDecoder.decode(organizationRoleId, StandardCharsets.UTF_8.name());
			}catch(Exception e) {
				throw new ConnectorException("Error occurred while decoding: " + organizationRoleId, e);
			}
			
			if(legalEntityId.length() > 4) {
				throw new ConnectorException("Received NativeIdentity with invalid format", "LegalEntityId in NativeIdentity for OrganizationRole cannot be null or empty and it cannot exceed its length by 4", null);
			}
		}
		return NSSplit;
		
	}
	
	/**
	 * This method returns the HttpExecutor object for the given access token manager that helps in calling various REST APIs
	 * 
	 * @param tokenManager
	 * @return HttpRequestExecutor
	 */
	public static HttpRequestExecutor getHttpExecutor(AccessTokenManager tokenManager) {
		return new HttpRequestExecutor(tokenManager);
	}
	
	/**
	 * This method is used to encode the given String (used in HTTP Calls) that has ' single quotations which needs to be escaped in the ODATA API calls.
	 * 
	 * Single quotes are escaped with another single quote in ODATA calls,
	 * for example abc'def becomes abc''def
	 * 
	 * @param id
	 * @param encode whether the escaped string is also URL encoded
	 * @return String
	 * @throws ConnectorException
	 */
	public static String prepareStringForHTTPCall(String id, boolean encode) throws ConnectorException {
		
		if(null == id) {
			throw new ConnectorException("Received null string for encoding");
		}
		
		// Quotes are doubled before URL encoding, so "abc'def" becomes "abc''def" and then
		// "abc%27%27def" when encode is true.
		String httpFriendlyString = id.replaceAll("'", "''");
		
		if(encode) {
			try {
				httpFriendlyString = URLEncoder.encode(httpFriendlyString, StandardCharsets.UTF_8.name());
			}catch(Exception e) {
				throw new ConnectorException("Exception occurred while encoding: " + id + ", Error Message: " + e.getMessage(), e);
			}
		}
		
		return httpFriendlyString;
	}
	
	/**
	 * This method URL encodes the part of the filter after the first '=' so that
	 * special characters in the filter value are sent correctly
	 * 
	 * @param filter
	 * @return Encoded Filter
	 * @throws ConnectorException
	 */
	public static String encodeFilter(String filter) throws ConnectorException {
		int index;
		String queryParam = "", paramValue = "";
		StringBuilder filterBuilder = null;
		
		if(Util.isNullOrEmpty(filter)) {
			throw new ConnectorException("Filter cannot be null");
		}
		
		if((index = filter.indexOf("=")) == 0) {
			throw new ConnectorException("Invalid filter received: " + filter);
		}
		
		// Everything up to and including the first '=' is kept as is, e.g. "name=a b&c" becomes
		// "name=a+b%26c". With no '=' the index is -1, so the whole filter is encoded.
		queryParam = filter.substring(0, (index + 1));
		paramValue = filter.substring(index + 1);
		
		try {
			filterBuilder = new StringBuilder(queryParam).append(URLEncoder.encode(paramValue, StandardCharsets.UTF_8.name()));
		}catch(Exception e) {
			throw new ConnectorException("Exception occurred while encoding: " + paramValue + ", Error Message: " + e.getMessage(), e);
		}
		return filterBuilder.toString();
	}
}
