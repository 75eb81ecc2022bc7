package branobex.connector;

import connector.common.Util;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Schema;

public class ADLDAPConnector extends LDAPConnector {
    public static String ATTR_ACCESS_CONTROL;
    public static String ATTR_LAST_KNOWN_PARENT;
    public static String ATTR_IS_DELETED;
    public static String ATTR_IS_RECYCLED;
    public static String ATTR_NAME;
    public static String ATTR_PARENT_GUID;
    public static String ATTR_LOCKOUT_TIME;
    public static String ATTR_MEMBER;

    public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
        Set<String> _domainDNs;
        private Map<String, String> contactsIterateSearchFilterMap;
        ArrayList<String> _containerList;
        ArrayList<String> _contactsContainerList;
        boolean shouldProceedWithContactsDelta;
        ArrayList<String> _accountContainerList;
        LdapContext _currentContext;
        String _currentrootDN;
        byte[] _cookie;
        NamingEnumeration<SearchResult> _resultSet;
        SearchControls _sclt;
        boolean _twoPhaseDeltaAgg;
        ArrayList<String> _groupMembershipOnlyDomain;
        boolean _disableContainerFilterForDelta;
        boolean _groupMemberDelta;
        String _partitionContextDN;
        Set<String> accountSearchList;

        /**
         * Builds the container and domain lists that the delta search walks for one object type.
         * Group membership search DNs take priority; when there are none, the configured account
         * or contact search DNs are used instead. An unsupported object type throws only when no
         * partition context DN is set.
         */
        private void initializeContainersForObjectType(String objectType, Schema schema)
                throws ConnectorException {
            String[] groupMembershipSearchDns = null;

            if (Util.isNotNullOrEmpty(_partitionContextDN)) {
                String forestName = getADApplicationConfig()
                        .getDomainConfigFromDomainDN(_partitionContextDN).getForestName();
                List groupMemberSearchDNs = getADApplicationConfig()
                        .getGroupSearchDnForForest(schema.getObjectType().toLowerCase(), forestName);
                if (!Util.isEmpty(groupMemberSearchDNs)) {
                    groupMembershipSearchDns = (String[]) groupMemberSearchDNs.toArray(new String[0]);
                }
            } else {
                if (objectType.equalsIgnoreCase("account_scope")) {
                    groupMembershipSearchDns = getGroupMembershipSearchDNs();
                } else if (objectType.equalsIgnoreCase("contact_scope")) {
                    groupMembershipSearchDns = getGroupMembershipSearchDnForObjectType("contact");
                } else {
                    throw new ConnectorException("Object Type: " + objectType
                            + " is currenly not supported by the Delta Aggregation");
                }
            }

            if (groupMembershipSearchDns != null
                    && (groupMembershipSearchDns == null || groupMembershipSearchDns.length > 0)) {
                for (String grpMemDN : groupMembershipSearchDns) {
                    if (Util.isNotNullOrEmpty(_partitionContextDN)) {
                        initContainers(grpMemDN, _partitionContextDN);
                    } else {
                        initContainers(grpMemDN, ADUtil.getDomainDNFromSearchDN(grpMemDN));
                        List searchDns = new ArrayList();
                        if (objectType.equalsIgnoreCase("account_scope")) {
                            searchDns = getADApplicationConfig().getSchemaConfig(schema);
                        } else if (objectType.equalsIgnoreCase("contact_scope")) {
                            searchDns = getADApplicationConfig().getContactSearchDN();
                        }
                        ArrayList searchDNDomain = new ArrayList();
                        if (Util.size(searchDns) > 0) {
                            for (SearchDNConfig settings : (List<SearchDNConfig>) searchDns) {
                                String searchDN = settings.getSearchDN().toString().toLowerCase();
                                
                                    searchDN = removeSpacesFromDNWithoutCaseChange(searchDN);
                                    // The DN was lowercased first, so this finds "DC=" too, e.g.
                                    // "ou=users,dc=corp,dc=com" gives "dc=corp,dc=com". A search
                                    // DN with no "dc=" part makes indexOf return -1, and substring
                                    // then throws StringIndexOutOfBoundsException.
                                    String domainDN = searchDN.substring(searchDN.indexOf("dc="));
                                    domainDN = ADUtil.removeSpacesFromDN(domainDN);
                                    searchDNDomain.add(domainDN);
                                
                            }
                        }

                        // Domains reached only through group membership search DNs
                        if (Util.size(searchDNDomain) > 0 && !Util.isEmpty(_domainDNs)) {
                            for (String domainName : _domainDNs) {

                                // Domains are compared and stored in lowercase, so case
                                // differences do not create duplicates.
                                if ((!searchDNDomain.contains(domainName.toLowerCase()))
                                        && (!_groupMembershipOnlyDomain.contains(domainName.toLowerCase()))) {

                                    _groupMembershipOnlyDomain.add(domainName.toLowerCase());
                                }

                            }
                        }
                    }
                }

                // The account container list and account search DNs are filled only for a
                // partition context and account scope.
                if ((!Util.isEmpty(_containerList)) && (Util.isNotNullOrEmpty(_partitionContextDN))) {
                    if (objectType.equalsIgnoreCase("account_scope")) {
                        _accountContainerList.addAll(_containerList);
                        List configs = getADApplicationConfig().getSearchDN();
                        // A new set on every call, so search DNs from an earlier call do not carry
                        // over.
                        accountSearchList = new HashSet();
                        for (SearchDNConfig searchDNConfig : (Iterable<SearchDNConfig>) (Iterable) Util.iterate(configs)) {
                            if (null != searchDNConfig) {
                                accountSearchList.add(searchDNConfig.getSearchDN());
                            }
                        }
                    }
                }
            } else {
                List searchDns = new ArrayList();
                if ("account_scope".equalsIgnoreCase(objectType)) {
                    searchDns = getADApplicationConfig().getSchemaConfig(schema);
                } else if ("contact_scope".equalsIgnoreCase(objectType)) {
                    searchDns = getADApplicationConfig().getContactSearchDN();
                }
                if (Util.size(searchDns) > 0) {
                    for (SearchDNConfig settings : (List<SearchDNConfig>) searchDns) {
                        String searchDN = settings.getSearchDN().toString().toLowerCase();

                            searchDN = removeSpacesFromDNWithoutCaseChange(searchDN);

                            // Same domain cut as above: everything from the first "dc=" on, so a
                            // DN without "dc=" throws here too.
                            String domainDN = searchDN.substring(searchDN.indexOf("dc="));
                            domainDN = ADUtil.removeSpacesFromDN(domainDN);
                            initContainers(searchDN, domainDN);

                    }
                }
            }
            // Only for account deltas without a partition context and with more than one forest
            // configured.
            if ((Util.isEmpty(_partitionContextDN)) && (getADApplicationConfig().getForestList() != null)
                    && (getADApplicationConfig().getForestList().size() > 1)
                    && (objectType.equalsIgnoreCase("account_scope"))) {
                List domainsInApp = getADApplicationConfig().getDomainList();
                // Remaining domains of the application are searched for foreign security principals only
                for (DomainConfig dmnInProfile : (List<DomainConfig>) domainsInApp) {
                    Map resourceForestDomainMap = getADApplicationConfig()
                            .getResourceforestDomainMap();
                    // A domain is skipped when it is already collected. It is also skipped when
                    // its forest is a resource forest, unless this is a group member delta and
                    // "supportFSPsFromResourceForest" is enabled.
                    if (((!Util.isEmpty(resourceForestDomainMap))
                            && (Util.isNotNullOrEmpty(dmnInProfile.getForestName()))
                            && (resourceForestDomainMap.containsKey(dmnInProfile.getForestName()))
                            && ((!_groupMemberDelta)
                            || (!ADLDAPConnector.this.getApplication().getBooleanAttributeValue(
                            "supportFSPsFromResourceForest"))))
                            || _domainDNs.contains(ADUtil.removeSpacesFromDN(dmnInProfile
                                .getDomainDN()).toLowerCase())) {

                        continue;
                    }
                    // initContainers lowercases the whole string, so this entry is stored as
                    // "fsp_only_domain:<domain dn>". Any lookup of it must use the lowercase
                    // prefix.
                    initContainers(null, "FSP_ONLY_DOMAIN:" + dmnInProfile.getDomainDN());
                }
            }
        }

        public void performInitForContactsDelta(Schema schema)
                throws ConnectorException, NamingException {
            if (shouldProceedWithContactsDelta) {
                // Clears the state left by the previous pass so the contact search starts a fresh
                // sync. The result set is closed before the context it came from, and the cookie
                // is dropped so no earlier sync position is reused.
                _domainDNs.clear();
                if (null != _resultSet) {
                    _resultSet.close();
                    _resultSet = null;
                }
                if (null != _currentContext) {
                    _currentContext.close();
                    _currentContext = null;
                }
                _currentrootDN = "";
                _cookie = null;
                List schemaAttributes = getReturnAttributes(schema);
                String[] attributesToGet = (String[]) schemaAttributes
                        .toArray(new String[0]);
                // Subtree scope (2), a count limit of Integer.MAX_VALUE, and a time limit of 0,
                // which means no limit. Entries come back with their objects and links are not
                // dereferenced.
                _sclt = new SearchControls(2, 2147483647L, 0, attributesToGet, true, false);
                List baseDns = getADApplicationConfig().getContactSearchDN();
                if (Util.size(baseDns) > 0) {
                    for (SearchDNConfig settings : (List<SearchDNConfig>) baseDns) {
                        String searchDN = settings.getSearchDN();
                        String domainDN = settings.getDomainDN();
                        initContactContainers(searchDN, domainDN);
                        // Normalized the same way as the container list, so map keys match
                        // container entries.
                        searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
                        String iterateSearchStr = settings.getIterateSearchFilter();
                        if ((!Util.isNullOrEmpty(iterateSearchStr))
                                && (!_disableContainerFilterForDelta)) {
                            // Several search DNs can normalize to the same container. Their
                            // iterate filters are then combined rather than letting the last one
                            // replace the others.
                            if (contactsIterateSearchFilterMap.containsKey(searchDN)) {
                                iterateSearchStr = joinSameContainerFilter(contactsIterateSearchFilterMap,
                                        searchDN, iterateSearchStr);
                            }
                            contactsIterateSearchFilterMap.put(searchDN, iterateSearchStr);
                        }
                    }
                }
            }
        }

        public NamingEnumeration<SearchResult> getResultSet() {
            return _resultSet;
        }

        /**
         * The returned attributes depend on the mode. The two-phase delta reads only the deletion
         * and parent attributes, and the group member delta reads only member. Otherwise the
         * schema attributes are used, plus the deletion, parent, ACL, name and lockout attributes.
         */
        public List<String> getReturnAttributes(Schema schema) {
            List schemaAttributes = null;
            if (_twoPhaseDeltaAgg) {
                schemaAttributes = new ArrayList();
                schemaAttributes.add(ADLDAPConnector.ATTR_IS_DELETED);
                schemaAttributes.add(ADLDAPConnector.ATTR_IS_RECYCLED);
                schemaAttributes.add(ADLDAPConnector.ATTR_PARENT_GUID);
                schemaAttributes.add(ADLDAPConnector.ATTR_LAST_KNOWN_PARENT);
            } else if (_groupMemberDelta) {
                schemaAttributes = new ArrayList();
                schemaAttributes.add(ADLDAPConnector.ATTR_MEMBER);
            } else {
                schemaAttributes = schema.getAttributeNames();
                schemaAttributes.add(ADLDAPConnector.ATTR_IS_DELETED);
                schemaAttributes.add(ADLDAPConnector.ATTR_IS_RECYCLED);
                schemaAttributes.add(ADLDAPConnector.ATTR_LAST_KNOWN_PARENT);
                schemaAttributes.add(ADLDAPConnector.ATTR_ACCESS_CONTROL);
                schemaAttributes.add(ADLDAPConnector.ATTR_PARENT_GUID);
                schemaAttributes.add(ADLDAPConnector.ATTR_NAME);
                schemaAttributes.add(ADLDAPConnector.ATTR_LOCKOUT_TIME);
            }
            return schemaAttributes;
        }

        /**
         * Container entries are stored space-stripped and lowercased, and each appears only once.
         * Null or empty arguments are ignored.
         */
        protected void initContainers(String searchDN, String domainDN) {
            if (Util.isNotNullOrEmpty(searchDN)) {
                searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
                if (!_containerList.contains(searchDN)) {
                    _containerList.add(searchDN);
                }
            }
            if (Util.isNotNullOrEmpty(domainDN)) {
                domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
                _domainDNs.add(domainDN);
            }
        }

        /**
         * Same normalization as initContainers, but the entries go into the contact container
         * list. Domains still go into the shared domain set.
         */
        protected void initContactContainers(String searchDN, String domainDN) {
            if (Util.isNotNullOrEmpty(searchDN)) {
                searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
                if (!_contactsContainerList.contains(searchDN)) {
                    _contactsContainerList.add(searchDN);
                }
            }
            if (Util.isNotNullOrEmpty(domainDN)) {
                domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
                _domainDNs.add(domainDN);
            }
        }
    }
}
