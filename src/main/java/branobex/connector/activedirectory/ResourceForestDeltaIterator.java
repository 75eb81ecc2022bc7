package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.GenericLDAPControl;
import branobex.connector.activedirectory.ldapcontrols.DirSyncControl;
import branobex.connector.activedirectory.ldapcontrols.DirSyncResponseControl;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Runs DirSync delta searches over the resource forest domains. Changes found on shadow accounts
 * are turned into resource objects keyed by the matching master account in the account forest.
 * Objects that need a full read are collected separately.
 */
public class ResourceForestDeltaIterator {

    private static ConnectorLogger           _log = ConnectorLogger.getLogger(ResourceForestDeltaIterator.class);
    
    /**
     * AD connector instance being aggregated
     */
    private ADLDAPConnector                  _connectorInstance;
    
    /**
     * AD Application Configuration
     */
    private ADApplicationConfig              _appConfig;

    Schema 								     _schema;

    /**
     * List of domain configurations
     */
    List<DomainConfig>               		 _domainList;

    /**
     * List of ExtendedDN objects which require an additional full get object.
     */
    List<ExtendedDN>                         _objectsRequiredFullGetObject;

    /**
     * Cache storing ResourceObject(s) of exchange accounts built by the
     * resource forest delta operation.
     */
    Map<ExtendedDN, ResourceObject>          _cachedResourceForestRO;

    /**
     * Map consisting of domains' distinguishedName (key) and
     * dirSyncCookie (value).
     */
    Map<String, byte[]>                      _domainCookie;

    /**
     * Map storing domainDN(s) (key) and LdapContext (value). The map is used
     * to avoid the context creation for each domain for each lookup. The map
     * is cleared by clearContextMap.
     */
    Map<String, LdapContext>                 _domainTocontextMap;

    /**
     * Map of shadow account extended DNs to master account extended DNs.
     */
    Map<ExtendedDN, ExtendedDN>              _shadowToMasterExTDNMap;

    /**
     * List of domains that are part of the resource forest.
     */
    Map<String, DomainConfig>                _resourceForestDomains;
    
    /**
     * Application specific options.
     */
    Map<String, Object>                      _options;

    /**
     * Map containing sid(s) (as key) and DomainDN (as value)
     * of the domains that are part of the resource forest.
     */
    Map<String, String>                      _sidToDomainDNMap;

    /**
     * Flag indicating if dirSync attribute <i>initializeDirSync</i>
     * is set to true.
     */
    boolean                                  _initializeDirSync;

    /**
     * True if schema native Identity name starts with is <i>objectGUID</i>
     */
    boolean                                  _guidAccountNativeId;
    /**
     * True if schema native Identity name starts with is <i>objectGUID</i>
     */
    boolean                                  _guidGroupNativeIdentity;

    /**
     * True if shadow account membership is disabled for all resource
     * forest domains
     */
    boolean                                  _isDisableShadowAccountMembershipForAllDomains;

    /**
     * Value bytes sent with the extended DN control in getRequestControl.
     */
    private final byte ASN_ENCODED_VALUE_1[] = { 48, 3, 2, 1, 1 };

    /**
     * DirSync cookie returned with the last page that reported more data.
     */
    private byte[] _nextPageCookie;

    /**
     * All collections start empty and all flags false; the flags are set in init.
     */
    public ResourceForestDeltaIterator(Schema schema, ADLDAPConnector connectorInstance, Map<String, Object> options) {
        _domainList = new ArrayList<DomainConfig>();
        _objectsRequiredFullGetObject = new ArrayList<ExtendedDN>();
        _cachedResourceForestRO = new HashMap<ExtendedDN, ResourceObject>();
        _domainCookie = new HashMap<String, byte[]>();
        _domainTocontextMap = new HashMap<String, LdapContext>();
        _shadowToMasterExTDNMap = new HashMap<ExtendedDN, ExtendedDN>();
        _resourceForestDomains = new HashMap<String, DomainConfig>();
        _sidToDomainDNMap = new Hashtable<String, String>();
        _initializeDirSync = false;
        _guidAccountNativeId = false;
        _guidGroupNativeIdentity = false;
        _isDisableShadowAccountMembershipForAllDomains = false;
        this._connectorInstance = connectorInstance;
        this._options = options;
        this._schema = schema;
    }

    /**
     * Method to query the attribute requested(in the search control) for the
     * resource forest objects. The overall algorithm works as follows:
     * 1. Init - Set up the flags and initialize the domain list
     * 2. groupDelta - Queries changes of groups in all resource forest domains
     * 3. accountDelta - Queries changes of shadow accounts in all resource forest domains
     * 4. Close the cached contexts
     */
    public void performDelta() {

        // The order is required. groupDelta must fill _cachedResourceForestRO before accountDelta
        // runs, because accountDelta treats an already cached master account as needing a full
        // getObject. clearContextMap comes last because it closes the lookup contexts that both
        // passes put into _domainTocontextMap.
        init();
        groupDelta();
        accountDelta();
        clearContextMap();
    }

    
    /**
     * Method to initialize the default values used in delta aggregation.
     */
    private void init() {

        _log.debug(() -> "Initializing delta iteration for Resource Forest" );
        _guidAccountNativeId = ADUtil.isNativeIdentityGUID(_schema);
        // The GUID flag for groups comes from the application's "group" schema, not from the
        // schema passed to the constructor.
        _guidGroupNativeIdentity = ADUtil.isNativeIdentityGUID(_connectorInstance.getApplication().getSchema("group"));
        // With no options, initializeDirSync stays false.
        if(_options != null){
            _initializeDirSync = Util.getBoolean(_options, "initializeDirSync");
        }
        _domainList = initContainer();
    }

    /**
     * Method to initialize the containers with the resourceforestDomainMap from the
     * ADApplicationConfig.
     * This method also sets the flag indicating that shadow account
     * membership is disabled for all resource forest domains.
     * The method also populates the list of resource forest domains and corresponding 
     * domain objects for further use.
     * 
     */
    public List<DomainConfig> initContainer() {

        List<DomainConfig> domainList = new ArrayList<DomainConfig>();
        Map<String, List<DomainConfig>> forestToDomainMap = _connectorInstance
                .getADApplicationConfig().getResourceforestDomainMap();
        // Forests with a null or empty domain list add nothing; every other forest's domains are
        // merged into one flat list.
        for (String forestName : Util.safeIterable(forestToDomainMap.keySet())) {
            if (!Util.isEmpty(forestToDomainMap.get(forestName))) {
                domainList.addAll(forestToDomainMap.get(forestName));
            }
        }
        // The flag ends true only if every domain disables shadow account membership. The loop
        // stops at the first domain that does not. With an empty domain list the flag keeps its
        // previous value, which starts as false.
        for (DomainConfig dc : Util.safeIterable(domainList)) {
            _isDisableShadowAccountMembershipForAllDomains = dc.getDisableShadowAccountMembership();
            if (!_isDisableShadowAccountMembershipForAllDomains) {
                break;
            }
        }
        _resourceForestDomains = _connectorInstance
                .getADApplicationConfig().getResourceForestDomains();

        return domainList;
    }

    
    /**
     * Method to query the resource forest group object membership delta.
     */
    private void groupDelta() {

        // Calling initContainer again rebuilds the domain list and also recomputes the disable
        // flag and _resourceForestDomains from the current configuration.
        List<DomainConfig> dcList = initContainer();
        Map<ExtendedDN, Map<String, List<ExtendedDN>>> finalMembershipChangeMap = new HashMap<ExtendedDN, Map<String, List<ExtendedDN>>>();
        _log.info(() -> " Starting the group member delta for the Resource Forest" );
        for (DomainConfig dc : Util.safeIterable(dcList)) {
            LdapContext ctx = null;
            try {
                boolean hasNext = false;

                String domainDN = dc.getDomainDN();
                _log.debug(() -> get_requestID() + " Executing Resource Forest Delta Group Membership for the domain :" + domainDN);

                //setting up required controls and search context
                String filter = getSearchFilter(dc, true);
                SearchControls sclt = getSearchControl(true);
                // A null cookie means no saved DirSync state for this domain, and the domain is
                // skipped entirely. That covers a missing "deltaAggregation" entry and any schema
                // object type other than "account".
                byte[] cookie = readLastSavedCookiesForDomain(domainDN);
                if(null != cookie) {
                    ctx = _connectorInstance.createContextForDN(domainDN);
                    do {

                        ArrayList<Control> reqControl = getRequestControl(ctx, cookie, true, sclt);
                        Control[] ca = reqControl.toArray(new Control[reqControl.size()]);
                        ctx.setRequestControls(ca);

                        Name name = _connectorInstance.getCompositeName(domainDN, ctx);
                        NamingEnumeration searchResult = _connectorInstance.performSearch(ctx, name, filter, sclt);
                        while (searchResult != null && searchResult.hasMore()) {
                            SearchResult sr = (SearchResult) searchResult.next();
                            Attributes attrs = sr.getAttributes();

                            /*
                             * Step 1 -
                             * Get the group membership add and delete lists for
                             * each group.
                             */
                            List<ExtendedDN> listOfAddedDn = new ArrayList<ExtendedDN>();
                            List<ExtendedDN> listOfRemovedDn = new ArrayList<ExtendedDN>();
                            // The member values in range 1-1 are the members added and those in
                            // range 0-0 the members removed. Each becomes an ExtendedDN recorded
                            // against this group.
                            ExtendedDN groupExtDN = new ExtendedDN(sr.getNameInNamespace());
                            String objectGuid = groupExtDN.getDn();

                            // incremental values: range 1-1 holds added members, range 0-0 removed members
                            Attribute membersAdded = attrs.get("member;range=1-1");
                            Attribute membersRemoved = attrs.get("member;range=0-0");

                            if (membersAdded != null) {
                                NamingEnumeration vals = membersAdded.getAll();
                                if (vals != null) {
                                    while (vals.hasMore()) {
                                        Object val = vals.next();
                                        ExtendedDN extDnMember = new ExtendedDN(val.toString());
                                        listOfAddedDn.add(extDnMember);
                                    }
                                }
                            }
                            if (membersRemoved != null) {
                                NamingEnumeration vals = membersRemoved.getAll();
                                if (vals != null) {
                                    while (vals.hasMore()) {
                                        Object val = vals.next();
                                        ExtendedDN extDnMember = new ExtendedDN(val.toString());
                                        listOfRemovedDn.add(extDnMember);
                                    }
                                }
                            }

                            /*
                             * Step 2
                             * Collect the group membership change for add and
                             * delete members
                             */
                            if (!listOfAddedDn.isEmpty()) {
                                for (ExtendedDN edn : Util.safeIterable(listOfAddedDn)) {
                                    updateFinalMemChangeMap(finalMembershipChangeMap, groupExtDN, edn,"Add");
                                }
                            }
                            if (!listOfRemovedDn.isEmpty()) {
                                for (ExtendedDN edn : Util.safeIterable(listOfRemovedDn)) {
                                    updateFinalMemChangeMap(finalMembershipChangeMap,groupExtDN,edn,"Remove");
                                }
                            }
                        } // end while
                        // saveCookie is false here, so only the account pass ever records a cookie
                        // in _domainCookie.
                        hasNext = getNextDeltaPage(searchResult, ctx, domainDN, cookie, false);
                        if (hasNext) { cookie = _nextPageCookie; }

                    } while (hasNext);
                }
            } catch (Exception e) {
                _log.error(() -> get_requestID() + "Exception occurred while performing Resource Forest delta groupMembership task ", e);
            } finally {
                if (ctx != null) {
                    _log.debug(() -> " Group Delta completed for the domain: " + dc.getDomainDN() + ", closing the context");
                    _connectorInstance.closeContext(ctx);
                }
            }
        }

        /*
         * Step 3 -
         * Resolve the master account in the account forest for each changed
         * member and build the resource objects.
         */
        if (!Util.isEmpty(finalMembershipChangeMap)) {
            for (ExtendedDN edn : Util.safeIterable(finalMembershipChangeMap.keySet())) {

                /*
                 * Get the master account attributes in the account forest
                 * from the shadow account for group membership populations
                 * for the add and delete list.
                 */
                ExtendedDN masterExtDN = null;
                // A member with a GUID is bound by GUID, with braces stripped: "{abc}" becomes
                // "<GUID=abc>". Without a GUID the plain DN is used as the bind name.
                String bindString = "";
                if (Util.isNotNullOrEmpty(edn.getObjectGUID())) {
                    String objectGUID = edn.getObjectGUID().replace("{", "").replace("}", "");
                    bindString = "<GUID=" + objectGUID + ">";
                } else {
                    bindString = edn.getDn();
                }
                // The domain is derived from the member's DN. It selects both the domain
                // configuration and the cached lookup context.
                String domainDN = ADUtil.getDomainDNFromSearchDN(edn.getDn());

                /*
                 * Don't include groups for shadow account which are in the domain for which
                 * disableShadowAccountMembership flag is set to true.
                 */
                if (!Util.isEmpty(_resourceForestDomains) && _resourceForestDomains.containsKey(domainDN)) {
                    DomainConfig dc = _resourceForestDomains.get(domainDN);
                    if (dc != null && dc.getDisableShadowAccountMembership()) {
                        continue;
                    }
                }

                /* Get msExchMasterAccountSid of the shadow account */
                Attributes shadowAccountAttrs = getMasterAccountSID(domainDN, bindString, null, null);
                if (null != shadowAccountAttrs) {
                    branobex.object.Attributes shadowBinaryAttributes = _connectorInstance.processBinaryAttributes(shadowAccountAttrs);
                    if (!Util.isEmpty(shadowBinaryAttributes)) {
                        String masterSID = (String) shadowBinaryAttributes.get("msExchMasterAccountSid");
                        // SIDs in Constants.wellKnownSidsList are never resolved to a master
                        // account.
                        if (Util.isNotNullOrEmpty(masterSID) && !Constants.wellKnownSidsList.contains(masterSID)) {
                            try {
                                Map<String, Object> masterAccountDnAndGuid = getMasterAccountDnAndGuid(masterSID);
                                String masterGUID = (String) masterAccountDnAndGuid.get(ADLDAPConnector.ATTR_OBJECT_GUID);
                                String masterDN = (String) masterAccountDnAndGuid.get("distinguishedName");
                                if (Util.isNotNullOrEmpty(masterGUID) && Util.isNotNullOrEmpty(masterDN)) {
                                    masterExtDN = new ExtendedDN(masterDN);
                                    masterExtDN.setObjectGUID(masterGUID);
                                }
                            } catch (Exception e) {
                                _log.warn(() -> "Skipping " + masterSID + "! Unable to find matching sid in account forest. Exception is : ", e);
                                continue;
                            }
                        }
                    }
                }

                /*
                 * If the member has both add and remove changes, the master
                 * account is added to _objectsRequiredFullGetObject, otherwise
                 * a resource object is built from the changes.
                 */
                if (masterExtDN != null) {
                    Map<String, List<ExtendedDN>> groupChangeMap = finalMembershipChangeMap.get(edn);

                    if (!Util.isEmpty(groupChangeMap)) {
                        // The only keys ever put into this map are "Add" and "Remove", so a size
                        // above 1 means the member was both added to and removed from groups in
                        // this delta. A single partial object cannot carry both lists, so the
                        // master is queued for a full getObject.
                        if (groupChangeMap.size() > 1) {

                            /*
                             * Both operations are present, so a full getObject
                             * is required.
                             */
                            _objectsRequiredFullGetObject.add(masterExtDN);
                        } else {

                            /*
                             * Else, below code would be executed to
                             * prepare the resource objects.
                             */
                            String roObjectGUID = masterExtDN.getObjectGUID();
                            String roDN = masterExtDN.getDn();
                            ResourceObject ro = new ResourceObject();
                            // The GUID becomes the identity when the account native identity is
                            // GUID-based; otherwise the DN is used. The uuid is the GUID whenever
                            // one is present.
                            if (Util.isNotNullOrEmpty(roDN) && !_guidAccountNativeId) {
                                ro.setIdentity(roDN);
                            }
                            if (Util.isNotNullOrEmpty(roObjectGUID)) {
                                if (_guidAccountNativeId) {
                                    ro.setIdentity(roObjectGUID);
                                }
                                ro.setUuid(roObjectGUID);
                            }

                            // A single-operation map holds either "Add" or "Remove". Added groups
                            // produce an incremental object; removed groups produce an object
                            // flagged for removal. Either way memberOf lists only the changed
                            // groups.
                            List<ExtendedDN> memberOfList = groupChangeMap.get("Add");
                            if (Util.isEmpty(memberOfList)) {
                                memberOfList = groupChangeMap.get("Remove");
                                ro.setRemove(true);
                            } else {
                                ro.setIncremental(true);
                            }

                            if (!Util.isEmpty(memberOfList)) {
                                List<String> memberOfStrList = new ArrayList<String>();
                                for (ExtendedDN extDN : memberOfList) {
                                    // Group references use the same form, GUID or DN, as the group
                                    // native identity.
                                    if (_guidGroupNativeIdentity) {
                                        memberOfStrList.add(extDN.getObjectGUID());
                                    } else {
                                        memberOfStrList.add(extDN.getDn());
                                    }
                                }
                                ro.setAttribute(ADLDAPConnector.ATTR_MEMBER_OF, memberOfStrList);
                            }
                            // accountDelta looks this cache up with an ExtendedDN built from the
                            // same master DN and GUID, so both passes must key on the master,
                            // never on the shadow account.
                            _cachedResourceForestRO.put(masterExtDN, ro);
                        }
                    }
                }
            }
        }

        _log.info(() -> "Completed the group member delta for the Resource Forest");
    }

    /**
     * Method to by default get all exchange accounts, where msExchRecipientTypeDetails=2
     * and cache resource objects of the corresponding master accounts.
     */
    private void accountDelta() {

        List<DomainConfig> dcList = initContainer();
        for (DomainConfig dc : Util.safeIterable(dcList)) {
            LdapContext ctx = null;
            try {
                String domainDN = dc.getDomainDN();
                String filter = getSearchFilter(dc, false);
                SearchControls sclt = getSearchControl(false);
                // As in groupDelta, a null cookie skips this domain, so a domain only takes part
                // after a saved users_cookie exists.
                byte[] cookie = readLastSavedCookiesForDomain(domainDN);
                boolean hasNext = false;
                if( null != cookie) {
                    ctx = _connectorInstance.createContextForDN(domainDN);
                    // Done before the first search so msExchMasterAccountSid is returned as byte[]
                    // for the cast below.
                    updateBinaryAttributesInContext(ctx);

                    /*
                     * Perform dirSync account object collection using
                     * cookies. For each account object, get msExchMasterAccountSid
                     * attribute and perform paired search on master domain to
                     * retrieve master DN and objectGUID
                     */
                    do {

                        ArrayList<Control> reqControl = getRequestControl(ctx, cookie, false, sclt);
                        Control[] ca = reqControl.toArray(new Control[reqControl.size()]);
                        ctx.setRequestControls(ca);

                        Name name = _connectorInstance.getCompositeName(domainDN, ctx);
                        NamingEnumeration searchResult = _connectorInstance.performSearch(ctx, name, filter, sclt);
                        while (searchResult != null && searchResult.hasMoreElements()) {
                            String targetDN = null;
                            String objectGUID = null;

                            SearchResult sr = (SearchResult) searchResult.next();
                            targetDN = sr.getNameInNamespace();
                            Attributes attributes = sr.getAttributes();
                            String masterSID = null;

                            // Converted from the binary SID to its string form, which is what the
                            // well-known SID check and the master lookup take.
                            if (null != attributes.get("msExchMasterAccountSid")) {
                                Attribute masterSIDattr = attributes.get("msExchMasterAccountSid");
                                byte[] sidAsBytes = (byte[]) masterSIDattr.get();
                                masterSID = ADUtil.SIDToString(sidAsBytes);
                            }

                            // Results with no attributes are skipped.
                            if (attributes != null && attributes.size() != 0) {

                                branobex.object.Attributes allAttrs = _connectorInstance.buildAttributes(targetDN, _schema, attributes);
                                NamingEnumeration allAttrsIDs = attributes.getIDs();
                                _log.debug(() -> get_requestID() + "Printing all attributes which are returned in the result");
                                while (allAttrsIDs.hasMore()) {
                                    Attribute a = attributes.get((String) allAttrsIDs.next());
                                    _log.debug(() -> "Attribute Name: " + a.getID());
                                }

                                Attribute guidAttr = attributes.get("objectguid");
                                if(guidAttr != null) {
                                    byte[] guidBytes = (byte[]) guidAttr.get();
                                    if (guidBytes != null) {
                                        objectGUID = _connectorInstance.getObjectGUIDAsString(guidBytes);
                                    }

                                    /*
                                     * If msExchMasterAccountSid is not present in the search
                                     * result, read it from the shadow account directly.
                                     */
                                    if (Util.isNullOrEmpty(masterSID)) {
                                        objectGUID = objectGUID.replace("{", "").replace("}", "");
                                        String bindString = "<GUID=" + objectGUID + ">";

                                        /* Get msExchMasterAccountSid of the shadow account */
                                        Attributes shadowAccountAttrs = getMasterAccountSID(domainDN, bindString, ctx, null);
                                        if (null != shadowAccountAttrs) {
                                            branobex.object.Attributes shadowBinaryAttributes = _connectorInstance.processBinaryAttributes(shadowAccountAttrs);
                                            if (!Util.isEmpty(shadowBinaryAttributes)) {
                                                masterSID = (String) shadowBinaryAttributes.get("msExchMasterAccountSid");
                                            }
                                        }
                                    }
                                    // Objects with a missing or well-known master SID, or with no
                                    // built attributes, produce no resource object.
                                    if ((Util.isNotNullOrEmpty(masterSID)) && (!Constants.wellKnownSidsList.contains(masterSID)) && (null != allAttrs)) {

                                        /*
                                         * Look up the master account DN and GUID
                                         * for the master SID
                                         */
                                        Map<String, Object> masterAccountDnAndGuid = getMasterAccountDnAndGuid(masterSID);
                                        String masterGUID = (String) masterAccountDnAndGuid.get(ADLDAPConnector.ATTR_OBJECT_GUID);
                                        String masterDN = (String) masterAccountDnAndGuid.get("distinguishedName");
                                        if (Util.isNotNullOrEmpty(masterGUID) && Util.isNotNullOrEmpty(masterDN)) {

                                            /*
                                             * Add shadow account DN/GUID to master user's links.
                                             */
                                            setShadowAccountDNGUID(targetDN, allAttrs, _schema);

                                            /* Initialize resource object */
                                            ResourceObject ro = new ResourceObject();
                                            ro.setUuid(masterGUID);
                                            ro.setAttributes(allAttrs);

                                            if (_guidAccountNativeId) {
                                                ro.setIdentity(masterGUID);
                                            } else {
                                                ro.setIdentity(masterDN);
                                            }

                                            ExtendedDN edn = new ExtendedDN(masterDN);
                                            edn.setObjectGUID(masterGUID);
                                            // A master account that the group pass already cached
                                            // has both membership and account changes. The account
                                            // object built here is not cached; the master is
                                            // queued for a full getObject instead. The contains
                                            // check keeps the queue free of duplicates when
                                            // several shadow accounts resolve to the same master.
                                            if (_cachedResourceForestRO.containsKey(edn)) {

                                                /*
                                                 * Already cached by the group delta, so a full
                                                 * getObject is required.
                                                 */
                                                if (!_objectsRequiredFullGetObject.contains(edn)) {
                                                    _objectsRequiredFullGetObject.add(edn);
                                                }
                                            } else {

                                                /*
                                                 * If that account(ExtendedDN object) is not yet contained
                                                 * into the map
                                                 */
                                                ro.setIncomplete(true);

                                                _cachedResourceForestRO.put(edn, ro);
                                            }
                                        } else {
                                            // A final copy is needed for the logging lambda.
                                            final String failedMasterSID = masterSID;
                                            _log.warn(() -> get_requestID() + "Couldn't Find master account GUID for the SID : " + failedMasterSID);
                                        }
                                    }
                                } else {
                                    _log.warn(() -> get_requestID() + " objectGUID attribute not found of object:" + sr.getNameInNamespace());
                                }
                            }
                        } // end while
                        // The account pass is the one that stores the final cookie for this domain
                        // in _domainCookie.
                        hasNext = getNextDeltaPage(searchResult, ctx, domainDN, cookie, true);
                        if (hasNext) { cookie = _nextPageCookie; }

                    } while (hasNext);
                }
            }catch (Exception e) {
                _log.error(() -> "Exception occurred in the Resource Forest Accountdelta", e);
            } finally {
                if (ctx != null) {
                    _log.debug(() -> "Closing context for the domain " + dc.getDomainDN());
                    _connectorInstance.closeContext(ctx);
                }
            }
        }
    }

    /**
     * Method to read the last saved cookies for the specified <b>domainDN</b>
     * If the cookie is not found then a null is returned.
     * 
     * @param domainDN
     * @throws ConnectorException when invalid objectType is encountered while
     * aggregation
     */
    @SuppressWarnings ({ "unchecked" })
    private byte[] readLastSavedCookiesForDomain(String domainDN) throws ConnectorException {

        _log.debug(() -> get_requestID() + "Read last saved cookies for the domain : " + domainDN);

        byte[] ck = null;
        HashMap<String, Object> savedObject = new HashMap<String, Object>();
        Object appObj = null;
        // Read old values from application object
        appObj = _connectorInstance.getApplication().getAttributeValue("deltaAggregation");
        if (appObj != null) {
            HashMap<String, Object> cookieMap = (HashMap<String, Object>) appObj;
            _log.debug(() -> get_requestID() + " Found map in app object.");

            if (cookieMap.containsKey(domainDN))
            {
                _log.debug(() -> get_requestID() + " Found cookies for the domain " + domainDN);
                savedObject = (HashMap<String, Object>) cookieMap.get(domainDN);
                if (savedObject != null) {
                    /*
                     * Return the appropriate saved cookie as per the object types
                     * being dealt with.
                     */
                    if ("account".equals(_schema.getObjectType())) {
                        if (savedObject.containsKey("users_cookie") && Util.isNotNullOrEmpty((String) savedObject.get("users_cookie"))) {
                            ck = Base64.getMimeDecoder().decode((String) savedObject.get("users_cookie"));
                        }
                        else
                            _log.warn(() -> "No last saved user cookies found for " + domainDN + " Perform full aggregation first before executing delta aggregation for the Resource Forest.");
                    } else if ("group".equals(_schema.getObjectType())) {
                    } else {
                        _log.error(() -> get_requestID() + " Unknown object type is being delta aggregated.");
                        throw new ConnectorException("Unknown object type is being delta aggregated.");
                    }
                }
                else {
                    _log.warn(() -> get_requestID() + " No cookies found for the Resource Forest domain " + domainDN + ". Setting cookies to null.");
                }
            }
            else {
                _log.warn(() -> get_requestID() + " No 'cookies found for " + domainDN);
            }
        }
        else {
            _log.warn(() -> get_requestID() + " key dirSyncCookie doesn't exists. ");
        }
        return ck;
    }

    /**
     * Method to update the <b>finalMembershipChangeMap</b> with member and the
     * operation according to the <b>groupExtDN</b>, <b>edn</b>
     * and <b>op</b>
     * 
     * @param finalMembershipChangeMap map to be updated with member and the operation according to the <b>groupExtDN</b>, <b>edn</b>, <b>finalMembershipChangeMap</b>.
     * @param groupExtDN group Extended DN.
     * @param edn member Extended DN
     * @param op
     */
    private void updateFinalMemChangeMap(Map<ExtendedDN, Map<String, List<ExtendedDN>>> finalMembershipChangeMap, ExtendedDN groupExtDN,
            ExtendedDN edn, String op) {

        // Builds member -> operation -> groups. For example, member M added to G1 and G2 and
        // removed from G3 gives {M: {Add: [G1, G2], Remove: [G3]}}.
        if (finalMembershipChangeMap.containsKey(edn)) {
            Map<String, List<ExtendedDN>> groupValues = finalMembershipChangeMap.get(edn);
            if (!Util.isEmpty(groupValues) && groupValues.containsKey(op)) {
                List<ExtendedDN> existingValues = groupValues.get(op);
                if (!Util.isEmpty(existingValues)) {
                    existingValues.add(groupExtDN);
                    groupValues.put(op, existingValues);
                    finalMembershipChangeMap.put(edn, groupValues);
                }
            } else {
                List<ExtendedDN> memberOfList = new ArrayList<ExtendedDN>();
                memberOfList.add(groupExtDN);
                if (Util.isEmpty(groupValues)) {
                    groupValues = new HashMap<String, List<ExtendedDN>>();
                }
                groupValues.put(op, memberOfList);
                finalMembershipChangeMap.put(edn, groupValues);
            }
        } else {
            List<ExtendedDN> memberOfList = new ArrayList<ExtendedDN>();
            memberOfList.add(groupExtDN);
            Map<String, List<ExtendedDN>> groupValues = new HashMap<String, List<ExtendedDN>>();
            groupValues.put(op, memberOfList);
            finalMembershipChangeMap.put(edn, groupValues);
        }
    }

    /**
     * Method to add msExchMasterAccountSid to the binary attributes
     * @param ctx instance of the Ldap context
     * @throws NamingException 
     */
    private void updateBinaryAttributesInContext(LdapContext ctx) throws NamingException{
        if(!Util.isEmpty(ctx.getEnvironment())) {
            String binaryAttributesString = (String) ctx.getEnvironment().get("java.naming.ldap.attributes.binary");
            // Listing msExchMasterAccountSid in the JNDI binary attributes property makes the SID
            // come back as byte[]. The cast to byte[] in accountDelta and processBinaryAttributes
            // depend on this. It must be applied to the context before the search runs.
            ctx.addToEnvironment("java.naming.ldap.attributes.binary", String.join(" ", binaryAttributesString, "msExchMasterAccountSid"));
        }
    }

    /**
     * Method to create <b>SearchControls</b> instance to apply search control
     * to the Search operation
     * 
     * @return <b>SearchControls</b> instance.
     */
    public SearchControls getSearchControl(boolean groupMemberDelta) {

        int MAX_VALUE = Integer.MAX_VALUE;
        String[] attributesToGet = null;
        // The group pass only needs member, which carries the ranged added and removed values.
        if (groupMemberDelta) {
            attributesToGet = new String[] { ADLDAPConnector.ATTR_MEMBER };
        } else {
            //if application schema is defined and not empty, otherwise all attributes will be returned
            List<String> exchAttributes = _connectorInstance.getResourceForestUtility().getExchAttrsFromSchema(_schema);
            // If the schema yields no exchange attributes, attributesToGet stays null and every
            // attribute is requested. Otherwise the SID, parentGUID and name are appended because
            // they are needed beyond the schema.
            if(!Util.isEmpty(exchAttributes)){
                exchAttributes.add("msExchMasterAccountSid");
                exchAttributes.add("parentGUID");
                exchAttributes.add("name");
                attributesToGet = exchAttributes.toArray(new String[0]);
            }
        }
        // Subtree scope (2), no count limit, no time limit (0), objects returned, links not
        // dereferenced. A null attribute array makes the server return all attributes.
        SearchControls controls = new SearchControls(2, MAX_VALUE, 0, attributesToGet, true, false);
        return controls;
    }

    /**
     * Gets the request controls for the dirSync search
     * 
     * @param ctx
     * @param cookies
     * @param groupMemberDelta
     * @param sclt
     * @return
     * @throws Exception
     */
    public ArrayList<Control> getRequestControl(LdapContext ctx, byte[] cookies, boolean groupMemberDelta, SearchControls sclt) throws Exception {

        int MAX_VALUE = Integer.MAX_VALUE;
        ArrayList<Control> cntl = new ArrayList<Control>();
        Control dirSyncControl = null;
        Control extendedDN = null;
        // The account pass sends only the DirSync control. The group pass sends DirSync with a
        // different flags value and, optionally, the extended DN control added ahead of it.
        if (!groupMemberDelta) {
            dirSyncControl = new DirSyncControl(1, MAX_VALUE, cookies, true);
            cntl.add(dirSyncControl);
        } else {
            // incremental values flag
            dirSyncControl = new DirSyncControl(Integer.MIN_VALUE, MAX_VALUE, cookies, true);
            // The extended DN control is added only when a native identity is GUID-based, the case
            // in which getObjectGUID values are used as identities. Turning off the
            // returning-object flag changes the SearchControls the caller passes to performSearch.
            if (_guidAccountNativeId || _guidGroupNativeIdentity) {
                extendedDN = new GenericLDAPControl("1.2.840.113556.1.4.529", true, ASN_ENCODED_VALUE_1);
                cntl.add(extendedDN);
                // do not return objects along with the extended DN control
                sclt.setReturningObjFlag(false);
            }
            cntl.add(dirSyncControl);
        }

        return cntl;
    }

    /**
     * Method to get the filter based on the the critera.
     * If <b>isGroupMemberDelta</b> value is true, the filter returned would fetch those groups which have
     * attribute mail with some value. If the value is false then the method returns the filter to get
     * user object which have the attribute msExchRecipientTypeDetails=2
     * 
     * @param domainConfig {@link DomainConfig} instance.
     * @return filter based on the the critera.
     */
    public String getSearchFilter(DomainConfig domainConfig, boolean isGroupMemberDelta) {

        String searchString = null;
        if (isGroupMemberDelta) {

            // shadow account membership is disabled for all resource forest domains.
            if ( _isDisableShadowAccountMembershipForAllDomains ) {
                searchString = "(&(objectClass=group)(!(isDeleted=TRUE))(isRecycled=TRUE))";
            } else {

                //fetching only group objects which have a mail attribute set to non-empty value.
                searchString = "(&(sAMAccountType=268435457)(mail=*))";

                /*
                 * Filter syntax is according to RFC4515 String Syntax. Note : In
                 * this case we should not include any "()" parenthesis
                 * around the customer filter.
                 */
                if (null != domainConfig) {
                    // The custom filter is written without outer parentheses and wrapped here. For
                    // example, "department=Sales" gives
                    // "(&(sAMAccountType=268435457)(mail=*)(department=Sales))".
                    if (Util.isNotNullOrEmpty(domainConfig.getShadowAccountMembershipFilter())) {
                        final String shadowAccountMembershipFilter = domainConfig.getShadowAccountMembershipFilter();
                        final String finalSearchString = "(&" + searchString + "(" + shadowAccountMembershipFilter + "))";
                        searchString = finalSearchString;
                        _log.debug(() -> "Resource Forest Group Delta search filter after appending shadowAccountMembershipFilter : " + finalSearchString);
                    }
                }
            }
        } else {
            //return filter for exchange accounts
            searchString = "(&(sAMAccountType=805306368)(msExchRecipientTypeDetails=2))";
        }

        return searchString;
    }

    /**
     * Method to get msExchMasterAccountSID account attribute in account
     * forest. The method reads the attributes of the object bound by
     * <b>objectGUID</b> with msExchMasterAccountSid and distinguishedName
     * as the returned attributes.
     * 
     * @param domainDN if <b>ctx</b> is not available then domainDN would be used to
     * create a new context or get a cached one.
     * @param objectGUID bind string of the object.
     * @param ctx LdapContext whose environment is used to create the new context.
     * @param requestedAdditionalAttributes List of strings indicating the attributes to be fetched additionally.
     * @return Attributes of the object, or null if they could not be read.
     */
    public Attributes getMasterAccountSID(String domainDN, String objectGUID, LdapContext ctx, List<String> requestedAdditionalAttributes) {

        List<String> returnAttrbuteNames;
        Attributes ldapAttrs = null;
        LdapContext newContext = null;

        /*
         * Initialize return attributes as msExchMasterAccountSid and distinguishedName
         */
        returnAttrbuteNames = new ArrayList<String>(Arrays.asList("msExchMasterAccountSid",
                                            "distinguishedName"));
        if(!Util.isEmpty(requestedAdditionalAttributes)){
            returnAttrbuteNames.addAll(requestedAdditionalAttributes);
        }

        try {
            // With a caller context and no cached entry for domainDN, a new context is built from
            // its environment and cached, so later calls reuse it and clearContextMap closes it.
            if (ctx != null && !_domainTocontextMap.containsKey(domainDN)) {
                Map env = ctx.getEnvironment();
                newContext = ConnectionManager.createContext((Hashtable)env);
                if (newContext != null) {
                    updateBinaryAttributesInContext(newContext);
                    _domainTocontextMap.put(domainDN, newContext);
                }
            } else {
                // Without a caller context, one context per domain is created on first use and
                // then reused.
                if (_domainTocontextMap.containsKey(domainDN)) {
                    newContext = _domainTocontextMap.get(domainDN);
                } else {
                    newContext = _connectorInstance.createContextForDN(domainDN);
                    if(newContext != null) {
                        updateBinaryAttributesInContext(newContext);
                        _domainTocontextMap.put(domainDN, newContext);
                    }
                }
            }
            // objectGUID here is a bind string, either "<GUID=...>" or a plain DN.
            Name name = _connectorInstance.getCompositeName(objectGUID);

            String[] attrArray = returnAttrbuteNames.toArray(new String[0]);
            if (newContext != null) {
                ldapAttrs = newContext.getAttributes(name, attrArray);
            }
        } catch (Exception e) {
            _log.debug(() -> "Failed To retrieve msExchMasterAccountSid for the shadow account : " + objectGUID + " : " + e.getMessage());
        }
        return ldapAttrs;
    }

    /**
     * Method to get the DN and GUID of the master account for the SID
     * @param objectSID
     * @return Map of DN and GUID of Master Account
     */
    public Map<String, Object> getMasterAccountDnAndGuid(String objectSID) {

        Map<String, Object> attrMap = null;
        // The domain SID map is built once, when first found empty, and then reused by later
        // lookups.
        if (Util.isEmpty(_connectorInstance.getUtility().getDomainSecurityIdentifierMap())) {
            Map<String, String> domainSecurityIdentifierMap = _connectorInstance.getUtility().createDomainObjectSidMapFromDomainCtxMap(null);
            _connectorInstance.getUtility().setDomainSecurityIdentifierMap(domainSecurityIdentifierMap);
        }

        attrMap = _connectorInstance.getUtility().getNativeIdentityForIdentity(objectSID);
        return attrMap;
    }

    /**
     * Populate shadowAccountDN/GUID on master account
     * @param shadowDN
     * @param shadowAttrs
     * @param schema
     */
    public void setShadowAccountDNGUID(String shadowDN, branobex.object.Attributes<String, Object> shadowAttrs, Schema schema) {

        // If shadowDN is empty, the DN is taken from the distinguishedName attribute.
        String shadowAccountDN = Util.isNullOrEmpty(shadowDN) ? (String) shadowAttrs.get("distinguishedName") : shadowDN;
        // The DN and GUID are moved to the shadow attribute names only when the schema defines
        // them. distinguishedName is removed either way; without shadowAccountGuid, objectguid is
        // left unchanged.
        if (Util.isNotNullOrEmpty(shadowAccountDN) && (null != schema.getAttributeDefinition("shadowAccountDN"))) {
            _log.diag(() -> get_requestID() + "Setting shadowAccountDN to " + shadowAccountDN);
            shadowAttrs.put("shadowAccountDN", shadowAccountDN);
        }
        shadowAttrs.remove("distinguishedName");

        // The GUID is read from the lowercase key "objectguid".
        final String shadowAccountObjectGuid = (String) shadowAttrs.get("objectguid");
        if (Util.isNotNullOrEmpty(shadowAccountObjectGuid) && (null != schema	.getAttributeDefinition("shadowAccountGuid"))) {
            _log.diag(() -> get_requestID() + "Setting shadowAccountGUID to " + shadowAccountObjectGuid);
            shadowAttrs.put("shadowAccountGuid", shadowAccountObjectGuid);
            shadowAttrs.remove("objectguid");
        }
    }

    /**
     * Method to get the cookies for the next page
     * 
     * @param searchResult
     * @param ctx
     * @param currentDN
     * @param cookie
     * @param saveCookie
     * @return
     * @throws Exception
     */
    @SuppressWarnings ({ "unchecked", "rawtypes" })
    private boolean getNextDeltaPage(NamingEnumeration<SearchResult> searchResult, LdapContext ctx, String currentDN, byte[] cookie, boolean saveCookie) throws Exception{

        boolean hasMore = false;

        // DirSync response controls are only read once the current result enumeration is
        // exhausted, so nothing happens while results remain.
        if (!searchResult.hasMore() && (ctx != null)) {
            Control[] respctl = null;
            // Up to three attempts are made; the loop stops at the first non-null result.
            for (int trycount = 0; trycount < 3 && respctl == null; trycount++) {
                try {
                    respctl = ctx.getResponseControls();
                } catch (NamingException e) {
                    _log.debug(() -> get_requestID() + " Error occured while geting response control" + e);
                }
            }
            try {
                if (respctl != null) {
                    _log.diag(() -> get_requestID() + " respctl is not null.");
                    for (int i = 0; i < respctl.length; i++) {
                        // Only DirSync response controls are inspected, and any other control is
                        // ignored. The cookie is stored only when the server reports no more data
                        // and saveCookie is set.
                        if (respctl[i] != null && DirSyncResponseControl.OID.equals(respctl[i].getID())) {
                            DirSyncResponseControl dirSyncRspCtl = new DirSyncResponseControl(respctl[i].getID(), respctl[i].isCritical(), respctl[i].getEncodedValue());
                            cookie = dirSyncRspCtl.getCookie();
                            if (dirSyncRspCtl.hasMoreData()) {
                                _log.info(() -> get_requestID() + " Received flag indicating more data to fetch");
                                hasMore = true;
                                _nextPageCookie = cookie;
                                if (searchResult != null) {
                                    // The enumeration is closed when the server reports more data.
                                    searchResult.close();
                                    searchResult = null;
                                }
                            } else {
                                _log.info(() -> get_requestID() + " No more data available. Storing cookie in map for " + currentDN);
                                if (saveCookie) {
                                    _domainCookie.put(currentDN, cookie);
                                }
                            }
                        }
                    }
                } else {
                    final String connectionUrl = _connectorInstance.getURLFromContext(ctx);
                    _log.error(() -> get_requestID() + " Failed to get response control for " + connectionUrl);
                }

            } catch (Exception ex) {
                _log.error(() -> get_requestID() + " Exception occurred in getNextDeltaPage for " + currentDN + ex.getMessage(), ex);
                // Rethrown after logging, so the caller's per-domain catch abandons the rest of
                // that domain.
                throw ex;
            }
        }
        return hasMore;
    }

    /**
     * Method to clean up cached context map
     */
    public void clearContextMap(){

        _log.debug(() -> get_requestID() + "Cleaning up caached context map");
        // Every cached context is closed before the map is emptied, so a later lookup creates a
        // fresh context.
        _domainTocontextMap.forEach((domainName, ldapContext) -> {
            if(ldapContext!=null) {
                _log.diag(() -> get_requestID() + "Closing ldap context for the domain " + domainName );
                _connectorInstance.closeContext(_domainTocontextMap.get(domainName));
            }
        });
        _domainTocontextMap.clear();
    }

    public List<ExtendedDN> getObjectsRequiredFullGetObject() {

        return _objectsRequiredFullGetObject;
    }

    public Map<ExtendedDN, ResourceObject> getCachedResourceForestRO() {

        return _cachedResourceForestRO;
    }

    public Map<String, byte[]> getDomainCookie() {

        return _domainCookie;
    }

    /**
     * set the _domainCookie
     * @param _domainCookie
     */
    public void setDomainCookie(Map<String, byte[]> _domainCookie) {
        this._domainCookie = _domainCookie;
    }

    public ADApplicationConfig getAppConfig() {
    
        return _appConfig;
    }

    public int get_requestID() {

        return _connectorInstance.get_requestID();
    }
}
