package branobex.connector.azuread.services;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import branobex.connector.ConnectorException;
import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

public class AzureSPNWriteService {

	private static final ConnectorLogger LOGGER;

	private static final List APP_BASIC_ATTRS_OOTB;

	private static final List SPN_SPECIAL_ATTRS;

	// Sorts the attribute requests of a service principal into groups and builds the parameter map for the write call.
	private Map<String, Object> prepareParamDataForSPN(List<ProvisioningPlan.AttributeRequest> items, String spnId, String appId, HttpRequestExecutor executor) throws ConnectorException {
		LOGGER.info(() -> "Starting to analyse and segregate the attribute requests for SPN : " + spnId);
		Map<String, Object> paramData = new HashMap<>();
		Map currentSPNProperties = null, currentAppProperties = null;
		boolean isAppRoleAssignment = false, isDirectoryRolePresent = false, isGroupPresent = false,
				isAzureRoleAssignment = false, isAzureActiveRoleAssignment = false,
				isAzureADActiveRoleAssignment = false;
		List appRoleAssignmentsList = new ArrayList(), directoryRolesList = new ArrayList(),
				groupsList = new ArrayList(),
				azureRolesAssignmentList = new ArrayList(), azureRolesActiveList = new ArrayList(),
				azureADRolesActiveList = new ArrayList();
		SPNProvisioningDetails spnBasicProvisioningDetails = null, appBasicProvisioningDetails = null;
		List spnPasswordCredentialsToAdd = null, spnPasswordCredentialsToRemove = null, appPasswordCredentialsToAdd = null, appPasswordCredentialsToRemove = null, spnOwnersToAdd = null, spnOwnersToRemove = null;
		// Each request lands in at most one group. The named attributes match case-insensitively,
		// but the two constant lists are searched with exact-case equals, so a differently cased
		// basic or special name falls through to the service principal branch.
		for (ProvisioningPlan.AttributeRequest item : items) {
			String attr = item.getName();
			item.getValue();
			if ("appRoleAssignments".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received appRole assignment request");
				appRoleAssignmentsList.add(item);
				isAppRoleAssignment = true;
			} else if ("roles".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received roles assignment request");
				directoryRolesList.add(item);
				isDirectoryRolePresent = true;
			} else if ("groups".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received groups assignment request");
				groupsList.add(item);
				isGroupPresent = true;
			} else if ("azureRoleAssignments".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received azureRoleAssignment (RBAC) assignment request");
				azureRolesAssignmentList.add(item);
				isAzureRoleAssignment = true;
			} else if ("azureActiveRoles".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received Azure PIM active roles assignment request");
				azureRolesActiveList.add(item);
				isAzureActiveRoleAssignment = true;
			} else if ("azureEligibleRoles".equalsIgnoreCase(attr)) {
				// This request is failed here and never added to the map, so no write is attempted
				// for it.
				LOGGER.debug(() -> "Received PIM Eligible roles assignment request. It is not supported for SPN. Request will be failed");
				ProvisioningResult result = new ProvisioningResult();
				result.setStatus("failed");
				result.addError("Azure eligible roles assignment/removal not supported for service principal");
				item.setResult(result);
			} else if ("azureADEligibleRoles".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received Azure AD Eligible roles assignment request. It is not supported for SPN. Request will be failed");
				ProvisioningResult result = new ProvisioningResult();
				result.setStatus("failed");
				result.addError("Azure AD eligible roles assignment/removal not supported for service principal");
				item.setResult(result);
			} else if ("azureADActiveRoles".equalsIgnoreCase(attr)) {
				LOGGER.debug(() -> "Received Azure AD PIM active roles assignment request");
				azureADRolesActiveList.add(item);
				isAzureADActiveRoleAssignment = true;
			} else if (APP_BASIC_ATTRS_OOTB.contains(attr)) {
				LOGGER.debug(() -> "Received request for basic attribute : " + attr);
				// All basic attribute requests of app are clubbed together into a single patch request
				if (currentAppProperties == null) {
					// This fetch runs at most once per call when it succeeds. On failure the
					// variable stays null, so each later app attribute retries the lookup and
					// fails on its own.
					currentAppProperties = getCurrentAppOrSPN(executor, String.format("%s%s/applications/%s", getEndpointBaseURL(), getVersion(), appId));
					if (currentAppProperties == null) {
						failAttributeRequest(item, "Failed to find existing application, marking update as failed");
						continue;
					}
				}
				// The application is fetched before this check, so a rejected appRole removal
				// still costs a lookup when it is the first app attribute.
				if ("spn_appRoles".equalsIgnoreCase(attr) && ProvisioningPlan.Operation.Remove == item.getOperation()) {
					failAttributeRequest(item, "Remove operation is not supported for appRole");
				} else {
					// The first item seeds the PATCH and later ones are appended, so all app
					// changes go out in one request. Putting the same object into the map again on
					// each item changes nothing.
					if (appBasicProvisioningDetails == null) {
						appBasicProvisioningDetails = new SPNProvisioningDetails("PATCH", String.format("%s%s/applications/%s", getEndpointBaseURL(), getVersion(), appId), item);
					} else {
						appBasicProvisioningDetails.requests.add(item);
					}
					populateProvisioningDetails(currentAppProperties, appBasicProvisioningDetails, item);
					paramData.put("appBasicAttribute", appBasicProvisioningDetails);
				}
			} else if (SPN_SPECIAL_ATTRS.contains(attr)) {
				LOGGER.debug(() -> "Received request for special attribute : " + attr);
				switch (attr) {
				case "spn_passwordCredentials":
					if (ProvisioningPlan.Operation.Add.equals(item.getOperation())) {
						// The helper takes and returns the accumulating list, which starts as
						// null. After each Add the update type is set again on every entry,
						// including earlier ones.
						spnPasswordCredentialsToAdd = updatePasswordProvisioningDetails(spnId, spnPasswordCredentialsToAdd, item, "%s%s/servicePrincipals/%s/addPassword");
						spnPasswordCredentialsToAdd.forEach((Consumer<SPNProvisioningDetails>) provDetail -> {
							provDetail.setSecretUpdateType("spnPasswordsToAdd");
						});
						paramData.put("spnPasswordsToAdd", spnPasswordCredentialsToAdd);
					} else if (ProvisioningPlan.Operation.Remove.equals(item.getOperation())) {
						// Removal entries get no secret update type, unlike additions.
						spnPasswordCredentialsToRemove = updatePasswordProvisioningDetails(spnId, spnPasswordCredentialsToRemove, item, "%s%s/servicePrincipals/%s/removePassword");
						paramData.put("spnPasswordsToRemove", spnPasswordCredentialsToRemove);
					} else if (ProvisioningPlan.Operation.Set.equals(item.getOperation())) {
						failAttributeRequest(item, "Unsupported operation SET for this attribute request.");
					}
					break;
				case "spn_app_passwordCredentials":
					if (ProvisioningPlan.Operation.Add.equals(item.getOperation())) {
						appPasswordCredentialsToAdd = updatePasswordProvisioningDetails(appId, appPasswordCredentialsToAdd, item, "%s%s/applications/%s/addPassword");
						appPasswordCredentialsToAdd.forEach((Consumer<SPNProvisioningDetails>) provDetail -> {
							provDetail.setSecretUpdateType("appPasswordsToAdd");
						});
						paramData.put("appPasswordsToAdd", appPasswordCredentialsToAdd);
					} else if (ProvisioningPlan.Operation.Remove.equals(item.getOperation())) {
						appPasswordCredentialsToRemove = updatePasswordProvisioningDetails(appId, appPasswordCredentialsToRemove, item, "%s%s/applications/%s/removePassword");
						paramData.put("appPasswordsToRemove", appPasswordCredentialsToRemove);
					} else if (ProvisioningPlan.Operation.Set.equals(item.getOperation())) {
						failAttributeRequest(item, "Unsupported operation SET for this attribute request.");
					}
					break;
				case "spn_owners":
				case "spn_app_owners":
					// Application and service principal owners share one add list and one remove
					// list. Only the id passed here tells their entries apart.
					String id = "spn_app_owners".equalsIgnoreCase(attr) ? appId : spnId;
					if (ProvisioningPlan.Operation.Add.equals(item.getOperation())) {
						spnOwnersToAdd = prepareOwnerDetailsToAdd(id, spnOwnersToAdd, item);
						paramData.put("spnOwnersToAdd", spnOwnersToAdd);
					} else if (ProvisioningPlan.Operation.Remove.equals(item.getOperation())) {
						spnOwnersToRemove = prepareOwnerDetailsToRemove(id, spnOwnersToRemove, item);
						paramData.put("spnOwnersToRemove", spnOwnersToRemove);
					} else if (ProvisioningPlan.Operation.Set.equals(item.getOperation())) {
						failAttributeRequest(item, "Unsupported operation SET for this attribute request.");
					}
					break;
				// This is reached when an attribute is in the special list but has no case above,
				// and that request is failed.
				default:
					failAttributeRequest(item, "Unsupported attribute request.");
				}
			} else {
				LOGGER.debug(() -> "Received request for attribute : " + attr);
				// Anything not claimed above is treated as a service principal property. The
				// current object is fetched once, and all such changes are patched in one request.
				if (currentSPNProperties == null) {
					currentSPNProperties = getCurrentAppOrSPN(executor, String.format("%s%s/servicePrincipals/%s", getEndpointBaseURL(), getVersion(), spnId));
					if (currentSPNProperties == null) {
						failAttributeRequest(item, "Failed to find existing application, marking update as failed");
						continue;
					}
				}

				if (spnBasicProvisioningDetails == null) {
					spnBasicProvisioningDetails = new SPNProvisioningDetails("PATCH", String.format("%s%s/servicePrincipals/%s", getEndpointBaseURL(), getVersion(), spnId), item);
				} else {
					spnBasicProvisioningDetails.requests.add(item);
				}
				populateProvisioningDetails(currentSPNProperties, spnBasicProvisioningDetails, item);
				paramData.put("spnBasicAttribute", spnBasicProvisioningDetails);
			}
		}
		// A key is added only when at least one request of that kind arrived, so callers see a
		// missing key, never an empty list. An empty input yields an empty map.
		if (isAppRoleAssignment) {
			paramData.put("appRoleAssignments", appRoleAssignmentsList);
		}
		if (isDirectoryRolePresent) {
			paramData.put("roles", directoryRolesList);
		}
		if (isGroupPresent) {
			paramData.put("groups", groupsList);
		}
		if (isAzureRoleAssignment) {
			paramData.put("azureRoleAssignments", azureRolesAssignmentList);
		}
		if (isAzureActiveRoleAssignment) {
			paramData.put("azureActiveRoles", azureRolesActiveList);
		}
		if (isAzureADActiveRoleAssignment) {
			paramData.put("azureADActiveRoles", azureADRolesActiveList);
		}
		return paramData;
	}

}
