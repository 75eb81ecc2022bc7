package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogMethodEntryAndExit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;

/**
 * utility for forest related operations
 */
@LogMethodEntryAndExit
public class ForestUtil {
    private static ConnectorLogger _log;
    private Map<String, String> _domainSecurityIdentifierMap;
    private Map<String, Map<String, Object>> _objectSidToUserAttrsMap;
    private ADLDAPConnector _connectorInstance;
    
    
    public Map<String, Object> getNativeIdentityForIdentity(String identity){
        Map<String, Object> nativeIdentitySearchAttributes = null;
        String objectSid = getForeignUserObjectSid(identity);

        if (Util.isEmpty(_objectSidToUserAttrsMap)
                || !_objectSidToUserAttrsMap.containsKey(objectSid)) {
            try {
                if (null == _domainSecurityIdentifierMap) {
                    throw new Exception(
                            "Encountered map of domain security identifier as null while trying to resolve foregign identity");
                }

                _log.debug(() -> "Below " + _domainSecurityIdentifierMap.size()
                        + " entries exists in _domainSecurityIdentifierMap");

                _log.debug(() -> "Querying for chopped objectSid = "
                        + getDomainSecurityIdentifier(objectSid));

                // The domain part of the user SID selects the root DN of the managed domain it
                // belongs to. A SID from an unlisted domain gets null here and falls through to
                // the msDS-PrincipalName lookup.
                String domainRootDN = _domainSecurityIdentifierMap
                        .get(getDomainSecurityIdentifier(objectSid));

                if (Util.isNotNullOrEmpty(domainRootDN)) {
                    nativeIdentitySearchAttributes = queryManagedSystemForObjectSid(
                            objectSid, domainRootDN);
                }
                else {
                    _log.debug(() -> "domainRootDN is null for the chopped objectSid = ["
                            + getDomainSecurityIdentifier(objectSid) + "]");
                }

                // The objectSid is from a trusting domain, not managed by the
                // same domain controller. Search it by msDS-PrincipalName
                if (Util.isEmpty(nativeIdentitySearchAttributes)) {
                    // The foreign principal's entry is read from
                    // CN=<sid>,CN=ForeignSecurityPrincipals under the identity's own domain DN.
                    Map<String, Object> msDSPrincipalNameAttrs = queryManagedSystemForUserAttributes(
                        "CN=" + objectSid + ",CN=ForeignSecurityPrincipals,"
                                + ADUtil.getDomainDNFromSearchDN(identity),
                        Arrays.asList(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME));
                    if (!Util.isEmpty(msDSPrincipalNameAttrs) && Util.isNotNullOrEmpty((String)msDSPrincipalNameAttrs.get(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME))) {
                        String msDSPrincipalName = (String)msDSPrincipalNameAttrs.get(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME);
                        _log.debug(() -> "msDS-PrincipalName for SID " + objectSid + " is " + msDSPrincipalName);
                        // The limit of 2 splits only at the first backslash, so "CORP\jdoe" gives
                        // "CORP" and "jdoe". A name with no backslash makes splits[1] throw; the
                        // outer catch logs it and the call returns null.
                        String[] splits = msDSPrincipalName.split("\\\\", 2);
                        String dc = "dc=" + splits[0];
                        String sAMAccountName = splits[1];
                        // Picks the first configured domain whose DN begins with "dc=<prefix>",
                        // ignoring case, so "CORP" matches "DC=corp,DC=local". Domains sharing
                        // that prefix resolve to whichever is listed first.
                        DomainConfig matchedDomainConfig = _connectorInstance.getADApplicationConfig().getDomainList().stream().filter(
                            domainConfig -> domainConfig.getDomainDN().toLowerCase().startsWith(dc.toLowerCase())
                        ).findFirst().orElse(null);

                        if (null != matchedDomainConfig) {
                            LdapContext domainCtxt = null;
                            try {
                                _log.debug(() -> "Searcing user " + msDSPrincipalName + " in domain " + matchedDomainConfig.getDomainDN());
                                domainCtxt = createContextForDN(matchedDomainConfig.getDomainDN());

                                final SearchControls userSearchCtrl = new SearchControls();
                                userSearchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                                userSearchCtrl.setReturningAttributes(
                                    new String[] {
                                        ADLDAPConnector.ATTR_DN,
                                        ADLDAPConnector.ATTR_OBJECT_GUID});
                                // the account name is passed as a filter argument so that it gets escaped
                                String searchFilter = "(&(sAMAccountName={0})(objectClass=user)(objectCategory=person))";
                                // Only the first match is used; any further entries with the same
                                // sAMAccountName are ignored.
                                NamingEnumeration<SearchResult> results = domainCtxt.search(matchedDomainConfig.getDomainDN(), searchFilter, new Object[] {sAMAccountName}, userSearchCtrl);
                                if (null != results) {
                                    if (results.hasMoreElements()) {
                                        SearchResult searchResult = results.nextElement();
                                        nativeIdentitySearchAttributes = new HashMap<>();
                                        nativeIdentitySearchAttributes.put(ADLDAPConnector.ATTR_DN, _connectorInstance.getSingleLDAPAttrValue(searchResult.getAttributes(), ADLDAPConnector.ATTR_DN));
                                        nativeIdentitySearchAttributes.put(ADLDAPConnector.ATTR_OBJECT_GUID, _connectorInstance.getObjectGUIDAsString(
                                            (byte []) searchResult.getAttributes().get(ADLDAPConnector.ATTR_OBJECT_GUID).get()));
                                    }
                                }
                            } catch (Exception e) {
                                _log.warn(() -> "Unable to fetch attributes for user " + msDSPrincipalName + e.getMessage());
                            } finally {
                                // Closed in finally so the context is released even when the
                                // search fails. A failure here leaves the result empty, which
                                // leads to the exception below.
                                _connectorInstance.closeContext(domainCtxt);
                                domainCtxt = null;
                            }
                        }
                    }
                    // Throwing here skips the cache, so an unresolved SID is queried again on the
                    // next call instead of being cached as empty.
                    if (Util.isEmpty(nativeIdentitySearchAttributes)) {
                        throw new Exception("Could not resolve nativeIdentity");
                    }
                }

                if (_objectSidToUserAttrsMap == null) {
                    _objectSidToUserAttrsMap = new HashMap<String, Map<String, Object>>();
                }
                _objectSidToUserAttrsMap.put(objectSid,
                        nativeIdentitySearchAttributes);
                
                _log.debug(()-> "Putting sid in map");

            } catch (Exception e) {
                // Errors are only logged. The caller receives null, or whatever was resolved
                // before the failure, and nothing is cached.
                _log.error(() -> "Exception while getting nativeIdentity for objectSid "+objectSid, e);
            }

        } else {
            nativeIdentitySearchAttributes = _objectSidToUserAttrsMap
                    .get(objectSid);
            _log.debug(()->"DN found in map for "+objectSid);
        }

        return nativeIdentitySearchAttributes;

    }
    
    /**
     * Returns true if identifier has the objectSid format of a foreign user.
     * @param identifier the identifier to check
     */
    public boolean isForeignUser(String identifier) {
        // find() accepts the pattern anywhere in the identifier, e.g.
        // "CN=S-1-5-21-1-2-3-1104,CN=ForeignSecurityPrincipals,DC=corp,DC=local".
        Matcher match = Pattern.compile("CN=S(-\\d*)*,CN=ForeignSecurityPrincipals,(DC=[\\w]+[,]*)+").matcher(identifier);
        return match.find();
    }
    
    /**
     * Returns true if foreign membership loading is enabled.
     * Disable foreign membership loading if it is disabled in configuration, 
     * or it is not a multi forest setup.
     */
    public boolean isForeignMembershipLoadingEnabled(){
        // If it a single forest setup or 'disableFspAggregation' is set to true FSP membership loading is disabled
        return (!getBooleanAttribute("disableFspAggregation") && Util.size(_connectorInstance.getADApplicationConfig().getForestList())>1?true:false);
    }
    
    /**
     * Returns null for an empty set of DNs. Otherwise it maps each domain's objectSid to its DN.
     */
    public Map<String, String> createDomainObjectSidMapFromDomainCtxMap(Set<String> domainDNs) {
        Map<String, String> domainObjectSidAndDNs = domainDNs.size() > 0 ? new HashMap<String, String>() : null;
        try {
            for (String domainDN : domainDNs) {
                _log.debug(() -> "Finding objectSid for " + domainDN);
                // create ctx
                LdapContext contextForDomain = _connectorInstance.createContextForDN(domainDN);
                if (null != contextForDomain) {
                    _log.debug(() -> "Context created for " + domainDN);
                }
                else {
                    _log.debug(() -> "Failed to create context for " + domainDN);
                }
                String securityIdentifierForDomain = getObjectSecurityIdentifierDomain(contextForDomain, domainDN);
                _log.debug(() -> "Got objectSid " + securityIdentifierForDomain + " for domain " + domainDN);
                // Keyed by the domain SID, so getNativeIdentityForIdentity can find a root DN from
                // the domain part of a user SID.
                domainObjectSidAndDNs.put(securityIdentifierForDomain, domainDN);
                contextForDomain.close();
            }
        } catch (Exception e) {
            // The first failing domain ends the loop. Entries added before it are kept and
            // returned.
            _log.error(()-> " Exception occurred while fetching SIDs for the given domains : ", e);
        }

        return domainObjectSidAndDNs;
    }
}
