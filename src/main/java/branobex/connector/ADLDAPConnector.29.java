package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;

public class ADLDAPConnector extends LDAPConnector {
    private static ConnectorLogger _log;

    public static String ATTR_DN;
    public static String ATTR_ACCESS_CONTROL;
    public static String ATTR_ACCESS_CONTROL_COMPUTED;
    public static String ATTR_TOKEN_GROUPS;

    Map<String, Set<String>> _primaryGroupMapSID;

    /**
     * Returns the DN of the user's primary group, or null when no group SID can be built or no
     * group is found. The group SID is derived from the user's SID and the primaryGroupId.
     */
    private String lookupPrimaryGroup(LdapContext context, String primaryGroupId, byte[] userSid, String identity)
            throws Exception {
        String groupSID = ADUtil.buildPrimaryGroupSID(userSid, primaryGroupId);
        byte[] groupSIDBytes = ADUtil.SIDToByteArray(groupSID);

        _log.debug(()
          -> get_requestID() + " REBUILT-GROUP-SID: " + SIDToString(groupSIDBytes));

        if (groupSIDBytes != null) {
            String primaryGroupDn = resolveDN(context, groupSIDBytes, identity);
            _log.debug(()
              -> get_requestID() + " GROUPDN: " + primaryGroupDn);
            return primaryGroupDn;
        }
        return null;
    }

    /**
     * Maps a SID to a DN. It tries the SID-keyed cache first, then a subtree search under the
     * primary-group search DN. It returns null when no base DN is configured or nothing matches.
     */
    private String resolveDN(LdapContext ctx, byte[] SIDBytes, String identity)
            throws ConnectorException {
        String dn = null;
        String sid = ADUtil.SIDToByteString(SIDBytes);
        //First check in the cached map of primary group DNs keyed by SID
        if (_primaryGroupMapSID != null) {
            if (_primaryGroupMapSID.containsKey(sid)) {
                Set<String> primaryGroupDNSet = _primaryGroupMapSID.get(sid);

                if (!Util.isEmpty(primaryGroupDNSet)) {
                    if (primaryGroupDNSet.size() == 1) {
                        dn = primaryGroupDNSet.iterator().next();
                        _log.debug(()
                          -> get_requestID() + " Primary Group found in map based on SID " + primaryGroupDNSet.iterator().next());
                        return dn;
                    } else {
                        //If there are more than 1 then check if domain dn is matching with user DN
                        //to figure out correct dn from a list of possible matching groups
                        String tempIdentity = getDomainDNFromSearchDN(ADUtil.removeSpacesFromDN(identity));
                        for (String primaryGroupDN : primaryGroupDNSet) {
                            if (tempIdentity.equalsIgnoreCase(getDomainDNFromSearchDN(primaryGroupDN))) {
                                _log.debug(()
                                  -> get_requestID() + " Primary Group found in map based on closest match user DN " + primaryGroupDN);
                                return primaryGroupDN;
                            }
                        }
                    }
                }
            }
        }

        if (Util.isNullOrEmpty(dn)) {

            String baseDN = null;
            baseDN = getPrimarySearchDN();
            // A configured primary search DN takes precedence. Otherwise the base comes from the
            // identity's search-DN properties, and without either no search is made.
            if (Util.isNullOrEmpty(baseDN)) {

                Map<String, Object> searchDNProperties = getSearchDNMapFromIdentity(identity, null);
                baseDN = (String) searchDNProperties.get("primaryGroupSearchDN");
            }

            if (Util.isNotNullOrEmpty(baseDN)) {
                SearchControls searchCtls = new SearchControls();
                searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                String[] returnedAtts = {ATTR_DN};
                searchCtls.setReturningAttributes(returnedAtts);

                String searchFilter = "(objectSID=" + sid + ")";
                NamingEnumeration answer = null;
                try {
                    Name name = getCompositeName(baseDN, ctx);
                    answer = search(ctx, name, searchFilter, searchCtls);
                    // Only the first result that carries attributes is used. The loop breaks even
                    // when that result has no DN.
                    while (hasMore(answer)) {
                        SearchResult sr = (SearchResult) answer.next();
                        javax.naming.directory.Attributes attrs = sr.getAttributes();
                        if (attrs != null) {
                            Attribute attr = attrs.get(ATTR_DN);
                            dn = (String) attr.get();
                            if (dn != null) {
                                // Caching happens only when the map has been created. A null map
                                // means every lookup goes to the directory.
                                if (_primaryGroupMapSID != null) {
                                    populatePrimaryGroupMap(dn, sid);
                                }
                            }
                            break;
                        }
                    }
                } catch (NamingException ne) {
                    throw new ConnectorException(ne);
                } catch (Exception e) {
                    throw new ConnectorException(e);
                } finally {
                    // A failure to close the enumeration is only logged, so it never replaces the
                    // result or the exception already thrown.
                    if (answer != null) {
                        try {
                            answer.close();
                        } catch (Exception t) {
                            _log.warn(()
                              -> get_requestID() + " Problem closing connection after getting primary group for object sid " + t.getMessage());
                        }
                    }
                }

            }

        }
        return dn;
    }

    @Override
    protected String removeSpacesFromDNWithoutCaseChange(String strDN) {
        return ADUtil.removeSpacesFromDNWithoutCaseChange(strDN);
    }

    /**
     * Adds to the existing set rather than replacing it. This lets one SID collect DNs from
     * several domains, which resolveDN then disambiguates.
     */
    private void populatePrimaryGroupMap(String dn, String sid) {
        if (_primaryGroupMapSID.containsKey(sid)) {
            Set<String> groupDNSet = _primaryGroupMapSID.get(sid);
            if (groupDNSet != null) {
                groupDNSet.add(dn);
            } else {
                groupDNSet = new HashSet<String>();
                groupDNSet.add(dn);
            }
            _primaryGroupMapSID.put(sid, groupDNSet);
        } else {
            Set<String> groupDNSet = new HashSet<String>();
            groupDNSet.add(dn);
            _primaryGroupMapSID.put(sid, groupDNSet);
        }
    }

    /**
     * Reads the given attributes of one entry as raw bytes, keyed by attribute name. It throws if
     * the entry or any requested attribute is missing, so a returned map always holds every
     * requested name.
     */
    private HashMap<String, byte[]> resolveObjectSID(DirContext ctx, String objectType, String identity, String[] returnedAtts)
            throws ConnectorException {
        HashMap returnMap = new HashMap();

        try {
            // The binary-attributes property takes a space-separated list. For example,
            // {"objectSid", "tokenGroups"} becomes "objectSid tokenGroups", and trim drops the
            // trailing space.
            String strAttributes = "";
            for (String strAtt : returnedAtts) {
                strAttributes = strAttributes + strAtt;
                strAttributes = strAttributes + " ";
            }
            strAttributes = strAttributes.trim();
            // Without this, JNDI would hand these values back as Strings and the byte[] cast below
            // would fail.
            ctx.addToEnvironment("java.naming.ldap.attributes.binary", strAttributes);
            Name name = getCompositeName(identity, (LdapContext) ctx);
            javax.naming.directory.Attributes attrs = ctx.getAttributes(name, returnedAtts);
            if (attrs == null) {
                _log.error(()
                  -> get_requestID() + " Unable to get attributes for [" + identity + "]");
                throw new ConnectorException("Unable to get attributes for [" + identity + "]");
            }

            for (String strAtt : returnedAtts) {
                Attribute attr = attrs.get(strAtt);
                if (attr == null) {
                    _log.error(()
                      -> get_requestID() + " " + strAtt + " was not found for " + identity);
                    throw new ConnectorException(strAtt + " was not found for " + identity);
                }
                returnMap.put(strAtt, (byte[]) attr.get());
            }

        } catch (NamingException e) {
            _log.error(()
              -> get_requestID() + " Problem resolving SID for object " + identity + " exception - ", e);
            throw new ConnectorException("Problem resolving SID for object " + identity + " exception " + e.toString());
        } finally {

            try {
                // Removed in finally so later reads on the same shared context are not forced to
                // binary.
                ctx.removeFromEnvironment("java.naming.ldap.attributes.binary");
            } catch (NamingException ne) {
                _log.warn(()
                  -> get_requestID() + " Unable to remove binary attribute list.");
            }
        }
        return returnMap;
    }

    /**
     * Returns the DNs of all groups in the user's tokenGroups. SIDs that resolve to no DN are
     * logged and skipped. A NamingException is logged and the groups found so far are returned.
     */
    private List<String> flattenAllGroups(LdapContext ctx, String identity)
            throws Exception {
        List<String> groups = new ArrayList<String>();
        try {
            SearchControls searchCtls = getSearchControls("account", null);
            // tokenGroups is a constructed attribute that Active Directory returns only for a
            // base-object search on the user entry itself.
            searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

            String searchFilter = "(&(objectClass=user)(objectCategory=Person))";
            String searchBase = identity;
            String[] returnedAtts = {ATTR_TOKEN_GROUPS};
            searchCtls.setReturningAttributes(returnedAtts);
            Name name = getCompositeName(searchBase, ctx);
            NamingEnumeration answer = search(ctx, name, searchFilter, searchCtls);
            while (hasMore(answer)) {
                SearchResult sr = (SearchResult) answer.next();
                javax.naming.directory.Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    NamingEnumeration ae = attrs.getAll();
                    while (hasMore(ae)) {
                        Attribute attr = (Attribute) ae.next();
                        NamingEnumeration e = attr.getAll();
                        while (hasMore(e)) {
                            byte[] SIDBytes = (byte[]) e.next();
                            // Each tokenGroups value is a binary SID. No identity is passed, so no
                            // user DN is available for the domain match in resolveDN.
                            String dn = resolveDN(ctx, SIDBytes, null);
                            if (dn != null) {
                                groups.add(dn);
                            } else {
                                String sidString = SIDToString(SIDBytes);
                                _log.warn(()
                                  -> get_requestID() + " Group SID " + sidString + " returned null dn, maybe bad baseDn!");
                            }
                        }
                    }
                }
            }
        } catch (NamingException ne) {
            _log.warn(()
              -> get_requestID() + " Exception occurred while flattening the groups: " + ne.getMessage());
        }
        return groups;
    }

    @Override
    protected List<String> getAttributesToRetrieve(String objectType, Map<String, Object> options)
            throws ConnectorException {
        // The two access-control attributes are always appended, even when the parent returns
        // null.
        List<String> strs = super.getAttributesToRetrieve(objectType, options);
        if (strs == null) {
            strs = new ArrayList<String>();
        }
        strs.add(ATTR_ACCESS_CONTROL);
        strs.add(ATTR_ACCESS_CONTROL_COMPUTED);
        return strs;
    }
}
