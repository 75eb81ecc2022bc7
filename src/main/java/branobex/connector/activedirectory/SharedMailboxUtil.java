/*
 * Gets Active Directory shared mailbox data by sending "getSharedMB" RPC requests to IQService
 * through the RPCService, each carrying a password-encoded copy of the application attributes.
 * SharedMailboxIterator fetches shared mailbox objects page by page, turning each map into a
 * ResourceObject with the connector's default transform. getObject asks for one mailbox by DN. The
 * preload method asks for, or reads back, a cached user-to-mailbox map across calls that share one
 * request id, and the clear method releases that cache for the same id.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.RPCService;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

public class SharedMailboxUtil {
	private static ConnectorLogger _log =
            ConnectorLogger.getLogger(SharedMailboxUtil.class);

    /**
     * Supplies the application, the decryption, the response processing and the transform used by
     * every request. It must be set, because most methods call it without a null check.
     */
    ADLDAPConnector _connInstance = null;
    /**
     * Sends every request. Only getObject replaces a null value with the connector's RPCService
     * before use.
     */
    RPCService _service = null;
    /**
     * Set by getObject to the application's "sharedMailbox" schema and used there for the
     * transform.
     */
    Schema _schema=null;

    /**
     * Key under which getObject passes the mailbox DN to IQService.
     */
    private static final String SHARED_MAILBOX_DN = "sharedMailboxDN";

    /**
     * Key that tells IQService which sharedMailbox operation a "getSharedMB" request means: single
     * object, preload, cached read or clear.
     */
    private static final String SHARED_MAILBOX_REQUEST_TYPE = "sharedMailboxRequestType";

    private static final String SHARED_MAILBOX_GETOBJECT = "getObjectRequest";

    /**
     * Starts as an empty map and is replaced by the result of each preload call whose response
     * carries result attributes. getUserToSharedMB returns it as is.
     */
    Map<String, List<String>> _userToSharedMB = new HashMap<String, List<String>>();

    /**
     * Pulls pages lazily: hasNext asks for a new page only once the current page is drained and
     * IQService has not yet reported completion.
     */
    public class SharedMailboxIterator extends AbstractObjectIterator<ResourceObject> {

        String _identityAttribute=null;
        /**
         * The current page, consumed from the front by next. It is replaced whole by getNextPage,
         * never appended to.
         */
        List<Map<String, Object>> sharedMBList = new ArrayList<Map<String, Object>>();
        /**
         * Request id returned by IQService. It is sent back on later page requests so the service
         * continues the same request instead of starting a new one.
         */
        String _iqServiceRequestID = null;
        /**
         * Set from response.isComplete() and stops further page requests.
         */
        boolean _isCompleteFromIQService = false;
        /**
         * Makes the application config init in getNextPage run at most once per iterator.
         */
        boolean _isAppconfigInitiated = false;

        public SharedMailboxIterator(Schema schema) {
            super(schema);
            this._schema = schema;
            this._identityAttribute = schema.getIdentityAttribute();
        }

        @Override
        public boolean hasNext() {
        	// A new page is requested only when the list is empty, so a caller that calls hasNext
        	// repeatedly without next never triggers extra RPC calls.
        	if (!_isCompleteFromIQService && Util.isEmpty(this.sharedMBList)) {
        		getNextPage();
            }
            // Returns false when a fetched page comes back empty, even if IQService has not
            // reported completion.
            return !Util.isEmpty(sharedMBList) ? true : false;
        }

        @Override
        public Object next() {
            // Always takes the first element. Calling next without a true hasNext on an empty page
            // makes the list iterator throw NoSuchElementException.
            Map<String, Object> sharedMBObj = sharedMBList.iterator().next();
            ResourceObject sharedMBRO = null;
            try {
                if (!Util.isEmpty(sharedMBObj)) {
                    Object memberOfAttr = null;
                    if (sharedMBObj.containsKey(ADLDAPConnector.ATTR_MEMBER_OF)) {
                    	// memberOf is taken out before the transform and set back as the raw value
                    	// afterwards, so the transform never processes it.
                    	memberOfAttr = sharedMBObj.remove(ADLDAPConnector.ATTR_MEMBER_OF);
                    }

                    sharedMBRO = _connInstance.defaultTransformObject(this._schema, sharedMBObj, true);

                    //restore the memberOf attribute
                    if (null != sharedMBRO && null != memberOfAttr) {
                        sharedMBRO.setAttribute(ADLDAPConnector.ATTR_MEMBER_OF, memberOfAttr);
                    }
                }
            }catch (Exception exp) {
                // A failed transform is only logged. next then returns null, and the entry is
                // still dropped from the page below.
                _log.warn(()-> "Error occurred while getting the next object. Skipping the object");
            }

            // Removing the consumed entry is what moves iteration forward. Without it, next would
            // keep returning the same first element.
            this.sharedMBList.remove(sharedMBObj);
            return sharedMBRO;
        }

        @Override
        public void close() {

        }

        public void getNextPage() {
            try {
                if (!_isAppconfigInitiated) {
                    //reinitalize the application config object. if not, connector continue work with old config instance
                    try {
                        // Any failure here is ignored and the flag stays false, so the next page
                        // fetch tries init again.
                        _connInstance.getADApplicationConfig().init();
                        this._isAppconfigInitiated = true;
                    }catch (Exception e) {
                        //no handling here. this call only for refreshing the instance inside App config if any change
                    }
                }

                Map dataMap = new HashMap();
                // All the edits below are made on the object returned by deepCopy, not on the
                // connector's own application.
                Application appObj = (Application) _connInstance.getConnectorServices().deepCopy(_connInstance.getApplication());
                Map appAttributes = appObj.getAttributes();
                appAttributes = ADUtil.removeSpacesFromAppDNAttributes(appAttributes);
                if (null != appAttributes) {
                    appAttributes.remove("backUpAttributes");
                }
                // Must run after the attributes are picked, because it rewrites the password
                // values in that same map before it is sent.
                encodePasswords(appAttributes);
                // Throws if the application has no "sharedMailbox" schema. The catch below turns
                // that into a RuntimeException.
                List schemaAttributes = appObj.getSchema("sharedMailbox").getAttributeInternalOrNames();
                dataMap.put("Application", appAttributes);
                dataMap.put("objectType", "sharedMailbox");
                dataMap.put("schemaAttributes", schemaAttributes);
                RpcRequest request = new RpcRequest("ADConnector", "getSharedMB", dataMap);
                if (this._iqServiceRequestID != null) {
                    request.setRequestId(this._iqServiceRequestID);
                }

                // With a null response, nothing changes: the list stays empty and the complete
                // flag stays false, so the next hasNext sends the request again.
                RpcResponse response = _service.execute(request);
                if (null != response) {
                    _connInstance.processResponse(response);
                    this._iqServiceRequestID = response.getRequestId();
                    this._isCompleteFromIQService = response.isComplete();
                    Map retAttrs = Util.otom(response.getResultAttributes());
                    if (!Util.isEmpty(retAttrs)) {
                        // If the result has no "sharedMBObjects" entry, the page is set to null
                        // rather than left empty.
                        this.sharedMBList = (List) retAttrs.get("sharedMBObjects");
                    }
                }
            }catch (Exception e) {
                _log.error(()->_connInstance.get_requestID() + " Exception occurred while aggregating Shared Mailbox", e);
                // Wrapped unchecked because hasNext and next cannot declare checked exceptions, so
                // the first failed page ends iteration with an exception.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns an iterator that pages shared mailbox objects from IQService.
     */
    public CloseableIterator<ResourceObject> getSharedMBIterator(String objectType, Schema schema, Filter filter, Map<String, Object> options) {
        // objectType, filter and options are not used. Each call returns a new iterator that
        // begins a new IQService request.
        return new SharedMailboxIterator(schema);
    }

    /**
     * This method will encode the password before send it to IQService
     * @param App
     * @throws GeneralException
     */
    void encodePasswords(Map<String, Object> App)
            throws GeneralException {

        // The main password is decrypted and then encoded. forestAdminPassword below is encoded
        // without decryption.
        if (App.get("password") != null) {
            String encodedValue  = RPCService.encode(_connInstance.getDecryptedAttributeValue(App.get("password").toString()));
            App.put("password", encodedValue);
        }

        if (App.get("forestAdminPassword") != null) {
            App.put("forestAdminPassword", RPCService.encode(App.get("forestAdminPassword").toString()));
        }

        // Each of these attributes is expected to be a list of maps, one per domain, Exchange or
        // forest setting. Any other element type throws ClassCastException.
        String[] configNameList = new String[]{"domainSettings", "exchangeSettings", "forestSettings"};

        for (String configName : configNameList) {
            if (App.get(configName) != null) {
                boolean bUpdated = false;
                List lst = (List) App.get(configName);
                if (lst != null) {
                    for (Object settingObj : lst) {
                        Map setting = (Map) settingObj;
                        // A setting whose "password" key maps to null is not decrypted, and
                        // RPCService.encode gets null.
                        if (setting.containsKey("password")) {
                            String strPassword =(String) setting.get("password");
                            if (strPassword != null) {
                                strPassword = _connInstance.getDecryptedAttributeValue(strPassword);
                            }

                            String encodedPassword = RPCService.encode(strPassword);
                            // Every encoded nested password is registered with LogContext as a
                            // sensitive value. The top-level and forest admin passwords are not
                            // registered here.
                            LogContext.addSensitiveValue(encodedPassword);
                            setting.put("password", encodedPassword);
                            bUpdated = true;
                        }
                    }
                    if (bUpdated) {
                        // The setting maps were already changed in place, so this puts back the
                        // same list object.
                        App.put(configName, lst);
                    }
                }
            }
        }
    }

    public SharedMailboxUtil(ADLDAPConnector adConnectorObj, RPCService service) {
        this._connInstance = adConnectorObj;
        this._service = service;
    }

    /**
     * Fetches all attributes of a single shared mailbox, identified by its DN, from IQService.
     */
    public ResourceObject getObject(String identity, Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectorException{
        // When the connector or the identity is missing, control goes to the ConnectorException at
        // the end, not to a null return.
        if (null != this._connInstance && !Util.isNullOrEmpty(identity)) {
            if (null == this._service) {
                _log.info(()->"RPCService is null, trying to fetch the new RPCService instance from the connector");
                // Lazily gets an RPCService when none was supplied. It fails hard if the connector
                // still has none.
                this._service = _connInstance.getRPCService();
                if(null == this._service){
                    throw new ConnectorException("FATAL ERROR :: RPCService could not be initialized");
                }
            }

            if (null == _connInstance.getApplication().getSchema("sharedMailbox")) {
                throw new SchemaNotDefinedException("FATAL ERROR :: Schema for Shared Mail Box is not defined in the application. Cannot proceed with the request");
            }

            this._schema = _connInstance.getApplication().getSchema("sharedMailbox");
            _log.info(()-> "Performing getObject operation to bring the Shared Mail Box attributes for: " + identity);

            Map sharedMailboxObject = null;
            ResourceObject sharedMailboxRO = null;

            Map dataMap = new HashMap();
            try {
                Application appObj = (Application) _connInstance.getConnectorServices().deepCopy(_connInstance.getApplication());
                Map appAttributes = appObj.getAttributes();
                appAttributes = ADUtil.removeSpacesFromAppDNAttributes(appAttributes);
                encodePasswords(appAttributes);
                List schemaAttributes = appObj.getSchema("sharedMailbox").getAttributeInternalOrNames();
                dataMap.put("Application", appAttributes);
                dataMap.put("objectType", "sharedMailbox");
                dataMap.put("schemaAttributes", schemaAttributes);

                // The DN plus the "getObjectRequest" type turn the shared "getSharedMB" call into
                // a single-object lookup.
                dataMap.put(SHARED_MAILBOX_DN, identity);
                dataMap.put(SHARED_MAILBOX_REQUEST_TYPE, SHARED_MAILBOX_GETOBJECT);

                    RpcRequest request = new RpcRequest("ADConnector", "getSharedMB", dataMap);
                    RpcResponse response = _service.execute(request);
                    if (null != response) {
                        _connInstance.processResponse(response);
                        Map retAttrs = Util.otom(response.getResultAttributes());
                        if (!Util.isEmpty(retAttrs)) {
                            // An empty "sharedMBSingleObject" result means the mailbox does not
                            // exist. A null response or empty result attributes instead leads to a
                            // null return.
                            sharedMailboxObject = (Map) retAttrs.get("sharedMBSingleObject");
                            if(Util.isEmpty(sharedMailboxObject)){
                                throw new ObjectNotFoundException("FATAL ERROR :: The object with the given details was not found on the managed system ");
                            }
                            Object memberOfAttr = null;
                            if (sharedMailboxObject.containsKey(ADLDAPConnector.ATTR_MEMBER_OF)) {
                                memberOfAttr = sharedMailboxObject.remove(ADLDAPConnector.ATTR_MEMBER_OF);
                            }

                            sharedMailboxRO = _connInstance.defaultTransformObject(this._schema, sharedMailboxObject, true);

                            //restore the memberOf attribute
                            if (null != sharedMailboxRO && null != memberOfAttr) {
                                sharedMailboxRO.setAttribute(ADLDAPConnector.ATTR_MEMBER_OF, memberOfAttr);
                            }
                        }
                    }
                }catch (Exception e) {
                    // Every failure in the block is rethrown as ObjectNotFoundException, including
                    // the not-found case above, whose message becomes part of the new message.
                    throw new ObjectNotFoundException("Exception occurred while performing get object operation for shared mailbox user: " + e.getMessage(), e);
                }
            return sharedMailboxRO;

        }
        throw new ConnectorException("The required information, connector instance and identity value, to fetch the ResourceObject for SharedMailBox are not provided");
    }

    /**
     * Uses the StringBuilder both ways: a non-empty value is sent as the request id, and the id
     * IQService returns is written back while the request is incomplete. readCachedData switches
     * from preloading to reading the cached result. For example, an empty builder and
     * readCachedData false send a "preloadRequest" with no id. If IQService answers incomplete
     * with id "r1", the builder then holds "r1" for the next call.
     */
    public Map<String, List<String>> callIQServiceToPreloadSharedMBforUsers(StringBuilder iqserviceRequestIDSB, boolean readCachedData, Map getObjAttributes)
            throws Exception {
        String iqServiceRequestID = null;
        if (iqserviceRequestIDSB != null && Util.isNotNullOrEmpty(iqserviceRequestIDSB.toString())) {
            iqServiceRequestID = iqserviceRequestIDSB.toString();
        }

        Map dataMap = new HashMap();
        Application appObj = (Application) _connInstance.getConnectorServices().deepCopy(_connInstance.getApplication());
        Map appAttributes = appObj.getAttributes();
        appAttributes = ADUtil.removeSpacesFromAppDNAttributes(appAttributes);
        encodePasswords(appAttributes);
        Schema sharedMBSchema = appObj.getSchema("sharedMailbox");
        List<String> schemaAttributes = null;
        // Default used only when the application has no "sharedMailbox" schema. Otherwise the
        // schema's identity attribute replaces it.
        String identityAttribute = "distinguishedName";
        if(sharedMBSchema!= null) {
            schemaAttributes = sharedMBSchema.getAttributeInternalOrNames();
            identityAttribute = sharedMBSchema.getIdentityAttribute();
        }else{
            // With no schema, a fixed set of permission and identity attributes is requested
            // instead.
            schemaAttributes = new ArrayList<String>();
            schemaAttributes.add("fullAccess");
            schemaAttributes.add("sendOnBehalf");
            schemaAttributes.add("sendAs");
            schemaAttributes.add("objectguid");
            schemaAttributes.add("distinguishedName");
        }

        if(schemaAttributes!=null) {
            dataMap.put("schemaAttributes", schemaAttributes);
        }
        dataMap.put("Application", appAttributes);
        dataMap.put("objectType", "sharedMailbox");
        dataMap.put("identityAttribute", identityAttribute);

        if (readCachedData){
            dataMap.put(SHARED_MAILBOX_REQUEST_TYPE, "readCachedDataRequest");
        } else {
            dataMap.put(SHARED_MAILBOX_REQUEST_TYPE, "preloadRequest");
        }
        if (!Util.isEmpty(getObjAttributes)){
            // Sent only when getObjAttributes is non-empty.
            dataMap.put("getObjectAttrs", getObjAttributes);
        }
        RpcRequest request = new RpcRequest("ADConnector", "getSharedMB", dataMap);
        if (iqServiceRequestID != null) {
            request.setRequestId(iqServiceRequestID);
        }

        RpcResponse response = _service.execute(request);
        if (null != response) {
            _connInstance.processResponse(response);
            iqServiceRequestID = response.getRequestId();

            boolean isCompleteFromIQService = response.isComplete();
            // hand the request id back to the caller so the next call continues the same request
            if (!isCompleteFromIQService && Util.isNotNullOrEmpty(iqServiceRequestID) && iqserviceRequestIDSB != null) {
               iqserviceRequestIDSB.setLength(0);
               iqserviceRequestIDSB.append(iqServiceRequestID);
            }
            Map retAttrs = Util.otom(response.getResultAttributes());
            if (!Util.isEmpty(retAttrs)) {
                 // Replaces the stored map with the response's "userTosharedMBMap", which is null
                 // if that key is missing. A null response or empty result attributes leaves the
                 // earlier map in place and returns it.
                 this._userToSharedMB = (Map) retAttrs.get("userTosharedMBMap");
            }
        }
        return this._userToSharedMB;
    }

    /**
     * Clearing the preloaded data from IQService
     * @param iqserviceRequestId
     * @throws Exception
     */
    public void callIQServiceToClearCachedData(String iqserviceRequestId)
            throws Exception {
        // Needs only the object type, the clear request type and the request id of the preload to
        // release.
        Map dataMap = new HashMap();
        dataMap.put("objectType", "sharedMailbox");
        dataMap.put(SHARED_MAILBOX_REQUEST_TYPE, "clearPreloadDataRequest");
        Map appAttributes = new HashMap();
        // Sends a one-entry map in place of the real application attributes, so no credentials
        // travel with a clear request.
        appAttributes.put("placeholder","placeholder");
        dataMap.put("Application", appAttributes);

        RpcRequest request = new RpcRequest("ADConnector", "getSharedMB", dataMap);
        if (iqserviceRequestId != null) {
            request.setRequestId(iqserviceRequestId);
        }

        // The response is not checked. Failures surface only as exceptions thrown by execute.
        this._service.execute(request);
    }

    public Map<String, List<String>> getUserToSharedMB (){
        // Returns the stored map itself, so changes made by the caller show up here as well.
        return this._userToSharedMB;
    }
}
