package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector
{
    private static ConnectorLogger _log;

    public static String ATTR_DN;
    public static String ATTR_SAMACCOUNT_NAME;
    public static String ATTR_OBJECT_GUID;
    public static String ATTR_PRIMARY_GROUP_ID;
    public static String ATTR_PRIMARY_GROUP_DN;
    public static String ATTR_MEMBER_OF;
    public static String ATTR_OBJECT_SID;
    public static String ATTR_GROUP_TYPE;
    public static String ATTR_GROUP_SCOPE;
    public static String ATTR_MSDS_PRINCIPAL_NAME;
    public static String ATTR_ACCOUNT_EXPIRES;
    public static String ATTR_SUPPORTEDENCRYPTIONTYPES;
    public static String ATTR_NETBIOSNAME;

    String _userDN;
    
    /**
     * Builds the resource object through the LDAP superclass, then reshapes Active Directory
     * values. Each object type (account, contact, managed service account, group) gets its own
     * post-processing. Failures after the superclass call are logged, and the partly processed
     * object is still returned.
     */
    protected branobex.object.ResourceObject buildObjectSingleForest(LdapContext ctx, javax.naming.directory.Attributes attrs, Schema schema, String identity) throws ConnectorException
    {
        String nativeIdentityAttribute = schema.getIdentityAttribute();
        // This must run before super.buildObject. Without a distinguishedName definition, that
        // attribute would be missing from the built object when objectGUID is the identity.
        if (ATTR_OBJECT_GUID.equalsIgnoreCase(nativeIdentityAttribute))
        {
            AttributeDefinition attributeDefinition = schema.getAttributeDefinition(ATTR_DN);
            if(attributeDefinition == null)
            {
                // Add the distinguishedName attribute definition when objectGUID is the identity attribute
                schema.addAttributeDefinition(new AttributeDefinition(ATTR_DN, "string", "distinguished name"));
            }
        }

        branobex.object.ResourceObject obj = super.buildObject(ctx, attrs, schema, identity);
        
        Application app = getApplication();
        if (app.getSchema("group") != null)
        {
            // This only applies when group identities are objectGUIDs. Each memberOf value is then
            // parsed as an extended DN and replaced by its GUID, so memberships match group
            // identities.
            if ("objectguid".equalsIgnoreCase(getSchema("group").getIdentityAttribute()))
            {
                processROForDNTypeAttrs(obj);
                // Groups are identified by objectGUID, so replace the memberOf values with objectGUIDs
                if (obj.getObjectType().equalsIgnoreCase("group"))
                {
                    Object mObject = obj.getAttribute("memberOf");
                    if (null != mObject)
                    {
                        List<String> memberOf = Util.otol(mObject);
                        if (!Util.isEmpty(memberOf))
                        {
                            _log.debug(() -> get_requestID() + " Updating the memberOf list for groups, to return objectguid.");
                            List<String> objectGUID = new ArrayList<>();
                            for (String memberAttrValue : Util.safeIterable(memberOf))
                            {
                                ExtendedDN eDN = new ExtendedDN(memberAttrValue);
                                objectGUID.add(eDN.getObjectGUID());
                            }
                            // The old value is removed before the GUID list is stored, so memberOf
                            // never holds a mix of DNs and GUIDs.
                            obj.remove("memberOf");
                            obj.put("memberOf", objectGUID);
                        }
                    }
                }
            }
        }
        
        // Every exception below, including the ConnectorException thrown for Lync/Terminal
        // Services, is caught by the outer handler. It is only logged as a warning.
        try
        {
            // Retrieve primary group details for user objects
            LdapContext newCtx = null;
            byte[] sid = null;
            if(schema.getObjectType().compareTo("account") == 0)
            {
                List<String> objectClass = (List<String>) obj.getAttribute("objectClass");
                if(!Util.isEmpty(objectClass))
                {
                    if(objectClass.contains("contact"))
                    {
                        _log.debug(() -> get_requestID() + " Processing the contact object: " + identity);
                        obj.setAttribute("objectType", "contact");
                        String displayAttributeForContactObj = getApplication().getStringAttributeValue("displayAttributeForContacts");
                        if(Util.isNullOrEmpty(displayAttributeForContactObj))
                        {
                            displayAttributeForContactObj = "cn";
                        }
                        String displayName = obj.getString(displayAttributeForContactObj);
                        if (Util.isNotNullOrEmpty(displayName))
                        {
                            obj.setDisplayName(displayName);
                        }
                        _log.debug(() -> get_requestID() + " Returning the contact object: " + identity);
                        // Contacts return here. They skip primary group lookup, access controls,
                        // Dial-In values, accountExpires and the NetBIOS name.
                        return obj;
                    }
                    else if(ADUtil.isMSAGMSAAccount(obj)){
                        _log.debug(() -> get_requestID() + " Processing the extra properties for the MSA/ GMSA account: " + identity);
                        String attrEncryptType = "";
                        // supportedEncryptionTypes may arrive as a list or a single string. Only
                        // the first list element is converted.
                        if((obj.getAttributes().get(ATTR_SUPPORTEDENCRYPTIONTYPES)) instanceof List ){
                            List<String> attrEncrypTypesasList = (List)obj.getAttributes().get(ATTR_SUPPORTEDENCRYPTIONTYPES);
                            attrEncryptType = attrEncrypTypesasList.get(0);
                        }else{
                            attrEncryptType = (String)obj.getAttributes().get(ATTR_SUPPORTEDENCRYPTIONTYPES);
                        }
                        List<String> encrypTypesIntToString = getEncrptionListVal(attrEncryptType);
                        // If no encryption type names are produced, the attribute is dropped
                        // rather than left as a number.
                        if(encrypTypesIntToString == null || encrypTypesIntToString.isEmpty() ){
                            obj.remove(ATTR_SUPPORTEDENCRYPTIONTYPES);
                        }else{
                            obj.setAttribute(ATTR_SUPPORTEDENCRYPTIONTYPES, encrypTypesIntToString);
                        }
                        // Any managed service account without the msDS-ManagedServiceAccount class
                        // is labelled as a group managed one.
                        if(((List)objectClass).contains("msDS-ManagedServiceAccount")){
                            obj.setAttribute("objectType", "msDS-ManagedServiceAccount");
                        }else{
                            obj.setAttribute("objectType", "msDS-GroupManagedServiceAccount");
                        }
                        if(objectClass.contains("msDS-GroupManagedServiceAccount") || objectClass.contains("msDS-ManagedServiceAccount")){
                            getGmsaAttrFromIQService(schema, identity, obj);
                        }
                    }
                    else
                    {
                        obj.setAttribute("objectType", "user");
                    }
                }

                try
                {
                    // The lookup needs both objectSid and primaryGroupID. The primary group DN is
                    // appended to memberOf.
                    if (primaryGroupLookup(schema) && obj.getAttribute(ATTR_OBJECT_SID) != null)
                    {
                        String primaryGroupId = (String) obj.getAttribute(ATTR_PRIMARY_GROUP_ID);
                        if (primaryGroupId != null)
                        {
                            // A separate context is opened for the lookup. The finally block
                            // always closes it, even when the lookup fails.
                            newCtx = (LdapContext) getNewInstance(ctx);
                            sid = ADUtil.SIDToByteArray(obj.getAttribute(ATTR_OBJECT_SID).toString());
                            _userDN = (String) obj.getAttribute(ATTR_DN);
                            String primaryGroupDn = lookupPrimaryGroup(newCtx, primaryGroupId, sid, identity);
                            if (primaryGroupDn != null)
                            {
                                List<String> groups = (List<String>) obj.getAttribute(ATTR_MEMBER_OF);

                                // If the account has no memberOf, the list holds only the primary
                                // group.
                                if (groups == null)
                                    groups = new ArrayList<String>();
                                groups.add(primaryGroupDn);
                                obj.setAttribute(ATTR_MEMBER_OF, groups);
                                
                                // primaryGroupDn is only stored when the schema defines it.
                                // memberOf is updated either way.
                                AttributeDefinition dnDef = schema.getAttributeDefinition(ATTR_PRIMARY_GROUP_DN);
                                if (dnDef != null)
                                    obj.setAttribute(ATTR_PRIMARY_GROUP_DN, primaryGroupDn);
                            } else
                            {
                                _log.debug(() -> get_requestID() + " unable to resolve PrimaryGroupDn for obj:" + obj.getIdentity());
                            }
                        } else
                        {
                            _log.debug(() -> get_requestID() + " PrimaryGroupId not found for obj: " + obj.getIdentity());
                        }
                    }
                    // This must stay after the lookup, which reads objectSid to build the SID
                    // bytes.
                    AttributeDefinition objectSid = schema.getAttributeDefinition(ATTR_OBJECT_SID);
                    // Remove objectSid attribute if it is not supposed to be returned
                    if (objectSid == null)
                    {
                        Attributes oAttrs = obj.getAttributes();
                        oAttrs.remove(ATTR_OBJECT_SID);
                        obj.setAttributes(oAttrs);
                    }
                } catch(Exception ex)
                {
                    // A failed lookup does not stop the rest of the processing for this object.
                    _log.warn(() -> get_requestID() + " Exception occurred in reading primary group id attributes for obj:" + obj.getIdentity() + " "+ex.getMessage());
                }
                finally
                {
                    // close the context
                    if (newCtx != null)
                    {
                        closeContext(newCtx);
                        newCtx = null;
                    }
                }


                //Process Special Access Attributes
                _log.debug(() -> get_requestID() + " Processing the access controls for the identity: " + identity);
                processUserAccessControls(attrs, obj);
            }

            // Group scope and type come from bit flags in the integer groupType. For example,
            // 0x80000002 (-2147483646) gives "Global" and "Security". Bit 0x4 is tested before
            // 0x2, and a value with neither bit set gives "Universal".
            if(schema.getObjectType().compareTo("group") == 0)
            {
                // Return objectGUID as identity
                if(ATTR_OBJECT_GUID.equalsIgnoreCase(nativeIdentityAttribute)) {
                    // If objectGUID is absent, "uid" is used as the identity instead.
                    Object nativeAttr = obj.getAttribute(nativeIdentityAttribute);
                    if(nativeAttr == null)
                        nativeAttr = obj.getAttribute("uid");
                    obj.setIdentity((String) nativeAttr);
                }

                // get the group type attribute
                int nGroupType = Util.otoi(obj.getAttribute(ATTR_GROUP_TYPE));

                // process the group scope as per the group type
                if(schema.getAttributeDefinition(ATTR_GROUP_SCOPE) != null)
                {
                    // domainlocal 
                    if((nGroupType & 0x00000004) == 0x00000004)
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Domain local");
                    else if((nGroupType & 0x00000002) == 0x00000002)
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Global");
                    else
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Universal");
                }

                // Here the integer groupType is replaced by a label. The scope was already
                // computed from the local copy. 0x80000000 is the sign bit, so a negative
                // groupType means "Security".
                if(schema.getAttributeDefinition(ATTR_GROUP_TYPE) != null)
                {                
                    // security
                    if((nGroupType & 0x80000000) == 0x80000000)
                        obj.setAttribute(ATTR_GROUP_TYPE, "Security");
                    else
                        obj.setAttribute(ATTR_GROUP_TYPE, "Distribution");
                }

                // BUILTIN principal names are rewritten with the value of the first RDN of the
                // domain DN. For example, "DC=corp,DC=example,DC=com" with sAMAccountName
                // "Administrators" gives "CORP\Administrators". A first RDN without "=" throws,
                // and the outer handler only logs it.
                if(ATTR_MSDS_PRINCIPAL_NAME.equalsIgnoreCase(schema.getDisplayAttribute()))
                {
                    String attrMSDSPrincipalName = (String) obj.getAttribute(ATTR_MSDS_PRINCIPAL_NAME);
                    if(Util.isNotNullOrEmpty(attrMSDSPrincipalName) && attrMSDSPrincipalName.contains("BUILTIN\\")) {
                        String domainDN = getDomainDNFromSearchDN((String)obj.getAttribute(ATTR_DN));
                        if(Util.isNotNullOrEmpty(domainDN)) {
                            String[] splits = domainDN.split(",");
                            String domainName = splits[0];
                            String[] domainNameArray = domainName.split("=");
                            domainName = domainNameArray[1];
                            attrMSDSPrincipalName = domainName.toUpperCase() + "\\" + (String)obj.getAttribute(ATTR_SAMACCOUNT_NAME);
                            obj.setAttribute(ATTR_MSDS_PRINCIPAL_NAME, attrMSDSPrincipalName);
                            obj.setDisplayName(attrMSDSPrincipalName);
                        }
                    }
                }
            }

            if(schema.getObjectType().compareTo("account") == 0)
            {
                // Read the Lync and Terminal Services attributes
                AbstractIQserviceConnector.IQServiceInfo iqServiceInfo = getIQServiceInfoInstance();
                String strIQserviceHost = iqServiceInfo.getIQServiceHost();
                // A port of 0 counts as not configured.
                String strIQservicePort = (iqServiceInfo.getIQServicePort() != 0) ? String.valueOf(iqServiceInfo.getIQServicePort()) : null;
                
                // Lync and Terminal Services attributes are fetched only when an IQService host or
                // port is set.
                if (Util.isNotNullOrEmpty(strIQserviceHost) || Util.isNotNullOrEmpty(strIQservicePort))
                {
                    boolean isLyncEnabled = false;
                    boolean manageLync = getBooleanAttribute("manageLync");
                    boolean adLyncAtt = obj.getBoolAttribute("msRTCSIP-UserEnabled");
                    // Lync is treated as enabled only when the application manages Lync and the
                    // account has msRTCSIP-UserEnabled set.
                    if (adLyncAtt && manageLync)
                    {
                        isLyncEnabled = true;
                    } 
                    try
                    {
                        String distinguishedName = (String) obj.get(ATTR_DN);
                        Map objects = getLyncTerServiceAttr(distinguishedName, isLyncEnabled);
                        if(!Util.isEmpty(objects))
                        {
                            Iterator keys = objects.keySet().iterator();
                            while(keys.hasNext())
                            {
                                String key = (String) keys.next();
                                obj.setAttribute(key, objects.get(key));
                            }
                        }
                    } catch (Exception e) {
                        throw new ConnectorException(e);
                    }
                }
                // Convert msRADIUSFramedIPAddress to an IP address
                // Support true, false and not set values for msNPAllowDialin
                try{
                    if(schema.getAttributeDefinition("msRADIUSFramedIPAddress")!= null){
                        String strIPAdd=(String)obj.getAttribute("msRADIUSFramedIPAddress");
                        if(strIPAdd!=null) {
                            // The stored value is a decimal integer string. A non-numeric value
                            // throws NumberFormatException, which the handler below logs.
                            String strIPAddress=ADUtil.getIPAddress(Long.valueOf(strIPAdd));
                            obj.setAttribute("msRADIUSFramedIPAddress", strIPAddress);
                        }
                    }
                    if(schema.getAttributeDefinition("msNPAllowDialin")!= null){
                        Object objAllowDialIn = obj.getAttribute("msNPAllowDialin");
                        if(objAllowDialIn == null){
                            obj.setAttribute("msNPAllowDialin","Not Set");
                        } else{
                            // Boolean.valueOf is true only for "true", ignoring case. Every other
                            // stored value becomes "false".
                            Boolean bAllowDialIn=Boolean.valueOf(objAllowDialIn.toString());
                            if(bAllowDialIn){
                                obj.setAttribute("msNPAllowDialin","true");
                            } else if (!bAllowDialIn){
                                obj.setAttribute("msNPAllowDialin","false");
                            }
                        }
                    }
                } catch(Exception e)
                {
                    _log.warn(() -> get_requestID() + " Exception occurred in reading Dial-In attributes for identity:  "+ identity + " " + e.getMessage());
                }
            }



            AttributeDefinition attDef = schema.getAttributeDefinition(ATTR_ACCOUNT_EXPIRES);
            if (attDef != null)
            {
                // The value is read from the raw LDAP attributes, not from obj, so it is
                // unaffected by the changes above.
                Attribute attr = attrs.get(ATTR_ACCOUNT_EXPIRES);
                if (attr != null)
                {   
                    Object value = attr.get();
                    if (value != null)
                    {
                        // The maximum long value and 0 both mean the account never expires. Other
                        // values are converted to a date, using either the epoch or the configured
                        // time zone.
                        if ("9223372036854775807".equals(value) || "0".equals(value))
                        {
                            value = "never";
                        }
                        else 
                        {
                            String timeZone = isAccountExpiresDefaultEpoch() ? "epoch" : getStringAttribute("timeZone");
                                value = ADUtil.convertMSNanoToDate((String) value,timeZone);                         
                        }
                        obj.setAttribute(ATTR_ACCOUNT_EXPIRES, value);
                    }
                }
            }
            
            // Append value of netbios name
            obj.setAttribute(ATTR_NETBIOSNAME, getNetBIOSName(schema, obj));
        }
        catch(Exception ex)
        {
            _log.warn(() -> get_requestID() + " Exception occurred in reading special attributes for obj:" + obj.getIdentity() + " "+ex.getMessage());
        }

        return obj;
    }

}
