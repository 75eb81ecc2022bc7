package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.Constants;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.connector.activedirectory.SharedMailboxUtil;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector {

    private Map<String,List<String>> _preLoadedUsersShMbx;
    private static ConnectorLogger _log;

    public static String ATTR_DN;
    public static String ATTR_OBJECT_GUID;

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        config.add(new AttributeDefinition("useSSL", AttributeDefinition.TYPE_BOOLEAN, "Use SSL during " +
                "connections", false, "false"));
        config.add(new AttributeDefinition("authorizationType", AttributeDefinition.TYPE_STRING,	"Authorization " +
                "scheme", true, "simple"));
        config.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "Connection " +
                "User", false, "cn=Admin,dc=example," +
                "dc=com"));
        config.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "Connection User's " +
                "Password"));
        config.add(new AttributeDefinition("port", AttributeDefinition.TYPE_STRING, "Port to connect", true,
                "389"));
        config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "Hostname of LDAP server",
                true, "host.example.com"));
        config.add(new AttributeDefinition("searchScope",AttributeDefinition.TYPE_STRING, "Default scope of " +
                "searches", true, "SUBTREE"));
        config.add(new AttributeDefinition("group.searchScope",AttributeDefinition.TYPE_STRING, "Default scope " +
                "of " +
                "searches", true, "SUBTREE"));
        config.add(new AttributeDefinition("searchDN",AttributeDefinition.TYPE_STRING, "Place in ldap tree to " +
        		"start searches", true, "ou=People," +
                "dc=example, dc=com"));
        config.add(new AttributeDefinition("iterateSearchFilter", AttributeDefinition.TYPE_STRING, "Optional " +
                "filter to apply when iterating over account objects."));
        config.add(new AttributeDefinition("pageSize", AttributeDefinition.TYPE_STRING, "Number of entries to " +
                "request per page from the LDAP server.", false, 
                    "100"));
        config.add(new AttributeDefinition("groupMemberSearchDN", AttributeDefinition.TYPE_STRING, "Where to " +
            "start searching when resolving user's groups membership."));
        config.add(new AttributeDefinition("filterString", AttributeDefinition.TYPE_STRING, "BranoBex Filter " +
                "which can filter object after the've been returned from the underlying "));
        config.add(new AttributeDefinition("groupMemberFilterString", AttributeDefinition.TYPE_STRING, "Filter " +
            "string template for querying group membership. (e.g. (&(objectClass=$(objectClass)" +
            "($(memberAttribute)=$(identity)))) )"));

        AttributeDefinition searchAttributes = new AttributeDefinition("authSearchAttributes",
                AttributeDefinition.TYPE_STRING,
                "Attribute that will be used when authenticating to this application using pass-through " +
                        "authentication",
                false, getDefaultAuthAttrs());

        searchAttributes.setMulti(true);
        config.add(searchAttributes);
        
        // The "user" removal below runs after removeDefs, so it applies to whatever list the
        // filter leaves behind.
        config = removeDefs(config, getConfigAttrFilterList());
        
        // drop the first "user" connector config argument
        for (int i = 0; i < config.size(); i++) {
            // Only the first definition named "user" is removed. The loop breaks right after
            // removing it, so shifting indexes never matter, and any later "user" entries stay.
            if ("user".equals((config.get(i)).getInternalOrName())) {
                config.remove(i);
                break;
            }
        }

        //Include primaryGroupSearchDN
        config.add(new AttributeDefinition("primaryGroupSearchDN", AttributeDefinition.TYPE_STRING,
                "Where to start searching in the tree when resolving user's primary group " +
                        "membership."));
        
        return config;
    }

	@Override
    protected branobex.object.ResourceObject buildObject(LdapContext context, javax.naming.directory.Attributes attrs,
            Schema schema, String identity) throws ConnectorException {

        _log.debug(() -> String.format("%s Starting buildObject operation for: %s", get_requestID(), identity));

        branobex.object.ResourceObject obj = null;
        try {
			initADApplicationConfig();

            // The choice between multi-forest and single-forest building depends on
            // initADApplicationConfig having run first.
            if(isMultiForest())
                obj = buildObjectMultiForest(context, attrs, schema, identity);
            else
                obj = buildObjectSingleForest(context, attrs, schema, identity);

        } catch (Exception exp) {
            _log.error(() -> {
                StringBuilder bldr= new StringBuilder();
                bldr.append(get_requestID())
                .append(" buildObject failed for identity: " + identity);

                return bldr.toString();
            });
            // The failure is logged with the identity only and then rethrown unchanged.
            throw exp;
        }
		
		  // Shadow account attributes are processed only for account objects, and only when a
		  // resource forest is configured.
		  if ("account".equalsIgnoreCase(schema.getObjectType()) && null != obj
		  && getResourceForestUtility().isResourceForestConfigured()) {
		  getResourceForestUtility().processShadowAccountAttibutes(identity, schema,
		  obj); }
		 

        // Shared mailbox membership is added only when the preloaded user map is non-empty. The
        // attribute is set only when the user has at least one mailbox.
        if("account".equalsIgnoreCase(schema.getObjectType()) && null != obj && getSharedMailboxUtil() != null && !Util.isEmpty(_preLoadedUsersShMbx)){

            //add the shared mailboxes the user is a member of
            List<String> listOfShareMbx = getUsersSharedMailboxes(obj);
            if(!Util.isEmpty(listOfShareMbx))
                obj.put("memberOfSharedMailbox", listOfShareMbx);
        }
		
		  //objectGUID as identity: use the native value, and a plain DN for display
		   
		  if (null != obj && ATTR_OBJECT_GUID.equalsIgnoreCase(schema.getIdentityAttribute())) {
			   
			// identity attribute value is null then use uid attribute value for the identity attribute 
		   Object identityAttr = obj.getAttribute(schema.getIdentityAttribute());
		    // If the objectGUID value is missing, uid is used instead. A non-String value here
		    // fails the cast.
		    if(identityAttr == null){
		     identityAttr = obj.getAttribute("uid");
		    }
		    obj.setIdentity((String)identityAttr); 
		    if (Constants.ADOOTBAttrsHelper.isAttrPresentINDNTypes(schema.getDisplayAttribute())) {
				String displayNameStr = obj.getDisplayName();
				// An extended-form DN used as the display name is reduced to its plain DN.
				if (ExtendedDN.isTypeExtendedDN(displayNameStr)) {
					ExtendedDN extendedDN = new ExtendedDN(displayNameStr);
					displayNameStr = extendedDN.getDn();
					obj.setDisplayName(displayNameStr);
				}
			}
		  }
		 

        // sIDHistory is dropped unless the schema declares it.
        if(null != obj && !schema.getAttributeNames().contains("sIDHistory")) {
            obj.remove("sIDHistory");
        }

        _log.debug(() -> String.format("%s buildObject operation completed for: %s", get_requestID(), identity));
        return obj;
    }

    /**
     * @param noThrow if true, a failure returns null instead of throwing
     * @return connection to resource
     * @throws ConnectorException
     */
    public RPCService getService(boolean noThrow, boolean performInit) throws ConnectorException {

        RPCService service= null;

        try {
            service= super.getService(performInit);
        }
        catch (Exception ex) {
            // When noThrow is true, any failure is swallowed and null is returned.
            if (!noThrow) {
                throw ex;
            }
        }

        return service;
    }

    @Override
    public branobex.object.ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException,
    		ConnectorException {
	    	LoggerUtil.setOperation(LoggerUtil.opGetObject);
	        try {
				initADApplicationConfig();
	        } catch (ConnectorException exp) {
	            _log.error(() -> get_requestID() + " Exception occurred while initializing the AD application ", exp);
	            throw exp;
	        }
	        if (!Util.isEmpty(options)) {
	    		String tempDN = (String) options.get(ATTR_DN);
	    		// A DN that ADUtil.deletedObjectDN flags is removed from options, so
	    		// getDistinguishedName does not receive it.
	    		if (ADUtil.deletedObjectDN(tempDN)) {
	    			options.remove(ATTR_DN);
	    		}
	    	}

        // resolve the DN for the identity, which may be an objectGUID
        final boolean isOptionsNull = (null == options);
        // A temporary map lets getDistinguishedName report fetchedDNFromManagedSystem even when
        // the caller passed null.
        if (isOptionsNull) {
            options = new HashMap<String, Object>();
        }

            boolean fetchedDNFromManagedSystem= false;
            String distinguishedName= getDistinguishedName(identity, options);

            // The flag is read and then removed, so it is not forwarded to the lookups below.
            if (options.containsKey("fetchedDNFromManagedSystem")) {
                fetchedDNFromManagedSystem= Util.otob(options.get("fetchedDNFromManagedSystem"));
                options.remove("fetchedDNFromManagedSystem");
            }

            // The caller's null options are restored, so the lookups receive null just as the
            // caller passed it.
            if (isOptionsNull)
                options= null;

        	//strip extra spaces from the DN, keeping its case
        	distinguishedName = removeSpacesFromDNWithoutCaseChange(distinguishedName);
        	
        	
            // Foreign security principals yield null instead of an object.
            if(getUtility().isForeignUser(distinguishedName)) {
                String logDNString = distinguishedName;
                _log.debug(() -> get_requestID() + " Dropping RO " + logDNString + " as it is FSP");
                return null;
            }

            branobex.object.ResourceObject ro = null;
            try {

                //If the object type is sharedMailbox
                if (Util.isNotNullOrEmpty(objectType) && "sharedMailbox".equalsIgnoreCase(objectType.trim())) {

                    // Shared mailboxes are looked up by the raw identity, not by the resolved DN.
                    final SharedMailboxUtil smbUtil = new SharedMailboxUtil(this, this.getService());
                    if (null != smbUtil) {
                        ro = smbUtil.getObject(identity, options);
                    }
                }

                else {
                    ro = super.getObject(objectType, distinguishedName, options);
                }
            }//END - try block
            catch (ObjectNotFoundException exp) {

                //Unless this is an account looked up by an objectGUID whose DN was not fetched
                //from the managed system, report the exception and rethrow it
                if (!ADUtil.isObjectGUID(identity) || fetchedDNFromManagedSystem ||
                        !"account".equals(objectType) ||
                        !ADUtil.isNativeIdentityGUID(getSchema("account")))  {
                	
                	StringBuilder errorMsgBuilder = new StringBuilder();
                	errorMsgBuilder.append(get_requestID())
                	.append(" getObject operation failed for: ");
                	if(ADUtil.isObjectGUID(identity)) {
                		errorMsgBuilder.append(identity).append(", having DN: ").append(distinguishedName);
                	}
                	else {
                		errorMsgBuilder.append(distinguishedName);
                	}
                	errorMsgBuilder.append(". ").append(exp.getMessage());

	                	// A miss during a uniqueness check is logged at info instead of warn.
	                	if(!Util.isEmpty(options) && (Util.getBoolean(options, "uniquenessCheck"))) {
	                		String loggingIdentity = distinguishedName;
	                		_log.info(() ->  "getObject:: " + get_requestID() + " getObject did not find the requested group: " + loggingIdentity);
	                	}else {
	                		_log.warn(() -> errorMsgBuilder.toString());
	                	}
                    throw exp;
                }

                //re-try the getObject operation, after retrieving the DN
                distinguishedName= ADUtil.getDNFromObjectGUID(identity, this);
                // If the GUID cannot be mapped to a DN, the original ObjectNotFoundException is
                // rethrown.
                if (Util.isNullOrEmpty(distinguishedName)) {
                    // log the error that object is not found

                    _log.error(() -> get_requestID() + " Could not find the DN for: " + identity +
                            ", the User is either moved out of scope or deleted.");

                    throw exp;
                }

                // A failure on this retry is not caught here and propagates to the caller.
                ro= super.getObject(objectType, distinguishedName, options);
            }//END - catch block

        if ("account".equals(objectType) && ro != null) {
            List objectClassesInRO = (List) ro.getAttribute("objectClass");
            // keep or ignore object class user
            if (!isAllowedObjectClass(objectClassesInRO)) {
                branobex.object.ResourceObject logRO = ro;
                _log.debug(() -> get_requestID() + " Ignoring RO " + logRO.getIdentity() +
                        " as it is not an allowed type of object. It belongs to classes " +
                        (objectClassesInRO != null ? objectClassesInRO.toString() : "[none]"));
                return null;
            }
            
            // Shared mailbox memberships are filled in using the DN that found the object, which
            // may be the one resolved by the retry.
            populateSMBMembershipsForUser(ro, distinguishedName, options, identity);
            
        }

        return processROForIDN(ro);
    }

}
