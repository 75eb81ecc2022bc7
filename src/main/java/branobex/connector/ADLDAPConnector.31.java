package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.SharedMailboxUtil;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * This class is for the Active Directory Connector.
 */
public class ADLDAPConnector extends LDAPConnector {

	private static ConnectorLogger _log = ConnectorLogger.getLogger(ADLDAPConnector.class);

	// AD attributes replacement
	public static String ATTR_OBJECT_SID;
	public static String ATTR_MSDS_PRINCIPAL_NAME;

	// Set when attribute level results are recorded, so that failed attribute
	// requests count as a partial success of an account creation
	private boolean _setAttributeLevelResult = false;

	/** Stores the server on which account was created.*/
	String _createdOnServer;

	// SharedMailbox Util
	private SharedMailboxUtil _sharedMailboxUtil;

	private Map<String, List<String>> _preLoadedUsersShMbx;

	/**
	 * This method initializes the shared mailbox resource object iterator
	 * @param objectType The object type.
	 * @param filter The filter.
	 * @param options The option map.
	 * @return CloseableIterator Return the shared mailbox object iterator
	 */
	public CloseableIterator<branobex.object.ResourceObject> getSharedMBIterator(String objectType, Filter filter,
			Map<String, Object> options) throws ConnectorException {

		CloseableIterator<branobex.object.ResourceObject> sharedMBIterator =null ;
		try
		{
		RPCService service = getService();
		Schema sharedMBSchema = getApplication().getSchema("sharedMailbox");
		SharedMailboxUtil shmbUtil = new SharedMailboxUtil(this,service);
		sharedMBIterator = shmbUtil.getSharedMBIterator(objectType, sharedMBSchema, filter, options);
		}catch( ConnectorException ce)
		{
			// Logged with the request id and rethrown, so the caller still sees the failure.
			_log.error(() -> {
				return get_requestID()+ " Error occurred while initializing Shared Mailbox iterator ";
			},ce);
			throw ce;
		}
		return sharedMBIterator;
	}

	/**
	 * This method checks whether the shared mailbox aggregation is configured
	 * @return boolean
	 */
	public boolean isSharedMbxAttributeInSchema() {
		boolean preloadShMbx = false;
		Schema accountSchema = getApplication().getSchema("account");
		if (accountSchema != null && accountSchema.getAttributeDefinition("memberOfSharedMailbox") != null)
			preloadShMbx = true;

		return preloadShMbx;
	}



	/*
	* This method preloads the shared mailbox from  IQ service
	* @param requestId iqservice request id
	* @param readCachedData read cached data
	* @param getObjAttributes getObjAttributes
	*/
	public void preloadSharedMBForAccountAgg(StringBuilder requestId, boolean readCachedData, Map getObjAttributes)
	{
		try{
		RPCService service = getService();
		// Created once and reused, so a later disposeCachedSharedMBStore call goes through the
		// same instance used for the preload.
		if(_sharedMailboxUtil==null)
			_sharedMailboxUtil = new SharedMailboxUtil(this,service);

		_sharedMailboxUtil.callIQServiceToPreloadSharedMBforUsers(requestId, readCachedData,getObjAttributes);

		// An empty result keeps whatever was preloaded before instead of clearing it.
		if(!Util.isEmpty(_sharedMailboxUtil.getUserToSharedMB())) {
			_preLoadedUsersShMbx = _sharedMailboxUtil.getUserToSharedMB();
		} else {
			_log.debug(() -> {
				return "No Shared Mailbox data returned from the IQService.";
			});
		}
		}catch (Exception e)
		{
			// Failures are logged and swallowed, so account aggregation goes on without shared
			// mailbox memberships. A missing IQService host or port gets its own warning naming
			// the property.
			if(e.getMessage() != null && e.getMessage().contains("IQService Host and/or Port must have a valid value"))
			{
				String errorMsg = "IQService must be configured to aggregate property :memberOfSharedMailbox";
				_log.warn(() -> {
					return errorMsg ;
				});
			}
			else {
				_log.warn(() -> {
					return get_requestID()+ " Error occurred while getting user's shared mailbox memberships from the IQService";
				}, e);
			}
		}
	}

	public void preloadSharedMBForAccountAgg(StringBuilder requestId,boolean readCachedData) {
		preloadSharedMBForAccountAgg(requestId,readCachedData,null);
	}

	/*
	* This method returns the list of shared mailboxes in which a user is a member
	* @param userObj user object with the distinguishedName attribute
	* @return listOfShMailboxes List of shared mailboxes
	*/
	public List<String> getUsersSharedMailboxes(branobex.object.ResourceObject userObj) {
		// Lookup order is distinguishedName, then ATTR_MSDS_PRINCIPAL_NAME, then ATTR_OBJECT_SID.
		// A key mapped to an empty list falls through to the next key. When nothing matches, or no
		// data was preloaded, a new empty list comes back.
		List<String> listOFShMbx = new ArrayList<String>();
		if(!Util.isEmpty(_preLoadedUsersShMbx))
		{
			Map userMap = _preLoadedUsersShMbx;
			if(userObj.getAttribute("distinguishedName")!=null)
			{
				String userDN = (String)userObj.getAttribute("distinguishedName");
				if(userMap.containsKey(userDN) && !Util.isEmpty((Collection)userMap.get(userDN))) {
					// Returns the list held in the preloaded map itself, so changes to it show up
					// for later lookups.
					listOFShMbx =(List<String>)userMap.get(userDN);
				}
			}
			if(Util.isEmpty(listOFShMbx) && userObj.getAttribute(this.ATTR_MSDS_PRINCIPAL_NAME)!=null) {
				String userName = (String)userObj.getAttribute(this.ATTR_MSDS_PRINCIPAL_NAME);
				if(userMap.containsKey(userName) && !Util.isEmpty((Collection)userMap.get(userName))) {
					listOFShMbx =(List<String>)userMap.get(userName);
				}
			}
			if(Util.isEmpty(listOFShMbx) && userObj.getAttribute(this.ATTR_OBJECT_SID)!=null) {
				String userName = (String)userObj.getAttribute(this.ATTR_OBJECT_SID);
				if(userMap.containsKey(userName) && !Util.isEmpty((Collection)userMap.get(userName))) {
					listOFShMbx =(List<String>)userMap.get(userName);
				}
			}
		}

		return listOFShMbx;
	}

	/**
	 * This method clears the cached shared mailbox data
	 * @param requestId  iqservice request id
	 */
	public void disposeCachedSharedMBStore(String requestId) {
		try{
			RPCService service = getService();
			getApplication().getSchema("sharedMailbox");
			if(_sharedMailboxUtil==null)
				_sharedMailboxUtil = new SharedMailboxUtil(this,service);

			_sharedMailboxUtil.callIQServiceToClearCachedData(requestId);
			}catch (Exception e)
			{
					_log.warn(() -> {
						return get_requestID()+ " Failed to dispose cached shared mailbo data";
					}, e);
			}

	}


	/**
	 * Check If the Account is Created successfully and roll back is needed on failure
	 */
	private boolean isRollbackCheckNeededOnError(ProvisioningPlan.AbstractRequest req) {
		boolean isRollbackNeededOnError = false;
		// Rollback applies only to account Create requests on applications with
		// rollbackCreatedAccountOnError enabled.
		if(req != null && getBooleanAttribute("rollbackCreatedAccountOnError") && req instanceof ProvisioningPlan.AccountRequest
				&& ProvisioningPlan.ObjectOperation.Create.equals(req.getOp())){
			isRollbackNeededOnError = true;
		}
		return isRollbackNeededOnError;
	}

	/**
	 *
	 * Check for partial status
	 */
	private boolean isPartialSuccessForCreateAccount(RpcResponse rpcResponse) {

		// A create only counts as partial when a server was recorded for it; without one, errors
		// or warnings never make it partial.
		if (Util.isNullOrEmpty(_createdOnServer)) {
			return false;
		} else if (!Util.isEmpty(rpcResponse.getErrors())) {
			return true;
		}
		else
		{
			// Failed attribute requests decide the result only once attribute level results are
			// being recorded; otherwise only errors and the messages below do.
			if(_setAttributeLevelResult && anyAttributeRequestFailed(rpcResponse))
				return true;
		}

		for (String warn : Util.safeIterable(rpcResponse.getMessages())) {
			// Whitespace runs are collapsed and the text lowercased, so the lowercase phrases
			// below match however the message wraps or is capitalised. Null or empty messages
			// become "" and match nothing.
			String warnMessage = (!Util.isNullOrEmpty(warn)) ? warn.replaceAll("\\s+", " ").toLowerCase() : "";
			if (warnMessage.contains("account created but failed to modify") ||
					warnMessage.contains("exchange provisioning skipped as mandatory input 'exchange alias") ||
					warnMessage.contains("error occurred while setting primary group") ||
					warnMessage.contains("error occurred while setting group membership") ||
					warnMessage.contains("failed while connecting to group") ||
					warnMessage.contains("create operation is successful but post script execution failed")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Roll back already created Account due to failure
	 * @return true on successful roll back
	 */
	private boolean rollbackCreatedAccount(ProvisioningPlan.AbstractRequest request) {
		boolean rollBackSucceeded = false;
		//create delete request and send
		ProvisioningPlan.AccountRequest deleteReq = new ProvisioningPlan.AccountRequest();
		deleteReq.setOp(ProvisioningPlan.ObjectOperation.Delete);
		deleteReq.setNativeIdentity(request.getNativeIdentity());
		// The delete is pinned to the server that created the account, through preferredServer.
		if (!Util.isEmpty(_createdOnServer)) {
			Attributes prefServer = new Attributes();
			prefServer.put("preferredServer", _createdOnServer);
			deleteReq.setArguments(prefServer);
		}
		try {
			Map data = new HashMap();
			Application appObj = (Application)getConnectorServices().deepCopy(getApplication());
			Map app = appObj.getAttributes();
			EncodePasswords(app);
			app = ADUtil.removeSpacesFromAppDNAttributes(app);
			if (Util.isIdentityNow()) {
				app.put("authorizationType", "simple");
			}
			data.put("Request", deleteReq);
			data.put("Application", app);
			RPCService service = getService();
			service.checkForErrors(false);
			// The timeout is chosen by the original request's operation, not by Delete.
			addIQServiceDefaultTimeoutIfRequired(data, request.getOp());
			RpcRequest deleteRPCReq = new RpcRequest("ADConnector", "provision", data);
			_log.debug(() -> {
				return get_requestID() + "Calling IQService to rollback created account ";
			});
			RpcResponse response = service.execute(deleteRPCReq);
			// A null response returns false without logging anything. Any exception also returns
			// false, so a failed rollback never throws.
			if (response != null  && Util.isEmpty(response.getErrors())) {
				rollBackSucceeded = true;
			} else if (response != null && !Util.isEmpty(response.getErrors())) {
				_log.warn(() -> {
					return get_requestID() + " Failed to rollback created account with partial attributes, error : " + Util.listToCsv(response.getErrors());
				});
			}
		} catch (Exception ex) {
			_log.warn(() -> {
				return get_requestID() + " Failed to rollback created account with partial attributes " + ex.getMessage();
			});
		}
		return rollBackSucceeded;
	}

}
