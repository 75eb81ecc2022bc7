package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADApplicationConfig;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.Constants;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.ExtendedDN;
import branobex.connector.activedirectory.ForestConfig;
import branobex.object.Application;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;

/**
* The connector for Active Directory Server.
*/
public class ADLDAPConnector extends LDAPConnector
{
    private static ConnectorLogger _log;

    public static String ATTR_DN;
    public static String ATTR_MSDS_PRINCIPAL_NAME;
    public static String ATTR_NETBIOSNAME;

    /**
     * Set when the NetBIOS names could not be read from a domain controller.
     */
    private boolean isReqFailedToGetNetBIOSName;

    ADApplicationConfig _adApplicationConfig;

    private Map<String, LdapContext> _domainSettingContextMap;

    /**
     * Map of domain dns and its netbios name
     * */
    private Map<String,String> _domainNetBIOSNameMap;

    private String _requestId;
    String _createdOnServer;
    boolean _isAggFlow;

    /**
     * Derives the NetBIOS name of an account or group, either from
     * msDS-PrincipalName or from the domain part of its DN.
     */
    private String getNetBIOSName(Schema schema, branobex.object.ResourceObject obj) throws ConnectorException
    {
        String netBIOSName = null;
        // The result stays null unless the schema declares the NetBIOS attribute and the type is
        // account or group.
        if (schema.getAttributeNames().contains(ATTR_NETBIOSNAME) && (schema.getObjectType().compareTo("account") == 0
                || schema.getObjectType().compareTo("group") == 0)) {
            if (obj.get(ATTR_MSDS_PRINCIPAL_NAME) != null
                    && obj.get(ATTR_MSDS_PRINCIPAL_NAME).toString().contains("\\")) {
                String msDSPrincipalName = (String) obj.get(ATTR_MSDS_PRINCIPAL_NAME);
                netBIOSName = msDSPrincipalName.substring(0, msDSPrincipalName.indexOf("\\"));
            } else {
                // The map is filled lazily. If it is still empty after filling, it is rebuilt on
                // every later call.
                if (Util.isEmpty(_domainNetBIOSNameMap)) {
                    initializeDomainNetBIOSNameMap();
                }
                String distinguishedName = (String) obj.get(ATTR_DN);
                // The DN must contain a "dc=" component, or substring(-1) throws. Example:
                // "CN=u1,OU=Staff,DC=Corp,DC=Local" gives the key "dc=corp,dc=local".
                String uniqueDomainDN = distinguishedName.substring(distinguishedName.toLowerCase().indexOf("dc="))
                        .toLowerCase();
                if (!_domainNetBIOSNameMap.isEmpty() && _domainNetBIOSNameMap.containsKey(uniqueDomainDN)) {
                    netBIOSName = _domainNetBIOSNameMap.get(uniqueDomainDN);
                }
            }
        }
        return netBIOSName;
    }

    /**
     * Fills the domain DN to NetBIOS name map, reading the names once per forest.
     */
    private void initializeDomainNetBIOSNameMap() throws ConnectorException
    {
        List<ForestConfig> forestsList = _adApplicationConfig.getForestList();
        if (!Util.isEmpty(forestsList)) {
            for (ForestConfig forest : Util.safeIterable(forestsList)) {
                List<String> domainNameNetBIOSName = null;
                List<String> reqFailedToGetNetBIOSNameForDC = new ArrayList<>();
                for (DomainConfig domainConfig : Util.safeIterable(_adApplicationConfig.getDomainsFromForest(forest.getForestName()))) {
                    // NetBIOS names are queried only once per forest, from the first domain whose
                    // query returns a non-empty list. Later domains reuse that list. If a query
                    // returns nothing, the next domain in the forest tries again.
                    if (Util.isEmpty(domainNameNetBIOSName) && domainConfig != null) {
                        domainNameNetBIOSName = getDomainNetBIOSName(domainConfig,
                                _domainSettingContextMap.get(domainConfig.getDomainDN()));
                        // Domains whose controller could not be queried are collected here for the
                        // retry below.
                        if (isReqFailedToGetNetBIOSName) {
                            reqFailedToGetNetBIOSNameForDC.add(domainConfig.getDomainDN());
                            // The flag is an instance field set inside getDomainNetBIOSName. It is
                            // cleared here so that a failure for the next domain is recorded on
                            // its own.
                            isReqFailedToGetNetBIOSName = false;
                        }
                    }
                    for (String netBIOSName : Util.safeIterable(domainNameNetBIOSName)) {
                        // A domain matches when its DN contains the NetBIOS name, ignoring case.
                        // The first match wins. Keys are stored lowercased so the lookup in
                        // getNetBIOSName can match them.
                        if (domainConfig.getDomainDN().toLowerCase().contains(netBIOSName.toLowerCase())) {
                            _domainNetBIOSNameMap.put(domainConfig.getDomainDN().toLowerCase(), netBIOSName);
                            break;
                        }
                    }
                }
                // retry the domains whose controller could not be queried with the names found in the forest
                if (!Util.isEmpty(reqFailedToGetNetBIOSNameForDC)) {
                    // Domains whose query failed are matched against the list found later in the
                    // same forest. There is no break here, so the last matching name overwrites
                    // earlier ones.
                    for (String domainDC : Util.safeIterable(reqFailedToGetNetBIOSNameForDC)) {
                        for (String netBIOSName : Util.safeIterable(domainNameNetBIOSName)) {
                            if (domainDC.toLowerCase().contains(netBIOSName.toLowerCase())) {
                                _domainNetBIOSNameMap.put(domainDC.toLowerCase(), netBIOSName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the NetBIOS names of the crossRef entries in the partitions container.
     */
    private List<String> getDomainNetBIOSName(DomainConfig domainConfig, LdapContext ldapContext)
            throws ConnectorException
    {
        List<String> listOfNetBIOSNames = new ArrayList<>();
        try {
            String searchBase = "cn=Partitions,cn=Configuration," + domainConfig.getDomainDN();
            String searchFilter = "(&(objectcategory=Crossref)(NetBIOSname=*))";
            SearchControls controls = new SearchControls();
            // Only direct children of the Partitions container are searched.
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            NamingEnumeration<SearchResult> netBIOSNames = ldapContext.search(searchBase, searchFilter, controls);
            while (netBIOSNames.hasMore()) {
                SearchResult rs = netBIOSNames.next();
                // the attribute is rendered as "NetBIOSname: value"
                String netBiosName = rs.getAttributes().get("NetBIOSname").toString();
                // For example, "NetBIOSname: CORP" becomes "CORP".
                listOfNetBIOSNames.add(netBiosName.substring(netBiosName.indexOf(':') + 1).trim());
            }
        } catch (NamingException ne) {
            // The error is logged and not rethrown. The names gathered before the failure,
            // possibly none, are still returned.
            isReqFailedToGetNetBIOSName = true;
            _log.info(() -> get_requestID()
                    + " Error while deriving NetBIOSName from the domain controller "
                    + domainConfig.getDomainDN());
        }
        return listOfNetBIOSNames;
    }

    /**
     * Replaces extended DN values of DN typed attributes with their plain DN.
     */
    public void processROForDNTypeAttrs(branobex.object.ResourceObject RO)
    {
        // Nothing is converted while membership is being preloaded into the cache.
        if (null != RO && !Util.isEmpty(RO.getAttributes()) && !is_performingMembershipPreloadInCache()) {
            List<String> attributeNames = Util.asList(RO.getAttributeNames());
            // When attributesInDNFormat is configured, only those names plus the built-in DN types
            // are converted. Otherwise every attribute is checked.
            if (null != getApplication().getAttributeValue("attributesInDNFormat")) {
                _log.debug(() -> get_requestID()
                        + " Processing the adDNAttributesList configured in the application ");
                List<String> adDNAttributes = new ArrayList<>();
                adDNAttributes.addAll(Util.otol(getApplication().getAttributeValue("attributesInDNFormat")));
                adDNAttributes.addAll(Constants.ADOOTBAttrsHelper.getOotbDnTypesList());
                adDNAttributes = Util.filterNulls(adDNAttributes);
                Util.removeDuplicates(adDNAttributes);
                for (String s : Util.safeIterable(adDNAttributes)) {
                    String attributeName = "";
                    for (String attrName : Util.safeIterable(attributeNames)) {
                        if (s.trim().equalsIgnoreCase(attrName)) {
                            attributeName = s;
                        }
                    }
                    if (Util.isNotNullOrEmpty(attributeName) && null != RO.getAttribute(attributeName)) {
                        updateROAttributeToDN(RO, attributeName);
                    }
                }
            } else {
                _log.debug(() -> get_requestID()
                        + " adDNAttributesList is not configured in the application. Processing all the RO attributes for DN attributes.");
                for (String attr : Util.safeIterable(attributeNames)) {
                    // The non-DN list is checked first, so it takes precedence over the DN list
                    // and over detection from the value's shape.
                    if (Constants.ADOOTBAttrsHelper.isAttrPresentINNonDNTypes(attr)) {
                        continue;
                    }
                    if (Constants.ADOOTBAttrsHelper.isAttrPresentINDNTypes(attr)) {
                        updateROAttributeToDN(RO, attr);
                        continue;
                    }
                    if (ExtendedDN.isTypeExtendedDN(RO.getAttribute(attr))) {
                        updateROAttributeToDN(RO, attr);
                    }
                }
            }
        }
    }

    private void updateROAttributeToDN(branobex.object.ResourceObject RO, String attr)
    {
        if (null != RO && Util.isNotNullOrEmpty(attr) && null != RO.getAttribute(attr)) {
            Object attrVal = RO.getAttribute(attr);
            // Values that are neither a String nor a List are left unchanged. A string whose
            // parsed DN is empty also keeps its original value.
            if (attrVal instanceof String) {
                ExtendedDN eDN = new ExtendedDN((String) attrVal);
                if (null != eDN && Util.isNotNullOrEmpty(eDN.getDn())) {
                    RO.remove(attr);
                    RO.put(attr, eDN.getDn().trim());
                }
            } else if (attrVal instanceof List) {
                List<String> ednList = Util.otol(attrVal);
                if (!Util.isEmpty(ednList)) {
                    List<String> dnList = new ArrayList<>();
                    for (String edn : Util.safeIterable(ednList)) {
                        ExtendedDN extendedDN = new ExtendedDN(edn);
                        if (null != extendedDN && Util.isNotNullOrEmpty(extendedDN.getDn())) {
                            dnList.add(extendedDN.getDn().trim());
                        }
                    }
                    // Entries that do not parse are dropped; for example, three entries with one
                    // unparsable leave two DNs. If none parse, the original list stays.
                    if (!Util.isEmpty(dnList)) {
                        RO.remove(attr);
                        RO.put(attr, dnList);
                    }
                }
            }
        }
    }

    /**
     * Fetches the MSA/GMSA properties through the IQService and sets them on the object.
     */
    private void getGmsaAttrFromIQService(Schema schema, String identity, branobex.object.ResourceObject obj)
    {
        _log.debug(() -> get_requestID()
                + " Calling the IQService to fetch special MSA/GMSA attributes for the identity: "
                + identity);
        List<String> attributesToGet = new ArrayList<>();
        // Either the LDAP name or the PowerShell property name in the schema triggers the request.
        // Results are written back under the LDAP attribute names.
        if (ADUtil.isDefinedInSchema(schema, "msDS-GroupMSAMembership")
                || ADUtil.isDefinedInSchema(schema, "PrincipalsAllowedToRetrieveManagedPassword")) {
            attributesToGet.add("PrincipalsAllowedToRetrieveManagedPassword");
        }
        if (ADUtil.isDefinedInSchema(schema, "msDS-AllowedToActOnBehalfOfOtherIdentity")
                || ADUtil.isDefinedInSchema(schema, "PrincipalsAllowedToDelegateToAccount")) {
            attributesToGet.add("PrincipalsAllowedToDelegateToAccount");
        }
        // When neither attribute is in the schema, no call is made and the object is left
        // untouched.
        if (!Util.isEmpty(attributesToGet)) {
            try {
                Map<String, Object> gmsaAttrMap = getGMSAAttributes(identity, attributesToGet);
                if (gmsaAttrMap.containsKey("PrincipalsAllowedToRetrieveManagedPassword")) {
                    obj.setAttribute("msDS-GroupMSAMembership",
                            gmsaAttrMap.get("PrincipalsAllowedToRetrieveManagedPassword"));
                } else {
                    // A property missing from the response is removed, so the object keeps no
                    // value for it.
                    obj.remove("msDS-GroupMSAMembership");
                }
                if (gmsaAttrMap.containsKey("PrincipalsAllowedToDelegateToAccount")) {
                    obj.setAttribute("msDS-AllowedToActOnBehalfOfOtherIdentity",
                            gmsaAttrMap.get("PrincipalsAllowedToDelegateToAccount"));
                } else {
                    obj.remove("msDS-AllowedToActOnBehalfOfOtherIdentity");
                }
            } catch (Exception e) {
                _log.warn(() -> get_requestID() + " Unable to fetch the required properties for: "
                        + identity, e);
                obj.remove("msDS-GroupMSAMembership");
                obj.remove("msDS-AllowedToActOnBehalfOfOtherIdentity");
            }
        }
    }

    private Map<String, Object> getGMSAAttributes(String identity, List<String> attributesToGet) throws Exception
    {
        Map<String, Object> objects = null;
        boolean disablePSCaching = getBooleanAttribute("disablePSCaching");
        if (Util.isNotNullOrEmpty(identity) && !Util.isEmpty(attributesToGet)) {
            Map<String, Object> dataMap = new HashMap<>();
            // The application is deep-copied so the removals and additions below do not change it.
            Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
            Map<String, Object> appAttributes = appObj.getAttributes();
            appAttributes = ADUtil.removeSpacesFromAppDNAttributes(appAttributes);
            if (null != appAttributes) {
                appAttributes.remove("backUpAttributes");
                if ("host.example.com".equals(getStringAttribute("host"))) {
                    appAttributes.remove("host");
                }
                if (Util.isIdentityNow()) {
                    appAttributes.put("authorizationType", "simple");
                }
            }
            appAttributes.put("fetchGMSA", true);
            appAttributes.put("reusePowShell", _isAggFlow);
            // lets the IQService reuse the PowerShell session during aggregation
            if (_isAggFlow && !disablePSCaching) {
                // For example, an application named " AD Prod " gives "ad prod_GMSA_PSID".
                String uniqueID = getApplication().getName().trim().toLowerCase() + "_GMSA_PSID";
                appAttributes.put("PSUniqueIdentifier", uniqueID);
            }
            EncodePasswords(appAttributes);
            dataMap.put("Application", appAttributes);
            dataMap.put("nativeIdentity", identity);
            dataMap.put("createdOnServer", _createdOnServer);
            dataMap.put("gmsaAttributes", attributesToGet);
            RpcRequest request = new RpcRequest("ADConnector", "getObject", dataMap);
            if (_requestId != null) {
                request.setRequestId(_requestId);
            }
            RPCService service = getService();
            RpcResponse response = service.execute(request);
            if (null == response) {
                throw new Exception("NULL Response returned from the remote rpc for getObject for object");
            }
            processResponse(response);
            // During aggregation the returned request id is kept and sent with the next call.
            if (_isAggFlow) {
                _requestId = response.getRequestId();
            }
            Map<String, Object> retAttrs = Util.otom(response.getResultAttributes());
            // An empty result or an empty "object" map throws, so a successful call never returns
            // an empty map.
            if (Util.isEmpty(retAttrs)) {
                throw new Exception("Requested properties not returned from the remote rpc for getObject");
            }
            objects = Util.otom(retAttrs.get("object"));
            if (Util.isEmpty(objects)) {
                throw new Exception("Requested attributes/properties could not fetched. Empty response received");
            }
        }
        return objects;
    }
}
