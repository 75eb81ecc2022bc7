package branobex.connector;
import java.util.List;
import java.util.Set;
import branobex.object.ResourceObject;

public class ADLDAPConnector extends LDAPConnector {

    /**
     * Declares no members, so it behaves exactly as LDAPIterator.
     */
    protected class ADLDAPIterator extends LDAPIterator {
    }

    /**
     * As a non-static inner class, every DirSyncIterator is bound to an enclosing ADLDAPConnector
     * instance and must be created through one.
     */
    public class DirSyncIterator
            extends AbstractObjectIterator<ResourceObject> {

        // constants pertaining to attributes in application xml
        public static final String APP_ATTR_SKIP_GET_OBJ_IN_DELTA =
                "skipGetObjInMembershipDelta";
        public static final String CN_DEL_OBJ = "cn=deleted objects";
        private static final String ACCOUNT_SCOPE = "account_scope";
        private static final String CONTACT_SCOPE = "contact_scope";
        String _objectType;
        Set<String> _usersWithMembershipChanges;
        Set<String> _domainDNs;
        List<String> _errorList;
    }
}
