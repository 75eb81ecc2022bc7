/*
 * Connects to a remote RPC service under the service name "SPServerConnector" and turns its
 * map-based replies into ResourceObjects and provisioning results. Each operation copies the
 * application attributes into a fresh map, normalises the site-collection lists and the
 * skipDomainGroups flag, passes the password through RPCService.encode, and sends an RpcRequest
 * naming the remote method. Reads are either single (getObject) or paged through
 * SharePointServerIterator, which carries a request id from block to block until the reply reports
 * completion and then sends TerminateRequest on close. Provisioning handles each plan request on
 * its own, expands multi-value group changes into one request per value, and copies per-attribute
 * outcomes from the returned request back onto the original.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.tools.xml.PersistentArrayList;

/**
 * The connector type string is fixed by CONNECTOR_TYPE, and both constructors only hand the
 * application (and optionally an IQService host key) to the base class.
 */
public class SharePointServerConnector extends AbstractIQserviceConnector {

    private static Log _log = LogFactory.getLog(SharePointServerConnector.class);

    public static final String CONFIG_SHAREPOINT_SERVER = "SharePointServer";
    public static final String CONFIG_IQSERVICEPORT = "IQServicePort";
    public static final String CONFIG_IQSERVICEHOST = "IQServiceHost";
    /**
     * Read by the iterator as the page size; values below 1 fall back to 500.
     */
    public static final String CONFIG_PAGE_SIZE = "pageSize";
    public static final String DEFAULT_IQSERVICE_PORT="5050";

    /**
     * Service name placed in every RpcRequest built here; the remote method is the second
     * constructor argument ("testConfiguration", "getObject", "iterateObjects", "provision",
     * "TerminateRequest").
     */
    private static final String RPC_SERVICE = "SPServerConnector";
    public static final String CONNECTOR_TYPE = "MicrosoftSharePointServer";

    /**
     * Values written under the "objectType" key by addObjectTypeMapping; the group value is also
     * used as the schema name when a created group is built.
     */
    public static final String CONFIG_NATIVE_USER = "user";
    public static final String CONFIG_NATIVE_GROUP = "group";
    /**
     * Read in processObjectRequest; when absent it is treated as true, which turns on group-value
     * expansion and per-attribute results.
     */
    public static final String CONFIG_ATTRIBUTE_LEVEL_RESULT = "setAttributeLevelResult";
    public static final String CONFIG_INCLUDE_SITE_COLLECTIONS = "includeSiteCollections";
    public static final String CONFIG_EXCLUDE_SITE_COLLECTIONS = "excludeSiteCollections";

    /**
     * Substrings matched with contains() against exception messages in selectBucketException, so
     * the remote message may carry extra text around them.
     */
    private static final String ERROR_GIVEN_FINAL_BLOCK_NOT_PROPERLY_PADDED = "Given final block not properly padded";
    private static final String ERROR_WHILE_EXECUTING_ADD_PASSNAPIN = "Error While executing Add-PSSnapin";
    private static final String ERROR_FAILED_TO_CONNECT_SHAREPOINT_SERVER = "Failed to connect to the SharePoint Server";
    private static final String ERROR_INVALID_USERNAME_OR_PASSWORD = "Either UserName or password is invalid OR the user doesn't have required access";
    private static final String ERROR_CONNECTION_REFUSED_BY_HOST = "Connection refused: connect";
    private static final String ERROR_PORT_OUT_OF_RANGE = "port out of range";
    private static final String ERROR_CONNECTION_TIME_OUT = "Connection timed out";
    private static final String ERROR_WHILE_CREATING_NEW_POWERSHELL_SESSION = "Exception while creating new PowerShell Session";
    private static final String ERROR_SHAREPOINT_SERVER_HOST_BLANK = "Cannot validate argument on parameter 'ComputerName'";
    private static final String ERROR_USERNAME_BLANK = "Cannot process argument because the value of argument \"userName\" is null";
    private static final String ERROR_PASSWORD_BLANK = "Required attribute [password]  is not defined";
    private static final String ERROR_IQSERVICE_HOST_BLANK = "IQServiceHost value was null";
    private static final String ERROR_IQSERVICE_PORT_BLANK = "connect: Address is invalid on local machine, or port is not valid on remote machine";
    private static final String ERROR_UNKNOWN_HOST = "Unknown Host";
    private static final String ERROR_NO_ROUTE_TO_HOST = "No route to host: connect";
    /**
     * Get unique name for the connector type.
     */
    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }


    public SharePointServerConnector(Application sharepointApp) {
        super(sharepointApp);
    }
    public SharePointServerConnector(Application sharepointApp,String iqserviceHostKey) {
        super(sharepointApp,iqserviceHostKey);
    }

    /**
     * Clears the include and exclude site collection lists when they contain a null entry.
     * @param sharepointAttributes
     */
    protected  void initializeLists(Map<String, Object> sharepointAttributes) throws ConnectorException{
        // Both keys are read as raw Lists; a value of another type raises ClassCastException,
        // which the catch turns into InvalidConfigurationException.
        List includeSiteCollections;
        List excludeSiteCollections;
        try{
            includeSiteCollections = (List)sharepointAttributes.get(CONFIG_INCLUDE_SITE_COLLECTIONS);
            excludeSiteCollections = (List)sharepointAttributes.get(CONFIG_EXCLUDE_SITE_COLLECTIONS);
            // A list holding either the text "null" or a real null is emptied in place; for
            // example ["null", "/sites/a"] becomes [], not ["/sites/a"].
            if(includeSiteCollections != null && (includeSiteCollections.contains("null") || includeSiteCollections.contains(null))) {
                includeSiteCollections.clear();
            }
            if(excludeSiteCollections != null && (excludeSiteCollections.contains("null") || excludeSiteCollections.contains(null))) {
                excludeSiteCollections.clear();
            }
            // Putting the values back means an absent key ends up present with a null value in the
            // map sent to the remote side.
            sharepointAttributes.put(CONFIG_INCLUDE_SITE_COLLECTIONS, includeSiteCollections);
            sharepointAttributes.put(CONFIG_EXCLUDE_SITE_COLLECTIONS, excludeSiteCollections);
        }catch(Exception e){
            if (_log.isErrorEnabled())
                _log.error("Exception while initializing Application attributes : "+e);
            throw new InvalidConfigurationException(e.getMessage(),e);
        }
    }
    /**
     * The string "true" or "false" comes from getBooleanAttribute on the connector's own
     * attributes, not from the map passed in, so the map's entry is replaced whatever it held
     * before.
     */
    private void changeSkipDomainFlagDataType(Map<String, Object> sharepointAttributes){
        if(!getBooleanAttribute("skipDomainGroups"))
            sharepointAttributes.put("skipDomainGroups", "false");
        else
            sharepointAttributes.put("skipDomainGroups", "true");
     }    
    /**
     * Success means only that the remote call raised no exception; the response itself is not
     * inspected, and every failure is translated by selectBucketException.
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException 
    {
    	try 
    	{
    		LoggerUtil.setApplication(this.getApplication().getName());
    		LoggerUtil.setAppType(this.getApplication().getType());
    		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
    		
    		// Obtained through the override below, so "password" is registered on the service with
    		// addEncryptedAttribute before the request is sent.
    		RPCService remoteRPC = getService();
    		// A copy is made so the later puts (lists, flag, encoded password) change only this
    		// map and not the map returned by getAttributes.
    		Map<String, Object> sharePointAttributes = new HashMap<String, Object>(getAttributes());
    		initializeLists(sharePointAttributes);
    		this.changeSkipDomainFlagDataType(sharePointAttributes);
    		Map<String, Object> data = new HashMap<String, Object>();
    		String pass = null;
	        // The password is encoded only when present; when missing it is left out, and the
	        // remote side may then report the blank-password message matched in
	        // selectBucketException.
	        if(sharePointAttributes.get("password") != null){
	            pass = RPCService.encode(sharePointAttributes.get("password").toString());
	            sharePointAttributes.put("password", pass);
	        }
        	data.put("Application", sharePointAttributes);
    		RpcRequest request = new RpcRequest(RPC_SERVICE, "testConfiguration", data);
    		remoteRPC.execute(request);
    	} 
    	catch (Exception e) 
    	{
    		if (_log.isErrorEnabled())
    			_log.error("Test Connection failed with error : ", e);
    		ConnectorException exception = selectBucketException(e);
    		throw exception;
    	}
    }

     	//Maps the error message to an exception carrying the matching detailed error and suggestion
		private ConnectorException selectBucketException(Exception ex) 
		{
			// Branches are tested top to bottom and the first matching substring wins, so a
			// message holding two known texts gets the earlier mapping; for example "Connection
			// timed out" becomes a TimeoutException whose suggestion carries the IQServiceHost
			// attribute.
			if (_log.isInfoEnabled()) 
			{
				_log.info("selecting bucket exception");
			}
			// This placeholder is replaced on every path below, including the final fallback.
			ConnectorException connectorException = new ConnectorException();
			
			if (ex.getMessage() != null && ex.getMessage().contains(ERROR_GIVEN_FINAL_BLOCK_NOT_PROPERLY_PADDED)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_suggestion_iqservice_is_of_old_version",ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_iqservice_is_of_old_version");
			}
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_WHILE_EXECUTING_ADD_PASSNAPIN)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_while_executing_add_pssnapin_command",ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_while_executing_add_passnapin_command");
			}
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_FAILED_TO_CONNECT_SHAREPOINT_SERVER)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_while_connecting_sharepoint_server",ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_while_connecting_sharepoint_server");
			}
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_WHILE_CREATING_NEW_POWERSHELL_SESSION)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_while_creating_new_powershell_session",ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_while_creating_new_powershell_session");
			}			
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_SHAREPOINT_SERVER_HOST_BLANK)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_sharepoint_server_host_blank",ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_sharepoint_server_host_blank");
			}
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_USERNAME_BLANK)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_username_blank",ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_username_blank");
			}
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_PASSWORD_BLANK)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_password_blank",ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_password_blank");
			}
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_IQSERVICE_HOST_BLANK)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_iqservice_host_blank",ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_iqservice_host_blank");
			}
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_IQSERVICE_PORT_BLANK)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_iqservice_port_blank",ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_iqservice_port_blank");
			}
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_INVALID_USERNAME_OR_PASSWORD)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_invalid_username_or_password", ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_invalid_username_or_password");
			}
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_CONNECTION_REFUSED_BY_HOST)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_connection_refused_by_host", ex.getMessage());
				// Host and port in the suggestion come from the connector's attributes, not from
				// the exception text.
				connectorException.setPossibleSuggestion("sharepoint_suggestion_connection_refused_by_host", getStringAttribute(CONFIG_IQSERVICEHOST),getStringAttribute(CONFIG_IQSERVICEPORT));
			}
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_PORT_OUT_OF_RANGE) && ex instanceof IllegalArgumentException) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_illegalargument_exception_port", ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_illegalargument_exception_port");
			}
			else if (ex.getMessage() != null && ex.getMessage().contains(ERROR_CONNECTION_TIME_OUT)) 
			{
				// The only branch that yields a TimeoutException rather than an
				// InvalidConfigurationException.
				connectorException = new TimeoutException(ex);
				connectorException.setDetailedError("sharepoint_error_connection_timed_out", ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_connection_timed_out", getStringAttribute(CONFIG_IQSERVICEHOST));
			}
			else if (ex.getMessage()!=null && ex.getMessage().contains(ERROR_UNKNOWN_HOST)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_unknown_iqservice_host", ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_unknown_iqservice_host", getStringAttribute(CONFIG_IQSERVICEHOST));
			}
			else if(ex.getMessage()!=null && ex.getMessage().contains(ERROR_NO_ROUTE_TO_HOST)) 
			{
				connectorException = new InvalidConfigurationException(ex);
				connectorException.setDetailedError("sharepoint_error_no_route_to_host", ex.getMessage());
				connectorException.setPossibleSuggestion("sharepoint_suggestion_no_route_to_host",getStringAttribute(CONFIG_IQSERVICEHOST));
			}
			else
			{
				// Unmatched messages, and a null message, keep the original exception as cause in
				// a plain ConnectorException.
				connectorException = new ConnectorException(ex.getMessage(),ex);
			}
			if (_log.isInfoEnabled()) 
			{
				_log.info("Exiting selectBucketException");
			}
			return connectorException;
		}

	/**
	 * Any reported error aborts with a GeneralException whose text ends with the errors joined by
	 * Util.listToCsv; otherwise the messages are returned as warnings, or null when the response
	 * has none.
	 */
	private List<String> processResponse(RpcResponse response) throws GeneralException {
        List <String> warnings = null;
        List<String> errors = response.getErrors();
        if (errors != null && errors.size() > 0) {
            String errs = Util.listToCsv(errors);
            throw new GeneralException("Error(s) reported back from the IQService." + errs);
        }
        if (response.hasMessages()) {
            // When hasMessages is true but getMessages is null or empty, an empty list is returned
            // instead of null.
            warnings = new ArrayList<String>();
            if (response.getMessages() != null && response.getMessages().size() > 0)
                warnings.addAll(response.getMessages());
        }

        return warnings;
    }

    /**
     * Every caller in this connector obtains its service here, so each service instance has
     * "password" registered as an encrypted attribute before use.
     */
    @Override
    protected RPCService getService() throws ConnectorException {
        RPCService service = super.getService();
        service.addEncryptedAttribute("password");
        return service;
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
	    throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {

	// Looked up outside the try, so exceptions from getSchema reach the caller without being
	// wrapped in ConnectorException.
	Schema schema = getSchema(objectType);

	ResourceObject resObject = null;
	LoggerUtil.setOperation(LoggerUtil.opGetObject);
	try {
	    RPCService remoteRPC = getService();
	    Map<String, Object> sharePointAttributes = new HashMap<String, Object>(getAttributes());
	    initializeLists(sharePointAttributes);
	    this.changeSkipDomainFlagDataType(sharePointAttributes);
	    // Tells the remote side whether the identity names a group or a user.
	    addObjectTypeMapping(schema, sharePointAttributes);
	    Map<String, Object> data = new HashMap<String, Object>();
	    String pass = null;
	    if(sharePointAttributes.get("password") != null){
	        pass = RPCService.encode(sharePointAttributes.get("password").toString());
	        sharePointAttributes.put("password", pass);
	    }
	    data.put("NativeIdentity", identity);
	    data.put("Application", sharePointAttributes);
	    RpcRequest request = new RpcRequest(RPC_SERVICE, "getObject", data);
	    RpcResponse response = remoteRPC.execute(request);
	    Map<String, Object> result = response.getResultAttributes();

	    // A null result map makes the method return null; a result without an "object" entry
	    // raises ObjectNotFoundException.
	    if (result != null) {
		Map<String, Object> objectMap = (Map<String, Object>) result.get("object");
		if (objectMap != null) {
		    resObject = buildObject(schema, objectMap);
		} else {
		    throw new ObjectNotFoundException(identity);
		}
	    }
	} catch (ObjectNotFoundException e) {
	    // Rethrown unchanged so the catch-all below does not wrap it in ConnectorException.
	    throw e;
	} catch (GeneralException e) {
	    // Matching is case-insensitive through toUpperCase, so "User cannot be found" and "GROUP
	    // CANNOT BE FOUND" both become ObjectNotFoundException; other remote errors become
	    // ConnectorException.
	    if (e.getMessage().toUpperCase().contains("USER CANNOT BE FOUND")
		    || e.getMessage().toUpperCase().contains("GROUP CANNOT BE FOUND")) {
		throw new ObjectNotFoundException(identity);
	    } else {
		throw new ConnectorException(e);
	    }
	} catch (Exception e) {
	    throw new ConnectorException(e);
	}
	return resObject;
    }
    /**
     * The group check comes first; a schema that is neither group nor account leaves "objectType"
     * unset.
     */
    private void addObjectTypeMapping(Schema schema, Map<String, Object> sharePointAttributes){
        if (isGroup(schema))
            sharePointAttributes.put("objectType",CONFIG_NATIVE_GROUP);
        else if (isAccount(schema))
            sharePointAttributes.put("objectType",CONFIG_NATIVE_USER);
    }
    /**
     * No remote call is made here; the first block is fetched on the first hasNext call of the
     * returned iterator.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
	    Map<String, Object> options) throws ConnectorException {

	LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
	Map<String, Object> sharePointAttributes = new HashMap<String, Object>(getAttributes());
	this.initializeLists(sharePointAttributes);
	Schema schema = getSchema(objectType);
	CloseableIterator<ResourceObject> iterator = null;
	iterator = new SharePointServerIterator(schema, filter, options, objectType);
	return iterator;
    }
    
    /**
     * Pages through objects of one schema: each exhausted block triggers a new "iterateObjects"
     * request carrying the previous request id until the reply reports completion.
     */
    protected class SharePointServerIterator extends AbstractObjectIterator<ResourceObject> {

	Map<String, Object> _options;
	int _pageSize;
	String _objectType;
	/**
	 * Kept as a field but not updated anywhere in this class.
	 */
	int _numberProcessed;

	private boolean _complete;
	/**
	 * Iterator over the current block; null before the first fetch and after the final empty
	 * fetch.
	 */
	private Iterator<HashMap<String, Object>> _objects;
	private Map<String, Object> _nextObject;
	private RPCService _service;
	private List<String> _messages;
	private List<String> _errors;
	/**
	 * Returned by each reply and sent with the next block request so the remote side continues the
	 * same paging session; close also sends it with TerminateRequest.
	 */
	private String _requestId;

	public SharePointServerIterator(Schema sharepointSchema, Filter filter, Map<String, Object> options,
		String objectType) throws ConnectorException {
	    super(sharepointSchema);
	    _options = options;
	    _objectType = objectType;
	    _complete = false;
	    // 500 is the fallback; a configured pageSize below 1, such as 0 or -5, is replaced by 500
	    // again below.
	    _pageSize = 500;
	    _requestId = null;
	    _pageSize = getIntAttribute(CONFIG_PAGE_SIZE);
	    if (_pageSize < 1) {
		_pageSize = 500;
	    }
	    // One service instance is reused for every block and closed in close.
	    _service = getService();
	}

	/**
	 * hasNext itself advances to the next object and stores it in _nextObject, so each next call
	 * must follow exactly one hasNext call; calling hasNext twice moves past an object.
	 */
	@Override
	public boolean hasNext() {
	    boolean more = false;
	    try {
		// A new block is fetched only when the current one is used up, and only while the remote
		// side has not yet reported completion.
		if (_objects == null || !_objects.hasNext()) {

		    List<HashMap<String, Object>> objects = null;
		    if (!_complete) {
			objects = getNextBlock();
		    }
		    if (objects != null)
			_objects = objects.iterator();
		    else
			_objects = null;
		}

		if (_objects != null && _objects.hasNext()) {
		    LoggerUtil.unsetNativeIdentity();
		    _nextObject = _objects.next();
		    // The identity value is read with the schema's identity attribute name and recorded in
		    // the logging context for this object.
		    LoggerUtil.setNativeIdentity((String) _nextObject.get(_schema.getIdentityAttribute()));

		    if (_nextObject != null) {
			more = true;
		    }
		} else {
		    _log.debug("COMPLETE.");
		}
		// Once iteration ends, accumulated warnings are logged and any collected errors are
		// thrown.
		if (!more) {
		    processErrorsAndWarnings();
		}
	    } catch (GeneralException e) {
		throw new RuntimeException(e);
	    }
	    return more;
	}

	/**
	 * Builds a fresh attribute map for each block, adds the schema's attribute names under
	 * "SchemaAttributes", sends the current request id if one exists, and records the new request
	 * id and completion flag from the reply.
	 */
	private List<HashMap<String, Object>> getNextBlock() throws GeneralException {
	    List<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
	    try {
		Map<String, Object> sharePointAttributes = new HashMap<String, Object>(getAttributes());
		addObjectTypeMapping(_schema, sharePointAttributes);
		Map<String, Object> data = new HashMap<String, Object>();
		String pass = null;
		if(sharePointAttributes.get("password") != null){
		    pass = RPCService.encode(sharePointAttributes.get("password").toString());
		    sharePointAttributes.put("password", pass);
		}
		// The remote side receives the schema attribute names with every block request, not only
		// the first.
		sharePointAttributes.put("SchemaAttributes", _schema.getAttributeInternalOrNames());
		changeSkipDomainFlagDataType(sharePointAttributes);
		data.put("Application", sharePointAttributes);
		RpcRequest request = new RpcRequest(RPC_SERVICE, "iterateObjects", data);
		if (_requestId != null) request.setRequestId(_requestId);
		RpcResponse response = _service.execute(request);
		if (response == null) {
		    throw new GeneralException("NULL Response returned from the remote rpc.");
		}
		// Reported errors throw here; warnings are kept across blocks in _messages and logged when
		// iteration ends.
		List<String> warnings = processResponse(response);
		if (warnings != null) {
		    if (_messages == null) _messages = new ArrayList<String>();
		    _messages.addAll(warnings);
		}
		_requestId = response.getRequestId();
		_complete = response.isComplete();
		Map<String, Object> result = response.getResultAttributes();
		if (result != null) {
		    // Only "account" and "group" object types, compared case-insensitively, take the
		    // "objectList" entry; any other type yields the empty list created above.
		    if (_objectType.toLowerCase().equals("account")) {
			objects = (ArrayList<HashMap<String, Object>>) result.get("objectList");
		    } else if (_objectType.toLowerCase().equals("group")) {
			objects = (ArrayList<HashMap<String, Object>>) result.get("objectList");
		    }
		} else {
		    objects = null;
		}
	    } catch (Exception e) {
		throw new GeneralException("Exception occurred : " + e.getMessage());
	    }
	    return objects;
	}

	/**
	 * This method process both the errors and warnings list
	 * 
	 * If the errors list is not null and its size is greater than 0 then it throws
	 * GeneralException with the errors. If there are any warnings then they are logged.
	 * 
	 * @throws GeneralException 
	 * 		   Thrown if the errors list size is greater than 0
	 */
	private void processErrorsAndWarnings() throws GeneralException {
	    if (_errors != null && _errors.size() > 0) {
			String errors = Util.listToCsv(_errors);
			throw new GeneralException("Error(s) reported back from the IQService." + errors);
	    }
	    // Warnings from all blocks are logged once, joined into a single line.
	    if (_messages != null && _messages.size() > 0) {
			String warnings = Util.listToCsv(_messages);
			_log.warn(warnings);
	    }
	}

	/**
	 * Builds from the object stored by the last hasNext call; _nextObject is not cleared, so a
	 * second next without hasNext builds the same object again.
	 */
	@Override
	public ResourceObject next() {

	    if (_nextObject == null) {
		throw new NoSuchElementException("No more matching elements");
	    }

	    ResourceObject obj = buildObject(_schema, _nextObject);

	    return obj;
	}

	/**
	 * Sends TerminateRequest with the IQService credentials and the last request id, ignores any
	 * GeneralException from it, then closes the service.
	 */
	@Override
	public void close() {

	    if (_service != null) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("IQServiceUser", getIQServiceInfoInstance().getIQServiceUser());
        data.put("IQServicePassword", getIQServiceInfoInstance().getIQServicePassword());
		RpcRequest request = new RpcRequest(RPC_SERVICE, "TerminateRequest", data);
		request.setRequestId(_requestId);
		try {
		    _service.execute(request);
		} catch (GeneralException e) {
		    // Eat this error.
		}

		_service.close();
	    }
	}
    }

    /**
     * The returned object is whatever defaultTransformObject produces for the given schema and
     * map.
     */
    private ResourceObject buildObject(Schema schema, Map<String, Object> objectMap) {
	ResourceObject object = new ResourceObject();
	object = defaultTransformObject(schema, objectMap, true);
	return object;
    }

    /**
     * user, password (type "secret") and SharePointServer are marked required; pageSize is
     * optional with default 500.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
    	List<AttributeDefinition> atts = new ArrayList<AttributeDefinition>();
        atts.add(new AttributeDefinition("user", "string", "", true, ""));
        atts.add(new AttributeDefinition("password", "secret", "", true, ""));
        atts.add(new AttributeDefinition(CONFIG_SHAREPOINT_SERVER, "string", "", true, ""));
        atts.add(new AttributeDefinition(CONFIG_PAGE_SIZE, "string", "", false, 500));
    	return atts;
    }

    /**
     * Each plan request is processed independently: a failure is recorded on that request's result
     * with shouldRetry applied and the loop moves on; a success marks the result committed.
     */
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException 
    {
		_log.info("Provisioning for SharePoint");
		LoggerUtil.setOperation("Provisioning");
		Map<String, Object> sharepointAttributes = new HashMap<String, Object>(this.getAttributes());
		this.initializeLists(sharepointAttributes);
		if (plan != null) 
		{
		    try 
		    {
			if (_log.isDebugEnabled())
			    _log.debug("Provisioning plan: " + ProvisioningPlan.getLoggingPlan(plan).toXml());
			// getAllRequests covers both account and group requests; an empty list leaves the plan
			// untouched.
			List<ProvisioningPlan.AbstractRequest> objectList = plan.getAllRequests();
			if (objectList.size() > 0) 
			{
			    for (ProvisioningPlan.AbstractRequest objReq : objectList) 
			    {
				ProvisioningResult res = new ProvisioningResult();
				try 
				{
				    // The logging context uses the request's type when set, otherwise "account"
				    // for AccountRequest and "group" for anything else.
				    if (Util.isNotNullOrEmpty(objReq.getType())) 
				    {
						LoggerUtil.setObjectType(objReq.getType());
				    } 
				    else
				    {
						if(objReq instanceof ProvisioningPlan.AccountRequest)
						    LoggerUtil.setObjectType("account");
						else
						    LoggerUtil.setObjectType("group");
				    }
				    res = processObjectRequest(objReq);
				} 
				catch (Exception e) 
				{
				    if (_log.isErrorEnabled())
				    	_log.error("Exception occured in processing Request ", e);
				    res.addError(e.getMessage());
				    // shouldRetry receives the exception and the result so it can adjust the
				    // result's status for retry.
				    shouldRetry(e, null, res);
				    objReq.setResult(res);
				    continue;
				}
				// Setting the result here replaces any result processObjectRequest already
				// attached to the request.
				res.setStatus(ProvisioningResult.STATUS_COMMITTED);
				objReq.setResult(res);
			    }
			}
		    } 
		    catch (Exception e) 
		    {
			if (_log.isErrorEnabled())
			    _log.error("\nException occurred in handling Object Request. ", e);
			throw new ConnectorException(e);
		    }
		}
		// Outcomes are carried on the plan's requests, not in the returned value.
		return null;
	}
    
    /**
     * Adds pre and post native rules to the request data when the application has "nativeRules";
     * disable, enable and unlock are looked up as "modify", so an "Unlock" operation matches rules
     * whose type message key is "rule_type_before_modify" or "rule_type_after_modify", ignoring
     * case.
     */
    private void IncludeRules(String sOperation, Map<String, Object> data) throws Exception{
        if (this.getAttributes().containsKey("nativeRules")) {
            String operation = "";
            if (sOperation.equalsIgnoreCase("disable")|| sOperation.equalsIgnoreCase("enable")|| sOperation.equalsIgnoreCase("unlock"))
                operation = "modify";
            else
               operation = sOperation;
            String before_type = "rule_type_before_" + operation;
            String after_type = "rule_type_after_" + operation;
            ArrayList<String> rules = (ArrayList<String>) this.getAttributes().get("nativeRules");
            for (String ruleName : rules) {
                Rule rule_object = (Rule) getConnectorServices().getObject(Rule.class, ruleName);
                if (rule_object != null) {
                    // The rule is deep-copied so the encoded password below is set on the copy and
                    // not on the stored rule.
                    Rule rule = (Rule) getConnectorServices().deepCopy(rule_object);
                    Rule.Type ruleType = rule.getType();
                    String password = (String)rule.getAttributeValue("password");
                    if(password != null) {
                       // The stored password is first decrypted with getDecryptedAttributeValue
                       // and then passed through RPCService.encode, matching how the application
                       // password is sent.
                       rule.setAttribute("password", RPCService.encode(this.getDecryptedAttributeValue(password)));
                    }
                    // When several rules share a type, the later one in the list replaces the
                    // earlier under "preScript" or "postScript".
                    if (ruleType.getMessageKey().equalsIgnoreCase(before_type)) {
                        data.put("preScript", rule);
                    } else if (ruleType.getMessageKey().equalsIgnoreCase(after_type)) {
                        data.put("postScript", rule);
                    }
                }
            }
        }
    }
	    
	    /**
	     * Rejects Delete, Enable and Disable, prepares the application map, rewrites attribute
	     * requests, sends a deep copy of the request to the remote "provision" method, and then
	     * records either per-attribute results or one committed result.
	     */
	    private ProvisioningResult processObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception 
	    {
			ProvisioningResult result = new ProvisioningResult();
			Map<String, Object> app = new HashMap<String, Object>(getAttributes());
			Map<String, Object> data = new HashMap<String, Object>();
			ProvisioningPlan.ObjectOperation operation = objectReq.getOp();
			
			LoggerUtil.setOperation(operation.toString());
			LoggerUtil.setNativeIdentity(objectReq.getNativeIdentity());
			
			if (operation == ObjectOperation.Delete || operation == ObjectOperation.Enable || operation == ObjectOperation.Disable)
				throw new Exception("Operation - " + operation.toString() + " is not supported by connector");
			else 
			{
				//Check the value of flag which enables/disables attribute level result
				boolean sharePointCRUD = true;
				// Util.atob turns the stored value into a Boolean and writes it back, so the
				// remote side receives a Boolean; an absent setting is sent as true.
				if (app.get(CONFIG_ATTRIBUTE_LEVEL_RESULT) != null) 
				{
				    sharePointCRUD = Util.atob(app.get(CONFIG_ATTRIBUTE_LEVEL_RESULT).toString());
				    app.put(CONFIG_ATTRIBUTE_LEVEL_RESULT, sharePointCRUD);
				}
				else
					app.put(CONFIG_ATTRIBUTE_LEVEL_RESULT, true);
				String pass = null;
				if(app.get("password") != null)
				{
				    pass = RPCService.encode(app.get("password").toString());
				    app.put("password", pass);
				}
				this.changeSkipDomainFlagDataType(app);
				data.put("Application", app);
				List<ProvisioningPlan.AttributeRequest> objectAttributeList = objectReq.getAttributeRequests();
				// A request with no attribute requests is rejected with ConnectorException at the
				// end of this method.
				if (!Util.isEmpty(objectAttributeList)) 
				{
				    int nAttReqCount = objectAttributeList.size();
				    // The count is fixed before the loop, which then visits indexes from the top
				    // down to 0; with three attribute requests it reads index 2, then 1, then 0.
				    for (ListIterator<AttributeRequest> lAttrReq = objectAttributeList.listIterator(); 0 <= --nAttReqCount;) {
					AttributeRequest attrReq = objectAttributeList.get(nAttReqCount);
					//Passwords encryption
					if (this.isSecret(attrReq.getName())) 
					{
					    // Secret values are replaced by the encoded text of their toString form
					    // before the request is copied and sent.
					    String encpw = RPCService.encode(attrReq.getValue().toString());
					    attrReq.setValue(encpw);
					}
					// Expansion needs all of: attribute-level results on, an operation other than
					// Set, the name "groups" in any case, and a value whose class is exactly
					// ArrayList or PersistentArrayList; other list classes are left as one
					// request.
					if(sharePointCRUD && !attrReq.getOp().toString().toLowerCase().equals("set") && attrReq.getName().equalsIgnoreCase("groups") && (attrReq.getValue().getClass().equals(ArrayList.class) || attrReq.getValue().getClass().equals(PersistentArrayList.class)))
					{
						ArrayList<String> groups = new ArrayList<String>();
						groups = (ArrayList<String>) attrReq.getValue();
						for(String arrayValue : groups)
						{
							// For example Add groups [g1, g2] becomes two Add requests with values
							// g1 and g2, each marked "assignment" = "true", and the original
							// request is removed.
							AttributeRequest newAttributeReq = new AttributeRequest();
							newAttributeReq.setName(attrReq.getName());
							newAttributeReq.setValue(arrayValue);
							newAttributeReq.setOp(attrReq.getOp());
							newAttributeReq.put("assignment", "true");
							objectReq.add(newAttributeReq);
						}
						objectReq.remove(attrReq);
					}	
				    }
				    // The deep copy is what is sent, so it reflects the expanded and encoded
				    // attribute requests while objectReq stays free to receive results.
				    ProvisioningPlan.AbstractRequest account = (ProvisioningPlan.AbstractRequest) getConnectorServices().deepCopy(objectReq);
				    data.put("Request", account);
				    IncludeRules(account.getOp().toString(), data);
				    RPCService remoteRPC = getService();
				    RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", data);
				    RpcResponse response = remoteRPC.execute(request);
				    Map<String, Object> objectMap = response.getResultAttributes();
				    // Reported errors throw here before any result is built; the warnings this
				    // returns are not used, since warnings are read again from getMessages below.
				    processResponse(response);
						
				    // Only Create operations take the returned "object", built with the account
				    // schema for account requests and the group schema otherwise.
				    if (objectReq.getOp().equals(ProvisioningPlan.ObjectOperation.Create) && objectMap != null) 
				    {
						Map<String, Object> resultObject = (Map<String, Object>) objectMap.get("object");
						if (resultObject != null) 
						{
						    ResourceObject obj;
						    if (account.isAccountRequest()) 
						    {
								LoggerUtil.setObjectType("account");
								obj = buildObject(getSchema("account"), resultObject);
						    } 
						    else 
						    {
								LoggerUtil.setObjectType(CONFIG_NATIVE_GROUP);
								obj = buildObject(getSchema(CONFIG_NATIVE_GROUP), resultObject);
						    }
						    result.setObject(obj);
						}
				    }
				    List<String> warnings = response.getMessages();
				    if (warnings != null && warnings.size() > 0) 
				    {
						for (String warn : warnings) 
						{
						    result.addWarning(warn);
						}
				    }
				    // With attribute-level results each attribute request gets its own result;
				    // otherwise a single committed result is attached to the whole request.
				    if(sharePointCRUD)
				    	setAttributeResult(objectReq, response);
				    else 
				    {
				    	result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                       	objectReq.setResult(result);
				    }
				    
				} 
				else { throw new ConnectorException("Provisioning operation without attribute request is not supported."); }

		    }
		    return result;
    }
	/**
	 * Pairs the returned attribute requests with the originals by position, so returned entry i
	 * sets the result of original entry i; the original list must hold at least as many entries as
	 * the returned one.
	 */
	private void setAttributeResult(ProvisioningPlan.AbstractRequest objectReq, RpcResponse response) throws Exception {
		ProvisioningPlan.AbstractRequest retObjectRequest = (ProvisioningPlan.AbstractRequest) response.getResultAttributes().get("returnRequest");
		List<AttributeRequest> attrReqs = objectReq.getAttributeRequests();
		if (retObjectRequest != null) 
		{
			List<AttributeRequest> responseAttReq = retObjectRequest.getAttributeRequests();
		    if (responseAttReq != null && responseAttReq.size() > 0) 
		    {
			ListIterator<AttributeRequest> iteratorRespReq = responseAttReq.listIterator();
			ListIterator<AttributeRequest> reqIterator = attrReqs.listIterator();
				
			while (iteratorRespReq.hasNext()) 
			{
			    AttributeRequest attrRespReq = iteratorRespReq.next();
			    AttributeRequest attrReq = reqIterator.next();
			    ProvisioningResult setResult = new ProvisioningResult();
				
			    if (attrRespReq.getResult() != null) 
			    {
				// The remote status is copied first; the error handling below may then replace it.
				if (attrRespReq.getResult().getStatus() != null)
				    setResult.setStatus(attrRespReq.getResult().getStatus());
					
				if (attrRespReq.getResult().getErrors() != null) 
				{
				    boolean bRet = false;
				    // Only the first error is examined and, when not retryable, kept on the
				    // result.
				    String error = attrRespReq.getResult().getErrors().get(0).toString();
				    //Checking if the error is in the retryable error list
				    ArrayList<String> retryErrorList = (ArrayList<String>) getListAttribute(
					    "retryableErrors");
					
				    if (retryErrorList != null) {
					for (String errString : retryErrorList) {
					    // Retryability is a case-insensitive substring test; for example the error
					    // "Timeout while adding user" with retryableErrors ["timeout"] gives
					    // STATUS_RETRY.
					    if (error.toLowerCase().contains(errString.toLowerCase())) 
					    {
						if (_log.isDebugEnabled())
						    _log.debug("The error is retryable");
						bRet = true;
						break;
					    }
					}
				    }
				    if (bRet) {
					setResult.setStatus(ProvisioningResult.STATUS_RETRY);
					if (_log.isDebugEnabled())
					    _log.debug("Set status retry");
				    } else {
					setResult.setStatus(ProvisioningResult.STATUS_FAILED);
					if(error!=null)
						setResult.addError(error);
				    }
				}
			    }
			    attrReq.setResult(setResult);
			}
			// The request-level result is cleared so the outcome is read from the attribute
			// requests.
			objectReq.setResult(null);
		    }
		}
		
		if (_log.isDebugEnabled()) 
		{
		    // The whole request, with its per-attribute results, is written to the debug log as
		    // XML.
		    _log.debug("Request returned: " + objectReq.toXml());
		}
	}
}
