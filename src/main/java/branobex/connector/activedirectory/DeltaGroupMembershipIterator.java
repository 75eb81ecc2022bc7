/*
 * Swaps in the connector's DirSync iterator as the parent's source, built over the account schema
 * with options asking for the group membership deltas of the search's base DN. init must run
 * before preloadMembership, because it hands the schema and RPC service to that DirSync iterator.
 * preloadMembership then drains hasNext and next, writes each change into the shared group
 * membership store and records the number of changes against the base DN. An exception stops the
 * drain, but the changes counted up to that point are still recorded.
 */
package branobex.connector.activedirectory;

import connector.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.SearchControls;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.object.ResourceObject;

/**
 * Preloads the membership changes of one domain for a partitioned delta aggregation: a DirSync
 * search of the domain's group changes gives, per group, the members added and removed, and
 * the store gets each group under "+memberDN" (added) or "-memberDN" (removed). A domain that
 * fails is recorded in the store's "failedPreloadDomain" list.
 */
public class DeltaGroupMembershipIterator extends MembershipIterator {

    /**
     * Store key whose list collects failure messages from every domain that fails, not just this
     * one.
     */
    private static final String FAILED_PRELOAD_DOMAIN = "failedPreloadDomain";

    public DeltaGroupMembershipIterator(ADLDAPConnector connectorInstance, MembershipSearch search,
            RPCService rpcService) throws ConnectorException {
        // The DirSync iterator goes to super as the parent's _iterator; init casts it back to
        // reach its own init.
        super(connectorInstance, connectorInstance.new DirSyncIterator(connectorInstance.getSchema("account"),
                deltaOptions(search), false), connectorInstance.getSchema("account"), search, rpcService);
        _baseDN = search.getBaseDN();
    }

    /**
     * partitionCtx limits the DirSync search to this domain's base DN; the other entries select
     * the delta and preload behaviour in the connector.
     */
    private static Map<String, Object> deltaOptions(MembershipSearch search) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("GroupMembershipDelta", true);
        options.put("GroupMembershipPerloading", true);
        options.put("partitionCtx", search.getBaseDN());
        options.put("phaseName", "group");
        return options;
    }

    @Override
    public void init() throws ConnectorException {
        ((ADLDAPConnector.DirSyncIterator) _iterator).init(_schema, _rpcService);
    }

    /** Not used: the DirSync iterator builds its own searches. */
    @Override
    protected String getFilterString(MembershipSearch search) throws ConnectorException {
        return null;
    }

    @Override
    protected SearchControls getSearchControls(String schema, Map<String, Object> options) throws ConnectorException {
        return _connectorInstance.getSearchControls(schema, options);
    }

    @Override
    public void preloadMembership(boolean includeCarryForward) throws ConnectorException {
        ADMembershipCache store = _connectorInstance.getUtility().groupMembershipStore();
        if (null == store) {
            throw new ConnectorException("No group membership store to preload into");
        }
        int count = 0;
        try {
            while (hasNext()) {
                ResourceObject ro = next();
                // Only group objects whose member value is a map of changes (membersAdded and
                // membersRemoved lists) are used; anything else is skipped and not counted.
                if (null == ro || !"group".equals(ro.getObjectType())
                        || !(ro.getAttribute(ADLDAPConnector.ATTR_MEMBER) instanceof Map)) {
                    continue;
                }
                String group = ro.getIdentity();
                Map<?, ?> changes = (Map<?, ?>) ro.getAttribute(ADLDAPConnector.ATTR_MEMBER);
                // The entry under the opposite marker is removed before the new one is added, so a
                // member removed and then added again ends up under "+" for this group.
                for (Object member : Util.safeIterable((List<?>) changes.get("membersAdded"))) {
                    String dn = memberDN(member);
                    store.removeMembershipForUser("-" + dn, group);
                    store.addMembershipForUser("+" + dn, group);
                    count++;
                }
                for (Object member : Util.safeIterable((List<?>) changes.get("membersRemoved"))) {
                    String dn = memberDN(member);
                    store.removeMembershipForUser("+" + dn, group);
                    store.addMembershipForUser("-" + dn, group);
                    count++;
                }
            }
        } catch (Exception e) {
            _log.error(() -> get_requestID() + " Preloading membership changes of " + _baseDN + " failed", e);
            recordFailure(store, "Failed to preload membership changes of " + _baseDN + ": " + e.getMessage());
        }
        // The count is copied to a final local because the logging lambda can capture only
        // effectively final values.
        final int total = count;
        _connectorInstance.getUtility().setMembershipCountForDn(_baseDN, total);
        _log.debug(() -> get_requestID() + " Preloaded " + total + " membership changes from " + _baseDN);
    }

    private static String memberDN(Object member) {
        // Raw values are parsed as extended DNs, so "<GUID=...>;CN=Jo,DC=corp" and "CN=Jo,DC=corp"
        // both give "CN=Jo,DC=corp".
        return member instanceof ExtendedDN ? ((ExtendedDN) member).getDn() : new ExtendedDN(String.valueOf(member)).getDn();
    }

    private static void recordFailure(ADMembershipCache store, String error) {
        // The list is read, copied and written back as one step, so the class lock keeps two
        // domains failing at once from losing each other's messages.
        synchronized (DeltaGroupMembershipIterator.class) {
            List<String> errors = new ArrayList<String>();
            List<String> recorded = ADUtil.otol(store.get(FAILED_PRELOAD_DOMAIN));
            if (null != recorded) {
                errors.addAll(recorded);
            }
            errors.add(error);
            store.put(FAILED_PRELOAD_DOMAIN, errors);
        }
    }
}
