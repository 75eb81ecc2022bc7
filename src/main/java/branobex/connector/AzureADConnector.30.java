package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

public class AzureADConnector extends AbstractIQserviceConnector {

	private HttpResponseWrapper httpResponse;
	private static String DEFAULT_MS_VERSION;
	private String responseErrorMsg;
	private ConfigurationDetails configDetails;
	String iqserviceRequestID;
	public static Set<Integer> RETRYABLE_RESPONSE_CODE;
	private Set<String> RETRYABLE_ERROR_WITH_ID_FOR_OWNERS;
	private static ConnectorLogger logger;

	/**
	 * Aligns the request with the roles already fetched. With requested [A, B] and fetched [B, C],
	 * the request becomes Add [A] and the returned request is Remove [C]. If nothing is new, the
	 * request's op and value are left as they came in.
	 */
	private ProvisioningPlan.AttributeRequest buildPIMRequest(ProvisioningPlan.AttributeRequest request,
			String nativeIdentity, Map<String, Object> fetchedObjectMap) throws Exception {
		List<String> roleIds = Collections.EMPTY_LIST;
		if (null != request.getValue()) {
			roleIds = AzureUtils.getRequestValuesAsList(request);
		}
		List fetchedValues = Collections.EMPTY_LIST;
		ProvisioningPlan.AttributeRequest removeRequest = null;
		// Only these four attribute names are compared with fetched values. Any other name keeps
		// fetchedValues empty, so every requested role is added and nothing is removed.
		if (branobex.tools.Util.isNotNullOrEmpty(request.getName())) {
			switch (request.getName()) {
			case "azureADEligibleRoles":
				if (!AzureUtils.isNullOrEmpty(fetchedObjectMap.get("azureADEligibleRoles")))
					fetchedValues = (List) fetchedObjectMap.get("azureADEligibleRoles");
				break;
			case "azureADActiveRoles":
				if (!AzureUtils.isNullOrEmpty(fetchedObjectMap.get("azureADActiveRoles")))
					fetchedValues = (List) fetchedObjectMap.get("azureADActiveRoles");
				break;
			case "azureEligibleRoles":
				if (!AzureUtils.isNullOrEmpty(fetchedObjectMap.get("azureEligibleRoles")))
					fetchedValues = (List) fetchedObjectMap.get("azureEligibleRoles");
				break;
			case "azureActiveRoles":
				if (!AzureUtils.isNullOrEmpty(fetchedObjectMap.get("azureActiveRoles")))
					fetchedValues = (List) fetchedObjectMap.get("azureActiveRoles");
				break;
			}
		}
		List newRoleIdstoAdd = new ArrayList<>(roleIds);
		newRoleIdstoAdd.removeAll(fetchedValues);
		if (!newRoleIdstoAdd.isEmpty()) {
			request.setOp(ProvisioningPlan.Operation.Add);
			request.setValue(newRoleIdstoAdd);
		}

		// This works on the list taken from fetchedObjectMap, so that map's entry loses the
		// requested roles in place.
		fetchedValues.removeAll(roleIds);

		if (!fetchedValues.isEmpty()) {
			removeRequest = new ProvisioningPlan.AttributeRequest();
			removeRequest.setName(request.getName());
			removeRequest.setOp(ProvisioningPlan.Operation.Remove);
			removeRequest.setValue(fetchedValues);
		}
		return removeRequest;

	}

	public ProvisioningResult createDistributionGroupUsingExchangeOnlineRequestHandler(Map<String, Object> reqMap,
			List<ProvisioningPlan.AttributeRequest> attrRequests) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		ExchangeOnlineRequestHandler handler = getExchangeOnlineRequestHandler(false);
		if (iqserviceRequestID != null)
			handler.setIqserviceRequestID(iqserviceRequestID);
		result = handler.createDistributionGroup(attrRequests, reqMap);
		String objectId = reqMap.get("id") != null ? (String) reqMap.get("id") : null;
		if (branobex.tools.Util.isNotNullOrEmpty(objectId)) {
			try {
				// The configured lag is in seconds and is multiplied into the milliseconds
				// Thread.sleep expects, so 5 becomes 5000.
				Thread.sleep(this.configDetails.getCreateGroupTimelag() * 1000);
			} catch (InterruptedException e) {
				AzureADConnector.logger.debug(() -> {
					return e;
				});
			}
			branobex.object.ResourceObject object = new branobex.object.ResourceObject();
			try {
				object = getObject("group", objectId, null);
			} catch (Exception e) {
				AzureADConnector.logger.info(() -> {
					return "Creating RO from request attributes as Get-Object failed with error : " + e.getMessage();
				});
				// When the read-back fails, the returned object is built only from the request
				// attributes, so it holds just what was sent.
				object = AzureUtils.prepareROFromAttributeRequest(attrRequests, objectId, "group", "displayName");
			}
			if (reqMap.get("owners") != null
					&& !branobex.tools.Util.isEmpty((List) reqMap.get("owners"))) {
				List ownersList = new ArrayList();
				// Owner values may be a list or a single string per request, and both are
				// flattened into one owners list.
				for (ProvisioningPlan.AttributeRequest ownerReq : branobex.tools.Util
						.safeIterable((List<ProvisioningPlan.AttributeRequest>) reqMap.get("owners"))) {
					if (ownerReq.getValue() instanceof List)
						ownersList.addAll((List) ownerReq.getValue());
					else
						ownersList.add((String) ownerReq.getValue());
				}
				object.setAttribute("owners", ownersList);
			}
			result.setObject(object);
		}
		return result;
	}

	public String deleteDistributionGroupExchangeOnlineRequestHandler(String groupIdentity) throws Exception {
		ExchangeOnlineRequestHandler handler = getExchangeOnlineRequestHandler(false);
		if (iqserviceRequestID != null)
			handler.setIqserviceRequestID(iqserviceRequestID);
		return handler.deleteDistributionGroup(groupIdentity);
	}

	public ProvisioningResult updateDistributionGroupUsingExchangeOnlineRequestHandler(Map<String, Object> reqMap,
			List<ProvisioningPlan.AttributeRequest> attrRequests, String nativeIdentifier) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		ExchangeOnlineRequestHandler handler = getExchangeOnlineRequestHandler(false);
		if (iqserviceRequestID != null)
			handler.setIqserviceRequestID(iqserviceRequestID);
		reqMap.put("attrsRequestList", attrRequests);
		result = handler.updateDistributionGroup(reqMap, nativeIdentifier);
		// Status becomes failed whenever the handler returns an errors list, whatever the status
		// it set.
		if (result.getErrors() != null) {
			result.setStatus(ProvisioningResult.STATUS_FAILED);
		}
		return result;
	}

	public ProvisioningResult createTeamForO365Group(String groupId, StringBuffer params) {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		int responseCode = 201;
		try {
			String url = getRequestDetails("activateTeams", groupId).getEndpoint();
			// the team endpoint may answer 404 until the new group is visible, so retry at a fixed interval
			AzureADConnector.RETRYABLE_RESPONSE_CODE.add(404);
			configDetails.setUseFixedRetryInterval(true);
			configDetails.setFixedRetryInterval(10000);
			responseCode = executeProvisioningRequest(url, "PUT", params, false);
			if (responseCode != 201)
				throw new ConnectorException(retrieveErrorMessage());
		} catch (Exception e) {
			AzureADConnector.logger.error(() -> {
				return "Team activation for group failed : ";
			}, e);
			result.addError("Team activation for group failed : " + e.getMessage());
			result.setStatus(ProvisioningResult.STATUS_FAILED);
		} finally {
			// Undoes the temporary retry settings whether activation succeeded or failed. The
			// retryable code set is static, so 404 is removed from it here even if it was already
			// there before this call.
			AzureADConnector.RETRYABLE_RESPONSE_CODE.remove(404);
			configDetails.setUseFixedRetryInterval(false);
			configDetails.setFixedRetryInterval(0);
		}
		return result;
	}

	private ProvisioningResult addRemoveGroupOwner(String groupId, List<String> owners, String reqType,
			String userRelation) {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String erroMsg = null;
		StringBuilder urlBuffer = null;
		int responseCode = 201;
		// Builds msGraph base + version + "groups/" + groupId + "/" + userRelation + "/", which
		// each owner operation appends to.
		urlBuffer = new StringBuilder(
				this.configDetails.getResourceBase("msGraph")
						+ AzureADConnector.DEFAULT_MS_VERSION + "groups" + "/");
		urlBuffer.append(groupId);
		urlBuffer.append("/" + userRelation + "/");
		try {
			for (String owner : owners) {
				erroMsg = perfromOwnerOps(owner, reqType, urlBuffer.toString());
				boolean retryWithID = false;
				String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
				if (null != erroMsg) {
					// Retries with the looked-up object id only when the owner is not UUID-shaped
					// and the error contains one of the retryable texts.
					if (!Pattern.matches(UUIDPattern, owner))
						for (String err : this.RETRYABLE_ERROR_WITH_ID_FOR_OWNERS) {
							if (erroMsg.contains(err))
								retryWithID = true;
						}
				}
				if (retryWithID) {
					String id = null;
					try {
					id = getUserProperty(owner, "objectId",true);
					}
					catch (Exception e) {
						// lookup failure leaves id null and keeps the first error
					}
					if (null != id) {
						erroMsg = perfromOwnerOps(id, reqType, urlBuffer.toString());
					}
				}
				// An "already exist" reply means the owner is already in the relation and counts
				// as success. Other failures are recorded, and the loop moves on to the next
				// owner.
				if (erroMsg == null
						|| erroMsg.contains("One or more added object references already exist for the following modified properties"))
					continue;
				String logMsg = "Add/Remove " + userRelation + " failed for group id" + groupId + " : " + erroMsg;
				AzureADConnector.logger.error(() -> {
					return logMsg;
				});
				result.addError("Add/Remove " + userRelation + " failed for group id :" + groupId + erroMsg);
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
			return result;
		} catch (Exception e) {
			// An exception with the "already exist" text leaves the result committed, but any
			// owners after it are not processed.
			if (e.getMessage() == null || !e.getMessage()
					.contains("One or more added object references already exist for the following modified properties")) {
				AzureADConnector.logger.error(() -> {
					return "Add/Remove " + userRelation + " failed for group id" + groupId + " : ";
				}, e);
				result.addError(
						"Add/Remove " + userRelation + " failed for group id" + groupId + " : " + e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
			return result;
		}
	}

	private String perfromOwnerOps(String owner, String reqType, String groupURL) throws Exception {
		String erroMsg = null;
		String ownerUrl = null;
		StringBuffer paramBuffer = null;
		int responseCode = 201;
		String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
		if (!Pattern.matches(UUIDPattern, owner) && owner.contains("#EXT#"))
			try {
				getUserProperty(owner, "objectId",true);
			}
			catch (Exception e) {
				// a failed lookup does not stop the owner operation
			}
			

		ownerUrl = this.configDetails.getResourceBase("msGraph")
				+ AzureADConnector.DEFAULT_MS_VERSION + "users" + "/" + owner;
		String append = null;
		// POST targets ".../$ref" with an @odata.id body pointing at the user. DELETE targets
		// ".../{owner}/$ref" with no body.
		if (reqType.equalsIgnoreCase("POST")) {
			append = "$ref";
			Map jsonObject = new HashMap();
			jsonObject.put("@odata.id", ownerUrl);
			paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
		} else if (reqType.equalsIgnoreCase("DELETE"))
			append = owner + "/" + "$ref";
		responseCode = executeProvisioningRequest(groupURL + append, reqType, paramBuffer, false);
		// 201 and 204 both count as success and return null. Any other code returns a message with
		// the code and the error text.
		if (responseCode == 204 || responseCode == 201)
			return erroMsg;
		if (httpResponse != null)
			responseErrorMsg = httpResponse.getResponse();
		erroMsg = "Response Code - " + responseCode + " Error -  " + retrieveErrorMessage();
		String logMsg = erroMsg;
		AzureADConnector.logger.debug(() -> {
			return logMsg;
		});
		return erroMsg;
	}

	public void addGroupMember(ProvisioningPlan.AttributeRequest item, String groupId, ProvisioningResult result) {
		List ownerReceived = new ArrayList();
		Object value = item.getValue();
		// A null, empty or blank value yields no members, so the result stays committed without
		// any request.
		if (value instanceof List && !branobex.tools.Util.isEmpty((List) value)) {
			ownerReceived.addAll((List) value);
		} else if (!(value instanceof List) && branobex.tools.Util.isNotNullOrEmpty((String) value)) {
			ownerReceived.add((String) value);
		}
		ProvisioningResult memberResult = addRemoveGroupOwner(groupId, ownerReceived, "POST",
				"members");
		item.setResult(memberResult);
	}
}
