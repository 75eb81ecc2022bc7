/*
 * Turns provisioning attribute requests into PowerShell command strings for Exchange mailbox
 * settings, shared-mailbox permissions, distribution-group membership and distribution-group
 * create, update and delete. It sends them through the RPCService as "AzureADConnector" requests
 * and maps the returned per-command statuses back onto each AttributeRequest. It also parses the
 * JSON text returned by getObject and paged iterateObjects calls into maps keyed by user principal
 * name or group object id. Every request is built by writing keys into the shared app map and
 * sending that map as "Application", so keys written by one call stay there for later calls. The
 * request id learned from testConfiguration or from an iterate response is attached to later
 * requests.
 */
package branobex.connector.azuread;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.RPCService;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * One instance carries the schema, object type, RPC service, application map and flags for a run;
 * the setters for the request id, the session flag, the per-attribute flag and the
 * distribution-group map must be called before the methods that read them, since the constructor
 * leaves those at their defaults.
 */
public class ExchangeOnlineRequestHandler {
	
	private static ConnectorLogger logger = ConnectorLogger.getLogger(ExchangeOnlineRequestHandler.class);
	
	private List<AttributeRequest> exoAttributeRequests;	
	
	/**
	 * Read for the multi-valued check on "EXO_"-prefixed attributes and sent as "SchemaAttributes"
	 * in provision and iterate requests.
	 */
	private Schema schema;
	
	private String objectType;
	
	/**
	 * Executes every RpcRequest this class builds; all remote work goes through it.
	 */
	private RPCService service;
	
	/**
	 * Filled by testConfiguration and by each iterate response, then set on later getObject,
	 * provision and iterate requests so they carry the same id.
	 */
	private String iqserviceRequestID;
	
	/**
	 * Mutated in place by every call and sent whole as "Application", so a key such as
	 * "objectIdList", "appendOutput" or "exoAttributes" written by one call is still present in
	 * the next request unless overwritten.
	 */
	private Map<String, Object> app;
	
	/**
	 * Sent as "fetchSharedMailBoxMembership" on account requests; group iteration always sends
	 * false instead.
	 */
	private boolean isSharedMailboxAttrPresent = false;
	
	/**
	 * Permission names routed to Add/Remove-RecipientPermission; any other permission, such as
	 * "FullAccess", is routed to Add/Remove-MailboxPermission.
	 */
	private  Set<String> RECIPIENT_PERMISSIONS = new HashSet<String>(Arrays.asList("SendAs"));
	
	/**
	 * Attribute names joined into the "exoAttributes" CSV and passed to filterAttributes;
	 * callIQserviceIterateForDistributionGroup appends to this same list on each first page.
	 */
	private List<String> exoAttributes = null;
	
	/**
	 * False puts every mailbox attribute change into one Set-Mailbox command under the key
	 * "update"; true gives each "Attr:Op" key its own command and its own status.
	 */
	private boolean makeOneRequestPerExchangeAttr = false;
	
	private boolean disposePSSessions = false;
	
	private String exchangeEnvName=null;
	
	/**
	 * Key of each returned mailbox object; it indexes processMailboxAttributeData's map and is
	 * added to the attribute list requested during aggregation.
	 */
	private static final String USER_PRINCIPAL_NAME = "UserPrincipalName";
	
	/**
	 * Maps a "groups" request to the group names that are to be handled through distribution-group
	 * commands; perfromUpdate appends its keys to the request list and uses its values to filter
	 * List-valued requests.
	 */
	private Map<AttributeRequest, List<String>> possibleDLGroupsMap = null;


	public Schema getSchema() {
		return schema;
	}

	public void setSchema(final Schema schema){
		this.schema = schema;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public RPCService getService() {
		return service;
	}

	public void setService(RPCService service) {
		this.service = service;
	}


	public Map<String, Object> getApp() {
		return app;
	}

	public void setApp(Map<String, Object> app) {
		this.app = app;
	}

	public boolean isSharedMailboxAttrPresent() {
		return isSharedMailboxAttrPresent;
	}

	public void setSharedMailboxAttrPresent(boolean isSharedMailboxAttrPresent) {
		this.isSharedMailboxAttrPresent = isSharedMailboxAttrPresent;
	}

	public List<String> getExoAttributes() {
		return exoAttributes;
	}

	public void setExoAttributes(List<String> exoAttributes) {
		this.exoAttributes = exoAttributes;
	}

	/**
	 * There is no getter; the value is read directly by perfromUpdate,
	 * createMailboxAttributeUpdateCommand and updateDistributionGroup.
	 */
	public void setMakeOneRequestPerExchangeAttr(boolean makeOneRequestPerExchangeAttr) {
		this.makeOneRequestPerExchangeAttr = makeOneRequestPerExchangeAttr;
	}	

	public String getIqserviceRequestID() {
		return iqserviceRequestID;
	}

	public void setIqserviceRequestID(String iqserviceRequestID) {
		this.iqserviceRequestID = iqserviceRequestID;
	}
	
	public boolean isDisposePSSessions() {
		return disposePSSessions;
	}

	public void setDisposePSSessions(boolean disposePSSessions) {
		this.disposePSSessions = disposePSSessions;
	}

	public String getExchangeEnvName() {
		return exchangeEnvName;
	}

	public void setExchangeEnvName(String exchangeEnvName) {
		this.exchangeEnvName = exchangeEnvName;
	}
	
	public Map<AttributeRequest, List<String>> getPossibleDLGroupsMap() {
		return possibleDLGroupsMap;
	}

	public void setPossibleDLGroupsMap(Map<AttributeRequest, List<String>> possibleDLGroupsMap) {
		this.possibleDLGroupsMap = possibleDLGroupsMap;
	}

	/**
	 * Only these seven fields are set here; the request id, disposePSSessions,
	 * makeOneRequestPerExchangeAttr and possibleDLGroupsMap keep their defaults until their
	 * setters run.
	 */
	public ExchangeOnlineRequestHandler(final Schema schema, final String objectType, final RPCService service, final Map<String, Object> app,
			final List<String> exoAttributes, boolean isSharedMailboxAttrPresent, String exchangeEnvName)
	{
		this.schema = schema;
		this.objectType = objectType;
		this.service = service;
		this.app = app;
		this.exoAttributes = exoAttributes;
		this.isSharedMailboxAttrPresent = isSharedMailboxAttrPresent;
		this.exchangeEnvName = exchangeEnvName;
	}
	/**
	 * Returns a map holding "membershipData" and "mailBoxAttributesMap" when the service returns
	 * them, or an empty map when the RPC call throws, because that failure is only logged.
	 */
	public Map<String, Object> getObject(final String nativeIdentity) throws Exception
	{
		final Map<String, Object> responseData = callIQserviceGetObjectForAccount(nativeIdentity);
		return responseData;
	}

	/**
	 * An objectType of exactly "group" selects distribution-group iteration; any other value,
	 * including null, goes to account iteration.
	 */
	public Map<String, Object> iterate(final List<String> objectIds, boolean isFirstPage, boolean hasNextPage) throws Exception
	{		
		final Map<String, Object> responseData = "group".equals(getObjectType()) 
				? callIQserviceIterateForDistributionGroup(objectIds, isFirstPage, hasNextPage)
				: callIQserviceIterateForAccount(objectIds, isFirstPage, hasNextPage);	
		return responseData;
	}
	/**
	 * Classifies each request by name into shared-mailbox permission, group membership, EXO_
	 * attribute or unknown, collects command data in the local maps, builds one command per key,
	 * sends them all in one provision request and sets a result on each request through
	 * mailboxRequestMap. The keys in commandList and mailboxRequestMap match, which is how a
	 * returned status finds its requests.
	 */
	public Map<String, Object> perfromUpdate(List<AttributeRequest> exoAttributeRequests, final String nativeIdentity, final ProvisioningResult result)
	{
		// Command key to PowerShell text; sent as "scriptList", and the service reports one status
		// per key.
		final Map<String, String> commandList = new HashMap<String, String>();
		// Keys look like "mailbox:Op:RECIPI" and values are comma-joined permission names gathered
		// by handleSharedMailboxRequest; mailboxPermissions uses ":MAIL" in the same way.
		final Map<String,String> reciepientPermissions = new HashMap<String, String>();
		final Map<String,String> mailboxPermissions = new HashMap<String, String>();
		// "Attr:Op" key to the requested value, for example "EmailAddresses:Remove" mapped to a
		// List of strings.
		final Map<String,Object> mailboxAttrRequest = new HashMap<String, Object>();
		final Map<String,String> groupRequest = new HashMap<String, String>();
		// Command key to every AttributeRequest whose status that command decides;
		// updateAttrReqResult walks it after the call.
		final Map<String, List<AttributeRequest>> mailboxRequestMap = new HashMap<String, List<AttributeRequest>>();
		Map<String, Object> responseData = new HashMap<String, Object>();
		
		// MessageFormat templates: {0} is the target mailbox, {1} the quoted permission list and
		// {2} the account's nativeIdentity, which Get-EXOMailbox looks up as an
		// ExternalDirectoryObjectId to find the trustee or user.
		final String addRecipientPermission = "Add-RecipientPermission \"{0}\" -AccessRights {1} -Trustee (Get-EXOMailbox -ExternalDirectoryObjectId \"{2}\" | select Identity).Identity -Confirm:$false";
		final String removeRecipientPermission = "Remove-RecipientPermission \"{0}\" -AccessRights {1} -Trustee (Get-EXOMailbox -ExternalDirectoryObjectId \"{2}\" | select Identity).Identity -Confirm:$false";
		final String addMailboxPermission = "Add-MailboxPermission  \"{0}\" -AccessRights {1} -User (Get-EXOMailbox -ExternalDirectoryObjectId \"{2}\" | select Identity).Identity -Confirm:$false";
		final String removeMailboxPermission = "Remove-MailboxPermission \"{0}\" -AccessRights {1} -User (Get-EXOMailbox -ExternalDirectoryObjectId \"{2}\" | select Identity).Identity -Confirm:$false";
		
		/** Adding the possible distribution group entries to the same request list to handle
		 *  failed request and status update independently **/
			
		if(!Util.isEmpty(getPossibleDLGroupsMap())) {
			// A null list is replaced; otherwise addAll adds to the caller's list, so the
			// distribution-group requests get results through the same loop as everything else.
			exoAttributeRequests = exoAttributeRequests != null ? exoAttributeRequests : new ArrayList<>();
			exoAttributeRequests.addAll(getPossibleDLGroupsMap().keySet());
		}
			
		for(AttributeRequest req : Util.safeIterable(exoAttributeRequests)){
			// Enum name such as "Add", "Remove" or "Set"; it becomes part of the map keys.
			final String operation = req.getOperation().name();
			String name = req.getName();
			if(name.equals("sharedMailbox")){
				// A null sharedMailbox value is skipped without building a command, so that
				// request gets no result here.
				if(req.getValue() == null){
					continue;
				}
				if(req.getValue() instanceof List){
					for(String mailboxRequest : Util.safeIterable((List<String>)req.getValue()))
						handleSharedMailboxRequest(name, mailboxRequest, req.getOperation().name(), req, reciepientPermissions, mailboxPermissions, mailboxRequestMap);
				}
				if(req.getValue() instanceof String)
					handleSharedMailboxRequest(name, (String) req.getValue(), req.getOperation().name(), req, reciepientPermissions, mailboxPermissions, mailboxRequestMap);
			}else if(name.equals("groups")){

				// For a List value only groups listed for this same request in possibleDLGroupsMap
				// produce a command; with the map holding ["A"] and a value of ["A","B"], only "A"
				// is sent. A String value is sent without that check.
				if(req.getValue() instanceof List) { 
					for(String distributionGroup :Util.safeIterable((List<String>)req.getValue())) {

						if(possibleDLGroupsMap != null && possibleDLGroupsMap.containsKey(req) && !Util.isEmpty(possibleDLGroupsMap.get(req)) && possibleDLGroupsMap.get(req).contains(distributionGroup)) {
							createCommandForDLMembership(commandList, nativeIdentity, distributionGroup, req, mailboxRequestMap);
						}
					}
				}else if(req.getValue() instanceof String) {
					createCommandForDLMembership(commandList, nativeIdentity, (String) req.getValue(), req, mailboxRequestMap);
				}			
			}else if(name.toUpperCase().startsWith("EXO_")){
				// The prefix test ignores case and the first four characters are dropped, so
				// "EXO_EmailAddresses" with a Remove operation becomes the key
				// "EmailAddresses:Remove".
				name = name.substring("EXO_".length())+":"+operation;

				// In combined mode every EXO_ request is listed under "update", so the single
				// Set-Mailbox status decides all of them.
				if(!makeOneRequestPerExchangeAttr) addToTheAttrRequestMap(mailboxRequestMap, req, "update");
				else addToTheAttrRequestMap(mailboxRequestMap, req, name);
				// A second request for the same attribute and operation overwrites the earlier
				// value here, while both requests stay listed in mailboxRequestMap.
				mailboxAttrRequest.put(name, req.getValue());
			}else{
				final String attrName = name;
				// Unrecognized names are marked failed locally and never reach the service.
				final ProvisioningResult attrResult = new ProvisioningResult();
				attrResult.setStatus("failed");
				attrResult.addError("Unknown Request Attribute");
				req.setResult(attrResult);
				logger.warn(()->"Unexpected attribute observed "+attrName);
			}
		}
		// Each builder runs only when it has input; the keys they write carry different suffixes
		// or prefixes, so each command keeps its own entry in commandList.
		if(mailboxPermissions.size()>0)
			createCommandsForSharedMailbox(addMailboxPermission, removeMailboxPermission, commandList, mailboxPermissions, nativeIdentity);
		if(reciepientPermissions.size()>0){
			createCommandsForSharedMailbox(addRecipientPermission, removeRecipientPermission, commandList, reciepientPermissions, nativeIdentity);
		}
		if(mailboxAttrRequest.size()>0){
			createMailboxAttributeUpdateCommand(nativeIdentity, mailboxAttrRequest, commandList, makeOneRequestPerExchangeAttr);
		}
		// With no commands no request is sent and an empty map is returned.
		if(commandList.size()>0) {
			try {
				responseData = callIQserviceUpdateForAccount(nativeIdentity, commandList, result);
				// The returned "provisioningResult" maps command keys to status text; any
				// exception, including errors thrown by processResponse, instead fails every
				// mapped request with the exception message.
				updateAttrReqResult(mailboxRequestMap,(Map<String, Object>) responseData.get("provisioningResult"), result, null);
			}catch (Exception e) {
				logger.error(()->"Error occurred in updateEXOAttributes : ", e);
				updateAttrReqResult(mailboxRequestMap, null, result, e.getMessage());
				result.addError(e.getMessage());
			}
		}
		return responseData;
	}



	/**
	 * Parses a value like "SalesBox:FullAccess" into the key "SalesBox:Add:MAIL" with permission
	 * "FullAccess"; a value without a colon is ignored, and parts after the second are dropped.
	 * The incoming name is replaced by the built key.
	 */
	private void handleSharedMailboxRequest(String name,String value, String operation,
			AttributeRequest req, Map<String, String> reciepientPermissions, 
			Map<String, String> mailboxPermissions, Map<String, List<AttributeRequest>> mailboxRequestMap)
	{
		final String[] mailbox = value.split(":");
		if(mailbox.length>1){
			name = mailbox[0].trim() + ":"+operation;
			final String permission = mailbox[1].trim();
			if(RECIPIENT_PERMISSIONS.contains(permission)){
				name = name + ":RECIPI";
				// Permissions for the same mailbox and operation are joined, so
				// "SalesBox:FullAccess" followed by "SalesBox:ReadPermission" gives
				// "FullAccess,ReadPermission" under one key and one command.
				reciepientPermissions.put(name, reciepientPermissions.containsKey(name) ? reciepientPermissions.get(name)+","+permission : permission);
				addToTheAttrRequestMap(mailboxRequestMap, req, name);
			}
			else{
				name = name + ":MAIL";
				mailboxPermissions.put(name, mailboxPermissions.containsKey(name) ? mailboxPermissions.get(name)+","+permission : permission);
				addToTheAttrRequestMap(mailboxRequestMap, req, name);
			}
		}
	}
	
	/**
	 * Appends the request under the key, creating the list on first use; the same request can be
	 * listed under several keys and then receives the result of whichever key updateAttrReqResult
	 * processes last.
	 */
	private void addToTheAttrRequestMap(Map<String, List<AttributeRequest>> mailboxRequestMap, AttributeRequest req, String name) {
		List<AttributeRequest> attrReq;
		if(mailboxRequestMap.containsKey(name)){
			attrReq = mailboxRequestMap.get(name);
			attrReq.add(req);
			mailboxRequestMap.put(name, attrReq);
		}
		else{
			attrReq = new ArrayList<AttributeRequest>(); 
			attrReq.add(req);
			mailboxRequestMap.put(name, attrReq);
		}
		
		
	}
	/**
	 * Splits each "mailbox:Op:TAG" key, quotes the comma-joined permissions and fills the add or
	 * remove template, storing the command under the same key. The operation is compared ignoring
	 * case; any other operation, such as Set, builds no command, so its requests end up failed
	 * with a null error message in updateAttrReqResult.
	 */
	private void createCommandsForSharedMailbox(String addCommand, String removeCommand, Map<String, String> commandList,
			Map<String, String> permissionData, String identity)
	{
		final Set<String> keys = permissionData.keySet();
		for (String key : keys) {
			String[] mailboxData = key.split(":");
			String op = mailboxData[1];
			String mailbox = mailboxData[0];
			// "FullAccess,ReadPermission" becomes "FullAccess","ReadPermission" with each name
			// quoted, the list form the -AccessRights parameter receives.
			String permissions = toQuotedCsv(Arrays.asList(permissionData.get(key).split(",")));
			if("Remove".equalsIgnoreCase(op)){
				String command = MessageFormat.format(removeCommand, escapeQuotedValue(mailbox),
						permissions, escapeQuotedValue(identity));
				commandList.put(key, command);
			}
			else if("Add".equalsIgnoreCase(op)){
				String command = MessageFormat.format(addCommand, escapeQuotedValue(mailbox),
						permissions, escapeQuotedValue(identity));
				commandList.put(key, command);
			}
		}
	}
	/**
	 * The base command selects the mailbox by ExternalDirectoryObjectId. Boolean values become
	 * $true or $false, schema multi-valued attributes with Add or Remove are held back for
	 * prepareMultivaluedAttributeCommand, and everything else is a quoted value or quoted list. In
	 * combined mode the parameters pile onto one builder; otherwise each key gets a fresh copy of
	 * the base command.
	 */
	private void createMailboxAttributeUpdateCommand(final String nativeIdentity, final Map<String, Object> mailboxAttrRequest,
			final Map<String, String> commandList, final boolean makeOneRequestPerExchangeAttr)
	{
		String baseCommand = "Set-Mailbox -Identity (Get-EXOMailbox -ExternalDirectoryObjectId \""
				+escapeQuotedValue(nativeIdentity)
				+"\" | select Identity).Identity ";
		StringBuilder command = new StringBuilder(baseCommand);
		Set<String> keys = mailboxAttrRequest.keySet();
		Map<String, String> multivaluedAttr = new HashMap<String, String>();
		for (String key : keys) {
			String[] mailboxData = key.split(":");
			String op = mailboxData[1];
			String attrName = mailboxData[0];
			Object attrValue = mailboxAttrRequest.get(key);
			if(attrValue instanceof Boolean) {
				if(!makeOneRequestPerExchangeAttr){
					command.append(" -"+attrName);
					// For the key "Flag:Set" with Boolean true, the combined command gains " -Flag
					// $true".
					command.append(((Boolean)attrValue) ? " $true" : " $false");
				}else{
					StringBuilder strBuild = new StringBuilder(baseCommand);
					strBuild.append(" -"+attrName);
					strBuild.append(((Boolean)attrValue) ? " $true" : " $false");
					commandList.put(key, strBuild.toString());
				}

			}else if(schema.getAttributeDefinition("EXO_" + attrName) != null && schema.getAttributeDefinition("EXO_"+attrName).isMultiValued()) { 
				// A String "a" becomes "a" in double quotes, and a List ["a","b"] becomes the two
				// quoted values joined by a comma.
				String val = (attrValue instanceof String) ? getQoutedString((String)attrValue) : toQuotedCsv((List)attrValue);
				// Compared with exact case, unlike the shared-mailbox operations; each entry is
				// stored under its full "Attr:Op" key.
				if("Add".equals(op) || "Remove".equals(op)){
					String commandParam = new String(val);
					if(multivaluedAttr.containsKey(attrName))
						commandParam = commandParam+","+multivaluedAttr.get(attrName);
					multivaluedAttr.put(key, commandParam);
				}else if("Set".equals(op)){
					// Set replaces the whole multi-valued attribute, so it is written inline like
					// a single value instead of as an add/remove table.
					if(!makeOneRequestPerExchangeAttr){
						command.append(" -"+attrName);
						command.append(" "+val);
					}else{
						StringBuilder strBuild = new StringBuilder(baseCommand);
						strBuild.append(" -"+attrName);
						strBuild.append(" "+val);
						commandList.put(key, strBuild.toString());
					}
				}
			} else {
				String val = (attrValue instanceof String) ? getQoutedString((String)attrValue) : toQuotedCsv((List)attrValue);
				if(!makeOneRequestPerExchangeAttr){
					command.append(" -"+attrName);
					command.append(" "+val);
				}else{
					StringBuilder strBuild = new StringBuilder(baseCommand);
					strBuild.append(" -"+attrName);
					strBuild.append(" "+val);
					commandList.put(key, strBuild.toString());
				}
			}
		}
		// The "update" entry must exist before prepareMultivaluedAttributeCommand runs, because
		// that method reads it and appends to it; it is written even when only Add/Remove
		// parameters follow.
		if(!makeOneRequestPerExchangeAttr){
			commandList.put("update", command.toString());
		}
		if(multivaluedAttr.size() > 0){
			prepareMultivaluedAttributeCommand(multivaluedAttr, makeOneRequestPerExchangeAttr, baseCommand, commandList);
		}
	}
	
	/**
	 * Builds the Add- or Remove-DistributionGroupMember command with the group from the request
	 * value and the account's nativeIdentity as the member. Operations other than Add and Remove
	 * build nothing. The key "ADD:id1:Team" includes the group name, so each group's membership
	 * gets its own status.
	 */
	private void createCommandForDLMembership(final Map<String, String> commandList, final String nativeIdentity,
			final String reqValue, final AttributeRequest req, final Map<String, List<AttributeRequest>> groupRequestMap)
	{
		final String addDLMember = "Add-DistributionGroupMember -Identity \"%s\" -Member \"%s\" -Confirm:$false";
		final String removeDLMember = "Remove-DistributionGroupMember -Identity \"%s\" -Member \"%s\" -Confirm:$false";
		String command;
		String key;
		if(req.getOperation().equals(Operation.Add)) {
			command = String.format(addDLMember, escapeQuotedValue(reqValue), escapeQuotedValue(nativeIdentity));
			key = "ADD" + ":" + nativeIdentity + ":" + reqValue;
			commandList.put(key, appendByPassSecurityManagerCheck(command, app));
			addToTheAttrRequestMap(groupRequestMap, req, key);
		}
		if(req.getOperation().equals(Operation.Remove)) {
			command = String.format(removeDLMember, escapeQuotedValue(reqValue), escapeQuotedValue(nativeIdentity));
			key = "REMOVE" + ":" + nativeIdentity + ":" + reqValue;
			commandList.put(key, appendByPassSecurityManagerCheck(command, app));
			addToTheAttrRequestMap(groupRequestMap, req, key);
		}		
	}
	
	/**
	 * An explicit "enableByPassSecurityManagerCheck" in app decides; without it the flag is added
	 * only when "exoAuthenticationType" equals CERTIFICATE_BASED_AUTHENTICATION ignoring case, the
	 * type defaulting to BASIC_AUTHENTICATION. For example, certificate authentication with no
	 * explicit setting turns "Remove-DistributionGroupMember ..." into the same text plus "
	 * -BypassSecurityGroupManagerCheck". Null or empty commands come back unchanged.
	 */
	public static String appendByPassSecurityManagerCheck(String command, Map<String, Object> app){
		String exoAuthenticationType, resultValue;
		if(Util.isNullOrEmpty(command)){
			resultValue = command;
		}else {
		exoAuthenticationType = "BASIC_AUTHENTICATION";
		if(null != app && app.containsKey("exoAuthenticationType"))
			exoAuthenticationType=Util.otos(app.get("exoAuthenticationType"));
			
		boolean enableByPassSecurityManagerCheck = false; 
		if(null != app && app.containsKey("enableByPassSecurityManagerCheck")) {
			enableByPassSecurityManagerCheck = Util.otob(app.get("enableByPassSecurityManagerCheck"));
		}else if("CERTIFICATE_BASED_AUTHENTICATION".equalsIgnoreCase(exoAuthenticationType)) {
			enableByPassSecurityManagerCheck = true;
		}
		if(!enableByPassSecurityManagerCheck) {
			resultValue = command;
		}else {
			StringBuilder commandBuilder = new StringBuilder(command);
			commandBuilder.append(" ").append("-BypassSecurityGroupManagerCheck");
			resultValue = commandBuilder.toString();
		}
		}
		return resultValue;
	}
	
	private String getQoutedString(String value){
		// A null value is concatenated as the text null between the quotes.
		return "\"" + escapeQuotedValue(value) + "\"";
	}

	/**
	 * Quotes each element's toString and joins them with commas; a null list gives null and an
	 * empty list gives an empty string.
	 */
	private String toQuotedCsv(List values){
		if(values == null)
			return null;
		StringBuilder csv = new StringBuilder();
		for(Object value : values){
			if(csv.length() > 0)
				csv.append(",");
			csv.append(getQoutedString(value == null ? null : value.toString()));
		}
		return csv.toString();
	}

	/**
	 * Puts the PowerShell backtick escape before backticks, double quotes, dollar signs and the
	 * three typographic double quotes, so a"b$c becomes a`"b`$c and the text stays inside the
	 * surrounding double quotes without variable expansion.
	 */
	private static String escapeQuotedValue(String value){
		if(value == null)
			return null;
		StringBuilder escaped = new StringBuilder(value.length());
		for(char c : value.toCharArray()){
			if(c == '`' || c == '"' || c == '$' || c == '\u201C' || c == '\u201D' || c == '\u201E')
				escaped.append('`');
			escaped.append(c);
		}
		return escaped.toString();
	}
	/**
	 * Turns "Attr:Add" and "Attr:Remove" entries into PowerShell hashtable arguments. In combined
	 * mode both operations of one attribute merge, for example -EmailAddresses
	 * @{add="x";remove="y"}, appended to the "update" command. In per-attribute mode each key
	 * becomes its own Set-Mailbox command.
	 */
	private void prepareMultivaluedAttributeCommand(final Map<String, String> multivaluedAttr, 
			final boolean makeOneRequestPerExchangeAttr, final String baseCommand, final Map<String, String> commandList)
	{
		Set<String> keys = multivaluedAttr.keySet();
		Map<String, String> commandHolder = new HashMap<String, String>();
		for (String key : keys) {
			String[] mailboxData = key.split(":");
			String op = mailboxData[1];
			String attrName = mailboxData[0];
			// commandHolder keeps one entry per attribute even though both the Add and the Remove
			// key of that attribute reach this loop.
			if(!commandHolder.containsKey(attrName)){
				StringBuilder strBuild = new StringBuilder("@{");
				if(multivaluedAttr.containsKey(attrName+":"+"Add")){
					strBuild.append("add=").append(multivaluedAttr.get(attrName+":"+"Add"));
					if(multivaluedAttr.containsKey(attrName+":"+"Remove"))
						strBuild.append(";remove=").append(multivaluedAttr.get(attrName+":"+"Remove"));
					strBuild.append("}");
					commandHolder.put(attrName, strBuild.toString());
					continue;
				}
				else if(multivaluedAttr.containsKey(attrName+":"+"Remove")){
					strBuild.append("remove=").append(multivaluedAttr.get(attrName+":"+"Remove")).append("}");
					commandHolder.put(attrName, strBuild.toString());
					continue;
				}
			}
		}
		if(!makeOneRequestPerExchangeAttr){
			// Reads the "update" command the caller already stored and appends each attribute's
			// hashtable to it.
			StringBuilder finalCommand = new StringBuilder(commandList.get("update"));
			keys = commandHolder.keySet();
			for (String key : keys) {
				finalCommand.append(" -"+key).append(" "+commandHolder.get(key));
			}
			commandList.put("update", finalCommand.toString());
		}
		else{
			// In per-attribute mode, each operation gets its own command under its "Attr:Op" key.
			for (String key : keys) {
				// keys still holds multivaluedAttr's key set here, because it is only reassigned
				// in the combined branch.
				StringBuilder command = new StringBuilder(baseCommand);
				// The operation is lowercased for the hashtable, so "EmailAddresses:Add" gives
				// -EmailAddresses @{add=...}.
				command.append(" -"+key.split(":")[0]).append(" @{"+key.split(":")[1].toLowerCase()+"="+multivaluedAttr.get(key)+"}");
				commandList.put(key, command.toString());
			}
		}
	}
	
	/**
	 * For each command key, a status equal to "success" ignoring case becomes committed; any other
	 * returned text becomes failed, with that text added as an error to both the item result and
	 * the overall result. Keys missing from the results, or all keys when results are null, are
	 * failed with errorMsg, which may be null. All requests under one key share one
	 * ProvisioningResult object.
	 */
	private void updateAttrReqResult(final Map<String, List<AttributeRequest>> mailboxRequestMap, final Map<String, Object> provisioingResults, 
			final ProvisioningResult result, final String errorMsg)
	{
		List<AttributeRequest> attrReq;
		ProvisioningResult itemResult;
		Set<String> keys = mailboxRequestMap.keySet();
		for (String key : keys) {
			if(provisioingResults != null && provisioingResults.containsKey(key)){
				attrReq = mailboxRequestMap.get(key);
				String status = "success".equalsIgnoreCase((String) provisioingResults.get(key)) ? "committed": "failed";
				itemResult = new ProvisioningResult();
				itemResult.setStatus(status);
				if("failed".equals(status)){
					itemResult.addError((String) provisioingResults.get(key));
					result.addError((String)provisioingResults.get(key));
				}
				for(AttributeRequest req : attrReq){
					req.setResult(itemResult);
				}
			}else{
				itemResult = new ProvisioningResult();
				itemResult.setStatus("failed");
				itemResult.addError(errorMsg);
				attrReq = mailboxRequestMap.get(key);
				for(AttributeRequest req : attrReq){
					req.setResult(itemResult);
				}
			}
		}
	}

	/**
	 * Writes "exoAuthMethod" and "loadPSSessions" into app, where they stay for later requests,
	 * and keeps the response's request id for the calls that follow; execution errors are logged
	 * and rethrown.
	 */
	public void testConfiguration() throws Exception
	{
		final Map<String,Object> data = new HashMap<>();
		app.put("exoAuthMethod", "ExchangeOnlineModernBasic");
		app.put("loadPSSessions", true);
		data.put("Application", app);
		final RpcRequest request = new RpcRequest("AzureADConnector","testConfiguration",data);
		RpcResponse response;
		try{
			response = service.execute(request);
			setIqserviceRequestID(response.getRequestId());
		}catch(Exception e){
			logger.error(()->"",e);
			throw e;
		}
	}
	private Map<String, Object> callIQserviceGetObjectForAccount(final String nativeIdentity) throws Exception
	{
		final Map<String,Object> data = new HashMap<>();
		final Map<String, Object> responseData = new HashMap<>();
		// The account is already identified by nativeIdentity, so UserPrincipalName is not added
		// here.
		String exoAttr = convertEXOAttributesList(false);
		if(Util.isNotNullOrEmpty(exchangeEnvName)){
			app.put("ExchangeEnvironmentName", exchangeEnvName);
		}
		// Only written when non-empty; otherwise any "exoAttributes" value left by an earlier call
		// is what gets sent.
		if(exoAttr.length() >0) {
			app.put("exoAttributes", exoAttr.toString());
		}	
		app.put("nativeIdentity", nativeIdentity);
		app.put("exoAuthMethod", "ExchangeOnlineModernBasic");
		app.put("disposeSessions", isDisposePSSessions());
		app.put("fetchSharedMailBoxMembership", isSharedMailboxAttrPresent);		
		data.put("Application", app);

		final RpcRequest request = new RpcRequest("AzureADConnector","getObject",data);
		request.setRequestId(iqserviceRequestID);	

		Map<String, Object> resultAttrs = new HashMap<>();
		RpcResponse response = null;
		try{
			response = service.execute(request);
		}catch (Exception e) {
			logger.warn(()->"Get Object for exchange online attributes failed : ", e);
		}
		if(response != null){
			final Map<String, Object> retAttrs = response.getResultAttributes();
			List<String> userEXOAttributes = null;
			Object membershipDetails = null;
			if(retAttrs != null){
				// getObject results nest their data under "userObject", while iterate results
				// carry "exoAttributesMap" at the top level.
				final Map<String, Object> userObject = (Map<String, Object>) retAttrs.get("userObject");
				if(userObject != null && userObject.get("exoAttributesMap") != null)
					userEXOAttributes = connector.common.Util.otolForNonCSVList(userObject.get("exoAttributesMap"));
				if(userObject != null && userObject.get("SharedMailboxMembership") != null)
					membershipDetails = userObject.get("SharedMailboxMembership");
			}
			Map<String, List<String>> membershipData = processMembershipData(membershipDetails);
			if(!Util.isEmpty(membershipData)){
				responseData.put("membershipData", membershipData);
			}
			if(!Util.isEmpty(userEXOAttributes)){
				Map<String, Map> mailBoxData = processMailboxAttributeData(userEXOAttributes, exoAttributes);
				responseData.put("mailBoxAttributesMap", mailBoxData);
			}
		}
		return responseData;
	}	

	/**
	 * Works on a copy, so adding UserPrincipalName during aggregation leaves exoAttributes itself
	 * unchanged; ["Alias"] with isAggregation true yields the CSV of Alias and UserPrincipalName.
	 * A null or empty list gives an empty string.
	 */
	private String convertEXOAttributesList(boolean isAggregation) {
		String exoAttr;
		if(!Util.isEmpty(exoAttributes)) {
			List<String> exoAttributesList = new ArrayList<String>(exoAttributes);
			//Add UserPrincipalName in case of iterate method to identify the account uniquely in the returned account list.
			if(isAggregation && !exoAttributes.contains(USER_PRINCIPAL_NAME))
				exoAttributesList.add(USER_PRINCIPAL_NAME);
			exoAttr = Util.listToCsv(exoAttributesList);
		}else {
			exoAttr = "";
		}
		return exoAttr;
	}	
	/**
	 * Execution exceptions are logged and rethrown. Errors the IQService reports make
	 * processResponse throw. Either fails every request in perfromUpdate.
	 */
	private Map<String, Object> callIQserviceUpdateForAccount(final String nativeIdentity, final Map<String, String> commandList, final ProvisioningResult result) throws Exception
	{
		final Map<String,Object> data = new HashMap<>();
		final Map<String, Object> responseData = new HashMap<>();
		String exoAttr = convertEXOAttributesList(false);		
		if(Util.isNotNullOrEmpty(exchangeEnvName)){
			app.put("ExchangeEnvironmentName", exchangeEnvName);
		}
		app.put("SchemaAttributes", schema.getAttributeInternalOrNames());
		app.put("exoAuthMethod", "ExchangeOnlineModernBasic");
		app.put("disposeSessions", isDisposePSSessions());
		app.put("nativeIdentity", nativeIdentity);
		app.put("fetchSharedMailBoxMembership", isSharedMailboxAttrPresent);
		if(exoAttr.length() >0) {
			app.put("exoAttributes", exoAttr.toString());
		}
		// The command map goes out as "scriptList"; the service returns one status per key under
		// "provisioningResult".
		app.put("scriptList", commandList);
		app.put("objectType", objectType);
		data.put("Application", app);

		final RpcRequest request = new RpcRequest("AzureADConnector","provision",data);
		request.setRequestId(iqserviceRequestID);	

		RpcResponse response = null;
		try{
			response = service.execute(request);
		}catch (Exception e) {
			logger.error(()->"Error occurred while executing update scripts for account ", e);
			throw e;
		}
		// When the response has no "provisioningResult", the returned map stays empty, and
		// perfromUpdate then fails every request with a null error message.
		if(response != null) {
			final Map<String, Object> resultMap = response.getResultAttributes();
			if(resultMap.get("provisioningResult") != null){
				final Map<String, Object> provisioingResults = (Map<String, Object>)resultMap.get("provisioningResult");
				final Map<String, Object> userRO = (Map<String, Object>) resultMap.get("userObject");
				List<String> mailboxAttr = null;
				Object membershipDetails = null;
				if(userRO != null){
					if(userRO.get("exoAttributesMap") != null)
						mailboxAttr = connector.common.Util.otolForNonCSVList(userRO.get("exoAttributesMap"));
					membershipDetails = userRO.get("SharedMailboxMembership");
				}
				Map<String, List<String>> membershipData = processMembershipData(membershipDetails);
				if(!Util.isEmpty(membershipData)){
					responseData.put("membershipData", membershipData);
				}
				if(!Util.isEmpty(mailboxAttr)){
					Map<String, Map> mailBoxData = processMailboxAttributeData(mailboxAttr, exoAttributes);
					responseData.put("mailBoxAttributesMap", mailBoxData);
				}
				responseData.put("provisioningResult", provisioingResults);
				logger.debug(()->"Provisioning Result :"+provisioingResults.toString());
				// Warnings from the response messages are copied into the caller's result.
				result.addWarning(processResponse(response).getWarnings());
			}
		}
		return responseData;
	}	
	/**
	 * Requests one page of account mailbox data and, on the first page, shared-mailbox membership.
	 * An execution failure is only logged, giving an empty map. A successful response replaces
	 * iqserviceRequestID for the following pages.
	 */
	private Map<String, Object> callIQserviceIterateForAccount(final List<String> objectIds,final boolean isFirstPage, final boolean hasNextPage) throws Exception
	{
		final Map<String,Object> data = new HashMap<>();
		final Map<String, Object> responseData = new HashMap<>();
		final int commandAvailableSize = 60;
		final int singleObjectIdSize = 74;
		int objectIdFilterSize = 25;
		String exoAttr = convertEXOAttributesList(true);
		// Shrink the object id batch when the attribute list takes up more of the command
		if(exoAttr.length()>commandAvailableSize){
			// With a 150-character attribute CSV the size drops by 150/60+1 = 3 to 22; 60
			// characters or fewer leaves 25, and 61 gives 23.
			objectIdFilterSize = objectIdFilterSize - (exoAttr.length()/commandAvailableSize+1);
		}
		if(Util.isNotNullOrEmpty(exchangeEnvName)){
			app.put("ExchangeEnvironmentName", exchangeEnvName);
		}
		app.put("SchemaAttributes", schema.getAttributeInternalOrNames());
		app.put("isFirstPage", isFirstPage);
		app.put("exoAuthMethod", "ExchangeOnlineModernBasic");
		app.put("objectType", objectType);
		// "objectIdList" is only written when attributes were requested; otherwise a list from an
		// earlier call may remain in app.
		if(exoAttr.length()>0){
			app.put("exoAttributes", exoAttr.toString());
			app.put("objectIdList", objectIds);
		}
		app.put("fetchSharedMailBoxMembership", isSharedMailboxAttrPresent);
		app.put("hasNextPage", hasNextPage);
		app.put("disposeSessions", isDisposePSSessions());
		app.put("objectIdFilterSize", objectIdFilterSize);
		data.put("Application", app);

		final RpcRequest request = new RpcRequest("AzureADConnector","iterateObjects",data);
		if(iqserviceRequestID != null)
			request.setRequestId(iqserviceRequestID);

		Map<String, Object> resultAttrs = new HashMap<>();
		RpcResponse response = null;
		try{
			response = service.execute(request);
		}catch (Exception e) {
			logger.warn(()->"Error occurred while aggregating exchange attributes for account  : "+e.getMessage());
		}
		if(response != null){
			// Called so that errors reported in the response throw GeneralException out of
			// iterate.
			final ProvisioningResult result = processResponse(response);
			iqserviceRequestID = response.getRequestId();
			final Map<String, Object> retAttrs = response.getResultAttributes();
			List<String> resultObjects = null;
			Object membershipDetails = null;
			if(retAttrs != null){
				if(retAttrs.get("exoAttributesMap") != null)
					resultObjects = (ArrayList<String>) retAttrs.get("exoAttributesMap");
				membershipDetails = retAttrs.get("SharedMailboxMembership");
			}
			// Membership data is parsed only on the first page.
			if(isFirstPage){
				Map<String, List<String>> membershipData = processMembershipData(membershipDetails);
				if(!Util.isEmpty(membershipData)){
					responseData.put("membershipData", membershipData);
					if(logger.getInnerLogger().isDebugEnabled())
					{
						membershipData.entrySet().stream().forEach(sharedMailboxMap -> {
							logger.debug(()->sharedMailboxMap.getKey()+":"+sharedMailboxMap.getValue());
						});
					}
				}
			}
			if(!Util.isEmpty(resultObjects)){
				// "account" results are keyed by UserPrincipalName; any other object type is
				// parsed as distribution groups keyed by ExternalDirectoryObjectId.
				Map<String, Map> mailBoxData = 	"account".equals(getObjectType())
						? processMailboxAttributeData(resultObjects, exoAttributes)
								: processDLAttributeData(resultObjects, exoAttributes);
						responseData.put("mailBoxAttributesMap", mailBoxData);
			}
		}
		return responseData;
	}

	/**
	 * Each string parses to either a list of objects or one object; each object is filtered and
	 * stored under its UserPrincipalName, so a repeated principal name keeps the last object and a
	 * missing one is stored under null. An exception stops the loop and the map built so far is
	 * returned.
	 */
	private Map<String, Map> processMailboxAttributeData(final List<String> data,final List<String> exoAttributes){

		final Map<String, Map> mailBoxData = new HashMap<String, Map>();
		Map<String, Object> map;
		try{
			for(final String str : data ){
				Object parsedData = JsonUtil.parseJson(str);
				if(parsedData instanceof List){
					for(Map<String, Object> m : (List<Map<String, Object>>) parsedData){
						map = m;
						mailBoxData.put((String) map.get(USER_PRINCIPAL_NAME), filterAttributes(map, exoAttributes));
					}
				}else{
					map = (Map<String, Object>) parsedData;
					mailBoxData.put((String) map.get(USER_PRINCIPAL_NAME), filterAttributes(map, exoAttributes));
				}
			}
		}catch (Exception e) {
			logger.error(()->"Error occurred while processing mailbox attribute data : ", e);
		}
		return mailBoxData;

	}

	public Map<String, Object> filterAttributes(Map<String, Object> map, List<String> attributes) {
		return AzureUtils.filterUnwantedAttributes(map, attributes, "EXO_");
	}

	/**
	 * Rewrites the text before JSON parsing: "( becomes {, )" becomes }, and a backslash-quote
	 * becomes a plain quote, so "(\"role\":\"Owner\")" becomes {"role":"Owner"}. Input may be one
	 * string or a list of strings. A parse error is logged and the entries gathered so far are
	 * returned.
	 */
	private Map<String, List<String>> processMembershipData(Object membershipData){
		Map<String, List<String>> sharedMailboxMembership = new HashMap<String, List<String>>();
		Object dataObj;
		try{			
			if(membershipData != null && membershipData instanceof String){
				membershipData = ((String)membershipData).replace("\"(","{").replace(")\"","}").replace("\\\"","\"");
				dataObj = JsonUtil.parseJson((String)membershipData);
				extractAndPrepareMembershipMap(sharedMailboxMembership, dataObj);
			}if(membershipData != null && membershipData instanceof List){
				for(String data : (List<String>)membershipData){
					data = data.replace("\"(","{").replace(")\"","}").replace("\\\"","\"");
					dataObj = JsonUtil.parseJson(data);
					extractAndPrepareMembershipMap(sharedMailboxMembership, dataObj);
				}	
			}
		}
		catch (Exception e) {
			logger.warn(()->"Error occurred while parsing exchange online membership data , some or all membership data might be lost");
		}
		return sharedMailboxMembership;
	}

/**
 * The parsed value is either a list of maps or a single map; each map goes to processUserRoleData.
 */
private void extractAndPrepareMembershipMap(final Map<String, List<String>> sharedMailboxMembership,final Object dataObj){
	if(null != dataObj){
		logger.debug(()->dataObj.toString());
	}
	if(dataObj instanceof List ){
		final List<Map<String, String>> dataList = (List<Map<String, String>>) dataObj ;
		for(Map<String, String> map : dataList){
			processUserRoleData(sharedMailboxMembership, map);
		}
	}
	else{
		Map<String, String> map = (Map<String, String>) dataObj;
		processUserRoleData(sharedMailboxMembership, map);
	}

}

/**
 * Groups entries by the "name" field, adding "mail : role" strings without duplicates. A role
 * containing a comma is split on commas, otherwise on spaces, so mail m with role
 * "FullAccess,SendAs" adds "m : FullAccess" and "m : SendAs" to that name's list.
 */
private void processUserRoleData(final Map<String, List<String>> sharedMailboxMembership, Map<String, String> map){
	if(null != map){
		logger.debug(()->map.toString());
	}
	final String mail = map.get("mail");
	final String user = map.get("name");
	final String role = map.get("role");
	if(sharedMailboxMembership.containsKey(user)){
		List<String> rolesPresent = sharedMailboxMembership.get(user);
		String[] roles = role.contains(",") ? role.split(","): role.split(" ");
		String tempRole;
		for(int i = 0 ; i < roles.length ; i++){
			tempRole = roles[i];
			if(rolesPresent.indexOf(mail+" : "+tempRole) <= -1)
				rolesPresent.add(mail+" : "+tempRole);
		}
		if(null != user && rolesPresent != null){
			logger.debug(()->user+" :"+rolesPresent.toString());
		}
		sharedMailboxMembership.put(user, rolesPresent);
	}else{
		List<String> rolesPresent = new ArrayList<String>();
		String[] roles = role.contains(",") ? role.split(","): role.split(" ");
		String tempRole;
		for(int i = 0 ; i < roles.length ; i++){
			tempRole = roles[i];
			if(rolesPresent.indexOf(mail+" : "+tempRole) <= -1)
				rolesPresent.add(mail+" : "+tempRole);
		}
		if(null != user && rolesPresent != null){
			logger.debug(()->user+" :"+rolesPresent.toString());
		}
		sharedMailboxMembership.put(user, rolesPresent);
	}
}

/**
 * Any reported errors are joined, logged with the request id and thrown as GeneralException;
 * otherwise each message becomes a warning on a new ProvisioningResult.
 */
private ProvisioningResult processResponse(final RpcResponse response)throws GeneralException
{
	final List<String> errors = response.getErrors();
	if(errors != null && errors.size() > 0)
	{
		final String str = Util.listToCsv(errors);
		logger.error(()->iqserviceRequestID+" Error(s) reported back from the IQService - "+str);
		throw new GeneralException("Error(s) reported back from the IQService - "+str);
	}
	final ProvisioningResult provResult = new ProvisioningResult();
	final List<String> messages = response.getMessages();
	if(messages != null && messages.size() > 0)
	{				
		for(String warn : messages)
		{
			provResult.addWarning(warn);
		}			
	}
	return provResult;
}

	/**
	 * Lists every attribute request under the one key "createDLGroup", so they all share that
	 * command's status. On success the text returned under "createDLGroupoutput" is stored in
	 * requestData as "id". A response without "provisioningResult" ends in the catch block, which
	 * fails every request.
	 */
	public ProvisioningResult createDistributionGroup(List<AttributeRequest> attributeRequests, Map requestData)
	{
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");
		String commandName = "createDLGroup";
		String command = ExchangeCommandBuilder.buildCommandForDistributionGroupCreation(requestData);
		Map<String, List<AttributeRequest>> attrRequestMap = new HashMap<String, List<AttributeRequest>>();
		attributeRequests.stream().forEach(attrReq -> {
			addToTheAttrRequestMap(attrRequestMap, attrReq, commandName);
		});
		final Map<String, String> commandList = new HashMap<String, String>();
		commandList.put(commandName, command);
		try {
			Map<String, Object> responseData = callIQServiceUpdateForGroupProvisioning(commandList, result, true);
			String objectId = null;
			String statusMsg = (String) ((Map)responseData.get("provisioningResult")).get(commandName);
			if("success".equalsIgnoreCase(statusMsg)){
				objectId = (String) ((Map)responseData.get("provisioningResult")).get(commandName + "output") !=null ?
						(String) ((Map)responseData.get("provisioningResult")).get(commandName + "output") : null;
				((Map)responseData.get("provisioningResult")).put("createDLGroup", "success");
				requestData.put("id", objectId);
			}else{
				result.setStatus("failed");
			}
			updateAttrReqResult(attrRequestMap,(Map<String, Object>) responseData.get("provisioningResult"), result, null);
		}catch (Exception e) {
			logger.error(()->"Error occurred in createDistributionGroup : ", e);
			updateAttrReqResult(attrRequestMap, null, result, e.getMessage());
			result.addError(e.getMessage());
			result.setStatus("failed");
		}
		return result;
	}
	/**
	 * The builder fills both the command map and attrRequestMap; the bypass flag is applied to
	 * those commands before the owner query is added, so the query never gets it. The overall
	 * status is read only from the "update" key, and when that key has no value every request is
	 * failed with the same message.
	 */
	public ProvisioningResult updateDistributionGroup(Map requestData, String nativeIdentifier)
	{
		String commandName = "update", ownerCommandName = "getOwnersForDL";
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");		
		Map<String, String> commandList = new HashMap<String, String>();
		Map<String, List<AttributeRequest>> attrRequestMap = new HashMap<String, List<AttributeRequest>>();
		commandList = ExchangeCommandBuilder.buildCommandForDistributionGroupUpdate(requestData, attrRequestMap, schema, nativeIdentifier, makeOneRequestPerExchangeAttr);
		if(!Util.isEmpty(commandList)){
			// Replacing the values of existing keys is not a structural change to the HashMap, so
			// the entry iteration continues normally.
			for(Map.Entry commandPair : commandList.entrySet()){
				if(null!= commandPair.getValue())
					commandList.put((String)commandPair.getKey(), appendByPassSecurityManagerCheck((String)commandPair.getValue(), app));
			}
		}
		// Returns the group's object id and its ManagedBy entries resolved to user principal names
		// as JSON; with appendOutput set, the service returns that text under
		// "getOwnersForDLoutput".
		String getOwnersCommand = "Get-DistributionGroup -Identity \"%s\" | select ExternalDirectoryObjectId, @{n= \"ManagedBy\"; e={$_.ManagedBy | foreach {(Get-User $_).UserPrincipalName}}}  | ConvertTo-Json";
		getOwnersCommand = String.format(getOwnersCommand, escapeQuotedValue(nativeIdentifier));
		commandList.put(ownerCommandName, getOwnersCommand);
		try {
			Map<String, Object> responseData = callIQServiceUpdateForGroupProvisioning(commandList, result, true);
			String ownersData = null, statusMsg = null;
			if(responseData !=null && (Map<String, Object>)responseData.get("provisioningResult") !=null){
				statusMsg = (String) ((Map)responseData.get("provisioningResult")).get(commandName);
				if(Util.isNotNullOrEmpty(statusMsg)){
					if("success".equalsIgnoreCase(statusMsg)){
						ownersData = (String) ((Map)responseData.get("provisioningResult")).get(ownerCommandName + "output") !=null ?
								(String) ((Map)responseData.get("provisioningResult")).get(ownerCommandName + "output") : null;
								requestData.put("ownersList", parseDLOwnersDetails(ownersData));
					}else{
						result.setStatus("failed");
					}
					updateAttrReqResult(attrRequestMap,(Map<String, Object>) responseData.get("provisioningResult"), result, null);
				}else{
					String errMsg = "No error/response received from IQService";
					result.setStatus("failed");
					updateAttrReqResult(attrRequestMap, null, result, errMsg);
					result.addError(errMsg);
				}
			}else{
				String errMsg = "No error/response received from IQService";
				result.setStatus("failed");
				updateAttrReqResult(attrRequestMap, null, result, errMsg);
				result.addError(errMsg);
			}
		}catch (Exception e) {
			logger.error(()->"Error occurred in createDistributionGroup : ", e);
			updateAttrReqResult(attrRequestMap, null, result, e.getMessage());
			result.addError(e.getMessage());
			result.setStatus("failed");
		}
		return result;
	}
	/**
	 * Reads ManagedBy's "value" as either one name or a list of names and skips the text "null";
	 * on a parse error the owners gathered so far are returned.
	 */
	private List<String> parseDLOwnersDetails(String ownerDetails)
	{
		List<String> owners = new ArrayList<String>();
		try {
			Map<String, Object> responseMap = AzureUtils.parseJsonString(ownerDetails);
			if(responseMap.containsKey("ManagedBy") && responseMap.get("ManagedBy")!=null){
				Map<String, Object> ownersMap = (Map<String, Object>) responseMap.get("ManagedBy");
				if(ownersMap.get("value") != null){
					if(ownersMap.get("value") instanceof String && !"null".equalsIgnoreCase((String) ownersMap.get("value"))){
						owners.add((String) ownersMap.get("value"));
					}else if(ownersMap.get("value") instanceof List){
						for(String owner : (List<String>)ownersMap.get("value")){
							if(!"null".equalsIgnoreCase(owner))
								owners.add(owner);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn(()->"Error occurred while parsing DL owner details ");
		}
		return owners;
	}
	/**
	 * Returns "success" or an error text instead of throwing. No result is passed, so warnings are
	 * not collected, and "appendOutput" is not written, which leaves any value set by an earlier
	 * call in app.
	 */
	public String deleteDistributionGroup(String identity)
	{
		String operationName = "deleteDLGroup";
		String errorMessage = "success";
		String command = ExchangeCommandBuilder.buildCommandForDistributionGroupDeletion(identity);
		final Map<String, String> commandList = new HashMap<String, String>();
		commandList.put(operationName, appendByPassSecurityManagerCheck(command, app));
		try {
			Map<String, Object> responseData = callIQServiceUpdateForGroupProvisioning(commandList, null, false);
			Map<String, Object> resultMap = (Map<String, Object>) responseData.get("provisioningResult");
			String statusMsg = resultMap != null ? (String)resultMap.get(operationName) : null;
			if(!"success".equalsIgnoreCase(statusMsg)){
				if(Util.isNotNullOrEmpty(statusMsg))
					errorMessage = statusMsg;
				else
					errorMessage = "Unknown occurred in group deletion at IQService";
			}
		}catch (Exception e) {
			logger.error(()->"Error occurred in createDistributionGroup : ", e);
			errorMessage = e.getMessage();
		}
		return errorMessage;
	}
	/**
	 * Unlike the account update, an execution failure is swallowed here and recorded on result
	 * when one is given; the caller then receives a map without "provisioningResult" and decides
	 * the failure from that.
	 */
	private Map<String, Object> callIQServiceUpdateForGroupProvisioning(final Map<String, String> commandList, final ProvisioningResult result, boolean appendOutput) throws Exception
	{
		final Map<String,Object> data = new HashMap<>();
		final Map<String, Object> responseData = new HashMap<>();
		if(Util.isNotNullOrEmpty(exchangeEnvName)){
			app.put("ExchangeEnvironmentName", exchangeEnvName);
		}
		app.put("exoAuthMethod", "ExchangeOnlineModernBasic");
		app.put("disposeSessions", isDisposePSSessions());
		if(appendOutput)
			app.put("appendOutput", true);
		app.put("scriptList", commandList);
		app.put("objectType", objectType);
		data.put("Application", app);

		final RpcRequest request = new RpcRequest("AzureADConnector","provision",data);
		request.setRequestId(iqserviceRequestID);	

		RpcResponse response = null;
		try{
			response = service.execute(request);
		}catch (Exception e) {
			logger.error(()->"Error occurred at IQService executing update for group  ", e);
			if(result != null)
				result.addError("Error occurred at IQService executing update for group "+e.getMessage());
		}
		if(response != null) {
			final Map<String, Object> resultMap = response.getResultAttributes();
			if(resultMap.get("provisioningResult") != null){
				final Map<String, Object> provisioingResults = (Map<String, Object>)resultMap.get("provisioningResult");
				responseData.put("provisioningResult", provisioingResults);
				logger.debug(()->"Provisioning Result :"+provisioingResults.toString());
				if(result != null)
					result.addWarning(processResponse(response).getWarnings());
			}
		}
		return responseData;
	}
	
	/**
	 * Parses group JSON like processMailboxAttributeData, but extracts owners before
	 * filterAttributes runs, stores them under "owners" and keys each group by
	 * ExternalDirectoryObjectId. The first page of group iteration adds that attribute to the
	 * request list.
	 */
	private Map<String, Map> processDLAttributeData(final List<String> data,final List<String> exoAttributes){
		
		final Map<String, Map> mailBoxData = new HashMap<String, Map>();
		Map<String, Object> map;
		List ownersList;
		String objectId;
		final String DL_EXTERNAL_OBJECT_ID = "ExternalDirectoryObjectId";
		try{
			for(final String str : data ){
				Object parsedData = JsonUtil.parseJson(str);
				if(parsedData instanceof List){
					for(Map<String, Object> m : (List<Map<String, Object>>) parsedData){
						map = m;
						ownersList = extractOwnersListFromData(map);
						objectId = (String) map.get(DL_EXTERNAL_OBJECT_ID);
						filterAttributes(map, exoAttributes);
						map.put("owners", ownersList);
						mailBoxData.put(objectId, map);
					}
				}else{
					map = (Map<String, Object>) parsedData;
					ownersList = extractOwnersListFromData(map);
					objectId = (String) map.get(DL_EXTERNAL_OBJECT_ID);
					filterAttributes(map, exoAttributes);
					map.put("owners", ownersList);
					mailBoxData.put(objectId, map);
				}
			}
		}catch (Exception e) {
			logger.error(()->"Error occurred while processing distribution attribute data : ", e);
		}
		return mailBoxData;
	}
	/**
	 * ManagedBy may be a single string or a map whose "value" is a list; "null" texts and empty
	 * names are skipped, so a value list of ["u1","null"] yields ["u1"].
	 */
	private List extractOwnersListFromData(Map map)
	{
		List listOfOwners = new ArrayList();
		if(map.containsKey("ManagedBy") && map.get("ManagedBy")!= null){
			if(map.get("ManagedBy") instanceof String && !"null".equalsIgnoreCase((String) map.get("ManagedBy"))){
				listOfOwners.add((String) map.get("ManagedBy"));
			}else if(map.get("ManagedBy") instanceof Map){
				List ownerValue = ((Map)map.get("ManagedBy")).get("value") != null ? (List)((Map)map.get("ManagedBy")).get("value") : null;
				for(String owner : (Iterable<String>)Util.safeIterable(ownerValue)){
					if(!"null".equalsIgnoreCase(owner) && Util.isNotNullOrEmpty(owner))
						listOfOwners.add(owner);
				}
			}
		}
		return listOfOwners;
	}
	
	/**
	 * Works like account iteration, with three differences: it builds the attribute CSV by hand,
	 * it never asks for membership, and it records an execution failure in the result under
	 * "exoIQServiceError" instead of only logging it.
	 */
	private Map<String, Object> callIQserviceIterateForDistributionGroup(final List<String> objectIds,final boolean isFirstPage, final boolean hasNextPage) throws Exception
	{
		final Map<String,Object> data = new HashMap<>();
		final Map<String, Object> responseData = new HashMap<>();
		final int commandAvailableSize = 60;
		final int singleObjectIdSize = 74;
		int objectIdFilterSize = 25;
		StringBuilder exoAttr = new StringBuilder();
		if(!Util.isEmpty(exoAttributes)){
			// Appends to the shared exoAttributes list itself, so the later filterAttributes calls
			// see the added name as well.
			if(isFirstPage)
				exoAttributes.add("ExternalDirectoryObjectId");
			for(int i = 0; i<exoAttributes.size();i++){
				exoAttr.append(exoAttributes.get(i));
				if(i != exoAttributes.size()-1)
					exoAttr.append(",");
			}
		}
		if(exoAttr.length()>commandAvailableSize){
			// Same arithmetic as account iteration: a 130-character CSV lowers the size by
			// 130/60+1 = 3 to 22.
			objectIdFilterSize = objectIdFilterSize - (exoAttr.length()/commandAvailableSize+1);
		}
		if(Util.isNotNullOrEmpty(exchangeEnvName)){
			app.put("ExchangeEnvironmentName", exchangeEnvName);
		}
		app.put("SchemaAttributes", schema.getAttributeInternalOrNames());
		app.put("isFirstPage", isFirstPage);
		app.put("exoAuthMethod", "ExchangeOnlineModernBasic");
		app.put("objectType", objectType);
		if(exoAttr.length()>0){
			app.put("exoAttributes", exoAttr.toString());
			app.put("objectIdList", objectIds);
		}
		app.put("fetchSharedMailBoxMembership", false);
		app.put("hasNextPage", hasNextPage);
		app.put("disposeSessions", isDisposePSSessions());
		app.put("objectIdFilterSize", objectIdFilterSize);
		data.put("Application", app);

		final RpcRequest request = new RpcRequest("AzureADConnector","iterateObjects",data);
		if(iqserviceRequestID != null)
			request.setRequestId(iqserviceRequestID);

		Map<String, Object> resultAttrs = new HashMap<>();
		RpcResponse response = null;
		try{
			response = service.execute(request);
		}catch (Exception e) {
			logger.error(()->"Error occurred while aggregating Distribution Groups ", e);
			responseData.put("exoIQServiceError",e.getMessage());
		}
		if(response != null){
			final ProvisioningResult result = processResponse(response);
			iqserviceRequestID = response.getRequestId();
			final Map<String, Object> retAttrs = response.getResultAttributes();
			List<String> resultObjects = null;
			if(retAttrs != null){
				if(retAttrs.get("exoAttributesMap") != null)
					resultObjects = (ArrayList<String>) retAttrs.get("exoAttributesMap");
			}
			if(!Util.isEmpty(resultObjects)){
				Map<String, Map> mailBoxData = processDLAttributeData(resultObjects, exoAttributes);
				responseData.put("mailBoxAttributesMap", mailBoxData);
			}
		}
		return responseData;
	}
}
