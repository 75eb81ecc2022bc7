package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;

/**
 * The AzureADConnector class inherits the AbstractIQserviceConnector class.
 *
 */
public class AzureADConnector extends AbstractIQserviceConnector {

	/**
	 * Immutable ID for the user being created
	 */
	private String _immutableID = null;
	boolean _accountEnabled = false;
	boolean _isFederatedDomain = false;
	private ConfigurationDetails configDetails;
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);

	/**
	 * Only a lookup that returns an id without error blocks creation; any lookup failure,
	 * including ObjectNotFoundException, lets creation go ahead.
	 */
	private void checkIfB2BUserExist(String email) throws ConnectorException, IOException {
		String id=null;
		boolean errorOccured = false;
		//Check if B2B user with same email already exist ,if yes then throw error
		try {
			id = getUserProperty(email, "id", true);
		}
		catch(Exception e) {
			errorOccured = true;
			if(e instanceof ObjectNotFoundException) {
				logger.info(()-> "User with email "+ email + " does not exist , moving ahead with user creation");
			}
			else {
				logger.warn(()->"Error occurred while checking if B2B user already exist , moving ahead with user creation");
			}
			
		}
		if(id != null && !errorOccured) {
			throw new ObjectAlreadyExistsException("B2B user with mail '"+email+"' already exist");
		}
	}

	private int createUser(Map jsonReqObject) throws Exception {

		int responseCode = 0;
		StringBuffer params = new StringBuffer();
		if (jsonReqObject == null || jsonReqObject.isEmpty()) {
			throw new ConnectorException("Please provide all required fields");
		}
		if (_isFederatedDomain) {
			getImmutableIdForUser();
			jsonReqObject.put("immutableId", _immutableID);
			// Both fields are cleared after use so the next user created by this instance gets a
			// freshly generated ID.
			_immutableID = null;
			_isFederatedDomain = false;
		}
		// An accountEnabled value given in the request wins over the instance default.
		if (!jsonReqObject.containsKey("accountEnabled")) {
			jsonReqObject.put("accountEnabled", _accountEnabled);
		}
		RequestDetails reqDetails = getRequestDetails("createMemberUser", null);
		if(configDetails.getUseMSGraphAPI()) {
			createRequestBody(jsonReqObject , reqDetails.getRequestMapping());
		}
		params.append(JsonUtil.toJson(jsonReqObject));
		responseCode = executeProvisioningRequest(reqDetails.getEndpoint(), "POST", params,
				false);
		return responseCode;
	}

	
	/**
	 * Rewrites jsonReqObject in place: mandatory attributes are checked against the incoming keys,
	 * then keys are renamed, then complex attributes are built from templates.
	 */
	private void createRequestBody(Map<String,Object> jsonReqObject, Map<String,Object> requestMapping) throws ConnectorException {
		Map<String,String> keyMappings = requestMapping.get("keyMappings") != null ? (Map)requestMapping.get("keyMappings") : null;
		Map<String,String> defaultValues = requestMapping.get("defaultValues") != null ? (Map)requestMapping.get("defaultValues"): Collections.EMPTY_MAP ;
		List<String> mandatoryAttributes = requestMapping.get("mandatoryAttributes") != null ? (List)requestMapping.get("mandatoryAttributes"): null;
		List<String> multiValuedAttribute = Arrays.asList(new String[] {"businessPhones"});
		StringBuilder missingAttributes = new StringBuilder();
		if(mandatoryAttributes != null)
		for (String attrName : mandatoryAttributes) {
			if(!jsonReqObject.containsKey(attrName))
				missingAttributes.append(attrName).append(",");
		}
		if(missingAttributes.length() > 0) {
			// For example, missing "mail" and "givenName" gives "mail,givenName, attributes can
			// not be empty/null".
			throw new ConnectorException(missingAttributes.toString()+" attributes can not be empty/null" );
		}
		if(keyMappings != null) {
			Set<String> keys = keyMappings.keySet();
			for (String key : keys) {
				if(jsonReqObject.containsKey(key)) {
					jsonReqObject.put(keyMappings.get(key), jsonReqObject.get(key));
					jsonReqObject.remove(key);
				}
			}

		}
		
		List<Map<String,String>> complexAttributes = (List)requestMapping.get("complexAttributes");
		if(complexAttributes != null) {
			try {
				List<String> attrNotFound = new ArrayList<>();
				for(Map<String,String> attrMap : complexAttributes) {
					attrNotFound.clear();
					List<String> variables = branobex.tools.Util.csvToList(attrMap.get("variables"));
					String attributeName = attrMap.get("name");
					// A complex attribute already present in the request is sent as given and not
					// rebuilt.
					if(!jsonReqObject.containsKey(attributeName) ) {
						String reqObj = attrMap.get("attrObj");
						for(String variable : variables ) {
							if("Domain".equalsIgnoreCase(variable)) {
								// The <Domain> placeholder takes the configured domain, and
								// nothing is removed from the request for it.
								reqObj = reqObj.replace("<"+variable+">" , configDetails.getDomain());
							}
							else {
								if(jsonReqObject.containsKey(variable)) {
									// String values are escaped before substitution. For example,
									// with givenName=Ann, "<givenName>" becomes "Ann" in the
									// template.
									if(jsonReqObject.get(variable) instanceof String) 
										reqObj = reqObj.replace("<"+variable+">" , AzureUtils.escapeSpecialChar((String)jsonReqObject.get(variable)));
									else
										reqObj = reqObj.replace("<"+variable+">" , ""+jsonReqObject.get(variable));
								}
								else {
									attrNotFound.add(variable);
								}
								// Each non-Domain variable is removed from the top-level request
								// whether or not it was found, so its value is sent only inside
								// the built attribute.
								jsonReqObject.remove(variable);
							}

						}
						Map parsedRequest = (Map)JsonUtil.parseJson(reqObj);
						// For each variable missing from the request, its key is dropped from the
						// parsed attribute, or the whole attribute when that is not a map;
						// variables listed in defaultValues are set instead.
						for( String attrName : attrNotFound) {
							if(defaultValues.containsKey(attrName)) {
								if(parsedRequest.get(attributeName) instanceof Map)
									((Map)parsedRequest.get(attributeName)).put(attrName,(defaultValues.containsKey(attrName)) );
								else
									parsedRequest.put(attributeName,(defaultValues.containsKey(attrName)) );
							}
							else {
								if(parsedRequest.get(attributeName) instanceof Map)
									((Map)parsedRequest.get(attributeName)).remove(attrName);
								else
									parsedRequest.remove(attributeName);
							}
						}
						jsonReqObject.put(attributeName, parsedRequest.get(attributeName));
					}

				}
			}
			catch(Exception e) {
				logger.warn(()->" Request body creation failed with : "+e.getMessage() ,e);
			}
		}
		


	}

	private int createB2CUser(Map jsonReqObject,String b2cAccountType) throws Exception {

		int responseCode = 0;
		boolean isLocal = false;
		StringBuffer params = new StringBuffer();
		RequestDetails reqDetails = null;
		if (jsonReqObject.isEmpty()) {
			throw new ConnectorException("Please provide all required fields");
		}
		// Any account type other than "LocalUserB2C" (case-insensitive) is handled as a social
		// account.
		isLocal = "LocalUserB2C".equalsIgnoreCase(b2cAccountType);

		if (isLocal) {
			reqDetails = getRequestDetails("createLocalUser", null);
			if(configDetails.getUseMSGraphAPI()) 
				createRequestBody(jsonReqObject , reqDetails.getRequestMapping());
			else
				createLocalAccountRequestBody(jsonReqObject);

		} else {
			createSocialAccountRequestBody(jsonReqObject);
		}

		params.append(JsonUtil.toJson(jsonReqObject));

		responseCode = executeProvisioningRequest(reqDetails.getEndpoint(), "POST", params,
				false);
		return responseCode;
	}

	/**
	 * Folds the flat social-account fields into a single-entry userIdentities list and removes
	 * them from the request. The display name, issuer and issuer user id are required;
	 * accountEnabled defaults to true.
	 */
	private void createSocialAccountRequestBody(Map jsonReqObject) throws ConnectorException {
		String displayName =null , identityIssuer=null , identityIssuerId=null;
		boolean enableAccount = true;
		displayName = (String)jsonReqObject.get("socialAccountDisplayName");
		identityIssuer = (String) jsonReqObject.get("identityIssuer");
		identityIssuerId = (String) jsonReqObject.get("identityIssuerUserId");
		// A value that is not a Boolean fails this cast with ClassCastException.
		enableAccount = jsonReqObject.get("enableSocialAccount") != null ? (boolean)jsonReqObject.get("enableSocialAccount") : true;
		
		if(branobex.tools.Util.isNullOrEmpty(displayName))
			throw new ConnectorException("displayName can't be empty");
		if(branobex.tools.Util.isNullOrEmpty(identityIssuer))
			throw new ConnectorException("identityIssuer can't be empty");
		if(branobex.tools.Util.isNullOrEmpty(identityIssuerId))
			throw new ConnectorException("identityIssuerId can't be empty");
		
		List userIdentities = new ArrayList<>();
		Map userIdentity = new HashMap<>();
		userIdentity.put("issuer", identityIssuer);
		userIdentity.put("issuerUserId", identityIssuerId);
		userIdentities.add(userIdentity);
		
		jsonReqObject.put("userIdentities", userIdentities);
		jsonReqObject.put("displayName", displayName);
		jsonReqObject.put("accountEnabled", enableAccount);
		jsonReqObject.remove("identityIssuer");
		jsonReqObject.remove("identityIssuerUserId");
		jsonReqObject.remove("socialAccountDisplayName");
		jsonReqObject.remove("enableSocialAccount");
		
	}

	/**
	 * Builds signInNames and passwordProfile from the flat local-account fields and removes those
	 * fields. Sign-in type, value and password are required. Defaults: creationType
	 * "LocalAccount", forceChangePasswordNextLogin false, accountEnabled true.
	 */
	private void createLocalAccountRequestBody(Map jsonReqObject) throws ConnectorException {
		String creationType = "LocalAccount",signInNameType = null,signInNameValue = null,b2cPassword=null,displayName=null;
		boolean forceChangePassword = false;
		boolean enableAccount = true;
		
		creationType = jsonReqObject.get("creationType") != null ? (String)jsonReqObject.get("creationType") : "LocalAccount";
		signInNameType = (String)jsonReqObject.get("signInNameType");
		signInNameValue = (String)jsonReqObject.get("signInNameValue");
		b2cPassword = (String)jsonReqObject.get("b2cPassword");
		forceChangePassword = jsonReqObject.get("b2cForceChangePasswordNextLogin") != null ? (boolean)jsonReqObject.get("b2cForceChangePasswordNextLogin") : false;
		displayName = (String)jsonReqObject.get("localAccountDisplayName");
		enableAccount = jsonReqObject.get("enableLocalAccount") != null ? (boolean)jsonReqObject.get("enableLocalAccount") : true;
		if(branobex.tools.Util.isNullOrEmpty(signInNameType))
			throw new ConnectorException("signInNameType can't be empty");
		if(branobex.tools.Util.isNullOrEmpty(signInNameValue))
			throw new ConnectorException("signInNameValue can't be empty");
		if(branobex.tools.Util.isNullOrEmpty(b2cPassword))
			throw new ConnectorException("b2cPassword can't be empty");
		List signInNames = new ArrayList<>();
		Map signInName = new HashMap<>();
		signInName.put("type", signInNameType);
		signInName.put("value", signInNameValue);
		signInNames.add(signInName);
		Map passwordObject = new HashMap<>();
		passwordObject.put("password" , b2cPassword);
		passwordObject.put("forceChangePasswordNextLogin" , forceChangePassword);
		jsonReqObject.remove("signInNameType");
		jsonReqObject.remove("signInNameValue");
		jsonReqObject.remove("b2cPassword");
		jsonReqObject.remove("b2cForceChangePasswordNextLogin");
		jsonReqObject.remove("localAccountDisplayName");
		jsonReqObject.remove("enableLocalAccount");
		jsonReqObject.put("signInNames", signInNames);
		jsonReqObject.put("passwordProfile", passwordObject);
		jsonReqObject.put("accountEnabled", enableAccount);
		jsonReqObject.put("creationType", creationType);
		// displayName is overwritten only when a non-empty local display name is given.
		if(branobex.tools.Util.isNotNullOrEmpty(displayName))
			jsonReqObject.put("displayName", displayName);
	}

	/**
	 * Obtains the immutable ID for the user, generating it when not yet set.
	 * Unless encoding is skipped, a GUID value is converted to its byte form
	 * and base64 encoded; a non GUID value is kept as it is (trimmed).
	 * 
	 * @throws Exception
	 */
	private void getImmutableIdForUser() throws Exception {
		if (branobex.tools.Util.isNullOrEmpty(_immutableID)) {
			generateImmutableID();
		}
		if (branobex.tools.Util.isNotNullOrEmpty(_immutableID)) {
			try {
				if (!configDetails.isSkipEncodingImmutableId()) {
					String tempImmutableId = _immutableID.trim();
					if(_immutableID.startsWith("{") && _immutableID.endsWith("}")) {
						tempImmutableId = tempImmutableId.replace("{","").replace("}","");
					}
					UUID uuidObject = UUID.fromString(tempImmutableId.trim());
					// A 16-byte array encodes to 24 base64 characters ending in "==".
					byte[] base64EncByte = Base64.getEncoder().encode(UuidToGuidByteArray(uuidObject));
					_immutableID = new String(base64EncByte, "UTF-8");
				}
				if (branobex.tools.Util.isNullOrEmpty(_immutableID)) {
					throw new ConnectorException("immutableId is null or empty");
				}
				logger.debug(()-> "immutableId:" + _immutableID);
			} catch (IllegalArgumentException argExp) {
				String message = argExp.getMessage();
				// Only an IllegalArgumentException whose message contains "invalid uuid string"
				// means a non GUID value, which is kept trimmed; any other parse error fails the
				// operation.
				if (message.toLowerCase().contains("invalid uuid string")) {
					logger.debug(()->"immutableId is a non GUID string");	
					_immutableID = _immutableID.trim();
				}
				else {
					logger.error(()-> "Failed to convert to GUID format. ", argExp);
					throw new ConnectorException("Failed to convert to GUID format. "+getExceptionMessage(argExp));
				}
			} catch (Exception ex) {
				String errorMsg = "Exception occurred, while base64 encoding immutableId value";
				logger.error(()-> errorMsg , ex);
				throw new ConnectorException(errorMsg+" "+getExceptionMessage(ex));
			}
		}
	}

}
