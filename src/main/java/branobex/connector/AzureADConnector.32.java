/*
 * Handles provisioning calls for a user account: it finds application role assignments, adds or
 * removes license service plans and whole licenses (skus), and authenticates users.
 * fetchAppRoleAssignmentId issues a read that fills the shared _jsonObject field and then scans
 * its "value" list. addRemoveLicensePlan reads the user's current license status, decides whether
 * the change is needed, and hands the real work to manageLicensePlan. addRemoveSku builds an
 * assignLicense JSON body and POSTs it, reading the shared httpResponse when the call fails. Both
 * license methods report problems as returned text, not as thrown exceptions.
 */
package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;

public class AzureADConnector extends AbstractIQserviceConnector {

	/**
	 * Response of the last provisioning call; may be null, so addRemoveSku checks it before
	 * reading its body.
	 */
	private HttpResponseWrapper httpResponse;
	/**
	 * Parsed body of the latest read; it is instance state, so each read overwrites the previous
	 * one.
	 */
	private Map _jsonObject;

	private String responseErrorMsg;
	/**
	 * When true, license values arrive as "name : id" and the id is cut from the text instead of
	 * looked up.
	 */
	boolean isServicePlanObject = false;
	/**
	 * Its getUseMSGraphAPI flag chooses which key holds an assignment's id.
	 */
	private ConfigurationDetails configDetails = new ConfigurationDetails();
	
	private static ConnectorLogger logger = new ConnectorLogger(AzureADConnector.class);

	/**
	 * Fetch the application Role Assignment Id for add or remove the application
	 * access to user.
	 * 
	 * @param nativeID        native id of the object whose assignments are read
	 * @param entitleMentName resource id of the application to look for
	 * @return appRoleAssignmentId, empty if none matches
	 * @throws Exception 
	 */
	private String fetchAppRoleAssignmentId(String nativeID,String entitleMentName) throws Exception {
		String appRoleAssignmentId = "";

		RequestDetails req = this.getRequestDetails("appRoleAssignments", nativeID);
		StringBuffer urlBuffer = new StringBuffer(req.getEndpoint());

		// This read fills _jsonObject, so it must run before the copy on the next step.
		processReadRequest(urlBuffer.toString());

		Map objectMap = new HashMap(_jsonObject);
		if (branobex.tools.Util.isEmpty(objectMap))
			return appRoleAssignmentId;
		List<Map> objectList = null;
		objectList = (List<Map>) objectMap.get("value");
		if (!branobex.tools.Util.isEmpty(objectList)) {
			for (Map appAssignment : objectList) {

				String resourceID = (String) appAssignment.get("resourceId");
				// Matching ignores case, and the break below keeps the first match if several
				// assignments share the resource id.
				if (branobex.tools.Util.isNotNullOrEmpty(resourceID) && resourceID.equalsIgnoreCase(entitleMentName)) {
					// The Graph API names the key "id"; the other API names it "objectId".
					if(configDetails.getUseMSGraphAPI())
						appRoleAssignmentId = (String) appAssignment.get("id");
					else
						appRoleAssignmentId = (String) appAssignment.get("objectId");
					break;
				}
			}
		}
		return appRoleAssignmentId;
	}

	/**
	 * Returns null on success, text starting "WARN:" when the change is not needed, or an error
	 * message; the caller must inspect the string.
	 */
	@SuppressWarnings("unchecked")
	public String addRemoveLicensePlan(String nativeId, ProvisioningPlan.AttributeRequest item) throws ObjectNotFoundException, Exception {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		
		String errorMsg = null;
		try {

			List assignedPlans = new ArrayList();
			List disabledPlans = new ArrayList();
			List assignedLicenses = new ArrayList();
			List assignedPlanByName = new ArrayList();
			Map planObjectIdToNameMap = new HashMap();
			Map disabledLicenseMap = new HashMap<>();

			// The status map carries every list and map used below, keyed by the names read here.
			Map map =  getCurrentLicenseStatus(nativeId);
			assignedPlans = (List) map.get("assignedPlans");
			disabledPlans = (List) map.get("disabledPlans");
			assignedLicenses = (List) map.get("assignedLicenses");
			planObjectIdToNameMap = (Map) map.get("planIdToNameMap");
			assignedPlanByName = (List) map.get("assignedPlanByName");
			disabledLicenseMap = (Map) map.get("disabledLicensePlanMap");
			
			ProvisioningPlan.Operation op = item.getOperation();

			String licenseName = (String) item.getValue();
			String licenseID = null;

			// Example: "Plan A : 123" gives indexOf 6, plus 3 is 9, so the id is "123"; otherwise
			// the name is looked up and licenseID stays null when it is absent.
			if (isServicePlanObject)
				licenseID = licenseName.substring(licenseName.indexOf(" : ") + 3, licenseName.length());
			else if (!branobex.tools.Util.isEmpty(planObjectIdToNameMap)
					&& planObjectIdToNameMap.containsKey(licenseName)) {
				licenseID = (String) planObjectIdToNameMap.get(licenseName);
			}

			if (op.equals(ProvisioningPlan.Operation.Add)) {

				// Add is skipped only when both the id and the name show the plan as already
				// assigned.
				if (branobex.tools.Util.isNotNullOrEmpty(licenseID) && assignedPlans.contains(licenseID)
						&& assignedPlanByName.contains(licenseName)) {
					logger.warn(() -> "" + licenseName + " is already assigned to user");
					return "WARN:" + licenseName + " is already assigned to user";
				}
				result = manageLicensePlan(nativeId, licenseName, assignedLicenses, assignedPlanByName,
						disabledLicenseMap, "Add");
			} else if (op.equals(ProvisioningPlan.Operation.Remove)) {

				// A missing id throws, but the catch below turns it into the returned message. A
				// plan that is disabled and not assigned by name is already removed, so only a
				// warning is returned.
				if (!branobex.tools.Util.isNotNullOrEmpty(licenseID)) {
					throw new ConnectorException("Invalid operation, user dont have any license plan assigned");
				} else if (disabledPlans.contains(licenseID) && !assignedPlanByName.contains(licenseName)) {

					logger.warn(() -> "" + licenseName + " is not assigned to user" );
					return "WARN:" + licenseName + " is not assigned to user";
				}
				result = manageLicensePlan(nativeId, licenseName, assignedLicenses,
						assignedPlanByName, disabledLicenseMap, "Remove");
			}

			// Errors are joined with a tab after each, so errors e1 and e2 give "e1\te2\t".
			if (!branobex.tools.Util.isEmpty(result.getErrors())) {
				for (Message error : result.getErrors()) {
					if (branobex.tools.Util.isNullOrEmpty(errorMsg))
						errorMsg = error.toString() + "\t";
					else
						errorMsg = errorMsg + error.toString() + "\t";
				}
			}

		} catch (ObjectNotFoundException objexp) {
			// Uses the same "ObjectNotFoundException " prefix that addRemoveSku adds on a 404.
			errorMsg = "ObjectNotFoundException " + getExceptionMessage(objexp);
		} catch (Exception e) {
			errorMsg = "Exception occurred while processing license plan provisioning request " + getExceptionMessage(e);
			logger.error(() -> "Exception occurred while processing license plan provisioning request " + getExceptionMessage(e),
					e);
		}

		// Null means no error was recorded.
		return errorMsg;
	}

	/**
	 * Adds or removes the license (sku) named in the request for the user.
	 * 
	 * @param nativeId native id of the user
	 * @param item     request holding the operation and the sku name
	 * @return error message, or null on success
	 * @throws Exception
	 */
	public String addRemoveSku(String nativeId, ProvisioningPlan.AttributeRequest item) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		
		String errorMsg = null;

		StringBuffer paramBuffer = new StringBuffer();
		StringBuffer urlBuffer = new StringBuffer();
		
		// Fetched outside the try, so a failure here is thrown, not returned as text.
		RequestDetails apiRequest = this.getRequestDetails("assignLicense", nativeId);
		try {

			JsonUtil.JsonParser jsonUtilWithNulls = JsonUtil.JsonParserBuilder.custom().serializeNulls().disableHtmlEscaping()
					.create();

			ProvisioningPlan.Operation op = item.getOperation();

			String skuName = (String) item.getValue();
			ArrayList emptyArray = new ArrayList();

			// Add sends {"addLicenses":[{"skuId":id,"disabledPlans":[]}],"removeLicenses":[]}.
			// Remove sends {"addLicenses":[],"removeLicenses":[id]}. Both keys are present in
			// either case.
			if (op.equals(ProvisioningPlan.Operation.Add)) {

				Map addLicencesJson = new HashMap();
				Map sku = new HashMap();
				List arrayObj = new ArrayList();

				String skuId = getSkuId(skuName);
				sku.put("skuId", skuId);
				sku.put("disabledPlans", emptyArray);

				arrayObj.add(sku);
				addLicencesJson.put("addLicenses", arrayObj);
				addLicencesJson.put("removeLicenses", emptyArray);
				paramBuffer.append(jsonUtilWithNulls.toJson(addLicencesJson));
			} else if (op.equals(ProvisioningPlan.Operation.Remove)) {

				Map addLicencesJson = new HashMap();
				ArrayList removeLicList = new ArrayList();
				String skuId = getSkuId(skuName);
				removeLicList.add(skuId);
				addLicencesJson.put("addLicenses", emptyArray);
				addLicencesJson.put("removeLicenses", removeLicList);

				paramBuffer.append(jsonUtilWithNulls.toJson(addLicencesJson));
			}

			int responseCode = this.executeProvisioningRequest(apiRequest.getEndpoint(), "POST",
					paramBuffer, false);

			// Any status other than 200 counts as a failure.
			if (responseCode != 200) {
				// The body is copied into responseErrorMsg before retrieveErrorMessage builds the
				// text.
				if (httpResponse != null)
					responseErrorMsg = httpResponse.getResponse();

				errorMsg = skuName + ": " + retrieveErrorMessage();

				// errorMsg is reassigned later, so a lambda cannot capture it; this copy is
				// effectively final.
				String logError = errorMsg;
				logger.error(() -> "Provisioning sku failed for " + nativeId + ". Sku name: " + logError);

				// Example: a 404 for sku "E5" yields "ObjectNotFoundException E5: <message>".
				if (responseCode == 404)
					errorMsg = "ObjectNotFoundException " + errorMsg;
			}

		} catch (Exception ex) {
			errorMsg = "Exception occurred while processing license provisioning request " + getExceptionMessage(ex);
			logger.error(
					() -> "Exception occurred while processing license provisioning request " + getExceptionMessage(ex), ex);
		}
		return errorMsg;

	}

	/**
	 * Authenticate user
	 */
	@Override
	public branobex.object.ResourceObject authenticate(String identity, String password)
			throws ConnectorException, AuthenticationFailedException, ExpiredPasswordException, ObjectNotFoundException {

		try {

			// The operation is set before login so the later calls run as "authenticate".
			setOperation("authenticate");
			branobex.object.ResourceObject object = new branobex.object.ResourceObject();
			// The identity is trimmed, but the password is passed as given.
			login(identity.trim(), password);
			Map options = new HashMap();
			// An identity containing "#EXT#" selects the "b2bPta" operation for getObject; all
			// others use "pta".
			if (identity.contains("#EXT#"))
				options.put("operation", "b2bPta");
			else
				options.put("operation", "pta");

			object = getObject("account", identity.trim(), options);

			return object;

		} catch (Exception exp) {
			// Rethrows the same exception unchanged.
			throw exp;
		}
	}
}
