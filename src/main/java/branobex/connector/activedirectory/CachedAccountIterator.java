package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.ADLDAPConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Account iterator for the cached accounts iteration.
 *
 */
public class CachedAccountIterator extends AbstractObjectIterator<ResourceObject> {
    private static ConnectorLogger _log = ConnectorLogger
            .getLogger(CachedAccountIterator.class);

    /**
     * Index to identify which partition this object is working for
     */
    private int partitionIndex;

    /**
     * Cache memory index to start reading the cache based on the partition
     * index
     */
    private int _cacheBeginOffset;

    /**
     * Number of element in this partition
     */
    private int numberOfElementsPerPartition;

    /**
     * Private connector object
     */
    private ADLDAPConnector _connectorInstance;

    /**
     * Cache holding the group memberships of users with membership changes
     */
    ADMembershipCache _cacheStore;

    List<Object> _keys;

    int _suggestedPartitionCount;


    Set<String> _alreadyAggregatedUsers;

    int i;

    boolean isInited;

    /**
     * Keeps a map of domainDNs for particular delta object as key and the
     * search filter which checks if user has access to that domain. This is
     * keeping track as part of processing keys
     */

    Map<String, String> _DomainDNsWithFilter;
    
    /**
     * Config attribute name. When true, the domain's container filter is ignored and only the
     * default object filter is applied.
     */
    public static final String CONFIG_DISABLE_CONTAINER_FILTER_FOR_DELTA = "disableContainerFilterForDelta";

    @SuppressWarnings("unchecked")
    public CachedAccountIterator(Schema schema, Map<String, Object> options,
                                 ADLDAPConnector connectorInstance) {
        super(schema);
        this._cacheBeginOffset = 0;
        this.i = 1;
        this._DomainDNsWithFilter = null;

        this._connectorInstance = connectorInstance;
        this._keys = new ArrayList<Object>();
        this._alreadyAggregatedUsers = new HashSet<String>();
        if (!Util.isEmpty(options)) {
            this.partitionIndex = Util.otoi(options.get("partitionIndex"));
            this._suggestedPartitionCount = Util
                    .otoi(options.get("NumberOfPartitionThread"));
            this._cacheStore = this._connectorInstance.getUtility()
                    .groupMembershipStore();
            int size = _cacheStore.getKeys().size();
            _log.debug(() -> {
                return "Size of the cache keys " + size;
            });
            if (size > 0) {
                // Even split of the sorted cache keys. Example: 10 keys and 3 partitions give 3
                // per partition, with offsets 0, 3 and 6; the last partition then takes 3 + 10 % 3
                // = 4 keys, covering indices 6 to 9.
                this.numberOfElementsPerPartition = size
                        / this._suggestedPartitionCount;
                // With fewer keys than partitions the quotient is 0 and the offset stays 0.
                // Example: with 2 keys and 3 partitions, partitions 0 and 1 get no keys and the
                // last partition takes both keys from offset 0.
                if (this.numberOfElementsPerPartition != 0) {
                    this._cacheBeginOffset = this.partitionIndex
                            * this.numberOfElementsPerPartition;
                    _log.info(() -> {
                        return "For partition " + this.partitionIndex
                                + " cache begin inx is "
                                + this._cacheBeginOffset
                                + " and number of elements to pick are "
                                + this.numberOfElementsPerPartition;
                    });
                }
                /*
                 * If this is last partition in the collection then also pick all
                 * the remaining elements after division and assign to this
                 * partition
                 */
                if (isLastPartition(this.partitionIndex)
                        && size % this._suggestedPartitionCount > 0) {
                    this.numberOfElementsPerPartition += size
                            % this._suggestedPartitionCount;
                    _log.info(() -> {
                        return  "For partition " + this.partitionIndex
                                + " number of elements to pick are "
                                + this.numberOfElementsPerPartition;
                    });
                }
                _log.debug(() -> {
                    return "numberOfElementsPerPartition : " + this.numberOfElementsPerPartition
                            + " partitionIndex : " + this.partitionIndex;
                });

                // A partition with no share never loads keys, so hasNext() is false from the
                // start.
                if (this.numberOfElementsPerPartition != 0) {
                    getKeyList();
                    populateAlreadyAggregatedUserList();
                }

            }
        }

    }

    @Override
    public boolean hasNext() {
        // True while unread keys remain, whether or not the next key yields an object.
        if (_keys.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public Object next() {
        // Stays null for a key that is skipped or has no groups. A caller therefore gets null from
        // next() even while hasNext() was true.
        ResourceObject res = null;
        if (null != _cacheStore) {
            List groups = null;
            if (!Util.isEmpty(_keys)) {
                Object keyObject = _keys.remove(0);
                String key = keyObject.toString();
                _log.debug(() -> {
                    return "Processing key " + key;
                });

                // Drops the leading '+' or '-' that marks an added or removed membership before
                // the DN is parsed.
                String identity = key.substring(1, key.length());
                ExtendedDN extnDN = new ExtendedDN(identity);
                identity = extnDN.getDn();

                // The set lookup runs first and the search-DN match second. The directory lookup
                // in isWithinIterateFilterScope runs only after both pass.
                if (!isAlreadyAggregated(key)
                        && isWithinScope(identity)
                        && (key.startsWith("+") || key.startsWith("-"))) {

                    if (isWithinIterateFilterScope(identity)) {

                        // Members are converted to GUIDs or DNs to match the group schema's native
                        // identity, and null entries are dropped.
                        groups = ADUtil.otol(_cacheStore.get(keyObject));
                        if (!Util.isEmpty(groups)
                                && Util.isNotNullOrEmpty(key)) {
                            // groups are reported by GUID when the group
                            // schema uses GUID as native identity, else by DN
                            boolean isGroupNativeIdentity = ADUtil
                                    .isNativeIdentityGUID(_connectorInstance
                                            .getApplication()
                                            .getSchema("group"));
                            List curatedGroupList = new ArrayList();
                            for (Object o : groups) {
                                if (null != o) {
                                    ExtendedDN extendedGroup = null;
                                    if (o instanceof ExtendedDN) {
                                        extendedGroup = ((ExtendedDN) o);
                                    } else {
                                        String groupDn = Util.otos(o);
                                        extendedGroup = new ExtendedDN(
                                                groupDn);
                                    }
                                    if (isGroupNativeIdentity) {
                                        curatedGroupList.add(extendedGroup
                                                .getObjectGUID());
                                    } else {
                                        curatedGroupList
                                                .add(extendedGroup.getDn());
                                    }
                                }
                            }
                            groups = curatedGroupList;
                            res = new ResourceObject();
                            res.setIdentity(identity);
                            res.setAttribute("memberOf", groups);

                            // When the account schema uses objectguid as identity, the GUID
                            // replaces the DN. It also becomes the identity used for the removal
                            // lookup below.
                            if (keyObject instanceof ExtendedDN
                                    && "objectguid"
                                    .equalsIgnoreCase(this.getSchema()
                                            .getIdentityAttribute())) {
                                String objGUID = ((ExtendedDN) keyObject)
                                        .getObjectGUID();
                                res.setUuid(objGUID);
                                res.setIdentity(objGUID);
                            }
                            if (key.startsWith("+")) {
                                res.setIncremental(true);
                                // check if we have found an entry for
                                // removal
                                String remove = "-" + res.getIdentity();

                                // if there is no entry for this account
                                if (!_cacheStore.contains(remove)) {
                                    res.setFinalUpdate(true);
                                }
                            } else if (key.startsWith("-")) {
                                // A removal is always final.
                                res.setRemove(true);
                                res.setFinalUpdate(true);
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Nothing to release. Keys are held in memory and consumed by next().
     */
    @Override
    public void close() {

    }

    /**
     * Fetches key for the current partition
     */
    private void getKeyList() {
        if (null != _cacheStore) {

            List sortedKeyList = _cacheStore.getKeys();

            if (!Util.isEmpty(sortedKeyList)) {
                _log.debug(() -> {
                    return "Processing cache keys";
                });
                /*
                 * Sort the keys by DN so that every partition works on the
                 * same key order
                 */
                Collections.sort(sortedKeyList, new DeltaCacheKeyComparator());

                _log.info(() -> {
                    return " Partition [" + this.partitionIndex
                            + "] will process keys from index : "
                            + (0 + this._cacheBeginOffset) + "  to "
                            + (this._cacheBeginOffset
                            + this.numberOfElementsPerPartition);
                });

                for (int index = 0; index < this.numberOfElementsPerPartition; index++) {
                    /*
                     * Cache index could be anything starting from cache offset
                     * till cache offset + number of elements in this partition
                     */
                    final int cacheIndex = this._cacheBeginOffset + index;


                    // An index past the end of the list is logged and skipped, so this partition
                    // then returns fewer keys than planned.
                    try {
                        _log.debug(() -> {
                            return  "key to add : " + sortedKeyList.get(cacheIndex);
                        });
                        this._keys.add(sortedKeyList.get(cacheIndex));
                    }

                    catch (Exception e) {
                        final int loggingIndex = index;
                        _log.warn(() -> {
                            return "Exception in reading sorted keys using index = "   + loggingIndex +
                                    " cacheIndex = " + cacheIndex + " with exception as " + e.getMessage();
                        });
                    }
                }
            }
        }
    }

    /**
     * Builds the union of the "UsersWithMemChanges" sets of all configured domains. A domain
     * without that value adds nothing.
     */
    private void populateAlreadyAggregatedUserList() {
        if (null != _cacheStore) {
            this._alreadyAggregatedUsers = new HashSet<String>();
            List<DomainConfig> allDomains = this._connectorInstance
                    .getADApplicationConfig().getDomainList();
            for (DomainConfig domain : allDomains) {
                Set usersWithMembershipChanges = (Set) this._connectorInstance
                        .getValueForDomainName(domain.getDomainDN(),
                                "UsersWithMemChanges");
                if (!Util.isEmpty(usersWithMembershipChanges)) {
                    this._alreadyAggregatedUsers
                            .addAll(usersWithMembershipChanges);
                }
            }
        }
    }

    /**
     * Checks if this partition is the last of all partition created
     *
     * @param partitionInx index of this partition
     * @return flag true/false based on if this partition is the last or not
     */
    private boolean isLastPartition(int partitionInx) {
        boolean val = false;
        if (partitionInx == _suggestedPartitionCount - 1) {
            val = true;
        }
        return val;
    }

    private boolean isAlreadyAggregated(String userKey) {
        // Matches the whole cache key, prefix included, against the users collected from every
        // domain.
        return this._alreadyAggregatedUsers != null ? _alreadyAggregatedUsers
                .contains(userKey) : false;
    }

    /**
     * Case-insensitive substring match of each configured search DN inside the object DN. With no
     * search DNs configured, nothing is in scope.
     */
    private boolean isWithinScope(String identity) {
        boolean isWithinScope = false;
        List<SearchDNConfig> searchDNs = this._connectorInstance
                .getADApplicationConfig().getSearchDN();
        for (SearchDNConfig searchDN : Util.safeIterable(searchDNs)) {
            if (identity.toLowerCase().contains(
                    searchDN.getSearchDN().toLowerCase())) {
                isWithinScope = true;
                break;
            }
        }
        return isWithinScope;
    }

    /**
     * <ul>
     * This method returns true if the object that is queried is within
     * containers/domain scope which are configured in search filter in
     * iterateobjects method. Furthermore, this method also validates if the
     * object type(user/group) is consistent as in iteratee_search method.
     * </ul>
     *
     * @param identity (User or a group)
     * @return true if identity is present in user/group scope else false
     */
    private boolean isWithinIterateFilterScope(String identity) {

        boolean isWithinScope = false;

        // Check if skipObjTypeCheckForMembersInDelta parameter is set to
        // true. If it is then this validation has to be skipped and the
        // object is treated as within scope.
        if (!this._connectorInstance.getBooleanAttribute("skipObjTypeCheckForMembersInDelta")) {

            boolean disableContainerFilterForDelta = this._connectorInstance.getBooleanAttribute(CONFIG_DISABLE_CONTAINER_FILTER_FOR_DELTA);
            /*
             * Default filter is for account objects.
             */
            String ouNameOfObject = null;
            // Used when no domain entry supplies a filter, or when container filtering is disabled
            // for delta.
            String objectDefaultFilter = "(sAMAccountType=805306368)";
            // This field is overwritten on each call and only holds the result for the current
            // identity.
            this._DomainDNsWithFilter = this._connectorInstance
                    .getIterateSearchFilterForDN(identity, "account");

            if (!Util.isEmpty(this._DomainDNsWithFilter)) {
                // When several domain DNs are returned, the last key visited supplies the
                // container. The filter comes from the last non-null entry.
                for (String key : this._DomainDNsWithFilter.keySet()) {
                    if (this._DomainDNsWithFilter.get(key) != null && !disableContainerFilterForDelta) {
                        /* Means that members are restricted to OUs */
                        objectDefaultFilter = this._DomainDNsWithFilter.get(key);
                    }

                    ouNameOfObject = key;
                }
            }

            try {
                _log.debug(() -> {
                    return this._connectorInstance.get_requestID() + " Checking if member is within scope " + identity;
                });
                isWithinScope = this._connectorInstance.isObjectPresent(
                        identity, ouNameOfObject, objectDefaultFilter, null,
                        null);
            } catch (Exception e) {
                // Ignore the exception and continue processing other users
                _log.warn(() -> {return this._connectorInstance.get_requestID() + " Scope validation failed for the user : " + identity + "  with the error: " + e.getMessage()
                        + " Ignoring exception and sending resource object";},e);
                // A failed lookup counts as in scope, so the membership change is still sent
                // rather than lost.
                isWithinScope = true;
            }
        } else {
            _log.diag(() -> {
                return "skipObjTypeCheckForMembersInDelta set to 'True'";
            });
            // The directory lookup is skipped entirely and every object passes.
            isWithinScope = true;
        }

        return isWithinScope;
    }

    /**
     * Orders ExtendedDN keys by their DN and other keys by toString(), using case-sensitive
     * String.compareTo.
     */
    class DeltaCacheKeyComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            String s1 = "";
            String s2 = "";

            if (o1 instanceof ExtendedDN) {
                s1 = ((ExtendedDN) o1).getDn();
            } else {
                s1 = o1.toString();
            }

            if (o2 instanceof ExtendedDN) {
                s2 = ((ExtendedDN) o2).getDn();
            } else {
                s2 = o2.toString();
            }

            return s1.compareTo(s2);
        }
    }

}
