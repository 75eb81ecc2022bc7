package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.oauth.client.OAuthClientConstants;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningResult;

/**
 * The last response, its raw error body and the parsed JSON are kept in fields between calls, so
 * calls on one instance must not overlap.
 */
public class AzureADConnector extends AbstractIQserviceConnector {
	/** HTTP Response wrapper for HTTP Calls **/
	private HttpResponseWrapper httpResponse;
	
	/**
	 * JSON object of the last read response
	 */
	private Map _jsonObject;
	
	/**
	 * Object type to execute the request
	 */
	private String _objectType;
	
	/**
	 * Raw response body kept for the error message
	 */
	private String responseErrorMsg;

	/**
	 * Whether licenses and service plans are identified by id instead of by name
	 */
	boolean isServicePlanObject;

	private ConfigurationDetails configDetails;

	private AccessTokenManager tokenManager;

	private static ConnectorLogger logger;

	/**
	 * Method to check whether the given UserName And Password are correct
	 *
	 * @param userName
	 * @param password
	 *
	 * @return int
	 *
	 * @exception AuthenticationFailedException,ExpiredPasswordException,ObjectNotFoundException,
	 *            ConnectorException
	 */
	public int login(String userName, String password) throws AuthenticationFailedException, ExpiredPasswordException, ObjectNotFoundException, ConnectorException
	{
		// On a normal return this is always 200, because every other response code throws.
		int responseCode = 400;

		StringBuffer paramBuffer = new StringBuffer();
		// initialize The Required Data
		try {
			initialize();
			String tokenURLString = "";

			// MS Graph uses the v2.0 endpoint with a scope parameter. The older graph uses a
			// resource parameter and api-version 1.5.
			if (configDetails.getUseMSGraphAPI()) {
				paramBuffer.append("scope=" + URLEncoder.encode(configDetails.getScope("msGraph"), "UTF-8"));
				tokenURLString = configDetails.getTokenBase("msGraph") + configDetails.getDomain() + "/oauth2/v2.0/token";
			} else {
				paramBuffer.append("resource=" + URLEncoder.encode(configDetails.getResourceBase("azureADGraph"), "UTF-8"));
				tokenURLString = configDetails.getTokenBase("azureADGraph") + configDetails.getDomain() + "/oauth2/token?api-version=1.5";
			}
			paramBuffer.append("&client_id=" + URLEncoder.encode(configDetails.getClientID(), "UTF-8"));
			if (OAuthClientConstants.GrantType.CERTIFICATE_CREDENTIALS.toString().equals(configDetails.getGrantType())) {
				String assertion = this.tokenManager.getAssertionForJWTGrantType();
				paramBuffer.append("&client_assertion=" + assertion);
				paramBuffer.append("&client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
			} else
			{
				// The URL-encoded form is registered because that is the text placed in the
				// request body.
				String encodedSecret = URLEncoder.encode(configDetails.getClientSecret(), "UTF-8");
				// Store to logged redaction
				LogContext.addSensitiveValue(encodedSecret);
				paramBuffer.append("&client_secret=" + encodedSecret);
			}
			// The grant is always password. The client secret or certificate assertion above only
			// identifies the application.
			paramBuffer.append("&grant_type=password");
			paramBuffer.append("&username=" + URLEncoder.encode(userName, "UTF-8"));

			// Mark password value for redaction in logs
			String encodedPass = URLEncoder.encode(password, "UTF-8");
			LogContext.addSensitiveValue(encodedPass);
			paramBuffer.append("&password=" + encodedPass);

			responseCode = executeProvisioningRequest(tokenURLString, "POST", paramBuffer, true);

			if (responseCode != 200) {
				String errorMessage = "";

				if (httpResponse != null) {
					responseErrorMsg = httpResponse.getResponse();
				}
				errorMessage = retrieveErrorMessage();

				// Expiry can show up in the parsed error message or only in the raw body, so both
				// are checked. It only applies to a 401; any other 401 becomes a
				// ConnectorException.
				if (responseCode == 401 && (errorMessage.contains("user_password_expired") || errorMessage.contains("AADSTS50055: Password is expired") || responseErrorMsg != null && responseErrorMsg.contains("user_password_expired"))) {
					throw new ExpiredPasswordException(userName);
				} else if (responseCode == 400)
				{
					throw new AuthenticationFailedException("The UserName/Password is not correct.Error Message :" + errorMessage);
				} else if (responseCode == 404)
				{
					logger.debug(() -> "Required Object Not Found");
					throw new ObjectNotFoundException("ObjectNotFound " + userName + "error :" + errorMessage);
				} else
				{
					// Throwing ConnectorException for general
					StringBuilder message = new StringBuilder("Exception occurred for");
					message.append(userName).append("Response code : " + responseCode).append("errorMessage " + errorMessage);
					throw new ConnectorException(message.toString());
				}
			}
		} catch (ExpiredPasswordException e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "Password Expired.  " + message, e);
			// Get the account for the expired password, guest users need the B2B operation
			Map options = new HashMap();
			// A user name containing "#EXT#" is a guest account and needs the B2B pass-through
			// operation. The account read here is attached to the rethrown exception.
			if (userName.contains("#EXT#"))
			{
				options.put("operation", "b2bPta");
			} else
			{
				options.put("operation", "pta");
			}

			ExpiredPasswordException exp = new ExpiredPasswordException(userName, e);
			exp.setResourceObject(getObject("account", userName, options));

			// This is thrown from inside a catch clause, so the later catch clauses do not wrap
			// it. The finally block still runs close().
			throw exp;
		} catch (AuthenticationFailedException e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "Authentication failed Exception occurred.  " + message, e);
			throw e;
		} catch (ObjectNotFoundException e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "ObjectNotFoundException  occurred.  " + message, e);
			throw e;
		} catch (MalformedURLException e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "MalFormedURLException occurred.  " + message, e);
			throw new ConnectorException("MalformedException occurred.  Error message - " + message, e);
		} catch (IOException e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "IOException occurred.  " + message, e);
			throw new ConnectorException("IOException occurred.  Error message - " + message, e);
		} catch (Exception e) {
			String message = getExceptionMessage(e);
			logger.error(() -> "Exception occurred.  " + message, e);
			throw new ConnectorException("Exception occurred.  Error message - " + message, e);
		} finally {
			close();
		}

		return responseCode;
	}

	public Map<String, Object> getCurrentLicenseStatus(String nativeId)
			throws ObjectNotFoundException, Exception
	{
		Map userLicenseMap = new HashMap();
		List assignedPlans = new ArrayList();
		List disabledPlans = new ArrayList();
		List assignedLicenses = new ArrayList();
		List assignedPlanByName = new ArrayList();
		Map disabledLicenseMap = new HashMap();
		String objectURL = null;

		objectURL = getBaseUrl(nativeId, false);
		processReadRequest(objectURL);
		// This is a shallow copy of the last read response, so nested lists and maps are still
		// shared with _jsonObject.
		Map fetchedObjectMap = new HashMap(_jsonObject);

		if ("account".equalsIgnoreCase(_objectType))
		{
			// Get License plans for which user is already assigned
			fetchedObjectMap = getLicense(fetchedObjectMap, true);

		}

		// An empty map, after the license lookup for accounts, is reported as a missing object.
		if (!branobex.tools.Util.isEmpty(fetchedObjectMap))
		{
			// The other keys are read only when assignedPlans is present. The five list and map
			// keys default to empty values, so callers never get null for them. planIdToNameMap is
			// added only when present.
			if (fetchedObjectMap.containsKey("assignedPlans"))
			{
				if (fetchedObjectMap.get("assignedPlans") != null)
				{
					assignedPlans = (List) fetchedObjectMap.get("assignedPlans");
				}
				if (fetchedObjectMap.get("disabledPlans") != null)
				{
					disabledPlans = (List) fetchedObjectMap.get("disabledPlans");
				}
				if (fetchedObjectMap.get("assignedLicenses") != null)
				{
					assignedLicenses = (List) fetchedObjectMap.get("assignedLicenses");
				}
				if (fetchedObjectMap.get("planIdToNameMap") != null)
				{
					userLicenseMap.put("planIdToNameMap", fetchedObjectMap.get("planIdToNameMap"));
				}
				if (fetchedObjectMap.get("assignedPlanByName") != null)
				{
					assignedPlanByName = (List) fetchedObjectMap.get("assignedPlanByName");
				}
				if (fetchedObjectMap.get("disabledLicensePlanMap") != null)
				{
					disabledLicenseMap = (Map) fetchedObjectMap.get("disabledLicensePlanMap");
				}
			}
			userLicenseMap.put("assignedPlans", assignedPlans);
			userLicenseMap.put("disabledPlans", disabledPlans);
			userLicenseMap.put("assignedLicenses", assignedLicenses);
			userLicenseMap.put("assignedPlanByName", assignedPlanByName);
			userLicenseMap.put("disabledLicensePlanMap", disabledLicenseMap);
		} else
		{
			throw new ObjectNotFoundException();
		}
		return userLicenseMap;

	}

	public ProvisioningResult manageLicensePlan(String nativeId, String compositePlanName, List<String> assignedLicense,
			List<String> assignedPlanByName, Map<String, Object> disabledPlanMap, String reqType)
			throws Exception
	{
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");
		String licenseName = null;
		String planName = null;
		String planId = null;
		String skuId = null;
		StringBuffer paramBuffer = new StringBuffer();
		List assignPlans = null;
		List disabledPlans = new ArrayList();
		RequestDetails apiRequest = getRequestDetails("assignLicense", nativeId);
		String objectUrl = apiRequest.getEndpoint();

		// The composite name is "license : plan". For example, "SKU_A : PLAN_X" gives licenseName
		// "SKU_A" and planName "PLAN_X". Both are ids rather than names when isServicePlanObject
		// is set.
		String[] licenseNameSplit = compositePlanName.split(":");
		if (!branobex.tools.Util.isEmpty(licenseNameSplit))
		{
			licenseName = licenseNameSplit[0].trim();
			planName = licenseNameSplit[1].trim();

		}
		List subscribedSkus = new ArrayList();
		subscribedSkus = getSubscribedSku();
		if (subscribedSkus.size() > 0)
		{
			for (Map singlePack : (List<Map>)subscribedSkus)
			{

				String skupName = null;
				// The SKU is matched on skuId or skuPartNumber, depending on the same flag that
				// decides how the plan is matched.
				if (isServicePlanObject)
					skupName = (String) singlePack.get("skuId");
				else
					skupName = (String) singlePack.get("skuPartNumber");

				if (branobex.tools.Util.isNotNullOrEmpty(skupName))
				{
					// system license name matches with the application license
					// name
					if (skupName.equalsIgnoreCase(licenseName))
					{
						// step1: get sku id for SkuPartNumber to add in below
						// JSON
						skuId = singlePack.get("skuId").toString();
						// The map is keyed by skuId. A missing or empty entry is replaced by a new
						// empty list below.
						disabledPlans = (List) disabledPlanMap.get(skuId);
						List servicePlans = new ArrayList();
						servicePlans = (List) singlePack.get("servicePlans");
						if (branobex.tools.Util.isEmpty(disabledPlans))
						{
							disabledPlans = new ArrayList();
						}
						// keep all the plans to check if we are removing
						// license for last plan
						if (branobex.tools.Util.isEmpty(assignPlans))
						{
							assignPlans = new ArrayList();
						}
						for (Map planObj : (List<Map>) servicePlans)
						{
							String planIdValue = ((String) planObj.get("servicePlanId")).toString();
							// check if Name on ServicePlanName on IDN = service
							// plan id or service plan name on AAD side
							if ((isServicePlanObject && ((String) planObj.get("servicePlanId")).toString()
									.equalsIgnoreCase(planName))
									|| ((String) planObj.get("servicePlanName")).toString()
											.equalsIgnoreCase(planName))
							{
								// If Name on ServicePlanName on IDN == service
								// plan id or service plan name on AAD side
								// included plans
								planId = planIdValue;
							}
							// step2: license not assigned yet, so every plan
							// of the SKU starts as disabled
							if (!assignedLicense.contains(skuId))
							{
								// When the SKU is not yet assigned, every plan starts disabled, so
								// Add enables only the requested plan. For example, an unassigned
								// SKU with plans P1, P2 and P3, adding P2, sends disabledPlans
								// [P1, P3].
								disabledPlans.add(planIdValue);
							}
							String newPlan = null;
							if(isServicePlanObject)
							newPlan = skupName + " : " + ((String) planObj.get("servicePlanId")).toString();
							else
							newPlan = skupName + " : " + ((String) planObj.get("servicePlanName")).toString();
							// The lookup key is built the same way as the composite name, "sku :
							// plan" with spaces around the colon, so the two must keep one format.
							if (assignedPlanByName.contains(newPlan))
							{
								assignPlans.add(planIdValue);
							}
						}
					}
				}

			}
		}

		// json body to assign/remove license plan
		Map addLicensesJson = new HashMap();
		Map sku = new HashMap();
		List arrayObj = new ArrayList();
		boolean removeLicense = false;

		sku.put("skuId", skuId);
		if (reqType.equalsIgnoreCase("Add"))
		{

			if (disabledPlans.contains(planId))
			{
				disabledPlans.remove(planId);
			}

		} else if (reqType.equalsIgnoreCase("Remove"))
		{
			disabledPlans.add(planId);
			// assignPlans holds the plans of this SKU that are currently assigned by name. If only
			// one is left, removing it also triggers a second request that drops the whole SKU.
			if (assignPlans.size() == 1)
			{
				// remove the license as this is the last plan in list
				removeLicense = true;
			}
		}

		sku.put("disabledPlans", disabledPlans);
		arrayObj.add(sku);

		// The request body is
		// {"addLicenses":[{"skuId":..,"disabledPlans":[..]}],"removeLicenses":[]}. Removing a plan
		// is done by adding it to disabledPlans, not through removeLicenses.
		addLicensesJson.put("addLicenses", arrayObj);
		ArrayList emptyArray = new ArrayList();
		addLicensesJson.put("removeLicenses", emptyArray);
		// json body to assign/remove license plan ends

		paramBuffer.append(JsonUtil.toJson(addLicensesJson));

		int responseCode = executeProvisioningRequest(objectUrl, "POST", paramBuffer, false);
		// Any non-200 code other than 404 is recorded as an error on the result, but the status
		// stays "committed" and execution continues.
		if (responseCode != 200)
		{
			if (httpResponse != null)
			{
				responseErrorMsg = httpResponse.getResponse();
			}
			String errormsg = retrieveErrorMessage();
			result.addError(compositePlanName + ": " + errormsg);
			logger.error(() -> "Provisioning license plan failed for " + nativeId + ". Plan name: "
					+ compositePlanName + " with error " + errormsg);
			if (responseCode == 404)
			{
				throw new ObjectNotFoundException(errormsg);
			}
		}
		StringBuffer param = new StringBuffer();

		// This runs even when the first request returned a non-404 error.
		if (removeLicense)
		{
			Map rmLicensesJson = new HashMap();
			ArrayList removeLicList = new ArrayList();
			removeLicList.add(skuId);
			rmLicensesJson.put("addLicenses", emptyArray);
			rmLicensesJson.put("removeLicenses", removeLicList);

			param.append(JsonUtil.toJson(rmLicensesJson));

			responseCode = executeProvisioningRequest(objectUrl, "POST", param, false);
			if (responseCode != 200)
			{
				if (httpResponse != null)
				{
					responseErrorMsg = httpResponse.getResponse();
				}
				String errormsg = retrieveErrorMessage();
				result.addError(compositePlanName + ": " + errormsg);
				logger.error(() -> "Provisioning license failed for " + nativeId + ". Plan name: "
						+ compositePlanName + " with error " + errormsg);
				if (responseCode == 404)
				{
					throw new ObjectNotFoundException(errormsg);
				}
			}
		}
		return result;
	}
}
