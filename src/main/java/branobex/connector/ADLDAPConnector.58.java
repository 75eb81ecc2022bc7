package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.Constants;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.object.Schema;

/**
 * Connector class for ActiveDirectory-LDAP for IdentityNow (IDN) calls.
 *
 */
public class ADLDAPConnector extends LDAPConnector {


    private static ConnectorLogger _log;

    public static String ATTR_OBJECT_GUID;

    /**
     * Iterator used for DirSync aggregation, also able to read deleted objects.
     */
    public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

        public javax.naming.directory.Attributes getDeletedObjectAttributes(String objectGuid) throws Exception {
            javax.naming.directory.Attributes delObjectAttributs = null;
            try {
                // This is the shared iterator context, not a copy, so the request control set
                // below stays on it for later operations.
                LdapContext deletedObjContext = _currentContext;
                // request control that makes deleted objects visible to the lookup
                deletedObjContext.setRequestControls(new Control[] {new GenericLDAPControl("1.2.840.113556.1.4.417")});
                // Braces are stripped anywhere in the value, so "{x-y}" becomes "x-y" for the
                // "<GUID=...>" bind string.
                String tempGuid = objectGuid.replaceAll("[{}]", "");
                String bindstr = "<GUID=" + tempGuid + ">";
                delObjectAttributs = deletedObjContext.getAttributes(bindstr);
            } catch (Exception exp) {
                // Any failure is only logged at debug level and null is returned, so callers must
                // handle null.
                _log.debug(() -> get_requestID() + " Error occurred while getting attributes of deleted object "
                        + objectGuid + exp.getMessage());
            }
            return delObjectAttributs;
        }


        String _objectType;
        /**
         * The LDAP context used by this iterator; deleted objects are
         * also looked up through it.
         *
         */
        LdapContext _currentContext;
        /**
         * The Schema of the object type we are collecting, cached.
         *
         */
        Schema _schema;

        /**
         * Whether the objectGUID is used as the native identity of
         * accounts and of groups respectively.
         */
        boolean _guidAccountNativeId;
        boolean _guidGroupNativeIdentity;

        /**
         * Returns the next resource object in our list.
         *
         * When the GUID is configured as native identity for the object type,
         * the identity is replaced by the objectGUID (or the uuid), DN type
         * attributes are processed and an extended DN display name is reduced
         * to its plain DN.
         * */
        @Override
        public Object next() {
            branobex.object.ResourceObject ro = (branobex.object.ResourceObject) nextWithDnNativeId();

            // The identity is rewritten only when the GUID flag matches the object type and an
            // identity exists; other objects pass through unchanged.
            if (null != ro && ((_guidAccountNativeId && _objectType.equalsIgnoreCase("account"))
                    || (_guidGroupNativeIdentity && _objectType.equalsIgnoreCase("group")))
                    && null != ro.getIdentity()) {
                String guid = (String)ro.getAttribute(ATTR_OBJECT_GUID);

                // objectGUID wins, the uuid is the fallback, and if both are empty the DN identity
                // is kept.
                if (!Util.isEmpty(guid)) {
                    ro.setIdentity(guid);
                } else if(Util.isNotNullOrEmpty(ro.getUuid())){
                    ro.setIdentity(ro.getUuid());
                }
                processROForDNTypeAttrs(ro);
                if(Constants.ADOOTBAttrsHelper.isAttrPresentINDNTypes(_schema.getDisplayAttribute())){
                    String name = ro.getDisplayName(); // _schema.getDisplayAttribute()
                    // Only an extended DN display name is reduced to its plain DN; other values
                    // stay as they are.
                    if (ExtendedDN.isTypeExtendedDN(name)) {
                        name = (new ExtendedDN(name)).getDn();
                        ro.setDisplayName(name);
                    }
                }
            }
            // Every path, including a null object, goes through this final step.
            return processROForIDN(ro);
        }
    }
}
