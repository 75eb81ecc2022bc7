package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.Constants;
import branobex.object.ProvisioningPlan;
import branobex.object.RpcResponse;

/**
 * An extension of the LDAP connector for handling customization specific to
 * Active Directory.
 */
public class ADLDAPConnector extends LDAPConnector {

	private static ConnectorLogger _log;

	public static String ATTR_DN;



	/**
	 * For a modify request on a shared mailbox, fetch the current values of the
	 * SMB permission attributes that the request sets and add them to the rpc
	 * data under "existingSharedMailboxMembers". Attributes without a value are
	 * added with a single blank. Nothing is done when running in IdentityNow.
	 * 
	 * @param req {@link ProvisioningPlan.AbstractRequest} 
	 * @param identity the shared mailbox identity
	 * @param rpcData {@link Map}
	 */
	private void populateExistingSMBMembership(ProvisioningPlan.AbstractRequest req, String identity,
			Map<String, Object> rpcData) {
		if (null != req && "sharedMailbox".equalsIgnoreCase(req.getType())
				&& ProvisioningPlan.ObjectOperation.Modify.equals(req.getOp())
				&& !Util.isIdentityNow()) {
			// Collect the Set attribute requests on SMB permission attributes
			List<ProvisioningPlan.AttributeRequest> smbRequest = req.getAttributeRequests().stream()
					.filter(attr -> attr.getName() != null && ProvisioningPlan.Operation.Set.equals(attr.getOp())
							&& Constants.SMB_PERMISSIONS_LOWERCASE.contains(attr.getName().toLowerCase())).collect(Collectors.toList());
		
			if (!Util.isEmpty(smbRequest)) {
				List<String> attsToGet = new ArrayList<>();
				for (ProvisioningPlan.AttributeRequest attr : smbRequest) {
					attsToGet.add(attr.getName());
				}
				Map<String, Object> existingMembership = fetchExistingMembersofSMB(identity, attsToGet);
				// A failed fetch returns null, and then nothing is added to rpcData.
				if (!Util.isEmpty(existingMembership)) {
					Map<String, Object> existingMembershipNonNull = new HashMap<>();
					for (String key : existingMembership.keySet()) {
						if (existingMembership.get(key) != null) {
							existingMembershipNonNull.put(key, existingMembership.get(key));
						} else {
							// A null value becomes a single blank so the attribute key is still
							// present in the rpc data.
							existingMembershipNonNull.put(key, " ");
						}
					}
					rpcData.put("existingSharedMailboxMembers", existingMembershipNonNull);
				}
			}
		}
	}
	
	/**
	 * Fetch the existing SMB membership from application store
	 * @param objectname the shared mailbox identity
	 * @param attributesToFetch names of the attributes to fetch
	 * @return the fetched attributes, or null if fetching failed
	 */
	private Map<String, Object> fetchExistingMembersofSMB(String objectname, List<String> attributesToFetch) {	
		Map<String, Object> smbMembersMap = null;
		// Look up the shared mailbox's managed attribute through the connector services
		try {
			Map<String, Object> queryParams = new HashMap<>();

			queryParams.put("value", objectname);
			queryParams.put("type", "sharedMailbox");
			queryParams.put("application", getApplication());

			Class<?> clazz = Class.forName("branobex.object.ManagedAttribute");
			smbMembersMap = getConnectorServices().getAttributes(clazz, queryParams, attributesToFetch);

		} catch (Exception e) {
			final Exception _exception = e;
			_log.debug(() -> get_requestID() + " Exception occurred while fetching SMB members using ConnectorServices" + _exception.getMessage());
		}
		return smbMembersMap;
	}

	
	/**
	 * Get the DN after Inbound Move or Rename operation has been executed on FA
	 * @param rpcResponse the response returned by FA
	 * @param nativeId the DN before the operation
	 * @return the new DN, or null if it could not be formed
	 */
	private String getDNAfterMoveRenameOperation(RpcResponse rpcResponse, final String nativeId) {
		String returnDN = null;

		try {
			// A DN returned by FA takes precedence over building one from the request.
			String updatedDistinguishedName = Util.otos(getValueFromResponseAttributes(rpcResponse, ATTR_DN));
			if (Util.isNotNullOrEmpty(updatedDistinguishedName)) {
				returnDN = updatedDistinguishedName;
			} else {
				StringBuilder dnBuilder = new StringBuilder();
				// If "returnRequest" is absent, the cast yields null and the next line throws. The
				// catch then makes the method return null.
				ProvisioningPlan.AccountRequest accountRequest = (ProvisioningPlan.AccountRequest) getValueFromResponseAttributes(rpcResponse, "returnRequest");
				ProvisioningPlan.AttributeRequest newNameRequest = accountRequest.getAttributeRequest("AC_NewName");
				ProvisioningPlan.AttributeRequest newParentRequest = accountRequest.getAttributeRequest("AC_NewParent");

				String newName = (null != newNameRequest) ? Util.otos(newNameRequest.getValue()) : "";
				String newParent = (null != newParentRequest) ? Util.otos(newParentRequest.getValue()) : "";

				String commonName = "CN=" + ADUtil.getCommonName(nativeId);
				// Skips "CN=<name>," and assumes nativeId starts with that exact prefix. For
				// example, "CN=Ann,OU=Users,DC=x" gives "CN=Ann" (6 chars) and a parent of
				// "OU=Users,DC=x". A shorter nativeId throws, and the method then returns null.
				String parentName = nativeId.substring(commonName.length() + 1);

				// Whichever part the request leaves empty is kept from the old DN. So a rename
				// keeps the parent and a move keeps the CN.
				newName = Util.isNotNullOrEmpty(newName) ? newName : commonName;
				newParent = Util.isNotNullOrEmpty(newParent) ? newParent : parentName;

				dnBuilder.append(newName).append(",").append(newParent);
				returnDN = dnBuilder.toString();
			}

		} catch (final Exception e) {
			_log.debug(() -> " Exception occurred while getting updating DN during DN formation : " + e.getMessage());
		}
		return returnDN;
	}
	
	/**
	 * This method is used to fetch value for specified key from RPCResponse that is returned 
	 * by FA after executing request.
	 * @param rpcResponse the response returned by FA
	 * @param key the result attribute name
	 * @return the value, or null if the response, key or result attributes are missing
	 */
	private Object getValueFromResponseAttributes(RpcResponse rpcResponse, String key) {
		// Returns null when the response is null, the key is empty or there are no result
		// attributes.
		Object value = null != rpcResponse && !Util.isNullOrEmpty(key) && !Util.isEmpty(rpcResponse.getResultAttributes())
				? rpcResponse.getResultAttributes().get(key) : null;
		return value;
	}

}
