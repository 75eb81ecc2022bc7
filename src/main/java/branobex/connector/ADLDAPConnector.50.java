package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADMembershipCache;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.connector.activedirectory.ResourceForestDeltaIterator;
import branobex.object.Schema;

public  class ADLDAPConnector extends LDAPConnector {

    private static ConnectorLogger _log;

    /**
     * Read by DirSyncIterator's constructor at creation time, so it must be set before the
     * iterator is built.
     */
    boolean _isDeltaPartitionAggregation;

    public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

        public DirSyncIterator(Schema schema, Map<String, Object> options, boolean manageRecyclBin) {
            // Field initializers below run right after super(schema) returns and before the rest
            // of this body, so values assigned here are not overwritten by the declarations
            // further down.
            super(schema);

            _schema = schema;
            _options = options;
            _objectType = getObjectType();
            _guidAccountNativeId = ADUtil.isNativeIdentityGUID(schema);
            // The group schema's identity setting is read whatever object type this iterator
            // walks, so group references can be handled even during an account run.
            _guidGroupNativeIdentity = ADUtil.isNativeIdentityGUID(ADLDAPConnector.this.getApplication().getSchema("group"));
            // With null options every flag keeps its false default and the partition DN stays
            // null, so this becomes a plain, non-partitioned run.
            if (options!= null) {
                _twoPhaseDeltaAgg = Util.getBoolean(options, "twoPhaseDeltaAgg");
                _initializeDirSync = Util.getBoolean(options, "initializeDirSync");
                _groupMembershipPreload = Util.getBoolean(options, "GroupMembershipPerloading");
                _groupMemberDelta = Util.getBoolean(options,"GroupMembershipDelta");
                _partitionContextDN = Util.getString(options, "partitionCtx");
                _phaseName = Util.otos(options.get("phaseName"));
            }
            // The membership cache is fetched only for a membership delta with a non-empty
            // partition DN; otherwise cacheStoreForCookie stays null and must be checked before
            // use.
            if (_groupMemberDelta && Util.isNotNullOrEmpty(_partitionContextDN)) {
                cacheStoreForCookie = ADLDAPConnector.this.getUtility().groupMembershipStore();
            }
            _manageRecyclBin = manageRecyclBin;
            _disableContainerFilterForDelta = ADLDAPConnector.this.getBooleanAttribute("disableContainerFilterForDelta");
            _skipGetObjForMemChanges = ADLDAPConnector.this.getBooleanAttribute("skipGetObjInMembershipDelta");
            ADLDAPConnector._log.debug(() -> {return ADLDAPConnector.this.get_requestID()+ "skipGetObjInMembershipDelta"+ " = " + _skipGetObjForMemChanges; } );
            // equalsIgnoreCase is called on the literal, so a null object type simply skips the
            // primary group lookup instead of throwing.
            if ("account".equalsIgnoreCase(_objectType)) {
                _primaryGroupIdInSchema = ADLDAPConnector.this.primaryGroupLookup(schema);
            }
            
            // contacts delta only runs for a plain delta run with a configured contact search DN
            if (!_isDeltaPartitionAggregation && !_initializeDirSync && Util.isNullOrEmpty(_partitionContextDN) && !Util.isEmpty(ADLDAPConnector.this.getADApplicationConfig().getContactSearchDN())) {
                // This is decided once, here. Changing the outer partition flag or the options
                // after construction does not change whether contacts are processed.
                shouldProceedWithContactsDelta = true;
            }
        }

        String _objectType = null;
        
        Set<String> _usersWithMembershipChanges = new HashSet<String>();

        Set<String> _domainDNs = new HashSet<String>();

        List<String> _errorList = new ArrayList<String>();
        
        List<String> _failedDomain = new ArrayList<String>();

        protected StringBuilder _aggErrors = null;
        
        private Map<String, String> iterateSearchFilterMap = new HashMap<String, String>();
        
        private Map<String, String> contactsIterateSearchFilterMap = new HashMap<String, String>(); 
        
        private Map<String, String> domainIterateSearchFilterMap = new HashMap<String, String>();
        
        Map<String,String> _deletedContainer = null;

        ArrayList<String> _containerList = new ArrayList<>();
        
        ArrayList<String> _contactsContainerList = new ArrayList<String>();
        
        boolean _isFspOnlyDomain = false;
        
        boolean shouldProceedWithContactsDelta = false;

        ArrayList<String> _accountContainerList = new ArrayList<>();

        Map<ExtendedDN, List<ExtendedDN>> _addUsersMembershipList = new HashMap<>();
        Map<ExtendedDN, List<ExtendedDN>> _removeUsersMembershipList = new HashMap<>();
        ResourceForestDeltaIterator _resourceForestDeltaIterator = null;

        Map<String, LdapContext> _contextMapToResolveSID = new HashMap<>();
        LdapContext _currentContext = null;

        String _currentrootDN = null;

        byte[] _cookie = null;
        Hashtable<String, Object> _env = null;
        HashMap<String, byte[]> _domainCookie  = new HashMap<>();
        HashMap<String, byte[]> _cookieMapOfGroupMemRun = new HashMap<>();

        public static final int MAX_VALUE = Integer.MAX_VALUE;

        public static final String COOKIES_FOR_USERS  = "users_cookie";
        public static final String COOKIES_FOR_GROUPS  = "groups_cookie";
        public static final String COOKIES_FOR_GROUP_MEMBERSHIP = "groupMembership_cookie";

        NamingEnumeration<SearchResult> _resultSet = null;

        SearchControls _sclt = null;

        String _searchFilter = "";
        String _contactSearchFilter = "";

		Schema _schema;
		
        boolean _isDomainSettingDefined = false;
        
        boolean _isCookieSaveTask = false;

        boolean _twoPhaseDeltaAgg = false;
        
        boolean _manageRecyclBin = false;
        
        boolean _closed = false;

        ArrayList<String> _groupMembershipOnlyDomain = new ArrayList<>();
        boolean _disableContainerFilterForDelta = false;
        boolean _groupMemberDelta = false;
        boolean _listMemberOfProcessing = false;
        boolean _listShadowAccountProcessing = false;
        boolean _primaryGroupIdInSchema = false;
        Map<String,Map<String,String>> _existingCookieMap = null;
        Map<String, Boolean> _processedDNs = new HashMap<>();
        Map<String,Object> _options;
        boolean _skipGetObjForMemChanges = false;

        String _partitionContextDN = null;
        boolean _groupMembershipPreload;
        String _phaseName= null;
        Set<String> accountSearchList;
        ADMembershipCache cacheStoreForCookie;
        RPCService _rpcService;
        boolean _guidAccountNativeId = false;
        boolean _guidGroupNativeIdentity = false;

        /**
         * This is a fixed byte encoding held per iterator instance. Changing these bytes changes
         * the value sent wherever this array is used.
         */
        private final byte[] ASN_ENCODED_VALUE_1 = new byte[] {
                0x30, 0x03, // SEQUENCE - 3 bytes
                0x02, 0x01, // INTEGER - 1 byte
                0x01        // Value
        };

        boolean _initializeDirSync = false;

        private boolean groupMemberDeltaInited = false;
        private boolean listMemberProcessingInited = false;
        private boolean rFMemberProcessingIntited = false;
        private boolean twoPhaseDeltaInited = false;
        private boolean accountDeltaAggregationInitied = false;
        private boolean contactsDeltaProcessing = false;
    }
}
