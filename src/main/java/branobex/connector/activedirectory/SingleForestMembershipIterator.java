package branobex.connector.activedirectory;

import connector.common.Util;

import java.util.List;
import java.util.Map;

import javax.naming.directory.SearchControls;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Preloads the local group memberships of one group membership search DN: every group found
 * there is added to the group membership store under the DN of each of its members, so that an
 * account's groups can be read from the store by its DN.
 */
public class SingleForestMembershipIterator extends MembershipIterator {

    public SingleForestMembershipIterator(ADLDAPConnector connectorInstance, MembershipSearch search,
            RPCService rpcService) throws ConnectorException {
        super(connectorInstance, newGroupIterator(connectorInstance), connectorInstance.getSchema("group"), search,
                rpcService);
    }

    /** An empty group iterator; init() pushes one container per membership search onto it. */
    static ADLDAPConnector.LDAPIterator newGroupIterator(ADLDAPConnector connectorInstance) throws ConnectorException {
        return connectorInstance.new LDAPIterator(connectorInstance.getSchema("group"), null, null,
                createGroupMembershipOptions());
    }

    @Override
    public void init() throws ConnectorException {
        ldapIteratorInit();
    }

    /** The search's own group filter, or every group. */
    @Override
    protected String getFilterString(MembershipSearch search) throws ConnectorException {
        return Util.isNotNullOrEmpty(search.getFilter()) ? search.getFilter() : "(objectClass=group)";
    }

    @Override
    protected SearchControls getSearchControls(String schema, Map<String, Object> options) throws ConnectorException {
        SearchControls ctls = _connectorInstance.getSearchControls(schema, options);
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return ctls;
    }

    /**
     * The store key of a member: its DN. Null leaves the member out.
     */
    protected String getMemberKey(String memberDN) {
        return Util.isNotNullOrEmpty(memberDN) ? memberDN : null;
    }

    @Override
    public void preloadMembership(boolean includeCarryForward) throws ConnectorException {
        ADMembershipCache store = _connectorInstance.getUtility().groupMembershipStore();
        if (null == store) {
            throw new ConnectorException("No group membership store to preload into");
        }
        int count = 0;
        while (hasNext()) {
            ResourceObject group = next();
            if (null == group) {
                continue;
            }
            String groupValue = getGroupValue(group);
            List<String> members = ADUtil.otol(group.getAttribute(ADLDAPConnector.ATTR_MEMBER));
            for (String member : Util.safeIterable(members)) {
                String key = getMemberKey(new ExtendedDN(member).getDn());
                if (null != key) {
                    store.addMembershipForUser(key, groupValue);
                    count++;
                }
            }
        }
        final int total = count;
        _connectorInstance.getUtility().setMembershipCountForDn(_baseDN, total);
        _log.debug(() -> get_requestID() + " Preloaded " + total + " memberships from " + _baseDN);
    }

    /**
     * The group as stored: its DN in the extended form (with its GUID) when the server sent it so,
     * else its plain DN.
     */
    static String getGroupValue(ResourceObject group) {
        Object dn = group.getAttribute(ADLDAPConnector.ATTR_DN);
        if (dn instanceof String && ExtendedDN.isTypeExtendedDN(dn)) {
            return (String) dn;
        }
        if (ExtendedDN.isTypeExtendedDN(group.getIdentity())) {
            return group.getIdentity();
        }
        return dn instanceof String ? (String) dn : group.getIdentity();
    }
}
