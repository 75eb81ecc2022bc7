/*
 * Sends RPC requests to the "NTConnector" service on an IQService to fetch one object, page
 * through all objects, test the connection, authenticate a user and carry out provisioning
 * requests for local users and groups on a Windows server or workstation. Every request copies the
 * application's attributes into an "Application" map, encodes any connection password in that
 * copy, and adds operation-specific entries before service.execute is called, so the application's
 * own attributes stay unchanged. Returned attribute maps pass through buildObject, which turns
 * them into ResourceObjects and sets IIQDisabled and IIQLocked markers. Provisioning clones each
 * request, rewrites secret, boolean and password values, attaches before and after rules, and
 * records a ProvisioningResult on the original request. NTIterator keeps a request id and a
 * completion flag between calls so the service can return objects one block at a time.
 */
package branobex.connector;

import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Field;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.object.Template;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class NTConnector extends AbstractIQserviceConnector
{
    /**
     * Assigned in the static block below and shared by all connector instances and the inner
     * iterator.
     */
    private static ConnectorLogger LOGGER = null;

    /**
     * The service name of the RPC service on the QService this connector uses.
     */
    private static final String RPC_SERVICE = "NTConnector";

    // Connector type
    public static final String CONNECTOR_TYPE = "Windows Local Connector";

    // configuration attribute names
    public static final String CONFIG_NATIVE_USER = "user";
    public static final String CONFIG_NATIVE_GROUP = "group";
    public static final String CONFIG_DOMAIN = "domain";
    public static final String CONFIG_SERVER = "server";
    /**
     * Key under which resolveAccountStates stores the list of names of the flags that are set;
     * assigned in the static block.
     */
    public static String ATTR_ACCOUNT_FLAGS = null;
    /**
     * Lockout bit; resolveAccountStates tests it against the computed flags, separately from the
     * lockout entry in the flag map.
     */
    private static final int UF_LOCKOUT = 0x00000010;
    private static final int UF_PWEXPIRED = 0x00800000;
    /**
     * Configuration key offered by getDefaultAttributes; assigned in the static block.
     */
    private static String CONFIG_DONT_QUALIFY_LOCAL = null;
    /**
     * Serves both as the name of the disabled bit in the account-control map and as a key that
     * buildObject reads from returned object maps; either source sets IIQDisabled.
     */
    public static final String ATTR_DISABLED = "Disabled";
    /**
     * Serves both as the name of the lockout bit in the account-control map and as a key that
     * buildObject reads from returned object maps; either source sets IIQLocked.
     */
    public static final String ATTR_LOCKED = "Lockedout";
    /**
     * Built lazily by getUserAccessControlMap; volatile so that a thread that sees the non-null
     * reference also sees the fully filled map.
     */
    private static volatile Map<Integer, String> _userControlMap = null;

    /**
     * Runs once when the class loads, before any instance or static method reads these fields.
     */
    static
    {
        LOGGER = ConnectorLogger.getLogger(NTConnector.class);
        ATTR_ACCOUNT_FLAGS = "accountFlags";
        CONFIG_DONT_QUALIFY_LOCAL = "disableQualifyingLocalObjects";
    }
    /**
     * Constructor. It takes an application as argument as defined in the base
     * connector.
     *
     * @param application
     *            The application for this connector.
     */
    public NTConnector(final Application application)
    {
        // Hands the application to the base connector; no remote call is made here, and a
        // connection is opened only when a method calls getService.
        super(application);
    }

    /**
     * Retrieves the connector type.
     *
     * @return The connector type.
     */
    public String getConnectorType()
    {
        return CONNECTOR_TYPE;
    }

    /**
     * Method to get the list of default attributes for this connector.
     *
     * @return a list of config attributes for the connector.
     */
    public List<AttributeDefinition> getDefaultAttributes()
    {
        // A new list is built on each call, so callers may change it without affecting later
        // calls.
        List<AttributeDefinition> atts = new ArrayList<AttributeDefinition>();
        atts.add(new AttributeDefinition("IQServiceHost", "string", "Host where the IQService is installed", true));
        atts.add(new AttributeDefinition("IQServicePort", "string", "TCP/IP Port where the QService is listening", true, "5050"));
        atts.add(new AttributeDefinition("IQServiceUser", "string", "IQService User", false));
        atts.add(new AttributeDefinition("IQServicePassword", "secret", "IQService Password", false));
        atts.add(new AttributeDefinition("useTLSForIQService", "boolean", "Use TLS for communication between IIQ and IQService", false, false));
        atts.add(new AttributeDefinition("user", "string", "Connection User." +
            "This user must have admin permissions on managed system", true,
                                         "[DomainName\\]UserName"));
        atts.add(new AttributeDefinition("password", "secret", "Connection User's Password", true));
        atts.add(new AttributeDefinition("server", "string", "This is the NetBIOS name or IP address of the standalone server or workstation to be managed.", true, "HostName"));
        atts.add(new AttributeDefinition("pageSize", "string", "Number of entries to request per page from the IQService", false, "1000"));
        atts.add(new AttributeDefinition(CONFIG_DONT_QUALIFY_LOCAL,
            "boolean",
            "Whether or not to prefix local samaccountnames with the machine name." +
            "For Example, if set to false then samaccountname will be in format -" +
            "server\\userName",
            false));
        return atts;
    }

    /**
     *  Returns the features supported by this connector.
     */
    public List<Application.Feature> getSupportedFeatures()
    {
        // Only manager lookup, unlock and enable are declared; a new list is returned each time.
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.MANAGER_LOOKUP);
        features.add(Application.Feature.UNLOCK);
        features.add(Application.Feature.ENABLE);
        return features;
    }

    /**
     * Fetches one object by native identity through the getObject RPC operation and builds it with
     * the schema for objectType. Returns null when the response carries no attributes, throws
     * ObjectNotFoundException when the attributes lack an object entry, and maps service errors
     * whose text says the object could not be found, or mentions an unset object reference, to
     * ObjectNotFoundException; other service errors become ConnectorException.
     */
    public ResourceObject getObject(final String objectType,
        final String identity,
        final Map<String, Object> options) throws SchemaNotDefinedException,
        ObjectNotFoundException,
        ConnectionFailedException,
        ConnectorException
    {
        // Resolved before the try block, so a failure of the schema lookup is not handled by the
        // GeneralException catch below.
        final Schema schema = getSchema(objectType);
        ResourceObject obj = null;

        try
        {
            RPCService service = getService();

            // Copy of the application attributes: the encoded password and the objectType entry
            // are written only to this copy.
            Map<String, Object> App = new HashMap<String, Object>(
                    getAttributes());
            // Tells the service whether to look up a group or a user; for a schema that is
            // neither, no objectType entry is sent.
            addObjectTypeMapping(schema, App);
            Map<String, Object> Data = new HashMap<String, Object>();
            // The connection password is sent encoded; RPCService.encode is applied to its string
            // form.
            if (App.get("password") != null) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
            }
            Data.put("nativeIdentity", identity);
            Data.put("Application", App);
            final RpcRequest request = new RpcRequest(RPC_SERVICE, "getObject", Data);
            final RpcResponse response = service.execute(request);
            final Map<String,Object> attrs = response.getResultAttributes();

            if (attrs != null)
            {
                // The service returns the object's attributes as a nested map under the key
                // object.
                final Map<String, Object> objectMap = (Map<String, Object>)attrs.get("object");
                if (objectMap == null) throw new ObjectNotFoundException(identity);

                LOGGER.debug(() -> {
                   return "Building IIQ object";
                });

                obj = buildObject(schema, objectMap);
            }
        }
        catch (GeneralException e)
        {
            LOGGER.error(() -> {
               return "Exception occurred while getting object " ;
            }, e);
            final String objectNotFoundErrMessage = "could not be found";
            final String refNotInstanceOfObject = "object reference not set to an instance of an object";
            // Matching is on lowercased message text, so a message such as "The user name Could
            // Not Be Found." also becomes ObjectNotFoundException.
            if((e.getMessage().toLowerCase().contains(objectNotFoundErrMessage)) || (e.getMessage().toLowerCase().contains(refNotInstanceOfObject)))
            {
                throw new ObjectNotFoundException(identity);
            }
            throw new ConnectorException(e);
        }

        return obj;
    }

    /**
     * Turns a returned attribute map into a ResourceObject with the schema's default transform,
     * then sets account-state markers. A userFlags value, when present, goes to
     * ADLDAPConnector.resolveAccountStates with no computed flags; independently, true Disabled or
     * Lockedout entries in the map set IIQDisabled or IIQLocked. This method only ever sets those
     * markers to true, never to false.
     */
    private ResourceObject buildObject(final Schema schema,
        final Map<String, Object> map)
    {
        ResourceObject obj = defaultTransformObject(schema, map, true);
        final String flags = Util.getString(map, "userFlags");
        if (flags != null)
        {
            ADLDAPConnector.resolveAccountStates(obj, flags, null);
        }
        if (Util.getBoolean(map, ATTR_DISABLED))
        {
            obj.put("IIQDisabled", new Boolean(true));
        }
        if (Util.getBoolean(map, ATTR_LOCKED))
        {
            obj.put("IIQLocked", new Boolean(true));
        }
        return obj;
    }

    public CloseableIterator<ResourceObject> iterateObjects(final String objectType,
        final Filter filter, final Map<String, Object> options)
        throws ConnectorException
    {
        final Schema schema = getSchema(objectType);
        // The iterator requests nothing yet; pages are fetched lazily from hasNext.
        final NTIterator it = new NTIterator(schema, options);
        // Opens the RPC service now, so a connection failure surfaces from iterateObjects rather
        // than from the first hasNext.
        it.prepare();
        return it;
    }

    /**
     * Checks to see if the connection attributes are valid. Any error will
     * generate a {@link ConnectorException} being thrown.
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException,
        ConnectorException
    {
        try
        {
            RPCService service;
            try
            {
                 service = getService();
            }
            catch(ConnectorException e)
            {
                // A connection failure is logged and rethrown as a new ConnectorException whose
                // message appends the original exception's text.
                LOGGER.error(() -> {
                   return "Failed to connect to IQService:";
                }, e);
                throw new ConnectorException("Failed to connect to IQService." + e);
            }
           Map<String, Object> App = new HashMap<String,Object>(getAttributes());
            // Unlike getObject, the test request carries the account schema's attribute names and
            // no objectType entry.
            App.put("schemaAttributes", getSchema("account").getAttributeInternalOrNames());
            Map<String, Object> Data = new HashMap<String, Object>();
            if (App.get("password") != null) {
               String encodedValue = RPCService.encode(App.get("password").toString());
               App.put("password", encodedValue);
            }
            Data.put("Application", App);
            final RpcRequest request = new RpcRequest(RPC_SERVICE, "testConfiguration", Data);
              // The response is not read; the test passes when execute returns without throwing a
              // GeneralException.
              service.execute(request);
        }
        catch (GeneralException e)
        {
            throw new ConnectorException(e);
        }
    }

    private void addObjectTypeMapping(final Schema schema,
        final Map<String, Object> attrs)
    {
        // Group is tested first, so a schema for which both isGroup and isAccount hold is sent as
        // group.
        if (isGroup(schema)) {
            attrs.put("objectType", "group");
        } else
        if (isAccount(schema)) {
            attrs.put("objectType", "user");
        }
    }

    @Override
    protected RPCService getService() throws ConnectorException
    {
        // Each call takes the base service and marks password as an encrypted attribute on it
        // before returning it.
        RPCService service = super.getService();
        service.addEncryptedAttribute("password");
        return service;
    }

    /**
     * This method adds the rules which have been specified in the application to the request Map
     * @param operation - operation of the request
     * @param Data - request data the rules are added to
     * @exception Exception
     */
    private void  IncludeRules(String operation, Map<String, Object> Data ) throws Exception {

    // Does nothing unless the application has a nativeRules attribute; that value must be an
    // ArrayList of rule names, or the cast below fails.
    if (getAttributes().containsKey("nativeRules")) {
          String strPreScriptType = "";
          String strPostScriptType = "";
          String strOperation = "";
          // Disable, enable and unlock are treated as modify, so they pick up the modify rules;
          // for an operation text of Enable the types looked for are rule_type_before_modify and
          // rule_type_after_modify.
          if (operation.equalsIgnoreCase("disable") || operation.equalsIgnoreCase("enable")
                  || operation.equalsIgnoreCase("unlock")) {
              strOperation = "modify";
          } else {
              strOperation = operation;
          }
          strPreScriptType = "rule_type_before_" + strOperation;
          strPostScriptType = "rule_type_after_" + strOperation;
          // Rules are visited in list order; a later rule of the same type replaces an earlier one
          // in Data, so the last matching rule wins.
          Iterator itr = ((ArrayList) getAttributes().get("nativeRules")).iterator();
          while (itr.hasNext()) {
              String strRuleName = (String) itr.next();
                 Rule rule = (Rule) getConnectorServices().getObject(Rule.class, strRuleName);
              // Names that resolve to no rule object are skipped without error.
              if (rule != null) {
                    Rule.Type ruleType = rule.getType();
                    if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
                        // A before rule's password attribute is decrypted and then re-encoded for
                        // transport; after rules are passed on as they are.
                        String password = (String) rule.getAttributeValue("password");
                        if (password != null) {
                            rule.setAttribute("password", RPCService.encode(getDecryptedAttributeValue(password)));
                        }
                        Data.put("preScript", rule);
                    } else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
                        Data.put("postScript", rule);
                    }
                }
            }
        }
    }

    /**
       Handle an Account or Group request
       @return ProvisioningResult
       @exception Exception
    */
     private ProvisioningResult  handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception
    {
             // Builds and sends one provision RPC for a single account or group request, and
             // returns a result that holds a built object only after a create whose response
             // carries one.
             ProvisioningResult provResult = new ProvisioningResult();
             Map<String, Object> result = null;
             Map<String, Object> App = new HashMap<String,Object>(getAttributes());
             Map<String, Object> Data = new HashMap<String, Object>();
             // As in the other RPC calls, only the copied connection password is encoded.
             if (App.get("password") != null) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
             }
             Data.put("Application", App);

             // Works on a clone so that the encoding and boolean conversion below do not rewrite
             // values in the caller's plan; the result is still set on the original request at the
             // end.
             ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest) objectReq.cloneRequest();
             List<Template> templates = getApplication().getTemplates();
             ListIterator<Template> itr = (templates != null) ?  templates.listIterator():null;
             // Boolean and String attribute list has to be created from all schemas for this request.
             // Only boolean values needs to be converted to true or false
             ArrayList<String> booleanAttributeList = new ArrayList<String>();
             ArrayList<String> stringAttributeList = new ArrayList<String>();
             Template.Usage usage = null;
             // Maps the request operation to a template usage; for any other operation usage stays
             // null, so no template with a set usage can match.
             if (req.getOp().equals(ProvisioningPlan.ObjectOperation.Create)){
                 usage = Template.Usage.Create;
             }
             else if (req.getOp().equals(ProvisioningPlan.ObjectOperation.Modify)){
                 usage = Template.Usage.Update;
             }
             else if (req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)){
                 usage = Template.Usage.Delete;
             }
             // Only the fields of the first template with this usage are collected; later matching
             // templates are ignored because of the break.
             while (itr != null && itr.hasNext()) {

                 Template temp = itr.next();
                 if (!temp.getUsage().equals(usage)) {
                     continue;

                 }
                 List<Field> Fields = temp.getFields();
                 ListIterator<Field> itrField = Fields.listIterator();
                 // check Fields data type
                 while (itrField.hasNext()) {
                     Field fd = itrField.next();
                     if (fd.getType().equals("boolean")) {
                         booleanAttributeList.add(fd.getName());
                     } else if (fd.getType().equals("string")) {
                         stringAttributeList.add(fd.getName());
                     }
                 }
                 // only the first template with a matching usage is used
                 break;
             }
             Schema objSchema = null;
             // Requests typed group use the group schema; any other type, including null, uses the
             // account schema.
             if (objectReq.getType() != null && objectReq.getType().equals("group")) {
                 objSchema = getApplication().getSchema("group");
             } else {
                 objSchema = getApplication().getAccountSchema();
             }
             // Schema attributes are added by internal name when one is set, so a name may appear
             // in a list twice; the lists are only tested for membership later.
             if (objSchema != null) {
                 List<AttributeDefinition> schemaAtt = objSchema.getAttributes();
                 ListIterator<AttributeDefinition> itrSchema = schemaAtt.listIterator();
                 while (itrSchema.hasNext()) {
                     AttributeDefinition temp = itrSchema.next();
                     if (temp.getType().equals("boolean")) {
                         booleanAttributeList.add(temp.getInternalOrName());
                     } else if (temp.getType().equals("string")) {
                         stringAttributeList.add(temp.getInternalOrName());
                     }
                 }
             }
             List attrRequests = req.getAttributeRequests();
             if ((attrRequests != null) && (attrRequests.size() > 0)) {
                 ListIterator iterator = attrRequests.listIterator();
                 while (iterator.hasNext()) {
                     ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest) iterator.next();

                     // Secret attributes, and any attribute named password in any case, are
                     // encoded; a null value stops the whole request with ConnectorException
                     // before anything is sent.
                     if (ProvisioningPlan.isSecret(attrReq.getName()) || "password".equalsIgnoreCase(attrReq.getName())) {
                         if(attrReq.getValue() == null) {
                             String errorMessage = "Found Null value for the attribute " + attrReq.getName();
                             LOGGER.error(() -> {
                                return errorMessage ;
                             });
                             throw new ConnectorException(errorMessage);
                         }
                         else {
                             String encodedValue = RPCService.encode(attrReq.getValue().toString());
                             attrReq.setValue(encodedValue);
                         }
                     }
                     // convert only objecttype boolean
                     if (booleanAttributeList.contains(attrReq.getName())) {
                             attrReq.setValue(Util.otob(attrReq.getValue()));
                     }
                     // drop preExpire when configured and encode the current password
                     if (attrReq.getName().equalsIgnoreCase("password")) {
                           if(getApplication().getAttributeValue("SkipPreExpire") != null) {
                                 attrReq.remove("preExpire");
                           }                         
                           // A currentPassword argument, when supplied, is encoded in place in the
                           // clone's argument map.
                           if(attrReq.getArguments() != null) {
                               if(attrReq.getArguments().containsKey("currentPassword")) {
                                    String currentPassword = (String) attrReq.getArguments().get("currentPassword");
                                    String encodedValue = RPCService.encode(currentPassword);
                                    attrReq.getArguments().put("currentPassword", encodedValue);
                               }

                           }
                     }
                 }
             }

             // The modified clone, not the original request, is what the service receives.
             Data.put("Request", req);
             // Rules are looked up from the operation's text and added after the request is
             // prepared, before the call is made.
             IncludeRules(req.getOp().toString(), Data);
             RPCService service = getService();
             final RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", Data);
             final RpcResponse response = service.execute(request);

             final Map<String,Object> attrs = response.getResultAttributes();

             // Only creates read the response, and only when it carries an object map; account
             // requests use the account schema, all others the group schema.
             if(objectReq.getOp().equals(ProvisioningPlan.ObjectOperation.Create)
                    && attrs != null)
             {
                 final Map<String, Object> objectMap = (Map<String, Object>)attrs.get("object");
                 if (objectMap != null)
                 {
                     ResourceObject robject = null;
                     if(req.isAccountRequest()) {
                         robject = buildObject(getSchema("account"), objectMap);
                     } else {
                         robject = buildObject(getSchema("group"), objectMap);
                     }
                     provResult.setObject(robject);
                 }
             }
             // The result is attached to the caller's original request; provision sets the same
             // object again after marking it committed.
             objectReq.setResult(provResult);

        return provResult;
    }

    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException
    {

        // Sends each request of the plan as its own provision call through handleObjectRequest. A
        // failure in one request is logged, recorded as an error on a new result for that request,
        // passed to shouldRetry with that result, and the loop continues; successful requests get
        // STATUS_COMMITTED on the result that handleObjectRequest returned.
        ProvisioningResult result = new ProvisioningResult();        
        try {
            if (plan != null) {
                // The plan is turned into XML before the logging call, so toXml runs even when
                // debug logging is off.
                final String provisioningPlan = getLoggingPlan(plan).toXml();
                LOGGER.debug(() -> {
                    return " Provisioning plan to be executed: " + provisioningPlan;
                });
                List requests = plan.getAllRequests();
                // A null plan or an empty request list sends nothing.
                if (Util.size(requests) > 0)
                {
                    // Each request is sent separately. An exception in one request is recorded on
                    // a result of its own for that request, and the loop goes on with the next request.
                    Iterator itr = requests.iterator();
                    while (itr.hasNext())
                    {
                        ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest) itr.next();
                        try
                        {
                            result = handleObjectRequest(req);
                        }
                        catch (Exception e)
                        {
                            LOGGER.warn(() -> {
                              return "\nException occurred in handling Object Request. " ;
                           }, e);
                            result = new ProvisioningResult();
                            result.addError(e.getMessage());
                            shouldRetry(e, null, result);
                            req.setResult(result);
                            continue;
                        }
                        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        req.setResult(result);
                    }
                }
            }
        } catch (Exception e) {
           // Reached only by exceptions outside the per-request handling, such as building the
           // logging plan; the current result is marked failed and the exception is rethrown as
           // ConnectorException.
           LOGGER.error(() -> {
              return "\nException occurred in handling Object Request. " ;
           }, e);
           result.addError(e.getMessage());
           result.setStatus(ProvisioningResult.STATUS_FAILED);
           throw new ConnectorException(e);
        }
        return null;
    }

    public ResourceObject authenticate(final String username,
        final String password) throws ConnectorException,
        ObjectNotFoundException, AuthenticationFailedException,
        ExpiredPasswordException
    {
        // Asks the service to check a user's password through the authenticate operation; when the
        // response carries an object it is built with the account schema, otherwise null is
        // returned.
        ResourceObject obj = null;
        getSchema("account");

        try
        {
            RPCService service = getService();
            Map<String, Object> App = new HashMap<String,Object>(getAttributes());
            Map<String, Object> Data = new HashMap<String, Object>();
            if (App.get("password") != null) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
            }
            // The encoded connection password moves from the Application map to the top level of
            // Data, so App carries no password in this request.
            Data.put("password", App.get("password"));
            App.remove("password");

            if (password != null) {
                String encodedValue = RPCService.encode(password);
                // The user's password is sent under the key *password*, apart from the connection
                // password; a null password sends no such entry.
                Data.put("*password*", encodedValue);
            }

            Data.put("nativeIdentity", username);
            // The account schema's attribute names go with the request, as in testConfiguration.
            App.put("schemaAttributes", getSchema("account").getAttributeInternalOrNames());
            Data.put("Application", App);
            final RpcRequest request = new RpcRequest(RPC_SERVICE, "authenticate", Data);
            final RpcResponse response = service.execute(request);
            final Map<String,Object> attrs = response.getResultAttributes();
            if (attrs != null && attrs.get("object") != null) {
                obj = buildObject(getSchema("account"), (Map<String, Object>) attrs.get("object"));
            }
        }
        catch (GeneralException e)
        {
            LOGGER.error(() -> {
               return "Exception occurred while authenticating user " ;
            }, e);
            throw new ConnectorException(e);
        }

        // A failed check surfaces only as a ConnectorException.
        return obj;
    }

    /**
     * We need to break the account out into different attributes based
     * on the account control flags of the account.
     *
     * @param obj - ResourceObject being built
     * @param controlFlags - account control flags as a string
     * @param computedControlFlags - computed account control flags as a string, may be null
     */
    public static void resolveAccountStates(ResourceObject obj,
        String controlFlags, String computedControlFlags ) {
        // Each map key is a single bit, and a flag counts as set when its bit is set in the value.
        // For controlFlags of 514 (0x202), Disabled (0x2) and Normal User Account (0x200) are
        // listed, and IIQDisabled is set.
        Map<Integer, String> uacMap  = getUserAccessControlMap();
        // The flag string is read as a number through Util.atol before masking.
        long uacValue                = Util.atol(controlFlags);
        Iterator<Integer> keys       = uacMap.keySet().iterator();
        List<String> enabledFlags    = new ArrayList<String>();
        // The map is a HashMap, so the order of names in the flag list is not defined.
        while ( keys.hasNext() ) {
            Integer key = keys.next();
            String attributeName = uacMap.get(key);
            if ((uacValue & key.intValue()) == key.intValue())
                enabledFlags.add(attributeName);
        }
        // When no bit matches, neither the flag list nor the IIQ markers are written.
        if ( enabledFlags.size() > 0 ) {
            obj.put(ATTR_ACCOUNT_FLAGS, enabledFlags);

            if ( enabledFlags.contains(ATTR_DISABLED) )
                obj.put("IIQDisabled", new Boolean(true));
            if ( enabledFlags.contains(ATTR_LOCKED) )
                obj.put("IIQLocked", new Boolean(true));
        }
       
        // Only the lockout bit of the computed flags is read; a computed value of 16 (0x10) sets
        // IIQLocked even when controlFlags lacks that bit.
        if (computedControlFlags != null) {
	        long computedValue = Util.atol(computedControlFlags);
	
	        if ((computedValue & UF_LOCKOUT) == UF_LOCKOUT) { // Present in computed so ..
           		obj.put("IIQLocked", new Boolean(true));	
	        }
         }
    }

   /**
     * List of User and Computer Account control flags and their text
     * representation.
     *
     * @return Map of account control flags
     */
    private static Map<Integer, String> getUserAccessControlMap() {
        // Double-checked locking: the unlocked check skips the monitor once the map exists, and
        // the second check under the lock stops two threads from both building it.
        if ( _userControlMap == null ) {
            synchronized(ADLDAPConnector.class) {
                if ( _userControlMap == null ) {
                    // Filled as a local map and published in a single write, so readers never see
                    // a partly filled map.
                    Map<Integer, String> map = new HashMap<Integer, String>();
                    map.put(new Integer(0x0001), "Login Script Executable");
                    map.put(new Integer(0x0002), ATTR_DISABLED);
                    map.put(new Integer(0x0008), "Home Directory Required");
                    map.put(new Integer(0x0010), ATTR_LOCKED);
                    map.put(new Integer(0x0020), "Password Not Required");
                    map.put(new Integer(0x0040), "Password Cannot Change");
                    map.put(new Integer(0x0080), "Encrypted Text Password Allowed");
                    map.put(new Integer(0x0100), "Temporary Duplicate Account");
                    map.put(new Integer(0x0200), "Normal User Account");
                    map.put(new Integer(0x0800), "Interdomain Trust Account");
                    map.put(new Integer(0x1000), "Workstation Trust Account");
                    map.put(new Integer(0x2000), "Server Trust Account");
                    map.put(new Integer(0x10000), "Password Cannot Expire");
                    map.put(new Integer(0x20000), "MNS Logon Account");
                    map.put(new Integer(0x40000), "Smartcard Required");
                    map.put(new Integer(0x80000), "Trusted for Delegation");
                    map.put(new Integer(0x100000), "Not Delegated");
                    map.put(new Integer(0x200000), "Use Data Encryption Standard (DES) Encryption");
                    map.put(new Integer(0x400000), "Pre-authentication Not Required");
                    map.put(new Integer(0x800000), "Password Expired");
                    map.put(new Integer(0x1000000), "Trusted to Authenticate for Delegation");
                    _userControlMap = map;
                }
            }
        }

        return _userControlMap;
    }

    /**
     * Iterator over Windows local objects.
     */
    protected class NTIterator extends AbstractObjectIterator
    {
        /** Request id being identifier field **/
        private String _requestId;
        /**
         *  complete indicates if all state has been returned from the server.
         **/
        private boolean _complete;
        private List<String> _errors;
        /**
         * Warning messages gathered by processResponse from responses flagged with errors; created
         * on first use and logged when iteration ends.
         */
        private List<String> _messages;
        /**
         * The RPC service used to communication with the QService.
         */
        private RPCService _service;
        /**
         * Iterator over the current block of objects.
         */
        private Iterator<Map> _objects;
        /** Next object to be returned. **/
        private Map _nextObject;

        /**
         * Constructor.
         * 
         * @param schema
         *            The schema to iterate.
         * @param options
         *            The optiosn to use.
         */
        public NTIterator(final Schema schema,
            final Map<String, Object> options)
        {
            // Paging state starts empty: no request id, not complete and no current block; prepare
            // must run before hasNext.
            super(schema);
            _requestId = null;
            _complete = false;
            _nextObject = null;
            _service = null;
            _objects = null;
        }

        /**
         * Prepare the iterator for iteration. This involves connecting to the
         * QService and creating an RPC service to communicate.
         * 
         * @throws ConnectorException
         *             Thrown when there is error during iteration.
         */
        public void prepare() throws ConnectorException
        {
            // Opens the RPC service that every page request and close use; it must be called
            // before the first hasNext.
            _service = getService();
        }

        /**
         * Returns true if additional objects are available.
         * 
         * @return true if additional objets are available to be iterated.
         */
        @Override
        public boolean hasNext()
        {
            // Fetches the next page only when the current block is used up and the service has not
            // reported completion, and holds the first object in _nextObject for next. A null
            // entry in a block ends iteration as if the block were empty. When nothing is found
            // the collected messages are logged, and service errors surface as RuntimeException
            // because hasNext cannot throw checked exceptions.
            boolean found = false;
            try
            {
                if ((_objects == null) || !_objects.hasNext())
                {
                    List<Map> nextBlock = null;

                    if (!_complete)
                    {
                        nextBlock = getNextBlock();
                    }

                    // A null block, from completion or from a response without an objectList, ends
                    // iteration; an empty block also yields nothing, and no further page is
                    // requested in that call.
                    if (nextBlock != null)
                    {
                        _objects = nextBlock.iterator();
                    }
                    else
                    {
                        _objects = null;
                    }
                }

                if ((_objects != null) && _objects.hasNext())
                {
                    _nextObject = _objects.next();
                    if (_nextObject != null) found = true;
                }

                if(!found)
                {
                    processErrorsAndWarnings();
                }
            }
            catch (GeneralException e)
            {
                LOGGER.error(() -> {
                   return "Exception occurred in hasNext " + e;
                });
                throw new RuntimeException(e);
            }

            return found;
        }

        /**
         * Get the next object to be returned.
         * 
         * @return The next object to be returned.
         */
        @Override
        public ResourceObject next()
        {
            // _nextObject is not cleared here, so hasNext must be called before each next; two
            // next calls in a row build the same object twice.
            if (_nextObject == null)
            {
                throw new NoSuchElementException(
                    "No more matching elements are found");
            }
            return buildObject(_schema, _nextObject);
        }

        /**
         * Gets the next block of objects to be returned. If there are no more,
         * then null will be returned and the iterator is completed.
         * 
         * @return The next block of objects to be returned or null if there are
         *         no more.
         * @throws GeneralException
         */
        private List<Map> getNextBlock() throws GeneralException
        {
            // Every page request carries the full application attributes and the schema attribute
            // names; from the second page on it also carries the request id from the previous
            // response, which ties the pages together.
            List<Map> objects = null;

            final Map<String, Object> App = new HashMap<String,Object>(getAttributes());
            App.put("schemaAttributes", _schema.getAttributeInternalOrNames());
            addObjectTypeMapping(_schema, App);
            Map<String,Object> Data = new HashMap<String, Object>();
            if (App.get("password") != null) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
            }
            Data.put("Application", App);
            final RpcRequest request = new RpcRequest(RPC_SERVICE, "iterateObjects", Data);

            if (_requestId != null)
            {
                request.setRequestId(_requestId);
            }

            final RpcResponse response = _service.execute(request);

            if (response != null)
            {
                // Errors in the response are thrown before the request id or completion flag
                // change, so a failed page leaves the paging state as it was.
                processResponse(response);
                _requestId = response.getRequestId();
                // Once complete is true, hasNext stops requesting pages.
                _complete = response.isComplete();
                final Map<String,Object> attrs = response.getResultAttributes();
                if (attrs != null)
                {
                    objects = (List<Map>) attrs.get("objectList");
                }
            }
            else
            {
                objects = null;
                throw new GeneralException("NULL Response returned from the remote rpc.");
            }

            return objects;
        }

        private void processErrorsAndWarnings() throws GeneralException
        {
            // Runs only when hasNext finds no object, so collected warnings are logged at the end
            // of iteration.
            if (_errors != null && _errors.size() > 0)
            {
                final String str = Util.listToCsv(_errors);
                throw new GeneralException("Error(s) reported back from the IQService." + str );
            }

            if (_messages != null && _messages.size() > 0)
            {
                final String str = Util.listToCsv(_messages);
                LOGGER.warn(() -> {
                   return str;
                });
            }
        }

        /**
         * Process the response from the RPC call.
         * 
         * @param response
         *            The response from the RPC call.
         */
        private void processResponse(final RpcResponse response)
            throws GeneralException
        {
            // Only responses flagged with errors are examined; errors stop iteration with a
            // GeneralException, and messages are kept for the end-of-iteration warning.
            if (response.hasErrors())
            {
                List<String> errors = response.getErrors();
                if (errors != null && errors.size() > 0)
                {
                    final String str = Util.listToCsv(errors);
                    throw new GeneralException("Error(s) reported back from the IQService." + str );
                }
                List<String> messages = response.getMessages();
                if (messages != null && messages.size() > 0)
                {
                    if (_messages == null)
                    {
                        _messages = new ArrayList<String>();
                    }
                    _messages.addAll(messages);
                }
            }
        }

        /**
         * Close this iterator.
         */
        @Override
        public void close()
        {
            // Closing before prepare, when no service exists yet, does nothing.
            if (_service != null)
            {
                _service.close();
            }
        }
    }
}
