package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ForestUtil;
import branobex.connector.activedirectory.ResourceForestUtil;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.connector.activedirectory.SharedMailboxUtil;

/**
 * Resolves group-membership search bases and scope filtering for this connector. It reads them
 * from the current container iterator when one is active, and otherwise from the configured search
 * DN entry that matches the identity's DN. Each method reports entry, exit with its return value,
 * and any throwable to the tracing aspect, then rethrows unchanged.
 */
public class ADLDAPConnector extends LDAPConnector {
    private static ConnectorLogger _log;
    private ForestUtil _forestUtil;
    private ResourceForestUtil _resourceForestUtil;
    private SharedMailboxUtil _sharedMailboxUtil;
    private boolean _aggForLDAPUniqueAttCheck;
    /**
     * One join-point static part per traced method or log lambda. A new traced method needs its
     * own, or its trace records would be attributed to another method.
     */
    private static JoinPoint.StaticPart ajc$tjp_55;
    private static JoinPoint.StaticPart ajc$tjp_56;
    private static JoinPoint.StaticPart ajc$tjp_57;
    private static JoinPoint.StaticPart ajc$tjp_58;
    private static JoinPoint.StaticPart ajc$tjp_59;
    private static JoinPoint.StaticPart ajc$tjp_60;
    private static JoinPoint.StaticPart ajc$tjp_61;
    private static JoinPoint.StaticPart ajc$tjp_62;
    private static JoinPoint.StaticPart ajc$tjp_63;
    private static JoinPoint.StaticPart ajc$tjp_64;
    private static JoinPoint.StaticPart ajc$tjp_65;
    private static JoinPoint.StaticPart ajc$tjp_66;
    private static JoinPoint.StaticPart ajc$tjp_67;
    private static JoinPoint.StaticPart ajc$tjp_68;
    private static JoinPoint.StaticPart ajc$tjp_472;
    private static JoinPoint.StaticPart ajc$tjp_473;

    @Override
    protected String[] getGroupMembershipDNs(final String objectType, final String identity, final List<String> identityObjectClass) {
        // The join point is created before the try block so the catch block can report a throw
        // against the same call.
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_55, (Object)this, (Object)this, new Object[] { objectType, identity, identityObjectClass });
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String[] baseDNs = null;
            // While an iterator is active its search DN config takes precedence, and the
            // identity's DN is not consulted.
            if (null != getCurrenContainerIterator()) {
                Set<String> baseDNSet = null;
                // A non-empty group membership filter selects the configured membership search
                // DNs. Without a filter, the cross-domain DNs are used.
                if (Util.isNotNullOrEmpty(getCurrenContainerIterator().getGroupMembershipSearchFilter())) {
                    baseDNSet = (Set<String>)getCurrenContainerIterator().getSearchDNConfig().getGroupMembershipSearchDNs();
                }
                else {
                    baseDNSet = (Set<String>)getCurrenContainerIterator().getSearchDNConfig().getCrossGroupMembershipSearchDNs();
                }
                if (null != baseDNSet) {
                    // An empty set here yields an empty array, not null. The identity path below
                    // returns null for an empty set, so callers must handle both.
                    baseDNs = baseDNSet.toArray(new String[baseDNSet.size()]);
                }
            }
            else {
                final Map<String, Object> identityContainer = this.getSearchDNMapFromIdentity(identity, identityObjectClass);
                if (null != identityContainer) {
                    // The same rule applies without an iterator. A missing filter string means the
                    // cross-domain group DNs are used, and a present one means the membership DNs
                    // are used.
                    if (null == identityContainer.get("groupMemberFilterString")) {
                        if (null != identityContainer.get("crossDomainGroupSearchDN")) {
                            final Set<String> groupSearchDns = (Set<String>)identityContainer.get("crossDomainGroupSearchDN");
                            if (!Util.isEmpty(groupSearchDns)) {
                                baseDNs = groupSearchDns.toArray(new String[groupSearchDns.size()]);
                            }
                        }
                    }
                    else if (null != identityContainer.get("groupMembershipSearchDN")) {
                        final Set<String> groupSearchDns = (Set<String>)identityContainer.get("groupMembershipSearchDN");
                        if (!Util.isEmpty(groupSearchDns)) {
                            baseDNs = groupSearchDns.toArray(new String[groupSearchDns.size()]);
                        }
                    }
                }
            }
            // Returns null when no source supplies any DN.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)baseDNs);
            return baseDNs;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    /**
     * The iterator's local membership DNs win when an iterator is active. Otherwise the lookup is
     * keyed by objectType and the domain DN taken from the identity.
     */
    protected String[] getLocalGroupMembershipDNs(final String objectType, final String identity) {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_56, (Object)this, (Object)this, (Object)objectType, (Object)identity);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String[] baseDNs = null;
            if (null != getCurrenContainerIterator()) {
                final Set<String> baseDNSet = (Set<String>)getCurrenContainerIterator().getSearchDNConfig().getLocalMembershipSearchDNs();
                if (null != baseDNSet) {
                    baseDNs = baseDNSet.toArray(new String[baseDNSet.size()]);
                }
            }
            else {
                final String domain = ADUtil.getDomainDNFromSearchDN(ADUtil.removeSpacesFromDN(identity));
                // An identity whose DN yields no domain gets null, not an empty array.
                if (null != domain) {
                    final List<String> baseDN = (List<String>)this.getADApplicationConfig().getLocalGroupSearchDnForDomain(objectType, domain);
                    if (null != baseDN) {
                        baseDNs = baseDN.toArray(new String[baseDN.size()]);
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)baseDNs);
            return baseDNs;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    /**
     * Reads the single user-defined group member search DN. Null means none is configured.
     */
    private String getUserDefinedGroupMemberSearchDN(final String identity) {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_57, (Object)this, (Object)this, (Object)identity);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String groupMemberSearchDN = null;
            if (null != getCurrenContainerIterator()) {
                groupMemberSearchDN = getCurrenContainerIterator().getSearchDNConfig().getGroupMembershipSearchDN();
            }
            else {
                // Passing null for the object class means the contact search DNs are never
                // consulted here, even for a contact identity.
                final HashMap<String, Object> container = this.getSearchDNMapFromIdentity(identity, null);
                if (!Util.isEmpty((Map)container) && container.containsKey("userDefinedGroupMemberSearchDN")) {
                    groupMemberSearchDN = (String)container.get("userDefinedGroupMemberSearchDN");
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)groupMemberSearchDN);
            return groupMemberSearchDN;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    @Override
    protected List<String> getGroupMembership(final String identity, final String searchString, final String groupObjectType, final List<String> identityObjectClass) throws ConnectorException {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_58, (Object)this, (Object)this, new Object[] { identity, searchString, groupObjectType, identityObjectClass });
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            List<String> groups = null;
            // Multi-forest lookup is tried first. A null result, including when the forest is not
            // multi, triggers the single-forest fetch. An empty list from the multi-forest path is
            // kept as-is.
            if (this.isMultiForest()) {
                // The message is built inside a lambda, so the request ID and identity are only
                // concatenated when the logger evaluates it.
                ADLDAPConnector._log.debug(() -> {
                    JoinPoint logJoinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_473, (Object)this, (Object)this, (Object)identity);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                        final String message = this.get_requestID() + " Checking the cache for local and cross-domain memberships for identity: " + identity;
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, (Object)message);
                        return message;
                    }
                    catch (Throwable t) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, t);
                        throw t;
                    }
                });
                groups = this.getGroupMembershipMultiForest(identity, searchString, groupObjectType);
            }
            if (null == groups) {
                ADLDAPConnector._log.debug(() -> {
                    JoinPoint logJoinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_472, (Object)this, (Object)this, (Object)identity);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(logJoinPoint);
                        final String message = this.get_requestID() + " Cache was not enabled. Explicitly fetching memberships for identity: " + identity;
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(logJoinPoint, (Object)message);
                        return message;
                    }
                    catch (Throwable t) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(logJoinPoint, t);
                        throw t;
                    }
                });
                groups = this.getGroupMembershipSingleForest(identity, searchString, groupObjectType, identityObjectClass);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)groups);
            return groups;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    @Override
    protected HashMap<String, Object> getSearchDNMapFromIdentity(final String identity, final List<String> identityObjectClass) {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_59, (Object)this, (Object)this, (Object)identity, (Object)identityObjectClass);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final HashMap<String, Object> searchDNEntry = new HashMap<String, Object>();
            List<SearchDNConfig> searchDNs = null;
            final String domain = ADUtil.getDomainDNFromSearchDN(ADUtil.removeSpacesFromDN(identity));
            // Contacts are matched against the contact search DNs. Every other object class,
            // including an empty or null list, uses the general search DNs.
            if (!Util.isEmpty(identityObjectClass) && identityObjectClass.contains("contact")) {
                searchDNs = (List<SearchDNConfig>)this.getADApplicationConfig().getContactSearchDN();
            }
            else {
                searchDNs = (List<SearchDNConfig>)this.getADApplicationConfig().getSearchDN();
            }
            for (final SearchDNConfig searchDN : Util.safeIterable(searchDNs)) {
                final String searchDNValue = searchDN.getSearchDN();
                // Entries with no search DN value are skipped rather than failing the match.
                if (searchDNValue == null) {
                    continue;
                }
                final String dnWithoutSpace = ADUtil.removeSpacesFromDN(searchDNValue);
                final String identityDNWithoutSpace = ADUtil.removeSpacesFromDN(identity);
                final String domainFromSearchDN = ADUtil.getDomainDNFromSearchDN(dnWithoutSpace);
                // When the identity's domain is null, equalsIgnoreCase(null) is false, so every
                // entry is skipped and an empty map is returned.
                if (domainFromSearchDN == null || !domainFromSearchDN.equalsIgnoreCase(domain)) {
                    continue;
                }
                // This is a plain substring test, not a suffix test. For example, with spaces
                // removed, "OU=Sales,DC=a,DC=b" matches "CN=x,OU=Sales,DC=a,DC=b".
                if (!identityDNWithoutSpace.contains(dnWithoutSpace)) {
                    continue;
                }
                // Values are stored even when null, so readers must check for null values as well
                // as missing keys.
                searchDNEntry.put("searchDN", searchDNValue);
                searchDNEntry.put("groupMemberFilterString", searchDN.getGroupMemberFilterString());
                searchDNEntry.put("groupMembershipSearchDN", searchDN.getGroupMembershipSearchDNs());
                searchDNEntry.put("userDefinedGroupMemberSearchDN", searchDN.getGroupMembershipSearchDN());
                searchDNEntry.put("iterateSearchFilter", searchDN.getIterateSearchFilter());
                searchDNEntry.put("crossDomainGroupSearchDN", searchDN.getCrossGroupMembershipSearchDNs());
                searchDNEntry.put("primaryGroupSearchDN", searchDN.getPrimaryGroupSearchDN());
                // the first matching search DN wins
                break;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)searchDNEntry);
            return searchDNEntry;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    public ForestUtil getUtility() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_60, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final ForestUtil forestUtil = this._forestUtil;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)forestUtil);
            return forestUtil;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    public boolean isAggForLDAPUniqueAttCheck() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_61, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final boolean aggForLDAPUniqueAttCheck = this._aggForLDAPUniqueAttCheck;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)aggForLDAPUniqueAttCheck);
            return aggForLDAPUniqueAttCheck;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    public ResourceForestUtil getResourceForestUtility() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_62, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final ResourceForestUtil resourceForestUtil = this._resourceForestUtil;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)resourceForestUtil);
            return resourceForestUtil;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    public SharedMailboxUtil getSharedMailboxUtil() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_63, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final SharedMailboxUtil sharedMailboxUtil = this._sharedMailboxUtil;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)sharedMailboxUtil);
            return sharedMailboxUtil;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    /**
     * The baseDN argument is not used. Scope is checked against the local group membership DNs
     * resolved for the identity.
     */
    @Override
    protected List<String> getScopeGroupMember(final String objectType, final List<String> memberGroups, final String[] baseDN, final String identity) {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_64, (Object)this, (Object)this, new Object[] { objectType, memberGroups, baseDN, identity });
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            List<String> inScopeMemberships = null;
            final String userDefinedGroupMembershipSearch = this.getUserDefinedGroupMemberSearchDN(identity);
            // Memberships pass through unfiltered when no user-defined membership search DN exists
            // and no scope check is required.
            if (Util.isNullOrEmpty(userDefinedGroupMembershipSearch) && !this.isScopeCheckRequired()) {
                inScopeMemberships = memberGroups;
            }
            else {
                final String[] localGroupMemberSearchDNs = this.getLocalGroupMembershipDNs(objectType, identity);
                // Without local search DNs there is nothing to scope against, so all memberships
                // are kept.
                if (null == localGroupMemberSearchDNs) {
                    inScopeMemberships = memberGroups;
                }
                else {
                    inScopeMemberships = super.getScopeGroupMember(objectType, memberGroups, localGroupMemberSearchDNs, identity);
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)inScopeMemberships);
            return inScopeMemberships;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    /**
     * Scope checking is required only when both isIDN() and isV2App() are false.
     */
    private boolean isScopeCheckRequired() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_65, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean scopeCheckRequired = false;
            if (!this.isIDN() && !this.isV2App()) {
                scopeCheckRequired = true;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)scopeCheckRequired);
            return scopeCheckRequired;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    private boolean isV2App() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_66, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // The check is case-insensitive. A missing attribute compares as false, so the app is
            // treated as non-V2.
            final boolean isV2 = "V2".equalsIgnoreCase(this.getStringAttribute("ADAppVersion"));
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)isV2);
            return isV2;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    public boolean isIDN() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_67, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            final boolean identityNow = Util.isIdentityNow();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)identityNow);
            return identityNow;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
    
    /**
     * GC validation stays on unless isIDN() is true and the validateGC attribute is false. Outside
     * that case the attribute has no effect.
     */
    private boolean isGCValidationRequired() {
        JoinPoint joinPoint = Factory.makeJP(ADLDAPConnector.ajc$tjp_68, (Object)this, (Object)this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean gcValidationRequired = true;
            if (this.isIDN() && !this.getBooleanAttribute("validateGC")) {
                gcValidationRequired = false;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, (Object)gcValidationRequired);
            return gcValidationRequired;
        }
        catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }
}
