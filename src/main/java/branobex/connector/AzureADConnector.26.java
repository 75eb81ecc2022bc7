package branobex.connector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.services.AzureServiceFactory;
import branobex.object.ProvisioningPlan.AttributeRequest;

public class AzureADConnector 
		extends AbstractIQserviceConnector {

	private String _immutableID;
	boolean _isFederatedDomain;

	private ConfigurationDetails configDetails;

	/**
	 * Sorts each attribute request into one bucket of the returned map. Checks run in order and
	 * the first match wins via continue, so moving a branch changes where an attribute lands.
	 */
	public Map prepareParamDataForAccount(List<AttributeRequest> items, boolean isCreateRequest)
			throws Exception {

		boolean createB2BUser = false;
		boolean createB2CUser = false;

		boolean rolePresent = false;
		boolean accessPackagePresent = false;
		boolean servicePrincipalPresent = false;
		boolean skuPresent = false;
		boolean planPresent = false;
		boolean groupPresent = false;
		boolean pwdPresent = false;
		boolean otherMailPresent = false;
		boolean attrPresent = false;
		boolean b2bUsageLocationPresent = false;
		boolean updateB2BUser = false;
		boolean isManagerPresent = false;
		boolean exoAttributePresent = false;
		boolean sharedMailboxPresent = false;
		boolean isAzureRoleAssignment = false;
		boolean channelMembershipAssignment = false;
		boolean azurePIMMembershipAssignment = false;
		boolean azureADPIMMembershipAssignment = false;
		boolean mfaAttributePresent = false;
		boolean isAppRoleAssignment = false;
		

		List groups = new ArrayList();
		List roleList = new ArrayList();
		List accessPackageList = new ArrayList();
		List licensePlans = new ArrayList();
		List skuList = new ArrayList();
		List servicePrincipalList = new ArrayList();
		List exoAttributes = new ArrayList();
		List azureRoleAssigmentRequest = new ArrayList();
		List mfaAttributesList = new ArrayList();
		List appRoleAssignmentsList = new ArrayList();

		AttributeRequest otherMails = null;
		AttributeRequest passwordReq = null;
		AttributeRequest managerAttributeRequest = null;

		Map jsonReqObject = new HashMap();

		String servicePrincipalRoleId = "";

		Map b2cUserJsonRequest = new HashMap();
		Map localUserJsonRequest = new HashMap();
		Map socialUserJsonRequest = new HashMap();

		Map guestUserJsonRequest = new HashMap();

		HashMap paramData = new HashMap();

		String accountType = "User";

		for (AttributeRequest item : items) {
			String name = item.getName();
			String stringVal = null;
			Object itemValue = item.getValue();

			if ("accountType".equals(name)) {
				// Strips all whitespace, so "Guest User B2B" compares equal to "GuestUserB2B".
				accountType = ((String) itemValue).trim().replaceAll("\\s", "");
				continue;
			}

			// Check for b2b attributes

			if ("|invitedUserEmailAddress|inviteRedirectUrl|invitedUserDisplayName|invitedUserType|invitedUserMessageInfo|sendInvitationMessage|"
					.contains("|" + name + "|")
					&& item.getValue() != null) {
				guestUserJsonRequest.put(name, item.getValue());
				continue;
			}
			if ("|enableLocalAccount|creationType|localAccountDisplayName|b2cPassword|b2cForceChangePasswordNextLogin|signInNameType|signInNameValue|"
					.contains("|" + name + "|")
					&& item.getValue() != null) {
				localUserJsonRequest.put(name, item.getValue());
				continue;
			}

			// Used to capture EXO attributes
			if ((name.toUpperCase().startsWith("EXO_") 
					|| name.equalsIgnoreCase("sharedMailbox"))
					&& item.getValue() != null) {
				if (name.equalsIgnoreCase("sharedMailbox")) {
					sharedMailboxPresent = true;
				}
				exoAttributes.add(item);
				exoAttributePresent = true;
				continue;
			}

			// A case-insensitive "_C" suffix is stripped and the request itself is renamed, e.g.
			// "displayName_c" becomes "displayName". The caller's item is changed.
			if (name.toUpperCase().endsWith("_C") && (item.getValue() != null)) {
				String attributeName = name.substring(0, name.length() - "_C".length());
				name = attributeName;
				item.setName(name);
				attributeName = attributeName.toUpperCase();
				
				// These names become upper case ("GROUPS") and still reach their own branches
				// below, which compare ignoring case. On update, other stripped names fall through
				// to the generic handling.
				if ("|GROUPS|ROLES|ASSIGNEDLICENSES|OTHERMAILS|PASSWORD|".contains("|" + attributeName + "|")) {
					name = attributeName;
				} else if (isCreateRequest) {
					b2cUserJsonRequest.put(name, item.getValue());
					continue;
				}
			}
			
			if (("|identityIssuer|socialAccountDisplayName|identityIssuerUserId|enableSocialAccount|".contains("|" + name + "|"))
					&& item.getValue() != null) {
				socialUserJsonRequest.put(name, item.getValue());
				continue;
			}

			if (name.equalsIgnoreCase("manager")) {
				managerAttributeRequest = item;
				isManagerPresent = true;
				continue;
			}

			if (name.equalsIgnoreCase("azureRoleAssignments")) {
				azureRoleAssigmentRequest.add(item);
				isAzureRoleAssignment = true;
				continue;
			}

			// Keeps only the text after the first ';', e.g. "a;b;c" gives "b;c". A null or empty
			// value records nothing.
			if ("invitedUserUsageLocation".equals(name)) {
				if (branobex.tools.Util.isNotNullOrEmpty((String) itemValue)) {
					stringVal = itemValue.toString();
					if (stringVal.contains(";")) {
						int index = stringVal.indexOf(";") + 1;
						itemValue = stringVal.substring(index);
					}
					jsonReqObject.put("usageLocation", itemValue);
					b2bUsageLocationPresent = true;
				}
				continue;
			}

			// Check for singleton attributes
			if (name.equalsIgnoreCase("servicePrincipalRoleId")) {
				// Sent only when servicePrincipals are also present. Otherwise it is dropped, and
				// it defaults to "".
				servicePrincipalRoleId = (String) item.getValue();
				continue;
			}
			
			// Azure Channel Membership Assignment
			if (name.equalsIgnoreCase("channels")) { 
				channelMembershipAssignment = true;
				continue;
			}
			// Azure PIM Assignment 
			if (AzureServiceFactory.AZURE_PIM_MEMBERSHIP_ATTRS.contains(name)) { 
				azurePIMMembershipAssignment = true;
				continue;
			}
			// Azure AD PIM Assignment 
			if (AzureServiceFactory.AZURE_AD_PIM_MEMBERSHIP_ATTRS.contains(name)) { 
				azureADPIMMembershipAssignment = true;
				continue;
			}

			// Names not listed here go to the generic payload. This list must match the branches
			// below, or those branches are never reached. The "mfa_" test is case-sensitive.
			if (!(name.equalsIgnoreCase("groups") || name.equalsIgnoreCase("roles")
					|| name.equalsIgnoreCase("servicePrincipals")
					|| name.equalsIgnoreCase("assignedLicenses")
					|| name.equalsIgnoreCase("assignedPlans")
					|| name.equalsIgnoreCase("otherMails") 
					|| name.equalsIgnoreCase("password") 
					|| name.equalsIgnoreCase("accessPackages")
					|| (name.contains("mfa_"))
					|| (name.equalsIgnoreCase("appRoleAssignments")))) {

				jsonReqObject = handleGenericAttribute(item, jsonReqObject);
				attrPresent = true;
				continue;
			}

			if (name.equalsIgnoreCase("groups")) {
				groupPresent = true;
				groups.add(item);
				continue;
			}

			// On create with Graph API the password goes into the main payload. On update it
			// travels as a separate request. Any other case uses generic handling.
			if (name.equalsIgnoreCase("password")) {
				if (isCreateRequest && configDetails.getUseMSGraphAPI()  
						&& itemValue != null) {
					jsonReqObject.put(name, itemValue);
				} else	if (!isCreateRequest && itemValue != null) {
				pwdPresent = true;
				passwordReq = item;
				} else {
					jsonReqObject = handleGenericAttribute(item, jsonReqObject);
				}
				continue;
			}

			if (name.equalsIgnoreCase("roles")) {
				rolePresent = true;
				roleList.add(item);
				continue;
			}

			if (name.equalsIgnoreCase("servicePrincipals")) {
				servicePrincipalPresent = true;
				servicePrincipalList.add(item);
				continue;
			}

			if (name.equalsIgnoreCase("assignedLicenses")) {
				skuPresent = true;
				skuList.add(item);
				continue;
			}
			if (name.equalsIgnoreCase("assignedPlans")) {
				planPresent = true;
				licensePlans.add(item);
				continue;
			}
			
			// Only the last non-null otherMails request is kept. The manager request is handled
			// the same way.
			if (name.equalsIgnoreCase("otherMails")) {
				if (itemValue != null) {
					otherMailPresent = true;
					otherMails = item;
				}
				continue;
			}
			
		
			if (name.equalsIgnoreCase("accessPackages")) {
				accessPackagePresent = true;
				accessPackageList.add(item);
				continue;
			}
			
			if ((name.contains("mfa_"))) {
				mfaAttributePresent = true;
				mfaAttributesList.add(item);
				continue;
			}
			
			if (name.equalsIgnoreCase("appRoleAssignments")) {
				isAppRoleAssignment = true;
				appRoleAssignmentsList.add(item);
				continue;
			}
		}

		if ("GuestUserB2B".equalsIgnoreCase(accountType)) {
			createB2BUser = true;
		}
		
		if ("|LOCALUSERB2C|SOCIALUSERB2C|"
				.contains("|" + accountType.toUpperCase() + "|")) {
			createB2CUser = true;
		}
		
		// B2B gets primaryData later regardless of attrPresent. B2C never gets primaryData, so its
		// generic attributes are not sent there.
		if (attrPresent && !createB2BUser && !createB2CUser) {
			paramData.put("primaryData", jsonReqObject);
		}
		if (groupPresent) {
			paramData.put("groups", groups);
		}
		if (rolePresent) {
			paramData.put("roles", roleList);
		}
		if (accessPackagePresent) {
			paramData.put("accessPackages", accessPackageList);
		}
		if (mfaAttributePresent) {
			paramData.put("mfaAttributes", mfaAttributesList);
		}
		if (isAppRoleAssignment) {
			paramData.put("appRoleAssignments", appRoleAssignmentsList);
		}
		if (servicePrincipalPresent) {
			paramData.put("servicePrincipals", servicePrincipalList);
			paramData.put("servicePrincipalRoleId", servicePrincipalRoleId);
		}
		if (skuPresent) {
			paramData.put("assignedLicenses", skuList);
		}
		if (planPresent) {
			paramData.put("assignedPlans", licensePlans);
		}
		if (otherMailPresent) {
			paramData.put("otherMails", otherMails);
		}
		if (pwdPresent) {
			paramData.put("password", passwordReq);
		}
		if (isManagerPresent) {
			paramData.put("manager", managerAttributeRequest);
		}
		if (isAzureRoleAssignment) {
			paramData.put("azureRoleAssignments", azureRoleAssigmentRequest);
		}
		if (exoAttributePresent) {
			paramData.put("exoAttributeData", exoAttributes);
		}

		// A guest user needs a follow-up update when a usage location or any generic attribute is
		// present.
		if (createB2BUser == true && (b2bUsageLocationPresent == true || jsonReqObject.isEmpty() == false)) {
			updateB2BUser = true;
		}

		if (groupPresent || rolePresent || skuPresent || planPresent || otherMailPresent || pwdPresent
				|| updateB2BUser || isManagerPresent || isAzureRoleAssignment || azurePIMMembershipAssignment ||
					servicePrincipalPresent || azureADPIMMembershipAssignment || channelMembershipAssignment ||
					accessPackagePresent || mfaAttributePresent || isAppRoleAssignment) {
			paramData.put("updateAttribute", true);
		}
		// sharedMailbox counts as an entitlement change, but other EXO attributes do not.
		paramData.put("isEntitlementReq", (sharedMailboxPresent || groupPresent || rolePresent || skuPresent || planPresent || accessPackagePresent
				|| servicePrincipalPresent || isAppRoleAssignment) ? true : false);

		// This runs after the loop, so an unknown type is rejected only after every request was
		// sorted and renamed.
		if (accountType != null 
				&& !"GuestUserB2B".equalsIgnoreCase(accountType) 
				&& !"User".equalsIgnoreCase(accountType) 
				&& !"|LOCALUSERB2C|SOCIALUSERB2C|".contains(accountType.toUpperCase())) {
				throw new ConnectorException("Unkown Account Type provided in request");
		}

		if (createB2BUser) {
			paramData.put("GuestUserData", guestUserJsonRequest);
			paramData.put("primaryData", jsonReqObject);
			// Clears the instance's federation state so it does not carry over into this guest or
			// B2C request.
			_isFederatedDomain = false;
			_immutableID = null;
		}

		if (createB2CUser) {
			// Local or social fields are merged after the "_C" ones, so they win on a key clash.
			// Only one of the two sets is sent.
			if ("LocalUserB2C".equalsIgnoreCase(accountType)) {
				b2cUserJsonRequest.putAll(localUserJsonRequest);
			} else {
				b2cUserJsonRequest.putAll(socialUserJsonRequest);
			}
			paramData.put("B2CUserData", b2cUserJsonRequest);
			paramData.put("accountType", accountType);
			_isFederatedDomain = false;
			_immutableID = null;
		}
		
		if (channelMembershipAssignment == true) { 
			paramData.put("channels", true);
		}

		if (azurePIMMembershipAssignment == true) { 
			paramData.put("azurePIMRequestPresent", true);
		}
		
		if (azureADPIMMembershipAssignment == true) { 
			paramData.put("azureADPIMRequestPresent", true);
		}

		return paramData;
	}

}
